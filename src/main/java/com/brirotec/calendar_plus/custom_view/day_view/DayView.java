/*
 * Draws one day as a tall column of hourly rows, with hour labels in a left header, the day's
 * events laid side by side where they overlap, and a marker at the current time. It also starts
 * drag-and-drop from a long press. setTime must run before measuring or drawing, because it
 * supplies the row count, the pixel-per-minute scale and the view pager that row drawing queries;
 * setCurrentDate fixes the day bounds. setEvents wraps each Event in a DayEvent whose construction
 * files it into a forest of overlap trees (allTreeEvents), using only events already in allEvents.
 * Each draw renumbers the trees' depths and derives column positions from them. Touches go through
 * a ClickDetector: a tap reports the shortest event under the finger to the listener, and a long
 * press hands an event or a new one-hour slot to the pager's drag.
 */
package com.brirotec.calendar_plus.custom_view.day_view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.LocalCalendar;
import com.brirotec.calendar_plus.components.helpers.StringDrawer;
import com.brirotec.calendar_plus.custom_view.ClickDetector;
import com.brirotec.calendar_plus.storage.Settings;
import com.brirotec.calendar_plus.utils.ImageUtils;
import com.brirotec.calendar_plus.utils.iap.PurchaseHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class DayView extends View {

    /**
     * Static and overwritten by each instance's init from the row_height dimension; every
     * time/pixel conversion in this class divides or multiplies by it.
     */
    private static int ROW_HEIGHT;

    /**
     * The hour-label header takes one seventh of the measured width, e.g. 700 px gives a 100 px
     * header.
     */
    private static final int HEADER_WIDTH_PART = 7;
    private static final int MODE_LONG_CLICK = 0;
    private static final int MODE_MOVE = 1;
    private static final int STROKE_WIDTH = 3;
    private static final int TEXT_PADDING = 5;
    private static final int HEADER_TOP_PADDING = 5;
    private static final int SCROLL_STEP = 20;
    private static final int DIM_ALPHA = 128;

    /**
     * Fraction of the display size that setTime uses to derive the four border values.
     */
    private static final float BORDER = 0.15f;
    private static float LOW_BORDER;
    private static float HIGH_BORDER;

    private static float RIGHT_BORDER;
    private static float LEFT_BORDER;

    /**
     * Static, recomputed by every DayEvent.init, so all events use the value from the most
     * recently constructed one.
     */
    private static int MINIMUM_EVENT_HEIGHT;
    private int headerWidth;
    private int rowCount;

    /**
     * Hour range of the grid; setTime fixes it to 0..24 and calcCoordFromTime/calcTimeFromCoords
     * offset by startHours.
     */
    private int startHours;
    private int endHours;
    /**
     * Pixels per minute, ROW_HEIGHT / 60, e.g. 1.5 for a 90 px row.
     */
    private double pixInMinute;

    private Paint pStroke;

    private Paint pRowWhite;
    private Paint pRowGrey;

    private Paint pTextLarge;
    private Paint pTextMedium;

    private Paint pShadowTextLarge;
    private Paint pShadowTextMedium;


    private int width;
    private Rect tempRect;
    private DayEvent currentDayEvent;
    private DayEvent tempDayEvent;
    private boolean MOVE_FLAG = false;

    /**
     * Local midnight of the shown day; new events from a long press are placed relative to it and
     * it is passed to the pager when a drag starts.
     */
    private long mDateStart;
    private int textColorEmpty;

    private long mDateEnd;

    private NinePatchDrawable currentTimeTriangle;

    /**
     * Reloaded from settings on each setEvents; when true, events that have already ended are
     * painted at half alpha.
     */
    private boolean dimEvents = false;

    private Paint roundStronkePaint;
    private Bitmap moveImg;
    private Bitmap scaleImg;
    private Paint picturePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int selectedRectWidth;
    private int selectedrectHeight;
    private Rect imgRect;
    private int xOffset = 0;
    private int yOffset = 0;
    /**
     * Flat list of all wrapped events, in insertion order; findParent searches it and
     * getClickedEvent keeps the first of equally long hits.
     */
    public ArrayList<DayEvent> allEvents = new ArrayList<DayEvent>();
    /**
     * One entry per overlap tree; only roots are stored here, children hang off DayEvent.childs.
     */
    public ArrayList<DayEventTree> allTreeEvents = new ArrayList<DayEventTree>();
    private int resizeMode;
    private int resizeLastX;
    private static int ARC_RADIUS_OFFSET;
    private boolean isDrug = false;
    private OnClickListener listener;
    /**
     * Highlighted time during a drag, in minutes since midnight, e.g. 640 means 10:40.
     */
    private int drugTimeHighlight;
    private Point movePoint = new Point();
    private DaysDragAndDropViewPager viewPager;
    private int stateToSave;
    private ScrollView scrollView;

    /**
     * Routes every touch (see onTouchEvent) into the tap and long-press callbacks below.
     */
    private ClickDetector clickDetector = new ClickDetector() {
        @Override
        protected void onLongClick(View v, MotionEvent event) {

            // The long press does nothing unless the drag-and-drop purchase item is active.
            if (PurchaseHelper.isActive(getContext(), R.string.purchase_item_drug_and_drop)) {
                Rect r = new Rect();
                getGlobalVisibleRect(r);

                float rawY = event.getRawY();

                // Converts the screen y into a y within this view: the offset inside the visible
                // part (rawY minus the visible top) plus the grandparent's scroll, e.g. scroll
                // 500, rawY 900, visible top 200 gives 1200.
                int Y = (int) (((View) getParent().getParent()).getScrollY() + rawY - r.top);


                int X = (int) event.getX();


                DayEvent dayEvent = getClickedEvent(X, Y);

                Point dragCenterPoint;
                // With no event under the finger, the drag starts with a one-hour event covering
                // the tapped row, built from the local y rather than the scroll-corrected Y.
                if (dayEvent != null) {
                    // we have an event
                    dragCenterPoint = viewPager.startDrug(dayEvent.event, dayEvent.getBitmap(), dayEvent.getRect(), mDateStart);
                } else {
                    // we'll add an event
                    dragCenterPoint = viewPager.startDrug(getEmptyEvent((int) event.getY()), null, getEmptyEventRect((int) event.getY()), mDateStart);
                }

                // The pager receives a synthetic ACTION_DOWN at the drag centre so that it starts
                // tracking the finger from there.
                dispatchMoveEvent(dragCenterPoint);

            }
        }

        @Override
        protected void onClick(View v, MotionEvent event) {
            if (listener != null) {
                // Unlike the long press, this uses the local touch coordinates directly.
                DayEvent dayEvent = getClickedEvent((int) event.getX(), (int) event.getY());
                if (dayEvent != null) {
                    listener.onClick(dayEvent.id, dayEvent.rect, (int) event.getRawY());
                }
            }
        }
    };

    public DayView(Context context) {
        super(context);
        init(context);
    }

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The day runs from local midnight to the next midnight, 23 or 25 hours later on a
     * daylight-saving switch.
     */
    public void setCurrentDate(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        mDateStart = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        mDateEnd = calendar.getTimeInMillis();
    }

    public void setClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void clear() {
        allEvents.clear();
        allTreeEvents.clear();
    }

    /**
     * Must be called before layout and drawing: createLine dereferences viewPager, and onMeasure
     * needs rowCount.
     */
    public void setTime(ScrollView scrollView, DaysDragAndDropViewPager viewPager) {
        this.scrollView = scrollView;
        this.viewPager = viewPager;
        startHours = 0;
        endHours = 24;

        // Twenty-five rows, hours 0 through 24, so a "24:00" row closes the grid.
        rowCount = endHours - startHours + 1;
        pixInMinute = ROW_HEIGHT / 60.0;

        int H = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight();
        int W = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();


        // On a 1000 px tall display LOW_BORDER is 300 and HIGH_BORDER 850; on a 600 px wide one
        // the side borders are 90 and 510.
        LOW_BORDER = 2 * H * BORDER;
        HIGH_BORDER = H * (1 - BORDER);

        LEFT_BORDER = W * BORDER;
        RIGHT_BORDER = W * (1 - BORDER);
    }

    /**
     * Builds the shared paints, handle bitmaps and sizes once per view; text sizes are set later
     * in getSizes because they depend on headerWidth.
     */
    private void init(Context context) {
        Resources res = context.getResources();
        int stroke = res.getColor(R.color.day_stroke_color);
        int fillWhite = res.getColor(R.color.day_row_white);
        int fillGrey = res.getColor(R.color.day_row_grey);
        ROW_HEIGHT = res.getDimensionPixelSize(R.dimen.row_height);

        currentTimeTriangle = (NinePatchDrawable) getContext().getResources().getDrawable(R.drawable.triangle);

        pStroke = new Paint();
        pStroke.setStrokeWidth(STROKE_WIDTH);
        pStroke.setStyle(Style.STROKE);
        pStroke.setColor(stroke);

        pRowWhite = new Paint();
        pRowWhite.setColor(fillWhite);
        pRowWhite.setStyle(Style.FILL);

        pRowGrey = new Paint();
        pRowGrey.setColor(fillGrey);
        pRowGrey.setStyle(Style.FILL);


        textColorEmpty = res.getColor(R.color.day_text_color);
        int textShadowColorEmpty = res.getColor(R.color.text_blednii_kak_ia_posle_vodki);

        pTextLarge = new Paint();
        pTextLarge.setColor(textColorEmpty);

        pTextMedium = new Paint();
        pTextMedium.setColor(textColorEmpty);
        pShadowTextLarge = new Paint();
        pShadowTextLarge.setColor(textShadowColorEmpty);

        pShadowTextMedium = new Paint();
        pShadowTextMedium.setColor(textShadowColorEmpty);

        ARC_RADIUS_OFFSET = res.getDimensionPixelSize(R.dimen.arc_radius_offset);

        moveImg = ImageUtils.getBitmapFromRes(getContext(), R.drawable.square);

        scaleImg = ImageUtils.getBitmapFromRes(getContext(), R.drawable.square);

        // Source rectangle for both handle bitmaps; moveImg and scaleImg are loaded from the same
        // drawable, so one rect serves both.
        imgRect = new Rect(0, 0, moveImg.getWidth(), moveImg.getHeight());


        roundStronkePaint = new Paint();
        roundStronkePaint.setColor(res.getColor(R.color.round_rect_color));

        roundStronkePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.round_stroke_width));
        roundStronkePaint.setStyle(Style.STROKE);
        roundStronkePaint.setAntiAlias(true);

        selectedRectWidth = res.getDimensionPixelSize(R.dimen.day_event_select_rect_width);
        selectedrectHeight = res.getDimensionPixelSize(R.dimen.day_event_select_rect_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        // Height ignores the height spec: 25 rows at ROW_HEIGHT each, which lets an enclosing
        // scroll view scroll the day.
        int height = rowCount * ROW_HEIGHT;
        headerWidth = width / HEADER_WIDTH_PART;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getSizes();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getSizes returns false until the view has a width, so nothing is drawn before layout.
        if (getSizes()) {
            drawDays(canvas);
            drawEvents(canvas);
            drawCurrentTime(canvas);

        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {

        // Redraws when shown again so the current-time marker and dimmed events reflect the
        // present time.
        if (visibility == VISIBLE) {
            invalidate();

        }
        super.onVisibilityChanged(changedView, visibility);
    }

    private void drawEvents(Canvas canvas) {
        // Each tree renumbers its depths and lays out its events on every draw, so changes to the
        // trees show on the next invalidate.
        for (final DayEventTree tree : allTreeEvents) {
            tree.onDraw(canvas);

        }

    }

    private void drawCurrentTime(Canvas canvas) {
        Calendar current = Calendar.getInstance();

        // The marker appears only when now lies strictly inside [mDateStart, mDateEnd].
        if (current.getTimeInMillis() > mDateStart && current.getTimeInMillis() < mDateEnd) {
            int height = calcCoordFromTime(current);

            if (height != -1) {

                // The nine-patch spans the full width, including the header, and is as tall as its
                // minimum height, with its top at the current-time y.
                Rect destRect = new Rect(0, height, width, height + currentTimeTriangle.getMinimumHeight());

                currentTimeTriangle.setBounds(destRect);
                currentTimeTriangle.draw(canvas);
            }
        }

    }

    /**
     * Sets the label text sizes from headerWidth, e.g. 100 px header gives about 18 px text, with
     * the large shadow text at 20 px.
     */
    private boolean getSizes() {
        int W = getWidth();

        if (W <= 0) {
            return false;

        } else {
            pTextLarge.setTextSize(headerWidth / 5.5f);
            pTextMedium.setTextSize(headerWidth / 5.5f);

            pShadowTextLarge.setTextSize(headerWidth / 5.f);

            pShadowTextMedium.setTextSize(headerWidth / 5.5f);
            return true;
        }
    }

    private void drawDays(Canvas canvas) {
        int hourCounter = startHours;

        for (int i = 0; i < rowCount; i++) {
            // Even rows, starting with hour 0, are grey and odd rows white.
            int drawLinePerity = i % 2;
            createLine((drawLinePerity == 0) ? pRowGrey : pRowWhite, hourCounter, canvas, i);
            hourCounter++;
        }
    }

    /**
     * Draws row i in two cells, header and content, each filled and outlined, then the "HH" and
     * ":00" label centred in the header.
     */
    private void createLine(Paint paint, int hour, Canvas canvas, int i) {

        Rect r = new Rect(0, ROW_HEIGHT * i, headerWidth, (i + 1) * ROW_HEIGHT);
        canvas.drawRect(r, paint);
        canvas.drawRect(r, pStroke);

        String text = hoursToString(hour);
        String textMedium = ":00";

        float bw = pTextLarge.measureText(text);
        float bmw = pTextMedium.measureText(textMedium);


        // Left x that centres the two label parts together: (headerWidth - hourWidth - ":00"Width)
        // / 2.
        float startTextDraw = (headerWidth - bw - bmw) / 2;
        int rt = ROW_HEIGHT * i;
        // The label baseline sits one text size plus HEADER_TOP_PADDING below the row top.
        int textStartY = rt + HEADER_TOP_PADDING + (int) pTextLarge.getTextSize();

        float textMediumStartX = startTextDraw + pTextLarge.measureText(text);
        Rect newLine = new Rect(headerWidth, ROW_HEIGHT * i, width, (i + 1) * ROW_HEIGHT);
        canvas.drawRect(newLine, paint);
        canvas.drawRect(newLine, pStroke);
        // While the pager is dragging, all labels switch to the shadow paints so that the
        // highlighted quarter below stands out.
        if (viewPager.isInDrug()) {
            canvas.drawText(text, startTextDraw, textStartY, pShadowTextLarge);
            canvas.drawText(textMedium, textMediumStartX, textStartY, pShadowTextMedium);
        } else {
            canvas.drawText(text, startTextDraw, textStartY, pTextLarge);
            canvas.drawText(textMedium, textMediumStartX, textStartY, pTextMedium);
        }

        // In the highlighted hour's row a second line shows the minute rounded down to a quarter,
        // e.g. 640 gives row 10 and ":30".
        if (viewPager.isInDrug() && hour == getHour(drugTimeHighlight)) {
            int minute = getMinute(drugTimeHighlight);
            String s;
            if (minute < 15) {
                s = ":00";
            } else if (minute < 30) {
                s = ":15";
            } else if (minute < 45) {
                s = ":30";
            } else {
                s = ":45";
            }
            float drawMinuteY = textStartY + pTextLarge.getTextSize() + TEXT_PADDING;

            canvas.drawText(s, textMediumStartX, drawMinuteY, pTextLarge);
        }
    }

    private int getHour(int drugTimeHighlight) {
        // Whole hours in the minute count, e.g. 125 gives 2.
        return (int) Math.floor(drugTimeHighlight / 60.0f);
    }

    private int getMinute(int drugTimeHighlight) {
        return drugTimeHighlight % 60;
    }

    /**
     * Pads to two digits, "7" becomes "07"; also used for minutes in the event time text.
     */
    private String hoursToString(int hour) {
        String tempHour = String.valueOf(hour);

        if (tempHour.length() < 2) {
            tempHour = "0" + tempHour;
        }

        return tempHour;
    }

    /**
     * Maps a time to a y in this view: before the day gives 0, after the day gives hour 25, and
     * the day's end gives hour 24.
     */
    private int calcCoordFromTime(Calendar calendar) {

        int hours;
        int min;
        if (calendar.getTimeInMillis() < mDateStart) {
            hours = 0;
            min = 0;

        } else if (calendar.getTimeInMillis() > mDateEnd) {

            hours = 25;
            min = 0;

        } else {
            // The day's end itself is the next midnight: hour 24, not 0.
            hours = calendar.getTimeInMillis() == mDateEnd ? 24 : calendar.get(Calendar.HOUR_OF_DAY);
            min = calendar.get(Calendar.MINUTE);

        }

        // Returns -1 for hours outside startHours..endHours+1; with the 0..24 range from setTime,
        // the clamped values 0 and 25 stay inside.
        if (hours < startHours || hours > endHours + 1) {
            return -1;
        } else {
            // E.g. 13:30 with 100 px rows: 13*100 + 1.667*30 = 1350.
            return (int) ((hours - startHours) * ROW_HEIGHT + pixInMinute * min);

        }
    }

    /**
     * Inverse of calcCoordFromTime, truncating to whole minutes: y 1350 with 100 px rows gives 13
     * h and (50*60)/100 = 30 min.
     */
    private HoursMinutes calcTimeFromCoords(int y) {
        int hours = (y / ROW_HEIGHT) + startHours;
        int minutes = ((y % ROW_HEIGHT) * 60) / ROW_HEIGHT;

        return new HoursMinutes(hours, minutes);
    }

    public void dispatchMoveEvent(Point dragCenterPoint) {
        viewPager.dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN,
                        dragCenterPoint.x,
                        dragCenterPoint.y,
                        0)
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return clickDetector.onTouch(this, event);
    }

    /**
     * Builds a one-hour event starting at the tapped row's hour, counted in whole hours of millis
     * from mDateStart.
     */
    private Event getEmptyEvent(int Y) {
        Event result = new Event();

        int row = Y / ROW_HEIGHT;

        result.mDateStart = mDateStart + (row * DateUtils.HOUR_IN_MILLIS);
        result.mDateEnd = result.mDateStart + DateUtils.HOUR_IN_MILLIS;


        Settings settings = CalendarApp.getInstance().getSettings();
        long id = settings.getLong("default_calendar_id", -1L);
        // A positive default calendar id selects the color stored with it; otherwise a fixed
        // resource color is used. The calendar gets id -1 and an empty name, so only its color is
        // meaningful here.
        if (id > 0) {
            result.mCalendar = new LocalCalendar(-1, "", settings.getInt("default_calendar_color", 0));
        } else {
            //this is 11th calendar color
            result.mCalendar = new LocalCalendar(-1, "", getResources().getColor(R.color.calendar_color_11));
        }

        return result;
    }

    /**
     * The rect covers the tapped row and spans the full width right of the header.
     */
    private Rect getEmptyEventRect(int Y) {
        // E.g. Y 250 with 100 px rows gives row 2, top 200 and bottom 300.
        int row = Y / ROW_HEIGHT;
        int top = row * ROW_HEIGHT;
        int bottom = (row + 1) * ROW_HEIGHT;

        Rect eventBorder = new Rect();
        eventBorder.left = headerWidth;
        eventBorder.right = width;
        eventBorder.top = top;
        eventBorder.bottom = bottom;

        return eventBorder;
    }

    /**
     * Among events whose rect holds the point, returns the one with the shortest duration, which
     * is usually the one drawn on top; no hit returns null.
     */
    private DayEvent getClickedEvent(int x, int y) {
        ArrayList<DayEvent> match = new ArrayList<DayEvent>();
        for (final DayEvent event : allEvents) {
            if (event.contains(x, y)) {
                match.add(event);
            }
        }

        DayEvent clicked = null;
        long minTime = Long.MAX_VALUE;
        for (DayEvent event : match) {
            long time = event.event.mDateEnd - event.event.mDateStart;
            if (time < minTime) {
                clicked = event;
                minTime = time;
            }
        }
        return clicked;
    }

    /**
     * Places the two handles of a selected event: the move handle centred on the top edge near the
     * right, the scale handle centred on the bottom edge near the left, each inset horizontally by
     * padding.
     */
    private void drawSelectedRect(Rect rect, Canvas canvas, final int PADDING, final int SELECT_RECT_PADDING) {

        int localWidth = width - headerWidth - PADDING * 2;


        // E.g. a 700 px view with a 100 px header and PADDING 6 gives localWidth 588 and padding
        // 588 / 26 = 22.
        int padding = localWidth / SELECT_RECT_PADDING;

        Rect moveRect = new Rect();
        moveRect.left = rect.right - selectedRectWidth - padding;
        // The top handle is shifted down and the bottom handle up by ARC_RADIUS_OFFSET, pulling
        // both toward the event's interior.
        moveRect.top = (rect.top - selectedrectHeight / 2) + ARC_RADIUS_OFFSET;
        moveRect.right = rect.right - padding;
        moveRect.bottom = (rect.top + selectedrectHeight / 2) + ARC_RADIUS_OFFSET;

        Rect scaleRect = new Rect();
        scaleRect.left = rect.left + padding;
        scaleRect.top = rect.bottom - selectedrectHeight / 2 - ARC_RADIUS_OFFSET;
        scaleRect.right = (rect.left + selectedRectWidth) + padding;
        scaleRect.bottom = (rect.bottom + selectedrectHeight / 2) - ARC_RADIUS_OFFSET;
        canvas.drawBitmap(moveImg, imgRect, moveRect, picturePaint);
        canvas.drawBitmap(scaleImg, imgRect, scaleRect, picturePaint);
    }

    private void drawRoundStroke(Rect rect, Canvas canvas) {
        canvas.drawRect(rect, roundStronkePaint);
    }

    /**
     * Called during a drag with minutes since midnight; the next draw shows that quarter in the
     * matching header row.
     */
    public void highlightTime(int time) {
        drugTimeHighlight = time;
        invalidate();
    }

    /**
     * Replaces all events and rebuilds the trees from scratch.
     */
    public void setEvents(ArrayList<Event> events) {
        clear();
        allEvents = new ArrayList<DayEvent>();
        dimEvents = CalendarApp.getInstance().getSettings().getBoolean("dim_day_events", false);
        // Order matters: each DayEvent files itself into a tree while it is constructed, seeing
        // only earlier events, and is appended to allEvents afterwards.
        for (Event event : events) {
            DayEvent dayEvent = new DayEvent(event);
            allEvents.add(dayEvent);
        }
        invalidate();
    }

    /**
     * Background drawable in the event's color, filled or outlined according to getFillType.
     */
    private ShapeDrawable getEventBackground(int color, Event event) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(getFillType(event));
        drawable.getPaint().setStrokeWidth(5);
        drawable.getPaint().setAntiAlias(true);
        return drawable;
    }

    public interface OnClickListener {
        public void onClick(long id, Rect rect, int Y);
    }

    private String getAccountName() {
        return CalendarApp.getInstance().getSettings().getString("gmail_login", null);
    }

    /**
     * STROKE applies only when an account is set, the account is not the organizer, and
     * responseStatus is "needsAction". A null responseStatus is filled.
     */
    public Style getFillType(Event event) {
        if (getAccountName() == null) {
            return Style.FILL;
        } else if (!getAccountName().equals(event.organizerMail) && (getAccountName().equals(event.organizerMail) || "needsAction".equals(event.responseStatus))) {
            return Style.STROKE;
        } else {
            return Style.FILL;
        }
    }

    /**
     * One event's layout and drawing state plus its place in an overlap tree: parent, childs,
     * numberInBranch (depth) and brachSize (deepest depth below it).
     */
    public class DayEvent {
        public Paint rectPaint;
        public Paint borderPaint;
        public static final int PADDING = 6;
        private static final int SCALE_AREA_MARGIN = 15;
        /**
         * Pixel bounds, set by calcRect on each draw; null until the first draw.
         */
        private Rect rect;
        private Event event;
        private Paint textPaint;
        private String title;
        private int color;
        private Calendar endTime;
        private Calendar startTime;
        private String time;
        private long id;
        /**
         * Value of allEvents.size() at construction; findParent uses it to skip the event itself.
         */
        public int index;
        public ArrayList<DayEvent> childs;
        public DayEvent parent;
        /**
         * Events that overlap this one, filled by findParent and consumed by lukeImYourFather.
         */
        private ArrayList<DayEvent> match;
        private int numberInBranch;
        private Rect timeRect;
        private Rect titleRect;
        private static final int CONTENT_RECT_STROKE_WIDTH = 5;
        /**
         * Largest depth in this event's subtree, set by getNumber.
         */
        private int brachSize;
        private static final int MIN_HEIGHT = 10;
        private Rect selectRectTopMove;
        private Rect selectRectBottomScale;
        private Paint selectRectPaint;

        private static final int SELECT_STROKE_WIDTH = 1;
        private Paint selectBorderPaint;
        /**
         * Vertical pixel extent from calcHeight; calcRect keeps it and only chooses the horizontal
         * position.
         */
        private int y1;
        private int y2;
        private int localWidth;
        private static final int SELECT_RECT_PADDING = 26;
        private boolean selected = false;
        private int padding;
        /**
         * Number of columns this event spans, 1 unless calcRect widens it; descendants sum their
         * ancestors' values to find their offset.
         */
        private int widthInpart = 1;

        private Bitmap clockBitmap = null;
        private Bitmap attendeeBitmap = null;
        private Bitmap questionBitmap = null;
        private boolean clock;
        private boolean attendees;
        private boolean question;

        /**
         * Copies the times into two fresh Calendars, which the move and resize methods mutate,
         * then derives the icon flags and calls init, which also inserts the event into a tree.
         */
        public DayEvent(Event event) {

            this.event = event;
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(event.mDateStart);

            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(event.mDateEnd);

            int color = event.mCalendar.color;
            String title = event.mName;


            clock = event.mHasAlarm;
            // The group icon needs more than one attendee; the question icon appears when there
            // are attendees and attendeeAccepted() is false.
            attendees = event.mAttendees.size() > 1;
            question = event.mAttendees.size() > 0 && !event.attendeeAccepted();
            init(event.mId, startTime, endTime, color, title);
        }


        /**
         * Touch area of the top move handle grown by 15 px on each side; valid only after
         * calcRectAndDraw has set selectRectTopMove.
         */
        public Rect getUpRect() {
            return new Rect(selectRectTopMove.left - SCALE_AREA_MARGIN,
                    selectRectTopMove.top - SCALE_AREA_MARGIN,
                    selectRectTopMove.right + SCALE_AREA_MARGIN,
                    selectRectTopMove.bottom + SCALE_AREA_MARGIN);
        }

        public long getId() {
            return id;
        }

        /**
         * Same as getUpRect for the bottom scale handle.
         */
        public Rect getDownRect() {
            return new Rect(selectRectBottomScale.left - SCALE_AREA_MARGIN,
                    selectRectBottomScale.top - SCALE_AREA_MARGIN,
                    selectRectBottomScale.right + SCALE_AREA_MARGIN,
                    selectRectBottomScale.bottom + SCALE_AREA_MARGIN);
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;


        }

        private int getWidthInPart() {
            return widthInpart;
        }

        public boolean isClock() {
            return clock;
        }

        public void setClock(boolean clock) {
            this.clock = clock;
        }


        public Calendar getStartTime() {
            return startTime;
        }

        public Calendar getEndTime() {
            return endTime;
        }


        public String getTitle() {
            return title;
        }

        public String getTime() {
            return time;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        /**
         * Besides storing the rect, sizes the text from headerWidth and places the time line at
         * the top and the title line PADDING below it.
         */
        private void setRect(Rect rect) {
            this.rect = rect;
            textPaint.setTextSize(headerWidth / 5.9f);
            textPaint.setAntiAlias(true);
            timeRect = new Rect(rect.left + PADDING, rect.top, rect.right, rect.top + PADDING + (int) textPaint.getTextSize());
            titleRect = new Rect(rect.left + PADDING, timeRect.bottom + PADDING, rect.right, (int) (timeRect.bottom + PADDING + textPaint.getTextSize()));

        }

        private Rect getIconRect(Rect border) {
            return new Rect(border.left + PADDING,
                    border.top,
                    border.right,
                    border.top + PADDING + (int) textPaint.getTextSize());

        }

        private Rect getTitleRect(Rect border, Rect timeBorder) {
            return new Rect(border.left + PADDING, timeBorder.bottom + PADDING, border.right, (int) (timeBorder.bottom + PADDING + textPaint.getTextSize()));

        }

        public Rect getRect() {
            return rect;
        }

        public void setTitle(String title) {
            this.title = title;
        }


        /**
         * Recursively assigns depths from curSize+1 and returns the deepest depth under this
         * event. For a root with a child that itself has a child, plus a second leaf child, the
         * depths are 1, 2, 3 and 2, and the root's brachSize is 3.
         */
        public int getNumber(int curSize) {
            int number = curSize + 1;
            numberInBranch = number;
            int max = number;
            for (final DayEvent temp : childs) {
                int tempMax = temp.getNumber(number);
                if (tempMax > max) {
                    max = tempMax;
                }
            }

            brachSize = max;
            return max;

        }

        public int getNumberInBranch() {
            return numberInBranch;
        }

        /**
         * Picks text color and icon set from the fill style: a filled event gets event_text_color
         * and white icons, an outlined one text_default and black icons.
         */
        private void init(long id, Calendar startTime, Calendar endTime, int color, String title) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.color = color;
            this.title = title;
            this.id = id;
            int textColor;
            childs = new ArrayList<DayEvent>();

            Resources res = getContext().getResources();


            if (getFillType(event).equals(Style.FILL)) {
                textColor = res.getColor(R.color.event_text_color);
            } else {
                textColor = res.getColor(R.color.text_default);
            }

            getFillType(event);


            boolean tempWhiteFill = getFillType(event).equals(Style.FILL);
            if (tempWhiteFill) {
                clockBitmap = ImageUtils.getBitmapFromRes(getContext(), R.drawable.ic_reminder_white);
                attendeeBitmap = ImageUtils.getBitmapFromRes(getContext(), R.drawable.ic_group_white);
                questionBitmap = ImageUtils.getBitmapFromRes(getContext(), R.drawable.ic_question_white);
            } else {
                clockBitmap = ImageUtils.getBitmapFromRes(getContext(), R.drawable.ic_reminder_black);
                attendeeBitmap = ImageUtils.getBitmapFromRes(getContext(), R.drawable.ic_group_black);
                questionBitmap = ImageUtils.getBitmapFromRes(getContext(), R.drawable.ic_question_black);
            }


            textPaint = new Paint();
            textPaint.setColor(textColor);
            textPaint.setFakeBoldText(true);

            // index comes from the list size before this event is added, so events built in one
            // setEvents get 0, 1, 2 and so on.
            index = allEvents.size();
            rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rectPaint.setColor(color);

            rectPaint.setStyle(getFillType(event));

            rectPaint.setStrokeWidth(CONTENT_RECT_STROKE_WIDTH);
            // Minimum height fits one icon plus PADDING plus the min_day_event_height dimension.
            MINIMUM_EVENT_HEIGHT = (int) (clockBitmap.getHeight() + PADDING + getContext().getResources().getDimension(R.dimen.min_day_event_height));


            int stroke = res.getColor(R.color.day_stroke_color);

            borderPaint = new Paint();
            borderPaint.setStrokeWidth(STROKE_WIDTH);
            borderPaint.setStyle(Style.STROKE);
            borderPaint.setColor(stroke);
            // Uses the view's width and headerWidth at construction time, so these stay 0 if
            // events are set before the first measure.
            localWidth = width - headerWidth - 2 * PADDING;


            padding = localWidth / SELECT_RECT_PADDING;
            selectRectPaint = new Paint();
            selectRectPaint.setColor(res.getColor(R.color.day_select_rect_color));
            selectBorderPaint = new Paint();
            selectBorderPaint.setStrokeWidth(SELECT_STROKE_WIDTH);
            selectBorderPaint.setStyle(Style.STROKE);
            selectBorderPaint.setColor(res.getColor(R.color.day_select_rect_border_color));

            setTitleTime(startTime, endTime);

            // Must run last: it places the event into the trees and relies on the fill style,
            // paints and times set above.
            calcHeight();
        }

        /**
         * Formats the range as "HH:MM-HH:MM", e.g. "09:05-10:30".
         */
        private void setTitleTime(Calendar tempStart, Calendar tempEnd) {
            String hoursStart = hoursToString(tempStart.get(Calendar.HOUR_OF_DAY));
            String minutesStart = hoursToString(tempStart.get(Calendar.MINUTE));
            String hoursEnd = hoursToString(tempEnd.get(Calendar.HOUR_OF_DAY));
            String minutesEnd = hoursToString(tempEnd.get(Calendar.MINUTE));

            time = hoursStart + ":" + minutesStart + "-" + hoursEnd + ":" + minutesEnd;
        }

        private void setTitleTime(int starth, int startm, int endh, int endm) {
            String shoursStart = hoursToString(starth);
            String sminutesStart = hoursToString(startm);
            String shoursEnd = hoursToString(endh);
            String sminutesEnd = hoursToString(endm);

            time = shoursStart + ":" + sminutesStart + "-" + shoursEnd + ":" + sminutesEnd;
        }

        /**
         * Lays out and draws this event, then its children, so children paint over their parent;
         * the handle rects are computed from the finished rect.
         */
        public void calcRectAndDraw(int width, Canvas canvas) {


            // width here is the tree's column count (the root's brachSize), and pos is this
            // event's depth minus one.
            calcRect(brachSize, width, numberInBranch - 1);

            onDraw(canvas);
            for (final DayEvent child : childs) {
                child.calcRectAndDraw(width, canvas);
            }


            selectRectTopMove = new Rect(rect.right - selectedRectWidth - padding, rect.top - selectedrectHeight / 2,
                    rect.right - padding, (rect.top + selectedrectHeight / 2));
            selectRectBottomScale = new Rect(rect.left + padding, rect.bottom - selectedrectHeight / 2,
                    (rect.left + selectedRectWidth) + padding, (rect.bottom + selectedrectHeight / 2));


        }


        /**
         * Mode 0 moves the start and mode 1 moves the end to the time under y; other modes change
         * only the time text.
         */
        private void resizeEvent(int oldY, int resizeMode) {

            HoursMinutes newtime = calcTimeFromCoords(oldY);
            if (resizeMode == 0) {   //for scale up
                startTime.set(Calendar.HOUR_OF_DAY, newtime.hours);
                startTime.set(Calendar.MINUTE, newtime.minutes);
            } else if (resizeMode == 1) {  //for scale down
                endTime.set(Calendar.HOUR_OF_DAY, newtime.hours);
                endTime.set(Calendar.MINUTE, newtime.minutes);
            }
            setTitleTime(startTime, endTime);
        }

        /**
         * Moves the event to the time under y while keeping its length, e.g. 9:00-10:30 dropped at
         * 14:15 becomes 14:15-15:45.
         */
        private void editEvent(int y) {
            HoursMinutes newStart = calcTimeFromCoords(y);
            long min = getMinutes(startTime, endTime);
            startTime.set(Calendar.HOUR_OF_DAY, newStart.hours);
            startTime.set(Calendar.MINUTE, newStart.minutes);
            endTime.setTimeInMillis(startTime.getTimeInMillis() + min);
            setTitleTime(newStart.hours, newStart.minutes, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE));
        }

        /**
         * Returns the length in milliseconds, not minutes, after zeroing seconds and millis in
         * both passed Calendars.
         */
        private long getMinutes(Calendar startTemp, Calendar endTemp) {
            removeFilds(startTemp);
            removeFilds(endTemp);
            return endTemp.getTimeInMillis() - startTemp.getTimeInMillis();
        }

        private void removeFilds(Calendar temp) {
            temp.set(Calendar.SECOND, 0);
            temp.set(Calendar.MILLISECOND, 0);
        }

        /**
         * Detaches this event and its whole subtree, then re-inserts each through calcHeight so
         * overlaps are worked out again from the current times.
         */
        private void rebuildTree() {
            ArrayList<DayEvent> list = new ArrayList<DayEvent>();
            for (final DayEvent event : childs) {
                event.getOrphans(list);
            }
            // The subtree is listed depth-first and this event last, so descendants are
            // re-inserted before it.
            list.add(this);
            if (this.parent == null) {
                // A root owns a tree entry that must go; a child is only unlinked from its parent.
                for (int i = 0; i < allTreeEvents.size(); i++) {
                    DayEventTree tree = allTreeEvents.get(i);
                    if (tree.getRoot().equals(this)) {
                        allTreeEvents.remove(tree);
                        i--;
                        break;
                    }
                }
            } else {
                parent.childs.remove(this);
            }
            for (final DayEvent event : list) {
                event.childs.clear();

                allEvents.remove(event);
                if (event.parent != null) {
                    event.parent = null;
                }
            }
            // Each event is filed by calcHeight before it is appended to allEvents, the same order
            // setEvents uses.
            for (final DayEvent event : list) {
                event.calcHeight();
                allEvents.add(event);

            }
        }

        private void getOrphans(ArrayList<DayEvent> orphans) {
            orphans.add(this);
            for (final DayEvent event : this.childs) {
                event.getOrphans(orphans);
            }
        }

        /**
         * Splits the content width into width equal columns. A node whose subtree is shallower
         * than the tree may stretch: temp = (width - part) / (brachsize - pos) columns, where part
         * sums the ancestors' spans, or is 1 for a root.
         */
        private void calcRect(int brachsize, int width, int pos) {
            int localWidth = DayView.this.width - headerWidth;

            int rectWidth = (localWidth / width) - 2 * PADDING;
            int part = 0;

            if (parent == null) {
                part = 1;
            } else {
                DayEvent tempParent = parent;
                while (tempParent != null) {
                    part += tempParent.getWidthInPart();
                    tempParent = tempParent.parent;
                }
            }


            // brachsize is at least pos+1 after getNumber, so the divisor is at least 1. With 3
            // columns, a depth-2 leaf under a one-column root gets (3-1)/(2-1) = 2 columns.
            if (brachsize < width) {
                int temp = (width - part) / (brachsize - pos);
                rectWidth = temp * rectWidth + (temp - 1) * 2 * PADDING;
                widthInpart = temp;
            }

            int parentPos = part > 1 ? parent.getWidthInPart() : part;
            // The left edge is column pos + parentPos - 1; in the example the root sits in column
            // 0, the stretched leaf starts at column 1 and a depth-3 event at column 2.
            int eventLeftTop = headerWidth + PADDING + ((pos + parentPos - 1) * localWidth / width);
            int eventRightBottom = eventLeftTop + rectWidth;

            setRect(new Rect(eventLeftTop, y1, eventRightBottom, y2));

        }


        /**
         * Computes the vertical extent, then attaches the event: as a new root, as a child of the
         * deepest overlapping event, or as parent of overlapping events that do not overlap each
         * other.
         */
        private void calcHeight() {
            y1 = calcCoordFromTime(startTime) + PADDING;
            // The bottom ends PADDING above the end coordinate plus 20 px, e.g. 10:00-11:00 at 100
            // px rows gives y1 1006 and y2 1114, before the minimum height is enforced.
            y2 = calcCoordFromTime(endTime) - PADDING + 20;
            if (y2 - y1 < MINIMUM_EVENT_HEIGHT) {
                y2 = y1 + MINIMUM_EVENT_HEIGHT;
            }

            DayEvent parentTemp = findParent(startTime, endTime);

            if (parentTemp == null) {
                allTreeEvents.add(new DayEventTree(this));


                // calcHeight numbers roots 0 and children parent+1; getNumber, run on each draw,
                // renumbers roots from 1.
                numberInBranch = 0;
                parent = null;
            } else {
                // E.g. roots 9-10 and 11-12 exist and a new 9:30-11:30 event crosses both: they
                // share a depth and do not cross each other, so the new event becomes their parent
                // instead of their child.
                ArrayList<DayEvent> newChilds = lukeImYourFather(match, startTime, endTime);
                if (newChilds.size() == 0) {
                    numberInBranch = parentTemp.getNumberInBranch() + 1;
                    parent = parentTemp;
                    parent.childs.add(this);

                } else {
                    replaceEventsInTree(newChilds);

                }


            }

        }

        /**
         * Takes the old parent of the first adopted event and puts this event in that place: a new
         * tree if they were roots, or a child of that parent otherwise.
         */
        private void replaceEventsInTree(ArrayList<DayEvent> newChilds) {
            DayEvent oldParent = newChilds.get(0).parent;
            if (oldParent == null) {
                // Removes at most one tree per loop pass; i-- offsets the removal before the
                // loop's increment.
                for (int i = 0; i < allTreeEvents.size(); i++) {
                    DayEventTree tree = allTreeEvents.get(i);
                    for (DayEvent childTemp : newChilds) {
                        if (tree.getRoot().equals(childTemp)) {
                            allTreeEvents.remove(tree);
                            i--;
                            break;
                        }
                    }


                }

                allTreeEvents.add(new DayEventTree(this));
                numberInBranch = 0;
                parent = null;
            } else {
                for (DayEvent childTemp : newChilds) {
                    oldParent.childs.remove(childTemp);
                }
                oldParent.childs.add(this);
                parent = oldParent;
                numberInBranch = oldParent.getNumberInBranch() + 1;

            }

            // Only the adopted events get new depths here; deeper descendants are renumbered on
            // the next draw by getNumber.
            for (final DayEvent dayEvent : newChilds) {
                dayEvent.parent = this;
                dayEvent.numberInBranch = getNumberInBranch() + 1;
                childs.add(dayEvent);
            }
        }

        /**
         * Renders the event without its border into a bitmap of its current size, at the origin;
         * the long press passes it to the pager as the drag image.
         */
        private Bitmap getBitmap() {
            Bitmap result = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(result);
            Rect rect = new Rect(0, 0, this.rect.width(), this.rect.height());
            onDraw(c, rect, false);

            return result;
        }

        /**
         * Draws the background, optional border, icons, selection handles, time text and title
         * inside dRect.
         */
        public void onDraw(Canvas canvas, Rect dRect, boolean drawBorder) {


            Rect timeRect = getIconRect(dRect);
            Rect attendeeRect = getIconRect(timeRect);
            getIconRect(attendeeRect);
            Rect titleRect = getTitleRect(dRect, timeRect);

            // Paints are owned by this event and reused across draws, so the dimming alpha is
            // reset to 255 at the end.
            final boolean dim = dimEvents && endTime.getTimeInMillis() < System.currentTimeMillis();
            if (dim) {
                rectPaint.setAlpha(DIM_ALPHA);
                borderPaint.setAlpha(DIM_ALPHA);
                textPaint.setAlpha(DIM_ALPHA);
            }

            // An outlined event is inset by STROKE_WIDTH so its 5 px stroke stays inside dRect.
            Rect strokeRect = new Rect(dRect.left + STROKE_WIDTH, dRect.top + STROKE_WIDTH, dRect.right - STROKE_WIDTH, dRect.bottom - STROKE_WIDTH);
            if (rectPaint.getStyle().equals(Style.STROKE)) {
                canvas.drawRect(strokeRect, rectPaint);
            } else {
                canvas.drawRect(dRect, rectPaint);
            }
            if (drawBorder) {
                canvas.drawRect(dRect, borderPaint);
            }


            int countIcons = (clock ? 1 : 0) + (attendees ? 1 : 0) + (question ? 1 : 0);

            // Icons go left to right at the top in the order group, reminder, question; each
            // shifts the time text right by icon width plus PADDING, and margin places the next
            // icon.
            int margin = 0;
            if (attendees) {

                Rect srcRect = new Rect(0, 0, attendeeBitmap.getWidth(), attendeeBitmap.getHeight());
                Rect dstRect = new Rect(dRect.left + PADDING,
                        dRect.top + PADDING,
                        dRect.left + PADDING + attendeeBitmap.getWidth(),
                        dRect.top + PADDING + attendeeBitmap.getHeight());
                canvas.drawBitmap(attendeeBitmap, srcRect, dstRect, picturePaint);
                timeRect.offset(attendeeBitmap.getWidth() + PADDING, 0);
                margin = attendeeBitmap.getWidth() + PADDING - 1;

            }
            if (clock) {

                Rect srcRect = new Rect(0, 0, clockBitmap.getWidth(), clockBitmap.getHeight());
                Rect dstRect = new Rect(dRect.left + PADDING + margin,
                        dRect.top + PADDING,
                        dRect.left + PADDING + clockBitmap.getWidth() + margin,
                        dRect.top + PADDING + clockBitmap.getHeight());
                canvas.drawBitmap(clockBitmap, srcRect, dstRect, picturePaint);
                timeRect.offset(clockBitmap.getWidth() + PADDING, 0);
                margin += (clockBitmap.getWidth() + PADDING - 1);
            }
            if (question) {

                Rect srcRect = new Rect(0, 0, questionBitmap.getWidth(), questionBitmap.getHeight());
                Rect dstRect = new Rect(dRect.left + PADDING + margin,
                        dRect.top + PADDING,
                        dRect.left + PADDING + questionBitmap.getWidth() + margin,
                        dRect.top + PADDING + questionBitmap.getHeight());
                canvas.drawBitmap(questionBitmap, srcRect, dstRect, picturePaint);
                timeRect.offset(questionBitmap.getWidth() + PADDING, 0);
            }
            // Handles and the selection outline are shown only when selected and not dragging.
            if (selected && !isDrug) {

                DayView.this.drawRoundStroke(dRect, canvas);
                DayView.this.drawSelectedRect(dRect, canvas, PADDING, SELECT_RECT_PADDING);
            }
            // end draw icon

            int rectHeight = clock || attendees || question ? clockBitmap.getHeight() + titleRect.height() + 2 : timeRect.height() + titleRect.height() + 2 * PADDING;
            // When the icon or time row plus the title does not fit, the title moves onto the time
            // line, right of the width "00:00 - 00:00" would take.
            if (rectHeight > dRect.height()) {
                titleRect.offsetTo(timeRect.left + (int) textPaint.measureText("00:00 - 00:00") + PADDING, timeRect.top + PADDING);
            } else {
                if (clock) {
                    titleRect.offsetTo(titleRect.left, dRect.top + rectHeight - PADDING);
                }
            }


            StringDrawer sdTime = new StringDrawer(time);
            sdTime.setPaint(textPaint);
            sdTime.setBounds(timeRect, 4);
            sdTime.draw(canvas, false);

            StringDrawer sdTitle = new StringDrawer(title);
            sdTitle.setPaint(textPaint);
            sdTitle.setBounds(titleRect, 4);
            sdTitle.draw(canvas, false);


            // Restores full alpha so the next draw, possibly after a setting change, starts from
            // opaque paints.
            if (dim) {
                rectPaint.setAlpha(255);
                borderPaint.setAlpha(255);
                textPaint.setAlpha(255);
            }

        }

        public void onDraw(Canvas canvas) {
            onDraw(canvas, rect, true);
        }


        /**
         * Collects every other event overlapping this one into match and returns the deepest one
         * by numberInBranch; the first wins a tie and none gives null.
         */
        private DayEvent findParent(Calendar startTime, Calendar endTime) {

            DayEvent parent = null;
            match = new ArrayList<DayEvent>();
            for (final DayEvent temp : allEvents) {
                if (temp.index != index) {
                    boolean match = isCrossing(temp.getStartTime(), temp.getEndTime(), startTime, endTime);

                    if (match) {
                        this.match.add(temp);

                    }

                }
            }
            if (this.match.size() > 0) {
                int maxPos = this.match.get(0).getNumberInBranch();
                parent = this.match.get(0);
                for (final DayEvent tempEvent : this.match) {
                    if (tempEvent.getNumberInBranch() > maxPos) {
                        maxPos = tempEvent.getNumberInBranch();
                        parent = tempEvent;

                    }

                }


            }


            return parent;

        }

        /**
         * Among the overlapping events, finds pairs at the same depth that do not cross each
         * other, and keeps those at the shallowest such depth; only depths below 100 are
         * considered.
         */
        private ArrayList<DayEvent> lukeImYourFather(ArrayList<DayEvent> match, Calendar startTime, Calendar endTime) {
            ArrayList<DayEvent> mass = new ArrayList<DayEvent>();
            int minPos = 100;
            for (int i = 0; i < match.size(); i++) {
                DayEvent e1 = match.get(i);
                for (int j = i + 1; j < match.size(); j++) {
                    DayEvent e2 = match.get(j);

                    boolean matchtemp = isCrossing(e1.getStartTime(), e1.getEndTime(), e2.getStartTime(), e2.getEndTime());
                    if (!matchtemp) {
                        if (e1.numberInBranch == e2.numberInBranch) {
                            if (e2.numberInBranch < minPos) {
                                minPos = e2.numberInBranch;
                                mass.clear();
                                mass.add(e1);
                                mass.add(e2);
                            } else if (e2.numberInBranch == minPos && !mass.contains(e2)) {
                                mass.add(e2);
                            }
                        }
                    }
                }
            }
            return mass;
        }

        /**
         * Compares only hour and minute fields, so the Calendars' dates play no part. Intervals
         * that merely touch, such as 9:00-10:00 and 10:00-11:00, do not count as crossing.
         */
        private boolean isCrossing(Calendar start1, Calendar end1, Calendar start2, Calendar end2) {
            int h1 = start1.get(Calendar.HOUR_OF_DAY);
            int m1 = start1.get(Calendar.MINUTE);
            int h2 = end1.get(Calendar.HOUR_OF_DAY);
            int m2 = end1.get(Calendar.MINUTE);

            int h3 = start2.get(Calendar.HOUR_OF_DAY);
            int m3 = start2.get(Calendar.MINUTE);
            int h4 = end2.get(Calendar.HOUR_OF_DAY);
            int m4 = end2.get(Calendar.MINUTE);

            boolean match1;
            // First case: the first interval starts at or before the second's start and ends after
            // it.
            if ((h1 < h3) || ((h1 == h3) && (m1 <= m3))) {
                match1 = true;
            } else {
                match1 = false;
            }
            if ((match1 && ((h2 > h3) || ((h2 == h3) && (m2 > m3))))) {
                match1 = true;
            } else {
                match1 = false;
            }

            boolean match2;
            // Second case: the second interval starts at or before the first's start and ends
            // after it.
            if ((h3 < h1) || ((h1 == h3) && (m1 >= m3))) {
                match2 = true;
            } else {
                match2 = false;
            }
            if ((match2 && ((h4 > h1) || ((h4 == h1) && (m4 > m1))))) {
                match2 = true;
            } else {
                match2 = false;
            }

            return (match1 || match2);

        }


        public boolean contains(int x, int y) {
            return rect.contains(x, y);
        }


    }

    /**
     * Result of calcTimeFromCoords, with hours counted from midnight and minutes 0..59.
     */
    public class HoursMinutes {
        public int hours;
        public int minutes;

        public HoursMinutes(int hours, int minutes) {
            this.hours = hours;
            this.minutes = minutes;
        }
    }

    /**
     * One overlap tree; it is drawn by numbering depths from its root, then laying out and drawing
     * recursively.
     */
    public class DayEventTree {
        private DayEvent root;
        private int maxSize = 0;

        public DayEventTree(DayEvent root) {
            this.root = root;
        }

        public void setRoot(DayEvent root) {
            this.root = root;
        }

        public void onDraw(Canvas canvas) {
            maxSize = getMaxBranchSize();

            // The root's brachSize is the tree's deepest depth, so it becomes the column count for
            // every event in the tree.
            root.calcRectAndDraw(root.brachSize, canvas);
        }


        public DayEvent getRoot() {
            return root;
        }

        public int getMaxBranchSize() {
            maxSize = root.getNumber(0);
            return maxSize;
        }
    }


}
