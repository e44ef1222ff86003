package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.bluetooth.ErrorInfo;
import com.landicorp.bluetooth.LogUtil2;
import com.landicorp.bluetooth.comm.api.BluetoothCommParam;
import com.landicorp.bluetooth.comm.api.BluetoothLogger;
import com.landicorp.bluetooth.comm.api.BluetoothReflector;
import com.landicorp.bluetooth.comm.api.CommParamStore;
import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager extends CommunicationManagerBase {

	// 向控制线程发送 arg1=14 的消息
	private class TimeoutNotifyTask extends TimerTask {
		@Override
		public void run() {
			// Takes messageLock, then openLock, so the message is posted only when no open,
			// exchange or close is in progress; an open holds openLock through its long waits, so
			// a timer that fires meanwhile blocks here until the open returns. The null check
			// matters because the close paths quit the control looper and set ctrlHandler to null.
			// CtrlThread treats arg1 14 as a wait-for-data timeout.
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

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error(TAG, "ScanTimeoutTask--run()");
			// stopSearch is synchronized, so this timer thread waits while an open or another
			// search call holds the instance monitor. It then cancels discovery if one is running
			// and always posts the completion message, so the listener gets discoverComplete even
			// when no DISCOVERY_FINISHED broadcast arrives within the search time.
			stopSearch();
		}
	}

	/**
	 * Looper thread started by each successful open right after CtrlThread. It moves the user's
	 * onReceive off the control thread, so a slow callback does not hold openLock while CtrlThread
	 * handles the next message. CtrlThread posts what 1 with a fresh copy of each accepted reply,
	 * and the close paths stop this thread by quitting callbackHandler's looper.
	 */
	private class CallbackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			// Created after Looper.prepare, so the handler binds to this thread's looper. It is
			// published only through callbackHandler, which stays null until this line has run;
			// CtrlThread skips delivery while it is null, which is one reason the opens pause 50
			// ms before marking the link open.
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					Log.d(TAG, "CallbackThread handleMessage msg.what=:"
							+ message.what);
					switch (message.what) {
					// Only what 1 is produced, by CtrlThread, with obj the copied reply array and
					// arg1 its length; any other what is ignored. callback is read when the
					// message is handled, so if a later exchange or open has replaced it, the
					// newer callback receives data still queued from an earlier exchange.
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
			// Blocks until a close path calls quit on this looper; Looper.quit drops any messages
			// still queued, so replies not yet delivered at close time are lost.
			Looper.loop();
		}
	}

	/**
	 * Serialises opens, exchanges, closes and every control-thread message. It is built once in
	 * the constructor, and an open keeps it through its adapter, pairing and connect waits (up to
	 * 10 + 40 + 60 s), so timers, ExchangeThread's data posts and CtrlThread all block until the
	 * open returns. No finally block guards it anywhere, so each holder must unlock by hand on
	 * every exit.
	 */
	private Lock openLock = null;
	/**
	 * Recreated by every open and set to null at the end of each close. ExchangeThread holds it
	 * around each poll and read of the input stream, while cancelConnect and ExchangeThread.cancel
	 * try it for at most one second before closing the socket, so a close normally waits for the
	 * current poll to finish.
	 */
	private Lock stateLock = null;
	/**
	 * True only after an open has started the control and callback threads; exchangeData, the
	 * download methods and the close paths check it first, and every open returns 0 at once while
	 * it is set.
	 */
	private boolean opened = false;
	/**
	 * Busy flag for exchangeData: set while a block is being written and cleared before the call
	 * returns. Other threads wait on openLock instead of seeing it, but because openLock is
	 * reentrant, an exchangeData made on the same thread during the write, for example from inside
	 * onSendOK, finds it set and returns -1.
	 */
	private boolean scanning = false;
	/**
	 * Written by SetupConnectionThread just before it opens connectCondition and read by the
	 * waiting open once the block returns; each open sets it false before starting the thread, so
	 * a value left by an earlier open cannot be taken as success.
	 */
	private boolean setupSucceeded = false;
	/**
	 * Opened by SetupConnectionThread when it finishes, with or without a link; the open blocks on
	 * it for up to 60 s and closes it straight after, so the next open starts with a closed
	 * condition.
	 */
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	/**
	 * Static and created once. The disconnect receiver opens it when ACL_DISCONNECTED arrives
	 * while abortFlag is set, and the close paths block on it for 3000 ms, or 500 ms when
	 * closeNoWaitAclDisconnect is set, before tearing down receivers, then close it again for the
	 * next close.
	 */
	private static ConditionVariable aclDisconnectSignal = new ConditionVariable();
	/**
	 * Milliseconds before the reply timer posts a timeout; exchangeData stores the caller's value
	 * here, and resetToClosed and resetExchangeState restore 5000.
	 */
	private long exchangeTimeout = 5000;
	/**
	 * The caller's CommunicationCallBack. Callback-taking opens and exchangeData(data, timeout,
	 * cb) replace it, while CtrlThread, CallbackThread and cancelExchange read it only when they
	 * fire, so they always use the latest one.
	 */
	private CommunicationCallBack callback = null;
	/**
	 * Static and always assigned together with appContext2; some methods register receivers on one
	 * and others on the other, which stays consistent only because both fields always hold the
	 * same Context.
	 */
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
	 * Service UUID passed both to the reflective insecure-socket call and to
	 * createRfcommSocketToServiceRecord when building sockets for methods 1 and 3.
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
	/**
	 * Static because mDisconnectReceiver is static and registered at most once across opens; opens
	 * register it only while this is false, and the close paths and failed opens unregister it and
	 * clear the flag.
	 */
	private static boolean connectReceiverRegistered = false;
	private static boolean pairReceiverRegistered = false;

	private String pin = "0000";
	/**
	 * Set by mPairingReceiver when a pairing request for the tracked device arrives and reset by
	 * each open. After the bonding wait the opens read true as a pairing that was attempted and
	 * did not bond, and SetupConnectionThread stops its fallback attempts while it is true.
	 */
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
	/**
	 * Created by the download methods on the connected socket and released after the download;
	 * ExchangeThread forwards received bytes to its unpack handler while downloading is true
	 * instead of to the control thread.
	 */
	private BluetoothDownloader downloader = null;
	private DownloadCallback downloadCallback = null;
	private boolean downloadMode = false;
	/**
	 * Test statics filled by setTestBluetoothParameter. SetupConnectionThread's constructor copies
	 * them into needPair, rfCommMethod and sleepTime when testMode is on, then clears testMode and
	 * writes the triple it chose back into them.
	 */
	private static boolean testMode = false;
	private static short testRfCommMethod = -1;
	private static short testNeedPair = -1;
	private static short testSleepTime = -1;
	private static boolean noDelay = false;
	private static int deviceMode = 0;
	/**
	 * Link state, read by CtrlThread to decide what a message means and written by the opens,
	 * exchangeData, resetExchangeState, resetToClosed and ExchangeThread. It is a plain int with
	 * no lock of its own; most of its writers hold openLock while changing it.
	 */
	private int connectState;

	/**
	 * searchState takes NOTSTART and START: START is set by the DISCOVERY_STARTED broadcast and
	 * gates the receiver's handling of found devices and of DISCOVERY_FINISHED.
	 */
	private enum OpenState {
		NOTSTART, START, FINISHED
	};

	private OpenState openState = OpenState.NOTSTART;
	private static final int MSG_ADAPTER_INIT = 1;

	/**
	 * 设置Context
	 * 
	 * @param context
	 *            上下文对象
	 */
	private void setContext(Context context) {
		// Sets both static context fields together. A receiver registered under the old context
		// has to be unregistered before this runs, as getInstance does for the disconnect
		// receiver, because Android unregisters a receiver only through the context that
		// registered it.
		appContext = appContext2 = context;
	}

	/**
	 * 获得当前Context
	 * 
	 * @return BluetoothCommManager当前Context
	 */
	private Context getContext() {
		return appContext;
	}

	/**
	 * Runs once, from getInstance. It builds the locks and conditions, loads the built-in
	 * parameter table into commParam and obtains the default adapter. On a thread other than the
	 * main one, it posts MSG_ADAPTER_INIT to a main-looper handler and waits on adapterLock until
	 * that handler has assigned the three adapter fields and called notify.
	 */
	private BluetoothCommManager(Context context) {

		Log.w(TAG, "BluetoothManager_raw version=" + VERSION);
		appContext = appContext2 = context;
		openLock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		connectCondition = new ConditionVariable();
		cancelWait = new ConditionVariable();
		adapterEnabled = false;
		opened = false;
		scanning = false;
		receiveBuffer.clear();
		sendBuffer.clear();

		// Loads the built-in per-phone parameter table packaged under PARAMS_FILE;
		// SetupConnectionThread falls back to it whenever no saved parameter file exists in the
		// app's files directory.
		ParamLoader<BluetoothCommParam> paramLoader = new ParamLoader<BluetoothCommParam>(
				BLUETOOTH_SERVICE_NAME);
		commParam = (BluetoothCommParam) paramLoader.load(PARAMS_FILE);
		BluetoothLogger.warn(TAG,"phone model="+Build.MODEL+",rfCommMethod="+commParam.XCP_getRfCommMethod()+",SleepTime="+commParam.XCP_getSleepTime()+",needPair="+commParam.XCP_getNeedPair());

		sendReady = new ConditionVariable();
		// The adapter is fetched on the main thread in both branches. When the constructor already
		// runs there it calls getDefaultAdapter directly, because posting to the main looper and
		// then waiting on this same thread would block forever.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			btAdapter = defaultAdapter = mDefaultAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			// 在主线程获取适配器并等待其完成
			synchronized (adapterLock) {
				// The message is posted while holding adapterLock, and the main-thread handler
				// also synchronizes on adapterLock, so its notify cannot run until wait below has
				// released the monitor; the wakeup therefore cannot be missed.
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

	/**
	 * btAdapter, defaultAdapter and mDefaultAdapter always receive the same adapter in one
	 * statement; different methods read different names, so any new assignment must keep setting
	 * all three.
	 */
	private BluetoothAdapter btAdapter = null;
	/**
	 * Bound to the main looper so it works whichever thread calls getInstance; field initialisers
	 * run before the constructor body, so the handler exists when the constructor posts to it.
	 */
	private AdapterHandler adapterInitHandler = new AdapterHandler(Looper
			.getMainLooper());
	private Object adapterLock = new Object();

	private class AdapterHandler extends Handler {

		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread and holds adapterLock while assigning, so the waiting
			// constructor resumes only after all three adapter fields are set.
			synchronized (adapterLock) {
				if (msg.what == MSG_ADAPTER_INIT) {
					btAdapter = defaultAdapter = mDefaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}

	}

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * 1 while a device is open, else 0 (also before getInstance).
	 */
	public static int getLibStatus() {
		return (instance != null && instance.isConnected()) ? 1 : 0;
	}

	/**
	 * The link state set by the open and exchange code (0 closed, 1 opening, 2 open, 3 sending,
	 * 4 receiving); 0 before getInstance.
	 */
	public static int getLibState() {
		return instance == null ? 0 : instance.getCurrentState();
	}

	/**
	 * 获得BluetoothCommManager对象
	 * 
	 * @param context
	 *            应用上下文对象Context
	 * @return BluetoothCommManager对象
	 */
	public synchronized static BluetoothCommManager getInstance(Context context) {
		// Synchronized on the class, so only one instance is ever built. On a later call with a
		// different Context, the static disconnect receiver is unregistered from the old context
		// before the context is swapped; the flag is cleared, so the next open registers the
		// receiver again on the new context.
		BluetoothLogger.warn(TAG,
				"getInstance(Context ctx) begin!Context=" + context);
		Log.w(TAG, "BluetoothManager_raw version=" + VERSION);
		if (instance == null) {
			BluetoothLogger.warn(TAG,
					"mBtCommManager == null, creat a new mBtCommManager!");
			instance = new BluetoothCommManager(context);
		} else {
			// Contexts are compared by reference, so passing a different Context object, even one
			// of the same application, triggers the refresh.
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

	public static BluetoothCommManager getExistingInstance() {
		// Returns the shared instance or null and never creates one; callers that need the adapter
		// fields set must have called getInstance at least once.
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
	 * Maps a parameter number to a needPair, rfCommMethod and sleepTime triple held in statics.
	 * Numbers 1 to 12 cover every combination: method 3 for 1-4, method 1 for 5-8 and method 2 for
	 * 9-12, and within each group needPair runs 0,0,1,1 and sleep 3000,1000,3000,1000. For example
	 * 6 gives needPair 0, method 1, 1000 ms. With enable false only testMode is cleared and the
	 * triple is left as it was.
	 */
	public static void setTestBluetoothParameter(boolean enable, short para) {
		BluetoothLogger.warn(TAG, "setTestBluetoothParameter:testMode="
				+ enable + ",para=" + para);
		// testMode is set first and cleared by the switch for numbers that select no triple, so it
		// ends true only for 1 to 12.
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
				// 13 sets noDelay and turns test mode off without changing the triple, so the
				// setup thread uses the saved or built-in settings.
				noDelay = true;
				BluetoothLogger.warn(TAG,
						"setTestBluetoothParameter--user set no delay");
				break;
			}
			default:
				testMode = false;
				break;
			}
			// The values logged are whatever the statics hold, which for 0, 13 or an unknown
			// number is the previous selection or the triple the last setup thread wrote back.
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

	/**
	 * Working triple for one open. SetupConnectionThread's constructor fills these from the saved
	 * file, the built-in table or the test values, and the opens read needPair right after
	 * constructing the thread to decide whether to bond first. The thread updates them again after
	 * a successful connect, before saving them.
	 */
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;
	/**
	 * -1 after each open's reset. Set to 0 when a bonding wait ends without a bond and the open
	 * connects anyway; SetupConnectionThread then saves needPair 0, so the next open on this phone
	 * skips bonding.
	 */
	private short pairResult = -1;

	private SetupConnectionThread setupThread;
	private ExchangeThread callbackTask;
	private CtrlThread ctrlThread = null;
	/**
	 * Static handler of the current CtrlThread's looper, assigned inside that thread after
	 * Looper.prepare. Timers, receivers and ExchangeThread post to it and all check for null,
	 * because it is null before the first successful open and after every close.
	 */
	private static Handler ctrlHandler = null;
	private CallbackThread unpackThread = null;
	private Handler callbackHandler = null;
	/**
	 * Opened by the helper thread once cancelConnect returns, so a failed open waits at most 10 s
	 * for the cancel; it is closed after each wait to re-arm it.
	 */
	private ConditionVariable cancelWait = null;
	/**
	 * Built-in parameter table loaded in the constructor; the setup thread falls back to it when
	 * no saved file exists, and the fallback connects copy its sleep time into the triple they
	 * save.
	 */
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
		// Static and one-shot: it affects only the next close, which then waits 500 ms instead of
		// 3000 ms for the ACL disconnect broadcast and skips the extra 1 s pause, and the close
		// resets it to false. The download methods set it just before their closeResource.
		BluetoothLogger.warn(TAG,
				"setCloseNoWaitAclDisconnectBroadcast--enable=" + flag);
		closeNoWaitAclDisconnect = flag;
	}

	private int getCurrentState() {
		return connectState;
	}

	private void setCurrentState(int state) {
		this.connectState = state;
	}

	private SearchCompleteHandler searchHandler = new SearchCompleteHandler(
			Looper.getMainLooper());
	private Object discoverLock = new Object();

	private class SearchCompleteHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if (msg.what == MSG_DISCOVER_COMPLETE && searchListener != null) {
					BluetoothLogger.warn(TAG,
							"complete search because stopDiscovery or timeout");
					// Both stopDiscovery and the timeout may post this message. The flag makes
					// discoverComplete() fire only once per search, and discoverLock guards the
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
		// Returns a DeviceInfo for each bonded device; returns null when there is no context, when
		// the adapter cannot be switched on within 10 s, or when the platform returns a null set.
		// Being synchronized, it also waits for any open, search call or close that holds the
		// instance monitor.
		BluetoothLogger.warn(TAG, "getBondedDevices() begin!");

		if (appContext == null) {
			BluetoothLogger.warn(TAG, "ctx==null");
			return null;
		} else {
			if (!btAdapter.isEnabled()) { // 判断当前蓝牙是否已经开启

				BluetoothLogger.error(TAG,
						"Bluetooth is not open,opening now!");
				// A temporary HandlerThread receives ACTION_STATE_CHANGED so the STATE_ON callback
				// can open enableCondition while this thread blocks; had the receiver been left on
				// the main thread, a call made from the main thread would wait out the full
				// timeout.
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
				// Cleared before enable so that only the STATE_ON delivered after this request can
				// make the check below pass.
				adapterEnabled = false;
				// enable returns false when the request cannot be started; the receiver is then
				// removed and the thread quit so nothing is left registered.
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
					// Returns after STATE_ON or after 10000 ms; close re-arms the condition for
					// the next caller. The block result is not used: the flag the receiver sets
					// decides the outcome below.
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
					// Without STATE_ON within the wait the adapter is taken as still off and null
					// is returned.
					if (!adapterEnabled) {
						return null;
					}
				}
			}

		}
		ArrayList<DeviceInfo> devList = new ArrayList<DeviceInfo>();
		// Each bonded device becomes a DeviceInfo marked paired on the BLUETOOTH channel, in the
		// platform set's iteration order.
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
	} // for BLE test

	private BluetoothAdapter defaultAdapter = null; // discovery is complete,to
												// prevent calling
												// "discoverComplete"
												// more than one times
	private Set<BluetoothDevice> bondedDevices=null;
	/**
	 * NOTSTART until the DISCOVERY_STARTED broadcast sets START; stopSearch, DISCOVERY_FINISHED
	 * and a new startSearch reset it.
	 */
	private OpenState searchState = OpenState.NOTSTART;

	/**
	 * Main-looper handler to which stopSearch posts message 1; it reports discoverComplete at most
	 * once per search through the discoveryComplete flag.
	 */
	private DiscoveryHandler discoverCompleteHandler = new DiscoveryHandler(
			Looper.getMainLooper());

	/**
	 * Single scan timer; startSearch replaces it, and every open and close cancels it so
	 * ScanTimeoutTask does not run stopSearch after the search has been ended another way.
	 */
	private Timer scanTimeoutTimer = null;
	
	/**
	 * Starts classic discovery and reports devices to dsl through deviceReceiver. Returns 0 when
	 * discovery started, -4 for a null context or listener, -1 when no default adapter was
	 * obtained, -2 when the adapter could not be switched on and -3 when registering the receiver
	 * or starting discovery fails. searchTime below 2000 ms is raised to 2000, and ScanTimeoutTask
	 * calls stopSearch when it runs out.
	 */
	public synchronized int startSearch(DeviceSearchListener dsl,
			long searchTime, Context ctx)
	{
		Log.d("BluetoothCommManager_raw", "startDiscovery() begin");
		
		if(ctx==null||dsl==null)
		{
			Log.e("BluetoothCommManager_raw", "startDiscovery--ctx==null||dsl==null");
			return -4;
		}
				
		// A search still marked as running from an earlier call has its receiver removed first,
		// while appContext still refers to the context it was registered on.
		if (this.searchState != OpenState.NOTSTART) {
			this.searchState = OpenState.NOTSTART;
			if(this.appContext == null){
				BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery()-"
						+ "1-sSearchDeviceContext==null");
			} else {
				try {
					this.appContext.unregisterReceiver(deviceReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--2--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--2--");
				}
			}
		}
		
		// The search context replaces the shared context for every later receiver call, opens
		// included.
		this.appContext = appContext2 = ctx;
		
		this.searchListener = dsl;
		// Name-to-address map used by deviceReceiver to report each name once; a new map per
		// search lets devices seen in an earlier search be reported again.
		this.extraParams = new HashMap<String, String>();
		// Reset so this search's completion can be reported once, whether it comes from
		// DISCOVERY_FINISHED or from stopSearch.
		this.discoveryComplete = false;

		// getDefaultAdapter returns null on hardware without Bluetooth, so defaultAdapter stays
		// null and the search is refused.
		if (defaultAdapter == null)
		{
			return -1;
		}
		
		// Snapshot of bonded devices taken once per search; the receiver compares each found
		// device against it to set the paired flag.
		bondedDevices = defaultAdapter.getBondedDevices();
		for (BluetoothDevice device : bondedDevices)
		{
			BluetoothLogger.warn("BluetoothCommManager_raw", "bondedDevice:name=" + device.getName()
					+ ",address=" + device.getAddress());
		}


		// Same enable-and-wait sequence as getBondedDevices, with the state receiver on its own
		// HandlerThread so this thread can block for up to 10 s.
		if (!defaultAdapter.isEnabled())
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
			HandlerThread handlerThread = new HandlerThread(
					"BluetoothOPThread");
			handlerThread.start();
			Handler handler = new Handler(handlerThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {					
				this.appContext.registerReceiver(
						mAdapterStateReceiver, new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED),
								null, handler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery-IllegalStateException--4-1-");

				handlerThread.quit();

				return -3;
			} catch (Exception e) {
				BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--1--");				
				handlerThread.quit();
				return -3;
			}

			adapterEnabled = false;
			boolean adapterOP=defaultAdapter.enable();
			
			if (!adapterOP)
			{
				BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is opening failed !");
				try {
					this.appContext.unregisterReceiver(mAdapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--3--");
				}

				handlerThread.quit();

				return -2;
			}

			// wait up to 10 seconds for the adapter to report STATE_ON
			enableCondition.block(10 * 1000);
			enableCondition.close();

			handlerThread.quit();

			try {
				this.appContext.unregisterReceiver(mAdapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--4--");
			}

			if (!adapterEnabled)
			{
				return -2;
			}
		}	

		// A discovery already running is cancelled so that startDiscovery below begins a fresh one
		// with this search's receiver.
		if (defaultAdapter.isDiscovering())
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery()--is discovering, "
						+ "cancelDisCovery");
			defaultAdapter.cancelDiscovery();
		}

		// The receiver is removed before being registered again, so the three registrations below
		// do not stack on top of one left from an earlier search; the not-registered exception is
		// expected here.
		try {
			this.appContext.unregisterReceiver(deviceReceiver);
		} catch (IllegalArgumentException e) {
			 BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--3--");
		} catch (Exception e) {
			BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--5--");
		}
		
		
		try {
			// Three registrations of the same receiver, one filter each. Found devices and
			// DISCOVERY_FINISHED are ignored until DISCOVERY_STARTED has set searchState to START.
			this.appContext.registerReceiver(deviceReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			this.appContext.registerReceiver(deviceReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			this.appContext.registerReceiver(deviceReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED));		
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery-IllegalStateException--4-2-");	
			return -3;
		} catch (Exception e) {
			 BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--2--");
			 return -3;
		}

		try
		{
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		BluetoothLogger.warn("BluetoothCommManager_raw", "Scanning timeout=" + searchTime);

		// Example: a searchTime of 500 is raised to 2000 ms, while 8000 is kept as it is.
		if (searchTime < 2000)
		{
			searchTime = 2000;
		}
		

		// Only one scan timer exists at a time; an earlier one is cancelled so it cannot stop this
		// search.
		if (scanTimeoutTimer != null)
		{
			BluetoothLogger.warn("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--1");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// The timer is scheduled before startDiscovery is called, so the search time counts from
		// here.
		scanTimeoutTimer = new Timer();
		ScanTimeoutTask stt = new ScanTimeoutTask();
		scanTimeoutTimer.schedule(stt, searchTime);

		// When the adapter refuses to start discovery the receiver is removed and -3 returned.
		if (!defaultAdapter.startDiscovery())
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "mBluetoothAdapter.startDiscovery() failed");
			
			if(this.appContext == null){
				BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery()-2-sSearchDeviceContext==null");
			} else {
				try {
					this.appContext.unregisterReceiver(deviceReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--4--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--6--");
				}
			}

			return -3;
		}

		return 0;
	}

	/**
	 * Registered without a handler, so it runs on the main thread. A found device is reported once
	 * per name while searchState is START; on API 18 and later, devices typed unknown, classic or
	 * dual-mode are reported, and LE-only devices only in test mode, with a suffix added to the
	 * name so they key separately. DISCOVERY_FINISHED reports completion once and unregisters the
	 * receiver.
	 */
	private final BroadcastReceiver deviceReceiver = new BroadcastReceiver()
	{
	
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// FOUND is handled only while searchState is START, that is after DISCOVERY_STARTED
			// and before stopSearch or DISCOVERY_FINISHED reset it.
			if (searchState==OpenState.START
					&& BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothLogger.warn("BluetoothCommManager_raw", "find Device:" + device.getName()
						+ ",address:" + device.getAddress());

				// BluetoothDevice.getType exists from API level 18, so older levels take the
				// branch below that treats every found device as classic.
				if (Build.VERSION.SDK_INT >= 18) 
				{
					BluetoothLogger.warn("BluetoothCommManager_raw", " api level>=18,level=:"
							+ Build.VERSION.SDK_INT);
					
					int deviceType = device.getType();
	                BluetoothLogger.warn("BluetoothCommManager_raw", " device type:"
							+ deviceType);
					
					if (deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN
							|| deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC
							|| deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) // unknown, classic or dual-mode
					{
						// Duplicates are detected by name, so two devices that share a name are
						// reported once and the second is only logged as a repeat.
						if (!extraParams.containsKey(device.getName())) 
						{
							if (searchListener != null)
							{
								DeviceInfo info = new DeviceInfo();
								info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
								info.setName(device.getName());
								info.setIdentifier(device.getAddress());
								
								// When no bonded snapshot exists the paired flag is left at the
								// DeviceInfo default.
								if(bondedDevices!=null)
								{
								
									if(bondedDevices.contains(device))
									{
										info.setBtPairedStatus(true);
										BluetoothLogger.debug("BluetoothCommManager_raw", "this device paired");
									}
									
									else
									{
										info.setBtPairedStatus(false);											
										BluetoothLogger.debug("BluetoothCommManager_raw", "this device not paired");
									}
								}
								else
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "bondedDevices=null");
								}
								
								
								// The listener runs on the main thread, and the name is recorded
								// only after it returns.
								searchListener.discoverOneDevice(info);
								extraParams.put(device.getName(),
										device.getAddress());
							}
						}
						else
						{
							BluetoothLogger.error("BluetoothCommManager_raw", "Repeat find Device:"
									+ device.getName());
						}
					}
					else 
					{
						BluetoothLogger.warn("BluetoothCommManager_raw", "isTestMode="+testMode);
						// LE-only devices are passed on only in test mode; otherwise they are
						// dropped after this log line.
						if (testMode) // for BLE4.0_test
						{
							// LE-only devices are reported with "-LE-4.0" behind the device name
							String dName = ""+ "";
							
							// Appending to a string turns a null device name into the text null
							// instead of throwing.
							dName =dName+ device.getName();

							{
								dName =dName+"-LE-4.0";
								BluetoothLogger.warn("BluetoothCommManager_raw", "find Device:" + dName
										+ ",address:" + device.getAddress());

								if (!extraParams.containsKey(dName)) 
								{
									if (searchListener != null)
									{
										DeviceInfo info = new DeviceInfo();
										info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
										info.setName(dName);
										info.setIdentifier(device.getAddress());
										
										if(bondedDevices!=null)
										{
										
											if(bondedDevices.contains(device))
											{
												info.setBtPairedStatus(true);
												BluetoothLogger.debug("BluetoothCommManager_raw", "this device paired");
											}
											
											else
											{
												info.setBtPairedStatus(false);											
												BluetoothLogger.debug("BluetoothCommManager_raw", "this device not paired");
											}
										}
										else
										{
											BluetoothLogger.debug("BluetoothCommManager_raw", "bondedDevices=null");
										}
										
										searchListener.discoverOneDevice(info);
										extraParams.put(dName,
												device.getAddress());
									}
								}
								else
								{
									BluetoothLogger.error("BluetoothCommManager_raw", "Repeat find Device:"
											+ dName);
								}
							}
							
						}
					}
				}
				else{
					BluetoothLogger.warn("BluetoothCommManager_raw", " api level<18,level=:"
							+ Build.VERSION.SDK_INT);
					if (!extraParams.containsKey(device.getName())) {
						if (searchListener != null) {
							DeviceInfo info = new DeviceInfo();
							info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
							info.setName(device.getName());
							info.setIdentifier(device.getAddress());

							if (bondedDevices != null) {

								if (bondedDevices.contains(device)) {
									info.setBtPairedStatus(true);
									BluetoothLogger.debug("BluetoothCommManager_raw",
											"this device paired");
								}

								else {
									info.setBtPairedStatus(false);
									BluetoothLogger.debug("BluetoothCommManager_raw",
											"this device not paired");
								}
							} else {
								BluetoothLogger.debug("BluetoothCommManager_raw",
										"bondedDevices=null");
							}

							searchListener.discoverOneDevice(info);
							extraParams.put(device.getName(),
									device.getAddress());
						}
					} else {
						BluetoothLogger.error("BluetoothCommManager_raw",
								"Repeat find Device:" + device.getName());
					}
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action))
			{
				BluetoothLogger.error("BluetoothCommManager_raw", "start search!");
				// START is set whatever state was held before, so a discovery started by anyone
				// while this receiver is registered enables reporting.
				searchState = OpenState.START;
			}
			else if (searchState==OpenState.START
					&& BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action))
			{
				BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
				searchState = OpenState.NOTSTART;
				// The flag shares the once-per-search rule with the main-looper handlers, so a
				// stopSearch message handled later adds no second discoverComplete.
				if (searchListener != null && !discoveryComplete)
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "complete search!");
					searchListener.discoverComplete();
					discoveryComplete = true;
				}

				// The receiver removes itself once discovery finishes, so later discoveries by
				// other code reach no listener.
				if(appContext == null){
					 BluetoothLogger.error("BluetoothCommManager_raw", "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				} else {
				
				try {
					appContext.unregisterReceiver(deviceReceiver);
				} catch (IllegalArgumentException e) {
					 BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--6--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--8--");
				}
				}
			}
		}
	};

	/**
	 * Cancels discovery and unregisters the receiver only while a search is in progress, then
	 * always posts message 1 to the main-looper handler, which calls discoverComplete unless
	 * discoveryComplete is already true. The opens set discoveryComplete to true before ending
	 * searches, so a completion message handled afterwards does not reach the listener.
	 */
	public synchronized void stopSearch()
	{
		BluetoothLogger.warn("BluetoothCommManager_raw", "stopDiscovery()--begin--");

		BluetoothLogger.warn("BluetoothCommManager_raw", "sSearchState="+searchState);
		if (this.searchState != OpenState.NOTSTART) {
			
			if (defaultAdapter != null && defaultAdapter.isDiscovering()) {
				BluetoothLogger.error("BluetoothCommManager_raw", "stopDiscovery()--is discovering," +
						" cancelDisCovery");
				defaultAdapter.cancelDiscovery();
			}
			
			// State is reset before the receiver is removed, so a FOUND broadcast still queued is
			// ignored if it runs first.
			this.searchState = OpenState.NOTSTART;
			if(this.appContext == null){
				BluetoothLogger.error("BluetoothCommManager_raw", "stopDiscovery()--sSearchDeviceContext==null");
			} else {
				try {
					this.appContext.unregisterReceiver(deviceReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--5--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--7--");
				}
			}
		}

		// Posted even when no search was in progress; the handler checks the listener and the
		// once-only flag itself.
		discoverCompleteHandler.obtainMessage(1).sendToTarget();
	}

	private String pinCode = "0000";
	private boolean needSetpin = false;
	private boolean connected = false;
	/**
	 * Static; set by the close paths and cleared by most opens. The disconnect receiver opens
	 * aclDisconnectSignal only while it is true, so a disconnect during normal use does not
	 * pre-open the close wait.
	 */
	private static boolean abortFlag = false;
	private BluetoothDevice remoteDevice = null;
	/**
	 * Static device that both receivers compare each broadcast against; set by the opens and
	 * cleared by the close paths.
	 */
	private static BluetoothDevice currentDevice = null;

	/**
	 * Number of createBond retries made by the BOND_NONE branch of mPairingReceiver; capped at 6,
	 * reset per open and read by the opens after the bonding wait.
	 */
	private int bondAttempts = 0;
	/**
	 * Set by breakOpenProcess. The pairing receiver, the setup thread and the opens check it at
	 * fixed points, so an open ends at the next check rather than at once.
	 */
	private boolean userBreak = false;

	/**
	 * Only STATE_ON matters: adapterEnabled is set before enableCondition opens, so the waiting
	 * thread sees true once it wakes. The other states are only logged.
	 */
	private final BroadcastReceiver mAdapterStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_ON");
					adapterEnabled = true;
					enableCondition.open();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_TURNING_ON");
					break;
				}
			}
		}
	};

	/**
	 * Static receiver for the tracked device. The opens register it only for ACL_DISCONNECTED, on
	 * which it posts code 20 to the control thread, which reports the disconnect and calls
	 * closeResource; during a close (abortFlag set) it also opens aclDisconnectSignal so the close
	 * stops waiting early. A CONNECTION_STATE_CHANGED broadcast with STATE_DISCONNECTED posts the
	 * same code.
	 */
	private static BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothLogger.error("BluetoothCommManager_raw", "receive disconnect state change broadcast:" + intent.getAction());

			BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

			if (btDevice == null) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "device is null");
				return;
			}
			BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothDevice=" + btDevice);
			BluetoothLogger.error("BluetoothCommManager_raw", "btDeviceCmp=" + currentDevice);
			// Broadcasts for any other remote device are ignored, so another link dropping does
			// not close this one.
			if (!currentDevice.equals(btDevice)) {
				BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothDevice is not equal last,exit");
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager_raw", "BluetoothDevice equal last,coutinue...");

			if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);

				BluetoothLogger.warn("BluetoothCommManager_raw", "ACTION_CONNECTION_STATE_CHANGED state =" + state);

				switch (state) {
				case BluetoothAdapter.STATE_CONNECTING:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_CONNECTING");
					break;

				case BluetoothAdapter.STATE_CONNECTED:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_CONNECTED");
					break;

				case BluetoothAdapter.STATE_DISCONNECTING:
					BluetoothLogger.error("BluetoothCommManager_raw", "STATE_DISCONNECTING");
					break;

				case BluetoothAdapter.STATE_DISCONNECTED:
					BluetoothLogger.error("BluetoothCommManager_raw", "disconnect state change--STATE_DISCONNECTED");
					if (ctrlHandler != null) {
						Message msg = ctrlHandler.obtainMessage();
						msg.arg1 = 20;
						msg.obj = null;
						msg.sendToTarget();
					}
					break;
				}
			}

			if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");

				if (ctrlHandler != null) {
					Message msg = ctrlHandler.obtainMessage();
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
				}

				// Only a close sets abortFlag, so this signal cuts short the close's wait for the
				// disconnect and nothing else.
				if ((abortFlag) && (aclDisconnectSignal != null)) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
					aclDisconnectSignal.open();
				}
			}
		}
	};

	/**
	 * Registered for PAIRING_REQUEST and BOND_STATE_CHANGED on the open's broadcast HandlerThread.
	 * A pairing request for the tracked device sets pairing and, when needSetpin is set by the
	 * setpin opens, is answered with pinCode; when connected is true instead, the PIN is taken
	 * from the device name. Bond changes drive pairCondition: BONDED opens it, and NONE either
	 * retries createBond or opens it.
	 */
	private BroadcastReceiver mPairingReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothLogger.error("BluetoothCommManager_raw", "receive PairingRequest Broadcast:" + intent.getAction());

			BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

			if (btDevice == null) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "device is null");
				return;
			}
			BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothDevice=" + btDevice);
			BluetoothLogger.error("BluetoothCommManager_raw", "btDeviceCmp=" + currentDevice);
			if (!currentDevice.equals(btDevice)) {
				BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothDevice is not equal last,exit");
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager_raw", "BluetoothDevice equal last,coutinue...");

			// Pairing sets this flag before any reply, so the open learns a request came even if
			// answering it fails.
			if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "PairingRequest");
				pairing = true;
				// The variant defaults to BluetoothDevice.ERROR when the extra is missing, which
				// falls to the last branch and is only logged.
				int pairType = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", BluetoothDevice.ERROR);
				BluetoothLogger.warn("BluetoothCommManager_raw", "Pair type=" + pairType);
				try {

					// Variants 0 and 1 get the PIN as a pin code or passkey, 2 and 3 are
					// confirmed, 4 gets no reply and 5 passes the PIN to setOutOfBandData; the
					// calls go through BluetoothReflector and a false result is only logged.
					if (needSetpin) {
						String newPin = pinCode;
						BluetoothLogger.warn("BluetoothCommManager_raw", "needSetpin=true--user ready setpin");

						if (pairType == 0) {
							if (!BluetoothReflector.setPinCode(btDevice.getClass(), btDevice, newPin))
								BluetoothLogger.error("BluetoothCommManager_raw", "setPin fail");

						} else if (pairType == 1) {
							if (!BluetoothReflector.setPasskey(btDevice.getClass(), btDevice, newPin)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPasskey fail");
							}
						} else if (pairType == 2) {
							if (!BluetoothReflector.confirmPairing(btDevice.getClass(), btDevice, true)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPairingConfirmation fail");
							}
						} else if (pairType == 3) {
							if (!BluetoothReflector.confirmPairing(btDevice.getClass(), btDevice, true)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPairingConfirmation fail");
							}
						} else if (pairType == 4) {
							// nothing to do for this pairing variant
						} else if (pairType == 5) {
							if (!BluetoothReflector.setOutOfBandData(btDevice.getClass(), btDevice, newPin)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setRemoteOutOfBandData fail");
							}
						} else {
							BluetoothLogger.error("BluetoothCommManager_raw", "Incorrect pairing type received");
						}
					} else if (connected) {
						// default PIN: the last four characters of the device name
						String newPin = btDevice.getName().substring(btDevice.getName().length() - 4);
						BluetoothLogger.warn("BluetoothCommManager_raw", "defaultNeedSetpin=true--ready setpin");

						// Example: a device name ending in 1234 gives the PIN 1234; a name shorter
						// than four characters makes substring throw, and the catch below only
						// logs it.
						if (pairType == 0) {
							if (!BluetoothReflector.setPinCode(btDevice.getClass(), btDevice, newPin))
								BluetoothLogger.error("BluetoothCommManager_raw", "setPin fail");

						} else if (pairType == 1) {
							if (!BluetoothReflector.setPasskey(btDevice.getClass(), btDevice, newPin)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPasskey fail");
							}
						} else if (pairType == 2) {
							if (!BluetoothReflector.confirmPairing(btDevice.getClass(), btDevice, true)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPairingConfirmation fail");
							}
						} else if (pairType == 3) {
							if (!BluetoothReflector.confirmPairing(btDevice.getClass(), btDevice, true)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setPairingConfirmation fail");
							}
						} else if (pairType == 4) {
							// nothing to do for this pairing variant
						} else if (pairType == 5) {
							if (!BluetoothReflector.setOutOfBandData(btDevice.getClass(), btDevice, newPin)) {
								BluetoothLogger.error("BluetoothCommManager_raw", "setRemoteOutOfBandData fail");
							}
						} else {
							BluetoothLogger.error("BluetoothCommManager_raw", "Incorrect pairing type received");
						}
					} else {
						BluetoothLogger.warn("BluetoothCommManager_raw", "defaultNeedSetpin=false--not setpin");
					}

				} catch (Exception e) {
					// Any exception while answering leaves the request unanswered; the bond
					// outcome still arrives as a later BOND_STATE_CHANGED broadcast.
					BluetoothLogger.warn("BluetoothCommManager_raw", "PAIRING failed");
					e.printStackTrace();
				}

			} else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				// getBondState is read when the broadcast is handled, not taken from the intent's
				// state extra, so it reflects the device's state at that moment.
				BluetoothLogger.warn("BluetoothCommManager_raw", "ACTION_BOND_STATE_CHANGED--device.getBondState()=" + btDevice.getBondState());

				switch (btDevice.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded");

					// After breakOpenProcess the waiting open is released at once instead of
					// retrying the bond.
					if (userBreak) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--isBreakOpenProcess=" + userBreak);
						if (pairCondition != null) {
							pairCondition.open();
							BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
						}

						return;
					}

					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--isBreakOpenProcess=" + userBreak);

					try {
						// The one-second pause runs on the broadcast HandlerThread, so the open
						// thread keeps waiting on pairCondition meanwhile.
						Thread.sleep(1000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--pairing=" + pairing);
					// Without a pairing request, bonding is retried: bondAttempts goes 0 to 6 over
					// six retries, each failed retry produces another BOND_NONE broadcast, and the
					// seventh BOND_NONE opens pairCondition. With a request seen, BOND_NONE is
					// taken as a refused or failed pairing and the wait ends at once.
					if (!pairing) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--creatBondCount=" + bondAttempts);

						if (bondAttempts < 6) {
							try {
								BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--createBond again...");
								// The count is raised before the call, so a retry that throws
								// still counts toward the limit of 6.
								bondAttempts += 1;

								if (!BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice))
									BluetoothLogger.error("BluetoothCommManager_raw", "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");

							} catch (Exception e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
							}
						} else if (pairCondition != null) {
							// Retry limit reached: the open stops waiting, sees bondAttempts of 6
							// and decides whether to connect anyway.
							pairCondition.open();
							BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
						}
					} else {
						BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--no bonded--pairing, no createBond again");
						if (pairCondition != null) {
							pairCondition.open();
							BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
						}
					}
					break;

				case BluetoothDevice.BOND_BONDING:
					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_BONDING--is bonding......");
					break;

				case BluetoothDevice.BOND_BONDED:
					BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_BONDED--finish bonding");

					// pairCondition is null outside a bonding wait, so a bond completing after the
					// open stopped waiting opens nothing.
					if (pairCondition != null) {
						pairCondition.open();
						BluetoothLogger.warn("BluetoothCommManager_raw", "BOND_BONDED--mSetupBondCondition.open");
					}
					break;
				}
			}
		}
	};

	public static final int DEFAULT_FLAG = 1;

	private enum TaskState {
		NOTSTART,
		START,
		FINISHED
	}
	/**
	 * HandlerThread on which mPairingReceiver runs; every open creates a new one and quits it once
	 * the connect wait is over, and closes quit any that remain.
	 */
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	/**
	 * Thread for the disconnect receiver used by tryOpenDevice and the four-argument setpin open;
	 * the other opens use connectBroadcastThread, and quitConnectBroadcastThreads quits both.
	 */
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	/**
	 * Static; set true by ExchangeThread only while it is inside a read. The cancel methods then
	 * close the socket without waiting for stateLock, which the reading thread holds, so a blocked
	 * read is broken by the close.
	 */
	private static boolean bondReady = false;
	private boolean connectFailed = false;
	private boolean discoveryCompleted = false;
	private boolean pairRequestReceived = false;
	private static boolean resetFinished = false;
	private int commMode = -1;
	private boolean flagException = false;
	private boolean scanStopped = false;

	/**
	 * Main-looper handler for message 1 from stopSearch; discoverLock guards the once-only flag
	 * against the receiver's own completion report.
	 */
	private class DiscoveryHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// discoverComplete is reported at most once until discoveryComplete is reset.
			synchronized (discoverLock) {
				if (message.what == 1 && searchListener != null) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"complete search because stopDiscovery or timeout");
					// 搜索完成只通知一次
					if (!discoveryComplete) {
						searchListener.discoverComplete();
						discoveryComplete = true;
					}
				}
			}
		}
	}

	private class ReceiveTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Same posting rule as the other timeout tasks, with timeoutLock instead of
			// messageLock; the outcome is CtrlThread receiving arg1 14.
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
		// Open used by calibration and by openDevice(identifier, CommParameter): master-slave
		// mode, no callback, and the parameter number applied through setTestBluetoothParameter so
		// the setup thread uses that triple instead of the saved one. It fails with -2 whenever
		// the bonding wait ends unbonded. openLock is held from here to every return and each
		// return unlocks it by hand, so a new exit must do the same.
		openLock.lock();
		// An open link is kept and 0 returned, whether or not the identifier names the device
		// already open.
		if (opened) {
			openLock.unlock();
			return 0;
		}
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
		BluetoothLogger.warn("BluetoothCommManager_raw", "mac=" + identifiers);
		BluetoothLogger.warn("BluetoothCommManager_raw", "commMode = MODE_MASTERSLAVE");
		// Set before searches are stopped, so the main-looper handler reports no discoverComplete
		// for the search this open ends.
		discoveryComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		commMode = 0;
		flagException = false;
		// A fresh condition is needed because the last bonding wait set the field to null;
		// mPairingReceiver checks it for null before opening it.
		pairCondition = new ConditionVariable();
		// bondAttempts, userBreak, bondReady and pairing are per-open state read by the receivers
		// and the setup thread, so they are cleared before either starts.
		bondAttempts = 0;
		userBreak = false;
		bondReady = false;
		pairing = false;
		// A new lock each open, because every close path sets stateLock to null.
		stateLock = new ReentrantLock();
		resetFinished = false;
		connectFailed = false;
		setupFailed = false;
		pairResult = -1;
		scanStopped = true;
		// Cancelled so a scan timer from an earlier search cannot call stopSearch while this open
		// holds the instance monitor.
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_raw", "tryOpenDevice--cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		synchronized (bufferLock) {
			receiveBuffer.clear();
			sendBuffer.clear();
		}
		// The address must be six colon-separated hex pairs with uppercase letters, for example
		// 00:11:22:AA:BB:CC; a lowercase address fails here and -1 is returned.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"tryOpenDevice--bluetooth device is not legal," + identifiers);
			openLock.unlock();
			return -1;
		}
		bluetoothAdapter = defaultAdapter;
		// getRemoteDevice builds a device object from any valid address whether or not the device
		// is in range; reachability is only learned when connecting.
		remoteDevice = bluetoothAdapter.getRemoteDevice(identifiers);
		// The receivers compare broadcasts against currentDevice; lastDevice keeps the same device
		// after a close clears currentDevice.
		currentDevice = remoteDevice;
		lastDevice = remoteDevice;
		// Same enable-and-wait sequence as the other opens: the state receiver runs on its own
		// HandlerThread so this thread can block on enableCondition for up to 10 s.
		if (!bluetoothAdapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"tryOpenDevice--Bluetooth is not open,opening now!");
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
			// Cleared before enable so only a STATE_ON for this request can make the check after
			// the wait pass.
			adapterEnabled = false;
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
			// close re-arms the condition so the next enable wait blocks again.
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
			// No STATE_ON within 10 s, so the open fails with -2 after releasing openLock.
			if (!adapterEnabled) {
				openLock.unlock();
				return -2;
			}
		}
		if (bluetoothAdapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--is discovering, cancelDisCovery");
			bluetoothAdapter.cancelDiscovery();
		}
		// mPairingReceiver runs on this thread, so its one-second pause and createBond retries
		// block neither this open thread nor the main thread.
		broadcastThread = new HandlerThread("acmeroverbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Integer.MAX_VALUE is the highest priority an IntentFilter takes.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(mPairingReceiver, filter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--IllegalStateException--2-1-");
			// Registration failed: the thread just started is quit so it does not outlive the
			// failed open.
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
		broadcastReady = false;
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"tryOpenDevice----ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		// The disconnect receiver is registered only when the static flag says it is not. The
		// unregister first removes a registration the flag may not reflect, and its not-registered
		// exception is expected.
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
					appContext.unregisterReceiver(mPairingReceiver);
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
					appContext.unregisterReceiver(mPairingReceiver);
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
			// Set only after a successful registration, so the close paths unregister exactly when
			// something is registered.
			connectReceiverRegistered = true;
		}
		// Applies the caller's parameter number as test settings; the setup thread constructed
		// next reads testMode and the triple.
		setTestBluetoothParameter(true, param.bluetoothParamNumber);
		this.setupSucceeded = false;
		// Constructing the thread loads the triple into needPair, rfCommMethod and sleepTime and
		// creates the first socket, so it must come before the needPair check below.
		setupThread = new SetupConnectionThread(remoteDevice);
		BluetoothLogger.warn("BluetoothCommManager_raw", "tryOpenDevice----cancelDiscovery");
		bluetoothAdapter.cancelDiscovery();
		BluetoothLogger.warn("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
		// needPair 0 means the settings say this phone should not bond first, so the setup thread
		// connects straight away.
		if (needPair == 0) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"tryOpenDevice--par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentState(1);
		} else if (remoteDevice.getBondState() == 10) {
			// 未配对，先发起配对
			bondedBefore = false;
			// Reached when the device is not bonded (10 is BluetoothDevice.BOND_NONE).
			// bondedBefore false makes the setup thread wait 3 s instead of 1 s before its first
			// connect when needPair is 1.
			try {
				// When createBond cannot even be started, the open still tries to connect without
				// bonding.
				if (!BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice)) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"tryOpenDevice--ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentState(1);
				} else {
					BluetoothLogger.warn("BluetoothCommManager_raw", "tryOpenDevice----wait pair");
					// Waits up to 40 s for mPairingReceiver to open the condition on BONDED or on
					// the final BOND_NONE; the field is then set to null so later bond broadcasts
					// open nothing.
					pairCondition.block(40000L);
					pairCondition.close();
					pairCondition = null;
					// 12 is BluetoothDevice.BOND_BONDED; any other state after the wait makes this
					// open give up with -2 after removing both receivers.
					if (remoteDevice.getBondState() != 12) {
						broadcastThread.quit();
						try {
							appContext.unregisterReceiver(mPairingReceiver);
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
							// The setup thread was never started on this path; cancelConnect
							// closes the socket its constructor created.
							setupThread.cancelConnect();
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
				// If createBond throws, the open still tries to connect with the thread built
				// above.
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw",
						"tryOpenDevice--Exception e--ClsUtils.createBond fail.");
				if (setupThread == null) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"tryOpenDevice--mSetupConnectionThread=null--1--");
					broadcastThread.quit();
					try {
						appContext.unregisterReceiver(mPairingReceiver);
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
						setupThread.cancelConnect();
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
			// Already bonded: bondedBefore true lets the setup thread wait only 1 s before its
			// first connect when the settings say 1000 ms and needPair 1.
			bondedBefore = true;
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"tryOpenDevice--bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentState(1);
		}
		// Blocks until the setup thread opens connectCondition or 60 s pass; elapsed shows which
		// happened and selects -3 or -2 on failure.
		long startTime = System.currentTimeMillis();
		connectCondition.block(60000L);
		connectCondition.close();
		long elapsed = System.currentTimeMillis() - startTime;
		// The pairing receiver is needed only until the link is up; the disconnect receiver stays
		// registered while the link is open.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(mPairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
		} catch (Exception e) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"tryOpenDevice----unknown Exception catched--15--");
		}
		if (this.setupSucceeded) {
			// The connection came up but breakOpenProcess was called meanwhile, so everything is
			// torn down through releaseResources and -2 returned.
			if (userBreak) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
				releaseResources();
				openLock.unlock();
				return -2;
			}
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--creat CtrlThread");
			// Control thread first, then callback thread; the 50 ms pause gives both loopers time
			// to assign their handlers before opened becomes true.
			ctrlThread = new CtrlThread();
			ctrlThread.start();
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--creat UnpackDataThread");
			unpackThread = new CallbackThread();
			unpackThread.start();
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// opened is set last, so exchangeData cannot see an open link before the threads
			// exist.
			opened = true;
			scanning = false;
			setCurrentState(2);
			BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice--connecting bluetooth success");
			openLock.unlock();
			return 0;
		}
		BluetoothLogger.error("BluetoothCommManager_raw",
				"tryOpenDevice--mSetupConnectionSuccess=" + this.setupSucceeded);
		// Connect failed: the disconnect receiver and its thread are removed because no link
		// remains.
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
		// setupFailed makes a setup thread that is still running return at its next check without
		// opening connectCondition or touching shared fields.
		connectFailed = true;
		setupFailed = true;
		setCurrentState(0);
		if (setupThread != null) {
			// 在单独的线程中取消连接，最多等待10秒
			new Thread() {
				@Override
				public void run() {
					setupThread.cancelConnect();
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
		// Example: a setup thread that never signalled leaves elapsed near 60000, so -3; one that
		// reported failure after 20 s gives -2.
		if (elapsed > 59000L) {
			return -3;
		}
		return -2;
	}

    private static Context appContext2 = null;
    private HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;

    /**
     * Reply timer used by exchangeData; it posts code 14 under timeoutLock and openLock, so it
     * waits while an open or exchange holds openLock.
     */
    private class ConnectTimeoutTask extends TimerTask {
        @Override
        public void run() {
                    notifyTimeout();
        }

        public void notifyTimeout() {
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

    private boolean broadcastReady = false;

    private boolean scanTimedOut = false;
    private boolean aborted = false;

    /**
     * Open with callback and explicit mode, reached from openDevice(identifier, params, cb, mode).
     * It copies the parameter's triple into a new BluetoothCommParam and applies that object's
     * parameter number as test settings. A bonding wait that ends unbonded is tolerated when no
     * pairing request was seen and either the wait timed out or the retries reached 6; in all
     * other unbonded cases the open fails with -2.
     */
    public synchronized int tryOpenDevice4(String address, BluetoothCommParam bcp,
        CommunicationCallBack cb, CommunicationMode mode) {
        openLock.lock();
        if (opened) {
            openLock.unlock();
            return 0;
        }

        BluetoothLogger.warn("BluetoothCommManager_raw",
            "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");

        String mac = address;

        BluetoothLogger.warn("BluetoothCommManager_raw", "mac=" + mac);

        // Modes: duplex stores commMode 1, master-slave 0. Only master-slave exchanges get timeout
        // callbacks from CtrlThread. Any other mode returns -3 before any other state is touched.
        if (mode == CommunicationMode.MODE_DUPLEX) {
            commMode = 1;
            BluetoothLogger.warn("BluetoothCommManager_raw",
                "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");

        } else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
            commMode = 0;
            BluetoothLogger.warn("BluetoothCommManager_raw",
                "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
        } else {
            BluetoothLogger.warn("BluetoothCommManager_raw",
                "tryOpenDevice with callback--CommunicationMode error");
            openLock.unlock();
            return -3;
        }

        discoveryComplete = true;
        CommunicationManagerBase.stopSearchDevices();

        // The callback is stored before any check that can fail, so it replaces the previous one
        // even if this open returns an error.
        callback = cb;

        aborted = false;
        pairCondition = new ConditionVariable();

        bondAttempts = 0;

        userBreak = false;

        bondReady = false;
        pairing = false;
        stateLock = new ReentrantLock();

        // Clears a close's abortFlag so ACL disconnects during this open do not pre-open the close
        // wait.
        abortFlag = false;
        setupFailed = false;

        pairResult = -1;

        scanTimedOut = true;
        if (scanTimeoutTimer != null) {
            BluetoothLogger.warn("BluetoothCommManager_raw",
                "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        synchronized (bufferLock) {
            receiveBuffer.clear();
            sendBuffer.clear();
        }

        // The address must pass checkBluetoothAddress (uppercase, colon separated) or -1 is
        // returned.
        if (BluetoothAdapter.checkBluetoothAddress(mac)) {
            bluetoothAdapter = defaultAdapter;
            remoteDevice = bluetoothAdapter.getRemoteDevice(mac);
            currentDevice = remoteDevice;

        } else {
            BluetoothLogger.error("BluetoothCommManager_raw",
                "tryOpenDevice with callback--bluetooth device is not legal," + mac);
            openLock.unlock();
            return -1;
        }

        // Adapter enable and wait, with receivers registered through appContext2, which always
        // holds the same Context as appContext.
        if (!bluetoothAdapter.isEnabled()) {
            BluetoothLogger.error("BluetoothCommManager_raw",
                "tryOpenDevice with callback--Bluetooth is not open,opening now!");

            HandlerThread mAdapterHandlerThread = new HandlerThread("BluetoothOPThread");
            mAdapterHandlerThread.start();
            Handler mChildHandler = new Handler(mAdapterHandlerThread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                appContext2.registerReceiver(mAdapterStateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, mChildHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalStateException--1-5-");
                mAdapterHandlerThread.quit();
                openLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                mAdapterHandlerThread.quit();
                openLock.unlock();
                return -2;
            }

            adapterEnabled = false;
            if (!bluetoothAdapter.enable()) {
                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--Bluetooth is opening failed !");
                try {
                    appContext2.unregisterReceiver(mAdapterStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.warn("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--unknown Exception catched--41--");
                }
                mAdapterHandlerThread.quit();
                openLock.unlock();
                return -2;
            }

            enableCondition.block(10000L);
            enableCondition.close();
            try {
                appContext2.unregisterReceiver(mAdapterStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--unknown Exception catched--42--");
            }
            mAdapterHandlerThread.quit();
            if (!adapterEnabled) {
                openLock.unlock();
                return -2;
            }
        }

        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLogger.error("BluetoothCommManager_raw",
                "tryOpenDevice with callback--is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }
        {
            // Pairing receiver thread for this open; quit after the connect wait or on any failure
            // below.
            broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
            broadcastThread.start();
            broadcastHandler = new Handler(broadcastThread.getLooper());

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.setPriority(2147483647);
            try {
                appContext2.registerReceiver(mPairingReceiver, intentFilter, null, broadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw", "tryOpenDevice with callback--IllegalStateException--2-5-");
                broadcastThread.quit();
                openLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
                broadcastThread.quit();
                openLock.unlock();
                return -2;
            }

            broadcastReady = false;

            BluetoothLogger.warn("BluetoothCommManager_raw",
                "tryOpenDevice with callback--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
            // Registers the disconnect receiver on connectBroadcastThread only when the static
            // flag says none is registered.
            if (!connectReceiverRegistered) {
                try {
                    appContext2.unregisterReceiver(mDisconnectReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.warn("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--Receiver not registered--8--");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--unknown Exception catched--43--");
                }

                connectBroadcastThread = new HandlerThread(
                    "landibluetoothmangerbroadcastthreadconnect");
                connectBroadcastThread.start();
                connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

                IntentFilter cntpntFilter = new IntentFilter();
                cntpntFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); // 断开中
                cntpntFilter.setPriority(2147483647);
                try {
                    appContext2.registerReceiver(mDisconnectReceiver, cntpntFilter, null,
                        connectBroadcastHandler);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    BluetoothLogger.error("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--IllegalStateException--3-5-");
                    broadcastThread.quit();
                    try {
                        appContext2.unregisterReceiver(mPairingReceiver);
                    } catch (IllegalArgumentException e1) {
                        BluetoothLogger.error("BluetoothCommManager_raw",
                            "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                    } catch (Exception e1) {
                        BluetoothLogger.warn("BluetoothCommManager_raw",
                            "tryOpenDevice with callback--unknown Exception catched--44--");
                    }
                    connectBroadcastThread.quit();
                    openLock.unlock();
                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLogger.error("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
                    broadcastThread.quit();
                    try {
                        appContext2.unregisterReceiver(mPairingReceiver);
                    } catch (IllegalArgumentException e1) {
                        BluetoothLogger.error("BluetoothCommManager_raw",
                            "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                    } catch (Exception e1) {
                        BluetoothLogger.warn("BluetoothCommManager_raw",
                            "tryOpenDevice with callback--unknown Exception catched--44--");
                    }
                    connectBroadcastThread.quit();
                    openLock.unlock();
                    return -2;
                }
                connectReceiverRegistered = true;

            }

            BluetoothLogger.warn("BluetoothCommManager_raw",
                "user indicate para:RfCommMethod="
                    + bcp.XCP_getRfCommMethod()
                    + ",SleepTime=" + bcp.XCP_getSleepTime()
                    + ",NeedPair=" + bcp.XCP_getNeedPair());



            // The parameter is rebuilt from the caller's triple and its parameter number applied;
            // the setup thread constructed below uses it when testMode ends up set.
            BluetoothCommParam param = new BluetoothCommParam(bcp.XCP_getRfCommMethod(),
                bcp.XCP_getSleepTime(), bcp.XCP_getNeedPair());
            setTestBluetoothParameter(true, param.bluetoothParamNumber);



            setupSucceeded = false;

            // Constructing the thread loads needPair, which the branch below reads immediately.
            setupThread = new SetupConnectionThread(remoteDevice);
            BluetoothLogger.warn("BluetoothCommManager_raw",
                "tryOpenDevice with callback----cancelDiscovery");
            bluetoothAdapter.cancelDiscovery();
            BluetoothLogger.warn("BluetoothCommManager_raw",
                "phone model=" + Build.MODEL);

            if (needPair == 0) {
                BluetoothLogger.warn("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--par file indicate this phone can not pair here.");

                setupThread.setDaemon(true);
                setupThread.start();

                setCurrentState(1);
            } else {
                // Not bonded: try createBond and wait for mPairingReceiver to report the outcome.
                if ((remoteDevice.getBondState()) == BluetoothDevice.BOND_NONE) {
                    bondedBefore = false;
                    try {
                        boolean ret = true;
                        ret = BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice);
                        if (!ret) {
                            BluetoothLogger.error("BluetoothCommManager_raw",
                                "tryOpenDevice with callback--ClsUtils.createBond fail.");

                            setupThread.setDaemon(true);
                            setupThread.start();

                            setCurrentState(1);
                        } else {
                            BluetoothLogger.warn("BluetoothCommManager_raw",
                                "tryOpenDevice with callback--wait pair");
                            // ret is true when the receiver opened the condition and false when 40
                            // s passed first.
                            ret = pairCondition.block(40000L);
                            pairCondition.close();
                            pairCondition = null;
                            if ((remoteDevice.getBondState()) == BluetoothDevice.BOND_BONDED) {
                                setupThread.setDaemon(true);
                                setupThread.start();

                                setCurrentState(1);
                            } else {
                                BluetoothLogger.debug("BluetoothCommManager_raw",
                                    "pairing=" + pairing
                                        + ",block ret=" + ret + ",creabBondCount=" + bondAttempts);

                                // Example: no request seen and the 40 s wait timed out gives
                                // pairing false and ret false, so the open connects anyway with
                                // pairResult 0 and the phone is later saved as not needing
                                // bonding.
                                if (!pairing && !ret) {
                                    pairResult = 0;
                                    setupThread.setDaemon(true);
                                    setupThread.start();

                                    setCurrentState(1);
                                } else {
                                    // Reached with a request seen or a signalled wait; only six
                                    // exhausted retries without any request still lead to a
                                    // connect.
                                    if (!pairing && (bondAttempts >= 6)) {
                                        pairResult = 0;
                                        setupThread.setDaemon(true);
                                        setupThread.start();

                                        setCurrentState(1);
                                    } else {

                                        // Pairing was attempted and did not bond, or the wait
                                        // ended before the retry limit: both receivers are removed
                                        // and -2 returned.
                                        broadcastThread.quit();
                                        try {
                                            appContext2.unregisterReceiver(mPairingReceiver);
                                        } catch (IllegalArgumentException e1) {
                                            BluetoothLogger.error("BluetoothCommManager_raw",
                                                "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                                        } catch (Exception e1) {
                                            BluetoothLogger.warn("BluetoothCommManager_raw",
                                                "tryOpenDevice with callback--unknown Exception catched--45--");
                                        }

                                        if (connectBroadcastThread != null) {
                                            connectBroadcastThread.quit();
                                            connectBroadcastThread = null;
                                        } else {
                                            BluetoothLogger.warn("BluetoothCommManager_raw",
                                                "tryOpenDevice with callback--broadcastThreadConnect=null");
                                        }

                                        try {
                                            appContext2.unregisterReceiver(mDisconnectReceiver);
                                            connectReceiverRegistered = false;
                                        } catch (IllegalArgumentException e1) {
                                            BluetoothLogger.warn("BluetoothCommManager_raw",
                                                "tryOpenDevice with callback--Receiver not registered--133--");
                                        } catch (Exception e1) {
                                            BluetoothLogger.warn("BluetoothCommManager_raw",
                                                "tryOpenDevice with callback--unknown Exception catched--46--");
                                        }
                                        setCurrentState(0);
                                        if (setupThread != null) {
                                            setupThread.cancelConnect();
                                            SetupConnectionThread thread_temp = setupThread;
                                            try {
                                                thread_temp.interrupt();
                                            } catch (Exception e1) {
                                                BluetoothLogger.warn("BluetoothCommManager_raw",
                                                    "Exception-1-thread_temp.interrupt Exception:"
                                                        + e1);
                                            }
                                            setupThread = null;
                                        }

                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e1) {
                                            e1.printStackTrace();
                                        }

                                        BluetoothLogger.error("BluetoothCommManager_raw",
                                            "tryOpenDevice with callback--pair timeout or pinCode wrong");

                                        openLock.unlock();
                                        return -2;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BluetoothLogger.error("BluetoothCommManager_raw",
                            "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
                        // On an exception from createBond the thread is started anyway, since it
                        // was constructed above.
                        if (setupThread != null) {
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setCurrentState(1);
                        } else {
                            BluetoothLogger.error("BluetoothCommManager_raw",
                                "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
                            broadcastThread.quit();
                            try {
                                appContext2.unregisterReceiver(mPairingReceiver);
                            } catch (IllegalArgumentException e1) {
                                BluetoothLogger.error("BluetoothCommManager_raw",
                                    "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                            } catch (Exception e1) {
                                BluetoothLogger.warn("BluetoothCommManager_raw",
                                    "tryOpenDevice with callback--unknown Exception catched--45--");
                            }

                            if (connectBroadcastThread != null) {
                                connectBroadcastThread.quit();
                                connectBroadcastThread = null;
                            } else {
                                BluetoothLogger.warn("BluetoothCommManager_raw",
                                    "tryOpenDevice with callback--broadcastThreadConnect=null");
                            }

                            try {
                                appContext2.unregisterReceiver(mDisconnectReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException e1) {
                                BluetoothLogger.warn("BluetoothCommManager_raw",
                                    "tryOpenDevice with callback--Receiver not registered--133--");
                            } catch (Exception e1) {
                                BluetoothLogger.warn("BluetoothCommManager_raw",
                                    "tryOpenDevice with callback--unknown Exception catched--46--");
                            }
                            setCurrentState(0);
                            if (setupThread != null) {
                                setupThread.cancelConnect();
                                SetupConnectionThread thread_temp = setupThread;
                                try {
                                    thread_temp.interrupt();
                                } catch (Exception e1) {
                                    BluetoothLogger.warn("BluetoothCommManager_raw",
                                        "Exception-1-thread_temp.interrupt Exception:"
                                            + e1);
                                }
                                setupThread = null;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            BluetoothLogger.error("BluetoothCommManager_raw",
                                "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");

                            openLock.unlock();
                            return -2;
                        }
                    }
                } else {
                    // Bonded before: connect directly with the shorter first delay.
                    bondedBefore = true;
                    BluetoothLogger.warn("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--bonded last time, connect directly");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setCurrentState(1);
                }
            }

            long start = System.currentTimeMillis();

            // Waits up to 60 s for the setup thread's signal; in measures the wait to tell a
            // timeout from an early failure.
            connectCondition.block(60000L);
            connectCondition.close();
            long in = System.currentTimeMillis() - start;

            broadcastThread.quit();
            try {
                appContext2.unregisterReceiver(mPairingReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--unknown Exception catched--47--");
            }

            if (setupSucceeded) {
                // A breakOpenProcess during the connect tears the fresh link down and fails the
                // open.
                if (userBreak) {
                    BluetoothLogger.error("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");

                    releaseResources();
                    openLock.unlock();
                    return -2;
                }

                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--creat CtrlThread");
                // Starts the control and callback threads, pauses 50 ms for their handlers to be
                // assigned, then marks the link open in state 2.
                ctrlThread = new CtrlThread();
                ctrlThread.start();

                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--creat UnpackDataThread");
                unpackThread = new CallbackThread();
                unpackThread.start();

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                opened = true;
                scanning = false;

                setCurrentState(2);

                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--connecting bluetooth success");
                openLock.unlock();
                return 0;
            } else {
                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--mSetupConnectionSuccess=" + setupSucceeded);

                if (connectBroadcastThread != null) {
                    connectBroadcastThread.quit();
                    connectBroadcastThread = null;
                } else {
                    BluetoothLogger.warn("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--broadcastThreadConnect=null");
                }

                try {
                    appContext2.unregisterReceiver(mDisconnectReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.warn("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--Receiver not registered--133--");
                } catch (Exception e) {
                    BluetoothLogger
                        .warn("BluetoothCommManager_raw",
                            "tryOpenDevice with callback--unknown Exception catched--48--");
                }
                // Marks this attempt as abandoned so the setup thread returns at its next check.
                setupFailed = true;

                setCurrentState(0);

                // cancelConnect runs on a helper thread so this call waits at most 10 s for it. If
                // cancelConnect is still running when the wait ends, the setup thread is interrupted
                // anyway.
                if (setupThread != null) {
                    // cancel the setup thread in the background, waiting at most 10 s for it
                    Thread thread_movement = new Thread() {
                        @Override
                        public void run() {
                            abortSetup();
                        }

                        public void abortSetup() {
                            setupThread.cancelConnect();
                            cancelWait.open();
                        }
                    };
                    thread_movement.start();

                    // cancelWait is opened by the helper thread once cancelConnect returns. close()
                    // re-arms it for the next abort.
                    cancelWait.block(10000L);
                    cancelWait.close();
                    SetupConnectionThread thread_temp = setupThread;
                    try {
                        thread_temp.interrupt();
                    } catch (Exception e) {
                        BluetoothLogger.warn("BluetoothCommManager_raw",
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

                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--connecting bluetooth failed");
                openLock.unlock();

                // Example: the setup thread signalled failure after 5 s, so in is about 5000 and
                // -2 is returned; no signal in 60 s gives -3.
                if (in > 59000L) {
                    return -3;
                } else {
                    return -2;
                }
            }
        }
    }
	private Timer mScanTimeoutTimer = null;

	private static boolean connectTimedOut = false;

	/**
	 * Master-slave open without callback; the callback kept from an earlier open or exchange stays
	 * in place. An unbonded result after the bonding wait fails the open when a pairing request
	 * was seen, or when the wait was signalled before six retries; otherwise it connects anyway
	 * with pairResult 0. Returns 0, -1 for a bad address, -2 for failure, -3 when the connect wait
	 * ran out.
	 */
	@Override
	public synchronized int openDevice(String identifiers) {


		openLock.lock();
		if (opened) {

			openLock.unlock();
			return 0;
		}

		BluetoothLogger.warn("BluetoothCommManager_raw", "openDevice(String identifiers)");
		BluetoothLogger.warn("BluetoothCommManager_raw", "mac="+identifiers);
		BluetoothLogger.warn("BluetoothCommManager_raw", "commMode = MODE_MASTERSLAVE");
		discoveryComplete = true;
		// Unlike tryOpenDevice this uses the inherited stopSearchDevices through the instance, but
		// in the same place: after discoveryComplete is set, so no completion is reported.
		stopSearchDevices();

		commMode = 0;
		aborted = false;

		pairCondition = new ConditionVariable();

		bondAttempts = 0;

		userBreak = false;

		bondReady = false;
		pairing = false;

		stateLock = new ReentrantLock();

		// Clears a previous close's abortFlag so that only the next close lets the disconnect
		// receiver open aclDisconnectSignal.
		abortFlag = false;
		setupFailed = false;
		pairResult = -1;
		scanTimedOut = false;

		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		synchronized (bufferLock) {
			receiveBuffer.clear();
			sendBuffer.clear();
		}

		// Everything else in this method is inside this branch; an address failing
		// checkBluetoothAddress ends at the else with -1.
		if (BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			bluetoothAdapter = defaultAdapter;

			remoteDevice = bluetoothAdapter.getRemoteDevice(identifiers);
			currentDevice = remoteDevice;

			// Adapter off: the same register, enable and 10 s wait sequence as the other opens, on
			// a temporary HandlerThread.
			if (!bluetoothAdapter.isEnabled()) {

				BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
				HandlerThread adapterThread = new HandlerThread(
						"BluetoothOPThread");
				adapterThread.start();
				Handler adapterHandler = new Handler(
						adapterThread.getLooper());

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					appContext2.registerReceiver(mAdapterStateReceiver,
							new IntentFilter(
									BluetoothAdapter.ACTION_STATE_CHANGED),
                            null, adapterHandler);
				} catch (IllegalStateException e) {

					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--1-1-");
					adapterThread.quit();

					openLock.unlock();
					return -2;
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_raw",
							"registerReceiver-unknow Exception catched--3--");
					adapterThread.quit();

					openLock.unlock();
					return -2;
				}
				adapterEnabled = false;
				// The wait happens only when enable was accepted; a refused enable goes to the
				// else branch and returns -2.
				if (bluetoothAdapter.enable()) {
					enableCondition.block(10 * 1000);
					enableCondition.close();

					try {
						appContext2.unregisterReceiver(mAdapterStateReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
					} catch (Exception e) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"--unknown Exception catched--10--");
					}

					adapterThread.quit();
					if (!adapterEnabled) {

						openLock.unlock();
						return -2;
					}
				} else {// 蓝牙开启失败
					BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is opening failed !");
					try {
						appContext2.unregisterReceiver(mAdapterStateReceiver);

					} catch (IllegalArgumentException e) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
					} catch (Exception e) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"--unknown Exception catched--9--");
					}

					adapterThread.quit();

					openLock.unlock();
					return -2;
				}
			}

			if (bluetoothAdapter.isDiscovering()) {
				BluetoothLogger.error("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
				bluetoothAdapter.cancelDiscovery();
			}

			// Pairing and bond broadcasts are handled on this new thread for the length of the
			// open.
			broadcastThread = new HandlerThread(
					"landirobertbluetoothmangerbroadcastthread");
			broadcastThread.start();
			broadcastHandler = new Handler(broadcastThread.getLooper());

			IntentFilter pairFilter = new IntentFilter();
			pairFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			pairFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			pairFilter.setPriority(Integer.MAX_VALUE);

			try {
				appContext2.registerReceiver(mPairingReceiver, pairFilter, null,
                        broadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--2-1-");
				broadcastThread.quit();

				openLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw",
						"registerReceiver-unknow Exception catched--4--");
				broadcastThread.quit();

				openLock.unlock();
				return -2;
			}

			broadcastReady = false;

			BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--ConnectStateReceiverRegistered="
					+ connectReceiverRegistered);
			// The disconnect receiver stays registered across a successful open; only a close or a
			// failed open removes it.
			if (!connectReceiverRegistered) {

				try {
					appContext2.unregisterReceiver(mDisconnectReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--7--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"--unknown Exception catched--11--");
				}

				connectBroadcastThread = new HandlerThread(
						"landibluetoothmangerbroadcastthreadconnect");
				connectBroadcastThread.start();
				connectBroadcastHandler = new Handler(
						connectBroadcastThread.getLooper());

				IntentFilter connectFilter = new IntentFilter();

				connectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				connectFilter.setPriority(Integer.MAX_VALUE);

				try {

					appContext2.registerReceiver(mDisconnectReceiver, connectFilter,
							null, connectBroadcastHandler);

				} catch (IllegalStateException e) {

					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--3-1-");
					broadcastThread.quit();

					try {
						appContext2.unregisterReceiver(mPairingReceiver);

					} catch (IllegalArgumentException ex) {
						BluetoothLogger
								.error("BluetoothCommManager_raw",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
					} catch (Exception ex) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"--unknown Exception catched--12--");
					}

					connectBroadcastThread.quit();

					openLock.unlock();
					return -2;
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_raw",
							"registerReceiver-unknow Exception catched--5--");
					broadcastThread.quit();

					try {
						appContext2.unregisterReceiver(mPairingReceiver);

					} catch (IllegalArgumentException ex) {
						BluetoothLogger
								.error("BluetoothCommManager_raw",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
					} catch (Exception ex) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"--unknown Exception catched--12--");
					}

					connectBroadcastThread.quit();

					openLock.unlock();
					return -2;
				}
				connectReceiverRegistered = true;
			}

			setupSucceeded = false;
			// The constructor runs here and sets needPair from the saved file, the built-in table
			// or test values before the check below.
			setupThread = new SetupConnectionThread(remoteDevice);

			BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
			bluetoothAdapter.cancelDiscovery();

			BluetoothLogger.warn("BluetoothCommManager_raw", "phone model="+ Build.MODEL);
			if (needPair == 0) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"par file indicate this phone can not pair here.");
				setupThread.setDaemon(true);
				setupThread.start();
				setCurrentState(1);
			} else {
				// Bonding is attempted only when needPair is not 0 and the device is not yet
				// bonded.
				if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
					bondedBefore = false;
					try {
						if(!BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice)){
							BluetoothLogger.error("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
							setupThread.setDaemon(true);
							setupThread.start();
							setCurrentState(1);

						}else{
							BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--wait pair");
							// Waits up to 40 s; ret records whether the receiver signalled before
							// the time ran out.
							boolean ret= pairCondition.block(40 * 1000);

							pairCondition.close();
							pairCondition = null;
							if(remoteDevice.getBondState()==BluetoothDevice.BOND_BONDED){
								setupThread.setDaemon(true);
								setupThread.start();
								setCurrentState(1);
							}else {
								BluetoothLogger.debug("BluetoothCommManager_raw", "pairing="+pairing+",block ret="
										+ ret + ",creabBondCount="+bondAttempts);
								// still pairing, or signalled before the retry limit: treat as pairing failure
								if (pairing || (ret && bondAttempts < 6)) {

									broadcastThread.quit();
									try {
										appContext2.unregisterReceiver(mPairingReceiver);

									} catch (IllegalArgumentException e) {
										BluetoothLogger
												.error("BluetoothCommManager_raw",
														"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
									} catch (Exception e) {
										BluetoothLogger.warn("BluetoothCommManager_raw",
												"--unknown Exception catched--13--");
									}

									if (connectBroadcastThread != null) {
										connectBroadcastThread.quit();
										connectBroadcastThread = null;
									} else {
										BluetoothLogger.warn("BluetoothCommManager_raw",
												"broadcastThreadConnect=null");
									}

									try {
										appContext2.unregisterReceiver(mDisconnectReceiver);
										connectReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										BluetoothLogger.warn("BluetoothCommManager_raw",
												"Receiver not registered--133--");
									} catch (Exception e) {
										BluetoothLogger.warn("BluetoothCommManager_raw",
												"--unknown Exception catched--14--");
									}

									setCurrentState(0);

									if (setupThread != null) {
										setupThread.cancelConnect();
										SetupConnectionThread threadTemp = setupThread;
										try {
											threadTemp.interrupt();
										} catch (Exception e) {
											BluetoothLogger.warn("BluetoothCommManager_raw",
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

									BluetoothLogger.error("BluetoothCommManager_raw",
											"opendevice--pair timeout or pinCode wrong");

									openLock.unlock();

									return -2;
								} else {

									// pairResult 0 makes the setup thread save needPair 0 after a
									// successful connect.
									pairResult = 0;

									setupThread.setDaemon(true);
									setupThread.start();
									setCurrentState(1);
								}

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager_raw",
								"Exception e--ClsUtils.createBond fail.");
						if(setupThread==null){
							BluetoothLogger.error("BluetoothCommManager_raw",
									"mSetupConnectionThread=null--1--");
							broadcastThread.quit();

							try {
								appContext2.unregisterReceiver(mPairingReceiver);

							} catch (IllegalArgumentException ex) {
								BluetoothLogger
										.error("BluetoothCommManager_raw",
												"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
							} catch (Exception ex) {
								BluetoothLogger.warn("BluetoothCommManager_raw",
										"--unknown Exception catched--13--");
							}

							if (connectBroadcastThread != null) {
								connectBroadcastThread.quit();
								connectBroadcastThread = null;
							} else {
								BluetoothLogger.warn("BluetoothCommManager_raw",
										"broadcastThreadConnect=null");
							}
							try {
								appContext2.unregisterReceiver(mDisconnectReceiver);
								connectReceiverRegistered = false;
							} catch (IllegalArgumentException ex) {
								BluetoothLogger.warn("BluetoothCommManager_raw",
										"Receiver not registered--133--");
							} catch (Exception ex) {
								BluetoothLogger.warn("BluetoothCommManager_raw",
										"--unknown Exception catched--14--");
							}

							setCurrentState(0);

							if (setupThread != null) {
								setupThread.cancelConnect();
								SetupConnectionThread threadTemp = setupThread;
								try {
									threadTemp.interrupt();
								} catch (Exception ex) {
									BluetoothLogger.warn("BluetoothCommManager_raw",
											"Exception-1-thread_temp.interrupt Exception:"
													+ ex);
								}
								setupThread = null;
							}

							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}


							BluetoothLogger.error("BluetoothCommManager_raw",
									"opendevice--mSetupConnectionThread=null,return -2");

							openLock.unlock();

							return -2;
						}
						setupThread.setDaemon(true);
						setupThread.start();
						setCurrentState(1);
					}

				} else {
					bondedBefore = true;
					BluetoothLogger.warn("BluetoothCommManager_raw", "bonded last time, connect directly");
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentState(1);
				}
			}


			long now = System.currentTimeMillis();
			// Blocks for up to 60 s; span later decides between -3 and -2.
			connectCondition.block(60 * 1000);
			connectCondition.close();
			long span = System.currentTimeMillis() - now;
			// connectTimedOut is the static the setup thread reads to skip its delays; it is
			// cleared after each connect wait.
			connectTimedOut = false;

			broadcastThread.quit();
			try {
				appContext2.unregisterReceiver(mPairingReceiver);

			} catch (IllegalArgumentException e) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"--unknown Exception catched--15--");
			}

			if (setupSucceeded) {
				// Link came up but breakOpenProcess was called: releaseResources undoes it while
				// openLock is still held.
				if (userBreak) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"connecting bluetooth failed,beacuse user BreakOpenProcess--1");
					releaseResources();
					openLock.unlock();
					return -2;

				}

				BluetoothLogger.error("BluetoothCommManager_raw", "creat CtrlThread");
				// Both looper threads start before opened is set, with a 50 ms pause for their
				// handlers.
				ctrlThread = new CtrlThread();
				ctrlThread.start();

					BluetoothLogger.error("BluetoothCommManager_raw", "creat UnpackDataThread");
					unpackThread=new CallbackThread();
					unpackThread.start();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				opened = true;
				scanning = false;
				setCurrentState(2);
				BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth success");

				openLock.unlock();

				return 0;
			} else {
				// connect failed
				BluetoothLogger.error("BluetoothCommManager_raw", "mSetupConnectionSuccess="+ setupSucceeded);

				if (connectBroadcastThread != null) {
					connectBroadcastThread.quit();
					connectBroadcastThread = null;
				} else {
					BluetoothLogger.warn("BluetoothCommManager_raw", "broadcastThreadConnect=null");
				}

				try {
					appContext2.unregisterReceiver(mDisconnectReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--133--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"--unknown Exception catched--16--");
				}

				// setupFailed is set before the thread is cancelled, so the thread stops at its
				// next check instead of opening connectCondition again.
				setupFailed = true;
				setCurrentState(0);

				if (setupThread != null) {

					// cancelConnect() runs on its own thread so that a cancel which never returns holds
					// this method for at most the 10-second cancelWait.
					new Thread() {
						@Override
						public void run() {
							setupThread.cancelConnect();
							cancelWait.open();
						}
					}.start();
					cancelWait.block(10 * 1000);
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
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth failed");

				openLock.unlock();
				// Example: span of 60010 ms exceeds 59000 and gives -3; any earlier failure gives
				// -2.
				if (span > (59 * 1000)) {
					return -3;
				} else {
					return -2;
				}
			}

		} else {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"bluetooth device is not legal,"+identifiers);

			openLock.unlock();
			return -1;
		}

	}

    /**
     * Duplex open with a callback: received data reaches the callback without any exchange in
     * progress, and the caller gets no timeout callbacks. The bonding decision is written as
     * nested tests but gives the same result as the other opens: fail when a pairing request was
     * seen or when the wait was signalled before six retries, connect anyway otherwise.
     */
    @Override
    public synchronized int openDevice(String identifiers,
                                       final CommunicationCallBack callback) {
        openLock.lock();

        if (opened) {
            openLock.unlock();
            return 0;
        }

        BluetoothLogger.warn(TAG, "openDevice(identifiers,cb)");
        BluetoothLogger.warn(TAG, "mac=" + identifiers);
        BluetoothLogger.warn(TAG, "commMode = MODE_DUPLEX");

        // make sure discovering is stopped here.
        discoveryComplete = true;
        stopSearchDevices();

        // Stored before the address check, so even a failed open replaces the callback held until
        // now.
        this.callback = callback;
        commMode = 1;

        aborted = false;
        pairCondition = new ConditionVariable();

        bondAttempts = 0;
        userBreak = false;

        bondReady = false;

        pairing = false;

        stateLock = new ReentrantLock();

        abortFlag = false;
        setupFailed = false;
        pairResult = -1;
        // reset scan tag.
        scanTimedOut = false;
        if (scanTimeoutTimer != null) {
            BluetoothLogger.warn(TAG, "cancel mScanTimeoutTimer--3");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        synchronized (bufferLock) {
            receiveBuffer.clear();
            sendBuffer.clear();
        }

        // An address failing checkBluetoothAddress returns -1 before the adapter is touched.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {// 检测地址是否合法
            BluetoothLogger.error(TAG,
                    "bluetooth device is not legal," + identifiers);
            openLock.unlock();
            return -1;
        }

        bluetoothAdapter = defaultAdapter;

        // The final local keeps the device fixed for the rest of this method while remoteDevice
        // and currentDevice hold it for the receivers.
        final BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(identifiers);
        remoteDevice = device;
        currentDevice = device;

        // Adapter enable: state receiver on a temporary HandlerThread and up to 10 s on
        // enableCondition.
        if (!bluetoothAdapter.isEnabled()) {
            BluetoothLogger.error(TAG,
                    "Bluetooth is not open,opening now!");

            HandlerThread discoveryThread = new HandlerThread(
                    "BluetoothOPThread");
            discoveryThread.start();
            Handler handler = new Handler(discoveryThread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // register receiver for bluetooth adapterStateChange

                appContext2.registerReceiver(mAdapterStateReceiver,
                        new IntentFilter(
                                BluetoothAdapter.ACTION_STATE_CHANGED),
                        null, handler);

            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error(TAG, "IllegalStateException--1-2-");
                discoveryThread.quit();
                openLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger
                        .error(TAG,
                                "registerReceiver-unknow Exception catched--6--");
                discoveryThread.quit();
                openLock.unlock();
                return -2;
            }
            adapterEnabled = false;
            boolean enableBT = bluetoothAdapter.enable();

            if (!enableBT) {
                BluetoothLogger.error(TAG,
                        "Bluetooth is opening failed !");
                try {
                    appContext2.unregisterReceiver(mAdapterStateReceiver);
                } catch (IllegalArgumentException e) {

                    BluetoothLogger.warn(TAG,
                            "IllegalArgumentException");

                } catch (Exception e) {
                    BluetoothLogger
                            .warn(TAG,
                                    "--unknown Exception catched--17--");
                }
                discoveryThread.quit();
                openLock.unlock();
                return -2;
            }

            enableCondition.block(10000L);
            enableCondition.close();

            try {
                appContext2.unregisterReceiver(mAdapterStateReceiver);
            } catch (IllegalArgumentException e) {

                BluetoothLogger.warn(TAG,
                        "IllegalArgumentException");

            } catch (Exception e) {
                BluetoothLogger
                        .warn(TAG,
                                "--unknown Exception catched--18--");
            }
            discoveryThread.quit();

            // adapter open failed
            if (!adapterEnabled) {
                openLock.unlock();
                return -2;
            }
        }

        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLogger.error(TAG,
                    "is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }

        // Pairing receiver thread and registration, as in the other opens.
        broadcastThread = new HandlerThread(
                "landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.setPriority(Integer.MAX_VALUE);

        try {
            appContext2.registerReceiver(mPairingReceiver, filter, null,
                    broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLogger.error(TAG, "IllegalStateException--2-2-");
            broadcastThread.quit();
            openLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLogger
                    .error(TAG,
                            "registerReceiver-unknow Exception catched--7--");
            broadcastThread.quit();
            openLock.unlock();
            return -2;
        }

        broadcastReady = false;

        BluetoothLogger.warn(TAG,
                "opendevice()--ConnectStateReceiverRegistered="
                        + connectReceiverRegistered);

        // Registers the ACL-disconnect receiver unless a registration is already recorded.
        if (!connectReceiverRegistered) {
            try {
                appContext2.unregisterReceiver(mDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {

                BluetoothLogger.warn(TAG, "Receiver not registered--8--");

            } catch (Exception e) {
                BluetoothLogger
                        .warn(TAG,
                                "--unknown Exception catched--19--");
            }

            connectBroadcastThread = new HandlerThread(
                    "landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(
                    connectBroadcastThread.getLooper());
            IntentFilter connectFilter = new IntentFilter();
            connectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            connectFilter.setPriority(Integer.MAX_VALUE);
            try {
                appContext2.registerReceiver(mDisconnectReceiver,
                        connectFilter, null, connectBroadcastHandler);

            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error(TAG, "IllegalStateException--3-2-");
                broadcastThread.quit();
                try {
                    appContext2.unregisterReceiver(mPairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger
                            .error(TAG,
                                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");

                } catch (Exception e2) {
                    BluetoothLogger
                            .warn(TAG,
                                    "--unknown Exception catched--20--");
                }
                connectBroadcastThread.quit();
                openLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger
                        .error(TAG,
                                "registerReceiver-unknow Exception catched--8--");
                broadcastThread.quit();
                try {
                    appContext2.unregisterReceiver(mPairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger
                            .error(TAG,
                                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
                } catch (Exception e2) {
                    BluetoothLogger
                            .warn(TAG,
                                    "--unknown Exception catched--20--");
                }
                connectBroadcastThread.quit();
                openLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;

        }

        setupSucceeded = false;
        // The thread constructor sets needPair, which decides the branch below.
        setupThread = new SetupConnectionThread(device);

        BluetoothLogger.warn(TAG, "opendevice()--cancelDiscovery");
        bluetoothAdapter.cancelDiscovery();

        BluetoothLogger.warn(TAG, "phone model=" + Build.MODEL);

        if (needPair == 0) {
            BluetoothLogger.warn(TAG,
                    "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setCurrentState(1);

        } else {
            // Not yet bonded: attempt a bond and wait for the pairing receiver.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedBefore = false;

                try {
                    boolean res = BluetoothReflector.createBond(
                            device.getClass(), device);

                    if (!res) {
                        BluetoothLogger.error(TAG,
                                "ClsUtils.createBond fail.");
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setCurrentState(1);
                    } else {
                        BluetoothLogger.warn(TAG,
                                "opendevice()--wait pair");
                        // True when the receiver opened the condition, false when the 40 s ran
                        // out.
                        boolean retPairCondition = pairCondition
                                .block(40 * 1000L);
                        pairCondition.close();
                        pairCondition = null;

                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setCurrentState(1);
                        } else {
                            BluetoothLogger.debug(TAG, "pairing="
                                    + pairing + ",block ret="
                                    + retPairCondition + ",creabBondCount="
                                    + bondAttempts);
                            // Example: pairing false and retPairCondition false goes to the outer
                            // else and connects; pairing false, signalled, bondAttempts 6 passes
                            // the inner test and connects; pairing true always fails.
                            if (pairing || retPairCondition) {
                                if (pairing || bondAttempts < 6) {
                                    // Pairing timed out or the PIN was wrong:
                                    // unregister broadcast receivers and
                                    // return failure.
                                    broadcastThread.quit();
                                    try {
                                        appContext2.unregisterReceiver(mPairingReceiver);
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLogger
                                                .error(TAG,
                                                        "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                                    } catch (Exception e) {
                                        BluetoothLogger
                                                .warn(TAG,
                                                        "--unknown Exception catched--21--");
                                    }
                                    // broadcast thread connect
                                    if (connectBroadcastThread != null) {
                                        connectBroadcastThread.quit();
                                        connectBroadcastThread = null;
                                    } else {
                                        BluetoothLogger.warn(TAG,
                                                "broadcastThreadConnect=null");
                                    }
                                    // connect receiver registered or not?
                                    try {
                                        appContext2.unregisterReceiver(mDisconnectReceiver);
                                        connectReceiverRegistered = false;
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLogger
                                                .warn(TAG,
                                                        "Receiver not registered--133--");
                                    } catch (Exception e) {
                                        BluetoothLogger
                                                .warn(TAG,
                                                        "--unknown Exception catched--22--");
                                    }
                                    setCurrentState(0);

                                    if (setupThread != null) {
                                        setupThread.cancelConnect();
                                        SetupConnectionThread thread_temp = setupThread;
                                        try {
                                            thread_temp.interrupt();
                                        } catch (Exception e) {
                                            BluetoothLogger
                                                    .warn(TAG,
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

                                    BluetoothLogger
                                            .error(TAG,
                                                    "opendevice--pair timeout or pinCode wrong");
                                    openLock.unlock();
                                    return -2;

                                }
                                // Retries exhausted without any pairing request: the bond is
                                // assumed absent but the connect is tried, and pairResult 0 leads
                                // the thread to save needPair 0.
                                pairResult = 0;
                                setupThread.setDaemon(true);
                                setupThread.start();
                                setCurrentState(1);
                            } else {
                                pairResult = 0;
                                setupThread.setDaemon(true);
                                setupThread.start();
                                setCurrentState(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLogger.error(TAG,
                            "Exception e--ClsUtils.createBond fail.");
                    // The thread was assigned above, so this open continues by starting it.
                    if (setupThread == null) {
                        BluetoothLogger
                                .error(TAG,
                                        "mSetupConnectionThread=null--2--");
                        broadcastThread.quit();
                        try {
                            appContext2.unregisterReceiver(mPairingReceiver);
                        } catch (IllegalArgumentException e2) {
                            BluetoothLogger
                                    .error(TAG,
                                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                        } catch (Exception e2) {
                            BluetoothLogger
                                    .warn(TAG,
                                            "--unknown Exception catched--21--");
                        }
                        // broadcast thread connect
                        if (connectBroadcastThread != null) {
                            connectBroadcastThread.quit();
                            connectBroadcastThread = null;
                        } else {
                            BluetoothLogger.warn(TAG,
                                    "broadcastThreadConnect=null");
                        }
                        // connect receiver registered or not?
                        try {
                            appContext2.unregisterReceiver(mDisconnectReceiver);
                            connectReceiverRegistered = false;
                        } catch (IllegalArgumentException e2) {
                            BluetoothLogger
                                    .warn(TAG,
                                            "Receiver not registered--133--");
                        } catch (Exception e2) {
                            BluetoothLogger
                                    .warn(TAG,
                                            "--unknown Exception catched--22--");
                        }
                        setCurrentState(0);

                        if (setupThread != null) {
                            setupThread.cancelConnect();
                            SetupConnectionThread thread_temp = setupThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e2) {
                                BluetoothLogger
                                        .warn(TAG,
                                                "Exception-1-thread_temp.interrupt Exception:"
                                                        + e2);
                            }

                            setupThread = null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }

                        BluetoothLogger
                                .error(TAG,
                                        "opendevice--mSetupConnectionThread=null,return -2");
                        openLock.unlock();
                        return -2;
                    }
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setCurrentState(1);
                }
            } else {
                bondedBefore = true;
                BluetoothLogger.warn(TAG,
                        "bonded last time, connect directly");
                setupThread.setDaemon(true);
                setupThread.start();
                setCurrentState(1);
            }
        }

        long t1 = System.currentTimeMillis();
        // Blocks until the setup thread reports or 60 s pass.
        connectCondition.block(60000L);// wait until connection established
        connectCondition.close();
        long t2 = System.currentTimeMillis();
        // Cleared after every connect wait, ready for the next open.
        connectTimedOut = false;
        long duration = t2 - t1;

        broadcastThread.quit();
        try {
            appContext2.unregisterReceiver(mPairingReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLogger
                    .error(TAG,
                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
        } catch (Exception e) {
            BluetoothLogger.warn(TAG,
                    "--unknown Exception catched--23--");
        }

        if (setupSucceeded) {
            // Link up but the user broke the open: full teardown and -2.
            if (userBreak) {
                BluetoothLogger
                        .error(TAG,
                                "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
                releaseResources();
                openLock.unlock();
                return -2;
            }

            BluetoothLogger.error(TAG, "creat CtrlThread");
            // The control thread handles data and timeouts; the callback thread delivers replies
            // to the callback stored above.
            ctrlThread = new CtrlThread();
            ctrlThread.start();

            BluetoothLogger.error(TAG, "creat UnpackDataThread");
            unpackThread = new CallbackThread();
            unpackThread.start();

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            opened = true;
            scanning = false;

            setCurrentState(2);

            BluetoothLogger
                    .error(TAG, "connecting bluetooth success");
            openLock.unlock();
            return 0;
        }

        BluetoothLogger.error(TAG, "mSetupConnectionSuccess="
                + setupSucceeded);

        // broadcast thread connect
        if (connectBroadcastThread != null) {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        } else {
            BluetoothLogger.warn(TAG, "broadcastThreadConnect=null");
        }
        // connect receiver registered or not?
        try {
            appContext2.unregisterReceiver(mDisconnectReceiver);
            connectReceiverRegistered = false;
        } catch (IllegalArgumentException e) {
            BluetoothLogger.warn(TAG, "Receiver not registered--133--");
        } catch (Exception e) {
            BluetoothLogger
                    .warn(TAG,
                            "--unknown Exception catched--24--");
        }

        // Marks the abandoned attempt so a late-running setup thread exits quietly.
        setupFailed = true;

        setCurrentState(0);

        if (setupThread != null) {
            // cancelConnect runs on a separate thread and the caller waits at most 10 s for it, so a
            // cancel that hangs cannot hold the open call longer than that.
            Thread thread5 = new Thread() {
                public void run() {
                    setupThread.cancelConnect();
                    cancelWait.open();
                }
            };
            thread5.start();
            cancelWait.block(10 * 1000L);
            cancelWait.close();
            SetupConnectionThread thread_temp = setupThread;
            try {
                thread_temp.interrupt();
            } catch (Exception e) {
                BluetoothLogger.warn(TAG,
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

        BluetoothLogger.error(TAG, "connecting bluetooth failed");
        openLock.unlock();
        // More than 59 s means the wait ran to its limit without a signal: -3.
        if (duration > 59 * 1000L) {
            return -3;
        } else {
            return -2;
        }

    }
	
	/**
	 * Aliases the setpin open keeps for its setup, control and callback threads; that open fills
	 * both setupThread and mSetupConnectionThread with the same thread.
	 */
	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;
	private CallbackThread mCallbackThread = null;
	
	/**
	 * Buffers cleared by the three-argument setpin open under bufferLock.
	 */
	private ArrayList<Byte> mRecBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> mSendBuffer = new ArrayList<Byte>();

	// reports the end of a device search to the listener once
	private class DiscoverHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public DiscoverHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if (msg.what == 1 && searchListener != null) {
					BluetoothLogger.debug("BluetoothCommManager_raw","complete search because stopDiscovery or timeout");
					if (!discoveryComplete) {
						searchListener.discoverComplete();
						discoveryComplete = true;
					}
				}
			}
		}
	}

	// posts instruction 14 to the control thread
	private class CtrlCommandTask extends TimerTask {
		@Override
		public void run() {
			// Posts code 14 under timeoutLock and openLock, like the other timeout tasks.
			synchronized (timeoutLock) {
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
	 * Duplex open that answers pairing requests with the given PIN: needSetpin and pinCode steer
	 * mPairingReceiver, and needSetpin stays set until a close path clears it. Apart from that it
	 * follows the callback open, with the same bonding decision, and keeps its threads in the
	 * m-prefixed alias fields.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String idefine, String setPinCode, CommunicationCallBack call) {
		openLock.lock();
		if (opened) {
			openLock.unlock();
			return 0;
		}
		BluetoothLogger.debug("BluetoothCommManager_raw","openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLogger.debug("BluetoothCommManager_raw","mac="+idefine);
		BluetoothLogger.debug("BluetoothCommManager_raw", "commMode = MODE_DUPLEX");
		discoveryComplete=true;
		CommunicationManagerBase.stopSearchDevices();
		// needSetpin makes mPairingReceiver reply to requests with pinCode instead of the
		// name-derived PIN.
		needSetpin=true;//这个是带setpin的
		pinCode=setPinCode;
		callback = call;
		commMode = 1; // duplex mode
		aborted = false;
		pairCondition=new ConditionVariable();
		bondAttempts=0;
		userBreak=false;
		bondReady = false;
		pairing=false;
		stateLock = new ReentrantLock();
		abortFlag = false;
		setupFailed=false;
		pairResult=-1;
		scanTimedOut = false;
		if(scanTimeoutTimer!=null)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw","cancel mScanTimeoutTimer--4");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		
		synchronized (bufferLock) {
			mRecBuffer.clear();
			mSendBuffer.clear();
		}
		// An address failing checkBluetoothAddress returns -1; needSetpin and pinCode are already
		// set by then and stay set.
		if (!android.bluetooth.BluetoothAdapter.checkBluetoothAddress(idefine)) {
			BluetoothLogger.error("BluetoothCommManager_raw","bluetooth device is not legal," + idefine);
			openLock.unlock();
			return -1;
		}
		
		bluetoothAdapter = defaultAdapter;
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(idefine);
		remoteDevice = device;
		currentDevice = device;

		// Adapter enable with the usual temporary HandlerThread and 10 s wait.
		if (!bluetoothAdapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager_raw","Bluetooth is not open,opening now!");
			HandlerThread broadcastThreadAdapter = new HandlerThread(
					"BluetoothOPThread");
			broadcastThreadAdapter.start();
			Handler broadcastHandlerAdapter = new Handler(
					broadcastThreadAdapter.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			try {
				IntentFilter filter2 = new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED);
				appContext2.registerReceiver(mAdapterStateReceiver, filter2,
						null, broadcastHandlerAdapter);
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
				
				BluetoothLogger.error("BluetoothCommManager_raw","IllegalStateException--1-3-");
				broadcastThreadAdapter.quit();					
				openLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--9--");					
				broadcastThreadAdapter.quit();					
				openLock.unlock();
				return -2;
			}
			adapterEnabled = false;
			if (!bluetoothAdapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_raw","Bluetooth is opening failed !");
				try {
					appContext2.unregisterReceiver(mAdapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.debug("BluetoothCommManager_raw","IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--25--");
				}
				broadcastThreadAdapter.quit();					
				openLock.unlock();
				return -2;

			}

			enableCondition.block(10 * 1000);
			enableCondition.close();
			
			try {
				appContext2.unregisterReceiver(mAdapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.debug("BluetoothCommManager_raw","IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--26--");
			}

			broadcastThreadAdapter.quit();

			if (!adapterEnabled) {

				openLock.unlock();
				return -2;
			}

		}

		if (bluetoothAdapter.isDiscovering())
		{
			BluetoothLogger.error("BluetoothCommManager_raw","is discovering, cancelDisCovery");
			 bluetoothAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.setPriority(Integer.MAX_VALUE);
		try {
			appContext2.registerReceiver(mPairingReceiver, filter, null,
					broadcastHandler);
		} catch (java.lang.IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw","IllegalStateException--2-3-");
			broadcastThread.quit();
			openLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			openLock.unlock();
			return -2;
		}
		
		broadcastReady = false;
		BluetoothLogger.debug("BluetoothCommManager_raw","opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		// Disconnect receiver registered only when no registration is recorded.
		if (!connectReceiverRegistered) {
			
			try {
				appContext2.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered=false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.debug("BluetoothCommManager_raw","Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--27--");
			}

			connectBroadcastThread = new HandlerThread(
			"landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();				
			connectBroadcastHandler = new Handler(
					connectBroadcastThread.getLooper());
			final IntentFilter filterDisconnect = new IntentFilter();
			filterDisconnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterDisconnect.setPriority(Integer.MAX_VALUE);
			try {
				appContext2.registerReceiver(mDisconnectReceiver,
						filterDisconnect, null, connectBroadcastHandler);
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw","IllegalStateException--3-3-");
				broadcastThread.quit();
				try {
					appContext2.unregisterReceiver(mPairingReceiver);
				} catch (IllegalArgumentException e5) {
					BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e5) {
					BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				openLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();

				try {
					appContext2.unregisterReceiver(mPairingReceiver);
				} catch (IllegalArgumentException e6) {
					BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e6) {
					BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				openLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}
		setupSucceeded = false;
		// Both fields point at the same thread. The setup thread nulls only setupThread when it
		// finishes, so the failure paths below use mSetupConnectionThread to cancel it.
		setupThread = mSetupConnectionThread = new SetupConnectionThread(device);	
		BluetoothLogger.debug("BluetoothCommManager_raw","opendevice()--cancelDiscovery");
		bluetoothAdapter.cancelDiscovery();
		BluetoothLogger.debug("BluetoothCommManager_raw","phone model=" + Build.MODEL);
		if(needPair==0)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw","par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setCurrentState(1);
		}
		else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			
			bondedBefore=false;
			try {
				if (false == BluetoothReflector.createBond(
						device.getClass(), device)) {
					BluetoothLogger.error("BluetoothCommManager_raw","ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setCurrentState(1);
				} else {
					boolean block=false;
					// 检测配对

					BluetoothLogger.debug("BluetoothCommManager_raw","opendevice()--wait pair");
					// Waits up to 40 s for the bond outcome reported by mPairingReceiver, which
					// now replies with the caller's PIN.
					block=pairCondition.block(40 * 1000);
					pairCondition.close();
					
					pairCondition=null;
					if(device.getBondState() == BluetoothDevice.BOND_BONDED)
					{
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setCurrentState(1);
					}
					else{
						BluetoothLogger.info("BluetoothCommManager_raw","pairing="+pairing+",block ret="+block+",creabBondCount="+bondAttempts);									
						// A wrong PIN typically shows up as pairing true with a BOND_NONE outcome,
						// which lands here and fails the open.
						if((pairing)||(bondAttempts<6&&block))
						{
							broadcastThread.quit();
							
							try {
								appContext2.unregisterReceiver(mPairingReceiver);
							} catch (IllegalArgumentException e1) {
								BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
							} catch (Exception e1) {
								BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--29--");
							}
							
							if (connectBroadcastThread != null) { 
								connectBroadcastThread.quit(); 
								connectBroadcastThread = null; 
							} else { 
								BluetoothLogger.debug("BluetoothCommManager_raw","broadcastThreadConnect=null");
							}
							
							try {
								appContext2.unregisterReceiver(mDisconnectReceiver);
								connectReceiverRegistered = false;
							} catch (IllegalArgumentException e1) {
								BluetoothLogger.debug("BluetoothCommManager_raw","Receiver not registered--133--");
							} catch (Exception e1) {
								BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--30--");
							}
							
							setCurrentState(0);
							
							if(mSetupConnectionThread!=null){
								mSetupConnectionThread.cancelConnect();
								Thread thread_temp=mSetupConnectionThread; 
								try
								{  
									thread_temp.interrupt(); 
								}catch(Exception ex)
								{ 
									BluetoothLogger.debug("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+ex); 
								}
								mSetupConnectionThread=null;
							}
							
							try{ Thread.sleep(100); }
							catch (InterruptedException e2) 
							{  
								e2.printStackTrace(); 
							}
							
							BluetoothLogger.error("BluetoothCommManager_raw","opendevice--pair timeout or pinCode wrong");
							openLock.unlock();  
							return -2;
						}
						else//block时间超时
						{	
							// pairResult 0 makes the setup thread save needPair 0 after a
							// successful connect.
							pairResult=0;//有些手机模式，配对返回超时，但实际上配对成功
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setCurrentState(1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw","Exception e--ClsUtils.createBond fail.");
				
				if(mSetupConnectionThread==null)
				{								
					BluetoothLogger.error("BluetoothCommManager_raw","mSetupConnectionThread=null--3--");												
					
					broadcastThread.quit();
					try {
						appContext2.unregisterReceiver(mPairingReceiver);
					} catch (IllegalArgumentException e1) {
						BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					} catch (Exception e1) {
						BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--29--");
					}
					
					if (connectBroadcastThread != null) { 
						connectBroadcastThread.quit(); 
						connectBroadcastThread = null; 
					} else { 
						BluetoothLogger.debug("BluetoothCommManager_raw","broadcastThreadConnect=null");
					}
					
					try {
						appContext2.unregisterReceiver(mDisconnectReceiver);
						connectReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLogger.debug("BluetoothCommManager_raw","Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--30--");
					}
					
					setCurrentState(0);
					
					if(mSetupConnectionThread!=null){
						mSetupConnectionThread.cancelConnect();
						Thread thread_temp=mSetupConnectionThread; 
						try
						{  
							thread_temp.interrupt(); 
						}catch(Exception ex)
						{ 
							BluetoothLogger.debug("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+ex); 
						}
						mSetupConnectionThread=null;
					}
					
					try{ Thread.sleep(100); }
					catch (InterruptedException e2) 
					{  
						e2.printStackTrace(); 
					}
					
					BluetoothLogger.error("BluetoothCommManager_raw","opendevice--mSetupConnectionThread=null,return -2");
					openLock.unlock();  
					return -2;
				}
				else
				{
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setCurrentState(1);
				}
			}
		} else {
			bondedBefore=true;
			
			BluetoothLogger.debug("BluetoothCommManager_raw","bonded last time, connect directly");

			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setCurrentState(1);
		}
		long startTimestamp=System.currentTimeMillis();
		// Blocks up to 60 s; distanceTimestamp later separates -3 from -2.
		connectCondition.block(60 * 1000);// 60秒来连接
		connectCondition.close();
		long distanceTimestamp=System.currentTimeMillis()-startTimestamp;
		connectTimedOut = false;
		broadcastThread.quit();
		try {
			appContext2.unregisterReceiver(mPairingReceiver);
		} catch (IllegalArgumentException e1) {
			BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e) {
			BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--31--");
		}

		if (setupSucceeded) {//这里是连接成功
			if(userBreak){
				BluetoothLogger.error("BluetoothCommManager_raw","connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				releaseResources();
				openLock.unlock();  
				return -2;
			}
			else{
				
				BluetoothLogger.error("BluetoothCommManager_raw","creat CtrlThread");
				// Control and callback threads are kept in the m-prefixed fields; the close paths
				// stop them through ctrlHandler and callbackHandler, which the threads assign
				// themselves.
				mCtrlThread = new CtrlThread();
				mCtrlThread.start();
				
				BluetoothLogger.error("BluetoothCommManager_raw","creat UnpackDataThread");
				mCallbackThread = new CallbackThread();
				mCallbackThread.start();
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				opened = true;
				scanning = false;
				setCurrentState(2);				
				BluetoothLogger.error("BluetoothCommManager_raw","connecting bluetooth success");	
				
				openLock.unlock();				
				return 0;
			}
		} else {
			
			BluetoothLogger.error("BluetoothCommManager_raw","mSetupConnectionSuccess="+setupSucceeded);
			if (connectBroadcastThread != null) { 
				connectBroadcastThread.quit(); 
				connectBroadcastThread = null; 
			} else { 
				BluetoothLogger.debug("BluetoothCommManager_raw","broadcastThreadConnect=null");
			}
			
			try {
				appContext2.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e1) {
				BluetoothLogger.debug("BluetoothCommManager_raw","Receiver not registered--133--");
			} catch (Exception e1) {
				BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--32--");
			}
			
			// setupFailed makes a setup thread still running return without signalling.
			setupFailed=true;
			setCurrentState(0);

			if (mSetupConnectionThread != null) {
				// cancel on a helper thread so a hanging cancel cannot block longer than the wait below
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancelConnect();
						cancelWait.open();
					}
				}.start();
				cancelWait.block(10 * 1000);
				cancelWait.close();
				// The thread is interrupted even if cancelConnect() is still hanging after the 10 s
				// wait.
				Thread thread_temp=mSetupConnectionThread; 
				try { 
					thread_temp.interrupt();
				}catch(Exception e) {
					BluetoothLogger.debug("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
				}
				mSetupConnectionThread=null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {

				e2.printStackTrace();
			}
			BluetoothLogger.error("BluetoothCommManager_raw","connecting bluetooth failed");	

			openLock.unlock();
			// Example: a failure reported after 12 s gives -2; no report in 60 s gives -3.
			if(distanceTimestamp>59*1000)
				return -3;
			else
				return -2;
		}
	}

	private enum ProcessState
	{
		NOTSTART,
		START,
		FINISHED
	}
	private BluetoothAdapter mBluetoothAdapter;
	private Lock dataLock = null;
	private Handler bluetoothConnectHandler = null;
	private static boolean connectStateReceiverRegistered = false;
	private static boolean connectBroken = false;
	private boolean bondBefore = false;
	private boolean discoverComplete = false;
	// 0 means this phone can not pair from here
	private short pairSetting = -1;
	private CtrlThread controlThread = null;
	private CallbackThread unpackDataThread = null;
	private static boolean closeNotified = false;
	// 1 = MODE_DUPLEX, 0 = MODE_MASTERSLAVE
	private int communicationMode = -1;
	private boolean responseReceived = false;
	private BluetoothDevice bluetoothDevice = null;
	private int bondCount = 0;
	private ArrayList<Byte> rawDataBuffer = new ArrayList<>();
	private ArrayList<Byte> packetDataBuffer = new ArrayList<>();
	private static boolean connectTimeout = false;

	/**
	 * Setpin open with an explicit mode: duplex or master-slave, any other mode returning -3. It
	 * reads mDefaultAdapter and registers on appContext, and uses broadcastThreadConnect for the
	 * disconnect receiver. Its bonding decision matches tryOpenDevice4: connect anyway when no
	 * request was seen and the wait timed out or retries reached 6.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode,
	                                             CommunicationCallBack callback, CommunicationMode mode) {
		openLock.lock();
		if (opened) {
			openLock.unlock();
			return 0;
		}
		BluetoothLogger.debug("BluetoothCommManager_raw", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLogger.debug("BluetoothCommManager_raw", "mac=" + identifiers);
		if (mode == CommunicationMode.MODE_DUPLEX)
		{
			commMode = 1;
			BluetoothLogger.debug("BluetoothCommManager_raw", "opening device--CommunicationMode=MODE_DUPLEX");
		}
		else
		{
			if (mode != CommunicationMode.MODE_MASTERSLAVE)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "opening device--CommunicationMode error");
				openLock.unlock();
				return -3;
			}
			commMode = 0;
			BluetoothLogger.debug("BluetoothCommManager_raw", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		discoveryComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		// Set after the mode check, so a -3 return leaves needSetpin and pinCode as they were.
		needSetpin = true;
		this.pinCode = pinCode;
		this.callback = callback;
		aborted = false;
		pairCondition = new ConditionVariable();
		bondAttempts = 0;
		userBreak = false;
		bondReady = false;
		pairing = false;
		stateLock = new ReentrantLock();
		abortFlag = false;
		setupFailed = false;
		pairResult = -1;
		scanTimedOut = false;
		if (scanTimeoutTimer != null)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--5");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// Clears the raw and packet buffers of this variant under bufferLock.
		synchronized (bufferLock)
		{
			rawDataBuffer.clear();
			packetDataBuffer.clear();
		}
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "bluetooth device is not legal," + identifiers);
			openLock.unlock();
			return -1;
		}
		// mDefaultAdapter holds the same adapter as defaultAdapter; the constructor assigns all
		// three adapter fields together.
		mBluetoothAdapter = mDefaultAdapter;
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(identifiers);
		remoteDevice = device;
		currentDevice = device;
		// Adapter enable, registered on appContext rather than appContext2, which hold the same
		// Context.
		if (!mBluetoothAdapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
			HandlerThread openBTThread = new HandlerThread(
					"BluetoothOPThread");
			openBTThread.start();
			Handler handler = new Handler(openBTThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				appContext.registerReceiver(mAdapterStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--1-4-");
				openBTThread.quit();
				openLock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--11--");
				openBTThread.quit();
				openLock.unlock();
				return -2;
			}
			adapterEnabled = false;
			if (!mBluetoothAdapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(mAdapterStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLogger.debug("BluetoothCommManager_raw", "IllegalArgumentException");
				} catch (Exception e1) {
					BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--33--");
				}
				openBTThread.quit();
				openLock.unlock();
				return -2;
			} else {
				enableCondition.block(10000);
				enableCondition.close();
				try {
					appContext.unregisterReceiver(mAdapterStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLogger.debug("BluetoothCommManager_raw", "IllegalArgumentException");
				} catch (Exception e1) {
					BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--34--");
				}
				openBTThread.quit();
				if (!adapterEnabled) {
					openLock.unlock();
					return -2;
				}
			}
		}
		if (mBluetoothAdapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(mPairingReceiver, intentFilter,
					null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--2-4-");

			broadcastThread.quit();

			openLock.unlock();
			return -2;
		} catch (Exception e) 
		{
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--12--");

			broadcastThread.quit();

			openLock.unlock();
			return -2;
		}
		broadcastReady = false;
		BluetoothLogger.debug("BluetoothCommManager_raw", "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		if(!connectReceiverRegistered)
		{
			try
			{
				appContext.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered = false;
			}
			catch(IllegalArgumentException e)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "Receiver not registered--9--");
			}
			catch(Exception e)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--35--");
			}
			// This variant keeps its disconnect thread in broadcastThreadConnect;
			// quitConnectBroadcastThreads in the close paths quits it as well.
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			bluetoothConnectHandler = new Handler(broadcastThreadConnect.getLooper());

			IntentFilter connectIntentFilter = new IntentFilter();
			connectIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			connectIntentFilter.setPriority(Integer.MAX_VALUE);
			try
			{
				appContext.registerReceiver(mDisconnectReceiver, connectIntentFilter, null, bluetoothConnectHandler);
			}
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--3-4-");

				broadcastThread.quit();

				try 
				{
					appContext.unregisterReceiver(mPairingReceiver);
				} 
				catch (IllegalArgumentException e1) 
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}
				catch(Exception e1)
				{
					BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();

				openLock.unlock();
				return -2;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--14--");

				broadcastThread.quit();

				try 
				{
					appContext.unregisterReceiver(mPairingReceiver);
				} 
				catch (IllegalArgumentException e1) 
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}
				catch(Exception e1)
				{
					BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();

				openLock.unlock();
				return -2;
			}

			connectReceiverRegistered = true;
		}

		setupSucceeded = false;

		setupThread = new SetupConnectionThread(device);
		BluetoothLogger.debug("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
		mBluetoothAdapter.cancelDiscovery();
		BluetoothLogger.debug("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
		if(needPair == 0)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start(); //try connect once
			setCurrentState(1);
		}
		else if(device.getBondState() == BluetoothDevice.BOND_NONE)//not bon yet
		{
			bondedBefore = false;
			try 
			{
				if(!BluetoothReflector.createBond(device.getClass(), device))
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start(); //try connect once
					setCurrentState(1);
				}
				else
				{
					BluetoothLogger.debug("BluetoothCommManager_raw", "opendevice()--wait pair");
					// pairSignaled is false when the 40 s ran out before the receiver opened the
					// condition.
					boolean pairSignaled = pairCondition.block(40*1000);
					pairCondition.close();
					pairCondition = null;

					if(device.getBondState() == BluetoothDevice.BOND_BONDED)
					{
						setupThread.setDaemon(true);
						setupThread.start(); //try connect once
						setCurrentState(1);
					}
					else
					{
						BluetoothLogger.info("BluetoothCommManager_raw", "pairing="+pairing+",block ret="+pairSignaled+",creabBondCount="+bondAttempts);
						// No request and a timed-out wait: treated as a phone that bonds without
						// reporting, so connect with pairResult 0.
						if(!pairing && (!pairSignaled))//pair not start or start timeout
						{
							pairResult = 0;
							setupThread.setDaemon(true);
							setupThread.start(); //try connect once
							setCurrentState(1);
						}
						else
						{
							// Reached only with a request seen or a signalled wait; it fails
							// unless six retries were used without any request.
							if(pairing || bondAttempts<6)
							{
								broadcastThread.quit();
								try 
								{
									appContext.unregisterReceiver(mPairingReceiver);
								} 
								catch (IllegalArgumentException e1) 
								{
									BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
								}
								catch(Exception e1)
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--37--");
								}

								if(broadcastThreadConnect != null)
								{
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}
								else
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "broadcastThreadConnect=null");
								}
								try
								{
									appContext.unregisterReceiver(mDisconnectReceiver);
									connectReceiverRegistered = false;
								}
								catch(IllegalArgumentException e1)
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "Receiver not registered--133--");
								}
								catch(Exception e1)
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--38--");
								}
								setCurrentState(0);
								if(setupThread != null)
								{
									setupThread.cancelConnect();
									try 
									{
										setupThread.interrupt();
									} 
									catch (Exception e1) 
									{
										BluetoothLogger.debug("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e1);
									}
									setupThread = null;
								}
								try 
								{
									Thread.sleep(100);
								} catch (InterruptedException e1) 
								{
									e1.printStackTrace();
								}
								BluetoothLogger.error("BluetoothCommManager_raw", "opendevice--pair timeout or pinCode wrong");
								openLock.unlock();
								return -2;
							}
							pairResult = 0;
							setupThread.setDaemon(true);
							setupThread.start(); //try connect once
							setCurrentState(1);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "Exception e--ClsUtils.createBond fail.");
				if(setupThread != null)
				{
					setupThread.setDaemon(true);
					setupThread.start(); //try connect once
					setCurrentState(1);
				}
				else
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "mSetupConnectionThread=null--4--");
					broadcastThread.quit();
					try 
					{
						appContext.unregisterReceiver(mPairingReceiver);
					} 
					catch (IllegalArgumentException e1) 
					{
						BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
					}
					catch(Exception e2)
					{
						BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--37--");
					}

					if(broadcastThreadConnect != null)
					{
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					}
					else
					{
						BluetoothLogger.debug("BluetoothCommManager_raw", "broadcastThreadConnect=null");
					}
					try
					{
						appContext.unregisterReceiver(mDisconnectReceiver);
						connectReceiverRegistered = false;
					}
					catch(IllegalArgumentException e2)
					{
						BluetoothLogger.debug("BluetoothCommManager_raw", "Receiver not registered--133--");
					}
					catch(Exception e3)
					{
						BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--38--");
					}
					setCurrentState(0);
					if(setupThread != null)
					{
						setupThread.cancelConnect();
						try 
						{
							setupThread.interrupt();
						} 
						catch (Exception e3)
						{
							BluetoothLogger.debug("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e3);
						}
						setupThread = null;
					}
					try 
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e2) 
					{
						e2.printStackTrace();
					}
					BluetoothLogger.error("BluetoothCommManager_raw", "opendevice--mSetupConnectionThread=null,return -2");
					openLock.unlock();
					return -2;
				}
			}
		}
		else
		{
			bondedBefore = true;
			BluetoothLogger.debug("BluetoothCommManager_raw", "bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start(); //try connect once
			setCurrentState(1);
		}

		long startTime = System.currentTimeMillis();
		// Blocks up to 60 s; usedTime later separates -3 from -2.
		connectCondition.block(60000);
		connectCondition.close();
		long usedTime = System.currentTimeMillis() - startTime;
		connectTimeout = false;

		broadcastThread.quit();
		try 
		{
			appContext.unregisterReceiver(mPairingReceiver);
		} 
		catch (IllegalArgumentException e1) 
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
		}
		catch(Exception e)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--39--");
		}

		if(setupSucceeded)
		{
			if(userBreak)
			{
				BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth failed,beacuse user BreakOpenProcess--4");

				releaseResources();
				openLock.unlock();
				return -2;
			}
			BluetoothLogger.error("BluetoothCommManager_raw", "creat CtrlThread");
			// This variant keeps its control and callback threads in controlThread and
			// unpackDataThread.
			controlThread = new CtrlThread();
			controlThread.start();
			BluetoothLogger.error("BluetoothCommManager_raw", "creat UnpackDataThread");
			unpackDataThread = new CallbackThread();
			unpackDataThread.start();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			opened = true;
			scanning = false;
			setCurrentState(2);
			BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth success");
			openLock.unlock();
			return 0;
		}
		else
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "mSetupConnectionSuccess="+setupSucceeded);

			if(broadcastThreadConnect != null)
			{
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}
			else
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "broadcastThreadConnect=null");
			}

			try
			{
				appContext.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered = false;
			}
			catch(IllegalArgumentException e2)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "Receiver not registered--133--");
			}
			catch(Exception e3)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--40--");
			}
			// setupFailed before cancel, so the thread stops quietly at its next check.
			setupFailed = true;
			setCurrentState(0);

			// cancelConnect runs on its own thread and open waits at most 10 s for it, so a blocking
			// cancel cannot hold openLock indefinitely.
			if(setupThread != null)
			{
				new Thread(){
					@Override
					public void run() 
					{
						setupThread.cancelConnect();
						cancelWait.open();
					}
				}.start();
				cancelWait.block(10000);
				cancelWait.close();

				try
				{
					setupThread.interrupt();
				}
				catch(Exception e3)
				{
					BluetoothLogger.debug("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e3);
				}
				setupThread = null;
			}

			try 
			{
				Thread.sleep(100);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}

			BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth failed");
			openLock.unlock();
			if(usedTime > 59000)
			{
				return -3; //open device timed out
			}
			return -2; //Open device failed
		}
	}
	private BluetoothAdapter mDefaultAdapter = null;

    /**
     * 描述:建立藍牙與主機裝置的連線.
     *
     * @param identifiers 主機的藍牙介面卡的MAC位址
     * @param callback    回呼物件
     * @param mode        建立藍牙與指定裝置連結的通訊模式
     * @return 回傳建立藍牙與指定裝置連結的結果。0為成功，<0 為失敗。
     */
    @Override
    public synchronized int openDevice(String identifiers,
                                       CommunicationCallBack callback, CommunicationMode mode) {
        // Open with callback and mode used by the base interface; duplex stores commMode 1 and
        // master-slave 0, and any other mode returns -3. It follows the same sequence and bonding
        // decision as openDevice(identifiers), with the callback stored for replies, timeouts and
        // errors.
        openLock.lock();
        if (opened == true) {
            openLock.unlock();
            return 0;
        }
        BluetoothLogger.warn("BluetoothCommManager_raw", "openDevice(identifiers,cb,mode)");
        BluetoothLogger.warn("BluetoothCommManager_raw", "mac=" + identifiers);
        if (mode == CommunicationMode.MODE_DUPLEX) {
            commMode = 1;
            BluetoothLogger.warn("BluetoothCommManager_raw", "opening device--CommunicationMode=MODE_DUPLEX");
        } else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
            commMode = 0;
            BluetoothLogger.warn("BluetoothCommManager_raw", "opening device--CommunicationMode=MODE_MASTERSLAVE");
        } else {
            BluetoothLogger.warn("BluetoothCommManager_raw", "opening device--CommunicationMode error");
            openLock.unlock();
            return -3;
        }
        discoveryComplete = true;
        CommunicationManagerBase.stopSearchDevices();
        this.callback = callback;
        aborted = false;
        ConditionVariable cv = new ConditionVariable();
        pairCondition = cv;

        bondAttempts = 0;
        userBreak = false;
        bondReady = false;
        pairing = false;
        Lock lock = new ReentrantLock();
        stateLock = lock;
        abortFlag = false;

        setupFailed = false;

        pairResult = -1;

        scanTimedOut = false;
        if (scanTimeoutTimer != null) {
            BluetoothLogger.warn("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--6");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        synchronized (bufferLock) {
            receiveBuffer.clear();
            sendBuffer.clear();
        }
        // Address check after the mode and callback are set; a rejected address returns -1 with
        // the new callback already in place.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLogger.error("BluetoothCommManager_raw", "bluetooth device is not legal," + identifiers);
            openLock.unlock();
            return -1;
        }

        bluetoothAdapter = this.defaultAdapter;
        remoteDevice = bluetoothAdapter.getRemoteDevice(identifiers);
        currentDevice = remoteDevice;
        // Adapter enable and up to 10 s wait, receiver on a temporary HandlerThread.
        if (bluetoothAdapter.isEnabled() == false) { // 蓝牙没有打开
            BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
            HandlerThread enableThread = new HandlerThread("BluetoothOPThread");
            enableThread.start();
            Handler enableHandler = new Handler(enableThread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            try {
                appContext2.registerReceiver(mAdapterStateReceiver,
                        new IntentFilter(
                                BluetoothAdapter.ACTION_STATE_CHANGED),
                        null, enableHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--1-5-");
                enableThread.quit();
                openLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--15--");
                enableThread.quit();
                openLock.unlock();
                return -2;
            }
            adapterEnabled = false;
            if (bluetoothAdapter.enable() == false) { // 启动失败

                BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is opening failed !");
                try {
                    appContext2.unregisterReceiver(mAdapterStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--41--");
                }
                enableThread.quit();
                openLock.unlock();
                return -2;
            }
            enableCondition.block(10000);

            enableCondition.close();
            try {
                appContext2.unregisterReceiver(mAdapterStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--42--");
            }
            enableThread.quit();
            if (adapterEnabled == false)
            {
                openLock.unlock();
                return -2;
            }
        }

        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLogger.error("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }

        // Pairing receiver thread for this open.
        broadcastThread = new HandlerThread(
                "landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.setPriority(Integer.MAX_VALUE);

        try {
            appContext2.registerReceiver(mPairingReceiver, filter, null,
                    broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--2-5-");
            broadcastThread.quit();
            openLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--16--");
            broadcastThread.quit();
            openLock.unlock();
            return -2;
        }

        broadcastReady = false;
        BluetoothLogger.warn("BluetoothCommManager_raw",
                "opendevice()--ConnectStateReceiverRegistered="
                        + connectReceiverRegistered);
        // Disconnect receiver, registered once across opens.
        if (connectReceiverRegistered == false) {
            try {
                appContext2.unregisterReceiver(mDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--8--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--43--");
            }

            connectBroadcastThread = new HandlerThread(
                    "landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(
                    connectBroadcastThread.getLooper());

            IntentFilter connectFilter = new IntentFilter();
            connectFilter
                    .addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            connectFilter.setPriority(Integer.MAX_VALUE);
            try {
                appContext2.registerReceiver(mDisconnectReceiver,
                        connectFilter, null, connectBroadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--3-5-");
                broadcastThread.quit();
                try {
                    appContext2.unregisterReceiver(mPairingReceiver);
                } catch (IllegalArgumentException e3) {
                    BluetoothLogger.error(
                            "BluetoothCommManager_raw",
                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e3) {
                    BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                openLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--17--");
                broadcastThread.quit();
                try {
                    appContext2.unregisterReceiver(mPairingReceiver);
                } catch (IllegalArgumentException e3) {
                    BluetoothLogger.error(
                            "BluetoothCommManager_raw",
                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e3) {
                    BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                openLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }

        // connect
        setupSucceeded = false;
        // Thread constructor fixes needPair and creates the first socket before the branch below.
        setupThread = new SetupConnectionThread(remoteDevice);
        BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
        bluetoothAdapter.cancelDiscovery();
        // if the model of phone can not bond, create a Bluetooth
        // connection directly.
        BluetoothLogger.warn("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
        if (needPair == 0) {
            BluetoothLogger.warn("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setCurrentState(1);
        } else if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            // 没有配对
            bondedBefore = false;

            try {
                if (BluetoothReflector.createBond(remoteDevice.getClass(),
                        remoteDevice)
                        == false) {

                    BluetoothLogger.error("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();

                    setCurrentState(1);
                } else {// createBond return successfully.
                    BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--wait pair");
                    // result is true when mPairingReceiver opened the condition before the 40 s
                    // ran out.
                    boolean result = pairCondition.block(40000);
                    pairCondition.close();
                    pairCondition = null;
                    // 配对失败也走这里，所以要判断是够配对成功
                    int bondState = remoteDevice.getBondState();
                    if (bondState == BluetoothDevice.BOND_BONDED) {// 配对成功
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setCurrentState(1);
                    } else {
                        BluetoothLogger.debug("BluetoothCommManager_raw", "pairing=" + pairing + ",block ret=" + result
                                + ",creabBondCount=" + bondAttempts);
                        // Example: request seen (pairing true) and bond NONE, as with a refused
                        // pairing, fails here; no request with a timed-out wait connects anyway.
                        if (pairing || (result && bondAttempts < 6)) { // pair timeout or pinCode wrong.
                            broadcastThread.quit();
                            try {
                                appContext2.unregisterReceiver(mPairingReceiver);
                            } catch (IllegalArgumentException e) {
                                BluetoothLogger
                                        .error("BluetoothCommManager_raw",
                                                "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                            } catch (Exception e) {
                                BluetoothLogger.warn("BluetoothCommManager_raw",
                                        "--unknown Exception catched--45--");
                            }

                            if (connectBroadcastThread != null) {
                                connectBroadcastThread.quit();
                                connectBroadcastThread = null;
                            } else {
                                BluetoothLogger.warn("BluetoothCommManager_raw", "broadcastThreadConnect=null");
                            }
                            try {
                                appContext2.unregisterReceiver(mDisconnectReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException e) {
                                BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--133--");
                            } catch (Exception e) {
                                BluetoothLogger.warn("BluetoothCommManager_raw",
                                        "--unknown Exception catched--46--");
                            }
                            setCurrentState(0);
                            if (setupThread != null) {
                                setupThread.cancelConnect();
                                SetupConnectionThread thread_temp = setupThread;
                                try {
                                    thread_temp.interrupt();
                                } catch (Exception e) {
                                    BluetoothLogger.warn("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"
                                            + e);
                                }
                                setupThread = null;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            BluetoothLogger.error("BluetoothCommManager_raw", "opendevice--pair timeout or pinCode wrong");
                            openLock.unlock();
                            return -2;

                        } else {
                            // some machine perhaps can not send the pair
                            // result, this is treated as pair success case.
                            pairResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setCurrentState(1);
                        }
                    }

                }
            } catch (Exception e1) {
                e1.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw", "Exception e--ClsUtils.createBond fail.");
                if (setupThread != null) {
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setCurrentState(1);
                } else {
                    BluetoothLogger.error("BluetoothCommManager_raw", "mSetupConnectionThread=null--5--");
                    broadcastThread.quit();
                    try {
                        appContext2.unregisterReceiver(mPairingReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLogger
                                .error("BluetoothCommManager_raw",
                                        "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                    } catch (Exception e) {
                        BluetoothLogger.warn("BluetoothCommManager_raw",
                                "--unknown Exception catched--45--");
                    }

                    if (connectBroadcastThread != null) {
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    } else {
                        BluetoothLogger.warn("BluetoothCommManager_raw", "broadcastThreadConnect=null");
                    }
                    try {
                        appContext2.unregisterReceiver(mDisconnectReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException e) {
                        BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--133--");
                    } catch (Exception e) {
                        BluetoothLogger.warn("BluetoothCommManager_raw",
                                "--unknown Exception catched--46--");
                    }
                    setCurrentState(0);
                    if (setupThread != null) {
                        setupThread.cancelConnect();
                        SetupConnectionThread thread_temp = setupThread;
                        try {
                            thread_temp.interrupt();
                        } catch (Exception e) {
                            BluetoothLogger.warn("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"
                                    + e);
                        }
                        setupThread = null;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothLogger.error("BluetoothCommManager_raw", "opendevice--mSetupConnectionThread=null,return -2");

                    openLock.unlock();
                    return -2;
                }
            }
        } else {
            // bonded before, connect directly.
            bondedBefore = true;
            BluetoothLogger.warn("BluetoothCommManager_raw", "bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            setCurrentState(1);
        }

        long begintime = System.currentTimeMillis();
        // Up to 60 s for the setup thread's signal.
        connectCondition.block(60000);
        connectCondition.close();
        long endTime = System.currentTimeMillis();
        long expendMillis = endTime - begintime;
        // connectTimedOut ends false after every open, whichever branch ran.
        if (connectTimedOut) {
            connectTimedOut = false;
        }
        broadcastThread.quit();
        try {
            appContext2.unregisterReceiver(mPairingReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLogger
                    .error("BluetoothCommManager_raw",
                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        } catch (Exception e) {
            BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--47--");
        }
        if (setupSucceeded) {
            // Link up but the user broke the open: releaseResources tears it down while openLock
            // is still held.
            if (userBreak) {// 用户强制中断连接
                BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                releaseResources();
                openLock.unlock();
                return -2;
            }
            BluetoothLogger.error("BluetoothCommManager_raw", "creat CtrlThread");
            // Control thread, callback thread, 50 ms for their handlers, then opened and state 2.
            ctrlThread = new CtrlThread();
            ctrlThread.start();
            BluetoothLogger.error("BluetoothCommManager_raw", "creat UnpackDataThread");

            unpackThread = new CallbackThread();
            unpackThread.start();

            try {
                Thread.sleep(50);
            } catch (InterruptedException e5) {
                e5.printStackTrace();
            }
            opened = true;
            scanning = false;
            setCurrentState(2);
            BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth success");
            openLock.unlock();
            return 0;
        } else {
            BluetoothLogger.error("BluetoothCommManager_raw", "mSetupConnectionSuccess=" + setupSucceeded);

            if (connectBroadcastThread != null) {
                connectBroadcastThread.quit();
                connectBroadcastThread = null;
            } else {
                BluetoothLogger.warn("BluetoothCommManager_raw", "broadcastThreadConnect=null");
            }
            try {
                appContext2.unregisterReceiver(mDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--48--");
            }

            // setupFailed before cancelling so the setup thread exits quietly.
            setupFailed = true;
            setCurrentState(0);

            if (setupThread != null) {
                Thread temp = new Thread() {
                    public void run() {
                        setupThread.cancelConnect();
                        cancelWait.open();
                    }
                };
                temp.start();
                cancelWait.block(10000);
                cancelWait.close();
                SetupConnectionThread thread_temp = setupThread;
                try {
                    thread_temp.interrupt();
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"
                            + e);
                }
                setupThread = null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e5) {
                e5.printStackTrace();
            }
            BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth failed");
            openLock.unlock();
            // Example: 59500 ms of waiting exceeds 59000 and gives -3.
            if (expendMillis > 59000) {
                return -3;
            } else {
                return -2;
            }
        }
    }

	private enum ProgressState {
		NOTSTART,
		START,
		FINISHED
	}
	private ConditionVariable sendReady = null;
	private Timer discoveryTimer = null;
	private Object timeoutLock = new Object();
	private boolean readEnabled = true;

	/**
	 * Sends one block and returns at once; the reply arrives later through the callback. Returns
	 * -2 when not open, -3 during a download, -1 when an exchange is already writing on this
	 * thread. It arms the reply timer before writing, so a timeout is measured from the start of
	 * the write; CtrlThread cancels it when a reply is accepted.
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
			// isExchanging lets CtrlThread report a timeout once for this exchange, in
			// master-slave mode only.
			isExchanging = true;
			// The exchange callback replaces the one given at open, for this and all later
			// deliveries.
			callback = callBack;
			Log.d("BluetoothCommManager_raw", "Enter Sending!");
			scanning = true;
			exchangeTimeout = timeout;
			// readEnabled is true from its declaration, so the timer is armed for every exchange.
			if (readEnabled) {
				if (discoveryTimer != null) {
					discoveryTimer.cancel();
					discoveryTimer = null;
				}
				// A new Timer each exchange; the previous one is cancelled first so only the
				// latest exchange can time out.
				discoveryTimer = new Timer();
				discoveryTimer.schedule(new ConnectTimeoutTask(),
						exchangeTimeout);
			}
			// The write goes through ExchangeThread.write, which reports an IOException as code 20
			// to the control thread instead of throwing.
			sendBytes(data);
			if (callback != null) {
				// onSendOK runs on the caller's thread once write returns, while openLock is still
				// held.
				callback.onSendOK();
			}

			// State 4 is set after the write; ExchangeThread also moves state 2 to 4 when data
			// arrives first, so a fast reply is still accepted.
			setCurrentState(4);
			scanning = false;
		}
		Log.d("BluetoothCommManager_raw", "mSendingLock.unlock()");
		openLock.unlock();
		return 0;
	}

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
			isExchanging = true;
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
	 * Copies the list into a byte array and writes it through the current ExchangeThread; always
	 * returns 0. A missing ExchangeThread or a null element throws NullPointerException, which is
	 * caught and answered by opening sendReady from a helper thread after 200 ms.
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

	/**
	 * Closes an open link, in this order: mark closing, end any download, stop the reply timer,
	 * quit the callback and control loopers, cancel the setup and exchange threads (closing the
	 * socket), wait for the ACL disconnect broadcast, then remove receivers and reset state. Does
	 * nothing when not open.
	 */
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
		// abortFlag lets the disconnect receiver open aclDisconnectSignal; broadcastReady ends
		// ExchangeThread's loop at its next check.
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
		sendReady.open();

		if (discoveryTimer != null) {
			discoveryTimer.cancel();
			discoveryTimer = null;
		}

		if (callbackHandler != null) {
			// Quitting the looper ends the callback thread; replies still queued are dropped.
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}

		// ctrlHandler is nulled after quitting, so timers, receivers and ExchangeThread stop
		// posting to a dead looper.
		if (ctrlHandler != null) {
			ctrlHandler.removeMessages(0);
			ctrlHandler.getLooper().quit();
			ctrlHandler = null;
			ctrlThread = null;
		}

		if (setupThread != null) {
			setupThread.cancelConnect();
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

		// Cancelling ExchangeThread closes the socket, which triggers the ACL disconnect waited
		// for below.
		if (callbackTask != null) {
			callbackTask.cancel();
			callbackTask = null;
		}

		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"close--wait ACL disconnect broadcast");
		// Waits up to 3000 ms for the disconnect broadcast, or 500 ms after
		// setCloseNoWaitAclDisconnect(true); it returns early when the receiver opens the signal.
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
		// Re-armed so the next close waits again.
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
		// The static disconnect receiver is removed only when recorded as registered; its
		// HandlerThreads are quit only if the unregister succeeded.
		if (connectReceiverRegistered == true) {
			try {
				appContext2.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered = false;
				quitConnectBroadcastThreads();
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"--unknown Exception catched--55--");
			}
		}

		needSetpin = false;

		// Back to state 0 with opened false and the default timeout.
		resetToClosed();

		commMode = -1;
		isExchanging = false;
		aborted = false;
		// Clearing currentDevice ends the device match for both receivers.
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

		// Example: the ACL signal came after 300 ms, so 300 + 100 ms is under 2000 and the close
		// sleeps another second; a full 3000 ms wait skips it.
		if (closeNoWaitAclDisconnect == false
				&& (tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		// The no-wait option is one-shot and reset after each close.
		closeNoWaitAclDisconnect = false;

		// Nulled here; the next open creates a new lock before any thread uses it.
		stateLock = null;
		openLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_raw", "closing device end");
	}

	/**
	 * Shared end-of-close reset: default timeout, state 0, no exchange in progress and the link
	 * marked closed.
	 */
	private void resetToClosed() {
		exchangeTimeout = 5000;	
		setCurrentState(0);
		scanning = false;
		opened = false;
	}

	/**
	 * Quits whichever disconnect-receiver thread the last open created; each open variant uses one
	 * of the two fields.
	 */
	private void quitConnectBroadcastThreads() {
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		}
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		}
	}

	public synchronized void closeDeviceSafely(boolean complete) {
		// The flag argument is ignored; this is exactly closeDevice.
		closeDevice();		
	}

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
			setupThread.cancelConnect();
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
				quitConnectBroadcastThreads();
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"--unknown Exception catched--57--");
			}
		}

		resetToClosed();

		// Clears the setpin mode so a later open without a PIN uses the default pairing reply
		// rules.
		needSetpin = false;

		commMode = -1;
		isExchanging = false;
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
	 * Returns an open link to idle state 2 after a reply or error: default timeout restored and
	 * the busy flag cleared.
	 */
	private void resetExchangeState() {
		exchangeTimeout = 5000;			
		setCurrentState(2);
		scanning = false;
	}

	/**
	 * Teardown used by the opens when breakOpenProcess came after the link was made. It runs
	 * inside the open, which holds openLock and unlocks afterwards, so it takes no lock itself. It
	 * always waits up to 3000 ms for the ACL signal and ignores closeNoWaitAclDisconnect.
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
			setupThread.cancelConnect();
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

		// The full 3000 ms wait applies here regardless of the no-wait option.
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
				quitConnectBroadcastThreads();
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
		isExchanging = false;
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

		// Same extra one-second pause as the close paths when the disconnect came quickly.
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

	/**
	 * 0x0e is 14, the arg1 code CtrlThread treats as a wait-for-data timeout.
	 */
	private static final int CONNECT_CTRL_TIMEOUT = 0x0e;

	private static final int CB_READ_COMPLETED = 0x01;

	private class BondTimeoutTask extends TimerTask {

		@Override
		public void run() {
			synchronized (timeoutLock) {
				openLock.lock();
				// Posts the timeout code under timeoutLock and openLock, like the other timer
				// tasks.
				if (ctrlHandler != null) {
					Message message = ctrlHandler.obtainMessage();
					message.arg1 = CONNECT_CTRL_TIMEOUT;
					message.obj = null;
					message.sendToTarget();
				}
				openLock.unlock();
			}
		}

	}

	/**
	 * Writes the triple to btCommParam/btCommParams.xml under the app's files directory through
	 * CommParamStore. The directory and an empty file are created only when the directory is
	 * missing. Returns the store's save result, or false when the file cannot be created.
	 */
	private boolean saveParam(Context context, BluetoothCommParam btCommPar) {
		CommParamStore store = new CommParamStore(btCommPar);

		BluetoothLogger.warn("BluetoothCommManager_raw",
				"save par to filesystem,BluetoothCommParam.rfCommMethod="
						+ btCommPar.XCP_getRfCommMethod()
						+ ",BluetoothCommParam.sleepTime="
						+ btCommPar.XCP_getSleepTime()
						+ ",BluetoothCommParam.needPair="
						+ btCommPar.XCP_getNeedPair());
		File filesDir = context.getFilesDir();
		File btComParDir = new File(filesDir.getPath() + File.separator
				+ "btCommParam");
		File btComParFile = new File(filesDir.getPath() + File.separator
				+ "btCommParam" + File.separator + "btCommParams.xml");
		if (!btComParDir.exists()) {
			btComParDir.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLogger
						.warn("BluetoothCommManager_raw",
								"save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"save path = " + btComParFile.getAbsolutePath());
		if (store.save(btComParFile.getAbsolutePath())) {
			BluetoothLogger.warn("BluetoothCommManager_raw", "save path success!");
			return true;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw", "save path failure!");
			return false;
		}
	}

	/**
	 * Reads the file saveParam writes; returns null when it does not exist or CommParamStore
	 * cannot load it, and the setup thread then falls back to the built-in table.
	 */
	private BluetoothCommParam loadCommParam(Context context) {
		CommParamStore store = new CommParamStore();
		File filesDir = context.getFilesDir();
		File btComParDir = new File(filesDir.getPath() + File.separator
				+ "btCommParam");
		File btComParFile = new File(filesDir.getPath() + File.separator
				+ "btCommParam" + File.separator + "btCommParams.xml");
		if (!btComParFile.exists()) {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"load-- " + btComParFile.toString() + ",not exist ");
			return null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw",
					"Load path = " + btComParFile.getAbsolutePath());
			if (store.load(btComParFile.getAbsolutePath())) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "load path success!");
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"load--commparams = " + store.getParams().toString());
				return store.getParams();
			} else {
				BluetoothLogger.warn("BluetoothCommManager_raw", "load--load path failure!");
				return null;
			}

		}
	}

	/**
	 * Connects the socket for one open. The constructor chooses the triple (saved file, else
	 * built-in table, then test values if testMode is on) and creates the first socket. run tries
	 * that method after a 1 s or 3 s delay, retries the same method once after 3 s when the
	 * settings say 1000 ms, then tries methods 1, 3 and 2 for those not yet used. Success saves
	 * the triple that worked, starts ExchangeThread and opens connectCondition.
	 */
	private class SetupConnectionThread extends Thread {
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		/**
		 * Set to 1 once a socket of that method has been created, so the fallback chain skips
		 * methods already tried; the success paths also use them to record which method worked.
		 */
		private int method1Used;
		private int method2Used;
		private int method3Used;

		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothDevice device) {
			this.device = device;
			method1Used = 0;
			method2Used = 0;
			method3Used = 0;
			BluetoothSocket tmp = null;
			// Runs on the open's thread; appContext2 supplies the files directory.
			BluetoothCommParam param = loadCommParam(appContext2);
			if (param == null) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"load par from FileSystem failed, load it from base table");
				rfCommMethod = commParam.XCP_getRfCommMethod();
				sleepTime = commParam.XCP_getSleepTime();
				needPair = commParam.XCP_getNeedPair();
				BluetoothLogger.warn("BluetoothCommManager_raw", "phone model=" + Build.MODEL
						+ ",RfCommMethod=" + rfCommMethod + ",sleepTime="
						+ sleepTime + ",needPair=" + needPair);
			} else {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"load par from FileSystem successful");
				rfCommMethod = param.XCP_getRfCommMethod();
				sleepTime = param.XCP_getSleepTime();
				needPair = param.XCP_getNeedPair();
				BluetoothLogger.warn("BluetoothCommManager_raw", "phone model=" + Build.MODEL
						+ ",RfCommMethod=" + rfCommMethod + ",sleepTime="
						+ sleepTime + ",needPair=" + needPair);
			}
			// Test values override whatever was loaded; the opens supply them through
			// setTestBluetoothParameter.
			if (testMode) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"isTestMode-user parameter:needPair=" + testNeedPair
								+ ",rfCommMethod=" + testRfCommMethod
								+ ",sleepTime=" + testSleepTime);
				needPair = testNeedPair;
				rfCommMethod = testRfCommMethod;
				sleepTime = testSleepTime;
			} else
				BluetoothLogger.warn("BluetoothCommManager_raw", "is not in TestMode");

			// Test settings apply to one thread only. The chosen triple is copied back into the
			// test statics, which lets calibrateCommParameter read the triple a default-parameter
			// open used.
			testMode = false;
			testNeedPair = needPair;
			testSleepTime = sleepTime;
			testRfCommMethod = rfCommMethod;

			BluetoothLogger.warn("BluetoothCommManager_raw",
					"Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

			// Below API level 10 only method 3 is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"Build.VERSION.SDK_INT<10,use RfCommMethod 3");
				rfCommMethod = 3;
			}

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				// Method 1: reflective insecure socket by UUID; method 2: reflective insecure
				// socket on channel argument 6; method 3 and any other value:
				// createRfcommSocketToServiceRecord, with other values stored as 3.
				if (rfCommMethod == 1) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "RfCommMethod=" + 1
							+ ",phone model=" + Build.MODEL);
					method1Used = 1;
					tmp = BluetoothReflector.createInsecureSocket(
							device.getClass(), device, SPP_UUID);
				} else if (rfCommMethod == 2) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "RfCommMethod=" + 2
							+ ",phone model=" + Build.MODEL);
					method2Used = 1;
					tmp = BluetoothReflector.createInsecureSocketByChannel(
							device.getClass(), device, 6);
				} else if (rfCommMethod == 3) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "RfCommMethod=" + 3
							+ ",phone model=" + Build.MODEL);
					method3Used = 1;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"RfCommMethod is default,phone model="
									+ Build.MODEL);
					method3Used = 1;
					rfCommMethod = 3;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				}

			} catch (IOException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"create() failed", e);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"IllegalArgumentException-", e);
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"NoSuchMethodException-", e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"IllegalAccessException-", e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				BluetoothLogger.errorWithException("BluetoothCommManager_raw",
						"InvocationTargetException-", e);
				e.printStackTrace();
			}
			// socket stays null if creation threw; run then skips the first attempt and goes to
			// the fallbacks.
			socket = tmp;
		}

        /**
         * Closes the socket to abort a connect in progress. While ExchangeThread is inside a read
         * (bondReady) it closes at once; otherwise it waits up to 1 s for stateLock, closes the
         * socket either way, and unlocks only what it acquired.
         */
        public void cancelConnect() {
            try {
                BluetoothLogger.warn("BluetoothCommManager_raw","SetupConnectionThread--cancel()");
                if(bondReady){
                    BluetoothLogger.warn("BluetoothCommManager_raw","SetupConnectionThread--cancel()--readBlockFlag="+bondReady);
                    if(null!=socket) {
                        socket.close();
                        socket = null;
                    }
                }else{
                    boolean locked = false;
                    try {
                        locked = stateLock.tryLock(1,TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothLogger.warn("BluetoothCommManager_raw","SetupConnectionThread--cancel()--get socketObjectLock");
                    if(null!=socket) {
                        socket.close();
                        socket = null;
                    }
                    if(locked){
                        stateLock.unlock();
                    }
                }
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_raw","unable to close socket,socket during connection failure",e);
            }
        }

		@SuppressLint("NewApi")
		@Override
		public void run() {
			BluetoothLogger.debug("BluetoothCommManager_raw", "BEGIN ConnectThread ");

			BluetoothSocket tmp = null;
			boolean connectSuccessful = false;

			// A break requested before the thread ran ends the attempt and wakes the open at once.
			if (userBreak) {
				BluetoothLogger.error("BluetoothCommManager_raw", "user BreakOpenProcess--1");
				if (setupThread != null)
					setupThread = null;

				setupSucceeded = false;
				connectCondition.open();
				return;
			}

			// mmSocket has no data
			if (socket == null) {
				BluetoothLogger.debug("BluetoothCommManager_raw", "mmSocket=null--0--");
			} else {// mmSocket has data

				// sleep time==1000ms
				if (sleepTime == 1000) {
					try {
						BluetoothLogger
								.debug("BluetoothCommManager_raw",
										"BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");

						if (connectTimedOut) {
							BluetoothLogger.debug("BluetoothCommManager_raw",
									"user set no delay,so no delay--1");
						} else {// no user set
							if (needPair == 1) {// needPair=1
								if (bondedBefore) {// bonded ok before
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);

								} else {
									// not bonded ok before
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							} else {// needPair=0
								BluetoothLogger
										.debug("BluetoothCommManager_raw",
												"par file indicate need not pair,so sleep 1s");
								Thread.sleep(1000);
							}
						}

						BluetoothLogger
								.debug("BluetoothCommManager_raw", "BEGIN mmSocket.connect()");
						// connect blocks until the link is up or fails; cancelConnect from another
						// thread closes the socket to break it.
						socket.connect();
						connectSuccessful = true;
						if (method1Used == 1) {
							// Records the method that worked in the test static, from which
							// calibration later builds its result.
							testRfCommMethod = 1;
						} else if (method2Used == 1) {
							testRfCommMethod = 2;

						} else if (method3Used == 1) {
							testRfCommMethod = 3;

						}

						// Save sleep time and needPair
						sleepTime = 1000;

						// A bond bypassed during this open (pairResult 0) is saved as needPair 0,
						// so the next open on this phone skips bonding.
						if (pairResult == 0) {
							needPair = pairResult;
						}
						BluetoothCommParam param = new BluetoothCommParam(
								rfCommMethod, sleepTime, needPair);
						boolean result = saveParam(appContext2, param);
						if (!result) {
							BluetoothLogger
									.error("BluetoothCommManager_raw",
											"saveBluetoothCommParameterToFileSystem() failed");

						}

					} catch (IOException e) {
						BluetoothLogger.error(
								"BluetoothCommManager_raw",
								"connect failed--1--IOException--message="
										+ e.getMessage());
						if (setupThread != null)
							setupThread.cancelConnect();

						connectSuccessful = false;

						// A message containing Host is down ends all attempts at once: the remote
						// device is taken as unreachable and the open is woken.
						if (e.getMessage().contains("Host is down")) {
							setupThread = null;
							setupSucceeded = false;

							connectCondition.open();

							return;
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager_raw",
								"connect failed--1--InterruptedException");
						if (setupThread != null)
							setupThread.cancelConnect();

						connectSuccessful = false;
					} catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager_raw",
								"connect failed--1--NullPointerException");
						if (setupThread != null)
							setupThread.cancelConnect();

						connectSuccessful = false;
					}

					// The open already gave up; return without signalling or touching shared
					// state, and count the exit.
					if (setupFailed) {
						BluetoothLogger.error("BluetoothCommManager_raw",
								"openFailedReturned,setup thread now return--1");

						openFailedCount++;
						return;
					}

					if (connectSuccessful == false) {

						if (connectTimedOut) {
							BluetoothLogger.debug("BluetoothCommManager_raw",
									"user set no delay,so no try delay 3s--1");
						} else {// no user set delay

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Between attempts the thread stops if a break, calibration, an
							// open-with-parameters or a pairing request is in progress.
							// calibrateCommParameter sets calibrating, so during calibration each
							// parameter gets only its first attempt.
							if (userBreak == true || calibrating == true
									|| openWithPara == true || pairing == true) {
								BluetoothLogger
										.error("BluetoothCommManager_raw", "user BreakOpenProcess--2");

								BluetoothLogger
										.error("BluetoothCommManager_raw",
												"isBreakOpenProcess="
														+ userBreak
														+ ",isCalibrating="
														+ calibrating
														+ ",isOpenWithPara="
														+ openWithPara + ",pairing="
														+ pairing);

								if (setupThread != null)
									setupThread = null;

								setupSucceeded = false;
								connectCondition.open();
								return;
							}
							// Retry with a fresh socket of the same method, because a socket whose
							// connect failed is closed by cancelConnect.
							try {
								if (rfCommMethod == 1) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"sleep 1s failed,try sleep 3s--RfCommMethod=1");
									method1Used = 1;
									tmp = BluetoothReflector
											.createInsecureSocket(
													device.getClass(), device,
													SPP_UUID);

								} else if (rfCommMethod == 2) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"sleep 1s failed,try sleep 3s--RfCommMethod=2");
									method2Used = 1;
									tmp = BluetoothReflector
											.createInsecureSocketByChannel(
													device.getClass(), device,
													6);

								} else if (rfCommMethod == 3) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"sleep 1s failed,try sleep 3s--RfCommMethod=3");
									method3Used = 1;
									tmp = device
											.createRfcommSocketToServiceRecord(SPP_UUID);

								} else {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"sleep 1s failed,try sleep 3s--RfCommMethod is default");
									method1Used = 1;
									tmp = BluetoothReflector
											.createInsecureSocket(
													device.getClass(), device,
													SPP_UUID);
								}

								socket = tmp;

								if (socket == null) {
									BluetoothLogger.error("BluetoothCommManager_raw",
											"mmSocket == null--1--");
								} else {

									// The retry waits 3 s and, on success, saves 3000 ms as the
									// sleep time for this phone.
									Thread.sleep(3000);
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
									socket.connect();
									connectSuccessful = true;

									if (method1Used == 1) {
										testRfCommMethod = 1;

									} else if (method2Used == 1) {
										testRfCommMethod = 2;

									} else if (method3Used == 1) {
										testRfCommMethod = 3;

									}
									// Save sleep time and needPair
									sleepTime = 3000;

									if (pairResult == 0) {
										needPair = pairResult;
									}

									BluetoothCommParam param = new BluetoothCommParam(
											rfCommMethod, sleepTime, needPair);
									boolean result = saveParam(appContext2,
											param);
									if (!result) {
										BluetoothLogger
												.error("BluetoothCommManager_raw",
														"saveBluetoothCommParameterToFileSystem() failed");

									}

								}

							} catch (IOException e) {
								BluetoothLogger.error(
										"BluetoothCommManager_raw",
										"connect failed--1--IOException--message="
												+ e.getMessage());
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;

								if (e.getMessage().contains("Host is down")) {
									setupThread = null;
									setupSucceeded = false;

									connectCondition.open();

									return;
								}

							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw",
										"connect failed--1--InterruptedException");
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								connectSuccessful = false;

							} catch (NoSuchMethodException e) {
								e.printStackTrace();
								connectSuccessful = false;

							} catch (IllegalAccessException e) {
								e.printStackTrace();
								connectSuccessful = false;

							} catch (InvocationTargetException e) {
								e.printStackTrace();
								connectSuccessful = false;

							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw",
										"connect failed--2--NullPointerException");
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;
							}
						}
					}

				} else {// sleep time is not 1000ms

					// Settings other than 1000 ms: a single attempt after 3 s, unless
					// connectTimedOut skips the delay.
					if (connectSuccessful == false) {
						try {
							if (connectTimedOut) {
								BluetoothLogger.debug("BluetoothCommManager_raw",
										"user set no delay,so no delay--2");
							} else {// no user set delay
								Thread.sleep(3000);
							}

							BluetoothLogger
									.debug("BluetoothCommManager_raw",
											"BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");

							// A null socket here throws NullPointerException, handled below like a
							// failed connect.
							socket.connect();
							connectSuccessful = true;
							if (method1Used == 1) {
								testRfCommMethod = 1;
							} else if (method2Used == 1) {
								testRfCommMethod = 2;

							} else if (method3Used == 1) {
								testRfCommMethod = 3;

							}

							// Save sleep time and needPair
							sleepTime = 3000;

							if (pairResult == 0) {
								needPair = pairResult;
							}
							BluetoothCommParam param = new BluetoothCommParam(
									rfCommMethod, sleepTime, needPair);
							boolean result = saveParam(appContext2, param);
							if (!result) {
								BluetoothLogger
										.error("BluetoothCommManager_raw",
												"saveBluetoothCommParameterToFileSystem() failed");

							}
						} catch (IOException e) {
							BluetoothLogger.error(
									"BluetoothCommManager_raw",
									"connect failed--1--IOException--message="
											+ e.getMessage());
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;

							if (e.getMessage().contains("Host is down")) {
								setupThread = null;
								setupSucceeded = false;

								connectCondition.open();

								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--1--InterruptedException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--3--NullPointerException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						}
					}

				}
			}

			// Checked after each group of attempts; the open may have given up while this thread
			// was waiting or connecting.
			if (setupFailed) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"openFailedReturned,setup thread now return--2");

				openFailedCount++;
				return;
			}

			String phoneModel = Build.MODEL;
			BluetoothLogger.debug("BluetoothCommManager_raw", "phone model=" + phoneModel);
			// First fallback: method 1 if it has not been tried, and only on API level 10 or
			// later; aborted is never set true by the opens, so the check passes.
			if (connectSuccessful == false && aborted == false) {

				// try other methods, sleep 3s
				if (Build.VERSION.SDK_INT >= 10) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Same abort conditions as before, plus one phone model string when
					// connectTimedOut is set.
					if (userBreak == true
							|| calibrating == true
							|| openWithPara == true
							|| pairing == true
							|| (phoneModel.equals("MX4") == true && connectTimedOut == true)) {
						BluetoothLogger.error("BluetoothCommManager_raw", "user BreakOpenProcess--4");
						BluetoothLogger
								.error("BluetoothCommManager_raw",
										"isBreakOpenProcess=" + userBreak
												+ ",isCalibrating="
												+ calibrating
												+ ",isOpenWithPara="
												+ openWithPara + ",pairing="
												+ pairing);
						if (setupThread != null)
							setupThread = null;

						setupSucceeded = false;
						connectCondition.open();
						return;
					}

					if (method1Used == 0) {

						BluetoothLogger
								.debug("BluetoothCommManager_raw",
										"try connect--RfCommMethod=1--sleep 3s ");

						try {
							tmp = BluetoothReflector.createInsecureSocket(
									device.getClass(), device, SPP_UUID);
							method1Used = 1;

							socket = tmp;

							try {
								if (socket == null) {
									BluetoothLogger.error("BluetoothCommManager_raw",
											"mmSocket == null--2--");
								} else {
									if (connectTimedOut) {
										BluetoothLogger
												.debug("BluetoothCommManager_raw",
														"user set no delay,so no delay--3");
									} else {// no user set delay
										Thread.sleep(3000);
									}

									BluetoothLogger.debug("BluetoothCommManager_raw",
											"BEGIN mmSocket.connect()---1 ");
									socket.connect();
									connectSuccessful = true;

									if (method1Used == 1) {
										testRfCommMethod = 1;
									}

									rfCommMethod = 1;
									// The saved sleep time comes from the built-in table: 3000 if
									// the table says 3000, else 1000.
									if (commParam.XCP_getSleepTime() == 3000) {
										BluetoothLogger
												.debug("BluetoothCommManager_raw",
														"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}

									if (pairResult == 0) {
										needPair = pairResult;
									}

									BluetoothCommParam param = new BluetoothCommParam(
											rfCommMethod, sleepTime, needPair);
									boolean result = saveParam(appContext2,
											param);
									if (!result) {
										BluetoothLogger
												.error("BluetoothCommManager_raw",
														"saveBluetoothCommParameterToFileSystem() failed");

									}
								}
							} catch (IOException e) {
								BluetoothLogger.error(
										"BluetoothCommManager_raw",
										"connect failed--2--IOException--message="
												+ e.getMessage());

								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;

								if (e.getMessage().contains("Host is down")) {
									setupThread = null;
									setupSucceeded = false;

									connectCondition.open();

									return;
								}

							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw",
										"connect failed--2--InterruptedException");
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;
							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw",
										"connect failed--4--NullPointerException");
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;
							}
						} catch (IOException e1) {
							e1.printStackTrace();
							connectSuccessful = false;
						} catch (IllegalArgumentException e) {
							BluetoothLogger.errorWithException("BluetoothCommManager_raw",
									"IllegalArgumentException-", e);
							e.printStackTrace();
							connectSuccessful = false;
						} catch (NoSuchMethodException e) {
							BluetoothLogger.errorWithException("BluetoothCommManager_raw",
									"NoSuchMethodException-", e);
							e.printStackTrace();
							connectSuccessful = false;

						} catch (IllegalAccessException e) {
							BluetoothLogger.errorWithException("BluetoothCommManager_raw",
									"IllegalAccessException-", e);
							e.printStackTrace();
							connectSuccessful = false;

						} catch (InvocationTargetException e) {
							BluetoothLogger.errorWithException("BluetoothCommManager_raw",
									"InvocationTargetException-", e);
							e.printStackTrace();
							connectSuccessful = false;

						}
					}
				}
			}

			if (setupFailed) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"openFailedReturned,setup thread now return--3");

				openFailedCount++;
				return;
			}

			// Second fallback: method 3 if not yet tried; it needs no reflection, so only
			// IOException and IllegalArgumentException are caught around it.
			if (connectSuccessful == false && aborted == false) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (userBreak == true || calibrating == true
						|| openWithPara == true || pairing == true
						|| (phoneModel.equals("MX4") == true && connectTimedOut == true)) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"isBreakOpenProcess=" + userBreak
									+ ",isCalibrating=" + calibrating
									+ ",isOpenWithPara=" + openWithPara + ",pairing="
									+ pairing);
					BluetoothLogger.error("BluetoothCommManager_raw", "user BreakOpenProcess--5");
					if (setupThread != null)
						setupThread = null;

					setupSucceeded = false;
					connectCondition.open();
					return;
				}

				if (method3Used == 0) {

					BluetoothLogger
							.debug("BluetoothCommManager_raw",
									"try connect--RfCommMethod=3--sleep 3s ");

					try {
						BluetoothLogger.debug("BluetoothCommManager_raw", "RfCommMethod=3 ");
						tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
						method3Used = 1;

						socket = tmp;

						try {
							if (socket == null) {
								BluetoothLogger.error("BluetoothCommManager_raw",
										"mmSocket == null--3--");
							} else {

								if (connectTimedOut) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"user set no delay,so no delay--4");
								} else {// no user set delay
									Thread.sleep(3000);
								}

								BluetoothLogger.debug("BluetoothCommManager_raw",
										"BEGIN mmSocket.connect()---3 ");
								socket.connect();
								connectSuccessful = true;

								if (method3Used == 1) {
									testRfCommMethod = 3;
								}

								// Success records method 3 and the built-in sleep time before
								// saving.
								rfCommMethod = 3;
								if (commParam.XCP_getSleepTime() == 3000) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}

								if (pairResult == 0) {
									needPair = pairResult;
								}
								BluetoothCommParam param = new BluetoothCommParam(
										rfCommMethod, sleepTime, needPair);
								boolean result = saveParam(appContext2,
										param);
								if (!result) {
									BluetoothLogger
											.error("BluetoothCommManager_raw",
													"saveBluetoothCommParameterToFileSystem() failed");

								}
							}
						} catch (IOException e) {
							BluetoothLogger.error(
									"BluetoothCommManager_raw",
									"connect failed--4--IOException--message="
											+ e.getMessage());
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;

							if (e.getMessage().contains("Host is down")) {
								setupThread = null;
								setupSucceeded = false;

								connectCondition.open();

								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--1--InterruptedException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--6--NullPointerException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						connectSuccessful = false;
					} catch (IllegalArgumentException e) {
						BluetoothLogger.errorWithException("BluetoothCommManager_raw",
								"IllegalArgumentException-", e);
						e.printStackTrace();
						connectSuccessful = false;
					}
				}
			}

			if (setupFailed) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"openFailedReturned,setup thread now return--4");

				openFailedCount++;
				return;
			}

			// Last fallback: method 2 on channel argument 6 if not yet tried.
			if (connectSuccessful == false && aborted == false) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (userBreak == true || calibrating == true
						|| openWithPara == true || pairing == true
						|| (phoneModel.equals("MX4") == true && connectTimedOut == true)) {
					BluetoothLogger.error("BluetoothCommManager_raw", "user BreakOpenProcess--6");
					BluetoothLogger
							.error("BluetoothCommManager_raw",
									"isBreakOpenProcess=" + userBreak
											+ ",isCalibrating=" + calibrating
											+ ",isOpenWithPara=" + openWithPara
											+ ",pairing=" + pairing);
					if (setupThread != null)
						setupThread = null;

					setupSucceeded = false;
					connectCondition.open();
					return;
				}

				if (method2Used == 0) {

					BluetoothLogger
							.debug("BluetoothCommManager_raw",
									"try connect--RfCommMethod=2--sleep 3s ");

					try {
						BluetoothLogger.debug("BluetoothCommManager_raw", "RfCommMethod=2 ");
						tmp = BluetoothReflector.createInsecureSocketByChannel(
								device.getClass(), device, 6);
						method2Used = 1;

						socket = tmp;

						try {
							if (socket == null) {
								BluetoothLogger.error("BluetoothCommManager_raw",
										"mmSocket == null--4--");
							} else {
								if (connectTimedOut) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"user set no delay,so no delay--5");
								} else {// no user set delay
									Thread.sleep(3000);
								}

								BluetoothLogger.debug("BluetoothCommManager_raw",
										"BEGIN mmSocket.connect()---2 ");
								socket.connect();
								connectSuccessful = true;
								if (method2Used == 1) {
									testRfCommMethod = 2;
								}

								// After this attempt the triple is saved only when pairResult is
								// 0; otherwise the connect succeeds without saving.
								if (pairResult == 0) {
									needPair = pairResult;
									rfCommMethod = 2;

									if (commParam.XCP_getSleepTime() == 3000) {
										BluetoothLogger
												.debug("BluetoothCommManager_raw",
														"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---3 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}

									BluetoothCommParam param = new BluetoothCommParam(
											rfCommMethod, sleepTime, needPair);
									boolean result = saveParam(appContext2,
											param);
									if (!result) {
										BluetoothLogger
												.error("BluetoothCommManager_raw",
														"saveBluetoothCommParameterToFileSystem() failed");
									}
								}
							}
						} catch (IOException e) {
							BluetoothLogger.error(
									"BluetoothCommManager_raw",
									"connect failed--3--IOException--message="
											+ e.getMessage());
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;

							if (e.getMessage().contains("Host is down")) {
								setupThread = null;
								setupSucceeded = false;

								connectCondition.open();

								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--3--InterruptedException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--7--NullPointerException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						connectSuccessful = false;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						connectSuccessful = false;

					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						connectSuccessful = false;

					} catch (IllegalAccessException e) {
						e.printStackTrace();
						connectSuccessful = false;

					} catch (InvocationTargetException e) {
						e.printStackTrace();
						connectSuccessful = false;

					}
				}
			}

			// All attempts failed: setupThread is cleared and the open woken with setupSucceeded
			// false.
			if (connectSuccessful == false) {
				BluetoothLogger.error("BluetoothCommManager_raw", "connect failed");

				setupThread = null;
				setupSucceeded = false;

				connectCondition.open();

				return;
			} else {
				BluetoothLogger.debug("BluetoothCommManager_raw", "connect ok");

				// The connected socket is kept for the download methods, which build their
				// downloader on it.
				connectedSocket = socket;

				setupThread = null;

				// Any ExchangeThread from before is cancelled so only one thread reads the socket.
				if (callbackTask != null) {
					callbackTask.cancel();
					callbackTask = null;
				}

				callbackTask = new ExchangeThread(socket);

				callbackTask.start();

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// setupSucceeded is written before connectCondition opens, so the open reads true
				// when it wakes.
				setupSucceeded = true;

				connectCondition.open();
			}
		}

	}
    /**
     * Set by exchangeData and cleared by CtrlThread when it reports a timeout or error, so one
     * exchange yields at most one such callback; the close paths also clear it.
     */
    private boolean isExchanging = false;

    /**
     * Reads the connected socket for the life of the link. It loops without blocking, polling
     * available under stateLock and reading only when bytes are pending, and posts each chunk of
     * up to 4096 bytes to the control thread or, during a download, to the downloader. The loop
     * ends when a close sets broadcastReady, when the adapter turns off, or on an I/O error.
     */
    private class ExchangeThread extends Thread {
        private BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        /**
         * The streams are taken once; if getting them throws, they stay null and the first use in
         * run fails with NullPointerException, caught there.
         */
        public ExchangeThread(BluetoothSocket bluetoothSocket) {
            BluetoothLogger.warn("BluetoothCommManager_raw","create ExchangeThread");
            socket = bluetoothSocket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = bluetoothSocket.getInputStream();
                tmpOut = bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_raw","temp sockets not created",e);

            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[4096];
            try {
                // broadcastReady is set true by the close paths and false by the opens, so it ends
                // this loop on close.
                while (!broadcastReady) {
                    stateLock.lock();
                    // An adapter switched off ends the thread and, unless a close is under way,
                    // posts code 20 so the link is reported lost and closed.
                    boolean enable =defaultAdapter.isEnabled();
                    if(!enable){
                        BluetoothLogger.warn("BluetoothCommManager_raw","BluetoothAdapter is disabled");
                        if(stateLock!=null) {
                            try{
                                stateLock.unlock();
                            }
                            catch(java.lang.IllegalMonitorStateException e){
                                BluetoothLogger.error("BluetoothCommManager_raw","IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");

                            }
                        }
                        if(broadcastReady) return;
                        if(ctrlHandler!=null){
                            Message msg = ctrlHandler.obtainMessage();
                            msg.arg1 = 20;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                        return;
                    }
                    if (socket == null) {
                        stateLock.unlock();
                        return;
                    }
                    // available never blocks, so the loop holds stateLock only briefly when no
                    // data is pending; the read follows only when bytes are waiting.
                    if (inputStream.available() != 0) {
                        BluetoothLogger.warn("BluetoothCommManager_raw","begin read");
                        // bondReady marks the read in progress so the cancel methods close the
                        // socket without waiting for stateLock, which this thread holds.
                        bondReady = true;
                        BluetoothLogger.warn("BluetoothCommManager_raw","begin read------22222");
                        int readLen = 0;
                        for (int i = 0; i < buffer.length; i++)
                            buffer[i] = 0;
                        readLen = inputStream.read(buffer);
                        bondReady = false;
                        if (readLen > 0) {
                            byte[] recvCommData =new byte[readLen];
                            System.arraycopy(buffer, 0, recvCommData, 0, readLen);


                            BluetoothLogger.error("BluetoothCommManager_raw","read thread readLen="+readLen);
                            // During a download received bytes go to the downloader's handler as
                            // what 2 with the length in arg1, not to the control thread.
                            if (downloading) {
                                if(downloader!=null && downloader.unpackHandler!=null) {
                                    downloader.unpackHandler.obtainMessage(2, readLen, -1, recvCommData).sendToTarget();
                                }
                            } else {
                                // openLock keeps the state change and the post ordered with
                                // exchangeData, so a reply is never handled before the exchange
                                // has set state 4.
                                openLock.lock();
                                if (ctrlHandler != null) {
                                    // data arriving while sending switches the state to receiving
                                    if (getCurrentState() == 2) {
                                        setCurrentState(4);
                                    }
                                    Message msg = ctrlHandler.obtainMessage();
                                    msg.arg1 = 0;
                                    msg.obj = recvCommData;
                                    msg.sendToTarget();
                                }
                                openLock.unlock();
                            }
                        }
                    }
                    stateLock.unlock();
                }
                BluetoothLogger.warn("BluetoothCommManager_raw","user close device, so exit ExchangeThread");
            } catch (IOException e) {

                BluetoothLogger.error("BluetoothCommManager_raw","IOException in ExchangeThread run()");
                if(stateLock!=null) {
                    try {
                        stateLock.unlock();
                    }
                    catch(java.lang.IllegalMonitorStateException e1){
                        BluetoothLogger.error("BluetoothCommManager_raw","IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }

                // An I/O error outside a close is reported as a disconnect through code 20.
                if(!broadcastReady && ctrlHandler!=null){
                    Message msg = ctrlHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }catch(NullPointerException e2) {
                e2.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw","NullPointerException in ExchangeThread run()");
                if(stateLock!=null) {
                    try {
                        stateLock.unlock();
                    }
                    catch(java.lang.IllegalMonitorStateException e){

                        BluetoothLogger.error("BluetoothCommManager_raw","IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }
            }catch(Exception e3) {
                e3.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw","unknown Exception in ExchangeThread run()");
                if(stateLock!=null) {
                    try {
                        stateLock.unlock();
                    }
                    catch(java.lang.IllegalMonitorStateException e){
                        BluetoothLogger.error("BluetoothCommManager_raw","IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }
            }
        }

        /* Sends data to the remote device */
        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_raw","Exception during write",e);
                if(ctrlHandler!=null){
                    Message msg = ctrlHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }
        }

        /* Closes the socket of the connection. */
        public void cancel() {
            // Same closing rule as cancelConnect: immediately while a read is in progress,
            // otherwise after trying stateLock for up to 1 s.
            try {
                BluetoothLogger.warn("BluetoothCommManager_raw","ExchangeThread--cancel()");
                if(bondReady){
                    BluetoothLogger.warn("BluetoothCommManager_raw","ExchangeThread--cancel()--readBlockFlag="+bondReady);
                    if(null!=socket) {
                        socket.close();
                        socket = null;
                    }
                }else{
                    boolean locked = false;
                    try {
                        locked = stateLock.tryLock(1,TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothLogger.warn("BluetoothCommManager_raw","ExchangeThread--cancel()--get socketObjectLock");
                    if(null!=socket) {
                        socket.close();
                        socket = null;
                    }
                    if(locked){
                        stateLock.unlock();
                    }
                }
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_raw","close() of connect socket failed",e);
            }
        }
    }

    /**
     * Looper thread that interprets every link event under openLock: arg1 0 carries received
     * bytes, 20 a lost link and anything else, 14 in particular, an error or timeout. What a
     * message means depends on connectState: data is accepted only in state 4, and timeouts are
     * reported only in master-slave mode while an exchange is marked in progress.
     */
    private class CtrlThread extends Thread {

        public void run() {
            Looper.prepare();
            // ctrlHandler is static and assigned here, after Looper.prepare, so it binds to this
            // thread; the open pauses 50 ms before marking the link open.
            ctrlHandler = new Handler() {

                public void handleMessage(Message msg) {
                    BluetoothLogger.error("BluetoothCommManager_raw", "CtrlThread handleMessage result:" + msg.arg1);
                    // Taken for every message; each handled state below releases it before the
                    // next message is taken.
                    openLock.lock();
                    BluetoothLogger.error("BluetoothCommManager_raw", "CtrlThread  lock 1");
                    if (msg.arg1 == 0) {
                        byte[] recvCommData = (byte[]) msg.obj;
                        if (recvCommData == null) {
                            BluetoothLogger.error("BluetoothCommManager_raw", "recvCommData==null");
                        }
                        BluetoothLogger.error("BluetoothCommManager_raw", "Device state:" + getCurrentState());
                        // Received data is accepted only in state 4; in the other states it is
                        // dropped. Because ExchangeThread moves state 2 to 4 when data arrives,
                        // unsolicited data on an idle link is delivered too.
                        switch (getCurrentState()) {
                            case 0:
                                openLock.unlock();
                                break;
                            case 1:
                                openLock.unlock();
                                break;
                            case 2:
                                openLock.unlock();
                                break;
                            case 3:
                                openLock.unlock();
                                break;
                            case 4: {
                                if (recvCommData == null) {
                                    BluetoothLogger.warn("BluetoothCommManager_raw", "recvCommData==null in ctrl thread");
                                }
                                Log.d("BluetoothCommManager_raw", "SUCCESS STATE_RECVING");
                                // The copy goes to the callback thread, so the ExchangeThread
                                // array is not shared with user code.
                                byte[] data = new byte[recvCommData.length];
                                for (int i = 0; i < recvCommData.length; i++) {
                                    data[i] = recvCommData[i];
                                }
                                // State returns to 2 and the reply timer is cancelled before
                                // delivery, so a late timer cannot turn this reply into a timeout.
                                resetExchangeState();
                                if (discoveryTimer != null) {
                                    discoveryTimer.cancel();
                                    discoveryTimer = null;
                                }
                                if (callbackHandler != null) {
                                    callbackHandler.obtainMessage(1, recvCommData.length, -1, data).sendToTarget();
                                }
                                openLock.unlock();
                                break;
                            }
                            case 5:
                                openLock.unlock();
                                break;
                            case 6:
                                openLock.unlock();
                                break;
                            default:
                                break;
                        }
                    } else if (msg.arg1 == 20) {
                        Log.e("BluetoothCommManager_raw", "ctrl thread--disconnect");
                        // Released before closeResource, which takes openLock itself and quits
                        // this looper; the user is told on a separate thread, with download errors
                        // reported as -11.
                        openLock.unlock();
                        if (downloading) {
                            BluetoothLogger.error("BluetoothCommManager_raw", "ctrl thread--disconnect,is download");
                            new Thread() {
                                public void run() {
                                    if (downloadCallback != null) {
                                        downloadCallback.onDownloadError(-11);
                                    }
                                }
                            }.start();
                        } else {
                            BluetoothLogger.error("BluetoothCommManager_raw", "ctrl thread--disconnect,is not download");
                            new Thread() {
                                public void run() {
                                    if (callback != null) {
                                        callback.onError(20, "Bluetooth channel disconnected");
                                    }
                                }
                            }.start();
                        }
                        // Called from this looper thread: quitting the looper lets this message
                        // finish and then ends the thread.
                        closeResource();
                    } else {
                        // ErrorInfo builds the code and message from arg1 for the error callback
                        // below.
                        final ErrorInfo error = new ErrorInfo(8, "Unknown Error, call closeResource and open device again.");
                        error.setCode(msg.arg1);
                        error.setMessageFromCode(msg.arg1);
                        Log.w("BluetoothCommManager_raw", "DeviceState=" + getCurrentState());
                        switch (getCurrentState()) {
                            case 0:
                                openLock.unlock();
                                break;
                            case 1:
                                openLock.unlock();
                                break;
                            case 2:
                                openLock.unlock();
                                break;
                            case 3:
                                if (msg.arg1 == 14) {
                                    Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_SENDING");
                                    // Timeout while still sending (state 3): reported only in
                                    // master-slave mode, and isExchanging is cleared so it is
                                    // reported once.
                                    if (commMode == 0 && isExchanging) {
                                        isExchanging = false;
                                        new Thread() {
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onTimeout();
                                                }
                                            }
                                        }.start();
                                    }
                                }
                                openLock.unlock();
                                break;
                            case 4:
                                // In state 4 any non-data message ends the exchange: state back to
                                // 2 and the timer cancelled before the outcome is reported.
                                resetExchangeState();
                                if (discoveryTimer != null) {
                                    discoveryTimer.cancel();
                                    discoveryTimer = null;
                                }
                                openLock.unlock();
                                // Example: an exchange with a 3000 ms timeout and no reply gets
                                // code 14 here after 3 s; a master-slave caller gets onTimeout, a
                                // duplex caller nothing.
                                if (msg.arg1 == 14) {
                                    Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_RECVING");
                                    Log.d("BluetoothCommManager_raw", "ctrlThead:timeout,commMode=" + commMode + ",isExchanging=" + isExchanging);
                                    if (commMode == 0 && isExchanging) {
                                        isExchanging = false;
                                        new Thread() {
                                            public void run() {
                                                if (callback != null) {
                                                    callback.onTimeout();
                                                }
                                            }
                                        }.start();
                                    }
                                    break;
                                }
                                // Codes other than 14 in state 4 end the exchange and are reported
                                // through onError with the code ErrorInfo set.
                                if (isExchanging) {
                                    isExchanging = false;
                                }
                                new Thread() {
                                    public void run() {
                                        if (callback != null) {
                                            callback.onError(error.getCode(), error.getMessage());
                                        }
                                    }
                                }.start();
                                break;
                            case 5: {
                                Log.e("BluetoothCommManager_raw", "cancel failed!");
                                openLock.unlock();
                                break;
                            }
                            case 6: {
                                Log.e("BluetoothCommManager_raw", "shutdown failed!");
                                openLock.unlock();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            };
            Looper.loop();
        }
    }

    @Override
    public void stopCalibrate() {
        BluetoothLogger.warn("BluetoothCommManager_raw","stopCalibrate()");
        // Checked only at the start of each calibration round; an open already running finishes
        // first.
        calibrateStopped = true;
    }

    private CalibrateParamCallback calibrateCallback = null;
    private String calibrateInfo = null;
    private double calibrateParamA = 0;
    private double calibrateParamB = 0;
    private BluetoothCommParam calibrateCommParam = null;
    private boolean calibrating = false;
    private boolean calibrateStopped = false;

	private static String libVersion = "btRaw_1.1.4.0804";
	private boolean openWithPara = false;
	private BluetoothSocket connectedSocket;
	private static int openFailedCount = 0;

	
	
	/**
	 * Reports whether the last open completed and no close has run since; a link lost without a
	 * close still counts until code 20 is handled.
	 */
	@Override
	public boolean isConnected() {
		return opened;
	}

	@Override
	public void breakOpenProcess() {
		BluetoothLogger.warn("BluetoothCommManager_raw", "breakOpenProcess");
		// Only sets the flag; the setup thread, the pairing receiver and the opens act on it at
		// their next check.
		userBreak = true;
	}

	@Override
	public int openDevice(String identifier, CommParameter params) {
		BluetoothLogger.warn("BluetoothCommManager_raw", "openDevice(identifier, param) begin!");
		// Delegates to tryOpenDevice, so the parameter number in params decides the triple the
		// setup thread uses.
		BluetoothCommParam param = params.getBluetoothCommParam();
		int status = tryOpenDevice(identifier, param);
		return status;
	}

	@Override
	public int openDevice(String identifier, CommParameter params,
			CommunicationCallBack cb, CommunicationMode mode) {
		BluetoothLogger.warn("BluetoothCommManager_raw",
				"openDevice(identifier,param, cb, mode) begin!");
		// Delegates to tryOpenDevice4, which rebuilds the parameter from its triple before
		// applying it.
		int status = tryOpenDevice4(identifier,
				params.getBluetoothCommParam(), cb, mode);
		return status;
	}
	

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		// The manager reports BLUETOOTH_RAW, while the DeviceInfo entries it builds carry
		// BLUETOOTH.
		return DeviceCommunicationChannel.BLUETOOTH_RAW;
	}
	private BluetoothCommParam commParam2 = null;

	/**
	 * Runs synchronously on the caller's thread: for each parameter number j from 0 to 12 it
	 * closes any link, removes the bond, waits 3 s and tries tryOpenDevice with that number. The
	 * first success closes the link and reports the working parameter through onComplete(0, ...)
	 * on a new thread and returns true; stopCalibrate gives -4, a null identifier -1, a
	 * calibration already running -2, and no success -3.
	 */
	@Override
	public boolean calibrateCommParameter(final String identifier,
			CalibrateParamCallback cpcb) {
		BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter begin!!");
		calibrateCallback = cpcb;
		if (identifier == null) {
			if (null != cpcb) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--identifiers==null");
				calibrateInfo = "identifiers==null";
				final String info = calibrateInfo;
				new Thread() {
					public void run() {
						calibrateCallback.onInformation(info);
						calibrateCallback.onComplete(-1, null);
					};
				}.start();
			}
			calibrating = false;
			return false;
		}
		// A second call while one runs is refused with -2 and leaves the running calibration
		// untouched.
		if (calibrating) {
			if (null != cpcb) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--is Calibrating now, can't calibrate again!");
				calibrateInfo = "is Calibrating now, can't calibrate again!";
				final String info = calibrateInfo;
				new Thread() {
					public void run() {
						calibrateCallback.onInformation(info);
						calibrateCallback.onComplete(-2, null);
					};
				}.start();
			}
			return false;
		}
		calibrating = true;
		calibrateStopped = false;
		int status = -100;
		double progressSum = 0.0;
		double progressTotal = 0.0;
		int i, j;
		BluetoothDevice device = null;
		// sum of all parameter indexes, used as the progress denominator
		for (i = 0; i < 13; i++) {
			// progressTotal is 0+1+...+12 = 78; progressSum grows by j each round, so after round
			// 3 progress is (0+1+2+3)*100/78, about 7.7 percent.
			progressTotal += i;
		}
		for (j = 0; j < 13; j++) {
			if (calibrateStopped) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--exit beacuse stopCalibrate()");
				if (null != cpcb) {
					calibrateInfo = "stopCalibrate successful";
					final String info = calibrateInfo;
					new Thread() {
						public void run() {
							calibrateCallback.onInformation(info);
							calibrateCallback.onComplete(-4, null);
						};
					}.start();
				}
				calibrating = false;
				return false;
			}
			// Round 0 selects parameter number 0, which setTestBluetoothParameter treats as test
			// mode off, so that round uses the saved or built-in settings.
			commParam2 = new BluetoothCommParam((short) j);
			BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--try use PARAMETER_NUMBER_"
					+ commParam2.getBluetoothParamNumber());
			progressSum += j;
			if (null != cpcb) {
				if (j == 0) {
					calibrateInfo = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					calibrateInfo = "try use PARAMETER_NUMBER_"
							+ commParam2.getBluetoothParamNumber()
							+ " to open";
				}
				calibrateParamA = progressSum;
				calibrateParamB = progressTotal;
				final String info = calibrateInfo;
				new Thread() {
					public void run() {
						calibrateCallback.onInformation(info);
						calibrateCallback
								.onProgress(calibrateParamA * 100.0
										/ calibrateParamB);
					};
				}.start();
			}
			// Any open link is closed first so tryOpenDevice does not return 0 for a link it did
			// not make.
			closeResource();
			device = defaultAdapter
					.getRemoteDevice(identifier);
			// The bond is removed so each parameter set is tried from an unbonded device, which
			// exercises its needPair setting.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					if (!BluetoothReflector.removeBond(device.getClass(), device)) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "cancel pair failed");
					} else {
						BluetoothLogger.warn("BluetoothCommManager_raw", "cancel pair Success");
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.warn("BluetoothCommManager_raw", "cancel pair Exception");
				}
			} else {
				BluetoothLogger.warn("BluetoothCommManager_raw", "not paired");
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 尝试用这个配置连连接一次
			status = tryOpenDevice(identifier, commParam2);
			if (status == 0) {
				// 成功退出，并回调onComplete
				BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--PARAMETER_NUMBER_"
						+ commParam2.getBluetoothParamNumber() + " is ok");
				closeResource();
				if (null != cpcb) {
					if (j == 0) {
						// For round 0, the working triple is read from the test statics that the
						// setup thread filled with what it actually used.
						commParam2 = new BluetoothCommParam(testRfCommMethod,
								testSleepTime, testNeedPair);
						// 使用内置的试一下
						calibrateInfo = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						calibrateInfo = "PARAMETER_NUMBER_"
								+ commParam2.getBluetoothParamNumber() + " is ok";
					}
					final String info = calibrateInfo;
					new Thread() {
						public void run() {
							calibrateCallback.onInformation(info);
							calibrateCallback.onProgress(100.0);
							CommParameter param = new CommParameter(
									commParam2,
									CommParameter.CommParamType.TYPE_BLUETOOTH);
							calibrateCallback.onComplete(0, param);
						};
					}.start();
					// calibrating is cleared on every return, so stopCalibrate and later
					// calibrations start fresh.
					calibrating = false;
					return true;
				} else {
					BluetoothLogger.warn("BluetoothCommManager_raw","calibrateCommParameter--cpcb=null,return directly");
					calibrating = false;
					return true;
				}
			} else {
				BluetoothLogger.warn("BluetoothCommManager_raw","calibrateCommParameter--PARAMETER_NUMBER_"
						+ commParam2.getBluetoothParamNumber()+
						" is failed");
				if (null != cpcb) {
					if (j == 0) {
						calibrateInfo = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						calibrateInfo = "PARAMETER_NUMBER_"
								+ commParam2.getBluetoothParamNumber()
								+ " is failed";
					}
					final String info = calibrateInfo;
					new Thread() {
						public void run() {
							calibrateCallback.onInformation(info);
						};
					}.start();
				}
			}
		}
		BluetoothLogger.warn("BluetoothCommManager_raw", "calibrateCommParameter--sorry...all para is failed,");
		if (null != cpcb) {
			calibrateInfo = "all PARAMETER_NUMBER failed";
			final String info = calibrateInfo;
			new Thread() {
				public void run() {
					calibrateCallback.onInformation(info);
					calibrateCallback.onComplete(-3, null);
				};
			}.start();
		}
		calibrating = false;
		return false;
	}

	@Override
	public void cancelDownload() {

	}

	@Override
	public void newDownload(String content, DownloadCallback callback) {

	}

	@Override
	public void downLoad(final String targetFilePathOnDevice,
			DownloadCallback callback, final  String localPath) {
		downloadCallback = callback;
		// Not open: error -6 is reported on a new thread and nothing else changes.
		if (!opened) {
			BluetoothLogger.error("BluetoothCommManager_raw", "downLoad-1-: Device is not open");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-6);
					}
				};
			}.start();
			return;
		}
		// A download already running is refused with -7 reported on a new thread.
		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager_raw", "downLoad-2-: is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-7);
					}
				};
			}.start();
			return;
		}
		// downloading makes exchangeData return -3 and sends received bytes to the downloader.
		downloading = true;
		downloader = new BluetoothDownloader(connectedSocket, targetFilePathOnDevice);
		// Runs synchronously on the caller's thread; the result is only logged, since the
		// downloader reports to the callback itself.
		int ret = downloader.downloadWithConfig(targetFilePathOnDevice, callback, localPath);
		if (ret != 0) {
			LogUtil2.error("BluetoothCommManager_raw", "landi_download.downLoad failed,ret=" + ret);
			switch (ret) {
			case -1:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unsurpported file error");
				break;
			case -2:
				BluetoothLogger.warn("BluetoothCommManager_raw", "handshark error");
				break;
			case -3:
				BluetoothLogger.warn("BluetoothCommManager_raw", "file path error");
				break;
			case -4:
				BluetoothLogger.warn("BluetoothCommManager_raw", "Failed to operate the file");
				break;
			case -5:
				BluetoothLogger.warn("BluetoothCommManager_raw", "file transmit error");
				break;
			case -7:
				BluetoothLogger.warn("BluetoothCommManager_raw", "it is downloading currently, it can not download now.");
				break;
			case -8:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unknown error");
				break;

			default:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unknown error");
				break;
			}
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw", "tmsSend successful");
		}
		// The link is closed after every download, successful or not, with the short ACL wait.
		setCloseNoWaitAclDisconnect(true);
		closeResource();
		downloader.endDownload();
		downloading = false;
		downloader = null;
	}

	@Override
	public void downLoad(String targetFilePathOnDevice, DownloadCallback callback) {

		downloadCallback = callback;
		if (!opened) {
			BluetoothLogger.error("BluetoothCommManager_raw", "downLoad-1-: Device is not open");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-6);
					}
				};
			}.start();
			return;
		}
		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager_raw", "downLoad-2-: is downloading state,you cann't download again");
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-7);
					}
				};
			}.start();
			return;
		}
		downloading = true;
		// Same sequence as the overload with a local path, using downloadFile instead of
		// downloadWithConfig.
		downloader = new BluetoothDownloader(connectedSocket, targetFilePathOnDevice);
		int ret = downloader.downloadFile(targetFilePathOnDevice, callback);
		if (ret != 0) {
			LogUtil2.error("BluetoothCommManager_raw", "landi_download.downLoad failed,ret=" + ret);
			switch (ret) {
			case -1:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unsurpported file error");
				break;
			case -2:
				BluetoothLogger.warn("BluetoothCommManager_raw", "handshark error");
				break;
			case -3:
				BluetoothLogger.warn("BluetoothCommManager_raw", "file path error");
				break;
			case -4:
				BluetoothLogger.warn("BluetoothCommManager_raw", "Failed to operate the file");
				break;
			case -5:
				BluetoothLogger.warn("BluetoothCommManager_raw", "file transmit error");
				break;
			case -7:
				BluetoothLogger.warn("BluetoothCommManager_raw", "it is downloading currently, it can not download now.");
				break;
			case -8:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unknown error");
				break;

			default:
				BluetoothLogger.warn("BluetoothCommManager_raw", "unknown error");
				break;
			}
		} else {
			BluetoothLogger.warn("BluetoothCommManager_raw", "tmsSend successful");
		}
		setCloseNoWaitAclDisconnect(true);
		closeResource();
		downloader.endDownload();
		downloading = false;
		downloader = null;
	}

	@Override
	public int getCommunicationMode() {
		// Returns the constant 0; the mode chosen by an open is kept in commMode and is not read
		// here.
		return 0;
	}
}
