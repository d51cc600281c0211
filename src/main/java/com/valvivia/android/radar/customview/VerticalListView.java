package com.valvivia.android.radar.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The vertical list of the picks and friends tabs. Its rows hold HorizontalGridViews, which take
 * horizontal drags for themselves.
 */
public class VerticalListView extends ListView {

	public VerticalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
