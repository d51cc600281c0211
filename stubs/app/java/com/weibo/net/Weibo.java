/*
 * Stand-in for the Weibo Android SDK's com.weibo.net.Weibo, which no package registry serves. It
 * has only the members the app calls and signs in one configured test user without any network:
 * authorize hands out a request token and verifier, generateAccessToken exchanges them for this
 * instance's access token, request answers the API paths the app asks for from the test user,
 * update keeps the status in STATUSES, and logout clears the token.
 */
package com.weibo.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {

	public static String APP_KEY = "YOUR_WEIBO_APP_KEY";

	/** API base address; the app appends paths such as "friends/ids.json". */
	public static String SERVER = "https://api.t.sina.com.cn/";

	// The test user that authorize signs in. Tests may change these before signing in.
	public static long userId = 2000001L;
	public static String userName = "Test User";
	public static String userGender = "m";
	public static long[] friendIds = { 1001L, 1002L, 1003L };

	/** Status texts posted with update, in order. */
	public static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<String>());

	private static Weibo sInstance = null;

	private AccessToken mAccessToken = null;
	private String mRequestToken = null;
	private String mOauthVerifier = null;

	private Weibo() {
	}

	public static synchronized Weibo getInstance() {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}

	/** Signs out, puts the test user back to its defaults and forgets the statuses. */
	public static synchronized void reset() {
		if (sInstance != null) {
			sInstance.logout(null);
		}
		userId = 2000001L;
		userName = "Test User";
		userGender = "m";
		friendIds = new long[] { 1001L, 1002L, 1003L };
		STATUSES.clear();
	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && mAccessToken.getToken() != null
				&& mAccessToken.getToken().length() > 0;
	}

	/**
	 * Signs the test user in at once: calls listener.onComplete on the UI thread with a request
	 * token (oauth_token) and its verifier (oauth_verifier).
	 */
	public void authorize(Activity activity, final WeiboDialogListener listener) {
		mRequestToken = "request-" + userId;
		final Bundle values = new Bundle();
		values.putString("oauth_token", mRequestToken);
		values.putString("oauth_verifier", "verifier-" + userId);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public void addOauthverifier(String verifier) {
		mOauthVerifier = verifier;
	}

	/**
	 * Exchanges the request token and verifier from authorize for an access token, which becomes
	 * this instance's token. Fails when authorize has not run or no verifier was added.
	 */
	public AccessToken generateAccessToken(Context context, AccessToken requestToken) throws WeiboException {
		if (mRequestToken == null || mOauthVerifier == null) {
			throw new WeiboException("No authorized request token");
		}
		mAccessToken = new AccessToken("access-" + userId, "secret-" + userId);
		mRequestToken = null;
		mOauthVerifier = null;
		return mAccessToken;
	}

	/**
	 * Answers account/verify_credentials.json, friends/ids.json and account/end_session.json from
	 * the test user, by the path the url ends with. Fails without a token or for any other path.
	 */
	public String request(Context context, String url, WeiboParameters params, String httpMethod,
			AccessToken token) throws WeiboException {
		if (token == null || token.getToken() == null || token.getToken().length() == 0) {
			throw new WeiboException("No access token");
		}
		try {
			if (url.endsWith("account/verify_credentials.json") || url.endsWith("account/end_session.json")) {
				return new JSONObject().put("id", userId).put("name", userName)
						.put("gender", userGender).toString();
			}
			if (url.endsWith("friends/ids.json")) {
				JSONArray ids = new JSONArray();
				for (long id : friendIds) {
					ids.put(id);
				}
				return new JSONObject().put("ids", ids).toString();
			}
		} catch (JSONException e) {
			throw new WeiboException(e.toString());
		}
		throw new WeiboException("Unsupported request: " + httpMethod + " " + url);
	}

	/** Posts a status as the signed-in user: keeps it in STATUSES and answers the new status. */
	public String update(Context context, String appKey, String status, String lon, String lat)
			throws WeiboException {
		if (!isSessionValid()) {
			throw new WeiboException("No access token");
		}
		STATUSES.add(status);
		try {
			return new JSONObject().put("id", STATUSES.size()).put("text", status).toString();
		} catch (JSONException e) {
			throw new WeiboException(e.toString());
		}
	}

	/** Signs out: clears the token and any pending request token. */
	public boolean logout(Context context) {
		mAccessToken = null;
		mRequestToken = null;
		mOauthVerifier = null;
		return true;
	}

	/** Callbacks of authorize. */
	public static interface WeiboDialogListener {

		public void onComplete(Bundle values);

		public void onWeiboError(WeiboError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
