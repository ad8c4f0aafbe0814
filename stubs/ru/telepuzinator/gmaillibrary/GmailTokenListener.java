// Stand-in for the Gmail library's token callback (the library is served by no registry).
package ru.telepuzinator.gmaillibrary;

import android.accounts.Account;

public interface GmailTokenListener {

	// Error code 0 means no internet.
	int ERROR_NO_INTERNET = 0;

	void onGetToken(Account account, String token);

	void onError(int errorCode);
}
