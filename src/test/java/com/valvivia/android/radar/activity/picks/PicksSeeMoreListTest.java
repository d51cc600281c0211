/*
 * Checks the See More screen of a pick. openMore taps More on the first pick row, builds
 * PicksSeeMoreList from the started intent with the host paused, and waits for a first page of 20
 * apps. The tests then page to 22 apps by scrolling, reload like counts through the Refresh menu
 * or the tablet's option popup, and drag the grid while a refresh loads.
 */
package com.valvivia.android.radar.activity.picks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.ManageTab;

public class PicksSeeMoreListTest extends BrowseTestCase {
	private PicksSeeMoreList seeMore;
	private GridView grid;

	/** Taps More on the first pick and opens the screen it asks for. */
	private void openMore() {
		PicksList picks = tab(ManageTab.TAB_PICKS);
		ListView list = picks.findViewById(R.id.picksList);
		// More than one child means a pick row is laid out: child 0 is the banner and child 1 the
		// first pick.
		assertTrue(waitUntil(() -> list.getChildCount() > 1));
		list.getChildAt(1).findViewById(R.id.btnSeeMore).performClick();
		Intent intent = nextStarted();
		assertEquals(PicksSeeMoreList.class.getName(), intent.getComponent().getClassName());
		host.pause();
		seeMore = Robolectric.buildActivity(PicksSeeMoreList.class, intent).setup().get();
		grid = seeMore.findViewById(R.id.appsGridView);
		assertTrue(waitUntil(() -> grid.getCount() == 20));
	}

	@Test
	public void morePagesThroughThePickAndRefreshesPastTheCache() throws Exception {
		openMore();
		assertEquals(app.getString(R.string.IDS_GRC_BODY_RECOMMENDED), text(seeMore.getWindow().getDecorView(), R.id.txt_page_title));
		assertEquals("Chat Circle", first(grid, R.id.appTitle));
		scrollToEnd(grid);
		// Scrolling to the end fetches the next page, taking the grid from 20 to 22 apps, the last
		// being Sheet Pro.
		assertTrue(waitUntil(() -> grid.getCount() == 22));
		assertEquals("Sheet Pro", shown(grid, R.id.appTitle).get(21));

		assertEquals("150", first(grid, R.id.app_like));
		likeElsewhere("110");
		shadowOf(seeMore).clickMenuItem(R.id.RefreshData);
		assertTrue(waitUntil(() -> "151".equals(first(grid, R.id.app_like))));
		// A refresh starts again from the first page, so the grid is back to 20 apps.
		assertEquals(20, grid.getCount());
	}

	@Test
	public void aGridDraggedWhileARefreshLoadsShowsNoAppGone() {
		openMore();
		shadowOf(seeMore).clickMenuItem(R.id.RefreshData);
		// Dragging up while the reload runs must leave the full first page, Chat Circle first.
		dragUp(grid);
		assertTrue(waitUntil(() -> grid.getCount() == 20));
		assertEquals("Chat Circle", first(grid, R.id.appTitle));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aTabletRefreshesFromItsOptionPopup() throws Exception {
		openMore();
		View reload = seeMore.findViewById(R.id.btn_reload);
		assertTrue(reload.isShown());
		likeElsewhere("110");
		reload.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		assertTrue(menu.findItem(R.id.RefreshData).isVisible());
		// Of these three items the popup shows only Refresh; notice and log-off stay hidden.
		assertFalse(menu.findItem(R.id.optionNotice).isVisible() || menu.findItem(R.id.Logoff).isVisible());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.RefreshData));
		assertTrue(waitUntil(() -> "151".equals(first(grid, R.id.app_like))));
	}
}
