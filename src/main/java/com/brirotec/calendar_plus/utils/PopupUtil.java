/*
 * Hides the email, invite-response and attendee views in an event popup when the event has an
 * empty attendee list.
 */
package com.brirotec.calendar_plus.utils;

import android.view.View;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.components.Event;

public final class PopupUtil {
	
	public static void setInvitationBarVisibility(Event event, View view) {
		// A null attendee list fails the first test, so the views keep whatever visibility they
		// already had; INVISIBLE keeps their layout space.
		if (event.mAttendees != null && event.mAttendees.size() == 0) {
			view.findViewById(R.id.email).setVisibility(View.INVISIBLE);	
			view.findViewById(R.id.accept_invitation).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tentative_invitation).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.decline_invitation).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.attendees).setVisibility(View.INVISIBLE);
		}
	}
}
