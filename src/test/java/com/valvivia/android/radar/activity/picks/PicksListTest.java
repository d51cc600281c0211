/*
 * Exercises the picks tab against the stub server from BrowseTestCase. showPicks waits until the
 * list holds the banner row and two pick rows, row scrolls a position into view, and cells and
 * hover reach into a row's horizontal grid of items. The tests check what the rows show and what a
 * tapped item starts. They check how a like made on the server or in the detail screen reaches the
 * list, through refresh or on return, and how a tablet lays items out. The last test feeds the
 * pick parser a literal XML document directly.
 */
package com.valvivia.android.radar.activity.picks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.InputSource;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.common.InfoDetail;
import com.valvivia.android.radar.customview.HorizontalGridView;
import com.valvivia.android.radar.adapter.PickListAdapter;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.xml.PickListSAXHandler;

public class PicksListTest extends BrowseTestCase {
	/**
	 * Set by showPicks and read by row, so showPicks must run before any row lookup.
	 */
	private ListView list;

	private void showPicks() {
		PicksList picks = tab(ManageTab.TAB_PICKS);
		list = picks.findViewById(R.id.picksList);
		// Row 0 is the banner, then the two picks of the stub.
		assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
	}

	/** The row at position, scrolled into view. */
	private View row(int position) {
		// Selecting the position scrolls it on screen, and idling the main looper lets that layout
		// pass run before the children are read.
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		// ListView children are indexed from the first visible position, so position 2 with
		// position 1 first visible is child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static ViewGroup cells(View row) {
		// Item cells are the children of the HorizontalGridView's first child, so getChildAt(i) on
		// the result is item i of that pick.
		return (ViewGroup) ((HorizontalGridView) row.findViewById(R.id.PickListView)).getChildAt(0);
	}

	/** The preview an item shows on hover: title, developer, price and like count. */
	private static String hover(View row, int item) {
		// The preview is kept as the tag of each item's layout, and the tests match its end to
		// read the like count.
		return (String) cells(row).getChildAt(item).findViewById(R.id.item_layout).getTag();
	}

	@Test
	public void picksShowWithTheirStylesAndAnItemOpensItsApp() {
		showPicks();
		View first = row(1);
		TextView title = first.findViewById(R.id.txtPicksTitle);
		assertEquals(app.getString(R.string.IDS_GRC_BODY_RECOMMENDED), title.getText().toString());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		assertEquals("Hand-picked apps for you", text(first, R.id.pick_description));
		assertEquals(View.VISIBLE, first.findViewById(R.id.pick_icon).getVisibility());
		// Ten items for the first pick and six for the second, the counts expected from the stub's
		// two picks.
		assertEquals(10, cells(first).getChildCount());
		assertEquals("Chat Circle", text(cells(first).getChildAt(0), R.id.item_title));
		View second = row(2);
		assertEquals(app.getString(R.string.IDS_GRC_BODY_STUDENTS), text(second, R.id.txtPicksTitle));
		assertEquals(View.GONE, second.findViewById(R.id.pick_icon).getVisibility());
		assertEquals(6, cells(second).getChildCount());

		// Item 0 of the first pick is app 110. Its detail intent carries pick index 1 and the
		// picks route code, and the server must count one PickItem click for pick 1.
		cells(row(1)).getChildAt(0).performClick();
		Intent detail = nextStarted();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("110", detail.getStringExtra("AppIdx"));
		assertEquals("1", detail.getStringExtra("PickIdx"));
		assertEquals(RouteCode.picks, detail.getIntExtra("RouteCode", 0));
		assertTrue(waitUntil(() -> server.getClickCount("PickItem", "1") == 1));
	}

	@Test
	public void refreshReloadsPastTheCache() throws Exception {
		showPicks();
		// 150 is the count first loaded. After the like is made on the server, pausing, resuming
		// and a settled second still show 150, so a resume alone does not reload past the cache.
		assertTrue(hover(row(1), 0).endsWith("Like : 150"));
		likeElsewhere("110");
		host.pause().resume();
		settle(java.time.Duration.ofSeconds(1));
		assertTrue(hover(row(1), 0).endsWith("Like : 150"));

		// Only the Refresh menu item reloads, bringing the count to 151.
		shadowOf((android.app.Activity) host.get()).clickMenuItem(R.id.RefreshData);
		assertTrue(waitUntil(() -> hover(row(1), 0).endsWith("Like : 151")));
	}

	@Test
	public void aRefreshDuringABannerLoadShowsTheReloadedPicks() throws Exception {
		showPicks();
		likeElsewhere("110");
		// The second refresh is issued right after the first, before it can finish. The list must
		// still end with the reloaded count and with the progress layout hidden.
		shadowOf((android.app.Activity) host.get()).clickMenuItem(R.id.RefreshData);
		shadowOf((android.app.Activity) host.get()).clickMenuItem(R.id.RefreshData);
		assertTrue(waitUntil(() -> hover(row(1), 0).endsWith("Like : 151")));
		PicksList picks = tab(ManageTab.TAB_PICKS);
		assertTrue(waitUntil(() -> picks.findViewById(R.id.ProgressLayout).getVisibility() == View.GONE));
	}

	@Test
	public void aLikeMadeInTheDetailShowsOnReturn() {
		showPicks();
		cells(row(1)).getChildAt(0).performClick();
		// The host is paused as it would be behind the detail screen, and AppDetail is built from
		// the intent the tap started.
		host.pause();
		AppDetail detail = Robolectric.buildActivity(AppDetail.class, nextStarted()).setup().get();
		TextView likes = detail.findViewById(R.id.like_count);
		assertTrue(waitUntil(() -> "150".equals(likes.getText().toString())));
		detail.findViewById(R.id.btn_like).performClick();
		assertTrue(waitUntil(() -> "151".equals(likes.getText().toString())));
		detail.finish();
		// Resuming the host must bring the like made in the detail into the pick's preview without
		// any refresh.
		host.resume();
		assertTrue(waitUntil(() -> hover(row(1), 0).endsWith("Like : 151")));
	}

	@Test
	public void infoItemsOpenTheirPageAndWebItemsTheChooser() {
		String page = "http://localhost:" + server.getPort() + "/page/event.html";
		// Registers two ACTION_VIEW handlers for the event page so the chooser has two entries.
		// substring(12) drops "org.example.", leaving the labels "reader" and "browser".
		for (String pkg : new String[] { "org.example.reader", "org.example.browser" }) {
			ResolveInfo handler = new ResolveInfo();
			handler.activityInfo = new ActivityInfo();
			handler.activityInfo.packageName = pkg;
			handler.activityInfo.name = pkg + ".View";
			handler.activityInfo.applicationInfo = new ApplicationInfo();
			handler.activityInfo.applicationInfo.packageName = pkg;
			handler.activityInfo.applicationInfo.nonLocalizedLabel = pkg.substring(12);
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_VIEW, Uri.parse(page)), handler);
		}
		showPicks();
		// Item 2 is an info item. It opens InfoDetail on an infodetail.jsp address ending in its
		// info index, 1.
		cells(row(1)).getChildAt(2).performClick();
		Intent info = nextStarted();
		assertEquals(InfoDetail.class.getName(), info.getComponent().getClassName());
		assertTrue(info.getStringExtra("LoadURL").contains("infodetail.jsp?") && info.getStringExtra("LoadURL").endsWith("&infoidx=1"));

		// Item 6 is a web item. It shows a chooser titled with the connect string and listing both
		// handlers, and entry 0 is expected to start the browser's package.
		cells(row(1)).getChildAt(6).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.IDS_GRC_BUTTON_CONNECT), shadowOf(chooser).getTitle().toString());
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(0);
		Intent web = nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(page, web.getDataString());
		assertEquals("org.example.browser", web.getComponent().getPackageName());
		// The info tap and the web tap are both counted, hence two PickItem clicks for pick 1.
		assertTrue(waitUntil(() -> server.getClickCount("PickItem", "1") == 2));
	}

	@Test
	@Config(qualifiers = "w800dp-h1232dp-xlarge-port-mdpi")
	public void aTabletInPortraitLaysLongPicksOutInTwoRows() {
		showPicks();
		ViewGroup longPick = cells(row(1)), shortPick = cells(row(2));
		// On this 800 dp portrait tablet the ten-item pick stacks item 1 directly under item 0 in
		// the same column. The six-item pick keeps item 1 beside item 0 in one row.
		assertEquals(0, longPick.getChildAt(0).getTop());
		assertEquals(longPick.getChildAt(0).getBottom(), longPick.getChildAt(1).getTop());
		assertEquals(longPick.getChildAt(0).getLeft(), longPick.getChildAt(1).getLeft());
		assertEquals(0, shortPick.getChildAt(1).getTop());
		assertEquals(shortPick.getChildAt(0).getRight(), shortPick.getChildAt(1).getLeft());
	}

	/** A row still loading a pick's backgrounds and reused for a pick without any keeps the default ones. */
	@Test
	public void aRowReusedForAPickWithoutBackgroundsKeepsTheDefaults() {
		showPicks();
		PickListAdapter adapter = (PickListAdapter) list.getAdapter();
		// Pick images come from R.string.file_root, the start command's server; here from this test's.
		ReflectionHelpers.setField(adapter, "mFileRoot", DeviceInfo.sImgRootServerAddr);
		// Clearing the memory cache makes the first bind start a fresh image load, still running
		// when the row is reused.
		CacheManager.getInstance(app).clearMemoryCache();
		// The same view is bound to position 1 and then reused for position 2, a pick with no
		// backgrounds. Once the load settles, both layouts must keep their default drawables.
		View row = adapter.getView(1, null, list);
		adapter.getView(2, row, list);
		settle(java.time.Duration.ofSeconds(1));
		assertEquals(R.drawable.pick_title_bg, shadowOf(row.findViewById(R.id.pick_title_layout).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.pick_bg_plain, shadowOf(row.findViewById(R.id.pick_row_content).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aPickItemsLinkAddressIsItsIndex() throws Exception {
		PickListSAXHandler parser = new PickListSAXHandler();
		// The item's link URL equals its index, and the parsed app's getIdx must give that value,
		// 101.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
				"<pick_list><pick_info><pick_idx>1</pick_idx><pick_item_list background=\"\" font_color=\"#000000\">"
						+ "<item type=\"app\"><item_idx>101</item_idx><item_linkurl>101</item_linkurl></item>"
						+ "</pick_item_list></pick_info></pick_list>")), parser);
		assertEquals("101", parser.getParsedList().get(0).getAppList().get(0).getIdx());
	}
}
