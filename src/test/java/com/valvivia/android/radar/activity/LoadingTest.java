/*
 * Tests the launch screen through its outcomes: which activity starts next, which alert shows and
 * what lands in the settings preferences. They cover the mobile-data consent, the no-network and
 * flight-mode alerts, the country picker and its search, the support check against the stub
 * server, and Back pressed while that check is pending. Several tests launch more than once, so
 * later launches see the preferences and dialogs that earlier ones left behind.
 */
package com.valvivia.android.radar.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;

/** The launch (Loading), the country picker, the support check and the terms gate. */
public class LoadingTest extends StartTestCase {

	/**
	 * Waits for a showing alert, then returns the latest one even if the wait ran out; the
	 * caller's next call or assertion then reports the failure.
	 */
	private static AlertDialog shownDialog() {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The button's listener runs through the main looper, so it is idled before the caller checks
	 * what the press did.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void launchShowsTheVersionAndGoesOnOverWifi() {
		DeviceInfo.sMccMnc = "45005";
		Loading loading = launch();
		assertEquals("Version 1.0.0", ((TextView) loading.findViewById(R.id.txt_version)).getText().toString());
		assertEquals(TermsConditions.class.getName(), className(nextStarted()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mobileNetworkAsksForConsentFirst() {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		DeviceInfo.sMccMnc = "45005";

		Loading refused = launch();
		AlertDialog dialog = shownDialog();
		assertEquals(app.getString(R.string.IDS_GRC_POP_WI_FI_NETWORK_IS_NOT_AVAILABLE_CONNECTING_TO_MOBILE_NETWORKS_MAY_INCUR_ADDITIONAL_CHARGES_MSG),
				((TextView) dialog.findViewById(R.id.txt_content)).getText().toString());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(refused.isFinishing());
		assertFalse(prefs.contains("3gAgree"));

		launch();
		press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("3gAgree", false));
		assertFalse(prefs.getBoolean("dontShow3GAlert", false));
		assertEquals(TermsConditions.class.getName(), className(nextStarted()));

		launch();
		dialog = shownDialog();
		dialog.findViewById(R.id.chkAgreement).performClick();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("dontShow3GAlert", false));
		assertEquals(TermsConditions.class.getName(), className(nextStarted()));

		launch();
		// The latest alert is still the one from the previous launch, which shows that this launch
		// built no new dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(TermsConditions.class.getName(), className(nextStarted()));
	}

	@Test
	public void noNetworkTellsWhyAndEnds() {
		setNetwork(-1);
		DeviceInfo.sMccMnc = "45005";
		Loading loading = launch();
		AlertDialog dialog = shownDialog();
		assertEquals(app.getString(R.string.IDS_GRC_POP_UNABLE_TO_CONNECT_TO_NETWORK_TRY_AGAIN), shadowOf(dialog).getMessage().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(loading.isFinishing());

		// A device reads the flight-mode setting through Settings.System too; Robolectric keeps the two apart.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		loading = launch();
		dialog = shownDialog();
		assertEquals(app.getString(R.string.IDS_GRC_POP_UNABLE_TO_LAUNCH_APPLICATION_WHILE_FLIGHT_MODE), shadowOf(dialog).getMessage().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(loading.isFinishing());
		// Neither failed launch opened any activity.
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void backWhileLoadingStopsTheLaunch() {
		// The server is held for the whole synchronized block, so Back reaches the launch screen
		// before the support check gets an answer.
		agreed(DAY, false);
		DeviceInfo.sMccMnc = "45005";
		// The server answers no one while the test holds it, so Back comes while the check is out.
		synchronized (server) {
			launch().onBackPressed();
		}
		// The support check still ends (it stores the server's sort option) but opens nothing.
		assertTrue(waitUntil(() -> prefs.getInt("DefaultSortOption", -1) == 2));
		settle(java.time.Duration.ofSeconds(1));
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	/** What the rows of the country list show, in order. */
	private static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		Adapter adapter = list.getAdapter();
		// A null convertView makes each row inflate fresh, and both the letter header rows and the
		// country rows add their texts, which is why letters and names alternate in the expected
		// lists.
		for (int i = 0; i < adapter.getCount(); i++)
			rows.addAll(shownTexts(adapter.getView(i, null, list)));
		return rows;
	}

	/** The part of a country row the search highlights. */
	private static String highlighted(ListView list, int position) {
		// Takes the first colour span in the name, so a row without one throws.
		TextView name = list.getAdapter().getView(position, null, list).findViewById(R.id.nationSelect_countryName);
		Spanned text = (Spanned) name.getText();
		ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
		// For the query "ch", "China(中国)" yields "Ch" because the match ignores case but keeps the
		// text's own case, and "Germany(Deutschland)" yields "ch" from inside "Deutschland".
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	@Test
	public void countryPickerListsTheNationsAndItsPickGoesToTheSupportCheck() {
		Loading loading = launch();
		IntentForResult request = nextForResult(loading);
		assertEquals(NationSelect.class.getName(), className(request.intent));
		// The picker's request code is pinned here, so the launch screen's result handling and
		// this test must agree on it.
		assertEquals(4194306, request.requestCode);

		NationSelect select = Robolectric.buildActivity(NationSelect.class, request.intent).setup().get();
		ListView list = select.findViewById(R.id.nationSelect_listView);
		assertTrue(waitUntil(() -> list.getAdapter() != null));
		assertEquals(asList("C", "China(中国)", "G", "Germany(Deutschland)", "K", "Korea, Republic of(대한민국)",
				"U", "United States(United States)"), rows(list));
		// The side index lists one letter for each group that has a country.
		assertEquals(asList("C", "G", "K", "U"), shownTexts(select.findViewById(R.id.nationSelect_countryName_linearLayout)));

		((SearchView) select.findViewById(R.id.nationSelect_searchView)).setQuery("ch", false);
		// The query "ch" keeps China and Germany, the latter through its native name, and drops
		// Korea and the United States together with their letters K and U.
		assertEquals(asList("C", "China(中国)", "G", "Germany(Deutschland)"), rows(list));
		assertEquals("Ch", highlighted(list, 1));
		assertEquals("ch", highlighted(list, 3));
		assertEquals(asList("C", "G"), shownTexts(select.findViewById(R.id.nationSelect_countryName_linearLayout)));

		// In the filtered list, position 0 is "C", 1 is China, 2 is "G" and 3 is Germany, so this
		// clicks Germany, whose result carries "262".
		list.performItemClick(null, 3, 3);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		Intent picked = shadowOf(select).getResultIntent();
		assertEquals("262", picked.getStringExtra("MCCMNC"));

		// Handing the picker's result back stores the picked code as mccmnc and moves the launch
		// on to the terms screen.
		shadowOf(loading).receiveResult(request.intent, Activity.RESULT_OK, picked);
		assertEquals(TermsConditions.class.getName(), className(nextStarted()));
		assertEquals("262", prefs.getString("mccmnc", ""));

		// Back on the picker cancels, and the launch ends.
		Loading second = launch();
		request = nextForResult(second);
		select = Robolectric.buildActivity(NationSelect.class, request.intent).setup().get();
		select.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
		shadowOf(second).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(select).getResultIntent());
		// A cancelled pick ends the launch instead of going on with no country.
		assertTrue(second.isFinishing());
	}

	@Test
	public void searchTypedWhileTheCountryListLoadsFiltersItOnceIn() {
		NationSelect select;
		// The server answers no one while the test holds it, so the search comes while the list is out.
		synchronized (server) {
			select = Robolectric.buildActivity(NationSelect.class, new Intent(app, NationSelect.class)).setup().get();
			((SearchView) select.findViewById(R.id.nationSelect_searchView)).setQuery("ch", false);
		}
		ListView list = select.findViewById(R.id.nationSelect_listView);
		assertTrue(waitUntil(() -> list.getAdapter() != null));
		// The list arrives already filtered by the query typed while it was loading, with the same
		// rows as a search typed afterwards.
		assertEquals(asList("C", "China(中国)", "G", "Germany(Deutschland)"), rows(list));
	}

	@Test
	public void supportedCountryStoresItsSortOptionAndExclusiveTab() {
		// For this code the stub server's answer sets sort option 1, unlike the 2 stored for
		// "45005", and turns on a displayed Exclusive tab.
		DeviceInfo.sMccMnc = "26201";
		launch();
		assertEquals(TermsConditions.class.getName(), className(nextStarted()));
		assertEquals(1, prefs.getInt("DefaultSortOption", -1));
		assertTrue(DeviceInfo.sExclusive.isDisplay());
		assertEquals("Exclusive", DeviceInfo.sExclusive.getTitle());
	}

	@Test
	public void unsupportedCountryOrServerErrorEndsTheLaunch() {
		// An MCC/MNC the server does not support gets the not-supported alert, and closing it ends
		// the launch.
		DeviceInfo.sMccMnc = "99999";
		Loading loading = launch();
		AlertDialog dialog = shownDialog();
		assertEquals(app.getString(R.string.IDS_GRC_POP_THIS_COUNTRY_NOT_SUPPORTED), shadowOf(dialog).getMessage().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(loading.isFinishing());

		// Appending "missing/" sends the support check to a path the stub server answers with 404,
		// so the launch ends with a toast carrying the error text followed by "(404)".
		DeviceInfo.sReadServerAddr += "missing/";
		DeviceInfo.sMccMnc = "45005";
		Loading failed = launch();
		assertTrue(waitUntil(failed::isFinishing));
		assertEquals(app.getString(R.string.IDS_GRC_POP_ERROR_OCCURRED_WHILE_CONNECTING_TO_SERVER_TRY_LATER) + "(404)",
				ShadowToast.getTextOfLatestToast());
		// Neither failure opened an activity.
		assertNull(shadowOf(app).peekNextStartedActivity());
	}
}
