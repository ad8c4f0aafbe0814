/*
 * Shows a day's events one page per day in a pager, linked in both directions to a horizontal
 * strip of day numbers. Both adapters are anchored to one start date: pager position PAGER_SHIFT
 * and picker item 0 are that date, so pager position p matches picker item p - PAGER_SHIFT.
 * Swiping reaches the picker through onPageSelected, and picking reaches the pager through
 * onItemSelected. Both update mCurrentDate and the header text. rebuildDayAdapter re-anchors both
 * adapters to a new day.
 */
package com.brirotec.calendar_plus.activities.primary;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.custom_view.HorizontalPickerView;
import com.brirotec.calendar_plus.custom_view.day_view.DaysDragAndDropViewPager;
import com.brirotec.calendar_plus.fragments.DaysFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class DayActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        HorizontalPickerView.OnItemSelectListener {

  /**
   * When present, this extra overrides the day restored from the tab intent.
   */
  public static final String EXTRA_START_DATE = "extra_day_long";
  /**
   * Pager position of the start date. Positions cannot go below 0, so the user can swipe back at
   * most this many days, while forward paging is bounded only by getCount.
   */
  private static final int PAGER_SHIFT = 1000;
  /**
   * The trailing comma and space separate the date from the weekday shown in the second text view.
   */
  private static final String DATE_FORMAT1 = "dd MMMM yyyy, ";

  public DaysDragAndDropViewPager mDrugDaysPager;
  /**
   * The inner pager of mDrugDaysPager, through which all paging and adapter changes go.
   */
  public ViewPager mDaysPager;
  private DayViewAdapter mDaysAdapter;
  private DatesAdapter mDatesAdapter;
  private HorizontalPickerView mDaysPicker;
  private TextView mDateText1;
  private TextView mDateText2;
  private SimpleDateFormat dateFormat1;
  private Locale currentLocale;
  private RelativeLayout dragZone;
  private OnChangePagesListener changePagesListener;

  private View tabs;
  private View title;

  public interface OnChangePagesListener {
    public void OnChangePages(boolean isFullScreen);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_days);
    currentLocale = getResources().getConfiguration().locale;
    // Must run before mCurrentDate is read below.
    restoreCurrentDate();
    if (getIntent() != null && getIntent().hasExtra(EXTRA_START_DATE)) {
      mCurrentDate = getIntent().getLongExtra(EXTRA_START_DATE, System.currentTimeMillis());
    }
    // Formats with the default locale, while the weekday text uses the configuration locale.
    dateFormat1 = new SimpleDateFormat(DATE_FORMAT1);
    mDateText1 = (TextView) findViewById(R.id.days_state1);
    mDateText2 = (TextView) findViewById(R.id.days_state2);
    dragZone = (RelativeLayout) findViewById(R.id.drugZone);
    mDrugDaysPager = (DaysDragAndDropViewPager) findViewById(R.id.days_pager);
    mDaysPager = mDrugDaysPager.mPager;
    mDaysAdapter = new DayViewAdapter(getSupportFragmentManager(), mCurrentDate);
    mDaysPager.setAdapter(mDaysAdapter);
    // Opens on the start date.
    mDaysPager.setCurrentItem(PAGER_SHIFT);
    // Without a saved page index, a recreated screen starts again at PAGER_SHIFT, matching the
    // adapters just built from mCurrentDate.
    mDaysPager.setSaveEnabled(false);
    mDaysPicker = (HorizontalPickerView) findViewById(R.id.days_chooser);
    mDatesAdapter = new DatesAdapter(this, mCurrentDate);
    mDaysPicker.setAdapter(mDatesAdapter);
    tabs = findViewById(R.id.tabs);
    title = findViewById(R.id.title);
    // Listeners are attached only after the initial setCurrentItem, so that first move does not
    // call onPageSelected.
    mDaysPager.setOnPageChangeListener(this);
    mDaysPicker.setItemSelectedListener(this);
    mDaysPicker.selectItem(0);
    setDateText();
  }


  /**
   * Moves the caller's Calendar by shift days in place, then anchors both adapters at midnight of
   * the new day. Calendar is lenient by default, so day 30 plus 3 rolls into the next month.
   * Picker item -shift is the day c held on entry. Example: with shift 3, the new anchor is three
   * days later and item -3 is the original day.
   */
  public void rebuildDayAdapter(Calendar c, int shift) {
    c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + shift);
    long newStartDate = startOfDay(c.getTimeInMillis());
    mDaysAdapter = new DayViewAdapter(getSupportFragmentManager(), newStartDate);
    mDaysPager.setAdapter(mDaysAdapter);
    mDaysPager.setOffscreenPageLimit(1);
    mDatesAdapter = new DatesAdapter(this, newStartDate);
    mDaysPicker.setAdapter(mDatesAdapter);
    mDaysPicker.selectItem(-shift);
    mDaysPager.postInvalidate();
  }

  /**
   * Midnight of the given instant in the default time zone.
   */
  private long startOfDay(long dateTime) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(dateTime);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }


  @Override
  protected void onResume() {
    super.onResume();
    if (isRefreshStateNeeded()) {
      // Returns the picker to item 0, the anchor date.
      mDaysPicker.selectItem(0);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {


  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {

    // Example: position 1003 is the start date plus 3 days, so curr is 3.
    mCurrentDate = mDaysAdapter.getTime(position);
    setDateText();
    int curr = position - PAGER_SHIFT;
    // Skipping an item that is already selected stops the picker and the pager from re-selecting
    // each other.
    if (mDaysPicker.getSelectedItem() == curr) return;
    else {
      mDaysPicker.selectItem(curr);
    }
  }


  /**
   * Pages are cached by position in items. A cached fragment is requeried when asked for again,
   * and destroyItem drops it from the cache. POSITION_NONE makes every page be rebuilt when the
   * data set changes.
   */
  private class DayViewAdapter extends FragmentPagerAdapter {

    private HashMap<Integer, DaysFragment> items = new HashMap<Integer, DaysFragment>();
    private long startDate;

    public DayViewAdapter(FragmentManager fm, long startDate) {
      super(fm);
      this.startDate = startDate;
    }

    @Override
    public Fragment getItem(int pos) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(startDate);
      // Adding DAY_OF_MONTH is the same shift as the DATE used in getTime.
      c.add(Calendar.DAY_OF_MONTH, pos - PAGER_SHIFT);
      DaysFragment fragment;

      if (items.containsKey(pos)) {
        fragment = items.get(pos);
        fragment.requery();
      } else {
        fragment = DaysFragment.newInstance(c.getTimeInMillis());
        items.put(pos, fragment);
      }
      return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      if (items.containsKey(position)) {
        items.remove(position);
      }

      super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

    /**
     * The page's day, so a page that comes back finds its detached fragment again by the tag made
     * from this id.
     */
    @Override
    public long getItemId(int pos) {
      return getTime(pos);
    }

    @Override
    public int getCount() {
      // Effectively endless paging forward.
      return Integer.MAX_VALUE;
    }

    /**
     * Keeps the time of day of startDate. That time is midnight only after rebuildDayAdapter,
     * because onCreate uses mCurrentDate as it stands.
     */
    public long getTime(int pos) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(startDate);
      c.add(Calendar.DATE, pos - PAGER_SHIFT);
      return c.getTimeInMillis();
    }
  }

  @Override
  public void onItemSelected(int position) {
    // Picker item i is pager position i + PAGER_SHIFT. If the pager is already there, nothing
    // changes.
    position += PAGER_SHIFT;
    if (mDaysPager.getCurrentItem() != position) {
      switchViewPagerTo(position);
      mCurrentDate = mDaysAdapter.getTime(position);
      setDateText();
    }
  }

  private void switchViewPagerTo(int pos) {
    // Moving forward takes one call. Moving back with the listener attached would run
    // onPageSelected for every day passed and re-select the picker each time.
    if (pos > mDaysPager.getCurrentItem()) {
      mDaysPager.setCurrentItem(pos); // it's smooth
    } else {
      // step back one page at a time without notifying the page listener
      mDaysPager.setOnPageChangeListener(null);
      while (pos < mDaysPager.getCurrentItem()) {
        mDaysPager.setCurrentItem(mDaysPager.getCurrentItem() - 1); // back
      }
      mDaysPager.setOnPageChangeListener(this);
    }
    ((DaysFragment) mDaysAdapter.getItem(mDaysPager.getCurrentItem())).invalidate();
  }

  /**
   * Writes the formatted date to the first line and the full weekday name, in the configuration
   * locale, to the second.
   */
  private void setDateText() {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(mCurrentDate);

    mDateText1.setText(dateFormat1.format(c.getTime()));
    mDateText2.setText(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, currentLocale));
  }


  /**
   * Item i is mStartDate plus i days and shows its day of month. Saturdays and Sundays use the
   * weekend color selector.
   */
  private class DatesAdapter implements HorizontalPickerView.PickerAdapter {
    private final long mStartDate;
    private ColorStateList mWeekendColor;
    LayoutInflater inflater;


    private DatesAdapter(Context context, long startDate) {
      inflater = LayoutInflater.from(context);
      mWeekendColor = context.getResources().getColorStateList(R.color.text_color_weekend_selector);
      mStartDate = startDate;
    }

    @Override
    public View getView(int position) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(mStartDate);
      // position can be negative, for example after rebuildDayAdapter selects -shift. Calendar.add
      // handles the negative offset.
      c.add(Calendar.DATE, position);

      TextView tv = (TextView) inflater.inflate(R.layout.datepicker_bottom_item, null);
      int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
      if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
        tv.setTextColor(mWeekendColor);
      }
      String text = c.get(Calendar.DAY_OF_MONTH) + "";

      tv.setText(text);
      return tv;
    }

    @Override
    public int getInitial() {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(mStartDate);
      return c.get(Calendar.DAY_OF_MONTH);
    }

  }

  public void setOnChangePagesListener(OnChangePagesListener listener) {
    changePagesListener = listener;

  }
}
