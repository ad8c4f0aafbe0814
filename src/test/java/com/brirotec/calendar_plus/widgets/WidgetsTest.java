/*
 * Robolectric tests of the home-screen widgets: the configure screen gated by the widgets
 * purchase, the day, week and month list factories, the triggers that redraw a widget, and the
 * removal of paid widgets when the item is not active. Widgets are made through the shadow
 * AppWidgetManager, their drawn views read through getViewFor, and each service's
 * RemoteViewsFactory is built to read its rows. Calendars are inserted straight into the database
 * and events saved through SyncUtil.saveEvent. Each widget's settings sit under keys
 * "widget_<id>_...", which some tests write directly.
 */
package com.brirotec.calendar_plus.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.LocalCalendarChooser;
import com.brirotec.calendar_plus.activities.primary.MonthActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetBase;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetDay;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetWeek;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;
import com.brirotec.calendar_plus.widgets.widget_services.WidgetDayService;
import com.brirotec.calendar_plus.widgets.widget_services.WidgetMonthService;
import com.brirotec.calendar_plus.widgets.widget_services.WidgetWeekService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Two different calendar colours, so rows can be told apart by calendar.
     */
    private static final int GREEN = 0xFF43A047;
    private static final int BLUE = 0xFF1E88E5;
    /**
     * Milliseconds in a day: 24 times 3600000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void emptyDatabase() {
        // Both tables are emptied below, so ids and counts start fresh in each test.
        Robo.inlineTasks();
        // The database handle is static and outlives each test's application.
        Database.getInstance(Robo.app()).delete("table_events", null);
        Database.getInstance(Robo.app()).delete("table_calendars", null);
    }

    @Test
    public void configureScreenSavesDesignAndCalendarsUnderTheWidgetId() throws Exception {
        long work = calendar("Work", GREEN);
        calendar("Home", BLUE);
        int week = widgets().createWidget(CalendarWeekWidget.class, R.layout.widget_day_gray);

        // The launcher's configure step: without the widgets item a week widget is refused.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, week);
        List<String> configures = new ArrayList<>();
        // Checks that the configure action resolves to the week settings screen.
        for (ResolveInfo r : Robo.app().getPackageManager().queryIntentActivities(configure, 0)) {
            configures.add(r.activityInfo.name);
        }
        assertTrue(configures.toString(), configures.contains(SettingWidgetWeek.class.getName()));
        SettingWidgetWeek locked = Robo.start(SettingWidgetWeek.class, configure);
        // Without the purchase, the design and calendar controls are disabled.
        assertFalse(locked.findViewById(R.id.setting_widget_design_1).isEnabled());
        assertFalse(locked.findViewById(R.id.setting_widget_calendars).isEnabled());
        locked.findViewById(R.id.save).performClick();
        // Saving is refused with a toast and RESULT_CANCELED.
        assertEquals(Robo.app().getString(R.string.setting_widget_pnh), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(locked).getResultCode());
        // Style -1 means no style was stored for the widget.
        assertEquals(-1, SettingWidgetBase.loadStyle(week).style);

        // With it: the widget's options button, White, the Work calendar, Save.
        buyWidgets();
        // The widget's own options button opens its settings screen.
        widgets().getViewFor(week).findViewById(R.id.widget_options).performClick();
        Activity screen = Robo.startNext();
        assertTrue(screen instanceof SettingWidgetWeek);
        screen.findViewById(R.id.setting_widget_design_1).performClick();
        screen.findViewById(R.id.setting_widget_calendars).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser runs as its own activity on the intent the settings screen started for a
        // result.
        LocalCalendarChooser chooser = Robo.start(LocalCalendarChooser.class, pick.intent);
        ListView calendars = chooser.findViewById(R.id.list);
        for (int i = 0; i < calendars.getChildCount(); i++) {
            // Taps every row whose texts include "Work".
            if (Robo.texts(calendars.getChildAt(i)).contains("Work")) {
                calendars.getChildAt(i).performClick();
            }
        }
        chooser.onBackPressed();
        // The chooser's result is handed back to the settings screen as if it had returned.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("Work", ((TextView) screen.findViewById(R.id.widget_choose_calendar_text)).getText().toString());
        screen.findViewById(R.id.save).performClick();
        Robo.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(week, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        SettingWidgetBase.WidgetStyle saved = SettingWidgetBase.loadStyle(week);
        // Type 1 is the week widget and style 1 the white design; the removal test below uses type
        // 0 for day widgets and 2 for month.
        assertEquals(1, saved.type);
        assertEquals(1, saved.style);
        // With one calendar chosen, the id string is that calendar's id alone.
        assertEquals("" + work, saved.getCalendarIds());
        // The widget is redrawn in the white design.
        View shown = widgets().getViewFor(week);
        // The white design paints the widget's background opaque white.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) shown.getBackground()).getColor());
        assertEquals(Robo.app().getString(R.string.widget_week), text(shown, R.id.options_text));
        // Asked for by id, type and style, the same week widget.
        shown = WidgetViewFactory.getView(Robo.app(), week, 1, 1).apply(Robo.app(), new FrameLayout(Robo.app()));
        assertEquals(Robo.app().getString(R.string.widget_week), text(shown, R.id.options_text));
    }

    @Test
    public void dayWidgetListsTodaysEventsOfItsCalendars() {
        buyWidgets();
        long work = calendar("Work", GREEN);
        long home = calendar("Home", BLUE);
        long now = System.currentTimeMillis();
        // 90.5 min away, on today's side of midnight: the offset reads in whole hours.
        long ahead = now + 5430000L;
        // If 90.5 minutes ahead is past midnight, the event goes 90.5 minutes back instead, so it
        // stays today.
        boolean future = ahead < at(1, 0, 0);
        long start = future ? ahead : now - 5430000L;
        long standup = event(work, "Standup", start, 1800000L);
        // At 00:01 today, so it sorts before "Standup".
        event(home, "Dentist", at(0, 0, 1) + 60000L, 1800000L);
        // Yesterday's and tomorrow's events must be left out.
        event(work, "Yesterday", at(-1, 12, 0), 3600000L);
        event(work, "Tomorrow", at(1, 12, 0), 3600000L);
        int day = widgets().createWidget(CalendarDayWidget.class, R.layout.widget_day_gray);

        View header = widgets().getViewFor(day);
        Calendar today = Calendar.getInstance();
        assertEquals(new SimpleDateFormat("dd").format(today.getTime()), text(header, R.id.day_number));
        assertEquals(new SimpleDateFormat("EEEE").format(today.getTime()), text(header, R.id.date_day));
        assertEquals(new SimpleDateFormat("MMMM, dd yyyy").format(today.getTime()), text(header, R.id.date));

        // No filter: today's events of every calendar, by start.
        RemoteViewsService.RemoteViewsFactory factory = factory(WidgetDayService.class, day);
        // Each row's first text is its title.
        assertEquals(Arrays.asList("Dentist", "Standup"), Arrays.asList(
                texts(factory.getViewAt(0)).get(0), texts(factory.getViewAt(1)).get(0)));

        // Filtered to Work.
        CalendarApp.getInstance().getSettings().setString("widget_" + day + "_widget_cal_ids", "" + work);
        // The factory reads the setting again only when its data is refreshed.
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        View row = factory.getViewAt(0).apply(Robo.app(), new FrameLayout(Robo.app()));
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        assertEquals(Arrays.asList("Standup", hm.format(start) + "-" + hm.format(start + 1800000L),
                (future ? "+1 " : "-1 ") + Robo.app().getString(R.string.hour)), Robo.texts(row));
        // The row's colour strip is the calendar colour.
        assertEquals(GREEN, ((ColorDrawable) row.findViewById(R.id.list_event_color).getBackground()).getColor());

        // A row opens its event, "+" a new one, options the settings.
        tapRow(day, factory.getViewAt(0));
        Activity editor = Robo.startNext();
        assertTrue(editor instanceof EditEventActivity);
        assertEquals(standup, editor.getIntent().getLongExtra("editing_event", -1));
        assertEquals("Standup", text(editor.getWindow().getDecorView(), R.id.edit_event_name));
        header.findViewById(R.id.new_event_action).performClick();
        Intent create = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(EditEventActivity.class.getName(), create.getComponent().getClassName());
        // "+" opens the editor with no event id.
        assertFalse(create.hasExtra("editing_event"));
        header.findViewById(R.id.widget_options).performClick();
        Intent options = shadowOf(Robo.app()).getNextStartedActivity();
        assertEquals(SettingWidgetDay.class.getName(), options.getComponent().getClassName());
        // The options intent carries this widget's id.
        assertEquals(day, options.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void weekWidgetShowsSevenDaysFromTheFirstDay() {
        buyWidgets();
        long work = calendar("Work", GREEN);
        // First day Monday (1), or Sunday (3) when today is Monday: the week starts before today.
        boolean monday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
        CalendarApp.getInstance().getSettings().setInt("week_activity_first_day", monday ? 3 : 1);
        Calendar first = Calendar.getInstance();
        int back = 0;
        // Steps back from yesterday until the weekday matches the first day; on a Wednesday with
        // Monday first it stops two days back, at Monday's midnight.
        do {
            first.setTimeInMillis(at(--back, 0, 0));
        } while (first.get(Calendar.DAY_OF_WEEK) != (monday ? Calendar.SUNDAY : Calendar.MONDAY));
        long start = first.getTimeInMillis();
        // Five events on the second day, 1 to 5 hours past midnight, to show the cap of four.
        for (int i = 1; i <= 5; i++) {
            event(work, "E" + i, start + DAY + i * 3600000L, 1800000L);
        }
        // "Before" falls an hour before the week, "Last" at noon of its seventh day, and "After"
        // in the hour after the week ends.
        event(work, "Before", start - 3600000L, 1800000L);
        event(work, "Last", start + 6 * DAY + 43200000L, 1800000L);
        event(work, "After", start + 7 * DAY + 3600000L, 1800000L);
        int week = widgets().createWidget(CalendarWeekWidget.class, R.layout.widget_day_gray);

        RemoteViewsService.RemoteViewsFactory factory = factory(WidgetWeekService.class, week);
        assertEquals(7, factory.getCount());
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            rows.add(texts(factory.getViewAt(i)));
        }
        SimpleDateFormat head = new SimpleDateFormat("EEE|d");
        // The first row's texts are the weekday name and day number of the start.
        assertEquals(Arrays.asList(head.format(start).split("\\|")), rows.get(0));
        // At most four events a day.
        assertEquals(Arrays.asList(new SimpleDateFormat("EEE").format(start + DAY), new SimpleDateFormat("d").format(start + DAY),
                "E1", "E2", "E3", "E4"), rows.get(1));
        // Index 2 skips the weekday and day texts to reach the first event.
        assertEquals("Last", rows.get(6).get(2));
        assertFalse(rows.toString(), rows.toString().contains("Before") || rows.toString().contains("After"));
        // The first item in row 1's events container belongs to E1.
        View item = ((ViewGroup) factory.getViewAt(1).apply(Robo.app(), new FrameLayout(Robo.app()))
                .findViewById(R.id.events_container)).getChildAt(0);
        assertEquals(GREEN, ((ColorDrawable) item.findViewById(R.id.event_color).getBackground()).getColor());

        // A row opens the week view at that week.
        tapRow(week, factory.getViewAt(3));
        Activity weeks = Robo.startNext();
        assertTrue(weeks instanceof WeekActivity);
        // Row 3 passes its own day, three days after the start, as the week to open.
        assertEquals(start + 3 * DAY, weeks.getIntent().getLongExtra("starting_week", 0));
        assertTrue(text(weeks.getWindow().getDecorView(), R.id.weeks_state)
                .startsWith(new SimpleDateFormat("MMM dd - ").format(start)));

        // First day 0 is today: the first row stays today however the clock ticks meanwhile.
        CalendarApp.getInstance().getSettings().setInt("week_activity_first_day", 0);
        // A refresh of the living list computes its week anew.
        factory.onDataSetChanged();
        // Each row's item id is its day's midnight.
        assertEquals(at(0, 0, 0), factory.getItemId(0));
        RemoteViewsService service = Robolectric.setupService(WidgetWeekService.class);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, week);
        // For a whole second of wall time, every new factory's first row must still be today's
        // midnight.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            assertEquals(at(0, 0, 0), service.onGetViewFactory(intent).getItemId(0));
        }
    }

    @Test
    public void monthWidgetShowsTheGridWithTodayAndEventDays() {
        buyWidgets();
        long work = calendar("Work", GREEN);
        long home = calendar("Home", BLUE);
        CalendarApp.getInstance().getSettings().setInt("first_dat_of_week", Calendar.MONDAY);
        Calendar today = Calendar.getInstance();
        // The 1st, or the 2nd when today is the 1st, so that the event cell and today's cell
        // differ.
        int eventDay = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        Calendar d = Calendar.getInstance();
        d.set(Calendar.DAY_OF_MONTH, eventDay);
        // Days from today to the event day, at noon.
        long eventDayNoon = at(eventDay - today.get(Calendar.DAY_OF_MONTH), 12, 0);
        event(work, "First", at(eventDay - today.get(Calendar.DAY_OF_MONTH), 0, 0), 1800000L);
        event(home, "Second", eventDayNoon, 1800000L);
        int month = widgets().createWidget(CalendarMonthWidget.class, R.layout.widget_month_gray);
        // Type 2 with style 0 makes this a gray month widget.
        CalendarApp.getInstance().getSettings().setInt("widget_" + month + "_widget_type", 2);
        CalendarApp.getInstance().getSettings().setInt("widget_" + month + "_widget_style", 0);

        RemoteViewsService.RemoteViewsFactory factory = factory(WidgetMonthService.class, month);
        d.set(Calendar.DAY_OF_MONTH, 1);
        // Cells before the 1st with Monday first: a Sunday gives (1+5)%7 = 6, a Monday 0, a
        // Wednesday 2.
        int lead = (d.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = d.getActualMaximum(Calendar.DAY_OF_MONTH);
        // One header row plus the week rows, rounded up: lead 6 and 31 days give 1 + 43/7 = 7.
        assertEquals(1 + (lead + days + 6) / 7, factory.getCount());
        // The header's first six texts are entries 1 to 6 of the day-name array.
        assertEquals(Arrays.asList(Robo.app().getResources().getStringArray(R.array.day_of_week_names)).subList(1, 7),
                texts(factory.getViewAt(0)).subList(0, 6));
        // Grid cell index; its row is 1 + cell/7, past the header, and its column cell%7. With
        // lead 2 and the 10th, cell 11 is in row 2, column 4.
        int todayCell = lead + today.get(Calendar.DAY_OF_MONTH) - 1;
        int eventCell = lead + eventDay - 1;
        View todayRow = factory.getViewAt(1 + todayCell / 7).apply(Robo.app(), new FrameLayout(Robo.app()));
        View eventRow = factory.getViewAt(1 + eventCell / 7).apply(Robo.app(), new FrameLayout(Robo.app()));
        TextView todayView = (TextView) ((ViewGroup) todayRow).getChildAt(todayCell % 7);
        TextView eventView = (TextView) ((ViewGroup) eventRow).getChildAt(eventCell % 7);
        assertEquals("" + today.get(Calendar.DAY_OF_MONTH), todayView.getText().toString());
        assertEquals(color(R.color.widget_current_day), ((ColorDrawable) todayView.getBackground()).getColor());
        // The day of the events takes the first event's calendar colour.
        assertEquals("" + eventDay, eventView.getText().toString());
        assertEquals(GREEN, ((ColorDrawable) eventView.getBackground()).getColor());
        // The cells before the 1st belong to the previous month: plain, in the past colour.
        TextView firstCell = (TextView) ((ViewGroup) factory.getViewAt(1).apply(Robo.app(), new FrameLayout(Robo.app()))).getChildAt(0);
        // The first cell shows the date lead days before the 1st: with lead 2 after a 30-day
        // month, the 29th.
        d.add(Calendar.DATE, -lead);
        assertEquals("" + d.get(Calendar.DAY_OF_MONTH), firstCell.getText().toString());
        // Only when lead is above 0 does the first cell belong to the month before.
        if (lead > 0) {
            assertEquals(color(R.color.widget_month_outline), firstCell.getCurrentTextColor());
            assertEquals(color(R.color.widget_gray), ((ColorDrawable) firstCell.getBackground()).getColor());
        }

        // A row opens the month view on this month.
        tapRow(month, factory.getViewAt(1));
        Activity months = Robo.startNext();
        assertTrue(months instanceof MonthActivity);
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(today.getTime()),
                text(months.getWindow().getDecorView(), R.id.months_state));
    }

    @Test
    public void widgetsRefreshOnChangesMinuteAlarmAndUnlock() throws Exception {
        // No purchase is made, and the gray day widget still lists events.
        long work = calendar("Work", GREEN);
        int day = widgets().createWidget(CalendarDayWidget.class, R.layout.widget_day_gray);
        RemoteViewsService.RemoteViewsFactory factory = factory(WidgetDayService.class, day);
        assertEquals(0, factory.getCount());

        // Blanking the header date and then seeing it set again shows the widget was redrawn.
        blankHeader(day);
        long id = event(work, "Lunch", at(0, 12, 0), 3600000L);
        assertRedrawn(day);
        factory.onDataSetChanged();
        assertEquals("Lunch", texts(factory.getViewAt(0)).get(0));

        blankHeader(day);
        // Moving the event to tomorrow redraws the widget and empties today's list.
        DBMethods.updateEventsDate(Robo.app(), Database.getInstance(Robo.app()), id, at(1, 12, 0), at(1, 13, 0));
        assertRedrawn(day);
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());

        // The event is moved back before the header is blanked, so only the delete is checked for
        // a redraw.
        DBMethods.updateEventsDate(Robo.app(), Database.getInstance(Robo.app()), id, at(0, 12, 0), at(0, 13, 0));
        blankHeader(day);
        DBMethods.deleteEvent(Robo.app(), Database.getInstance(Robo.app()), id);
        assertRedrawn(day);
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());

        blankHeader(day);
        // Unlocking the device redraws the widget.
        Robo.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertRedrawn(day);

        // The day list's minute alarm, while the screen is on; a tick with the screen off stops it.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Robo.app().getSystemService(Context.ALARM_SERVICE));
        // The day list's alarm is the one repeating every 60 s.
        ShadowAlarmManager.ScheduledAlarm minute = minuteAlarm(alarms);
        blankHeader(day);
        // Sending the alarm's PendingIntent acts as one tick.
        minute.operation.send();
        assertRedrawn(day);
        shadowOf((PowerManager) Robo.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        blankHeader(day);
        minute.operation.send();
        Robo.idle();
        // With the screen off, a tick leaves the header blank and cancels the minute alarm.
        assertEquals("", text(widgets().getViewFor(day), R.id.date));
        assertNull(minuteAlarm(alarms));
    }

    @Test
    @Config(shadows = RemovingWidgetManager.class)
    public void calendarScreenRemovesPaidWidgetsWhenTheItemIsInactive() {
        int month = widgets().createWidget(CalendarMonthWidget.class, R.layout.widget_month_gray);
        int week = widgets().createWidget(CalendarWeekWidget.class, R.layout.widget_day_gray);
        int white = widgets().createWidget(CalendarDayWidget.class, R.layout.widget_day_gray);
        int gray = widgets().createWidget(CalendarDayWidget.class, R.layout.widget_day_gray);
        Settings settings = CalendarApp.getInstance().getSettings();
        // Each entry is widget id, type, style: the month and week widgets, a white day widget and
        // a gray day widget.
        int[][] styles = {{month, 2, 0}, {week, 1, 0}, {white, 0, 1}, {gray, 0, 0}};
        for (int[] s : styles) {
            settings.setInt("widget_" + s[0] + "_widget_type", s[1]);
            settings.setInt("widget_" + s[0] + "_widget_style", s[2]);
        }
        // The list is static and outlives tests, so it is cleared here.
        RemovingWidgetManager.removed.clear();

        // Starting the week screen without the purchase triggers the removal.
        Robo.start(WeekActivity.class, new Intent());

        // The gray day widget is kept; the other three are removed in creation order.
        assertEquals(Arrays.asList(month, week, white), RemovingWidgetManager.removed);
        // Removed widgets have their stored style or type reset to -1, while the kept one keeps
        // type 0.
        assertEquals(-1, SettingWidgetBase.loadStyle(month).style);
        assertEquals(-1, SettingWidgetBase.loadStyle(week).type);
        assertEquals(-1, SettingWidgetBase.loadStyle(white).style);
        assertEquals(0, SettingWidgetBase.loadStyle(gray).type);
    }

    /** Records the null views the app gives removed widgets (the stock shadow cannot apply null). */
    @Implements(AppWidgetManager.class)
    public static class RemovingWidgetManager extends ShadowAppWidgetManager {
        /**
         * Static, so it is shared across tests; callers clear it first.
         */
        static final List<Integer> removed = new ArrayList<>();

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // A null update is recorded; any other update goes to the base shadow.
            if (views == null) {
                removed.add(appWidgetId);
            } else {
                super.updateAppWidget(appWidgetId, views);
            }
        }
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(Robo.app()));
    }

    private static void buyWidgets() {
        // The widgets item counts as bought when the "purchased_" key for its name is true.
        CalendarApp.getInstance().getSettings().putBoolean("purchased_" + Robo.app().getString(R.string.purchase_item_widgets), true);
    }

    /** A local calendar, stored as EditLocalCalendar stores a new one. */
    private static long calendar(String name, int color) {
        ContentValues values = new ContentValues();
        values.put("catlendar_name", name);
        values.put("catlendar_color", color);
        // Marked selected, as the editor stores a new calendar.
        values.put("catlendar_selected", true);
        return Database.getInstance(Robo.app()).insert("table_calendars", values);
    }

    /** A new event saved as the editor saves it; returns its id. */
    private static long event(long calendar, String title, long start, long length) {
        Event e = new Event();
        e.isNew = true;
        e.mName = title;
        e.mDateStart = start;
        e.mDateEnd = start + length;
        e.mCalendar = new LocalCalendar(calendar, "", 0);
        SyncUtil.saveEvent(e, Robo.app());
        // Idling lets the save finish before the id is read.
        Robo.idle();
        // Takes the highest event_id as the new event's id.
        Cursor c = Database.getInstance(Robo.app()).rawQuery("SELECT MAX(event_id) FROM table_events");
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** Local time days from today at hour:minute. */
    private static long at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int widget) {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // onCreate and then onDataSetChanged must run before getCount or getViewAt return the
        // loaded rows.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private static List<String> texts(RemoteViews views) {
        // Applies the remote views into a throwaway FrameLayout and collects their texts.
        return Robo.texts(views.apply(Robo.app(), new FrameLayout(Robo.app())));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int color(int res) {
        return Robo.app().getResources().getColor(res);
    }

    /** Taps a factory row as the home screen does: the row sits in the widget's list, whose template takes its fill-in. */
    private static void tapRow(int widget, RemoteViews row) {
        // Marks the row as a collection child so its fill-in intent merges with the list's
        // template.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        ListView list = widgets().getViewFor(widget).findViewById(R.id.list);
        View view = row.apply(Robo.app(), list);
        // An adapter whose only item is the applied row.
        list.setAdapter(new ArrayAdapter<String>(Robo.app(), 0, new String[]{""}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return view;
            }
        });
        // Measuring and laying out the list creates child 0, which the click needs.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Robo.idle();
    }

    /**
     * The first scheduled alarm with a 60 s interval, or null if none.
     */
    private static ShadowAlarmManager.ScheduledAlarm minuteAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.interval == 60000L) {
                return alarm;
            }
        }
        return null;
    }

    private static void blankHeader(int widget) {
        ((TextView) widgets().getViewFor(widget).findViewById(R.id.date)).setText("");
    }

    private static void assertRedrawn(int widget) {
        // Idles, then checks that the header date was set again to today.
        Robo.idle();
        assertEquals(new SimpleDateFormat("MMMM, dd yyyy").format(System.currentTimeMillis()),
                text(widgets().getViewFor(widget), R.id.date));
    }
}
