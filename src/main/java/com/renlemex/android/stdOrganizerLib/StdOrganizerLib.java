/*
 * Implements the app's main screen: it counts active items per calendar, in total and starred from
 * the local database, shows them in a grid and opens the list screen filtered by calendar, all,
 * starred or a custom set. It also drives calendar sync and account switching through
 * Sync3Service, Sync3UI and the sync tasks, handles spoken menu commands, and manages Bluetooth
 * SCO and the music stream volume. onCreate builds the sync objects and wires the listeners, then
 * calls refreshCalsView2, which may start a sync and then rebuilds the counts. Picking an account
 * wipes the database and clears the calendar names, then loads the calendar list; calsLoaded
 * stores it and starts a sync, and syncFinish calls refreshCalsView2 again. mPrefs, mVoice and
 * ACTIVITY_STDLIST are inherited, and the two receivers registered in onCreate are unregistered in
 * onDestroy.
 */
package com.renlemex.android.stdOrganizerLib;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preview.support.v4.app.NotificationManagerCompat;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlemex.android.common.AboutActivity;
import com.renlemex.android.common.ExpandableHeightGridView;
import com.renlemex.android.common.StdVoice;
import com.renlemex.android.common.VoiceActivity;
import com.renlemex.android.gdata.Sync3AsyncResponse;
import com.renlemex.android.gdata.Sync3AsyncTask;
import com.renlemex.android.gdata.Sync3LoadCalsResponse;
import com.renlemex.android.gdata.Sync3LoadCalsTask;
import com.renlemex.android.gdata.Sync3Service;
import com.renlemex.android.gdata.Sync3UI;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementing Sync3AsyncResponse and Sync3LoadCalsResponse lets this activity pass itself to the
 * sync tasks, which report back through syncFinish and calsLoaded.
 */
public class StdOrganizerLib extends VoiceActivity 
							implements Sync3AsyncResponse, Sync3LoadCalsResponse, View.OnClickListener, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	private static final String TAG = "stdOrganizerLib";

	// ***********************************************************************************
	//
	// int constant definition in order to manage the context and popup menus
	//
	// ***********************************************************************************
	private static final int DIALOG_SYNCWARNING = 1;		// dialog for warning sync
	/**
	 * Ids that onCreateDialog switches on; any other id makes it return null, so no dialog is
	 * shown.
	 */
	private static final int DIALOG_CHANGEACCOUNT = 2;		// dialog for account change

	/**
	 * Options menu item ids
	 */
	private static final int MENU_ABOUT = Menu.FIRST + 1;
	/**
	 * onCreateOptionsMenu adds only the about, accounts and preferences items, but
	 * onMenuItemSelected also answers the refresh, sync-off and wear ids.
	 */
	private static final int MENU_PREFERENCES = Menu.FIRST + 2;
	private static final int MENU_REFRESH_CALS = Menu.FIRST + 5;
	private static final int MENU_ACCOUNTS = Menu.FIRST + 6;
	private static final int MENU_SYNC_OFF = Menu.FIRST + 8;
	private static final int MENU_WEAR1 = Menu.FIRST + 10;

	/**
	 * Request code for the preferences screen; onActivityResult branches on it together with
	 * ACTIVITY_STDLIST, the voice code and the Sync3Service codes.
	 */
	private static final int ACTIVITY_PREFERENCES = 3;
	
	/**
	 * Extra key that testWear1 puts on the intent a notification tap delivers.
	 */
	private static final String EXTRA_EVENT_ID = "extraeventid";
	private static final String AUTH_TOKEN_TYPE = "cl";
	public static final String EXTRA_ACTION = "extra_action";
	
	// ***********************************************************************************
	//   Controls definitions
	// ***********************************************************************************
    private TextView mTVAll;						// Total number of not trashed task
    private TextView mTVFavorite;					// Total number of not trashed starred task
    private TextView mTVNoCalendars;				// Warning of task not shown
    private ImageButton mIvFavorite;				// Show all favorite stds
    private ImageButton mIvAll;						// Show all stds
    private ImageButton mIvSelected;				// Show some calendars stds
    private ImageButton mIvBluetooth;				// Bluethooth activate / deactivate
    private ImageButton mIvInbox;					// gmail inbox
    private ImageButton mIvMsgs;					// sms messages
    private TextView mTVNoRefreshCalendar;			// refresh only for writeble calendar
    /**
     * Drives the music stream volume; its range is set in onCreate to the stream maximum, so each
     * step of the bar is one volume step.
     */
    private SeekBar mVolume;

    /**
     * A grid position equals the calendar's index in the preference list, which onItemClick uses
     * to find the calendar name.
     */
    private ExpandableHeightGridView mGvCalendars;		// View di tutti i calendari
    
    // Listener for bluetooth receiver
    private BroadcastReceiver mBtReceiver;
    private BroadcastReceiver mAudioModeReceiver;
	/**
	 * Both sync objects are created in onCreate and handed to every Sync3AsyncTask started here,
	 * so they must exist before refreshCalsView2 first runs.
	 */
	private Sync3Service mSync3Service;
	private Sync3UI mSync3UI;
	
	
	/** On create view */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//Show eula if first time
   		AboutActivity.showStartupEula(this, "http://organizer-blog.example/p/about-mobile.html");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setActionBarDisplayHome();
		
		// Must be built before refreshCalsView2 is called further down, because that method may
		// start a Sync3AsyncTask that uses this service and mSync3UI.
		mSync3Service = new Sync3Service(this, mPrefs);
    	
		mSync3UI = new Sync3UI(
				this,
				mPrefs,
				(TextView)findViewById(R.id.tvLastSyncDateTime),
				(ImageButton)findViewById(R.id.ivSync),
				(ImageButton)findViewById(R.id.ivSyncWarning),
				(ProgressBar)findViewById(R.id.pbSync)
				);
   		// Listener for the sync buttons
		mSync3UI.mIvSync.setOnClickListener(this);
		// Both sync buttons go to onClick, which starts a manual sync or shows the sync warning
		// depending on the view id.
		mSync3UI.mIvSyncWarning.setOnClickListener(this);
		
 		// Demo version notice
    	StdApp myapp = ((StdApp)getApplicationContext());
    	// The demo build is recognised by its label resource; the toast appends the MAX_ITEM_DEMO
    	// limit in parentheses to the help text.
    	if(myapp.getApplicationInfo().labelRes==R.string.app_nameDemo)
    	{
    		Toast.makeText(this, 
    				getString(R.string.help_demo)
    				+" ("+ String.valueOf(StdDbAdapter.MAX_ITEM_DEMO)+")", 
    				Toast.LENGTH_LONG).show();
    	}

		// check if it has a bundle...
		boolean isSpeaking=false;
        // The launching intent may carry EXTRA_ISSPEAKING; when it is true, auto sync is skipped
        // below and the welcome utterance is spoken at the end.
        Bundle b = getIntent().getExtras();
        if(b!=null)
        {
        	isSpeaking = b.getBoolean(EXTRA_ISSPEAKING);
        }
		
		mIvFavorite = (ImageButton)findViewById(R.id.mmenu_Favorite);
		mIvFavorite.setOnClickListener(this);
		mIvAll = (ImageButton)findViewById(R.id.mmenu_All);
		mIvAll.setOnClickListener(this);
    	mIvSelected = (ImageButton)findViewById(R.id.mmenu_Custom);
    	mIvSelected.setOnClickListener(this);
    	mIvInbox = (ImageButton)findViewById(R.id.ivInbox);
    	mIvInbox.setOnClickListener(this);
    	mIvMsgs = (ImageButton)findViewById(R.id.ivMsgs);
    	mIvMsgs.setOnClickListener(this);
    	mIvBluetooth = (ImageButton)findViewById(R.id.ivBluetooth);
    	mIvBluetooth.setOnClickListener(this);
    	
    	// hide the refresh warning
    	mTVNoRefreshCalendar = (TextView)findViewById(R.id.tvNoRefreshCalendar1);
    	mTVNoRefreshCalendar.setVisibility(View.GONE);

    	// listener su cerca no calendari
    	mTVNoCalendars = (TextView)findViewById(R.id.tvNoCalendars1);
    	mTVNoCalendars.setOnClickListener(this);

    	// listener on the help button
    	ImageButton helpButton = (ImageButton)findViewById(R.id.ivOpenHelp);
    	helpButton.setOnClickListener(this);

    	// listener on the voice button
    	ImageButton voiceButton = (ImageButton)findViewById(R.id.ivVoice);
    	voiceButton.setOnClickListener(this);

    	// inizializzazione dei totali
   		mTVAll = (TextView)findViewById(R.id.tvAll);
   		mTVFavorite = (TextView)findViewById(R.id.tvFavorite);
   		
    	mVolume = (SeekBar)findViewById(R.id.sbVolume);
    	// The maximum comes from the audio manager so the bar covers exactly the stream's volume
    	// steps.
    	mVolume.setMax(mVoice.mAmanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    	
    	// Calendars Grid View
    	mGvCalendars = (ExpandableHeightGridView) findViewById(R.id.gvCalendars);
    	mGvCalendars.setExpanded(true);

    	// Inside the anonymous listener `this` is the listener itself, so the activity is captured
    	// here to build the Intent.
    	final StdOrganizerLib lib = this;
    	mGvCalendars.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// The position is turned into a calendar name and passed as button text, with
            	// mmenu_Calendar as the button id, so StdList shows that single calendar.
            	String calName = mPrefs.getCalendarName(position);            	
            	Intent i = new Intent(lib, StdList.class);
                i.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_Calendar);
                i.putExtra(StdList.EXTRA_BTNTEXT, calName);
            	startActivityForResult(i, ACTIVITY_STDLIST); 
            }            
        });
    	
    	// Check for google services available and have the appropriate account
    	if (mSync3Service.checkGooglePlayServicesAvailable()) {
    		mSync3Service.haveGooglePlayServices();
  		}
    	
    	// refresh the view, sync is allowed only when not speaking
    	refreshCalsView2(!isSpeaking);
    	

    	mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Flags 0 change the volume without showing the system volume panel or playing a
				// sound.
				mVoice.mAmanager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
    	});
    	
    	// The audio mode is saved before SCO may be switched on just below.
    	mVoice.saveAudioMode();
    	// Any status at or above BT_STATUS_ENABLED turns SCO on.
    	if (mVoice.getBtStatus()>=StdVoice.BT_STATUS_ENABLED){
    		mVoice.setBluetoothScoOn();
   		}
    	// false only redraws the icon and the volume bar; it does not flip the Bluetooth
    	// preference.
    	refreshIvBluetooth(false);
        // Register the BroadcastReceiver
    	mBtReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // On every connection change SCO follows the status: on at BT_STATUS_ENABLED or
                // above, otherwise off, and the icon is redrawn.
                if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                	if (mVoice.getBtStatus()>=StdVoice.BT_STATUS_ENABLED){
                		mVoice.setBluetoothScoOn();
                	}else{
                		mVoice.setBluetoothScoOff(true);
                	}
                	refreshIvBluetooth(false);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        this.registerReceiver(mBtReceiver, filter);

        // Register the BroadcastReceiver
    	mAudioModeReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
            		// Any SCO audio state update only redraws the Bluetooth icon and the volume
            		// bar.
            		refreshIvBluetooth(false);
            	}
        };
        filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        this.registerReceiver(mAudioModeReceiver, filter);

		//Show changelog if first time after updates
   		AboutActivity.showStartupChangeLog(this, false, "http://organizer-blog.example/search/label/%24Release_Android");
   		
   		//speak the welcome message
   		if(isSpeaking) mVoice.speak("", StdVoice.UTR_SPEAKITEM, -1);
   		
   		// store the display size
   		Display d = getWindowManager().getDefaultDisplay();
   		mPrefs.putInt(StdPrefClass.DISPLAY_HEIGHT, d.getHeight());
   		mPrefs.putInt(StdPrefClass.DISPLAY_WIDTH, d.getWidth());
   		
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setActionBarDisplayHome() {
		// The version guard keeps the action bar calls off older platforms, and the null check
		// covers themes that have no action bar.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			ActionBar ab = getActionBar();
			if(ab!=null) {
				ab.setDisplayShowHomeEnabled(true);
				ab.setHomeButtonEnabled(true);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// SCO is turned off only when the status says it may be on; the receivers are removed
		// before the superclass tears the activity down.
		if (mVoice.getBtStatus()>=StdVoice.BT_STATUS_ENABLED){
    		mVoice.setBluetoothScoOff(true);
    	}
		unregisterReceiver(mBtReceiver);
		unregisterReceiver(mAudioModeReceiver);
		super.onDestroy();
	}
	
	
	/** On create menu */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Three items in group 0 with order 0, so they appear in the order they are added.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ABOUT, 0, getString(R.string.menu_about));
		menu.add(0, MENU_ACCOUNTS, 0, R.string.menu_switchAccount);
		menu.add(0, MENU_PREFERENCES, 0, getString(R.string.menu_preferences));
		return true;
	}

	@Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Handle item selection
        switch(item.getItemId()){
        	// Returning true marks the item as handled, without doing anything.
        	case MENU_SYNC_OFF:
        		return true;
        		
        	// The home button enabled by setActionBarDisplayHome simply closes this screen.
        	case android.R.id.home:
        		finish();
        		return true;

        	// About and preferences use break and so fall through to the superclass call, while
        	// the other handled ids return true directly.
        	case MENU_ABOUT:
	            startAboutActivity();
        		break;

        	case MENU_PREFERENCES:
        		startPreferencesActivity();
        		break;

	        case MENU_REFRESH_CALS:
	            return true;
	            
	        case MENU_WEAR1:
	            testWear1();
	            return true;
	            
	        case MENU_ACCOUNTS:
	            // Switching from the menu goes straight to the account chooser; the database is
	            // wiped later, when the picker returns a name in onActivityResult.
	            mSync3Service.chooseAccount();
	            return true;
        }
        return super.onMenuItemSelected(featureId, item);
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onUtteranceCompleted(String utteranceId){
		super.onUtteranceCompleted(utteranceId);
	}
	
	public void onClick(View view) {
		// Dispatch is by view id; an id that matches no branch is ignored.
		if(view.getId()==R.id.mmenu_Custom)
		{
			openCustomView();
		}
		else if(view.getId()==R.id.mmenu_All || view.getId()==R.id.mmenu_Favorite
				||view.getId()==R.id.tvNoCalendars1)
		{
			// All, Favorite and the no-calendars warning open the same list screen, which tells
			// them apart by EXTRA_BTNID; the button text stays empty.
			Intent i = new Intent(this, StdList.class);
	        i.putExtra(StdList.EXTRA_BTNID, view.getId());
	        i.putExtra(StdList.EXTRA_BTNTEXT, "");
			startActivityForResult(i, ACTIVITY_STDLIST);
		}
		else if(view.getId()==R.id.tvLastSyncDateTime)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://organizer-blog.example/2011/10/how-do-i-sync-my-std-list-with-google.html")));
		}
		else if(view.getId()==R.id.ivVoice)
		{
			mVoice.speak(getString(R.string.speak_pronounceCmd), StdVoice.UTR_SPEAKITEM, -1);
		}
		else if(view.getId()==R.id.ivSync)
		{
			// Manual sync: this activity receives the result through syncFinish, which rebuilds
			// the view.
			new Sync3AsyncTask(this, mSync3Service, mSync3UI).run();
		}
		else if(view.getId()==R.id.ivSyncWarning)
		{
			mSync3UI.warningBtnOnClick();
		}
		else if(view.getId()==R.id.ivOpenHelp)
		{
			Intent ihelp = new Intent(this,StdWebView.class);
	     	ihelp.setData(Uri.parse("http://organizer-blog.example/search/label/stdmain"));
	     	startActivity(ihelp);
		}
		else if(view.getId()==R.id.ivInbox)
		{
			openInbox(false);
		}
		else if(view.getId()==R.id.ivMsgs)
		{
			openMsgs(false);
		}
		else if(view.getId()==R.id.ivBluetooth)
		{
			// true flips the Bluetooth SCO preference before redrawing.
			refreshIvBluetooth(true);
		}
	}
	
	private void startPreferencesActivity()
	{
		Intent settingsActivity = new Intent(getBaseContext(),StdPrefActivity.class);
		// Started for a result so that onActivityResult can refresh the counts or speak the prompt
		// on return.
		startActivityForResult(settingsActivity, ACTIVITY_PREFERENCES);
	}

	private void startAboutActivity()
	{
    	// Opens the about page in the browser rather than in an activity of the app.
    	Intent iweb = new Intent(Intent.ACTION_VIEW, 
    			Uri.parse("http://organizer-blog.example/p/about-mobile.html"));
		startActivity(iweb); 

	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;

		// Captured because `this` inside the OK listener is the listener, and the database adapter
		// needs the activity.
		final StdOrganizerLib lib = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    switch(id)
	    {
	    case DIALOG_SYNCWARNING:
	        // A null listener makes OK just dismiss the dialog.
	        builder.setPositiveButton(getString(android.R.string.ok), null);
	        builder.setTitle(R.string.menu_syncGoogle);
	        builder.setCancelable(true);
	        dialog = builder.create();
	        break;
	        
	    case DIALOG_CHANGEACCOUNT:
	        builder.setTitle(getString(R.string.menu_switchAccount)+" ?");
	        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // Accedo al database e cancello tutto
	                StdDbAdapter da = new StdDbAdapter(lib);
	                da.open();
	   		        da.cleanDtb();
	   		        da.close();		// *** do not remove !!!!

	                mPrefs.putString(StdPrefClass.SYNC_CALENDARS_NAME, null);
	                mSync3Service.chooseAccount();
	            }
	        });
	        builder.setNegativeButton(android.R.string.no, null);
	        builder.setCancelable(true);
	        dialog = builder.create();
	        break;

	    default:
	        dialog = null;
	        break;
	    }
	    return dialog;
	}
	
	/**
	 * Works in two phases on one database adapter opened here and closed at the end: first it
	 * decides whether to start a sync, then it rebuilds the totals, the calendar grid and the
	 * missing-calendar warning. With no account name stored, or with enableSync false, only the
	 * second phase runs.
	 */
	private void refreshCalsView2(boolean enableSync)
    {
		StdDbAdapter da = new StdDbAdapter(this);


		da.open();
		Cursor cur;
        String qry;
		
        ////////////////////////////////////////
        // Code for auto sync or sync command //
        ////////////////////////////////////////
        if(mPrefs.getString(Sync3Service.PREF_SYNC_ACCOUNTNAME, "").equals(""))
        {
        	// non ho configurato alcun account, non faccio partire alcun servizio
        }
        else if(enableSync)
        {
	    	// With auto sync on, a sync starts when there has never been one, when the interval
	    	// has passed, or otherwise only if some rows are still unsynced.
	    	if(mPrefs.getBoolean(StdPrefClass.SYNC_AUTOSYNC, StdPrefClass.SYNC_AUTOSYNC_DEF))	// ho visto che è un tot di tempo che non faccio nessun sync
	    	{
	    		// The interval is stored as a string number of hours.
	    		long autoInterval = Long.parseLong(mPrefs.getString(StdPrefClass.SYNC_AUTOSYNC_TIME, StdPrefClass.SYNC_AUTOSYNC_TIME_DEF));
	    		String dtlast = mPrefs.getString(Sync3AsyncTask.PREF_LASTSYNC_DATETIME, "");
	    		if(dtlast.equals(""))
	    		{
	    			new Sync3AsyncTask(this, mSync3Service, mSync3UI).run();
	    		}
	    		else
	    		{
	    			long lastMillisecon = new StdDateTime(dtlast).getDateTime().getValue();
	    			// Hours are turned into milliseconds: a setting of 2 gives 3600 * 2 * 1000 =
	    			// 7,200,000 ms, so a last sync 3 hours ago (10,800,000 ms) starts a new sync.
	    			long intervalInMillisecond = 3600 * autoInterval * 1000;
	    			if((new Date().getTime() - lastMillisecon) >= (intervalInMillisecond))
	    			{
	    	    		new Sync3AsyncTask(this, mSync3Service, mSync3UI).run();
	    			}
	    			else if(mPrefs.getBoolean(StdPrefClass.SYNC_AUTOSYNC, StdPrefClass.SYNC_AUTOSYNC_DEF) && enableSync)
	    			{
	    				// devo andare a controllare che abbia items da salvare (open-close)
	    				qry = "Select sync FROM stds WHERE sync!= 1";
	    				// Any row whose sync column is not 1 counts as pending, and one such row
	    				// is enough to start a sync.
	    				cur = da.rawQuery(qry);
	    				if(cur.getCount()>0)
	    				{
	    					new Sync3AsyncTask(this, mSync3Service, mSync3UI).run();
	    				}
	    				cur.close();
	    			}
	    		}
	    	}
        }
    	
		// conto il totale degli stds di ogni calendario
	    // e tutte le altre informazioni
        try{
        	// leggo l'array dei calendari totali
	        List<String> cals = mPrefs.getCalendarsList();

        	// leggo l'array dei calendari selezionati
        	String szCals = mPrefs.getString(StdPrefClass.SYNC_CALENDARS_SELECTED, StdPrefClass.SYNC_CALENDARS_SELECTED_DEF);
        	String[] calsSel = szCals.split(StdPrefClass.SEPARATOR_PREFER);
        	
        	// Counts are indexed by calendar position. A calendar not in the list gets an id below
        	// 0, so it is skipped here but still added to tot; for example 3 rows in a listed
        	// calendar and 2 in an unlisted one give a grid count of 3 and a total of 5.
        	int[] items = new int[cals.size()];
        	int tot=0;
        	int preferiti=0;

        	////////////////////////////////
        	// Building the View elements //
        	////////////////////////////////
    		String calName;
    		int idCal;
    		int valore;
        	
    		// GROUP BY returns one row per calendar name, counting only rows that are not trashed.
    		qry = "Select count(*) as 'qta', calendar FROM stds WHERE trash=0 GROUP BY calendar";
    		cur = da.rawQuery(qry);
    		while (cur.moveToNext())
    		{
    			calName = cur.getString( cur.getColumnIndex("calendar"));
    			idCal = mPrefs.getCalendarID(calName);
    		    valore = cur.getInt( cur.getColumnIndex("qta"));
    		    // Set Counter List n item Views
    		    if(idCal>=0)
    		    {
    		    	items[idCal] = valore;
    		    }
    		    tot = tot + valore; 
    		}
    		cur.close();

    		// This query returns a single row, so the loop leaves preferiti at that count.
    		qry = "Select count(*) as 'qta' FROM stds WHERE starred=1 AND trash=0";
    		cur = da.rawQuery(qry);
    		while (cur.moveToNext())
    		{
    		    preferiti = cur.getInt( cur.getColumnIndex("qta")); 
    		}
    		cur.close();
    		// Fine creazione dell'array con i totali
    		
    		mTVAll.setText(getString(R.string.label_all)+" ("+tot+")");
    		mTVFavorite.setText(getString(R.string.label_favorites)+" ("+preferiti+")");
    		
    		// Start preparing the calendar cursor
    		List<CalendarAdapter.CalendarsCursor> calCursor = new ArrayList<CalendarAdapter.CalendarsCursor>();
    		CalendarAdapter.CalendarsCursor calitem;
    		String bgColor;
    		for(int c=0; c<cals.size();c++)
   	   		{	
    			calitem = new CalendarAdapter.CalendarsCursor();
    			// The id is the list position, which matches the grid position used by
    			// onItemClick.
    			calitem.id=c;
    			calitem.Name = cals.get(c);
    			calitem.Counter = items[c];
    			bgColor = mPrefs.getCalendarColor(calitem.Name);
    			// The first character of the stored color is dropped and the rest is read as hex:
    			// "#ff0000" gives "ff0000", which is 16711680, with no alpha byte.
    			bgColor = bgColor.substring(1);
    			calitem.Color = Integer.parseInt(bgColor, 16);

				calCursor.add(calitem);
    	   	}
    		// End preparing the calendar cursor

    		CalendarAdapter calAdap = new CalendarAdapter(this, calCursor);
    		mGvCalendars.setAdapter(calAdap);
    		// Posted to run after layout so the scroll view returns to the top once the grid is
    		// filled.
    		setScrollViewPosition();
    		
    		// The where clause comes from the preferences; any matching row makes the warning
    		// visible, and tapping it opens the list through onClick.
    		qry = mPrefs.getWhereForNotCalsUsed();
    		cur = da.fetchStds(qry);
    		if(cur.getCount()>0)
    		{
    			mTVNoCalendars.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			mTVNoCalendars.setVisibility(View.GONE);
    		}
    		cur.close();
    		
        }
        catch(Exception e){
        	// Any exception while building the view becomes a toast; the catch does not rethrow,
        	// so da.close below still runs.
        	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        da.close();
    }

	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// devo capire se fare il refresh della lista
    	// controllando lo status di ritorno

		switch(requestCode) {
		case ACTIVITY_PREFERENCES:
			// From preferences, a returned intent with EXTRA_ISSPEAKING true speaks the command
			// prompt, the same intent with it false does nothing, and no intent refreshes the
			// view.
			if(intent!=null)
			{
				Boolean isSpeaking = intent.getExtras().getBoolean(EXTRA_ISSPEAKING);
				if(isSpeaking) mVoice.speak(getString(R.string.speak_pronounceCmd), StdVoice.UTR_SPEAKITEM, -1);
			}
			else
			{
				refreshCalsView2(true);
			}
			break;
			
		
		// Gestisce tutti i risultati
		case ACTIVITY_STDLIST:
			// From the list screen the view is refreshed unless the screen returned still in
			// speaking mode.
			if(intent!=null)
			{
				Boolean isSpeaking = intent.getExtras().getBoolean(EXTRA_ISSPEAKING);
				if(!isSpeaking)
				{
		        	refreshCalsView2(true);
				}
			}
			else
			{
	        	refreshCalsView2(true);
			}
			break;

		// A successful recognition is parsed as a menu command; a cancelled or failed one just
		// refreshes the view.
		case StdVoice.ACT_REC_MENUINPUT:
		    if (resultCode == RESULT_OK) {
		    	mVoice.setMatches(intent);
		    	onSpeechMenuSelected(mVoice.getMatches(), requestCode);
	       	}
		    else
		    {
	        	refreshCalsView2(true);
			}
		    break;

		// After the Play Services resolution screen, success continues with haveGooglePlayServices
		// and anything else runs the check again.
		case Sync3Service.REQUEST_GOOGLE_PLAY_SERVICES:
			if (resultCode == RESULT_OK) {
				mSync3Service.haveGooglePlayServices();
			}
			else
			{
				mSync3Service.checkGooglePlayServicesAvailable();
			}
			break;

		case Sync3Service.REQUEST_AUTHORIZATION:
			// Once authorization is granted the calendars are loaded, and the result arrives in
			// calsLoaded; refusal reopens the account chooser.
			if (resultCode == RESULT_OK) {
				// Get the calendars data from the new account
				new Sync3LoadCalsTask(this, mSync3Service).execute();
			}
			else
			{
				mSync3Service.chooseAccount();
			}
			break;

		case Sync3Service.REQUEST_ACCOUNT_PICKER:
			// A picked account is saved, the database wiped and the calendar names cleared before
			// loading the new calendars; a cancelled pick or a null name changes nothing.
			if (resultCode == RESULT_OK && intent != null && intent.getExtras() != null)
			{
				String accountName =
					intent.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null)
				{
					mSync3Service.setSelectedAccountName(accountName);

		    		// Accedo al database e cancello tutto
					StdDbAdapter da = new StdDbAdapter(this);
					da.open();
		   		    da.cleanDtb();
		   		    da.close();		// *** do not remove !!!!
		   		    mPrefs.putString(StdPrefClass.SYNC_CALENDARS_NAME, null);

					// Get the calendars data from the selected account
		   		    new Sync3LoadCalsTask(this, mSync3Service).execute();
				}
			}
			break;

		default:
			break;
		}
		// superclasse
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Handle the results from the recognition activity.
	 */

	private void onSpeechMenuSelected(ArrayList<String> matches, int requestCode) {
		// The recognised phrases are tested in order: insert, send mail, filter, help and then
		// each calendar name, and only the first match acts.
		Intent i;
		
		switch(requestCode)
		{
		case StdVoice.ACT_REC_MENUINPUT:
			if (mVoice.recognizeCmd(matches, R.string._insert,true))
		    {
		    	// mCommandExtra holds the words that followed the matched command; when it is
		    	// empty, help for the insert command is spoken instead of opening the list.
		    	if(mVoice.mCommandExtra.compareTo("")!=0)
		    	{
	            	i = new Intent(this, StdList.class);
	                i.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_All);
	                i.putExtra(StdList.EXTRA_BTNTEXT, "");
	                i.putExtra(EXTRA_ISSPEAKING,true);				// have to speak
	                i.putExtra(StdList.EXTRA_FILTERSTRING,mVoice.mCommandExtra);	// Vale per tutti i match
	                // ACTION_INSERT is the only difference from the filter command's intent, and
	                // StdList can use it to start an insert with the spoken text.
	                i.setAction(Intent.ACTION_INSERT);
	            	startActivityForResult(i, ACTIVITY_STDLIST);
	       		}
	   			else
	   			{
	   				mVoice.speakHelp(getString(R.string.shelp_commandNotCompleted), 
	   						R.string._insert, 
	   						getString(R.string.shelp_insert), 
	   						StdVoice.UTR_SPEAKITEM			);
	   			}
		    }
		    else if (mVoice.recognizeCmd(matches, R.string.menu_sendMail,true))
		    {
		    	// Mail is started with an empty recipient list and empty subject and body.
		    	mVoice.initializeMail(new ArrayList<String>(),"","");
		    }
		    else if (mVoice.recognizeCmd(matches, R.string.menu_filter,true))
		   	{
		   		try{
		   			if(mVoice.mCommandExtra.equals(""))
		   			{
		   				mVoice.speakHelp(getString(R.string.shelp_commandNotCompleted), 
		   						R.string.menu_filter, 
		   						getString(R.string.speak_pronounceText), 
		   						StdVoice.UTR_SPEAKITEM			);
		   			}
		   			else
		   			{	
			       		i = new Intent(this, StdList.class);
			            i.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_All);
			            i.putExtra(StdList.EXTRA_BTNTEXT, "");
			            i.putExtra(EXTRA_ISSPEAKING,true);	// have to speak
			            i.putExtra(StdList.EXTRA_FILTERSTRING,mVoice.mCommandExtra);	// Vale per tutti i match
			            startActivityForResult(i, ACTIVITY_STDLIST);
		   			}	
		   		}
		   		catch (NumberFormatException e)
		   		{
		   			
		   		}

		   	}
		    else if (mVoice.recognizeCmd(matches, R.string._help,true))
		    {
		    	// The help command only sets mGuide to the list of phrases that can be said;
		    	// nothing is spoken here.
		    	mVoice.mGuide =   getString(R.string.shelp_canPronounce)
		    						+ ", "+ getString(R.string.shelp_calendarName)
		    						+ ", "+ getString(R.string._insert)
		    						+ ", "+ getString(R.string.menu_filter)
		    						+ ", "+ getString(R.string.menu_sendMail)
		    						+ ", ";
		    }
		    else
		    {    	
		    	boolean cmdFound=false;
		    	// Calendar names are tried in preference order; cmdFound stops the loop after the
		    	// first match, so at most one list screen is opened.
		    	String[] cals = mPrefs.getCalendarsArray();
		    	
		    	for(String cal : cals)
		    	{
				    if (mVoice.recognizeCmd(matches, cal ,true))
				    {
			    		i = new Intent(this, StdList.class);
			            i.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_Calendar);
			            i.putExtra(StdList.EXTRA_BTNTEXT, cal);
			            i.putExtra(EXTRA_ISSPEAKING,true);	// have to speak
			            startActivityForResult(i, ACTIVITY_STDLIST);
			   			cmdFound=true;
				    }
				    if(cmdFound) break;
		    	}    	
		    }
			break;
		}
	}
	
    /**
     * With changePref true it flips the VOICE_BLUETSCO preference and switches SCO to match; in
     * every case it then redraws the icon and the volume bar through runOnUiThread, so the views
     * are updated on the main thread.
     */
    private void refreshIvBluetooth(boolean changePref)
    {
    	if(changePref)
    	{
	    	if(mPrefs.getBoolean(StdPrefClass.VOICE_BLUETSCO, StdPrefClass.VOICE_BLUETSCO_DEF))
	    	{
	    		mPrefs.putBoolean(StdPrefClass.VOICE_BLUETSCO, false);
	    		mVoice.setBluetoothScoOff(true);
	    	}
	    	else
	    	{
	    		mPrefs.putBoolean(StdPrefClass.VOICE_BLUETSCO, true);
	    		mVoice.setBluetoothScoOn();
	    	}
    	}
		runOnUiThread(new Runnable() {
	    	public void run() {
		    	// Refresh the SeekBar and the bluethooth icon
    	    	mVolume.setProgress(mVoice.mAmanager.getStreamVolume(AudioManager.STREAM_MUSIC));

		    	int state = mVoice.getBtStatus();
		    	// The disabled, enabled and activated statuses pick their own icons. Any other
		    	// value shows the off icon.
		    	switch(state){
		    		case StdVoice.BT_STATUS_DISABLED:
			    		mIvBluetooth.setImageResource(StdPrefClass.IMAGERES_BT_DISABLED);
			    		break;
		   				    		
		    		case StdVoice.BT_STATUS_ENABLED:
		    			mIvBluetooth.setImageResource(StdPrefClass.IMAGERES_BT_ENABLED);
		    			break;
		    		
		    		case StdVoice.BT_STATUS_ACTIVATED:
		    			mIvBluetooth.setImageResource(StdPrefClass.IMAGERES_BT_ACTIVATED);
		    			break;
			    		
		    		default:
		    			mIvBluetooth.setImageResource(StdPrefClass.IMAGERES_BT_OFF);
		    	}	

		    	// The button can be pressed only when the status is disabled or higher.
		    	if (state>=StdVoice.BT_STATUS_DISABLED){
		    		mIvBluetooth.setEnabled(true);
		    	}else{
		    		mIvBluetooth.setEnabled(false);
		    	}			    	
	    	}
	    });
   }
 
	/**
	 * The dialog starts from each calendar's stored custom-view flag; the choices are saved only
	 * on confirm, and cancelling leaves the preference unchanged.
	 */
	private void openCustomView()
	{
    	// Finestra di dialogo per scegliere quali 
		// calendari attivare al volo
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_collections);
        final String[] calendars = mPrefs.getCalendarsArray();
        final boolean[] sel = new boolean[calendars.length];
        for (int i=0; i<calendars.length; i++) {
        	sel[i] = mPrefs.getCalendarIsCustomViewSelected(calendars[i]);
        }
    	final StdOrganizerLib lib = this;
        builder.setMultiChoiceItems(calendars, sel, new DialogInterface.OnMultiChoiceClickListener() {

		  	public void onClick(DialogInterface dialog, int which,
		  			boolean isChecked) {
		  		// Updates the captured array that the confirm handler reads.
		  		sel[which] = isChecked;		// riporto il valore indietro per delle variabili di appoggio
				}
        	});
        
        builder.setPositiveButton(R.string._confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The flags are joined in calendar order with the separator: three calendars
            	// checked, unchecked and checked give "true" + SEP + "false" + SEP + "true".
            	String szSet="";
            	for (int i=0;i<calendars.length;i++) {
            		if ( szSet.compareTo("")==0 ) {
            			szSet=""+sel[i];
            		} else {
            			szSet=szSet+StdPrefClass.SEPARATOR_PREFER+sel[i];
            		}
            	}
            	mPrefs.putString(StdPrefClass.SYNC_CALENDARS_SELECTED, szSet);
            	
		    	Intent i = new Intent(lib, StdList.class);
                i.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_Custom);
                i.putExtra(StdList.EXTRA_BTNTEXT, "");
		    	startActivityForResult(i, ACTIVITY_STDLIST);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

	}

    private void setScrollViewPosition()
    {
		final ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
        // Posting waits until the view has been laid out, so the scroll to the top acts on the
        // filled grid.
        sv.post(new Runnable() {
            public void run() {
            	sv.fullScroll(View.FOCUS_UP);
            	sv.scrollTo(0, 0);
            }
        });
    }
    
	@Override
	public void calsLoaded(CalendarList output) {
		String szCalendarsString = "";
		String szCalendarsColor = "";
		String szCalendarsSelected = "";

		// Retrieve the calendar list
		List<CalendarListEntry> items = output.getItems();

		for (CalendarListEntry item : items) {
			String access = item.getAccessRole();
			if (access.equals(Sync3LoadCalsTask.ACCESSROLE_WRITER)
					|| access.equals(Sync3LoadCalsTask.ACCESSROLE_OWNER)) {
				if (szCalendarsString.compareTo("") == 0) {
					szCalendarsString = item.getSummary();
					szCalendarsSelected = "true";
					szCalendarsColor = item.getBackgroundColor();
				} else
				{
					szCalendarsString = szCalendarsString+StdPrefClass.SEPARATOR_PREFER+
						item.getSummary();
					szCalendarsSelected = szCalendarsSelected + StdPrefClass.SEPARATOR_PREFER
						+ "true";
					szCalendarsColor = szCalendarsColor+StdPrefClass.SEPARATOR_PREFER+
						item.getBackgroundColor();
				}
			}
			// Imposto il parametro per il calendario e la possibilità di scrittura
			if (access.equals(Sync3LoadCalsTask.ACCESSROLE_WRITER)
					|| access.equals(Sync3LoadCalsTask.ACCESSROLE_OWNER)) {
				mPrefs.putBoolean(StdPrefClass.SYNC_CALENDAR_WRITABLE_ + item.getSummary(), true);
			} else {
				mPrefs.putBoolean(StdPrefClass.SYNC_CALENDAR_WRITABLE_ + item.getSummary(), false);
			}
		}

		// ************************************************************
		// righe che inseriscono i risultati nelle preferenze standard
		//
		mPrefs.putString(StdPrefClass.SYNC_CALENDARS_NAME, szCalendarsString);
		mPrefs.putString(StdPrefClass.SYNC_CALENDARS_SELECTED, szCalendarsSelected);
		mPrefs.putString(StdPrefClass.SYNC_CALENDARS_COLORS, szCalendarsColor);

		// The inbox calendar is the first entry of the full list, which may be a read-only
		// calendar.
		mPrefs.putString(StdPrefClass.SYNC_CALENDARINBOX, items.get(0).getSummary());

		// start automatically the sync service
		new Sync3AsyncTask(this, mSync3Service, mSync3UI).run();
	}

	@Override
	public void syncFinish(String output) {
		// Aggiorno la view per visualizzare il nuovo calendario
		refreshCalsView2(true);
	}
	
	
	
	
	
	
	private void testWear1()
	{
		// 001 is an octal literal equal to 1; the same id is used as the extra value and as the
		// notification id, so posting again replaces the shown notification.
		int notificationId = 001;
		// Build an intent that reopens this activity
		Intent viewIntent = new Intent(this, StdOrganizerLib.class);
		viewIntent.putExtra(EXTRA_EVENT_ID, notificationId);
		// Request code 0 and flags 0; tapping the notification reopens this activity with
		// EXTRA_EVENT_ID set.
		PendingIntent viewPendingIntent =
		    PendingIntent.getActivity(this, 0, viewIntent, 0);

		NotificationCompat.Builder notificationBuilder =
		    new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.icon)
		        .setContentTitle("Questa è la prova del mio primo wear")
		        .setContentText("Il sistema sarà un successone e saremo i primi a uscire con nuove soluzioni !!!!")
		        .setContentIntent(viewPendingIntent);

		// Get an instance of the NotificationManager service
		NotificationManagerCompat notificationManager =
		        NotificationManagerCompat.from(this);

		// Build the notification and issues it with notification manager.
		notificationManager.notify(notificationId, 
				notificationBuilder.build());
	}
}
