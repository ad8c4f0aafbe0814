/*
 * Holds one person linked to an event: database ids, contact details, a selection flag and a
 * response status. The second constructor copies name, email, response status and id from a Google
 * Calendar API EventAttendee.
 */
package com.brirotec.calendar_plus.components;

import com.google.api.services.calendar.model.EventAttendee;

import java.io.Serializable;

public class Contact implements Serializable {

    public long id;
    public long localId;
    public boolean isCreator;
    public String name;
    public String email;
    public String address;
    public String telephone;
    public boolean isSelected;
    public String responseStatus;
    public String googleId;

    public Contact() {
        // -1 for id and localId means no database row yet; Event.getAttendeeString leaves out
        // negative ids.
        this.id = -1;
        this.localId = -1;
        this.isCreator = false;
    }

    public Contact(long id, EventAttendee attendee) {
        // Runs the default constructor first so localId stays -1 and isCreator stays false.
        this();
        this.id = id;
        this.name = attendee.getDisplayName();
        this.email = attendee.getEmail();
        this.responseStatus = attendee.getResponseStatus();
        this.googleId = attendee.getId();
    }
}
