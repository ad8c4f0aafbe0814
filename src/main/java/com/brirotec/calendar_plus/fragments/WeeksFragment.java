/*
 * Shows one week of events as a list and loads them in the background. It handles the adapter's
 * edit, delete, copy, paste and create actions, and runs drag-and-drop through the pager view.
 * onCreateView trims the start date to midnight and builds the adapter. onResume calls requery,
 * which starts an EventLoader, and that loader's onPostExecute hands the events to the adapter.
 * The fields mDate, mLoaderTask and currentScroll are shared across these methods. setDrugView
 * must be called before any drag, creation or cancel method, because those methods use drugView
 * directly.
 */
package com.brirotec.calendar_plus.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.adapters.WeeksAdapter;
import com.brirotec.calendar_plus.components.helpers.EventManager;
import com.brirotec.calendar_plus.components.helpers.EventsLoader;
import com.brirotec.calendar_plus.custom_view.DragAndDropViewPager;
import com.brirotec.calendar_plus.custom_view.IScrollableFragment;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class WeeksFragment extends Fragment implements WeeksAdapter.EventActionListener, IScrollableFragment,
        AbsListView.OnScrollListener {
    public static final String TAG = "Drag Fragment";
    /**
     * Settings key for the copied event id. onCopyEvent stores it, and onPasteEvent reads it with
     * a default of -1 and clears it after launching the editor.
     */
    public static final String COPY_EVENT_ID = "save_copy_event";

    private ListView mList;

    private WeeksAdapter mAdapter;

    /**
     * Not null while a load is running, so requery starts no second loader. It is reset to null by
     * onPostExecute and by onPause.
     */
    private EventsLoader mLoaderTask;

    /**
     * Local midnight of the week's first day, as set in onCreateView; all day offsets and the load
     * range count from it.
     */
    private long mDate;
    /**
     * Pixel distance scrolled from the top of the first row. onScroll keeps it in step with the
     * list, and scrollBy changes it.
     */
    private int currentScroll = 0;

    private DragAndDropViewPager drugView;

    /**
     * The date goes into the arguments bundle under "date", which onCreateView reads back.
     */
    public static WeeksFragment newInstance(long date) {
        Bundle args = new Bundle();
        args.putLong("date", date);

        WeeksFragment f = new WeeksFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDate = formatDate(getArguments().getLong("date"));
        mList = (ListView) inflater.inflate(R.layout.activity_weeks_fragment, container, false);
        mAdapter = new WeeksAdapter(inflater.getContext(), mDate, new EventManager(null));
        mAdapter.setEventActionListener(this);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(this);
        return mList;
    }

    /**
     * Truncates to local midnight in the default time zone: 15:42:10.123 on some day becomes
     * 00:00:00.000 of that same day.
     */
    private long formatDate(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; requery does nothing if a load is already running or the
        // fragment is not visible.
        requery();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            // Closes any adapter popup so it does not stay open while the fragment is paused.
            mAdapter.dismissPopup();
        }
        if (mLoaderTask != null) {
            // Cancels the running load and clears the field so the next requery can start a fresh
            // one.
            mLoaderTask.cancel(true);
            mLoaderTask = null;
        }
    }

    /**
     * @return true if an activity is attached and it is not finishing, otherwise false.
     */
    private boolean checkActivity() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    public void setDrugView(DragAndDropViewPager drugView) {
        this.drugView = drugView;
    }

    @Override
    public void onEditEvent(Event event) {
        if (event != null && checkActivity()) {
            Intent i = new Intent(getActivity(), EditEventActivity.class);
            i.putExtra("editing_event", event.mId);
            Log.d("qwqw", "send event by ID: " + event.mId + "Is creator: " + event.isCreator + " Can modifi" +
                    "" + event.canModifyEvent);
            // The editor gets modify rights when the user created the event or guests are allowed
            // to modify it.
            i.putExtra("extra_modify", event.isCreator || event.canModifyEvent);

            startActivity(i);
        }
    }

    @Override
    public void onDeleteEvent(final Event ev) {
        // Asks for confirmation first; nothing is deleted unless OK is pressed.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.edit_warning_delete_event)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked again inside the click handler because the activity may have
                        // started finishing while the dialog was open.
                        if (ev != null && checkActivity()) {
                            DBMethods.deleteEvent(getActivity(), Database.getInstance(getActivity()), ev.mId);
                            // Also removes the event from the adapter so the list updates without
                            // a reload.
                            mAdapter.remove(ev.mId);
                        }
                    }
                }).create()
                .show();
    }

    @Override
    public void onCopyEvent(Event ev) {
        // Copying needs the drag-and-drop purchase; without it only a toast is shown.
        if (!PurchaseHelper.isActive(getActivity(), R.string.purchase_item_drug_and_drop)) {
            Toast.makeText(getActivity(), getString(R.string.setting_duplicate_pnh),
                    Toast.LENGTH_LONG).show();
        } else {
            if (ev != null && checkActivity()) {
                // Stores the id in app settings, replacing any id copied earlier.
                CalendarApp.getInstance().getSettings().setLong(COPY_EVENT_ID, ev.mId);
                Toast.makeText(getActivity(), getString(R.string.week_activity_copy_event),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onNewEvent(long date) {
        if (checkActivity()) {
            Intent i = new Intent(getActivity(), EditEventActivity.class);
            i.putExtra("editing_event_date", date);
            startActivity(i);
        }
        // Runs even when no activity is attached, so the drag view is always dismissed.
        onCancelCreation();
    }

    @Override
    public void onPasteEvent(long date) {
        long id = CalendarApp.getInstance().getSettings().getLong(COPY_EVENT_ID, -1);
        // The default of -1 means nothing was copied, so only non-negative ids are pasted.
        if (id >= 0) {
            Intent i = new Intent(getActivity(), EditEventActivity.class);
            i.putExtra("editing_event", id);
            i.putExtra("editing_event_paste", date);
            startActivity(i);
            // Cleared after the editor starts, so one copy can be pasted only once.
            CalendarApp.getInstance().getSettings().clearValue(COPY_EVENT_ID);
        }
        onCancelCreation();
    }

    @Override
    public void onLongClickEvent(Event ev, View view, int topCount, int bottomCount) {
        // Bitmap.createBitmap throws for a zero width or height, so views not yet laid out are
        // skipped.
        if (view == null || view.getHeight() <= 0 || view.getWidth() <= 0) {
            return;
        }
        // The event's view is drawn into this bitmap, which becomes the image that is dragged.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);

        if (PurchaseHelper.isActive(getActivity(), R.string.purchase_item_drug_and_drop)) {
            // Marks the event as being dragged and refreshes the adapter so its rows redraw with
            // the flag set.
            ev.isInDrug = true;
            mAdapter.notifyDataSetChanged();
            Rect r = new Rect();
            view.getGlobalVisibleRect(r);

            // startDrug takes the event, its snapshot, its on-screen rect and the week start, and
            // returns a point. A synthetic touch at that point then starts the drag.
            Point dragCenterPoint = drugView.startDrug(ev, b, r, mDate);
            dispatchMoveEvent(dragCenterPoint);

            Log.d(TAG, "On Long click");
        }
    }

    public void dispatchMoveEvent(Point dragCenterPoint) {
        // Sends an ACTION_DOWN with down time and event time both set to now and no meta state, so
        // the pager starts tracking from the given point.
        drugView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, dragCenterPoint.x, dragCenterPoint.y, 0));
    }

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private static final long MILLISECONDS_IN_WEEK = 604800000L;
    @Override
    public void onCreateEventClick(Event event, View parentView, float x) {
        if (PurchaseHelper.isActive(getActivity(), R.string.purchase_item_drug_and_drop)) {
            if (event.mCalendar == null) {
                // An event with no calendar gets a placeholder local calendar with id -1 and a
                // fixed colour, so the drag view has a colour to draw.
                event.mCalendar = new LocalCalendar(-1, "",
                        getResources().getColor(R.color.calendar_color_11));
            }
            int width = getResources().getDimensionPixelSize(R.dimen.week_event_width);
            Rect r = new Rect();
            parentView.getGlobalVisibleRect(r);
            // Centres a rect of event width on the touch x: with a width of 100 and x of 250, left
            // is 200 and right is 300. Top and bottom come from the parent's visible rect.
            r.left = (int) (x - width / 2);
            r.right = r.left + width;
            // A new event has no view yet, so it is passed with no snapshot bitmap.
            dispatchMoveEvent(drugView.startDrug(event, null, r, mDate));

            Log.d(TAG, "onCreateEventClick");
        }
    }

    @Override
    public void onCancelCreation() {
        drugView.dismiss();
    }

    @Override
    public boolean isInCreation() {
        return drugView.isInDrug();
    }

    @Override
    public int getTotalHeight() {
        // Seven rows at the first child's height, e.g. 120 px rows give 840; it is 0 while no row
        // is laid out.
        return mList.getChildAt(0) != null ? mList.getChildAt(0).getHeight() * 7 : 0;
    }

    @Override
    public int getScrollMaximum() {
        Rect r = new Rect();
        mList.getGlobalVisibleRect(r);
        // The total height minus the visible height, e.g. 840 − 500 = 340.
        return getTotalHeight() - r.height();
    }

    @Override
    public int getScrollPosition() {
        return currentScroll;
    }

    @Override
    public void scrollBy(int y) {
        currentScroll += y;
        // Puts item 0 at -currentScroll, so scrolling by 30 from 40 moves the first row's top to
        // -70.
        mList.setSelectionFromTop(0, -currentScroll);
        mList.postInvalidate();
    }

    @Override
    public void onEventPlaced(Event event, int eventDay, int x, int y) {
        // A negative id marks an unsaved new event; a creation popup opens at the drop point for
        // that day.
        if (event.mId < 0) {
            if (checkActivity()) {
                Calendar offset = Calendar.getInstance();
                offset.setTimeInMillis(mDate);
                offset.add(Calendar.DATE, eventDay);

                mAdapter.makeEventCreationPopup(mList, x, y, eventDay);
            }
        } else {
            // A dropped event that already exists moves to the new day but keeps its time of day
            // and length. If mDate is Monday midnight and the event runs 09:30–10:45, eventDay 3
            // makes it Thursday 09:30–10:45.
            long timeDiff = event.mDateEnd - event.mDateStart;
            Calendar prevTime = Calendar.getInstance();
            prevTime.setTimeInMillis(event.mDateStart);
            Calendar offset = Calendar.getInstance();
            offset.setTimeInMillis(mDate);
            offset.add(Calendar.DATE, eventDay);

            offset.set(Calendar.HOUR_OF_DAY, prevTime.get(Calendar.HOUR_OF_DAY));
            offset.set(Calendar.MINUTE, prevTime.get(Calendar.MINUTE));
            offset.set(Calendar.SECOND, prevTime.get(Calendar.SECOND));
            offset.set(Calendar.MILLISECOND, prevTime.get(Calendar.MILLISECOND));

            event.mDateStart = offset.getTimeInMillis();
            event.mDateEnd = event.mDateStart + timeDiff;

            // The new dates are saved first, then the adapter is updated, then the drag view is
            // dismissed.
            DBMethods.updateEventsDate(getActivity(), Database.getInstance(getActivity()), event);

            mAdapter.addOrUpdate(event);
            onCancelCreation();
        }
    }

    @Override
    public void notifyChange() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void requery() {
        // Loads only when an activity is attached, the fragment is visible and no load is already
        // running.
        if (getActivity() != null && isVisible() && mLoaderTask == null) {
            mLoaderTask = new EventLoader(getActivity());
            // The range runs from mDate through the last millisecond before the next week begins,
            // both ends included.
            mLoaderTask.execute(mDate, mDate + MILLISECONDS_IN_WEEK - 1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View child = mList.getChildAt(0);
        if (child == null) {
            // An empty list counts as unscrolled.
            currentScroll = 0;
        } else {
            // For example, with firstVisibleItem 0 and a child top of -40, currentScroll becomes
            // 40; with firstVisibleItem 2, rows of 100 and the same top, 240.
            int rowsOffset = -child.getHeight() * firstVisibleItem;
            currentScroll = -(rowsOffset + child.getTop());
        }
    }

    /**
     * Gives EventsLoader its column list and the way each cursor row is parsed, then sends the
     * results to the adapter.
     */
    private class EventLoader extends EventsLoader {
        protected EventLoader(Context context) {
            super(context);
        }

        @Override
        protected Event parseEvent(Cursor cursor) {
            Event event = new Event();
            // The first nine fields are read by position, so their indices must match the order in
            // getColumns.
            event.mId = cursor.getLong(0);
            event.mDateStart = cursor.getLong(2);
            event.mDateEnd = cursor.getLong(3);
            String alarms = cursor.getString(4);
            // The event has an alarm only when the reminder-id text is non-null and not empty;
            // only then are the reminders set from it.
            event.mHasAlarm = alarms != null && alarms.length() > 0;
            if (event.mHasAlarm) {
                event.setReminders(getActivity(), alarms);
            }
            event.mName = cursor.getString(5);
            // The all-day flag is stored as an integer; any value above zero counts as true.
            event.mAllDay = cursor.getInt(6) > 0;
            event.mLocation = cursor.getString(7);
            event.mDescription = cursor.getString(8);

            // The remaining columns are looked up by name, so their place in getColumns does not
            // matter.
            event.isCreator = cursor.getInt(cursor.getColumnIndex("event_is_creator")) > 0;
            event.responseStatus = cursor.getString(cursor.getColumnIndex("event_response_status"));
            cursor.getString(cursor.getColumnIndex("event_attendee_ids"));
            // Attendees come from a separate database query for each parsed event.
            event.setAttendees(DBMethods.getAttendeesForEvent(getActivity(), Database
                    .getInstance(getActivity()), event.mId));

            event.setAttachments(getActivity(), cursor.getString(cursor.getColumnIndex(
                    "event_attachments_ids")));
            event.canModifyEvent = cursor.getInt(cursor.getColumnIndex("event_guests_can_modify")) > 0;
            event.canInviteGuests = cursor.getInt(cursor.getColumnIndex("event_guests_can_invite")) > 0;
            event.canSeeGuestList = cursor.getInt(cursor.getColumnIndex("event_guests_can_see_guests")) > 0;
            event.organizerMail = cursor.getString(cursor.getColumnIndex("event_organizer_email"));
            event.mPrivacy = Event.Privacy.getType(cursor.getString(cursor.getColumnIndex(
                    "event_visibility")));
            event.mAvailability = Event.Availability.getType(cursor.getString(cursor.getColumnIndex(
                    "event_free_busy")));
            Log.d("EventsLoader", "Event: " + event.mName + " ID:" + event.mId + " Reminder ids: " + alarms);
            return event;
        }

        @Override
        protected String[] getColumns() {
            return new String[]{
                    "event_id",
                    "event_calendar_id",
                    "event_start",
                    "event_end",
                    "event_reminder_ids",
                    "event_title",
                    "event_all_day_flag",
                    "event_location",
                    "event_description",

                    "event_is_creator",
                    "event_response_status",
                    "event_attendee_ids",
                    "event_attachments_ids",
                    "event_guests_can_modify",
                    "event_guests_can_invite",
                    "event_guests_can_see_guests",
                    "event_organizer_email",
                    "event_visibility",
                    "event_free_busy"
            };
        }

        @Override
        protected void onPostExecute(ArrayList<Event> result) {
            // Hands the results to the adapter if it exists and clears mLoaderTask so a later
            // requery can load again.
            if (mAdapter != null) {
                mAdapter.setEvents(result);
            }
            mLoaderTask = null;
        }
    }
}
