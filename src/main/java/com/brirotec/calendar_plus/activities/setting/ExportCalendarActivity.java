/*
 * Lists the calendars stored in the local database as a single-choice list and exports the chosen
 * one to an iCalendar file, optionally handing the file to a mail app. The list footer holds an
 * attendee toggle and two buttons that both call exportCalendar, differing only in whether an
 * email intent follows. ExportTask gets the selected calendar id from CheckAdapter and the
 * toggle's selected state. It writes the file through ICalUtil off the main thread while a
 * progress dialog shows, then reports the result by toast.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.ProgressAsyncTask;
import com.brirotec.calendar_plus.utils.icalendar.ICalUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Export activity to pick which calendar in the local database is exported
 * to sd card or email.
 */
public class ExportCalendarActivity extends BaseActivity {
    private ListView list;
    private CheckAdapter checkAdapter;
    private CheckBox mIncludeAttendeesCB;
    /**
     * Footer row whose selected state is what the export reads; the checkbox inside it only
     * mirrors that state.
     */
    private View mIncludeAttendees;
    private View mExportToSd;
    private View mExportToEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_layout);

        View footer = getLayoutInflater().inflate(R.layout.activity_export_footer, null);
        mIncludeAttendees = footer.findViewById(R.id.export_all_day_flag);
        mIncludeAttendeesCB = (CheckBox) mIncludeAttendees.findViewById(R.id.export_all_day_flag_checkbox);
        mExportToSd = footer.findViewById(R.id.export_sd);
        mExportToEmail = footer.findViewById(R.id.export_email);

        checkAdapter = new CheckAdapter(this, getData());
        list = (ListView) findViewById(R.id.list);
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        list.addFooterView(footer);
        list.setFooterDividersEnabled(false);
        list.setAdapter(checkAdapter);

        mIncludeAttendees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the row's selected state and copies it to the checkbox, so the two never
                // disagree.
                boolean selected = !mIncludeAttendees.isSelected();
                mIncludeAttendees.setSelected(selected);
                mIncludeAttendeesCB.setChecked(selected);
            }
        });
        mExportToSd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportCalendar(false);
            }
        });
        mExportToEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportCalendar(true);
            }
        });
    }

    private List<LocalCalendar> getData(){
        List<LocalCalendar> calendars = new ArrayList<LocalCalendar>();
        Database mCalendarDB = Database.getInstance(this);
        // Columns come back in projection order, so indexes 0, 1 and 2 below are the id, name and
        // color.
        Cursor c = mCalendarDB.query("table_calendars", new String[]{
                        "catlendar_id",
                        "catlendar_name",
                        "catlendar_color"
                }, null);
        // A null or empty cursor yields an empty list, and a non-null cursor is closed either way.
        if (c != null && c.moveToFirst()){
            do{
                LocalCalendar calendar = new LocalCalendar();
                calendar.id = c.getLong(0);
                calendar.title = c.getString(1);
                calendar.color = c.getInt(2);
                calendars.add(calendar);
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return calendars;
    }

    private void exportCalendar(boolean sendEmail){
        // With no calendars, selected position 0 has no item, so the id is −1 and that value is
        // still passed to the task.
        long id = checkAdapter.getSelectedId();
        new ExportTask(this, sendEmail, mIncludeAttendees.isSelected(), id).execute();
    }

    /**
     * onPreExecute shows progress, doInBackground writes the file, and onPostExecute dismisses the
     * dialog, toasts the outcome and may start the mail intent.
     */
    private static class ExportTask extends ProgressAsyncTask<Void, Void, File> {

        private ICalUtil calUtil;
        private boolean showEmailIntent;
        private boolean insertAttendee;
        private Context context;
        private String calendarName;
        private long calendarId;
        /**
         * Set only when the export throws NullPointerException; after an IOException it stays
         * null, so that failure shows no toast.
         */
        private String error;

        public ExportTask(Context context, boolean showEmailIntent, boolean insertAttendee,long calendarId) {
            super(context);
            this.context = context;
            this.calUtil = new ICalUtil(context);
            this.showEmailIntent = showEmailIntent;
            this.insertAttendee = insertAttendee;
            this.calendarId = calendarId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.activity_export_progress);
        }

        @Override
        protected File doInBackground(Void... voids) {
            File file = null;
            try {
                // The name is read first so that it can become the mail subject.
                calendarName  = calUtil.getCalendarName(calendarId);
                file = calUtil.saveCalendar(insertAttendee, calendarId);
                // If the progress dialog was dismissed meanwhile, the result is dropped, so no
                // toast or mail follows, though the file may already exist.
                if (isDismissed()){
                    file = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch(NullPointerException e){
                error = context.getString(R.string.activity_export_toast_empty);
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            // Three outcomes: an error toast, a long toast with the file path, or nothing when
            // both file and error are null.
            dismissProgress();
            if (file == null && error != null){
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            } else if (file != null) {
                Toast.makeText(context, context.getString(R.string.activity_export_toast_export_ok) + " " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
            if (showEmailIntent && file != null){
                Intent mail = new Intent(Intent.ACTION_SEND);
                mail.setType("message/rfc822");
                mail.putExtra(Intent.EXTRA_SUBJECT, calendarName);
                mail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                context.startActivity(mail);
            }
        }
    }

    private class CheckAdapter extends BaseAdapter{
        private static final int LAYOUT = R.layout.local_calendar_item;
        /**
         * Position of the single checked row; it starts at 0, so the first calendar is chosen by
         * default.
         */
        private int selected = 0;
        private List<LocalCalendar> mData;
        private LayoutInflater inflater;

        private CheckAdapter(Context context, List<LocalCalendar> data){
            this.mData = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public LocalCalendar getItem(int position) {
            return mData == null || mData.size() <= position ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            LocalCalendar calendar = getItem(position);
            // Returns −1 when there is no calendar at that position.
            return calendar == null ? -1 : calendar.id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // ListView only asks for positions below getCount, so calendar is non-null here.
            LocalCalendar calendar = getItem(position);

            ViewHolder viewHolder;

            if (convertView == null){
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(LAYOUT, parent, false);
                convertView.setTag(viewHolder);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.calendar_checkbox);
                viewHolder.name = (TextView) convertView.findViewById(R.id.calendar_name);
                // Views are looked up once per inflated row and reused through the tag when
                // ListView recycles the row.
                viewHolder.color = convertView.findViewById(R.id.calendar_color);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(calendar.title);
            viewHolder.color.setBackgroundColor(calendar.color);
            // Only the row at the selected position is checked; every other row, recycled ones
            // included, is cleared when rebound.
            viewHolder.checkBox.setChecked(selected == position);

            // A new listener on each bind captures this row's position; clicking another row moves
            // the selection and redraws the list so the old check clears.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position != selected){
                        select(position);
                        CheckAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            return convertView;
        }

        private void select(int position){
            this.selected = position;
        }

        public long getSelectedId(){
            return getItemId(selected);
        }

        private class ViewHolder{
            private TextView name;
            private CheckBox checkBox;
            private View color;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, setting the title and the up arrow on the platform
        // action bar.
        getActionBar().setTitle(R.string.app_actionbar_set_export);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onPrepareOptionsMenu(menu);
    }
}
