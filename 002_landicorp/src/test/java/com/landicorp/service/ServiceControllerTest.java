/*
 * Binds ServiceController to the service that AndComLibServiceStandIn registers, and checks that
 * Bluetooth and APN calls take effect through that binding. A telephony content provider holding
 * one current APN row is installed first. The controller's static singleton and ApnController's
 * connected flag are reset so the test begins unbound. The binding completes only when the main
 * looper is idled, so initAidl turns from false to true across bind.
 */
package com.landicorp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.landicorp.apn.ApnManager;
import com.landicorp.stubs.AndComLibServiceStandIn;
import com.landicorp.stubs.TelephonyProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceControllerTest {

	@Test
	public void callsReachTheBoundService() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(TelephonyProviderStandIn.class, "telephony");
		ContentValues row = new ContentValues();
		row.put("apn", "cmnet");
		row.put("current", 1);
		// The new row's id is the last path segment of the returned Uri. That id is what applyApn
		// is given and what getCurrentApnId must report back.
		Uri inserted = app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), row);
		AndComLibServiceStandIn.register(app);
		// a fresh start: not bound (the GPS screen binds and leaves the connection behind)
		ApnController.setConnected(false);
		// getInstance keeps a static instance. Clearing that field by reflection makes the next
		// call build a fresh controller for this application.
		ReflectionHelpers.setStaticField(ServiceController.class, "instance", null);
		ServiceController controller = ServiceController.getInstance(app);
		assertFalse(controller.initAidl());

		controller.bind();
		// The service connection callback is delivered on the main looper, so initAidl can succeed
		// only after the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.initAidl());
		assertTrue(controller.enableBluetooth(false));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(controller.enableBluetoothAndWait(true));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// not a 1205A: the APN goes through the service
		ApnManager.applyApn(app, inserted.getLastPathSegment());
		assertEquals(inserted.getLastPathSegment(), ApnManager.getCurrentApnId(app));
	}
}
