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

	private enum ProgressState {
		NOTSTART,
		START,
		FINISHED
	}

	private static Context appContext2;
	private static BluetoothCommManager instance;
	private Lock openLock = null;
	private Lock stateLock = null;
	private boolean opened = false;
	private boolean scanning = false;
	// signalled when the ACL disconnect broadcast arrives
	private static ConditionVariable aclDisconnectSignal = new ConditionVariable();
	private long exchangeTimeout = 5000;
	private CommunicationCallBack callback = null;
	private HandlerThread broadcastThread = null;
	private Handler connectBroadcastHandler = null;

	private static boolean connectReceiverRegistered = false;
	private static boolean bondReady = false;
	private SetupConnectionThread setupThread;
	private ExchangeThread callbackTask;
	private ControlThread ctrlThread = null;
	private static Handler ctrlHandler = null;
	private CallbackThread unpackThread = null;

	private Handler callbackHandler = null;
	private ConditionVariable sendReady = null;

	private boolean needSetpin = false;
	private boolean broadcastReady = false;
	private static boolean abortFlag = false;
	private Timer discoveryTimer = null;
	private int commMode = -1;
	private boolean aclDisconnected = false;
	private boolean aborted = false;
	private static BluetoothDevice currentDevice = null;
	private Timer scanTimeoutTimer = null;
	private Object timeoutLock = new Object();
	private boolean readEnabled = true;

	private BluetoothDownloader downloader = null;
	private boolean downloading = false;

	// when set, closing waits only briefly for the ACL disconnect broadcast
	private static boolean closeNoWaitAclDisconnect = false;

	private class ConnectTimeoutTask extends TimerTask {
		@Override
		public void run() {
			notifyTimeout();
		}

		public void notifyTimeout() {

			// Lock order is timeoutLock, then openLock. ctrlHandler is checked under openLock
			// because close nulls it while holding that lock, so a late timer cannot post to a
			// quit looper.
			synchronized (timeoutLock) {
				openLock.lock();
				if (ctrlHandler != null) {
					Message msg = ctrlHandler.obtainMessage();
					// arg1 14 is the timeout message the control thread acts on. msg.what is left
					// at 0, so the removeMessages(0) during close also drops it.
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				openLock.unlock();
			}
		}
	}

	/**
	 * Returns -2 when not opened, -3 while downloading, -1 while another exchange holds the busy
	 * flag, and 0 once the data has been handed to the exchange thread. The callback is replaced
	 * for this exchange.
	 */
	@Override
	public int exchangeData(List<Byte> data, long timeout,
			CommunicationCallBack callBack) {
		openLock.lock();
		Log.e("BluetoothCommManager_raw", "exchange timeout:" + timeout);
		if (!opened) {
			Log.e("BluetoothCommManager_raw", "exhangeData Device is not open");
			openLock.unlock();
			return -2;
		}

		if (downloading) {
			BluetoothLogger
					.error("BluetoothCommManager_raw",
							"exchangeData\uff1a is downloading state,you cann't do anything ");
			openLock.unlock();
			return -3;
		}
		if (scanning) {
			Log.e("BluetoothCommManager_raw",
					"exchanging data,can't enter exchanging data");
			openLock.unlock();
			return -1;
		} else {
			aclDisconnected = true;
			callback = callBack;
			Log.d("BluetoothCommManager_raw", "Enter Sending!");
			scanning = true;
			exchangeTimeout = timeout;
			// Only one exchange timeout is pending at a time: any earlier timer is cancelled
			// before a new one is armed for the given timeout in ms.
			if (readEnabled) {
				if (discoveryTimer != null) {
					discoveryTimer.cancel();
					discoveryTimer = null;
				}
				discoveryTimer = new Timer();
				discoveryTimer.schedule(new ConnectTimeoutTask(),
						exchangeTimeout);
			}
			sendBytes(data);
			if (callback != null) {
				callback.onSendOK();
			}

			setCurrentState(4);
			scanning = false;
		}
		Log.d("BluetoothCommManager_raw", "mSendingLock.unlock()");
		openLock.unlock();
		return 0;
	}

	/**
	 * Same result codes as the callback overload, but it keeps whatever callback was set by the
	 * last exchange.
	 */
	@Override
	public int exchangeData(List<Byte> data, long timeout) {
		openLock.lock();
		Log.e("BluetoothCommManager_raw", "exchange timeout:" + timeout);
		if (!opened) {
			Log.e("BluetoothCommManager_raw", "exhangeData Device is not open");
			openLock.unlock();
			return -2;
		}

		if (downloading) {
			BluetoothLogger
					.error("BluetoothCommManager_raw",
							"exchangeData\uff1a is downloading state,you cann't do anything ");
			openLock.unlock();
			return -3;
		}
		if (scanning) {
			Log.e("BluetoothCommManager_raw",
					"exchanging data,can't enter exchanging data");
			openLock.unlock();
			return -1;
		} else {
			aclDisconnected = true;
			Log.d("BluetoothCommManager_raw", "Enter Sending!");
			scanning = true;
			exchangeTimeout = timeout;
			if (readEnabled) {
				if (discoveryTimer != null) {
					discoveryTimer.cancel();
					discoveryTimer = null;
				}
				discoveryTimer = new Timer();
				discoveryTimer.schedule(new ConnectTimeoutTask(),
						exchangeTimeout);
			}
			sendBytes(data);
			if (callback != null) {
				callback.onSendOK();
			}

			setCurrentState(4);
			scanning = false;
		}
		Log.d("BluetoothCommManager_raw", "mSendingLock.unlock()");
		openLock.unlock();
		return 0;
	}

	/**
	 * A null element in data or a missing exchange thread throws NullPointerException. After 200
	 * ms, sendReady is then opened on a separate thread so a waiting sender is released. The
	 * result is always 0.
	 */
	private int sendBytes(List<Byte> data) {
		try {
			byte[] tempData = new byte[data.size()];
			for (int i = 0; i < data.size(); i++) {
				tempData[i] = (Byte) data.get(i);

			}
			callbackTask.write(tempData);

		} catch (NullPointerException e1) {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"exchangeData(CommData commdata)--NullPointerException");
			new Thread() {
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sendReady.open();
				}

			}.start();
		}
		return 0;
	}

	/**
	 * Always returns -5. Error 13 is reported on a new thread, so the callback runs after openLock
	 * is released, not under it.
	 */
	@Override
	public int cancelExchange() {
		openLock.lock();

		new Thread() {
			@Override
			public void run() {
				if (callback != null)
					callback.onError(13,
							"Cancel failed.");
			}
		}.start();

		openLock.unlock();
		return -5;
	}

	@Override
	public synchronized void closeDevice() {

		openLock.lock();
		if (!opened) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"closeDevice--not open");
			openLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager_raw", "closing device");
		// Raise abortFlag first, then sleep 20 ms so worker threads can see it before their
		// resources are torn down below.
		abortFlag = true;
		broadcastReady = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if(downloading && downloader!=null){
			downloader.endDownload();
		}
		// Release any thread blocked on sendReady so it cannot hang once the exchange thread is
		// cancelled.
		sendReady.open();

		if (discoveryTimer != null) {
			discoveryTimer.cancel();
			discoveryTimer = null;
		}

		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}

		if (ctrlHandler != null) {
			ctrlHandler.removeMessages(0);
			ctrlHandler.getLooper().quit();
			ctrlHandler = null;
			ctrlThread = null;
		}

		if (setupThread != null) {
			setupThread.cancel();
			SetupConnectionThread thread_temp = setupThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLogger.warn(
						"BluetoothCommManager_raw",
						"Exception-1-thread_temp.interrupt Exception:"
								+ e);
			}
			setupThread = null;
		}

		if (callbackTask != null) {
			callbackTask.cancel();
			callbackTask = null;
		}

		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"close--wait ACL disconnect broadcast");
		if (closeNoWaitAclDisconnect == false) {
			// Waits for the ACL disconnect broadcast to open aclDisconnectSignal: up to 3000 ms
			// normally, or 500 ms when closeNoWaitAclDisconnect is set. The receiver is
			// unregistered only after this, so the broadcast can still arrive while we wait.
			aclDisconnectSignal.block(3000);
		} else {
			aclDisconnectSignal.block(500);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Re-arm the signal so the next close blocks again instead of passing straight through on
		// an earlier disconnect.
		aclDisconnectSignal.close();

		if (broadcastThread != null) {
			broadcastThread.quit();
			broadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_raw",
				"closeResource()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (connectReceiverRegistered == true) {
			try {
				appContext2.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"--unknown Exception catched--55--");
			}
		}

		needSetpin = false;

		resetToClosed();

		commMode = -1;
		aclDisconnected = false;
		aborted = false;
		currentDevice = null;
		downloading = false;
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"cancel mScanTimeoutTimer--7");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_raw", "tempTime2=" + tempTime2
				+ ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));

		// Pads a fast close so that it lasts at least about 1 s more. For example, if the signal
		// opens after 300 ms, the elapsed time is about 400 ms, which is under 2000 ms, so the
		// method sleeps another 1000 ms. This is skipped in no-wait mode.
		if (closeNoWaitAclDisconnect == false
				&& (tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		// The no-wait flag applies to a single close only. It is cleared even when the wait ran
		// its full length.
		closeNoWaitAclDisconnect = false;

		// The device is left with stateLock null after close.
		stateLock = null;
		openLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_raw", "closing device end");
	}

	/**
	 * Returns to state 0 and clears opened, so later exchanges return -2 until the device is
	 * opened again.
	 */
	private void resetToClosed() {
		exchangeTimeout = 5000;	
		setCurrentState(0);
		scanning = false;
		opened = false;
	}

	/**
	 * Delegates to closeDevice whatever the argument.
	 */
	public synchronized void closeDeviceSafely(boolean complete) {
		closeDevice();		
	}

	/**
	 * Same shutdown sequence and waits as closeDevice, also guarded by openLock and the opened
	 * flag.
	 */
	@Override
	public synchronized void closeResource() {

		openLock.lock();
		if (!opened) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"closeResource--not open");
			openLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager_raw", "closing Resource");
		abortFlag = true;
		broadcastReady = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// The download must be ended before sendReady is opened and the exchange thread is
		// cancelled below.
		if(downloading && downloader!=null){
			downloader.endDownload();
		}
		
		sendReady.open();

		if (discoveryTimer != null) {
			discoveryTimer.cancel();
			discoveryTimer = null;
		}

		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}

		if (ctrlHandler != null) {
			ctrlHandler.removeMessages(0);
			ctrlHandler.getLooper().quit();
			ctrlHandler = null;
			ctrlThread = null;
		}

		if (setupThread != null) {
			setupThread.cancel();
			SetupConnectionThread thread_temp = setupThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLogger.warn(
						"BluetoothCommManager_raw",
						"Exception-1-thread_temp.interrupt Exception:"
								+ e);
			}
			setupThread = null;
		}

		if (callbackTask != null) {
			callbackTask.cancel();
			callbackTask = null;
		}

		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"close--wait ACL disconnect broadcast");
		if (closeNoWaitAclDisconnect == false) {
			aclDisconnectSignal.block(3000);
		} else {
			aclDisconnectSignal.block(500);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		aclDisconnectSignal.close();

		if (broadcastThread != null) {
			broadcastThread.quit();
			broadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_raw",
				"closeResource()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (connectReceiverRegistered == true) {
			try {
				appContext2.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"--unknown Exception catched--57--");
			}
		}

		resetToClosed();

		needSetpin = false;

		commMode = -1;
		aclDisconnected = false;
		aborted = false;
		currentDevice = null;
		downloading = false;
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"cancel mScanTimeoutTimer--9");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_raw", "tempTime2=" + tempTime2
				+ ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));

		if (closeNoWaitAclDisconnect == false
				&& (tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		closeNoWaitAclDisconnect = false;

		stateLock = null;
		openLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_raw", "closing Resource end");

	}

	/**
	 * Unlike resetToClosed, this keeps opened set and moves to state 2, so the device stays usable
	 * for the next exchange.
	 */
	private void resetExchangeState() {
		exchangeTimeout = 5000;			
		setCurrentState(2);
		scanning = false;
	}

	private class CallbackThread extends Thread {

		public void runCallbackLoop() {
			Looper.prepare();
			callbackHandler = new Handler() {

				public void handleCallbackMessage(Message msg) {
					Log.d("BluetoothCommManager_raw",
							"CallbackThread handleMessage msg.what=:"
									+ msg.what);
					switch (msg.what) {
					case 1:
						// For what 1, msg.obj must be a non-null byte[], or the cast and the
						// length log throw.
						byte[] data = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len="
								+ data.length);
						if (callback != null)
							callback.onReceive(data);
						break;
					}

				}

			};
			Looper.loop();

		};
	}

	/**
	 * Takes no lock and does not check opened. Unlike closeDevice, it always waits up to 3000 ms
	 * for the ACL broadcast, does not end a download, and leaves closeNoWaitAclDisconnect
	 * unchanged.
	 */
	private void releaseResources() {
		BluetoothLogger.warn("BluetoothCommManager_raw", "closeResourceInner");
		abortFlag = true;
		broadcastReady = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		sendReady.open();

		if (discoveryTimer != null) {
			discoveryTimer.cancel();
			discoveryTimer = null;
		}

		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}

		if (ctrlHandler != null) {
			ctrlHandler.removeMessages(0);
			ctrlHandler.getLooper().quit();
			ctrlHandler = null;
			ctrlThread = null;
		}

		if (setupThread != null) {
			setupThread.cancel();
			SetupConnectionThread thread_temp = setupThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLogger.warn(
						"BluetoothCommManager_raw",
						"Exception-1-thread_temp.interrupt Exception:"
								+ e);
			}
			setupThread = null;
		}

		if (callbackTask != null) {
			callbackTask.cancel();
			callbackTask = null;
		}

		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"close--wait ACL disconnect broadcast");

		aclDisconnectSignal.block(3000);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		aclDisconnectSignal.close();

		if (broadcastThread != null) {
			broadcastThread.quit();
			broadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_raw",
				"closeResource()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (connectReceiverRegistered == true) {
			try {
				appContext2.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"--unknown Exception catched--58--");
			}
		}

		resetToClosed();

		needSetpin = false;

		commMode = -1;
		aclDisconnected = false;
		aborted = false;
		currentDevice = null;
		downloading = false;
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"cancel mScanTimeoutTimer--9");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_raw", "tempTime2=" + tempTime2
				+ ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));

		if ((tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		stateLock = null;

		BluetoothLogger.warn("BluetoothCommManager_raw", "closeResourceInner done");

	}

	private class AdapterHandler extends Handler {

		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// notify must be called while holding adapterLock. The waiter wakes only after
			// defaultAdapter has been assigned on this handler's looper thread.
			synchronized (adapterLock) {
				switch (msg.what) {
				case 1:
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
					break;
				}
			}
		}
	}

	private class DiscoveryHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			synchronized (discoverLock) {
				switch (msg.what) {
				case 1:
					if (searchListener != null) {
						BluetoothLogger
								.warn("BluetoothCommManager_raw", 
										"complete search because stopDiscovery or timeout");
						// Both stopDiscovery and the scan timeout post this message.
						// discoveryComplete makes sure discoverComplete is reported only once.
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

		/**
		 * Runs on the Timer thread, not the caller's thread, so stopSearch must tolerate that.
		 */
		public void onScanTimeout() {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"ScanTimeoutTask--run()");
			stopSearch();
		}
	}

}
