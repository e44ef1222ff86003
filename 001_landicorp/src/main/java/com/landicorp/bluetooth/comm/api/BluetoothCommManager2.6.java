package com.landicorp.bluetooth.comm.api;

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
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager2 extends CommunicationManagerBase {

	// 定义异常
	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_INTERNAL = -12;

	// 定义连接状态
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private enum ProgressState {
		NOTSTART, START, FINISHED
	}

	// 定义帧的状态
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private static Context appContext = null;
	private BluetoothAdapter adapter;
	private Lock connectLock = null;
	private Lock dataLock = null;
	private int lastErrorCode = -1;
	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	private boolean connected2 = false;
	private boolean closing = false;
	private boolean setupSucceeded = false;
	private final static String CLASS_NAME = "BluetoothCommManager_noAck";
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;
	private static boolean connectReceiverRegistered = false;
	private static boolean searchStarted = false;
	private boolean setupFailed = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean openInProgress = false;
	private boolean aborted = false;
	private short needPair = -1;
	private short bondResult = -1;

	private ConnectThread setupThread; // 连接I/O 线程
	private ControlThread ctrlThread = null; // 控制线程
	private UnpackThread unpackThread = null;
	private ConditionVariable cancelCondition = null;

	private String deviceAddress = null;
	private boolean stopRequested = false; // 是否标识为正在退出
	private int retryCount = 0;
	private boolean bluetoothPairReceiverOn = false;
	private static boolean bondRequested2 = false;
	private int commMode = -1; // 通信模式
	private boolean bondRequested = false;
	private BluetoothDevice remoteDevice = null;
	private static BluetoothDevice lastRemoteDevice = null;
	private int bondCount = 0;
	private int bondState = 0;
	private boolean aborted2 = false;
	private Timer scanTimeoutTimer = null;
	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> frameBuffer = new ArrayList<>();
	private ArrayList<Byte> sendBuffer = new ArrayList<>();
	private CommPacket frameParser = null;
	private byte checksum = 0;
	private Object frameLock = new Object();
	private boolean userAborted = false;
	private boolean pairing = false;
	private static boolean waitingForBond = false;
	private BluetoothAdapter defaultAdapter = null;

	/**
	 * Fetches the default adapter on its looper thread and notifies under handlerLock. Other
	 * message codes are ignored.
	 */
	private class AdapterHandler extends Handler {

		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (handlerLock) {
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					handlerLock.notify();
				}
			}
		}

	} /* AdapterHandler */

	/**
	 * Runs on the Timer thread. openDevice cancels and drops the timer, so no further run is
	 * scheduled once a connect begins.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error(CLASS_NAME, "ScanTimeoutTask--run()");
			stopDiscovery3();
		}
	}

	/**
	 * Holds connectLock for the whole call and releases it by hand before every return, so any new
	 * exit path must unlock it too. Returns 0 when already connected or when setup succeeds, -1
	 * for a malformed address, ERROR_TIMEOUT when the connect wait ran out, and -2 for every other
	 * failure.
	 */
	@Override
	public synchronized int openDevice(String identifier) {
		/*
		 * 参数为经典蓝牙设备地址
		 */
		connectLock.lock();
		if (connected2) {
			// 已经处于已连接状态
			connectLock.unlock();
			return 0;
		}
		BluetoothLogger.warn(CLASS_NAME, "openDevice(String identifiers)");
		BluetoothLogger.warn(CLASS_NAME, "mac=" + identifier);
		BluetoothLogger.warn(CLASS_NAME, "commMode = MODE_MASTERSLAVE");
		openInProgress = true;
		CommunicationManagerBase.stopSearchDevices();
		deviceAddress = identifier;
		stopRequested = false;
		retryCount = 0;
		commMode = 0;
		lastErrorCode = -1;
		bondRequested = false;
		// pairCondition and dataLock are created fresh for each call.
		pairCondition = new ConditionVariable();
		bondCount = 0;
		userAborted = false;
		searchStarted = false;
		pairing = false;
		dataLock = new ReentrantLock();
		bondRequested2 = false;
		setupFailed = false;
		lrcError = false;
		aborted = false;
		bondState = 0;
		bondResult = -1;
		aborted2 = false;
		// Cancels any pending ScanTimeoutTask so its stopDiscovery3 is not scheduled to fire
		// during the connect.
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn(CLASS_NAME, "cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();// 取消计时
			scanTimeoutTimer = null;
		}

		// Parse state is reset before the address check, so even a rejected call leaves a fresh
		// parser and empty buffers.
		synchronized (frameLock) {
			// 每次开始连接，重置解析状态
			frameState = FrameState.STX;
			frameBuffer.clear();
			sendBuffer.clear();
			frameParser = new CommPacket();
			checksum = 0;
		}
		if (!BluetoothAdapter.checkBluetoothAddress(identifier)) {
			BluetoothLogger.error(CLASS_NAME, "bluetooth device is not legal," + identifier);
			connectLock.unlock();
			return -1;
		}

		// defaultAdapter is assigned only by AdapterHandler on message 1.
		adapter = defaultAdapter;
		BluetoothDevice bluetoothdevice = this.remoteDevice = adapter.getRemoteDevice(identifier);
		lastRemoteDevice = this.remoteDevice;
		// 蓝牙设备没有打开,打开蓝牙
		if (!adapter.isEnabled()) {
			BluetoothLogger.error(CLASS_NAME, "Bluetooth is not open,opening now!");
			HandlerThread mHandlerThread = new HandlerThread("BluetoothOPThread");
			mHandlerThread.start();
			Handler mHandler = new Handler(mHandlerThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			try {
				// The state receiver is registered before enable() so the state change broadcast
				// cannot arrive unseen. It runs on its own HandlerThread, which is quit on every
				// exit from this block.
				appContext.registerReceiver(adapterStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, mHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error(CLASS_NAME, "IllegalStateException--1-1-");
				mHandlerThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error(CLASS_NAME, "registerReceiver-unknow Exception catched--3--");
				mHandlerThread.quit();
				connectLock.unlock();
				return -2;
			}
			if (!adapter.enable()) {
				BluetoothLogger.error(CLASS_NAME, "Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLogger.warn(CLASS_NAME, "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--9--");
				}
				mHandlerThread.quit();
				connectLock.unlock();
				return -2;
			}
			// 等待异步打开操作返回
			enableCondition.block(10 * 1000);// ms
			// The wait above lasts at most 10 s, and close() resets the condition so a later
			// enable wait blocks again. bluetoothEnabled, not the return of block(), decides
			// success.
			enableCondition.close();
			try {
				appContext.unregisterReceiver(adapterStateReceiver);
			} catch (IllegalArgumentException e1) {
				BluetoothLogger.warn(CLASS_NAME, "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--10--");
			}
			mHandlerThread.quit();
			if (!bluetoothEnabled) {
				connectLock.unlock();
				return -2;
			}
		}
		if (adapter.isDiscovering()) {
			BluetoothLogger.error(CLASS_NAME, "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}

		// 创建连接逻辑中使用到的蓝牙配对广播接收器的handler
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Uses the highest priority so this receiver is offered ordered pairing broadcasts ahead
		// of others.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(pairingReceiver, filter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error(CLASS_NAME, "IllegalStateException--2-1-");
			broadcastThread.quit();
			connectLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error(CLASS_NAME, "registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			connectLock.unlock();
			return -2;
		}
		bluetoothPairReceiverOn = false;
		BluetoothLogger.warn(CLASS_NAME, "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		// connectReceiverRegistered is static, so the ACL receiver and its thread are set up only
		// while the flag is false, across all instances. The unregister first removes any earlier
		// registration; the IllegalArgumentException thrown when none exists is expected and only
		// logged.
		if (!connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn(CLASS_NAME, "Receiver not registered--7--");
			} catch (Exception e) {
				BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--11--");
			}
			// 创建线程接收设备连接断开广播
			connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
			IntentFilter filter2 = new IntentFilter();
			filter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter2.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(aclReceiver, filter2, null, connectBroadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error(CLASS_NAME, "IllegalStateException--3-1-");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e3) {
					BluetoothLogger.error(CLASS_NAME,
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e3) {
					BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--12--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error(CLASS_NAME, "registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e3) {
					BluetoothLogger.error(CLASS_NAME,
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e3) {
					BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--12--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2;
			}
			// The flag is set only after registerReceiver succeeded. On failure both receiver
			// threads are quit and pairingReceiver is removed before -2 is returned.
			connectReceiverRegistered = true;
		}
		// 开始连接流程
		// 新建连接线程
		setupSucceeded = false;
		// setupSucceeded is cleared before the connect thread exists. It is read only after the 60
		// s connectCondition wait.
		setupThread = new ConnectThread(bluetoothdevice);
		BluetoothLogger.warn(CLASS_NAME, "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLogger.warn(CLASS_NAME, "phone model=" + Build.MODEL);
		// needPair is not changed in this method. With 0 the bonding step is skipped and the
		// connect thread starts at once.
		if (needPair == 0) {
			BluetoothLogger.warn(CLASS_NAME, "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setConnectState(STATE_CONNECTING);
		} else {

			// Only BOND_NONE starts a bond; any other state, including one still bonding, connects
			// directly.
			if (bluetoothdevice.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				/*
				 * 创建配对
				 */
				try {
					boolean bondRes = BluetoothReflector.createBond(bluetoothdevice.getClass(), bluetoothdevice);
					if (!bondRes) {
						BluetoothLogger.error(CLASS_NAME, "ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						setConnectState(STATE_CONNECTING);
					} else {
						BluetoothLogger.warn(CLASS_NAME, "opendevice()--wait pair");
						// Waits up to 40 s for the pairing outcome. pairCondition is set to null
						// right after, so it serves only this one wait.
						boolean blockRet = pairCondition.block((int) (40000));
						pairCondition.close();
						pairCondition = null;
						if (bluetoothdevice.getBondState() == BluetoothDevice.BOND_BONDED) {
							setupThread.setDaemon(true);
							setupThread.start();
							setConnectState(STATE_CONNECTING);
						} else {
							BluetoothLogger.debug(CLASS_NAME,
									"pairing=" + pairing + ",block ret=" + blockRet + ",creabBondCount=" + bondCount);
							// After the 40 s pairing wait there are four outcomes. If the device
							// is bonded, connect. If no pairing was seen and the wait timed out,
							// connect anyway with bondResult 0. If pairing was seen or fewer than
							// 6 bond attempts were counted, tear everything down and return -2.
							// Otherwise connect with bondResult 0.
							if (!pairing && !blockRet) {
								bondResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setConnectState(STATE_CONNECTING);
							} else if (pairing || bondCount < 6) {
								broadcastThread.quit();
								try {
									appContext.unregisterReceiver(pairingReceiver);
								} catch (IllegalArgumentException e3) {
									BluetoothLogger.error(CLASS_NAME,
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
								} catch (Exception e) {
									BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--13--");
								}
								if (connectBroadcastThread != null) {
									connectBroadcastThread.quit();
									connectBroadcastThread = null;
								} else {
									BluetoothLogger.warn(CLASS_NAME, "broadcastThreadConnect=null");
								}
								try {
									appContext.unregisterReceiver(aclReceiver);
									connectReceiverRegistered = false;
								} catch (IllegalArgumentException e) {
									BluetoothLogger.warn(CLASS_NAME, "Receiver not registered--133--");
								} catch (Exception e) {
									BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--14--");
								}
								setConnectState(STATE_DISCONNECTED);
								// The setup thread is cancelled, then interrupted, and the 100 ms
								// sleep gives it time to end before -2 is returned.
								if (setupThread != null) {
									setupThread.cancel();
									ConnectThread thread_temp = setupThread;
									try {
										thread_temp.interrupt();
									} catch (Exception exception) {
										BluetoothLogger.warn(CLASS_NAME,
												"Exception-1-thread_temp.interrupt Exception:" + exception);
									}
									setupThread = null;
								}
								try {
									Thread.sleep(100);// 等待线程退出
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								BluetoothLogger.error(CLASS_NAME, "opendevice--pair timeout or pinCode wrong");

								connectLock.unlock();
								return -2;
							} else {
								bondResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setConnectState(STATE_CONNECTING);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error(CLASS_NAME, "Exception e--ClsUtils.createBond fail.");
					// Any exception while bonding or waiting still falls back to starting the
					// connect thread whenever setupThread is set.
					if (setupThread == null) {
						BluetoothLogger.error(CLASS_NAME, "mSetupConnectionThread=null--1--");
						broadcastThread.quit();
						try {
							appContext.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException e3) {
							BluetoothLogger.error(CLASS_NAME,
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e2) {
							BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--13--");
						}
						if (connectBroadcastThread != null) {
							connectBroadcastThread.quit();
							connectBroadcastThread = null;
						} else {
							BluetoothLogger.warn(CLASS_NAME, "broadcastThreadConnect=null");
						}
						try {
							appContext.unregisterReceiver(aclReceiver);
							connectReceiverRegistered = false;
						} catch (IllegalArgumentException e1) {
							BluetoothLogger.warn(CLASS_NAME, "Receiver not registered--133--");
						} catch (Exception e2) {
							BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--14--");
						}
						setConnectState(STATE_DISCONNECTED);
						if (setupThread != null) {
							setupThread.cancel();
							ConnectThread thread_temp = setupThread;
							try {
								thread_temp.interrupt();
							} catch (Exception exception) {
								BluetoothLogger.warn(CLASS_NAME,
										"Exception-1-thread_temp.interrupt Exception:" + exception);
							}
							setupThread = null;
						}
						try {
							Thread.sleep(100);// 等待线程退出
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
						BluetoothLogger.error(CLASS_NAME, "opendevice--mSetupConnectionThread=null,return -2");

						connectLock.unlock();
						return -2;
					} else {
						setupThread.setDaemon(true);
						setupThread.start();
						setConnectState(STATE_CONNECTING);
					}
				}
			} else {
				bondedLastTime = true;
				BluetoothLogger.warn(CLASS_NAME, "bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				setConnectState(STATE_CONNECTING);
			}
		}
		long start = System.currentTimeMillis();
		connectCondition.block((int) (60 * 1000));
		connectCondition.close();
		long cost = System.currentTimeMillis() - start;
		// From here on the pairing receiver is removed on both outcomes; only the ACL receiver can
		// stay registered after a successful open.
		waitingForBond = false;
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLogger.error(CLASS_NAME,
					"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e) {
			BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--15--");
		}
		if (setupSucceeded) {
			// A user abort during the wait wins over a successful setup: the link is torn down and
			// -2 is returned.
			if (userAborted) {
				BluetoothLogger.error(CLASS_NAME, "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				abortConnect();
				connectLock.unlock();
				return -2;
			}
			// 建立控制线程
			BluetoothLogger.error(CLASS_NAME, "creat CtrlThread");
			ctrlThread = new ControlThread();
			ctrlThread.start();
			BluetoothLogger.error(CLASS_NAME, "creat UnpackDataThread");
			unpackThread = new UnpackThread();
			unpackThread.start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// connected2 is set only here, after both worker threads are started. It makes later
			// calls return 0 at once.
			connected2 = true;
			closing = false;
			setConnectState(STATE_CONNECTED);
			BluetoothLogger.error(CLASS_NAME, "connecting bluetooth success");
			connectLock.unlock();
			return 0;
		} else {
			BluetoothLogger.error(CLASS_NAME, "mSetupConnectionSuccess=" + setupSucceeded);
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLogger.warn(CLASS_NAME, "broadcastThreadConnect=null");
			}
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn(CLASS_NAME, "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLogger.warn(CLASS_NAME, "--unknown Exception catched--16--");
			}
			setupFailed = true;
			setConnectState(STATE_DISCONNECTED);
			if (setupThread != null) {
				// cancel() runs on a helper thread, so if it blocks, openDevice waits at most 10 s
				// on cancelCondition before interrupting setupThread and moving on.
				new Thread() {
					public void run() {
						setupThread.cancel();
						cancelCondition.open();
					};
				}.start();
				cancelCondition.block(1000 * 10);
				cancelCondition.close();
				ConnectThread thread_temp = setupThread;
				try {
					thread_temp.interrupt();
				} catch (Exception exception) {
					BluetoothLogger.warn(CLASS_NAME,
							"Exception-1-thread_temp.interrupt Exception:" + exception);
				}
				setupThread = null;
			}
			try {
				Thread.sleep(100);// 等待线程退出
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLogger.error(CLASS_NAME, "connecting bluetooth failed");
			connectLock.unlock();
			// cost covers only the connectCondition wait, so a value above 59000 ms means the 60 s
			// limit was reached. For example, a wait that returned at 59800 ms gives ERROR_TIMEOUT
			// (-3), and one that returned at 12000 ms gives -2.
			if (cost > (1000 * 60 - 1000)) {
				return ERROR_TIMEOUT;
			} else {
				return -2;
			}
		}
	}
}
