/*
 * Robolectric tests of the language setting on a device set to French. The first test opens the
 * settings list and checks that the languages row stays disabled until its "purchased_" flag is
 * stored. It then enters the language screen and picks English and after that the device default,
 * checking each time both the stored "default_locale" value and the locale the app's resources
 * use. The second test stores "en" and runs the application's onCreate again to show that start-up
 * applies the stored value.
 */
package com.brirotec.calendar_plus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.setting.SettingLanguage;
import com.brirotec.calendar_plus.activities.setting.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Locale;

/** The language item: a pick is stored and applied, and start-up applies it again. Device in French. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class LanguageSettingTest {

    /**
     * Reads the locale of the application's own resource configuration, which is what a pick
     * changes, not only the JVM default.
     */
    private static String appLanguage() {
        return Robo.app().getResources().getConfiguration().locale.getLanguage();
    }

    @Test
    public void pickedLanguageIsStoredAndApplied() {
        Robo.inlineTasks();
        SettingsActivity settings = Robo.start(SettingsActivity.class, new Intent());
        assertFalse(settings.findViewById(R.id.setting_languages).isEnabled());
        // The flag key is "purchased_" followed by the item's name string. The screen is then
        // started again, so the new row reads the flag.
        Robo.app().getSettings().putBoolean("purchased_" + settings.getString(R.string.purchase_item_languages), true);
        settings = Robo.start(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.setting_languages).performClick();
        SettingLanguage screen = (SettingLanguage) Robo.startNext();
        ListView list = screen.findViewById(R.id.list);
        // Measuring and laying out the list by hand makes its rows exist as children, so
        // Robo.texts and getChildAt can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(Arrays.asList("Device default", "English"), Robo.texts(list));
        // Before any pick the app still follows the French device qualifier.
        assertEquals("fr", appLanguage());

        // Row 1 is English. One tap stores "en" and changes both the resource configuration and
        // Locale.getDefault(), as the next three asserts show.
        list.getChildAt(1).performClick();
        assertEquals("en", Robo.app().getSettings().getString("default_locale", null));
        assertEquals("en", appLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());
        // The restart dialog is left with Cancel: its OK ends the process.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.setting_language_dialog_reboot_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the queued main-looper work, so the dismissal has taken effect before
        // isShowing is checked.
        Robo.idle();
        assertFalse(dialog.isShowing());

        list.getChildAt(0).performClick();
        // The device-default row stores an empty string rather than removing the key. The app then
        // falls back to the French qualifier.
        assertEquals("", Robo.app().getSettings().getString("default_locale", null));
        assertEquals("fr", appLanguage());
    }

    @Test
    public void startUpAppliesTheStoredLanguage() {
        Robo.app().getSettings().setString("default_locale", "en");
        // onCreate is called directly on the running application, so its start-up path reads the
        // "en" stored just above.
        Robo.app().onCreate();
        assertEquals("en", appLanguage());
    }
}
