/*
 * Builds the app's local SQLite schema the first time the database file is created. onCreate hands
 * off to createDb, which describes each table as a column-name array paired by index with a
 * column-type array and passes both to createTable to get a CREATE TABLE statement that is run at
 * once. Seven tables are created, in a fixed order. onUpgrade has an empty body, so opening with a
 * higher version changes nothing in an existing schema.
 */
package com.brirotec.calendar_plus.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {

	

	/**
	 * Passes straight through to SQLiteOpenHelper; the name picks the database file, and the
	 * version decides whether onCreate or onUpgrade runs on first open.
	 */
	public SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDb(db);
	}

	private void createDb(SQLiteDatabase db) {
		// Names and types are matched by position, so each names array must keep the same order
		// and at least the same length as its types array; index 0 is always the autoincrement
		// key.
		String[] attendiesNames = { "attendee_id",
				"attendee_contacts_id", 
				"attendee_name", "attendee_mail",
				"attendee_address", "attendee_telephone",
				"attendee_google_id", "attendee_response_status"
				 };
		String[] attendiesTypes = { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER" ,
				"TEXT", "TEXT",
				"TEXT", "TEXT",
				"TEXT", "TEXT"
				};
		db.execSQL(createTable("table_attendies", attendiesNames,
				attendiesTypes));
		
		
		// Each row links one event id to one attendee id with a text status value.
		String[] attendeeStatusNames = { "table_attendee_status_id", "table_attendee_status_event_id", "table_attendee_status_attendee_id",  "table_attendee_status_value"
				 };
		String[] attendeeStatusTypes = { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER" , "INTEGER" ,
				"TEXT"
				};
		db.execSQL(createTable("table_attendee_status", attendeeStatusNames,
				attendeeStatusTypes));

		String[] reminderNames = { "reminder_id",
				"reminder_type", "reminder_time", "reminder_time_string",
				"reminder_schedule_time",
				"reminder_launch_flag", "reminder_relaunch_flag"
				};
		String[] reminderTypes = { "INTEGER PRIMARY KEY AUTOINCREMENT",
				"INTEGER", "INTEGER", "TEXT", "INTEGER",
				"INTEGER DEFAULT 1", "INTEGER" 
				 };
		db.execSQL(createTable("table_reminders", reminderNames,
				reminderTypes));

		String[] catlendarsNames = { "catlendar_id",
				"catlendar_name", "catlendar_color",
				"catlendar_selected", "catlendar_google_id",
				"catlendar_is_primary_google",
				"catlendar_google_account" };
		String[] catlendarsTypes = { "INTEGER PRIMARY KEY AUTOINCREMENT",
				"TEXT", "INTEGER",
				"INTEGER DEFAULT 1", "TEXT",
				"INTEGER DEFAULT 0", "TEXT" };
		db.execSQL(createTable("table_calendars", catlendarsNames,
				catlendarsTypes));

		// Twenty-five names pair with twenty-five types; for example, index 15 event_google_synced
		// gets INTEGER DEFAULT 0 and index 17 event_is_creator gets INTEGER DEFAULT 1.
		String[] eventsNames = { "event_id",
				"event_calendar_id", "event_title",
				"event_start", "event_end",
				"event_all_day_flag", "event_reminder_ids",
				"event_attendee_ids", "event_location",
				"event_description", "event_repeat",
				"event_repeat_start", "event_repeat_end",
				"event_attachments_ids", "event_google_id",
				"event_google_synced",
				"event_google_update_time",
				"event_is_creator",
				"event_response_status",
				"event_guests_can_modify",
				"event_guests_can_invite",
				"event_guests_can_see_guests",
				"event_organizer_email",
				"event_visibility",
				"event_free_busy"
				};
		String[] eventsTypes = { "INTEGER PRIMARY KEY AUTOINCREMENT",
				"INTEGER", "TEXT",
				"INTEGER", "INTEGER",
				"INTEGER", "TEXT", "TEXT",
				"INTEGER", "TEXT", "INTEGER",
				"INTEGER", "INTEGER",
				"TEXT", "TEXT",
				"INTEGER DEFAULT 0", "INTEGER DEFAULT 0",
				"INTEGER DEFAULT 1", "TEXT",
				"INTEGER DEFAULT 0", "INTEGER DEFAULT 1",
				"INTEGER DEFAULT 1", "TEXT", "TEXT", "TEXT"
				};
		db.execSQL(createTable("table_events", eventsNames,
				eventsTypes));
		
		String[] attachmentsNames = { "attachment_id",
				"attachment_name", "attachment_path" };
		String[] attachmentsTypes = { "INTEGER PRIMARY KEY AUTOINCREMENT",
				"TEXT", "TEXT" };
		db.execSQL(createTable("table_attachments", attachmentsNames,
				attachmentsTypes));

		String[] deletedEventsNames = { "deleted_event_id", "deleted_event_google_id",
				"deleted_event_time" };
		// No primary key here, so SQLite accepts repeated deleted_event_id values.
		String[] deletedEventsTypes = { "INTEGER", "TEXT", "TEXT" };
		db.execSQL(createTable("table_deleted_events", deletedEventsNames, deletedEventsTypes));
	}

	/**
	 * IF EXISTS lets each DROP run whether or not that table is present, so no statement fails on
	 * a partial schema.
	 */
	private void dropAll(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS table_events");
		db.execSQL("DROP TABLE IF EXISTS table_attendies");
		db.execSQL("DROP TABLE IF EXISTS table_calendars");
		db.execSQL("DROP TABLE IF EXISTS table_location");
		db.execSQL("DROP TABLE IF EXISTS table_attachments");
		db.execSQL("DROP TABLE IF EXISTS table_deleted_events");
	}

	/**
	 * With an empty body, a version bump neither adds nor alters tables; a new column only appears
	 * on a freshly created database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Builds the statement by index. For example, ("t", {"a","b"}, {"INTEGER","TEXT"}) gives
	 * "CREATE TABLE t (a INTEGER,b TEXT);". A types array shorter than the names throws
	 * ArrayIndexOutOfBoundsException, and extra types are ignored.
	 */
	private String createTable(String tableName, String[] acrColNames,
			String[] colType) {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append(tableName);
		builder.append(" (");
		for (int i = 0; i < acrColNames.length; i++) {
			// The comma goes before every column but the first, so the list never ends with a
			// trailing comma.
			if (i != 0) {
				builder.append(",");
			}
			builder.append(acrColNames[i] + " " + colType[i]);
		}
		builder.append(");");
		return builder.toString();
	}

}
