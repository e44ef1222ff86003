/*
 * Wraps a BluetoothBase helper so one object covers classic Bluetooth: power on and off,
 * discovery, bonding, socket creation, data transfer and a loopback check. Most public methods
 * pass straight through to base. The inner BluetoothEventHandler is the base instance, and its
 * callbacks write the shared state field and the isOn and isOff flags, and open the three
 * ConditionVariables. The blocking methods enableAndWait, connect and disconnect close their lock,
 * send the request, then block until the matching callback opens it or TIMEOUT runs out.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.file.FileUtil;
import com.landicorp.logcat.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BluetoothController {
    /**
     * Values returned by getBluetoothLe, which reads them from base.getConnectType.
     */
    public static enum ConnectType{
    	CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD,//连接SPP设备
    	CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET,//连接SPP设备
    	CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD,//连接SPP设备
    	CONNECT_TYPE_CREATE_RF_COMM_SOCKET
    }

	public static final String EXTRA_MAC = "extra_mac";//$NON-NLS-1$
	public static final String EXTRA_RSSI = "extra_rssi";//$NON-NLS-1$
	public static final String EXTRA_NAME = "extra_name";//$NON-NLS-1$

	Context context;
	private static final String TAG ="landi_tag_andcomlib_bluetooth";
	/**
	 * Milliseconds passed to ConditionVariable.block, so each blocking wait here gives up after 30
	 * seconds.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * Holds one of the BluetoothAdapter STATE_ constants; initState seeds it from isEnabled, and
	 * afterwards only the adapter callbacks in BluetoothEventHandler write it.
	 */
	private int state;

	BluetoothBase base;

	public BluetoothController(Context context){
		this.context = context;
		// base must exist before initState runs, because initState queries it through isEnabled
		// and isAdapterOff.
		base = new BluetoothEventHandler(context);
		initState();
	}

	/**
	 * Unregisters the event receiver; call when the owner is destroyed.
	 */
	public void release() {
		base.release();
	}

	public static boolean isValidAddress(final String address){
		return BluetoothAdapter.checkBluetoothAddress(address);
	}

    
	private boolean isPoweredOn(){
		return isOn;
	}
	private boolean isPoweredOff(){
		return isOff;
	}

    /**
     * state and the isOn/isOff pair come from two separate queries, isEnabled and isAdapterOff, so
     * the two can disagree while the adapter is between states; isOn and isOff are always set as
     * opposites here.
     */
    private void initState(){
    	if(isEnabled()){
    		state = BluetoothAdapter.STATE_ON;
    	}
    	else {
    		state = BluetoothAdapter.STATE_OFF;
    	}
    	if(isAdapterOff()){
    		isOff = true;
    		isOn = false;
    	}
    	else {
    		isOff = false;
    		isOn = true;
    	}

    }
    
    /**
     * Kept as opposites by initState and the onAdapterOn/onAdapterOff callbacks; disable clears
     * isOn alone.
     */
    private boolean isOn;
    private boolean isOff;
	public int getBondState(BluetoothDevice device){
		// -1 marks a failed query: any exception from base is printed and swallowed rather than
		// passed to the caller.
		int result = -1;
		try {
			result = base.getBondState(device);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    public void startDiscovery() {
    	base.startDiscovery();
    }

    public void stopDiscovery() {
    	base.stopDiscovery();
    }

	/**
	 * Since this object is base itself, every event base reports arrives in these overrides, which
	 * update the controller's fields and locks directly.
	 */
	class BluetoothEventHandler extends BluetoothBase{

		public BluetoothEventHandler(Context context) {
			super(context);
		}

		@Override
    	public void onTurningOn(){
    		// The TURNING states do not open enableLock, so a waiter in enableAndWait keeps
    		// blocking until the final ON or OFF event.
    		state = BluetoothAdapter.STATE_TURNING_ON;
    	}

		@Override
    	public void onTurnedOn(){
    		state = BluetoothAdapter.STATE_ON;
    		// The lock opens on either final state; enableAndWait then compares state with the
    		// requested one to tell success from the opposite transition.
    		enableLock.open();
    	}

		@Override
    	public void onTurningOff(){
    		state = BluetoothAdapter.STATE_TURNING_OFF;
    	}

		@Override
    	public void onTurnedOff(){
    		state = BluetoothAdapter.STATE_OFF;
    		enableLock.open();
    	}

		@Override
		public void onBondStateChanged(BondState state) {
			if(state==BondState.BOND_BONDED){
				bondedLock.open();
			}
			if(state==BondState.BOND_NONE){
				unbondedLock.open();
			}
		}


		@Override
		public void onDeviceFound(BluetoothDevice device) {


		}

		@Override
	    public void onAdapterOn(){
	    	isOn = true;
	    	isOff = false;
	    }

		@Override
	    public void onAdapterOff(){
	    	isOn = false;
	    	isOff = true;
	    }


	}

	public int getState(){
		Logger.log(TAG, "getBluetoothAdapterState:"+state); //$NON-NLS-1$
		return state;
    }

	ConditionVariable enableLock = new ConditionVariable();
	/**
	 * Returns true at once, with no request, when the adapter already matches enable. Closing the
	 * lock first means an earlier open cannot release this wait. Example: enable is true and the
	 * adapter is off; setAdapterEnabled(true) succeeds, onTurnedOn sets STATE_ON and opens the
	 * lock, block returns true, and the result is true. If no final event comes within 30 seconds,
	 * the result is false. With wait false, the result only says whether the request was accepted.
	 */
	public boolean enableAndWait(boolean enable, boolean wait) {
    	boolean result = false;
		if (base.isEnabled() != enable) {
			enableLock.close();
			result = base.setAdapterEnabled(enable);
			if (wait && result) {
				if (enableLock.block(TIMEOUT)) {
					if (enable) {
						result = state == BluetoothAdapter.STATE_ON;
					} else {
						result = state == BluetoothAdapter.STATE_OFF;
					}
				} else {
					result = false;
				}
				// Closed again so the lock starts closed for the next call.
				enableLock.close();
			}
		}
		else {
			result = true;
		}
		Logger.log(TAG, "bluetoothEnable("+enable+","+wait+")  = "+result); //$NON-NLS-1$ //$NON-NLS-2$
		return result;
	}

	public boolean isEnabled(){
    	return base.isEnabled();
    }

    public String getLocalName() {
    	return base.getLocalName();
    }

    public String getLocalAddress() {
    	return base.getLocalAddress();
    }


    /**
     * isOn is cleared at once, before the off event.
     */
    public boolean disable() {
    	isOn = false;
    	return base.disable();
    }

	public boolean isAdapterOn(){
    	return base.isAdapterOn();
    }

	public boolean isAdapterOff(){
    	return base.isAdapterOff();
    }

	public ArrayList<Map<String, String>> getDeviceList() {
    	return base.getDeviceList();
    }

	/**
	 * Bonded devices list.
	 * @return the list
	 */
	public List<BluetoothDevice> getBondedDevices() {
    	return base.getBondedDevices();
    }
    
    public int getConnectionState(){
    	return base.getConnectionState();
    }

    public String getDeviceName(final BluetoothDevice device){
    	return base.getDeviceName(device);
    }

    public String getDeviceAddress(final BluetoothDevice device) {
    	return base.getDeviceAddress(device);
    }

    public int getDeviceType(final BluetoothDevice device) {
    	return base.getDeviceType(device);
    }

	// 配对用的锁
	ConditionVariable bondedLock = new ConditionVariable();
	/**
	 * Starts bonding through base.createBond unless base.isConnected(mac) already holds, in which
	 * case it returns true with no request. With wait, the createBond result is overwritten by
	 * whether onBondStateChanged reported BOND_BONDED within TIMEOUT. Without wait, the result is
	 * the createBond result.
	 */
	public boolean connect(String mac, boolean wait){
		boolean result = false;

		if(!base.isConnected(mac)){
			bondedLock.close();
			result = base.createBond(mac);
			if(wait){
				result = bondedLock.block(TIMEOUT);
				bondedLock.close();
			}
		}
		else{
			result = true;
		}
		return result;
	}

	// 取消配对用的锁
	ConditionVariable unbondedLock = new ConditionVariable();
	/**
	 * Mirrors connect: removeBond is requested only when isConnected(mac) holds, and with wait the
	 * result is whether BOND_NONE arrived within TIMEOUT.
	 */
	public boolean disconnect(String mac, boolean wait){
		boolean result = false;

		if(base.isConnected(mac)){
			unbondedLock.close();
			result = base.removeBond(mac);
			if(wait){
				result = unbondedLock.block(TIMEOUT);
				unbondedLock.close();
			}
		}
		else{
			result = true;
		}
		return result;
	}

	public boolean isConnected(String address){
		return base.isConnected(address);
	}

	public int getBondStatus(final BluetoothDevice device){
		return base.getBondStatus(device);
	}

	/**
	 * Resolves the address to a device through base.getRemoteDevice, then uses the device
	 * overload.
	 */
	public int getBondStatus(final String address){
		return getBondStatus(base.getRemoteDevice(address));
	}

	public BluetoothDevice getRemoteDevice(final String address){
		return base.getRemoteDevice(address);
	}

	public BluetoothSocket getSocket(String address){
		return base.getSocket(address);
	}

    /**
     * Both two-argument socket factories use BluetoothBase.DEFAULT_CONNECT_TYPE; the
     * three-argument overload lets the caller choose the type.
     */
    public BluetoothSocket createSocket(String address, int channel){
    	BluetoothDevice remoteDevice = base.getRemoteDevice(address);
		return base.createSocket(remoteDevice, BluetoothBase.DEFAULT_CONNECT_TYPE, channel);
    }

	public BluetoothSocket createSocketInsecure(String address, int channel){
		BluetoothDevice remoteDevice = base.getRemoteDevice(address);
		return base.createSocketInsecure(remoteDevice, BluetoothBase.DEFAULT_CONNECT_TYPE, channel);
	}

	public BluetoothSocket createSocket(String address, int connectType, int channel){
		BluetoothDevice remoteDevice = base.getRemoteDevice(address);
		return base.createSocket(remoteDevice, connectType, channel);
	}

    public void stopServer(){
		base.stopServer();
	}

    public int getServerState(){
		return base.getServerState();
	}

	public boolean closeSocket(BluetoothSocket socket){
		return base.closeSocket(socket);
	}

	public boolean configureSocket(BluetoothSocket socket, boolean secure){
		return base.configureSocket(socket, secure);
	}

	public boolean closeServerSocket(BluetoothServerSocket serverSocket){
		return base.closeServerSocket(serverSocket);
	}

	public BluetoothServerSocket getServerSocket(){
		return base.getServerSocket();
	}

	public boolean isServerRunning(){
		return base.isServerRunning();
	}

	public ConnectType getBluetoothLe(){
		return base.getConnectType();
	}

	public  BluetoothSocket acceptSocket(BluetoothServerSocket serverSocket){

		return base.acceptSocket(serverSocket);
	}

	public boolean sendData(BluetoothSocket socket, byte [] data){
		return base.sendData(socket, data);
	}

	public int readSocket(BluetoothSocket socket, byte[]data, int length){
		return base.readSocket(socket, data, length);
	}

	public int writeSocket(BluetoothSocket socket, byte [] data){
		return base.writeSocket(socket, data);
	}

	/**
	 *
	 * @param socket
	 * @param data
	 * @param length
	 * @param timeout
	 * @return the number of bytes read
	 */
	public int readSocket(BluetoothSocket socket, byte [] data, int length, int timeout){
		return base.readSocket(socket, data, length, timeout);
	}

	public boolean isDiscovering(){
		return base.isDiscovering();
	}

	public int getDiscoverableTimeout(){
		return base.getDiscoverableTimeout();
	}

	public void setEnabled(final boolean enable){
		base.setEnabled(enable);
	}

	public void cancelConnection(final String address){
		base.cancelConnection(address);
	}

	/**
	 * Looks up the name of the device with the given address.
	 * @param address
	 * @return the device name
	 */
	public String getNameByAddress(final String address){
		return base.getNameByAddress(address, 0);
	}

	/**
	 * Sends data and reads the echo back over a socket from getSocket. Returns true only when the
	 * same bytes come back; false when no socket is obtained, the send fails or the echo differs.
	 */
	public boolean verifyLoopback(String mac, byte[] data){
		int length = data.length;
		byte [] cmpBuf = new byte[length];
		boolean echoed = false;
		// time1 and time2 bracket only getSocket, so the logged time covers getting the
		// connection, not the echo.
		long time1 = System.currentTimeMillis();
		BluetoothSocket socket = getSocket(mac);
		long time2 = System.currentTimeMillis();
		if(socket != null){
			Logger.log(TAG, "connect Time = "+(time2-time1)); //$NON-NLS-1$
			if(!sendData(socket, data)){
				closeSocket(socket);
				return false;
			}
			// Reads up to length bytes back into cmpBuf, with 10000 passed to base as the timeout.
			int len = readSocket(socket, cmpBuf, length, 10000);
			// A short read fails the check: with a 4-byte data array and 3 bytes read back, echoed
			// stays false and the contents are never compared.
			if(len == length){
				if(FileUtil.bytesEqual(data, cmpBuf)){
					Logger.log(TAG, "cmpBuf success"); //$NON-NLS-1$
					echoed = true;
				}
			}

			// The socket is closed whether or not the echo matched; only the path with no socket
			// has nothing to close.
			closeSocket(socket);

		} else {
			// 获取蓝牙连接失败
			return false;
		}
		return echoed;
	}

}
