/*
 * Manages a Bluetooth link by routing timer events and received data through Android handlers. The
 * connect-timeout task posts a message with arg1 14 to ctrlHandler, and the scan-timeout task
 * calls stopSearch. CallbackThread runs its own looper and passes received byte arrays to
 * callback.onReceive. AdapterHandler fetches the default adapter and wakes a waiter on
 * adapterLock, while DiscoveryHandler reports discovery completion at most once.
 */
package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager extends CommunicationManagerBase {

	private static Context appContext2;
	private static BluetoothCommManager instance;
	// signalled when the ACL disconnect broadcast arrives
	private static ConditionVariable aclDisconnectSignal = new ConditionVariable();
	private ControlThread ctrlThread = null;


	// when set, closing waits only briefly for the ACL disconnect broadcast
	private static boolean closeNoWaitAclDisconnect = false;

	private class ConnectTimeoutTask extends TimerTask {
		@Override
		public void run() {
			notifyTimeout();
		}

		public void notifyTimeout() {

			synchronized (timeoutLock) {
				// openLock is taken inside timeoutLock, so any other path holding both must lock
				// them in this same order to avoid deadlock.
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

	private class CallbackThread extends Thread {
		@Override
		public void run() {
			runCallbackLoop();
		}

		public void runCallbackLoop() {
			// Looper.prepare must run before the no-argument Handler is created, because that
			// Handler binds to the current thread's looper.
			Looper.prepare();
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					handleCallbackMessage(msg);
				}

				public void handleCallbackMessage(Message msg) {
					Log.d("BluetoothCommManager_raw",
							"CallbackThread handleMessage msg.what=:"
									+ msg.what);
					switch (msg.what) {
					case 1:
						byte[] data = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len="
								+ data.length);
						// With no callback set, the received bytes are simply dropped.
						if (callback != null)
							callback.onReceive(data);
						break;
					}

				}

			};
			// Looper.loop blocks this thread and keeps dispatching messages until the looper is
			// quit.
			Looper.loop();

		};
	}

	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			synchronized (adapterLock) {
				switch (msg.what) {
				case 1:
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					// The waiter must hold adapterLock while waiting, and it is only woken after
					// defaultAdapter has been assigned.
					adapterLock.notify();
					break;
				}
			}
		}
	}

	private class DiscoveryHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			synchronized (discoverLock) {
				switch (msg.what) {
				case 1:
					if (searchListener != null) {
						BluetoothLogger
								.warn("BluetoothCommManager_raw", 
										"complete search because stopDiscovery or timeout");
						// Both stopDiscovery and the timeout can post here, so this flag keeps
						// discoverComplete from firing twice.
						if (discoveryComplete == false) {
							searchListener.discoverComplete();
							discoveryComplete = true;
						}
					}
					break;
				}
			}

		}

	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			onScanTimeout();
		}

		public void onScanTimeout() {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"ScanTimeoutTask--run()");
			// This runs on the Timer's thread, not on a handler thread.
			stopSearch();
		}
	}

}
