/*
 * Drives the organizer's voice dialogues under Robolectric. Each test starts the main activity and
 * drops the account picker it launches. It then feeds phrases through Device.turn and checks the
 * next activity, the replies read back by Device.spoken and Device.allSpoken, or the rows read
 * back by Device.col. mainSaying is the entry point from the main screen's voice button.
 * listSaying and the list tests instead open the "all" list with the isSpeaking extra. setUp
 * installs the stub recognizer and the providers before each test, since every dialogue goes
 * through them.
 */
package com.renlemex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renlemex.android.Device;
import com.renlemex.android.stdOrganizerLib.R;
import com.renlemex.android.stdOrganizerLib.StdList;
import com.renlemex.android.stdOrganizerLib.StdMailList;
import com.renlemex.android.stdOrganizerLib.StdMsgsList;
import com.renlemex.android.stdOrganizerLib.StdOrganizerLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceDialogueTest {

	@Before
	public void setUp() {
		// Both installs run before each test so that every activity started below finds the stub
		// recognizer and the providers in place.
		Device.installRecognizer();
		Device.installProviders();
	}

	/**
	 * Opens a fresh main screen, taps the voice button and speaks the phrases. The assertion
	 * requires that Device.turn returns the main screen's prompt to pronounce a command, so a
	 * command that ends its own dialogue differently fails here.
	 */
	private static StdOrganizerLib mainSaying(String... phrases) {
		StdOrganizerLib main = Device.startMain(true);
		// The account picker is the first activity the main screen starts; it is taken off the
		// queue so that next() sees the activity the spoken command starts.
		shadowOf(main).getNextStartedActivity();	// the account picker
		main.findViewById(R.id.ivVoice).performClick();
		assertEquals(main.getString(R.string.speak_pronounceCmd), Device.turn(main, phrases));
		return main;
	}

	/**
	 * Takes the next started activity of a and fails unless its component class is cls, returning
	 * the intent so callers can check its action and extras.
	 */
	private static Intent next(android.app.Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void commandsOfTheMainScreen() {
		// Two visible calendars are set so that the spoken word "home" can match the calendar
		// named Home.
		Device.setCalendars("Work;Home", "#ff0000;#00ff00", "true;true");
		// Given both spellings, the favourites command opens the list with btnId set to the
		// Favorite menu entry.
		assertEquals(R.id.mmenu_Favorite, next(mainSaying("favourites", "Favorites"), StdList.class).getIntExtra("btnId", 0));
		// "insert" opens the list with ACTION_INSERT and passes the rest of the phrase as
		// filterString.
		Intent insert = next(mainSaying("insert buy bread"), StdList.class);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("buy bread", insert.getStringExtra("filterString"));
		assertEquals("milk", next(mainSaying("filter milk"), StdList.class).getStringExtra("filterString"));
		Intent home = next(mainSaying("home"), StdList.class);
		// Lower-cased before comparing, so the capitalization carried in btnText does not matter.
		assertEquals("home", home.getStringExtra("btnText").toLowerCase());
		assertEquals(R.id.mmenu_Custom, next(mainSaying("custom"), StdList.class).getIntExtra("btnId", 0));
		next(mainSaying("inbox"), StdMailList.class);
		next(mainSaying("messages"), StdMsgsList.class);

		// The help reply must begin with the "can pronounce" text and include the send-message
		// command.
		StdOrganizerLib main = mainSaying("help");
		String help = Device.spoken();
		assertTrue(help, help.startsWith(main.getString(R.string.shelp_canPronounce)) && help.contains("Send message"));
		// An unknown phrase gets the not-recognized answer, read back through Device.spoken.
		mainSaying("dance now");
		assertTrue(Device.spoken().startsWith(main.getString(R.string.shelp_commandNotRecognize)));
		mainSaying("google");
		assertTrue(Device.spoken().contains(" google " + main.getString(R.string.shelp_search)));
	}

	@Test
	public void smsByVoice() {
		Device.addContact("John Smith", null, "+15550001");
		StdOrganizerLib main = mainSaying("send message");
		// The text grows to 22 + 8 × 22 = 198 characters, beyond the 160 of one SMS, so the sent
		// message must be split into several parts.
		String text = "see you at six tonight";
		for (int i = 0; i < 8; i++)
			text += " and bring the tickets";
		assertEquals("Message: say the text", Device.turn(main, text));
		assertTrue(Device.turn(main, "confirm").startsWith("Message: " + text + "."));
		// An unknown name gets the recipients prompt again, so the dialogue stays on the recipient
		// step.
		assertEquals("Recipients: say the name", Device.turn(main, "Nobody Known"));
		assertEquals("No items say the name", Device.turn(main, "John Smith"));
		// The reply to "1" carries the contact's number, and the message is sent to it.
		assertTrue(Device.turn(main, "1").contains("+15550001"));
		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms =
				shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+15550001", sms.getDestinationAddress());
		assertTrue(sms.getParts().size() > 1);
		// Joining the parts gives the text back unchanged, so the split neither drops nor adds
		// characters.
		assertEquals(text, String.join("", sms.getParts()));
		assertTrue(Device.spoken().startsWith(main.getString(R.string.speak_messageSent)));
	}

	@Test
	public void callAContactWithOneNumber() {
		// Two contacts exist, so the spoken name has to pick out one of them.
		Device.addContact("John Smith", null, "+15550001");
		Device.addContact("Ann Lee", null, "+15550002");
		StdOrganizerLib main = mainSaying("call John Smith");
		java.util.List<String> said = Device.allSpoken();
		// The next-to-last reply names the chosen number and the last one announces the call.
		assertTrue(said.toString(), said.get(said.size() - 2).contains("+15550001"));
		assertEquals(main.getString(R.string.speak_calling), said.get(said.size() - 1));
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+15550001", call.getDataString());
	}

	/**
	 * Opens the "all" list from a fresh main screen and rebuilds StdList from that intent with
	 * isSpeaking set to true. Robolectric's setup runs it through create, start and resume before
	 * the phrases are spoken.
	 */
	private static StdList listSaying(String... phrases) {
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.mmenu_All).performClick();
		Intent i = shadowOf(main).getNextStartedActivity().putExtra("isSpeaking", true);
		StdList list = org.robolectric.Robolectric.buildActivity(StdList.class, i).setup().get();
		Device.turn(list, phrases);
		return list;
	}

	@Test
	public void longTextIsReadInChunksAndOkReadsOn() {
		String task = "";
		// Sixty words, word0 to word59, so the task cannot be read in one go.
		for (int i = 0; i < 60; i++)
			task += "word" + i + " ";
		com.renlemex.android.stdOrganizerLib.StdDbAdapter db =
				new com.renlemex.android.stdOrganizerLib.StdDbAdapter(Device.app()).open();
		db.createStd("Work", 5, 0, "long", task, "", "", "2030-01-10", "2030-01-11", "", 0);
		db.close();
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.mmenu_All).performClick();
		Intent i = shadowOf(main).getNextStartedActivity().putExtra("isSpeaking", true);
		StdList list = org.robolectric.Robolectric.buildActivity(StdList.class, i).setup().get();
		String first = Device.turn(list, "OK");
		// The first chunk starts with the title and word0 and ends with the continue prompt. The
		// second chunk starts at word30, so the first one held word0 to word29.
		assertTrue(first, first.startsWith("long: word0 ") && first.endsWith("." + list.getString(R.string.speak_continue)));
		String second = Device.spoken();
		assertTrue(second, second.startsWith(" word30 ") && second.endsWith(list.getString(R.string.speak_continue)));
		// Another "OK" reads on; the part read last no longer holds word0.
		Device.turn(list, "OK");
		String last = Device.spoken();
		assertTrue(last, last.startsWith(" word") && !last.contains("word0 "));
	}

	@Test
	public void listCommandsAndMoveDate() throws Exception {
		// Three rows, a, b and c, in the same calendar. Each reply below is checked by its start
		// or end, and each change by reading the row's column back.
		long a = Device.addStd("Work", 0, "a", "");
		long b = Device.addStd("Work", 0, "b", "");
		Device.addStd("Work", 0, "c", "");
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.mmenu_All).performClick();
		Intent i = shadowOf(main).getNextStartedActivity().putExtra("isSpeaking", true);
		StdList list = org.robolectric.Robolectric.buildActivity(StdList.class, i).setup().get();

		assertTrue(Device.turn(list, "next").startsWith("a: "));
		assertTrue(Device.turn(list, "star").startsWith("b: "));
		assertEquals("1", Device.col("_id=" + b, "starred"));
		assertTrue(Device.turn(list, "previous").endsWith("Favorite"));
		assertTrue(Device.turn(list, "delete").startsWith("a: "));
		// Deleting the current item removes row a, so looking up its _id gives null.
		assertEquals(null, Device.col("_id=" + a, "_id"));
		// Date, then time "10 30", then duration "45", then confirm. Row b then starts at 10:30 on
		// the spoken day and ends 45 × 60000 = 2,700,000 ms later.
		assertTrue(Device.turn(list, "January 20, 2030").startsWith("b: "));
		assertTrue(Device.turn(list, "tomorrow").endsWith("hours minutes?"));
		assertEquals("hours minutes?", Device.turn(list, "10 30"));
		assertTrue(Device.turn(list, "45").endsWith("duration minutes?"));
		assertTrue(Device.turn(list, "confirm").endsWith(list.getString(R.string._cancel) + "."));
		com.renlemex.android.stdOrganizerLib.StdDateTime from = new com.renlemex.android.stdOrganizerLib.StdDateTime(Device.col("_id=" + b, "dtFrom"));
		com.renlemex.android.stdOrganizerLib.StdDateTime to = new com.renlemex.android.stdOrganizerLib.StdDateTime(Device.col("_id=" + b, "dtTo"));
		assertTrue(Device.col("_id=" + b, "dtFrom").startsWith("2030-01-20T10:30"));
		assertEquals(45 * 60000, to.getDateTime().getValue() - from.getDateTime().getValue());
	}
}
