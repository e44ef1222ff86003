package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Bluetooth transport for CommunicationManagerBase. Most public calls take mainLock, and the close
 * paths are also synchronized; step numbers 2, 3, 5 and 6 (set through setCurrentStep) mean
 * connected, sending, cancelling and shutting down.
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	private Lock mainLock = null;
	private Lock stateLock = null;
	private boolean connected = false;
	private boolean connecting = false;
	private static ConditionVariable aclDisconnectCondition = new ConditionVariable();
	private ConditionVariable cancelCondition = null;

	private int cancelCount = 0;
	private int cancelRetryCount = 0;
	private long ackTimeout = 1000;
	private long dataTimeout = 5000;

	private HandlerThread connectBroadcastThread = null;
	private static boolean connectReceiverRegistered = false;

	private SetupConnectionThread setupThread;
	private ExchangeThread connectedThread;
	private CtrlThread ctrlThread = null;
	private static Handler eventHandler = null;
	private UnpackDataThread unpackThread = null;
	private Handler callbackHandler = null;
	private ConditionVariable closeSignal = null;
	private CommFrame deviceParams = null;
	private boolean sessionActive = false;
	private boolean autoConnect = false;
	private boolean receiverReady = false;
	private static boolean closeRequested = false;
	private Timer ackTimer = null;
	private Timer connectTimer = null;
	private long lastActivityTime = 0;

	private int commMode = -1;
	private boolean bondInProgress = false;
	private boolean bondComplete = false;
	private static BluetoothDevice connectedDevice = null;
	private int retryCount = 0;
	private Timer scanTimeoutTimer = null;
	private boolean downloadIdle = true;
	private static Context appContext;

	private enum ConnectState {
		NOTSTART, START, FINISHED
	}

	private enum FrameField {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopScan();
		}
	}

	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			mainLock.lock();
			BluetoothLogger
					.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState="
							+ getCurrentStep());

			// Only the sending (3) and cancelling (5) steps turn an ack timeout into event 5; in
			// any other step the timer expires silently.
			if (getCurrentStep() == 3 || getCurrentStep() == 5) {
				if (eventHandler != null) {
					BluetoothLogger
							.warn("BluetoothCommManager",
									"WaitAckTimeoutTask-send ack timeout error handle event");
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			mainLock.unlock();
		}
	}

	private class WaitDataTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Lock order here is dataTimeoutMonitor first, then mainLock. Any other path taking
			// both must follow the same order.
			synchronized (dataTimeoutMonitor) {
				mainLock.lock();
				if (eventHandler != null) {
					BluetoothLogger
							.warn("BluetoothCommManager",
									"WaitDataTimeoutTask-send data timeout error handle event");
					Message msg = eventHandler.obtainMessage();
					// Event 14 reports that no data arrived within dataTimeout.
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				mainLock.unlock();
			}
		}
	}

	/**
	 * Returns -2 when not connected and -1 when an exchange or cancel is already running
	 * (connecting is true). Otherwise it blocks until closeSignal is opened.
	 */
	private int sendExchangeData(List<Byte> senddata, long timeOut) {
		mainLock.lock();
		BluetoothLogger.error("BluetoothCommManager", "exchange timeout:"
				+ timeOut);
		if (!connected) {
			BluetoothLogger.error("BluetoothCommManager",
					"exhangeData Device is not open");
			mainLock.unlock();
			return -2;
		}

		if (connecting) {
			BluetoothLogger.error("BluetoothCommManager",
					"exchanging data,can't enter exchanging data");
			mainLock.unlock();
			return -1;
		}

		lastActivityTime = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager", "Enter Sending!");
		// Marks the exchange busy; only resetExchangeState and resetDevice clear it.
		connecting = true;

		setCurrentStep(3);
		int len = senddata.size();
		byte[] data = new byte[len];

		for (int i = 0; i < senddata.size(); i++) {
			data[i] = senddata.get(i).byteValue();
		}

		// one extra second of ack timeout for every 3072 bytes
		ackTimeout = (((int) (senddata.size() / 3072)) * 1000 + 2000);

		// For example, 7000 bytes gives 7000 / 3072 = 2, so 2 * 1000 + 2000 = 4000 ms.
		BluetoothLogger.warn("BluetoothCommManager", "mAckTimeout = "
				+ ackTimeout);
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		ackTimer = new Timer();
		ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

		// The data timeout is never shorter than the ack timeout: timeOut 3000 with ackTimeout
		// 4000 gives 4000.
		if (timeOut > ackTimeout) {
			dataTimeout = timeOut;
		} else
			dataTimeout = ackTimeout;

		// The data timer is armed only while no download is in progress.
		if (downloadIdle) {
			if (connectTimer != null) {
				connectTimer.cancel();
				connectTimer = null;
			}
			connectTimer = new Timer();
			connectTimer.schedule(new WaitDataTimeoutTask(), dataTimeout);
		}
		// data frame
		deviceParams = new CommFrame((byte) 68, senddata);
		sendFrame(deviceParams);
		// The signal is closed while mainLock is still held, so an open() from a close path or a
		// reply handler after the unlock cannot be lost. The wait itself happens outside the lock,
		// or nothing else could take mainLock to release it.
		closeSignal.close();
		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager",
				"mSendFrameBlockConditione block");
		closeSignal.block();
		BluetoothLogger.error("BluetoothCommManager",
				"mSendFrameBlockConditione block and close...");
		// Returns 0 once closeSignal opens, whatever ended the exchange; the real result arrives
		// by callback.
		return 0;

	}
	
	/**
	 * Always returns 0. A null connectedThread after a close surfaces here as NullPointerException
	 * and is reported asynchronously as download error -100.
	 */
	private int sendFrame(CommFrame sendingFrame) {
		CommPacket packet = null;
		try {
			packet = FrameUtil.packBluetoothFrame(sendingFrame);
			connectedThread.write(packet.toBytes());
		} catch (NullPointerException e) {
			BluetoothLogger.error("BluetoothCommManager",
					"exchangeData(CommData commdata)--NullPointerException");

			// The helper waits 200 ms before opening closeSignal because sendExchangeData calls
			// closeSignal.close() right after sendFrame returns; opening it at once would be
			// undone and the sender would block forever.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					closeSignal.open();
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-100);
					}

				}
			}.start();

		}
		return 0;
	}

	/**
	 * Does not wait for the device. Returns -2 when not connected, -4 while downloading,
	 * ERROR_CANCELING when a cancel is already pending, else 0 after the cancel frame is sent.
	 */
	@Override
	public int cancelExchange() {

		BluetoothLogger.warn("BluetoothCommManager", "cancelExchange -- begin");
		mainLock.lock();

		if (!connected) {
			BluetoothLogger.error("BluetoothCommManager",
					"exhangeData Device is not open");
			mainLock.unlock();
			return -2;
		}
		if (downloading) {
			BluetoothLogger
					.error("BluetoothCommManager",
							"cancelExchange: is downloading state,you cann't do anything ");
			mainLock.unlock();
			return -4;
		}
		if (getCurrentStep() == 5) {
			BluetoothLogger.error("BluetoothCommManager",
					"canceling ,can't cancel exchange again");
			mainLock.unlock();
			return ERROR_CANCELING;
		}
		if (bondInProgress) {
			bondInProgress = false;
		}

		BluetoothLogger.warn("BluetoothCommManager",
				"cancelExchange -- set deviceState to STATE_CANCEL");

		setCurrentStep(5);
		connecting = true;

		cancelCount = 0;
		// A cancel always uses a fixed 1000 ms ack timeout, whatever the last data frame size was.
		ackTimeout = 1000;
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		ackTimer = new Timer();
		ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

		// cancel frame
		sendFrame(new CommFrame((byte) 67,
				null));
		mainLock.unlock();
		
		BluetoothLogger.warn("BluetoothCommManager",
				"cancelExchange -- return");

		return 0;
	}

	@Override
	public synchronized  void closeDevice() {

		mainLock.lock();
		if (!connected) {
			BluetoothLogger.warn("BluetoothCommManager",
					"closeDevice--not open");
			mainLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager", "closing device");

		// These flags are set before the 20 ms pause so that receiver threads see the close before
		// handlers and threads are torn down.
		closeRequested = true;
		receiverReady = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		autoConnect = false;
		// Releases any caller blocked in sendExchangeData before its threads are cancelled.
		closeSignal.open();

		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		// Quitting the looper drops pending messages; the handler and thread references are
		// nulled, so later timer tasks find eventHandler null and post nothing.
		if (eventHandler != null) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			try {
				setupThread.interrupt();
			} catch (Exception e1) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Exception-1-thread_temp.interrupt Exception:" + e1);
			}

			setupThread = null;

		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;

		}

		// Check time between close
		long tempTime1 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager",
				"close--wait ACL disconnect broadcast");

		// Waits for the ACL disconnect broadcast: up to 3000 ms if adapterReady is false, else 500
		// ms. The condition is static, so it is shared by every instance.
		if (!adapterReady)
			aclDisconnectCondition.block(3000);
		else
			aclDisconnectCondition.block(500);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Closed again so that the next close waits for a fresh broadcast instead of passing
		// straight through.
		aclDisconnectCondition.close();

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager",
					"broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager",
				"closeResource()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; the flag is cleared only when unregistering succeeds.
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException exInvalid) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Receiver not registered--13--");
			} catch (Exception ex) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--55--");
			}
		}
		sessionActive = false;

		resetDevice();

		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager",
					"closeDevice:downloadFlag=true,reset it");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			// Opening downloadCondition wakes any thread waiting on the download so it sees
			// DOWNLOAD_END.
			downloadCondition.open();
		}

		commMode = -1;
		bondInProgress = false;
		lastStatus = -1;
		bondComplete = false;
		connectedDevice = null;

		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager",
					"cancel mScanTimeoutTimer--7");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager", "tempTime2=" + tempTime2
				+ ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));

		// When the adapter was not ready and the close took under 2000 ms, an extra 1000 ms pause
		// follows before returning.
		if (!adapterReady && (tempTime2 - tempTime1) < 2000)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		adapterReady = false;
		// stateLock is dropped here; mainLock stays in place for the next open.
		stateLock = null;

		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager", "closing device end");

	}

	/**
	 * Same teardown as closeDevice. When needShutDown is true, a shutdown frame is sent first and
	 * the call waits for it.
	 */
	public synchronized void closeDeviceWithShutdown(boolean needShutDown) {

		mainLock.lock();
		if (!connected) {
			BluetoothLogger.warn("BluetoothCommManager",
					"closeDevice(boolean needShutDown)--not open");
			mainLock.unlock();
			return;
		}
		BluetoothLogger.error("BluetoothCommManager", "closing device");

		closeRequested = true;
		receiverReady = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		autoConnect = false;
		closeSignal.open();

		if (needShutDown) {
			if (bondInProgress) {
				bondInProgress = false;
			}

			setCurrentStep(6);
			connecting = true;
			cancelRetryCount = 0;

			// shutdown frame
			CommFrame frame = new CommFrame((byte) 83, null);
			ackTimeout = 1000;
			if (ackTimer != null) {
				ackTimer.cancel();
				ackTimer = null;
			}
			ackTimer = new Timer();
			ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);
			sendFrame(frame);
			// mainLock is released while waiting so the reply path can take it.
			// cancelCondition.block() has no timeout: the call returns only once something opens
			// it.
			mainLock.unlock();
			cancelCondition.block();
			// Closed after waking so the next shutdown waits again.
			cancelCondition.close();
			mainLock.lock();
		}

		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (eventHandler != null) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();

			try {
				setupThread.interrupt();
			} catch (Exception e1) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Exception-1-thread_temp.interrupt Exception:" + e1);
			}

			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		// Check time between close
		long tempTime1 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager",
				"close--wait ACL disconnect broadcast");
		if (!adapterReady)
			aclDisconnectCondition.block(3000);
		else
			aclDisconnectCondition.block(500);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		aclDisconnectCondition.close();

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager",
					"broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager",
				"closeResource()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException exInvalid) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Receiver not registered--13--");
			} catch (Exception ex) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--56--");
			}
		}
		sessionActive = false;

		resetDevice();

		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager",
					"closeDevice:downloadFlag=true,reset it");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadCondition.open();
		}

		commMode = -1;
		bondInProgress = false;
		lastStatus = -1;
		bondComplete = false;

		connectedDevice = null;
		// Cancel the ScanTimeout Timer
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager",
					"cancel mScanTimeoutTimer--8");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager", "tempTime2=" + tempTime2
				+ ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));

		if (!adapterReady && (tempTime2 - tempTime1) < 2000)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		adapterReady = false;
		stateLock = null;

		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager", "closing device end");

	}

	/**
	 * Ends one exchange but keeps the link: step 2 is STATE_CONNECTED.
	 */
	private void resetExchangeState() {
		ackTimeout = 1000;
		dataTimeout = 5000;
		setCurrentStep(2);
		connecting = false;
	}

	/**
	 * Full reset to step 0 with connected false; every public call then returns its not-open
	 * result.
	 */
	private void resetDevice() {
		ackTimeout = 1000;
		dataTimeout = 5000;
		setCurrentStep(0);
		connecting = false;
		connected = false;
	}

	/**
	 * Same teardown as closeDevice, except that resetDevice runs before sessionActive is cleared.
	 */
	@Override
	public synchronized void closeResource() {
		mainLock.lock();
		if (!connected) {
			BluetoothLogger.warn("BluetoothCommManager",
					"closeResource--not open");
			mainLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager", "closing Resource");
		closeRequested = true;
		receiverReady = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		autoConnect = false;
		closeSignal.open();

		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (eventHandler != null) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			try {
				setupThread.interrupt();
			} catch (Exception e1) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Exception-1-thread_temp.interrupt Exception:" + e1);
			}

			setupThread = null;

		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;

		}

		// Check time between close
		long tempTime1 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager",
				"close--wait ACL disconnect broadcast");

		if (!adapterReady)
			aclDisconnectCondition.block(3000);
		else
			aclDisconnectCondition.block(500);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		aclDisconnectCondition.close();

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager",
					"broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager",
				"closeResource()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException exInvalid) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Receiver not registered--13--");
			} catch (Exception ex) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--57--");
			}
		}

		resetDevice();

		sessionActive = false;

		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager",
					"closeDevice:downloadFlag=true,reset it");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadCondition.open();
		}

		commMode = -1;
		bondInProgress = false;
		lastStatus = -1;
		bondComplete = false;

		connectedDevice = null;

		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager",
					"cancel mScanTimeoutTimer--9");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager", "tempTime2=" + tempTime2
				+ ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));
		if (!adapterReady && (tempTime2 - tempTime1) < 2000)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		adapterReady = false;

		stateLock = null;

		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager", "closing Resource end");

	}

	public static final int STATE_CONNECTED = 2;

	public static final int ERROR_CANCELING = -3;
	public static final int ERROR_ABORTED = -4;
	public static final int ERROR_ACK_TIMEOUT = -11;
	public static final int ERROR_DATA_TIMEOUT = -12;

	private int lastStatus = -1;
	private static boolean adapterReady = false;

	/* Channel */
	public static final int CHANNEL_COUNT = 8;

	/*************************************************
	 * download
	 *************************************************/
	public static final int CMD_DOWNLOAD_START = 50;
	public static final int CMD_DOWNLOAD_DATA = 51;

	private List<Byte> downloadBuffer = new ArrayList<Byte>();
	private ConditionVariable downloadCondition = null;
	private int downloadOffset = 0;
	private boolean downloading = false;
	private boolean downloadAborted = false;
	private DownloadCallback downloadCallback = null;

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	
}
