/*
 * Robolectric tests of DayActivity on a 400 × 1400 dp screen, using helpers statically imported
 * from WeekViewTest to make data and send touches. Each test puts events in the database and opens
 * the day. drawn() fetches the current page's DayView and draws it to a bitmap, so each DayEvent
 * has its rectangle before the asserts read it. Taps and long presses go through press(), which
 * advances the main looper past the long-press time when holding. The tests cover hour placement
 * and widths, paging with the day picker and returning on refresh, and the popup's edit, attendee
 * and delete actions. They also cover dragging and resizing once drag-and-drop is granted, title
 * wrapping, and creating an event from an empty hour.
 */
package com.brirotec.calendar_plus.views;

import static com.brirotec.calendar_plus.views.WeekViewTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.AttendeeChooserActivity;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.primary.DayActivity;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.helpers.StringDrawer;
import com.brirotec.calendar_plus.custom_view.HorizontalPickerView;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.custom_view.day_view.DayView;
import com.brirotec.calendar_plus.custom_view.day_view.DaysDragAndDropViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DayViewTest {

    @Test
    public void dayShowsEventsByHourPagesAndReturnsToItsDayOnRefresh() {
        Robo.inlineTasks();
        long work = calendar("Work");
        event(work, "Dentist", day(1, 10));
        // 11:00-11:05 and 11:30-11:40 do not overlap: each takes the full width.
        long h11 = day(1, 11);
        // A runs 11:00–11:05 (300,000 ms) and B runs 11:30–11:40 (1,800,000 to 2,400,000 ms).
        DBMethods.updateEventsDate(Robo.app(), Database.getInstance(Robo.app()), event(work, "A", h11), h11, h11 + 300000);
        DBMethods.updateEventsDate(Robo.app(), Database.getInstance(Robo.app()), event(work, "B", h11), h11 + 1800000, h11 + 2400000);
        // A trip over the whole of day 3.
        DBMethods.updateEventsDate(Robo.app(), Database.getInstance(Robo.app()), event(work, "Trip", day(2, 12)), day(2, 12), day(4, 12));
        // 23:00 to midnight: down to the 24 row.
        event(work, "Late", day(1, 23));
        // Built through a controller so the test can later pause and resume the same activity.
        ActivityController<DayActivity> control = Robolectric.buildActivity(DayActivity.class,
                new Intent().putExtra("extra_day_long", day(1, 0))).setup();
        DayActivity day = control.get();
        DayView view = drawn(day);
        // Day 1 holds Dentist, A, B and Late. Trip starts at noon on day 2, so it is not counted
        // here.
        assertEquals(4, view.allEvents.size());
        // A rectangle's top divided by the row height gives the hour row. Dentist at 10:00 lands
        // in row 10, and Late's bottom reaches row 24.
        assertEquals(10, view.allEvents.get(0).getRect().top / rowHeight(day));
        assertEquals(24, view.allEvents.get(3).getRect().bottom / rowHeight(day));
        // Every event has the first one's width, including A and B, which share the 11:00 hour.
        for (DayView.DayEvent e : view.allEvents) {
            assertEquals(view.allEvents.get(0).getRect().width(), e.getRect().width());
        }
        // The header text of the day starts with this date and a trailing ", ", so the same
        // pattern builds the expected value.
        String first = new SimpleDateFormat("dd MMMM yyyy, ").format(new Date(day(1, 0)));
        assertEquals(first, text(day, R.id.days_state1));
        HorizontalPickerView picker = day.findViewById(R.id.days_chooser);
        // Selecting picker item 2 moves the shown day from day 1 to day 3, where only Trip falls.
        picker.selectItem(2);
        Robo.settle(picker);
        assertEquals(new SimpleDateFormat("dd MMMM yyyy, ").format(new Date(day(3, 0))), text(day, R.id.days_state1));
        assertEquals(1, drawn(day).allEvents.size());
        Robo.app().getSettings().putBoolean("refresh_to_current", true);
        // With "refresh_to_current" set, pause and resume return to the day from the intent and
        // clear the flag again.
        control.pause().resume();
        Robo.settle(picker);
        assertEquals(first, text(day, R.id.days_state1));
        assertFalse(Robo.app().getSettings().getBoolean("refresh_to_current", false));
        // Days 0 to 4 have been shown or kept beside the shown one: one page each, taken up again on return.
        assertEquals(5, day.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void dayPopupEditsDeletesAndOpensTheAttendeesForItsCreator() {
        Robo.inlineTasks();
        long id = event(calendar("Work"), "Dentist", day(1, 10));
        unanswered(id);
        DayActivity day = Robo.start(DayActivity.class, new Intent().putExtra("extra_day_long", day(1, 0)));
        View popup = tap(day);
        // The popup's first two texts are the event name and its notes, and the location appears
        // further down.
        assertEquals(Arrays.asList("Dentist", "Dentist notes"), Robo.texts(popup).subList(0, 2));
        assertTrue(Robo.texts(popup).contains("Main St"));
        popup.findViewById(R.id.popup_button_edit).performClick();
        // Edit starts an activity carrying the event id as "editing_event".
        assertEquals(id, shadowOf(Robo.app()).getNextStartedActivity().getLongExtra("editing_event", -1));
        // The popup is opened again before each further action.
        popup = tap(day);
        popup.findViewById(R.id.attendees).performClick();
        Intent chooser = shadowOf(day).getNextStartedActivityForResult().intent;
        assertEquals(AttendeeChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(id, chooser.getLongExtra("editing_event", -1));
        // The attendee chooser is started for a result with the id and "extra_modify" set.
        assertTrue(chooser.getBooleanExtra("extra_modify", false));
        popup = tap(day);
        popup.findViewById(R.id.popup_button_delete).performClick();
        // The positive button confirms the delete. After idling, the lookup returns an event
        // without a name, and the redrawn day shows none.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertNull(DBMethods.getEventById(Robo.app(), id).mName);
        assertEquals(0, drawn(day).allEvents.size());
    }

    @Test
    public void dragMovesAndResizesAnEventOnlyWithTheItem() {
        Robo.inlineTasks();
        long id = event(calendar("Work"), "Dentist", day(1, 10));
        // Half an hour: the drag keeps it so.
        DBMethods.updateEventsDate(Robo.app(), Database.getInstance(Robo.app()), id, day(1, 10), day(1, 10) + 1800000);
        DayActivity day = Robo.start(DayActivity.class, new Intent().putExtra("extra_day_long", day(1, 0)));
        Rect box = drawn(day).allEvents.get(0).getRect();
        // Without the drag-and-drop grant a long press does not start a drag.
        press(drawn(day), box.centerX(), box.centerY(), true);
        assertFalse(day.mDrugDaysPager.isInDrug());
        grantDragAndDrop();
        press(drawn(day), box.centerX(), box.centerY(), true);
        assertTrue(day.mDrugDaysPager.isInDrug());
        Point c = center(day);
        // Moving the drag box down one row height and releasing shifts the event by an hour to
        // 11:00–11:30. The 30-minute length is kept.
        touch(day.mDrugDaysPager, MotionEvent.ACTION_MOVE, c.x, c.y + rowHeight(day));
        touch(day.mDrugDaysPager, MotionEvent.ACTION_UP, c.x, c.y + rowHeight(day));
        assertTimes(id, day(1, 11), day(1, 11) + 1800000);
        // The lower handle stretches it by an hour.
        box = drawn(day).allEvents.get(0).getRect();
        press(drawn(day), box.centerX(), box.centerY(), true);
        c = center(day);
        // The drag box is as wide as the event. The x point lies a handle's height inside its left
        // edge, which is box centre minus half the width.
        int handle = day.getResources().getDimensionPixelSize(R.dimen.day_event_select_rect_height);
        int left = c.x - box.width() / 2 + handle;
        // A 30-minute event is half a row tall, so its lower edge sits a quarter row below the
        // drag centre.
        int bottom = c.y + rowHeight(day) / 4;
        touch(day.mDrugDaysPager, MotionEvent.ACTION_DOWN, left, bottom);
        touch(day.mDrugDaysPager, MotionEvent.ACTION_MOVE, left, bottom + rowHeight(day));
        touch(day.mDrugDaysPager, MotionEvent.ACTION_UP, left, bottom + rowHeight(day));
        // Dragging the lower edge one row down moves only the end, from 11:30 to 12:30.
        assertTimes(id, day(1, 11), day(1, 12) + 1800000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void titleWrapsWithoutLosingLetters() {
        // Bounds may come before the paint; a title ending in a space keeps each word whole.
        StringDrawer title = new StringDrawer("Team lunch ");
        Paint paint = new Paint();
        // The width is one pixel more than "Team ", so no line can hold both words.
        title.setBounds(new Rect(0, 0, (int) paint.measureText("Team ") + 1, 100), 4);
        title.setPaint(paint);
        assertEquals(Arrays.asList("Team ", "lunch"), title.getStringsToDraw());
    }

    @Test
    public void longPressOnAnEmptyHourCreatesThere() {
        Robo.inlineTasks();
        event(calendar("Work"), "Dentist", day(1, 10));
        DayActivity day = Robo.start(DayActivity.class, new Intent().putExtra("extra_day_long", day(1, 0)));
        grantDragAndDrop();
        DayView view = drawn(day);
        // Picks a point 10 px from the right edge and 5 px into the 15:00 row, which no event
        // covers.
        press(view, view.getWidth() - 10, 15 * rowHeight(day) + 5, true);
        Point c = center(day);
        // Releasing the long press at the drag box centre brings up the create popup.
        touch(day.mDrugDaysPager, MotionEvent.ACTION_UP, c.x, c.y);
        View create = shadowOf(Robo.app()).getLatestPopupWindow().getContentView();
        // The create popup's paste button stays hidden.
        assertEquals(View.GONE, create.findViewById(R.id.popup_button_paste).getVisibility());
        create.findViewById(R.id.popup_button_new).performClick();
        Intent made = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), made.getComponent().getClassName());
        assertNear(day(1, 15), made.getLongExtra("editing_event_date", -1));
        // The new event request carries about 15:00 as its start and 3,600,000 ms, one hour, as
        // its length.
        assertNear(3600000L, made.getLongExtra("editing_event_duration", -1));
    }

    private static void assertTimes(long id, long start, long end) {
        Event e = DBMethods.getEventById(Robo.app(), id);
        assertNear(start, e.mDateStart);
        assertNear(end, e.mDateEnd);
    }

    /** Pixels map to whole minutes, so a drop may land a minute off. */
    private static void assertNear(long expected, long actual) {
        // Allows up to 60,000 ms between the two values.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 60000L);
    }

    /** Where the drag box stands now (the drag view is private to the pager). */
    private static Point center(DayActivity day) {
        try {
            // Reaches the pager's private mDragView field and calls getDragCenter on its type. Any
            // reflective failure becomes an AssertionError, so the test fails with the cause
            // attached.
            Field field = DaysDragAndDropViewPager.class.getDeclaredField("mDragView");
            field.setAccessible(true);
            Method method = field.getType().getMethod("getDragCenter");
            method.setAccessible(true);
            return (Point) method.invoke(field.get(day.mDrugDaysPager));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int rowHeight(DayActivity day) {
        return day.getResources().getDimensionPixelSize(R.dimen.row_height);
    }

    /** Taps the first event of the shown day and returns the info popup's content. */
    private static View tap(DayActivity day) {
        DayView view = drawn(day);
        Rect box = view.allEvents.get(0).getRect();
        press(view, box.centerX(), box.centerY(), false);
        return shadowOf(Robo.app()).getLatestPopupWindow().getContentView();
    }

    /** A tap, or a press held past the long-press time, at x, y of the view. */
    private static void press(View view, float x, float y, boolean hold) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // A hold sends only DOWN, while a tap sends DOWN then UP. All events share one event time.
        for (int action : hold ? new int[]{MotionEvent.ACTION_DOWN} : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The event is obtained at screen coordinates and then offset back by the view's
            // location, so getX and getY are view-local again.
            MotionEvent e = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
            e.offsetLocation(-at[0], -at[1]);
            view.dispatchTouchEvent(e);
        }
        // 700 ms carries a held press past the platform's long-press timeout, while 10 ms lets a
        // tap's follow-up work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 700 : 10));
    }

    /** The shown day's view (asking the pager for it reloads it), drawn so its events have their places. */
    private static DayView drawn(DayActivity day) {
        DayView view = current(day);
        Robo.idle();
        // The bitmap matches the view's laid-out size. Drawing it is what assigns each DayEvent's
        // rectangle.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static DayView current(DayActivity day) {
        FragmentPagerAdapter pages = (FragmentPagerAdapter) day.mDaysPager.getAdapter();
        // Takes the adapter's fragment for the current pager position and finds its day_view.
        return pages.getItem(day.mDaysPager.getCurrentItem()).getView().findViewById(R.id.day_view);
    }
}
