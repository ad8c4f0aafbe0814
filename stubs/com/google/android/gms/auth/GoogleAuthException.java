// Stand-in for Google Play services' GoogleAuthException (Play services can't be had here): what
// GoogleAuthUtil throws when it gives no token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
