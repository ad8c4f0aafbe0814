/*
 * Feeds an Android home-screen collection widget with one row for each of seven consecutive days,
 * starting from a configured first weekday. The service gives each widget its own factory, keyed
 * by the widget id carried in the intent. On every data refresh the factory reloads the widget
 * style and recomputes the week start from the current time. It then queries that week's events
 * from the local database, attaches each event's calendar color and stores the events in an
 * EventManager. getViewAt builds each day row from that manager, so rows only show events after
 * onDataSetChanged has run.
 */
package com.brirotec.calendar_plus.widgets.widget_services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetBase;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.helpers.EventManager;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class WidgetWeekService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    private class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        /**
         * 1000*60*60*24 is evaluated as an int, 86,400,000, which fits before widening to long;
         * each day offset is a fixed step of this size from the midnight start.
         */
        private static final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
        private static final int DAYS_COUNT = 7;
        /**
         * Caps the number of event entries drawn in one day row; any further events of that day
         * are not shown.
         */
        private static final int MAX_VIEWS_IN_LAYOUT = 4;

        /**
         * Holds the widget id from the intent, or INVALID_APPWIDGET_ID when the extra is absent;
         * setStyle uses it to load this widget's style and calendar selection.
         */
        private int id;
        private long mStartingDate;
        private final Context context;
        private EventManager mContent;
        private SettingWidgetBase.WidgetStyle mWidgetOpts;

        /**
         * These defaults match style 0 and stay in use when the loaded style is outside 0 to 2.
         */
        private int mLayoutRowId = com.brirotec.calendar_plus.R.layout.widget_week_list_row_gray;
        private int mLayoutItemId = com.brirotec.calendar_plus.R.layout.widget_week_list_item_gray;

        public WidgetRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            // Starts without events; only onDataSetChanged fills it.
            mContent = new EventManager(null);
            // The window start is computed here and again on each onDataSetChanged, so the list
            // moves to the new week.
            setStartDate(System.currentTimeMillis());
            id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            setStyle();
        }

        @Override
        public void onCreate() {

        }

        private void setStyle() {
            SettingWidgetBase.WidgetStyle opts = SettingWidgetBase.loadStyle(id);

            // Layouts are reselected only on the first load or when the style or the calendar id
            // list changed; the new options are stored even when the switch matches no case, which
            // keeps the earlier layout ids.
            if (mWidgetOpts == null || opts.style != mWidgetOpts.style || !Arrays.equals(opts.calendarIds, mWidgetOpts.calendarIds)) {
                mWidgetOpts = opts;
                switch (mWidgetOpts.style) {
                    case 0:
                        mLayoutRowId = com.brirotec.calendar_plus.R.layout.widget_week_list_row_gray;
                        mLayoutItemId = com.brirotec.calendar_plus.R.layout.widget_week_list_item_gray;
                        break;
                    case 1:
                        mLayoutRowId = com.brirotec.calendar_plus.R.layout.widget_week_list_row_white;
                        mLayoutItemId = com.brirotec.calendar_plus.R.layout.widget_week_list_item_white;
                        break;
                    case 2:
                        mLayoutRowId = com.brirotec.calendar_plus.R.layout.widget_week_list_row_transparent;
                        mLayoutItemId = com.brirotec.calendar_plus.R.layout.widget_week_list_item_transparent;
                        break;
                }
            }
        }

        /**
         * Moves the calendar to the configured first weekday within the current week, steps back 7
         * days if that lands after startDate, then clears the time to local midnight. The
         * comparison uses the time of day before it is cleared, taken from startDate itself, so
         * a first day of today stays in this week.
         */
        private void setStartDate(long startDate) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startDate);
            cal.set(Calendar.DAY_OF_WEEK, getFirstDayOfWeek());
            // For example, in a locale whose weeks start on Sunday, setting Saturday on a
            // Wednesday resolves to the following Saturday, which is later, so seven days are
            // subtracted to reach the previous Saturday.
            if (cal.getTimeInMillis() > startDate) {
                cal.add(Calendar.DATE, -7);
            }
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            mStartingDate = cal.getTimeInMillis();
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // The row count is fixed at seven whatever the number of loaded events.
            return DAYS_COUNT;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            final String pkgName = context.getPackageName();
            long date = getDateByPosition(position);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            // The short weekday name follows the locale of the device configuration, not the
            // default JVM locale.
            final String dayText = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, context.getResources().getConfiguration().locale);
            final String dateText = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            final ArrayList<Event> content = getItem(position);

            RemoteViews row = new RemoteViews(pkgName, mLayoutRowId);
            row.setTextViewText(R.id.dayOfWeek, dayText);
            row.setTextViewText(R.id.date, dateText);

            RemoteViews item;
            // Empties the container of any children the row layout declares before the day's
            // events are appended.
            row.removeAllViews(R.id.events_container);
            // With six events for a day, only indices 0 to 3 are added, in the order the manager
            // returns them.
            for (int j = 0, count = Math.min(content.size(), MAX_VIEWS_IN_LAYOUT); j < count; j++) {
                Event event = content.get(j);
                item = new RemoteViews(pkgName, mLayoutItemId);
                item.setInt(R.id.event_color, "setBackgroundColor", event.mCalendar.color);
                item.setTextViewText(R.id.event_name, event.mName);
                row.addView(R.id.events_container, item);
            }
            Intent clickIntent = new Intent();
            // Used as a fill-in intent, so its extra is merged into the collection's pending
            // intent template when the row is tapped; the value is the day's midnight in millis.
            clickIntent.putExtra("starting_week", date);
            row.setOnClickFillInIntent(R.id.parent, clickIntent);

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 100;
        }

        @Override
        public long getItemId(int position) {
            // A day's midnight millis identifies its row, so ids stay the same across refreshes
            // within one week, which is what hasStableIds promises.
            return getDateByPosition(position);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDataSetChanged() {
            setStyle();
            // The week is computed from the current time on each refresh, as the month widget does.
            setStartDate(System.currentTimeMillis());
            String calQuery = getCalendarsQuery();
            ArrayList<Event> dates = new ArrayList<>();
            Database database = Database.getInstance(context);
            // Rows come back sorted by event_start, e.g. where event_start>=S AND
            // event_start<S+604800000 plus the calendar filter; only the start is checked, so an
            // event that began before S but runs into the week is not selected.
            Cursor cursor = database.query("table_events", new String[]{"event_id", "event_start", "event_end", "event_title", "event_calendar_id"}, getDatesQuery() + calQuery, "event_start");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Event event = new Event();
                    event.mId = cursor.getLong(0);
                    event.mDateStart = cursor.getLong(1);
                    event.mDateEnd = cursor.getLong(2);
                    event.mName = cursor.getString(3);
                    long calendarId = cursor.getLong(4);
                    // Each event triggers its own lookup of its calendar's color; an event whose
                    // calendar row is not found is left out of the list.
                    Cursor calCursor = database.query("table_calendars", new String[]{"catlendar_color"}, "catlendar_id" + "==" + calendarId);
                    if (calCursor != null && calCursor.moveToFirst()) {
                        LocalCalendar cal = new LocalCalendar();
                        cal.color = calCursor.getInt(0);
                        event.mCalendar = cal;
                        dates.add(event);
                    }
                    if(calCursor != null) {
                        calCursor.close();
                    }
                } while (cursor.moveToNext());
            }
            if(cursor != null) {
                cursor.close();
            }
            // Replaces the manager's content as a whole, so events from the previous week do not
            // remain.
            mContent.set(dates);

        }

        private long getDateByPosition(int position) {
            // For example, position 3 gives mStartingDate + 259,200,000.
            return mStartingDate + position * MILLIS_IN_DAY;
        }

        private int getFirstDayOfWeek() {
            Settings preferences = CalendarApp.getInstance().getSettings();
            int calendarWeekSetting = preferences.getInt("week_activity_first_day", 0);
            int calendarFirstDay;
            switch (calendarWeekSetting) {
                case 0:
                    Calendar calendar = Calendar.getInstance();
                    // Setting 0 yields today's weekday, so setStartDate lands on today and the
                    // window begins at today's midnight.
                    calendarFirstDay = calendar.get(Calendar.DAY_OF_WEEK);
                    break;
                case 1:
                    calendarFirstDay = Calendar.MONDAY;
                    break;
                case 2:
                    calendarFirstDay = Calendar.SATURDAY;
                    break;
                case 3:
                    calendarFirstDay = Calendar.SUNDAY;
                    break;
                // Any unknown setting value falls back to Monday, the same as value 1.
                default:
                    calendarFirstDay = Calendar.MONDAY;
            }
            return calendarFirstDay;
        }

        private String getDatesQuery() {
            StringBuilder query = new StringBuilder();
            query.append("event_start").append(">=").append(getDateByPosition(0)).append(" AND ");
            // upper bound is the start of the day after the last shown day
            query.append("event_start").append("<").append(getDateByPosition(DAYS_COUNT));
            return query.toString();
        }

        private String getCalendarsQuery() {
            StringBuilder query = new StringBuilder();
            // A null or empty id list adds no filter, so events from every calendar are selected;
            // ids {3, 5} give " AND (event_calendar_id==3 OR event_calendar_id==5)".
            if (mWidgetOpts.calendarIds != null && mWidgetOpts.calendarIds.length > 0) {
                query.append(" AND (");
                for (int i = 0; i < mWidgetOpts.calendarIds.length; i++) {
                    if (i != 0) {
                        query.append(" OR ");
                    }
                    query.append("event_calendar_id").append("==").append(mWidgetOpts.calendarIds[i]);
                }
                query.append(")");
            }
            return query.toString();
        }

        private ArrayList<Event> getItem(int position) {
            // Looks up events by the day's midnight millis, so it depends on mStartingDate
            // matching the range the last query loaded.
            return mContent == null ? new ArrayList<Event>() : mContent.getByDay(getDateByPosition(position));
        }
    }

}
