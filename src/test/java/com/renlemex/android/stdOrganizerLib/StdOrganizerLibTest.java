/*
 * Robolectric tests of the main screen StdOrganizerLib. They cover startup with the licence
 * accepted or refused, the All and Favorites counts, the calendar grid with counts and colours,
 * and the no-calendar warning. Further tests cover the buttons that open StdList for each scope,
 * options menu and help links, and the Bluetooth and volume controls. Data is seeded with addStd
 * and setCalendars before Device.startMain, and later changes are checked on a new startMain.
 */
package com.renlemex.android.stdOrganizerLib;

import static com.renlemex.android.Device.addStd;
import static com.renlemex.android.Device.setCalendars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renlemex.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StdOrganizerLibTest {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsEulaThenCountsOfTheDatabase() {
		// The 1 on this row is what makes Favorites (1).
		addStd("Work", 1, "call bank", "");
		addStd("Work", 0, "buy milk", "");
		addStd("Home", 0, "paint", "");

		StdOrganizerLib main = Device.startMain(true);

		assertFalse(main.isFinishing());
		assertEquals("All (3)", text(main, R.id.tvAll));
		assertEquals("Favorites (1)", text(main, R.id.tvFavorite));
		// A toast starting with the demo help text appears on start.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.help_demo)));
		// accepted once, the licence is not asked again
		assertNull(Device.dialog(main.getString(R.string.aboutactivity_license)));
		Device.startMain(true);
		assertNull(Device.dialog(main.getString(R.string.aboutactivity_license)));
	}

	@Test
	public void refusingTheEulaLeaves() {
		// Passing false refuses the licence, and the activity finishes.
		assertTrue(Device.startMain(false).isFinishing());
	}

	@Test
	public void calendarGridCountsColoursAndWarning() {
		// Names, colours and flags are semicolon-separated, one entry per calendar.
		setCalendars("Work;Home", "#ff0000;#00ff00", "true;true");
		addStd("Work", 0, "a", "");
		addStd("Work", 0, "b", "");
		StdOrganizerLib main = Device.startMain(true);

		GridView grid = (GridView) main.findViewById(R.id.gvCalendars);
		assertEquals(2, grid.getAdapter().getCount());
		View work = grid.getAdapter().getView(0, null, grid);
		assertEquals("Work", text(work, R.id.tvTitle));
		assertEquals(" (2)", text(work, R.id.tvCounter));
		// Work's colour #ff0000 shows as the opaque ARGB background 0xFFFF0000.
		assertEquals(0xFFFF0000, ((ColorDrawable) work.findViewById(R.id.mmenu_Calendar).getBackground()).getColor());
		assertEquals(" (0)", text(grid.getAdapter().getView(1, null, grid), R.id.tvCounter));
		assertEquals(View.GONE, main.findViewById(R.id.tvNoCalendars1).getVisibility());

		// A std in Old, a calendar not in the list, makes the warning visible on a later start.
		addStd("Old", 0, "c", "");
		Device.startMain(true);
		StdOrganizerLib again = Device.startMain(true);
		assertEquals(View.VISIBLE, again.findViewById(R.id.tvNoCalendars1).getVisibility());
		assertEquals(main.getString(R.string.help_noGooleAccount), text(again, R.id.tvLastSyncDateTime));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void openListsOfEachScope() {
		setCalendars("Work;Home", "#ff0000;#00ff00", "true;false");
		addStd("Work", 1, "w1", "");
		addStd("Home", 0, "h1", "");
		addStd("Home", 0, "h2", "");
		addStd("Old", 0, "o1", "");
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();	// the account picker

		// All counts four rows, Favorite the one starred row, and the warning opens a list of one
		// row.
		main.findViewById(R.id.mmenu_All).performClick();
		assertEquals(4, Device.follow(main, StdList.class).getListAdapter().getCount());
		main.findViewById(R.id.mmenu_Favorite).performClick();
		assertEquals(1, Device.follow(main, StdList.class).getListAdapter().getCount());
		main.findViewById(R.id.tvNoCalendars1).performClick();
		assertEquals(1, Device.follow(main, StdList.class).getListAdapter().getCount());

		GridView grid = (GridView) main.findViewById(R.id.gvCalendars);
		// Grid position 1 is Home, which holds two rows.
		grid.performItemClick(null, 1, 0);
		StdList home = Device.follow(main, StdList.class);
		assertEquals(2, home.getListAdapter().getCount());

		// Custom: the dialog chooses the calendars
		main.findViewById(R.id.mmenu_Custom).performClick();
		android.app.AlertDialog dlg = Device.dialog(main.getString(R.string.label_collections));
		// Checking item 1 and confirming opens a list of three rows.
		dlg.getListView().performItemClick(dlg.getListView().getChildAt(1), 1, 1);
		Device.press(dlg, android.app.AlertDialog.BUTTON_POSITIVE);
		ShadowLooper.idleMainLooper();
		assertEquals(3, Device.follow(main, StdList.class).getListAdapter().getCount());
	}

	@Test
	public void optionsMenuAndHelp() {
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();

		// Items are found by offsets from Menu.FIRST: +1 opens the about page, +2 preferences, and
		// +6 starts an activity for result with request code 302.
		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 1);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("http://organizer-blog.example/p/about-mobile.html", about.getDataString());

		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 2);
		assertEquals(StdPrefActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 6);
		assertEquals(302, shadowOf(main).getNextStartedActivityForResult().requestCode);

		main.findViewById(R.id.tvLastSyncDateTime).performClick();
		assertEquals("http://organizer-blog.example/2011/10/how-do-i-sync-my-std-list-with-google.html",
				shadowOf(main).getNextStartedActivity().getDataString());

		main.findViewById(R.id.ivOpenHelp).performClick();
		StdWebView web = Device.follow(main, StdWebView.class);
		assertEquals("http://organizer-blog.example/search/label/stdmain",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.webview1)).getLastLoadedUrl());
	}

	/**
	 * The resource id Robolectric records for the drawable shown in the view.
	 */
	private static int imageRes(android.widget.ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void bluetoothButtonAndVolumeFollowTheVoiceStatus() {
		// Without a connected headset the button shows the off image and is disabled.
		android.widget.ImageButton bt = (android.widget.ImageButton) Device.startMain(true).findViewById(R.id.ivBluetooth);
		assertEquals(StdPrefClass.IMAGERES_BT_OFF, imageRes(bt));
		assertFalse(bt.isEnabled());

		// With the adapter on, a headset connected and SCO available off call, a new start enables
		// the button with the disabled image, and each click switches SCO on or off along with the
		// image.
		android.bluetooth.BluetoothAdapter ba = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		shadowOf(ba).setState(android.bluetooth.BluetoothAdapter.STATE_ON);
		shadowOf(ba).setProfileConnectionState(android.bluetooth.BluetoothProfile.HEADSET,
				android.bluetooth.BluetoothProfile.STATE_CONNECTED);
		android.media.AudioManager am = (android.media.AudioManager) Device.app().getSystemService(android.content.Context.AUDIO_SERVICE);
		shadowOf(am).setIsBluetoothScoAvailableOffCall(true);

		StdOrganizerLib main = Device.startMain(true);
		bt = (android.widget.ImageButton) main.findViewById(R.id.ivBluetooth);
		ShadowLooper.idleMainLooper();
		assertEquals(StdPrefClass.IMAGERES_BT_DISABLED, imageRes(bt));
		assertTrue(bt.isEnabled());
		bt.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(am.isBluetoothScoOn());
		assertEquals(StdPrefClass.IMAGERES_BT_ACTIVATED, imageRes(bt));
		bt.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(am.isBluetoothScoOn());
		assertEquals(StdPrefClass.IMAGERES_BT_DISABLED, imageRes(bt));

		// The seek bar spans the music stream's range, and moving it sets that stream's volume.
		android.widget.SeekBar volume = (android.widget.SeekBar) main.findViewById(R.id.sbVolume);
		assertEquals(am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), volume.getMax());
		volume.setProgress(3);
		assertEquals(3, am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
	}
}
