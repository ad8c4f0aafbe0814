/*
 * Robolectric tests of the week screen, plus static fixtures that StartTabsListSearchTest also
 * uses. The fixtures build data along the app's own paths: calendar() fills in the calendar editor
 * and answers its colour chooser, event() saves through SyncUtil.saveEvent and reads the row back,
 * and day() gives local times relative to today. The tests cover which calendars and dates are
 * shown, paging by swipe and by picker, the event popup's actions, drag and drop gated by a trial,
 * and long-press create and paste. Settings are written before the activity they affect is
 * started.
 */
package com.brirotec.calendar_plus.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.ListView;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.AttendeeChooserActivity;
import com.brirotec.calendar_plus.activities.ColorChooserActivity;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.activities.EditLocalCalendar;
import com.brirotec.calendar_plus.activities.primary.DayActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.custom_view.DragAndDropViewPager;
import com.brirotec.calendar_plus.custom_view.HorizontalPickerView;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class WeekViewTest {

    @Test
    public void weekShowsShownCalendarsInTheirColoursFromTheChosenFirstDay() {
        Robo.inlineTasks();
        long work = calendar("Work");
        long home = calendar("Home");
        event(work, "Dentist", day(1, 10));
        event(home, "Hidden", day(0, 12));
        event(work, "Past", day(-1, 9));
        // From midnight into the next day: shown on both days.
        DBMethods.updateEventsDate(Robo.app(), Database.getInstance(Robo.app()), event(work, "Trip", day(1, 0)), day(1, 0), day(2, 12));
        ArrayList<Long> shown = new ArrayList<>();
        shown.add(work);
        // Only Work is shown, so the Home event "Hidden" must not appear.
        Robo.app().getSettings().setShownCalendar(shown);
        Robo.app().getSettings().setInt("week_activity_first_day", 0);
        // Dimming draws ended events with lowered alpha, checked on "Past" below.
        Robo.app().getSettings().putBoolean("dim_week_events", true);
        // 0: the week starts today.
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        View root = week.getWindow().getDecorView();
        // The week starts today, so yesterday's "Past" is not in it, while tomorrow's one-hour
        // event shows its range.
        assertTrue(Robo.texts(root).contains("10:00-11:00"));
        assertEquals(2, Collections.frequency(Robo.texts(root), "Trip"));
        assertNull(Robo.find(root, "Hidden"));
        // The event box takes its calendar's colour.
        assertEquals(COLOR, boxColor(Robo.find(root, "Dentist")));
        // 3: Sunday; the week holding yesterday's event, dimmed as it has ended.
        Robo.app().getSettings().setInt("week_activity_first_day", 3);
        week = Robo.start(WeekActivity.class, new Intent().putExtra("starting_week", day(-1, 0)));
        root = week.getWindow().getDecorView();
        // Finds the last Sunday on or before yesterday.
        Calendar sunday = Calendar.getInstance();
        sunday.setTimeInMillis(day(-1, 0));
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // Setting DAY_OF_WEEK can land later in the same week, depending on the locale's first
        // day; for example, a Wednesday in a Monday-first locale lands on the following Sunday, so
        // the code steps back 7 days to the one before.
        if (sunday.getTimeInMillis() > day(-1, 0)) {
            sunday.add(Calendar.DATE, -7);
        }
        assertTrue(text(week, R.id.weeks_state).startsWith(new SimpleDateFormat("MMM dd - ").format(sunday.getTime())));
        // The mask keeps the colour and sets alpha to 0x80: 0xff336699 becomes 0x80336699.
        assertEquals(COLOR & 0x80FFFFFF, boxColor(Robo.find(root, "Past")));
        // Tapping a date opens that day.
        clickable(Robo.find(root, "Sun")).performClick();
        Intent next = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(DayActivity.class.getName(), next.getComponent().getClassName());
        // Only the day of the month of the passed time is compared.
        assertEquals(sunday.get(Calendar.DATE), dateOf(next.getLongExtra("current_date_day", 0)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weeksPageBySwipeAndPicker() {
        Robo.inlineTasks();
        long work = calendar("Work");
        event(work, "Next", day(7, 10));
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        String thisWeek = text(week, R.id.weeks_state);
        HorizontalPickerView picker = week.findViewById(R.id.weeks_chooser);
        picker.selectItem(1);
        Bitmap shown = Robo.settle(picker);
        // The bitmap is read in window coordinates, hence the offsets taken from
        // getLocationInWindow.
        int[] at = new int[2];
        picker.getLocationInWindow(at);
        int block = week.getResources().getColor(R.color.datepicker_selection_color);
        boolean label = false;
        // Scans a strip 40 px wide at the picker's centre, 4 px in from its top and bottom edges;
        // one pixel that differs from the selection colour shows that the label is drawn over the
        // block.
        for (int x = at[0] + picker.getWidth() / 2 - 20; x < at[0] + picker.getWidth() / 2 + 20; x++) {
            for (int y = at[1] + 4; y < at[1] + picker.getHeight() - 4; y++) {
                label |= shown.getPixel(x, y) != block;
            }
        }
        assertTrue("the selected week's label is drawn on the selection block", label);
        // With the default first day, item 1 is the week starting seven days ahead, which holds
        // "Next".
        assertTrue(text(week, R.id.weeks_state).startsWith(new SimpleDateFormat("MMM dd - ").format(new Date(day(7, 0)))));
        assertTrue(Robo.texts(week.getWindow().getDecorView()).contains("Next"));
        DragAndDropViewPager pager = week.findViewById(R.id.weeks_pager);
        // Page 1000 is the starting week here: paging back to it restores the first title and
        // picker item 0.
        pager.mPager.setCurrentItem(1000);
        Robo.settle(picker);
        assertEquals(thisWeek, text(week, R.id.weeks_state));
        assertEquals(0, picker.getSelectedItem());
    }

    @Test
    public void weekPopupShowsEditsDeletesAndAnswersInvitations() {
        Robo.inlineTasks();
        long work = calendar("Work");
        long alone = event(work, "Alone", day(1, 10));
        // Even with a signed-in user and no stored answer, an event without attendees hides the
        // accept button, as checked below.
        unanswered(alone);
        Contact ann = new Contact();
        ann.name = "Ann";
        ann.email = "ann@example.org";
        ann.responseStatus = "needsAction";
        // The contact is stored first so that its id is set before it joins the meeting.
        ann.id = DBMethods.insertOrUpdateContact(Database.getInstance(Robo.app()), ann);
        long meeting = event(work, "Meeting", day(1, 14), ann);
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        View root = week.getWindow().getDecorView();

        View popup = popup(root, "Alone");
        // The first two texts are the title and the "name notes" description that event() writes.
        assertEquals(Arrays.asList("Alone", "Alone notes"), Robo.texts(popup).subList(0, 2));
        assertTrue(Robo.texts(popup).get(2).endsWith("10:00 - 11:00"));
        assertTrue(Robo.texts(popup).contains("Main St"));
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.accept_invitation).getVisibility());
        popup.findViewById(R.id.popup_button_edit).performClick();
        Intent edit = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(alone, edit.getLongExtra("editing_event", -1));

        popup = popup(root, "Meeting");
        assertEquals(View.VISIBLE, popup.findViewById(R.id.accept_invitation).getVisibility());
        popup.findViewById(R.id.attendees).performClick();
        // The attendee chooser is started for a result, so it is read from the activity's shadow,
        // not the application's.
        Intent chooser = shadowOf(week).getNextStartedActivityForResult().intent;
        assertEquals(AttendeeChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(meeting, chooser.getLongExtra("editing_event", -1));
        assertTrue(chooser.getBooleanExtra("extra_modify", false));
        popup.findViewById(R.id.accept_invitation).performClick();
        // The positive button confirms; idling lets the update finish before the row is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertEquals("accepted", DBMethods.getEventById(Robo.app(), meeting).responseStatus);

        popup = popup(root, "Alone");
        popup.findViewById(R.id.popup_button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        // After deletion the lookup still returns an object, but with no name.
        assertNull(DBMethods.getEventById(Robo.app(), alone).mName);
        assertNull(Robo.find(root, "Alone"));
    }

    @Test
    public void dragMovesAnEventToAnotherDayOnlyWithTheItemAndMarksItUnsynced() {
        Robo.inlineTasks();
        long work = calendar("Work");
        long id = event(work, "Dentist", day(1, 10));
        // Status 1 is set first so the drop can be seen to reset event_google_synced to 0.
        DBMethods.syncStatus(Database.getInstance(Robo.app()), id, 1);
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        DragAndDropViewPager pager = week.findViewById(R.id.weeks_pager);
        // Without any trial, a long press does not start a drag.
        clickable(Robo.find(pager, "Dentist")).performLongClick();
        assertFalse(pager.isInDrug());
        // A trial runs 7 days.
        trial(7);
        clickable(Robo.find(pager, "Dentist")).performLongClick();
        assertFalse(pager.isInDrug());
        grantDragAndDrop();
        clickable(Robo.find(pager, "Dentist")).performLongClick();
        assertTrue(pager.isInDrug());
        Point from = pager.mDragView.getDragCenter();
        // Dropping one row height below the drag centre moves 10:00 tomorrow to 10:00 the day
        // after, keeping the hour's length.
        touch(pager, MotionEvent.ACTION_UP, from.x, from.y + rowHeight(pager));
        Event moved = DBMethods.getEventById(Robo.app(), id);
        assertEquals(day(2, 10), moved.mDateStart);
        assertEquals(day(2, 11), moved.mDateEnd);
        // The sync flag is read from the raw row.
        Cursor row = Database.getInstance(Robo.app()).query("table_events", "event_id==" + id);
        row.moveToFirst();
        assertEquals(0, row.getInt(row.getColumnIndex("event_google_synced")));
        row.close();
    }

    @Test
    @Config(qualifiers = "w400dp-h500dp")
    public void dragNearTheBottomOfAScrolledWeekScrollsOn() {
        Robo.inlineTasks();
        // The week starts today, so the event four days on is in the fifth row.
        Robo.app().getSettings().setInt("week_activity_first_day", 0);
        event(calendar("Work"), "Dentist", day(4, 10));
        grantDragAndDrop();
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        DragAndDropViewPager pager = week.findViewById(R.id.weeks_pager);
        // Reaches the ListView that is the first child of the root view of the current page's
        // fragment.
        ListView list = (ListView) ((ViewGroup) ((FragmentPagerAdapter) pager.mPager.getAdapter()).getItem(pager.mPager.getCurrentItem()).getView()).getChildAt(0);
        // Scrolls so that row 2 sits at the top.
        list.setSelectionFromTop(2, 0);
        Robo.idle();
        clickable(Robo.find(list, "Dentist")).performLongClick();
        // Held at the bottom edge: the list scrolls on from its third row.
        touch(pager, MotionEvent.ACTION_MOVE, 100, pager.getHeight() - 5);
        int row = list.getChildAt(0).getHeight();
        // Scrolled distance is first visible position times row height minus the top child's
        // offset; for 200 px rows, position 3 and top -50 give 650, which is more than the 400 it
        // started at.
        assertTrue(list.getFirstVisiblePosition() * row - list.getChildAt(0).getTop() > 2 * row);
    }

    @Test
    public void longPressOnADayCreatesAndPastesThere() {
        Robo.inlineTasks();
        long work = calendar("Work");
        long id = event(work, "Dentist", day(1, 10));
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        DragAndDropViewPager pager = week.findViewById(R.id.weeks_pager);
        // Copy is gated like drag and drop.
        popup(pager, "Dentist").findViewById(R.id.popup_button_duplicate).performClick();
        // -1 means nothing was saved for copying.
        assertEquals(-1, Robo.app().getSettings().getLong("save_copy_event", -1));
        grantDragAndDrop();
        popup(pager, "Dentist").findViewById(R.id.popup_button_duplicate).performClick();
        assertEquals(id, Robo.app().getSettings().getLong("save_copy_event", -1));

        View row = rowOf(Robo.find(pager, "Dentist"));
        // Pressing the empty right edge of Dentist's day row starts holding a new event.
        longPress(row);
        assertTrue(pager.isInDrug());
        Point at = pager.mDragView.getDragCenter();
        // A long press elsewhere while the new event is held changes nothing.
        longPress(((ViewGroup) row.getParent()).getChildAt(4).findViewById(R.id.parent));
        assertEquals(at, pager.mDragView.getDragCenter());
        // Releasing where the hold began opens the create popup for that day.
        touch(pager, MotionEvent.ACTION_UP, at.x, at.y);
        View create = shadowOf(Robo.app()).getLatestPopupWindow().getContentView();
        create.findViewById(R.id.popup_button_paste).performClick();
        Intent paste = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(id, paste.getLongExtra("editing_event", -1));
        // The paste carries that day's midnight as the target date.
        assertEquals(day(1, 0), paste.getLongExtra("editing_event_paste", -1));
        // Pasting clears the saved copy, so the next create popup has no paste button.
        assertEquals(-1, Robo.app().getSettings().getLong("save_copy_event", -1));

        longPress(rowOf(Robo.find(pager, "Dentist")));
        at = pager.mDragView.getDragCenter();
        touch(pager, MotionEvent.ACTION_UP, at.x, at.y);
        create = shadowOf(Robo.app()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, create.findViewById(R.id.popup_button_paste).getVisibility());
        create.findViewById(R.id.popup_button_new).performClick();
        Intent made = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), made.getComponent().getClassName());
        assertEquals(day(1, 0), made.getLongExtra("editing_event_date", -1));
    }

    /**
     * The colour chosen for every calendar made by calendar(), compared against event box
     * backgrounds.
     */
    static final int COLOR = 0xff336699;

    /**
     * Climbs to the title's clickable box and reads the paint colour of its bg child, which must
     * be a ShapeDrawable.
     */
    private static int boxColor(View title) {
        View box = clickable(title);
        return ((ShapeDrawable) box.findViewById(R.id.bg).getBackground()).getPaint().getColor();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Day of the month of the time, in the default time zone.
     */
    static int dateOf(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.DATE);
    }

    /** Today plus dayOffset days, at the given hour. */
    static long day(int dayOffset, int hour) {
        // Calendar.add carries over months and years, so day(-1, 0) on the 1st gives midnight on
        // the last day of the month before.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Starts the drag-and-drop trial, as the shop's Try does, `daysAgo` days back. */
    static void trial(int daysAgo) {
        // The start is one hour before that day's midnight: trial(0) begins at 23:00 yesterday,
        // and trial(7) at 23:00 eight days ago.
        PurchaseHelper.setTryStart(Robo.app().getString(R.string.purchase_item_drug_and_drop), day(-daysAgo, 0) - 3600000L);
    }

    /**
     * A trial begun just before today, so it is still running.
     */
    static void grantDragAndDrop() {
        trial(0);
    }

    /** Taps the event box titled so and returns the info popup's content. */
    static View popup(View root, String title) {
        clickable(Robo.find(root, title)).performClick();
        // Idling lets the popup show before the latest popup window is read.
        Robo.idle();
        return shadowOf(Robo.app()).getLatestPopupWindow().getContentView();
    }

    /** The week row (a list item) holding the view. */
    private static View rowOf(View view) {
        // The view must sit inside a ListView; the loop climbs to the ancestor that is a direct
        // list item.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view.findViewById(R.id.parent);
    }

    private static int rowHeight(View pager) {
        // Needs "Dentist" to be shown; gives the height of its day row.
        return rowOf(Robo.find(pager, "Dentist")).getHeight();
    }

    /** Holds a finger on the empty part of the view past the long-press time. */
    private static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        // Presses 5 px in from the right edge and 5 px from the top; with no ACTION_UP sent, the
        // finger stays down.
        float x = view.getWidth() - 5;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        // 700 ms runs past the long-press timeout so that the long press fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends one event whose down time and event time are both now, then idles so its handlers
        // run.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        Robo.idle();
    }

    /** A calendar made as the calendar editor makes it, in COLOR. */
    static long calendar(String name) {
        EditLocalCalendar edit = Robo.start(EditLocalCalendar.class, new Intent());
        ((TextView) edit.findViewById(R.id.edit_calendar_title1)).setText(name);
        Intent color = new Intent().putExtra(ColorChooserActivity.EXTRA_COLOR, COLOR);
        // Tapping the colour field opens the colour chooser; the result below answers it with
        // COLOR.
        edit.findViewById(R.id.edit_calendar_title2).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, color);
        edit.findViewById(R.id.save).performClick();
        ArrayList<Long> shown = Robo.app().getSettings().getShownCalendars();
        // Takes the last id in the shown calendars list as the new calendar's id.
        return shown.get(shown.size() - 1);
    }

    /** Signs in as someone who did not organise the event and whose answer is not stored. */
    static void unanswered(long id) {
        Robo.app().getSettings().setString("gmail_login", "me@example.org");
        ContentValues none = new ContentValues();
        none.putNull("event_response_status");
        // Clears the stored answer for this one event row.
        Database.getInstance(Robo.app()).update("table_events", "event_id==" + id, none);
    }

    /** An event of one hour from start, saved as the editor saves it. */
    static long event(long calendarId, String name, long start, Contact... attendees) {
        Event e = new Event();
        e.isNew = true;
        e.mName = name;
        e.mDescription = name + " notes";
        e.mLocation = "Main St";
        e.mCalendar = new LocalCalendar(calendarId, "", 0);
        e.mDateStart = start;
        // Always one hour long, which the tests' "10:00-11:00" checks depend on.
        e.mDateEnd = e.mDateStart + 3600000L;
        e.mAttendees.addAll(Arrays.asList(attendees));
        SyncUtil.saveEvent(e, Robo.app());
        // Reads back the last row with this title and takes its first column as the id.
        Cursor cur = Database.getInstance(Robo.app())
                .query("table_events", "event_title=='" + name + "'");
        cur.moveToLast();
        long id = cur.getLong(0);
        cur.close();
        return id;
    }

    static View clickable(View view) {
        // The view must have an ancestor, or be itself, with a click listener; the loop climbs
        // until it finds one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
