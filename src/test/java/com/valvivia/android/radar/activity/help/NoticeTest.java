/*
 * Tests Help and notices. The app is launched and the notice list is opened from its options menu.
 * NoticeList shows a header with the version and a mail button above a paged list of notices from
 * the stub server. Tapping a notice starts NoticeContent with that notice's index, which loads and
 * shows it. A missing notice or a stopped server makes either screen toast and finish, and dates
 * are compared through shown() in the app's own format.
 */
package com.valvivia.android.radar.activity.help;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.common.ChooserActivityExt;

public class NoticeTest extends StubServerTestCase {

	/** Starts the app from its launcher icon, terms agreed before, and opens Help and notices from its menu. */
	private NoticeList openNotices() {
		ActivityController<ManageTab> tab = launchApp("45005");
		// Clears activities started during launch, so the next started one is the notice list
		// opened from the menu.
		shadowOf(app).clearNextStartedActivities();
		assertTrue(shadowOf((Activity) tab.get()).clickMenuItem(R.id.optionNotice));
		tab.pause();
		return Robolectric.buildActivity(NoticeList.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A date of the stub's data (a UTC day) as the notices show it. */
	@SuppressWarnings("deprecation")
	private static String shown(String ymd) {
		// Takes the day's midnight in UTC and formats it with the default zone and locale; for
		// example, 2013-02-20 can show as the evening before in a zone west of UTC.
		return new Date(LocalDate.parse(ymd).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()).toLocaleString();
	}

	private static int notices(ListView list) {
		// For example, 22 items with a header and a footer hold 20 notices.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void helpAndNoticesOnPhone() {
		helpAndNotices();
	}

	private void helpAndNotices() {
		NoticeList notices = openNotices();
		ListView list = notices.findViewById(R.id.noticeList);
		// More than one child means the header and at least one notice are laid out.
		assertTrue(waitUntil(() -> notices(list) == 20 && list.getChildCount() > 1));

		View header = list.getChildAt(0);
		assertEquals("Version 1.0.0", text(header, R.id.txt_version));
		assertEquals("support@example.com", text(header, R.id.btn_send_mail));
		header.findViewById(R.id.btn_send_mail).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		// The mail intent is wrapped in the app's chooser activity rather than started directly.
		assertEquals(ChooserActivityExt.class.getName(), chooser.getComponent().getClassName());
		assertEquals("Complete action using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());

		View first = list.getChildAt(1);
		assertEquals("New: games tab", text(first, R.id.title));
		assertEquals(shown("2013-02-20"), text(first, R.id.date));

		// Scrolled to the end, the next page follows.
		list.setSelection(20);
		ShadowLooper.idleMainLooper();
		// Calling the list's own scroll listener with the idle state triggers paging without a
		// real fling.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Page 2 holds one notice, and with nothing more to load the footer is removed.
		assertTrue(waitUntil(() -> notices(list) == 21 && list.getFooterViewsCount() == 0));
		// Adapter position 21 is the 21st notice, since the header takes position 0.
		assertEquals("Notice 21", text(list.getAdapter().getView(21, null, list), R.id.title));

		// A notice opens its content.
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		list.getChildAt(1).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		// The first notice in the list carries index "3".
		assertEquals("3", open.getStringExtra("NoticeIdx"));
		NoticeContent content = Robolectric.buildActivity(NoticeContent.class, open).setup().get();
		// The content is fetched after the screen starts, so the title stays empty until it
		// arrives.
		assertTrue(waitUntil(() -> text(content.getWindow().getDecorView(), R.id.title).length() > 0));
		assertEquals("New: games tab", text(content.getWindow().getDecorView(), R.id.title));
		assertEquals(shown("2013-02-20"), text(content.getWindow().getDecorView(), R.id.date));
		assertEquals("Games now have their own tab with categories of their own.",
				text(content.getWindow().getDecorView(), R.id.contents));
		assertTrue(content.findViewById(R.id.content_layout).isShown());
		content.findViewById(R.id.btn_back).performClick();
		assertTrue(content.isFinishing());
	}

	@Test
	public void missingNoticeOrServerShowsErrorAndCloses() {
		// A notice the server no longer has.
		NoticeContent gone = Robolectric.buildActivity(NoticeContent.class,
				new Intent(app, NoticeContent.class).putExtra("NoticeIdx", "99")).setup().get();
		// The stub does not know index 99, so the screen shows the server error and finishes.
		assertTrue(waitUntil(() -> gone.isFinishing()));
		assertEquals(gone.getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER),
				ShadowToast.getTextOfLatestToast());

		// The server down: the notice and the list both close with the network message.
		server.stop();
		String offline = gone.getString(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN);
		NoticeContent content = Robolectric.buildActivity(NoticeContent.class,
				new Intent(app, NoticeContent.class).putExtra("NoticeIdx", "1")).setup().get();
		assertTrue(waitUntil(() -> content.isFinishing()));
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
		// Built with no intent; with the server down the list finishes with the same network
		// message.
		NoticeList list = Robolectric.buildActivity(NoticeList.class).setup().get();
		assertTrue(waitUntil(() -> list.isFinishing()));
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
	}
}
