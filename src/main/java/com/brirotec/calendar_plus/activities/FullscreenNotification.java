/*
 * Full-screen alert for events whose reminders have fired; the events arrive as a serializable
 * list in the EXTRA_EVENTS intent extra. Each event's first reminder is the one acted on.
 * Dismissing all deletes it from the reminders table and saves the event through SyncUtil, while
 * snoozing moves its schedule time and clears its launch flag. The snooze buttons sit on a
 * keyboard panel. Tapping a row first records that row's reminder so only it is snoozed, and
 * "snooze all" records none so every event is. A MediaPlayer plays a sound on the first resume,
 * and each of these actions or destruction stops it.
 */
package com.brirotec.calendar_plus.activities;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.components.helpers.NotificationHelper;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fullscreen activity which notifies the user that some events are happening,
 * gives them the ability to snooze or dismiss the notification
 */
public class FullscreenNotification extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_EVENTS = "extra_events";
    public static boolean shouldShow = true;

    private ArrayList<Event> mEvents;
    private EventsAdapter mAdapter;
    private View mButtonSnoozeAll, mButtonDismissAll;

    private View mKeyboard;
    /**
     * Reminder chosen by tapping a row; null means the next snooze applies to every event.
     */
    private Reminder mCurrentReminder;

    private ListView mList;

    /**
     * indicates if the sound for the notifications was already played,
     * so that it isn't played again when the activity is resumed
     */
    private boolean playedSound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_notification);
        mEvents = getEvents();
        // finish() does not end onCreate, so the views below are still set up, over an empty list.
        if (mEvents.size() == 0) {
            finish();
        }
        mList = (ListView) findViewById(R.id.alert_events_list);
        mAdapter = new EventsAdapter(this, mEvents);
        mList.setAdapter(mAdapter);
        mButtonSnoozeAll = findViewById(R.id.alert_snooze_all);
        mButtonDismissAll = findViewById(R.id.alert_dismiss_all);
        mKeyboard = findViewById(R.id.keyboard);
        // The three snooze buttons share this activity's onClick, which picks the delay by view
        // id.
        mKeyboard.findViewById(R.id.snooze_5_min).setOnClickListener(this);
        mKeyboard.findViewById(R.id.snooze_10_min).setOnClickListener(this);
        mKeyboard.findViewById(R.id.snooze_15_min).setOnClickListener(this);
        mButtonSnoozeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snoozeAll();
            }
        });
        mButtonDismissAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSound();
                Database db = Database.getInstance(FullscreenNotification.this);
                ContentValues cv = new ContentValues();
                cv.put("reminder_launch_flag", 1);
                for (Event e : mEvents) {
                    // The reminder row is deleted by id and also dropped from the in-memory event,
                    // so the event passed to SyncUtil.saveEvent no longer carries it.
                    db.delete("table_reminders", "reminder_id==" + e.mReminder.get(0).id);
                    e.mReminder.remove(0);
                    e.isNew = false;
                    SyncUtil.saveEvent(e, FullscreenNotification.this);
                }
                finish();
            }
        });
    }

    public void snoozeAll() {
        stopSound();
        // Passing null clears any tapped reminder, so the next snooze covers all events.
        showKeyboard(null);
    }

    public void stopSound() {
        // mp is set to null after release, so later calls do nothing.
        if (mp != null) {
            try {
                mp.stop();
                mp.release();
                mp = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private ArrayList<Event> getEvents() {
        // With no intent or no extra this gives an empty list, which onCreate then finishes on.
        return getIntent() != null && getIntent().hasExtra(EXTRA_EVENTS) ? (ArrayList<Event>) getIntent().getSerializableExtra(EXTRA_EVENTS) : new ArrayList<Event>();
    }


    private class EventsAdapter extends BaseAdapter {

        private final int LAYOUT = R.layout.fullscreen_notification_item;

        private ArrayList<Event> mData;
        private Calendar calendar;
        private SimpleDateFormat dateFormat;
        private LayoutInflater inflater;

        private final static String TIME_PATTERN = "HH:mm";

        private EventsAdapter(Context context, ArrayList<Event> data) {
            if (data == null)
                mData = new ArrayList<Event>();
            else
                mData = data;

            // One Calendar and one formatter are reused for every row, in the device's default
            // time zone and locale.
            calendar = Calendar.getInstance();
            inflater = LayoutInflater.from(context);
            dateFormat = new SimpleDateFormat(TIME_PATTERN);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Event item = getItem(position);
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.fullscreen_notification_item, parent, false);
                convertView.setTag(holder);
                holder.color = convertView.findViewById(R.id.fullscreen_event_color);
                holder.time = (TextView) convertView.findViewById(R.id.fullscreen_time);
                holder.text = (TextView) convertView.findViewById(R.id.fullscreen_title);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.color.setBackgroundColor(item.mCalendar.color);
            holder.text.setText(item.mName);
            holder.time.setText(formatDate(item.mDateStart, item.mDateEnd));
            // Set on every bind so a recycled row opens the keyboard for the event it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showKeyboard(item.mReminder.get(0));
                }
            });
            return convertView;
        }

        private String formatDate(long dateStart, long dateEnd) {
            // Only the time of day is shown: start 09:00 and end 10:30 give "09:00-10:30", and an
            // event from 23:00 to 01:00 the next day gives "23:00-01:00" with no dates.
            calendar.setTimeInMillis(dateStart);
            StringBuilder result = new StringBuilder();
            result.append(dateFormat.format(calendar.getTime())).append("-");
            calendar.setTimeInMillis(dateEnd);
            result.append(dateFormat.format(calendar.getTime()));
            return result.toString();
        }

        /**
         * Replaces the backing list and redraws the rows.
         */
        public void set(ArrayList<Event> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Event getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            Event item = getItem(position);
            // The row id is the event's first reminder id, or 0 when there is no data.
            return item == null ? 0 : item.mReminder.get(0).id;
        }

        private class ViewHolder {
            View color;
            TextView time, text;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getActionBar().setTitle(R.string.app_actionbar_notifications);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playNotificationSound();
        // Set even when playback failed, so a later resume never tries again.
        playedSound = true;
    }

    @Override
    protected void onDestroy() {
        // A sound still playing when the screen goes (Back, for one) stops with it.
        stopSound();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!hideKeyboard())
            super.onBackPressed();
    }

    /**
     * when this activity is shown, play the chosen ringtone or else the default
     * notification sound, so that the notification is heard
     */
    private void playNotificationSound() {
        if (!playedSound) {
            Uri soundUri;
            String soundUriString = CalendarApp.getInstance().getSettings().getString(
                    "ringtone_location", "");
            // An empty or missing setting falls back to the system's default notification sound.
            if (soundUriString != null && soundUriString.length() > 0) {
                soundUri = Uri.parse(soundUriString);
            } else {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            // Any failure while preparing or playing is logged and the player released, and the
            // activity is still shown, silently.
            try {
                mp = new MediaPlayer();
                mp.setDataSource(FullscreenNotification.this, soundUri);
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
                mp.release();
                mp = null;
            }
        }
    }

    /**
     * Shared by playNotificationSound and stopSound; null whenever nothing is playing.
     */
    private MediaPlayer mp;

    private void showKeyboard(Reminder r) {
        mCurrentReminder = r;
        mKeyboard.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when it hid the panel, so the first Back closes the keyboard and only the next
     * one leaves the screen.
     */
    private boolean hideKeyboard() {
        if (mKeyboard != null && mKeyboard.getVisibility() == View.VISIBLE) {
            mKeyboard.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        stopSound();
        long delay;
        switch (v.getId()) {
            case R.id.snooze_5_min:
                // 5 * 60 * 1000 = 300000 ms; the other cases give 600000 and 900000.
                delay = 5 * 60 * 1000;
                break;
            case R.id.snooze_10_min:
                delay = 10 * 60 * 1000;
                break;
            case R.id.snooze_15_min:
                delay = 15 * 60 * 1000;
                break;
            default:
                // Any other view returns here, after the sound has already been stopped.
                return;
        }
        ContentValues cv = new ContentValues();
        cv.put("reminder_launch_flag", 0);
        // The new schedule time is now plus the delay: a 10-minute tap at time T stores T +
        // 600000.
        cv.put("reminder_schedule_time", System.currentTimeMillis() + delay);

        //store the first reminder of each event (or only of the tapped event) as not launched,
        //rescheduled after the snooze delay
        Database db = Database.getInstance(this);
        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
        for (Event e : mEvents) {
            // When a row was tapped, every event whose first reminder id differs from it is
            // skipped.
            if (mCurrentReminder != null && mCurrentReminder.id != e.mReminder.get(0).id) continue;
            db.update("table_reminders", "reminder_id==" + e.mReminder.get(0).id, cv);
            // Runs once for each updated event, after its reminder row is rewritten.
            notificationHelper.startNextNotificationAlarm();
        }
        hideKeyboard();
        // The screen closes after snoozing, whether one event or all were updated.
        finish();
    }
}
