package com.brirotec.calendar_plus.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.services.calendar.model.EventAttendee;
import com.brirotec.calendar_plus.components.Attachment;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.components.helpers.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over Database that keep events, reminders, attachments, attendee statuses and the
 * deleted-events log consistent. Where clauses built by concatenation only ever embed long ids,
 * and string values go through bound arguments.
 */
public class DBMethods {

    private static final String TAG = "DBMethods";

    /**
     * Deletes the calendar row, then each of its events through deleteEvent, so every event's
     * reminders, attachments and deleted-events entry are handled too. Returns true only if the
     * calendar row itself was removed. The events are deleted even when it was not.
     */
    public static boolean deleteCalendar(Context context, Database db, long id) {
        boolean ret = true;
        StringBuilder s = new StringBuilder();

        s.append("catlendar_id");
        s.append("==");
        s.append(id);

        // The count is only used for the return value. The event cleanup below runs regardless.
        int nbDeletions = db.delete("table_calendars", s.toString());

        // We also have to delete all the events of this calendar
        s.delete(0, s.length());
        s.append("event_calendar_id");
        s.append("==");
        s.append(id);
        // Only the event ids are read here. The actual removal happens row by row in deleteEvent.
        Cursor cur = db.query("table_events", new String[]{"event_id"}, s.toString());
        long eventId;
        if ((cur != null) && cur.moveToFirst()) {
            do {
                eventId = cur.getLong(0);
                // Each call re-arms the notification alarm and refreshes the widgets, so that work
                // repeats once per event of the calendar.
                deleteEvent(context, db, eventId);

            } while (cur.moveToNext());
        }
        if (cur != null)
            cur.close();

        if (nbDeletions <= 0) {
            ret = false;
        }
        return ret;
    }

    /**
     * Finds the local row by its Google id and delegates to the id-based overload. Returns false
     * for a null or empty Google id or when no row matches. With several matches only the first is
     * deleted.
     */
    public static boolean deleteEvent(Context context, Database db, String googleEventId) {
        boolean ret = false;
        if (!TextUtils.isEmpty(googleEventId)) {
            Cursor cur = db.query("table_events", new String[]{"event_id"},
                    "event_google_id==?", new String[]{googleEventId}, null, null, null, null);
            if ((cur != null) && cur.moveToFirst()) {
                long eventId = cur.getLong(cur.getColumnIndex("event_id"));
                // Closed before delegating, since deleteEvent opens its own cursors.
                cur.close();

                ret = deleteEvent(context, db, eventId);
            } else if (cur != null)
                cur.close();
        }

        return ret;
    }

    /**
     * Removes an event and what hangs off it. The row is read first because its reminder ids,
     * attachment ids and Google id are gone once it is deleted. The notification alarm and widgets
     * are refreshed even when no row matched.
     */
    public static boolean deleteEvent(Context context, Database db, long id) {

        StringBuilder s = new StringBuilder();
        s.append("event_id");
        s.append("==");
        s.append(id);

        // Retrieves the reminders's and attachments's ids and google id of this event
        Cursor eventCur = db.query("table_events",
                new String[]{"event_reminder_ids", "event_attachments_ids", "event_google_id"},
                s.toString());

        if ((eventCur != null) && eventCur.moveToFirst()) {

            // Deletes the reminders
            String reminderIdsStr = eventCur.getString(0);
            deleteReminders(db, reminderIdsStr);

            // Deletes the attachments
            String attachmentsIdsStr = eventCur.getString(1);
            deleteAttachments(db, attachmentsIdsStr);

            // Inserts the event id as a deleted one
            String googleId = eventCur.getString(2);
            // Must run while the Google id can still be read from the row.
            insertToDeletedEvents(db, id, googleId);
        }
        if (eventCur != null)
            eventCur.close();

        // The row is deleted last. If no row matched, the lookups above found nothing and this
        // returns false.
        int nbDeletions = db.delete("table_events", s.toString());

        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.startNextNotificationAlarm();
        Database.notifyWidgets(context);

        if (nbDeletions > 0)
            return true;

        return false;
    }

    /**
     * This method inserts the id of the deleted event and its google id to the deleted_events table
     */
    private static void insertToDeletedEvents(Database db, long id, String googleId) {
        if ((googleId != null) && (googleId.length() > 0)) {
            ContentValues v = new ContentValues();
            v.put("deleted_event_id", id);
            v.put("deleted_event_google_id", googleId);
            v.put("deleted_event_time", System.currentTimeMillis());
            db.insert("table_deleted_events", v);
        }
    }

    /**
     * Deletes the reminders from this list of IDs;
     *
     * @param s : a string containing reminders's id separated by commas.
     * @return : the number of reminders deleted.
     */
    public static int deleteReminders(Database db, String s) {
        if (s == null)
            return 0;

        int numberOfDeletions = 0;
        // Gets a list of each id
        if (s.length() > 0) {
            String[] ids = s.split(",");
            for (String id : ids) {
                id = id.trim();
                if ((id != null) && id.length() > 0) {
                    try {
                        long reminderId = Long.parseLong(id);
                        if (deleteReminder(db, reminderId))
                            numberOfDeletions++;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return numberOfDeletions;
    }

    /**
     * Deletes the attachments from this list of IDs;
     *
     * @param s : a string containing attachments's id separated by commas.
     * @return : the number of attachments deleted.
     */
    private static int deleteAttachments(Database db, String s) {
        if (s == null)
            return 0;

        int numberOfDeletions = 0;
        // Gets a list of each id
        if (s.length() > 0) {
            String[] ids = s.split(",");
            for (String id : ids) {
                id = id.trim();
                if ((id != null) && id.length() > 0) {
                    try {
                        long attachmentId = Long.parseLong(id);
                        if (deleteAttachment(db, attachmentId)) {
                            numberOfDeletions++;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return numberOfDeletions;
    }

    /**
     * Deletes the reminder given.
     *
     * @param id - the reminder's id.
     * @return true if the reminder has been deleted, false otherwise.
     */
    public static boolean deleteReminder(Database db, long id) {
        int nbDeletions = db.delete("table_reminders", "reminder_id" + "==" + id);
        if (nbDeletions > 0)
            return true;

        return false;
    }

    /**
     * Deletes the attachment given.
     *
     * @param id - the attachment's id.
     * @return true if the attachment has been deleted, false otherwise.
     */
    public static boolean deleteAttachment(Database db, long id) {
        int nbDeletions = db.delete("table_attachments", "attachment_id" + "==" + id);
        if (nbDeletions > 0)
            return true;

        return false;
    }

    /**
     * Updates the date of the event given in argument.
     *
     * @param context - used for the notifications and the widgets.
     * @param ev      - the event to update.
     */
    public static void updateEventsDate(Context context, Database db, Event ev) {
        updateEventsDate(context, db, ev.mId, ev.mDateStart, ev.mDateEnd);
    }

    /**
     * Updates the event's dates: start and end, and marks it unsynced like every other local edit.
     *
     * @param context   - used for the notifications and the widgets.
     * @param eventId   - the event's id to update.
     * @param dateStart - the new date start.
     * @param dateEnd   - the new date end.
     */
    public static void updateEventsDate(Context context, Database db, long eventId, long dateStart, long dateEnd) {
        ContentValues v = new ContentValues();
        v.put("event_start", dateStart);
        v.put("event_end", dateEnd);
        v.put("event_google_synced", 0);
        db.update("table_events", "event_id" + "==" + eventId, v);

        // Notification & Widgets
        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.updateEventScheduleTime(eventId);
        notificationHelper.startNextNotificationAlarm();
        Database.notifyWidgets(context);
    }

    /**
     * Inserts or updates a reminder in the database.
     *
     * @return the id of the reminder in the database.
     */
    public static long insertOrUpdateReminder(Database db, Reminder r) {
        ContentValues v = new ContentValues();
        v.put("reminder_type", r.type.ordinal());
        v.put("reminder_time", r.time);
        v.put("reminder_time_string", r.value);
        long id = -1;

        if (r.id >= 0) { // The reminder is already in DB
            db.update("table_reminders", "reminder_id" + "==" + r.id, v);
            // The update count is not checked. r.id is returned even if no row matched.
            id = r.id;
        } else {
            id = db.insert("table_reminders", v);
        }

        return id;
    }

    /**
     * Inserts a contact in the database.
     *
     * @return the id of the item inserted in the database or the id of the item in the database if the item was already present.
     */
    public static long insertOrUpdateContact(Database db, Contact contact) {
        ContentValues v = new ContentValues();
        v.put("attendee_contacts_id", contact.localId);
        v.put("attendee_google_id", contact.googleId);
        v.put("attendee_name", contact.name);
        v.put("attendee_mail", contact.email);
        v.put("attendee_address", contact.address);
        v.put("attendee_telephone", contact.telephone);
        v.put("attendee_response_status", contact.responseStatus);

        long id = -1;

        if (contact.id >= 0) { // The item was already present in DB
            db.update("table_attendies", "attendee_id" + "=?", new String[]{String.valueOf(contact.id)}, v);
            Log.d(TAG, "Update contact id: " + contact.id);
            id = contact.id;
        } else {
            id = db.insert("table_attendies", v);
        }

        return id;
    }

    /**
     * Same convention as reminders: a non-negative id updates the row with that attachment_id, and
     * a negative id inserts a new row.
     */
    public static long insertOrUpdateAttachment(Database db, Attachment attachment) {
        ContentValues v = new ContentValues();
        v.put("attachment_name", attachment.filename);
        v.put("attachment_path", attachment.path);
        long id = -1;

        if (attachment.id >= 0) { // The item was already present in DB
            db.update("table_attachments", "attachment_id" + "==" + attachment.id, v);
            id = attachment.id;
        } else {
            id = db.insert("table_attachments", v);
        }

        return id;
    }


    /**
     * Writes each contact's current responseStatus against this event, one status row per event
     * and attendee pair.
     */
    public static void insertOrUpdateAttendeesStatus(Database db, long eventId, ArrayList<Contact> attendees) {
        for (Contact contact : attendees) {
            insertOrUpdateAttendeeStatus(db, eventId, contact.id, contact.responseStatus);
        }
    }

    /**
     * Upsert keyed on the event id and attendee id pair. The first matching status row is updated,
     * or else a new row is inserted. On insert the result is the new row id or -1. On update it is
     * the number of rows db.update reports.
     */
    public static long insertOrUpdateAttendeeStatus(Database db, long eventId, long attendeeId, String status) {

        Log.d(TAG, "Attendee status: eventID" + eventId + " attendee id: " + attendeeId);
        long id = -1;
        String whereClause = "table_attendee_status_event_id" + "==" + eventId + " AND " + "table_attendee_status_attendee_id" + "==" + attendeeId;
        ContentValues values = new ContentValues();
        values.put("table_attendee_status_event_id", eventId);
        values.put("table_attendee_status_attendee_id", attendeeId);
        values.put("table_attendee_status_value", status);

        // All columns are fetched so table_attendee_status_id can be read by name.
        Cursor cursor = db.query("table_attendee_status", whereClause);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            if (cursor.moveToFirst()) {
                long statusId = cursor.getLong(cursor.getColumnIndex("table_attendee_status_id"));
                cursor.close();
                id = db.update("table_attendee_status", "table_attendee_status_id" + "==" + statusId, values);
                Log.d(TAG, "Update attendee status: " + id);
            }
            cursor.close();
        } else {
            id = db.insert("table_attendee_status", values);
            Log.d(TAG, "Insert attendee status: " + id);
        }

        return id;
    }

    /**
     * @param key The id of the event from the database
     */
    public static ArrayList<Contact> getAttendeesForEvent(Context context, Database db, long key) {
        ArrayList<Contact> eventAttendees = new ArrayList<>();
        ArrayList<Contact> contacts = getContacts(context);
        getAttendeesForEvent(db, key, eventAttendees, contacts);

        return eventAttendees;
    }

    /**
     * @param key The id of the event from the database
     */
    public static ArrayList<EventAttendee> getAttendeesForCalendarEvent(Context context, Database db, long key) {
        ArrayList<Contact> eventAttendees = new ArrayList<>();
        ArrayList<Contact> contacts = getContacts(context);
        ArrayList<EventAttendee> calendarAttendee = new ArrayList<>();

        getAttendeesForEvent(db, key, eventAttendees, contacts);

        for (Contact contact : eventAttendees) {
            EventAttendee attendee = new EventAttendee();
            attendee.setId(contact.googleId);
            attendee.setEmail(contact.email);
            attendee.setDisplayName(contact.name);
            attendee.setResponseStatus(contact.responseStatus);
            calendarAttendee.add(attendee);
        }

        return calendarAttendee;
    }


    /**
     * @param key The id of the event from the database
     */
    public static ArrayList<Contact> getAttendeesForEvent(Context context, Database db, ArrayList<Contact> contacts, long key) {
        ArrayList<Contact> eventAttendees = new ArrayList<>();
        getAttendeesForEvent(db, key, eventAttendees, contacts);

        return eventAttendees;
    }

    /**
     * For each status row of the event, every contact with a matching id takes that row's status
     * and is appended. Rows whose attendee id matches no contact are dropped. Duplicate ids in
     * contacts would append more than once.
     */
    private static void getAttendeesForEvent(Database db, long eventID, ArrayList<Contact> eventAttendees, ArrayList<Contact> contacts) {
        Cursor cursor = db.query("table_attendee_status", "table_attendee_status_event_id" + "==" + eventID);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long attendeeId = cursor.getLong(cursor.getColumnIndex("table_attendee_status_attendee_id"));
                    for (Contact contact : contacts) {
                        if (contact.id == attendeeId) {
                            String responseStatus = cursor.getString(cursor.getColumnIndex("table_attendee_status_value"));
                            if ((responseStatus == null) || (responseStatus.equals(""))) {
                                // needsAction is the Google Calendar API response status for an
                                // attendee who has not answered yet.
                                responseStatus = "needsAction";
                            }
                            contact.responseStatus = responseStatus;
                            eventAttendees.add(contact);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }


    /**
     * @return Contacts stored in the database
     */
    public static ArrayList<Contact> getContacts(Context context) {
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cur = getDatabaseContactsCursor(context);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    Contact contact = new Contact();
                    contact.id = cur.getLong(cur.getColumnIndex("attendee_id"));
                    contact.localId = cur.getLong(cur.getColumnIndex("attendee_contacts_id"));
                    contact.name = cur.getString(cur.getColumnIndex("attendee_name"));
                    contact.email = cur.getString(cur.getColumnIndex("attendee_mail"));
                    contact.address = cur.getString(cur.getColumnIndex("attendee_address"));
                    contact.telephone = cur.getString(cur.getColumnIndex("attendee_telephone"));
                    contact.googleId = cur.getString(cur.getColumnIndex("attendee_google_id"));
                    contacts.add(contact);
                } while (cur.moveToNext());
            }
            cur.close();
        }
        return contacts;
    }

    private static Cursor getDatabaseContactsCursor(Context context) {
        // Uses the shared singleton rather than a Database passed in by the caller.
        Database db = Database.getInstance(context);
        return db.query("table_attendies", new String[]{
                        "attendee_id",
                        "attendee_contacts_id",
                        "attendee_name",
                        "attendee_mail",
                        "attendee_address",
                        "attendee_telephone",
                        "attendee_google_id",
                        "attendee_response_status"},
                null, null, null, null, "attendee_id", null);
    }

    /**
     * @param db The database
     * @param id The id of the calendar
     * @return Returns a calendar from the id given.
     */
    public static LocalCalendar getCalendarById(Database db, long id) {
        LocalCalendar calendar = null;
        Cursor cur = db.query("table_calendars", "catlendar_id" + "==" + id);
        if ((cur != null) && cur.moveToFirst()) {
            calendar = new LocalCalendar();
            calendar.id = id;
            calendar.title = cur.getString(1);
            calendar.color = cur.getInt(2);
        }
        if (cur != null)
            cur.close();

        return calendar;
    }

    /**
     * @param db   The database
     * @param list The list of ids of the database contacts separated by commas.
     * @return Returns a list of EventAttendee.
     */
    public static List<EventAttendee> getAttendees(Database db, String list) {
        List<EventAttendee> attendees = new ArrayList<>();

        Log.d(TAG, "Attendees ids: " + list);
        ArrayList<Long> idsTab = Event.getIdsFromString(list);

        // Browses the attendees's ids
        for (long id : idsTab) {
            Cursor cur = db.query("table_attendies", new String[]{
                            "attendee_google_id",
                            "attendee_mail",
                            "attendee_name",
                            "attendee_response_status",
                            "attendee_telephone",
                            "attendee_address"},
                    "attendee_id" + "==" + id);
            if ((cur != null) && cur.moveToFirst()) {
                EventAttendee att = new EventAttendee();
                att.setId(cur.getString(0));
                att.setEmail(cur.getString(1));
                att.setDisplayName(cur.getString(2));
                att.setResponseStatus(cur.getString(3));
                attendees.add(att);
            }
            if (cur != null)
                cur.close();
        }

        return attendees;
    }


    /**
     * @param db   The database
     * @param list The list of ids of the database contacts separated by commas.
     * @return Returns a list of Contacts.
     */
    public static ArrayList<Contact> getAttendeesByIds(Database db, String list) {
        ArrayList<Contact> attendees = new ArrayList<>();

        Log.d(TAG, "Attendees ids: " + list);
        ArrayList<Long> idsTab = Event.getIdsFromString(list);

        // Browses the attendees's ids
        for (long id : idsTab) {
            Cursor cur = db.query("table_attendies", new String[]{
                            "attendee_id",
                            "attendee_contacts_id",
                            "attendee_google_id",
                            "attendee_mail",
                            "attendee_name",
                            "attendee_response_status",
                            "attendee_telephone",
                            "attendee_address"},
                    "attendee_id" + "==" + id);
            if ((cur != null) && cur.moveToFirst()) {
                Contact contact = new Contact();
                contact.id = cur.getLong(cur.getColumnIndex("attendee_id"));
                contact.localId = cur.getLong(cur.getColumnIndex("attendee_contacts_id"));
                contact.name = cur.getString(cur.getColumnIndex("attendee_name"));
                contact.email = cur.getString(cur.getColumnIndex("attendee_mail"));
                contact.address = cur.getString(cur.getColumnIndex("attendee_address"));
                contact.telephone = cur.getString(cur.getColumnIndex("attendee_telephone"));
                contact.googleId = cur.getString(cur.getColumnIndex("attendee_google_id"));
                attendees.add(contact);
            }
            if (cur != null)
                cur.close();
        }

        return attendees;
    }

    /**
     * @param dataBase The database
     * @param list     The list of ids of the database contacts separated by commas.
     * @return Returns a list of Contacts.
     */
    public static ArrayList<Contact> contactAttendees(Database dataBase, String list) {
        return getAttendeesByIds(dataBase, list);
    }

    /**
     * Loads the contacts for the ids given, but always returns null.
     *
     * @param db   The database
     * @param list The list of ids of the database contacts separated by commas.
     */
    public static ArrayList<Contact> contactAttendeeForEvent(Context context, Database db, String list, long key) {
        getAttendeesByIds(db, list);

        return null;
    }

    /**
     * @param value The database id of the event
     * @return Returns a new event from the id given.
     */
    public static Event getEventById(Context context, long value) {
        Event event = new Event();
        Database db = Database.getInstance(context);
        Cursor cur = db.query("table_events", "event_id" + "==" + value);

        if ((cur != null) && cur.moveToFirst()) {
            event.mId = value;

            event.mDateStart = cur.getLong(3);
            event.mDateEnd = cur.getLong(4);
            event.mLocation = cur.getString(8);
            event.mName = cur.getString(2);
            event.mDescription = cur.getString(9);
            event.isCreator = cur.getInt(17) > 0;
            event.canModifyEvent = cur.getInt(cur.getColumnIndex("event_guests_can_modify")) > 0;
            event.canInviteGuests = cur.getInt(cur.getColumnIndex("event_guests_can_invite")) > 0;
            event.canSeeGuestList = cur.getInt(cur.getColumnIndex("event_guests_can_see_guests")) > 0;
            event.organizerMail = cur.getString(cur.getColumnIndex("event_organizer_email"));

            // Adds to the event the list of attendees
            String attendeesStr = cur.getString(cur.getColumnIndex("event_attendee_ids"));

            // The attendees come from table_attendee_status for this event id.
            event.setAttendees(DBMethods.getAttendeesForEvent(context, Database.getInstance(context), event.mId));

            event.responseStatus = cur.getString(cur.getColumnIndex("event_response_status"));

            // Adds attachments
            String attachIds = cur.getString(cur.getColumnIndex("event_attachments_ids"));
            event.setAttachments(context, attachIds);

            // Adds a boolean : hasAlarm
            String reminderIds = cur.getString(cur.getColumnIndex("event_reminder_ids"));
            // True exactly when the reminder id string is non-empty. The ids are not checked
            // against table_reminders.
            event.mHasAlarm = !(reminderIds == null || reminderIds.length() <= 0);


            // Adds the calendar to the event
            long calId = cur.getLong(1);
            // Only the calendar's id and color are filled here. If the calendar row is missing,
            // mCalendar stays as Event initialised it.
            Cursor curCal = db.query("table_calendars", "catlendar_id" + "==" + calId);
            if ((curCal != null) && curCal.moveToFirst()) {
                event.mCalendar = new LocalCalendar();
                event.mCalendar.id = calId;
                event.mCalendar.color = curCal.getInt(2);
            }
            if (curCal != null)
                curCal.close();
        }
        if (cur != null)
            cur.close();

        return event;
    }

    /**
     * This method deletes the attendee status for a specific attendee and event.
     */
    public static void deleteAttendeeStatus(Database db, long attendeeId, long eventId) {
        // Only the status rows are removed. Neither the contact row nor the event is touched.
        long rows = db.delete("table_attendee_status", "table_attendee_status_attendee_id" + "==" + attendeeId + " AND " + "table_attendee_status_event_id" + "==" + eventId);
        Log.d(TAG, "Deleted attendee status: " + rows);
    }

    /**
     * Stores the Google sync status of the event.
     */
    public static void syncStatus(Database dataBase, long eventId, int status) {
        // The status is written as given into event_google_synced.
        ContentValues values = new ContentValues();
        values.put("event_google_synced", status);
        int numberRows = dataBase.update("table_events", "event_id" + "==" + eventId, values);
        Log.d(TAG, "Sync status 0 for Rows: " + numberRows);
    }


}
