/*
 * Stacks a day pager and a transparent overlay in one frame, so the overlay can draw a dragged
 * event and resize it above the pages. startDrug places a translucent rectangle for an event, with
 * a resize handle on its top and bottom edges, and builds its vertical extent from the event's
 * times, the current page's total height and its scroll. While a drag is active the overlay takes
 * every touch. A press chooses move, top resize, bottom resize, or dismissal when it lands
 * outside. Moves near an edge scroll the page or the pager. Lifting the finger writes the new
 * times back to the event through onEventPlaced. onNewPage keeps mInnerPage pointing at the
 * visible page's fragment, which all time-to-pixel conversions use.
 */
package com.brirotec.calendar_plus.custom_view.day_view;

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
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.custom_view.ExtendedPager;
import com.brirotec.calendar_plus.fragments.DaysFragment;
import com.brirotec.calendar_plus.utils.ImageUtils;

public class DaysDragAndDropViewPager extends FrameLayout implements ExtendedPager.NewPageListener {

    /**
     * View Pager with Drag'N'Drop feature; the dragged event is drawn directly, without inflating temp views.
     */
    public ExtendedPager mPager;
    private DaysDragView mDragView;
    private DaysFragment mInnerPage;

    public DaysDragAndDropViewPager(Context context) {
        super(context);
        init(context);
    }

    public DaysDragAndDropViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DaysDragAndDropViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Added order matters: the overlay is added last, so it draws on top and receives touches
     * first.
     */
    private void init(Context context) {
        removeAllViews();

        mPager = new ExtendedPager(context);
        mPager.setId(R.id.view_pager_in_code);
        mPager.setPageListener(this);

        mDragView = new DaysDragView(context);

        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        addView(mPager, params);
        addView(mDragView, params);
    }

    public Point startDrug(Event event, Bitmap bitmapView, Rect viewBounds, long timeOffset) {
        return mDragView.startDrug(timeOffset, event, bitmapView, viewBounds);
    }

    private enum DrugState {
        NONE, MOVE, SCALE_TOP, SCALE_BOTTOM;
    }


    @Override
    public void onNewPage(int aPage) {
        // Requires the pager adapter to be a FragmentPagerAdapter whose items are DaysFragment, or
        // this cast throws ClassCastException.
        mInnerPage = (DaysFragment) ((FragmentPagerAdapter) mPager.getAdapter()).getItem(aPage);
    }

    public void dismiss() {
        mDragView.dismiss();
    }

    public boolean isInDrug() {
        return mDragView.isInDrugMode();
    }


    private class DaysDragView extends View {

        private Paint paint = new Paint();
        /**
         * Width in pixels of the edge zone that triggers auto-scrolling, used for both the
         * vertical and horizontal edges.
         */
        private final float SCROLL_MARGIN = getResources().getDimension(R.dimen.scroll_margin);

        public DaysDragView(Context context) {
            super(context);

            // selectBorderPaint and the other field initializers have already run after super(),
            // so they can be configured here.
            selectBorderPaint.setStrokeWidth(SELECT_STROKE_WIDTH);
            selectBorderPaint.setStyle(Paint.Style.STROKE);
            selectBorderPaint.setColor(context.getResources().getColor(R.color.day_select_rect_border_color));

            scaleImg = ImageUtils.getBitmapFromRes(getContext(), R.drawable.square);
            scaleRectSize = context.getResources().getDimensionPixelSize(R.dimen.day_event_select_rect_height);
            // Source rectangle covering the whole handle bitmap; drawBitmap scales it into each
            // handle rectangle.
            scaleRect = new Rect(0, 0, scaleImg.getWidth(), scaleImg.getHeight());

            // The shortest event rectangle equals one handle's size, so both handles always fit.
            MIN_HEIGHT = scaleRectSize;
        }

        public Point getDragCenter() {
            if (eventContainer != null) {
                return new Point(eventContainer.centerX(), eventContainer.centerY());
            }
            // Fallback point when no drag rectangle exists yet.
            return new Point(1, 1);
        }

        private Bitmap druggableView;
        private Rect eventContainer;
        /**
         * drugX/drugY hold the finger's offset from the grabbed edge at ACTION_DOWN, so the
         * rectangle does not jump to the finger; x/y are the last computed left/top.
         */
        private float drugX, drugY, x, y;
        private Event druggableEvent;
        private DrugState mState;
        private static final float SCROLL_SPEED = 1.2f;
        /**
         * Minimum milliseconds between auto-scroll steps; both directions share lastScroll, so a
         * horizontal page change also delays vertical scrolling.
         */
        private static final long SCROLL_Y_DELAY = 800, SCROLL_X_DELAY = 1000;
        private long lastScroll;

        private static final float SELECT_STROKE_WIDTH = 4;
        private Paint selectBorderPaint = new Paint();

        private final Bitmap scaleImg;
        private Rect eventScaleTopContainer, eventScaleBottomContainer;
        private int scaleRectSize;
        private final int MIN_HEIGHT;
        private Rect scaleRect;
        private long timeOffset;

        @Override
        protected void onDraw(Canvas canvas) {
            // A non-null druggableView marks drag mode; the bitmap itself is not drawn, only the
            // translucent fill, the border and the two handles.
            if (druggableView != null) {
                canvas.drawRect(eventContainer, paint);
                canvas.drawRect(eventContainer, selectBorderPaint);
                canvas.drawBitmap(scaleImg, scaleRect, eventScaleTopContainer, null);
                canvas.drawBitmap(scaleImg, scaleRect, eventScaleBottomContainer, null);
            }
        }

        public Point startDrug(long offset, Event event, Bitmap bitmapView, Rect viewBounds) {
            // Fetches the fragment directly when no page callback has arrived yet, because
            // timeToCoord needs it.
            if (mInnerPage == null)
                onNewPage(mPager.getCurrentItem());
            timeOffset = offset;

            druggableEvent = event;
            druggableView = bitmapView;

            // A blank bitmap sized to the view bounds keeps drag mode on and supplies the width
            // used below.
            if (druggableView == null)
                druggableView = Bitmap.createBitmap(viewBounds.width(), viewBounds.height(), Bitmap.Config.ARGB_4444);


            Rect rootVisisble = new Rect();
            getGlobalVisibleRect(rootVisisble);

            // Converts screen-global bounds to overlay-local coordinates; a view left of 120 with
            // the overlay at global left 20 gives x 100.
            x = viewBounds.left - rootVisisble.left;
            y = viewBounds.top - rootVisisble.top;

            // dismiss passes true again when the drag ends.
            mPager.setAllowIntercept(false);

            int scrollPosition = mInnerPage.getScrollPosition();
            eventContainer = new Rect();
            // The horizontal position comes from the source view, widened by one pixel on each
            // side.
            eventContainer.left = (int) x - 1;
            eventContainer.right = (int) (x + druggableView.getWidth() + 1);

            // The vertical position comes from the event times, not from viewBounds, shifted by
            // the page scroll into overlay coordinates.
            eventContainer.top = timeToCoord(event.mDateStart) - scrollPosition;
            eventContainer.bottom = timeToCoord(event.mDateEnd) - scrollPosition;

            // Any height under MIN_HEIGHT is set to exactly MIN_HEIGHT. With MIN_HEIGHT 40, a
            // height of 30 becomes 40 and one of 50 stays.
            if (eventContainer.height() < MIN_HEIGHT) {
                eventContainer.bottom = eventContainer.top + MIN_HEIGHT;
            }

            eventScaleTopContainer = new Rect();
            eventScaleBottomContainer = new Rect();

            calculateScalersPositions();

            paint.setColor(event.mCalendar.getColor());
            // Alpha is set after the color because setColor replaces the alpha; 125 of 255 makes
            // the fill about half transparent.
            paint.setAlpha(125);

            // No gesture mode until the next ACTION_DOWN picks one.
            mState = DrugState.NONE;

            invalidate();
            return getDragCenter();
        }

        private void showCreateEventpopup(final Event ev) {
            if (ev.mId == -1) {
                druggableEvent.mDateStart = coordToTime(eventContainer.top) * 60L * 1000L;
                druggableEvent.mDateEnd = coordToTime(eventContainer.bottom) * 60L * 1000L;

                mInnerPage.onEventPlaced(druggableEvent, eventContainer.centerX(), eventContainer.top);
            }
        }

        /**
         * The top handle sits near the right edge and the bottom handle near the left edge, each
         * centered on its edge. Example with size 40, right 300, top 100: the top handle spans
         * left 240 to 280 and top 80 to 120.
         */
        private void calculateScalersPositions() {
            eventScaleTopContainer.left = (int) (eventContainer.right - scaleRectSize * 1.5f);
            eventScaleTopContainer.top = eventContainer.top - scaleRectSize / 2;
            eventScaleTopContainer.bottom = eventScaleTopContainer.top + scaleRectSize;
            eventScaleTopContainer.right = eventScaleTopContainer.left + scaleRectSize;

            eventScaleBottomContainer.left = eventContainer.left + scaleRectSize / 2;
            eventScaleBottomContainer.top = eventContainer.bottom - scaleRectSize / 2;
            eventScaleBottomContainer.bottom = eventScaleBottomContainer.top + scaleRectSize;
            eventScaleBottomContainer.right = eventScaleBottomContainer.left + scaleRectSize;
        }

        /**
         * Maps 1500 minutes onto the page's total height. Example with total height 3000: 0.5
         * minutes per pixel, so 120 minutes after timeOffset gives 240.
         */
        private int timeToCoord(long aTime) {
            int minutes = (int) ((aTime - timeOffset) / 60L / 1000L);
            double minutesPerPixel = 1500. / mInnerPage.getTotalHeight();
            return (int) (minutes / minutesPerPixel);
        }

        /**
         * Adds the page scroll to get a content position, then converts it to whole minutes.
         * Example with scroll 200, coord 100 and 0.5 minutes per pixel gives 150.
         */
        private int coordToTime(int coord) {
            double minutesPerPixel = 1500. / mInnerPage.getTotalHeight();
            return (int) ((mInnerPage.getScrollPosition() + coord) * minutesPerPixel);
        }

        /**
         * With withPopup true the rectangle stays on screen and drag mode continues; only false
         * dismisses it and resets the shown time to 0.
         */
        public void stopDrug(boolean withPopup) {
            mState = DrugState.NONE;

            if (withPopup && mInnerPage != null) {
                // Minutes from coordToTime become milliseconds here.
                druggableEvent.mDateStart = coordToTime(eventContainer.top) * 60L * 1000L;
                druggableEvent.mDateEnd = coordToTime(eventContainer.bottom) * 60L * 1000L;

                mInnerPage.onEventPlaced(druggableEvent, eventContainer.centerX(), eventContainer.top);
            }

            if (!withPopup) {
                dismiss();
                mInnerPage.notifyTime(0);
            }
        }

        /**
         * Recycles the bitmap given to startDrug, so callers must not use that bitmap afterwards.
         */
        public void dismiss() {
            if (druggableView != null && !druggableView.isRecycled())
                druggableView.recycle();
            druggableView = null;
            if (druggableEvent != null)
                druggableEvent.isInDrug = false;
            druggableEvent = null;
            mPager.setAllowIntercept(true);
            invalidate();
        }

        /**
         * Outside drag mode this returns false, so touches fall through to the pager underneath.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Log.d("qwqw", "Touch DayView: " + event.toString());
            if (isInDrugMode()) {
                int eventX = (int) event.getX();
                int eventY = (int) event.getY();

                switch (event.getAction()) {
                    // Both lift and cancel commit the current position through stopDrug(true).
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mState = DrugState.NONE;
                        stopDrug(true);
                        break;
                    case MotionEvent.ACTION_DOWN:

                        // Handles are tested before the body because their enlarged hit areas
                        // overlap it; the top handle wins where both overlap.
                        if (checkHitScaleRect(eventX, eventY, eventScaleTopContainer)) {
                            mState = DrugState.SCALE_TOP;
                            drugX = eventX - eventContainer.left;
                            drugY = eventY - eventContainer.top;
                        } else if (checkHitScaleRect(eventX, eventY, eventScaleBottomContainer)) {
                            mState = DrugState.SCALE_BOTTOM;
                            drugX = eventX - eventContainer.left;
                            // For bottom resizing the vertical offset is measured from the bottom
                            // edge, which is the edge that follows the finger.
                            drugY = eventY - eventContainer.bottom;
                        } else if (eventContainer.contains(eventX, eventY)) {
                            mState = DrugState.MOVE;
                            drugX = eventX - eventContainer.left;
                            drugY = eventY - eventContainer.top;
                            mInnerPage.notifyTime(coordToTime(eventContainer.top));
                        } else {
                            // A press outside the rectangle and handles ends the drag without
                            // committing; dismiss has already invalidated.
                            Log.d("qwqw", "Stop: false");
                            mState = DrugState.NONE;
                            stopDrug(false);
                            return true;
                        }
                        Log.d("qwqw", "State: " + mState.toString());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // In NONE state, moves are ignored.
                        switch (mState) {
                            case SCALE_TOP:
                                scaleTop(eventY);
                                mInnerPage.notifyTime(coordToTime(eventContainer.top));
                                break;
                            case SCALE_BOTTOM:
                                scaleBottom(eventY);
                                mInnerPage.notifyTime(coordToTime(eventContainer.bottom));
                                break;
                            case MOVE:
                                moveTo(eventX, eventY);
                                break;
                        }
                        break;
                }
                invalidate();
                return true;
            }

            return false;
        }

        private Rect temp = new Rect();

        /**
         * Grows the handle by its own size on every side, so the touch target is three times the
         * handle: 120 by 120 for a 40-pixel handle. The shared temp rect avoids an allocation per
         * touch.
         */
        private boolean checkHitScaleRect(int x, int y, Rect rect) {
            temp.left = rect.left - scaleRectSize;
            temp.right = rect.right + scaleRectSize;
            temp.top = rect.top - scaleRectSize;
            temp.bottom = rect.bottom + scaleRectSize;

            return temp.contains(x, y);
        }

        private void scaleTop(int touchY) {
            y = touchY - drugY;
            eventContainer.top = (int) y;
            // Keeps at least MIN_HEIGHT by pushing the dragged top edge back up.
            if (eventContainer.bottom - eventContainer.top < MIN_HEIGHT)
                eventContainer.top = eventContainer.bottom - MIN_HEIGHT;

            float scroll1 = mInnerPage.getScrollPosition();
            checkScroll(touchY);
            float scroll2 = mInnerPage.getScrollPosition();
            // diff is scroll before minus scroll after. Moving the fixed bottom by diff keeps it
            // on the same time while the content scrolls: a scroll from 200 to 230 moves it up 30
            // pixels.
            float diff = scroll1 - scroll2;

            eventContainer.bottom += diff;

            calculateScalersPositions();
            mInnerPage.notifyTime(coordToTime(eventContainer.top));
        }

        private void scaleBottom(int touchY) {
            y = touchY - drugY;
            eventContainer.bottom = (int) y;
            if (eventContainer.bottom - eventContainer.top < MIN_HEIGHT)
                eventContainer.bottom = eventContainer.top + MIN_HEIGHT;

            float scroll1 = mInnerPage.getScrollPosition();
            checkScroll(touchY);
            float scroll2 = mInnerPage.getScrollPosition();
            float diff = scroll1 - scroll2;

            // The fixed top edge is moved by the scroll change in the same way as the bottom edge
            // in scaleTop.
            eventContainer.top += diff;
            calculateScalersPositions();
        }

        private void moveTo(int eventX, int eventY) {
            x = eventX - drugX;
            y = eventY - drugY;

            // Width and height are kept, so a move shifts the rectangle without resizing it.
            int h = eventContainer.height();
            int w = eventContainer.width();

            eventContainer.left = (int) x;
            eventContainer.right = eventContainer.left + w;

            eventContainer.top = (int) y;
            eventContainer.bottom = eventContainer.top + h;

            calculateScalersPositions();
            mInnerPage.notifyTime(coordToTime(eventContainer.top));

            // Checks the horizontal page change before vertical scrolling; a page change updates
            // lastScroll and so blocks vertical scrolling for SCROLL_Y_DELAY.
            checkPagerScroll(eventX);
            checkScroll(eventY);
        }

        private void checkPagerScroll(int x) {
            // Changes at most one page per SCROLL_X_DELAY, and never while the pager is still
            // scrolling.
            if (System.currentTimeMillis() - lastScroll > SCROLL_X_DELAY && !mPager.isScrolling()) {
                Log.i("TAG", "Scroll: " + x + " vs " + SCROLL_MARGIN);
                if (x < SCROLL_MARGIN) {
                    mPager.scrollLeft();
                    lastScroll = System.currentTimeMillis();
                } else if (getWidth() - x < SCROLL_MARGIN) {
                    mPager.scrollRight();
                    lastScroll = System.currentTimeMillis();
                }
            }
        }

        private void checkScroll(int y) {
            // Scrolls only after SCROLL_Y_DELAY since the last scroll, when the pager is idle and
            // a page is known.
            if (System.currentTimeMillis() - lastScroll > SCROLL_Y_DELAY
                    && !mPager.isScrolling() && mInnerPage != null) {

                if (y < SCROLL_MARGIN) {
                    scrollUp(y);
                    lastScroll = System.currentTimeMillis();
                } else if (getHeight() - y < SCROLL_MARGIN) {
                    scrollDown(y);

                    lastScroll = System.currentTimeMillis();
                }
            }
        }

        private void scrollUp(int y) {
            // The step grows with how far the finger is inside the margin: margin 100 and y 40
            // give -(60 × 1.2) = -72. The guard skips a step that truncates to 0.
            int scroll = (int) -((SCROLL_MARGIN - y) * SCROLL_SPEED);
            if (scroll < 0)
                mInnerPage.scrollBy(scroll);
        }

        private void scrollDown(int y) {
            // Example with height 800, margin 100 and y 760: (760 - 800 + 100) × 1.2 = 72 pixels
            // down.
            int scroll = (int) ((y - getHeight() + SCROLL_MARGIN) * SCROLL_SPEED);
            if (scroll > 0)
                mInnerPage.scrollBy(scroll);
        }


        public boolean isInDrugMode() {
            return druggableView != null;
        }
    }


}
