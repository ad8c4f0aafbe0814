/*
 * Builds a bottom-anchored time-of-day picker whose header shows the chosen time as HH:mm. A
 * six-column grid selects the hour and a horizontal wheel selects the minute in five-minute steps.
 * The starting time is rounded up to the next five minutes and becomes the wheel's first entry.
 * Grid clicks and wheel moves both update mHour and mMinute and refresh the header. The switch and
 * save buttons pass those two values to the listener.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimePickerView extends LinearLayout implements HorizontalPickerView.OnItemSelectListener, AdapterView.OnItemClickListener {
    private SimpleDateFormat dateFormat;
    private TextView date;
    private MonthView monthView;

    /*
    * current values
    * */
    private int mHour;
    private int mMinute;
    private View header;
    private HoursAdapter mHoursAdapter;
    private DatesAdapter mMinutesAdapter;
    /**
     * Stays null until set; the touch-outside, switch and save actions all do nothing without it.
     */
    private TimePickerListener listener;

    /*
    * Listeners for onTouch
    * */
    public interface TimePickerListener {
        void onTouchOutside();

        void onSwitchPressed(int hour, int minute);

        void onSavePressed(int hour, int minute);
    }

    public TimePickerView(Context context, long time) {
        super(context);
        init(context, time);
    }

    private void init(Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
        // Rounds the minute up to a multiple of 5 to match the wheel's steps, e.g. 12 becomes 15.
        // Aligned minutes are unchanged; 56-59 carry to the next hour, e.g. 21:58 becomes 22:00
        // (23:58 gives 00:00, as the hour grid holds one day).
        while (mMinute % 5 != 0) {
            mMinute++;
        }
        mHour = (mHour + mMinute / 60) % 24;
        mMinute %= 60;
        dateFormat = new SimpleDateFormat("HH:mm");
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.BOTTOM);
        header = LayoutInflater.from(context).inflate(R.layout.timepicker_top, null);
        date = (TextView) header.findViewById(R.id.datepicker_date);
        this.addView(header, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GridView hoursGrid = new GridView(context);
        hoursGrid.setNumColumns(6);
        mHoursAdapter = new HoursAdapter(context);
        hoursGrid.setAdapter(mHoursAdapter);
        // select takes an hour value, not a grid position, because the grid starts at 08.
        mHoursAdapter.select(mHour);
        hoursGrid.setOnItemClickListener(this);
        this.addView(hoursGrid, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The wheel is built around the rounded minute, so its position 0 shows the starting
        // minute.
        mMinutesAdapter = new DatesAdapter(context, mMinute);
        HorizontalPickerView bottom = new HorizontalPickerView(context);
        bottom.setAdapter(mMinutesAdapter);
        bottom.selectItem(0);
        bottom.setItemSelectedListener(this);
        resetDisplayDate();
        bottom.setBackgroundColor(Color.WHITE);
        this.addView(bottom, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.findViewById(R.id.datepicker_button_time).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSwitchPressed(mHour, mMinute);
            }
        });
        header.findViewById(R.id.datepicker_button_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSavePressed(mHour, mMinute);
            }
        });
    }

    private void resetDisplayDate() {
        // Pads single digits with a zero, e.g. hour 7 and minute 5 give "07:05".
        date.setText((mHour <= 9 ? "0" + mHour : "" + mHour) + ":" + (mMinute <= 9 ? "0" + mMinute : "" + mMinute));
    }

    /*
    * When an hour is selected
    * */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the grid cell to an hour, e.g. position 16 gives 00.
        mHour = mHoursAdapter.getItem(position);
        mHoursAdapter.select(mHour);
        resetDisplayDate();
    }

    /*
    * When scroll date
    * */
    @Override
    public void onItemSelected(int position) {
        mMinute = mMinutesAdapter.getMinute(position);
        resetDisplayDate();
    }

    /*
    * When click outside dialog
    * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press above the header counts as outside the picker and is consumed.
        if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < header.getTop()) {
            listener.onTouchOutside();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /*
    * Enable switch button.
    * */
    public void enableSwitch(boolean enable){
        View switchButton = header.findViewById(R.id.datepicker_button_time);
        switchButton.setEnabled(enable);
    }

    /*
    * Set callbacks
    * */
    public void setOnTimeSelectedListener(TimePickerListener listener) {
        this.listener = listener;
    }

    /*
    * Date Adapter for Horizontal Picker
    * */
    private class DatesAdapter implements HorizontalPickerView.PickerAdapter {

        LayoutInflater inflater;
        private final int mInitialMinute;

        private DatesAdapter(Context context, int minute) {
            inflater = LayoutInflater.from(context);
            mInitialMinute = minute;
        }

        @Override
        public View getView(int position) {
            TextView tv = (TextView) inflater.inflate(R.layout.datepicker_bottom_item, null);
            int minute = getMinute(position);
            String value = minute <= 9 ? ":0" + minute : ":" + minute;
            tv.setText(value);
            return tv;
        }

        @Override
        public int getInitial() {
            return 0;
        }

        /*
        * get minute by position
        * */
        public int getMinute(int pos) {
            // Steps five minutes per position from the initial minute and wraps into 0-59, e.g.
            // initial 50 at position 3 gives 5 and at position -11 gives 55.
            int minute = mInitialMinute + pos * 5;
            if (minute < 0) {
                while (minute < 0) {
                    minute += 60;
                }
            } else {
                while (minute >= 60) {
                    minute -= 60;
                }
            }
            return minute;
        }
    }

    /*
    * Value hour for grid view
    * */
    private class HoursAdapter extends BaseAdapter {
        private static final int LAYOUT = R.layout.timepicker_hour_item;
        private int selected = 0;

        LayoutInflater inflater;

        private HoursAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return 24;
        }

        @Override
        public Integer getItem(int position) {
            // The grid starts at 08 and wraps past midnight, e.g. position 0 is 8, position 16 is
            // 0 and position 23 is 7.
            int hour = position + 8;
            return hour >= 24 ? hour - 24 : hour;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(LAYOUT, parent, false);
            }
            int hour = getItem(position);
            TextView tv = (TextView) convertView.findViewById(R.id.datepicker_hour);
            tv.setText((hour <= 9 ? "0" + hour : "" + hour));
            // The highlight compares hours rather than positions, matching the hour value passed
            // to select.
            convertView.findViewById(R.id.content).setSelected(selected == hour);
            return convertView;
        }

        public void select(int hour) {
            this.selected = hour;
            // Triggers a redraw so the old highlight clears and the new one shows.
            notifyDataSetChanged();
        }
    }

}
