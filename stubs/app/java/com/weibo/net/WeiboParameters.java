/*
 * Stand-in for the Weibo Android SDK's com.weibo.net.WeiboParameters: the key/value parameters of
 * a Weibo.request call, kept in the order they were added.
 */
package com.weibo.net;

import java.util.ArrayList;
import java.util.List;

public class WeiboParameters {

	private final List<String> mKeys = new ArrayList<String>();
	private final List<String> mValues = new ArrayList<String>();

	public WeiboParameters() {
	}

	public void add(String key, String value) {
		mKeys.add(key);
		mValues.add(value);
	}
}
