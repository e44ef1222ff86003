/*
 * Sends command codes to GpsCommandHandler and checks each result code. Open, close and restart
 * are also confirmed through gpsManager.isGpsEnabled.
 */
package com.landicorp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GpsCommandHandlerTest {

	@Test
	public void commandCodes() {
		Application app = RuntimeEnvironment.getApplication();
		// a 1205A switches the GPS provider itself
		ShadowBuild.setModel("1205A");
		// Starts with the GPS provider off, so the open command has a visible effect.
		Settings.Secure.setLocationProviderEnabled(app.getContentResolver(), LocationManager.GPS_PROVIDER, false);
		GpsCommandHandler handler = new GpsCommandHandler(app);
		// info is answered before any satellite-status event
		assertEquals(GpsCommandHandler.RESULT_SUCCESS, handler.handleCommand(GpsCommandHandler.COMMAND_GET_INFO, null));

		assertEquals(GpsCommandHandler.RESULT_SUCCESS, handler.handleCommand(GpsCommandHandler.COMMAND_OPEN_GPS, null));
		assertTrue(handler.gpsManager.isGpsEnabled());
		// closing turns it off, and a restart turns it on again
		assertEquals(GpsCommandHandler.RESULT_SUCCESS, handler.handleCommand(GpsCommandHandler.COMMAND_CLOSE_GPS, null));
		assertFalse(handler.gpsManager.isGpsEnabled());
		// A restart from the closed state must leave GPS on.
		assertEquals(GpsCommandHandler.RESULT_SUCCESS, handler.handleCommand(GpsCommandHandler.COMMAND_RESTART, null));
		assertTrue(handler.gpsManager.isGpsEnabled());

		// These codes give the unsupported result, while 99 gives failure, so the handler tells
		// the two groups apart.
		for (int code : new int[] {2, 3, 10, 11, 32}) {
			assertEquals(GpsCommandHandler.RESULT_UNSUPPORTED, handler.handleCommand(code, null));
		}
		assertEquals(GpsCommandHandler.RESULT_FAILURE, handler.handleCommand(99, null));
	}
}
