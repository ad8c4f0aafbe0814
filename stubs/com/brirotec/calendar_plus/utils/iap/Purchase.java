// Part of the billing stand-in (Google Play billing can't be had here): one bought item.
package com.brirotec.calendar_plus.utils.iap;

public class Purchase {

	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
