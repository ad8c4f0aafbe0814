/*
 * Shows a month-by-month date picker made of three parts: a header with the chosen date and two
 * buttons, a swipeable pager of month grids, and a horizontal strip of month names kept in step
 * with the pager. The pager counts pages from PAGER_SHIFT, which is the month of the starting
 * date, and the strip counts from 0 at that same month, so strip position p matches pager page p +
 * PAGER_SHIFT. A tap on a day updates mYear/mMonth/mDay and the header text. The time and save
 * buttons pass those values to the DatePickerListener, and a press above the header is reported as
 * a touch outside.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class DatePickerView extends LinearLayout implements MonthView.DateClickListener,
        HorizontalPickerView.OnItemSelectListener, ViewPager.OnPageChangeListener{

    /**
     * Receives the save, switch and outside-touch callbacks; each call site checks it for null, so
     * the view also works without one.
     */
    private DatePickerListener listener;

    private ViewPager monthsPager;
    private HorizontalPickerView monthsPicker;

    private MonthViewAdapter pagerAdapter;
    private DatesAdapter monthsAdapter;
    private View header;
    private SimpleDateFormat dateFormat;
    private TextView date;

    /**
     * The chosen date; mMonth starts out 0-based as read from Calendar.MONTH, and all three are
     * passed unchanged to the listener.
     */
    private int mYear;
    private int mMonth;
    private int mDay;


    /**
     * Pager index of the starting month. Page i shows the month i - PAGER_SHIFT months from the
     * start, e.g. page 1003 is three months later, and page 0, 1000 months earlier, is the first
     * reachable page.
     */
    private static final int PAGER_SHIFT = 1000;

    public DatePickerView(Context context, long selectedDate) {
        super(context);

        init(context, selectedDate);
    }

    private void init(Context context, long selectedDate) {
        // Inflated without attaching so that init can wire it up first; it is added as the only
        // child at the end.
        View view = LayoutInflater.from(context).inflate(R.layout.month_keyboard_layout, this, false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedDate);
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);

        header = view.findViewById(R.id.datepicker_top);
        date = (TextView) header.findViewById(R.id.datepicker_date);

        // The context must be a FragmentActivity, because the pager's fragments live in its
        // support fragment manager.
        pagerAdapter = new MonthViewAdapter(((FragmentActivity)context).getSupportFragmentManager(), calendar.getTimeInMillis());
        monthsPager = ((ViewPager) view.findViewById(R.id.view_pager));
        // With saving off, the pager restores no saved page position and always opens on
        // PAGER_SHIFT.
        monthsPager.setSaveEnabled(false);
        monthsPager.setAdapter(pagerAdapter);
        monthsPager.setCurrentItem(PAGER_SHIFT, false);

        resetMonthViewSize();
        monthsAdapter = new DatesAdapter(context, mYear, mMonth);
        monthsPicker = (HorizontalPickerView) view.findViewById(R.id.datepicker_bottom);
        monthsPicker.setAdapter(monthsAdapter);
        monthsPicker.setBackgroundColor(Color.WHITE);
        // Strip position 0 is the starting month, matching pager page PAGER_SHIFT.
        monthsPicker.selectItem(0);

        // Both listeners are attached only after the initial pager and strip selections are made,
        // so those selections trigger no callbacks.
        monthsPager.setOnPageChangeListener(this);
        monthsPicker.setItemSelectedListener(this);

        resetDisplayDate();
        header.findViewById(R.id.datepicker_button_time).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onSwitchPressed(mYear, mMonth, mDay);
                }
            }
        });

        header.findViewById(R.id.datepicker_button_save).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onSavePressed(mYear, mMonth, mDay);
                    }
                }
        
                });

        ((MonthViewFragment)pagerAdapter.getItem(PAGER_SHIFT)).selectDay(mDay);
        addView(view);

    }

    /**
     * Formats the chosen date as dd.MM.yyyy. Calendar months are 0-based, so mMonth 2 with day 7
     * in 2015 shows "07.03.2015"; the time of day left over from now is not shown by this format.
     */
    private void resetDisplayDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(mYear, mMonth, mDay);
        date.setText(dateFormat.format(cal.getTime()));
    }

    @Override
    public void onDateClick(int year, int month, int day) {
        // Only the stored date and the header change here; the pager and strip are not moved.
        mYear = year;
        mMonth = month;
        mDay = day;
        resetDisplayDate();
    }

    @Override
    public void onDoubleDateClick(int year, int month, int day) {

    }

    @Override
    public void onLongDateClick(int year, int month, int day, Rect dateBounds) {

    }

    @Override
    public void onItemSelected(int position) {
        // Converts a strip position to a pager index, e.g. position 2 goes to page 1002, two
        // months after the start.
        int shiftedPosition = position + PAGER_SHIFT;
        if (monthsPager.getCurrentItem() != shiftedPosition){
            switchViewPagerTo(shiftedPosition);
        }
    }

    /**
     * Forward jumps go straight to the destination. Backward jumps step one page at a time with
     * the page-change listener removed, so onPageSelected does not push each intermediate month
     * back into the strip; the listener is restored once the pager reaches the destination.
     */
    private void switchViewPagerTo(int destination) {
        if (destination > monthsPager.getCurrentItem()){
            monthsPager.setCurrentItem(destination);
        } else {
            monthsPager.setOnPageChangeListener(null);
            while(destination < monthsPager.getCurrentItem()){
                monthsPager.setCurrentItem(monthsPager.getCurrentItem() - 1);
            }
            monthsPager.setOnPageChangeListener(this);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An ACTION_DOWN whose Y lies above the header's top counts as a tap outside the picker.
        // The event is consumed only when a listener is set; otherwise normal handling applies.
        if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < header.getTop()){
            listener.onTouchOutside();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Feeds the month strip. Position p is the month p months after the starting month, read from
     * a single shared Calendar that each method resets to startDate before adding months.
     */
    private class DatesAdapter implements HorizontalPickerView.PickerAdapter{

        LayoutInflater inflater;
        Locale currentLocale;
        Calendar calendar;

        private final long startDate;

        private DatesAdapter(Context context, int year, int month) {
            inflater = LayoutInflater.from(context);
            currentLocale = context.getResources().getConfiguration().locale;
            calendar = Calendar.getInstance();
            // Anchored on day 5 at midnight, a day that every month has; e.g. starting in March
            // 2015, position 11 gives February 2016.
            calendar.set(year, month, 5, 0, 0, 0);
            startDate = calendar.getTimeInMillis();
        }

        @Override
        public View getView(int position) {
            calendar.setTimeInMillis(startDate);
            calendar.add(Calendar.MONTH, position);
            // Inflated with no parent; the picker decides where the view goes.
            TextView textView = (TextView) inflater.inflate(R.layout.datepicker_bottom_item, null);
            String displayMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, currentLocale);
            textView.setText(displayMonth);
            return textView;
        }

        @Override
        public int getInitial() {
            // Position 0, the starting month, is the initially selected item.
            return 0;
        }

        public int getYear(int pos){
            calendar.setTimeInMillis(startDate);
            calendar.add(Calendar.MONTH, pos);
            return calendar.get(Calendar.YEAR);
        }

        public int getMonth(int pos){
            calendar.setTimeInMillis(startDate);
            calendar.add(Calendar.MONTH, pos);
            return calendar.get(Calendar.MONTH);
        }
    }

    /**
     * Supplies one MonthViewFragment per pager page. Fragments are cached in items, so repeated
     * getItem calls for an index return the same instance, which lets selectDay reach the fragment
     * actually on screen.
     */
    private class MonthViewAdapter extends FragmentPagerAdapter{

        private HashMap<Integer, MonthViewFragment> items = new HashMap<Integer, MonthViewFragment>();

        private Calendar calendar = Calendar.getInstance();

        /**
         * The starting date in millis; getTime moves it by whole months.
         */
        private long startDate;


        public MonthViewAdapter(FragmentManager fragmentManager, long startDate){
            super(fragmentManager);
            this.startDate = startDate;
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE makes the pager drop and recreate every page whenever the adapter
            // reports a data change.
            return FragmentPagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment;
            if (items.containsKey(index)){
                fragment = items.get(index);
            } else {
                MonthViewFragment monthViewFragment = new MonthViewFragment(getTime(index), DatePickerView.this);
                fragment = monthViewFragment;
                items.put(index, monthViewFragment);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the cache entry means a later getItem for this index builds a new fragment.
            items.remove(position);
            // Removed, not only detached: the page made again for this index is a new fragment
            // under a new tag, so a detached one would stay in the manager for good.
            ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
        }

        @Override
        public long getItemId(int position) {
            // The fragment's hash serves as its ID. FragmentPagerAdapter tags fragments with this
            // ID, so each new instance gets its own tag instead of being matched to an older
            // fragment stored under the same index.
            Fragment fragment = getItem(position);
            return fragment == null ? 0 : fragment.hashCode();
        }

        @Override
        public int getCount() {
            // An effectively unbounded count lets the user page forward without limit; backward
            // paging stops at page 0.
            return Integer.MAX_VALUE;
        }

        public long getTime(int index){
            // Returns the start date moved by index - PAGER_SHIFT months, e.g. index 998 gives two
            // months before the start.
            calendar.setTimeInMillis(startDate);
            calendar.add(Calendar.MONTH, index - PAGER_SHIFT);
            return calendar.getTimeInMillis();
        }

    }

    /**
     * Shows one month grid. It keeps the month and the chosen day itself, so they can be applied
     * when its view is created later, and it forwards day clicks to the listener given at
     * construction.
     */
    public static class MonthViewFragment extends Fragment {

        private long mDate;

        private MonthView mMonthView;

        /**
         * Day to highlight; -1 means none.
         */
        private int day = -1;

        private final MonthView.DateClickListener listener;

        private MonthViewFragment (long date, MonthView.DateClickListener listener){
            mDate = formatDate(date);
            this.listener = listener;
        }

        /**
         * For the fragment manager, which re-creates the pages after the activity is recreated.
         */
        public MonthViewFragment() {
            // This leaves mDate at the month that holds time 0 and sets no click listener.
            this(0, null);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds a new MonthView on each call, applying the stored month, the highlight
            // colour, the selected day and the listener.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mDate);
            mMonthView = new MonthView(inflater.getContext());
            mMonthView.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            mMonthView.setSelectedDateColor(getActivity().getResources().getColor(R.color.months_bg_selected_datepicker));
            mMonthView.selectDay(day);
            mMonthView.setOnDateClickListener(listener);
            return mMonthView;
        }

        /**
         * Moves the time to the first day of its month and zeroes the minutes, seconds and
         * milliseconds; onCreateView reads only the year and month.
         */
        private long formatDate(long date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        }

        /**
         * Stores the day for a view not yet built and also updates the live view if there is one.
         */
        public void selectDay(int day){
            this.day = day;
            if (mMonthView != null) {
                mMonthView.selectDay(day);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Converts back to a strip position. The strip and day highlight are updated only when the
        // strip does not already show this month, as after a swipe.
        position -= PAGER_SHIFT;
        if (monthsPicker.getSelectedItem() != position) {
            monthsPicker.selectItem(position);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(pagerAdapter.getTime(position + PAGER_SHIFT));
            int newYear = cal.get(Calendar.YEAR);
            int newMonth = cal.get(Calendar.MONTH);
            // The chosen day is highlighted only on the month it belongs to; on any other month
            // the highlight is cleared with -1.
            if (mYear == newYear  && mMonth == newMonth){
                ((MonthViewFragment) pagerAdapter.getItem(position + PAGER_SHIFT)).selectDay(mDay);
            } else {
                ((MonthViewFragment) pagerAdapter.getItem(position + PAGER_SHIFT)).selectDay(-1);
            }

        }
    }

    /**
     * Sets the pager height from MonthView.measureMaxHeight for the current screen width; if that
     * call throws, the pager keeps the height from its layout.
     */
    private void resetMonthViewSize() {
        try{
            int height = MonthView.measureMaxHeight(true, getScreenWidth(getContext()));
            monthsPager.getLayoutParams().height = height;
        } catch (Exception e){
        }
    }

    private int getScreenWidth(Context context) {
        int screenWidth;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getSize exists only from API 13 (HONEYCOMB_MR2); older devices use the
        // deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }else{
            screenWidth = display.getWidth();
        }
        return screenWidth;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Callbacks to the host. The date is passed as the year, the month as held in mMonth, and the
     * day of the month.
     */
    public static interface DatePickerListener{
        public void onTouchOutside();
        public void onSavePressed(int year, int month, int day);
        public void onSwitchPressed(int year, int month, int day);
    }

    /**
     * Enables or disables the header's time button, which triggers onSwitchPressed.
     */
    public void enableSwitch(boolean enabled){
        View switchButton = header.findViewById(R.id.datepicker_button_time);
        switchButton.setEnabled(enabled);
    }

    public void setOnDateSelectedListener(DatePickerListener listener){
        this.listener = listener;
    }
}
