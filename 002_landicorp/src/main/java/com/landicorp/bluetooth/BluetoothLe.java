/*
 * Gives callers one object for BLE work and tracks whether the Bluetooth adapter is on. Most
 * public methods hand straight off to an inner BluetoothLeImpl, which extends BluetoothLeBase2 and
 * turns its callbacks into state held here. Adapter broadcasts reach this class only after
 * registerReceiver. They update adapterState and open stateCondition, which enableAndWait waits
 * on. Data notified by the remote device is passed to the abstract onValueChanged, which a
 * subclass implements to receive incoming bytes.
 */
package com.landicorp.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.logcat.Logger;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public abstract class BluetoothLe {
	/**
	 * Upper bound for the wait in enableAndWait; a timeout makes that call return false.
	 */
	private static final int TIMEOUT_MS = 30000;
	private static final String TAG = "landi_tag_andcomlib_BluetoothLe";
	/** 蓝牙模块自己处理的接口封装 */
	BluetoothLeImpl base;
	/**
	 * Holds one of the BluetoothAdapter STATE_ constants. It starts as ON or OFF from updateState
	 * and is then written by the inner callbacks when broadcasts arrive.
	 */
	private int adapterState;
	/**
	 * Opened only by the ON and OFF callbacks, not the TURNING ones, so a waiter wakes only when
	 * the adapter reaches a final state.
	 */
	ConditionVariable stateCondition = new ConditionVariable();
	Context context;
	byte[] lastValue = null;

	
	public BluetoothLe(Context context){
		this.context = context;
		// The impl must exist before updateState, which reads isEnabled through it.
		base = new BluetoothLeImpl(context);
		updateState();
	}
	/**
	 * Receives the notify characteristic's current value, which may be null, on the thread that
	 * delivers GATT callbacks.
	 */
	public abstract void onValueChanged(byte[] value);
	
	/** 初始化状态 */
	private void updateState()
	{
		if(isEnabled())
			adapterState = BluetoothAdapter.STATE_ON;
		else
			adapterState = BluetoothAdapter.STATE_OFF;
	}
	/** 获取蓝牙适配器开启状态 */
	public boolean isEnabled()
	{
		return base.isEnabled();
	}
	/** 设置蓝牙适配器状态 */
	public boolean setEnabled(boolean enabled)
	{
		return base.setEnabled(enabled);
	}
	 /** 阻塞至蓝牙适配器状态改变 */
	public boolean enableAndWait(boolean enable, boolean needResponse)
	{
		boolean noEx = false;
		// Closed first so that an earlier broadcast cannot end the wait. The wait relies on
		// registerReceiver having been called. If the adapter is already in the requested state,
		// no broadcast comes, so the call returns at once without waiting.
		stateCondition.close();
		if(isEnabled() == enable)
			return true;
		// False here means the platform refused the request; the unchanged-state case, where
		// setEnabled also returns true, was already handled above.
		boolean requested = setEnabled(enable);
		if(requested)
		{
			// Without needResponse, true means only that the request was accepted, not that the
			// adapter has reached the state.
			if(!needResponse)
				return true;
			noEx = stateCondition.block(TIMEOUT_MS);
			if(noEx)
			{
				// The wait ends on either ON or OFF, so the final state is checked; e.g.
				// enable=true followed by a STATE_OFF broadcast yields false.
				if(enable)
					noEx = adapterState == BluetoothAdapter.STATE_ON;
				else
					noEx = adapterState == BluetoothAdapter.STATE_OFF;
			}
		}
		else
		{
			return false;
		}
		// Closed again so the next caller does not find the condition already open.
		stateCondition.close();
		return noEx;
	}
	
	public boolean startScan()
	{
		return base.startScan();
	}
	
	public void stopScan()
	{
		base.stopScan();
	}
	
	public BluetoothGatt connectGatt(BluetoothDevice device,
			boolean autoConnect) {
		return base.connectGatt(device, autoConnect);
	}
	public BluetoothGatt connectGatt(String address, boolean autoConnect) {
		return base.connectGatt(address, autoConnect);
	}
	
	public boolean connect(BluetoothGatt gatt) {
		return base.connect(gatt);
	}
	
	public void close(BluetoothGatt gatt) {
		base.close(gatt);
	}
	public void disconnect(BluetoothGatt gatt) {
		base.disconnect(gatt);
	}
	
	public BluetoothGatt connectAndWait(String address, boolean autoConnect)
	{
		return base.connectAndWait(address, autoConnect);
	}
	
	public boolean disconnectBlocking(BluetoothGatt gatt){
		return base.disconnectBlocking(gatt);
	}
	public boolean discoverServicesBlocking(BluetoothGatt gatt){
		return base.discoverServicesBlocking(gatt);
	}
	public List<BluetoothGattService> getServices(BluetoothGatt gatt){
		return base.getServices(gatt);
	}
	public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid)
	{
		return base.findCharacteristic(gatt, uuid);
	}
	public boolean writeData(BluetoothGatt gatt, byte[] values)
	{
		return base.writeData(gatt, values);
	}
	public boolean writeDataAndWait(BluetoothGatt gatt, byte[] values, boolean needResponse)
	{
		return base.writeDataAndWait(gatt, values, needResponse);
	}
	
	public int getAdapterState()
	{
		Logger.debug(TAG,"getBluetoothAdapterState:"+adapterState);
		return adapterState;
	}
	
	public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		return base.setCharacteristicNotification(gatt, characteristic, enabled);
	}
	
	public boolean isConnected(String mac){
		return base.isConnected(mac);
	}
	
	public void registerReceiver()
	{
		base.registerReceiver();
	}
	public void unregisterReceiver()
	{
		base.unregisterReceiver();
	}
	 /** 蓝牙模块内部实现 */
	class BluetoothLeImpl extends BluetoothLeBase2{

		public BluetoothLeImpl(Context context) {
			super(context);
		}

		/**
		 * The state is stored before the condition opens, so a woken enableAndWait reads STATE_ON.
		 */
		@Override
		public void onAdapterOn() {
			// 解锁阻塞业务逻辑
			adapterState = BluetoothAdapter.STATE_ON;
			stateCondition.open();
		}

		@Override
		public void onAdapterOff() {
			adapterState = BluetoothAdapter.STATE_OFF;
			stateCondition.open();
		}

		/**
		 * Transitional states update adapterState but leave stateCondition closed, so
		 * enableAndWait keeps waiting.
		 */
		@Override
		public void onAdapterTurningOn() {
			adapterState = BluetoothAdapter.STATE_TURNING_ON;
		}

		@Override
		public void onAdapterTurningOff() {
			adapterState = BluetoothAdapter.STATE_TURNING_OFF;
		}

		@Override
		public void onDeviceScanned(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
		}

		@Override
		public void onNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
		{
			byte[] value = characteristic.getValue();
			// The value is handed on even when null; only the log line below needs a non-null
			// array.
			BluetoothLe.this.onValueChanged(value);
			if(value != null)
			Logger.debug(TAG,"onCharacteristicChanged length:"+value.length);
		}
	}
}
