/*
 * Holds a user's profile fields for Jackson serialization, with @JsonIgnore keeping the tag, the
 * BleManager reference and the helper methods out of the JSON. The photo lives in the app's files
 * directory as User<userId>.jpg, a path that loadPhoto and deletePhoto build the same way, so
 * changing userId points both of them at another file.
 */
package com.velvetia.ble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

public class UserProfile {
    @JsonIgnore
    private static final String TAG = UserProfile.class.getSimpleName();

    public int userId;
    public String username;
    public int sex;
    public int weight;
    public int height;
    public long timestamp;
    public boolean hasPhoto;
    public boolean agreed;

    @JsonIgnore
    private BleManager settings = BleManager.getInstance();

    @JsonIgnore
    public Bitmap loadPhoto(Context context) {
        Bitmap bitmap = null;
        if (context == null) {
            return bitmap;
        }

        try {
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, so callers
            // get null for both a missing and an unreadable photo.
            String filePath = context.getFilesDir().getPath() + String.format("/User%d.jpg", userId);
            // check file exists
            if ((new File(filePath)).exists()) {
                bitmap = BitmapFactory.decodeFile(filePath);
            }
        } catch (Exception ex) {
            CommonUtils.logDebug(TAG, ex.toString());
        }

        return bitmap;
    }

    @JsonIgnore
    public String describe() {
        return String.format("Username: %s, Sex:%d, W:%d, H:%d, T:%d, Agree:%b",
                username, sex, weight, height, timestamp, agreed);
    }

    @JsonIgnore
    public void reset() {
        // userId and hasPhoto are kept, so a reset profile still refers to the same photo file.
        username = "";
        sex = 0;
        weight = 0;
        height = 0;
        timestamp = 0;
        agreed = false;
    }

    @JsonIgnore
    public void deletePhoto(Context context) {
        if (context == null) {
            return;
        }

        String fileName = String.format("/User%d.jpg", userId);
        try {
            new File(context.getFilesDir().getPath() + fileName).delete();
        } catch (Exception ex) {
            CommonUtils.logDebug(TAG, ex.toString());
        }
    }

    @JsonIgnore
    public boolean isComplete() {
        // A timestamp of 0, as left by reset, passes this check, so completeness then depends on
        // the non-zero fields and on agreement.
        boolean timeValid = timestamp <= System.currentTimeMillis();

        return sex != 0 && weight != 0 && height != 0 && timeValid && agreed;
    }
}
