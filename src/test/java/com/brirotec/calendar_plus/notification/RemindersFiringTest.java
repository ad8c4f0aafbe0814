package com.brirotec.calendar_plus.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.FullscreenNotification;
import com.brirotec.calendar_plus.components.Attachment;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.components.Reminder.ReminderType;
import com.brirotec.calendar_plus.components.helpers.NotificationHelper;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.DateUtils;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** Reminders firing: status-bar and full-screen alarms, e-mail and SMS to attendees, retry on network. */
@RunWith(RobolectricTestRunner.class)
public class RemindersFiringTest {

    private static final long MIN = 60000L, DAY = 24 * 60 * MIN;
    private static final String SOUND = "content://media/internal/audio/media/7";

    private Context app;
    private Settings settings;
    private Database db;
    private LocalCalendar calendar;
    private ServerSocket smtp;
    private final LinkedBlockingQueue<String> mails = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        Robo.inlineTasks();
        app = Robo.app();
        settings = Robo.app().getSettings();
        db = Database.getInstance(app);
        // The database handle is static and outlives each test's application: start empty.
        for (String table : new String[]{"table_events", "table_reminders", "table_calendars", "table_attendies", "table_attachments"}) {
            db.delete(table, null);
        }
        ContentValues cal = new ContentValues();
        cal.put("catlendar_name", "Work");
        cal.put("catlendar_color", 0xff3366cc);
        cal.put("catlendar_selected", true);
        calendar = new LocalCalendar(db.insert("table_calendars", cal), "Work", 0xff3366cc);
    }

    @After
    public void tearDown() throws Exception {
        if (smtp != null) smtp.close();
        System.clearProperty("gmail.smtp.host");
        System.clearProperty("gmail.smtp.port");
    }

    @Test
    public void alertShowsNotificationAndRearmsRepeatingEvent() throws Exception {
        settings.setInt("vibration_mode", 2);
        settings.setString("ringtone_location", SOUND);
        long start = System.currentTimeMillis() - 60 * MIN;
        Reminder alert = reminder(ReminderType.ALERT, 10 * MIN);
        save("Standup", start, Event.Repeat.DAY, null, null, alert);
        assertEquals(start - 10 * MIN, am().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, am().peekNextScheduledAlarm().type);

        fire();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Standup", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Standup notes", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse(SOUND), n.sound);
        assertArrayEquals(new long[]{0, 1000, 1000, 1000}, n.vibrate);
        // Tapping it opens the event in the editor.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        EditEventActivity editor = Robo.start(EditEventActivity.class, tap);
        assertEquals("Standup", ((TextView) editor.findViewById(R.id.edit_event_name)).getText().toString());

        // The daily event's reminder is due again tomorrow, and that alarm is armed.
        long next = start - 10 * MIN + DAY;
        assertEquals(next, reminderLong(alert, "reminder_schedule_time"));
        assertEquals(0, reminderLong(alert, "reminder_launch_flag"));
        assertEquals(next, am().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void scheduleTimeFollowsEachRepeatType() {
        long now = System.currentTimeMillis();
        Reminder fresh = reminder(ReminderType.ALERT, 10 * MIN);
        assertEquals(now - 10 * MIN, NotificationHelper.getScheduleTime(event(now, Event.Repeat.NEVER, -1), fresh));
        // Reminders that already fired: the next occurrence at or after now, or -1.
        Reminder fired = reminder(ReminderType.ALERT, 0);
        fired.scheduleTime = now - MIN;
        fired.wasScheduled = true;
        assertEquals(-1, NotificationHelper.getScheduleTime(event(now - 2 * DAY, Event.Repeat.NEVER, -1), fired));
        long start = now - 3 * DAY + 60 * MIN;
        assertEquals(start + 3 * DAY, NotificationHelper.getScheduleTime(event(start, Event.Repeat.DAY, -1), fired));
        assertEquals(-1, NotificationHelper.getScheduleTime(event(start, Event.Repeat.DAY, now - 2 * DAY), fired));
        assertEquals(now + DAY, NotificationHelper.getScheduleTime(event(now - 6 * DAY, Event.Repeat.WEEK, -1), fired));
        assertEquals(now + 4 * DAY, NotificationHelper.getScheduleTime(event(now - 10 * DAY, Event.Repeat.TWO_WEEKS, -1), fired));
        assertEquals(now + DAY, NotificationHelper.getScheduleTime(event(now + DAY, Event.Repeat.WEEK, -1), fired));
        // Monthly: the same day of the month and time of day; from the 1st two months ago.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        first.add(Calendar.MONTH, -2);
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar expect = (Calendar) first.clone();
        expect.add(Calendar.MONTH, 3);
        assertEquals(expect.getTimeInMillis(), NotificationHelper.getScheduleTime(event(first.getTimeInMillis(), Event.Repeat.MONTH, -1), fired));
        expect.add(Calendar.MONTH, 1);
        assertEquals(expect.getTimeInMillis(), NotificationHelper.getScheduleTime(event(first.getTimeInMillis(), Event.Repeat.TWO_MONTHS, -1), fired));
        // A monthly series ending today, its last time already passed: none after the end.
        assertEquals(-1, NotificationHelper.getScheduleTime(event(first.getTimeInMillis(), Event.Repeat.MONTH, DateUtils.getDayStart(now)), fired));
    }

    @Test
    public void fullscreenAlarmListsDueEventsAndSnoozesThem() throws Exception {
        settings.setInt("notification_mode", 1);
        settings.setString("ringtone_location", SOUND);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)), new ShadowMediaPlayer.MediaInfo());
        long now = System.currentTimeMillis();
        Reminder[] due = {reminder(ReminderType.ALERT, 10 * MIN), reminder(ReminderType.ALERT, 10 * MIN)};
        save("Standup", now + 5 * MIN, Event.Repeat.NEVER, null, null, due[0]);
        save("Review", now + 8 * MIN, Event.Repeat.NEVER, null, null, due[1]);
        save("Lunch", now + 60 * MIN, Event.Repeat.NEVER, null, null, reminder(ReminderType.ALERT, 10 * MIN));

        fire();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity screen = Robo.startNext();

        assertTrue(screen instanceof FullscreenNotification);
        List<String> texts = Robo.texts(screen.findViewById(R.id.alert_events_list));
        assertEquals(Arrays.asList(hours(now + 5 * MIN), "Standup", hours(now + 8 * MIN), "Review"), texts);
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(app, Uri.parse(SOUND)), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        screen.findViewById(R.id.alert_snooze_all).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.keyboard).getVisibility());
        long tapped = System.currentTimeMillis();
        screen.findViewById(R.id.snooze_10_min).performClick();
        Robo.idle();

        long done = System.currentTimeMillis();
        assertTrue(screen.isFinishing());
        long again = reminderLong(due[0], "reminder_schedule_time");
        assertTrue(again >= tapped + 10 * MIN && again <= done + 10 * MIN);
        for (Reminder r : due) {
            assertEquals(again, reminderLong(r, "reminder_schedule_time"));
            assertEquals(0, reminderLong(r, "reminder_launch_flag"));
        }
        assertEquals(again, am().peekNextScheduledAlarm().triggerAtTime);

        // Tapping one event's row snoozes only that event's reminder.
        Activity one = Robo.start(FullscreenNotification.class, screen.getIntent());
        ((android.widget.ListView) one.findViewById(R.id.alert_events_list)).getChildAt(1).performClick();
        one.findViewById(R.id.snooze_5_min).performClick();
        assertEquals(again, reminderLong(due[0], "reminder_schedule_time"));
        assertTrue(reminderLong(due[1], "reminder_schedule_time") < again);
    }

    @Test
    public void dismissAllRemovesTheFiredReminders() throws Exception {
        settings.setInt("notification_mode", 1);
        long now = System.currentTimeMillis();
        Reminder alert = reminder(ReminderType.ALERT, 10 * MIN);
        long id = save("Standup", now + 5 * MIN, Event.Repeat.NEVER, null, null, alert);
        save("Lunch", now + 60 * MIN, Event.Repeat.NEVER, null, null, reminder(ReminderType.ALERT, 10 * MIN));
        fire();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity screen = Robo.startNext();

        screen.findViewById(R.id.alert_dismiss_all).performClick();
        Robo.idle();

        assertTrue(screen.isFinishing());
        assertEquals(-1, reminderLong(alert, "reminder_id"));
        assertEquals("", eventString(id, "event_reminder_ids"));
        // Only the other event's reminder is left to ring.
        assertEquals(now + 50 * MIN, am().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void emailAndSmsRemindersReachTheAttendees() throws Exception {
        startSmtp(true);
        smsService();
        settings.setString("gmail_login", "me@example.org");
        settings.setString("gmail_token", "tok123");
        List<Contact> guests = Arrays.asList(contact("Ann", "ann@example.org", "+15550001"), contact("Bob", "bob@example.org", "+15550002"));
        File file = new File(app.getFilesDir(), "agenda.txt");
        try (FileWriter w = new FileWriter(file)) {
            w.write("1. budget");
        }
        Attachment agenda = new Attachment();
        agenda.filename = "agenda.txt";
        agenda.path = file.getPath();
        agenda.id = DBMethods.insertOrUpdateAttachment(db, agenda);
        long now = System.currentTimeMillis();
        long id = save("Budget", now + 30 * MIN, Event.Repeat.NEVER, guests, agenda,
                reminder(ReminderType.EMAIL, 40 * MIN), reminder(ReminderType.SMS, 35 * MIN));

        fire();
        String session = takeMail();
        assertTrue(session, session.contains("RCPT TO:<ann@example.org>\nRCPT TO:<bob@example.org>\n"));
        String auth = session.substring(session.indexOf("AUTH XOAUTH2 ") + 13, session.indexOf("\nMAIL FROM:<me@example.org>"));
        assertEquals("user=me@example.org\u0001auth=Bearer tok123\u0001\u0001", new String(Base64.getDecoder().decode(auth), "UTF-8"));
        String data = session.substring(session.indexOf("DATA\n") + 5, session.lastIndexOf("\n.\n"));
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data.getBytes("UTF-8")));
        assertEquals("Event reminder: Budget", mail.getSubject());
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        String text = "Budget: Budget notes, Room 4\n";
        assertTrue(parts.getBodyPart(0).getContent().toString().startsWith(text));
        assertEquals("agenda.txt", parts.getBodyPart(1).getFileName());
        assertEquals("1. budget", parts.getBodyPart(1).getContent());

        // Over two days, the text gives the start and the end.
        ContentValues longer = new ContentValues();
        longer.put("event_end", now + 30 * MIN + 2 * DAY);
        db.update("table_events", "event_id==" + id, longer);
        fire();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550002", sms.getDestinationAddress());
        SimpleDateFormat f = new SimpleDateFormat("EEE dd, HH:mm");
        assertEquals(text + f.format(new Date(now + 30 * MIN)) + " - " + f.format(new Date(now + 30 * MIN + 2 * DAY)), sms.getText());
    }

    @Test
    public void failedMailWaitsForTheNetwork() throws Exception {
        startSmtp(true);
        smtp.close();
        Reminder mail = reminder(ReminderType.EMAIL, 40 * MIN);
        settings.setString("gmail_login", "me@example.org");
        settings.setString("gmail_token", "tok123");
        save("Budget", System.currentTimeMillis() + 30 * MIN, Event.Repeat.NEVER,
                Arrays.asList(contact("Ann", "ann@example.org", null)), null, mail);
        fire();
        assertEquals(1, reminderLong(mail, "reminder_relaunch_flag"));

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robo.idle();
        assertNull(shadowOf(Robo.app()).getNextStartedService());

        startSmtp(true);
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robo.idle();
        runService();
        assertTrue(takeMail().contains("Subject: Event reminder: Budget"));
        assertEquals(0, reminderLong(mail, "reminder_relaunch_flag"));
    }

    @Test
    public void refusedSignInIsNotRetried() throws Exception {
        startSmtp(false);
        Reminder mail = reminder(ReminderType.EMAIL, 40 * MIN);
        settings.setString("gmail_login", "me@example.org");
        settings.setString("gmail_token", "expired");
        save("Budget", System.currentTimeMillis() + 30 * MIN, Event.Repeat.NEVER,
                Arrays.asList(contact("Ann", "ann@example.org", null)), null, mail);
        fire();
        String session = takeMail();
        assertTrue(session, session.startsWith("EHLO") && session.contains("AUTH XOAUTH2") && !session.contains("DATA"));
        assertEquals(0, reminderLong(mail, "reminder_relaunch_flag"));
    }

    // ---- helpers ----

    private ShadowAlarmManager am() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static Reminder reminder(ReminderType type, long before) {
        Reminder r = new Reminder();
        r.type = type;
        r.time = before;
        return r;
    }

    private static Event event(long start, Event.Repeat repeat, long repeatEnd) {
        Event e = new Event(1, start, start + 60 * MIN, "Event");
        e.mRepeatType = repeat;
        e.mRepeatStart = start;
        e.mRepeatEnd = repeatEnd;
        return e;
    }

    private Contact contact(String name, String email, String phone) {
        Contact c = new Contact();
        c.name = name;
        c.email = email;
        c.telephone = phone;
        c.id = DBMethods.insertOrUpdateContact(db, c);
        return c;
    }

    /** Stores a new one-hour event as the editor does (reminders first, then the event) and returns its id. */
    private long save(String title, long start, Event.Repeat repeat, List<Contact> attendees, Attachment attachment, Reminder... reminders) {
        Event e = new Event(-1, start, start + 60 * MIN, title);
        e.isNew = true;
        e.mCalendar = calendar;
        e.mDescription = title + " notes";
        e.mLocation = "Room 4";
        e.mRepeatType = repeat;
        e.mRepeatStart = start;
        e.mRepeatEnd = -1;
        for (Reminder r : reminders) {
            r.id = DBMethods.insertOrUpdateReminder(db, r);
            e.mReminder.add(r);
        }
        if (attendees != null) e.mAttendees.addAll(attendees);
        if (attachment != null) e.mAttachments.add(attachment);
        SyncUtil.saveEvent(e, app);
        Cursor c = db.query("table_events", "event_title==?", new String[]{title});
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex("event_id"));
        c.close();
        return id;
    }

    /** The recorded alarm goes off: its broadcast reaches the receiver, which starts the service. */
    private void fire() throws Exception {
        am().getNextScheduledAlarm().operation.send();
        Robo.idle();
        runService();
    }

    private void runService() {
        Intent started = shadowOf(Robo.app()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        Robo.idle();
    }

    private long reminderLong(Reminder r, String column) {
        Cursor c = db.query("table_reminders", "reminder_id==" + r.id);
        long value = c.moveToFirst() ? c.getLong(c.getColumnIndex(column)) : -1;
        c.close();
        return value;
    }

    private String eventString(long id, String column) {
        Cursor c = db.query("table_events", "event_id==" + id);
        c.moveToFirst();
        String value = c.getString(c.getColumnIndex(column));
        c.close();
        return value;
    }

    private static String hours(long start) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        return f.format(new Date(start)) + "-" + f.format(new Date(start + 60 * MIN));
    }

    /** A small SMTP server on loopback: signs in over XOAUTH2 (or refuses) and keeps each session's lines. */
    private void startSmtp(boolean acceptSignIn) throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        smtp = server;
        System.setProperty("gmail.smtp.host", "127.0.0.1");
        System.setProperty("gmail.smtp.port", String.valueOf(server.getLocalPort()));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    OutputStream out = s.getOutputStream();
                    StringBuilder session = new StringBuilder();
                    out.write("220 localhost\r\n".getBytes());
                    boolean data = false;
                    for (String line; (line = in.readLine()) != null; ) {
                        session.append(line).append('\n');
                        String reply = "250 ok";
                        if (data) {
                            data = !line.equals(".");
                            reply = data ? null : "250 queued";
                        } else if (line.startsWith("EHLO")) {
                            reply = "250-localhost\r\n250 AUTH XOAUTH2";
                        } else if (line.startsWith("AUTH")) {
                            reply = acceptSignIn ? "235 accepted" : "535 bad token";
                        } else if (line.startsWith("DATA")) {
                            data = true;
                            reply = "354 go on";
                        } else if (line.startsWith("QUIT")) {
                            reply = "221 bye";
                        }
                        if (reply != null) out.write((reply + "\r\n").getBytes());
                    }
                    mails.put(session.toString());
                } catch (Exception e) {
                    // the server was closed, or the client left
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private String takeMail() throws InterruptedException {
        String session = mails.poll(5, TimeUnit.SECONDS);
        assertNotNull("no mail session", session);
        return session;
    }

    /** SmsManager asks the phone's SMS service which subscription sends; this one answers 1. */
    private static void smsService() {
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("getPreferredSmsSubscription")) return 1;
                    if (type == IBinder.class) return new Binder();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
                });
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
        ShadowServiceManager.setServiceAvailability("isms", true);
    }
}
