/*
 * Shows the device's SMS inbox as a list, keeps one current row in mCursorPos, and lets the user
 * move through messages, hear them read aloud, and reply or compose by menus or by voice. fillData
 * queries the inbox and binds a MsgsAdapter, and setPosition keeps mCursorPos within the cursor's
 * rows. speakItem passes the current row's text to mVoice. Speech results arrive through
 * onActivityResult, which stores them in mVoice and hands them to onSpeechMenuSelected for next,
 * previous, reply and help commands. Replies read the sender at mCursorPos from the shared
 * mCursor, which stays open until onDestroy closes it.
 */
package com.renlemex.android.stdOrganizerLib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renlemex.android.common.StdVoice;
import com.renlemex.android.common.VoiceActivity;
import com.renlemex.android.msgs.MsgsAdapter;

import java.util.ArrayList;

public class StdMsgsList extends VoiceActivity implements
		View.OnClickListener {

	private static final int MENU_REPLY = Menu.FIRST;
	Cursor mCursor;
	private boolean mSeen;

	private static final String TAG = "Msgs list";

	// Intent
	private static final int ACTTIVITY_VIEWMSGS = 1;
	private static final int ACTTIVITY_SENDMSG = 2;
	private Menu mOptionMenu;
	private int mCursorPos;
	private long mCursorId;
	
	private enum sendMessageType {SMS, REPLY}; 


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.msgs_list);
		setActionBarDisplayHomeAsUpEnabled(this);
		setActionBarIcon(R.drawable.ib_msgs);

		registerForContextMenu(getListView());

		// -1 means no row is chosen yet. setPosition in fillData lifts it to 0 whenever the inbox
		// has rows.
		mCursorPos = -1;
		// The extras must carry EXTRA_ISSPEAKING. getIntent(Context, boolean) always puts it there,
		// so launch through that method.
		boolean isSpeaking = getIntent().getExtras().getBoolean(EXTRA_ISSPEAKING);
		if (isSpeaking)
			mCursorPos = 0;

		fillData(mCursorPos, isSpeaking);

	}

	private void fillData(int iListPos, boolean bSpeak) {

		// Releases any earlier cursor before mCursor is replaced, so re-filling does not leave the
		// old query open.
		if (mCursor != null)
			mCursor.close();
		

		// Get the SMS inbox messages and create the item list
		Uri uriSMSURI = Uri.parse("content://sms/inbox");
		// A null projection, selection and sort order return all columns and rows in the
		// provider's default order. mCursorPos indexes rows in this order when MsgsAdapter reads a
		// sender or text.
		mCursor = getContentResolver().query(uriSMSURI, null, null, null, null);
		MsgsAdapter notes = new MsgsAdapter(this, mCursor);
		setListAdapter(notes);

		// Clamps the field mCursorPos, not the iListPos argument, and scrolls the list to it.
		setPosition(mCursorPos);

	    // speak first line
	    if (bSpeak) 
	    	speakItem(0);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (mCursor != null)
			mCursor.close();
	}

	/**
	 * Clamps pos into 0..count-1 and stores it. With 5 rows, 7 becomes 4 and -2 becomes 0. With 0
	 * rows the result is -1 and the list is left as it is. mCursor must already be set.
	 */
	private void setPosition(int pos) {

		if (pos < 0)
			pos = 0;
		
		if (pos >= mCursor.getCount())
			mCursorPos = mCursor.getCount() - 1;
		else
			mCursorPos = pos;

		if (mCursorPos >= 0) {
			ListView lw = getListView();
			lw.setSelection(mCursorPos);

		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("");
		menu.add(0, MENU_REPLY, 0, R.string.menu_reply);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// A tap makes that row current, so later speech and replies use it.
		setPosition(position);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The long-pressed row becomes current before the action runs, because sendMessage reads
		// the sender at mCursorPos. This value is not clamped.
		mCursorPos = info.position;

		switch (item.getItemId()) {

		case MENU_REPLY:
			sendMessage(sendMessageType.REPLY, false);
			break;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.msgs_list, menu);
		mOptionMenu = menu;
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the home item consumes the event here. Help and new-message items still pass it on
		// to super after acting.
		boolean bSuper = true;
		int iid = item.getItemId();

        if (iid == android.R.id.home) {
       		finish();
       		bSuper = false;
        }
        else if (item.getItemId() == R.id.menu_help) {
			Intent ihelp = new Intent(this, StdWebView.class);  
			ihelp.setData(Uri.parse(StdPrefClass.BLOG_MSGSLIST)); 
			startActivity(ihelp);

        }
        else if (item.getItemId() == R.id.menu_new) {
			sendMessage(sendMessageType.SMS, false);
        	
        }
		

		if (bSuper)
			return super.onMenuItemSelected(featureId, item);
		else
			return true;

	}


	public void onClick(View v) {

	}

	/**
	 * Return an Intent to start this Activity.
	 * 
	 * @param context
	 *            The context of the application package implementing this
	 *            class.
	 * @return The intent that can be used to launch the sms activity 
	 */
	static public Intent getIntent(Context context, boolean isSpeaking) {
		Intent i = new Intent(context, StdMsgsList.class);
		i.putExtra(EXTRA_ISSPEAKING, isSpeaking);
		return i;
	}
	
	/**
	 * In speaking mode, only REPLY does anything: it prepares a voice message addressed to the
	 * current sender. Otherwise an ACTION_SENDTO intent opens a messaging app, with the sender's
	 * address for a reply or a bare smsto: address for a new message.
	 */
	private void sendMessage(sendMessageType msgType, boolean isSpeaking) {

		if (isSpeaking) {
			if (msgType == sendMessageType.REPLY) {
				ArrayList<String> lsTo = new ArrayList<String>();
				lsTo.add(MsgsAdapter.getSender(this, mCursor, mCursorPos));
				mVoice.mCommand = getString(R.string.pref_voice_recogn_replyMessage1_def);
				mVoice.initializeMessage(lsTo, "", "");
			}

		}
		else {
			Uri uri;
			if (msgType == sendMessageType.REPLY) {
				uri = Uri.parse("smsto:"+MsgsAdapter.getSender(this, mCursor, mCursorPos));
			}
			else { // SMS
				uri = Uri.parse("smsto:");
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
			startActivity(intent);

		}

	}
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Both request codes deliver recognition results, but onSpeechMenuSelected only acts on
		// ACT_REC_MENUINPUT.
		switch (requestCode) {
		// speech recognition requests
		case StdVoice.ACT_REC_MENUINPUT:
		case StdVoice.ACT_REC_CONFIRMBODY:

			// If Voice recognition is successful then it returns RESULT_OK
			if (resultCode == RESULT_OK) {
				mVoice.setMatches(data);
				onSpeechMenuSelected(mVoice.getMatches(), requestCode);
			}
			break;
		
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onSpeechMenuSelected(ArrayList<String> matches,
			int iActivityRecognition) {

		switch (iActivityRecognition) {
		
		case StdVoice.ACT_REC_MENUINPUT:

			if (mVoice.recognizeCmd(matches, R.string._next, true)) {
				// The spoken step count moves mCursorPos before clamping. At row 3 of 5 rows, a
				// step of 4 gives 7, which setPosition lowers to 4, and that row is then spoken.
				int steps = mVoice.recognizeExtraInt(matches, 1);
				mCursorPos += steps;
				setPosition(mCursorPos);
				speakItem(0);
			}
			else if (mVoice.recognizeCmd(matches, R.string._previous, true)) {
				int steps = mVoice.recognizeExtraInt(matches, 1);
				// Stepping back past the first row gives a negative value, which setPosition
				// raises to 0.
				mCursorPos -= steps;
				setPosition(mCursorPos);
				speakItem(0);
				
			}
			else if (mVoice.recognizeCmd(matches, R.string.menu_reply, true)) {
				sendMessage(sendMessageType.REPLY, true);

			}
			else if (mVoice.recognizeCmd(matches, R.string._help, true)) {
				// Sets the guide text to the list of commands that ACT_REC_MENUINPUT accepts.
				mVoice.mGuide = getString(R.string.shelp_canPronounce)+ ", " + 
					getString(R.string._next) + ", " + 
					getString(R.string._previous) + ", " +
				getString(R.string.menu_reply) + ", " ;
			}
			
			break;
		}
		
	}
	
	/**
	 * Re-clamps first, so any out-of-range mCursorPos is corrected before reading. An empty inbox
	 * (-1) speaks label_noItems. szColName 0 speaks the message text, and any other value speaks
	 * an empty string.
	 */
	private void speakItem(int szColName) {
		
		setPosition(mCursorPos);

		String szText = "";
		if (mCursorPos >= 0) {
			if (szColName == 0) // spk text
				szText = MsgsAdapter.getMessageTxt(this, mCursor, mCursorPos);
			
		}
		else
			szText = getString(R.string.label_noItems);
		
    	mVoice.speak( szText, StdVoice.UTR_SPEAKITEM, 0);

	}
	
}
