package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manager for a master-slave Bluetooth link. openDevice resets the per-connection state,
 * optionally turns the adapter on, pairs if needed, then waits for SetupConnectionThread to report
 * the result.
 */
@SuppressLint("DefaultLocale") public class BluetoothCommManager extends CommunicationManagerBase {

	private static Context appContext = null;
	private BluetoothAdapter adapter = null;
	private Lock mainLock = null; // used to lock main
	private Lock stateLock = null;

	private boolean connected = false; // whether open connect() successfully
	private boolean connecting = false; // whehter in the process of connecting
	private boolean setupSucceeded = false; // whether SetupConnectionThread
	// succeed connecting
	private ConditionVariable connectCondition = null; // used to make

	// connect() blocked
	private ConditionVariable pairCondition = null; // used to wait until

	// the pair is finished

	// 监听蓝牙配对的广播线程
	private HandlerThread broadcastThread = null;// listen pairing and bond

	// state thread
	private Handler broadcastHandler = null;
	// 监听连接断开的广播线程
	private HandlerThread broadcastThreadConnect = null;// listen connection
	// disconnect thread
	private Handler broadcastHandlerConnect = null;
	// 是否已经注册了连接断开广播
	private static boolean ConnectStateReceiverRegistered = false;
	private static boolean bluetoothBondReceived = false;
	private boolean setupFailed = false;
	private boolean bondedLastTime = false;
	private boolean bluetoothLRCError = false;
	// 是否为串对串模式
	private boolean masterSlaveMode = false;
	private boolean breakRequested = false;
	/**
	 * Only the value 0 is tested here. It skips createBond and connects straight away; any other
	 * value goes through the bond-state check.
	 */
	private short needPair = -1;// 0:不执行配对
	private short pairResult = -1;
	// thread that elicit the SetupConnectionThread
	private SetupConnectionThread setupThread;
	private CtrlThread ctrlThread = null;
	private UnpackDataThread unpackThread = null;
	// 为了等待连接线程安全退出
	private ConditionVariable disconnectCondition = null;
	private int retryCount = 0;
	private String macAddress = null; // mac address of the device
	private boolean autoConnect = false; // whehter support auto-reconnect
	private int connectAttempts = 0;
	private boolean connectStateReceiverRegistered = false;
	private static boolean didCloseinner = false;
	private int commMode = -1;
	private boolean bluetoothPaired = false;// 是否已经配对成功
	private BluetoothDevice mInstance = null;// 当前设备
	private static BluetoothDevice mDevicePaired = null;// 最近一次打开的设备
	private int createBondCount = 0;// 执行配对的次数
	private int retryCount2 = 0;
	private boolean scanTimeOut = false;
	/**
	 * scantimeout的定时器
	 */
	private Timer mScanTimeoutTimer = null;

	private enum ProcessState {
		NOTSTART, START, FINISHED
	}

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	// 通信包相关处理
	private enum FrameField {
		/**
		 * The receive state machine walks these in order, one per expected byte group, so each
		 * frame is STX, type, number, length, data, LRC, ETX.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	} // 等待接收 STX, 帧类型，帧序号高，帧序号低，帧长度高，帧长度低，帧数据，LRC, ETX

	private FrameField frameState = FrameField.STX; // 读取帧时的状态标识
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>(); // 接收缓冲区
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>(); // 发送缓冲区
	private CommPacket frameParser = null; // 接收到的帧解析配置
	private byte frameLrc = 0x00; // 读取帧时的lrc校验
	private Object bufferLock = new Object(); // 缓冲队列锁标志
	// 是否是手动终止了连接
	private boolean bluetoothBreakOpenProcess = false;
	private boolean pairing = false; // whether in the process of bond/pair

	// 蓝牙 连接相关状态
	public static final int STATE_CONNECTED2 = 0x02;
	// 错误类型
	// 操作被打断
	public static final int ERROR_ABORTED = -4;

	private static boolean isBroadCastStopped = false;
	private int lastStatus = -1;

	private boolean openStatus = false;
	private ConditionVariable enableConditon = null;
	private BluetoothAdapter defaultAdapter=null;
	// 输入的蓝牙地址不合法
	public static final int ERROR_INVALID_ADDRESS = -1;

	/**
	 * A single callback that receives the new status code.
	 */
	public interface StatusListener {
		void onStateChanged(int status);
	}

	/**
	 * 打开蓝牙接口
	 * 
	 * @param address
	 *            蓝牙地址
	 * @return 0:成功，-1:地址不合法，-2:失败，-3:等待连接超时
	 */
	@Override
	public synchronized int openDevice(String address) {
		// mainLock is held for the whole open. Every return path below unlocks it first, so a new
		// exit that skips the unlock leaves it held for every later caller.
		mainLock.lock(); // lock main
		// An already connected manager returns success without resetting any state or touching the
		// address.
		if (connected) {
			mainLock.unlock(); // unlock main
			return 0;
		}

		BluetoothLogger.warn("BluetoothCommManager", "openDevice(String identifiers)");
		BluetoothLogger.warn("BluetoothCommManager", "mac=" + address);
		BluetoothLogger.warn("BluetoothCommManager", "commMode = " + "MODE_MASTERSLAVE");
		masterSlaveMode = true;
		CommunicationManagerBase.stopSearchDevices();
		macAddress = address;
		autoConnect = false;
		retryCount = 0;
		connectAttempts = 0;
		commMode = 0; // MODE_MASTERSLAVE
		lastStatus = -1;
		bluetoothPaired = false;
		// A fresh ConditionVariable per open means a signal left over from an earlier attempt
		// cannot release this wait. It is set back to null once the pairing wait ends.
		pairCondition = new ConditionVariable();
		createBondCount = 0;
		bluetoothBreakOpenProcess = false;
		bluetoothBondReceived = false;
		pairing = false;// 是否正在执行配对动作
		stateLock = new ReentrantLock();
		didCloseinner = false;
		setupFailed = false;
		bluetoothLRCError = false;
		breakRequested = false;
		retryCount2 = 0;
		pairResult = -1;
		// 去除扫描超时，防止其中断
		scanTimeOut = false;
		// The scan timeout timer is cancelled so it cannot interrupt this open.
		if (mScanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// The frame parser is reset under bufferLock so the receive side starts at STX with empty
		// buffers and a zero LRC. Without this, bytes from an earlier link would be parsed into
		// the new one.
		synchronized (bufferLock) {
			// 帧状态机
			frameState = FrameField.STX;
			// 初始化状态机
			receiveBuffer.clear();
			sendBuffer.clear();
			// 包解析
			frameParser = new CommPacket();
			frameLrc = 0x00;
		}

		// 判断地址是否合法
		if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
			BluetoothLogger.error("BluetoothCommManager", "bluetooth device is not legal,"
					+ macAddress);
			mainLock.unlock();
			return ERROR_INVALID_ADDRESS;
		}

		// 判断蓝牙是否开启
		adapter = defaultAdapter;
		BluetoothDevice device = adapter.getRemoteDevice(macAddress);
		this.mInstance = device;
		// This is static, so it records the last device opened by any instance.
		mDevicePaired = mInstance;
		if (!adapter.isEnabled()) // bluetooth is not open!
		{
			BluetoothLogger.error("BluetoothCommManager", "Bluetooth is not open,opening now!");
			// The state receiver is registered on its own looper before enable() is called, so the
			// state-change broadcast cannot arrive before anyone listens. Every exit from this
			// block quits that thread.
			HandlerThread broadcastThreadOpenBluetooth = new HandlerThread(
					"BluetoothOPThread");
			broadcastThreadOpenBluetooth.start();
			Handler handler = new Handler(
					broadcastThreadOpenBluetooth.getLooper());
			// 注册状态改变广播
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				appContext
						.registerReceiver(
								bluetoothStateChangedReceiver,
								new IntentFilter(
										BluetoothAdapter.ACTION_STATE_CHANGED),
								null, handler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--1-1-");
				broadcastThreadOpenBluetooth.quit();
				mainLock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--3--");
				broadcastThreadOpenBluetooth.quit();
				mainLock.unlock();
				return -2;
			}
			if (!adapter.enable()) {
				// bluetooth fail to open.
				BluetoothLogger.error("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					appContext
							.unregisterReceiver(bluetoothStateChangedReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager",
							"--unknown Exception catched--9--");
				}
				broadcastThreadOpenBluetooth.quit();
				mainLock.unlock();
				return -2;
			}
			// block returns after 10 s even if the adapter never came on. close() re-arms the
			// condition, and openStatus decides the outcome.
			enableConditon.block(10000);
			enableConditon.close();
			try {
				appContext.unregisterReceiver(bluetoothStateChangedReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--10--");
			}
			broadcastThreadOpenBluetooth.quit();
			if (!openStatus) {
				mainLock.unlock();
				return -2;
			}
		}

		// 如果正在执行发现操作，取消
		if (adapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager",
					"is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		// 注册接收蓝牙配对广播执行的动作
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		// Maximum priority lets this receiver see PAIRING_REQUEST and BOND_STATE_CHANGED before
		// lower-priority receivers do.
		IntentFilter bluetoothPairingRequest = new IntentFilter();
		bluetoothPairingRequest
				.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		bluetoothPairingRequest
				.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(bluetoothPairingReceiver,
					bluetoothPairingRequest, null, broadcastHandler); // 注册动作为配对请求
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--2-1-");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		} catch (Exception e1) {
			e1.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager",
					"registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}

		// 注册接收当前设备连接状态（连接断开）
		connectStateReceiverRegistered = false;
		BluetoothLogger.warn("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);
		// The flag is static and shared across instances. The unregister clears any stale
		// registration first; IllegalArgumentException there just means none existed.
		if (!ConnectStateReceiverRegistered) {
			try {
				appContext.unregisterReceiver(receiverConnectionStateChanged);// 尝试去除原有的广播
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Receiver not registered--7--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--11--");
			}

			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(
					broadcastThreadConnect.getLooper());
			IntentFilter connectionStateIntentFilter = new IntentFilter();
			connectionStateIntentFilter
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			connectionStateIntentFilter
					.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(
						receiverConnectionStateChanged,
						connectionStateIntentFilter, null,
						broadcastHandlerConnect); // 注册动作为连接断开
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--3-1-");
				// If this registration fails, the pairing receiver from the step above must also
				// be removed and its thread quit before returning.
				broadcastThread.quit();
				try {
					appContext
							.unregisterReceiver(bluetoothPairingReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.error(
							"BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager",
							"--unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				mainLock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try {
					appContext
							.unregisterReceiver(bluetoothPairingReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.error(
							"BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager",
							"--unknown Exception catched--12--");
				}
				broadcastThreadConnect.quit();
				mainLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;
		}

		// 连接设备
		setupSucceeded = false;
		setupThread = new SetupConnectionThread(device);
		BluetoothLogger.warn("BluetoothCommManager", "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLogger.warn("BluetoothCommManager", "phone model=" + Build.MODEL);

		if (needPair == 0) {// 如果不用执行配对
			BluetoothLogger.warn(
					"BluetoothCommManager",
					"par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		} else {// 否则进行配对或直接连接
			if (device.getBondState() == BluetoothDevice.BOND_NONE) {
				// 未配对，开启配对
				bondedLastTime = false;
				try {
					// A false result from createBond is not fatal. The connection thread is
					// started anyway and tries without a fresh bond.
					boolean bResult = BluetoothReflector.createBond(
							device.getClass(), device);
					if (!bResult) {
						BluetoothLogger.error("BluetoothCommManager",
								"ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						setCurrentStep(1);
					} else {
						BluetoothLogger.warn(
								"BluetoothCommManager",
								"opendevice()--wait pair");
						// Waits up to 40 s for the pairing receiver to open pairCondition.
						// blockRet is false when the full 40 s passed.
						boolean blockRet = pairCondition.block(40000);
						pairCondition.close();
						pairCondition = null;
						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							setupThread.setDaemon(true);
							setupThread.start();
							setCurrentStep(1);
						} else {
							BluetoothLogger.debug("BluetoothCommManager",
									"pairing=" + pairing
											+ ",block ret=" + blockRet
											+ ",creabBondCount="
											+ createBondCount);
							// When no broadcast arrived and no pairing is in progress, the code
							// connects anyway with pairResult 0. The same applies after 6 or more
							// createBond attempts with nothing pairing. Every other case is
							// treated as a failed pairing.
							if (!pairing && !blockRet) {
								// 广播没有收到，直接连接
								pairResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setCurrentStep(1);
							} else if (!pairing && createBondCount >= 6) {
								// 多次执行配对仍未在配对中，直接连接
								pairResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setCurrentStep(1);
							} else {
								// 配对失败，return
								broadcastThread.quit();
								try {
									appContext
											.unregisterReceiver(bluetoothPairingReceiver);
								} catch (IllegalArgumentException e) {
									BluetoothLogger
											.error("BluetoothCommManager",
													"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
								} catch (Exception e) {
									BluetoothLogger
											.warn("BluetoothCommManager",
													"--unknown Exception catched--13--");
								}
								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else {
									BluetoothLogger
											.warn("BluetoothCommManager",
													"broadcastThreadConnect=null");
								}
								try {
									appContext
											.unregisterReceiver(receiverConnectionStateChanged);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException e) {
									BluetoothLogger
											.warn("BluetoothCommManager",
													"Receiver not registered--133--");
								} catch (Exception e) {
									BluetoothLogger
											.warn("BluetoothCommManager",
													"--unknown Exception catched--14--");
								}
								setCurrentStep(0);
								if (setupThread != null) {
									setupThread.cancel();
									SetupConnectionThread thread_temp = setupThread;
									try {
										thread_temp.interrupt();
									} catch (Exception e) {
										BluetoothLogger
												.warn("BluetoothCommManager",
														"Exception-1-thread_temp.interrupt Exception:"
																+ e);
									}
									setupThread = null;
								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								BluetoothLogger
										.error("BluetoothCommManager",
												"opendevice--pair timeout or pinCode wrong");
								mainLock.unlock();
								return -2;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager",
							"Exception e--ClsUtils.createBond fail.");
					// setupThread was assigned above, so this branch only runs if it was cleared
					// meanwhile. Otherwise the exception is ignored and the connection is still
					// attempted.
					if (setupThread == null) {
						BluetoothLogger.error("BluetoothCommManager",
								"mSetupConnectionThread=null--1--");
						broadcastThread.quit();
						try {
							appContext
									.unregisterReceiver(bluetoothPairingReceiver);
						} catch (IllegalArgumentException e11) {
							BluetoothLogger
									.error("BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e11) {
							BluetoothLogger
									.warn("BluetoothCommManager",
											"--unknown Exception catched--13--");
						}
						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						} else {
							BluetoothLogger
									.warn("BluetoothCommManager",
											"broadcastThreadConnect=null");
						}
						try {
							appContext
									.unregisterReceiver(receiverConnectionStateChanged);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException e11) {
							BluetoothLogger
									.warn("BluetoothCommManager",
											"Receiver not registered--133--");
						} catch (Exception e11) {
							BluetoothLogger
									.warn("BluetoothCommManager",
											"--unknown Exception catched--14--");
						}
						setCurrentStep(0);
						if (setupThread != null) {
							setupThread.cancel();
							SetupConnectionThread thread_temp = setupThread;
							try {
								thread_temp.interrupt();
							} catch (Exception e11) {
								BluetoothLogger
										.warn("BluetoothCommManager",
												"Exception-1-thread_temp.interrupt Exception:"
														+ e11);
							}
							setupThread = null;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						BluetoothLogger
								.error("BluetoothCommManager",
										"opendevice--mSetupConnectionThread=null,return -2");
						mainLock.unlock();
						return -2;
					}
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				}
			} else {
				// 已经有配对信息，直接进入连接阶段
				bondedLastTime = true;
				BluetoothLogger.warn("BluetoothCommManager",
						"bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				setCurrentStep(1);
			}
		}

		// Waits up to 60 s for the setup thread to open connectCondition. The elapsed time is kept
		// to tell a timeout from a plain failure.
		long start = System.currentTimeMillis();
		connectCondition.block(60000);
		connectCondition.close();
		long stop = System.currentTimeMillis();
		long offsetMillis = stop - start; // 记录等待连接的时间
		isBroadCastStopped = false;
		// The pairing receiver is only needed while connecting, so it is removed on both the
		// success and failure paths. The disconnect receiver stays registered only on success.
		broadcastThread.quit();
		try {
			appContext
					.unregisterReceiver(bluetoothPairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLogger
					.error("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e) {
			BluetoothLogger.warn("BluetoothCommManager",
					"--unknown Exception catched--15--");
		}
		if (setupSucceeded) {
			// 配对连接成功
			if (bluetoothBreakOpenProcess) {
				BluetoothLogger
						.error("BluetoothCommManager",
								"connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				closeInner();
				mainLock.unlock();
				return -2;
			}
			BluetoothLogger.error("BluetoothCommManager", "creat CtrlThread");
			// Both worker threads are started before connected is set, so any caller who sees
			// connected already has them running.
			ctrlThread = new CtrlThread();
			ctrlThread.start();
			BluetoothLogger.error("BluetoothCommManager",
					"creat UnpackDataThread");
			unpackThread = new UnpackDataThread();
			unpackThread.start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Once this is true, later openDevice calls return 0 at once until the flag is
			// cleared.
			connected = true;
			connecting = false;
			setupThread = null;
			setCurrentStep(2);
			BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth success");

			mainLock.unlock();
			return 0;
		} else {
			// 配对连接失败
			BluetoothLogger.error("BluetoothCommManager",
					"mSetupConnectionSuccess=" + setupSucceeded);
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLogger.warn("BluetoothCommManager",
						"broadcastThreadConnect=null");
			}
			try {
				appContext
						.unregisterReceiver(receiverConnectionStateChanged);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--16--");
			}
			setupFailed = true;
			setCurrentStep(0);
			if (setupThread != null) {
				// cancel runs on a helper thread so that a blocking cancel cannot hold openDevice
				// for more than the 10 s wait on disconnectCondition.
				new Thread() {
					@Override
					public void run() {
						setupThread.cancel();
						disconnectCondition.open();
					}
				}.start();
				disconnectCondition.block(10000);
				disconnectCondition.close();
				SetupConnectionThread threadTemp = setupThread;
				try {
					threadTemp.interrupt();
				} catch (Exception e) {
					BluetoothLogger
							.warn("BluetoothCommManager",
									"Exception-1-thread_temp.interrupt Exception:"
											+ e);
				}
				setupThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth failed");
			mainLock.unlock();
			// A wait of 60000 ms is over 59000 and returns -3 (timeout). A failure signalled
			// after, say, 5000 ms returns -2.
			if (offsetMillis > 59000) {// 等待连接超时
				return -3;
			}
			return -2;
		}
	}
	

}
