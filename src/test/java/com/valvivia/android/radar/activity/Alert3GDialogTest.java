/*
 * Drives the widget's mobile-data consent activity twice in one application, first refusing with
 * Cancel and then agreeing with Yes after ticking the box. Each answer is checked three ways: by
 * the action and 3gAgree extra of the newest broadcast, by the settings preferences, and by the
 * activity finishing.
 */
package com.valvivia.android.radar.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.widget.Alert3GDialog;

/** The widget's mobile-data consent (widget.Alert3GDialog), started as WidgetProvider starts it. */
@RunWith(RobolectricTestRunner.class)
public class Alert3GDialogTest {

	/**
	 * setup() runs the whole create-start-resume lifecycle, so the consent dialog is already
	 * showing when answer() looks for the latest alert.
	 */
	private static Alert3GDialog ask(Application app) {
		Intent intent = new Intent(app, Alert3GDialog.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return Robolectric.buildActivity(Alert3GDialog.class, intent).setup().get();
	}

	/**
	 * Confirms by its title that the latest dialog is the mobile-network one, ticks the agreement
	 * box only when asked, then presses the button.
	 */
	private static Intent answer(Application app, int button, boolean tick) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.IDS_GRC_HEADER_CONNECT_VIA_MOBILE_NETWORKS_ABB), shadowOf(dialog).getTitle().toString());
		if (tick)
			dialog.findViewById(R.id.chkAgreement).performClick();
		dialog.getButton(button).performClick();
		// The click's handler and its broadcast run through the main looper, so it must be idled
		// before the broadcasts are read.
		ShadowLooper.idleMainLooper();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast counts, so one left over from an earlier answer in the same
		// test does not affect this check.
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void yesStoresTheConsentAndCancelRefusesIt() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

		Alert3GDialog refused = ask(app);
		Intent sent = answer(app, AlertDialog.BUTTON_NEGATIVE, false);
		assertEquals("com.valvivia.android.radar.widget.3G_DISAGREE", sent.getAction());
		assertFalse(sent.getBooleanExtra("3gAgree", true));
		// A refusal writes nothing, so the key stays absent instead of being stored as false.
		assertFalse(prefs.contains("3gAgree"));
		assertTrue(refused.isFinishing());

		// This second answer uses the same application and preferences; because the refusal stored
		// nothing, every value checked below comes from this answer.
		Alert3GDialog agreed = ask(app);
		sent = answer(app, AlertDialog.BUTTON_POSITIVE, true);
		assertEquals("com.valvivia.android.radar.widget.3G_AGREE", sent.getAction());
		assertTrue(sent.getBooleanExtra("3gAgree", false));
		assertTrue(prefs.getBoolean("3gAgree", false));
		assertTrue(prefs.getBoolean("dontShow3GAlert", false));
		assertTrue(agreed.isFinishing());
	}
}
