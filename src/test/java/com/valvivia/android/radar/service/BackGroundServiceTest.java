/*
 * Checks the installed-app list kept by BackGroundService. Once Loading starts the service, the
 * service keeps user-installed packages and leaves out system packages and packages no longer
 * installed. Choosing Logoff from the menu of the ManageTab started next then uploads that list as
 * the apps of Facebook user 1001. The shared Facebook test user is reset before and after each
 * test, so the userId set here cannot reach other tests.
 */
package com.valvivia.android.radar.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.facebook.android.Facebook;
import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.StartTestCase;
import com.valvivia.android.radar.db.DBHelper;
import com.valvivia.android.radar.manager.DeviceInfo;

/** BackGroundService, started by Loading, keeps the app tables the friends upload sends. */
public class BackGroundServiceTest extends StartTestCase {

	@Before
	@After
	public void defaultFacebookUser() {
		Facebook.reset();
	}

	/**
	 * Installs a package whose ApplicationInfo carries the given flags; FLAG_SYSTEM marks it a
	 * system app.
	 */
	private void install(String packageName, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void itListsTheUsersAppsAndTheRemovedOnesForTheFriendsUpload() {
		install("com.example.weathernow", 0);
		install("com.example.systemclock", ApplicationInfo.FLAG_SYSTEM);
		// An earlier run listed a package that has been removed since.
		ContentValues gone = new ContentValues();
		gone.put("packagename", "com.example.photoeditor");
		// A row for a package not installed, as left by an earlier listing.
		new DBHelper(app).getWritableDatabase().insert("tb_install_app", null, gone);

		agreed(DAY, false);
		DeviceInfo.sMccMnc = "45005";
		launch();
		// The service start is taken from the application's started services, then built and run
		// by hand from that intent.
		assertTrue(waitUntil(() -> shadowOf(app).peekNextStartedService() != null));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackGroundService.class.getName(), started.getComponent().getClassName());
		BackGroundService service = Robolectric.buildService(BackGroundService.class, started).create().startCommand(0, 1).get();
		// The service stops itself when it has finished the listing.
		assertTrue(waitUntil(() -> shadowOf(service).isStoppedBySelf()));

		// Signing in (SNS terms already agreed) uploads the tables as the friends' app list of user 1001.
		app.getSharedPreferences("settings", 0).edit().putBoolean("sns_agree", true)
				.putLong("sns_agree_date", System.currentTimeMillis()).commit();
		Facebook.userId = "1001";
		ManageTab tab = picksLoaded(Robolectric.buildActivity(ManageTab.class, nextStarted()).setup().get());
		shadowOf((android.app.Activity) tab).clickMenuItem(R.id.Logoff);
		assertTrue(waitUntil(() -> server.getUser("1001").apps.contains("com.example.weathernow")));
		Set<String> apps = server.getUser("1001").apps;
		// The system package and the removed one must be absent, and com.example.taskpad is
		// expected in the uploaded set as well.
		assertFalse(apps.contains("com.example.systemclock"));
		assertFalse(apps.contains("com.example.photoeditor"));
		assertTrue(apps.contains("com.example.taskpad"));
	}
}
