package com.valvivia.android.radar.activity.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.robolectric.Frames.frames;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.valvivia.android.radar.R;
import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.friend.FriendsList;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.SnsManager;
import com.weibo.net.Weibo;

/**
 * Device, sign-in stand-ins and SnsManager put back for each test of the detail and social area,
 * with the few steps these tests share.
 */
public abstract class DetailTestCase extends StubServerTestCase {
	/** A Korean SIM: SNS supported, Facebook. */
	protected static final String MCC_KOREA = "45005";
	/** A Chinese SIM: Weibo. */
	protected static final String MCC_CHINA = "46000";

	@Before
	public void setUpDevice() {
		Facebook.reset();
		Weibo.reset();
		ReflectionHelpers.setStaticField(SnsManager.class, "mInstance",
				ReflectionHelpers.callConstructor(SnsManager.class));
		// As Loading does at the start, from this configuration's screen.
		DeviceInfo.sScreenSize = 0;
		DeviceInfo.sResolution = 0;
		DeviceInfo.sLcdDensity = 0;
		DeviceInfo.sNation = "";
		DeviceInfo.setDeviceInfo(app);
		DeviceInfo.sMccMnc = MCC_KOREA;
	}

	/** The Intent AppsList puts together for a tapped app. */
	protected Intent detailIntent(String appIdx, String title) {
		Intent intent = new Intent(app, AppDetail.class);
		intent.putExtra("CategoryIdx", "2");
		intent.putExtra("CategoryTitle", "Photo");
		intent.putExtra("AppIdx", appIdx);
		intent.putExtra("AppTitle", title);
		intent.putExtra("RouteCode", 2);
		return intent;
	}

	/** The last detail screen opened. */
	protected ActivityController<AppDetail> detailController;

	/** Opens an app's detail as AppsList does and waits until it is drawn. */
	protected AppDetail openDetail(String appIdx, String title) {
		detailController = Robolectric.buildActivity(AppDetail.class, detailIntent(appIdx, title)).setup();
		AppDetail detail = detailController.get();
		assertTrue(waitUntil(() -> title.equals(text(detail, R.id.app_title))));
		return detail;
	}

	/** The last main screen started. */
	protected ManageTab tabs;

	/** Starts the main screen as Loading does and switches to the friends tab. */
	protected FriendsList openFriendsTab() {
		Intent intent = new Intent(app, ManageTab.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		tabs = picksLoaded(Robolectric.buildActivity(ManageTab.class, intent).setup().get());
		tabs.getTabHost().setCurrentTab(ManageTab.TAB_FRIEND);
		ShadowLooper.idleMainLooper();
		return (FriendsList) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Marks the SNS terms agreed today, as TermsConditionsForSNS does on Agree. */
	protected void agreeSnsTerms() {
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("sns_agree", true)
				.putLong("sns_agree_date", System.currentTimeMillis()).putBoolean("show_sns_agree", false).commit();
	}

	/**
	 * Signs the stand-ins' test user in through SnsManager, as a screen's connect button does after
	 * the terms were agreed, and waits until its uploads are done.
	 */
	protected void signIn() {
		agreeSnsTerms();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> codes = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				codes.add(msg.what);
			}
		};
		SnsManager.getInstance().setActivity(host, handler);
		SnsManager.getInstance().loginConnect();
		assertTrue(waitUntil(() -> codes.contains(1048578)));
	}

	/** The stand-ins' test user's id. */
	protected static String userId() {
		return DeviceInfo.isMccChina() ? String.valueOf(Weibo.userId) : Facebook.userId;
	}

	protected static String text(Activity activity, int id) {
		View v = activity.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static boolean shown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	protected String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String string(int id, Object... args) {
		return app.getString(id, args);
	}

	/** Presses a button of the newest AlertDialog. */
	protected static void press(int which) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types into the open comment dialog and presses OK. */
	protected static void writeInDialog(String comment) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txt_comment)).setText(comment);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Scrolls a list to its last row and lets it come to rest. */
	protected static void scrollToEnd(AbsListView list) {
		frames(100);
		list.setSelection(list.getCount() - 1);
		frames(100);
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Comments by user 1003 on an app, written on the stub server by another device. */
	protected void commentsByOthers(String appIdx, int count) {
		for (int i = 1; i <= count; i++) {
			request("commentwrite.jsp?appidx=" + appIdx + "&snsuserid=1003&name=Chen+Wei&content=Note+" + i, null);
		}
	}

	/**
	 * Users of the stub server who have the test user as a friend, with the given app installed
	 * and shown to friends, as their own devices would have sent them.
	 */
	protected void friendsWithApp(int count, String pkg) {
		for (int i = 1; i <= count; i++) {
			String id = String.valueOf(5000 + i);
			request("set_sns_info.jsp", "<sns_info><snsuserid>" + id + "</snsuserid><sns>1</sns><snsusername>Friend " + id
					+ "</snsusername></sns_info>");
			request("set_friend_list.jsp", "<friend_list><friendid>" + userId() + ";</friendid><snsuserid>" + id
					+ "</snsuserid></friend_list>");
			request("set_app_list.jsp", "<app_list><snsuserid>" + id + "</snsuserid><sns>1</sns><install_apps><packagename>"
					+ pkg + "</packagename></install_apps><delete_apps/></app_list>");
			request("set_share_info.jsp?snsuserid=" + id + "&sns=1&share_yn=0", null);
		}
	}

	/** A GET, or a form POST of contents, to the stub server; the answer must be ok. */
	private void request(String path, String contents) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(
					"http://localhost:" + server.getPort() + "/" + path).openConnection();
			if (contents != null) {
				con.setDoOutput(true);
				con.getOutputStream().write(("contents=" + URLEncoder.encode(contents, "UTF-8")).getBytes("UTF-8"));
			}
			String answer = new String(con.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(answer, answer.contains("<result>ok</result>"));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity the given one started, or null. */
	protected static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
