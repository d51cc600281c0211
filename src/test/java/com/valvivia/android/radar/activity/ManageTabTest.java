/*
 * Tests the tabbed main screen that Loading opens: which tabs appear for a given MCC/MNC, which
 * activity each tab hosts, what the options menu offers and does, signing in and out through SNS,
 * and the tablet title bar. Every test starts with openMainScreen, which stores agreed terms, sets
 * DeviceInfo.sMccMnc, runs Loading, and builds ManageTab from the very intent Loading started. The
 * options menu is rebuilt on each call to optionsMenu or select, so the visibility of its items
 * follows the tab shown at that moment. Outcomes are read from Robolectric's record of started
 * activities and sent broadcasts.
 */
package com.valvivia.android.radar.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.category.AppsCategoryList;
import com.valvivia.android.radar.activity.exclusive.Exclusive;
import com.valvivia.android.radar.activity.friend.FriendsList;
import com.valvivia.android.radar.activity.help.NoticeList;
import com.valvivia.android.radar.activity.info.Info;
import com.valvivia.android.radar.activity.picks.PicksList;
import com.valvivia.android.radar.activity.search.SearchList;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.SnsManager;

/** The main screen: its tabs, its options menu and the tablet's title bar. */
@SuppressWarnings("deprecation")
public class ManageTabTest extends StartTestCase {
	/**
	 * Resource qualifiers for a large landscape screen. With sScreenSize reset to 0 before each
	 * test, they make DeviceInfo.isTablet() true, as tabletHasHomeButtonAndSearchView asserts.
	 */
	private static final String TABLET = "w1280dp-h800dp-xlarge-land";

	/** Launches in the given country with the terms agreed, and opens the screen Loading opens. */
	private ManageTab openMainScreen(String mccmnc) {
		// Agreed a day ago with show_agree false, which TermsConditionsTest shows is enough for
		// Loading to go straight to ManageTab.
		agreed(DAY, false);
		// Must be set before launch(), because the tabs asserted later differ by this value: 26201
		// gives six tabs and 45005 gives five.
		DeviceInfo.sMccMnc = mccmnc;
		launch();
		// nextStarted empties the record afterwards, so later nextStarted calls in a test see only
		// activities started after this point.
		Intent main = nextStarted();
		assertEquals(ManageTab.class.getName(), className(main));
		// The activity is built from Loading's own intent, so it gets the same extras and flags
		// the device would pass.
		return picksLoaded(Robolectric.buildActivity(ManageTab.class, main).setup().get());
	}

	/**
	 * Reads each tab's R.id.tab_title text in widget order. A tab whose title is empty contributes
	 * "", as the tablet's sixth tab does.
	 */
	private static List<String> tabTitles(ManageTab tab) {
		List<String> titles = new ArrayList<String>();
		TabWidget tabs = tab.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText().toString());
		return titles;
	}

	/**
	 * Clicks the tab's own view, as a user would, so the tab widget's click handling runs.
	 */
	private static void showTab(ManageTab tab, int index) {
		tab.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
	}

	/** The options menu as the window builds it for the Menu key. */
	private static Menu optionsMenu(ManageTab tab) {
		// A PopupMenu supplies an empty Menu to fill. Creating and then preparing the panel
		// follows the window's order, so items that onPrepareOptionsMenu hides for the current tab
		// come out invisible.
		Menu menu = new PopupMenu(tab, tab.getWindow().getDecorView()).getMenu();
		tab.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		tab.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static void select(ManageTab tab, int itemId) {
		MenuItem item = optionsMenu(tab).findItem(itemId);
		// Fails if the item is hidden on the current tab, so a test cannot pick an action the user
		// could not see.
		assertTrue(item.isVisible());
		// Goes through the window callback, the path the Menu key takes, rather than calling
		// onOptionsItemSelected directly.
		tab.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	@Test
	public void tabsShowTheirOwnScreens() {
		ManageTab tab = openMainScreen("26201");
		assertEquals(asList("Picks", "Categories", "Games", "Friends", "Info", "Exclusive"), tabTitles(tab));
		Class<?>[] screens = { PicksList.class, AppsCategoryList.class, AppsCategoryList.class, FriendsList.class, Info.class,
				Exclusive.class };
		String[] types = { null, "normal", "game", null, null, null };
		// Clicks every tab index i, then checks that it hosts screens[i] with the extra Type equal
		// to types[i]. Categories and Games host the same AppsCategoryList class and differ only
		// by Type ("normal" against "game").
		for (int i = screens.length - 1; i >= 0; i--) {
			showTab(tab, i);
			Activity shown = tab.getCurrentActivity();
			assertEquals(screens[i], shown.getClass());
			assertEquals(types[i], shown.getIntent().getStringExtra("Type"));
			// The tab host must be showing the hosted activity's own decor view.
			assertSame(shown.getWindow().getDecorView(), tab.getTabHost().getCurrentView());
		}

		// A second launch with another MCC/MNC, which drops the Exclusive tab.
		tab = openMainScreen("45005");
		assertEquals(asList("Picks", "Categories", "Games", "Friends", "Info"), tabTitles(tab));
	}

	@Test
	public void optionsMenuSearchesRefreshesHelpsAndLogsIn() {
		ManageTab tab = openMainScreen("45005");
		Menu menu = optionsMenu(tab);
		// No SNS user is signed in, so the Logoff item is titled "Log in".
		assertEquals("Log in", menu.findItem(R.id.Logoff).getTitle().toString());

		select(tab, R.id.Search);
		Intent search = nextStarted();
		assertEquals(SearchList.class.getName(), className(search));
		// A search started from the menu carries an empty Keyword rather than no Keyword at all.
		assertEquals("", search.getStringExtra("Keyword"));

		select(tab, R.id.RefreshData);
		// getBroadcastIntents keeps every broadcast in the order it was sent, so the last one must
		// be the Picks refresh that the menu item sent.
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("com.valvivia.android.radar.PicksList.refresh", broadcasts.get(broadcasts.size() - 1).getAction());
		showTab(tab, ManageTab.TAB_INFO);
		// The menu is rebuilt after the switch to Info, and on that tab RefreshData is hidden.
		assertFalse(optionsMenu(tab).findItem(R.id.RefreshData).isVisible());

		select(tab, R.id.optionNotice);
		assertEquals(NoticeList.class.getName(), className(nextStarted()));

		// Logged out: the SNS flow starts with its own terms.
		select(tab, R.id.Logoff);
		// A start for a result is recorded on the starting activity, so it is read from the tab
		// activity and not from the application.
		IntentForResult login = nextForResult(tab);
		assertEquals(TermsConditionsForSNS.class.getName(), className(login.intent));
		assertEquals(4194305, login.requestCode);
	}

	/** Logged out from the menu on another tab: the friends list, loaded before, is to load again. */
	@Test
	public void logOutOnAnotherTabMarksTheFriendsListToLoadAgain() {
		// Resets the Facebook state and puts a newly constructed SnsManager into its static
		// mInstance field, so sign-in state from earlier tests cannot carry over.
		com.facebook.android.Facebook.reset();
		ReflectionHelpers.setStaticField(SnsManager.class, "mInstance", ReflectionHelpers.callConstructor(SnsManager.class));
		// SNS terms agreed; apps shown to friends, a choice kept when the same user signs in again.
		prefs.edit().putBoolean("sns_agree", true).putLong("sns_agree_date", System.currentTimeMillis())
				.putBoolean("show_sns_agree", false).putBoolean("checkOpenApps", true)
				.putString("prevUserSnsid", com.facebook.android.Facebook.userId).commit();
		ManageTab tab = openMainScreen("45005");
		// With sns_agree stored as true, "Log in" leads straight to signing in rather than to
		// TermsConditionsForSNS.
		select(tab, R.id.Logoff);
		assertTrue(waitUntil(() -> SnsManager.getInstance().isLogin()));
		showTab(tab, ManageTab.TAB_FRIEND);
		FriendsList friends = (FriendsList) tab.getCurrentActivity();
		// The friends list has to finish its first load, so the sign-out below has a loaded flag
		// to clear.
		assertTrue(waitUntil(friends::ismAlreadyLoaded));

		// Signing out from Picks means the friends list is not the current tab when its flag
		// changes.
		showTab(tab, ManageTab.TAB_PICKS);
		select(tab, R.id.Logoff);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> !SnsManager.getInstance().isLogin()));
		// The flag must drop on the same FriendsList instance captured earlier, not on a new one.
		assertTrue(waitUntil(() -> !friends.ismAlreadyLoaded()));
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletHasHomeButtonAndSearchView() {
		ManageTab tab = openMainScreen("45005");
		// Measured under the TABLET qualifiers, because unmeasuredScreen reset sScreenSize to 0.
		assertTrue(DeviceInfo.isTablet());
		// Even with 45005, which gives five tabs on a phone, a tablet has six, and the last one
		// has an empty title.
		assertEquals(asList("Picks", "Categories", "Games", "Friends", "Info", ""), tabTitles(tab));
		View home = tab.findViewById(R.id.btnHome);
		SearchView searchView = tab.findViewById(R.id.btnSearch);
		assertTrue(home.isShown());
		assertTrue(searchView.isShown());
		assertTrue(searchView.isIconified());

		showTab(tab, ManageTab.TAB_GAME);
		home.performClick();
		// The home button returns from Games to Picks.
		assertEquals(ManageTab.TAB_PICKS, tab.getTabHost().getCurrentTab());
	}
}
