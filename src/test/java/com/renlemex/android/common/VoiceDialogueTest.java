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
		Device.installRecognizer();
		Device.installProviders();
	}

	private static StdOrganizerLib mainSaying(String... phrases) {
		StdOrganizerLib main = Device.startMain(true);
		shadowOf(main).getNextStartedActivity();	// the account picker
		main.findViewById(R.id.ivVoice).performClick();
		assertEquals(main.getString(R.string.speak_pronounceCmd), Device.turn(main, phrases));
		return main;
	}

	private static Intent next(android.app.Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void commandsOfTheMainScreen() {
		Device.setCalendars("Work;Home", "#ff0000;#00ff00", "true;true");
		assertEquals(R.id.mmenu_Favorite, next(mainSaying("favourites", "Favorites"), StdList.class).getIntExtra("btnId", 0));
		Intent insert = next(mainSaying("insert buy bread"), StdList.class);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("buy bread", insert.getStringExtra("filterString"));
		assertEquals("milk", next(mainSaying("filter milk"), StdList.class).getStringExtra("filterString"));
		Intent home = next(mainSaying("home"), StdList.class);
		assertEquals("home", home.getStringExtra("btnText").toLowerCase());
		assertEquals(R.id.mmenu_Custom, next(mainSaying("custom"), StdList.class).getIntExtra("btnId", 0));
		next(mainSaying("inbox"), StdMailList.class);
		next(mainSaying("messages"), StdMsgsList.class);

		StdOrganizerLib main = mainSaying("help");
		String help = Device.spoken();
		assertTrue(help, help.startsWith(main.getString(R.string.shelp_canPronounce)) && help.contains("Send message"));
		mainSaying("dance now");
		assertTrue(Device.spoken().startsWith(main.getString(R.string.shelp_commandNotRecognize)));
	}
}
