/*
 * Home-screen provider for week widgets. Updates render each widget from its stored style through
 * WidgetViewFactory and reload the list adapter. A tap on a list item that carries a starting week
 * opens the week screen at that week.
 */
package com.brirotec.calendar_plus.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetBase;

import org.jetbrains.annotations.NotNull;

public class CalendarWeekWidget extends BaseWidgetProvider {

    public static String ACTION_UPDATE = "com.brirotec.calendar_plus.widgets.UPDATE_WEEK_WIDGETS";
    public static String CLICK_ACTION_WEEK = "com.brirotec.calendar_plus.widgets.CLICK_WEEK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int i = 0; i < appWidgetIds.length; i++) {
            SettingWidgetBase.WidgetStyle widget = SettingWidgetBase.loadStyle(appWidgetIds[i]);
            // A negative style selects the first layout with type 1, the week view. A stored
            // non-negative style keeps its stored type as well.
            if(widget.style < 0){
                widget.style = 0;
                widget.type = 1;
            }
            RemoteViews remoteViews = WidgetViewFactory.getView(context, widget);
            if (remoteViews != null) {
                // Only a non-null view is applied, so an out-of-range style or type leaves the
                // widget untouched rather than blank.
                appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.list);
            }
        }
    }

    @Override
    protected void onClickAction(Context context, @NotNull Intent intent, @NotNull String action) {
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || action.equals(ACTION_UPDATE)) {
            int[] ids = widgetsInstalled(context);
            if (ids != null && ids.length > 0) {
                onUpdate(context, AppWidgetManager.getInstance(context), ids);
            }
        } else if (action.equals(CLICK_ACTION_WEEK) && intent.hasExtra("starting_week")) {
            Intent i = new Intent(context, WeekActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("starting_week", intent.getLongExtra("starting_week", -1));
            context.startActivity(i);
        }
    }

    public static int[] widgetsInstalled(Context context) {
        ComponentName thisWidget = new ComponentName(context, CalendarWeekWidget.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        return mgr.getAppWidgetIds(thisWidget);
    }
}
