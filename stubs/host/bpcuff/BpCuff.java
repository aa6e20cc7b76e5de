/*
 * Stand-in for the blood-pressure cuff, a BLE device, on Robolectric's Bluetooth shadows. It shows
 * up in scans as "Bluetooth BP", accepts the GATT link (service fff0, notify fff4, write fff3),
 * answers each frame the app writes, and measures the reading it was given: rising pressure,
 * "OSW", one pulse a beat while the pressure falls, then the "OSG" result and "OSD" analysis.
 */
package bpcuff;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public class BpCuff {
    public static final String NAME = "Bluetooth BP";
    public static final String MAC = "00:11:22:AA:BB:CC";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Samples a second; the app counts 5.56 ms a sample. */
    private static final int RATE = 180;
    private static final int BASE = 2000;

    /** The reading the cuff reports: pressures in mmHg, pulse a minute, flags 0 or 1. */
    public int systolic, diastolic, pulse, irregular, motion, cuffLoose;
    /** The analysis numbers of the "OSD" frame. */
    public int i1, i2, i3, af, hei;
    /** The answer to the bind frame: "0001" bound, "0000" refused, "000F" bound limit, null none. */
    public volatile String bindAnswer = "0001";
    /** Milliseconds between wave frames while inflating, and while deflating. */
    public int inflateDelayMs = 15, frameDelayMs = 3;

    private final BluetoothDevice device;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile Link link;
    private BluetoothGattCharacteristic notify;
    private volatile boolean stopped;

    public BpCuff(int systolic, int diastolic, int pulse) {
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Starts advertising: every 100 ms each running scan finds the cuff. */
    public void turnOn() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()),
                -50, SystemClock.elapsedRealtimeNanos());
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()
                        .getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                main.postDelayed(this, 100);
            }
        });
    }

    /** Sends an "OSI" measure error with the given code. */
    public void sendError(int code) {
        stopped = true;
        radio.execute(() -> send(String.format("OSI0000%04d", code)));
    }

    /** Drops the link, as when the cuff is switched off or goes out of range. */
    public void drop() {
        stopped = true;
        radio.execute(() -> {
            link.onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
            Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            new Handler(Looper.getMainLooper()).post(
                    () -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
        });
    }

    /** A new GATT link from the app: offer the service, then report the link as up. */
    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        link = new Link();
        shadow.setGattCallback(link);
        gatt = newGatt;
        stopped = false;
        newGatt.connect();
    }

    /**
     * Passes the link's events on to the app and takes what the app writes to fff3. As a real
     * stack does, it reports each change of the link once, on its own thread.
     */
    private class Link extends BluetoothGattCallback {
        private boolean up;

        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (up != (newState == BluetoothGatt.STATE_CONNECTED)) {
                up = !up;
                radio.execute(() -> app.onConnectionStateChange(g, status, newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (WRITE.equals(c.getUuid())) {
                byte[] frame = c.getValue().clone();
                radio.execute(() -> answer(frame));
            }
        }
    }

    private void answer(byte[] frame) {
        String text = new String(frame, StandardCharsets.US_ASCII);
        if (text.startsWith("AK") || frame.length < 3) {
            return;
        }
        if (text.startsWith("OMM")) {
            if (bindAnswer != null) {
                send("AKM" + bindAnswer);
            }
            return;
        }
        send("AK" + text.charAt(2));
        if (text.startsWith("OMS02")) {
            send("OSB00010001");
        } else if (text.startsWith("OME")) {
            measure(Integer.parseInt(text.substring(3, 7)));
        }
    }

    private void measure(int userId) {
        stopped = false;
        int top = systolic + 30;
        int seq = 0;
        for (int p = 0; p <= top && !stopped; p += 4) {
            seq = wave(seq, p, new int[] {BASE, BASE, BASE, BASE, BASE, BASE}, inflateDelayMs);
        }
        send("OSW");
        // Deflation: one pulse a beat, largest near the mean pressure, until below diastolic.
        int beat = RATE * 60 / pulse;
        int mean = diastolic + (systolic - diastolic) / 3;
        int[] samples = new int[6];
        double pressure = top;
        for (int t = 0; pressure > diastolic - 15 && !stopped; ) {
            for (int i = 0; i < 6; i++, t++) {
                double amplitude = 90 + 40 * Math.exp(-Math.pow((pressure - mean) / 30.0, 2));
                samples[i] = BASE + (int) (amplitude * shape((t % beat) / (double) beat));
            }
            pressure -= 6 * 3.0 / beat;
            seq = wave(seq, (int) pressure, samples, frameDelayMs);
        }
        if (stopped) {
            return;
        }
        send(new byte[] {'O', 'S', 'G', (byte) userId, (byte) systolic, (byte) diastolic,
                (byte) pulse, (byte) irregular, (byte) motion, (byte) cuffLoose, 0, 0, 0, 0, 0, 0});
        send(new byte[] {'O', 'S', 'D', (byte) userId, 0, 1, (byte) systolic, (byte) diastolic,
                (byte) pulse, (byte) irregular, (byte) motion, (byte) cuffLoose, (byte) af,
                (byte) (hei >> 8), (byte) hei, (byte) i1, (byte) i2, (byte) i3});
    }

    /**
     * One beat from its onset (phase 0) to the next: the main peak, the notch, a small second
     * wave and a broad third one, on a pressure that sinks until the next onset.
     */
    private static double shape(double phase) {
        return Math.exp(-Math.pow((phase - 0.1) / 0.04, 2))
                + 0.15 * Math.exp(-Math.pow((phase - 0.3) / 0.05, 2))
                + 0.3 * Math.exp(-Math.pow((phase - 0.55) / 0.1, 2))
                + 0.15 * (1 - phase);
    }

    /** An "OSH" frame: sequence 0..179, cuff pressure, six 16-bit samples. */
    private int wave(int seq, int pressure, int[] samples, int delayMs) {
        byte[] frame = new byte[17];
        frame[0] = 'O';
        frame[1] = 'S';
        frame[2] = 'H';
        frame[3] = (byte) seq;
        frame[4] = (byte) Math.max(0, pressure);
        for (int i = 0; i < 6; i++) {
            frame[5 + i * 2] = (byte) (samples[i] >> 8);
            frame[6 + i * 2] = (byte) samples[i];
        }
        send(frame);
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            stopped = true;
        }
        return (seq + 1) % 180;
    }

    private void send(String frame) {
        send(frame.getBytes(StandardCharsets.US_ASCII));
    }

    /** Notifies the app of one frame on fff4, ending it with the carriage return. */
    private void send(byte[] frame) {
        if (gatt == null) {
            return;
        }
        byte[] data = new byte[frame.length + 1];
        System.arraycopy(frame, 0, data, 0, frame.length);
        data[frame.length] = 0x0D;
        notify.setValue(data);
        // The frame goes to the app's callback on the radio thread whether or not the app has
        // written the notify descriptor, unlike a GATT server, which sends notifications only to a
        // client that has enabled them in that descriptor.
        app.onCharacteristicChanged(gatt, notify);
    }
}
