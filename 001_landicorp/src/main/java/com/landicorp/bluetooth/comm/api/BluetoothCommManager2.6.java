/*
 * Bluetooth communication manager built on CommunicationManagerBase that holds its connection and
 * control thread references, a stop flag, a communication mode and a byte send buffer. A handler
 * fetches the default Bluetooth adapter and wakes a thread waiting on handlerLock, and a timer
 * task ends device discovery when a scan times out.
 */
package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager2 extends CommunicationManagerBase {

	// 定义异常
	public static final int ERROR_TIMEOUT = -3;

	// 定义帧的状态
	private enum FrameState {
		/**
		 * States follow the order of a frame's fields, with the number and the length each read as
		 * a high byte, then a low byte.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private static Context appContext = null;

	private ConnectThread setupThread; // 连接I/O 线程
	private ControlThread ctrlThread = null; // 控制线程
	private boolean stopRequested = false; // 是否标识为正在退出
	private int commMode = -1; // 通信模式
	private ArrayList<Byte> sendBuffer = new ArrayList<>();

	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			synchronized (handlerLock) {
				// Only message code 1 fetches the adapter; any other code does nothing and wakes
				// no waiter.
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					// Called while holding handlerLock, as Java requires, so one thread waiting on
					// that lock resumes once defaultAdapter is set.
					handlerLock.notify();
				}
			}
		}

	} /* AdapterHandler */

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error(CLASS_NAME, "ScanTimeoutTask--run()");
			// Runs on the Timer's own thread when the scan timeout fires.
			stopDiscovery3();
		}
	}
}
