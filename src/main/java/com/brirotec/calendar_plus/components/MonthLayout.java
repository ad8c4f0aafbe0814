/*
 * Lays out one month as a 6-by-7 grid of day-of-month numbers that starts on a chosen weekday and
 * is padded with days of the neighbouring months. The constructor picks the month and calls
 * generateDates, which fills the grid and also sets maxDays, maxWeeks, the bounds of the month's
 * own cells and the time span of the visible weeks. isCurrentDate, isDayHoliday and getDayNames
 * then read these values per cell or column in the same weekday order.
 */
package com.brirotec.calendar_plus.components;

import android.content.Context;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.utils.DateUtils;

import java.util.Calendar;
import java.util.Locale;

public class MonthLayout {
	public int[][] mDates;
	public final int mMonth;
	public final int mYear;
	public int mFirstDay;
	public long mAbsoluteStartTime;
	public long mAbsoluteEndTime;
	
	public int maxWeeks;
	public int maxDays = 0;
	public int bound1 = 0;
	public int bound2 = 0;
	private Locale currentLocale;
	/**
	 * firstDay is compared with Calendar.DAY_OF_WEEK values, so it takes Calendar.SUNDAY to
	 * Calendar.SATURDAY; a year of 0 or less or a negative month selects the current month.
	 */
	public MonthLayout(Context context, int firstDay, int year, int month){
		currentLocale = context.getResources().getConfiguration().locale;
		
		Calendar currDate = Calendar.getInstance(currentLocale);
		if (year <= 0 || month < 0) {
			mFirstDay = firstDay;
			mYear = currDate.get(Calendar.YEAR);
			mMonth = currDate.get(Calendar.MONTH);
		} else {
			mFirstDay = firstDay;
			mYear = year;
			mMonth = month;
		}

		currDate.set(mYear, mMonth, 1);
		
		mDates = generateDates();
	}
	
	public MonthLayout(Context context, int firstDay){
		this(context, firstDay, -1, -1);
	}
	
	public int[][] generateDates(){
        int[][] dates = new int[6][7];
        Calendar newDate = Calendar.getInstance();
        newDate.set(mYear, mMonth, 1);
        maxDays = newDate.getActualMaximum(Calendar.DAY_OF_MONTH);

        int wkDay = newDate.get(Calendar.DAY_OF_WEEK);
        // Counts leading cells from the previous month. A month starting on Wednesday (4) with a
        // Monday (2) first day gives 2; with a Saturday (7) first day 4 - 7 = -3, wrapped to 4.
        int firstDayOfStartWeek = wkDay - mFirstDay;
        if (firstDayOfStartWeek < 0) {
			firstDayOfStartWeek = firstDayOfStartWeek + 7;
		}
        // Weeks actually needed: 31 days plus 2 leading cells gives ceil(33 / 7) = 5.
        maxWeeks = (int) Math.ceil((maxDays + firstDayOfStartWeek)/7d);
        // grid cells in [bound1, bound2) belong to the displayed month
        bound1 = firstDayOfStartWeek;
        bound2 = firstDayOfStartWeek + maxDays;

		newDate.add(Calendar.DATE, -firstDayOfStartWeek);
		mAbsoluteStartTime = newDate.getTimeInMillis();
		
        // All six rows are filled even when maxWeeks is smaller, so trailing rows hold days of the
        // next month.
        for(int week = 0; week < 6; week++) {
        	for(int day = 0; day < 7; day++){
        		int date = newDate.get(Calendar.DAY_OF_MONTH);
        		newDate.add(Calendar.DATE, 1);
        		dates[week][day] = date;
        	}
        }
        // The span's end is 7 * maxWeeks days after the first cell, so it covers only the weeks
        // that hold days of this month, not all six rows.
        fixAbsoluteTime(mAbsoluteStartTime);
        
		return dates;
	}
	
	private void fixAbsoluteTime(long absoluteStartTime) {
		mAbsoluteStartTime = DateUtils.getDayStart(absoluteStartTime);

		Calendar calend = Calendar.getInstance();
		calend.setTimeInMillis(absoluteStartTime);
		calend.add(Calendar.DAY_OF_MONTH, 7 * maxWeeks);

		mAbsoluteEndTime = DateUtils.getDayEnd(calend.getTimeInMillis());
	}
	
	public String[] getDayNames(Context context){
        String[] dayNames = context.getResources().getStringArray(R.array.day_of_week_names);
        String[] result = new String[7];
        
        for (int i = 0; i < 7; i++) {
			// Maps the first day to index firstDay - 1 and wraps past 6; with Monday (2) the
			// indexes run 1 to 6 and then 0.
			int num = mFirstDay + i - 1;
			if (num >= 7) {
				num = num - 7;
			}
			result[i] = dayNames[num];
		}
        
        return result;
	}
	
	public boolean isCurrentDate(int row, int column) {
		boolean result = false;
		
		// Row-major cell index; checking it against the bounds keeps padding cells from other
		// months from counting as today even when their day number matches.
		int position = row * 7 + column;
		if (position >= bound1 && position < bound2) {
			result = DateUtils.isCurrentDate(mYear, mMonth, mDates[row][column]);
		}
		
		return result;
	}
	
	/**
	 * Marks the columns that fall on Saturday and Sunday for Saturday, Monday and Sunday first
	 * days; any other first day gives false for every column.
	 */
	public boolean isDayHoliday(int column) {
		boolean result = false;
		
		switch (mFirstDay) {
		case Calendar.SATURDAY:
			switch (column) {
			case 0:
				result = true;
				break;

			case 1:
				result = true;
				break;
			}
			break;

		case Calendar.MONDAY:
			result = column >= 5;
			break;
			
		case Calendar.SUNDAY:
			switch (column) {
			case 0:
				result = true;
				break;

			case 6:
				result = true;
				break;
			}
			break;
		}
		
		return result;
	}
}
