/*
 * Manages Bluetooth communication on top of CommunicationManagerBase. A timer task ends a device
 * search when its timeout fires. A dedicated callback thread runs its own message loop to hand
 * received byte arrays to the registered callback. Data can reach the callback only after that
 * thread has created callbackHandler.
 */
package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.bluetooth.LogUtil2;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.TimerTask;

public class PollThread extends CommunicationManagerBase {

	private enum ProcessState {
		NOTSTART,
		START,
		FINISHED
	}

	private static PollThread instance;

	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * When the timer fires, this ends the ongoing device search by calling stopSearch.
	 */
	private class ScanTimeoutTask extends TimerTask {
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			stopSearch();
		}
	}

	private class CallbackThread extends Thread {
		@Override
		public void run() {
			// The looper must be prepared before the Handler is built, so the handler binds to
			// this thread and onReceive runs here.
			Looper.prepare();

			callbackHandler = new Handler() {
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					switch (msg.what) {
					// Message 1 carries the received bytes in obj; if no callback is set, the data
					// is dropped.
					case 1:
						byte[] recvdata = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + recvdata.length);
						if (null != callback) {
							callback.onReceive(recvdata);
						}
						break;

					default:
						break;
					}
				};
			};
			// Blocks here, dispatching messages until the looper quits.
			Looper.loop();
		}
	}

	
	private static short testRfCommMethod = (short) -1;
	private static short testNeedPair = (short) -1;
	private static short testSleepTime = (short) -1;
	private double calibrateParamA = 0D;
	private double calibrateParamB = 0D;

}
