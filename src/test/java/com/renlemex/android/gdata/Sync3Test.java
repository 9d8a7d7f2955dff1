/*
 * Tests calendar sync against a local CalendarServer stub, whose URL reaches the code through the
 * calendar.rootUrl system property. AsyncTasks are rerouted to one background thread and each
 * submission is kept in mTasks. This lets finishBackground wait for every task, including those
 * started by earlier ones, and idle the main looper so their results are delivered. pickAccount
 * answers the account picker and waits for the first sync. Each test then checks preferences,
 * local rows through Device.col, and the events left on the server.
 */
package com.renlemex.android.gdata;

import static com.renlemex.android.Device.col;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renlemex.android.Device;
import com.renlemex.android.stdOrganizerLib.R;
import com.renlemex.android.stdOrganizerLib.StdDateTime;
import com.renlemex.android.stdOrganizerLib.StdDbAdapter;
import com.renlemex.android.stdOrganizerLib.StdOrganizerLib;
import com.renlemex.android.stdOrganizerLib.StdPrefClass;
import com.renlemex.android.stubs.CalendarServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class Sync3Test {
	/**
	 * Registered with AccountManager in setUp and returned as the picked account by pickAccount.
	 */
	private static final String ACCOUNT = "me@mail.example";

	private CalendarServer mServer;
	private String mWork, mHome;
	/**
	 * A single thread runs the tasks one at a time, in submission order; mTasks keeps their
	 * futures so their end, and any exception, can be awaited.
	 */
	private final ExecutorService mPool = Executors.newSingleThreadExecutor();
	private final List<Future<?>> mTasks = new ArrayList<Future<?>>();

	@Before
	public void setUp() throws Exception {
		mServer = new CalendarServer(2);
		System.setProperty("calendar.rootUrl", mServer.url());
		mWork = mServer.addCalendar("Work", "owner", "#ff0000");
		mHome = mServer.addCalendar("Home", "writer", "#00ff00");
		// A reader-only calendar; the first test expects only Work and Home in the sync
		// preferences, so it must be left out.
		mServer.addCalendar("Holidays", "reader", "#0000ff");
		// Every AsyncTask is run on mPool instead of Robolectric's paused executor, and its future
		// is recorded.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable r) {
				mTasks.add(mPool.submit(r));
			}
		});
		// Makes the account known to AccountManager on the test device.
		shadowOf(AccountManager.get(Device.app())).addAccount(new Account(ACCOUNT, "com.google"));
	}

	@After
	public void tearDown() {
		mServer.stop();
		// shutdownNow interrupts any task still running, and clearing the property keeps later
		// tests from reaching the stopped server.
		mPool.shutdownNow();
		System.clearProperty("calendar.rootUrl");
	}

	/** Lets the background tasks, and the tasks that they start, run to their end. */
	private void finishBackground() throws Exception {
		// The bound is read again on each pass, so tasks submitted while waiting are awaited too.
		// For example, a task started from a callback that the looper idle delivers is included.
		for (int done = 0; done < mTasks.size(); done++) {
			mTasks.get(done).get();
			ShadowLooper.idleMainLooper();
		}
		// A last idle delivers whatever the final task posted to the main thread.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Builds an all-day event in the Calendar API's JSON shape; start and end share the same date
	 * object.
	 */
	private static JsonObject event(String summary, String day) {
		JsonObject ev = new JsonObject();
		ev.addProperty("summary", summary);
		JsonObject start = new JsonObject();
		start.addProperty("date", day);
		ev.add("start", start);
		ev.add("end", start);
		return ev;
	}

	/**
	 * Returns the first event on the server whose summary starts with summaryStart, or null when
	 * none does.
	 */
	private JsonObject remote(String calendarId, String summaryStart) {
		for (JsonObject ev : mServer.events(calendarId))
			if (ev.get("summary").getAsString().startsWith(summaryStart))
				return ev;
		return null;
	}

	/** The main screen after the user picked the account (request 302) and the first sync ran. */
	private StdOrganizerLib pickAccount() throws Exception {
		// Expects the main screen to ask for an account with REQUEST_ACCOUNT_PICKER. It answers
		// with the account name, then lets the resulting sync finish.
		StdOrganizerLib main = Device.startMain(true);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Sync3Service.REQUEST_ACCOUNT_PICKER, pick.requestCode);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		finishBackground();
		return main;
	}

	@Test
	public void accountLoadsItsCalendarsAndTheFirstSync() throws Exception {
		// A summary of the form "title=>task" is split into the row's title and task, as the
		// checks below show.
		mServer.insert(mWork, event("dentist=>at 9", "2030-01-10"));
		mServer.insert(mWork, event("lunch", "2030-01-10"));
		JsonObject half = event("plumber=>fix sink", "2030-01-11");
		half.addProperty("description", "<STD version=\"1\"><starred>1</starred></STD>");
		mServer.insert(mWork, half);
		StdOrganizerLib main = pickAccount();

		StdPrefClass prefs = new StdPrefClass(Device.app());
		assertEquals("Work;Home", prefs.getString("Sync_Calendars_Name", ""));
		assertEquals("#ff0000;#00ff00", prefs.getString("Sync_Calendars_Colors", ""));
		assertEquals(2, ((GridView) main.findViewById(R.id.gvCalendars)).getAdapter().getCount());
		assertEquals("at 9", col("title='dentist'", "task"));
		assertEquals("Work", col("title='dentist'", "calendar"));
		assertEquals(remote(mWork, "dentist").get("id").getAsString(), col("title='dentist'", "gid"));
		// An event whose summary has no "=>" gets no row titled lunch.
		assertNull(col("title='lunch'", "_id"));
		// a description without all its elements gives the defaults
		assertEquals("0", col("title='plumber'", "starred"));
		// Two rows were imported, dentist and plumber.
		assertEquals("All (2)", ((TextView) main.findViewById(R.id.tvAll)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.tvLastSyncDateTime)).getText().toString()
				.startsWith(ACCOUNT + " - " + main.getString(R.string.label_lastSyncDateTime)));
	}

	@Test
	public void twoWaySync() throws Exception {
		for (String t : new String[] { "dentist", "old", "gone", "report" })
			mServer.insert(mWork, event(t + "=>task", "2030-01-10"));
		StdOrganizerLib main = pickAccount();
		Thread.sleep(5);

		StdDbAdapter db = new StdDbAdapter(Device.app()).open();
		// Local changes of every kind: a new Home row, an edited row, a trashed row and a row
		// moved to Home. Meanwhile the server loses one event and gains another.
		db.createStd("Home", 5, 1, "buy milk", "two litres", "", "shop", "2030-01-12", "2030-01-13", "food", 0);
		db.updateStd(Long.parseLong(col("title='dentist'", "_id")), "Work", 5, 0, "dentist", "moved to 10", "",
				"", "2030-01-11", "2030-01-12", "", null, null, 0, -1);
		db.trashStd(Long.parseLong(col("title='old'", "_id")));
		db.moveToStd(Long.parseLong(col("title='report'", "_id")), "Home");
		db.close();
		mServer.delete(mWork, remote(mWork, "gone").get("id").getAsString());
		mServer.insert(mWork, event("plumber=>fix sink", "2030-01-14"));

		main.findViewById(R.id.ivSync).performClick();
		finishBackground();

		JsonObject milk = remote(mHome, "buy milk");
		// The new local row reaches the server as "title=>task" with a description in the STD
		// form, and the server's id is stored back as gid.
		assertEquals("buy milk=>two litres", milk.get("summary").getAsString());
		assertTrue(milk.get("description").getAsString().startsWith("<STD"));
		assertEquals(milk.get("id").getAsString(), col("title='buy milk'", "gid"));
		assertEquals("dentist=>moved to 10", remote(mWork, "dentist").get("summary").getAsString());
		// A trashed row is deleted on the server and then locally, and a row whose event vanished
		// remotely is removed.
		assertNull(remote(mWork, "old"));
		assertNull(col("title='old'", "_id"));
		assertNull(col("title='gone'", "_id"));
		assertEquals("fix sink", col("title='plumber'", "task"));
		// Moving to another calendar removes the event from Work and creates one in Home whose id
		// becomes the row's gid.
		assertNull(remote(mWork, "report"));
		assertEquals(remote(mHome, "report").get("id").getAsString(), col("title='report'", "gid"));
		// a second round changes nothing
		main.findViewById(R.id.ivSync).performClick();
		finishBackground();
		// Work keeps dentist and plumber (2). Four rows are left untrashed: buy milk, dentist,
		// report and plumber. Home holds buy milk and report (2).
		assertEquals(2, mServer.events(mWork).size());
		assertEquals(4, Device.stds("trash=0").getCount());
		assertEquals(2, mServer.events(mHome).size());
	}

	@Test
	public void statusOnSuccessAndOnError() throws Exception {
		StdOrganizerLib main = pickAccount();
		View sync = main.findViewById(R.id.ivSync);
		sync.performClick();
		// Checked before finishBackground: while the task has not delivered its result, the
		// progress bar shows in place of the sync button.
		assertEquals(View.VISIBLE, main.findViewById(R.id.pbSync).getVisibility());
		assertEquals(View.GONE, sync.getVisibility());
		finishBackground();
		assertEquals(View.GONE, main.findViewById(R.id.pbSync).getVisibility());
		assertEquals(View.VISIBLE, sync.getVisibility());

		// With the server stopped the sync fails, which shows the warning icon; tapping it opens a
		// dialog whose message holds the exception text.
		mServer.stop();
		sync.performClick();
		finishBackground();
		View warning = main.findViewById(R.id.ivSyncWarning);
		assertEquals(View.VISIBLE, warning.getVisibility());
		warning.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog log = Device.dialog(main.getString(R.string.menu_syncGoogle));
		assertTrue(String.valueOf(shadowOf(log).getMessage()).contains("Exception"));
		assertEquals(View.VISIBLE, sync.getVisibility());
	}

	@Test
	public void autoSyncStartsWhenDueAndNotBefore() throws Exception {
		pickAccount();
		StdPrefClass prefs = new StdPrefClass(Device.app());
		prefs.putBoolean("Sync_autoSync", true);
		// With the setting "1", ten minutes since the last sync (600000 ms) is not yet due and no
		// task is submitted. Two hours (7200000 ms) is due, so exactly one task starts and the
		// last-sync time is rewritten.
		prefs.putString("Sync_autoSyncTime", "1");
		StdDateTime tenMinutesAgo = new StdDateTime(System.currentTimeMillis() - 600000);
		prefs.putString(Sync3AsyncTask.PREF_LASTSYNC_DATETIME, tenMinutesAgo.getDateTime().toStringRfc3339());
		int before = mTasks.size();
		Device.startMain(true);
		assertEquals(before, mTasks.size());

		String twoHoursAgo = new StdDateTime(System.currentTimeMillis() - 7200000).getDateTime().toStringRfc3339();
		prefs.putString(Sync3AsyncTask.PREF_LASTSYNC_DATETIME, twoHoursAgo);
		Device.startMain(true);
		finishBackground();
		assertEquals(before + 1, mTasks.size());
		assertNotEquals(twoHoursAgo, prefs.getString(Sync3AsyncTask.PREF_LASTSYNC_DATETIME, ""));
	}
}
