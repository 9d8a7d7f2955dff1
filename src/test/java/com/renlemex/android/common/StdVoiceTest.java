/*
 * Robolectric tests of StdVoice. They cover matching command words, reading numbers, dates and
 * times from recognizer candidates, splitting long text into spoken chunks, and picking contacts
 * by spoken name. Each test gets a fresh StdVoice from voice(), whose Host activity forwards the
 * speech engine's init to it. Device supplies the engine, the preferences and the contact
 * providers.
 */
package com.renlemex.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlemex.android.Device;
import com.renlemex.android.stdOrganizerLib.R;
import com.renlemex.android.stdOrganizerLib.StdPrefClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StdVoiceTest {

	/** An activity that hands the engine's start to its StdVoice, as VoiceActivity does. */
	public static class Host extends android.app.Activity implements android.speech.tts.TextToSpeech.OnInitListener,
			android.speech.tts.TextToSpeech.OnUtteranceCompletedListener {
		StdVoice mVoice;

		/**
		 * Forwards the engine's status to StdVoice.init; voice() sets mVoice right after the
		 * activity is built.
		 */
		public void onInit(int status) {
			mVoice.init(status);
		}

		/**
		 * These tests don't use completions.
		 */
		public void onUtteranceCompleted(String id) {
		}
	}

	private static StdVoice voice() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		host.mVoice = new StdVoice(host, null);
		return host.mVoice;
	}

	/**
	 * A list of candidate phrases, in the form a recognizer returns them.
	 */
	private static ArrayList<String> said(String... phrases) {
		return new ArrayList<String>(Arrays.asList(phrases));
	}

	@Test
	public void commandsMatchWholeWordsAndCanBeRenamed() {
		StdVoice v = voice();
		// "callers" fails because only whole words match, so the second candidate wins: index 1,
		// the lowercased command, and the rest of the phrase as the extra.
		assertTrue(v.recognizeCmd(said("callers", "Call John Smith"), R.string.menu_call, true));
		assertEquals(1, v.idLastRecCmd);
		assertEquals("call", v.mCommand);
		assertEquals("john smith", v.mCommandExtra);
		assertFalse(v.recognizeCmd(said("recall"), R.string.menu_call, false));
		assertTrue(v.recognizeCmd("send message", R.string.menu_sendMessage, false));
		assertFalse(v.recognizeCmd("send mail", R.string.menu_sendMessage, false));
		// the word of a command can be changed by the "rec_" preference
		new StdPrefClass(Device.app()).putString("rec_call", "phone");
		assertTrue(v.recognizeCmd(said("phone Ann"), R.string.menu_call, true));
		assertFalse(v.recognizeCmd(said("call Ann"), R.string.menu_call, false));
		// the mail reply word is not the start of the SMS reply word
		String sms = Device.app().getString(R.string.pref_voice_recogn_replyMessage1_def);
		assertFalse(v.recognizeCmd(sms, R.string.pref_voice_recogn_replyMail1_def, false));
		assertTrue(v.recognizeCmd("reply", R.string.pref_voice_recogn_replyMail1_def, false));
	}

	@Test
	public void numbersDatesAndTimes() {
		StdVoice v = voice();
		assertEquals(2, v.recognizeInt(said("page two", "2 of 60")));
		// When no candidate holds a number, the result is -1.
		assertEquals(-1, v.recognizeInt(said("none")));
		assertEquals(3, v.recognizeExtraInt(said("next 3"), 1));
		// The second argument is the value returned when no number follows the command.
		assertEquals(1, v.recognizeExtraInt(said("next"), 1));
		assertEquals("john smith", v.recognizeExtraFromCmd("append john smith"));
		// A phrase that holds only the command word leaves an empty extra.
		assertEquals("", v.recognizeExtraFromCmd("append"));

		assertFalse(v.recognizeDate(said("tomorrow")));
		// "tomorrow" alone is rejected; with the second candidate added, the date is found at
		// index 1 and marked all-day.
		assertTrue(v.recognizeDate(said("tomorrow", "March 5, 2031")));
		assertEquals(1, v.idLastRecCmd);
		assertTrue(v.mStdDateTime.isAllDay());
		assertEquals(1, v.recognizeOurMinute(said("at 9")));
		assertEquals(2, v.recognizeOurMinute(said("0 45")));
		assertEquals(0, v.recognizeOurMinute(said("at 99 o'clock")));
		// "at 9" and "0 45" give the hour and the minutes, while "at 99 o'clock" returns 0; the
		// time ends as 09:45 on the recognized date.
		assertTrue(v.mStdDateTime.getDateTime().toStringRfc3339().startsWith("2031-03-05T09:45"));
	}

	@Test
	public void longTextEndsItsChunksAtAStopOrASpace() {
		StdVoice v = voice();
		char[] text = new char[500];
		Arrays.fill(text, 'x');
		text[215] = '.';
		text[210] = ' ';
		v.speak(new String(text), "Utr_speakStd", 0);
		// Makes Device fire the new engine's onInit once, so StdVoice is initialised.
		Device.spoken();
		// Starting from 0, the chunk ends just after the stop at 215, which gives 216; with the
		// stop removed, it ends at the space, 210.
		assertEquals(216, v.getTtsLastEnd());
		text[215] = 'x';
		v.speak(new String(text), "Utr_speakStd", 0);
		assertEquals(210, v.getTtsLastEnd());
		text[210] = 'x';
		v.speak(new String(text), "Utr_speakStd", 300);
		// With no stop or space after 300, the chunk runs to the end of the 500 characters, and
		// the whole text counts as read.
		assertEquals(500, v.getTtsLastEnd());
		assertTrue(v.hasReadFully());
		v.speak(null, null, 0);
		// A call with null text and id leaves the end at 200 and the text not fully read.
		assertEquals(200, v.getTtsLastEnd());
		assertFalse(v.hasReadFully());
	}

	@Test
	public void contactNamesAndTypes() {
		Device.installProviders();
		long john = Device.addContact("John Paul Smith", "jp@home.example", "+1555");
		Device.addContact("Johanna", null, null);
		StdVoice v = voice();
		// msgTo is given an empty list before pickContact.
		v.msgTo = new ArrayList<String>();
		// three words or more: the last is the type of address
		v.pickContact("john paul home", StdVoice.pickContactType.MAIL);
		assertEquals(1, v.mContactsList.size());
		assertEquals("home", v.mContactsList.get(0).data3);
		assertEquals("jp@home.example", v.mContactDataList.get(0).value);
		// Only a home address was added, so asking for work addresses finds none.
		List<StdContacts.ContactData> work = new StdContacts(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get())
				.getEMails(String.valueOf(john), "work");
		assertEquals(0, work.size());
		v.pickContact("j", StdVoice.pickContactType.PHONE);
		// "j" matches both names, so both contacts are listed.
		assertEquals(2, v.mContactsList.size());
		v.pickContact("paul", StdVoice.pickContactType.PHONE);
		assertEquals("+1555", v.mContactDataList.get(0).value);
		// The mobile type given in addContact comes back as the key "Mobile".
		assertEquals("Mobile", v.mContactDataList.get(0).key);
	}
}
