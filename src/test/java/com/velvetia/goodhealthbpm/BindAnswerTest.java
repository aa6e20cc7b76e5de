/*
 * Drives three bind replies from the BpCuff through the measure page's start button and checks the
 * toast for each: the first reply must end the attempt with the bound-limit message, the other
 * reply and no reply at all with the not-connected message.
 */
package com.velvetia.goodhealthbpm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bpcuff.BpCuff;

import static com.velvetia.goodhealthbpm.MeasureJobTest.pump;
import static com.velvetia.goodhealthbpm.MeasureJobTest.toast;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BindAnswerTest {
    @Test
    public void boundLimitRefusalAndSilenceEndTheMeasurementWithTheirMessage() {
        BpCuff cuff = new BpCuff(120, 80, 70);
        cuff.bindAnswer = "000F";
        cuff.turnOn();
        MainActivity activity = StartApp.launch();
        activity.findViewById(R.id.btn_measure).performClick();
        String limit = activity.getString(R.string.main_err_bound_limit);
        String notConnected = activity.getString(R.string.main_err_not_connect);

        activity.findViewById(R.id.imgStartMeasure).performClick();
        pump(() -> toast().equals(limit), 20000);

        for (String answer : new String[] {"0000", null}) {
            // Without the reset, the toast left by the previous round would match at once and the
            // wait would prove nothing.
            ShadowToast.reset();
            cuff.bindAnswer = answer;
            activity.findViewById(R.id.imgStartMeasure).performClick();
            pump(() -> toast().equals(notConnected), 20000);
        }
        // History is enabled again after every failed attempt has ended.
        assertEquals(true, activity.findViewById(R.id.btn_history).isEnabled());
    }
}
