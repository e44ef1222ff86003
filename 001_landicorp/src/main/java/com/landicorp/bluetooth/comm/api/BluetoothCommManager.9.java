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
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

	/**
	 * These are the parse states of one frame, in wire order. The frame number and the length each
	 * take two bytes, high byte first.
	 */
	private enum FrameField {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	};

	private static Context appContext = null;
	private Lock mainLock = null;
	private Lock stateLock = null;
	private boolean connected = false;
	private boolean connecting = false;
	private boolean setupSucceeded = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private CommunicationCallBack callback = null;
	private UnpackDataThread unpackThread = null;
	private BluetoothAdapter adapter;
	private HandlerThread s_broadcastThread = null;
	private Handler s_broadcastHandler = null;
	private HandlerThread s_broadcastThreadConnect = null;
	private Handler s_broadcastHandlerConnect = null;
	/**
	 * These flags are static, so they are shared by every instance in the process.
	 */
	private static boolean bIsStateReceiverReg = false;
	private static boolean bIsConnectReceiverReg = false;
	private static boolean waitingForConnect = false;
	private boolean bSetupFailed = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean MasterSlaveMode = false;
	private boolean cancelflag = false;
	private SetupConnectionThread setupThread;
	private CtrlThread ctrlThread = null;
	private ConditionVariable disConEvent = null;

	private int pairTimes = 0;
	private String pin = "0000";
	private boolean connected3 = false;
	private String identifiers = null;
	private boolean isAutoConnect = false;
	private int openRetryCount = 0;
	private boolean isRegistered = false;
	/**
	 * These values are among this method's return codes.
	 */
	public static final int STATE_CONNECTED2 = 2;
	public static final int ERROR_ABORTED = -4;
	public static final int ERROR_INVALID_ADDRESS = -1;
	private static boolean isFinishedReceiver = false;

	private short needPair = -1;
	private short pairResult = -1;

	private int communicationMode = -1;

    private boolean pairFinish = false;

    private BluetoothDevice connectingDevice = null;
	private static BluetoothDevice currentConnectedDevice = null;

	private int createBondCount = 0;
	private int pairTimes3 = 0;
	private boolean linkKeyExist = false;
	private Timer mTimer = null;
	private FrameField m_eFrameField = FrameField.STX;
	private ArrayList<Byte> inBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> outBuffer = new ArrayList<Byte>();
	private CommPacket commPacket = null;
	private byte frameLRC = 0; // LRC right is 0x00, but general save lrc code
	private Object lockFrame = new Object(); // when using inBuffer,outBuffer be
												// sure about the buffer's unique
												// operation
	private boolean breakflag = false;
	private boolean pairing = false;
	private int currentStep = -1;
	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	private BluetoothAdapter defaultAdapter = null;

	private enum ConnectState {
		NOTSTART, START, FINISHED
	}

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	public interface StatusListener {
		public void onStateChanged(int state);
	}

	/**
	 * Opens a link to the device at identifiers, using pinCode for pairing. Returns 0 at once if
	 * already connected, 0 on success, -1 for an invalid address, -3 for an unknown mode or a
	 * timeout, and -2 for other failures. The method is synchronized and also takes mainLock.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers,
				String pinCode, CommunicationCallBack callback, CommunicationMode mode) {
		int result = 0;
		// Every return below must call mainLock.unlock() itself, because there is no try/finally.
		// Any new early return has to unlock first, or later callers block forever.
		mainLock.lock();
		if (this.connected) {
			mainLock.unlock();
			return 0;
		}
		BluetoothLogger.warn("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLogger.warn("BluetoothCommManager", "mac=" + identifiers);
		if (mode == CommunicationMode.MODE_DUPLEX) {
			// The mode is stored as 1 for duplex and 0 for master-slave. Any other mode returns -3
			// before any state is reset.
			communicationMode = 1;
			BluetoothLogger.warn("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			communicationMode = 0;
			BluetoothLogger.warn("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLogger.warn("BluetoothCommManager", "opening device--CommunicationMode error");
			mainLock.unlock();
			return -3;
		}
		// This is set to true for both accepted modes.
		MasterSlaveMode = true;
		stopSearchDevices();
		connected3 = true;
		this.pin = pinCode;
		this.identifiers = identifiers;
		this.callback = callback;
		isAutoConnect = false;
		pairTimes = 0;
		openRetryCount = 0;
		currentStep = -1;
		pairFinish = false;

		pairCondition = new ConditionVariable();
		createBondCount = 0;
		breakflag = false;
		bIsStateReceiverReg = false;
		pairing = false;
		// A fresh lock is created on every open, replacing any earlier one.
		stateLock = new ReentrantLock();
		isFinishedReceiver = false;
		bSetupFailed = false;
		lrcError = false;
		cancelflag = false;
		pairTimes3 = 0;
		pairResult = -1;

		linkKeyExist = false;
		if(mTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			mTimer.cancel();
			mTimer = null;
		}

		// 清空之前遗留的frame信息，重新连接时初始化frame状态
		synchronized (lockFrame) {
			m_eFrameField = FrameField.STX;
			inBuffer.clear();
			outBuffer.clear();
			commPacket = new CommPacket();
			frameLRC = 0;
		}

		// The address is checked only after the per-open state has been reset, so an invalid
		// address still leaves that state cleared.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLogger.error("BluetoothCommManager", "bluetooth device is not legal,"
					+ identifiers);
			mainLock.unlock();
			return ERROR_INVALID_ADDRESS;
		}

		adapter = defaultAdapter;

		// 当前使用的设备进行连接
		BluetoothDevice device = adapter.getRemoteDevice(identifiers);
		connectingDevice = device;
		currentConnectedDevice = device;

		// Enabling the adapter registers stateReceiver on a short-lived looper thread and waits up
		// to 10 s. When enable() itself fails, or bluetoothEnabled is still false after the wait,
		// the method returns -2.
		if (!adapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread t = new HandlerThread("BluetoothOPThread");
			t.start();
			Handler h = new Handler(t.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				this.appContext.registerReceiver(this.stateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, h);

			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager","IllegalStateException--1-4-");
				t.quit();
				mainLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager","registerReceiver-unknow Exception catched--11--");
				t.quit();
				mainLock.unlock();
				return -2;
			}

			// result is preset to -2, so both failure returns in this branch report -2.
			result = -2;
			if (adapter.enable()) {
				enableCondition.block(10000);
				enableCondition.close();
			} else {
				BluetoothLogger.error("BluetoothCommManager", "Bluetooth is opening failed !");
				// 释放广播
				try {
					this.appContext.unregisterReceiver(this.stateReceiver);
				} catch (IllegalArgumentException iae) {
					BluetoothLogger.warn("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--33--");
				}
				t.quit();
				mainLock.unlock();
				return result;
			}
			try {
				this.appContext.unregisterReceiver(this.stateReceiver);
			} catch (IllegalArgumentException iae) {
				BluetoothLogger.warn("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--34--");
			}
			t.quit();
			if (!bluetoothEnabled) {
				mainLock.unlock();
				return result;
			}

		}

		if (adapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager", "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();

		}
		this.s_broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		this.s_broadcastThread.start();
		this.s_broadcastHandler = new Handler(
				this.s_broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Maximum priority lets this receiver see ordered pairing broadcasts before lower-priority
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			this.appContext.registerReceiver(this.bluetoothPairingRequest,
					filter, null, s_broadcastHandler);

		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--2-4-");
			this.s_broadcastThread.quit();
			mainLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", "registerReceiver-unknow Exception catched--12--");
			this.s_broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}

		isRegistered = false;
		BluetoothLogger.warn("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="
						+ bIsConnectReceiverReg);
		// The connect receiver flag is static, so one registration is shared by all instances. The
		// unregister first clears any stale registration. IllegalArgumentException here just means
		// nothing was registered.
		if (!bIsConnectReceiverReg) {
			try {
				this.appContext.unregisterReceiver(this.connectState);
				bIsConnectReceiverReg = false;
			} catch (IllegalArgumentException iae) {
				BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--35--");
			}
			this.s_broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			this.s_broadcastThreadConnect.start();
			this.s_broadcastHandlerConnect = new Handler(
					this.s_broadcastThreadConnect.getLooper());

			IntentFilter filter1 = new IntentFilter(
					"android.bluetooth.device.action.ACL_DISCONNECTED");
			filter1.setPriority(Integer.MAX_VALUE);
			try {
				this.appContext.registerReceiver(this.connectState, filter1,
						null, s_broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager","IllegalStateException--3-4-");
				// The unwind order is pairing thread, pairing receiver, then the connect thread.
				this.s_broadcastThread.quit();
				try {
					this.appContext.unregisterReceiver(this.bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e1) {
					BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				s_broadcastThreadConnect.quit();

				mainLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager","registerReceiver-unknow Exception catched--14--");
				this.s_broadcastThread.quit();
				try {
					this.appContext.unregisterReceiver(this.bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e1) {
					BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				s_broadcastThreadConnect.quit();

				mainLock.unlock();
				return -2;
			}
			bIsConnectReceiverReg = true;
		}

		setupSucceeded = false;
		result = -2;
		// 新建连接线程
		setupThread = new SetupConnectionThread(device);
		BluetoothLogger.warn("BluetoothCommManager", "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLogger.warn("BluetoothCommManager", "phone model=" + Build.MODEL);
		// 先进行配对,配对成功在进行连接，増加对于par文件的需要配对情况的判断
		if (needPair == 0) {
			BluetoothLogger.warn("BluetoothCommManager", "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		} else if (device.getBondState() == 10) {
			bondedLastTime = false;
			try {
				boolean bd = ClsUtils.createBond(device.getClass(), device);
				if (!bd) {
					BluetoothLogger.error("BluetoothCommManager", "ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				} else {
					BluetoothLogger.warn("BluetoothCommManager", "opendevice()--wait pair");
					// Waits up to 40 s for pairing to finish. The condition is closed and set to
					// null afterwards, so it is used for one open only.
					boolean ret = pairCondition.block(40000);
					//在配对完成后/配对超时/超过重试次数，close此Condition
					pairCondition.close();
					pairCondition = null;
					
					if(device.getBondState() == 12)	//配对完成
					{
						setupThread.setDaemon(true);
						setupThread.start();
						setCurrentStep(1);//继续连接
					}
					else
					{
						BluetoothLogger.debug("BluetoothCommManager",
								"pairing=" + pairing + ",block ret=" + ret
								+ ",creabBondCount=" + createBondCount);
						// When the wait ends without a bond, the connection is still attempted if
						// no pairing is in progress and either the 40 s wait timed out or
						// createBond was counted 6 or more times. pairResult 0 records that this
						// path was taken. Any other combination aborts with -2 after releasing
						// both receivers and their threads.
						if (!pairing && (!ret || createBondCount >= 6)) {
							pairResult = 0;
							setupThread.setDaemon(true);
							setupThread.start();
							setCurrentStep(1);//继续连接
						}else
						{
							this.s_broadcastThread.quit();
							try {
								this.appContext.unregisterReceiver(this.bluetoothPairingRequest);
							} catch (IllegalArgumentException e2) {
								BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
							} catch (Exception e1) {
								BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--37--");
							}

							if (s_broadcastThreadConnect != null) {
								s_broadcastThreadConnect.quit();
								s_broadcastThreadConnect = null;
							} else {
								BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
							}
							try {
								this.appContext.unregisterReceiver(this.connectState);
								bIsConnectReceiverReg = false;
							} catch (IllegalArgumentException iae) {
								BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--133--");
							} catch (Exception e) {
								BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--38--");
							}
							setCurrentStep(0);
							if (setupThread != null) {
								setupThread.cancel();
								SetupConnectionThread temp_thread = setupThread;
								try {
									temp_thread.interrupt();
								} catch (Exception ex) {
									BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex);
								}

								setupThread = null;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							BluetoothLogger.error("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
							mainLock.unlock();
							return -2;
						
						}
					}
				}

			} catch (Exception e) {
				result = -2;
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
				// If createBond throws, the connection thread still starts as long as one exists.
				// Only a null setupThread leads to the full unwind and -2.
				if (setupThread == null) {
					BluetoothLogger.error("BluetoothCommManager", "mSetupConnectionThread=null--4--");
					this.s_broadcastThread.quit();
					try {
						this.appContext.unregisterReceiver(this.bluetoothPairingRequest);
					} catch (IllegalArgumentException e2) {
						BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
					} catch (Exception e1) {
						BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--37--");
					}

					if (s_broadcastThreadConnect != null) {
						s_broadcastThreadConnect.quit();
						s_broadcastThreadConnect = null;
					} else {
						BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
					}
					try {
						this.appContext.unregisterReceiver(this.connectState);
						bIsConnectReceiverReg = false;
					} catch (IllegalArgumentException iae) {
						BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--133--");
					} catch (Exception ex) {
						BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--38--");
					}
					setCurrentStep(0);
					if (setupThread != null) {
						setupThread.cancel();
						SetupConnectionThread temp_thread = setupThread;
						try {
							temp_thread.interrupt();
						} catch (Exception ex) {
							BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex);
						}
						setupThread = null;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLogger.error("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
					mainLock.unlock();
					return result;
				}
				setupThread.setDaemon(true);
				setupThread.start();
				setCurrentStep(1);
			}
		} else {
			bondedLastTime = true;
			BluetoothLogger.warn("BluetoothCommManager", "bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		}
		long startTime = System.currentTimeMillis();

		// 開始連接計時連接timeout
		connectCondition.block(60000);
		connectCondition.close();
		long runingTime = System.currentTimeMillis() - startTime;
		// 到此步時，关闭BR
		waitingForConnect = false;
		s_broadcastThread.quit();
		try {
			this.appContext.unregisterReceiver(this.bluetoothPairingRequest);
		} catch (IllegalArgumentException e2) {
			BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
		} catch (Exception e1) {
			BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--39--");
		}

		if (this.setupSucceeded) {
				// breakflag is checked after a successful setup, so a user abort that arrives
				// during the wait still closes the new link and returns -2.
				if (breakflag) {
					BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
					closeInner();
					mainLock.unlock();
					return -2;
				}
				BluetoothLogger.error("BluetoothCommManager", "creat CtrlThread");
				// The control and unpack threads start before connected is set, and the 100 ms
				// pause comes between the two.
				this.ctrlThread = new CtrlThread();
				this.ctrlThread.start();
				BluetoothLogger.error("BluetoothCommManager", "creat UnpackDataThread");
				this.unpackThread = new UnpackDataThread();
				this.unpackThread.start();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.connected = true;
				this.connecting = false;
				setCurrentStep(2);
				setupThread = null;

				BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth success");
				result = 0;
				mainLock.unlock();
				return result;
		} else {
			BluetoothLogger.error("BluetoothCommManager","mSetupConnectionSuccess=" + setupSucceeded);

			if (s_broadcastThreadConnect != null) {
				s_broadcastThreadConnect.quit();
				s_broadcastThreadConnect = null;
			} else {
				BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
			}
			try {
				this.appContext.unregisterReceiver(this.connectState);
				bIsConnectReceiverReg = false;
			} catch (IllegalArgumentException iae) {
				BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--40--");
			}
			bSetupFailed = true;
			// 连接失败后，单开一个线程取消连接
			setCurrentStep(0);
			if (setupThread != null) {
				// The cancel runs on its own thread and the caller waits at most 10 s on
				// disConEvent. A cancel that blocks therefore cannot hold mainLock beyond that
				// bound.
				Thread thread = new Thread() {
					public void cancelSetup() {
						setupThread.cancel();
						disConEvent.open();
					}

					public void run() {
						cancelSetup();
					}
				};
				thread.start();
				disConEvent.block(10000);
				disConEvent.close();

				SetupConnectionThread temp_thread = setupThread;
				try {
					temp_thread.interrupt();
				} catch (Exception ex) {
					BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex);
				}

				setupThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth failed");
			mainLock.unlock();
			// A wait that used more than 59000 of its 60000 ms counts as a connect timeout and
			// returns -3. A faster failure returns -2. The same -3 also means an unsupported mode,
			// so callers cannot tell these two cases apart by the code alone.
			if (runingTime > 59000) {
				result = -3;
			} else
				result = -2;
			return result;
		}

	}
}
