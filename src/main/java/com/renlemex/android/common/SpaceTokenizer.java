package com.renlemex.android.common;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenizer for the tags field: tags are separated by spaces (StdPrefClass.SEPARATOR_TAGS).
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;
		while (i > 0 && text.charAt(i - 1) != ' ') {
			i--;
		}
		return i;
	}

	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		int len = text.length();
		while (i < len) {
			if (text.charAt(i) == ' ') {
				return i;
			}
			i++;
		}
		return len;
	}

	/**
	 * A chosen tag gets a trailing space, so the next tag can be typed at once.
	 */
	public CharSequence terminateToken(CharSequence text) {
		int i = text.length();
		if (i > 0 && text.charAt(i - 1) == ' ') {
			return text;
		}
		if (text instanceof Spanned) {
			SpannableString sp = new SpannableString(text + " ");
			TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
			return sp;
		}
		return text + " ";
	}
}
