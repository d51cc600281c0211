package com.valvivia.android.radar.activity.common;

import android.os.Bundle;
import android.view.WindowManager;

import com.android.internal.app.ChooserActivity;
import com.valvivia.android.radar.R;

/**
 * Class for show share chooser dialog popup.
 */
public class ChooserActivityExt extends ChooserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setupAlert();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Applies the share-dialog theme and a 0.75 dim behind the window. Called from onCreate before
	 * the base class builds the chooser.
	 */
	protected void setupAlert() {
		setTheme(R.style.Theme_Share_Dialog);
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		lpWindow.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.75f;
		getWindow().setAttributes(lpWindow);
	}
}
