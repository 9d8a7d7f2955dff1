/*
 * Opens StdShortcuts as a launcher would, presses each button and checks the shortcut it hands
 * back: the inner intent's target class and action, the label and the icon. press resolves the
 * create-shortcut intent through the package manager, so the test also needs the manifest to
 * register the activity for that action.
 */
package com.renlemex.android.stdOrganizerLib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renlemex.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StdShortcutsTest {

	private static Intent press(int button) {
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		create.setPackage(Device.app().getPackageName());
		// If no activity of the app takes ACTION_CREATE_SHORTCUT, resolveActivity gives null and
		// this line throws.
		create = new Intent(create).setComponent(
				Device.app().getPackageManager().resolveActivity(create, 0).activityInfo.getComponentName());
		StdShortcuts s = Robolectric.buildActivity(StdShortcuts.class, create).setup().get();
		s.findViewById(button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		return shadowOf(s).getResultIntent();
	}

	private static void check(Intent result, String target, String action, String name, int icon) {
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(target, shortcut.getComponent().getClassName());
		assertEquals(action, shortcut.getAction());
		assertEquals(name, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource res = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon resource carries a name, not an id, so the expected id is turned into its
		// resource name before comparing.
		assertEquals(Device.app().getResources().getResourceName(icon), res.resourceName);
	}

	@Test
	public void eachButtonReturnsItsShortcut() {
		// Every label is the demo app name, a space, then the button's word.
		String app = Device.app().getString(R.string.app_nameDemo) + " ";
		Intent speak = press(R.id.btnSpeak);
		check(speak, StdOrganizerLib.class.getName(), Intent.ACTION_MAIN, app + "Speak", R.drawable.icon2);
		assertEquals(true, ((Intent) speak.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getBooleanExtra("isSpeaking", false));
		check(press(R.id.btnSearch), StdList.class.getName(), Intent.ACTION_SEARCH, app + "Search", R.drawable.ib_search);
		check(press(R.id.btnAdd_shortcuts), StdList.class.getName(), Intent.ACTION_INSERT, app + "Insert", R.drawable.ib_new);
		Intent favs = press(R.id.btnFavorites);
		check(favs, StdList.class.getName(), Intent.ACTION_VIEW, app + "Favorites", R.drawable.ib_favorite);
		assertEquals(R.id.mmenu_Favorite, ((Intent) favs.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getIntExtra("btnId", 0));
		// The Google shortcut sets no action, hence null, and points at a class outside this app.
		check(press(R.id.btnGoogleSearch), "com.google.android.googlequicksearchbox.SearchActivity", null,
				app + "Google", R.drawable.google_search);
	}
}
