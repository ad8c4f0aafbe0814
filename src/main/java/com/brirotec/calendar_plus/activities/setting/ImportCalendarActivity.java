/*
 * Lets the user pick .ics files found on external storage and import them into one chosen local
 * calendar. While a progress dialog shows, onCreate has FilesLoader search storage in the
 * background. It then fills the list with a CheckAdapter, whose rows toggle a shared list of
 * selected positions. The footer button opens LocalCalendarChooser; the returned id is looked up
 * in the database and applied through setCalendar, which also refreshes the footer's color and
 * name. The import button reads the selected files and, once a calendar is set, hands them to
 * ImportLoader, which parses them one by one and reports each outcome as a toast.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.LocalCalendarChooser;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.ProgressAsyncTask;
import com.brirotec.calendar_plus.utils.icalendar.ICalUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.data.ParserException;

public class ImportCalendarActivity extends BaseActivity {
	
	/**
	 * The calendar that files are imported into; null until one is picked, which getChosenCalendar
	 * turns into -1 and importCalendar rejects with a toast.
	 */
	private LocalCalendar localCalendar;
	private ListView list;
	/**
	 * Stays null until FilesLoader finishes, so the import button checks it before reading the
	 * selection.
	 */
	private CheckAdapter checkAdapter;
	private View calendarButton, calendarColor;
	private TextView calendarName;
	private Button menuImport;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_layout);
		View header = getLayoutInflater().inflate(R.layout.activity_import_header, null);
		View footer = getLayoutInflater().inflate(R.layout.activity_import_footer, null);
		// The chooser views live in the footer, so they are found on the footer view, not on the
		// activity layout.
		calendarButton = footer.findViewById(R.id.calendar_button);
		calendarColor = footer.findViewById(R.id.calendar_color);
		calendarName = (TextView) footer.findViewById(R.id.calendar_text);
		// Runs before any calendar is chosen, so localCalendar is null here and the footer starts
		// with a blank name and color 0.
		setCalendar(localCalendar);
		list = (ListView) findViewById(R.id.list);
		list.addHeaderView(header);
		list.addFooterView(footer);
		list.setFooterDividersEnabled(false);
		// The adapter is only set once this background search finishes; until then the list shows
		// just the header and footer.
		new FilesLoader(this).execute();
		menuImport = (Button) findViewById(R.id.import_button);
		menuImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<File> files = checkAdapter == null ? new ArrayList<File>() : checkAdapter.getSelectedItems();
				// With nothing selected (or the file search not yet done), the import button just
				// closes the screen.
				if (files.size() > 0) {
					importCalendar(files);
				} else {
					finish();
				}
			}
		});
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ImportCalendarActivity.this, LocalCalendarChooser.class);
				startActivityForResult(i, 0);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request and result codes are ignored. Only an intent carrying calendar_id changes
		// the calendar, so a chooser that returns without that extra leaves the current choice as
		// it was.
		if (data != null && data.hasExtra("calendar_id")) {
			long id = data.getLongExtra("calendar_id", -1);
			Database db = Database.getInstance(this);
			// Reads the name and color of the chosen row; if no row matches the id, moveToFirst
			// fails and the previous calendar stays selected.
			Cursor cursor = db.query("table_calendars", new String[]{"catlendar_name", "catlendar_color"}, "catlendar_id==" + id);
			if (cursor != null && cursor.moveToFirst()) {
				LocalCalendar calendar = new LocalCalendar();
				calendar.id = id;
				calendar.title = cursor.getString(0);
				calendar.color = cursor.getInt(1);
				setCalendar(calendar);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * The one place that changes localCalendar. The null checks let it run before the footer views
	 * are found, and a null calendar clears the name and sets color 0.
	 */
	private void setCalendar(LocalCalendar calendar) {
		this.localCalendar = calendar;
		if (calendarColor != null) {
			if (calendar == null) {
				calendarColor.setBackgroundColor(0);
			} else {
				calendarColor.setBackgroundColor(calendar.color);
			}
		}
		if (calendarName != null) {
			if (calendar == null) {
				calendarName.setText("");
			} else {
				calendarName.setText(calendar.title);
			}
		}
	}
	
	/**
	 * Shows one checkable row per found file. Selection is kept as a list of adapter positions
	 * rather than on the views, so recycled rows are redrawn correctly from that list.
	 */
	private class CheckAdapter extends BaseAdapter {

		private final static int LAYOUT = R.layout.local_calendar_item;
		private List<File> mData;
		private LayoutInflater inflater;
		/**
		 * Every row gets this same fixed color, since files carry no color of their own.
		 */
		private int color;
		
		private CheckAdapter(Context context, List<File> data) {
			mData = data;
			selected = new ArrayList<Integer>(2);
			// the first file starts out selected
			selected.add(0);
			inflater = LayoutInflater.from(context);
			color = context.getResources().getColor(R.color.calendar_color_6);
		}
		
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		/**
		 * Maps the selected positions back to files and skips positions with no file. For an empty
		 * search result, position 0 is still selected, but getItem(0) returns null; the list comes
		 * back empty and the import button finishes the activity.
		 */
		public ArrayList<File> getSelectedItems() {
			ArrayList<File> files = new ArrayList<File>();
			for (int i : selected) {
				File f = getItem(i);
				if (f != null) {
					files.add(f);
				}
			}
			return files;
		}
		
		@Override
		public File getItem(int position) {
			// Returns null rather than throwing when the position is past the end or the data is
			// missing, which getSelectedItems relies on.
			return mData == null || mData.size() <= position ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final File item = getItem(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(LAYOUT, parent, false);
				convertView.setTag(viewHolder);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.calendar_checkbox);
				viewHolder.name = (TextView) convertView.findViewById(R.id.calendar_name);
				viewHolder.color = convertView.findViewById(R.id.calendar_color);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.name.setText(item.getName());
			viewHolder.color.setBackgroundColor(color);
			// getPosition returns the position itself, so a selected first row yields 0; that is
			// why the test is >= 0 rather than > 0.
			viewHolder.checkBox.setChecked(getPosition(position) >= 0);
			// The listener is set anew on each bind so a recycled view toggles its current
			// position, not the one it was first made for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(position);
					// Redraws the rows so the checkbox reflects the toggled selection.
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		// toggles the selection of the given position
		private void select(int position) {
			int pos = getPosition(position);
			if (pos < 0) {
				selected.add(position);
			} else {
				// A position is added only when absent, so at most one entry matches; remove(i)
				// takes the index, not the value.
				for (int i = 0; i < selected.size(); i++) {
					if (selected.get(i) == position) {
						selected.remove(i);
					}
				}
			}
		}
		
		// returns the position itself if it is selected, -1 otherwise
		private int getPosition(int position) {
			for (int i : selected) {
				if (i == position) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Positions of checked rows in the order they were checked; getSelectedItems returns the
		 * files in this order.
		 */
		private ArrayList<Integer> selected;
		
		private class ViewHolder {
			private TextView name;
			private View color;
			private CheckBox checkBox;
		}
	}
	
	/**
	 * Searches external storage off the UI thread while a progress dialog is shown, then installs
	 * the adapter on the UI thread.
	 */
	private class FilesLoader extends ProgressAsyncTask<Void, Void, List<File>> {
		private final Context context;
		protected FilesLoader(Context context) {
			super(context);
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.activity_import_progress_files);
		}

		@Override
		protected List<File> doInBackground(Void... params) {
			return ICalUtil.getFilesOfDirectory(Environment.getExternalStorageDirectory(), ".ics");
		}

		@Override
		protected void onPostExecute(List<File> files) {
			dismissProgress();
			if (!((Activity) context).isFinishing()) {
				// When the activity is already finishing, no adapter is built, and setAdapter
				// below receives whatever checkAdapter already holds.
				checkAdapter = new CheckAdapter(context, files);
			}
			list.setAdapter(checkAdapter);
		}
		
	}
	
	/**
	 * Static, so it holds no implicit reference to the activity; the given context serves for
	 * strings, toasts and the finishing check.
	 */
	private static class ImportLoader extends ProgressAsyncTask<Void, String, Boolean> {

		private final Context context;
		private long calendarId;
		private String error;
		private ICalUtil calUtil;
		private ArrayList<File> chosenFiles;

		public ImportLoader(Context context, ArrayList<File> files, long id) {
			super(context);
			this.context = context;
			calendarId = id;
			calUtil = new ICalUtil(context);
			this.chosenFiles = files;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(R.string.activity_import_progress);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			// A failure on one file is reported and the loop goes on, so later files are still
			// imported; the result is false if any file failed.
			for (File f : chosenFiles) {
				try {
					calUtil.parseCalendar(context, f, calendarId);
					// publishProgress hands the message to onProgressUpdate on the UI thread,
					// where the toast can be shown.
					publishProgress(context.getString(R.string.activity_import_toast_success) + " " + f.getName());
				} catch (IOException e) {
					error = context.getString(R.string.activity_import_toast_error_open_file);
					publishProgress(error + " " +f.getName());
					result = false;
				} catch (ParserException e) {
					error = context.getString(R.string.activity_import_toast_error_parser);
					publishProgress(error + " " + f.getName());
					result = false;
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (values != null && values.length > 0) {
				Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissProgress();
			if (((Activity) context).isFinishing()) {
				return;
			}
		}
	}

	/**
	 * Starts the import only when a calendar has been chosen; otherwise a long toast asks for one
	 * and the selection is kept.
	 */
	private void importCalendar(ArrayList<File> files) {
		long id = getChosenCalendar();
		if (id < 0) {
			Toast.makeText(this, R.string.activity_import_toast_nocalendar, Toast.LENGTH_LONG).show();
		} else {
			new ImportLoader(this, files, id).execute();
		}	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		getActionBar().setTitle(R.string.app_actionbar_set_import);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * -1 stands for no calendar chosen and is the value importCalendar tests for.
	 */
	private long getChosenCalendar() {
		return localCalendar == null ? -1 : localCalendar.id;
	}
}
