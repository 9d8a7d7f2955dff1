// Stand-in for Google Play services (GooglePlayServicesUtil), which cannot be had here: the
// services always count as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
	public static final int SUCCESS = 0;

	public static int isGooglePlayServicesAvailable(android.content.Context context) {
		return SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.create();
	}
}
