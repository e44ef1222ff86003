package com.landicorp.testconfig;

/**
 * Told by ConnectionKeeper whether the address is connected.
 */
public interface ConnectionListener {
	void onConnect(String address);

	void onDisConnect(String address);
}
