/*
 * Shows months in a pager that is effectively endless, kept in step with a horizontal month picker
 * beneath it. The current page's month is shown as "MMMM yyyy" text above. Both adapters are
 * anchored to mCurrentDate as it stands in onCreate. Pager position p maps to the anchor shifted
 * by p - PAGER_SHIFT months, and picker offset k maps to the anchor plus k months. onPageSelected
 * and onItemSelected each update the other widget, but only when its position differs, which stops
 * the two from calling each other in a loop. One Calendar field is shared as scratch by the
 * activity and both adapters.
 */
package com.brirotec.calendar_plus.activities.primary;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.custom_view.HorizontalPickerView;
import com.brirotec.calendar_plus.fragments.MonthsFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MonthActivity extends BaseActivity implements ViewPager.OnPageChangeListener, HorizontalPickerView.OnItemSelectListener {

    private static final String DATE_FORMAT = "MMMM yyyy";
    public static final String EXTRA_DATE = "extra_date";

    /**
     * Pager position of the anchor month. Position 0 is 1000 months earlier, and paging forward is
     * limited only by getCount.
     */
    private static final int PAGER_SHIFT = 1000;
    private ViewPager mMonthsPager;
    private TextView mDateText;
    /**
     * Scratch calendar shared with both adapters. Every user sets its time before reading it.
     */
    Calendar calendar;
    private SimpleDateFormat dateFormat;
    private MonthViewAdapter mMonthsAdapter;

    private DatesAdapter mDatesAdapter;
    private HorizontalPickerView mMonthsPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_months);

        restoreCurrentDate();

        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat(DATE_FORMAT);

        // A date in the launching intent overrides the restored one, and it becomes the anchor for
        // both adapters.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_DATE)) {
            mCurrentDate = getIntent().getLongExtra(EXTRA_DATE, System.currentTimeMillis());
        }

        mDateText = (TextView) findViewById(R.id.months_state);
        mMonthsPager = (ViewPager) findViewById(R.id.months_pager);
        mMonthsAdapter = new MonthViewAdapter(getSupportFragmentManager(), mCurrentDate);
        mMonthsPager.setAdapter(mMonthsAdapter);
        mMonthsPager.setCurrentItem(PAGER_SHIFT);
        mMonthsPicker = (HorizontalPickerView) findViewById(R.id.months_chooser);
        mDatesAdapter = new DatesAdapter(this, mCurrentDate);
        mMonthsPicker.setAdapter(mDatesAdapter);
        // The listeners are attached after the initial setCurrentItem, so that first positioning
        // does not reach onPageSelected.
        mMonthsPager.setOnPageChangeListener(this);
        mMonthsPicker.setItemSelectedListener(this);
        setDateText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picker offsets are relative to the anchor. A needed refresh selects the anchor itself
        // (offset 0). Otherwise the offset of mCurrentDate is computed. For example, with the
        // anchor in November and the current date in February of the next year, diff = -12 + (10 -
        // 1) = -3, so offset 3 is selected.
        if (isRefreshStateNeeded()) {
            mMonthsPicker.selectItem(0);
        } else {
            int diff = mDatesAdapter.getPositionDiff(mCurrentDate);
            mMonthsPicker.selectItem(-diff);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mCurrentDate = mMonthsAdapter.getTime(position);
        setDateText();
        // Converts the pager position into a picker offset. The check skips reselecting the item
        // already shown.
        int selected = position - PAGER_SHIFT;
        if (mMonthsPicker.getSelectedItem() != selected) {
            mMonthsPicker.selectItem(selected);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onItemSelected(int position) {
        int index = position + PAGER_SHIFT;
        // Same guard from the picker side, so a pager change that moved the picker does not drive
        // the pager again.
        if (mMonthsPager.getCurrentItem() != index) {
            switchViewPagerTo(index);
            // Set here because a backward switch runs with the page listener removed, so
            // onPageSelected does not update the date.
            mCurrentDate = mMonthsAdapter.getTime(index);
            setDateText();
        }
    }

    private void switchViewPagerTo(int index) {
        // A forward move is one jump. A backward move steps one page at a time with the listener
        // removed, so the pages in between do not change mCurrentDate or the picker. The listener
        // is then restored.
        if (index > mMonthsPager.getCurrentItem()) {
            mMonthsPager.setCurrentItem(index);
        } else {
            mMonthsPager.setOnPageChangeListener(null);
            while (index < mMonthsPager.getCurrentItem()) {
                mMonthsPager.setCurrentItem(mMonthsPager.getCurrentItem() - 1);
            }
            mMonthsPager.setOnPageChangeListener(this);
        }
    }
    /**
     * Picker item i is labeled with the short localized name of the month that is i months after
     * the anchor.
     */
    private class DatesAdapter implements HorizontalPickerView.PickerAdapter {
        LayoutInflater inflater;
        Locale currentLocale;
        private final long startDate;

        private DatesAdapter(Context ctx, long time) {
            inflater = LayoutInflater.from(ctx);
            currentLocale = ctx.getResources().getConfiguration().locale;
            startDate = time;
        }

        @Override
        public View getView(int i) {
            // Calendar.add clamps the day of month. An anchor on the 31st plus one month lands on
            // the last day of a shorter month, so the month name is still correct.
            calendar.setTimeInMillis(startDate);
            calendar.add(Calendar.MONTH, i);
            TextView tv = (TextView) inflater.inflate(R.layout.datepicker_bottom_item, null);
            String value = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, currentLocale);
            tv.setText(value);
            return tv;

        }

        @Override
        public int getInitial() {
            calendar.setTimeInMillis(startDate);
            return calendar.get(Calendar.MONTH);
        }

        public int getPositionDiff(long date) {
            // Uses a local calendar so the shared one is left untouched. The result is the anchor
            // minus the date in months, which is negative when the date is later.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.startDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            calendar.setTimeInMillis(date);
            return (year - calendar.get(Calendar.YEAR)) * 12 + (month - calendar.get(Calendar.MONTH));
        }
    }

    private class MonthViewAdapter extends FragmentPagerAdapter {

        private long startDate;
        /**
         * Caches fragments by pager position, so getItem returns the same fragment for a position
         * it has already built.
         */
        private HashMap<Integer, MonthsFragment> items = new HashMap<Integer, MonthsFragment>();

        public MonthViewAdapter(FragmentManager fm, long start) {
            super(fm);
            startDate = start;
        }

        @Override
        public Fragment getItem(int i) {
            // The month is computed before the cache lookup, but it is used only when a new
            // fragment is created.
            calendar.setTimeInMillis(startDate);
            calendar.add(Calendar.MONTH, i - PAGER_SHIFT);
            MonthsFragment fragment;
            if (items.containsKey(i)) {
                fragment = items.get(i);
            } else {
                fragment = MonthsFragment.newInstance(calendar.getTimeInMillis());
                items.put(i, fragment);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are released only while ten or more fragments are cached. Below that, neither
            // the map entry nor the fragment is removed, so revisiting a page reuses it.
            if (items.size() >= 10) {
                items.remove(position);
                super.destroyItem(container, position, object);
            }
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so fragment identity follows pager positions.
            return position;
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        /**
         * Uses the same arithmetic as getItem, so the returned time is the month shown at that
         * index.
         */
        public long getTime(int index) {
            calendar.setTimeInMillis(startDate);
            calendar.add(Calendar.MONTH, index - PAGER_SHIFT);
            return calendar.getTimeInMillis();
        }
    }

    /**
     * Writes the month of mCurrentDate in "MMMM yyyy" form using the default locale.
     */
    private void setDateText() {
        calendar.setTimeInMillis(mCurrentDate);
        mDateText.setText(dateFormat.format(calendar.getTime()));
    }
}
