/*
 * Supplies the message handlers, timer task and callback thread of a Bluetooth communication
 * manager. The adapter handler fetches the default Bluetooth adapter and wakes a thread waiting on
 * adapterLock. The discovery handler reports search completion at most once. The scan timeout task
 * calls stopSearch. The callback thread runs its own looper whose handler passes received byte
 * arrays to the callback.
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

// Bluetooth communication manager: device-open sequence with bonding, broadcast receiver and
// helper thread handling.
public class BluetoothCommManager extends CommunicationManagerBase {

	private static BluetoothCommManager instance;

	private static Context appContext2;

	boolean pairing = false;

	private BluetoothAdapter defaultAdapter = null;

	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			synchronized (adapterLock) {
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					// Wakes one thread waiting on adapterLock; notify must run while holding that
					// monitor, otherwise it throws IllegalMonitorStateException.
					adapterLock.notify();
				}
			}

		}

	}

	private class DiscoveryHandler extends Handler {
		@SuppressLint("HandlerLeak") public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if (msg.what == 1) {
					if (searchListener != null) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"complete search because stopDiscovery or timeout");

						// The discoveryComplete flag keeps discoverComplete from firing twice when
						// both a stop and a timeout post this message.
						if (!discoveryComplete) {
							searchListener.discoverComplete();
							discoveryComplete = true;
						}
					}
				}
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

	private class CallbackThread extends Thread {

		@Override
		public void run() {
			// Looper.prepare must come before the Handler is built so the handler binds to this
			// thread; Looper.loop then blocks here dispatching messages.
			Looper.prepare();
			callbackHandler= new Handler() { @Override
                public void handleMessage(Message msg) {
				Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
						+ msg.what);
				switch (msg.what) {
				case 1:
					// Code 1 carries the received bytes in obj; every other code is ignored.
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
