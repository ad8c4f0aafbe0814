/*
 * Makes a group of views act as a single choice: each view gets this object as its click listener,
 * clicking an unselected view selects it, clears the rest and reports its index to onItemSelected,
 * while select marks a position without that callback.
 */
package com.brirotec.calendar_plus.components.adapters;

import android.view.View;

public abstract class CheckboxAdapter implements View.OnClickListener {
	
	private View[] views;

	public CheckboxAdapter(int selected, View ... views) {
		this.views = views;
		// setup click listeners
		for (View view : views) {
			view.setOnClickListener(this);
		}
		// select initial item
		getItem(selected).setSelected(true);
	}

	public int getCount() {
		return	views.length;
	}

	public View getItem(int position) {
		return views[position];
	}

	@Override
	public void onClick(View clicked) {
		// A click on the view that is already selected does nothing.
		if (!clicked.isSelected()) {
			// find item and select it
			for (int i = 0; i < getCount(); i++) {
				View v = getItem(i);
				if (v == clicked) {
					v.setSelected(true);
					onItemSelected(i);
				} else {
					v.setSelected(false);
				}
			}
		}
	}

	public void select(int pos) {
		for (int i = 0; i < getCount(); i++) {
			View v = getItem(i);
			if (i == pos) {
				v.setSelected(true);
			} else {
				v.setSelected(false);
			}
		}
	}

	protected abstract void onItemSelected(int position);
}
