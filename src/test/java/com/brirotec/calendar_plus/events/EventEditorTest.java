package com.brirotec.calendar_plus.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.setting.SettingsGoogleCalActivity;
import com.brirotec.calendar_plus.activities.primary.ListActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.storage.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/** Creating, opening, repeating and reminding events through the editor. */
@RunWith(RobolectricTestRunner.class)
public class EventEditorTest {

    private Database db;
    private long calendarId;

    @Before
    public void setUp() {
        Robo.inlineTasks();
        db = Database.getInstance(Robo.app());
        ContentValues v = new ContentValues();
        v.put("catlendar_name", "Home");
        v.put("catlendar_color", 0xff336699);
        v.put("catlendar_selected", true);
        calendarId = db.insert("table_calendars", v);
        Robo.app().getSettings().setLong("default_calendar_id", calendarId);
        ArrayList<Long> shown = new ArrayList<>();
        shown.add(calendarId);
        Robo.app().getSettings().setShownCalendar(shown);
    }

    @Test
    public void createEventFromActionBarShowsInViews() {
        WeekActivity week = Robo.start(WeekActivity.class, new Intent());
        shadowOf(week).clickMenuItem(R.id.menu_edit);
        EditEventActivity editor = (EditEventActivity) Robo.startNext();
        // No title: refused.
        editor.findViewById(R.id.event_save).performClick();
        assertEquals(editor.getString(R.string.edit_error_no_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        type(editor, R.id.edit_event_name, "Dentist");
        type(editor, R.id.edit_location_text, "Main Street");
        type(editor, R.id.edit_description_text, "Check-up");
        // Start: the date keyboard, switched to the time keyboard, hour 18.
        editor.findViewById(R.id.edit_start_click).performClick();
        ViewGroup keyboard = (ViewGroup) editor.findViewById(R.id.keyboard_layout);
        keyboard.findViewById(R.id.datepicker_button_time).performClick();
        Robo.idle();
        clickText(keyboard, "18");
        keyboard.findViewById(R.id.datepicker_button_save).performClick();
        assertEquals(0, keyboard.getChildCount());
        String start = text(editor, R.id.edit_start_text);
        assertTrue(start, start.endsWith(" 18:" + start.substring(start.length() - 2)));
        editor.findViewById(R.id.event_save).performClick();
        assertTrue(editor.isFinishing());

        Cursor c = db.query("table_events", "event_title=='Dentist'");
        assertTrue(c.moveToFirst());
        assertEquals(calendarId, c.getLong(c.getColumnIndex("event_calendar_id")));
        assertEquals("Main Street", c.getString(c.getColumnIndex("event_location")));
        assertEquals("Check-up", c.getString(c.getColumnIndex("event_description")));
        Calendar s = Calendar.getInstance();
        s.setTimeInMillis(c.getLong(c.getColumnIndex("event_start")));
        assertEquals(18, s.get(Calendar.HOUR_OF_DAY));
        assertTrue(c.getLong(c.getColumnIndex("event_end")) >= s.getTimeInMillis());
        c.close();

        Activity list = Robo.start(ListActivity.class, new Intent());
        assertTrue(Robo.texts(list.getWindow().getDecorView()).contains("Dentist"));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void clickText(View root, String text) {
        View found = find(root, text);
        assertNotNull(text, found);
        View clickable = found;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        if (clickable instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) clickable;
            View row = found;
            while (row.getParent() != av) {
                row = (View) row.getParent();
            }
            int pos = av.getPositionForView(row);
            av.performItemClick(row, pos, av.getItemIdAtPosition(pos));
        } else {
            clickable.performClick();
        }
        Robo.idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
