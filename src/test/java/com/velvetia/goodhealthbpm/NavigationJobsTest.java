/*
 * Starts MainActivity with StartApp.launch, then moves the paused main looper forward with idle so
 * that posted UI work and delayed callbacks run before each check. The BleManager singleton is
 * shared between the app and these tests, which put commands and status events on its queues
 * directly. The status-line test also sleeps on the real clock, because message times count on the
 * wall clock and not on the looper.
 */
package com.velvetia.goodhealthbpm;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.velvetia.ble.BleCommand;
import com.velvetia.ble.BleManager;
import com.velvetia.ble.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2-6 of #8: the Bluetooth prompt, back and exit, about us, the status line and the crash
 * report, each through MainActivity as it is started.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /**
     * Moves the main looper's clock forward by ms and runs everything that falls due within that
     * time.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void bluetoothOffAtStartPromptsAndDecliningClosesTheApp() {
        // With the adapter left off, starting the app asks Android to enable Bluetooth.
        MainActivity activity = StartApp.launch(false);

        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        assertFalse(activity.isFinishing());
        // A cancelled enable request closes the app.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsToThePreviousPageThenAsksToExitAndYesDropsCommandsAndFinishes() {
        MainActivity activity = StartApp.launch();
        View backIcon = activity.findViewById(R.id.setting_back);
        // On the first page the back icon is hidden, since there is no page to go back to.
        assertEquals(View.INVISIBLE, backIcon.getVisibility());
        // A long press on user A leaves the user page and shows the back icon.
        activity.findViewById(R.id.imgUserA).performLongClick();
        idle(100);
        assertFalse(activity.findViewById(R.id.userPage).isShown());
        assertEquals(View.VISIBLE, backIcon.getVisibility());

        backIcon.performClick();
        idle(100);
        assertTrue(activity.findViewById(R.id.userPage).isShown());
        assertEquals(View.INVISIBLE, backIcon.getVisibility());

        // Back on the user page, with no page before it, asks whether to exit.
        activity.onBackPressed();
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_exit), shadowOf(dialog).getTitle().toString());
        // The command runner (if it runs) takes the first, a command it does not know, and holds
        // it 5 s, so the second stays queued until yes drops it.
        BleManager bleManager = BleManager.getInstance();
        BleCommand busy = new BleCommand();
        busy.timeoutMs = 5000;
        bleManager.enqueueCommand(busy);
        bleManager.enqueueCommand(new BleCommand());
        assertTrue(bleManager.hasCommands());
        // Yes drops every queued command, including the one held as busy, and finishes the
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(bleManager.hasCommands());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutUsViewsTheOfficialAddress() {
        MainActivity activity = StartApp.launch();
        activity.findViewById(R.id.btn_about_us).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The address comes from the offical_url string resource.
        assertEquals(Uri.parse(activity.getString(R.string.offical_url)), view.getData());
    }

    /** A status message; its time counts on the wall clock, as the app reads it. */
    private static Config message(String text, boolean persistent, int timeoutMillis) {
        // The text, whether it stays after its time, and how long it shows in milliseconds.
        Config config = new Config(false);
        config.text = text;
        config.persistent = persistent;
        config.timeoutMillis = timeoutMillis;
        return config;
    }

    /** The texts the view shows in turn while the main looper runs for ms. */
    private static List<String> watch(TextView view, long ms) {
        List<String> texts = new ArrayList<>();
        // Samples the text every 100 ms of looper time and records it only when it differs from
        // the last one, so 3000 ms gives up to 30 samples and the list holds each change once.
        for (long t = 0; t < ms; t += 100) {
            idle(100);
            String text = view.getText().toString();
            if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) {
                texts.add(text);
            }
        }
        return texts;
    }

    @Test
    public void statusLineShowsMessagesInTurnForTheirTimeAndFadesOnlyPassingOnes() throws Exception {
        MainActivity activity = StartApp.launch();
        TextView status = activity.findViewById(R.id.txtSystemMsg);
        BleManager bleManager = BleManager.getInstance();
        bleManager.enqueueEvent(message("passing", false, 2000));
        bleManager.enqueueEvent(message("lasting", true, 300));
        // Looper time alone does not use up a wall-clock timeout, so after 3 s of looper time
        // "passing" is still showing.
        assertEquals(Arrays.asList("", "passing"), watch(status, 3000));
        Thread.sleep(2000);
        // Once 2 s pass on the wall clock, "passing" fades to empty and "lasting" follows.
        assertEquals(Arrays.asList("passing", "", "lasting"), watch(status, 3000));
        Thread.sleep(400);
        // After 400 ms more, "lasting" is past its 300 ms but stays, because it is persistent.
        assertEquals(Arrays.asList("lasting"), watch(status, 3000));
    }

    @Test
    public void uncaughtExceptionWritesACrashReportAndGoesOnToThePreviousHandler() throws Exception {
        // The previous handler is saved and a recorder is installed before launch, so the handler
        // the app installs passes exceptions on to the recorder.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passed.add(ex));
        try {
            StartApp.launch();
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Crash_Reports");
            RuntimeException crash = new IllegalStateException("boom");
            // The exception is passed straight to the app's handler; nothing is thrown.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Expects exactly one report named BleBPM, digits and underscores, then "-crash.txt",
            // in Downloads/Crash_Reports.
            File[] reports = dir.listFiles((d, name) -> name.matches("BleBPM-[0-9_]+-crash\\.txt"));
            assertNotNull(reports);
            assertEquals(1, reports.length);
            assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("boom"));
            assertTrue(passed.contains(crash));
        } finally {
            // Restores the original handler so that later tests in the same JVM do not report into
            // this list.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
