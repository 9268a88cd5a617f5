/*
 * Builds MainActivity through its full lifecycle setup, clicks each button in turn, and reads back
 * the service intents the shadow activity recorded from startService.
 */
package com.norvelio.stop.disturbation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Runs the app's start, MainActivity, with Robolectric as its host. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAndStopButtonsSendTheirActionsToTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // getNextStartedService takes the oldest recorded intent and removes it, so the start
        // click's intent must be read before the stop click's intent can be reached.
        activity.findViewById(R.id.start_button).performClick();
        Intent started = shadow.getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(Constants.START_FOREGROUND_ACTION, started.getAction());

        activity.findViewById(R.id.stop_button).performClick();
        assertEquals(Constants.STOP_FOREGROUND_ACTION, shadow.getNextStartedService().getAction());
    }
}
