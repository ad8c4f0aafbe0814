// Part of the billing stand-in (Google Play billing can't be had here): the items the user owns,
// which are none, since the stand-in sells nothing.
package com.brirotec.calendar_plus.utils.iap;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}
}
