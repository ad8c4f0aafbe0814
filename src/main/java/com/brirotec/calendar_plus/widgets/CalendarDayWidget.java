/*
 * Home-screen provider for day widgets. On each update it loads every widget's stored style, has
 * WidgetViewFactory build the views and asks the list adapter to reload. It refreshes all its
 * widgets on the system update action, on user unlock (ACTION_USER_PRESENT) and on its own update
 * action. A tap on a list item that carries an event id opens the edit-event screen.
 */
package com.brirotec.calendar_plus.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetBase;

import org.jetbrains.annotations.NotNull;

public class CalendarDayWidget extends BaseWidgetProvider {

    public static String ACTION_UPDATE = "com.brirotec.calendar_plus.widgets.UPDATE_DAY_WIDGETS";
    public static String CLICK_ACTION_DAY = "com.brirotec.calendar_plus.widgets.CLICK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int i = 0; i < appWidgetIds.length; i++) {
            SettingWidgetBase.WidgetStyle widget = SettingWidgetBase.loadStyle(appWidgetIds[i]);
            // A negative stored style falls back to the first layout as a day view. Otherwise the
            // stored type is kept, and that type decides which view gets built.
            if(widget.style < 0){
                widget.style = 0;
                widget.type = 0;
            }
            RemoteViews remoteViews = WidgetViewFactory.getView(context, widget);
            // A null view (style above 2 or an unknown type) leaves the widget as it was. Once a
            // new view is set, the data-change notice makes the list adapter fetch its rows again.
            if (remoteViews != null) {
                appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.list);
            }
        }
    }

    @Override
    protected void onClickAction(Context context, @NotNull Intent intent, @NotNull String action) {
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || action.equals(Intent.ACTION_USER_PRESENT) || action.equals(ACTION_UPDATE)) {
            int[] ids = widgetsInstalled(context);
            if (ids != null && ids.length > 0) {
                onUpdate(context, AppWidgetManager.getInstance(context), ids);
            }
        } else if (action.equals(CLICK_ACTION_DAY) && intent.hasExtra("editing_event")) {
            Intent i = new Intent(context, EditEventActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("editing_event", intent.getLongExtra("editing_event", -1));
            context.startActivity(i);
        }
    }

    public static int[] widgetsInstalled(Context context) {
        ComponentName thisWidget = new ComponentName(context, CalendarDayWidget.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        return mgr.getAppWidgetIds(thisWidget);
    }
}
