/*
 * Wraps Android's Bluetooth Low Energy API for adapter power, LE scanning, GATT connection,
 * service discovery and characteristic and descriptor writes, and forwards asynchronous results to
 * abstract hooks that a subclass implements. The constructor gets the BluetoothManager and adapter
 * from the context. It also creates one scan callback and one GATT callback, which startScan,
 * stopScan and the connect overloads without a callback argument all reuse. Adapter power changes
 * reach the hooks only between registerStateReceiver and unregisterStateReceiver. Calls must
 * follow GATT order: connect, then discoverServices, and only after onServicesDiscovered2 can
 * findCharacteristic, setNotification and the write methods find anything.
 */
package com.landicorp.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.codec.HexUtil;
import com.landicorp.logcat.Logger;

import java.util.List;
import java.util.UUID;

/**
 * BLE 基础操作封装：扫描、GATT 连接、特征值与描述符读写。<br>
 * 蓝牙状态变化与 GATT 回调结果交由子类处理。
 * */
public abstract class BluetoothLeBase3 {
	public static final String TAG = "landi_tag_andcomlib_BluetoothLeBase";
	/**
	 * toUuid joins BASE_PREFIX, a four-character short id and BASE_SUFFIX to build a full 128-bit
	 * UUID string.
	 */
	public static final String BASE_PREFIX = "0000";
	public static final String BASE_SUFFIX = "-0000-1000-8000-00805f9b34fb";
	public static final UUID CHARACTERISTIC_UUID = UUID
			.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	public static final UUID SERVICE_UUID = UUID
			.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
	public static final UUID NOTIFY_UUID = UUID
			.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	/**
	 * Built once when the class loads: toUuid("2902") gives "0000" + "2902" + BASE_SUFFIX, that is
	 * 00002902-0000-1000-8000-00805f9b34fb.
	 */
	public static final UUID DESCRIPTOR_UUID = toUuid("2902");
	BluetoothManager bluetoothManager = null;
	BluetoothAdapter bluetoothAdapter = null;
	Context context;
	GattCallback gattCallback;
	ScanCallback scanCallback;
	/**
	 * GattCallback.onConnectionStateChange rewrites this on every connection event, so it follows
	 * the most recent event of whichever connection uses the shared gattCallback.
	 */
	boolean connected;
	private static final int TIMEOUT_MS = 30000;
	/**
	 * Non-null exactly while registered with the context, which keeps register and unregister from
	 * running twice.
	 */
	private StateReceiver stateReceiver = null;

	/**
	 * The regex ".{4}" accepts exactly four characters of any kind, and every other length returns
	 * null. A four-character value that is not hex reaches UUID.fromString, which throws
	 * IllegalArgumentException.
	 */
	private static UUID toUuid(String partName) {
		if (!partName.matches(".{4}"))//限定为4个字符
			return null;
		return UUID.fromString(BASE_PREFIX + partName + BASE_SUFFIX);
	}

	/**
	 * Both callbacks are created once here, so every scan and connection started through the
	 * overloads without a callback reports to the same abstract hooks.
	 */
	public BluetoothLeBase3(Context context) {
		this.context = context;
		bluetoothManager = getBluetoothManager();
		bluetoothAdapter = getBluetoothAdapter();
		gattCallback = new GattCallback();
		scanCallback = new ScanCallback();
	}

	/**
	 * Calling this again while a receiver is registered does nothing. The filter listens only for
	 * ACTION_STATE_CHANGED, which StateReceiver turns into the four power-state hooks.
	 */
	public void registerStateReceiver() {
		if (stateReceiver == null) {
			Logger.log(TAG, "registerBluetoothLeReceiver...");
			stateReceiver = new StateReceiver();
			IntentFilter ifilter = new IntentFilter();
			ifilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			ifilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(stateReceiver, ifilter);
		}
	}

	/**
	 * Does nothing when no receiver is registered. Clearing the field lets a later
	 * registerStateReceiver register a new receiver.
	 */
	public void unregisterStateReceiver() {
		if (stateReceiver != null) {
			Logger.log(TAG, "unregisteredBluetoothLeReceiver...");
			context.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}

	@SuppressLint("NewApi")
	private BluetoothManager getBluetoothManager() {
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	@SuppressLint("NewApi")
	private BluetoothAdapter getBluetoothAdapter() {
		return getBluetoothManager().getAdapter();
	}

	public boolean isAdapterEnabled() {
		return bluetoothAdapter.isEnabled();
	}

	/**
	 * Returns true without touching the adapter when it is already in the requested state.
	 * Otherwise it returns whether enable() or disable() started the change, which finishes later
	 * and is reported through the state receiver hooks.
	 */
	public boolean setAdapterEnabled(boolean enable) {
		boolean enabled = isAdapterEnabled();
		if (enable != enabled) {
			if (enable)
				return bluetoothAdapter.enable();
			else
				return bluetoothAdapter.disable();
		}
		return true;
	}

	public boolean checkAdapterEnabled() {
		boolean isBluetoothEnable = bluetoothAdapter.isEnabled();
		Logger.log(TAG, "isBluetoothEnable = " + isBluetoothEnable);
		return isBluetoothEnable;
	}

	/**
	 * Asks the system BluetoothManager rather than the connected field, so it sees any GATT link
	 * to that address. getRemoteDevice throws IllegalArgumentException for a malformed MAC.
	 */
	public boolean isDeviceConnected(String mac) {
		final BluetoothDevice device = getRemoteDevice(mac);
		final int s = bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
		if (s == BluetoothProfile.STATE_CONNECTED)
			return true;
		else
			return false;
	}

	@SuppressWarnings("deprecation")
	private boolean startScanWith(BluetoothAdapter.LeScanCallback callback) {
		return getBluetoothAdapter().startLeScan(callback);
	}

	public boolean startScan() {
		return startScanWith(scanCallback);
	}

	/**
	 * stopLeScan must receive the same callback instance that started the scan, which is why both
	 * scan methods go through the scanCallback field.
	 */
	@SuppressWarnings("deprecation")
	private void stopScanWith(BluetoothAdapter.LeScanCallback callback) {
		getBluetoothAdapter().stopLeScan(callback);
	}

	public void stopScan() {
		stopScanWith(scanCallback);
	}

	private BluetoothDevice getRemoteDevice(String mac) {
		return bluetoothAdapter.getRemoteDevice(mac);
	}

	/**
	 * Returns the BluetoothGatt handle at once, but the link is up only when
	 * onConnectionStateChange reports it. With autoConnect true, the system waits for the device
	 * to come in range instead of making one direct attempt.
	 */
	public BluetoothGatt connectDevice(final BluetoothDevice device, boolean autoConnect,
			BluetoothGattCallback callback) {
		Logger.log(TAG, "BluetoothGatt:connectGatt");
		return device.connectGatt(context, autoConnect, callback);

	}

	public BluetoothGatt connectDevice(final BluetoothDevice device, boolean autoConnect) {
		return connectDevice(device, autoConnect, gattCallback);
	}

	private BluetoothGatt connectAddress(String mac, boolean autoConnect,
			BluetoothGattCallback callback) {
		return connectDevice(getRemoteDevice(mac), autoConnect, callback);
	}

	/**
	 * Resolves the MAC to a BluetoothDevice, then connects through the shared gattCallback.
	 */
	public BluetoothGatt connectAddress(String mac, boolean autoConnect) {
		return connectDevice(getRemoteDevice(mac), autoConnect);
	}


	@SuppressLint("NewApi")
	public boolean connectGatt(BluetoothGatt gatt) {
		Logger.log(TAG, "BluetoothGatt:connect");
		return gatt.connect();
	}

	/**
	 * Only starts discovery; the result arrives later in onServicesDiscovered2.
	 */
	@SuppressLint("NewApi")
	public boolean discoverServices(BluetoothGatt gatt) {
		return gatt.discoverServices();
	}

	@SuppressLint("NewApi")
	public List<BluetoothGattService> getServices(BluetoothGatt gatt) {
		return gatt.getServices();
	}

	/**
	 * close releases the handle for good, while disconnectGatt below drops only the link and
	 * leaves the handle usable by connectGatt.
	 */
	@SuppressLint("NewApi")
	public void closeGatt(BluetoothGatt gatt) {
		gatt.close();
		Logger.log(TAG, "BluetoothGatt:close");
	}

	@SuppressLint("NewApi")
	public void disconnectGatt(BluetoothGatt gatt) {
		gatt.disconnect();
		Logger.log(TAG, "BluetoothGatt:disconnect");
	}


	/**
	 * Searches every discovered service in order and returns the first characteristic with a
	 * matching UUID. If two services share that UUID, the one listed first wins. Returns null when
	 * nothing matches, including before discovery has finished.
	 */
	public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
		List<BluetoothGattService> services = gatt.getServices();
		for (BluetoothGattService service : services) {
			List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : characteristics) {
				if (characteristic.getUuid().equals(uuid))
					return characteristic;
			}
		}
		return null;
	}

	public void setWriteType(BluetoothGattCharacteristic characteristic, int writeType) {
		characteristic.setWriteType(writeType);
	}

	/**
	 * Sends the value already stored in the characteristic, using the write type set through
	 * setWriteType. true means only that the request was started; the result arrives in
	 * onCharacteristicWritten.
	 */
	@SuppressLint("NewApi")
	public boolean writeCharacteristic(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		return gatt.writeCharacteristic(characteristic);
	}
	

	/**
	 * Only turns on local delivery of changes to onCharacteristicChanged2. The remote side is told
	 * to send them only when a descriptor write goes through writeDescriptor.
	 */
	@SuppressLint("NewApi")
	public boolean setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
			boolean enable) {
		return gatt.setCharacteristicNotification(characteristic, enable);
	}

	/**
	 * Returns null when the characteristic has no descriptor with this UUID.
	 */
	public BluetoothGattDescriptor getDescriptor(
			BluetoothGattCharacteristic characteristic, UUID uuid) {
		return characteristic.getDescriptor(uuid);
	}

	/**
	 * The result arrives in onDescriptorWritten.
	 */
	public boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
		return gatt.writeDescriptor(descriptor);
	}

	/**
	 * Logs each scan result with its hex scan record, then passes the device, RSSI and record
	 * unchanged to onDeviceScanned.
	 */
	class ScanCallback implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			Logger.log(TAG, "device name:" + device.getName() + "#mac:" + device.getAddress()
					+ "#rssi:" + rssi + "#scanRecord:" + HexUtil.toHex(scanRecord));
			onDeviceScanned(device, rssi, scanRecord);

		}
	}

	/**
	 * Logs every GATT event and forwards connection, discovery, write, change and descriptor-write
	 * events to the matching abstract hooks. Characteristic reads, descriptor reads,
	 * reliable-write completion and RSSI reads are only logged.
	 */
	class GattCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			Logger.log(TAG, "onConnectionStateChange status:" + status + " ; newState:"
					+ newState);
			// Example: status 133 with newState STATE_CONNECTED stores false, because both
			// conditions must hold.
			BluetoothLeBase3.this.connected = (status == BluetoothGatt.GATT_SUCCESS)
					&& (newState == BluetoothGatt.STATE_CONNECTED);
			onConnectionStateChanged(gatt, status, newState);
		}

		// New services discovered
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			Logger.log(TAG, "onServicesDiscovered status:" + status);
			onServicesDiscovered2(gatt, status);
		}

		// Result of a characteristic read operation
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			Logger.log(TAG, "onCharacteristicRead characteristic:"
					+ HexUtil.toHex(characteristic.getValue()) + " ; status:" + status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			Logger.log(TAG, "onCharacteristicWrite  ; status:" + status);
			onCharacteristicWritten(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			Logger.log(TAG, "onCharacteristicChanged ");
			onCharacteristicChanged2(gatt, characteristic);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			Logger.log(TAG, "onDescriptorRead");
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			Logger.log(TAG, "onDescriptorWrite status:" + status);
			onDescriptorWritten(gatt, descriptor, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			Logger.log(TAG, "onReliableWriteCompleted status:" + status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			Logger.log(TAG, "onReadRemoteRssi");
		}

	}

	/**
	 * BluetoothAdapter.STATE_OFF：蓝牙模块已关闭。这是系统确认的“关闭”状态。
	 * BluetoothAdapter.STATE_TURNING_ON : 蓝牙模块正在启动 <br>
	 * BluetoothAdapter.STATE_ON ：蓝牙模块已启动，可以正常使用蓝牙。这是蓝牙模块“启动”完成的标志 <br>
	 * BluetoothAdapter.STATE_TURNING_OFF ：蓝牙模块正在关闭 <br>
	 * 
	 * 
	 */
	@SuppressLint("InlinedApi")
	private class StateReceiver extends BroadcastReceiver {
		/**
		 * Maps EXTRA_STATE to one of the four hooks. -1 is the default passed to getIntExtra, so
		 * an intent without the extra, like any unlisted state, calls no hook.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Logger.log(TAG, "BluetoothAdapter.STATE_OFF");
						onTurnedOff();
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Logger.log(TAG, "BluetoothAdapter.STATE_TURNING_ON");
						onTurningOn();
						break;
					case BluetoothAdapter.STATE_ON:
						Logger.log(TAG, "BluetoothAdapter.STATE_ON");
						onTurnedOn();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Logger.log(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
						onTurningOff();
						break;
					case -1:
						break;
					}
				}
			}
		}
	}

	// #################### override method##############################
	public abstract void onTurningOn();

	public abstract void onTurnedOn();

	public abstract void onTurningOff();

	public abstract void onTurnedOff();

	/**
	 * Reached through ScanCallback for every scan result while a scan started by startScan is
	 * running.
	 */
	public abstract void onDeviceScanned(BluetoothDevice device, int rssi, final byte[] scanRecord);

	public abstract void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState);

	/**
	 * Called once discoverServices finishes. Only a status of GATT_SUCCESS means getServices and
	 * findCharacteristic can see the discovered services.
	 */
	public abstract void onServicesDiscovered2(BluetoothGatt gatt, int status);

	public abstract void onCharacteristicWritten(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status);

	public abstract void onCharacteristicChanged2(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic);

	public abstract void onDescriptorWritten(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status);

}
