/*
 * Shows one calendar day inside a pager: the day is cut to local midnight, its events are loaded
 * in the background, and they are handed to a DayView inside a scroll view. Tapping an event opens
 * a popup placed above or below it, with details, invitation replies, attendees, edit, delete and
 * duplicate. An event dropped on the day is either stored with new times or, if it is not yet
 * saved, offered as a new or pasted event. The fragment keeps at most one popup open, and every
 * popup path calls dismissPopup first. Each resume reloads the day, and each pause clears the view
 * and cancels the pending load.
 */
package com.brirotec.calendar_plus.fragments;

import android.app.Activity;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.AttendeeChooserActivity;
import com.brirotec.calendar_plus.activities.EditEventActivity;
import com.brirotec.calendar_plus.activities.primary.DayActivity;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.adapters.WeeksAdapter;
import com.brirotec.calendar_plus.components.helpers.EventsLoader;
import com.brirotec.calendar_plus.custom_view.RemindigScrollView;
import com.brirotec.calendar_plus.custom_view.day_view.DayView;
import com.brirotec.calendar_plus.custom_view.day_view.DaysDragAndDropViewPager;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.PopupUtil;
import com.brirotec.calendar_plus.utils.Util;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DaysFragment extends Fragment implements DayView.OnClickListener, View.OnClickListener {
    /**
     * The single open popup, for either event info or event creation; it is reset to null on
     * dismiss so dismissPopup never dismisses a window twice.
     */
    private PopupWindow     mPopupWindow;
    private View            content;
    private DayView         view;
    private DaysDragAndDropViewPager pager;
    /**
     * Local midnight of the day shown, set by formatDate in onCreateView; requery and
     * onEventPlaced depend on it being the start of the day.
     */
    private long            mDate;

    public RemindigScrollView scroll;
    private EventsLoader mLoaderTask;

    /**
     * The date is stored in the fragment arguments rather than a field, so it is available again
     * when the system recreates the fragment.
     */
    public static DaysFragment newInstance (long date){
        Bundle args = new Bundle();
        args.putLong("date", date);
        DaysFragment fragment = new DaysFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Truncates the passed instant to local midnight, so any time within the day selects the
        // same day.
        mDate = formatDate( getArguments().getLong("date") );

        content = inflater.inflate(R.layout.activity_days_fragment, container, false);
        scroll = (RemindigScrollView) content.findViewById(R.id.scroll);
        scroll.setSmoothScrollingEnabled(true);

        view = (DayView) content.findViewById(R.id.day_view);
        view.setCurrentDate(mDate);
        view.setClickListener(this);

        // The host must be a DayActivity, or this cast throws; the pager is shared with the
        // DayView for drag and drop and is dismissed by the creation popup.
        pager = ((DayActivity) this.getActivity()).mDrugDaysPager;
        view.setTime(scroll, pager);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mDate);

        return content;
    }

    @Override
    public void onClick (View v) {
        Event event = (Event) v.getTag();

        switch (v.getId()){
            case R.id.accept_invitation:
                onAcceptInvitationClicked(event);
                break;
            case R.id.tentative_invitation:
                onTentativeInvitationClicked(event);
                break;
            case R.id.decline_invitation:
                onDeclineInvitationClicked(event);
                break;
            case R.id.attendees:{
                onAttendeesClicked(event);
                break;
            }
            default: break;
        }
    }

    /**
     * The permission flags are added only when true. The activity's startActivityForResult is
     * used, so the result goes to the hosting activity and not to this fragment.
     */
    private void onAttendeesClicked(Event event) {
        Intent i = new Intent(getActivity(), AttendeeChooserActivity.class);
        i.putExtra("editing_event", event.mId);
        i.putExtra("extra_contacts", event.mAttendees);
        i.putExtra("extra_attachments", event.mAttachments);
        i.putExtra("extra_add_contacts", event.canInviteGuests);
        if(event.canInviteGuests) i.putExtra("extra_can_invite", true);
        if(event.canModifyEvent || event.isCreator) i.putExtra("extra_modify", true);
        if(event.canSeeGuestList) i.putExtra("extra_see_guests", true);
        getActivity().startActivityForResult(i, 0);
    }

    private void onDeclineInvitationClicked(Event event){
        showConfirmationDialog("declined", event);
    }

    private void onTentativeInvitationClicked(Event event){
        showConfirmationDialog("tentative", event);
    }

    private void onAcceptInvitationClicked(Event event){
        showConfirmationDialog("accepted", event);
    }

    /**
     * response is one of the calendar status words "accepted", "declined" or "tentative", mapped
     * to the verb used in the message. The status is set on the Event before the dialog appears.
     * On Yes the steps run in order: store the status, push the changed event through SyncUtil,
     * close the popup, reload the day and redraw.
     */
    private void showConfirmationDialog(final String response, final Event event){
        event.responseStatus = response;
        String answer = "";
        if(response.equals("accepted"))
            answer = "accept";
        else if(response.equals("declined"))
            answer = "decline";
        else if(response.equals("tentative"))
            answer = "tentative";
        Log.d("Util", "Attendees: " + event.mAttendees.toString());

        new AlertDialog.Builder(getActivity())
                .setTitle("Confirmation")
                .setMessage(String.format("Are you sure you %s the invitation?", answer))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WeeksAdapter.updateResponseStatus(getActivity(), event, response);
                        onEventInvitation(event);
                        dismissPopup();
                        requery();
                        invalidate();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    private String getAccountName() {
        return CalendarApp.getInstance().getSettings().getString("gmail_login", null);
    }

    /**
     * isNew is cleared before the call, so SyncUtil receives the event as an existing one.
     */
    private void onEventInvitation(Event event){
        SyncUtil syncUtil = new SyncUtil(getActivity());
        event.isNew = false;
        syncUtil.updateEvent(event);
    }

    /**
     * Zeroes hour, minute, second and millisecond in the default time zone. For example, an
     * instant at 14:35:12.500 local time becomes 00:00:00.000 of the same local day.
     */
    private long formatDate (long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    @Override
    public void onResume () {
        super.onResume();
        requery();
    }

    public void requery () {
        // Loads the whole day: mDate up to the last millisecond before the next midnight, 23 or 25
        // hours on a daylight-saving switch. Each call replaces mLoaderTask, so onPause cancels
        // only the most recent load.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(mDate);
        next.add(Calendar.DATE, 1);
        mLoaderTask = new EventLoader(getActivity());
        mLoaderTask.execute(mDate, next.getTimeInMillis() - 1);
    }

    @Override
    public void onPause () {
        super.onPause();
        view.clear();

        if (mLoaderTask != null)
            mLoaderTask.cancel(true);

    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick (long eventId, Rect bounds, int touchY) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Event event = DBMethods.getEventById(getActivity(), eventId);

            if(event.mCalendar != null)
                makeEventInfoPopup(event, bounds, touchY);
        }
    }

    public void dismissPopup () {
        if (mPopupWindow != null){
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * The stroke width of 5 only shows when getFillType returns STROKE; with FILL the rectangle is
     * solid.
     */
    private ShapeDrawable getEventBackground (int color, Event event) {
        ShapeDrawable drawable = new ShapeDrawable( new RectShape() );

        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(getFillType(event));
        drawable.getPaint().setStrokeWidth(5);
        drawable.getPaint().setAntiAlias(true);

        return drawable;
    }

    /**
     * FILL when no account name is stored. Otherwise the condition reduces to this: STROKE only
     * when the account differs from the organizer and the response status is "needsAction", so
     * invitations still awaiting a reply are drawn as outlines.
     */
    private Paint.Style getFillType(Event event){
        return getAccountName() == null ? Paint.Style.FILL :
                (!getAccountName().equals(event.organizerMail) && (getAccountName().equals(event.organizerMail) || "needsAction".equals(event.responseStatus)))
                    ? Paint.Style.STROKE : Paint.Style.FILL;
    }

    /**
     * Builds and shows the detail popup. Any NullPointerException from a missing view or field is
     * caught and logged, and no popup is shown, because mPopupWindow is only assigned near the
     * end.
     */
    private void makeEventInfoPopup (final Event event, Rect viewBounds, int touchY) {
        dismissPopup();

        try {
            // topBorder and bottomBorder are the scroll content coordinates now on screen; the
            // event bounds are compared against them to see if the event edges are visible.
            float topBorder = scroll.getScrollY();
            float bottomBorder = topBorder + scroll.getHeight();
            boolean isBelowCenter;

            // A touch in the lower half of the screen puts the popup above the event, using the
            // layout meant for that side; otherwise the bottom layout is placed below it. With a
            // 1920 px screen, touchY 1200 is above 960, so the popup goes above.
            if(touchY > Util.getScreenHeight(getActivity()) / 2f)
                isBelowCenter = true;
            else
                isBelowCenter = false;

            boolean isTopVisible = viewBounds.top > topBorder && viewBounds.top < bottomBorder;
            boolean isBottomVisible = viewBounds.bottom > topBorder && viewBounds.bottom < bottomBorder;
            Locale currentLocale = getResources().getConfiguration().locale;
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat fullDateFormat = new SimpleDateFormat(" dd, HH:mm");
            View mView;

            if (isBelowCenter)
                mView = View.inflate(getActivity(), R.layout.popup_event_info, null);
            else
                mView = View.inflate(getActivity(), R.layout.popup_event_info_bottom, null);

            // The same four views are routed to onClick(View), which reads the event back from the
            // tag.
            int[] ids = new int[]{R.id.accept_invitation, R.id.decline_invitation, R.id.tentative_invitation, R.id.attendees};
            for(int id: ids){
                View mainView = mView.findViewById(id);
                mainView.setTag(event);
                mainView.setOnClickListener(this);
            }

            // Underlines the reply the user already gave; any other status, including
            // "needsAction", underlines none.
            if(event.responseStatus != null){
                if(event.responseStatus.equals("accepted"))
                    setUnderline(mView, ids[0]);
                else if(event.responseStatus.equals("declined"))
                    setUnderline(mView, ids[1]);
                else if(event.responseStatus.equals("tentative"))
                    setUnderline(mView, ids[2]);
            }

            TextView title = (TextView) mView.findViewById(R.id.popup_event_title);
            TextView description = (TextView) mView.findViewById(R.id.popup_event_description);
            TextView timeStart = (TextView) mView.findViewById(R.id.popup_event_start);
            TextView timeStartHeader = (TextView) mView.findViewById(R.id.popup_event_start_header);
            TextView timeEnd = (TextView) mView.findViewById(R.id.popup_event_end);

            TextView place = (TextView) mView.findViewById(R.id.popup_event_place);
            TextView placeHeader = (TextView) mView.findViewById(R.id.popup_event_place_header);

            View colorStrip = mView.findViewById(R.id.popup_event_color_strip);
            TextView edit = (TextView) mView.findViewById(R.id.popup_button_edit);
            TextView delete = (TextView) mView.findViewById(R.id.popup_button_delete);
            View duplicate = mView.findViewById(R.id.popup_button_duplicate);
            TextView attendee = (TextView) mView.findViewById(R.id.attendees);
            TextView email = (TextView) mView.findViewById(R.id.email);

            PopupUtil.setInvitationBarVisibility(event, mView);

            // Edit and delete are greyed out and disabled unless guests may modify the event or
            // the user created it.
            if(!event.canModifyEvent && !event.isCreator){
                edit.setTextColor(Color.GRAY);
                delete.setTextColor(Color.GRAY);
                edit.setEnabled(false);
                delete.setEnabled(false);
            }

            // The attendees button stays enabled if the user may either see the guest list or
            // invite guests.
            if(!event.canSeeGuestList && !event.canInviteGuests){
                attendee.setTextColor(Color.GRAY);
                attendee.setEnabled(false);
            }

            email.setText(event.organizerMail);
            email.setSelected(true);
            colorStrip.setBackgroundColor(event.mCalendar.color);
            title.setText(event.mName);
            description.setText(event.mDescription);

            // The place header is cleared for a blank location after trimming, but the whole row
            // below is hidden only when the location is null or empty, so a location of only
            // spaces keeps the row with an empty header.
            if(event.mLocation == null || event.mLocation.trim().length() <= 0)
                placeHeader.setText("");
            place.setText(event.mLocation);

            if (event.mCalendar != null)
                colorStrip.setBackgroundDrawable(getEventBackground(event.mCalendar.color, event));

            makePopupIcons(event, mView);

            getFillType(event).equals(Paint.Style.FILL);

            // The start is first written as short weekday plus " dd, HH:mm", for example "Tue 05,
            // 14:00". Same-day events overwrite it below.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(event.mDateStart);
            Date start = cal.getTime();
            String dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocale);
            timeStart.setText(dayOfWeek + fullDateFormat.format(start));

            int dayStart = cal.get(Calendar.DAY_OF_MONTH);
            int monthStart = cal.get(Calendar.MONTH);
            int yearStart = cal.get(Calendar.YEAR);

            cal.setTimeInMillis(event.mDateEnd);
            // One calendar day means the same day, month and year in the default time zone, not a
            // span under 24 hours; an event from 23:00 to 01:00 counts as two days.
            boolean isOneDate = dayStart == cal.get(Calendar.DAY_OF_MONTH) &&
                    monthStart == cal.get(Calendar.MONTH) &&
                    yearStart == cal.get(Calendar.YEAR);

            // For one day, a single line is built as long weekday, short month, then start and end
            // times, for example "<weekday>, <month>, 14:00 - 15:30". For several days, the end
            // gets its own short weekday plus day and time.
            if(isOneDate) {
                cal.setTimeInMillis(event.mDateStart);
                String time = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, currentLocale) + ", " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, currentLocale) + ", " + dateFormat.format(start);
                cal.setTimeInMillis(event.mDateEnd);
                Date end = cal.getTime();
                time = time + " - " + dateFormat.format(end);
                timeStart.setText(time);
            }else{
                Date end = cal.getTime();
                String weekDayEnd = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocale);
                timeEnd.setText(weekDayEnd + fullDateFormat.format(end));
            }

            if(event.mLocation == null || event.mLocation.length() <= 0)
                mView.findViewById(R.id.event_row_place).setVisibility(View.GONE);
            else
                mView.findViewById(R.id.event_row_place).setVisibility(View.VISIBLE);

            // For one day, the start header and end row are hidden and the start row is
            // left-aligned; otherwise both rows are shown.
            if(isOneDate){
                timeStartHeader.setVisibility(View.GONE);
                TableRow startRow = (TableRow) mView.findViewById(R.id.event_row_start);
                startRow.setGravity(Gravity.LEFT);
                mView.findViewById(R.id.event_row_end).setVisibility(View.GONE);
            }else{
                TableRow startRow = (TableRow) mView.findViewById(R.id.event_row_start);
                startRow.setGravity(Gravity.CENTER_VERTICAL);
                timeStartHeader.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.event_row_end).setVisibility(View.VISIBLE);
            }

            // Edit closes the popup first, then opens the editor only while the activity is still
            // alive.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    dismissPopup();
                    Activity activity = getActivity();

                    if (activity != null && !activity.isFinishing()) {
                        Intent i = new Intent(getActivity(), EditEventActivity.class);
                        i.putExtra("editing_event", event.mId);

                        startActivity(i);
                    }
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    dismissPopup();
                    onDeleteEvent(event);
                }
            });

            duplicate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    dismissPopup();
                    onCopyEvent(event);
                }
            });

            mView.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Measuring with unspecified sizes gives the measured width and height used for the
            // pointer margin and the vertical placement below.
            mView.measure(0, 0);
            int initialMargin = ((RelativeLayout.LayoutParams) mView.findViewById(R.id.content).getLayoutParams()).rightMargin;

            View huinushka = mView.findViewById(R.id.popup_huinushka);
            int huinushkaWidth = huinushka.getMeasuredWidth();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) huinushka.getLayoutParams();
            int marginTop = params.topMargin;
            int marginBottom = params.bottomMargin;

            // The popup_huinushka view is centred on the event horizontally, then clamped so its
            // right edge stays inside the day view minus the content's right margin. With view
            // width 1080, margin 16, width 40 and centerX 1070, the left margin becomes 1050; 1090
            // exceeds 1064, so it is clamped to 1024.
            params.setMargins(viewBounds.centerX() - huinushkaWidth / 2, marginTop, 0, marginBottom);

            if (params.leftMargin + huinushkaWidth > view.getWidth() - initialMargin) {
                params.setMargins(view.getWidth() - initialMargin - huinushkaWidth, marginTop, 0, marginBottom);
            }

            mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            // A background drawable is set so that outside touches can dismiss the popup together
            // with setOutsideTouchable.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss () {
                    mPopupWindow = null;
                }
            });
            mPopupWindow.setAnimationStyle(R.style.AnimationPopupInfo);
            Rect r = new Rect();
            view.getGlobalVisibleRect(r);

            // locationY starts at the touch point. Above the event, if the top edge is visible and
            // the popup fits over it, the edge is converted to window coordinates by removing the
            // scroll and adding the view's top on screen. The popup height is then subtracted. For
            // example, top 800, scroll 300 and view top 200 give 700, and a 400 px popup is placed
            // at 300.
            int locationY = touchY;

            if(isBelowCenter){
                if(isTopVisible && viewBounds.top - mView.getMeasuredHeight() > topBorder){
                    locationY = viewBounds.top - scroll.getScrollY() + r.top;
                }

                locationY -= mView.getMeasuredHeight();
            }else{
                // Below the event, the popup starts at the event's bottom edge only when that edge
                // is visible and the popup fits beneath it; otherwise it starts at the touch
                // point.
                if(isBottomVisible && viewBounds.bottom + mView.getMeasuredHeight() < bottomBorder)
                    locationY = viewBounds.bottom - scroll.getScrollY() + r.top;
            }

            mPopupWindow.showAtLocation(scroll, 0, 0, locationY);
        }catch(NullPointerException e){
            Log.e("TAG", "Error:", e);
        }
    }

    /**
     * The clock shows when the event has reminders. The attendee icon needs more than one
     * attendee, and the question icon shows when there are attendees but attendeeAccepted is
     * false.
     */
    public void makePopupIcons(Event event, View view){
        View clockIcon = view.findViewById(R.id.popup_clock_icon);
        clockIcon.setVisibility(event.mHasAlarm ? View.VISIBLE : View.GONE);

        View attendeeIcon = view.findViewById(R.id.popup_attendee_icon);
        attendeeIcon.setVisibility(event.mAttendees.size() > 1 ? View.VISIBLE : View.GONE);

        View questionIcon = view.findViewById(R.id.popup_question_icon);
        questionIcon.setVisibility(event.mAttendees.size() > 0 && !event.attendeeAccepted() ? View.VISIBLE : View.GONE);
    }

    private void setUnderline(View view, int id){
        TextView textView = (TextView) view.findViewById(id);
        // setPaintFlags replaces the whole flag set with underline only, dropping any other paint
        // flags the TextView had.
        textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Shown for a dropped event that has no stored id. Paste is offered only when a copied event
     * id greater than zero is stored; otherwise the paste button and its divider are hidden. Both
     * actions pass the dropped start and its duration as end minus start.
     */
    public void makeEventCreationPopup (final Event event, View parent, int x, int y) {
        dismissPopup();

        long id = CalendarApp.getInstance().getSettings().getLong("save_copy_event", -1);
        View mView = View.inflate(getActivity(), R.layout.week_event_create_popup, null);
        View buttonPaste = mView.findViewById(R.id.popup_button_paste);
        View divider = mView.findViewById(R.id.divider);

        if (id > 0) {
            buttonPaste.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    dismissPopup();
                    pager.dismiss();
                    onPasteEvent(event.mDateStart, event.mDateEnd - event.mDateStart);
                }
            });
        } else {
            buttonPaste.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        View buttonNew = mView.findViewById(R.id.popup_button_new);
        buttonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                dismissPopup();
                pager.dismiss();
                onNewEvent(event.mDateStart, event.mDateEnd - event.mDateStart);
            }
        });

        mView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mView.measure(0, 0);

        mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss () {
                mPopupWindow = null;
                dismissPopup();
            }
        });
        mPopupWindow.setAnimationStyle(R.style.AnimationPopupCreate);

        Rect visibleRect = new Rect();
        parent.getGlobalVisibleRect(visibleRect);

        // The popup bottom sits at the drop point, clamped so its top is not above the parent's
        // visible top. With top 100, y 50 and height 200, yPosition is -50, which is raised to
        // 100. Horizontally it is centred on x.
        int yPosition = visibleRect.top + y - mView.getMeasuredHeight();
        int minY = visibleRect.top;

        if (yPosition <= minY) {
            yPosition = minY;
        }

        mPopupWindow.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, x - mView.getMeasuredWidth() / 2, yPosition);
    }

    /**
     * Duplicating requires the drag and drop purchase; without it, a message is shown. Otherwise
     * only the event id is saved in settings, and the creation popup later offers it for pasting.
     */
    public void onCopyEvent (Event ev) {
        if(!PurchaseHelper.isActive(getActivity(), R.string.purchase_item_drug_and_drop))
            Toast.makeText(getActivity(), getString(R.string.setting_duplicate_pnh), Toast.LENGTH_LONG).show();
        else if (ev != null && checkActivity()) {
            CalendarApp.getInstance()
                       .getSettings()
                       .setLong("save_copy_event", ev.mId);
            Toast.makeText(getActivity(), getString(R.string.week_activity_copy_event), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The event is deleted only after OK, and only while the activity is alive; the day is then
     * reloaded so the deleted event disappears.
     */
    public void onDeleteEvent (final Event ev) {
        new AlertDialog.Builder(getActivity())
                       .setMessage(R.string.edit_warning_delete_event)
                       .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick (DialogInterface dialog, int which) {
                               dialog.dismiss();
                           }
                       })
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick (DialogInterface dialog, int which) {
                               if (ev != null && checkActivity()) {
                                   DBMethods.deleteEvent(getActivity(), Database.getInstance(getActivity()), ev.mId);
                                   requery();
                               }
                           }
                       })
                       .create()
                       .show();
    }

    private boolean checkActivity () {
        return (getActivity() != null && !getActivity().isFinishing());
    }

    public void invalidate () {
        if (view != null)
            view.invalidate();
    }

    /**
     * These accessors expose the day view height and scroll state so the caller can scroll the
     * day, for example during dragging.
     */
    public int getTotalHeight () {
        return view.getHeight();
    }

    public int getScrollMaximum () {
        return scroll.getMaxScrollAmount();
    }

    public int getScrollPosition () {
        return scroll.getScrollY();
    }

    public void scrollBy (int y) {
        scroll.smoothScrollBy(0, y);
    }

    /**
     * The popup is dismissed even when the activity is finishing and no editor is opened.
     */
    public void onNewEvent (long date, long duration) {
        if (checkActivity()) {
            Intent i = new Intent(getActivity(), EditEventActivity.class);
            i.putExtra("editing_event_date", date);
            i.putExtra("editing_event_duration", duration);

            startActivity(i);
        }

        dismissPopup();
    }

    /**
     * The editor gets the copied id plus the new start and duration. The stored id is cleared
     * afterwards, so each copy can be pasted once.
     */
    public void onPasteEvent (long date, long duration) {
        long id = CalendarApp.getInstance().getSettings().getLong("save_copy_event", -1);

        if (id >= 0) {
            Intent i = new Intent(getActivity(), EditEventActivity.class);

            i.putExtra("editing_event", id);
            i.putExtra("editing_event_paste", date);
            i.putExtra("editing_event_duration", duration);
            startActivity(i);
            CalendarApp.getInstance().getSettings().clearValue("save_copy_event");
        }

        dismissPopup();
    }

    /**
     * The dropped event's start and end are treated as offsets within this day and become absolute
     * by adding mDate; 9:00 is an offset of 32,400,000 ms from midnight. A negative id means an
     * unsaved event, which gets the creation popup; a stored event gets its new dates written and
     * the day reloaded.
     */
    public void onEventPlaced (Event event, int x, int y) {
        event.mDateStart += mDate;
        event.mDateEnd += mDate;

        if (event.mId < 0)
            makeEventCreationPopup(event, pager, x, y);
        else {
            DBMethods.updateEventsDate(getActivity(), Database.getInstance(getActivity()), event);
            requery();
        }
    }

    public void notifyTime (int time) {
        this.view.highlightTime(time);
    }

    /**
     * Supplies the column list, the row parsing and the delivery of results for the day loaded by
     * requery.
     */
    private class EventLoader extends EventsLoader {
        protected EventLoader (Context context) {
            super(context);
        }

        @Override
        protected Event parseEvent (Cursor cursor) {
            Event event = new Event();

            event.mId = cursor.getLong(0);
            event.mDateStart = cursor.getLong(2);
            event.mDateEnd = cursor.getLong(3);
            String alarms = cursor.getString(4);
            // A non-empty reminder id string counts as having an alarm; null or empty means no
            // alarm.
            event.mHasAlarm = (alarms != null) && (alarms.length() > 0);
            event.mName = cursor.getString(5);
            event.isCreator = cursor.getInt(cursor.getColumnIndex("event_is_creator")) > 0;
            event.responseStatus = cursor.getString(cursor.getColumnIndex("event_response_status"));
            event.canModifyEvent = cursor.getInt(cursor.getColumnIndex("event_guests_can_modify")) > 0;
            event.canInviteGuests = cursor.getInt(cursor.getColumnIndex("event_guests_can_invite")) > 0;
            event.canSeeGuestList = cursor.getInt(cursor.getColumnIndex("event_guests_can_see_guests")) > 0;
            cursor.getString(cursor.getColumnIndex("event_attendee_ids"));
            event.setAttendees(DBMethods.getAttendeesForEvent(getActivity(), Database.getInstance(getActivity()), event.mId));
            event.setAttachments(getActivity(), cursor.getString(cursor.getColumnIndex("event_attachments_ids")));
            event.organizerMail = cursor.getString(cursor.getColumnIndex("event_organizer_email"));
            event.mPrivacy = Event.Privacy.getType(cursor.getString(cursor.getColumnIndex("event_visibility")));
            event.mAvailability = Event.Availability.getType(cursor.getString(cursor.getColumnIndex("event_free_busy")));

            return event;
        }

        @Override
        protected String[] getColumns () {
            return (new String[]{
                    "event_id",
                    "event_calendar_id",
                    "event_start",
                    "event_end",
                    "event_reminder_ids",
                    "event_title",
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
            });
        }

        @Override
        protected void onPostExecute(ArrayList<Event> events) {
            if(events != null && view != null) {
                view.setTime(scroll, pager);
                view.setEvents(events);
            }
        }
    }
}
