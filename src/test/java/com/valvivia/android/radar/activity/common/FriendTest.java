/*
 * Drives the friends-who-have-an-app screen against the stub server. An app's detail screen
 * reports the friend count, its More button starts Friend, and Friend fills its list a page at a
 * time as it scrolls. The second test saves Friend's state before and after its first page arrives
 * and rebuilds it from each bundle. In both cases the first page must be fetched and shown once,
 * not restored and then loaded again.
 */
package com.valvivia.android.radar.activity.common;

import static org.junit.Assert.*;

import org.junit.Test;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.valvivia.android.radar.R;

/** Friends who have an app, from its detail screen. */
public class FriendTest extends DetailTestCase {

	@Test
	public void friendsWithTheAppPhone() {
		friendsWithTheApp();
	}

	/** The three data friends and twenty more have Photo Editor: two pages. */
	private void friendsWithTheApp() {
		signIn();
		friendsWithApp(20, "com.example.photoeditor");
		AppDetail d = openDetail("101", "Photo Editor");
		assertEquals("(23)", text(d, R.id.friendCount));
		d.findViewById(R.id.btnFriendMore).performClick();
		Friend f = Robolectric.buildActivity(Friend.class, started(d)).setup().get();
		ListView list = (ListView) f.findViewById(R.id.friendList);
		// The first page holds 20 rows; the other 3 of the 23 come only after the list is scrolled
		// to its end.
		assertTrue(waitUntil(() -> CommentTest.rows(list) == 20));
		assertEquals("Alice Kim", name(list, 0));
		// That friend hides the name, so the row shows the anonymous label instead.
		assertEquals(string(R.string.IDS_GRC_BODY_ANONYMOUS), name(list, 1));
		assertEquals("Chen Wei", name(list, 2));
		assertFalse(shown(f.findViewById(R.id.txtNoResult)));
		scrollToEnd(list);
		assertTrue(waitUntil(() -> CommentTest.rows(list) == 23));
		// Position 22, counted from zero, is the last of the 23 rows.
		assertEquals("Friend 5020", name(list, 22));
	}

	/** Made again from its saved state, rows saved or none yet: the first page shows, once. */
	@Test
	public void recreatedScreenShowsTheFirstPageAgain() {
		signIn();
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btnFriendMore).performClick();
		Intent intent = started(d);
		ActivityController<Friend> first = Robolectric.buildActivity(Friend.class, intent).setup();
		Bundle whileLoading = new Bundle();
		// Saved straight after setup, while the first page is still loading, so this bundle holds
		// no rows.
		first.saveInstanceState(whileLoading);
		assertTrue(waitUntil(() -> CommentTest.rows(list(first.get())) == 3));
		Bundle withRows = new Bundle();
		first.saveInstanceState(withRows);
		for (Bundle state : new Bundle[] { whileLoading, withRows }) {
			Friend f = Robolectric.buildActivity(Friend.class, intent).setup(state).get();
			assertTrue(waitUntil(() -> CommentTest.rows(list(f)) == 3));
			// The pause gives a second load time to land; a count still at 3 shows the page was
			// added once.
			settle(Duration.ofMillis(500));
			assertEquals(3, CommentTest.rows(list(f)));
			assertEquals("Alice Kim", name(list(f), 0));
		}
	}

	static ListView list(Friend f) {
		return (ListView) f.findViewById(R.id.friendList);
	}

	static String name(ListView list, int position) {
		return text(CommentTest.row(list, position), R.id.txtFriendName);
	}
}
