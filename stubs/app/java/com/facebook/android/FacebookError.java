/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.FacebookError: the error that
 * Facebook.DialogListener.onFacebookError receives. The stand-in Facebook never raises it.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
