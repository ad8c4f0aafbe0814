/*
 * Drives AttendeeChooserActivity together with EditEventActivity, AttendeeEditActivity,
 * EventAttendeesActivity and the week popup under Robolectric, against the app's real database and
 * a fake contacts provider. setUp empties the tables, stores one calendar as default, marks the
 * attendee purchase as bought and stores Ann. Each test passes work between screens by hand:
 * next() takes the intent a screen started, and result() feeds a finished child's result into its
 * parent. Outcomes are checked through DBMethods and raw queries after the screens close.
 */
package com.brirotec.calendar_plus.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.AttendeeChooserActivity;
import com.brirotec.calendar_plus.activities.AttendeeEditActivity;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.EventAttendeesActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.components.Attachment;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;

/** Attendees and attachments through AttendeeChooserActivity, from the editor and from a popup. */
@RunWith(RobolectricTestRunner.class)
public class AttendeeChooserTest {

    /**
     * Gives a real file on disk, as the chooser keeps only picks whose file exists.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Database db;
    /**
     * Ann is the same object in every test of a run; storedEventWithAnn sets her response status.
     */
    private Contact ann;

    /** The phone's contacts: Bob, id 7, bob@example.com. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Paths under /contacts get a row in the caller's projection, /data/emails gets a
            // data1 column, and any other path an empty cursor.
            boolean all = uri.getPath().startsWith("/contacts");
            MatrixCursor c = new MatrixCursor(all ? projection : new String[]{"data1"});
            if (all || uri.getPath().startsWith("/data/emails")) {
                // Bob appears as id 7 and name in the contact list, and as his address in the
                // email query.
                c.addRow(all ? new Object[]{7L, "Bob"} : new Object[]{"bob@example.com"});
            }
            return c;
        }

        /**
         * Required by ContentProvider; the tests use only query.
         */
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robo.inlineTasks();
        // Registered under the contacts authority, so the app's contact queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        db = Database.getInstance(Robo.app());
        // The app's database outlives a test here: start from empty tables.
        for (String table : new String[]{"table_events", "table_calendars", "table_reminders", "table_attendies",
                "table_attendee_status", "table_attachments"}) {
            // A null selection deletes every row.
            db.delete(table, null);
        }
        ContentValues v = new ContentValues();
        v.put("catlendar_name", "Work");
        v.put("catlendar_color", 0xff993366);
        long calendar = db.insert("table_calendars", v);
        // The new calendar becomes the default one that the editor and storedEventWithAnn put
        // events in.
        Robo.app().getSettings().setLong("default_calendar_id", calendar);
        // The settings key is built from the attendee purchase item's string.
        Robo.app().getSettings().putBoolean("purchased_" + Robo.app().getString(R.string.purchase_item_attendee), true);
        ann = new Contact();
        ann.name = "Ann";
        ann.email = "ann@example.com";
        // Ann's stored id is kept so that lists and status rows can match her.
        ann.id = DBMethods.insertOrUpdateContact(db, ann);
    }

    @Test
    public void attendeesAndAttachmentFromEditorAreSaved() throws Exception {
        // Built without an intent, so the editor works on a new event.
        ActivityController<EditEventActivity> controller = Robolectric.buildActivity(EditEventActivity.class).setup();
        EditEventActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.edit_event_name)).setText("Review");
        editor.findViewById(R.id.edit_attendee_click).performClick();
        // Paused while the chooser is on top, and resumed once its result is in.
        controller.pause();
        Intent request = next();
        AttendeeChooserActivity chooser = Robo.start(AttendeeChooserActivity.class, request);

        // Add: the contact picker lists the stored Ann and the phone's Bob.
        chooser.findViewById(R.id.add).performClick();
        Intent pickRequest = next();
        AttendeeEditActivity picker = Robo.start(AttendeeEditActivity.class, pickRequest);
        ListView contacts = (ListView) picker.findViewById(R.id.list);
        // Each contact shows its initial as well as its name, so two contacts give four texts.
        assertEquals("[A, Ann, B, Bob]", Robo.texts(contacts).toString());
        // These taps check Ann and Bob, as the guest list below shows.
        contacts.getChildAt(0).performClick();
        contacts.getChildAt(1).performClick();
        picker.findViewById(R.id.save).performClick();
        // The picker's selection reaches the chooser's onActivityResult here.
        result(chooser, pickRequest, picker);
        ListView guests = (ListView) chooser.findViewById(R.id.list);
        assertEquals("[Ann, ann@example.com, Bob, bob@example.com]", Robo.texts(guests).toString());

        // Attach a picked file.
        File file = folder.newFile("agenda.pdf");
        chooser.findViewById(R.id.attach_add).performClick();
        Intent fileRequest = next();
        // The chooser's request is the system chooser, with the GET_CONTENT intent inside
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) fileRequest.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(chooser).receiveResult(fileRequest, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Robo.idle();
        assertEquals("[agenda.pdf]", Robo.texts(chooser.findViewById(R.id.attachments_container)).toString());

        // Remove Ann, then go back to the editor.
        guests.getChildAt(0).findViewById(R.id.attendee_delete).performClick();
        Robo.idle();
        // Back leads to finish, which sets the result with both lists.
        chooser.onBackPressed();
        result(editor, request, chooser);
        controller.resume();
        // Only Bob is left after Ann's removal.
        assertEquals("Bob", ((TextView) editor.findViewById(R.id.edit_attendee_text)).getText().toString());
        editor.findViewById(R.id.event_save).performClick();

        // The tables were emptied in setUp, so the largest id is the event Save just inserted.
        Cursor c = db.rawQuery("SELECT max(event_id) FROM table_events");
        c.moveToFirst();
        Event saved = DBMethods.getEventById(Robo.app(), c.getLong(0));
        c.close();
        assertEquals("Review", saved.mName);
        assertEquals(1, saved.mAttendees.size());
        assertEquals("bob@example.com", saved.mAttendees.get(0).email);
        // A guest added from the editor is stored as not yet answered.
        assertEquals("needsAction", saved.mAttendees.get(0).responseStatus);
        assertEquals(1, saved.mAttachments.size());
        assertEquals(file.getAbsolutePath(), saved.mAttachments.get(0).path);
    }

    @Test
    public void weekPopupChooserSavesTheEventItself() {
        long id = storedEventWithAnn(true);
        AttendeeChooserActivity chooser = Robo.start(AttendeeChooserActivity.class, fromWeekPopup());
        ListView guests = (ListView) chooser.findViewById(R.id.list);
        // The popup start shows Ann from the stored event.
        assertEquals("[Ann, ann@example.com]", Robo.texts(guests).toString());
        // In the contact picker Ann starts checked: uncheck her and check Bob.
        chooser.findViewById(R.id.add).performClick();
        Intent pickRequest = next();
        AttendeeEditActivity picker = Robo.start(AttendeeEditActivity.class, pickRequest);
        ListView contacts = (ListView) picker.findViewById(R.id.list);
        contacts.getChildAt(0).performClick();
        contacts.getChildAt(1).performClick();
        picker.findViewById(R.id.save).performClick();
        result(chooser, pickRequest, picker);
        // The picker's list replaces the chooser's, so Ann is gone.
        assertEquals("[Bob, bob@example.com]", Robo.texts(guests).toString());
        // Removing Bob and the one attachment leaves both lists empty.
        guests.getChildAt(0).findViewById(R.id.attendee_delete).performClick();
        chooser.findViewById(R.id.attachments_container).findViewById(R.id.attachment_delete).performClick();
        // A popup start with changes saves the event itself on finish.
        chooser.onBackPressed();

        Event saved = DBMethods.getEventById(Robo.app(), id);
        assertEquals(0, saved.mAttendees.size());
        assertEquals(0, saved.mAttachments.size());
        Cursor c = db.query("table_events", new String[]{"event_google_synced", "event_title"}, "event_id==" + id);
        assertTrue(c.moveToFirst());
        // The save marked the event unsynced.
        assertEquals(0, c.getInt(0));
        // The title is untouched, since the popup save writes only its own columns.
        assertEquals("Party", c.getString(1));
        c.close();
    }

    @Test
    public void guestWithoutRightsSeesTheGuestList() {
        // Not the creator, so without rights to invite.
        storedEventWithAnn(false);
        AttendeeChooserActivity chooser = Robo.start(AttendeeChooserActivity.class, fromWeekPopup());
        // Without rights the chooser finishes in onCreate and starts the answer list.
        assertTrue(chooser.isFinishing());
        Activity list = Robo.startNext();
        assertTrue(list instanceof EventAttendeesActivity);
        // "yes" shows that Ann has accepted.
        assertEquals("[Ann, ann@example.com, yes]", Robo.texts(list.findViewById(R.id.list)).toString());

        // The creator's own guest list removes a guest for good.
        long own = storedEventWithAnn(true);
        // The creator's own event opens the guest list directly.
        Activity mine = Robo.start(EventAttendeesActivity.class, new Intent().putExtra("editing_event", own));
        mine.findViewById(R.id.list).findViewById(R.id.delete_contact).performClick();
        // The delete reaches the stored event at once.
        assertEquals(0, DBMethods.getEventById(Robo.app(), own).mAttendees.size());
    }

    @Test
    public void contactPickerBeforeItsLoadAndWithANamelessContact() {
        // The contacts are still loading: a search and Save do not crash, and Save closes with nothing.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Started for a result, the way the chooser starts it.
        AttendeeEditActivity early = Robo.start(AttendeeEditActivity.class, new Intent().putExtra("result", true));
        early.onQueryTextChange("b");
        early.findViewById(R.id.save).performClick();
        assertTrue(early.isFinishing());
        // Closed without a result, since nothing was loaded to pick.
        assertNull(shadowOf(early).getResultIntent());

        // A stored guest known by address only is listed without a name.
        Robo.inlineTasks();
        Contact nameless = new Contact();
        nameless.email = "cy@example.com";
        DBMethods.insertOrUpdateContact(db, nameless);
        AttendeeEditActivity picker = Robo.start(AttendeeEditActivity.class, new Intent().putExtra("result", true));
        // Three rows: Ann, Bob and the contact known by address only.
        assertEquals(3, ((ListView) picker.findViewById(R.id.list)).getChildCount());
    }

    /** A stored event "Party" now, with Ann (accepted) and a file; own, or an invitation without rights. */
    private long storedEventWithAnn(boolean creator) {
        // An hour starting now, so the event lies in the week the week view opens on.
        Event event = new Event(-1, System.currentTimeMillis(), System.currentTimeMillis() + 3600000L, "Party");
        // isNew makes saveEvent insert a new row.
        event.isNew = true;
        event.isCreator = creator;
        event.canInviteGuests = creator;
        event.mCalendar = new LocalCalendar();
        event.mCalendar.id = Robo.app().getSettings().getLong("default_calendar_id", -1);
        // Ann's status is set on the shared object and stored with the event.
        ann.responseStatus = "accepted";
        event.mAttendees.add(ann);
        Attachment attachment = new Attachment();
        attachment.filename = "map.png";
        attachment.path = "/sdcard/map.png";
        // The attachment row must exist before the event refers to it by id.
        attachment.id = DBMethods.insertOrUpdateAttachment(db, attachment);
        event.mAttachments.add(attachment);
        SyncUtil.saveEvent(event, Robo.app());
        // The tables were emptied, so the largest id is this event.
        Cursor c = db.rawQuery("SELECT max(event_id) FROM table_events");
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** Taps the event in the week view, then the popup's Guests button. */
    private Intent fromWeekPopup() {
        ArrayList<Long> shown = new ArrayList<>();
        shown.add(Robo.app().getSettings().getLong("default_calendar_id", -1));
        // Only the default calendar is shown, which holds the event.
        Robo.app().getSettings().setShownCalendar(shown);
        Activity week = Robo.start(WeekActivity.class, new Intent());
        View v = Robo.find(week.getWindow().getDecorView(), "Party");
        // Climbs from the title text to the clickable view that opens the popup.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        Robo.idle();
        // The popup's attendees button starts the chooser, whose intent is returned.
        shadowOf(Robo.app()).getLatestPopupWindow().getContentView().findViewById(R.id.attendees).performClick();
        return next();
    }

    private static Intent next() {
        // Takes the started intents in the order they were started.
        return shadowOf(Robo.app()).getNextStartedActivity();
    }

    private static void result(Activity parent, Intent request, Activity child) {
        assertTrue(child.isFinishing());
        // Hands the child's result code and intent to the parent's onActivityResult, then lets the
        // main looper run.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Robo.idle();
    }
}
