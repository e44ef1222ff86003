/*
 * Bluetooth communication manager built on CommunicationManagerBase whose timer tasks turn
 * timeouts into events: a scan timeout calls stopScan, while ack and data timeouts post a message
 * to eventHandler while holding mainLock. The ack timeout posts code 5 only when getCurrentStep()
 * is 3 or 5, and the data timeout posts code 14 from inside dataTimeoutMonitor. Static fields
 * share one ACL disconnect condition and one connected device across all instances.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	/**
	 * Static, so every instance of the manager waits on and signals the same disconnect condition.
	 */
	private static ConditionVariable aclDisconnectCondition = new ConditionVariable();
	private static BluetoothDevice connectedDevice = null;

	private enum ConnectState {
		NOTSTART, START, FINISHED
	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopScan();
		}
	}

	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			mainLock.lock();
			BluetoothLogger
					.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState="
							+ getCurrentStep());

			// Only steps 3 and 5 produce the ack-timeout event; in any other step the timer just
			// logs the state.
			if (getCurrentStep() == 3 || getCurrentStep() == 5) {
				if (eventHandler != null) {
					BluetoothLogger
							.warn("BluetoothCommManager",
									"WaitAckTimeoutTask-send ack timeout error handle event");
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			mainLock.unlock();
		}
	}

	private class WaitDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// The monitor is taken before mainLock, so code holding dataTimeoutMonitor delays this
			// event until it releases it.
			synchronized (dataTimeoutMonitor) {
				mainLock.lock();
				if (eventHandler != null) {
					BluetoothLogger
							.warn("BluetoothCommManager",
									"WaitDataTimeoutTask-send data timeout error handle event");
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				mainLock.unlock();
			}
		}
	}

	public static final int STATE_CONNECTED = 2;

	/* Channel */
	public static final int CHANNEL_COUNT = 8;

	/*************************************************
	 * download
	 *************************************************/
	public static final int CMD_DOWNLOAD_START = 50;

	/**
	 * Holds download bytes as boxed Byte values and starts empty.
	 */
	private List<Byte> downloadBuffer = new ArrayList<Byte>();
	
}
