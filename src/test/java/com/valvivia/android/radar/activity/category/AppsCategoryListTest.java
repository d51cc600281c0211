/*
 * Tests the Categories and Games tabs. On a phone, the tab's AppsCategoryList shows categories,
 * and tapping one starts AppsList for it, where sort and free or paid choices go to the server and
 * carry over to later lists. On a tablet, the same AppsCategoryList shows the categories beside a
 * header and an app grid for the chosen one. tab(), shown(), text(), settle(), pagesOnScroll() and
 * host are inherited from BrowseTestCase, and tab() yields the AppsCategoryList of the given tab.
 * Tests also cover paging on scroll, refreshing, a type with no categories, an empty banner answer
 * and the category parser.
 */
package com.valvivia.android.radar.activity.category;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xml.sax.InputSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.common.AppsList;
import com.valvivia.android.radar.activity.picks.BrowseTestCase;
import com.valvivia.android.radar.manager.CachingData;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.manager.ProtocolCachingManager;
import com.valvivia.android.radar.util.RouteCode;
import com.valvivia.android.radar.xml.CategoryListSAXHandler;

/** Categories and Games on a phone: the category list, then AppsList of the category tapped. */
public class AppsCategoryListTest extends BrowseTestCase {
	/**
	 * The AppsList from the latest showApps, read by the phone tests.
	 */
	private AppsList apps;
	/**
	 * The app grid of that AppsList.
	 */
	private GridView grid;

	/** The category list of a tab, loaded. */
	private ListView categoryList(int tab) {
		ListView list = tab(tab).findViewById(R.id.appsCategoryList);
		// The categories load asynchronously. The list is ready once its adapter holds all six,
		// "All" included.
		assertTrue(waitUntil(() -> list.getAdapter() != null && list.getCount() == 6));
		return list;
	}

	/** Taps a category of the tab and returns the intent the list asks for. */
	private Intent openCategory(int tab, int position) {
		// Runs the list's item-click listener. The AppsList intent it starts is returned, and the
		// record is then emptied.
		shadowOf(categoryList(tab)).performItemClick(position);
		return nextStarted();
	}

	private void showApps(Intent intent) {
		// Built from the intent the list sent, so AppsList gets its Type and RouteCode extras.
		apps = Robolectric.buildActivity(AppsList.class, intent).setup().get();
		grid = apps.findViewById(R.id.appsGridView);
		// Waits only for the first apps, not for every page.
		assertTrue(waitUntil(() -> grid.getCount() > 0));
	}

	@Test
	public void aCategoryOpensItsAppsAndAnAppItsDetail() {
		ListView list = categoryList(ManageTab.TAB_CATEGORY);
		assertEquals(asList("All", "Camera and image", "Fun", "Productivity", "Social network", "Utilities"),
				shown(list, R.id.categoryTitle));
		// A fresh row view for position 1 ("Camera and image"). Its icon must come from
		// category_icon_2.
		ImageView icon = list.getAdapter().getView(1, null, list).findViewById(R.id.categoryImage);
		assertEquals(R.drawable.category_icon_2, shadowOf(icon.getDrawable()).getCreatedFromResId());

		Intent intent = openCategory(ManageTab.TAB_CATEGORY, 1);
		assertEquals(AppsList.class.getName(), intent.getComponent().getClassName());
		showApps(intent);
		assertEquals("Camera and image", text(apps.getWindow().getDecorView(), R.id.txt_page_title));
		// Stored default sort (popularity) and free apps only.
		assertEquals(asList("Photo Editor", "Retro Lens"), shown(grid, R.id.appTitle));

		shadowOf(grid).performItemClick(1);
		Intent detail = nextStarted();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		// The tapped app's idx, its category idx and the category route code travel as extras.
		// "Retro Lens" is 103 in category 2.
		assertEquals("103", detail.getStringExtra("AppIdx"));
		assertEquals("2", detail.getStringExtra("CategoryIdx"));
		assertEquals(RouteCode.category, detail.getIntExtra("RouteCode", 0));
	}

	@Test
	public void sortAndPriceChoicesReachTheServerAndAreKept() {
		// Position 0 of the Games tab. Its intent carries Type "game" and the game route code,
		// unlike the Categories tab.
		Intent intent = openCategory(ManageTab.TAB_GAME, 0);
		assertEquals("game", intent.getStringExtra("Type"));
		assertEquals(RouteCode.game, intent.getIntExtra("RouteCode", 0));
		showApps(intent);
		assertEquals(asList("Dungeon Blade", "Turbo Drift", "Block Bounce", "Mind Tiles"), shown(grid, R.id.appTitle));

		shadowOf(apps).clickMenuItem(R.id.SortBy);
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(asList(app.getString(R.string.IDS_GRC_BODY_ACTIVATION), app.getString(R.string.IDS_GRC_BUTTON_INSTALLED),
				app.getString(R.string.IDS_GRC_BODY_POPULARITY), app.getString(R.string.IDS_GRC_BODY_RELEASE_DATE)),
				asList(sort.getListView().getItemAtPosition(0).toString(), sort.getListView().getItemAtPosition(1).toString(),
						sort.getListView().getItemAtPosition(2).toString(), sort.getListView().getItemAtPosition(3).toString()));
		// Position 2 (popularity) is checked, which is the stored default.
		assertEquals(2, sort.getListView().getCheckedItemPosition());
		// Picking release date (item 3) reorders the grid, with Mind Tiles moving to the front.
		shadowOf(sort).clickOnItem(3);
		assertTrue(waitUntil(() -> asList("Mind Tiles", "Dungeon Blade", "Turbo Drift", "Block Bounce").equals(shown(grid, R.id.appTitle))));

		// The Paid button switches to paid apps. Its label then reads the free label, so the next
		// click switches back.
		apps.findViewById(R.id.btnPaid).performClick();
		assertTrue(waitUntil(() -> asList("Goal Rush", "Star Raider", "Pixel Invaders", "Word Maze").equals(shown(grid, R.id.appTitle))));
		// Each paid price is shown with its currency unit and the server's formatting.
		assertEquals(asList("USD 0.99", "USD 2.99", "USD 0.99", "KRW 1,500"), shown(grid, R.id.app_price));
		assertEquals(app.getString(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY), text(apps.getWindow().getDecorView(), R.id.btnPaid));

		// The next visit of a games list starts with both choices.
		showApps(intent);
		assertEquals(asList("Goal Rush", "Star Raider", "Pixel Invaders", "Word Maze"), shown(grid, R.id.appTitle));
	}

	@Test
	public void anAppListPagesOnScrollUpToItsTotal() {
		showApps(openCategory(ManageTab.TAB_CATEGORY, 2));
		// The "Fun" category (position 2) pages in more apps on scroll until its total of 23 is
		// shown. The 23rd (index 22) is Concert Tickets.
		pagesOnScroll(grid, 23);
		assertEquals("Concert Tickets", shown(grid, R.id.appTitle).get(22));
	}

	@Test
	public void aPhoneIgnoresTheTabletsRefresh() {
		ListView list = categoryList(ManageTab.TAB_CATEGORY);
		// The tablet's refresh action sent on a phone leaves the list unchanged: still six after
		// 300 ms.
		app.sendBroadcast(new Intent("com.valvivia.android.radar.AppsCategoryList.refresh"));
		settle(Duration.ofMillis(300));
		assertEquals(6, list.getCount());
	}

	/** A type the server has no categories for shows the empty view on a phone and on a tablet. */
	@Test
	public void aTypeWithoutCategoriesShowsNoData() {
		noCategories();
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aTabletTypeWithoutCategoriesShowsNoData() {
		noCategories();
	}

	private void noCategories() {
		tab(ManageTab.TAB_PICKS);
		// Built directly with Type "none", for which the server has no categories. The empty view
		// must show and the progress view must be gone.
		Activity list = Robolectric.buildActivity(AppsCategoryList.class,
				new Intent(app, AppsCategoryList.class).putExtra("Type", "none")).setup().get();
		assertTrue(waitUntil(() -> list.findViewById(R.id.NoResult).isShown()));
		assertFalse(list.findViewById(R.id.ProgressLayout).isShown());
	}

	// ---- tablets: categories beside the apps of the one chosen ----

	private AppsCategoryList categories;
	/**
	 * The tablet's app grid beside the categories.
	 */
	private GridView appGrid;
	/**
	 * The tablet header above the grid, holding the category title, banners and the Paid and sort
	 * buttons.
	 */
	private View header;

	private void showTabletTab(int tab) {
		// On a tablet the tab's AppsCategoryList holds the grid and header itself. It is ready
		// once the grid has apps and is visible.
		categories = tab(tab);
		appGrid = categories.findViewById(R.id.appsListView);
		header = categories.findViewById(R.id.AppListHeader);
		assertTrue(waitUntil(() -> appGrid.getCount() > 0 && appGrid.isShown()));
	}

	/**
	 * True only once the banner's background is a bitmap not made from default_banner. It is false
	 * while no bitmap is set or the default is still shown.
	 */
	private static boolean fromServer(View banner) {
		Drawable d = banner.getBackground();
		return d instanceof BitmapDrawable
				&& shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromResId() != R.drawable.default_banner;
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aTabletShowsTheAppsOfTheCategoryChosenUnderItsHeader() {
		showTabletTab(ManageTab.TAB_CATEGORY);
		ListView list = categories.findViewById(R.id.appsCategoryList);
		assertEquals(6, list.getCount());
		assertEquals("All", text(header, R.id.categoryTitle));
		assertTrue(waitUntil(() -> fromServer(header.findViewById(R.id.banner1)) && fromServer(header.findViewById(R.id.banner2))));
		// The tablet opens on "All", so its first eleven apps span every category.
		assertEquals(asList("Chat Circle", "Weather Now", "Photo Editor", "Battery Guard", "Photo Share", "Movie Night",
				"Task Pad", "Flash Light", "Retro Lens", "Quick Notes", "Friend Map"), shown(appGrid, R.id.appTitle).subList(0, 11));

		// Position 4, "Social network", narrows the grid to its three apps, retitles the header
		// and marks that row selected.
		shadowOf(list).performItemClick(4);
		assertTrue(waitUntil(() -> asList("Chat Circle", "Photo Share", "Friend Map").equals(shown(appGrid, R.id.appTitle))));
		assertEquals("Social network", text(header, R.id.categoryTitle));
		assertTrue(list.getAdapter().getView(4, null, list).findViewById(R.id.categoryTitle).isSelected());

		shadowOf(appGrid).performItemClick(1);
		Intent detail = nextStarted();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		// "Photo Share", the second app of category 5, opens with idx 112 and the category route
		// code.
		assertEquals("112", detail.getStringExtra("AppIdx"));
		assertEquals("5", detail.getStringExtra("CategoryIdx"));
		assertEquals(RouteCode.category, detail.getIntExtra("RouteCode", 0));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aTabletShowsItsAppsWhenTheBannerRequestBringsNothing() throws Exception {
		tab(ManageTab.TAB_PICKS);
		// The banner request answered with an empty body, as the app keeps it.
		ProtocolCachingManager.getInstance().putData(OpenApiHelper.getInstance().getGetTypeBannerListUrl("1"),
				ReflectionHelpers.callConstructor(CachingData.class, ClassParameter.from(String.class, ""),
						ClassParameter.from(long.class, System.currentTimeMillis())));
		showTabletTab(ManageTab.TAB_CATEGORY);
		assertFalse(categories.findViewById(R.id.ProgressLayout).isShown());
		assertEquals(6, ((ListView) categories.findViewById(R.id.appsCategoryList)).getCount());
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aTabletGridPagesOnScrollUpToItsTotal() {
		showTabletTab(ManageTab.TAB_CATEGORY);
		// The tablet's "All" grid pages up to 33 apps, against 23 for the phone's Fun list. Its
		// last app is again Concert Tickets.
		pagesOnScroll(appGrid, 33);
		assertEquals("Concert Tickets", shown(appGrid, R.id.appTitle).get(32));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aTabletHeaderFiltersAndSortsAndKeepsTheChoice() {
		showTabletTab(ManageTab.TAB_GAME);
		assertEquals(asList("Dungeon Blade", "Turbo Drift", "Block Bounce", "Mind Tiles"), shown(appGrid, R.id.appTitle));
		header.findViewById(R.id.btnPaid).performClick();
		// Paid apps in the stored default order put Star Raider first. After release date is
		// chosen, Goal Rush comes first, as on the phone.
		assertTrue(waitUntil(() -> asList("Star Raider", "Pixel Invaders", "Goal Rush", "Word Maze").equals(shown(appGrid, R.id.appTitle))));
		assertEquals(app.getString(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY), text(header, R.id.btnPaid));

		header.findViewById(R.id.btnSort).performClick();
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.IDS_GRC_BODY_RELEASE_DATE), sort.getListView().getItemAtPosition(3).toString());
		shadowOf(sort).clickOnItem(3);
		assertTrue(waitUntil(() -> asList("Goal Rush", "Star Raider", "Pixel Invaders", "Word Maze").equals(shown(appGrid, R.id.appTitle))));

		// The next start of the app shows the games the same way.
		host = null;
		showTabletTab(ManageTab.TAB_GAME);
		assertEquals(asList("Goal Rush", "Star Raider", "Pixel Invaders", "Word Maze"), shown(appGrid, R.id.appTitle));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void aTabletRefreshReloadsPastTheCache() throws Exception {
		showTabletTab(ManageTab.TAB_CATEGORY);
		// The first app shows 150 likes. likeElsewhere("110") raises the count behind the cached
		// list, so only a refresh that bypasses the cache shows 151.
		assertEquals("150", first(appGrid, R.id.app_like));
		likeElsewhere("110");
		shadowOf((Activity) host.get()).clickMenuItem(R.id.RefreshData);
		assertTrue(waitUntil(() -> "151".equals(first(appGrid, R.id.app_like))));
	}

	@Test
	public void categoryIdAndTitleAreReadUnderTheNamesTheParserResets() throws Exception {
		// The parser must read the values of category_id and category_title into the matching
		// getters.
		CategoryListSAXHandler parser = new CategoryListSAXHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
				"<category_list><category><category_id>2</category_id><category_title>Photo</category_title></category></category_list>")), parser);
		assertEquals("2", parser.getParsedList().get(0).getCategory_id());
		assertEquals("Photo", parser.getParsedList().get(0).getCategory_title());
	}
}
