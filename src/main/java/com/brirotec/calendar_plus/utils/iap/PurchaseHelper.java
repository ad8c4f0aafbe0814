/*
 * Wraps IabHelper billing in two small state machines. The constructor starts setup, a successful
 * setup callback starts an async inventory query, and buy launches the purchase flow only when
 * both have succeeded. Otherwise buy restarts the missing step and returns, so the caller must
 * call buy again after onInventoryGot. Results go through a single PurchaseResponseListener,
 * replaced by setListener or buy. Static methods read and write per-SKU purchase flags and trial
 * start times in the app settings.
 */
package com.brirotec.calendar_plus.utils.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;

public class PurchaseHelper implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
	
	public interface PurchaseResponseListener {
		void onInventoryGot(Inventory inv);
		void onPurchaseConfirmed(Purchase purchase);
		void onPurchaseFailed(String msg);
	}
	
	private enum SetupState {
		IDLE, SETTING_UP, SETUP_OK, SETUP_FAIL
	}
	
	private enum InventoryState {
		IDLE, INVENTORY_QUERY, INVENTORY_OK, INVENTORY_FAIL
	}

	private String publicKey;
	private IabHelper mHelper;
	private PurchaseResponseListener mListener;
	
	/**
	 * Last successfully queried inventory, handed to launchPurchaseFlow.
	 */
	public Inventory mInventory;
	
	private SetupState mSetupState = SetupState.IDLE;
	private InventoryState mInventoryState = InventoryState.IDLE;
	
	public PurchaseHelper(Context context) {
		publicKey = context.getString(R.string.base64);
		mHelper = new IabHelper(context, publicKey);
		setup();
	}
	
	/**
	 * Active means the purchased flag is set or the trial started less than 604800000 ms (7 days)
	 * ago. Example: a trial started 3 days ago gives curr = 259200000, which is under the limit,
	 * so the result is true. No stored start returns -1, so curr is now + 1 and falls outside the
	 * window. A start time in the future makes curr negative and is rejected. Every SKU other than
	 * all-items is also active when all-items is.
	 */
	public static boolean isActive(Context context, int sku) {
		String skuStr = context.getString(sku);
		long start = getTryStart(skuStr);
		long curr = System.currentTimeMillis() - start;
		// purchased or within the 7-day trial
		if (sku == R.string.purchase_item_all_items) {
			return CalendarApp.getInstance().getSettings().getBoolean("purchased_" + skuStr, false)  
					|| (curr < 604800000 && curr >= 0);		
		} else {
			return (CalendarApp.getInstance().getSettings().getBoolean("purchased_" + skuStr, false) 
					|| (curr < 604800000 && curr >= 0))
					|| isActive(context, R.string.purchase_item_all_items);
		}
	}
	
	public static boolean isConfirmed(String sku) {
		return CalendarApp.getInstance().getSettings().getBoolean("purchased_" + sku, false);
	}
	
	public static long getTryStart(String sku) {
		return CalendarApp.getInstance().getSettings().getLong("try_start_time_" + sku, -1);
	}
	
	/**
	 * Storing a start time opens the 7-day window that isActive measures.
	 */
	public static void setTryStart(String sku, long milliseconds) {
		CalendarApp.getInstance().getSettings().setLong("try_start_time_" + sku, milliseconds);
	}
	
	public static void setConfirmed(String sku) {
		CalendarApp.getInstance().getSettings().putBoolean("purchased_" + sku, true);
	}
	
	/**
	 * Instance methods dereference mHelper, so this must be the last call on the object.
	 */
	public void onDestroy() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
	
	private void setup() {
		Log.i("TAG_IAP", "setup helper");
		// Stops a second startSetup while one is running; after SETUP_FAIL, a later buy may try
		// again.
		if (mSetupState != SetupState.SETTING_UP) {
			mHelper.startSetup(this);
			mSetupState = SetupState.SETTING_UP;
		}
	}
	
	public void setListener(PurchaseResponseListener listener) {
		mListener = listener;
	}
	
	private void queryInventory() {
		if (mSetupState == SetupState.SETUP_OK) {
			// Skips the query if an inventory is already held or one is in flight; IDLE or
			// INVENTORY_FAIL allows a new query.
			if (mInventoryState != InventoryState.INVENTORY_OK && mInventoryState != InventoryState.INVENTORY_QUERY) {
				mHelper.queryInventoryAsync(this);
				mInventoryState = InventoryState.INVENTORY_QUERY;
			}
		}
	}
	
	public void buy(Activity act, String sku, PurchaseResponseListener listener) {
		// The listener is swapped before any readiness check, so the inventory or setup result of
		// this call reaches the new listener.
		mListener = listener;
		if (mSetupState == SetupState.SETUP_OK) {
			if (mInventoryState == InventoryState.INVENTORY_OK) {
				mHelper.launchPurchaseFlow(act, sku, 10001, this, mInventory);
			} else {
				queryInventory();
			}
			
		} else {
			setup();
		}
		
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// On failure nothing retries on its own; only a later buy calls setup again.
		if (!result.isSuccess()) {
			mSetupState = SetupState.SETUP_FAIL;
			return;
		}

		// IAB is set up; now get an inventory of owned items.
		mSetupState = SetupState.SETUP_OK;
		queryInventory();
		
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isFailure()) {
			mInventoryState = InventoryState.INVENTORY_FAIL;
			return;
		}

		mInventoryState = InventoryState.INVENTORY_OK;
		mInventory = inv;
		if (mListener != null)
			mListener.onInventoryGot(inv);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		// Codes 0 and 7 both report success, but only when a Purchase object came back. Codes 3, 4
		// and 6 map to failure messages, and any other code gives the listener no callback.
		switch(result.getResponse()) {
			// Success
			case 0:
			// IBILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
			case 7:
				if (mListener != null) {
					if (purchase != null)
						mListener.onPurchaseConfirmed(purchase);
					else
						mListener.onPurchaseFailed("purchase failed");
				}
				break;
			// IBILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
			case 3:
				if (mListener != null) {
					mListener.onPurchaseFailed("Billing not supported by your phone.");
				}
				break;
			// IBILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
			case 4:
				if (mListener != null) {
					mListener.onPurchaseFailed("Item does not exist");
				}
				break;
			// IBILLING_RESPONSE_RESULT_ERROR
			case 6:
				if (mListener != null) {
					mListener.onPurchaseFailed("Billing fatal error");
				}
				break;
		}
		
	}

	/**
	 * Reports the consumed purchase through onPurchaseConfirmed; the result value is not checked.
	 */
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		if (mListener != null) {
			mListener.onPurchaseConfirmed(purchase);
		}
	}
}
