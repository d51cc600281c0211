/*
 * Checks the Exclusive tab that ManageTab adds last when the network code passes the support
 * check. The tab loads a page from the stub server into a JavaScript-enabled WebView and exposes a
 * bridge named "jsi". The test calls the bridge's methods as the page would, off the UI thread,
 * then checks what reaches the WebView, the started activities and the log. It ends by going Back
 * through the WebView's history. Phone and tablet configurations expect different page paths, and
 * another network code leaves five tabs with Info last.
 */
package com.valvivia.android.radar.activity.exclusive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.manager.DeviceInfo;

public class ExclusiveTest extends StubServerTestCase {


	/**
	 * Tab views are indexed from 0, so the last one is at getTabCount() - 1.
	 */
	private static String lastTabTitle(ManageTab tab) {
		TabWidget tabs = tab.getTabHost().getTabWidget();
		return ((TextView) tabs.getChildTabViewAt(tabs.getTabCount() - 1).findViewById(R.id.tab_title)).getText().toString();
	}

	@Test
	public void exclusiveTabOnPhone() {
		exclusiveTab("/page/exclusive_phone.html");
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
	public void exclusiveTabOnTablet() {
		exclusiveTab("/page/exclusive_tablet.html");
		assertTrue(DeviceInfo.isTablet());
	}

	private void exclusiveTab(String page) {
		// Gives the telephony service a device id, which getImei below hands back to the page.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		String base = "http://localhost:" + server.getPort();
		ManageTab tab = startApp("26201");
		assertEquals("Exclusive", lastTabTitle(tab));
		tab.getTabHost().setCurrentTab(tab.getTabHost().getTabWidget().getTabCount() - 1);
		Exclusive exclusive = (Exclusive) tab.getLocalActivityManager().getCurrentActivity();
		WebView web = exclusive.findViewById(R.id.myWebView);
		assertEquals(base + page, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// The page's script calls the app through "jsi", on the WebView's bridge thread; the page is
		// changed on the UI thread.
		JSInterface jsi = (JSInterface) shadowOf(web).getJavascriptInterface("jsi");
		// Calling from a separate thread keeps the call off the main looper, as on the bridge
		// thread; join waits for it to finish before checking.
		Thread bridge = new Thread(jsi::getImei);
		bridge.start();
		try {
			bridge.join();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The call only posted its work, so nothing new is loaded until the main looper runs.
		assertEquals(base + page, shadowOf(web).getLastLoadedUrl());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("javascript:document.getElementById('text_field').innerHTML = '<p>356938035643809</p>'",
				shadowOf(web).getLastLoadedUrl());
		jsi.runURL(base + "/page/event.html", "1");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(base + "/page/event.html", view.getDataString());
		// Opened as a browser opens a link: only by activities that take links from web pages.
		assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
		jsi.logMessage("hello from the page");
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("hello from the page")));
		jsi.backToHub();

		// Back goes through the pages the user opened in it.
		shadowOf(web).pushEntryToHistory(base + page);
		shadowOf(web).pushEntryToHistory(base + "/page/event.html");
		// Two history entries let the view go back once, and the key is reported as handled.
		assertTrue(exclusive.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// With one entry left the view cannot go back, so the count stays at 1.
		exclusive.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void noExclusiveTabWhereTheSupportCheckHidesIt() {
		ManageTab tab = startApp("31001");
		assertEquals(5, tab.getTabHost().getTabWidget().getTabCount());
		assertEquals(tab.getString(R.string.IDS_GRC_HEADER_INFO), lastTabTitle(tab));
	}
}
