/*
 * Models one calendar event with its times, recurrence, privacy, availability and its lists of
 * reminders, attendees and attachments, and orders events by start time. The related records are
 * stored as comma-separated id strings: getRemindersString, getAttachmentsString and
 * getAttendeeString build them, and getIdsFromString with the setReminders, setAttachments and
 * setAttendees overloads turn them back into objects by querying the Database once per id. Static
 * helpers give all-day start and end times from Settings. Nested enums map privacy, availability
 * and repeat values to localized labels and to plain strings that their getType methods, where
 * present, parse back.
 */
package com.brirotec.calendar_plus.components;

import android.content.Context;
import android.database.Cursor;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.Database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Event implements Comparable<Event>, Serializable {

    /**
     * -1 means the event has no database row yet.
     */
    public long mId;
    public long mDateStart;
    public long mDateEnd;
    public String mName;
    public ArrayList<Reminder> mReminder;
    public ArrayList<Contact> mAttendees;
    public ArrayList<Attachment> mAttachments;
    public boolean mHasAlarm;
    public boolean mAllDay;
    public String mLocation;
    public String mDescription;
    public LocalCalendar mCalendar;
    public boolean isCreator;
    public Repeat mRepeatType;
    public Privacy mPrivacy;
    public Availability mAvailability;
    public long mRepeatStart;
    public long mRepeatEnd;
    public boolean isInDrug;
    public String mGoogleId;
    /**
     * Holds one of the ResponseStatus strings; starts as NO_ACTION.
     */
    public String responseStatus;
    public long mUpdateTime;
    public boolean isNew;
    public boolean canModifyEvent;
    public boolean canInviteGuests;
    public boolean canSeeGuestList;
    public String organizerMail;

    public Event() {
        this.mId = -1;
        this.mReminder = new ArrayList<Reminder>(1);
        this.mAttendees = new ArrayList<Contact>(1);
        this.mAttachments = new ArrayList<Attachment>(1);
        this.mLocation = "";
        this.mDescription = "";
        this.isCreator = true;
        this.mRepeatType = Repeat.NEVER;
        this.mPrivacy = Privacy.DEFAULT;
        this.mAvailability = Availability.BUSY;
        this.mRepeatStart = 0;
        this.mRepeatEnd = 0;
        this.isInDrug = false;
        this.responseStatus = ResponseStatus.NO_ACTION;
        this.isNew = false;
        // New events start as not modifiable, while inviting guests and seeing the guest list are
        // allowed.
        this.canModifyEvent = false;
        this.canInviteGuests = true;
        this.canSeeGuestList = true;
        this.organizerMail = null;
    }

    public Event(long id, long dateStart, long dateEnd, String name) {
        this();
        this.mId = id;
        this.mDateStart = dateStart;
        this.mDateEnd = dateEnd;
        this.mName = name;
    }

    /**
     * True as soon as one attendee has a status that is not null, empty or "needsAction"; for
     * statuses [needsAction, declined] it returns true, since a decline also counts as an answer.
     * An empty attendee list gives false.
     */
    public boolean attendeeAccepted() {
        boolean accepted = false;
        for (Contact item : this.mAttendees) {
            if (item.responseStatus != null && !item.responseStatus.equals(ResponseStatus.NO_ACTION)
                && !item.responseStatus.equals("")) {
                accepted = true;
                break;
            }
        }

        return accepted;
    }

    /**
     * Duplicates are found by id alone, so a contact whose id is already in the list is dropped
     * even if its other fields differ; a second contact with id -1 is dropped too when one with -1
     * is present.
     */
    public void addAttendee(Contact contact) {
        boolean found = false;

        for (Contact item : this.mAttendees) {
            if (contact.id == item.id) {
                found = true;
                break;
            }
        }

        if (found == false) {
            this.mAttendees.add(contact);
        }
    }

    /**
     * Appends one Reminder per id in the comma-separated string that has a row in table_reminders;
     * unlike setAttachments and setAttendees it does not clear the current list first. Non-numeric
     * pieces and ids with no row are skipped without error.
     */
    public void setReminders(Context context, String reminders) {
        if (reminders != null && reminders.length() > 0) {
            String[] remindersId = reminders.split(",");
            Database db = Database.getInstance(context);
            Cursor cursor;
            for (String id : remindersId) {
                try {
                    long remindId = Long.parseLong(id.trim());
                    cursor = db.query("table_reminders",
                                      new String[]{"reminder_type",
                                                   "reminder_time"},
                                      "reminder_id==" + remindId);
                    if (cursor != null && cursor.moveToFirst()) {
                        Reminder reminder = new Reminder();
                        reminder.id = remindId;
                        // Column 0 holds the ReminderType ordinal, so a stored 1 gives EMAIL and 2
                        // gives SMS.
                        reminder.type = Reminder.ReminderType.values()[cursor.getInt(0)];
                        reminder.time = cursor.getLong(1);
                        mReminder.add(reminder);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (NumberFormatException e) {
                }
            }

            // mHasAlarm is only ever set to true here, never cleared, so an earlier true remains
            // even when no reminder was found.
            if (mReminder.size() > 0) {
                mHasAlarm = true;
            }
        }
    }

    /**
     * Reminders with negative ids are left out. For ids 3 and 7 the result is " 3 , 7 ": the first
     * id gets a leading space, later ones a ", " separator, each a trailing space;
     * getIdsFromString trims each piece and reads it back as [3, 7].
     */
    public String getRemindersString() {
        StringBuilder sb = new StringBuilder();
        for (Reminder reminder : mReminder) {
            if (reminder.id >= 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                } else {
                    sb.append(" ");
                }
                sb.append(reminder.id).append(" ");
            }
        }

        return sb.toString();
    }

    /**
     * Keeps the given list itself, so later changes to the caller's list also show in this event.
     */
    public void setAttachments(ArrayList<Attachment> array) {
        mAttachments = array;
    }

    public void setAttendees(ArrayList<Contact> array) {
        mAttendees = array;
    }

    /**
     * Clears the current attachments and then loads each id from table_attachments; ids with no
     * row are dropped. Columns 1 and 2 are read by position as file name and path, so the table's
     * column order must match.
     */
    public void setAttachments(Context context, ArrayList<Long> attachmentsId) {
        mAttachments.clear();
        Database db = Database.getInstance(context);
        Cursor cursor;
        for (long id : attachmentsId) {
            cursor = db.query("table_attachments", "attachment_id==" + id);
            if (cursor != null && cursor.moveToFirst()) {
                Attachment attachment = new Attachment();
                attachment.id = id;
                attachment.filename = cursor.getString(1);
                attachment.path = cursor.getString(2);
                mAttachments.add(attachment);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears the current attendees and loads each id from table_attendies, reading columns 2 to 5
     * and 7 by position; localId, isCreator and googleId stay at their defaults.
     */
    public void setAttendees(Context context, ArrayList<Long> attendeesId) {
        mAttendees.clear();
        Database db = Database.getInstance(context);
        Cursor cursor;
        for (long id : attendeesId) {
            cursor = db.query("table_attendies", "attendee_id==" + id);
            if (cursor != null && cursor.moveToFirst()) {
                Contact attendee = new Contact();
                attendee.id = id;
                attendee.name = cursor.getString(2);
                attendee.email = cursor.getString(3);
                attendee.address = cursor.getString(4);
                attendee.telephone = cursor.getString(5);
                attendee.responseStatus = cursor.getString(7);
                mAttendees.add(attendee);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null or empty string leaves the current attachments untouched, but a non-empty string with
     * no valid id, such as "abc", clears them, because the id list comes back empty.
     */
    public void setAttachments(Context context, String attachments) {
        if (attachments != null && attachments.length() > 0) {
            ArrayList<Long> attachIds = getIdsFromString(attachments);
            setAttachments(context, attachIds);
        }
    }

    public void setAttendees(Context context, String attendees) {
        if (attendees != null && attendees.length() > 0) {
            ArrayList<Long> attendeesId = getIdsFromString(attendees);
            setAttendees(context, attendeesId);
        }
    }

    /**
     * Null gives an empty list. Each piece is trimmed and pieces that fail to parse are skipped,
     * so "4, x, 9" gives [4, 9]; repeated ids are kept.
     */
    public static ArrayList<Long> getIdsFromString(String ids) {
        ArrayList<Long> listIds = new ArrayList<Long>();

        if (ids != null) {
            String[] splitIds = ids.split(",");
            for (String id : splitIds) {
                id = id.trim();
                try {
                    long value = Long.parseLong(id);
                    listIds.add(value);
                } catch (NumberFormatException e) {
                }
            }
        }

        return listIds;
    }

    /**
     * Same format as getRemindersString: attachments with ids 2 and 5 give " 2 , 5 ".
     */
    public static String getAttachmentsString(ArrayList<Attachment> arrayList) {
        StringBuilder sb = new StringBuilder();
        for (Attachment attach : arrayList) {
            if (attach.id >= 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                } else {
                    sb.append(" ");
                }
                sb.append(attach.id).append(" ");
            }
        }

        return sb.toString();
    }

    /**
     * Same format as getRemindersString, built from attendee ids; contacts with id -1 are left
     * out.
     */
    public static String getAttendeeString(ArrayList<Contact> arrayList) {
        StringBuilder sb = new StringBuilder();
        for (Contact attendee : arrayList) {
            if (attendee.id >= 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                } else {
                    sb.append(" ");
                }
                sb.append(attendee.id).append(" ");
            }
        }

        return sb.toString();
    }

    /**
     * Keeps the calendar day of time in the default time zone and sets the clock to
     * allday_start_hour:allday_start_minute from Settings, 8:00 when unset, with seconds and
     * milliseconds zeroed.
     */
    public static long getAllDayEventStart(long time) {
        Settings settings = CalendarApp.getInstance().getSettings();

        Calendar calend = Calendar.getInstance();
        calend.setTimeInMillis(time);
        calend.set(Calendar.SECOND, 0);
        calend.set(Calendar.MILLISECOND, 0);
        calend.set(Calendar.HOUR_OF_DAY, settings.getInt("allday_start_hour", 8));
        calend.set(Calendar.MINUTE, settings.getInt("allday_start_minute", 0));

        return calend.getTimeInMillis();
    }
    
    /**
     * Same as getAllDayEventStart but uses allday_end_hour and allday_end_minute, 22:00 when
     * unset.
     */
    public static long getAllDayEventEnd(long time) {
        Settings settings = CalendarApp.getInstance().getSettings();

        Calendar calend = Calendar.getInstance();
        calend.setTimeInMillis(time);
        calend.set(Calendar.SECOND, 0);
        calend.set(Calendar.MILLISECOND, 0);
        calend.set(Calendar.HOUR_OF_DAY, settings.getInt("allday_end_hour", 22));
        calend.set(Calendar.MINUTE, settings.getInt("allday_end_minute", 0));

        return calend.getTimeInMillis();
    }

    public enum Privacy {
        DEFAULT, PUBLIC, PRIVATE, CONFIDENTIAL;

        public String toString(Context context) {
            String value;
            switch (this) {
                case DEFAULT:
                    value = context.getString(R.string.privacy_activity_default);
                    break;
                case PRIVATE:
                    value = context.getString(R.string.privacy_activity_private);
                    break;
                case PUBLIC:
                    value = context.getString(R.string.privacy_activity_public);
                    break;
                case CONFIDENTIAL:
                    value = context.getString(R.string.privacy_activity_confidential);
                    break;
                default:
                    value = "";
                    break;
            }
            return value;
        }

        /**
         * English names that getType maps back to the same constant; "Public" matches none of the
         * named cases and so falls to PUBLIC.
         */
        public String toString() {
            String value;
            switch (this) {
                case DEFAULT:
                    value = "Default";
                    break;
                case PRIVATE:
                    value = "Private";
                    break;
                case PUBLIC:
                    value = "Public";
                    break;
                case CONFIDENTIAL:
                    value = "Confidential";
                    break;
                default:
                    value = "";
                    break;
            }
            return value;
        }

        /**
         * Null or empty gives DEFAULT. Any other value except Default, Private or Confidential (any
         * case) gives PUBLIC.
         */
        public static Privacy getType(String value) {
            Privacy result;
            if (value != null && !value.equals("")) {
                if (value.equalsIgnoreCase("Default")) {
                    result = DEFAULT;
                } else if (value.equalsIgnoreCase("Private")) {
                    result = PRIVATE;
                } else if (value.equalsIgnoreCase("Confidential")) {
                    result = CONFIDENTIAL;
                } else {
                    result = PUBLIC;
                }
            } else {
                result = DEFAULT;
            }
            return result;
        }
    }

    public enum Availability {
        BUSY, AVAILABLE;

        public String toString(Context context) {
            String value;
            switch (this) {
                case BUSY:
                    value = context.getString(R.string.show_me_as_activity_busy);
                    break;
                case AVAILABLE:
                    value = context.getString(R.string.show_me_as_activity_available);
                    break;
                default:
                    value = "";
                    break;
            }
            return value;
        }

        public String toString() {
            String value;
            switch (this) {
                case BUSY:
                    value = "Busy";
                    break;
                case AVAILABLE:
                    value = "Available";
                    break;
                default:
                    value = "";
                    break;
            }
            return value;
        }

        /**
         * Null, empty or "Busy" in any case gives BUSY and any other text gives AVAILABLE, so both
         * toString values map back to their own constant.
         */
        public static Availability getType(String value) {
            Availability result;
            if (value != null && !value.equals("") && !value.equalsIgnoreCase("Busy")) {
                result = AVAILABLE;
            } else {
                result = BUSY;
            }
            return result;
        }
    }

    /**
     * Plain strings rather than an enum so they compare directly with the strings held in
     * Contact.responseStatus and Event.responseStatus; attendeeAccepted treats NO_ACTION as no
     * answer.
     */
    public static class ResponseStatus {
        public static final String ACCEPT = "accepted";
        public static final String DECLINED = "declined";
        public static final String TENTATIVE = "tentative";
        public static final String NO_ACTION = "needsAction";
    }

    public enum Repeat {
        /**
         * Constants in ordinal order match the resources event_type_0 to event_type_5 used below.
         */
        NEVER, DAY, WEEK, TWO_WEEKS, MONTH, TWO_MONTHS;

        public String toString(Context context) {
            String value;
            switch (this) {
                case NEVER:
                    value = context.getString(R.string.event_type_0);
                    break;
                case DAY:
                    value = context.getString(R.string.event_type_1);
                    break;
                case WEEK:
                    value = context.getString(R.string.event_type_2);
                    break;
                case TWO_WEEKS:
                    value = context.getString(R.string.event_type_3);
                    break;
                case MONTH:
                    value = context.getString(R.string.event_type_4);
                    break;
                case TWO_MONTHS:
                    value = context.getString(R.string.event_type_5);
                    break;
                default:
                    value = super.toString();
                    break;
            }
            return value;
        }

        public String toString() {
            String value;
            switch (this) {
                case NEVER:
                    value = "Never";
                    break;
                case DAY:
                    value = "Every day";
                    break;
                case WEEK:
                    value = "Every week";
                    break;
                case TWO_WEEKS:
                    value = "Every 2 weeks";
                    break;
                case MONTH:
                    value = "Every month";
                    break;
                case TWO_MONTHS:
                    value = "Every 2 months";
                    break;
                default:
                    value = super.toString();
                    break;
            }
            return value;
        }
    }

    /**
     * Orders by start time alone; two events with the same start compare as 0, so a stable sort
     * such as Collections.sort keeps their input order.
     */
    @Override
    public int compareTo(Event event) {
        return Long.compare(mDateStart, event.mDateStart);
    }
}
