package com.sec.ssuggest.upgrade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.valvivia.android.radar.manager.DeviceInfo;

/**
 * Device values written into the update-check request. They come from DeviceInfo, falling back to
 * the system when DeviceInfo has not been filled in this process.
 */
public class Utils {

	public static String getLanguage(Context _context) {
		if (DeviceInfo.sLanguage != null && DeviceInfo.sLanguage.length() > 0) {
			return DeviceInfo.sLanguage;
		}
		return _context.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getDeviceName() {
		if (DeviceInfo.sModel != null && DeviceInfo.sModel.length() > 0) {
			return DeviceInfo.sModel;
		}
		return Build.MODEL;
	}

	/**
	 * The type of the active network (ConnectivityManager.TYPE_MOBILE, TYPE_WIFI, ...), or -1 when
	 * there is none.
	 */
	public static int getCurrentNetworkType(Context _context) {
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/** The sales code (ro.csc.sales_code). */
	public static String getCSC() {
		return DeviceInfo.sSalesCode;
	}

	/** The platform API level. */
	public static String getOpenAPIVersion() {
		return Integer.toString(DeviceInfo.sSdkVersion != 0 ? DeviceInfo.sSdkVersion : Build.VERSION.SDK_INT);
	}
}
