package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GpsTestActivityTest {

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
