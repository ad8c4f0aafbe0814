/*
 * Lets the user edit alarm defaults: the all-day start and end times, a preset offset for alert,
 * email and SMS reminders, and the reminder sound. Every value is kept in the shared Settings
 * store. A click opens a DatePickerKeyboard or ReminderPickerKeyboard inside the keyboard_layout
 * container, and the pickers call back into onDateSet or onReminderSet. Those callbacks write the
 * choice to Settings and then redraw the labels by reading it back. Each click first calls
 * dismissKeyboard so that only one picker is open, and Back uses the same method. Sounds come from
 * the system ringtone picker or, with the purchase active, from an audio file chooser, and
 * onActivityResult handles both.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.components.Reminder.ReminderType;
import com.brirotec.calendar_plus.custom_view.DatePickerKeyboard;
import com.brirotec.calendar_plus.custom_view.ReminderPickerKeyboard;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.utils.afilechooser.utils.FileUtils;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import java.io.File;
import java.util.Calendar;

import static com.brirotec.calendar_plus.components.Reminder.ReminderType.ALERT;
import static com.brirotec.calendar_plus.components.Reminder.ReminderType.EMAIL;
import static com.brirotec.calendar_plus.components.Reminder.ReminderType.SMS;

public class SettingAlarm extends BaseActivity implements DatePickerKeyboard.OnDateSetListener,
        ReminderPickerKeyboard.OnReminderSetListener {

    /**
     * Request codes that let onActivityResult tell a system ringtone pick from a local audio file
     * pick.
     */
    private static final int RINGTONE = 1;
    private static final int RINGTONE_LOCAL = 2;

    private Settings mSettings;
    /**
     * Holds the open time picker, and dismissKeyboard checks it before mReminderKeyboard and
     * clears it on close.
     */
    private DatePickerKeyboard mKeyboard;
    private ViewGroup mKeyboardContent;
    private ReminderPickerKeyboard mReminderKeyboard;

    private TextView mStart;
    private TextView mEnd;
    private TextView mAlarm;
    private TextView mEmail;
    private TextView mSms;
    private TextView mRingtone;
    private TextView mRingtoneLocal;

    /**
     * Records which time label the open date keyboard edits, and onDateSet compares it by identity
     * against mStart to choose the start or end keys.
     */
    private View mCurrentEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_alarm);
        mSettings = CalendarApp.getInstance().getSettings();
        // Runs after mSettings is assigned, because setDate and setAlertsDisplay read from it
        // straight away.
        this.setupClicks();
    }

    private void setupClicks() {
        mKeyboardContent = (ViewGroup) this.findViewById(R.id.keyboard_layout);

        mStart = (TextView) this.findViewById(R.id.setting_alarm_row0_0);
        mEnd = (TextView) this.findViewById(R.id.setting_alarm_row1_0);
        // Has to follow the lookups of mStart and mEnd, since setDate writes into both labels.
        this.setDate();
        mAlarm = (TextView) this.findViewById(R.id.setting_alarm_row2_0);
        mEmail = (TextView) this.findViewById(R.id.setting_alarm_row2_1);
        mSms = (TextView) this.findViewById(R.id.setting_alarm_row2_2);
        // Has to follow the lookups of the three reminder labels for the same reason.
        this.setAlertsDisplay();

        mRingtone = (TextView) this.findViewById(R.id.setting_alarm_ringtone_text);
        mRingtoneLocal = (TextView) this.findViewById(R.id.setting_alarm_ringtone_dlya_daunov_text);
        // Only the system ringtone label is filled from the saved name, and the local file label
        // starts blank.
        mRingtone.setText(mSettings.getString("ringtone_name",
                Settings.VALUE_DEFAULT_RINGTONE_NAME));

        mStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any open picker before the new one is built in the same container.
                SettingAlarm.this.dismissKeyboard();
                SettingAlarm.this.mCurrentEditing = mStart;
                // The picker starts from today at the saved start time, which is 8:00 when nothing
                // is stored.
                Calendar cal = Calendar.getInstance();
                int hour = mSettings.getInt("allday_start_hour", 8);
                int min = mSettings.getInt("allday_start_minute", 0);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, min);
                SettingAlarm.this.mKeyboard = new DatePickerKeyboard(cal.getTimeInMillis(),
                        SettingAlarm.this.mKeyboardContent, true, SettingAlarm.this);
                SettingAlarm.this.mKeyboard.enableSwitch(false);
            }
        });

        mEnd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAlarm.this.dismissKeyboard();
                SettingAlarm.this.mCurrentEditing = mEnd;
                // The end time falls back to 22:00, matching the defaults used in onDateSet and
                // setDate.
                Calendar cal = Calendar.getInstance();
                int hour = mSettings.getInt("allday_end_hour", 22);
                int min = mSettings.getInt("allday_end_minute", 0);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, min);
                SettingAlarm.this.mKeyboard = new DatePickerKeyboard(cal.getTimeInMillis(),
                        SettingAlarm.this.mKeyboardContent, true, SettingAlarm.this);
                SettingAlarm.this.mKeyboard.enableSwitch(false);
            }
        });

        mAlarm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAlarm.this.dismissKeyboard();
                // Seeds the picker with a fresh ALERT reminder whose time is -1, and the chosen
                // preset comes back through onReminderSet.
                Reminder reminder = new Reminder();
                reminder.type = ALERT;
                reminder.time = -1;
                SettingAlarm.this.mReminderKeyboard = new ReminderPickerKeyboard(
                        SettingAlarm.this.mKeyboardContent, SettingAlarm.this, reminder);
                SettingAlarm.this.mReminderKeyboard.enableCustom(false);
            }
        });

        mEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAlarm.this.dismissKeyboard();
                // Same flow as the alert row, typed EMAIL so that onReminderSet stores it under
                // the email keys.
                Reminder reminder = new Reminder();
                reminder.type = EMAIL;
                reminder.time = -1;
                SettingAlarm.this.mReminderKeyboard = new ReminderPickerKeyboard(
                        SettingAlarm.this.mKeyboardContent, SettingAlarm.this, reminder);
                SettingAlarm.this.mReminderKeyboard.enableCustom(false);
            }
        });

        mSms.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingAlarm.this.dismissKeyboard();
                // Same flow again, typed SMS, which routes the result to the sms keys.
                Reminder reminder = new Reminder();
                reminder.type = SMS;
                reminder.time = -1;
                SettingAlarm.this.mReminderKeyboard = new ReminderPickerKeyboard(
                        SettingAlarm.this.mKeyboardContent, SettingAlarm.this, reminder);
                SettingAlarm.this.mReminderKeyboard.enableCustom(false);
            }
        });

        this.findViewById(R.id.setting_alarm_ringtone).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system picker lists notification sounds, offers a default entry and hides
                // the silent entry, and its result comes back under RINGTONE.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        SettingAlarm.this.getString(R.string.setting_alarm_sound_chooser));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                SettingAlarm.this.startActivityForResult(intent, RINGTONE);
            }
        });

        // The local file row is enabled and clickable only while this purchase is active, and
        // otherwise it is disabled with no listener set.
        if (PurchaseHelper.isActive(SettingAlarm.this,
                R.string.purchase_item_fullscreen_custom_reminder)) {
            this.findViewById(R.id.setting_alarm_ringtone_dlya_daunov).setEnabled(true);
            this.findViewById(R.id.setting_alarm_ringtone_dlya_daunov).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent getContentIntent = new Intent();
                            getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
                            // The chooser asks for audio/mpeg content, and onActivityResult checks
                            // the returned file again with FileUtils.isAudio.
                            getContentIntent.setType("audio/mpeg");
                            Intent intent = Intent.createChooser(getContentIntent,
                                    SettingAlarm.this.getString(R.string.filechooser_title));
                            SettingAlarm.this.startActivityForResult(intent, RINGTONE_LOCAL);
                        }
                    });
        } else {
            this.findViewById(R.id.setting_alarm_ringtone_dlya_daunov).setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Settings settings;
        // With no result data there is nothing to read, so the call goes straight to the
        // superclass.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri uri;
        String name;
        switch (requestCode) {
            case RINGTONE:
                // The picked ringtone URI arrives as an extra, and nothing is saved if it or its
                // Ringtone is null.
                uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                    if (ringtone != null) {
                        // A null title becomes an empty string so that the label and the stored
                        // name are never null.
                        name = ringtone.getTitle(this);
                        if (name == null) {
                            name = "";
                        }
                        if (this.mRingtone != null) {
                            this.mRingtone.setText(name);
                            // Clears the other label so the screen shows only the source that was
                            // picked last.
                            this.mRingtoneLocal.setText("");
                        }
                        settings = CalendarApp.getInstance().getSettings();
                        settings.setString("ringtone_name", name);
                        // Both sound sources write the same two keys, so whichever was picked last
                        // replaces the earlier name and location.
                        settings.setString("ringtone_location", uri.toString());
                    }
                }
                break;

            case RINGTONE_LOCAL:
                if (data.getData() != null) {
                    uri = data.getData();
                    if (uri != null) {
                        // Resolves the content URI to a File, and the pick is used only if that
                        // file exists and is a regular file.
                        File f = FileUtils.getFile(this, uri);
                        if ((f != null) && f.exists() && f.isFile()) {
                            boolean audio = FileUtils.isAudio(f);
                            // For a non-audio file a toast is shown and the break leaves the
                            // switch without saving anything.
                            if (!audio) {
                                Toast.makeText(SettingAlarm.this, R.string.filechooser_error_not_audio,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                            name = f.getName();
                            if (name == null) {
                                name = "";
                            }
                            if (this.mRingtoneLocal != null) {
                                this.mRingtoneLocal.setText(name);
                                this.mRingtone.setText("");
                            }
                            settings = CalendarApp.getInstance().getSettings();
                            settings.setString("ringtone_name", name);
                            // Stores the content URI string rather than the file path as the
                            // location.
                            settings.setString("ringtone_location", uri.toString());
                        }
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setTitle(R.string.app_actionbar_set_alarm);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picker and leaves the screen only when no picker was open.
        if (!this.dismissKeyboard()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDateSet(int year, int month, int day, int hour, int min) {
        // With no label recorded, the result is ignored.
        if (this.mCurrentEditing != null) {
            if (mCurrentEditing == mStart) {
                int endH = mSettings.getInt("allday_end_hour", 22);
                int endM = mSettings.getInt("allday_end_minute", 0);
                // Compares in minutes of the day so that start never ends up after end, e.g. with
                // end 22:00 (1320) a new start of 23:15 (1395) moves the end to 23:15 as well.
                if (endH * 60 + endM < hour * 60 + min) {
                    mSettings.setInt("allday_end_hour", hour);
                    mSettings.setInt("allday_end_minute", min);
                }
                mSettings.setInt("allday_start_hour", hour);
                mSettings.setInt("allday_start_minute", min);
            } else {
                int startH = mSettings.getInt("allday_start_hour", 8);
                int startM = mSettings.getInt("allday_start_minute", 0);
                // The mirror rule for the end: with start 8:00 (480) a new end of 7:30 (450) pulls
                // the start back to 7:30.
                if (startH * 60 + startM > hour * 60 + min) {
                    mSettings.setInt("allday_start_hour", hour);
                    mSettings.setInt("allday_start_minute", min);
                }
                mSettings.setInt("allday_end_hour", hour);
                mSettings.setInt("allday_end_minute", min);
            }
            // Redraws both labels from the values just stored.
            setDate();
        }
    }

    /**
     * Builds H:MM text with the hour left unpadded and the minute padded to two digits, e.g. 8 and
     * 5 give "8:05" and 22 and 30 give "22:30".
     */
    private void setDate() {
        int startH = mSettings.getInt("allday_start_hour", 8);
        int startM = mSettings.getInt("allday_start_minute", 0);
        int endH = mSettings.getInt("allday_end_hour", 22);
        int endM = mSettings.getInt("allday_end_minute", 0);
        StringBuilder sb = new StringBuilder();
        sb.append(startH);
        if (startM < 10) {
            sb.append(":0").append(startM);
        } else {
            sb.append(":").append(startM);
        }
        mStart.setText(sb.toString());
        // Empties the builder so the end time can reuse it.
        sb.delete(0, sb.length());
        sb.append(endH);
        if (endM < 10) {
            sb.append(":0").append(endM);
        } else {
            sb.append(":").append(endM);
        }
        mEnd.setText(sb.toString());
    }

    private boolean dismissKeyboard() {
        // Returns true only if the container holds a view and one of the two pickers was set, and
        // the date picker is checked first.
        boolean dismissed = true;
        if ((this.mKeyboardContent != null) &&
                (this.mKeyboardContent.getChildCount() != 0)) {
            if (this.mKeyboard != null) {
                this.mKeyboard.dismiss();
                this.mKeyboard = null;
            } else if (this.mReminderKeyboard != null) {
                this.mReminderKeyboard.dismiss();
                this.mReminderKeyboard = null;
            } else {
                dismissed = false;
            }
        } else {
            dismissed = false;
        }
        return dismissed;
    }

    @Override
    public void onReminderSet(ReminderType type, long time, String value,
                              int choise, Reminder reminder) {
        // The preset index and the time are stored under keys for the reminder type, and
        // setAlertsDisplay reads the index back to choose the label text.
        switch (type) {
            case ALERT:
                mSettings.setInt("reminder_alert_index", choise);
                mSettings.setLong("reminder_alert_time", time);
                break;
            case EMAIL:
                mSettings.setInt("reminder_email_index", choise);
                mSettings.setLong("reminder_email_time", time);
                break;
            case SMS:
                mSettings.setInt("reminder_sms_index", choise);
                mSettings.setLong("reminder_sms_time", time);
                break;
        }
        this.setAlertsDisplay();
    }

    private void setAlertsDisplay() {
        // Each stored index is used directly as a position in the preset string array, so it has
        // to lie within that array, and a missing value falls back to index 0.
        String[] valuesPreset = this.getResources().getStringArray(R.array.reminderpicker_presets);
        StringBuilder sb = new StringBuilder();
        int indexAlert = mSettings.getInt("reminder_alert_index", 0);
        int indexEmail = mSettings.getInt("reminder_email_index", 0);
        int indexSms = mSettings.getInt("reminder_sms_index", 0);
        // Each label reads as the type's text, a space and the preset text.
        sb.append(ALERT.toString(this)).append(" ").append(valuesPreset[indexAlert]);
        mAlarm.setText(sb.toString());
        sb.delete(0, sb.length());
        sb.append(EMAIL.toString(this)).append(" ").append(valuesPreset[indexEmail]);
        mEmail.setText(sb.toString());
        sb.delete(0, sb.length());
        sb.append(SMS.toString(this)).append(" ").append(valuesPreset[indexSms]);
        mSms.setText(sb.toString());
    }
}
