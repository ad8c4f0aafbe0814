/*
 * Tells whether the device has a connected active network.
 */
package com.brirotec.calendar_plus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

	// True while any network is connected.
	public boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, a null info, counts as not connected.
		return info != null && info.isConnected();
	}
}
