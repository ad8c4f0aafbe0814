/*
 * Keeps the local event tables and the user's Google calendars in step, with the network work done
 * in a background AsyncTask. startSync runs SyncTask, which builds an authorised Calendar client
 * and pulls the events of each calendar that has a Google id into table_events. It then pushes
 * pending deletions, and every row marked event_google_synced==0, to the primary Google calendar.
 * saveEvent writes an edit locally and marks it unsynced; updateEvent does that and then runs
 * UpdateEventTask, which only pushes. The isInProgress flag is set before a task starts and
 * cleared when it finishes or is cancelled, and while it is set no second task starts;
 * accountEmail is re-read from settings before each start.
 */
package com.brirotec.calendar_plus.utils.googlecal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;
import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.FullscreenNotification;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.Reminder;
import com.brirotec.calendar_plus.components.helpers.NotificationHelper;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.Util;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SyncUtil {
    /**
     * Used for the database, dialogs and toasts; isActivityAlive casts it to Activity, so it must
     * be an Activity whenever a task reaches onPostExecute.
     */
    private Context context;
    /**
     * Shared by the outer class and its tasks: showProgress replaces it and the dismissProgress
     * methods null it, so at most one dialog is held at a time.
     */
    private ProgressDialog progressBar;
    /**
     * True from a task's onPreExecute until its onPostExecute or onCancelled; while it is set,
     * startSync and updateEvent start nothing. AsyncTask runs those callbacks on the main thread.
     */
    private boolean isInProgress = false;
    /**
     * The last SyncTask started by startSync, kept so dismiss can cancel it and a later start can
     * close its dialog.
     */
    private SyncTask mSyncTask;
    public static final String TAG = "SyncUtil";
    public static String accountName;
    /**
     * Copied from settings at each start; builClient selects this account, and insertOrUpdateEvent
     * uses it to find the user among an event's attendees.
     */
    protected static String accountEmail;

    public SyncUtil(Context context) {
        this.context = context;
    }

    /**
     * Google sync init
     */
    public void startSync() {
        // Re-read on every call, so a login or logout recorded in settings since the last sync
        // takes effect.
        accountEmail = getAccountEmail();
        // With no stored email there is no account to sync, and a running sync is never joined by
        // a second one; in both cases the call does nothing.
        if (!isInProgress && accountEmail != null) {
            // Closes the shared progress dialog if the previous sync left one open, before the new
            // task shows its own.
            if (mSyncTask!=null){
                mSyncTask.dismissProgress();
            }
            mSyncTask = new SyncTask();
            // execute returns at once; the work continues in doInBackground, and the result
            // arrives in onPostExecute on the main thread.
            mSyncTask.execute();
        }
    }

    /**
     * Get the stored account email
     */
    public static String getAccountEmail() {
        // Returns null when no account is logged in, which makes both startSync and updateEvent do
        // no network work.
        return CalendarApp.getInstance().getSettings().getString("gmail_login", null);
    }

    /**
     * Get the stored account name
     */
    public static String getAccountName() {
        // The value is written by insertOrUpdateEvent from the display name Google reports for the
        // user's own attendee entry, and stays null until then.
        return CalendarApp.getInstance().getSettings().getString("gmail_name", null);
    }

    /**
     * cancel(true) interrupts the background thread; the loops notice it through isDismissed at
     * their next check, and onCancelled then closes the dialog and clears isInProgress.
     */
    public void dismiss() {
        if (mSyncTask != null) {
            mSyncTask.cancel(true);
        }
    }


    /**
     * The local save comes first, so the pushed row already carries the change with
     * event_google_synced==0. When no account is set or a sync is running, only the save happens
     * and the row waits for the next sync.
     */
    public void updateEvent(Event e) {
        saveEvent(e, context);
        updateEvent(e, context);
    }

    /**
     * The task it starts pushes every row marked unsynced to the primary calendar, and that
     * includes the row just saved.
     */
    private void updateEvent(Event e, Context aContext) {
        accountEmail = getAccountEmail();
        if (!isInProgress && accountEmail != null) {
            new UpdateEventTask(e).execute();
        }
    }


    /**
     * Used for both new and edited events. The row is left with event_google_synced==0, so the
     * next push sends it and a pull before then does not overwrite it.
     */
    public static void saveEvent(Event e, Context context) {
        // Remember all the entered information to the database, then synchronize later.
        ContentValues cv = new ContentValues();
        cv.put("event_title", e.mName);
        cv.put("event_calendar_id", e.mCalendar.id);
        // All-day dates go through the Event helpers, so they are stored in the same normalised
        // form that insertOrUpdateEvent writes for all-day events pulled from Google.
        if (e.mAllDay) {
            cv.put("event_start", Event.getAllDayEventStart(e.mDateStart));
            cv.put("event_end", Event.getAllDayEventEnd(e.mDateEnd));
        } else {
            cv.put("event_start", e.mDateStart);
            cv.put("event_end", e.mDateEnd);
        }
        cv.put("event_all_day_flag", e.mAllDay ? 1 : 0);
        // Must run before getRemindersString: reminders with negative ids are inserted here and
        // given real ids, which then appear in the stored reminder id string.
        checkReminders(context, e.mReminder);
        cv.put("event_reminder_ids", e.getRemindersString());
        cv.put("event_attendee_ids", Event.getAttendeeString(e.mAttendees));
        cv.put("event_attachments_ids", Event.getAttachmentsString(e.mAttachments));
        cv.put("event_location", e.mLocation);
        cv.put("event_description", e.mDescription);
        cv.put("event_repeat", e.mRepeatType.ordinal());
        cv.put("event_repeat_start", e.mRepeatStart);
        cv.put("event_repeat_end", e.mRepeatEnd);
        cv.put("event_is_creator", e.isCreator);
        cv.put("event_response_status", e.responseStatus);
        cv.put("event_guests_can_modify", e.canModifyEvent ? 1 : 0);
        cv.put("event_guests_can_invite", e.canInviteGuests ? 1 : 0);
        cv.put("event_guests_can_see_guests", e.canSeeGuestList ? 1 : 0);
        cv.put("event_visibility", e.mPrivacy.toString());
        cv.put("event_free_busy", e.mAvailability.toString());

        // Only a new event gets the logged-in account as organizer; an edit keeps the organizer
        // already stored.
        if (e.isNew) {
            cv.put("event_organizer_email", getAccountEmail());
        }
        Log.d(TAG, "Attendee IDS: " + cv.get("event_attendee_ids"));

        // Marks the row for the next push; the update time records this local edit.
        cv.put("event_google_synced", 0);
        cv.put("event_google_update_time", System.currentTimeMillis());

        // save data into the system
        Database db = Database.getInstance(context);
        long id = e.mId;
        // insert returns the new event_id, which links the attendees below; an edit reuses e.mId.
        if (e.isNew) {
            id = db.insert("table_events", cv);
        } else {
            db.update("table_events", "event_id==" + e.mId, cv);
        }

        // insert or update attendees
        DBMethods.insertOrUpdateAttendeesStatus(db, id, e.mAttendees);

        Log.d(TAG, "Save event by ID: " + id);

        // Each reminder's schedule time is recomputed for the saved dates, and the next alarm is
        // armed once, after all of them are updated.
        if (e.mReminder.size() > 0) {
            NotificationHelper hp = new NotificationHelper(context);
            for (Reminder r : e.mReminder) {
                hp.updateScheduleTime(e, r);
            }
             hp.startNextNotificationAlarm();
        }
        
        Database.notifyWidgets(context);
    }




    /**
     * Changes the list elements in place. A reminder with a negative id is stored and given the
     * returned id, and one with id 0 or more is left alone, so a second call inserts nothing.
     */
    public static void checkReminders(Context context, ArrayList<Reminder> reminders) {
        Database db = Database.getInstance(context);
        for (Reminder reminder : reminders) {
            if (reminder.id < 0) {
                reminder.id = DBMethods.insertOrUpdateReminder(db, reminder);
            }
        }
    }


    /**
     * Maps a Google reminder method to a local type name: email and sms pass through, and any
     * other method, such as popup, becomes Alert. method must not be null, since equals is called
     * on it.
     */
    public static String convertRemoteMethodName(String method) {
        return (method.equals("email") || method.equals("sms")) ? method : "Alert";
    }


    /**
     * The reverse mapping, used for pushes: email and sms pass through, and any other local type,
     * such as Alert, is sent as popup. With convertRemoteMethodName, a popup reminder becomes
     * Alert locally and popup again on the way back.
     */
    public static String convertLocalMethodName(String method) {
        return (method.equals("email") || method.equals("sms")) ? method : "popup";
    }

    /**
     * Runs one full two-way sync off the main thread; UpdateEventTask reuses its client building
     * and push steps.
     */
    private class SyncTask extends AsyncTask<Void, Void, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * UpdateEventTask turns this off, so a background push shows no toast.
         */
        protected boolean showToast = true;
        protected GoogleAccountCredential credential;
        /**
         * The transport and JSON factory belong to each task instance, so every sync builds a
         * fresh client.
         */
        protected final HttpTransport transport = AndroidHttp.newCompatibleTransport();
        protected final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        protected com.google.api.services.calendar.Calendar client;
        /**
         * Set in onCancelled, which runs only after doInBackground returns; during the background
         * steps a cancel is seen through isCancelled in isDismissed.
         */
        protected boolean dismissed;
        /**
         * Overwritten by each caught IOException, so it describes the latest failure: true when
         * the host could not be resolved.
         */
        protected boolean isNoInternetError = false;
        /**
         * Once any other IOException occurs during pull or push this stays true, and
         * doInBackground then reports failure.
         */
        protected boolean isFailed = false;

        /**
         * Runs on the main thread before doInBackground, so the dialog and the busy flag are in
         * place before any network work starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            isInProgress = true;
        }

        /**
         * Pulls before pushing: a pull skips rows still marked unsynced, so local edits survive
         * it, and the push that follows sends them. A cancel between steps returns false; a failed
         * pull does not stop the push, but isFailed makes the result false at the end.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            builClient();
            if (isDismissed()) {
                return false;
            }

            boolean result = true;
            updateDatabase();
            if (isDismissed()) {
                return false;
            }
            updateGoogleCalendar();
            if (isDismissed() || isFailed) {
                result = false;
            }
            return result;
        }

        /**
         * Must run before the other steps, because they all use client.
         */
        protected void builClient() {
            final String authToken = CalendarApp.getInstance().getSettings().getString("gmail_token", null);
            // build client
            HttpRequestInitializer httpRequestInitializer = new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest httpRequest) throws IOException {
                    httpRequest.getHeaders().setAuthorization(authToken);
                }
            };
            // The credential authorises each request for the stored account with the full calendar
            // scope, and the builder takes it as its request initializer.
            credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/calendar"));
            credential.setSelectedAccountName(accountEmail);
            Calendar.Builder builder = new Calendar.Builder(transport, jsonFactory, credential).setApplicationName(context.getString(R.string.app_name));
            // A set "google_calendar_root_url" sends the requests there (a Calendar API stand-in)
            // instead of to the library's own address.
            String rootUrl = CalendarApp.getInstance().getSettings().getString("google_calendar_root_url", null);
            if (rootUrl != null) builder.setRootUrl(rootUrl);
            client = builder.build();
        }

        /**
         * Pushes only to the primary Google calendar. With no primary row nothing is deleted or
         * sent, and unsynced rows stay pending.
         */
        protected void updateGoogleCalendar() {
            Database db = Database.getInstance(context);
            String calendarId = getPrimaryCalendar();
            if (calendarId != null) {
                // Deleted event list on google calendar
                updateGoogleDeletedEvents(db, calendarId);
                if (isDismissed()) {
                    return;
                }
                // Updated event list on google calendar
                Calendar.Events events = client.events();
                // null means the sync was cancelled while rows were read, so nothing is sent.
                HashMap<Long, com.google.api.services.calendar.model.Event> eventList = getEventList();
                if (eventList == null) return;
                // HashMap iteration order is unspecified, so rows are sent in no particular order.
                for (Long key : eventList.keySet()) {
                    if (isDismissed()) {
                        return;
                    }
                    String id = null;
                    long googleUpdateTime = 0;
                    com.google.api.services.calendar.model.Event event = eventList.get(key);
                    Log.d("DateCalender", event.toString());
                    // Rows that already have a remote id are updated in place. Rows without
                    // one are inserted, and the id Google returns is stored so the next push
                    // updates instead of inserting again. A row that fails stays unsynced, and
                    // the next rows are still sent.
                    try {
                        if (event.getId() != null) {
                            // Sent with notifications on, so Google is asked to notify the
                            // attendees; on this path the remote update time is not stored.
                            event = events.update(calendarId, event.getId(), event).setSendNotifications(true).execute();

                            ContentValues cv = new ContentValues();
                            cv.put("event_google_synced", 1);
                            db.update("table_events", "event_id==" + key, cv);
                        } else {
                            event = events.insert(calendarId, event).setSendNotifications(true).execute();
                            if(event!=null){
                                id = event.getId();
                                // googleUpdateTime stays 0 when the response has no updated time.
                                if (event.getUpdated() != null) {
                                    googleUpdateTime = event.getUpdated().getValue();
                                }
                            }

                            if (id!= null) {
                                ContentValues cv = new ContentValues();
                                cv.put("event_google_id", id);
                                cv.put("event_google_update_time", googleUpdateTime);
                                cv.put("event_google_synced", 1);
                                db.update("table_events", "event_id==" + key, cv);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unresolved host marks no-internet but not failure; any other
                        // IOException sets isFailed for the rest of the run. Example: a timeout on
                        // one row and then an unknown host on the next leave both isFailed and
                        // isNoInternetError true.
                        isNoInternetError = e instanceof UnknownHostException;
                        isFailed = isFailed || !isNoInternetError;
                    }
                }
            }
        }

        /**
         * Returns the Google id of the first calendar row flagged primary, or null when none is
         * flagged or the query gives no cursor.
         */
        private String getPrimaryCalendar() {
            String result = null;
            Database db = Database.getInstance(SyncUtil.this.context);
            Cursor cursor = db.query("table_calendars",
                    new String[]{"catlendar_google_id"},
                    "catlendar_is_primary_google>=1");

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }

        /**
         * Builds one API event for each local row with event_google_synced==0, keyed by event_id;
         * returns null when the sync is cancelled midway.
         */
        private HashMap<Long, com.google.api.services.calendar.model.Event> getEventList() {
            HashMap<Long, com.google.api.services.calendar.model.Event> result = new HashMap<Long, com.google.api.services.calendar.model.Event>();
            Database db = Database.getInstance(SyncUtil.this.context);

            Cursor cursor = db.query("table_events", "event_google_synced==0");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (isDismissed()) {
                        return null;
                    }

                    // Columns are read by position: 0 id, 2 title, 3 start, 4 end, 5 all-day flag,
                    // 6 reminder ids, 8 location, 9 description, 14 Google id. These positions
                    // must match the column order of table_events.
                    long id = cursor.getLong(0);
                    com.google.api.services.calendar.model.Event event = new com.google.api.services.calendar.model.Event();
                    // A local Event used only to parse the reminder id string into Reminder
                    // objects for addLocalToRemoteReminders.
                    Event localEvent = new Event();
                    localEvent.setReminders(context, cursor.getString(6));

                    // A null Google id sends the row down the insert path in updateGoogleCalendar.
                    event.setId(cursor.getString(14));
                    event.setSummary(cursor.getString(2));
                    event.setDescription(cursor.getString(9));
                    // Timed events are sent as instants in the device's default time zone.
                    if (cursor.getInt(5) == 0) {
                        Date start = new Date(cursor.getLong(3));
                        DateTime sd = new DateTime(start, TimeZone.getDefault());
                        EventDateTime edS = new EventDateTime().setDateTime(sd);
                        event.setStart(edS);
                        Date end = new Date(cursor.getLong(4));
                        DateTime se = new DateTime(end, TimeZone.getDefault());
                        EventDateTime edE = new EventDateTime().setDateTime(se);
                        event.setEnd(edE);
                    } else {
                        // The dates are the local days; Google's all-day end date is exclusive,
                        // so it is the day after the local end.
                        Date start = new Date(cursor.getLong(3));
                        // A date-only DateTime; its offset argument is in minutes, so a zone at
                        // UTC+2 gives 7200000 / 60000 = 120.
                        DateTime sd = new DateTime(true, start.getTime(), TimeZone.getDefault().getOffset(start.getTime()) / 60000);
                        EventDateTime edS = new EventDateTime().setDate(sd);
                        event.setStart(edS);
                        // 24 * 60 * 60 * 1000L is 86400000 ms, one day, computed as a long.
                        Date end = new Date(cursor.getLong(4) + 24 * 60 * 60 * 1000L);
                        DateTime se = new DateTime(true, end.getTime(), TimeZone.getDefault().getOffset(end.getTime()) / 60000);
                        EventDateTime edE = new EventDateTime().setDate(se);
                        event.setEnd(edE);
                    }
                    event.setLocation(cursor.getString(8));
                    addLocalToRemoteReminders(event, localEvent);
                    // Google's visibility values are lowercase words such as private, so the
                    // stored Privacy text is lowercased first.
                    event.setVisibility(cursor.getString(cursor.getColumnIndex("event_visibility")).toLowerCase());
                    List<EventAttendee> attendees = DBMethods.getAttendeesForCalendarEvent(context, Database.getInstance(context), id);
                    // Attendees whose addresses Util.isValidEmail rejects are dropped before
                    // sending; i-- keeps the index on the element that slid into the removed slot.
                    // Example: for [a, bad, c], bad is removed at i=1, i goes back to 0, and the
                    // next pass checks c at index 1.
                    for (int i = 0; i < attendees.size(); i++) {
                        if (!Util.isValidEmail(attendees.get(i).getEmail())) {
                            attendees.remove(i);
                            i--;
                        }
                    }
                    event.setAttendees(attendees);
                    result.put(id, event);
                } while (cursor.moveToNext());
            }

            if (cursor != null) cursor.close();
            return result;
        }


        /**
         * Fills remoteEvent's reminders from the local ones. When there is any local reminder,
         * Google's defaults are switched off and only the local reminders apply; when there is
         * none, useDefault lets the calendar's own defaults apply.
         */
        private void addLocalToRemoteReminders(com.google.api.services.calendar.model.Event remoteEvent, Event localEvent) {
            Log.d(TAG, "Sync reminder: event name: " + remoteEvent.getSummary());
            com.google.api.services.calendar.model.Event.Reminders remiders;
            if (remoteEvent.getReminders() == null) {
                remiders = new com.google.api.services.calendar.model.Event.Reminders();
            } else {
                remiders = remoteEvent.getReminders();
            }

            remoteEvent.setReminders(remiders);

            List<EventReminder> res;

            if (remiders.getOverrides() == null) {
                res = new ArrayList<EventReminder>();
            } else {
                res = remiders.getOverrides();
            }

            if (localEvent.mReminder.size() > 0) {
                // The same list object is set here before the loop below fills it, so the
                // reminders added afterwards still reach the event.
                remiders.setOverrides(res);
                remiders.setUseDefault(false);
            } else {
                remiders.setUseDefault(true);
            }

            Log.d(TAG, "Sync reminder string: " + localEvent.getRemindersString());
            for (Reminder r : localEvent.mReminder) {
                EventReminder er = new EventReminder();
                er.setMethod(convertLocalMethodName(r.type.toString()));
                // Local reminder times are milliseconds before the event; 900000 ms becomes 15
                // minutes.
                er.setMinutes((int) r.time / (60 * 1000));
                res.add(er);
            }
        }


        /**
         * table_deleted_events lists the Google ids of locally deleted events. A successful remote
         * delete removes the id from that list; a failed one keeps it for the next sync. The
         * matching table_events row is deleted in either case, and a failure here does not set
         * isFailed.
         */
        private void updateGoogleDeletedEvents(Database db, String calendarId) {
            Calendar.Events events = client.events();
            Cursor cursor = db.query("table_deleted_events", new String[]{"deleted_event_google_id"}, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String deletedId = cursor.getString(0);
                    if (deletedId == null || deletedId.length() < 0) {
                        continue;
                    }
                    // Double quotes are doubled so the id stays inside the quoted SQL literal; an
                    // id a"b is written as a""b.
                    String quotedId = deletedId.replace("\"", "\"\"");
                    try {
                        events.delete(calendarId, deletedId).execute();
                        db.delete("table_deleted_events", "deleted_event_google_id==\"" + quotedId + "\"");
                    } catch (IOException e) {
                        isNoInternetError = e instanceof UnknownHostException;
                    }
                    db.delete("table_events", "event_google_id==\"" + quotedId + "\"");
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        }


        /**
         * Pulls every calendar that has a Google id. Each calendar has its own try, so one that
         * fails sets the flags and the others are still read.
         */
        private void updateDatabase() {
            ArrayList<LocalCalendar> calendars = getGoogleCalendar();
            if (calendars.size() == 0 || isDismissed()) return;
            Database db = Database.getInstance(context);
            for (LocalCalendar c : calendars) {
                try {
                    Log.d(TAG, "Event info~~~~~: calendar:  " + c.googleId);
                    // showDeleted makes Google return cancelled events too, so deletions made
                    // elsewhere reach the local table.
                    Events events = client.events().list(c.googleId).setShowDeleted(true).execute();
                    // Google hands the list out a page at a time; every page is read.
                    List<com.google.api.services.calendar.model.Event> items = events.getItems();
                    while (events.getNextPageToken() != null) {
                        events = client.events().list(c.googleId).setShowDeleted(true).setPageToken(events.getNextPageToken()).execute();
                        items.addAll(events.getItems());
                    }
                    // Held false for the import loop and set back to true when the loop ends or
                    // the sync is cancelled inside it.
                    FullscreenNotification.shouldShow=false;
                    for (com.google.api.services.calendar.model.Event e : items) {
                        if (isDismissed()) {
                            FullscreenNotification.shouldShow=true;
                            return;
                        }
                        // Cancelled events are removed locally by their Google id instead of being
                        // stored.
                        if (e.getStatus().equals("cancelled")) {
                            DBMethods.deleteEvent(context, Database.getInstance(context), e.getId());
                            continue;
                        }

                        insertOrUpdateEvent(db, e, c);
                    }
                    FullscreenNotification.shouldShow=true;
                } catch (IOException e) {
                    e.printStackTrace();
                    isNoInternetError = e instanceof UnknownHostException;
                    isFailed = isFailed || !isNoInternetError;
                }
            }
        }

        /**
         * Maps one Google event onto a local row of calendar c. It finds an existing row by Google
         * id and leaves that row untouched if it has unsynced local edits; otherwise it writes the
         * row, merges the remote reminders into the local ones, and links the attendees.
         */
        private void insertOrUpdateEvent(Database db, com.google.api.services.calendar.model.Event e, LocalCalendar c) {
            Event event = new Event();
            event.mCalendar = c;
            event.mGoogleId = e.getId();
            event.mName = e.getSummary();
            // -1 stays as the start when Google sends no start.
            event.mDateStart = -1;
            // With a creator, isCreator follows its self flag; without one, the user counts as
            // creator unless an organizer other than the user is named.
            event.isCreator = e.getCreator() != null ? e.getCreator().isSelf() : (e.getOrganizer() == null || e.getOrganizer().isSelf());
            event.canModifyEvent = e.isGuestsCanModify();
            event.canInviteGuests = e.isGuestsCanInviteOthers();
            event.canSeeGuestList = e.isGuestsCanSeeOtherGuests();
            // Defaults to needsAction and is replaced by the status of the attendee whose email
            // equals the account email; that attendee's display name is saved as gmail_name, which
            // getAccountName reads.
            event.responseStatus = "needsAction";
            event.organizerMail = e.getOrganizer() == null ? "" : e.getOrganizer().getEmail();
            event.mPrivacy = Event.Privacy.getType(e.getVisibility());
            if (e.getAttendees() != null) {
                for (EventAttendee a : e.getAttendees()) {
                    if (a.getEmail() != null && a.getEmail().equals(SyncUtil.accountEmail)) {
                        event.responseStatus = a.getResponseStatus();
                        CalendarApp.getInstance().getSettings().setString("gmail_name", a.getDisplayName());
                    }
                    
                }
            }

            if (e.getStart() != null) {
                // A dateTime start means a timed event; a date-only start marks an all-day event
                // and is normalised by getAllDayEventStart.
                if (e.getStart().getDateTime() != null) {
                    event.mDateStart = e.getStart().getDateTime().getValue();
                } else if (e.getStart().getDate() != null) {
                    event.mDateStart = e.getStart().getDate().getValue();
                    event.mDateStart = Event.getAllDayEventStart(event.mDateStart);
                    event.mAllDay = true;
                }
            }

            // The start is the fallback end. All-day ends are derived from the normalised start,
            // not read from Google. An end time marked unspecified keeps the end equal to the
            // start; otherwise Google's end dateTime or date is used.
            event.mDateEnd = event.mDateStart;
            if (event.mAllDay) {
                event.mDateEnd = Event.getAllDayEventEnd(event.mDateStart);
            } else if (e.getEndTimeUnspecified() != null && e.getEndTimeUnspecified()) {
                event.mDateEnd = event.mDateStart;
            } else if (e.getEnd() != null) {
                if (e.getEnd().getDateTime() != null) {
                    event.mDateEnd = e.getEnd().getDateTime().getValue();
                } else if (e.getEnd().getDate() != null) {
                    event.mDateEnd = e.getEnd().getDate().getValue();
                    event.mDateEnd = Event.getAllDayEventEnd(event.mDateEnd);
                }
            }

            event.mDescription = e.getDescription();
            event.mLocation = e.getLocation();
            event.mUpdateTime = e.getUpdated() == null ? 0 : e.getUpdated().getValue();

            // Attendee rows are written before the unsynced check below, so they are updated even
            // when the event row is left alone.
            ArrayList<Contact> ids = insertOrUpdateAttendees(db, e);

            long id = -1;
            // Single quotes in the Google id are doubled for the SQL literal; String.valueOf turns
            // a null id into the text null.
            Cursor cur = db.query("table_events", new String[]{"event_id", "event_google_update_time", "event_google_synced"}, "event_google_id=='" + String.valueOf(event.mGoogleId).replace("'", "''") + "'");
            if (cur == null || !cur.moveToFirst()) {
            } else {
                id = cur.getLong(0);
                event.mId = id;
                // a locally modified event that is not yet synced is kept as is
                if (cur.getInt(2) == 0) {
                    cur.close();
                    return;
                }
            }
            if (cur != null) cur.close();


            ContentValues cv = new ContentValues();
            cv.put("event_title", event.mName);
            cv.put("event_all_day_flag", event.mAllDay ? 1 : 0);
            cv.put("event_description", event.mDescription);
            cv.put("event_start", event.mDateStart);
            cv.put("event_end", event.mDateEnd);
            cv.put("event_google_id", event.mGoogleId);
            cv.put("event_location", event.mLocation);
            cv.put("event_google_synced", 1);
            cv.put("event_is_creator", event.isCreator);
            cv.put("event_response_status", event.responseStatus);
            cv.put("event_guests_can_modify", event.canModifyEvent ? 1 : 0);
            cv.put("event_guests_can_invite", event.canInviteGuests ? 1 : 0);
            cv.put("event_guests_can_see_guests", event.canSeeGuestList ? 1 : 0);
            cv.put("event_organizer_email", event.organizerMail);
            cv.put("event_visibility", event.mPrivacy.toString());
            Log.d(TAG, "Event JSON: " + e.toString());

            // The attendee id string is written only when the event has attendees, so an update
            // without attendees keeps the stored string.
            if (ids != null && ids.size() > 0) {
                cv.put("event_attendee_ids", Event.getAttendeeString(ids));
            }
            
            // When the lookup above matched a row, mId holds its id and that row is updated in
            // place. Otherwise a row is inserted in calendar c; event_calendar_id is set only on
            // insert, so an existing row keeps its calendar.
            if (event.mId >= 0) {
                Log.d(TAG, "Update event calendar ID: " + c.id);
                db.update("table_events", "event_id==" + event.mId, cv);
                id = event.mId;
            } else {
                cv.put("event_calendar_id", c.id);
                Log.d(TAG, "Insert event calendar ID: " + c.id);
                id = db.insert("table_events", cv);
            }
            // The stored row is reloaded to get its local reminders, and mDateStart is set to the
            // remote start so new reminders are scheduled from it.
            Event currentEvent = DBMethods.getEventById(context, id);
            currentEvent.mDateStart = event.mDateStart;

            // Reminders are read from column 6, the reminder id string, only when the row has an
            // alarm.
            if (currentEvent.mHasAlarm) {
                Cursor cursor = db.query("table_events", "event_id==" + id);
                if (cursor != null && cursor.moveToFirst()) {
                    currentEvent.setReminders(context, cursor.getString(6));
                }
                if (cursor != null) cursor.close();
            }

            // check remote and local reminers
            ArrayList<Reminder> newReminder = new ArrayList<Reminder>();
            // Remote reminders that match no local one by minutes and type are added, and local
            // reminders missing remotely are kept. checkReminders gives the new ones ids, and the
            // row's reminder id string is then rewritten to include them.
            com.google.api.services.calendar.model.Event.Reminders remoteReminders = e.getReminders();
            addNewRemoteReminders(currentEvent, newReminder, remoteReminders);
            currentEvent.mReminder.addAll(newReminder);
            checkReminders(context, currentEvent.mReminder);
            updateDbEventReminders(db, id, currentEvent);

            // reschedule new reminders
            if (newReminder.size() > 0) {
                NotificationHelper hp = new NotificationHelper(context);
                for (Reminder r : newReminder) {
                    hp.updateScheduleTime(currentEvent, r);
                    Log.d(TAG, "New reminder!!! start after " + r.time + " Schedule time: " + r.scheduleTime);
                }
                hp.startNextNotificationAlarm();
            }

            DBMethods.insertOrUpdateAttendeesStatus(db, id, ids);
        }

        /**
         * Rewrites only the reminder id string of row id, built from the event's reminder list.
         */
        private void updateDbEventReminders(Database db, long id, Event event) {
            ContentValues cv = new ContentValues();
            cv.put("event_reminder_ids", event.getRemindersString());
            db.update("table_events", "event_id==" + id, cv);
        }

        /**
         * Collects into newReminder each remote override that matches none of the event's
         * reminders. Example: a local 15-minute Alert, and remote popup 15 and email 30; popup
         * maps to Alert and matches, so only email 30 is added, with time 1800000 ms and value 30
         * Minutes. A null Reminders or null overrides adds nothing.
         */
        private void addNewRemoteReminders(Event event, ArrayList<Reminder> newReminder, com.google.api.services.calendar.model.Event.Reminders remoteReminders) {
            // check remote reminder
            if (remoteReminders != null && remoteReminders.getOverrides() != null) {
                for (EventReminder er : remoteReminders.getOverrides()) {
                    boolean canBeAdded = true;
                    for (Reminder r : event.mReminder) {
                        if (compareReminders(er, r)) {
                            canBeAdded = false;
                        }
                    }
                    if (canBeAdded) {
                        Reminder r = new Reminder();
                        r.time = er.getMinutes() * 60L * 1000L;
                        // -1 marks the reminder as not yet stored, so checkReminders inserts it.
                        r.id = -1;
                        r.type = Reminder.ReminderType.getInstance(convertRemoteMethodName(er.getMethod()));
                        r.value = r.time / (60 * 1000) + " Minutes";
                        newReminder.add(r);
                    }
                }
            }
        }

        /**
         * Equal when the whole minutes and the type match after the remote method is mapped to the
         * local name; a local 90000 ms reminder counts as 1 minute, because the division
         * truncates.
         */
        private boolean compareReminders(EventReminder er, Reminder r) {
            long localMinutes = r.time / (60 * 1000);
            String remoteType = convertRemoteMethodName(er.getMethod());
            Log.d(TAG, "Local: " + localMinutes + "; " + r.type.toString());
            Log.d(TAG, "Remote: " + er.getMinutes() + "; " + er.getMethod());
            return er.getMinutes().intValue() == localMinutes && remoteType.equals(r.type.toString());
        }


        /**
         * Attendees are matched to existing rows by display name and email. A missing name or
         * email is stored as TAG. Each returned contact carries its attendee row id, whether it
         * was updated or inserted.
         */
        private ArrayList<Contact> insertOrUpdateAttendees(Database db, com.google.api.services.calendar.model.Event event) {
            // Always returns a list, which is empty when the event has no attendees.
            ArrayList<Contact> ids = new ArrayList<Contact>();
            List<EventAttendee> attendees = event.getAttendees();
            if (attendees != null) {
                for (EventAttendee a : attendees) {
                    Contact c = new Contact();
                    ContentValues cv = new ContentValues();
                    c.name = a.getDisplayName() == null ? TAG : a.getDisplayName();
                    c.googleId = a.getId();
                    c.email = a.getEmail() == null ? TAG : a.getEmail();
                    // A missing response status is stored as needsAction.
                    String status = "needsAction";
                    if (a.getResponseStatus() != null) {
                        status = a.getResponseStatus();
                    }
                    c.responseStatus = status;

                    cv.put("attendee_name", c.name);
                    cv.put("attendee_google_id", c.googleId);
                    cv.put("attendee_mail", c.email);
                    cv.put("attendee_response_status", status);

                    Log.d(TAG, "Attendee id: " + a.getId());
                    // found by the name and email it is stored under, so guests without a name and
                    // namesakes stay apart
                    Cursor cursor = db.query("table_attendies", new String[]{"attendee_id"}, "attendee_name==? AND attendee_mail==?", new String[]{c.name, c.email}, null, null, null, null);
                    // The query binds name and email as arguments, so quotes in them need no
                    // escaping; the first matching row's id is reused.
                    if (cursor != null && cursor.moveToFirst()) {
                        cv.put("attendee_id", cursor.getLong(0));
                    }

                    if (cursor != null) cursor.close();

                    if (cv.containsKey("attendee_id")) {
                        // A failed update is printed and skipped, and the contact still carries
                        // the matched id.
                        try {
                            db.update("table_attendies", "attendee_id==" + cv.get("attendee_id"), cv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        c.id = cv.getAsLong("attendee_id");
                    } else {
                        long id = db.insert("table_attendies", cv);
                        c.id = id;
                    }
                    ids.add(c);
                }
            }
            return ids;
        }


        /**
         * Lists every calendar row that has a Google id; updateDatabase pulls each of them.
         */
        private ArrayList<LocalCalendar> getGoogleCalendar() {
            ArrayList<LocalCalendar> result = new ArrayList<LocalCalendar>();
            Database db = Database.getInstance(context);
            Cursor cursor = db.query("table_calendars", new String[]{
                    "catlendar_id",
                    "catlendar_google_id",
                    "catlendar_color"
            }, "catlendar_google_id IS NOT NULL");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    LocalCalendar c = new LocalCalendar();
                    c.id = cursor.getLong(0);
                    c.googleId = cursor.getString(1);
                    c.isPrimary = cursor.getInt(2) > 0;
                    result.add(c);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            return result;
        }

        /**
         * Runs on the main thread after doInBackground. A false result gives the failure text. A
         * true result gives the no-internet text after an unresolved host, since that error alone
         * leaves isFailed false, and the success text otherwise. No toast appears when showToast
         * is off or the activity is finishing, and isInProgress is cleared in every case.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            dismissProgress();

            if (isActivityAlive()) {
                if (success) {
                    if (isNoInternetError) {
                        if (showToast) {
                            Toast.makeText(context, context.getString(R.string.dialog_google_sync_fail_no_internet), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (showToast) {
                            Toast.makeText(context, context.getString(R.string.dialog_google_sync_success), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (showToast) {
                        Toast.makeText(context, context.getString(R.string.dialog_google_sync_fail), Toast.LENGTH_LONG).show();
                    }
                }
                dismissProgress();
            }

            isInProgress = false;
        }
        
        private void showProgress() {
            // Closes any dialog still held before creating a new one, so only one is shown. The
            // user cannot cancel it, so it stays open until a dismissProgress call.
            dismissProgress();
            progressBar = new ProgressDialog(context);
            progressBar.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressBar.setMessage(context.getString(R.string.dialog_google_sync_calendars));
            progressBar.setIndeterminate(true);
            progressBar.setCancelable(false);
            progressBar.show();
        }

        private void dismissProgress() {
            if (progressBar != null) {
                // cancel closes the dialog, and clearing the field lets later calls skip it.
                progressBar.cancel();
                progressBar = null;
            }
        }

        private boolean isActivityAlive() {
            return context != null && !((Activity) context).isFinishing();
        }

        /**
         * isCancelled turns true as soon as cancel is called, while dismissed is set only in
         * onCancelled, so the background steps check both.
         */
        public boolean isDismissed() {
            return dismissed || isCancelled();
        }
        
        /**
         * AsyncTask does not call onPostExecute after a cancel, so the dialog and the in-progress
         * flag have to be cleared here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissProgress();
            dismissed = true;
            isInProgress = false;
        }

        /**
         * cancel(true) interrupts the background thread; onCancelled then clears the dialog and
         * isInProgress.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            cancel(true);
        }
    }

    /**
     * A quiet push used after a local save: it shows no progress dialog and no toast, and it does
     * not pull from Google.
     */
    private class UpdateEventTask extends SyncTask {
        private Event mEvent;

        public UpdateEventTask(Event e) {
            this.showToast = false;
        }

        /**
         * Sets only the busy flag, so the save returns without a dialog appearing.
         */
        @Override
        protected void onPreExecute() {
            isInProgress = true;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Only the push runs, so remote changes wait for the next full sync. The result is
            // false only when the sync was cancelled, so push errors still count as success.
            builClient();

            updateGoogleCalendar();

            return dismissed ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // This class's private dismissProgress runs here; SyncTask.onPostExecute then calls
            // its own private version, since private methods are not overridden, and clears
            // isInProgress.
            dismissProgress();
            super.onPostExecute(success);
        }

        private void dismissProgress() {
            if (progressBar != null) {
                progressBar.dismiss();
                progressBar = null;
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            cancel(true);
        }
    }
}
