package com.landicorp.service;

/**
 * The remote service's side of APN and GPS settings, for devices where the app cannot write them
 * itself (see DeviceUtil). BoundServiceConnection reports whether the service is connected.
 */
public class ApnController {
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
}
