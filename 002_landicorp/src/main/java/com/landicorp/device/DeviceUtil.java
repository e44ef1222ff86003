package com.landicorp.device;

import android.os.Build;

import com.landicorp.service.ApnController;

/**
 * What this device lets the library do itself. On the 1205A the app runs with system rights and
 * writes APN and location settings directly; elsewhere the requests go to the remote service.
 */
public class DeviceUtil {

	public static boolean is1205A() {
		return Build.MODEL != null && Build.MODEL.contains("1205A");
	}

	public static boolean canSetLocationProvider() {
		return is1205A();
	}

	/**
	 * True between BoundServiceConnection's connect and disconnect callbacks.
	 */
	public static boolean isServiceConnected() {
		return ApnController.isConnected();
	}
}
