package com.brirotec.calendar_plus.utils;

import java.util.Calendar;

/**
 * Day bounds in local time: a day runs from its midnight to the last millisecond before the next
 * midnight. Months are 0-based, as in java.util.Calendar.
 */
public class DateUtils {

	public static long[] getDayBorders(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day);
		return getDayBorders(cal.getTimeInMillis());
	}

	public static long[] getDayBorders(long time) {
		return new long[] { getDayStart(time), getDayEnd(time) };
	}

	public static long getDayStart(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static long getDayEnd(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getDayStart(time));
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis() - 1;
	}

	public static boolean isCurrentDate(int year, int month, int day) {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) == month
				&& now.get(Calendar.DAY_OF_MONTH) == day;
	}

	public static boolean isHoliday(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day);
		return isHoliday(cal);
	}

	// Saturday and Sunday are the weekend.
	public static boolean isHoliday(Calendar cal) {
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
	}
}
