/*
 * Manages Bluetooth communication on top of CommunicationManagerBase: timer tasks end a device
 * scan or report a missing acknowledgement, a handler message fetches the default adapter and
 * wakes a waiting thread, and byte lists hold frame data.
 */
package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager2 extends CommunicationManagerBase {

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			// Runs on the Timer's thread when the scan time runs out.
			stopDiscovery3();
		}
	}

	// Posts the ack-timeout message (arg1 = 14) to the callback handler.
	private class AckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			synchronized (timerSyncLock) {
				// callbackHandler is checked and used under connectLock, so it cannot be cleared
				// between the null check and sendToTarget.
				connectLock.lock();
				if (callbackHandler != null) {
					Message message = callbackHandler.obtainMessage();
					message.arg1 = 14;
					message.obj = null;
					message.sendToTarget();
				}
				connectLock.unlock();
			}
		}
	}

	/**
	 * Parser states in the order a frame's fields arrive: start byte, type, two-byte number,
	 * two-byte length, data, LRC byte, end byte.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	private ArrayList<Byte> frameBuffer = new ArrayList();
	private ArrayList<Byte> sendBuffer = new ArrayList();

	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			synchronized (handlerLock) {
				switch (msg.what) {
				case 1:
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					// Called inside handlerLock after assignment, so a thread woken from wait()
					// sees defaultAdapter set.
					handlerLock.notify();
					break;
				}
			}

		}

	}

}
