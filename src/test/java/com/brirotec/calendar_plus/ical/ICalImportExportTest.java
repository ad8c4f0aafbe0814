/*
 * Exercises the .ics import and export screens and ICalUtil under Robolectric against the app
 * database, which setUp empties table by table. Import files are written to external storage with
 * write, calendars are inserted with calendar, and results are read back as space-joined strings
 * through rows. The import test covers file listing, a missing calendar choice, and the fields,
 * reminders, repeats, attendees and attachments stored. The export test covers an empty database,
 * saving to storage and handing the file to mail. The round trip exports one calendar and parses
 * the file into another.
 */
package com.brirotec.calendar_plus.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.LocalCalendarChooser;
import com.brirotec.calendar_plus.activities.setting.ExportCalendarActivity;
import com.brirotec.calendar_plus.activities.setting.ImportCalendarActivity;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.icalendar.ICalImportUtil;
import com.brirotec.calendar_plus.utils.icalendar.ICalUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Import of .ics files from external storage, and export of a calendar to one. */
@RunWith(RobolectricTestRunner.class)
public class ICalImportExportTest {

    private Database db;

    @Before
    public void setUp() {
        Robo.inlineTasks();
        db = Database.getInstance(Robo.app());
        // The database instance is static and outlives a test.
        for (String table : new String[]{"table_events", "table_calendars", "table_reminders", "table_attendies", "table_attachments"}) {
            db.delete(table, null);
        }
    }

    /**
     * Inserts a calendar row with only a name and a colour and returns its new id, which tests use
     * as event_calendar_id.
     */
    private long calendar(String name) {
        ContentValues cv = new ContentValues();
        cv.put("catlendar_name", name);
        cv.put("catlendar_color", 0xff00aa00);
        return db.insert("table_calendars", cv);
    }

    /** The rows of a table matching where, each as "col=value" strings of the given columns. */
    private List<String> rows(String table, String where, String... columns) {
        // Each row becomes its column values joined by single spaces, without column names; a null
        // value appends the text null, which the import test expects for an untitled row.
        List<String> out = new ArrayList<>();
        Cursor c = db.query(table, columns, where);
        while (c.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                sb.append(i == 0 ? "" : " ").append(c.getString(i));
            }
            out.add(sb.toString());
        }
        c.close();
        return out;
    }

    /**
     * Creates the directory and its parents as needed; FileWriter replaces any existing file of
     * that name.
     */
    private static File write(File dir, String name, String body) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(body);
        }
        return f;
    }

    /**
     * Writes two .ics files and a text file to external storage, ticks trip.ics alone, and imports
     * it into Home. Pressing Import before the file search ends, or before a calendar is chosen,
     * must import nothing. The test then checks the stored events, reminders, the next alarm,
     * attendees and attachments.
     */
    @Test
    public void importListsFilesAndStoresEventsInTheChosenCalendar() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // photo.jpg exists so the ATTACH line in trip.ics points at a real file.
        File photo = write(storage, "photo.jpg", "jpg");
        // trip.ics holds three VEVENTs, a VTODO and a VFREEBUSY, each stored as an event row
        // below; it sits in Download, so the search must look below the storage root.
        write(new File(storage, "Download"), "trip.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//t//EN\r\n"
                + "BEGIN:VEVENT\r\nUID:1\r\nDTSTART:20300105T100000Z\r\nDTEND:20300105T110000Z\r\nSUMMARY:Dentist\r\n"
                + "LOCATION:Main St\r\nATTENDEE;CN=Ann:mailto:ann@example.org\r\nATTACH:file://" + photo.getAbsolutePath() + "\r\n"
                + "BEGIN:VALARM\r\nACTION:EMAIL\r\nSUMMARY:a\r\nDESCRIPTION:a\r\nATTENDEE:mailto:x@example.org\r\nTRIGGER:-PT2H\r\nEND:VALARM\r\n"
                + "END:VEVENT\r\nBEGIN:VEVENT\r\nUID:3\r\nDTSTART:20300106T120000Z\r\nDTEND:20300106T130000Z\r\nSUMMARY:Lunch\r\n"
                + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:a\r\nTRIGGER;VALUE=DATE-TIME:20300106T110000Z\r\nEND:VALARM\r\n"
                + "END:VEVENT\r\nBEGIN:VEVENT\r\nUID:4\r\nDTSTART:20300107T090000Z\r\nDURATION:PT1H\r\nRRULE:FREQ=WEEKLY\r\nSUMMARY:Swim\r\n"
                + "END:VEVENT\r\nBEGIN:VTODO\r\nUID:5\r\nDTSTART:20300108T090000Z\r\nDURATION:PT2H\r\nRRULE:FREQ=MONTHLY\r\nSUMMARY:Report\r\n"
                + "END:VTODO\r\nBEGIN:VFREEBUSY\r\nUID:6\r\nDTSTART:20300109T090000Z\r\nDURATION:PT30M\r\nEND:VFREEBUSY\r\nEND:VCALENDAR\r\n");
        // old.ics is listed but left unticked, so its event is never imported.
        write(storage, "old.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//t//EN\r\n"
                + "BEGIN:VEVENT\r\nUID:2\r\nDTSTART:20300101T100000Z\r\nSUMMARY:Old\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        write(storage, "notes.txt", "no calendar");
        // Other is inserted ahead of Home, so the chosen calendar is not the first row.
        calendar("Other");
        long home = calendar("Home");

        // While the file search still runs, Import closes the screen as with nothing ticked.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ImportCalendarActivity early = Robo.start(ImportCalendarActivity.class, new Intent());
        early.findViewById(R.id.import_button).performClick();
        assertTrue(early.isFinishing());
        // Task handling is set up again before the next screen starts, so its file search runs.
        Robo.inlineTasks();

        ImportCalendarActivity screen = Robo.start(ImportCalendarActivity.class, new Intent());
        List<String> shown = Robo.texts(screen.findViewById(R.id.list));
        assertTrue(shown.toString(), shown.contains("trip.ics"));
        assertTrue(shown.contains("old.ics"));
        assertFalse(shown.contains("notes.txt"));
        // Tick trip.ics alone (the first file found starts ticked).
        ListView list = screen.findViewById(R.id.list);
        // Clicks each row whose checkbox state differs from whether it shows trip.ics, leaving
        // trip.ics as the only ticked file; rows without calendar_name are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.calendar_name);
            if (name != null && ((CheckBox) row.findViewById(R.id.calendar_checkbox)).isChecked() != name.getText().toString().equals("trip.ics")) {
                row.performClick();
                // The list is measured and laid out again after every click, so later getChildAt
                // calls see the current rows.
                list.measure(0, 0);
                list.layout(0, 0, 480, 2000);
            }
        }

        // No calendar chosen yet: nothing is imported.
        screen.findViewById(R.id.import_button).performClick();
        Robo.idle();
        assertEquals(screen.getString(R.string.activity_import_toast_nocalendar), ShadowToast.getTextOfLatestToast());
        assertTrue(rows("table_events", null, "event_id").isEmpty());

        screen.findViewById(R.id.calendar_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(LocalCalendarChooser.class.getName(), chooser.getComponent().getClassName());
        // The chooser's answer is fed back with calendar_id set to home and result code 0; the
        // list then shows Home.
        shadowOf(screen).receiveResult(chooser, 0, new Intent().putExtra("calendar_id", home));
        assertTrue(Robo.texts(screen.findViewById(R.id.list)).contains("Home"));
        screen.findViewById(R.id.import_button).performClick();
        Robo.idle();
        // The success toast appends the imported file name after a space.
        assertEquals(screen.getString(R.string.activity_import_toast_success) + " trip.ics", ShadowToast.getTextOfLatestToast());

        // Dentist's stored start and end are one hour apart, matching its DTSTART and DTEND.
        // Fields the file does not give come out as needsAction, Default and Busy.
        assertEquals(List.of(home + " Dentist 1893837600000 1893841200000 Main St needsAction Default Busy"),
                rows("table_events", "event_title=='Dentist'", "event_calendar_id", "event_title", "event_start", "event_end",
                        "event_location", "event_response_status", "event_visibility", "event_free_busy"));
        // -PT2H and an absolute trigger an hour ahead are leads before the start, scheduled there;
        // the earlier one is armed.
        assertEquals(List.of(Reminder.ReminderType.EMAIL.ordinal() + " 7200000 " + (1893837600000L - 7200000L),
                        Reminder.ReminderType.ALERT.ordinal() + " 3600000 " + (1893931200000L - 3600000L)),
                rows("table_reminders", null, "reminder_type", "reminder_time", "reminder_schedule_time"));
        // A DURATION runs from the start's own time; a rule without INTERVAL repeats every week or month.
        assertEquals(List.of("Swim 1894006800000 1894010400000 " + Event.Repeat.WEEK.ordinal(),
                        "Report 1894093200000 1894100400000 " + Event.Repeat.MONTH.ordinal(), "null 1894179600000 1894181400000 0"),
                rows("table_events", "event_start>1893931200000", "event_title", "event_start", "event_end", "event_repeat"));
        android.app.AlarmManager alarms = Robo.app().getSystemService(android.app.AlarmManager.class);
        // The next alarm is the Dentist email at 1893837600000 - 7200000, earlier than Lunch's
        // 1893931200000 - 3600000.
        assertEquals(1893837600000L - 7200000L, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // The VALARM's ATTENDEE adds no row; only the event's guest with CN=Ann does.
        assertEquals(List.of("Ann ann@example.org"), rows("table_attendies", null, "attendee_name", "attendee_mail"));
        // rows returns strings, so the id is parsed back before getEventById loads the event with
        // its attendees.
        long dentist = Long.parseLong(rows("table_events", "event_title=='Dentist'", "event_id").get(0));
        assertEquals("Ann", DBMethods.getEventById(Robo.app(), dentist).mAttendees.get(0).name);
        assertEquals(List.of("photo.jpg " + photo.getAbsolutePath()), rows("table_attachments", null, "attachment_name", "attachment_path"));
    }

    @Test
    public void exportSavesTheCalendarAndHandsItToMail() throws Exception {
        // With no calendar at all the screen still opens, and exporting tells there is nothing.
        ExportCalendarActivity empty = Robo.start(ExportCalendarActivity.class, new Intent());
        empty.findViewById(R.id.export_sd).performClick();
        Robo.idle();
        assertEquals(empty.getString(R.string.activity_export_toast_empty), ShadowToast.getTextOfLatestToast());

        calendar("Home");
        long work = calendar("Work");
        Event meeting = new Event(-1, 1893837600000L, 1893841200000L, "Review");
        meeting.mLocation = "Main St";
        Reminder alert = new Reminder();
        // 30 * 60000 ms is thirty minutes, expected in the file as TRIGGER:-PT30M.
        alert.time = 30 * 60000L;
        meeting.mReminder.add(alert);
        ICalImportUtil.insertEventToDb(Robo.app(), db, work, meeting);
        ExportCalendarActivity screen = Robo.start(ExportCalendarActivity.class, new Intent());
        // The second calendar row.
        screen.findViewById(R.id.list).measure(0, 0);
        // Measured and laid out so getChildAt(1) returns a row; the file prefix check below
        // expects that row to be Work.
        screen.findViewById(R.id.list).layout(0, 0, 480, 800);
        ((android.widget.ListView) screen.findViewById(R.id.list)).getChildAt(1).performClick();
        screen.findViewById(R.id.export_sd).performClick();
        Robo.idle();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        String prefix = screen.getString(R.string.activity_export_toast_export_ok) + " ";
        assertTrue(toast, toast.startsWith(prefix + new File(Environment.getExternalStorageDirectory(), "CalendarPlus/Work")));
        // The saved file's path is whatever follows the prefix in the toast.
        File saved = new File(toast.substring(prefix.length()));
        String ics = new String(java.nio.file.Files.readAllBytes(saved.toPath()));
        assertTrue(ics, ics.contains("SUMMARY:Review") && ics.contains("LOCATION:Main St") && ics.contains("TRIGGER:-PT30M"));

        screen.findViewById(R.id.export_email).performClick();
        Robo.idle();
        Intent mail = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Work", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_STREAM holds a Uri whose path names a file starting with Work.
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(file.getPath()).getName().startsWith("Work"));
    }

    @Test
    public void roundTripKeepsTitleTimesPlaceAllDayRepeatAndReminders() throws Exception {
        long from = calendar("From");
        long to = calendar("To");
        Event trip = new Event(-1, 1893837600000L, 1893841200000L, "Trip");
        trip.mAllDay = true;
        trip.mLocation = "Harbour";
        trip.mRepeatType = Event.Repeat.TWO_WEEKS;
        trip.mRepeatStart = trip.mDateStart;
        trip.mRepeatEnd = 1896516000000L;
        // Leads of 15 minutes, one day and zero in milliseconds, paired by index with ALERT, EMAIL
        // and SMS.
        long[] times = {15 * 60000L, 24 * 3600000L, 0};
        Reminder.ReminderType[] types = {Reminder.ReminderType.ALERT, Reminder.ReminderType.EMAIL, Reminder.ReminderType.SMS};
        for (int i = 0; i < 3; i++) {
            Reminder r = new Reminder();
            r.type = types[i];
            r.time = times[i];
            trip.mReminder.add(r);
        }
        ICalImportUtil.insertEventToDb(Robo.app(), db, from, trip);
        Event daily = new Event(-1, 1893924000000L, 1893927600000L, "Standup");
        daily.mRepeatType = Event.Repeat.DAY;
        // event_repeat_end is among the compared columns, so this -1 must come back unchanged from
        // the file.
        daily.mRepeatEnd = -1;
        ICalImportUtil.insertEventToDb(Robo.app(), db, from, daily);

        ICalUtil util = new ICalUtil(Robo.app());
        // The file must not be null before it is parsed into To.
        File file = util.saveCalendar(false, from);
        assertNotNull(file);
        util.parseCalendar(Robo.app(), file, to);

        String[] cols = {"event_title", "event_start", "event_end", "event_location", "event_all_day_flag", "event_repeat", "event_repeat_end"};
        List<String> copied = rows("table_events", "event_calendar_id==" + to, cols);
        assertEquals(2, copied.size());
        // Rows compare in query order as whole strings, so every listed field must survive the
        // file unchanged, including the all-day flag and the repeat end.
        assertEquals(rows("table_events", "event_calendar_id==" + from, cols), copied);
        Cursor c = db.query("table_events", new String[]{"event_reminder_ids"}, "event_calendar_id==" + to + " AND event_title=='Trip'");
        c.moveToFirst();
        Event back = new Event();
        // setReminders rebuilds the reminder list from the stored event_reminder_ids text.
        back.setReminders(Robo.app(), c.getString(0));
        c.close();
        List<String> reminders = new ArrayList<>();
        for (Reminder r : back.mReminder) {
            reminders.add(r.type.name() + " " + r.time);
        }
        assertEquals(List.of("ALERT 900000", "EMAIL 86400000", "SMS 0"), reminders);

        // The copies, exported from "To", share no UID with the events of "From".
        List<String> uids = new ArrayList<>();
        for (File f : new File[]{file, util.saveCalendar(false, to)}) {
            // Each match takes the rest of a UID line; trim drops the carriage return left by the
            // CRLF line ending.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\nUID:(.*)").matcher(new String(java.nio.file.Files.readAllBytes(f.toPath())));
            while (m.find()) {
                uids.add(m.group(1).trim());
            }
        }
        // Two files with two events each give four UIDs; four distinct values mean no copy reused
        // a UID from From and no two events in one file share one.
        assertEquals(uids.toString(), 4, new java.util.HashSet<>(uids).size());
    }
}
