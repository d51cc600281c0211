/*
 * TextView that, from each of its three constructors, asks HoverUtils to set the full-text hover
 * popup type on itself. The result is ignored, so on devices without the hover feature, or when
 * reflection fails, it behaves as a plain TextView.
 */
package com.valvivia.android.radar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvivia.android.radar.util.HoverUtils;

public class HoverTextView extends TextView {

	public HoverTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		HoverUtils.wrapFullText(this);

	}

	public HoverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		HoverUtils.wrapFullText(this);
	}

	public HoverTextView(Context context) {
		super(context);
		HoverUtils.wrapFullText(this);
	}
}
