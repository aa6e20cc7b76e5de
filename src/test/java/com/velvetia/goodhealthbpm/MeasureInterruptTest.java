/*
 * Covers a measurement interrupted three ways: a second start press, a cuff error and a dropped
 * link. The first page starts a scan; a page built meanwhile must end it, and its own start button
 * must turn scanning on and then off and enable history again. With the cuff on, the test waits
 * for a live pressure reading, then has the cuff send error 3 and drop the link, each expected as
 * its toast.
 */
package com.velvetia.goodhealthbpm;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import bpcuff.BpCuff;

import static com.velvetia.goodhealthbpm.MeasureJobTest.pump;
import static com.velvetia.goodhealthbpm.MeasureJobTest.text;
import static com.velvetia.goodhealthbpm.MeasureJobTest.toast;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasureInterruptTest {
    private static boolean scanning() {
        // True while the shadow LE scanner holds any active scan, whichever page started it.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    @Test
    public void startAgainStopsTheScanErrorsAndDropsAreShown() {
        BpCuff cuff = new BpCuff(120, 80, 70);
        MainActivity first = StartApp.launch();
        first.findViewById(R.id.btn_measure).performClick();
        first.findViewById(R.id.imgStartMeasure).performClick();
        pump(MeasureInterruptTest::scanning, 5000);
        assertFalse(first.findViewById(R.id.btn_history).isEnabled());
        // The page made anew while it scans (the phone turned) attaches its own listener, which
        // stops that scan; its start button scans again, and stops it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start()
                .postCreate(null).resume().visible().get();
        // 3.5 seconds of main-looper time let the new page's posted work stop the first page's
        // scan.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertFalse(scanning());
        activity.findViewById(R.id.btn_measure).performClick();
        activity.findViewById(R.id.imgStartMeasure).performClick();
        pump(MeasureInterruptTest::scanning, 5000);
        activity.findViewById(R.id.imgStartMeasure).performClick();
        pump(() -> !scanning(), 5000);
        // History is disabled while scanning and enabled again once the scan stops.
        assertTrue(activity.findViewById(R.id.btn_history).isEnabled());

        cuff.turnOn();
        activity.findViewById(R.id.imgStartMeasure).performClick();
        // Empty or "0" means no pressure sample has arrived yet, so the error is sent during a
        // running measurement.
        pump(() -> !text(activity, R.id.txt_measure_pressure).isEmpty()
                && !text(activity, R.id.txt_measure_pressure).equals("0"), 20000);
        cuff.sendError(3);
        String error = activity.getString(R.string.measure_error_003);
        // Error 3 from the cuff must show as the measure_error_003 text.
        pump(() -> toast().equals(error), 10000);

        cuff.drop();
        String dropped = activity.getString(R.string.info_device_disconnected);
        pump(() -> toast().equals(dropped), 10000);
    }
}
