package com.renlemex.android.stdOrganizerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StdOrganizerLibTest {

	@Test
	public void startShowsEulaThenCounts() {
		StdDbAdapter db = new StdDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createStd("Work", 5, 1, "call bank", "", "", "", "2026-12-20", "2026-12-21", "", 0);
		db.createStd("Work", 5, 0, "buy milk", "", "", "", "2026-12-20", "2026-12-21", "", 0);
		db.createStd("Home", 5, 0, "paint", "", "", "", "2026-12-20", "2026-12-21", "", 0);
		db.close();

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<StdOrganizerLib> c = Robolectric.buildActivity(StdOrganizerLib.class, launch).setup();
		StdOrganizerLib main = c.get();
		ShadowLooper.idleMainLooper();

		AlertDialog eula = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			System.out.println("dialog " + d);
			if (d instanceof AlertDialog) eula = (AlertDialog) d;
		}
		assertTrue(eula != null);
		assertEquals("All (3)", ((TextView) main.findViewById(R.id.tvAll)).getText().toString());
		assertEquals("Favorites (1)", ((TextView) main.findViewById(R.id.tvFavorite)).getText().toString());
	}
}
