/*
 * Checks the banner carousel at the top of the picks list. showBanner waits for the banner view
 * and takes its Gallery and its row of indicator dots, and shown reads the lit dot and checks it
 * against the gallery's position. Time is advanced with frames. The tests show the carousel
 * advancing by itself, holding while touched or while the host is paused, keeping its pace after a
 * failed refresh, and opening the banner tapped.
 */
package com.valvivia.android.radar.banners;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stub.robolectric.Frames.frames;

import org.junit.Test;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.activity.common.AppDetail;
import com.valvivia.android.radar.activity.common.InfoDetail;
import com.valvivia.android.radar.activity.picks.BrowseTestCase;
import com.valvivia.android.radar.activity.picks.PicksList;
import com.valvivia.android.radar.util.RouteCode;

/** On the default phone screen (320 dp wide), where the gallery lays out the banner next to the shown one. */
public class BannerTest extends BrowseTestCase {
	private Gallery gallery;
	private ViewGroup dots;

	private void showBanner() {
		PicksList picks = tab(ManageTab.TAB_PICKS);
		assertTrue(waitUntil(() -> picks.getBannerView() != null && picks.getBannerView().isShown()));
		gallery = (Gallery) picks.getBannerView().getChildAt(0);
		dots = (ViewGroup) picks.getBannerView().getChildAt(1);
	}

	/** The banner shown (0..2) and the one whose dot is lit. */
	private int shown() {
		int lit = -1;
		for (int i = 0; i < dots.getChildCount(); i++)
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.indicator_focused)
				lit = i;
		// The gallery position can run past 2, so it is reduced modulo the three banners. Position
		// 4, for example, is banner 1, whose dot must be the lit one.
		assertEquals(gallery.getSelectedItemPosition() % 3, lit);
		return lit;
	}

	private void touch(int action) {
		long now = SystemClock.uptimeMillis();
		// One event at (10, 10) with the given action: DOWN holds the carousel and CANCEL lets it
		// go.
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	@Test
	public void theCarouselAdvancesByItselfAndOpensTheBannerTapped() {
		showBanner();
		assertEquals(3, dots.getChildCount());
		assertEquals(0, shown());
		frames(6000);
		assertEquals(1, shown());

		// With banner 1 shown, position minus one is banner 0: app 110 with route banner1, counted
		// as a PickBanner click for index 0.
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition() - 1, 0);
		Intent detail = nextStarted();
		assertEquals(AppDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("110", detail.getStringExtra("AppIdx"));
		assertEquals(RouteCode.banner1, detail.getIntExtra("RouteCode", 0));
		assertTrue(waitUntil(() -> server.getClickCount("PickBanner", "0") == 1));

		// The banner now shown, 1, is an info banner whose address ends in infoidx=2.
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
		Intent info = nextStarted();
		assertEquals(InfoDetail.class.getName(), info.getComponent().getClassName());
		assertTrue(info.getStringExtra("LoadURL").endsWith("&infoidx=2"));
	}

	@Test
	public void slidingPausesWhileTouchedAndWhileTheScreenIsAway() {
		showBanner();
		touch(MotionEvent.ACTION_DOWN);
		// Twelve seconds held down and still on banner 0; after the cancel, one 6000 ms run moves
		// it to 1.
		frames(12000);
		assertEquals(0, shown());
		touch(MotionEvent.ACTION_CANCEL);
		frames(6000);
		assertEquals(1, shown());

		// While the host is paused, 12000 ms leave it on banner 1. After resume, 6000 ms more move
		// it to banner 2.
		host.pause();
		frames(12000);
		assertEquals(1, shown());
		host.resume();
		frames(6000);
		assertEquals(2, shown());
	}

	/** A refresh that fails (server unreachable) leaves the banner shown, still advancing once an interval. */
	@Test
	public void aFailedRefreshKeepsTheSlideInterval() {
		showBanner();
		// Stopping the stub server makes the refresh fail.
		server.stop();
		shadowOf((android.app.Activity) host.get()).clickMenuItem(R.id.RefreshData);
		frames(6000);
		assertEquals(1, shown());
		// A further 5000 ms after the first step reaches banner 2, so the carousel keeps its
		// interval after the failed refresh.
		frames(5000);
		assertEquals(2, shown());
	}

	/** A banner built from a layout and not yet set up can be released. */
	@Test
	public void aBannerNotYetSetUpCanBeReleased() {
		// Built with a null attribute set and released at once; the test passes if recycleView
		// does not throw.
		new Banner(tab(ManageTab.TAB_PICKS), (android.util.AttributeSet) null).recycleView();
	}
}
