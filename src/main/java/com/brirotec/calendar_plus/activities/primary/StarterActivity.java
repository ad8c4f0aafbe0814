/*
 * Shows a splash layout for two seconds, then opens the start screen chosen in settings and
 * finishes. A SplashWaiter task sleeps in the background, and its onPostExecute calls startNext.
 * Pressing Back during the wait calls startNext at once. startNext returns early once the activity
 * is finishing, so the later callback does not start a second screen.
 */
package com.brirotec.calendar_plus.activities.primary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.utils.AsyncTask;

public class StarterActivity extends FragmentActivity {

    /**
     * Splash duration in milliseconds.
     */
    private static final long SPLASH_TIME = 2000;
    private SplashWaiter thread;
    private boolean splashShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        if (!splashShown) {
            thread = new SplashWaiter();
            thread.execute();
        } else {
            startNext();
        }
    }

    @Override
    public void onBackPressed() {
        // While the wait is still running, Back skips the rest of the splash.
        if (thread != null) {
            startNext();
        } else {
            super.onBackPressed();
        }
    }

    private class SplashWaiter extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(SPLASH_TIME);
            } catch (InterruptedException e) {
                // An interruption only ends the wait early, and the next screen still opens.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            splashShown = true;
            thread = null;
            startNext();
        }
    }

    private void startNext() {
        // Stops a second launch when Back has already called this and finish has run.
        if (isFinishing()) {
            return;
        }
        Intent startingIntent;
        // Setting 0 opens the list, 1 the day view and 3 the month view. Any other value,
        // including the default 2, opens the week view.
        switch (CalendarApp.getInstance().getSettings().getInt("activity_start_on", 2)) {
            case 0:
                startingIntent = new Intent(this, ListActivity.class);
                break;
            case 1:
                startingIntent = new Intent(this, DayActivity.class);
                break;
            case 3:
                startingIntent = new Intent(this, MonthActivity.class);
                break;
            default:
                startingIntent = new Intent(this, WeekActivity.class);
                break;
        }
        // The next screen opens without a transition, and finish removes the splash from the back
        // stack.
        startingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(startingIntent);
        finish();
    }
}
