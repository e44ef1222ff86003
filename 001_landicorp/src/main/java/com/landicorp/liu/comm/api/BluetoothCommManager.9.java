/*
 * Runs a Bluetooth link's background work through timer tasks and handlers that share the outer
 * manager's locks, handlers and flags. A connect timeout posts a control message with arg1 14, and
 * a scan timeout stops the search. A looper thread passes received byte arrays to the callback.
 * One handler fetches the default adapter and wakes a waiter, and another reports discovery
 * completion to the search listener.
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
	private boolean needPair = false;

	private class ConnectTimeoutTask extends TimerTask 
	{
		@Override
		public void run() 
		{
			// Locks timeoutLock, then openLock; code taking both must keep this order. The null
			// check runs under openLock, so no message goes to a cleared handler.
			synchronized(timeoutLock)
			{
				openLock.lock();
				if(ctrlHandler != null)
				{
					Message msg = ctrlHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				openLock.unlock();
			}
		}
	}

	private class ScanTimeoutTask extends TimerTask{

		@Override
		public void run() 
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			stopSearch();
		}
	}

	private class CallbackThread extends Thread
	{
		@Override
		public void run() 
		{
			// prepare() must come before the Handler is created so that it binds to this thread;
			// loop() then blocks, so onReceive runs here.
			Looper.prepare();
			callbackHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) 
				{
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"+msg.what);
					switch(msg.what)
					{
					case 1:
						byte[] buffer = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len="+buffer.length);

						// With no callback set, the received buffer is dropped.
						if(callback != null)
						{
							callback.onReceive(buffer);
						}
						break;
					default:break;
					}
				}
			};
			Looper.loop();
		}
	}
	private class AdapterHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			synchronized (adapterLock) {
				if(msg.what == 1){
					// The adapter is fetched on this handler's thread, and notify() then wakes one
					// thread waiting on adapterLock.
					mDefaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}
	private class DiscoveryHandler extends Handler{
		@SuppressLint("HandlerLeak") public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if(msg.what == 1){
					if(searchListener != null){
						BluetoothLogger.debug("BluetoothCommManager_raw", "complete search because stopDiscovery or timeout");
						// The flag lets discoverComplete() fire only once until it is reset.
						if(!discoverComplete){
							searchListener.discoverComplete();
							discoverComplete = true;
						}
					}
				}
			}
		}
	}
}
