/*
 * Stand-in for android.widget.HoverPopupWindow, a device maker's framework class (the popup a view
 * shows while a pen or finger hovers over it) that AOSP does not have. It has only the members
 * util/HoverUtils calls, so the app compiles. On a device with the feature the framework's own
 * class is loaded instead; here View has no hover popup, so nothing ever makes one.
 */
package android.widget;

import android.view.View;

public class HoverPopupWindow {

	/** Fills the popup when it is about to show. */
	public static interface HoverPopupListener {

		/** Returns true if the listener handled the content itself. */
		public boolean onSetContentView(View parentView, HoverPopupWindow hoverPopupWindow);
	}

	private HoverPopupListener mListener;
	private View mContent;
	private int mAnimationStyle;
	private int mHoverDetectTime;
	private int mGuideLineFadeOffset;
	private int mPopupGravity;

	public void setHoverPopupListener(HoverPopupListener listener) {
		mListener = listener;
	}

	public View getContent() {
		return mContent;
	}

	public void setContent(View content) {
		mContent = content;
	}

	public void setAnimationStyle(int animationStyle) {
		mAnimationStyle = animationStyle;
	}

	public void setHoverDetectTime(int ms) {
		mHoverDetectTime = ms;
	}

	public void setGuideLineFadeOffset(int offset) {
		mGuideLineFadeOffset = offset;
	}

	public void setPopupGravity(int gravity) {
		mPopupGravity = gravity;
	}
}
