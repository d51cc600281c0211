package com.sec.ssuggest.upgrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.manager.DeviceInfo;

import stub.server.StubServer;

/**
 * The update check against the store (a second stub server on ports 80 and 443, whose host name the
 * test hosts file maps to this machine), the upgrade dialog, and the download with its checks.
 */
public class SelfUpgradeTest extends StubServerTestCase {
	private static final String APK = "apk/radar-1.0.1.apk";

	private StubServer store;

	@Before
	public void startStore() throws Exception {
		store = new StubServer(80);
		store.start();
		store.startHttps(443);
		DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
	}

	@After
	public void stopStore() {
		store.stop();
	}

	/** AppDetail started as AppsList starts it; its onCreate runs SelfUpgrade. */
	private AppDetail startAppDetail() {
		Intent intent = new Intent(app, AppDetail.class);
		intent.putExtra("CategoryIdx", "2");
		intent.putExtra("CategoryTitle", "Camera & Photos");
		intent.putExtra("AppIdx", "101");
		intent.putExtra("AppTitle", "Photo Editor");
		intent.putExtra("RouteCode", 0);
		return Robolectric.buildActivity(AppDetail.class, intent).setup().get();
	}

	/** SelfUpgradeActivity started as ManageTab starts it on the store's answer. */
	private SelfUpgradeActivity startSelfUpgradeActivity() {
		return startSelfUpgradeActivity("" + apkSize());
	}

	/** As above, with the answer's content size (null: none). */
	private SelfUpgradeActivity startSelfUpgradeActivity(String contentSize) {
		Intent intent = new Intent(app, SelfUpgradeActivity.class);
		intent.putExtra("downloadURI", "http://localhost:" + store.getPort() + "/" + APK);
		intent.putExtra("contentSize", contentSize);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return Robolectric.buildActivity(SelfUpgradeActivity.class, intent).setup().get();
	}

	private static long apkSize() {
		return new File("stubs/host/resources/stub/server/" + APK).length();
	}

	/** The shown dialog with the given message, or null. */
	private AlertDialog shownDialog(int messageId) {
		String message = app.getString(messageId);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	private AlertDialog upgradeDialog() {
		return shownDialog(R.string.IDS_GRC_POP_NEW_VERSION_OF_S_SUGGEST_AVAILABLE_UPGRADE_Q);
	}

	/** Presses a dialog button; the dialog hands the click to its listener through the main looper. */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File downloaded(Activity activity) {
		return activity.getFileStreamPath("SSuggest.apk");
	}

	@Test
	public void updateCheckCarriesMccMncAndVersion() {
		DeviceInfo.sMccMnc = "45005";
		startAppDetail();
		assertTrue(waitUntil(() -> store.getLastUpdateCheck() != null));
		String body = store.getLastUpdateCheck();
		assertTrue(body, body.contains("mcc=\"450\"") && body.contains("mnc=\"05\""));
		assertTrue(body, body.contains("name=\"updateCheck\""));
		assertTrue(body, body.contains(">com.valvivia.android.radar@1.0.0@1</param>"));
		assertTrue(body, body.contains("networkType=\"" + ConnectivityManager.TYPE_WIFI + "\""));

		// Without a SIM operator the request names MCC 999, MNC 00.
		DeviceInfo.sMccMnc = "";
		startAppDetail();
		assertTrue(waitUntil(() -> !body.equals(store.getLastUpdateCheck())));
		String second = store.getLastUpdateCheck();
		assertTrue(second, second.contains("mcc=\"999\"") && second.contains("mnc=\"00\""));
	}

	/** ManageTab's check goes over https: a newer version replaces the main screen with the upgrade. */
	@Test
	public void mainScreenHandsOverToTheUpgradeOnlyForANewerVersion() {
		ManageTab main = startApp("45005");
		assertTrue(waitUntil(() -> main.isFinishing()));
		Intent upgrade = shadowOf(app).getNextStartedActivity();
		assertEquals(SelfUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
		assertEquals("http://mkt-odc.samsungapps.com/" + APK, upgrade.getStringExtra("downloadURI"));
		assertEquals("" + apkSize(), upgrade.getStringExtra("contentSize"));

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
		ManageTab stays = startApp("45005");
		assertTrue(waitUntil(() -> store.getLastUpdateCheck().contains("@1.0.1@1<")));
		settle(Duration.ofSeconds(1));
		assertFalse(stays.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Every copy of the check goes over https: here the store answers https alone, http not at all. */
	@Test
	public void updateChecksGoOverHttps() throws Exception {
		store.stop();
		store = new StubServer(0);
		store.start();
		store.startHttps(443);

		startAppDetail();
		assertTrue(waitUntil(() -> upgradeDialog() != null));

		new UpdateCheck(app);
		assertTrue(waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent upgrade = shadowOf(app).getNextStartedActivity();
		assertEquals(SelfUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
		assertEquals("http://mkt-odc.samsungapps.com/" + APK, upgrade.getStringExtra("downloadURI"));

		// The background check marks the upgrade as found (its download then goes to port 80, unanswered here).
		DeviceInfo.setUpgradeStatus(DeviceInfo.sUpgrade_INIT);
		new BackgroundSelfUpgrade(app);
		assertTrue(waitUntil(() -> DeviceInfo.getUpgradeStatus() == DeviceInfo.sUpgrade_END));
	}

	@Test
	public void newerVersionIsOfferedAndCancelClosesTheHost() {
		AppDetail detail = startAppDetail();
		assertTrue(waitUntil(() -> upgradeDialog() != null));

		click(upgradeDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(detail.isFinishing());
		assertNull(upgradeDialog());
	}

	@Test
	public void sameVersionIsNotOffered() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
		AppDetail detail = startAppDetail();
		assertTrue(waitUntil(() -> store.getLastUpdateCheck() != null
				&& DeviceInfo.getUpgradeStatus() == DeviceInfo.sUpgrade_INIT));
		assertTrue(store.getLastUpdateCheck(), store.getLastUpdateCheck().contains("@1.0.1@1<"));
		assertNull(upgradeDialog());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void downloadIsRefusedAtTheSignatureCheck() {
		SelfUpgradeActivity activity = startSelfUpgradeActivity();
		click(upgradeDialog(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(app.getString(R.string.IDS_GRC_POP_DOWNLOADING_ING), String.valueOf(shadowOf(progress).getMessage()));

		assertTrue(waitUntil(() -> !progress.isShowing()));
		// The whole file arrived and passed the size check (100 %), but it is not signed as the app:
		// no installer is started and no further dialog appears.
		assertEquals(100, progress.getProgress());
		assertEquals(apkSize(), downloaded(activity).length());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(upgradeDialog());
		assertNull(shownDialog(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN));
	}

	/** An answer without a content size, or with 0, ends the download as failed, with the error message. */
	@Test
	public void downloadWithoutAContentSizeFails() {
		for (String size : new String[] { null, "0" }) {
			ShadowToast.reset();
			SelfUpgradeActivity activity = startSelfUpgradeActivity(size);
			click(upgradeDialog(), DialogInterface.BUTTON_POSITIVE);
			assertTrue(size, waitUntil(() -> activity.isFinishing()));
			assertEquals(size, app.getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER),
					ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void lostNetworkDuringDownloadShowsTheNetworkAlert() {
		SelfUpgradeActivity activity = startSelfUpgradeActivity();
		setNetwork(-1);
		click(upgradeDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitUntil(() -> shownDialog(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN) != null));
		assertNull(shadowOf(activity).getNextStartedActivity());

		click(shownDialog(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelFinishesWithoutDownloading() {
		SelfUpgradeActivity activity = startSelfUpgradeActivity();
		click(upgradeDialog(), DialogInterface.BUTTON_NEGATIVE);
		settle(Duration.ofMillis(300));
		assertTrue(activity.isFinishing());
		assertNull(upgradeDialog());
		assertFalse(downloaded(activity).exists());
	}
}
