/*
 * Builds an iCalendar object with the ical4j library from one calendar's events, which are read
 * from the app database. getParsedCalendar stores the calendar id in a field. getAllEvents queries
 * the events table for that id, and getEventFromCursor maps each row by column position into an
 * Event. parseEvent turns each Event into a VEvent with times, text, an all-day flag as a custom
 * property, an optional recurrence rule, attachments, attendees and alarms built from reminders.
 * Because getAllEvents reads the calendarId field, that field must be set before the query runs.
 */
package com.brirotec.calendar_plus.utils.icalendar;

import android.content.Context;
import android.database.Cursor;

import com.brirotec.calendar_plus.components.Attachment;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.storage.database.Database;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attach;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.util.ParameterValidator;

public class ICalExportUtil {

	// Vars
	private Context context;
	/**
	 * Set by getParsedCalendar and read by getAllEvents to filter the query; it stays 0 until the
	 * first export.
	 */
	private long calendarId;

	/**
	 * Constructs new iCalendar export util
	 *
	 * @param context Context
	 */
	public ICalExportUtil(Context context) {
		this.context = context;
	}

	/**
	 * Parses calendar from db
	 *
	 * @param calendarIdIn		Calendar id
	 * @param includeAttendees	Include event attendees
	 */
	public Calendar getParsedCalendar(long calendarIdIn, boolean includeAttendees) {
		// This must come before getAllEvents, because the query reads this field rather than a
		// parameter.
		this.calendarId = calendarIdIn;
		Calendar calendar = new Calendar();
		// PRODID and VERSION are required calendar properties in iCalendar; CALSCALE states the
		// Gregorian calendar explicitly.
		calendar.getProperties().add(new ProdId("-//CalendarPlus//iCal4j 1.0//EN"));
		calendar.getProperties().add(Version.VERSION_2_0);
		calendar.getProperties().add(CalScale.GREGORIAN);
		ArrayList<Event> eventList = getAllEvents(includeAttendees);
		for (int i=0; i < eventList.size(); i++) {
			Event event = eventList.get(i);
			VEvent vEvent = parseEvent(event, i);
			calendar.getComponents().add(vEvent);
		}
		return calendar;
	}

	private VEvent parseEvent(Event event, int position) {
		PropertyList vparams = new PropertyList();
		// The UID is built from the event's row id, so event 12 gets "12@calendar_plus_android" in
		// every export, and no two events share one.
		vparams.add(new Uid(event.mId + "@calendar_plus_android"));
		// Start and end are epoch milliseconds and become timed values even for all-day events;
		// the all-day state goes only in the custom property added below.
		vparams.add(new DtStart(new DateTime(event.mDateStart)));
		vparams.add(new DtEnd(new DateTime(event.mDateEnd)));
		vparams.add(new Summary(event.mName));
		vparams.add(new Description(event.mDescription));
		vparams.add(new Location(event.mLocation));
		// The flag is written as text: true becomes "1" and false becomes "0".
		vparams.add(new AlldayPropery(event.mAllDay ? "1" : "0"));
		// DTSTAMP is the export time, so it differs between two exports of the same event.
		vparams.add(new DtStamp(new DateTime(System.currentTimeMillis())));
		getReccurence(vparams, event);
		// Add attachments
		ArrayList<Attach> attachList = parseAttachments(event.mAttachments);
		for (Attach attach : attachList) {
			vparams.add(attach);
		}
		// Add attendees
		ArrayList<Attendee> attendeeList = parseAttendees(event.mAttendees);
		for (Attendee attendee : attendeeList) {
			vparams.add(attendee);
		}
		// Alarms are sub-components rather than properties, so they are added to the built VEvent
		// instead of to vparams.
		VEvent vEvent = new VEvent(vparams);
		// Add alarms
		ArrayList<VAlarm> alarms =  parseAlarms(event.mReminder);
		for (VAlarm alarm : alarms) {
			vEvent.getAlarms().add(alarm);
		}
		return vEvent;
	}
	
	/**
	 * Adds an RRULE unless the event never repeats, mapping the repeat type to a frequency and
	 * interval; for example, TWO_WEEKS gives FREQ=WEEKLY;INTERVAL=2.
	 */
	private void getReccurence(PropertyList vparams, Event event) {
		if (event.mRepeatType != Event.Repeat.NEVER) {
			Recur recur = new Recur();
			switch (event.mRepeatType) {
				case DAY:
					recur.setFrequency("DAILY");
					recur.setInterval(1);
					break;
				case WEEK:
					recur.setFrequency("WEEKLY");
					recur.setInterval(1);
					break;
				case TWO_WEEKS:
					recur.setFrequency("WEEKLY");
					recur.setInterval(2);
					break;
				case MONTH:
					recur.setFrequency("MONTHLY");
					recur.setInterval(1);
					break;
				case TWO_MONTHS:
					recur.setFrequency("MONTHLY");
					recur.setInterval(2);
					break;
			}
			// A stored end of 0 or less means no end date, so no UNTIL is set and the rule repeats
			// without limit.
			if (event.mRepeatEnd > 0) {
				recur.setUntil(new DateTime(event.mRepeatEnd));
			}
			RRule rRule = new RRule(recur);
			vparams.add(rRule);
		}
	}

	/**
	 * A null list gives an empty result, and attachments that parseAttachment rejects are dropped
	 * rather than failing the export.
	 */
	private ArrayList<Attach> parseAttachments(ArrayList<Attachment> attachments) {
		ArrayList<Attach> attachList = new ArrayList<Attach>();
		if (attachments != null) {
			for (Attachment attachment : attachments) {
				Attach attach = parseAttachment(attachment);
				if (attach != null) {
					attachList.add(attach);
				}
			}
		}
		return attachList;
	}

	private Attach parseAttachment(Attachment attachment) {
		Attach attach = null;
		// A null or empty path gives null. A path that is not a valid URI also gives null, because
		// the exception is swallowed; for example, a path containing a space fails URI parsing.
		if (attachment.path != null && attachment.path.length() > 0) {
			try {
				attach = new Attach(new URI(attachment.path));
			} catch (URISyntaxException e) {

			}
		}
		return attach;
	}

	private ArrayList<Attendee> parseAttendees(ArrayList<Contact> contacts) {
		ArrayList<Attendee> attendees = new ArrayList<Attendee>();
		if (contacts != null) {
			for (Contact contact : contacts) {
				Attendee attendee = parseAttendee(contact);
				if (attendee != null) {
					attendees.add(attendee);
				}
			}
		}
		return attendees;
	}

	/**
	 * An attendee is built when either an email or a name is present and is null when both are
	 * missing; with a name only, it has a CN but no address.
	 */
	private Attendee parseAttendee(Contact contact) {
		Attendee attendee = null;
		if ((contact.email != null && contact.email.length() > 0) ||
			(contact.name != null && contact.name.length() > 0)) {
			attendee = new Attendee();
			if (contact.email != null && contact.email.length() > 0) {
				// An address that is not a valid URI is left out, as a bad attachment path is.
				try {
					attendee.setCalAddress(new URI("MAILTO:" + contact.email));
				} catch (URISyntaxException e) {

				}
			}
			if (contact.name != null && contact.name.length() > 0) {
				attendee.getParameters().add(new Cn(contact.name));
			}
		}
		return attendee;
	}

	/**
	 * Mirrors parseAttachments: null input gives an empty list and null alarms are skipped.
	 */
	private ArrayList<VAlarm> parseAlarms(ArrayList<Reminder> reminders) {
		ArrayList<VAlarm> list = new ArrayList<VAlarm>();
		if (reminders != null) {
			for (Reminder reminder : reminders) {
				VAlarm alarm = parseAlarm(reminder);
				if (alarm != null) {
					list.add(alarm);
				}
			}
		}
		return list;
	}

	private VAlarm parseAlarm(Reminder reminder) {
		long offset = reminder.time;
		// The trigger duration runs from the offset back to epoch 0, so it is the lead before the
		// start, negated. For example, 900000 gives -PT15M.
		VAlarm alarm = new VAlarm(new Dur(new DateTime(offset), new DateTime(0L)));
		// Each type gets the properties iCalendar requires for its action: EMAIL needs a summary,
		// a description and at least one attendee, DISPLAY needs a description, and PROCEDURE
		// needs an attachment. A type not matched here keeps only the trigger.
		switch (reminder.type) {
			case EMAIL:
				alarm.getProperties().add(Action.EMAIL);
				alarm.getProperties().add(new Summary("Alarm"));
				alarm.getProperties().add(new Description("Alarm"));
				try {
					alarm.getProperties().add(new Attendee(new URI("mailto:noreply@noreply.com")));
				} catch (URISyntaxException e) {

				}
				break;
			case ALERT:
				alarm.getProperties().add(Action.DISPLAY);
				alarm.getProperties().add(new Description("Alarm"));
				break;
			case SMS:
				alarm.getProperties().add(Action.PROCEDURE);
				try {
					// The fixed URI is the attachment the PROCEDURE action points to, and it marks
					// the alarm as an SMS reminder.
					alarm.getProperties().add(new Attach(new URI("ftp://android.application/application_sms")));
				} catch (URISyntaxException e) {

				}
				break;
		}
		return alarm;
	}

	/**
	 * Returns all events
	 *
	 * @param includeContacts	Include event attendees
	 * @return ArrayList<Event>
	 */
	private ArrayList<Event> getAllEvents(boolean includeContacts) {
		Cursor cursor;
		ArrayList<Event> eventsList = new ArrayList<Event>();
		Database db = Database.getInstance(context);

		// The selection is built by concatenation; calendarId is a long, so it always forms a
		// numeric comparison.
		cursor = db.query("table_events",
				"event_calendar_id" + "=="
				+ calendarId);

		// When the query returns no rows, moveToFirst is false and an empty list is returned; the
		// cursor is closed whether or not rows were read.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Event event = getEventFromCursor(cursor, includeContacts);
				eventsList.add(event);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return eventsList;
	}

	/**
	 * Returns an event object filled with data from a cursor
	 *
	 * @param cursor Cursor
	 * @param includeAttendees	Include event attendees
	 * @return Event
	 */
	private Event getEventFromCursor(Cursor cursor, boolean includeAttendees) {
		// Columns are read by fixed index, so these positions must match the column order of
		// table_events.
		Event event = new Event();
		event.mId = cursor.getLong(0);
		event.mName = cursor.getString(2);
		event.mDateStart = cursor.getLong(3);
		event.mDateEnd = cursor.getLong(4);
		event.mAllDay = (cursor.getInt(5) > 0);
		event.mLocation = cursor.getString(8);
		event.mDescription = cursor.getString(9);
		// The repeat type is stored as the enum's ordinal, so reordering Repeat constants changes
		// how stored rows are read, and an out-of-range number throws
		// ArrayIndexOutOfBoundsException.
		event.mRepeatType = Event.Repeat.values()[cursor.getInt(10)];
		event.mRepeatStart = cursor.getLong(11);
		event.mRepeatEnd = cursor.getLong(12);
		// Attendees load only when requested, while attachments and reminders always load from
		// their own string columns.
		if (includeAttendees) {
			event.setAttendees(context, cursor.getString(7));
		}
		event.setAttachments(context, cursor.getString(13));
		event.setReminders(context, cursor.getString(6));
		return event;
	}

	/**
	 * A non-standard X- property that carries the all-day flag as plain text and defaults to "0"
	 * when built without a value.
	 */
	private static class AlldayPropery extends Property {

		private String value = "0";

		public AlldayPropery() {
			super("X-FUNAMBOL-ALLDAY", PropertyFactoryImpl.getInstance());
		}

		/**
		 * @param aValue a valid representation of the all-day value.
		 */
		public AlldayPropery(final String aValue) {
			super("X-FUNAMBOL-ALLDAY", PropertyFactoryImpl.getInstance());
			setValue(aValue);
		}
		/**
		 * @param aList a list of parameters for this property
		 * @param aValue a valid representation of the all-day value.
		 */
		public AlldayPropery(final ParameterList aList, final String aValue) {
			super("X-FUNAMBOL-ALLDAY", aList, PropertyFactoryImpl.getInstance());
			setValue(aValue);
		}

		/**
		 * Validates the state of this object.
		 * @exception ValidationException where the state of this object is illegal
		 * @see net.fortuna.ical4j.model.Property#validate()
		 */
		public final void validate() throws ValidationException {
			// Only the parameter counts are checked, allowing at most one ALTREP and one LANGUAGE;
			// the value string itself is never validated.
			ParameterValidator.getInstance().assertOneOrLess("ALTREP", this.getParameters());
			ParameterValidator.getInstance().assertOneOrLess("LANGUAGE", getParameters());
		}

		/**
		 * @param aValue a valid String representation of this property value.
		 */
		public final void setValue(final String aValue) {
			this.value = aValue;
		}

		/**
		 * @return Returns the value.
		 */
		public final String getValue() {
			return this.value;
		}
	}
}
