/*
 * Configures one home screen widget and stores its options, with the subclasses shown here
 * supplying only the widget type number. onCreate loads any saved WidgetStyle for the widget id
 * from the launching intent and lets the user pick a design and calendars. The save button calls
 * generateResult, which writes the style, redraws the widget and returns the widget id as the
 * result. Each option lives under the key "widget_<id>_" plus a WIDGET_OPTS name, and saveStyle,
 * loadStyle and removeId must all build that prefix the same way.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.LocalCalendarChooser;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.adapters.CheckboxAdapter;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;
import com.brirotec.calendar_plus.widgets.WidgetViewFactory;

public abstract class SettingWidgetBase extends FragmentActivity {

    /**
     * Type number saved with the style: SettingWidgetDay returns 0, SettingWidgetWeek 1 and
     * SettingWidgetMonth 2, and only type 0 can be saved without the widgets purchase.
     */
    public abstract int getWidgetType();
    public static final String WIDGET_OPTS_TYPE = "widget_type";
    public static final String WIDGET_OPTS_STYLE = "widget_style";
    public static final String WIDGET_OPTS_CALENDAR_IDS = "widget_cal_ids";
    /**
     * Intent extra whose presence alone makes generateResult also call Database.notifyWidgets.
     */
    public static final String WIDGET_UPDATE = "widget_update_flag";

    /**
     * Calendar shown in the chooser row; null means none is picked, and redrawCalendar then shows
     * an empty row.
     */
    private LocalCalendar mCalendar;

    /**
     * Working copy of the widget's options, edited by the controls and written to Settings only
     * when generateResult saves.
     */
    private WidgetStyle mWidgetStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_layout);
        // RESULT_CANCELED is set first, so leaving without pressing save reports a cancelled
        // configuration to the widget host.
        this.setResult(RESULT_CANCELED);

        // loadStyle gives -1 for a style never saved, so a new widget is clamped to design 0; the
        // type always comes from the subclass, not from storage.
        mWidgetStyle = loadStyle(getWidgetId());
        mWidgetStyle.style = mWidgetStyle.style < 0 ? 0 : mWidgetStyle.style;
        mWidgetStyle.type = getWidgetType();

        // getWidgetId returns 0 when the extra is absent, which equals INVALID_APPWIDGET_ID, so a
        // launch without a widget id closes the activity.
        if (mWidgetStyle.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        isPurchased = PurchaseHelper.isActive(this, R.string.purchase_item_widgets);

        // Designs 1 and 2 are usable only with the widgets purchase; design 0 stays enabled for
        // everyone.
        findViewById(R.id.setting_widget_design_1).setEnabled(isPurchased);
        findViewById(R.id.setting_widget_design_2).setEnabled(isPurchased);

        new CheckboxAdapter(mWidgetStyle.style,
                findViewById(R.id.setting_widget_design_0),
                findViewById(R.id.setting_widget_design_1),
                findViewById(R.id.setting_widget_design_2)){
            @Override
            protected void onItemSelected(int position) {
                mWidgetStyle.style = position;
            }
        };

        View calendars = findViewById(R.id.setting_widget_calendars);
        calendarColor = calendars.findViewById(R.id.widget_choose_calendar_color);
        calendarName = (TextView) calendars.findViewById(R.id.widget_choose_calendar_text);

        calendars.setEnabled(isPurchased);

        calendars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chooser in multi-choice mode; the picked ids come back in
                // onActivityResult under calendar_multichoise_ids.
                Intent i = new Intent(SettingWidgetBase.this, LocalCalendarChooser.class);
                i.putExtra("calendar_multichoise", true);
                startActivityForResult(i, 0);
            }
        });


        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateResult();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("qwqw", "OnActivityResult data: " + data);
        if (data != null && data.hasExtra("calendar_multichoise_ids")) {
            // The returned array replaces the whole list, and generateResult saves every id in it
            // even though only the first is displayed.
            mWidgetStyle.calendarIds = data.getLongArrayExtra("calendar_multichoise_ids");
            if (mWidgetStyle.calendarIds.length > 0) {
                try {
                    loadCalendar();
                } catch (ArrayIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), "You should sync first your Calendar", Toast.LENGTH_LONG).show();
                    // finish widget setting
                    finish();
                }
            } else {
                // An empty selection clears the displayed calendar while keeping the empty id
                // array for saving.
                mCalendar = null;
                redrawCalendar();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the name and color of calendarIds[0] from table_calendars; when no row matches,
     * mCalendar becomes null. In both cases redrawCalendar refreshes the row, and the cursor is
     * closed afterwards.
     */
    private void loadCalendar() throws ArrayIndexOutOfBoundsException {
        Database db = Database.getInstance(this);
        // Only the first calendar from the list is loaded
        Cursor cursor = db.query("table_calendars", new String[]{ "catlendar_name", "catlendar_color" }, "catlendar_id==" +  mWidgetStyle.calendarIds[0]);

        if (cursor != null && cursor.moveToFirst()) {
            mCalendar = new LocalCalendar();
            mCalendar.id = mWidgetStyle.calendarIds[0];
            mCalendar.title = cursor.getString(0);
            mCalendar.color = cursor.getInt(1);
            Log.d("qwqw", "OnActivityResult calendar id: " + mCalendar.id);
            redrawCalendar();
        } else {
            mCalendar = null;
            redrawCalendar();
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    private void redrawCalendar() {
        // A null calendar resets the swatch to color 0, which is fully transparent, and clears the
        // name.
        if (mCalendar != null) {
            calendarColor.setBackgroundColor(mCalendar.color);
            calendarName.setText(mCalendar.title);
        } else {
            calendarColor.setBackgroundColor(0);
            calendarName.setText("");
        }
    }

    private int getWidgetId() {
        Intent intent = getIntent();
        int result = 0;
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            result = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return result;
    }

    private void generateResult() {
        // Type 0 widgets can be saved without the purchase; other types get a toast and a
        // cancelled result instead, and the activity closes in both cases.
        if (isPurchased || getWidgetType() == 0) {
            saveStyle(mWidgetStyle);

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            if (appWidgetManager != null) {
                RemoteViews views = WidgetViewFactory.getView(this, mWidgetStyle);
                if (views != null) {
                    appWidgetManager.updateAppWidget(mWidgetStyle.appWidgetId, views);
                    // Redraws the widget at once and tells its collection view R.id.list to reload
                    // its data.
                    appWidgetManager.notifyAppWidgetViewDataChanged(mWidgetStyle.appWidgetId, R.id.list);
                }
                if (getIntent() != null && getIntent().hasExtra(WIDGET_UPDATE)) {
                    Database.notifyWidgets(this);
                }
            }
            Intent resultValue = new Intent();
            // The widget id inside a RESULT_OK intent is what confirms the configuration to the
            // widget host.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetStyle.appWidgetId);
            this.setResult(RESULT_OK, resultValue);
        } else {
            Toast.makeText(this, R.string.setting_widget_pnh, Toast.LENGTH_LONG).show();
            this.setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Example: widget 42 with type 1, style 2 and calendars {3, 7} writes widget_42_widget_type =
     * 1, widget_42_widget_style = 2 and widget_42_widget_cal_ids = "3,7".
     */
    private static void saveStyle(WidgetStyle style) {
        Settings settings = CalendarApp.getInstance().getSettings();
        String prefix = "widget_" + style.appWidgetId + "_";
        settings.setInt(prefix + WIDGET_OPTS_TYPE, style.type);
        settings.setInt(prefix + WIDGET_OPTS_STYLE, style.style);
        settings.setString(prefix + WIDGET_OPTS_CALENDAR_IDS, style.getCalendarIds());
    }

    /**
     * Deletes the three keys that saveStyle writes for one widget id, using a new Settings built
     * from the given context.
     */
    public static void removeId(Context context, long id) {
        Settings settings = new Settings(context);

        String prefix = "widget_" + id + "_";
        settings.clearValue(prefix + WIDGET_OPTS_TYPE);
        settings.clearValue(prefix + WIDGET_OPTS_STYLE);
        settings.clearValue(prefix + WIDGET_OPTS_CALENDAR_IDS);
    }

    /**
     * Never returns null: missing keys give a type and style of -1 and an empty calendar array,
     * and onCreate clamps the style to 0.
     */
    public static WidgetStyle loadStyle(int appWidgetId) {
        Settings settings = CalendarApp.getInstance().getSettings();
        WidgetStyle style = new WidgetStyle();
        style.appWidgetId = appWidgetId;
        String prefix = "widget_" + style.appWidgetId + "_";

        style.type = settings.getInt(prefix + WIDGET_OPTS_TYPE, -1);
        style.style = settings.getInt(prefix + WIDGET_OPTS_STYLE, -1);
        style.setCalendarIds(settings.getString(prefix + WIDGET_OPTS_CALENDAR_IDS, ""));

        return style;
    }

    public static class WidgetStyle {
        public int appWidgetId;
        public long[] calendarIds;

        public int type;
        public int style;

        /**
         * Joins the ids with commas, so {3, 7} gives "3,7"; both null and an empty array give "".
         */
        public String getCalendarIds() {
            StringBuilder sb;
            if (calendarIds == null) {
                return "";
            }

            sb = new StringBuilder();
            for (int i = 0; i < calendarIds.length; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(calendarIds[i]);
            }
            return sb.toString();
        }

        /**
         * Reverse of getCalendarIds: null or empty text leaves an empty, non-null array, and "3,7"
         * gives {3, 7}. A piece that is not a number makes Long.parseLong throw
         * NumberFormatException.
         */
        public void setCalendarIds(String calendarIds) {
            this.calendarIds = new long[0];
            if (calendarIds != null && calendarIds.length() > 0) {
                String[] cals = calendarIds.split(",");
                if (cals.length > 0) {
                    this.calendarIds = new long[cals.length];
                    for (int i = 0; i < cals.length; i++) {
                        this.calendarIds[i] = Long.parseLong(cals[i]);
                    }
                }
            }
        }
    }

    /**
     * Purchase state, read once in onCreate and reused by generateResult at save time.
     */
    private boolean isPurchased;
    private View calendarColor;
    private TextView calendarName;
}
