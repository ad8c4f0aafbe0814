/*
 * Shows the view-preference screen and ties each option row to a key in the shared Settings store.
 * onCreate inflates the layout and fetches the app's Settings, then setUpClicks reads each stored
 * value to set the starting selection. It also attaches handlers that write any change back at
 * once, so the screen has no save step. Three single-choice groups use CheckboxAdapter, whose
 * onItemSelected override receives the picked row's index, and three on/off rows keep their state
 * in the view's selected flag.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.adapters.CheckboxAdapter;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.widgets.BaseWidgetProvider;

public class SettingView extends BaseActivity  {

    /**
     * Shared app-wide Settings instance; it is assigned in onCreate before setUpClicks reads from
     * it.
     */
    private Settings mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_view);
        mSettings = CalendarApp.getInstance().getSettings();
        setUpClicks();
    }

    /**
     * Runs each time the menu is prepared, turning on up navigation and setting the title;
     * returning true lets the menu be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.app_actionbar_set_view);
        return true;
    }

    private CheckboxAdapter firstDayOfWeekAdapter;
    private CheckboxAdapter activityStartAdapter;
    private CheckboxAdapter weekActivityFirstDayAdapter;

    /**
     * Toggle rows whose selected state mirrors a stored boolean; they are fields so their
     * anonymous click handlers can read and flip them.
     */
    private View dimDayEvents;

    private View dimWeekEvents;

    private View dimMonthEvents;

    private void setUpClicks() {
        // stored value is a java.util.Calendar day constant, mapped to a checkbox position
        int firstDayOfWeek = mSettings.getInt("first_dat_of_week", java.util.Calendar.MONDAY);
        // For example, a stored Calendar.SUNDAY selects row 2 and SATURDAY selects row 1, while
        // MONDAY or any other day selects row 0, including the MONDAY default used when the key is
        // absent.
        switch (firstDayOfWeek){
            case java.util.Calendar.SUNDAY: firstDayOfWeek = 2;break;
            case java.util.Calendar.SATURDAY: firstDayOfWeek = 1;break;
            case java.util.Calendar.MONDAY: firstDayOfWeek = 0;break;
            default: firstDayOfWeek = 0;
        }
        firstDayOfWeekAdapter = new CheckboxAdapter(firstDayOfWeek,
                findViewById(R.id.setting_row0_0),
                findViewById(R.id.setting_row0_1),
                findViewById(R.id.setting_row0_2)){
            @Override
            protected void onItemSelected(int position) {
                int result;
                // Inverse of the mapping above: row 0 saves MONDAY, 1 saves SATURDAY and 2 saves
                // SUNDAY, so reopening the screen reselects the same row.
                switch (position){
                    case 0: result = java.util.Calendar.MONDAY; break;
                    case 1: result = java.util.Calendar.SATURDAY; break;
                    case 2: result = java.util.Calendar.SUNDAY; break;
                    default: result = 0;
                }

                mSettings.setInt("first_dat_of_week", result);
                // Of the options on this screen, only the first day of week also asks
                // BaseWidgetProvider to update all widgets after saving.
                BaseWidgetProvider.updateAllWidgets(SettingView.this);
            }
        };

        // Stored as the raw row index among four rows, with no translation; the default 2
        // preselects the third row when nothing is saved.
        int activityStartOn = mSettings.getInt("activity_start_on", 2);
        activityStartAdapter = new CheckboxAdapter(activityStartOn,
                findViewById(R.id.setting_row1_0),
                findViewById(R.id.setting_row1_1),
                findViewById(R.id.setting_row1_2),
                findViewById(R.id.setting_row1_3)){
            @Override
            protected void onItemSelected(int position) {
                mSettings.setInt("activity_start_on", position);
            }
        };

        // Also a raw row index among four rows, defaulting to the first row.
        int weekActivityFirstDay = mSettings.getInt("week_activity_first_day", 0);
        weekActivityFirstDayAdapter = new CheckboxAdapter(weekActivityFirstDay,
                findViewById(R.id.setting_row2_0),
                findViewById(R.id.setting_row2_1),
                findViewById(R.id.setting_row2_2),
                findViewById(R.id.setting_row2_3)){
            @Override
            protected void onItemSelected(int position) {
                mSettings.setInt("week_activity_first_day", position);
            }
        };
        // All three toggles default to off when their key has never been written.
        dimDayEvents = findViewById(R.id.setting_row3_0);
        dimDayEvents.setSelected(mSettings.getBoolean("dim_day_events", false));
        dimDayEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is flipped first and its new selected state is then persisted, so the
                // view and the stored flag always end up equal.
                dimDayEvents.setSelected(!dimDayEvents.isSelected());
                mSettings.putBoolean("dim_day_events", dimDayEvents.isSelected());
            }
        });
        dimWeekEvents = findViewById(R.id.setting_row3_1);
        dimWeekEvents.setSelected(mSettings.getBoolean("dim_week_events", false));
        dimWeekEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dimWeekEvents.setSelected(!dimWeekEvents.isSelected());
                mSettings.putBoolean("dim_week_events", dimWeekEvents.isSelected());
            }
        });
        dimMonthEvents= findViewById(R.id.setting_row3_2);
        dimMonthEvents.setSelected(mSettings.getBoolean("dim_month_events", false));
        dimMonthEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dimMonthEvents.setSelected(!dimMonthEvents.isSelected());
                mSettings.putBoolean("dim_month_events", dimMonthEvents.isSelected());
            }
        });
    }
}
