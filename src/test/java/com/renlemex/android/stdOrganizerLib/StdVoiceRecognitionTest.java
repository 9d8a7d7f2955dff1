/*
 * Drives StdVoiceRecognition through Robolectric's speech-recognizer shadow. Setup starts
 * listening, and the ready-for-speech, result and error callbacks are fired by hand. Each test
 * checks which rows, buttons and texts show, and what goes back to the caller. open passes the
 * language, the caller's last phrase, the spoken prompt and the shown prompt to getIntent, and the
 * assertions show which view gets each.
 */
package com.renlemex.android.stdOrganizerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import com.renlemex.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StdVoiceRecognitionTest {

	private static StdVoiceRecognition open(String youSaid) {
		return Robolectric.buildActivity(StdVoiceRecognition.class,
				StdVoiceRecognition.getIntent(Device.app(), "en", youSaid, "Say a command", "en - Say a command"))
				.setup().get();
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void showsItsRowsListensAndReturnsThePhrases() {
		StdVoiceRecognition rec = open("favorites");
		assertEquals("favorites", ((TextView) rec.findViewById(R.id.tvYouSaid)).getText().toString());
		assertEquals("Say a command", ((TextView) rec.findViewById(R.id.tvISpoke)).getText().toString());
		assertEquals("en - Say a command", ((TextView) rec.findViewById(R.id.tvPrompt)).getText().toString());
		// An empty youSaid hides the row ll1.
		assertEquals(View.GONE, visibility(open(""), R.id.ll1));

		// The latest recognizer is the one the activity made during setup; "en" as its
		// EXTRA_LANGUAGE shows that listening began in the given language.
		ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertEquals("en", sr.getLastRecognizerIntent().getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE));
		// While listening, the end button shows and the speak button does not.
		assertEquals(View.VISIBLE, visibility(rec, R.id.btn_end));
		assertEquals(View.GONE, visibility(rec, R.id.btn_speak));
	}

	@Test
	public void resultsGoBackToTheCaller() {
		StdVoiceRecognition rec = open("x");
		ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		sr.triggerOnReadyForSpeech(new Bundle());
		// Ready-for-speech shows the progress bar pbSync.
		assertEquals(View.VISIBLE, visibility(rec, R.id.pbSync));
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("next", "text")));
		sr.triggerOnResults(results);
		// Results finish the activity with RESULT_OK and hand the phrases back, in order, under
		// EXTRA_RESULTS.
		assertTrue(rec.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
		assertEquals(Arrays.asList("next", "text"),
				shadowOf(rec).getResultIntent().getStringArrayListExtra(StdVoiceRecognition.EXTRA_RESULTS));
	}

	@Test
	public void afterAnErrorItSpeaksTheRetryPromptAndListensAgain() {
		StdVoiceRecognition rec = open("x");
		ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		sr.triggerOnReadyForSpeech(new Bundle());
		sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		// The message gives the error code, 7 for ERROR_NO_MATCH, and the constant's name.
		assertEquals("error 7: ERROR_NO_MATCH", ((TextView) rec.findViewById(R.id.tvMessage)).getText().toString());
		assertEquals(View.VISIBLE, visibility(rec, R.id.btn_speak));
		// The retry prompt is spoken through Device and listening waits for it: only after
		// spokenDone do the buttons return to the listening state checked above.
		assertEquals(rec.getString(R.string.shelp_recognizeError), Device.spoken());
		Device.spokenDone();
		assertEquals(View.GONE, visibility(rec, R.id.btn_speak));
		assertEquals(View.VISIBLE, visibility(rec, R.id.btn_end));
	}
}
