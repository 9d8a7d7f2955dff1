/*
 * Robolectric tests of the SMS list. setUp installs the recognizer and providers, adds a contact
 * for one number and writes two incoming messages to the SMS inbox provider. Each test then opens
 * StdMsgsList from the main screen and checks its rows, the reply, new and help actions, or a
 * reply by voice sent through SmsManager.
 */
package com.renlemex.android.stdOrganizerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.renlemex.android.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StdMsgsListTest {

	@Before
	public void setUp() {
		Device.installRecognizer();
		Device.installProviders();
		Device.addContact("John Smith", null, "+15550001");
		// The other message is newer (date 2000 against 1000), so it is row 0.
		sms("+15550001", 1000, "see you");
		sms("+15559999", 2000, "your parcel");
	}

	private static void sms(String address, long date, String body) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("date", date);
		v.put("body", body);
		Device.app().getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	private static StdMsgsList open(StdOrganizerLib main) {
		// Consumes the intent the main screen starts on launch before the messages button is
		// pressed.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.ivMsgs).performClick();
		return Device.follow(main, StdMsgsList.class);
	}

	private static String row(StdMsgsList list, int pos) {
		return ((TextView) list.getListAdapter().getView(pos, null, list.getListView()).findViewById(R.id.tvBody))
				.getText().toString();
	}

	@Test
	public void inboxWithContactNamesReplyNewAndHelp() {
		StdMsgsList list = open(Device.startMain(true));
		assertEquals(2, list.getListAdapter().getCount());
		// A row is the sender, a colon, a newline, a space, the body and ". "; a known number is
		// shown as the contact name.
		assertEquals("+15559999:\n your parcel. ", row(list, 0));
		assertEquals("John Smith:\n see you. ", row(list, 1));

		// Menu.FIRST is the reply item; position 1 is the contact's message, so the intent is
		// SENDTO its number.
		list.onContextItemSelected(Device.contextItem(android.view.Menu.FIRST, 1, 1));
		Intent reply = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, reply.getAction());
		assertEquals("smsto:+15550001", reply.getDataString());
		shadowOf(list).clickMenuItem(R.id.menu_new);
		assertEquals("smsto:", shadowOf(list).getNextStartedActivity().getDataString());
		shadowOf(list).clickMenuItem(R.id.menu_help);
		assertEquals(StdPrefClass.BLOG_MSGSLIST, shadowOf(list).getNextStartedActivity().getDataString());
	}

	@Test
	public void replyByVoice() {
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.ivVoice).performClick();
		Device.turn(main, "messages");
		StdMsgsList list = Device.follow(main, StdMsgsList.class);
		// Next reads row 0, and reply answers row 1; the SMS sent is one part ending in a newline.
		assertEquals("+15559999:\n your parcel. ", Device.turn(list, "next"));
		assertEquals("John Smith:\n see you. ", Device.turn(list, "reply"));
		Device.turn(list, "on my way home");
		Device.turn(list, "confirm");
		assertTrue(Device.turn(list, "confirm").contains("+15550001"));
		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms =
				shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+15550001", sms.getDestinationAddress());
		assertEquals(java.util.Arrays.asList("on my way home\n"), sms.getParts());
	}
}
