/*
 * Checks VibratorHelper against Robolectric's Vibrator shadow. vibrate starts a pattern that keeps
 * the vibrator on until cancelVibration stops it.
 */
package com.landicorp.sensor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VibratorHelperTest {

	@Test
	public void vibratesUntilCancelled() {
		Context context = RuntimeEnvironment.getApplication();
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		VibratorHelper helper = new VibratorHelper(context);

		// cancelling before any vibration does nothing
		helper.cancelVibration();
		assertFalse(shadowOf(vibrator).isVibrating());
		helper.vibrate();
		assertTrue(shadowOf(vibrator).isVibrating());
		// In an Android vibration pattern, index 0 is the initial delay and index 1 the first on
		// period, here 1000 ms.
		assertTrue(shadowOf(vibrator).getPattern()[1] == 1000);
		helper.cancelVibration();
		// isCancelled shows that the cancel reached the vibrator after a vibration had started.
		assertTrue(shadowOf(vibrator).isCancelled());
	}
}
