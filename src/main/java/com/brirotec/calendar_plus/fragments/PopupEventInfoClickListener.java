package com.brirotec.calendar_plus.fragments;

import android.view.View;

import com.brirotec.calendar_plus.R;

/**
 * Routes a click to one handler by the clicked view's id. Clicks on views with any other id are
 * ignored.
 */
public abstract class PopupEventInfoClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Each id is handled on its own and ends with break, so one click runs exactly one
        // handler.
        switch (v.getId()) {
            case R.id.accept_invitation:
                onAcceptInvitationClicked();
                break;
            case R.id.tentative_invitation:
                onMaybeInvitationClicked();
                break;
            case R.id.decline_invitation:
                onNoInvitationClicked();
                break;
            case R.id.attendees:
                onAttendeesClicked();
                break;
        }
    }

    /**
     * Fired when user presses on a "Attendees" button.
     */
    private void onAttendeesClicked() {

    }

    /**
     * Fired when user presses on a DECLINED invitation button.
     */
    private void onNoInvitationClicked() {

    }

    /**
     * Fired when user presses on a MAYBE button.
     */
    private void onMaybeInvitationClicked() {

    }

    /**
     * Fired when user presses on a ACCEPTED invitation button.
     */
    private void onAcceptInvitationClicked() {

    }
}
