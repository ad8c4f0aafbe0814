/*
 * Loads events in the background and shows them in a sticky-header grid with one header per start
 * day, where tapping a row opens the event editor. On each resume a new EventLoader is started and
 * its reference is kept in mLoaderTask, so onPause can cancel a load that is still running.
 * EventLoader turns cursor rows into Event objects, reading some columns by position and others by
 * name. It gives the resulting list to StickyListAdapter, which stores it in an EventManager and
 * redraws. The adapter and its header logic share one Calendar as scratch space.
 */
package com.brirotec.calendar_plus.activities.primary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.helpers.EventManager;
import com.brirotec.calendar_plus.components.helpers.EventsLoader;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ListActivity extends BaseActivity {

    private StickyGridHeadersGridView mList;
    private StickyListAdapter mAdapter;
    /**
     * Holds the running load so onPause can cancel it. onPostExecute sets it back to null once
     * results are delivered.
     */
    private EventLoader mLoaderTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);

        restoreCurrentDate();

        mList = (StickyGridHeadersGridView) findViewById(R.id.list);

        // The adapter starts empty and is filled only when the loader's onPostExecute runs.
        mAdapter = new StickyListAdapter(this);

        mList.setAdapter(mAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader starts on every resume, so returning to the screen reloads the list.
        // EventsLoader interprets the two arguments, the current time and -1.
        mLoaderTask = new EventLoader(this);
        mLoaderTask.execute(System.currentTimeMillis(), -1l);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLoaderTask != null) {
            // Cancels a load that is still in progress. The reference is not cleared here; the
            // next onResume replaces it with a fresh task.
            mLoaderTask.cancel(true);
        }
    }

    /**
     * Supplies the column list and row mapping that EventsLoader uses, and hands the finished list
     * to the adapter.
     */
    private class EventLoader extends EventsLoader{

        protected EventLoader(Context ctx) {
            super(ctx);
        }

        /**
         * The fixed indices 0 and 2 to 6 depend on the order in getColumns: event_id,
         * event_calendar_id, event_start, event_end, event_reminder_ids, event_title,
         * event_all_day_flag. Reordering that array breaks these reads. The later fields are
         * looked up by name and do not depend on order. Index 1, the calendar id, is not read
         * here.
         */
        @Override
        protected Event parseEvent(Cursor cursor) {
            Event event = new Event();
            event.mId = cursor.getLong(0);
            event.mDateStart = cursor.getLong(2);
            event.mDateEnd = cursor.getLong(3);
            String alarms = cursor.getString(4);
            // An event has an alarm when its reminder id string is present and non-empty. A null
            // or empty column gives false.
            event.mHasAlarm = alarms != null && alarms.length() > 0;
            event.mName = cursor.getString(5);
            // Flags are stored as integers, and any positive value counts as true.
            event.mAllDay = cursor.getInt(6) > 0;
            event.isCreator = cursor.getInt(cursor.getColumnIndex("event_is_creator")) > 0;
            event.responseStatus = cursor.getString(cursor.getColumnIndex("event_response_status"));
            event.canModifyEvent = cursor.getInt(cursor.getColumnIndex("event_guests_can_modify")) > 0;
            event.canInviteGuests = cursor.getInt(cursor.getColumnIndex("event_guests_can_invite")) > 0;
            event.canSeeGuestList = cursor.getInt(cursor.getColumnIndex("event_guests_can_see_guests")) > 0;
            String ids = cursor.getString(cursor.getColumnIndex("event_attendee_ids"));
            event.responseStatus = cursor.getString(cursor.getColumnIndex("event_response_status"));
            // Attendees come from a separate database query for each row, keyed by the id read
            // above, so mId must be set before this call.
            event.setAttendees(DBMethods.getAttendeesForEvent(ListActivity.this, Database.getInstance(ListActivity.this), event.mId));
            event.setAttachments(ListActivity.this, cursor.getString(cursor.getColumnIndex("event_attachments_ids")));
            event.organizerMail = cursor.getString(cursor.getColumnIndex("event_organizer_email"));
            return event;
        }

        @Override
        protected String[] getColumns() {
            // Order matters here, because parseEvent reads the first seven entries by position.
            return new String[] { "event_id", "event_calendar_id", "event_start",
                    "event_end", "event_reminder_ids", "event_title",
                    "event_all_day_flag", "event_is_creator", "event_response_status", "event_attendee_ids",
                    "event_attachments_ids", "event_guests_can_modify", "event_guests_can_invite", "event_guests_can_see_guests",
                    "event_organizer_email"};
        }

        @Override
        protected void onPostExecute(ArrayList<Event> events) {
            // A null result is skipped and the list already on screen stays as it is.
            if (events != null && mAdapter != null) {
                mAdapter.set(events);
            }
            // Clearing the reference marks the load as finished, so onPause no longer tries to
            // cancel it.
            mLoaderTask = null;
        }

    }

    /**
     * Rows come from EventManager by position, and getHeaderId decides which rows share a sticky
     * day header.
     */
    private class StickyListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
        private final static String FORMAT_DATE1 =  "dd MMMM yyyy, ";
        private final static String FORMAT_TIME =  "HH:mm";
        private final static int LAYOUT_ITEM = R.layout.activity_list_item;
        private final static int LAYOUT_HEADER = R.layout.activity_list_header;
        private LayoutInflater inflater;
        private EventManager mData;
        private Context mContext;
        private SimpleDateFormat timeFormat;
        private SimpleDateFormat dateFormat;
        /**
         * Shared scratch calendar that getHeaderView, getView and getHeaderId all change. Each one
         * sets the time before reading, so none relies on a value left by another.
         */
        private Calendar calendar;
        /**
         * Natural width of a "00:00-00:00" label, cached from the first all-day row. A value of 0
         * means it has not been measured yet.
         */
        private int timeViewWidth;
        /**
         * Reused for every timed row to build the time range without a new builder each bind.
         */
        private StringBuilder tempString = new StringBuilder();
        private Locale currentLocale;

        private StickyListAdapter(Context ctx) {
            mContext = ctx;
            inflater = LayoutInflater.from(ctx);
            mData = new EventManager(null);
            // These two formats use the default locale, while header day names use the
            // configuration locale.
            timeFormat = new SimpleDateFormat(FORMAT_TIME);
            dateFormat = new SimpleDateFormat(FORMAT_DATE1);
            calendar = Calendar.getInstance();
            currentLocale = ctx.getResources().getConfiguration().locale;
        }


        @Override
        public View getHeaderView(int i, View contentView, ViewGroup parent) {
            final Event event = getItem(i);
            HeaderViewHolder holder;
            if (contentView == null) {
                holder = new HeaderViewHolder();
                contentView = inflater.inflate(LAYOUT_HEADER, parent, false);
                holder.date = (TextView) contentView.findViewById(R.id.list_header_date);
                holder.dayName = (TextView) contentView.findViewById(R.id.list_header_dayname);
                contentView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) contentView.getTag();
            }
            // The header shows the date and full localized weekday of the event at position i, the
            // row the header is requested for.
            calendar.setTimeInMillis(event.mDateStart);
            holder.date.setText(dateFormat.format(calendar.getTime()));
            holder.dayName.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, currentLocale));
            return contentView;
        }

        @Override
        public View getView(final int i, View contentView, ViewGroup viewGroup) {
            final Event event = getItem(i);
            ViewHolder holder;
            if (contentView == null) {
                holder = new ViewHolder();
                contentView = inflater.inflate(LAYOUT_ITEM, viewGroup, false);
                holder.color = contentView.findViewById(R.id.list_event_color);
                holder.time = (TextView) contentView.findViewById(R.id.list_time);
                holder.title = (TextView) contentView.findViewById(R.id.list_title);
                holder.alarm = contentView.findViewById(R.id.list_alarm);
                holder.attendee = contentView.findViewById(R.id.list_attendee);
                holder.question = contentView.findViewById(R.id.list_question);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            holder.color.setBackgroundColor(event.mCalendar.color);
            if (event.mAllDay) {
                // All-day labels get the width of a full time range, so titles line up with those
                // of timed rows.
                if (timeViewWidth <= 0) {
                    holder.time.setText("00:00-00:00");
                    // measure(0, 0) passes UNSPECIFIED specs, so the view reports the natural
                    // width of the sample text.
                    holder.time.measure(0, 0);
                    timeViewWidth = holder.time.getMeasuredWidth();
                }
                holder.time.setText(R.string.all_day);
                holder.time.setWidth(timeViewWidth);
            } else {
                // Builds "HH:mm-HH:mm". For example, a start at 09:30 and an end at 11:00 give
                // "09:30-11:00". The builder is cleared first because earlier rows reuse it.
                tempString.delete(0, tempString.length());
                calendar.setTimeInMillis(event.mDateStart);
                tempString.append(timeFormat.format(calendar.getTime()));
                tempString.append("-");
                calendar.setTimeInMillis(event.mDateEnd);
                tempString.append(timeFormat.format(calendar.getTime()));
                holder.time.setText(tempString.toString());
            }
            holder.title.setText(event.mName);
            holder.alarm.setVisibility(event.mHasAlarm ? View.VISIBLE : View.GONE);
            // The attendee icon needs more than one attendee. The question icon shows when there
            // is at least one attendee and attendeeAccepted returns false.
            holder.attendee.setVisibility(event.mAttendees != null && event.mAttendees.size() > 1 ? View.VISIBLE : View.GONE);
            holder.question.setVisibility(event.mAttendees.size() > 0 && !event.attendeeAccepted() ? View.VISIBLE : View.GONE);
            // Odd positions get the white stripe and even positions the grey one, so position 0 is
            // grey and 1 is white.
            if ((i & 1) == 1) {
                contentView.setBackgroundResource(R.drawable.zebra_list_white);
            } else {
                contentView.setBackgroundResource(R.drawable.zebra_list_grey);
            }
            // A new listener is set on every bind, so a recycled view opens the event it now shows
            // and not the one it was first inflated for.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, EditEventActivity.class);
                    // The editor receives the event's database id under "editing_event".
                    intent.putExtra("editing_event", event.mId);
                    startActivity(intent);
                }
            });
            return contentView;
        }

        /**
         * Replaces the data and then notifies the grid, so rows and headers are rebuilt from the
         * new list.
         */
        public void set(ArrayList<Event> events) {
            mData.set(events);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.getCount();
        }

        @Override
        public Event getItem(int i) {
            return mData.getByPosition(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are event database ids, not positions.
            return mData.getByPosition(i).mId;
        }

        /**
         * Rows with equal values share one header, so the value must match for all events on one
         * day and differ across days. It is the day of year (1 to 366) plus the year times 10000.
         * Day 45 and day 46 of one year differ by 1, and day 45 a year later differs by 10000, so
         * no two days collide.
         */
        @Override
        public long getHeaderId(int i) {
            Event event = getItem(i);
            calendar.setTimeInMillis(event.mDateStart);
            return calendar.get(Calendar.DAY_OF_YEAR) + calendar.get(Calendar.YEAR) *10000;
        }

        private class ViewHolder {
            private View color;
            private View alarm;
            private View attendee;
            private View question;
            private TextView time;
            private TextView title;
        }

        private class HeaderViewHolder {
            private TextView date;
            private TextView dayName;
        }
    }
}
