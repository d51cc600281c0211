/*
 * Opens an Html info item through Utils.connectContentInfo and checks InfoDetail. It shows the
 * Info title, and the WebView loads the LoadURL from the intent; the page is fetched from the stub
 * to confirm it is the right one. A progress view shows the percentage and swallows touches until
 * progress reaches 100. A background update check ends without a dialog, and Back closes the
 * screen.
 */
package com.valvivia.android.radar.activity.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.activity.common.InfoDetail;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.Utils;

public class InfoDetailTest extends StubServerTestCase {

	@Test
	public void infoDetailOnPhone() throws Exception {
		infoDetail();
	}

	private void infoDetail() throws Exception {
		// The screen's size as the app's start reads it.
		DeviceInfo.sScreenSize = 0;
		DeviceInfo.sLcdDensity = 0;
		DeviceInfo.setDeviceInfo(app);
		// An Html info row (Info, a banner, the widget) opens its page through Utils.
		Utils.connectContentInfo(app, "Html", "2", null, "", null, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		InfoDetail detail = Robolectric.buildActivity(InfoDetail.class, intent).setup().get();

		assertEquals(detail.getString(R.string.IDS_GRC_HEADER_INFO),
				((TextView) detail.findViewById(R.id.txt_page_title)).getText().toString());
		WebView web = detail.findViewById(R.id.magazine_webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(intent.getStringExtra("LoadURL"), page);
		// Fetches the page from the stub server directly to show that the URL points at the
		// expected content.
		try (InputStream in = new URL(page).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Weekly tips"));
		}

		// The progress view covers the page and holds scrolling until the page is complete.
		TextView percent = detail.findViewById(R.id.progressbar_title);
		View progress = (View) percent.getParent();
		assertEquals("0%", percent.getText().toString());
		assertTrue(progress.isShown());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals("40%", percent.getText().toString());
		View.OnTouchListener touch = shadowOf(web).getOnTouchListener();
		// While the page loads, the listener consumes moves, so the page cannot scroll.
		assertTrue(touch.onTouch(web, move()));
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(progress.isShown());
		// At 100 the progress view hides and moves pass through to the page.
		assertFalse(touch.onTouch(web, move()));

		// The store's update check gets no answer here and ends quietly.
		assertTrue(waitUntil(() -> DeviceInfo.getUpgradeStatus() == DeviceInfo.sUpgrade_INIT));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		detail.findViewById(R.id.btn_back).performClick();
		assertTrue(detail.isFinishing());
	}

	/**
	 * A single move event at (10, 10) whose down time and event time are both now.
	 */
	private static MotionEvent move() {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0);
	}
}
