/*
 * Turns raw touch events into click and long-click callbacks for subclasses to override. The owner
 * passes every MotionEvent to onTouch. ACTION_DOWN records the start event and schedules the
 * long-click runnable. Later events track drag distance and decide between a click, a long click
 * or neither.
 */
package com.brirotec.calendar_plus.custom_view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class ClickDetector {

	/**
	 * Drag limit in pixels, measured as |dx| + |dy| from the down position. Moving at least this
	 * far cancels both click kinds.
	 */
	private static final int MAX_CLICK_DIFF = 50;
	private static final long LONG_CLICK_TIME = 600;
	private static final long CLICK_TIME = 300;

	private MotionEvent mClickEvent;
	private View mClickView;
	private Handler handler = new Handler();
	private Runnable mLongClick = new Runnable() {

		@Override
		public void run() {
			// Runs 600 ms after the down event. It fires only if the finger has not dragged beyond
			// the limit, and marks the gesture so the later up event produces no click.
			if (drugLength < MAX_CLICK_DIFF) {
				longClickFired = true;
				onLongClick(mClickView, mClickEvent);
			}
		}
	};
	private boolean longClickFired = false;
	private int drugLength = 0;
	private long touchStart = 0;

	public final boolean onTouch(View v, MotionEvent event) {
		mClickView = v;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			longClickFired = false;
			drugLength = 0;
			mClickEvent = MotionEvent.obtainNoHistory(event);
			touchStart = System.currentTimeMillis();
			handler.removeCallbacks(mLongClick);
			handler.postDelayed(mLongClick, LONG_CLICK_TIME);
			break;
		}
		case MotionEvent.ACTION_UP: {
			handler.removeCallbacks(mLongClick);
			if (longClickFired) {
				// consume event
				return true;
			} else
				if (System.currentTimeMillis() - touchStart < CLICK_TIME && drugLength < MAX_CLICK_DIFF) {
					onClick(mClickView, mClickEvent);
				}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			handler.removeCallbacks(mLongClick);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (!longClickFired) {
				drugLength = (int) (Math.abs(mClickEvent.getX() - event.getX()) + Math.abs(mClickEvent.getY() - event.getY()));
			} else {
				// After a long click, move events are reported as unhandled (false).
				return false;
			}
			break;
		}
		}
		return true;
	}

	protected void onClick(View view, MotionEvent event) {
	}

	protected void onLongClick(View view, MotionEvent event) {
	}
}
