package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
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
import android.util.Log;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import android.content.IntentFilter;
import java.util.HashMap;
import java.util.List;
import java.io.File;
import java.io.IOException;
import com.landicorp.bluetooth.ErrorInfo;
import com.landicorp.liu.comm.api.ParamLoader;
import com.landicorp.bluetooth.LogUtil2;
import com.landicorp.robert.comm.adapter.CommParameter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth SPP communication manager kept as a single instance. Its static broadcast receiver and
 * static fields are shared across that instance, so static state outlives any one connection.
 */
public class BluetoothCommManager2 extends CommunicationManagerBase {

    private enum SearchState {
        NOTSTART,
        START,
        FINISHED
    }

    /**
     * Receive-parser states, in the order the frame fields arrive: start byte, type, frame number
     * high then low byte, length high then low byte, data, LRC check byte, end byte.
     */
    private enum FrameState {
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
     * Runs on the Timer's own thread, not on the main looper.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error(TAG, "ScanTimeoutTask--run()");
            BluetoothCommManager2.this.stopDiscovery3();
        }
		public void onScanTimeout() {
			BluetoothLogger.error(TAG,"ScanTimeoutTask--run()");
			stopDiscovery3();
		}
    }

    /**
     * Fetches the default adapter on the main looper and wakes one waiter on adapterLock. A waiter
     * must already be waiting inside synchronized (adapterLock), and should recheck defaultAdapter
     * afterwards, because a notify with no waiter is lost.
     */
    private class AdapterHandler extends Handler {
        public AdapterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            synchronized (adapterLock) {
                if (message.what == MSG_GET_ADAPTER) {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLock.notify();
                }
            }
        }
    }

    private class SearchCompleteHandler extends Handler {
        @SuppressLint("HandlerLeak")
        public SearchCompleteHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Both this timeout or stop path and the DISCOVERY_FINISHED broadcast can end a
            // search. searchCompleteNotified lets the listener get discoverComplete only once.
            // Nothing here clears the flag, so it must be reset before each new search or later
            // searches never report completion.
            synchronized (searchLock) {
                if (message.what == MSG_SEARCH_COMPLETE && searchListener != null) {
                    BluetoothLogger.warn(TAG, "complete search because stopDiscovery or timeout");
                    if (!searchCompleteNotified) {
                        searchListener.discoverComplete();
                        searchCompleteNotified = true;
                    }
                }
            }
        }
    }

    private static final String TAG = "BluetoothCommManager_noAck";

    private static String version = "btNoACK_1.1.4.0804";
    // 使用单实例模式
    private static BluetoothCommManager2 instance;
    // 本地蓝牙入口
    private BluetoothAdapter adapter;
    // 应用环境
    private static Context appContext;
    // 连接事件锁
    private Lock connectLock = null;
    // 数据包接收锁
    private Lock dataLock = null;

    private boolean connected2 = false;

    private boolean closing = false;

    private boolean stopped = false;

    private boolean released = false;

    private ConditionVariable connectCondition = null;

    private ConditionVariable pairCondition = null;
    // 事件:设备断开连接
    private static ConditionVariable aclDisconnectCondition = new ConditionVariable();

    private ConditionVariable readCondition = null;

    private int cancelCount = 0;

    private int readingState = 0;

    private long ackTimeout = 1000L;

    private long exchangeTimeout = 5000L;
    // 回调接口
    private CommunicationCallBack callback = null;
    // SPP协议
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // pair请求
    private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

    private HandlerThread broadcastThread = null;

    private Handler broadcastHandler = null;

    private static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";

    private HandlerThread connectBroadcastThread = null;

    private Handler connectBroadcastHandler = null;

    /**
     * Static because the receiver it tracks is static and shared.
     */
    private static boolean connectReceiverRegistered = false;

    private static boolean discoveryInProgress = false;

    private boolean setupSucceeded = false;

    private boolean setupFailed = false;

    private boolean bondedLastTime = false;
    // 搜索完成是否已通知监听者
    private boolean searchCompleteNotified = false;

    private boolean openInProgress = false;

    private static final String BLUETOOTH_SERVICE_NAME = "bluetooth";

    private static final String PARAMS_FILE_PATH = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";

    private short rfCommMethod = -1;

    private short sleepTime = -1;

    private short needPair = -1;

    private short bondResult = -1;

    private ConnectThread setupThread;

    private ConnectedThread connectedThread;

    private ControlThread ctrlThread = null;

    /**
     * Static so the static aclReceiver can post disconnect events to it.
     */
    private static Handler callbackHandler = null;

    private UnpackThread unpackThread = null;

    private Handler unpackHandler = null;

    private ConditionVariable cancelCondition = null;

    private BluetoothCommParam commParam = null;

    private CommFrame commData = null;

    private int frameNum = 75536;

    private int lastFrameNum = 75536;

    private String pinCode = "0000";

    private boolean needSetPin = false;

    private boolean authenticated = false;

    private String deviceAddress = null;

    private boolean stopRequested = false;

    private int retryCount = 0;

    private boolean bluetoothPairReceiverOn = false;

    private Timer ackTimer = null;

    private long lastSendTime = 0L;

    private int commMode = -1;

    private final int STATE_IDLE = 0;

    private final int STATE_ACTIVE = 1;

    private boolean sending = false;

    private boolean bondRequested = false;

    private BluetoothDevice remoteDevice = null;

    /**
     * Static reference the static aclReceiver compares against, so broadcasts for other
     * devices are ignored.
     */
    private static BluetoothDevice lastRemoteDevice = null;

    private int bondCount = 0;

    private int bondState = 0;

    private boolean aborted2 = false;

    private Timer scanTimeoutTimer = null;

    private Set<BluetoothDevice> bondedDevices = null;
    // 蓝牙连接
    private BluetoothSocket socket;

    private BluetoothDownloader downloader = null;

    private DownloadCallback downloadCallback = null;

    private boolean downloadMode = false;
    // 收帧解析状态
    private FrameState frameState = FrameState.STX;

    private ArrayList<Byte> frameBuffer = new ArrayList<>();

    private ArrayList<Byte> dataBuffer = new ArrayList<>();

    private CommPacket packet = null;

    private byte checkByte = 0;

    private Object receiveLock = new Object();

    private Object sendLock = new Object();

    private boolean firstFrame = true;

    private boolean receiving = false;

    private boolean frameComplete = false;

    public static final int CODE_2 = 2;

    /**
     * ASCII control codes: STX 0x02 starts a frame, ETX 0x03 ends the last frame, and ETB 0x17
     * ends a block that more frames follow.
     */
    private static final byte STX = 2;

    private static final byte ETX = 3;

    private static final byte ETB = 23;

    public static final int ERR_1 = -1;

    public static final int ERR_2 = -2;

    public static final int ERR_3 = -3;

    public static final int ERR_4 = -4;

    public static final int ERR_5 = -5;

    public static final int ERR_11 = -11;

    public static final int ERR_12 = -12;

    public static final int ERR_13 = -13;

    public static final int ERR_14 = -14;

    public static final int CODE_1 = 1;

    public static final int CODE_11 = 11;

    public static final int CODE_12 = 12;

    private static boolean isTestMode = false;

    private static short staticRfCommMethod = -1;

    private static short staticSleepTime = -1;

    private static short staticNeedPair = -1;

    private static boolean paramsLoaded = false;

    private static int openCount = 0;

	private short frameLength = 0;

    private int frameNumber = -1;

    private static final int STEP_0 = 0;

    private static final int STEP_1 = 1;

    private static final int STEP_2 = 2;

    private static final int STEP_3 = 3;

    private static final int STEP_4 = 4;

    private static final int STEP_5 = 5;

    private static final int STEP_6 = 6;

    private CommunicationManagerBase.DeviceSearchListener searchListener = null;
    // 已发现设备: 名称 -> 地址
    private Map<String, String> foundDevices = null;

    private boolean bluetoothOn = false;

    private ConditionVariable bluetoothOnCondition = null;

    private Context searchContext = null;
	private ConnectState searchState = ConnectState.NOTSTART;

    /**
     * Same value as MSG_SEARCH_COMPLETE. This is harmless only while each goes to its own handler.
     */
    private static final int MSG_GET_ADAPTER = 1;

    private BluetoothAdapter defaultAdapter = null;

    /**
     * Bound to the main looper at construction, so the adapter is always fetched on the main
     * thread whichever thread builds the manager.
     */
    private AdapterHandler adapterHandler = new AdapterHandler(Looper.getMainLooper());

    private Object adapterLock = new Object();

    private static boolean adapterReady = false;

    private static final int MSG_SEARCH_COMPLETE = 1;

    private SearchCompleteHandler searchCompleteHandler = new SearchCompleteHandler(Looper.getMainLooper());

    private Object searchLock = new Object();

    /**
     * FOUND broadcasts count only after DISCOVERY_STARTED has set searchState to START. Found
     * devices are keyed by name, so a second device with an already-seen name is dropped as a
     * repeat. A device is recorded only when searchListener is set, so results found with no
     * listener are not remembered as duplicates.
     */
    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (searchState == ConnectState.START && "android.bluetooth.device.action.FOUND".equals(action)) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                BluetoothLogger.warn(TAG, "find Device:" + device.getName() + ",address:" + device.getAddress());
                // BluetoothDevice.getType exists only from API 18. Older levels skip the type
                // filter and treat every device as classic.
                if (Build.VERSION.SDK_INT >= 18) {
                    BluetoothLogger.warn(TAG, " api level>=18,level=:" + Build.VERSION.SDK_INT);
                    int type = device.getType();
                    BluetoothLogger.warn(TAG, " device type:" + type);
                    // LE-only devices are reported only in test mode
                    if (type != 0 && type != 1 && type != 3) {
                        BluetoothLogger.warn(TAG, "isTestMode=" + isTestMode);
                        if (isTestMode) {
                            // The suffix gives an LE entry a different key from a classic entry
                            // with the same name, so both can be reported.
                            String leName = device.getName() + "-LE-4.0";
                            BluetoothLogger.warn(TAG, "find Device:" + leName + ",address:" + device.getAddress());
                            if (!foundDevices.containsKey(leName)) {
                                if (searchListener != null) {
                                    DeviceInfo info = new DeviceInfo();
                                    info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                                    info.setName(leName);
                                    info.setIdentifier(device.getAddress());
                                    // When bondedDevices is null, the paired status is left unset
                                    // on the DeviceInfo.
                                    if (bondedDevices != null) {
                                        if (bondedDevices.contains(device)) {
                                            info.setBtPairedStatus(true);
                                            BluetoothLogger.debug(TAG, "this device paired");
                                        } else {
                                            info.setBtPairedStatus(false);
                                            BluetoothLogger.debug(TAG, "this device not paired");
                                        }
                                    } else {
                                        BluetoothLogger.debug(TAG, "bondedDevices=null");
                                    }
                                    searchListener.discoverOneDevice(info);
                                    foundDevices.put(leName, device.getAddress());
                                }
                            } else {
                                BluetoothLogger.error(TAG, "Repeat find Device:" + leName);
                            }
                        }
                    } else if (!foundDevices.containsKey(device.getName())) {
                        if (searchListener != null) {
                            DeviceInfo info = new DeviceInfo();
                            info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                            info.setName(device.getName());
                            info.setIdentifier(device.getAddress());
                            if (bondedDevices != null) {
                                if (bondedDevices.contains(device)) {
                                    info.setBtPairedStatus(true);
                                    BluetoothLogger.debug(TAG, "this device paired");
                                } else {
                                    info.setBtPairedStatus(false);
                                    BluetoothLogger.debug(TAG, "this device not paired");
                                }
                            } else {
                                BluetoothLogger.debug(TAG, "bondedDevices=null");
                            }
                            searchListener.discoverOneDevice(info);
                            foundDevices.put(device.getName(), device.getAddress());
                        }
                    } else {
                        BluetoothLogger.error(TAG, "Repeat find Device:" + device.getName());
                    }
                } else {
                    BluetoothLogger.warn(TAG, " api level<18,level=:" + Build.VERSION.SDK_INT);
                    if (!foundDevices.containsKey(device.getName())) {
                        if (searchListener != null) {
                            DeviceInfo info = new DeviceInfo();
                            info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                            info.setName(device.getName());
                            info.setIdentifier(device.getAddress());
                            if (bondedDevices != null) {
                                if (bondedDevices.contains(device)) {
                                    info.setBtPairedStatus(true);
                                    BluetoothLogger.debug(TAG, "this device paired");
                                } else {
                                    info.setBtPairedStatus(false);
                                    BluetoothLogger.debug(TAG, "this device not paired");
                                }
                            } else {
                                BluetoothLogger.debug(TAG, "bondedDevices=null");
                            }
                            searchListener.discoverOneDevice(info);
                            foundDevices.put(device.getName(), device.getAddress());
                        }
                    } else {
                        BluetoothLogger.error(TAG, "Repeat find Device:" + device.getName());
                    }
                }
            } else if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
                BluetoothLogger.error(TAG, "start search!");
                searchState = ConnectState.START;
            } else if (searchState == ConnectState.START && "android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                BluetoothLogger.error(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
                searchState = ConnectState.NOTSTART;
                if (searchListener != null && !searchCompleteNotified) {
                    BluetoothLogger.error(TAG, "complete search!");
                    searchListener.discoverComplete();
                    searchCompleteNotified = true;
                }
                if (searchContext == null) {
                    BluetoothLogger.error(TAG, "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
                } else {
                    try {
                        searchContext.unregisterReceiver(deviceFoundReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLogger.warn(TAG, "Receiver not registered--6--");
                    } catch (Exception e) {
                        BluetoothLogger.warn(TAG, "--unknown Exception catched--8--");
                    }
                }
            }
        }
    };

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // The Integer.MIN_VALUE default lands in the default branch, so a missing extra is
                // ignored. The values 10 to 13 are the BluetoothAdapter states named in the logs.
                switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                    case 10: {
                        BluetoothLogger.error(TAG, "STATE_OFF");
                        break;
                    }
                    case 11: {
                        BluetoothLogger.error(TAG, "STATE_TURNING_ON");
                        break;
                    }
                    case 12: {
                        BluetoothLogger.error(TAG, "STATE_ON");
                        bluetoothOn = true;
                        bluetoothEnabled = true;
                        // Only STATE_ON releases the waiter. A ConditionVariable stays open until
                        // closed, so a waiter must close it before requesting the adapter on, or
                        // it returns at once.
                        enableCondition.open();
                        break;
                    }
                    case 13: {
                        BluetoothLogger.error(TAG, "STATE_TURNING_OFF");
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Static and registered once, as tracked by connectReceiverRegistered. It reaches the manager
     * only through static fields.
     */
    private static BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothLogger.error(TAG, "receive disconnect state change broadcast:" + intent.getAction());
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (device == null) {
                BluetoothLogger.warn(TAG, "device is null");
                return;
            }
            BluetoothLogger.error(TAG, "BluetoothDevice=" + device);
            BluetoothLogger.error(TAG, "btDeviceCmp=" + lastRemoteDevice);
            // Ignores broadcasts about any device other than the last remote device.
            if (!lastRemoteDevice.equals(device)) {
                BluetoothLogger.error(TAG, "BluetoothDevice is not equal last,exit");
                return;
            }
            BluetoothLogger.warn(TAG, "BluetoothDevice equal last,coutinue...");
            if (intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                // The values 0 to 3 are the adapter connection states named in the logs. Only the
                // disconnected state is reported upward.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", Integer.MIN_VALUE);
                BluetoothLogger.warn(TAG, "ACTION_CONNECTION_STATE_CHANGED state =" + state);
                switch (state) {
                    case 0: {
                        BluetoothLogger.error(TAG, "disconnect state change--STATE_DISCONNECTED");
                        if (callbackHandler != null) {
                            Message message = callbackHandler.obtainMessage();
                            // The same arg1 code is posted by the ACL_DISCONNECTED path, so the
                            // callback handler sees one kind of disconnect event from either
                            // broadcast.
                            message.arg1 = 20;
                            message.obj = null;
                            message.sendToTarget();
                        }
                        break;
                    }
                    case 1: {
                        BluetoothLogger.error(TAG, "STATE_CONNECTING");
                        break;
                    }
                    case 2: {
                        BluetoothLogger.error(TAG, "STATE_CONNECTED");
                        break;
                    }
                    case 3: {
                        BluetoothLogger.error(TAG, "STATE_DISCONNECTING");
                        break;
                    }
                    default:
                        break;
                }
            }
            // This is a separate if rather than else-if, but an intent carries one action, so at
            // most one branch runs per broadcast.
            if (intent.getAction().equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                BluetoothLogger.warn(TAG, "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
                if (callbackHandler != null) {
                    Message message = callbackHandler.obtainMessage();
                    message.arg1 = 20;
                    message.obj = null;
                    message.sendToTarget();
                }
                // The condition is opened on each disconnect of the tracked device, so a close
                // can block until the ACL link has actually dropped.
                if (aclDisconnectCondition != null) {
                    BluetoothLogger.warn(TAG, "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
                    aclDisconnectCondition.open();
                }
            }
        }
    };
	
	private enum ConnectState {
		NOTSTART, START, FINISHED
	};
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private byte checksum = 0;

	private boolean userAborted = false;
	private boolean pairing = false;

	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_DISCOVERY_FAILED = -13;
	private static boolean testMode = false;
	private static short connectedMethod = -1;
	private static short defaultParamBaud = -1;
	private static short testSleepTime = -1;
	private static boolean waitingForBond = false;
	private static int apiLevel = 0;

	private int frameNum2;

	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	private AdapterHandler adapterInitHandler = new AdapterHandler(Looper.getMainLooper());
	private Object handlerLock = new Object();
	private static boolean closeNoWaitAclDisconnectBroadcast = false;

	private class DiscoveryCompleteHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public DiscoveryCompleteHandler(Looper mainLooper) {
			super(mainLooper);

		}

		@Override
		public void handleMessage(Message msg) {

			synchronized (discoveryLock) {
				if (msg.what == 1 && searchListener != null) {
					BluetoothLogger.warn("BluetoothCommManager_noAck","complete search because stopDiscovery or timeout");

					// report completion to the listener only once
					if (!openInProgress) {
						searchListener.discoverComplete();
						openInProgress = true;
					}
				}
			}
		}
	}
	
	private BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "receive PairingRequest Broadcast:"
					+ intent.getAction());

			// the device extra may be null
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			if(device==null){
				BluetoothLogger.warn("BluetoothCommManager_noAck", "device is null");
				return;
			}
			
			BluetoothLogger.error("BluetoothCommManager_noAck", "BluetoothDevice="+device);
			BluetoothLogger.error("BluetoothCommManager_noAck", "btDeviceCmp="+BluetoothCommManager2.lastRemoteDevice);
			if (!lastRemoteDevice.equals(device)) {
				BluetoothLogger.error("BluetoothCommManager_noAck", "BluetoothDevice is not equal last,exit");
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager_noAck", "BluetoothDevice equal last,coutinue...");

			
			if (intent.getAction().equals(
					"android.bluetooth.device.action.PAIRING_REQUEST")) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "PairingRequest");
				pairing = true;

				int type = intent.getIntExtra(
						"android.bluetooth.device.extra.PAIRING_VARIANT",
						Integer.MIN_VALUE);
				
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Pair type=" + type);

				try {
					if (needSetPin) {
						
						String pin = pinCode;

						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"needSetpin=true--user ready setpin");

						if (type == 0) {
							if (!BluetoothReflector.setPinCode(device
									.getClass(), device, pin)) {
								BluetoothLogger.error("BluetoothCommManager_noAck",
										"setPin fail");
							}
						} else if (type == 1) {
							if (!BluetoothReflector.setPasskey(device.getClass(),
									device, pin)) {
								BluetoothLogger.error("BluetoothCommManager_noAck",
										"setPasskey fail");
							}
						} else if (type == 2) {
							if (!BluetoothReflector.confirmPairing(device
									.getClass(), device, true)) {
								BluetoothLogger
										.error("BluetoothCommManager_noAck",
												"setPairingConfirmation fail");
							}
						} else if (type == 3) {
							if (!BluetoothReflector.confirmPairing(device
									.getClass(), device, true)) {
								BluetoothLogger
										.error("BluetoothCommManager_noAck",
												"setPairingConfirmation fail");
							}
						} else if (type == 4) {
							// nothing to do for this pairing variant
						} else if (type == 5) {
							if (!BluetoothReflector.setOutOfBandData(device
									.getClass(), device, pin)) {
								BluetoothLogger
										.error("BluetoothCommManager_noAck",
												"setRemoteOutOfBandData fail");
							}
						} else {
							BluetoothLogger.error("BluetoothCommManager_noAck",
									"Incorrect pairing type received");
						}
					} else {
						
						if (authenticated) {
							int len = device.getName().length();
							String pin = device.getName().substring(len - 4);

							BluetoothLogger.warn("BluetoothCommManager_noAck",
									"defaultNeedSetpin=true--ready setpin");

							if (type == 0) {
								if (!BluetoothReflector.setPinCode(device
										.getClass(), device, pin)) {
									BluetoothLogger.error(
											"BluetoothCommManager_noAck",
											"setPin fail");
								}
							} else if (type == 1) {
								if (!BluetoothReflector.setPasskey(device
										.getClass(), device, pin)) {
									BluetoothLogger.error(
											"BluetoothCommManager_noAck",
											"setPasskey fail");
								}
							} else if (type == 2) {
								if (!BluetoothReflector
										.confirmPairing(device.getClass(),
												device, true)) {
									BluetoothLogger
											.error("BluetoothCommManager_noAck",
													"setPairingConfirmation fail");
								}
							} else if (type == 3) {
								if (!BluetoothReflector
										.confirmPairing(device.getClass(),
												device, true)) {
									BluetoothLogger
											.error("BluetoothCommManager_noAck",
													"setPairingConfirmation fail");
								}
							} else if (type == 4) {
								// nothing to do for this pairing variant
							} else if (type == 5) {
								if (!BluetoothReflector.setOutOfBandData(device
										.getClass(), device, pin)) {
									BluetoothLogger
											.error("BluetoothCommManager_noAck",
													"setRemoteOutOfBandData fail");
								}
							} else {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"Incorrect pairing type received");
							}

						} else {
							BluetoothLogger.warn("BluetoothCommManager_noAck",
									"defaultNeedSetpin=false--not setpin");
						}
					}
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"PAIRING failed");
					e.printStackTrace();
				}
			} else if (intent.getAction().equals(
					"android.bluetooth.device.action.BOND_STATE_CHANGED")) {

				BluetoothLogger
						.warn("BluetoothCommManager_noAck",
								"ACTION_BOND_STATE_CHANGED--device.getBondState()="
										+ device.getBondState());

				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"BOND_NONE--no bonded");
					bondState = BluetoothDevice.BOND_NONE;
					if (userAborted) {
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"BOND_NONE--no bonded--isBreakOpenProcess="
										+ userAborted);
						if (pairCondition != null) {
							pairCondition.open();
							BluetoothLogger
									.warn("BluetoothCommManager_noAck",
											"BOND_NONE--mSetupBondCondition.open");
						}
					} else {
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"BOND_NONE--no bonded--isBreakOpenProcess="
										+ userAborted);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"BOND_NONE--no bonded--pairing=" + pairing);
						if (!pairing) {
							BluetoothLogger.warn("BluetoothCommManager_noAck",
									"BOND_NONE--no bonded--creatBondCount="
											+ bondCount);
							if (bondCount < 6) {
								try {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"BOND_NONE--no bonded--createBond again...");
									bondCount = bondCount + 1;
									if (!BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice)) {
										BluetoothLogger
												.error("BluetoothCommManager_noAck",
														"ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
									}
								} catch (Exception e) {
									e.printStackTrace();
									BluetoothLogger
											.error("BluetoothCommManager_noAck",
													"BOND_NONE--no bonded--ClsUtils.createBond Exception e");
								}
							} else {
								if (pairCondition != null) {
									pairCondition.open();
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"BOND_NONE--mSetupBondCondition.open");
								}
							}
						} else {
							BluetoothLogger
									.warn("BluetoothCommManager_noAck",
											"BOND_NONE--no bonded--pairing, no createBond again");
							if (pairCondition != null) {
								pairCondition.open();
								BluetoothLogger
										.warn("BluetoothCommManager_noAck",
												"BOND_NONE--mSetupBondCondition.open");
							}
						}

					}
					break;
				case BluetoothDevice.BOND_BONDING:
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"BOND_BONDING--is bonding......");
					bondState = BluetoothDevice.BOND_BONDING;
					break;
				case BluetoothDevice.BOND_BONDED:
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"BOND_BONDED--finish bonding");
					bondState = BluetoothDevice.BOND_BONDED;
					if (pairCondition != null) {
						pairCondition.open();
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"BOND_BONDED--mSetupBondCondition.open");
					}
					break;
				default:
					break;
				}
			}
		}
	};
	private CalibrateParamCallback calibrateCallback = null;
	private String calibrateDeviceName = null;
	private double calibrateProgressDone = 0;
	private double calibrateProgressTotal = 0;
	private BluetoothCommParam calibrateParam = null;
	private boolean calibrating = false;
	private boolean calibrateStopped = false;
	private static int[] frameStateTable;
	
	private BluetoothCommManager2(Context context) {
		Log.w("BluetoothCommManager_noAck", "BluetoothManager version="
				+ version);
		appContext = context;

		connectLock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		connectCondition = new ConditionVariable();
		cancelCondition = new ConditionVariable();
		readCondition = new ConditionVariable();
		bluetoothEnabled = false;
		connected2 = false;
		closing = false;
		frameState = FrameState.STX;
		frameBuffer.clear();
		sendBuffer.clear();
		checksum = 0x00;

		commParam = (BluetoothCommParam) new ParamLoader<>(
				"bluetooth")
				.load("com/landicorp/liu/comm/api/BluetoothCommParams.xml");
		BluetoothLogger.warn(
				"BluetoothCommManager_noAck",
				"phone model=" + Build.MODEL
						+ ",rfCommMethod="
						+ commParam.XCP_getRfCommMethod() + ",SleepTime="
						+ commParam.XCP_getSleepTime() + ",needPair="
						+ commParam.XCP_getNeedPair());
		
		try {
			int num = new Random(256).nextInt();
			byte frNum = (byte)(num % 256);
			BluetoothLogger.warn("BluetoothCommManager_noAck", "creator fun--framNum ="+frNum);
			FrameUtil.initialize(2048,(short)frNum,(short)0,(byte)1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// the adapter is obtained on the main thread; from other threads the main-thread handler does it
		if (Looper.myLooper() == Looper.getMainLooper()) {
			defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			synchronized (adapterLock) {
				Message msg = adapterInitHandler.obtainMessage(1);
				msg.sendToTarget();
				try {
					adapterLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void initialize(Context context) {
		appContext = context;
	}

	private Context getContext() {
		return appContext;
	}
	
	public static String getLibraryVersion() {
		return version;
	}
	
	public static synchronized BluetoothCommManager2 getInstance3(Context context) {
		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"getInstance(Context ctx) begin!" + "Context=" + context);
		Log.w("BluetoothCommManager_noAck", "BluetoothManager version=" + version);
		if (instance == null) {
			BluetoothLogger.warn(
					"BluetoothCommManager_noAck",
					"mBtCommManager == null, creat a new mBtCommManager!");
			instance = new BluetoothCommManager2(context);
		} else {

			if (context != instance.getContext()) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"context is not equal last, refresh it!");

				BluetoothLogger
						.warn("BluetoothCommManager_noAck",
								"getInstance()--ConnectStateReceiverRegistered="
										+ connectReceiverRegistered);

				// the receiver registered on the previous context is removed before switching
				if (connectReceiverRegistered) {
					if (aclReceiver != null) {
					BluetoothLogger.warn("BluetoothCommManager_noAck","unregister bluetoothConnectStateRequest Receiver");
					try {
						appContext.unregisterReceiver(aclReceiver);
						connectReceiverRegistered = false;
					} catch (IllegalArgumentException e) {
						BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--1--");
					} catch (Exception e) {
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"--unknown Exception catched--1--");
					}
					}
				}

				instance.initialize(context);
			}

		}

		return instance;
	}
	
	public static BluetoothCommManager2 getDefault() {
		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"getInstance() begin!");
		Log.w("BluetoothCommManager_noAck", "BluetoothManager version=" + version);
		if (instance == null) {
			return null;
		} else {
			return instance;
		}
	}
	
	public static short getHeaderLength() {
		return connectedMethod;
	}

	public static short getFooterLength() {
		return defaultParamBaud;
	}

	public static short getChecksumLength() {
		return testSleepTime;
	}

	public static void setDebugLevel(int level) {
		apiLevel = level;
	}

	public static int getLastError() {
		return apiLevel;
	}

	public static boolean isDebugEnabled() {
		return testMode;
	}

	/**
	 * This method is used to set bluetooth parameters,
	 */
	public static void configure(boolean testMode, short para) {
		
		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"setTestBluetoothParameter:testMode=" + testMode + ",para="
						+ para);

		BluetoothCommManager2.testMode = testMode;

		if (BluetoothCommManager2.testMode) {
			switch (para) {
			case 1:
				defaultParamBaud = 0;
				connectedMethod = 3;
				testSleepTime = 3000;
				break;
			case 2:
				defaultParamBaud = 0;
				connectedMethod = 3;
				testSleepTime = 1000;
				break;
			case 3:
				defaultParamBaud = 1;
				connectedMethod = 3;
				testSleepTime = 3000;
				break;
			case 4:
				defaultParamBaud = 1;
				connectedMethod = 3;
				testSleepTime = 1000;
				break;
			case 5:
				defaultParamBaud = 0;
				connectedMethod = 1;
				testSleepTime = 3000;
				break;
			case 6:
				defaultParamBaud = 0;
				connectedMethod = 1;
				testSleepTime = 1000;
				break;
			case 7:
				defaultParamBaud = 1;
				connectedMethod = 1;
				testSleepTime = 3000;
				break;
			case 8:
				defaultParamBaud = 1;
				connectedMethod = 1;
				testSleepTime = 1000;
				break;
			case 9:
				defaultParamBaud = 0;
				connectedMethod = 2;
				testSleepTime = 3000;
				break;
			case 10:
				defaultParamBaud = 0;
				connectedMethod = 2;
				testSleepTime = 1000;
				break;
			case 11:
				defaultParamBaud = 1;
				connectedMethod = 2;
				testSleepTime = 3000;
				break;
			case 12:
				defaultParamBaud = 1;
				connectedMethod = 2;
				testSleepTime = 1000;
				break;
			case 13:// no delay
				BluetoothCommManager2.testMode = false;
				waitingForBond = true;
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"setTestBluetoothParameter--user set no delay");
				break;
			default:
				BluetoothCommManager2.testMode = false;
				break;
			}

			BluetoothLogger
					.warn("BluetoothCommManager_noAck", "user set btParameter:needPair="
							+ defaultParamBaud + ",RfCommMethodNum="
							+ connectedMethod + ",SleepTime=" + testSleepTime);
		}
	}
	
	public static void setCloseNoWaitAclDisconnect(boolean closeNoWaitAclDisconnect){
		BluetoothLogger
		.warn("BluetoothCommManager_noAck", "setCloseNoWaitAclDisconnectBroadcast--enable=" + closeNoWaitAclDisconnect);
		
		closeNoWaitAclDisconnectBroadcast = closeNoWaitAclDisconnect;
		adapterReady = closeNoWaitAclDisconnect;
		fastClose = closeNoWaitAclDisconnect;
	}
	
	private int getDeviceState(){
		return frameNum2;
	}
	
	private void setConnectState(int connState){
		frameNum2 = connState;
	}
	public static final int ERROR_NOT_READY = -11;
	private Map<String, String> discoveredDevices = null;
	/**
	 * Bound to the main looper, so the message sent by stopDiscovery3 is handled on the main
	 * thread.
	 */
	private DiscoveryCompleteHandler discoveryTimeoutHandler = new DiscoveryCompleteHandler(Looper.getMainLooper());

	private class AckTimeoutTask extends TimerTask{
		@Override public void run(){
			// Locks are taken as timerSyncLock then connectLock, so other code holding both must
			// use the same order.
			synchronized(timerSyncLock){
				connectLock.lock();
				// No message goes out when callbackHandler is null. Otherwise it carries arg1 = 14
				// and no object.
				if(callbackHandler != null){
					Message msg = callbackHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				connectLock.unlock();
			}
		}
	}

	/**
	 * Turns the adapter on first if it is off. Returns null when appContext is missing, Bluetooth
	 * cannot be enabled, or the system returns no set. An empty list means no paired devices.
	 */
	@Override public synchronized ArrayList<DeviceInfo> getBondedDevices(){
		BluetoothLogger.debug("BluetoothCommManager_noAck", "getBondedDevices() begin!");
		
		if(appContext==null){
			BluetoothLogger.debug("BluetoothCommManager_noAck", "ctx==null");
			return null;
		}
		
		if(!defaultAdapter.isEnabled()){
			BluetoothLogger.error("BluetoothCommManager_noAck", "Bluetooth is not open,opening now!");
	
			HandlerThread worker = new HandlerThread("getBondedDevices-BluetoothOPThread");
			worker.start();
			// The state receiver is delivered on this worker's looper, so it can run while the
			// calling thread is blocked on enableCondition.
			Handler handler = new Handler(worker.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Registered before enable() so the state-change broadcast cannot arrive before anyone
			// is listening.
			try {
				appContext.registerReceiver(
						adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"),null, handler);

			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck", "getBondedDevices-IllegalStateException--4-1-");
				worker.quit();
				return null;
			} catch (Exception e){
				BluetoothLogger.error("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--1--");
				worker.quit();
				return null;
			}				
			// On failure the receiver and the worker thread are released before returning, as on
			// every exit from this block.
			bluetoothEnabled = false;
			if (!defaultAdapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_noAck", "Bluetooth is opening failed !");
				try{
					appContext.unregisterReceiver(adapterStateReceiver);		
				}catch (IllegalArgumentException e9){
					BluetoothLogger.debug("BluetoothCommManager_noAck", "IllegalArgumentException");
				}catch (Exception ex){
					BluetoothLogger.debug("BluetoothCommManager_noAck", "--unknown Exception catched--3--");
				}				
				worker.quit();
				return null;
			}				
			// Waits up to 10000 ms for the adapter-state receiver. close() then re-arms the
			// condition so the next enable waits again. The result comes from bluetoothEnabled
			// below, not from whether the wait timed out.
			enableCondition.block(10000);
			enableCondition.close();
			worker.quit();
			try{
				appContext.unregisterReceiver(adapterStateReceiver);						
			}catch (IllegalArgumentException ex){
				BluetoothLogger.debug("BluetoothCommManager_noAck", "IllegalArgumentException");
			}catch (Exception e){
				BluetoothLogger.debug("BluetoothCommManager_noAck", "--unknown Exception catched--4--");
			}					
			if (!bluetoothEnabled)return null;

		}

		ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
		Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
		if(pairedDevices==null){
			BluetoothLogger.debug("BluetoothCommManager_noAck", "system method getBondedDevices() return is null");
			return null;
		}else{
			for(BluetoothDevice bd:pairedDevices){
				String name = bd.getName();
				String address = bd.getAddress();
				BluetoothLogger.debug("BluetoothCommManager_noAck", "bondedDevice:name="+name+",address="+address);
				DeviceInfo di = new DeviceInfo();
				di.setName(name);
				// The device address serves as the identifier.
				di.setIdentifier(address);
				di.setBtPairedStatus(true);
				di.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
				deviceList.add(di);
			}
		}
		return deviceList;
	}
	
	/**
	 * Returns 0 when discovery started and -4 for a null context or listener. Returns -1 without
	 * an adapter and -2 when Bluetooth cannot be enabled. Returns ERROR_TIMEOUT when a receiver
	 * cannot be registered or startDiscovery fails.
	 */
	public synchronized int searchDevices2(DeviceSearchListener listener, long timeoutMillis, Context context) {
		Log.d("BluetoothCommManager_noAck", "startDiscovery() begin");
    	if(context==null||listener==null){
    		Log.e("BluetoothCommManager_noAck", "startDiscovery--ctx==null||dsl==null");
    		return -4;
    	}
		
    	// A search left running is torn down against the old searchContext before that field is
    	// replaced below.
    	if(searchState != ConnectState.NOTSTART){
    		searchState = ConnectState.NOTSTART;
    		if(searchContext == null)
    			BluetoothLogger.error("BluetoothCommManager_noAck", "startDiscovery()-1-sSearchDeviceContext==null");
    		else
    		try{
    			searchContext.unregisterReceiver(deviceFoundReceiver);

    		}
    		catch(IllegalArgumentException ex){
    			BluetoothLogger.debug("BluetoothCommManager_noAck", "Receiver not registered--2--");
    		}
    		catch (Exception ex){
    	    	BluetoothLogger.debug("BluetoothCommManager_noAck", "--unknown Exception catched--2--");
    	    }
    	}
    	
    	// Per-search state is replaced even when the method returns -1 just after.
    	searchContext = context;
    	searchListener = listener;
    	discoveredDevices = new HashMap<String, String>();
    	foundDevices = new HashMap<String, String>();
    	searchCompleteNotified = false;
    	openInProgress = false;
    	
		if(defaultAdapter==null){
			return -1;
		}

		bondedDevices=defaultAdapter.getBondedDevices();
		if(bondedDevices != null){
			for(BluetoothDevice bd:bondedDevices){
				BluetoothLogger.debug("BluetoothCommManager_noAck", 
						"bondedDevice:name="+bd.getName()+",address="+bd.getAddress());
			}
		}

		if(!defaultAdapter.isEnabled()){
			BluetoothLogger.error("BluetoothCommManager_noAck", "Bluetooth is not open,opening now!");
	
			HandlerThread worker = new HandlerThread("BluetoothOPThread");
			worker.start();
			Handler handler = new Handler(worker.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				searchContext.registerReceiver(
						adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"),null, handler);

			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck", "startDiscovery-IllegalStateException--4-1-");
				worker.quit();
				return ERROR_TIMEOUT;
			} catch (Exception e){
				BluetoothLogger.error("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--1--");
				worker.quit();
				return ERROR_TIMEOUT;
			}				
			bluetoothEnabled = false;
			if (!defaultAdapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_noAck", "Bluetooth is opening failed !");
				try{
					searchContext.unregisterReceiver(adapterStateReceiver);		
				}catch (IllegalArgumentException ex){
					BluetoothLogger.debug("BluetoothCommManager_noAck", "IllegalArgumentException");
				}catch (Exception e){
					BluetoothLogger.debug("BluetoothCommManager_noAck", "--unknown Exception catched--3--");
				}				
				worker.quit();
				return -2;
			}				
			enableCondition.block(10000);
			enableCondition.close();
			worker.quit();
			try{
				searchContext.unregisterReceiver(adapterStateReceiver);						
			}catch (IllegalArgumentException ex){
				BluetoothLogger.debug("BluetoothCommManager_noAck", "IllegalArgumentException");
			}catch (Exception e){
				BluetoothLogger.debug("BluetoothCommManager_noAck", "--unknown Exception catched--4--");
			}					
			if (!bluetoothEnabled)return -2;

		}
		
		if (defaultAdapter.isDiscovering()) {
    		BluetoothLogger.error("BluetoothCommManager_noAck", "startDiscovery()--is discovering, cancelDisCovery");
    		defaultAdapter.cancelDiscovery();
    	}

		// Clears any earlier registration. One unregisterReceiver call drops every filter added
		// for this receiver, so the three registrations below never stack.
		try{
			searchContext.unregisterReceiver(deviceFoundReceiver);			
		}catch (IllegalArgumentException ex){
			BluetoothLogger.debug("BluetoothCommManager_noAck", "Receiver not registered--3--");
		}catch (Exception e){
	    	BluetoothLogger.debug("BluetoothCommManager_noAck", "--unknown Exception catched--5--");
	    }
		try {
	    	searchContext.registerReceiver(
	    			deviceFoundReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
	    	searchContext.registerReceiver(
	    			deviceFoundReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_STARTED"));
	    	searchContext.registerReceiver(
	    			deviceFoundReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
	    	
	    } catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_noAck", "startDiscovery-IllegalStateException--4-2-");
			return ERROR_TIMEOUT;
		} catch (Exception e){
			BluetoothLogger.error("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--2--");
			return ERROR_TIMEOUT;
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		BluetoothLogger.debug("BluetoothCommManager_noAck", "Scanning timeout="+timeoutMillis);
		// Timeout is floored at 2000 ms. For example, 500 becomes 2000 while 5000 stays 5000.
		if(timeoutMillis < 2000) timeoutMillis = 2000;
		// Only one ScanTimeoutTask may be pending, so the previous timer is cancelled first.
		if(scanTimeoutTimer != null){
			BluetoothLogger.debug("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--1");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		scanTimeoutTimer = new Timer();
		// The timer is armed before startDiscovery and stays armed on the failure path below, so
		// stopDiscovery3 still runs when it fires.
		scanTimeoutTimer.schedule(new ScanTimeoutTask(), timeoutMillis);

		if(!defaultAdapter.startDiscovery()){
			BluetoothLogger.error("BluetoothCommManager_noAck", "mBluetoothAdapter.startDiscovery() failed");
			if(searchContext == null)
				BluetoothLogger.error("BluetoothCommManager_noAck", "startDiscovery()-2-sSearchDeviceContext==null");
			else
			try{
				searchContext.unregisterReceiver(deviceFoundReceiver);
			}catch(IllegalArgumentException ex){
				BluetoothLogger.debug("BluetoothCommManager_noAck", "Receiver not registered--4--");
			}catch (Exception ex){
		    	BluetoothLogger.debug("BluetoothCommManager_noAck", "--unknown Exception catched--6--");
		    }
			return ERROR_TIMEOUT;
		}
		return 0;
	}

	/**
	 * Runs on the caller's thread or on the Timer thread via ScanTimeoutTask. It is synchronized
	 * so it cannot interleave with searchDevices2. Receiver cleanup happens only when searchState
	 * is not NOTSTART.
	 */
	public synchronized void stopDiscovery3(){

		BluetoothLogger.debug("BluetoothCommManager_noAck", "stopDiscovery()--begin--");
		BluetoothLogger.debug("BluetoothCommManager_noAck", "sSearchState="+searchState);
		
    	if(searchState != ConnectState.NOTSTART){
    		if (defaultAdapter != null && defaultAdapter.isDiscovering()) {

    			BluetoothLogger.error("BluetoothCommManager_noAck", "stopDiscovery()--is discovering, cancelDisCovery");
    			defaultAdapter.cancelDiscovery();
    		}
    		searchState = ConnectState.NOTSTART;
    		if(searchContext == null)
    			BluetoothLogger.error("BluetoothCommManager_noAck", "stopDiscovery()--sSearchDeviceContext==null");
    		else
    		try{
    			searchContext.unregisterReceiver(deviceFoundReceiver);
    		}
    		catch(IllegalArgumentException ex){
    			BluetoothLogger.debug("BluetoothCommManager_noAck", "Receiver not registered--5--");
    		}
    		catch (Exception ex){
    	    	BluetoothLogger.debug("BluetoothCommManager_noAck", "--unknown Exception catched--7--");
    	    }
    	}
        
        // Posted on every call, whether or not a search was active, and handled on the main
        // looper.
        discoveryTimeoutHandler.obtainMessage(1).sendToTarget();

	}
	private static boolean stopFlag = false;
	private boolean lrcError = false;
	private boolean aborted = false;
	private static boolean bondRequested2 = false;
	// 连接模式
	private static final int MODE_MASTERSLAVE = 0;
	private boolean openRequested = false;
	private CommPacket frameParser = null;
	private Object frameLock = new Object();
	public static final int ERROR_INTERNAL = -12;

	private int lastErrorCode = -1;

	private enum ProcessState {
		NOTSTART,
		START,
		FINISHED
	}
	
	/**
	 * Opens a link to the device at mac. It returns 0 if already connected, -1 if the address is
	 * malformed, -3 (ERROR_TIMEOUT) if the connect wait ran out, and -2 for every other failure.
	 * connectLock is held for the whole call, so each return path must unlock it first.
	 */
	public synchronized int open(String mac, BluetoothCommParam bluetoothParam) {
		connectLock.lock();
		if(true == connected2){
			connectLock.unlock();
			return 0;
		}
		
		BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");		
		BluetoothLogger.debug("BluetoothCommManager_noAck", "mac="+mac);
		BluetoothLogger.debug("BluetoothCommManager_noAck", "commMode = " + "MODE_MASTERSLAVE");

		openInProgress = true;
		stopSearchDevices();

		this.deviceAddress = mac;
		this.stopRequested = false;
		this.retryCount = 0;
	
		commMode = MODE_MASTERSLAVE;
		lastErrorCode = -1;
		this.bondRequested = false;
		pairCondition = new ConditionVariable();
		this.bondCount = 0;
		this.userAborted = false;
		stopFlag = false;
		this.aborted2 = false;
		// A fresh dataLock is created on every open.
		this.dataLock = new ReentrantLock();
		bondRequested2 = false;
		this.setupFailed = false;
		this.lrcError = false;
		this.aborted = false;
		this.bondState = 0;
		bondResult = -1;
		this.openRequested = true;

		// A pending scan timeout is cancelled so that stopDiscovery3() is not triggered partway
		// through this open.
		if (scanTimeoutTimer != null) {
			BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// The parser state is reset under frameLock so a reader holding the same lock never sees a
		// half-reset frame.
		synchronized (frameLock) {
			this.frameState = FrameState.STX;
			this.frameBuffer.clear();
			this.sendBuffer.clear();
			this.frameParser = new CommPacket();
			this.checksum = 0;
		}

		// For a malformed address, -1 is returned before any receiver or thread is set up.
		if (BluetoothAdapter.checkBluetoothAddress(this.deviceAddress)) {
			// This relies on defaultAdapter, which AdapterHandler fills in.
			this.adapter = this.defaultAdapter;

			remoteDevice = adapter.getRemoteDevice(this.deviceAddress);
			this.lastRemoteDevice=remoteDevice;

			if (!this.adapter.isEnabled()) {
				BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--"+"Bluetooth is not open,opening now!");

				HandlerThread enableThread = new HandlerThread("BluetoothOPThread");
				enableThread.start();

				Handler handler = new Handler(enableThread.getLooper());
				try {
					Thread.sleep(200);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}

				// The state receiver is registered before enable(), so the STATE_CHANGED broadcast
				// cannot be missed. The handler delivers it on enableThread.
				try {
					appContext.registerReceiver(adapterStateReceiver,
							new IntentFilter(
									BluetoothAdapter.ACTION_STATE_CHANGED),
							null, handler);
				} catch (IllegalStateException e2) {
					e2.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--IllegalStateException--1-1-");
					enableThread.quit();
					connectLock.unlock();
					return -2;
				} catch (Exception e2) {
					e2.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
					enableThread.quit();
					connectLock.unlock();
					return -2;
				}

				bluetoothEnabled = false;
				if (!adapter.enable()) {
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--"+"Bluetooth is opening failed !");

					try {
						appContext.unregisterReceiver(adapterStateReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--IllegalArgumentException");
					} catch (Exception e) {
						BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--9--");
					}

					enableThread.quit();
					connectLock.unlock();
					return -2;
				}

				// This waits at most 10 s. The outcome is decided by bluetoothEnabled, not by
				// whether the wait timed out. close() re-arms the condition for the next call.
				enableCondition.block(10000);
				enableCondition.close();

				try {
					appContext.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--10--");
				}

				enableThread.quit();

				// A failed enable and a timed-out enable both return -2.
				if (!bluetoothEnabled) {
					connectLock.unlock();
					return -2;
				}
			}

			// An ongoing discovery is stopped because it slows down connection setup.
			if (adapter.isDiscovering()) {
				BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--"+"is discovering, cancelDisCovery");
				adapter.cancelDiscovery();
			}

			broadcastThread = new HandlerThread(
					"acmebluetoothmangerbroadcastthread");
			broadcastThread.start();

			broadcastHandler = new Handler(broadcastThread.getLooper());

			IntentFilter  localIntentFilter = new IntentFilter();//匹配设置的广播索引值
			localIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
			localIntentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
			// 2147483647 is Integer.MAX_VALUE, the highest priority for ordered broadcasts.
			localIntentFilter.setPriority(2147483647);
			try {
				appContext.registerReceiver(pairingReceiver, localIntentFilter, null,
						broadcastHandler);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--IllegalStateException--2-1-");
				broadcastThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--registerReceiver-unknow Exception catched--4--");
				broadcastThread.quit();
				connectLock.unlock();
				return -2;
			}
			
			bluetoothPairReceiverOn = false;
			
			BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----ConnectStateReceiverRegistered="+connectReceiverRegistered);
			
			// aclReceiver and connectReceiverRegistered are static, so this registration is shared
			// by all instances and done only once. The unregister first clears any leftover
			// registration. IllegalArgumentException is expected when there is none.
			if(!connectReceiverRegistered){//连接断开注册的广播是否注册
				try {
					appContext.unregisterReceiver(aclReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--Receiver not registered--7--");
				} catch (Exception e) {
					BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--11--");
				}
				
				connectBroadcastThread = new HandlerThread("acmebluetoothmangerbroadcastthreadconnect");
				connectBroadcastThread.start();

				connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
				
				IntentFilter connectIntentFilter = new IntentFilter();
				connectIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				connectIntentFilter.setPriority(Integer.MAX_VALUE);
				
				try {
					appContext.registerReceiver(aclReceiver, connectIntentFilter, null,
							connectBroadcastHandler);
				} catch (IllegalStateException e2) {
					e2.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--IllegalStateException--3-1-");
					broadcastThread.quit();
					
					//关闭上次的对码广播线程
					try {
						appContext.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
					} catch (Exception e) {
						BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--12--");
					}

					//关闭上次的广播连接断开线程
					connectBroadcastThread.quit();
					connectLock.unlock();
					return -2;
				} catch (Exception e2) {
					e2.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
					broadcastThread.quit();
					
					//关闭上次的对码广播
					try {
						appContext.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
					} catch (Exception e) {
						BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--12--");
					}

					//关闭上次的连接断开的广播
					connectBroadcastThread.quit();
					
					connectLock.unlock();
					return -2;
				}
				
				connectReceiverRegistered = true;
			}
			
			// 配置参数
			configure(true, bluetoothParam.bluetoothParamNumber);
			
			setupSucceeded = false;//连接成功的标记

			// The thread is created once here but started only inside the pairing branches below.
			this.setupThread = new ConnectThread(this.remoteDevice);
			
			//取消掉搜索的动作
			BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----cancelDiscovery");
			adapter.cancelDiscovery();
			
			// 查看手机的型号
			BluetoothLogger.debug("BluetoothCommManager_noAck", "phone model="+Build.MODEL); // 手机型号
			
			// needPair starts at -1, and only 0 skips pairing altogether.
			if(needPair==0){
				BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--par file indicate this phone can not pair here.");
				setupThread.setDaemon(true);
				setupThread.start();
				setConnectState(1);
			}
			else if(remoteDevice.getBondState() == 10)
			{
				//未配对,先发起配对
				bondedLastTime = false;
				try {
					// A false return does not abort the open. The connect thread is started
					// without waiting for pairing.
					if(!BluetoothReflector.createBond(remoteDevice.getClass(),remoteDevice)){
						BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						setConnectState(1);
					}
					else{//wait for pair result
						BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----wait pair");
						
						//blocking until the pair has a result, at most 40s.
						pairCondition.block(40000);
						
						pairCondition.close();
						// pairCondition is nulled here, and the next open() recreates it.
						pairCondition = null;
					 
						if(remoteDevice.getBondState() == 12)
						{
							setupThread.setDaemon(true);
							setupThread.start();
							setConnectState(1);
						}
						else{//配对超时.没有成功 或者 密码是错的
							//释放资源
							broadcastThread.quit();
							try {
								appContext.unregisterReceiver(pairingReceiver);
							} catch (IllegalArgumentException e) {
								BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
							} catch (Exception e) {
								BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--13--");
							}
							
							//关闭广播连接断开线程
							if(connectBroadcastThread != null){
								connectBroadcastThread.quit();
								connectBroadcastThread = null;
							}
							else{
								BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--broadcastThreadConnect=null");
							}
							
							try {
								appContext.unregisterReceiver(aclReceiver);
								connectReceiverRegistered = false;
							} catch (IllegalArgumentException e) {
								BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--Receiver not registered--133--");
							} catch (Exception e) {
								BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--14--");
							}
							
							setConnectState(0);
							
							// On this path setupThread was built but never started, so it is only
							// cancelled and interrupted.
							if (setupThread != null) {
								setupThread.cancel();
							
								Thread thread_temp = setupThread;
								setupThread = null;
								
								try {
									 thread_temp.interrupt();
								} catch (Exception e) {
									BluetoothLogger.debug("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:"+e);
								}
							}
							
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							
							BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice----pair timeout or pinCode wrong");
							
							connectLock.unlock();

							return -2;
						}
					}
				} catch (Exception localException) {
					localException.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--Exception e--ClsUtils.createBond fail.");
					if (setupThread == null) {
						BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--mSetupConnectionThread=null--1--");
						//释放资源
						broadcastThread.quit();
						try {
							appContext.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException e) {
							BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e) {
							BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--13--");
						}
						
						if(connectBroadcastThread != null){
							connectBroadcastThread.quit();
							connectBroadcastThread = null;
						}
						else{
							BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--broadcastThreadConnect=null");
						}
						
						try {
							appContext.unregisterReceiver(aclReceiver);
							connectReceiverRegistered = false;
						} catch (IllegalArgumentException e) {
							BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--Receiver not registered--133--");
						} catch (Exception e) {
							BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--14--");
						}
						
						setConnectState(0);
						
						if (setupThread != null) {
							setupThread.cancel();
						
							Thread thread_temp = setupThread;
							setupThread = null;
							
							try {
								 thread_temp.interrupt();
							} catch (Exception e) {
								BluetoothLogger.debug("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:"+e);
							}
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						
						BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice----mSetupConnectionThread=null,return -2");
						
						connectLock.unlock();

						return -2;
					}
					// When createBond throws, a connection is still attempted, just as when it
					// returns false.
					setupThread.setDaemon(true);
					setupThread.start();
					setConnectState(1);
				}
			}
			else{
				//已配对,连接
				bondedLastTime = true;
				
				BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				
				setConnectState(1);
			}
			
			//一直阻塞到连接建立
			long start_time_long = System.currentTimeMillis();
			// This waits up to 60 s for the connect attempt to open connectCondition. The elapsed
			// time is measured to tell a timeout from a failure.
			connectCondition.block(60000);
			connectCondition.close();
			long difference_time_long = (System.currentTimeMillis() - start_time_long);
			
			//释放资源
			broadcastThread.quit();
			try {
				appContext.unregisterReceiver(pairingReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
			} catch (Exception e) {
				BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--15--");
			}
			
			if (this.setupSucceeded) {//连接成功
				// The user may abort during the wait. A connection that succeeded anyway is then
				// torn down via abortConnect().
				if (this.userAborted) {
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
					abortConnect();
					connectLock.unlock();
					return -2;
				}
				else{
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--creat CtrlThread");
					ctrlThread = new ControlThread();
					ctrlThread.start();
					
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--creat UnpackDataThread");
					unpackThread = new UnpackThread();
					unpackThread.start();
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					// connected2 is set only after both worker threads are started, so the early
					// return at the top never reports a half-built connection.
					connected2 = true;
		
					closing = false;
					setConnectState(2);
					
					BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--connecting bluetooth success");
					connectLock.unlock();
					return 0;
				}

			} else {//连接失败
				BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--mSetupConnectionSuccess="+setupSucceeded);
				
				//关闭连接状态广播
				if(connectBroadcastThread != null){
					connectBroadcastThread.quit();
					connectBroadcastThread = null;
				}
				else{
					BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--broadcastThreadConnect=null");
				}
				
				try {
					appContext.unregisterReceiver(aclReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice--Receiver not registered--133--");
				} catch (Exception e) {
					BluetoothLogger.debug("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--16--");
				}
				
				this.setupFailed = true;

				setConnectState(0);
				if (setupThread != null) {
					
					// cancel() runs on its own thread so that a cancel that hangs costs open() at
					// most the 10 s wait on cancelCondition. The interrupt follows either way.
					final ConnectThread cancelTarget = setupThread;
					Thread thread = new Thread() {
						@Override
						public void run() {
							cancelTarget.cancel();
							cancelCondition.open();
						}
					};
					thread.start();

					cancelCondition.block(10000);
					cancelCondition.close();
					
					Thread thread_temp = setupThread;
					setupThread = null;
					
					try {
						 thread_temp.interrupt();
					} catch (Exception e) {
						BluetoothLogger.debug("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:"+e);
					}
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--connecting bluetooth failed");
				
				connectLock.unlock();

				// The connect wait is capped at 60000 ms, so more than 59000 ms elapsed means it
				// ran out. For example, 60012 ms returns -3, while a failure reported after 3500
				// ms returns -2.
				if(difference_time_long > 59000)
					return ERROR_TIMEOUT;
				else 
					return -2;
				
			}
		} else {
			BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice--bluetooth device is not legal,"+this.deviceAddress);

			connectLock.unlock();

			return -1;
		}
	}
	private static boolean receiverRegistered = false;
	private boolean abortRequested = false;
	private static boolean globalBondRequested = false;
	private boolean connectPending = false;
	public static final int ERROR_GENERAL = -12;

    /**
     * Returns 0 when already connected or once connected, -1 for an address that fails the check,
     * ERROR_TIMEOUT when an unsupported mode is given or the final wait ran its full time, and -2
     * for every other failure. The method is synchronized and also holds connectLock; there is no
     * finally block, so every return path has to call connectLock.unlock() itself.
     */
    public synchronized int tryOpenDevice2(String identifiers, BluetoothCommParam bluetoothParam,CommunicationCallBack cb,CommunicationMode openMode) {
        connectLock.lock();
        if (connected2) {
            connectLock.unlock();
            return 0;
        }

        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
        BluetoothLogger.warn("BluetoothCommManager_noAck", "mac=" + identifiers);
        if (openMode == CommunicationMode.MODE_DUPLEX) {
            commMode = 1;
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
        }
        else if (openMode == CommunicationMode.MODE_MASTERSLAVE) {
            commMode = 0;
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
        }
        else {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--CommunicationMode error");
            connectLock.unlock();
            return ERROR_TIMEOUT;
        }
        // Per-attempt state is cleared before any check that can return. An early return still
        // leaves the flags reset, for example on a bad address or a failure to turn Bluetooth on.
        openInProgress = true;
        CommunicationManagerBase.stopSearchDevices();
        this.deviceAddress = identifiers;
        callback = cb;
        stopRequested = false;
        retryCount = 0;
        lastErrorCode = -1;
        bondRequested = false;
        pairCondition = new ConditionVariable();
        bondCount = 0;
        userAborted = false;
        receiverRegistered = false;
        pairing = false;
        dataLock = new ReentrantLock();
        globalBondRequested = false;
        setupFailed = false;

        lrcError = false;
        abortRequested = false;
        bondState = 0;
        this.bondResult = -1;
        this.connectPending = true;
        // A pending scan timeout from an earlier search is cancelled so it cannot fire stopScan
        // during this connect.
        if (scanTimeoutTimer != null){
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            scanTimeoutTimer.cancel();

            scanTimeoutTimer = null;
        }

        // Parser and buffers are reset under frameLock so the per-frame state starts at STX with
        // an empty buffer and a zero checksum for this connection.
        synchronized (frameLock){
            frameState = FrameState.STX;
            frameBuffer.clear();
            sendBuffer.clear();
            frameParser = new CommPacket();
            checksum = 0;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--bluetooth device is not legal," + identifiers);
            connectLock.unlock();
            return -1;
        }
        // defaultAdapter must already be set at this point; this method never fetches the adapter
        // itself.
        adapter = defaultAdapter;
        BluetoothDevice device = adapter.getRemoteDevice(identifiers);
        remoteDevice = device;
        lastRemoteDevice = device;
        if (!adapter.isEnabled()) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--Bluetooth is not open,opening now!");
            final HandlerThread opThread = new HandlerThread("BluetoothOPThread");
            opThread.start();
            final Handler opHandler = new Handler(opThread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The state receiver is registered before enable() so the state-change broadcast it
            // waits for cannot be missed. It is delivered on opThread.
            try{
                appContext.registerReceiver(adapterStateReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),null,opHandler);
            } catch (IllegalStateException isex) {
                isex.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalStateException--1-5-");
                opThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception ex) {
                ex.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                opThread.quit();
                connectLock.unlock();
                return -2;
            }

            bluetoothEnabled = false;
            if (!adapter.enable()) {
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--Bluetooth is opening failed !");
                try {
                    appContext.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException e4){
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalArgumentException");
                } catch (Exception e5){
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--41--");
                }
                opThread.quit();
                connectLock.unlock();
                return -2;
            }
            // wait for the adapter state receiver to report that Bluetooth is on
            enableCondition.block(10000);
            enableCondition.close();
            try {
                appContext.unregisterReceiver(adapterStateReceiver);
            } catch (IllegalArgumentException e){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalArgumentException");
            } catch (Exception e){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--42--");
            }
            opThread.quit();
            // block(10000) also returns on timeout, so this flag, not the wait, tells whether
            // Bluetooth actually came on.
            if (!bluetoothEnabled) {
                connectLock.unlock();
                return -2;
            }
        }

        // An active discovery is cancelled before connecting because discovery is known to slow
        // RFCOMM setup. It is cancelled again just before the setup thread starts.
        if (adapter.isDiscovering()) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }

        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter bluetoothPairingRequest = new IntentFilter();
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // Highest priority so this receiver is ahead of others for the ordered pairing broadcast.
        bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);
        try {
            appContext.registerReceiver(pairingReceiver, bluetoothPairingRequest, null, broadcastHandler);
        } catch (IllegalStateException isex) {
            isex.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalStateException--2-5-");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        } catch (Exception ex) {
            ex.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }
        this.bluetoothPairReceiverOn = false;
        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // connectReceiverRegistered is static, so the ACL receiver is set up once across instances
        // until a failure path clears the flag. Unregistering first clears any stale registration;
        // IllegalArgumentException here just means none existed.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e3){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--Receiver not registered--8--");
            } catch (Exception e5){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--43--");
            }
            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
            IntentFilter bluetoothaclState = new IntentFilter();
            bluetoothaclState.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            bluetoothaclState.setPriority(Integer.MAX_VALUE);
            try {
                appContext.registerReceiver(aclReceiver, bluetoothaclState, null, connectBroadcastHandler);
            } catch (IllegalStateException isex) {
                isex.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalStateException--3-5-");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e5){
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception ex) {
                ex.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e5){
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }
        BluetoothLogger.warn("BluetoothCommManager_noAck", "user indicate para:RfCommMethod=" + bluetoothParam.XCP_getRfCommMethod() + ",SleepTime=" + bluetoothParam.XCP_getSleepTime() + ",NeedPair="+bluetoothParam.XCP_getNeedPair());

        BluetoothCommManager2.configure(true, new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(), bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair()).bluetoothParamNumber);
        setupSucceeded = false;
        setupThread = new ConnectThread(device);
        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback----cancelDiscovery");
        adapter.cancelDiscovery();
        BluetoothLogger.warn("BluetoothCommManager_noAck", "phone model=" + Build.MODEL);
        // With needPair 0 no bond is attempted and setup starts at once.
        if (needPair == 0) {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--par file indicate this phone can not pair here.");
            // setDaemon must be called before start(); calling it afterwards throws
            // IllegalThreadStateException.
            setupThread.setDaemon(true);
            setupThread.start();
            setConnectState(ConnectState.START.ordinal());
        } else if (device.getBondState() == 10) { // BOND_NONE
            bondedLastTime = false;
            try {
                // A false result skips pairing and starts setup directly. An exception does the
                // same unless setupThread is null.
                if (BluetoothReflector.createBond(device.getClass(), device)) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--wait pair");
                    // Waits up to 40 s for the pairing receiver to open pairCondition. opened is
                    // false on timeout.
                    boolean opened = pairCondition.block(40000);
                    pairCondition.close();
                    pairCondition = null;
                    if (device.getBondState() == 12) { // BOND_BONDED
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setConnectState(ConnectState.START.ordinal());
                    } else {
                        BluetoothLogger.debug("BluetoothCommManager_noAck", "pairing=" +pairing+",block ret=" + opened+",creabBondCount=" +bondCount);
                        // The pairing wait ran its full 40 s and no pairing request arrived. The
                        // bond attempt is dropped and setup starts anyway with bondResult 0.
                        if ((!this.pairing) && (!opened)) {
                            bondResult = 0;
                            this.setupThread.setDaemon(true);
                            this.setupThread.start();
                            setConnectState(ConnectState.START.ordinal());
                        }
                        else {
                            // Abort when a pairing request was seen but did not end in a bond, or
                            // when fewer than 6 bond events were counted. Otherwise, which needs
                            // no pairing flag, an early wake-up and bondCount of 6 or more, setup
                            // still starts with bondResult 0.
                            if ((this.pairing) || (this.bondCount < 6)) {
                                this.broadcastThread.quit();
                                try {
                                    BluetoothCommManager2.appContext.unregisterReceiver(this.pairingReceiver);
                                } catch (IllegalArgumentException e2) {
                                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                                } catch (Exception e4) {
                                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--45--");
                                }
                                if (this.connectBroadcastThread != null) {
                                    this.connectBroadcastThread.quit();
                                    this.connectBroadcastThread = null;
                                }
                                else {
                                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--broadcastThreadConnect=null");
                                }
                                try {
                                    BluetoothCommManager2.appContext.unregisterReceiver(this.aclReceiver);
                                    connectReceiverRegistered = false;
                                } catch (IllegalArgumentException e34) {
                                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--Receiver not registered--133--");
                                } catch (Exception e4) {
                                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--46--");
                                }
                                setConnectState(ConnectState.NOTSTART.ordinal());
                                if (this.setupThread == null) {
                                }
                                else {
                                    this.setupThread.cancel();
                                    final ConnectThread thread_temp = this.setupThread;
                                    try {
                                        thread_temp.interrupt();
                                    } catch (Exception e4) {
                                        BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e4);
                                    }
                                    this.setupThread = null;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e5) {
                                    e5.printStackTrace();
                                }
                                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--pair timeout or pinCode wrong");
                                connectLock.unlock();
                                return -2;
                            }
                            bondResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setConnectState(ConnectState.START.ordinal());
                        }
                    }
                } else {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setConnectState(ConnectState.START.ordinal());
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
                if(setupThread == null){
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
                    broadcastThread.quit();
                    try {
                        appContext.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e2) {
                        BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                    }catch (Exception e5){
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--45--");
                    }

                    if(connectBroadcastThread != null){
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    } else {
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--broadcastThreadConnect=null");
                    }

                    try {
                        appContext.unregisterReceiver(aclReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException e3){
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--Receiver not registered--133--");
                    } catch (Exception e5){
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--46--");
                    }

                    setConnectState(ConnectState.NOTSTART.ordinal());
                    if (setupThread == null) {
                    }
                    else {
                        setupThread.cancel();
                        final ConnectThread thread_temp = this.setupThread;
                        try {
                            thread_temp.interrupt();
                        }
                        catch (Exception e8) {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e8);
                        }
                        this.setupThread = null;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e6) {
                        e6.printStackTrace();
                    }
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
                    connectLock.unlock();
                    return -2;
                }
                setupThread.setDaemon(true);
                setupThread.start();
                setConnectState(ConnectState.START.ordinal());
            }
        } else {
            bondedLastTime = true;
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            setConnectState(ConnectState.START.ordinal());
        }

        long t1 = System.currentTimeMillis();

        // A timed-out block() returns just like an opened one, so setupSucceeded, not the wait,
        // decides the result.
        connectCondition.block(60000);
        connectCondition.close();
        long t2 = System.currentTimeMillis();
        long t3 = t2 -t1;

        // On both outcomes the pairing receiver is removed here. On success the ACL_DISCONNECTED
        // receiver stays registered to watch for link loss; only the failure path removes it.
        broadcastThread.quit();
        try {
            BluetoothCommManager2.appContext.unregisterReceiver(this.pairingReceiver);
        } catch (IllegalArgumentException e4) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        } catch (Exception e7) {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--47--");
        }
        if (setupSucceeded) {
            // A user abort during setup wins over a successful setup: the link is torn down and -2
            // is returned.
            if (userAborted) {
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                abortConnect();
                connectLock.unlock();
                return -2;
            } else {
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--creat CtrlThread");
                // Control and unpack threads are started before connected is set, so they are
                // running by the time callers see the connection as open.
                ctrlThread = new ControlThread();
                ctrlThread.start();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--creat UnpackDataThread");
                unpackThread = new UnpackThread();
                unpackThread.start();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                connected2 = true;
                closing = false;
                setConnectState(ConnectState.FINISHED.ordinal());
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--connecting bluetooth success");
                connectLock.unlock();
                return 0;
            }
        } else {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--mSetupConnectionSuccess=" + setupSucceeded);
            if(connectBroadcastThread != null){
                connectBroadcastThread.quit();
                connectBroadcastThread = null;
            } else {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--broadcastThreadConnect=null");
            }

            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e4){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--Receiver not registered--133--");
            }catch (Exception e5){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--48--");
            }
            // setupFailed is set before the setup thread is cancelled.
            setupFailed=true;
            setConnectState(ConnectState.NOTSTART.ordinal());
            if (setupThread == null) {
            }
            else {
                // cancel the setup thread from a helper thread so a blocking cancel cannot hang this call
                new Thread() {

                    @Override
                    public void run() {
                        setupThread.cancel();
                        cancelCondition.open();
                    }
                }.start();
                cancelCondition.block(10000);
                cancelCondition.close();
                final ConnectThread thread_temp = this.setupThread;
                try {
                    thread_temp.interrupt();
                }
                catch (Exception e7) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e7);
                }
                this.setupThread = null;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e6) {
                e6.printStackTrace();
            }
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--connecting bluetooth failed");
            connectLock.unlock();
            // The connect wait is capped at 60000 ms, so more than 59000 ms elapsed means it timed
            // out rather than being opened early. Example: 60003 ms gives ERROR_TIMEOUT (-3),
            // 12000 ms gives -2.
            if(t3 > 59000){
                return ERROR_TIMEOUT;
            } else {
                return -2;
            }
        }
	}

	// 定义连接状态
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private enum ProgressState {
		NOTSTART, START, FINISHED
	}
	private final static String CLASS_NAME = "BluetoothCommManager_noAck";
	private static boolean searchStarted = false;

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
			bluetoothEnabled = false;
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
    private static boolean connectStarted = false;

    /**
     * Opens a duplex link to the device with address dev. It returns 0 when connected or already
     * connected, -1 for an invalid address, -2 on failure, and ERROR_TIMEOUT when the connect wait
     * ran out.
     */
    @Override
    public synchronized
    int openDevice(String dev, CommunicationCallBack back) {
        // Every return path below must unlock connectLock. The method is also synchronized, so two
        // opens never overlap on the same instance.
        connectLock.lock();
        // When already connected, the call returns 0 at once and keeps the current session and
        // callback.
        if (connected2) {
            connectLock.unlock();
            return 0;
        }
        BluetoothLogger.warn("BluetoothCommManager_noAck", "openDevice(identifiers,cb)");
        BluetoothLogger.warn("BluetoothCommManager_noAck", "mac=" + dev);
        BluetoothLogger.warn("BluetoothCommManager_noAck", "commMode = MODE_DUPLEX");

        openInProgress = true;
        stopSearchDevices();
        this.deviceAddress = dev;

        this.callback = back;
        stopRequested = false;
        retryCount = 0;
        commMode = 1;
        lastErrorCode = -1;
        bondRequested = false;
        pairCondition = new ConditionVariable();
        bondCount = 0;
        userAborted = false;
        connectStarted = false;
        this.pairing = false;

        this.dataLock = new ReentrantLock();
        bondRequested2 = false;

        setupFailed = false;
        lrcError = false;
        aborted = false;
        bondState = 0;
        bondResult = -1;
        aborted2 = false;

        // A scan timer left over from a search is cancelled so that its stopScan cannot fire
        // during the connect.
        if (this.scanTimeoutTimer != null) {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--3");
            this.scanTimeoutTimer.cancel();
            this.scanTimeoutTimer = null;
        }

        // The frame parser goes back to STX with empty buffers, so bytes from an earlier session
        // never join a frame of this one.
        synchronized (frameLock) {
            frameState = FrameState.STX;
            frameBuffer.clear();
            sendBuffer.clear();
            frameParser = new CommPacket();
            checksum = 0;
        }

        // The address is checked only after the session state has been reset, so a rejected
        // address (-1) still leaves the previous parser and flags cleared.
        if (!BluetoothAdapter.checkBluetoothAddress(dev)) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "bluetooth device is not legal," + dev);
            connectLock.unlock();
            return -1;
        }
        adapter = defaultAdapter;
        BluetoothDevice device = adapter.getRemoteDevice(dev);
        remoteDevice = device;
        lastRemoteDevice = device;
        if (!adapter.isEnabled()) {// Bluetooth is off: enable it and wait for the adapter state broadcast
            BluetoothLogger.error("BluetoothCommManager_noAck", "Bluetooth is not open,opening now!");
            HandlerThread openThread = new HandlerThread("BluetoothOPThread");
            openThread.start();
            Handler openHandler = new Handler(openThread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            try {
                // The state receiver is registered before enable() so that the state-changed
                // broadcast cannot arrive before anyone is listening for it.
                appContext.registerReceiver(adapterStateReceiver, new IntentFilter(
                                BluetoothAdapter.ACTION_STATE_CHANGED), null,
                        openHandler);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck",
                        "IllegalStateException--1-2-");
                openThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception e1) {
                e1.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck",
                        "registerReceiver-unknow Exception catched--6--");
                openThread.quit();
                connectLock.unlock();
                return -2;
            }

            bluetoothEnabled = false;
            if (!adapter.enable()) {
                BluetoothLogger.error("BluetoothCommManager_noAck",
                        "Bluetooth is opening failed !");
                try {
                    appContext.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "17" + "--");
                }
                openThread.quit();
                connectLock.unlock();
                return -2;
            } else {
                // This waits up to 10 s for the state receiver. Whether the open goes on depends
                // only on bluetoothEnabled, not on whether the wait timed out.
                enableCondition.block(10000);
                enableCondition.close();
                try {
                    appContext.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "18" + "--");
                }
                openThread.quit();
                if (!bluetoothEnabled) {
                    connectLock.unlock();
                    return -2;
                }
            }
        }
        // Discovery is cancelled before connecting because a running discovery slows down
        // connection setup.
        if (adapter.isDiscovering()) {
            BluetoothLogger.error("BluetoothCommManager_noAck",
                    "is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }

        this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        this.broadcastThread.start();
        this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        localIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Integer.MAX_VALUE is the highest receiver priority, so this receiver sees ordered
        // pairing broadcasts before receivers of lower priority.
        localIntentFilter.setPriority(2147483647);
        try {
            appContext.registerReceiver(pairingReceiver, localIntentFilter, null,
                    this.broadcastHandler);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_noAck",
                    "IllegalStateException--2-2-");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        } catch (Exception e1) {
            e1.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_noAck",
                    "registerReceiver-unknow Exception catched--7--");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }
        this.bluetoothPairReceiverOn = false;
        BluetoothLogger.warn("BluetoothCommManager_noAck",
                "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // connectReceiverRegistered is static, so only one instance at a time registers the ACL
        // receiver. A stale registration is dropped first, and IllegalArgumentException is
        // expected when there is none.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--8--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "19" + "--");
            }
            this.connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            this.connectBroadcastThread.start();
            this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());
            IntentFilter localIntentFilter2 = new IntentFilter();
            localIntentFilter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // This gives the ACL-disconnect receiver the highest priority as well.
            localIntentFilter2.setPriority(2147483647);
            try {
                appContext.registerReceiver(aclReceiver, localIntentFilter2, null,
                        this.connectBroadcastHandler);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck",
                        "IllegalStateException--3-2-");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "20" + "--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception e1) {
                e1.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck",
                        "registerReceiver-unknow Exception catched--8--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "20" + "--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }
        this.setupSucceeded = false;
        this.setupThread = new ConnectThread(device);
        BluetoothLogger.warn("BluetoothCommManager_noAck",
                "opendevice()--cancelDiscovery");
        // Discovery is cancelled again right before the connect thread starts.
        adapter.cancelDiscovery();
        BluetoothLogger.warn("BluetoothCommManager_noAck",
                "phone model=" + Build.MODEL);

        // Only needPair == 0 skips bonding. The default -1 and every other value go through the
        // bond-state check.
        if (this.needPair == 0) {
            BluetoothLogger
                    .warn("BluetoothCommManager_noAck",
                            "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setConnectState(1);
        } else {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                try {
                    // When createBond reports false, the connect thread is still started without
                    // waiting for a bond.
                    if (!BluetoothReflector.createBond(device.getClass(), device)) {
                        BluetoothLogger
                                .error("BluetoothCommManager_noAck",
                                        "ClsUtils.createBond fail.");
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setConnectState(1);
                    } else {
                        BluetoothLogger.warn("BluetoothCommManager_noAck",
                                "opendevice()--wait pair");
                        // This waits up to 40 s for the pairing receiver to open pairCondition.
                        // The result is true if it was opened and false on timeout. The condition
                        // is cleared to null afterwards, so nothing can open it once this wait is
                        // over.
                        boolean bondWaitKilled = pairCondition
                                .block(40000);
                        pairCondition.close();
                        pairCondition = null;
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setConnectState(1);
                        } else {
                            BluetoothLogger
                                    .debug("BluetoothCommManager_noAck", "pairing="
                                            + pairing + ",block ret="
                                            + bondWaitKilled + ",creabBondCount="
                                            + bondCount);
                            // block returned false and no pairing was seen, so the 40 s wait ran
                            // out without any pairing activity. The connect is still tried, with
                            // bondResult 0.
                            if (!pairing && !bondWaitKilled) {
                                bondResult = 0;
                                setupThread.setDaemon(true);
                                setupThread.start();
                                setConnectState(1);
                            } else {
                                // While pairing is still under way, or fewer than 6 bond attempts
                                // were counted, the open fails with -2. From 6 attempts on, the
                                // connect is tried anyway.
                                if (pairing || bondCount < 6) {
                                    // This teardown mirrors the failure path: both receivers are
                                    // removed, the connect state goes to 0 and the setup thread is
                                    // dropped before -2 is returned.
                                    broadcastThread.quit();
                                    try {
                                        appContext.unregisterReceiver(pairingReceiver);
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                                    } catch (Exception e) {
                                        BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "21" + "--");
                                    }
                                    if (this.connectBroadcastThread != null) {
                                        this.connectBroadcastThread.quit();
                                        this.connectBroadcastThread = null;
                                    } else {
                                        BluetoothLogger.warn("BluetoothCommManager_noAck", "broadcastThreadConnect=null");
                                    }
                                    try {
                                        appContext.unregisterReceiver(aclReceiver);
                                        connectReceiverRegistered = false;
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--133--");

                                    } catch (Exception e) {
                                        BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "22" + "--");
                                    }
                                    setConnectState(0);
                                    if (setupThread != null) {
                                        setupThread.cancel();
                                        ConnectThread thread_temp = setupThread;
                                        try {
                                            thread_temp.interrupt();
                                        } catch (Exception e) {
                                            BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
                                        }
                                        this.setupThread = null;
                                    }
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    BluetoothLogger.error("BluetoothCommManager_noAck", "opendevice--pair timeout or pinCode wrong");
                                    connectLock.unlock();
                                    return -2;
                                }
                                bondResult = 0;
                                setupThread.setDaemon(true);
                                setupThread.start();
                                setConnectState(1);
                            }
                        }
                    }
                } catch (Exception e) {
                    // If the bond request throws, the connect thread is still started whenever
                    // setupThread is set.
                    e.printStackTrace();
                    BluetoothLogger.error("BluetoothCommManager_noAck",
                            "Exception e--ClsUtils.createBond fail.");
                    if (this.setupThread == null) {
                        BluetoothLogger.error("BluetoothCommManager_noAck", "mSetupConnectionThread=null--2--");
                        broadcastThread.quit();
                        try {

                            appContext.unregisterReceiver(pairingReceiver);
                        } catch (IllegalArgumentException e1) {
                            BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                        } catch (Exception e1) {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "21" + "--");
                        }
                        if (this.connectBroadcastThread != null) {
                            this.connectBroadcastThread.quit();
                            this.connectBroadcastThread = null;
                        } else {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "broadcastThreadConnect=null");
                        }

                        try {
                            appContext.unregisterReceiver(aclReceiver);
                            connectReceiverRegistered = false;
                        } catch (IllegalArgumentException e1) {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--133--");
                        } catch (Exception e1) {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "22" + "--");
                        }
                        setConnectState(0);
                        if (setupThread != null) {
                            setupThread.cancel();
                            ConnectThread thread_temp = setupThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e1) {
                                BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e1);
                            }
                            this.setupThread = null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        BluetoothLogger.error("BluetoothCommManager_noAck", "opendevice--mSetupConnectionThread=null,return -2");
                        connectLock.unlock();
                        return -2;
                    }
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setConnectState(1);
                }
            } else {
                // A device that is already bonded, or is bonding, is connected without a new bond
                // request.
                bondedLastTime = true;
                BluetoothLogger.warn("BluetoothCommManager_noAck",
                        "bonded last time, connect directly");
                setupThread.setDaemon(true);
                setupThread.start();
                setConnectState(1);
            }
        }
        long t1 = System.currentTimeMillis();
        // wait for the connect thread to report the result
        connectCondition.block(60000);
        connectCondition.close();
        long t2 = System.currentTimeMillis();
        long connectTime = t2 - t1;
        // The pairing receiver is no longer needed once the connect has finished, whatever the
        // result. On success the ACL receiver stays registered, so disconnects are still reported.
        waitingForBond = false;
        broadcastThread.quit();
        try {
            appContext.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
        } catch (Exception e) {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "23" + "--");
        }
        if (setupSucceeded) {
            // Even when the link was made, an abort requested during the open tears the link down
            // and returns -2.
            if (userAborted) {
                BluetoothLogger.error("BluetoothCommManager_noAck", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
                abortConnect();
                connectLock.unlock();
                return -2;
            }
            BluetoothLogger.error("BluetoothCommManager_noAck", "creat CtrlThread");
            this.ctrlThread = new ControlThread();
            ctrlThread.start();

            BluetoothLogger.error("BluetoothCommManager_noAck", "creat UnpackDataThread");
            this.unpackThread = new UnpackThread();
            unpackThread.start();
            // The control and unpack threads get 100 ms to start before connected2 becomes true
            // and the caller can use the link.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connected2 = true;
            closing = false;
            setConnectState(2);
            BluetoothLogger.error("BluetoothCommManager_noAck", "connecting bluetooth success");
            connectLock.unlock();
            return 0;
        } else {
            BluetoothLogger.error("BluetoothCommManager_noAck",
                    "mSetupConnectionSuccess=" + setupSucceeded);
            // On failure the ACL receiver and its thread are released, so the next open registers
            // them again.
            if (this.connectBroadcastThread != null) {
                this.connectBroadcastThread.quit();
                this.connectBroadcastThread = null;
            } else {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "broadcastThreadConnect=null");
            }
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--" + "24" + "--");

            }
            // setupFailed is set before the connect state drops to 0.
            setupFailed = true;
            setConnectState(0);
            if (setupThread != null) {
                // cancel runs on its own thread so that openDevice waits at most 10 s for it,
                // even if cancelling the setup thread blocks longer.
                new Thread() {
                    public void run() {
                        setupThread.cancel();
                        cancelCondition.open();
                    }
                }.start();

                cancelCondition.block(10 * 1000);
                cancelCondition.close();
                ConnectThread thread_temp = setupThread;
                try {
                    thread_temp.interrupt();
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
                }
                this.setupThread = null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BluetoothLogger.error("BluetoothCommManager_noAck", "connecting bluetooth failed");
            connectLock.unlock();
            // The connect wait is capped at 60000 ms, so an elapsed time above 59000 ms is treated
            // as that cap having run out. Example: a wait of 60003 ms gives -3; a failure reported
            // after 12000 ms gives -2.
            if (connectTime > (60 * 1000 - 1000)) {
                return BluetoothCommManager2.ERROR_TIMEOUT;
            }
            return -2;
        }
    }
    private static boolean aclReset = false;

    @Override
    public synchronized int openDeviceWithSetpin(final String mac, String pin,
                                                 CommunicationCallBack cb) {
        connectLock.lock();
        // Connecting twice is a no-op: once a previous open has succeeded, this returns 0 without
        // resetting any state. Every later return must release connectLock first.
        if (connected2) {
            connectLock.unlock();
            return 0;
        }
        BluetoothLogger.warn("BluetoothCommManager_noAck", "openDeviceWithSetpin(identifiers,pinCode,cb)");
        BluetoothLogger.warn("BluetoothCommManager_noAck", "mac=" + mac);
        BluetoothLogger.warn("BluetoothCommManager_noAck", "commMode = MODE_DUPLEX");


        // All per-attempt state is reset before the address is validated, so even the -1 return
        // leaves the flags of the previous attempt cleared.
        openInProgress = true;

        CommunicationManagerBase.stopSearchDevices();

        needSetPin = true;
        pinCode = pin;

        deviceAddress = mac;
        callback = cb;
        stopRequested = false;
        retryCount = 0;
        commMode = 1;
        lastErrorCode = -1;
        bondRequested = false;

        pairCondition = new ConditionVariable();
        bondCount = 0;
        userAborted = false;
        aclReset = false;
        pairing = false;
        dataLock = new ReentrantLock();
        bondRequested2 = false;
        setupFailed = false;
        lrcError = false;
        aborted = false;
        bondState = 0;
        bondResult = -1;
        aborted2 = false;
        // Cancels any pending scan timeout so that stopDiscovery3 cannot fire in the middle of
        // this open.
        if (scanTimeoutTimer != null) {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--4");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        // The frame parser restarts at STX with empty buffers under frameLock, so no bytes from a
        // previous session carry into this one.
        synchronized (frameLock) {
            frameState = FrameState.STX;
            frameBuffer.clear();
            sendBuffer.clear();
            frameParser = new CommPacket();
            checksum = 0x00;
        }


        // The address is checked first because getRemoteDevice throws IllegalArgumentException for
        // a malformed address.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "bluetooth device is not legal," + mac);
            connectLock.unlock();
            return -1;
        }


        this.adapter = this.defaultAdapter;
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(mac);

        this.remoteDevice = remoteDevice;
        lastRemoteDevice = remoteDevice;


        // The state receiver is registered on its own looper before enable() is called, so the
        // state-change broadcast cannot arrive before anyone is listening. After at most 10 s,
        // bluetoothEnabled decides whether to continue.
        if (!adapter.isEnabled()) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "Bluetooth is not open,opening now!");
            HandlerThread Hthread = new HandlerThread("BluetoothOPThread");
            Hthread.start();
            Handler broadcastHandler = new Handler(Hthread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e3) {
                e3.printStackTrace();
            }

            try {
                appContext.registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, broadcastHandler);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalStateException--1-3-");
                Hthread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception e2) {
                e2.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--9--");
                Hthread.quit();
                connectLock.unlock();
                return -2;
            }


            // If enable() returns false, the request was not started, so no state broadcast will
            // come. The receiver is removed and the call gives up at once.
            bluetoothEnabled = false;
            boolean statestateR = adapter.enable();
            if (statestateR) {
                // wait for the adapter state broadcast
                enableCondition.block(10000);
                enableCondition.close();
            } else {
                BluetoothLogger.error("BluetoothCommManager_noAck", "Bluetooth is opening failed !");
                try {
                    appContext.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--25--");
                }
                Hthread.quit();
                connectLock.unlock();
                return -2;
            }
            try {
                appContext.unregisterReceiver(adapterStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--26--");
            }
            Hthread.quit();
            // A wait that ended without bluetoothEnabled being set, including the 10 s timeout,
            // returns -2.
            if (!bluetoothEnabled) {
                connectLock.unlock();
                return -2;
            }
        }


        if (adapter.isDiscovering()) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }

        // The pairing receiver gets its own handler thread and maximum priority. It is registered
        // before createBond so that this attempt's pairing-request and bond-state broadcasts reach
        // it. It is removed again on every exit path after this point.
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter intentFilterPair = new IntentFilter();
        intentFilterPair.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilterPair.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilterPair.setPriority(Integer.MAX_VALUE);
        try {
            appContext.registerReceiver(pairingReceiver, intentFilterPair, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalStateException--2-3-");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--10--");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }
        bluetoothPairReceiverOn = false;
        BluetoothLogger.warn("BluetoothCommManager_noAck", "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);

        // The ACL-disconnect receiver is tracked by a static flag because appContext is static and
        // shared. Any stale registration is removed before registering again.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--9--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--27--");
            }

            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

            IntentFilter connectStateIntentFilter = new IntentFilter();
            connectStateIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            connectStateIntentFilter.setPriority(Integer.MAX_VALUE);
            try {
                appContext.registerReceiver(aclReceiver, connectStateIntentFilter, null, connectBroadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalStateException--3-3-");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
                } catch (Exception e2) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--28--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();

                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--11--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
                } catch (Exception e2) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--28--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }

        setupSucceeded = false;

        setupThread = new ConnectThread(remoteDevice);

        BluetoothLogger.warn("BluetoothCommManager_noAck", "opendevice()--cancelDiscovery");
        adapter.cancelDiscovery();
        BluetoothLogger.warn("BluetoothCommManager_noAck", "phone model=" + android.os.Build.MODEL);
        // A needPair of 0 skips bonding entirely. The default of -1, or any other value, goes
        // through the bond-state check.
        if (needPair == 0) {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setConnectState(ConnectState.START.ordinal());
        } else if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            bondedLastTime = false;
            try {
                // createBond returning false is logged but does not abort. The connect is
                // attempted without waiting for pairing.
                if (BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice)) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "opendevice()--wait pair");
                    // block returns false when the 40 s pairing wait times out and true when
                    // pairCondition was opened. pairCondition is nulled afterwards, so it is only
                    // usable during this wait.
                    boolean pairRet = pairCondition.block(40000);
                    pairCondition.close();
                    pairCondition = null;
                    if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setConnectState(ConnectState.START.ordinal());
                    } else {
                        BluetoothLogger.debug("BluetoothCommManager_noAck", "pairing=" + pairing + ",block ret=" + pairRet + ",creabBondCount=" + bondCount);
                        // give up while pairing is in progress, or when the wait was signalled with bond retries left
                        if (pairing || (pairRet && bondCount < 6)) {
                            broadcastThread.quit();
                            try {
                                appContext.unregisterReceiver(pairingReceiver);
                            } catch (IllegalArgumentException e1) {
                                BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                            } catch (Exception e1) {
                                BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--29--");
                            }

                            if (connectBroadcastThread != null) {
                                connectBroadcastThread.quit();
                                connectBroadcastThread = null;
                            } else {
                                BluetoothLogger.warn("BluetoothCommManager_noAck", "broadcastThreadConnect=null");
                            }
                            try {
                                appContext.unregisterReceiver(aclReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException e1) {
                                BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--133--");
                            } catch (Exception e1) {
                                BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--30--");
                            }
                            // 0 is the ordinal of ConnectState.NOTSTART.
                            setConnectState(0);
                            if (setupThread != null) {
                                // The setup thread was created but never started on this path. It
                                // is cancelled and interrupted only to release what it holds.
                                setupThread.cancel();
                                ConnectThread thread_temp = setupThread;
                                try {
                                    thread_temp.interrupt();
                                } catch (Exception e) {
                                    BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
                                }
                                setupThread = null;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            BluetoothLogger.error("BluetoothCommManager_noAck", "opendevice--pair timeout or pinCode wrong");
                            connectLock.unlock();
                            return -2;
                        } else {
                            bondResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setConnectState(ConnectState.START.ordinal());
                        }
                    }
                } else {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setConnectState(ConnectState.START.ordinal());
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "Exception e--ClsUtils.createBond fail.");
                // Only a null setupThread aborts here. Otherwise the exception is treated like a
                // failed createBond and the connect goes ahead.
                if (setupThread == null) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "mSetupConnectionThread=null--3--");
                    broadcastThread.quit();
                    try {
                        appContext.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e1) {
                        BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
                    } catch (Exception e1) {
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--29--");
                    }
                    if (connectBroadcastThread != null) {
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    } else {
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "broadcastThreadConnect=null");
                    }
                    try {
                        appContext.unregisterReceiver(aclReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException e1) {
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--133--");
                    } catch (Exception e1) {
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--30--");
                    }
                    setConnectState(0);
                    if (setupThread != null) {
                        setupThread.cancel();
                        ConnectThread thread_temp = setupThread;
                        try {
                            thread_temp.interrupt();
                        } catch (Exception e1) {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e1);
                        }
                        setupThread = null;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    BluetoothLogger.error("BluetoothCommManager_noAck", "opendevice--mSetupConnectionThread=null,return -2");
                    connectLock.unlock();
                    return -2;
                } else {
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setConnectState(ConnectState.START.ordinal());
                }
            }

        } else {
            // An already bonded device, or one whose bonding is in progress, connects directly
            // without waiting on pairCondition.
            bondedLastTime = true;
            BluetoothLogger.warn("BluetoothCommManager_noAck", "bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            setConnectState(ConnectState.START.ordinal());
        }

        // Waits up to 60 s for the setup thread to open connectCondition. The elapsed time is kept
        // so that a failure which used up almost the whole wait can be told apart from an earlier
        // failure.
        long starttime = System.currentTimeMillis();
        connectCondition.block(60000);
        connectCondition.close();
        long elapsed_time = System.currentTimeMillis() - starttime;
        // The pairing receiver is torn down whether or not the connect succeeded. The ACL receiver
        // stays registered only on success.
        waitingForBond = false;
        broadcastThread.quit();
        try {
            appContext.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e1) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
        } catch (Exception e1) {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--31--");
        }

        if (setupSucceeded) {
            // The connection came up, but a user abort raised during the wait still wins. The link
            // is torn down and -2 is returned.
            if (userAborted) {
                BluetoothLogger.error("BluetoothCommManager_noAck", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
                abortConnect();
                connectLock.unlock();
                return -2;
            }
            BluetoothLogger.error("BluetoothCommManager_noAck", "creat CtrlThread");
            // The control and unpack threads are started and given 100 ms before connected2 is
            // set. Callers that see connected2 can then rely on both threads running.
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


            // connected2 is set only here, so only a fully set-up link makes later calls return 0
            // early.
            connected2 = true;
            closing = false;
            setConnectState(ConnectState.FINISHED.ordinal());
            BluetoothLogger.error("BluetoothCommManager_noAck", "connecting bluetooth success");
            connectLock.unlock();
            return 0;
        } else {
            BluetoothLogger.error("BluetoothCommManager_noAck", "mSetupConnectionSuccess=" + setupSucceeded);
            if (connectBroadcastThread != null) {
                connectBroadcastThread.quit();
                connectBroadcastThread = null;
            } else {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "broadcastThreadConnect=null");
            }
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e1) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--133--");
            } catch (Exception e1) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--32--");
            }
            // On failure the ACL receiver is removed and setupFailed is set for other code to
            // read.
            setupFailed = true;
            setConnectState(0);

            if (setupThread != null) {
                // cancel the setup thread in the background, waiting at most 10 seconds
                new Thread() {
                    public void run() {
                        setupThread.cancel();
                        cancelCondition.open();
                    }
                }.start();
                cancelCondition.block(10 * 1000);
                cancelCondition.close();
                ConnectThread thread_temp = setupThread;
                try {
                    thread_temp.interrupt();
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
                }
                setupThread = null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            BluetoothLogger.error("BluetoothCommManager_noAck", "connecting bluetooth failed");
            connectLock.unlock();
            // Only a failure that waited longer than 59000 ms counts as a timeout. For example,
            // 60002 ms elapsed gives ERROR_TIMEOUT (-3), while a failure reported after 12000 ms
            // gives -2.
            if (elapsed_time > 59000) {
                return ERROR_TIMEOUT;
            } else {
                return -2;
            }
        }
    }
	private static boolean connectionFlag = false;
	
	
	
	
	@Override
	public synchronized int openDeviceWithSetpin(String scannedDeviceIdentifier, String setPinCode,CommunicationCallBack communicationCallBack, CommunicationMode commMode) {
		
		connectLock.lock();
		// An existing connection is kept as is: the new pin, callback and mode are ignored.
		if (connected2) {
			connectLock.unlock();
			return 0;
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLogger
				.warn("BluetoothCommManager_noAck",
						new StringBuilder().append("mac=")
								.append(scannedDeviceIdentifier).toString());

		if (commMode == CommunicationMode.MODE_DUPLEX) {
			this.commMode = 1;
			BluetoothLogger
					.warn("BluetoothCommManager_noAck",
							"opening device--CommunicationMode=MODE_DUPLEX");
		} else if (commMode == CommunicationMode.MODE_MASTERSLAVE) {
			this.commMode = 0;
			BluetoothLogger
					.warn("BluetoothCommManager_noAck",
							"opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck",
					"opening device--CommunicationMode error");
			connectLock.unlock();

			return -3;
		}

		// Per-attempt state is reset before the address check, so a rejected address still clears
		// the previous attempt's flags.
		openInProgress = true;
		stopSearchDevices();
				
		needSetPin = true;
		pinCode = setPinCode;
		deviceAddress = scannedDeviceIdentifier;
		callback = communicationCallBack;
		stopRequested = false;
		retryCount = 0;
		lastErrorCode = -1;
		bondRequested = false;
		pairCondition = new ConditionVariable();
		bondCount = 0;
		userAborted = false;
		// connectionFlag and bondRequested2 are static, so this reset also affects other
		// instances.
		connectionFlag = false;
		pairing = false;
		dataLock = new ReentrantLock();
		bondRequested2 = false;
		setupFailed = false;
		lrcError = false;
		aborted = false;
		bondState = 0;
		bondResult = -1;
		aborted2 = false;

		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_noAck",
					"cancel mScanTimeoutTimer--5");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// The frame parser is reset under frameLock, so a reader holding that lock never sees a
		// half-cleared buffer.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			frameBuffer.clear();
			sendBuffer.clear();

			frameParser = new CommPacket();

			checksum = 0;
		}

		// getRemoteDevice throws IllegalArgumentException on a malformed address, so the address
		// is validated first.
		if (!BluetoothAdapter.checkBluetoothAddress(scannedDeviceIdentifier)) {
			BluetoothLogger.error(
					"BluetoothCommManager_noAck",
					new StringBuilder().append("bluetooth device is not legal,").append(scannedDeviceIdentifier)
							.toString());

			connectLock.unlock();

			return -1;
		}
		
		// defaultAdapter is only filled in by AdapterHandler on message 1, so that fetch must have
		// happened before this call.
		adapter = defaultAdapter;
		BluetoothDevice remoteDevice = adapter.getRemoteDevice(scannedDeviceIdentifier);

		this.remoteDevice = remoteDevice;
		lastRemoteDevice = remoteDevice;
		if (!adapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"Bluetooth is not open,opening now!");
			// The state receiver gets its own looper thread. Otherwise its broadcasts could not be
			// delivered while this thread blocks on enableCondition.
			HandlerThread bluetoothOpThread = new HandlerThread(
					"BluetoothOPThread");
			bluetoothOpThread.start();
			Handler btOpHandler = new Handler(bluetoothOpThread.getLooper());

			try {
				Thread.sleep(200L);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}

			try {
				appContext.registerReceiver(adapterStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, btOpHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"IllegalStateException--1-4-");

				bluetoothOpThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"registerReceiver-unknow Exception catched--11--");

				bluetoothOpThread.quit();
			
				connectLock.unlock();
				return -2;
			}

			// The receiver is registered before enable() so the STATE_CHANGED broadcast cannot be
			// missed.
			bluetoothEnabled = false;
			if (!adapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"--unknown Exception catched--33--");
				}
				bluetoothOpThread.quit();

				connectLock.unlock();
				return -2;
			}
			// Waits up to 10 s for the state receiver to open the condition. The outcome is read
			// from bluetoothEnabled, not from the block result. close() re-arms the condition for
			// the next open.
			enableCondition.block(10000L);
			enableCondition.close();

			try {
				appContext.unregisterReceiver(adapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"--unknown Exception catched--34--");
			}
			bluetoothOpThread.quit();

			if (bluetoothEnabled == false) {
				connectLock.unlock();
				return -2;
			}
		}
		// An ongoing discovery slows down a connection, so it is cancelled before connecting.
		if (adapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // PAIRING_REQUEST is an ordered broadcast, so the highest priority lets this receiver see
        // it before other receivers do.
        filter.setPriority(Integer.MAX_VALUE);

		try {
			appContext.registerReceiver(pairingReceiver,
					filter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"IllegalStateException--2-4-");

			broadcastThread.quit();
			connectLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"registerReceiver-unknow Exception catched--12--");

			broadcastThread.quit();
			
			connectLock.unlock();
			return -2;
		}
		bluetoothPairReceiverOn = false;

		BluetoothLogger.warn(
				"BluetoothCommManager_noAck",
				new StringBuilder().append(
						"opendeviceWithsetpin()--ConnectStateReceiverRegistered=").append(connectReceiverRegistered).toString());
		// The flag is static, so the ACL receiver is shared across instances. Any stale
		// registration is dropped first; IllegalArgumentException only means it was not
		// registered.
		if (!connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclReceiver);

				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"--unknown Exception catched--35--");
			}
			connectBroadcastThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(
					connectBroadcastThread.getLooper());
			IntentFilter aclFilter = new IntentFilter();
			aclFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			aclFilter.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(aclReceiver,
						aclFilter, null,
						connectBroadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"IllegalStateException--3-4-");
				// Registering the ACL receiver failed, so the pairing receiver registered just
				// above is undone before returning.
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger
							.error("BluetoothCommManager_noAck",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e2) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"--unknown Exception catched--36--");
				}

				connectBroadcastThread.quit();
			
				connectLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"registerReceiver-unknow Exception catched--14--");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger
							.error("BluetoothCommManager_noAck",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e2) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"--unknown Exception catched--36--");
				}

				connectBroadcastThread.quit();
			
				connectLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}

		setupSucceeded = false;
		setupThread = new ConnectThread(remoteDevice);

		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();

		BluetoothLogger.warn("BluetoothCommManager_noAck",
				new StringBuilder().append("phone model=").append(Build.MODEL).toString());
		if (needPair == 0) {
			BluetoothLogger.warn("BluetoothCommManager_noAck",
					"par file indicate this phone can not pair here.");

			setupThread.setDaemon(true);
			setupThread.start();
			
			setConnectState(1);
		} else {
			// 10 is BOND_NONE, meaning no bond exists yet. Any other state is treated as already
			// bonded and connects directly.
			if (remoteDevice.getBondState() == 10) {
				bondedLastTime = false;
				try {
					boolean retValue = BluetoothReflector.createBond(
							remoteDevice.getClass(), remoteDevice);
					// A refused createBond still goes on to attempt the connection.
					if (!retValue) {
						BluetoothLogger.error("BluetoothCommManager_noAck",
								"ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						
						setConnectState(1);
					} else {
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"opendevice()--wait pair");
						// Waits up to 40 s for the pairing condition. ret is true if it was opened
						// and false on timeout. The condition is dropped afterwards.
						boolean ret = pairCondition.block(40000L);
						pairCondition.close();
						pairCondition = null;

						// 12 is BOND_BONDED.
						if (remoteDevice.getBondState() == 12) {
							setupThread.setDaemon(true);
							setupThread.start();
							
							setConnectState(1);
						} else {
							
							BluetoothLogger.debug("BluetoothCommManager_noAck", "pairing=" + pairing+",block ret="+ret+",creabBondCount="+bondCount);
							
							// Gives up if the pairing flag is set, or if the condition opened with
							// fewer than 6 bond attempts. A timeout, or 6 or more attempts,
							// instead falls through and connects with bondResult set to 0.
							if (pairing == true || (ret == true && bondCount < 6)) {
								
									broadcastThread.quit();
									try {
										appContext.unregisterReceiver(pairingReceiver);
									} catch (IllegalArgumentException e2) {
										BluetoothLogger
												.error("BluetoothCommManager_noAck",
														"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
									} catch (Exception e2) {
										BluetoothLogger
												.warn("BluetoothCommManager_noAck",
														"--unknown Exception catched--37--");
									}

									if (connectBroadcastThread != null) {
										connectBroadcastThread.quit();
										connectBroadcastThread = null;
									} else {
										BluetoothLogger.warn("BluetoothCommManager_noAck",
												"broadcastThreadConnect=null");
									}
									try {
										appContext.unregisterReceiver(aclReceiver);

										connectReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										BluetoothLogger.warn("BluetoothCommManager_noAck",
												"Receiver not registered--133--");
									} catch (Exception e) {
										BluetoothLogger.warn("BluetoothCommManager_noAck",
												"--unknown Exception catched--38--");
									}

									// Teardown order: quit the pairing thread, unregister the
									// pairing receiver, quit the ACL thread, unregister the ACL
									// receiver, set state 0, cancel the setup thread. It then
									// sleeps 100 ms before returning -2.
									setConnectState(0);
									if (setupThread != null) {
										setupThread.cancel();
										Thread thread_temp=setupThread;
										try {
											thread_temp.interrupt();
										} catch (Exception e) {
											BluetoothLogger.warn("BluetoothCommManager_noAck",
													"Exception-1-thread_temp.interrupt Exception:"+e);
										}
										setupThread = null;
									}
									try {
										Thread.sleep(100);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									BluetoothLogger.error("BluetoothCommManager_noAck",
											"opendevice--pair timeout or pinCode wrong");

									connectLock.unlock();
									return -2;
								
							}
							
							else{
								
								bondResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setConnectState(1);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_noAck",
							"Exception e--ClsUtils.createBond fail.");
					if (setupThread == null) {
						BluetoothLogger.error("BluetoothCommManager_noAck",
								"mSetupConnectionThread=null--4--");

						
							broadcastThread.quit();
							try {
								appContext.unregisterReceiver(pairingReceiver);
							} catch (IllegalArgumentException e3) {
								BluetoothLogger.error("BluetoothCommManager_noAck",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
							} catch (Exception e3) {
								BluetoothLogger.warn("BluetoothCommManager_noAck",
										"--unknown Exception catched--37--");
							}

							if (connectBroadcastThread != null) {
								connectBroadcastThread.quit();
								connectBroadcastThread = null;
							} else {
								BluetoothLogger.warn("BluetoothCommManager_noAck",
										"broadcastThreadConnect=null");
							}
							try {
								appContext.unregisterReceiver(aclReceiver);

								connectReceiverRegistered = false;
							} catch (IllegalArgumentException e3) {
								BluetoothLogger.warn("BluetoothCommManager_noAck",
										"Receiver not registered--133--");
							} catch (Exception e3) {
								BluetoothLogger.warn("BluetoothCommManager_noAck",
										"--unknown Exception catched--38--");
							}

							setConnectState(0);
							if (setupThread != null) {
								setupThread.cancel();
								Thread thread_temp=setupThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e2) {
									BluetoothLogger.warn("BluetoothCommManager_noAck",
											"Exception-1-thread_temp.interrupt Exception:"+e2);
								}
								setupThread = null;
							}
							
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							BluetoothLogger.error("BluetoothCommManager_noAck",
									"opendevice--mSetupConnectionThread=null,return -2");
							connectLock.unlock();
							return -2;
					
					}
					// An exception from createBond still goes on to attempt the connection.
					setupThread.setDaemon(true);
					setupThread.start();
					
					setConnectState(1);
				}
			} else {
				bondedLastTime = true;
				
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				
				setConnectState(1);
			}
		}

		// Waits up to 60 s for the setup thread to report. The elapsed time is kept so a timeout
		// can be told apart from an early failure.
		long start = System.currentTimeMillis();
		connectCondition.block(60000L);

		connectCondition.close();
		long end = System.currentTimeMillis();
		long connectTime = end - start;
		// The pairing receiver is removed on both success and failure, once the wait is over.
		waitingForBond = false;

	
			broadcastThread.quit();
			try {
				appContext.unregisterReceiver(pairingReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"--unknown Exception catched--39--");
			}
		

		// On failure, the ACL receiver is released as well, and setupFailed marks the attempt.
		if (!setupSucceeded) {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					new StringBuilder().append("mSetupConnectionSuccess=").append(setupSucceeded)
							.toString());

			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"broadcastThreadConnect=null");
			}
			try {
				appContext.unregisterReceiver(aclReceiver);

				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"--unknown Exception catched--40--");
			}
			setupFailed = true;

			setConnectState(0);
			if (setupThread != null) {
				// cancel() runs on a separate thread, so a blocking cancel holds up this caller
				// for at most 10 s. After that wait the setup thread is interrupted either way.
				Thread scanThread = new Thread() {
					
					@Override
					public void run() {
						setupThread.cancel();
						cancelCondition.open();
					}
				};
				scanThread.start();
				cancelCondition.block(10000L);
				cancelCondition.close();
				Thread thread_temp=setupThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"Exception-1-thread_temp.interrupt Exception:"+e);
				}
				setupThread = null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			BluetoothLogger.error("BluetoothCommManager_noAck",
					"connecting bluetooth failed");
			connectLock.unlock();

			// A wait that ran to the 60000 ms limit gives -3. A failure reported after, say, 5000
			// ms gives -2.
			if (connectTime > 59000L) {
				return -3;
			}
			return -2;
		}

		// The connection was set up, but the user broke off the open. abortConnect tears it down
		// and the call returns -2.
		if (userAborted) {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"connecting bluetooth failed,beacuse user BreakOpenProcess--4");
			abortConnect();
			connectLock.unlock();

			return -2;
		}

		BluetoothLogger.error("BluetoothCommManager_noAck",
				"creat CtrlThread");

		// The control and unpack threads start before connected2 is set, and there is a 100 ms
		// pause before success is reported.
		ctrlThread = new ControlThread();
		ctrlThread.start();
		
		

		BluetoothLogger.error("BluetoothCommManager_noAck",
				"creat UnpackDataThread");
		unpackThread = new UnpackThread();
		unpackThread.start();

		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// connected2 is set last, so a later call only short-circuits to 0 after the worker
		// threads are running.
		connected2 = true;
		closing = false;
		setConnectState(2);
		BluetoothLogger.error("BluetoothCommManager_noAck",
				"connecting bluetooth success");
		connectLock.unlock();

		return 0;
	
	}
	
	private static boolean connectAllowed = false;

	/**
	 * Returns 0 on success or when already connected, -1 for an invalid address, -3 for an unknown
	 * mode or a connect wait longer than 59 s, and -2 for every other failure. Every return path
	 * releases connectLock first.
	 */
	@Override
	public synchronized int openDevice(
			final String devicePath,
			final CommunicationCallBack aCallback,
			CommunicationMode aData) {
		connectLock.lock();
		
		// An open connection is left as it is; no state is reset and no receiver is registered.
		if(connected2) {
			connectLock.unlock();
			return 0;
		}
		
		BluetoothLogger.warn(TAG, "openDevice(identifiers,cb,mode)");
		BluetoothLogger.warn(TAG, "mac="+devicePath);
		if(aData==CommunicationMode.MODE_DUPLEX) {
			commMode = 1;
			BluetoothLogger.warn(TAG,"opening device--CommunicationMode=MODE_DUPLEX");
		}
		else if(aData==CommunicationMode.MODE_MASTERSLAVE) {
			commMode = 0;
			BluetoothLogger.warn(TAG,"opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		else {
			BluetoothLogger.warn(TAG,"opening device--CommunicationMode error");
			connectLock.unlock();
			return -3;
		}
		
		openInProgress = true;
		
		// 停止搜索设备
		CommunicationManagerBase.stopSearchDevices();
		
		deviceAddress = devicePath;
		callback = aCallback;
		stopRequested = false;
		retryCount = 0;
		this.lastErrorCode = -1;
		bondRequested = false;
		pairCondition = new ConditionVariable();
		bondCount = 0;
		userAborted = false;
		connectAllowed = false;
		pairing = false;
		dataLock = new ReentrantLock();
		bondRequested2 = false;
		setupFailed = false;
		lrcError = false;
		aborted = false;
		bondState = 0;
		bondResult = -1;
		aborted2 = false;
		
		if(scanTimeoutTimer != null) {
			BluetoothLogger.warn(TAG,"cancel mScanTimeoutTimer--6");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		
		// Receive framing is reset together under frameLock so that the next frame is parsed from
		// STX with an empty buffer and zero checksum.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			frameBuffer.clear();
			sendBuffer.clear();
			frameParser = new CommPacket();
			checksum = 0;
		}

		// The address is checked only after the fields above are reset, so an invalid address
		// still clears the previous session's state.
		if (!BluetoothAdapter.checkBluetoothAddress(devicePath)) {
			BluetoothLogger.error(TAG, "bluetooth device is not legal,"+devicePath);
			connectLock.unlock();
			return -1;
		}

		adapter = defaultAdapter;
		final BluetoothDevice remoteDevice = adapter
				.getRemoteDevice(devicePath);
		
		this.remoteDevice = remoteDevice;
		lastRemoteDevice = remoteDevice;
		
		// Bluetooth is enabled with the state receiver on its own HandlerThread. That thread is
		// quit on every exit from this block.
		boolean needEnable = !adapter.isEnabled();
		if (needEnable) {
			BluetoothLogger.error(TAG, "Bluetooth is not open,opening now!");

			final HandlerThread BluetoothOPThread = new HandlerThread("BluetoothOPThread");
			BluetoothOPThread.start();
			final Handler BluetoothOpHandler = new Handler(BluetoothOPThread.getLooper());
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				appContext.registerReceiver(adapterStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null, BluetoothOpHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG, "IllegalStateException--1-5-");
				BluetoothOPThread.quit();
				connectLock.unlock();
				return -2; // 返回错误,说明打开蓝牙失败
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG,
						"registerReceiver-unknow Exception catched--15--");
				BluetoothOPThread.quit();
				connectLock.unlock();
				return -2; // 返回错误,说明打开蓝牙失败
			}

			bluetoothEnabled = false;
			if (!adapter.enable()) {
				BluetoothLogger.error(TAG, "Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn(TAG,
							"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn(TAG,
							"--unknown Exception catched--41--");
				}

				BluetoothOPThread.quit();
				connectLock.unlock();
				return -2; // 返回错误,说明打开蓝牙失败
			}
			// Waits at most 10 s for the enable. A timeout is not an error by itself; the result
			// is read from bluetoothEnabled below.
			enableCondition.block(10 * 1000);
			enableCondition.close();

			try {
				appContext.unregisterReceiver(adapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn(TAG,
						"IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn(TAG,
						"--unknown Exception catched--42--");
			}
			BluetoothOPThread.quit();

			if (!bluetoothEnabled) {
				connectLock.unlock();
				return -2; // 返回错误,说明打开蓝牙失败
			}
		}		
		
		if (adapter.isDiscovering()) {
			BluetoothLogger.error(TAG, "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		
		final IntentFilter bluetoothPairingRequest = new IntentFilter();
		bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The pairing filter gets the highest priority, so this receiver is ordered first for
		// pairing requests.
		bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);
		
		try {
			appContext.registerReceiver(pairingReceiver,
					bluetoothPairingRequest, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error(TAG,
					"IllegalStateException--2-5-");
			broadcastThread.quit();
			connectLock.unlock();
			return -2; //说明打开蓝牙失败
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error(TAG,
					"registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			connectLock.unlock();
			return -2; //说明打开蓝牙失败
		}
		
		bluetoothPairReceiverOn = false;

		BluetoothLogger.warn(TAG,
				"opendevice()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		// 若未启动连接状态广播接收线程,
		if (!connectReceiverRegistered)
		{
        	// The flag is static and says no ACL receiver is registered. Any stale registration is
        	// removed before registering again; IllegalArgumentException here only means there was
        	// none.
        	try {
    			appContext.unregisterReceiver(aclReceiver);
    			connectReceiverRegistered = false;
    		} catch (IllegalArgumentException e) {
    			BluetoothLogger.warn(TAG,
    					"Receiver not registered--8--");
    		} catch (Exception e) {
    			BluetoothLogger.warn(TAG,
    						"--unknown Exception catched--43--");
    		}
        	
			connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

			IntentFilter intent = new IntentFilter();
			intent.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			intent.setPriority(Integer.MAX_VALUE);
			
			try {
				appContext.registerReceiver(aclReceiver, intent, null,
						connectBroadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG, "IllegalStateException--3-5-");
				broadcastThread.quit();
		        try {
		        	appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error(TAG,
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				} catch (Exception e2) {
					BluetoothLogger.warn(TAG,
							"--unknown Exception catched--44--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2; //说明打开蓝牙失败
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG,
						"registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();
				try {
		        	appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error(TAG,
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				} catch (Exception e2) {
					BluetoothLogger.warn(TAG,
							"--unknown Exception catched--44--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2; //说明打开蓝牙失败
			}
			connectReceiverRegistered = true;
		}
		
		setupSucceeded = false;
		setupThread = new ConnectThread(remoteDevice);
		
		BluetoothLogger.warn(TAG,
				"opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLogger.warn(TAG,
				"phone model=" + android.os.Build.MODEL);
		
		// With needPair equal to 0, bonding is skipped and the connection is attempted directly.
		if(needPair == 0) {
			BluetoothLogger.warn(TAG,
					"par file indicate this phone can not pair here."); 
			setupThread.setDaemon(true);
			setupThread.start();
			setConnectState(1);
		}
		else {
			// createBond is requested only for BOND_NONE. Devices already bonding or bonded
			// connect directly.
			if(remoteDevice.getBondState()==BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				boolean bondRet = false;
				try {
					bondRet = BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice);
					if(!bondRet){
						BluetoothLogger.error(TAG,
								"ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						setConnectState(1);
					}
					else {
						BluetoothLogger.warn(TAG,
								"opendevice()--wait pair");
						// Waits up to 40000 ms for the pairing outcome. The result is judged by
						// the bond state afterwards, not by block_ret.
						boolean block_ret = pairCondition.block(40000);
						pairCondition.close();
						pairCondition = null;
						
						if(remoteDevice.getBondState()==BluetoothDevice.BOND_BONDED) {
							setupThread.setDaemon(true);
							setupThread.start();
							setConnectState(1);
						}
						else {
							BluetoothLogger.debug(TAG,
									"pairing="+pairing+",block ret="+block_ret+",creabBondCount="+bondCount);
							boolean forceIgnoreFail = false;
							// If no pairing was seen and the wait timed out, or no pairing was
							// seen after 6 or more bond attempts, the connection is tried anyway
							// with bondResult 0. Otherwise pairing counts as failed and everything
							// registered so far is torn down.
							if(!pairing&&!block_ret) {
								forceIgnoreFail = true;
							}
							else {
								forceIgnoreFail = false;
							}
							if(forceIgnoreFail || (!pairing && bondCount>=6)) {
								bondResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setConnectState(1);
							}
							else {
								broadcastThread.quit();
				    			try {
				    				appContext.unregisterReceiver(pairingReceiver);
								} catch (IllegalArgumentException e2) {
									BluetoothLogger.error(TAG,
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
								} catch (Exception e2) {
									BluetoothLogger.warn(TAG,
											"--unknown Exception catched--45--");
								}
				    			
				    			if (connectBroadcastThread != null) {
									connectBroadcastThread.quit();
									connectBroadcastThread = null;
								} else {
									BluetoothLogger.warn(TAG,
											"broadcastThreadConnect=null");
								}
	            				
	            				try {
	            					appContext.unregisterReceiver(aclReceiver);
	            					connectReceiverRegistered = false;
	            				} catch (IllegalArgumentException e5) {
	            					BluetoothLogger.warn(TAG,
	            							"Receiver not registered--133--");
	        					} catch (Exception e5) {
	        						BluetoothLogger.warn(TAG,
	        								"--unknown Exception catched--46--");
	        					}  	
	            				
				    			setConnectState(0);
				    			if(setupThread!=null) {
				    				((ConnectThread)setupThread).cancel();
									final Thread thread_temp = (Thread) setupThread;
									try {
										thread_temp.interrupt();
									} catch (Exception e4) {
										BluetoothLogger.warn(TAG,
												"Exception-1-thread_temp.interrupt Exception:"+e4);
									}
									setupThread = null;
								}
				    			try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
			        			
			        			BluetoothLogger.error(TAG,
			        					"opendevice--pair timeout or pinCode wrong");
			        			connectLock.unlock();
			        			return -2; //说明配对失败
							}
							
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error(TAG,
							"Exception e--ClsUtils.createBond fail.");
					if(setupThread == null) {
	        			BluetoothLogger.error(TAG,
	        					"mSetupConnectionThread=null--5--");
	        			broadcastThread.quit();
		    			try {
		    				appContext.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException e2) {
							BluetoothLogger.error(TAG,
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						} catch (Exception e2) {
							BluetoothLogger.warn(TAG,
									"--unknown Exception catched--45--");
						}
		    			
		    			if (connectBroadcastThread != null) {
							connectBroadcastThread.quit();
							connectBroadcastThread = null;
						} else {
							BluetoothLogger.warn(TAG,
									"broadcastThreadConnect=null");
						}
        				
        				try {
        					appContext.unregisterReceiver(aclReceiver);
        					connectReceiverRegistered = false;
        				} catch (IllegalArgumentException e5) {
        					BluetoothLogger.warn(TAG,
        							"Receiver not registered--133--");
    					} catch (Exception e5) {
    						BluetoothLogger.warn(TAG,
    								"--unknown Exception catched--46--");
    					} 
	        			setConnectState(0);
	        			if(setupThread!=null) {
	        				((ConnectThread)setupThread).cancel();
							final Thread thread_temp = (Thread) setupThread;
							try {
								thread_temp.interrupt();
							} catch (Exception e4) {
								BluetoothLogger.warn(TAG,
										"Exception-1-thread_temp.interrupt Exception:"+e4);
							}
							setupThread = null;
						}
	        			try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
	        			BluetoothLogger.error(TAG,
	        					"opendevice--mSetupConnectionThread=null,return -2");
						connectLock.unlock();
	        			return -2; //说明打开蓝牙失败
	        		}
					// If createBond throws, the connection is still attempted without a bond.
					setupThread.setDaemon(true);
					setupThread.start();
					setConnectState(1);
					
				}
			}
			else {
				bondedLastTime = true;
				BluetoothLogger.warn(TAG,
						"bonded last time, connect directly");
				
				setupThread.setDaemon(true);
				setupThread.start();
				setConnectState(1);
			}
		}
		
		// The wait is timed so that a failure after the full 60 s wait can be reported as -3
		// instead of -2. For example, 60000 ms elapsed is more than 59000 and gives -3.
		long pairStartTime = System.currentTimeMillis();
		
		connectCondition.block(1000*60);
		connectCondition.close();
		
		long pairEndTime = System.currentTimeMillis();
		long pairTime = pairEndTime - pairStartTime;
		
		waitingForBond = false;
		
		// The pairing receiver is removed on both outcomes. The ACL receiver stays registered only
		// on success.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e2) {
			BluetoothLogger.error(TAG,
					"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		} catch (Exception e2) {
			BluetoothLogger.warn(TAG,
					"--unknown Exception catched--47--");
		}
		
		if(setupSucceeded) {
			// Setup can succeed while the user has aborted. In that case the link is torn down and
			// -2 is returned.
			if(userAborted)
			{
				BluetoothLogger.error(TAG,"connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				abortConnect();
				
				connectLock.unlock();
				return -2;//说明连接蓝牙失败
			}
			
			BluetoothLogger.error(TAG, "creat CtrlThread");
			ctrlThread = new ControlThread();
			ctrlThread.start();
			
			BluetoothLogger.error(TAG, "creat UnpackDataThread");
			unpackThread = new UnpackThread();
			unpackThread.start();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// connected2 is set only after the control and unpack threads have started, so the
			// early return at the top never skips them.
			connected2 = true;
			closing = false;
			
			setConnectState(2);
			BluetoothLogger.error(TAG,
					"connecting bluetooth success");
			
			connectLock.unlock();
			return 0; //说明连接蓝牙成功
		}
		else {
			BluetoothLogger.error(TAG,
					"mSetupConnectionSuccess="+setupSucceeded);
			
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLogger.warn(TAG,
						"broadcastThreadConnect=null");
			}
			
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn(TAG,
						"Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLogger.warn(TAG,
						"--unknown Exception catched--48--");
			}
			
			setupFailed = true;
			
			setConnectState(0);
			
			// cancel runs on a helper thread and is waited on for at most 10 s, so a cancel that
			// never returns cannot hold connectLock indefinitely.
			if(setupThread!=null) {
				// cancel on a helper thread and wait at most 10 seconds for it
				Thread releaseThread = new Thread() {
					@Override
					public void run() {
						setupThread.cancel();
						cancelCondition.open();
					}
				};
				releaseThread.start();
				cancelCondition.block(10*1000);
				cancelCondition.close();
				final Thread thread_temp = (Thread) setupThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e4) {
					BluetoothLogger.warn(TAG,
							"Exception-1-thread_temp.interrupt Exception:"+e4);
				}
				setupThread = null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLogger.error(TAG,
					"connecting bluetooth failed");
			connectLock.unlock();
			// connectLock is already released here, so both returns below leave it unlocked.
			if(pairTime>59000) {
				return -3; //请求连接/配对过了1分钟
			}
			else {
				return -2; //说明连接蓝牙失败
			}
		}
	}
	private static boolean reconnectFlag = false;
	private boolean downloading = false;

	/**
	 * Maximum waits in ms for the ACL disconnect broadcast in closeDevice, normal and fastClose.
	 */
	private static final int BLUETOOTH_DEVICE_CLOSE_TIME = 3000;
	private static final int BLUETOOTH_DEVICE_CLOSE_TIME2 = 500;
	private boolean ackTimeoutEnabled = true;
	private static boolean fastClose = false;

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

			bluetoothEnabled = false;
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
		// A repeat cancel is refused with -3 while getDeviceState() returns 5, the state set below.
		if (getDeviceState() == 5) {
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
				this.connectedThread.cancel();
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
		resetToDisconnected();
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
	private boolean reading = false;

	private int errorCount = 0;

	private boolean registerGeneralReceiver = false;

	private boolean bondPending = false;

	private Timer mScanTimeoutTimer = null;
	public static final int ERROR_NOT_CONNECTED = -14;

	@Override
	synchronized public void closeResource() {
		// connectLock is taken without try/finally, so every return path, including the early one
		// below, must unlock it itself.
		connectLock.lock();

		if (!this.connected2) {
			BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource--not open");
			connectLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager_noAck","closing Resource");
		bondRequested = true;
		registerGeneralReceiver = true;
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopRequested = false;
		if (downloading && downloader != null) {
			downloader.endDownload();
		}

		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		// The handler is static, so quitting its looper affects every instance. Quitting also
		// drops any queued messages, not only those with what 0.
		if (BluetoothCommManager2.callbackHandler != null) {
			BluetoothCommManager2.callbackHandler.removeMessages(0);
			BluetoothCommManager2.callbackHandler.getLooper().quit();
			BluetoothCommManager2.callbackHandler = null;
			ctrlThread = null;
		}
		if (unpackHandler != null) {
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			ConnectThread thread_temp = setupThread;
			// Interrupting is wrapped so that an exception from interrupt() cannot stop the rest
			// of the teardown.
			try
			{
				thread_temp.interrupt();
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","close--wait ACL disconnect broadcast");
		// The ACL wait is 3000 ms when the adapter was not reported ready and 500 ms otherwise.
		// block() returns early if the condition is opened.
		if(!adapterReady)
		{
			aclDisconnectCondition.block(3000);	
		}
		else
		{
			aclDisconnectCondition.block(500);
		}
		
		try 
		{
			Thread.sleep(100);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		// The condition is static and shared by all instances; closing it here makes the next
		// close wait for a fresh disconnect signal instead of passing straight through.
		aclDisconnectCondition.close();
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck","broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		// The flag is cleared only when unregistering succeeds. Unregistering a receiver that is
		// not registered throws IllegalArgumentException, which is logged and swallowed here.
		if(connectReceiverRegistered)
		{
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ignored) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--13--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--57--");
			}
		}
		
		resetToDisconnected();

		needSetPin = false;
		if(downloading)
		{
			BluetoothLogger.error("BluetoothCommManager_noAck", "closeDevice:downloadFlag=true,reset it");
			downloading = false;
			ackTimeoutEnabled = true;
		}

		commMode = -1;
		sending = false;

		lastErrorCode = -1;

		bondPending = false;
		lastRemoteDevice = null;

		downloading = false;
		if(mScanTimeoutTimer!=null)
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
		// This keeps a minimum pause after teardown when the adapter was not ready. For example,
		// if the signal arrives after 200 ms, the elapsed time is about 300 ms with the 100 ms
		// sleep, so another 1000 ms is slept. If the 3000 ms wait times out, nothing is added.
		if(!adapterReady)
		{
			if(tempTime2 - tempTime1 < 2000)
			{
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// This is cleared on every full close, so the next close uses the 3000 ms wait unless the
		// flag is set again.
		adapterReady = false;
		dataLock = null;
		connectLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_noAck","closing Resource end");
	}
	
	/**
	 * Restores the default timeouts of 1000 ms ack and 5000 ms exchange, and leaves the closing
	 * phase.
	 */
	private void resetFrameState() 
	{
		ackTimeout = 1000L;
		exchangeTimeout = 5000L;
		setConnectState(2);
		closing = false;
	}

	/**
	 * Like resetFrameState, but also marks the link as not connected, so the close methods return
	 * early on a later call.
	 */
	private void resetToDisconnected() 
	{
		ackTimeout = 1000L;
		exchangeTimeout = 5000L;
		setConnectState(0);
		closing = false;
		connected2 = false;
	}

	/**
	 * This runs the same teardown as closeResource(). When needShutDown is true, it first sends a
	 * shutdown frame and waits up to exchangeTimeout for the reader to answer.
	 */
	public synchronized void closeDevice(boolean needShutDown) {
		connectLock.lock();
		if (!this.connected2) {
			BluetoothLogger.warn("BluetoothCommManager_noAck","closeDevice(boolean needShutDown)--not open");
			connectLock.unlock();
			return;
		}
		BluetoothLogger.error("BluetoothCommManager_noAck","closing device");
		bondRequested = true;
		registerGeneralReceiver = true;
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopRequested = false;
		if (downloading && downloader != null) {
			downloader.endDownload();
		}
		if (needShutDown)
		{
			// send the shutdown frame and wait until the reader signals the reply
			if (sending) {
				sending = false;
			}
			setConnectState(6);
			// closing stays true only until resetToDisconnected() below clears it.
			closing = true;
			errorCount = 0;
			CommFrame sp = new CommFrame((byte) 0x53, null);
			ackTimeout = 1000L;
			// ackTimeout is set to 1000 ms just before sending so the shutdown frame always uses
			// the default ack wait.
			sendCommData(sp);
			connectLock.unlock();
			// The lock is released while waiting so code that needs connectLock can run, and it is
			// taken again before teardown continues. block() is bounded by exchangeTimeout, so this
			// returns once readCondition is opened or that time has passed; close() re-arms it for
			// the next shutdown.
			readCondition.block(exchangeTimeout);
			readCondition.close();
			connectLock.lock();
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (BluetoothCommManager2.callbackHandler != null) {
			BluetoothCommManager2.callbackHandler.removeMessages(0);
			BluetoothCommManager2.callbackHandler.getLooper().quit();
			BluetoothCommManager2.callbackHandler = null;
			ctrlThread = null;
		}
		if (unpackHandler != null) {
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			ConnectThread thread_temp = setupThread;
			try
			{
				thread_temp.interrupt();
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","close--wait ACL disconnect broadcast");
		if(!adapterReady)
		{
			aclDisconnectCondition.block(3000);	
		}
		else
		{
			aclDisconnectCondition.block(500);
		}
		
		try 
		{
			Thread.sleep(100);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		aclDisconnectCondition.close();
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck","broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if(connectReceiverRegistered)
		{
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ignored) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--13--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--56--");
			}
		}
		

		needSetPin = false;
		resetToDisconnected();
		if(downloading)
		{
			BluetoothLogger.error("BluetoothCommManager_noAck", "closeDevice:downloadFlag=true,reset it");
			downloading = false;
			ackTimeoutEnabled = true;
		}

		commMode = -1;
		sending = false;

		lastErrorCode = -1;

		bondPending = false;
		lastRemoteDevice = null;

		downloading = false;
		if(mScanTimeoutTimer!=null)
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--8");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
		if(!adapterReady)
		{
			if(tempTime2 - tempTime1 < 2000)
			{
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		adapterReady = false;
		dataLock = null;
		connectLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_noAck","closing device end");
		
	}


	/**
	 * This is the teardown without the guards. It takes neither connectLock nor the monitor and
	 * does not check connected. It always waits the full 3000 ms for the ACL signal and always
	 * applies the extra 1000 ms pause. It leaves adapterReady unchanged.
	 */
	private void abortConnect() {
		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceInner");

		bondRequested = true;
		registerGeneralReceiver = true;
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopRequested = false;
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (BluetoothCommManager2.callbackHandler != null) {
			BluetoothCommManager2.callbackHandler.removeMessages(0);
			BluetoothCommManager2.callbackHandler.getLooper().quit();
			BluetoothCommManager2.callbackHandler = null;
			ctrlThread = null;
		}
		if (unpackHandler != null) {
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			ConnectThread thread_temp = setupThread;
			try
			{
				thread_temp.interrupt();
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","close--wait ACL disconnect broadcast");
		// Unlike the public close paths, this wait does not depend on adapterReady.
		aclDisconnectCondition.block(3000);
		
		try 
		{
			Thread.sleep(100);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		aclDisconnectCondition.close();
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck","broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if(connectReceiverRegistered)
		{
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ignored) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--13--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--58--");
			}
		}
		
		resetToDisconnected();

		needSetPin = false;
		if(downloading)
		{
			BluetoothLogger.error("BluetoothCommManager_noAck", "closeResourceInner:downloadFlag=true,reset it");
			downloading = false;
			ackTimeoutEnabled = true;
		}

		commMode = -1;
		sending = false;

		lastErrorCode = -1;

		bondPending = false;
		lastRemoteDevice = null;

		downloading = false;
		if(mScanTimeoutTimer!=null)
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager_noAck","tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
		if(tempTime2 - tempTime1 < 2000)
		{
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		dataLock = null;
		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceInner done");

	}

	/**
	 * This is a lighter teardown used before reconnecting. It keeps ackTimer, the downloader
	 * state, commMode, the scan timer, bondRequested and adapterReady as they are.
	 */
	private synchronized void closeResourceForReconnect() {
		connectLock.lock();
		if (!this.connected2) {
			BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceForReconnect--not open");
			connectLock.unlock();
			return;
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceForReconnect");

		registerGeneralReceiver = true;
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		stopRequested = false;

		if (BluetoothCommManager2.callbackHandler != null) {
			BluetoothCommManager2.callbackHandler.removeMessages(0);
			BluetoothCommManager2.callbackHandler.getLooper().quit();
			BluetoothCommManager2.callbackHandler = null;
			ctrlThread = null;
		}
		if (unpackHandler != null) {
			unpackHandler.removeMessages(0);
			unpackHandler.getLooper().quit();
			unpackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			ConnectThread thread_temp = setupThread;
			try
			{
				thread_temp.interrupt();
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		// A fixed 500 ms pause stands in for the ACL disconnect wait used by the other close
		// paths.
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck","broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if(connectReceiverRegistered)
		{
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException ignored) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--13--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager_noAck", "--unknown Exception catched--59--");
			}
		}
		resetToDisconnected();
		needSetPin = false;

		lastErrorCode = -1;
		bondPending = false;

		dataLock = null;
		lastRemoteDevice = null;
		connectLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager_noAck","closeResourceForReconnect end");
	}

	/**
	 * Writes the parameters to files/btCommParam/btCommParams.xml under the app's private
	 * directory. It returns false if creating the file fails or if the store reports a failed
	 * save.
	 */
	private boolean saveCommParam(Context aContext,BluetoothCommParam params) {
		CommParamStore cps = new CommParamStore(params);
		BluetoothLogger.warn("BluetoothCommManager_noAck", "save par to filesystem,BluetoothCommParam.rfCommMethod=" + params.XCP_getRfCommMethod() + ",BluetoothCommParam.sleepTime="
				+ params.XCP_getSleepTime() + ",BluetoothCommParam.needPair=" + params.XCP_getNeedPair());
		File pathFileDir = aContext.getFilesDir();
		File btComDir = new File(pathFileDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(pathFileDir.getPath() + File.separator + "btCommParam" + File.separator
				+ "btCommParams.xml");
		// The directory and an empty file are created only when the directory is missing.
		if (!btComDir.exists()) 
		{
			btComDir.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) 
			{
				e.printStackTrace();
				BluetoothLogger.warn("BluetoothCommManager_noAck","save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}
		BluetoothLogger.warn("BluetoothCommManager_noAck","save path = " + btComParFile.getAbsolutePath());
		if (cps.save(btComParFile.getAbsolutePath()) == true) 
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck","save path success!");
			return true;
		}
		else 
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck","save path failure!");
			return false;
		}
	}
	
	/**
	 * Reads the file written by saveCommParam. It returns null when the file does not exist or the
	 * store fails to load it, so callers must handle a missing result.
	 */
	private BluetoothCommParam loadCommParam(final Context aContext) {
		CommParamStore cps = new CommParamStore();
		File pathFileDir = aContext.getFilesDir();
		File btComDir = new File(pathFileDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(pathFileDir.getPath() + File.separator + "btCommParam" + File.separator
				+ "btCommParams.xml");
		if (!btComParFile.exists()) {
			BluetoothLogger.warn("BluetoothCommManager_noAck","load-- "+ btComParFile.toString() + ",not exist ");
			return null;
		}
		BluetoothLogger.warn("BluetoothCommManager_noAck","Load path = " + btComParFile.getAbsolutePath());
		if (cps.load(btComParFile.getAbsolutePath()) == true) 
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck","load path success!");
		} else 
		{
			BluetoothLogger.warn("BluetoothCommManager_noAck","load--load path failure!");
			return null;
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck","load--commparams = " + cps.getParams().toString());
		return cps.getParams();
		
	}
    private String calibrateMessage = null;

    @Override
    public void stopCalibrate() {
        // Only sets a flag. calibrateCommParameter checks it at the start of each attempt, so the
        // running attempt (sleep plus open) finishes first.
        BluetoothLogger.warn("BluetoothCommManager_noAck", "stopCalibrate()");
        this.calibrateStopped = true;
    }

    @Override
    public boolean calibrateCommParameter(final String identifiers, CalibrateParamCallback cb) {
        BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter begin!!");
        // The callback threads read this field when they run, not when they are created.
        this.calibrateCallback = cb;

        int result = -100;
        double progressDone = 0.0D;
        double progressTotal = 0.0D;
        int i;

        if (identifiers == null) {
            if (cb != null) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--identifiers==null");
                this.calibrateMessage = "identifiers==null";
                // Captured in a final local so each callback thread reports the text of its own
                // step.
                final String message = this.calibrateMessage;
                (new Thread() {
                    public void run() {
                        BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                        BluetoothCommManager2.this.calibrateCallback.onComplete(-1, null);
                    }
                }).start();
            }

            this.calibrating = false;
            return false;
        } else if (this.calibrating) {
            if (cb != null) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--is Calibrating now, can't calibrate again!");
                this.calibrateMessage = "is Calibrating now, can't calibrate again!";
                final String message = this.calibrateMessage;
                (new Thread() {
                    public void run() {
                        BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                        BluetoothCommManager2.this.calibrateCallback.onComplete(-2, null);
                    }
                }).start();
            }

            return false;
        } else {
            this.calibrating = true;
            this.calibrateStopped = false;

            // progressTotal = 0+1+...+12 = 78.
            for (i = 0; i <= 12; ++i) {
                progressTotal += (double) i;
            }

            for (i = 0; i <= 12; ++i) {
                if (this.calibrateStopped) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--exit beacuse stopCalibrate()");
                    if (cb != null) {
                        this.calibrateMessage = "stopCalibrate successful";
                        final String message = this.calibrateMessage;
                        (new Thread() {
                            public void run() {
                                BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                                BluetoothCommManager2.this.calibrateCallback.onComplete(-4, null);
                            }
                        }).start();
                    }

                    this.calibrating = false;
                    return false;
                }

                this.calibrateParam = new BluetoothCommParam((short) i);
                BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--try use PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber());
                // Progress is the sum of the indexes tried so far over 78. Example: after index 3
                // it is 6/78, about 7.7%; index 0 reports 0%.
                progressDone += (double) i;
                if (cb != null) {
                    if (i == 0) {
                        this.calibrateMessage = "try use PARAMETER_NUMBER_DEFAULT to open";
                    } else {
                        this.calibrateMessage = "try use PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " to open";
                    }

                    this.calibrateProgressDone = progressDone;
                    this.calibrateProgressTotal = progressTotal;
                    final String message = this.calibrateMessage;
                    (new Thread() {
                        public void run() {
                            BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                            BluetoothCommManager2.this.calibrateCallback.onProgress(BluetoothCommManager2.this.calibrateProgressDone * 100.0D / BluetoothCommManager2.this.calibrateProgressTotal);
                        }
                    }).start();
                }

                // Each attempt starts from a closed link so the previous attempt's socket is not
                // reused.
                this.closeResource();
                // getRemoteDevice throws IllegalArgumentException when the address is malformed.
                BluetoothDevice remoteDev = this.defaultAdapter.getRemoteDevice(identifiers);
                if (remoteDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                    try {
                        // Removing an existing bond makes every attempt pair again; failure here
                        // is only logged and the attempt still goes ahead.
                        boolean ret = BluetoothReflector.removeBond(remoteDev.getClass(), remoteDev);
                        if (!ret) {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel pair failed");
                        } else {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel pair Success");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel pair Exception");
                    }
                } else {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "not paired");
                }

                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 0 means the open succeeded; any other value moves on to the next parameter
                // number.
                result = this.open(identifiers, this.calibrateParam);
                if (result == 0) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " is ok");
                    // The link is closed even on success; the caller opens again with the
                    // parameter it receives.
                    this.closeResource();
                    if (cb != null) {
                        if (i == 0) {
                            // For index 0, the reported parameter is built from the static default
                            // fields, not from parameter number 0.
                            this.calibrateParam = new BluetoothCommParam(connectedMethod, testSleepTime, defaultParamBaud);
                            this.calibrateMessage = "PARAMETER_NUMBER_DEFAULT is ok";
                        } else {
                            this.calibrateMessage = "PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " is ok";
                        }

                        final String message = this.calibrateMessage;
                        (new Thread() {
                            public void run() {
                                BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                                BluetoothCommManager2.this.calibrateCallback.onProgress(100.0D);
                                CommParameter param = new CommParameter(BluetoothCommManager2.this.calibrateParam, CommParameter.CommParamType.TYPE_BLUETOOTH);
                                BluetoothCommManager2.this.calibrateCallback.onComplete(0, param);
                            }
                        }).start();
                        this.calibrating = false;
                        return true;
                    } else {
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--cpcb=null,return directly");
                        this.calibrating = false;
                        return true;
                    }
                } else {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " is failed");
                    if (cb != null) {
                        if (i == 0) {
                            this.calibrateMessage = "PARAMETER_NUMBER_DEFAULT is failed";
                        } else {
                            this.calibrateMessage = "PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " is failed";
                        }

                        final String message = this.calibrateMessage;
                        (new Thread() {
                            public void run() {
                                BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                            }
                        }).start();
                    }
                }
            }

            BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--sorry...all para is failed,");
            if (cb != null) {
                this.calibrateMessage = "all PARAMETER_NUMBER failed";
                final String message = this.calibrateMessage;
                (new Thread() {
                    public void run() {
                        BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                        BluetoothCommManager2.this.calibrateCallback.onComplete(-3, null);
                    }
                }).start();
            }

            this.calibrating = false;
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // Reports connected2 only.
        return this.connected2;
    }

    @Override
    public void breakOpenProcess() {
        BluetoothLogger.warn("BluetoothCommManager_noAck", "breakOpenProcess");
        // Only sets the flag; nothing is interrupted here.
        this.userAborted = true;
    }

    @Override
    public int openDevice(String identifier, CommParameter param) {
        BluetoothLogger.warn("BluetoothCommManager_noAck", "openDevice(identifier, param) begin!");
        // param must not be null; its Bluetooth part is passed on.
        return this.open(identifier, param.getBluetoothCommParam());
    }

    @Override
    public int openDevice(String identifier, CommParameter param, CommunicationCallBack cb, CommunicationMode mode) {
        BluetoothLogger.warn("BluetoothCommManager_noAck", "openDevice(identifier,param, cb, mode) begin!");
        return this.tryOpenDevice2(identifier, param.getBluetoothCommParam(), cb, mode);
    }

    @Override
    public void downLoad(String identifier, DownloadCallback cb) {
        this.downloadCallback = cb;
        int ret;
        if (!this.connected2) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "downLoad-1-: Device is not open");
            (new Thread() {
                public void run() {
                    // The field is read when the thread runs, so a later call can replace the
                    // callback first.
                    if (BluetoothCommManager2.this.downloadCallback != null) {
                        BluetoothCommManager2.this.downloadCallback.onDownloadError(-6);
                    }

                }
            }).start();
        } else if (this.downloading) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "downLoad-2-: is downloading state,you cann't download again");
            (new Thread() {
                public void run() {
                    if (BluetoothCommManager2.this.downloadCallback != null) {
                        BluetoothCommManager2.this.downloadCallback.onDownloadError(-7);
                    }

                }
            }).start();
        } else {
            this.downloading = true;
            this.downloader = new BluetoothDownloader(this.mmSocket, identifier);
            // The return code is only logged here; cb goes to the downloader itself.
            ret = this.downloader.downloadFile(identifier, cb);
            if (ret != 0) {
                LogUtil2.error("BluetoothCommManager_noAck", "acme_download.downLoad failed,ret=" + ret);
                switch (ret) {
                    case -8:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unknown error");
                        break;
                    case -7:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "it is downloading currently, it can not download now.");
                        break;
                    case -5:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "file transmit error");
                        break;
                    case -4:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "Failed to operate the file");
                        break;
                    case -3:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "file path error");
                        break;
                    case -2:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "handshark error");
                        break;
                    case -1:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unsurpported file error");
                        break;
                    default:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unknown error");
                }
            } else {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tmsSend successful");
            }

            // On success and on failure alike, the link is closed and the downloader released, so
            // the device must be reopened after every download.
            setCloseNoWaitAclDisconnect(true);
            // closeResource runs before endDownload.
            this.closeResource();
            this.downloader.endDownload();
            this.downloading = false;
            this.downloader = null;
        }
    }

    @Override
    public void downLoad(String identifier, DownloadCallback cb, String config) {
        this.downloadCallback = cb;
        int ret;

        if (!this.connected2) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "downLoad-1-: Device is not open");
            (new Thread() {
                public void run() {
                    if (BluetoothCommManager2.this.downloadCallback != null) {
                        BluetoothCommManager2.this.downloadCallback.onDownloadError(-6);
                    }

                }
            }).start();
        } else if (this.downloading) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "downLoad-2-: is downloading state,you cann't download again");
            (new Thread() {
                public void run() {
                    if (BluetoothCommManager2.this.downloadCallback != null) {
                        BluetoothCommManager2.this.downloadCallback.onDownloadError(-7);
                    }

                }
            }).start();
        } else {
            this.downloading = true;
            this.downloader = new BluetoothDownloader(this.mmSocket, identifier);
            ret = this.downloader.downloadWithConfig(identifier, cb, config);
            if (ret != 0) {
                LogUtil2.error("BluetoothCommManager_noAck", "acme_download.downLoad failed,ret=" + ret);
                switch (ret) {
                    case -8:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unknown error");
                        break;
                    case -7:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "it is downloading currently, it can not download now.");
                        break;
                    case -5:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "file transmit error");
                        break;
                    case -4:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "Failed to operate the file");
                        break;
                    case -3:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "file path error");
                        break;
                    case -2:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "handshark error");
                        break;
                    case -1:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unsurpported file error");
                        break;
                    default:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unknown error");
                }
            } else {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tmsSend successful");
            }

            // As in the other downLoad, the link is closed after every transfer.
            setCloseNoWaitAclDisconnect(true);
            this.closeResource();
            this.downloader.endDownload();
            this.downloading = false;
            this.downloader = null;
        }
    }

    @Override
    public void newDownload(String identifier, DownloadCallback cb) {

    }

    @Override
    public void cancelDownload() {

    }

    // Feeds raw bytes into the frame parser: STX, type, number, length, data, LRC, ETX.
    public void unpackBluetoothFrame(byte[] packetData, int packetLength) throws FrameException {
        // frameLock covers frameBuffer, sendBuffer, frameState, checksum and frameParser, so two
        // reader calls cannot interleave bytes of one frame.
        synchronized (this.frameLock) {
            for (int i = 0; i < packetLength; ++i) {
                this.frameBuffer.add(Byte.valueOf(packetData[i]));
            }

            BluetoothLogger.warn(TAG, "UnPackBluetoothFrame, rawDataList.size=" + this.frameBuffer.size() + ",curUnpackState=" + this.frameState);

            // Each pass handles at most one byte, except in FRAMEDATA once all data is read, where
            // it only switches state. The loop exits when input runs out, even mid-frame.
            while (this.frameBuffer.size() != 0) {
                switch (this.frameState) {
                    case STX:
                        BluetoothLogger.warn(TAG, "STX");
                        // The start byte (2) is not part of the checksum.
                        if (this.frameBuffer.get(0) != 2) {
                            BluetoothLogger.warn(TAG, "STX is wrong!");
                            FrameException stx = new FrameException("STX is wrong!");
                            stx.setErrorCode(-1);
                            throw stx;
                        }

                        this.frameParser.setHeaderFlag(this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMETYPE;
                        break;
                    case FRAMETYPE:
                        BluetoothLogger.warn(TAG, "FRAMETYPE");
                        BluetoothLogger.warn(TAG, "FRAMETYPE=" + this.frameBuffer.get(0));
                        // Only these seven frame type values are accepted; any other byte ends
                        // parsing with error -3.
                        if (this.frameBuffer.get(0) != 80 && this.frameBuffer.get(0) != 83 && this.frameBuffer.get(0) != 65
                                && this.frameBuffer.get(0) != 78 && this.frameBuffer.get(0) != 77 && this.frameBuffer.get(0) != 68
                                && this.frameBuffer.get(0) != 67) {
                            BluetoothLogger.warn(TAG, "FrameType is wrong!");
                            FrameException FrameType = new FrameException("FrameType is wrong!");
                            FrameType.setErrorCode(-3);
                            throw FrameType;
                        }

                        // The checksum is the XOR of type, both number bytes, both length bytes
                        // and every data byte. Example: type 0x50, number 0x00 0x01, length 0x00
                        // 0x01, data 0x10 gives 0x50^0x01^0x01^0x10 = 0x40.
                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameParser.setCommand(this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMENUMBER_HI;
                        break;
                    case FRAMENUMBER_HI:
                        BluetoothLogger.warn(TAG, "FRAMENUMBER_HI,FRAMENUMBER_HI=" + (this.frameBuffer.get(0) & 255));
                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameNumber = 0;
                        // byteValue() is sign-extended, so the 0xff00 mask keeps only the shifted
                        // high byte. Example: 0x81 becomes 0xFFFF8100, masked to 0x8100.
                        this.frameNumber = this.frameBuffer.get(0).byteValue() << 8 & 0xff00;
                        this.frameBuffer.remove(0);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMENUMBER_LO;
                        break;
                    case FRAMENUMBER_LO:
                        BluetoothLogger.warn(TAG, "FRAMENUMBER_LO,FRAMENUMBER_LO=" + (this.frameBuffer.get(0) & 255));
                        // Masking with 255 stops a negative low byte from setting the upper bits.
                        // Example: high 0x01, low 0xF4 gives 500.
                        this.frameNumber |= this.frameBuffer.get(0) & 255;
                        BluetoothLogger.warn(TAG, "RcvFrameNumber=" + this.frameNumber);
                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        this.frameParser.setAddress(this.frameNumber);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMELENGTH_HI;
                        break;
                    case FRAMELENGTH_HI:
                        BluetoothLogger.warn(TAG, "FRAMELENGTH_HI");
                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameLength = 0;
                        // A high byte of 0x80 or more makes the short negative, so lengths of
                        // 0x8000 and above are rejected at the length check.
                        this.frameLength = (short) ((short) this.frameBuffer.get(0) << 8);
                        this.frameBuffer.remove(0);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMELENGTH_LO;
                        break;
                    case FRAMELENGTH_LO:
                        BluetoothLogger.warn(TAG, "FRAMELENGTH_LO");
                        // The low byte is masked to 0..255 before the OR. Example: high 0x01, low
                        // 0x2C gives 300.
                        this.frameLength = (short) (this.frameLength | '\uffff' & (short) (this.frameBuffer.get(0) & 255));
                        BluetoothLogger.warn(TAG, "frameLength=" + this.frameLength);
                        // A short never exceeds 32767, so in practice this rejects only the
                        // negative lengths described above, with error -2.
                        if (this.frameLength < 0 || this.frameLength > 65534) {
                            BluetoothLogger.warn(TAG, "FrameLength is wrong!");
                            FrameException fraLne = new FrameException("FrameLength is wrong!");
                            fraLne.setErrorCode(-2);
                            throw fraLne;
                        }

                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        this.frameParser.setDataLength(this.frameLength);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMEDATA;
                        break;
                    case FRAMEDATA:
                        // sendBuffer collects the payload one byte per pass. A zero length skips
                        // straight to the LRC state without consuming anything.
                        if (this.sendBuffer.size() < this.frameParser.getDataLength()) {
                            this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                            this.sendBuffer.add(this.frameBuffer.get(0));
                            this.frameBuffer.remove(0);
                        }

                        if (this.sendBuffer.size() == this.frameParser.getDataLength()) {
                            BluetoothLogger.warn(TAG, "FRAMEDATA--read all data=" + this.sendBuffer.size());
                            this.frameParser.setBody(this.sendBuffer);
                            this.frameState = BluetoothCommManager2.FrameState.FRAMELRC;
                        }
                        break;
                    case FRAMELRC:
                        BluetoothLogger.warn(TAG, "FRAMELRC");
                        byte calcLRC = this.frameBuffer.get(0);
                        this.frameBuffer.remove(0);
                        BluetoothLogger.warn(TAG, " calcLRC:" + (this.checksum & 255) + " compareLRC:" + (calcLRC & 255));
                        // A mismatch throws error -4. The checksum is reset to 0 only on a match.
                        if (this.checksum != calcLRC) {
                            FrameException lrc = new FrameException("FrameLRC is wrong! calcLRC:" + (this.checksum & 255) + " compareLRC:" + (calcLRC & 255));
                            // lrcError is written under connectLock, the lock the other users of
                            // the connection state take.
                            this.connectLock.lock();
                            this.lrcError = true;
                            this.connectLock.unlock();
                            lrc.setErrorCode(-4);
                            throw lrc;
                        }

                        this.frameParser.setChecksum(calcLRC);
                        this.checksum = 0;
                        this.frameState = BluetoothCommManager2.FrameState.FRAMEETX;
                        break;
                    case FRAMEETX:
                        BluetoothLogger.warn(TAG, "FRAMEETX");
                        // The end byte (3) is checked after the LRC and is not part of the
                        // checksum.
                        if (this.frameBuffer.get(0) != 3) {
                            BluetoothLogger.warn(TAG, "ETX is wrong!");
                            FrameException etx = new FrameException("ETX is wrong!");
                            etx.setErrorCode(-5);
                            throw etx;
                        }

                        this.frameParser.setTrailer(this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        BluetoothLogger.warn(TAG, "rawDataList size=" + this.frameBuffer.size());
                        // The payload is copied because sendBuffer is cleared below and reused for
                        // the next frame.
                        ArrayList<Byte> tmpData = new ArrayList();

                        for (int i = 0; i < this.sendBuffer.size(); ++i) {
                            tmpData.add(this.sendBuffer.get(i));
                        }

                        CommFrame frame = new CommFrame(this.frameParser.getCommand(), tmpData);
                        frame.setSequence(this.frameParser.getAddress());
                        this.sendBuffer.clear();
                        this.frameState = BluetoothCommManager2.FrameState.STX;
                        // A new CommPacket per frame keeps the posted frame's fields from being
                        // overwritten by the next one.
                        this.frameParser = new CommPacket();
                        // The frame-count check and the post happen under connectLock. With no
                        // callbackHandler the frame is parsed and dropped.
                        this.connectLock.lock();
                        if (callbackHandler != null) {
                            // When getDeviceState() is 2, the connect state is set to 4 and aborted
                            // is raised before the frame is posted.
                            if (this.getDeviceState() == 2) {
                                this.setConnectState(4);
                                this.aborted = true;
                            }

                            BluetoothLogger.warn(TAG, "UnPackBluetoothFrame-send data handle event");
                            Message msg = callbackHandler.obtainMessage();
                            // The handler receives arg1 0 and the CommFrame as obj.
                            msg.arg1 = 0;
                            msg.obj = frame;
                            msg.sendToTarget();
                        }

                        this.connectLock.unlock();
                        break;
                    default:
                }
            }

        }
    }

	private class ControlThread extends Thread {
		@Override
		public void run() {
			// A Looper must exist on this thread before a Handler can be built on it.
			Looper.prepare();
			// The handler is created inside run(), so it stays null until this thread has started,
			// and it handles every message on this thread's looper.
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BluetoothLogger.error("BluetoothCommManager_noAck",
							"CtrlThread handleMessage result:" + msg.arg1);
					// Every message takes connectLock here, and each branch below must release it
					// exactly once before returning. Callbacks are started on new threads only
					// after the unlock, so user code never runs on this looper or under the lock.
					connectLock.lock();
					BluetoothLogger.error("BluetoothCommManager_noAck",
							"CtrlThread  lock 1");
					if (msg.arg1 == 0) {
						// read data success
						final CommFrame cFrame = (CommFrame) msg.obj;
						if (cFrame == null) {
							BluetoothLogger.error("BluetoothCommManager_noAck",
									"recvCommData==null");
						}
						BluetoothLogger.error("BluetoothCommManager_noAck",
								"Device state:" + getDeviceState());
						switch (getDeviceState()) {
						case 0:

							connectLock.unlock();
							break;
						case 1:

							connectLock.unlock();
							break;
						case 2:

							connectLock.unlock();
							break;
						case 3:

							connectLock.unlock();
							break;
						case 4: // receiving
							if (cFrame == null) {
								BluetoothLogger.warn(
										"BluetoothCommManager_noAck",
										"recvCommData==null in ctrl thread");
							}
							if (cFrame.getPayload() == null) {
								BluetoothLogger
										.warn("BluetoothCommManager_noAck",
												"recvCommData.getData()==null in ctrl thread");
							}
							BluetoothLogger.warn("BluetoothCommManager_noAck",
									"SUCCESS STATE_RECVING");
							frameNum = cFrame.getSequence();
							BluetoothLogger
									.warn("BluetoothCommManager_noAck",
											"SUCCESS STATE_RECVING,FrameNum= "
													+ frameNum);
							// In the receiving state, 'A', 'N' and 'P' frames are dropped. 'D'
							// carries data, 'M' carries progress, and any other code ends the
							// exchange with error 11.
							if (cFrame.getCode() != ((byte) 'A')
									&& cFrame.getCode() != ((byte) 'N')
									&& cFrame.getCode() != ((byte) 'P')) {

								if (cFrame.getCode() == ((byte) 'D')) {
									if (aborted) {
										BluetoothLogger
												.warn("BluetoothCommManager_noAck",
														"lastStateIsConnected=true,set it false--2");
										aborted = false;
									}
									// The payload is copied into a final array before the lock is
									// released, because the callback thread reads it later.
									final byte[] data = new byte[cFrame
											.getPayload().size()];
									for (int i = 0; i < cFrame
											.getPayload().size(); i++) {
										data[i] = cFrame.getPayload()
												.get(i);
									}
									// This records the sequence number of the last data frame
									// handed over.
									lastFrameNum = frameNum;

									resetFrameState();

									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}

									connectLock.unlock();

									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"downloadFlag="
															+ downloading
															+ ",commMode="
															+ commMode);
									// received data goes to the normal
									// callback only when not downloading
									if (!downloading) {
										if (commMode == 0) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="
																	+ sending);
											// In master-slave mode a data frame is delivered only
											// while an exchange is pending. Clearing the flag
											// means a second response is not delivered. When
											// commMode is neither 0 nor 1, nothing is delivered.
											if (sending) {
												sending = false;
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onReceive(data);
													}
												}.start();
											}

										} else if (commMode == 1) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"CtrlThead:commMode=MODE_DUPLEX");
											// In duplex mode every data frame is delivered, with
											// no pending exchange required.
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onReceive(data);
												}
											}.start();
										}
									}
								} else {
									if (cFrame.getCode() == ((byte) 'M')) {
										if (aborted) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"lastStateIsConnected=true,set it false--3");
											aborted = false;
										}
										final byte[] data = new byte[cFrame
												.getPayload().size()];
										for (int i = 0; i < cFrame
												.getPayload().size(); i++) {
											data[i] = cFrame
													.getPayload()
													.get(i);
										}
										// A progress frame leaves sending, the frame state and the
										// ack timer as they are, so the exchange keeps waiting for
										// its data frame.
										if (!downloading) {
											connectLock.unlock();
											if (commMode == 0) {
												if (sending) {
													new Thread() {
														public void run() {
															if (callback != null)
																callback.onProgress(data);

														}
													}.start();
												}

											} else if (commMode == 1) {
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onProgress(data);
													}
												}.start();
											}

										}
									} else {
										if (aborted) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"lastStateIsConnected=true,set it false--4");
											aborted = false;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										resetFrameState();
										connectLock.unlock();
										// errors go to the normal callback
										// only when not downloading
										if (!downloading) {
											if (sending) {
												sending = false;
											}
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onError(
																11,
																"Recving StateExchage state error,prompt send command again.");
												}
											}.start();
										}
									}
								}
							} else {
								BluetoothLogger
										.warn("BluetoothCommManager_noAck",
												"COMMAND/NAK/PARAMATER ABANDON");
								if (aborted) {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"lastStateIsConnected=true,set it false--1");
									aborted = false;
									// The state returns to connected only when the aborted flag
									// was set.
									setConnectState(2);
								}
								connectLock.unlock();
							}
							break;
						case 5: // cancelling
							if (cFrame.getCode() == ((byte) 'C')) {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"cancel success!");
								resetFrameState();
								connectLock.unlock();
								if (!downloading) {
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(
														12,
														"Cancel success.");
										}
									}.start();
								}
							} else {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"cancell failed!");

								if (cFrame.getCode() == ((byte) 'D')) {
									final byte[] data = new byte[cFrame
											.getPayload().size()];
									for (int i = 0; i < cFrame.getPayload()
											.size(); i++) {
										data[i] = cFrame.getPayload().get(i);
									}
									frameNum = cFrame.getSequence();
									lastFrameNum = frameNum;
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"downloadFlag="
															+ downloading
															+ ",commMode="
															+ commMode);

									if (!downloading) {
										if (commMode == 0) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"CtrlThead:commMode=MODE_MASTERSLAVE");
										} else if (commMode == 1) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"CtrlThead:commMode=MODE_DUPLEX");
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onReceive(data);
												}
											}.start();
										}
									}

								}
								// The cancel is resent on counts 1 and 2. The third failure gives
								// up and reports error 13. The counter is not reset on this path.
								cancelCount++;
								if (cancelCount > 2) {
									resetFrameState();
									connectLock.unlock();
									if (!downloading) {
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(
															13,
															"Cancel failed.");
											}
										}.start();
									}
								} else {
									// retry the cancel command
									ackTimeout = 1000;
									CommFrame cmdFrame = new CommFrame(
											(byte) 'C', null);
									sendCommData(cmdFrame);
									connectLock.unlock();
								}
							}
							break;
						case 6: // shutting down
							if (cFrame.getCode() == ((byte) 'S')) {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"shutdown success!");
								connectLock.unlock();
								// Opening the condition releases every thread blocked on it, and
								// it stays open until it is closed.
								readCondition.open();
							} else {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"shutdown failed!");
								// Shutdown follows the same pattern as cancel: two resends, then
								// the third failure releases the waiters anyway.
								errorCount++;
								if (errorCount > 2) {
									connectLock.unlock();
									readCondition.open();
								} else {
									ackTimeout = 1000;
									CommFrame shutdownFrame = new CommFrame(
											(byte) 'S', null);
									sendCommData(shutdownFrame);
									connectLock.unlock();
								}
							}
							break;
						default:
							break;
						}
					} else if (msg.arg1 == 20) {
						// channel disconnected
						BluetoothLogger
								.error("BluetoothCommManager_noAck",
										"ctrl thread--disconnect,deviceState="
												+ getDeviceState());
						connectLock.unlock();
						// During a download, a disconnect goes only to downloadCallback with -11.
						// Otherwise it goes to callback with 20.
						if (downloading) {
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"ctrl thread--disconnect,is download");
							new Thread() {
								public void run() {
									if (downloadCallback != null) {
										downloadCallback.onDownloadError(-11);
									}
								}
							}.start();
						} else {
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"ctrl thread--disconnect,is not download");
							new Thread() {
								public void run() {
									if (callback != null)
										callback.onError(
												20,
												"Bluetooth channel disconnected");
								}
							}.start();
						}
						// Resources are closed only after the lock is released and the disconnect
						// callback has been started.
						closeResource();
					} else {
						// other error
						final ErrorInfo commError = new ErrorInfo(
								8,
								"Unknown Error, call closeResource and open device again.");
						// The code from msg.arg1 replaces the default 8 before the message is
						// derived from it.
						commError.setCode(msg.arg1);
						commError.setMessageFromCode(msg.arg1);
						if (msg.arg1 == 7) {
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"ctrlThead--FRAMEFORMAT ERROR,code="
											+ msg.arg1);
							// The frame-format error drops connectLock before taking frameLock and
							// reacquires it afterwards, so this path never holds both locks at
							// once. The switch below still runs under connectLock.
							connectLock.unlock();
							synchronized (frameLock) {
								// clear the state to refind frame stx
								frameState = FrameState.STX;
								frameBuffer.clear();
								sendBuffer.clear();
								// This local shadows the frameNum field and is only logged; the
								// field keeps its value.
								int frameNum = frameParser
										.getAddress();
								BluetoothLogger
												.error(
														"BluetoothCommManager_noAck",
														"ctrlThead--FRAMEFORMAT ERROR,frameNum ="
																+ frameNum);
								// A fresh parser, an STX state and a zero checksum discard any
								// partial frame, so parsing restarts at the next start byte.
								frameParser = new CommPacket();
								checksum = 0;
							}
							connectLock.lock();
						}

						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"DeviceState=" + getDeviceState());
						switch (getDeviceState()) {
						case 0:

							connectLock.unlock();
							break;
						case 1:

							connectLock.unlock();
							break;
						case 2: // connected
							if (msg.arg1 == 7) {
								BluetoothLogger.warn(
										"BluetoothCommManager_noAck",
										"STATE_CONNECTED--lrcError=" + lrcError);
								// An LRC error is only logged and cleared here; no frame is sent.
								if (lrcError) {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"STATE_CONNECTED--LRC ERROR,send NAK");
									lrcError = false;
								}
							}

							connectLock.unlock();
							break;
						case 3: // sending
							// Code 14 in the sending state reports a timeout only in master-slave
							// mode with a pending exchange. Duplex mode stays silent.
							if (msg.arg1 == 14) {
								BluetoothLogger.warn(
										"BluetoothCommManager_noAck",
										"wait data timeout--state=STATE_SENDING");

								if (!downloading) {
									if (commMode == 0
											&& sending) {
										sending = false;
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onTimeout();
											}
										}.start();
									}
								}

							}
							connectLock.unlock();
							break;
						case 4: // receiving
							if (msg.arg1 == 7) {
								BluetoothLogger.warn(
										"BluetoothCommManager_noAck",
										"STATE_RECVING--lrcError=" + lrcError);

								if (lrcError) {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"STATE_RECVING--LRC ERROR,send NAK");
									lrcError = false;
								}
								connectLock.unlock();
							} else {
								// Any error other than a frame-format error abandons the current
								// receive: it resets the frame state and stops the ack timer.
								resetFrameState();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								connectLock.unlock();
								if (msg.arg1 == 14) {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"wait data timeout--state=STATE_RECVING");
									if (!downloading) {
										BluetoothLogger
												.warn("BluetoothCommManager_noAck",
														"ctrlThead:timeout,commMode="
																+ commMode
																+ ",isExchanging="
																+ sending);
										if (commMode == 0
												&& sending) {
											sending = false;
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onTimeout();
												}
											}.start();
										}
									}
								} // other error
								else {
									if (!downloading) {
										if (sending) {
											sending = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(
															commError.getCode(),
															commError.getMessage());
											}
										}.start();
									}
								}
							}
							break;
						case 5: // cancelling
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"cancel failed!");
							cancelCount++;
							if (cancelCount > 2) {
								resetFrameState();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								connectLock.unlock();
								if (!downloading) {
									if (sending) {
										sending = false;
									}
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(
														13,
														"Cancel failed.");
										}
									}.start();
								}
							} else {
								ackTimeout = 1000;
								CommFrame cmdFrame = new CommFrame((byte) 'C',
										null);
								sendCommData(cmdFrame);
								connectLock.unlock();
							}
							break;
						case 6: // shutting down
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"shutdown failed!");
							errorCount++;
							if (errorCount > 2) {
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								connectLock.unlock();
								readCondition.open();
								// After three shutdown failures, the pending exchange is dropped
								// without any callback.
								if (!downloading && sending) {
									sending = false;
								}
							} else {
								ackTimeout = 1000;
								CommFrame shutdownFrame = new CommFrame(
										(byte) 'S', null);
								sendCommData(shutdownFrame);
								connectLock.unlock();
							}
							break;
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
	public int getCommunicationMode() {
		// This is always 0, independent of the commMode field.
		return 0;
	}

	@Override
	public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK;
	}

    public static final int ERROR_MINUS_1 = -1;
    public static final int ERROR_MINUS_3 = -3;
    public static final int ERROR_MINUS_4 = -4;
    public static final int ERROR_MINUS_11 = -11;
    private boolean auxiliaryFlag = false;

        private boolean readTimeoutTimerReceiverOn = false;


         /**
          * Thread for an outgoing connection with a device.
          */
         private class ConnectThread extends Thread {
         private BluetoothSocket socket;
         private final BluetoothDevice device;
         private int method1Used,method2Used,method3Used;

         @SuppressLint("NewApi")
         public ConnectThread(BluetoothDevice device) {
             BluetoothSocket tmp = null;
             this.device = device;

             method1Used = 0;
             method2Used = 0;
             method3Used = 0;
             BluetoothCommParam onlineParam;
             // When no stored parameters load, commParam is read instead, so commParam must
             // already be set before a connect.
             onlineParam = loadCommParam(appContext);
             if(onlineParam==null)
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","load par from FileSystem failed, load it from base table");
                 rfCommMethod = commParam.XCP_getRfCommMethod();
                 sleepTime = commParam.XCP_getSleepTime();
                 needPair = commParam.XCP_getNeedPair();
                 BluetoothLogger.debug("BluetoothCommManager_noAck","phone model="+Build.MODEL+",RfCommMethod="+rfCommMethod+
                         ",sleepTime="+sleepTime+",needPair="+needPair);
             }
             else
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","load par from FileSystem successful");
                 rfCommMethod = onlineParam.XCP_getRfCommMethod();
                 sleepTime = onlineParam.XCP_getSleepTime();
                 needPair = onlineParam.XCP_getNeedPair();
                 BluetoothLogger.debug("BluetoothCommManager_noAck","phone model="+Build.MODEL+",RfCommMethod="+rfCommMethod+
                         ",sleepTime="+sleepTime+",needPair="+needPair);
             }

             if(testMode)
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","isTestMode-user parameter:"+"needPair="+defaultParamBaud+",rfCommMethod="+
                         connectedMethod+",sleepTime="+testSleepTime);
                 needPair = defaultParamBaud;
                 rfCommMethod = connectedMethod;
                 sleepTime = testSleepTime;
             }
             else
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","is not in TestMode");
             }

             // Test mode is one-shot. The user values apply to this connect only, and the statics
             // are then overwritten with whatever was resolved. Note that defaultParamBaud carries
             // the needPair value, not a baud rate.
             testMode = false;  //get out of TestMode
             defaultParamBaud = needPair;  //needPair to be used in next connect
             testSleepTime = sleepTime;    //sleepTime to be used in next connect
             connectedMethod = rfCommMethod;

             BluetoothLogger.debug("BluetoothCommManager_noAck","Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
             // This override runs after the statics are saved, so connectedMethod keeps the
             // configured method and not the forced 3.
             if(Build.VERSION.SDK_INT<10)
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","Build.VERSION.SDK_INT<10,use RfCommMethod 3");
                 rfCommMethod = 3;
             }

             // Get a BluetoothSocket for a connection with the
             // given BluetoothDevice
             try {
                 // Method 1 is an insecure socket by SPP UUID, 2 is an insecure socket on fixed
                 // channel 6, and 3 is the standard secure socket by service record. Any other
                 // value falls back to 3, and rfCommMethod is rewritten to 3.
                 if(rfCommMethod == 1)
                 {
                     BluetoothLogger.debug("BluetoothCommManager_noAck","RfCommMethod="+rfCommMethod+",phone model="+Build.MODEL);
                     method1Used = 1;
                     tmp = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
                 }
                 else if(rfCommMethod == 2)
                 {
                     BluetoothLogger.debug("BluetoothCommManager_noAck","RfCommMethod="+rfCommMethod+",phone model="+Build.MODEL);
                     method2Used = 1;
                     tmp = BluetoothReflector.createInsecureSocketByChannel(device.getClass(), device, 6);
                 }
                 else if(rfCommMethod == 3)
                 {
                     BluetoothLogger.debug("BluetoothCommManager_noAck","RfCommMethod="+rfCommMethod+",phone model="+Build.MODEL);
                     method3Used = 1;
                     tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                 }
                 else
                 {
                     BluetoothLogger.debug("BluetoothCommManager_noAck","RfCommMethod is default,phone model="+Build.MODEL);
                     method3Used = 1;
                     rfCommMethod = 3;
                     tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                 }
             } catch (IOException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","create() failed", e);
             }catch (IllegalArgumentException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","IllegalArgumentException-", e);
                 e.printStackTrace();
             } catch (NoSuchMethodException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","NoSuchMethodException-", e);
                 e.printStackTrace();
             } catch (IllegalAccessException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","IllegalAccessException-", e);
                 e.printStackTrace();
             } catch (InvocationTargetException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","InvocationTargetException-", e);
                 e.printStackTrace();
             }
             // Every creation failure is only logged, so socket is null here after any exception.
             // The constructor itself never throws for these cases.
             socket = tmp;
         }

		/**
		 * Attempts run in order: the saved method, one retry with a 3 s delay, then fallbacks with
		 * method 1, method 3 and method 2. Each step runs only if the previous one failed, and the
		 * whole sequence stops early on abort, "Host is down" or setupFailed.
		 */
		@SuppressLint("NewApi")
		public void run() {
			BluetoothLogger.warn(TAG, "BEGIN ConnectThread ");
			boolean connected = false;

			
			// An abort requested before any attempt still has to release the waiter, or the opener
			// would block until its own timeout.
			if (userAborted) {
				BluetoothLogger.error(TAG, "user BreakOpenProcess--1");
				if (setupThread != null) {
					setupThread = null;
				}
				setupSucceeded = false;
				connectCondition.open();
				return;
			}
			

			// This first block runs only when a socket already exists at this point. Otherwise
			// control falls through to the fallback stages.
			if (null != socket) {
				// A saved delay of 1000 first tries after about 1 s and, on failure, retries once
				// after 3 s. Any other saved delay goes straight to a single 3 s attempt.
				if (sleepTime == 1000) {
					try {
						BluetoothLogger
								.warn(TAG,
										"BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						// if user set para ,then no delay
						if (waitingForBond) {
							BluetoothLogger.warn(TAG,
									"user set no delay,so no delay--1");
						} else {
							// Example: needPair 1 with no bond last time waits 3000 ms, and every
							// other case waits 1000 ms. When waitingForBond is set, no wait
							// happens at all.
							if (needPair == 1) {
								if (bondedLastTime) {
									BluetoothLogger
											.warn(TAG,
													"par file indicate need pair,bonded Last Time,so sleep 1s");

									Thread.sleep(1000);

								} else {
									// sleep 3s if not bond last time
									BluetoothLogger
											.warn(TAG,
													"par file indicate need pair,not bonded Last Time,so sleep 3s");

									Thread.sleep(3000);
								}
							} else {
								// sleep 1s default
								BluetoothLogger.warn(TAG,
										"par file indicate need not pair,so sleep 1s");

								Thread.sleep(1000);

							}

						}

						BluetoothLogger.warn(TAG,
								"BEGIN mmSocket.connect()");
						socket.connect();
						connected = true;

						// The flags are checked in the order 1, 2, 3, so if more than one is set,
						// the lowest-numbered method is the one recorded.
						if (method1Used == 1) {
							connectedMethod = 1;
						} else if (method2Used == 1) {
							connectedMethod = 2;
						} else if (method3Used == 1) {
							connectedMethod = 3;
						}

						// new param is sleep 1s
						sleepTime = 1000;
		
						// A bond result of 0 overwrites needPair before saving, so the next open
						// is not told to pair.
						if (bondResult == 0) {
							needPair = bondResult;
						}
				
						// save new param
						BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
						if( !saveCommParam(appContext, param) ){
							BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}

					} catch (IOException e1) {
						BluetoothLogger
								.error(TAG,
										"connect failed--1--IOException--message="
												+ e1.getMessage());
						if (null != setupThread) {
							setupThread.cancel();
						}
						connected = false;

						// "Host is down" ends the whole sequence at once, because no other method
						// is expected to reach the device.
						if (e1.getMessage().contains("Host is down")) {
							// if host is down, no need to try
							setupThread = null;
							setupSucceeded = false;
							connectCondition.open();
							return;
						}
					} catch (InterruptedException ex) {
						ex.printStackTrace();

						BluetoothLogger
								.error(TAG,
										"connect failed--1--InterruptedException");
						if (null != setupThread) {
							setupThread.cancel();
						}
						connected = false;
					} catch (NullPointerException ex) {
						ex.printStackTrace();

						BluetoothLogger
								.error(TAG,
										"connect failed--1--NullPointerException");
						if (null != setupThread) {
							setupThread.cancel();
						}
						connected = false;
					}

					// A setupFailed return increments apiLevel and, unlike the other exits,
					// neither calls connectCondition.open() nor changes setupSucceeded.
					if (setupFailed == true) {
						BluetoothLogger
								.error(TAG,
										"openFailedReturned,setup thread now return--1");
						apiLevel++;
						return;
					}

					// no success even try method before with 1s delay
					if (connected == false) {
						// try sleep 3s and than connect again
						if (waitingForBond) {
							BluetoothLogger
									.warn(TAG,
											"user set no delay,so no try delay 3s--1");
						} else {
							// The 1 s pause comes before the abort check, so a user abort or a
							// calibration that starts during the failed attempt is still seen
							// here.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
							if (userAborted || calibrating || aborted2
									|| pairing) {
								BluetoothLogger.error(TAG,
										"user BreakOpenProcess--2");
								BluetoothLogger.error(TAG, "isBreakOpenProcess="
										+ userAborted + ",isCalibrating="
										+ calibrating + ",isOpenWithPara="
										+ aborted2 + ",pairing=" + pairing);

								if (setupThread != null) {
									setupThread = null;
								}
								setupSucceeded = false;
								connectCondition.open();

								return;
							}
							try {
								// The retry rebuilds the socket with the saved method. Method 2
								// always uses RFCOMM channel 6, while methods 1 and 3 look the
								// service up by SPP_UUID.
								if (rfCommMethod == 1) {
									BluetoothLogger
											.warn(TAG,
													"sleep 1s failed,try sleep 3s--RfCommMethod=1");

									method1Used = 1;

									this.socket = BluetoothReflector
											.createInsecureSocket(
													device.getClass(), device,
													SPP_UUID);

								} else if (rfCommMethod == 2) {
									BluetoothLogger
											.warn(TAG,
													"sleep 1s failed,try sleep 3s--RfCommMethod=2");
									method2Used = 1;
									this.socket = BluetoothReflector
											.createInsecureSocketByChannel(
													device.getClass(), device, 6);
							
								} else if (rfCommMethod == 3) {
									// method3
									BluetoothLogger
											.warn(TAG,
													"sleep 1s failed,try sleep 3s--RfCommMethod=3");
									method3Used = 1;
									this.socket = device
											.createRfcommSocketToServiceRecord(SPP_UUID);
							
								} else {
									// not set param,defalt method1
									BluetoothLogger
											.warn(TAG,
													"sleep 1s failed,try sleep 3s--RfCommMethod is default");
									method1Used = 1;
									this.socket = BluetoothReflector
											.createInsecureSocket(
													device.getClass(), device,
													SPP_UUID);
							
								}					

								if (this.socket == null) {
									BluetoothLogger
											.error(TAG, "mmSocket == null--1--");
								} else {
									// The retry waits 3 s before connecting, which is why success
									// on this path saves sleepTime 3000.
									Thread.sleep(3000);

									BluetoothLogger
											.warn(TAG,
													"BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
									this.socket.connect();

									connected = true;
							
									if (method1Used == 1) {
										connectedMethod = 1;
									} else if (method2Used == 1) {
										connectedMethod = 2;
									} else if (method3Used == 1) {
										connectedMethod = 3;
									}

									// new param is sleep 3s
									sleepTime = 3000;
									if (bondResult == 0) {
										needPair = bondResult;
									}

									// save new param
									BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
									if( !saveCommParam(appContext, param) ){
										BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
									}

								}
							} catch (IOException e1) {
								BluetoothLogger
										.error(TAG,
												"connect failed--1--IOException--message="
														+ e1.getMessage());
								if (null != setupThread) {
									setupThread.cancel();
								}
								connected = false;

								if (e1.getMessage().contains("Host is down")) {
									// if host is down, no need to try
									setupThread = null;
									setupSucceeded = false;
									connectCondition.open();
									return;
								}
							} catch (InterruptedException ex) {
								ex.printStackTrace();

								BluetoothLogger
										.error(TAG,
												"connect failed--1--InterruptedException");
								if (null != setupThread) {
									setupThread.cancel();
								}
								connected = false;
							} catch (IllegalArgumentException ex) {
								ex.printStackTrace();
								connected = false;
							} catch (NoSuchMethodException ex) {
								ex.printStackTrace();

								connected = false;
							} catch (IllegalAccessException ex) {
								ex.printStackTrace();

								connected = false;
							} catch (InvocationTargetException ex) {
								ex.printStackTrace();

								connected = false;
							} catch (NullPointerException ex) {
								ex.printStackTrace();

								BluetoothLogger
										.error(TAG,
												"connect failed--2--NullPointerException");
								if (null != setupThread) {
									setupThread.cancel();
								}
								connected = false;
							}
						}
					}					
				} else {
					
					// This path is taken for any saved delay other than 1000. It makes a single
					// attempt, and waitingForBond skips the 3 s wait.
					if (connected == false) {
						try {
							// if user set para ,then no delay
							if (waitingForBond) {
								BluetoothLogger.warn(TAG,
										"user set no delay,so no delay--2");
							} else {
								Thread.sleep(3000);
							}

						
							BluetoothLogger
									.warn(TAG,
											"BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
							this.socket.connect();
							connected = true;

							// new param is sleep 3s
							sleepTime = 3000;
							
							if (method1Used == 1) {
								connectedMethod = 1;
							} else if (method2Used == 1) {
								connectedMethod = 2;
							} else if (method3Used == 1) {
								connectedMethod = 3;
							}

							if (bondResult == 0) {
								needPair = bondResult;
							}

							// save new param
							BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
							if( !saveCommParam(appContext, param) ){
								BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
							}

						} catch (IOException e1) {
							BluetoothLogger
									.error(TAG,
											"connect failed--1--IOException--message="
													+ e1.getMessage());
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;

							if (e1.getMessage().contains("Host is down")) {
								// if host is down, no need to try
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--1--InterruptedException");
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;
						} catch (NullPointerException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--3--NullPointerException");
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;
						}
					}
				}
			} else {

				if (connected == false) {
					BluetoothLogger.warn(TAG, "mmSocket=null--0--");
				}

			}

			// After the first block, setupFailed is checked again before each fallback stage, so a
			// failed open stops further attempts.
			if (setupFailed == true) {
				BluetoothLogger
						.error(TAG,
								"openFailedReturned,setup thread now return--2");

				apiLevel++;
				return;
			}

			BluetoothLogger.warn(TAG, "phone model=" + Build.MODEL);
			// Fallbacks run only while no bond has been requested. This first one also requires
			// SDK level 10 or higher.
			if (connected == false && !bondRequested
					&& android.os.Build.VERSION.SDK_INT >= 10) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				// On the MX4 model, waitingForBond also stops the fallbacks, in addition to the
				// usual abort flags.
				if (userAborted
						|| calibrating
						|| aborted2
						|| pairing
						|| (Build.MODEL.equals("MX4") && waitingForBond)) {
					BluetoothLogger.error(TAG, "user BreakOpenProcess--4");
					BluetoothLogger.error(TAG, "isBreakOpenProcess="
							+ userAborted + ",isCalibrating=" + calibrating
							+ ",isOpenWithPara=" + aborted2 + ",pairing="
							+ pairing);

					if (setupThread != null) {
						setupThread = null;
					}
					setupSucceeded = false;
					connectCondition.open();

					return;
				}
				// Method 1 is skipped if it was already used as the saved method or in the retry.
				if (method1Used == 0) {
					BluetoothLogger.warn(TAG,
							"try connect--RfCommMethod=1--sleep 3s ");

					// method1
					try {

						this.socket = BluetoothReflector.createInsecureSocket(
								device.getClass(), device, SPP_UUID);
						method1Used = 1;
						try {
							if (this.socket == null) {
								BluetoothLogger.error(TAG, "mmSocket == null--2--");
							} else {
								// if user set para ,then no delay
								if (waitingForBond) {
									BluetoothLogger
											.warn(TAG,
													"user set no delay,so no delay--3");
								} else {
									Thread.sleep(3000);
								}
								BluetoothLogger.warn(TAG,
										"BEGIN mmSocket.connect()---1 ");
								this.socket.connect();
								connected = true;

								if (method1Used == 1) {
									connectedMethod = 1;

								} 
								rfCommMethod = 1;
								// A fallback success keeps a 3 s delay only if the stored
								// parameters already said 3000. Otherwise it saves 1000, even
								// though this attempt waited 3 s.
								if (commParam.XCP_getSleepTime() == 3000) {
									BluetoothLogger
											.warn(TAG,
													"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}
								
								if (bondResult == 0) {
									needPair = bondResult;
								}

								// save new param
								BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
								if( !saveCommParam(appContext, param) ){
									BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}

							}
						} catch (IOException e1) {
							BluetoothLogger
									.error(TAG,
											"connect failed--2--IOException--message="
													+ e1.getMessage());
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;

							if (e1.getMessage().contains("Host is down")) {
								// if host is down, no need to try
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--2--InterruptedException");
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;
						} catch (NullPointerException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--4--NullPointerException");
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;
						}

					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					} catch (IllegalArgumentException ex) {
						BluetoothLogger.errorWithException(TAG,
								"IllegalArgumentException-", ex);
						ex.printStackTrace();
						connected = false;
					} catch (NoSuchMethodException ex) {
						BluetoothLogger.errorWithException(TAG,
								"NoSuchMethodException-", ex);
						ex.printStackTrace();
						connected = false;
					} catch (IllegalAccessException ex) {
						BluetoothLogger.errorWithException(TAG,
								"IllegalAccessException-", ex);
						ex.printStackTrace();
						connected = false;
					} catch (InvocationTargetException ex) {
						BluetoothLogger.errorWithException(TAG,
								"InvocationTargetException-", ex);
						ex.printStackTrace();
						connected = false;
					}
				}

			}

			if (setupFailed == true) {
				BluetoothLogger
						.error(TAG,
								"openFailedReturned,setup thread now return--3");
				apiLevel++;
				return;
			}
			// no success even try method1 with 1s delay
			if (connected == false && !bondRequested) {
				// method1 failed,then try method3
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				if (userAborted
						|| calibrating
						|| aborted2
						|| pairing
						|| (Build.MODEL.equals("MX4") && waitingForBond)) {
					BluetoothLogger.error(TAG,
							"isBreakOpenProcess=" + userAborted
									+ ",isCalibrating=" + calibrating
									+ ",isOpenWithPara=" + aborted2
									+ ",pairing=" + pairing);

					BluetoothLogger.error(TAG, "user BreakOpenProcess--5");
					if (setupThread != null) {
						setupThread = null;
					}
					setupSucceeded = false;
					connectCondition.open();

					return;
				}
				// Method 3 uses the platform's createRfcommSocketToServiceRecord with SPP_UUID.
				// Unlike the other methods, it does not go through BluetoothReflector.
				if (method3Used == 0) {
					BluetoothLogger.warn(TAG,
							"try connect--RfCommMethod=3--sleep 3s ");
					try {
						BluetoothLogger.warn(TAG, "RfCommMethod=3 ");

						this.socket = device
								.createRfcommSocketToServiceRecord(SPP_UUID);

						method3Used = 1;
						try {
							if (this.socket == null) {
								BluetoothLogger.error(TAG, "mmSocket == null--3--");
							} else {
								// if user set para ,then no delay
								if (waitingForBond) {
									BluetoothLogger
											.warn(TAG,
													"user set no delay,so no delay--4");
								} else {
									Thread.sleep(3000);
								}
								BluetoothLogger.warn(TAG,
										"BEGIN mmSocket.connect()---3 ");
								this.socket.connect();
								connected = true;

								if (method3Used == 1) {
									connectedMethod = 3;
								} 
								rfCommMethod = 3;

								if (commParam.XCP_getSleepTime() == 3000) {
									BluetoothLogger
											.warn(TAG,
													"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}

								if (bondResult == 0) {
									needPair = bondResult;
								}

								// save new param
								BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
								if( !saveCommParam(appContext, param) ){
									BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}

							}
						} catch (IOException e1) {
							BluetoothLogger
									.error(TAG,
											"connect failed--4--IOException--message="
													+ e1.getMessage());
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;

							if (e1.getMessage().contains("Host is down")) {
								// if host is down, no need to try
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--1--InterruptedException");
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;
						} catch (NullPointerException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--6--NullPointerException");
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;
						}

					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					} catch (IllegalArgumentException ex) {
						BluetoothLogger.errorWithException(TAG,
								"IllegalArgumentException-", ex);
						ex.printStackTrace();
						connected = false;
					}
				}
			}

			if (setupFailed == true) {
				BluetoothLogger
						.error(TAG,
								"openFailedReturned,setup thread now return--4");

				apiLevel++;
				return;
			}
			// no success even try method3 with 1s delay
			if (connected == false && !bondRequested) {
				// method3 failed,then try method2
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				if (userAborted
						|| calibrating
						|| aborted2
						|| pairing
						|| (Build.MODEL.equals("MX4") && waitingForBond)) {
					BluetoothLogger.error(TAG, "user BreakOpenProcess--6");
					BluetoothLogger.error(TAG,
							"isBreakOpenProcess=" + userAborted
									+ ",isCalibrating=" + calibrating
									+ ",isOpenWithPara=" + aborted2
									+ ",pairing=" + pairing);

					if (setupThread != null) {
						setupThread = null;
					}
					setupSucceeded = false;
					connectCondition.open();

					return;
				}
				// method2
				if (method2Used == 0) {
					BluetoothLogger.warn(TAG,
							"try connect--RfCommMethod=2--sleep 3s ");
					try {
						BluetoothLogger.warn(TAG, "RfCommMethod=2 ");

						this.socket = BluetoothReflector
								.createInsecureSocketByChannel(
										device.getClass(), device, 6);

						method2Used = 1;
						try {
							if (this.socket == null) {
								BluetoothLogger.error(TAG, "mmSocket == null--4--");
							} else {
								// if user set para ,then no delay
								if (waitingForBond) {
									BluetoothLogger
											.warn(TAG,
													"user set no delay,so no delay--5");
								} else {
									Thread.sleep(3000);
								}

								BluetoothLogger.warn(TAG,
										"BEGIN mmSocket.connect()---2 ");
								this.socket.connect();
								connected = true;

								if (method2Used == 1) {
									connectedMethod = 2;

								}

								// A method 2 success saves parameters only when bondResult is 0,
								// and in that case it saves rfCommMethod as 1 with needPair 0.
								if (bondResult == 0) {
									needPair = bondResult;
									rfCommMethod = 1;

									if (commParam.XCP_getSleepTime() == 3000) {
										BluetoothLogger
												.warn(TAG,
														"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---3 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}

									// save new param
									BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
									if( !saveCommParam(appContext, param) ){
										BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
									}

								}

							}
						} catch (IOException e1) {
							BluetoothLogger
									.error(TAG,
											"connect failed--3--IOException--message="
													+ e1.getMessage());
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;

							if (e1.getMessage().contains("Host is down")) {
								// if host is down, no need to try
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--3--InterruptedException");
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;
						} catch (NullPointerException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--7--NullPointerException");
							if (null != setupThread) {
								setupThread.cancel();
							}
							connected = false;
						}

					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
						connected = false;
					} catch (NoSuchMethodException ex) {
						ex.printStackTrace();
						connected = false;
					} catch (IllegalAccessException ex) {
						ex.printStackTrace();
						connected = false;
					} catch (InvocationTargetException ex) {
						ex.printStackTrace();
						connected = false;
					}
				}
			}

			// Every failure that reaches this point releases the waiter with setupSucceeded false.
			if (connected == false) {

				BluetoothLogger.error(TAG, "connect failed");
				setupThread = null;
				setupSucceeded = false;
				connectCondition.open();
				return;
			}

			BluetoothLogger.warn(TAG, "connect ok");

			// mmSocket is set only after a successful connect(), so it never holds a socket that
			// failed to connect in this run.
			mmSocket = socket;

			setupThread = null;
			// Any earlier ConnectedThread is cancelled and dropped before the new one starts, so
			// only one reader owns a socket at a time.
			if (connectedThread != null) {
				connectedThread.cancel();

				connectedThread = null;
			}
			connectedThread = new ConnectedThread(socket);
			connectedThread.start();

			// The waiter is released only after the reader thread has started and 100 ms have
			// passed. setupSucceeded is set before open() so the waiter sees true.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			setupSucceeded = true;
			connectCondition.open();
		}
		
  		public void cancel() 
  		{
	  		try 
	  		{
  				BluetoothLogger.debug(TAG, "SetupConnectionThread--cancel()");
	  		 		
				// With a read flagged as blocked, the socket is closed at once without taking
				// dataLock.
				if (readBlockFlag) 
				{
					BluetoothLogger.debug(TAG, "SetupConnectionThread--cancel()--readBlockFlag=" + readBlockFlag);
					if(socket != null)
					{
				    	socket.close();
					    socket = null;
			    	}
				}
				else
				{
					boolean locked = false;
					try {
						// Waits at most one second. The socket is closed even when the lock was
						// not obtained or the wait was interrupted, so unlock only if locked is
						// true.
						locked = dataLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BluetoothLogger.debug(TAG, "SetupConnectionThread--cancel()--get socketObjectLock");
					if (socket != null) 
					{
						socket.close();
				   		socket = null;
		    		}
					if(locked)
					{
						dataLock.unlock();
					}
		    	}	    	
	   		} 
	  		catch (IOException e) 
	  		{
	   			BluetoothLogger.errorWithException(TAG, "unable to close socket,socket during connection failure", e);
	   		}
  		}

     }
        private static boolean readBlockFlag = false;


        private class ConnectedThread extends Thread {

        private BluetoothSocket  socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        public ConnectedThread(BluetoothSocket socket) {
            BluetoothLogger.debug("BluetoothCommManager_noAck","create ExchangeThread");

            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the input and output streams, using temp objects
            // because member streams are final
            try {
                // If this throws, both streams stay null, and run() then ends through its
                // NullPointerException branch without any callback.
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_noAck", "temp sockets not created", e);
            }
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

            public void run() {
                byte[] buffer = new byte[4096];

                int readLen=0;
                int readPos=0;

                int i=0;
                try {
                    // The loop runs until bluetoothPairReceiverOn becomes true, which is the
                    // normal user-close exit.
                    while (!bluetoothPairReceiverOn){
                        dataLock.lock();
                        if( !defaultAdapter.isEnabled()){
                            BluetoothLogger.debug("BluetoothCommManager_noAck","BluetoothAdapter is disabled");
                            if (dataLock != null) {
                                try {
                                    // The lock is released before posting so that the callback
                                    // never runs while the poll lock is held.
                                    dataLock.unlock();
                                } catch (IllegalMonitorStateException e) {
                                    BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                                }
                            }
                            // Message 20 is suppressed when the loop was ended by a user close.
                            if(!bluetoothPairReceiverOn){
                                if (callbackHandler != null) {
                                    Message msg = callbackHandler.obtainMessage();
                                    msg.arg1 = 20;
                                    msg.obj = null;
                                    msg.sendToTarget();
                                }
                            }
                            return;
                        }
                        if(this.socket==null) {
                            dataLock.unlock();
                            return;
                        }
                        // This polls available() so that read() is only entered once bytes are
                        // waiting. Each iteration takes and releases dataLock.
                        if( inputStream.available() != 0){
                            BluetoothLogger.debug("BluetoothCommManager_noAck","begin read");
                            // This is a static flag. It tells cancel() that a read is in progress
                            // and that the lock must not be awaited.
                            readBlockFlag = true;
                            BluetoothLogger.debug("BluetoothCommManager_noAck","begin read------22222");

                            readPos = 0;
                            for(i=0;i<buffer.length;i++)
                            {
                                buffer[i] = 0;
                            }

                            readLen = inputStream.read(buffer);
                            readBlockFlag = false;
                            if( readLen > 0){
                                // The bytes are copied out because buffer is reused on the next
                                // read. The receiver gets exactly readLen bytes, as message 2 with
                                // arg1 = readLen.
                                byte abyCmdBuff2[] = new byte[readLen];
                                System.arraycopy(buffer, 0, abyCmdBuff2, 0, readLen);
                                BluetoothLogger.error("BluetoothCommManager_noAck", "read thread readLen=" + readLen);

                                // send to unpackthread..
                               if(downloading){
                                   if(downloader != null){
                                       if(downloader.unpackHandler != null){
                                           downloader.unpackHandler.obtainMessage(2, readLen , -1, abyCmdBuff2).sendToTarget();
                                       }
                                   }
                               }else{
                                   if(unpackHandler != null){
                                       unpackHandler.obtainMessage(2, readLen , -1, abyCmdBuff2).sendToTarget();
                                   }
                               }
                            }
                        }
                        dataLock.unlock();

                    }
                    BluetoothLogger.debug("BluetoothCommManager_noAck", "user close device, so exit ExchangeThread");
                } catch (IOException e) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "IOException in ExchangeThread run()");

                    // Each exit path releases dataLock itself, because the unlock at the end of
                    // the loop body is skipped by the exception. If dataLock is null, the first
                    // lock() throws a NullPointerException and the thread ends through that
                    // branch.
                    if (dataLock != null) {
                        try {
                            dataLock.unlock();
                        } catch (IllegalMonitorStateException e1) {
                            BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }
                    }
                    if(!bluetoothPairReceiverOn){
                        if (callbackHandler != null) {
                            Message msg = callbackHandler.obtainMessage();
                            msg.arg1 = 20;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                    }

                } catch (NullPointerException ne){
                    ne.printStackTrace();
                    BluetoothLogger.error("BluetoothCommManager_noAck", "NullPointerException in ExchangeThread run()");
                    if (dataLock != null) {
                        try {
                            dataLock.unlock();
                        } catch (IllegalMonitorStateException e1) {
                            BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLogger.error("BluetoothCommManager_noAck", "unknown Exception in ExchangeThread run()");
                    if (dataLock != null) {
                        try {
                            dataLock.unlock();
                        } catch (IllegalMonitorStateException e1) {
                            BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }
                    }
                }
            }

            /* Sends data to the remote device */
            public void writeData(byte[] buffer) {
                try {
                    outputStream.write(buffer);
                } catch (IOException e) {
                    BluetoothLogger.errorWithException("BluetoothCommManager_noAck","Exception during write", e);
                    // Unlike the read loop, a write failure posts message 20 even after a user
                    // close.
                    if (callbackHandler != null) {
                        Message msg = callbackHandler.obtainMessage();
                        msg.arg1 = 20;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                }
            }

            /* Closes the connection socket */
            public void cancel() {
                long startTime,endTime;
                try {
                    BluetoothLogger.debug("BluetoothCommManager_noAck" , "ExchangeThread--cancel()");
                    // While a read is in progress the reader holds dataLock, so waiting for it
                    // could stall. Closing the socket directly is what makes the blocked read
                    // return.
                    if(readBlockFlag){
                        BluetoothLogger.debug("BluetoothCommManager_noAck" , "ExchangeThread--cancel()--readBlockFlag="+readBlockFlag);
                        if(this.socket != null){
                            this.socket.close();
                            this.socket = null;
                        }
                    }else{
                        boolean getDataLock = false;
                        try {
                            startTime = System.currentTimeMillis();
                            BluetoothLogger.debug("BluetoothCommManager_noAck" , "time0="+startTime);
                            // This waits up to 1 s for the poll loop to release the lock, so the
                            // socket is not closed in the middle of an iteration. After the
                            // timeout, or an interrupt, the socket is closed anyway and the lock
                            // is not released.
                            getDataLock = dataLock.tryLock(1, TimeUnit.SECONDS);
                            endTime = System.currentTimeMillis();
                            BluetoothLogger.debug("BluetoothCommManager_noAck" , "time1="+endTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        BluetoothLogger.debug("BluetoothCommManager_noAck" , "ExchangeThread--cancel()--get socketObjectLock");
                        if(this.socket != null){
                            this.socket.close();
                            this.socket = null;
                        }
                        if( getDataLock ){
                            dataLock.unlock();
                        }
                    }

                } catch (IOException e) {
                    BluetoothLogger.errorWithException("BluetoothCommManager_noAck", "close() of connect socket failed", e);
                }
            }
        }

    // fields of a received frame, in order
    private enum FrameParseState {
        STX,
        FRAMETYPE,
        /**
         * Frame number and frame length are two bytes each, with the high byte first.
         */
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }
	
	public static final int ERR_UNKNOWN = -1;

	private BluetoothSocket mmSocket;

	public static final int ERR_CONNECT = -4;
  private Object timerSyncLock = new Object();
	private Object discoveryLock = new Object();
	
	private class UnpackThread extends Thread {
		public void run(){
			// Handler() binds to the current thread's looper, so prepare() must come first; loop()
			// then blocks, serving unpackHandler until the looper quits.
			Looper.prepare();
			unpackHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					BluetoothLogger.debug(TAG, "UnpackDataThread handleMessage data len=:" + msg.arg1);
					switch(msg.what)
					{
					// The received bytes come in msg.obj as a byte array.
					case 2:
						byte[] data = (byte[])msg.obj;
						BluetoothLogger.debug(TAG, "data len="+ data.length);
						try
						{
							unpackBluetoothFrame(data, data.length);
						}
						catch(FrameException e)
						{
							BluetoothLogger.error(TAG, e.toString());
							
							// A malformed frame is reported to the callback handler with arg1 set
							// to 7.
							if (callbackHandler != null)
							{
    	       	        		Message callbackMsg = callbackHandler.obtainMessage();    	       	        		
    	       	        		callbackMsg.arg1 = 7; 
    	       	        		callbackMsg.obj = null;
    	       	        		callbackMsg.sendToTarget();
							}
						}
						break;
					}
				}
			};
			Looper.loop();
		}
	}
}
