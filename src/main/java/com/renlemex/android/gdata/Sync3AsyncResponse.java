/*
 * Callback that Sync3AsyncTask invokes with an empty string after a successful sync.
 */
package com.renlemex.android.gdata;

public interface Sync3AsyncResponse {
	void syncFinish(String result);
}
