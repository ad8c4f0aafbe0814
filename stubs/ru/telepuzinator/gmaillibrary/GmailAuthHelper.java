// Stand-in for the Gmail library's sign-in helper (Google sign-in can't be had here): it hands
// out a token for an account of the device, later, on the main thread.
package ru.telepuzinator.gmaillibrary;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class GmailAuthHelper {

	public static final String ACCOUNT_TYPE = "com.google";

	private final Context mContext;

	public GmailAuthHelper(Context context) {
		mContext = context;
	}

	/**
	 * Answers onGetToken with a fresh token when the device has a Google account of that name,
	 * else onError(ERROR_NO_INTERNET), as a failed token request would.
	 */
	public void getToken(final GmailTokenListener listener, final String accountName) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Account account : AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE)) {
					if (account.name.equals(accountName)) {
						listener.onGetToken(account, UUID.randomUUID().toString());
						return;
					}
				}
				listener.onError(GmailTokenListener.ERROR_NO_INTERNET);
			}
		});
	}
}
