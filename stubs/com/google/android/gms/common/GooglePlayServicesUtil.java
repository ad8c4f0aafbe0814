// Stand-in for Google Play services' GooglePlayServicesUtil (Play services can't be had here):
// it reports the services as available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static final int SUCCESS = 0;

	public static int isGooglePlayServicesAvailable(Context context) {
		return SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}
