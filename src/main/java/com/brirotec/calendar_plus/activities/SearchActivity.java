/*
 * Shows events in a grid with sticky day headers and filters them as the user types in the search
 * view. Each onResume starts an EventLoader that reads events; its onPostExecute hands the list to
 * StickyListAdapter, which keeps the full list and a filtered copy. Every query change reruns
 * NameFilter over the full list and refreshes the grid, and new data is filtered with the last
 * query, so a reload keeps the search. Tapping an event opens EditEventActivity with the event id.
 */
package com.brirotec.calendar_plus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.helpers.EventManager;
import com.brirotec.calendar_plus.components.helpers.EventsLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SearchActivity extends FragmentActivity implements SearchView.OnQueryTextListener {
    private SearchView mSearchView;
    private StickyGridHeadersGridView mList;
    private StickyListAdapter mAdapter;
    /**
     * Null when no load is running; set in onResume and cleared in onPostExecute.
     */
    private EventLoader mLoaderTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mList = (StickyGridHeadersGridView) findViewById(R.id.list);
		mAdapter = new StickyListAdapter(this);
		mList.setAdapter(mAdapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new loader on every resume so events edited in EditEventActivity are shown on return.
		mLoaderTask = new EventLoader(this);
        mLoaderTask.execute(-1L,-1L);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mLoaderTask != null) {
			// Cancelling asks for an interrupt; a task already finished is left as is.
			mLoaderTask.cancel(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.getActionBar().setTitle(R.string.app_actionbar_name);
		super.getActionBar().setDisplayHomeAsUpEnabled(true);
		getMenuInflater().inflate(R.menu.search_action, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        // Expanding the search item opens the search field right away instead of showing only its
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            searchItem.expandActionView();
        }
        setupSearchView();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// mSearchView exists here because the framework calls onCreateOptionsMenu before
		// onPrepareOptionsMenu.
		mSearchView.setIconified(false);
		return super.onPrepareOptionsMenu(menu);
	}

    private void setupSearchView() {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.setOnQueryTextListener(this);
    }

    /**
     * Returning false leaves submit to the SearchView's default handling; filtering already
     * happens on each change.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public boolean onQueryTextChange(String newText) {
    	// Filters on every keystroke; an empty text shows all events again.
    	mAdapter.setFilter(newText);
        return true;
    }
	
	private class StickyListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
		private static final String FORMAT_DATE1 = "dd MMMM yyyy, ";
		private static final String FORMAT_TIME = "HH:mm";
		private static final int LAYOUT_HEADER = R.layout.activity_list_header;
		private static final int LAYOUT_ITEM = R.layout.activity_list_item;
		private LayoutInflater inflater;
		private final Context mContext;
		/**
		 * mAllData holds every loaded event and mData the subset that matches the filter;
		 * positions and counts always refer to mData.
		 */
		private EventManager mData;
		private EventManager mAllData;
		/**
		 * Width of a timed label, measured once and reused so all-day rows line up with timed
		 * rows.
		 */
		private int timeViewWidth;
		private SimpleDateFormat timeFormat;
        private SimpleDateFormat dateFormat;
        private StringBuilder tempString = new StringBuilder();
        /**
         * One Calendar is reused by getHeaderView, getView and getHeaderId; each call sets the
         * time before reading.
         */
        private Calendar calendar;
        private Locale currentLocale;
        private NameFilter filter;
		
		private StickyListAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(context);
			filter = new NameFilter();
			mData = new EventManager(null);
			mAllData = new EventManager(null);
	        timeFormat = new SimpleDateFormat(FORMAT_TIME);
	        dateFormat = new SimpleDateFormat(FORMAT_DATE1);
	        calendar = Calendar.getInstance();
	        Configuration config = context.getResources().getConfiguration();
	        // Used only for the weekday name; the date formats use the default locale.
	        currentLocale = config.locale;
	    }
		
		public View getHeaderView(final int position, View convertView, ViewGroup parent) {
			final Event event = getItem(position);
			HeaderViewHolder viewHolder;
			if (convertView == null) {
                viewHolder = new HeaderViewHolder();
                convertView = inflater.inflate(LAYOUT_HEADER, parent, false);
                viewHolder.date = (TextView)convertView.findViewById(R.id.list_header_date);
                viewHolder.dayName = (TextView)convertView.findViewById(R.id.list_header_dayname);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HeaderViewHolder) convertView.getTag();
            }
			// The header shows the day of the first event at this position.
			calendar.setTimeInMillis(event.mDateStart);
            viewHolder.date.setText(dateFormat.format(calendar.getTime()));
            viewHolder.dayName.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, currentLocale));
			return convertView;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final Event event = getItem(position);

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(LAYOUT_ITEM, parent, false);
                viewHolder.color = convertView.findViewById(R.id.list_event_color);
                viewHolder.time = (TextView)convertView.findViewById(R.id.list_time);
                viewHolder.title = (TextView)convertView.findViewById(R.id.list_title);
                viewHolder.alarm = convertView.findViewById(R.id.list_alarm);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.color.setBackgroundColor(event.mCalendar.color);
            
            if(event.mAllDay) {
            	if(timeViewWidth <= 0) {
            		viewHolder.time.setText("00:00-00:00");
            		// measure(0, 0) asks for the unspecified size, giving the natural width of the
            		// sample text.
            		viewHolder.time.measure(0, 0);
                	timeViewWidth = viewHolder.time.getMeasuredWidth();
            	}
            	viewHolder.time.setText(R.string.all_day);
            	viewHolder.time.setWidth(timeViewWidth);
            } else {
            	tempString.delete(0, tempString.length());
            	calendar.setTimeInMillis(event.mDateStart);
                tempString.append(timeFormat.format(calendar.getTime()));
                tempString.append("-");
                calendar.setTimeInMillis(event.mDateEnd);
                tempString.append(timeFormat.format(calendar.getTime()));
                viewHolder.time.setText(tempString.toString());
            }
            viewHolder.title.setText(event.mName);
            viewHolder.alarm.setVisibility(event.mHasAlarm? View.VISIBLE : View.INVISIBLE);
            // Odd positions get the white background and even ones the grey, giving alternating
            // rows.
            if((position & 1) == 1) {
            	convertView.setBackgroundResource(R.drawable.zebra_list_white);
            } else {
            	convertView.setBackgroundResource(R.drawable.zebra_list_grey);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(mContext, EditEventActivity.class);
					// Only the event id is passed; the editor reads it under the "editing_event"
					// key.
					i.putExtra("editing_event", event.mId);
					startActivity(i);
				}
				
			});
            return convertView;
        }
		
		private void setFilter(String str) {
			// The filtered list replaces mData, and getCount and getItem then follow it.
			mData.set(filter.filter(mAllData.getAll(), str));
            notifyDataSetChanged();
		}
		
		public void set(ArrayList<Event> data) {
            mAllData.set(data);
            // Reapplies the last query to new data so a reload does not undo the search.
            setFilter(filter.current);
            notifyDataSetChanged();
        }
		
		public int getCount() {
        	return mData.getCount();
	    }
		
		public Event getItem(int position) {
            return mData.getByPosition(position); 
        }

        public long getItemId(int position) {
            return mData.getByPosition(position).mId;
        }
        
        public long getHeaderId(int position) {
        	Event event = getItem(position);
        	calendar.setTimeInMillis(event.mDateStart);
            // Year times 10000 plus day of year: day 36 of year Y gives Y*10000+36. Day of year
            // never exceeds 366, so different days never share an id and events on one day share
            // one header.
            return calendar.get(Calendar.DAY_OF_YEAR) + calendar.get(Calendar.YEAR) * 10000;
        }
        
        private class NameFilter {
    		private String current = "";

    		/**
    		 * Keeps events whose name or description contains the query, ignoring case; null
    		 * fields never match.
    		 */
    		public ArrayList<Event> filter(ArrayList<Event> data, String str) {
    			ArrayList<Event> out;

    			if (str != null && str.length() > 0) {
    				current = str.toLowerCase();
    				out = new ArrayList<Event>();

    				for (Event event : data) {
    					if (event.mName != null && event.mName.toLowerCase().contains(current) ||
    							event.mDescription != null && event.mDescription.toLowerCase().contains(current))
    						out.add(event);
    				}
    			} else {
    				current = "";
    				// An empty or null query returns the input list itself, not a copy.
    				out = data;
    			}

    			return out;
    		}
    	}
        
        private class HeaderViewHolder {
        	private TextView date;
        	private TextView dayName;
        }
        
        private class ViewHolder {
        	private View color;
        	private TextView title;
        	private TextView time;
        	private View alarm;
        }
		
	}
	
	/**
	 * Reads the columns listed in getColumns; parseEvent uses the same order, so the two must
	 * change together.
	 */
	private class EventLoader extends EventsLoader {
		protected EventLoader(Context context) {
			super(context);
		}

		@Override
		protected Event parseEvent(final Cursor cursor) {
			Event event = new Event();
			// Index 1, the calendar id, is not read here.
			event.mId = cursor.getLong(0);
			event.mDateStart = cursor.getLong(2);
			event.mDateEnd = cursor.getLong(3);
			String alarmId = cursor.getString(4);
			event.mHasAlarm = alarmId != null && alarmId.length() > 0;
			event.mName = cursor.getString(5);
			event.mAllDay = cursor.getInt(6) > 0;
			event.mDescription = cursor.getString(7);
			return event;
		}

		@Override
		protected String[] getColumns() {
			return new String[] { "event_id",
					"event_calendar_id",
					"event_start",
					"event_end",
					"event_reminder_ids",
					"event_title",
					"event_all_day_flag",
					"event_description",
			};
		}

		@Override
		protected void onPostExecute(ArrayList<Event> result) {
			// A result is ignored if it is null or the adapter does not exist.
			if(result != null && mAdapter != null) {
				mAdapter.set(result);
			}
			mLoaderTask = null;
		}
		
	}

}
