package com.valvivia.android.radar.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery that shows the full-size screenshots one at a time.
 */
public class SliderGallery extends Gallery {

	public SliderGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
