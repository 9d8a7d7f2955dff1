// Stand-in for the device's SMS provider (content://sms/inbox), which Robolectric lacks: keeps the
// messages put into it (address, date, body) in memory and gives them back newest first.
package com.renlemex.android.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmsProvider extends ContentProvider {
	public static final String AUTHORITY = "sms";
	private static final String[] COLUMNS = { "_id", "address", "date", "body" };

	private final List<Object[]> mInbox = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The URI, projection, selection and sortOrder are all ignored: every stored row comes
		// back with all four columns, newest date first.
		List<Object[]> rows = new ArrayList<Object[]>(mInbox);
		Collections.sort(rows, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return Long.valueOf((Long) b[2]).compareTo((Long) a[2]);
			}
		});
		MatrixCursor c = new MatrixCursor(COLUMNS);
		for (Object[] row : rows)
			c.addRow(row);
		return c;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = mInbox.size() + 1;
		mInbox.add(new Object[] { id, values.getAsString("address"), values.getAsLong("date"), values.getAsString("body") });
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android-dir/mms-sms";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
