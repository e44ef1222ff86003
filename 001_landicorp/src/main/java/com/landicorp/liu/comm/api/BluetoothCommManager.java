package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager extends CommunicationManagerBase {

	// 向控制线程发送 arg1=14 的消息
	private class TimeoutNotifyTask extends TimerTask {
		@Override
		public void run() {
			// Locks are taken in the order messageLock then openLock. Other code taking both must
			// use the same order. The null check on ctrlHandler is made while openLock is held.
			// Only arg1 is set, and what keeps its default.
			synchronized (messageLock) {
				openLock.lock();
				if (ctrlHandler != null) {
					Message message = ctrlHandler.obtainMessage();
					message.arg1 = 14;
					message.obj = null;
					message.sendToTarget();
				}
				openLock.unlock();
			}
		}
	}

	/**
	 * This runs on the Timer thread, not on the thread that started the scan.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error(TAG, "ScanTimeoutTask--run()");
			cancelScan();
		}
	}

	private class CallbackThread extends Thread {
		@Override
		public void run() {
			// A Looper must exist on this thread before the Handler is built, because the
			// no-argument Handler constructor binds to the current thread's looper. Until this
			// runs, callbackHandler is still null for other threads.
			Looper.prepare();
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					Log.d(TAG, "CallbackThread handleMessage msg.what=:"
							+ message.what);
					// Only what==1 is handled, and obj must then be a non-null byte[]. Any other
					// message is ignored.
					switch (message.what) {
					case 1: {
						byte[] data = (byte[]) message.obj;
						Log.d(TAG, "Callback data len=" + data.length);
						if (callback != null) {
							callback.onReceive(data);
						}
						break;
					}
					default:
						break;
					}
				}
			};
			Looper.loop();
		}
	}

	private Lock openLock = null;
	private Lock stateLock = null;
	private boolean opened = false;
	private boolean scanning = false;
	private boolean setupSucceeded = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private static ConditionVariable aclDisconnectSignal = new ConditionVariable();
	private long exchangeTimeout = 5000;
	private CommunicationCallBack callback = null;
	private static Context appContext;
	private Context ownerContext = null;
	// 唯一实例
	private static BluetoothCommManager instance = null;
	// 蓝牙适配器
	private BluetoothAdapter bluetoothAdapter;
	// 版本号
	private static String VERSION = "btRaw_1.1.4.0804";
	// Log.TAG
	private static final String TAG = "BluetoothCommManager_raw";

	/**
	 * This is the standard Serial Port Profile UUID used for RFCOMM sockets.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	private HandlerThread opThread = null;
	private Handler opHandler = null;
	private static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
	private HandlerThread stateThread = null;
	private Handler stateHandler = null;
	private static boolean connectReceiverRegistered = false;
	private static boolean pairReceiverRegistered = false;

	private String pin = "0000";
	private boolean pairing = false;
	private boolean connecting = false;
	private boolean closing = false;
	private static boolean receiverRegistered = false;
	private Timer scanTimer = null;
	private int resultCode = -1;
	private final int resultSuccess = 0;
	private final int resultFailure = 1;
	private boolean deviceFound = false;
	private boolean pairRequested = false;
	private BluetoothDevice targetDevice = null;
	private static BluetoothDevice lastDevice = null;
	private int retryCount = 0;
	private boolean timedOut = false;
	private Timer timeoutTimer = null;
	private Set<BluetoothDevice> bondedDeviceSet = null;
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private Object bufferLock = new Object();
	private Object messageLock = new Object();
	private boolean firstConnect = true;
	private boolean downloading = false;
	private boolean downloadStarted = false;
	private BluetoothSocket socket;
	private BluetoothDownloader downloader = null;
	private DownloadCallback downloadCallback = null;
	private boolean downloadMode = false;
	private static boolean testMode = false;
	private static short testRfCommMethod = -1;
	private static short testNeedPair = -1;
	private static short testSleepTime = -1;
	private static boolean noDelay = false;
	private static int deviceMode = 0;
	private int connectState;

	private enum OpenState {
		NOTSTART, START, FINISHED
	};

	private OpenState openState = OpenState.NOTSTART;
	/**
	 * This shares the value 1 with MSG_DISCOVER_COMPLETE without clashing, because each goes to a
	 * different handler.
	 */
	private static final int MSG_ADAPTER_INIT = 1;

	/**
	 * 设置Context
	 * 
	 * @param context
	 *            上下文对象
	 */
	private void setContext(Context context) {
		appContext = context;
	}

	/**
	 * 获得当前Context
	 * 
	 * @return BluetoothCommManager当前Context
	 */
	private Context getContext() {
		return appContext;
	}

	private BluetoothCommManager(Context context) {

		Log.w(TAG, "BluetoothManager_raw version=" + VERSION);
		appContext = context;
		openLock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		connectCondition = new ConditionVariable();
		cancelWait = new ConditionVariable();
		adapterEnabled = false;
		opened = false;
		scanning = false;
		receiveBuffer.clear();
		sendBuffer.clear();

		ParamLoader<BluetoothCommParam> paramLoader = new ParamLoader<BluetoothCommParam>(
				BLUETOOTH_SERVICE_NAME);
		commParam = (BluetoothCommParam) paramLoader.load(PARAMS_FILE);
		BluetoothLogger.warn(TAG,"phone model="+Build.MODEL+",rfCommMethod="+commParam.XCP_getRfCommMethod()+",SleepTime="+commParam.XCP_getSleepTime()+",needPair="+commParam.XCP_getNeedPair());

		scanReady = new ConditionVariable();
		// Instance field initializers run before this body, so adapterInitHandler and adapterLock
		// already exist here even though they are declared below. Off the main thread the adapter
		// is fetched by the main looper while this thread waits, so the main looper must be free
		// to run that message or this wait never returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			// 在主线程获取适配器并等待其完成
			synchronized (adapterLock) {
				adapterInitHandler.obtainMessage(MSG_ADAPTER_INIT)
						.sendToTarget();
				try {
					adapterLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private BluetoothAdapter btAdapter = null;
	private AdapterHandler adapterInitHandler = new AdapterHandler(Looper
			.getMainLooper());
	private Object adapterLock = new Object();

	private class AdapterHandler extends Handler {

		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (adapterLock) {
				if (msg.what == MSG_ADAPTER_INIT) {
					btAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}

	}

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * 获得BluetoothCommManager对象
	 * 
	 * @param context
	 *            应用上下文对象Context
	 * @return BluetoothCommManager对象
	 */
	public synchronized static BluetoothCommManager getInstance(Context context) {
		BluetoothLogger.warn(TAG,
				"getInstance(Context ctx) begin!Context=" + context);
		Log.w(TAG, "BluetoothManager_raw version=" + VERSION);
		if (instance == null) {
			BluetoothLogger.warn(TAG,
					"mBtCommManager == null, creat a new mBtCommManager!");
			instance = new BluetoothCommManager(context);
		} else {
			// Contexts are compared by reference. The disconnect receiver is unregistered from the
			// old context before it is replaced, because a receiver can only be unregistered
			// through the context that registered it. If unregistering throws,
			// connectReceiverRegistered stays true.
			if (context != instance.getContext()) {
				BluetoothLogger.warn(TAG,
						"context is not equal last, refresh it!");
				BluetoothLogger.warn(TAG,
						"getInstance()--ConnectStateReceiverRegistered="
								+ connectReceiverRegistered);
				if (connectReceiverRegistered
						&& mDisconnectReceiver != null) {
					BluetoothLogger
							.warn(TAG,
									"unregister bluetoothConnectStateRequest Receiver");
					try {
						appContext.unregisterReceiver(mDisconnectReceiver);
						connectReceiverRegistered = false;
					} catch (IllegalArgumentException e) {
						BluetoothLogger.warn(TAG,
								"Receiver not registered--1--");
					} catch (Exception e) {
						BluetoothLogger.warn(TAG,
								"--unknown Exception catched--1--");
					}
				}
				instance.setContext(context);
			}
		}
		return instance;
	}

	/**
	 * This never creates an instance. It returns null until getInstance has run once.
	 */
	public static BluetoothCommManager getExistingInstance() {
		BluetoothLogger.warn(TAG, "getInstance() begin!");
		Log.w(TAG, "BluetoothManager_raw version=" + VERSION);
		if (instance == null) {
			return null;
		} else {
			return instance;
		}
	}

	public static short getTestRfCommMethod() {
		return testRfCommMethod;
	}

	public static short getTestNeedPair() {
		return testNeedPair;
	}

	public static short getTestSleepTime() {
		return testSleepTime;
	}

	public static void setDeviceMode(int mode) {
		deviceMode = mode;
	}

	public static int getDeviceMode() {
		return deviceMode;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	/**
	 * Paras 1 to 12 pick one combination from three blocks of four. Paras 1 to 4 use rfCommMethod
	 * 3, paras 5 to 8 use 1, and paras 9 to 12 use 2. Within each block needPair runs 0,0,1,1 and
	 * sleepTime runs 3000,1000,3000,1000. For example, para 7 gives needPair=1, rfCommMethod=1,
	 * sleepTime=3000. Para 0, 13 or any unknown value turns test mode off. The test values set by
	 * an earlier call are kept, and noDelay is only ever set to true here.
	 */
	public static void setTestBluetoothParameter(boolean enable, short para) {
		BluetoothLogger.warn(TAG, "setTestBluetoothParameter:testMode="
				+ enable + ",para=" + para);
		testMode = enable;
		if (testMode) {
			switch (para) {
			case 0:
				testMode = false;
				break;
			case 1:
				testNeedPair = 0;
				testRfCommMethod = 3;
				testSleepTime = 3000;
				break;
			case 2:
				testNeedPair = 0;
				testRfCommMethod = 3;
				testSleepTime = 1000;
				break;
			case 3:
				testNeedPair = 1;
				testRfCommMethod = 3;
				testSleepTime = 3000;
				break;
			case 4:
				testNeedPair = 1;
				testRfCommMethod = 3;
				testSleepTime = 1000;
				break;
			case 5:
				testNeedPair = 0;
				testRfCommMethod = 1;
				testSleepTime = 3000;
				break;
			case 6:
				testNeedPair = 0;
				testRfCommMethod = 1;
				testSleepTime = 1000;
				break;
			case 7:
				testNeedPair = 1;
				testRfCommMethod = 1;
				testSleepTime = 3000;
				break;
			case 8:
				testNeedPair = 1;
				testRfCommMethod = 1;
				testSleepTime = 1000;
				break;
			case 9:
				testNeedPair = 0;
				testRfCommMethod = 2;
				testSleepTime = 3000;
				break;
			case 10:
				testNeedPair = 0;
				testRfCommMethod = 2;
				testSleepTime = 1000;
				break;
			case 11:
				testNeedPair = 1;
				testRfCommMethod = 2;
				testSleepTime = 3000;
				break;
			case 12:
				testNeedPair = 1;
				testRfCommMethod = 2;
				testSleepTime = 1000;
				break;
			case 13: {
				testMode = false;
				noDelay = true;
				BluetoothLogger.warn(TAG,
						"setTestBluetoothParameter--user set no delay");
				break;
			}
			default:
				testMode = false;
				break;
			}
			BluetoothLogger.warn(TAG, "user set btParameter:needPair="
					+ testNeedPair + ",RfCommMethodNum=" + testRfCommMethod
					+ ",SleepTime=" + testSleepTime);
		}
	}

	private boolean setupFailed = false;
	private boolean bondedBefore = false;
	private boolean discoveryComplete = false;

	private static final String BLUETOOTH_SERVICE_NAME = "bluetooth";
	private static final String PARAMS_FILE = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";

	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;
	private short pairResult = -1;

	private SetupConnectionThread setupThread;
	private ExchangeThread callbackTask;
	private CtrlThread ctrlThread = null;
	private static Handler ctrlHandler = null;
	private CallbackThread unpackThread = null;
	private Handler callbackHandler = null;
	private ConditionVariable cancelWait = null;
	private BluetoothCommParam commParam = null;
	private ConditionVariable scanReady = null;

	private static final int MSG_DISCOVER_COMPLETE = 1;

	private static final int RESULT_CODE_0 = 0;
	private static final int RESULT_CODE_1 = 1;
	private static final int RESULT_CODE_2 = 2;
	private static final int RESULT_CODE_3 = 3;
	private static final int RESULT_CODE_4 = 4;
	private static final int RESULT_CODE_5 = 5;
	private static final int RESULT_CODE_6 = 6;

	// 搜索结果监听器
	private DeviceSearchListener searchListener = null;

	private Map<String, String> extraParams = null;
	private boolean adapterEnabled = false;
	private ConditionVariable enableCondition = null;

	private static boolean closeNoWaitAclDisconnect = false;

	/**
	 * 接口方法
	 * 
	 * setCloseNoWaitAclDisconnectBroadcast
	 */
	public static void setCloseNoWaitAclDisconnect(boolean flag) {
		BluetoothLogger.warn(TAG,
				"setCloseNoWaitAclDisconnectBroadcast--enable=" + flag);
		closeNoWaitAclDisconnect = flag;
	}

	private int getConnectState() {
		return connectState;
	}

	private void setConnectState(int state) {
		this.connectState = state;
	}

	private SearchCompleteHandler searchHandler = new SearchCompleteHandler(
			Looper.getMainLooper());
	private Object searchLock = new Object();

	private class SearchCompleteHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (searchLock) {
				if (msg.what == MSG_DISCOVER_COMPLETE && searchListener != null) {
					BluetoothLogger.warn(TAG,
							"complete search because stopDiscovery or timeout");
					// Both stopDiscovery and the timeout may post this message. The flag makes
					// discoverComplete() fire only once per search, and searchLock guards the
					// flag.
					if (!discoveryComplete) {
						searchListener.discoverComplete();
						discoveryComplete = true;
					}
				}
			}
		}

	}

	/**
	 * 接口方法
	 * 
	 * 取已绑定的外设列表
	 * 
	 * @return DeviceInfo的List
	 */
	@Override
	public synchronized ArrayList<DeviceInfo> getBondedDevices() {
		BluetoothLogger.warn(TAG, "getBondedDevices() begin!");

		if (appContext == null) {
			BluetoothLogger.warn(TAG, "ctx==null");
			return null;
		} else {
			if (!btAdapter.isEnabled()) { // 判断当前蓝牙是否已经开启

				BluetoothLogger.error(TAG,
						"Bluetooth is not open,opening now!");
				HandlerThread BluetoothOPThread = new HandlerThread(
						"getBondedDevices-BluetoothOPThread");
				BluetoothOPThread.start();
				Handler BluetoothOpHandler = new Handler(
						BluetoothOPThread.getLooper());
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The receiver is registered on the helper thread's handler so that its broadcasts
				// do not need the calling thread. The caller blocks on enableCondition below,
				// which may be the main thread.
				try {
					appContext.registerReceiver(mAdapterStateReceiver,
							new IntentFilter(
									BluetoothAdapter.ACTION_STATE_CHANGED),
							null, BluetoothOpHandler);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					BluetoothLogger.error(TAG,
							"getBondedDevices-IllegalStateException--4-1-");
					BluetoothOPThread.quit();
					return null;
				} catch (Exception e1) {
					BluetoothLogger.error(TAG,
							"registerReceiver-unknow Exception catched--1--");
					BluetoothOPThread.quit();
					return null;
				}
				if (!btAdapter.enable()) {// 打开当前蓝牙
					BluetoothLogger.error(TAG,
							"Bluetooth is opening failed !");

					try {
						appContext.unregisterReceiver(mAdapterStateReceiver);
					} catch (IllegalArgumentException e1) {
						BluetoothLogger.warn(TAG, "IllegalArgumentException");
					} catch (Exception e1) {
						BluetoothLogger.warn(TAG,
								"--unknown Exception catched--3--");
					}
					BluetoothOPThread.quit();
					return null;
				} else {
					// This waits at most 10000 ms. close() re-arms the condition for the next
					// call. The result then depends only on adapterEnabled, so a timeout without
					// that flag set returns null.
					enableCondition.block(10000);
					enableCondition.close();
					BluetoothOPThread.quit();

					try {
						appContext.unregisterReceiver(mAdapterStateReceiver);
					} catch (IllegalArgumentException e1) {
						BluetoothLogger.warn(TAG, "IllegalArgumentException");
					} catch (Exception e1) {
						BluetoothLogger.warn(TAG,
								"--unknown Exception catched--4--");
					}
					if (!adapterEnabled) {
						return null;
					}
				}
			}

		}
		// Null means no context, a registration failure, an enable that was refused or not
		// completed, or a null set from the system. An empty list means the adapter is on but
		// nothing is bonded. Every entry is marked as paired on the Bluetooth channel.
		ArrayList<DeviceInfo> devList = new ArrayList<DeviceInfo>();
		Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
		if (bondedDevices == null) {
			BluetoothLogger.warn(TAG,
					"system method getBondedDevices() return is null");
			return null;
		}
		for (BluetoothDevice device : bondedDevices) {
			BluetoothLogger.warn(TAG, "bondedDevice:name=" + device.getName()
					+ ",address=" + device.getAddress());
			DeviceInfo devInfo = new DeviceInfo();
			devInfo.setName(device.getName());
			devInfo.setIdentifier(device.getAddress());
			devInfo.setBtPairedStatus(true);
			devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
			devList.add(devInfo);
		}
		return devList;
	}
}
