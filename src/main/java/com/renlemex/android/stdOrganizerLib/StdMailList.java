/*
 * Lists the messages of one mail folder, read through GMailReader. The user can expand a row,
 * archive, trash or forward it, open its attachments and search std entries by its subject, either
 * by touch and menus or by spoken commands. onCreate connects and calls fillData when both folder
 * preferences are set; otherwise it first runs the two folder dialogs, and the second of these
 * calls fillData. fillData reads messages on a worker thread and posts refreshList to the UI
 * thread, which rebuilds the adapter, while setPosition clamps the selection and updates the title
 * and menu. mListPos, mListExpand and mMessages are shared by every action, and each action maps
 * row p to mMessages[length - 1 - p].
 */
package com.renlemex.android.stdOrganizerLib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlemex.android.common.StdVoice;
import com.renlemex.android.common.VoiceActivity;
import com.renlemex.android.mail.GMailReader;
import com.renlemex.android.mail.MailAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * mail list android activity.
 */
public class StdMailList extends VoiceActivity 
										implements View.OnClickListener
{  
	/**
	 * Selected row, -1 for none; setPosition keeps it within 0..mMessages.length-1, or at -1 when
	 * the list is empty.
	 */
	private int mListPos;   // list selection
	/**
	 * Row shown expanded, -1 for none; speakItem, the option menu and the adapter all read it, so
	 * actions set it together with mListPos.
	 */
	private int mListExpand;// selected expanded item                    
    private GMailReader mGMail;     // mail
    /**
     * Item ids matched in onContextItemSelected.
     */
    private static final int MENU_ARCHIVE	 	= Menu.FIRST;	// archive message
    private static final int MENU_TRASH	 		= Menu.FIRST+1; // trash message
    private static final int MENU_FORWARD		= Menu.FIRST+2; // forward message
    private static final int MENU_INSERTSTD		= Menu.FIRST+3;	// insert mail in std
    private static final int MENU_SEARCHSTDBYTITLE= Menu.FIRST+4; 	// search mail in std by title
    private static final int MENU_SEARCHSTDBYTAG= Menu.FIRST+5; // search mail in std by tag
    private static final int MENU_SELECTFOLDERS	= Menu.FIRST+6; // select gmail folder
	
    private static final String TAG = "Std mail list";   
    
    /**
     * Request codes for startActivityForResult; only the voice search code gets its own handling
     * in onActivityResult.
     */
    private static final int ACTTIVITY_SEARCHSTD	= 1; // search std
	private static final int ACTTIVITY_SEARCHSTDVOICE= 2; // search std by voice

	private static final int ACTTIVITY_SENDMAIL	= 3; // send mail to ...
    /**
     * Messages as returned by readMail, replaced on every fillData; rows are read from the end, so
     * row 0 is the last element.
     */
    Message[] mMessages; // messages list
    private String mFilter; // list filter 
    /**
     * Passed to readMail as its read/unread flag; it is false when the intent carries no
     * EXTRA_SEEN.
     */
    private boolean mSeen; // unread/read messages
    private String mFolder; // email folder to be checked
    
    /**
     * Set only in onCreateOptionsMenu; updateOptionMenu depends on it having been set.
     */
    private Menu mOptionMenu; // used to enable hide option menu items
    
  
    // parameters passed to this activity
    public static final String EXTRA_FILTER	= "Extra_filter";
    public static final String EXTRA_FOLDER	= "Extra_folder";
    public static final String EXTRA_SEEN	= "Extra_seen";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.mail_list);
        setActionBarDisplayHomeAsUpEnabled(this);
        setActionBarIcon(R.drawable.inbox); // mail icon        
        registerForContextMenu(getListView());
		// -1 marks no selection and no expanded row until a load or a tap sets them.
		mListPos = -1;
		mListExpand = -1;
		
		// Credentials and sender come from preferences, with empty strings when they were never
		// stored.
		mGMail = new GMailReader(mPrefs.getString(StdPrefClass.MAIL_ADDRESS, ""),
								 mPrefs.getString(StdPrefClass.MAIL_PW, ""),
								 getString(R.string.app_nameLib),
								 mPrefs.getString(StdPrefClass.MAIL_SENDER, ""));
		
		// Read parameters passed to this activity
        Bundle extras = getIntent().getExtras();        
        mFilter	= extras.getString(EXTRA_FILTER);
        mFolder	= extras.getString(EXTRA_FOLDER);
		// searchMail sets no folder, so its intents fall back to the stored all-messages folder,
		// or on first use to the one chosen in selectFolders.
		if (mFolder == null)
			mFolder = mPrefs.getString(StdPrefClass.MAIL_FOLDERALLMESSAGES, "");
    	mSeen	= extras.getBoolean(EXTRA_SEEN);
    	boolean isSpeaking = extras.getBoolean(EXTRA_ISSPEAKING);
    	
		// In voice mode the first row is selected and expanded so fillData can speak its subject
		// right after loading.
		if (isSpeaking) {
        	mListPos    = 0;
        	mListExpand = 0;
		}
		
		// Connect to mail
		try {
			mGMail.connect();
			// Both folder preferences are needed: the all-messages one for reading and the trash
			// one for trashMessage. If either is empty, the folder dialogs run first and the list
			// is loaded after their last pick.
			if (mPrefs.getString(StdPrefClass.MAIL_FOLDERALLMESSAGES, "").equals("") ||
				mPrefs.getString(StdPrefClass.MAIL_FOLDERTRASH, "").equals("")) {
				selectFolders();
			} else {
				fillData(mListPos, isSpeaking);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mPrefs.showMsgBox(this, TAG, getString(R.string.help_mail_notConnected) + " - " + e.toString());
		}
	}

	/**
	 * load mail messages
	 * @param iListPos starting position
	 * @param bSpeak speak mail
	 */
	private void fillData(int iListPos, final boolean bSpeak) {
		// pos to be read
    	final int iPos = mListPos;
    	
		// The row reselected after loading is iPos, the value of mListPos when fillData was
		// called.
		final ProgressDialog dialog = ProgressDialog.show(this, TAG, getString(R.string.help_loadingData), true);
		new Thread(new Runnable() 
		{ 
		    public void run()
		    { 
		        try 
		        { 
		        	// read messages
		            if (mGMail.connect()) // check connection
		            {
		            	// Reading runs off the UI thread; only refreshList and speaking are posted
		            	// back with runOnUiThread, since they touch views.
		            	mMessages = mGMail.readMail(mFolder, mFilter, mSeen);		            	
			            runOnUiThread(new Runnable(){ 
                            public void run(){ 
								refreshList(iPos);
                            	if (bSpeak)
                            		speakItem(0);
                            }
                        });  
		            }
		        } 
		        catch(Exception e) 
		        {
		        	e.printStackTrace();
		        }                             
		        // Reached after success, after a failed connect and after a caught exception, so
		        // the progress dialog closes in each case; when connect returns false, mMessages
		        // and the list stay as they were.
		        dialog.dismiss();
		    } 
		}).start();
	}
	

	/**
	 * fill list.
	 * @param iListPos position to select
	 */
    private void refreshList(int iListPos)
    {    	
        try {
	    	// The empty-view text is set here so it shows when mMessages holds no messages.
	    	TextView tvEmpty = (TextView) findViewById(android.R.id.empty);
			tvEmpty.setText(getString(R.string.label_noItems));
	        // A new MailAdapter is built on each call from mMessages and mListExpand, which is how
	        // a change of the expanded row becomes visible; setPosition then restores the
	        // selection.
	        MailAdapter adapter = new MailAdapter(this, R.layout.mail_list, 
	        									  R.layout.mail_row, mMessages, mListExpand, this);
	        setListAdapter(adapter);
	        setPosition(iListPos);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
	@Override
	protected void onDestroy()
	{
        super.onDestroy();
        // Closes the mail connection opened in onCreate and fillData.
        mGMail.closeAll();
	}
   
	
    private void setPosition(int pos)
    {
    	// Clamps to 0..length-1: with 5 messages, -3 becomes 0 and 7 becomes 4; with none,
    	// mListPos ends at -1 and no row is selected.
    	if (pos < 0)
    		pos = 0;

		if (pos >= mMessages.length)
			mListPos = mMessages.length - 1;
		else
			mListPos = pos;
		
		if (mListPos >= 0) {
	    	ListView lw = getListView();
	    	lw.setSelection(mListPos);	    	
    	}
		updateTitle();
		updateOptionMenu();
    }
    
    /**
    * update option menu. hide context menu items if no row is expanded
    */
   public void updateOptionMenu()
   {
   	// The first four items of R.menu.mail_list, by position, are the row actions; they show only
   	// while some row is expanded.
   	Boolean visible = (mListExpand >= 0);
   	mOptionMenu.getItem(0).setVisible(visible);
   	mOptionMenu.getItem(1).setVisible(visible);
   	mOptionMenu.getItem(2).setVisible(visible);
   	mOptionMenu.getItem(3).setVisible(visible);
   }
    
    /**
     * update activity title
     */
    public void updateTitle() // index/all std
    {
        String title = mFolder; 
        // The position is shown 1-based: folder Inbox, mListPos 2 and 10 messages give Inbox (3,
        // label_of text, 10); an empty list has mListPos -1 and shows 0 of 0.
        title += " (" + (mListPos+1) + " " + getString(R.string.label_of) + " " + mMessages.length + ")";
        
        if (mFilter != null)
        	title += " " + getString(R.string.menu_filter) + ": " + mFilter;
        
        setTitle(title);
    }
    
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed row becomes both the selected and the expanded row before dispatch,
		// because each action reads mListPos and speakItem reads mListExpand.
		mListPos    = info.position;
		mListExpand = info.position;
		switch(item.getItemId()) {
			case MENU_ARCHIVE :
				archiveMessage(false, true); 
	    		break; 
			case MENU_TRASH :
				trashMessage(false, true); 
	    		break; 
	    	case MENU_FORWARD :
	    		sendMessage(sendMessageType.FORWARD, false); 
	    		break; 
	    	case MENU_SEARCHSTDBYTITLE :
	    		searchStdByTitle1(false);
	    		break; 
	    	case MENU_SEARCHSTDBYTAG :
	    		searchStdByTag1();
	    		break; 
		}		
		// super is called after the action runs, whatever the item.
		return super.onContextItemSelected(item);
	}   
    
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // setPosition clamps the tapped index first; mListExpand is then set, and refreshList
        // rebuilds the adapter and calls setPosition again, which is when the option menu picks up
        // the new expanded row.
        setPosition(position);
		mListExpand = mListPos;
        refreshList(mListPos);
    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mail_list, menu);
		mOptionMenu = menu;
		return true;
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean handled = true;
		final int iid = item.getItemId();
		
		// Help, Up and folders are handled with or without a selection; every other item below
		// needs mListPos >= 0.
		if (iid == R.id.menu_help)
    	{    
	   		// Help opens the help web page and then falls through to super at the end, unlike Up
	   		// and folders, which return at once.
	   		Intent ihelp = new Intent(this, StdWebView.class);
	        ihelp.setData(Uri.parse("http://help.example/search/label/stdmaillist"));
	        startActivity(ihelp);
    	}  
		else if (iid == android.R.id.home) {
    		finish();
    		return handled;
		}
		else if (iid == R.id.menu_folders) { 
			selectFolders(); 
    		return handled;
		}
		else if (mListPos >= 0) {
	    	if (iid == R.id.menu_forward) {      		
	    		sendMessage(sendMessageType.FORWARD, false);  
	    		return handled;
	    	}
	    	if (iid == R.id.menu_searchStdByTitle) {          		
	    		searchStdByTitle1(false);
	    		return handled;
	    	}
	    	if (iid == R.id.menu_searchStdByTags) { 
	    		searchStdByTag1();
	    		return handled;
	    	}
	    	if (iid == R.id.menu_archive) { 
				archiveMessage(false, true); 
	    		return handled;
	    	}
	    	if (iid == R.id.menu_trash) { 
				trashMessage(false, true); 
	    		return handled;
	    	}
		}
		else {
			Toast.makeText(this, getString(R.string.label_noItemSelected), Toast.LENGTH_SHORT).show();
			return handled;
		}
		// Reached by help and by any item not matched while a row is selected.
		handled = super.onMenuItemSelected(featureId, item);
		return handled;
	} 

	
	/**
	 * archive mail message
	 * @param bSpeak speak std
	 * @param bResetExpand collapse mail row
	 */
	private void archiveMessage(boolean bSpeak, boolean bResetExpand)
	{
		if (mListPos >= 0) {
			// Row-to-message mapping used by every action: with 10 messages, row 0 is mMessages[9]
			// and row 9 is mMessages[0].
			Message msg = mMessages[mMessages.length - 1 - mListPos];
			mGMail.archiveMessage(msg);
			// Voice callers pass false so the expanded row survives the reload and fillData's
			// speakItem(0) speaks the message now at that position.
			if (bResetExpand)
				mListExpand = -1;		
			// The list is reread after archiving rather than edited in place; fillData reselects
			// the same row index.
			fillData(mListPos, bSpeak);
		}
	}
    
    /**
     * save message attachmients
     */
	private void saveAttachments()
	{
		if (mListPos >= 0) {
			final Message msg = mMessages[mMessages.length - 1 - mListPos];
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			try {
				// Names come from GMailReader.getAttachmentsList; the array order is the dialog
				// order, and the clicked item indexes into it.
				final List<String> list = GMailReader.getAttachmentsList(msg);
				final String[] items = list.toArray(new String[0]);
				builder.setTitle("");
				builder.setItems(items, new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int item) {
				    	final String fileName = items[item];
				    	saveOpenFile(msg, fileName, false);
				    }				   				    	
				});		
				// Several attachments open a picker, a single one is saved and opened at once, and
				// none does nothing.
				if (items.length > 1)
					builder.create().show();
				else if (items.length == 1)
					saveOpenFile(msg, items[0], false);
			} catch (MessagingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * save attachment and open file
	 * @param msg message
	 * @param fileName file to be saved
	 * @param overwrite overwrite file
	 */
	private void saveOpenFile(final Message msg, final String fileName, final boolean overwrite)
	{
		final ProgressDialog pdialog = ProgressDialog.show(this, TAG, getString(R.string.help_loadingData), true);
		new Thread(new Runnable() 
		{ 
		    public void run()
		    { 
		        try 
		        {		        	
					// file is where the attachment is expected after saving; root is the same
					// folder given as '.', which getCanonicalFile resolves to the folder itself.
					File file = new File(GMailReader.getRoot(getString(R.string.app_nameLib), msg), fileName);
					File root = new File(GMailReader.getRoot(getString(R.string.app_nameLib), msg), ".");
					// Rejects names that lead outside the message folder, such as ../x; the thrown
					// IOException is caught below, so nothing is saved or opened.
					if (!isInsideFolder(root, file))
						throw new IOException("Invalid attachment name: " + fileName);
					
					// save attachment
					GMailReader.saveAttachment(msg, getString(R.string.app_nameLib), fileName, false);
					
					Uri intentUri = Uri.fromFile(file);
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
			    	final MimeTypeMap mime = android.webkit.MimeTypeMap.getSingleton();
			    	// The MIME type comes from the text after the last dot, lower-cased:
			    	// Report.PDF looks up pdf, and a name with no dot looks up the whole
			    	// lower-cased name.
			    	final String[] parts = file.getName().split("\\.");
			    	final String type = mime.getMimeTypeFromExtension(parts[parts.length-1].toLowerCase());
			    	intent.setDataAndType(intentUri, type);
					startActivity(intent);
		        } 
		        catch(MessagingException e) 
		        {  
		        	e.printStackTrace();
		        } catch (IOException e) {
					e.printStackTrace();
				} catch (ActivityNotFoundException e) {
					// no app opens this type: the attachment stays saved
					e.printStackTrace();
				} 
		        // Runs after success and after each caught exception, so the progress dialog
		        // closes in those cases.
		        pdialog.dismiss();
		    } 
		}).start();
	}

	/**
	 * check that a file lies within a folder
	 * @param folder base folder
	 * @param file file to be checked
	 * @return true if file is inside folder
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		// Both paths are made canonical, so .. segments are resolved before comparing. With base
		// /r, a/../b.txt resolves to /r/b.txt, whose parent is /r, giving true, while ../x
		// resolves outside /r and no ancestor matches.
		File base = folder.getCanonicalFile();
		// The walk starts at the parent, so the folder itself does not count as inside itself and
		// yields false.
		for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base))
				return true;
		}
		return false;
	}
   

	/**
	 * trash mail message
	 * @param bSpeak speak std
	 * @param bResetExpand collapse mail row
	 */
	private void trashMessage(boolean bSpeak, boolean bResetExpand)
	{
		if (mListPos >= 0) {
			Message msg = mMessages[mMessages.length - 1 - mListPos];
			// The move target is the trash folder chosen in selectFolder2; otherwise this mirrors
			// archiveMessage, including the reload and the bResetExpand rule.
			mGMail.trashMessage(msg, mPrefs.getString(StdPrefClass.MAIL_FOLDERTRASH, ""));
			if (bResetExpand)
				mListExpand = -1;		
			fillData(mListPos, bSpeak);
		}
	}
	
	/**
	 * message type
	 */
	private enum sendMessageType
	{
		MAIL,		// new mail to
		REPLY,		// reply to mail
		/**
		 * sendMessage gives REPLYALL the same subject, body and To as REPLY.
		 */
		REPLYALL,	// reply to all (to-cc)
		FORWARD	    // forward mail
	}

	
	/**
	 * forward message to address in SendAddress field
	 * @param msgType message type
	 * @param iSpeak speak std
	 */
	private void sendMessage(sendMessageType msgType, boolean  iSpeak)
	{
		// Even MAIL needs a selected row, since the message is fetched before the type is checked.
		if (mListPos >= 0) {
			final Message msg = mMessages[mMessages.length - 1 - mListPos];
			String szSubject 	= ""; // subject
			String szBody 		= ""; // message body
			String szTo 		= ""; // message to
			try {
				
				// Subject prefixes are R: for replies and F: for forward, each followed by the
				// original subject; MAIL gets no subject.
				if (msgType == sendMessageType.REPLY || 
					msgType == sendMessageType.REPLYALL) 
					szSubject = "R: " + msg.getSubject(); // re
				else if (msgType == sendMessageType.FORWARD) 
					szSubject = "F: " + msg.getSubject(); // fwd
				if (msgType == sendMessageType.MAIL) 
					szBody = ""; // mail 
				else if (msgType == sendMessageType.REPLY || 
						msgType == sendMessageType.REPLYALL || 
						msgType == sendMessageType.FORWARD) 
				{
					// Non-MAIL types quote the original below blank lines: a separator, the From,
					// To and Subject headers, then the body, turned into plain text when
					// getContentText reported HTML.
					szBody  = "\n\n\n--------------------\n";
					szBody += "From: " + GMailReader.getFromToString(msg);
					szBody += "\nTo: " + GMailReader.getAllrecipientsToString(msg);
					szBody += "\nSubject: " + msg.getSubject();
					szBody += "\n\n";
					String bodyText = mGMail.getContentText(msg, true);
					if (mGMail.isHtmlText())
						bodyText = GMailReader.HtmlToText(bodyText);
					szBody += bodyText; // add body
				}	
				// Only replies get a recipient, the original From string; MAIL and FORWARD leave
				// To empty.
				if (msgType == sendMessageType.REPLY || 
					msgType == sendMessageType.REPLYALL) // re
					szTo = GMailReader.getFromToString(msg);
				
			   if (iSpeak) // speak email
			   {
				    ArrayList<String> lsTo = new ArrayList<String>();					    
				    // In voice mode the To string is split on ';' into separate recipients; an
				    // empty To gives an empty list.
				    if (!szTo.equals("")) // fill to
				    {
					    String[] arTo = szTo.split(";");
				    	for (String to : arTo)
				    		lsTo.add(to);
				    }
					// initialize email
				    mVoice.initializeMail(lsTo, szSubject, szBody);
			   } else { // use external app
	               // Otherwise a chooser lets another app send; EXTRA_EMAIL always holds one
	               // entry, which is the empty string when To was empty.
	               final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	               emailIntent.setType("plain/text");
	               emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, szSubject);
	               emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, szBody);
	               emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { szTo });
	               startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), ACTTIVITY_SENDMAIL);
			   }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	// search current std by title
	private void searchStdByTitle1(boolean isSpeaking)
	{
		if (mListPos >= 0) {
			Message msg = mMessages[mMessages.length - 1 - mListPos]; // current std			
			try {
				// The subject is the search text, and 4 is passed as StdList's minimum length
				// argument; the voice request code lets onActivityResult resume speaking when the
				// search returns.
				Intent i = StdList.getIntentSearchStdByTitle(this, msg.getSubject(), 4, isSpeaking);
				if (isSpeaking)
					startActivityForResult(i, ACTTIVITY_SEARCHSTDVOICE);
				else
					startActivityForResult(i, ACTTIVITY_SEARCHSTD);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

	
	private void searchStdByTag1()
	{
		if (mListPos >= 0) {
			Message msg = mMessages[mMessages.length - 1 - mListPos]; // current std			
			try {
				// Works like the title search but by tag and never in voice mode, so its result
				// needs no handling here.
				Intent i = StdList.getIntentSearchStdByTag(this, msg.getSubject(), 4, false);
				startActivityForResult(i, ACTTIVITY_SEARCHSTD);
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// click on attachment
		if (v.getId() == R.id.tvAttachments) 
		{			
		  	// MailAdapter receives this activity as its click listener; only the attachments view
		  	// is acted on, and it opens the attachments of mListPos, the selected row.
		  	saveAttachments();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
	    	case ACTTIVITY_SEARCHSTDVOICE: // search std (filter field)
	    	{
	    		// After a search started by voice, the returned intent decides whether to speak
	    		// the current subject again.
	    		if (data != null ) {
	    			Boolean isSpeaking = data.getExtras().getBoolean(EXTRA_ISSPEAKING);
	    			if (isSpeaking)
	    				speakItem(0);
	    		}
	    		break;
	    	}
	    	case StdVoice.ACT_REC_MENUINPUT: // speech recognition
			case StdVoice.ACT_REC_CONFIRMBODY: // extended speech recognition
            	// Recognized phrases are stored in mVoice before dispatch; cancelled recognition
            	// does nothing here.
            	if (resultCode==RESULT_OK) 
	    		{
	    			mVoice.setMatches(data);
	    			onSpeechMenuSelected(mVoice.getMatches(), requestCode); 
	    		}
	    		break;
    	}
		// super runs for every request code, including the std searches and the send-mail chooser,
		// which are not handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
    /**
     * selected speech recognized item
     * @param matches previously recognized speech items
     */
    private void onSpeechMenuSelected(ArrayList<String> matches, int iActivityRecognition)
    {    		
    	int steps;
    	
    	// CONFIRMBODY results are ignored here; for menu input, the commands are tried in order
    	// and the first one recognized wins.
    	switch (iActivityRecognition)
    	{
    		case StdVoice.ACT_REC_CONFIRMBODY: // extended speech recognition
    			break;
    		case StdVoice.ACT_REC_MENUINPUT: // speech recognition
    			if (mVoice.recognizeCmd(matches, R.string._next, true)) { // Next
    			    // Moves by the count recognizeExtraInt returns and stops at the ends: with 10
    			    // messages, a step of 5 from row 8 gives 13, clamped to 9.
    			    steps = mVoice.recognizeExtraInt(matches, 1);
	    			mListPos += steps;	
					// Stepping on past the last row stops at the last row.
					if (mListPos >= mMessages.length)
						mListPos = mMessages.length - 1;
    				// The new row is expanded too, since speakItem reads mListExpand, and
    				// refreshList rebuilds the adapter to show it.
    				mListExpand = mListPos;
	   				refreshList(mListPos);
	   				speakItem(0);
    			} else if (mVoice.recognizeCmd(matches, R.string._previous, true)) { // Previous
    			    steps = mVoice.recognizeExtraInt(matches, 1);
	    			mListPos -= steps;
					// From row 1, a step of 3 gives -2, clamped to 0.
					if (mListPos < 0)
						mListPos = 0;
					mListExpand = mListPos;
	    			refreshList(mListPos);
	   				speakItem(0);
    			} else if (mVoice.recognizeCmd(matches, R.string.menu_archive, true)) { // Archive message 
				    // Voice archive and delete keep the expanded row and ask fillData to speak
				    // after the reload.
				    archiveMessage(true, false);
    			} else if (mVoice.recognizeCmd(matches, R.string._delete, true)) { // Delete message 
    				trashMessage(true, false);
    			} else if (mVoice.recognizeCmd(matches, R.string.label_from, true)) { // From
    				speakItem(R.string.label_from);
    			} else if (mVoice.recognizeCmd(matches, R.string.label_dt, true)) { // Date
    				speakItem(R.string.label_dt);
    			} else if (mVoice.recognizeCmd(matches, R.string.label_body, true)) { // Body
    				speakItem(R.string.label_body);
    			} else if (mVoice.recognizeCmd(matches, R.string._search, true)) { // Search std
    				// Voice search uses the voice request code so speaking resumes on return.
    				searchStdByTitle1(true);
    			} else if (mVoice.recognizeCmd(matches, R.string.menu_sendMail, true)) { // Send mail			
    				sendMessage(sendMessageType.MAIL, true); 
    			} else if (mVoice.recognizeCmd(matches, R.string.menu_forward, true)) { // Forward mail				
    				sendMessage(sendMessageType.FORWARD, true); 
    			} else if (mVoice.recognizeCmd(matches, R.string.menu_reply, true)) { // Reply mail				
    				sendMessage(sendMessageType.REPLY, true); 
				} else if (mVoice.recognizeCmd(matches, R.string._help, true)) { // help				
					// Help only stores the list of spoken commands in mVoice.mGuide; it is not
					// spoken here.
					mVoice.mGuide = getString(R.string.shelp_canPronounce) + ", " + 
								getString(R.string._next) + ", " +
								getString(R.string._previous) + ", " +
								getString(R.string.menu_archive) + ", " +
								getString(R.string._delete) + ", " +
								getString(R.string.label_from) + ", " +
								getString(R.string.label_dt) + ", " +
								getString(R.string.label_body) + ", " +
								getString(R.string._search) + ", " +
								getString(R.string.menu_sendMail) + ", " +
								getString(R.string.menu_reply) + ", " +
								getString(R.string.menu_forward) + ", ";
				}
    			break;
    	}
	}


    /**
     * speak current mail
     * @param iField field to be spoken. otherwise subject is spoken
     */
	private void speakItem(int iField)
	{
		String szText = "";
		
		// mListExpand can point past the end after an archive or trash reload shortens the list,
		// and is -1 when nothing is expanded; either case speaks the no-items text.
		if (mListExpand >= 0 && mListExpand < mMessages.length) {
			Message msg = mMessages[mMessages.length - 1 - mListExpand];
			try {
				// label_from, label_dt and label_body pick a field; 0 or any other id speaks the
				// subject.
				if (iField == R.string.label_from) {
					szText = GMailReader.getFromToString(msg);
				} else if (iField == R.string.label_dt) { 
					szText = msg.getSentDate().toLocaleString();					
				} else if (iField == R.string.label_body) {  
					try {
						szText = mGMail.getContentText(msg, true);
						if (mGMail.isHtmlText())
							szText = GMailReader.HtmlToText(szText);
					} catch (IOException e) {
						e.printStackTrace();
						// Errors are spoken as the exception text in place of the field.
						szText = e.toString();
					}
				} else {            
					szText = msg.getSubject();				
				}
			} catch (MessagingException e) {
				e.printStackTrace();
				szText = e.toString();
			}
		} else {            
			szText = getString(R.string.label_noItems);				
		}
		mVoice.speak(szText, StdVoice.UTR_SPEAKITEM, 0);		
	}

	
	/**
	 * select mail folders
	 */
	private void selectFolders()
	{
		// Folders are listed from getFolderArray with the [Gmail] argument; the same call feeds
		// both dialogs.
		final String[] items = mGMail.getFolderArray("[Gmail]");
		    
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pref_mail_folderAllMessages_title));
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) {
		    	String folder = items[item];
		    	// Picking here stores the all-messages folder and then chains to the trash dialog;
		    	// dismissing either dialog without a pick leaves the list unloaded.
		    	mPrefs.putString(StdPrefClass.MAIL_FOLDERALLMESSAGES, folder);
		    	// An intent that named no folder (searchMail) reads the folder chosen here.
		    	if (getIntent().getStringExtra(EXTRA_FOLDER) == null)
		    		mFolder = folder;
		    	selectFolder2();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	private void selectFolder2() 
	{
		final String[] items = mGMail.getFolderArray("[Gmail]");
		    
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pref_mail_folderTrash_title));
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) {
		    	String folder = items[item];
		    	mPrefs.putString(StdPrefClass.MAIL_FOLDERTRASH, folder);
		    	// Only this second pick loads the list, once both folder preferences are set.
		    	fillData(mListPos, false);
		    }
		});
		AlertDialog alert = builder.create();
		   
		alert.show();		
	}

	/**
	 * get activity intent
	 * @param context context
	 * @param sz std title
	 * @param minLen minum mail title length
	 * @param isSpeaking voice recognition
	 * @return intent
	 */
	public static Intent searchMail(Context context, String sz, int minLen, boolean isSpeaking)
	{
		// Carries only the filter and the speaking flag; with EXTRA_SEEN absent, onCreate reads
		// mSeen as false.
		Intent i = new Intent(context, StdMailList.class);
		i.putExtra(EXTRA_FILTER, sz);
		i.putExtra(EXTRA_ISSPEAKING, isSpeaking);
		return i;
	}
}
