/*
 * Lets the user pick one calendar, or toggle several when the intent asks for multiple choice,
 * from the calendars stored in the app database, and sends the choice back as result extras when
 * leaving. The list uses one of two adapters over one shared calendar list: CheckAdapter changes
 * the selection fields of the activity and EditAdapter opens the editor or deletes rows. The Edit
 * and Done buttons swap between the two. onResume reloads the list from the database each time and
 * hands it to both adapters, so changes made in EditLocalCalendar show up on return.
 */
package com.brirotec.calendar_plus.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;

import java.util.ArrayList;

/**
 * This class is an activity for choosing local calendars
 */
public class LocalCalendarChooser extends BaseActivity {
	
	/**
	 * EXTRA_CALENDAR_ID is both an input (the first choice) and an output; COLOR is only set on
	 * output, MULTICHOISE is only read from the intent, and IDS is used for the output and the
	 * saved state.
	 */
	public final static String EXTRA_CALENDAR_ID = "calendar_id";
    public final static String EXTRA_CALENDAR_COLOR = "calendar_color";
    public final static String EXTRA_CALENDAR_MULTICHOISE= "calendar_multichoise";
    public final static String EXTRA_CALENDAR_IDS = "calendar_multichoise_ids";
	
	/**
	 * Mode decides which adapter is on the list and which of the three buttons are visible;
	 * switchMode is the only place that changes it.
	 */
	private final int CHOOSE_MODE = 0;
	private final int EDIT_MODE = 1;
	
	/**
	 * Replaced by a new list on every getData, so the adapters must be given it again through
	 * setData.
	 */
	private ArrayList<LocalCalendar> calendars = new ArrayList<>();
	
	/**
	 * -1 means no single choice; it is also what the result carries when nothing was picked.
	 */
	private long selectedId = -1;
	private ArrayList<Long> selectedIds = new ArrayList<>(1);
	
	private ListView list;
	
	private CheckAdapter checkAdapter;
	private EditAdapter editAdapter;
	
	private Button menuEdit;
	private Button menuAdd;
	private Button menuDone;
	
	private int mode = CHOOSE_MODE;
	private boolean multichoise = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_calendar_layout);
		
		// Saved state is checked first, so after a rotation a pick made here is not reset to the
		// calendar the caller passed in.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CALENDAR_ID)) {
            selectedId = savedInstanceState.getLong(EXTRA_CALENDAR_ID);
        } else if (getIntent() != null && getIntent().hasExtra(EXTRA_CALENDAR_ID)) {
            selectedId = getIntent().getLongExtra(EXTRA_CALENDAR_ID, -1);
        }
		// The multiple choice is kept the same way.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CALENDAR_IDS)) {
			// No intent extra fills the multiple choice, so it starts empty unless restored.
			selectedIds = (ArrayList<Long>) savedInstanceState.getSerializable(EXTRA_CALENDAR_IDS);
		}
		
        // Read from the intent every time and not saved, since the caller's request does not
        // change.
        multichoise = getIntent().getBooleanExtra(EXTRA_CALENDAR_MULTICHOISE, false);
        
		// Both adapters start on the same still-empty list; onResume fills it.
		checkAdapter = new CheckAdapter(this, calendars);
		editAdapter = new EditAdapter(this, calendars);
		
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(checkAdapter);
		menuEdit = (Button)findViewById(R.id.edit);
		menuAdd = (Button)findViewById(R.id.new_cal);
		menuDone = (Button)findViewById(R.id.done);
		
		menuEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchMode();
			}
		});
		menuDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchMode();
			}
		});
		menuAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(LocalCalendarChooser.this, EditLocalCalendar.class);
                startActivity(i);
			}
			
		});
	}
	
	/**
	 * Toggles between the two modes; calling it twice brings back the choose state with only Edit
	 * visible.
	 */
	private void switchMode() {
		switch(mode) {
		case CHOOSE_MODE:
			mode = EDIT_MODE;
			list.setAdapter(editAdapter);
			menuEdit.setVisibility(View.GONE);
			menuAdd.setVisibility(View.VISIBLE);
			menuDone.setVisibility(View.VISIBLE);
			break;
		case EDIT_MODE:
			mode = CHOOSE_MODE;
			list.setAdapter(checkAdapter);
			menuEdit.setVisibility(View.VISIBLE);
			menuAdd.setVisibility(View.GONE);
			menuDone.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.getActionBar().setTitle(R.string.app_actionbar_calendars);
		super.getActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		setResult();
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the reply and finishes: in multiple choice only the id array is sent, otherwise the
	 * single id plus, if the database has that row, its color.
	 */
	private void setResult() {
		Intent i = new Intent();
		if (multichoise) {
			// Copies the boxed ids into a primitive array because the extra is a long[]; an empty
			// choice gives an empty array.
			long[] result = new long[ selectedIds.size() ];
			for (int j=0; j<result.length; j++) {
				result[j] = selectedIds.get(j);
			}
			i.putExtra(EXTRA_CALENDAR_IDS, result);
		} else {
			i.putExtra(EXTRA_CALENDAR_ID, selectedId);
			// With selectedId at -1 or a deleted id no row is found, so the reply carries the id
			// but no color extra.
			Cursor cursor = Database.getInstance(this).query("table_calendars", 
					"catlendar_id==" + selectedId);
			if( cursor != null && cursor.moveToFirst() ) {
				// Column 2 is the color, the same index getData reads.
				i.putExtra(EXTRA_CALENDAR_COLOR, cursor.getInt(2));
			}
			if(cursor != null) cursor.close();
		}
		// The result code is always RESULT_CANCELED (0), so callers read the extras.
		setResult(RESULT_CANCELED,i);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// getData makes a new list, so without the two setData calls the adapters would keep
		// showing the old one.
		getData();
		checkAdapter.setData(calendars);
		editAdapter.setData(calendars);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both the single and the multiple choice are saved.
		outState.putLong(EXTRA_CALENDAR_ID, selectedId);
		outState.putSerializable(EXTRA_CALENDAR_IDS, selectedIds);
        super.onSaveInstanceState(outState);
	}
	
	/**
	 * Loads every calendar row into a new list; a null or empty cursor leaves the list empty.
	 */
	private void getData() {
		calendars = new ArrayList<>();
		Cursor c = Database.getInstance(this).query("table_calendars", null, null, "catlendar_google_id");
		if(c != null && c.moveToFirst() ) {
			do {
				LocalCalendar cal = new LocalCalendar();
				// Column indices: 0 id, 1 title, 2 color, 4 google id; column 3 is not read here.
				cal.id = c.getLong(0);
				cal.title = c.getString(1);
				cal.color = c.getInt(2);
				cal.googleId = c.getString(4);
				calendars.add(cal);
			} while( c.moveToNext() );
		}
		if(c != null) c.close();
	}
	
	
	/**
	 * Rows for edit mode: tapping a row opens the calendar in the editor and the delete control
	 * removes it after a confirmation dialog.
	 */
	private class EditAdapter extends BaseAdapter {
		private static final int LAYOUT = R.layout.local_calendar_item_edit;
		private LayoutInflater inflater;
		private ArrayList<LocalCalendar> mData;
		private final Context mContext;
		
		private EditAdapter(Context context, ArrayList<LocalCalendar> data) {
			mContext = context;
			mData = data;
			inflater = LayoutInflater.from(context);
	    }

        public int getCount() {
        	return mData.size();
	    }

        public LocalCalendar getItem(int position) {
            // Returns null outside the list so getView can ask for position - 1 on the first row
            // and treat it as no previous row.
            return position < 0 || position >= getCount() ? null : mData.get(position);
        }

        public long getItemId(int position) {
            return mData.get(position).id;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder viewHolder;
        	final LocalCalendar itemPrev = getItem(position - 1);
        	final LocalCalendar item = getItem(position);

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(LAYOUT, parent, false);
                convertView.setTag(viewHolder);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.name = (TextView) convertView.findViewById(R.id.calendar_name);
                viewHolder.color = convertView.findViewById(R.id.calendar_color);
                viewHolder.delete = convertView.findViewById(R.id.calendar_delete);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            // The header rule expects calendars without a google id to come before those with one.
            // With rows local A, local B, google C, google D the header shows on A (first row) and
            // C (local before google) and is hidden on B and D.
            viewHolder.title.setText(item.googleId == null ? R.string.local_calendars : R.string.google_calendars );
            // The header shows on the first row and on the
            // first calendar with a google id that follows one without.
            viewHolder.title.setVisibility((itemPrev == null || itemPrev.googleId == null && item.googleId != null? View.VISIBLE : View.GONE));
            viewHolder.name.setText(item.title);
            viewHolder.color.setBackgroundColor(item.color);
            // Listeners are set on every bind because recycled row views would otherwise keep the
            // item of an older position.
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage(R.string.edit_warning_delete_calendar).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    delete( item.id);
                                }
                            }).setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if(item.isSelected() == false) {
                		select(item.id);
                		notifyDataSetChanged();
                	}
                }
            });

            return convertView;
        }
        
        /**
         * Runs only after the user confirms the dialog.
         */
        private void delete(long id) {
        	// Deleting a chosen calendar clears it from the single and the multiple choice, so the
        	// reply does not name the removed id.
        	if(id == selectedId) selectedId = -1;
        	selectedIds.remove(Long.valueOf(id));

        	// The loop breaks right after the removal because carrying on over a changed ArrayList
        	// would throw ConcurrentModificationException.
        	for(LocalCalendar cal : mData) {
        		if(cal.id == id) {
        			// mData is the same list object as calendars and as the other adapter's data
        			// after setData, so the check list loses the row too.
        			mData.remove(cal);
        			break;
        		}
        	}
        	Database dbHelper = Database.getInstance(mContext);
        	// The database row goes after the in-memory removal; the next onResume reload reflects
        	// it either way.
        	DBMethods.deleteCalendar(mContext, dbHelper, id);
            notifyDataSetChanged();
        }
        
        private void select(long id) {
        	Intent i = new Intent(mContext, EditLocalCalendar.class);
            i.putExtra(EXTRA_CALENDAR_ID, id);
            startActivity(i);
        }
        
        public void setData(ArrayList<LocalCalendar> data) {
            mData = data;
            notifyDataSetChanged();
        }
        
        private class ViewHolder {
        	private TextView title;
        	private TextView name;
        	private View color;
        	private View delete;
        }
        
	}
	
	/**
	 * Rows for choose mode: each row has a checkbox that shows whether its calendar is in the
	 * current choice, and tapping the row changes the choice.
	 */
	private class CheckAdapter extends BaseAdapter {
		private static final int LAYOUT = R.layout.local_calendar_item;
		private LayoutInflater inflater;
		private ArrayList<LocalCalendar> mData;
		
		private CheckAdapter(Context context, ArrayList<LocalCalendar> data) {
			mData = data;
			inflater = LayoutInflater.from(context);
	    }

        public int getCount() {
        	return mData.size();
	    }

        public LocalCalendar getItem(int position) {
            return position < 0 || position >= getCount() ? null : mData.get(position);
        }

        public long getItemId(int position) {
            return mData.get(position).id;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder viewHolder;
        	final LocalCalendar itemPrev = getItem(position - 1);
        	final LocalCalendar item = getItem(position);

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(LAYOUT, parent, false);
                convertView.setTag(viewHolder);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.calendar_checkbox);
                viewHolder.name = (TextView) convertView.findViewById(R.id.calendar_name);
                viewHolder.color = convertView.findViewById(R.id.calendar_color);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            viewHolder.title.setText(item.googleId == null ? R.string.local_calendars : R.string.google_calendars );
            viewHolder.title.setVisibility((itemPrev == null || itemPrev.googleId == null && item.googleId != null? View.VISIBLE : View.GONE));
            viewHolder.name.setText(item.title);
            viewHolder.color.setBackgroundColor(item.color);
            // Checked when positionSelected finds the id, in either choice mode.
            viewHolder.checkBox.setChecked(positionSelected(item.id) >= 0);
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	select(item.id);
                	notifyDataSetChanged();
                }
            });

            return convertView;
        }
        
        /**
         * Returns the index of the id in selectedIds in multiple choice, or 0 / -1 in single
         * choice, so callers only test for a negative value except select, which needs the index.
         */
        private int positionSelected(long id) {
        	if(multichoise) {
	        	for(int i = 0; i< selectedIds.size(); i++ ) {
	        		// The Long from the list is unboxed before comparing, so equal ids match even
	        		// when they are different Long objects.
	        		if(selectedIds.get(i) == id) {
	        			return i;
	        		}
	        	}
	        	return -1;
        	} else {
        		if(id ==  selectedId ) 
            		return 0;
        		else 
        			return -1;
        	}
        }
        
        /**
         * Multiple choice toggles: an id not yet chosen is appended, a chosen one is removed by
         * its index. Single choice replaces the chosen id.
         */
        private void select(long id) {
        	if(multichoise) {
        		int position = positionSelected(id);
            	if(position < 0) {
            		selectedIds.add(id);
            	} else {
            		selectedIds.remove(position);
            	}
        	} else {
        		// Tapping the chosen row again keeps it chosen; single choice has no way back to
        		// -1 here.
        		if(selectedId != id) selectedId = id;
        	}
        }
        
        public void setData(ArrayList<LocalCalendar> data) {
            mData = data;
            notifyDataSetChanged();
        }
        
        private class ViewHolder {
        	private TextView title;
        	private CheckBox checkBox;
        	private TextView name;
        	private View color;
        }
        
	}
}
