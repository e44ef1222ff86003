package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.util.LogPrefix;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	// ============================================================================
	// Fields
	// ============================================================================
	private static final String TAG = "BluetoothCommManager";
	/** Whether abroad version or not **/
	private boolean abroadVersion = false;
	/** Bluetooth Adapter */
	private BluetoothAdapter adapter = null;
	/** Bluetooth Device */
	private static BluetoothDevice connectedDevice = null;
	/** the application context */
	private static Context appContext;
	/** Main lock guarding all access to the mechanism of connect or disconnect */
	private Lock mainLock = null;
	/** State lock */
	private Lock stateLock = null;
	/** whether connected */
	private boolean connected = false;
	/** whether connecting in process */
	private boolean connecting = false;
	/** whether setup connection successfully */
	private boolean setupSucceeded = false;
	/** Condition variable for connection */
	private ConditionVariable connectCondition = null;
	/** the thread on which bluetooth broadcast received */
	private HandlerThread broadcastThread = null;
	/** Handler to deal with bluetooth broadcast receiver */
	private Handler broadcastHandler = null;
	/** the thread on which bluetoothconnectstatereceiver received */
	private HandlerThread connectBroadcastThread = null;
	/** Handler to deal with bluetoothconnectstatereceiver received */
	private Handler connectBroadcastHandler = null;
	/** whether connectStateReceiver has been registered */
	private static boolean connectReceiverRegistered = false;
	/** whether bluetooth devices has bonded or not */
	private static boolean bondCompleted = false;
	/** whether the setup connection thread failed */
	private boolean setupFailed = false;
	private boolean lrcError = false;
	private int retryCount = 0;
	/** result of pairing attempt */
	private short pairResult = -1;
	/** Start Flag for setuping bluetooth connection */
	private static final int START_CONNECTION = 1;
	/** flag for connection is close by yourself */
	private static boolean closeRequested = false;
	private boolean bondComplete = false;
	/** Thread to setup bluetooth connection */
	private SetupConnectionThread setupThread = null;
	/** Thread to control bluetooth i/o flow */
	private CtrlThread ctrlThread = null;
	/** Thread to read data from ctrlthread,unpack data and put it to receiveBuffer */
	private UnpackDataThread unpackThread = null;
	/** Condition variable for disconnection */
	private ConditionVariable disconnectCondition = null;
	/** Flag for connection receiver is ready */
	private boolean receiverReady = false;
	private boolean scanTimedOut = false;

	// --------------For Recv data operation-------------------- //
	// send frame data parameters
	/** the state machine to parse frame data */
	private FrameField frameState = FrameField.STX;
	/** Receiving buffer, used to receive or send data */
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	/** from comm packet */
	private CommPacket frameParser = null;
	/** to compute lrc */
	private byte frameLrc = 0;

	/**
	 * This guards the frame parsing state and receiveBuffer and sendBuffer, which are reset
	 * together.
	 */
	private Object bufferLock = new Object();
	// ------------end
	/** Step value reported once the connection is established */
	public static final int STATE_CONNECTED2 = 2;
	/**
	 * This is a step value alongside STATE_CONNECTED2.
	 */
	public static final int ERROR_ABORTED = -4;

	// --------------for download---------------- //
	private int lastStatus = -1;
	/** whether bluetooth was turned on */
	private boolean connectSucceeded = false;
	/** Conditon variable for bluetooth being enabled */
	private ConditionVariable enableCondition = null;

	/**
	 * Default Bluetooth adapter.
	 */
	private BluetoothAdapter defaultAdapter = null;
	/**
	 * Outgoing download data.
	 */
	private List<Byte> downloadBuffer = new ArrayList<Byte>();
	/**
	 * Cancel Download
	 */
	private boolean downloadCancelled;

	/**
	 * Identify which status the download is in.
	 */
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;

	// --------------end ---------------- //

	private ConditionVariable downloadCondition = null;

	private DownloadCallback downloadCallback = null;
	private int downloadOffset = 0;

	/**
	 * This is set only once a download is admitted. Any later call that sees it true is rejected
	 * with -7.
	 */
	private boolean downloading = false;
	/** buffer for the device's download response */
	private byte[] receiveBuffer2 = new byte[512];
	private boolean downloadAborted = false;
	private boolean downloadIdle = true;
	private DownloadCallback pendingCallback = null;

	private enum TaskState {
		NOTSTART,
		START,
		FINISHED
	}

	private enum DownloadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

	/** Fields of a received frame, in the order they are parsed */
	private enum FrameField {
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

	/**
	 * Connects to the device at macaddress and blocks until the attempt settles. mainLock is held
	 * for the whole attempt and released on every return path. Returns 0 when connected (or
	 * already connected), -1 for an invalid address, -3 when the attempt failed after waiting more
	 * than 59 s, and -2 for any other failure. The worst case is about 10 s enabling Bluetooth,
	 * plus 60 s connecting, plus 10 s cancelling.
	 */
	private synchronized int openDeviceForReconnect2(String macaddress) {
		// Step1: initially
		mainLock.lock();
		if (connected) {
			mainLock.unlock();
			return 0;
		}
		BluetoothLogger
				.debug(TAG, "openDeviceForReconnect(String identifiers)");
		BluetoothLogger.debug(TAG, "mac=" + macaddress);
		// ---------------------Set the Initial parameter -------------------------------------
		// -------------------------------------------------------------------------------------
		synchronized (bufferLock) {
			// The frame parser restarts at STX with empty buffers under bufferLock. Without this,
			// leftover bytes from an earlier link could be parsed as part of a new frame.
			frameState = FrameField.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frameParser = new CommPacket();
			frameLrc = 0;
		}

		lastStatus = -1;
		bondComplete = true;
		bondCompleted = false;
		stateLock = new ReentrantLock();
		closeRequested = false;
		setupFailed = false;
		lrcError = false;
		retryCount = 0;
		pairResult = -1;
		scanTimedOut = false;
		// Step2. Check the bluetooth address
		if (!BluetoothAdapter.checkBluetoothAddress(macaddress)) {
			BluetoothLogger.error(TAG, "bluetooth device is not legal,"
					+ macaddress);
			mainLock.unlock();
			return -1; // invalid argument
		}

		adapter = defaultAdapter;

		// getRemoteDevice is reached only with an address that passed checkBluetoothAddress.
		BluetoothDevice device = adapter.getRemoteDevice(macaddress);
		connectedDevice = device;
		// Step3. Check bluetooth enable
		if (!adapter.isEnabled()) {
			BluetoothLogger.error(TAG, "Bluetooth is not open,opening now!");
			HandlerThread openBlueToothThread = new HandlerThread(
					"BluetoothOPThread");
			openBlueToothThread.start();
			Handler mHandler = new Handler(openBlueToothThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// The state receiver is registered before enable() so the state-change broadcast
				// cannot be missed. It is delivered on the helper thread's handler.
				appContext.registerReceiver(stateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED), null,
						mHandler);

			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG, "IllegalStateException--1-6-");
				openBlueToothThread.quit();
				mainLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG,
						"registerReceiver-unknow Exception catched--18--");
				openBlueToothThread.quit();
				mainLock.unlock();
				return -2;
			}

			if (!adapter.enable()) {
				BluetoothLogger.error(TAG, "Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(stateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.debug(TAG, "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger
							.debug(TAG, "--unknown Exception catched--49--");
				}
				openBlueToothThread.quit();
				mainLock.unlock();
				return -2;
			}

			// This waits up to 10 s for Bluetooth to come on, then re-arms the condition.
			// connectSucceeded is not reset in this method, so it carries the value last written
			// to it.
			enableCondition.block(10000);
			enableCondition.close();

			try {
				appContext.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.debug(TAG, "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.debug(TAG, "--unknown Exception catched--50--");
			}

			openBlueToothThread.quit();
			if (!connectSucceeded) {
				mainLock.unlock();
				return -2;
			}
		}

		// Step4. cancel discovery
		if (adapter.isDiscovering()) {
			// Any running discovery is cancelled before the connection attempt begins.
			BluetoothLogger.error(TAG, "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		// Step5. setup the BluetoothConnection
		// Step5.0 register the pairing receiver
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter pairingFilter = new IntentFilter();
		pairingFilter
				.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		// Maximum priority lets this receiver see pairing requests ahead of lower-priority
		// receivers.
		pairingFilter.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(pairingReceiver, pairingFilter,
					null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error(TAG, "IllegalStateException--2-6-");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error(TAG,
					"registerReceiver-unknow Exception catched--19--");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}
		receiverReady = false;// reCheck the status of receiver later
		// Step5.1.1: Registered ACL_Disconnected_Meassge
		BluetoothLogger.debug(TAG,
				"opendeviceForReconnect()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		// The flag is static and shared by all instances. The ACL receiver therefore stays
		// registered across reconnects and is removed only on the failure path below.
		if (!connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.debug(TAG,
						"Receiver not registered--10--");
			} catch (Exception e) {
				BluetoothLogger
						.debug(TAG, "--unknown Exception catched--51--");
			}

			connectBroadcastThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(
					connectBroadcastThread.getLooper());
			IntentFilter aclDisconnectFilter = new IntentFilter();
			aclDisconnectFilter
					.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			aclDisconnectFilter
					.setPriority(Integer.MAX_VALUE);

			try {
				appContext.registerReceiver(aclDisconnectReceiver,
						aclDisconnectFilter, null,
						connectBroadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG,
						"IllegalStateException--3-6-");
				// On failure, both the pairing receiver and its thread are removed before
				// returning, so no registration outlives the attempt.
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLogger
							.error(TAG,
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e1) {
					BluetoothLogger.debug(TAG,
							"--unknown Exception catched--52--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger
						.error(TAG,
								"registerReceiver-unknow Exception catched--20--");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLogger
							.error(TAG,
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e1) {
					BluetoothLogger.debug(TAG,
							"--unknown Exception catched--52--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}
		// Step5.1.2 Start the setupThread
		setupSucceeded = false;
		// The setup thread is a daemon, so it never keeps the process alive on its own.
		setupThread = new SetupConnectionThread(device);
		setupThread.setDaemon(true);
		setupThread.start();
		setCurrentStep(START_CONNECTION);

		// Step5.2 Block the program until result return or 60s timeout
		long tBegin = System.currentTimeMillis();
		// This returns when connectCondition is opened or after 60 s, whichever comes first.
		// close() re-arms the condition for the next attempt. The outcome is read from
		// setupSucceeded, not from the return value of block().
		connectCondition.block(60000);
		connectCondition.close();
		// costTime separates a timeout from an early failure. For example, a wait that ends at
		// 60000 ms gives -3, while a failure reported at 3000 ms gives -2. The 59000 threshold
		// leaves a 1 s margin under the 60 s wait.
		long costTime = System.currentTimeMillis() - tBegin;

		// Step5.3 unregister pairing receiver
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLogger
					.error(TAG,
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		} catch (Exception e) {
			BluetoothLogger.debug(TAG,
					"--unknown Exception catched--53--");
		}
		// End Step5
		// Step6: judge whether the connection is succeed
		if (setupSucceeded) {
			BluetoothLogger.error(TAG, "creat CtrlThread");
			ctrlThread = new CtrlThread();
			ctrlThread.start();
			BluetoothLogger.error(TAG, "creat UnpackDataThread");
			unpackThread = new UnpackDataThread();
			unpackThread.start();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// connected becomes true only after both I/O threads have been started.
			connected = true;
			connecting = false;
			setupThread = null;
			BluetoothLogger.error(TAG,
					"connecting bluetooth success");
			setCurrentStep(STATE_CONNECTED2);
			mainLock.unlock();
			return 0; // connected to bluetooth succeed
		} else {
			BluetoothLogger.error(TAG, "mSetupConnectionSuccess="
					+ setupSucceeded);
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLogger.debug(TAG, "broadcastThreadConnect=null");
			}
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.debug(TAG,
						"Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLogger
						.debug(TAG, "--unknown Exception catched--54--");
			}
			// setupFailed is set before cancelling, so anything checking it sees the failure
			// first.
			setupFailed = true;
			setCurrentStep(0);
			if (setupThread != null) {
				// cancel4() runs on its own thread so that a cancel that never returns holds this
				// method for at most 10 s. The setup thread is interrupted and dropped either way.
				new Thread() {
					@Override
					public void run() {
						setupThread.cancel4();
						disconnectCondition.open();
					}
				}.start();
				disconnectCondition.block(10000);
				disconnectCondition.close();
				SetupConnectionThread temp_thread = setupThread;
				try {
					temp_thread.interrupt();
				} catch (Exception e) {
					BluetoothLogger.debug(TAG,
							"Exception-1-thread_temp.interrupt Exception:"
									+ e);
				}
				setupThread = null;
			}
			BluetoothLogger.error(TAG, "connecting bluetooth failed");
			mainLock.unlock();
			if (costTime > 59000) {
				return -3;// -3 device not responding
			}
			return -2;
		} // End if mSetupConnectionSuccess--else
	}

	/**
	 * Downloads the file at the given path to the device; errors are reported
	 * through the callback.
	 */
	@Override
	public void downLoad(final String path, final DownloadCallback callback) {
		// Every error is reported on a new thread, so this method always returns before the
		// callback runs. Codes: -6 when not connected, -7 when a download is already running, -3
		// when the handshake fails.
		BluetoothLogger.debug(TAG, LogPrefix.get()
				+ "downLoad(path, dlCB) begin");
		// pendingCallback is set before the checks so that early errors reach this call's
		// callback. downloadCallback is set only once the download is admitted.
		pendingCallback = callback;
		downloadCancelled = false;

		if (!connected) {
			BluetoothLogger.error(TAG, LogPrefix.get() + "Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(-6);
					}
				}
			}.start();
			return;
		}

		// A second call while downloading reports -7 and leaves the running download's state
		// untouched.
		if (downloading) {
			BluetoothLogger.error(
					TAG,
					LogPrefix.get()
							+ "is downloading state,you cann't download again");
			new Thread() {
				@Override
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(-7);
					}
				}
			}.start();
			return;
		}
		// A new ConditionVariable per download stops a signal left open by an earlier download
		// from releasing this wait.
		downloadCondition = new ConditionVariable();
		downloadCallback = callback;
		downloading = true;

		downloadState = DownloadState.DOWNLOAD_START;
		downloadIdle = false;
		downloadAborted = false;
		downloadOffset = 0;
		for (int i = 0; i < receiveBuffer2.length; i++) {
			receiveBuffer2[i] = 0;
		}
		BluetoothLogger.debug(TAG, LogPrefix.get() + "filePath=" + path);

		if (!abroadVersion) {
			BluetoothLogger.debug(TAG, LogPrefix.get()
					+ "bAbroadVersion=false,old protocal");

			downloadFromPath(path, callback);
			return;
		}

		else {
			downloadBuffer.clear();
			// The abroad handshake sends the single byte 0x80 and reads the reply from
			// receiveBuffer2.
			downloadBuffer.add((byte) 128);// send 0x80
			downloadAborted = false;
			downloadIdle = true;
			downloadOffset = 0;
			for (int i = 0; i < receiveBuffer2.length; i++) {
				receiveBuffer2[i] = 0;
			}
			// A negative result from the exchange is treated as a failed handshake.
			if (exchangeData3(downloadBuffer, 2000) < 0) {
				BluetoothLogger.debug(TAG, LogPrefix.get()
						+ "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return;
			}
			BluetoothLogger.debug(TAG, LogPrefix.get()
					+ "mDownLoadCondition block");
			// This waits up to 10 s for downloadState to change from DOWNLOAD_START.
			downloadCondition.block(10000);
			downloadCondition.close();

			BluetoothLogger.debug(TAG, LogPrefix.get()
					+ "mDownLoadCondition close");
			BluetoothLogger.debug(TAG, LogPrefix.get() + "mDownloadState="
					+ downloadState);
			if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
				// downloadOffset is taken as the reply length. Fewer than 2 bytes cannot hold the
				// two bytes checked below.
				if (downloadOffset < 2) {
					BluetoothLogger.error(TAG, LogPrefix.get()
							+ "downloadRcvLen==0");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				}
				byte tmprcv1 = receiveBuffer2[0];
				byte tmprcv2 = receiveBuffer2[1];
				if ((tmprcv1 == (byte) 0x80 || tmprcv2 == (byte) 0x01)) {
					downloadFile(path, callback);
					return;
				} else {
					BluetoothLogger.error(TAG, LogPrefix.get()
							+ "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				}
			} else {
				switch (downloadState) {
				case DOWNLOAD_ERROR:
					BluetoothLogger.error(TAG, LogPrefix.get()
							+ "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				// A handshake timeout falls back to the same path used when abroadVersion is
				// false.
				case DOWNLOAD_TIMEOUT:
					BluetoothLogger.error(TAG, LogPrefix.get() + "old protocal");
					downloadFromPath(path, callback);
					return;

				default:
					BluetoothLogger.error(TAG, LogPrefix.get()
							+ "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					}.start();
					return;
				}
			}

		}

	}

	@Override
	public void downLoad(String filePath, DownloadCallback callback,String hardcfg) {
		BluetoothLogger.debug(TAG, LogPrefix.get() + "downLoad(path, dlCB, hardcfg) begin");

		BluetoothLogger.debug(TAG, LogPrefix.get() + "filePath=" + filePath+",hardcfg="+hardcfg);

		// This overload follows the same order as the two-argument one: errors go to
		// pendingCallback, and state is only claimed after both checks pass.
		pendingCallback = callback;
		downloadCancelled = false;

		if (!connected) {
			BluetoothLogger.error(TAG, LogPrefix.get() + "Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				@Override
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(-6);
					}
				}
			}.start();
			return;
		}

		if (downloading) {
			BluetoothLogger.error(TAG, LogPrefix.get() + "is downloading state,you cann't download again");
			new Thread() {
				@Override
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(-7);
					}
				}
			}.start();
			return;
		}

		// A fresh condition is created for each download, as in the two-argument overload.
		downloadCondition = new ConditionVariable();
		downloadCallback = callback;
		downloading = true;

		if (!abroadVersion) {
			BluetoothLogger.debug(TAG, LogPrefix.get()
					+ "bAbroadVersion=false,old protocal");
			downloadFile(filePath, callback, hardcfg);
			return;
		} else {
			BluetoothLogger.debug(TAG, LogPrefix.get() + "no support");
			return;
		}
	}

}
