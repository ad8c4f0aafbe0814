/*
 * Launches the app under Robolectric from its launcher intent and checks that it lands on the week
 * view. Background tasks run inline, so StarterActivity's work finishes before the activity it
 * starts is taken and started.
 */
package com.brirotec.calendar_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brirotec.calendar_plus.activities.primary.StarterActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLandsOnTheWeekOfToday() {
        Robo.inlineTasks();
        Intent launch = Robo.app().getPackageManager().getLaunchIntentForPackage(Robo.app().getPackageName());
        // The launcher entry must be StarterActivity, which only routes on to the next screen.
        assertEquals(StarterActivity.class.getName(), launch.getComponent().getClassName());
        Robo.start(StarterActivity.class, launch);
        // startNext starts whichever activity StarterActivity asked for.
        Activity screen = Robo.startNext();
        assertTrue(screen instanceof WeekActivity);
        // weeks_state holds the shown range, formatted here as month abbreviation, two-digit day
        // and " - ".
        String range = ((TextView) screen.findViewById(R.id.weeks_state)).getText().toString();
        // The default week view starts on today.
        assertTrue(range, range.startsWith(new SimpleDateFormat("MMM dd - ").format(new Date())));
    }
}
