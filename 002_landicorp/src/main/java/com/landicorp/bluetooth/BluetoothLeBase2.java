/*
 * Drives Android's Bluetooth Low Energy API for one kind of peripheral. It scans, opens a GATT
 * connection and finds one fixed service holding a write characteristic and a notify
 * characteristic, then writes bytes to the device. Platform callbacks in GattCallbackHandler
 * arrive asynchronously. They store their results in fields and open ConditionVariables; each
 * blocking method closes one of these, starts an operation and waits up to 30 s. writeData can
 * succeed only after discoverServicesBlocking has filled writeCharacteristic. Adapter state
 * broadcasts, scan results and notifications go to abstract methods that a subclass implements.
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
import android.os.ConditionVariable;

import com.landicorp.logcat.Logger;
import com.landicorp.util.ThreadUtil;
import com.landicorp.codec.HexUtil;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public abstract class BluetoothLeBase2{

	/** 通信服务 */
	public static final UUID serviceUuid = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
	
	/** 写数据 characteristic */
	public static final UUID serviceWriteUuid = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
	/** Notify characteristic */
	private static final UUID notifyCharacteristicUuid = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	/** 用于开启notification的descriptor (0x2902) */
	private static final UUID descriptorUuid = shortUuid("2902");
	
	private static final String TAG = "landi_tag_andcomlib_BluetoothLeBase";
	private static final String UUID_PREFIX = "0000";
	private static final String UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";
	private static final int TIMEOUT_MS = 30000;
	
	/**
	 * Builds a full UUID from exactly four characters by joining UUID_PREFIX, the string and
	 * UUID_SUFFIX; e.g. "2902" gives "00002902-0000-1000-8000-00805f9b34fb". Any other length
	 * returns null, and non-hex characters make UUID.fromString throw IllegalArgumentException.
	 */
	private static UUID shortUuid(String shortUuid)
	{
		if(!shortUuid.matches(".{4}"))
			return null;
		else
			return UUID.fromString(UUID_PREFIX + shortUuid + UUID_SUFFIX);
	}
	
	/** 上下文 */
	Context context;
	/** 蓝牙mangager */
	BluetoothManager bluetoothManager = null;
	/** 扫描回调 */
	LeScanCallbackAdapter scanCallback;
	/** 蓝牙adapter */
	BluetoothAdapter bluetoothAdapter = null;
	/** 蓝牙连接 */
	BluetoothGatt gatt = null;
	/** 通信回调 */
	GattCallbackHandler gattCallback;
	/** Notify characteristic */
	BluetoothGattCharacteristic notifyCharacteristic;
	/** 写数据 characteristic */
	BluetoothGattCharacteristic writeCharacteristic;
	/** 写完成信号 */
	private ConditionVariable writeCondition = new ConditionVariable();
	/**
	 * Status of the most recent onCharacteristicWrite for any characteristic; writeDataAndWait
	 * reads it after its wait.
	 */
	private int writeStatus;
	private boolean unusedFlag;
	private int unusedStatus;
	/** 服务发现完成信号 */
	private ConditionVariable servicesCondition = new ConditionVariable();
	/**
	 * Status from the most recent onServicesDiscovered, read by discoverServicesBlocking after its
	 * wait.
	 */
	private int servicesStatus;
	/** 连接完成信号 */
	private ConditionVariable connectCondition = new ConditionVariable();
	/**
	 * True only when the last connection-state callback reported GATT_SUCCESS together with
	 * STATE_CONNECTED; connectAndWait and disconnectBlocking both read it.
	 */
	private boolean connected;
	/** 断开完成信号 */
	private ConditionVariable disconnectCondition = new ConditionVariable();
	/** descriptor写完成信号 */
	private ConditionVariable descriptorCondition = new ConditionVariable();
	/** 蓝牙opening/closing/on/off状态监听器 */
	private AdapterStateReceiver stateReceiver = null;
	
	/**
	 * bluetoothAdapter is fetched once here for isEnabled and getRemoteDevice, while the scan
	 * methods fetch the adapter again on each call.
	 */
	public BluetoothLeBase2(Context context){
		this.context = context;
		
		// 获取蓝牙相关对象
		bluetoothManager = getBluetoothManager();
		bluetoothAdapter = getBluetoothAdapter();
		// 准备通信回调和扫描回调
		gattCallback = new GattCallbackHandler();
		scanCallback = new LeScanCallbackAdapter();
	}
	
	public abstract void onAdapterTurningOn();
	public abstract void onAdapterOn();
	public abstract void onAdapterTurningOff();
	public abstract void onAdapterOff();
	public abstract void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord);
	public abstract void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	private BluetoothManager getBluetoothManager()
	{
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}
	private BluetoothAdapter getBluetoothAdapter()
	{
		return getBluetoothManager().getAdapter();
	}
	
	public boolean isEnabled() {
		return bluetoothAdapter.isEnabled();
	}
	public boolean setEnabled(boolean enabled)
	{
		// 状态没变不需要操作
		if (enabled != isEnabled())
		{
		
			if(enabled)
				return bluetoothAdapter.enable();
			else
				return bluetoothAdapter.disable();
		}
		return true;
	}
	
	/**
	 * The same scanCallback instance is used to start and to stop, because stopLeScan stops the
	 * scan tied to that callback object.
	 */
	public boolean startScan() {
		return startScanWith(scanCallback);
	}
	private boolean startScanWith(BluetoothAdapter.LeScanCallback callback) {
		return getBluetoothAdapter().startLeScan(callback);
	}
	public void stopScan() {
		stopScanWith(scanCallback);
	}
	private void stopScanWith(BluetoothAdapter.LeScanCallback callback) {
		getBluetoothAdapter().stopLeScan(callback);
	}
	/**
	 * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address, so
	 * the address-based connectGatt and isConnected throw too.
	 */
	private BluetoothDevice getRemoteDevice(String address) {
		return bluetoothAdapter.getRemoteDevice(address);
	}
	private BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect,
			BluetoothGattCallback callback) {
		Logger.debug(TAG,"BluetoothGatt:connectGatt");
		return device.connectGatt(context, autoConnect, callback);
	}
	/**
	 * Public connections always use the single gattCallback, so results from every connection go
	 * to the same fields and conditions.
	 */
	public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect) {
		return connectGatt(device, autoConnect, gattCallback);
	}
	private BluetoothGatt connectGatt(String address, boolean autoConnect,
			BluetoothGattCallback callback) {
		return connectGatt(getRemoteDevice(address), autoConnect, callback);
	}
	public BluetoothGatt connectGatt(String address, boolean autoConnect) {
		return connectGatt(getRemoteDevice(address), autoConnect);
	}
	public boolean connect(BluetoothGatt gatt) {
		Logger.debug(TAG,"BluetoothGatt:connect");
		return gatt.connect();
	}
	public void close(BluetoothGatt gatt) {
		gatt.close();
		Logger.debug(TAG,"BluetoothGatt:close");
	}
	public void disconnect(BluetoothGatt gatt) {
		gatt.disconnect();
		Logger.debug(TAG,"BluetoothGatt:disconnect");
	}

	/**
	 * Can block for about 33 s: a fixed 3 s pause after connectGatt, then up to 30 s waiting for
	 * onConnectionStateChange. connectCondition is closed first so a callback from before this
	 * call cannot end the wait. On every failure path the GATT is disconnected and closed before
	 * null is returned, so the caller gets either a connected GATT or null.
	 */
	public BluetoothGatt connectAndWait(String address, boolean autoConnect) {
		Logger.debug(TAG, "mac:"+address);
		connectCondition.close();
		BluetoothGatt tempGatt = connectGatt(address, autoConnect);
		ThreadUtil.sleep(3000);
		// A false return means the stack refused the connect request, so the attempt ends.
		if(!connect(tempGatt)){
			disconnect(tempGatt);
			close(tempGatt);
			
			return null;
		}
		
		if(!connectCondition.block(TIMEOUT_MS)){
			disconnect(tempGatt);
			close(tempGatt);
			return null;
		}
		// The callback opens connectCondition for disconnects as well, so connected tells which
		// event ended the wait.
		if(!connected)
		{
			disconnect(tempGatt);
			close(tempGatt);
			return null;
		}
		else
			return tempGatt;
	}
	
	/**
	 * A null gatt counts as already disconnected. The GATT is closed whether or not the callback
	 * came in time. True means the callback arrived within 30 s and left connected false.
	 */
	public boolean disconnectBlocking(BluetoothGatt gatt) {
		if(gatt == null)
			return true;
		
		disconnectCondition.close();
		disconnect(gatt);
		boolean noEx = disconnectCondition.block(TIMEOUT_MS);
		disconnectCondition.close();
		close(gatt);
		
		return noEx && (!connected);
	}
	
	/**
	 * Returns false at once if the stack will not start discovery. Otherwise it returns true only
	 * when onServicesDiscovered arrives within 30 s with GATT_SUCCESS. A true result does not
	 * prove the service was found: if gatt.getService returned null, the two characteristic fields
	 * keep their earlier values.
	 */
	public boolean discoverServicesBlocking(BluetoothGatt gatt) {
		servicesCondition.close();
		if(!gatt.discoverServices())
			return false;
		boolean noEx = servicesCondition.block(TIMEOUT_MS);
		servicesCondition.close();
		return noEx && (servicesStatus == BluetoothGatt.GATT_SUCCESS);
	}
	/*****************************
	 * 读写
	 *****************************/
	public List<BluetoothGattService> getServices(BluetoothGatt gatt) {
		return gatt.getServices();
	}
	
	/**
	 * Returns the first characteristic with the UUID, in service and characteristic order, or
	 * null; nothing is found until services have been discovered.
	 */
	public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
		for(BluetoothGattService service : gatt.getServices())
		{
			for(BluetoothGattCharacteristic characteristic : service.getCharacteristics())
			{
				if(characteristic.getUuid().equals(uuid))
				{
					return characteristic;
				}
			}
		}
		return null;
	}
	/**
	 * The gatt argument is not used; the characteristic comes from the last successful discovery.
	 */
	private BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGatt gatt) {
		return writeCharacteristic;
	}
	private BluetoothGattCharacteristic getNotifyCharacteristic(BluetoothGatt gatt) {
		return notifyCharacteristic;
	}
	public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		return gatt.writeCharacteristic(characteristic);
	}
	/**
	 * Returns false when gatt is null or no write characteristic is known. Otherwise the result
	 * only says whether the stack accepted the write, not whether it finished. WRITE_TYPE_DEFAULT
	 * requests a write with response, which is what produces the onCharacteristicWrite that
	 * writeDataAndWait waits for.
	 */
	public boolean writeData(BluetoothGatt gatt, byte[] values) {
		if (gatt == null)
		{
			Logger.error(TAG,"lost connection");
			return false;
		}
		boolean result = false;
		BluetoothGattCharacteristic characteristic = getWriteCharacteristic(gatt);
		if (characteristic != null)
		{
			characteristic.setValue(values);
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			result = writeCharacteristic(gatt, characteristic);
		}
		return result;
	}
	
	/**
	 * The write condition is closed before sending, so a completion from an earlier write cannot
	 * end this wait. With needResponse false, true means only that the write was queued.
	 */
	public boolean writeDataAndWait(BluetoothGatt gatt, byte[] values, boolean needResponse)
	{
		boolean noEx = false;
		closeWriteLock();
		if(writeData(gatt, values))
		{
			if(needResponse)
			{
				noEx = awaitWriteLock(TIMEOUT_MS);
				// Both checks are needed: after a timeout, writeStatus still holds an earlier
				// write's status, which may be GATT_SUCCESS.
				noEx = (writeStatus == BluetoothGatt.GATT_SUCCESS) && noEx;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
		// Closed again so the next call starts from a closed condition.
		closeWriteLock();
		return noEx;
	}
	private void openWriteLock(){
		writeCondition.open();
	}
	private boolean awaitWriteLock(int timeout){
		return writeCondition.block(timeout);
	}
	private void closeWriteLock(){
		writeCondition.close();
	}
	public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		return gatt.setCharacteristicNotification(characteristic, enabled);
	}
	/**
	 * Turns on notifications in two steps using notifyCharacteristic from the last discovery. The
	 * result says whether the descriptor write was accepted. The method does not wait for
	 * onDescriptorWrite.
	 */
	public boolean enableNotification(BluetoothGatt gatt) {
		boolean result = false;
		BluetoothGattCharacteristic service = getNotifyCharacteristic(gatt);
		if (service != null)
		{
			setCharacteristicNotification(gatt, service, true); // enables
																// local
																// notification

			BluetoothGattDescriptor descriptor = service.getDescriptor(descriptorUuid);
			if (descriptor != null) {

				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); // enables
																		// remote
																		// notification
				result = gatt.writeDescriptor(descriptor); 
			}
		}
		Logger.debug(TAG,"readCharacteristicNotification:" + result);
		return result;
	}
	
	/**
	 * Asks BluetoothManager for the device's GATT connection state, so the answer does not depend
	 * on the connected field.
	 */
	public boolean isConnected(String mac){
		BluetoothDevice device = getRemoteDevice(mac);
		return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
	}
	
	/**
	 * The null check keeps the receiver from being registered twice; unregisterReceiver resets the
	 * field so a later call can register again.
	 */
	public void registerReceiver()
	{
		if (stateReceiver == null) {
			Logger.debug(TAG,"registerBluetoothLeReceiver...");
			stateReceiver = new AdapterStateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(stateReceiver, intentFilter);
		}
	}
	public void unregisterReceiver()
	{
		if (stateReceiver != null) 
		{
			Logger.debug(TAG,"unregisteredBluetoothLeReceiver...");
			context.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}
	
	/**
	 * Maps ACTION_STATE_CHANGED broadcasts to the four abstract adapter callbacks. A missing
	 * EXTRA_STATE reads as -1, matches no case and is ignored.
	 */
	private class AdapterStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (this) {
				if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
				{
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			        switch(state){
			        case BluetoothAdapter.STATE_OFF:
						Logger.debug(TAG,"BluetoothAdapter.STATE_OFF");
			        	onAdapterOff();
			        	break;
			        case BluetoothAdapter.STATE_ON:
						Logger.debug(TAG,"BluetoothAdapter.STATE_ON");
			        	onAdapterOn();
			        	break;
			        case BluetoothAdapter.STATE_TURNING_OFF:
						Logger.debug(TAG,"BluetoothAdapter.STATE_TURNING_OFF");
			        	onAdapterTurningOff();
			        	break; 
			        case BluetoothAdapter.STATE_TURNING_ON:
						Logger.debug(TAG,"BluetoothAdapter.STATE_TURNING_ON");
			        	onAdapterTurningOn();
			        	break;
			        }
				}
			}
		}
		
	}
	
	/**
	 * Logs each scan result, with the raw advertising bytes as hex, and forwards it to
	 * onDeviceScanned.
	 */
	class LeScanCallbackAdapter implements BluetoothAdapter.LeScanCallback
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Logger.debug(TAG,"device name:"+device.getName()+"#mac:"+device.getAddress()+"#rssi:"+rssi+"#scanRecord:"+HexUtil.toHexString(scanRecord));
			BluetoothLeBase2.this.onDeviceScanned(device, rssi, scanRecord);
		}
		
	}

	/** gatt通信回调 */
	class GattCallbackHandler extends BluetoothGattCallback
	{

		/**
		 * Every state change opens both the connect and the disconnect condition, so whichever
		 * blocking call is waiting wakes and reads connected. The gatt is stored for
		 * enableNotifyDescriptor.
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			BluetoothLeBase2.this.gatt = gatt;
			Logger.debug(TAG,"onConnectionStateChange status:"+status + " ; newState:"+newState);
			connected = (status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_CONNECTED);
			connectCondition.open();
			disconnectCondition.open();
		}

		/**
		 * servicesStatus is set before the condition opens, so discoverServicesBlocking reads this
		 * call's status. The characteristics are looked up only on success, and either one is null
		 * if the service lacks it.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			BluetoothLeBase2.this.gatt = gatt;
			servicesStatus = status;
			Logger.debug(TAG,"onServicesDiscovered status:"+status);
			// 找到所需的通信服务和characteristic
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				BluetoothGattService service = gatt.getService(serviceUuid);
				if(service != null)
				{
					notifyCharacteristic = service.getCharacteristic(notifyCharacteristicUuid);
					writeCharacteristic = service.getCharacteristic(serviceWriteUuid);
				}
			}
			servicesCondition.open();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			Logger.debug(TAG,"onCharacteristicRead characteristic:"+HexUtil.toHexString(characteristic.getValue()) + " ; status:"+status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			Logger.debug(TAG,"onCharacteristicWrite "+" ; status:"+status);
			// The status is recorded for every characteristic, but only a write to
			// serviceWriteUuid wakes writeDataAndWait.
			writeStatus = status;
			if (characteristic.getUuid().equals(serviceWriteUuid)) {
				openWriteLock();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// Only changes on the notify characteristic reach onNotification; changes on any other
			// characteristic are dropped.
			if (characteristic.getUuid().equals(notifyCharacteristicUuid)) {
				// notification from remote device
				onNotification(gatt, characteristic);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			Logger.debug(TAG,"onDescriptorRead");
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			Logger.debug(TAG,"onDescriptorWrite");
			// Wakes enableNotifyDescriptor whatever status the write reports.
			descriptorCondition.open();
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			Logger.debug(TAG,"onReliableWriteCompleted status:"+status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			Logger.debug(TAG,"onReadRemoteRssi");
		}
		
	}
	
	/**
	 * Blocking form of enableNotification that uses the gatt stored by the callbacks. It returns
	 * false at the first failing step. It returns true only when the descriptor write was queued
	 * and onDescriptorWrite arrived within 30 s.
	 */
	private boolean enableNotifyDescriptor()
	{
		if(notifyCharacteristic == null)
			return false;
	    if(!setCharacteristicNotification(gatt,notifyCharacteristic,true))
	    	return false;
		BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(descriptorUuid);
		if (descriptor == null)
			return false;
		descriptorCondition.close();
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); // enables remote notification
		boolean result = gatt.writeDescriptor(descriptor);
		Logger.debug(TAG,"writeDescriptor = " + result);
		if(result)
		{
			result = descriptorCondition.block(TIMEOUT_MS);
			if(result)
				descriptorCondition.close();
		}
		return result;
	}
}
