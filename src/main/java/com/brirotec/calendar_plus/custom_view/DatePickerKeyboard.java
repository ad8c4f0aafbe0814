/*
 * Hosts either a date picker or a time picker inside a container view and combines their results
 * into one date and time. Switching between the two views stores the values picked so far in the
 * fields, so the other view opens on them. Saving in either view reports year, month, day, hour
 * and minute to the listener and empties the container. The constructor also hides the soft
 * keyboard.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.Calendar;

public class DatePickerKeyboard implements DatePickerView.DatePickerListener, TimePickerView.TimePickerListener {

	private enum State {
		TIME, DATE
	};

	private State mState = null;
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	private View mCurrent;
	private ViewGroup mContainer;
	private OnDateSetListener mListener;
	private boolean mSwitchEnable = true;

	public interface OnDateSetListener {
		public void onDateSet(int year, int month, int day, int hour, int minute);
	}


	/**
	 * Splits the initial time into fields using the default Calendar, then shows the time or date
	 * view first depending on initialViewTime.
	 */
	public DatePickerKeyboard(long initialTime, ViewGroup container, boolean initialViewTime, OnDateSetListener listener) {
		mContainer = container;
		mListener = listener;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(initialTime);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		changeState(initialViewTime ? State.TIME : State.DATE);
		InputMethodManager imm = (InputMethodManager) container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
	}

	/**
	 * Passes the flag to whichever view is showing and keeps it in mSwitchEnable.
	 */
	public void enableSwitch(boolean enable) {
		mSwitchEnable = enable;
		switch (mState) {
		case DATE:
			((DatePickerView) mCurrent).enableSwitch(mSwitchEnable);
			break;
		case TIME:
			((TimePickerView) mCurrent).enableSwitch(mSwitchEnable);
			break;
		}
	}

	/**
	 * Does nothing when there is no container or the requested view is already showing. Otherwise
	 * it replaces the container's contents with a freshly built picker.
	 */
	private void changeState(State state) {
		if (mContainer != null && (mState == null || mState != state)) {
			mContainer.removeAllViews();
			mState = state;
			switch (mState) {
			case TIME:
				initTime();
				break;
			case DATE:
				initDate();
				break;
			}
		}
	}

	private void initDate() {
		Calendar cal = Calendar.getInstance();
		// Rebuilds the time from the stored fields, so the new view shows what was picked before
		// switching.
		cal.set(mYear, mMonth, mDay, mHour, mMinute);
		DatePickerView datePicker = new DatePickerView(mContainer.getContext(), cal.getTimeInMillis());
		mCurrent = datePicker;
		mContainer.addView(mCurrent);
		datePicker.setOnDateSelectedListener(this);
	}

	private void initTime() {
		Calendar cal = Calendar.getInstance();
		cal.set(mYear, mMonth, mDay, mHour, mMinute);
		TimePickerView timePicker = new TimePickerView(mContainer.getContext(), cal.getTimeInMillis());
		mCurrent = timePicker;
		mContainer.addView(mCurrent);
		timePicker.setOnTimeSelectedListener(this);
	}

	@Override
	public void onSavePressed(int year, int month, int day) {
		mListener.onDateSet(year, month, day, mHour, mMinute);
		dismiss();
	}

	@Override
	public void onSavePressed(int hour, int minute) {
		mListener.onDateSet(mYear, mMonth, mDay, hour, minute);
		dismiss();
	}

	@Override
	public void onSwitchPressed(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
		changeState(State.TIME);
	}

	@Override
	public void onSwitchPressed(int hour, int minute) {
		mHour = hour;
		mMinute = minute;
		changeState(State.DATE);
	}

	@Override
	public void onTouchOutside() {
		dismiss();
	}

	/**
	 * Emptying the container is the only teardown. The stored fields stay as they were.
	 */
	public void dismiss() {
		if (mContainer != null) {
			mContainer.removeAllViews();
		}
	}

}
