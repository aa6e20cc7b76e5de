/*
 * Static helpers for the BLE module: string and number parsing, date formatting, big-endian byte
 * reading, dialogs and toasts, debug-gated logging, RSA plus Base64 encryption, gzip, hex dumps
 * and localized asset and raw-resource lookup. State is shared through three static formatters and
 * two static Runnables, which showConfirmDialog fills and its button listeners read. Every caught
 * failure is reported through logDebug or logError, which both check BleManager.debugMode, so
 * errors stay silent unless that flag is set. The localized lookups first try a name with the
 * device language appended and then fall back to the plain name.
 */
package com.velvetia.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetia.goodhealthbpm.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

public class CommonUtils {
    public static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * Set by each showConfirmDialog call and read only when a dialog button is clicked.
     */
    private static Runnable positiveAction;
    private static Runnable negativeAction;

    /**
     * These patterns use the default locale and time zone; formatDate and formatDateTime reuse
     * these shared instances instead of building one per call.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Scale half of the root view's height
    public static int scaleRootHeight(View view, double percent) {
        // A null view yields 0. Otherwise the root's bottom edge is halved with integer division
        // and then scaled: a bottom of 1921 gives 960, and a percent of 0.25 then gives 240.
        if (view == null)
            return 0;

        View rootLayout = view.getRootView();
        int rootSize = rootLayout.getBottom() / 2;
        return (int) (rootSize * percent);
    }

    public static boolean isEmpty(String value) {
        // True for null or a zero-length string; whitespace such as " " counts as not empty.
        return value == null || value.isEmpty() || value == "";
    }

    public static int parseIntOrDefault(String input, int defaultValue) {
        // Null or empty input skips parsing; a NumberFormatException, e.g. for "12a", " 7" or
        // "2147483648" (beyond int range), is swallowed and the default is returned.
        try {
            if (!isEmpty(input)) {
                return Integer.parseInt(input);
            }
        } catch (Exception ignored) {

        }
        return defaultValue;
    }

    public static String nullToEmpty(String input) {
        // Maps null to "" and returns every other string unchanged, since isEmpty is true only for
        // null or empty input.
        return isEmpty(input) ? "" : input;
    }

    public static long dateToMillis (int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // The month argument is 1-based and shifted to Calendar's 0-based month. set() leaves
        // MILLISECOND untouched, so it is cleared too. Days past the month's end roll into the
        // next month.
        cal.set(year, month - 1, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static String formatDate(Date date) {
        // The result depends on the default time zone, because the shared formatter was built
        // without one.
        return dateFormat.format(date);
    }

    public static String formatDateTime(Date date){
        return dateTimeFormat.format(date);
    }

    // Reads a big-endian unsigned value of 1, 2 or 4 bytes
    public static int readUnsignedInt(byte[] data, int pos, int len){
        int result = 0;
        // A null array, an array too short for pos + len, or len below 1 gives 0, so this cannot
        // be told apart from a real zero value; lengths other than 1, 2 or 4 (e.g. 3) also fall
        // through and return 0.
        if(data == null || data.length < pos + len || len < 1)
            return result;

        if(len == 1){
            result = data[pos] & 0xFF;
        }
        else if(len == 2){
            // Masking with 0xFF makes a negative Java byte count as 0..255: 0x01, 0x2C gives 256 +
            // 44 = 300.
            result = (data[pos] & 0xFF) << 8;
            result += data[pos + 1] & 0xFF;

        }
        else if (len == 4){
            // Each step shifts the running value left one byte before adding the next one, so 0x00
            // 0x01 0x00 0x02 gives 65538; a first byte of 0x80 or more sets the int's sign bit and
            // the result is negative.
            result = (data[pos] & 0xFF) << 8;
            result = (result + (data[pos + 1] & 0xFF)) << 8;
            result = (result + (data[pos + 2] & 0xFF)) << 8;
            result += data[pos + 3] & 0xFF;
        }
        return result;
    }

    public static void showAlertDialog(Context context, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // title and message are string resource ids; 0, or any value that is not positive, leaves
        // that part out, while the alert icon is always set.
        if (title > 0) {
            builder.setTitle(title);
        }

        if (message > 0) {
            builder.setMessage(message);
        }

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    public static void showConfirmDialog(Context context, int title, int message, Runnable positive, Runnable negative) {
        // These statics replace whatever an earlier call stored, and the listeners look them up
        // only on click, so any confirm dialog still open runs the actions of the latest call.
        positiveAction = positive;
        negativeAction = negative;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title > 0) {
            builder.setTitle(title);
        }

        if (message > 0) {
            builder.setMessage(message);
        }
        // sets a negative button
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // With a null Runnable the button only dismisses the dialog.
                if (negativeAction != null) {
                    negativeAction.run();
                }
            }
        });
        // sets a positive button
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (positiveAction != null) {
                    positiveAction.run();
                }
            }
        });
        // gets alert dialog
        final AlertDialog dialog = builder.create();
        // set listener
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // getButton returns the buttons only once the dialog has been shown, which is why the
            // opaque ARGB text color is applied in onShow rather than right after create().
            @Override
            public void onShow(DialogInterface dlg) {
                // change the button's color
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xff00A29A);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xff00A29A);
            }
        });

        dialog.show();
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority is the package name plus a fixed suffix and must match a FileProvider
        // declared for the app; FileProvider throws IllegalArgumentException when the file lies
        // outside that provider's configured paths.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".easyphotopicker.fileprovider", file);
    }

    public static void showToast(Context context, String text, int duration, int position, int layoutId, int yOffset) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Retrieve parent component
        View layout = null;
        // Only an Activity context can supply the container view; any other context leaves layout
        // null, and the method returns without showing anything.
        if(context instanceof Activity){
           layout = inflater.inflate(layoutId,
                    (ViewGroup) ((Activity)context).findViewById(R.id.custom_toast_container));
        }
        if(layout == null)
            return;

        // set a message
        TextView txtToast = (TextView) layout.findViewById(R.id.txtToast);
        // The inflated layout must contain a TextView with id txtToast; without it findViewById
        // returns null and setText throws.
        txtToast.setText(text);

        Toast toast = new Toast(context);
        // position 10 shows the toast at the bottom, anything else centered
        toast.setGravity(position == 10 ? Gravity.BOTTOM :
                Gravity.CENTER, 0, yOffset);
        // duration is passed straight to Toast, so it should be Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG; yOffset moves the toast vertically away from the chosen gravity.
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    public static void logDebug(String tag, String message) {
        // Both logging helpers drop the message when BleManager.debugMode is false, so errors
        // caught by the helpers below are also invisible in that mode.
        if (!BleManager.debugMode) return;
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        if (!BleManager.debugMode) return;
        Log.e(tag, message);
    }

    public static byte[] rsaEncrypt(PublicKey pubKey, String plainData) {
        if (CommonUtils.isEmpty(plainData))
            return null;

        // Encrypts the digits using RSA algorithm with the specified public key.
        byte[] result = null;
        try {
            byte[] plainDigits = plainData.getBytes("UTF-8");
            // Each doFinal call encrypts one chunk on its own and resets the cipher for the next,
            // so the output is one ciphertext block per chunk, laid end to end; the receiver must
            // split it at the key's block size to decrypt it.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            int bytesRead = 0;
            int bytesRemain = plainDigits.length;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // PKCS#1 v1.5 padding caps how much plaintext one RSA operation accepts, so longer
            // input is split: 250 bytes become chunks of 117, 117 and 16, which give three
            // ciphertext blocks.
            final int MAX_BLOCK_SIZE = 117;
            while (bytesRemain > 0) {
                // Seperate down to block chunks which could be handled properly
                int blockLen = bytesRemain > MAX_BLOCK_SIZE ? MAX_BLOCK_SIZE : bytesRemain;
                byte[] segment = cipher.doFinal(plainDigits, bytesRead, blockLen);
                output.write(segment);
                // add to offset
                bytesRead += blockLen;
                bytesRemain -= blockLen;
            }
            result = output.toByteArray();
        } catch (Exception ex) {
            // Any failure, such as a bad key or an unavailable algorithm, is logged and the method
            // returns null, as it also does for null or empty input.
            logError(TAG, ex.toString());
        }

        return result;
    }

    public static String getHtmlAssetUrl(Context context, String fileName) {
        // Select the file which matches the device language
        String language = BleManager.getDeviceLanguage();
        // filename
        String htmlFile = String.format("%s-%s.html", fileName, language);
        logDebug(TAG, "Html file:" + htmlFile);
        // check that the file for the language exists
        if (!assetExists(context, htmlFile)) {
            // fall back to the default file
            htmlFile = fileName +  ".html";
        }
        // return url format
        return String.format("file:///android_asset/%s", htmlFile);
    }

    public static boolean assetExists(Context context, String filePath) {
        // list("") names only the entries at the top of the assets folder, so a path that contains
        // a directory never matches; the match is exact and case-sensitive, and a listing failure
        // is reported as false.
        AssetManager assetManager = context.getResources().getAssets();
        boolean exists = false;
        try {
            String[] files = assetManager.list("");
            List<String> fileList = Arrays.asList(files);
            exists = fileList.contains(filePath);
        } catch (Exception eq) {
            logError(TAG, eq.toString());
        }
        logDebug(TAG, String.format("Check assets %s: %b", filePath, exists));
        return exists;
    }

    public static boolean deleteFile(String filePath) {
        boolean ok = false;
        try {
            logDebug(TAG, "Delete File:" + filePath);
            // Returns true only if the file was removed; a missing file or a non-empty directory
            // gives false.
            ok = new File(filePath).delete();
        } catch (Exception eq) {
            logDebug(TAG, eq.toString());
        }
        return ok;
    }

    // Returns a base64 EncodeBytes string.
    public static String rsaEncryptToBase64(PublicKey pubKey, String plainData) {
        // Encrypts the digits using RSA algorithm then encode encrypted bytes to base64 string.
        // Returns an empty string if encryption failed.
        String encodeText = "";
        byte[] result = rsaEncrypt(pubKey, plainData);
        if (result != null) {
            // Base64.DEFAULT wraps the output lines and ends it with a newline, so the text can
            // contain line breaks; an empty string stands for empty input or a failed encryption.
            encodeText = Base64.encodeToString(result, Base64.DEFAULT);
        }
        return encodeText;
    }

    public static byte[] gzipCompress(byte[] source) {
        byte[] result = null;
        try {
            // output
            ByteArrayInputStream bis = new ByteArrayInputStream(source);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Data is copied through a 1 KB buffer until read returns -1; an empty source still
            // yields a valid gzip stream that holds only a header and a trailer.
            GZIPOutputStream gos = new GZIPOutputStream(bos);

            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = bis.read(buf)) > 0) {
                gos.write(buf, 0, len);
            }
            // flush all data.
            gos.flush();
            // close() finishes the gzip stream and writes its trailer; flush alone does not, so
            // reading bos before this point would give truncated data.
            gos.close();
            // Compressed bytes.
            result = bos.toByteArray();
        } catch (Exception eq) {
            logError(TAG, eq.toString());
        }

        return result;
    }

    public static byte[] gzipDecompress(byte[] source) {
        byte[] result = null;
        try {
            // output
            ByteArrayInputStream bis = new ByteArrayInputStream(source);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The constructor reads the gzip header at once, so input that is not gzip fails here
            // with an IOException and the method returns null.
            GZIPInputStream gos = new GZIPInputStream(bis);

            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = gos.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            gos.close();
            // flush all data.
            bos.flush();
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // collected bytes.
            bos.close();
            // Decompressed bytes.
            result = bos.toByteArray();
        } catch (Exception eq) {
            logError(TAG, eq.toString());
        }

        return result;
    }

    public static String bytesToHexWithSeparator(byte[] bytes, boolean hasSeparator){
        StringBuilder builder = new StringBuilder();
        if(bytes != null){
            // Example: {0x0A, (byte) 0xFF} gives "0A,FF" with the separator and "0AFF" without;
            // Formatter prints a negative byte as its unsigned value, so no minus sign appears,
            // and a null or empty array gives "".
            String format = hasSeparator ? "%02X," : "%02X";
            for(byte b : bytes){
                builder.append(String.format(format, b));
            }
            // Every byte was followed by a comma, so only the final one is removed.
            if(hasSeparator && builder.length() > 0){
                builder.deleteCharAt(builder.length() - 1);
            }
        }
        return builder.toString();
    }

    public static String bytesToHex(byte[] bytes){
        // Always produces the comma-separated form.
        return bytesToHexWithSeparator(bytes, true);
    }

    public static String readRawResource(Context context, String fileName){

        // Append language code
        String localFile = String.format("%s_%s", fileName, BleManager.getDeviceLanguage());

        // try to find local file first
        int resourceId = context.getResources().getIdentifier(localFile,
                "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name; e.g. fileName "terms" with
        // language "de" first tries terms_de and then terms.
        if(resourceId == 0){
            // fallback to default
            resourceId = context.getResources().getIdentifier(fileName,
                    "raw", context.getPackageName());
        }
        // not found
        if(resourceId == 0)
            return "";

        String text = "";
        StringBuilder content = new StringBuilder();
        InputStream inputStream = null;
        try{
            inputStream = context.getResources().openRawResource(resourceId);
            if(inputStream != null){
                BufferedReader reader = null;
                try{
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String readString;
                    while ((readString = reader.readLine()) != null) {
                        // Every line, the last one included, gets CRLF appended, so the original
                        // line endings are normalized and non-empty text always ends with a line
                        // break.
                        content.append(readString + "\r\n");
                    }
                }
                finally {
                    if(reader != null){
                        reader.close();
                    }
                }
                // text is assigned only after the whole resource has been read, so a failure
                // partway through still returns "".
                text = content.toString();
            }
        } catch (Exception eq){
            logError(TAG, eq.toString());
        }
        finally {
            // Closing the reader has already closed this stream; this close covers failures that
            // happen before the reader is built.
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (Exception eq){
                    logError(TAG, eq.toString());
                }
            }
        }
        return text;
    }
}
