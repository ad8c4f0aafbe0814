/*
 * ViewPager whose touch interception can be switched off and which reports when it comes to rest
 * on a page. onPageScrolled records the pixel offset; a zero offset marks the pager as idle for
 * isScrolling and triggers onNewPage.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ExtendedPager extends ViewPager {

    private int scrollOffset = 0;
    private NewPageListener listener;

    private boolean intercept = true;

    public ExtendedPager(Context context) {
        super(context);
    }

    public ExtendedPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With interception off, gestures go to the page content and never become a swipe.
        return intercept ? super.onInterceptTouchEvent(ev) : false;
    }

    public void setPageListener(NewPageListener listener) {
        this.listener = listener;
    }

    public boolean isScrolling() {
        return scrollOffset != 0;
    }

    public void scrollLeft() {
        // Steps one page only when the pager is at rest.
        if (!isScrolling()){
            int current = getCurrentItem();
            setCurrentItem(current - 1);
        }
    }

    public void scrollRight() {
        if (!isScrolling()){
            int current = getCurrentItem();
            setCurrentItem(current + 1);
        }
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        scrollOffset = offsetPixels;
        // Fires each time the offset reaches 0, which may repeat for the same page.
        if (offsetPixels == 0 && listener != null){
            listener.onNewPage(position);
        }
        super.onPageScrolled(position, offset, offsetPixels);
    }

    public static interface NewPageListener{
        public void onNewPage(int position);
    }
}
