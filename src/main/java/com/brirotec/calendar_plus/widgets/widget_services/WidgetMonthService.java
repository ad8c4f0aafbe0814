/*
 * Feeds the month widget's grid: row 0 holds the weekday names, and each later row is one week of
 * seven date cells. onDataSetChanged rebuilds the MonthLayout for the month containing now and
 * loads events whose start lies between the layout's absolute start and end times. The load is
 * limited to the widget's chosen calendars, tags each event with its calendar color and stores the
 * events in the EventManager. Each cell's day index, week times seven plus column, becomes a time
 * by stepping whole days from mAbsoluteStartTime, and the first event on that day decides the
 * cell's color. setStyle picks the layouts and colors from the widget's saved style.
 */
package com.brirotec.calendar_plus.widgets.widget_services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetBase;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.MonthLayout;
import com.brirotec.calendar_plus.components.helpers.EventManager;
import com.brirotec.calendar_plus.storage.database.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class WidgetMonthService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    private class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        private static final long MILLIS_IN_DAY = 86400000L;
        private static final int LAYOUT_ROW_ID = R.layout.widget_month_row;
        private static final int LAYOUT_ROW_ID_TRANSPARENT = R.layout.widget_month_row_transparent;
        private static final int LAYOUT_HEADER_ID = R.layout.widget_month_row_header;
        private static final int LAYOUT_HEADER_ID_TRANSPARENT = R.layout.widget_month_row_header_transparent;
        /**
         * Bit mask ANDed into colors for style 2, both in setStyle and on each cell background.
         */
        private static final int TRANSPARENT_ALPHA = -2130706433;
        private final Context context;
        private EventManager mContent;
        private int firstDay;
        private MonthLayout monthLayout;
        private String[] dayNames;
        private int layoutId;
        private int layoutHeaderId;
        private int backgroundDefault;
        private int backgroundHeader;
        private int backgroundCurrentDay;
        private int textColorDefault;
        private int textColorSelected;
        private int textColorHeader;
        private int textColorHoliday;
        private int textColorPast;
        /**
         * Indexed by column 0–6, in both the header and the week rows.
         */
        private int[] nestedViewTextIds;
        private SettingWidgetBase.WidgetStyle mWidgetOpts;
        private int id;

        public WidgetRemoteViewsFactory(Context context, Intent intent) {
            this.nestedViewTextIds = new int[]{R.id.item0_date, R.id.item1_date, R.id.item2_date, R.id.item3_date, R.id.item4_date, R.id.item5_date, R.id.item6_date};
            this.context = context;
            this.mContent = new EventManager(null);
            // Building the layout here lets getCount and the header work before the first data
            // load.
            this.setStartDate(System.currentTimeMillis());
            this.id = intent.getIntExtra("appWidgetId", 0);
            this.setStyle();
        }

        private void setStyle() {
            SettingWidgetBase.WidgetStyle opts = SettingWidgetBase.loadStyle(this.id);
            if (this.mWidgetOpts == null || opts.style != this.mWidgetOpts.style || !Arrays.equals(opts.calendarIds, this.mWidgetOpts.calendarIds)) {
                this.mWidgetOpts = opts;
                // Every color is reread from resources each time the style changes, so the style 2
                // masks below always start from resource values and never pile up over repeated
                // changes. Colors set before the switch are shared by all styles. A style outside
                // 0–2 keeps the previous row layouts and default colors.
                Resources resources = this.context.getResources();
                this.backgroundCurrentDay = resources.getColor(R.color.widget_current_day);
                this.backgroundHeader = resources.getColor(R.color.widget_white);
                this.textColorSelected = resources.getColor(R.color.widget_white);
                this.textColorHeader = resources.getColor(R.color.widget_gray);
                this.textColorHoliday = resources.getColor(R.color.widget_holiday);
                this.textColorPast = resources.getColor(R.color.widget_month_outline);
                switch(this.mWidgetOpts.style) {
                    case 0:
                        this.layoutId = LAYOUT_ROW_ID;
                        this.layoutHeaderId = LAYOUT_HEADER_ID;
                        this.backgroundDefault = resources.getColor(R.color.widget_gray);
                        this.textColorDefault = resources.getColor(R.color.widget_white);
                        break;
                    case 1:
                        this.layoutId = LAYOUT_ROW_ID;
                        this.layoutHeaderId = LAYOUT_HEADER_ID;
                        this.backgroundDefault = resources.getColor(R.color.widget_white);
                        this.textColorDefault = resources.getColor(R.color.widget_gray);
                        break;
                    case 2:
                        this.layoutId = LAYOUT_ROW_ID_TRANSPARENT;
                        this.layoutHeaderId = LAYOUT_HEADER_ID_TRANSPARENT;
                        this.backgroundDefault = resources.getColor(R.color.widget_transparent);
                        this.backgroundHeader &= TRANSPARENT_ALPHA;
                        this.backgroundCurrentDay &= TRANSPARENT_ALPHA;
                        this.textColorDefault = resources.getColor(R.color.widget_white);
                }
            }

        }

        private void setStartDate(long date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            // The layout is built for the month containing date. MONTH is zero-based.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // The first weekday is read from app settings on every rebuild, with Monday as the
            // default, so a settings change shows after the next data reload.
            this.firstDay = CalendarApp.getInstance().getSettings().getInt("first_dat_of_week", Calendar.MONDAY);
            this.monthLayout = new MonthLayout(this.context, this.firstDay, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            this.dayNames = this.monthLayout.getDayNames(this.context);
        }

        /**
         * The id is the time of the day index equal to the row position, so each row's id differs
         * from the others within one layout.
         */
        public long getItemId(int position) {
            return this.getDateByPosition(position);
        }

        public RemoteViews getViewAt(int position) {
            // Row 0 is the header, so week rows are shifted down by one: list position 3 draws
            // week 2.
            return position == 0?this.getHeaderView():this.getNormalViewAt(position - 1);
        }

        public boolean hasStableIds() {
            return true;
        }

        private RemoteViews getHeaderView() {
            String packageName = this.context.getPackageName();
            RemoteViews rv = new RemoteViews(packageName, this.layoutHeaderId);

            for(int i = 0; i < 7; ++i) {
                int id = this.nestedViewTextIds[i];
                String day = this.dayNames[i];
                // Holiday state is checked by column, so a whole weekday column gets the holiday
                // text color.
                boolean isHoliday = this.monthLayout.isDayHoliday(i);
                rv.setInt(id, "setBackgroundColor", this.backgroundHeader);
                rv.setInt(id, "setTextColor", isHoliday?this.textColorHoliday:this.textColorHeader);
                rv.setTextViewText(id, day);
            }

            return rv;
        }

        private RemoteViews getNormalViewAt(int position) {
            String packageName = this.context.getPackageName();
            RemoteViews rv = new RemoteViews(packageName, this.layoutId);

            for(int i = 0; i < 7; ++i) {
                // The day index runs across the grid: week 2, column 3 is day 2 × 7 + 3 = 17. It
                // is used both to find the day's event and to compare against the layout bounds.
                int day = position * 7 + i;
                Event event = this.getItem(day);
                int textViewId = this.nestedViewTextIds[i];
                String text = String.valueOf(this.monthLayout.mDates[position][i]);
                boolean isHoliday = this.monthLayout.isDayHoliday(i);
                // Cells whose index falls outside [bound1, bound2) are drawn in the past text
                // color.
                boolean isPast = day < this.monthLayout.bound1 || day >= this.monthLayout.bound2;
                int backgroundColor = this.backgroundDefault;
                int textColor = this.textColorDefault;
                // The background is the event's calendar color, else the current-day color, else
                // the default. The text color starts as the default and becomes the selected color
                // if there is an event, then holiday, then past, with the last match winning. For
                // example, a holiday-column cell outside the bounds that has an event gets the
                // event background but the past text color.
                if (event != null) {
                    backgroundColor = event.mCalendar.color;
                    textColor = this.textColorSelected;
                } else if (this.monthLayout.isCurrentDate(position, i)) {
                    backgroundColor = this.backgroundCurrentDay;
                }

                if (isHoliday) {
                    textColor = this.textColorHoliday;
                }

                if (isPast) {
                    textColor = this.textColorPast;
                }

                // In style 2 the mask also applies to the event and current-day colors chosen
                // above.
                if (this.mWidgetOpts.style == 2) {
                    backgroundColor &= TRANSPARENT_ALPHA;
                }

                rv.setInt(textViewId, "setBackgroundColor", backgroundColor);
                rv.setInt(textViewId, "setTextColor", textColor);
                rv.setTextViewText(textViewId, text);
            }

            // The whole dates container is the click target, and extra_date is the time at day
            // index 10 from the layout start, the same for every week row.
            Intent intent = new Intent();
            intent.putExtra("extra_date", this.getDateByPosition(10));
            rv.setOnClickFillInIntent(R.id.dates_container, intent);
            return rv;
        }

        /**
         * setStyle goes first so the calendar filter is current. setStartDate must precede the
         * query because getDatesQuery reads the new layout. Rebuilding on each change also moves
         * the grid to a new month once the date rolls over.
         */
        public void onDataSetChanged() {
            this.setStyle();
            this.setStartDate(System.currentTimeMillis());
            String calQuery = this.getCalendarsQuery();
            ArrayList<Event> dataset = new ArrayList();
            Database db = Database.getInstance(this.context);
            // The column order fixes the cursor indexes 0–3 read below.
            Cursor cursor = db.query("table_events", new String[]{"event_id", "event_start", "event_end", "event_calendar_id"}, this.getDatesQuery() + calQuery);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Event event = new Event();
                    event.mId = cursor.getLong(0);
                    event.mDateStart = cursor.getLong(1);
                    event.mDateEnd = cursor.getLong(2);
                    long calendarId = cursor.getLong(3);
                    // An event whose calendar row is missing is dropped, so its day cell stays
                    // uncolored.
                    Cursor calCursor = db.query("table_calendars", new String[]{"catlendar_color"}, "catlendar_id==" + calendarId);
                    if (calCursor != null && calCursor.moveToFirst()) {
                        LocalCalendar calendar = new LocalCalendar();
                        calendar.color = calCursor.getInt(0);
                        event.mCalendar = calendar;
                        dataset.add(event);
                    }

                    if (calCursor != null) {
                        calCursor.close();
                    }
                } while(cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            // The full list replaces the EventManager's content in one call, after loading.
            this.mContent.set(dataset);
        }

        /**
         * Built the same way as in the day list: ids {3, 7} give " AND (event_calendar_id==3 OR
         * event_calendar_id==7)", and null or empty ids give no filter.
         */
        private String getCalendarsQuery() {
            StringBuilder builder = new StringBuilder();
            if (this.mWidgetOpts.calendarIds != null && this.mWidgetOpts.calendarIds.length > 0) {
                builder.append(" AND (");

                for(int i = 0; i < this.mWidgetOpts.calendarIds.length; ++i) {
                    if (i != 0) {
                        builder.append(" OR ");
                    }

                    builder.append("event_calendar_id").append("==").append(this.mWidgetOpts.calendarIds[i]);
                }

                builder.append(")");
            }

            return builder.toString();
        }

        /**
         * Only event_start is tested, so an event that began before mAbsoluteStartTime is not
         * loaded even if it lasts into the grid.
         */
        private String getDatesQuery() {
            StringBuilder builder = new StringBuilder();
            builder.append("event_start").append(">=").append(this.monthLayout.mAbsoluteStartTime).append(" AND ");
            builder.append("event_start").append("<").append(this.monthLayout.mAbsoluteEndTime);
            return builder.toString();
        }

        public void onCreate() {
        }

        public void onDestroy() {
        }

        /**
         * One header row plus maxWeeks week rows; 0 only when no layout exists.
         */
        public int getCount() {
            return this.monthLayout == null ? 0 : this.monthLayout.maxWeeks + 1;
        }

        public RemoteViews getLoadingView() {
            return null;
        }

        public int getViewTypeCount() {
            return 60;
        }

        /**
         * Only the first event of a day is returned, so a day with several events shows one
         * calendar color.
         */
        private Event getItem(int position) {
            return this.mContent == null ? null : this.mContent.getFirstByDay(this.getDateByPosition(position));
        }

        /**
         * Day index n maps to mAbsoluteStartTime plus n whole 24-hour steps, so index 0 is the
         * layout start itself.
         */
        private long getDateByPosition(int position) {
            // MILLIS_IN_DAY is a long, so the product cannot overflow as an int product would
            // from position 25 on (25 × 86400000 = 2,160,000,000).
            return this.monthLayout.mAbsoluteStartTime + position * MILLIS_IN_DAY;
        }
    }
}
