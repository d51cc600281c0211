/*
 * Stand-in for the Weibo Android SDK's com.weibo.net.WeiboError: the error that
 * Weibo.WeiboDialogListener.onWeiboError receives. The stand-in Weibo never raises it.
 */
package com.weibo.net;

public class WeiboError extends Throwable {

	private static final long serialVersionUID = 1L;

	public WeiboError(String message) {
		super(message);
	}
}
