/*
 * Stand-in for the Fingraph analytics agent fingraph.android.FingraphAgent, which no package
 * registry serves. It has only the calls the app makes, records nothing anywhere and only logs.
 */
package fingraph.android;

import android.content.Context;
import android.util.Log;

public final class FingraphAgent {

	private static final String TAG = "FingraphAgent";

	private FingraphAgent() {
	}

	public static void onStartSession(Context context, String appKey) {
		Log.d(TAG, "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void onPageView(Context context) {
		Log.d(TAG, "onPageView " + context.getClass().getSimpleName());
	}
}
