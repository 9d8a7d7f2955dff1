/*
 * Reads the device contacts provider through the Activity's content resolver and returns rows as
 * ContactData objects. getContacts lists contacts by id and display name, optionally filtered by a
 * name fragment. getEMails and getPhoneNum take one of those ids and return the typed addresses or
 * numbers. getContactFromPhoneNum maps a phone number back to a display name and needs only a
 * Context. pickContact opens the system picker, and the caller must hand the Activity result to
 * onActivity_pickContact to get the chosen contact id.
 */
package com.renlemex.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StdContacts {

	private static final String TAG = "StdContacts";

	/**
	 * Source of the content resolver, string resources and startActivityForResult for every
	 * instance method.
	 */
	Activity mActivity;

	/**
	 * One result row, whose field meanings depend on the filling method: contact id and display
	 * name in getContacts, type label and address or number in getEMails and getPhoneNum. Only
	 * getContacts sets data3.
	 */
	public static class ContactData {
		public String key;
		public String value;
		public String data3;
	}

	public StdContacts(Activity act) {
		mActivity = act;
	}

	/**
	 * A null szName returns every contact. Otherwise it runs a LIKE query on the display name: "a"
	 * becomes pattern "a%", and "an" becomes "%an%".
	 */
	public List<ContactData> getContacts(String szName, String szData3) {
		List<ContactData> map = new ArrayList<ContactData>();
		Cursor cursor;
		if (szName == null) {
			cursor = mActivity.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null,
					null);
		} else {
			String szWhere = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
			String szPattern;
			// a single character matches the start of the name only
			if (szName.length() == 1)
				szPattern = szName + "%";
			else
				szPattern = "%" + szName + "%";
			cursor = mActivity.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, szWhere,
					new String[] { szPattern }, null);
		}
		// Each row is copied with _ID as key and DISPLAY_NAME as value, in the provider's default
		// order.
		while (cursor.moveToNext()) {
			ContactData ct = new ContactData();
			ct.key = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			ct.value = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			// Every entry gets the same szData3, so the caller can tag the whole batch.
			ct.data3 = szData3;
			map.add(ct);
		}
		cursor.close();
		return map;
	}

	/**
	 * A null contactId returns email rows for all contacts. dataName is compared
	 * case-insensitively with each row's type label, so "home" keeps rows labelled "Home".
	 */
	public List<ContactData> getEMails(String contactId, String dataName) {
		List<ContactData> ret = new ArrayList<ContactData>();
		Cursor cur;
		if (contactId == null) {
			cur = mActivity.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null, null, null, null);
		} else {
			cur = mActivity
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID
									+ " = " + contactId, null, null);
		}
		while (cur.moveToNext()) {
			int iType = cur
					.getInt(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			// The label comes from a string resource, so it is in the device's language, and
			// dataName matching depends on that language.
			String key = mActivity.getString(ContactsContract.CommonDataKinds.Email
					.getTypeLabelResource(iType));
			// an empty dataName accepts every type
			if (key.toLowerCase().equals(dataName.toLowerCase())
					|| dataName.toLowerCase().equals("")) {
				ContactData ct = new ContactData();
				ct.value = cur
						.getString(cur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				ct.key = key;
				ret.add(ct);
			}
		}
		cur.close();
		return ret;
	}

	/**
	 * Same flow as getEMails, applied to phone rows: a null contactId covers every contact, and
	 * dataName filters by localized type label.
	 */
	public List<ContactData> getPhoneNum(String contactId, String dataName) {
		List<ContactData> ret = new ArrayList<ContactData>();
		Cursor cur;
		if (contactId == null) {
			cur = mActivity
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null, null, null, null);
		} else {
			cur = mActivity
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = " + contactId, null, null);
		}
		while (cur.moveToNext()) {
			int iType = cur
					.getInt(cur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			String key = mActivity.getString(ContactsContract.CommonDataKinds.Phone
					.getTypeLabelResource(iType));
			// an empty dataName accepts every type
			if (key.toLowerCase().equals(dataName.toLowerCase())
					|| dataName.toLowerCase().equals("")) {
				ContactData ct = new ContactData();
				ct.value = cur
						.getString(cur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
				ct.key = key;
				ret.add(ct);
			}
		}

		cur.close();
		return ret;
	}

	/**
	 * Encodes the number into a PhoneLookup filter URI and reads the first match only. It returns
	 * the display name, or null when nothing matches. The id is used only for the log lines.
	 */
	public static String getContactFromPhoneNum(Context context,String number) {
		Log.v("ffnet", "Started uploadcontactphoto...");
		String contactId = null;
		String name = null;
		String[] projection = new String[] {
			    ContactsContract.PhoneLookup.DISPLAY_NAME,
			    ContactsContract.PhoneLookup._ID};
			
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
		
		if (cursor.moveToFirst()) contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
		if (cursor.moveToFirst()) name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		
		if (cursor.moveToFirst()) {
			Log.v("ffnet", "Started uploadcontactphoto: Contact Found @ "+ number);
			Log.v("ffnet", "Started uploadcontactphoto: Contact name  = "+ name);
			Log.v("ffnet", "Started uploadcontactphoto: Contact id    = "+ contactId);
		}
		else
			Log.v("ffnet", "Started uploadcontactphoto: Contact Not Found @ "+ number);
		cursor.close();
		
		return(name);
	}

	/**
	 * activity_id becomes the request code that the Activity's onActivityResult receives with the
	 * picker's result.
	 */
	public void pickContact(int activity_id) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		mActivity.startActivityForResult(intent, activity_id);
	}

	/**
	 * Returns the _ID of the picked contact when the result is RESULT_OK and the returned URI
	 * yields a row. Otherwise it returns null. requestCode is not checked, so the caller must
	 * route only the pickContact request here.
	 */
	public String onActivity_pickContact(int requestCode, int resultCode,
			Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			Uri contactData = intent.getData();

			// managedQuery hands the cursor to the Activity's lifecycle, which is why it is not
			// closed here.
			Cursor c = mActivity.managedQuery(contactData, null, null, null,
					null);
			if (c.moveToFirst()) {
				return c.getString(c
						.getColumnIndex(ContactsContract.Contacts._ID));
			}
		}
		return null;
	}

	/**
	 * Walks every contact, queries phone rows for those flagged with a phone number, and logs each
	 * email address under TAG.
	 */
	public void prova1() {
		Cursor cursor = mActivity.getContentResolver()
				.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
						null);
		while (cursor.moveToNext()) {
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			String hasPhone = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

			// The flag is read as a string, and "1".equals also copes with a null column value.
			if ("1".equals(hasPhone)) {
				Cursor phones = mActivity
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = " + contactId, null, null);
				while (phones.moveToNext()) {
					phones.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
				phones.close();
			}
			// The email query runs for every contact, whatever its phone flag.
			Cursor emails = mActivity
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID
									+ " = " + contactId, null, null);
			while (emails.moveToNext()) {
				String emailAddress = emails
						.getString(emails
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				Log.i(TAG, emailAddress);
			}
			emails.close();
		}
		cursor.close();
	}

}
