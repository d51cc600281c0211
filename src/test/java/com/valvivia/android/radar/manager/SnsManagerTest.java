/*
 * Tests sign-in to Facebook or Weibo through SnsManager from the friends tab and the app detail
 * screen, against the stub server. signInAndOut first runs the background service so the installed
 * app can be uploaded. It then takes the friends panel through the SNS terms screen (agree),
 * checks what reached the server, preferences and account manager, and signs out from the menu.
 * Other tests cover when the terms are asked again, the Weibo path under DeviceInfo.sMccMnc, a
 * sign-in check during Weibo's token exchange, and the friends task's progress dialog.
 */
package com.valvivia.android.radar.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.TermsConditionsForSNS;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.common.DetailTestCase;
import com.valvivia.android.radar.activity.friend.FriendsList;
import com.valvivia.android.radar.service.BackGroundService;
import com.weibo.net.Weibo;

import stub.server.StubServer;

/** Signing in to Facebook or Weibo and out again. */
public class SnsManagerTest extends DetailTestCase {
	/**
	 * One day in milliseconds, 86,400,000, used to date the agreements.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void signInAndOutPhone() {
		signInAndOut();
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void signInAndOutTablet() {
		signInAndOut();
	}

	/**
	 * From the friends tab's panel: the SNS terms, Facebook, the profile stored and uploaded with
	 * the friends and the installed apps; then sign-out from the menu.
	 */
	private void signInAndOut() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.photoeditor";
		shadowOf(app.getPackageManager()).installPackage(installed);
		// Started directly, the service must stop itself before the friends tab opens, so the
		// photo editor package can be part of the upload.
		BackGroundService service = Robolectric.buildService(BackGroundService.class).create().get();
		service.onStartCommand(null, 0, 1);
		assertTrue(waitUntil(() -> shadowOf(service).isStoppedBySelf()));

		FriendsList f = openFriendsTab();
		LinearLayout panel = (LinearLayout) f.findViewById(R.id.login_layout);
		// Signed out, the login panel fills the height; after sign-in it collapses to 0.
		assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, panel.getLayoutParams().height);
		f.findViewById(R.id.btnConnect).performClick();
		ShadowActivity.IntentForResult request = shadowOf(f).getNextStartedActivityForResult();
		assertEquals(4194305, request.requestCode);
		Activity terms = agree(request);
		// The terms screen's result is handed back to the friends list, as onActivityResult would
		// deliver it.
		shadowOf(f).receiveResult(request.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());

		assertTrue(waitUntil(() -> "Test User".equals(text(f, R.id.txtName))));
		assertEquals(0, panel.getLayoutParams().height);
		assertTrue(waitUntil(() -> server.getUser(Facebook.userId) != null
				&& server.getUser(Facebook.userId).apps.contains("com.example.photoeditor")));
		StubServer.User user = server.getUser(Facebook.userId);
		assertEquals("Test User", user.name);
		assertEquals("1", user.sns);
		// The three friend ids are uploaded with the user's name, sns code 1 and installed apps.
		assertEquals(Arrays.asList("1001", "1002", "1003"), Arrays.asList(user.friends.toArray()));
		assertEquals(Facebook.userId, prefs().getString("snsid", null));
		assertEquals(1, facebookAccounts());

		// Log off asks for confirmation. The positive button restores the panel and clears the
		// Facebook account, snsid and the stored access token.
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.Logoff));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitUntil(() -> panel.getLayoutParams().height == LinearLayout.LayoutParams.MATCH_PARENT));
		assertEquals(0, facebookAccounts());
		assertNull(prefs().getString("snsid", null));
		assertNull(prefs().getString("facebook_access_token", null));
	}

	/** Checks every term and agrees, as the user does on the SNS terms screen. */
	private Activity agree(ShadowActivity.IntentForResult request) {
		assertEquals(TermsConditionsForSNS.class.getName(), request.intent.getComponent().getClassName());
		TermsConditionsForSNS terms = Robolectric.buildActivity(TermsConditionsForSNS.class, request.intent).setup().get();
		ListView list = (ListView) terms.findViewById(R.id.termsList);
		assertTrue(waitUntil(() -> list.getAdapter() != null));
		assertEquals(2, list.getAdapter().getCount());
		// Both terms are checked before Agree, which must then set RESULT_OK.
		for (int i = 0; i < 2; i++) {
			list.getAdapter().getView(i, null, list).findViewById(R.id.chkAgree).performClick();
		}
		terms.findViewById(R.id.btnAgree).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
		return terms;
	}

	@Test
	public void termsComeFirstUnlessAgreedWithinNinetyDays() {
		long now = System.currentTimeMillis();
		// Terms are asked with no agreement, with one 91 days old, or with one dated a day ahead.
		// One 89 days old skips them and connects, so the user reaches the server.
		assertTrue(connectAsksTerms(null));
		assertTrue(connectAsksTerms(now - 91 * DAY));
		assertTrue(connectAsksTerms(now + DAY));
		assertFalse(connectAsksTerms(now - 89 * DAY));
		assertTrue(waitUntil(() -> server.getUser(Facebook.userId) != null));
	}

	/** Taps the detail screen's connect button with the agreement of the given date, if any. */
	private boolean connectAsksTerms(Long agreed) {
		if (agreed != null) {
			// commit writes synchronously, so the detail screen opened next reads the agreement.
			prefs().edit().putBoolean("sns_agree", true).putLong("sns_agree_date", agreed).commit();
		}
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btnConnect).performClick();
		// An activity started for result means the terms screen came up instead of a direct
		// connect.
		return shadowOf(d).getNextStartedActivityForResult() != null;
	}

	@Test
	public void chinaSignsInWithWeibo() {
		// With this country code the connect goes through Weibo: sns code 3, no Facebook account
		// and no Facebook user on the server.
		DeviceInfo.sMccMnc = MCC_CHINA;
		agreeSnsTerms();
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btnConnect).performClick();
		assertTrue(waitUntil(() -> "(3)".equals(text(d, R.id.friendCount))));
		StubServer.User user = server.getUser(String.valueOf(Weibo.userId));
		assertEquals("3", user.sns);
		assertEquals(Arrays.asList("1001", "1002", "1003"), Arrays.asList(user.friends.toArray()));
		assertEquals("3", prefs().getString("snscode", null));
		assertEquals(0, facebookAccounts());
		assertNull(server.getUser(Facebook.userId));
	}

	/** A screen that checks the sign-in while Weibo's token is being exchanged does not lose it. */
	@Test
	public void aSignInCheckDuringTheWeiboExchangeKeepsTheToken() throws InterruptedException {
		DeviceInfo.sMccMnc = MCC_CHINA;
		agreeSnsTerms();
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btnConnect).performClick();
		Weibo weibo = ReflectionHelpers.getField(SnsManager.getInstance(), "mWeibo");
		// Polls at most 500 times 10 ms, about five seconds, until Weibo holds a token, so the
		// next isLogin runs during the exchange.
		for (int i = 0; i < 500 && weibo.getAccessToken() == null; i++) {
			Thread.sleep(10);
		}
		SnsManager.getInstance().isLogin();
		assertTrue(waitUntil(() -> "(3)".equals(text(d, R.id.friendCount))));
		// The check made mid-exchange must not undo the sign-in.
		assertTrue(SnsManager.getInstance().isLogin());
	}

	@Test
	public void theFriendsTaskClosesTheProgressItShows() {
		signIn();
		SnsManager.getInstance().executeProcessFriendsTask(true);
		// The friends task shows a progress dialog at once, which must be closed once the task
		// ends.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(waitUntil(() -> !progress.isShowing()));
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private int facebookAccounts() {
		return AccountManager.get(app).getAccountsByType(Facebook.ACCOUNT_TYPE).length;
	}
}
