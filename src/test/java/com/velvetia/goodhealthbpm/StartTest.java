/*
 * Checks that once StartApp.launch has run the looper past the 3 s logo, the user page shows and
 * both the logo and the measure page are hidden.
 */
package com.velvetia.goodhealthbpm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheUserPageAfterTheLogo() {
        MainActivity activity = StartApp.launch();
        assertTrue(activity.findViewById(R.id.userPage).isShown());
        assertFalse(activity.findViewById(R.id.imgLogo).isShown());
        assertFalse(activity.findViewById(R.id.measurePage).isShown());
    }
}
