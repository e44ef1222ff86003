package com.landicorp.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import com.landicorp.bluetooth.BluetoothLeBase3;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a BLE peripheral (a device, which cannot be had here) with the "transparent UART"
 * service that BluetoothLeActivity uses: a notify characteristic with its client configuration
 * descriptor, and a write characteristic (the UUIDs of BluetoothLeBase3).
 *
 * API (tests and runs, inside Robolectric):
 *   BlePeripheralStandIn.put("8C:DE:52:3C:6D:8B", "BLE-UART")   a peripheral at that address
 *   ReaderAdapterShadow reports every peripheral put to an LE scan (its name in the advertisement);
 *   a GATT connected to it (Robolectric's ShadowBluetoothGatt) discovers the service, allows the
 *   notification and takes the descriptor and characteristic writes.
 *   BlePeripheralStandIn.clear() (after each test)
 */
public class BlePeripheralStandIn {

	private static final Map<String, BlePeripheralStandIn> peripherals = new ConcurrentHashMap<>();

	private final BluetoothDevice device;
	private final byte[] advertisement;

	private BlePeripheralStandIn(String address, String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toUpperCase());
		ReaderDeviceShadow shadow = Shadow.extract(device);
		shadow.setName(name);
		shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadow.setGattConnectionInterceptor(gatt -> {
			BluetoothGattService service = new BluetoothGattService(BluetoothLeBase3.SERVICE_UUID,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeBase3.NOTIFY_UUID,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeBase3.DESCRIPTOR_UUID,
					BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(notify);
			service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeBase3.CHARACTERISTIC_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			ShadowBluetoothGatt peer = Shadow.extract(gatt);
			peer.addDiscoverableService(service);
			peer.allowCharacteristicNotification(notify);
		});
		// one AD structure: the complete local name
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		advertisement = new byte[text.length + 2];
		advertisement[0] = (byte) (text.length + 1);
		advertisement[1] = 0x09;
		System.arraycopy(text, 0, advertisement, 2, text.length);
	}

	public static BlePeripheralStandIn put(String address, String name) {
		BlePeripheralStandIn peripheral = new BlePeripheralStandIn(address, name);
		peripherals.put(peripheral.device.getAddress(), peripheral);
		return peripheral;
	}

	static Collection<BlePeripheralStandIn> all() {
		return peripherals.values();
	}

	public static void clear() {
		for (BlePeripheralStandIn peripheral : peripherals.values()) {
			Shadow.<ReaderDeviceShadow>extract(peripheral.device).setGattConnectionInterceptor(null);
		}
		peripherals.clear();
	}

	public BluetoothDevice device() {
		return device;
	}

	byte[] advertisement() {
		return advertisement;
	}
}
