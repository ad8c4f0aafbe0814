/*
 * Shows the in-app purchase items listed in string-array resources and lets the user buy them or
 * start a one-week trial. getItems builds one PurchasingItem per sku from those arrays plus the
 * purchase and trial state that PurchaseHelper keeps. It also picks out the all-items entry used
 * by the header's try and buy buttons. CheckboxAdapter draws the rows, and its checkInventory
 * marks items purchased once PurchaseHelper supplies an inventory, either at creation or through
 * onInventoryGot. Purchase results pass through onActivityResult to the helper and come back as
 * listener callbacks, which rebuild the list or show the failure reason.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.utils.iap.Inventory;
import com.brirotec.calendar_plus.utils.iap.Purchase;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class PurchasingActivity extends BaseActivity implements PurchaseHelper.PurchaseResponseListener {
	
	/**
	 * 604,800,000 ms; the product is computed in int arithmetic and still fits below the int
	 * maximum.
	 */
	private static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;

	private PurchaseHelper helper;
	private CheckboxAdapter mAdapter;

	private PurchasingItem buyAllItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		// The header holds the try-all and buy-all buttons, which are looked up through the list
		// below.
		list.addHeaderView(getLayoutInflater().inflate(R.layout.settings_purchase, list, false));
		list.setHeaderDividersEnabled(true);
		setContentView(list);
		helper = new PurchaseHelper(this);
		
		// getItems also sets buyAllItem, which the header click listeners read.
		mAdapter = new CheckboxAdapter(this, getItems());
		list.setAdapter(mAdapter);
		// An inventory the helper already holds is applied at once; otherwise onInventoryGot
		// applies it when it arrives.
		if (helper.mInventory != null) {
			mAdapter.checkInventory(helper.mInventory);
		}
		list.findViewById(R.id.try_all_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buyAllItem.isPurchased) {
					Toast.makeText(PurchasingActivity.this, R.string.setting_purchase_purchased, Toast.LENGTH_LONG).show();
				} else {
					tryItem(buyAllItem, getApplicationContext());
				}
			}
		});
		list.findViewById(R.id.buy_all_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (buyAllItem.isPurchased) {
					Toast.makeText(PurchasingActivity.this, R.string.setting_purchase_purchased, Toast.LENGTH_LONG).show();
				} else {
					buyItem(buyAllItem);
				}
			}
		});
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.app_actionbar_set_shop);
		return true;
	}
	
	/**
	 * One purchasable entry. title and desc hold one or two parts split on "|", and a tryTimeStart
	 * of 0 or less means no trial has begun.
	 */
	public static class PurchasingItem {
		String sku;
		String[] title;
		String[] desc;
		String price;
		long tryTimeStart;
		boolean isPurchased;
	}
	
	private ArrayList<PurchasingItem> getItems() {
		String[] skus = getResources().getStringArray(R.array.purchase_skus);
		String[] itemTitles = getResources().getStringArray(R.array.purchase_sku_names);
		String[] itemDescriptions = getResources().getStringArray(R.array.purchase_sku_descriptions);
		ArrayList<PurchasingItem> items = new ArrayList<PurchasingItem>();
		for (int i = 0; i <skus.length; i++) {
			PurchasingItem item = new PurchasingItem();
			item.sku = skus[i];
			item.isPurchased = PurchaseHelper.isConfirmed(item.sku);
			item.tryTimeStart = PurchaseHelper.getTryStart(item.sku);
			// Titles and descriptions are read at the same index as the skus, so the three arrays
			// must share one order and be at least as long as the sku array.
			item.title = itemTitles[i].trim().split("\\|");
			item.desc = itemDescriptions[i].trim().split("\\|");
			items.add(item);
		}
		buyAllItem = getAllPurchaseItem(items);
		return items;
	}

	/**
	 * Returns the list's own entry whose sku equals the all-items string, so state changes made on
	 * the list also show in buyAllItem. Without a match, it returns a fresh entry that has only
	 * that sku, is unpurchased and has no trial.
	 */
	private PurchasingItem getAllPurchaseItem(ArrayList<PurchasingItem> items) {
		String allItem = getString(R.string.purchase_item_all_items);
		PurchasingItem resultItem = new PurchasingItem();
		resultItem.sku = allItem;
		for (PurchasingItem purchasingItem : items) {
			if (purchasingItem.sku.equals(allItem)) {
				resultItem = purchasingItem;
				break;
			}
		}
		return resultItem;
	}

	private class CheckboxAdapter extends BaseAdapter {

		private final int LAYOUT = R.layout.setting_purchase_item;
		private ArrayList<PurchasingItem> mData;
		private LayoutInflater inflater;
		
		private CheckboxAdapter(Context context, ArrayList<PurchasingItem> data) {
			if (data == null) {
				mData = new ArrayList<PurchasingItem>();
			} else {
				mData = data;
			}
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PurchasingItem item = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(LAYOUT, parent, false);
				convertView.setTag(holder);
				holder.title1 = (TextView) convertView.findViewById(R.id.title1);
				holder.desc1 = (TextView) convertView.findViewById(R.id.desctiption1);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.button1 = convertView.findViewById(R.id.try_button);
				holder.button2 = convertView.findViewById(R.id.buy_button);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A two-part title is drawn on two lines, e.g. "A|B" becomes "A" followed by "+ B" on
			// the next line.
			if (item.title.length > 1) {
				holder.title1.setText(item.title[0] + "\n+ " + item.title[1]);
			} else {
				holder.title1.setText(item.title[0]);
			}
			if (item.desc.length > 1) {
				holder.desc1.setText(item.desc[0] + "\n" + item.desc[1]);
			} else {
				holder.desc1.setText(item.desc[0]);
			}
			// Prices are not filled in, so the field is cleared to avoid showing text left over
			// from a recycled row.
			holder.price.setText("");
			holder.button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A row counts as owned when either the item itself or the all-items entry is
					// purchased.
					if (item.isPurchased || (buyAllItem != null && buyAllItem.isPurchased)) {
						Toast.makeText(PurchasingActivity.this, R.string.setting_purchase_purchased, Toast.LENGTH_LONG).show();
					} else {
						tryItem(item, getApplicationContext());
					}
				}
			});
			holder.button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.isPurchased || (buyAllItem != null && buyAllItem.isPurchased)) {
						Toast.makeText(PurchasingActivity.this, R.string.setting_purchase_purchased, Toast.LENGTH_LONG).show();
					} else {
						buyItem(item);
					}
				}
			});
			return convertView;
		}
		
		/**
		 * Used after a purchase to swap in a freshly built list with the current purchase state.
		 */
		public void set(ArrayList<PurchasingItem> data) {
			mData = data;
			notifyDataSetChanged();
		}

		// the last item is left out of the list
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size() - 1;
		}

		@Override
		public PurchasingItem getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			PurchasingItem item = getItem(position);
			// Ids come from the sku's hash, so they follow the item rather than its position.
			return item == null ? 0 : item.sku.hashCode();
		}
		
		/**
		 * Walks all of mData, including the entry left out of getCount. Each newly found purchase
		 * is persisted with setConfirmed, so the next getItems sees it.
		 */
		public void checkInventory(Inventory inv) {
			for (PurchasingItem item : mData) {
				if (!item.isPurchased && inv.hasPurchase(item.sku)) {
					PurchaseHelper.setConfirmed(item.sku);
					item.isPurchased = true;
				}
			}
			notifyDataSetChanged();
		}
		
		private class ViewHolder {
			TextView title1, desc1, price, title2, desc2;
			
			View button1, button2;
		}
	}

	@Override
	protected void onDestroy() {
		if (helper != null) {
			helper.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper gets the result first; only results it does not handle go on to the base
		// class.
		if (helper != null && (helper.handleActivityResult(requestCode, resultCode, data))) {
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onInventoryGot(Inventory inv) {
		mAdapter.checkInventory(inv);
	}

	@Override
	public void onPurchaseConfirmed(Purchase purchase) {
		PurchaseHelper.setConfirmed(purchase.getSku());
		// getItems re-reads the confirmed state just stored and also points buyAllItem at the new
		// list's entry.
		mAdapter.set(getItems());
		Toast.makeText(this, R.string.setting_purchase_purchased_success, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onPurchaseFailed(String reason) {
		Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
	}
	
	private void buyItem(PurchasingItem item) {
		// Skipped when the sku is already confirmed, so no second purchase flow starts.
		if (!PurchaseHelper.isConfirmed(item.sku)) {
			helper.buy(this, item.sku, this);
		}
	}
	
	/**
	 * The trial starts on first use and lasts ONE_WEEK. Example: a trial started 2 days 3 hours
	 * ago is in range, and the toast shows 4 days 21 hours left. A start in the future (diff <= 0)
	 * or more than a week ago counts as expired.
	 */
	public static void tryItem(PurchasingItem item, Context context) {
		if (item.tryTimeStart > 0) {
			long diff = System.currentTimeMillis() - item.tryTimeStart;
			if (diff <= 0 || diff > ONE_WEEK) {
				Toast.makeText(context, R.string.setting_purchase_period_expired, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, context.getString(R.string.setting_purchase_period_left) +	periodToTime(diff, context), Toast.LENGTH_LONG).show();
			}
		} else {
			// The start time is persisted through PurchaseHelper and also stored on the item, so a
			// later tap in the same session reports the remaining time instead of restarting.
			PurchaseHelper.setTryStart(item.sku, System.currentTimeMillis());
			item.tryTimeStart = System.currentTimeMillis();
			Toast.makeText(context, context.getString(R.string.setting_purchase_period_left) + periodToTime(0, context), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Formats ONE_WEEK - diff as days, hours and minutes by reading it as a GMT time after the
	 * epoch, which falls on day 1 of January, so DAY_OF_MONTH - 1 is whole days. Example: diff 0
	 * gives 8 January 00:00, shown as 7 days 0 hours 0 minutes. Remaining spans of up to a week
	 * stay within January, so the day count holds.
	 */
	private static String periodToTime(long diff, Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(ONE_WEEK - diff);
		StringBuilder sb = new StringBuilder();
		sb.append(" ").append(calendar.get(Calendar.DAY_OF_MONTH) - 1).append(" ").append(context.getString(R.string.day)).append(" ")
			.append(calendar.get(Calendar.HOUR_OF_DAY)).append(" ").append(context.getString(R.string.hour)).append(" ")
			.append(calendar.get(Calendar.MINUTE)).append(" ").append(context.getString(R.string.minute));
		return sb.toString();
	}
	
	/**
	 * Builds the all-items entry from persisted state alone, without reading the resource arrays
	 * or needing this activity.
	 */
	public static final PurchasingItem newPurchaseInstance(Context context) {
		PurchasingItem tryAllPurchase = new PurchasingItem();
		tryAllPurchase.sku = context.getString(R.string.purchase_item_all_items);
		tryAllPurchase.isPurchased = PurchaseHelper.isConfirmed(tryAllPurchase.sku);
		tryAllPurchase.tryTimeStart = PurchaseHelper.getTryStart(tryAllPurchase.sku);
		return tryAllPurchase;
	}
}
