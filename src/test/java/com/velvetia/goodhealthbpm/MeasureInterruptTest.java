package com.velvetia.goodhealthbpm;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bpcuff.BpCuff;

import static com.velvetia.goodhealthbpm.MeasureJobTest.pump;
import static com.velvetia.goodhealthbpm.MeasureJobTest.text;
import static com.velvetia.goodhealthbpm.MeasureJobTest.toast;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasureInterruptTest {
    @Test
    public void startAgainStopsTheScanErrorsAndDropsAreShown() {
        BpCuff cuff = new BpCuff(120, 80, 70);
        MainActivity activity = StartApp.launch();
        activity.findViewById(R.id.btn_measure).performClick();
        activity.findViewById(R.id.imgStartMeasure).performClick();
        pump(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty(), 5000);
        assertFalse(activity.findViewById(R.id.btn_history).isEnabled());
        activity.findViewById(R.id.imgStartMeasure).performClick();
        pump(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty(), 5000);
        assertTrue(activity.findViewById(R.id.btn_history).isEnabled());

        cuff.turnOn();
        activity.findViewById(R.id.imgStartMeasure).performClick();
        pump(() -> !text(activity, R.id.txt_measure_pressure).isEmpty()
                && !text(activity, R.id.txt_measure_pressure).equals("0"), 20000);
        cuff.sendError(3);
        String error = activity.getString(R.string.measure_error_003);
        pump(() -> toast().equals(error), 10000);

        cuff.drop();
        String dropped = activity.getString(R.string.info_device_disconnected);
        pump(() -> toast().equals(dropped), 10000);
    }
}
