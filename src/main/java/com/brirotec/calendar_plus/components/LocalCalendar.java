package com.brirotec.calendar_plus.components;

import java.io.Serializable;

/**
 * A row of table_calendars. An id of -1 means a calendar not stored yet; a null googleId means a
 * local calendar.
 */
public class LocalCalendar implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id = -1;
	public String title;
	public int color;
	public String googleId;
	public boolean isPrimary;

	public LocalCalendar() {
	}

	public LocalCalendar(long id, String title, int color) {
		this.id = id;
		this.title = title;
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	// Calendars are loaded without their selected column, so none is selected.
	public boolean isSelected() {
		return false;
	}
}
