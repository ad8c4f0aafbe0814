package com.brirotec.calendar_plus.custom_view;

import com.brirotec.calendar_plus.components.Event;

/**
 * This interface defines the methods that all the ScrollableFragments must utilise.
 * The scrolling mechanism uses these to provide the communication with each fragment.
 */
public interface IScrollableFragment {
	/**
	 * Get the current scroll value
	 * @return The current scroll value
	 */
	int getScrollPosition();
	/**
	 * This represents the scrollable height of the fragment
	 * @return The maximum scroll height
	 */
	int getScrollMaximum();
	/**
	 * This is the total height of the fragment;
	 * @return The total height of the fragment
	 */
	int getTotalHeight();
	/**
	 * Scroll the ScrollableFragment by a specific value.
	 * The implementer should then perform the scroll operation.
	 * @param delta The amount to scroll by
	 */
	void scrollBy(int delta);
	/**
	 * Notify the implementation of a change.
	 */
	void notifyChange();
	/**
	 * Informs the implementation that an event has been placed so it can be drawn.
	 * @param event The placed event
	 * @param col The x level the event was placed at
	 * @param y The y level the event was placed at
	 * @param height The height of the drawn event
	 */
	void onEventPlaced(Event event, int col, int y, int height);
}
