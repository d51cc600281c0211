package com.valvivia.android.radar.activity.picks;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.robolectric.Frames.frames;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.activity.ManageTab;
import com.valvivia.android.radar.manager.ConstantManager;
import com.valvivia.android.radar.manager.DeviceInfo;

/**
 * Browsing tests: the device as Loading leaves it after a passed support check (Korea, default
 * sort 2 = popularity), and ManageTab hosting the tabs.
 */
public abstract class BrowseTestCase extends StubServerTestCase {
	/** Tablet with a navigation bar (height neither 800 nor 1280 px). */
	public static final String TABLET = "w1280dp-h752dp-xlarge-land-mdpi";

	protected ActivityController<ManageTab> host;

	@Before
	public void supportChecked() {
		ConstantManager.likeCount = -1;
		ConstantManager.SeletedItemIdx = "";
		// DeviceInfo measures the screen (isTablet) only while sScreenSize is 0.
		DeviceInfo.sScreenSize = 0;
		DeviceInfo.sLcdDensity = 0;
		DeviceInfo.sResolution = 0;
		DeviceInfo.setDeviceInfo(app);
		DeviceInfo.setMccMnc(app, "45005");
		app.getSharedPreferences("settings", 0).edit().putInt("DefaultSortOption", 2).commit();
	}

	/** Builds ManageTab, shows the tab and returns its activity. */
	@SuppressWarnings({ "unchecked", "deprecation" })
	protected <T extends Activity> T tab(int index) {
		if (host == null)
			picksLoaded((host = Robolectric.buildActivity(ManageTab.class).setup()).get());
		host.get().getTabHost().setCurrentTab(index);
		return (T) host.get().getCurrentActivity();
	}

	/** The next activity started anywhere in the app (null after 10 s). */
	protected Intent nextStarted() {
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of one view of each item as the adapter draws it. */
	protected static List<String> shown(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			texts.add(text(adapter.getView(i, null, list), id));
		return texts;
	}

	/** The text of one view of the first item, or "" while the list is empty. */
	protected static String first(AdapterView<?> list, int id) {
		List<String> texts = shown(list, id);
		return texts.isEmpty() ? "" : texts.get(0);
	}

	/**
	 * Drags the list up with a finger until its last item shows, and lifts the finger at rest,
	 * which leaves the list idle.
	 */
	protected static void scrollToEnd(AbsListView list) {
		frames(100);
		int x = list.getWidth() / 2;
		for (int drag = 0; drag < 10 && list.getLastVisiblePosition() < list.getCount() - 1; drag++) {
			long down = SystemClock.uptimeMillis();
			int y = list.getHeight() - 10;
			touch(list, down, 0, MotionEvent.ACTION_DOWN, x, y);
			for (int step = 1; y > 20; step++)
				touch(list, down, step * 16, MotionEvent.ACTION_MOVE, x, y -= 20);
			touch(list, down, 2000, MotionEvent.ACTION_MOVE, x, y);
			touch(list, down, 2100, MotionEvent.ACTION_UP, x, y);
		}
	}

	/** A finger drags the list up, with no time for the app's tasks to report between its moves. */
	protected static void dragUp(AbsListView list) {
		long down = SystemClock.uptimeMillis();
		int x = list.getWidth() / 2, step = 0;
		for (int y = list.getHeight() - 10; y > 20; y -= 40, step++) {
			MotionEvent event = MotionEvent.obtain(down, down + step * 16, step == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, x, y, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static void touch(View view, long down, long after, int action, int x, int y) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(down + after - SystemClock.uptimeMillis()));
		MotionEvent event = MotionEvent.obtain(down, down + after, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		frames(0);
	}

	/** Page 1 shows 20; scrolling to its end shows the rest from page 2, and at total_count no page is asked for. */
	protected void pagesOnScroll(AbsListView grid, int total) {
		assertTrue(waitUntil(() -> grid.getCount() == 20));
		scrollToEnd(grid);
		assertTrue(waitUntil(() -> grid.getCount() == total));
		scrollToEnd(grid);
		settle(Duration.ofMillis(500));
		assertEquals(total, grid.getCount());
		assertEquals(asList("1", "2"), server.getAppListPages());
	}

	/** Another device likes the app on the server. */
	protected void likeElsewhere(String appIdx) throws Exception {
		try (InputStream in = new URL("http://localhost:" + server.getPort() + "/add_like.jsp?appidx=" + appIdx
				+ "&uuid=other").openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}
}
