/*
 * Loads events for a time range in the background and keeps only those whose calendar is shown in
 * settings. onPreExecute gets the subclass's columns and resets the result list. doInBackground
 * reads the shown calendars from table_calendars, queries table_events for the range passed as two
 * Long params, parses each row through the subclass and attaches the matching LocalCalendar.
 * Subclasses provide getColumns, parseEvent and onPostExecute. Cancellation is checked before the
 * work and on every row, and yields null.
 */
package com.brirotec.calendar_plus.components.helpers;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.AsyncTask;

import java.util.ArrayList;

public abstract class EventsLoader extends AsyncTask<Long, Void, ArrayList<Event>> {
	public static final String TAG = "EventsLoader";

	private final Context mContext;
	private boolean cancelled = false;

	/**
	 * Set in onPreExecute and used as the projection in getCursor.
	 */
	protected String[] columns;
	private ArrayList<LocalCalendar> calendars;
	private ArrayList<Event> events;

	protected EventsLoader(Context context) {
		mContext = context;
	}

	/**
	 * Return columns from in events loading
	 *
	 * @return
	 */
	abstract protected String[] getColumns();

	/**
	 * Parse cursor to event instance
	 *
	 * @param cur
	 * @return
	 */
	abstract protected Event parseEvent(Cursor cur);

	@Override
	protected void onPreExecute() {
		events = new ArrayList<Event>();
		// The columns must include event_calendar_id, which doInBackground reads by name for each
		// parsed event.
		columns = getColumns();

		super.onPreExecute();
	}

	@Override
	protected ArrayList<Event> doInBackground(final Long... params) {
		ArrayList<Event> result = null;
		if (!checkCancel()) {
			// get visible google calendars
			getCalendars();
			// select events for date
			long dateStart = params[0];
			long dateEnd = params[1];
			// params[0] is the range start and params[1] the end; a negative value leaves that
			// side of the range open.
			Cursor cur = getCursor(dateStart, dateEnd);
            Log.d(TAG,"Count events for calendar: "+cur.getCount());
			if (cur != null && !checkCancel()) {
				for (LocalCalendar calendar : calendars) {
				}
				long calenderId;
				Event event;
				// populate list
				if (cur.moveToFirst()) {
					do {
						if (checkCancel()) {
							cur.close();
							return null;
						}
						event = parseEvent(cur);
						// A null from parseEvent skips the row, and events whose calendar is not
						// in the shown list are dropped.
						if (event != null) {
                            calenderId = cur.getLong(cur.getColumnIndex("event_calendar_id"));
                            Log.d(TAG, "event Calendar ID: " + calenderId);
                            LocalCalendar calendar = getCalendarById(calenderId);
							if (calendar != null) {
								event.mCalendar = calendar;
								events.add(event);
							}
						}
					} while (cur.moveToNext());
				}
				if (cur != null) {
					cur.close();
				}
				// result is the same list as the events field, which each onPreExecute starts
				// again as an empty list.
				result = events;
			}
		}// if (!checkCancel())
		return result;
	}

	private LocalCalendar getCalendarById(long calenderId) {
		if (calendars != null) {
			for (LocalCalendar cal : calendars) {
				if (cal.id == calenderId) {
					return cal;
				}
			}
		}
		return null;
	}

	private void getCalendars() {
		calendars = new ArrayList<LocalCalendar>();
		//get all local calendars
		Database database = Database.getInstance(mContext);
		//select only enabled calandars(not uncheck on settings page)
		Cursor cur = database.query("table_calendars", getCalendarIdsQuery());

		//only Id, Title, Color
		if (cur != null && cur.moveToFirst()) {
			do {
				LocalCalendar gCal = new LocalCalendar();
				// Columns are read by index as id, title and color.
				gCal.id = cur.getLong(0);
				gCal.title = cur.getString(1);
				gCal.color = cur.getInt(2);
				Log.d(TAG, "Google Calender: ID: " + gCal.id);
				calendars.add(gCal);
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
	}

	/**
	 * Example: ids [3, 7] give "catlendar_id==3 OR catlendar_id==7". With no ids, the selection
	 * compares against one fixed id instead of staying empty.
	 */
	private String getCalendarIdsQuery() {
		StringBuilder selection = new StringBuilder();
		long id;
		ArrayList<Long> ids = CalendarApp.getInstance().getSettings().getShownCalendars();
		Log.d(TAG, "Shown Calendars: " + ids.toString());
		if(ids.size() == 0) selection = new StringBuilder("catlendar_id" + "==-231");
		for (int i = 0; i < ids.size(); i++) {
			id = ids.get(i);
			if (i != 0) {
				selection.append(" OR ");
			}
			selection.append("catlendar_id").append("==").append(id);
		}
		return selection.toString();
	}

	private Cursor getCursor(long dateStart, long dateEnd) {
		StringBuilder query = new StringBuilder();
		// A negative bound drops that side of each condition. Example: start 1000 and end 2000
		// give "(event_start >= 1000 AND event_start < 2000) OR (event_end >= 1000 AND event_start <
		// 2000)", so an event spanning the range matches too. If neither bound is above 0, no
		// filter is applied.
		if (dateStart > 0 || dateEnd > 0) {
			query.append("(");
			// depends with which date we load info
			if (dateStart >= 0) // from
			    query.append("event_start").append(" >= ").append(dateStart);
			if (dateStart >= 0 && dateEnd >= 0) // between
			    query.append(" AND ");
			if (dateEnd >= 0)
				query.append("event_start").append(" < ").append(dateEnd);// to

			query.append(") OR (");
			if (dateStart >= 0)
				query.append("event_end").append(" >= ").append(dateStart);// from

			if (dateStart >= 0 && dateEnd >= 0)
                query.append(" AND ");

			if (dateEnd >= 0)
				query.append("event_start").append(" < ").append(dateEnd);// to

			query.append(")");
		}
		// An empty builder is passed as null, so the query then has no selection.
		Database database = Database.getInstance(mContext);
		return database.query("table_events", columns,
				query.length() == 0 ? null : query.toString());
	}

	private boolean checkCancel() {
		// cancelled is set in onCancelled, so a cancel counts as soon as either signal is seen.
		return isCancelled() || cancelled;
	}

	@Override
	protected abstract void onPostExecute(ArrayList<Event> result);

	@Override
	protected void onCancelled() {
		super.onCancelled();
		cancelled = true;
	}
}
