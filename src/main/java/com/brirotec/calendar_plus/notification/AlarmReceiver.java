/*
 * Passes broadcasts with the notification action on to NotificationService, handing over the same
 * intent with all its extras.
 */
package com.brirotec.calendar_plus.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <p> Receives signal about time for notifications</p>
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(NotificationService.ACTION_RECEIVED)) {
			// Pointing the received intent at the service keeps extras such as the reminder id.
			intent.setClass(context, NotificationService.class);
			context.startService(intent);
		}
	}
}
