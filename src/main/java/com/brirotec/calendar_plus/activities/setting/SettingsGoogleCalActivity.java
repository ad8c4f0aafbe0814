/*
 * Lets the user pick one of the device's Google accounts and, once a token arrives, pulls that
 * account's Google Calendar list into the local calendar table. The account list feeds
 * CheckAdapter. Tapping an account asks GmailAuthHelper for a token, and onGetToken (or a
 * successful authorization result) then starts AsyncLoadCalendars. The task builds a Calendar
 * client on the shared credential, fetches id, summary and primary flag for every calendar,
 * replaces the contents of table_calendars and marks all new rows as shown. The "gmail_login"
 * setting is written when a load begins and cleared when the load fails or authorization is
 * refused, and a successful load finishes the activity with RESULT_OK.
 */
package com.brirotec.calendar_plus.activities.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.storage.database.Database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import ru.telepuzinator.gmaillibrary.GmailAuthHelper;
import ru.telepuzinator.gmaillibrary.GmailTokenListener;

public class SettingsGoogleCalActivity extends BaseActivity implements GmailTokenListener {

    /**
     * When this extra is present in the starting intent, onCreate shows an informational toast;
     * the extra's value itself is never read.
     */
    public static final String EXTRA_SHOW_INFO = "show_info";
    private ListView listView;
    private Settings mSettings;
    private GmailAuthHelper helper;

    /**
     * Request codes are told apart in onActivityResult; REQUEST_AUTHORIZATION is used when the
     * load task hands back a recovery intent.
     */
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    static final int REQUEST_AUTHORIZATION = 1;
    private Button logout;

    private CheckAdapter mAdapter;
    /**
     * Filled by getAccountList; the adapter rows follow this array's order, with one extra row
     * appended after it.
     */
    private Account[] accounts;
    /**
     * Shared with the load task and rebuilt by CheckAdapter.select whenever another account is
     * picked, so the account it names is the one whose calendars get loaded.
     */
    private GoogleAccountCredential credential;
    /**
     * Owned by AsyncLoadCalendars, which dismisses any previous dialog before showing a new one.
     */
    private ProgressDialog progressDialog;


    /**
     * Reused for every Calendar client built in this activity.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    /**
     * Replaced by each load in doInBackground, so the client built in onCreate is only used until
     * a load runs.
     */
    private Calendar client;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_google_cal);
        helper = new GmailAuthHelper(this);

        mSettings = CalendarApp.getInstance().getSettings();
        listView = (ListView) findViewById(R.id.calListView);

        // Requests only the full Calendar scope. The stored login may be null, which leaves no
        // account selected until the user taps one.
        credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(CalendarScopes.CALENDAR));
        final String acc = CalendarApp.getInstance().getSettings().getString("gmail_login", null);
        credential.setSelectedAccountName(acc);


        client = new Calendar.Builder(transport, jsonFactory, credential)
                .setApplicationName(getString(R.string.app_name))
                .build();

        // The stored login decides which row starts checked.
        setAdapter(getAccountList(), acc);

        if (getIntent() != null && getIntent().hasExtra(EXTRA_SHOW_INFO)) {
            Toast.makeText(this, R.string.setting_gmail_toast_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns account names in the order AccountManager gives them, followed by one entry for
     * adding an account, so the list is never empty. With no accounts on the device it holds that
     * entry alone. It also refreshes the accounts field as a side effect.
     */
    private ArrayList<String> getAccountList() {
        accounts = AccountManager.get(this).getAccountsByType("com.google");

        ArrayList<String> list = new ArrayList<String>();
        for(int i = 0; i < accounts.length; i++) {
            list.add(accounts[i].name);
        }

        //add last "Add new account"

        list.add(getString(R.string.setting_gmail_new));
        return list;
    }

    private void setAdapter(ArrayList<String> list, String selected) {
        mAdapter = new CheckAdapter(this, list, selected);

        listView.setAdapter(mAdapter);
    }

    /**
     * Starts a calendar load only when the credential already names an account; otherwise it does
     * nothing.
     */
    private void haveGooglePlayServices() {
        // load calendars only if an account is already selected
        if (credential.getSelectedAccountName() != null)
        {
            AsyncLoadCalendars task = new AsyncLoadCalendars();
            task.execute();
        }
    }

    /**
     * Returns false and shows a toast only when the status is a user-recoverable error. Success
     * and errors that can't be recovered both return true.
     */
    private boolean checkGooglePlayServicesAvailable() {
        boolean result = true;
        final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            Toast.makeText(this, "Google play services not available", Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }


    /**
     * Callback from GmailAuthHelper: stores the account name and token, then loads calendars for
     * the account the credential names, which select set to the same name.
     */
    @Override
    public void onGetToken(Account account, String token) {
        Log.d("qwqw", "Login: " + account.name);
        mSettings.setString("gmail_login", account.name);
        mSettings.setString("gmail_token", token);

        AsyncLoadCalendars task = new AsyncLoadCalendars();
        task.execute();
    }





    /**
     * Only error code 0 is answered, with a no-internet toast; any other code is ignored.
     */
    @Override
    public void onError(int errorCode) {
        switch (errorCode) {
            case 0:
                Toast.makeText(this, R.string.setting_gmail_toast_no_internet, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == RESULT_OK)
                {
                    haveGooglePlayServices();
                }
                else
                {
                    checkGooglePlayServicesAvailable();
                }
                break;
            // On success the load is simply run again with the same credential, now that it has
            // been authorized.
            case REQUEST_AUTHORIZATION:
                if (resultCode != RESULT_OK)
                {
                    // Nothing was loaded, so the login stored when the load began goes again.
                    mSettings.clearValue("gmail_login");
                    Toast.makeText(this, getString(R.string.error_google_auth), Toast.LENGTH_LONG).show();
                } else {
                    AsyncLoadCalendars task = new AsyncLoadCalendars();
                    task.execute();
                }
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getActionBar().setTitle(R.string.app_actionbar_set_google);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onPrepareOptionsMenu(menu);
    }





    /**
     * Shows one row per account plus a final "add account" row. The checked row is the one whose
     * text equals selected exactly.
     */
    private class CheckAdapter extends BaseAdapter {
        private ArrayList<String> mData;
        private LayoutInflater inflater;
        private static final int LAYOUT = R.layout.google_calendar_item;

        /**
         * Never null: the constructor maps a null selection to the empty string, which matches no
         * account row.
         */
        private String selected = "";

        private CheckAdapter(Context context, ArrayList<String> data, String selected) {
            this.mData = data;
            this.selected = selected == null ? "" : selected;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
               return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the name's hash, so two equal names share an id.
            String name = getItem(position);
            return name != null ? name.hashCode() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String item = getItem(position);

            // The last row is always the entry appended by getAccountList. It therefore gets no
            // checkbox, and tapping it opens the system screen for adding a Google account instead
            // of selecting.
            final boolean last = position == getCount() - 1;
            final ViewHolder vh;
            if (convertView == null)
            {
                vh = new ViewHolder();
                convertView = inflater.inflate(LAYOUT, parent, false);
                convertView.setTag(vh);
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.calendar_checkbox);
                vh.name = (TextView) convertView.findViewById(R.id.calendar_name);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.name.setText(item);
            vh.checkBox.setChecked(selected.contentEquals(item));
            vh.checkBox.setVisibility(last ? View.GONE : View.VISIBLE);
            // A new listener is set on every bind because a recycled view may move between the
            // last row and an account row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (last) {
                        Log.d("qwqw", "LAST");
                        Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
                        intent.putExtra("authorities", "com.google");
                        startActivity(intent);
                    } else {
                        select(item);
                        notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }

        /**
         * Tapping the already selected account (compared ignoring case) deselects it and clears
         * the stored login, token and name. Tapping another account asks for its token and points
         * the credential at it, and the load then starts from onGetToken.
         */
        private void select(String text) {
            if (selected.equalsIgnoreCase(text)) {
                Log.d("qwqw", "EQUALS");
                selected = "";
                mSettings.clearValue("gmail_login");
                mSettings.clearValue("gmail_token");
                mSettings.clearValue("gmail_name");
            } else {
                Log.d("qwqw", "GET TOCKEN for: " + text);
                selected = text;
                helper.getToken(SettingsGoogleCalActivity.this, text);
                credential = GoogleAccountCredential.usingOAuth2(SettingsGoogleCalActivity.this, Collections.singleton(CalendarScopes.CALENDAR));
                credential.setSelectedAccountName(selected);
            }
        }

        private class ViewHolder {
            private TextView name;
            private CheckBox checkBox;
        }
    }




    /**
     * Runs one calendar fetch off the main thread. Its Boolean result has three states: true after
     * a successful fetch and store, false after an I/O error, and null when authorization must
     * first be granted through recoverIntent.
     */
    private class AsyncLoadCalendars extends AsyncTask<Void, Void, Boolean> {
        private boolean requestAuth = false;
        private Intent recoverIntent;
        private String account;
        private ArrayList<LocalCalendar> calendars = new ArrayList<LocalCalendar>();
        private Context context;
        private int color;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Saving the login before the fetch lets syncToDb match it against calendar titles;
            // the failure paths clear it again.
            CalendarApp.getInstance().getSettings().setString("gmail_login", credential.getSelectedAccountName());
            account = credential.getSelectedAccountName();
            context = SettingsGoogleCalActivity.this;
            // Every fetched calendar gets this same color.
            color =  getResources().getColor(R.color.calendar_color_6);
            showProgress();
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            try
            {
                Calendar.Builder builder = new Calendar.Builder(transport, jsonFactory, credential)
                        .setApplicationName(getString(R.string.app_name));
                // A set "google_calendar_root_url" sends the requests there (a Calendar API
                // stand-in) instead of to the library's own address.
                String rootUrl = mSettings.getString("google_calendar_root_url", null);
                if (rootUrl != null) builder.setRootUrl(rootUrl);
                client = builder.build();

                // Only id, summary and primary are requested, matching the fields copied into
                // LocalCalendar below.
                CalendarList feed = client
                        .calendarList()
                        .list()
                        .setFields("items(id,summary,primary)")
                        .execute();

                if (feed != null && feed.getItems() != null && feed.getItems().size() != 0)
                {
                    for (CalendarListEntry calendar : feed.getItems())
                    {
                        LocalCalendar localCalendar = new LocalCalendar();
                        localCalendar.id = -1;
                        localCalendar.title = calendar.getSummary();
                        localCalendar.googleId = calendar.getId();
                        localCalendar.color = color;
                        // The primary flag may be absent from the response, and unboxing null
                        // would throw, so a missing flag becomes false.
                        localCalendar.isPrimary = calendar.getPrimary() == null ? false : calendar.getPrimary();
                        calendars.add(localCalendar);
                    }

                }

                // Runs even when no calendars came back, which leaves both the table and the shown
                // list empty.
                syncToDb();
                return true;
            } catch (final UserRecoverableAuthIOException e) {
                // The user can fix this auth problem, so its intent is kept for onPostExecute and
                // the method falls through to return null.
                recoverIntent = e.getIntent();
                requestAuth = true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return null;
        }

        /**
         * Deletes every row of table_calendars and removes its SQLITE_SEQUENCE entry, which resets
         * the counter of an AUTOINCREMENT key so new ids start again from 1. It then inserts one
         * row per fetched calendar and saves the new ids as the shown calendars. Runs on the
         * background thread.
         */
        private void syncToDb() {
            Database db = Database.getInstance(context);
            int rowsAffected = db.delete("table_calendars", null);
            db.executeOnDb("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'table_calendars'");
            Log.d("qwqw", "Rows affected: " + rowsAffected);
            Settings settings = new Settings(SettingsGoogleCalActivity.this);


            // One ContentValues is reused, and clearing it each turn keeps the previous calendar's
            // values out.
            ContentValues cv  = new ContentValues();
            long insertId;
            ArrayList<Long> ids = new ArrayList<>();
            for(LocalCalendar cal : calendars) {
                cv.clear();
                cv.put("catlendar_name", cal.title);
                cv.put("catlendar_color", cal.color);
                cv.put("catlendar_google_id", cal.googleId);
                cv.put("catlendar_is_primary_google", cal.isPrimary ? 1 : 0);
                cv.put("catlendar_google_account", account);
                cv.put("catlendar_selected", true);
                insertId = db.insert("table_calendars", cv);

                // The calendar whose title equals the stored login, ignoring case, becomes the
                // default calendar. The "-1" fallback matches only a title that is literally -1.
                // If no title matches, the default is left as it was.
                if (mSettings.getString("gmail_login", "-1").equalsIgnoreCase(cal.title)) {
                    setDefaultCalendar(insertId, cal.color);
                }


                Log.d("qwqw", "Calendar insert id: " + insertId);
                ids.add(insertId);
            }

            // Every fetched calendar starts out shown, in insert order.
            settings.setShownCalendar(ids);
        }


        private void setDefaultCalendar(long id, int color) {
            mSettings.setLong("default_calendar_id", id);
            mSettings.setInt("default_calendar_color", color);
        }



        @Override
        protected void onPostExecute(Boolean result) {
            // On a null result only the recovery intent is started below, and its outcome comes
            // back through onActivityResult.
            if (isFinishing())
                return;

            finishProgress();
            Database.notifyWidgets(context);
            if (requestAuth)
            {
                startActivityForResult(recoverIntent, REQUEST_AUTHORIZATION);
            }
            if (result != null) {
                if (result) {
                    // Tells the caller through EXTRA_NEW_GOOGLE_ACCOUNT that a new account's
                    // calendars were stored.
                    Intent i = new Intent();
                    i.putExtra(SettingsActivity.EXTRA_NEW_GOOGLE_ACCOUNT, true);
                    setResult(RESULT_OK, i);
                    finish();

                } else {
                    // Undoes the login saved in onPreExecute and unchecks every row, so the screen
                    // matches the stored state.
                    CalendarApp.getInstance().getSettings().clearValue("gmail_login");
                    Toast.makeText(context, getString(R.string.dialog_google_sync_fail_no_internet), Toast.LENGTH_LONG).show();
                    mAdapter.selected = "";
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Dismisses any dialog still open first, so a second load doesn't leave an old one on
         * screen. The new dialog can't be cancelled by the user.
         */
        private void showProgress() {
            finishProgress();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.dialog_google_sync_calendars));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        private void finishProgress() {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }




}
