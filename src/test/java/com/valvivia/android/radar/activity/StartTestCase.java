package com.valvivia.android.radar.activity;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.manager.DeviceInfo;

/**
 * Start-area tests: a device at the app's first start (nothing agreed, no MCC known unless a test
 * sets one), started from the launcher activity as the device starts it.
 */
public abstract class StartTestCase extends StubServerTestCase {
	protected static final long DAY = 24L * 60 * 60 * 1000;

	protected SharedPreferences prefs;

	@Before
	@After
	public void unmeasuredScreen() {
		// DeviceInfo measures the screen (isTablet) only while sScreenSize is 0.
		DeviceInfo.sScreenSize = 0;
		DeviceInfo.sLcdDensity = 0;
		DeviceInfo.sResolution = 0;
		prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	protected static Loading launch() {
		return Robolectric.buildActivity(Loading.class).setup().get();
	}

	/** Terms agreed ageMillis ago; showAgain is the stored show_agree ("don't show" left unticked). */
	protected void agreed(long ageMillis, boolean showAgain) {
		prefs.edit().putBoolean("agree", true).putBoolean("show_agree", showAgain)
				.putLong("agree_date", System.currentTimeMillis() - ageMillis).commit();
	}

	/** The next activity started anywhere in the app (null after 10 s); the record is then emptied. */
	protected Intent nextStarted() {
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		shadowOf(app).clearNextStartedActivities();
		return next;
	}

	/** The next activity started for a result by the given activity (null after 10 s). */
	protected IntentForResult nextForResult(android.app.Activity from) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(app).clearNextStartedActivities();
		return next;
	}

	protected static String className(Intent intent) {
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** The texts of the TextViews (buttons included) the user can see in the tree, in order. */
	protected static List<String> shownTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
