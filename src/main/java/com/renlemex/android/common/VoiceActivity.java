/*
 * Runs a voice-driven list screen. It speaks prompts through StdVoice, listens with speech
 * recognition and acts on the phrases it hears. The loop goes like this: a prompt is spoken under
 * an utterance id, and onUtteranceCompleted maps that id to a listen() call with a request code.
 * The recognizer result then comes back through onActivityResult to onSpeechMenuSelected, which
 * acts and usually speaks the next prompt. The steps share state held in mVoice (mCommand,
 * msgStep, msgTo, msgSubject, msgBody, the contact lists, mStdDateTime) plus mCalling. onCreate
 * must build mPrefs and mVoice before any other callback uses them.
 */
package com.renlemex.android.common;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.renlemex.android.common.StdVoice.pickContactType;
import com.renlemex.android.mail.GMailReader;
import com.renlemex.android.stdOrganizerLib.R;
import com.renlemex.android.stdOrganizerLib.StdList;
import com.renlemex.android.stdOrganizerLib.StdMailList;
import com.renlemex.android.stdOrganizerLib.StdMsgsList;
import com.renlemex.android.stdOrganizerLib.StdPrefClass;
import com.renlemex.android.stdOrganizerLib.StdVoiceRecognition;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Registers as the TextToSpeech init and utterance-completion listener, so engine callbacks arrive
 * in onInit and onUtteranceCompleted; the protected fields and helpers are reachable from
 * subclasses.
 */
public class VoiceActivity extends ListActivity implements
		TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	private static final String TAG = "ActivityVoice";

	/**
	 * Boolean extra sent to child activities and read back from their results; a returned true
	 * makes onActivityResult speak the command prompt again, which resumes the voice loop.
	 */
	public static final String EXTRA_ISSPEAKING = "isSpeaking";

	/**
	 * These request codes share one switch with the StdVoice ACT_ codes in onActivityResult, so
	 * they must differ from all of them, or the duplicate case labels would not compile.
	 */
	protected static final int ACTIVITY_STDLIST = 99;
	protected static final int ACTIVITY_INBOX = 98;

	/**
	 * Holds a "tel:" URI set when the calling prompt is spoken; it is read only when the
	 * UTR_CALLING utterance completes, so it must be assigned before that prompt finishes.
	 */
	private String mCalling;

	protected StdVoice mVoice;
	protected StdPrefClass mPrefs;

	/**
	 * Released in onStop only when non-null; acquireWakeLock keeps the screen on through a window
	 * flag instead.
	 */
	private PowerManager.WakeLock mWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mPrefs is created first because the StdVoice constructor takes it.
		mPrefs = new StdPrefClass(this);
		mVoice = new StdVoice(this, mPrefs);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onInit(int status) {
		// Forwards the engine's init status to mVoice.
		mVoice.init(status);
	}

	@Override
	protected void onDestroy() {
		// The voice engine is shut down before the activity is torn down by super.
		mVoice.destroy();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with releaseWakeLock in onStop, so the screen-on request follows the visible
		// lifetime.
		acquireWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}

	/**
	 * Every other launch through this method, including the StdList, inbox, messages and call
	 * intents, destroys the voice engine first, because an empty branch is how only the two
	 * recognition actions skip destroy().
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// speech recognition requests keep the voice engine alive
		if (intent.getAction() != null
				&& (intent.getAction().equals(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH) || intent
						.getAction().equals(
								StdVoiceRecognition.ACTION_RECOGNIZE_SPEECH))) {
		} else
			mVoice.destroy();
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void finish() {
		// Shuts down speech before finishing, whether finish comes from the close command or
		// elsewhere.
		mVoice.destroy();
		super.finish();
	}

	/**
	 * Dispatches recognized phrases by request code. The StdVoice ACT_ codes are the codes passed
	 * to listen() in onUtteranceCompleted. In each else-if chain the first matching recognizeCmd
	 * wins, so the order of the branches sets command priority.
	 */
	@SuppressWarnings("deprecation")
	private void onSpeechMenuSelected(ArrayList<String> matches,
			int iActivityRecognition) {
		// iActivityRecognition is the request code of the speech step
		switch (iActivityRecognition) {
		// Top-level command menu. The third recognizeCmd argument is true here and false in every
		// other case.
		case StdVoice.ACT_REC_MENUINPUT:
			if (mVoice.recognizeCmd(matches, R.string.menu_call, true)) {
				// An empty mCommandExtra means nothing followed the call command, so help is
				// spoken instead of a phone contact search on that text.
				if (mVoice.mCommandExtra.equals(""))
					mVoice.speakHelp(
							getString(R.string.shelp_commandNotCompleted),
							R.string.menu_call,
							getString(R.string.shelp_pickContact),
							StdVoice.UTR_SPEAKITEM);
				else
					mVoice.pickContact(mVoice.mCommandExtra,
							StdVoice.pickContactType.PHONE);
			} else if (mVoice.recognizeCmd(matches, R.string.label_favorites,
					true)) {
				// The three list commands differ only in EXTRA_BTNID; ACTIVITY_STDLIST routes the
				// child's result back to the isSpeaking check in onActivityResult.
				Intent i = new Intent(this, StdList.class);
				i.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_Favorite);
				i.putExtra(StdList.EXTRA_BTNTEXT, "");
				i.putExtra(EXTRA_ISSPEAKING, true);
				startActivityForResult(i, ACTIVITY_STDLIST);
			} else if (mVoice.recognizeCmd(matches, R.string.label_all, true)) {
				Intent i = new Intent(this, StdList.class);
				i.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_All);
				i.putExtra(StdList.EXTRA_BTNTEXT, "");
				i.putExtra(EXTRA_ISSPEAKING, true);
				startActivityForResult(i, ACTIVITY_STDLIST);
			} else if (mVoice.recognizeCmd(matches,
					R.string.label_customView, true)) {
				Intent i = new Intent(this, StdList.class);
				i.putExtra(StdList.EXTRA_BTNID, R.id.mmenu_Custom);
				i.putExtra(StdList.EXTRA_BTNTEXT, "");
				i.putExtra(EXTRA_ISSPEAKING, true);
				startActivityForResult(i, ACTIVITY_STDLIST);
			} else if (mVoice.recognizeCmd(matches, R.string.label_inbox, true)) {
				openInbox(true);
			} else if (mVoice.recognizeCmd(matches, R.string.label_messages,
					true)) {
				openMsgs(true);
			} else if (mVoice.recognizeCmd(matches,
					R.string.menu_sendMessage, true)) {
				// Starts composing with an empty list and two empty strings.
				mVoice.initializeMessage(new ArrayList<String>(), "", "");
			} else if (mVoice.recognizeCmd(matches, R.string.menu_gsearch, true)) {
				String szUrl = "";
				if (mVoice.mCommandExtra.compareTo("") != 0) {
					// The spoken extra text is appended unencoded as the q parameter and opened
					// with ACTION_VIEW.
					szUrl = "http://www.google.it/search?client=ms-android-samsung&v=141338691&qsubts=1344692381880&action=devloc&q="
							+ mVoice.mCommandExtra;

					Intent i = new Intent(android.content.Intent.ACTION_VIEW);
					i.setData(Uri.parse(szUrl));
					startActivity(i);
				} else {
					mVoice.speakHelp(
							getString(R.string.shelp_commandNotCompleted),
							R.string.menu_gsearch,
							getString(R.string.shelp_search),
							StdVoice.UTR_SPEAKITEM);
				}
			} else if (mVoice.recognizeCmd(matches, R.string._close, true)) {
				// Returns RESULT_OK with isSpeaking true, so a parent activity checking
				// EXTRA_ISSPEAKING can speak its own command prompt again.
				Bundle bundle = new Bundle();
				bundle.putBoolean(EXTRA_ISSPEAKING, true);
				Intent resultIntent = new Intent();
				resultIntent.putExtras(bundle);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else if (mVoice.recognizeCmd(matches, R.string.menu_repeat, true)) {
				// Repeat and yes both call speak with null text and id; they differ only in the
				// stored position passed, the last start here and the last end for yes.
				mVoice.speak(null, null, mVoice.getTtsLastStart());
			} else if (mVoice.recognizeCmd(matches, getString(android.R.string.yes),
					true)) {
				// "yes" continues reading only while hasReadFully is false; once reading is
				// complete it counts as unrecognized.
				if (!mVoice.hasReadFully())
					mVoice.speak(null, null, mVoice.getTtsLastEnd());
				else
					speakCmdNotRecognizeDef();
			} else if (mVoice.recognizeCmd(matches, R.string._help, true)) {
				// Appends the command list to whatever mGuide already holds, then speaks the whole
				// guide.
				mVoice.mGuide += getString(R.string.label_favorites) + ", "
						+ getString(R.string.label_all) + ", "
						+ getString(R.string.label_customView) + ", "
						+ getString(R.string.label_inbox) + ", "
						+ getString(R.string.label_messages) + ", "
						+ getString(R.string.menu_sendMessage) + ", "
						+ getString(R.string.menu_call) + ", "
						+ getString(R.string.menu_gsearch) + ", "
						+ getString(R.string.menu_repeat) + ", "
						+ getString(R.string._close) + ". ";
				mVoice.speak(mVoice.mGuide, StdVoice.UTR_SPEAKITEM, -1);
			} else if (mVoice.idLastRecCmd < 0) {
				speakCmdNotRecognizeDef();
			}
			break;
		// Temporary dictated text: append or replace merges it into the body and reads a summary;
		// cancel drops it and asks for text again.
		case StdVoice.ACT_REC_CONFIRMBODYTEMP:
			if (mVoice.recognizeCmd(matches, R.string._append, false)) {
				mVoice.bodyTmpAppend();
				mVoice.speakBodySummary();
			} else if (mVoice.recognizeCmd(matches, R.string._replace, false)) {
				mVoice.bodyTmpReplace();
				mVoice.speakBodySummary();
			} else if (mVoice.recognizeCmd(matches, R.string._cancel, false)) {
				mVoice.bodyTmpCancel();
				mVoice.speak(getString(R.string.speak_pronounceText),
						StdVoice.UTR_PRONOUNCEBODYTMP, -1);
			} else {
				mVoice.speakBodyTmpSummaryNotRecognized();
			}
			break;
		// Body confirmation: confirm stores the dictated body in the field for the current msgStep
		// and advances msgStep; which fields apply depends on the original command in mCommand.
		case StdVoice.ACT_REC_CONFIRMBODY:
			if (mVoice.recognizeCmd(matches, R.string.menu_repeat, false)) {
				mVoice.bodyTmpCancel();
				mVoice.speakBodySummary();
			} else if (mVoice.recognizeCmd(matches, R.string._confirm, false)) {
				if (mVoice
						.recognizeCmd(mVoice.mCommand, R.string.menu_sendMail, false)) {
					switch (mVoice.msgStep) {
					case StdVoice.MSGSTEP_SUBJECT:
						mVoice.msgSubject = mVoice.getBody();
						mVoice.msgStep++;
						// For mail, the body step is seeded with the existing msgBody, while
						// replies and forwards start it empty.
						mVoice.initializeBody(mVoice.msgBody, "",
								getString(R.string.speak_messageBody), true);
						break;
					case StdVoice.MSGSTEP_BODY:
						mVoice.msgBody = mVoice.getBody();
						mVoice.msgStep++;
						mVoice.speakMsgTo_List();
						break;
					}
				} else if (mVoice.recognizeCmd(mVoice.mCommand,
						R.string.menu_sendMessage, false)) {
					switch (mVoice.msgStep) {
					case StdVoice.MSGSTEP_BODY:
						mVoice.msgBody = mVoice.getBody();
						mVoice.msgStep++;
						mVoice.speakMsgTo_List();
						break;
					}
				} else if (mVoice.recognizeCmd(mVoice.mCommand,
						R.string.pref_voice_recogn_replyMessage1_def, false)
						|| mVoice.recognizeCmd(mVoice.mCommand,
								R.string.pref_voice_recogn_replyMail1_def,
								false)
						|| mVoice.recognizeCmd(mVoice.mCommand,
								R.string.menu_forward, false)) {
					switch (mVoice.msgStep) {
					case StdVoice.MSGSTEP_SUBJECT:
						mVoice.msgSubject = mVoice.getBody();
						mVoice.msgStep++;
						mVoice.initializeBody("", "",
								getString(R.string.speak_messageBody), true);
						break;
					case StdVoice.MSGSTEP_BODY:
						// Replies and forwards put the new text above the existing msgBody, e.g.
						// "Sure" over "Meet at 5?" becomes "Sure\nMeet at 5?".
						mVoice.msgBody = mVoice.getBody() + "\n"
								+ mVoice.msgBody;
						mVoice.msgStep++;
						mVoice.speakMsgTo_List();
						break;
					}
				}
			} else if (mVoice.recognizeCmd(matches, R.string._modify, false)) {
				mVoice.speak(getString(R.string.speak_pronounceText),
						StdVoice.UTR_PRONOUNCEBODYTMP, -1);
			} else {
				// Any other phrase of at least 10 characters is treated as more dictation, e.g.
				// "see you at five" (15); "ok thanks" (9) gets the help prompt.
				if (matches.get(0).length() >= 10) {
					mVoice.initializeBody(mVoice.getBody(), matches.get(0),
							null, true);
				} else {
					mVoice.bodyTmpCancel();
					mVoice.speakHelp(
							getString(R.string.shelp_commandNotRecognize), 0,
							mVoice.getRepeatConfirmModify(),
							StdVoice.UTR_SPEAKBODY);
				}
			}
			break;
		// With body text present, the phrase is passed as the second initializeBody argument; an
		// empty body, or mail at the subject step, starts over with the phrase as the first
		// argument.
		case StdVoice.ACT_REC_BODYTMP:
			if (!mVoice.getBody().equals("")
					&& !(mVoice.recognizeCmd(mVoice.mCommand,
							R.string.menu_sendMail, false) && mVoice.msgStep == StdVoice.MSGSTEP_SUBJECT))
				mVoice.initializeBody(mVoice.getBody(), matches.get(0), null,
						true);
			else
				mVoice.initializeBody(matches.get(0), "", null, true);
			break;
		case StdVoice.ACT_REC_HOURS:
			int iRet;
			// Return 1 asks for minutes, 2 asks for the duration, and any other value asks for
			// hours again.
			iRet = mVoice.recognizeOurMinute(matches);
			if (iRet == 1)
				mVoice.speak(getString(R.string.speak_minutes) + "?",
						StdVoice.UTR_PRONOUNCE_MINUTES, -1);
			else if (iRet == 2)
				mVoice.speak(getString(R.string.speak_duration) + " "
						+ getString(R.string.speak_minutes) + "?",
						StdVoice.UTR_PRONOUNCE_DURATION, -1);
			else
				mVoice.speak(getString(R.string.speak_hours) + " "
						+ getString(R.string.speak_minutes) + "?",
						StdVoice.UTR_PRONOUNCE_HOURS, -1);
			break;
		case StdVoice.ACT_REC_MINUTES:
			int iMinutes;
			iMinutes = mVoice.recognizeInt(matches);
			// Only 0 to 59 is accepted; e.g. 75 asks for minutes again and leaves mStdDateTime
			// unchanged.
			if (iMinutes >= 0 && iMinutes <= 59) {
				mVoice.speak(getString(R.string.speak_duration) + " "
						+ getString(R.string.speak_minutes) + "?",
						StdVoice.UTR_PRONOUNCE_DURATION, -1);
				mVoice.mStdDateTime.add(Calendar.MINUTE, iMinutes);
			} else
				mVoice.speak(getString(R.string.speak_minutes) + "?",
						StdVoice.UTR_PRONOUNCE_MINUTES, -1);
			break;
		case StdVoice.ACT_REC_DURATION:
			iMinutes = mVoice.recognizeInt(matches);
			// The duration must be positive; e.g. 30 is stored in mDate_len1 and read back as the
			// date text followed by the duration, 30 minutes, and the confirm/cancel hint.
			if (iMinutes > 0) {
				mVoice.mDate_len1 = iMinutes;
				String finalDate = mVoice.mStdDateTime.toString() + ", "
						+ getString(R.string.speak_duration) + " " + iMinutes
						+ " " + getString(R.string.speak_minutes) + ". "
						+ mVoice.getConfirmCancel();
				mVoice.speak(finalDate, StdVoice.UTR_DATE_CONFIRMCANCEL, -1);
			} else
				mVoice.speak(getString(R.string.speak_duration) + " "
						+ getString(R.string.speak_minutes) + "?",
						StdVoice.UTR_PRONOUNCE_DURATION, -1);
			break;
		case StdVoice.ACT_REC_DATE_CONFIRMCANCEL:
			// Confirm matches neither branch, so nothing is spoken; cancel goes back to the
			// command prompt.
			if (mVoice.recognizeCmd(matches, R.string._cancel, false))
				mVoice.speak(getString(R.string.speak_pronounceCmd),
						StdVoice.UTR_SPEAKITEM, -1);
			else if (!mVoice.recognizeCmd(matches, R.string._confirm, false)) {
				mVoice.speakHelp(getString(R.string.shelp_commandNotRecognize),
						0, mVoice.getConfirmCancel(),
						StdVoice.UTR_DATE_CONFIRMCANCEL);
			}
			break;
		case StdVoice.ACT_TOLIST_DEL_APP_CONF_REP:
			// With no recipients yet, the first phrase is taken as a name: a mail contact search
			// for send mail or forward, a phone search for send message.
			if (mVoice.msgTo.size() < 1) {
				if (mVoice.recognizeCmd(mVoice.mCommand,
						R.string.menu_sendMail, false)
						|| mVoice.recognizeCmd(mVoice.mCommand,
								R.string.menu_forward, false))
					mVoice.pickContact(matches.get(0),
							StdVoice.pickContactType.MAIL);
				else if (mVoice.recognizeCmd(mVoice.mCommand,
						R.string.menu_sendMessage, false))
					mVoice.pickContact(matches.get(0),
							StdVoice.pickContactType.PHONE);
			} else {
				if (mVoice.recognizeCmd(matches, R.string._append, false)) {
					// The matched variant of the phrase is indexed by idLastRecCmd, and the name
					// after "append" is always searched as a mail contact.
					String szCmd = matches.get(mVoice.idLastRecCmd);
					String szExtra = mVoice.recognizeExtraFromCmd(szCmd);
					if (!szExtra.equals(""))
						mVoice.pickContact(szExtra, StdVoice.pickContactType.MAIL);
					else
						mVoice.speakHelp(
								getString(R.string.shelp_commandNotCompleted),
								R.string._append,
								getString(R.string.shelp_pickContact),
								StdVoice.UTR_SPEAK_TOLIST);
				} else if (mVoice.recognizeCmd(matches, R.string._delete, false)) {
					// Positions are 1-based; e.g. "delete 2" with three recipients removes index
					// 1, and the default -1 falls through to help.
					int i = mVoice.recognizeExtraInt(matches, -1);
					if (i >= 1 && i <= mVoice.msgTo.size()) {
						mVoice.msgTo.remove(i - 1);
						mVoice.speakMsgTo_List();
					} else
						mVoice.speakHelp(
								getString(R.string.shelp_commandNotCompleted),
								R.string._delete,
								getString(R.string.shelp_delContact),
								StdVoice.UTR_SPEAK_TOLIST);
				} else if (mVoice.recognizeCmd(matches, R.string._confirm, false)) {
					if (mVoice.recognizeCmd(mVoice.mCommand,
							R.string.menu_sendMail, false)
							|| mVoice.recognizeCmd(mVoice.mCommand,
									R.string.pref_voice_recogn_replyMail1_def,
									false)
							|| mVoice.recognizeCmd(mVoice.mCommand,
									R.string.menu_forward, false)) {

						// Credentials and sender come from preferences, with empty defaults.
						GMailReader gm = new GMailReader(
								mPrefs.getString(StdPrefClass.MAIL_ADDRESS, ""),
								mPrefs.getString(StdPrefClass.MAIL_PW, ""),
								getString(R.string.app_nameLib),
								mPrefs.getString(StdPrefClass.MAIL_SENDER, ""));
						try {
							mVoice.speak(getString(R.string.speak_messageSending),
									"", -1);
							gm.sendMessage(
									mVoice.msgTo.toArray(new String[] {}),
									mVoice.msgSubject, mVoice.msgBody);
							mVoice.speak(
									getString(R.string.speak_messageSent)
											+ ". "
											+ getString(R.string.speak_pronounceCmd),
									StdVoice.UTR_SPEAKITEM, -1);
						} catch (Exception e) {
							// On failure only the message box is shown; no prompt is spoken, so no
							// further listen follows.
							e.printStackTrace();
							mPrefs.showMsgBox(this, TAG, e.toString());
						}
					} else if (mVoice.recognizeCmd(mVoice.mCommand,
							R.string.pref_voice_recogn_replyMessage1_def, false)
							|| mVoice.recognizeCmd(mVoice.mCommand,
									R.string.menu_sendMessage, false)) {
						// A text message goes only to the first recipient.
						if (mVoice.msgTo.size() > 0) {
							String pnum = mVoice.msgTo.get(0);
							sendSms(pnum, mVoice.msgBody);
						}
					}
				} else if (mVoice.recognizeCmd(matches, R.string.menu_repeat,
						false)) {
					mVoice.speakMsgTo_List();
				} else
					mVoice.speakHelp(
							getString(R.string.shelp_commandNotCompleted),
							0, mVoice.getDeleteAppendConfirmRepeat(),
							StdVoice.UTR_SPEAK_TOLIST);
			}
			break;
		case StdVoice.ACT_PICK_CONTACT_FORMAIL:
		case StdVoice.ACT_PICK_CONTACT_FORPHONE:
			// Both pick-contact codes share this code and differ only in contact type. A number
			// from 1 to the list size selects that contact. Anything else is treated as a new name
			// search.
			pickContactType pct;
			if (iActivityRecognition == StdVoice.ACT_PICK_CONTACT_FORMAIL)
				pct = pickContactType.MAIL;
			else
				pct = pickContactType.PHONE;
			// iMinutes is reused to hold the spoken list position.
			iMinutes = mVoice.recognizeInt(matches);
			if (iMinutes >= 1 && iMinutes <= mVoice.mContactsList.size()) {
				mVoice.pickContactData(iMinutes - 1, pct);
			} else {
				mVoice.pickContact(matches.get(0), pct);
			}
			break;
		case StdVoice.ACT_PICK_EMAILADDR:
			iMinutes = mVoice.recognizeInt(matches);
			// A valid position adds that contact's address to msgTo and reads the list back;
			// anything else starts a new mail search with the phrase.
			if (iMinutes >= 1 && iMinutes <= mVoice.mContactDataList.size()) {
				String mailAddr = mVoice.mContactDataList.get(iMinutes - 1).value;
				mVoice.msgTo.add(mailAddr);
				mVoice.speakMsgTo_List();
			} else {
				mVoice.pickContact(matches.get(0), pickContactType.MAIL);
			}
			break;
		case StdVoice.ACT_PICK_PHONENUM:
			iMinutes = mVoice.recognizeInt(matches);
			if (iMinutes >= 1 && iMinutes <= mVoice.mContactDataList.size()) {
				// With a valid position, send message texts msgBody to the number at once, while
				// call first speaks the calling prompt.
				if (mVoice.recognizeCmd(mVoice.mCommand,
						R.string.menu_sendMessage, false)) {
					String pnum = mVoice.mContactDataList.get(iMinutes - 1).value;
					sendSms(pnum, mVoice.msgBody);
				} else if (mVoice.recognizeCmd(mVoice.mCommand,
						R.string.menu_call, false)) {
					mVoice.speak(getString(R.string.speak_calling),
							StdVoice.UTR_CALLING, -1);
					// Only the number is stored here. Dialing starts once the UTR_CALLING prompt
					// finishes speaking.
					mCalling = "tel:"
							+ mVoice.mContactDataList.get(iMinutes - 1).value;
				}
			} else {
				mVoice.pickContact(matches.get(0), pickContactType.PHONE);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode) {
			case StdVoice.ACT_REC_MENUINPUT:
			case StdVoice.ACT_REC_CONFIRMBODYTEMP:
			case StdVoice.ACT_REC_CONFIRMBODY:
			case StdVoice.ACT_REC_BODYTMP:
			case StdVoice.ACT_REC_HOURS:
			case StdVoice.ACT_REC_MINUTES:
			case StdVoice.ACT_REC_DURATION:
			case StdVoice.ACT_REC_DATE_CONFIRMCANCEL:
			case StdVoice.ACT_TOLIST_DEL_APP_CONF_REP:
			case StdVoice.ACT_PICK_CONTACT_FORMAIL:
			case StdVoice.ACT_PICK_CONTACT_FORPHONE:
			case StdVoice.ACT_PICK_EMAILADDR:
			case StdVoice.ACT_PICK_PHONENUM:
				// Non-OK results, such as a cancelled recognition, dispatch nothing and so speak
				// nothing.
				if (resultCode == RESULT_OK) {
					// Stores the results from the intent first, so getMatches returns this
					// request's phrases.
					mVoice.setMatches(intent);
					onSpeechMenuSelected(mVoice.getMatches(), requestCode);
				}
				break;
			case StdVoice.ACT_EXECCALL:
				// After a call, Bluetooth SCO is turned back on when the Bluetooth status is at
				// least enabled.
				if (mVoice.getBtStatus() >= StdVoice.BT_STATUS_ENABLED)
					mVoice.setBluetoothScoOn();

				mVoice.speak(getString(R.string.speak_pronounceCmd), StdVoice.UTR_SPEAKITEM, -1);
			// ACT_EXECCALL has no break above, so a finished call also runs this check. If the
			// returned intent carries the speaking flag, the command prompt is queued a second
			// time.
			case ACTIVITY_INBOX:
			case ACTIVITY_STDLIST:
				// retrieve state of activity
				if (intent != null) {
					// Reads the flag a child activity returned to decide whether the voice loop
					// resumes.
					Boolean isSpeaking = intent.getExtras().getBoolean(
							EXTRA_ISSPEAKING);
					if (isSpeaking)
						mVoice.speak(
								getString(R.string.speak_pronounceCmd),
								StdVoice.UTR_SPEAKITEM, -1);
				}
				break;
		}
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Empty ids, which the "sending" announcements use, start no listen; each other id maps to
		// a hint and a request code for onSpeechMenuSelected.
		if (!utteranceId.equals("")) {
			if (utteranceId.compareTo(StdVoice.UTR_SPEAKITEM) == 0) {
				// While reading is unfinished, "yes" is offered as an extra hint, matching the
				// "yes" branch of case ACT_REC_MENUINPUT.
				if (mVoice.hasReadFully())
					mVoice.listen(
							getString(R.string.help_speechGuide),
							StdVoice.ACT_REC_MENUINPUT);
				else
					mVoice.listen(getString(R.string.help_speechGuide) + ";"
							+ getString(android.R.string.yes),
							StdVoice.ACT_REC_MENUINPUT);
			} else if (utteranceId.compareTo(StdVoice.UTR_SPEAKBODYTMP) == 0)
				mVoice.listen(mVoice.getAppendReplaceCancel(),
						StdVoice.ACT_REC_CONFIRMBODYTEMP);
			else if (utteranceId.compareTo(StdVoice.UTR_SPEAKBODY) == 0)
				mVoice.listen(mVoice.getRepeatConfirmModify(),
						StdVoice.ACT_REC_CONFIRMBODY);
			else if (utteranceId.compareTo(StdVoice.UTR_PRONOUNCEBODYTMP) == 0)
				mVoice.listen(getString(R.string.speak_pronounceText),
						StdVoice.ACT_REC_BODYTMP);
			else if (utteranceId.compareTo(StdVoice.UTR_PRONOUNCE_HOURS) == 0)
				mVoice.listen(getString(R.string.speak_hours),
						StdVoice.ACT_REC_HOURS);
			else if (utteranceId.compareTo(StdVoice.UTR_PRONOUNCE_MINUTES) == 0)
				mVoice.listen(getString(R.string.speak_minutes),
						StdVoice.ACT_REC_MINUTES);
			else if (utteranceId.compareTo(StdVoice.UTR_PRONOUNCE_DURATION) == 0)
				mVoice.listen(getString(R.string.speak_duration),
						StdVoice.ACT_REC_DURATION);
			else if (utteranceId
					.compareTo(StdVoice.UTR_DATE_CONFIRMCANCEL) == 0)
				mVoice.listen(mVoice.getConfirmCancel(),
						StdVoice.ACT_REC_DATE_CONFIRMCANCEL);
			else if (utteranceId
					.compareTo(StdVoice.UTR_SPEAK_TOLIST) == 0) {
				// Both prompts use the same request code; onSpeechMenuSelected tells them apart by
				// the size of msgTo.
				if (mVoice.msgTo.size() > 0)
					mVoice.listen(mVoice.getDeleteAppendConfirmRepeat(),
							StdVoice.ACT_TOLIST_DEL_APP_CONF_REP);
				else
					mVoice.listen(
							getString(R.string.speak_messageTo) + " ? "
									+ getString(R.string.speak_pronounceName),
							StdVoice.ACT_TOLIST_DEL_APP_CONF_REP);
			} else if (utteranceId.compareTo(StdVoice.UTR_PICK_CONTACT_FORMAIL) == 0)
				mVoice.listen(getString(R.string.shelp_selectOrNewSearch),
						StdVoice.ACT_PICK_CONTACT_FORMAIL);
			else if (utteranceId.compareTo(StdVoice.UTR_PICK_CONTACT_FORPHONE) == 0)
				mVoice.listen(getString(R.string.shelp_selectOrNewSearch),
						StdVoice.ACT_PICK_CONTACT_FORPHONE);
			else if (utteranceId.compareTo(StdVoice.UTR_PICK_EMAILADDR) == 0)
				mVoice.listen(getString(R.string.shelp_selectOrNewSearch),
						StdVoice.ACT_PICK_EMAILADDR);
			else if (utteranceId.compareTo(StdVoice.UTR_PICK_PHONENUM) == 0) {
				// A single number with the call command skips the selection prompt and calls that
				// number.
				if (mVoice.mContactDataList.size() == 1
						&& mVoice.recognizeCmd(mVoice.mCommand,
								R.string.menu_call, false)) {
					mVoice.speak(getString(R.string.speak_calling),
							StdVoice.UTR_CALLING, -1);
					mCalling = "tel:" + mVoice.mContactDataList.get(0).value;
				} else
					mVoice.listen(getString(R.string.shelp_selectOrNewSearch),
							StdVoice.ACT_PICK_PHONENUM);
			} else if (utteranceId.equals(StdVoice.UTR_CALLING)) {
				// This launch goes through the overridden startActivityForResult. Its action is
				// not speech recognition, so mVoice is destroyed before dialing. ACT_EXECCALL
				// brings control back to onActivityResult after the call.
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse(mCalling));
				startActivityForResult(intent, StdVoice.ACT_EXECCALL);
			}
		}
	}

	@TargetApi(11)
	public static void setActionBarDisplayHomeAsUpEnabled(Activity activity) {
		// Shows the up affordance on API 11 and later; on older versions, or with no action bar,
		// nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar ab = activity.getActionBar();
			if (ab != null)
				ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@TargetApi(14)
	public static void setActionBarIcon(Context context, int idRes) {
		// The context must be an Activity for the cast; below API 14 nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final ActionBar ab = ((Activity) context).getActionBar();
			if (ab != null)
				ab.setIcon(idRes);
		}
	}

	@TargetApi(14)
	protected void setActionBarIcon(int idRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final ActionBar ab = getActionBar();
			if (ab != null)
				ab.setIcon(idRes);
		}
	}

	/**
	 * Uses reflection to write the private static ViewConfiguration field: value true sets it to
	 * false, so menus appear in the action bar overflow. Any exception, including an absent field,
	 * is ignored.
	 */
	protected void actionBarHdMenuForceOverflow(boolean value) {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				if (value)
					menuKeyField.setBoolean(config, false);
				else
					menuKeyField.setBoolean(config, true);
			}
		} catch (Exception ex) {
		}
	}

	private void speakCmdNotRecognizeDef() {
		// Default not-recognized reply; it uses UTR_SPEAKITEM, so the menu is listened for again
		// afterwards.
		mVoice.speakHelp(
				getString(R.string.shelp_commandNotRecognize),
				R.string._help,
				getString(R.string.shelp_notRecognized2),
				StdVoice.UTR_SPEAKITEM);
	}

	protected void openInbox(boolean isSpeaking) {
		Intent i = new Intent(this, StdMailList.class);
		i.putExtra(StdMailList.EXTRA_FOLDER, "INBOX");
		i.putExtra(EXTRA_ISSPEAKING, isSpeaking);
		// Launched with ACTIVITY_INBOX, so the result goes to the EXTRA_ISSPEAKING check.
		startActivityForResult(i, ACTIVITY_INBOX);
	}

	protected void openMsgs(boolean isSpeaking) {
		Intent i = StdMsgsList.getIntent(this, isSpeaking);
		// Shares ACTIVITY_INBOX with openInbox, so both results are handled the same way.
		startActivityForResult(i, ACTIVITY_INBOX);
	}

	private void acquireWakeLock() {
		boolean useWL = mPrefs.getBoolean(StdPrefClass.GEN_WAKELOCK, StdPrefClass.GEN_WAKELOCK_DEF);

		// Wake lock
		if (useWL) {
			// Uses the window keep-screen-on flag only when the preference is set.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}

	private void sendSms(String phoneNum, String text) {
		// The announcement has an empty utterance id, so it triggers no listen.
		mVoice.speak(getString(R.string.speak_messageSending), "", -1);
		SmsManager sms = SmsManager.getDefault();
		// A text longer than one message goes in several parts.
		sms.sendMultipartTextMessage(phoneNum, null, sms.divideMessage(text), null, null);
		// No sent or delivery intents are passed, so "sent" is spoken without any radio
		// confirmation; UTR_SPEAKITEM then returns to the command menu.
		mVoice.speak(
				getString(R.string.speak_messageSent) + ". "
						+ getString(R.string.speak_pronounceCmd),
				StdVoice.UTR_SPEAKITEM, -1);
	}
}
