package com.brirotec.calendar_plus.utils;

import android.view.View;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.components.Event;

public final class PopupUtil {
	
	public static void setInvitationBarVisibility(Event event, View mView) {
		// The controls are hidden only for an empty attendee list; a null list leaves them as they
		// are. INVISIBLE keeps their layout space.
		if (event.mAttendees != null && event.mAttendees.size() == 0) {
			mView.findViewById(R.id.email).setVisibility(View.INVISIBLE);	
			mView.findViewById(R.id.accept_invitation).setVisibility(View.INVISIBLE);
			mView.findViewById(R.id.tentative_invitation).setVisibility(View.INVISIBLE);
			mView.findViewById(R.id.decline_invitation).setVisibility(View.INVISIBLE);
			mView.findViewById(R.id.attendees).setVisibility(View.INVISIBLE);
		}
	}
}
