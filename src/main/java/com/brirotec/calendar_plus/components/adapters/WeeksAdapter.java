/*
 * Adapter that builds the seven day rows of a week list: each row shows the date, the weekday name
 * and a horizontal strip of event tiles for that day, taken from an EventManager. Row position
 * maps to a day through getDateByPosition, which adds whole days to mStartingDate. getView binds
 * each row: tapping a tile opens an info popup, long-pressing a tile reports to the
 * EventActionListener, and long-pressing an empty row goes through the shared ClickDetector to
 * build a draft event. Invitation buttons in the info popup route through onClick to a
 * confirmation dialog, which writes the attendee status to the database and syncs the event. At
 * most one popup is referenced at a time in mPopupWindow, and each popup method dismisses the
 * previous popup first.
 */
package com.brirotec.calendar_plus.components.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.AttendeeChooserActivity;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.activities.primary.DayActivity;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.helpers.EventManager;
import com.brirotec.calendar_plus.custom_view.ClickDetector;
import com.brirotec.calendar_plus.custom_view.TriangleView;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.DateUtils;
import com.brirotec.calendar_plus.utils.PopupUtil;
import com.brirotec.calendar_plus.utils.Util;
import com.brirotec.calendar_plus.utils.googlecal.SyncUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The adapter itself is the click listener for the invitation and attendee buttons of the info
 * popup; each of those buttons carries its Event as the view tag.
 */
public class WeeksAdapter extends BaseAdapter 
	implements OnClickListener {
	
	private LayoutInflater mInflater;
    private EventManager mContent;
    /**
     * Start time in milliseconds of the first row; row n starts n * MILLIS_IN_DAY later, so
     * position 3 starts 259,200,000 ms after this value.
     */
    private long mStartingDate;
	private final static long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
    private final static int DAYS_COUNT = 7;
    private final static int ROW_LAYOUT = R.layout.week_row_layout;
    private final static int EVENT_LAYOUT = R.layout.week_event_layout;
    private int colorDateText;
    private int colorDateTextHoliday;    
    /**
     * Popup currently on screen, or null; cleared both by dismissPopup and by each popup's dismiss
     * listener.
     */
    private PopupWindow mPopupWindow;
    private static final String TIME_FORMAT = "HH:mm";
    private static final String FULL_DATE_FORMAT = " dd, HH:mm";
    private Locale currentLocale;
    private Context context;
    /**
     * Both formatters use the default locale; FULL_DATE_FORMAT starts with a space so it can be
     * appended directly to a weekday name, giving text like "Mon 05, 14:30".
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat fullDateFormat;
    private EventActionListener mEventActionListener;
    /**
     * One detector shared by all rows; it learns which row was pressed only through clickPosition.
     */
    private ClickDetector clickDetector;
    private LayoutParams eventLayoutParams;
    /**
     * Set by a row's touch listener before the touch reaches clickDetector, so a long press
     * creates the draft on the touched row's day.
     */
    private int clickPosition;
    /**
     * Re-read from settings in the constructor and in setEvents, so a changed preference applies
     * after the next setEvents call.
     */
    private boolean dimEvents = false;
    /**
     * ANDing an ARGB color with this mask keeps the RGB bits and cuts a fully opaque alpha to
     * 0x80; for example 0xFF3366CC becomes 0x803366CC.
     */
    private final static int DIM_ALPHA = 0x80FFFFFF;

    /**
     * Callbacks implemented by the host screen; the adapter itself does not create, edit, copy,
     * paste or delete events.
     */
    public interface EventActionListener {

        /**
         * daysCount and daysAfterCount are the whole days of the event up to and including the
         * pressed row, and the days remaining after it, as computed in getView.
         */
        void onLongClickEvent(Event event, View anchor, int daysCount, int daysAfterCount);

        void onCopyEvent(Event event);
        void onDeleteEvent(Event event);
        void requery();
        void onCancelCreation();
        void onEditEvent(Event event);
        void onCreateEventClick(Event event, View anchor, float x);
		void onPasteEvent(long timeInMillis);
		void onNewEvent(long timeInMillis);

		/**
		 * Consulted before a long press on an empty row starts a new draft.
		 */
		boolean isInCreation();
    }
    /**
     * Child views of one row, kept as the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        public View parent;
        public TextView date;
        public TextView dayOfWeek;
        public View bg1;
        public View bg2;
        public HorizontalScrollView scroll;
        public View poloska;
        public LinearLayout day;
        public LinearLayout content;
    }	
    // constructor
    public WeeksAdapter(Context cntxt, long startDate, EventManager events){
        context = cntxt;
        mInflater = LayoutInflater.from(cntxt);
        mContent = events;
        mStartingDate = startDate;
		dateFormat = new SimpleDateFormat(TIME_FORMAT);
		fullDateFormat = new SimpleDateFormat(FULL_DATE_FORMAT);
		currentLocale = context.getResources().getConfiguration().locale;
        dimEvents = CalendarApp.getInstance().getSettings().getBoolean("dim_week_events", false);
		float eventHeight = cntxt.getResources().getDimensionPixelSize(R.dimen.week_event_height);
		float eventWidth = cntxt.getResources().getDimensionPixelSize(R.dimen.week_event_width);
		// A single LayoutParams instance with the fixed tile width and height is reused for every
		// tile added in getView.
		eventLayoutParams = new android.view.ViewGroup.LayoutParams((int) eventWidth,(int) eventHeight); 
		colorDateText = cntxt.getResources().getColor(R.color.week_date);
		colorDateTextHoliday = cntxt.getResources().getColor(R.color.date_weekend);
        dimEvents = CalendarApp.getInstance().getSettings().getBoolean("dim_week_events", false);
		// A long press on empty row space starts a draft only when the listener is not already
		// creating one.
		clickDetector = new ClickDetector() {

			@Override
			protected void onLongClick(View v, MotionEvent e) {
				if(!isInCreation()){
					onCreateEventClick(v,clickPosition,e.getX());
				}
			}
		};		
    }

	/**
	 * Dispatches on the button id; the Event comes from the tag set in makeEventInfoPopup, and ids
	 * outside the four buttons are ignored.
	 */
	@Override
	public void onClick(View v) {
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
	 * Starts AttendeeChooserActivity for a result with request code 0. extra_modify is always sent
	 * as true or false, while extra_can_invite and extra_see_guests are added only when true, so
	 * the receiver sees them as absent otherwise.
	 */
	private void onAttendeesClicked(Event event) {
		Intent i = new Intent(context, AttendeeChooserActivity.class);
		i.putExtra("editing_event", event.mId);
		i.putExtra("extra_contacts", event.mAttendees);
		i.putExtra("extra_attachments", event.mAttachments);
		i.putExtra("extra_add_contacts", event.canInviteGuests);
		
		if (event.canInviteGuests) {
			i.putExtra("extra_can_invite", true);
		}
		if (event.canModifyEvent || event.isCreator) {
			i.putExtra("extra_modify", true);
		} else {
			i.putExtra("extra_modify", false);
		}
		if (event.canSeeGuestList) {
			i.putExtra("extra_see_guests", true);
		}

        ((Activity) context).startActivityForResult(i, 0);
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
	 * response is the status string that gets stored ("accepted", "declined" or "tentative");
	 * answer is only the verb shown in the message, and any other response shows "needsAction".
	 */
	private void showConfirmationDialog(final String response, final Event event){
		
		String answer = "needsAction";
		if(response.equals("accepted")){
			answer = "accept";
		}
		else if(response.equals("declined")){
			answer = "decline";
		}
		else if(response.equals("tentative")){
			answer = "tentative";
		}
		Log.d("Util", "Attendees: "+event.mAttendees.toString());
		new AlertDialog.Builder(context)
			.setTitle( "Confirmation")
			.setMessage( String.format("Are you sure you %s the invitation?",answer))
			.setPositiveButton(R.string.yes, 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// updateResponseStatus sets event.responseStatus before the event goes to
					// SyncUtil, so the sync carries the new answer. The popup is then closed and
					// the rows and the host's data are refreshed; requery expects a listener to
					// have been set.
					updateResponseStatus(context, event,response);
					onEventInvitation(event);
					dismissPopup();
					notifyDataSetChanged();
                    mEventActionListener.requery();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		        }
		    }).show();
		
	}
	
	/**
	 * Looks for the current user among the event's stored attendees by requiring both the trimmed
	 * email and the trimmed name to equal the settings values "gmail_login" and "gmail_name". If
	 * no attendee matches, a new Contact is built from those settings; either way it is inserted
	 * or updated to obtain an attendee id.
	 */
	public static void updateResponseStatus(Context context, Event event, String answer){
		ArrayList<Contact> allContacts = DBMethods.getContacts(context);
		ArrayList<Contact> attendees = DBMethods.getAttendeesForEvent(context, Database.getInstance(context), allContacts, event.mId);
		for(Contact contact : attendees){
		}
		Contact me = null;
		String accountName = CalendarApp.getInstance().getSettings().getString("gmail_name", "");
		String myEmail = getAccountEmail();
		Log.d("qwqw", "Email: " + getAccountEmail()  + " name: " + accountName);
		
		for(Contact contact : attendees){
			
			if(contact.email != null && contact.name != null){
				if(contact.email.trim().equals(getAccountEmail()) && contact.name.trim().equals(accountName)){
					me = contact;
					break;
				}
			}
		}
		if(me == null){
			me = new Contact();
			me.email = getAccountEmail();
			me.name = accountName;
		}
		long attendeeId = DBMethods.insertOrUpdateContact(Database.getInstance(context), me);
		Log.d("qwqw", "Invitation response status: " + event.responseStatus + "Event id: " + event.mId + " attendee id: " + attendeeId);
		// Any in-memory attendee whose email equals the account email replaces that id. The loop
		// does not break, so the last match wins.
		for(Contact contact : event.mAttendees){
			if(contact.email != null && contact.email.equals(myEmail)){
				attendeeId = contact.id;
			}
		}
		// The answer goes to the database, then to the matching in-memory contact, and then to the
		// event itself, so the popup's underline and the tile's fill reflect it without a reload.
		DBMethods.insertOrUpdateAttendeeStatus(Database.getInstance(context), event.mId, attendeeId, answer);
		updateAttendeeStatus(event,answer,attendeeId);
		event.responseStatus = answer;
	}
	
	/**
	 * Sets the status on every attendee with the given id; if none match, nothing changes.
	 */
	public static void updateAttendeeStatus(Event event, String answer, long attendeeId){
		for(Contact contact : event.mAttendees){
			if(contact.id == attendeeId){
				contact.responseStatus = answer;
			}
		}		
	}

	/**
	 * Returns null when no login is stored; getFillType treats null as no account and draws every
	 * tile filled.
	 */
	public static String getAccountEmail() {
		return CalendarApp.getInstance().getSettings().getString("gmail_login", null);
	}	
	
	private void onEventInvitation(Event event) {
		SyncUtil syncUtil = new SyncUtil(context);
		event.isNew = false;
		syncUtil.updateEvent(event);
	}
	
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
        // Holds the events for this row's day, looked up from mStartingDate + position days.
        ArrayList<Event> dayEvents = getItem(position);
        ViewHolder holder;
		Calendar cal = Calendar.getInstance();
		
		// A new row is inflated only when there is no view to recycle; otherwise the cached holder
		// is reused.
		if ( convertView == null ) {
            holder = new ViewHolder();
			convertView = mInflater.inflate(ROW_LAYOUT, null);
			convertView.setTag(holder);
            holder.parent = convertView.findViewById(R.id.parent);
	        holder.bg1 = convertView.findViewById(R.id.bg_1);
	        holder.bg2 = convertView.findViewById(R.id.bg_2);
	        holder.poloska = convertView.findViewById(R.id.poloska);
	        holder.date = (TextView)convertView.findViewById(R.id.date);
	        holder.dayOfWeek = (TextView)convertView.findViewById(R.id.dayOfWeek);
	        holder.scroll = (HorizontalScrollView)convertView.findViewById(R.id.scroll);
	        holder.content = (LinearLayout)convertView.findViewById(R.id.scroll_container);
	        holder.day = (LinearLayout)convertView.findViewById(R.id.day);
			// This listener is created once per inflated row but reads the day from the tag set on
			// every bind, so a recycled row opens the day it currently shows.
			holder.day.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) 
			    {
			    	long timeInMillis = (Long) v.getTag() ;
			    	Calendar calendar = Calendar.getInstance();
			    	calendar.setTimeInMillis(timeInMillis);
			        ((BaseActivity)context).startActivityForTime(calendar, DayActivity.class);
			    }
			});
		}
		else {
            holder = (ViewHolder) convertView.getTag();
		}
        // Odd positions (1, 3, 5) get the grey background and even positions the white one, giving
        // alternating stripes.
        if ( (position & 1) == 1 ){
            holder.bg1.setBackgroundResource(R.drawable.zebra_list_grey);
            holder.bg2.setBackgroundResource(R.drawable.zebra_list_grey);
        }
        else
        {
            holder.bg1.setBackgroundResource(R.drawable.zebra_list_white);
            holder.bg2.setBackgroundResource(R.drawable.zebra_list_white);
        }
        

		// cal is reused: first for the row's date, later for each event's start and end.
		cal.setTimeInMillis(getDateByPosition(position));
		
        holder.day.setTag(cal.getTimeInMillis());
        
        Calendar today = Calendar.getInstance();
        // Compares year, month and day fields because the row value is the start of the day while
        // today holds the current time; poloska is visible only on today's row.
        if(cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
        	cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
        	cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH))
        {
        	holder.poloska.setVisibility(View.VISIBLE);
        }
        else
        {
        	holder.poloska.setVisibility(View.GONE);
        }
        
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        // Pads single-digit days, so 7 becomes "07".
        if(day.length() == 1)
        {
        	day = "0" + day;
        }
        holder.date.setText(day);
        holder.dayOfWeek.setText(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocale));
		if(DateUtils.isHoliday(cal))
		{
			holder.date.setTextColor(colorDateTextHoliday);
			holder.dayOfWeek.setTextColor(colorDateTextHoliday);
		}
		else
		{
			holder.date.setTextColor(colorDateText);
			holder.dayOfWeek.setTextColor(colorDateText);
		}
        // A recycled row may still hold the tiles of another day, so all tiles are removed before
        // they are rebuilt.
        holder.content.removeAllViews();
		for (int i = 0; i < dayEvents.size();i ++) {
			
			final Event event = dayEvents.get(i);
			cal.setTimeInMillis(event.mDateStart);
			Date start = cal.getTime();
			cal.setTimeInMillis(event.mDateEnd);
			Date end = cal.getTime();
			int color = event.mCalendar.color;
			// Past events are dimmed only when the setting is on, while an event being dragged
			// (isInDrug) is always dimmed; applying the mask twice gives the same color.
			if(dimEvents && event.mDateEnd < System.currentTimeMillis())
				color = color & DIM_ALPHA;
			if(event.isInDrug){
				color = color & DIM_ALPHA;
			}

			ViewGroup vParent = (ViewGroup) mInflater.inflate(EVENT_LAYOUT, null);

			ShapeDrawable background = getEventBackground(color, event);
			
			vParent.findViewById(R.id.bg).setBackgroundDrawable(background);
			
			makePopupIcons(event, vParent);
			
			int textColor;
			
			// Filled tiles (Paint.Style.FILL) use event_text_color and the white icon variants;
			// outlined tiles keep the default text color and icons.
			boolean isWhite = getFillType(event).equals(Paint.Style.FILL);
			if(isWhite){
				textColor = context.getResources().getColor(R.color.event_text_color);		      	
			}
			else{
				textColor = context.getResources().getColor(R.color.text_default);
			}

			if(isWhite){
				ImageView clockImage = (ImageView)vParent.findViewById(R.id.popup_clock_icon);
				clockImage.setImageResource(R.drawable.ic_reminder_white);
				ImageView peopleImage = (ImageView)vParent.findViewById(R.id.popup_attendee_icon);
				peopleImage.setImageResource(R.drawable.ic_group_white);
				ImageView questionImage = (ImageView)vParent.findViewById(R.id.popup_question_icon);
				questionImage.setImageResource(R.drawable.ic_question_white);				
			}			
			
			TextView time = (TextView) vParent.findViewById(R.id.week_event_time);
			TextView text = (TextView) vParent.findViewById(R.id.week_event_text);
			time.setTextColor(textColor);
			text.setTextColor(textColor);
			
			if(event.mAllDay)
			{
				time.setText(R.string.all_day);
			}
			else
			{
				// A timed event shows its start and end as, for example, "09:00-10:30".
				time.setText(dateFormat.format(start) + "-" + dateFormat.format(end));				
			}
			text.setText(event.mName);
			
			holder.content.addView(vParent,eventLayoutParams);
			// The tile's tag is the row position as an Integer.
			vParent.setTag((Integer)position);
			vParent.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					makeEventInfoPopup(event, view);
				}
			});
			// Converts times to whole day numbers by long division. For example, an event starting
			// on day 10 and ending on day 15, long-pressed on day 12, gives daysCount = 12 + 1 -
			// 10 = 3 and daysAfterCount = 15 - 1 - 12 = 2. Returning false leaves the long click
			// unconsumed.
			vParent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(mEventActionListener != null){
                    	long eventCurrentDate = getDateByPosition(position);
                    	int daysCount = (int) Math.ceil((eventCurrentDate / MILLIS_IN_DAY) + 1 - (event.mDateStart / MILLIS_IN_DAY));
                        int daysAfterCount = (int) Math.ceil(event.mDateEnd / MILLIS_IN_DAY - 1 - (eventCurrentDate / MILLIS_IN_DAY));
                        mEventActionListener.onLongClickEvent(event, v, daysCount, daysAfterCount);
                    }
                    return false;
                }
            });

		}
		// Re-set on every bind so the captured position belongs to the day this row currently
		// shows.
		holder.parent.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clickPosition = position;
				return clickDetector.onTouch(v, event);
			}
		});
		return convertView;
	}

	/**
	 * Builds a rectangular tile background; the 5-pixel stroke width only affects outlined
	 * (STROKE) tiles.
	 */
	private ShapeDrawable getEventBackground(int color, Event event) {
		ShapeDrawable background = new ShapeDrawable(new RectShape());
		
		background.getPaint().setColor(color);		

		background.getPaint().setStyle(getFillType(event));
	
		background.getPaint().setStrokeWidth(5);
		background.getPaint().setAntiAlias(true);
		return background;
	}
	
	/**
	 * Returns FILL when no account email is stored, when the user is the organizer, or when the
	 * response status is anything but "needsAction" (including null). Returns STROKE only for
	 * another organizer's event whose status is "needsAction".
	 */
	private Paint.Style getFillType(Event event) {
		Paint.Style type;		
		if(getAccountEmail() == null){
			type = Paint.Style.FILL;
		}
		else if(getAccountEmail().equals(event.organizerMail)||
				(!getAccountEmail().equals(event.organizerMail) && 
				!"needsAction".equals(event.responseStatus)))
		{
			type = Paint.Style.FILL;
		}
		else
		{
			type = Paint.Style.STROKE;
		}
		return type;
	}

    /**
     * Without a listener this returns false, so the ClickDetector may still try to start a draft.
     */
    private boolean isInCreation(){
        if(mEventActionListener != null){
			return mEventActionListener.isInCreation();
        }
        return false;
    }

	/**
	 * The adapter always has exactly seven rows, one per day.
	 */
	@Override
	public int getCount() {
		return DAYS_COUNT;
	}

	/**
	 * Each row's id is its day's start time, so ids differ between rows.
	 */
	@Override
	public long getItemId(int position) {
        return getDateByPosition(position);
	}

    public void remove(long id){
        mContent.remove(id);        
        notifyDataSetChanged();
    }
	
	/**
	 * Delegates the choice of events for the day to EventManager.getByDay.
	 */
	@Override
	public ArrayList<Event> getItem(int position) {
        return mContent.getByDay(mStartingDate + MILLIS_IN_DAY * position );
	}
	
	/**
	 * When an event with the same id already exists, only its start and end are copied over and
	 * all other fields of e are ignored; otherwise e is added. Either way the rows are redrawn.
	 */
	public void addOrUpdate(Event e) {
		Event search = mContent.getById(e.mId);
		if(search != null) {
			search.mDateStart = e.mDateStart;
			search.mDateEnd = e.mDateEnd;
		}
		else {
			mContent.add(e);  
		}
		notifyDataSetChanged();				
	}
	
	/**
	 * Unlike addOrUpdate, this does not call notifyDataSetChanged, so the caller must trigger the
	 * redraw.
	 */
	public void add(Event e) {  
		mContent.add(e);
	}
	
	/**
	 * Replaces all events and re-reads the dim setting before redrawing.
	 */
	public void setEvents(ArrayList<Event> events) {
		mContent.set(events);
        dimEvents = CalendarApp.getInstance().getSettings().getBoolean("dim_week_events", false);
		notifyDataSetChanged();
	}
	
	public void setEventActionListener(EventActionListener eventActionListener) {
        mEventActionListener = eventActionListener;
	}
	
	/**
	 * Builds a draft in the default calendar stored in settings; when no id is stored (default
	 * -1), the built-in calendar_color_11 is used instead of a stored color.
	 */
	private boolean onCreateEventClick(View view, int clickPosition, float x){
	    Event event = new Event();
	    //Get calendar
        event.mCalendar = new LocalCalendar();
        event.mCalendar.id = CalendarApp.getInstance().getSettings().getLong("default_calendar_id", -1);
        if(event.mCalendar.id >= 0){
	        event.mCalendar.color = CalendarApp.getInstance().getSettings().getInt("default_calendar_color", 0);
	    }
	    else
	    {
	        event.mCalendar.color = context.getResources().getColor(R.color.calendar_color_11);
	    }

	    //Get date
        long eventCurrentDate = getDateByPosition(clickPosition);
        // The start is placed 43,200,000 ms (12 h) after the row's day start, and the end equals
        // the start, so the draft has zero length until the listener changes it.
        event.mDateStart = eventCurrentDate + 43200000L;
        event.mDateEnd = event.mDateStart;

        if(mEventActionListener != null){
	        mEventActionListener.onCreateEventClick(event, view, x);
	    }

	    return true;
	}

	/**
	 * Returns the start time of the day shown at the given row position.
	 * @param position row position
	 * @return time in milliseconds
	 */
	private long getDateByPosition(int position){
        // For example, position 2 gives mStartingDate + 172,800,000.
        return mStartingDate + position * MILLIS_IN_DAY;
	}

	private Event getEventById(long id) {
		return mContent.getById(id);
	}
	
	/**
	 * Paste appears only when settings hold a copied event id above 0 ("save_copy_event");
	 * otherwise it is hidden along with its divider. day is a row position that becomes a day
	 * start before being passed to the listener.
	 */
	public void makeEventCreationPopup(View view, int posX, int posY, final int day) {
		dismissPopup();

		long bufferedId = CalendarApp.getInstance().getSettings().getLong("save_copy_event", -1);

		View mView = mInflater.inflate(R.layout.week_event_create_popup, null);


        View buttonPaste = mView.findViewById(R.id.popup_button_paste);
        View dividerView = mView.findViewById(R.id.divider);
        if(bufferedId > 0)
		{
			buttonPaste.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissPopup();
					if (mEventActionListener != null) {
						mEventActionListener.onPasteEvent(getDateByPosition(day));
					}
				}
			});
		}
		else{
			buttonPaste.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		}

        View buttonNew = mView.findViewById(R.id.popup_button_new);
        buttonNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissPopup();
				if(mEventActionListener != null){
					mEventActionListener.onNewEvent(getDateByPosition(day));
				}
			}
		});

		mView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measuring with zero (unspecified) specs makes the measured width and height available
		// for placement before the popup is shown.
		mView.measure(0,0);
		mPopupWindow = new PopupWindow( mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false );
		// The background is set together with setOutsideTouchable so that touches outside the
		// popup close it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		// Any dismissal, including an outside touch, clears the field and then calls
		// disableEventCreation.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mPopupWindow = null;
				disableEventCreation();
			}
		});
		
		mPopupWindow.setAnimationStyle(R.style.AnimationPopupCreate);
		Rect dim = new Rect();
		view.getGlobalVisibleRect(dim);
        // Centers the popup on posX and ends its bottom at posY below the anchor's visible top.
        // For example, posX 300 and width 200 give a left of 200; dim.top 400, posY 50 and height
        // 120 give a top of 330.
        mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, posX - mView.getMeasuredWidth()/2 , (int)(dim.top + posY - mView.getMeasuredHeight()));
	}

    /**
     * When reached from the dismiss listener, mPopupWindow is already null, so the call does
     * nothing.
     */
    private void disableEventCreation() {
        dismissPopup();
    }

    /**
     * Builds the details popup for one tile. The layout variant depends on where the tile sits on
     * screen, a triangle decor points at the tile, and the edit, delete and duplicate buttons
     * forward to the listener.
     */
    private void makeEventInfoPopup(final Event event, final View view) {
		dismissPopup();
		
		float pixels = convertDpToPixel(1.5f, context);
		
		try {		
			int height = Util.getScreenHeight((Activity) context);
			
			Rect frame = new Rect();
			
			view.getGlobalVisibleRect(frame);
			
			// With a screen height of 1920 and a tile top at 1000, the tile counts as below
			// center, so the bottom variant is inflated and later placed above the tile.
			boolean isBelowCenter = frame.top > height/2.0f ? true : false;
			
			int color = event.mCalendar.color;
			// Past events are dimmed here just as on the tile, but the drag dimming is not
			// applied.
			if(dimEvents && event.mDateEnd < System.currentTimeMillis()){
				color = color & DIM_ALPHA;
			}
	
			View bg = view.findViewById(R.id.bg);
			View mView = null;
			
			if(isBelowCenter)
			{
				mView = mInflater.inflate(R.layout.week_event_popup_bottom, null);
			}
			else
			{
				mView = mInflater.inflate(R.layout.week_event_popup, null);			
			}

            // Each invitation button and the attendees button carries the event as its tag and
            // uses this adapter's onClick.
            int ids[] = new int[]{R.id.accept_invitation, R.id.decline_invitation, R.id.tentative_invitation, R.id.attendees};
            for (int id : ids) {
            	View mainView =  mView.findViewById(id);
            	mainView.setTag(event);
            	mainView.setOnClickListener(WeeksAdapter.this);
            }
            // Underlines the button that matches the stored response; a null status or
            // "needsAction" leaves all of them plain.
            if (event.responseStatus != null) {
                if (event.responseStatus.equals("accepted")) {
                	setUnderline(mView, ids[0]);
                } else if (event.responseStatus.equals("declined")) {
                	setUnderline(mView, ids[1]);
                } else if (event.responseStatus.equals("tentative")) {
                	setUnderline(mView, ids[2]);
                }
            }
            Log.d("qwqw", "get event by ID: " + event.mId);
            PopupUtil.setInvitationBarVisibility(event, mView);
			TriangleView decorColor = (TriangleView)mView.findViewById(R.id.popup_decor_color);
			
			View decor = mView.findViewById(R.id.popup_decor);
			// The triangle points up when the popup opens below the tile and down when it opens
			// above it, and it copies the tile's color and fill style.
			decorColor.setTopAligned(!isBelowCenter);
			
			decorColor.setFillType(getFillType(event));
			
			decorColor.setColor(color);

			Rect sizesRect = new Rect();			
			// sizesRect gets the visible size of the tile background, which sets the width of the
			// decor.
			bg.getLocalVisibleRect(sizesRect);			
			view.getLocalVisibleRect(frame);
			
			decor.getLayoutParams().width = sizesRect.width();


			int coords[] = new int[2];
			int containerCoords[] = new int[2];

			view.getLocationInWindow(coords);
			((View)view.getParent().getParent()).getLocationInWindow(containerCoords);
			int x = coords[0];

			RelativeLayout.LayoutParams decorParams = (RelativeLayout.LayoutParams)decor.getLayoutParams();
            // When the event starts left of its row container (scrolled partly out of view),
            // containerCoords[0] + x - coords[0] equals containerCoords[0], so the pointer sits at
            // the container's left edge; otherwise it follows the event's left edge shifted by 1.5 dp.
            if(coords[0] < containerCoords[0]){
				decor.getLayoutParams().width = sizesRect.width();
				decorParams.setMargins(containerCoords[0] + x - coords[0], decorParams.topMargin, 0, 0);
			}
			else{
				decor.getLayoutParams().width = sizesRect.width();
				decorParams.setMargins((int) (x + pixels), decorParams.topMargin, 0, 0);
			}

			TextView title = (TextView) mView.findViewById(R.id.popup_event_title);
			TextView description = (TextView) mView.findViewById(R.id.popup_event_description);
			TextView timeStart = (TextView) mView.findViewById(R.id.popup_event_start);
			TextView timeStartHeader = (TextView) mView.findViewById(R.id.popup_event_start_header);
			TextView timeEnd = (TextView) mView.findViewById(R.id.popup_event_end);
            TextView timeEndHeader = (TextView) mView.findViewById(R.id.popup_event_end_header);

			TextView place = (TextView) mView.findViewById(R.id.popup_event_place);
			TextView placeHeader = (TextView) mView.findViewById(R.id.popup_event_place_header);
			    
			View colorStrip = mView.findViewById(R.id.popup_event_color_strip);
			
			TextView edit = (TextView) mView.findViewById(R.id.popup_button_edit);
			TextView delete = (TextView) mView.findViewById(R.id.popup_button_delete);
			TextView attendee = (TextView) mView.findViewById(R.id.attendees);
			View duplicate = mView.findViewById(R.id.popup_button_duplicate);

			TextView emailView = (TextView) mView.findViewById(R.id.email);			
			emailView.setText(event.organizerMail);	
			emailView.findViewById(R.id.email).setSelected(true);
			
	        // Edit and delete are greyed out and disabled unless the user may modify the event or
	        // created it.
	        if (!event.canModifyEvent && !event.isCreator) {

				edit.setTextColor(Color.GRAY);
				delete.setTextColor(Color.GRAY);
				
				edit.setEnabled(false);
				delete.setEnabled(false);
			}
			// The attendees button stays enabled if the user can either see the guest list or
			// invite guests.
			if (!event.canSeeGuestList && !event.canInviteGuests) {
				attendee.setTextColor(Color.GRAY);				
				attendee.setEnabled(false);
			}
			
			title.setText(event.mName);
			
			description.setText(event.mDescription);
			
			// An empty or whitespace-only location blanks only the header; the location text is
			// still set.
			if(event.mLocation == null || event.mLocation.trim().length() <= 0){
				placeHeader.setText("");
			}
			place.setText(event.mLocation);
			
			if(event.mCalendar != null) {
				
				colorStrip.setBackgroundDrawable(getEventBackground(event.mCalendar.color, event));
				
			}
			makePopupIcons(event, mView);
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(event.mDateStart);
			
			Date start = cal.getTime();
			String dayOfWeek = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocale);
			
			timeStart.setText(dayOfWeek + fullDateFormat.format(start));
			
			int dayStart = cal.get(Calendar.DAY_OF_MONTH);
			int monthStart = cal.get(Calendar.MONTH); 
			int yearStart = cal.get(Calendar.YEAR);
			
			cal.setTimeInMillis(event.mDateEnd);
			// Start and end fall on the same date when day, month and year all match. Such an
			// event is shown on one line, for example "Monday, Mar, 09:00 - 10:00", and the end
			// row and both headers are hidden.
			Boolean isOneDate = (dayStart == cal.get(Calendar.DAY_OF_MONTH) && 
                                        	monthStart == cal.get(Calendar.MONTH) && 
                                        	yearStart == cal.get(Calendar.YEAR)) ? true : false;
			if(isOneDate){
                timeEnd.setVisibility(View.GONE);
                timeEndHeader.setVisibility(View.GONE);
                timeStartHeader.setVisibility(View.GONE);
				timeStart.setPadding(0,0,0,0);
				
				cal.setTimeInMillis(event.mDateStart);
				String time = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, currentLocale) + ", " + 
                				cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, currentLocale) + ", " +
                				dateFormat.format(start);
				cal.setTimeInMillis(event.mDateEnd);
				Date end = cal.getTime();
				
				time +=  " - " + dateFormat.format(end);
				timeStart.setText(time);
				TableRow row = (TableRow) mView.findViewById(R.id.event_row_start);
				
				row.setGravity(Gravity.LEFT);
			}
			else{
				// For a multi-day event, cal still holds the end time set just above.
				Date end = cal.getTime();
				String weekDayEnd = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocale);
				timeEnd.setText(weekDayEnd + fullDateFormat.format(end));
			}	
			
			edit.setOnClickListener(new OnClickListener() {
				public void onClick(View clickView) {		
					dismissPopup();
					if(mEventActionListener != null) {					
						mEventActionListener.onEditEvent(event);
					}
				}
			});

			delete.setOnClickListener(new OnClickListener() {
				public void onClick(View clickView) {		
					dismissPopup();
					if(mEventActionListener != null) {					
						mEventActionListener.onDeleteEvent(event);
					}
				}
			});
			duplicate.setOnClickListener(new OnClickListener() {
				public void onClick(View clickView) {		
					dismissPopup();
					if(mEventActionListener != null) {					
						mEventActionListener.onCopyEvent(event);
					}
				}
			});

            // Above center, the popup drops just below the tile, raised 5 px. Below center, the
            // offset becomes tile height + popup height - 5, so a 100 px tile and a 400 px popup
            // give -495 and the popup sits above the tile.
            int varianceY = 5;
            mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    mView.measure(0,0);
			mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mPopupWindow = null;
				}
			});
			mPopupWindow.setAnimationStyle(R.style.AnimationPopupInfo);
			
			if(isBelowCenter)
			{
				varianceY = view.getHeight() + mView.getMeasuredHeight() - varianceY;				
			}
			mPopupWindow.showAsDropDown(view, 0, -varianceY);
			Log.d("qwqw", " Local reminders ids: " + event.getRemindersString() + " google id: " + event.mGoogleId);
		} catch (NullPointerException npe) {
			// the popup is simply not shown
		}
	}
	/**
	 * Used both for tiles and for the info popup. The clock shows only when an alarm is set, the
	 * people icon only for more than one attendee, and the question icon only when there are
	 * attendees and attendeeAccepted returns false.
	 */
	public static void makePopupIcons(Event event, View vParent) {
		View clockView = vParent.findViewById(R.id.popup_clock_icon);
		clockView.setVisibility(event.mHasAlarm ? View.VISIBLE : View.GONE);
		View peopleView = vParent.findViewById(R.id.popup_attendee_icon);
		peopleView.setVisibility(event.mAttendees.size() > 1 ? View.VISIBLE : View.GONE);
		View questionView = vParent.findViewById(R.id.popup_question_icon);
		questionView.setVisibility(!(event.mAttendees.size() > 0 && !event.attendeeAccepted())? View.GONE : View.VISIBLE);
	}

	/**
	 * setPaintFlags replaces every paint flag with underline alone.
	 */
	private void setUnderline(View view, int textViewId) {
		TextView textView = (TextView) view.findViewById(textViewId);
		textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

    /**
     * Scales by densityDpi / 160, so 1.5 dp at 320 dpi gives 3 px.
     */
    public static float convertDpToPixel(float dp, Context context){
    	Resources resources = context.getResources();
    	DisplayMetrics metrics = resources.getDisplayMetrics();
    	float px = dp * (metrics.densityDpi / 160f);
    	return px;
    }
    
    /**
     * Returns true only when a popup was open. Dismissing it also runs its dismiss listener, which
     * clears the field again.
     */
    public boolean dismissPopup() {
    	boolean result = false;
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
			result = true;
		}
		return result;
    }
	
	/**
	 * Reads the width of the default display through the deprecated Display.getWidth.
	 */
	@SuppressWarnings("deprecation")
	private int getScreenWidth() {
	    Display display = ((Activity)context).getWindowManager().getDefaultDisplay();  	
	    return display.getWidth();
	}    
}
