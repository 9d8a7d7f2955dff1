/*
 * Builds the settings screen in code as one PreferenceScreen with four categories: general, voice,
 * sync and mail. Each preference saves under a key constant from StdPrefClass and takes its
 * default from the matching constant there, so screens that read through StdPrefClass get the same
 * values. The calendar choice is filled while the hierarchy is built from the calendar names
 * StdPrefClass has stored, which is why mPrefClass is created before setPreferenceScreen runs.
 */
package com.renlemex.android.stdOrganizerLib;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

public class StdPrefActivity extends PreferenceActivity {

	StdPrefClass mPrefClass;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPrefClass = new StdPrefClass(this);
		
		// must be set after the mPrefClass definition
		setPreferenceScreen(createPreferenceHierarchy());
		
	}

    private PreferenceScreen createPreferenceHierarchy() {

        // ROOT
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        /* ------------------------------------------------------------ */
        
        {

        	PreferenceCategory prefGen = new PreferenceCategory(this);
        	prefGen.setTitle(R.string.pref_gen_title);
        	// Each category is attached to root before its children are added, because a child
        	// gets its preference manager from its parent group at the moment it is added.
        	root.addPreference(prefGen);
        	
        	CheckBoxPreference checkBoxPrefWakeLock = new CheckBoxPreference(this);
        	checkBoxPrefWakeLock.setKey(StdPrefClass.GEN_WAKELOCK);
        	checkBoxPrefWakeLock.setTitle(R.string.pref_gen_wakeLock_title);
        	// The default is used only while the key has never been saved. It matches the default
        	// that readers pass to StdPrefClass.getBoolean.
        	checkBoxPrefWakeLock.setDefaultValue(StdPrefClass.GEN_WAKELOCK_DEF);
        	checkBoxPrefWakeLock.setSummary(R.string.pref_gen_wakeLock_summary);
        	prefGen.addPreference(checkBoxPrefWakeLock);
        }
        
        /* ------------------------------------------------------------ */
        {

        	PreferenceCategory prefVoice = new PreferenceCategory(this);
        	prefVoice.setTitle(R.string.pref_voice_title);
        	root.addPreference(prefVoice);

			CheckBoxPreference checkBoxPrefBtSco = new CheckBoxPreference(this);
        	checkBoxPrefBtSco.setKey(StdPrefClass.VOICE_BLUETSCO);
			checkBoxPrefBtSco.setTitle(R.string.pref_voice_useBTSco_title);
			// Default false, the same constant other code passes when it reads VOICE_BLUETSCO.
			checkBoxPrefBtSco.setDefaultValue(StdPrefClass.VOICE_BLUETSCO_DEF);
			checkBoxPrefBtSco.setSummary(R.string.pref_voice_useBTSco_summary);
        	prefVoice.addPreference(checkBoxPrefBtSco);
    		
        }

        /* ------------------------------------------------------------ */
    	{
        	PreferenceCategory prefSync = new PreferenceCategory(this);
        	prefSync.setTitle(R.string.pref_sync_title);
        	root.addPreference(prefSync);
	        	
			CheckBoxPreference checkBoxPrefAutoSync = new CheckBoxPreference(this);
	    	checkBoxPrefAutoSync.setKey(StdPrefClass.SYNC_AUTOSYNC);
	    	checkBoxPrefAutoSync.setTitle(R.string.pref_sync_autoSync);
	    	checkBoxPrefAutoSync.setDefaultValue(StdPrefClass.SYNC_AUTOSYNC_DEF);
	    	prefSync.addPreference(checkBoxPrefAutoSync);

	    	EditTextPreference editTextPrefAutoSyncTime = new EditTextPreference(this);
	    	// Restricts the keyboard to digits. The value is still saved as a string, which is why
	    	// SYNC_AUTOSYNC_TIME_DEF is the string "12" and readers must parse it.
	    	editTextPrefAutoSyncTime.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	    	editTextPrefAutoSyncTime.setDialogTitle(R.string.pref_sync_autoSyncTime);
	    	editTextPrefAutoSyncTime.setKey(StdPrefClass.SYNC_AUTOSYNC_TIME);
	    	editTextPrefAutoSyncTime.setTitle(R.string.pref_sync_autoSyncTime);
	    	editTextPrefAutoSyncTime.setSummary("");
	    	editTextPrefAutoSyncTime.setDefaultValue(StdPrefClass.SYNC_AUTOSYNC_TIME_DEF);
	    	prefSync.addPreference(editTextPrefAutoSyncTime);
	    	
	    	{
	    		// SubScreen for Calendar selections
				PreferenceScreen calsScreen = getPreferenceManager().createPreferenceScreen(this);
	    		calsScreen.setKey("calsScreen");
	    		calsScreen.setTitle(R.string.pref_sync_calendars_title);
	    		calsScreen.setSummary("");
	    		prefSync.addPreference(calsScreen);

					{
				    	ListPreference listPref = new ListPreference(this);
				    	// The array comes from the semicolon-separated SYNC_CALENDARS_NAME
				    	// preference and always has at least one entry. Entries and values are the
				    	// same names, so the stored choice is a calendar name of the kind
				    	// getCalendarID looks up.
				    	String cals [] = mPrefClass.getCalendarsArray();
				    	listPref.setEntries(cals);
				    	listPref.setEntryValues(cals);
				    	listPref.setDialogTitle(R.string.pref_sync_calendarinbox_title);
				    	// No default is set, so SYNC_CALENDARINBOX stays unset until the user
				    	// picks a calendar.
				    	listPref.setKey(StdPrefClass.SYNC_CALENDARINBOX);
				    	listPref.setTitle(R.string.pref_sync_calendarinbox_title);
				    	listPref.setSummary("");
				    	calsScreen.addPreference(listPref);
					}
	    		
	    	}

        }

        /* ------------------------------------------------------------ */
        {
    		PreferenceCategory prefMail = new PreferenceCategory(this);
    		prefMail.setTitle(R.string.pref_mail_title);
    		root.addPreference(prefMail);

			EditTextPreference editTextPrefAddress = new EditTextPreference(this);
	    	editTextPrefAddress.setDialogTitle(R.string.pref_mail_address_title);
	    	editTextPrefAddress.setKey(StdPrefClass.MAIL_ADDRESS);
	    	editTextPrefAddress.setTitle(R.string.pref_mail_address_title);
	    	editTextPrefAddress.setSummary("");
	    	// An empty default leaves the key present but blank until the user types an address.
	    	editTextPrefAddress.setDefaultValue("");
	    	prefMail.addPreference(editTextPrefAddress);

			EditTextPreference editTextPrefPw = new EditTextPreference(this);
	    	EditText et = editTextPrefPw.getEditText();
	    	// The password variation and the transformation method both mask the typed characters
	    	// in the dialog.
	    	et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    	et.setTransformationMethod(new PasswordTransformationMethod());
	    	editTextPrefPw.setDialogTitle(R.string.pref_mail_pw_title);
	    	editTextPrefPw.setKey(StdPrefClass.MAIL_PW);
	    	editTextPrefPw.setTitle(R.string.pref_mail_pw_title);
	    	editTextPrefPw.setSummary("");
	    	editTextPrefPw.setDefaultValue("");
	    	prefMail.addPreference(editTextPrefPw);

			EditTextPreference editTextPrefSender = new EditTextPreference(this);
	    	editTextPrefSender.setDialogTitle(R.string.pref_mail_sender_title);
	    	editTextPrefSender.setKey(StdPrefClass.MAIL_SENDER);
	    	editTextPrefSender.setTitle(R.string.pref_mail_sender_title);
	    	editTextPrefSender.setSummary("");
	    	editTextPrefSender.setDefaultValue("");
	    	prefMail.addPreference(editTextPrefSender);
        	
        }
        
        return root;
    }
	

}
