package com.valvivia.android.radar.customview;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/** The horizontally scrolling grid of the picks rows, friend rows and screenshot strip. */
@RunWith(RobolectricTestRunner.class)
public class HorizontalGridViewTest {

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void cellsFillColumnByColumnAndATapReportsItsPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> items = new ArrayList<String>(asList("a", "b", "c"));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
		HorizontalGridView grid = new HorizontalGridView(activity, null);
		grid.setNumRows(2);
		grid.setColumnWidth(100);
		grid.setRowHeight(50);
		grid.setAdapter(adapter);
		long[] tapped = { -1, -1 };
		grid.setOnItemClickListener((parent, view, position, id) -> {
			tapped[0] = position;
			tapped[1] = id;
		});
		activity.setContentView(grid);

		items.addAll(asList("d", "e"));
		adapter.notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		ViewGroup cells = (ViewGroup) grid.getChildAt(0);
		assertEquals(5, cells.getChildCount());
		View d = cells.getChildAt(3);
		assertEquals(asList(100, 50, 200, 100), asList(d.getLeft(), d.getTop(), d.getRight(), d.getBottom()));
		assertEquals(300, cells.getWidth());

		tap(grid, 150, 75);
		assertArrayEquals(new long[] { 3, 3 }, tapped);
		tap(grid, 250, 25);
		assertArrayEquals(new long[] { 4, 4 }, tapped);
	}
}
