/*
 * Runs speech recognition inside its own dialog-style activity and hands the recognizer's result
 * bundle back to the caller. onCreate reads optional help texts and a language from the launching
 * intent, builds one recognizer intent, and starts listening at once. The nested listener drives
 * the visible state through changeStatus (listening, waiting or idle), and a level bar tracks
 * input loudness. On a reported error it shows a message and speaks a help prompt through
 * StdVoice. When the engine reports that the UTR_ERROR utterance has finished, listening restarts,
 * so the loop continues until a result arrives or the user cancels.
 */
package com.renlemex.android.stdOrganizerLib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlemex.android.common.StdVoice;

import java.util.ArrayList;

/** 
 * Activity to manage voice recognition in API Level >= 8
 * 
 *
 */
@TargetApi(8) public class StdVoiceRecognition extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
	//Parameters In and Out
	public static final String EXTRA_LANGUAGE="extra_language";
	/**
	 * Each of these three extras fills one help row (ll1, ll2, ll3); a null or empty value hides
	 * that row.
	 */
	public static final String EXTRA_YOUSAID="extra_yousaid";
	public static final String EXTRA_ISPOKE="extra_ispoke";
	public static final String EXTRA_PROMPT="extra_prompt";
	
	/**
	 * Set by getIntent below; onCreate does not check the action.
	 */
	public static final String ACTION_RECOGNIZE_SPEECH="action_recognize_speech";
	/**
	 * Because onResults copies the recognizer bundle unchanged, callers can read the result list
	 * with this key.
	 */
	public static final String EXTRA_RESULTS=SpeechRecognizer.RESULTS_RECOGNITION;
	
	private static final String TAG = "StdVoiceRecognition";
	private Button mEnd;
	private ProgressBar mProgRms;
	/**
	 * Created in onCreate and released in onDestroy; every start and stop goes through this single
	 * instance.
	 */
	private SpeechRecognizer mSr;
	private String mLanguage;
	private Button mStart;
	private Intent mIntent;
	private RecognitionListener mRl;
	/**
	 * Running maximum for the level bar, reset to 1 on each startListening and raised by
	 * onRmsChanged.
	 */
	private int mMaxRms;
	private TextView mText;
	private ProgressBar mProgWait;
	/**
	 * True only from onReadyForSpeech until the next changeStatus call, which clears it. onError
	 * uses it to decide whether to report, and onDestroy uses it to decide whether to stop first.
	 */
	private boolean bListening;
	private StdVoice mVoice;
	/**
	 * Utterance id that marks the spoken error prompt; onUtteranceCompleted restarts listening
	 * only for this id.
	 */
	public static final String UTR_ERROR="utr_error";


	@Override 
    public void onCreate(Bundle savedInstanceState) {
        // Perform base class instantiation
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.voice_recognition);
        
        //TextToSpeech
        mVoice = new StdVoice(this, null);

        // receive param in
        Intent intent = getIntent();
        // Without extras, mLanguage stays null and the help rows keep whatever the layout gives
        // them.
        Bundle extra = intent.getExtras();
        if (extra != null) {
        	//mLanguage: language param
        	mLanguage = extra.getString(EXTRA_LANGUAGE);
        	//Explicit help
        	String extradata = extra.getString(EXTRA_YOUSAID);
        	TextView tvYouSaid = (TextView) findViewById(R.id.tvYouSaid);
        	if (extradata == null || extradata.equals(""))
        		findViewById(R.id.ll1).setVisibility(View.GONE);
    		else tvYouSaid.setText(extradata);
    		extradata = extra.getString(EXTRA_ISPOKE);
    		TextView tvISpoke = (TextView) findViewById(R.id.tvISpoke);
    		if (extradata == null || extradata.equals(""))
        		findViewById(R.id.ll2).setVisibility(View.GONE);
    		else tvISpoke.setText(extradata);
    		extradata = extra.getString(EXTRA_PROMPT);
    		TextView tvPrompt = (TextView) findViewById(R.id.tvPrompt);
    		if (extradata == null || extradata.equals(""))
        		findViewById(R.id.ll3).setVisibility(View.GONE);
    		else tvPrompt.setText(extradata);
        }
        
        // initialize speech recognizer and dialog elements
        mStart = (Button) findViewById(R.id.btn_speak);
		mStart.setOnClickListener(this);
		mEnd = (Button) findViewById(R.id.btn_end);
		mEnd.setOnClickListener(this);
		Button annulla = (Button) findViewById(R.id.btn_cancel);
		annulla.setOnClickListener(this);
		
		mText = (TextView)findViewById(R.id.tvMessage);
		
		//recognizer
        mSr = SpeechRecognizer.createSpeechRecognizer(this);
        // The listener is attached before the first startListening call at the end of onCreate, so
        // no callback is lost.
        mRl = new listener();
        mSr.setRecognitionListener(mRl);
        
        //progress bars
		mProgRms = (ProgressBar)findViewById(R.id.pbSync);
		mProgWait=(ProgressBar)findViewById(R.id.progressBar2);
		// Idle state, with only the start button visible.
		changeStatus(false, false, false, false, true, false);
 
		// initialize recognizer intent
		mIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		mIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
   
		mIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,"voice.recognition.test");
		// mLanguage may be null here when the caller passed no language.
		mIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,mLanguage);
		// The recognizer may return up to 10 candidate strings in the result list.
		mIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
		
		//start listening
		startListening();
 }

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.btn_speak){
			startListening();
		}else if (v.getId()==R.id.btn_cancel){
			finish();
		}else if (v.getId() == R.id.btn_end){
			stopListening();
		}
	}

	/**
	 * Show a message
	 * @param message
	 */
	private void showMessage(String message){
		mText.setVisibility(View.VISIBLE);
		mText.setText(message);
	}

	/**
	 * stop listening
	 */
	private void stopListening(){
		//controls
		changeStatus(false, false,false,true,false,false);
		//stop
		mSr.stopListening();
		Log.i(TAG,"stop listening");
	}
	
	/**
	 * start listening 
	 */
	private void startListening(){
  		// The maximum starts at 1 so the bar rescales from the first loud sample. Only the end
  		// button is shown until onReadyForSpeech switches to the listening state.
  		mMaxRms=1;
  		mProgRms.setMax(mMaxRms);
  		//controls
  		changeStatus(false, false,false,false,false,true);
  		//start listening
  		mSr.startListening(mIntent);
  		Log.i(TAG,"Start listening");
	}
	
	/**
	 * cambia lo stato
	 * @param isListening
	 * @param message
	 * @param progRms
	 * @param progWait
	 * @param start
	 * @param end
	 */
	private void changeStatus(boolean isListening, boolean message, boolean progRms, boolean progWait, boolean start, boolean end){
				// The five view flags map in order to message, level bar, wait spinner, start
				// button and end button. The code uses three states: listening (level bar plus
				// end), waiting (spinner only) and idle (start only).
				bListening=isListening;
				if (message==true) mText.setVisibility(View.VISIBLE); else mText.setVisibility(View.GONE);
				if (progRms==true) mProgRms.setVisibility(View.VISIBLE);else mProgRms.setVisibility(View.GONE);
				if (progWait==true) mProgWait.setVisibility(View.VISIBLE); else mProgWait.setVisibility(View.GONE);
				if (start==true) mStart.setVisibility(View.VISIBLE); else mStart.setVisibility(View.GONE);
				if (end==true) mEnd.setVisibility(View.VISIBLE); else mEnd.setVisibility(View.GONE);
	}

	
	/**
	 * Speech recognizer listener
	 *
	 */
	class listener implements RecognitionListener          {
            /**
             * The recognizer is now capturing audio; this is the only place bListening becomes
             * true.
             */
            public void onReadyForSpeech(Bundle params)         {
                    Log.d(TAG, "onReadyForSpeech");
                    changeStatus(true, false,true,false,false,true);	//speaking
            }
            public void onBeginningOfSpeech()   {
                    Log.d(TAG, "onBeginningOfSpeech");
            }
            public void onRmsChanged(float rmsdB)       {
            		// The dB value is truncated to an int, and the maximum grows to 1.3 times any
            		// larger peak. Example: with max 1, a value of 8.7 becomes 8, and 8*1.3 = 10.4
            		// > 1 gives max 10; a later 5 gives 6.5, which is not above 10, so only the
            		// progress changes. Negative values still run the max check but show as 0.
            		int valore=(int)rmsdB;
            		if (valore*1.3 > mMaxRms) {
            			mMaxRms=(int)(valore*1.3);
                		mProgRms.setMax(mMaxRms);
            		}
            		if (valore < 0 ) valore = 0;
                    mProgRms.setProgress(valore);
            }
            public void onBufferReceived(byte[] buffer)         {
                    Log.d(TAG, "onBufferReceived");
            }
            public void onEndOfSpeech()         {
                    Log.d(TAG, "onEndofSpeech");
                    // Switches to waiting, which also clears bListening. Any error arriving after
                    // this point is therefore handled silently by onError, and this timer is what
                    // speaks the prompt in that case.
                    changeStatus(false,false,false,true,false,false);
                    //if not recognized after 3 seconds, repeat
                    new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        	Log.d(TAG, "seconds remaining: " + millisUntilFinished / 1000);
                        }

                        public void onFinish() {
                        	Log.d(TAG, "done!");
                        	// After 3 seconds, a visible start button means the dialog fell back
                        	// to idle without a result, so the help prompt is spoken. Any
                        	// exception is only logged.
                        	try{
                        		//the recognizer is idle again
	                        	if (mStart.getVisibility()==View.VISIBLE)
	                        		mVoice.speak(getString(R.string.shelp_recognizeError),UTR_ERROR, -1 );
                        	}catch(Exception e){
                        		Log.d(TAG, "timer error");
                        	}
                        }
                     }.start();
                    
            }
            public void onError(int error)      {
            		//init status
            		if (!bListening) changeStatus(false,false, false, false, true, false);
            		else{
	                    changeStatus(false,false, false, false, true, false);
	                    String msg = "error " + error + ": ";
	                    switch (error) {
	                    case SpeechRecognizer.ERROR_AUDIO:
	                            msg =  msg + "ERROR_AUDIO";
	                            break;
	                    case SpeechRecognizer.ERROR_CLIENT:
	                            msg =  msg + "ERROR_CLIENT";
	                            break;
	                    case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
	                            msg =  msg + "ERROR_INSUFFICIENT_PERMISSIONS";
	                            break;
	                    case SpeechRecognizer.ERROR_NETWORK:
	                            msg =  msg + "ERROR_NETWORK";
	                            break;
	                    case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
	                            msg =  msg + "ERROR_NETWORK_TIMEOUT";
	                            break;
	                    case SpeechRecognizer.ERROR_NO_MATCH:
	                            msg =  msg + "ERROR_NO_MATCH";
	                            break;
	                    case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
	                            msg =  msg + "ERROR_RECOGNIZER_BUSY";
	                            break;
	                    case SpeechRecognizer.ERROR_SERVER:
	                            msg = msg + "ERROR_SERVER";
	                            break;
	                    case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
	                            msg =  msg + "ERROR_SPEECH_TIMEOUT";
	                            break;
	                    }
	                    Log.d(TAG, msg);
	                    showMessage(msg);
	                    // Speaking with UTR_ERROR makes onUtteranceCompleted restart listening
	                    // once the prompt ends.
	                    mVoice.speak(getString(R.string.shelp_recognizeError),UTR_ERROR, -1 );
            		}
            }
            public void onResults(Bundle results)               {
                    // Each candidate is logged, and the full recognizer bundle is returned
                    // unchanged as the result extras before the activity closes.
                    String text = "";
                    Log.d(TAG, "onResults " + results);
                    ArrayList<String> data = results.getStringArrayList(
                            SpeechRecognizer.RESULTS_RECOGNITION);
                    for (int i = 0; i < data.size(); i++)
                    {
                            Log.d(TAG, "result " + data.get(i));
                            text += data.get(i);
                    }
                    
                    Intent resultIntent=new Intent(); 
                    resultIntent.putExtras(results);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
            }
            public void onPartialResults(Bundle partialResults) {
                    Log.d(TAG, "onPartialResults");
            }
            public void onEvent(int eventType, Bundle params)    {
                    Log.d(TAG, "onEvent " + eventType);
            }
    }

	/**
	 * Builds the explicit launch intent for this activity. Passing null or "" for a help text
	 * hides its row.
	 */
	public static Intent getIntent(Context context, String language, String youSaid, String iSpoke, String prompt){
		Intent i=new Intent(context,StdVoiceRecognition.class);
		i.putExtra(EXTRA_LANGUAGE,language);
		i.putExtra(EXTRA_YOUSAID,youSaid);
		i.putExtra(EXTRA_ISPOKE, iSpoke);
		i.putExtra(EXTRA_PROMPT, prompt);
		i.setAction(ACTION_RECOGNIZE_SPEECH);
		return i;
	}
	
    @Override
   protected void onDestroy(){
	   // stopListening is called only during an active capture; destroy is always called to
	   // release the recognizer.
	   if (bListening) mSr.stopListening();
	   mSr.destroy();
	   super.onDestroy();
   }

    /**
     * Checks if SpeechRecognizer is available
     * 
     * @return
     */
    public static boolean isAvailable(){
    	// Only the platform version is checked, so this returns true on API level 8 and above.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) return true; 
    	return false;
    }

    @Override
	public void onUtteranceCompleted(String utteranceId) {
		// The completion callback may arrive off the main thread, and startListening touches views
		// and the recognizer, so it is posted to the UI thread.
		if (utteranceId.equals(UTR_ERROR)) runOnUiThread(new Runnable(){
			@Override
			public void run() {
				startListening();		
			}});
	}
    
    @Override
    public void onInit(int status) {
    	// Text-to-speech initialisation status is handed to StdVoice.
    	mVoice.init(status);
    }
    
    @Override 
    protected void onPause() 
    { 
    	//close the dialog when left while the screen is on
    	PowerManager powermanager = (PowerManager) getSystemService(POWER_SERVICE); 
    	// The dialog closes when the user leaves while the screen is on; a pause caused by the
    	// screen turning off keeps it open.
    	if (powermanager.isScreenOn()) finish();
    	super.onPause(); 
    } 

}
