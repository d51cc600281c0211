package com.valvivia.android.radar.activity.exclusive;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class JSInterface {

	Exclusive parentActivity;

	public JSInterface(Exclusive activity) {
		parentActivity = activity;
	}

	public void backToHub() {

	}

	public void logMessage(String message) {
		Log.d("Some Tag", "JSInterface logMessage: " + message);
	}

	// GET ParentActivity Imei
	public void getImei() {
		parentActivity.getImei();
	}

	// Open the given URL in an external viewer
	public void runURL(String url, String status) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		parentActivity.startActivity(intent);

	}

}
