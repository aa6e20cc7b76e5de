/*
 * Holds the waiting and reading helpers the other BLE tests import, and an end-to-end measurement
 * test. pump lets a test wait on the app's and cuff's threads while it advances the main looper;
 * text, toast and records read a view, the last toast and user 1's saved row count. The test
 * measures twice with one BpCuff, checking the shown values, status icons, status code, trend list
 * and that the second run reuses the single GATT connection.
 */
package com.velvetia.goodhealthbpm;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetia.ble.BleCommandFactory;
import com.velvetia.ble.BleDevice;
import com.velvetia.ble.BleManager;
import com.velvetia.db.BleDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import bpcuff.BpCuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The BLE tests each run in a JVM of their own (surefire reuseForks=false): the app's command
 * runner thread never ends and only the first one works, as in a real process.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobTest {

    /** Runs the main looper alongside the app's and the cuff's threads until done. */
    static void pump(BooleanSupplier done, long timeoutMs) {
        // A wall-clock deadline, since the other threads advance in real time while the main
        // looper moves only when idled here.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            // done is checked before every round; once the deadline passes without it, the test
            // fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs 50 ms of main-looper time, then sleeps 10 ms of real time so the
            // other threads can post their results.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast() {
        // An empty string when no toast has been shown, so conditions can call equals without a
        // null check.
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.txtToast)).getText().toString();
    }

    static int records(MainActivity activity) {
        // Counts straight from the BLE_BPM table, so a save is seen as soon as it is written.
        Cursor cursor = BleDbHelper.getDatabase(activity).rawQuery(
                "select count(*) from BLE_BPM where user = 1", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void startButtonMeasuresScoresAndSavesThenReusesTheLink() {
        BpCuff cuff = new BpCuff(128, 82, 72);
        cuff.irregular = 1;
        cuff.i1 = 2;
        cuff.turnOn();
        MainActivity activity = StartApp.launch();
        // A send for a linked device without its GATT callback ends, and the command runner goes on.
        BleDevice noCallback = new BleDevice();
        // Linked, but with no GATT behind it, so the send gets no callback.
        noCallback.linked = true;
        BleManager.getInstance().enqueueCommand(BleCommandFactory.createSendCommand(noCallback, new byte[] {'O'}));
        pump(() -> !BleManager.getInstance().hasCommands(), 5000);
        activity.findViewById(R.id.btn_measure).performClick();
        activity.findViewById(R.id.imgStartMeasure).performClick();
        // One stored row marks a finished measurement; 60 s of wall time allow for the whole
        // exchange with the cuff.
        pump(() -> records(activity) == 1, 60000);
        assertEquals("128", text(activity, R.id.txtSystolic));
        assertEquals("82", text(activity, R.id.txtDiastolic));
        assertEquals("72", text(activity, R.id.txtPulseRate));
        // The cuff's irregular flag shows as the pulse icon, while the absent motion flag leaves
        // the grey motion icon.
        assertEquals(R.mipmap.ic_pulse, shadowOf(((ImageView) activity.findViewById(
                R.id.img_irregular_heart_beat)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_motion_gray, shadowOf(((ImageView) activity.findViewById(
                R.id.img_body_motion)).getDrawable()).getCreatedFromResId());
        // A positive status code shows the saved report was scored.
        assertTrue(BleManager.getInstance().shownReport.measurement.statusCode > 0);
        assertEquals(1, BleManager.getInstance().getTrendRecords(1).size());

        // A new systolic proves the second row comes from a new measurement, not a repeat of the
        // first.
        cuff.systolic = 141;
        activity.findViewById(R.id.imgStartMeasure).performClick();
        pump(() -> records(activity) == 2, 60000);
        assertEquals("141", text(activity, R.id.txtSystolic));
        // Still one GATT object for the cuff's address: the second start reused the existing link.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BpCuff.MAC))
                .getBluetoothGatts().size());
    }
}
