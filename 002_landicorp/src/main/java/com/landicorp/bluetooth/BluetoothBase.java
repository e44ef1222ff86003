/*
 * Wraps classic Bluetooth for a subclass: adapter on and off, discovery, pairing, and RFCOMM
 * client and server sockets. The constructor registers a receiver for adapter-state, bond-state
 * and found-device broadcasts, and the receiver turns these into the abstract callbacks; release
 * unregisters it. Discovered devices pile up as string maps in deviceList. Sockets connected by
 * getSocket are kept per address, where cancelConnection and getConnectionState find them.
 * createSocket records the last connect type used, which getConnectType reports.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.bluetooth.comm.api.BluetoothReflector;
import com.landicorp.logcat.Logger;
import com.landicorp.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 经典蓝牙基础操作封装：适配器开关、扫描、配对、RFCOMM socket 客户端与服务端。<br>
 * 适配器状态、配对状态和扫描到的设备由广播送达，交由子类的回调处理。
 */
public abstract class BluetoothBase {
	private static final String TAG = "landi_tag_andcomlib_BluetoothBase";
	/** 串口服务 (SPP) 的 UUID */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Ordinal of BluetoothController.ConnectType: a socket to the SPP service record. The ordinals
	 * ending in RF_COMM_SOCKET open an RFCOMM channel by number instead.
	 */
	public static final int DEFAULT_CONNECT_TYPE = BluetoothController.ConnectType.CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD.ordinal();

	/**
	 * Mirrors BluetoothDevice's three bond constants; any other value in the broadcast is ignored
	 * by the receiver.
	 */
	public static enum BondState {
		BOND_NONE, BOND_BONDING, BOND_BONDED
	}

	Context context;
	BluetoothAdapter adapter;
	/**
	 * An ordinal of BluetoothController.ConnectType, overwritten by every createSocket call.
	 */
	int connectType = DEFAULT_CONNECT_TYPE;
	/** 扫描到的设备，键为 EXTRA_MAC、EXTRA_NAME、EXTRA_RSSI；每次开始扫描时清空 */
	ArrayList<Map<String, String>> deviceList = new ArrayList<Map<String, String>>();
	/** getSocket 为每个地址打开的 socket */
	Map<String, BluetoothSocket> sockets = new HashMap<String, BluetoothSocket>();
	/**
	 * Set by getServerSocket and cleared by closeServerSocket; isServerRunning reports only
	 * whether it is non-null.
	 */
	BluetoothServerSocket serverSocket;
	private EventReceiver eventReceiver;

	public BluetoothBase(Context context) {
		this.context = context;
		// getDefaultAdapter returns null on a device without Bluetooth.
		adapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		eventReceiver = new EventReceiver();
		// Registering here means each instance must be released, or the receiver stays registered
		// with the context.
		context.registerReceiver(eventReceiver, filter);
	}

	/**
	 * Unregisters the broadcast receiver; call when the owning component is destroyed.
	 */
	public void release() {
		// Checking the field makes a second release do nothing, instead of unregisterReceiver
		// throwing IllegalArgumentException.
		if (eventReceiver != null) {
			context.unregisterReceiver(eventReceiver);
			eventReceiver = null;
		}
	}

	public abstract void onTurningOn();

	public abstract void onTurnedOn();

	public abstract void onTurningOff();

	public abstract void onTurnedOff();

	public abstract void onBondStateChanged(BondState state);

	public abstract void onDeviceFound(BluetoothDevice device);

	/**
	 * Called just before onTurnedOn when the adapter reaches STATE_ON; onAdapterOff likewise comes
	 * just before onTurnedOff.
	 */
	public abstract void onAdapterOn();

	public abstract void onAdapterOff();

	private class EventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// With ERROR as the default, a missing extra matches no case and the broadcast is
				// dropped.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
				case BluetoothAdapter.STATE_TURNING_ON:
					onTurningOn();
					break;
				case BluetoothAdapter.STATE_ON:
					onAdapterOn();
					onTurnedOn();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					onTurningOff();
					break;
				case BluetoothAdapter.STATE_OFF:
					onAdapterOff();
					onTurnedOff();
					break;
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
				case BluetoothDevice.BOND_NONE:
					onBondStateChanged(BondState.BOND_NONE);
					break;
				case BluetoothDevice.BOND_BONDING:
					onBondStateChanged(BondState.BOND_BONDING);
					break;
				case BluetoothDevice.BOND_BONDED:
					onBondStateChanged(BondState.BOND_BONDED);
					break;
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// The name is read from the broadcast extra and may be null. When the RSSI extra
				// is missing, the default gives the text "-32768".
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Map<String, String> found = new HashMap<String, String>();
				found.put(BluetoothController.EXTRA_MAC, device.getAddress());
				found.put(BluetoothController.EXTRA_NAME, intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
				found.put(BluetoothController.EXTRA_RSSI, String.valueOf(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)));
				// Appended on every broadcast, so a device reported twice appears twice until the
				// next startDiscovery clears the list.
				deviceList.add(found);
				onDeviceFound(device);
			}
		}
	}

	public boolean isEnabled() {
		return adapter.isEnabled();
	}

	public boolean isAdapterOn() {
		return adapter.getState() == BluetoothAdapter.STATE_ON;
	}

	public boolean isAdapterOff() {
		return adapter.getState() == BluetoothAdapter.STATE_OFF;
	}

	/**
	 * Only starts the change; it ends with onTurnedOn or onTurnedOff.
	 */
	public boolean setAdapterEnabled(boolean enable) {
		return enable ? adapter.enable() : adapter.disable();
	}

	public void setEnabled(boolean enable) {
		setAdapterEnabled(enable);
	}

	public boolean disable() {
		return adapter.disable();
	}

	public String getLocalName() {
		return adapter.getName();
	}

	public String getLocalAddress() {
		return adapter.getAddress();
	}

	/**
	 * Seconds the adapter stays discoverable, -1 when not known.
	 */
	public int getDiscoverableTimeout() {
		// The Duration is cut to whole seconds as an int; for example, two minutes gives 120.
		Duration timeout = adapter.getDiscoverableTimeout();
		return timeout == null ? -1 : (int) timeout.getSeconds();
	}

	public boolean isDiscovering() {
		return adapter.isDiscovering();
	}

	public void startDiscovery() {
		deviceList.clear();
		adapter.startDiscovery();
	}

	public void stopDiscovery() {
		adapter.cancelDiscovery();
	}

	public ArrayList<Map<String, String>> getDeviceList() {
		return deviceList;
	}

	public List<BluetoothDevice> getBondedDevices() {
		return new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
	}

	public BluetoothDevice getRemoteDevice(String address) {
		return adapter.getRemoteDevice(address);
	}

	public String getDeviceName(BluetoothDevice device) {
		return device.getName();
	}

	public String getDeviceAddress(BluetoothDevice device) {
		return device.getAddress();
	}

	public int getDeviceType(BluetoothDevice device) {
		return device.getType();
	}

	/**
	 * Waits up to timeout ms for the remote name, which arrives with discovery or pairing.
	 */
	public String getNameByAddress(String address, int timeout) {
		BluetoothDevice device = getRemoteDevice(address);
		long start = System.currentTimeMillis();
		String name = device.getName();
		// Polls every 100 ms. With a timeout of 0 only the first lookup is made, and null can be
		// returned.
		while (name == null && System.currentTimeMillis() - start < timeout) {
			ThreadUtil.sleep(100);
			name = device.getName();
		}
		return name;
	}

	public int getBondState(BluetoothDevice device) {
		return device.getBondState();
	}

	public int getBondStatus(BluetoothDevice device) {
		return getBondState(device);
	}

	/**
	 * 是否已与该地址的设备配对
	 */
	public boolean isConnected(String address) {
		// The address is checked first, because getRemoteDevice throws IllegalArgumentException
		// for a malformed one.
		return BluetoothAdapter.checkBluetoothAddress(address)
				&& getRemoteDevice(address).getBondState() == BluetoothDevice.BOND_BONDED;
	}

	/**
	 * Starts pairing; the result arrives as onBondStateChanged.
	 */
	public boolean createBond(String address) {
		return getRemoteDevice(address).createBond();
	}

	/**
	 * Starts removing the pairing (BluetoothDevice.removeBond, hidden on older releases); the
	 * result arrives as onBondStateChanged.
	 */
	public boolean removeBond(String address) {
		try {
			return BluetoothReflector.removeBond(BluetoothDevice.class, getRemoteDevice(address));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public BluetoothController.ConnectType getConnectType() {
		// Reports the type stored by the last createSocket, or the service-record default before
		// any call.
		return BluetoothController.ConnectType.values()[connectType];
	}

	/**
	 * connectType is an ordinal of BluetoothController.ConnectType; the insecure and channel
	 * variants open the socket without authentication or by RFCOMM channel number.
	 */
	public BluetoothSocket createSocket(BluetoothDevice device, int connectType, int channel) {
		// Stored before the switch, so even a failed attempt changes what getConnectType reports.
		this.connectType = connectType;
		BluetoothSocket socket = null;
		try {
			switch (BluetoothController.ConnectType.values()[connectType]) {
			case CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD:
				socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				break;
			case CONNECT_TYPE_CREATE_RF_COMM_SOCKET_TO_SERVICE_RECORD:
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				break;
			case CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET:
				socket = BluetoothReflector.createInsecureSocketByChannel(BluetoothDevice.class, device, channel);
				break;
			case CONNECT_TYPE_CREATE_RF_COMM_SOCKET:
				socket = BluetoothReflector.createSocketByChannel(BluetoothDevice.class, device, channel);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log(TAG, "createSocket " + getConnectType() + " : " + socket);
		return socket;
	}

	/**
	 * The insecure counterpart of the connect type: to the service record or by channel.
	 */
	public BluetoothSocket createSocketInsecure(BluetoothDevice device, int connectType, int channel) {
		// By-channel types are those whose name ends in RF_COMM_SOCKET. For example,
		// CONNECT_TYPE_CREATE_RF_COMM_SOCKET maps to the insecure by-channel type, while the
		// _TO_SERVICE_RECORD types map to the insecure service-record type.
		boolean byChannel = BluetoothController.ConnectType.values()[connectType].name().endsWith("RF_COMM_SOCKET");
		return createSocket(device, (byChannel ? BluetoothController.ConnectType.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET
				: BluetoothController.ConnectType.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD).ordinal(), channel);
	}

	/**
	 * Connects a socket to the device's SPP service; null for an invalid address or when the
	 * connection fails.
	 */
	public BluetoothSocket getSocket(String address) {
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			return null;
		}
		// Always uses the SPP service-record type, which does not use the channel argument 1.
		BluetoothSocket socket = createSocket(getRemoteDevice(address), DEFAULT_CONNECT_TYPE, 1);
		// configureSocket closes the socket itself when connect fails, so nothing is stored in
		// that case.
		if (socket == null || !configureSocket(socket, true)) {
			return null;
		}
		// Replaces any earlier entry for the same address.
		sockets.put(address, socket);
		return socket;
	}

	/**
	 * Connects the socket (discovery is stopped first, since it slows the connection down).
	 */
	public boolean configureSocket(BluetoothSocket socket, boolean cancelDiscovery) {
		if (cancelDiscovery && adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		try {
			socket.connect();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			closeSocket(socket);
			return false;
		}
	}

	public void cancelConnection(String address) {
		// remove gives null for an unknown address, which closeSocket counts as already closed.
		closeSocket(sockets.remove(address));
	}

	public int getConnectionState() {
		// Connected if any stored socket is. Sockets closed elsewhere stay in the map but report
		// not connected.
		for (BluetoothSocket socket : sockets.values()) {
			if (socket.isConnected()) {
				return BluetoothAdapter.STATE_CONNECTED;
			}
		}
		return BluetoothAdapter.STATE_DISCONNECTED;
	}

	public boolean closeSocket(BluetoothSocket socket) {
		if (socket == null) {
			// Null counts as success, so callers can pass a socket that may be absent.
			return true;
		}
		try {
			socket.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean sendData(BluetoothSocket socket, byte[] data) {
		// True only when every byte was written: -1 never matches, and an empty array counts as
		// success.
		return writeSocket(socket, data) == data.length;
	}

	/**
	 * @return the number of bytes written, -1 on error
	 */
	public int writeSocket(BluetoothSocket socket, byte[] data) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
			return data.length;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * One read of at most length bytes; -1 on error or end of stream.
	 */
	public int readSocket(BluetoothSocket socket, byte[] data, int length) {
		try {
			// Blocks until data arrives and may return fewer than length bytes.
			return socket.getInputStream().read(data, 0, length);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Reads until length bytes arrived or timeout ms passed; the count read, -1 on error.
	 */
	public int readSocket(BluetoothSocket socket, byte[] data, int length, int timeout) {
		int count = 0;
		long start = System.currentTimeMillis();
		try {
			InputStream in = socket.getInputStream();
			// Polls available() every 10 ms instead of blocking in read, so the timeout holds. For
			// example, length 8 with 5 bytes received before the timeout returns 5. End of stream
			// stops early with the partial count.
			while (count < length && System.currentTimeMillis() - start < timeout) {
				if (in.available() > 0) {
					int n = in.read(data, count, length - count);
					if (n == -1) {
						break;
					}
					count += n;
				} else {
					ThreadUtil.sleep(10);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return count;
	}

	/**
	 * Listens on the SPP service record; null when the adapter cannot listen.
	 */
	public BluetoothServerSocket getServerSocket() {
		try {
			// "andcomlib" is the service name advertised together with SPP_UUID.
			serverSocket = adapter.listenUsingRfcommWithServiceRecord("andcomlib", SPP_UUID);
		} catch (IOException e) {
			e.printStackTrace();
			serverSocket = null;
		}
		return serverSocket;
	}

	/**
	 * Blocks until a device connects; null when the server socket is closed.
	 */
	public BluetoothSocket acceptSocket(BluetoothServerSocket serverSocket) {
		try {
			return serverSocket.accept();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean closeServerSocket(BluetoothServerSocket serverSocket) {
		// The field is cleared only for the tracked socket, so closing another server socket
		// leaves isServerRunning unchanged.
		if (serverSocket == this.serverSocket) {
			this.serverSocket = null;
		}
		try {
			serverSocket.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isServerRunning() {
		return serverSocket != null;
	}

	/**
	 * BluetoothAdapter.STATE_CONNECTING while listening, else STATE_DISCONNECTED.
	 */
	public int getServerState() {
		// Listening is reported as STATE_CONNECTING, since no client is attached yet.
		return isServerRunning() ? BluetoothAdapter.STATE_CONNECTING : BluetoothAdapter.STATE_DISCONNECTED;
	}

	public void stopServer() {
		if (serverSocket != null) {
			closeServerSocket(serverSocket);
		}
	}
}
