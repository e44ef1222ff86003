package com.landicorp.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in part (the device's location service): takes and drops a GpsStatus listener, as the
 * platform does for apps that target SDK 30 like this one; Robolectric refuses them on every SDK
 * after 30. No satellite status is sent.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
