// Part of the billing stand-in (Google Play billing can't be had here): the result of a billing call.
package com.brirotec.calendar_plus.utils.iap;

public class IabResult {

	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
