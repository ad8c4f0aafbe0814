/*
 * Base for the calendar screens: it drops paid widgets when the widgets purchase is not active,
 * wires the tab bar that switches between list, day, week and month screens, and serves the
 * action-bar menu. Each screen keeps three dates (day, week, month) and mCurrentDate, the one it
 * shows. restoreCurrentDate reads them from the launching intent, and saveDates writes them into
 * the next intent with mCurrentDate in the screen's own slot. Each view therefore keeps its own
 * position across tab switches. Every switch starts the target with CLEAR_TOP and finishes the
 * current screen.
 */
package com.brirotec.calendar_plus.activities.primary;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.SearchActivity;
import com.brirotec.calendar_plus.activities.setting.SettingsActivity;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;
import com.brirotec.calendar_plus.widgets.CalendarDayWidget;

import java.util.Calendar;

public class BaseActivity extends FragmentActivity {

  /**
   * Intent extra keys for the day, week and month slots that restoreCurrentDate reads and
   * saveDates and startActivityForTime write.
   */
  private static final String EXTRA_CURRENT_DATE_DAY = "current_date_day";
  private static final String EXTRA_CURRENT_DATE_WEEK = "current_date_week";
  private static final String EXTRA_CURRENT_DATE_MONTH = "current_date_month";

  /**
   * The date this screen shows, copied from its own slot by restoreCurrentDate. The three fields
   * below pass through to the next screen unchanged. Until a subclass calls restoreCurrentDate,
   * all four are 0.
   */
  protected long mCurrentDate;
  protected long mCurrentDay;
  protected long mCurrentWeek;
  protected long mCurrentMonth;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This check runs on each creation of any screen built on this class.
    if (!PurchaseHelper.isActive(this, R.string.purchase_item_widgets)) {
      CalendarDayWidget.removePayedWidgets(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Tabs are set up here and not in onCreate, because subclasses call setContentView only after
    // super.onCreate returns, so the tab views do not exist yet there.
    setUpTabs();
  }

  protected void restoreCurrentDate() {
    // A missing extra defaults to now. On a fresh launch, all three slots and mCurrentDate hold
    // the current time.
    mCurrentDay = getIntent().getLongExtra(EXTRA_CURRENT_DATE_DAY, System.currentTimeMillis());
    mCurrentWeek = getIntent().getLongExtra(EXTRA_CURRENT_DATE_WEEK, System.currentTimeMillis());
    mCurrentMonth = getIntent().getLongExtra(EXTRA_CURRENT_DATE_MONTH, System.currentTimeMillis());
    if (this instanceof WeekActivity) {
      mCurrentDate = mCurrentWeek;
    } else if (this instanceof MonthActivity) {
      mCurrentDate = mCurrentMonth;
    } else {
      mCurrentDate = mCurrentDay;
    }
  }

  private void setUpTabs() {
    View tabsLayout = findViewById(R.id.tabs);
    // Screens whose layout has no view with id tabs get no tab handling.
    if (tabsLayout == null)
      return;

    View tabList = tabsLayout.findViewById(R.id.tab_list);
    View tabDay = tabsLayout.findViewById(R.id.tab_day);
    View tabWeek = tabsLayout.findViewById(R.id.tab_week);
    View tabMonth = tabsLayout.findViewById(R.id.tab_month);

    // The tab of the current screen is only marked selected and gets no listener, so tapping it
    // does nothing.
    if (this instanceof ListActivity) {
      tabList.setSelected(true);
    } else {
      tabList.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startListActivity();
        }
      });
    }
    if (this instanceof DayActivity) {
      tabDay.setSelected(true);
    } else {
      tabDay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startDayActivity();
        }
      });
    }
    if (this instanceof WeekActivity) {
      tabWeek.setSelected(true);
    } else {
      tabWeek.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startWeekActivity();
        }
      });
    }
    if (this instanceof MonthActivity) {
      tabMonth.setSelected(true);
    } else {
      tabMonth.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // These are the same steps as startListActivity and the other start methods, inlined for
          // the month tab.
          Intent intent = new Intent(BaseActivity.this, MonthActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
          saveDates(intent);
          startActivity(intent);
          finish();
        }
      });
    }

  }

  public void startListActivity() {
    Intent intent = new Intent(BaseActivity.this, ListActivity.class);
    // CLEAR_TOP brings an existing instance of the target to the front and removes the activities
    // above it. finish() removes this screen as well, so Back does not return to it.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    saveDates(intent);
    startActivity(intent);
    finish();
  }

  public void startDayActivity() {
    Intent intent = new Intent(BaseActivity.this, DayActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    saveDates(intent);
    startActivity(intent);
    finish();
  }

  public void startWeekActivity() {
    Intent intent = new Intent(BaseActivity.this, WeekActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    saveDates(intent);
    startActivity(intent);
    finish();
  }

  /**
   * Writes the same instant into all three slots, so the target opens on that time whichever view
   * it is. Positions the other views had are discarded.
   */
  public void startActivityForTime(Calendar calendar, Class<?> activityClass) {

    Intent intent = new Intent(BaseActivity.this, activityClass);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intent.putExtra(EXTRA_CURRENT_DATE_DAY, calendar.getTimeInMillis());
    intent.putExtra(EXTRA_CURRENT_DATE_WEEK, calendar.getTimeInMillis());
    intent.putExtra(EXTRA_CURRENT_DATE_MONTH, calendar.getTimeInMillis());
    startActivity(intent);
    finish();
  }

  /**
   * Only the slot matching this screen's type takes mCurrentDate. Example: on a week screen after
   * paging, mCurrentDate is the new week and goes to the week slot, while the day and month slots
   * keep what this screen received. Other screen types pass all three fields through unchanged.
   */
  private void saveDates(Intent intent) {
    if (this instanceof DayActivity) {
      intent.putExtra(EXTRA_CURRENT_DATE_DAY, mCurrentDate);
      intent.putExtra(EXTRA_CURRENT_DATE_WEEK, mCurrentWeek);
      intent.putExtra(EXTRA_CURRENT_DATE_MONTH, mCurrentMonth);
    } else if (this instanceof WeekActivity) {
      intent.putExtra(EXTRA_CURRENT_DATE_DAY, mCurrentDay);
      intent.putExtra(EXTRA_CURRENT_DATE_WEEK, mCurrentDate);
      intent.putExtra(EXTRA_CURRENT_DATE_MONTH, mCurrentMonth);
    } else if (this instanceof MonthActivity) {
      intent.putExtra(EXTRA_CURRENT_DATE_DAY, mCurrentDay);
      intent.putExtra(EXTRA_CURRENT_DATE_WEEK, mCurrentWeek);
      intent.putExtra(EXTRA_CURRENT_DATE_MONTH, mCurrentDate);
    } else {
      intent.putExtra(EXTRA_CURRENT_DATE_DAY, mCurrentDay);
      intent.putExtra(EXTRA_CURRENT_DATE_WEEK, mCurrentWeek);
      intent.putExtra(EXTRA_CURRENT_DATE_MONTH, mCurrentMonth);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The title is set again each time the menu is created.
    getActionBar().setTitle(R.string.app_actionbar_name);
    getMenuInflater().inflate(R.menu.main_actions, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.menu_edit:
        Intent edit = new Intent(BaseActivity.this, EditEventActivity.class);
        startActivity(edit);
        break;
      case R.id.menu_search:
        Intent search = new Intent(BaseActivity.this, SearchActivity.class);
        startActivity(search);
        break;
      case R.id.menu_settings:
        Intent settings = new Intent(BaseActivity.this, SettingsActivity.class);
        startActivity(settings);
        break;
      // The action-bar home button just closes this screen.
      case android.R.id.home:
        finish();
        break;
      default:
        // Unknown items are left to the framework, and its result is returned.
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }


  /**
   * Works as a one-shot flag. If "refresh_to_current" is true, it is cleared before returning, so
   * only the first screen that checks after it was set sees true.
   */
  protected boolean isRefreshStateNeeded() {
    Settings settings = CalendarApp.getInstance().getSettings();
    boolean result = settings.getBoolean("refresh_to_current", false);
    if (result) {
      settings.putBoolean("refresh_to_current", false);
    }
    return result;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public <T> void executeTask(final AsyncTask<T, ?, ?> task, T... params) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    } else {
      task.execute(params);
    }
  }

}
