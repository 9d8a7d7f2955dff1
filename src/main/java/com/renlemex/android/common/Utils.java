package com.renlemex.android.common;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/**
 * Error reporting for the background tasks: both methods may be called off the UI thread.
 */
public class Utils {

	public static void showError(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void logAndShow(Activity activity, String tag, IOException e) {
		Log.e(tag, "Error", e);
		showError(activity, e.toString());
	}
}
