/*
 * Stand-in for the image picker library's EasyImage: opens the camera or the gallery and turns the
 * returned picture into a file in the app's cache.
 */
package pl.aprilapps.easyimage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class EasyImage {
    /** Where a picture came from. */
    public enum ImageSource { CAMERA_IMAGE, GALLERY }

    private static final String TAG = "EasyImage";
    /** Request codes, apart from the app's own (8193-8198) and the crop stand-in's (9003). */
    static final int REQUEST_CAMERA = 9001;
    static final int REQUEST_GALLERY = 9002;
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_TYPE = "type";
    private static final String KEY_FOLDER = "folder";

    /** Settings made once in onCreate, kept in the app's preferences. */
    public static class Configuration {
        private final SharedPreferences prefs;

        Configuration(Context context) {
            prefs = prefs(context);
        }

        /** Names the folder (in the cache, and in public Pictures when copying) for pictures. */
        public Configuration setImagesFolderName(String folderName) {
            prefs.edit().putString(KEY_FOLDER, folderName).apply();
            return this;
        }

        /** Copy camera photos to public Pictures too: this stand-in keeps pictures in the cache. */
        public Configuration setCopyTakenPhotosToPublicGalleryAppFolder(boolean copyTaken) {
            return this;
        }

        /** Copy gallery picks to public Pictures too: this stand-in keeps pictures in the cache. */
        public Configuration setCopyPickedImagesToPublicGalleryAppFolder(boolean copyPicked) {
            return this;
        }

        /** Let the gallery return several pictures: this stand-in takes one. */
        public Configuration setAllowMultiplePickInGallery(boolean allowMultiple) {
            return this;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("easyimage", Context.MODE_PRIVATE);
    }

    /** Returns the settings holder. */
    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    /** Opens the camera, which writes its photo to a new file in the cache. */
    public static void openCamera(Activity activity, int type) {
        try {
            File file = newFile(activity, ".jpg");
            prefs(activity).edit().putString(KEY_PHOTO, file.getPath()).putInt(KEY_TYPE, type).apply();
            Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".easyphotopicker.fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (IOException | ActivityNotFoundException e) {
            Log.e(TAG, "Cannot open the camera", e);
        }
    }

    /** Opens the gallery to pick an image. */
    public static void openGallery(Activity activity, int type) {
        prefs(activity).edit().putInt(KEY_TYPE, type).apply();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Cannot open the gallery", e);
        }
    }

    /** The file the last camera shot was (or would have been) written to, or null. */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString(KEY_PHOTO, null);
        return path == null ? null : new File(path);
    }

    /** Turns a camera or gallery result into files; other request codes are ignored. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
            Activity activity, DefaultCallback callbacks) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
            return;
        }
        boolean camera = requestCode == REQUEST_CAMERA;
        // Only these two sources occur here, whereas the library's ImageSource also has DOCUMENTS
        // for its documents picker.
        ImageSource source = camera ? ImageSource.CAMERA_IMAGE : ImageSource.GALLERY;
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        if (resultCode == Activity.RESULT_CANCELED) {
            callbacks.onCanceled(source, type);
            return;
        }
        List<File> files = new ArrayList<>();
        try {
            if (resultCode != Activity.RESULT_OK) {
                throw new IOException("Picker result " + resultCode);
            }
            if (camera) {
                File file = lastlyTakenButCanceledPhoto(activity);
                if (file != null && file.length() > 0) {
                    files.add(file);
                }
            } else if (data != null && data.getData() != null) {
                files.add(copyToCache(activity, data.getData()));
            }
            if (files.isEmpty()) {
                throw new IOException("No picture returned");
            }
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
            return;
        }
        callbacks.onImagesPicked(files, source, type);
    }

    private static String folder(Context context) {
        return prefs(context).getString(KEY_FOLDER, "EasyImage");
    }

    private static File newFile(Context context, String suffix) throws IOException {
        File dir = new File(context.getCacheDir(), folder(context));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("IMG_" + System.currentTimeMillis(), suffix, dir);
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        File file = newFile(context, ".jpg");
        copy(in, file);
        return file;
    }

    private static void copy(InputStream input, File target) throws IOException {
        try (InputStream in = input; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
