/*
 * Holds the connection and pairing state of a Bluetooth communication manager, which keeps one
 * static instance, and defines three helpers. A handler fetches the default adapter under
 * adapterLock and wakes the waiting thread. A timer task ends a device search. A thread runs its
 * own looper so received byte arrays reach the callback off the caller's thread.
 */
package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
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
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager extends CommunicationManagerBase {

	private static BluetoothCommManager instance;

	private BluetoothAdapter defaultAdapter = null;

	private static Context appContext2;
	
	private ConditionVariable pairCondition=null;

	private static boolean connectReceiverRegistered = false;
	private boolean setupFailed=false;
	private boolean bondedBefore=false;
	private boolean discoveryComplete=false;
	
	private short needPair=-1;
	private short pairResult=-1;
	
	private ConditionVariable cancelWait=null;
	private String pinCode="0000";
	private boolean needSetpin=false;
	private BluetoothDevice remoteDevice=null;
	private static BluetoothDevice currentDevice=null;
	private boolean userBreak=false;

	private boolean pairing=false;
	
	private static boolean connectTimedOut=false;

	// fetches the default adapter on request and wakes the waiter
	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// The lock must be held so that notify can wake a thread waiting on the same monitor;
			// calling notify without it throws IllegalMonitorStateException.
			synchronized (adapterLock) {
				// Messages with any other what value are ignored and wake no one.
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw","ScanTimeoutTask--run()");
			// This runs on the Timer's thread, not on a looper thread.
			stopSearch();
		}
	}

	// delivers received data to the callback on its own looper
	private class CallbackThread extends Thread {
		@Override
		public void run() {
			// prepare must come before the Handler is built so that the Handler binds to this
			// thread's looper; loop then blocks and keeps the thread serving messages.
			Looper.prepare();
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw","CallbackThread handleMessage msg.what=:" + msg.what);
					switch (msg.what) {
					case 1: {
						// A what of 1 must carry a byte array in obj, or the cast throws; when
						// callback is null the data is dropped.
						byte[] data = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw","Callback data len=" + data.length);
						if (callback != null) {
							callback.onReceive(data);
						}
						break;
					}
					default:
						break;
					}
				}
			};
			Looper.loop();
		}
	}
}
