/*
 * Collects attendee contacts from the app's table_attendies and the phone's contacts provider, and
 * fills in their details. loadContacts cancels any running ContactsLoader and starts another,
 * which in the background reads both sources, merges them on the phone contact id, keeps one
 * contact per name and sorts by name. Its onPostExecute hands the list to onLoadFinished, which
 * stores it and tells the listener. getFullInfo fills in the address, telephone and email of one
 * contact on the calling thread, from the table or from the provider depending on the sign of its
 * id.
 */
package com.brirotec.calendar_plus.components.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.storage.database.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ContactsManager {
	private Context context;
	private ArrayList<Contact> mContacts;
	private ContactsLoader mLoader;
	private ContactsLoaderListener mListener;
	
	public ContactsManager(Context context, ContactsLoaderListener listener) {
		this.context = context;
		this.mListener = listener;
	}
	
	/**
	 * doInBackground checks for cancellation between steps and returns null, and onPostExecute
	 * drops a null result, so a cancelled load does not reach the listener.
	 */
	public void finishLoader() {
		if (mLoader != null) {
			mLoader.cancel(true);
			mLoader = null;
		}
	}
	
	public void loadContacts() {
		finishLoader();
		mLoader = new ContactsLoader(context);
		mLoader.execute();
	}
	
	/**
	 * A negative id sends the lookup to the phone provider by localId; any other id reads the
	 * attendee row with that id.
	 */
	public void getFullInfo(Contact contact) {
		if (contact != null) {
			if (contact.id < 0) {
				getPhonesFullContact(contact);
			} else {
				getLocalFullContact(contact);
			}
		}
	}
	
	private void getLocalFullContact(Contact contact) {
		Database database = Database.getInstance(context);
		Cursor cursor = database.query("table_attendies", new String[]{"attendee_address", "attendee_telephone", "attendee_mail"}, "attendee_id=" + contact.id);
		// If several rows match, the last row's values are kept.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				contact.address = cursor.getString(0);
				contact.telephone = cursor.getString(1);
				contact.email = cursor.getString(2);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	private void getPhonesFullContact(Contact contact) {
		// A negative localId leaves the contact untouched.
		if (contact.localId >= 0) {
			ContentResolver resolver = context.getContentResolver();
			Cursor cur = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
					null, 
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contact.localId, 
					null, 
					null);

			if (cur != null && cur.moveToFirst()) {
				do {
					String email = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					// The first email row that is non-empty and holds an @ is kept and ends the
					// loop; if email was already set on entry, only the first row is examined.
					if (!email.equalsIgnoreCase("") && email.contains("@")) { // check for correct email
						contact.email = email;
					}
				} while (cur.moveToNext() && contact.email == null);
			}
			if (cur != null) {
				cur.close();
			}

			cur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contact.localId, // all phones of this contact 
					null, 
					null);

			if (cur != null && cur.moveToFirst()) {
				do {
					String phone = cur.getString(0);
					// Same rule for telephone: the first non-empty number ends the loop.
					if (phone != null && phone.length() > 0) {
						contact.telephone = phone;
					}
				} while (cur.moveToNext() && contact.telephone == null);
			}
			if (cur != null) {
				cur.close();
			}

			cur = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, 
					new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS}, 
					ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + contact.localId, // all addresses of this contact 
					null, 
					null);

			if (cur != null && cur.moveToFirst()) {
				do {
					String address = cur.getString(0);
					// Same rule for the formatted postal address.
					if (address != null && address.length() > 0) {
						contact.address = address;
					}
				} while (cur.moveToNext() && contact.address == null);
			}
			if (cur != null) {
				cur.close();
			}
		}
	}

	private void onLoadFinished(ArrayList<Contact> result) {
 		mContacts = result;
		if (mListener != null) {
			mListener.onLoadFinished(result);
		}
		// Clearing mLoader here keeps finishLoader from cancelling a task that has already
		// delivered its result.
		mLoader = null;
	}

	public static void sortByName(ArrayList<Contact> contacts) {
		// sort contacts by name
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact lhs, Contact rhs) {
				// Names compare ignoring case; a null name on either side throws, and the caught
				// exception leaves the result at -1.
				int result = -1;
				try {
					result = lhs.name.compareToIgnoreCase(rhs.name);
				} catch (NullPointerException ex) {
					ex.printStackTrace();
				}
				return result;
			}
		});
	}

	/**
	 * For each phone contact, a database contact with the same localId takes its place and is
	 * removed from list1, so it matches only once; unmatched database contacts go last. Example:
	 * list1 {A local 5, B local 9} and list2 {P5, P7} give {A, P7, B}. list1 is changed in place.
	 */
	private static ArrayList<Contact> mergeContacts(ArrayList<Contact> list1, ArrayList<Contact> list2) {
		ArrayList<Contact> result = new ArrayList<Contact>();
		int index;
		for (Contact item : list2) {
			index = -1;
			// find in list1 contact with same id in phone
			for (int i = 0; i < list1.size(); i++) {
				Contact databaseContact = list1.get(i);
				if (databaseContact.localId == item.localId) {
					index = i;
					result.add(databaseContact);
					break;
				}
			}
			if (index < 0) {
				result.add(item);
			} else {
				list1.remove(index);
			}
		}
		result.addAll(list1);

		return result;
	}

	public static ArrayList<Contact> getDatabaseContacts(Context context) {
		ArrayList<Contact> result = new ArrayList<Contact>();
		
		Contact contact;
		Cursor cur = getDatabaseContactsCursor(context);
		if (cur != null && cur.moveToFirst()) {
			do {
				contact = new Contact();
				// Indices follow the projection order in getDatabaseContactsCursor: id, contacts
				// id, name, response status.
				contact.id = cur.getLong(0);
				contact.localId = cur.getLong(1);
				contact.name = cur.getString(2);
				contact.responseStatus = cur.getString(3);
				result.add(contact);
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}
		
		return result;
	}

	private static ArrayList<Contact> getContacts(Context context) {
		ArrayList<Contact> result = new ArrayList<Contact>();
		
		Contact contact;
		Cursor cur = getContactsCursor(context);
		if (cur != null && cur.moveToFirst()) {
			do {
				contact = new Contact();
				// Indices follow getContactsCursor's projection: _ID, then display name.
				contact.localId = cur.getLong(0);
				contact.name = cur.getString(1);
				result.add(contact);
			} while (cur.moveToNext());
		}
		if (cur != null) {
			cur.close();
		}

		return result;
	}
	
	private static Cursor getDatabaseContactsCursor(Context context) {
		Database database = Database.getInstance(context);
		String[] projection = { "attendee_id", "attendee_contacts_id", "attendee_name", "attendee_response_status"};
		String sort = "attendee_id";
		return database.query("table_attendies", projection, 
				null, // all
				null, 
				null,
				null, 
				sort,
				null);
	}

	private static Cursor getContactsCursor(Context context) {
		// column names in contacts
		final String columnId = ContactsContract.Contacts._ID;
		final String columnName = ContactsContract.Contacts.DISPLAY_NAME;
		// select contacts
		final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = { columnId, columnName };
		// Only contacts in a visible group are returned, ordered by _ID.
		String inVisibleGroup = "in_visible_group = '1'";
		String[] where = null;
		String sort = columnId; // order by
		// get all contacts
		ContentResolver resolver = context.getContentResolver();
		return resolver.query( 
				CONTENT_URI, 
				projection, 
				inVisibleGroup,
				where, 
				sort);
	}

	public interface ContactsLoaderListener {
		public void onLoadFinished(ArrayList<Contact> contacts);
	}

	private class ContactsLoader extends AsyncTask<Void, Void, ArrayList<Contact>> {
		private final Context mContext;
		private boolean wasCancelled;

		private ContactsLoader(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected ArrayList<Contact> doInBackground(Void... params) {
			ArrayList<Contact> result = null;
			ArrayList<Contact> database = getDatabaseContacts(mContext);
			// Each stage checks for cancellation, so a cancelled load stops early and returns
			// null.
			if (!wasCancelled()) {
				result = getContacts(mContext);
				if (!wasCancelled()) {
					result = mergeContacts(database, result);
					// remove contacts with the same name
					if (!wasCancelled()) {
						// With name as the key, a later contact with the same name replaces an
						// earlier one; HashMap order is arbitrary, which is why the list is sorted
						// afterwards.
						HashMap<String, Contact> map = new HashMap<String, Contact>();
						for (Contact contact : result) {
							map.put(contact.name, contact);
						}
						result = new ArrayList<Contact>(map.values());
						
						sortByName(result);
						if (wasCancelled()) {
							result = null;
						}
					} else {
						result = null;
					}
				} else {
					result = null;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Contact> result) {
			if (result != null) {
				onLoadFinished(result);
			}
		}

		@Override
		protected void onCancelled() {
			wasCancelled = true;
			super.onCancelled();
		}

		/**
		 * Also reads isCancelled, so the background thread sees a cancel request before
		 * onCancelled runs.
		 */
		public boolean wasCancelled() {
			return wasCancelled || isCancelled();
		}
	}
}
