/*
 * Holds pieces of a Bluetooth connection manager. A looper-backed callback thread passes received
 * byte arrays, sent as message what 1, to the registered callback. Timer tasks handle timeouts: a
 * bond timeout posts a control message with arg1 14 while holding timeoutLock and openLock, and a
 * scan timeout stops the search.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;

public class PollThread extends CommunicationManagerBase {

	private class CallbackThread extends Thread {
		@Override
		public void run() {
			// Looper.prepare must run before the Handler is built so the Handler binds to this
			// thread's queue; Looper.loop then blocks here dispatching messages.
			Looper.prepare();

			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					switch (msg.what) {
					case 1:
						byte[] data = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + data.length);

						// With no callback registered, the received bytes are dropped.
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

	private class SetupConnectionThread extends Thread {
		// set to 1 once the matching RFCOMM socket creation method has been tried
		private int method1Used = 0;
		private int method2Used = 0;
		private int method3Used = 0;

	}

	private class BondTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Acquires timeoutLock first and openLock second, so the handler check and the send
			// happen under both.
			synchronized (timeoutLock) {
				openLock.lock();

				if (ctrlHandler != null) {
					Message msg = ctrlHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}

				openLock.unlock();
			}
		}

	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");

			stopSearch();
		}
	}
	private static PollThread instance;

	/**
	 * Standard Serial Port Profile UUID used for RFCOMM sockets.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private short rfCommMethod = -1;
	private short pairResult = -1;

	// RFCOMM method that last connected successfully
	private static short testRfCommMethod = -1;

	private static boolean connectTimedOut = false;
}
