/*
 * Stops device searches on a timer and delivers received bytes to the registered callback on a
 * dedicated looper thread. That thread sets the shared callbackHandler field, which stays unset
 * until the thread runs.
 */
package com.landicorp.liu.comm.api;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.TimerTask;

public class BluetoothCommManager extends CommunicationManagerBase {

	private static BluetoothCommManager instance;

	private class ScanTimeoutTask extends TimerTask {
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			BluetoothCommManager.this.stopSearch();
		}
	}

	private class CallbackThread extends Thread {
		public void run() {
			// The looper must exist before the Handler is built so that the Handler binds to this
			// thread.
			Looper.prepare();
			BluetoothCommManager.this.callbackHandler = new Handler() {
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
					switch (msg.what) {
					// Only code 1 is handled, and its obj must be a byte array or the cast throws.
					case 1: {
						byte[] data_temp = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + data_temp.length);

						if (callback != null) {
							callback.onReceive(data_temp);
						}
					}
						break;
					}
				}
			};
			Looper.loop();
		}
	}
}
