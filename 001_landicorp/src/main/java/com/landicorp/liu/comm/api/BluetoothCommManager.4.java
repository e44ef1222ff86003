/*
 * Part of a Bluetooth connection manager that holds the chosen device and byte buffers, with
 * helpers that fetch the default adapter on a handler thread, end a scan when a timer fires, and
 * hand received bytes to a callback on a dedicated looper thread.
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
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 该类负责管理蓝牙连接。
 */
public class BluetoothCommManager extends CommunicationManagerBase {

	private static BluetoothCommManager instance;
	private BluetoothDevice currentDevice = null;
	private ArrayList<Byte> receiveBuffer = new ArrayList<>();
	private ArrayList<Byte> sendBuffer = new ArrayList<>();

	private BluetoothAdapter defaultAdapter = null;

	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			synchronized (adapterLock) {
				switch (message.what) {
				case 1:
					// The adapter is fetched while holding adapterLock, and one waiting thread is
					// woken. A waiter must hold the same lock when it waits, or this notify can be
					// missed.
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
					break;
				}
			}
		}

	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			// This runs on the Timer's own thread.
			stopSearch();
		}
	}

	private class CallbackThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			// Posting needs this handler, which exists only once this thread has started and
			// prepared its looper.
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);

					switch (msg.what) {
					case 1:
						// For message 1, msg.obj must be a byte[], or this cast throws.
						byte[] buffer = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + buffer.length);
						if (callback != null) {
							callback.onReceive(buffer);
						}
						break;
					}
				}
			};
			Looper.loop();

		}
	}
}
