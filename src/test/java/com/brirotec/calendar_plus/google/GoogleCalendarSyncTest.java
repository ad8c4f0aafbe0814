/*
 * Drives the settings, account picker, editor and week screens under Robolectric to check two
 * things: linking a device Google account, and two-way event sync with a CalendarServer started
 * fresh before every test. setUp points the app's google_calendar_root_url setting at that server
 * and registers ME as a com.google account, so the picker has it to offer. tearDown stops the
 * server and closes the static database handle. Most tests first call link, then change events on
 * the phone through the editor or on the server through google(). They then press the sync row and
 * read both sides back through eventId, count and remoteTitles.
 */
package com.brirotec.calendar_plus.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.activities.setting.SettingsActivity;
import com.brirotec.calendar_plus.activities.setting.SettingsGoogleCalActivity;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;

import googleapis.CalendarServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Linking a Google account and two-way sync, against the Calendar API stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarSyncTest {

    /**
     * One address serves as the device account, as the calendar id in every server call and as the
     * calendar name and Google id the app stores; the linking test expects it in all three places.
     */
    private static final String ME = "me@example.com";
    /**
     * One hour in milliseconds; timed events last this long, and 24 * HOUR puts event starts a day
     * after now.
     */
    private static final long HOUR = 3600000L;

    /**
     * Restarted before each test; its rootUrl feeds both the app setting and the google() client,
     * and its pageSize field is set by one test to split list results into pages.
     */
    private CalendarServer server;
    private Settings settings;

    /**
     * Runs before each test and writes the root URL before any screen starts, so every sync talks
     * to this test's server unless a test repoints the setting itself.
     */
    @Before
    public void setUp() throws Exception {
        Robo.inlineTasks();
        server = CalendarServer.start();
        settings = Robo.app().getSettings();
        settings.setString("google_calendar_root_url", server.rootUrl());
        // The picker lists device accounts; the first test expects ME ahead of "Add account", and
        // link clicks child 0 relying on that order.
        shadowOf(AccountManager.get(Robo.app())).addAccount(new Account(ME, "com.google"));
    }

    @After
    public void tearDown() {
        server.stop();
        // The database handle is static: closed, the next test opens its own database.
        ((SQLiteDatabase) ReflectionHelpers.getStaticField(Database.class, "db")).close();
    }

    /**
     * Presses the sync row with no gmail_login stored, so the settings screen starts the account
     * picker. Picking ME stores login and token, creates one primary Google calendar row, makes it
     * the default and only shown calendar, and finishes the picker with new_google_account true.
     * Tapping the linked account again in the picker clears login and token.
     */
    @Test
    public void syncWithoutLoginLinksThePickedAccountAndTappingItAgainUnlinks() {
        SettingsActivity screen = Robo.start(SettingsActivity.class, new Intent());
        screen.findViewById(R.id.setting_sync).performClick();
        // Peeked rather than taken, so the intent stays queued for Robo.startNext; the same intent
        // is matched later by receiveResult to find the request it answers.
        Intent asked = shadowOf(Robo.app()).peekNextStartedActivity();
        Activity google = Robo.startNext();
        assertEquals(Arrays.asList(ME, "Add account"), Robo.texts(((ListView) google.findViewById(R.id.calListView))));

        ((ListView) google.findViewById(R.id.calListView)).getChildAt(0).performClick();
        Robo.idle();
        assertEquals(ME, settings.getString("gmail_login", null));
        assertNotNull(settings.getString("gmail_token", null));
        // Linking must yield exactly one calendar row marked primary Google, whose id the
        // following asserts expect as default and as the sole shown calendar.
        Cursor c = Database.getInstance(Robo.app()).query("table_calendars", (String) null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        long id = c.getLong(c.getColumnIndex("catlendar_id"));
        assertEquals(ME, c.getString(c.getColumnIndex("catlendar_name")));
        assertEquals(ME, c.getString(c.getColumnIndex("catlendar_google_id")));
        assertEquals(1, c.getInt(c.getColumnIndex("catlendar_is_primary_google")));
        c.close();
        assertEquals(id, settings.getLong("default_calendar_id", -1));
        assertEquals(Arrays.asList(id), new ArrayList<>(settings.getShownCalendars()));
        assertTrue(google.isFinishing());
        assertTrue(shadowOf(google).getResultIntent().getBooleanExtra("new_google_account", false));

        // The settings screen goes on with the sync it was asked for.
        shadowOf(screen).receiveResult(asked, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        Robo.idle();
        assertEquals(screen.getString(R.string.dialog_google_sync_success), ShadowToast.getTextOfLatestToast());

        // setting_google_cal opens the same picker directly; clicking the already linked account
        // there unlinks it instead of linking.
        screen.findViewById(R.id.setting_google_cal).performClick();
        google = Robo.startNext();
        ((ListView) google.findViewById(R.id.calListView)).getChildAt(0).performClick();
        Robo.idle();
        assertNull(settings.getString("gmail_login", null));
        assertNull(settings.getString("gmail_token", null));
    }

    /**
     * Checks both directions. An event made on the server and one saved in the editor must end up
     * on both sides, and a second pull must not duplicate attendees. Declining in the week popup
     * must write the status without touching a contact that shares the user's display name.
     * Deletions made on each side must be carried over by the next sync.
     */
    @Test
    public void eventsMadeAndDeletedOnEitherSideReachTheOther() throws Exception {
        SettingsActivity screen = link();
        long start = System.currentTimeMillis() + 24 * HOUR;
        com.google.api.services.calendar.model.Event remote = google().events().insert(ME, timed("From Google", start)).execute();
        // Google's copy of this attendee is the user; two guests have no name.
        remote.setAttendees(Arrays.asList(new EventAttendee().setEmail(ME).setDisplayName("Me Myself").setResponseStatus("accepted"),
                new EventAttendee().setEmail("other@example.com"), new EventAttendee().setEmail("guest@example.com")));
        // Attendees are added by an update after the insert, under the id the server assigned in
        // the insert's response.
        google().events().update(ME, remote.getId(), remote).execute();

        // Someone in the phone shares the user's name.
        Contact namesake = new Contact();
        namesake.name = "Me Myself";
        namesake.email = "namesake@example.org";
        // The id returned by insertOrUpdateContact is kept on the contact and used at the end to
        // read that row back from table_attendies.
        namesake.id = DBMethods.insertOrUpdateContact(Database.getInstance(Robo.app()), namesake);

        // A saved event goes to Google in the background.
        save("From phone", false);
        // remoteTitles sorts its result, so the expected order is alphabetical, not the order of
        // creation.
        assertEquals(Arrays.asList("From Google", "From phone"), remoteTitles());

        // With an account already linked, the sync row runs a sync straight away and ends on the
        // success toast.
        screen.findViewById(R.id.setting_sync).performClick();
        Robo.idle();
        assertEquals(screen.getString(R.string.dialog_google_sync_success), ShadowToast.getTextOfLatestToast());
        long pulled = eventId("From Google");
        assertTrue(pulled >= 0);
        // gmail_name is expected to be the display name of the attendee whose email is the
        // account, here Me Myself.
        assertEquals("Me Myself", settings.getString("gmail_name", null));
        // Both starts are cut to whole seconds by integer division before they are compared.
        assertEquals(start / 1000, DBMethods.getEventById(Robo.app(), pulled).mDateStart / 1000);
        // Pulled again, each guest is there once, and the two without a name stay apart.
        screen.findViewById(R.id.setting_sync).performClick();
        Robo.idle();
        List<String> mails = new ArrayList<>();
        for (Contact guest : DBMethods.getEventById(Robo.app(), pulled).mAttendees) {
            mails.add(guest.email);
        }
        // A null comparator sorts by natural String order, so the expected list reads guest, then
        // ME, then other.
        mails.sort(null);
        assertEquals(Arrays.asList("guest@example.com", ME, "other@example.com"), mails);
        // The user's answer in the week popup leaves the namesake's address alone.
        View v = Robo.find(Robo.start(WeekActivity.class, new Intent()).getWindow().getDecorView(), "From Google");
        // The view found by its title may not take clicks itself, so the loop climbs through
        // parents until one does, and that ancestor gets the click.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        Robo.idle();
        shadowOf(Robo.app()).getLatestPopupWindow().getContentView().findViewById(R.id.decline_invitation).performClick();
        // Declining raises an alert dialog, and its positive button is pressed before the response
        // status is read back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertEquals("declined", DBMethods.getEventById(Robo.app(), pulled).responseStatus);
        Cursor c = Database.getInstance(Robo.app()).query("table_attendies", new String[]{"attendee_mail"}, "attendee_id==" + namesake.id);
        assertTrue(c.moveToFirst());
        assertEquals("namesake@example.org", c.getString(0));
        c.close();

        // The phone event is deleted in the editor and the server event is deleted remotely before
        // a single sync, so one pass has to push the local deletion and also apply the remote one.
        Intent open = new Intent(Robo.app(), EditEventActivity.class).putExtra(EditEventActivity.EXTRA_EVENT, eventId("From phone"));
        Robo.start(EditEventActivity.class, open).findViewById(R.id.edit_delete).performClick();
        google().events().delete(ME, remote.getId()).execute();
        screen.findViewById(R.id.setting_sync).performClick();
        Robo.idle();
        // eventId answers -1 when no row carries the title.
        assertEquals(-1, eventId("From Google"));
        assertEquals(new ArrayList<String>(), remoteTitles());
    }

    /**
     * A row edited locally through SyncUtil.saveEvent must survive the pull even though the server
     * changed the same event, and the push must then replace the server's summary with the local
     * one. The other event, changed only on the server, is taken over as the server has it.
     */
    @Test
    public void aRowChangedHereIsNotOverwrittenByThePullAndWinsThePush() throws Exception {
        SettingsActivity screen = link();
        // Google hands the events out one a page.
        server.pageSize = 1;
        long start = System.currentTimeMillis() + 24 * HOUR;
        com.google.api.services.calendar.model.Event mine = google().events().insert(ME, timed("Mine", start)).execute();
        com.google.api.services.calendar.model.Event theirs = google().events().insert(ME, timed("Theirs", start)).execute();
        screen.findViewById(R.id.setting_sync).performClick();
        Robo.idle();

        // Changed here without a push (as a dismissed alarm saves it), and changed on Google too.
        Event local = DBMethods.getEventById(Robo.app(), eventId("Mine"));
        local.mName = "Mine, changed here";
        SyncUtil.saveEvent(local, Robo.app());
        // The model setters change the object in place and return it, so the update sends mine
        // with its original server id and the new summary.
        google().events().update(ME, mine.getId(), mine.setSummary("Mine, changed on Google")).execute();
        google().events().update(ME, theirs.getId(), theirs.setSummary("Theirs, changed on Google")).execute();
        screen.findViewById(R.id.setting_sync).performClick();
        Robo.idle();

        assertTrue(eventId("Mine, changed here") >= 0);
        assertTrue(eventId("Theirs, changed on Google") >= 0);
        // After one sync both sides agree: the local edit wins for Mine, the server edit wins for
        // Theirs.
        assertEquals(Arrays.asList("Mine, changed here", "Theirs, changed on Google"), remoteTitles());
    }

    /**
     * One unsynced row is pointed at a server event id that does not exist. Pushing that row
     * fails, yet the other saved event still reaches the server, and the sync ends on the fail
     * toast rather than the success toast.
     */
    @Test
    public void anEventGoogleRefusesLeavesTheOthersToGoAndTheSyncTellsItFailed() throws Exception {
        SettingsActivity screen = link();
        save("Elsewhere", false);
        // Changed here under a remote id this calendar doesn't have (as an event of another calendar).
        ContentValues cv = new ContentValues();
        cv.put("event_google_id", "elsewhere");
        // A zero here marks the row as changed locally, so the next sync tries to push it under
        // the id set above.
        cv.put("event_google_synced", 0);
        Database.getInstance(Robo.app()).update("table_events", "event_id==" + eventId("Elsewhere"), cv);
        save("Next", false);
        // Both saves already reached the server in the background; only the local row's id was
        // changed afterwards.
        assertEquals(Arrays.asList("Elsewhere", "Next"), remoteTitles());
        screen.findViewById(R.id.setting_sync).performClick();
        Robo.idle();
        assertEquals(screen.getString(R.string.dialog_google_sync_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeletionThatCannotReachGoogleIsKeptUntilItDoes() throws Exception {
        SettingsActivity screen = link();
        save("Pushed", false);
        // Starting and stopping a second server gives a root URL whose server is no longer
        // running.
        CalendarServer gone = CalendarServer.start();
        gone.stop();
        settings.setString("google_calendar_root_url", gone.rootUrl());
        // Saved while the server cannot be reached, so this event never gets a server id.
        save("Never pushed", false);
        for (String title : new String[]{"Pushed", "Never pushed"}) {
            Intent open = new Intent(Robo.app(), EditEventActivity.class).putExtra(EditEventActivity.EXTRA_EVENT, eventId(title));
            Robo.start(EditEventActivity.class, open).findViewById(R.id.edit_delete).performClick();
        }
        // Only the event Google has leaves a tombstone.
        assertEquals(1, count("table_deleted_events"));
        screen.findViewById(R.id.setting_sync).performClick();
        Robo.idle();
        // The failed sync keeps the tombstone, and Pushed is still on the server.
        assertEquals(1, count("table_deleted_events"));
        assertEquals(Arrays.asList("Pushed"), remoteTitles());

        settings.setString("google_calendar_root_url", server.rootUrl());
        screen.findViewById(R.id.setting_sync).performClick();
        Robo.idle();
        assertEquals(0, count("table_deleted_events"));
        assertEquals(new ArrayList<String>(), remoteTitles());
    }

    @Test
    public void allDayEventsTravelAsDatesAndComeBackAsAllDayRows() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            SettingsActivity screen = link();
            save("Holiday here", true);
            Event local = DBMethods.getEventById(Robo.app(), eventId("Holiday here"));
            com.google.api.services.calendar.model.Event pushed = google().events().list(ME).execute().getItems().get(0);
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTimeInMillis(local.mDateStart);
            // %tF formats as yyyy-MM-dd, the same text toStringRfc3339 gives for a date-only
            // DateTime.
            String today = String.format("%tF", day);
            // The expected end date is the start's calendar day plus one.
            day.add(java.util.Calendar.DATE, 1);
            assertEquals(today, pushed.getStart().getDate().toStringRfc3339());
            assertEquals(String.format("%tF", day), pushed.getEnd().getDate().toStringRfc3339());

            google().events().insert(ME, new com.google.api.services.calendar.model.Event().setSummary("Holiday there")
                    .setStart(new EventDateTime().setDate(new DateTime("2026-12-24")))
                    .setEnd(new EventDateTime().setDate(new DateTime("2026-12-25")))).execute();
            screen.findViewById(R.id.setting_sync).performClick();
            Robo.idle();
            Cursor c = Database.getInstance(Robo.app()).query("table_events", "event_id==" + eventId("Holiday there"));
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex("event_all_day_flag")));
            // The row for 24 December is stored from 08:00 to 22:00 local time, not midnight to
            // midnight; %<tR reuses the same argument for the hour and minute.
            assertEquals("2026-12-24 08:00", String.format("%tF %<tR", c.getLong(c.getColumnIndex("event_start"))));
            assertEquals("2026-12-24 22:00", String.format("%tF %<tR", c.getLong(c.getColumnIndex("event_end"))));
            c.close();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void leavingSettingsDuringASyncTakesItsDialogAway() {
        settings.setString("gmail_login", ME);
        // setup() takes the activity through create, start and resume, so pause() below is a valid
        // next lifecycle step.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.setting_sync).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause();
        Robo.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Links the device account through the settings screen, which then syncs. */
    private SettingsActivity link() {
        // Opens the picker through setting_google_cal and clicks ME; the other tests call this
        // first because their syncs need the login and the calendar row it creates.
        SettingsActivity screen = Robo.start(SettingsActivity.class, new Intent());
        screen.findViewById(R.id.setting_google_cal).performClick();
        Intent asked = shadowOf(Robo.app()).peekNextStartedActivity();
        SettingsGoogleCalActivity google = (SettingsGoogleCalActivity) Robo.startNext();
        ((ListView) google.findViewById(R.id.calListView)).getChildAt(0).performClick();
        Robo.idle();
        // Robolectric does not deliver a started activity's result by itself, so the picker's
        // result code and intent are handed back to screen here.
        shadowOf(screen).receiveResult(asked, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        Robo.idle();
        return screen;
    }

    /** A new event saved in the editor, starting now. */
    private void save(String title, boolean allDay) {
        EditEventActivity editor = Robo.start(EditEventActivity.class, new Intent());
        ((EditText) editor.findViewById(R.id.edit_event_name)).setText(title);
        if (allDay) {
            // Clicked once to set the all-day flag before saving.
            editor.findViewById(R.id.edit_all_day_flag).performClick();
        }
        // Robo.idle runs before returning, so callers can read the server and the database right
        // after the save.
        editor.findViewById(R.id.event_save).performClick();
        Robo.idle();
    }

    /** The Google side: another client of the same account. */
    private Calendar google() throws Exception {
        // The token is fetched for ME with the calendar scope and sent as a Bearer Authorization
        // header on every request of the built client.
        final String token = GoogleAuthUtil.getToken(Robo.app(), ME, "oauth2:https://www.googleapis.com/auth/calendar");
        // A new client is built on each call, with setRootUrl sending all its requests to this
        // test's server.
        return new Calendar.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer " + token))
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
    }

    /**
     * Builds a server-side event with date-time start and end exactly one HOUR apart.
     */
    private static com.google.api.services.calendar.model.Event timed(String title, long start) {
        return new com.google.api.services.calendar.model.Event().setSummary(title)
                .setStart(new EventDateTime().setDateTime(new DateTime(start)))
                .setEnd(new EventDateTime().setDateTime(new DateTime(start + HOUR)));
    }

    /** Titles of the events on Google, sorted. */
    private List<String> remoteTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        // Reads a single page of at most 100 items; no page token is followed.
        for (com.google.api.services.calendar.model.Event e : google().events().list(ME).setMaxResults(100).execute().getItems()) {
            titles.add(e.getSummary());
        }
        titles.sort(null);
        return titles;
    }

    /**
     * Reads column 0 of the first row whose title matches as the id; if several rows share the
     * title, only the first one counts, and -1 means none matched.
     */
    private static long eventId(String title) {
        Cursor c = Database.getInstance(Robo.app()).query("table_events", "event_title==?", new String[]{title});
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    /**
     * Counts every row of the table, with no where clause.
     */
    private static int count(String table) {
        Cursor c = Database.getInstance(Robo.app()).query(table, (String) null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
