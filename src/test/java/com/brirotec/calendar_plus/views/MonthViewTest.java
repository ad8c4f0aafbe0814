/*
 * Robolectric tests of MonthActivity for November 2026 and for paging onward from it. Each test
 * rebuilds the static MonthLayout for the month on show, with Monday first, so press() can turn a
 * day number into a cell position on the grid. grid() fetches the shown page's MonthView, the
 * first child of that page's list. The first test taps a day to list its events, uses the row's
 * edit, attendee and delete buttons, and double-taps another day to open its week. The second
 * pages with the picker and the pager, then long-presses a day to create an event there.
 */
package com.brirotec.calendar_plus.views;

import static com.brirotec.calendar_plus.views.WeekViewTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.primary.MonthActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.components.MonthLayout;
import com.brirotec.calendar_plus.custom_view.HorizontalPickerView;
import com.brirotec.calendar_plus.custom_view.MonthView;
import com.brirotec.calendar_plus.storage.database.DBMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MonthViewTest {

    @Test
    public void monthListsATappedDaysEventsAndOpensItsWeekOnDoubleTap() {
        Robo.inlineTasks();
        long work = calendar("Work");
        // November 2026 starts on a Sunday: its grid opens on Monday, October 26.
        long early = event(work, "Early", at(2026, 9, 26, 9));
        event(work, "Edge", at(2026, 9, 30, 9));
        long id = event(work, "Dentist", at(2026, 10, 10, 10));
        unanswered(id);
        MonthActivity month = Robo.start(MonthActivity.class, new Intent().putExtra("extra_date", at(2026, 10, 1, 15)));
        assertEquals("November 2026", text(month, R.id.months_state));
        // Rebuilt for this month with Monday first, so press() finds cells the way the view lays
        // them out.
        layout = new MonthLayout(month, Calendar.MONDAY, 2026, 10);
        MonthView grid = grid(month);
        // Events on leading days from the previous month are also placed on the grid.
        assertEquals(early, grid.getEventsAtDate(2026, 9, 26).get(0).mId);
        ListView list = (ListView) grid.getParent();
        // No day chosen yet: no list.
        assertEquals(1, list.getAdapter().getCount());
        // A single tap on day 10 adds one row for Dentist below the grid.
        tap(grid, 10, 0);
        assertEquals(2, list.getAdapter().getCount());
        // getView builds the event row directly from the adapter, so its buttons can be clicked
        // without laying out the list.
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(Robo.texts(row).containsAll(java.util.Arrays.asList("Dentist", "Dentist notes", "Main St")));
        row.findViewById(R.id.month_button_edit).performClick();
        assertEquals(id, shadowOf(Robo.app()).getNextStartedActivity().getLongExtra("editing_event", -1));
        row.findViewById(R.id.attendees).performClick();
        Intent chooser = shadowOf(month).getNextStartedActivityForResult().intent;
        assertEquals(id, chooser.getLongExtra("editing_event", -1));
        assertTrue(chooser.getBooleanExtra("extra_modify", false));
        row.findViewById(R.id.month_button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        // After confirming the delete, the lookup returns an event without a name.
        assertNull(DBMethods.getEventById(Robo.app(), id).mName);

        // A second tap 100 ms after the first makes a double tap. It starts WeekActivity with a
        // date on the 12th.
        tap(grid, 12, 100);
        Intent week = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(WeekActivity.class.getName(), week.getComponent().getClassName());
        assertEquals(12, dateOf(week.getLongExtra("current_date_week", 0)));
    }

    @Test
    public void monthsPageAndALongPressCreatesOnThatDay() {
        Robo.inlineTasks();
        MonthActivity month = Robo.start(MonthActivity.class, new Intent().putExtra("extra_date", at(2026, 10, 1, 15)));
        HorizontalPickerView picker = month.findViewById(R.id.months_chooser);
        // Picker item 1 is the month after November.
        picker.selectItem(1);
        Robo.settle(picker);
        assertEquals("December 2026", text(month, R.id.months_state));
        ((ViewPager) month.findViewById(R.id.months_pager)).setCurrentItem(1002);
        Robo.settle(picker);
        assertEquals("January 2027", text(month, R.id.months_state));
        assertEquals(2, picker.getSelectedItem());
        layout = new MonthLayout(month, Calendar.MONDAY, 2027, 0);
        MonthView grid = grid(month);
        // A DOWN alone, then 700 ms of idle time, makes a long press on day 20.
        press(grid, 20, MotionEvent.ACTION_DOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        View create = shadowOf(Robo.app()).getLatestPopupWindow().getContentView();
        create.findViewById(R.id.popup_button_new).performClick();
        long date = shadowOf(Robo.app()).getNextStartedActivity().getLongExtra("editing_event_date", -1);
        // Compared in whole seconds, so any milliseconds in the start date are dropped.
        assertEquals(at(2027, 0, 20, 0) / 1000, date / 1000);
    }

    /** The grid of the month under test, as MonthView lays it out. */
    private static MonthLayout layout;

    /**
     * clear() drops minutes' seconds and milliseconds left from the current time, so equal
     * arguments give equal values.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** The month grid of the page on show. */
    private static MonthView grid(MonthActivity month) {
        ViewPager pager = month.findViewById(R.id.months_pager);
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        // The grid is the first child of the page's "evnets_list", with the id used as it stands.
        return (MonthView) ((ListView) page.findViewById(R.id.evnets_list)).getChildAt(0);
    }

    /** A tap on a day of the shown month; a second one `after` ms later makes a double tap. */
    private static void tap(MonthView grid, int day, long after) {
        press(grid, day, MotionEvent.ACTION_DOWN, 0);
        press(grid, day, MotionEvent.ACTION_UP, 10);
        // An `after` of 0 sends just one tap.
        if (after > 0) {
            press(grid, day, MotionEvent.ACTION_DOWN, after);
            press(grid, day, MotionEvent.ACTION_UP, after + 10);
        }
        Robo.idle();
    }

    private static void press(MonthView grid, int day, int action, long time) {
        // Cells are square, each grid.getWidth()/7 wide. Example: index 9 is column 2, row 1,
        // giving x = 2.5 cells and y = 0.5 + 1.5 = 2 cells.
        float cell = grid.getWidth() / 7f;
        // Only indices from bound1 up to bound2 are searched. Each one holding the day number
        // receives the event.
        for (int i = layout.bound1; i < layout.bound2; i++) {
            if (layout.mDates[i / 7][i % 7] == day) {
                long now = SystemClock.uptimeMillis();
                grid.dispatchTouchEvent(MotionEvent.obtain(now, now + time, action, (i % 7 + .5f) * cell, cell / 2 + (i / 7 + .5f) * cell, 0));
            }
        }
    }
}
