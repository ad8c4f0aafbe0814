/*
 * Shared base for the calendar's home-screen widget providers. It passes each incoming broadcast
 * that has an action to the subclass's onClickAction. Its static helpers either broadcast a bare
 * update intent or tear down installed widgets. The helpers reach the day, week and month
 * providers through their widgetsInstalled lookups and through the per-widget styles stored in
 * SettingWidgetBase.
 */
package com.brirotec.calendar_plus.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.brirotec.calendar_plus.activities.setting.SettingWidgetBase;

import org.jetbrains.annotations.NotNull;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Every month and week widget first loses its stored settings and then has a null view pushed
     * to it; day widgets go through the style check further down.
     */
    public static void removePayedWidgets(Context context) {
        int[] widgetIds;
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (mgr != null) {
            widgetIds = CalendarMonthWidget.widgetsInstalled(context);
            for (int id : widgetIds) {
                SettingWidgetBase.removeId(context, id);
                mgr.updateAppWidget(id, null);
            }

            widgetIds = CalendarWeekWidget.widgetsInstalled(context);
            for (int id : widgetIds) {
                SettingWidgetBase.removeId(context, id);
                mgr.updateAppWidget(id, null);
            }

            // Day widgets are kept only in the default style
            widgetIds = CalendarDayWidget.widgetsInstalled(context);
            for (int id : widgetIds) {
                SettingWidgetBase.WidgetStyle style = SettingWidgetBase.loadStyle(id);
                if(style.style != 0){
                    SettingWidgetBase.removeId(context, id);
                    mgr.updateAppWidget(id, null);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The standard AppWidgetProvider dispatch runs first, so its callbacks (such as onUpdate)
        // happen before the subclass handles the action.
        super.onReceive(context, intent);
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                onClickAction(context, intent, action);
            }
        }
    }

    protected abstract void onClickAction(Context context, @NotNull Intent intent, @NotNull String action);

    public static void updateAllWidgets(Context context){
        context.sendBroadcast(getUpdateIntent());
    }

    /**
     * The intent carries only the action, with no component and no widget ids, so the providers'
     * onClickAction handlers look up their installed ids themselves.
     */
    public static Intent getUpdateIntent() {
        Intent updateIntent = new Intent();
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        return updateIntent;
    }
}
