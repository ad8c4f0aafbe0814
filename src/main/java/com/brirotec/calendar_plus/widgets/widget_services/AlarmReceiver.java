/*
 * Handles the widgets' periodic refresh broadcast. While the screen is on, it redraws every
 * widget. Once the screen is off, it cancels the repeating alarm so refreshes stop. alarmIntent
 * builds the one PendingIntent that the day-list factory schedules and that cancel removes, so
 * both sides match on the action and on request code 100.
 */
package com.brirotec.calendar_plus.widgets.widget_services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.brirotec.calendar_plus.widgets.BaseWidgetProvider;

public class AlarmReceiver  extends BroadcastReceiver {

    public final static String ACTION_REFRESH_ALARM =
            "com.brirotec.calendar_plus.widgets.ACTION_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction()!= null && intent.getAction().equals(ACTION_REFRESH_ALARM)){
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // After the alarm is cancelled here, it comes back only when a day-list factory's
            // onCreate schedules it again.
            if (!pm.isScreenOn()) {
                cancel(context);
            }
            else{
                BaseWidgetProvider.updateAllWidgets(context);
            }
        }
    }

    public static void cancel(Context context) {
        PendingIntent pendingIntent = alarmIntent(context);
        AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    public static PendingIntent alarmIntent(Context context) {
        Intent intentToFire = new Intent(ACTION_REFRESH_ALARM);
        return PendingIntent.getBroadcast(context, 100, intentToFire, 0);
    }
}
