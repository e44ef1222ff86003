package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * Bluetooth classic link manager on CommunicationManagerBase. It covers device discovery with
 * de-duplicated results, waiting for the adapter to turn on, and disconnect detection for the
 * connected device.
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

    /**
     * Type of passkeyCallback; it gets a single int state.
     */
    public static interface StatusListener {
        public void onStateChanged(int state);
    }
    
    /**
     * Discovery progress held in searchState. It is set to START by ACTION_DISCOVERY_STARTED and
     * back to NOTSTART on ACTION_DISCOVERY_FINISHED.
     */
    private enum ConnectState {
        NOTSTART,
        START,
        FINISHED;
    };
    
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
    
    private static final String TAG = "BluetoothCommManager";
    
    private static String VERSION = "1.5.25.0402";
    
    private boolean abroadVersion = false;
    
    private static BluetoothCommManager instance;
    
    private BluetoothAdapter adapter;
    
    private static Context appContext;
    
    private Lock mainLock = null;
    
    private Lock stateLock = null;
    
    private boolean connected = false;
    
    private boolean connecting = false;
    
    private boolean connected2 = false;
    
    private boolean setupSucceeded = false;
    
    private ConditionVariable connectCondition = null;
    
    private ConditionVariable pairCondition = null;
    
    /**
     * Created once and shared across instances, since the static receiver opens it.
     */
    private static ConditionVariable aclDisconnectCondition = new ConditionVariable();

    private ConditionVariable cancelCondition = null;
    
    private int cancelCount = 0;
    
    private int cancelRetryCount = 0;
    
    private long ackTimeout = 1000;
    
    private long dataTimeout = 5000;

    // 回调函数
    private CommunicationCallBack callback = null;
    
    // SPP UUID
    private static final UUID SPP_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Same string as BluetoothDevice.ACTION_PAIRING_REQUEST, which the SDK exposes publicly only
     * from API 19. The literal also works on lower levels.
     */
    private final static String PAIRING_REQUEST_ACTION = "android.bluetooth.device.action.PAIRING_REQUEST";
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
    
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    
    /**
     * Same string as BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED; the static receiver
     * compares actions against it.
     */
    private static final String CONNECTION_STATE_ACTION = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
    private HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;

    private static boolean connectReceiverRegistered = false;
    
    private static boolean bondCompleted = false;
    
    private boolean setupFailed = false;
    
    private boolean bondedLastTime = false;
    
    private boolean lrcError = false;
    
    private boolean masterSlaveMode = false;
    
    private boolean cancelRequested = false;
    
    private static final String BLUETOOTH_SERVICE = "bluetooth";
    private static final String PARAMS_FILE_PATH = "com/landicorp/liu/comm/api/BluetoothCommParams.xml";
    
    private short rfCommMethod = -1;
    private short sleepTime = -1;
    private short needPair = -1;
    private short pairResult = -1;
   
    private SetupConnectionThread setupThread;
    private ExchangeThread connectedThread;
    private CtrlThread ctrlThread = null;    
    private static Handler eventHandler = null;
    private UnpackDataThread unpackThread = null;
    private Handler callbackHandler = null;
    
    private ConditionVariable disconnectCondition = null;
    
    private BluetoothCommParam commParam = null;    
    private int retryCount = 0;
    private int receiveCount = 0;
    private ConditionVariable closeSignal = null;
    private static final int MAX_RETRY = 3;
    private CommFrame deviceParams = null;
    private int recvFrameNum = 75536;
    private int lastRecvFrameNum = 75536;
    private String pinCode = "0000";
    private boolean connected3 = false;    
    private boolean bonding = false;
    private String macAddress = null;
    private boolean autoConnect = false;
    private int connectAttempts = 0;
    private boolean receiverReady = false;
    private static boolean closeRequested = false;
    private Timer ackTimer = null;
    private Timer connectTimer = null;
    private long lastActivityTime = 0;
    private int commMode = -1;
    public static final int STATUS_OK = 0;
    public static final int MODE_SECURE = 1;
    private boolean bondInProgress = false;
    private boolean bondComplete = false;
    private BluetoothDevice remoteDevice = null;
    /**
     * Device the static receiver compares disconnect events against; null makes every disconnect
     * event be ignored.
     */
    private static BluetoothDevice connectedDevice = null;
    private int createBondCount = 0;
    private int retryCount2 = 0;
    private boolean scanTimedOut = false;
    private Timer scanTimeoutTimer = null;    
    private Set<BluetoothDevice> bondedDevices = null;
    

    private FrameField frameState = FrameField.STX;
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
    
    private CommPacket frameParser = null;
    private byte frameLrc = 0;
    private Object bufferLock = new Object();
    private Object dataTimeoutMonitor = new Object();
    private boolean downloadIdle = true;
    private boolean breakRequested = false;
    private boolean pairing = false;
    public static final int STATE_CONNECTED2 = 2;
    
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ETB = 0x17;
    
    public static final int ERR_GENERAL = -1;
    public static final int ERR_TIMEOUT = -2;
    public static final int ERROR_CANCEL = -3;
    public static final int ERROR_ABORTED = -4;
    public static final int ERR_SEND_FAILED = -5;
    public static final int ERROR_ACK_TIMEOUT = -11;
    public static final int ERROR_DATA_TIMEOUT = -12;
    public static final int ERROR_SOCKET = -13;
    public static final int ERROR_SEND = -14;
    
    public static final int RESULT_OK = 1;
    
    public static final int CMD_CONNECT = 11;
    public static final int CMD_DISCONNECT = 12;
    
    private static boolean testMode = false;
    private static short testRfCommMethod = -1;
    private static short testNeedPair = -1;
    private static short testSleepTime = -1;
    private static boolean broadcastStopped = false;
    private static int activeTasks = 0;
    private int currentStep;
    private int lastStatus = -1;
    
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_SENDING = 3;
    private static final int STATE_RECEIVING = 4;
    private static final int STATE_CLOSING = 5;
    private static final int STATE_ERROR = 6;
    
    private CommunicationManagerBase.DeviceSearchListener searchListener = null;
    
    private Map<String, String> discoveredDevices = null;
    
    private boolean connectSucceeded = false;
    
    private ConditionVariable enableCondition = null;
    
    private Context searchContext = null;
    
    private ConnectState searchState = ConnectState.NOTSTART;
    
    public static StatusListener passkeyCallback = null;
    
    public static int passkey = 0;
    
    private static final int MSG_ADAPTER_READY = 1;
    private BluetoothAdapter defaultAdapter = null;
    private AdapterHandler adapterHandler = new AdapterHandler(Looper.getMainLooper());
    private Object adapterLock = new Object();
    private static boolean adapterReady = false;
    
    private class AdapterHandler extends Handler {
        public AdapterHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper under adapterLock. A thread that checks defaultAdapter and
            // waits on adapterLock inside the same lock cannot miss this notify. notify wakes one
            // waiter only.
            synchronized (adapterLock) {
                if (msg.what == MSG_ADAPTER_READY) {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLock.notify();
                }
            }
        }
    }
    
    /**
     * Same value as MSG_ADAPTER_READY. That is fine because each message goes to its own handler.
     */
    private static final int MSG_DISCOVERY_TIMEOUT = 1;
    private DiscoverHandler discoverHandler = new DiscoverHandler(Looper
            .getMainLooper());
    private Object discoverLock = new Object();
    
    private class DiscoverHandler extends Handler {
        @SuppressLint("HandlerLeak")
        public DiscoverHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            synchronized (discoverLock) {
                // Acts only while a search listener is set; a timeout arriving with no listener is
                // dropped.
                if (msg.what == MSG_DISCOVERY_TIMEOUT
                        && searchListener != null) {
                    BluetoothLogger
                    .warn(TAG, "complete search because stopDiscovery or timeout");
            
                    // masterSlaveMode also marks that discoverComplete was already sent. This
                    // timeout path and ACTION_DISCOVERY_FINISHED both check it and set it to true,
                    // so the listener hears completion once. It must be false again before the
                    // next search, or completion is never reported.
                    if (!masterSlaveMode) {
                        searchListener.discoverComplete();
                        masterSlaveMode = true;
                    }
                }
            }
        }
    }

    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Found events count only after ACTION_DISCOVERY_STARTED has set searchState to START.
            // Results arriving before that are dropped.
            if ((searchState == ConnectState.START)
                    && BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothLogger.warn(TAG,"find Device:" + device.getName() + ",address:"
                        + device.getAddress());
                // BluetoothDevice.getType exists from API 18. Older platforms skip the type filter
                // and report every device.
                if (Build.VERSION.SDK_INT >= 18) {

                    BluetoothLogger.warn(TAG," api level>=18,level=:" + android.os.Build.VERSION.SDK_INT);
                    int deviceType=device.getType();
                    BluetoothLogger.warn(TAG," device type:" + deviceType);
                    // 未知、传统及双模设备直接上报；仅LE设备只在测试模式下上报
                    if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC
                            || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL
                            || deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                        // Duplicates are found by address among the map values. discoveredDevices
                        // must be non-null before discovery starts, or this throws. A device is
                        // recorded only when a listener is set, so with no listener nothing is
                        // marked as seen.
                        if (!discoveredDevices.containsValue(device
                                .getAddress()))
                        {
                            if (searchListener != null) {
                                DeviceInfo devInfo = new DeviceInfo();
                                devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);

                                devInfo.setName(device.getName());
                                devInfo.setIdentifier(device.getAddress());

                                // Without a bonded set the paired status is left unset on the
                                // DeviceInfo.
                                if((null != bondedDevices))
                                {
                                    if(bondedDevices.contains(device))
                                    {
                                        devInfo.setBtPairedStatus(true);
                                        BluetoothLogger.debug(TAG,"this device paired");
                                    }
                                    else
                                    {
                                        devInfo.setBtPairedStatus(false);
                                        BluetoothLogger.debug(TAG,"this device not paired");
                                    }
                                }
                                else
                                {
                                    BluetoothLogger.debug(TAG,"bondedDevices=null");
                                }
                                
                               searchListener.discoverOneDevice(devInfo);                                
                               discoveredDevices.put(device.getName(),device.getAddress());
                            }
                        }
                        else
                        {
                            BluetoothLogger.error(TAG,"Repeat find Device:" + device.getName());
                        }
                    }else{
                        BluetoothLogger.warn(TAG,"isTestMode=" + testMode);
                        // LE-only devices are reported only in test mode, with "-LE-4.0" appended,
                        // and the suffixed name becomes the map key. A null name turns into
                        // "null-LE-4.0" through string concatenation.
                        if (testMode) {
                            String deviceName = "";
                            deviceName += device.getName();                            
                            deviceName += "-LE-4.0";
                            
                            BluetoothLogger.warn(TAG,"find Device:" + deviceName + ",address:"
                                    + device.getAddress());
                            
                            if (!discoveredDevices.containsValue(device
                                    .getAddress())) {
                                if (searchListener != null) {
                                    DeviceInfo devInfo = new DeviceInfo();
                                    devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);

                                    devInfo.setName(deviceName);
                                    devInfo.setIdentifier(device.getAddress());
                                    
                                    if((null != bondedDevices))
                                    {
                                        if(bondedDevices.contains(device))
                                        {
                                            devInfo.setBtPairedStatus(true);
                                            BluetoothLogger.debug(TAG,"this device paired");
                                        }
                                        else
                                        {
                                            devInfo.setBtPairedStatus(false);
                                            BluetoothLogger.debug(TAG,"this device not paired");
                                        }
                                    }
                                    else
                                    {
                                        BluetoothLogger.debug(TAG,"bondedDevices=null");
                                    }
                                     
                                    searchListener.discoverOneDevice(devInfo);
                                   
                                    discoveredDevices.put(deviceName,device.getAddress());
                                }
                            } else {
                                BluetoothLogger.error(TAG,"Repeat find Device:" + deviceName);
                            }

                        }
                    }
                } else {
                    BluetoothLogger.warn(TAG," api level<18,level=:" + android.os.Build.VERSION.SDK_INT);
                    if (!discoveredDevices.containsValue(device
                            .getAddress())) {
                        if (searchListener != null) {
                            DeviceInfo devInfo = new DeviceInfo();
                            devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);

                            devInfo.setName(device.getName());
                            devInfo.setIdentifier(device.getAddress());
                            
                            if((null != bondedDevices))
                            {
                                if(bondedDevices.contains(device))
                                {
                                    devInfo.setBtPairedStatus(true);
                                    BluetoothLogger.debug(TAG,"this device paired");
                                }
                                else
                                {
                                    devInfo.setBtPairedStatus(false);
                                    BluetoothLogger.debug(TAG,"this device not paired");
                                }
                            }
                            else
                            {
                                BluetoothLogger.debug(TAG,"bondedDevices=null");
                            }
                            
                            
                            searchListener.discoverOneDevice(devInfo);
                           
                            discoveredDevices.put(device.getName(),device.getAddress());
                        }
                    } else {
                        BluetoothLogger.error(TAG,"Repeat find Device:" + device.getName());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
                    .equals(action)) {
                BluetoothLogger.error(TAG,"start search!");
                searchState = ConnectState.START;
            } else if ((searchState == ConnectState.START)
                    && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                BluetoothLogger.error(TAG,"BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
                // Back to NOTSTART, so late found events from this discovery are ignored and a
                // second FINISHED does nothing.
                searchState = ConnectState.NOTSTART;
                if (searchListener != null && !masterSlaveMode) {
                    BluetoothLogger.error(TAG,"complete search!");
                    searchListener.discoverComplete();
                    masterSlaveMode = true;
                }
                // 释放资源
                if (searchContext == null) {
                    BluetoothLogger
                            .error(TAG,"BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
                } else {
                    // The receiver unregisters itself when discovery ends. If it is already
                    // unregistered, the IllegalArgumentException is only logged and the search
                    // still completes.
                    try {
                        searchContext.unregisterReceiver(searchReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLogger.warn(TAG,"Receiver not registered--6--");
                    } catch (Exception e) {
                        BluetoothLogger.warn(TAG,"--unknown Exception catched--8--");
                    }
                }
            }
        }
    };
    
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int stateExtra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (stateExtra) {
                    case BluetoothAdapter.STATE_OFF:
                        BluetoothLogger.error(TAG, "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BluetoothLogger.error(TAG, "STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        BluetoothLogger.error(TAG, "STATE_ON");
                        // enableCondition must exist before the adapter reaches STATE_ON, or this
                        // throws. Only STATE_ON releases the waiter; the other states are just
                        // logged, so a failed enable never opens it.
                        connectSucceeded = true;
                        enableCondition.open();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BluetoothLogger.error(TAG, "STATE_TURNING_OFF");
                        break;
                    default:
                        break;
                }
            }
        }
    };
    
    /**
     * Static receiver, so it reaches only static state. connectedDevice, eventHandler,
     * closeRequested and aclDisconnectCondition must stay static for it to compile.
     */
    private static BroadcastReceiver aclDisconnectReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            BluetoothLogger.error(TAG,"receive disconnect state change broadcast:" + intent.getAction());
            
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Events without a device extra cannot be matched to the link and are ignored.
            if (device == null)
            {
                BluetoothLogger.warn(TAG,"device is null");                  
                return;   
            }
            
            BluetoothLogger.error(TAG,"BluetoothDevice=" + device);                
                
            BluetoothLogger.error(TAG,"btDeviceCmp=" + connectedDevice);
            // A null connectedDevice means the user closed the link, so disconnect events are
            // ignored. Events for any other device are ignored too, so only the current link can
            // post the disconnect message.
            if(connectedDevice==null)
            {                    
                BluetoothLogger.error(TAG,"btDeviceCmp==null,user close, so exit");
                return;                    
            }
            else if (connectedDevice.equals(device)) {
                BluetoothLogger.warn(TAG,"BluetoothDevice equal last,coutinue...");
            } else {
                BluetoothLogger.error(TAG,"BluetoothDevice is not equal last,exit");
                return;
            }
                
            if (intent.getAction().equals(CONNECTION_STATE_ACTION)) {
                final int stateExtra = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_CONNECTION_STATE,
                        BluetoothAdapter.ERROR);
                
                BluetoothLogger.warn(TAG,"ACTION_CONNECTION_STATE_CHANGED state =" + stateExtra);
                // Only STATE_DISCONNECTED posts to eventHandler; the other connection states are
                // only logged.
                switch (stateExtra) {
                case BluetoothAdapter.STATE_DISCONNECTED:
                    BluetoothLogger.error(TAG,"disconnect state change--STATE_DISCONNECTED");
                    if (eventHandler != null) {
                        Message msg = eventHandler.obtainMessage();
                        msg.arg1 = 20;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                    
                    break;
                case BluetoothAdapter.STATE_CONNECTING:
                    BluetoothLogger.error(TAG,"STATE_CONNECTING");
                    break;
                case BluetoothAdapter.STATE_CONNECTED:
                    BluetoothLogger.error(TAG,"STATE_CONNECTED");
                    break;
                case BluetoothAdapter.STATE_DISCONNECTING:
                    BluetoothLogger.error(TAG,"STATE_DISCONNECTING");
                    break;

                }
            }
            
           // One dropped link can arrive both as ACL_DISCONNECTED and as CONNECTION_STATE_CHANGED
           // with STATE_DISCONNECTED. So eventHandler may get the same message twice for a single
           // disconnect and has to tolerate that.
           if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothLogger.warn(TAG,"receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
            
                    
                    if (eventHandler != null) {
                        Message msg = eventHandler.obtainMessage();
                        msg.arg1 = 20;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
               
               // Opened only while a close is in progress, so the closing side stops waiting once
               // the link is really down. ConditionVariable.open stays latched until close() is
               // called, so a later block() returns at once unless the condition is closed first.
               if (closeRequested && aclDisconnectCondition != null) {
                   BluetoothLogger.warn(TAG,"ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
                   aclDisconnectCondition.open();
               }
           }
                
        }

    };

   
}
