package com.valvivia.android.radar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.robolectric.Frames.frames;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valvivia.android.radar.activity.Loading;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.picks.PicksList;
import com.valvivia.android.radar.manager.DeviceInfo;

import stub.robolectric.Frames;
import stub.server.StubServer;

/**
 * Runs each test against a fresh stub server on a free port, with DeviceInfo's server
 * addresses pointing at it, and waits for the app's background work through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTestCase {
	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(0);
		server.start();
		app = RuntimeEnvironment.getApplication();
		String base = "http://localhost:" + server.getPort() + "/";
		DeviceInfo.sReadServerAddr = base;
		DeviceInfo.sWriteServerAddr = base;
		DeviceInfo.sImgRootServerAddr = base;
		DeviceInfo.sApkFileServerAddr = base;
		DeviceInfo.sMccMnc = "";
		DeviceInfo.sExclusive = null;
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/** Makes the device's active network one of the given type (ConnectivityManager.TYPE_*), or none for -1. */
	protected void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app from its launcher icon in the given network, terms agreed before, and returns the main screen. */
	protected ManageTab startApp(String mccmnc) {
		return launchApp(mccmnc).get();
	}

	/** As startApp, and returns the main screen's controller. */
	protected ActivityController<ManageTab> launchApp(String mccmnc) {
		app.getSharedPreferences("settings", 0).edit().putBoolean("agree", true).putBoolean("show_agree", false)
				.putLong("agree_date", System.currentTimeMillis()).commit();
		DeviceInfo.sMccMnc = mccmnc;
		DeviceInfo.sScreenSize = 0;
		DeviceInfo.sResolution = 0;
		DeviceInfo.sLcdDensity = 0;
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		assertTrue(waitUntil(() -> shadowOf(loading).peekNextStartedActivity() != null));
		ActivityController<ManageTab> main = Robolectric.buildActivity(ManageTab.class, shadowOf(loading).getNextStartedActivity()).setup();
		picksLoaded(main.get());
		return main;
	}

	/**
	 * Waits for the picks tab, which the main screen shows first, to load its banners. They start
	 * sliding when they load, even behind another tab, and a slide only ends as time goes on.
	 */
	protected static ManageTab picksLoaded(ManageTab tab) {
		PicksList picks = (PicksList) tab.getCurrentActivity();
		waitUntil(() -> picks.getBannerView() != null);
		return tab;
	}

	/** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
	protected static boolean waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			frames(0);
			if (condition.getAsBoolean())
				return true;
			Frames.settle(0);
		}
		return condition.getAsBoolean();
	}

	/** Lets the main looper and the app's background tasks settle for a while. */
	protected static void settle(Duration duration) {
		Frames.settle(duration.toMillis());
	}
}
