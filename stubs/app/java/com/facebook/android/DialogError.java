/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.DialogError: the error that
 * Facebook.DialogListener.onError receives. The stand-in Facebook never raises it.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
