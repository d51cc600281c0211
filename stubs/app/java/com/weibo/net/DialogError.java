/*
 * Stand-in for the Weibo Android SDK's com.weibo.net.DialogError: the error that
 * Weibo.WeiboDialogListener.onError receives. The stand-in Weibo never raises it.
 */
package com.weibo.net;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
