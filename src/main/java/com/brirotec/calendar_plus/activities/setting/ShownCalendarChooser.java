/*
 * Lists every row of table_calendars, local calendars under one header and Google ones under
 * another, and lets the user toggle which calendar ids are shown. The selected ids are read from
 * Settings once in onCreate and written back after every tap. The calendar rows are reread from
 * the database on each onResume. The query orders by catlendar_google_id, and SQLite sorts NULL
 * first, so local calendars (no Google id) come before the Google ones; the header logic in
 * getView relies on that order.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.Database;

import java.util.ArrayList;

public class ShownCalendarChooser extends BaseActivity {
    private CheckAdapter checkAdapter;
    private ArrayList<LocalCalendar> calendars = new ArrayList<LocalCalendar>();
    /**
     * Loaded once; select edits this list in place and saves it after each toggle.
     */
    private ArrayList<Long> selectedIds;
    private Settings mSettings;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shown_calendar_layout);
        mSettings = CalendarApp.getInstance().getSettings();
        selectedIds = mSettings.getShownCalendars();

        checkAdapter = new CheckAdapter(this, calendars);
        list = (ListView)findViewById(R.id.list);
        list.setAdapter(checkAdapter);
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getActionBar().setTitle(R.string.app_actionbar_shown_calendars);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up rows replaced by a Google sync while this screen was
        // in the background.
        getData();
        checkAdapter.setData(calendars);
    }

    private void getData() {
        calendars = new ArrayList<LocalCalendar>();
        // Columns are read by position (0 id, 1 name, 2 color, 4 Google id), so they follow the
        // table's column order; column 3 is not read.
        Cursor cursor = Database.getInstance(this).query("table_calendars", null, null, "catlendar_google_id");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                LocalCalendar cal = new LocalCalendar();
                cal.id = cursor.getLong(0);
                cal.title = cursor.getString(1);
                cal.color = cursor.getInt(2);
                cal.googleId = cursor.getString(4);
                calendars.add(cal);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private class CheckAdapter extends BaseAdapter {
        private ArrayList<LocalCalendar> mData;
        private LayoutInflater inflater;
        private static final int LAYOUT = R.layout.local_calendar_item;

        private CheckAdapter(Context context, ArrayList<LocalCalendar> data) {
            this.mData = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public LocalCalendar getItem(int position) {
            // Out-of-range positions give null, which getView uses to tell that row 0 has no
            // previous row.
            return position < 0 || position >= getCount() ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mData.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LocalCalendar itemPrev = getItem(position - 1);
            final LocalCalendar item = getItem(position);
            final ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(LAYOUT, parent, false);
                convertView.setTag(vh);
                vh.title = (TextView)convertView.findViewById(R.id.title);
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.calendar_checkbox);
                vh.name = (TextView) convertView.findViewById(R.id.calendar_name);
                vh.color = convertView.findViewById(R.id.calendar_color);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The header text follows the row's kind. The header is visible only on the first row
            // or where a Google row follows a local one. For rows [local A, local B, Google C], A
            // shows the local header, B hides it, and C shows the Google header.
            vh.title.setText(item.googleId == null ? R.string.local_calendars : R.string.google_calendars);
            vh.title.setVisibility(itemPrev != null && (itemPrev.googleId != null || item.googleId == null) ? View.GONE : View.VISIBLE);
            vh.name.setText(item.title);
            vh.color.setBackgroundColor(item.color);
            vh.checkBox.setChecked(positionSelected(item.id) >= 0);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(item.id);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Scans selectedIds in order and returns the index of id, or -1 if it is absent. The Long
         * element is unboxed, so values are compared by number.
         */
        private int positionSelected(long id) {
            for(int i = 0; i < selectedIds.size(); i++) {
                if (selectedIds.get(i) == id)
                    return i;
            }

            return -1;
        }

        /**
         * Toggles id, adding it if missing and removing it if present, then saves the whole list
         * at once.
         */
        private void select(long id) {
            int position = positionSelected(id);
            if (position < 0) {
                selectedIds.add(id);
            } else {
                selectedIds.remove(position);
            }
            mSettings.setShownCalendar(selectedIds);
        }

        /**
         * onResume swaps in a fresh list each time, so the adapter must be given the new
         * reference.
         */
        public void setData(ArrayList<LocalCalendar> data) {
            mData = data;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView title;
            private TextView name;
            private CheckBox checkBox;
            private View color;
        }
    }

}
