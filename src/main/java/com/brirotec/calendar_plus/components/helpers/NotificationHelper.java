/*
 * Keeps each reminder's next fire time in the reminders table and arms a single alarm for the
 * earliest pending one. The update methods chain together: an event id or reminder id is loaded
 * from the database, the owning event is found, getScheduleTime computes the next occurrence, and
 * the result is either stored with the launch flag cleared or the reminder is marked launched.
 * startNextNotificationAlarm should run after such updates, since it reads only reminders whose
 * launch flag is 0 and picks the smallest schedule time. Reminders whose event no longer exists
 * are deleted while the next alarm is being chosen.
 */
package com.brirotec.calendar_plus.components.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.storage.database.Database;

import java.util.Calendar;

public class NotificationHelper {
    /**
     * One day in milliseconds. It is added to the repeat end minus 1 ms, so the 24 hours after
     * mRepeatEnd still count as inside the repeat range.
     */
    private static final long MILLIS_IN_DAY = 24 * 3600000L;

    private Context context;

    public NotificationHelper(Context aContext) {
        context = aContext;
    }

    /**
     * Recomputes every reminder of one event from scratch. The event row stores its reminder ids
     * as a comma-separated string; each part is trimmed and parsed. Unparsable parts are printed
     * and skipped, and the other ids still get processed.
     */
    public void updateEventScheduleTime(long eventId) {
        Database db = Database.getInstance(context);
        Cursor cursor = db.query("table_events", new String[]{"event_reminder_ids"}, "event_id" + "==" + eventId);
        if (cursor != null && cursor.moveToFirst()) {
            String reminderIds = cursor.getString(0);
            if (reminderIds != null && reminderIds.length() > 0) {
                String[] ids = reminderIds.split(",");
                for (String id : ids) {
                    try {
                        long reminderId = Long.parseLong(id.trim());
                        // Passing true discards the stored schedule time, so getScheduleTime takes
                        // its first-occurrence branch (event start minus offset) instead of the
                        // repeat branch.
                        updateScheduleTime(reminderId, true);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Builds a Reminder from its row and hands it on to the event lookup. Nothing happens if no
     * row has this id. With dropScheduleTime false, the stored schedule time is kept, and
     * getScheduleTime then advances a repeating reminder to its next occurrence.
     */
    public void updateScheduleTime(long reminderId, boolean dropScheduleTime) {
        Database db = Database.getInstance(context);
        Cursor rCursor = db.query("table_reminders", new String[]{"reminder_id", "reminder_time", "reminder_schedule_time", "reminder_launch_flag"}, "reminder_id" + "==" + reminderId);
        Reminder reminder = null;
        if (rCursor != null && rCursor.moveToFirst()) {
            reminder = new Reminder();
            reminder.id = reminderId;
            reminder.time = rCursor.getLong(1);
            reminder.scheduleTime = dropScheduleTime ? -1 : rCursor.getLong(2);
            // Setting wasScheduled lets getScheduleTime take its repeat branch whenever the
            // schedule time is positive. Without it, a positive schedule time yields -1.
            reminder.wasScheduled = true;
            updateScheduleTime(reminder);
        }
        if (rCursor != null) {
            rCursor.close();
        }
        if (reminder != null) {
            updateScheduleTime(reminder);
        }
    }

    /**
     * Finds the owning event by matching the reminder id with a space on each side inside the
     * event's reminder-id column. Only the first matching event row is used. When no event
     * matches, nothing is written.
     */
    public void updateScheduleTime(Reminder reminder) {
        StringBuilder builder = new StringBuilder();
        builder.append("event_reminder_ids").append(" LIKE '% ").append(reminder.id).append(" %'");
        Event event = null;
        Database db = Database.getInstance(context);
        Cursor cursor = db.query("table_events", new String[]{"event_id", "event_start", "event_end", "event_repeat", "event_repeat_start", "event_repeat_end"}, builder.toString());
        if (cursor != null && cursor.moveToFirst()) {
            event = new Event();
            event.mId = cursor.getLong(0);
            event.mDateStart = cursor.getLong(1);
            event.mDateEnd = cursor.getLong(2);
            // The repeat type is stored as the enum ordinal, so the column value must be a valid
            // index into Event.Repeat.values().
            event.mRepeatType = Event.Repeat.values()[cursor.getInt(3)];
            event.mRepeatStart = cursor.getLong(4);
            event.mRepeatEnd = cursor.getLong(5);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (event != null) {
            updateScheduleTime(event, reminder);
        }
    }

    /**
     * A positive time is stored and makes the reminder eligible for the next alarm. Zero or -1 (no
     * future occurrence) marks it launched instead, which keeps getNextEvent from picking it.
     */
    public void updateScheduleTime(Event event, Reminder reminder) {
        long newScheduleTime = getScheduleTime(event, reminder);
        Log.d("qwqw", "Reminder schedule: " + newScheduleTime + " Event date start: " + event.mDateStart);
        if (newScheduleTime > 0) {
            setScheduleTime(reminder, newScheduleTime);
        } else {
            Log.d("qwqw", "Reminder schedule: drop");
            dropLaunchedFlag(reminder.id);
        }
    }

    /**
     * Launch flag 1 excludes the reminder from getNextEvent's "reminder_launch_flag==0" query. The
     * relaunch flag is also reset to 0.
     */
    public void dropLaunchedFlag(long reminderId) {
        Database db = Database.getInstance(context);
        ContentValues cv = new ContentValues();
        cv.put("reminder_launch_flag", 1);
        cv.put("reminder_relaunch_flag", 0);
        db.update("table_reminders", "reminder_id" + "==" + reminderId, cv);
    }

    private void setScheduleTime(Reminder reminder, long newScheduleTime) {
        Database db = Database.getInstance(context);
        ContentValues cv = new ContentValues();
        cv.put("reminder_schedule_time", newScheduleTime);
        // Clearing the launch flag makes the new time visible to getNextEvent.
        cv.put("reminder_launch_flag", 0);
        db.update("table_reminders", "reminder_id" + "==" + reminder.id, cv);
    }

    /**
     * Returns the next fire time in epoch millis, or -1 when there is none. A reminder with no
     * stored schedule time fires at event start minus its offset: a 10:00 start with a 15-minute
     * offset gives 9:45, even if that is already past. A reminder that has a stored time but no
     * wasScheduled flag gets -1. Repeating events use the first occurrence if it is still ahead,
     * else -1 once the repeat end day has passed, else the first occurrence at or after now.
     * Repeat types other than the five listed return -1.
     */
    public static long getScheduleTime(Event event, Reminder reminder) {
        long time = System.currentTimeMillis();
        long newScheduleTime = -1;
        if (reminder.scheduleTime <= 0) {
            newScheduleTime = event.mDateStart - reminder.time;
        } else if (reminder.wasScheduled) {
            // positive: repeat period in millis, negative: repeat period in months
            long period;
            switch (event.mRepeatType) {
                case DAY:
                    period = MILLIS_IN_DAY;
                    break;
                case WEEK:
                    period = 7 * MILLIS_IN_DAY;
                    break;
                case TWO_WEEKS:
                    period = 14 * MILLIS_IN_DAY;
                    break;
                case MONTH:
                    period = -1;
                    break;
                case TWO_MONTHS:
                    period = -2;
                    break;
                default:
                    return -1;
            }
            long initScheduleTime = event.mDateStart - reminder.time;
            if (initScheduleTime > time) {
                newScheduleTime = initScheduleTime;
            } else if (event.mRepeatEnd + MILLIS_IN_DAY - 1 < time && event.mRepeatEnd > 0) {
                newScheduleTime = -1;
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(initScheduleTime);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                boolean isInfinite = event.mRepeatEnd < 0;
                // A repeat start later than the event start pushes the first candidate forward by
                // the same offset.
                long startFrom = Math.max(initScheduleTime, event.mRepeatStart - reminder.time);
                if (startFrom > time) {
                    newScheduleTime = startFrom;
                } else if (period <= 0) {
                    calendar.setTimeInMillis(initScheduleTime);
                    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    int monthToRepeat = (int) Math.abs(period);
                    newScheduleTime = initScheduleTime;
                    // Steps month by month from the first occurrence. The year cap bounds the loop
                    // for endless repeats. Calendar.add clamps the day: monthly from Jan 31 gives
                    // Feb 28 (skipped, because the maximum is less than 31), then Mar 28, which
                    // the set below restores to Mar 31.
                    while ((isInfinite || newScheduleTime < event.mRepeatEnd + MILLIS_IN_DAY - 1) && calendar.get(Calendar.YEAR) <= 2100) {
                        calendar.add(Calendar.MONTH, monthToRepeat);
                        // months without the event's day of month are skipped
                        int possibleDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        if (possibleDayOfMonth >= dayOfMonth) {
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            newScheduleTime = calendar.getTimeInMillis();
                            if (newScheduleTime >= time) {
                                return isInfinite || newScheduleTime <= event.mRepeatEnd + MILLIS_IN_DAY - 1 ? newScheduleTime : -1;
                            }
                        }
                    }
                    newScheduleTime = -1;
                } else {
                    // Number of whole periods needed to reach or pass now. For a daily repeat
                    // starting 2.5 days ago, ceil(2.5) = 3, so the result is startFrom plus 3
                    // days, which is 12 hours ahead.
                    int count = (int) Math.ceil((double) (time - startFrom) / (double) period);
                    if (count < 0) {
                        return -1;
                    }
                    newScheduleTime = startFrom + count * period;
                    if (!isInfinite && newScheduleTime > event.mRepeatEnd + MILLIS_IN_DAY - 1) {
                        newScheduleTime = -1;
                    }
                }
            }
        }
        return newScheduleTime;
    }

    /**
     * Arms one wake-up alarm for the earliest unlaunched reminder. Because the PendingIntent below
     * always uses the same request code and action, each call replaces the intent armed by the
     * previous one.
     */
    public void startNextNotificationAlarm() {
        Reminder reminder = getNextEvent();
        if (reminder == null) {
            Log.d("qwqw", "Reminder NO next event");
        } else {
            if (reminder.scheduleTime < System.currentTimeMillis()) {
                Log.d("qwqw", "Old event");
            }
            Log.d("qwqw", "Reminder schedule time: " + reminder.scheduleTime);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device. A time already in the past is delivered right away.
            am.set(AlarmManager.RTC_WAKEUP, reminder.scheduleTime, getAlarmintent(reminder.id));
        }
    }

    /**
     * Returns the unlaunched reminder with the smallest schedule time, or null if there is none. A
     * reminder that no event lists is deleted, widgets are notified, and the search repeats
     * recursively until a reminder with an event is found or none remain.
     */
    private Reminder getNextEvent() {
        Reminder reminder = null;
        StringBuilder selection = new StringBuilder();
        selection.append("reminder_launch_flag").append("==0");
        String[] projection = new String[]{"reminder_id", "reminder_schedule_time"};
        Database db = Database.getInstance(context);
        Cursor cursor = db.query("table_reminders", projection, selection.toString(), null, null, null, "reminder_schedule_time" + " ASC", null);
        if (cursor != null && cursor.moveToFirst()) {
            reminder = new Reminder();
            reminder.id = cursor.getLong(0);
            reminder.scheduleTime = cursor.getLong(1);
            cursor.close();
            selection = new StringBuilder();
            selection.append("event_reminder_ids").append(" LIKE '% ").append(reminder.id).append(" %'");
            Cursor cursorEv = db.query("table_events", new String[]{"event_id"}, selection.toString());
            if (cursorEv == null || !cursorEv.moveToFirst()) {
                // reminder without event: remove it and look for the next one
                if (cursorEv != null) cursorEv.close();
                db.delete("table_reminders", "reminder_id" + "==" + reminder.id);
                Database.notifyWidgets(context);
                reminder = getNextEvent();
            } else {
                cursorEv.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }
        return reminder;
    }

    private PendingIntent getAlarmintent(long reminderId) {
        Intent intent = new Intent("com.brirotec.calendarapp.action_notification_reseived");
        intent.putExtra("events_notification_id", reminderId);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code and intent,
        // so the extra always carries the latest reminder id.
        return PendingIntent.getBroadcast(context, 101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
