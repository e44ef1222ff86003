package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;

// This file holds one section of the BluetoothCommManager class: the timeout
// tasks, the callback thread, parameter save and load, and the socket creation
// of the connection thread. Members used below that are declared elsewhere in the class:
//   private Lock openLock
//   private CommunicationCallBack callback
//   private static Handler ctrlHandler
//   private Handler callbackHandler
//   private Object timeoutLock
//   public synchronized void stopSearch()
public class BluetoothCommManager extends CommunicationManagerBase {

	private static BluetoothCommManager instance;
	/**
	 * Standard Serial Port Profile UUID, used by methods 1 and 3.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * -1 marks a value not yet loaded; SetupConnectionThread fills these in.
	 */
	private short rfCommMethod = -1;

	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			// Runs on the Timer thread, not the main thread; stopSearch is synchronized on this
			// manager.
			BluetoothCommManager.this.stopSearch();
		}

	}

	private class CallbackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			// Created after Looper.prepare, so this Handler and every onReceive call run on this
			// thread; callbackHandler stays null until the thread has started.
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					switch (msg.what) {
					case CB_READ_COMPLETED:
						// Senders of CB_READ_COMPLETED must put a non-null byte[] in obj, or
						// data.length throws on this thread.
						byte[] data = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + data.length);
						if (callback != null) {
							callback.onReceive(data);
						}
						break;
					default:
						break;
					}
				}

			};
			Looper.loop();
		}
	}

}
