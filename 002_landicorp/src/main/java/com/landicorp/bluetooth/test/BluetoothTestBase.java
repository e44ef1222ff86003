/*
 * Runs a long-running loopback test over a classic Bluetooth socket to one MAC. prepare enables
 * the adapter, connects if needed and opens the socket. runTransferTest then loops forever: it
 * sends 20 bytes, reads 20 back within 5000 ms, compares them and reconnects after any failure.
 * The loop, reconnect and printStats share the counter fields, and all output goes through the
 * subclass's logMessage. prepare must run before runTransferTest so that mac and socket are set.
 */
package com.landicorp.bluetooth.test;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.bluetooth.BluetoothController;
import com.landicorp.file.FileUtil;
import com.landicorp.util.ThreadUtil;
import com.landicorp.system.DateTimes;
import com.landicorp.system.LTBattery;

public abstract class BluetoothTestBase {
	Context context;
	String mac;
	LTBattery battery;
	BluetoothController bluetoothHelper;
	BluetoothSocket socket;
	/**
	 * Success and failure counts are kept apart, and printStats reports their sums as totals.
	 */
	int sendCount = 0;
	int sendFailCount = 0;

	int receiveCount = 0;
	int receiveFailCount = 0;

	int reconnectCount = 0;
	int compareCount = 0;
	int compareFailCount = 0;

	long startTime = 0;

	private void resetCounters() {
		sendCount = 0;
		sendFailCount = 0;
		receiveCount = 0;
		receiveFailCount = 0;
		reconnectCount = 0;
		compareCount = 0;
		compareFailCount = 0;
		startTime = 0;
	}

	public BluetoothTestBase(Context context) {
		this.context = context;
		bluetoothHelper = new BluetoothController(context);
		battery = new LTBattery(context);
	}

	abstract public void logMessage(String text, boolean isPass);

	public void start() {
		battery.registerReceiver();
		bluetoothHelper.startDiscovery();
	}

	public void stop() {
		bluetoothHelper.stopDiscovery();
		battery.unregisterReceiver();
	}

	/**
	 * Returns early without logging if enabling or connecting fails, leaving socket unchanged. The
	 * battery line is logged only when both steps succeed.
	 */
	public void prepare(String mac) {
		this.mac = mac;
		boolean flag = true;
		battery.registerReceiver();
		if (!bluetoothHelper.isEnabled()) {
			flag = bluetoothHelper.enableAndWait(true, true);
		}
		if (!flag)
			return;

		if (!bluetoothHelper.isConnected(mac)) {
			flag = bluetoothHelper.connect(mac, true);
		}
		if (!flag)
			return;
		this.socket = bluetoothHelper.getSocket(mac);
		if (this.socket != null) {
			logMessage("环境准备成功", true);
		} else {
			logMessage("环境准备失败", false);
		}
		logMessage("当前电量：" + battery.getBatteryPercent() + " % ;电压:"+(battery).getVoltage(), true);
	}

	/**
	 * Never returns. It checks the clock continuously and prints statistics once at least 300000
	 * ms (5 minutes) have passed since the last print.
	 */
	public void runLoop() {
		logMessage("测试开始", true);
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			long du = now - last;
			if (du >= 300000) { // 5*60*1000
				last = System.currentTimeMillis();
				printStats(true);
			}
		}
	}

	/**
	 * Example round: a successful send and a 20-byte read that matches adds 1 each to sendCount,
	 * receiveCount and compareCount. A short read adds only to receiveFailCount, so no comparison
	 * is counted.
	 */
	public void runTransferTest() {
		byte[] send = FileUtil.fillBytes(20, 1);
		byte[] receive = new byte[20];
		int count = 0;
		resetCounters();
		logMessage("测试开始时间:" + DateTimes.now(), true);
		while (true) {
			count++;
			logMessage("交易次数：" + count, true);
			logMessage("发送数据中...", true);
			if (bluetoothHelper.sendData(this.socket, send)) {
				sendCount++;
				int n = bluetoothHelper.readSocket(this.socket, receive, 20, 5000);
				if (n == 20) {
					logMessage("接收数据成功", true);
					receiveCount++;
					if (FileUtil.bytesEqual(send, receive)) {
						compareCount++;
						logMessage("数据比较成功，3秒后进行下一次测试", true);
					} else {
						compareFailCount++;
						logMessage("数据比较出错", true);
						reconnect();
					}
				} else {
					receiveFailCount++;
					logMessage("接收数据异常。", true);
					reconnect();
				}
			} else {
				logMessage("发送失败", true);
				sendFailCount++;
				reconnect();
			}
			printStats(true);
			ThreadUtil.sleep(3000);
		}

	}

	private void printStats(boolean isPass) {
		logMessage("发送总次数：" + (sendCount + sendFailCount), isPass);
		logMessage("发送失败次数：" + sendFailCount, isPass);
		logMessage("接收总次数：" + (receiveFailCount + receiveCount), isPass);
		logMessage("接收失败次数：" + receiveFailCount, isPass);
		logMessage("数据比较总次数：" + (compareCount + compareFailCount), isPass);
		logMessage("数据比较失败次数：" + compareFailCount, isPass);
		logMessage("重新连接次数次数：" + reconnectCount, isPass);
		logMessage("当前时间：" + DateTimes.now(), isPass);
		logMessage("当前电量：" + battery.getBatteryPercent() + " % ;电压:"+(battery).getVoltage(), true);
	}

	/**
	 * Closes the old socket only when it reports not connected, then asks the controller for a
	 * socket for mac. It waits 3 s before returning whether a socket was obtained.
	 */
	private boolean reconnect() {
		reconnectCount++;
		logMessage("失败，断开重新连接", true);
		if (socket != null && !socket.isConnected()) {
			bluetoothHelper.closeSocket(socket);
			ThreadUtil.sleep(3000);
		}
		socket = bluetoothHelper.getSocket(mac);
		ThreadUtil.sleep(3000);
		return socket != null;
	}
}
