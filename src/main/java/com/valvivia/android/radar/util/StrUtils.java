/*
 * Builds a SpannableStringBuilder holding a string resource, with one foreground color span
 * covering its whole length.
 */
package com.valvivia.android.radar.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class StrUtils {

	public static final SpannableStringBuilder getColoredText(Context _context, int _strId,
			int _color) {
		SpannableStringBuilder sp = new SpannableStringBuilder(_context.getString(_strId));
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either end uncolored; an empty
		// string gets a zero-length span.
		sp.setSpan(new ForegroundColorSpan(_color), 0, sp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sp;
	}
}
