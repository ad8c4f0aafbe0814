/*
 * Reads the event id, both lists and the rights flags from the start intent, then either hands a
 * guest with view-only rights to EventAttendeesActivity or builds the guest list and attachment
 * rows. The add and delete handlers and onActivityResult change mContacts and mAttachments in
 * place and set mChanged. finish() packs both lists into the result and, only for a popup start
 * with changes on a stored event, writes them through saveEvent. Picked files get their attachment
 * row and removed guests lose their status row before finish runs, so the database moves even if
 * nothing is saved later.
 */
package com.brirotec.calendar_plus.activities;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotec.calendar_plus.R;
import com.brirotec.calendar_plus.activities.primary.BaseActivity;
import com.brirotec.calendar_plus.components.Attachment;
import com.brirotec.calendar_plus.components.Contact;
import com.brirotec.calendar_plus.components.Event;
import com.brirotec.calendar_plus.storage.database.DBMethods;
import com.brirotec.calendar_plus.storage.database.Database;
import com.brirotec.calendar_plus.utils.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows an event's attendees and attachments. Attendees are added through AttendeeEditActivity,
 * files through a content picker (each picked file gets its table_attachments row at once). On
 * closing it returns extra_contacts and extra_attachments; opened from a popup (extra_add_contacts
 * present), where no screen takes that result, it stores them for the editing_event itself.
 */
public class AttendeeChooserActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult tells apart: contacts come back from
	 * AttendeeEditActivity, files from the system chooser.
	 */
	private static final int REQUEST_CONTACTS = 0;
	private static final int REQUEST_FILE = 1;

	/**
	 * Both lists start empty so that a start without the extras still gives the adapter,
	 * fillAttachments and finish a list to work on; the intent's lists or a picker result replace
	 * them wholesale.
	 */
	private ArrayList<Contact> mContacts = new ArrayList<Contact>();
	private ArrayList<Attachment> mAttachments = new ArrayList<Attachment>();
	/**
	 * -1 means no stored event: removals then touch no status row and finish saves nothing.
	 */
	private long mEventId = -1;
	private boolean mModify;
	/**
	 * Only the presence of extra_add_contacts counts here, not its value.
	 */
	private boolean mFromPopup;
	/**
	 * Set by any add or remove; without it the popup save in finish is skipped.
	 */
	private boolean mChanged;
	private ContactsAdapter mAdapter;
	private ViewGroup mAttachmentsContainer;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mEventId = intent.getLongExtra("editing_event", -1);
		if (intent.getSerializableExtra("extra_contacts") != null) {
			mContacts = (ArrayList<Contact>) intent.getSerializableExtra("extra_contacts");
		}
		if (intent.getSerializableExtra("extra_attachments") != null) {
			mAttachments = (ArrayList<Attachment>) intent.getSerializableExtra("extra_attachments");
		}
		mModify = intent.getBooleanExtra("extra_modify", false);
		mFromPopup = intent.hasExtra("extra_add_contacts");
		// extra_can_invite only has to be present, its value is not read, and extra_add_contacts
		// must be true or absent; e.g. extra_can_invite=false with no extra_add_contacts still
		// gives true.
		boolean canInvite = intent.hasExtra("extra_can_invite") && intent.getBooleanExtra("extra_add_contacts", true);
		// A start from the editor always shows the list; a popup start shows it only when
		// extra_see_guests is present.
		boolean seeGuests = !mFromPopup || intent.hasExtra("extra_see_guests");

		// A guest who may only look at the guest list gets the list with the answers.
		if (mFromPopup && seeGuests && !mModify && !canInvite && mEventId >= 0) {
			Intent guests = new Intent(this, EventAttendeesActivity.class);
			guests.putExtra("editing_event", mEventId);
			startActivity(guests);
			// super.finish() bypasses this class's finish, so no result is set, nothing is saved,
			// and the views and adapter are never built.
			super.finish();
			return;
		}

		setContentView(R.layout.activity_attendee_chooser);
		ListView list = (ListView) findViewById(R.id.list);
		mAdapter = new ContactsAdapter();
		list.setAdapter(mAdapter);
		// A hidden list still keeps mContacts, which finish returns unchanged.
		list.setVisibility(seeGuests ? View.VISIBLE : View.GONE);
		mAttachmentsContainer = (ViewGroup) findViewById(R.id.attachments_container);

		View add = findViewById(R.id.add);
		add.setVisibility(canInvite ? View.VISIBLE : View.GONE);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AttendeeChooserActivity.this, AttendeeEditActivity.class);
				i.putExtra("extra_contacts", mContacts);
				i.putExtra("extra_attachments", mAttachments);
				i.putExtra("editing_event", mEventId);
				i.putExtra("extra_modify", mModify);
				i.putExtra("extra_can_invite", true);
				// The picked contacts come straight back here.
				i.putExtra("result", true);
				startActivityForResult(i, REQUEST_CONTACTS);
			}
		});

		View attach = findViewById(R.id.attach_add);
		// Attaching, like both kinds of delete button, is offered only in modify mode.
		attach.setVisibility(mModify ? View.VISIBLE : View.GONE);
		attach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
				getContent.setType("*/*");
				getContent.addCategory(Intent.CATEGORY_OPENABLE);
				try {
					// createChooser wraps the GET_CONTENT request, which then sits in the
					// chooser's EXTRA_INTENT; if no app takes it, only the toast shows and nothing
					// changes.
					startActivityForResult(Intent.createChooser(getContent, getString(R.string.event_attendee_chooser)),
							REQUEST_FILE);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AttendeeChooserActivity.this, R.string.error_no_filechooser, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Draws the attachments that came with the intent before any pick.
		fillAttachments();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		getActionBar().setTitle(R.string.event_attendee_chooser);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty result leaves both lists and mChanged as they were; super is called
		// either way.
		if (data != null && resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CONTACTS && data.getSerializableExtra("extra_contacts") != null) {
				// The picker returns the whole selection, so replacing the list also drops guests
				// unchecked there.
				mContacts = (ArrayList<Contact>) data.getSerializableExtra("extra_contacts");
				mChanged = true;
				mAdapter.notifyDataSetChanged();
			} else if (requestCode == REQUEST_FILE && data.getData() != null) {
				// getFile gives null for a Uri it cannot map to a path; such picks, missing files
				// and directories are dropped without a message.
				File file = FileUtils.getFile(this, data.getData());
				if (file != null && file.exists() && file.isFile()) {
					Attachment attachment = new Attachment();
					attachment.filename = file.getName();
					attachment.path = file.getAbsolutePath();
					// The row is written now and its id kept, so the event's attachment string can
					// refer to it; a later delete from the list does not remove the row.
					attachment.id = DBMethods.insertOrUpdateAttachment(Database.getInstance(this), attachment);
					mAttachments.add(attachment);
					mChanged = true;
					fillAttachments();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back and Up both end here: the lists go back to the caller, and a popup's event is stored.
	 */
	@Override
	public void finish() {
		Intent result = new Intent();
		result.putExtra("extra_contacts", mContacts);
		result.putExtra("extra_attachments", mAttachments);
		// The result is RESULT_OK on every finish, changed or not, so the caller always gets the
		// current lists.
		setResult(RESULT_OK, result);
		// A start from the editor is not saved here, since the editor gets the lists back and
		// stores the event on its own Save.
		if (mChanged && mEventId >= 0 && mFromPopup) {
			saveEvent(Database.getInstance(this));
		}
		super.finish();
	}

	/**
	 * Stores the attendees and attachments of the event as its Save does (SyncUtil.saveEvent), and
	 * marks it unsynced so the next sync pushes it.
	 */
	private void saveEvent(Database db) {
		ContentValues cv = new ContentValues();
		cv.put("event_attendee_ids", Event.getAttendeeString(mContacts));
		cv.put("event_attachments_ids", Event.getAttachmentsString(mAttachments));
		// 0 marks the event unsynced.
		cv.put("event_google_synced", 0);
		cv.put("event_google_update_time", System.currentTimeMillis());
		// Only these columns change; the title and the rest of the row keep their values.
		db.update("table_events", "event_id=?", new String[]{String.valueOf(mEventId)}, cv);
		DBMethods.insertOrUpdateAttendeesStatus(db, mEventId, mContacts);
		Database.notifyWidgets(this);
	}

	private void fillAttachments() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Each call rebuilds every row from mAttachments, so adds and deletes only need to change
		// the list and call again.
		mAttachmentsContainer.removeAllViews();
		for (final Attachment attachment : mAttachments) {
			View view = inflater.inflate(R.layout.activity_attendee_chooser_attachment_item, mAttachmentsContainer, false);
			((TextView) view.findViewById(R.id.attachment_name)).setText(attachment.filename);
			View delete = view.findViewById(R.id.attachment_delete);
			delete.setVisibility(mModify ? View.VISIBLE : View.GONE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the list changes; the table_attachments row stays.
					mAttachments.remove(attachment);
					mChanged = true;
					fillAttachments();
				}
			});
			mAttachmentsContainer.addView(view);
		}
	}

	/**
	 * Reads mContacts on each call, so after the field is replaced a notifyDataSetChanged is
	 * enough.
	 */
	private class ContactsAdapter extends BaseAdapter {

		@Override
		public long getItemId(int position) {
			// The position serves as id, so ids shift when a guest is removed.
			return position;
		}

		@Override
		public int getCount() {
			return mContacts.size();
		}

		@Override
		public Contact getItem(int position) {
			return mContacts.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_attendee_chooser_item, parent, false);
			}
			final Contact contact = getItem(position);
			((TextView) convertView.findViewById(R.id.attendee_name)).setText(contact.name);
			((TextView) convertView.findViewById(R.id.attendee_email)).setText(contact.email);
			View delete = convertView.findViewById(R.id.attendee_delete);
			delete.setVisibility(mModify ? View.VISIBLE : View.GONE);
			// The listener is set again on every bind, so a recycled row removes the contact it
			// shows now, not an earlier one.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContacts.remove(contact);
					// A stored event loses the attendee's status row at once, as its attendees
					// are read from those rows.
					if (mEventId >= 0) {
						DBMethods.deleteAttendeeStatus(Database.getInstance(AttendeeChooserActivity.this), contact.id, mEventId);
					}
					mChanged = true;
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
}
