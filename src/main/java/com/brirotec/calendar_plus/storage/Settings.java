/*
 * Keeps the app's user preferences in one private SharedPreferences file named by SETTING_NAME,
 * reached through a Settings object built around a Context. Each getter and setter fetches that
 * file from the context again, reads with a default the caller supplies, and writes through a
 * one-key edit that is committed at once. The public KEY_ and VALUE_ constants pair preference
 * names with the defaults callers are expected to pass in. The shown calendar ids are kept as one
 * comma-joined string and converted to and from a list of Long.
 */
package com.brirotec.calendar_plus.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The ignored-result warning is silenced because every setter drops the boolean that commit()
 * returns.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
public class Settings {
	private static final String SETTING_NAME = "settings"; //$NON-NLS-1$

	public static final String KEY_DEFAULT_LOCALE = "default_locale"; //$NON-NLS-1$
	public static final String VALUE_DEFAULT_LOCALE = ""; //$NON-NLS-1$

	public static final String KEY_DIM_MONTH_EVENTS = "dim_month_events"; //$NON-NLS-1$

	public static final String KEY_DIM_WEEK_EVENTS = "dim_week_events"; //$NON-NLS-1$

	public static final String KEY_DIM_DAY_EVENTS = "dim_day_events"; //$NON-NLS-1$

	public static final String KEY_REFRESH_TO_CURRENT = "refresh_to_current"; //$NON-NLS-1$

	public static final String KEY_WEEK_FIRST_DAY = "first_dat_of_week"; //$NON-NLS-1$
	// Calendar.MONDAY is the int 2 in java.util.Calendar, so that number is the default first day
	// of the week.
	public static final int VALUE_WEEK_FIRST_DAY = Calendar.MONDAY;

	public static final String KEY_WEEK_ACTIVITY_FIRST = "week_activity_first_day"; //$NON-NLS-1$
	public static final int VALUE_WEEK_ACTIVITY_FIRST = 0;

	public static final String KEY_SHOWN_CALENDARS = "shown_calendars"; //$NON-NLS-1$

	public static final String KEY_DEFAULT_CALENDAR_ID = "default_calendar_id"; //$NON-NLS-1$

	public static final String KEY_DEFAULT_CALENDAR_COLOR = "default_calendar_color"; //$NON-NLS-1$

	public static final String KEY_DEFAULT_EVENT_DURATION = "event_duration"; //$NON-NLS-1$
	// 15 * 60 * 1000 = 900,000 milliseconds, i.e. 15 minutes; the product is computed as an int,
	// well inside its range, and then widened to long.
	public static final long VALUE_DEFAULT_EVENT_DURATION = 15 * 60 * 1000;

	public static final String KEY_DEFAULT_ALL_DAY_START_HOUR = "allday_start_hour"; //$NON-NLS-1$
	public static final int VALUE_DEFAULT_ALL_DAY_START_HOUR = 8;

	public static final String KEY_DEFAULT_ALL_DAY_START_MINUTE = "allday_start_minute"; //$NON-NLS-1$
	public static final int VALUE_DEFAULT_ALL_DAY_START_MINUTE = 0;

	public static final String KEY_DEFAULT_ALL_DAY_END_HOUR = "allday_end_hour"; //$NON-NLS-1$
	public static final int VALUE_DEFAULT_ALL_DAY_END_HOUR = 22;

	public static final String KEY_DEFAULT_ALL_DAY_END_MINUTE = "allday_end_minute"; //$NON-NLS-1$
	public static final int VALUE_DEFAULT_ALL_DAY_END_MINUTE = 0;

	public static final String KEY_DEFAULT_REMINDER_ALERT = "reminder_alert_time"; //$NON-NLS-1$
	public static final int VALUE_DEFAULT_REMINDER_ALERT = 0;

	public static final String KEY_DEFAULT_REMINDER_ALERT_INDEX = "reminder_alert_index"; //$NON-NLS-1$

	public static final String KEY_DEFAULT_REMINDER_SMS = "reminder_sms_time"; //$NON-NLS-1$
	public static final int VALUE_DEFAULT_REMINDER_SMS = 0;

	public static final String KEY_DEFAULT_REMINDER_SMS_INDEX = "reminder_sms_index"; //$NON-NLS-1$

	public static final String KEY_DEFAULT_REMINDER_EMAIL = "reminder_email_time"; //$NON-NLS-1$
	public static final int VALUE_DEFAULT_REMINDER_EMAIL = 0;

	public static final String KEY_DEFAULT_REMINDER_EMAIL_INDEX = "reminder_email_index"; //$NON-NLS-1$

	public static final String KEY_NOTIFICATION_MODE = "notification_mode"; //$NON-NLS-1$
	public static final int VALUE_NOTIFICATION_MODE = 0;

	public static final String KEY_VIBRATOR_MODE = "vibration_mode"; //$NON-NLS-1$
	public static final int VALUE_VIBRATOR_MODE = 0;

	public static final String KEY_STARTING_ACTIVITY = "activity_start_on"; //$NON-NLS-1$
	public static final int VALUE_STARTING_ACTIVITY = 2;

	public static final String KEY_DEFAULT_RINGTONE_NAME = "ringtone_name"; //$NON-NLS-1$
	// Resolved once, when the class is first loaded, by calling CalendarApp.getInstance(), so that
	// instance must be usable before any Settings member is touched. The text is fixed in the
	// locale active at that moment and does not follow a later language change.
	public static final String VALUE_DEFAULT_RINGTONE_NAME =
			CalendarApp.getInstance().getString(R.string.setting_alarm_sound_default_name);

	public static final String KEY_DEFAULT_RINGTONE_LOCATION = "ringtone_location"; //$NON-NLS-1$

	public static final String KEY_SNOOZE_ALL_TIME = "snooze_all_time"; //$NON-NLS-1$
	// 45 * 60 * 1000 = 2,700,000 milliseconds, i.e. 45 minutes, again computed as an int and
	// widened.
	public static final long VALUE_SNOOZE_ALL_TIME = 45 * 60 * 1000;

	public static final String KEY_GMAIL_NAME = "gmail_name"; //$NON-NLS-1$

	public static final String KEY_GMAIL_LOGIN = "gmail_login"; //$NON-NLS-1$

	public static final String KEY_GMAIL_TOKEN = "gmail_token"; //$NON-NLS-1$

	// Every read and write goes through this context, which the object holds for as long as it
	// lives.
	private Context mContext;

	public Settings(Context context) {
		mContext = context;
	}

	// commit() writes to storage before it returns, so a call on the main thread waits for the
	// disk, and a read right after it in the same process already sees the new value.
	public void setInt(String name, int value) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.SETTING_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(name, value).commit();
	}

	// Returns defaultValue only when the key is absent. SharedPreferences throws
	// ClassCastException if the key was stored with another type, so each key must be read with
	// the type it was written with.
	public int getInt(String name, int defaultValue) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.SETTING_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(name, defaultValue);
	}

	public void setLong(String name, long value) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.SETTING_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, value).commit();
	}

	public void setString(String name, String value) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.SETTING_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value).commit();
	}

	public String getString(String name, String defaultValue) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.SETTING_NAME, Context.MODE_PRIVATE);
		return prefs.getString(name, defaultValue);
	}

	public long getLong(String name, long defaultValue) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.SETTING_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(name, defaultValue);
	}

	public void putBoolean(String name, boolean value) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.SETTING_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value).commit();
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.SETTING_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(name, defaultValue);
	}

	// After removal every getter returns the default it is given for this key; removing a key that
	// is not stored changes nothing.
	public void clearValue(String key) {
		SharedPreferences prefs = mContext.getSharedPreferences(Settings.SETTING_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key).commit();
	}

	// Example: a stored "3,7,12" yields [3, 7, 12]. A missing value (null) or an empty string
	// yields an empty list, never null.
	public ArrayList<Long> getShownCalendars() {
		ArrayList<Long> shownIds = new ArrayList<Long>();
		String shown = getString(KEY_SHOWN_CALENDARS, null);
		if (shown != null && shown.length() > 0) {
			String[] splittedIds = shown.split(","); //$NON-NLS-1$
			for (String stringId : splittedIds) {
				// Long.parseLong throws NumberFormatException on any token that is not a plain
				// number, including a blank one left by a doubled or trailing comma.
				shownIds.add(Long.parseLong(stringId));
			}
		}
		return shownIds;
	}

	// Null and empty lists are both saved as "", which getShownCalendars reads back as an empty
	// list. Otherwise TextUtils.join writes each Long's text, e.g. [3, 7] becomes "3,7".
	public void setShownCalendar(ArrayList<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			setString(KEY_SHOWN_CALENDARS, ""); //$NON-NLS-1$
		} else {
			setString(KEY_SHOWN_CALENDARS, TextUtils.join(",", ids)); //$NON-NLS-1$
		}
	}
}
