/*
 * Manages a Bluetooth link for the communication base class, keeping connection and frame-parsing
 * state enums, a scan timeout that stops scanning, and a handler that obtains the default adapter
 * on its own looper and wakes a thread waiting on adapterLock.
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
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager2 extends CommunicationManagerBase {
	private SetupConnectionThread setupThread;
	private ArrayList<Byte> sendBuffer = new ArrayList<>();

	private enum ConnectState {
		NOTSTART,
		START,
		FINISHED
	}

	/**
	 * Constants follow one frame's fields in order, with number and length each split into high
	 * then low byte.
	 */
	private enum FrameState {
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX
	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			// Runs on the Timer's thread when the scan period expires.
			BluetoothCommManager2.this.stopScan();
		}
	}

	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			// Holding adapterLock is required for notify(), which otherwise throws
			// IllegalMonitorStateException.
			synchronized (BluetoothCommManager2.this.adapterLock) {
				// Only message code 1 fetches the adapter; any other message is ignored.
				if (message.what == 1) {
					BluetoothCommManager2.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					// Wakes one thread waiting on adapterLock once defaultAdapter has been set.
					BluetoothCommManager2.this.adapterLock.notify();
				}
			}
		}
	}

}
