/*
 * Wraps android.util.Log so that the plain calls log only while DeviceInfo.sIsDebugMode is set,
 * and the sec calls always log but pass the content through getSecString first. In debug mode
 * getSecString returns the text unchanged; otherwise it Base64-encodes the text between SSLog
 * markers, so release logs carry no readable text.
 */
package com.valvivia.android.radar.util;

import android.util.Base64;
import android.util.Log;

import com.valvivia.android.radar.manager.DeviceInfo;

public class SSLog {

	private static final String SECURITY_LOG = "SSLog#> ";
	private static final String SECURITY_LOG_END = " <#SSLog";

	public static void v(String _tag, String _content) {
		if (DeviceInfo.sIsDebugMode) {
			Log.v(_tag, _content);
		}
	}

	public static void d(String _tag, String _content) {
		if (DeviceInfo.sIsDebugMode) {
			Log.d(_tag, _content);
		}
	}

	public static void i(String _tag, String _content) {
		if (DeviceInfo.sIsDebugMode) {
			Log.i(_tag, _content);
		}
	}

	public static void w(String _tag, String _content) {
		if (DeviceInfo.sIsDebugMode) {
			Log.w(_tag, _content);
		}
	}

	public static void e(String _tag, String _content) {
		if (DeviceInfo.sIsDebugMode) {
			Log.e(_tag, _content);
		}
	}

	/**
	 * Exceptions from encoding or logging are swallowed, so a logging failure does not reach the
	 * caller.
	 */
	public static void secv(String _tag, String _content) {
		try {
			Log.v(_tag, getSecString(_content));
		} catch (Exception e) {

		}
	}

	public static void secd(String _tag, String _content) {
		try {
			Log.d(_tag, getSecString(_content));
		} catch (Exception e) {

		}
	}

	public static void seci(String _tag, String _content) {
		try {
			Log.i(_tag, getSecString(_content));
		} catch (Exception e) {

		}
	}

	public static void secw(String _tag, String _content) {
		try {
			Log.w(_tag, getSecString(_content));
		} catch (Exception e) {

		}
	}

	public static void sece(String _tag, String _content) {
		try {
			Log.e(_tag, getSecString(_content));
		} catch (Exception e) {

		}
	}

	/**
	 * Example: outside debug mode "ab" becomes "SSLog#> YWI=\n <#SSLog", since Base64.DEFAULT
	 * appends a newline. A null _content throws inside the try, so the empty string is returned
	 * instead.
	 */
	public static String getSecString(String _content) {
		String result = "";

		try {
			if (DeviceInfo.sIsDebugMode) {
				result = _content;
			} else {
				result = SECURITY_LOG
						+ Base64.encodeToString(_content.getBytes(), Base64.DEFAULT)
						+ SECURITY_LOG_END;
			}
		} catch (Exception e) {

		}

		return result;
	}
}
