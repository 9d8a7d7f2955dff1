/*
 * Checks, through the real preference screen, that each setting lands under the storage key
 * StdPrefClass reads. The test sets calendars first, opens StdPrefActivity and changes each
 * preference widget in turn. It then reads every value back with a fresh StdPrefClass by its
 * literal key, so a key string that differs between the screen and the reader fails here.
 */
package com.renlemex.android.stdOrganizerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.text.InputType;

import com.renlemex.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StdPrefActivityTest {

	@Test
	@SuppressWarnings("deprecation")
	public void eachPreferenceWritesTheKeyItsReaderUses() {
		// Calendars must be set before the activity is built, because the inbox list takes its
		// entries from these names; the two names here give the two entries checked below.
		Device.setCalendars("Work;Home", "#ff0000;#00ff00", "true;true");
		StdPrefActivity a = Robolectric.buildActivity(StdPrefActivity.class).setup().get();
		((CheckBoxPreference) a.findPreference(StdPrefClass.GEN_WAKELOCK)).setChecked(false);
		((CheckBoxPreference) a.findPreference(StdPrefClass.VOICE_BLUETSCO)).setChecked(true);
		((CheckBoxPreference) a.findPreference(StdPrefClass.SYNC_AUTOSYNC)).setChecked(true);
		((EditTextPreference) a.findPreference(StdPrefClass.SYNC_AUTOSYNC_TIME)).setText("6");
		ListPreference inbox = (ListPreference) a.findPreference(StdPrefClass.SYNC_CALENDARINBOX);
		assertEquals(2, inbox.getEntries().length);
		inbox.setValue("Home");
		((EditTextPreference) a.findPreference(StdPrefClass.MAIL_ADDRESS)).setText("me@mail.example");
		EditTextPreference pw = (EditTextPreference) a.findPreference(StdPrefClass.MAIL_PW);
		// The password field must mask what is typed.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pw.getEditText().getInputType());
		pw.setText("secret");
		((EditTextPreference) a.findPreference(StdPrefClass.MAIL_SENDER)).setText("Me");

		StdPrefClass p = new StdPrefClass(Device.app());
		// Each default passed differs from the value set, so a pass proves the screen wrote the
		// value rather than the default coming back.
		assertFalse(p.getBoolean("WakeLock", true));
		assertTrue(p.getBoolean("Voice_BlueToothSco", false));
		assertTrue(p.getBoolean("Sync_autoSync", false));
		assertEquals("6", p.getString("Sync_autoSyncTime", "12"));
		assertEquals("Home", p.getString("Calendar_inbox", ""));
		assertEquals("me@mail.example", p.getString("Mail_Address", ""));
		assertEquals("secret", p.getString("Mail_PW", ""));
		assertEquals("Me", p.getString("Mail_Sender", ""));
	}
}
