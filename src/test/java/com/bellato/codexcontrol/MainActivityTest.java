/*
 * Launches the main activity under Robolectric and checks two things: that setup starts the
 * notification polling service, and that the home screen's studio label is shown.
 */
package com.bellato.codexcontrol;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startShowsHomeAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedService returns null if setup started no service, so the next line would
        // fail with a NullPointerException instead of an assertion.
        Intent started = Shadows.shadowOf(activity).getNextStartedService();
        assertTrue(started.getComponent().getClassName().endsWith("NotificationPollService"));
        assertTrue(TestScreens.text(activity).contains("电商工作室"));
    }
}
