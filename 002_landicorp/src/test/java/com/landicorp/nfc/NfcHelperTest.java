/*
 * Checks that NfcHelper reports and switches the NFC adapter only when the device declares the NFC
 * feature. The feature is declared through Robolectric's package manager shadow.
 */
package com.landicorp.nfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcHelperTest {
	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void switchesTheAdapterOnlyWhereThereIsOne() {
		// The feature is declared before NfcHelper is constructed and queried.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcHelper helper = new NfcHelper(context);
		assertTrue(helper.hasAdapter());
		helper.disableAdapter();
		assertFalse(helper.isEnabled());
		helper.enableAdapter();
		assertTrue(helper.isEnabled());
	}

	@Test
	public void withoutNfcHardwareEnablingIsFalse() {
		// This test declares no NFC feature, so hasAdapter is false and enableAdapter reports
		// false instead of switching anything.
		NfcHelper none = new NfcHelper(context);
		assertFalse(none.hasAdapter());
		assertFalse(none.enableAdapter());
	}
}
