/*
 * Tests the friends tab of ManageTab against the stub server, on phone and tablet layouts.
 * FriendsList puts a MyInfo header, with the user's name and two switches, at the head of a paged
 * friend list. Friends are fetched only once apps are shared, and each switch is saved to the
 * "settings" preferences only after the server accepts it. The tests also cover a reload followed
 * by a failed page, an app opened from a friend's row or more screen, and a sign-in made on
 * another tab. The static helpers count and draw rows net of the header and footer.
 */
package com.valvivia.android.radar.activity.friend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.common.DetailTestCase;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.manager.SnsManager;
import com.valvivia.android.radar.vo.ItemVo;

/** The friends tab of ManageTab. */
public class FriendsListTest extends DetailTestCase {
	static final String TABLET = "xlarge-land";
	@Test
	public void friendsTabPhone() {
		friendsTab();
	}

	@Test
	@Config(qualifiers = TABLET)
	public void friendsTabTablet() {
		friendsTab();
	}

	/** My info and switches, the friends' shared apps in pages, an app's detail, Refresh. */
	private void friendsTab() {
		FriendsList f = signedInWithTwentyFriends();
		ListView list = (ListView) f.findViewById(R.id.friend_list);
		MyInfo me = myInfo(f);
		assertEquals("Test User", text(me, R.id.txtName));
		// Apps are not shared yet: no friends are fetched and the guide shows.
		assertTrue(shown(me.findViewById(R.id.txtDefaultFriend)));
		assertEquals(0, rows(list));

		me.findViewById(R.id.checkOpenApps).performClick();
		assertTrue(waitUntil(() -> rows(list) == 20));
		assertEquals("0", server.getUser(userId()).shareYn);
		assertTrue(prefs().getBoolean("checkOpenApps", false));
		// 23 counts the stub's three friends plus the twenty seeded, while only the first page of
		// 20 is drawn.
		assertEquals("(23)", text(me, R.id.friendCount));
		assertFalse(shown(me.findViewById(R.id.txtDefaultFriend)));
		View alice = row(list, 0);
		assertEquals("Alice Kim", text(alice, R.id.friendName));
		// The gallery's first child is the strip of app cells; four of this friend's apps are
		// drawn.
		ViewGroup aliceApps = (ViewGroup) ((ViewGroup) alice.findViewById(R.id.app_gallery)).getChildAt(0);
		assertEquals(4, aliceApps.getChildCount());
		assertEquals("Photo Editor", text(aliceApps.getChildAt(0), R.id.app_title));
		assertEquals(string(R.string.IDS_GRC_BODY_ANONYMOUS), text(row(list, 1), R.id.friendName));
		// Chen Wei keeps his apps to himself.
		assertEquals(0, row(list, 2).findViewById(R.id.app_gallery).getLayoutParams().height);
		scrollToEnd(list);
		assertTrue(waitUntil(() -> rows(list) == 23));

		me.findViewById(R.id.checkHideName).performClick();
		assertTrue(waitUntil(() -> "1".equals(server.getUser(userId()).anonymous)));
		assertTrue(waitUntil(() -> string(R.string.IDS_GRC_BODY_ANONYMOUS).equals(text(me, R.id.txtName))));
		assertTrue(prefs().getBoolean("checkHideName", false));

		aliceApps.getChildAt(0).performClick();
		Intent detail = shadowOf(app).getNextStartedActivity();
		// The detail is started with route code 5 when opened from a friend's row.
		assertEquals(5, detail.getIntExtra("RouteCode", 0));
		AppDetail d = Robolectric.buildActivity(AppDetail.class, detail).setup().get();
		assertTrue(waitUntil(() -> "Photo Editor".equals(text(d, R.id.app_title))));

		// With 21 seeded the count becomes 24, and Refresh reloads the list from its first page of
		// 20.
		friendsWithApp(21, "com.example.taskpad"); // one more than before
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.RefreshData));
		assertTrue(waitUntil(() -> "(24)".equals(text(me, R.id.friendCount)) && rows(list) == 20));
	}

	/** Signed in, 20 friends who have an app, and the friends tab open with my info at its head. */
	private FriendsList signedInWithTwentyFriends() {
		signIn();
		friendsWithApp(20, "com.example.taskpad");
		FriendsList f = openFriendsTab();
		ListView list = (ListView) f.findViewById(R.id.friend_list);
		// The MyInfo header is attached later; waiting for it keeps callers from finding no
		// switches.
		assertTrue(waitUntil(() -> list.getHeaderViewsCount() == 1));
		return f;
	}

	/** A list shown again while the next page's footer is attached, then a next page that fails: every friend still comes. */
	@Test
	public void aReloadAndAFailedPageLoseNoFriend() {
		FriendsList f = signedInWithTwentyFriends();
		ListView list = (ListView) f.findViewById(R.id.friend_list);
		MyInfo me = myInfo(f);
		me.findViewById(R.id.checkOpenApps).performClick();
		assertTrue(waitUntil(() -> rows(list) == 20));
		friendsWithApp(21, "com.example.taskpad");
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.RefreshData));
		assertTrue(waitUntil(() -> "(24)".equals(text(me, R.id.friendCount)) && rows(list) == 20));
		// The footer from before is still attached after the reload, which is the state in which a
		// next page is asked for.
		assertEquals(1, list.getFooterViewsCount());

		// This local name hides the server field within the method; it keeps the read address so
		// it can be restored.
		String server = DeviceInfo.sReadServerAddr;
		// Appending a path sends the next page request to an address the stub does not serve, so
		// that page fails.
		DeviceInfo.sReadServerAddr += "missing/";
		scrollToEnd(list);
		assertTrue(waitUntil(() -> string(R.string.IDS_GRC_POP_FAILED_TO_LOAD_FRIENDS_LIST_TRY_LATER).equals(latestToast())));
		DeviceInfo.sReadServerAddr = server;
		scrollToEnd(list);
		// The retry brings all 24, so the failed page was neither skipped nor counted as loaded.
		assertTrue(waitUntil(() -> rows(list) == 24));
	}

	/** A friend's more screen opens the app tapped. */
	@Test
	public void aFriendsMoreScreenOpensTheAppTapped() {
		ItemVo item = new ItemVo();
		item.setTitle("Photo Editor");
		item.setLinkurl("103");
		Intent intent = new Intent(app, FriendSeeMore.class).putExtra("name", "Alice Kim").putExtra("anonymous", "1")
				.putParcelableArrayListExtra("ItemVo", new ArrayList<ItemVo>(Arrays.asList(item)));
		FriendSeeMore more = Robolectric.buildActivity(FriendSeeMore.class, intent).create().get();
		((GridView) more.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("103", detail.getStringExtra("AppIdx"));
	}

	@Test
	public void switchesAreSavedOnlyWhenTheServerTakesThem() {
		signIn();
		FriendsList f = openFriendsTab();
		assertTrue(waitUntil(() -> ((ListView) f.findViewById(R.id.friend_list)).getHeaderViewsCount() == 1));
		// With the server stopped every switch request fails, so each click must be undone.
		server.stop();
		CheckBox hide = (CheckBox) f.findViewById(R.id.checkHideName);
		CheckBox open = (CheckBox) f.findViewById(R.id.checkOpenApps);
		hide.performClick();
		// Undone means the box is enabled again and unchecked.
		assertTrue(waitUntil(() -> hide.isEnabled() && !hide.isChecked()));
		assertEquals(string(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN), latestToast());
		open.performClick();
		assertTrue(waitUntil(() -> open.isEnabled() && !open.isChecked()));
		assertFalse(prefs().getBoolean("checkHideName", false));
		assertFalse(prefs().getBoolean("checkOpenApps", false));
		assertEquals("Test User", text(f, R.id.txtName));
	}

	/** Signed in from the menu on the picks tab: the friends tab, shown again, shows the signed-in screen. */
	@Test
	public void signInFromAnotherTabShowsWhenFriendsTabIsShown() {
		agreeSnsTerms();
		FriendsList f = openFriendsTab();
		View panel = f.findViewById(R.id.login_layout);
		// Signed out, the sign-in panel fills the screen.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.getLayoutParams().height);
		tabs.getTabHost().setCurrentTab(ManageTab.TAB_PICKS);
		// The menu item with this id signs in here, as the following wait shows.
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.Logoff));
		assertTrue(waitUntil(() -> SnsManager.getInstance().isLogin()));
		tabs.getTabHost().setCurrentTab(ManageTab.TAB_FRIEND);
		assertTrue(waitUntil(() -> "Test User".equals(text(f, R.id.txtName))));
		// Back on the friends tab, the panel collapses to height 0.
		assertEquals(0, panel.getLayoutParams().height);
	}

	/** The my-info header of the list. */
	static MyInfo myInfo(FriendsList f) {
		// Walks up the parents of the name view to the MyInfo header; this relies on txtName lying
		// inside one.
		View v = f.findViewById(R.id.txtName);
		while (!(v instanceof MyInfo)) {
			v = (View) v.getParent();
		}
		return (MyInfo) v;
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** Friends in the list, without the my-info header and the footer. */
	static int rows(ListView list) {
		// A null adapter counts as 0 rows; otherwise, for example, 22 items with one header and
		// one footer give 20 friends.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A friend's row as the list's adapter draws it. */
	static View row(ListView list, int position) {
		// Positions are shifted past the header, and a null convert view makes the adapter build a
		// fresh row.
		return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
	}
}
