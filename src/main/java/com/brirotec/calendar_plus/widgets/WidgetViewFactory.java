/*
 * Builds the RemoteViews for day, week and month widgets from a widget id, a view type and a style
 * index. Each builder picks a layout by style and fills the shared date header and new-event
 * button through prepareHeader. It sets the list's click template as a broadcast back to the
 * matching provider and attaches the matching RemoteViewsService as the list adapter. It also
 * wires the options button to that type's settings screen. A type or style outside 0 to 2 yields
 * null, which the providers treat as nothing to draw.
 */
package com.brirotec.calendar_plus.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetBase;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetDay;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetMonth;
import com.brirotec.calendar_plus.activities.setting.SettingWidgetWeek;
import com.brirotec.calendar_plus.widgets.widget_services.WidgetDayService;
import com.brirotec.calendar_plus.widgets.widget_services.WidgetMonthService;
import com.brirotec.calendar_plus.widgets.widget_services.WidgetWeekService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WidgetViewFactory {

    /**
     * Request codes for the list click templates, one per view type. Each template targets a
     * different provider class. The same code is reused for every widget of a type because the
     * template carries no per-widget data.
     */
    private static final int REQUEST_CODE_EDIT_DAY = 1003;
    private static final int REQUEST_CODE_EDIT_WEEK = 1004;
    private static final int REQUEST_CODE_EDIT_MONTH = 1005;
    private static final int REQUEST_CODE_NEW_EVENT = 10002;

    /**
     * Style indexes 0, 1 and 2 map to these layouts for both the day and the week view; the month
     * view uses the LAYOUT_MONTH set below.
     */
    private static final int LAYOUT_0 = R.layout.widget_day_gray;
    private static final int LAYOUT_1 = R.layout.widget_day_white;
    private static final int LAYOUT_2 = R.layout.widget_day_transparent;

    private static final int LAYOUT_MONTH_0 = R.layout.widget_month_gray;
    private static final int LAYOUT_MONTH_1 = R.layout.widget_month_white;
    private static final int LAYOUT_MONTH_2 = R.layout.widget_month_transparent;

    /**
     * Convenience form that wraps the raw values in a fresh WidgetStyle, for callers without
     * stored settings.
     */
    public static RemoteViews getView(Context context, int id, int type, int style) {
        SettingWidgetBase.WidgetStyle widget = new SettingWidgetBase.WidgetStyle();
        widget.appWidgetId = id;
        widget.style = style;
        widget.type = type;
        return getView(context, widget);
    }

    /**
     * Returns null for any type other than 0, 1 or 2.
     */
    public static RemoteViews getView(Context context, SettingWidgetBase.WidgetStyle widget) {
        RemoteViews out = null;

        // type: 0 = day, 1 = week, 2 = month
        switch (widget.type) {
            case 0:
                out = getDayView(context, widget);
                break;
            case 1:
                out = getWeekView(context, widget);
                break;
            case 2:
                out = getMonthView(context, widget);
                break;
        }
        return out;
    }

    private static RemoteViews getDayView(Context context, SettingWidgetBase.WidgetStyle style) {
        int layout;
        switch (style.style) {
            case 0:
                layout = LAYOUT_0;
                break;
            case 1:
                layout = LAYOUT_1;
                break;
            case 2:
                layout = LAYOUT_2;
                break;
            default:
                return null;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        prepareHeader(context, remoteViews);

        remoteViews.setTextViewText(R.id.options_text, context.getString(R.string.widget_day));

        Intent onClickIntent = new Intent(context, CalendarDayWidget.class);
        onClickIntent.setAction(CalendarDayWidget.CLICK_ACTION_DAY);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and refreshes it. When a
        // list row is tapped, its own extras are merged into this template, which is how
        // CalendarDayWidget receives editing_event.
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_EDIT_DAY, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.list, onClickPendingIntent);

        final Intent intent = new Intent(context, WidgetDayService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, style.appWidgetId);
        // Extras do not count when intents are compared. Encoding the intent, widget id included,
        // into the data URI makes each widget's adapter intent distinct, so widgets do not share
        // one list factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(style.appWidgetId, R.id.list, intent);

        Intent widgetOptions = new Intent(context, SettingWidgetDay.class);
        widgetOptions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        widgetOptions.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, style.appWidgetId);
        widgetOptions.putExtra("widget_update_flag", true);
        // The request code differs per widget id, so each widget gets its own PendingIntent with
        // its own id extra; with flags 0, an existing match is reused unchanged. For id 7 the code
        // is 7 * 10 + 10002 = 10072.
        PendingIntent optionsPendingIntent = PendingIntent.getActivity(context, style.appWidgetId * 10 + REQUEST_CODE_NEW_EVENT, widgetOptions, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_options, optionsPendingIntent);

        return remoteViews;
    }

    /**
     * Same wiring as getDayView with the same day layouts, but with the week title, the week click
     * action and request code, WidgetWeekService as the list source and SettingWidgetWeek for the
     * options button.
     */
    private static RemoteViews getWeekView(Context context, SettingWidgetBase.WidgetStyle style) {
        int layout;
        switch (style.style) {
            case 0:
                layout = LAYOUT_0;
                break;
            case 1:
                layout = LAYOUT_1;
                break;
            case 2:
                layout = LAYOUT_2;
                break;
            default:
                return null;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        prepareHeader(context, remoteViews);

        remoteViews.setTextViewText(R.id.options_text, context.getString(R.string.widget_week));

        Intent onClickIntent = new Intent(context, CalendarWeekWidget.class);
        onClickIntent.setAction(CalendarWeekWidget.CLICK_ACTION_WEEK);
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_EDIT_WEEK, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.list, onClickPendingIntent);

        final Intent intent = new Intent(context, WidgetWeekService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, style.appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(style.appWidgetId, R.id.list, intent);

        Intent widgetOptions = new Intent(context, SettingWidgetWeek.class);
        widgetOptions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        widgetOptions.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, style.appWidgetId);
        widgetOptions.putExtra("widget_update_flag", true);
        PendingIntent optionsPendingIntent = PendingIntent.getActivity(context, style.appWidgetId * 10 + REQUEST_CODE_NEW_EVENT, widgetOptions, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_options, optionsPendingIntent);

        return remoteViews;
    }

    /**
     * Differs from the week builder only in the month layouts, title, click action, request code,
     * list service and settings screen.
     */
    private static RemoteViews getMonthView(Context context, SettingWidgetBase.WidgetStyle style) {
        int layout;
        switch (style.style) {
            case 0:
                layout = LAYOUT_MONTH_0;
                break;
            case 1:
                layout = LAYOUT_MONTH_1;
                break;
            case 2:
                layout = LAYOUT_MONTH_2;
                break;
            default:
                return null;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        prepareHeader(context, remoteViews);

        remoteViews.setTextViewText(R.id.options_text, context.getString(R.string.widget_month));

        Intent onClickIntent = new Intent(context, CalendarMonthWidget.class);
        onClickIntent.setAction(CalendarMonthWidget.CLICK_ACTION_MONTH);
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_EDIT_MONTH, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.list, onClickPendingIntent);

        final Intent intent = new Intent(context, WidgetMonthService.class);
        // The widget id goes both into setRemoteAdapter and into this extra, so the month service
        // receives the id of the widget it serves.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, style.appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(style.appWidgetId, R.id.list, intent);

        Intent widgetOptions = new Intent(context, SettingWidgetMonth.class);
        widgetOptions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        widgetOptions.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, style.appWidgetId);
        widgetOptions.putExtra("widget_update_flag", true);
        PendingIntent optionsPendingIntent = PendingIntent.getActivity(context, style.appWidgetId * 10 + REQUEST_CODE_NEW_EVENT, widgetOptions, 0);
        remoteViews.setOnClickPendingIntent(R.id.widget_options, optionsPendingIntent);

        return remoteViews;
    }

    /**
     * Reads the current time once per build, so the header date, weekday and day number change
     * only when a view is rebuilt, e.g. on an update broadcast.
     */
    private static void prepareHeader(Context context, RemoteViews remoteViews) {
        Calendar c = Calendar.getInstance();
        // Four or more M letters give the full month name, and dd is a zero-padded day, so the
        // seventh shows as 07.
        SimpleDateFormat df = new SimpleDateFormat("MMMMMMMMM, dd yyyy");
        SimpleDateFormat onlyDay = new SimpleDateFormat("dd");
        String formattedDate = df.format(c.getTime());
        String dayOfWeek = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, context.getResources().getConfiguration().locale);
        String day = onlyDay.format(c.getTime());

        remoteViews.setTextViewText(R.id.date, formattedDate);
        remoteViews.setTextViewText(R.id.date_day, dayOfWeek);
        remoteViews.setTextViewText(R.id.day_number, day);

        Intent editIntent = new Intent(context, EditEventActivity.class);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The new-event button opens EditEventActivity with no extras, so one PendingIntent under
        // REQUEST_CODE_NEW_EVENT serves every widget.
        PendingIntent editPendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_NEW_EVENT, editIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.new_event_action, editPendingIntent);
    }
}
