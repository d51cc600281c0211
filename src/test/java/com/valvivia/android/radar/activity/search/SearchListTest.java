/*
 * Drives app search on phones and tablets. On a phone, openSearch takes the host's Search menu
 * item, builds the started SearchList with the host paused, and returns its keyword box. On a
 * tablet the box sits in the host, and results open in a hidden search tab of the host. The tests
 * cover results and their detail intents, the two-character minimum, an empty result, and paging
 * on scroll. The last test binds one price through three grid adapters directly.
 */
package com.valvivia.android.radar.activity.search;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.SearchView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.picks.BrowseTestCase;
import com.valvivia.android.radar.adapter.AppListAdapter;
import com.valvivia.android.radar.adapter.AppListAdapterForTab;
import com.valvivia.android.radar.adapter.SearchListAdapterForTab;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.vo.AppVo;

public class SearchListTest extends BrowseTestCase {
	private SearchList search;
	private GridView grid;

	/** ManageTab's Search menu item and the search screen it starts. */
	private SearchView openSearch() {
		tab(ManageTab.TAB_PICKS);
		shadowOf((Activity) host.get()).clickMenuItem(R.id.Search);
		Intent intent = nextStarted();
		assertEquals(SearchList.class.getName(), intent.getComponent().getClassName());
		host.pause();
		search = Robolectric.buildActivity(SearchList.class, intent).setup().get();
		grid = search.findViewById(R.id.appsGridView);
		return search.findViewById(R.id.txtKeyword);
	}

	private String tooShort() {
		// The message is formatted with the minimum length, 2.
		return String.format(app.getString(R.string.IDS_GRC_POP_ENTER_AT_LEAST_PD_CHARACTERS_TO_SEARCH), 2);
	}

	@Test
	public void aPhoneSearchFindsAppsAndOpensOne() {
		SearchView box = openSearch();
		box.setQuery("Toolsmith", true);
		assertTrue(waitUntil(() -> grid.getCount() == 3));
		assertEquals(asList("Battery Guard", "Flash Light", "File Keeper"), shown(grid, R.id.appTitle));

		// Position 1 is Flash Light, app 115, opened with the search route code.
		shadowOf(grid).performItemClick(1);
		Intent detail = nextStarted();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("115", detail.getStringExtra("AppIdx"));
		assertEquals(RouteCode.search, detail.getIntExtra("RouteCode", 0));

		search.findViewById(R.id.btn_back).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void aPhoneSearchNeedsTwoCharactersAndSaysWhenNothingIsFound() {
		SearchView box = openSearch();
		// " a " is refused as shorter than two characters, so the spaces are not counted.
		box.setQuery(" a ", true);
		assertEquals(tooShort(), ShadowToast.getTextOfLatestToast());
		box.setQuery("qq", true);
		assertTrue(waitUntil(() -> search.findViewById(R.id.NoResult).isShown()));
		assertFalse(grid.isShown());
		// One toast in all, from the short query. The empty result shows the NoResult view and
		// hides the grid instead.
		assertEquals(1, ShadowToast.shownToastCount());

		// Clearing the box and collapsing it closes the search screen.
		box.setQuery("", false);
		box.setIconified(true);
		assertTrue(search.isFinishing());
	}

	@Test
	public void aPhoneSearchPagesOnScroll() {
		openSearch().setQuery("jo", true);
		pagesOnScroll(grid, 22);
	}

	@Test
	public void aPhoneSearchPagesItsKeywordWhileAnotherIsTyped() {
		SearchView box = openSearch();
		box.setQuery("jo", true);
		assertTrue(waitUntil(() -> grid.getCount() == 20));
		// Searched again, and the grid dragged before the results arrive.
		box.setQuery("jo", true);
		dragUp(grid);
		assertTrue(waitUntil(() -> grid.getCount() == 20));
		// A new keyword typed without submitting must not change what the grid pages. Scrolling
		// still extends the "jo" results to 22.
		box.setQuery("Toolsmith", false);
		scrollToEnd(grid);
		assertTrue(waitUntil(() -> grid.getCount() == 22));
		assertTrue(grid.isShown());
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aTabletSearchPagesOnScroll() {
		tab(ManageTab.TAB_PICKS);
		SearchView box = host.get().findViewById(R.id.btnSearch);
		box.setIconified(false);
		box.setQuery("jo", true);
		// Tablet results are in the host's current activity, not in a separately started screen.
		pagesOnScroll(((Activity) host.get().getCurrentActivity()).findViewById(R.id.appsGridView), 22);
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aTabletSearchesInItsHiddenTabAndGoesBack() {
		tab(ManageTab.TAB_GAME);
		SearchView box = host.get().findViewById(R.id.btnSearch);
		box.setIconified(false);
		// Too short on a tablet: the toast shows, and the current tab stays Game.
		box.setQuery("x", true);
		assertEquals(tooShort(), ShadowToast.getTextOfLatestToast());
		assertEquals(ManageTab.TAB_GAME, host.get().getTabHost().getCurrentTab());

		// " Pixel " is accepted and switches to the hidden search tab. Back from the results
		// returns to the tab the search began in.
		box.setQuery(" Pixel ", true);
		assertEquals(ManageTab.HIDDEN_TAB_SEARCH, host.get().getTabHost().getCurrentTab());
		SearchListForTab results = (SearchListForTab) host.get().getCurrentActivity();
		GridView grid = results.findViewById(R.id.appsGridView);
		assertTrue(waitUntil(() -> grid.getCount() == 3));
		assertEquals(asList("Photo Share", "Pixel Invaders", "Retro Lens"), shown(grid, R.id.appTitle));
		shadowOf(grid).performItemClick(1);
		Intent detail = nextStarted();
		assertEquals("121", detail.getStringExtra("AppIdx"));
		assertEquals(RouteCode.search, detail.getIntExtra("RouteCode", 0));

		results.onBackPressed();
		assertEquals(ManageTab.TAB_GAME, host.get().getTabHost().getCurrentTab());
	}

	/** A price that is not a plain number, such as "1,500", is shown as received by the app grids. */
	@Test
	public void aPriceThatIsNotAPlainNumberIsShownAsReceived() {
		AppVo vo = new AppVo();
		vo.setTitle("Sheet Pro");
		vo.setIcon("img/icons/109.png");
		vo.setPrice_unit("KRW");
		vo.setPrice("1,500");
		ArrayList<AppVo> items = new ArrayList<AppVo>(asList(vo));
		// Each adapter must join the unit and the unchanged price text with a space: "KRW" and
		// "1,500" give "KRW 1,500".
		for (ArrayAdapter<AppVo> adapter : asList(new SearchListAdapterForTab(app, R.layout.tab_search_apps_list_item, items),
				new AppListAdapter(app, R.layout.apps_list_item, items, RouteCode.search),
				new AppListAdapterForTab(app, R.layout.tab_apps_list_item, items))) {
			View cell = adapter.getView(0, null, null);
			assertEquals("KRW 1,500", text(cell, R.id.app_price));
		}
	}
}
