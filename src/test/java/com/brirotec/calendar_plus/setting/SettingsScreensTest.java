/*
 * Robolectric tests that open each sub-screen from SettingsActivity, tap rows and read the values
 * back from the app's Settings store. setUp keeps that Settings instance and starts the main list,
 * so each test begins on it and reaches sub-screens through open(). The tests cover view, edit and
 * reminder picks and the start screen they steer. They also cover alarm hours, the email reminder
 * and ringtone picks, including the purchase gate and the audio-only check, and the default
 * calendar, shown calendars and today rows. The find helper walks view trees to reach pickers that
 * are built inside the keyboard layout.
 */
package com.brirotec.calendar_plus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.LocalCalendarChooser;
import com.brirotec.calendar_plus.activities.primary.MonthActivity;
import com.brirotec.calendar_plus.activities.primary.StarterActivity;
import com.brirotec.calendar_plus.activities.setting.SettingAlarm;
import com.brirotec.calendar_plus.activities.setting.SettingsActivity;
import com.brirotec.calendar_plus.custom_view.ReminderPickerView;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Calendar;

/** The settings list and its sub-screens store each pick, and the app reads it back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The app's shared Settings store. Every assert reads picks back through it, and some tests
     * write purchase flags into it.
     */
    private Settings settings;
    /**
     * The main settings list started in setUp. open() and the direct row clicks all go through
     * this instance.
     */
    private SettingsActivity main;

    @Before
    public void setUp() {
        Robo.inlineTasks();
        settings = Robo.app().getSettings();
        main = Robo.start(SettingsActivity.class, new Intent());
    }

    /** Taps a row of the settings list and starts the screen it opens. */
    private Activity open(int row) {
        main.findViewById(row).performClick();
        // Under Robolectric the click only records an intent. Robo.startNext returns the activity
        // it brings up, cast by callers where they need the subclass.
        return Robo.startNext();
    }

    @Test
    public void viewEditAndReminderPicksAreStoredAndFollowed() {
        Activity view = open(R.id.setting_view);
        // Each row id names a group and a choice. These four taps store Sunday in
        // "first_dat_of_week", 3 in "activity_start_on", 1 in "week_activity_first_day", and
        // switch "dim_week_events" on.
        view.findViewById(R.id.setting_row0_2).performClick();
        view.findViewById(R.id.setting_row1_3).performClick();
        view.findViewById(R.id.setting_row2_1).performClick();
        view.findViewById(R.id.setting_row3_1).performClick();
        assertEquals(Calendar.SUNDAY, settings.getInt("first_dat_of_week", 0));
        assertEquals(3, settings.getInt("activity_start_on", 0));
        assertEquals(1, settings.getInt("week_activity_first_day", 0));
        assertTrue(settings.getBoolean("dim_week_events", false));

        Activity edit = open(R.id.setting_edit);
        edit.findViewById(R.id.setting_edit_row0_5).performClick();
        // Row 5 of the duration group stores 120 minutes in milliseconds: 120 × 60 × 1000 =
        // 7,200,000.
        assertEquals(120 * 60 * 1000L, settings.getLong("event_duration", 0));

        Activity reminder = open(R.id.setting_reminder);
        reminder.findViewById(R.id.setting_reminder_row1_2).performClick();
        assertEquals(2, settings.getInt("vibration_mode", 0));
        // Full screen needs its item: without it the pick snaps back to the status bar.
        assertFalse(reminder.findViewById(R.id.setting_reminder_row0_1).isEnabled());
        reminder.findViewById(R.id.setting_reminder_row0_1).performClick();
        // The stored value stays 0. Because the read uses -1 as its default, the 0 also proves a
        // value was written.
        assertEquals(0, settings.getInt("notification_mode", -1));
        assertTrue(reminder.findViewById(R.id.setting_reminder_row0_0).isSelected());
        // A trial started now makes the full-screen item active. The reminder screen is opened
        // again so that the row is built enabled.
        PurchaseHelper.setTryStart(reminder.getString(R.string.purchase_item_fullscreen_custom_reminder), System.currentTimeMillis());
        reminder = open(R.id.setting_reminder);
        reminder.findViewById(R.id.setting_reminder_row0_1).performClick();
        // With the trial running the same tap now stores 1.
        assertEquals(1, settings.getInt("notification_mode", -1));

        // The start screen follows the pick: 3 is the month view.
        Robo.start(StarterActivity.class, new Intent());
        // Idling lets the starter's deferred work run before the next started activity is read,
        // which is chosen from "activity_start_on" set above.
        Robo.idle();
        assertEquals(MonthActivity.class.getName(),
                shadowOf(Robo.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmScreenStoresHoursRemindersAndSounds() throws Exception {
        SettingAlarm alarm = (SettingAlarm) open(R.id.setting_alarm);
        TextView start = alarm.findViewById(R.id.setting_alarm_row0_0);
        // The all-day start hour shows 8:00 before any pick.
        assertEquals("8:00", start.getText().toString());
        // A start after the end (22:00) pushes the end along.
        start.performClick();
        ViewGroup keyboard = alarm.findViewById(R.id.keyboard_layout);
        // The hour grid has no id of its own here, so it is found by type inside the keyboard
        // layout.
        GridView hours = find(keyboard, GridView.class);
        for (int i = 0; i < hours.getCount(); i++) {
            // Adapter items are Integer hours. The loop clicks whichever position holds 23, so the
            // test does not depend on the grid's order.
            if (((Integer) hours.getAdapter().getItem(i)) == 23) {
                hours.performItemClick(null, i, i);
            }
        }
        keyboard.findViewById(R.id.datepicker_button_save).performClick();
        assertEquals(23, settings.getInt("allday_start_hour", 0));
        // The end was 22:00, so a start of 23 drags the end to 23 as well.
        assertEquals(23, settings.getInt("allday_end_hour", 0));
        assertTrue(Robo.texts(alarm.findViewById(android.R.id.content)).contains("23:00"));

        // Back is pressed before the next row is tapped. The same keyboard layout is then searched
        // for the reminder picker.
        alarm.onBackPressed();
        alarm.findViewById(R.id.setting_alarm_row2_1).performClick();
        ReminderPickerView picker = find(keyboard, ReminderPickerView.class);
        // The wheel turned once round past its 13 presets: 16 is the fourth, 15 min.
        picker.onItemSelected(16);
        keyboard.findViewById(R.id.reminderpicker_button_save).performClick();
        // The pick is stored as the preset index 3 together with 15 × 60 × 1000 = 900,000 ms, and
        // the row text reads "Email 15 min".
        assertEquals(3, settings.getInt("reminder_email_index", 0));
        assertEquals(15 * 60 * 1000L, settings.getLong("reminder_email_time", 0));
        assertTrue(Robo.texts(alarm.findViewById(android.R.id.content)).contains("Email 15 min"));

        // The system's sounds.
        alarm.findViewById(R.id.setting_alarm_ringtone).performClick();
        Intent picked = shadowOf(alarm).getNextStartedActivityForResult().intent;
        // Built-in sounds go through the system ringtone picker, started for a result.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picked.getAction());
        // (Robolectric's RingtoneManager gives no Ringtone for a picked sound, so its result is not run here.)
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picked.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));

        // An own file only with the full-screen item, and only an audio file.
        View own = alarm.findViewById(R.id.setting_alarm_ringtone_dlya_daunov);
        // The own-file row is disabled until the full-screen item's purchase flag is set. The
        // screen is then reopened so the row is built enabled.
        assertFalse(own.isEnabled());
        settings.putBoolean("purchased_" + alarm.getString(R.string.purchase_item_fullscreen_custom_reminder), true);
        alarm = (SettingAlarm) open(R.id.setting_alarm);
        alarm.findViewById(R.id.setting_alarm_ringtone_dlya_daunov).performClick();
        Intent chooser = shadowOf(alarm).getNextStartedActivityForResult().intent;
        // The request is wrapped in a chooser, and its EXTRA_INTENT holds the actual GET_CONTENT
        // request.
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // Both helper files hold the same single character. The refused text file and the accepted
        // mp3 therefore differ only by their names.
        File text = file("notes.txt");
        shadowOf(alarm).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(alarm.getString(R.string.filechooser_error_not_audio), ShadowToast.getTextOfLatestToast());
        // After the refusal no "ringtone_location" is stored.
        assertEquals(null, settings.getString("ringtone_location", null));
        File song = file("bell.mp3");
        shadowOf(alarm).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        // The stored name is the file name, and the location is the full file Uri string.
        assertEquals("bell.mp3", settings.getString("ringtone_name", null));
        assertEquals(Uri.fromFile(song).toString(), settings.getString("ringtone_location", null));
    }

    @Test
    public void listRowsSetCalendarsAndToday() {
        ContentValues cv = new ContentValues();
        cv.put("catlendar_name", "Work");
        cv.put("catlendar_color", 0xff112233);
        Database db = Database.getInstance(Robo.app());
        // The calendars table is emptied first, so the inserted row is the only calendar. Column
        // names are used as they stand.
        db.delete("table_calendars", null);
        long work = db.insert("table_calendars", cv);

        main.findViewById(R.id.setting_default_cal).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LocalCalendarChooser.class.getName(), chooser.getComponent().getClassName());
        // The result arrives with code 0, and the calendar id and colour in its extras are still
        // stored, as the next two asserts show.
        shadowOf(main).receiveResult(chooser, 0, new Intent().putExtra("calendar_id", work).putExtra("calendar_color", 0xff112233));
        assertEquals(work, settings.getLong("default_calendar_id", -1));
        assertEquals(0xff112233, settings.getInt("default_calendar_color", 0));

        Activity shown = open(R.id.setting_shown_cal);
        ViewGroup list = shown.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The shown-calendars list begins with a "Local calendars" row ahead of the one inserted
        // calendar.
        assertEquals(Arrays.asList("Local calendars", "Work"), Robo.texts(list));
        list.getChildAt(0).performClick();
        // After tapping row 0 the shown list holds just the Work id.
        assertEquals(Arrays.asList(work), settings.getShownCalendars());

        main.findViewById(R.id.setting_today).performClick();
        // The today row sets "refresh_to_current" and finishes the settings screen.
        assertTrue(settings.getBoolean("refresh_to_current", false));
        assertTrue(main.isFinishing());
    }

    /**
     * Writes one character into the app's cache directory under the given name and returns the
     * file.
     */
    private static File file(String name) throws Exception {
        File f = new File(Robo.app().getCacheDir(), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write("x");
        }
        return f;
    }

    /**
     * Depth-first search in child order that counts the root itself. It returns the first view of
     * the type, or null when the tree holds none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
