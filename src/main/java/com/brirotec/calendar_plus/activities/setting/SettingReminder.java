/*
 * Lets the user set three reminder preferences, each shown as a group of rows in a
 * CheckboxAdapter: notification mode, vibration mode and snooze time. The two modes are stored as
 * the selected row index, and snooze is stored as a millisecond preset chosen from snoozeValues.
 * The second notification mode needs the fullscreen custom reminder purchase.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.os.Bundle;
import android.view.Menu;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.adapters.CheckboxAdapter;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

public class SettingReminder extends BaseActivity {

    private long[] snoozeValues = new long[5];
    private Settings mSettings;
    private CheckboxAdapter notificationMode;
    private CheckboxAdapter vibrationMode;
    private CheckboxAdapter snoozeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_reminder);
        mSettings = CalendarApp.getInstance().getSettings();
        this.setupClicks();
    }

    private void setupClicks() {
        int valueNotifictaion = mSettings.getInt("notification_mode", 0);
        int valueVbration = mSettings.getInt("vibration_mode", 0);
        // Snooze defaults to 45 minutes, which maps to index 2.
        long timeSnooze = mSettings.getLong("snooze_all_time", 45 * 60 * 1000);
        int valueSnooze = 0;
        snoozeValues[0] = 15 * 60 * 1000;
        snoozeValues[1] = 30 * 60 * 1000;
        snoozeValues[2] = 45 * 60 * 1000;
        snoozeValues[3] = 60 * 60 * 1000;
        snoozeValues[4] = 120 * 60 * 1000;
        // Checks the first preset at or above the stored snooze, e.g. 20 minutes selects 30
        // minutes (index 1), and a value above 120 minutes leaves index 0.
        for (int i = 0; i < snoozeValues.length; i++) {
            if (timeSnooze <= snoozeValues[i]) {
                valueSnooze = i;
                break;
            }
        }

        // Without the purchase the second notification row is disabled.
        if(PurchaseHelper.isActive(this, R.string.purchase_item_fullscreen_custom_reminder)){
            this.findViewById(R.id.setting_reminder_row0_1).setEnabled(true);
        }else {
            this.findViewById(R.id.setting_reminder_row0_1).setEnabled(false);
        }

        notificationMode = new CheckboxAdapter(valueNotifictaion,
                this.findViewById(R.id.setting_reminder_row0_0),
                this.findViewById(R.id.setting_reminder_row0_1)) {

            protected void onItemSelected(int position) {
                // The purchase is checked again when a row is picked, and without it the selection
                // goes back to row 0 and 0 is stored.
                if(PurchaseHelper.isActive(SettingReminder.this, R.string.purchase_item_fullscreen_custom_reminder)){
                    mSettings.setInt("notification_mode", position);
                }else {
                    this.select(0);
                    mSettings.setInt("notification_mode", 0);
                }
            }
        };

        vibrationMode = new CheckboxAdapter(valueVbration,
                this.findViewById(R.id.setting_reminder_row1_0),
                this.findViewById(R.id.setting_reminder_row1_1),
                this.findViewById(R.id.setting_reminder_row1_2)) {

            protected void onItemSelected(int position) {
                // The vibration mode is stored as the row index, 0 to 2.
                mSettings.setInt("vibration_mode", position);
            }
        };

        snoozeTime = new CheckboxAdapter(valueSnooze,
                this.findViewById(R.id.setting_reminder_row2_0),
                this.findViewById(R.id.setting_reminder_row2_1),
                this.findViewById(R.id.setting_reminder_row2_2),
                this.findViewById(R.id.setting_reminder_row2_3),
                this.findViewById(R.id.setting_reminder_row2_4)) {

            protected void onItemSelected(int position) {
                // The row position indexes snoozeValues, so the five rows have to stay in the same
                // order as the array.
                mSettings.setLong("snooze_all_time", snoozeValues[position]);
            }
        };
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setTitle(R.string.app_actionbar_set_reminder);
        return true;
    }
}
