/*
 * Declares an empty public class that holds no state or behaviour.
 */
package com.brirotec.calendar_plus.components.adapters;

public class LocalCalendarAdapter {
}
