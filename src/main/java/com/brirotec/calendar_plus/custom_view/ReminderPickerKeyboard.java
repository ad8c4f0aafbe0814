/*
 * Shows a ReminderPickerView inside a given container and passes the chosen reminder back to a
 * listener. The constructor builds the picker at once, preset from an existing reminder if one is
 * given, and hides the soft keyboard for the container's window. Saving forwards the picked values
 * together with the original reminder, then empties the container, and a touch outside also
 * empties it.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.brirotec.calendar_plus.components.Reminder;

public class ReminderPickerKeyboard implements ReminderPickerView.ReminderPickerListener {
    private ViewGroup mContainer;
    private ReminderPickerView reminderPicker;
    private State mState = null;
    private OnReminderSetListener mListener;
    private Reminder mReminder;

    private enum State {
        CUSTOM,
        PRESET
    }

    public interface OnReminderSetListener {
        void onReminderSet(Reminder.ReminderType type, long time, String to, int primaryId, Reminder reminder);
    }

    public ReminderPickerKeyboard(ViewGroup container, OnReminderSetListener listener, Reminder remind) {
        this.mReminder = remind;
        this.mContainer = container;
        this.mListener = listener;
        changeState(State.PRESET);
        InputMethodManager imm = (InputMethodManager) container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
    }

    public void enableCustom(boolean enable) {
        reminderPicker.setEnableCustom(enable);
    }
    
    public void enableEmailAndSms(boolean enable) {
        reminderPicker.enableEmailAndSms(enable);
    }
    
    private void changeState(State state) {
        // Rebuilds only when the state actually changes; both states build the same preset picker.
        if (mContainer != null && (mState == null || mState != state)) {
            mContainer.removeAllViews();
            mState = state;
            initPreset();
        }
    }

    private void initPreset() {
        // Existing reminders preset the picker with their time and type, the last argument being
        // true when the time is negative; new ones start at time 0 with an ALERT type.
        if (mReminder != null) {
            reminderPicker = new ReminderPickerView(mContainer.getContext(), mReminder.time, mReminder.type, mReminder.time >= 0 ? false : true);
        } else {
            reminderPicker = new ReminderPickerView(mContainer.getContext(), 0, Reminder.ReminderType.ALERT, true);
        }
        mContainer.addView(reminderPicker);
        reminderPicker.setOnReminderSelectedListener(this);
    }

    @Override
    public void onSavePressed(Reminder.ReminderType rType, long time, String to, int primaryId) {
        // The original reminder (possibly null) is passed back so the listener can tell an edit
        // from a new reminder.
        mListener.onReminderSet(rType, time, to, primaryId, mReminder);
        dismiss();
    }

    @Override
    public void onTouchOutside() {
        dismiss();
    }

    public void dismiss() {
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
    }
}
