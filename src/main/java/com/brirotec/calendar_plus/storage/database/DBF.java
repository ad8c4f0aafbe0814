/*
 * Holds the SQLite naming for the app's local database: the database file name and version, the
 * table names, and for most tables a KEY_ column name paired with a COLUMN_ position counted from
 * zero. A position matches its column only when a row's columns come back in the order listed
 * here, so a query that selects columns in any other order cannot be read with these indexes. The
 * tables cover events, reminders, calendars, attendees with a separate attendee status table,
 * attachments, and deleted events. Nothing in this class creates tables or runs queries.
 */
package com.brirotec.calendar_plus.storage.database;

/**
 * Every member is a static final constant, so the class carries no state and never needs an
 * instance.
 */
public class DBF {
	public static final String DATABASE_NAME = "com.brirotec.calendar_plus.android.db"; //$NON-NLS-1$

	/**
	 * Schema version that sits beside DATABASE_NAME; keep it in step with changes to the table and
	 * column names below.
	 */
	public static final int DATABASE_VERSION = 1;

	public static final String TABLE_EVENTS = "table_events"; //$NON-NLS-1$

	public static final String KEY_EVENTS_ID = "event_id"; //$NON-NLS-1$

	/**
	 * In the events table, as in the others, each COLUMN_ value is the zero-based position of the
	 * KEY_ column declared just above it, with the id at 0.
	 */
	public static final int COLUMN_EVENTS_ID = 0;

	public static final String KEY_EVENTS_CALENDAR_ID = "event_calendar_id"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_CALENDAR_ID = 1;

	public static final String KEY_EVENTS_TITLE = "event_title"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_TITLE = 2;

	public static final String KEY_EVENTS_START = "event_start"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_START = 3;

	public static final String KEY_EVENTS_END = "event_end"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_END = 4;

	public static final String KEY_EVENTS_ALL_DAY_FLAG = "event_all_day_flag"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_ALL_DAY_FLAG = 5;

	public static final String KEY_EVENTS_REMINDER_IDS = "event_reminder_ids"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_REMINDER_IDS = 6;

	public static final String KEY_EVENTS_ATTENDEE_IDS = "event_attendee_ids"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_ATTENDEE_IDS = 7;

	public static final String KEY_EVENTS_LOCATION = "event_location"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_LOCATION = 8;

	public static final String KEY_EVENTS_DESCRIPTION = "event_description"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_DESCRIPTION = 9;

	public static final String KEY_EVENTS_REPEAT = "event_repeat"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_REPEAT = 10;

	public static final String KEY_EVENTS_REPEAT_START = "event_repeat_start"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_REPEAT_START = 11;

	public static final String KEY_EVENTS_REPEAT_END = "event_repeat_end"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_REPEAT_END = 12;

	public static final String KEY_EVENTS_ATTACHMENTS_IDS = "event_attachments_ids"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_ATTACHMENT_IDS = 13;

	public static final String KEY_EVENTS_GOOGLE_ID = "event_google_id"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_GOOGLE_ID = 14;

	public static final String KEY_EVENTS_GOOGLE_SYNCED = "event_google_synced"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_GOOGLE_SYNCED = 15;

	public static final String KEY_EVENTS_GOOGLE_UPDATE_TIME = "event_google_update_time"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_GOOGLE_UPDATE_TIME = 16;

	public static final String KEY_EVENTS_IS_CREATOR = "event_is_creator"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_IS_CREATOR = 17;

	public static final String KEY_EVENTS_GUESTS_CAN_MODIFY = "event_guests_can_modify"; //$NON-NLS-1$

	/**
	 * No constant here takes position 18, so the guest-permission columns continue at 19, 20 and
	 * 21.
	 */
	public static final int COLUMN_EVENTS_GUESTS_CAN_MODIFY = 19;

	public static final String KEY_EVENTS_GUESTS_CAN_INVITE = "event_guests_can_invite"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_GUESTS_CAN_INVITE = 20;

	public static final String KEY_EVENTS_GUESTS_CAN_SEE_GUESTS = "event_guests_can_see_guests"; //$NON-NLS-1$

	public static final int COLUMN_EVENTS_GUESTS_CAN_SEE_GUESTS = 21;

	/**
	 * Position 22 is the highest events position given, and it is declared before its KEY_ name,
	 * unlike the pairs above it.
	 */
	public static final int COLUMN_EVENTS_ORGANIZER_EMAIL = 22;

	public static final String KEY_EVENTS_ORGANIZER_EMAIL = "event_organizer_email"; //$NON-NLS-1$

	/**
	 * Visibility, response status and free/busy have column names but no COLUMN_ position, so any
	 * code reading them must find their position by name instead of through this class.
	 */
	public static final String KEY_EVENTS_VISIBILITY = "event_visibility"; //$NON-NLS-1$

	public static final String KEY_EVENTS_RESPONSE_STATUS = "event_response_status"; //$NON-NLS-1$

	public static final String KEY_EVENTS_FREE_BUSY = "event_free_busy"; //$NON-NLS-1$

	/**
	 * Reminder columns take positions 0 to 6 in the order declared below.
	 */
	public static final String TABLE_REMINDERS = "table_reminders"; //$NON-NLS-1$

	public static final String KEY_REMINDER_ID = "reminder_id"; //$NON-NLS-1$

	public static final int COLUMN_REMINDER_ID = 0;

	public static final String KEY_REMINDER_TYPE = "reminder_type"; //$NON-NLS-1$

	public static final int COLUMN_REMINDER_TYPE = 1;

	public static final String KEY_REMINDER_TIME = "reminder_time"; //$NON-NLS-1$

	public static final int COLUMN_REMINDER_TIME = 2;

	public static final String KEY_REMINDER_TIME_STRING = "reminder_time_string"; //$NON-NLS-1$

	public static final int COLUMN_REMINDER_TIME_STRING = 3;

	public static final String KEY_REMINDER_SCHEDULE_TIME = "reminder_schedule_time"; //$NON-NLS-1$

	public static final int COLUMN_REMINDER_SCHEDULE_TIME = 4;

	public static final String KEY_REMINDER_LAUNCH_FLAG = "reminder_launch_flag"; //$NON-NLS-1$

	public static final int COLUMN_REMINDER_LAUNCH_FLAG = 5;

	public static final String KEY_REMINDER_RELAUNCH_FLAG = "reminder_relaunch_flag"; //$NON-NLS-1$

	public static final int COLUMN_REMINDER_RELAUNCH_FLAG = 6;

	/**
	 * Calendar columns take positions 0 to 6. The column names stored in the database are the
	 * string values, which differ from the constant names, so raw SQL must use the strings exactly
	 * as written.
	 */
	public static final String TABLE_CALENDARS = "table_calendars"; //$NON-NLS-1$

	public static final String KEY_CALENDAR_ID = "catlendar_id"; //$NON-NLS-1$

	public static final int COLUMN_CALENDAR_ID = 0;

	public static final String KEY_CALENDAR_NAME = "catlendar_name"; //$NON-NLS-1$

	public static final int COLUMN_CALENDAR_NAME = 1;

	public static final String KEY_CALENDAR_COLOR = "catlendar_color"; //$NON-NLS-1$

	public static final int COLUMN_CALENDAR_COLOR = 2;

	public static final String KEY_CALENDAR_SELECTED = "catlendar_selected"; //$NON-NLS-1$

	public static final int COLUMN_CALENDAR_SELECTED = 3;

	public static final String KEY_CALENDAR_GOOGLE_ID = "catlendar_google_id"; //$NON-NLS-1$

	public static final int COLUMN_CALENDAR_GOOGLE_ID = 4;

	public static final String KEY_CALENDAR_IS_PRIMARY_GOOGLE = "catlendar_is_primary_google"; //$NON-NLS-1$

	public static final int COLUMN_CALENDAR_IS_PRIMARY_GOOGLE = 5;

	public static final String KEY_CALENDAR_GOOGLE_ACCOUNT = "catlendar_google_account"; //$NON-NLS-1$

	public static final int COLUMN_CALENDAR_GOOGLE_ACCOUNT = 6;

	/**
	 * Only the table name is declared here; no column names or positions are given for it.
	 */
	public static final String TABLE_LOCATION = "table_location"; //$NON-NLS-1$

	/**
	 * Attendee columns take positions 0 to 8.
	 */
	public static final String TABLE_ATTENDIES = "table_attendies"; //$NON-NLS-1$

	public static final String KEY_ATTENDEE_ID = "attendee_id"; //$NON-NLS-1$

	public static final int COLUMN_ATTENDEE_ID = 0;

	/**
	 * Here too the constant names and the stored column names differ (this one and the email
	 * column), so queries must use the string values.
	 */
	public static final String KEY_ATTENDEE_LOCAL_ID = "attendee_contacts_id"; //$NON-NLS-1$

	public static final int COLUMN_ATTENDEE_CONTACTS_ID = 1;

	public static final String KEY_ATTENDEE_NAME = "attendee_name"; //$NON-NLS-1$

	public static final int COLUMN_ATTENDEE_NAME = 2;

	public static final String KEY_ATTENDEE_EMAIL = "attendee_mail"; //$NON-NLS-1$

	public static final int COLUMN_ATTENDEE_EMAIL = 3;

	public static final String KEY_ATTENDEE_ADDRESS = "attendee_address"; //$NON-NLS-1$

	public static final int COLUMN_ATTENDEE_ADDRESS = 4;

	public static final String KEY_ATTENDEE_TELEPHONE = "attendee_telephone"; //$NON-NLS-1$

	public static final int COLUMN_ATTENDEE_TELEPHONE = 5;

	public static final String KEY_ATTENDEE_GOOGLE_ID = "attendee_google_id"; //$NON-NLS-1$

	public static final int COLUMN_ATTENDEE_GOOGLE_ID = 6;

	public static final String KEY_ATTENDEE_RESPONSE_STATUS = "attendee_response_status"; //$NON-NLS-1$

	public static final int COLUMN_ATTENDEE_RESPONSE_STATUS = 7;

	public static final String KEY_ATTENDEE_IS_CREATOR = "attendee_is_creator"; //$NON-NLS-1$

	public static final int COLUMN_ATTENDEE_IS_CREATOR = 8;

	/**
	 * Column names for TABLE_ATTENDEE_STATUS are declared before the table constant and have no
	 * COLUMN_ positions; each string begins with the table's own name.
	 */
	public static final String KEY_ATTENDEE_STATUS_ID = "table_attendee_status_id"; //$NON-NLS-1$

	public static final String KEY_ATTENDEE_STATUS_EVENT_ID = "table_attendee_status_event_id"; //$NON-NLS-1$

	public static final String KEY_ATTENDEE_STATUS_ATTENDEE_ID = "table_attendee_status_attendee_id"; //$NON-NLS-1$

	public static final String KEY_ATTENDEE_STATUS_VALUE = "table_attendee_status_value"; //$NON-NLS-1$

	public static final String TABLE_ATTENDEE_STATUS = "table_attendee_status"; //$NON-NLS-1$

	/**
	 * Attachment columns take positions 0 to 2.
	 */
	public static final String TABLE_ATTACHMENTS = "table_attachments"; //$NON-NLS-1$

	public static final String KEY_ATTACHMENT_ID = "attachment_id"; //$NON-NLS-1$

	public static final int COLUMN_ATTACHMENT_ID = 0;

	public static final String KEY_ATTACHMENT_NAME = "attachment_name"; //$NON-NLS-1$

	public static final int COLUMN_ATTACHMENT_NAME = 1;

	public static final String KEY_ATTACHMENT_PATH = "attachment_path"; //$NON-NLS-1$

	public static final int COLUMN_ATTACHMENT_PATH = 2;

	/**
	 * The constant is TABLE_DELETED, but the stored table name is the longer string, and its three
	 * columns take positions 0 to 2.
	 */
	public static final String TABLE_DELETED = "table_deleted_events"; //$NON-NLS-1$

	public static final String KEY_DELETED_EVENT_ID = "deleted_event_id"; //$NON-NLS-1$

	public static final int COLUMN_DELETED_EVENT_ID = 0;

	public static final String KEY_DELETED_EVENT_GOOGLE_ID = "deleted_event_google_id"; //$NON-NLS-1$

	public static final int COLUMN_DELETED_EVENT_GOOGLE_ID = 1;

	public static final String KEY_DELETED_EVENT_TIME = "deleted_event_time"; //$NON-NLS-1$

	public static final int COLUMN_DELETED_EVENT_TIME = 2;

}
