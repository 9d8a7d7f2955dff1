/*
 * Fetches the user's calendar list in the background, limited to calendars they can write to, and
 * passes it to a Sync3LoadCalsResponse on the UI thread. doInBackground stores the result in
 * mFeed. onPostExecute reads mFeed only when the fetch returned true. Play Services, authorization
 * and I/O failures are handled where they are caught, and the callback is skipped.
 */
package com.renlemex.android.gdata;

import android.app.Activity;
import android.os.AsyncTask;

import com.renlemex.android.common.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.calendar.model.CalendarList;

import java.io.IOException;

/* AsyncTask to load Google Calendars */
public class Sync3LoadCalsTask extends AsyncTask<Void, Void, Boolean> {
	static final String TAG = "StdOrganizer.Sync3LoadCalsTask";
	/**
	 * Partial-response field list; only these calendar properties are filled in on each returned
	 * entry.
	 */
	static final String FIELDS = "id,summary,accessRole,backgroundColor" ;
	static final String FEED_FIELDS = "items(" + FIELDS + ")" ;
	CalendarList mFeed;
	Sync3LoadCalsResponse mResponse;
	Sync3Service mSync3Service;
	Activity mActivity;
	public final static String ACCESSROLE_OWNER = "owner";
	public final static String ACCESSROLE_WRITER = "writer";
	
	public Sync3LoadCalsTask(Sync3LoadCalsResponse aResponse,Sync3Service aSync3Service) {
		this.mResponse = aResponse;
		this.mSync3Service = aSync3Service;
		this.mActivity = aSync3Service.getActivity();
	}
	@Override
	protected Boolean doInBackground(Void... aParams) {
		try {
	          // A minimum access role of writer returns both writer and owner calendars and leaves
	          // out read-only ones.
	          mFeed = mSync3Service.getClient().calendarList().list().setMinAccessRole(ACCESSROLE_WRITER)
						.setFields(FEED_FIELDS).execute();
	          return true;
		} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
	        this.mSync3Service.showGooglePlayServicesAvailabilityErrorDialog(availabilityException.getConnectionStatusCode());
	      } catch (UserRecoverableAuthIOException userRecoverableException) {
	    	  mActivity.startActivityForResult(
	          userRecoverableException.getIntent(), Sync3Service.REQUEST_AUTHORIZATION);
	      } catch (IOException e) {
	        Utils.logAndShow(mActivity, TAG, e);
	      }
      return false;
	}
	@Override
	protected void onPostExecute(Boolean aSucess) {
		// mFeed is set only on the success path, so the callback never receives it after a failed
		// fetch.
		if(aSucess)
			this.mResponse.calsLoaded(mFeed);
		super.onPostExecute(aSucess);
	}}
