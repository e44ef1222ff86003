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
	private static final String TAG = "BluetoothCommManager_noAck";
	private Lock dataLock = null;
	private boolean setupSucceeded = false;
	private static boolean readBlockFlag = false;
	// set once discoverComplete() has been reported to the search listener
	private boolean openInProgress = false;
	private static Handler callbackHandler = null;
	private Handler unpackHandler = null;
  private Lock connectLock = null;
  private Object timerSyncLock = new Object();
  
	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_NOT_READY = -11;
	public static final int ERROR_INTERNAL = -12;
	public static final int ERROR_DISCOVERY_FAILED = -13;

	private CommunicationManagerBase.DeviceSearchListener searchListener = null;
	private BluetoothAdapter defaultAdapter = null;
	private Object handlerLock = new Object();
	private Object discoveryLock = new Object();
	
  /**
   * Receive states in frame order; frame number and frame length are two bytes each, high byte
   * first.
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
				if (msg.what == 1)
				{
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					// notify() must run while holding handlerLock; it wakes one thread waiting for
					// defaultAdapter.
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
					// Repeated completion messages report discoverComplete() only once while
					// openInProgress stays true.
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
		private BluetoothSocket socket;
		
  		public void cancel() 
  		{
	  		try 
	  		{
  				CommLog.d(TAG, "SetupConnectionThread--cancel()");
	  		 		
				// With a read flagged as blocked, the socket is closed at once without taking
				// dataLock.
				if (readBlockFlag) 
				{
					CommLog.d(TAG, "SetupConnectionThread--cancel()--readBlockFlag=" + readBlockFlag);
					if(socket != null)
					{
				    	socket.close();
					    socket = null;
			    	}
				}
				else
				{
					boolean locked = false;
					try {
						// Waits at most one second. The socket is closed even when the lock was
						// not obtained or the wait was interrupted, so unlock only if locked is
						// true.
						locked = dataLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					CommLog.d(TAG, "SetupConnectionThread--cancel()--get socketObjectLock");
					if (socket != null) 
					{
						socket.close();
				   		socket = null;
		    		}
					if(locked)
					{
						dataLock.unlock();
					}
		    	}	    	
	   		} 
	  		catch (IOException e) 
	  		{
	   			CommLog.logException(TAG, "unable to close socket,socket during connection failure", e);
	   		}
  		}
	}
	
	
	private class ScanTimeoutTask extends TimerTask {
		public void run(){
			CommLog.e(TAG, "ScanTimeoutTask--run()");
			// Runs on the timer's thread, not on the caller's.
			stopScan();
		}
	}
	
	private class UnpackThread extends Thread {
		public void run(){
			// Handler() binds to the current thread's looper, so prepare() must come first; loop()
			// then blocks, serving unpackHandler until the looper quits.
			Looper.prepare();
			unpackHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					CommLog.d(TAG, "UnpackDataThread handleMessage data len=:" + msg.arg1);
					switch(msg.what)
					{
					// The received bytes come in msg.obj as a byte array.
					case 2:
						byte[] data = (byte[])msg.obj;
						CommLog.d(TAG, "data len="+ data.length);
						try
						{
							transportRecData(data, data.length);
						}
						catch(FrameException e)
						{
							CommLog.e(TAG, e.toString());
							
							// A malformed frame is reported to the callback handler with arg1 set
							// to 7.
							if (callbackHandler != null)
							{
    	       	        		Message callbackMsg = callbackHandler.obtainMessage();    	       	        		
    	       	        		callbackMsg.arg1 = 7; 
    	       	        		callbackMsg.obj = null;
    	       	        		callbackMsg.sendToTarget();
							}
						}
						break;
					}
				}
			};
			Looper.loop();
		}
	}

	private class AckTimeoutTask extends TimerTask{
		public void run(){		
			// Locks are taken in the order timerSyncLock, then connectLock.
			synchronized (timerSyncLock) {
			
				connectLock.lock();
				
				if(callbackHandler != null)
				{
	       	        Message callbackMsg = callbackHandler.obtainMessage();
					callbackMsg.arg1 = 14;
					callbackMsg.obj = null;
					callbackMsg.sendToTarget();
				}
				connectLock.unlock();
			}
		}
	}
}
