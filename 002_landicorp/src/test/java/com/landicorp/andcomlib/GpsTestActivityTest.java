package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpsTestActivityTest.GpsStatusLocationManager.class, GpsTestActivityTest.LocationSettings.class})
public class GpsTestActivityTest {

	/**
	 * Robolectric refuses GpsStatus listeners on every SDK after 30; the platform still takes them
	 * from apps that target 30, as this one does.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusLocationManager extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}
	}

	/**
	 * The secure location setting as the platforms this app was written for keep it (SDK 35 made
	 * the setter a no-op): it switches the provider of the location service, which Robolectric keeps
	 * in its LocationManager.
	 */
	@Implements(Settings.Secure.class)
	public static class LocationSettings extends ShadowSettings.ShadowSecure {
		@Implementation
		protected static boolean isLocationProviderEnabled(ContentResolver resolver, String provider) {
			return locationManager().isProviderEnabled(provider);
		}

		@Implementation
		protected static void setLocationProviderEnabled(ContentResolver resolver, String provider, boolean enabled) {
			shadowOf(locationManager()).setProviderEnabled(provider, enabled);
		}

		private static LocationManager locationManager() {
			return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		}
	}

	@Test
	public void opensGpsAndShowsTheTrackedPosition() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// a device without system rights hands the switch to the remote service, which is not bound
		GpsTestActivity screen = MenuScreens.open(0, GpsTestActivity.class);
		TextView status = screen.findViewById(R.id.statusView);
		screen.findViewById(R.id.openButton).performClick();
		assertFalse(screen.gpsManager.isGpsEnabled());
		screen.findViewById(R.id.startTrackButton).performClick();
		assertEquals("GPS未打开", status.getText().toString());

		// the 1205A writes the setting itself
		ShadowBuild.setModel("1205A");
		screen.findViewById(R.id.openButton).performClick();
		assertTrue(screen.gpsManager.isGpsEnabled());
		assertEquals("打开GPS", status.getText().toString());
		screen.findViewById(R.id.startTrackButton).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		MenuScreens.waitUntil(() -> status.getText().toString().equals("经度：31.2; 纬度：121.5\r\n"));
		screen.findViewById(R.id.stopTrackButton).performClick();
	}
}
