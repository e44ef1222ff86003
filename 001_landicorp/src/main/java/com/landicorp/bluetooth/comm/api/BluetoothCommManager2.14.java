/*
 * Keeps Bluetooth link state: a handler that fetches the default adapter and wakes a waiting
 * thread, a timer task that stops a scan that runs too long, and the state of a byte-by-byte frame
 * parser.
 */
package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager2 extends CommunicationManagerBase {

	// main thread and control thread synchronized flag
	private Lock connectLock = null;
	private long ackTimeout = 1000;

	// frame parsing state, guarded by frameLock
	private FrameState frameState = FrameState.STX;
	/**
	 * Collects the bytes of the frame being received while frameState advances.
	 */
	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();

	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Holding handlerLock lets notify wake a thread waiting on the same monitor once
			// defaultAdapter is set; other message codes are ignored.
			synchronized (handlerLock) {
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();

					handlerLock.notify();
				}
			}
		}

	}

	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"ScanTimeoutTask--run()");
			// Runs on the Timer's own thread, not the thread that started the scan.
			stopDiscovery3();
		}
	}

	private enum FrameState {
		/**
		 * Fields in receive order; the two-byte frame number and length arrive high byte first.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
}
