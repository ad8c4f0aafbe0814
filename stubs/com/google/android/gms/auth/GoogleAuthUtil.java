// Stand-in for Google Play services' GoogleAuthUtil (Play services can't be had here): the two
// calls google-api-client-android's GoogleAccountCredential makes. It hands out a token for a
// Google account of the device; the token names the account, so that googleapis.CalendarServer
// (stubs/) knows whose calendars to serve.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static final String TOKEN_PREFIX = "standin.";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName)) {
				return TOKEN_PREFIX + Base64.encodeToString(accountName.getBytes("UTF-8"),
						Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			}
		}
		throw new GoogleAuthException("BadUsername");
	}

	// Tokens are not kept, so there is nothing to forget.
	public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
	}
}
