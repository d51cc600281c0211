package com.valvivia.android.radar.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that reports its line count after every layout, so the owner can show a "more"
 * button. getLineCount() counts every line of the text even while maxLines folds it, as long as
 * no ellipsize is set.
 */
public class CustomTextView extends TextView {

	public interface OnSizeChangedListener {
		void setBtnMoreVisibility(int lineCount);
	}

	private OnSizeChangedListener mOnSizeChangedListener = null;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.setBtnMoreVisibility(getLineCount());
		}
	}
}
