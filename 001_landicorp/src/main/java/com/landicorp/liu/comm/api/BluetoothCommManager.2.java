/*
 * Part of a Bluetooth communication manager built on CommunicationManagerBase, holding the
 * adapter, bonded devices and found-device map. A timer task stops the search when a scan times
 * out. A looper-bound handler fetches the default adapter under adapterLock and wakes a waiting
 * thread. A callback thread runs its own looper and passes received byte buffers to the callback.
 */
package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager extends CommunicationManagerBase
{    
	private enum OpenState
	{
		NOTSTART, START, FINISHED
	};
	private Context appContext = null;
	private static boolean testMode=false; // for BLE test

	private BluetoothAdapter defaultAdapter = null; // discovery is complete,to
												// prevent calling
												// "discoverComplete"
												// more than one times
	private Set<BluetoothDevice> bondedDevices=null;
	// found device names mapped to their addresses
	private Map<String, String> extraParams = null;
	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			onScanTimeout();
		}

		public void onScanTimeout() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			stopSearch();
		}
	}

	private class AdapterHandler extends Handler
	{
		public AdapterHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			synchronized (adapterLock)
			{
				switch (msg.what)
				{
				case 1:
					// Filled in only here, on message 1, so readers must wait on adapterLock until
					// it is set.
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					// notify() needs adapterLock to be held, which the synchronized block ensures;
					// it wakes one waiting thread, if any.
					adapterLock.notify();
					break;
				default:
					break;
				}
			}
		}
	}
	
	
	private class CallbackThread extends Thread
	{
		@Override
		public void run()
		{
			this.runCallbackLoop();
		}

		public void runCallbackLoop()
		{
			// Must come before the no-argument Handler below, which binds to this thread's looper;
			// loop() then blocks this thread dispatching messages.
			Looper.prepare();
			callbackHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					switch (msg.what)
					{
					case 1:
						// For message 1, obj must be a byte[]; a null obj fails at buffer.length.
						byte[] buffer = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + buffer.length);
						// With no callback set, the received data is dropped.
						if (callback != null)
						{
							callback.onReceive(buffer);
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
