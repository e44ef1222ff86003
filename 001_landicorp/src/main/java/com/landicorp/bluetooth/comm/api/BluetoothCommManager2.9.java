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

// Bluetooth communication manager. openDeviceWithSetpin enables Bluetooth if needed, registers the receivers,
// pairs or reuses the bond, and sets up the connection.
public class BluetoothCommManager2 extends CommunicationManagerBase {

	
	/**
	 * Connection progress states; nothing shown here reads or writes this enum.
	 */
	private static enum ConnectState {
		NOTSTART, START, FINISHED
	}
	
	/**
	 * Receive-side parser states, in the order the fields of a frame arrive: start byte, type,
	 * two-byte frame number, two-byte length, data, LRC, end byte. Each new open resets parsing to
	 * STX.
	 */
	private static enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/**
	 * Runs on the Timer's own thread, not the caller's, and stops discovery once the scan time
	 * limit passes.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			BluetoothCommManager2.this.stopDiscovery();
		}
	}

	// Fetches the default adapter on this handler's thread and wakes up the waiter on handlerLock.
	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			// The handlerLock monitor must be held here, because notify() without it throws
			// IllegalMonitorStateException.
			synchronized (BluetoothCommManager2.this.handlerLock) {
				if (message.what == 1) {
					BluetoothCommManager2.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothCommManager2.this.handlerLock.notify();
				}
			}
		}
	}
	/**
	 * This field is static, so every instance shares one context. It must be set before opening,
	 * since every receiver registration goes through it.
	 */
	private static Context appContext = null;
	/**
	 * The default of -1 means pairing is attempted. Only 0 skips bonding and connects directly.
	 */
	private short needPair = (short) -1;
	private short bondResult = (short) -1;
	private ArrayList<Byte> sendBuffer = new ArrayList<>();
}
