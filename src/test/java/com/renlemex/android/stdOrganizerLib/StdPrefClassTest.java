/*
 * Tests StdPrefClass's calendar lookups and its static helpers for picking items and joining
 * arrays. The calendar lookups run over the parallel ';'-separated name, color and selection lists
 * that Device.setCalendars stores. The test also covers the one-shot version check.
 */
package com.renlemex.android.stdOrganizerLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlemex.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StdPrefClassTest {

	@Test
	public void calendarListsArePairedByPosition() {
		StdPrefClass p = new StdPrefClass(Device.app());
		// With no calendars stored, the list is the single entry "Default".
		assertArrayEquals(new String[] { "Default" }, p.getCalendarsArray());
		// Only two colors are given for three names, so "Home", at index 2, has none and falls
		// back to SYNC_CALENDARS_COLORS_DEF.
		Device.setCalendars("Work;Bob's;Home", "#ff0000;#00ff00", "true;false;true");
		assertEquals(1, p.getCalendarID("Bob's"));
		// A name not in the list gives -1, and an index past the end gives "---".
		assertEquals(-1, p.getCalendarID("Gone"));
		assertEquals("Home", p.getCalendarName(2));
		assertEquals("---", p.getCalendarName(7));
		assertEquals("#00ff00", p.getCalendarColor("Bob's"));
		assertEquals(StdPrefClass.SYNC_CALENDARS_COLORS_DEF, p.getCalendarColor("Home"));
		assertFalse(p.getCalendarIsCustomViewSelected("Bob's"));
		assertTrue(p.getCalendarIsCustomViewSelected("Home"));
		// One clause per calendar, joined by AND, with the apostrophe in Bob's doubled for SQL.
		assertEquals("calendar !='Work' AND calendar !='Bob''s' AND calendar !='Home'", p.getWhereForNotCalsUsed());
		Device.setCalendars("Work;Home", "#ff0000;#00ff00", StdPrefClass.SYNC_CALENDARS_SELECTED_DEF);
		assertTrue(p.getCalendarIsCustomViewSelected("Home"));
	}

	@Test
	public void selectionsAndVersions() {
		String[] items = { "x", "y", "z" };
		// The order in the text does not matter, and "q", which is not among the items, is
		// dropped.
		boolean[] sel = StdPrefClass.getSelectedItems(items, "z x q", " ");
		assertArrayEquals(new boolean[] { true, false, true }, sel);
		assertEquals("x;z", StdPrefClass.getSelectedItemToString(items, sel, ";"));
		// With 2, the result starts at "bcd" and leaves out "a".
		assertEquals("bcd,ef", StdPrefClass.arrayToString(new String[] { "a", "bcd", "ef" }, 2, ","));

		StdPrefClass p = new StdPrefClass(Device.app());
		// The first call for a key reports a new version and the next does not; setting the force
		// flag makes it report new once more and clears the flag.
		assertTrue(p.isNewVersion("v", "force", false));
		assertFalse(p.isNewVersion("v", "force", false));
		p.putBoolean("force", true);
		assertTrue(p.isNewVersion("v", "force", false));
		assertFalse(p.getBoolean("force", true));
	}
}
