/*
 * Builds and holds an authorized Google Calendar client with its OAuth 2.0 account credential, and
 * launches the account and Google Play Services prompts through the held Activity. The constructor
 * restores the last chosen account name from StdPrefClass before building the client. Prompt
 * outcomes come back to that Activity's result callback under the request codes declared here.
 */
package com.renlemex.android.gdata;

import android.app.Activity;
import android.app.Dialog;

import com.renlemex.android.stdOrganizerLib.StdPrefClass;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;

import java.util.Collections;

/* Wrapper for the Google Calendar Api */
public class Sync3Service {
	  /**
	   * Request codes passed to startActivityForResult and getErrorDialog; they must stay distinct
	   * so the Activity can tell the replies apart.
	   */
	  public static final int REQUEST_GOOGLE_PLAY_SERVICES = 300;
	  public static final int REQUEST_AUTHORIZATION = 301;
	  public static final int REQUEST_ACCOUNT_PICKER = 302;
	  public static final String TAG = "StdOrganizer.Sync3Service" ;
	  public static final String PREF_SYNC_ACCOUNTNAME = "StdOrganizer.Sync3Service.AccountName";
	  
	  private final HttpTransport mTransport = AndroidHttp.newCompatibleTransport();
	  private final JsonFactory mJsonFactory = GsonFactory.getDefaultInstance();
	  /**
	   * Global Calendar instance authorized via OAuth 2.0.
	   */
	  private Calendar mClient;
	  private Activity mActivity;
	  private StdPrefClass mPrefs;

	  /**
	   * Manages the OAuth 2.0 user credentials.
	   */
	  private GoogleAccountCredential mCredential;
	
	public Sync3Service(Activity aActivity, StdPrefClass aPrefs) {
			this.mActivity = aActivity;
		    this.mPrefs = aPrefs;
			mCredential = GoogleAccountCredential.usingOAuth2(
		      mActivity, Collections.singleton(CalendarScopes.CALENDAR));
		    // This is null when no account was saved, which makes haveGooglePlayServices open the
		    // account picker.
		    mCredential.setSelectedAccountName(mPrefs.getString(PREF_SYNC_ACCOUNTNAME, null));
		    this.mClient = new com.google.api.services.calendar.Calendar.Builder(
		        mTransport, mJsonFactory, this.mCredential).setApplicationName("Google-CalendarAndroidSample/1.0")
		        .setRootUrl(System.getProperty("calendar.rootUrl", Calendar.DEFAULT_ROOT_URL))
		        .build();
	}
	  public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
		    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
		        mActivity, REQUEST_GOOGLE_PLAY_SERVICES);
		    dialog.show();
	  }
	  public boolean checkGooglePlayServicesAvailable() {
		    final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		    // Only user-recoverable errors show a dialog and return false; success and any
		    // non-recoverable code both return true.
		    if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
		      showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
		      return false;
		    }
		    return true;
	  }
	  /**
	   * The result depends only on whether an account is selected; with none, the picker is
	   * started and false tells the caller to wait for the REQUEST_ACCOUNT_PICKER result.
	   */
	  public boolean haveGooglePlayServices() {
		    // check if there is already an account selected
		    if (mCredential.getSelectedAccountName() == null) {
		      // ask user to choose account
		      chooseAccount();
		      return false;
		    }
		    return true;
	  }
	  public void chooseAccount() {
		    mActivity.startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	  }
	  /**
	   * Sets the name on the credential used by the current client and saves it, so the next
	   * constructor call restores it.
	   */
	  public void setSelectedAccountName(String aAccountName) {
		    mCredential.setSelectedAccountName(aAccountName);
		    this.mPrefs.putString(PREF_SYNC_ACCOUNTNAME, aAccountName);
	  }
	  public Calendar getClient() {
		return mClient;
	  }
	  public Activity getActivity() {
		return mActivity;
	  }
	  public StdPrefClass getPrefs() {
		return mPrefs;
	  }
	}
