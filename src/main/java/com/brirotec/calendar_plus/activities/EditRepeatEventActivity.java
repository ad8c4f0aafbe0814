/*
 * Shows one of three single-choice option screens, chosen by the EXTRA_REQUEST int: repeat,
 * availability or privacy. It returns the index picked together with the request type. The
 * starting index comes from saved state, then from the intent's EXTRA_TYPE, and is 0 otherwise. A
 * CheckboxAdapter over the layout's option views reports each choice into mValue, and the save
 * button sends it back.
 */
package com.brirotec.calendar_plus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.adapters.CheckboxAdapter;

/**
 * Activity for choosing an event's repeat, availability or privacy option.
 *
 */
public class EditRepeatEventActivity extends BaseActivity {

	public static final String EXTRA_REQUEST = "request_type";
	
	/**
	 * Index of the chosen option; it is the value both saved and returned.
	 */
	private int mValue = 0;
	/**
	 * -1 when the extra is missing; the switch's default case then cancels the screen and returns
	 * before any layout is set.
	 */
	private int request = -1;
	public static final String EXTRA_TYPE = "edit_repeat_event_type";
	private CheckboxAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getIntent() != null && getIntent().hasExtra(EXTRA_REQUEST)){
			request = getIntent().getIntExtra(EXTRA_REQUEST, -1);
		}
		if(request < 0){
			setResult(RESULT_CANCELED);
			finish();
		}
		getValue(savedInstanceState);
		// request: 0 - repeat, 1 - availability, 2 - privacy
		switch(request){
		case 0:
			setContentView(R.layout.activity_edit_repeat);
			// Each adapter gets the current index and the option views in order. Its
			// onItemSelected override stores each reported index in mValue.
			adapter = new CheckboxAdapter(mValue,
					findViewById(R.id.edit_repeat_event0),
					findViewById(R.id.edit_repeat_event1),
					findViewById(R.id.edit_repeat_event2),
					findViewById(R.id.edit_repeat_event3),
					findViewById(R.id.edit_repeat_event4),
					findViewById(R.id.edit_repeat_event5)
			) {
				@Override
				protected void onItemSelected(int selected) {
					mValue = selected;
				}
			};
			break;
		case 1:
			setContentView(R.layout.activity_edit_availability);
			adapter = new CheckboxAdapter(mValue,
					findViewById(R.id.edit_repeat_event0),
					findViewById(R.id.edit_repeat_event1)
			) {
				@Override
				protected void onItemSelected(int selected) {
					mValue = selected;
				}
			};
			break;
		case 2:
			setContentView(R.layout.activity_edit_privacy);
			adapter = new CheckboxAdapter(mValue,
					findViewById(R.id.edit_repeat_event0),
					findViewById(R.id.edit_repeat_event1),
					findViewById(R.id.edit_repeat_event2),
					findViewById(R.id.edit_repeat_event3)
			) {
				@Override
				protected void onItemSelected(int selected) {
					mValue = selected;
				}
			};
			break;
		default:
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The request type is returned with the value, so one caller can tell which option
				// the answer is for.
				i.putExtra(EXTRA_REQUEST, request);
				i.putExtra(EXTRA_TYPE, mValue);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
	
	private void getValue(Bundle savedInstanceState){
		// Saved state comes first, so after rotating with option 3 picked the screen still shows
		// option 3 and not the intent's value.
		if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_TYPE)){
			mValue = savedInstanceState.getInt(EXTRA_TYPE);
		} else if(getIntent() != null && getIntent().hasExtra(EXTRA_TYPE)){
			mValue = getIntent().getIntExtra(EXTRA_TYPE, 0);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Kept for getValue, so a recreated screen shows the option picked last.
		outState.putInt(EXTRA_TYPE, mValue);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.app_actionbar_set_repeat);
		return super.onPrepareOptionsMenu(menu);
	}
}
