/*
 * Drives a single Bluetooth LE GATT link: adapter power, scanning, connecting, enabling
 * notifications on one characteristic and writing to another. The request methods here close a
 * ConditionVariable, hand the request to controller and block. GattCallbackImpl, which is the
 * controller, runs the callbacks that set connected, gatt, servicesFound, descriptorWritten,
 * writeSucceeded and writeRequired, and that open the conditions. Calls must come in the order
 * connect, enableNotification, write: gatt is set only by a connected callback, and
 * writeCharacteristic is assigned only during the service discovery that enableNotification
 * starts.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.logcat.Logger;
import com.landicorp.util.ThreadUtil;

/**
 * GATT client for one device. Subclasses get notified values through onValueChanged. Each blocking
 * step has its own ConditionVariable, opened only by the matching callback below and closed before
 * the request, so a callback that comes before the wait still counts.
 */
public abstract class BluetoothLeBase {
	private static final String TAG = "landi_tag_andcomlib_BluetoothLe";
	/**
	 * Milliseconds for every ConditionVariable.block here, which is 30 seconds.
	 */
	private static final int TIMEOUT = 30000;

	Context context;
	GattCallbackImpl controller;
	/**
	 * Adapter state as a BluetoothAdapter STATE_ constant; initState seeds it, and the turning and
	 * turned callbacks set it afterwards.
	 */
	private int state;
	ConditionVariable stateCondition = new ConditionVariable();
	public BluetoothLeBase(Context context){
		this.context = context;
		controller = new GattCallbackImpl(context);
		initState();
	}

	private void initState(){
    	if(isPoweredOn()){
    		state = BluetoothAdapter.STATE_ON;
    	}
    	else {
    		state = BluetoothAdapter.STATE_OFF;
    	}
	}

	public boolean isPoweredOn(){
		return controller.isAdapterEnabled();
	}

	public   boolean  setEnabled(boolean enable){
		return controller.setAdapterEnabled(enable);
    }

	/**
	 * Returns true with no request when checkAdapterEnabled already matches, and false when the
	 * request is refused. Example: enable is true and the adapter is off; setEnabled(true) is
	 * requested, onTurnedOn sets STATE_ON and opens stateCondition, and the result is true. A
	 * turned-off event, or no event within TIMEOUT, gives false.
	 */
	public boolean enableAndWait(boolean enable, boolean wait) {
		boolean result = true;
		if(controller.checkAdapterEnabled() == enable){
			return true;
		}
		//如果已经处于打开/关闭，就不需要了
		stateCondition.close();
		result = setEnabled(enable);
		if(result==false){
			return false;
		}
		//如果走到这，state必定是处于正在打开或者关闭的过程中，那么就可以直接返回了
		if(wait==false){
			return true;
		}
		if(wait){
			boolean blockResult = stateCondition.block(TIMEOUT);
			if(blockResult){
				if (enable) {
					result = state == BluetoothAdapter.STATE_ON;
				} else {
					result = state == BluetoothAdapter.STATE_OFF;
				}
			}
			else{
				result = false;
			}
			stateCondition.close();
		}
		return result;
	}

	public  boolean  startScan(){
		return controller.startScan();
    }

    public void stopScan() {
    	controller.stopScan();
    }

	BluetoothGatt gatt = null;

	ConditionVariable connectCondition = new ConditionVariable();
	ConditionVariable servicesCondition = new ConditionVariable();
	ConditionVariable disconnectCondition = new ConditionVariable();
	ConditionVariable writeCondition = new ConditionVariable();
	ConditionVariable descriptorCondition = new ConditionVariable();
	BluetoothGattCharacteristic writeCharacteristic;
	BluetoothGattCharacteristic notifyCharacteristic;
	boolean connected;
	boolean servicesFound;
	boolean descriptorWritten = false;
	boolean writeSucceeded;
	/**
	 * Starts true so the first enableNotification runs discovery; a successful characteristic
	 * write clears it, and the connection callback can set it again.
	 */
	boolean writeRequired = true;

	public BluetoothGatt getGatt(){
		return gatt;
	}

	public abstract void onValueChanged(byte [] value);

	public void registerStateReceiver() {
		controller.registerStateReceiver();
	}

	public void unregisterStateReceiver() {
		controller.unregisterStateReceiver();
	}

	public boolean connect(String mac, boolean autoconnect, boolean waitForConnected) {
		Logger.log(TAG, "mac:" + mac);
		boolean result = false;
		connectCondition.close();
		// localGatt is used here only for cleanup on failure; onConnectionStateChanged fills the
		// gatt field once the link is up.
		BluetoothGatt localGatt = controller.connectAddress(mac, autoconnect);
		// A fixed pause between connectAddress and connectGatt on every call, whatever wait is
		// asked for.
		ThreadUtil.sleep(3000);

		if (!controller.connectGatt(localGatt)) {
			controller.disconnectGatt(localGatt);
			controller.closeGatt(localGatt);
			return false;
		}

		// Without waiting, true means only that connectGatt accepted the request.
		if (!waitForConnected) {
			return true;
		}
		if (connectCondition.block(TIMEOUT)) {
			// The callback that opened connectCondition wrote connected, so connected tells
			// whether that event was a successful connection.
			if (connected) {
				result = true;
			} else {
				controller.disconnectGatt(localGatt);
				controller.closeGatt(localGatt);
				return false;
			}
		} else {
			// On timeout, as on a failed connection, the pending link is disconnected and closed
			// before returning false.
			connectCondition.close();
			controller.disconnectGatt(localGatt);
			controller.closeGatt(localGatt);
			return false;
		}
		return result;
	}
	/**
	 * Does nothing when not connected or when there is no gatt. With waitForDisconnected the wait
	 * result is ignored, so gatt is closed and cleared even if no disconnect event arrived within
	 * TIMEOUT.
	 */
	public void disconnect(boolean waitForDisconnected) {
		if (!connected) {
			return;
		}
		if (gatt == null) {
			return;
		}
		disconnectCondition.close();
		controller.disconnectGatt(gatt);
		if (waitForDisconnected) {
			disconnectCondition.block(TIMEOUT);
			disconnectCondition.close();
		}
		controller.closeGatt(gatt);
		gatt = null;
		return;
	}
	public boolean enableNotification() {
		boolean result = false;

		if (!connected) {
			return false;
		}
		if (gatt == null) {
			return false;
		}
		// After a successful write, notifications count as already set up and nothing is
		// requested.
		if (!writeRequired) {
			return true;
		}
		servicesCondition.close();
		if (controller.discoverServices(gatt)) {
			result = servicesCondition.block(TIMEOUT);
			// setNotification is tried only when discovery finished in time and found both
			// characteristics.
			if (result && servicesFound) {
				result = controller.setNotification(gatt,
						notifyCharacteristic, true);
				if (result) {
					BluetoothGattDescriptor descriptor = notifyCharacteristic
							.getDescriptor(GattCallbackImpl.DESCRIPTOR_UUID);
					// When the characteristic has no descriptor with DESCRIPTOR_UUID, no
					// descriptor write is made and result keeps the setNotification outcome.
					if (descriptor != null) {
						descriptor
								.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						descriptorCondition.close();
						// Writing ENABLE_NOTIFICATION_VALUE to this descriptor asks the remote
						// device to start sending notifications.
						result = gatt.writeDescriptor(descriptor);
						if (result) {
							result = descriptorCondition.block(TIMEOUT)
									&& descriptorWritten;
							descriptorCondition.close();
						}
					}
				}
			}
			servicesCondition.close();
		}
		return result;
	}

	public boolean write(byte [] data, boolean wait) {
		boolean result = false;

		if (!connected) {
			return false;
		}
		if (gatt == null) {
			return false;
		}
		// Only onServicesDiscovered2 assigns writeCharacteristic.
		writeCharacteristic.setValue(data);
		// WRITE_TYPE_DEFAULT asks for a write with response, which is what produces the
		// onCharacteristicWritten event waited on below.
		writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

		writeCondition.close();
		result = controller.writeCharacteristic(gatt, writeCharacteristic);
		if (result && wait) {
			// With wait, true needs both the write event within TIMEOUT and a GATT_SUCCESS status
			// in it.
			result = writeCondition.block(TIMEOUT) && writeSucceeded;
			writeCondition.close();
		}

		return result;
	}

	/**
	 * Callbacks from BluetoothLeBase3 arrive here and write the outer instance's fields; each one
	 * opens the condition that its request method is blocked on.
	 */
	class GattCallbackImpl extends BluetoothLeBase3{

		public GattCallbackImpl(Context context) {
			super(context);
		}

		@Override
		public void onTurningOn() {
			state = BluetoothAdapter.STATE_TURNING_ON;
		}

		@Override
		public void onTurnedOn() {
			state = BluetoothAdapter.STATE_ON;
			stateCondition.open();
		}

		@Override
		public void onTurningOff() {
			state = BluetoothAdapter.STATE_TURNING_OFF;
		}

		@Override
		public void onTurnedOff() {
			state = BluetoothAdapter.STATE_OFF;
			stateCondition.open();
		}

		@Override
		public void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
		}

		@Override
		public void onConnectionStateChanged(BluetoothGatt gatt, int status,
				int newState) {
			// BluetoothLeBase3 has a connected field of its own, which would hide this one here.
			BluetoothLeBase.this.connected = status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED;
			if (!connected) {
				writeRequired = true;
			} else {
				BluetoothLeBase.this.gatt = gatt;
			}
			// Both conditions open on any connection change, success or not, so the waiters in
			// connect and disconnect read connected to learn the outcome. Example: status
			// GATT_SUCCESS with STATE_CONNECTED sets connected true; any other status or state
			// sets it false.
			connectCondition.open();
			disconnectCondition.open();
		}

		@Override
		public void onServicesDiscovered2(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService service = gatt.getService(SERVICE_UUID);
				if (service != null) {
					notifyCharacteristic = service
							.getCharacteristic(NOTIFY_UUID);
					writeCharacteristic = service
							.getCharacteristic(CHARACTERISTIC_UUID);
					// servicesFound needs both characteristics to be present; a missing service, a
					// missing characteristic or a failed status all leave it false, and the
					// condition opens in every case so the waiter is released at once.
					servicesFound = notifyCharacteristic != null
							&& writeCharacteristic != null;
				} else {
					servicesFound = false;
				}
			} else {
				servicesFound = false;
			}
			servicesCondition.open();
		}

		@Override
		public void onCharacteristicWritten(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			writeSucceeded = status == BluetoothGatt.GATT_SUCCESS;
			if (writeSucceeded) {
				// A successful write makes later enableNotification calls return true without
				// discovery, until a connection callback sets writeRequired again.
				writeRequired = false;
			}
			writeCondition.open();
		}

		@Override
		public void onCharacteristicChanged2(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			onValueChanged(value);
			if(value!=null){
				Logger.log("landi_tag_andcomlib_BluetoothLeBase", "onCharacteristicChanged length:"+value.length);
			}
		}

		@Override
		public void onDescriptorWritten(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Any status other than success makes enableNotification return false after its wait.
			descriptorWritten = status == BluetoothGatt.GATT_SUCCESS;
			descriptorCondition.open();
		}

	}
}
