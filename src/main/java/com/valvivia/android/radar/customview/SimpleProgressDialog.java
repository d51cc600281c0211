package com.valvivia.android.radar.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;

/**
 * A simple progress dialog view.
 */
public class SimpleProgressDialog extends RelativeLayout {

	private Dialog dialog;
	private ProgressBar progressbar;
	private TextView progressTitle;

	/** @see RelativeLayout#RelativeLayout(Context) */
	public SimpleProgressDialog(Context context, boolean useHorizontal) {
		super(context);
		init(useHorizontal);
	}

	/** @see RelativeLayout#RelativeLayout(Context,AttributeSet) */
	public SimpleProgressDialog(Context context, AttributeSet attrs,
			boolean useHorizontal) {
		super(context, attrs);
		init(useHorizontal);
	}

	/**
	 * Initialize SimpleProgressDialog Class
	 * 
	 * @param useHorizontal
	 *            For vertical view value is 'false' else 'true'
	 */
	private void init(boolean useHorizontal) {
		if (useHorizontal == false) {
			LayoutInflater.from(getContext()).inflate(
					R.layout.progressbar_vertical, this);
		} else {
			LayoutInflater.from(getContext()).inflate(
					R.layout.progressbar_horizontal, this);
		}
		progressTitle = (TextView) findViewById(R.id.progressbar_title);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);

		// The bar is determinate so that setMax() and setProgress() show progress.
		progressbar.setIndeterminate(false);

		// Non-tablet devices up to API 15 use the 'THEME_HOLO_LIGHT' dialog theme.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !DeviceInfo.isTablet()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext(),
					AlertDialog.THEME_HOLO_LIGHT);
	        // This layout becomes the dialog's content, and show() displays it.
	        alert.setView(this);
	        dialog = alert.create();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setView(this);
			dialog = alert.create();
		}
		// The back key and touches outside the dialog cannot close it; only dismiss() can.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The search key is consumed so it does not affect the dialog.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					// Returning true consumes the search key. Returning false for other keys
					// leaves their normal handling in place.
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Set text of  ProgressDialog 'TextView'.
	 * 
	 * @param title
	 *            Title text
	 */
	public void setTitle(String title) {
		if (progressTitle != null)
			progressTitle.setText(title);
	}

	/**
	 * Set maximum value of ProgressDialog.
	 * 
	 * @param max
	 *            Maximum value of progress status
	 */
	public void setMax(int max) {
		if (progressbar != null)
			progressbar.setMax(max);
	}

	/**
	 * Set progressing value of ProgressDialog.
	 * 
	 * @param progress
	 *            Value of progress status
	 */
	public void setProgress(int progress) {
		if (progressbar != null)
			progressbar.setProgress(progress);
	}

	/** It shows this dialog. */
	public void show() {
		if (dialog != null) {
			dialog.show();
			// Content hidden earlier by setVisible(false) is made visible again, so the dialog
			// never opens empty.
			setVisibility(View.VISIBLE);
		}
	}

	/** It hides this dialog. */
	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * It sets the progress bar and title showing.
	 * 
	 * @param isVisible
	 *            Dialog progress flag value
	 */
	public void setVisible(boolean isVisible) {
		// This hides only the progress content; the dialog window stays showing. GONE takes up no
		// space.
		if (isVisible)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.GONE);
	}

}
