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

    private boolean connected = false;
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
     * Static so the static disconnectReceiver can post disconnect events to it.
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

    private static boolean closeDeviceRequested = false;

    private Timer ackTimer = null;

    private long lastSendTime = 0L;

    private int commMode = -1;

    private final int STATE_IDLE = 0;

    private final int STATE_ACTIVE = 1;

    private boolean sending = false;

    private boolean bondRequested = false;

    private BluetoothDevice remoteDevice = null;

    /**
     * Static reference the static disconnectReceiver compares against, so broadcasts for other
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

    private int frameLength;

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

    private SearchState searchState = SearchState.NOTSTART;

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
    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (searchState == SearchState.START && "android.bluetooth.device.action.FOUND".equals(action)) {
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
                searchState = SearchState.START;
            } else if (searchState == SearchState.START && "android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                BluetoothLogger.error(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
                searchState = SearchState.NOTSTART;
                if (searchListener != null && !searchCompleteNotified) {
                    BluetoothLogger.error(TAG, "complete search!");
                    searchListener.discoverComplete();
                    searchCompleteNotified = true;
                }
                if (searchContext == null) {
                    BluetoothLogger.error(TAG, "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
                } else {
                    try {
                        searchContext.unregisterReceiver(searchReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLogger.warn(TAG, "Receiver not registered--6--");
                    } catch (Exception e) {
                        BluetoothLogger.warn(TAG, "--unknown Exception catched--8--");
                    }
                }
            }
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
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
                        // Only STATE_ON releases the waiter. A ConditionVariable stays open until
                        // closed, so a waiter must close it before requesting the adapter on, or
                        // it returns at once.
                        bluetoothOnCondition.open();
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
    private static BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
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
                // The condition is opened only while a device close is in progress, so the close
                // can block until the ACL link has actually dropped.
                if (closeDeviceRequested && aclDisconnectCondition != null) {
                    BluetoothLogger.warn(TAG, "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
                    aclDisconnectCondition.open();
                }
            }
        }
    };
}
