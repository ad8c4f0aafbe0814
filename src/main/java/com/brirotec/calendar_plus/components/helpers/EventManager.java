/*
 * Keeps a list of events and looks them up by position, id or time range. The constructor copies
 * the given list and sorts it by Event's natural order, set sorts the caller's list in place and
 * keeps it, and add inserts by mDateStart. The day queries turn a date into day borders with
 * DateUtils and then scan the list in order.
 */
package com.brirotec.calendar_plus.components.helpers;

import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EventManager {
	private ArrayList<Event> events;

	public EventManager(ArrayList<Event> events) {
		if (events == null) {
			this.events = new ArrayList<Event>();
		} else {
			this.events = new ArrayList<Event>(events);
			Collections.sort(this.events);
		}
	}

	public int getCount() {
		return events.size();
	}

	/**
	 * No copy is made, so later changes to the caller's list show here, and sorting reorders the
	 * caller's list too.
	 */
	public void set(ArrayList<Event> events) {
		this.events = events;
		Collections.sort(this.events);
	}

	public ArrayList<Event> getAll() {
		return events;
	}

	public void add(Event event) {
		if (events == null) {
			events = new ArrayList<Event>();
		}
		// set in sequence
		int index = 0;
		// The new event goes before the first one whose start is not earlier. Example: starts 10,
		// 20 and 30 with a new start of 20 give index 1, before the existing 20.
		for (Event e : events) {
			if (e.mDateStart < event.mDateStart) {
				index++;
			} else {
				break;
			}
		}
		if (index >= events.size()) {
			events.add(event);
		} else {
			events.add(index, event);
		}
	}

	/**
	 * Only the first event with this id is removed.
	 */
	public void remove(long id) {
		if (events == null) {
			events = new ArrayList<Event>();
		}
		int pos = -1;
		for (int i = 0; i < events.size(); i++) {
			if (events.get(i).mId == id) {
				pos = i;
				break;
			}
		}
		if (pos >= 0) {
			events.remove(pos);
		}
	}

	public Event getByPosition(int position) {
		return events != null && position >= 0 && position < events.size() ?
				events.get(position) :
				null;
	}

	public Event getById(long id) {
		if (events != null) {
			for (Event e : events) {
				if (e.mId == id) {
					return e;
				}
			}
		}
		return null;
	}

	public ArrayList<Event> getByDay(int year, int month, int day) {
		// borders[0] and borders[1] are used as the start and end of the range.
		long borders[] = DateUtils.getDayBorders(year, month, day);
		return getByDay(borders[0], borders[1]);
	}

	public ArrayList<Event> getByDay(long time) {
		long borders[] = DateUtils.getDayBorders(time);
		return getByDay(borders[0], borders[1]);
	}

	public ArrayList<Event> getByDay(long dateStart, long dateStop) {
		ArrayList<Event> list = new ArrayList<Event>();
		// add all events
		if (events != null) {
			for (Event e : events) {
				// An event matches if it starts inside the range (at its first moment included), ends
				// strictly inside it, or spans it from before to after.
				if ((e.mDateStart >= dateStart && e.mDateStart < dateStop) ||
						(e.mDateEnd > dateStart && e.mDateEnd < dateStop) ||
						(e.mDateStart < dateStart && e.mDateEnd > dateStop)) {
					list.add(e);
				}
			}
		}

		return list;
	}
	
	public Event getFirstByDay(int year, int month, int day) {
		long borders[] = DateUtils.getDayBorders(year, month, day);
		return getFirstByDay(borders[0], borders[1]);
	}
	
	/**
	 * Returns the first event in list order that starts in [dateStart, dateStop); an event that
	 * began earlier and spans the range is not returned.
	 */
	public Event getFirstByDay(long dateStart, long dateStop) {
		if (events != null) {
			for (Event e : events) {
				if ((e.mDateStart >= dateStart && e.mDateStart < dateStop)) {
					return e;
				}
			}
		}
		return null;
	}
	
	/**
	 * Checks the window [time, time + 86399999], where 86399999 is 24*60*60*1000 - 1 ms. It
	 * returns the first match in list order.
	 */
	public Event getFirstByDay(long time) {
		if (events != null) {
			for (Event e : events) {
				// last millisecond of the day
				if (e.mDateStart >= time && e.mDateStart <= time + 86399999L) {
					return e;
				}
			}
		}
		return null;
	}
}
