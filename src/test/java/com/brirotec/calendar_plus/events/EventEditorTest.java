/*
 * Robolectric tests that drive the event editor through its views and then check what reached the
 * database, the alarm manager and other screens. The tests cover creating an event from the week
 * screen and opening, changing and deleting events. They also cover the repeat, availability and
 * privacy choices, adding and editing reminders, the date keyboard's month pages, default start
 * and end times with all-day bounds, reminder schedule times for repeating events, and
 * geocoder-based location suggestions. setUp empties the tables and inserts one calendar, made
 * both the default and the only shown calendar, so every editor save lands there. The helpers at
 * the bottom either tap views or read rows back through db.
 */
package com.brirotec.calendar_plus.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.setting.SettingsGoogleCalActivity;
import com.brirotec.calendar_plus.activities.primary.ListActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.components.helpers.NotificationHelper;
import com.brirotec.calendar_plus.custom_view.HorizontalPickerView;
import com.brirotec.calendar_plus.storage.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Creating, opening, repeating and reminding events through the editor. */
@RunWith(RobolectricTestRunner.class)
public class EventEditorTest {

    /**
     * Shared by the query helpers below, which read back what the editor wrote.
     */
    private Database db;
    /**
     * Id of the only calendar; the tests compare stored events against it.
     */
    private long calendarId;

    @Before
    public void setUp() {
        Robo.inlineTasks();
        db = Database.getInstance(Robo.app());
        // The app's database outlives a test here: start from empty tables.
        for (String table : new String[]{"table_events", "table_calendars", "table_reminders", "table_attendies",
                "table_attendee_status", "table_attachments"}) {
            // A null selection deletes every row of the table.
            db.delete(table, null);
        }
        ContentValues v = new ContentValues();
        // Column names are spelled as the calendar table defines them.
        v.put("catlendar_name", "Home");
        v.put("catlendar_color", 0xff336699);
        v.put("catlendar_selected", true);
        calendarId = db.insert("table_calendars", v);
        // Made the default so the editor preselects it and saves need no calendar choice.
        Robo.app().getSettings().setLong("default_calendar_id", calendarId);
        ArrayList<Long> shown = new ArrayList<>();
        shown.add(calendarId);
        Robo.app().getSettings().setShownCalendar(shown);
    }

    @Test
    public void createEventFromActionBarShowsInViews() {
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        shadowOf(week).clickMenuItem(R.id.menu_edit);
        // The editor is the activity the menu item asked to start.
        EditEventActivity editor = (EditEventActivity) Robo.startNext();
        // No title: refused.
        editor.findViewById(R.id.event_save).performClick();
        assertEquals(editor.getString(R.string.edit_error_no_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        type(editor, R.id.edit_event_name, "Dentist");
        type(editor, R.id.edit_location_text, "Main Street");
        type(editor, R.id.edit_description_text, "Check-up");
        // Start: the date keyboard, switched to the time keyboard, hour 18.
        editor.findViewById(R.id.edit_start_click).performClick();
        // The keyboard is built inside this container, so its buttons are looked up under it
        // rather than the whole window.
        ViewGroup keyboard = (ViewGroup) editor.findViewById(R.id.keyboard_layout);
        keyboard.findViewById(R.id.datepicker_button_time).performClick();
        Robo.idle();
        clickText(keyboard, "18");
        keyboard.findViewById(R.id.datepicker_button_save).performClick();
        // Saving the keyboard removes its views from the container.
        assertEquals(0, keyboard.getChildCount());
        String start = text(editor, R.id.edit_start_text);
        // Only the hour is checked: the minutes are whatever the text ends with, e.g. "03.03.2026
        // 18:05" ends with " 18:05".
        assertTrue(start, start.endsWith(" 18:" + start.substring(start.length() - 2)));
        editor.findViewById(R.id.event_save).performClick();
        assertTrue(editor.isFinishing());

        Cursor c = db.query("table_events", "event_title=='Dentist'");
        assertTrue(c.moveToFirst());
        assertEquals(calendarId, c.getLong(c.getColumnIndex("event_calendar_id")));
        assertEquals("Main Street", c.getString(c.getColumnIndex("event_location")));
        assertEquals("Check-up", c.getString(c.getColumnIndex("event_description")));
        Calendar s = Calendar.getInstance();
        s.setTimeInMillis(c.getLong(c.getColumnIndex("event_start")));
        assertEquals(18, s.get(Calendar.HOUR_OF_DAY));
        // The stored end must not come before the picked start.
        assertTrue(c.getLong(c.getColumnIndex("event_end")) >= s.getTimeInMillis());
        c.close();

        Activity list = Robo.start(ListActivity.class, new Intent());
        // The new title must appear on the list screen's views, read back from the database.
        assertTrue(Robo.texts(list.getWindow().getDecorView()).contains("Dentist"));
    }

    @Test
    public void openChangeAndDeleteEvent() {
        // Saved with one reminder, so the later delete can be checked against table_reminders too.
        long id = create("Lunch");
        EditEventActivity editor = Robo.start(EditEventActivity.class, open(id));
        assertEquals("Lunch", text(editor, R.id.edit_event_name));
        type(editor, R.id.edit_event_name, "Team lunch");
        editor.findViewById(R.id.event_save).performClick();
        assertEquals("Team lunch", column(id, "event_title"));
        // Saving an opened event updates its row instead of adding a second one.
        assertEquals(1, count("table_events"));

        editor = Robo.start(EditEventActivity.class, open(id));
        assertEquals("Team lunch", text(editor, R.id.edit_event_name));
        editor.findViewById(R.id.edit_delete).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(0, count("table_events"));
        // Deleting the event also removes its reminder rows.
        assertEquals(0, count("table_reminders"));
    }

    @Test
    public void repeatAvailabilityAndPrivacy() {
        // Built through a controller so pick can pause and resume the editor around the choice
        // screen.
        ActivityController<EditEventActivity> controller = Robolectric.buildActivity(EditEventActivity.class).setup();
        EditEventActivity editor = controller.get();
        type(editor, R.id.edit_event_name, "Gym");
        // The same choice screen serves repeat, availability and privacy; the option id selects a
        // different entry in each.
        pick(controller, R.id.edit_repeat_click, R.id.edit_repeat_event2);
        assertEquals("Every week", text(editor, R.id.edit_repeat_text));
        // The repeat end row appears once a repeat is chosen and starts out endless.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_repeat_end_click).getVisibility());
        assertEquals(editor.getString(R.string.edit_activity_reminder_endless), text(editor, R.id.edit_repeat_end_text));
        editor.findViewById(R.id.edit_repeat_end_click).performClick();
        Robo.idle();
        // Saving the date keyboard unchanged still sets a repeat end, which the stored value later
        // shows as positive.
        editor.findViewById(R.id.keyboard_layout).findViewById(R.id.datepicker_button_save).performClick();
        pick(controller, R.id.show_me_as_click, R.id.edit_repeat_event1);
        pick(controller, R.id.privacy_click, R.id.edit_repeat_event3);
        assertEquals("Available", text(editor, R.id.edit_activity_show_me_as_text));
        editor.findViewById(R.id.event_save).performClick();

        long id = lastEvent();
        // The weekly choice is stored as "2".
        assertEquals("2", column(id, "event_repeat"));
        assertTrue(Long.parseLong(column(id, "event_repeat_end")) > 0);
        assertEquals("Available", column(id, "event_free_busy"));
        assertEquals("Confidential", column(id, "event_visibility"));
        // Reopened, the editor shows what was stored.
        editor = Robo.start(EditEventActivity.class, open(id));
        assertEquals("Every week", text(editor, R.id.edit_repeat_text));
        assertEquals("Confidential", text(editor, R.id.edit_activity_privacy_text));
    }

    @Test
    public void remindersPresetCustomEmailSmsEditRemove() {
        // 15 minutes is 900000 ms, the lead time checked on each reminder row at the end.
        Robo.app().getSettings().setLong("reminder_alert_time", 15 * 60000L);
        // One day ahead, so the reminder's schedule time is still in the future.
        long start = System.currentTimeMillis() + 86400000L;
        EditEventActivity editor = Robo.start(EditEventActivity.class, new Intent()
                .putExtra(EditEventActivity.EXTRA_EVENT_DATE, start).putExtra(EditEventActivity.EXTRA_EVENT_DURATION, 3600000L));
        type(editor, R.id.edit_event_name, "Flight");
        ViewGroup reminders = (ViewGroup) editor.findViewById(R.id.edit_reminders_list);
        View keyboard = editor.findViewById(R.id.keyboard_layout);
        // Preset alert: the picker opens on the default 15 minutes.
        editor.findViewById(R.id.edit_new_reminder_click).performClick();
        keyboard.findViewById(R.id.reminderpicker_button_save).performClick();
        // Each reminder row shows its type and lead time.
        assertEquals("[Alert, 15 min]", Robo.texts(reminders).toString());
        // Without the items, e-mail, SMS and the custom switch are disabled.
        editor.findViewById(R.id.edit_new_reminder_click).performClick();
        // Checked on the SMS type, which later produces the "SMS, 0 min" row.
        assertFalse(keyboard.findViewById(R.id.reminderpicker_type_2).isEnabled());
        assertFalse(keyboard.findViewById(R.id.reminderpicker_button_switch).isEnabled());
        // Back closes the picker without adding a row.
        editor.onBackPressed();
        paid(R.string.purchase_item_reminders);
        paid(R.string.purchase_item_custom_option);
        editor.findViewById(R.id.edit_new_reminder_click).performClick();
        // Adds the row shown below as "SMS, 0 min".
        keyboard.findViewById(R.id.reminderpicker_type_2).performClick();
        keyboard.findViewById(R.id.reminderpicker_button_save).performClick();
        // E-mail without a linked account opens the Google screen with its hint and adds nothing.
        editor.findViewById(R.id.edit_new_reminder_click).performClick();
        keyboard.findViewById(R.id.reminderpicker_type_1).performClick();
        keyboard.findViewById(R.id.reminderpicker_button_save).performClick();
        // No row is added here: the list at the end holds no e-mail entry.
        Intent next = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(SettingsGoogleCalActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("show_info", false));
        // Custom, saved at once: the first custom entry, as shown.
        editor.findViewById(R.id.edit_new_reminder_click).performClick();
        keyboard.findViewById(R.id.reminderpicker_button_switch).performClick();
        // Saving at once adds the custom picker's first entry, listed below as "Alert, 5 min".
        keyboard.findViewById(R.id.reminderpicker_button_save).performClick();
        // Custom: hours, third step of the wheel.
        editor.findViewById(R.id.edit_new_reminder_click).performClick();
        keyboard.findViewById(R.id.reminderpicker_button_switch).performClick();
        Robo.idle();
        Robo.settle(wheel(keyboard));
        // The new unit's wheel comes to rest on its first entry.
        keyboard.findViewById(R.id.reminderpricker_type_custom_1).performClick();
        Robo.settle(wheel(keyboard));
        assertEquals("1 h", ((TextView) keyboard.findViewById(R.id.reminderpicker_date)).getText().toString());
        // Position 2 of the hours wheel is 3 h, since the entries start at 1 h.
        turn(keyboard, 2);
        keyboard.findViewById(R.id.reminderpicker_button_save).performClick();
        assertEquals("[Alert, 15 min, SMS, 0 min, Alert, 5 min, Alert, 3 h]", Robo.texts(reminders).toString());
        // Edit the SMS row into an alert, remove the custom ones.
        reminders.getChildAt(1).performClick();
        keyboard.findViewById(R.id.reminderpicker_type_0).performClick();
        keyboard.findViewById(R.id.reminderpicker_button_save).performClick();
        // Rows shift up after a delete, so removing child 2 twice removes the 5 min row and then
        // the 3 h row.
        reminders.getChildAt(2).findViewById(R.id.edit_reminder_delete).performClick();
        reminders.getChildAt(2).findViewById(R.id.edit_reminder_delete).performClick();
        assertEquals("[Alert, 15 min, Alert, 15 min]", Robo.texts(reminders).toString());
        editor.findViewById(R.id.event_save).performClick();

        long id = lastEvent();
        // The event row holds its reminder ids as one string, parsed back into a list.
        ArrayList<Long> ids = Event.getIdsFromString(column(id, "event_reminder_ids"));
        assertEquals(2, ids.size());
        for (long reminder : ids) {
            Cursor c = db.query("table_reminders", new String[]{"reminder_type", "reminder_time", "reminder_schedule_time"},
                    "reminder_id==" + reminder);
            assertTrue(c.moveToFirst());
            // Type 0 is the alert type the two remaining rows show.
            assertEquals(0, c.getInt(0));
            assertEquals(900000L, c.getLong(1));
            // Scheduled at the lead time before the start: start − 900000.
            assertEquals(start - 900000L, c.getLong(2));
            c.close();
        }
        AlarmManager alarms = (AlarmManager) Robo.app().getSystemService(Context.ALARM_SERVICE);
        // The next alarm fires at that same time, shared by both reminders.
        assertEquals(start - 900000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void dateKeyboardKeepsOnePagePerMonthAndOutlivesRecreation() {
        ActivityController<EditEventActivity> controller = Robolectric.buildActivity(EditEventActivity.class).setup();
        EditEventActivity editor = controller.get();
        editor.findViewById(R.id.edit_start_click).performClick();
        Robo.idle();
        ViewPager months = editor.findViewById(R.id.view_pager);
        // Month pages are counted as the non-null fragments of the activity.
        int pages = pages(editor);
        // Three months on and back: the pages left behind are not kept.
        months.setCurrentItem(months.getCurrentItem() + 3);
        Robo.idle();
        months.setCurrentItem(months.getCurrentItem() - 3);
        Robo.idle();
        // An equal count after moving three months away and back means pages out of reach are
        // dropped, not piled up.
        assertEquals(pages, pages(editor));
        // Turned: the fragment manager makes the month pages again.
        controller.recreate();
    }

    /**
     * The fragment list can hold null entries, so only non-null ones count as pages.
     */
    private static int pages(EditEventActivity editor) {
        int n = 0;
        for (Object page : editor.getSupportFragmentManager().getFragments()) {
            n += page == null ? 0 : 1;
        }
        return n;
    }

    /** Taps item position on the keyboard's wheel and lets it settle, frame by frame. */
    private static void turn(View keyboard, int position) {
        Robo.idle();
        HorizontalPickerView wheel = wheel(keyboard);
        wheel.selectItem(position);
        Robo.settle(wheel);
    }

    /**
     * Depth-first search for the first HorizontalPickerView under v, or null if there is none.
     */
    private static HorizontalPickerView wheel(View v) {
        if (v instanceof HorizontalPickerView) {
            return (HorizontalPickerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                HorizontalPickerView w = wheel(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Marks a purchase as done by setting the "purchased_" flag for the item's name string.
     */
    private static void paid(int item) {
        Robo.app().getSettings().putBoolean("purchased_" + Robo.app().getString(item), true);
    }

    @Test
    public void newEventTimesAndAllDayBounds() {
        Calendar day = Calendar.getInstance();
        // Seconds are set to zero but the milliseconds keep the current value, which is why stored
        // times are compared in whole seconds below.
        day.set(2026, Calendar.MARCH, 3, 9, 58, 0);
        EditEventActivity editor = Robo.start(EditEventActivity.class,
                new Intent().putExtra(EditEventActivity.EXTRA_EVENT_DATE, day.getTimeInMillis()));
        // A time picked in a view opens 12 h later, for the default 15 minutes.
        assertEquals("03.03.2026 21:58", text(editor, R.id.edit_start_text));
        // End is start plus 15 minutes: 21:58 + 0:15 = 22:13.
        assertEquals("03.03.2026 22:13", text(editor, R.id.edit_end_text));
        // The time keyboard rounds 21:58 up to its five-minute steps, carrying into the hour.
        editor.findViewById(R.id.edit_start_click).performClick();
        View keyboard = editor.findViewById(R.id.keyboard_layout);
        keyboard.findViewById(R.id.datepicker_button_time).performClick();
        // 21:58 rounds up to the next five-minute step, 22:00.
        assertEquals("22:00", ((TextView) keyboard.findViewById(R.id.datepicker_date)).getText().toString());
        keyboard.findViewById(R.id.datepicker_button_save).performClick();
        assertEquals("03.03.2026 22:00", text(editor, R.id.edit_start_text));
        type(editor, R.id.edit_event_name, "Holiday");
        editor.findViewById(R.id.edit_all_day_flag).performClick();
        // All-day shows only the date.
        assertEquals("03.03.2026", text(editor, R.id.edit_start_text));
        editor.findViewById(R.id.event_save).performClick();
        long id = lastEvent();
        // An all-day event is stored from 08:00 to 22:00 on the picked day.
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 0);
        // Dividing by 1000 drops the leftover milliseconds from Calendar.getInstance().
        assertEquals(day.getTimeInMillis() / 1000, Long.parseLong(column(id, "event_start")) / 1000);
        day.set(Calendar.HOUR_OF_DAY, 22);
        assertEquals(day.getTimeInMillis() / 1000, Long.parseLong(column(id, "event_end")) / 1000);
        assertEquals("1", column(id, "event_all_day_flag"));
    }

    @Test
    public void reminderScheduleFollowsRepeatSteps() {
        long now = System.currentTimeMillis();
        long day = 86400000L;
        Reminder reminder = new Reminder();
        reminder.time = 15 * 60000L;
        Event event = new Event(1, now + day, now + day, "x");
        // Not yet scheduled: the event start less the lead time.
        assertEquals(now + day - reminder.time, NotificationHelper.getScheduleTime(event, reminder));
        // With wasScheduled set, the expected result is the next repeat at or after now instead of
        // the first start.
        reminder.scheduleTime = 1;
        reminder.wasScheduled = true;
        // Start about 100 days and one hour ago, so several repeats have already passed.
        event.mDateStart = now - 100 * day - 3600000L;
        // With -1 the repeat has no end, so a next time always exists.
        event.mRepeatEnd = -1;
        // First schedule time; every later one must lie a whole number of periods after it.
        long first = event.mDateStart - reminder.time;
        Event.Repeat[] steps = {Event.Repeat.DAY, Event.Repeat.WEEK, Event.Repeat.TWO_WEEKS};
        for (int i = 0; i < steps.length; i++) {
            long period = new long[]{1, 7, 14}[i] * day;
            event.mRepeatType = steps[i];
            long next = NotificationHelper.getScheduleTime(event, reminder);
            // Each result must fall within one period after now and on the grid from first, e.g.
            // weekly: less than 7 days ahead, (next − first) divisible by 7 days.
            assertTrue(steps[i] + "", next >= now && next - now < period && (next - first) % period == 0);
        }
        // Monthly on the 31st skips shorter months; every two months keeps the parity.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.YEAR, -2);
        start.set(Calendar.MONTH, Calendar.JANUARY);
        // January 31st, two years back.
        start.set(Calendar.DAY_OF_MONTH, 31);
        // Adding the lead time makes each schedule time fall on the start's clock time, which the
        // hour check below relies on.
        event.mDateStart = start.getTimeInMillis() + reminder.time;
        for (Event.Repeat step : new Event.Repeat[]{Event.Repeat.MONTH, Event.Repeat.TWO_MONTHS}) {
            event.mRepeatType = step;
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(NotificationHelper.getScheduleTime(event, reminder));
            // Monthly, the longest gap between 31sts is January to March, about 60 days; every two
            // months from January, September and November have no 31st, so July 31 to January 31
            // is 184 days, under 185.
            long most = (step == Event.Repeat.MONTH ? 62 : 185) * day;
            assertTrue(next.getTimeInMillis() >= now && next.getTimeInMillis() - now < most);
            assertEquals(31, next.get(Calendar.DAY_OF_MONTH));
            assertEquals(start.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
            if (step == Event.Repeat.TWO_MONTHS) {
                // Month indexes count from January as 0, so an even index keeps the step in line
                // with the January start.
                assertEquals(0, next.get(Calendar.MONTH) % 2);
            }
        }
        // A repeat that ended yesterday has no next time.
        event.mRepeatEnd = now - 2 * day;
        assertEquals(-1, NotificationHelper.getScheduleTime(event, reminder));
    }

    /** The device geocoder, answering every name with the given places. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Static so the test can set the places before the editor makes its lookup.
         */
        static List<Address> places;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Ignores the name and the limit.
            return places;
        }
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void locationAutocompleteOnlyWithCustomOption() {
        Address place = new Address(Locale.US);
        place.setAddressLine(0, "Main Street 1, Springfield");
        PlacesGeocoder.places = Collections.singletonList(place);
        EditEventActivity plain = Robo.start(EditEventActivity.class, new Intent());
        // Without the custom option the location field gets no adapter.
        assertNull(((AutoCompleteTextView) plain.findViewById(R.id.edit_location_text)).getAdapter());

        paid(R.string.purchase_item_custom_option);
        EditEventActivity editor = Robo.start(EditEventActivity.class, new Intent());
        AutoCompleteTextView location = (AutoCompleteTextView) editor.findViewById(R.id.edit_location_text);
        location.setText("Main");
        Robo.idle();
        assertEquals(1, location.getAdapter().getCount());
        // The suggestion is the address line followed by a trailing space.
        assertEquals("Main Street 1, Springfield ", location.getAdapter().getItem(0));
    }

    /** Opens the choice screen from the editor, taps the option, turns the screen and saves back into the editor. */
    private static void pick(ActivityController<EditEventActivity> controller, int click, int option) {
        EditEventActivity editor = controller.get();
        editor.findViewById(click).performClick();
        // Paused as if covered by the choice screen, then resumed once the result is handed in.
        controller.pause();
        // The request the editor sent; it starts the choice screen and must be passed back with
        // the result.
        Intent request = shadowOf(Robo.app()).getNextStartedActivity();
        ActivityController<com.brirotec.calendar_plus.activities.EditRepeatEventActivity> choice =
                Robolectric.buildActivity(com.brirotec.calendar_plus.activities.EditRepeatEventActivity.class, request).setup();
        choice.get().findViewById(option).performClick();
        // Saving after recreation checks that the tapped option survives the turn.
        Activity chooser = choice.recreate().get();
        chooser.findViewById(R.id.save).performClick();
        // Results are delivered by hand, since the editor never really starts the chooser.
        shadowOf(editor).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        controller.resume();
        Robo.idle();
    }

    /**
     * Saves the title with one reminder at the picker's default time and returns the new event id.
     */
    private long create(String title) {
        EditEventActivity editor = Robo.start(EditEventActivity.class, new Intent(Robo.app(), EditEventActivity.class));
        type(editor, R.id.edit_event_name, title);
        editor.findViewById(R.id.edit_new_reminder_click).performClick();
        editor.findViewById(R.id.reminderpicker_button_save).performClick();
        editor.findViewById(R.id.event_save).performClick();
        return lastEvent();
    }

    private static Intent open(long id) {
        return new Intent(Robo.app(), EditEventActivity.class).putExtra(EditEventActivity.EXTRA_EVENT, id);
    }

    /**
     * The highest event_id, which after one save is the event just written.
     */
    private long lastEvent() {
        Cursor c = db.rawQuery("SELECT max(event_id) FROM table_events");
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Values come back as strings; numeric columns are parsed by the caller.
     */
    private String column(long eventId, String column) {
        Cursor c = db.query("table_events", new String[]{column}, "event_id==" + eventId);
        assertTrue(c.moveToFirst());
        String value = c.getString(0);
        c.close();
        return value;
    }

    private int count(String table) {
        // A null selection counts every row.
        Cursor c = db.query(table, (String) null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Taps the view that shows the given text.
     */
    private static void clickText(View root, String text) {
        View found = Robo.find(root, text);
        assertNotNull(text, found);
        View clickable = found;
        // Climbs to the nearest clickable ancestor, since the text view itself often takes no
        // clicks.
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        // Rows of an adapter view answer item clicks, not performClick, so the direct child
        // holding the text is found and clicked by position.
        if (clickable instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) clickable;
            View row = found;
            while (row.getParent() != av) {
                row = (View) row.getParent();
            }
            int pos = av.getPositionForView(row);
            av.performItemClick(row, pos, av.getItemIdAtPosition(pos));
        } else {
            clickable.performClick();
        }
        Robo.idle();
    }
}
