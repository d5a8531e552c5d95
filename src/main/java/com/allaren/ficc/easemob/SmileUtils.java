package com.allaren.ficc.easemob;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/**
 * Chat text with its emoticon codes. The app has no emoticon set (no picker, no emoticon
 * pictures), so no code is turned into a picture or a word and the text stays as it is.
 */
public class SmileUtils {

	public static Spannable getSmiledText(Context context, CharSequence text) {
		return new SpannableString(text == null ? "" : text);
	}

	public static String simpleReplace(String text) {
		return text;
	}
}
