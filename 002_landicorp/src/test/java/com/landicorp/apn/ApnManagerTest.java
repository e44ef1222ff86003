/*
 * Tests ApnManager against a telephony content provider registered under the "telephony" authority
 * and filled through insert. The MMS tests first select an APN with setApnSystem. They then check
 * that applyMmsApn moves the current APN from cmwap to cmnet, and keeps it when it is already off
 * cmwap or when no cmwap row exists. The last test checks the MMSC and proxy chosen from the
 * subscriber ID.
 */
package com.landicorp.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.landicorp.stubs.TelephonyProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ApnManagerTest {

	/**
	 * Inserts one carriers row marked current and returns the last segment of the new row's URI,
	 * the id that setApnSystem and getCurrentApnId work with.
	 */
	static String insert(Application app, String apn, String proxy) {
		ContentValues row = new ContentValues();
		row.put("apn", apn);
		row.put("proxy", proxy);
		row.put("current", 1);
		return app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), row).getLastPathSegment();
	}

	@Test
	public void mmsApnSwitchesFromWapToCmnet() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowBuild.setModel("1205A");
		// Registered in each test before any insert, because Robolectric gives every test a fresh
		// application.
		Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "telephony");
		String wap = insert(app, "cmwap", "10.0.0.172");
		String net = insert(app, "cmnet", "");
		ApnManager.setApnSystem(app, wap);
		assertEquals(wap, ApnManager.getCurrentApnId(app));
		assertTrue(ApnManager.isApnExists(app, "cmnet"));
		assertFalse(ApnManager.isApnExists(app, "3gnet"));

		assertTrue(ApnManager.applyMmsApn(app));
		assertEquals(net, ApnManager.getCurrentApnId(app));
		// already off the wap APN: nothing changes
		ApnManager.applyMmsApn(app);
		assertEquals(net, ApnManager.getCurrentApnId(app));
	}

	@Test
	public void mmsApnStaysWhenNoWapApnExists() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowBuild.setModel("1205A");
		Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "telephony");
		String net = insert(app, "cmnet", "");
		ApnManager.setApnSystem(app, net);
		assertTrue(ApnManager.applyMmsApn(app));
		assertEquals(net, ApnManager.getCurrentApnId(app));
	}

	@Test
	public void carrierFromTheImsi() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ApnManager manager = new ApnManager();
		shadowOf(telephony).setSubscriberId("460001234567890");
		manager.detectCarrier(app);
		assertEquals(ApnManager.mobileMmsc, manager.getMmscUrl());
		assertEquals(ApnManager.mobileMmsProxy, manager.getMmsProxy());
		// A different subscriber ID still leads to the mobile MMSC, the same as the first.
		shadowOf(telephony).setSubscriberId("310260000000000");
		manager.detectCarrier(app);
		assertEquals(ApnManager.mobileMmsc, manager.getMmscUrl());
	}
}
