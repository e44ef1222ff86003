package com.landicorp.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in part (Robolectric side of the mPOS card reader stand-in): a remote BluetoothDevice as the
 * platform shows it. Every RFCOMM socket made for it (also through the hidden methods that
 * BluetoothReflector calls by reflection) is a fresh socket bound to this device. Bonding with a
 * ReaderStandIn at this address: without a PIN it bonds at once; with one it sends
 * ACTION_PAIRING_REQUEST (PIN variant) and bonds when setPin gets that PIN, else the bond fails.
 * removeBond() undoes a bond. Each step is broadcast as ACTION_BOND_STATE_CHANGED, as the
 * platform does.
 */
@Implements(BluetoothDevice.class)
public class ReaderDeviceShadow extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		return socket();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return socket();
	}

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) {
		return socket();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int channel) {
		return socket();
	}

	private BluetoothSocket socket() {
		return ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
				ClassParameter.from(BluetoothDevice.class, device));
	}

	@Implementation
	@Override
	protected boolean createBond() {
		ReaderStandIn reader = ReaderStandIn.at(device.getAddress());
		if (reader == null || getBondState() != BluetoothDevice.BOND_NONE) {
			return false;
		}
		bond(BluetoothDevice.BOND_BONDING);
		if (reader.pin() == null) {
			bond(BluetoothDevice.BOND_BONDED);
		} else {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
		}
		return true;
	}

	@Implementation
	@Override
	protected boolean setPin(byte[] pin) {
		super.setPin(pin);
		ReaderStandIn reader = ReaderStandIn.at(device.getAddress());
		if (reader == null || getBondState() != BluetoothDevice.BOND_BONDING) {
			return false;
		}
		boolean right = pin != null && new String(pin).equals(reader.pin());
		bond(right ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		return true;
	}

	@Implementation
	@Override
	protected boolean removeBond() {
		if (getBondState() != BluetoothDevice.BOND_BONDED) {
			return false;
		}
		bond(BluetoothDevice.BOND_NONE);
		return true;
	}

	private void bond(int state) {
		int previous = getBondState();
		setBondState(state);
		if (state == BluetoothDevice.BOND_BONDED) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
			bonded.add(device);
			((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
		} else if (state == BluetoothDevice.BOND_NONE) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
			bonded.remove(device);
			((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
	}
}
