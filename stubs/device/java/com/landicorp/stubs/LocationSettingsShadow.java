package com.landicorp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in part (the device's location settings): the secure GPS setting as the platforms this app
 * was written for keep it. It switches the provider of the location service, which Robolectric keeps
 * in its LocationManager (SDK 35 made the setter a no-op and asks a service Robolectric lacks).
 */
@Implements(Settings.Secure.class)
public class LocationSettingsShadow extends ShadowSettings.ShadowSecure {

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
