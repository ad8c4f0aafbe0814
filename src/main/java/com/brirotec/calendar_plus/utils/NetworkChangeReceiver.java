/*
 * Listens for connectivity broadcasts and, only when Connectivity reports a connection, starts
 * NotificationService with a boolean extra flagging that the network came back. A disconnect
 * triggers nothing.
 */
package com.brirotec.calendar_plus.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirotec.calendar_plus.notification.NotificationService;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
	       
	        Connectivity vConnectivity=new Connectivity();
			boolean isConnected = vConnectivity.isConnected(context);
			if (isConnected) {
				Intent cIntent = new Intent(context, NotificationService.class);
				cIntent.putExtra("com.brirotec.calendarapp.action_wifi_state_on", true);
				context.startService(cIntent);
			}

	   }
}
