package com.valvivia.android.radar.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;

import com.valvivia.android.radar.StubServerTestCase;
import com.valvivia.android.radar.manager.DeviceInfo;

public class LoadingSmokeTest extends StubServerTestCase {
	@Test
	public void launch() {
		DeviceInfo.sMccMnc = "45005";
		Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
		boolean ok = waitUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
		Intent next = shadowOf(loading).getNextStartedActivity();
		System.out.println("NEXT: " + next + " ok=" + ok + " finishing=" + loading.isFinishing());
	}
}
