/*
 * Stand-in for the Weibo Android SDK's com.weibo.net.AccessToken: an OAuth token and its secret.
 */
package com.weibo.net;

public class AccessToken {

	private final String mToken;
	private final String mSecret;

	public AccessToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public String getSecret() {
		return mSecret;
	}
}
