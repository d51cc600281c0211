package com.valvivia.android.radar.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.activity.Loading;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.common.InfoDetail;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.ImageCache;

import stub.server.StubServer;

public class WidgetProviderTest extends StubServerTestCase {
	private static final String ACTION = "com.valvivia.android.radar.widget.";
	private ShadowAppWidgetManager widgets;
	private int id;

	@Before
	public void setUpDevice() {
		// The widget's statics outlive a test: the provider's own disable resets them.
		receive(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		setFreeSpace(100000);
		DeviceInfo.sMccMnc = "45005";
		DeviceInfo.sIsWifiOnlyDevice = false;
	}

	/** Free blocks of 4 KB on the data partition. */
	private static void setFreeSpace(int blocks) {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
	}

	/** Sends a broadcast to the widget; it arrives when the main thread runs next. */
	private void send(String action) {
		ShadowLooper.idleMainLooper();
		app.sendBroadcast(new Intent(action).setClass(app, WidgetProvider.class));
	}

	private void receive(String action) {
		send(action);
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main thread one task at a time until the widget shows its loading progress; false if it never does. */
	private boolean showsProgress() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (!shown(R.id.loadingProgress)) {
			if (main.isIdle())
				return false;
			main.runOneTask();
		}
		return true;
	}

	private void setPrefs(String... keys) {
		android.content.SharedPreferences.Editor edit = app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		for (String key : keys)
			edit.putBoolean(key, true);
		edit.commit();
	}

	/**
	 * Puts the widget on the home screen: the provider is enabled, then the device creates the
	 * widget and sends its update (Robolectric's createWidget delivers that update itself).
	 */
	private void place() {
		receive(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		id = widgets.createWidget(WidgetProvider.class, R.layout.empty_widget_layout);
	}

	private View view(int viewId) {
		return widgets.getViewFor(id).findViewById(viewId);
	}

	private String text(int viewId) {
		View v = view(viewId);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** Shown on the home screen: the view and all its parents in the widget visible. */
	private boolean shown(int viewId) {
		for (View v = view(viewId); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.getVisibility() != View.VISIBLE)
				return false;
		return view(viewId) != null;
	}

	/** Shows a bitmap the app fetched, not one of its own drawables. */
	private boolean loaded(int imageId) {
		return shadowOf(((ImageView) view(imageId)).getDrawable()).getCreatedFromResId() == -1;
	}

	private void tap(int viewId) {
		ShadowLooper.idleMainLooper();
		shadowOf(app).clearNextStartedActivities();
		view(viewId).performClick();
	}

	private Intent click(int viewId) {
		tap(viewId);
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}

	private boolean showsFirstPage() {
		return "Chat Circle".equals(text(R.id.app_1_name)) && loaded(R.id.app_1_icon) && loaded(R.id.banner);
	}

	@Test
	public void widgetShowsServerAppsAndOpensThem() {
		setPrefs("agree");
		place();
		assertTrue(showsProgress());
		assertFalse(shown(R.id.btnRefresh));

		// The first page of the server's widget list: 8 apps by popularity and a banner, with their images.
		assertTrue(waitUntil(this::showsFirstPage));
		assertEquals("Photo Share", text(R.id.app_8_name));
		assertTrue(loaded(R.id.app_8_icon));
		assertTrue(text(R.id.date).startsWith(app.getString(R.string.IDS_GRC_BODY_UPDATED_M_LAST_UPDATED_ABB) + " "));
		assertTrue(shown(R.id.widget_middle));
		assertFalse(shown(R.id.widget_no_result));
		assertFalse(shown(R.id.loadingProgress));
		assertTrue(shown(R.id.btnRefresh));
		assertTrue(app.getFileStreamPath("widgetData.txt").exists());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(86400000L, alarm.getIntervalMs());
		assertEquals(ACTION + "ALARM_WIDGET_UPDATE", shadowOf(alarm.operation).getSavedIntent().getAction());

		Intent detail = click(R.id.app_1_icon);
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("110", detail.getStringExtra("AppIdx"));
		assertEquals(16, detail.getIntExtra("RouteCode", -1));
		Intent banner = click(R.id.banner);
		assertEquals(AppDetail.class.getName(), banner.getComponent().getClassName());
		assertEquals("110", banner.getStringExtra("AppIdx"));
		assertEquals(17, banner.getIntExtra("RouteCode", -1));
		Intent launcher = click(R.id.widget_title);
		assertEquals(Loading.class.getName(), launcher.getComponent().getClassName());
		assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));

		tap(R.id.btnRefresh);
		assertTrue(showsProgress());
		assertTrue(waitUntil(() -> shown(R.id.btnRefresh) && showsFirstPage()));
	}

	@Test
	public void termsAgreementAndDiskSpace() {
		place();
		ShadowLooper.idleMainLooper();
		// Terms not agreed: the empty widget explains itself, and any tap opens the app.
		String hint = app.getString(
				R.string.IDS_GRC_BODY_THIS_WIDGET_WILL_RECOMMEND_POPULAR_APPLICATIONS_WHEN_CONNECTED_TO_WI_FI_NETWORK_OR_MOBILE_NETWORKS_MSG);
		assertEquals(hint, text(R.id.txtNoResult));
		assertNull(view(R.id.widget_middle));
		assertEquals(Loading.class.getName(), click(R.id.widget_no_result).getComponent().getClassName());

		// The terms agreed while offline: the hint and a refresh button.
		setPrefs("agree");
		setNetwork(-1);
		receive(ACTION + "TERMS_AGREE");
		assertEquals(hint, text(R.id.txtNoResult));
		assertTrue(shown(R.id.btnRefresh));
		assertFalse(shown(R.id.widget_middle));

		// Online, the widget loads, but not with too little free space.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		setFreeSpace(20000);
		send(ACTION + "TERMS_AGREE");
		assertTrue(showsProgress());
		assertTrue(waitUntil(() -> app.getString(
				R.string.IDS_GRC_BODY_NOT_ENOUGH_DISK_SPACE_DELETE_ONE_OR_MORE_FILES_AND_TRY_AGAIN).equals(text(R.id.txtNoResult))));
		assertTrue(shown(R.id.btnRefresh));
		assertFalse(shown(R.id.loadingProgress));
	}

	@Test
	public void mobileDataNeedsConsent() {
		setPrefs("agree");
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		place();
		ShadowLooper.idleMainLooper();
		// No load on mobile data without consent.
		assertTrue(shown(R.id.widget_no_result));
		assertFalse(shown(R.id.loadingProgress));

		// Refresh asks first; declining changes nothing.
		Intent ask = click(R.id.btnRefresh);
		assertEquals(Alert3GDialog.class.getName(), ask.getComponent().getClassName());
		Robolectric.buildActivity(Alert3GDialog.class, ask).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shown(R.id.widget_no_result));
		assertFalse(shown(R.id.loadingProgress));

		// Agreeing loads over mobile data.
		Robolectric.buildActivity(Alert3GDialog.class, click(R.id.btnRefresh)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(showsProgress());
		assertTrue(waitUntil(this::showsFirstPage));
	}

	@Test
	public void networkChoosesServerOrCache() {
		// Mobile data with lasting consent loads from the server and keeps a copy.
		setPrefs("agree", "3gAgree", "dontShow3GAlert");
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		place();
		assertTrue(waitUntil(this::showsFirstPage));
		assertTrue(app.getFileStreamPath("widgetData.txt").exists());
		server.stop();

		// Placed again offline, the widget shows the copy.
		receive(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		setNetwork(-1);
		place();
		assertTrue(waitUntil(this::showsFirstPage));
		// Offline, its taps only say so.
		assertNull(click(R.id.app_1_icon));
		assertEquals(app.getString(R.string.IDS_GRC_POP_NETWORK_UNAVAILABLE_TRY_LATER), ShadowToast.getTextOfLatestToast());

		// On mobile data without lasting consent, the copy again; a tap before the app ever ran opens the app.
		receive(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("dontShow3GAlert", false).commit();
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		place();
		assertTrue(waitUntil(this::showsFirstPage));
		DeviceInfo.sMccMnc = "";
		assertEquals(Loading.class.getName(), click(R.id.app_1_icon).getComponent().getClassName());

		// Without a copy, offline shows the hint.
		receive(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertTrue(app.getFileStreamPath("widgetData.txt").delete());
		setNetwork(-1);
		place();
		settle(java.time.Duration.ofMillis(500));
		assertTrue(shown(R.id.widget_no_result));
		assertFalse(shown(R.id.widget_middle));
	}

	@Test
	public void pagesRotateOnlyOnTheHomeScreen() {
		setPrefs("agree");
		place();
		assertTrue(waitUntil(this::showsFirstPage));

		// Another app in front: the page stays.
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task("org.example.game")));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		settle(java.time.Duration.ofMillis(500));
		assertEquals("Chat Circle", text(R.id.app_1_name));

		// The home screen in front: every 10 s the next page of apps and banners.
		homeScreenInFront();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(waitUntil(() -> "Movie Night".equals(text(R.id.app_1_name)) && loaded(R.id.app_1_icon) && loaded(R.id.banner)));

		// The second banner is an info page.
		Intent page = click(R.id.banner);
		assertEquals(InfoDetail.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("LoadURL").startsWith(DeviceInfo.sReadServerAddr + "infodetail.jsp?infoidx=2&"));
	}

	@Test
	public void aReloadShowsEachAppOncePerCycle() {
		setPrefs("agree");
		place();
		assertTrue(waitUntil(this::showsFirstPage));
		homeScreenInFront();
		tap(R.id.btnRefresh);
		assertTrue(showsProgress());
		assertTrue(waitUntil(() -> shown(R.id.btnRefresh) && showsFirstPage()));

		// After the reload, pages of apps until the first comes back and a page more: the rotation repeats the
		// answer's apps, each once a cycle.
		List<String> names = new ArrayList<String>();
		int cycle = 0;
		while (cycle == 0 || names.size() <= cycle + 8) {
			String first = text(R.id.app_1_name);
			for (int i = 1; i <= 8; i++)
				names.add(text(app.getResources().getIdentifier("app_" + i + "_name", "id", app.getPackageName())));
			cycle = names.subList(1, names.size()).indexOf(names.get(0)) + 1;
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			assertTrue(waitUntil(() -> !first.equals(text(R.id.app_1_name)) && loaded(R.id.app_1_icon)));
		}
		for (int i = cycle; i < names.size(); i++)
			assertEquals(names.get(i - cycle), names.get(i));
	}

	@Test
	public void aWidgetStartedProcessFindsTheServer() throws Exception {
		// No screen of the app ran: the server addresses are the app's own, and the server listens there.
		server.stop();
		server = new StubServer(new URL(app.getString(R.string.base_url_read)).getPort());
		server.start();
		DeviceInfo.sReadServerAddr = DeviceInfo.sWriteServerAddr = DeviceInfo.sImgRootServerAddr = "";
		DeviceInfo.sApkFileServerAddr = "";
		setPrefs("agree");
		place();
		assertTrue(waitUntil(this::showsFirstPage));

		// The hourly alarm asks the server again, which saves a new copy.
		assertTrue(app.getFileStreamPath("widgetData.txt").delete());
		receive(ACTION + "ALARM_WIDGET_UPDATE");
		assertTrue(waitUntil(() -> app.getFileStreamPath("widgetData.txt").exists()));
	}

	@Test
	public void settingsComeOnlyFromTheAppsOwnFolder() throws Exception {
		// A settings file on shared storage, which any app may write, names a server that is not there.
		File shared = new File(Environment.getExternalStorageDirectory(), "ssuggest.properties");
		shared.getParentFile().mkdirs();
		Files.write(shared.toPath(), "readServerAddr=http://localhost:9/\nimgRootServerAddr=http://localhost:9/\n".getBytes());
		// A developer's settings file in the app's own folder names the server.
		String base = DeviceInfo.sReadServerAddr;
		Files.write(new File(app.getFilesDir(), "ssuggest.properties").toPath(),
				("mccmnc=45005\nreadServerAddr=" + base + "\nimgRootServerAddr=" + base + "\n").getBytes());
		DeviceInfo.sReadServerAddr = DeviceInfo.sWriteServerAddr = DeviceInfo.sImgRootServerAddr = "";
		setPrefs("agree");
		place();
		assertTrue(waitUntil(this::showsFirstPage));
		assertEquals(base, DeviceInfo.sReadServerAddr);
		assertTrue(DeviceInfo.sIsDebugMode);
		DeviceInfo.sIsDebugMode = false;
	}

	@Test
	public void removingTheWidgetStopsItsRotationAndAlarm() throws Exception {
		setPrefs("agree");
		place();
		assertTrue(waitUntil(this::showsFirstPage));
		// On a device each broadcast comes with a Context of its own: no rotation is left to run.
		new WidgetProvider().onReceive(new ContextWrapper(app), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

		// Removed in a process started after the alarm was set, the widget still cancels it.
		place();
		assertTrue(waitUntil(this::showsFirstPage));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertNotNull(alarms.peekNextScheduledAlarm());
		Field kept = WidgetProvider.class.getDeclaredField("mAlarmManager");
		kept.setAccessible(true);
		kept.set(null, null);
		receive(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	/** The system may clear the app's cache folders while it runs. */
	@Test
	public void anImageWriteAfterItsFolderWentFreesOnlyStaleImages() throws Exception {
		new ImageCache(app, "screen");
		File screens = new File(app.getCacheDir(), "screen");
		File fresh = new File(screens, "fresh.png"), stale = new File(screens, "stale.png");
		assertTrue(fresh.createNewFile() && stale.createNewFile());
		assertTrue(stale.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		ImageCache icons = new ImageCache(app, "widget");
		File widgets = new File(app.getCacheDir(), "widget");
		assertTrue(widgets.delete());
		icons.makeFileOutputStream("icon.png").close();
		assertTrue(new File(widgets, "icon.png").exists());
		assertTrue(fresh.exists());
		assertFalse(stale.exists());
	}

	/** Makes a launcher the home screen and puts it in front. */
	private void homeScreenInFront() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "org.example.launcher";
		launcher.activityInfo.name = "org.example.launcher.Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task("org.example.launcher")));
	}

	private static ActivityManager.RunningTaskInfo task(String pkg) {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = new ComponentName(pkg, pkg + ".Main");
		return info;
	}
}
