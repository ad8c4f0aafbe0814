/*
 * Holds one reminder: its id, type, time, a value string and scheduling state. ReminderType names
 * the alert, email and SMS kinds, with localized labels, plain strings and a parser for those
 * strings. Event.setReminders fills id, type and time from table_reminders.
 */
package com.brirotec.calendar_plus.components;

import android.content.Context;

import com.brirotec.calendar_plus.R;

import java.io.Serializable;

public class Reminder implements Serializable{

    public long id;
    public ReminderType type;
    public long time;
    public String value;
    public boolean wasScheduled;
    public boolean scheduleFailed;
    public long scheduleTime;

    public Reminder() {
        // -1 id means no database row; Event.getRemindersString leaves such reminders out.
        this.id = -1;
        this.type = ReminderType.ALERT;
        this.time = 0;
        this.value = "";
        this.wasScheduled = false;
        this.scheduleFailed = false;
        // Starts at -1, alongside wasScheduled and scheduleFailed both false.
        this.scheduleTime = -1;
    }

    public static enum ReminderType {
        ALERT, EMAIL, SMS;

        public String toString(Context context) {
            String value;
            switch (this) {
                case ALERT:
                    value = context.getString(R.string.reminder_type_0);
                    break;
                case EMAIL:
                    value = context.getString(R.string.reminder_type_1);
                    break;
                case SMS:
                    value = context.getString(R.string.reminder_type_2);
                    break;
                default:
                    value = super.toString();
                    break;
            }

            return value;
        }

        /**
         * Gives "Alert", "email" and "sms"; getInstance maps each back to its own constant.
         */
        public String toString() {
            String value;
            switch (this) {
                case ALERT:
                    value = "Alert";
                    break;
                case EMAIL:
                    value = "email";
                    break;
                case SMS:
                    value = "sms";
                    break;
                default:
                    value = super.toString();
                    break;
            }

            return value;
        }

        /**
         * Matching is exact and case-sensitive: only "email" and "sms" are recognised, and every
         * other string, "Alert" and "EMAIL" included, gives ALERT. type must not be null, since
         * equals is called on it.
         */
        public static ReminderType getInstance(String type) {
            ReminderType result;
            if (type.equals("email")) {
                result = EMAIL;
            } else if (type.equals("sms")) {
                result = SMS;
            } else {
                result = ALERT;
            }
            return result;
        }
    }
}
