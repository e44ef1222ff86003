/*
 * Extends CommunicationManagerBase with nested helpers for Bluetooth work. One handler loads the
 * default adapter on its looper and wakes a thread waiting on handlerLock. Another reports
 * discovery completion to the search listener at most once. Timer tasks either stop a scan or post
 * a message with arg1 14 to callbackHandler.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager2 extends CommunicationManagerBase {
	// set once discoverComplete() has been reported to the search listener
	private boolean openInProgress = false;
	
  /**
   * Frame parsing stages in field order; number and length each take two bytes, high byte first.
   */
  private enum FrameState 
  {
    STX,
    FRAMETYPE, 
    FRAMENUMBER_HI,
    FRAMENUMBER_LO,
    FRAMELENGTH_HI,
    FRAMELENGTH_LO,
    FRAMEDATA,
    FRAMELRC,
    FRAMEETX
  }
	
	private enum ConnectState 
	{
	  NOTSTART, 
	  START,
	  FINISHED
	}
	
	

	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper){
			super(looper);
		}

		public void handleMessage(Message msg) 
		{
			synchronized (handlerLock) 
			{
				// The adapter is set and notify is called under the same lock, so a waiter that
				// wakes sees the new value.
				if (msg.what == 1)
				{
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					handlerLock.notify();
				}
			}
		}
	}
	
	private class DiscoveryCompleteHandler extends Handler{
		@SuppressLint("HandlerLeak")
		public DiscoveryCompleteHandler(Looper looper){
			super(looper);
		}
		public void handleMessage(Message msg) 
		{
			synchronized (discoveryLock) 
			{
				
				if (msg.what == 1 && 
						searchListener != null)// 1 发现结束
				{
					CommLog.d(TAG, "complete search because stopDiscovery or timeout");
					// Later completion messages are ignored while the flag stays set.
					if (!openInProgress) 
					{
						searchListener.discoverComplete();
						openInProgress = true;
					}
				}
			}
		}
	}
	
	
	private class ConnectThread extends Thread 
	{
		private int method1Used;
	}
	
	
	private class ScanTimeoutTask extends TimerTask {
		public void run(){
			CommLog.e(TAG, "ScanTimeoutTask--run()");
			// Runs on the Timer thread, not on a handler's looper.
			stopScan();
		}
	}

	private class AckTimeoutTask extends TimerTask{
		public void run(){		
			synchronized (timerSyncLock) {
			
				// Locks are taken in order: timerSyncLock, then connectLock. Code that takes them
				// in the opposite order could deadlock.
				connectLock.lock();
				
				if(callbackHandler != null)
				{
	       	        Message callbackMsg = callbackHandler.obtainMessage();
					// Receivers tell this message apart by arg1 equal to 14; obj is always null.
					callbackMsg.arg1 = 14;
					callbackMsg.obj = null;
					callbackMsg.sendToTarget();
				}
				connectLock.unlock();
			}
		}
	}
}
