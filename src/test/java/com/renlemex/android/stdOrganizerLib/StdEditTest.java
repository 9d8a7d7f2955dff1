/*
 * Drives the StdEdit editor through its UI. Each test opens an item from the "all" list, changes
 * fields by typing, through dialogs, the star, the link and the tag pickers, then confirms and
 * checks the result. The edited row is checked with Device.col only after Device.returnResult
 * hands the editor's result back to the list. touch sends a bare ACTION_DOWN and idles the main
 * looper, for fields that react to touch rather than to click. set writes an EditText by its id.
 */
package com.renlemex.android.stdOrganizerLib;

import static com.renlemex.android.Device.col;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.renlemex.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StdEditTest {

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	private static void set(StdEdit edit, int id, String text) {
		((EditText) edit.findViewById(id)).setText(text);
	}

	@Test
	public void everyFieldReachesTheRow() {
		// Two rows with the tags urgent and green, so the tag field later offers exactly these
		// two.
		Device.setCalendars("Work;Home", "#ff0000;#00ff00", "true;true");
		long id = Device.addStd("Work", 0, "report", "urgent");
		Device.addStd("Home", 0, "garden", "green");
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.mmenu_All).performClick();
		StdList list = Device.follow(main, StdList.class);

		ListView lv = list.getListView();
		lv.performItemClick(null, 1, id);	// garden, report
		// Peeked rather than taken, so Device.follow can still start the editor from it and
		// returnResult can answer it later.
		Intent started = shadowOf(list).peekNextStartedActivity();
		StdEdit edit = Device.follow(list, StdEdit.class);
		assertEquals("report", ((EditText) edit.findViewById(R.id.editTextTitle)).getText().toString());
		CheckBox allDay = (CheckBox) edit.findViewById(R.id.cbAllDay);
		assertTrue(allDay.isChecked());

		set(edit, R.id.editTextTitle, "report v2");
		set(edit, R.id.editTextTask, "write it");
		set(edit, R.id.editTextPlace, "office");
		touch(edit.findViewById(R.id.editTextCollection));
		AlertDialog cals = Device.dialog(edit.getString(R.string.label_collections));
		// The second calendar entry is Home, which the row's calendar column must show after
		// saving.
		cals.getListView().performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		edit.findViewById(R.id.editImgStarred).performClick();
		allDay.setChecked(false);

		edit.findViewById(R.id.editTextLink).performClick();
		AlertDialog link = Device.dialog(null);
		// Spaces around the link are given on purpose; the stored link must be trimmed.
		Device.find(link.getWindow().getDecorView(), EditText.class).setText(" http://firm.example/r ");
		Device.press(link, AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.LLPreview).getVisibility());
		edit.findViewById(R.id.labelTextPlace).performClick();
		Device.dialog(null).getListView().performItemClick(null, 0, 0);	// Open the place
		assertEquals("office", shadowOf(edit).getNextStartedActivity().getDataString());
		// With activity checks on, opening the place finds no handler. The test goes on using the
		// editor, so that failure must be handled inside StdEdit.
		shadowOf(Device.app()).checkActivities(true);	// no app opens "office": the editor stays
		edit.findViewById(R.id.labelTextPlace).performClick();
		Device.dialog(null).getListView().performItemClick(null, 0, 0);
		shadowOf(Device.app()).checkActivities(false);

		MultiAutoCompleteTextView tags = (MultiAutoCompleteTextView) edit.findViewById(R.id.macTextViewTags);
		assertEquals(2, tags.getAdapter().getCount());	// the known tags: green, urgent
		// "Urgent" is stored as "urgent", so known tags are matched without regard to case.
		tags.setText("Urgent boss@firm.example");

		// The row is read only after the result reaches the list.
		edit.findViewById(R.id.btnConfirm).performClick();
		Device.returnResult(list, started, edit);

		String where = "_id=" + id;
		assertEquals("report v2", col(where, "title"));
		assertEquals("write it", col(where, "task"));
		assertEquals("office", col(where, "place"));
		assertEquals("Home", col(where, "calendar"));
		assertEquals("1", col(where, "starred"));
		assertEquals("http://firm.example/r", col(where, "link"));
		assertEquals("urgent boss@firm.example", col(where, "tags"));
		assertFalse(new StdDateTime(col(where, "dtFrom")).isAllDay());

		edit.findViewById(R.id.ibHelp).performClick();
		assertEquals("http://organizer-help.example/search/label/stdedit",
				shadowOf(edit).getNextStartedActivity().getDataString());
	}

	@Test
	public void tagsFromAContactAndFromKnownTags() {
		// The contacts provider must be installed before a contact can be added and picked.
		Device.installProviders();
		long ann = Device.addContact("Ann Lee", "ann@mail.example", null);
		Device.addStd("Work", 0, "report", "urgent");
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.mmenu_All).performClick();
		StdList list = Device.follow(main, StdList.class);
		list.getListView().performItemClick(null, 0, 0);
		StdEdit edit = Device.follow(list, StdEdit.class);
		MultiAutoCompleteTextView tags = (MultiAutoCompleteTextView) edit.findViewById(R.id.macTextViewTags);
		String title = edit.getString(R.string._edit) + " " + edit.getString(R.string.label_tags);

		edit.findViewById(R.id.labelTextTags).performClick();
		// The first option of the tags dialog picks a contact: the test answers the ACTION_PICK
		// with that contact's URI, then picks its first entry.
		Device.dialog(title).getListView().performItemClick(null, 0, 0);	// Contact
		ShadowLooper.idleMainLooper();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(edit).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(
				android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, ann)));
		Device.dialog(edit.getString(R.string.label_contact)).getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		// The contact's address is added after the tag already there.
		assertEquals("urgent ann@mail.example", tags.getText().toString());

		edit.findViewById(R.id.labelTextTags).performClick();
		Device.dialog(title).getListView().performItemClick(null, 1, 1);	// Tags
		ShadowLooper.idleMainLooper();
		AlertDialog known = Device.dialog(edit.getString(R.string.label_tags));
		known.getListView().performItemClick(null, 0, 0);	// unticks "urgent"
		Device.press(known, AlertDialog.BUTTON_POSITIVE);
		// Confirming the known-tags dialog with nothing ticked empties the field. The contact
		// address added before is dropped as well, so the field is replaced by the ticked tags.
		assertEquals("", tags.getText().toString());
	}
}
