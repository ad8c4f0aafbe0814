/*
 * Draws a month grid: a row of weekday names, then up to six week rows of day cells, each showing
 * its date number, small coloured squares for that day's events and a corner triangle on days that
 * have events. A MonthLayout built in setDate supplies the cell dates and the indices (bound1,
 * bound2) that divide leading and trailing days of neighbouring months from the current month.
 * Cell sizes are worked out from the view width in getSizes, and onDraw, pointToDate and
 * getDateBounds all use them. Touches go to an optional GestureDetector and to a ClickDetector,
 * which turn taps into selection changes and DateClickListener callbacks.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brirotec.calendar_plus.CalendarApp;
import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.components.MonthLayout;
import com.brirotec.calendar_plus.components.helpers.EventManager;
import com.brirotec.calendar_plus.components.helpers.StringDrawer;
import com.brirotec.calendar_plus.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthView extends View implements GestureDetector.OnDoubleTapListener {
    private int textPadding = 5;
    private Paint pHeader;
    private Paint pStroke;
    private Paint pTextHeader;

    /**
     * These colours are loaded from resources in init; bgColorSelected can later be replaced
     * through setSelectedDateColor.
     */
    private int bgColorEmpty, bgColorSelected, bgColorDim;
    private int strokeColorEmpty, strokeColorCurrDate, strokeColorSelected;
    private int textColorEmpty, textColorHoliday ,textColorDim;
    private int triangleColor;

    /**
     * Read from settings in init and passed to the MonthLayout built by setDate, so it only
     * affects the grid after setDate has been called.
     */
    private int firstDay;
    private int strokeWidth;
    /**
     * Inset used for a selected cell, so its stroke band is twice as wide as that of other cells.
     */
    private int strokeWidthX2;

    /**
     * Size of one day cell (and of one weekday header cell), anchored at the origin; these stay
     * null until getSizes runs with a positive width, and drawing and hit-testing both rely on
     * them.
     */
    private Rect mDayBounds;
    private Rect mDayOfWeekBounds;

    private GestureDetector mGestureDetector;

    private MonthLayout mMonthLayout;
    private DateClickListener mListener;
    /**
     * Replaced as a whole by setEvents; addEvent appends to whichever manager is current without
     * redrawing.
     */
    private EventManager events = new EventManager(null);
    private boolean dimEvents;

    private StringDrawer[][] eventTexts = new StringDrawer[6][7];
    /**
     * -1 means no day is selected; drawDays highlights only a non-dimmed cell whose date equals
     * this value.
     */
    private int selectedDay = -1;

    /**
     * onTouchEvent passes every touch event here; both callbacks ignore points outside
     * current-month cells (pointToDate returns -1) and change the selection only when a listener
     * is set.
     */
    private ClickDetector clickDetector = new ClickDetector() {
        @Override
        protected void onClick(View v, MotionEvent event) {
            int day = pointToDate(event.getX(), event.getY());
            if (day > 0)
                if (mListener != null) {
                    selectedDay = day;
                    invalidate();
                    mListener.onDateClick(mMonthLayout.mYear, mMonthLayout.mMonth, selectedDay);
                }
        }

        @Override
        protected void onLongClick(View v, MotionEvent event) {
            int day = pointToDate(event.getX(), event.getY());
            if (day > 0) {
                if (mListener != null) {
                    selectedDay = day;
                    invalidate();
                    // The cell rectangle in view coordinates is passed along, so the listener can
                    // place UI next to the pressed day.
                    mListener.onLongDateClick(mMonthLayout.mYear, mMonthLayout.mMonth, selectedDay, getDateBounds(event.getX(), event.getY()));
                }
            }
        }
    };

    public void setGestureDetector(GestureDetector mGestureDetector) {
        this.mGestureDetector = mGestureDetector;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Reports the date without changing the selection, and returns true only when a listener
     * received the event.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        int day = pointToDate(e.getX(), e.getY());
        boolean res = false;
        if (day > 0) {
            if (mListener != null) {
                mListener.onDoubleDateClick(mMonthLayout.mYear, mMonthLayout.mMonth, day);
                res = true;
            }
        }
        return res;
    }

    public interface DateClickListener {
        public void onDateClick(int year, int month, int day);
        public void onLongDateClick(int year, int month, int day, Rect dateBounds);
        public void onDoubleDateClick(int year, int month, int day);
    }

    /**
     * True only when the one-argument constructor is used; compact cells are square and get larger
     * date text, while other cells are 1.2 times as tall as they are wide.
     */
    private boolean isCompact;

    public MonthView(Context context) {
        super(context);
        isCompact = true;
        init(context);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        firstDay = CalendarApp.getInstance().getSettings().getInt("first_dat_of_week", Calendar.MONDAY);

        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.month_stroke_width);
        strokeWidthX2 = strokeWidth * 2;
        textPadding = context.getResources().getDimensionPixelSize(R.dimen.month_text_padding);
        // Placeholder layout so measuring and drawing work before the first setDate call.
        mMonthLayout = new MonthLayout(getContext(), Calendar.MONDAY);

        Resources res = context.getResources();

        bgColorEmpty = res.getColor(R.color.months_bg_color);
        bgColorSelected = res.getColor(R.color.months_bg_selected);
        bgColorDim = res.getColor(R.color.months_bg_color_dim);

        strokeColorEmpty = res.getColor(R.color.months_stroke);
        strokeColorCurrDate = res.getColor(R.color.months_stroke_curr_date);
        strokeColorSelected = res.getColor(R.color.months_stroke_selected);

        textColorEmpty = res.getColor(R.color.months_text_color);
        textColorHoliday = res.getColor(R.color.date_weekend);
        textColorDim = res.getColor(R.color.months_text_color_dim);

        triangleColor = res.getColor(R.color.months_triangle_default);

        pHeader = new Paint();
        pHeader.setColor(res.getColor(R.color.months_weeknames_bg));
        pHeader.setStyle(Paint.Style.FILL);

        pStroke = new Paint();
        pStroke.setStrokeWidth(strokeWidth);
        pStroke.setStyle(Paint.Style.STROKE);
        pStroke.setColor(strokeColorEmpty);

        pTextHeader = new Paint();
        pTextHeader.setColor(textColorEmpty);
    }

    public void setDate(int yearFrom, int monthFrom) {
        mMonthLayout = new MonthLayout(getContext(), firstDay, yearFrom, monthFrom);
        // Keeps the selection valid in shorter months, e.g. day 31 becomes 30 when switching to a
        // 30-day month; -1 stays -1.
        if (selectedDay > getMaxDay()) selectedDay = getMaxDay();
        requestLayout();
        invalidate();
    }

    public void selectDay(int num) {
        selectedDay = num;
        invalidate();
    }

    public void setEvents(ArrayList<Event> events) {
        setEvents(new EventManager(events));
    }

    public void setEvents(EventManager events) {
        this.events = events;
        // The dim setting is reread on every setEvents call, so a change takes effect at the next
        // event update.
        dimEvents = CalendarApp.getInstance().getSettings().getBoolean("dim_month_events", false);
        invalidate();
    }

    public void addEvent(Event e) {
        events.add(e);
    }

    public void setOnDateClickListener(DateClickListener listener) {
        this.mListener = listener;
    }

    public void setSelectedDateColor(int color) {
        bgColorSelected = color;
        invalidate();
    }

    public int getMaxDay() {
        return mMonthLayout.maxDays;
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    /**
     * Midnight in the default time zone of the selected day in the shown month; with selectedDay
     * -1, Calendar's lenient handling moves the result into the previous month.
     */
    public long getSelectedDate() {
        Calendar c = Calendar.getInstance();
        c.set(mMonthLayout.mYear, mMonthLayout.mMonth, selectedDay, 0, 0, 0);
        return c.getTimeInMillis();
    }

    public ArrayList<Event> getEventsAtDate(int year, int month, int dayOfMonth) {
        return events.getByDay(year, month, dayOfMonth);
    }

    public ArrayList<Event> getEventsAtDate(long time) {
        return events.getByDay(time);
    }

    /**
     * When the height is not fixed, it is derived from the width, e.g. width 700 gives dayWidth
     * 100, so 6 weeks give 6*100+50 = 650 when compact or 1.2*100*6+50 = 770 otherwise.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        int heigthSize = MeasureSpec.getSize(heightMeasureSpec);

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                height = heigthSize;
                break;
            default:
                final float dayWidth = (float) width / 7;

                // the extra half cell is the dayOfWeek (Mon, Tue, ...) row height
                if (isCompact)
                    height = (int) (mMonthLayout.maxWeeks * dayWidth + dayWidth / 2);
                else
                    height = (int) (1.20f * dayWidth * mMonthLayout.maxWeeks + dayWidth / 2);
        }

        setMeasuredDimension(width, height);
    }

    // static function for efficient height calculation
    public static int measureMaxHeight(boolean isCompact, int width) {
        int height;
        final float dayWidth = (float) width / 7;

        // the extra half cell is the dayOfWeek (Mon, Tue, ...) row height
        if (isCompact)
            height = (int) (6 * dayWidth + dayWidth / 2);
        else
            height = (int) (1.20f * dayWidth * 6 + dayWidth / 2);

        return height;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getSizes();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes are computed lazily if onSizeChanged has not supplied them yet; nothing is drawn
        // while the width is still zero.
        if (mDayBounds != null ||
                getSizes()) {
            drawFirstLine(canvas);
            drawDays(canvas);
        }
    }

    /**
     * For width 700: cell 100 wide, 100 tall when compact or 120 otherwise, header 50 tall;
     * fractions are truncated by the int casts, so the last column may be a few pixels wider.
     */
    private boolean getSizes() {
        int width = getWidth();
        if (width <= 0) return false;

        float dayWidth = (float) width / 7;
        float dayHeight = dayWidth * (isCompact ? 1 : 1.2f);
        float typeDayHeight = dayWidth / 2;

        mDayBounds = new Rect();
        mDayOfWeekBounds = new Rect();

        mDayBounds.right = (int) dayWidth;
        mDayOfWeekBounds.right = (int) dayWidth;

        mDayBounds.bottom = (int) dayHeight;
        mDayOfWeekBounds.bottom = (int) typeDayHeight;

        return true;
    }

    private void drawFirstLine(Canvas canvas) {
        final String[] dayNames = mMonthLayout.getDayNames(getContext());

        // The header band spans the full width, not just one cell.
        final Rect tempRect = new Rect(mDayOfWeekBounds);
        tempRect.right = getWidth();
        canvas.drawRect(tempRect, pHeader);
        canvas.drawRect(tempRect, pStroke);

        // The text takes the header height minus textPadding; textY then drops the baseline by
        // half the padding so the text sits roughly centred vertically.
        int textSize = mDayOfWeekBounds.height() - textPadding;
        pTextHeader.setTextSize(textSize);
        final float textY = textSize - (mDayOfWeekBounds.height() - textSize) / 2f;

        for (int i = 0; i < 7; i++) {
            float textWidth = pTextHeader.measureText(dayNames[i]);
            // Centres each name within its column, e.g. column width 100, text width 40, i = 2
            // gives 30 + 200 = 230.
            final float textX = (mDayOfWeekBounds.width() - textWidth) / 2f + mDayOfWeekBounds.width() * i;
            if (mMonthLayout.isDayHoliday(i))
                pTextHeader.setColor(textColorHoliday);
            else
                pTextHeader.setColor(textColorEmpty);
            canvas.drawText(dayNames[i], textX, textY, pTextHeader);
        }
    }

    private void drawDays(Canvas canvas) {
        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.WHITE);
        bgPaint.setStyle(Paint.Style.FILL);

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.FILL);

        Paint textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(mDayBounds.height() / (isCompact ? 3.0f : 6.0f));

        Paint trianglePaint = new Paint();

        final int[][] dates = mMonthLayout.mDates;

        Rect tempRect = new Rect();
        Rect tempRectStroke = new Rect(mDayBounds);

        // At most six week rows are drawn; each cell is drawn as a stroke rectangle with a smaller
        // background rectangle inset on top of it.
        for (int w = 0; w < 6; w++) {
            // remove last row
            if (w == 5 && dates[5][0] < 0) break;

            // Rows start below the weekday header, e.g. cell height 100, header 50: row 2 starts
            // at 250.
            final int top = mDayBounds.height() * w + mDayOfWeekBounds.height();

            tempRectStroke.top = top;
            tempRectStroke.bottom = mDayBounds.height() + top;

            for (int d = 0; d < 7; d++) {
                boolean isDimmed = false;
                int month = mMonthLayout.mMonth;
                int year = mMonthLayout.mYear;

                // Cells before bound1 belong to the previous month and cells from bound2 on to the
                // next; the month wraps with the year, e.g. January 2024 leading cells are looked
                // up as December 2023.
                if (w * 7 + d < mMonthLayout.bound1) {
                    isDimmed = true;
                    if (--month < Calendar.JANUARY) {
                        month = Calendar.DECEMBER;
                        year--;
                    }
                } else if (w * 7 + d >= mMonthLayout.bound2) {
                    isDimmed = true;
                    if (++month > Calendar.DECEMBER) {
                        month = Calendar.JANUARY;
                        year++;
                    }
                }

                final boolean isSelected = (selectedDay > 0 && dates[w][d] == selectedDay && !isDimmed);
                final boolean isCurrent = DateUtils.isCurrentDate(year, month, dates[w][d]);
                final boolean isHoliday = DateUtils.isHoliday(year, month, dates[w][d]);

                ArrayList<Event> daysEvents = events.getByDay(year, month, dates[w][d]);

                final int left = mDayBounds.width() * d;
                tempRectStroke.left = left;

                // The last column stretches to the view edge to cover pixels lost when the cell
                // width was truncated.
                if (d == 6) tempRectStroke.right = getWidth();
                else tempRectStroke.right = mDayBounds.width() + left;

                // The inset of the background rectangle decides how wide a band of stroke colour
                // stays visible around it.
                int defOffset = (isSelected ? strokeWidthX2 : strokeWidth);

                tempRect.top = tempRectStroke.top + defOffset;
                tempRect.bottom = tempRectStroke.bottom - defOffset;
                tempRect.right = tempRectStroke.right - defOffset;
                tempRect.left = tempRectStroke.left + defOffset;

                if (isHoliday)
                    textPaint.setColor(textColorHoliday);
                else
                    textPaint.setColor(textColorEmpty);

                if (isCurrent) {
                    strokePaint.setColor(strokeColorCurrDate);
                    strokePaint.setStrokeWidth(strokeWidth);
                } else {
                    strokePaint.setColor(strokeColorEmpty);
                    strokePaint.setStrokeWidth(strokeWidth);
                }

                // Paint colours are set in priority order: the selected style overrides the
                // current-date stroke, and dimming overrides text and background last.
                // bgPaint is reused across cells, so every branch must set it.
                if (isSelected) {
                    strokePaint.setColor(strokeColorSelected);
                    strokePaint.setStrokeWidth(strokeWidth);
                    textPaint.setColor(bgColorEmpty);
                }

                // Days with events draw their date in bgColorEmpty only when selected; otherwise
                // the holiday or normal text colour set above is kept.
                if (daysEvents.size() > 0) {
                    if (isSelected) {
                        trianglePaint.setColor(bgColorEmpty);
                        textPaint.setColor(bgColorEmpty);
                        bgPaint.setColor(bgColorSelected);
                    } else {
                        trianglePaint.setColor(triangleColor);
                        bgPaint.setColor(bgColorEmpty);
                    }

                } else {
                    if (isSelected) {
                        bgPaint.setColor(bgColorSelected);
                    } else {
                        bgPaint.setColor(bgColorEmpty);
                    }
                }

                if (isDimmed) {
                    textPaint.setColor(textColorDim);
                    bgPaint.setColor(bgColorDim);
                }
                
                // Event markers start below the date number line.
                int topBorder = (int) (textPaint.getTextSize() + textPadding);
                if (daysEvents.size()>0) {
                    canvas.drawRect(tempRectStroke, strokePaint);
                    canvas.drawRect(tempRect, bgPaint);
                    drawEvents(canvas, daysEvents, tempRect, topBorder);
                    drawTriangle(canvas, tempRect, trianglePaint);
                }else {
                    canvas.drawRect(tempRectStroke, strokePaint);
                    canvas.drawRect(tempRect, bgPaint);
                }

                // The date number is right-aligned inside the inset rectangle, one textPadding
                // from its right edge.
                float textX = tempRect.right - textPaint.measureText(String.valueOf(dates[w][d])) - textPadding;
                float textY = tempRect.top + textPaint.getTextSize() + textPadding;

                canvas.drawText(String.valueOf(dates[w][d]), textX, textY, textPaint);
            }
        }
    }
    
    private ShapeDrawable getEventBackground(int color, Event event) {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.getPaint().setColor(color);
        shapeDrawable.getPaint().setStyle(getFillType(event));
        shapeDrawable.getPaint().setStrokeWidth(5);
        shapeDrawable.getPaint().setAntiAlias(true);

        return shapeDrawable;
    }

    private String getAccountName() {
        return CalendarApp.getInstance().getSettings().getString("gmail_login", null);
    }

    /**
     * Without a stored account name every event is filled; otherwise the result is STROKE only
     * when the account differs from the organizer and the response status is "needsAction".
     */
    public Paint.Style getFillType(Event event) {
        if (getAccountName() == null) return Paint.Style.FILL;
        return ((!getAccountName().equals(event.organizerMail)
                && (getAccountName().equals(event.organizerMail) || "needsAction".equals(event.responseStatus)) ? Paint.Style.STROKE : Paint.Style.FILL));
    }

    /**
     * Lays out square markers five to a row below the date; e.g. width 90, height 90, topBorder
     * 38: size 15, padding (90-75)/6 = 2, rows (90-38)/17 = 3, so at most 3*5-1 = 14 markers.
     */
    private void drawEvents(Canvas canvas, ArrayList<Event> events, Rect rect, int topBorder) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        Rect rectEvent = new Rect();
        long time = System.currentTimeMillis();

        //max size = 1/6 day
        final int size = (int)(rect.width()/6f);
        //padding = (daywidth-size*5)/6
        final int padding = (rect.width() - size * 5) / 6;
        final int maxRows = (rect.height() - topBorder)/(size + padding);
        //1 free space for 5 events per row
        final int maxShowed = maxRows*5 - 1;

        // Events past maxShowed are not drawn, and if fewer than one row fits, maxShowed is
        // negative and none are drawn.
        for (int i = 0; i < events.size() && i < maxShowed; i++) {
            Event event = events.get(i);
            // With dimming on, events that have ended are drawn at about half opacity.
            boolean dimmed = dimEvents && time > event.mDateEnd;
            paint.setColor(event.mCalendar.color);
            paint.setStyle(getFillType(event));
            paint.setStrokeWidth(2f);
            paint.setAlpha(dimmed ? 125 : 255);
            rectEvent.left = rect.left + padding + (padding + size) * (i % 5);
            rectEvent.top = rect.top + topBorder + padding + (padding + size) * (i / 5);
            rectEvent.bottom = rectEvent.top + size;
            rectEvent.right = rectEvent.left + size;
            canvas.drawRect(rectEvent, paint);
        }
    }

    /**
     * Fills a right-angled triangle in the bottom-right corner, its legs a fifth of the cell
     * width, e.g. 18 px for a 90 px cell.
     */
    private void drawTriangle(Canvas canvas, Rect rect, Paint paint) {
        final float cornerCutSize = rect.width() / 5f;
        Path path = new Path();

        path.moveTo(rect.right, rect.bottom);
        path.lineTo(rect.right - cornerCutSize, rect.bottom);
        path.lineTo(rect.right, rect.bottom - cornerCutSize);

        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector != null)
            mGestureDetector.onTouchEvent(event);
        // The gesture detector's result is ignored; whether the touch is consumed depends only on
        // the click detector.
        return clickDetector.onTouch(this, event);
    }

    /**
     * Subtracts the header height, then divides by cell size; e.g. cells 100x100, header 50, touch
     * (250,180): y = 130, column 2, row 1, index 9, returning mDates[1][2] only if 9 lies in
     * [bound1, bound2).
     */
    private int pointToDate(float x, float y) {
        y -= mDayOfWeekBounds.bottom;
        int xDate = (int) (x / mDayBounds.width()); // xWeekDay = xDate
        int yDate = (int) (y / mDayBounds.height());

        int bound = yDate * 7 + xDate;

        if (xDate >= 7 || xDate < 0 || y < 0 || yDate >= 6 ||
                bound < mMonthLayout.bound1 ||
                bound >= mMonthLayout.bound2) {
            return -1;
        } else {
            return mMonthLayout.mDates[yDate][xDate];
        }

    }

    /**
     * Same row and column arithmetic as pointToDate but without range checks, returning the
     * touched cell's rectangle.
     */
    private Rect getDateBounds(float x, float y) {
        y -= mDayOfWeekBounds.bottom;
        int xDate = (int) (x / mDayBounds.width());
        int yDate = (int) (y / mDayBounds.height());

        Rect rect = new Rect();
        rect.top = mDayBounds.height() * yDate + mDayOfWeekBounds.height();
        rect.bottom = rect.top + mDayBounds.height();
        rect.left = mDayBounds.width() * xDate;
        rect.right = rect.left + mDayBounds.width();

        return rect;
    }
}
