/*
 * Lets discovery, LE scans and on/off switching reach the app as broadcasts and callbacks.
 */
package com.landicorp.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in part (Robolectric side of the mPOS card reader stand-in): discovery on the local adapter.
 * startDiscovery() broadcasts ACTION_DISCOVERY_STARTED and one ACTION_FOUND for every ReaderStandIn
 * put; cancelDiscovery() ends a running discovery with ACTION_DISCOVERY_FINISHED, as the platform
 * does. An LE scan reports every BlePeripheralStandIn put to the callback, with its advertisement.
 */
@Implements(BluetoothAdapter.class)
public class ReaderAdapterShadow extends ShadowBluetoothAdapter {

	@Implementation
	@Override
	protected boolean startDiscovery() {
		if (!super.startDiscovery()) {
			return false;
		}
		send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (ReaderStandIn reader : ReaderStandIn.all()) {
			BluetoothDevice device = reader.device();
			send(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_NAME, reader.name()));
		}
		return true;
	}

	@Implementation
	@Override
	protected boolean startLeScan(UUID[] serviceUuids, LeScanCallback callback) {
		if (!super.startLeScan(serviceUuids, callback)) {
			return false;
		}
		for (BlePeripheralStandIn peripheral : BlePeripheralStandIn.all()) {
			// A fixed RSSI of -60, where a device reports the measured signal.
			callback.onLeScan(peripheral.device(), -60, peripheral.advertisement());
		}
		return true;
	}

	@Implementation
	@Override
	protected boolean cancelDiscovery() {
		boolean running = isDiscovering();
		super.cancelDiscovery();
		if (running) {
			send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
		return true;
	}

	@Implementation
	@Override
	protected boolean enable() {
		// Finishes synchronously, sending both broadcasts before returning; a device changes state
		// later.
		turn(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
		return true;
	}

	@Implementation
	@Override
	protected boolean disable() {
		turn(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
		return true;
	}

	private void turn(int turning, int end) {
		int previous = getState();
		if (previous == end) {
			return;
		}
		setState(turning);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, turning)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
		setState(end);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, end)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, turning));
	}

	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
