/*
 * Shows the attendees of one stored event in a list and lets the user remove them. onCreate loads
 * the event named by the "editing_event" extra through getEvent. The inner adapter then reads that
 * event's attendee list directly for its count, items and rows, so the list and the adapter share
 * that one list. A delete tap removes the attendee from the list, deletes its status row, writes
 * the new attendee string and an unsynced flag to the events table, and then refreshes the
 * adapter.
 */
package com.brirotec.calendar_plus.activities;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;

public class EventAttendeesActivity extends BaseActivity {

    private Event mEvent;
    private AttendeeAdapter attendeeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_attendee);
        // mEvent must be set before the adapter is attached below, since getCount reads
        // mEvent.mAttendees as soon as the list asks for rows.
        mEvent = getEvent();
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(attendeeAdapter = new AttendeeAdapter());
    }

    public Event getEvent() {
        if (getIntent() != null && getIntent().hasExtra("editing_event")) {
            // A missing id falls back to -1L; isNew is set to false so the loaded event is handled
            // as an existing one.
            mEvent = DBMethods.getEventById(this, getIntent().getLongExtra("editing_event", -1L));
            mEvent.isNew = false;
        }
        return mEvent;
    }

    private class AttendeeAdapter extends BaseAdapter {

        public AttendeeAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mEvent.mAttendees.size();
        }

        @Override
        public Object getItem(int position) {
            return mEvent.mAttendees.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position itself, not the contact's id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContactViewHolder holder;
            if (convertView == null) {
                holder = new ContactViewHolder();
                // Inflating with the parent but without attaching gives the row the parent's
                // layout params; the ListView adds the row itself.
                convertView = getLayoutInflater().inflate(R.layout.event_attendee_item, parent, false);
                convertView.setTag(holder);
                holder.name = (TextView) convertView.findViewById(R.id.contact_name);
                holder.email = (TextView) convertView.findViewById(R.id.contact_email);
                holder.address = (TextView) convertView.findViewById(R.id.contact_address);
                holder.phone = (TextView) convertView.findViewById(R.id.contact_phone);
                holder.responseStatus = (TextView) convertView.findViewById(R.id.attendee_response_status);
                holder.delete = (TextView) convertView.findViewById(R.id.delete_contact);
                holder.name.setSelected(true);
            } else holder = (ContactViewHolder) convertView.getTag();

            final Contact item = (Contact) getItem(position);
            // Concatenating with "" always yields a String, so a null name shows as the text
            // "null".
            holder.name.setText(item.name + "");
            holder.email.setText(item.email);
            holder.address.setText(item.address);
            holder.phone.setText(item.telephone);
            holder.responseStatus.setText(getSimpleStatus(item.responseStatus));
            // The delete control is hidden only when the event can't be modified and the user is
            // not its creator; INVISIBLE keeps its space so rows stay aligned.
            if ((!mEvent.canModifyEvent && !mEvent.isCreator)) {
                holder.delete.setVisibility(View.INVISIBLE);
            } else {
                holder.delete.setVisibility(View.VISIBLE);
                // A new listener is set on every bind, so a recycled row always removes the
                // position it now shows.
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This removes by the position captured at bind time. Notifying the
                        // adapter rebinds the rows, so their positions line up with the list
                        // again. The removal is stored at once, as AttendeeChooserActivity
                        // stores it, and the event is marked for the next sync.
                        mEvent.mAttendees.remove(position);
                        Database db = Database.getInstance(EventAttendeesActivity.this);
                        DBMethods.deleteAttendeeStatus(db, item.id, mEvent.mId);
                        ContentValues cv = new ContentValues();
                        // The string is built from the list after the removal, so it holds only
                        // the remaining attendees.
                        cv.put("event_attendee_ids", Event.getAttendeeString(mEvent.mAttendees));
                        cv.put("event_google_synced", 0);
                        db.update("table_events", "event_id=?", new String[]{String.valueOf(mEvent.mId)}, cv);
                        attendeeAdapter.notifyDataSetChanged();
                    }
                });
            }
            return convertView;
        }

        private final String getSimpleStatus(String responseStatus) {
            // Maps the stored status to a short label: "accepted" gives "yes", "declined" gives
            // "no" and "tentative" gives "maybe". Null or any other value, "needsAction" or
            // "Accepted" for example, gives "" because the match is exact and case-sensitive.
            return responseStatus == null ? "" : responseStatus.equals("accepted") ? "yes" : responseStatus.equals("declined") ? "no" : responseStatus.equals("tentative") ? "maybe" : "";
        }

        private class ContactViewHolder {
            /**
             * Holds the row's views, looked up once when the row is inflated, so rebinding a
             * recycled row needs no findViewById.
             */
            TextView name, email, address, phone, delete, responseStatus;
        }
    }
}
