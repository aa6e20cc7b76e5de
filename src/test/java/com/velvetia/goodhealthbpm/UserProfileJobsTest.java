/*
 * Writes user profiles as a JSON array under UserProfiles in the app's preferences, starts
 * MainActivity, then drives taps, long presses, dialogs and activity results through the shadows.
 * It checks views, preferences, the BLE_BPM table and photo files. The click, longClick and
 * pickDate helpers run the main looper after each action, so the work the handlers post is done
 * before any assertion. seed clears the preferences first, so each test starts from only its own
 * three profiles, with no LastAccessUserID.
 */
package com.velvetia.goodhealthbpm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velvetia.ble.BleManager;
import com.velvetia.ble.PulseRecorder;
import com.velvetia.db.BleDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-5 of the users, agreement, profile and photo pages, each run through MainActivity as
 * StartApp.launch() starts it. Profiles are seeded in the preferences before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileJobsTest {

    /**
     * The file name the app's profiles are stored under; mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("prj_019_goodhealth_bpm_android", 0);
    }

    /** A stored profile; weight 0 leaves it incomplete. */
    private static String user(int id, int weight, boolean agreed) {
        // Every profile is female (sex 2), 160 tall, with one fixed birthday timestamp that the
        // form test expects to show as 1990-01-01. Only id 3 has hasPhoto set to true.
        return String.format("{\"userId\":%d,\"username\":\"U%d\",\"sex\":2,\"weight\":%d,"
            + "\"height\":160,\"timestamp\":631195200000,\"hasPhoto\":%b,\"agreed\":%b}",
            id, id, weight, id == 3, agreed);
    }

    private static void seed(String... users) {
        // commit writes synchronously, so the profiles are stored before the launch that follows
        // reads them.
        prefs().edit().clear().putString("UserProfiles", "[" + String.join(",", users) + "]")
            .commit();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void longClick(Activity a, int id) {
        a.findViewById(id).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** The colour in the middle of the avatar's picture. */
    private static int avatarColor(Activity a, int id) {
        // Assumes the view shows a BitmapDrawable; any other drawable throws ClassCastException.
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * The month is zero-based, as in DatePickerDialog, so (1985, 4, 17) shows as 1985-05-17.
     */
    private static void pickDate(Activity a, int year, int month, int day) {
        click(a, R.id.txt_user_birthday);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Gives "" when no alert has been shown yet. Otherwise it gives the newest alert's message,
     * even if that alert came from an earlier action.
     */
    private static String lastAlert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : shadowOf(
            ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void tappingAUserMakesItCurrentAndTheChoiceComesBackOnTheNextStart() {
        // Profile 3, with weight 0, sits behind the guest avatar.
        seed(user(1, 55, true), user(2, 55, true), user(3, 0, false));
        MainActivity a = StartApp.launch();
        // The avatar colours are read before any choice, so the test can later show that choosing
        // the guest does not repaint user A's avatar.
        int peopleA = avatarColor(a, R.id.imgUserA);
        int guest = avatarColor(a, R.id.imgUserGuest);

        click(a, R.id.imgUserB);
        assertEquals("U2", text(a, R.id.userName));
        assertTrue(text(a, R.id.txtMeasureWelcome).contains("U2"));
        assertEquals(avatarColor(a, R.id.imgUserB), avatarColor(a, R.id.profile_image));
        // The default of 1 means this check proves a write only because the chosen id is 2.
        assertEquals(2, prefs().getInt("LastAccessUserID", 1));

        click(a, R.id.imgUserGuest);
        assertEquals("U3", text(a, R.id.userName));
        assertEquals(guest, avatarColor(a, R.id.imgTitleUser));
        assertEquals(peopleA, avatarColor(a, R.id.imgUserA));
        assertEquals(3, prefs().getInt("LastAccessUserID", 1));

        a.finish();
        MainActivity again = StartApp.launch();
        // The new activity reads the stored id 3 back and shows U3.
        assertEquals("U3", text(again, R.id.userName));
    }

    @Test
    public void longPressOpensTheAgreementAndItsAlertOpensTheProfile() {
        // User 1 has not agreed and user 2 has, which decides where a long press leads.
        seed(user(1, 55, false), user(2, 55, true), user(3, 0, false));
        MainActivity a = StartApp.launch();

        // An agreed user goes straight to the profile page.
        longClick(a, R.id.imgUserB);
        assertTrue(shown(a, R.id.userProfilePage));
        click(a, R.id.setting_back);

        longClick(a, R.id.imgUserA);
        assertTrue(shown(a, R.id.agreementPage));
        WebView web = a.findViewById(R.id.web_agreement);
        // A JsResult whose confirm and cancel do nothing, so the page's alert can be delivered by
        // hand.
        JsResult result = new JsResult(r -> { });
        // Sends the page's AGREE alert through the WebView's chrome client, as the agreement page
        // would. true means the client handled it.
        assertTrue(shadowOf(web).getWebChromeClient()
            .onJsAlert(web, "file:///android_asset/agreement.html", "AGREE", result));
        ShadowLooper.idleMainLooper();
        // The agreement is recorded on the stored profile before the profile page opens.
        assertTrue(BleManager.getInstance().findUserProfile(1).agreed);
        assertTrue(shown(a, R.id.userProfilePage));
        assertEquals("U1", text(a, R.id.txt_user_name));
    }

    @Test
    public void theProfileFormChecksEachFieldAndSavesAGoodForm() {
        seed(user(1, 55, true), user(2, 55, true), user(3, 0, false));
        MainActivity a = StartApp.launch();
        longClick(a, R.id.imgUserA);
        assertEquals("U1", text(a, R.id.txt_user_name));
        assertTrue(((RadioButton) a.findViewById(R.id.btn_user_female)).isChecked());
        assertEquals("1990-01-01", text(a, R.id.txt_user_birthday));
        assertEquals("160", text(a, R.id.txt_user_height));
        assertEquals("55", text(a, R.id.txt_user_weight));
        String stored = prefs().getString("UserProfiles", "");

        // The fields are checked one at a time. Each case breaks one field, expects its alert,
        // then mends the field so the next check can be reached.
        type(a, R.id.txt_user_name, "");
        click(a, R.id.btn_user_save);
        assertEquals(a.getString(R.string.user_profile_error_username_blank), lastAlert());
        type(a, R.id.txt_user_name, "Ann");

        ((RadioButton) a.findViewById(R.id.btn_user_female)).setChecked(false);
        // With neither radio button checked, saving asks for the sex.
        click(a, R.id.btn_user_save);
        assertEquals(a.getString(R.string.user_profile_error_sex), lastAlert());
        ((RadioButton) a.findViewById(R.id.btn_user_male)).setChecked(true);

        // A birthday in the future is refused.
        pickDate(a, 2090, 0, 1);
        assertEquals("2090-01-01", text(a, R.id.txt_user_birthday));
        click(a, R.id.btn_user_save);
        assertEquals(a.getString(R.string.user_profile_error_birthday), lastAlert());
        pickDate(a, 1985, 4, 17);
        assertEquals("1985-05-17", text(a, R.id.txt_user_birthday));

        type(a, R.id.txt_user_height, "0");
        click(a, R.id.btn_user_save);
        assertEquals(a.getString(R.string.user_profile_error_height), lastAlert());
        type(a, R.id.txt_user_height, "172");

        type(a, R.id.txt_user_weight, "");
        click(a, R.id.btn_user_save);
        assertEquals(a.getString(R.string.user_profile_error_weight), lastAlert());
        // None of the refused saves touched the stored profiles, and the form stays open.
        assertEquals(stored, prefs().getString("UserProfiles", ""));
        assertTrue(shown(a, R.id.userProfilePage));

        type(a, R.id.txt_user_weight, "70");
        click(a, R.id.btn_user_save);
        stored = prefs().getString("UserProfiles", "");
        // Male is stored as sex 1, against the seeded 2 for female.
        assertTrue(stored, stored.contains("\"userId\":1,\"username\":\"Ann\",\"sex\":1,"
            + "\"weight\":70,\"height\":172"));
        assertTrue(shown(a, R.id.userPage));
    }

    @Test
    public void deletingAsksThenClearsTheProfileRecordsAndPhoto() throws Exception {
        seed(user(1, 55, true), user(2, 55, true), user(3, 0, false));
        MainActivity a = StartApp.launch();
        // A photo file and one history row for user 1 are set up, so the delete can be seen to
        // remove both.
        File photo = new File(a.getFilesDir(), "User1.jpg");
        assertTrue(photo.createNewFile());
        ContentValues row = new ContentValues();
        row.put("user", 1);
        row.put("recordLocaleTime", System.currentTimeMillis());
        BleDbHelper.getDatabase(a).insert("BLE_BPM", null, row);

        longClick(a, R.id.imgUserA);
        click(a, R.id.btn_user_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.user_profile_delete_warn),
            shadowOf(confirm).getMessage().toString());
        // The photo survives until the warning is confirmed.
        assertTrue(photo.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The profile keeps its id but is reset to an empty name and zero sex, weight, height and
        // timestamp.
        assertTrue(prefs().getString("UserProfiles", "").contains(
            "\"userId\":1,\"username\":\"\",\"sex\":0,\"weight\":0,\"height\":0,\"timestamp\":0"));
        assertEquals(0, BleDbHelper.getDatabase(a).query("BLE_BPM", null, "user = 1", null,
            null, null, null).getCount());
        assertFalse(photo.exists());
        assertTrue(shown(a, R.id.userPage));
    }

    /** Runs the crop stand-in on the crop request that is waiting and hands its result back. */
    private static void crop(MainActivity a) {
        ShadowActivity shadow = shadowOf(a);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // Creates the crop activity from the same request intent and feeds its result code and
        // data back to MainActivity.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, request).create().get();
        shadow.receiveResult(request, shadowOf(cropper).getResultCode(),
            shadowOf(cropper).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static File picture(File file, int color) throws Exception {
        // A solid 300x200 picture, saved as a JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static boolean near(int color, int expected) {
        // JPEG is lossy, so each channel only has to be within 30 of the expected colour.
        return Math.abs(Color.red(color) - Color.red(expected)) < 30
            && Math.abs(Color.green(color) - Color.green(expected)) < 30
            && Math.abs(Color.blue(color) - Color.blue(expected)) < 30;
    }

    @Test
    public void cameraAndGalleryPhotosAreCroppedCompressedAndShown() throws Exception {
        seed(user(1, 55, true), user(2, 55, true), user(3, 0, false));
        MainActivity a = StartApp.launch();
        ShadowActivity shadow = shadowOf(a);

        longClick(a, R.id.imgUserA);
        click(a, R.id.imgCamera);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, so the red picture is written to the file EasyImage
        // returns for the last camera request.
        picture(pl.aprilapps.easyimage.EasyImage.lastlyTakenButCanceledPhoto(a), Color.RED);
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        crop(a);
        // The cropped picture is saved as User plus the user id, .jpg, in the app's files
        // directory.
        assertTrue(new File(a.getFilesDir(), "User1.jpg").exists());
        assertTrue(near(avatarColor(a, R.id.user_profile_image), Color.RED));
        click(a, R.id.setting_back);
        assertTrue(near(avatarColor(a, R.id.imgUserA), Color.RED));

        longClick(a, R.id.imgUserB);
        click(a, R.id.imgPhotoGallery);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = picture(new File(a.getCacheDir(), "picked.jpg"), Color.BLUE);
        // The gallery result hands back a file Uri to the blue picture.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(a);
        assertTrue(new File(a.getFilesDir(), "User2.jpg").exists());
        assertTrue(near(avatarColor(a, R.id.imgTitleUser), Color.BLUE));
    }

    @Test
    public void theBigAvatarGoesToTheAgreementOrTheMeasurePageAndReloadsTheHistory()
            throws Exception {
        // User 1 is incomplete and has not agreed, while user 2 gets one history row stamped now.
        seed(user(1, 0, false), user(2, 55, true), user(3, 0, false));
        long now = System.currentTimeMillis();
        ContentValues row = new ContentValues();
        row.put("user", 2);
        row.put("recordLocaleTime", now);
        BleDbHelper.getDatabase(RuntimeEnvironment.getApplication()).insert("BLE_BPM", null, row);
        MainActivity a = StartApp.launch();

        click(a, R.id.profile_image);
        // The big avatar of a user who has not agreed opens the agreement.
        assertTrue(shown(a, R.id.agreementPage));
        click(a, R.id.setting_back);

        click(a, R.id.imgUserGuest);
        click(a, R.id.profile_image);
        // The guest, profile 3, opens the measure page even though it is incomplete and has not
        // agreed.
        assertTrue(shown(a, R.id.measurePage));
        click(a, R.id.btn_user);

        click(a, R.id.imgUserB);
        click(a, R.id.profile_image);
        assertTrue(shown(a, R.id.measurePage));
        ListView list = a.findViewById(R.id.record_list_view);
        // The history is loaded off the main thread. This waits up to about 2 s of real time,
        // running the looper between checks, until the list has a row.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(list.getAdapter().getCount() > 0);
        // The first row belongs to user 2, the only user with a stored record.
        assertEquals(2, ((PulseRecorder) list.getAdapter().getItem(0)).getUserId());
    }
}
