/*
 * Shows the device's contacts as a searchable, alphabetically headed checklist, with the attendees
 * passed in already ticked, and turns the ticked contacts into the event's attendee list. The
 * contacts loader runs from onResume to onPause, and each finished load builds a new
 * ContactsAdapter. On save, every ticked contact gets its full info and is stored if it has no
 * database id. When an event id was passed, the ticked contacts are merged with the event's stored
 * attendees; otherwise they get fresh response statuses. The list then goes either to
 * AttendeeChooserActivity or straight back to the caller.
 */
package com.brirotec.calendar_plus.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.Attachment;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.adapters.WeeksAdapter;
import com.brirotec.calendar_plus.components.helpers.ContactsManager;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;

import java.util.ArrayList;

public class AttendeeEditActivity extends BaseActivity implements ContactsManager.ContactsLoaderListener, SearchView.OnQueryTextListener{

	public static final String EXTRA_CONTACTS_CHOISE = "extra_contact_choise";
	private ListView mList;
	/**
	 * Attendees passed in by the caller; save replaces them with the ticked contacts, which are
	 * what is sent on.
	 */
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Passed through unchanged to the next screen or back to the caller.
	 */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	private ContactsAdapter mAdapter;
	private ContactsManager contactsManager;
	private SearchView mSearchView;
	/**
	 * Stays -1 unless the caller passes "editing_event"; hasStoredEvent tests for that value.
	 */
	private long mEventId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendee_edit);
		mList = (ListView)findViewById(R.id.list);
		if(getIntent() != null){
			if(getIntent().hasExtra("extra_contacts")){
				contacts = (ArrayList<Contact>)getIntent().getSerializableExtra("extra_contacts");
			}
			if(getIntent().hasExtra("extra_attachments")){
				attachments = (ArrayList<Attachment>)getIntent().getSerializableExtra("extra_attachments");
			}
			if(getIntent().hasExtra("editing_event")){
				mEventId = getIntent().getLongExtra("editing_event", mEventId);
			}
		}
		contactsManager = new ContactsManager(this, this);
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned intent is forwarded as RESULT_OK, whatever the result code, so the
		// chooser's answer reaches this screen's caller. With no data the screen stays open.
		if(data != null){
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Started on every resume and stopped on every pause, so the list is rebuilt each time the
		// screen comes back.
		contactsManager.loadContacts();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		contactsManager.finishLoader();
	}

	@Override
	public void onLoadFinished(ArrayList<Contact> contacts) {
		// Ticks a loaded contact when its trimmed name equals the trimmed name of any passed
		// attendee. Once ticked it stays ticked for the remaining comparisons. A pair that throws,
		// such as one with a null name, is printed and skipped.
		if(contacts != null){
			for(Contact loaded : contacts){
				for(Contact passed : this.contacts){
					try {
						if(loaded.name.trim().equals(passed.name.trim())){
							loaded.isSelected = true;
						} else if(!loaded.isSelected){
							loaded.isSelected = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// A null list still gives an adapter, because set turns null into an empty list. The new
		// adapter's filter starts empty, so every contact is shown again.
		mAdapter = new ContactsAdapter(this, contacts);
		mList.setAdapter(mAdapter);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		getActionBar().setTitle(R.string.app_actionbar_attendees);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		MenuItem item = menu.findItem(R.id.menu_search);
		mSearchView = (SearchView) item.getActionView();
		mSearchView.setOnQueryTextListener(this);

		// From Ice Cream Sandwich on, collapsing the search action clears the filter; older
		// versions clear it when the SearchView closes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					if(mAdapter != null) mAdapter.setFilter("");
					return true;
				}
			});
		} else {
			mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

				@Override
				public boolean onClose() {
					if(mAdapter != null) mAdapter.setFilter("");
					return true;
				}
			});
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
		// The search item is consumed here with true, and every other item goes to the base class.
		case R.id.menu_search:
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void save() {
		// Before the first load has finished nothing can be chosen, so the screen just closes.
		if(mAdapter == null){
			finish();
			return;
		}
		// getSelectedItems scans the full list, so contacts ticked and then hidden by a search are
		// included.
		contacts = mAdapter.getSelectedItems();
		if(contacts == null){
			finish();
		} else {
			for(Contact contact : contacts){
				// A contact with an id below zero is not yet in the database; it is stored, and
				// the returned id is kept on the contact.
				contactsManager.getFullInfo(contact);
				if(contact.id < 0){
					contact.id = DBMethods.insertOrUpdateContact(Database.getInstance(this), contact);
				}
			}
			
			// Loaded even when mEventId is -1; the result is only used when hasStoredEvent is
			// true.
			ArrayList <Contact> eventAttendees = DBMethods.
					getAttendeesForEvent(getApplicationContext(),
							Database.getInstance(getApplicationContext()), 
							mEventId);
			
			Log.d("qwqw", "Event id: " + mEventId);
			Intent i;
			if(hasStoredEvent()) {
				addNewAttendees(eventAttendees);
			} else {
				clearNewAttendeeStatus();
			}
			
			// Without a "result" extra the list goes on to AttendeeChooserActivity, and
			// onActivityResult forwards what it returns. With the extra it goes straight back to
			// the caller.
			if(!getIntent().hasExtra("result")){
				i = new Intent(this, AttendeeChooserActivity.class);
				i.putExtra("extra_contacts", contacts);
				i.putExtra("extra_attachments", attachments);
				i.putExtra("extra_modify", getIntent().getBooleanExtra("extra_modify", false));
				// The flag is forwarded as true whenever it is present, whatever value it had.
				if(getIntent().hasExtra("extra_can_invite")){
					i.putExtra("extra_can_invite", true);
				}
				startActivityForResult(i, 0);
			} else {
				i = new Intent();
				i.putExtra("extra_contacts", contacts);
				i.putExtra("extra_attachments", attachments);
				i.putExtra("extra_modify", getIntent().getBooleanExtra("extra_modify", false));
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}

	private boolean hasStoredEvent() {
		return mEventId != -1;
	}

	private void clearNewAttendeeStatus() {
		for (Contact contact: contacts) {
			// The contact whose email equals the account email gets "accepted"; every other
			// contact gets "needsAction".
			if (contact.email != null && contact.email.equals(WeeksAdapter.getAccountEmail())) {
				contact.responseStatus = "accepted";
			} else {
				contact.responseStatus = "needsAction";
			}
		}
	} 

	/**
	 * Selected contacts whose email matches a stored attendee of the event are dropped, and the
	 * stored attendee records are appended instead. Existing attendees therefore keep their stored
	 * response status. Only the newly added contacts get needsAction. A stored attendee whose row
	 * was unchecked (rows are checked by name, see onLoadFinished) is left out first, and loses its
	 * status row at once, as a removal in AttendeeChooserActivity does.
	 */
	private void addNewAttendees(ArrayList <Contact> eventAttendees) {
		// mData is the full, unfiltered list, so rows hidden by the current search still count
		// when deciding which stored attendees were unticked.
		for (Contact shown: mAdapter.mData) {
			// Walks backwards, so removing an entry never shifts an entry that is still to be
			// visited.
			for (int i = eventAttendees.size() - 1; i >= 0; i--) {
				Contact eventAttendee = eventAttendees.get(i);
				if (!shown.isSelected && shown.name != null && eventAttendee.name != null
						&& shown.name.trim().equals(eventAttendee.name.trim())) {
					DBMethods.deleteAttendeeStatus(Database.getInstance(this), eventAttendee.id, mEventId);
					eventAttendees.remove(i);
				}
			}
		}
		for (Contact eventAttendee: eventAttendees) {
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = contacts.get(i);
				// Matched by email only, so a selected contact with a null email is never matched
				// and stays as a new attendee.
				if (contact.email != null && contact.email.equals(eventAttendee.email)) {
					contacts.remove(i);
				}
			}
		}
		
		for (Contact contact: contacts) {
			contact.responseStatus = "needsAction";
		}
		
		// Stored attendees come after the new ones, with their records and statuses as loaded.
		contacts.addAll(eventAttendees);
	}
	
	private class ContactsAdapter extends BaseAdapter{
		
		private final int LAYOUT = R.layout.activity_attendee_edit_item;

		/**
		 * The full list; mFilteredData is what the rows show. They are the same list while the
		 * filter is empty.
		 */
		private ArrayList<Contact> mData;
		private ArrayList<Contact> mFilteredData;

		private NameFilter filter = new NameFilter();

		private LayoutInflater inflater;
		private ArrayList<Long> mSelectedIds;
		
		private ContactsAdapter(Context context, ArrayList<Contact> data) {
			super();
			set(data);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// getItem returns null for a position outside the filtered list.
			final Contact item = getItem(position);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(LAYOUT, parent, false);
				convertView.setTag(holder);

				holder.header = (TextView) convertView.findViewById(R.id.attendee_edit_header);
				holder.text = (TextView) convertView.findViewById(R.id.attendee_edit_name);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.attendee_edit_checkbox);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A header shows on the first row and on each row whose first letter differs from the
			// row above. For "Alex", "Anna", "Ben" the headers are "A" on row 0 and "B" on row 2.
			if(isHeaderEnabled(position)){
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setText(String.valueOf(getHeaderTitle(position)));
			} else {
				holder.header.setVisibility(View.GONE);
			}
			holder.text.setText(item.name);
			holder.checkbox.setChecked(item.isSelected);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag lives on the Contact itself, so a tick survives filtering and is
					// read by getSelectedItems. notifyDataSetChanged redraws the checkbox.
					item.isSelected = !item.isSelected;
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		public void set(ArrayList<Contact> data) {
			if (data == null) {
				mData = new ArrayList<Contact>();
			} else {
				mData = data;
			}
			// Reapplies the last search text, so replacing the data keeps the current filter.
			setFilter(filter.current);
		}

		@Override
		public int getCount() {
			return mFilteredData == null ? 0 : mFilteredData.size();
		}

		@Override
		public Contact getItem(int position) {
			return (mFilteredData != null && position >= 0 && position < mFilteredData.size()) ?
							mFilteredData.get(position) : null;
		}

		/**
		 * Returns character 0 for an out-of-range position or a missing or empty name.
		 */
		public char getHeaderTitle(int position) {
			char result = 0;
			Contact contact = getItem(position);
			if(contact != null) {
				String name = contact.name;
				if(name != null && name.length() > 0){
					// Compared as written, so "anna" and "Alex" start different header groups.
					result = name.charAt(0);
				}
			}
			return result;
		}
		
		public boolean isHeaderEnabled(int position) {
			return position == 0 || getHeaderTitle(position) != getHeaderTitle(position - 1);
		}

		@Override
		public long getItemId(int position) {
			Contact item = getItem(position);
			// The database id when it is zero or above, otherwise localId; 0 when there is no item
			// at that position.
			return item != null ? item.id < 0 ? item.localId : item.id : 0;
		}

		public ArrayList<Contact> getSelectedItems() {
			ArrayList<Contact> result = new ArrayList<Contact>();
			for(Contact contact : mData) {
				if(contact.isSelected) {
					result.add(contact);
				}
			}
			return result;
		}

		private class ViewHolder{
			TextView header;
			TextView text;
			CheckBox checkbox;
		}

		public void setFilter(String newText) {
			mFilteredData = filter.filter(mData, newText);
			notifyDataSetChanged();
		}
		
		// for search contacts
		private class NameFilter {

			private String current = "";

			/**
			 * Filtering is a case-insensitive substring match on name or email: "ann" keeps
			 * "Planner". A null or empty text returns the given list itself, not a copy.
			 */
			public ArrayList<Contact> filter(ArrayList<Contact> data, String filter) {
				final ArrayList<Contact> filtered;
				if (filter != null && filter.length() > 0) {
					// Kept in lower case so set can reapply the same filter later.
					current = filter.toLowerCase();
					filtered = new ArrayList<Contact>();
					for (Contact e : data) {
						if (stringContains(e.name, current) ||
								stringContains(e.email, current)) {
							filtered.add(e);
						}
					}
				} else {
					current = "";
					filtered = data;
				}
				return filtered;
			}

			private boolean stringContains(String src, String sub) {
				// A null name or email never matches.
				return src == null || sub == null ? false : src.toLowerCase().contains(sub);
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves the submit to the SearchView's default handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filters on every change of text; changes before the first load are ignored.
		if(mAdapter != null) mAdapter.setFilter(newText);
		return true;
	}
}
