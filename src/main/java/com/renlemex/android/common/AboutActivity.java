/*
 * Shows the two start-up dialogs of the about pages and keeps their state in StdPrefClass under
 * the keys below. The licence dialog reads its text from raw/eula through readEula, appends the
 * given url, and stops appearing once it has been accepted. The change-log dialog leaves the
 * decision to show it to StdPrefClass.isNewVersion and, on Open, hands url to the system with
 * ACTION_VIEW.
 */
package com.renlemex.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.renlemex.android.stdOrganizerLib.R;
import com.renlemex.android.stdOrganizerLib.StdPrefClass;

import java.io.IOException;
import java.io.InputStream;

/**
 * Start-up dialogs of the about pages: the licence agreement and the change log.
 */
public class AboutActivity {
	/**
	 * Tag under which readEula logs a failed read.
	 */
	private static final String TAG = "AboutActivity";

	private static final String PREF_EULA_ACCEPTED = "AboutActivity.EulaAccepted";
	private static final String PREF_LAST_VERSION = "AboutActivity.LastVersion";
	private static final String PREF_FORCE_CHANGELOG = "AboutActivity.ForceChangeLog";

	/**
	 * Until the licence has been accepted, each start shows raw/eula with accept and refuse.
	 * Accept is remembered; refuse closes the activity.
	 */
	public static void showStartupEula(final Activity activity, String url) {
		final StdPrefClass prefs = new StdPrefClass(activity);
		// Returns before building anything once the licence is accepted, so the dialog reappears
		// on each start until the user accepts.
		if (prefs.getBoolean(PREF_EULA_ACCEPTED, false))
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.aboutactivity_license);
		// If the resource can't be read, readEula returns whatever it got, possibly nothing, and
		// the url still follows the newline.
		builder.setMessage(readEula(activity) + "\n" + url);
		// Back presses and outside touches can't dismiss the dialog, so only accept or refuse
		// closes it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.aboutactivity_license_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.putBoolean(PREF_EULA_ACCEPTED, true);
			}
		});
		builder.setNegativeButton(R.string.aboutactivity_license_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Refusing stores nothing, so the next start asks again.
				activity.finish();
			}
		});
		builder.create().show();
	}

	/**
	 * After a new version (or with force), offers the change log page at url.
	 */
	public static void showStartupChangeLog(final Activity activity, boolean force, final String url) {
		StdPrefClass prefs = new StdPrefClass(activity);
		// isNewVersion gets both keys and the force flag; when it returns false, no dialog is
		// shown.
		if (!prefs.isNewVersion(PREF_LAST_VERSION, PREF_FORCE_CHANGELOG, force))
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.aboutactivity_changelog);
		builder.setMessage(R.string.aboutactivity_changelog_summary);
		builder.setPositiveButton(R.string._open, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		// A null listener means Close only dismisses the dialog.
		builder.setNegativeButton(R.string._close, null);
		builder.create().show();
	}

	private static String readEula(Activity activity) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream is = activity.getResources().openRawResource(R.raw.eula);
			byte[] buf = new byte[4096];
			int n;
			// The loop stops when read returns 0 or -1; each chunk of up to 4096 bytes is decoded
			// as UTF-8 and appended.
			while ((n = is.read(buf)) > 0)
				sb.append(new String(buf, 0, n, "UTF-8"));
			is.close();
		} catch (IOException e) {
			// The error is only logged, and the caller gets the text read so far.
			Log.e(TAG, e.toString());
		}
		return sb.toString();
	}
}
