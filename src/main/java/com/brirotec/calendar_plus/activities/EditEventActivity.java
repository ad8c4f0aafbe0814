/*
 * Screen that creates, edits, copies (pastes) or deletes one calendar event held in mEvent.
 * onCreate binds the views and click handlers and then builds mEvent from the intent extras and
 * the database; onResume and every later change render mEvent back into the views through
 * setEventValues. Chooser screens report back through onActivityResult, and the in-place date and
 * reminder keyboards report through onDateSet and onReminderSet; each of these updates mEvent and
 * redraws. Save copies the text fields into mEvent with checkFields and hands the event to
 * SyncUtil.updateEvent.
 */
package com.brirotec.calendar_plus.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.activities.setting.SettingsGoogleCalActivity;
import com.brirotec.calendar_plus.components.Attachment;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.components.adapters.WeeksAdapter;
import com.brirotec.calendar_plus.components.helpers.AutocompleteLocation;
import com.brirotec.calendar_plus.components.helpers.ContactsManager;
import com.brirotec.calendar_plus.custom_view.DatePickerKeyboard;
import com.brirotec.calendar_plus.custom_view.ReminderPickerKeyboard;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the listener for the date keyboard, the reminder keyboard and the asynchronous contact
 * load, so their results come back through the callbacks below.
 */
public class EditEventActivity extends BaseActivity implements DatePickerKeyboard.OnDateSetListener,
		ReminderPickerKeyboard.OnReminderSetListener, ContactsManager.ContactsLoaderListener {

	/**
	 * Long id of an existing event; when present, the screen edits that event instead of creating
	 * one.
	 */
	public static final String EXTRA_EVENT = "editing_event";
	/**
	 * Base date in milliseconds for a new event; a new event without a duration starts 12 hours
	 * after it.
	 */
	public static final String EXTRA_EVENT_DATE = "editing_event_date";
	public static final String EXTRA_NO_EVENT = "editing_no_event";
	/**
	 * Target date in milliseconds for a copy of the event named by EXTRA_EVENT; its presence makes
	 * the save create a new event.
	 */
	public static final String EXTRA_EVENT_PASTE = "editing_event_paste";
	/**
	 * Length in milliseconds; when present, the end is set to the start plus this value instead of
	 * the time-of-day or default-duration rules.
	 */
	public static final String EXTRA_EVENT_DURATION = "editing_event_duration";
	/**
	 * The full pattern is used for timed events and the short pattern for all-day events and
	 * repeat bounds.
	 */
	private static final String DATE_FORMAT_FULL = "dd.MM.yyyy HH:mm";
	private static final String DATE_FORMAT_SHORT = "dd.MM.yyyy";
	/**
	 * Millisecond units that getReminderValue uses to pick the label unit.
	 */
	private static final long MINUTE = 60000L;
	private static final long HOUR = 3600000L;
	private static final long DAY = 86400000L;

	private EditText mName;
	private View mCalendarColor;
	private TextView mCalendarName;
	private TextView mStart;
	private TextView mEnd;
	private CheckBox mAllDayCheckbox;
	/**
	 * Rebuilt from mEvent.mReminder on every render and hidden when it is empty.
	 */
	private ViewGroup mRemindersList;
	private TextView mAttendee;
	private AutoCompleteTextView mLocation;
	private EditText mDescription;
	private TextView mRepeat;
	private TextView mRepeatStart;
	private TextView mRepeatEnd;
	private ScrollView mScrollView;
	private View mRepeatEndLayout;
	private View mRepeatStartLayout;
	private TextView mPrivacy;
	private TextView mAvailability;
	private View mButtonDelete;

	private DatePickerKeyboard mDateKeyboard;
	private ReminderPickerKeyboard mReminderKeyboard;

	/**
	 * Host view for both keyboards; a non-zero child count is how dismissKeyboard tells that a
	 * keyboard is open.
	 */
	private ViewGroup mDatePickerContent;

	/**
	 * The field the open date keyboard edits; onDateSet compares it by identity with the four date
	 * TextViews.
	 */
	private TextView mPickingDate;

	private ContactsManager mContactsManager;

	private Event mEvent;
	/**
	 * False when editing an existing event and set back to true for a pasted copy; decides whether
	 * the delete button is shown.
	 */
	private boolean isNewEvent = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_layout);
		// Views must be bound before getEvent, because the contact load it starts may write into
		// mAttendee; the views are filled later in onResume.
		setUpClicks();
		getEvent();
		findViewById(R.id.event_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkFields()) {
					Toast.makeText(EditEventActivity.this, R.string.edit_error_no_fields, Toast.LENGTH_SHORT).show();
				} else {
					// A save counts as new when no event id was given or when pasting, so a pasted
					// copy is stored as a new event rather than overwriting its source.
					mEvent.isNew = !getIntent().hasExtra(EXTRA_EVENT) || getIntent().hasExtra(EXTRA_EVENT_PASTE);
					// Whoever creates the event is its creator; an existing event keeps its stored
					// flag.
					mEvent.isCreator = mEvent.isNew || mEvent.isCreator;
					SyncUtil syncUtil = new SyncUtil(EditEventActivity.this);
					syncUtil.updateEvent(mEvent);
					closeActivity();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on every resume so the views match mEvent after returning from a child screen or
		// being restored.
		setEventValues();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The result is ignored; the call only copies the typed name, location and description
		// into mEvent so the redraw in onResume does not wipe them.
		checkFields();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent() != null && (getIntent().hasExtra(EXTRA_EVENT) || getIntent().hasExtra(EXTRA_EVENT_PASTE))) {
			getActionBar().setTitle(R.string.app_actionbar_edit_event);
		} else {
			getActionBar().setTitle(R.string.app_actionbar_new_event);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open keyboard; only when none was open does it leave the screen.
		if (!dismissKeyboard()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every child screen is started with request code 0, so the reply is told apart by which
		// extra it carries.
		if (data != null) {
			if (data.hasExtra("calendar_id")) {
				// A missing id gives -1; when no calendar row matches, the current calendar stays.
				long selectedCalendar = data.getLongExtra("calendar_id", -1);
				if (mEvent != null) {
					LocalCalendar calendar = DBMethods.getCalendarById(Database.getInstance(this),
							selectedCalendar);
					if (calendar != null) {
						mEvent.mCalendar = calendar;
						setEventValues();
					}

				}
			} else if (data.hasExtra("edit_repeat_event_type")) {
				// request_type tells which enum to set, and the selected ordinal indexes that
				// enum's values(); for example request 1 with selection 2 sets
				// Availability.values()[2]. The selection must be a valid ordinal.
				int request = data.getIntExtra("request_type", -1);
				int selected = data.getIntExtra("edit_repeat_event_type", 0);
				if (mEvent != null && request >= 0) {
					switch (request) {
					case 0: // repeat
						mEvent.mRepeatType = Event.Repeat.values()[selected];
						break;
					case 1: // show me as
						mEvent.mAvailability = Event.Availability.values()[selected];
						break;
					case 2: // privacy
						mEvent.mPrivacy = Event.Privacy.values()[selected];
						break;
					default:
						break;
					}
					setEventValues();
				}
			} else if (data.hasExtra("extra_contacts")
					|| data.hasExtra("extra_attachments")) {
				// Attendees and attachments come back together; an extra that is absent reads as
				// null and is passed on as such.
				@SuppressWarnings("unchecked")
				ArrayList<Contact> contacts = (ArrayList<Contact>) data
						.getSerializableExtra("extra_contacts");
				@SuppressWarnings("unchecked")
				ArrayList<Attachment> attachments = (ArrayList<Attachment>) data
						.getSerializableExtra("extra_attachments");
				if (mEvent != null) {
					mEvent.setAttendees(contacts);
					mEvent.setAttachments(attachments);
					setEventValues();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDateSet(int year, int month, int day, int hour, int min) {
		// Ignored when no date field was picked.
		if (mPickingDate != null) {
			Calendar calendar = Calendar.getInstance();
			// set() leaves the seconds and milliseconds of the current time in the result.
			calendar.set(year, month, day, hour, min);

			// Keeps start at or before end: moving the start past the end drags the end with it.
			// For example, with an end of 11:00, a new start of 12:00 also sets the end to 12:00.
			if (mPickingDate == mStart) {
				setDate(mStart, calendar.getTimeInMillis());
				mEvent.mDateStart = calendar.getTimeInMillis();
				if (mEvent.mDateStart > mEvent.mDateEnd) {
					mEvent.mDateEnd = mEvent.mDateStart;
					setDate(mEnd, mEvent.mDateStart);
				}

			} else if (mPickingDate == mEnd) {
				setDate(mEnd, calendar.getTimeInMillis());
				mEvent.mDateEnd = calendar.getTimeInMillis();
				// Picking an end before the start pulls the start back to the new end.
				if (mEvent.mDateStart > mEvent.mDateEnd) {
					mEvent.mDateStart = mEvent.mDateEnd;
					setDate(mStart, mEvent.mDateEnd);
				}

			} else if (mPickingDate == mRepeatStart) {
				setRepeatDate(mRepeatStart, calendar.getTimeInMillis());
				mEvent.mRepeatStart = calendar.getTimeInMillis();
				// A negative repeat end means endless, so the start is only clamped against a real
				// end date.
				if (mEvent.mRepeatStart > mEvent.mRepeatEnd && mEvent.mRepeatEnd >= 0) {
					mEvent.mRepeatEnd = mEvent.mRepeatStart;
					setRepeatDate(mRepeatEnd, mEvent.mRepeatEnd);
				}

			} else if (mPickingDate == mRepeatEnd) {
				setRepeatDate(mRepeatEnd, calendar.getTimeInMillis());
				mEvent.mRepeatEnd = calendar.getTimeInMillis();
				if (mEvent.mRepeatStart > mEvent.mRepeatEnd && mEvent.mRepeatEnd >= 0) {
					mEvent.mRepeatStart = mEvent.mRepeatEnd;
					setRepeatDate(mRepeatStart, mEvent.mRepeatStart);
				}

			}
		}
	}

	@Override
	public void onReminderSet(Reminder.ReminderType type, long time, String value, int choise, Reminder editing) {
		// Email reminders need a stored Gmail token; without one, the Google settings screen opens
		// with its info shown and the picked reminder is dropped.
		if (type == Reminder.ReminderType.EMAIL
				&& CalendarApp.getInstance().getSettings().getString("gmail_token", null) == null) {
			Intent addAccount = new Intent(this, SettingsGoogleCalActivity.class);
			addAccount.putExtra("show_info", true);
			startActivity(addAccount);
		} else {
			Reminder reminder = null;
			// Editing reuses the existing object, so the changes below update the entry already in
			// the list.
			if (editing != null) {
				reminder = editing;
			} else {
				reminder = new Reminder();
			}
			reminder.type = type;
			reminder.time = time;
			reminder.value = value;
			// Unsaved reminders (id < 0) are inserted and appended. An edited reminder is already
			// in mEvent.mReminder, was changed in place above and has its row updated. A negative
			// insert result leaves the reminder out of the list.
			long id = DBMethods.insertOrUpdateReminder(Database.getInstance(this), reminder);
			if (reminder.id < 0) {
				reminder.id = id;
				if (reminder.id >= 0) {
					mEvent.mReminder.add(reminder);
				}
			}
			// Redraws so the new or changed reminder row appears.
			setEventValues();
		}
	}

	private void setEventValues() {
		// Redrawing replaces the text in many views; the scroll position is saved here and
		// restored below so the screen does not jump.
		int scroll = mScrollView.getScrollY();
		mName.setText(mEvent.mName);
		if (mEvent.mCalendar != null) {
			mCalendarColor.setBackgroundColor(mEvent.mCalendar.color);
			mCalendarName.setText(mEvent.mCalendar.title);
		}
		// Besides the checkbox, this reformats start and end for the current all-day mode.
		setAllDay(mEvent.mAllDay);
		fillRemindersList();
		if (mRemindersList.getChildCount() > 0) {
			mRemindersList.setVisibility(View.VISIBLE);
		} else {
			mRemindersList.setVisibility(View.GONE);
		}
		populateEventAttendees();
		mLocation.setText(mEvent.mLocation);
		mDescription.setText(mEvent.mDescription);
		mRepeat.setText(mEvent.mRepeatType.toString());
		setRepeatDate(mRepeatStart, mEvent.mRepeatStart);
		setRepeatDate(mRepeatEnd, mEvent.mRepeatEnd);
		// Repeat bounds only matter for a repeating event, so their rows are hidden for NEVER.
		if (mEvent.mRepeatType == Event.Repeat.NEVER) {
			mRepeatEndLayout.setVisibility(View.GONE);
			mRepeatStartLayout.setVisibility(View.GONE);
		} else {
			mRepeatEndLayout.setVisibility(View.VISIBLE);
			mRepeatStartLayout.setVisibility(View.VISIBLE);
		}
		mButtonDelete.setVisibility(isNewEvent ? View.GONE : View.VISIBLE);
		mScrollView.scrollTo(0, scroll);
		mPrivacy.setText(mEvent.mPrivacy.toString());
		mAvailability.setText(mEvent.mAvailability.toString());
	}

	/**
	 * Joins attendee names with a bare comma, for example "Ann,Bob"; an empty list shows an empty
	 * field.
	 */
	private void populateEventAttendees() {
		StringBuilder sb = new StringBuilder();
		for (Contact attendee : mEvent.mAttendees) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(attendee.name);
		}
		mAttendee.setText(sb.toString());
	}

	private void setDate(TextView tv, long date) {
		// The pattern is chosen when the call is made, so toggling all-day needs another call to
		// reformat; formatting uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(mEvent.mAllDay ? DATE_FORMAT_SHORT : DATE_FORMAT_FULL);
		tv.setText(sdf.format(new Date(date)));
	}

	private void setRepeatDate(TextView tv, long date) {
		// A negative date, such as the -1 given to new events, shows the endless label instead of
		// a date.
		if (date < 0) {
			tv.setText(R.string.edit_activity_reminder_endless);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_SHORT);
			tv.setText(sdf.format(new Date(date)));
		}
	}

	/**
	 * Reads the intent extras, then loads an existing event by id from table_events together with
	 * its calendar. In paste mode it moves the copy to the paste date. Otherwise, or when no
	 * calendar is found, it builds a fresh event with default times. It finishes by starting the
	 * self-attendee lookup.
	 */
	private void getEvent() {
		long eventDuration = -1;
		long eventDate = -1;
		long pasteDate = -1;
		long eventId = -1;
		if (getIntent() != null) {

			if (getIntent().hasExtra(EXTRA_EVENT_DURATION)) {
				eventDuration = getIntent().getLongExtra(EXTRA_EVENT_DURATION, -1);
			}

			if (getIntent().hasExtra(EXTRA_EVENT_DATE)) {
				eventDate = getIntent().getLongExtra(EXTRA_EVENT_DATE, -1);
			}

			if (getIntent().hasExtra(EXTRA_EVENT)) {
				isNewEvent = false;
				eventId = getIntent().getLongExtra(EXTRA_EVENT, -1);
			}

			if (getIntent().hasExtra(EXTRA_EVENT_PASTE)) {
				pasteDate = getIntent().getLongExtra(EXTRA_EVENT_PASTE, -1);
			}
		}

		Log.d("qwqw", "Get event id: " + eventId);

		// Only a real id from EXTRA_EVENT triggers a database load.
		if (eventId >= 0) {
			// Get event by id
			Database db = Database.getInstance(this);
			// The selection is built by concatenating the numeric id into the where clause.
			Cursor eventCursor = db.query("table_events", "event_id==" + eventId);
			Log.d("qwqw", "Count events: " + eventCursor.getCount());
			if (eventCursor != null && eventCursor.moveToFirst()) {

				LocalCalendar calendar = null;
				long calendarId = eventCursor
						.getLong(eventCursor.getColumnIndex("event_calendar_id"));
				Log.d("qwqw", "Calendar id:  " + calendarId);
				Cursor calendarCursor = db.query("table_calendars", "catlendar_id=="
						+ calendarId);
				Log.d("qwqw", "Calendars:  " + calendarCursor.getCount());
				if (calendarCursor != null && calendarCursor.moveToFirst()) {
					calendar = new LocalCalendar();
					calendar.id = calendarId;
					// column 1: title, column 2: color
					calendar.title = calendarCursor.getString(1);
					calendar.color = calendarCursor.getInt(2);
				}
				if (calendarCursor != null) {
					calendarCursor.close();
				}

				// The event is only built when its calendar row was found; otherwise mEvent stays
				// null and the new-event defaults below apply.
				if (calendar != null) {
					mEvent = new Event();
					mEvent.mId = eventId;
					// Columns are read by position (2 name, 3 start, 4 end, 5 all-day, 6
					// reminders, 8 location, 9 description, 10 repeat ordinal, 11 and 12 repeat
					// bounds, 13 attachments), so this order must match the table layout.
					mEvent.mName = eventCursor.getString(2);
					mEvent.responseStatus = eventCursor.getString(eventCursor
							.getColumnIndex("event_response_status"));
					mEvent.mCalendar = calendar;
					if (pasteDate > 0) {
						// With a duration the copy starts exactly at the paste time; for example,
						// a paste at 09:00 with 3,600,000 ms ends at 10:00.
						if (eventDuration >= 0) {
							mEvent.mDateStart = pasteDate;
							mEvent.mDateEnd = mEvent.mDateStart + eventDuration;
						} else {
							// keep the original time of day, move it to the paste date
							Calendar cal = Calendar.getInstance();
							// For example, a source event from 14:30 to 15:00 pasted onto a day
							// runs 14:30 to 15:00 on that day; seconds and milliseconds come from
							// pasteDate.
							cal.setTimeInMillis(eventCursor.getLong(3));
							int hour = cal.get(Calendar.HOUR_OF_DAY);
							int minute = cal.get(Calendar.MINUTE);
							cal.setTimeInMillis(pasteDate);
							cal.set(Calendar.HOUR_OF_DAY, hour);
							cal.set(Calendar.MINUTE, minute);
							mEvent.mDateStart = cal.getTimeInMillis();
							cal.setTimeInMillis(eventCursor.getLong(4));
							hour = cal.get(Calendar.HOUR_OF_DAY);
							minute = cal.get(Calendar.MINUTE);
							cal.setTimeInMillis(pasteDate);
							cal.set(Calendar.HOUR_OF_DAY, hour);
							cal.set(Calendar.MINUTE, minute);
							mEvent.mDateEnd = cal.getTimeInMillis();
						}
						// A pasted copy is a new event, so the delete button is hidden.
						isNewEvent = true;
					} else {
						mEvent.mDateStart = eventCursor.getLong(3);
						mEvent.mDateEnd = eventCursor.getLong(4);
					}
					mEvent.mAllDay = eventCursor.getInt(5) > 0;
					mEvent.setReminders(this, eventCursor.getString(6));
					// Reminder ids are reset to -1 so onReminderSet and saving treat the copied
					// reminders as unsaved rows and leave the source event's reminders untouched.
					if (pasteDate > 0) {
						for (Reminder reminder : mEvent.mReminder) {
							reminder.id = -1;
						}
					}
					mEvent.setAttendees(DBMethods.getAttendeesForEvent(this, Database.getInstance(this), mEvent.mId));
					mEvent.setAttachments(this,
							eventCursor.getString(13));
					mEvent.mLocation = eventCursor.getString(8);
					mEvent.mDescription = eventCursor.getString(9);
					// The repeat type is stored as its enum ordinal.
					mEvent.mRepeatType = Event.Repeat.values()[eventCursor.getInt(10)];
					mEvent.mRepeatStart = eventCursor.getLong(11);
					mEvent.mRepeatEnd = eventCursor.getLong(12);
					mEvent.mPrivacy = Event.Privacy.getType(eventCursor.getString(eventCursor
							.getColumnIndex("event_visibility")));
					mEvent.mAvailability = Event.Availability.getType(eventCursor.getString(eventCursor
							.getColumnIndex("event_free_busy")));
				}
			}
			if (eventCursor != null) {
				eventCursor.close();
			}
		}
		// New-event defaults. With a duration, start is eventDate and end is start plus duration.
		// Otherwise start is eventDate plus 720 minutes (a midnight date gives 12:00) or now, and
		// end adds the "event_duration" setting, 900,000 ms (15 minutes) by default.
		if (mEvent == null) {
			mEvent = new Event();
			if (eventDuration >= 0) {
				mEvent.mDateStart = eventDate;
				mEvent.mDateEnd = mEvent.mDateStart + eventDuration;
			} else {
				mEvent.mDateStart = eventDate > 0 ? eventDate + 720L * 60L * 1000L : System.currentTimeMillis();
				long defaultDuration = CalendarApp.getInstance().getSettings()
						.getLong("event_duration", 900000L);
				mEvent.mDateEnd = mEvent.mDateStart + defaultDuration;
			}
			// A new event's repeat starts now and is endless (-1).
			mEvent.mRepeatStart = System.currentTimeMillis();
			mEvent.mRepeatEnd = -1;
			// Can be null when no default calendar is set; checkFields then keeps the event from
			// being saved.
			mEvent.mCalendar = getDefaultCalendar();
		}
		Log.d("qwqw", "event by id is NEW: " + mEvent.mId + " = " + mEvent.isNew + " is creator: " + mEvent.isCreator);
		// Runs for every path; attendSelf decides whether it applies.
		attendSelf();
	}

	private void attendSelf() {
		// Only a brand-new event adds the user as attendee; edits and pastes both carry
		// EXTRA_EVENT and skip this. The contacts load asynchronously and arrive in
		// onLoadFinished.
		if (!getIntent().hasExtra(EXTRA_EVENT)) {
			mContactsManager = new ContactsManager(this, this);
			mContactsManager.loadContacts();
		}
	}

	@Override
	public void onLoadFinished(ArrayList<Contact> contacts) {
		// Finds the first contact whose email equals the account email, marks it accepted both on
		// the contact and on the event, adds it and stops. Full info is loaded per contact before
		// the email is compared.
		for (Contact contact : contacts) {
			mContactsManager.getFullInfo(contact);
			if (contact.email != null && contact.email.equals(WeeksAdapter.getAccountEmail())) {
				contact.responseStatus = "accepted";
				mEvent.responseStatus = contact.responseStatus;
				mEvent.mAttendees.add(contact);
				// Skips the view update when the screen is already closing.
				if (!isFinishing()) {
					populateEventAttendees();
				}
				break;
			}
		}
	}

	@SuppressWarnings("unused")
	private boolean isGoingSelf(ArrayList<Contact> mAttendees) {
		for (Contact contact : mAttendees) {
			if (contact.email != null && contact.email.equals(WeeksAdapter.getAccountEmail())) {
				return true;
			}
		}
		return false;
	}

	private LocalCalendar getDefaultCalendar() {
		// -1 when no default is stored; the lookup result is returned as-is.
		long id = CalendarApp.getInstance().getSettings()
				.getLong("default_calendar_id", -1);
		Database db = Database.getInstance(this);
		return DBMethods.getCalendarById(db, id);
	}

	private void setUpClicks() {
		mName = (EditText) findViewById(R.id.edit_event_name);
		mScrollView = (ScrollView) findViewById(R.id.scroll);
		mCalendarColor = findViewById(R.id.edit_choose_calendar_color);
		mCalendarName = (TextView) findViewById(R.id.edit_choose_calendar_text);
		mStart = (TextView) findViewById(R.id.edit_start_text);
		mEnd = (TextView) findViewById(R.id.edit_end_text);
		mAllDayCheckbox = (CheckBox) findViewById(R.id.edit_all_day_flag_checkbox);
		mRemindersList = (ViewGroup) findViewById(R.id.edit_reminders_list);
		mAttendee = (TextView) findViewById(R.id.edit_attendee_text);
		mLocation = (AutoCompleteTextView) findViewById(R.id.edit_location_text);
		mDescription = (EditText) findViewById(R.id.edit_description_text);
		mRepeat = (TextView) findViewById(R.id.edit_repeat_text);
		mRepeatStartLayout = findViewById(R.id.edit_repeat_start_click);
		mRepeatStart = (TextView) findViewById(R.id.edit_repeat_start_text);
		mRepeatEndLayout = findViewById(R.id.edit_repeat_end_click);
		mRepeatEnd = (TextView) findViewById(R.id.edit_repeat_end_text);
		mPrivacy = (TextView) findViewById(R.id.edit_activity_privacy_text);
		mAvailability = (TextView) findViewById(R.id.edit_activity_show_me_as_text);
		mButtonDelete = findViewById(R.id.edit_delete);

		mDatePickerContent = (ViewGroup) findViewById(R.id.keyboard_layout);
		// Clears the keyboard host so that its child count only reflects keyboards opened later.
		mDatePickerContent.removeAllViews();

		// Location autocomplete is only attached when one of the two custom-option purchases is
		// active.
		if (PurchaseHelper.isActive(this, R.string.purchase_item_custom_option)
				|| PurchaseHelper.isActive(this, R.string.purchase_item_old_custom_option)) {
			mLocation.addTextChangedListener(new AutocompleteLocation(mLocation));
		}
		mButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the stored event by id and closes; the button is only visible for
				// existing events.
				DBMethods.deleteEvent(EditEventActivity.this, Database.getInstance(EditEventActivity.this),
						mEvent.mId);
				closeActivity();
			}
		});

		findViewById(R.id.edit_choose_calendar_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditEventActivity.this, LocalCalendarChooser.class);
				if (mEvent.mCalendar != null) {
					intent.putExtra("calendar_id", mEvent.mCalendar.id);
				}
				// Passes the current calendar id so the chooser can preselect it; the reply
				// arrives as "calendar_id".
				startActivityForResult(intent, 0);
			}
		});

		findViewById(R.id.edit_start_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing any open keyboard first also copies the text fields into mEvent before
				// the new keyboard opens.
				dismissKeyboard();
				mPickingDate = mStart;
				mDateKeyboard = new DatePickerKeyboard(mEvent.mDateStart, mDatePickerContent, false, EditEventActivity.this);
			}
		});

		findViewById(R.id.edit_end_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissKeyboard();
				mPickingDate = mEnd;
				mDateKeyboard = new DatePickerKeyboard(mEvent.mDateEnd, mDatePickerContent, false, EditEventActivity.this);
			}
		});

		findViewById(R.id.edit_all_day_flag).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles all-day and reformats start and end in the matching pattern.
				mEvent.mAllDay = !mEvent.mAllDay;
				setAllDay(mEvent.mAllDay);

			}

		});

		findViewById(R.id.edit_new_reminder_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissKeyboard();
				// A null reminder to edit means onReminderSet will create a new reminder; custom
				// times and email/SMS types are enabled by separate purchases.
				mReminderKeyboard = new ReminderPickerKeyboard(mDatePickerContent, EditEventActivity.this, null);
				Log.d("qwqw", PurchaseHelper.isActive(EditEventActivity.this,
						R.string.purchase_item_custom_option) + " CUSTOM");
				mReminderKeyboard.enableCustom(PurchaseHelper.isActive(EditEventActivity.this,
						R.string.purchase_item_custom_option)
						|| PurchaseHelper.isActive(EditEventActivity.this,
								R.string.purchase_item_old_custom_option));
				mReminderKeyboard.enableEmailAndSms(PurchaseHelper.isActive(EditEventActivity.this,
						R.string.purchase_item_reminders));
			}
		});

		// The attendee chooser only opens with the attendee purchase; otherwise the row is
		// disabled.
		if (PurchaseHelper.isActive(this, R.string.purchase_item_attendee
				)) {
			findViewById(R.id.edit_attendee_click).setEnabled(true);
			findViewById(R.id.edit_attendee_click).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EditEventActivity.this, AttendeeChooserActivity.class);
					intent.putExtra("extra_contacts", mEvent.mAttendees);
					intent.putExtra("extra_attachments", mEvent.mAttachments);
					// Inviting is allowed for new events or when the event grants it.
					if (!getIntent().hasExtra(EXTRA_EVENT) || mEvent.canInviteGuests) {
						intent.putExtra("extra_can_invite", true);
					}
					intent.putExtra(EXTRA_EVENT, mEvent.mId);
					// Attendees can be modified when the event is new, grants modification, or
					// belongs to the user.
					intent.putExtra("extra_modify", (mEvent.isNew || mEvent.canModifyEvent || mEvent.isCreator));
					EditEventActivity.this.startActivityForResult(intent, 0);
				}
			});
		} else {
			findViewById(R.id.edit_attendee_click).setEnabled(false);
		}

		findViewById(R.id.edit_repeat_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditEventActivity.this, EditRepeatEventActivity.class);
				// The three option rows share one chooser: request_type 0, 1 or 2 matches the
				// switch in onActivityResult, and the current ordinal is passed for preselection.
				intent.putExtra("request_type", 0);
				intent.putExtra("edit_repeat_event_type", mEvent.mRepeatType.ordinal());
				startActivityForResult(intent, 0);
			}
		});

		findViewById(R.id.show_me_as_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditEventActivity.this, EditRepeatEventActivity.class);
				intent.putExtra("request_type", 1);
				intent.putExtra("edit_repeat_event_type", mEvent.mAvailability.ordinal());
				startActivityForResult(intent, 0);
			}
		});
		findViewById(R.id.privacy_click).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditEventActivity.this, EditRepeatEventActivity.class);
				intent.putExtra("request_type", 2);
				intent.putExtra("edit_repeat_event_type", mEvent.mPrivacy.ordinal());
				startActivityForResult(intent, 0);
			}
		});
		mRepeatStartLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissKeyboard();
				mPickingDate = mRepeatStart;
				long time = mEvent.mRepeatStart;
				// An endless repeat end (-1) opens the keyboard at the current time instead.
				mDateKeyboard = new DatePickerKeyboard(time >= 0 ? time : System.currentTimeMillis(),
						mDatePickerContent, false, EditEventActivity.this);
				mDateKeyboard.enableSwitch(false);
			}
		});

		mRepeatEndLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissKeyboard();
				mPickingDate = mRepeatEnd;
				long time = mEvent.mRepeatEnd;
				mDateKeyboard = new DatePickerKeyboard(time >= 0 ? time : System.currentTimeMillis(),
						mDatePickerContent, false, EditEventActivity.this);
				mDateKeyboard.enableSwitch(false);
			}
		});

	}

	private void setAllDay(boolean allDay) {
		mAllDayCheckbox.setChecked(allDay);
		setDate(mStart, mEvent.mDateStart);
		setDate(mEnd, mEvent.mDateEnd);
	}

	/**
	 * Rebuilds one row per reminder. Delete removes it from mEvent.mReminder and redraws; tapping
	 * the row opens the reminder keyboard with that reminder, so onReminderSet changes it in
	 * place.
	 */
	private void fillRemindersList() {
		LayoutInflater inflater = LayoutInflater.from(this);
		mRemindersList.removeAllViews();
		for (final Reminder reminder : mEvent.mReminder) {
			View view = inflater.inflate(R.layout.activity_edit_reminder_layout, mRemindersList, false);
			((TextView) view.findViewById(R.id.edit_reminder_text)).setText(reminder.type.toString(this));
			((TextView) view.findViewById(R.id.edit_reminder_time)).setText(getReminderValue(reminder));
			view.findViewById(R.id.edit_reminder_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mEvent.mReminder.remove(reminder);
					setEventValues();
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mReminderKeyboard = new ReminderPickerKeyboard(mDatePickerContent, EditEventActivity.this,
							reminder);
				}
			});
			mRemindersList.addView(view);
		}
	}

	/**
	 * Picks the largest unit that fits, with integer division; for example, 5,400,000 ms (90
	 * minutes) is below DAY and shows "1" with the custom_1 label, and 1,800,000 ms shows "30"
	 * with the custom_0 label.
	 */
	private String getReminderValue(Reminder reminder) {
		long time = reminder.time;
		String value;
		if (time < HOUR) {
			value = (time / MINUTE) + " " + getString(R.string.reminder_type_custom_0);
		} else if (time < DAY) {
			value = (time / HOUR) + " " + getString(R.string.reminder_type_custom_1);
		} else {
			value = (time / DAY) + " " + getString(R.string.reminder_type_custom_2);
		}
		return value;
	}

	/**
	 * Copies name, location and description from the views into mEvent, then reports whether the
	 * event can be saved: a non-empty name and a calendar. Save, onPause and dismissKeyboard all
	 * call it.
	 */
	private boolean checkFields() {
		try {
			mEvent.mName = mName.getText().toString();
			mEvent.mLocation = mLocation.getText().toString();
			mEvent.mDescription = mDescription.getText().toString();
		} catch (NullPointerException e) {
		}
		return (mEvent.mName.length() > 0 && mEvent.mCalendar != null);
	}

	private void closeActivity() {
		// Prevents a second finish when save or delete runs while the screen is already closing.
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * Copies the text fields first, then closes the open date keyboard, or else the reminder
	 * keyboard, and clears its reference. Returns true only when one was closed; an empty host, or
	 * a host with children but no keyboard reference, returns false.
	 */
	private boolean dismissKeyboard() {
		boolean dismissed = true;
		checkFields();
		if (mDatePickerContent != null && mDatePickerContent.getChildCount() != 0) {
			if (mDateKeyboard != null) {
				mDateKeyboard.dismiss();
				mDateKeyboard = null;
			} else if (mReminderKeyboard != null) {
				mReminderKeyboard.dismiss();
				mReminderKeyboard = null;
			} else {
				dismissed = false;
			}
		} else {
			dismissed = false;
		}
		return dismissed;
	}

}
