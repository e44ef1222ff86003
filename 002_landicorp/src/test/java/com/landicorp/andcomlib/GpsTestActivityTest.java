package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.landicorp.service.ApnController;
import com.landicorp.service.ServiceController;
import com.landicorp.stubs.AndComLibServiceStandIn;
import com.landicorp.test.MenuScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpsTestActivityTest {
	/**
	 * The location service whose shadow switches the provider and feeds the simulated fix.
	 */
	LocationManager locations;

	@Before
	public void gpsOffAndNotBound() {
		locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS starts off, so tracking at first shows the not-open status.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Clears the connected flag so the wait below sees this test's binding, not an earlier
		// one.
		ApnController.setConnected(false);
		// ServiceController keeps its instance in a static field; nulling it forces a fresh
		// controller in each test.
		ReflectionHelpers.setStaticField(ServiceController.class, "instance", null);
	}

	@Test
	public void opensGpsThroughTheServiceAndShowsTheTrackedPosition() throws Exception {
		// a device without system rights: the screen binds the remote service, which switches GPS
		AndComLibServiceStandIn.register(RuntimeEnvironment.getApplication());
		GpsTestActivity screen = MenuScreens.open(0, GpsTestActivity.class);
		TextView status = screen.findViewById(R.id.statusView);
		screen.findViewById(R.id.startTrackButton).performClick();
		// Tracking before GPS is open only shows the not-open status.
		assertEquals("GPS未打开", status.getText().toString());
		// Waits for the service binding to complete before asking for GPS.
		MenuScreens.waitUntil(ApnController::isConnected);
		screen.findViewById(R.id.openButton).performClick();
		assertTrue(screen.gpsManager.isGpsEnabled());
		assertEquals("打开GPS", status.getText().toString());
		screen.findViewById(R.id.startTrackButton).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		// A fix at latitude 31.2 and longitude 121.5 must show longitude first, then latitude,
		// ending with CRLF.
		shadowOf(locations).simulateLocation(fix);
		MenuScreens.waitUntil(() -> status.getText().toString().equals("经度：121.5; 纬度：31.2\r\n"));
		screen.findViewById(R.id.stopTrackButton).performClick();
		screen.findViewById(R.id.closeButton).performClick();
		assertFalse(screen.gpsManager.isGpsEnabled());
	}

	@Test
	public void opensWithoutTheServiceInstalled() throws Exception {
		GpsTestActivity screen = MenuScreens.open(0, GpsTestActivity.class);
		screen.findViewById(R.id.startTrackButton).performClick();
		assertEquals("GPS未打开", ((TextView) screen.findViewById(R.id.statusView)).getText().toString());
		// nothing was bound, so leaving the screen unbinds nothing: Android refuses that unbind
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
		// Called directly so any throw fails the test at this line.
		screen.onDestroy();
	}
}
