/*
 * Shows a help screen whose six entries each open a description screen for one drawable. onCreate
 * makes this activity the click listener of every entry, onClick maps the clicked view's id to a
 * handler, and each handler passes its drawable resource id to
 * startSupportDescriptionActivityForResource, which sends it to SupportDescriptionActivity in the
 * "image" extra.
 */
package com.brirotec.calendar_plus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.SupportDescriptionActivity;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;

public class SupportActivity extends BaseActivity implements View.OnClickListener{

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support);	
		// All six entries share this one listener, so onClick must tell them apart by view id.
		findViewById(R.id.day_view).setOnClickListener(this);
		findViewById(R.id.week_view).setOnClickListener(this);
		findViewById(R.id.month_view).setOnClickListener(this);
		findViewById(R.id.make_new_canendars).setOnClickListener(this);
		findViewById(R.id.attendees).setOnClickListener(this);
		findViewById(R.id.add_reminder).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.day_view:
			onDayViewClicked();
			break;
		case R.id.attendees:
			onAttendeesClicked();
			break;
		case R.id.week_view:
			onWeekViewClicked();
			break;
		case R.id.month_view:
			onMonthClicked();
			break;
		case R.id.make_new_canendars:
			onMakeNewCalendarsClicked();
			break;
		case R.id.add_reminder:
			onAddReminderClicked();			
			break;

		// A click from any view not registered above does nothing.
		default:
			break;
		}
		
	}

	
	private void onAddReminderClicked() {
		startSupportDescriptionActivityForResource(R.drawable.add_reminder_description);		
	}


	private void onAttendeesClicked() {		
		startSupportDescriptionActivityForResource(R.drawable.attendees_description);
	}


	private void onMakeNewCalendarsClicked() {
		startSupportDescriptionActivityForResource(R.drawable.make_new_calendars_description);		
	}


	private void onMonthClicked() {
		startSupportDescriptionActivityForResource(R.drawable.month_description);		
	}


	private void onWeekViewClicked() {
		startSupportDescriptionActivityForResource(R.drawable.week_description);		
	}


	private void onDayViewClicked() {
		startSupportDescriptionActivityForResource(R.drawable.day_description);		
	}


	/**
	 * The drawable id is the only data the description screen receives, under the key "image".
	 */
	private void startSupportDescriptionActivityForResource(int resourceId) {
		Intent intent = new Intent(this, SupportDescriptionActivity.class);
		intent.putExtra("image", resourceId);
		// SINGLE_TOP reuses a SupportDescriptionActivity already on top of the task instead of
		// stacking a second one, and NO_ANIMATION suppresses the transition.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);		
	}
	
	
	
	
	
	
	
}
