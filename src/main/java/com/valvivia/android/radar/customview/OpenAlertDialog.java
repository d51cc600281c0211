package com.valvivia.android.radar.customview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * This class is a custom alert dialog widget.
 */
public class OpenAlertDialog extends AlertDialog {

	/** Variable for item status. */
	private boolean stayOpen;

	/**
	 * Custom Constructor for alert dialog
	 * 
	 * @param context
	 *            Context object of this view
	 */
	public OpenAlertDialog(Context context) {
		super(context);
	}

	/**
	 * Custom Constructor for alert dialog
	 * 
	 * @param context
	 *            Context object of this view
	 * @param theme
	 *            Theme object setting
	 */
	public OpenAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Overrides this method of super class
	 * 
	 * @see AlertDialog#dismiss() It dismisses this alert dialog unless it is
	 *      set to stay open
	 */
	@Override
	public void dismiss() {
		// While stayOpen is true this does nothing, so every dismissal route, including dialog
		// buttons that dismiss on click, leaves the dialog on screen.
		if (stayOpen == false)
			super.dismiss();
	}

	/**
	 * Sets alert dialog is staying open
	 * 
	 * @param open
	 *            The parameter to seting dialog is staying open
	 */
	public void setStayOpen(boolean open) {
		// Clearing the flag does not close the dialog; dismiss() has to be called again
		// afterwards.
		this.stayOpen = open;
	}

	/**
	 * Gets the dialog is staying opened
	 * 
	 * @return The status flag of the dialog
	 */
	public boolean isStayOpen() {
		return this.stayOpen;
	}

	/**
	 * Requests focus for the given edit text.
	 * 
	 * @see EditText
	 * 
	 * @param edit
	 *            The edit text view that is focus requested
	 * @return the same edit text view
	 */
	public View setFocus(EditText edit) {
		edit.requestFocus();
		// The same view is returned so the call can be chained.
		return edit;
	}

}
