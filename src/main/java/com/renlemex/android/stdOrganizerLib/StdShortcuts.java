package com.renlemex.android.stdOrganizerLib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import com.renlemex.android.common.VoiceActivity;

/**
 * Answers a launcher's ACTION_CREATE_SHORTCUT request. Each button stores one shortcut description
 * as the activity result and then finishes, so the caller receives at most one shortcut per visit.
 */
public class StdShortcuts extends Activity {
	private static final String EXTRA_KEY="com.renlemex.android.stdOrganizerLib.StdShortcuts";

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Intent intent = getIntent();
		// Check that it was sent with the correct action
		final String action = intent.getAction();
		// Setup the window.
		setContentView(R.layout.std_shortcuts);
		// The layout is set before this check, so any other kind of launch still shows the
		// buttons. Only a shortcut request attaches listeners to them.
		if (!Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			return;
		}		
		
		// ImageButton#1 - onClick
		ImageButton btnSpeak = (ImageButton) findViewById(R.id.btnSpeak);
		btnSpeak.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result must be set before finish(); otherwise the launcher receives no
				// shortcut.
				setupShortcut();
				finish();
			}
		});

		// ImageButton#2 - onClick
		ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupShortcutSearch();
				finish();
			}
		});

		// ImageButton#3 - onClick
		ImageButton btnGoogleSearch = (ImageButton) findViewById(R.id.btnGoogleSearch);
		btnGoogleSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupShortcutGoogleSearch();
				finish();
			}
		});


		// ImageButton#4 - onClick
		ImageButton btnAdd = (ImageButton) findViewById(R.id.btnAdd_shortcuts);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupShortcutAdd();
				finish();
			}
		});
		
		// ImageButton#5 - onClick
		ImageButton btnFavorites = (ImageButton) findViewById(R.id.btnFavorites);
		btnFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setupShortcutFavorites();
				finish();
			}
		});
    }

	private void setupShortcut() {
		// First, set up the shortcut intent: it opens the main activity
		// in speaking mode.

		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		// An explicit class name makes the shortcut reach this app's activity, whatever intent
		// filters other apps declare.
		shortcutIntent.setClassName(this, StdOrganizerLib.class.getName());
		// Marks the launch as coming from one of these shortcuts. Every shortcut that opens this
		// app uses the same key and value.
		shortcutIntent.putExtra(EXTRA_KEY, "stdOrganizer Provided This Shortcut");
		shortcutIntent.putExtra(VoiceActivity.EXTRA_ISSPEAKING,true);
		// NEW_TASK is needed because the launcher starts the activity from outside this app's
		// tasks. CLEAR_TASK only takes effect together with NEW_TASK; it discards the existing
		// task, so the activity always starts fresh.
		shortcutIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Then, set up the container intent (the response to the caller)
		Intent intent = new Intent();
		// The launcher keeps this nested intent and sends it each time the shortcut icon is
		// tapped.
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(
				Intent.EXTRA_SHORTCUT_NAME,
				new StringBuilder(getString(R.string.app_nameDemo)).append(" ")
						.append(getString(R.string.menu_speak)).toString());
		// A resource reference is sent instead of a bitmap; the launcher resolves it against this
		// package.
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon2);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		// Now, return the result to the launcher

		setResult(RESULT_OK, intent);
	}

	private void setupShortcutSearch() {
		// First, set up the shortcut intent: it opens the list in search mode.

		Intent shortcutIntent = new Intent(Intent.ACTION_SEARCH);
		// These extras travel inside the shortcut and reach StdList on every launch from it.
		shortcutIntent.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_All);
		shortcutIntent.putExtra(StdList.EXTRA_BTNTEXT, "");
		// The explicit class decides the target, while the action remains ACTION_SEARCH for
		// StdList to inspect.
		shortcutIntent.setClassName(this, StdList.class.getName());
		shortcutIntent.putExtra(EXTRA_KEY, "stdOrganizer Provided This Shortcut");

		// Then, set up the container intent (the response to the caller)
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(
				Intent.EXTRA_SHORTCUT_NAME,
				new StringBuilder(getString(R.string.app_nameDemo)).append(" ")
						.append(getString(R.string._search)).toString());
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ib_search);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		// Now, return the result to the launcher

		setResult(RESULT_OK, intent);
	}
	
	
	private void setupShortcutAdd() {
		// First, set up the shortcut intent: it opens the list to insert
		// a new item.

		Intent shortcutIntent = new Intent(Intent.ACTION_INSERT);
		shortcutIntent.setClassName(this, StdList.class.getName());
		shortcutIntent.putExtra(EXTRA_KEY, "stdOrganizer Provided This Shortcut");

		// Then, set up the container intent (the response to the caller)
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(
				Intent.EXTRA_SHORTCUT_NAME,
				new StringBuilder(getString(R.string.app_nameDemo)).append(" ")
						.append(getString(R.string._insert)).toString());
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ib_new);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		// Now, return the result to the launcher

		setResult(RESULT_OK, intent);
	}
	
	
	private void setupShortcutFavorites() {
		// First, set up the shortcut intent: it opens the list of favorites.

		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		shortcutIntent.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_Favorite);
		shortcutIntent.putExtra(StdList.EXTRA_BTNTEXT, "");
		shortcutIntent.setClassName(this, StdList.class.getName());
		shortcutIntent.putExtra(EXTRA_KEY, "stdOrganizer Provided This Shortcut");

		// Then, set up the container intent (the response to the caller)
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(
				Intent.EXTRA_SHORTCUT_NAME,
				new StringBuilder(getString(R.string.app_nameDemo)).append(" ")
						.append(getString(R.string.label_favorites)).toString());
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ib_favorite);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		// Now, return the result to the launcher

		setResult(RESULT_OK, intent);
	}
	
	
	private void setupShortcutGoogleSearch() {
	    Intent shortcutIntent = new Intent();
	    // This points at an activity in another package, so the shortcut works only while that
	    // package is installed.
	    shortcutIntent.setComponent(new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity"));

		// Then, set up the container intent (the response to the caller)
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(
				Intent.EXTRA_SHORTCUT_NAME,
				new StringBuilder(getString(R.string.app_nameDemo)).append(" ")
						.append(getString(R.string.menu_gsearch)).toString());
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.google_search);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		// Now, return the result to the launcher

		setResult(RESULT_OK, intent);
	}
}
