/*
 * Lets the user drag a calendar event across a week pager. A FrameLayout stacks an ExtendedPager
 * and, above it, a transparent WeekDragView of the same size. Once startDrug gives the overlay an
 * event and a bitmap, it takes every touch, draws the event block under the finger, flips pages
 * when the block nears a side edge, and scrolls the current page when the finger nears the top or
 * bottom. The current page is found through onNewPage, which the pager calls when it settles, and
 * it must implement IScrollableFragment; releasing the block reports its day and position to that
 * page, and dismiss ends the drag.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.components.Event;

import java.util.Calendar;

public class DragAndDropViewPager extends FrameLayout implements ExtendedPager.NewPageListener {

    public ExtendedPager mPager;
    public WeekDragView mDragView;

    /**
     * The fragment on the current pager page; it supplies the week's total height and scroll
     * position and receives the dropped event.
     */
    private IScrollableFragment mInnerPage;
    public static final String TAG = "WeekDrag";

    public DragAndDropViewPager(Context context) {
        super(context);
        init(context);
    }

    public DragAndDropViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragAndDropViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        removeAllViews();
        mPager = new ExtendedPager(context);
        mPager.setId(R.id.view_pager_in_code);
        mPager.setPageListener(this);
        mDragView = new WeekDragView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The overlay is added last, so it draws above the pager and gets touches first.
        addView(mPager, layoutParams);
        addView(mDragView, layoutParams);
    }

    /**
     * Starts a drag and returns the centre of the drawn block.
     */
    public Point startDrug(Event event, Bitmap view, Rect viewBounds, long timeOffset){
        return mDragView.startDrug(timeOffset, event, view, viewBounds);
    }


    /**
     * Overlay that draws and moves the dragged event; drag mode lasts as long as druggableView is
     * set.
     */
    public class WeekDragView extends View{

        // Border of scroll area
        private final float SCROLL_MARGIN;

        /**
         * Minimum gaps between automatic page flips and between vertical scroll steps; both are
         * measured from the same lastScroll time.
         */
        private static final long SCROLL_X_DELAY = 1000L;
        private static final long SCROLL_Y_DELAY = 100L;
        /**
         * Fraction of the finger's depth into the edge band that is used as the scroll step.
         */
        private static final float SCROLL_SPEED = 0.4f;

        private Paint paint = new Paint();


        private static final float SELECT_STROKE_WIDTH = 4F;
        private Paint selectBorderPaint;

        /**
         * Time that maps to y coordinate 0 of the inner page; timeToCoord counts minutes from it.
         */
        private long timeOffset;

        private Event druggableEvent;
        private Bitmap druggableView;

        /**
         * Top-left corner of the dragged block in this view's coordinates.
         */
        private float x;
        /**
         * Offset of the finger from the block's top-left corner, taken at ACTION_DOWN so the block
         * keeps its grab point while it moves.
         */
        private float drugX;
        private float drugY;

        private float y;

        /**
         * Bounds of the block as drawn; null until the first drag starts.
         */
        private Rect eventContainer;

        /**
         * Time of the last automatic page flip or vertical scroll.
         */
        private long lastScroll;

        public WeekDragView(Context context) {
            super(context);
            SCROLL_MARGIN = getResources().getDimension(R.dimen.scroll_margin);
            selectBorderPaint = new Paint();
            selectBorderPaint.setStrokeWidth(SELECT_STROKE_WIDTH);
            selectBorderPaint.setStyle(Paint.Style.STROKE);
            selectBorderPaint.setColor(context.getResources().getColor(R.color.day_select_rect_border_color));
        }

        /**
         * Falls back to (1, 1) before any drag has set the bounds.
         */
        public Point getDragCenter(){
            if (eventContainer != null) {
                return new Point(eventContainer.centerX(), eventContainer.centerY());
            } else {
                return new Point(1, 1);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fills the block with the event calendar's colour, draws the bitmap at natural size
            // at the block's top-left corner, then outlines the block.
            if (druggableView != null){
                canvas.drawRect(eventContainer, paint);
                canvas.drawBitmap(druggableView, eventContainer.left, eventContainer.top, null);
                canvas.drawRect(eventContainer, selectBorderPaint);
            }
        }

        public Point startDrug(long timeOffset, Event event, Bitmap dragView, Rect eventRect) {
            // Resolves the inner page if the pager has not reported one yet.
            if (mInnerPage  == null) {
                onNewPage(mPager.getCurrentItem());
            }
            this.timeOffset = timeOffset;
            druggableEvent = event;
            druggableView = dragView;
            // Without a bitmap, a blank one of the event's size is used, so drag mode still has a
            // non-null bitmap to test.
            if (druggableView == null) {
                druggableView = Bitmap.createBitmap(
                        eventRect.width(),
                        eventRect.height(),
                        Bitmap.Config.ARGB_4444);
            }
            Rect globalWindowRect = new Rect();

            // Offsets eventRect by this view's global visible position, giving coordinates
            // relative to this view.
            this.getGlobalVisibleRect(globalWindowRect);


            x = eventRect.left - globalWindowRect.left;
            y = eventRect.top - globalWindowRect.top;
            // Keeps the pager from taking over the gesture as a page swipe while the block is
            // dragged; dismiss turns interception back on.
            mPager.setAllowIntercept(false);
            int scroll = mInnerPage.getScrollPosition();
            eventContainer = new Rect();
            // The block is one pixel wider than the bitmap on each side. Vertically it runs from
            // the start of the event's first day to midnight after its last day, less the page's
            // scroll, so it covers whole days.
            eventContainer.left = (int) x - 1;
            eventContainer.right = (int)(x + druggableView.getWidth() + 1);
            eventContainer.top = timeToCoord(getDayStart(event.mDateStart)) - scroll;
            eventContainer.bottom = timeToCoord(getDayEnd(event.mDateEnd)) - scroll;
            paint.setColor(event.mCalendar.getColor());
            invalidate();
            return getDragCenter();
        }

        private void showCreateEventPopup(Event clone) {
            int day = getEventDay();
            // Reports the placement to the inner page only for an event whose mId is -1.
            if (clone.mId == -1) {
                mInnerPage.onEventPlaced(druggableEvent, day, eventContainer.centerX(), eventContainer.top);
            }
        }

        private long getDayEnd(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            // Setting HOUR_OF_DAY to 24 on a lenient Calendar rolls over to midnight of the next
            // day, e.g. 15:30 on the 3rd becomes 00:00 on the 4th.
            calendar.set(Calendar.HOUR_OF_DAY, 24);
            return calendar.getTimeInMillis();
        }

        private long getDayStart(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            return calendar.getTimeInMillis();
        }

        private int timeToCoord(long time) {
            // 10080 is the number of minutes in a week, so the page's total height stands for
            // seven days. With a total height of 7000 px each pixel is 1.44 minutes, and a time
            // one day after timeOffset (1440 minutes) maps to y 1000. Partial minutes and pixels
            // are truncated.
            int timeMin = (int) ((time - timeOffset) / 60000);
            double minutesInPixel = 10080.0 / mInnerPage.getTotalHeight();

            return (int)(timeMin / minutesInPixel);
        }

        private int getEventDay() {
            // Rounds the block's top, in page coordinates, to the nearest day boundary. With a
            // total height of 7000 px, a top of 1480 at scroll 0 gives 1480 / 1000 = 1.48, so day
            // 1.
            float dayHeight = mInnerPage.getTotalHeight() / 7f;
            return Math.round((eventContainer.top + mInnerPage.getScrollPosition()) / dayHeight);
        }

        /**
         * With showMenu the inner page gets the day and block position and the drag state stays;
         * the bitmap is released only when showMenu is false.
         */
        public void stopDrug(boolean showMenu){
            int day = getEventDay();
            if (showMenu && mInnerPage != null){
                mInnerPage.onEventPlaced(druggableEvent, day, eventContainer.centerX(), eventContainer.top);
            }
            if (!showMenu) {
                dismiss();
            }
        }

        /**
         * Ends drag mode: frees the bitmap, clears the event's isInDrug flag, lets the pager
         * intercept again and redraws the now empty overlay.
         */
        public void dismiss(){
            if (druggableView != null && !druggableView.isRecycled()) {
                druggableView.recycle();
            }
            druggableView = null;
            if (druggableEvent != null) {
                druggableEvent.isInDrug = false;
            }
            druggableEvent = null;
            mPager.setAllowIntercept(true);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // In drag mode every touch is consumed; otherwise returning false lets it fall through
            // to the pager below.
            if (isInDrugMode()){
                Log.d(TAG, "++++++++Drag mode");
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(TAG, "Drag mode action down");
                        // A press outside the block ends the drag without placing the event.
                        if (eventContainer.contains((int) event.getX() , (int) event.getY())){
                            drugX = event.getX() - eventContainer.left;
                            drugY = event.getY() - eventContainer.top;
                        } else {
                            stopDrug(false);
                            return true;
                        }
                        break;
                    // CANCEL has no break, so it is handled like UP: the block is moved to the
                    // last point and placed.
                    case MotionEvent.ACTION_CANCEL:
                        Log.d(TAG, "Drag mode action cancel");
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "Drag mode action up");
                        moveTo(event.getX(), event.getY());
                        stopDrug(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d(TAG, "Drag mode action move");
                        moveTo(event.getX(), event.getY());
                        checkPagerScroll();
                        checkScroll((int) event.getY());
                }
                invalidate();
                return true;
            }
            else
                Log.d(TAG, "--------Drag mode");
            return false;
        }

        /**
         * Keeps the block's size and places its top-left corner so the grab point stays under the
         * finger.
         */
        private void moveTo(float xTo, float yTo) {
            x = xTo - drugX;
            y = yTo - drugY;
            int height = eventContainer.height();
            int width = eventContainer.width();
            eventContainer.left = (int)(x);
            eventContainer.right = eventContainer.left + width;
            eventContainer.top = (int) (y);
            eventContainer.bottom = eventContainer.top + height;
        }

        private void checkPagerScroll(){
            // Allows at most one page flip per SCROLL_X_DELAY and none while the pager is between
            // pages. A flip happens when the block's left or right edge comes within SCROLL_MARGIN
            // of the view's edge.
            if (System.currentTimeMillis() - lastScroll > SCROLL_X_DELAY && !mPager.isScrolling()){
                if (eventContainer.left < SCROLL_MARGIN){
                    mPager.scrollLeft();
                    lastScroll = System.currentTimeMillis();
                } else if (getWidth() - eventContainer.right < SCROLL_MARGIN){
                    mPager.scrollRight();
                    lastScroll = System.currentTimeMillis();
                }
            }
        }

        private void checkScroll(int y) {
            // Uses the finger's y, not the block's, and is skipped until the inner page is known.
            if (System.currentTimeMillis() - lastScroll > SCROLL_Y_DELAY  && !mPager.isScrolling() && mInnerPage != null){
                if (y < SCROLL_MARGIN){
                    scrollUp(y);
                    lastScroll = System.currentTimeMillis();
                } else if (getHeight() - y < SCROLL_MARGIN){
                    scrollDown(y);
                    lastScroll = System.currentTimeMillis();
                }
            }
        }

        private void scrollUp(int y) {
            // The step grows with depth into the top band: with a margin of 100 px and y 20 it is
            // -(80 × 0.4) = -32. A step that truncates to 0 is skipped.
            final int desiredScroll = (int) (- (SCROLL_MARGIN - y) * SCROLL_SPEED);
            if (desiredScroll < 0){
                mInnerPage.scrollBy(desiredScroll);
            }
        }

        private void scrollDown(int y) {
            // With height 1000, margin 100 and y 950 the step is (950 - 1000 + 100) × 0.4 = 20.
            final int desiredScroll = (int) ((y - getHeight() + SCROLL_MARGIN) * SCROLL_SPEED);
            if (desiredScroll > 0){
                mInnerPage.scrollBy(desiredScroll);
            }
        }

        public boolean isInDrugMode() {
            return druggableView != null;
        }
    }

    @Override
    public void onNewPage(int page) {
        // The pager's adapter must be a FragmentPagerAdapter whose items implement
        // IScrollableFragment; getItem supplies the fragment at the settled page.
        mInnerPage = (IScrollableFragment) ((FragmentPagerAdapter)mPager.getAdapter()).getItem(page);
    }

    public void dismiss() {
        mDragView.dismiss();
    }

    public boolean isInDrug(){
        return mDragView.isInDrugMode();
    }
}
