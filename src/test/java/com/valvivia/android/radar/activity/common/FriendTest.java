package com.valvivia.android.radar.activity.common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;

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
		assertTrue(waitUntil(() -> CommentTest.rows(list) == 20));
		assertEquals("Alice Kim", name(list, 0));
		assertEquals(string(R.string.IDS_GRC_BODY_ANONYMOUS), name(list, 1));
		assertEquals("Chen Wei", name(list, 2));
		assertFalse(shown(f.findViewById(R.id.txtNoResult)));
		scrollToEnd(list);
		assertTrue(waitUntil(() -> CommentTest.rows(list) == 23));
		assertEquals("Friend 5020", name(list, 22));
	}

	static String name(ListView list, int position) {
		return text(CommentTest.row(list, position), R.id.txtFriendName);
	}
}
