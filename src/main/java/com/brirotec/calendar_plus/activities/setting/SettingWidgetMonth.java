/*
 * Widget setup screen reporting type 2; saving requires the widgets purchase.
 */
package com.brirotec.calendar_plus.activities.setting;

public class SettingWidgetMonth extends SettingWidgetBase {
    @Override
    public int getWidgetType() {
        return 2;
    }
}
