package com.renlemex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renlemex.android.stdOrganizerLib.StdDbAdapter;
import com.renlemex.android.stdOrganizerLib.StdOrganizerLib;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What a device and its user do around the app in the tests: launch it, put rows into its
 * database and calendars into its settings, follow the activities that it starts.
 */
public class Device {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the manifest's launcher activity and answers the licence dialog. */
	public static StdOrganizerLib startMain(boolean accept) {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		StdOrganizerLib main = (StdOrganizerLib) Robolectric.buildActivity(StdOrganizerLib.class, launch).setup().get();
		ShadowLooper.idleMainLooper();
		AlertDialog eula = dialog(app().getString(com.renlemex.android.stdOrganizerLib.R.string.aboutactivity_license));
		if (eula != null) {
			eula.getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		return main;
	}

	/** The showing alert dialog with that title, or null. */
	public static AlertDialog dialog(String title) {
		if (title == null)
			return (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& (title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))))
				return (AlertDialog) d;
		}
		return null;
	}

	public static long addStd(String calendar, int starred, String title, String tags) {
		StdDbAdapter db = new StdDbAdapter(app()).open();
		long id = db.createStd(calendar, 5, starred, title, "task of " + title, "", "", "2030-01-10", "2030-01-11", tags, 0);
		db.close();
		return id;
	}

	public static void setCalendars(String names, String colors, String selected) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("Sync_Calendars_Name", names)
				.putString("Sync_Calendars_Colors", colors)
				.putString("Sync_Calendars_Selected", selected).commit();
	}

	/** Starts, as the system would, the activity that from asked for last. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("not started: " + cls.getName() + ", but " + next);
		T a = Robolectric.buildActivity(cls, next).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** The item of a context menu opened on row pos (row id) of a list. */
	public static android.view.MenuItem contextItem(int itemId, final int pos, final long rowId) {
		return new org.robolectric.fakes.RoboMenuItem(itemId) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, pos, rowId);
			}
		};
	}

	/** Hands the result of the activity that "to" started back to "from". */
	public static void returnResult(Activity from, Intent started, Activity to) {
		shadowOf(from).receiveResult(started, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	public static android.database.Cursor stds(String where) {
		StdDbAdapter db = new StdDbAdapter(app()).open();
		android.database.Cursor c = db.rawQuery("select * from stds where " + where + " order by _id");
		android.database.MatrixCursor copy = new android.database.MatrixCursor(c.getColumnNames());
		while (c.moveToNext()) {
			Object[] row = new Object[c.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = c.getString(i);
			copy.addRow(row);
		}
		c.close();
		db.close();
		return copy;
	}

	/** The value of column in the first row that matches where, or null. */
	public static String col(String where, String column) {
		android.database.Cursor c = stds(where);
		return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
	}

	/** The first view of that class in the dialog's window. */
	public static <V extends android.view.View> V find(android.view.View v, Class<V> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				V found = find(((android.view.ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Presses a button of an alert dialog and lets the click run. */
	public static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds (work of other threads posts to it). */
	public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	// ---- the device's part of the voice dialogue ----

	private static android.speech.tts.TextToSpeech sReady;

	/** A speech recognizer is installed (StdVoice looks for one when it is made). */
	public static void installRecognizer() {
		android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "recognizer.example";
		ri.activityInfo.name = "Recognizer";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
	}

	/** The SMS service answers with its defaults (subscription 0, no IMS) but for its binder. */
	public static class SmsService {
		private final android.os.Binder mBinder = new android.os.Binder();

		public android.os.IBinder asBinder() {
			return mBinder;
		}
	}

	/** The device's SMS and Contacts providers, and its SMS service (SmsManager asks it for its subscription). */
	public static void installProviders() {
		try {
			Class<? extends android.os.IInterface> isms = Class.forName("com.android.internal.telephony.ISms").asSubclass(android.os.IInterface.class);
			org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", isms, org.robolectric.util.ReflectionHelpers.createDelegatingProxy(isms, new SmsService()));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Robolectric.buildContentProvider(com.renlemex.android.stubs.SmsProvider.class)
				.create(com.renlemex.android.stubs.SmsProvider.AUTHORITY);
		Robolectric.buildContentProvider(com.renlemex.android.stubs.ContactsProvider.class)
				.create(com.renlemex.android.stubs.ContactsProvider.AUTHORITY);
	}

	/** Adds a contact with one e-mail and one mobile number (either may be null); returns its id. */
	public static long addContact(String name, String email, String phone) {
		android.content.ContentResolver cr = app().getContentResolver();
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("display_name", name);
		long id = android.content.ContentUris.parseId(cr.insert(android.provider.ContactsContract.Contacts.CONTENT_URI, v));
		if (email != null)
			addData(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI, id, email,
					android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME);
		if (phone != null)
			addData(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id, phone,
					android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		return id;
	}

	private static void addData(android.net.Uri uri, long contactId, String value, int type) {
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("contact_id", contactId);
		v.put("data1", value);
		v.put("data2", type);
		app().getContentResolver().insert(uri, v);
	}

	/** What the speech engine says now; a new engine first reports itself ready. */
	public static String spoken() {
		android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != sReady) {
			sReady = tts;
			shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		}
		return shadowOf(tts).getLastSpokenText();
	}

	/** The engine finishes what it was given: Robolectric's engine reports it done on the main looper. */
	public static void spokenDone() {
		spoken();
		ShadowLooper.idleMainLooper();
	}

	/** Everything that the engine of the activity in front was given to say. */
	public static java.util.List<String> allSpoken() {
		return shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** The user says phrases to the recognizer that asker started; its result goes back to asker. */
	public static void say(Activity asker, String... phrases) {
		org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(asker).getNextStartedActivityForResult();
		com.renlemex.android.stdOrganizerLib.StdVoiceRecognition rec = Robolectric.buildActivity(
				com.renlemex.android.stdOrganizerLib.StdVoiceRecognition.class, req.intent).setup().get();
		android.os.Bundle results = new android.os.Bundle();
		results.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION,
				new java.util.ArrayList<String>(java.util.Arrays.asList(phrases)));
		shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		shadowOf(asker).receiveResult(req.intent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** One turn of the dialogue: the app's prompt is spoken to its end, then the user answers. */
	public static String turn(Activity asker, String... phrases) {
		String prompt = spoken();
		spokenDone();
		say(asker, phrases);
		return prompt;
	}
}
