package com.landicorp.service;

/**
 * The remote service's side of APN and GPS settings, for devices where the app cannot write them
 * itself (see DeviceUtil). BoundServiceConnection reports whether the service is connected.
 */
public class ApnController {
	/** Positions of the settings in the remote service's parameters (AndComLibAidl.setParams). */
	static final int PARAM_APN = 0;
	static final int PARAM_GPS = 1;
	private static ApnController instance = null;
	private static boolean connected = false;

	public static ApnController getInstance() {
		if (instance == null) {
			instance = new ApnController();
		}
		return instance;
	}

	public static void setConnected(boolean isConnected) {
		connected = isConnected;
	}

	public static boolean isConnected() {
		return connected;
	}

	/**
	 * Asks the remote service to make the APN with this id (a carriers table _id) the preferred
	 * one. Skipped when the id is not a number or the service is not bound (then no ServiceController
	 * made the connection, and none is made here).
	 */
	public void setApn(String id) {
		if (!connected) {
			return;
		}
		try {
			ServiceController.getInstance(null).setParams(PARAM_APN, Integer.parseInt(id));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public void setGpsEnabled(boolean enabled) {
		if (connected) {
			ServiceController.getInstance(null).setParams(PARAM_GPS, enabled ? 1 : 0);
		}
	}
}
