/*
 * Stand-in for the Weibo Android SDK's com.weibo.net.WeiboException: the checked exception a
 * failed Weibo call throws.
 */
package com.weibo.net;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
