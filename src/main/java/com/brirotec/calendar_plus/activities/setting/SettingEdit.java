/*
 * Lets the user choose the default event duration from seven fixed presets, storing the chosen
 * preset in milliseconds under event_duration and showing the current one as the checked row of a
 * CheckboxAdapter.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.os.Bundle;
import android.view.Menu;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.adapters.CheckboxAdapter;
import com.brirotec.calendar_plus.storage.Settings;

public class SettingEdit extends BaseActivity {

    /**
     * Durations in milliseconds, in the same order as the seven rows passed to the adapter.
     */
    private long[] values = new long[7];
    private CheckboxAdapter adapter;
    private Settings mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_edit);
        mSettings = CalendarApp.getInstance().getSettings();
        values[0] = 10 * 60 * 1000; //10 m
        values[1] = 15 * 60 * 1000; //15 m
        values[2] = 30 * 60 * 1000; //30 m
        values[3] = 45 * 60 * 1000; //45 m
        values[4] = 60 * 60 * 1000; //60 m
        values[5] = 120 * 60 * 1000;//120 m
        values[6] = 180 * 60 * 1000;//180 m
        // Checks the first preset at or above the stored value, e.g. 20 minutes (1,200,000)
        // selects index 2, which is 30 minutes, and the 15-minute default selects index 1. A value
        // above 180 minutes never breaks the loop and leaves index 0.
        long setting = mSettings.getLong("event_duration", 15 * 60 * 1000);
        int value = 0;
        for (int i = 0; i < values.length; i++) {
            if (setting <= values[i]) {
                value = i;
                break;
            }
        }
        this.adapter = new CheckboxAdapter(value,
                this.findViewById(R.id.setting_edit_row0_0),
                this.findViewById(R.id.setting_edit_row0_1),
                this.findViewById(R.id.setting_edit_row0_2),
                this.findViewById(R.id.setting_edit_row0_3),
                this.findViewById(R.id.setting_edit_row0_4),
                this.findViewById(R.id.setting_edit_row0_5),
                this.findViewById(R.id.setting_edit_row0_6)) {

            // The row position indexes values directly, so choosing a row saves that exact preset.
            protected void onItemSelected(int position) {
                mSettings.setLong("event_duration", values[position]);
            }
        };
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setTitle(R.string.app_actionbar_set_edit);
        return true;
    }
}
