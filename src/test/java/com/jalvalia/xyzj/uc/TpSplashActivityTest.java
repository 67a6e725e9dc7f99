/*
 * Checks that the splash activity, once created, started and resumed under Robolectric after
 * AppHost.describeDevice has run, starts TpMainActivity and finishes itself.
 */
package com.jalvalia.xyzj.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TpSplashActivityTest {
	@Test
	public void aDeviceWhoseAbiFitsItsCpuGoesOnToTheGame() {
		AppHost.describeDevice();
		TpSplashActivity splash = Robolectric.buildActivity(TpSplashActivity.class).setup().get();
		// This is null if the splash started no activity, and the next assertion then fails with a
		// NullPointerException rather than an assertion message.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TpMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
