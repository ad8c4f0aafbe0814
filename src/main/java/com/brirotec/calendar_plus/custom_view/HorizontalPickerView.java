/*
 * Draws a horizontally scrolling strip of adapter views with the centred slot highlighted, and
 * settles on one index as the chosen item. Touches pass through dispatchTouchEvent to a
 * GestureDetector, whose callbacks move mCurrentX directly or through the Scroller. Each onDraw
 * reads the Scroller, fills an off-screen LinearLayout with the visible items, and draws it
 * shifted by the part-item offset. It then animates toward the pending or centred index and
 * reports that index to the listener once the strip is aligned. onMeasure must run before drawing,
 * because it sets childWidth, maxVisible and the selection rectangle from the adapter's item 0.
 */
package com.brirotec.calendar_plus.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.brirotec.calendar_plus.R;

/**
 * Custom date selector widget class
 * */
public class HorizontalPickerView extends View {
	public interface OnItemSelectListener {
		public void onItemSelected(int position);
	}

	/**
	 * getView is called for each index from one before the first visible slot onward, which
	 * includes -1 at the start, so implementations must accept any int.
	 */
	public interface PickerAdapter {
		// starting selection will use this number as selecting item
		public int getInitial();

		// this item will be rendered as date selection widget
		public View getView(int position);
	}

	private OnItemSelectListener listener;
	protected PickerAdapter mAdapter;
	private GestureDetector mGesture;
	protected Scroller mScroller;
	/**
	 * Pixel offset of the view's left edge within the strip, where item i spans i*childWidth to
	 * (i+1)*childWidth.
	 */
	protected int mCurrentX;
	LinearLayout.LayoutParams childParams;
	private float childWidth = 0;
	private float childHeight = 0;

	// Constructor
	public HorizontalPickerView(Context context) {
		super(context);
		initView();
	}

	// Constructor
	public HorizontalPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Initialize View object
	 * */
	private synchronized void initView() {
		// reset also runs this, so a new adapter starts at offset 0 with a fresh Scroller,
		// detector and layout.
		mCurrentX = 0;
		mScroller = new Scroller(getContext());
		mGesture = new GestureDetector(getContext(), mOnGesture);
		mLayout = new LinearLayout(getContext());
	}

	public PickerAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(PickerAdapter adapter) {
		this.mAdapter = adapter;
		// getInitial is called on the adapter here, so a null adapter throws.
		this.mCurrentSelection = mAdapter.getInitial();
		// Pending like a selectItem target, so the first draw centres it and does not take the
		// item that happens to be centred at offset 0.
		this.userSelected = mCurrentSelection;
		reset();
	}

	public void selectItem(int item) {
		userSelected = item;
		invalidate();
	}

	public int getSelectedItem() {
		return mCurrentSelection;
	}

	public void setItemSelectedListener(OnItemSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Method called to reset View
	 * */
	private synchronized void reset() {
		initView();
		requestLayout();
	}

	private int maxVisible = 0;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getAdapter() != null) {
			View firstItem = getAdapter().getView(0);
			if (firstItem != null) {
				// Measured with unspecified specs so item 0 reports its natural size, which then
				// sizes every slot; the view keeps the given width and takes the item's height.
				firstItem.measure(0, 0);
				int width = MeasureSpec.getSize(widthMeasureSpec);
				setMeasuredDimension(width, firstItem.getMeasuredHeight());
				childHeight = firstItem.getMeasuredHeight();
				childWidth = firstItem.getMeasuredWidth() + mWidthFix;
				childParams = new LinearLayout.LayoutParams((int) childWidth,
						(int) childHeight);
				childParams.gravity = Gravity.CENTER;
				// One more than the whole slots that fit, e.g. 500 / 100 + 1 = 6, so a partly
				// shown slot is still covered.
				maxVisible = (int) (width / childWidth + 1);
				selectedPaint.setColor(getResources().getColor(
						R.color.datepicker_selection_color));
				selectionRect.top = 1;
				selectionRect.bottom = (int) childHeight;
				// Centred slot: width 500 and childWidth 100 give left 200 and right 300.
				selectionRect.left = (int) ((width - childWidth) / 2);
				selectionRect.right = (int) (selectionRect.left + childWidth);

				return;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int lastPosition = Integer.MIN_VALUE;
	/**
	 * Integer.MAX_VALUE means no tap, selectItem or initial target is pending; otherwise it holds
	 * the index to centre on.
	 */
	private int userSelected = Integer.MAX_VALUE;
	private int mCurrentSelection = 0;
	private Paint selectedPaint = new Paint();
	private Rect selectionRect = new Rect();
	private LinearLayout mLayout;
	private int mWidthFix = 40;

	public void setWidthFix(int width) {
		mWidthFix = width;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getAdapter() != null) {
			if (mScroller.computeScrollOffset()) {
				mCurrentX = mScroller.getCurrX();
			}
			// Example: childWidth 100 and mCurrentX 250 give position 2 and shiftX -50.
			int position = (int) (mCurrentX / childWidth);
			// Lets calculate offset
			float shiftX = (-mCurrentX % childWidth);
			if (lastPosition != position) {
				mLayout.removeAllViews();
				// Builds maxVisible + 2 items, starting one before position, so the strip still
				// covers the view after being shifted left.
				for (int i = position - 1; i < maxVisible + position + 1; i++) {
					// lets sync view with the data
					View v = getAdapter().getView(i);
					// a pending user selection takes precedence over the centered item
					if (userSelected == Integer.MAX_VALUE) {
						v.setSelected(isCenter(i));
						if (v.isSelected()) {
							mCurrentSelection = i;
						}
					} else {
						// mCurrentSelection follows the pending target, so the later snap does not
						// fall back to whichever item is centred.
						v.setSelected(userSelected == i);
						mCurrentSelection = userSelected;
					}
					mLayout.addView(v, childParams);
				}
				mLayout.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
				mLayout.layout(0, 0, getWidth(), getHeight());
			}
			// Draw selection
			canvas.drawRect(selectionRect, selectedPaint);

			// Draw list on canvas at required position which is on left
			canvas.save();
			// The extra -childWidth is there because the first built item is position - 1; in the
			// example, item 1 lands at -150 and item 2 at -50.
			canvas.translate(shiftX - childWidth, 0);
			mLayout.draw(canvas);
			canvas.restore();
			// Redraw if we have not reached target
			if (!mScroller.isFinished() || isInTouch) {
				invalidate();
			} else {
				if (userSelected != Integer.MAX_VALUE) {
					// Offset that centres an item: index 5 with width 500 and childWidth 100 gives
					// 300.
					float target = userSelected * childWidth
							- (getWidth() - childWidth) / 2;
					// Within one pixel the pending target counts as reached and is cleared, and a
					// later frame snaps and reports.
					if (Math.abs(mCurrentX - target) < 1) {
						userSelected = Integer.MAX_VALUE;
					} else {
						scrollTo((int) target);
					}
					invalidate();
				} else {
					float target = mCurrentSelection * childWidth
							- (getWidth() - childWidth) / 2;
					if (Math.abs(mCurrentX - target) > 1) {
						scrollTo((int) target);
						invalidate();
					} else {
						// Reached only when nothing is pending and the strip is aligned on
						// mCurrentSelection.
						if (listener != null) {
							listener.onItemSelected(mCurrentSelection);
						}
						userSelected = Integer.MAX_VALUE;
					}
				}
			}
		}
	}

	private boolean isCenter(int position) {
		float itemStart = position * childWidth;
		// Centre slot in strip coordinates: width 500, childWidth 100 and mCurrentX 300 give 450
		// to 550, so item 5 (starting at 500) matches; an item starting exactly on either edge
		// does not.
		float centerStart = getWidth() / 2 + mCurrentX - childWidth;
		float centerEnd = centerStart + childWidth;
		return itemStart > centerStart && itemStart < centerEnd;
	}

	/**
	 * Scroll to the required location
	 * */
	public synchronized void scrollTo(int x) {
		// Animates by the difference from the current offset; onDraw pulls each position from the
		// Scroller.
		mScroller.startScroll(mCurrentX, 0, x - mCurrentX, 0);
		invalidate();
	}

	boolean isInTouch = false;

	// intercept touch event to dispatch it accordingly
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isInTouch = false;
			break;
		case MotionEvent.ACTION_DOWN:
			isInTouch = true;
		}
		return mGesture.onTouchEvent(ev);
	}

	protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// scroller responsible to animate view
		synchronized (HorizontalPickerView.this) {
			// Velocity is negated because moving the finger left must increase mCurrentX, and the
			// fling is limited to one view width either way.
			mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, mCurrentX
					- getWidth(), mCurrentX + getWidth(), 0, 0);
		}
		invalidate();
		return true;
	}

	protected boolean onDown(MotionEvent e) {
		// A new touch drops any pending target and stops the animation, so the drag starts from
		// where the strip is.
		userSelected = Integer.MAX_VALUE;
		mScroller.forceFinished(true);
		return true;
	}

	// recognize touch
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			synchronized (HorizontalPickerView.this) {
				// distanceX is the previous x minus the current x, so dragging left adds to the
				// offset.
				mCurrentX += (int) distanceX;
			}
			invalidate();
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return HorizontalPickerView.this.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return HorizontalPickerView.this.onFling(e1, e2, velocityX,
					velocityY);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			float x = e.getX();
			// Tap in strip coordinates: mCurrentX 300 and a tap at x 260 give floor(5.6) = 5.
			int pos = (int) Math.floor((mCurrentX + x) / childWidth);
			userSelected = pos;
			invalidate();
			return true;
		}

	};

}
