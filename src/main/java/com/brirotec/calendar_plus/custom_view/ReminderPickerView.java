/*
 * Builds a bottom-anchored picker for how long before an event a reminder fires and how it is
 * sent. It has a header with the chosen label and type, a middle row of buttons, and a horizontal
 * wheel of offsets. In presets mode the middle row picks the reminder type and the wheel offers
 * fixed offsets. In custom mode the middle row picks a unit (minutes, hours or days) and the wheel
 * offers multiples of it. Each mode change rebuilds all child views, while mState, mType, mTime
 * and mValue are shared state that the view and both inner adapters read and write directly.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

public class ReminderPickerView extends LinearLayout implements HorizontalPickerView.OnItemSelectListener {
    /**
     * The offset wheel, rebuilt by each init method; DatesAdapter.setTime and the custom unit
     * switch both drive it, so it must exist before either runs.
     */
    private HorizontalPickerView bottom;

    /*
    * current values
    * */
    private String mValue;
    /**
     * Label of the selected wheel entry as shown in the header, passed unchanged to onSavePressed.
     */
    private Reminder.ReminderType mType;
    /**
     * Offset in milliseconds taken from the selected wheel entry, or the exact value given to
     * setTime, which may lie between entries.
     */
    private long mTime;
    /**
     * When false, only the presets view's first type button stays usable: the other two are
     * disabled and MiddleAdapter forces clicks back to index 0.
     */
    private boolean mEndableEmailAndSms = true;
    /**
     * When true, choosing a type in presets mode moves the wheel to that type's saved default
     * offset; DatesAdapter.setTime sets it to true, so after any explicit time the defaults apply
     * on later type clicks.
     */
    private boolean mShowDefaultTime;

    private View header;
    private View middle;
    private TextView date;
    private TextView type;
    private MiddleAdapter mMiddleAdapter;
    private DatesAdapter mMinutesAdapter;
    private ReminderPickerListener listener;
    private Context mContext;

    public interface ReminderPickerListener {
        void onTouchOutside();
        /**
         * position is the wheel index wrapped into the current array by DatesAdapter.getCurrent,
         * so it is never negative.
         */
        void onSavePressed(Reminder.ReminderType type, long time, String value, int position);
    }

    /**
     * Opens in presets mode; time is an offset in milliseconds, and showDefaultTime decides
     * whether the type's stored default replaces it.
     */
    public ReminderPickerView(Context context, long time, Reminder.ReminderType type, boolean showDefaultTime) {
        super(context);
        mShowDefaultTime = showDefaultTime;
        initPresets(context, time, type);
    }

    /**
     * Toggles modes: presets go to custom starting on the minutes unit, and any custom state
     * returns to presets, keeping the current type and offset as the starting values.
     */
    private void switchView() {
        switch (mState) {
            case PRESETS:
                mState = StateDates.CUSTOM_MINUTE;
                initCustom(mContext, mTime, mType);
                break;
            case CUSTOM_MINUTE:
            case CUSTOM_HOUR:
            case CUSTOM_DAY:
            default:
                mState = StateDates.PRESETS;
                initPresets(mContext, mTime, mType);
        }
    }

    /**
     * Rebuilds the current mode without toggling it; any custom unit falls back to minutes, so an
     * hour or day choice is lost.
     */
    private void redrawView() {
        switch (mState) {
            case CUSTOM_MINUTE:
            case CUSTOM_HOUR:
            case CUSTOM_DAY:
                mState = StateDates.CUSTOM_MINUTE;
                initCustom(mContext, mTime, mType);
                break;
            case PRESETS:
            default:
                mState = StateDates.PRESETS;
                initPresets(mContext, mTime, mType);
                break;
        }
    }

    /**
     * Starts from an empty layout, so calling it again fully replaces the previous header, middle
     * row and wheel.
     */
    private void initPresets(Context context, long initialTime, Reminder.ReminderType initialType) {
        mTime = initialTime;
        mContext = context;
        mType = initialType;
        this.removeAllViews();
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.BOTTOM);
        LayoutInflater inflater = LayoutInflater.from(context);
        header = inflater.inflate(R.layout.reminder_picker_top_preset, null);
        date = (TextView) header.findViewById(R.id.reminderpicker_date);
        type = (TextView) header.findViewById(R.id.reminderpicker_type);
        this.addView(header, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        middle = inflater.inflate(R.layout.reminder_picker_mid_preset, null);
        // Only the presets layout has these two type buttons gated; the custom layout ignores
        // mEndableEmailAndSms.
        middle.findViewById(R.id.reminderpicker_type_1).setEnabled(mEndableEmailAndSms);
        middle.findViewById(R.id.reminderpicker_type_2).setEnabled(mEndableEmailAndSms);
        // The constructor marks the button at the type's ordinal as selected, so ReminderType
        // ordinals must match the button order 0, 1, 2.
        mMiddleAdapter = new MiddleAdapter(mType.ordinal(), middle.findViewById(R.id.reminderpicker_type_0), middle.findViewById(R.id.reminderpicker_type_1), middle.findViewById(R.id.reminderpicker_type_2));
        this.addView(middle, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Constructing the adapter also sets mState to PRESETS as a side effect.
        mMinutesAdapter = new DatesAdapter(context, StateDates.PRESETS);
        bottom = new HorizontalPickerView(context);
        bottom.setWidthFix(mContext.getResources().getDimensionPixelSize(R.dimen.width_fix_presets));
        bottom.setAdapter(mMinutesAdapter);
        bottom.setItemSelectedListener(this);
        bottom.setBackgroundColor(Color.WHITE);
        this.addView(bottom, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Runs only after the wheel exists because it may call setTime, which moves the wheel;
        // with mShowDefaultTime it loads the type's stored default offset.
        mMiddleAdapter.onItemSelected(mType.ordinal());
        // Otherwise the caller's offset is placed on the wheel; setTime then flips
        // mShowDefaultTime to true for later type clicks.
        if (!mShowDefaultTime)
            mMinutesAdapter.setTime(initialTime);
        // The custom switch is usable only when either of the two custom-option purchases is
        // active; setEnableCustom can override this afterwards.
        header.findViewById(R.id.reminderpicker_button_switch).setEnabled(PurchaseHelper.isActive(getContext(), R.string.purchase_item_custom_option) || PurchaseHelper.isActive(getContext(), R.string.purchase_item_old_custom_option));
        header.findViewById(R.id.reminderpicker_button_switch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until a listener is registered, even though switching
                // needs no callback.
                if (listener != null) {
                    switchView();
                }
            }
        });
        header.findViewById(R.id.reminderpicker_button_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSavePressed(mType, mTime, mValue, mMinutesAdapter.getCurrent());
                }
            }
        });
        // Fills the header from mType and the adapter's current index before any wheel movement.
        resetDisplayDate();
    }

    private enum StateDates {
        PRESETS,
        CUSTOM_HOUR,
        CUSTOM_MINUTE,
        CUSTOM_DAY
    }

    /**
     * Read and written by both inner adapters; DatesAdapter's constructor overwrites it with the
     * state it is built for.
     */
    private StateDates mState = StateDates.PRESETS;

    /**
     * Callers set mState to CUSTOM_MINUTE first, so the minutes unit is what the new adapter and
     * the first middle button show.
     */
    private void initCustom(Context context, long initialTime, Reminder.ReminderType initialType) {
        mTime = initialTime;
        mContext = context;
        mType = initialType;
        this.removeAllViews();
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.BOTTOM);
        LayoutInflater inflater = LayoutInflater.from(context);
        header = inflater.inflate(R.layout.reminder_picker_top_custom, null);
        date = (TextView) header.findViewById(R.id.reminderpicker_date);
        type = (TextView) header.findViewById(R.id.reminderpicker_type);
        this.addView(header, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        middle = inflater.inflate(R.layout.reminder_picker_mid_custom, null);
        // Index 0 marks the minutes button selected to match the CUSTOM_MINUTE state set by the
        // callers.
        mMiddleAdapter = new MiddleAdapter(0, middle.findViewById(R.id.reminderpricker_type_custom_0),
                middle.findViewById(R.id.reminderpricker_type_custom_1),
                middle.findViewById(R.id.reminderpricker_type_custom_2));
        this.addView(middle, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mMinutesAdapter = new DatesAdapter(context, mState);
        bottom = new HorizontalPickerView(context);
        bottom.setWidthFix(mContext.getResources().getDimensionPixelSize(R.dimen.width_fix_custom));
        bottom.setAdapter(mMinutesAdapter);
        // The wheel starts on the first entry; onItemSelected(0) below takes its time at once, so
        // a save before the wheel settles stores what it shows.
        bottom.selectItem(0);
        bottom.setItemSelectedListener(this);
        bottom.setBackgroundColor(Color.WHITE);
        this.addView(bottom, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.findViewById(R.id.reminderpicker_button_switch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    switchView();
                }
            }
        });
        header.findViewById(R.id.reminderpicker_button_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // mType is whatever was chosen in presets mode, since custom mode's buttons
                    // change the unit and not the type.
                    listener.onSavePressed(mType, mTime, mValue, mMinutesAdapter.getCurrent());
                }
            }
        });
        onItemSelected(0);
    }

    private void resetDisplayDate() {
        type.setText(mType.toString(getContext()));
        // The label comes from the stored index, not mTime, so after setTime the header shows the
        // chosen entry's label.
        mValue = mMinutesAdapter.getItem(mMinutesAdapter.current);
        date.setText(mValue);
    }

    /*
    * When scroll date
    * */
    @Override
    public void onItemSelected(int position) {
        // getItemValue wraps the index, e.g. in minutes mode position 2 gives 15 minutes and
        // position -1 gives the last entry.
        mTime = mMinutesAdapter.getItemValue(position);
        mMinutesAdapter.current = position;
        resetDisplayDate();
    }

    /*
    * When click outside dialog
    * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press above the header's top edge counts as outside the picker and is consumed; other
        // events go to LinearLayout.
        if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < header.getTop()) {
            listener.onTouchOutside();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /*
    * Enable custom preset
    * */
    public void setEnableCustom(boolean enabled){
        // Acts on the current header only; a later mode change rebuilds the header and reapplies
        // the purchase check in presets mode.
        header.findViewById(R.id.reminderpicker_button_switch).setEnabled(enabled);
    }

    public void enableEmailAndSms(boolean enable) {
        mEndableEmailAndSms = enable;
        // The flag is read while building the presets view, so the view is rebuilt to apply it.
        redrawView();
    }

    /*
    * Set callbacks
    * */
    public void setOnReminderSelectedListener(ReminderPickerListener listener) {
        this.listener = listener;
    }


    /*
    * Date Adapter for Horizontal Picker
    * */
    private class DatesAdapter implements HorizontalPickerView.PickerAdapter {

        private static final long MINUTE = 60 * 1000;
        private static final long HOUR = 60 * MINUTE;
        private static final long DAY = 24 * HOUR;
        private int current = 0;
        final long[] datesPreset;
        final long[] datesCustomM;
        final long[] datesCustomH;
        final long[] datesCustomD;
        final String[] valuesPreset;
        final String[] valuesCustomM;
        final String[] valuesCustomH;
        final String[] valuesCustomD;
        LayoutInflater inflater;

        /**
         * Only the arrays for the given state are filled; the rest stay null, so this adapter must
         * not be read under any other mState.
         */
        private DatesAdapter(Context context, StateDates state) {
            inflater = LayoutInflater.from(context);
            ReminderPickerView.this.mState = state;
            switch (state) {
                case PRESETS:
                    valuesPreset = context.getResources().getStringArray(R.array.reminderpicker_presets);
                    // The resource array must hold at least 13 labels for the fixed writes below;
                    // any extra entries keep offset 0.
                    datesPreset = new long[valuesPreset.length];
                    datesPreset[0] = 0;
                    datesPreset[1] = 5 * MINUTE;
                    datesPreset[2] = 10 * MINUTE;
                    datesPreset[3] = 15 * MINUTE;
                    datesPreset[4] = 30 * MINUTE;
                    datesPreset[5] = 45 * MINUTE;
                    datesPreset[6] = 1 * HOUR;
                    datesPreset[7] = 1 * HOUR + 30 * MINUTE;
                    datesPreset[8] = 2 * HOUR;
                    datesPreset[9] = 4 * HOUR;
                    datesPreset[10] = DAY;
                    datesPreset[11] = 2 * DAY;
                    datesPreset[12] = 7 * DAY;
                    valuesCustomM = null;
                    valuesCustomH = null;
                    valuesCustomD = null;
                    datesCustomM = null;
                    datesCustomH = null;
                    datesCustomD = null;
                    break;
                case CUSTOM_MINUTE:
                    valuesCustomM = context.getResources().getStringArray(R.array.reminderpicker_custom_minutes);
                    datesCustomM = new long[valuesCustomM.length];
                    for (int i = 0; i < valuesCustomM.length; i++) {
                        // Entry i is i+1 steps of five minutes, e.g. index 0 is 5 minutes and
                        // index 2 is 15 minutes.
                        datesCustomM[i] = 5 * MINUTE * (i + 1);
                    }
                    valuesPreset = null;
                    valuesCustomH = null;
                    valuesCustomD = null;
                    datesPreset = null;
                    datesCustomH = null;
                    datesCustomD = null;
                    break;
                case CUSTOM_HOUR:
                    valuesCustomH = context.getResources().getStringArray(R.array.reminderpicker_custom_hours);
                    datesCustomH = new long[valuesCustomH.length];
                    for (int i = 0; i < valuesCustomH.length; i++) {
                        // Entry i is i+1 hours, e.g. index 0 is 1 hour.
                        datesCustomH[i] = HOUR * (i + 1);
                    }
                    valuesPreset = null;
                    valuesCustomM = null;
                    valuesCustomD = null;
                    datesPreset = null;
                    datesCustomM = null;
                    datesCustomD = null;
                    break;
                case CUSTOM_DAY:
                    valuesCustomD = context.getResources().getStringArray(R.array.reminderpicker_custom_days);
                    datesCustomD = new long[valuesCustomD.length];
                    for (int i = 0; i < valuesCustomD.length; i++) {
                        // Entry i is i+1 days, e.g. index 2 is 3 days.
                        datesCustomD[i] = DAY * (i + 1);
                    }
                    valuesPreset = null;
                    valuesCustomM = null;
                    valuesCustomH = null;
                    datesPreset = null;
                    datesCustomM = null;
                    datesCustomH = null;
                    break;
                default:
                    valuesPreset = null;
                    valuesCustomM = null;
                    valuesCustomH = null;
                    valuesCustomD = null;
                    datesPreset = null;
                    datesCustomM = null;
                    datesCustomH = null;
                    datesCustomD = null;
                    break;
            }
        }

        @Override
        public View getView(int position) {
            TextView tv = (TextView) inflater.inflate(R.layout.datepicker_bottom_item, null);
            String value = getItem(position);
            tv.setText(value);
            return tv;
        }

        @Override
        public int getInitial() {
            return 0;
        }

        /**
         * Wraps the stored index into the array, e.g. -1 with 13 presets gives 12 and 16 gives 3.
         * It reads the outer mMinutesAdapter's index rather than this instance's.
         */
        public int getCurrent() {
            long[] values;
            switch (mState) {
                case PRESETS:
                    values = datesPreset;
                    break;
                case CUSTOM_DAY:
                    values = datesCustomD;
                    break;
                case CUSTOM_HOUR:
                    values = datesCustomH;
                    break;
                case CUSTOM_MINUTE:
                    values = datesCustomM;
                    break;
                default:
                    values = datesPreset;
            }
            int position = mMinutesAdapter.current;
            while (position < 0) {
                position += values.length;
            }
            return position % values.length;
        }

        /**
         * Returns the label at the wrapped index for the current mState, e.g. -1 with 13 presets
         * reads entry 12.
         */
        private String getItem(int pos) {
            int position = getFixedPosition(pos);
            String ret;
            switch (mState) {
                case PRESETS:
                    ret = valuesPreset[position];
                    break;
                case CUSTOM_DAY:
                    ret = valuesCustomD[position];
                    break;
                case CUSTOM_HOUR:
                    ret = valuesCustomH[position];
                    break;
                case CUSTOM_MINUTE:
                    ret = valuesCustomM[position];
                    break;
                default:
                    ret = "";
            }
            return ret;
        }

        private long getItemValue(int pos) {
            int position = getFixedPosition(pos);
            long ret;
            switch (mState) {
                case PRESETS:
                    ret = datesPreset[position];
                    break;
                case CUSTOM_DAY:
                    ret = datesCustomD[position];
                    break;
                case CUSTOM_HOUR:
                    ret = datesCustomH[position];
                    break;
                case CUSTOM_MINUTE:
                    ret = datesCustomM[position];
                    break;
                default:
                    ret = 0;
            }
            return ret;
        }

        /**
         * Maps any wheel index into the current array by adding the length to negatives, then
         * taking the remainder, e.g. -14 with 13 gives 12.
         */
        private int getFixedPosition(int pos) {
            int position = pos;
            int length;
            switch (mState) {
                case PRESETS:
                    length = datesPreset.length;
                    break;
                case CUSTOM_DAY:
                    length = datesCustomD.length;
                    break;
                case CUSTOM_HOUR:
                    length = datesCustomH.length;
                    break;
                case CUSTOM_MINUTE:
                    length = datesCustomM.length;
                    break;
                default:
                    length = 1;
            }
            while (position < 0) {
                position += length;
            }
            return position % length;
        }

        /**
         * Picks the first entry whose offset is at least time, or the last entry if none is, e.g.
         * 20 minutes in presets lands on 30 minutes and 10 days lands on 7 days. mTime keeps the
         * exact value given.
         */
        public void setTime(long time) {
            long[] values;
            switch (mState) {
                case PRESETS:
                    values = datesPreset;
                    break;
                case CUSTOM_DAY:
                    values = datesCustomD;
                    break;
                case CUSTOM_HOUR:
                    values = datesCustomH;
                    break;
                case CUSTOM_MINUTE:
                    values = datesCustomM;
                    break;
                default:
                    values = datesPreset;
            }
            int position = 0;
            for (int i = 0; i < values.length; i++) {
                position = i;
                if (values[i] >= time)
                    break;
            }
            mTime = time;
            mShowDefaultTime = true;
            mValue = getItem(position);
            // current is not set here; it changes only when the wheel reports a selection through
            // onItemSelected.
            bottom.selectItem(position);
        }
    }

    /**
     * Keeps exactly one of the middle row's buttons selected and turns a choice into a type change
     * in presets mode or a unit change in custom mode.
     */
    private class MiddleAdapter implements View.OnClickListener {

        private int selected = 0;
        private View[] views;

        private MiddleAdapter(int selected, View... views) {
            this.selected = selected;
            this.views = views;
            for (View view : views) {
                view.setOnClickListener(this);
            }
            // The initial selection is drawn without calling onItemSelected; the init methods do
            // that step themselves.
            getItem(selected).setSelected(true);
        }

        public int getCount() {
            return views.length;
        }

        public View getItem(int position) {
            return views[position];
        }

        public void onClick(View clicked) {
            // Clicks on the button that is already selected are ignored.
            if (!clicked.isSelected()) {
                // With email and SMS off in presets mode, any click reselects the first button, so
                // the type stays at ordinal 0.
                if (!mEndableEmailAndSms && mState == StateDates.PRESETS) {
                    for (int i = 0; i < getCount(); i++) {
                        View v = getItem(i);
                        if (i == 0) {
                            v.setSelected(true);
                            this.selected = i;
                            onItemSelected(i);
                        } else {
                            v.setSelected(false);
                        }
                    }
                } else {
                    for (int i = 0; i < getCount(); i++) {
                        View v = getItem(i);
                        if (v == clicked) {
                            v.setSelected(true);
                            this.selected = i;
                            onItemSelected(i);
                        } else {
                            v.setSelected(false);
                        }
                    }
                }
            }
        }

        private void onItemSelected(int index) {
            if (mState == StateDates.PRESETS) {
                // The button index is taken as the ReminderType ordinal.
                mType = Reminder.ReminderType.values()[index];
                if (mShowDefaultTime) {
                    long time = 0;
                    switch (mType) {
                        case ALERT:
                            // Each type reads its own stored offset; a missing setting gives 0,
                            // which setTime maps to the first preset.
                            time = CalendarApp.getInstance().getSettings().getLong("reminder_alert_time", 0);
                            break;
                        case EMAIL:
                            time = CalendarApp.getInstance().getSettings().getLong("reminder_email_time", 0);
                            break;
                        case SMS:
                            time = CalendarApp.getInstance().getSettings().getLong("reminder_sms_time", 0);
                            break;
                    }
                    mMinutesAdapter.setTime(time);
                }
                resetDisplayDate();
            } else {
                StateDates newState;
                switch (index) {
                    case 0:
                        newState = StateDates.CUSTOM_MINUTE;
                        break;
                    case 1:
                        newState = StateDates.CUSTOM_HOUR;
                        break;
                    case 2:
                        newState = StateDates.CUSTOM_DAY;
                        break;
                    default:
                        newState = StateDates.CUSTOM_MINUTE;
                }
                // A new adapter is built only when the unit actually changes; its constructor also
                // updates mState.
                if (newState != mState) {
                    mState = newState;
                    mMinutesAdapter = new DatesAdapter(mContext, mState);
                    bottom.setAdapter(mMinutesAdapter);
                }
            }
        }

    }
}
