/*
 * Signal test view built on LandiTestView. setUp creates a BluetoothController; stopTest sets
 * stopped, stops discovery and releases the controller. Two wait helpers poll isDiscovering every
 * 50 ms until it reaches the wanted state or the timeout passes. scanLoop re-reads the device list
 * each second until the target MAC appears, then stores its RSSI in rssi. runExcuseLoop only logs
 * a counter 155 times, 100 ms apart.
 */
package com.landicorp.bluetooth.test;

import com.landicorp.bluetooth.BluetoothController;
import com.landicorp.util.ThreadUtil;
import com.landicorp.testframe.LandiTestView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 蓝牙信号稳定性测试
 * */
public class BtSignalTest extends LandiTestView {

	String mac = "00:11:22:33:44:66";
	private static final int TIMEOUT_MS = 30000;
	private static final String TAG = "landi_tag_BtSignalTest";
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms, which is 12 hours and still fits in int arithmetic.
	 */
	long durationMs = 12 * 60 * 60 * 1000;
	int rssi;
	BluetoothController bluetoothHelper;
	boolean stopped = false;

	@Override
	public void setUp() {
		bluetoothHelper = new BluetoothController(this);
	}

	private boolean waitForConnected(int timeoutMs) {
		long started = System.currentTimeMillis();
		boolean flag = false;
		while (true) {
			if (System.currentTimeMillis() - started > timeoutMs) {
				break;
			} else if (bluetoothHelper.isDiscovering()) {
				flag = true;
				break;
			} else
				ThreadUtil.sleep(50);
		}
		return flag;
	}

	private boolean waitForDisconnected(int timeoutMs) {
		long started = System.currentTimeMillis();
		boolean flag = false;
		while (true) {
			if (System.currentTimeMillis() - started > timeoutMs) {
				break;
			} else if (!bluetoothHelper.isDiscovering()) {
				flag = true;
				break;
			} else
				ThreadUtil.sleep(50);
		}
		return flag;
	}

	/**
	 * Each entry is a map with "extra_mac" and "extra_rssi" keys, and the first entry that matches
	 * sets rssi. An entry without extra_mac throws NullPointerException, and a non-numeric rssi
	 * throws NumberFormatException.
	 */
	private boolean findRssi(ArrayList<Map<String, String>> devices, String mac) {
		boolean flag = false;
		if (devices != null && devices.size() != 0) {
			for (Map<String, String> device : devices) {
				if (device.get("extra_mac").equals(mac)) {
					rssi = Integer.parseInt(device.get("extra_rssi"));
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	private boolean scanLoop(long timeout) {
		boolean found = false;
		long started = System.currentTimeMillis();
		// The assignment in the condition means found is true only when the MAC was matched. The
		// loop also ends when discovery stops, the timeout passes or stopTest sets stopped.
		while (!(found = findRssi(bluetoothHelper.getDeviceList(), mac))) {
			if (bluetoothHelper.isDiscovering() && System.currentTimeMillis() - started <= timeout
					&& !stopped) {
				ThreadUtil.sleep(1000);
			} else {
				break;
			}
		}
		// Ends any discovery still running on every exit path, so the next scan starts from a
		// stopped state.
		if (bluetoothHelper.isDiscovering()) {
			bluetoothHelper.stopDiscovery();
		}
		return found;
	}

	@Override
	public void runExcuseLoop() {
		int mTestTime = 0;
		// The counter runs from 1 to 155, so with 100 ms sleeps the loop lasts about 15.5 s.
		do {
			mTestTime++;
			log("#######excuseTime" + mTestTime + "#########", false);
			ThreadUtil.sleep(100);
		} while (mTestTime != 155);

	}

	@Override
	public String getTestName() {
		return "蓝牙信号稳定性测试";
	}

	@Override
	public LinkedHashMap<String, LinkedHashMap<String, String>> getReport() {
		return null;
	}

	@Override
	public void stopTest() {
		stopped = true;
		bluetoothHelper.stopDiscovery();
		bluetoothHelper.release();
	}
}
