/*
 * Wraps the Context's default SharedPreferences with typed getters and committing putters. It also
 * holds the key and default constants and help links that the settings screen and other activities
 * share. Calendar settings are parallel semicolon-separated strings of names, colors and selection
 * flags, so a name's position in SYNC_CALENDARS_NAME indexes the other lists. getCalendarID finds
 * that position, and the color and selection lookups fall back to defaults when it is out of
 * range. It also detects version changes, shows a message box on the UI thread, converts
 * separator-joined selections to and from arrays, and swaps the system screen timeout.
 */
package com.renlemex.android.stdOrganizerLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StdPrefClass {

	private static final String TAG = "StdPrefClass";

	// WEB links
	public static final String BLOG_ABOUT = "http://help-blog.example/p/about-mobile.html";
	public static final String BLOG_SYNC = "http://help-blog.example/2011/10/how-do-i-sync-my-std-list-with-google.html";

	public static final String BLOG_MSGSLIST = "http://help-blog.example/search/label/msgslist";

	
	public static final String BLOG_STDMAIN = "http://help-blog.example/search/label/stdmain";
	public static final String BLOG_STDLIST = "http://help-blog.example/search/label/stdlist";
	public static final String BLOG_STDMAILLIST = "http://help-blog.example/search/label/stdmaillist";
	public static final String BLOG_STDEDIT = "http://help-blog.example/search/label/stdedit";
	public static final String BLOG_VERS = "http://help-blog.example/search/label/%24Release_Android";


	public static final String SEPARATOR_TAGS = " ";
	/**
	 * Joins the per-calendar values in SYNC_CALENDARS_NAME, SYNC_CALENDARS_COLORS and
	 * SYNC_CALENDARS_SELECTED.
	 */
	public static final String SEPARATOR_PREFER = ";";
	
	Context mContext;
	SharedPreferences mSettings;
	
	// Images resource
	public static int IMAGERES_STAR_ON = android.R.drawable.btn_star_big_on;
	public static int IMAGERES_STAR_OFF = android.R.drawable.btn_star_big_off;

	public static int IMAGERES_BT_OFF = R.drawable.ic_device_access_bluetooth;
	public static int IMAGERES_BT_DISABLED = R.drawable.ic_device_access_bluetooth_1;
	public static int IMAGERES_BT_ENABLED = R.drawable.ic_device_access_bluetooth_2;
	public static int IMAGERES_BT_ACTIVATED = R.drawable.ic_device_access_bluetooth_3;


	
	// Preference name and Default values
	public static final String DISPLAY_HEIGHT = "Display_height";
	public static final String DISPLAY_WIDTH = "Display_width";
	
	public static final String VOICE_SPEAKTASK = "Voice_SpeakTask"; 
	public static final boolean VOICE_SPEAKTASK_DEF = true;

	public static final String VOICE_AUDIO_LAST_MODE = "Voice_AudioLastMode";
	
	public static final String VOICE_BLUETSCO = "Voice_BlueToothSco"; 
	public static final boolean VOICE_BLUETSCO_DEF = false;

	public static final String GEN_WAKELOCK = "WakeLock"; 
	public static final boolean GEN_WAKELOCK_DEF = true;
	public static final int SCREEN_OFF_LONG_TIMEOUT_DELAY = 1000000;

	public static final String SYNC_AUTOSYNC = "Sync_autoSync"; 
	public static final boolean SYNC_AUTOSYNC_DEF = false;
	

	public static final String SYNC_AUTOSYNC_TIME = "Sync_autoSyncTime";
	/**
	 * Kept as a string because the EditTextPreference that edits this key saves text.
	 */
	public static final String SYNC_AUTOSYNC_TIME_DEF = "12";
	
	public static final String SYNC_CALENDARINBOX = "Calendar_inbox";
	public static final String SYNC_CALENDARS_NAME = "Sync_Calendars_Name";
	public static final String SYNC_CALENDARS_SELECTED = "Sync_Calendars_Selected";
	public static final String SYNC_CALENDARS_SELECTED_DEF = "true";
	public static final String SYNC_CALENDARS_COLORS = "Sync_Calendars_Colors";
	public static final String SYNC_CALENDARS_COLORS_DEF = "#000080";
	public static final Boolean SYNC_CALENDAR_WRITABLE_DEF = false;
	public static final String SYNC_CALENDAR_WRITABLE_ = "Sync_Calendars_Writable_";

	public static final String MAIL_ADDRESS = "Mail_Address"; 
	public static final String MAIL_PW = "Mail_PW"; 
	public static final String MAIL_SENDER = "Mail_Sender"; 
 
	public static final String MAIL_FOLDERS = "Mail_Folders1";
	public static final String MAIL_FOLDERTRASH = "Mail_FolderTrash1";
	public static final String MAIL_FOLDERALLMESSAGES = "Mail_FolderAllMessages1";
	

	public static final String VOICE_RECOGN_SCREEN = "Voice_Recogn_Screen"; 

	public StdPrefClass(Context context){
		mContext = context;
		// Every instance built from the same application reads and writes the same default
		// preferences, which is also the store the settings screen uses.
		mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	/**
	 * Resolves the resource id to text and uses it as the default.
	 */
	public String getString(String szKey, int iResourceDef) {
		return getString(szKey, mContext.getString(iResourceDef));
	}
	public String getString(String szKey, String defValue) {
		return mSettings.getString(szKey, defValue);
	}
	
	public boolean getBoolean(String szKey, boolean bDefault) {
		return mSettings.getBoolean(szKey, bDefault);
	}
	public void putBoolean(String szKey, boolean value) {
	    SharedPreferences.Editor editor = mSettings.edit();
	    editor.putBoolean(szKey, value);
	    // commit writes to storage synchronously before returning, unlike apply.
	    editor.commit();
	}

	
	

	public int getInt(String szKey, int bDefault) {
		return mSettings.getInt(szKey, bDefault);
	}
	public void putInt(String szKey, int value) {
	    SharedPreferences.Editor editor = mSettings.edit();
	    editor.putInt(szKey, value);
	    editor.commit();
	}

	public void putString(String szKey, String value) {
	    SharedPreferences.Editor editor = mSettings.edit();
	    editor.putString(szKey, value);
	    editor.commit();
	}
	
	/**
	 * Returns an empty string when the package cannot be found.
	 */
	public String getCurrentVersion(Context context) {
		String s = "";
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			s = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		return s;
	}
	
	/**
	 * The current version is stored before the comparison, so a second call with the same version
	 * returns false. On first run the stored default "firstInstall" differs, giving true. A true
	 * force flag also gives true, and forceKey is reset to false on every true result. For
	 * example, last "1.2" and current "1.3" returns true and stores "1.3".
	 */
	public boolean isNewVersion(String lastVersionKey, String forceKey, boolean forceDef) {
		boolean ret = false;
		String currentVersion = getCurrentVersion(mContext);
		String lastVersion = getString(lastVersionKey, "firstInstall");
		
		putString(lastVersionKey, currentVersion);

		if (lastVersion.equals(currentVersion) == false || getBoolean(forceKey, forceDef)) {
			
			putBoolean(forceKey, false);
			ret = true;
		}
			
		return ret;
	}

	/**
	 * @return list of the calendars used, read from the semicolon-separated preference
	 */
	public List<String>  getCalendarsList() {

		List<String> calsList = new ArrayList<String>();
		
		// The default comes from a string resource. split drops trailing empty strings, but an
		// empty stored value still yields one empty element, so the list is never empty.
		// "Home;Work" gives [Home, Work].
		String cals [] = getString(SYNC_CALENDARS_NAME, R.string.pref_sync_calendars_defCalendar).split(StdPrefClass.SEPARATOR_PREFER);
		for (int c = 0; c < cals.length; c++)
			calsList.add(cals[c]);

		return calsList;

	}
	

	/**
	 * @return array of the calendars used, read from the semicolon-separated preference
	 */
	public String[] getCalendarsArray() {
		
		List<String> calsList = getCalendarsList();
		
		return calsList.toArray(new String[0]);
	}

	/**
	 * @return the ID of the calendar used on the calendars list:
	 * it also could be used to get all the other settings of the calendar, 
	 * if they are set at this same way, arrays separated by a semi-colon 
	 */
	public int getCalendarID(String calendarName) {
		// Exact, case-sensitive match. The first match wins, and -1 means the name is not listed.
		int i = -1;
		List<String> cals = getCalendarsList();
		for (int c = 0; c < cals.size(); c++) {
			if (cals.get(c).compareTo(calendarName) == 0) {
				i = c;
				break;
			}
		}
		
		return i;
	}

	public String getCalendarName(int calendarID) {
		// "---" is returned when calendarID is outside the list, including -1.
		String s = "---";
		List<String> cals = getCalendarsList();
		try {
			s = cals.get(calendarID);
		} catch (Exception e) {
		}

		return s;
		
	}
	
	public String getCalendarColor(String calendarName) {
		String ret;
		
		// With names "Home;Work" and colors "#ff0000", Work has id 1, which is past the end of the
		// colors array, so the default color is returned. An unknown name gives -1, which falls
		// back the same way.
		String colors[] = getString(SYNC_CALENDARS_COLORS, SYNC_CALENDARS_COLORS_DEF).split(SEPARATOR_PREFER);
		try {
			ret = colors[getCalendarID(calendarName)];
		} catch (Exception e) {
			ret = SYNC_CALENDARS_COLORS_DEF;
		}
				
		return ret;
	}


	public boolean getCalendarIsCustomViewSelected(String calendarName) {

		String szSet = SYNC_CALENDARS_SELECTED_DEF;
		String arSet[] = getString(SYNC_CALENDARS_SELECTED, szSet).split(StdPrefClass.SEPARATOR_PREFER);
		
		// An unknown name (-1) or a selection string shorter than the name list falls back to the
		// default, as in getCalendarColor.
		try {
			// parseBoolean returns true only for "true" in any letter case. Any other text counts
			// as false.
			return Boolean.parseBoolean(arSet[getCalendarID(calendarName)]);
		} catch (ArrayIndexOutOfBoundsException e) {
			return Boolean.parseBoolean(SYNC_CALENDARS_SELECTED_DEF);
		}
		
	}
	

	/**
	 * @return a where clause excluding every calendar used
	 */
	public String  getWhereForNotCalsUsed() {

		// Yields, for example, calendar !='Home' AND calendar !='Work'. sqlEscapeString quotes
		// each name, and the non-empty list makes the clause non-empty.
		List<String> cals = getCalendarsList();

		String szWhere = "";
		for (int c = 0; c < cals.size(); c++) {
			if (c == 0)
				szWhere = "calendar !=" + DatabaseUtils.sqlEscapeString(cals.get(c));
			else
				szWhere += " AND " + "calendar" + " !=" + DatabaseUtils.sqlEscapeString(cals.get(c));
		}

		return szWhere;
	}
	
	public void showMsgBox(final Activity activity, final String title, final String message) {

     	// Posting to the UI thread lets callers on background threads show the dialog. The null
     	// listener means OK only closes it.
     	activity.runOnUiThread(new Runnable() {
     		
			public void run() {
       	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
       	    	builder.setPositiveButton( mContext.getString(android.R.string.ok), null);
       	    	
       	    	builder.setTitle(title);
       	    	builder.setMessage(message);
       	    	builder.setCancelable(true);
       	    	
       	    	builder.create().show();		
			}
     		
     	});
		
	}

	/**
	 * Joins, in order, only the elements at least minChars long. ["a","bcd","ef"] with minimum 2
	 * and ";" gives "bcd;ef".
	 */
	public static String arrayToString(String[] ar, int minChars, String separator) {
		String ret = "";
		for (String s : ar) {
			if (s.length() >= minChars) {
				if (ret.equals(""))
					ret = s;
				else 
					ret = ret +separator+s;
			}
		}
		return ret;
	}
	
	/**
	 * selected must be at least as long as items. Items [A,B,C] with flags [true,false,true] and
	 * ";" give "A;C".
	 */
	public static String getSelectedItemToString(String items[], boolean[] selected, String separator) {

		String val = "";
		for (int c = 0; c < items.length; c++) {
			if (selected[c])
				if (val.compareTo("") == 0)
					val = items[c];						
				else
					val += separator + items[c];
		}
	
		return val;
	}
	
	/**
	 * The inverse of getSelectedItemToString. separator is used as a regular expression, and every
	 * item equal to a token is marked. Items [A,B,C] with "A;C" and ";" give [true,false,true].
	 */
	public static boolean[] getSelectedItems(String items[], String szSelected,  String separator) {
	
		boolean[] ret = new boolean[items.length];

		{
			String artags[] = szSelected.split(separator);
			for (String tag : artags) {
				for (int c = 0; c < items.length; c++) {
					if (items[c].compareTo(tag) == 0) {
						ret[c] = true;
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Returns the previous timeout so the caller can restore it later. If the setting does not
	 * exist, getInt throws before anything is written and 0 is returned.
	 */
	public static int putScreenTimout(Activity activity, int timeOut) {

		int iret = -1;

		try {
			iret = Settings.System.getInt(activity.getContentResolver(), 
					Settings.System.SCREEN_OFF_TIMEOUT);

			Settings.System.putInt(activity.getContentResolver(), 
				    Settings.System.SCREEN_OFF_TIMEOUT, timeOut); 

			Log.i(TAG, "previous screentimout: " + iret);
			Log.i(TAG, "put screentimout: " + timeOut);

		} catch (Settings.SettingNotFoundException e) {
			iret = 0;
			e.printStackTrace();
		}
		
		return iret;
	}

}
