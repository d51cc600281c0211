/*
 * Tests the Info tab of ManageTab against the stub server. The list shows twenty rows per page,
 * each with a title, a date, an optional video badge and an icon that replaces a default once
 * loaded. Scrolling to the end loads the next page behind a footer. Tapping a row opens it by its
 * type: an app in AppDetail, an Html page in InfoDetail, or a web link in a browser. A link shows
 * a chooser when several browsers answer it and a toast when none does, and a stopped server gives
 * the network toast and no rows.
 */
package com.valvivia.android.radar.activity.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.common.InfoDetail;
import com.valvivia.android.radar.manager.DeviceInfo;

public class InfoTest extends StubServerTestCase {


	/**
	 * Switching the host's tab brings Info up, and the local activity manager returns it.
	 */
	private static Info openInfoTab(ManageTab tab) {
		tab.getTabHost().setCurrentTab(ManageTab.TAB_INFO);
		return (Info) tab.getLocalActivityManager().getCurrentActivity();
	}

	/** The rows the list shows now, as "title|date|badge|icon" (badge: video badge shown; icon: server icon shown). */
	private static List<String> shownRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.info_title) == null)
				continue;
			rows.add(((TextView) row.findViewById(R.id.info_title)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.info_regdate)).getText() + "|"
					+ (((ImageView) row.findViewById(R.id.content_type)).getDrawable() != null) + "|"
					+ (shadowOf(((ImageView) row.findViewById(R.id.info_icon)).getDrawable()).getCreatedFromResId() != R.drawable.default_icon));
		}
		return rows;
	}

	/** A date of the stub's data (a UTC day) as the list shows it. */
	private static String day(String ymd) {
		// Midnight UTC formatted in the default zone, as the list formats it.
		return new SimpleDateFormat("yyyy.MM.dd").format(new Date(LocalDate.parse(ymd).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
	}

	private static int dataRows(ListView list) {
		// The list has no header, so only the footer is taken off.
		return list.getCount() - list.getFooterViewsCount();
	}

	@Test
	public void infoTabOnPhone() {
		infoTab();
	}

	private void infoTab() {
		Info info = openInfoTab(startApp("45005"));
		ListView list = info.findViewById(R.id.infoList);
		// Icons load after the rows, so the wait also requires the first three rows to show server
		// icons.
		assertTrue(waitUntil(() -> dataRows(list) == 20 && shownRows(list).size() > 2
				&& shownRows(list).subList(0, 3).stream().allMatch(row -> row.endsWith("|true"))));
		List<String> top = shownRows(list);
		assertEquals("App of the week: Task Pad|" + day("2013-03-12") + "|false|true", top.get(0));
		assertEquals("Video: camera tricks|" + day("2013-03-01") + "|true|true", top.get(1));
		assertEquals("Weekly tips|" + day("2013-02-04") + "|false|true", top.get(2));

		// Scrolled to the end: rows reused from the top show no video badge, and the next page follows.
		list.setSelection(8);
		ShadowLooper.idleMainLooper();
		list.setSelection(16);
		ShadowLooper.idleMainLooper();
		for (String row : shownRows(list))
			assertTrue(row, row.startsWith("Tip ") && row.contains("|false|"));
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The footer shows once while the page loads.
		assertEquals(1, list.getFooterViewsCount());
		assertTrue(waitUntil(() -> dataRows(list) > 20));
		settle(java.time.Duration.ofMillis(300));
		// The count is still 21 after 300 ms, so page 2 was added only once.
		assertEquals(21, dataRows(list));
		// Position 20, counted from zero, is the 21st row.
		assertEquals("Tip 21", ((TextView) list.getAdapter().getView(20, null, list).findViewById(R.id.info_title)).getText());

		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		// The first row is an app row, so it opens AppDetail with route code 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("107", detail.getStringExtra("AppIdx"));
		assertEquals(0, detail.getIntExtra("RouteCode", -1));
	}

	@Test
	public void rowsOpenByTheirType() {
		Info info = openInfoTab(startApp("45005"));
		ListView list = info.findViewById(R.id.infoList);
		assertTrue(waitUntil(() -> dataRows(list) == 20 && list.getChildCount() > 2));

		// An Html row opens its page in InfoDetail.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(InfoDetail.class.getName(), detail.getComponent().getClassName());
		String page = detail.getStringExtra("LoadURL");
		// The page URL is built on the read server address with the row's index, which is 2 here.
		assertTrue(page, page.startsWith(DeviceInfo.sReadServerAddr + "infodetail.jsp?") && page.contains("&infoidx=2"));

		// A web row with no app to show it: a toast.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(info.getString(R.string.IDS_GRC_POP_NO_DATA_AVAILABLE), ShadowToast.getTextOfLatestToast());
		// No activity can show the link, so nothing is started.
		assertNull(shadowOf(app).getNextStartedActivity());

		// With two browsers, the chooser lists them and opens the one picked.
		String video = "http://localhost:" + server.getPort() + "/page/video.html";
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(video));
		// Both packages answer the same view intent, so the link has two handlers.
		for (String pkg : new String[] { "org.example.browserb", "org.example.browsera" }) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = pkg;
			ri.activityInfo.name = pkg + ".Main";
			ri.activityInfo.applicationInfo = new ApplicationInfo();
			ri.activityInfo.applicationInfo.packageName = pkg;
			shadowOf(info.getPackageManager()).addResolveInfoForIntent(view, ri);
		}
		list.performItemClick(list.getChildAt(1), 1, 0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(info.getString(R.string.IDS_GRC_BUTTON_CONNECT), shadowOf(chooser).getTitle().toString());
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		// Item 0 opens browsera even though it was registered second, so the chooser does not keep
		// registration order.
		shadowOf(chooser).clickOnItem(0);
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(video, web.getDataString());
		assertEquals("org.example.browsera", web.getComponent().getPackageName());
	}

	@Test
	public void failedLoadShowsToast() {
		ManageTab tab = startApp("45005");
		// The server is stopped before the tab opens, so the first page request fails.
		server.stop();
		Info info = openInfoTab(tab);
		ListView list = info.findViewById(R.id.infoList);
		assertTrue(waitUntil(() -> ShadowToast.showedToast(info.getString(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN))));
		assertEquals(0, dataRows(list));
	}
}
