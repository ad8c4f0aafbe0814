/*
 * Widget setup screen reporting type 1; saving requires the widgets purchase.
 */
package com.brirotec.calendar_plus.activities.setting;

public class SettingWidgetWeek extends SettingWidgetBase {
    @Override
    public int getWidgetType() {
        return 1;
    }
}
