package com.renlemex.android.msgs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renlemex.android.common.StdContacts;
import com.renlemex.android.common.StdVoice;
import com.renlemex.android.stdOrganizerLib.R;

/**
 * Shows one SMS-style row per cursor row, built from the sender, date and body columns named by
 * the KEY_ constants.
 */
public class MsgsAdapter extends CursorAdapter  {

	public static String KEY_SENDER = "address";
	public static String KEY_DATE = "date";
	public static String KEY_BODY = "body";
	private Activity mActivity;

	public MsgsAdapter(Activity activity, Cursor c) {
		super(activity, c);
		mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		return convertView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Passing the cursor's own position makes getMessageTxt re-seek to where it already is, so
		// binding never moves the cursor.
		String body = getMessageTxt(mActivity, cursor, cursor.getPosition());

		// Populate fields with extracted properties
		TextView txt = (TextView) view.findViewById(R.id.tvBody);
		txt.setText(body);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.msgs_row, parent, false);
		// CursorAdapter.getView calls bindView again after newView, so a fresh row is bound twice.
		bindView(v, context, cursor);

		return v;

	}

	/**
	 * Gets the display Text of a message at Position
	 *
	 * @param activity
	 *            - Activity is needed for looking up the sender's contact name
	 * @param cur
	 *            - Message Cursor
	 * @param position
	 *            - row number of the message
	 * @return The text with contact name (or phone number) of the sender and the message body
	 */
	public static String getMessageTxt(Activity activity, Cursor cur, int position) {

		String ret = "";
		// Only positions below getCount() are read. Any other position returns "" and leaves the
		// cursor where it was.
		if (cur.getCount() > position) {
			cur.moveToPosition(position);
			String dtString = cur.getString(cur.getColumnIndex(KEY_DATE));
			String phoneNum = cur.getString(cur.getColumnIndex(KEY_SENDER));
			String name = StdContacts.getContactFromPhoneNum(activity, phoneNum);
			// With no matching contact, the formatted number is used. The result looks like
			// "Name:\n body. ".
			if (name != null)
				ret += name + ":\n ";
			else
				ret += StdVoice.splitPhoneNum(phoneNum) + ":\n ";
			ret += cur.getString(cur.getColumnIndex(KEY_BODY)) + ". " ;
		}

		return ret;
	}

	public static String getSender(Activity activity, Cursor cur, int position) {

		String ret = "";
		// Same rule as getMessageTxt: a position past the end gives "".
		if (cur.getCount() > position) {
			cur.moveToPosition(position);
			ret = cur.getString(cur.getColumnIndex(KEY_SENDER));
		}

		return ret;

	}

}
