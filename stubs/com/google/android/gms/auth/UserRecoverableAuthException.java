// Stand-in for Google Play services' UserRecoverableAuthException (Play services can't be had
// here): google-api-client-android catches it and hands on its intent; GoogleAuthUtil (stubs/)
// never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
