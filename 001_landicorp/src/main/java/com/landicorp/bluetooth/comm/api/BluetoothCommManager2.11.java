package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager2 extends CommunicationManagerBase {

	/**
	 * Runs on the Timer thread and stops discovery when the scan time limit is reached.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			stopDiscovery3();
		}
	}

	// Posts the ack-timeout message (arg1 = 14) to the callback handler.
	private class AckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Lock order here is timerSyncLock, then connectLock. callbackHandler is null after
			// closeDevice, so a late timeout posts nothing.
			synchronized (timerSyncLock) {
				connectLock.lock();
				if (callbackHandler != null) {
					Message message = callbackHandler.obtainMessage();
					message.arg1 = 14;
					message.obj = null;
					message.sendToTarget();
				}
				connectLock.unlock();
			}
		}
	}

	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private enum ConnectState {
		NOTSTART, START, FINISHED
	}

	private BluetoothAdapter adapter;
	private Lock connectLock = null;
	private Lock dataLock = null;
	private boolean connected2 = false;
	private boolean closing = false;
	private boolean setupSucceeded = false;
	private ConditionVariable connectCondition = null;
	private static ConditionVariable aclDisconnectCondition = new ConditionVariable();
	private int cancelCount = 0;
	private long ackTimeout = 1000L;
	private long exchangeTimeout = 5000L;
	private CommunicationCallBack callback = null;
	private static Context appContext;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;
	private static boolean connectReceiverRegistered = false;
	private static boolean reconnectFlag = false;

	private boolean setupFailed = false;
	private boolean lrcError = false;
	private short bondResult = -1;

	private ConnectThread setupThread;
	private ConnectedThread connectedThread;
	private ControlThread ctrlThread = null;
	private static Handler callbackHandler = null;
	private UnpackThread unpackThread = null;
	private Handler unpackHandler = null;

	private ConditionVariable cancelCondition = null;

	private CommFrame commData = null;
	private boolean needSetPin = false;
	private boolean stopRequested = false;
	private boolean bluetoothPairReceiverOn = false;
	private static boolean adapterReady = false;
	private Timer ackTimer = null;
	private long lastSendTime = 0L;
	private int commMode = -1;
	private boolean sending = false;
	private boolean bondRequested = false;
	private static BluetoothDevice lastRemoteDevice = null;
	private int bondState = 0;
	private boolean aborted2 = false;
	private Timer scanTimeoutTimer = null;
	private BluetoothDownloader downloader = null;
	private boolean downloading = false;

	/**
	 * Maximum waits in ms for the ACL disconnect broadcast in closeDevice, normal and fastClose.
	 */
	private static final int BLUETOOTH_DEVICE_CLOSE_TIME = 3000;
	private static final int BLUETOOTH_DEVICE_CLOSE_TIME2 = 500;

	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> frameBuffer = new ArrayList();
	private ArrayList<Byte> sendBuffer = new ArrayList();
	private CommPacket frameParser = null;
	private byte checksum = 0;
	private Object frameLock = new Object();
	private boolean ackTimeoutEnabled = true;

	public static final int ERROR_TIMEOUT = -3;

	public static final int ERROR_NOT_READY = -11;

	public static final int ERROR_INTERNAL = -12;

	private int lastErrorCode = -1;

	private boolean bluetoothEnabled = false;

	private ConditionVariable enableCondition = null;

	private BluetoothAdapter defaultAdapter = null;
	private static boolean fastClose = false;

	/**
	 * For message 1, it fetches the default adapter on this handler's looper and wakes a thread
	 * waiting on handlerLock.
	 */
	private class AdapterHandler extends Handler {

		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (handlerLock) {
				switch (msg.what) {
				case 1:
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					handlerLock.notify();
					break;
				}
			}

		}

	}

	/**
	 * Connects to the device at the given address while holding both the monitor and connectLock.
	 * Every return path unlocks connectLock first. Returns 0 on success or if already connected,
	 * -1 for a malformed address, -2 for any setup failure, and ERROR_TIMEOUT when the connect
	 * wait runs out.
	 */
	private synchronized int openDeviceForReconnect(String address) {

		connectLock.lock();
		if (connected2) {
			connectLock.unlock();
			return 0;
		}
		BluetoothLogger.warn("BluetoothCommManager_noAck", "openDeviceForReconnect(String identifiers)");
		BluetoothLogger.warn("BluetoothCommManager_noAck", "mac=" + address);

		// Parser state is reset under frameLock so that a new connection never sees a partial
		// frame from the previous one.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			frameBuffer.clear();
			sendBuffer.clear();
			frameParser = new CommPacket();
			checksum = 0;
		}
		lastErrorCode = -1;
		bondRequested = true;
		reconnectFlag = false;
		dataLock = new ReentrantLock();
		adapterReady = false;
		setupFailed = false;
		lrcError = false;
		bondState = 0;
		bondResult = -1;
		aborted2 = false;
		// The address is checked after the per-connection fields have been reset.
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "bluetooth device is not legal," + address);
			connectLock.unlock();
			return -1;
		}

		// defaultAdapter is filled in by AdapterHandler when it receives message 1.
		adapter = defaultAdapter;
		BluetoothDevice paramDeviceAddress = adapter.getRemoteDevice(address);
		lastRemoteDevice = paramDeviceAddress;

		if (!adapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "Bluetooth is not open,opening now!");
			HandlerThread bluetoothOPThread = new HandlerThread(
					"BluetoothOPThread");
			bluetoothOPThread.start();
			Handler bluetoothOPHandler = new Handler(
					bluetoothOPThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// The receiver runs on bluetoothOPThread's looper because this thread is about to
				// block in enableCondition.block and could not handle the broadcast itself.
				appContext.registerReceiver(adapterStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null,
						bluetoothOPHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalStateException--1-6-");
				bluetoothOPThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--18--");
				bluetoothOPThread.quit();
				connectLock.unlock();
				return -2;
			}

			if (!adapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_noAck", "Bluetooth is opening failed !");
				try {
					appContext
							.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--49--");
				}
				bluetoothOPThread.quit();
				connectLock.unlock();
				return -2;
			} else {
				// wait up to 10 s for the adapter state broadcast
				enableCondition.block(1000 * 10);
				// Closed so that a later enable attempt waits afresh. Whether enabling worked is
				// judged only by bluetoothEnabled below.
				enableCondition.close();
			}
			try {
				appContext
					.unregisterReceiver(adapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--50--");
			}
			bluetoothOPThread.quit();
			// If the state broadcast did not set bluetoothEnabled within 10 s, connecting gives up
			// with -2.
			if (!bluetoothEnabled) {
				connectLock.unlock();
				return -2;
			}
		}
		if (adapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		
		
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter pairingRequest = new IntentFilter();
		pairingRequest
				.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		// The highest priority lets this receiver see the ordered pairing broadcast before
		// lower-priority receivers.
		pairingRequest.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(pairingReceiver, pairingRequest,
					null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalStateException--2-6-");
			broadcastThread.quit();
			connectLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--19--");
			broadcastThread.quit();
			connectLock.unlock();
			return -2;
		}
		bluetoothPairReceiverOn = false;

		BluetoothLogger.warn("BluetoothCommManager_noAck", "opendeviceForReconnect()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		// The ACL receiver is registered at most once across instances because the flag is static.
		// Any stale registration is dropped first, and an IllegalArgumentException there only
		// means nothing was registered.
		if(!connectReceiverRegistered){
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ex) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--10--");
			} catch (Exception ex) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--51--");
			}
			connectBroadcastThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
			IntentFilter connectStateFilters = new IntentFilter();
			connectStateFilters
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			connectStateFilters.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(aclReceiver, connectStateFilters,
						null, connectBroadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalStateException--3-6-");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error("BluetoothCommManager_noAck","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				}catch (Exception e2) {
					BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--52--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--20--");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error("BluetoothCommManager_noAck","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				}catch (Exception e2) {
					BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--52--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}
		setupSucceeded = false;
		setupThread = new ConnectThread(paramDeviceAddress);
		setupThread.setDaemon(true);
		setupThread.start();
		// States used in this class: 1 connecting, 2 connected, 0 failed, 3 sending, 4 awaiting
		// the reply, 5 cancelling.
		setConnectState(1);
		long tempTime = System.currentTimeMillis();
		// Waits up to 60 s for connectCondition to open. setupSucceeded is read only after this
		// wait.
		connectCondition.block(1000 * 60);
		// A ConditionVariable stays open until it is closed, so it is closed here to make the next
		// connect block again.
		connectCondition.close();
		long tempTime2 = System.currentTimeMillis();
		long timecost = tempTime2 - tempTime;
		// The pairing receiver is needed only during the connect wait and is removed whatever the
		// outcome.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		}catch (Exception e) {
			BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--53--");
		}

		if (setupSucceeded) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "creat CtrlThread");
			ctrlThread = new ControlThread();
			ctrlThread.start();
			BluetoothLogger.error("BluetoothCommManager_noAck", "creat UnpackDataThread");
			unpackThread = new UnpackThread();
				unpackThread.start();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// connected2 becomes true only after the control and unpack threads have been started.
			// Until then exchangeData and cancelExchange return -2.
			connected2 = true;
			closing = false;
			BluetoothLogger.error("BluetoothCommManager_noAck", "connecting bluetooth success");
			setConnectState(2);
			connectLock.unlock();
			return 0;
		} else {
			BluetoothLogger.error("BluetoothCommManager_noAck", "mSetupConnectionSuccess=" + setupSucceeded);
			// On failure the ACL receiver and its thread are removed so the next attempt registers
			// them again.
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "broadcastThreadConnect=null");
			}
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ex) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--133--");
			} catch (Exception ex) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--54--");
			}
			setupFailed = true;
			setConnectState(0);
			if (setupThread != null) {
				// cancel() runs on its own thread so a cancel that hangs delays this caller by at
				// most 10 s. cancelCondition is opened once cancel() returns.
				new Thread() {
					@Override
					public void run() {
						setupThread.cancel();
						cancelCondition.open();
					}
				}.start();
				cancelCondition.block(1000 * 10);
				cancelCondition.close();

				ConnectThread tempThread = this.setupThread;
				try {
					tempThread.interrupt();
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
				}
				setupThread = null;

			}
			
			BluetoothLogger.error("BluetoothCommManager_noAck", "connecting bluetooth failed");

			connectLock.unlock();
			// The connect wait above is capped at 60 s, so more than 59 s elapsed means the wait
			// ran out rather than the connect thread failing. That case returns ERROR_TIMEOUT
			// (-3); every other failure returns -2.
			if (timecost > 1000 * 59)
				return ERROR_TIMEOUT;
			else
				return -2;
		}
	}

	@Override
	public int exchangeData(List<Byte> transmitBuffer, long timeout, CommunicationCallBack callback) {
		connectLock.lock();
		BluetoothLogger.error("BluetoothCommManager_noAck", "exchange timeout:" + timeout);
		if (!connected2) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "exhangeData Device is not open");
			connectLock.unlock();
			return -2;

		} else if (downloading) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "exchangeData： is downloading state,you cann't do anything ");
			connectLock.unlock();
			return -3;
		}
		// closing doubles as a busy flag. cancelExchange leaves it true, so further exchanges are
		// refused with -1 until it is cleared.
		if (closing) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "exchanging data,can't enter exchanging data");
			connectLock.unlock();
			return -1;
		} else {
			sending = true;
			lastSendTime = System.currentTimeMillis();
			this.callback = callback;
			BluetoothLogger.warn("BluetoothCommManager_noAck", "Enter Sending!");
		
				closing = true;
				setConnectState(3);
				int byteLength = transmitBuffer.size();
				byte[] arrayOfByte = new byte[byteLength];
				for (int localObject = 0; localObject < transmitBuffer.size(); localObject++) {
					arrayOfByte[localObject] = transmitBuffer.get(
							localObject).byteValue();
				}
				// Worked example of the ack timeout, using integer division: a 3071-byte buffer
				// gives 1500 ms, 3072 bytes give 2500 ms, and 10000 bytes give 1500 + 3 * 1000 =
				// 4500 ms. The exchange timeout below is the larger of this value and the caller's
				// timeout.
				ackTimeout = (1500 + ((transmitBuffer.size() / 3072) * 1000));
				BluetoothLogger.warn("BluetoothCommManager_noAck", "mAckTimeout = " + ackTimeout);
				
				if(timeout > ackTimeout)	
					exchangeTimeout = timeout;
				else
					exchangeTimeout = ackTimeout;
				
				// Only one ack timer is pending at a time. It exists only in commMode 0 and while
				// ackTimeoutEnabled is true.
				if (ackTimeoutEnabled && 0 == commMode) {
					if (this.ackTimer != null) {
						this.ackTimer.cancel();
						this.ackTimer = null;
					}
					this.ackTimer = new Timer();
					this.ackTimer.schedule(new AckTimeoutTask(),
							(long) exchangeTimeout);
				}
				commData = new CommFrame((byte) 68,
						transmitBuffer);
				sendCommData(commData);
				// onSendOK fires right after the write, before any reply has been received.
				if (this.callback != null) {
					this.callback.onSendOK();
				}
				setConnectState(4);// start receive
				closing = false;
				Log.d("BluetoothCommManager_noAck", "mSendingLock.unlock()");
		} 
		connectLock.unlock();
		return 0;
	}

	/**
	 * Same flow as the callback overload, but this.callback is left as it was.
	 */
	@Override
	public int exchangeData(List<Byte> transmitBuffer, long timeout) {
		connectLock.lock();
		BluetoothLogger.error("BluetoothCommManager_noAck", "exchange timeout:" + timeout);
		if (!connected2) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "exhangeData Device is not open");
			connectLock.unlock();
			return -2;
		} else if (downloading) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "exchangeData： is downloading state,you cann't do anything ");
			connectLock.unlock();
			return -3;
		}
		if (closing) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "exchanging data,can't enter exchanging data");
			connectLock.unlock();
			return -1;
		} else {
			sending = true;
			lastSendTime = System.currentTimeMillis();
			BluetoothLogger.warn("BluetoothCommManager_noAck", "Enter Sending!");
		
				closing = true;
				setConnectState(3);
				int byteLength = transmitBuffer.size();
				byte[] arrayOfByte = new byte[byteLength];
				for (int localObject = 0; localObject < transmitBuffer.size(); localObject++) {
					arrayOfByte[localObject] = transmitBuffer.get(localObject)
							.byteValue();
				}
				ackTimeout = (1500 + ((transmitBuffer.size() / 3072) * 1000));
				BluetoothLogger.warn("BluetoothCommManager_noAck", "mAckTimeout = " + ackTimeout);
				
				if(timeout > ackTimeout)	
					exchangeTimeout = timeout;
				else
					exchangeTimeout = ackTimeout;
				
				if (ackTimeoutEnabled && 0 == commMode) {
					if (this.ackTimer != null) {
						this.ackTimer.cancel();
						this.ackTimer = null;
					}
					this.ackTimer = new Timer();
					this.ackTimer.schedule(new AckTimeoutTask(),
							exchangeTimeout);
				}
				commData = new CommFrame((byte) 68,
						transmitBuffer);
				sendCommData(commData);
				if (this.callback != null) {
					this.callback.onSendOK();
				}
				setConnectState(4);// start receive
				closing = false;
				Log.d("BluetoothCommManager_noAck", "mSendingLock.unlock()");
		} 
		connectLock.unlock();
		return 0;
	}

	private int sendCommData(CommFrame commdata) {
		try {
			CommPacket framePacket = FrameUtil
					.packBluetoothFrame(commdata);
			connectedThread.writeData(framePacket.toBytes());
		} catch (NullPointerException e) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "exchangeData(CommData commdata)--NullPointerException");
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
						
					}
				}
			}.start();
		}

		return 0;
	}

	@Override
	public int cancelExchange() {
		connectLock.lock();
		BluetoothLogger.error("BluetoothCommManager_noAck", "cancelExchange");
		if (!connected2) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "exhangeData Device is not open");
			connectLock.unlock();
			return -2;

		} else if (downloading) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "cancelExchange: is downloading state,you cann't do anything ");
			connectLock.unlock();
			return -4;
		}
		// A repeat cancel is refused with -3 while getFrameNum() returns 5, the state set below.
		if (getFrameNum() == 5) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "canceling ,can't cancel exchange again");
			connectLock.unlock();
			return -3;
		}

		if (sending)
			sending = false;

		setConnectState(5);
		closing = true;
		// Cancel runs with a fixed 1000 ms ack timeout and a cancelCount starting again from 0.
		cancelCount = 0;
		ackTimeout = 1000;
		sendCommData(new CommFrame((byte) 67, null));
		connectLock.unlock();
		return 0;
	}

	@Override
	public synchronized void closeDevice() {
		connectLock.lock();
		
		if (!connected2) { 
			BluetoothLogger.warn("BluetoothCommManager_noAck", "closeDevice--not open");
			connectLock.unlock();
			return;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck", "closing device");
		} 

		adapterReady = true;

		bluetoothPairReceiverOn = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		stopRequested = false;

		if (downloading && downloader != null) {
				downloader.endDownload();
		}
		if (this.ackTimer != null) {
			this.ackTimer.cancel();
			this.ackTimer = null;
		}

			// Quitting the loopers stops the control and unpack threads from handling further
			// messages.
			if (callbackHandler != null) {
				callbackHandler.removeMessages(0);
				callbackHandler.getLooper().quit();
				callbackHandler = null;
				ctrlThread = null;
			}

			if (unpackHandler != null) {
				unpackHandler.removeMessages(0);
				unpackHandler.getLooper().quit();
				unpackHandler = null;
				unpackThread = null;
			}
	
			if (setupThread != null) {
				this.setupThread.cancel();
				ConnectThread tempThread = this.setupThread;
				try {
					tempThread.interrupt();
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
				}
				setupThread = null;
			}
			if (connectedThread != null) {
				this.connectedThread.cancel5();
				connectedThread = null;
			}
		
		long tempTime = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck", "close--wait ACL disconnect broadcast");

		// The wait lasts up to 3000 ms, or 500 ms with fastClose, and ends early when the ACL
		// disconnect condition opens. The condition is static, so it is shared across instances.
		if (!fastClose) {
			aclDisconnectCondition
					.block(BLUETOOTH_DEVICE_CLOSE_TIME);
		} else {
			aclDisconnectCondition
					.block(BLUETOOTH_DEVICE_CLOSE_TIME2);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Closed so that the next closeDevice waits for its own disconnect broadcast.
		aclDisconnectCondition.close();

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck", "broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck", "closeResource()--ConnectStateReceiverRegistered="
				+ connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ex) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--13--");
			} catch (Exception ex) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--55--");
			}
		}
		needSetPin = false;
		resetState();
		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "closeDevice:downloadFlag=true,reset it");
			this.downloading = false;
			ackTimeoutEnabled = true;
		}
		commMode = -1;
		sending = false;
		lastErrorCode = -1;
		bondRequested = false;
		lastRemoteDevice = null;
		downloading = false;
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--7");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck", "tempTime2="+tempTime1+",tempTime1="+tempTime+
				",tempTime2-tempTime1="+(tempTime1-tempTime));
		// Example: if the broadcast arrives after 300 ms, elapsed is about 400 ms, which is under
		// 2000, so there is an extra 1000 ms pause.
		if (!fastClose
				&& (tempTime1 - tempTime) < 2000L) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// fastClose applies to a single close only.
		fastClose = false;
		// openDeviceForReconnect creates a fresh dataLock on the next connect.
		dataLock = null;
		connectLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_noAck", "closing device end");
	}

}
