/*
 * Walks a local calendar through its whole life across the editor, the calendar chooser, the
 * calendar edit screen and the colour grid. Each screen is started from the intent the previous
 * one asked for, and results are handed back by hand with receiveResult. After each step the
 * database is checked. The test covers that saving is refused without a calendar, creation with a
 * colour, choosing the calendar for an event, renaming and recolouring, and deletion together with
 * its events. pickColor, next and count are the shared helpers.
 */
package com.brirotec.calendar_plus.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.Robo;
import com.brirotec.calendar_plus.activities.ColorChooserActivity;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.EditLocalCalendar;
import com.brirotec.calendar_plus.activities.LocalCalendarChooser;
import com.brirotec.calendar_plus.storage.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Local calendars: create, choose for an event, rename and recolour, delete with its events. */
@RunWith(RobolectricTestRunner.class)
public class LocalCalendarTest {

    @Test
    public void createChooseRenameAndDeleteCalendar() {
        Robo.inlineTasks();
        Database db = Database.getInstance(Robo.app());
        // The app's database outlives a test here: start from empty tables.
        for (String table : new String[]{"table_events", "table_calendars", "table_reminders", "table_attendies",
                "table_attendee_status", "table_attachments"}) {
            // A null selection deletes every row.
            db.delete(table, null);
        }
        ActivityController<EditEventActivity> controller = Robolectric.buildActivity(EditEventActivity.class).setup();
        EditEventActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.edit_event_name)).setText("Match");
        // No calendar yet: Save is refused.
        editor.findViewById(R.id.event_save).performClick();
        // Refused even with a title, because no calendar exists yet.
        assertEquals(editor.getString(R.string.edit_error_no_fields), ShadowToast.getTextOfLatestToast());

        editor.findViewById(R.id.edit_choose_calendar_click).performClick();
        controller.pause();
        // Kept so the chooser's result can be handed back to the editor against it.
        Intent chooseRequest = next();
        ActivityController<LocalCalendarChooser> chooserController =
                Robolectric.buildActivity(LocalCalendarChooser.class, chooseRequest).setup();
        LocalCalendarChooser chooser = chooserController.get();
        // Edit › New: name and the fourth colour.
        chooser.findViewById(R.id.edit).performClick();
        chooser.findViewById(R.id.new_cal).performClick();
        // Paused while the edit screen is on top, resumed once it finishes.
        chooserController.pause();
        EditLocalCalendar edit = (EditLocalCalendar) Robo.startNext();
        ((EditText) edit.findViewById(R.id.edit_calendar_title1)).setText("Sport");
        int color = pickColor(edit, 3);
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        Cursor c = db.query("table_calendars", "catlendar_name=='Sport'");
        assertTrue(c.moveToFirst());
        // Column 0 is the id, column 1 the name and column 2 the colour, as read here and after
        // the rename.
        long sport = c.getLong(0);
        assertEquals(color, c.getInt(2));
        c.close();
        // A new calendar is added to the shown calendars.
        assertTrue(Robo.app().getSettings().getShownCalendars().contains(sport));

        // Back in the chooser: Done, tap Sport, Back gives it to the event.
        chooserController.resume();
        Robo.idle();
        chooser.findViewById(R.id.done).performClick();
        Robo.idle();
        ListView list = (ListView) chooser.findViewById(R.id.list);
        // A header row followed by the one calendar.
        assertEquals("[Local calendars, Sport]", Robo.texts(list).toString());
        list.getChildAt(0).performClick();
        chooser.onBackPressed();
        shadowOf(editor).receiveResult(chooseRequest, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        controller.resume();
        assertEquals("Sport", ((TextView) editor.findViewById(R.id.edit_choose_calendar_text)).getText().toString());
        editor.findViewById(R.id.event_save).performClick();
        // The event is stored under the chosen calendar.
        assertEquals(1, count(db, "table_events", "event_calendar_id==" + sport));

        // Rename and recolour: tick it in multiple choice (kept when the screen turns), then edit mode, tap the row.
        chooserController = Robolectric.buildActivity(LocalCalendarChooser.class,
                new Intent().putExtra(LocalCalendarChooser.EXTRA_CALENDAR_MULTICHOISE, true)).setup();
        ((ListView) chooserController.get().findViewById(R.id.list)).getChildAt(0).performClick();
        chooser = chooserController.recreate().get();
        Robo.idle();
        list = (ListView) chooser.findViewById(R.id.list);
        // The tick survived recreation.
        assertTrue(((android.widget.CheckBox) list.getChildAt(0).findViewById(R.id.calendar_checkbox)).isChecked());
        chooser.findViewById(R.id.edit).performClick();
        Robo.idle();
        list = (ListView) chooser.findViewById(R.id.list);
        list.getChildAt(0).performClick();
        edit = (EditLocalCalendar) Robo.startNext();
        assertEquals("Sport", ((EditText) edit.findViewById(R.id.edit_calendar_title1)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_calendar_title1)).setText("Sports");
        int recolour = pickColor(edit, 5);
        edit.findViewById(R.id.save).performClick();
        c = db.query("table_calendars", "catlendar_id==" + sport);
        assertTrue(c.moveToFirst());
        assertEquals("Sports", c.getString(1));
        assertEquals(recolour, c.getInt(2));
        c.close();
        // The rename updated the row in place, so there is still only one.
        assertEquals(1, count(db, "table_calendars", null));

        // Delete, confirmed: the calendar goes with its events.
        list.getChildAt(0).findViewById(R.id.calendar_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle();
        assertEquals(0, count(db, "table_calendars", null));
        // Deleting the calendar also deleted the event saved in it.
        assertEquals(0, count(db, "table_events", null));
        // Back: the deleted calendar is no longer among the chosen ones.
        chooser.onBackPressed();
        // The returned id list is empty once the calendar is gone.
        assertEquals(0, shadowOf(chooser).getResultIntent().getLongArrayExtra(LocalCalendarChooser.EXTRA_CALENDAR_IDS).length);
    }

    /** Opens the colour grid from the calendar screen, taps a colour and hands it back. */
    private static int pickColor(EditLocalCalendar edit, int position) {
        edit.findViewById(R.id.edit_calendar_title2).performClick();
        Intent request = next();
        ColorChooserActivity colors = Robo.start(ColorChooserActivity.class, request);
        GridView grid = (GridView) colors.findViewById(R.id.grid);
        // The position also serves as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent result = shadowOf(colors).getResultIntent();
        shadowOf(edit).receiveResult(request, shadowOf(colors).getResultCode(), result);
        // Falls back to 0 if the grid's result has no colour extra.
        int color = result.getIntExtra(ColorChooserActivity.EXTRA_COLOR, 0);
        // The chosen colour shows as the text colour of the colour field.
        assertEquals(color, ((TextView) edit.findViewById(R.id.edit_calendar_title2)).getCurrentTextColor());
        return color;
    }

    private static Intent next() {
        return shadowOf(Robo.app()).getNextStartedActivity();
    }

    private static int count(Database db, String table, String where) {
        Cursor c = db.query(table, where);
        int n = c.getCount();
        c.close();
        return n;
    }
}
