/*
 * Shows one month as a calendar grid placed as the header of a scrolling event list, where the
 * list holds the events of the tapped day. The date argument is normalized to the first of the
 * month when the view is created, and an empty adapter is attached once the activity exists. Each
 * resume starts a background loader for a window around the month; its result fills the month view
 * and refreshes the selected day's list, and pausing cancels it. Taps fill the list, double taps
 * open the week screen, and long presses offer a popup to create or paste an event. Row buttons
 * copy, edit or delete events and answer invitations, and copy and paste meet through the
 * "save_copy_event" setting.
 */
package com.brirotec.calendar_plus.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.AttendeeChooserActivity;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.activities.primary.WeekActivity;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.adapters.WeeksAdapter;
import com.brirotec.calendar_plus.components.helpers.EventsLoader;
import com.brirotec.calendar_plus.custom_view.MonthView;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.PopupUtil;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Receives single, double and long date presses from MonthView, and clicks on the invitation and
 * attendee views of each list row.
 */
public class MonthsFragment extends Fragment implements MonthView.DateClickListener, View.OnClickListener {

    /**
     * Created in onCreateView and added as the list header, so the grid scrolls away together with
     * the events below it.
     */
    private MonthView mMonthView;
    private ListAdapter mAdapter;
    /**
     * Millis of the first day of the shown month at 00:00, as produced by formatDate; loadEvents
     * computes its query window from it.
     */
    private long mDate;
    private ListView mList;
    private PopupWindow mPopupWindow;
    /**
     * The most recently started loader; onPause cancels it, and a new one is created on every
     * loadEvents call.
     */
    private EventLoader mLoaderTask;
    /**
     * Selected date taken from the month view on the last long press.
     */
    private long date = 0l;

    /**
     * The date is stored under "date", and onCreateView reads that argument unconditionally, so
     * the fragment must be built here or given the same argument.
     */
    public static MonthsFragment newInstance(long date) {
        Bundle arguments = new Bundle();
        arguments.putLong("date", date);
        MonthsFragment fragment = new MonthsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Any moment in the month maps to the same value, so the grid and the loader window depend
        // only on year and month.
        mDate = formatDate(getArguments().getLong("date"));

        View content = inflater.inflate(R.layout.activity_months_fragment, container, false);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mDate);

        mMonthView = new MonthView(inflater.getContext());
        // MonthView receives only year and month; the day and time of mDate play no part in the
        // grid.
        mMonthView.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        mMonthView.setOnDateClickListener(this);

        mList = (ListView) content.findViewById(R.id.evnets_list);
        mList.addHeaderView(mMonthView);

        // Must run after mMonthView is assigned, because the detector is attached to it.
        initGestureDetector();

        return content;
    }

    private void initGestureDetector() {
        // The listener only claims gestures: onDown returning true keeps the detector receiving
        // the rest of the touch sequence, and the real handling of double taps happens in
        // MonthView as the double-tap listener.
        GestureDetector mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        mGestureDetector.setOnDoubleTapListener(mMonthView);
        mMonthView.setGestureDetector(mGestureDetector);
    }

    /**
     * Moves the given millis to the first day of its month at midnight in the default time zone,
     * for example 17 March 14:25:10.500 becomes 1 March 00:00:00.000.
     */
    private long formatDate(long date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        // normalize time
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts empty; rows appear only after a date click or after a loader result
        // while a day is selected.
        mAdapter = new ListAdapter(getActivity(), new ArrayList<Event>());
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes the grid reflect events changed in the editor or
        // attendee screens started from here.
        loadEvents();
    }

    /**
     * Queries from six days before the first of the month to 37 days after it, so days around the
     * month edges get events too. For 1 March in a non-leap year, start is 23 February 00:00 and
     * end is 7 April 00:00. Adding to DAY_OF_WEEK moves the date by whole days like DAY_OF_MONTH
     * would.
     */
    private void loadEvents() {
        mLoaderTask = new EventLoader(getActivity());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mDate);

        calendar.add(Calendar.DAY_OF_WEEK, -6);
        long start = calendar.getTimeInMillis();

        // The calendar is already six days back, so adding 43 gives 37 days after the first of the
        // month.
        calendar.add(Calendar.DAY_OF_WEEK, 43);
        long end = calendar.getTimeInMillis();

        mLoaderTask.execute(start, end);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops a loader from delivering results after the fragment has left the
        // screen.
        if (mLoaderTask != null) {
            mLoaderTask.cancel(true);
        }
    }

    @Override
    public void onDateClick(int year, int month, int day) {
        // Uses the events MonthView already holds from the last load; no new query runs. A null
        // result becomes an empty list in the adapter.
        ArrayList<Event> events = mMonthView.getEventsAtDate(year, month, day);

        mAdapter.set(events);
    }

    @Override
    public void onDoubleDateClick(int year, int month, int day) {
        Toast.makeText(getActivity(), "Double tap", Toast.LENGTH_SHORT).show();
        // The hosting activity must be a BaseActivity, or this cast throws ClassCastException.
        BaseActivity activity = (BaseActivity) getActivity();

        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are replaced, so the calendar keeps the current time of day.
        calendar.set(year, month ,day);
        activity.startActivityForTime(calendar,WeekActivity.class);
    }

    @Override
    public void onLongDateClick(int year, int month, int day, Rect dateBounds) {
        // The popup uses the month view's selected date rather than the year, month and day passed
        // in.
        date = mMonthView.getSelectedDate();
        makeEventCreationPopup(mMonthView, date, dateBounds);
    }

    /**
     * Renders one event per row with its times, location, invitation bar and copy, edit and delete
     * actions. The backing list is replaced as a whole by set, never changed in place.
     */
    private class ListAdapter extends BaseAdapter {

        private static final int LAYOUT = R.layout.activity_months_list_item;
        private static final String TIME_FORMAT = "HH:mm";
        /**
         * With the short weekday name prepended in getView this yields text such as " Tue 05,
         * 14:30" for events spanning several days.
         */
        private static final String FULL_DATE_FORMAT = " dd, HH:mm";

        private LayoutInflater inflater;
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat fullDateFormat;
        private Locale currentLocale;

        private ArrayList<Event> mData;

        private ListAdapter(Context context, ArrayList<Event> data) {
            this.mData = data;
            this.inflater = LayoutInflater.from(context);
            // Both formats are built without a locale and so use the device's default locale,
            // while weekday and month names use the configuration locale.
            this.dateFormat = new SimpleDateFormat(TIME_FORMAT);
            this.fullDateFormat = new SimpleDateFormat(FULL_DATE_FORMAT);
            currentLocale = context.getResources().getConfiguration().locale;
        }

        /**
         * Clock icon when the event has an alarm, attendee icon when there are more than one
         * attendee, and question icon when there is at least one attendee and attendeeAccepted is
         * false.
         */
        public void makePopupIcons(Event event, View view) {
            View clockIcon = view.findViewById(R.id.popup_clock_icon);
            clockIcon.setVisibility(event.mHasAlarm ? View.VISIBLE : View.GONE);

            View attendeeIcon = view.findViewById(R.id.popup_attendee_icon);
            attendeeIcon.setVisibility(event.mAttendees.size() > 1 ? View.VISIBLE : View.GONE);

            View questionIcon = view.findViewById(R.id.popup_question_icon);
            questionIcon.setVisibility(event.mAttendees.size() > 0 ?
                    (event.attendeeAccepted() ? View.GONE : View.VISIBLE) : View.GONE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Event event = getItem(position);
            ViewHolder holder = new ViewHolder();
            View view = this.inflater.inflate(LAYOUT, parent, false);

            holder.color = view.findViewById(R.id.month_event_color_strip);
            holder.title = (TextView) view.findViewById(R.id.month_event_title);
            holder.description = (TextView) view.findViewById(R.id.month_event_description);
            holder.dateStrart = (TextView) view.findViewById(R.id.month_event_start);
            holder.dateStrartLayout = (TextView) view
                    .findViewById(R.id.month_event_start_header);
            holder.dateEnd = (TextView) view.findViewById(R.id.month_event_end);
            holder.dateEndLayout = (TextView) view.findViewById(R.id.month_event_end_header);
            holder.place = (TextView) view.findViewById(R.id.month_event_place);
            holder.placeHeader = (TextView) view.findViewById(R.id.month_event_place_header);
            holder.copyButton = view.findViewById(R.id.month_button_duplicate);
            holder.deleteButton = (TextView) view.findViewById(R.id.month_button_delete);
            holder.editButton = (TextView) view.findViewById(R.id.month_button_edit);
            holder.attendeeButton = (TextView) view.findViewById(R.id.attendees);
            holder.rowStart = (TableRow) view.findViewById(R.id.event_row_start);
            holder.rowEnd = (TableRow) view.findViewById(R.id.event_row_end);
            holder.rowPlace = (TableRow) view.findViewById(R.id.event_row_place);
            holder.email = (TextView) view.findViewById(R.id.email);

            // The first three ids follow the same order as the "accepted", "declined" and
            // "tentative" checks below; the fourth only gets the tag and click listener.
            int[] ids = {R.id.accept_invitation, R.id.decline_invitation,
                    R.id.tentative_invitation, R.id.attendees};

            for (int id : ids) {
                View mainView = view.findViewById(id);
                // The tag is how the fragment's onClick finds which event a pressed view belongs
                // to.
                mainView.setTag(event);
                mainView.setOnClickListener(MonthsFragment.this);
            }

            // Underlines the option matching the current answer; any other or null status leaves
            // all three plain.
            if (event.responseStatus != null) {
                if (event.responseStatus.equals("accepted")) {
                    setUnderline(view, ids[0]);
                } else if (event.responseStatus.equals("declined")) {
                    setUnderline(view, ids[1]);
                } else if (event.responseStatus.equals("tentative")) {
                    setUnderline(view, ids[2]);
                }
            }

            PopupUtil.setInvitationBarVisibility(event, view);
            makePopupIcons(event, view);

            // Edit and delete stay enabled when the event either allows guests to modify it or the
            // user created it.
            if (!event.canModifyEvent && !event.isCreator) {
                holder.editButton.setTextColor(Color.GRAY);
                holder.deleteButton.setTextColor(Color.GRAY);
                holder.editButton.setEnabled(false);
                holder.deleteButton.setEnabled(false);
            }

            // The attendee button stays enabled when the guest list is visible or guests may be
            // invited.
            if (!event.canSeeGuestList && !event.canInviteGuests) {
                holder.attendeeButton.setTextColor(Color.GRAY);
                holder.attendeeButton.setEnabled(false);
            }

            holder.email.setText(event.organizerMail);
            holder.email.setSelected(true);

            holder.title.setText(event.mName);
            holder.description.setText(event.mDescription);

            if (event.mCalendar != null) {
                holder.color.setBackgroundDrawable(getEventBackground(event.mCalendar.color, event));
            }

            Calendar calStart = Calendar.getInstance();
            calStart.setTimeInMillis(event.mDateStart);

            Calendar calEnd = Calendar.getInstance();
            calEnd.setTimeInMillis(event.mDateEnd);

            Date start = calStart.getTime();
            Date end = calEnd.getTime();

            // Compares date, month and year in the default time zone, so an event ending at 23:59
            // on its start day counts as one day while one ending at 00:00 the next day does not.
            boolean isOneDay = (calStart.get(Calendar.DATE) == calEnd
                    .get(Calendar.DATE) && calStart.get(Calendar.MONTH) == calEnd
                    .get(Calendar.MONTH) && calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR));

            // A location made only of whitespace counts as absent and hides the place row.
            boolean hasPlace = event.mLocation != null && event.mLocation.trim().length() > 0;
            if (hasPlace) {
                holder.rowPlace.setVisibility(View.VISIBLE);
            } else {
                holder.rowPlace.setVisibility(View.GONE);
            }

            if (isOneDay) {
                holder.dateStrartLayout.setVisibility(View.GONE);
                holder.rowStart.setGravity(Gravity.CENTER_VERTICAL);

                holder.rowEnd.setVisibility(View.GONE);
            } else {
                holder.rowStart.setGravity(Gravity.CENTER_VERTICAL);
                holder.dateStrartLayout.setVisibility(View.VISIBLE);
                holder.rowEnd.setVisibility(View.VISIBLE);
            }

            // A one-day event shows a single line such as "Tuesday, Mar 5, 09:00 - 10:30" in an
            // English locale, and the end row and headers are hidden.
            if (isOneDay) {
                StringBuilder time = new StringBuilder();
                time.append(calStart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                        currentLocale)).append(", ");
                time.append(calStart.getDisplayName(Calendar.MONTH, Calendar.SHORT, this.currentLocale));
                time.append(" ").append(calStart.get(Calendar.DATE)).append(", ");
                time.append(this.dateFormat.format(start)).append(" - ")
                        .append(this.dateFormat.format(end));

                TableRow rowStart = (TableRow) view.findViewById(R.id.event_row_start);
                rowStart.setGravity(Gravity.LEFT);

                holder.dateStrart.setText(time.toString());
                holder.dateStrartLayout.setVisibility(View.GONE);
                holder.dateEnd.setVisibility(View.GONE);
                holder.dateEndLayout.setVisibility(View.GONE);
            } else {
                // A multi-day event shows start and end on separate rows, each like " Tue 05,
                // 14:30".
                holder.dateStrart.setText(" " + calStart.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.SHORT, this.currentLocale) + this.fullDateFormat.format(start));
                holder.dateEnd.setText(" " + calEnd.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.SHORT, this.currentLocale) + this.fullDateFormat.format(end));

                holder.dateStrartLayout.setVisibility(View.VISIBLE);
                holder.dateEnd.setVisibility(View.VISIBLE);
                holder.dateEndLayout.setVisibility(View.VISIBLE);
            }

            if (hasPlace) {
                holder.place.setText(event.mLocation);
            }

            // Each listener captures this row's event, so the actions act on the event shown even
            // if the list is later replaced.
            holder.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCopyEvent(event);
                }
            });

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditEvent(event);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteEvent(event);
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Event getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the event database ids.
            return getItem(position).mId;
        }

        public void set(ArrayList<Event> data) {
            // Null is replaced with an empty list, so getCount never sees a null backing list.
            mData = data == null ? new ArrayList<Event>() : data;
            notifyDataSetChanged();
        }

        private void setUnderline(View view, int id) {
            TextView textView = (TextView) view
                    .findViewById(id);
            // Assigning the flags replaces any other paint flags on this text view with underline
            // alone.
            textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        }

        private class ViewHolder {
            View color;
            View copyButton;
            TextView deleteButton, editButton, place, placeHeader,
                    title, description, dateStrart, dateStrartLayout, dateEnd, dateEndLayout;
            View alarm;
            public TextView email;
            public TableRow rowStart;
            public TableRow rowEnd;
            public TextView attendeeButton;
            public TableRow rowPlace;
        }

    }

    /**
     * Copying needs the purchase checked here; otherwise only a notice is shown. The copy stores
     * just the event id in settings, and the paste popup reads it later.
     */
    public void onCopyEvent(Event ev) {
        if (!PurchaseHelper.isActive(getActivity(), R.string.purchase_item_drug_and_drop)) {
            Toast.makeText(getActivity(), getString(R.string.setting_duplicate_pnh), Toast.LENGTH_LONG).show();
        } else if ((ev != null) && checkActivity()) {
            CalendarApp.getInstance().getSettings().setLong("save_copy_event", ev.mId);
            Toast.makeText(getActivity(), getString(R.string.week_activity_copy_event), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletion runs only after the user confirms, and then reloads the whole month window so the
     * grid and the list both drop the event.
     */
    public void onDeleteEvent(final Event ev) {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.edit_warning_delete_event)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity may be gone or finishing by the time the dialog button is
                        // pressed, so it is checked again here.
                        if ((ev != null) && checkActivity()) {
                            DBMethods.deleteEvent(getActivity(), Database.getInstance(getActivity()), ev.mId);
                            loadEvents();
                        }
                    }
                }).create().show();
    }

    /**
     * The editor opens the existing event by its id under "editing_event".
     */
    public void onEditEvent(Event event) {
        if ((event != null) && checkActivity()) {
            Intent intent = new Intent(getActivity(), EditEventActivity.class);
            intent.putExtra("editing_event", event.mId);
            startActivity(intent);
        }
    }

    /**
     * The editor gets no event id, only the long-pressed date under "editing_event_date".
     */
    public void onNewEvent(long date) {
        if (checkActivity()) {
            Intent intent = new Intent(getActivity(), EditEventActivity.class);
            intent.putExtra("editing_event_date", date);
            startActivity(intent);
        }
    }

    /**
     * Opens the editor on the copied event id together with the target date, then clears the
     * setting, so each copy can be pasted once. A missing setting reads as -1 and does nothing.
     */
    public void onPasteEvent(long date) {
        long id = CalendarApp.getInstance().getSettings().getLong("save_copy_event", -1);
        if (id >= 0) {
            Intent intent = new Intent(getActivity(), EditEventActivity.class);
            intent.putExtra("editing_event", id);
            intent.putExtra("editing_event_paste", date);
            startActivity(intent);
            CalendarApp.getInstance().getSettings().clearValue("save_copy_event");
        }
    }

    /**
     * Returns how far the list has scrolled, as the child's height times a cell count minus the
     * child's top. With the first visible position 0 and its top at -30, cell is 0 and the result
     * is 30. Returns 0 when there is no list or no such child.
     */
    public int getScroll() {
        if (mList != null) {
            int firstVisibleItem = mList.getFirstVisiblePosition();
            View child = mList.getChildAt(firstVisibleItem);
            if (child == null) {
                return 0;
            }
            int cell = firstVisibleItem == 0 ? 0 : firstVisibleItem + 1;

            int scroll = -(child.getHeight() * cell);
            scroll = -(scroll + child.getTop());
            return scroll;
        }
        return 0;
    }

    /**
     * Shows a small popup above the long-pressed date cell with a new-event button and, when an
     * event was copied, a paste button. Any popup already open is dismissed first, so at most one
     * exists.
     */
    private void makeEventCreationPopup(View parent, final long date, Rect dateBounds) {
        dismissPopup();
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.week_event_create_popup, null);
        mPopupWindow = new PopupWindow(mView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        // The empty background drawable together with setOutsideTouchable lets a touch outside the
        // popup dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the field keeps dismissPopup from acting on a popup that has already
                // closed.
                mPopupWindow = null;
            }
        });
        mPopupWindow.setAnimationStyle(R.style.AnimationPopupCreate);
        View buttonPaste = mView.findViewById(R.id.popup_button_paste);
        View divider = mView.findViewById(R.id.divider);
        // The paste button and its divider are shown only when a copied event id greater than zero
        // is stored.
        if (CalendarApp.getInstance().getSettings().getLong("save_copy_event", -1) > 0) {
            buttonPaste.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    onPasteEvent(date);
                }
            });
        } else {
            buttonPaste.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        View buttonNew = mView.findViewById(R.id.popup_button_new);
        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                onNewEvent(date);
            }
        });
        mView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // Measuring before showing gives the popup's size, which the position below needs.
        mView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Rect visibleRect = new Rect();

        parent.getGlobalVisibleRect(visibleRect);
        // x centres the popup on the cell, for example cell left 100, width 80 and popup width 200
        // give 100 + 40 - 100 = 40. y puts the popup's bottom at the cell's top, using the month
        // view's screen top and correcting by the list scroll; with visible top 200, cell top 300,
        // popup height 120 and scroll 50 it gives 330.
        mPopupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, dateBounds.left + dateBounds.width() / 2 - mView.getMeasuredWidth() / 2,
                visibleRect.top + dateBounds.top - mView.getMeasuredHeight() - getScroll());
    }

    private void dismissPopup() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * Guards actions that need a live activity, such as starting another activity or deleting
     * through it.
     */
    private boolean checkActivity() {
        return getActivity() != null && !getActivity().isFinishing();
    }


    /**
     * Draws the colour strip as a rectangle in the calendar colour, either filled or outlined with
     * a five pixel stroke, as chosen by getFillType.
     */
    private ShapeDrawable getEventBackground(int color, Event event) {
        ShapeDrawable toReturn = new ShapeDrawable(new RectShape());
        toReturn.getPaint().setColor(color);
        toReturn.getPaint().setStyle(getFillType(event));
        toReturn.getPaint().setStrokeWidth(5.0f);
        toReturn.getPaint().setAntiAlias(true);

        return toReturn;
    }

    /**
     * Without a stored account the strip is filled. With one, the condition reduces to: outlined
     * only when the account is not the organizer and the response is "needsAction"; every other
     * case is filled.
     */
    private Paint.Style getFillType(Event event) {

        if (getAccountName() == null) {
            return Paint.Style.FILL;
        } else if (!getAccountName().equals(event.organizerMail)
                && (getAccountName().equals(event.organizerMail) || "needsAction"
                .equals(event.responseStatus))) {
            return Paint.Style.STROKE;
        } else {
            return Paint.Style.FILL;
        }

    }

    @Override
    public void onClick(View v) {
        // The event comes from the tag set in getView; the views that get this listener all carry
        // one.
        Event event = (Event) v.getTag();
        switch (v.getId()) {
            case R.id.accept_invitation:
                onAcceptInvitationClicked(event);
                break;
            case R.id.tentative_invitation:
                onTentativeInvitationClicked(event);
                break;
            case R.id.decline_invitation:
                onDeclineInvitationClicked(event);
                break;
            case R.id.attendees:
                onAttendeesClicked(event);
                break;
        }
    }

    /**
     * Passes the event's id, attendees and attachments. "extra_add_contacts" is always sent, while
     * the other three flags are added only when true, so the receiver must treat a missing flag as
     * false.
     */
    private void onAttendeesClicked(Event event) {
        Intent intent = new Intent(getActivity(), AttendeeChooserActivity.class);

        //For updating event
        intent.putExtra("editing_event", event.mId);
        intent.putExtra("extra_contacts", event.mAttendees);
        intent.putExtra("extra_attachments", event.mAttachments);
        intent.putExtra("extra_add_contacts", event.canInviteGuests);

        if (event.canInviteGuests) {
            intent.putExtra("extra_can_invite", true);
        }

        if (event.canModifyEvent || event.isCreator) {
            intent.putExtra("extra_modify", true);
        }

        if (event.canSeeGuestList) {
            intent.putExtra("extra_see_guests", true);
        }
        // Started through the activity, so the result is delivered to the activity's
        // onActivityResult rather than to this fragment.
        getActivity().startActivityForResult(intent, 0);
    }

    private void onDeclineInvitationClicked(Event event) {
        showConfirmationDialog("declined", event);
    }

    private void onTentativeInvitationClicked(Event event) {
        showConfirmationDialog("tentative", event);

    }

    private void onAcceptInvitationClicked(Event event) {
        showConfirmationDialog("accepted", event);
    }

    /**
     * Maps the status to the verb shown in the dialog: "accepted" to "accept", "declined" to
     * "decline" and "tentative" to itself. On yes the response is stored through WeeksAdapter,
     * sent through SyncUtil, and the list is redrawn so the underline moves to the new answer.
     */
    private void showConfirmationDialog(final String response, final Event event) {
        event.responseStatus = response;
        String answer = "";
        if (response.equals("accepted")) {
            answer = "accept";
        } else if (response.equals("declined")) {
            answer = "decline";
        } else if (response.equals("tentative")) {
            answer = "tentative";
        }
        Log.d("Util", "Attendees: " + event.mAttendees.toString());
        new AlertDialog.Builder(getActivity()).setTitle("Confirmation")
                .setMessage(String.format("Are you sure you %s the invitation?", answer))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WeeksAdapter.updateResponseStatus(getActivity(), event, response);
                        onEventInvitation(event);
                        dismissPopup();
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Returns null when no account has been saved, which getFillType treats as the filled case.
     */
    private String getAccountName() {
        return CalendarApp.getInstance().getSettings().getString("gmail_login", null);
    }

    private void onEventInvitation(Event event) {
        SyncUtil syncUtil = new SyncUtil(getActivity());
        // The event is marked as not new before SyncUtil.updateEvent receives it.
        event.isNew = false;
        syncUtil.updateEvent(event);
    }

    /**
     * Reads the columns listed in getColumns into Event objects for the month window, off the main
     * thread, and hands the list to the month view.
     */
    private class EventLoader extends EventsLoader {

        protected EventLoader(Context context) {
            super(context);
        }

        @Override
        protected Event parseEvent(Cursor c) {
            Event element = new Event();
            // The first eight fields are read by position and depend on getColumns keeping its
            // order: 0 id, 2 start, 3 end, 4 reminder ids, 5 title, 6 location, 7 description.
            // Column 1, the calendar id, is not read here.
            element.mId = c.getLong(0);
            element.mDateStart = c.getLong(2);
            element.mDateEnd = c.getLong(3);
            String alarms = c.getString(4);
            // Any non-empty reminder id string counts as having an alarm.
            element.mHasAlarm = alarms != null && alarms.length() > 0;
            element.mName = c.getString(5);
            element.mLocation = c.getString(6);
            element.mDescription = c.getString(7);
            element.isCreator = c.getInt(c.getColumnIndex("event_is_creator")) > 0 ? true
                    : false;
            element.responseStatus = c.getString(c.getColumnIndex("event_response_status"));
            element.canModifyEvent = c.getInt(c.getColumnIndex("event_guests_can_modify")) > 0;
            element.canInviteGuests = c.getInt(c.getColumnIndex("event_guests_can_invite")) > 0;
            element.canSeeGuestList = c.getInt(c.getColumnIndex("event_guests_can_see_guests")) > 0;
            c.getString(c.getColumnIndex("event_attendee_ids"));
            // Attendees come from a separate database query per event, using the id read above.
            element.setAttendees(DBMethods.getAttendeesForEvent(getActivity(), Database.getInstance(getActivity()), element.mId));

            element.setAttachments(getActivity(), c.getString(c.getColumnIndex("event_attachments_ids")));

            element.organizerMail = c.getString(c.getColumnIndex("event_organizer_email"));

            element.mPrivacy = Event.Privacy.getType(c.getString(c
                    .getColumnIndex("event_visibility")));
            element.mAvailability = Event.Availability.getType(c.getString(c
                    .getColumnIndex("event_free_busy")));

            return element;
        }

        @Override
        protected String[] getColumns() {
            return new String[]{
                    "event_id", "event_calendar_id", "event_start",
                    "event_end", "event_reminder_ids", "event_title",
                    "event_location", "event_description",
                    "event_is_creator", "event_response_status",
                    "event_attendee_ids", "event_attachments_ids",
                    "event_guests_can_modify", "event_guests_can_invite",
                    "event_guests_can_see_guests", "event_organizer_email",
                    "event_visibility", "event_free_busy"
            };
        }

        @Override
        protected void onPostExecute(ArrayList<Event> result) {
            // Results are ignored when null or when the month view no longer exists.
            if (result != null && mMonthView != null) {
                Log.d("EventsLoader", "Set Events");
                mMonthView.setEvents(result);
                // When a day is selected, the list is refreshed for it, so reloads after resume or
                // delete keep showing that day's events.
                if (mMonthView.getSelectedDay() > 0)
                    mAdapter.set(mMonthView.getEventsAtDate(mMonthView.getSelectedDate()));
            }
        }
    }
}
