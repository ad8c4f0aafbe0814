/*
 * Turns due reminders into user-facing notices: a status bar or fullscreen alert, an email or an
 * SMS. Each start command either handles the single reminder id carried by the alarm, or replays
 * every reminder whose relaunch flag is set when the wifi extra arrives. For each id,
 * startNotification reads the reminder and event rows from the shared Database, and
 * scheduleNotification dispatches on the reminder type. Flags in table_reminders tie the passes
 * together: the launch flag stops the fullscreen path from collecting a reminder twice, and the
 * relaunch flag marks email reminders for replay. The service stops itself after each command,
 * while mail sending and the delayed fullscreen launch run on afterwards.
 */
package com.brirotec.calendar_plus.notification;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.FullscreenNotification;
import com.brirotec.calendar_plus.components.Attachment;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.components.helpers.NotificationHelper;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.Database;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.auth.AuthenticationException;

import ru.telepuzinator.gmaillibrary.GmailOauthSender;

/**
 * <p> Service that prepares message information and creates notification </p>
 */
public class NotificationService extends Service {

	/**
	 * AlarmReceiver compares incoming actions to this string without regard to case.
	 */
	public static final String ACTION_RECEIVED = "com.brirotec.calendarapp.action_notification_reseived";
	public static final String EXTRA_NOTIFICATION_ID = "events_notification_id";
	/**
	 * Only the presence of this extra matters; its value is never read.
	 */
	public static final String EXTRA_WIFI = "com.brirotec.calendarapp.action_wifi_state_on";

	// vibration length in case of medium length vibration
	private static final long VIBRO_LENGTH = 1000;

	/**
	 * A new helper is created on every start command, so it holds no state between commands.
	 */
	private NotificationHelper helper;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("qwqw","onStartCommand notification");
		if (intent != null) {
			helper = new NotificationHelper(getApplicationContext());
			if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {

				// If the extra holds a non-long value, -1 is used; no row then matches, and the id
				// goes to dropLaunchedFlag.
				long id = intent.getLongExtra(EXTRA_NOTIFICATION_ID, -1);
				startNotification(id);
				
				helper.startNextNotificationAlarm();
				
			} else if (intent.hasExtra(EXTRA_WIFI)) {
				//heavy notifications are delayed, retrieve them and start
				ArrayList<Long> reminders = getDelayedReminders();
				for (Long id:reminders) {
					startNotification(id);
				}
				// With no delayed reminders the helper is not called at all.
				if (reminders.size() > 0) {
					helper.startNextNotificationAlarm();
				}
			}
		} 

		// Do not create service with system.
		stopSelf();
		
		// The system will not recreate the service with a null intent if it is killed.
		return START_NOT_STICKY;
	}

	private ArrayList<Long> getDelayedReminders() {
		Database db = Database.getInstance(getApplicationContext());
		ArrayList<Long> reminderIds = new ArrayList<Long>();
		// Only rows with relaunch flag 1 are replayed; MailSenderTask sets that flag after a
		// failed send.
		Cursor delayReminders = db.query("table_reminders", new String[] { "reminder_id" }, "reminder_relaunch_flag" + "==1");
		
		// An empty result makes moveToFirst false, and an empty list is returned.
		if(delayReminders != null && delayReminders.moveToFirst()) {
			do {
				reminderIds.add(delayReminders.getLong(0));
			} while (delayReminders.moveToNext());
		}
		if (delayReminders != null) {
			delayReminders.close();
		}
		return reminderIds;
	}

	private void startNotification(long reminderId) {
		Log.d("qwqw","startNotification: " + reminderId);
		
		Reminder reminder = null;
		Event event = null;
		
		Database db = Database.getInstance(getApplicationContext());
		StringBuilder query = new StringBuilder();
		// Event rows store reminder ids separated by spaces, so id 5 matches " 5 " but not " 15 ".
		// Only the first matching event is used.
		query.append("event_reminder_ids").append(" LIKE '% ").append(reminderId).append(" %'");
		
		//extract all info from db
		Cursor reminderCur = db.query("table_reminders", "reminder_id" + "==" + reminderId);
		// Columns are read by position (1 type, 2 offset, 4 time, 5 scheduled, 6 relaunch), so the
		// table layout must keep that order.
		if (reminderCur != null && reminderCur.moveToFirst()) {
			reminder = new Reminder();
			
			reminder.id = reminderId;
			int typeOrdinal = reminderCur.getInt(1);
			// An ordinal outside the enum discards the reminder, which sends this id down the
			// dropLaunchedFlag branch.
			if (typeOrdinal >= 0 && typeOrdinal < Reminder.ReminderType.values().length) {
				reminder.type = Reminder.ReminderType.values()[typeOrdinal];
				reminder.time = reminderCur.getLong(2);
				reminder.scheduleTime = reminderCur.getLong(4);
				//check reminder_scheduled state
				reminder.wasScheduled = reminderCur.getInt(5) > 0;
				//check reminder_relaunch_flag
				reminder.scheduleFailed = reminderCur.getInt(6) > 0;
			} else {
				reminder = null;
			}
		}
		if (reminderCur != null) {
			reminderCur.close();
		}

		Cursor cursor = db.query("table_events", new String[] {
				"event_id", "event_title",
				"event_description", "event_location",
				"event_start", "event_end" }, query.toString());

		if (cursor != null && cursor.moveToFirst()) {
			event = new Event();
			event.mId = cursor.getLong(0);
			event.mName = cursor.getString(1);
			event.mDescription = cursor.getString(2);
			event.mLocation = cursor.getString(3);
			event.mDateStart = cursor.getLong(4);
			event.mDateEnd = cursor.getLong(5);
		}
		if (cursor != null) {
			cursor.close();
		}
		
		if (event != null && reminder != null) {
			// Sending happens only on the first launch or after a recorded failure, so a replay
			// does not repeat a notice that already went out. For EMAIL, the flags are cleared
			// here before the background send finishes.
			if (!reminder.wasScheduled || reminder.scheduleFailed) {
				scheduleNotification(getApplicationContext(), event, reminder);
				reminder.wasScheduled = true;
				reminder.scheduleFailed = false;
			}
			// Called for every reminder whose event was found, including those where nothing was
			// sent.
			helper.updateScheduleTime(reminder);
			
		} else {
			// Reached when either row is missing or the reminder type was invalid.
			helper.dropLaunchedFlag(reminderId);
		}
	}

	/**
	 * <p> Forms intent with event information and sets new alarm for event reminder if needed for repeating events </p>
	 * @param context
	 * @param event
	 * @param reminder 
	 */
	private void scheduleNotification(Context context, Event event, Reminder reminder) {
		Log.d("qwqw","scheduleNotification");
		// ALERT shows a notification; EMAIL and SMS go to the event's attendees.
		switch (reminder.type) {
		case ALERT:
			NotificationCenter notification;
			// Mode 0, which is also the default, gives a status bar notice; any other value gives
			// the fullscreen screen.
			int mode = CalendarApp.getInstance().getSettings().getInt("notification_mode", 0);
			if (mode == 0) {
				notification = getStatusbarNotification(context, event, reminder);
				notification.show();
			} else {
				// The fullscreen path ignores this event and gathers every due ALERT reminder from
				// the database.
				sendFullscreenNotification(context);
			}
			break;
		case EMAIL:
			sendEmailNotification(context, event, reminder.id);
			break;
		case SMS:
			sendSmsNotification(context, event);
			break;
		default:
			break;
		}
	}

	private void sendFullscreenNotification(Context context) {
		Database db = Database.getInstance(context);
		
		ArrayList<Event> eventsList = new ArrayList<>();
		
		StringBuilder query = new StringBuilder();
		Event event;
		Reminder reminder;

		// Selects ALERT reminders that have not been launched and whose schedule time is now or
		// earlier. The type is matched by ordinal, the same encoding read in startNotification.
		query.append("reminder_launch_flag").append("==0 AND ")
				.append("reminder_type").append("==")
				.append(Reminder.ReminderType.ALERT.ordinal()).append(" AND ")
				.append("reminder_schedule_time").append(" <= ")
				.append(System.currentTimeMillis());

		String[] columns = { "reminder_id", "reminder_schedule_time" };
		String[] columnsEvent = { "event_id", "event_start", "event_end", "event_calendar_id", "event_title" };
		
		Cursor reminders = db.query("table_reminders", columns, query.toString());
		if (reminders != null && reminders.moveToFirst()) {
			// extract all related events and calendar info
			do {
				reminder = new Reminder();
				reminder.id = reminders.getLong(0);
				reminder.scheduleTime = reminders.getLong(1);
				// The builder is reused for each query, so it is cleared before every new clause.
				query.delete(0, query.length());
				query.append("event_reminder_ids" + " LIKE '% ").append(reminder.id).append(" %'");
				Cursor cursor = db.query("table_events", columnsEvent, query.toString());
				if (cursor != null && cursor.moveToFirst()) {
					event = new Event();
					event.mId = cursor.getLong(0);
					event.mDateStart = cursor.getLong(1);
					event.mDateEnd = cursor.getLong(2);
					event.mName = cursor.getString(4);
					long calId = cursor.getLong(3);
					query.delete(0, query.length());
					query.append("catlendar_id" + "==").append(calId);
					Cursor cal = db.query("table_calendars", new String[] { "catlendar_color" }, query.toString());
					// An event is collected only if its calendar row exists; otherwise it is
					// neither shown nor flagged.
					if (cal != null && cal.moveToFirst()) {
						LocalCalendar calendar = new LocalCalendar();
						calendar.id = calId;
						calendar.color = cal.getInt(0);
						event.mCalendar = calendar;
						event.mReminder.add(reminder);
						eventsList.add(event);
					}
					if (cal != null) cal.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			} while (reminders.moveToNext());
		}
		if (reminders != null) reminders.close();

		//set launch_flag
		ContentValues cv = new ContentValues();
		// Flagging every collected reminder as launched keeps the next fullscreen pass from
		// collecting them again.
		cv.put("reminder_launch_flag", 1);
		Reminder rem;
		for (Event ev : eventsList) {
			// Each collected event had its reminder added in the loop above, and the first
			// reminder in its list is the one flagged.
			rem = ev.mReminder.get(0);
			db.update("table_reminders", "reminder_id" + "==" + rem.id, cv);
		}

		// When shouldShow is false, no screen opens, but the reminders have already been flagged
		// as launched.
		if (FullscreenNotification.shouldShow) {	
			final Intent i = new Intent(context, FullscreenNotification.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The list goes in as a Serializable extra, so Event must be serializable when the
			// intent is packed.
			i.putExtra("extra_events", eventsList);
			// The Handler binds to the looper of the calling thread; onStartCommand runs on the
			// main thread, so the activity starts there after 1000 ms.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startActivity(i);
				}
			}, 1000);
		}
	}

	/**
	 * <p> Initialises the NotificationCenter with corresponding event information </p>
	 * @param context
	 * @param event
	 * @return
	 */
	private static NotificationCenter getStatusbarNotification(Context context, Event event, Reminder reminder) {
		Settings settings = CalendarApp.getInstance().getSettings();
		
		NotificationCenter notificaton = new NotificationCenter(context);
		Intent i = new Intent(context, EditEventActivity.class);
		i.putExtra("editing_event", event.mId);

		String sound = settings.getString("ringtone_location", null);
		
		int reminderVibroOption = settings.getInt("vibration_mode", 0);
		long vibro[] = null;
		
		// The arrays alternate pause and vibrate lengths in ms. Option 1 vibrates once for 1 s;
		// option 2 vibrates 1 s, pauses 1 s, then vibrates 1 s; any other value leaves vibro null.
		switch (reminderVibroOption) {
		case 1:
			vibro = new long[]{0, VIBRO_LENGTH};
			break;
		case 2:
			vibro = new long[]{0, VIBRO_LENGTH, VIBRO_LENGTH, VIBRO_LENGTH};
			break;
		default:
		}

		// The reminder id is cast to int to serve as the notification id, so a long id such as
		// 4294967297 becomes 1.
		notificaton.setNotifId((int)reminder.id)
				   .initNotification(i, R.drawable.ic_launcher, event.mName, event.mDescription, true, null, event.mName)
				   .setVibro(vibro)
				   .setSound(sound);
		
		return notificaton;
	}
	
	/**
	 * <p> Extracts information from database and sends Email to the event attendees </p>
	 * @param context
	 * @param event
	 */
	private void sendEmailNotification(Context context, Event event, long reminderId) {
		
		StringBuilder recipients;
		
		// Loads the attendee and attachment id strings for the event and passes them to the
		// event's setters before the recipient list is built.
		getAttendeesForEvent(context, event);
		
		Settings settings = CalendarApp.getInstance().getSettings();

		String mailsender = settings.getString("gmail_login", null);
		String token = settings.getString("gmail_token", null);
		
		if (mailsender != null && token != null) {
			// A null event name becomes a single space in the subject.
			String title = "Event reminder: " + (event.mName == null ? " " : event.mName);
			
			String message = event.mName + ": " + event.mDescription + ", " + event.mLocation + "\n" + getEventDate(context, event);
			
			recipients = new StringBuilder();
			
			String recipientEmail;
			for (Contact contact : event.mAttendees) {
				recipientEmail = contact.email;
				
				if(recipientEmail!=null && recipientEmail.length() > 0) {
					if(recipients.length() > 0) {
						recipients.append(",");
					}
					recipients.append(recipientEmail);
				}
			}
			
			// Send message via gmail sender to all attendees with an email
			if (recipients.length() > 0) {
				// The reminder id goes to the task so that a failed send can change that
				// reminder's relaunch flag.
				new MailSenderTask(context, reminderId, mailsender, token, title, message, event.mAttachments,
                                   recipients.toString()).execute();
			}
		}
	}
	
	/**
	 * <p> Sends sms to event's Attendees </p>
	 * @param event
	 */
	private void sendSmsNotification(Context context, Event event) {
		Log.d("qwqw","Sms message: start");
		getAttendeesForEvent(context, event);
		
		String message = event.mName + ": " + event.mDescription + ", " + event.mLocation + "\n" + getEventDate(context, event);
		
		String phoneNumber;
		if(event.mAttendees.size() >0) {
			for (Contact contact : event.mAttendees) {
				phoneNumber = contact.telephone;
				// Each attendee gets a separate send; empty or null numbers are filtered out in
				// sendPhoneNumberNotification.
				sendPhoneNumberNotification(message, phoneNumber);
			}
		}
	}
	
	/**
	 * <p> determines whether there is any sms text that has to be sent, and sends message to phone number </p>
	 * @param message - sms text
	 * @param phoneNumber
	 */
	private void sendPhoneNumberNotification(String message, String phoneNumber) {
		if (phoneNumber != null && phoneNumber.length() > 0) {
			try {
				SmsManager sms = SmsManager.getDefault();
				// divideMessage splits the text into SMS-sized parts, and only the first part is
				// sent, so longer text is cut off.
				sms.sendTextMessage(phoneNumber, null, sms.divideMessage(message).get(0), null, null);
			} catch (Exception e) {
				// Failures are caught for each number, so one bad number does not stop the others.
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * <p> Creates notification event date </p>
	 * @param context
	 * @param event
	 * @return String event date
	 */
	private String getEventDate(Context context, Event event) {
		
		String date;

		Locale currentLocale = context.getResources().getConfiguration().locale;
		
		// The leading space separates the output from the weekday name placed before it. These
		// formatters use the default locale, while the display names use the configured locale.
		SimpleDateFormat fullDateFormat = new SimpleDateFormat(" dd, HH:mm");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(event.mDateStart);
		Date start = cal.getTime();
		// E.g. a start on Monday the 5th at 12:00 gives "Mon 05, 12:00".
		date = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocale) + fullDateFormat.format(start);
		
		int dayStart = cal.get(Calendar.DAY_OF_MONTH); 
		int monthStart = cal.get(Calendar.MONTH); 
		int yearStart = cal.get(Calendar.YEAR); 
		
		boolean isOneDate = false;
		
		// cal now holds the end time; in the multi-day branch it still does, so cal.getTime()
		// there gives the end.
		cal.setTimeInMillis(event.mDateEnd);
		
		isOneDate = dayStart == cal.get(Calendar.DAY_OF_MONTH)
				 && monthStart == cal.get(Calendar.MONTH) 
				 && yearStart == cal.get(Calendar.YEAR); 
		
		if (isOneDate) {
			// Hour:minutes - hour:minutes
			cal.setTimeInMillis(event.mDateStart);
			// A same-day event from 12:00 to 13:30 on a Monday in March gives "Monday, Mar, 12:00
			// - 13:30", without the day of the month.
			date = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, currentLocale)
				   + ", " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, currentLocale) 
				   + ", " + timeFormat.format(start);
			
			cal.setTimeInMillis(event.mDateEnd);
			Date end = cal.getTime();
			date += " - " + timeFormat.format(end);
		} else {
			// start - end, each as date and day of week (Mon 05, 12:00 - Wed 07, 12:00)
			Date end = cal.getTime();
			date += " - " + cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocale) + fullDateFormat.format(end);
		}
		
		return date;
	}
	
	
	/**
	 * <p> Tries to update attendees Contacts </p>
	 * @param context
	 * @param event
	 */
	private void getAttendeesForEvent(Context context, Event event) {
		Database db = Database.getInstance(context);
		
		//Load attendees and attachments of the event
		Cursor cursor = db.query("table_events", 
				new String[] { "event_attendee_ids", "event_attachments_ids" }, "event_id" + "==" + event.mId);
		
		if (cursor != null && cursor.moveToFirst()) {
            // Column 0 holds the attendee ids and column 1 the attachment ids, in the order
            // requested above.
            event.setAttendees(context, cursor.getString(0));
            event.setAttachments(context, cursor.getString(1));
		}
		if (cursor != null) cursor.close();
	}
	
	/**
	 * Sends the mail off the main thread; onPostExecute then runs on the main thread and updates
	 * the reminder's relaunch flag if the send failed.
	 */
	private class MailSenderTask extends AsyncTask<Void, Void, Boolean> {

		private Context context;
		private String mailsender;
		private String mailToken;
		private String title;
		private String message;
		private String recipients;
		private final long reminderId;
		private ArrayList<Attachment> attachments;

		private MailSenderTask(Context context, long id, String mailsender, String token, String title, String message, ArrayList<Attachment> attachments, String recipients) {
			
			this.context = context;
			this.reminderId = id;
			this.mailsender = mailsender;
			this.mailToken = token;
			this.title = title;
			this.message = message;
			this.recipients = recipients;
			this.attachments = attachments;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			GmailOauthSender sender = new GmailOauthSender();
			// An AuthenticationException leaves this true, so the relaunch flag is not touched for
			// that case.
			boolean success = true;
			// Stays null when the event has no attachments, and null is what sendMail receives
			// then.
			File toAttach[] = null;
			
			try {
				if (attachments != null && attachments.size() > 0) {
					toAttach = new File[attachments.size()];
					for (int i = 0; i < attachments.size(); i++) { 
						toAttach[i] = new File(attachments.get(i).path);
					}
				}
				sender.sendMail(title, message, mailsender, mailToken, recipients, toAttach);
			} catch (AuthenticationException e){
				// authentication errors are not retried
			} catch (Exception e) {
				// Any other exception counts as a failure and causes the flag change in
				// onPostExecute.
				success = false;
				Log.i("TAG", "error: ", e);
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			//If sending failed: toggle the relaunch flag
			if (!result) {
				ContentValues cv = new ContentValues();
				Database db = Database.getInstance(context);
				Cursor cursor = db.query("table_reminders",
						new String[] { "reminder_relaunch_flag" },
						"reminder_id" + "==" + reminderId);
				if (cursor != null && cursor.moveToFirst()) {
					
					// Flag 0 becomes 1, which queues the reminder for the next wifi replay; flag 1
					// becomes 0, so a second failure after a replay stops further replays.
					if (cursor.getInt(0) > 0) {
						cv.put("reminder_relaunch_flag", 0);
					} else {
						cv.put("reminder_relaunch_flag", 1);
					}
					db.update("table_reminders", "reminder_id" + "==" + reminderId, cv);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
