/*
 * Callback contract passing a ScrollView with its new and previous scroll offsets.
 */
package com.valvivia.android.radar.customview;

import android.widget.ScrollView;

public interface ScrollViewListener {
    
	public void onScrollChanged(ScrollView scrollView,
                                int x,	int y, int oldX, int oldY);
 
}
