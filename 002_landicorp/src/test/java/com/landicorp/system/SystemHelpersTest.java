/*
 * Checks three system helpers under Robolectric. AppInfo reads the package name, label and version
 * from the app's manifest. ActivityChecker tells whether an action resolves to an activity in the
 * default category. LTBattery turns ACTION_BATTERY_CHANGED broadcasts into a percentage and a
 * voltage, and the main looper is idled after each broadcast so it is delivered before the values
 * are read.
 */
package com.landicorp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemHelpersTest {
	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void appInfoReadsTheManifest() {
		AppInfo info = new AppInfo(context);
		assertEquals("com.landicorp.andcomlib", info.getPackageName());
		assertEquals("andcomlib", info.getAppLabel());
		assertEquals("1.0", info.getVersionName());
	}

	@Test
	public void activityCheckerFindsOnlyDefaultCategoryActivities() {
		ActivityChecker checker = new ActivityChecker();
		// Beam and BeamActivity take NDEF_DISCOVERED in the default category
		assertTrue(checker.canHandleIntent(context, NfcAdapter.ACTION_NDEF_DISCOVERED));
		// the launcher entry has no default category
		assertFalse(checker.canHandleIntent(context, Intent.ACTION_MAIN));
		// An action that no activity declares resolves to nothing.
		assertFalse(checker.canHandleIntent(context, "com.landicorp.NO_SUCH_ACTION"));
	}

	@Test
	public void batteryReadsTheBatteryBroadcast() {
		LTBattery battery = new LTBattery(context);
		battery.registerReceiver();
		// before any broadcast the scale is 0
		assertEquals(0, battery.getBatteryPercent());

		// Level 37 of scale 50 gives 37 * 100 / 50 = 74 percent, and the voltage 4100 is reported
		// unchanged.
		context.sendBroadcast(batteryChanged(37, 50, 4100));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(74, battery.getBatteryPercent());
		assertEquals(4100, battery.getVoltage());

		context.sendBroadcast(batteryChanged(1, 3, 3600));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// Level 1 of scale 3 is 33.3 percent, and the fraction is dropped to give 33.
		assertEquals(33, battery.getBatteryPercent());

		battery.unregisterReceiver();
		// After unregisterReceiver, this broadcast (50 of 50, which would be 100) is not received,
		// so the last value, 33, remains.
		context.sendBroadcast(batteryChanged(50, 50, 4200));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(33, battery.getBatteryPercent());
	}

	/**
	 * Builds a battery broadcast with the level, scale and voltage extras that the helper's
	 * results are derived from.
	 */
	private static Intent batteryChanged(int level, int scale, int voltage) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
				.putExtra("voltage", voltage);
	}
}
