package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager2 extends CommunicationManagerBase 
{

	private Lock connectLock = null;
	private Lock dataLock = null;

	private static Context appContext = null;

	private boolean connected = false;
	private boolean closing = false;
	private boolean reading = false;

	private boolean setupSucceeded = false;

	private ConditionVariable connectCondition = null;

	private ConditionVariable pairCondition = null;

	/**
	 * This is shared across all instances. It is opened when the ACL disconnect is seen and closed
	 * again by each close path.
	 */
	private static ConditionVariable aclDisconnectCondition = new ConditionVariable();

	private ConditionVariable readCondition = null;

	private int errorCount = 0;

	/**
	 * These defaults, 1000 ms and 5000 ms, are restored by both reset methods.
	 */
	private long ackTimeout = 1000L;
	private long exchangeTimeout = 5000L;

	private HandlerThread connectBroadcastThread = null;

	private static boolean connectReceiverRegistered = false;

	private ConnectThread setupThread;
	private ConnectedThread connectedThread;
	private ControlThread ctrlThread = null;

	private static Handler callbackHandler = null;

	private UnpackThread unpackThread = null;
	private Handler unpackHandler = null;

	private boolean needSetPin = false;

	private boolean stopRequested = false;

	private boolean registerGeneralReceiver = false;

	private static boolean bondRequested = false;

	private Timer ackTimer = null;
	



	private int commMode = -1;

	private boolean sending = false;

	private boolean bondPending = false;
	private static BluetoothDevice lastRemoteDevice = null;

	private Timer mScanTimeoutTimer = null;





	private BluetoothDownloader downloader = null;

	private boolean downloading = false;

	private boolean ackTimeoutEnabled = true;

	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_NOT_CONNECTED = -14;
	private int lastErrorCode = -1;
	

	/**
	 * This selects the short 500 ms ACL wait on close and is reset to false at the end of every
	 * full close.
	 */
	private static boolean adapterReady = false;

	private enum ProgressState
	{
		NOTSTART, START, FINISHED
	};

	private enum FrameState
	{
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX,
	};

	@Override
	synchronized public void closeResource() {
		// connectLock is taken without try/finally, so every return path, including the early one
		// below, must unlock it itself.
		connectLock.lock();

		if (!this.connected) {
			BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource--not open");
			connectLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager_noAck","closing Resource");
		bondRequested = true;
		registerGeneralReceiver = true;
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopRequested = false;
		if (downloading && downloader != null) {
			downloader.endDownload();
		}

		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		// The handler is static, so quitting its looper affects every instance. Quitting also
		// drops any queued messages, not only those with what 0.
		if (BluetoothCommManager2.callbackHandler != null) {
			BluetoothCommManager2.callbackHandler.removeMessages(0);
			BluetoothCommManager2.callbackHandler.getLooper().quit();
			BluetoothCommManager2.callbackHandler = null;
			ctrlThread = null;
		}
		if (unpackHandler != null) {
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			ConnectThread thread_temp = setupThread;
			// Interrupting is wrapped so that an exception from interrupt() cannot stop the rest
			// of the teardown.
			try
			{
				thread_temp.interrupt();
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","close--wait ACL disconnect broadcast");
		// The ACL wait is 3000 ms when the adapter was not reported ready and 500 ms otherwise.
		// block() returns early if the condition is opened.
		if(!adapterReady)
		{
			aclDisconnectCondition.block(3000);	
		}
		else
		{
			aclDisconnectCondition.block(500);
		}
		
		try 
		{
			Thread.sleep(100);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		// The condition is static and shared by all instances; closing it here makes the next
		// close wait for a fresh disconnect signal instead of passing straight through.
		aclDisconnectCondition.close();
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck","broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		// The flag is cleared only when unregistering succeeds. Unregistering a receiver that is
		// not registered throws IllegalArgumentException, which is logged and swallowed here.
		if(connectReceiverRegistered)
		{
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ignored) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--13--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--57--");
			}
		}
		
		resetToDisconnected();

		needSetPin = false;
		if(downloading)
		{
			BluetoothLogger.error("BluetoothCommManager_noAck", "closeDevice:downloadFlag=true,reset it");
			downloading = false;
			ackTimeoutEnabled = true;
		}

		commMode = -1;
		sending = false;

		lastErrorCode = -1;

		bondPending = false;
		lastRemoteDevice = null;

		downloading = false;
		if(mScanTimeoutTimer!=null)
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
		// This keeps a minimum pause after teardown when the adapter was not ready. For example,
		// if the signal arrives after 200 ms, the elapsed time is about 300 ms with the 100 ms
		// sleep, so another 1000 ms is slept. If the 3000 ms wait times out, nothing is added.
		if(!adapterReady)
		{
			if(tempTime2 - tempTime1 < 2000)
			{
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// This is cleared on every full close, so the next close uses the 3000 ms wait unless the
		// flag is set again.
		adapterReady = false;
		dataLock = null;
		connectLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_noAck","closing Resource end");
	}
	
	/**
	 * Restores the default timeouts of 1000 ms ack and 5000 ms exchange, and leaves the closing
	 * phase.
	 */
	private void resetToConnected() 
	{
		ackTimeout = 1000L;
		exchangeTimeout = 5000L;
		setConnectState(2);
		closing = false;
	}

	/**
	 * Like resetToConnected, but also marks the link as not connected, so the close methods return
	 * early on a later call.
	 */
	private void resetToDisconnected() 
	{
		ackTimeout = 1000L;
		exchangeTimeout = 5000L;
		setConnectState(0);
		closing = false;
		connected = false;
	}
	
	private class ScanTimeoutTask extends TimerTask{
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			stopDiscovery();
		}

	}

	/**
	 * This runs the same teardown as closeResource(). When needShutDown is true, it first sends a
	 * shutdown frame and waits without a time limit for the reader to answer.
	 */
	public synchronized void closeDevice(boolean needShutDown) {
		connectLock.lock();
		if (!this.connected) {
			BluetoothLogger.warn("BluetoothCommManager_noAck","closeDevice(boolean needShutDown)--not open");
			connectLock.unlock();
			return;
		}
		BluetoothLogger.error("BluetoothCommManager_noAck","closing device");
		bondRequested = true;
		registerGeneralReceiver = true;
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopRequested = false;
		if (downloading && downloader != null) {
			downloader.endDownload();
		}
		if (needShutDown)
		{
			// send the shutdown frame and wait until the reader signals the reply
			if (sending) {
				sending = false;
			}
			setConnectState(6);
			// closing stays true only until resetToDisconnected() below clears it.
			closing = true;
			errorCount = 0;
			CommFrame sp = new CommFrame((byte) 0x53, null);
			ackTimeout = 1000L;
			// ackTimeout is set to 1000 ms just before sending so the shutdown frame always uses
			// the default ack wait.
			sendCommData(sp);
			connectLock.unlock();
			// The lock is released while waiting so code that needs connectLock can run, and it is
			// taken again before teardown continues. block() has no timeout, so this returns only
			// once readCondition is opened; close() re-arms it for the next shutdown.
			readCondition.block();
			readCondition.close();
			connectLock.lock();
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (BluetoothCommManager2.callbackHandler != null) {
			BluetoothCommManager2.callbackHandler.removeMessages(0);
			BluetoothCommManager2.callbackHandler.getLooper().quit();
			BluetoothCommManager2.callbackHandler = null;
			ctrlThread = null;
		}
		if (unpackHandler != null) {
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			ConnectThread thread_temp = setupThread;
			try
			{
				thread_temp.interrupt();
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","close--wait ACL disconnect broadcast");
		if(!adapterReady)
		{
			aclDisconnectCondition.block(3000);	
		}
		else
		{
			aclDisconnectCondition.block(500);
		}
		
		try 
		{
			Thread.sleep(100);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		aclDisconnectCondition.close();
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck","broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if(connectReceiverRegistered)
		{
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ignored) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--13--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--56--");
			}
		}
		

		needSetPin = false;
		resetToDisconnected();
		if(downloading)
		{
			BluetoothLogger.error("BluetoothCommManager_noAck", "closeDevice:downloadFlag=true,reset it");
			downloading = false;
			ackTimeoutEnabled = true;
		}

		commMode = -1;
		sending = false;

		lastErrorCode = -1;

		bondPending = false;
		lastRemoteDevice = null;

		downloading = false;
		if(mScanTimeoutTimer!=null)
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--8");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
		if(!adapterReady)
		{
			if(tempTime2 - tempTime1 < 2000)
			{
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		adapterReady = false;
		dataLock = null;
		connectLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_noAck","closing device end");
		
	}


	/**
	 * This is the teardown without the guards. It takes neither connectLock nor the monitor and
	 * does not check connected. It always waits the full 3000 ms for the ACL signal and always
	 * applies the extra 1000 ms pause. It leaves adapterReady unchanged.
	 */
	private void abortConnect() {
		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceInner");

		bondRequested = true;
		registerGeneralReceiver = true;
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopRequested = false;
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (BluetoothCommManager2.callbackHandler != null) {
			BluetoothCommManager2.callbackHandler.removeMessages(0);
			BluetoothCommManager2.callbackHandler.getLooper().quit();
			BluetoothCommManager2.callbackHandler = null;
			ctrlThread = null;
		}
		if (unpackHandler != null) {
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			ConnectThread thread_temp = setupThread;
			try
			{
				thread_temp.interrupt();
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","close--wait ACL disconnect broadcast");
		// Unlike the public close paths, this wait does not depend on adapterReady.
		aclDisconnectCondition.block(3000);
		
		try 
		{
			Thread.sleep(100);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		aclDisconnectCondition.close();
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck","broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if(connectReceiverRegistered)
		{
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ignored) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--13--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--58--");
			}
		}
		
		resetToDisconnected();

		needSetPin = false;
		if(downloading)
		{
			BluetoothLogger.error("BluetoothCommManager_noAck", "closeResourceInner:downloadFlag=true,reset it");
			downloading = false;
			ackTimeoutEnabled = true;
		}

		commMode = -1;
		sending = false;

		lastErrorCode = -1;

		bondPending = false;
		lastRemoteDevice = null;

		downloading = false;
		if(mScanTimeoutTimer!=null)
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
		if(tempTime2 - tempTime1 < 2000)
		{
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		dataLock = null;
		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceInner done");

	}

	/**
	 * This is a lighter teardown used before reconnecting. It keeps ackTimer, the downloader
	 * state, commMode, the scan timer, bondRequested and adapterReady as they are.
	 */
	private synchronized void closeResourceForReconnect() {
		connectLock.lock();
		if (!this.connected) {
			BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceForReconnect--not open");
			connectLock.unlock();
			return;
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceForReconnect");

		registerGeneralReceiver = true;
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopRequested = false;

		if (BluetoothCommManager2.callbackHandler != null) {
			BluetoothCommManager2.callbackHandler.removeMessages(0);
			BluetoothCommManager2.callbackHandler.getLooper().quit();
			BluetoothCommManager2.callbackHandler = null;
			ctrlThread = null;
		}
		if (unpackHandler != null) {
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			ConnectThread thread_temp = setupThread;
			try
			{
				thread_temp.interrupt();
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		// A fixed 500 ms pause stands in for the ACL disconnect wait used by the other close
		// paths.
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck","broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if(connectReceiverRegistered)
		{
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ignored) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--13--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--59--");
			}
		}
		resetToDisconnected();
		needSetPin = false;

		lastErrorCode = -1;
		bondPending = false;

		dataLock = null;
		lastRemoteDevice = null;
		connectLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceForReconnect end");
	}

	/**
	 * Writes the parameters to files/btCommParam/btCommParams.xml under the app's private
	 * directory. It returns false if creating the file fails or if the store reports a failed
	 * save.
	 */
	private boolean saveCommParam(Context aContext,BluetoothCommParam params) {
		CommParamStore cps = new CommParamStore(params);
		BluetoothLogger.warn("BluetoothCommManager_noAck", "save par to filesystem,BluetoothCommParam.rfCommMethod=" + params.XCP_getRfCommMethod() + ",BluetoothCommParam.sleepTime="
				+ params.XCP_getSleepTime() + ",BluetoothCommParam.needPair=" + params.XCP_getNeedPair());
		File pathFileDir = aContext.getFilesDir();
		File btComDir = new File(pathFileDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(pathFileDir.getPath() + File.separator + "btCommParam" + File.separator
				+ "btCommParams.xml");
		// The directory and an empty file are created only when the directory is missing.
		if (!btComDir.exists()) 
		{
			btComDir.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) 
			{
				e.printStackTrace();
				BluetoothLogger.warn("BluetoothCommManager_noAck","save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}
		BluetoothLogger.warn("BluetoothCommManager_noAck","save path = " + btComParFile.getAbsolutePath());
		if (cps.save(btComParFile.getAbsolutePath()) == true) 
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck","save path success!");
			return true;
		}
		else 
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck","save path failure!");
			return false;
		}
	}
	
	/**
	 * Reads the file written by saveCommParam. It returns null when the file does not exist or the
	 * store fails to load it, so callers must handle a missing result.
	 */
	private BluetoothCommParam loadCommParam(final Context aContext) {
		CommParamStore cps = new CommParamStore();
		File pathFileDir = aContext.getFilesDir();
		File btComDir = new File(pathFileDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(pathFileDir.getPath() + File.separator + "btCommParam" + File.separator
				+ "btCommParams.xml");
		if (!btComParFile.exists()) {
			BluetoothLogger.warn("BluetoothCommManager_noAck","load-- "+ btComParFile.toString() + ",not exist ");
			return null;
		}
		BluetoothLogger.warn("BluetoothCommManager_noAck","Load path = " + btComParFile.getAbsolutePath());
		if (cps.load(btComParFile.getAbsolutePath()) == true) 
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck","load path success!");
		} else 
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck","load--load path failure!");
			return null;
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","load--commparams = " + cps.getParams().toString());
		return cps.getParams();
		
	}

}
