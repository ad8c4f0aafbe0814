/*
 * Feeds the day widget's list with today's events, one row per event showing its title, start–end
 * time, offset from now and calendar color. onDataSetChanged reloads the widget's style and
 * queries events starting between local midnight today and the next midnight, limited to the
 * widget's chosen calendars. It then looks up each event's calendar color. getViewAt and getItemId
 * read the resulting mData by position. onCreate starts a one-minute repeating alarm, and
 * AlarmReceiver turns its broadcast into widget updates.
 */
package com.brirotec.calendar_plus.widgets.widget_services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetBase;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.database.Database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class WidgetDayService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * mData stays null, so getCount returns 0, until onDataSetChanged runs.
     */
    private class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        /**
         * Used as both the first delay and the repeat interval of the alarm in onCreate.
         */
        private static final long UPDATE_FREQUENCY = 60000L;
        private static final long MINUTE = 60000L;
        private static final long HOUR = 3600000L;
        private final Context context;
        private ArrayList<Event> mData;
        private SimpleDateFormat dateFormat;
        private int layoutId;
        private SettingWidgetBase.WidgetStyle mWidgetOpts;
        private int id;

        public WidgetRemoteViewsFactory(Context context, Intent intent) {
            this.dateFormat = new SimpleDateFormat("HH:mm");
            this.layoutId = R.layout.widget_day_list_item_gray;
            this.context = context;
            // A missing widget id extra falls back to 0, and that is the id whose style is loaded.
            this.id = intent.getIntExtra("appWidgetId", 0);
            this.setStyle();
        }

        private void setStyle() {
            SettingWidgetBase.WidgetStyle opts = SettingWidgetBase.loadStyle(this.id);
            // The first call always takes this branch because mWidgetOpts starts null. Later calls
            // rebuild only when the style or the calendar id set changed, and Arrays.equals treats
            // two null arrays as equal. A style outside 0–2 keeps the previous layout, which is
            // gray at first.
            if (this.mWidgetOpts == null || opts.style != this.mWidgetOpts.style || !Arrays.equals(opts.calendarIds, this.mWidgetOpts.calendarIds)) {
                this.mWidgetOpts = opts;
                switch(this.mWidgetOpts.style) {
                    case 0:
                        this.layoutId = R.layout.widget_day_list_item_gray;
                        break;
                    case 1:
                        this.layoutId = R.layout.widget_day_list_item_white;
                        break;
                    case 2:
                        this.layoutId = R.layout.widget_day_list_item_transparent;
                }
            }

        }

        public RemoteViews getViewAt(int position) {
            Event event = this.getItem(position);
            RemoteViews rv;
            // Positions past the data still get a row, with the event view hidden.
            if (event == null) {
                rv = new RemoteViews(this.context.getPackageName(), this.layoutId);
                rv.setViewVisibility(R.id.event, View.GONE);
            } else {
                String title = "";
                String date = "";
                String dayOffset = "";
                int color = 0;
                if (event != null) {
                    title = event.mName;
                    StringBuilder builder = new StringBuilder();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(event.mDateStart);
                    // Both ends use "HH:mm", so 9:30 to 10:15 shows "09:30-10:15". The end's date
                    // is not shown, so an event ending tomorrow shows just its end time.
                    builder.append(this.dateFormat.format(calendar.getTime()));
                    calendar.setTimeInMillis(event.mDateEnd);
                    builder.append("-").append(this.dateFormat.format(calendar.getTime()));
                    date = builder.toString();
                    dayOffset = this.getTimeDiff(event.mDateStart);
                    color = event.mCalendar.color;
                }

                rv = new RemoteViews(this.context.getPackageName(), this.layoutId);
                rv.setTextViewText(R.id.list_title, title);
                rv.setTextViewText(R.id.list_offset, dayOffset);
                rv.setTextViewText(R.id.list_time, date);
                rv.setInt(R.id.list_event_color, "setBackgroundColor", color);
                Intent eventIntent = new Intent();
                // The fill-in intent carries the event id under "editing_event" for clicks on the
                // row's event view.
                eventIntent.putExtra("editing_event", event.mId);

                rv.setOnClickFillInIntent(R.id.event, eventIntent);
            }

            return rv;
        }

        /**
         * Within one hour either side of now the offset is in whole minutes, otherwise in whole
         * hours, both truncated toward zero by long division. A start 90 minutes ahead gives delta
         * 5,400,000, which is over HOUR, so 5,400,000 / 3,600,000 = 1 and the result is "+1"
         * hours. A start 30 minutes ago gives "-30" minutes, the sign coming from the number
         * itself. An exact start now gives "0" with no plus.
         */
        public String getTimeDiff(long time) {
            long delta = time - System.currentTimeMillis();
            return delta <= HOUR && delta >= -HOUR ? (delta > 0L ? "+" : "") + delta / MINUTE + " " + getString(R.string.minute) : (delta > 0L ? "+" : "") + delta / HOUR + " " + getString(R.string.hour);
        }

        public void onDataSetChanged() {
            this.setStyle();
            // The list is filled locally and assigned to mData only at the end, so readers see the
            // old list until the load finishes.
            ArrayList<Event> dataset = new ArrayList();
            String calQuery = this.getCalendarsQuery();
            Database db = Database.getInstance(this.context);
            // The column order here fixes the cursor indexes 0–4 read below. The filter is the
            // today range followed by the optional calendar clause.
            Cursor cursor = db.query("table_events", new String[]{"event_id", "event_start", "event_end", "event_title", "event_calendar_id"}, this.getTimeQuery() + calQuery, "event_start");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Event event = new Event();
                    event.mId = cursor.getLong(0);
                    event.mDateStart = cursor.getLong(1);
                    event.mDateEnd = cursor.getLong(2);
                    event.mName = cursor.getString(3);
                    long calendarId = cursor.getLong(4);
                    // Each event costs one extra color query, and an event whose calendar row is
                    // missing is left out of the list.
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

            this.mData = dataset;
        }

        /**
         * With ids {3, 7} this returns " AND (event_calendar_id==3 OR event_calendar_id==7)". A
         * null or empty array returns an empty string, so no calendar filter applies. The leading
         * AND relies on being appended after the time clause.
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
         * Calendar.add steps one calendar day, so on a daylight-saving change the range still ends
         * at the next local midnight rather than 24 hours later.
         */
        private String getTimeQuery() {
            StringBuilder builder = new StringBuilder();
            Calendar calendar = Calendar.getInstance();
            // This is local midnight today.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            builder.append("event_start").append(">=").append(calendar.getTimeInMillis()).append(" AND ");
            // The upper bound is the next midnight, exclusive. Only event_start is tested, so an
            // event that began before today is not listed.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            builder.append("event_start").append("<").append(calendar.getTimeInMillis());
            return builder.toString();
        }

        /**
         * The alarm is set by every new factory. AlarmManager replaces an alarm with an equal
         * PendingIntent, and AlarmReceiver.alarmIntent builds the same one each time, so repeated
         * calls do not stack alarms. ELAPSED_REALTIME does not wake the device, so a firing due
         * while it sleeps waits until it wakes.
         */
        public void onCreate() {
            AlarmManager am = (AlarmManager)WidgetDayService.this.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = AlarmReceiver.alarmIntent(this.context);
            long timeToRefresh = SystemClock.elapsedRealtime() + UPDATE_FREQUENCY;
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, timeToRefresh, UPDATE_FREQUENCY, pendingIntent);
        }

        public void onDestroy() {
        }

        public int getCount() {
            return this.mData == null ? 0 : this.mData.size();
        }

        public RemoteViews getLoadingView() {
            return null;
        }

        public int getViewTypeCount() {
            return 100;
        }

        /**
         * Out-of-range positions get -1; others get the event's database id, which hasStableIds
         * below declares stable.
         */
        public long getItemId(int position) {
            Event event = this.getItem(position);
            return event == null?-1L:event.mId;
        }

        /**
         * Null when no data is loaded, when the list is empty, or when the position is at or past
         * its end.
         */
        private Event getItem(int position) {
            return this.mData != null && this.mData.size() != 0 && position < this.mData.size()?this.mData.get(position):null;
        }

        public boolean hasStableIds() {
            return true;
        }
    }
}
