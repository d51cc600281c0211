package com.valvivia.android.radar.activity.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.TermsConditionsForSNS;
import com.valvivia.android.radar.adapter.CommentListAdapter;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.vo.CommentVo;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.weibo.net.Weibo;

import stub.server.StubServer;

/** Comments on the detail screen and on the Comment screen. */
public class CommentTest extends DetailTestCase {

	@Test
	public void commentsOnDetailPhone() {
		commentsOnDetail();
	}

	/** Write, modify and delete one's own comment on the detail screen. */
	private void commentsOnDetail() {
		// Signing in first means pressing write opens the comment dialog rather than the sign-in
		// prompt that writingAsksToSignInFirst checks.
		signIn();
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btnWrite).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Test User", text(dialog.findViewById(R.id.txt_writer), R.id.txt_writer));
		// A comment of a single space is refused with a toast, and the dialog stays open for
		// another try.
		writeInDialog(" ");
		assertEquals(string(R.string.IDS_GRC_POP_WRITE_YOUR_COMMENT), latestToast());
		assertTrue(dialog.isShowing());
		writeInDialog("Works well");
		// App 101 starts with three comments on the stub server, so a new one takes the count from
		// (3) to (4).
		assertTrue(waitUntil(() -> "(4)".equals(text(d, R.id.commentCount))));
		// The server lists comments newest first, so index 0 is the one just written.
		StubServer.Comment mine = server.getComments("101").get(0);
		assertEquals("Works well", mine.content);
		assertEquals("Test User", mine.writer);
		assertEquals(Facebook.userId, mine.snsUserId);
		View first = d.findViewById(R.id.comment_1);
		assertEquals("Works well", text(first, R.id.txtComment));
		// Only the first slot is the user's own, so only that slot shows the edit and delete
		// buttons.
		assertTrue(shown(first.findViewById(R.id.comment_edit_layout)));
		assertFalse(shown(d.findViewById(R.id.comment_2).findViewById(R.id.comment_edit_layout)));

		first.findViewById(R.id.comment_edit_btn).performClick();
		// The edit dialog opens already filled with the current text.
		assertEquals("Works well", text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_comment), R.id.txt_comment));
		writeInDialog("Works very well");
		assertTrue(waitUntil(() -> "Works very well".equals(text(first, R.id.txtComment))));
		assertEquals("Works very well", server.getComments("101").get(0).content);

		first.findViewById(R.id.comment_delete_btn).performClick();
		// Delete asks for confirmation first, and the positive button confirms it.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitUntil(() -> "(3)".equals(text(d, R.id.commentCount))));
		// Once the new comment is gone, the first slot shows the comment that was newest before.
		assertEquals("My favourite editor.", text(first, R.id.txtComment));
		assertEquals(3, server.getComments("101").size());
	}

	@Test
	public void commentScreenPhone() {
		commentScreen();
	}

	/** All comments, paged; write, modify and delete there; the detail screen shows them on return. */
	private void commentScreen() {
		// App 110 already has one comment, so 21 more from another user make the (22) that the
		// detail screen shows.
		commentsByOthers("110", 21);
		signIn();
		AppDetail d = openDetail("110", "Chat Circle");
		assertEquals("(22)", text(d, R.id.commentCount));
		d.findViewById(R.id.btnCommentMore).performClick();
		// Robolectric records the Intent from the more button but does not start it, so the test
		// builds the Comment screen from that Intent itself.
		Intent intent = started(d);
		// The detail screen is paused here so that resuming it later acts like returning from the
		// Comment screen.
		detailController.pause();
		ActivityController<Comment> controller = Robolectric.buildActivity(Comment.class, intent).setup();
		Comment c = controller.get();
		ListView list = (ListView) c.findViewById(R.id.commentList);
		// The first page holds 20 rows; rows leaves out the list's footer views.
		assertTrue(waitUntil(() -> rows(list) == 20));
		scrollToEnd(list);
		// Scrolling to the end loads the second page with the remaining 2 of the 22.
		assertTrue(waitUntil(() -> rows(list) == 22));

		c.findViewById(R.id.btn_header_write).performClick();
		writeInDialog("Mine");
		// Reloaded from the first page.
		assertTrue(waitUntil(() -> rows(list) == 20 && "Mine".equals(first(list))));
		assertEquals("Mine", server.getComments("110").get(0).content);
		// Only the user's own row shows the edit controls; the other rows are by user 1003.
		assertTrue(shown(row(list, 0).findViewById(R.id.comment_edit_layout)));
		assertFalse(shown(row(list, 1).findViewById(R.id.comment_edit_layout)));

		settle(Duration.ofMillis(1100));
		row(list, 0).findViewById(R.id.comment_edit_btn).performClick();
		writeInDialog("Mine, edited");
		assertTrue(waitUntil(() -> "Mine, edited".equals(server.getComments("110").get(0).content)));
		assertTrue(waitUntil(() -> "Mine, edited".equals(first(list))));

		row(list, 0).findViewById(R.id.comment_delete_btn).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// Deleting brings the server back from 23 comments to 22.
		assertTrue(waitUntil(() -> server.getComments("110").size() == 22));
		assertTrue(waitUntil(() -> !"Mine, edited".equals(first(list))));

		settle(Duration.ofMillis(1100));
		c.findViewById(R.id.btn_header_write).performClick();
		writeInDialog("Last word");
		// This write takes the server from 22 to 23.
		assertTrue(waitUntil(() -> server.getComments("110").size() == 23));
		// Destroying the Comment screen and resuming the detail screen makes the detail show the
		// new count, (23), with the newest comment in its first slot.
		controller.pause().stop().destroy();
		detailController.resume();
		assertTrue(waitUntil(() -> "(23)".equals(text(d, R.id.commentCount))));
		assertEquals("Last word", text(d.findViewById(R.id.comment_1), R.id.txtComment));
	}

	/** An app without a web share link: an edit the server turns down (its comment is gone) fails. */
	@Test
	public void rejectedEditWithoutShareLinkIsAFailure() {
		signIn();
		// The ShareUrl and Description extras are empty strings, so this Comment screen has no web
		// share link.
		Intent intent = new Intent(app, Comment.class).putExtra("AppIdx", "101").putExtra("AppTitle", "Photo Editor")
				.putExtra("ShareUrl", "").putExtra("Description", "");
		Comment c = Robolectric.buildActivity(Comment.class, intent).setup().get();
		ListView list = (ListView) c.findViewById(R.id.commentList);
		c.findViewById(R.id.btn_header_write).performClick();
		writeInDialog("Mine");
		assertTrue(waitUntil(() -> "Mine".equals(first(list))));
		// Deleted meanwhile from the user's other device.
		String id = server.getComments("101").get(0).id;
		// The comment is deleted straight on the server through the app's own HTTP helper, so the
		// screen still shows it; the server goes from 4 comments to 3.
		new com.valvivia.android.radar.manager.NetBaseAsyncTask().getHTTPGETData(
				"http://localhost:" + server.getPort() + "/commentdelete.jsp?commentid=" + id, 5000, 5000, 1, "test");
		assertEquals(3, server.getComments("101").size());
		settle(Duration.ofMillis(1100));
		row(list, 0).findViewById(R.id.comment_edit_btn).performClick();
		writeInDialog("Mine, edited");
		// Editing a comment the server no longer has ends in the connection-error toast.
		assertTrue(waitUntil(() -> string(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER)
				.equals(latestToast())));
	}

	@Test
	public void writingAsksToSignInFirst() {
		// With no signIn call, writing has to ask for sign-in first.
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btnWrite).performClick();
		assertEquals(string(R.string.IDS_GRC_POP_LOG_IN_TO_A_SOCIAL_NETWORK_TO_WRITE_COMMENTS_AND_SHARE_APPLICATIONS_LOG_IN_Q),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// Accepting the prompt opens the SNS terms screen for a result.
		assertTermsAsked(d);

		d.findViewById(R.id.btnCommentMore).performClick();
		Comment c = Robolectric.buildActivity(Comment.class, started(d)).setup().get();
		c.findViewById(R.id.btn_header_write).performClick();
		// The Comment screen's write button shows a different prompt, with the social-network
		// wording put into its placeholder.
		assertEquals(string(R.string.IDS_GRC_POP_YOU_CAN_ENABLE_THIS_FUNCTION_AFTER_YOU_CONNECT_TO_PS,
				string(R.string.IDS_GRC_BODY_SOCIAL_NETWORK)),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTermsAsked(c);
		// Neither attempt wrote anything, so app 101 still has its three comments.
		assertEquals(3, server.getComments("101").size());
	}

	private static void assertTermsAsked(android.app.Activity host) {
		org.robolectric.shadows.ShadowActivity.IntentForResult terms = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(TermsConditionsForSNS.class.getName(), terms.intent.getComponent().getClassName());
		// Both screens have to start the terms screen with this same request code.
		assertEquals(4194305, terms.requestCode);
	}

	@Test
	public void onlyTheWritersOwnCommentsCanBeChanged() {
		Facebook.userId = "1001";
		Facebook.userName = "Alice Kim";
		signIn();
		AppDetail d = openDetail("101", "Photo Editor");
		// Her comment is not in either of the detail screen's two preview slots, so neither slot
		// shows edit controls.
		assertFalse(shown(d.findViewById(R.id.comment_1).findViewById(R.id.comment_edit_layout)));
		assertFalse(shown(d.findViewById(R.id.comment_2).findViewById(R.id.comment_edit_layout)));
		d.findViewById(R.id.btnCommentMore).performClick();
		Comment c = Robolectric.buildActivity(Comment.class, started(d)).setup().get();
		ListView list = (ListView) c.findViewById(R.id.commentList);
		assertTrue(waitUntil(() -> rows(list) == 3));
		// Newest first: Chen Wei, Bob Lee, then Alice Kim's own.
		assertFalse(shown(row(list, 0).findViewById(R.id.comment_edit_layout)));
		assertFalse(shown(row(list, 1).findViewById(R.id.comment_edit_layout)));
		assertTrue(shown(row(list, 2).findViewById(R.id.comment_edit_layout)));
	}

	@Test
	public void wallPostGoesToFacebookOrInChinaToWeibo() {
		signIn();
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btnWrite).performClick();
		// With the Korean SIM set by the base class, the wall checkbox names Facebook.
		CheckBox wall = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.writeSNSWall);
		assertEquals(string(R.string.IDS_GRC_HEADER_SEND_TO_FACEBOOK), wall.getText().toString());
		wall.performClick();
		writeInDialog("Posted on my wall");
		assertTrue(waitUntil(() -> Facebook.POSTS.size() == 1));
		assertEquals("Posted on my wall", Facebook.POSTS.get(0).getString("message"));
		assertEquals("Photo Editor", Facebook.POSTS.get(0).getString("name"));
		// The wall post links to the stub server's share page for the app.
		assertEquals("http://localhost:" + server.getPort() + "/share/101", Facebook.POSTS.get(0).getString("link"));
		assertTrue(waitUntil(() -> "Posted on my wall".equals(text(d.findViewById(R.id.comment_1), R.id.txtComment))));

		// Switching to a Chinese SIM and signing in again routes the SNS work to Weibo.
		DeviceInfo.sMccMnc = MCC_CHINA;
		signIn();
		AppDetail china = openDetail("101", "Photo Editor");
		china.findViewById(R.id.btnCommentMore).performClick();
		Comment c = Robolectric.buildActivity(Comment.class, started(china)).setup().get();
		c.findViewById(R.id.btn_header_write).performClick();
		CheckBox kept = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.writeSNSWall);
		// The wall checkbox stays checked from the earlier write.
		assertTrue(kept.isChecked());
		assertEquals(string(R.string.IDS_GRC_HEADER_SEND_TO_PS, string(R.string.IDS_GRC_HEADER_SOCIAL_NETWORKS)),
				kept.getText().toString());
		writeInDialog("Posted on Weibo");
		assertTrue(waitUntil(() -> Weibo.STATUSES.contains("Posted on Weibo")));
		// The stored comment now carries the Weibo user's id.
		assertEquals(String.valueOf(Weibo.userId), server.getComments("101").get(0).snsUserId);
		// Still one Facebook post: nothing from the Chinese-SIM write went to Facebook.
		assertEquals(1, Facebook.POSTS.size());
	}

	@Test
	public void anonymousNameOptionHidesTheWriter() {
		signIn();
		// As the friends tab's switch saves it once the server took it.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("checkHideName", true).commit();
		String anonymous = string(R.string.IDS_GRC_BODY_ANONYMOUS);
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btnWrite).performClick();
		// With the hide-name setting on, the dialog shows the anonymous label instead of the
		// user's name.
		assertEquals(anonymous, text(ShadowDialog.getLatestDialog().findViewById(R.id.txt_writer), R.id.txt_writer));
		writeInDialog("Nobody knows");
		assertTrue(waitUntil(() -> "Nobody knows".equals(text(d.findViewById(R.id.comment_1), R.id.txtComment))));
		assertEquals(anonymous, text(d.findViewById(R.id.comment_1), R.id.txtCommentName));
		// The server stores the anonymous label as the writer, not the real name.
		assertEquals(anonymous, server.getComments("101").get(0).writer);
	}

	/**
	 * The list's adapter count includes footer views, so they are subtracted; 22 comments plus one
	 * footer gives 22.
	 */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The newest comment in the list, or null while it loads. */
	static String first(ListView list) {
		return rows(list) > 0 ? text(row(list, 0), R.id.txtComment) : null;
	}

	/** A row of the list as its adapter draws it. */
	static View row(ListView list, int position) {
		// With a null convertView the adapter builds a new row from its current data, not a view
		// already on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** A row still loading its writer's picture and reused for an anonymous comment keeps the default picture. */
	@Test
	public void aRowReusedForAnAnonymousCommentKeepsTheDefaultPicture() {
		Intent intent = new Intent(app, Comment.class).putExtra("AppIdx", "101").putExtra("AppTitle", "Photo Editor");
		Comment c = Robolectric.buildActivity(Comment.class, intent).setup().get();
		ArrayList<CommentVo> items = new ArrayList<CommentVo>();
		// Two rows are built: the first is named (anonymous "0") with a picture URL and id "1000";
		// the second is anonymous with no picture and id "1001".
		for (String anonymous : new String[] { "0", "1" }) {
			CommentVo vo = new CommentVo();
			vo.setSnsuserId("100" + items.size());
			vo.setAnonymous(anonymous);
			vo.setWriter_pic("0".equals(anonymous) ? DeviceInfo.sImgRootServerAddr + "img/icons/110.png" : "");
			items.add(vo);
		}
		// With the memory cache cleared, the first row's picture cannot come straight from memory.
		CacheManager.getInstance(app).clearMemoryCache();
		CommentListAdapter adapter = new CommentListAdapter(c, R.layout.comment_list_item, items);
		View row = adapter.getView(0, null, null);
		// Passing the first row back in as convertView reuses it for the anonymous comment, the
		// way a ListView recycles rows.
		adapter.getView(1, row, null);
		// One second is allowed to pass so that any picture load still pending for the first
		// comment can finish.
		settle(Duration.ofSeconds(1));
		assertEquals(R.drawable.img_profile_default, shadowOf(row.findViewById(R.id.imgCommentIco).getBackground()).getCreatedFromResId());
	}
}
