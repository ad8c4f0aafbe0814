/*
 * Robolectric tests for moving between the main screens: the starter screen's redirect to the
 * configured start screen, the tabs reopening each view on its last date, the action bar's menu
 * items, the upcoming-events list and the search screen. Each test drives real activities and
 * checks the intent the application recorded as started, read one at a time through next().
 * Calendars, events, dates and text lookups come statically from WeekViewTest, so both classes
 * build their data the same way.
 */
package com.brirotec.calendar_plus.views;

import static com.brirotec.calendar_plus.views.WeekViewTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SearchView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.SearchActivity;
import com.brirotec.calendar_plus.activities.primary.DayActivity;
import com.brirotec.calendar_plus.activities.primary.ListActivity;
import com.brirotec.calendar_plus.activities.primary.MonthActivity;
import com.brirotec.calendar_plus.activities.primary.StarterActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.activities.setting.SettingsActivity;
import com.brirotec.calendar_plus.custom_view.HorizontalPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fixes the screen at 400 by 1400 dp so layouts and found views do not depend on the default
 * device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class StartTabsListSearchTest {

    @Test
    public void startOpensTheChosenScreenOnceAndBackSkipsTheSplash() {
        Robo.inlineTasks();
        // Value 3 makes the starter open the month view, as the next line checks; value 0, set
        // below, picks the list view.
        Robo.app().getSettings().setInt("activity_start_on", 3);
        Robo.start(StarterActivity.class, new Intent());
        // next() removes the intent it returns, so a later call sees only starts made after this
        // one.
        assertEquals(MonthActivity.class.getName(), next().getComponent().getClassName());
        Robo.app().getSettings().setInt("activity_start_on", 0);
        // The splash wait has run but its end is not yet delivered: Back opens the screen at once.
        StarterActivity splash = Robolectric.buildActivity(StarterActivity.class, new Intent()).setup().get();
        // Back must both start the chosen screen and finish the splash.
        splash.onBackPressed();
        assertEquals(ListActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Letting the pending splash wait finish must not start the screen a second time.
        Robo.idle();
        assertNull(next());
    }

    @Test
    public void tabsReopenEachViewOnItsLastDate() {
        Robo.inlineTasks();
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        HorizontalPickerView picker = week.findViewById(R.id.weeks_chooser);
        // Item 1 moves the week one step on; its title is kept to compare after coming back
        // through the tabs.
        picker.selectItem(1);
        Robo.settle(picker);
        String nextWeek = text(week, R.id.weeks_state);
        week.findViewById(R.id.tab_month).performClick();
        MonthActivity month = (MonthActivity) Robo.startNext();
        picker = month.findViewById(R.id.months_chooser);
        picker.selectItem(2);
        Robo.settle(picker);
        String inTwoMonths = text(month, R.id.months_state);
        month.findViewById(R.id.tab_week).performClick();
        week = (WeekActivity) Robo.startNext();
        // Coming back by tab shows the week chosen before, not the current one.
        assertEquals(nextWeek, text(week, R.id.weeks_state));
        week.findViewById(R.id.tab_month).performClick();
        month = (MonthActivity) Robo.startNext();
        assertEquals(inTwoMonths, text(month, R.id.months_state));
        month.findViewById(R.id.tab_day).performClick();
        DayActivity day = (DayActivity) Robo.startNext();
        // The day view was never moved, so its title is today's date followed by a comma and a
        // space.
        assertEquals(new SimpleDateFormat("dd MMMM yyyy, ").format(new Date()), text(day, R.id.days_state1));
        day.findViewById(R.id.tab_list).performClick();
        assertEquals(ListActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void actionBarOpensTheEditorSearchAndSettings() {
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        // The two arrays run in parallel: index i pairs a menu item with the screen it must open.
        int[] items = {R.id.menu_edit, R.id.menu_search, R.id.menu_settings};
        Class<?>[] screens = {EditEventActivity.class, SearchActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(week).clickMenuItem(items[i]);
            Intent started = next();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertNull(started.getExtras());
        }
    }

    @Test
    public void listShowsUpcomingEventsAndOpensThem() {
        Robo.inlineTasks();
        long work = calendar("Work");
        // Yesterday's event must not be listed, while tomorrow's is.
        event(work, "Past", day(-1, 10));
        long id = event(work, "Dentist", day(1, 10));
        ListActivity list = Robo.start(ListActivity.class, new Intent());
        assertNull(Robo.find(list.getWindow().getDecorView(), "Past"));
        assertTrue(Robo.texts(list.getWindow().getDecorView()).contains("10:00-11:00"));
        // clickable() climbs from the title's text view to the ancestor holding the click
        // listener.
        clickable(Robo.find(list.getWindow().getDecorView(), "Dentist")).performClick();
        // The -1 default tells a missing extra apart from any real id.
        assertEquals(id, next().getLongExtra("editing_event", -1));
    }

    @Test
    public void searchFiltersByTitleAndDescription() {
        Robo.inlineTasks();
        long work = calendar("Work");
        // Thirty days back, so search reaches past events that the list leaves out.
        long id = event(work, "Dentist", day(-30, 10));
        event(work, "Gym", day(3, 10));
        SearchActivity search = Robo.start(SearchActivity.class, new Intent());
        SearchView query = search.findViewById(R.id.action_search);
        // "GYM NOTES" matches no title; it matches the description "Gym notes" that event()
        // writes, ignoring case.
        query.setQuery("GYM NOTES", false);
        Robo.idle();
        assertNull(Robo.find(search.getWindow().getDecorView(), "Dentist"));
        assertTrue(Robo.texts(search.getWindow().getDecorView()).contains("Gym"));
        // A lower-case part of a title is enough to match "Dentist".
        query.setQuery("denti", false);
        Robo.idle();
        assertNull(Robo.find(search.getWindow().getDecorView(), "Gym"));
        clickable(Robo.find(search.getWindow().getDecorView(), "Dentist")).performClick();
        assertEquals(id, next().getLongExtra("editing_event", -1));
    }

    /**
     * Removes and returns the next intent started through the application, or null when none is
     * left.
     */
    private static Intent next() {
        return shadowOf(Robo.app()).getNextStartedActivity();
    }
}
