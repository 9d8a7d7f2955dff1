/*
 * Drives a voice dialog on top of an Activity, speaking prompts through TextToSpeech and starting
 * speech recognition whose results return to that Activity. speak stores the text and utterance
 * id, creates the engine on first use, and speakRun reads the text in chunks; init must run once
 * the engine reports its status, and it also sets the languages that listen and speakRun use.
 * Recognized phrases go into mMatches through setMatches and are checked by the recognize methods,
 * which record the hit index and can split it into command and extra text. Mail, message and
 * contact-picking flows keep shared state in the msg*, mBody* and contact list fields. Bluetooth
 * SCO helpers switch the audio mode, and saveAudioMode stores the mode that setBluetoothScoOff can
 * later restore.
 */
package com.renlemex.android.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;

import com.renlemex.android.stdOrganizerLib.R;
import com.renlemex.android.stdOrganizerLib.StdApp;
import com.renlemex.android.stdOrganizerLib.StdDateTime;
import com.renlemex.android.stdOrganizerLib.StdPrefClass;
import com.renlemex.android.stdOrganizerLib.StdVoiceRecognition;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StdVoice {
	private static final String TAG = "StdVoice";
	private static final boolean SPLITPHONENUM = false;				// split number before reading

	// AUDIO
	public static final int AUDIO_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * Codes returned by getBtStatus, ordered from least to most active.
     */
    public static final int BT_STATUS_NOTAVAILABLE = 0;
    public static final int BT_STATUS_DISABLED = 1;
    public static final int BT_STATUS_ENABLED = 2;
    public static final int BT_STATUS_ACTIVATED = 3;

	// RECOGNITION ID
	public static final int ACT_REC_MENUINPUT = 100;
	/**
	 * Request codes; listen hands its activityCode to startActivityForResult, so the recognition
	 * result comes back to the Activity under that code.
	 */
	public static final int ACT_REC_CONFIRMBODYTEMP = 101;
	public static final int ACT_REC_CONFIRMBODY = 102;
	public static final int ACT_REC_BODYTMP = 103;
	public static final int ACT_REC_DATE_CONFIRMCANCEL = 108;
	public static final int ACT_REC_HOURS = 105;
	public static final int ACT_REC_MINUTES = 106;
	public static final int ACT_REC_DURATION = 107;
	public static final int ACT_TOLIST_DEL_APP_CONF_REP = 109;
	public static final int ACT_PICK_CONTACT_FORMAIL = 110;
	public static final int ACT_PICK_CONTACT_FORPHONE = 111;
	public static final int ACT_PICK_EMAILADDR = 112;
	public static final int ACT_PICK_PHONENUM = 113;
	public static final int ACT_EXECCALL = 200;

	// TTS UTTERANCE ID
	public static final String UTR_SPEAKITEM = "Utr_speakStd";
	/**
	 * Utterance ids are passed with each speak call in the params map, so the Activity's
	 * completion listener can tell which prompt finished.
	 */
	public static final String UTR_SPEAKBODY = "Utr_speakBody";
	public static final String UTR_PRONOUNCE_HOURS = "Utr_pronounceHours";
	public static final String UTR_PRONOUNCE_MINUTES = "Utr_pronounceMinutes";
	public static final String UTR_PRONOUNCE_DURATION = "Utr_pronounceDuration";
	public static final String UTR_DATE_CONFIRMCANCEL = "Utr_date_confirmCancel";
	public static final String UTR_CALLING = "Utr_calling";
	public static final String UTR_SPEAK_TOLIST = "Utr_speak_contactList";
	public static final String UTR_PICK_CONTACT_FORMAIL = "Utr_pick_contact_forMail";
	public static final String UTR_PICK_CONTACT_FORPHONE = "Utr_pick_contact_forPhone";
	public static final String UTR_PICK_EMAILADDR = "Utr_pick_emailAddr";
	public static final String UTR_PICK_PHONENUM = "Utr_pick_phoneNum";
	public static final String UTR_SPEAKBODYTMP = "Utr_speakBodyTmp";
	public static final String UTR_PRONOUNCEBODYTMP = "Utr_pronounceBodyTmp";

	// MAIL STEP
	public static final int MSGSTEP_SUBJECT = 0;
	/**
	 * Values for msgStep, set by initializeMail and initializeMessage.
	 */
	public static final int MSGSTEP_BODY = 1;
	public static final int MSGSTEP_TO = 2;
    public int mDate_len1;
    /**
     * Default chunk length in characters, used when the preference named below is not set.
     */
    private static final int TTSSTEP_PREF_DEF = 200;
	private static final String TTSSTEP_PREF_NAME = "StdVoice_TtsStep";
	private TextToSpeech mTts;
	private String mTtsText;
	/**
	 * Chunk bounds into mTtsText: start is negative to read the whole text, and end is exclusive,
	 * computed by speakRun.
	 */
	private int mTtsStartAt;
	private int mTtsEndAt;
	private int mTtsStepLen;
	private String mTtsUtrId;
	/**
	 * Index into the matches list of the last stored hit, while idLastRecCmd is set on every hit
	 * and reset to -1 by listen.
	 */
	public int idStoredRecognizedCmd;
    public int idLastRecCmd;
	public List<String> msgTo;
	public List<StdContacts.ContactData> mContactsList;
	public List<StdContacts.ContactData> mContactDataList;
	public String msgBody;
	public String msgSubject;
	public int msgStep;
	private String mOriginalCmd = "";
	public String mCommand = "";
	public String mCommandExtra = "";
	public String mGuide;
	private String mBodyTmp;
	private String mBodyType;
	private String mBody;
	private ArrayList<String> mMatches;
	public StdContacts mContacts;
	private StdPrefClass mStdPref;
	private Activity mActivity;
	private Locale mLanguageApplication;
	private Locale mLanguageLocal;
	public boolean bRecognizeInstalled = false;
	public AudioManager mAmanager;
	public StdDateTime mStdDateTime;


	/**
	 * Uses savedPref when given, otherwise builds its own preferences object. The chunk length is
	 * read once here, and recognition counts as installed only if some activity resolves
	 * ACTION_RECOGNIZE_SPEECH.
	 */
	public StdVoice(Activity Act, StdPrefClass savedPref) {
		// CONSTRUCTOR
		mActivity = Act;
		if (savedPref == null) {
			mStdPref = new StdPrefClass(mActivity);
		} else {
			mStdPref = savedPref;
		}
		mContacts = new StdContacts (mActivity);
		mTtsStepLen = mStdPref.getInt(TTSSTEP_PREF_NAME, TTSSTEP_PREF_DEF);
		// Check to see if a recognition activity is present
		PackageManager pm = mActivity.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
			new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
            bRecognizeInstalled = true;
        } else {
            // No recognition service is present
            bRecognizeInstalled = false;
        }
		// AUDIO MANAGER
		mAmanager = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
		// END CONSTRUCTOR
	}

	@Override
	protected void finalize() throws Throwable {
		// Shuts the engine down if it still exists before the base finalizer runs.
		destroy();

		super.finalize();
	}

	/**
	 * status is the engine's init result. On success this picks mLanguageLocal and
	 * mLanguageApplication: the default locale if the engine supports it, otherwise English. The
	 * application language keeps the default locale only when its language code matches the app's
	 * languageCode resource. It then speaks any text queued by speak before the engine was ready.
	 */
	public void init(int status) {
		// INITIALIZE TTS //////////
        if (status == TextToSpeech.SUCCESS) {
            // Get default system language
            Locale tmpLocal = Locale.getDefault();
            int result = mTts.setLanguage(tmpLocal);
            if ( (result == TextToSpeech.LANG_MISSING_DATA) || (result == TextToSpeech.LANG_NOT_SUPPORTED) ){
            	Log.e(TAG, "Language local is not available.");
            	mLanguageLocal = Locale.ENGLISH;
            	mLanguageApplication = Locale.ENGLISH;
            } else {
            	mLanguageLocal = Locale.getDefault();
	            if (tmpLocal.getLanguage().compareTo(mActivity.getString(R.string.languageCode))==0) {
	            	mLanguageApplication = tmpLocal;
	            } else {
	            	mLanguageApplication = Locale.ENGLISH;
	            }
            }
            // The Activity must implement OnUtteranceCompletedListener, otherwise this cast throws
            // ClassCastException.
            mTts.setOnUtteranceCompletedListener((OnUtteranceCompletedListener) mActivity);
            // Read text if text exists
           	speakRun();
        } else {
        	// TTS initialization error
            Log.e(TAG, "Could not initialize TextToSpeech.");
        }
        // END INITIALIZE TTS //////
	}

	/**
	 * Nulling mTts makes the next speak call create a new engine, so speech resumes only after
	 * another init.
	 */
	public void destroy() {
		// Don't forget to shutdown mTts!
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
	}

	/**
	 * The sentence is lowercased. When it is longer than the keyword, the keyword becomes mCommand
	 * and the rest after the separating space becomes mCommandExtra; e.g. "Call John Smith" with
	 * "call" gives "call" and "john smith". The +1 relies on compareCmd having checked for a space
	 * at that position.
	 */
	private void storeCommand(String sentence, String prefDefCmd) {
		// Store partial command
		mOriginalCmd = "";
		mCommand = "";
		mCommandExtra = "";
		mBodyTmp = "";
		mOriginalCmd = sentence.toLowerCase();
		if (mOriginalCmd.length() > prefDefCmd.length()) {
			mCommand = prefDefCmd;
			mCommandExtra = mOriginalCmd.substring(mCommand.length() +1);
		}
		else {
			mCommand = mOriginalCmd;
		}
	}

	/**
	 * Joins the pending dictation to the body with a space, then clears it; the append, replace
	 * and cancel helpers below match the choices spoken by getAppendReplaceCancel.
	 */
	public void bodyTmpAppend(){
		mBody = mBody + " " + mBodyTmp;
		mBodyTmp = "";
	}
	public void bodyTmpReplace(){
		mBody = mBodyTmp;
		mBodyTmp = "";
	}
	public void bodyTmpCancel(){
		mBodyTmp = "";
	}
	/**
	 * Builds the spoken choice list from string resources, comma separated and ending with a
	 * period.
	 */
	public String getAppendReplaceCancel() {
		String ret;
		ret = mActivity.getString(R.string._append);
		ret = ret + ", "+ mActivity.getString(R.string._replace);
		ret = ret + ", "+ mActivity.getString(R.string._cancel);
		ret = ret + ".";
		return ret;
	}

	public String getRepeatConfirmModify(){
		String ret;
		ret = mActivity.getString(R.string.menu_repeat);
		ret = ret +", "+ mActivity.getString(R.string._confirm);
		ret = ret +", "+ mActivity.getString(R.string._modify) +".";
		return ret;
	}
	public String getConfirmCancel(){
		String ret;
		ret = mActivity.getString(R.string._confirm);
		ret = ret + ", "+ mActivity.getString(R.string._cancel);
		ret = ret + ".";
		return ret;
	}

	public String getDeleteAppendConfirmRepeat(){
		String ret;
		ret = mActivity.getString(R.string._delete);
		ret = ret + ", "+ mActivity.getString(R.string._append);
		ret = ret + ", "+ mActivity.getString(R.string._confirm);
		ret = ret + ", "+ mActivity.getString(R.string.menu_repeat) + ".";
		return ret;
	}

	public String getBody() {
		return mBody;
	}

	public boolean recognizeCmd(String cmd, int iRresId, boolean bStoreCmd) {
		// Compare "cmd" with code of "iResId" (internalization of res.string)
		ArrayList<String> myAr = new ArrayList<String>();
		myAr.add(cmd);
		return recognizeCmd(myAr, iRresId, bStoreCmd);
	}

	/**
	 * The keyword is the lowercased resource string, overridable by a preference keyed "rec_" plus
	 * that keyword. The first match that compareCmd accepts wins, its index goes to idLastRecCmd,
	 * and with bStoreCmd it is also split by storeCommand.
	 */
	public boolean recognizeCmd(ArrayList<String> matches, int iRresId, boolean bStoreCmd) {
		// Compare "matches" with code of "iResId" (internalization of res.string)
		boolean ret = false;
		String keyName = mActivity.getString(iRresId).toLowerCase();
		String defCmd = mStdPref.getString("rec_"+keyName, keyName);
		for (int c=0; c < matches.size(); c++) {
			if (compareCmd(matches.get(c), defCmd)) {
				idLastRecCmd = c;
				if (bStoreCmd) {
					storeCommand(matches.get(c), defCmd);
					idStoredRecognizedCmd = c;
				}
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Same as the resource version, but the keyword is the given text, lowercased, with no
	 * preference lookup.
	 */
	public boolean recognizeCmd(ArrayList<String> matches, String szPrefDef, boolean bStoreCmd) {
		// Compare "matches" with "szPrefDef" (preference default)
		boolean ret = false;
		String defCmd = szPrefDef.toLowerCase();
		for (int c=0; c < matches.size(); c++) {
			if (compareCmd(matches.get(c), defCmd)) {
				idLastRecCmd = c;
				if (bStoreCmd) {
					storeCommand(matches.get(c), defCmd);
					idStoredRecognizedCmd = c;
				}
				ret = true;
				break;
			}
		}
		return ret;
	}

	public ArrayList<String> getMatches() {
		return mMatches;
	}

	/**
	 * The results extra key depends on which recognizer listen started, so this must be called
	 * with the intent returned for that request. A missing extra leaves mMatches null.
	 */
	public ArrayList<String> setMatches(Intent intent) {
    	if (StdVoiceRecognition.isAvailable()) {
            // Own recognition service
    		mMatches = intent
                .getStringArrayListExtra(StdVoiceRecognition.EXTRA_RESULTS);
    	} else {
            // System recognizer
    		mMatches = intent
    			.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    	}
    	return mMatches;
	}

	/**
	 * Every match with at least two words is tried, and later parses overwrite earlier ones. E.g.
	 * ["set 5", "set five", "go 7"] gives 5, skips "five", then returns 7; if nothing parses,
	 * defValue comes back.
	 */
	public int recognizeExtraInt(ArrayList<String> matches, int defValue) {
		// Parse the second word of each match as int; the last parsable one wins
		int ret = defValue;
		String[] ar;
        for (int c=0; c < matches.size(); c++) {
			ar = matches.get(c).split(" ");
			if (ar.length>1) {
				try {
					ret = Integer.parseInt(ar[1]);
				} catch (NumberFormatException e) {}
			}
    	}
        return ret;
    }

	/**
	 * "send hello world" gives "hello world". "send" and "send " both give an empty string,
	 * because split drops the trailing empty part.
	 */
	public String recognizeExtraFromCmd(String cmd) {
		// Text after the first word
		String ret = "";
		String[] arCmd = cmd.split(" ");
		if (arCmd.length>1) {
			if (cmd.length()>arCmd[0].length()+1) {
				ret = cmd.substring(arCmd[0].length()+1);
			}
		}
		return ret;
	}

	/**
	 * Matches when cmd starts with defCmd, ignoring case, and either ends there or goes on with a
	 * space. E.g. "Call me" against "call" is true, while "Calling" is false because the next
	 * character is 'i'. defCmd is expected to be lowercase already.
	 */
	private boolean compareCmd(String cmd, String defCmd) {
		boolean ret=false;
		if (cmd.length() >= defCmd.length()) {
			String lowCmd = cmd.toLowerCase().substring(0, defCmd.length());
			if (defCmd.compareTo(lowCmd)==0) {
				// Equal ignoring case
				if (cmd.length() == defCmd.length()) {
					// Equal ignoring case, same length
					ret = true;
				} else {
					// Equal ignoring case, possible a word after space
					int i=defCmd.length();
					lowCmd = cmd.substring(i, i+1);
					if (lowCmd.equals(" ")) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * The text already spoken (mTtsText up to mTtsEndAt) and the last recognized phrase go to the
	 * in-app recognizer, so speak and init must have run first to set the text, the end and
	 * mLanguageApplication. getLastCmdRecognized is read before idLastRecCmd and mMatches are
	 * reset.
	 */
	public void listen(String prompt, int activityCode) {
		String tmpLastCmd = getLastCmdRecognized();
		idLastRecCmd = -1;
		mMatches = null;
		if (bRecognizeInstalled) {
			if (StdVoiceRecognition.isAvailable()) {
                // Own recognition service
				Intent intent = StdVoiceRecognition.getIntent(mActivity, mLanguageApplication.getLanguage(), tmpLastCmd,
						mTtsText.substring(0, mTtsEndAt), mLanguageApplication.getLanguage() +" - "+ prompt);
				mActivity.startActivityForResult(intent, activityCode);
            } else {
            	// System recognizer
	            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	            		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mLanguageApplication.getLanguage());
	            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, mLanguageApplication.getLanguage() +" - "+ prompt);
	            mActivity.startActivityForResult(intent, activityCode);
            }
        } else {
        	Utils.showError(mActivity, mActivity.getString(R.string.shelp_recognizeNotInstalled));
        }
    }

	/**
	 * With iCmd 0 no keyword is looked up and the sentence gets an empty middle between the two
	 * spaces. Otherwise the keyword follows the same "rec_" preference rule as recognizeCmd.
	 */
	public void speakHelp(String szBefore, int iCmd, String szAfter, String utrId) {
		String defCmd="";
		if (iCmd>0) {
			String keyName = mActivity.getString(iCmd).toLowerCase();
			defCmd = mStdPref.getString("rec_"+keyName, keyName);
		}
		String sz;
		sz = szBefore +" "+ defCmd +" "+ szAfter;
		speak(sz, utrId, -1);
	}

	/**
	 * A null sentence or utterance id keeps the previous one, so a call with only a new startAt
	 * moves on through the same text. On first use speech starts later from init, once the engine
	 * is ready; the Activity must implement OnInitListener.
	 */
	public void speak(String sentence, String utteranceId, int startAt) {
		// Speaks the string, starting the TTS engine first if needed
		StdApp myApp = (StdApp) mActivity.getApplicationContext();
		if (sentence != null) {
			mTtsText = sentence;
		}
		if (utteranceId != null) {
			mTtsUtrId = utteranceId;
		}
		mTtsStartAt = startAt;
		if (mTts == null) {
	    	// Initialize TextToSpeech engine
	    	mTts = new TextToSpeech(myApp, (OnInitListener) mActivity);
	    } else {
	    	speakRun();
	    }
	}
	/**
	 * True when the last chunk reached the end of the text or when the whole text was requested
	 * with a negative start.
	 */
	public boolean hasReadFully(){
		if (mTtsEndAt >= mTtsText.length() || mTtsStartAt<0) {
			return true;
		} else {
			return false;
		}
	}
	public int getTtsLastEnd(){
		return mTtsEndAt;
	}
	public int getTtsLastStart(){
		return mTtsStartAt;
	}
	/**
	 * From the start, the first ';' or '.' in the 30 characters after the step length ends the
	 * chunk just past it; otherwise the first space there; otherwise exactly the step length,
	 * clamped to the text length. E.g. step 200, start 0: a '.' at 215 gives end 216, or a space
	 * at 204 gives end 204. A 150-character text gives end 150.
	 */
	private void speakRun(){
		if (mTtsStartAt>=0) {
			mTtsEndAt = mTtsStartAt;
			// Compute end of speech
			for (int c=mTtsEndAt+mTtsStepLen; c<mTtsEndAt+mTtsStepLen+30; c++) {
				if (c<mTtsText.length()) {
					String dot = mTtsText.substring(c,c+1);
					if (dot.equals(";") || dot.equals(".")) {
						mTtsEndAt = c+1;
						// Pushing c past the bound, which now uses the new end, ends the loop like
						// a break.
						c=mTtsEndAt+mTtsStepLen+30;
					}
				}
			}
			if (mTtsEndAt == mTtsStartAt) {
				// Punctuation not found -> select space
				for (int c=mTtsEndAt+mTtsStepLen; c<mTtsEndAt+mTtsStepLen+30; c++) {
					if (c<mTtsText.length()) {
						String dot = mTtsText.substring(c,c+1);
						if (dot.equals(" ")) {
							mTtsEndAt = c;
							c=mTtsEndAt+mTtsStepLen+30;
						}
					}
				}
			}
			if (mTtsEndAt == mTtsStartAt) {
				// Space not found -> select step length
				mTtsEndAt = mTtsEndAt+mTtsStepLen;
			}
			// Check end
			if (mTtsEndAt >= mTtsText.length()){
				mTtsEndAt = mTtsText.length();
			}
		} else {
			// mTtsStartAt < 0
			// Read all text
		    mTtsEndAt = mTtsText.length();
		}
		// The language is set again on each chunk and the stream is chosen through the params map;
		// QUEUE_ADD queues the chunk behind any speech still playing.
		mTts.setLanguage(mLanguageApplication);
		// Save mTtsUtrId in map
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AUDIO_STREAM_TYPE));
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, mTtsUtrId);
		// Checked after the end is fixed, so a negative start or a chunk reaching the end takes
		// this branch, which speaks the text from the start (all of it when negative). Otherwise
		// the chunk gets a period and the continue prompt appended.
		if (hasReadFully()) {
		    mTts.speak(mTtsText.substring(Math.max(mTtsStartAt, 0)), TextToSpeech.QUEUE_ADD, params);
		} else {
			mTts.speak(mTtsText.substring(mTtsStartAt, mTtsEndAt)+ "." + mActivity.getString(R.string.speak_continue), TextToSpeech.QUEUE_ADD, params);
		}
	}

	/**
	 * Reads the body type label and body, then offers repeat, confirm or modify under
	 * UTR_SPEAKBODY.
	 */
	public void speakBodySummary(){
		speak(	mBodyType+ ": "+ mBody +". \n"+
				getRepeatConfirmModify(),
				UTR_SPEAKBODY, -1);
	}

	public void speakBodyTmpSummary(){
		speak(	mActivity.getString(R.string.speak_youSaid) + ": "+ mBodyTmp +". \n"+ getAppendReplaceCancel(),
				UTR_SPEAKBODYTMP, -1);
	}
	public void speakBodyTmpSummaryNotRecognized(){
		speakHelp(	mActivity.getString(R.string.shelp_commandNotRecognize), 0,
			   		getAppendReplaceCancel(),
			   		UTR_SPEAKBODYTMP);
	}

	/**
	 * Parses with the default locale's long date style; text in any other form logs the exception
	 * and yields null.
	 */
	private Date parseDate(String dateString) {
		final DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		final Date date;
		try {
			date = df.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return date;
	}

	/**
	 * The first match that parses sets idLastRecCmd and replaces mStdDateTime with an all-day
	 * value; if none parses, mStdDateTime stays null and false is returned.
	 */
	public boolean recognizeDate(ArrayList<String> matches) {
		boolean ret=false;
		Date dt;
		mStdDateTime = null;
		int c=0;
		for (String cmd: matches) {
			dt = parseDate(cmd) ;
			if (dt != null) {
				idLastRecCmd = c;
				mStdDateTime = new StdDateTime(dt.getTime());
				mStdDateTime.setAsAllDay();
				ret = true;
				break;
			}
			c++;
		}
		return ret;
	}

	/**
	 * Returns the first integer word in any match, in list order, e.g. "2 of 60" gives 2; -1 when
	 * no word parses.
	 */
	public int recognizeInt(ArrayList<String> matches) {
		int iRet=-1;
		String[] arSingle;
		for (String str: matches) {
			// Split lists (example "2 of 60" split in "2" and "60")
			arSingle = str.split(" ");
			for (String numero: arSingle) {
				try {
					// Words that are not numbers are skipped
					iRet = Integer.parseInt(numero);
					return iRet;
				} catch (NumberFormatException e) {}
			}
		}
		return iRet;
	}

	/**
	 * Needs mStdDateTime set, as recognizeDate does, since hours and minutes are added to it. In
	 * each match the first number from 0 to 23 is taken as the hour and the next number from 0 to
	 * 59 as the minutes. E.g. "at 14 30" adds 14 hours, then 30 minutes, and returns 2; "25" alone
	 * is skipped because it is above 23.
	 */
	public int recognizeOurMinute(ArrayList<String> matches) {
		/*
		 * ret	=0 --> nothing recognized
		 * 		=1 --> hours recognized
		 * 		=2 --> minutes and hours recognized
		 */
		int iRet=0;
		String[] arSingle;
		int tempInt;
		boolean bHourFound;
		for (String str: matches) {
			// Split lists (example "2 of 60" split in "2" and "60")
			bHourFound = false;
			arSingle = str.split(" ");
			for (String numero: arSingle) {
				// Words that are not numbers are skipped
				try {
					tempInt = Integer.parseInt(numero);
					if (!bHourFound && tempInt>=0 && tempInt<=23) {
						bHourFound = true;
						mStdDateTime.add(Calendar.HOUR, tempInt);
						// Adds the negative of getTimeZoneShift() as minutes, alongside the hour.
						mStdDateTime.add(Calendar.MINUTE, mStdDateTime.getDateTime().getTimeZoneShift()*-1);
						iRet = 1;
					} else if (bHourFound && tempInt>=0 && tempInt<=59) {
						mStdDateTime.add(Calendar.MINUTE, tempInt);
						return 2;
					}
				} catch (NumberFormatException e) {}
			}
		}
		return iRet;
	}

	/**
	 * Reads the recipients numbered from 1, then the delete, append, confirm and repeat choices;
	 * with no recipients it asks for a name instead.
	 */
	public void speakMsgTo_List() {
		String sz = mActivity.getString(R.string.speak_messageTo) +": ";
		if (msgTo.size() >= 1) {
			for (int c=0; c<msgTo.size(); c++) {
				sz += "\n"+ String.valueOf(c+1) +": ";
				sz += msgTo.get(c) +" ";
			}
			sz = sz +"\n"+ getDeleteAppendConfirmRepeat();
			speak(sz, UTR_SPEAK_TOLIST, -1);
		} else {
			sz = sz + mActivity.getString(R.string.speak_pronounceName);
			speak(sz, UTR_SPEAK_TOLIST, -1);
		}
	}

	/**
	 * The last word of a name with three or more words is used as the Data3 filter, and each hit
	 * is read with a 1-based number. Exactly one hit skips the list and goes straight to that
	 * contact's addresses or numbers.
	 */
	public void pickContact(String filter, pickContactType ct) {
		// Parsing name to fix the middle name
		NameStruct ns = new NameStruct(filter);
		mContactsList = mContacts.getContacts(ns.Name, ns.Data3);
		int c = 1;
		String sz = "";
		for (StdContacts.ContactData row: mContactsList) {
			if (!sz.equals("")) {
				sz += "\n";
			}
			sz += String.valueOf(c) +": ";
			sz += row.value;
			// Add Data3 to confirmation
			sz += " "+ ns.Data3;
			sz += ". ";
			c++;
		}
		// No match: the no-items prompt is spoken instead of the list, and the answer is a new name.
		if (sz.equals("")) {
			sz = mActivity.getString(R.string.label_noItems) +" "+ mActivity.getString(R.string.speak_pronounceName);
		}
		if (ct.equals(pickContactType.MAIL)){
			if (mContactsList.size() == 1) {
				pickContactData(0, pickContactType.MAIL);
			} else {
				speak(sz, UTR_PICK_CONTACT_FORMAIL, -1);
			}
		} else if (ct.equals(pickContactType.PHONE)){
			if (mContactsList.size() == 1) {
				pickContactData(0, pickContactType.PHONE);
			} else {
				speak(sz, UTR_PICK_CONTACT_FORPHONE, -1);
			}
		}
	}

	/**
	 * listId is a 0-based index into mContactsList from the last pickContact. When Data3 is empty
	 * each entry is read with its key, phone values pass through splitPhoneNum, and an empty
	 * result adds the no-items prompt after the contact's name.
	 */
	public void pickContactData(int listId, pickContactType ct) {
		String szData3 = mContactsList.get(listId).data3;
		if (ct.equals(pickContactType.MAIL)){
			mContactDataList = mContacts.getEMails(mContactsList.get(listId).key, szData3);
		} else if (ct.equals(pickContactType.PHONE)){
			mContactDataList = mContacts.getPhoneNum(mContactsList.get(listId).key, szData3);
		}
		int c = 1;
		String sz = mContactsList.get(listId).value +" "+ szData3 +". ";
		for (StdContacts.ContactData row: mContactDataList) {
			sz += "\n"+ c +": ";
			if (szData3.equals("")) {
				sz += row.key +": ";
			}
			String szValue;
			if (ct.equals(pickContactType.PHONE)){
				szValue = splitPhoneNum(row.value);
			} else {
				szValue = row.value;
			}
			sz += szValue +". ";
			c++;
		}
		if (mContactDataList.size() == 0) {
			sz += "\n"+ mActivity.getString(R.string.label_noItems) +" "+ mActivity.getString(R.string.speak_pronounceName);
		}
		if (ct.equals(pickContactType.MAIL)){
			speak(sz, UTR_PICK_EMAILADDR, -1);
		} else if (ct.equals(pickContactType.PHONE)){
			speak(sz, UTR_PICK_PHONENUM, -1);
		}
	}

	public enum pickContactType {MAIL, PHONE};

	/**
	 * A reply or forward, judged from mCommand as stored by the last recognition, starts at the
	 * body step with an empty body; otherwise dictation starts at the subject, prefilled with
	 * mySubject.
	 */
	public void initializeMail(List<String> myTo, String mySubject, String myBody){
		msgSubject = mySubject;
		msgBody = myBody;
		msgTo = myTo;
		if (	recognizeCmd(mCommand, R.string.menu_reply, false) ||
				recognizeCmd(mCommand, R.string.menu_forward, false)	) {
			msgStep = MSGSTEP_BODY;
			initializeBody("", "", mActivity.getString(R.string.speak_messageBody), true);
		} else {
			msgStep = MSGSTEP_SUBJECT;
			initializeBody(msgSubject, "", mActivity.getString(R.string.speak_messageSubject), true);
		}
	}
	public void initializeMessage(List<String> myTo, String mySubject, String myBody){
		msgSubject = mySubject;
		msgBody = myBody;
		msgTo = myTo;
		msgStep = MSGSTEP_BODY;
		initializeBody("", "", mActivity.getString(R.string.speak_messageBody), true);
	}
	/**
	 * Four cases: nothing yet asks for text; only pending text promotes it to the body and reads
	 * the summary; only a body reads the summary when bSpeakBody is set, else asks for text; both
	 * present reads the pending text with append, replace or cancel. A null body type keeps the
	 * previous label.
	 */
	public void initializeBody(String myBody, String myBodyTmp, String myBodyType, boolean bSpeakBody){
		mBody = myBody;
		mBodyTmp = myBodyTmp;
		if (myBodyType != null) {
			mBodyType =myBodyType;
		}
		if (mBody.equals("") && mBodyTmp.equals("") ) {
			speak(mBodyType +": "+ mActivity.getString(R.string.speak_pronounceText),
				  UTR_PRONOUNCEBODYTMP, -1);
		} else if (mBody.equals("") && !mBodyTmp.equals("")) {
			mBody = mBodyTmp;
			mBodyTmp = "";
			speakBodySummary();
		} else if (!mBody.equals("") && mBodyTmp.equals("")) {
			if (bSpeakBody){
				speakBodySummary();
			} else {
				speak(mBodyType +": "+ mActivity.getString(R.string.speak_pronounceText),
					  UTR_PRONOUNCEBODYTMP, -1);
			}
		} else if (!mBodyTmp.equals("")) {
			speakBodyTmpSummary();
		}
	}

	/**
	 * With no hit index (-1) the whole list is returned in List.toString form, e.g. "[a, b]"; an
	 * index past the list end gives an empty string.
	 */
	private String getLastCmdRecognized() {
		String ret = "";
		if (getMatches() == null ) {
			ret = "";
		} else {
			if (idLastRecCmd<0) {
				ret = getMatches().toString();
			} else if (getMatches().size() > idLastRecCmd) {
				ret = getMatches().get(idLastRecCmd);
			} else {
				ret = "";
			}
		}
		return ret;
	}

	public static String splitPhoneNum(String phoneNumber) {
		return phoneNumber;
	}

	private class NameStruct {
		public String Name;
		public String Data3;
		/**
		 * Three or more words split off the last word: "John Paul Smith" gives Name "John Paul"
		 * and Data3 "Smith". Fewer words keep the whole input as Name and leave Data3 empty.
		 */
		public NameStruct(String name) {
			String[] ar = name.split(" ");
			Name =	"";
			Data3 =	"";
			if (ar.length>=3) {
				// Parse the name adding the first parts and put the middle name (at last position) in Data3
				for (int c=0; c<ar.length-1; c++) {
					if (Name.equals("")) {
						Name = ar[c];
					} else {
						Name = Name +" "+ ar[c];
					}
				}
				Data3 = ar[ar.length-1];
			} else {
				Name =	name;
			}
		}

	}

	// AUDIO ////////////

    private static boolean isBtScoAvailable() {
    	// SCO use off a call is only attempted on Froyo (API 8) and later.
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO ) {
    		return false;
    	} else {
    		return true;
    	}
    }

    @TargetApi(14)
    private boolean isBtConnected() {
    	boolean ret = false;
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba != null) {
			// From API 14 a connected headset profile is required; on API 8 to 13 only the adapter
			// being on is checked.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				if (ba.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
					ret = true;
				}
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO ) {
				if (ba.getState() == BluetoothAdapter.STATE_ON) {
					ret = true;
				}
			}

		}
    	return ret;
    }

    /**
     * ACTIVATED wins over ENABLED over DISABLED; ACTIVATED follows the actual SCO routing even
     * when the StdPrefClass.VOICE_BLUETSCO preference is off.
     */
    @TargetApi(8)
    public int getBtStatus() {
    	// NOTAVAILABLE unless the adapter exists and is on, the audio manager exists, SCO works
    	// off a call and a headset counts as connected.
    	if (isBtScoAvailable()) {
    		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
    		if (	bta==null ||
    				mAmanager==null	||
    				bta.getState()!=BluetoothAdapter.STATE_ON ||
    				!mAmanager.isBluetoothScoAvailableOffCall() ||
    				!isBtConnected()	) {
    			return BT_STATUS_NOTAVAILABLE;
    		}
    		int iRet = BT_STATUS_DISABLED;
    		boolean bEnabled=false;
    		bEnabled = mStdPref.getBoolean(StdPrefClass.VOICE_BLUETSCO, StdPrefClass.VOICE_BLUETSCO_DEF);
    		if (bEnabled) {
    			// Enabled
    			iRet = BT_STATUS_ENABLED;
    		}
    		// Check to see if Bluetooth SCO routing is in use:
    		bEnabled = mAmanager.isBluetoothScoOn();
    		if (bEnabled) {
    			// Activated
    			iRet= BT_STATUS_ACTIVATED;
    		}
    		return iRet;
    	} else {
    		return BT_STATUS_NOTAVAILABLE;
    	}
    }

    @TargetApi(8)
	public void setBluetoothScoOn() {
		if (isBtScoAvailable()) {
			try {
        		// Communication mode is set before SCO starts; any exception is only logged, so
        		// the caller gets no failure signal.
        		if (mAmanager.isBluetoothScoAvailableOffCall()) {
        			mAmanager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            		mAmanager.startBluetoothSco();
            		mAmanager.setBluetoothScoOn(true);
            	}
            } catch (Exception e) {
            	Log.d(TAG,e.toString());
            }
		}
    }

	@TargetApi(8)
	public void setBluetoothScoOff(boolean restoreLastStatus) {
		if (isBtScoAvailable()) {
			try {
				mAmanager.stopBluetoothSco();
            	mAmanager.setBluetoothScoOn(false);
            } catch (Exception e) {
            	Log.d(TAG,e.toString());
            }
			// Restoring uses the mode stored by saveAudioMode, defaulting to MODE_NORMAL, so
			// saveAudioMode should run before SCO is turned on.
			if (restoreLastStatus) {
				mAmanager.setMode(mStdPref.getInt(StdPrefClass.VOICE_AUDIO_LAST_MODE, AudioManager.MODE_NORMAL));
			} else {
				mAmanager.setMode(AudioManager.MODE_NORMAL);
			}
		}
    }

	/**
	 * Stores the current audio mode in preferences, where setBluetoothScoOff(true) reads it back.
	 */
	public void saveAudioMode() {
		int lastMode = mAmanager.getMode();
		mStdPref.putInt(StdPrefClass.VOICE_AUDIO_LAST_MODE, lastMode);
	}
}
