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
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 该类负责管理蓝牙连接。
 */
public class BluetoothCommManager extends CommunicationManagerBase {

	private enum TaskState {
		NOTSTART,
		START,
		FINISHED
	}

	private static BluetoothCommManager instance;
	private BluetoothAdapter bluetoothAdapter;
	private static Context appContext;
	private Lock openLock = null;
	private Lock stateLock = null;
	private boolean opened = false;
	private boolean scanning = false;
	private boolean setupSucceeded = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	private static boolean connectReceiverRegistered = false;
	private static boolean bondReady = false;
	private boolean connectFailed = false;
	private boolean bondedBefore = false;
	private boolean discoveryCompleted = false;
	private short needPair = -1;
	private short pairResult = -1;
	private SetupConnectionThread setupThread;
	private CtrlThread ctrlThread = null;
	private CallbackThread unpackThread = null;
	private ConditionVariable cancelWait = null;
	private boolean pairRequestReceived = false;
	private static boolean resetFinished = false;
	private int commMode = -1;
	private boolean flagException = false;
	private BluetoothDevice currentDevice = null;
	private static BluetoothDevice lastDevice = null;
	private int bondAttempts = 0;
	private boolean scanStopped = false;
	private Timer scanTimeoutTimer = null;
	private ArrayList<Byte> receiveBuffer = new ArrayList<>();
	private ArrayList<Byte> sendBuffer = new ArrayList<>();
	private Object bufferLock = new Object();
	private boolean userBreak = false;
	private boolean pairing = false;
	private boolean adapterEnabled = false;
	private ConditionVariable enableCondition = null;

	private BluetoothAdapter defaultAdapter = null;

	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// getDefaultAdapter runs on this handler's looper, and notify wakes the thread waiting
			// on adapterLock for defaultAdapter. Only message 1 is handled.
			synchronized (adapterLock) {
				switch (message.what) {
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
		public void handleMessage(Message message) {
			// discoverComplete is reported at most once until discoveryCompleted is reset.
			synchronized (discoveryLock) {
				if (message.what == 1 && deviceSearchListener != null) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"complete search because stopDiscovery or timeout");
					// 搜索完成只通知一次
					if (!discoveryCompleted) {
						deviceSearchListener.discoverComplete();
						discoveryCompleted = true;
					}
				}
			}
		}
	}

	private class ReceiveTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// timeoutLock and then openLock are taken in that order. ctrlHandler may be null
			// before an open or after release, and then nothing is posted.
			synchronized (timeoutLock) {
				openLock.lock();
				if (ctrlHandler != null) {
					Message msg = ctrlHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				openLock.unlock();
			}
		}

	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			// This runs on the Timer's thread, not on the thread that started the scan.
			stopSearch();
		}
	}

	/**
	 * Runs its own looper, so callback.onReceive is invoked on this thread rather than the
	 * caller's. Only message 1 is handled, and its obj must be a byte[].
	 */
	private class CallbackThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);

					switch (msg.what) {
					case 1:
						byte[] buffer = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + buffer.length);
						if (callback != null) {
							callback.onReceive(buffer);
						}
						break;
					}
				}
			};
			Looper.loop();

		}
	}

	/**
	 * 打开指定MAC地址的蓝牙设备，必要时先打开蓝牙并配对。
	 * 
	 * @param identifiers
	 *            设备标识，MAC地址
	 * @param param
	 *            蓝牙连接参数
	 * @return 0 成功或已打开；-1 MAC地址不合法；-2 打开失败；-3 连接超时。
	 */
	public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam param) {
		// openLock is held for the whole open and released on every return path.
		// ReceiveTimeoutTask takes the same lock, so it cannot post to ctrlHandler while an open
		// is in progress.
		openLock.lock();
		if (opened) {
			openLock.unlock();
			return 0;
		}
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
		BluetoothLogger.warn("BluetoothCommManager_raw", "mac=" + identifiers);
		BluetoothLogger.warn("BluetoothCommManager_raw", "commMode = MODE_MASTERSLAVE");
		// Marking discovery as completed stops DiscoveryHandler from reporting discoverComplete
		// while a connection is being opened.
		discoveryCompleted = true;
		CommunicationManagerBase.stopSearchDevices();
		commMode = 0;
		flagException = false;
		pairCondition = new ConditionVariable();
		bondAttempts = 0;
		userBreak = false;
		bondReady = false;
		pairing = false;
		// A fresh lock is created for each open, so a holder of the previous lock does not block
		// this attempt.
		stateLock = new ReentrantLock();
		resetFinished = false;
		connectFailed = false;
		pairResult = -1;
		// The scan timer is cancelled so ScanTimeoutTask cannot call stopSearch in the middle of
		// the connect.
		scanStopped = true;
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_raw", "tryOpenDevice--cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		synchronized (bufferLock) {
			receiveBuffer.clear();
			sendBuffer.clear();
		}
		// The address is checked before any receiver or thread is created, so this return needs no
		// cleanup. The reset state above still takes effect.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"tryOpenDevice--bluetooth device is not legal," + identifiers);
			openLock.unlock();
			return -1;
		}
		// Uses the adapter that AdapterHandler fetched on its own looper.
		bluetoothAdapter = defaultAdapter;
		BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(identifiers);
		currentDevice = remoteDevice;
		lastDevice = remoteDevice;
		if (!bluetoothAdapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"tryOpenDevice--Bluetooth is not open,opening now!");
			// The state broadcast is delivered on this separate looper because the calling thread
			// is about to block on enableCondition.
			HandlerThread opThread = new HandlerThread("BluetoothOPThread");
			opThread.start();
			Handler opHandler = new Handler(opThread.getLooper());
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				appContext.registerReceiver(mAdapterStateReceiver,
						new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, opHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--IllegalStateException--1-1-");
				opThread.quit();
				openLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw",
						"tryOpenDevice--registerReceiver-unknow Exception catched--3--");
				opThread.quit();
				openLock.unlock();
				return -2;
			}
			// If enable() is refused, the receiver is removed before returning so it is not left
			// registered.
			if (!bluetoothAdapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"tryOpenDevice--Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(mAdapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"tryOpenDevice--IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"tryOpenDevice----unknown Exception catched--9--");
				}
				opThread.quit();
				openLock.unlock();
				return -2;
			}
			// 等待蓝牙打开的广播
			enableCondition.block(10000L);
			enableCondition.close();
			try {
				appContext.unregisterReceiver(mAdapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "tryOpenDevice--IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"tryOpenDevice----unknown Exception catched--10--");
			}
			opThread.quit();
			if (!adapterEnabled) {
				openLock.unlock();
				return -2;
			}
		}
		// Discovery is stopped before the pairing receivers are set up, and cancelled once more
		// just before the setup thread starts.
		if (bluetoothAdapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--is discovering, cancelDisCovery");
			bluetoothAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("acmeroverbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Priority only matters for ordered broadcasts such as PAIRING_REQUEST, where the
		// highest-priority receiver gets the intent first.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			// Pairing broadcasts are handled on broadcastThread, so they are still delivered while
			// this thread blocks on pairCondition and connectCondition.
			appContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--IllegalStateException--2-1-");
			broadcastThread.quit();
			openLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw",
					"tryOpenDevice--registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			openLock.unlock();
			return -2;
		}
		pairRequestReceived = false;
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"tryOpenDevice----ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		// The disconnect receiver is tracked by a static flag, so it is registered once across
		// opens. A stale registration is removed first, and IllegalArgumentException here just
		// means none existed.
		if (!connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"tryOpenDevice--Receiver not registered--7--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"tryOpenDevice----unknown Exception catched--11--");
			}
			broadcastThreadConnect = new HandlerThread("acmebluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter connectFilter = new IntentFilter();
			connectFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			connectFilter.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(mDisconnectReceiver, connectFilter, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--IllegalStateException--3-1-");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e3) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e3) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"tryOpenDevice----unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				openLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw",
						"tryOpenDevice--registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e3) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e3) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"tryOpenDevice----unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				openLock.unlock();
				return -2;
			}
			// The disconnect receiver stays registered after a successful open, so
			// ACL_DISCONNECTED is still seen while the connection is in use.
			connectReceiverRegistered = true;
		}
		setBluetoothParam(true, param.bluetoothParamNumber);
		this.setupSucceeded = false;
		setupThread = new SetupConnectionThread(remoteDevice);
		BluetoothLogger.warn("BluetoothCommManager_raw", "tryOpenDevice----cancelDiscovery");
		bluetoothAdapter.cancelDiscovery();
		BluetoothLogger.warn("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
		// needPair 0 skips bonding. Bond state 10 (BOND_NONE) bonds first. Any other state,
		// including bonding in progress, connects directly.
		if (needPair == 0) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"tryOpenDevice--par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentState(1);
		} else if (remoteDevice.getBondState() == 10) {
			// 未配对，先发起配对
			bondedBefore = false;
			try {
				// When createBond returns false, the connection is still attempted without waiting
				// for pairing.
				if (!BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice)) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"tryOpenDevice--ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentState(1);
				} else {
					BluetoothLogger.warn("BluetoothCommManager_raw", "tryOpenDevice----wait pair");
					// Waits up to 40 s for the pairing receiver. The outcome is judged afterwards
					// by bond state 12 (BOND_BONDED), so a timeout and a rejected PIN both end in
					// the same -2 path.
					pairCondition.block(40000L);
					pairCondition.close();
					pairCondition = null;
					// Failed pairing tears down both receivers and their threads before returning
					// -2, so the next open starts without registrations.
					if (remoteDevice.getBondState() != 12) {
						broadcastThread.quit();
						try {
							appContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e) {
							BluetoothLogger.error("BluetoothCommManager_raw",
									"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e) {
							BluetoothLogger.warn("BluetoothCommManager_raw",
									"tryOpenDevice----unknown Exception catched--13--");
						}
						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						} else {
							BluetoothLogger.warn("BluetoothCommManager_raw",
									"tryOpenDevice--broadcastThreadConnect=null");
						}
						try {
							appContext.unregisterReceiver(mDisconnectReceiver);
							connectReceiverRegistered = false;
						} catch (IllegalArgumentException e) {
							BluetoothLogger.warn("BluetoothCommManager_raw",
									"tryOpenDevice--Receiver not registered--133--");
						} catch (Exception e) {
							BluetoothLogger.warn("BluetoothCommManager_raw",
									"tryOpenDevice----unknown Exception catched--14--");
						}
						setCurrentState(0);
						if (setupThread != null) {
							setupThread.cancel();
							SetupConnectionThread threadTemp = setupThread;
							try {
								threadTemp.interrupt();
							} catch (Exception e) {
								BluetoothLogger.warn("BluetoothCommManager_raw",
										"Exception-1-thread_temp.interrupt Exception:" + e);
							}
							setupThread = null;
						}
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						BluetoothLogger.error("BluetoothCommManager_raw",
								"tryOpenDevice----pair timeout or pinCode wrong");
						openLock.unlock();
						return -2;
					}
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentState(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw",
						"tryOpenDevice--Exception e--ClsUtils.createBond fail.");
				if (setupThread == null) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"tryOpenDevice--mSetupConnectionThread=null--1--");
					broadcastThread.quit();
					try {
						appContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e4) {
						BluetoothLogger.error("BluetoothCommManager_raw",
								"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
					} catch (Exception e4) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"tryOpenDevice----unknown Exception catched--13--");
					}
					if (broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"tryOpenDevice--broadcastThreadConnect=null");
					}
					try {
						appContext.unregisterReceiver(mDisconnectReceiver);
						connectReceiverRegistered = false;
					} catch (IllegalArgumentException e4) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"tryOpenDevice--Receiver not registered--133--");
					} catch (Exception e4) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"tryOpenDevice----unknown Exception catched--14--");
					}
					setCurrentState(0);
					if (setupThread != null) {
						setupThread.cancel();
						SetupConnectionThread threadTemp = setupThread;
						try {
							threadTemp.interrupt();
						} catch (Exception e4) {
							BluetoothLogger.warn("BluetoothCommManager_raw",
									"Exception-1-thread_temp.interrupt Exception:" + e4);
						}
						setupThread = null;
					}
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e4) {
						e4.printStackTrace();
					}
					BluetoothLogger.error("BluetoothCommManager_raw",
							"tryOpenDevice----mSetupConnectionThread=null,return -2");
					openLock.unlock();
					return -2;
				}
				setupThread.setDaemon(true);
				setupThread.start();
				setCurrentState(1);
			}
		} else {
			bondedBefore = true;
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"tryOpenDevice--bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentState(1);
		}
		long startTime = System.currentTimeMillis();
		// Waits up to 60 s for the setup thread to signal. The elapsed time, not the return of
		// block(), later decides between -3 and -2. For example, a wait that runs the full 60000
		// ms gives -3, while a failure signalled after 5000 ms gives -2.
		connectCondition.block(60000L);
		connectCondition.close();
		long elapsed = System.currentTimeMillis() - startTime;
		// The pairing receiver is removed on both success and failure. Only the disconnect
		// receiver outlives a successful open.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"tryOpenDevice----unknown Exception catched--15--");
		}
		if (this.setupSucceeded) {
			// A user break wins even when setup succeeded; the connection is released and -2
			// returned.
			if (userBreak) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				releaseResources();
				openLock.unlock();
				return -2;
			}
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--creat CtrlThread");
			ctrlThread = new CtrlThread();
			ctrlThread.start();
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--creat UnpackDataThread");
			unpackThread = new CallbackThread();
			unpackThread.start();
			try {
				// callbackHandler is assigned inside CallbackThread.run(), so it can still be null
				// right after start(). This pause leaves room for it before opened is set.
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// opened is set only after both worker threads are running. The early return at the
			// top therefore reports 0 only for a fully set-up connection.
			opened = true;
			scanning = false;
			setCurrentState(2);
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--connecting bluetooth success");
			openLock.unlock();
			return 0;
		}
		BluetoothLogger.error("BluetoothCommManager_raw",
				"tryOpenDevice--mSetupConnectionSuccess=" + this.setupSucceeded);
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw", "tryOpenDevice--broadcastThreadConnect=null");
		}
		try {
			appContext.unregisterReceiver(mDisconnectReceiver);
			connectReceiverRegistered = false;
		} catch (IllegalArgumentException e) {
			BluetoothLogger.warn("BluetoothCommManager_raw", "tryOpenDevice--Receiver not registered--133--");
		} catch (Exception e) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"tryOpenDevice----unknown Exception catched--16--");
		}
		connectFailed = true;
		setCurrentState(0);
		if (setupThread != null) {
			// 在单独的线程中取消连接，最多等待10秒
			new Thread() {
				@Override
				public void run() {
					setupThread.cancel();
					cancelWait.open();
				}
			}.start();
			cancelWait.block(10000L);
			cancelWait.close();
			SetupConnectionThread threadTemp = setupThread;
			try {
				threadTemp.interrupt();
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--connecting bluetooth failed");
		openLock.unlock();
		// -3 means the connect wait ran out (more than 59 s elapsed). Every earlier wake-up is
		// reported as -2, so the 1 s margin absorbs timer slack around the 60 s limit.
		if (elapsed > 59000L) {
			return -3;
		}
		return -2;
	}
}
