/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.Facebook, which no package
 * registry serves. It has only the members the app calls and signs in one configured test user
 * without any network: authorize gives this instance a token and expiry and registers a
 * "com.facebook.auth.login" account (as the Facebook app does on a device, which
 * Utils.isLoggedInFacebook checks), request answers the Graph paths the app asks for from the test
 * user, wall posts are kept in POSTS, and logout clears the token and removes the account.
 */
package com.facebook.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/** Account type the Facebook app registers for a signed-in user. */
	public static final String ACCOUNT_TYPE = "com.facebook.auth.login";

	/** Lifetime of a token given by authorize, in seconds. */
	public static final long EXPIRES_IN = 60L * 60 * 24 * 60;

	// The test user that authorize signs in. Tests may change these before signing in.
	public static String userId = "100001";
	public static String userName = "Test User";
	public static String userGender = "male";
	public static String[] friendIds = { "1001", "1002", "1003" };

	/** Wall posts (POST to me/feed) in order, each a copy of the post's parameters. */
	public static final List<Bundle> POSTS = Collections.synchronizedList(new ArrayList<Bundle>());

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/** Puts the test user back to its defaults and forgets the wall posts. */
	public static void reset() {
		userId = "100001";
		userName = "Test User";
		userGender = "male";
		friendIds = new String[] { "1001", "1002", "1003" };
		POSTS.clear();
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	/**
	 * Signs the test user in at once: sets this instance's token and expiry, adds the user's
	 * account, then calls listener.onComplete on the UI thread with access_token and expires_in.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		mAccessToken = mAppId + "|" + userId;
		mAccessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000L;
		AccountManager.get(activity).addAccountExplicitly(new Account(userName, ACCOUNT_TYPE), null, null);

		final Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** authorize completes without starting an activity, so no result ever comes back here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * Answers "me" and "me/friends" from the test user and keeps a POST to "me/feed". Without a
	 * token, or for any other path, it answers a Graph error object.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws MalformedURLException, IOException {
		try {
			if (mAccessToken == null || mAccessToken.length() == 0) {
				return error("OAuthException", "An active access token must be used.");
			}
			if ("POST".equals(httpMethod) && "me/feed".equals(graphPath)) {
				POSTS.add(new Bundle(params));
				return new JSONObject().put("id", userId + "_" + POSTS.size()).toString();
			}
			if ("me".equals(graphPath)) {
				return new JSONObject().put("id", userId).put("name", userName)
						.put("gender", userGender).toString();
			}
			if ("me/friends".equals(graphPath)) {
				JSONArray data = new JSONArray();
				for (String id : friendIds) {
					data.put(new JSONObject().put("id", id));
				}
				return new JSONObject().put("data", data).toString();
			}
			return error("GraphMethodException", "Unsupported request: " + httpMethod + " " + graphPath);
		} catch (JSONException e) {
			throw new IOException(e.toString());
		}
	}

	/** Signs out: clears this instance's token and expiry and removes the user's account. */
	public void logout(Context context) {
		mAccessToken = null;
		mAccessExpires = 0;
		AccountManager am = AccountManager.get(context);
		for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
			am.removeAccountExplicitly(account);
		}
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error",
				new JSONObject().put("type", type).put("message", message)).toString();
	}

	/** Callbacks of authorize. */
	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
