/*
 * Widget setup screen reporting type 0, which saves without purchase.
 */
package com.brirotec.calendar_plus.activities.setting;

public class SettingWidgetDay extends SettingWidgetBase {
    @Override
    public int getWidgetType() {
        return 0;
    }
}
