/*
 * Attaches hover popups to views on devices that report a hover UI system feature, using
 * reflection to set a popup type and configure the view's HoverPopupWindow. wrapInfoPreview
 * installs a listener that fills the popup with a lazily built white-text TextView showing the
 * view's tag, while wrapFullText only sets a type. Both check the feature first and turn any
 * reflection failure into a false return, so callers can simply ignore unsupported devices.
 */
package com.valvivia.android.radar.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.HoverPopupWindow;
import android.widget.TextView;

import com.valvivia.android.radar.R;

public final class HoverUtils {

	/**
	 * Returns true only when every reflective step ran without throwing; the view's tag must be a
	 * CharSequence, because the listener casts it each time the popup shows.
	 */
	public static boolean wrapInfoPreview(View _view) {

		boolean result = false;

		// The feature check comes before any reflection, so unsupported devices return false
		// without reaching the hidden methods.
		if (isSupportHover(_view.getContext()) == false) {
			return result;
		}

		try {
			// custom popup type
			setHoverPopupType(_view, 3);
			getHoverPopupWindow(_view).setHoverPopupListener(
					new HoverPopupWindow.HoverPopupListener() {

						@Override
						public boolean onSetContentView(View v,
								HoverPopupWindow targetView) {
							boolean isHandled = false;
							// The content view is built once per popup window and reused, so later
							// hovers only replace its text.
							if (targetView.getContent() == null) {
								targetView
										.setContent(getInfoPreviewContent(v.getContext()));
							}
							TextView tvInfoPreview = (TextView) targetView
									.getContent();
							tvInfoPreview.setText((CharSequence) v.getTag());
							return isHandled;
						}
					});
			// Each setter fetches the popup window again by reflection; a throw from any of them
			// leaves result false even though earlier settings stay applied.
			getHoverPopupWindow(_view).setAnimationStyle(
					android.R.style.Animation_Toast);
			getHoverPopupWindow(_view).setHoverDetectTime(500);
			getHoverPopupWindow(_view).setGuideLineFadeOffset(2);
			getHoverPopupWindow(_view).setPopupGravity(12595);

			result = true;

		} catch (Exception e) {

		}
		return result;

	}

	/**
	 * Unlike wrapInfoPreview, no listener or content is installed here; only the popup type
	 * changes.
	 */
	public static boolean wrapFullText(TextView textView) {

		boolean result = false;

		if (isSupportHover(textView.getContext()) == false)
			return result;

		try {

			// full text popup type
			setHoverPopupType(textView, 2);
			result = true;
		} catch (Exception e) {
		}
		return result;

	}

	/**
	 * Builds the popup body, a TextView with the hover_popup_bg background and white text, whose
	 * text the listener overwrites on each show.
	 */
	private static View getInfoPreviewContent(Context context) {
		TextView tvInfoPreview = new TextView(context);
		tvInfoPreview.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.hover_popup_bg));
		tvInfoPreview.setTextColor(Color.parseColor("#FFFFFF"));

		return tvInfoPreview;
	}

	// View.setHoverPopupType and View.getHoverPopupWindow are the device maker's additions to
	// View, absent from the SDK, so they are reached by reflection.
	private static void setHoverPopupType(View view, int type) throws Exception {
		View.class.getMethod("setHoverPopupType", int.class).invoke(view, type);
	}

	private static HoverPopupWindow getHoverPopupWindow(View view) throws Exception {
		return (HoverPopupWindow) View.class.getMethod("getHoverPopupWindow").invoke(view);
	}

	private static boolean isSupportHover(Context context) {
		return context.getPackageManager().hasSystemFeature(
				"com.sec.feature.hovering_ui");
	}
}
