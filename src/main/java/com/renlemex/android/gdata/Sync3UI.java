/*
 * Shows the Google sync state using only values saved in StdPrefClass: the selected account, the
 * last sync time, the sync status and the last error log. refreshView turns those values into text
 * and decides which one of the sync button, warning button or progress bar is visible. The
 * constructor and warningBtnOnClick update the saved status before calling it.
 */
package com.renlemex.android.gdata;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlemex.android.stdOrganizerLib.R;
import com.renlemex.android.stdOrganizerLib.StdDateTime;
import com.renlemex.android.stdOrganizerLib.StdPrefClass;

/* User interface to sync google */
public class Sync3UI {
	public ImageButton mIvSync;
	public ImageButton mIvSyncWarning;
	public ProgressBar mPbSync;
	public TextView mTvLastSyncDateTime;
	private StdPrefClass mPrefs;
	private Activity mActivity;

	public Sync3UI(Activity aActivity, StdPrefClass aPrefs, TextView aTvMessage, ImageButton aIvSync,
			ImageButton aIvSyncWarning
			, ProgressBar aPbSync) {
		mTvLastSyncDateTime = aTvMessage;
		mIvSync = aIvSync;
		mIvSyncWarning = aIvSyncWarning;
		mPbSync = aPbSync;
		mPrefs = aPrefs;
		mActivity = aActivity;
		// Any saved status other than STATUS_ERROR is reset to STATUS_OK, so only an error carries
		// over into a newly built UI.
		if (mPrefs.getInt(Sync3AsyncTask.PREF_STATUS, Sync3AsyncTask.STATUS_OK) != Sync3AsyncTask.STATUS_ERROR)
			mPrefs.putInt(Sync3AsyncTask.PREF_STATUS, Sync3AsyncTask.STATUS_OK);
		refreshView();

	}

	// refresh view
	public void refreshView() {
		int status = mPrefs.getInt(Sync3AsyncTask.PREF_STATUS, Sync3AsyncTask.STATUS_OK) ;
		String szLastSync = mPrefs.getString(Sync3AsyncTask.PREF_LASTSYNC_DATETIME, "") ; 
		String account = mPrefs.getString(Sync3Service.PREF_SYNC_ACCOUNTNAME, "");
		// With no saved account, all three controls are hidden and only the help text is shown.
		if (account.equals("")) {
			mIvSync.setVisibility(View.GONE);
			mIvSyncWarning.setVisibility(View.GONE);
			mPbSync.setVisibility(View.GONE);
			mTvLastSyncDateTime.setText( mActivity
					.getString(R.string.help_noGooleAccount));
		} else {
			String txt = account ;
			// For example, account a@b with no saved sync time shows just a@b; with a saved time
			// it shows a@b, a dash, the label and the formatted time.
			if (!szLastSync.equals("")){
				StdDateTime dt = new StdDateTime(szLastSync);
				txt += " - " + mTvLastSyncDateTime.getContext().getString(R.string.label_lastSyncDateTime)
						+ " " + dt.toString() ;
			}
			mTvLastSyncDateTime.setText(txt);
			// The raw values 0, 1 and -1 select which single control is visible; any other status
			// leaves visibility as it was.
			switch (status) {
			case 0: // ok
				mIvSync.setVisibility(View.VISIBLE);
				mIvSyncWarning.setVisibility(View.GONE);
				mPbSync.setVisibility(View.GONE);
				break;
			case 1: // syncing
				mIvSync.setVisibility(View.GONE);
				mIvSyncWarning.setVisibility(View.GONE);
				mPbSync.setVisibility(View.VISIBLE);
				break;
			case -1: // error
				mIvSync.setVisibility(View.GONE);
				mIvSyncWarning.setVisibility(View.VISIBLE);
				mPbSync.setVisibility(View.GONE);
				break;
			}
		}
	}

	public void warningBtnOnClick() {
		// The log is read before the status is reset. refreshView then swaps the warning for the
		// sync button before the message box opens.
		String error = mPrefs.getString(Sync3AsyncTask.PREF_LASTSYNC_ERRORLOG, "");
		mPrefs.putInt(Sync3AsyncTask.PREF_STATUS, Sync3AsyncTask.STATUS_OK);
		refreshView();
		mPrefs.showMsgBox(mActivity, mTvLastSyncDateTime.getContext()
				.getString(R.string.menu_syncGoogle), error);
	}

}
