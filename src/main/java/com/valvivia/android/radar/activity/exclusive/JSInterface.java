package com.valvivia.android.radar.activity.exclusive;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JSInterface {

	Exclusive parentActivity;

	public JSInterface(Exclusive activity) {
		parentActivity = activity;
	}

	@JavascriptInterface
	public void backToHub() {

	}

	@JavascriptInterface
	public void logMessage(String message) {
		Log.d("Some Tag", "JSInterface logMessage: " + message);
	}

	// GET ParentActivity Imei
	@JavascriptInterface
	public void getImei() {
		parentActivity.getImei();
	}

	// Open the given URL in an external viewer, as a browser opens a link: only activities that
	// take links from web pages (BROWSABLE) may open it.
	@JavascriptInterface
	public void runURL(String url, String status) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		parentActivity.startActivity(intent);

	}

}
