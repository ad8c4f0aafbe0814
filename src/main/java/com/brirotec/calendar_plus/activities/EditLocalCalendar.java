/*
 * Edits an existing local calendar row in "table_calendars", or creates a new one, with a title
 * and a colour. The row is loaded by the "calendar_id" extra. After the activity is recreated, the
 * LocalCalendar comes from saved state instead. The colour is picked in ColorChooserActivity and
 * applied in onActivityResult. save then updates or inserts the row, and a new calendar is added
 * to the shown calendars.
 */
package com.brirotec.calendar_plus.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.Database;

import java.util.ArrayList;

public class EditLocalCalendar extends BaseActivity {
	
	private TextView mTitle;
	private TextView mColor;
	private LocalCalendar mCalendar;
	private int defaultColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_local_calendar_layout);
		defaultColor = getResources().getColor(R.color.calendar_color_0);
		mTitle = (TextView) findViewById(R.id.edit_calendar_title1);
		mColor = (TextView) findViewById(R.id.edit_calendar_title2);
		
		// Saved state wins over the intent, so edits made before recreation are not replaced by
		// the stored row.
		if(savedInstanceState != null && savedInstanceState.containsKey("calendar_id")){
			mCalendar = (LocalCalendar) savedInstanceState.getSerializable("calendar_id");
		} else if(getIntent() != null && getIntent().hasExtra("calendar_id")){
			long id = getIntent().getLongExtra("calendar_id", -1);
			Database db = Database.getInstance(this);
			Cursor cursor = db.query(
					"table_calendars", 
					"catlendar_id==" + id);
			if(cursor != null && cursor.moveToFirst()){
				mCalendar = new LocalCalendar();
				// Columns are read by position, in the order the query returns them: id, name,
				// colour.
				mCalendar.id = cursor.getLong(0);
				mCalendar.title = cursor.getString(1);
				mCalendar.color = cursor.getInt(2);
			}
			if(cursor != null){
				cursor.close();
			}
		}
		// When nothing was found or passed, an empty title and the first calendar colour are used.
		if(mCalendar == null){
			mCalendar = new LocalCalendar();
			mCalendar.title = "";
			mCalendar.color = defaultColor;
		}
		mTitle.setText(mCalendar.title);
		// The colour shows as the text colour of this view, and the same view opens the chooser.
		mColor.setTextColor(mCalendar.color);
		mColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditLocalCalendar.this, ColorChooserActivity.class);
				i.putExtra(ColorChooserActivity.EXTRA_COLOR, mCalendar.color);
				startActivityForResult(i, 0);
			}
		});
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result that carries a colour is applied; any other result goes to the base class.
		if(data != null && data.hasExtra(ColorChooserActivity.EXTRA_COLOR)){
			int color = data.getIntExtra(ColorChooserActivity.EXTRA_COLOR, mCalendar.color);
			mCalendar.color = color;
			if(mColor != null){
				mColor.setTextColor(color);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The title is only read from the field here and in save, so it is copied before the
		// calendar is serialized.
		mCalendar.title = mTitle.getText().toString();
		outState.putSerializable("calendar_id", mCalendar);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		getActionBar().setTitle(R.string.app_actionbar_calendars);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void save() {
		mCalendar.title = mTitle.getText().toString();
		ContentValues values = new ContentValues();
		values.put("catlendar_name", mCalendar.title);
		values.put("catlendar_color", mCalendar.color);
		Database db = Database.getInstance(EditLocalCalendar.this);
		// An id of zero or above updates that row; otherwise a new row is inserted.
		if(mCalendar.id >= 0){
			db.update("table_calendars", 
					"catlendar_id==" + mCalendar.id, 
					values);
		} else {
			// New calendars start selected and are appended to the shown calendars, but only when
			// insert returns a positive id.
			values.put("catlendar_selected", true);
			long id = db.insert("table_calendars", values);
			if(id > 0){
				Settings s = CalendarApp.getInstance().getSettings();
				ArrayList<Long> ids = s.getShownCalendars();
				ids.add(id);
				s.setShownCalendar(ids);
			}
		}
		close();
	}

	private void close(){
		// Avoids calling finish again on an activity that is already finishing.
		if(!isFinishing()){
			finish();
		}
	}
}
