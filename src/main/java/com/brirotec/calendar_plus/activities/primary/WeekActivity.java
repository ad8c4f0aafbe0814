/*
 * Shows weeks in a swipeable pager of WeeksFragment pages above a horizontal picker of week
 * ranges, and keeps the two in step. Pager page PAGER_SHIFT and picker item 0 both stand for the
 * week holding mCurrentDate when the adapters were built, so each listener converts by adding or
 * subtracting the shift. Both adapters and setDateText use the one calendar field as scratch
 * space, so it must exist before initViews runs. A changed first-day-of-week setting found in
 * onResume rebuilds both adapters.
 */
package com.brirotec.calendar_plus.activities.primary;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.custom_view.DragAndDropViewPager;
import com.brirotec.calendar_plus.custom_view.HorizontalPickerView;
import com.brirotec.calendar_plus.fragments.WeeksFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class WeekActivity extends BaseActivity implements ViewPager.OnPageChangeListener, HorizontalPickerView.OnItemSelectListener{
    private WeekViewAdapter mWeeksAdapter;
    private HorizontalPickerView mWeeksPicker;
    private DatesAdapter mDatesAdapter;
    private DragAndDropViewPager mWeeksPager;

    /**
     * Pager page of the starting week; with an unbounded page count this leaves 1000 weeks
     * reachable backwards.
     */
    private static final int PAGER_SHIFT = 1000;
    private TextView mDateText;
    private TextView mDateText2;
    private int mFirstDayOfWeek = Calendar.MONDAY ;
    /**
     * Scratch Calendar shared by setDateText and both adapters; each sets a date before reading
     * it, so nothing may rely on its contents between calls.
     */
    private Calendar calendar;
    private SimpleDateFormat dateFormat1;
    private SimpleDateFormat dateFormat2;
    private SimpleDateFormat dateFormat3;

    private static final String DATE1_FORMAT = "MMM dd - ";

    private static final String DATE2_FORMAT = "MMM dd yyyy";

    private static final String DATE3_FORMAT = "w";

    public static final String EXTRA_START_DATE = "starting_week";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weeks);
        mFirstDayOfWeek = getFirstDayOfWeek();
        restoreCurrentDate();
        // When present, the intent extra replaces whatever mCurrentDate holds after
        // restoreCurrentDate.
        if (getIntent() != null){
            if (getIntent().hasExtra(EXTRA_START_DATE)){
                mCurrentDate = getIntent().getLongExtra(EXTRA_START_DATE, System.currentTimeMillis());
            }
        }
        // Created before initViews because both adapter constructors write to it.
        calendar = Calendar.getInstance();
        dateFormat1 = new SimpleDateFormat(DATE1_FORMAT);
        dateFormat2 = new SimpleDateFormat(DATE2_FORMAT);
        dateFormat3 = new SimpleDateFormat(DATE3_FORMAT);

        mDateText = (TextView)findViewById(R.id.weeks_state);
        mDateText2 = (TextView)findViewById(R.id.weeks_state2);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both adapters are anchored to a week start taken from mFirstDayOfWeek, so a changed setting
        // means rebuilding them.
        int newDay = getFirstDayOfWeek();
        if (mFirstDayOfWeek != newDay){
            mFirstDayOfWeek = newDay;
            initViews();
        }
        // When BaseActivity reports that a refresh is needed, the picker jumps to the week holding
        // now, counted in weeks from its start week.
        if (isRefreshStateNeeded()) {
        	mWeeksPicker.selectItem(mDatesAdapter.getPositionDiff(System.currentTimeMillis()));
        }
    }

    private void initViews(){
        mWeeksPager = (DragAndDropViewPager) findViewById(R.id.weeks_pager);
        mWeeksAdapter = new WeekViewAdapter(getSupportFragmentManager(), mCurrentDate);
        mWeeksPager.mPager.setAdapter(mWeeksAdapter);
        // Set before the page listener is attached, so this jump does not run onPageSelected.
        mWeeksPager.mPager.setCurrentItem(PAGER_SHIFT);
        mWeeksPicker = (HorizontalPickerView) findViewById(R.id.weeks_chooser);
        mDatesAdapter = new DatesAdapter(this, mCurrentDate);
        mWeeksPicker.setAdapter(mDatesAdapter);
        mWeeksPager.mPager.setOnPageChangeListener(this);
        mWeeksPicker.setItemSelectedListener(this);

        mWeeksPicker.selectItem(0);
        // Replaces the raw start time with the first day of its week, which setDateText then
        // shows.
        mCurrentDate = mWeeksAdapter.getTime(PAGER_SHIFT);

        setDateText();
    }

    /**
     * get the first day of week which user set, 2 is Monday
     */
    private int getFirstDayOfWeek(){
        // Setting 0 takes today's weekday, 2 gives Saturday, 3 gives Sunday, and any other value
        // gives Monday.
        int weekStartDay = Calendar.MONDAY;
        final int day = CalendarApp.getInstance().getSettings().getInt("week_activity_first_day", 0);
        switch (day){
            case 0:
                Calendar calendar = Calendar.getInstance();
                weekStartDay = calendar.get(Calendar.DAY_OF_WEEK);
                break;
            case 2:
                weekStartDay = Calendar.SATURDAY;
                break;
            case 3:
                weekStartDay = Calendar.SUNDAY;
                break;
        }
        return weekStartDay;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The check skips a selection the picker already shows, so the two listeners do not bounce
        // the change back and forth.
        mCurrentDate = mWeeksAdapter.getTime(position);
        setDateText();
        int next = position - PAGER_SHIFT;
        if (mWeeksPicker.getSelectedItem() != next) {
            mWeeksPicker.selectItem(next);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onItemSelected(int position) {
        int next = position + PAGER_SHIFT;
        if (mWeeksPager.mPager.getCurrentItem() != next) {
            switchViewPagerTo(next);
            // mCurrentDate is set here because a backwards jump runs with the page listener
            // detached.
            mCurrentDate = mWeeksAdapter.getTime(next);
            setDateText();
        }
    }

    private void switchViewPagerTo(int position){
        // Backward jumps detach the listener and step one page at a time, so the intermediate
        // pages never reach onPageSelected or move the picker; for example, going from 1005 to
        // 1002 takes three steps.
        if (position > mWeeksPager.mPager.getCurrentItem()){
            mWeeksPager.mPager.setCurrentItem(position);
        } else {
            mWeeksPager.mPager.setOnPageChangeListener(null);
            while (position < mWeeksPager.mPager.getCurrentItem()){
                mWeeksPager.mPager.setCurrentItem(mWeeksPager.mPager.getCurrentItem() - 1);
            }
            mWeeksPager.mPager.setOnPageChangeListener(this);
        }
    }

    private void setDateText(){
        // Mutates the shared calendar. For a week starting Mar 04 2024 the text is "Mar 04 - Mar
        // 10 2024" and " (week 10)". The week number follows the default locale's rules.
        calendar.setTimeInMillis(mCurrentDate);
        final String date1 = dateFormat1.format(calendar.getTime());
        final String date3 =" (week " + dateFormat3.format(calendar.getTime())+ ")";
        // end of the displayed range, the week's last day (as in the picker)
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        final String date2 = dateFormat2.format(calendar.getTime());
        mDateText.setText(date1 + date2);
        mDateText2.setText(date3);
    }

    private class WeekViewAdapter extends FragmentPagerAdapter {
        /**
         * Fragment cache keyed by pager position; getItem requeries a cached entry instead of
         * building a new fragment.
         */
        private HashMap<Integer, WeeksFragment> items = new HashMap<Integer, WeeksFragment>();
        private int startYear;
        private int startMonth;
        private int startDay;

        public WeekViewAdapter(FragmentManager fm, long startTime) {
            super(fm);
            //  初始化为第一天
            calendar.setTimeInMillis(startTime);
            // For example, a start of Wed 6 Mar 2024 with Monday gives Mon 4 Mar; with Saturday in
            // a Sunday-first locale, set gives Sat 9 Mar, which is later, so the anchor becomes
            // Sat 2 Mar.
            calendar.set(Calendar.DAY_OF_WEEK, mFirstDayOfWeek);
            if (calendar.getTimeInMillis() > startTime){
                // 如果 本周的第一天 在 当前日期 之后，往前推一周
                calendar.add(Calendar.DAY_OF_MONTH, -7);
            }
            startYear = calendar.get(Calendar.YEAR);
            startMonth = calendar.get(Calendar.MONTH);
            startDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        @Override
        public Fragment getItem(int position) {
            calendar.set(startYear, startMonth, startDay);
            // Moves the anchor by position − PAGER_SHIFT weeks: 1002 gives the start day plus 14
            // days, and 999 gives the week before.
            calendar.add(Calendar.WEEK_OF_MONTH, position - PAGER_SHIFT);
            WeeksFragment item;
            if (items.containsKey(position)){
                item = items.get(position);
                item.setDrugView(mWeeksPager);
                item.requery();
            } else {
                item = WeeksFragment.newInstance(calendar.getTimeInMillis());
                item.setDrugView(mWeeksPager);
                items.put(position, item);
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (items.size() >= 10){
                // only release pages once at least 10 are cached
                items.remove(position);
                // Only here does the superclass detach the page's fragment; smaller caches keep
                // every fragment attached.
                super.destroyItem(container, position, object);
            }
        }

        @Override
        public long getItemId(int position) {
            // Goes through getItem, so a cached page is requeried; the ID is the fragment's
            // identity hash and stays fixed while the fragment is cached.
            return getItem(position).hashCode();
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        public long getTime(int position){
            // Same week arithmetic as getItem, without building a fragment; returns the week's
            // first day in milliseconds.
            calendar.set(startYear, startMonth, startDay);
            calendar.add(Calendar.WEEK_OF_MONTH, position - PAGER_SHIFT);
            return calendar.getTimeInMillis();
        }
    }

    private class DatesAdapter implements HorizontalPickerView.PickerAdapter{
        LayoutInflater inflater;
        Locale currentLocale;

        private int startYear;
        private int startMonth;
        private int startDay;

        private DatesAdapter(Context context, long startTime){
            inflater  = LayoutInflater.from(context);
            currentLocale = context.getResources().getConfiguration().locale;
            calendar.setTimeInMillis(startTime);
            calendar.set(Calendar.DAY_OF_WEEK, mFirstDayOfWeek);
            if (calendar.getTimeInMillis() > startTime){
                // 如果 本周的第一天 在 当前日期 之后，往前推一周
                calendar.add(Calendar.DAY_OF_MONTH, -7);
            }
            startYear = calendar.get(Calendar.YEAR);
            startMonth = calendar.get(Calendar.MONTH);
            startDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        @Override
        public View getView(int position) {
            // Item n covers the week n weeks after the anchor; the label shows only days of the
            // month, so 26 Feb to 3 Mar reads "26-3".
            calendar.set(startYear, startMonth, startDay);
            calendar.add(Calendar.DAY_OF_MONTH, position * 7);
            TextView view = (TextView) inflater.inflate(R.layout.datepicker_bottom_item, null);
            int start = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.add(Calendar.DAY_OF_MONTH, 6);
            int end = calendar.get(Calendar.DAY_OF_MONTH);
            String text = start + "-" + end;
            view.setText(text);
            return view;
        }

        @Override
        public int getInitial() {
            // Item 0 is the anchor week, matching pager page PAGER_SHIFT.
            return 0;
        }

        public int getPositionDiff(long time){
        	Calendar cal = Calendar.getInstance();
        	cal.setTimeInMillis(time);
        	cal.set(Calendar.DAY_OF_WEEK, mFirstDayOfWeek);
            if (cal.getTimeInMillis() > time){
                // 如果 本周的第一天 在 当前日期 之后，往前推一周
            	cal.add(Calendar.DAY_OF_MONTH, -7);
            }
            long t1 = cal.getTimeInMillis();
            // Setting only year, month and day keeps t1's time of day, so the gap is whole days.
            // For example, anchor Mon 4 Mar 2024 and Wed 20 Mar give a week start of Mon 18 Mar, a
            // gap of 14 days and a result of 2; earlier dates give negative values.
            cal.set(startYear, startMonth, startDay);
            long t2 = cal.getTimeInMillis();
            // rounded so that a daylight saving shift does not lose a week
            return (int) Math.round((t1 - t2) / (double) (7 * DateUtils.DAY_IN_MILLIS));
        }
    }
}
