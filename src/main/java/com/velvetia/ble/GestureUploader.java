/*
 * Runs a singleton background thread that drains a queue of gesture strings and posts each one,
 * RSA-encrypted and Base64-encoded, as a text/plain HTTP body. The first getInstance call builds
 * the uploader and starts its worker; run then repeatedly empties pending through pollMessage,
 * which takes queueLock, and sleeps 100 ms between passes. A gesture is posted only while
 * publicKey is set and the gesture is non-empty; otherwise it is polled and dropped.
 */
package com.velvetia.ble;

import android.util.Log;

import java.security.PublicKey;
import java.util.LinkedList;
import java.util.Queue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class GestureUploader implements Runnable {
    private static String TAG = GestureUploader.class.getSimpleName();

    private static final MediaType textMediaType = MediaType.parse("text/plain");
    private static BleManager settings = BleManager.getInstance();

    private static GestureUploader instance;
    OkHttpClient client = new OkHttpClient();
    private PublicKey publicKey = null;
    private boolean running = false;
    private Queue<String> pending = new LinkedList<>();
    private Object queueLock = new Object();

    private Thread worker;

    private GestureUploader() {
        // worker thread
        running = true;
        // The constructor starts the worker, so the first getInstance call alone starts the
        // polling loop.
        worker = new Thread(this);
        worker.start();
    }

    public static GestureUploader getInstance() {
        if (instance == null) {
            instance = new GestureUploader();
        }
        return instance;
    }

    private void postGesture(String gesture) {
        try {
            if (publicKey != null) {

                String encodedData = CommonUtils.rsaEncryptToBase64(publicKey, gesture);

                RequestBody body = RequestBody.create(textMediaType, encodedData);
                Request request = new Request.Builder()
                        .url("http://upload.example:50510/gesture")
                        .post(body)
                        .build();
                // execute blocks the worker until the server answers, and closing the response
                // releases the connection; failures are swallowed and the gesture is not requeued.
                client.newCall(request).execute().close();
            }
        } catch (Exception ex) {
        }
    }

    private String pollMessage() {
        synchronized (queueLock) {
            return pending.poll();
        }
    }

    private boolean hasPending() {
        return pending.size() > 0;
    }


    @Override
    public void run() {
        while (running) {
            while (hasPending()) {
                String gesture = pollMessage();
                // propagate to backend system
                // condition to upload data
                if (publicKey != null && !CommonUtils.isEmpty(gesture)) {
                    postGesture(gesture);
                }
            }
            // sleep
            try {
                // The sleep keeps an idle pass to about 100 ms apart; an interrupt is logged and
                // the loop goes on.
                Thread.sleep(100);
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        }
    }
}
