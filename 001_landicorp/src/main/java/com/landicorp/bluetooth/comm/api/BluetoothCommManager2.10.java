/*
 * Holds state for a Bluetooth communication manager: worker thread references, process-wide flags
 * and last device, a byte buffer and a set of frame states. A timer task stops device discovery
 * when it fires, and a handler fetches the default Bluetooth adapter on its looper's thread, then
 * wakes a thread waiting on the shared lock.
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

	private ControlThread	ctrlThread = null;
	private UnpackThread	unpackThread = null;
	/**
	 * Static, so this flag is shared by every instance in the process.
	 */
	private static boolean bondRequested2 = false;
	
	private static boolean connectReceiverRegistered = false;
    
    /**
     * Starts at -1, outside both listed modes.
     */
    private int commMode = -1; // 0 master-slave, 1 duplex
    private static BluetoothDevice lastRemoteDevice = null;

	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error(TAG, "ScanTimeoutTask--run()");
			// Runs on the Timer's own thread, not the thread that scheduled the task.
			stopDiscovery3();
		}
	}
	
	
	private class AdapterHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			synchronized (handlerLock) {
				// 1: initialise the default adapter
				if(msg.what == 1){
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					// Called while holding handlerLock, as Java requires for notify; the
					// assignment above happens first, so the woken thread sees the adapter.
					handlerLock.notify();
				}
			}
		}
	}
	public static final int ERROR_TIMEOUT = -3;


}
