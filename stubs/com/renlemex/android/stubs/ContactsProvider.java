// Stand-in for the device's Contacts provider (ContactsContract), which Robolectric lacks: an
// in-memory SQLite database of contacts with their e-mail and phone rows, answering the URIs that
// the app uses (contacts, contacts/#, data/emails, data/phones, phone_lookup/<number>) and
// inserts into contacts, data/emails and data/phones.
package com.renlemex.android.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = ContactsContract.AUTHORITY;
	private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
	private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
		return true;
	}

	private static String and(String selection) {
		return (selection == null) ? "" : " AND (" + selection + ")";
	}

	private static String[] args(String[] selectionArgs, String... first) {
		if (selectionArgs == null)
			return first;
		String[] all = new String[first.length + selectionArgs.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(selectionArgs, 0, all, first.length, selectionArgs.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> seg = uri.getPathSegments();
		String kind = seg.get(0);
		if (kind.equals("contacts") && seg.size() == 1)
			return mDb.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		if (kind.equals("contacts"))
			return mDb.query("contacts", projection, "_id = ?" + and(selection), args(selectionArgs, seg.get(1)),
					null, null, sortOrder);
		if (kind.equals("data"))
			return mDb.query("data", projection, "mimetype = ?" + and(selection),
					args(selectionArgs, seg.get(1).equals("emails") ? EMAIL : PHONE), null, null, sortOrder);
		if (kind.equals("phone_lookup"))
			return mDb.rawQuery("SELECT DISTINCT c._id AS _id, c.display_name AS display_name FROM contacts c"
					+ " JOIN data d ON d.contact_id = c._id WHERE d.mimetype = ? AND d.data1 = ?",
					new String[] { PHONE, seg.get(1) });
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> seg = uri.getPathSegments();
		// Inserting into contacts works directly here, whereas the real provider refuses inserts
		// into aggregate contacts.
		if (seg.get(0).equals("contacts"))
			return ContentUris.withAppendedId(uri, mDb.insert("contacts", null, values));
		ContentValues row = new ContentValues(values);
		boolean phone = seg.get(1).equals("phones");
		row.put("mimetype", phone ? PHONE : EMAIL);
		long id = mDb.insert("data", null, row);
		if (phone)
			mDb.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] { values.getAsLong("contact_id") });
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the real provider, which names the MIME type.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes and updates change nothing here and report 0 rows, while the real provider
		// applies them.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
