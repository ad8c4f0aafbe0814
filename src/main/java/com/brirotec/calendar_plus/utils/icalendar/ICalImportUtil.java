/*
 * Turns parsed iCalendar components into app Event objects and writes them to the local database.
 * Each getEventFrom converter takes an Object and returns null unless it is the matching ical4j
 * component. The converters share helpers for attendees, alarms, attachments and RRULE recurrence.
 * insertEventToDb stores an Event's reminders, attendees and attachments in their own tables first
 * and writes the returned row ids onto those objects. Only then does it build the event row, whose
 * id-list columns come from those objects. The minute, hour and day constants, in milliseconds,
 * set the units of the reminder label text.
 */
package com.brirotec.calendar_plus.utils.icalendar;

import android.content.ContentValues;
import android.content.Context;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.components.Attachment;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.components.helpers.NotificationHelper;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;

import java.io.File;
import java.util.ArrayList;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VFreeBusy;
import net.fortuna.ical4j.model.component.VJournal;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attach;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Trigger;

public class ICalImportUtil {

	private static final long MINUTE = 1000 * 60;
	private static final long HOUR = MINUTE * 60;
	private static final long DAY = HOUR * 24;

	/**
	 * A null list is ignored. The database instance is fetched once and shared by every insert in
	 * the loop.
	 */
	public static void insertEventsToDB(Context context, long calendarId, ArrayList<Event> eventsList) {
		if (eventsList == null) {
			return;
		}
		Database database = Database.getInstance(context);
		for (Event event : eventsList) {
			insertEventToDb(context, database, calendarId, event);
		}
	}
	/**
	 * Writes one event row into calendarId. The child rows must be inserted before the event row,
	 * because event_reminder_ids, event_attendee_ids and event_attachments_ids are built from the
	 * ids assigned in the three loops.
	 */
	public static void insertEventToDb(Context context, Database database, long calendarId, Event event) {
		if (event == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("event_title", event.mName);
		cv.put("event_calendar_id", calendarId);
		// All-day events store their start and end passed through Event's all-day helpers. Timed
		// events keep their raw millisecond values.
		if (event.mAllDay) {
			cv.put("event_start", Event.getAllDayEventStart(event.mDateStart));
			cv.put("event_end", Event.getAllDayEventEnd(event.mDateEnd));
		} else {
			cv.put("event_start", event.mDateStart);
			cv.put("event_end", event.mDateEnd);
		}
		cv.put("event_all_day_flag", event.mAllDay ? 1 : 0);
		// A negative result is treated as a failed insert, so the object keeps whatever id it had,
		// and that id is what the id strings below contain.
		for (Reminder reminder : event.mReminder) {
			long reminderId = insertReminderToDB(context, database, event, reminder);
			if (reminderId >= 0) {
				reminder.id = reminderId;
			}
		}
		for (Contact contact : event.mAttendees) {
			long attendeeId = insertAttendeeToDB(database, contact);
			if (attendeeId >= 0) {
				contact.id = attendeeId;
			}
		}
		for (Attachment attachment : event.mAttachments) {
			long attachmentId = insertAttachmentToDB(database, attachment);
			if (attachmentId >= 0) {
				attachment.id = attachmentId;
			}
		}
		cv.put("event_reminder_ids", event.getRemindersString());
		cv.put("event_attendee_ids", Event.getAttendeeString(event.mAttendees));
		cv.put("event_attachments_ids", Event.getAttachmentsString(event.mAttachments));
		cv.put("event_location", event.mLocation);
		cv.put("event_description", event.mDescription);
		cv.put("event_repeat", event.mRepeatType.ordinal());
		cv.put("event_repeat_start", event.mRepeatStart);
		cv.put("event_repeat_end", event.mRepeatEnd);
		cv.put("event_response_status", event.responseStatus);
		cv.put("event_visibility", event.mPrivacy.toString());
		cv.put("event_free_busy", event.mAvailability.toString());
		// Like a new event of the editor, organised by the linked account (null without one).
		cv.put("event_organizer_email", SyncUtil.getAccountEmail());
		// New rows are stored as not yet synced, with the insert time as their update time.
		cv.put("event_google_synced", 0);
		cv.put("event_google_update_time", System.currentTimeMillis());
		long id = database.insert("table_events", cv);
		// The guests are linked to the row too, as the editor, the lists and the sync read them.
		DBMethods.insertOrUpdateAttendeesStatus(database, id, event.mAttendees);
	}

	private static long insertAttachmentToDB(Database database, Attachment attachment) {
		ContentValues values = new ContentValues();
		values.put("attachment_name", attachment.filename);
		values.put("attachment_path", attachment.path);
		return database.insert("table_attachments", values);
	}

	private static long insertAttendeeToDB(Database database, Contact contact) {
		ContentValues values = new ContentValues();
		values.put("attendee_name", contact.name);
		values.put("attendee_mail", contact.email);
		values.put("attendee_telephone", contact.telephone);
		values.put("attendee_address", contact.address);
		return database.insert("table_attendies", values);
	}

	/**
	 * Computes the absolute fire time from the event and the reminder lead and also stores it on
	 * the reminder object. A fire time earlier than now gets launch flag 1, otherwise 0. The
	 * relaunch flag always starts at 0.
	 */
	private static long insertReminderToDB(Context context, Database database, Event event, Reminder reminder) {
		ContentValues values = new ContentValues();
		values.put("reminder_type", reminder.type.ordinal());
		values.put("reminder_time", reminder.time);
		values.put("reminder_time_string", getReminderValue(context, reminder));
		reminder.scheduleTime = NotificationHelper.getScheduleTime(event, reminder);
		values.put("reminder_schedule_time", reminder.scheduleTime);
		values.put("reminder_launch_flag", reminder.scheduleTime < System.currentTimeMillis() ? 1 : 0);
		values.put("reminder_relaunch_flag", 0);
		return database.insert("table_reminders", values);
	}

	/**
	 * Picks the largest unit the lead reaches, and integer division truncates. For example,
	 * 5,400,000 ms (90 minutes) is at least HOUR but under DAY, so it gives 5,400,000 / 3,600,000
	 * = 1 plus the hour string. Zero or negative leads fall into the minute branch, so 0 gives "0"
	 * plus the minute string.
	 */
	private static String getReminderValue(Context context, Reminder reminder) {
		long time = reminder.time;
		if (time < HOUR) {
			return time / MINUTE + " " + context.getString(R.string.reminder_type_custom_0);
		} else if (time < DAY) {
			return time / HOUR + " " + context.getString(R.string.reminder_type_custom_1);
		} else {
			return time / DAY + " " + context.getString(R.string.reminder_type_custom_2);
		}
	}

	/**
	 * Returns null for anything but a VEvent. A missing DTSTART becomes 0. The end comes from
	 * DTEND, else from DURATION added to the start (PT1H on a start of 0 gives 3,600,000), else it
	 * equals the start. A missing summary, description or location becomes an empty string.
	 */
	public static Event getEventFromVevent(Object o) {
		if (!(o instanceof VEvent)) {
			return null;
		}
		VEvent event = (VEvent) o;
		long dateStart = event.getStartDate() == null ? 0 : event.getStartDate().getDate().getTime();
		long dateEnd = dateStart;
		if (event.getEndDate() != null) {
			dateEnd = event.getEndDate().getDate().getTime();
		} else if (event.getDuration() != null) {
			dateEnd = event.getDuration().getDuration().getTime(new java.util.Date(dateStart)).getTime();
		}
		String summary = event.getSummary() == null ? "" : event.getSummary().getValue();
		String description = event.getDescription() == null ? "" : event.getDescription().getValue();
		String location = event.getLocation() == null ? "" : event.getLocation().getValue();

		Event evt = new Event();
		evt.mDateStart = dateStart;
		evt.mDateEnd = dateEnd;
		// The all-day flag is set only when the extension property holds "1" after trimming. An
		// absent property or any other value means a timed event.
		Property allDay = event.getProperty(ICalUtil.EXTENSION_ALL_DAY);
		evt.mAllDay = allDay == null ? false : allDay.getValue().trim().equals("1");
		evt.mName = summary;
		evt.mDescription = description;
		evt.mLocation = location;
		evt.mAttendees = parseAttendees(event);
		// Absolute alarm triggers are turned into leads before this start.
		evt.mReminder = parseAlarms(event.getAlarms(), dateStart);
		evt.mAttachments = parseAttachments(event);
		getRecurrence(evt, event);
		return evt;
	}

	/**
	 * Same mapping as for a VEvent, except the end is taken from DURATION first and from DUE only
	 * when there is no duration.
	 */
	public static Event getEventFromTodo(Object o) {
		if (!(o instanceof VToDo)) {
			return null;
		}
		VToDo event = (VToDo) o;
		long dateStart = event.getStartDate() == null ? 0 : event.getStartDate().getDate().getTime();
		long dateEnd = dateStart;
		if (event.getDuration() != null) {
			dateEnd = event.getDuration().getDuration().getTime(new java.util.Date(dateStart)).getTime();
		} else if (event.getDue() != null) {
			dateEnd = event.getDue().getDate().getTime();
		}
		String summary = event.getSummary() == null ? "" : event.getSummary().getValue();
		String description = event.getDescription() == null ? "" : event.getDescription().getValue();
		String location = event.getLocation() == null ? "" : event.getLocation().getValue();
		Event evt = new Event();
		evt.mDateStart = dateStart;
		evt.mDateEnd = dateEnd;
		Property allDay = event.getProperty(ICalUtil.EXTENSION_ALL_DAY);
		evt.mAllDay = allDay == null ? false : allDay.getValue().trim().equals("1");
		evt.mName = summary;
		evt.mDescription = description;
		evt.mLocation = location;
		evt.mAttendees = parseAttendees(event);
		evt.mReminder = parseAlarms(event.getAlarms(), dateStart);
		evt.mAttachments = parseAttachments(event);
		getRecurrence(evt, event);
		return evt;
	}

	/**
	 * Journals get no end, location or alarms here. The end equals the start, the location is
	 * empty and the reminders stay at the Event default.
	 */
	public static Event getEventFromJournal(Object o) {
		if (!(o instanceof VJournal)) {
			return null;
		}
		VJournal event = (VJournal) o;
		long dateStart = event.getStartDate() == null ? 0 : event.getStartDate().getDate().getTime();
		long dateEnd = dateStart;
		String summary = event.getSummary() == null ? "" : event.getSummary().getValue();
		String description = event.getDescription() == null ? "" : event.getDescription().getValue();
		Event evt = new Event();
		evt.mDateStart = dateStart;
		evt.mDateEnd = dateEnd;
		Property allDay = event.getProperty(ICalUtil.EXTENSION_ALL_DAY);
		evt.mAllDay = allDay == null ? false : allDay.getValue().trim().equals("1");
		evt.mName = summary;
		evt.mDescription = description;
		evt.mLocation = "";
		evt.mAttendees = parseAttendees(event);
		evt.mAttachments = parseAttachments(event);
		getRecurrence(evt, event);
		return evt;
	}

	/**
	 * Free/busy blocks get no name, reminders or attachments. COMMENT and URL are joined into the
	 * description, with a space only when both exist, so comment "Busy" and URL value u give "Busy
	 * u".
	 */
	public static Event getEventFromFreeBusy(Object o) {
		if (!(o instanceof VFreeBusy)) {
			return null;
		}
		VFreeBusy event = (VFreeBusy) o;
		long dateStart = event.getStartDate() == null ? 0 : event.getStartDate().getDate().getTime();
		long endDate = dateStart;
		if (event.getEndDate() != null) {
			endDate = event.getEndDate().getDate().getTime();
		} else if (event.getDuration() != null) {
			endDate = event.getDuration().getDuration().getTime(new java.util.Date(dateStart)).getTime();
		}
		Property commentProp = event.getProperty(Property.COMMENT);
		String description = commentProp == null ? "" : commentProp.getValue();
		if (event.getUrl() != null) {
			description = description + (description.length() > 0 ? " " : "") + event.getUrl().getValue();
		}
		Event evt = new Event();
		evt.mDateStart = dateStart;
		evt.mDateEnd = endDate;
		Property allDay = event.getProperty(ICalUtil.EXTENSION_ALL_DAY);
		evt.mAllDay = allDay == null ? false : allDay.getValue().trim().equals("1");
		evt.mDescription = description;
		evt.mLocation = "";
		evt.mAttendees = parseAttendees(event);
		getRecurrence(evt, event);
		return evt;
	}

	/**
	 * The repeat range defaults to the event's own start and end. Only RRULE sets a repeat type:
	 * DAILY, or WEEKLY and MONTHLY with interval 1 (or none given, read as -1) or 2. For any other rule the type stays as it
	 * was, but the repeat end is still replaced.
	 */
	private static void getRecurrence(Event evt, CalendarComponent event) {
		evt.mRepeatStart = evt.mDateStart;
		evt.mRepeatEnd = evt.mDateEnd;
		Property rruleProperty = event.getProperty(Property.RRULE);
		if (rruleProperty != null && rruleProperty instanceof RRule) {
			RRule rRule = (RRule) rruleProperty;
			Recur recur = rRule.getRecur();
			if (recur != null) {
				if (recur.getFrequency().equals(Recur.DAILY)) {
					evt.mRepeatType = Event.Repeat.DAY;
				} else if (recur.getFrequency().equals(Recur.WEEKLY)) {
					switch (recur.getInterval()) {
						case -1:
						case 1:
							evt.mRepeatType = Event.Repeat.WEEK;
							break;
						case 2:
							evt.mRepeatType = Event.Repeat.TWO_WEEKS;
							break;
					}
				} else if (recur.getFrequency().equals(Recur.MONTHLY)) {
					switch (recur.getInterval()) {
						case -1:
						case 1:
							evt.mRepeatType = Event.Repeat.MONTH;
							break;
						case 2:
							evt.mRepeatType = Event.Repeat.TWO_MONTHS;
							break;
					}
				}
				// Any RRULE with a Recur reaches this point, so the repeat end is overwritten even
				// when the frequency was not mapped. A rule without UNTIL, including one limited
				// only by COUNT, stores -1.
				if (recur.getUntil() != null) {
					evt.mRepeatEnd = recur.getUntil().getTime();
				} else {
					evt.mRepeatEnd = -1;
				}
			}
		}
	}

	/**
	 * Collects one Contact per ATTENDEE property and drops those parseAttendee rejects. An event
	 * without attendees yields an empty list, never null.
	 */
	private static ArrayList<Contact> parseAttendees(CalendarComponent event) {
		ArrayList<Contact> list = new ArrayList<Contact>();
		PropertyList propList = event.getProperties(Property.ATTENDEE);
		if (propList != null) {
			for (int i = 0; i < propList.size(); i ++) {
				Contact att = parseAttendee((Property) propList.get(i));
				if (att != null) {
					list.add(att);
				}
			}
		}
		return list;
	}

	private static Contact parseAttendee(Property attProp) {
		if (attProp == null) {
			return null;
		}
		Attendee attendee = (Attendee) attProp;
		Contact att = new Contact();
		att.name = optString(attProp, Parameter.CN);
		if (attendee.getCalAddress() != null) {
			String s = attendee.getCalAddress().toString();
			if (s.length() > 7) {
				// removing statement "mailto:" from string
				att.email = s.substring(7, s.length());
			}
		}
		if (att.name.length() > 0 || (att.email != null && att.email.length() > 0)) {
			return att;
		}
		return null;
	}

	/**
	 * Makes one Reminder per VALARM, in source order, and drops none. A null alarm list gives an
	 * empty list.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<Reminder> parseAlarms(ComponentList alarms, long eventStartDate) {
		ArrayList<Reminder> list = new ArrayList<Reminder>();
		if (alarms != null) {
			for (int i = 0; i < alarms.size(); i++) {
				Reminder alarm = parseAlarm((VAlarm) alarms.get(i), eventStartDate);
				list.add(alarm);
			}
		}
		return list;
	}

	/**
	 * EMAIL actions become email reminders. PROCEDURE actions become SMS only when their
	 * attachment URI equals CALENDAR_SMS_APPLICATION_INDICATOR, ignoring case. Every other action,
	 * such as DISPLAY or AUDIO, becomes an alert.
	 */
	private static Reminder parseAlarm(VAlarm valarm, long eventStartDate) {
		Reminder alarm = new Reminder();
		String actionType = valarm.getAction().getValue();
		Attach attach = valarm.getAttachment();
		if (actionType.equals(Action.EMAIL.getValue())) {
			alarm.type = Reminder.ReminderType.EMAIL;
		} else if (actionType.equals(Action.PROCEDURE.getValue()) && attach != null && attach.getUri().toString().equalsIgnoreCase(ICalUtil.CALENDAR_SMS_APPLICATION_INDICATOR)) {
			alarm.type = Reminder.ReminderType.SMS;
		} else {
			alarm.type = Reminder.ReminderType.ALERT;
		}
		long time = 0;
		Trigger trigger = valarm.getTrigger();
		if (trigger.getDuration() != null) {
			Dur duration = trigger.getDuration();
			// A negative duration is a lead before the start, so -PT15M gives 900,000.
			time = -duration.getTime(new Date(0)).getTime();
		} else if (trigger.getDateTime() != null) {
			// An absolute trigger becomes the gap before the start: a start of 10:00 and a trigger
			// of 09:30 give 1,800,000 ms. A trigger after the start gives a negative lead. With
			// neither trigger form the lead stays 0.
			time = eventStartDate - trigger.getDateTime().getTime();
		}
		alarm.time = time;
		return alarm;
	}

	/**
	 * Returns an empty list when there are no ATTACH properties. Attachments that parseAttachment
	 * rejects are skipped.
	 */
	private static ArrayList<Attachment> parseAttachments(CalendarComponent event) {
		ArrayList<Attachment> list = new ArrayList<Attachment>();
		PropertyList propList = event.getProperties(Property.ATTACH);
		if (propList != null) {
			for (int i = 0; i < propList.size(); i ++) {
				Attachment attach = parseAttachment((Property) propList.get(i));
				if (attach != null) {
					list.add(attach);
				}
			}
		}
		return list;
	}

	/**
	 * Inline binary content is handed to Attachment.getFromBytes. A URI is kept only if its path
	 * names an existing regular file on this device, and that file's name becomes the filename. A
	 * URI-less attachment, a missing file or an exception while checking the file returns null.
	 */
	private static Attachment parseAttachment(Property attachProp) {
		Attachment att = new Attachment();
		Attach attachment = (Attach) attachProp;
		if (attachment.getBinary() != null) {
			att.getFromBytes(attachment.getBinary());
		} else {
			if (attachment.getUri() != null) {
				att.path = attachment.getUri().getPath();
				try {
					File file = new File(att.path);
					if (file != null && file.exists() && file.isFile()) {
						att.filename = file.getName();
						return att;
					}
				} catch (Exception ex) {}
			}
			att = null;
		}
		return att;
	}

	/**
	 * Returns the parameter value, or "" when the parameter is absent, so callers can call
	 * length() on the result without a null check.
	 */
	private static String optString(Property property, String parameterName) {
		Parameter par = property.getParameter(parameterName);
		return par == null ? "" : par.getValue();
	}
}
