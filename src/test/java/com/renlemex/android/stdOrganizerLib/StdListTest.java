/*
 * Robolectric tests that drive the StdList screen end to end. Each test seeds std rows through
 * Device.addStd or StdDbAdapter and opens the list from the main screen's All button. It then
 * clicks options-menu items or feeds built context-menu items, and checks the resulting rows,
 * database columns or started intents. The helpers share no state: titles reads the rows in
 * display order, touch rewrites dtUpdated so sort order is predictable, and clickItem picks a row
 * of a list dialog and lets the main looper run the result.
 */
package com.renlemex.android.stdOrganizerLib;

import static com.renlemex.android.Device.addStd;
import static com.renlemex.android.Device.contextItem;
import static com.renlemex.android.Device.stds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.renlemex.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StdListTest {
	// context menu ids of StdList
	private static final int MENU_DELETE = 2, MENU_SPEECH = 3, MENU_TOGGLESTARRED = 14, MENU_MOVEDT = 16,
			MENU_MOVETO = 17, MENU_SENDMAIL = 18, MENU_SEARCHMAILBYTITLE = 19, MENU_OPEN_LINK = 21;

	/**
	 * Starts the main screen with the licence accepted and consumes the intent it starts on
	 * launch, so that later getNextStartedActivity calls see only intents started from the list;
	 * then it presses All.
	 */
	private static StdList openAll() {
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.mmenu_All).performClick();
		return Device.follow(main, StdList.class);
	}

	/**
	 * Joins the title column of every adapter row in display order with commas and no spaces; an
	 * empty list gives "", and rows apple and banana give "apple,banana".
	 */
	private static String titles(StdList list) {
		String s = "";
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getListAdapter().getItem(i);
			s += (s.equals("") ? "" : ",") + c.getString(c.getColumnIndex("title"));
		}
		return s;
	}

	/**
	 * Writes dtUpdated straight to the row with that title, using its own adapter that it opens
	 * and closes.
	 */
	private static void touch(String title, long updated) {
		StdDbAdapter db = new StdDbAdapter(Device.app()).open();
		db.execSQL("UPDATE stds SET dtUpdated=" + updated + " WHERE title='" + title + "'");
		db.close();
	}

	/**
	 * Clicks row pos with a freshly built row view, then idles the main looper so work posted by
	 * the click handler is done before the caller asserts.
	 */
	private static void clickItem(AlertDialog d, int pos) {
		ListView lv = d.getListView();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void sortsCollapseAndFilters() {
		addStd("Work", 0, "banana", "fruit");
		addStd("Work", 0, "apple", "fruit red");
		addStd("Work", 0, "carrot", "veg");
		// dtUpdated values 1, 2 and 3 run opposite to title order, so the two sorts give visibly
		// different orders.
		touch("carrot", 1);
		touch("banana", 2);
		touch("apple", 3);
		StdList list = openAll();
		// The list opens sorted by title.
		assertEquals("apple,banana,carrot", titles(list));
		shadowOf(list).clickMenuItem(R.id.menu_sortByLastUpdate);
		// Last-update order is ascending dtUpdated: carrot (1), banana (2), apple (3).
		assertEquals("carrot,banana,apple", titles(list));
		shadowOf(list).clickMenuItem(R.id.menu_sortByTitle);
		assertEquals("apple,banana,carrot", titles(list));

		// Expand and collapse swap visibility: after expanding, the adapter's mode is EXPAND and
		// only collapse is offered.
		assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.menu_expand).isVisible());
		shadowOf(list).clickMenuItem(R.id.menu_expand);
		assertEquals(StdAdapter.EXPAND, ((StdAdapter) list.getListAdapter()).getViewMode());
		assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.menu_collapse).isVisible());
		assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.menu_expand).isVisible());

		shadowOf(list).clickMenuItem(R.id.menu_filterByString);
		AlertDialog d = Device.dialog(null);
		// With two words in the filter, both apple and carrot are kept, so a row matching either
		// word passes.
		Device.find(d.getWindow().getDecorView(), EditText.class).setText("apple carrot");
		Device.press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("apple,carrot", titles(list));
		// Cancelling the filter brings back all three rows.
		shadowOf(list).clickMenuItem(R.id.menu_filterCancel);
		assertEquals("apple,banana,carrot", titles(list));

		shadowOf(list).clickMenuItem(R.id.menu_filterByTags);
		d = Device.dialog(list.getString(R.string.label_tags));
		clickItem(d, 1);	// fruit, red, veg
		Device.press(d, AlertDialog.BUTTON_POSITIVE);
		// Position 1 of the tag list is red, and only apple carries it.
		assertEquals("apple", titles(list));
	}

	@Test
	public void addThroughTheEditorAndQuickAdd() {
		StdList list = openAll();
		// The intent is only peeked, so Device.follow can still reach the editor, and returnResult
		// can pass the editor's result back to the list with it.
		shadowOf(list).clickMenuItem(R.id.menu_insert);
		Intent started = shadowOf(list).peekNextStartedActivity();
		StdEdit edit = Device.follow(list, StdEdit.class);
		((EditText) edit.findViewById(R.id.editTextTitle)).setText("dentist");
		edit.findViewById(R.id.btnConfirm).performClick();
		Device.returnResult(list, started, edit);
		// The new row is the only one, because this test seeded nothing.
		assertEquals("dentist", titles(list));

		// ACTION_INSERT with a filterString creates a std titled with that text, counted
		// afterwards in the table.
		Intent quick = new Intent(Device.app(), StdList.class).setAction(Intent.ACTION_INSERT)
				.putExtra("btnId", R.id.mmenu_All).putExtra("filterString", "pay rent");
		Robolectric.buildActivity(StdList.class, quick).setup();
		assertEquals(1, stds("title='pay rent'").getCount());

		// Without filterString the same action opens StdEdit instead.
		Intent empty = new Intent(Device.app(), StdList.class).setAction(Intent.ACTION_INSERT).putExtra("btnId", R.id.mmenu_All);
		StdList l2 = Robolectric.buildActivity(StdList.class, empty).setup().get();
		assertEquals(StdEdit.class.getName(), shadowOf(l2).getNextStartedActivity().getComponent().getClassName());

		// Shared text/plain goes to StdEdit, with EXTRA_TEXT as its link extra and EXTRA_SUBJECT
		// as its title extra.
		Intent send = new Intent(Intent.ACTION_SEND).setClass(Device.app(), StdList.class).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://news.example/page").putExtra(Intent.EXTRA_SUBJECT, "News");
		StdList l3 = Robolectric.buildActivity(StdList.class, send).setup().get();
		Intent toEdit = shadowOf(l3).getNextStartedActivity();
		assertEquals("http://news.example/page", toEdit.getStringExtra("link"));
		assertEquals("News", toEdit.getStringExtra("title"));
	}

	@Test
	public void demoLimitStopsTheHundredAndFirstItem() {
		StdDbAdapter db = new StdDbAdapter(Device.app()).open();
		// Each create up to MAX_ITEM_DEMO rows returns a positive id; the next one returns -1.
		for (int i = 0; i < StdDbAdapter.MAX_ITEM_DEMO; i++)
			assertTrue(db.createStd("Work", 5, 0, "t" + i, "", "", "", "2030-01-10", "2030-01-11", "", 0) > 0);
		assertEquals(-1, db.createStd("Work", 5, 0, "one more", "", "", "", "2030-01-10", "2030-01-11", "", 0));
		db.close();
	}

	@Test
	public void contextActions() throws Exception {
		// With two calendars, position 1 of the move-to dialog is Home.
		Device.setCalendars("Work;Home", "#ff0000;#00ff00", "true;true");
		// The tags hold an address and a word; the send-mail action later takes the address from
		// them.
		long id = addStd("Work", 0, "report", "boss@firm.example urgent");
		StdList list = openAll();

		// contextItem takes the menu id, the list position and the row id; toggling an unstarred
		// row stores "1".
		list.onContextItemSelected(contextItem(MENU_TOGGLESTARRED, 0, id));
		assertEquals("1", Device.col("_id=" + id, "starred"));

		list.onContextItemSelected(contextItem(MENU_MOVETO, 0, id));
		clickItem(Device.dialog(list.getString(R.string.label_collections)), 1);
		assertEquals("Home", Device.col("_id=" + id, "calendar"));

		list.onContextItemSelected(contextItem(MENU_MOVEDT, 0, id));
		clickItem(Device.dialog(list.getString(R.string.label_daysToDt)), 1);	// 2 days
		StdDateTime in2 = new StdDateTime();
		in2.add(java.util.Calendar.DATE, 2);
		in2.setAsAllDay();
		// The expected dtFrom is today plus two days as an all-day value in RFC 3339 form.
		assertEquals(in2.getDateTime().toStringRfc3339(), Device.col("_id=" + id, "dtFrom"));

		list.onContextItemSelected(contextItem(MENU_SPEECH, 0, id));
		// The spoken text ends with the calendar, which is Home after the earlier move.
		assertEquals("report: task of report Home", Device.spoken());

		long gone = addStd("Work", 0, "gone", "oldtag");
		StdDbAdapter tdb = new StdDbAdapter(Device.app()).open();
		tdb.execSQL("UPDATE stds SET trash=1 WHERE _id=" + gone);
		// The trashed row's tag still counts (3 entries) until refreshTags rebuilds the list,
		// which leaves only report's two tags.
		assertEquals(3, tdb.getTagsArray(false).length);
		shadowOf(list).clickMenuItem(R.id.menu_refreshTags);
		assertEquals(java.util.Arrays.asList("boss@firm.example", "urgent"), java.util.Arrays.asList(tdb.getTagsArray(false)));
		tdb.close();

		list.onContextItemSelected(contextItem(MENU_SENDMAIL, 0, id));
		// Send mail starts a chooser around the mail intent, whose single recipient is the address
		// from the tags and whose subject is the title.
		Intent chooser = shadowOf(list).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("boss@firm.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		assertEquals("report", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		list.onContextItemSelected(contextItem(MENU_SEARCHMAILBYTITLE, 0, id));
		Intent search = shadowOf(list).getNextStartedActivity();
		assertEquals(StdMailList.class.getName(), search.getComponent().getClassName());
		assertEquals("report", search.getStringExtra(StdMailList.EXTRA_FILTER));

		StdDbAdapter db = new StdDbAdapter(Device.app()).open();
		// The link is written straight to the table; open link then starts an intent carrying it
		// as data.
		db.updateStdField(id, "link", "http://firm.example/report");
		db.close();
		shadowOf(list).clickMenuItem(R.id.menu_filterCancel);
		list.onContextItemSelected(contextItem(MENU_OPEN_LINK, 0, id));
		assertEquals("http://firm.example/report", shadowOf(list).getNextStartedActivity().getDataString());

		// Share wraps an EXTRA_STREAM file in a chooser, and the file text has a "Title: report"
		// line.
		shadowOf(list).clickMenuItem(R.id.menu_share);
		Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File file = new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text, text.contains("Title: report\n"));

		// This row has no sync ids, so delete removes it from the table and the list is left
		// empty.
		list.onContextItemSelected(contextItem(MENU_DELETE, 0, id));
		assertEquals(0, stds("_id=" + id).getCount());
		assertEquals("", titles(list));
	}

	@Test
	public void deleteTrashesASyncedRowAndRemovesALocalOne() {
		Device.setCalendars("Work", "#ff0000", "true");
		long synced = addStd("Work", 0, "synced", "");
		long local = addStd("Default", 0, "local", "");
		StdDbAdapter db = new StdDbAdapter(Device.app()).open();
		// Sync ids on the Work row make delete only set trash on it, while the Default row without
		// them is removed outright.
		db.updateGId(synced, "ev1", "e1", 5);
		db.close();
		StdList list = openAll();
		// rows sorted by date then title: local, synced
		list.onContextItemSelected(contextItem(MENU_DELETE, 1, synced));
		assertEquals("1", Device.col("_id=" + synced, "trash"));
		list.onContextItemSelected(contextItem(MENU_DELETE, 0, local));
		assertEquals(0, stds("_id=" + local).getCount());
	}
}
