/*
 * Offers geocoder address suggestions in an AutoCompleteTextView while the user types. As a
 * TextWatcher, each text change cancels the running GetPlaces task and, if the view is shown,
 * starts a new one with the lowercased, trimmed text, which is also kept in filter. The task looks
 * up at most four addresses off the main thread and passes each one's joined address lines to
 * TextAdapter, whose rows show a bold asterisk and a bold match of filter. The constructor does
 * not add the watcher to the view, so lookups start only once that is done.
 */
package com.brirotec.calendar_plus.components.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.utils.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteLocation implements TextWatcher {
	private final AutoCompleteTextView mView;
	private GetPlaces task;
	private TextAdapter mAdapter;
	private String filter = "";

	public AutocompleteLocation(AutoCompleteTextView autoCompView) {
		mView = autoCompView;
		mAdapter = new TextAdapter(autoCompView.getContext(), null);
		mView.setAdapter(mAdapter);
		// Every text counts as valid, so text that matches no suggestion is kept when validation
		// runs.
		mView.setValidator(new AutoCompleteTextView.Validator() {
			@Override
			public CharSequence fixText(CharSequence invalidText) {
				return null;
			}

			@Override
			public boolean isValid(CharSequence text) {
				return true;
			}
		});
		// Suggestions can appear after a single typed character.
		mView.setThreshold(1);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// cancel thread and start new
		if (task != null) {
			// The old task's doInBackground then returns null at its next isFinished check, and
			// onPostExecute ignores a null result.
			task.cancel(true);
		}
		task = new GetPlaces();
		if (mView != null && mView.isShown()) {
			// send request
			filter = mView.getText().toString().toLowerCase().trim();
			// filter is kept in the field because formatString reads it when rows are drawn; for
			// example " Berlin " becomes "berlin".
			task.execute(filter);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	private class GetPlaces extends AsyncTask<String, Void, ArrayList<String>> {
		// smart cancel
		boolean finished = false;

		@Override
		protected ArrayList<String> doInBackground(String... args) {
			// get location name
			String s = args[0];

			ArrayList<String> predictionsArray = new ArrayList<String>();
			Geocoder gc = new Geocoder(mView.getContext());
			// An IOException from the geocoder is swallowed, so a failed lookup returns the
			// addresses gathered so far.
			try {
				if (isFinished()) return null;
				// search for places
				List<Address> addr = gc.getFromLocationName(s, 4); 
				if (addr != null) {
					for (Address a : addr) {
						if (isFinished()) return null;
						predictionsArray.add(getAddressString(a));
					}
				}
			} catch (IOException e) {
			}
			if (isFinished()) {
				// if cancelled, then don't get result
				predictionsArray = null;
			}
			return predictionsArray;
		}

		/**
		 * Lines 0 to max are joined, each followed by a space. An address without lines (max
		 * index -1) gives "".
		 */
		private String getAddressString(Address a) {
			String str = "";
			if (a != null && a.getMaxAddressLineIndex() >= 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
					// combine address
					sb.append(a.getAddressLine(i)).append(" ");
				}
				str = sb.toString();
			}
			return str;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// update results
			if (result != null && result.size() >= 0) {
				// An empty list still replaces the data and clears the suggestions; only the null
				// from a cancelled task is skipped.
				mAdapter.set(result);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
			// cancel request
			finished = true;
			super.onCancelled();
		}

		/**
		 * True only after onCancelled has set finished, since both it and isCancelled must hold.
		 */
		private boolean isFinished() {
			return isCancelled() && finished;
		}
	}
	
	/**
	 * Keeps its own mData list instead of ArrayAdapter's storage, so count, item and id are all
	 * read from mData.
	 */
	private class TextAdapter extends ArrayAdapter<String> {

		private static final int LAYOUT = R.layout.language_view;

		private ArrayList<String> mData;

		private LayoutInflater inflater;

		private TextAdapter(Context context, ArrayList<String> data) {
			super(context, LAYOUT);
			if (data == null) {
				mData = new ArrayList<String>();
			} else {
				mData = data;
			}
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = getItem(position);
			if (convertView == null) {
				// The inflated layout root is cast to TextView below, so LAYOUT must be a plain
				// TextView.
				convertView = inflater.inflate(LAYOUT, parent, false);
			}
			if (convertView != null) {
				((TextView) convertView).setText(formatString(item));
			}
			return convertView;
		}

		private SpannableStringBuilder formatString(String item) {
			String s = item == null ? "* " : "* " + item;
			SpannableStringBuilder str = new SpannableStringBuilder(s);
			str.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make first bold
			// Example: filter "ber" and item "Berlin" give "* Berlin"; indexOf in "* berlin" is 2,
			// so characters 2 to 5 are bolded.
			int start = s.toLowerCase().indexOf(filter);
			if (start >= 0) {
				str.setSpan(new StyleSpan(Typeface.BOLD), start, start + filter.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

			return str;
		}

		public void set(ArrayList<String> data) {
			mData = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public String getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			// Equal strings get equal ids; different strings may share a hash code.
			return item == null ? 0 : item.hashCode();
		}
	}
}
