/*
 * Tests the terms step Loading runs before the main screen. Loading starts TermsConditions for a
 * result; openTerms builds that activity from the request's intent, the test drives its checkboxes
 * and buttons, and answer() hands the result back to Loading. openTerms sets the loading and
 * request fields that answer reads, so it must run first in each test. The last test checks that
 * TermsSAXHandler reads a term whose type appears as both an attribute and an element.
 */
package com.valvivia.android.radar.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.xml.sax.InputSource;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.manager.DeviceInfo;
import com.valvivia.android.radar.xml.TermsSAXHandler;

/** The terms gate between the support check and the main screen. */
public class TermsConditionsTest extends StartTestCase {
	/**
	 * The Loading activity from the latest openTerms. answer() delivers the terms result to it.
	 */
	private Loading loading;
	/**
	 * The start-for-result record taken from Loading. answer() replays its intent with the result.
	 */
	private IntentForResult request;

	/** Launches in a supported country and opens the terms screen Loading asks for. */
	private TermsConditions openTerms() {
		// Set before launch(), which reads it when deciding what to start.
		DeviceInfo.sMccMnc = "45005";
		loading = launch();
		request = nextForResult(loading);
		assertEquals(TermsConditions.class.getName(), className(request.intent));
		assertEquals(3145729, request.requestCode);
		TermsConditions terms = Robolectric.buildActivity(TermsConditions.class, request.intent).setup().get();
		ListView list = terms.findViewById(R.id.termsList);
		// The server's terms arrive asynchronously. The list is ready once it holds two rows.
		assertTrue(waitUntil(() -> list.getChildCount() == 2));
		return terms;
	}

	private void answer(TermsConditions terms) {
		// TermsConditions must have finished itself before its result is passed on.
		assertTrue(terms.isFinishing());
		// Calls Loading's result handler with the code and data TermsConditions set. Idling the
		// main looper then runs the work Loading posts in response, such as starting the main
		// screen, sending the broadcast and finishing, before the test asserts on it.
		shadowOf(loading).receiveResult(request.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void agreeingToEveryTermOpensTheMainScreen() {
		TermsConditions terms = openTerms();
		ListView list = terms.findViewById(R.id.termsList);
		// The server's two normal terms, its SNS terms left out.
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.txtTerms)).getText().toString().startsWith("Terms of Service\n"));
		// The second term's row has a btnTerms view, unlike the first row, which shows its text in
		// txtTerms.
		assertNotNull(list.getChildAt(1).findViewById(R.id.btnTerms));
		Button agree = terms.findViewById(R.id.btnAgree);
		// Agree stays disabled until every term's checkbox is ticked: off, still off after the
		// first, on after the second.
		assertFalse(agree.isEnabled());
		list.getChildAt(0).findViewById(R.id.chkAgree).performClick();
		assertFalse(agree.isEnabled());
		list.getChildAt(1).findViewById(R.id.chkAgree).performClick();
		assertTrue(agree.isEnabled());

		TextView dontShow = terms.findViewById(R.id.chkDontShow);
		assertEquals("Do not show again for 90 days", dontShow.getText().toString());
		dontShow.performClick();
		agree.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
		assertTrue(prefs.getBoolean("agree", false));
		// Ticking "Do not show again" stores show_agree as false.
		assertFalse(prefs.getBoolean("show_agree", true));
		// agree_date must be within a minute of now, so it records the moment of agreement.
		assertTrue(System.currentTimeMillis() - prefs.getLong("agree_date", 0) < 60000);

		answer(terms);
		Intent main = nextStarted();
		assertEquals(ManageTab.class.getName(), className(main));
		// The flags must be exactly CLEAR_TOP and SINGLE_TOP, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("com.valvivia.android.radar.widget.TERMS_AGREE", broadcasts.get(broadcasts.size() - 1).getAction());
		assertTrue(loading.isFinishing());
	}

	@Test
	public void termsAskAgainUnlessAgreedWithinNinetyDaysNotToShowThem() {
		// 91 days is past the 90-day window, so the terms are asked again even though "don't show"
		// was ticked.
		agreed(91 * DAY, false);
		TermsConditions terms = openTerms();
		terms.findViewById(R.id.btnDisagree).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
		answer(terms);
		assertTrue(loading.isFinishing());
		// openTerms already emptied the app's record of started activities, so null here means
		// nothing was started after Disagree.
		assertNull(shadowOf(app).peekNextStartedActivity());

		// show_agree true (box left unticked) asks again even after one day.
		agreed(DAY, true);
		launch();
		assertEquals(TermsConditions.class.getName(), className(nextStarted()));

		// 89 days with the box ticked goes straight to ManageTab, so the cut-off lies between 89
		// and 91 days.
		agreed(89 * DAY, false);
		launch();
		assertEquals(ManageTab.class.getName(), className(nextStarted()));
	}

	@Test
	public void aTermMayNameItsTypeInAnElement() throws Exception {
		// The handler is given the type "normal" and must keep this term, whose type appears in
		// both the attribute and a nested <type> element.
		TermsSAXHandler parser = new TermsSAXHandler("normal");
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
				"<terms><term type=\"normal\"><type>normal</type><title>Terms of Service</title>"
						+ "<content type=\"text\">You agree.</content></term></terms>")), parser);
		assertEquals(1, parser.getParsedList().size());
		assertEquals("Terms of Service", parser.getParsedList().get(0).getTitle());
	}
}
