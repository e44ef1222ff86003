package com.landicorp.bluetooth.comm.api;

import com.landicorp.bluetooth.ErrorInfo;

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
import android.util.Log;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import android.content.IntentFilter;
import com.landicorp.util.LogPrefix;
import com.landicorp.liu.comm.api.ParamLoader;
import java.util.HashMap;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.File;
import com.landicorp.robert.comm.adapter.CommParameter;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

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

        void onStatus(int status);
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

  private class WaitAckTimeoutTask extends TimerTask {
    @Override
    public void run() {
      // This runs on the timer thread. Holding mainLock makes the step check and the event post
      // one step relative to other holders of the lock. The event with arg1 = 5 is sent only in
      // steps 3, 5 and 6 and only when eventHandler is set.
      mainLock.lock();
      BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + getCurrentStep());
      if ((getCurrentStep() == 3 || getCurrentStep() == 5 || getCurrentStep() == 6) && eventHandler != null) {
        BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
        Message message = eventHandler.obtainMessage();
        message.arg1 = 5;
        message.obj = null;
        message.sendToTarget();
      }
      mainLock.unlock();
    }

        /**
         * Runs on the Timer thread. The event is posted only if the step is still 3, 5 or 6 when the
         * timer fires, so a step change before expiry suppresses it.
         */
        public void checkAckTimeout() {
            BluetoothCommManager.this.mainLock.lock();
            BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + BluetoothCommManager.this.getCurrentStep());
            if ((BluetoothCommManager.this.getCurrentStep() == 3) || (BluetoothCommManager.this.getCurrentStep() == 5) || (BluetoothCommManager.this.getCurrentStep() == 6)) {
                if (BluetoothCommManager.eventHandler != null) {
                    BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
                    Message msg = BluetoothCommManager.eventHandler.obtainMessage();
                    msg.arg1 = 5;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }
            BluetoothCommManager.this.mainLock.unlock();
        }
  }


  /**
   * These are static, so all instances share them. -1 means no frame has been numbered yet.
   */
  private static short sendFrameNumber = -1; //发送帧号，-1为初始值
  private static short receiveFrameNumber = -1; //接收帧号，-1为初始值
  private static short ackFrameNumber = -1; //ACK帧号，-1为初始值

  @SuppressLint("DefaultLocale")
  private BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
    @SuppressLint("DefaultLocale")
    @Override
    public void onReceive(Context context, Intent intent) {

      BluetoothLogger.error("BluetoothCommManager","receive PairingRequest Broadcast:"+intent.getAction());

      BluetoothDevice device =
          intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      int pairType;

      if(device==null){
        BluetoothLogger.warn("BluetoothCommManager", "device is null");
        return;
      }
      BluetoothLogger.error("BluetoothCommManager", "BluetoothDevice=" + device);
      BluetoothLogger.error("BluetoothCommManager", "btDeviceCmp=" + connectedDevice);
      // The receiver acts only while a connect target is set and only for broadcasts about that
      // exact device. This check runs before the action is examined, so it applies to both pairing
      // requests and bond-state changes.
      if(BluetoothCommManager.connectedDevice==null)
      {
        BluetoothLogger.error("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
        return;
      }else if(!connectedDevice.equals(device)){
        BluetoothLogger.error("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
        return;
      }else{
        BluetoothLogger.warn("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
      }

      if (intent.getAction().equals(
          "android.bluetooth.device.action.PAIRING_REQUEST")) {

        BluetoothLogger.warn("BluetoothCommManager", "PairingRequest");
        // Once any pairing request arrives, a later BOND_NONE releases pairCondition instead of
        // calling createBond again.
        pairing = true;

        pairType =
            intent.getIntExtra(
                "android.bluetooth.device.extra.PAIRING_VARIANT",
                Integer.MIN_VALUE);
        BluetoothLogger.warn("BluetoothCommManager", "Pair type=" + pairType);

        // Types 2 and 4 carry a numeric key. EXTRA_PASSKEY is read first and PAIRING_KEY is the
        // fallback. Integer.MIN_VALUE marks "absent", and in that case the callback is not
        // invoked.
        if(pairType==2||pairType==4)
        {
          int passkey =
              intent.getIntExtra(
                  "android.bluetooth.device.extra.PASSKEY",
                  Integer.MIN_VALUE);
          if(passkey==Integer.MIN_VALUE){
            BluetoothLogger.warn("BluetoothCommManager", "android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
            passkey =
                intent.getIntExtra(
                    "android.bluetooth.device.extra.PAIRING_KEY",
                    Integer.MIN_VALUE);
            if(passkey==Integer.MIN_VALUE){
              BluetoothLogger.warn("BluetoothCommManager", "android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
            }
            else{
              // The key is zero-padded to six digits for the log only, e.g. 1234 logs as "001234".
              // The callback still receives the int.
              String strPasskey = String.format("%06d", passkey);
              BluetoothLogger.warn("BluetoothCommManager", "strPasskey="+strPasskey);
              if(passkeyCallback!=null) {
                BluetoothCommManager.passkey=passkey;
                // The callback runs on its own thread so onReceive is not held up by listener
                // code. The key is stored in the static field before start(), and the thread reads
                // it from there.
                new Thread(){
                  public void run(){
                    passkeyCallback.onStateChanged(BluetoothCommManager.passkey);
                  }
                }.start();
              }else{
                BluetoothLogger.warn("BluetoothCommManager", "passkeyCb=null");
              }
            }
          }
          else{
            String strPasskey = String.format("%06d", passkey);
            BluetoothLogger.warn("BluetoothCommManager", "strPasskey="+strPasskey);
            if(passkeyCallback!=null) {
              BluetoothCommManager.passkey=passkey;
              new Thread(){
                public void run(){
                  passkeyCallback.onStateChanged(BluetoothCommManager.passkey);
                }
              }.start();
            }else{
              BluetoothLogger.warn("BluetoothCommManager", "passkeyCb=null");
            }
          }
        }

        // Every reflective reply below and the name substring share one catch. Any failure is
        // logged, and the pairing flag set above stays true.
        try {
          // connected3, set by openDeviceWithSetpin and cleared by the plain opens, answers the
          // request with the user-set pinCode. Otherwise bonding answers
          // with the name-derived PIN, and with neither flag set the request is left unanswered.
          // Types 2 and 3 are confirmed without any key, and type 4 gets no reply.
          if(connected3==true)
          {
            String needSetpin = pinCode;
            BluetoothLogger.warn("BluetoothCommManager", "needSetpin=true--user ready setpin");
            if(pairType==0){
              boolean success =
                  BluetoothReflector.setPinCode(device.getClass(), device, needSetpin);
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setPin fail");
              }
            }
            else if(pairType==1){
              boolean success =
                  BluetoothReflector.setPasskey(device.getClass(), device, needSetpin);
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setPasskey fail");
              }
            }
            else if(pairType==2){
              boolean success =
                  BluetoothReflector.confirmPairing(device.getClass(), device, true);//一键配对
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setPairingConfirmation fail");
              }
            }
            else if(pairType==3){
              boolean success =
                  BluetoothReflector.confirmPairing(device.getClass(), device, true);//一键配对
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setPairingConfirmation fail");
              }
            }
            else if(pairType==4){
              // 该类型无需回应
            }
            else if(pairType==5){
              //需要setRemoteOutOfBandData
              boolean success =
                  BluetoothReflector.setOutOfBandData(device.getClass(), device, needSetpin);
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setRemoteOutOfBandData fail");
              }
            }
            else{
              BluetoothLogger.error("BluetoothCommManager", "Incorrect pairing type received");
            }
          }else{
            if(bonding==true)
            {
              // The PIN is the last four characters of the device name, e.g. "POS1234" gives
              // "1234". A name shorter than four characters, or a null name, throws here, and the
              // catch below turns that into the single "PAIRING failed" log.
              String needSetpin=device.getName().substring(device.getName().length()-4);
              BluetoothLogger.warn("BluetoothCommManager", "defaultNeedSetpin=true--ready setpin");
              if(pairType==0){
                boolean success =
                    BluetoothReflector.setPinCode(device.getClass(), device, needSetpin);
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setPin fail");
                }
              }
              else if(pairType==1){
                boolean success =
                    BluetoothReflector.setPasskey(device.getClass(), device, needSetpin);
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setPasskey fail");
                }
              }
              else if(pairType==2){
                boolean success =
                    BluetoothReflector.confirmPairing(device.getClass(), device, true);//一键配对
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setPairingConfirmation fail");
                }
              }
              else if(pairType==3){
                boolean success =
                    BluetoothReflector.confirmPairing(device.getClass(), device, true);
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setPairingConfirmation fail");
                }
              }
              else if(pairType==4){
                // 该类型无需回应
              }
              else if(pairType==5){
                //需要setRemoteOutOfBandData
                boolean success =
                    BluetoothReflector.setOutOfBandData(device.getClass(), device, needSetpin);
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setRemoteOutOfBandData fail");
                }
              }
              else{
                BluetoothLogger.error("BluetoothCommManager", "Incorrect pairing type received");
              }
            }
            else{
              BluetoothLogger.warn("BluetoothCommManager", "defaultNeedSetpin=false--not setpin");
            }
          }

        } catch (Exception e) {
          BluetoothLogger.warn("BluetoothCommManager", "PAIRING failed");
          e.printStackTrace();
        }

      } else if (intent.getAction().equals(
          "android.bluetooth.device.action.BOND_STATE_CHANGED")) {
        BluetoothLogger.warn("BluetoothCommManager", "ACTION_BOND_STATE_CHANGED--device.getBondState()="
            + device.getBondState());

        switch (device.getBondState()) {
          case BluetoothDevice.BOND_BONDING:
            BluetoothLogger.warn("BluetoothCommManager", "BOND_BONDING--is bonding......");
            // retryCount2 records the latest bond state reported by the broadcast, not a count.
            retryCount2=BluetoothDevice.BOND_BONDING;
            break;
          case BluetoothDevice.BOND_BONDED:
            BluetoothLogger.warn("BluetoothCommManager", "BOND_BONDED--finish bonding");
            retryCount2=BluetoothDevice.BOND_BONDED;
            // pairCondition is not created in the constructor, so every open() here is guarded
            // against null.
            if (pairCondition != null) {
              pairCondition.open();// 开启配对信号
              BluetoothLogger.warn("BluetoothCommManager", "BOND_BONDED--mSetupBondCondition.open");
            }
            break;
          case BluetoothDevice.BOND_NONE:
            BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded");
            retryCount2=BluetoothDevice.BOND_NONE;
            // On BOND_NONE, pairCondition is released at once if a break was requested. Otherwise
            // the handler waits one second, then retries createBond while no pairing request has
            // been seen. It allows six retries (createBondCount 0 to 5) and then releases the
            // waiter. The sleep blocks onReceive for that second.
            if(breakRequested==true)
            {
              //是否取消连接
              BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess="+breakRequested);
              if (pairCondition != null) {
                pairCondition.open();// 开启配对信号
                BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
              }
            }
            else{
              BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess="+breakRequested);

              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }

              BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--pairing="+
                  pairing);
              if(!pairing){
                BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--creatBondCount="+
                    createBondCount);
                if(createBondCount<6){
                  try {
                    BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--createBond again...");
                    createBondCount++;
                    boolean success =
                        BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice);
                    if (!success) {
                      BluetoothLogger.error("BluetoothCommManager",
                          "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLogger.error("BluetoothCommManager", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                  }}
                else{
                  if (pairCondition != null) {
                    pairCondition.open();// 开启配对信号
                    BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                  }
                }
              }
              else
              {
                BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--pairing, no createBond again");
                if (pairCondition != null) {
                  pairCondition.open();// 开启配对信号
                  BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                }
              }
            }
            break;
        }
      }
    }
  };

  private BluetoothCommManager(Context context){
    // The constructor is private. Instances come only from getInstance2, which keeps one per
    // process.
    Log.w("BluetoothCommManager", "BluetoothManager version=" + VERSION);
    appContext = context;
    mainLock = new ReentrantLock();
    enableCondition = new ConditionVariable();
    connectCondition = new ConditionVariable(); // 创建连接锁
    disconnectCondition = new ConditionVariable();// 断开连接标志
    cancelCondition = new ConditionVariable(); // 创建等待取消完成锁
    connectSucceeded = false;
    connected = false;
    connecting = false;
    frameState = FrameField.STX;
    receiveBuffer.clear();
    sendBuffer.clear();
    frameLrc = 0x00;

    // The parameters are loaded once per instance. A later getInstance2 call with a new context
    // does not reload them.
    commParam = new ParamLoader<BluetoothCommParam>("bluetooth")
        .load("com/landicorp/liu/comm/api/BluetoothCommParams.xml");

    BluetoothLogger.warn("BluetoothCommManager", "phone model=" + Build.MODEL
            + ",rfCommMethod=" + commParam.XCP_getRfCommMethod() + ",SleepTime="
            + commParam.XCP_getSleepTime() + ",needPair=" + commParam.XCP_getNeedPair());

    closeSignal = new ConditionVariable();
    try {
      // The seed is fixed, so every construction in every process draws the same first value.
      // nextInt() % 256 lies in -255..255 and the byte cast wraps it, e.g. 200 becomes -56. The
      // short cast then sign-extends it.
      Random rand = new Random(256);
      byte framNum = (byte) (rand.nextInt() % 256);
      BluetoothLogger.warn("BluetoothCommManager", "creator fun--framNum =" + framNum);
      FrameUtil.initialize(2048,
          (short) framNum, (short) 0, (byte) (1));
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    } else {
      // 在主线程获取BluetoothAdapter，等待其完成
      synchronized (adapterLock) {
        adapterHandler.obtainMessage(1).sendToTarget();
        try {
          adapterLock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }
  /**
   * 修改context
   * 
   * @param context
   */
  private void updateContext(Context context) {
    appContext = context;
  }

  private Context getContext() {
    return appContext;
  }

  /**
   * 获取版本
   * 
   */
  public static String getVersion() {
    return VERSION;
  }

  /**
   * 获取BluetoothManager实例
   * 
   */
  public synchronized static BluetoothCommManager getInstance2(Context context) {
    BluetoothLogger.warn("BluetoothCommManager", "getInstance(Context ctx) begin!" + "Context="
        + context);
    Log.w("BluetoothCommManager", "BluetoothManager version=" + VERSION);
    // The method is synchronized on the class, so two first calls cannot build two instances.
    if (instance == null) {
      BluetoothLogger.warn("BluetoothCommManager",
          "mBtCommManager == null, creat a new mBtCommManager!");
      instance = new BluetoothCommManager(context);
    } else if (context != instance.getContext()) // 如果不是同一个Context，则修改Context
    {
      BluetoothLogger.warn("BluetoothCommManager", "context is not equal last, refresh it!");
      BluetoothLogger.warn("BluetoothCommManager", "getInstance()--ConnectStateReceiverRegistered="
          + connectReceiverRegistered);
      // aclDisconnectReceiver must be unregistered from the context it was registered on. It is
      // therefore removed before appContext is replaced, and the flag is cleared only when that
      // succeeds.
      if (connectReceiverRegistered && aclDisconnectReceiver != null) {
        BluetoothLogger.warn("BluetoothCommManager", "unregister bluetoothConnectStateRequest Receiver");
        try {
          appContext.unregisterReceiver(aclDisconnectReceiver);
          connectReceiverRegistered = false;
        } catch (IllegalArgumentException e) {
          BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--1--");
        } catch (Exception ecp) {
          BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--1--");
        }
      }
      // Only the context is swapped here. The existing instance keeps its locks, frame state and
      // loaded parameters.
      instance.updateContext(context);
    }
    return instance;
  }

  /**
   * 获取BluetoothManager实例
   * 
   */
  public static BluetoothCommManager peekInstance() {
    BluetoothLogger.warn("BluetoothCommManager", "getInstance() begin!");
    Log.w("BluetoothCommManager", "BluetoothManager version=" + VERSION);
    if (instance == null) {
      return null;
    }else{
      return instance;
    }
  }

  public static short getSendFrameNumber() {
    return sendFrameNumber;
  }

  public static short getReceiveFrameNumber() {
    return receiveFrameNumber;
  }

  public static short getAckFrameNumber() {
    return ackFrameNumber;
  }

  public static void setDeviceState(int device_status) {
    activeTasks = device_status;
  }

  public static int getDeviceState() {
    return activeTasks;
  }

  public static final int DEVICE_STATUS_0 = 0;
  public static final int DEVICE_STATUS_1 = 1;
  public static final int DEVICE_STATUS_2 = 2;
  public static final int DEVICE_STATUS_3 = 3;
  public static final int DEVICE_STATUS_4 = 4;
  public static final int DEVICE_STATUS_5 = 5;
  public static final int DEVICE_STATUS_6 = 6;
  public static final int DEVICE_STATUS_7 = 7;


  public static final int CHANNEL_COUNT = 8;
  public static final int DEVICE_STATUS_9 = 9;

  public static final int CMD_DOWNLOAD_START = 50;
  public static final int CMD_DOWNLOAD_DATA = 51;

  public static final int ERROR_INVALID_ADDRESS = -1;
  public final static int ERROR_CODE_MINUS_2 = -2;
  public final static int ERROR_CODE_MINUS_3 = -3;
  public final static int ERROR_CODE_MINUS_4 = -4;
  public final static int ERROR_CODE_MINUS_5 = -5;
  public final static int ERROR_CODE_MINUS_6 = -6;
  public final static int ERROR_CODE_MINUS_7 = -7;
  public final static int ERROR_CODE_MINUS_8 = -8;
  public final static int ERROR_CODE_MINUS_9 = -9;
  public final static int ERROR_CODE_MINUS_10 = -10;
  public final static int ERROR_CODE_MINUS_11 = -11;
  public final static int ERROR_CODE_MINUS_12 = -12;
  public final static int ERROR_CODE_MINUS_13 = -13;
  public final static int ERROR_CODE_MINUS_14 = -14;
  public final static int ERROR_CODE_MINUS_15 = -15;
  public final static int ERROR_CODE_MINUS_16 = -16;
  public final static int ERROR_CODE_MINUS_17 = -17;
  public final static int ERROR_CODE_MINUS_18 = -18;
  public static final int ERROR_CODE_MINUS_100 = -100;


  private final int LARGE_BUFFER_SIZE = 4096;
  private final int SMALL_BUFFER_SIZE = 1024;
  private final int DOWNLOAD_MODE_0 = 0;
  private final int DOWNLOAD_MODE_1 = 1;
  private int downloadMode = DOWNLOAD_MODE_0;
  private List<Byte> downloadBuffer = new ArrayList<>();
  private ConditionVariable downloadCondition = null;
  private byte[] receiveBuffer2 = new byte[512];
  private int downloadOffset = 0;

  private boolean downloading = false;
  private boolean downloadAborted = false;
  private DownloadCallback downloadCallback = null;
  private DownloadCallback pendingCallback = null;
  private int totalFrameCount = 0;
  private int downloadTotal = 0;
  private boolean downloadStarted = false;
  private int currentFrame = 0;
  private int downloadReceived = 0;

  private boolean downloadCancelled = false;
  private boolean clearDeviceBuffer = false;
  private byte[] endFrame = new byte[]{0x60, 0x55, 0x55, 0x55, 0x55};
  private DownloadState downloadState = DownloadState.DOWNLOAD_START;
  private short downloadFrameNumber = 0;
  private int downloadTimeoutCount = 0;

  private CalibrateParamCallback calibrateCallback = null;
  private String calibrateData = null;
  private double calibrateProgress = 0.0;
  private double calibrateTotal = 0.0;
  private BluetoothCommParam currentCommParam = null;
  private boolean calibrateFlag = false;
  private boolean calibrateDone = false;

  private enum DownloadState {
    DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
  }

  private static int[] crcTable;
  private static int[] crcTableReverse;
    public static final int ERROR_CANCELING = -3;

    /**
     * Messages sent to this handler are processed on the main thread.
     */
    private DiscoverHandler mHandler = new DiscoverHandler(Looper.getMainLooper());

    public static final int DOWNLOAD_PARAMETER_INSECURE = 8;

    // Parser positions within a received frame
    private enum FrameParseState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    /**
     * This runs stopDiscovery2 on the Timer thread once the scan timeout expires.
     */
    private class ScanTimeoutTask extends TimerTask {
        public void run() {
            BluetoothLogger.error(TAG_NAME, "ScanTimeoutTask--run()");
            stopDiscovery2();
        }

		/**
		 * Stops discovery when the scan time limit passes.
		 */
		public void handleTimeout() {
			BluetoothLogger.error("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery2();
		}
    }// class ScanTimeoutTask

    private static final String TAG_NAME = "BluetoothCommManager";

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestBluetoothParameter(boolean isTestMode, short value) {
        BluetoothLogger.debug(TAG_NAME, "setTestBluetoothParameter:testMode="
                + isTestMode + ",para=" + value);
        testMode = isTestMode;

        // Only a true flag reaches the switch. Values 0, 13 and anything outside 1 to 12 turn test
        // mode back off, and the earlier pair, method and sleep settings stay as they were.
        if (testMode) {
            switch (value) {
                case 0: {
                    testMode = false;
                    break;
                }
                // Cases 1 to 12 combine three settings. Odd values sleep 3000 ms and even values
                // 1000 ms. RfComm method is 3 for values 1 to 4, 1 for 5 to 8 and 2 for 9 to 12.
                // needPair is 1 for 3, 4, 7, 8, 11 and 12, and 0 otherwise.
                case 1: {
                    testNeedPair = 0;
                    testRfCommMethod = 3;
                    testSleepTime = 3000;
                    break;
                }
                case 2: {
                    testNeedPair = 0;
                    testRfCommMethod = 3;
                    testSleepTime = 1000;
                    break;
                }
                case 3: {
                    testNeedPair = 1;
                    testRfCommMethod = 3;
                    testSleepTime = 3000;
                    break;
                }
                case 4: {
                    testNeedPair = 1;
                    testRfCommMethod = 3;
                    testSleepTime = 1000;
                    break;
                }
                case 5: {
                    testNeedPair = 0;
                    testRfCommMethod = 1;
                    testSleepTime = 3000;
                    break;
                }
                case 6: {
                    testNeedPair = 0;
                    testRfCommMethod = 1;
                    testSleepTime = 1000;
                    break;
                }
                case 7: {
                    testNeedPair = 1;
                    testRfCommMethod = 1;
                    testSleepTime = 3000;
                    break;
                }
                case 8: {
                    testNeedPair = 1;
                    testRfCommMethod = 1;
                    testSleepTime = 1000;
                    break;
                }
                case 9: {
                    testNeedPair = 0;
                    testRfCommMethod = 2;
                    testSleepTime = 3000;
                    break;
                }
                case 10: {
                    testNeedPair = 0;
                    testRfCommMethod = 2;
                    testSleepTime = 1000;
                    break;
                }
                case 11: {
                    testNeedPair = 1;
                    testRfCommMethod = 2;
                    testSleepTime = 3000;
                    break;
                }
                case 12: {
                    testNeedPair = 1;
                    testRfCommMethod = 2;
                    testSleepTime = 1000;
                    break;
                }
                // Value 13 also sets broadcastStopped. Nothing here clears it again.
                case 13: {
                    testMode = false;
                    broadcastStopped = true;
                    BluetoothLogger.debug(TAG_NAME, "setTestBluetoothParameter--user set no delay");
                    break;
                }
                default: {
                    testMode = false;
                }
            }

            // This logs whenever the flag was passed as true, even if the switch has just turned
            // test mode off.
            BluetoothLogger.debug(TAG_NAME, "user set btParameter:needPair="
                    + testNeedPair + ",RfCommMethodNum=" + testRfCommMethod
                    + ",SleepTime=" + testSleepTime);
        }
    }

    /**
     * The flag is stored in adapterReady, which is shared by all instances.
     */
    public static void setCloseNoWaitAclDisconnect(boolean test) {
        BluetoothLogger.debug(TAG_NAME,
                "setCloseNoWaitAclDisconnectBroadcast--enable=" + test);
        adapterReady = test;
    }

    public static void setPasskeyCallback(StatusListener callback) {
        BluetoothLogger.debug(TAG_NAME, "setPasskeyCallback--CallBack=" + callback);
        passkeyCallback = callback;
    }

    private int getCurrentStep() {
        return currentStep;
    }

    private void setCurrentStep(int step) {
        this.currentStep = step;
    }

    @Override
    public synchronized ArrayList<DeviceInfo> getBondedDevices() {
        BluetoothLogger.debug(TAG_NAME, "getBondedDevices() begin!");

        if (appContext == null) {
            BluetoothLogger.debug(TAG_NAME, "ctx==null");
            return null;
        }
        if (!defaultAdapter.isEnabled()) {
            BluetoothLogger.error(TAG_NAME, "Bluetooth is not open,opening now!");

            // The state receiver runs on its own looper, so its broadcast can still arrive while
            // this thread is parked on enableCondition. If it were delivered on the calling
            // thread, that thread could not handle it until the 10 s wait ran out.
            HandlerThread handlerThread = new HandlerThread(
                    "getBondedDevices-BluetoothOPThread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            Handler handler = new Handler(looper);

            try {
                // The 200 ms pause runs after the helper thread starts. An interruption is printed
                // and the method carries on.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The receiver is registered before enable(), so an early state-change broadcast is
            // not missed.
            try {
                appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error(TAG_NAME, "getBondedDevices-IllegalStateException--4-1-");
                handlerThread.quit();
                return null;
            } catch (Exception e) {
                BluetoothLogger.error(TAG_NAME, "registerReceiver-unknow Exception catched--1--");
                handlerThread.quit();
                return null;
            }

            // If enable() is refused, the receiver and the helper thread are both released before
            // returning null.
            if (!defaultAdapter.enable()) {
                BluetoothLogger.error(TAG_NAME, "Bluetooth is opening failed !");
                try {
                    appContext.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.debug(TAG_NAME, "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLogger.debug(TAG_NAME, "--unknown Exception catched--3--");
                }

                handlerThread.quit();
                return null;
            }
            // wait for the adapter state broadcast
            enableCondition.block(10000);
            enableCondition.close();

            handlerThread.quit();

            try {
                appContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLogger.debug(TAG_NAME, "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLogger.debug(TAG_NAME, "--unknown Exception catched--4--");
            }

            // A null result means no context, Bluetooth could not be turned on, or the system
            // returned no set. An empty list means Bluetooth is on but nothing is bonded.
            if (!connectSucceeded) {
                return null;
            }
        }

        ArrayList<DeviceInfo> pairedDevices = new ArrayList<DeviceInfo>();

        Set<BluetoothDevice> tmpBondedDevices = defaultAdapter.getBondedDevices();

        // A null set is treated as failure and returns null, unlike an empty set.
        if (null == tmpBondedDevices) {
            BluetoothLogger.debug(TAG_NAME,
                    "system method getBondedDevices() return is null");
            return null;
        }

        for (BluetoothDevice device : tmpBondedDevices) {
            BluetoothLogger.debug(TAG_NAME, "bondedDevice:name=" + device.getName()
                    + ",address=" + device.getAddress());
            // Every bonded device is reported as paired on the Bluetooth channel.
            DeviceInfo devInfo = new DeviceInfo();
            devInfo.setName(device.getName());
            devInfo.setIdentifier(device.getAddress());
            devInfo.setBtPairedStatus(true);
            devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);// Spp
            pairedDevices.add(devInfo);
        }

        return pairedDevices;
    }

    /**
     * Return codes: -4 null context or listener, -1 no adapter, -2 Bluetooth could not be turned
     * on or did not come on in time, -3 receiver registration or startDiscovery failed, 0
     * discovery requested.
     */
    public synchronized int startDiscovery2(
            DeviceSearchListener dsl, long timeoutInMs, Context ctx) {
        Log.d(TAG_NAME, LogPrefix.prefix() + "begin");

        if (ctx == null || dsl == null) {
            Log.e(TAG_NAME, "startDiscovery--ctx==null||dsl==null");
            return -4;
        }
        // A previous search left its receiver on the old context. It has to be unregistered
        // through that context before searchContext is replaced below.
        if (searchState != ConnectState.NOTSTART) {
            searchState = ConnectState.NOTSTART;
            if (searchContext == null) {
                BluetoothLogger.error(TAG_NAME,
                        "startDiscovery()-1-sSearchDeviceContext==null");
            } else {
                try {
                    searchContext.unregisterReceiver(searchReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.debug(TAG_NAME, "Receiver not registered--2--");
                    // It isn't registered
                } catch (Exception e) {
                    BluetoothLogger.debug(TAG_NAME, "--unknown Exception catched--2--");
                }
            }
        }

        searchContext = ctx;
        searchListener = dsl;

        // A new map is made for each search, so none of the previous search's devices are
        // recorded.
        discoveredDevices = new HashMap<String, String>();

        masterSlaveMode = false;// call by client
        if (defaultAdapter == null) {
            return -1;
        }

        if (!defaultAdapter.isEnabled()) {
            BluetoothLogger.error(TAG_NAME, "Bluetooth is not open,opening now!");
            HandlerThread handlerThread = new HandlerThread(
                    "BluetoothOPThread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            Handler handler = new Handler(looper);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                searchContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error(TAG_NAME, "startDiscovery-IllegalStateException--4-1-");
                handlerThread.quit();
                return -3;
            } catch (Exception e) {
                BluetoothLogger.error(TAG_NAME, "registerReceiver-unknow Exception catched--1--");
                handlerThread.quit();
                return -3;
            }

            if (!defaultAdapter.enable()) {
                BluetoothLogger.error(TAG_NAME, "Bluetooth is opening failed !");
                try {
                    searchContext.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.debug(TAG_NAME, "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLogger.debug(TAG_NAME, "--unknown Exception catched--3--");
                }

                handlerThread.quit();

                return -2;
            }
            // wait for the adapter state broadcast
            enableCondition.block(10000);
            enableCondition.close();

            handlerThread.quit();

            try {
                searchContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLogger.debug(TAG_NAME, "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLogger.debug(TAG_NAME, "--unknown Exception catched--4--");
            }

            if (!connectSucceeded) {
                return -2;
            }
        }

        bondedDevices = defaultAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            BluetoothLogger.debug(TAG_NAME, "bondedDevice:name=" + device.getName()
                    + ",address=" + device.getAddress());
        }

        // Any discovery already running is cancelled before a new one is requested.
        if (defaultAdapter.isDiscovering()) {
            BluetoothLogger.error(TAG_NAME,
                    "startDiscovery()--is discovering, cancelDisCovery");
            defaultAdapter.cancelDiscovery();
        }

        // Register the BroadcastReceiver for remote bt device
        try {
            // Unregistering first clears any earlier registration, so the receiver ends up with
            // only the three filters below.
            searchContext.unregisterReceiver(searchReceiver);
        } catch (IllegalArgumentException e) {
            BluetoothLogger.debug(TAG_NAME, "Receiver not registered--3--");
        } catch (Exception e) {
            BluetoothLogger.debug(TAG_NAME, "--unknown Exception catched--5--");
        }

        try {
            searchContext.registerReceiver(searchReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            // Register the BroadcastReceiver for BT discoverrying starts
            searchContext.registerReceiver(searchReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            // Register the BroadcastReceiver for BT discoverrying terminates
            searchContext.registerReceiver(searchReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLogger.error(TAG_NAME, "startDiscovery-IllegalStateException--4-2-");
            return -3;
        } catch (Exception e) {
            BluetoothLogger.error(TAG_NAME, "registerReceiver-unknow Exception catched--2--");
            return -3;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        BluetoothLogger.debug(TAG_NAME, "Scanning timeout=" + timeoutInMs);
        // The timeout has a floor of 2 s. For example, 500 becomes 2000 and 5000 stays 5000. Zero
        // and negative values also become 2000.
        long timeout = 2000;// at least 2 seconds
        if (timeoutInMs >= 2000) {
            timeout = timeoutInMs;
        }

        // The old timer is cancelled so its task cannot stop the search that is starting now.
        if (scanTimeoutTimer != null) {
            BluetoothLogger.debug(TAG_NAME, "cancel mScanTimeoutTimer--1");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        scanTimeoutTimer = new Timer();
        // The task runs on the Timer's own thread. Because stopDiscovery2 is synchronized, it
        // waits until this method returns.
        scanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);

        // Request discover from BluetoothAdapter
        if (!defaultAdapter.startDiscovery()) {
            BluetoothLogger.error(TAG_NAME, "mBluetoothAdapter.startDiscovery() failed");
            if (searchContext == null) {
                BluetoothLogger.error(TAG_NAME,
                        "startDiscovery()-2-sSearchDeviceContext==null");
            } else {
                try {
                    searchContext.unregisterReceiver(searchReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.debug(TAG_NAME, "Receiver not registered--4--");
                    // It isn't registered
                } catch (Exception e) {
                    BluetoothLogger.debug(TAG_NAME, "--unknown Exception catched--6--");
                }
            }

            return -3;
        }

        return 0;
    }

    /**
     * Stop bluetooth discovery
     */
    public synchronized void stopDiscovery2() {
        BluetoothLogger.debug(TAG_NAME, "stopDiscovery()--begin--");
        BluetoothLogger.debug(TAG_NAME, "sSearchState=" + searchState);
        // The adapter and receiver are touched only when a search is marked as started. Otherwise
        // the method only posts the message below.
        if (searchState != ConnectState.NOTSTART) {
            if ((defaultAdapter != null) && defaultAdapter.isDiscovering()) {
                BluetoothLogger.error(TAG_NAME,
                        "stopDiscovery()--is discovering, cancelDisCovery");
                defaultAdapter.cancelDiscovery();
            }
            searchState = ConnectState.NOTSTART;

            if (searchContext == null) {
                BluetoothLogger.error(TAG_NAME,
                        "stopDiscovery()--sSearchDeviceContext==null");
            } else {
                try {
                    searchContext.unregisterReceiver(searchReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.debug(TAG_NAME, "Receiver not registered--5--");
                    // It isn't registered
                } catch (Exception e) {
                    BluetoothLogger.debug(TAG_NAME, "--unknown Exception catched--7--");
                }
            }
        }

        // Message 1 is always posted, even when no search was running. It is handled on the main
        // thread because mHandler uses the main looper.
        mHandler.obtainMessage(1).sendToTarget();
    }
	private boolean openFlag=false;
	private int openCounter=0;
	public static final int STATE_OPENED=2;

	private enum ProcessState {
		NOTSTART,
		START,
		FINISHED
	}

	/**
	 * Opens a link to the device at the given MAC address. Returns 0 on success or when already
	 * connected, ERROR_INVALID_ADDRESS for a malformed address, -3 when the connect wait ran
	 * almost its full 60 s, and -2 for every other failure. mainLock, connectCondition,
	 * disconnectCondition, enableCondition, defaultAdapter and appContext are used without null
	 * checks, so they must be set before this call.
	 */
	public synchronized int tryOpenDevice(final String identifiers,BluetoothCommParam bluetoothParam)
	{
		mainLock.lock();
		// Both locks are held for the whole method, and every return path releases mainLock.
		if(connected)
		{
			mainLock.unlock();
			return 0;
		}
		BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
		BluetoothLogger.warn("BluetoothCommManager", "mac="+identifiers);
		BluetoothLogger.warn("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");
		masterSlaveMode=true;
		CommunicationManagerBase.stopSearchDevices();
		macAddress=identifiers;
		openFlag=false;
		connected3=false;
		retryCount=0;
		openCounter=0;
		commMode=0;
		lastStatus=-1;
		bondComplete=false;
		pairCondition=new ConditionVariable();
		createBondCount=0;
		breakRequested=false;
		bondCompleted=false;
		pairing=false;
		stateLock=new ReentrantLock();
		closeRequested=false;
		setupFailed=false;
		lrcError=false;
		cancelRequested=false;
		retryCount2=0;
		pairResult=-1;
		// Any running scan timeout timer is cancelled and cleared, so it cannot fire during this
		// open.
		scanTimedOut=true;
		if(scanTimeoutTimer!=null)
		{
			BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer=null;
		}
		// The frame state, buffers, parser and LRC are reset together under bufferLock. Threads
		// that share these fields never see a half-reset frame.
		synchronized(bufferLock)
		{
			frameState=FrameField.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frameParser=new CommPacket();
			frameLrc=0;
		}
		// The address is checked after the reset, so a rejected address still leaves the frame
		// state cleared.
		if(!BluetoothAdapter.checkBluetoothAddress(identifiers))
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--bluetooth device is not legal,"+identifiers);
			mainLock.unlock();
			return ERROR_INVALID_ADDRESS;
		}
		adapter=defaultAdapter;
		BluetoothDevice devTemp=adapter.getRemoteDevice(identifiers);
		remoteDevice=devTemp;
		connectedDevice=devTemp;
		if(!adapter.isEnabled())
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--Bluetooth is not open,opening now!");
			HandlerThread btStateReceiverThread=new HandlerThread("BluetoothOPThread");
			btStateReceiverThread.start();
			Handler btStateReceiverHandler = new Handler(btStateReceiverThread.getLooper());
			try{Thread.sleep(200);}catch(InterruptedException e){e.printStackTrace();}
			try
			{
				// The state receiver is registered before enable() so the ACTION_STATE_CHANGED
				// broadcast cannot be missed. The broadcast is handled on btStateReceiverThread,
				// not on the main looper.
				appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),null,btStateReceiverHandler);
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--IllegalStateException--1-1-");
				btStateReceiverThread.quit();
				mainLock.unlock();
				return -2;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
				btStateReceiverThread.quit();
				mainLock.unlock();
				return -2;
			}

			if(!adapter.enable())
			{
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--Bluetooth is opening failed !");
				try
				{
					appContext.unregisterReceiver(stateReceiver);
				}catch(IllegalArgumentException e)
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
				}
				catch(Exception e)
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--9--");
				}
				btStateReceiverThread.quit();
				mainLock.unlock();
				return -2;
			}
			// Waits at most 10 s for the adapter to turn on. Only connectSucceeded decides whether
			// to go on, because the wait ends the same way whether it timed out or not.
			enableCondition.block(1000*10);
			enableCondition.close();
			try
			{
				appContext.unregisterReceiver(stateReceiver);
			}catch(IllegalArgumentException e)
			{
				BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--10--");
			}
			btStateReceiverThread.quit();

			if(!connectSucceeded)
			{
				mainLock.unlock();
				return -2;
			}
		}

		if(adapter.isDiscovering())
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--is discovering, cancelDisCovery");

			adapter.cancelDiscovery();
		}
		broadcastThread=new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter pairFilterTemp=new IntentFilter();
		pairFilterTemp.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		pairFilterTemp.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest priority lets this receiver see pairing broadcasts before receivers with a
		// lower priority.
		pairFilterTemp.setPriority(Integer.MAX_VALUE);
		try
		{
			appContext.registerReceiver(pairingReceiver,pairFilterTemp,null,broadcastHandler);
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--IllegalStateException--2-1-");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}
		receiverReady=false;

		BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----ConnectStateReceiverRegistered="+connectReceiverRegistered);
		// connectReceiverRegistered is static, so the ACL receiver is registered once across
		// instances. Any earlier registration is removed first, and an IllegalArgumentException
		// there only means there was none.
		if(!connectReceiverRegistered)
		{
			try{
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered=false;
			}catch(IllegalArgumentException e)
			{
				BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--Receiver not registered--7--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--11--");
			}
			connectBroadcastThread=new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());


			IntentFilter aclDisconnectReceiverIF=new IntentFilter();
			aclDisconnectReceiverIF.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			aclDisconnectReceiverIF.setPriority(Integer.MAX_VALUE);
			try
			{
				appContext.registerReceiver(aclDisconnectReceiver,aclDisconnectReceiverIF,null,connectBroadcastHandler);
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--IllegalStateException--3-1-");
				broadcastThread.quit();
				try{
					appContext.unregisterReceiver(pairingReceiver);
				}catch(IllegalArgumentException e1)
				{
					BluetoothLogger.error("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}
				catch(Exception e1)
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try{
					appContext.unregisterReceiver(pairingReceiver);
				}catch(IllegalArgumentException e1)
				{
					BluetoothLogger.error("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}
				catch(Exception e1)
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			// This is set only after registration succeeds. The failure paths above return with it
			// still false, so the next call registers the receiver again.
			connectReceiverRegistered=true;
		}

		setTestBluetoothParameter(true,bluetoothParam.bluetoothParamNumber);


		setupSucceeded=false;
		setupThread=new SetupConnectionThread(devTemp);

		BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLogger.warn("BluetoothCommManager","phone model="+Build.MODEL);
		// needPair equal to 0 skips bonding completely and connects at once.
		if(needPair==0)
		{
			BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice--par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		}
		else if(devTemp.getBondState()==BluetoothDevice.BOND_NONE)
		{	bondedLastTime=false;
			try
			{
				// If createBond returns false, the connection is still tried without bonding.
				if(!BluetoothReflector.createBond(((Object)devTemp).getClass(), devTemp))
				{
					BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				}
				else
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----wait pair");

					// wait for the pairing receiver to report the bond result
					pairCondition.block(1000*40);
					// pairCondition is closed and set to null once the wait ends. It is created
					// anew on every call, so it is only valid during this wait.
					pairCondition.close();
					pairCondition=null;
					// block() also returns on the 40 s timeout, so the bond state is read again
					// here instead of trusting the wake-up.
					if(devTemp.getBondState()!=BluetoothDevice.BOND_BONDED)
					{
						//连接不成功，退出来
						broadcastThread.quit();
						try{appContext.unregisterReceiver(pairingReceiver);}
						catch(IllegalArgumentException e1){BluetoothLogger.error("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");}
						catch(Exception e1){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");}
						if(connectBroadcastThread!=null)
						{
							connectBroadcastThread.quit();
							connectBroadcastThread=null;
						}
						else BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
						try{appContext.unregisterReceiver(aclDisconnectReceiver);connectReceiverRegistered=false;}
						catch(IllegalArgumentException e3){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");}
						catch(Exception e3){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");}
						setCurrentStep(0);
						if(setupThread !=null)
						{
							setupThread.cancel();
							SetupConnectionThread thread_temp=setupThread;
							try{thread_temp.interrupt();}
							catch(Exception e2)
							{
								BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
							}
							setupThread=null;
						}
						try{Thread.sleep(100);} catch (InterruptedException e1) {e1.printStackTrace();}

						BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice----pair timeout or pinCode wrong");
						mainLock.unlock();
						return -2;
					}
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--Exception e--ClsUtils.createBond fail.");
				if(setupThread ==null)
				{
					BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--mSetupConnectionThread=null--1--");
					broadcastThread.quit();
					try{appContext.unregisterReceiver(pairingReceiver);}
					catch(IllegalArgumentException e1){BluetoothLogger.error("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");}
					catch(Exception e1){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");}
					if(connectBroadcastThread!=null)
					{
						connectBroadcastThread.quit();
						connectBroadcastThread=null;
					}
					else BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
					try{appContext.unregisterReceiver(aclDisconnectReceiver);connectReceiverRegistered=false;}
					catch(IllegalArgumentException e3){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");}
					catch(Exception e3){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");}
					setCurrentStep(0);
					if(setupThread !=null)
					{
						setupThread.cancel();
						SetupConnectionThread thread_temp=setupThread;
						try{
							thread_temp.interrupt();
						}
						catch(Exception e2)
						{
							BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
						}
						setupThread=null;
					}
					try{
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice----mSetupConnectionThread=null,return -2");
					mainLock.unlock();
					return -2;
				}
				setupThread.setDaemon(true);
				setupThread.start();
				setCurrentStep(1);
			}
		}
		else {
			bondedLastTime=true;


			BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		}
		long start=System.currentTimeMillis();
		// This returns early only when connectCondition is opened elsewhere. Otherwise it returns
		// after 60000 ms, and setupSucceeded then decides the outcome.
		connectCondition.block(1000*60);
		connectCondition.close();
		long timeDuration= System.currentTimeMillis()-start;
		// The pairing receiver and its thread are released on every path past this point, whether
		// the connection succeeded or failed.
		broadcastThread.quit();
		try{appContext.unregisterReceiver(pairingReceiver);}
		catch(IllegalArgumentException e1){BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");}
		catch(Exception e){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--15--");}

		if(!setupSucceeded)
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--mSetupConnectionSuccess="+setupSucceeded);
			// On failure the ACL receiver and its thread are released as well, so the next call
			// registers them again.
			if(connectBroadcastThread!=null)
			{
				connectBroadcastThread.quit();
				connectBroadcastThread=null;
			}
			else BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
			try{appContext.unregisterReceiver(aclDisconnectReceiver);connectReceiverRegistered=false;}
			catch(IllegalArgumentException e2){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");}
			catch(Exception e2){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--16--");}
			setupFailed=true;
			setCurrentStep(0);
			if(setupThread!=null)
			{
				// cancel the setup thread off this thread, waiting at most 10s
				new Thread(){
					@Override
					public void run()
					{
						setupThread.cancel();
						disconnectCondition.open();
					}
				}.start();
				disconnectCondition.block(10000);
				disconnectCondition.close();
				SetupConnectionThread thread_temp=setupThread;
				try{thread_temp.interrupt();}
				catch(Exception e1){BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);}
				setupThread=null;
			}
			try{Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed");
			mainLock.unlock();
			// The 60 s wait counts as timed out when it lasted more than 59000 ms. For example, a
			// wait that returns at 59500 ms gives -3, and one that returns at 12000 ms gives -2.
			if(timeDuration>(1000*60-1000))
				return -3;
			else return -2;
		}
		else if(breakRequested)
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
			closeInner();
			mainLock.unlock();
			return -2;
		}
		else
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--creat CtrlThread");
			// The control and unpack threads are started before connected is set to true.
			ctrlThread=new CtrlThread();
			ctrlThread.start();
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--creat UnpackDataThread");
			unpackThread=new UnpackDataThread();
			unpackThread.start();
			try{Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
			// connected becomes true only on this path. A later call then returns 0 at once
			// without touching any state.
			connected=true;
			connecting=false;
			setupThread=null;
			setCurrentStep(2);
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--connecting bluetooth success");
			mainLock.unlock();
			return 0;
		}
	}


    /**
     * Opens the link to the device at ID and blocks the caller for up to about 10 s (turning
     * Bluetooth on), 40 s (pairing) and 60 s (connection setup). Returns 0 when connected or
     * already connected, -1 for a malformed address, -3 for an unknown mode or a setup that hit
     * its 60 s limit, and -2 for every other failure.
     */
    public synchronized int tryOpenDevice2(String ID, BluetoothCommParam bluetoothParam, CommunicationCallBack cb, CommunicationMode mode) {
        // mainLock is released by hand before each return, not in a finally block, so any new
        // return path must call mainLock.unlock() first or the next open will hang on the lock.
        mainLock.lock();
        if (connected) {
            mainLock.unlock();
            return 0;
        }
        BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
        BluetoothLogger.warn("BluetoothCommManager","mac=" + ID);
        // commMode is 1 for duplex and 0 for master-slave. Any other mode returns -3 before any
        // per-attempt state is touched.
        if(mode == CommunicationMode.MODE_DUPLEX){
            commMode = 1;
            BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
        }else if(mode == CommunicationMode.MODE_MASTERSLAVE){
            commMode = 0;
            BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
        }else{
            BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode error");
            mainLock.unlock();
            return -3;
        }
        masterSlaveMode = true;
        stopSearchDevices();

        // Per-attempt state is reset before the address is checked, so even a rejected address
        // clears it.
        macAddress = ID;//remember device's address
        callback = cb;
        autoConnect = false;
        connected3 = false;
        retryCount = 0;
        connectAttempts = 0;
        lastStatus = -1;
        bondComplete = false;
        pairCondition = new ConditionVariable();
        createBondCount = 0;
        breakRequested = false;
        bondCompleted = false;
        pairing = false;

        stateLock = new ReentrantLock();
        closeRequested = false;
        cancelRequested = false;

        lrcError = false;
        setupFailed = false;
        retryCount2 = 0;
        pairResult = -1;

        scanTimedOut = true;
        if (scanTimeoutTimer != null) {
            BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        // The receive parser is reset under bufferLock so code taking the same lock never sees a
        // half-cleared frame state.
        synchronized(bufferLock){
            frameState = FrameField.STX;
            receiveBuffer.clear();
            sendBuffer.clear();
            frameParser = new CommPacket();
            frameLrc = 0;
        }

        // check if identifiers is illegal
        if (!BluetoothAdapter.checkBluetoothAddress(ID)) {
            BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice with callback--bluetooth device is not legal," + ID);
            mainLock.unlock();
            return ERROR_INVALID_ADDRESS;
        }
        adapter = defaultAdapter;
        BluetoothDevice device = adapter.getRemoteDevice(ID);
        remoteDevice = device;
        connectedDevice = device;
        // check if Bluetooth is turned on
        if (!adapter.isEnabled()) {
            BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is not open,opening now!");
            // A temporary looper thread carries the adapter state broadcasts and is quit on every
            // path out of this block.
            HandlerThread broadcastThreadTemp = new HandlerThread("BluetoothOPThread");
            broadcastThreadTemp.start();
            Handler broadcastHandlerTemp = new Handler(broadcastThreadTemp.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            // listen for adapter state changes
            try {
                // The state receiver is registered before enable() so the state change cannot
                // arrive before anyone listens. Its callbacks run on the temporary thread, not the
                // main looper.
                appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, broadcastHandlerTemp);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--1-5-");
                broadcastThreadTemp.quit();
                mainLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                broadcastThreadTemp.quit();
                mainLock.unlock();
                return -2;
            }

            // turn on bluetooth
            boolean enableSucceed = adapter.enable();
            // enable() returning false means the request was refused at once. The state receiver
            // is removed and its thread stopped before returning -2.
            if (!enableSucceed) {
                BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is opening failed !");

                try {
                    appContext.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--41--");
                }
                broadcastThreadTemp.quit();
                mainLock.unlock();
                return -2;
            }
            else {
                // Waits at most 10 s. close() re-arms the condition so a later open blocks again
                // instead of passing straight through.
                enableCondition.block(10000);
                enableCondition.close();
            }

            try {
                appContext.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--42--");
            }
            broadcastThreadTemp.quit();

            // Success is taken from connectSucceeded, not from the wait, so a 10 s timeout without
            // the flag set also returns -2.
            if(!connectSucceeded){
                mainLock.unlock();
                return -2;
            }
        }
        // if scanning bluetooth device
        if (adapter.isDiscovering()) {
            // Discovery is cancelled here and again before pairing, since a running scan slows
            // down connections.
            BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }
        // listen for pairing requests and bond state changes
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter pairFilter = new IntentFilter();
        pairFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        pairFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The highest priority lets this receiver see ordered broadcasts, such as the pairing
        // request, before lower-priority receivers.
        pairFilter.setPriority(Integer.MAX_VALUE);
        try {
            appContext.registerReceiver(pairingReceiver, pairFilter, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--IllegalStateException--2-5-");
            broadcastThread.quit();
            mainLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
            broadcastThread.quit();
            mainLock.unlock();
            return -2;
        }
        receiverReady = false;

        BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // connectReceiverRegistered is static, so the ACL receiver is registered once per process
        // and kept across successful opens. It is cleared only where that receiver is
        // unregistered. The unregister below first drops any leftover registration, and an
        // IllegalArgumentException there just means none existed.
        if(!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--8--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--43--");
            }
            // receiver for ACL disconnects
            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
            IntentFilter temp = new IntentFilter();
            temp.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            temp.setPriority(Integer.MAX_VALUE);
            try {
                appContext.registerReceiver(aclDisconnectReceiver, temp, null, connectBroadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--IllegalStateException--3-5-");
                // Undo the pairing receiver and its thread registered just above, so a failed open
                // leaves no receivers behind.
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException ex) {
                    BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception ex) {
                    BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                mainLock.unlock();
                return -2;//some exception
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException ex) {
                    BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception ex) {
                    BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                mainLock.unlock();
                return -2;//some exception
            }
            connectReceiverRegistered = true;
        }//end of if(!ConnectStateReceiverRegistered)

        BluetoothLogger.warn("BluetoothCommManager", "user indicate para:RfCommMethod=" + bluetoothParam.XCP_getRfCommMethod() + ",SleepTime="
                + bluetoothParam.XCP_getSleepTime() + ",NeedPair=" + bluetoothParam.XCP_getNeedPair());
        BluetoothCommParam temp = new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(),bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair());
        setTestBluetoothParameter(true, temp.bluetoothParamNumber);
        setupSucceeded = false;
        // The setup thread is created here but started only once the pairing branch below lets the
        // attempt go on. Every branch that continues starts it as a daemon and moves the step to
        // START.
        setupThread = new SetupConnectionThread(device);

        BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback----cancelDiscovery");
        adapter.cancelDiscovery();

        BluetoothLogger.warn("BluetoothCommManager","phone model=" + Build.MODEL);

        // pair device
        if (needPair == 0) {//the parameter file says this phone must not pair
            BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setCurrentStep(ConnectState.START.ordinal());
        } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {//need to pair
            bondedLastTime = false;
            try {
                // createBond is called through reflection. When it returns false the connection is
                // tried without pairing.
                if (!BluetoothReflector.createBond(device.getClass(), device)) {
                    BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setCurrentStep(ConnectState.START.ordinal());
                } else {
                    BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--wait pair");
                    // Waits up to 40 s. pairCondition is dropped afterwards; each open creates its
                    // own at the top.
                    boolean waitSucceeded = pairCondition.block(40000);//wait for pairing. if signal accepted,it will return true
                    pairCondition.close();
                    pairCondition = null;
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setCurrentStep(ConnectState.START.ordinal());
                    }else{
                        BluetoothLogger.debug("BluetoothCommManager","pairing=" + pairing + ",block ret=" + waitSucceeded +",creabBondCount=" + createBondCount);
                        // Outcome of the pairing wait when the device is not bonded. A plain 40 s
                        // timeout with no pairing in progress still goes on to connect. A pairing
                        // in progress, or a woken wait with fewer than 6 bond attempts, counts as
                        // a failed pairing. Only a woken wait with no pairing and createBondCount
                        // of 6 or more connects anyway.
                        if ((!pairing) && (!waitSucceeded)){
                            pairResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setCurrentStep(ConnectState.START.ordinal());
                        }
                        else {
                            if (pairing || createBondCount < 6) {
                                broadcastThread.quit();
                                try {
                                    appContext.unregisterReceiver(pairingReceiver);
                                } catch (IllegalArgumentException ex) {
                                    BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                                } catch (Exception ex) {
                                    BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--45--");
                                }
                                if(connectBroadcastThread != null) {//it may be null when the handler is not initailzed..
                                    connectBroadcastThread.quit();
                                    connectBroadcastThread = null;
                                }
                                else{
                                    BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--broadcastThreadConnect=null");
                                }
                                try {
                                    appContext.unregisterReceiver(aclDisconnectReceiver);
                                    connectReceiverRegistered = false;
                                } catch (IllegalArgumentException ex) {
                                    BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
                                } catch (Exception ex) {
                                    BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
                                }
                                setCurrentStep(ConnectState.NOTSTART.ordinal());
                                if(null != setupThread){
                                    setupThread.cancel();
                                    SetupConnectionThread thread_temp = setupThread;
                                    try{
                                        thread_temp.interrupt();
                                    }catch (Exception ex1) {
                                        BluetoothLogger.warn("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:" + ex1);
                                    }
                                    setupThread = null;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--pair timeout or pinCode wrong");
                                mainLock.unlock();
                                return -2;//pair fail
                            }
                            // Reached only when the wait was woken, no pairing is in progress and
                            // createBondCount is at least 6. The connection is then tried anyway
                            // with pairResult set to 0.
                            pairResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setCurrentStep(ConnectState.START.ordinal());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
                // When setupThread is still set, the exception is passed over and the connection
                // is tried anyway.
                if(setupThread==null){
                    BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--mSetupConnectionThread=null--5--");
                    broadcastThread.quit();
                    try {
                        appContext.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException ex) {
                        BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                    } catch (Exception ex) {
                        BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--45--");
                    }
                    if(connectBroadcastThread != null) {//it may be null when the handler is not initailzed..
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    }
                    else{
                        BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--broadcastThreadConnect=null");
                    }
                    try {
                        appContext.unregisterReceiver(aclDisconnectReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException ex) {
                        BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
                    } catch (Exception ex) {
                        BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
                    }
                    setCurrentStep(ConnectState.NOTSTART.ordinal());
                    if(null != setupThread){
                        setupThread.cancel();
                        SetupConnectionThread thread_temp = setupThread;
                        try{
                            thread_temp.interrupt();
                        }catch (Exception ex1) {
                            BluetoothLogger.warn("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:" + ex1);
                        }
                        if (setupThread != null) {
                            setupThread = null;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
                    mainLock.unlock();
                    return -2;//pair fail
                }
                setupThread.setDaemon(true);
                setupThread.start();
                setCurrentStep(ConnectState.START.ordinal());
            }
        } else {//already bonded or bonding, do not pair
            bondedLastTime = true;
            BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            setCurrentStep(ConnectState.START.ordinal());
        }

        long createConnectioncurrentTime = System.currentTimeMillis();
        // wait until connecting bluetooth success or failure
        connectCondition.block(60000);//if 60,000 milliseconds has elapsed since the block method call and the block object has not been opened yet, then return anyway.
        connectCondition.close();
        long createConnectionEndTime = System.currentTimeMillis();
        long usedTime = createConnectionEndTime - createConnectioncurrentTime;
        // the pairing receiver is no longer needed
        broadcastThread.quit();
        try {
            appContext.unregisterReceiver(pairingReceiver);
        }catch(IllegalArgumentException ex){
            BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        }catch(Exception ex){
            BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--47--");
        }

        // breakRequested can still be set after a successful setup. The link is then closed again
        // and -2 returned.
        if (setupSucceeded) {
            if (breakRequested) {
                BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");

                closeInner();

                mainLock.unlock();
                return -2;
            } else {

                BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--creat CtrlThread");
                ctrlThread = new CtrlThread();
                ctrlThread.start();

                BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--creat UnpackDataThread");
                unpackThread = new UnpackDataThread();
                unpackThread.start();

                try{
                    Thread.sleep(100);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

                // connected is set only after both worker threads have started, so the early
                // return at the top never reports an open link without them.
                connected = true;
                connecting = false;
                setCurrentStep(ConnectState.FINISHED.ordinal());
                setupThread = null;

                BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--connecting bluetooth success");

                mainLock.unlock();
                return 0;
            }
        } else {// setup failure

            BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--mSetupConnectionSuccess=" + setupSucceeded);

            if(connectBroadcastThread != null) {	//it may be null when the handler is not initailzed..
                connectBroadcastThread.quit();
                connectBroadcastThread = null;
            }
            else{
                BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--broadcastThreadConnect=null");
            }
            try {
                appContext.unregisterReceiver(aclDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--48--");
            }
            cancelRequested = true;

            setCurrentStep(ConnectState.NOTSTART.ordinal());
            if(null != setupThread){
                // cancel runs on its own thread so that a hang inside it delays this call by at
                // most the 10 s wait below. The setup thread is interrupted after that either way.
                new Thread(){
                    @Override
                    public void run() {
                        setupThread.cancel();
                        disconnectCondition.open();
                    }
                }.start();
                disconnectCondition.block(10000);
                disconnectCondition.close();
                SetupConnectionThread thread_temp = setupThread;
                try{
                    thread_temp.interrupt();
                }catch (Exception ex1) {
                    BluetoothLogger.warn("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:" + ex1);
                }
                if (setupThread != null) {
                    setupThread = null;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BluetoothLogger.error("BluetoothCommManager","tryOpenDevice with callback--connecting bluetooth failed");

            mainLock.unlock();
            // A wait that ran into the 60 s limit is reported as -3, an earlier failure as -2. For
            // example, a setup that gives up after 5,000 ms gives usedTime of about 5000 and
            // returns -2, while no answer at all gives about 60000 and returns -3; the one second
            // margin absorbs timer slack.
            if(usedTime > 59*1000)
                return -3;
            return -2;
        }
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
		connected3 = false;
		retryCount = 0;
		connectAttempts = 0;
		commMode = 0; // MODE_MASTERSLAVE
		lastStatus = -1;
		bondComplete = false;
		// A fresh ConditionVariable per open means a signal left over from an earlier attempt
		// cannot release this wait. It is set back to null once the pairing wait ends.
		pairCondition = new ConditionVariable();
		createBondCount = 0;
		breakRequested = false;
		bondCompleted = false;
		pairing = false;// 是否正在执行配对动作
		stateLock = new ReentrantLock();
		closeRequested = false;
		setupFailed = false;
		lrcError = false;
		breakRequested = false;
		retryCount2 = 0;
		pairResult = -1;
		// 去除扫描超时，防止其中断
		scanTimedOut = false;
		// The scan timeout timer is cancelled so it cannot interrupt this open.
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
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
		this.remoteDevice = device;
		// This is static, so it records the last device opened by any instance.
		connectedDevice = remoteDevice;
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
								stateReceiver,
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
							.unregisterReceiver(stateReceiver);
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
			// condition, and connectSucceeded decides the outcome.
			enableCondition.block(10000);
			enableCondition.close();
			try {
				appContext.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--10--");
			}
			broadcastThreadOpenBluetooth.quit();
			if (!connectSucceeded) {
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
			appContext.registerReceiver(pairingReceiver,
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
		receiverReady = false;
		BluetoothLogger.warn("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
				+ connectReceiverRegistered);
		// The flag is static and shared across instances. The unregister clears any stale
		// registration first; IllegalArgumentException there just means none existed.
		if (!connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);// 尝试去除原有的广播
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Receiver not registered--7--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--11--");
			}

			connectBroadcastThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(
					connectBroadcastThread.getLooper());
			IntentFilter connectionStateIntentFilter = new IntentFilter();
			connectionStateIntentFilter
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			connectionStateIntentFilter
					.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(
						aclDisconnectReceiver,
						connectionStateIntentFilter, null,
						connectBroadcastHandler); // 注册动作为连接断开
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--3-1-");
				// If this registration fails, the pairing receiver from the step above must also
				// be removed and its thread quit before returning.
				broadcastThread.quit();
				try {
					appContext
							.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.error(
							"BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager",
							"--unknown Exception catched--12--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try {
					appContext
							.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.error(
							"BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager",
							"--unknown Exception catched--12--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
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
											.unregisterReceiver(pairingReceiver);
								} catch (IllegalArgumentException e) {
									BluetoothLogger
											.error("BluetoothCommManager",
													"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
								} catch (Exception e) {
									BluetoothLogger
											.warn("BluetoothCommManager",
													"--unknown Exception catched--13--");
								}
								if (connectBroadcastThread != null) {
									connectBroadcastThread.quit();
									connectBroadcastThread = null;
								} else {
									BluetoothLogger
											.warn("BluetoothCommManager",
													"broadcastThreadConnect=null");
								}
								try {
									appContext
											.unregisterReceiver(aclDisconnectReceiver);
									connectReceiverRegistered = false;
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
									.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException e11) {
							BluetoothLogger
									.error("BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e11) {
							BluetoothLogger
									.warn("BluetoothCommManager",
											"--unknown Exception catched--13--");
						}
						if (connectBroadcastThread != null) {
							connectBroadcastThread.quit();
							connectBroadcastThread = null;
						} else {
							BluetoothLogger
									.warn("BluetoothCommManager",
											"broadcastThreadConnect=null");
						}
						try {
							appContext
									.unregisterReceiver(aclDisconnectReceiver);
							connectReceiverRegistered = false;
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
		broadcastStopped = false;
		// The pairing receiver is only needed while connecting, so it is removed on both the
		// success and failure paths. The disconnect receiver stays registered only on success.
		broadcastThread.quit();
		try {
			appContext
					.unregisterReceiver(pairingReceiver);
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
			if (breakRequested) {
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
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLogger.warn("BluetoothCommManager",
						"broadcastThreadConnect=null");
			}
			try {
				appContext
						.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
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
  public static final int ERROR_FAIL = -1;
  
  // Opens a link to the device at the given Bluetooth address: enables the adapter if needed,
  // bonds when not yet bonded, then waits for the setup thread. Returns 0 when connected or
  // already connected, -1 for an invalid address, -3 when the connect wait ran past 59 s and -2
  // for any other failure. mainLock, defaultAdapter, connectCondition, enableCondition,
  // disconnectCondition and appContext must already be set.
  @Override
  public synchronized int openDevice(String identifiers, CommunicationCallBack callback)
  {
    // Every return below unlocks mainLock first; a new exit path that skips the unlock leaves the
    // lock held.
    this.mainLock.lock();
    if (this.connected)
    {
      this.mainLock.unlock();
      return 0;
    }
    BluetoothLogger.debug("BluetoothCommManager", "openDevice(identifiers,cb)");
    BluetoothLogger.debug("BluetoothCommManager", "mac=" + identifiers);
    BluetoothLogger.debug("BluetoothCommManager", "commMode = MODE_DUPLEX");
    this.masterSlaveMode = true;
    CommunicationManagerBase.stopSearchDevices();

    this.macAddress = identifiers;
    this.callback = callback;
    this.autoConnect = false;
    this.connected3 = false;
    this.retryCount = 0;
    this.connectAttempts = 0;
    this.commMode = 1;
    
    // Per-attempt state is reset so flags from an earlier attempt do not carry into this one.
    this.lastStatus = -1;    
    this.bondComplete = false;
    this.pairCondition = new ConditionVariable();
    this.createBondCount = 0;
    this.breakRequested = false;
    bondCompleted = false;
    this.pairing = false;
    this.stateLock = new ReentrantLock();
    closeRequested = false;
    this.setupFailed = false;
    this.lrcError = false;
    this.cancelRequested = false;
    this.retryCount2 = 0;
    this.pairResult = -1;
    this.scanTimedOut = false;
    // Cancelling the old timer keeps its pending tasks from running during this attempt.
    if (this.scanTimeoutTimer != null)
    {
      BluetoothLogger.debug("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
      this.scanTimeoutTimer.cancel();
      this.scanTimeoutTimer = null;
    }
    // Parser state and both buffers are reset together under bufferLock; the parser restarts at
    // STX with LRC 0.
    synchronized (this.bufferLock)
    {
      this.frameState = FrameField.STX;
      this.receiveBuffer.clear();
      this.sendBuffer.clear();
      this.frameParser = new CommPacket();
      this.frameLrc = 0;
    }
    // An invalid address returns -1 before any receiver or thread is created.
    if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
    {
      BluetoothLogger.error("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
      this.mainLock.unlock();
      return -1;
    }
    this.adapter = this.defaultAdapter;
    BluetoothDevice bdt = this.adapter.getRemoteDevice(identifiers);
    this.remoteDevice = bdt;
    connectedDevice = bdt;
    // Bluetooth is off: enable it and wait for the state change on a dedicated HandlerThread.
    if (!this.adapter.isEnabled())
    {
      BluetoothLogger.error("BluetoothCommManager", "Bluetooth is not open,opening now!");

      HandlerThread stateReceiverThread = new HandlerThread("BluetoothOPThread");
      stateReceiverThread.start();
      Handler hd = new Handler(stateReceiverThread.getLooper());
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException e3)
      {
        e3.printStackTrace();
      }
      try
      {
        // The state receiver is registered before enable() so the STATE_CHANGED broadcast it
        // causes cannot arrive unheard.
        appContext.registerReceiver(this.stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, hd);
      }
      catch (IllegalStateException e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--1-2-");
        stateReceiverThread.quit();
        this.mainLock.unlock();
        return -2;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "registerReceiver-unknow Exception catched--6--");
        stateReceiverThread.quit();
        this.mainLock.unlock();
        return -2;
      }
      // enable() returning false means the request was refused; the receiver is removed and -2
      // returned.
      if (this.adapter.enable())
      {
        // Waits at most 10 s; close() resets the condition so a later block waits again instead of
        // passing straight through.
        this.enableCondition.block(10000L);
        this.enableCondition.close();
        try
        {
          appContext.unregisterReceiver(this.stateReceiver);
        }
        catch (IllegalArgumentException iae)
        {
          BluetoothLogger.debug("BluetoothCommManager", "IllegalArgumentException");
        }
        catch (Exception e)
        {
          BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--18--");
        }
        stateReceiverThread.quit();
        // Continues only when connectSucceeded is true after the wait; otherwise -2.
        if (!this.connectSucceeded)
        {
          this.mainLock.unlock();
          return -2;
        }
      }
      else
      {
        BluetoothLogger.error("BluetoothCommManager", "Bluetooth is opening failed !");
        try
        {
          appContext.unregisterReceiver(this.stateReceiver);
        }
        catch (IllegalArgumentException iae)
        {
          BluetoothLogger.debug("BluetoothCommManager", "IllegalArgumentException");
        }
        catch (Exception e)
        {
          BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--17--");
        }
        stateReceiverThread.quit();
        this.mainLock.unlock();
        return -2;
      }
    }
    // Discovery is cancelled because an active scan slows down connecting.
    if (this.adapter.isDiscovering())
    {
      BluetoothLogger.error("BluetoothCommManager", "is discovering, cancelDisCovery");
      this.adapter.cancelDiscovery();
    }
    this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
    this.broadcastThread.start();
    this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

    IntentFilter bluetoothPairingRequest = new IntentFilter();
    bluetoothPairingRequest.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    bluetoothPairingRequest.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
    // 2147483647 is Integer.MAX_VALUE, the highest priority, so this receiver gets ordered pairing
    // broadcasts before lower-priority ones.
    bluetoothPairingRequest.setPriority(2147483647);
    try
    {
      appContext.registerReceiver(this.pairingReceiver, bluetoothPairingRequest, null, this.broadcastHandler);
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
      BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--2-2-");
      this.broadcastThread.quit();
      this.mainLock.unlock();
      return -2;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      BluetoothLogger.error("BluetoothCommManager", "registerReceiver-unknow Exception catched--7--");
      this.broadcastThread.quit();
      this.mainLock.unlock();
      return -2;
    }
    this.receiverReady = false;
    
     BluetoothLogger.debug("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
    // The ACL_DISCONNECTED receiver and its flag are static, so one registration serves all
    // instances. The unregister clears any stale registration first; IllegalArgumentException
    // there just means nothing was registered.
    if (!connectReceiverRegistered)
    {
      try
      {
        appContext.unregisterReceiver(aclDisconnectReceiver);
        connectReceiverRegistered = false;
      }
      catch (IllegalArgumentException iae)
      {
        BluetoothLogger.debug("BluetoothCommManager", "Receiver not registered--8--");
      }
      catch (Exception e)
      {
        BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--19--");
      }
      this.connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
      this.connectBroadcastThread.start();
      this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());

      IntentFilter deviceConnectStateAbnormal = new IntentFilter();
      deviceConnectStateAbnormal.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
      deviceConnectStateAbnormal.setPriority(2147483647);
      try
      {
        appContext.registerReceiver(aclDisconnectReceiver, deviceConnectStateAbnormal, null, this.connectBroadcastHandler);
      }
      catch (IllegalStateException e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--3-2-");
        // Undoes the pairing receiver and both threads started so far before returning -2.
        this.broadcastThread.quit();
        try
        {
          appContext.unregisterReceiver(this.pairingReceiver);
        }
        catch (IllegalArgumentException iae)
        {
          BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
        }
        catch (Exception e3)
        {
          BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--20--");
        }
        this.connectBroadcastThread.quit();
        this.mainLock.unlock();
        return -2;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "registerReceiver-unknow Exception catched--8--");
        this.broadcastThread.quit();
        try
        {
          appContext.unregisterReceiver(this.pairingReceiver);
        }
        catch (IllegalArgumentException iae)
        {
          BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
        }
        catch (Exception e3)
        {
          BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--20--");
        }
        this.connectBroadcastThread.quit();
        this.mainLock.unlock();
        return -2;
      }
      connectReceiverRegistered = true;
    }
    this.setupSucceeded = false;
    this.setupThread = new SetupConnectionThread(bdt);
    BluetoothLogger.debug("BluetoothCommManager", "opendevice()--cancelDiscovery");
    this.adapter.cancelDiscovery();
    BluetoothLogger.debug("BluetoothCommManager", "phone model=" + Build.MODEL);
    // needPair 0 skips bonding entirely.
    if (this.needPair == 0)
    {
      BluetoothLogger.debug("BluetoothCommManager", "par file indicate this phone can not pair here.");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      setCurrentStep(1);
    }
    else if (bdt.getBondState() == BluetoothDevice.BOND_NONE)
    {
      this.bondedLastTime = false;
      try
      {
        boolean bondStarted = BluetoothReflector.createBond(((Object) bdt).getClass(), bdt);
        if (!bondStarted)
        {
          BluetoothLogger.error("BluetoothCommManager", "ClsUtils.createBond fail.");
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          setCurrentStep(1);
        }
        else
        {
          BluetoothLogger.debug("BluetoothCommManager", "opendevice()--wait pair");
          // Waits up to 40 s for the bond; pairCondition is dropped afterwards and recreated on
          // the next open.
          boolean ret = this.pairCondition.block(40000L);
          this.pairCondition.close();
          this.pairCondition = null;
          if (bdt.getBondState() == BluetoothDevice.BOND_BONDED)
          {
            this.setupThread.setDaemon(true);
            this.setupThread.start();
            setCurrentStep(1);
          }
          else
          {
            BluetoothLogger.info("BluetoothCommManager", "pairing=" + this.pairing + ",block ret=" + ret + ",creabBondCount=" + this.createBondCount);
            // Not bonded, not pairing and the wait timed out: setup is tried anyway with
            // pairResult 0.
            if ((!this.pairing) && (!ret))
            {
              this.pairResult = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              setCurrentStep(1);
            }
            else
            {
              // Reached when still pairing or when the wait was opened. Pairing in progress, or
              // fewer than 6 createBond calls, abandons the attempt with -2; 6 or more falls
              // through and tries setup with pairResult 0.
              if ((this.pairing) || (this.createBondCount < 6))
              {
                this.broadcastThread.quit();
                try
                {
                  appContext.unregisterReceiver(this.pairingReceiver);
                }
                catch (IllegalArgumentException iae)
                {
                  BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                }
                catch (Exception e)
                {
                  BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--21--");
                }
                if (this.connectBroadcastThread != null)
                {
                  this.connectBroadcastThread.quit();
                  this.connectBroadcastThread = null;
                }
                else
                {
                  BluetoothLogger.debug("BluetoothCommManager", "broadcastThreadConnect=null");
                }
                try
                {
                  appContext.unregisterReceiver(aclDisconnectReceiver);
                  connectReceiverRegistered = false;
                }
                catch (IllegalArgumentException iae)
                {
                  BluetoothLogger.debug("BluetoothCommManager", "Receiver not registered--133--");
                }
                catch (Exception e)
                {
                  BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--22--");
                }
                setCurrentStep(0);
                if (this.setupThread != null)
                {
                  // The setup thread is cancelled before it is interrupted, and only then dropped.
                  this.setupThread.cancel();
                  SetupConnectionThread thread_temp = this.setupThread;
                  try
                  {
                    thread_temp.interrupt();
                  }
                  catch (Exception e)
                  {
                    BluetoothLogger.debug("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
                  }
                  this.setupThread = null;
                }
                try
                {
                  Thread.sleep(100L);
                }
                catch (InterruptedException e2)
                {
                  e2.printStackTrace();
                }
                BluetoothLogger.error("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                this.mainLock.unlock();
                return -2;
              }
              this.pairResult = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              setCurrentStep(1);
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
        if (this.setupThread != null)
        {
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          setCurrentStep(1);
        }
        else
        {
          BluetoothLogger.error("BluetoothCommManager", "mSetupConnectionThread=null--2--");
          this.broadcastThread.quit();
          try
          {
            appContext.unregisterReceiver(this.pairingReceiver);
          }
          catch (IllegalArgumentException iae)
          {
            BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
          }
          catch (Exception e4)
          {
            BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--21--");
          }
          if (this.connectBroadcastThread != null)
          {
            this.connectBroadcastThread.quit();
            this.connectBroadcastThread = null;
          }
          else
          {
            BluetoothLogger.debug("BluetoothCommManager", "broadcastThreadConnect=null");
          }
          try
          {
            appContext.unregisterReceiver(aclDisconnectReceiver);
            connectReceiverRegistered = false;
          }
          catch (IllegalArgumentException iae)
          {
            BluetoothLogger.debug("BluetoothCommManager", "Receiver not registered--133--");
          }
          catch (Exception e4)
          {
            BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--22--");
          }
          setCurrentStep(0);
          if (this.setupThread != null)
          {
            this.setupThread.cancel();
            SetupConnectionThread thread_temp = this.setupThread;
            try
            {
              thread_temp.interrupt();
            }
            catch (Exception e4)
            {
              BluetoothLogger.debug("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e4);
            }
            this.setupThread = null;
          }
          try
          {
            Thread.sleep(100L);
          }
          catch (InterruptedException e3)
          {
            e3.printStackTrace();
          }
          BluetoothLogger.error("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
          this.mainLock.unlock();
          return -2;
        }
      }
    }
    else
    {
      // Already bonded: connect directly without pairing.
      this.bondedLastTime = true;
      BluetoothLogger.debug("BluetoothCommManager", "bonded last time, connect directly");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      setCurrentStep(1);
    }
    // b1 and b2 time the connect wait. The wait is capped at 60000 ms, so an elapsed 60002 ms
    // exceeds 59000 and returns -3, while a failure after 5000 ms returns -2.
    long b1 = System.currentTimeMillis();
    // The result depends on setupSucceeded, not on whether this wait timed out.
    this.connectCondition.block(60000L);
    this.connectCondition.close();
    long b2 = System.currentTimeMillis();
    broadcastStopped = false;
    // The pairing receiver and its thread are dropped in both outcomes; the ACL receiver stays
    // registered only on success.
    this.broadcastThread.quit();
    try
    {
      appContext.unregisterReceiver(this.pairingReceiver);
    }
    catch (IllegalArgumentException iae)
    {
      BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
    }
    catch (Exception e)
    {
      BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--23--");
    }
    if (this.setupSucceeded)
    {
      // A break request made during setup wins even after setup succeeded.
      if (this.breakRequested)
      {
        BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
        closeInner();
        this.mainLock.unlock();
        return -2;
      }
      BluetoothLogger.error("BluetoothCommManager", "creat CtrlThread");
      this.ctrlThread = new CtrlThread();
      this.ctrlThread.start();
      
        BluetoothLogger.error("BluetoothCommManager", "creat UnpackDataThread");
        this.unpackThread = new UnpackDataThread();
        this.unpackThread.start();

      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      // connected is set only after both worker threads are started, so a repeat openDevice sees
      // it only once they run.
      this.connected = true;
      this.connecting = false;
      // Steps as used here: 1 while connecting, 2 connected, 0 after failure.
      setCurrentStep(2);
      this.setupThread = null;
      BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth success");
      this.mainLock.unlock();
      return 0;
    }else{
    BluetoothLogger.error("BluetoothCommManager", "mSetupConnectionSuccess=" + this.setupSucceeded);
    if (this.connectBroadcastThread != null)
    {
      this.connectBroadcastThread.quit();
      this.connectBroadcastThread = null;
    }
    else
    {
      BluetoothLogger.debug("BluetoothCommManager", "broadcastThreadConnect=null");
    }
    try
    {
      appContext.unregisterReceiver(aclDisconnectReceiver);
      connectReceiverRegistered = false;
    }
    catch (IllegalArgumentException iae)
    {
      BluetoothLogger.debug("BluetoothCommManager", "Receiver not registered--133--");
    }
    catch (Exception e)
    {
      BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--24--");
    }
    // setupFailed records the failed attempt before the setup thread is cancelled.
    this.setupFailed = true;
    setCurrentStep(0);
    // Waits at most 10 s on disconnectCondition before interrupting the setup thread.
    if (this.setupThread != null)
    {
      new Thread()
      {
        public void run()
        {
          BluetoothCommManager.this.setupThread.cancel();
          BluetoothCommManager.this.disconnectCondition.open();
        }
      }.start();
      this.disconnectCondition.block(10000L);
      this.disconnectCondition.close();
      SetupConnectionThread thread_temp = this.setupThread;
      try
      {
        thread_temp.interrupt();
      }
      catch (Exception e)
      {
        BluetoothLogger.debug("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
      }
      this.setupThread = null;
    }
    try
    {
      Thread.sleep(100L);
    }
    catch (InterruptedException e3)
    {
      e3.printStackTrace();
    }
    BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth failed");
    this.mainLock.unlock();
    // mainLock is already released here; only the return code depends on the elapsed time.
    if (b2 - b1 > 59000L) {
      return -3;
    }
    return -2;
  }
  }
	private ConditionVariable enableConditionPlaceholder;
	public static final int FAILED = -1;

	/**
	 * Opens the link to the device whose MAC is given. It returns 0 on success or when already
	 * connected, -1 for an invalid address, -2 for failure, and -3 for a failure reported after
	 * waiting more than 59 s. mainLock is held for the whole call, and every return path unlocks
	 * it first.
	 */
	@Override
	public synchronized  int openDeviceWithSetpin(String identifies,String pinCode,CommunicationCallBack cb)
	{
		mainLock.lock();
		
		// A second open on a live link returns 0 without touching any state.
		if (connected)
		{
			mainLock.unlock();
			return 0;
		}
		BluetoothLogger.debug(TAG, "openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLogger.debug(TAG,  "mac="+identifies);
		BluetoothLogger.debug(TAG, "commMode = MODE_DUPLEX");
		
		masterSlaveMode = true;
		
		// Discovery and searching are stopped before connecting.
		stopSearchDevices();
		
		connected3 = true;
		this.pinCode = pinCode;
		macAddress = identifies;
		this.callback = cb;
		autoConnect = false;
		retryCount = 0;
		connectAttempts = 0;
		commMode = 1;
		currentStep = -1;
		bondComplete = false;
		pairCondition = new ConditionVariable();
		createBondCount = 0;
		breakRequested = false;
		bondCompleted = false;
		pairing = false;
		stateLock = new ReentrantLock();
		closeRequested = false;
		setupFailed = false;
		lrcError = false;
		cancelRequested = false;
		retryCount2 = 0;
		pairResult = -1;
		scanTimedOut = false;
		// A scan timeout left over from a previous search must not fire during this open.
		if(scanTimeoutTimer != null)
		{
			BluetoothLogger.debug(TAG, "cancel mScanTimeoutTimer--4");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// The frame parser restarts at STX with empty buffers and zero LRC, all under the lock
		// that guards these buffers.
		synchronized (bufferLock)
		{
			frameState = FrameField.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frameParser = new CommPacket();
			frameLrc = 0;
		}
		// The address is checked only after all per-call state is reset, so even a rejected
		// address leaves the counters and buffers cleared. This is the only path that returns -1.
		if (BluetoothAdapter.checkBluetoothAddress(identifies) == false)
		{
			BluetoothLogger.error(TAG, "bluetooth device is not legal,"+identifies);
			mainLock.unlock();
			return -1;
		}
		
		adapter = defaultAdapter;
		remoteDevice = adapter.getRemoteDevice(identifies);
		connectedDevice = remoteDevice;

		// With the adapter off, the state receiver is registered before enable() so no state
		// change is missed. The wait is capped at 10 s, and success is judged by connectSucceeded,
		// not by the wait.
		if (!adapter.isEnabled())
		{
			BluetoothLogger.error(TAG, "Bluetooth is not open,opening now!");
			HandlerThread opthandlerthread = new HandlerThread("BluetoothOPThread");
			opthandlerthread.start();
			Handler opthandler = new Handler(opthandlerthread.getLooper());
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, opthandler);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "IllegalStateException--1-3-");
				opthandlerthread.quit();
				mainLock.unlock();
				return -2;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "registerReceiver-unknow Exception catched--9--");
				opthandlerthread.quit();
				mainLock.unlock();
				return -2;
			}

			if (!adapter.enable())
			{
				BluetoothLogger.error(TAG, "Bluetooth is opening failed !");
				try
				{
					appContext.unregisterReceiver(stateReceiver);
				}
				catch (IllegalArgumentException e)
				{
					BluetoothLogger.debug(TAG, "IllegalArgumentException");
				}
				catch (Exception e)
				{
					BluetoothLogger.debug(TAG, "--unknown Exception catched--25--");
				}
				opthandlerthread.quit();
				mainLock.unlock();
				return -2;
			}

			enableCondition.block(10 * 1000);
			enableCondition.close();

			try
			{
				appContext.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException e)
			{
				BluetoothLogger.debug(TAG, "IllegalArgumentException");
			}
			catch (Exception e)
			{
				BluetoothLogger.debug(TAG, "--unknown Exception catched--26--");
			}
			opthandlerthread.quit();

			if (!connectSucceeded)
			{

				mainLock.unlock();
				return -2;
			}
		}
		// Discovery is cancelled while still discovering and again before the setup thread starts.
		if(adapter.isDiscovering())
		{
			BluetoothLogger.error(TAG, "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());		
		IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        intentfilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // Maximum priority lets this receiver see pairing requests ahead of other receivers of the
        // same broadcasts.
        intentfilter.setPriority(Integer.MAX_VALUE);
          
		try
		{
			appContext.registerReceiver(pairingReceiver, intentfilter, null, broadcastHandler);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			BluetoothLogger.error(TAG, "IllegalStateException--2-3-");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			BluetoothLogger.error(TAG, "registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}
		receiverReady = false;
		BluetoothLogger.debug(TAG, "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		// The disconnect receiver is tracked by a static flag and registered once per process. A
		// leftover registration is removed first, and IllegalArgumentException just means none
		// existed.
		if (!connectReceiverRegistered)
		{
			try
			{
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			}
			catch (IllegalArgumentException e)
			{
				BluetoothLogger.debug(TAG, "Receiver not registered--9--");
			}
			catch (Exception e)
			{
				BluetoothLogger.debug(TAG, "--unknown Exception catched--27--");
			}
			connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
			IntentFilter aclFilter = new IntentFilter();
			aclFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			aclFilter.setPriority(Integer.MAX_VALUE);
			try
			{
				appContext.registerReceiver(aclDisconnectReceiver, aclFilter, null, connectBroadcastHandler);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "IllegalStateException--3-3-");
				// A failed registration undoes everything registered so far: the pairing receiver
				// and both handler threads.
				broadcastThread.quit();
				try
				{
					appContext.unregisterReceiver(pairingReceiver);
				}
				catch (IllegalArgumentException e2)
				{
					BluetoothLogger.error(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				}
				catch (Exception e2)
				{
					BluetoothLogger.debug(TAG, "--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				try
				{
					appContext.unregisterReceiver(pairingReceiver);
				}
				catch (IllegalArgumentException e2)
				{
					BluetoothLogger.error(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				}
				catch (Exception e2)
				{
					BluetoothLogger.debug(TAG, "--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}
		setupSucceeded = false;
		this.setupThread = new SetupConnectionThread(remoteDevice);
		BluetoothLogger.debug(TAG, "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLogger.debug(TAG, "phone model="+Build.MODEL);
		// needPair 0 skips bonding and starts the connection directly.
		if(needPair == 0)
		{
			BluetoothLogger.debug(TAG, "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		}
		else if(remoteDevice.getBondState() == BluetoothDevice.BOND_NONE)
		{
			bondedLastTime = false;
			try
			{
				boolean ret = false;
				ret = BluetoothReflector.createBond(remoteDevice.getClass(),remoteDevice);
				if(ret == false)
				{
					BluetoothLogger.error(TAG, "ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				}
				else
				{
					BluetoothLogger.debug(TAG, "opendevice()--wait pair");
					// Waits up to 40 s for pairing. The condition is then discarded, so the next
					// call needs the fresh one created at the top of this method.
					boolean block_ret = pairCondition.block(40000);
					pairCondition.close();
					pairCondition = null;
					if(remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED)
					{
						setupThread.setDaemon(true);
						setupThread.start();
						setCurrentStep(1);
					}
					else
					{
						BluetoothLogger.info(TAG, "pairing="+pairing+",block ret="+block_ret+",creabBondCount="+createBondCount);
						// block_ret is true only if the condition was opened before 40 s ran out.
						// Give up when pairing is still flagged, or when the wait ended early with
						// createBondCount below 6. Otherwise fall through and try the connection
						// anyway with pairResult 0.
						if(pairing || block_ret)
						{
							if (pairing || createBondCount < 6)
							{
								// Full teardown before -2: both receivers and threads are released
								// and the setup thread is cancelled, so the next open starts from
								// nothing registered.
								broadcastThread.quit();
								try
								{
									appContext.unregisterReceiver(pairingReceiver);
								}
								catch (IllegalArgumentException e)
								{
									BluetoothLogger.error(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
								}
								catch (Exception e)
								{
									BluetoothLogger.debug(TAG, "--unknown Exception catched--29--");
								}
								if (connectBroadcastThread != null)
								{
									connectBroadcastThread.quit();
									connectBroadcastThread = null;
								}
								else
									BluetoothLogger.debug(TAG, "broadcastThreadConnect=null");
								try
								{
									BluetoothCommManager.appContext.unregisterReceiver(aclDisconnectReceiver);
									BluetoothCommManager.connectReceiverRegistered = false;
								}
								catch (IllegalArgumentException e)
								{
									BluetoothLogger.debug(TAG, "Receiver not registered--133--");
								}
								catch (Exception e)
								{
									BluetoothLogger.debug(TAG, "--unknown Exception catched--30--");
								}
								setCurrentStep(0);
								if (setupThread != null)
								{
									setupThread.cancel();
									SetupConnectionThread thread_temp = setupThread;
									try
									{
										thread_temp.interrupt();
									}
									catch (Exception e2)
									{
										BluetoothLogger.debug(TAG, "Exception-1-thread_temp.interrupt Exception:" + e2);
									}
									setupThread = null;
								}
								try
								{
									Thread.sleep(100L);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								BluetoothLogger.error(TAG, "opendevice--pair timeout or pinCode wrong");
								mainLock.unlock();
								return -2;
							}
							else
							{
								pairResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setCurrentStep(1);
							}
							
						}
						else
						{
							pairResult = 0;
							setupThread.setDaemon(true);
							setupThread.start();
							setCurrentStep(1);
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "Exception e--ClsUtils.createBond fail.");
				if(setupThread != null)
				{
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				}
				else
				{
					BluetoothLogger.error(TAG, "mSetupConnectionThread=null--3--");
					broadcastThread.quit();
					try
					{
						appContext.unregisterReceiver(pairingReceiver);
					}
					catch (IllegalArgumentException e2)
					{
						BluetoothLogger.error(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					}
					catch (Exception e2)
					{
						BluetoothLogger.debug(TAG, "--unknown Exception catched--29--");
					}
					if (connectBroadcastThread != null)
					{
						connectBroadcastThread.quit();
						connectBroadcastThread = null;
					}
					else
						BluetoothLogger.debug(TAG, "broadcastThreadConnect=null");
					try
					{
						BluetoothCommManager.appContext.unregisterReceiver(aclDisconnectReceiver);
						BluetoothCommManager.connectReceiverRegistered = false;
					}
					catch (IllegalArgumentException e2)
					{
						BluetoothLogger.debug(TAG, "Receiver not registered--133--");
					}
					catch (Exception e2)
					{
						BluetoothLogger.debug(TAG, "--unknown Exception catched--30--");
					}
					setCurrentStep(0);
					if (setupThread != null)
					{
						setupThread.cancel();
						SetupConnectionThread thread_temp = setupThread;
						try
						{
							thread_temp.interrupt();
						}
						catch (Exception e3)
						{
							BluetoothLogger.debug(TAG, "Exception-1-thread_temp.interrupt Exception:" + e3);
						}
						setupThread = null;
					}
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e3)
					{
						e3.printStackTrace();
					}
					BluetoothLogger.error(TAG, "opendevice--mSetupConnectionThread=null,return -2");
					mainLock.unlock();
					return -2;
				}
			}
		}
		else
		{
			bondedLastTime = true;
			BluetoothLogger.debug(TAG, "bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		}
		long start_time = System.currentTimeMillis();
		// Waits at most 60 s for the setup thread to report. The elapsed time decides between -2
		// and -3 on failure.
		connectCondition.block(1000 * 60);
		
		connectCondition.close();
		long end_time = System.currentTimeMillis();
		long blockTime = end_time - start_time;
		
		// The pairing receiver is needed only during setup, so it is removed on both the success
		// and failure paths.
		broadcastStopped = false;
		broadcastThread.quit();
		try
		{
			appContext.unregisterReceiver(pairingReceiver);
		}
		catch (IllegalArgumentException e)
		{
			BluetoothLogger.error(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		}
		catch (Exception e)
		{
			BluetoothLogger.debug(TAG, "--unknown Exception catched--31--");
		}
		
		
		//open success, build controlthread and unpackthread ,then return
		if (setupSucceeded)
		{
			// A break requested during the wait wins over a successful setup. The link is closed
			// and -2 returned.
			if(breakRequested == true)
			{
				BluetoothLogger.error(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeInner();
				mainLock.unlock();
				return -2;
			}
			BluetoothLogger.error(TAG, "creat CtrlThread");
			// Both worker threads are started before connected is set, so connected true implies
			// they exist.
			ctrlThread = new CtrlThread();
			ctrlThread.start();
			
			BluetoothLogger.error(TAG, "creat UnpackDataThread");
			unpackThread = new UnpackDataThread();
			unpackThread.start();
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			connected = true;
			connecting = false;
			setCurrentStep(2);
			// On success the setup thread reference is dropped, because only the failure path
			// below cancels it.
			this.setupThread = null;
			
			BluetoothLogger.error(TAG, "connecting bluetooth success");
			mainLock.unlock();
			return 0;
		}
		//open failed
		BluetoothLogger.error(TAG, "mSetupConnectionSuccess=" + setupSucceeded);
		// The disconnect receiver is kept only while connected, so it is removed when the open
		// fails.
		if (connectBroadcastThread != null)
		{
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		}
		else
		{
			BluetoothLogger.debug(TAG, "broadcastThreadConnect=null");
		}

		try
		{
			appContext.unregisterReceiver(aclDisconnectReceiver);
			connectReceiverRegistered = false;
		}
		catch (IllegalArgumentException e)
		{
			BluetoothLogger.debug(TAG, "Receiver not registered--133--");
		}
		catch (Exception e)
		{
			BluetoothLogger.debug(TAG, "--unknown Exception catched--32--");
		}

		// setupFailed is set before the step drops to 0 and the setup thread is cancelled.
		setupFailed = true;
		setCurrentStep(0);
		if (setupThread != null)
		{
			// cancel the setup thread in the background, waiting at most 10 seconds for it
			new Thread()
			{
				@Override
				public void run()
				{
					setupThread.cancel();
					disconnectCondition.open();
				}
			}.start();
			disconnectCondition.block(10 * 1000);
			disconnectCondition.close();
			SetupConnectionThread thread_temp = setupThread;
			try
			{
				thread_temp.interrupt();
			}
			catch (Exception e)
			{
				BluetoothLogger.debug(TAG, "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
		BluetoothLogger.error(TAG, "connecting bluetooth failed");
		mainLock.unlock();
		// connectCondition.block waits at most 60000 ms, so anything past 59000 ms is counted as a
		// timeout. For example, waiting 60002 ms gives -3, while a failure signalled after 4500 ms
		// gives -2.
		if(blockTime > 59000L)
		{
			return -3; // 打开蓝牙超时
		}
		else
		{
			return -2; // 打开蓝牙失败
		}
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
			commMode = 1;
			BluetoothLogger.warn("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = 0;
			BluetoothLogger.warn("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLogger.warn("BluetoothCommManager", "opening device--CommunicationMode error");
			mainLock.unlock();
			return -3;
		}
		// This is set to true for both accepted modes.
		masterSlaveMode = true;
		stopSearchDevices();
		connected3 = true;
		this.pinCode = pinCode;
		macAddress = identifiers;
		this.callback = callback;
		autoConnect = false;
		retryCount = 0;
		connectAttempts = 0;
		currentStep = -1;
		bondComplete = false;

		pairCondition = new ConditionVariable();
		createBondCount = 0;
		breakRequested = false;
		bondCompleted = false;
		pairing = false;
		// A fresh lock is created on every open, replacing any earlier one.
		stateLock = new ReentrantLock();
		closeRequested = false;
		setupFailed = false;
		lrcError = false;
		cancelRequested = false;
		retryCount2 = 0;
		pairResult = -1;

		scanTimedOut = false;
		if(scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// 清空之前遗留的frame信息，重新连接时初始化frame状态
		synchronized (bufferLock) {
			frameState = FrameField.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frameParser = new CommPacket();
			frameLrc = 0;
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
		remoteDevice = device;
		connectedDevice = device;

		// Enabling the adapter registers stateReceiver on a short-lived looper thread and waits up
		// to 10 s. When enable() itself fails, or connectSucceeded is still false after the wait,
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
			if (!connectSucceeded) {
				mainLock.unlock();
				return result;
			}

		}

		if (adapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager", "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();

		}
		this.broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		this.broadcastThread.start();
		this.broadcastHandler = new Handler(
				this.broadcastThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Maximum priority lets this receiver see ordered pairing broadcasts before lower-priority
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			this.appContext.registerReceiver(this.pairingReceiver,
					filter, null, broadcastHandler);

		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--2-4-");
			this.broadcastThread.quit();
			mainLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", "registerReceiver-unknow Exception catched--12--");
			this.broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}

		receiverReady = false;
		BluetoothLogger.warn("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		// The connect receiver flag is static, so one registration is shared by all instances. The
		// unregister first clears any stale registration. IllegalArgumentException here just means
		// nothing was registered.
		if (!connectReceiverRegistered) {
			try {
				this.appContext.unregisterReceiver(this.aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException iae) {
				BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--35--");
			}
			this.connectBroadcastThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			this.connectBroadcastThread.start();
			this.connectBroadcastHandler = new Handler(
					this.connectBroadcastThread.getLooper());

			IntentFilter filter1 = new IntentFilter(
					"android.bluetooth.device.action.ACL_DISCONNECTED");
			filter1.setPriority(Integer.MAX_VALUE);
			try {
				this.appContext.registerReceiver(this.aclDisconnectReceiver, filter1,
						null, connectBroadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager","IllegalStateException--3-4-");
				// The unwind order is pairing thread, pairing receiver, then the connect thread.
				this.broadcastThread.quit();
				try {
					this.appContext.unregisterReceiver(this.pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e1) {
					BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				connectBroadcastThread.quit();

				mainLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager","registerReceiver-unknow Exception catched--14--");
				this.broadcastThread.quit();
				try {
					this.appContext.unregisterReceiver(this.pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e1) {
					BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--36--");
				}
				connectBroadcastThread.quit();

				mainLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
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
				boolean bd = BluetoothReflector.createBond(device.getClass(), device);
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
							this.broadcastThread.quit();
							try {
								this.appContext.unregisterReceiver(this.pairingReceiver);
							} catch (IllegalArgumentException e2) {
								BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
							} catch (Exception e1) {
								BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--37--");
							}

							if (connectBroadcastThread != null) {
								connectBroadcastThread.quit();
								connectBroadcastThread = null;
							} else {
								BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
							}
							try {
								this.appContext.unregisterReceiver(this.aclDisconnectReceiver);
								connectReceiverRegistered = false;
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
					this.broadcastThread.quit();
					try {
						this.appContext.unregisterReceiver(this.pairingReceiver);
					} catch (IllegalArgumentException e2) {
						BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
					} catch (Exception e1) {
						BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--37--");
					}

					if (connectBroadcastThread != null) {
						connectBroadcastThread.quit();
						connectBroadcastThread = null;
					} else {
						BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
					}
					try {
						this.appContext.unregisterReceiver(this.aclDisconnectReceiver);
						connectReceiverRegistered = false;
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
		broadcastStopped = false;
		broadcastThread.quit();
		try {
			this.appContext.unregisterReceiver(this.pairingReceiver);
		} catch (IllegalArgumentException e2) {
			BluetoothLogger.error("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
		} catch (Exception e1) {
			BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--39--");
		}

		if (this.setupSucceeded) {
				// breakRequested is checked after a successful setup, so a user abort that arrives
				// during the wait still closes the new link and returns -2.
				if (breakRequested) {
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

			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
			}
			try {
				this.appContext.unregisterReceiver(this.aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException iae) {
				BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--40--");
			}
			setupFailed = true;
			// 连接失败后，单开一个线程取消连接
			setCurrentStep(0);
			if (setupThread != null) {
				// The cancel runs on its own thread and the caller waits at most 10 s on
				// disconnectCondition. A cancel that blocks therefore cannot hold mainLock beyond that
				// bound.
				Thread thread = new Thread() {
					public void cancelSetup() {
						setupThread.cancel();
						disconnectCondition.open();
					}

					public void run() {
						cancelSetup();
					}
				};
				thread.start();
				disconnectCondition.block(10000);
				disconnectCondition.close();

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

    /**
     * Matches setCurrentStep(2), which openDevice calls once the link is up.
     */
    public static final int STEP_CONNECTED = 2;
    public static final int ERROR_OPERATION_FAILED = -4;
    private int state = -1;

    public interface StepListener {
        void onStep(int step);
    }

    /**
     * Opens the link to the device with the given MAC address, blocking the caller through enable,
     * pairing and connection. The method is synchronized and also holds mainLock, and every return
     * path unlocks mainLock first. Returns 0 when connected or already connected, -1 for a
     * malformed address, -2 for any enable, receiver, pairing or connection failure, and -3 for an
     * unknown mode or a connection wait that ran out.
     */
    @Override
    public synchronized int openDevice(String identifiers,
                                       CommunicationCallBack callback,
                                       CommunicationManagerBase.CommunicationMode mode) {
        mainLock.lock();

        // An already open link returns 0 before identifiers, callback or mode are looked at, so
        // the new arguments are ignored.
        if (connected){
            mainLock.unlock();
            return 0;
        }

        BluetoothLogger.warn("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
        BluetoothLogger.warn("BluetoothCommManager", "mac=" + identifiers);

        if (mode == CommunicationManagerBase.CommunicationMode.MODE_DUPLEX) {
            commMode = 1;

            BluetoothLogger.warn("BluetoothCommManager",
                    "opening device--CommunicationMode=MODE_DUPLEX");
        } else if (mode == CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE) {
            commMode = 0;
            BluetoothLogger.warn("BluetoothCommManager",
                    "opening device--CommunicationMode=MODE_MASTERSLAVE");
        } else {
            // An unknown mode, null included, returns -3 before any connection currentStep is reset.
            BluetoothLogger.warn("BluetoothCommManager",
                    "opening device--CommunicationMode error");
            mainLock.unlock();
            return -3;
        }

        // Per-attempt currentStep is reset before the address is checked. Even a call with an invalid
        // address discards the earlier buffers, parser and pairing flags.
        masterSlaveMode = true;
        CommunicationManagerBase.stopSearchDevices();
        macAddress = identifiers;
        this.callback = callback;
        autoConnect = false;
        connected3 = false;
        connectAttempts = 0;
        retryCount = 0;
        currentStep = -1;
        bondComplete = false;
        pairCondition = new ConditionVariable();
        createBondCount = 0;
        breakRequested = false;
        bondCompleted = false;
        pairing = false;
        stateLock = new ReentrantLock();

        closeRequested = false;
        setupFailed = false;
        lrcError = false;
        cancelRequested = false;
        retryCount2 = 0;
        pairResult = -1;
        scanTimedOut = false;
        if (scanTimeoutTimer != null) {
            BluetoothLogger.warn("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        // The frame currentStep, both buffers, the parser and frameLrc are reset together under bufferLock. A
        // reader holding the lock never sees half of the reset.
        synchronized (bufferLock) {
            frameState = FrameField.STX;
            receiveBuffer.clear();
            sendBuffer.clear();
            frameParser = new CommPacket();
            frameLrc = 0;
        }

        // Checked first because getRemoteDevice throws IllegalArgumentException on a malformed
        // address.
        if (BluetoothAdapter.checkBluetoothAddress(identifiers) == false) {
            BluetoothLogger.error("BluetoothCommManager", "bluetooth device is not legal,"
                    + identifiers);
            mainLock.unlock();
            return -1;
        }

        adapter = defaultAdapter;
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(identifiers);
        this.remoteDevice = remoteDevice;
        // The static copy is visible to every instance and is replaced by each openDevice that
        // passes the address check.
        connectedDevice = remoteDevice;

        /** 如果蓝牙没有打开，则开启蓝牙 */
        if (!adapter.isEnabled()) {
            BluetoothLogger.error("BluetoothCommManager", "Bluetooth is not open,opening now!");
            // 收广播
            HandlerThread broadcastThreadEnable = new HandlerThread(
                    "BluetoothOPThread");
            broadcastThreadEnable.start();
            Handler broadcastHandlerEnable = new Handler(
                    broadcastThreadEnable.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                appContext.registerReceiver(stateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                        null, broadcastHandlerEnable);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--1-5-");
                broadcastThreadEnable.quit();
                mainLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager",
                        "registerReceiver-unknow Exception catched--15--");
                broadcastThreadEnable.quit();
                mainLock.unlock();
                return -2;
            }

            if (adapter.enable()) {
                // Waits at most 10 s. Whether Bluetooth came up is judged only by connectSucceeded,
                // not by the value block returns.
                enableCondition.block(10000);
                enableCondition.close();
                try {
                    // The receiver is removed whether or not the broadcast arrived. Failures to
                    // unregister are only logged.
                    appContext.unregisterReceiver(stateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLogger.warn("BluetoothCommManager",
                            "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLogger.warn("BluetoothCommManager",
                            "--unknown Exception catched--42--");
                }

                broadcastThreadEnable.quit();

                if (!connectSucceeded) {
                    mainLock.unlock();
                    return -2;
                }

            } else {
                // 如果蓝牙没打开成功，则退出
                BluetoothLogger.error("BluetoothCommManager", "Bluetooth is opening failed !");
                {
                    try {
                        appContext.unregisterReceiver(stateReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLogger.warn("BluetoothCommManager",
                                "IllegalArgumentException");
                    } catch (Exception e1) {
                        BluetoothLogger.warn("BluetoothCommManager",
                                "--unknown Exception catched--41--");
                    }
                }
                broadcastThreadEnable.quit();
                mainLock.unlock();
                return -2;
            }
        }

        /*** 如果蓝牙设备正在扫描，则停止搜索 */
        if (adapter.isDiscovering() == true) {
            BluetoothLogger.error("BluetoothCommManager", "is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }

        // 动态注册接收配对广播以及设备状态改变的广播
        broadcastThread = new HandlerThread(
                "landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter bluetoothPairingRequest = new IntentFilter();
        bluetoothPairingRequest
                .addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bluetoothPairingRequest
                .addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Highest priority, so ordered pairing broadcasts reach this receiver before
        // lower-priority receivers.
        bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);

        try {
            appContext.registerReceiver(pairingReceiver,
                    bluetoothPairingRequest, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--2-5-");
            broadcastThread.quit();
            mainLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager",
                    "registerReceiver-unknow Exception catched--16--");
            broadcastThread.quit();
            mainLock.unlock();
            return -2;
        }
        // Reset only after the pairing receiver is registered.
        receiverReady = false;
        BluetoothLogger
                .warn("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
                        + connectReceiverRegistered);
        // 注册监听ACL断开的广播
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e2) {
                BluetoothLogger.warn(
                        "BluetoothCommManager",
                        "Receiver not registered--8--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager",
                        "--unknown Exception catched--43--");
            }
            connectBroadcastThread = new HandlerThread(
                    "landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(
                    connectBroadcastThread.getLooper());
            IntentFilter aclDisconectedIntent = new IntentFilter();
            aclDisconectedIntent
                    .addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            aclDisconectedIntent.setPriority(Integer.MAX_VALUE);

            try {
                appContext.registerReceiver(aclDisconnectReceiver,
                        aclDisconectedIntent, null, connectBroadcastHandler);
            } catch (IllegalStateException e) {
                // The pairing receiver is already registered at this point. Both receivers and
                // both threads are released before returning.
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager",
                        "IllegalStateException--3-5-");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger
                            .error("BluetoothCommManager",
                                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e2) {
                    BluetoothLogger.warn("BluetoothCommManager",
                            "--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                mainLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager",
                        "registerReceiver-unknow Exception catched--17--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger
                            .error("BluetoothCommManager",
                                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e1) {
                    BluetoothLogger.warn("BluetoothCommManager",
                            "--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                mainLock.unlock();
                return -2;
            }

            connectReceiverRegistered = true;
        }

        setupSucceeded = false;

        this.setupThread = new SetupConnectionThread(remoteDevice);

        BluetoothLogger.warn("BluetoothCommManager", "opendevice()--cancelDiscovery");
        adapter.cancelDiscovery();
        BluetoothLogger.warn("BluetoothCommManager", "phone model=" + Build.MODEL);

        // needPair 0 skips createBond and connects without pairing.
        if (needPair == 0) {
            BluetoothLogger
                    .warn("BluetoothCommManager",
                            "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setCurrentStep(1);
        } else if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                bondedLastTime = false;
                // A false result from createBond still goes on to connect, without waiting for
                // pairing.
                if (BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice) == false) {
                    BluetoothLogger.error("BluetoothCommManager",
                            "ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setCurrentStep(1);
                } else {
                    BluetoothLogger
                            .warn("BluetoothCommManager",
                                    "opendevice()--wait pair");

                    // 等待配对结果，最多40秒
                    boolean pairResult = pairCondition
                            .block(40000);
                    pairCondition.close();
                    pairCondition = null;
                    if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setCurrentStep(1);
                    } else {
                        BluetoothLogger.debug("BluetoothCommManager",
                                "pairing=" + pairing + ",block ret="
                                        + pairResult + ",creabBondCount="
                                        + createBondCount);
                        // Bonding did not finish within the wait. If there was no pairing and no
                        // signal, the connection is tried anyway with pairResult 0. If pairing is
                        // under way or createBondCount is below 6, everything is torn down and -2
                        // is returned. Otherwise the connection is tried with pairResult 0.
                        if (!pairing && !pairResult) {
                            this.pairResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setCurrentStep(1);
                        } else if (pairing || createBondCount < 6) {
                            // close receiver
                            broadcastThread.quit();
                            try {
                                appContext
                                        .unregisterReceiver(pairingReceiver);
                            } catch (IllegalArgumentException e2) {
                                BluetoothLogger
                                        .error("BluetoothCommManager",
                                                "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                            } catch (Exception e) {
                                BluetoothLogger
                                        .warn("BluetoothCommManager",
                                                "--unknown Exception catched--45--");
                            }
                            // The static registration flag is cleared only when unregistering
                            // actually succeeded.
                            if (connectBroadcastThread != null) {
                                connectBroadcastThread.quit();
                                connectBroadcastThread = null;
                            } else {
                                BluetoothLogger
                                        .warn("BluetoothCommManager",
                                                "broadcastThreadConnect=null");
                            }
                            try {
                                appContext
                                        .unregisterReceiver(aclDisconnectReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException e2) {
                                BluetoothLogger
                                        .warn("BluetoothCommManager",
                                                "Receiver not registered--133--");
                            } catch (Exception e) {
                                BluetoothLogger
                                        .warn("BluetoothCommManager",
                                                "--unknown Exception catched--46--");
                            }

                            // Step 0 is reported before the setup thread is cancelled.
                            setCurrentStep(0);
                            if (setupThread != null) {
                                // 连接时退出，应该释放所有已经获取的资源
                                SetupConnectionThread thread_temp = setupThread;

                                // The setup is cancelled before the thread is interrupted. The 100
                                // ms sleep follows before returning.
                                setupThread.cancel();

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
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            BluetoothLogger
                                    .error("BluetoothCommManager",
                                            "opendevice--pair timeout or pinCode wrong");
                            mainLock.unlock();
                            return -2;
                        } else {
                            this.pairResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setCurrentStep(1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager",
                        "Exception e--ClsUtils.createBond fail.");

                if (setupThread == null) {
                    BluetoothLogger.error("BluetoothCommManager",
                            "mSetupConnectionThread=null--5--");
                    broadcastThread.quit();
                    try {
                        appContext
                                .unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e2) {
                        BluetoothLogger
                                .error("BluetoothCommManager",
                                        "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                    } catch (Exception e1) {
                        BluetoothLogger
                                .warn("BluetoothCommManager",
                                        "--unknown Exception catched--45--");
                    }
                    if (connectBroadcastThread != null) {
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    } else {
                        BluetoothLogger
                                .warn("BluetoothCommManager",
                                        "broadcastThreadConnect=null");
                    }
                    try {
                        appContext.unregisterReceiver(aclDisconnectReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException e2) {
                        BluetoothLogger
                                .warn("BluetoothCommManager",
                                        "Receiver not registered--133--");
                    } catch (Exception e1) {
                        BluetoothLogger
                                .warn("BluetoothCommManager",
                                        "--unknown Exception catched--46--");
                    }

                    setCurrentStep(0);
                    if (setupThread != null) {
                        // 连接时退出，应该释放所有已经获取的资源
                        SetupConnectionThread thread_temp = setupThread;

                        setupThread.cancel();

                        try {
                            thread_temp.interrupt();
                        } catch (Exception e1) {
                            BluetoothLogger
                                    .warn("BluetoothCommManager",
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
            // Reached for both BOND_BONDED and BOND_BONDING, so no createBond is issued.
            bondedLastTime = true;
            BluetoothLogger
                    .warn("BluetoothCommManager",
                            "bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            setCurrentStep(1);
        }

        // 记录等待连接所花的时间
        long timeoutElapsed = System.currentTimeMillis();

        // Waits at most 60 s. The outcome is read from setupSucceeded, not from the value block
        // returns.
        connectCondition.block(60000);
        connectCondition.close();

        timeoutElapsed = System.currentTimeMillis() - timeoutElapsed;
        // Static, so this clears the flag for all instances.
        bondCompleted = false;
        // close receiver
        broadcastThread.quit();

        try {
            appContext.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException e2) {
            BluetoothLogger
                    .error("BluetoothCommManager",
                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        } catch (Exception e) {
            BluetoothLogger.warn("BluetoothCommManager",
                    "--unknown Exception catched--47--");
        }

        if (setupSucceeded){
            // breakRequested can be set while this thread waits. Even an established link is
            // then closeRequested through closeInner and reported as -2.
            if (!breakRequested) {
                BluetoothLogger.error("BluetoothCommManager", "creat CtrlThread");
                // Both worker threads are started before connected is set, so connected being true
                // means they are running.
                ctrlThread = new CtrlThread();
                ctrlThread.start();
                BluetoothLogger.error("BluetoothCommManager", "creat UnpackDataThread");
                unpackThread = new UnpackDataThread();
                unpackThread.start();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                connected = true;
                connecting = false;
                setCurrentStep(2);
                setupThread = null;
                BluetoothLogger.error("BluetoothCommManager",
                        "connecting bluetooth success");
                mainLock.unlock();
                return 0;

            } else {
                BluetoothLogger
                        .error("BluetoothCommManager",
                                "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                closeInner();
                mainLock.unlock();
                return -2;
            }
        } else {
            BluetoothLogger
                    .error("BluetoothCommManager",
                            "mSetupConnectionSuccess="
                                    + setupSucceeded);
            if (connectBroadcastThread != null) {
                connectBroadcastThread.quit();
                connectBroadcastThread = null;
            } else {
                BluetoothLogger.warn("BluetoothCommManager",
                        "broadcastThreadConnect=null");
            }
            try {
                appContext.unregisterReceiver(aclDisconnectReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e2) {
                BluetoothLogger.warn("BluetoothCommManager",
                        "Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager",
                        "--unknown Exception catched--48--");
            }

            // Marks the failure before the setup thread is cancelled.
            setupFailed = true;
            setCurrentStep(0);
            if (setupThread != null) {
                // 连接失败，先断开连接，再中断线程
                SetupConnectionThread thread_temp = setupThread;
                // cancelSetup runs on a helper thread so a cancel that hangs holds openDevice for
                // at most 10 s. The setup thread is interrupted only after that wait. thread_temp
                // keeps the reference because setupThread is cleared afterwards.
                new Thread() {
                    @Override
                    public void run() {
                        setupThread.cancel();
                        disconnectCondition.open();
                    }
                }.start();

                disconnectCondition.block(10 * 1000);
                disconnectCondition.close();
                try {
                    thread_temp.interrupt();
                } catch (Exception e1) {
                    BluetoothLogger.warn("BluetoothCommManager",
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
            BluetoothLogger.error("BluetoothCommManager",
                    "connecting bluetooth failed");
            mainLock.unlock();
            // Tells a timed-out wait apart from an early failure. Example: if connectCondition
            // gave up after 60 000 ms, the elapsed time is above 59 000 and the result is -3. If
            // the setup thread failed and signalled after 12 000 ms, the result is -2. mainLock is
            // already released at this point.
            if (timeoutElapsed > 59000) {
                return -3;
            }
            return -2;

        }
    }
	/** Start Flag for setuping bluetooth connection */
	private static final int START_CONNECTION = 1;

	private enum TaskState {
		NOTSTART,
		START,
		FINISHED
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
						setupThread.cancel();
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
	private int workState = 0;
	public static final int VALUE_TWO = 2;
	public static final int VALUE_NINE = 9;
	private int mLaterBoot = 0;
	private int frameTotal = 0;

	// Sends an UNS file to the device: handshake with the file CRC and size, then the data in
	// 4096-byte frames of 1024-byte packets, then the end frame.
	private void downloadFile(String filePath, DownloadCallback callback) {
		byte[] receiveBuffer = receiveBuffer2;
		int readLen = -1;
		pendingCallback = callback;
		if (!connected) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			Thread thread = new Thread() {
				@Override
				public void run() {
					if (pendingCallback != null) {
						pendingCallback.onDownloadError(-6);
					}
				}
			};
			thread.start();
			return;
		}
		downloadCallback = callback;
		downloading = true;
		downloadState = DownloadState.DOWNLOAD_START;
		downloadIdle = false;
		downloadAborted = false;
		downloadOffset = 0;
		for (int i = 0; i < receiveBuffer.length; i++) {
			receiveBuffer[i] = 0;
		}
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "filePath=" + filePath);
		FileInputStream is;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad FileNotFoundException--1");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			Thread t1 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-4);
					}
				}
			};
			t1.start();
			return;
		}
		int size;
		try {
			size = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad IOException--1");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			Thread t2 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-5);
					}
				}
			};
			t2.start();
			return;
		}
		byte[] buff = new byte[size];
		try {
			readLen = is.read(buff);
		} catch (IOException e3) {
			e3.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "is.read failed--IOException--");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e4) {
				e4.printStackTrace();
			}
			Thread t3 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-5);
					}
				}
			};
			t3.start();
			return;
		}
		if (readLen != size) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "file size!=readLen,size=" + size + ",readLen=" + readLen);
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e5) {
				e5.printStackTrace();
			}
			Thread t4 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-5);
					}
				}
			};
			t4.start();
			return;
		}
		if (readLen < 16) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "fileLen<16, no surport this file");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e6) {
				e6.printStackTrace();
			}
			Thread t5 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-1);
					}
				}
			};
			t5.start();
			return;
		}
		try {
			is.close();
		} catch (IOException e7) {
			e7.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "is.close() failed--IOException--11--");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			Thread t6 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-5);
					}
				}
			};
			t6.start();
			return;
		}
		byte[] data = new byte[16];
		int readLen16 = 16;
		for (int i2 = 0; i2 < readLen16; i2++) {
			data[i2] = buff[i2];
		}
		try {
			String fileTypeString = new String(data, new String("UTF-8"));
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "fileTypeString=" + fileTypeString);
			if (fileTypeString.contains("LANDI-UNS")) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "file is UNS file");
			} else {
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "no surport type");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				Thread t7 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-1);
						}
					}
				};
				t7.start();
				return;
			}
		} catch (UnsupportedEncodingException e8) {
			e8.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "UnsupportedEncodingException");
		}
		if (clearDeviceBuffer) {
			BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "clear device buffer");
			downloadBuffer.clear();
			downloadBuffer.add((byte) 0x30);
			downloadBuffer.add((byte) 0x43);
			downloadOffset = 0;
			for (int i3 = 0; i3 < receiveBuffer.length; i3++) {
				receiveBuffer[i3] = 0;
			}
			this.downloadAborted = false;
			this.downloadIdle = true;
			int res = this.exchangeData3(downloadBuffer, 10000L);
			if (res < 0) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;
				Thread t8 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-16);
						}
					}
				};
				t8.start();
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
			downloadCondition.block(10000L);
			downloadCondition.close();
			receiveBuffer = receiveBuffer2;
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + downloadState);
			if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
				switch (downloadState) {
				case DOWNLOAD_ERROR:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					clearDeviceBuffer = false;
					Thread t11 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-16);
							}
						}
					};
					t11.start();
					return;
				case DOWNLOAD_TIMEOUT:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					clearDeviceBuffer = false;
					Thread t10 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-16);
							}
						}
					};
					t10.start();
					return;
				default:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					clearDeviceBuffer = false;
					Thread t12 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-16);
							}
						}
					};
					t12.start();
					return;
				}
			} else if (receiveBuffer[0] == 0x30 && receiveBuffer[1] == 0x05) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "clear device buf successful");
			} else {
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "clear device buf failed");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearDeviceBuffer = false;
				Thread t9 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-16);
						}
					}
				};
				t9.start();
				return;
			}
		}
		Crc16Calculator calculator = new Crc16Calculator();
		short cac_uns_CRC16 = calculator.crc16(buff);
		byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
		byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff) + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xff)
				+ ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));
		int totalFrame = (size + 4096 - 1) / 4096;
		// handshake: 0x70, CRC16 (hi, low), file size (big endian)
		byte[] data2 = new byte[20];
		data2[0] = 0x70;
		data2[1] = cac_uns_CRC16_hi;
		data2[2] = cac_uns_CRC16_low;
		data2[3] = (byte) ((size >> 24) & 0xff);
		data2[4] = (byte) ((size >> 16) & 0xff);
		data2[5] = (byte) ((size >> 8) & 0xff);
		data2[6] = (byte) (size & 0xff);
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "size=" + size + ",data[3]=" + (data2[3] & 0xff) + ",data[4]=" + (data2[4] & 0xff)
				+ ",data[5]=" + (data2[5] & 0xff) + ",data[6]=" + (data2[6] & 0xff));
		downloadBuffer.clear();
		for (int i4 = 0; i4 < 7; i4++) {
			downloadBuffer.add(Byte.valueOf(data2[i4]));
		}
		downloadOffset = 0;
		for (int i5 = 0; i5 < receiveBuffer.length; i5++) {
			receiveBuffer[i5] = 0;
		}
		downloadAborted = false;
		downloadIdle = true;
		int res2 = exchangeData3(downloadBuffer, 10000L);
		if (res2 < 0) {
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			Thread t13 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			};
			t13.start();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
		downloadCondition.block(10000L);
		downloadCondition.close();
		receiveBuffer = receiveBuffer2;
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + downloadState);
		if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
			switch (downloadState) {
			case DOWNLOAD_ERROR:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				Thread t18 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t18.start();
				return;
			case DOWNLOAD_TIMEOUT:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				Thread t17 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t17.start();
				return;
			default:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				Thread t19 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t19.start();
				return;
			}
		} else if (receiveBuffer[0] != 0x70) {
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "hand shake failed,tmprcv!=0x70");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			Thread t20 = new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			};
			t20.start();
			return;
		} else {
			// the device answers with its stored CRC and the number of frames it already holds
			byte rcv_CRC16_hi = receiveBuffer[1];
			byte rcv_CRC16_low = receiveBuffer[2];
			int rcvframeno = ((receiveBuffer[3] * 256) & 0xff00) + (receiveBuffer[4] & 0xff);
			if (rcvframeno == 65535) {
				rcvframeno = 0;
			}
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcvframeno);
			boolean crcth = false;
			if (cac_uns_CRC16_hi == rcv_CRC16_hi && cac_uns_CRC16_low == rcv_CRC16_low) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "receive crc==send crc");
			} else {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "receive crc!=send crc");
				crcth = true;
			}
			downloadBuffer.clear();
			downloadBuffer.add((byte) 0x06);
			downloadBuffer.add((byte) 0x42);
			downloadOffset = 0;
			for (int i6 = 0; i6 < receiveBuffer.length; i6++) {
				receiveBuffer[i6] = 0;
			}
			downloadAborted = false;
			downloadIdle = true;
			int res3 = exchangeData3(downloadBuffer, 10000L);
			if (res3 < 0) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				Thread t21 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t21.start();
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
			downloadCondition.block(10000L);
			downloadCondition.close();
			receiveBuffer = receiveBuffer2;
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + downloadState);
			if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
				switch (downloadState) {
				case DOWNLOAD_ERROR:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					Thread t24 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					};
					t24.start();
					return;
				case DOWNLOAD_TIMEOUT:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					Thread t23 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					};
					t23.start();
					return;
				default:
					BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					Thread t25 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-3);
							}
						}
					};
					t25.start();
					return;
				}
			} else if (receiveBuffer[0] != 0x06 || receiveBuffer[1] != 0x42) {
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				Thread t22 = new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				};
				t22.start();
				return;
			} else {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e9) {
					e9.printStackTrace();
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad IOException");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					Thread t26 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-100);
							}
						}
					};
					t26.start();
					return;
				}
				byte[] tmpdata = new byte[1024];
				byte[] tmpdata2 = new byte[(tmpdata.length + 4)];
				int sendLen = 0;
				int sendLeft = size;
				int i;
				for (i = 0; i < totalFrame; i++) {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "totalFrame=" + totalFrame + ",rcvFrameno=" + rcvframeno + ",i=" + i);
					// each 4096-byte frame goes out as four 1024-byte packets
					for (int j = 0; j < 4096; j += 1024) {
						if (this.downloadCancelled) {
							if (suspendDownload() == 0) {
								BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoadSuspend ok");
								Thread t29 = new Thread() {
									@Override
									public void run() {
										if (downloadCallback != null) {
											downloadCallback.onDownloadError(-14);
										}
									}
								};
								t29.start();
							} else {
								BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "downLoadSuspend failed");
								Thread t30 = new Thread() {
									@Override
									public void run() {
										if (downloadCallback != null) {
											downloadCallback.onDownloadError(-15);
										}
									}
								};
								t30.start();
							}
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							downloadCancelled = false;
							return;
						}
						int h = 0;
						int realSize;
						if (sendLeft > 1024) {
							realSize = 1024;
						} else {
							realSize = sendLeft;
						}
						BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "h=" + h + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
						int k;
						for (k = 0; k < realSize; k++) {
							tmpdata[k] = buff[k + sendLen];
						}
						int sent = k;
						sendLen += sent;
						sendLeft = size - sendLen;
						// frames the device already holds are skipped when the CRC matches
						if (crcth || i >= rcvframeno) {
							tmpdata2[0] = (byte) (i / 256);
							tmpdata2[1] = (byte) (i % 256);
							if (j != 3072 && sent >= 1024) {
								tmpdata2[2] = 0;
							} else {
								tmpdata2[2] = Byte.MIN_VALUE;
							}
							tmpdata2[3] = 0;
							BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "sendData[2]=" + tmpdata2[2] + ",sendData[3]=" + tmpdata2[3] + ",realsize=" + sent);
							System.arraycopy(tmpdata, 0, tmpdata2, 4, sent);
							downloadBuffer.clear();
							for (int m = 0; m < sent + 4; m++) {
								downloadBuffer.add(Byte.valueOf(tmpdata2[m]));
							}
							downloadAborted = true;
							downloadIdle = false;
							int res4 = exchangeData3(downloadBuffer, 1000L);
							if (res4 < 0) {
								BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
								downloadBuffer.clear();
								downloading = false;
								downloadAborted = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								Thread t28 = new Thread() {
									@Override
									public void run() {
										if (downloadCallback != null) {
											downloadCallback.onDownloadError(-100);
										}
									}
								};
								t28.start();
								return;
							}
							BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
							downloadCondition.block(10000L);
							downloadCondition.close();
							BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
							BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + downloadState);
							if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
								switch (downloadState) {
								case DOWNLOAD_ERROR:
									BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
									downloadBuffer.clear();
									downloading = false;
									downloadAborted = false;
									downloadOffset = 0;
									downloadIdle = true;
									downloadState = DownloadState.DOWNLOAD_END;
									Thread t33 = new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-100);
											}
										}
									};
									t33.start();
									return;
								case DOWNLOAD_TIMEOUT:
									BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
									downloadBuffer.clear();
									downloading = false;
									downloadAborted = false;
									downloadOffset = 0;
									downloadIdle = true;
									downloadState = DownloadState.DOWNLOAD_END;
									Thread t32 = new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-12);
											}
										}
									};
									t32.start();
									return;
								default:
									BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
									downloadBuffer.clear();
									downloading = false;
									downloadAborted = false;
									downloadOffset = 0;
									downloadIdle = true;
									downloadState = DownloadState.DOWNLOAD_END;
									Thread t34 = new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-100);
											}
										}
									};
									t34.start();
									return;
								}
							}
							try {
								Thread.sleep(30L);
							} catch (InterruptedException e10) {
								e10.printStackTrace();
								BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad IOException");
								downloadBuffer.clear();
								downloading = false;
								downloadAborted = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								Thread t35 = new Thread() {
									@Override
									public void run() {
										if (downloadCallback != null) {
											downloadCallback.onDownloadError(-100);
										}
									}
								};
								t35.start();
								return;
							}
						}
					}
					if (crcth || i >= rcvframeno) {
						currentFrame = i;
						frameTotal = totalFrame;
						Thread t36 = new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadProgress(currentFrame + 1, frameTotal);
								}
							}
						};
						t36.start();
					}
				}
				if (i != totalFrame) {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "Download failed--" + i + " files downloaded");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					Thread t37 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-100);
							}
						}
					};
					t37.start();
					return;
				}
				downloadBuffer.clear();
				for (int i8 = 0; i8 < endFrame.length; i8++) {
					downloadBuffer.add(Byte.valueOf(endFrame[i8]));
				}
				downloadOffset = 0;
				for (int i9 = 0; i9 < receiveBuffer.length; i9++) {
					receiveBuffer[i9] = 0;
				}
				downloadAborted = false;
				downloadIdle = true;
				// the device needs longer to confirm larger files
				long timeout = 6000L + (long) (0.04 * size);
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "size=" + size + ",timeout=" + timeout);
				if (exchangeData3(downloadBuffer, timeout) < 0) {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					Thread t38 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-100);
							}
						}
					};
					t38.start();
					return;
				}
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");
				downloadCondition.block(timeout + 5L);
				downloadCondition.close();
				receiveBuffer = receiveBuffer2;
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");
				BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + downloadState);
				if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
					switch (downloadState) {
					case DOWNLOAD_ERROR:
						BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						Thread t42 = new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadError(-100);
								}
							}
						};
						t42.start();
						return;
					case DOWNLOAD_TIMEOUT:
						BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						Thread t41 = new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadError(-100);
								}
							}
						};
						t41.start();
						return;
					default:
						BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadIdle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						Thread t43 = new Thread() {
							@Override
							public void run() {
								if (downloadCallback != null) {
									downloadCallback.onDownloadError(-100);
								}
							}
						};
						t43.start();
						return;
					}
				} else if (receiveBuffer[0] != 0x60 || receiveBuffer[1] != 0x05) {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					Thread t39 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-100);
							}
						}
					};
					t39.start();
					return;
				} else {
					BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "Download successful");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					Thread t40 = new Thread() {
						@Override
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadComplete();
							}
						}
					};
					t40.start();
					closeResource();
					return;
				}
			}
		}
	}

	private void downloadFromPath(String filePath, DownloadCallback callback) {
		BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "filePath=" + filePath);
		mLaterBoot = 0;
		pendingCallback = callback;
		downloadCallback = callback;
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "newLand download--0");
			mLaterBoot = 1;
		}
		byte[] buff = readFileBytes(filePath);
		int size = buff.length;
		if (size == 1) {
			// a one-byte result carries the read error code
			BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad FileNotFoundException");
			downloading = false;
			downloadIdle = true;
			switch (buff[0]) {
			case 1:
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-4);
						}
					}
				}.start();
				break;
			case 2:
				new Thread() {
					@Override
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-5);
						}
					}
				}.start();
				break;
			default:
				break;
			}
		} else if (size < 16) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "fileLen<16, no surport this file");
			downloading = false;
			downloadIdle = true;
			new Thread() {
				@Override
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-1);
					}
				}
			}.start();
		} else {
			downloadBytes(buff, callback);
		}
	}

	static final String tag = "BluetoothCommManager";
	
	private static final int FILE_TYPE_CTRL = 0;
    private static final int FILE_TYPE_USER = 1;
    private static final int FILE_TYPE_PARA = 2;
    private static final int FILE_TYPE_FORM = 3;
    private static final int FILE_TYPE_FONT = 4;
    private static final int FILE_TYPE_USCFG = 5;
    private static final int FILE_TYPE_DBCFG = 6;
    private static final int FILE_TYPE_PROMPT = 7;
    private static final int FILE_TYPE_BTFW = 8;
    private static final int FILE_TYPE_GM = 9;
    /**
     * Used for a whole file whose 16-byte tag matches none of the known names. It is sent as a
     * single file instead of being rejected.
     */
    private static final int FILE_TYPE_NO_SUPPORT = 51;	// To support upgrading other files besides our specified files
    
	/**
	 * Checks one uns table entry. len must be at least 16 because the first 16 bytes of each
	 * sub-file are read as its type tag. Comparing len with total - offset, not offset + len with
	 * total, keeps a large offset from overflowing. Example: total 1000, offset 900, len 100
	 * passes; len 101 fails.
	 */
	private static boolean isUnsEntryInRange(int total, int offset, int len) {
		return offset >= 0 && len >= 16 && len <= total - offset;
	}

	/**
	 * Resets the download state and reports -13 from a new thread. It returns before anything is
	 * sent, so it is safe to call before the 0x70 header goes out.
	 */
	private void abortInvalidUns() {
		downloadBuffer.clear();
		downloading = false;
		downloadAborted = false;
		downloadOffset = 0;
		downloadIdle = true;
		downloadState = DownloadState.DOWNLOAD_END;
		new Thread(){
			public void run() {
				if (downloadCallback != null)
					downloadCallback.onDownloadError(-13);
			}
		}.start();
	}

	/**
	 * Sends rawFileData as either a uns bundle or one plain file. Order: a 0x70 header with CRC,
	 * wait for the reply, each file through downloadData, then the end frame with its own wait.
	 * Every exit path clears the buffer and sets downloading false, downloadIdle true and
	 * downloadState DOWNLOAD_END.
	 */
	private void downloadBytes(final byte[] rawFileData, final DownloadCallback cb) {
		// Kept apart from downloadCallback because the not-open branch never assigns
		// downloadCallback. Its error thread reads pendingCallback instead.
		pendingCallback = cb;
		if (connected == false) {		// Communication passage is not open, log an error and return
			BluetoothLogger.error(tag, LogPrefix.get() + " Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadIdle = true;
			
			new Thread(){
				public void run() {
					if (pendingCallback != null)
						pendingCallback.onDownloadError(-6);
				}
			}.start();
		} else {
			downloadCallback = cb;
			downloading = true;
			downloadState = DownloadState.DOWNLOAD_START;
			downloadIdle = false;
			downloadAborted = false;
			downloadOffset = 0;
			
			// Clear the receive buffer first
			for (int i = 0; i < this.receiveBuffer2.length; i++) {
				this.receiveBuffer2[i] = 0;
			}
			
			int fileType = -1;
			
			int i, j, k, h;
			int fileOffSet;
			int fileLen;
			int fileNum;
			int singleFileTotalFrame;
			int subFileType;
			
			final int byteCount = rawFileData.length;
			
			/*--------------------obtain information of uns file--------------------*/
			byte[] ctrlDataTemp;
			String as = "UTF-8";
			String ctrlData;
			
			byte uns_CRC16_hi = 0;
			byte uns_CRC16_low = 0;
			byte cac_uns_CRC16_hi = 0;
			byte cac_uns_CRC16_low = 0;		
			short cac_uns_CRC16 = 0;
		
			// In mode 0 the first 16 bytes are a type tag, so rawFileData needs at least 16 bytes
			// here. In mode 1, or any other mode, there is no tag and the data takes the
			// plain-file path below.
			if (downloadMode == 0) {
				/**Read uns description information*/
				ctrlDataTemp =  new byte[16];
				for (int k1 = 0; k1 < 16; k1++) {
					ctrlDataTemp[k1] = rawFileData[k1];
				}
				try {
					ctrlData = new String(ctrlDataTemp, new String(as));
					BluetoothLogger.warn(tag, LogPrefix.get() + "fileTypeString=" + ctrlData);
					// Tags are tested with contains in this order and the first match wins. A tag
					// holding both "PAR" and "LANDI-UNS" is treated as PARA, and "GM" only counts
					// when no longer name matched.
					if (ctrlData.contains("CTRL")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is CTRL file");
						fileType = FILE_TYPE_CTRL;
					} else if (ctrlData.contains("USER")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is USER file");
						fileType = FILE_TYPE_USER;
					} else if (ctrlData.contains("PAR")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is PARA file");
						fileType = FILE_TYPE_PARA;
					} else if (ctrlData.contains("LANDI-UNS")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is UNS file");
						fileType = FILE_TYPE_FORM;
					}else if (ctrlData.contains("FONT")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is FONT file");
						fileType = FILE_TYPE_FONT;
					}else if (ctrlData.contains("USCFG")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is USCFG file");
						fileType = FILE_TYPE_USCFG;
					}else if (ctrlData.contains("DBCFG")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is DBCFG file");
						fileType = FILE_TYPE_DBCFG;
					}else if (ctrlData.contains("PMPT")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is PROMPT file");
						fileType = FILE_TYPE_PROMPT;
					}else if (ctrlData.contains("BTFW")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is BTFW file");
						fileType = FILE_TYPE_BTFW;
					}else if (ctrlData.contains("GM")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is GM file");
						fileType = FILE_TYPE_GM;
					} else {
						BluetoothLogger.error(tag, LogPrefix.get() + "no surport type, set type=NO_SUPPORT, then download it to mPOS directly");
						fileType = FILE_TYPE_NO_SUPPORT;
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLogger.error(tag, LogPrefix.get() + "download:UnsupportedEncodingException");
				}
			} else if (downloadMode == 1) {
				fileType = 50;
			}
				
			i = 0;
			int data_CRC16_hi = 0;
			int data_CRC16_low = 0;
			short data_CRC16 = 0;
			
			if (fileType == FILE_TYPE_FORM) {
				this.downloadStarted = true;
				// Bytes 16..19 hold the bundle CRC and the file count, so fewer than 20 bytes
				// cannot be parsed.
				if (byteCount < 20) {
					BluetoothLogger.error(tag, LogPrefix.get() + "uns header too short, size=" + byteCount);
					abortInvalidUns();
					return;
				}
				uns_CRC16_low = rawFileData[16];
				uns_CRC16_hi = rawFileData[17];
				// File count, low byte first. The mask undoes sign extension: bytes 0x03,0x01 give
				// 3 + 256 = 259.
				fileNum = (((int) rawFileData[18]) & 0xFF) + ((256 * (int) rawFileData[19]) & 0xFF00);
				BluetoothLogger.warn(tag, LogPrefix.get() + "rawFileData[16]="+rawFileData[16] + ",rawFileData[17]="+rawFileData[17]  + ",rawFileData[18]="+rawFileData[18]  + ",rawFileData[19]="+rawFileData[19]);
				BluetoothLogger.warn(tag, LogPrefix.get() + "((int)rawFileData[18])&0xff="+ (((int) rawFileData[18]) & 0xFF));
				BluetoothLogger.warn(tag, LogPrefix.get() + "fileNum="+ fileNum);
				// The file table starts at byte 128, with 32 bytes per entry. Example: fileNum 2
				// needs at least 192 bytes. Even at the largest count, 65535, the product cannot
				// overflow.
				if (128 + fileNum * 32 > byteCount) {
					BluetoothLogger.error(tag, LogPrefix.get() + "uns file table out of range, fileNum=" + fileNum + ",size=" + byteCount);
					abortInvalidUns();
					return;
				}

			
				/**计算校验uns_CRC16*/
				BluetoothLogger.warn(tag, LogPrefix.get() + "uns_CRC16_hi="+uns_CRC16_hi + ",uns_CRC16_low="+uns_CRC16_low);
				
				// The CRC covers the file count, the table and all file data, but not the 16-byte
				// tag or the two stored CRC bytes at 16 and 17.
				byte[] cal_uns_CRC =  new byte[byteCount-18];
				for (k = 18; k < rawFileData.length; k++) {	// CRC covers everything after the first 18 bytes
					cal_uns_CRC[k-18] = rawFileData[k];
				}
				Crc16Calculator crc16Cal=new Crc16Calculator();
				cac_uns_CRC16 = (short) crc16Cal.crc16(cal_uns_CRC);
				
				cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
				cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
				BluetoothLogger.warn(tag, LogPrefix.get() + "cac_uns_CRC16_hi="+ (cac_uns_CRC16_hi&0xff)  + ",cac_uns_CRC16_low="+(cac_uns_CRC16_low&0xff) + ",cac_uns_CRC16="+ (cac_uns_CRC16&0xFFFF));	
				
				// The stored CRC is low byte first, at 16, then high byte at 17. Both halves must
				// match.
				if ((cac_uns_CRC16_low != uns_CRC16_low) || (cac_uns_CRC16_hi != uns_CRC16_hi)) { 
					BluetoothLogger.error(tag, LogPrefix.get() + "uns CRC wrong");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					this.downloadState = DownloadState.DOWNLOAD_END;
					new Thread(){
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-13);
						}
					}.start();
					return;
				}
				
				// This first pass checks every entry and counts frames before anything is sent. A
				// bad entry therefore aborts without leaving a partial upgrade on the device.
				totalFrameCount = 0;
				k = 0;
				downloadTotal = 0;
				for (k = 0; k < fileNum; k++) {
					// Offset and length are 32-bit little-endian values at entry bytes 0..3 and
					// 4..7. Example: 00 10 00 00 gives 4096. If the top byte is 0x80 or higher the
					// value is negative, and isUnsEntryInRange rejects it.
					fileOffSet=(256*256*256*(int)rawFileData[131+k*32] & 0xFF000000)+
							 (256*256*(int)rawFileData[130+k*32] & 0xFF0000)+
							 (256*(int)rawFileData[129+k*32] & 0xFF00) + ((int)rawFileData[128+k*32] & 0xFF);
					fileLen=(256*256*256*(int)rawFileData[135+k*32] & 0xFF000000)+
							 (256*256*(int)rawFileData[134+k*32] & 0xFF0000)+
							 (256*(int)rawFileData[133+k*32] & 0xFF00) + ((int)rawFileData[132+k*32] & 0xFF);
					BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);
					if (!isUnsEntryInRange(byteCount, fileOffSet, fileLen)) {
						BluetoothLogger.error(tag, LogPrefix.get() + "k="+k+",uns file entry out of range");
						abortInvalidUns();
						return;
					}
					ctrlDataTemp = new byte[16];//文件类型
					//获取文件类型
					for (h = 0; h < 16; h++) {
						ctrlDataTemp[h] = rawFileData[h + fileOffSet];
					}
					subFileType =  -1;
					try {
						ctrlData = new String(ctrlDataTemp, new String(as));
						BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",fileTypeString=" + ctrlData);
						if (ctrlData.contains("CTRL")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is CTRL file");
							subFileType = FILE_TYPE_CTRL;
						} else if (ctrlData.contains("USER")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is USER file");
							subFileType = FILE_TYPE_USER;
						} else if (ctrlData.contains("PAR")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is PARA file");
							subFileType = FILE_TYPE_PARA;
							// The range check above used the full length. Only the frame count
							// uses the 8192 cap.
							if (fileLen > 8192) {
								BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",PARA file--fileLen="+fileLen);
							}
						}else if (ctrlData.contains("FONT")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is FONT file");
							subFileType = FILE_TYPE_FONT;
						} else if (ctrlData.contains("USCFG")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is USCFG file");
							subFileType = FILE_TYPE_USCFG;
						} else if (ctrlData.contains("DBCFG")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is DBCFG file");
							subFileType = FILE_TYPE_DBCFG;
						} else if (ctrlData.contains("PMPT")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is PROMPT file");
							subFileType = FILE_TYPE_PROMPT;
						}else if (ctrlData.contains("BTFW")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is BTFW file");
							subFileType = FILE_TYPE_BTFW;
						}else if (ctrlData.contains("GM")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is GM file");
							subFileType = FILE_TYPE_GM;
						} else {
							// An unknown sub-file tag inside a bundle is an error (-2), unlike an
							// unknown whole-file tag, which is sent anyway.
							BluetoothLogger.error(tag, LogPrefix.get() + "k="+k+",no surport type--0");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							new Thread(){
								public void run() {
									if (downloadCallback != null)
										downloadCallback.onDownloadError(-2);
								}
							}.start();							
							return;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLogger.error(tag, LogPrefix.get() + "i="+i+",UnsupportedEncodingException--11");
					}
							
					// Frames are 4 KB, rounded up. Example: fileLen 10000 gives (10000 + 4095) /
					// 4096 = 3.
					singleFileTotalFrame = (fileLen + (4 * 1024) - 1) / (4 * 1024);
					totalFrameCount += singleFileTotalFrame;
					BluetoothLogger.warn(tag, LogPrefix.get() +  "k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);
				}
				BluetoothLogger.warn(tag, LogPrefix.get() +  "AllFileTotalFrame="+totalFrameCount);
					

				/**下载uns8 处理*/
				downloadBuffer.clear();
				downloadBuffer.add((byte) 0x70);
				downloadBuffer.add((Byte) uns_CRC16_hi);
				downloadBuffer.add((Byte) uns_CRC16_low);
				// Set before the exchange and cleared on every exit path below.
				downloadAborted = true;
				downloadIdle = false;
				// The bundle header is 0x70, then the stored CRC high byte, then the low byte.
				// This is the reverse of their order in the file.
				int downloadSendResult = exchangeData3(downloadBuffer, 1000L);
				
				if(downloadSendResult<0){
					BluetoothLogger.warn(tag, LogPrefix.get() +  "downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread(){
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-3);
						}
					}.start();
					return;
				}
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition block");
				// downloadState is changed outside this method while it waits. block returns after
				// 10 s even without a signal, so the state check below is what tells a reply from
				// a timeout. close re-arms the condition for the next wait.
				downloadCondition.block(10000);					// wait at most 10 seconds
				downloadCondition.close();
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition close");
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownloadState="+downloadState);
				
				// The timeout and error branches return without calling the callback.
				if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
					switch(downloadState)
					{
						case DOWNLOAD_TIMEOUT:
							BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_TIMEOUT");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadState = DownloadState.DOWNLOAD_END;
							downloadIdle = true;
							return;
						case DOWNLOAD_ERROR:
							BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_ERROR");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadState = DownloadState.DOWNLOAD_END;
							downloadIdle = true;
							return;
						default:
							BluetoothLogger.error(tag, LogPrefix.get() +  "default--DOWNLOAD_ERROR");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadState = DownloadState.DOWNLOAD_END;
							downloadIdle = true;
							return;
					}
				}
				
				i = 0;
				// The table is parsed and checked again here because this loop does the sending. i
				// counts files whose downloadData returned 0.
				while (i < fileNum) {
					fileOffSet=(256*256*256*(int)rawFileData[131+i*32] & 0xFF000000)+
							 (256*256*(int)rawFileData[130+i*32] & 0xFF0000)+
							 (256*(int)rawFileData[129+i*32] & 0xFF00) + ((int)rawFileData[128+i*32] & 0xFF);
					fileLen=(256*256*256*(int)rawFileData[135+i*32] & 0xFF000000)+
							 (256*256*(int)rawFileData[134+i*32] & 0xFF0000)+
							 (256*(int)rawFileData[133+i*32] & 0xFF00) + ((int)rawFileData[132+i*32] & 0xFF);
					BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);
					if (!isUnsEntryInRange(byteCount, fileOffSet, fileLen)) {
						BluetoothLogger.error(tag, LogPrefix.get() + "i="+i+",uns file entry out of range");
						abortInvalidUns();
						return;
					}
					// The full entry is copied before any PARA cap, so the 16-byte tag read below
					// always falls inside it.
					byte[] rawFileData2 = new byte[fileLen];
					for (j = fileOffSet; j < fileOffSet + fileLen; j++) {
						rawFileData2[j - fileOffSet] = rawFileData[j];
					}
						
					ctrlDataTemp = new byte[16];//文件类
					//获取文件类
					for (h = 0; h < 16; h++) {
						ctrlDataTemp[h] = rawFileData2[h];
					}
					subFileType =  -1;
					try {
						ctrlData = new String(ctrlDataTemp, new String(as));
						BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",fileTypeString=" + ctrlData);
						if (ctrlData.contains("CTRL")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is CTRL file");
							subFileType = FILE_TYPE_CTRL;
						} else if (ctrlData.contains("USER")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is USER file");
							subFileType = FILE_TYPE_USER;
						} else if (ctrlData.contains("PAR")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is PARA file");
							subFileType = FILE_TYPE_PARA;
							if (fileLen > 8192) {
								BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",PARA file--fileLen="+fileLen+",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",PARA file--fileLen="+fileLen);
							}
						}else if (ctrlData.contains("FONT")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is FONT file");
							subFileType = FILE_TYPE_FONT;
						} else if (ctrlData.contains("USCFG")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is USCFG file");
							subFileType = FILE_TYPE_USCFG;
						} else if (ctrlData.contains("DBCFG")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is DBCFG file");
							subFileType = FILE_TYPE_DBCFG;
						} else if (ctrlData.contains("PMPT")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is PROMPT file");
							subFileType = FILE_TYPE_PROMPT;
						}else if (ctrlData.contains("BTFW")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is BTFW file");
							subFileType = FILE_TYPE_BTFW;
						}else if (ctrlData.contains("GM")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is GM file");
							subFileType = FILE_TYPE_GM;
						} else {
							BluetoothLogger.error(tag, LogPrefix.get() +  "i="+i+",no surport type--0");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadState = DownloadState.DOWNLOAD_END;
							downloadIdle = true;
							new Thread() {
								public void run() {
									if (downloadCallback != null)
										downloadCallback.onDownloadError(-2);
								}
							}.start();
							
							return;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLogger.error(tag, LogPrefix.get() + "i="+i+",UnsupportedEncodingException--11");
					}
						
						/**数据下载，参数文件仅下载前8KB数据*/
					if (subFileType == FILE_TYPE_PARA) {
						byte[] parserData = new byte[fileLen];
						for (k = 0; k < fileLen; k++) {
							parserData[k] = rawFileData2[k];
						}
						if (downloadData(parserData, subFileType, fileLen) != 0) {
							// The first failing file stops the loop. i then stays below fileNum,
							// so the end frame is never sent.
							break;
						}	
					} else {
						if (downloadData(rawFileData2, subFileType, fileLen) != 0) {
							break;
						}
					}
					// Counts frames of completed files using the capped length, so a large PARA
					// file adds 2.
					downloadTotal += (fileLen + (4 * 1024) - 1) / (4 * 1024); 
					i++;
				}
			} else {
				BluetoothLogger.warn(tag, LogPrefix.get() +  " not uns file");
				Crc16Calculator crc16Cal=new Crc16Calculator();
				// A plain file's CRC covers every byte, tag included. It is sent high byte first.
				data_CRC16 = (short) crc16Cal.crc16(rawFileData);
				
				data_CRC16_low = (int) (data_CRC16 & 0xFF);
				data_CRC16_hi = (int) ((data_CRC16 >> 8) & 0xFF);
				BluetoothLogger.warn(tag, LogPrefix.get() +  "0x70+crc-- data_CRC16 = "+  (data_CRC16 & 0xFFFF)+ ",data_CRC16_hi="+ (data_CRC16_hi & 0xFF)+  ",data_CRC16_low="+(data_CRC16_low&0xff));
				

				/**下载uns8 处理*/
				downloadBuffer.clear();
				downloadBuffer.add((byte) 0x70);
				downloadBuffer.add((Byte) ((byte) data_CRC16_hi));
				downloadBuffer.add((Byte) ((byte) data_CRC16_low));
				downloadAborted = true;
				downloadIdle = false;
				int downloadSendResult = this.exchangeData3(downloadBuffer, 1000L);
				if(downloadSendResult<0){
					BluetoothLogger.warn(tag, LogPrefix.get() +  "downloadSendData failed-");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadState = DownloadState.DOWNLOAD_END;
					downloadIdle = true;
					new Thread(){
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-3);
						}
					}.start();
					return;
				}
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition block");
				downloadCondition.block(10000);					// wait at most 10 seconds
				downloadCondition.close();
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition close");
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownloadState="+downloadState);
				if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
					switch(downloadState)
					{
					case DOWNLOAD_TIMEOUT:
						BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					case DOWNLOAD_ERROR:
						BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					default:
						BluetoothLogger.error(tag, LogPrefix.get() +  "default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					}
				}
				
				// A plain file counts as one file, so success below means i reaches 1.
				fileNum = 1;
				i = 0;
				downloadTotal = 0;
				this.downloadStarted = false;
				if (fileType == FILE_TYPE_PARA) {
					// A PARA file over 8192 bytes is cut to its first 8192 (2 frames). Smaller
					// ones are sent whole.
					if (byteCount > 8192) {
						BluetoothLogger.warn(tag, LogPrefix.get() +  "PARA file--size="+byteCount+",set it to 8192");
						fileLen = 8192;
					} else {
						fileLen = byteCount;
						BluetoothLogger.warn(tag, LogPrefix.get() +  "PARA file--fileLen="+fileLen);
					}
					
					totalFrameCount = (fileLen + (4 * 1024) - 1) / (4 * 1024);
					BluetoothLogger.warn(tag, LogPrefix.get() +  "AllFileTotalFrame="+totalFrameCount);
					byte[] parserData = new byte[fileLen];
					for (k = 0; k < fileLen; k++) {			// Only download data for PARA profiles 8 kbytes
						parserData[k] = rawFileData[k];
					}
					if (downloadData(parserData, fileType, fileLen) == 0) {
						i++;
					}
				} else {
					fileLen = byteCount;
					totalFrameCount = (fileLen + (4 * 1024) - 1) / (4 * 1024);
					BluetoothLogger.warn(tag, LogPrefix.get() + "AllFileTotalFrame="+totalFrameCount);
					if (downloadData(rawFileData, fileType, fileLen) == 0) {
						i++;
					}
				}
			}
			BluetoothLogger.warn(tag, LogPrefix.get() +  "fileNum="+fileNum+",i="+i);
			// The end frame is sent only when every file went through. It gets the same 10 s wait
			// and state check as the header.
			if (i == fileNum) {
				
				downloadBuffer.clear();
				for (j = 0; j < this.endFrame.length; j++) {
					downloadBuffer.add((Byte) ((byte) this.endFrame[j]));
				}
				downloadAborted = true;
				downloadIdle = false;
				
				int downloadSendResult = exchangeData3(downloadBuffer, 1000L);
				if(downloadSendResult<0){
					BluetoothLogger.warn(tag, LogPrefix.get() +  "downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadState = DownloadState.DOWNLOAD_END;
					downloadIdle = true;
					new Thread(){
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-100);
						}
					}.start();
					return;
				}
				
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition block");
				downloadCondition.block(10000);					// wait at most 10 seconds
				downloadCondition.close();
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition close");
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownloadState="+downloadState);
				if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
					switch(downloadState)
					{
					case DOWNLOAD_TIMEOUT:
						BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					case DOWNLOAD_ERROR:
						BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					default:
						BluetoothLogger.error(tag, LogPrefix.get() +  "default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					}
				}

				BluetoothLogger.warn(tag, LogPrefix.get() + "Download successful");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadState = DownloadState.DOWNLOAD_END;
				downloadIdle = true;
				// The callback runs on its own thread and may still be running after closeResource
				// below has closed the channel.
				new Thread(){
					public void run() {
						if (downloadCallback != null)
							downloadCallback.onDownloadComplete();
					}
				}.start();
				
				// Now close the communication channel
				closeResource();
			} else {
				// Reached when downloadData failed for a file. No callback is made on this path.
				BluetoothLogger.warn(tag, LogPrefix.get() +  "Download failed--" + i + " files downloaded");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadState = DownloadState.DOWNLOAD_END;
				downloadIdle = true;
				return;
			}					
		}
	}

	/**
	 * Reads the file, checks it and picks the part matching hardcfg before starting the download.
	 * Every failure is reported through the callback on a new thread, so it can arrive after this
	 * method returns.
	 */
	private void downloadFile(String filePath, DownloadCallback callback, String hardcfg) {
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"filePath="+filePath+",hardcfg="+hardcfg);
		downloadMode = 0;
		pendingCallback = callback;
		downloadCallback = callback;
		// Only the exact suffixes "NLP" and "nlp" select downloadMode 1, so mixed case such as
		// "Nlp" stays 0.
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
			BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"newLand download--0");
			downloadMode = 1;
		}
		byte[] fileData = readFileBytes(filePath);
		int fileLength = fileData.length;
		// A single byte holds an error code instead of file data
		if (fileLength == 1) {
			BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"downLoad FileNotFoundException");
			downloading = false;
			switch (fileData[0]) {
				case 1:
					new Thread() {
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-4);
							}
						}
					}.start();
					break;
				case 2:
					new Thread() {
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadError(-5);
							}
						}
					}.start();
					break;
				default:
					break;
			}
			return;
		}
		// Files shorter than the 128-byte package header buildDownloadData reads end with error -1.
		if (fileLength < 128) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"fileLen<128, no surport this file");
			downloading = false;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-1);
					}
				}
			}.start();
			return;
		}
		byte[] matchedData = buildDownloadData(fileData, hardcfg);
		// A single byte 1 from buildDownloadData means no part matches hardcfg or the package's
		// table lies past its end, which is reported as -18.
		if (matchedData.length == 1 && matchedData[0] == 1) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"NOT_FIND_MATCH_FILE");
			downloading = false;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-18);
					}
				}
			}.start();
			return;
		}
		downloadBytes(matchedData, callback);
	}

	/**
	 * Sends data to the device: a two-byte handshake naming the type, then an info frame with
	 * CRC16 and length, then the data in frames. Returns 0 after the last frame and -1 on any
	 * failure. length must not exceed data.length, or the copy loop indexes past the array.
	 */
	private int downloadData(byte[] data, int type, int length) {
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"begin,type="+type);
		int i = 0;
		downloadState = DownloadState.DOWNLOAD_START;
		downloadIdle = false;
		downloadAborted = false;
		downloadOffset = 0;
		// Zeroing the reply buffer means that if no reply is stored, byte 0 is 0 and fails the
		// 0x50 check below.
		for (i = 0; i < receiveBuffer2.length; i++)
			receiveBuffer2[i] = (byte) (0x0);
		downloadBuffer.clear();
		downloadBuffer.add((byte) (0x50));

		// Each supported type maps to one command byte after 0x50, and types 50 and 51 share a
		// byte. Any other type, including 3, ends with error -1.
		if (type == 0) {
			downloadBuffer.add((byte) 0x43);
		} else if (type == 1) {
			downloadBuffer.add((byte) 0x55);
		} else if (type == 2) {
			downloadBuffer.add((byte) 0x50);
		} else if (type == 4) {
			downloadBuffer.add((byte) 0x44);
		} else if (type == 5) {
			downloadBuffer.add((byte) 0x47);
		} else if (type == 6) {
			downloadBuffer.add((byte) 0x48);
		} else if (type == 7) {
			downloadBuffer.add((byte) 0x4f);
		} else if (type == 8) {
			downloadBuffer.add((byte) 0x51);
		} else if (type == 9) {
			downloadBuffer.add((byte) 0x49);
		} else if (type == 50) {
			downloadBuffer.add((byte) 0x4e);
		} else if (type == 51) {
			downloadBuffer.add((byte) 0x4e);
		} else {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"no surport type");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-1);
					}
				}
			}.start();
			return -1;
		}
		downloadIdle = true;
		// Handshake and info frames get 5 seconds to send, while data blocks get 1 second.
		if (exchangeData3(downloadBuffer, 5000L) < 0) {
			BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()
					+ "downloadSendData failed");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return -1;
		}

		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"mDownLoadCondition block");
		// block returns when the condition is opened or after 10 seconds, and close rearms it for
		// the next wait. A wait that times out leaves downloadState unchanged unless another
		// thread sets it. At this first wait that is DOWNLOAD_START, which lands in the default
		// error branch.
		downloadCondition.block(10000L);
		downloadCondition.close();
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"mDownLoadCondition close");
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"mDownloadState="+downloadState);
		switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
			default:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
		}
		byte tmprcv = receiveBuffer2[0];
		// The handshake reply must echo 0x50. Bytes 1-2 carry the device's CRC and bytes 3-4 its
		// frame number.
		if (tmprcv != (byte) 0x50) {
			BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"hand shake failed,tmprcv!=0x50");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return -1;
		}
		byte rcv_CRC16_hi = receiveBuffer2[1];
		byte rcv_CRC16_low = receiveBuffer2[2];
		// The reply's frame number is big-endian in bytes 3 and 4. Masking with 0xff00 undoes the
		// sign extension of the byte, so bytes 0x01,0x02 give 258.
		int rcvFrameno = (receiveBuffer2[3] * 256 & 0xff00)	+ (receiveBuffer2[4] & 0xff);

		// A reply of 0xFFFF means sending resumes from the first frame.
		if (rcvFrameno == 0xffff)
			rcvFrameno = 0;
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low +",rcvFrameno=" + rcvFrameno);
		downloadBuffer.clear();
		byte[] infoFrameBuffer = new byte[20];
		infoFrameBuffer[0] = (byte) (0x06);

		short crc16 = new Crc16Calculator().crc16(data);
		byte data_CRC16_low = (byte) (crc16 & 0xff);
		byte data_CRC16_hi = (byte) ((crc16 >> 8) & 0xff);
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"data_CRC16 = " + (crc16 & 0xffff) + ",data_CRC16_hi="+ (data_CRC16_hi & 0xff) + ",data_CRC16_low="+(data_CRC16_low & 0xff));

		// When the device already holds a file with the same CRC, only frames from rcvFrameno on are sent
		boolean needPartFrame;
		if ((data_CRC16_hi == rcv_CRC16_hi) && (data_CRC16_low == rcv_CRC16_low))
			needPartFrame = false;
		else
			needPartFrame = true;

		infoFrameBuffer[1] = data_CRC16_hi;
		infoFrameBuffer[2] = data_CRC16_low;
		// Frames are 4096 bytes, rounded up, so 10000 bytes give 3 frames.
		int totalframe = (length + 4096 - 1) / 4096;
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"size = " + length + ",totalframe="	+ totalframe + ",rcvFrameno=" + rcvFrameno);

		// File length follows the CRC as four big-endian bytes, so 10000 becomes 00 00 27 10. Only
		// the first seven bytes of the 20-byte buffer are sent.
		infoFrameBuffer[3] = (byte) ((length >> 24) & 0xff);
		infoFrameBuffer[4] = (byte) ((length >> 16) & 0xff);
		infoFrameBuffer[5] = (byte) ((length >> 8) & 0xff);
		infoFrameBuffer[6] = (byte) (length & 0xff);

		for (i = 0; i < 7; i++) {
			downloadBuffer.add(infoFrameBuffer[i]);
		}
		downloadIdle = true;
		if (exchangeData3(downloadBuffer, 5000L) < 0) {

			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return -1;
		}
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"mDownLoadCondition block");
		downloadCondition.block(10000L);
		downloadCondition.close();
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"mDownLoadCondition close");
		BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"mDownloadState="+downloadState);
		switch (downloadState) {
			case DOWNLOAD_RECEIVE:
				break;
			case DOWNLOAD_TIMEOUT:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"DOWNLOAD_TIMEOUT");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
			default:
				BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"default--DOWNLOAD_ERROR");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadIdle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (downloadCallback != null) {
							downloadCallback.onDownloadError(-3);
						}
					}
				}.start();
				return -1;
		}
		tmprcv = receiveBuffer2[0];
		// The info-frame reply must start with 0x06.
		if (tmprcv != (byte) 0x06) {
			BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"hand shake failed,tmprcv!=0x06");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-3);
					}
				}
			}.start();
			return -1;

		}
		// An interrupt during this pause ends the download with error -100.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()
					+ "downLoad IOException");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-100);
					}
				}
			}.start();
			return -1;
		}

		int frameNumber = 1024;
		int frameLength;
		byte[] FrameBuffer = new byte[frameNumber];
		byte[] sendBuffer = new byte[frameNumber + 4];
		int sendLen = 0, sendLeft = length;

		for (i = 0; i < totalframe; i++) {
			BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"totalFrame="+totalframe+",rcvFrameno="+rcvFrameno+",i="+i);
			// Each 4096-byte frame is sent as blocks of up to 1024 bytes
			for (int blockOffset = 0; blockOffset < 4096; blockOffset += 1024)
			{
				downloadAborted = true;
				int h = 0;

				frameLength = 1024;
				int blockLen;

				if (sendLeft > frameLength) {
					blockLen = frameLength;
				} else {
					blockLen = sendLeft;
				}
				BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"h="+h+",sendLen="+sendLen+",sendLeft="+sendLeft);
				int l;
				for (l = 0; l < blockLen; l++) {
					FrameBuffer[l] = data[l + sendLen];
				}

				// Offsets advance even for blocks skipped below, so when sending resumes at
				// rcvFrameno, the first block sent still starts at byte rcvFrameno*4096 of data.
				int copiedLen = l;
				sendLen += copiedLen;
				sendLeft = length - sendLen;
				if ((needPartFrame == true) || (i>=rcvFrameno))
				{
					if (copiedLen > 0) {
						// Block header: frame number (hi, lo), last-block flag, reserved
						sendBuffer[0] = (byte) (i / 256);
						sendBuffer[1] = (byte) (i % 256);
						// A block is flagged as the last of its frame when it is the fourth block,
						// when it is short, or when no data is left. For length 5000, frame 0
						// sends four 1024-byte blocks with the flag on the fourth. Frame 1 sends
						// one 904-byte flagged block, and its other blocks copy nothing and are
						// skipped.
						if ((blockOffset == 3072)
								|| (copiedLen < frameLength)
								|| (sendLeft < 1))
							sendBuffer[2] = 1;
						else
							sendBuffer[2] = 0;

						sendBuffer[3] = 0;
						System.arraycopy(FrameBuffer, 0, sendBuffer, 4, copiedLen);
						downloadBuffer.clear();
						for (int m = 0; m < copiedLen + 4; m++) {
							downloadBuffer.add((byte) (sendBuffer[m]));
						}
						downloadIdle = false;
						if (exchangeData3(downloadBuffer, 1000L) < 0) {
							BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()
									+ "downloadSendData failed");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							new Thread() {
								public void run() {
									if (downloadCallback != null) {
										downloadCallback
												.onDownloadError(-100);
									}
								}
							}.start();
							return -1;
						}
						BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"mDownLoadCondition block");
						downloadCondition.block(10000L);
						downloadCondition.close();
						BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"mDownLoadCondition close");
						BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get()+"mDownloadState="+downloadState);
						switch (downloadState) {
							case DOWNLOAD_SEND_OK:
								break;
							// Unlike the earlier waits, failures on a data block return -1 without
							// calling onDownloadError.
							case DOWNLOAD_TIMEOUT:
								BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"DOWNLOAD_TIMEOUT");
								downloadBuffer.clear();
								downloading = false;
								downloadAborted = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return -1;
							case DOWNLOAD_ERROR:
								BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"DOWNLOAD_ERROR");
								downloadBuffer.clear();
								downloading = false;
								downloadAborted = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return -1;
							default:
								BluetoothLogger.error("BluetoothCommManager", LogPrefix.get()+"default--DOWNLOAD_ERROR");
								downloadBuffer.clear();
								downloading = false;
								downloadAborted = false;
								downloadOffset = 0;
								downloadIdle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								return -1;
						}

						}
				}
			}

			// Progress is reported only for frames actually sent, and skipped frames report
			// nothing. With downloadStarted set, the count is offset by downloadTotal and measured
			// against totalFrameCount. Otherwise it is frame i+1 of totalframe.
			if ((needPartFrame == true) || (i>=rcvFrameno)) {
				if (downloadStarted) {
					currentFrame = i;
					downloadReceived = downloadTotal;
					new Thread() {
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadProgress(
										currentFrame + 1 + downloadReceived,
										totalFrameCount);
							}
						}
					}.start();
				} else {
					currentFrame = i;
					downloadReceived = totalframe;
					new Thread() {
						public void run() {
							if (downloadCallback != null) {
								downloadCallback.onDownloadProgress(
										currentFrame + 1, downloadReceived);
							}
						}
					}.start();
				}
			}
		}
		if (i == totalframe) {
			return 0;
		} else {
			return -1;
		}

	}

    /**
     * Sends the 5-byte suspend request FF FF FF FF 'S' and waits up to 10 s for the reply. Returns
     * 0 only when the reply starts with 0x06 'S'. Every other outcome returns -1.
     */
    private int suspendDownload() {
        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "download suspend");
        byte[] data = new byte[20];

        data[0] = -1;
        data[1] = -1;
        data[2] = -1;
        data[3] = -1;
        data[4] = (byte) 'S';

        downloadBuffer.clear();

        for (int i = 0; i < 5; i++) {
            downloadBuffer.add(Byte.valueOf(data[i]));
        }

        // The receive buffer is zeroed before sending, so bytes left from an earlier reply cannot
        // pass the 0x06 'S' check.
        downloadOffset = 0;
        for (int i = 0; i < receiveBuffer2.length; i++) {
            receiveBuffer2[i] = 0;
        }

        downloadAborted = false;
        downloadIdle = true;
        if (exchangeData3(this.downloadBuffer, 10000L) < 0) {
            BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
            downloadBuffer.clear();

            downloading = false;
            downloadAborted = false;
            downloadOffset = 0;
            downloadIdle = true;

            downloadState = DownloadState.DOWNLOAD_END;
            return -1;
        }

        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");

        // Returns after 10 s even if the condition was never opened. The result then depends only
        // on whatever downloadState holds.
        downloadCondition.block(10000L);

        // Re-arm the condition so the next wait blocks again.
        downloadCondition.close();

        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");

        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + downloadState);

        switch (downloadState) {
            case DOWNLOAD_TIMEOUT:
                BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");

                downloadBuffer.clear();

                downloading = false;
                downloadAborted = false;
                downloadOffset = 0;
                downloadIdle = true;

                downloadState = DownloadState.DOWNLOAD_END;
                return -1;
            case DOWNLOAD_ERROR:
                BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");

                downloadBuffer.clear();

                downloading = false;
                downloadAborted = false;
                downloadOffset = 0;
                downloadIdle = true;

                downloadState = DownloadState.DOWNLOAD_END;
                return -1;

            case DOWNLOAD_RECEIVE:
                // This failure returns without the reset done in the other failure branches, so
                // the download fields keep their current values.
                if ((this.receiveBuffer2[0] != 6) || (this.receiveBuffer2[1] != 'S')) {
                    BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");

                    return -1;
                }
                return 0;
            default:
                BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");

                downloadBuffer.clear();

                downloading = false;
                downloadAborted = false;
                downloadOffset = 0;
                downloadIdle = true;

                downloadState = DownloadState.DOWNLOAD_END;
                return -1;
        }
    }


    /**
     * Reads a whole file in one read call. Returns a one-byte array holding 1 if the file is not
     * found, or 2 on any I/O error or a short read. An empty file yields an empty array.
     */
    private byte[] readFileBytes(String path) {
        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "filePath=" + path);

        byte[] buffer = null;
        int numRead = 0;
        int size = -1;
        FileInputStream is;
        try {
            is = new FileInputStream(path);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad FileNotFoundException--1");
            buffer = new byte[1];
            buffer[0] = 1;
            return buffer;
        }

        try {
            size = is.available();
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad IOException--1");
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            buffer = new byte[1];
            buffer[0] = 2;
            return buffer;
        }

        buffer = new byte[size];
        try {
            numRead = is.read(buffer);
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "is.read failed--IOException--");
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            buffer = new byte[1];
            buffer[0] = 2;
            return buffer;
        }

        // A single read must return the full size; a partial read counts as an error rather than
        // being retried.
        if (numRead != size) {
            BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "file size!=readLen,size=" + size + ",readLen="
                    + numRead);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            buffer = new byte[1];
            buffer[0] = 2;
            return buffer;
        }

        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "is.close() failed--IOException--");

            buffer = new byte[1];
            buffer[0] = 2;
            return buffer;
        }

        return buffer;
    }


    /**
     * Rebuilds a package image keeping only the sub-files whose name matches config. Layout used
     * here: a 128-byte header with the sub-file count at bytes 18-19 (little-endian) and a CRC16
     * at 16-17, then one 32-byte table entry per sub-file from offset 128, then the file data.
     * Failure, also a table, sub-file or name lying past the end of buffer, is returned as a
     * one-byte array holding 1. buffer must hold at least the 128-byte header.
     */
    private byte[] buildDownloadData(byte[] buffer, String config) {
        int result = 0;
        int readLen = 0;
        int singleFileLen = 0;

        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "config=" + config);

        byte[] cmdBuffer = buffer;

        readLen = buffer.length;

        byte[] newBuf = null;

        // Sub-file count is little-endian in bytes 18-19. Example: 0x03, 0x00 gives 3.
        int subFileNum = buffer[18] & 0xFF & 0xFF | (buffer[19] & 0xFF & 0xFF) << 8;
        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "readLen=" + readLen + ",fileNum2=" + subFileNum);


        int newBufLen = 0;

        buffer = new byte[readLen];
        newBuf = new byte[readLen];
        int totalFileLen = 0;
        int subFileHeadAddr = 0;
        String strFileName = "";
        String strcfg;
        int strSize = 0;
        System.arraycopy(cmdBuffer, 0, newBuf, newBufLen, 128);
        newBufLen += 128;
        if (config.contains("H1S1")) {
            strcfg = "H1S1";
            strSize = strcfg.length();
        } else if (config.contains("H2S2")) {
            strcfg = "H2S2";
            strSize = strcfg.length();
        } else if (config.contains("H3S3")) {
            if (config.length() < 7) {
                BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "the parameter config is illegal--config.length()<7");
                buffer = new byte[1];
                buffer[0] = 1;
                return buffer;
            }
            // Characters from index 5 on form the name to match. Example: "H3S3_AB" gives "AB",
            // padded to "AB ". Exactly 3 name bytes are read, so a suffix longer than 3 characters
            // can never match.
            strcfg = config.substring(5);
            if (strcfg.length() < 3) {
                strcfg += " ";
            }
            strSize = 3;
        } else {
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "the parameter config is illegal");
            buffer = new byte[1];
            buffer[0] = 1;
            return buffer;
        }

        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "strcfg=" + strcfg);
        byte[] strFileBuffer = new byte[strSize];

        int bylen = 0;
        // Only a config exactly equal to "H1S1" or "H2S2" reads the name at addr+5. Any other
        // config, including one that merely contains those tokens, reads it at addr+48.
        int nameOffset = ((config.compareTo("H1S1") == 0) || (config.compareTo("H2S2") == 0)) ? 5 : 48;
        if (128 + subFileNum * 32 > readLen) {
            buffer = new byte[1];
            buffer[0] = 1;
            return buffer;
        }


        for (int i = 0; i < subFileNum; i++) {
            subFileHeadAddr = 128 + i * 32;
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "subFileHead=" + subFileHeadAddr);

            // Entry bytes 0-3 hold the sub-file's absolute address in the input, little-endian.
            bylen = cmdBuffer[(subFileHeadAddr + 3)] & 0xFF & 0xFF;
            bylen = bylen << 8 | cmdBuffer[(subFileHeadAddr + 2)] & 0xFF;
            bylen = bylen << 8 | cmdBuffer[(subFileHeadAddr + 1)] & 0xFF;
            int addr = (bylen << 8 | cmdBuffer[subFileHeadAddr] & 0xFF);
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "addr=" + addr);

            // Entry bytes 4-7 hold the sub-file's length, little-endian.
            bylen = cmdBuffer[(subFileHeadAddr + 7)] & 0xFF & 0xFF;
            bylen = bylen << 8 | cmdBuffer[(subFileHeadAddr + 6)] & 0xFF;
            bylen = bylen << 8 | cmdBuffer[(subFileHeadAddr + 5)] & 0xFF;
            singleFileLen = (bylen << 8 | cmdBuffer[(subFileHeadAddr + 4)] & 0xFF);
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "singleFileLen=" + singleFileLen);
            if (addr < 0 || singleFileLen < 0 || singleFileLen > readLen - addr || addr > readLen - nameOffset - strSize) {
                buffer = new byte[1];
                buffer[0] = 1;
                return buffer;
            }
            System.arraycopy(cmdBuffer, addr + nameOffset, strFileBuffer, 0, strSize);
            try {
                strFileName = new String(strFileBuffer, new String("UTF-8"));
                BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "strFileName="
                        + strFileName + ".");
                if (strFileName.compareTo(strcfg) == 0) {
                    // Kept entries are packed from offset 128 in match order, because newBufLen
                    // starts at 128 and advances exactly 32 per match.
                    System.arraycopy(cmdBuffer, subFileHeadAddr, newBuf, newBufLen, 32);
                    // Overwrite the entry's first 4 bytes (its address) with this file's offset in
                    // the concatenated data, little-endian. The remaining 28 bytes of the copied
                    // entry stay as they are.
                    for (int hex = 0; hex < 4; hex++) {
                        newBuf[newBufLen] = ((byte) (totalFileLen >> hex * 8 & 0xFF));
                        newBufLen++;
                    }
                    newBufLen += 28;
                    System.arraycopy(cmdBuffer, addr, buffer, totalFileLen, singleFileLen);
                    totalFileLen += singleFileLen;
                    result++;
                }
            } catch (UnsupportedEncodingException e1) {
                BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "get hardconfig UnsupportedEncodingException");
                e1.printStackTrace();
            }
        }

        // A config that matches no sub-file is reported the same way as an illegal config.
        if (result < 1) {
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "not find bin files");
            buffer = new byte[1];
            buffer[0] = 1;
            return buffer;
        }

        newBuf[18] = ((byte) (result & 0xFF));
        newBuf[19] = ((byte) (result >> 8 & 0xFF));
        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "subFileNum=" + result + ",newFileData[18]="
                + newBuf[18] + ",newFileData[19]=" + newBuf[19]);

        System.arraycopy(buffer, 0, newBuf, newBufLen, totalFileLen);
        newBufLen += totalFileLen;
        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "subFilesLen=" + totalFileLen);

        for (int j = 0; j < result; j++) {
            subFileHeadAddr = 128 + j * 32;

            bylen = newBuf[(subFileHeadAddr + 3)] & 0xFF & 0xFF;
            bylen = bylen << 8 | newBuf[(subFileHeadAddr + 2)] & 0xFF;
            bylen = bylen << 8 | newBuf[(subFileHeadAddr + 1)] & 0xFF;
            int addr = (bylen << 8 | newBuf[subFileHeadAddr] & 0xFF);

            bylen = newBuf[(subFileHeadAddr + 7)] & 0xFF & 0xFF;
            bylen = bylen << 8 | newBuf[(subFileHeadAddr + 6)] & 0xFF;
            bylen = bylen << 8 | newBuf[(subFileHeadAddr + 5)] & 0xFF;
            int singleLen = (bylen << 8 | newBuf[(subFileHeadAddr + 4)] & 0xFF);

            // Offsets stored so far are relative to the start of the kept data. Here they are
            // rebased past the header and the shrunken table. Example: two kept files of 100 and
            // 200 bytes have relative offsets 0 and 100; the table ends at 128 + 2*32 = 192, so
            // they become 192 and 292.
            int addeNew = addr + 128 + (result * 32);

            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "addr=" + addeNew + ",subfileLen=" + singleLen);

            newBuf[(subFileHeadAddr + 3)] = ((byte) (addeNew >> 24 & 0xFF));
            newBuf[(subFileHeadAddr + 2)] = ((byte) (addeNew >> 16 & 0xFF));
            newBuf[(subFileHeadAddr + 1)] = ((byte) (addeNew >> 8 & 0xFF));
            newBuf[subFileHeadAddr] = ((byte) (addeNew & 0xFF));
        }

        // The CRC covers bytes 18 to the end, so it must be computed after the count and address
        // rewrites, which fall inside that range.
        byte[] realFileBuf = new byte[newBufLen - 18];

        System.arraycopy(newBuf, 18, realFileBuf, 0, newBufLen - 18);

        Crc16Calculator crc = new Crc16Calculator();
        short crc16 = crc.crc16(realFileBuf);

        // CRC16 is stored little-endian in header bytes 16-17, just before the region it covers.
        newBuf[16] = ((byte) (crc16 & 0xFF));
        newBuf[17] = ((byte) (crc16 >> 8 & 0xFF));

        byte[] fileBuffer = new byte[newBufLen];
        System.arraycopy(newBuf, 0, fileBuffer, 0, newBufLen);

        return fileBuffer;
    }

    private class WaitDataTimeoutTask
            extends TimerTask {

        public void run() {
            checkDataTimeout();
        }

        /**
         * Posts event 14 whenever a handler exists, with no step check. The check is serialized on
         * dataTimeoutMonitor and then on mainLock.
         */
        public void checkDataTimeout() {
            synchronized (dataTimeoutMonitor) {
                mainLock.lock();

                if (eventHandler != null) {
                    BluetoothLogger.warn("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                    Message msg = eventHandler.obtainMessage();

                    msg.arg1 = 14;
                    msg.obj = null;
                    msg.sendToTarget();
                }

                mainLock.unlock();
            }
        }
    }

    /**
     * Starts one request/response exchange and blocks until closeSignal is opened elsewhere.
     * Returns -2 if not connected, -3 while downloading, -1 if an exchange is already running,
     * otherwise 0 once released. The outcome itself is delivered through the callback.
     */
    @Override
    public int exchangeData(List<Byte> data, long timeOutMS, CommunicationCallBack callback) {
        this.mainLock.lock();
        BluetoothLogger.error("BluetoothCommManager", "exchange timeout:" + timeOutMS);
        if (!this.connected) {
            BluetoothLogger.error("BluetoothCommManager", "exhangeData Device is not open");
            this.mainLock.unlock();
            return -2;
        }

        if (this.downloading) {
            BluetoothLogger.error("BluetoothCommManager", "exchangeData： is downloading state,you cann't do anything ");
            this.mainLock.unlock();
            return -3;
        }

        if (this.connecting) {
            BluetoothLogger.error("BluetoothCommManager", "exchanging data,can't enter exchanging data");
            this.mainLock.unlock();
            return -1;
        }
        // The connecting flag set below admits only one exchange at a time. It is checked above
        // under mainLock.
        this.bondInProgress = true;
        this.lastActivityTime = System.currentTimeMillis();
        this.callback = callback;

        BluetoothLogger.warn("BluetoothCommManager", "Enter Sending!");
        this.connecting = true;
        setCurrentStep(3);
        byte[] tempBuffer = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            tempBuffer[i] = ((byte) data.get(i).byteValue());
        }
        // 2000 ms plus 1000 ms per full 3072 bytes of payload. Example: 7000 bytes gives 7000/3072
        // = 2, so 4000 ms.
        ackTimeout = (1000 * (data.size() / 3072) + 2000);
        BluetoothLogger.warn("BluetoothCommManager", "mAckTimeout = " + ackTimeout);
        // Cancel any pending ack timer so only one ack timeout can fire per exchange.
        if (this.ackTimer != null) {
            this.ackTimer.cancel();
            this.ackTimer = null;
        }
        this.ackTimer = new Timer();
        this.ackTimer.schedule(new BluetoothCommManager.WaitAckTimeoutTask(), this.ackTimeout);
        // The data timeout is never shorter than the ack timeout.
        if (timeOutMS > ackTimeout) {
            this.dataTimeout = timeOutMS;
        } else {
            this.dataTimeout = ackTimeout;
        }
        // The data timeout timer is armed only when commMode is 0 and no download is in progress.
        if ((this.commMode == 0) && (this.downloadIdle)) {
            if (this.connectTimer != null) {
                this.connectTimer.cancel();
                this.connectTimer = null;
            }
            this.connectTimer = new Timer();
            this.connectTimer.schedule(new BluetoothCommManager.WaitDataTimeoutTask(), this.dataTimeout);
        }
        this.deviceParams = new CommFrame((byte) 68, data);


        sendFrame(this.deviceParams);
        // Closed after the frame is sent and while the lock is held. The lock is then released
        // before blocking so other threads can take mainLock while this one waits. block() has no
        // timeout.
        this.closeSignal.close();
        this.mainLock.unlock();
        BluetoothLogger.warn("BluetoothCommManager", "mSendFrameBlockConditione block");
        this.closeSignal.block();
        BluetoothLogger.error("BluetoothCommManager", "mSendFrameBlockConditione block and close...");

        return 0;
    }

    @Override
    public int exchangeData(List<Byte> data, long timeOutMS) {
        this.mainLock.lock();
        BluetoothLogger.error("BluetoothCommManager", "exchange timeout:" + timeOutMS);
        if (!this.connected) {
            BluetoothLogger.error("BluetoothCommManager", "exhangeData Device is not open");
            this.mainLock.unlock();
            return -2;
        }

        if (this.downloading) {
            BluetoothLogger.error("BluetoothCommManager", "exchangeData： is downloading state,you cann't do anything ");
            this.mainLock.unlock();
            return -3;
        }

        if (this.connecting) {
            BluetoothLogger.error("BluetoothCommManager", "exchanging data,can't enter exchanging data");
            this.mainLock.unlock();
            return -1;
        }
        this.bondInProgress = true;
        this.lastActivityTime = System.currentTimeMillis();

        BluetoothLogger.warn("BluetoothCommManager", "Enter Sending!");
        this.connecting = true;
        setCurrentStep(3);
        byte[] tempBuffer = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            tempBuffer[i] = ((byte) data.get(i).byteValue());
        }
        // Same formula as the callback overload: 2000 ms plus 1000 ms per full 3072 bytes.
        ackTimeout = (1000 * (data.size() / 3072) + 2000);
        BluetoothLogger.warn("BluetoothCommManager", "mAckTimeout = " + ackTimeout);
        if (this.ackTimer != null) {
            this.ackTimer.cancel();
            this.ackTimer = null;
        }
        this.ackTimer = new Timer();
        this.ackTimer.schedule(new BluetoothCommManager.WaitAckTimeoutTask(), this.ackTimeout);
        if (timeOutMS > ackTimeout) {
            this.dataTimeout = timeOutMS;
        } else {
            this.dataTimeout = ackTimeout;
        }
        if ((this.commMode == 0) && (this.downloadIdle)) {
            if (this.connectTimer != null) {
                this.connectTimer.cancel();
                this.connectTimer = null;
            }
            this.connectTimer = new Timer();
            this.connectTimer.schedule(new BluetoothCommManager.WaitDataTimeoutTask(), this.dataTimeout);
        }
        this.deviceParams = new CommFrame((byte) 68, data);


        sendFrame(this.deviceParams);
        this.closeSignal.close();
        this.mainLock.unlock();
        BluetoothLogger.warn("BluetoothCommManager", "mSendFrameBlockConditione block");
        this.closeSignal.block();
        BluetoothLogger.error("BluetoothCommManager", "mSendFrameBlockConditione block and close...");

        return 0;
    }
	private boolean sessionActive = false;

	/**
	 * Returns -2 when not connected and -1 when an exchange or cancel is already running
	 * (connecting is true). Otherwise it blocks until closeSignal is opened.
	 */
	private int exchangeData3(List<Byte> senddata, long timeOut) {
		mainLock.lock();
		BluetoothLogger.error("BluetoothCommManager", "exchange timeout:"
				+ timeOut);
		if (!connected) {
			BluetoothLogger.error("BluetoothCommManager",
					"exhangeData Device is not open");
			mainLock.unlock();
			return -2;
		}

		if (connecting) {
			BluetoothLogger.error("BluetoothCommManager",
					"exchanging data,can't enter exchanging data");
			mainLock.unlock();
			return -1;
		}

		lastActivityTime = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager", "Enter Sending!");
		// Marks the exchange busy; only resetExchangeState and resetDevice clear it.
		connecting = true;

		setCurrentStep(3);
		int len = senddata.size();
		byte[] data = new byte[len];

		for (int i = 0; i < senddata.size(); i++) {
			data[i] = senddata.get(i).byteValue();
		}

		// one extra second of ack timeout for every 3072 bytes
		ackTimeout = (((int) (senddata.size() / 3072)) * 1000 + 2000);

		// For example, 7000 bytes gives 7000 / 3072 = 2, so 2 * 1000 + 2000 = 4000 ms.
		BluetoothLogger.warn("BluetoothCommManager", "mAckTimeout = "
				+ ackTimeout);
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		ackTimer = new Timer();
		ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

		// The data timeout is never shorter than the ack timeout: timeOut 3000 with ackTimeout
		// 4000 gives 4000.
		if (timeOut > ackTimeout) {
			dataTimeout = timeOut;
		} else
			dataTimeout = ackTimeout;

		// The data timer is armed only while no download is in progress.
		if (downloadIdle) {
			if (connectTimer != null) {
				connectTimer.cancel();
				connectTimer = null;
			}
			connectTimer = new Timer();
			connectTimer.schedule(new WaitDataTimeoutTask(), dataTimeout);
		}
		// data frame
		deviceParams = new CommFrame((byte) 68, senddata);
		sendFrame(deviceParams);
		// The signal is closed while mainLock is still held, so an open() from a close path or a
		// reply handler after the unlock cannot be lost. The wait itself happens outside the lock,
		// or nothing else could take mainLock to release it.
		closeSignal.close();
		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager",
				"mSendFrameBlockConditione block");
		closeSignal.block();
		BluetoothLogger.error("BluetoothCommManager",
				"mSendFrameBlockConditione block and close...");
		// Returns 0 once closeSignal opens, whatever ended the exchange; the real result arrives
		// by callback.
		return 0;

	}
	
	/**
	 * Always returns 0. A null connectedThread after a close surfaces here as NullPointerException
	 * and is reported asynchronously as download error -100.
	 */
	private int sendFrame(CommFrame sendingFrame) {
		CommPacket packet = null;
		try {
			packet = FrameUtil.packBluetoothFrame(sendingFrame);
			connectedThread.write(packet.toBytes());
		} catch (NullPointerException e) {
			BluetoothLogger.error("BluetoothCommManager",
					"exchangeData(CommData commdata)--NullPointerException");

			// The helper waits 200 ms before opening closeSignal because exchangeData3 calls
			// closeSignal.close() right after sendFrame returns; opening it at once would be
			// undone and the sender would block forever.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					closeSignal.open();
					if (downloadCallback != null) {
						downloadCallback.onDownloadError(-100);
					}

				}
			}.start();

		}
		return 0;
	}

	/**
	 * Does not wait for the device. Returns -2 when not connected, -4 while downloading,
	 * ERROR_CANCELING when a cancel is already pending, else 0 after the cancel frame is sent.
	 */
	@Override
	public int cancelExchange() {

		BluetoothLogger.warn("BluetoothCommManager", "cancelExchange -- begin");
		mainLock.lock();

		if (!connected) {
			BluetoothLogger.error("BluetoothCommManager",
					"exhangeData Device is not open");
			mainLock.unlock();
			return -2;
		}
		if (downloading) {
			BluetoothLogger
					.error("BluetoothCommManager",
							"cancelExchange: is downloading state,you cann't do anything ");
			mainLock.unlock();
			return -4;
		}
		if (getCurrentStep() == 5) {
			BluetoothLogger.error("BluetoothCommManager",
					"canceling ,can't cancel exchange again");
			mainLock.unlock();
			return ERROR_CANCELING;
		}
		if (bondInProgress) {
			bondInProgress = false;
		}

		BluetoothLogger.warn("BluetoothCommManager",
				"cancelExchange -- set deviceState to STATE_CANCEL");

		setCurrentStep(5);
		connecting = true;

		mCancelCount = 0;
		// A cancel always uses a fixed 1000 ms ack timeout, whatever the last data frame size was.
		ackTimeout = 1000;
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		ackTimer = new Timer();
		ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

		// cancel frame
		sendFrame(new CommFrame((byte) 67,
				null));
		mainLock.unlock();
		
		BluetoothLogger.warn("BluetoothCommManager",
				"cancelExchange -- return");

		return 0;
	}

	@Override
	public synchronized  void closeDevice() {

		mainLock.lock();
		if (!connected) {
			BluetoothLogger.warn("BluetoothCommManager",
					"closeDevice--not open");
			mainLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager", "closing device");

		// These flags are set before the 20 ms pause so that receiver threads see the close before
		// handlers and threads are torn down.
		closeRequested = true;
		receiverReady = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		autoConnect = false;
		// Releases any caller blocked in exchangeData3 before its threads are cancelled.
		closeSignal.open();

		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		// Quitting the looper drops pending messages; the handler and thread references are
		// nulled, so later timer tasks find eventHandler null and post nothing.
		if (eventHandler != null) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			try {
				setupThread.interrupt();
			} catch (Exception e1) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Exception-1-thread_temp.interrupt Exception:" + e1);
			}

			setupThread = null;

		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;

		}

		// Check time between close
		long tempTime1 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager",
				"close--wait ACL disconnect broadcast");

		// Waits for the ACL disconnect broadcast: up to 3000 ms if adapterReady is false, else 500
		// ms. The condition is static, so it is shared by every instance.
		if (!adapterReady)
			aclDisconnectCondition.block(3000);
		else
			aclDisconnectCondition.block(500);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Closed again so that the next close waits for a fresh broadcast instead of passing
		// straight through.
		aclDisconnectCondition.close();

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager",
					"broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager",
				"closeResource()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; the flag is cleared only when unregistering succeeds.
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException exInvalid) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Receiver not registered--13--");
			} catch (Exception ex) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--55--");
			}
		}
		sessionActive = false;

		resetDevice();

		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager",
					"closeDevice:downloadFlag=true,reset it");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			// Opening downloadCondition wakes any thread waiting on the download so it sees
			// DOWNLOAD_END.
			downloadCondition.open();
		}

		commMode = -1;
		bondInProgress = false;
		lastStatus = -1;
		bondComplete = false;
		connectedDevice = null;

		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager",
					"cancel mScanTimeoutTimer--7");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager", "tempTime2=" + tempTime2
				+ ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));

		// When the adapter was not ready and the close took under 2000 ms, an extra 1000 ms pause
		// follows before returning.
		if (!adapterReady && (tempTime2 - tempTime1) < 2000)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		adapterReady = false;
		// stateLock is dropped here; mainLock stays in place for the next open.
		stateLock = null;

		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager", "closing device end");

	}

	/**
	 * Same teardown as closeDevice. When needShutDown is true, a shutdown frame is sent first and
	 * the call waits for it.
	 */
	public synchronized void closeDeviceWithShutdown(boolean needShutDown) {

		mainLock.lock();
		if (!connected) {
			BluetoothLogger.warn("BluetoothCommManager",
					"closeDevice(boolean needShutDown)--not open");
			mainLock.unlock();
			return;
		}
		BluetoothLogger.error("BluetoothCommManager", "closing device");

		closeRequested = true;
		receiverReady = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		autoConnect = false;
		closeSignal.open();

		if (needShutDown) {
			if (bondInProgress) {
				bondInProgress = false;
			}

			setCurrentStep(6);
			connecting = true;
			mCancelRetryCount = 0;

			// shutdown frame
			CommFrame frame = new CommFrame((byte) 83, null);
			ackTimeout = 1000;
			if (ackTimer != null) {
				ackTimer.cancel();
				ackTimer = null;
			}
			ackTimer = new Timer();
			ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);
			sendFrame(frame);
			// mainLock is released while waiting so the reply path can take it.
			// cancelCondition.block() has no timeout: the call returns only once something opens
			// it.
			mainLock.unlock();
			cancelCondition.block();
			// Closed after waking so the next shutdown waits again.
			cancelCondition.close();
			mainLock.lock();
		}

		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (eventHandler != null) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();

			try {
				setupThread.interrupt();
			} catch (Exception e1) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Exception-1-thread_temp.interrupt Exception:" + e1);
			}

			setupThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		// Check time between close
		long tempTime1 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager",
				"close--wait ACL disconnect broadcast");
		if (!adapterReady)
			aclDisconnectCondition.block(3000);
		else
			aclDisconnectCondition.block(500);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		aclDisconnectCondition.close();

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager",
					"broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager",
				"closeResource()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException exInvalid) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Receiver not registered--13--");
			} catch (Exception ex) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--56--");
			}
		}
		sessionActive = false;

		resetDevice();

		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager",
					"closeDevice:downloadFlag=true,reset it");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadCondition.open();
		}

		commMode = -1;
		bondInProgress = false;
		lastStatus = -1;
		bondComplete = false;

		connectedDevice = null;
		// Cancel the ScanTimeout Timer
		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager",
					"cancel mScanTimeoutTimer--8");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager", "tempTime2=" + tempTime2
				+ ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));

		if (!adapterReady && (tempTime2 - tempTime1) < 2000)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		adapterReady = false;
		stateLock = null;

		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager", "closing device end");

	}

	/**
	 * Ends one exchange but keeps the link: step 2 is STATE_CONNECTED.
	 */
	private void resetExchangeState() {
		ackTimeout = 1000;
		dataTimeout = 5000;
		setCurrentStep(2);
		connecting = false;
	}

	/**
	 * Full reset to step 0 with connected false; every public call then returns its not-open
	 * result.
	 */
	private void resetDevice() {
		ackTimeout = 1000;
		dataTimeout = 5000;
		setCurrentStep(0);
		connecting = false;
		connected = false;
	}

	/**
	 * Same teardown as closeDevice, except that resetDevice runs before sessionActive is cleared.
	 */
	@Override
	public synchronized void closeResource() {
		mainLock.lock();
		if (!connected) {
			BluetoothLogger.warn("BluetoothCommManager",
					"closeResource--not open");
			mainLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager", "closing Resource");
		closeRequested = true;
		receiverReady = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		autoConnect = false;
		closeSignal.open();

		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		if (eventHandler != null) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (callbackHandler != null) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		if (setupThread != null) {
			setupThread.cancel();
			try {
				setupThread.interrupt();
			} catch (Exception e1) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Exception-1-thread_temp.interrupt Exception:" + e1);
			}

			setupThread = null;

		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;

		}

		// Check time between close
		long tempTime1 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager",
				"close--wait ACL disconnect broadcast");

		if (!adapterReady)
			aclDisconnectCondition.block(3000);
		else
			aclDisconnectCondition.block(500);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		aclDisconnectCondition.close();

		if (connectBroadcastThread != null) {
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		} else {
			BluetoothLogger.warn("BluetoothCommManager",
					"broadcastThreadConnect=null");
		}

		BluetoothLogger.warn("BluetoothCommManager",
				"closeResource()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException exInvalid) {
				BluetoothLogger.warn("BluetoothCommManager",
						"Receiver not registered--13--");
			} catch (Exception ex) {
				BluetoothLogger.warn("BluetoothCommManager",
						"--unknown Exception catched--57--");
			}
		}

		resetDevice();

		sessionActive = false;

		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager",
					"closeDevice:downloadFlag=true,reset it");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadCondition.open();
		}

		commMode = -1;
		bondInProgress = false;
		lastStatus = -1;
		bondComplete = false;

		connectedDevice = null;

		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager",
					"cancel mScanTimeoutTimer--9");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();

		BluetoothLogger.warn("BluetoothCommManager", "tempTime2=" + tempTime2
				+ ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1="
				+ (tempTime2 - tempTime1));
		if (!adapterReady && (tempTime2 - tempTime1) < 2000)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		adapterReady = false;

		stateLock = null;

		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager", "closing Resource end");

	}
	private boolean linkEstablished = false;
	
	/**
	 * close inner
	 */
	private void closeInner() {
		BluetoothLogger.warn("BluetoothCommManager", "closeResourceInner");
		// closeRequested, eventHandler, aclDisconnectCondition, connectedDevice and
		// connectReceiverRegistered are static, so closing one instance resets them for every
		// instance. The flags are set before any handler, timer or thread is stopped.
		closeRequested = true;
		receiverReady = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		autoConnect = false;
		closeSignal.open();
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		// 主动释放EH对象
		if (null != eventHandler) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (null != callbackHandler) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		
		if(null != setupThread){
			setupThread.cancel();			
			SetupConnectionThread thread_temp = setupThread;
			try{	
				thread_temp.interrupt();
			}catch(Exception ex){
				BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex);
			}
			setupThread = null;
		}
		if(null != connectedThread){
			connectedThread.cancel();
			connectedThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		// Waits at most 3 s. aclDisconnectReceiver is still registered during this wait. close()
		// afterwards re-arms the condition so the next close blocks again.
		aclDisconnectCondition.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		aclDisconnectCondition.close();
		if(null != connectBroadcastThread){
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		}
		else{
			BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
		}		
		BluetoothLogger.warn("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if (connectReceiverRegistered) {
   	    	try {
   	    		appContext.unregisterReceiver(aclDisconnectReceiver);
   	    		// The flag is cleared only when unregistering succeeds. After an exception it
   	    		// stays true, and the next close tries again.
   	    		connectReceiverRegistered = false;
   	    	} catch (IllegalArgumentException ex) {
   	    		BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--13--");
   	    	} catch (Exception ex){
   	    		BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--58--");//Catch Exception to prevent of App crash.
   	    	}
		}
		
		resetDevice();
		linkEstablished = false;
		// Opening downloadCondition releases any thread blocked on it, and that thread finds the
		// state already at DOWNLOAD_END.
		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadCondition.open();
		}
		commMode = -1;
		bondInProgress = false;
		lastStatus = -1;
		bondComplete = false;
		connectedDevice = null;
		if(scanTimeoutTimer != null){
			BluetoothLogger.warn("BluetoothCommManager", "cancel mScanTimeoutTimer--9");			
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2 - tempTime1));
		// Enforces a minimum close time. If everything since tempTime1 took under 2 s, another 1 s
		// is added. Example: 400 ms elapsed gives roughly 1.4 s in all.
		if(tempTime2 - tempTime1 < 2000){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		stateLock = null;
		BluetoothLogger.warn("BluetoothCommManager", "closeResourceInner done");
	}
	
	/**
	 * 为重新连接设备，释放资源
	 */
	private synchronized void closeForReconnect() {
		// The whole teardown runs under mainLock, and it returns at once when not connected.
		// Unlike closeInner, this method has no ACL wait and uses a fixed 500 ms pause instead. It
		// leaves closeRequested, connectTimer, scanTimeoutTimer, commMode, bondInProgress and the
		// download state as they are.
		mainLock.lock();
		if (!connected) {
			BluetoothLogger.warn("BluetoothCommManager", "closeResourceForReconnect--not open");
			mainLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager", "closeResourceForReconnect");
		receiverReady = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		autoConnect = false;
		closeSignal.open();
		if (ackTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
			ackTimer.cancel();
			ackTimer = null;
		}
		// 主动释放EH对象
		if (null != eventHandler) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (null != callbackHandler) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		
		if(null != setupThread){
			setupThread.cancel();			
			SetupConnectionThread thread_temp = setupThread;
			try{				
				thread_temp.interrupt();
			}catch(Exception ex){
				BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex);
			}
			setupThread = null;
		}
		if(null != connectedThread){
			connectedThread.cancel();
			connectedThread = null;
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		if(null != connectBroadcastThread){
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		}
		else{
			BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		
		BluetoothLogger.warn("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if (connectReceiverRegistered) {
   	    	try {
   	    		appContext.unregisterReceiver(aclDisconnectReceiver);
   	    		connectReceiverRegistered = false;
   	    	} catch (IllegalArgumentException ex) {
   	    		BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--13--");
   	    	}  
   	    	catch (Exception ex){
   	    		BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--59--");//Catch Exception to prevent of App crash.
   	    	}
		}
		
		resetDevice();
		linkEstablished = false;
		lastStatus = -1;
		bondComplete = false;
		stateLock = null;
		connectedDevice = null;
		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager", "closeResourceForReconnect end");
	}		

	/**
	 * 配置数据持久化
	 */
	private boolean saveCommParam(Context context, BluetoothCommParam bcParam) {
		boolean ret = false;
		CommParamStore dbStore = new CommParamStore(bcParam);
		BluetoothLogger.warn("BluetoothCommManager", "save par to filesystem,BluetoothCommParam.rfCommMethod="+bcParam.XCP_getRfCommMethod()+",BluetoothCommParam.sleepTime="+bcParam.XCP_getSleepTime()+",BluetoothCommParam.needPair="+bcParam.XCP_getNeedPair());
		File file_directory = context.getFilesDir();
		File btComParFilePath = new File(file_directory.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(file_directory.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");
		// The directory and an empty file are created only when the directory is missing. If the
		// directory exists without the file, creating it is left to dbStore.save. Returns false if
		// createNewFile throws.
		if (!btComParFilePath.exists()) {
			btComParFilePath.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLogger.warn("BluetoothCommManager", "save--btComParFile.createNewFile() failure!---IOException");
				return ret;
			}
		}
		BluetoothLogger.warn("BluetoothCommManager", "save path = " + btComParFile.getAbsolutePath());
		if (dbStore.save(btComParFile.getAbsolutePath())) {
			BluetoothLogger.warn("BluetoothCommManager", "save path success!");
			ret = true;
		} else {
			BluetoothLogger.warn("BluetoothCommManager", "save path failure!");
			ret = false;
		}
		return ret;
	}

	/**
	 * 配置数据加载
	 */
	private BluetoothCommParam loadCommParam(Context context) {
		CommParamStore dbStore = new CommParamStore();
		File file_directory = context.getFilesDir();
		File btComParFilePath = new File(file_directory.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(file_directory.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");
		// Returns null both when the file is missing and when loading fails, so a caller cannot
		// tell the two apart.
		if (!btComParFile.exists()) {
			BluetoothLogger.warn("BluetoothCommManager", "load-- " + btComParFile.toString() + ",not exist ");
			return null;
		}
		BluetoothLogger.warn("BluetoothCommManager", "Load path = " + btComParFile.getAbsolutePath());
		if (dbStore.load(btComParFile.getAbsolutePath())) {
			BluetoothLogger.warn("BluetoothCommManager", "load path success!");
			BluetoothLogger.warn("BluetoothCommManager", "load--commparams = " + dbStore.getParams().toString());
			return dbStore.getParams();
		} else {
			BluetoothLogger.warn("BluetoothCommManager", "load--load path failure!");
			return null;
		}
	}
	/**
	 * 取数据帧,并进行数据解包处理
	 */

	public void unpackFrames(byte[] rawData, int rawSize) throws FrameException {
		// Parser state (frameState, frameLrc, sendBuffer, frameParser) outlives each call, so a
		// frame split across several reads resumes at the byte where the last call stopped.
		// frameParser must be non-null before the first call. A rawSize of 0 adds nothing and only
		// re-runs the parser on leftover bytes.
		int parseIndex = 0;
		synchronized(bufferLock){
			for (int i = 0; i < rawSize; i++) {
				receiveBuffer.add(rawData[i]);
			}
			BluetoothLogger.warn("BluetoothCommManager", "UnPackBluetoothFrame, rawDataList.size=" + receiveBuffer.size() + ",curUnpackState=" + frameState);
				
			// parseIndex stays 0, so bytes are always taken from the head. Because it is an int,
			// remove() deletes by position, not by value.
			while (receiveBuffer.size() != 0) {
				switch (frameState) {
				case STX:
					BluetoothLogger.warn("BluetoothCommManager", "STX");
					// Every throw leaves the bad byte at the head and the parser state unchanged,
					// so a later call meets the same byte again unless the caller resets them
					// first.
					if (receiveBuffer.get(parseIndex) != (byte) 0x02) {
						BluetoothLogger.warn("BluetoothCommManager", "STX is wrong!");
						FrameException ex = new FrameException("STX is wrong!");
						ex.setErrorCode(-1);
						throw ex;
					}
					frameParser.setHeaderFlag(receiveBuffer.get(parseIndex));
					receiveBuffer.remove(parseIndex);
					frameState = FrameField.FRAMETYPE;
					break;
				case FRAMETYPE:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMETYPE");
					BluetoothLogger.warn("BluetoothCommManager", "FRAMETYPE=" + receiveBuffer.get(parseIndex));
					if (receiveBuffer.get(parseIndex) != 'P' && receiveBuffer.get(parseIndex) != 'S' &&
							receiveBuffer.get(parseIndex) != 'A' && receiveBuffer.get(parseIndex) != 'N' &&
							receiveBuffer.get(parseIndex) != 'M' && receiveBuffer.get(parseIndex) != 'D' &&
							receiveBuffer.get(parseIndex) != 'C') {
						
						BluetoothLogger.warn("BluetoothCommManager", "FrameType is wrong!");
						
						FrameException ex = new FrameException("FrameType is wrong!");
						ex.setErrorCode(-3);
						throw ex;
					} else {
						// The LRC is the XOR of the type, frame number, length and data bytes;
						// STX, the LRC byte and ETX are left out. Example: type 'P' (0x50), number
						// 0x00 0x01, length 0x00 0x01, data 0x30 gives 0x50^0x01^0x01^0x30 = 0x60.
						frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
						frameParser.setCommand(receiveBuffer.get(parseIndex));
						receiveBuffer.remove(parseIndex);
						frameState = FrameField.FRAMENUMBER_HI;
					}
					break;
				case FRAMENUMBER_HI:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMENUMBER_HI,FRAMENUMBER_HI=" + (receiveBuffer.get(parseIndex) & 0xFF));
					frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
					downloadTimeoutCount &= 0;
					// The byte is sign-extended before the shift, and the 0xFF00 mask drops those
					// extra bits. Example: high byte 0x01 and low byte 0x02 give frame number 258.
					downloadTimeoutCount |= (receiveBuffer.get(parseIndex) << 8) & 0x0000FF00;
					receiveBuffer.remove(parseIndex);
					frameState = FrameField.FRAMENUMBER_LO;
					break;
				case FRAMENUMBER_LO:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMENUMBER_LO,FRAMENUMBER_LO=" + (receiveBuffer.get(parseIndex) & 0xFF));
					downloadTimeoutCount |=  (receiveBuffer.get(parseIndex) & 0xFF) ;
					BluetoothLogger.warn("BluetoothCommManager", "RcvFrameNumber=" + downloadTimeoutCount);
					frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
					receiveBuffer.remove(parseIndex);
					frameParser.setAddress(downloadTimeoutCount);
					frameState = FrameField.FRAMELENGTH_HI;
					break;
				case FRAMELENGTH_HI:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMELENGTH_HI");
					frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
					downloadFrameNumber &= 0;
					// downloadFrameNumber is a short, so a high length byte of 0x80 or more makes
					// the value negative, and the range check below rejects it with code -2.
					downloadFrameNumber |= (receiveBuffer.get(parseIndex) << 8) & 0x0000FF00;
					receiveBuffer.remove(parseIndex);
					frameState = FrameField.FRAMELENGTH_LO;
					break;
				case FRAMELENGTH_LO:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMELENGTH_LO");
					downloadFrameNumber |= receiveBuffer.get(parseIndex) & 0xFF;
					BluetoothLogger.warn("BluetoothCommManager", "frameLength=" + downloadFrameNumber);
					if (downloadFrameNumber >=0 && downloadFrameNumber <= 65534) {
						frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
						receiveBuffer.remove(parseIndex);
						frameParser.setDataLength(downloadFrameNumber);
						frameState = FrameField.FRAMEDATA;
					} else {
						BluetoothLogger.warn("BluetoothCommManager", "FrameLength is wrong!");
						FrameException ex = new FrameException("FrameLength is wrong!");
						ex.setErrorCode(-2);
						throw ex;
					}
					break;
				case FRAMEDATA:
					// With a length of 0 nothing is consumed here, and the next pass goes straight
					// to FRAMELRC. If the input runs out mid-data, the loop ends and the next call
					// carries on filling sendBuffer.
					if (sendBuffer.size() < frameParser.getDataLength()) {
						frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
						sendBuffer.add(receiveBuffer.get(parseIndex));
						receiveBuffer.remove(parseIndex);
					}
					if (sendBuffer.size() == frameParser.getDataLength()) {
						BluetoothLogger.warn("BluetoothCommManager", "FRAMEDATA--read all data=" + sendBuffer.size());
						frameParser.setBody(sendBuffer);
						frameState = FrameField.FRAMELRC;
					}
					break;
				case FRAMELRC:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMELRC");
					byte compareLRC = receiveBuffer.get(parseIndex);
					receiveBuffer.remove(parseIndex);
					BluetoothLogger.warn("BluetoothCommManager", " calcLRC:" + (frameLrc & 0xFF) + " compareLRC:" + (compareLRC & 0xFF));
					if (frameLrc != compareLRC) {
						FrameException ex = new FrameException("FrameLRC is wrong! calcLRC:" + (frameLrc & 0xFF) + " compareLRC:" + (compareLRC 
								&0xFF));
						mainLock.lock();
						lrcError = true;
						mainLock.unlock();
						ex.setErrorCode(-4);
						throw ex;
					} else {
						frameParser.setChecksum(compareLRC);
						// frameLrc is reset only when the LRC matches. After a mismatch it keeps
						// the running value.
						frameLrc = 0;
						frameState = FrameField.FRAMEETX;
					}
					break;
				case FRAMEETX:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMEETX");
					if (receiveBuffer.get(parseIndex) != (byte) 0x03) {
						BluetoothLogger.warn("BluetoothCommManager", "ETX is wrong!");
						FrameException ex = new FrameException("ETX is wrong!");
						ex.setErrorCode(-5);
						throw ex;
					} else {
						frameParser.setTrailer(receiveBuffer.get(parseIndex));
						receiveBuffer.remove(parseIndex);
						BluetoothLogger.warn("BluetoothCommManager", "rawDataList size=" + receiveBuffer.size());
						
						// The data is copied because sendBuffer is cleared and reused for the next
						// frame right after this.
						ArrayList<Byte> arraylist = new ArrayList<Byte>();
						for(int ii=0; ii<sendBuffer.size(); ii++)
						{
							arraylist.add(sendBuffer.get(ii)); 
						}
						CommFrame fm = new CommFrame(frameParser.getCommand(), arraylist);
						fm.setSequence(frameParser.getAddress());
						
						sendBuffer.clear();
						frameState = FrameField.STX;
						frameParser = new CommPacket();

						// mainLock is held across the null check and the post, because
						// closeForReconnect nulls eventHandler under the same lock. When
						// eventHandler is null, the finished frame is dropped.
						mainLock.lock();
						if(null != eventHandler){
							if (getCurrentStep() == 2) {
							 setCurrentStep(4);
							 cancelRequested = true;
							}
							
							BluetoothLogger.warn("BluetoothCommManager", "UnPackBluetoothFrame-send data handle event");							
							Message msg = eventHandler.obtainMessage();
							msg.arg1 = 0;
							msg.obj = fm;
							msg.sendToTarget();
						}
						mainLock.unlock();
					}
					break;
				default:
					break;

				}

			}
		}
	}

	@Override
	public void stopCalibrate() {
		BluetoothLogger.warn("BluetoothCommManager", "stopCalibrate()");
		// Only sets calibrateDone; nothing here waits for calibration to stop.
		calibrateDone = true;
	}
    

	@Override
	public boolean calibrateCommParameter(String identifier,
			CalibrateParamCallback cb) {
        BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter begin!!");
        // The callback is stored before any checks because every reporting thread reads
        // calibrateCallback. With a null cb nothing is reported, but the return value and
        // calibrateFlag still change.
        calibrateCallback=cb;
        // Completion codes: -1 null identifier, -2 already calibrating, -4 stopped, -3 every set
        // failed, 0 success with the working CommParameter.
        if(identifier==null)
        {//判断所给参数是否合法
            if(cb!=null){
                BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--identifiers==null");
                calibrateData="identifiers==null";
                final String information=calibrateData;
                new Thread(){
                    @Override
                    public void run(){
                        calibrateCallback.onInformation(information);
                        calibrateCallback.onComplete(-1, null);
                    }
                }.start();
            }
            calibrateFlag=false;
            return false;
        }
        else if(calibrateFlag==true)
        {//校准过程中不允许重复校准
            if(cb!=null)
            {
                BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--is Calibrating now, can't calibrate again!");
                calibrateData="is Calibrating now, can't calibrate again!";
                final String information=calibrateData;
                new Thread(){
                    @Override
                    public void run(){
                        calibrateCallback.onInformation(information);
                        calibrateCallback.onComplete(-2, null);
                    }
                }.start();
            }
            // calibrateFlag is left set here because it belongs to the calibration that is already
            // running.
            return false;
        }
        else//真正进入校准过程
        {
            calibrateFlag=true;
            calibrateDone=false;
            int nameCounter=-100;
            double b=0,c=0;
            // The total is 0+1+...+12 = 78. After attempt k the progress is 0+1+...+k, so attempt
            // 3 reports 6*100/78, about 7.7%, and attempt 12 would reach 100%.
            for(int n=0;n<=12;n++)
            {//先累加出进度的总量
                c+=n;
            }
            for(int paramIndex=0;paramIndex<=12;paramIndex++)
            {//尝试所有的参数
                    // The stop request is checked only at the start of each attempt, so an attempt
                    // already under way runs to the end before the stop takes effect.
                    if(calibrateDone==true)
                    {//校准过程中允许被打断
                        BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--exit beacuse stopCalibrate()");
                        if(cb!=null)
                        {
                            calibrateData="stopCalibrate successful";
                            final String information=calibrateData;
                            new Thread(){
                                @Override
                                public void run(){
                                    calibrateCallback.onInformation(information);
                                    calibrateCallback.onComplete(-4, null);
                                }
                            }.start();
                        }
                        calibrateFlag=false;
                        return false;
                    }
                    //先尝试默认配置文件
                    currentCommParam=new BluetoothCommParam((short) (0+paramIndex));
                    BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--try use PARAMETER_NUMBER_"
                            +currentCommParam.getBluetoothParamNumber());
                    b+=paramIndex;
                    if(cb!=null)
                    {
                        if(paramIndex==0)
                        {
                            calibrateData="try use PARAMETER_NUMBER_DEFAULT to open";
                        }
                        else
                        {
                            calibrateData="try use PARAMETER_NUMBER_"
                                    +currentCommParam.getBluetoothParamNumber()+" to open";
                        }
                        calibrateProgress=b;
                        calibrateTotal=c;
                        final String information=calibrateData;
                        // The message is copied into a final local so this thread keeps it even if
                        // calibrateData changes. The progress fields, though, are read when the
                        // thread runs, not when it is started.
                        new Thread(){
                            @Override
                            public void run(){
                                calibrateCallback.onInformation(information);
                                calibrateCallback.onProgress(calibrateProgress*100/calibrateTotal);
                            }
                        }.start();
                    }
                    // Any earlier connection is closed before the bond is removed and the device
                    // reopened.
                    closeResource();

                    //保证在下一步open之前所有的蓝牙连接都已经断开
                    BluetoothDevice closeCD = defaultAdapter.getRemoteDevice(identifier);
                    if (closeCD.getBondState() == BluetoothDevice.BOND_BONDED) {
                        boolean result = false;
                        try{
                            result = BluetoothReflector.removeBond(closeCD.getClass(),closeCD);
                            if(!result) {
                                BluetoothLogger.warn("BluetoothCommManager","cancel pair failed");
                            }
                            else{
                                BluetoothLogger.warn("BluetoothCommManager","cancel pair Success");
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            BluetoothLogger.warn("BluetoothCommManager","cancel pair Exception");
                        }
                    }else{

                        BluetoothLogger.warn("BluetoothCommManager","not paired");
                    }
                    try {
                        // This gives the stack time to drop the bond and the closed link before
                        // the next open. An interrupt is only logged and the attempt goes on.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    // A nonzero result from tryOpenDevice means this set failed, and the next
                    // number is tried.
                    if(tryOpenDevice(identifier, currentCommParam)!=0)
                    {//如果失败则也要提示出来
                        BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--PARAMETER_NUMBER_"
                                +currentCommParam.getBluetoothParamNumber()+" is failed");
                        if(cb!=null)
                        {
                            if(paramIndex==0)
                            {
                                calibrateData="PARAMETER_NUMBER_DEFAULT is failed";
                            }
                            else
                            {
                                calibrateData="PARAMETER_NUMBER_"
                                        +currentCommParam.getBluetoothParamNumber()+" is failed";
                            }
                            final String information=calibrateData;
                            new Thread(){
                                @Override
                                public void run(){
                                    calibrateCallback.onInformation(information);
                                }
                            }.start();
                        }
                        continue;
                    }//end if fail
                    else
                    {//如果成功也要提示并结束校准
                        BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--PARAMETER_NUMBER_"
                                +currentCommParam.getBluetoothParamNumber()+" is ok");
                        //open成功之后要主动断开
                        closeResource();
                        if(cb!=null)
                        {
                            if(paramIndex==0)
                            {
                                // On success with the default set, the reported parameter is
                                // rebuilt from testRfCommMethod, testSleepTime and testNeedPair,
                                // not from parameter number 0.
                                currentCommParam=new BluetoothCommParam(testRfCommMethod, testSleepTime, testNeedPair);
                                calibrateData="PARAMETER_NUMBER_DEFAULT is ok";
                            }
                            else
                            {
                                calibrateData="PARAMETER_NUMBER_"
                                        +currentCommParam.getBluetoothParamNumber()+" is ok";
                            }
                            final String information=calibrateData;
                            new Thread(){
                                @Override
                                public void run(){
                                    calibrateCallback.onInformation(information);
                                    calibrateCallback.onProgress(100);
                                    CommParameter cp = new CommParameter(
                                            currentCommParam,
                                            CommParameter.CommParamType.TYPE_BLUETOOTH);
                                    calibrateCallback.onComplete(0,cp);
                                }
                            }.start();
                        }
                        else
                        {
                            BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--cpcb=null,return directly");
                        }
                        // The flag is cleared on every exit path of the calibration so that a
                        // later call can start again.
                        calibrateFlag=false;
                        return true;
                    }//end if success
            }//end for paramIndex

            //走到这里说明所有的可能都试过了，但是没有成功
            BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--sorry...all para is failed,");
            if(cb!=null)
            {
                calibrateData="all PARAMETER_NUMBER failed";
                final String information=calibrateData;
                new Thread(){
                    @Override
                    public void run(){
                        calibrateCallback.onInformation(information);
                        calibrateCallback.onComplete(-3, null);
                    }
                }.start();
            }
            calibrateFlag=false;
            return false;
        }//end else
	}

	@Override
	public boolean isConnected() {
		if(connected) return true;
		else return false;
	}

	@Override
	public void breakOpenProcess() {
		BluetoothLogger.warn("BluetoothCommManager", "breakOpenProcess");
		// This only sets a flag; the open routines must check it to stop.
		breakRequested = true;
	}

	@Override
	public int openDevice(String identifier, CommParameter commParamter) {
		BluetoothLogger.warn("BluetoothCommManager", "openDevice(identifier, param) begin!");
		return tryOpenDevice(identifier, commParamter.getBluetoothCommParam());
	}

	@Override
	public int openDevice(String identifier, CommParameter commParam,
			CommunicationCallBack callBack, CommunicationMode mode) {
		BluetoothLogger.warn("BluetoothCommManager", "openDevice(identifier,param, cb, mode) begin!");
		return tryOpenDevice2(identifier, commParam.getBluetoothCommParam(), callBack, mode);
	}

	@Override
	public void cancelDownload() {
		BluetoothLogger.warn("BluetoothCommManager", "downloadSuspend,set bDownloadSuspend = true");
		// This only sets a flag; the download routine must check it to stop.
		downloadCancelled = true;
	}

	@Override
	public void newDownload(String downloadFile, DownloadCallback cb) {
		BluetoothLogger.warn("BluetoothCommManager", "newDownload,set bDownloadClear = true");
		// The flag is true only while downLoad runs and is reset when it returns.
		clearDeviceBuffer = true;
		downLoad(downloadFile,cb);
		clearDeviceBuffer = false;
	}
	
	@Override
	public int getCommunicationMode()
	{
		BluetoothLogger.warn("BluetoothCommManager", "getCommunicationMode--commMode="+commMode);
		return commMode;
	}

	
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel()
	{
		return DeviceCommunicationChannel.BLUETOOTH;
	}
	private int mCancelCount = 0;
	private int mCancelRetryCount = 0;

	/**
	 * Owns the looper that serializes every event: received frames, ACK timeouts and disconnects.
	 * eventHandler is static, so WaitAckTimeoutTask posts to the handler of the most recent
	 * CtrlThread.
	 */
	private class CtrlThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			eventHandler = new Handler() {

				// msg.arg1: 0 = frame received, 20 = channel disconnected, other values are error codes.
				// Frame codes: 65 ACK, 78 NAK, 68 data, 77 message, 80 parameter, 67 cancel, 83 shutdown.
				@Override
				public void handleMessage(Message msg) {
					BluetoothLogger.error("BluetoothCommManager", "CtrlThread handleMessage result:" + msg.arg1);
					// Every message is handled under mainLock. Each path must release it exactly
					// once, and the unlocks are spread across the branches, some before conditions
					// are opened or callbacks started.
					mainLock.lock();
					BluetoothLogger.error("BluetoothCommManager", "CtrlThread  lock 1");
					if (msg.arg1 == 0) {
						CommFrame recvCommData = (CommFrame) msg.obj;
						if(recvCommData == null){
							BluetoothLogger.error("BluetoothCommManager", "recvCommData==null");
						}
						BluetoothLogger.error("BluetoothCommManager", "Device state:"+ getCurrentStep());
						switch (getCurrentStep()) {
						case 0:

							mainLock.unlock();
							break;
						case 1:
							mainLock.unlock();
							break;
						case 2:
							mainLock.unlock();
							break;
						case 3: // sending
							// In duplex mode the device may send data while our frame waits for
							// its ACK. That data is ACKed and delivered without leaving the
							// sending state.
							if(commMode==1 && recvCommData.getCode() == 68){
								BluetoothLogger.warn("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive data");
								recvFrameNum=recvCommData.getSequence();
								BluetoothLogger.warn("BluetoothCommManager", "recvData framNum="+recvFrameNum);
								final byte[] payload = new byte[recvCommData.getPayload().size()];

								for(int i=0;i<recvCommData.getPayload().size();i++)
								{
									payload[i]=recvCommData.getPayload().get(i);
								}

								// An ACK must carry the received frame number plus one. The shared
								// send counter is swapped to that value only around sendFrame,
								// then restored so the data-frame sequence is unchanged.
								CommFrame ackFrame = new CommFrame((byte) 65, null);
								int tempNum = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (recvFrameNum+1));
								sendFrame(ackFrame);
								FrameUtil.setSendFrameNumber((short) tempNum);

								// The ACK goes out before the duplicate test, so a device that
								// lost our earlier ACK stops resending. The repeated payload
								// itself is dropped.
								if(recvFrameNum==lastRecvFrameNum)
								{
									BluetoothLogger.warn("BluetoothCommManager", "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								}
								else
								{
									lastRecvFrameNum=recvFrameNum;
									// Callbacks run on a fresh thread so user code never runs on
									// this looper thread or under mainLock. The payload is copied
									// into a final array first so the anonymous class can use it.
									new Thread() {
										@Override
										public void run() {
											if (callback != null) {
												callback.onReceive(payload);
											}
										}
									}.start();
								}



								mainLock.unlock();
								break;
							}
							// A matching ACK ends the send: counters are cleared, the state moves
							// to receiving (4) to await the reply, and closeSignal is opened.
							if (recvCommData.getCode() == 65) {
								BluetoothLogger.warn("BluetoothCommManager",
										"received ACK:FrameNum="+recvCommData.getSequence()+",last send data framNUM="+(FrameUtil.getSendFrameNumber()-8));
								boolean frameNumCheck=false;
								if(FrameUtil.getSendFrameNumber()>=0 && FrameUtil.getSendFrameNumber()<=7)
								{
									// The send counter already points 8 past the last data frame
									// sent, so a counter of 0..7 means that frame's number wrapped
									// below zero, and adding 0x10000 restores it. For example, a
									// counter of 3 gives a last frame of 0xFFFB and an expected
									// ACK of 0xFFFC.
									int lastFrameNum=0x10000+FrameUtil.getSendFrameNumber()-8;
									// The device numbers its ACK as the data frame number plus
									// one. After a last frame of 0xFFFF (counter 7), that ACK
									// therefore arrives as 0, not 0x10000.
									if(recvCommData.getSequence()==0 && lastFrameNum==0xffff)
									{
										frameNumCheck=true;
									}
									else
									{
										if(recvCommData.getSequence()==(lastFrameNum+1))
										{
											frameNumCheck=true;
										}
									}
								}
								else
								{
									// Without a wrap, a counter of 20 means the last data frame
									// was 12, and only an ACK numbered 13 passes.
									int lastFrameNum=FrameUtil.getSendFrameNumber()-8;
									if(recvCommData.getSequence()==(lastFrameNum+1))
									{
										frameNumCheck=true;
									}
								}


								if (frameNumCheck) {
									retryCount = 0;
									receiveCount = 0;
									connecting = false;
									setCurrentStep(4);

									BluetoothLogger.warn("BluetoothCommManager", "time of from send to received ack ="+(System.currentTimeMillis()-lastActivityTime) );

									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									BluetoothLogger.warn("BluetoothCommManager", "send open 2");

									closeSignal.open();
									autoConnect = false;

									retryCount = 0;
									connectAttempts = 0;

									// During a download the ACK only records DOWNLOAD_SEND_OK.
									// downloadCondition is opened here only when downloadAborted
									// is set.
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_SEND_OK;
										if(downloadAborted){
											downloadCondition.open();
											BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--0");
										}
									}else{
										new Thread() {
											@Override
											public void run() {
												if (callback != null) {
													callback.onSendOK();
												}
											}
										}.start();
									}



								} else {
									// Wrong ACK numbers allow three resends. After that the send
									// fails with error 8, or -8 during a download.
									if(receiveCount < 3){
										BluetoothLogger.error("BluetoothCommManager", "received wrong ACK, resend data");
										int tempNum = FrameUtil.getSendFrameNumber();
										FrameUtil.setSendFrameNumber((short) (tempNum-8));
										BluetoothLogger.error("BluetoothCommManager", "resend data framNumber="+FrameUtil.getSendFrameNumber());
										if(ackTimer != null){
											ackTimer.cancel();
											ackTimer = null;
										}

										ackTimer = new Timer();
										ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

										sendFrame(deviceParams);
										FrameUtil.setSendFrameNumber((short) tempNum);
										receiveCount ++;
									}
									else
									{
										receiveCount = 0;
										resetExchangeState();
										BluetoothLogger.warn("BluetoothCommManager", "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");

										BluetoothLogger.warn("BluetoothCommManager", "send open 9");
										closeSignal.open();

										if(ackTimer != null){
											ackTimer.cancel();
											ackTimer = null;
										}
										if(downloading){
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--1");

											new Thread() {
												@Override
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(-8);
													}
												}
											}.start();
										}else{
									    	if(bondInProgress){
									    		 bondInProgress = false;
									    	}
											new Thread() {
												@Override
												public void run() {
													if (callback != null) {
														callback.onError(8,
																"Sending StateUnknown Error, call closeResource and open device again.");
													}
												}
											}.start();
										}


									}
								}
							} else if (recvCommData.getCode() == 78) {
								if(retryCount < 3){
									BluetoothLogger.error("BluetoothCommManager", "received NAK, resend data");
									int tempNum = FrameUtil.getSendFrameNumber();
									// Stepping the counter back 8 makes the resent frame carry its
									// original number. The saved value is restored afterwards so
									// the ACK still expected stays the same.
									FrameUtil.setSendFrameNumber((short) (tempNum-8));
									BluetoothLogger.error("BluetoothCommManager", "resend data framNumber="+FrameUtil.getSendFrameNumber());
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									ackTimer = new Timer();
									ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

									sendFrame(deviceParams);

									FrameUtil.setSendFrameNumber((short) tempNum);
									retryCount ++;
								}
								else
								{
									retryCount = 0;
									resetExchangeState();
									BluetoothLogger.warn("BluetoothCommManager", "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
									BluetoothLogger.warn("BluetoothCommManager", "send open 3");

									closeSignal.open();

									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}
									if (connectTimer != null) {
										connectTimer.cancel();
										connectTimer = null;
									}
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--2");

										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-8);
												}
											}
										}.start();
									}else{
										if(bondInProgress){
											bondInProgress = false;
									    }

										new Thread() {
											@Override
											public void run() {
												if (callback != null) {
													callback.onError(8,
															"Sending StateUnknown Error, call closeResource and open device again.");
												}
											}
										}.start();
									}
								}
							}else if (recvCommData.getCode() == 68 || recvCommData.getCode() == 77){
								BluetoothLogger.warn("BluetoothCommManager", "received data or message in sending state");
								// A repeat of the last data frame arriving while sending means our
								// ACK was lost, so it is ACKed again. Other data and message
								// frames are ignored in this state.
								if(recvCommData.getCode() == 68&& lastRecvFrameNum==recvCommData.getSequence())
								{
									CommFrame ackFrame = null;
									int tempNum = 0;
									ackFrame = new CommFrame((byte) 65, null);

									tempNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (recvFrameNum+1));
									sendFrame(ackFrame);
									FrameUtil.setSendFrameNumber((short) tempNum);
								}
							}else if (recvCommData.getCode() == 80) {
								BluetoothLogger.warn("BluetoothCommManager", "receive paramater fram in sending state,abandon");
							}else {
								BluetoothLogger.warn("BluetoothCommManager", "unknoe commond,abandon...");
							}
							mainLock.unlock();
							break;
						case 4: // receiving
							if(recvCommData == null)
								BluetoothLogger.warn("BluetoothCommManager", "recvCommData==null in ctrl thread");

							if(recvCommData.getPayload() == null){
								BluetoothLogger.warn("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
							}

							BluetoothLogger.warn("BluetoothCommManager", "SUCCESS STATE_RECVING");
							recvFrameNum = recvCommData.getSequence();
							BluetoothLogger.warn("BluetoothCommManager", "SUCCESS STATE_RECVING,FrameNum= "+recvFrameNum);
							// ACK, NAK and parameter frames are not expected while receiving and
							// are dropped. A pending cancel request sends the state back to
							// connected (2).
							if (recvCommData.getCode() == 65 ||
									recvCommData.getCode() == 78 ||
									recvCommData.getCode() == 80
									) {
								BluetoothLogger.warn("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
								if(cancelRequested){
									BluetoothLogger.warn("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
									cancelRequested = false;
									setCurrentStep(2);
								}
								mainLock.unlock();
							}
							else if (recvCommData.getCode() == 68) {
								if(cancelRequested){
									BluetoothLogger.warn("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
									cancelRequested = false;
								}

								final byte[] payload = new byte[recvCommData.getPayload().size()];
								// receiveBuffer2 starts at 512 bytes and is replaced by a larger
								// array when a download frame exceeds it. It never shrinks.
								if(downloading && payload.length > receiveBuffer2.length){
									receiveBuffer2 = new byte[payload.length];
								}
								for(int i=0;i<recvCommData.getPayload().size();i++)
								{
									payload[i]=recvCommData.getPayload().get(i);
									if(downloading){
										receiveBuffer2[ i ] = recvCommData.getPayload().get(i);
									}
								}

								CommFrame ackFrame = new CommFrame((byte) 65, null);
								int tempNum = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (recvFrameNum+1));
								sendFrame(ackFrame);
								FrameUtil.setSendFrameNumber((short) tempNum);
								if(recvFrameNum==lastRecvFrameNum)
								{
									BluetoothLogger.warn("BluetoothCommManager", "received same fram,but we have received it last time,abandon it now");
									resetExchangeState();
									mainLock.unlock();
								}
								else
								{
									lastRecvFrameNum=recvFrameNum;

									resetExchangeState();

									if(connectTimer != null){
										connectTimer.cancel();
										connectTimer = null;
									}

									mainLock.unlock();

									BluetoothLogger.warn("BluetoothCommManager", "downloadFlag="+downloading+",commMode="+commMode);
									if(downloading){
                               		    // downloadOffset is the length of the last received frame,
                               		    // for example 300 for a 300-byte payload.
                               		    downloadOffset = payload.length;
                               		    downloadState = DownloadState.DOWNLOAD_RECEIVE;
                               		    downloadCondition.open();
                               		    BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--3");
                                    }else{
                                    	if(commMode == 0){
                                    		BluetoothLogger.warn("BluetoothCommManager", "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="+bondInProgress);
											// In master-slave mode a reply reaches onReceive only
											// while bondInProgress is set. The flag is cleared
											// first, so one request yields at most one delivered
											// reply.
											if(bondInProgress){
												bondInProgress = false;
												new Thread() {
						    					@Override
						    					public void run() {
						    						if (callback != null) {
						    							callback.onReceive(payload);

						    						}
						    					}
						    				}.start();
											}

									  }else if(commMode == 1){
										BluetoothLogger.warn("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
					    				new Thread() {
					    					@Override
					    					public void run() {
					    						if (callback != null) {
					    							callback.onReceive(payload);
					    						}
					    					}
					    				}.start();
									  }
									}
								}
							} else if (recvCommData.getCode() == 77) {
								if(cancelRequested){
									BluetoothLogger.warn("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
									cancelRequested = false;
								}

								// Message frames are reported through onProgress, with no ACK sent
								// and no exit from the receiving state. During a download they end
								// it with error -9.
								final byte[] payload = new byte[recvCommData.getPayload().size()];
								for(int i=0;i<recvCommData.getPayload().size();i++)
								{
									payload[i]=recvCommData.getPayload().get(i);
								}

								if(downloading){
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}
									if (connectTimer != null) {
										connectTimer.cancel();
										connectTimer = null;
									}

									resetExchangeState();
									mainLock.unlock();
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--333");

									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-9);
											}
										}
									}.start();
									return;
								}

								mainLock.unlock();
								if(commMode == 0){
									if(bondInProgress){
										new Thread() {
									    	@Override
									    	public void run() {
									    		if (callback != null) {
									    			callback.onProgress(payload);
									    		}
									    	}
									    }.start();
								   }
								}else if(commMode == 1){
									new Thread() {
										@Override
										public void run() {
										    if (callback != null) {
									    	  callback.onProgress(payload);
										    }
									  }
									}.start();

								}
							} else {
								// Any other frame code while receiving ends the exchange with
								// error 11, or -9 during a download.
								if(cancelRequested){
									BluetoothLogger.warn("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
									cancelRequested = false;
								}

								if(ackTimer != null){
									ackTimer.cancel();
									ackTimer = null;
								}

								if(connectTimer != null){
									connectTimer.cancel();
									connectTimer = null;
								}

								resetExchangeState();


								mainLock.unlock();

								if(downloading){
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--4");
									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-9);
											}
										}
									}.start();
								}else{
									if(bondInProgress){
									    bondInProgress = false;
								    }
								    new Thread() {
									    @Override
									    public void run() {
										    if (callback != null) {
											    callback.onError(11,
												    "Recving StateExchage state error,prompt send command again.");
										     }
									    }
								    }.start();
								 }
							}
							break;
						case 5: // canceling
							// Only a cancel frame (67) from the device confirms the cancel.
							// Anything else counts as a failed attempt.
							if (recvCommData.getCode() == 67) {
								BluetoothLogger.error("BluetoothCommManager", "cancel success!");

								resetExchangeState();

								if(ackTimer != null){
									ackTimer.cancel();
									ackTimer = null;
								}

								mainLock.unlock();
								if(downloading){
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--5");

									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-10);
											}
										}
									}.start();
								}else{
									new Thread() {
										@Override
										public void run() {
											if (callback != null) {
												callback.onError(12, "Cancel success.");
											}
										}
									}.start();
								}

							} else {
								BluetoothLogger.error("BluetoothCommManager", "1--cancell failed!");
								BluetoothLogger.error("BluetoothCommManager", "1--mCancelCount="+mCancelCount);
								// The count is raised before the test. The first two failures
								// resend the cancel frame and the third gives up with error 13, or
								// -10 during a download.
								mCancelCount++;

								if(mCancelCount > 2){
									resetExchangeState();
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									mainLock.unlock();
									BluetoothLogger.error("BluetoothCommManager", "1--Cancel repeat>2, return failed");
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--6");

										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-10);
												}
											}
										}.start();
									}else{
									    new Thread() {
										   @Override
										   public void run() {
											if (callback != null) {
												callback.onError(13, "Cancel failed.");
											}
										   }
									    }.start();
									}
								}
								else
								{
									BluetoothLogger.error("BluetoothCommManager", "1--repeat send Cancel ");
									// Each retry resets ackTimeout to 1000 ms, whatever value the
									// last data send used.
									ackTimeout = 1000;
									CommFrame cancelFrame = new CommFrame((byte) 67, null);
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									ackTimer = new Timer();
									ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

									sendFrame(cancelFrame);
									mainLock.unlock();
								}
							}
							break;
						case 6: // shutting down
							// Only a shutdown frame (83) confirms the shutdown. Anything else is
							// retried twice before giving up.
							if (recvCommData.getCode() == 83) {
								BluetoothLogger.error("BluetoothCommManager", "shutdown success!");
								if(ackTimer != null){
									ackTimer.cancel();
									ackTimer = null;
								}

								mainLock.unlock();
								// cancelCondition is opened on success and on the final failure,
								// so the waiting thread is released either way.
								cancelCondition.open();
							} else {
								BluetoothLogger.error("BluetoothCommManager", "shutdown failed!");
								mCancelRetryCount++;

								if(mCancelRetryCount > 2){
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									mainLock.unlock();
									cancelCondition.open();
								}
								else
								{
									ackTimeout = 1000;
									CommFrame shutdownFrame = new CommFrame((byte) 83, null);
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									ackTimer = new Timer();
									ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

									sendFrame(shutdownFrame);
									mainLock.unlock();
								}
							}
							// This runs after every shutdown branch, including retries.
							if(downloading){
								downloadState = DownloadState.DOWNLOAD_ERROR;
								downloadCondition.open();
								BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--7");
							}
							break;
						}
					} else if (msg.arg1 == 20) {
						BluetoothLogger.error("BluetoothCommManager", "ctrl thread--disconnect,deviceState="+getCurrentStep());

						// The reconnect path after a send timeout holds this monitor too, so a
						// disconnect cannot tear down the link while that path is reopening it.
						// mainLock is released before taking the monitor and retaken inside it,
						// the order WaitDataTimeoutTask uses, so the two cannot deadlock.
						// Every case below releases mainLock itself, so reconnecting and the
						// callbacks after the switch run without it.
						mainLock.unlock();
						synchronized (dataTimeoutMonitor) {
							mainLock.lock();

							switch (getCurrentStep()) {
							case 0:
								lastStatus = 0;
								mainLock.unlock();
								break;
							// A drop while connecting clears setupSucceeded and opens
							// connectCondition, so the thread waiting on setup wakes and sees
							// failure.
							case 1:
								setupSucceeded = false;
								mainLock.unlock();
							    connectCondition.open();
							    lastStatus = 1;
							    break;
							case 2:
								if (!connected) {
									BluetoothLogger.error("BluetoothCommManager", "already closed device");
									mainLock.unlock();
								} else {
									if (setupThread != null) {
										setupThread.cancel();
										setupThread = null;
									}
									if (connectedThread != null) {
										connectedThread.cancel();
										connectedThread = null;
									}
									eventHandler = null;
									ctrlThread = null;
									if (callbackHandler != null) {
										callbackHandler.removeMessages(0);
										callbackHandler.getLooper().quit();
										callbackHandler = null;
										unpackThread = null;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									// Inside this handler, getLooper is the handler's own looper.
									// Quitting it lets Looper.loop in CtrlThread return once this
									// message finishes, ending the thread. eventHandler is nulled
									// first so timeout tasks stop posting to it.
									getLooper().quit();
									lastStatus = 2;
									mainLock.unlock();
									}
								break;
							case 3:
								if (!connected) {
									BluetoothLogger.error("BluetoothCommManager", "already closed device");
									mainLock.unlock();
								} else {
									if (setupThread != null) {
										setupThread.cancel();
										setupThread = null;
									}
									if (connectedThread != null) {
										connectedThread.cancel();
										connectedThread = null;
									}
									eventHandler = null;
									ctrlThread = null;
									if (callbackHandler != null) {
										callbackHandler.removeMessages(0);
										callbackHandler.getLooper().quit();
										callbackHandler = null;
										unpackThread = null;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									BluetoothLogger.warn("BluetoothCommManager", "send open 7");
									closeSignal.open();
									getLooper().quit();
									mainLock.unlock();

									lastStatus = 3;
								}
								break;
							case 4:
								if (!connected) {
									BluetoothLogger.error("BluetoothCommManager", "already closed device");
									mainLock.unlock();
								} else {
									if (setupThread != null) {
										setupThread.cancel();
										setupThread = null;
									}
									if (connectedThread != null) {
										connectedThread.cancel();
										connectedThread = null;
									}
									eventHandler = null;
									ctrlThread = null;
									if (callbackHandler != null) {
										callbackHandler.removeMessages(0);
										callbackHandler.getLooper().quit();
										callbackHandler = null;
										unpackThread = null;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									getLooper().quit();
									mainLock.unlock();
									lastStatus = 4;
								}
								break;
							case 5:
								if (!connected) {
									BluetoothLogger.error("BluetoothCommManager", "already closed device");
									mainLock.unlock();
								} else {
									if (setupThread != null) {
										setupThread.cancel();
										setupThread = null;
									}
									if (connectedThread != null) {
										connectedThread.cancel();
										connectedThread = null;
									}
									eventHandler = null;
									ctrlThread = null;
									if (callbackHandler != null) {
										callbackHandler.removeMessages(0);
										callbackHandler.getLooper().quit();
										callbackHandler = null;
										unpackThread = null;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									getLooper().quit();
									mainLock.unlock();
									lastStatus = 5;
								}
								break;
							case 6:
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								mainLock.unlock();
								cancelCondition.open();
								lastStatus = 6;
								break;
							}

							// lastStatus holds the state the link dropped in, and decides whether
							// a reconnect is tried.
							if (commMode == 0)
							{
								BluetoothLogger.warn("BluetoothCommManager", "MODE_MASTERSLAVE--mDeviceState_temp ="+ lastStatus);
								// reconnect only when the link dropped while sending or receiving
								if(lastStatus == 3 || lastStatus == 4)
								{
									// After a reconnect, the old state is restored. Only a drop
									// while sending resends deviceParams under its original
									// number, and autoConnect marks the single reconnect as used.
									int mDeviceState_temp = lastStatus;
									closeForReconnect();
									int ret = openDeviceForReconnect2(macAddress);

									if(ret >= 0){
										BluetoothLogger.warn("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--not send data again--");
										BluetoothLogger.warn("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState="+mDeviceState_temp);
										setCurrentStep(mDeviceState_temp);

										if(mDeviceState_temp == 3){
											if(deviceParams == null){
												BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
											}else{
												try{
													deviceParams.getSequence();
													setCurrentStep(3);
													BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
													int tempNum = FrameUtil.getSendFrameNumber();
													FrameUtil.setSendFrameNumber((short) (tempNum-8));
													BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--resend data framNumber="+FrameUtil.getSendFrameNumber());
													if(ackTimer != null){
														ackTimer.cancel();
														ackTimer = null;
													}

													ackTimer = new Timer();
													ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

													sendFrame(deviceParams);
													FrameUtil.setSendFrameNumber((short) tempNum);
													autoConnect = true;
												}catch(NullPointerException ex){
													BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
												}
											}
										}
							    	}
									else
									{
										if(ackTimer != null){
											ackTimer.cancel();
											ackTimer = null;
										}
										if(connectTimer != null){
											connectTimer.cancel();
											connectTimer = null;
										}

								        if(downloading){
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLogger.warn("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");
											new Thread() {
												@Override
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(-11);
													}
												}
											}.start();

									    }else if(commMode == 0){
									    	if(bondInProgress){
									        	bondInProgress = false;
									        }

									    	new Thread() {
										      @Override
										      public void run() {
										    	  BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
											      if (callback != null) {
												  callback.onError(20, "Bluetooth channel disconnected");
											      }
										      }
									    	}.start();
									    }else if(commMode == 1){
									    	new Thread() {
										      @Override
										      public void run() {
										    	  BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
											      if (callback != null) {
												  callback.onError(20, "Bluetooth channel disconnected");
											      }
										      }
									    	}.start();
									    }
								    }
								}
								else
								{
									if(commMode == 0){
										if(bondInProgress){
											bondInProgress = false;
										}

										new Thread() {
											@Override
											public void run() {
												BluetoothLogger.error("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (callback != null) {
													callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}else if(commMode == 1){
										new Thread() {
											@Override
											public void run() {
												BluetoothLogger.error("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
												if (callback != null) {
													callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}

									// With no reconnect attempt, the error 20 callback is started
									// before closeResource.
									closeResource();
								}

							}
							else if (commMode == 1)
							{
								BluetoothLogger.warn("BluetoothCommManager", "MODE_DUPLEX--mDeviceState_temp=" + lastStatus);
								// Duplex mode reconnects only for a drop while sending. A drop in
								// any other state reports error 20 and closes resources.
								if(lastStatus == 3){

									int mDeviceState_temp = lastStatus;
									closeForReconnect();
									int ret = openDeviceForReconnect2(macAddress);

									if(ret >= 0){
										BluetoothLogger.warn("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--not send data again--");
										BluetoothLogger.warn("BluetoothCommManager", "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="+mDeviceState_temp);
										setCurrentStep(mDeviceState_temp);

										if(mDeviceState_temp == 3){
											if(deviceParams == null){
												BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--1");
											}else{
												try{
													deviceParams.getSequence();
													setCurrentStep(3);
													BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--timeout, resend data");
													int tempNum = FrameUtil.getSendFrameNumber();
													FrameUtil.setSendFrameNumber((short) (tempNum-8));
													BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--resend data framNumber="+FrameUtil.getSendFrameNumber());
													if(ackTimer != null){
														ackTimer.cancel();
														ackTimer = null;
													}

													ackTimer = new Timer();
													ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

													sendFrame(deviceParams);
													FrameUtil.setSendFrameNumber((short) tempNum);
													autoConnect = true;
												}catch(NullPointerException ex){
													BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--2");
												}
											}
										}
								    }
									else
									{
										if(ackTimer != null){
											ackTimer.cancel();
											ackTimer = null;
										}
										if(connectTimer != null){
											connectTimer.cancel();
											connectTimer = null;
										}

										if(downloading){
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLogger.warn("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
											new Thread() {
												@Override
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(-11);
													}
												}
											}.start();
										}else if(commMode == 0){
											if(bondInProgress){
												bondInProgress = false;
											}
											new Thread() {
												@Override
												public void run() {
													BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(20, "Bluetooth channel disconnected");
													}
												}
											}.start();
										}else if(commMode == 1){
											new Thread() {
												@Override
												public void run() {
													BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(20, "Bluetooth channel disconnected");
													}
												}
											}.start();
										}
									}
							    }
								else
								{

									if(commMode == 0){
										if(bondInProgress){
											bondInProgress = false;
										}

										new Thread() {
											@Override
											public void run() {
												BluetoothLogger.error("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (callback != null) {
													callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}else if(commMode == 1){
										new Thread() {
											@Override
											public void run() {
												BluetoothLogger.error("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX--disconnect--");
												if (callback != null) {
													callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}

									closeResource();

								}
							}
						}
					} else {
						// The message's arg1 becomes both the code and subcode of the error
						// reported to the callback.
						final ErrorInfo commError = new ErrorInfo(8, "Unknown Error, call closeResource and open device again.");
						commError.setCode(msg.arg1);
						commError.setSubCode(msg.arg1);
						int frameNum = 0;

						// 7: frame format error, restart frame parsing
						if(msg.arg1 == 7){
							BluetoothLogger.error("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,code="+msg.arg1);

							// mainLock is released before bufferLock is taken, so this thread
							// never holds both. It is retaken after the parser reset because the
							// switch below expects it held.
							mainLock.unlock();

							synchronized (bufferLock) {
								frameState = FrameField.STX;
								receiveBuffer.clear();
								sendBuffer.clear();
								// The discarded frame's address is kept as frameNum so a NAK for
								// an LRC error can be numbered frameNum+1, like an ACK.
								frameNum = frameParser.getAddress();

								BluetoothLogger.error("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,frameNum ="+frameNum);
								frameParser = new CommPacket();
								frameLrc = 0x00;
							}

							mainLock.lock();

						}

						BluetoothLogger.warn("BluetoothCommManager", "DeviceState="+getCurrentStep());
						switch(getCurrentStep()){
							case 0:

								mainLock.unlock();
								break;
							case 1:
								mainLock.unlock();
								break;
							case 2: // connected
								// In the connected state, a format error sends a NAK only when
								// lrcError is set. Other errors just stop the ACK timer and,
								// during a download, mark it failed.
								if (msg.arg1 == 7) {
									BluetoothLogger.warn("BluetoothCommManager", "STATE_CONNECTED--lrcError="+lrcError);
									if(lrcError){
										BluetoothLogger.warn("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
										CommFrame frame = new CommFrame((byte) 78, null);
										int tempNum = FrameUtil.getSendFrameNumber();
										FrameUtil.setSendFrameNumber((short) (frameNum+1));
										sendFrame(frame);

										FrameUtil.setSendFrameNumber((short) tempNum);
										lrcError = false;
									}
									mainLock.unlock();
								}else {
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									mainLock.unlock();
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--9");
									}
								}
								break;
							case 3: // sending
								// 14: waiting for data timed out
								if(msg.arg1 == 14)
								{
									BluetoothLogger.warn("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
								    // onTimeout is reported only in master-slave mode with
								    // bondInProgress set. The frame is still resent by the retry
								    // logic below.
								    if(!downloading&&commMode == 0){
								        if(bondInProgress){
									        bondInProgress = false;
                               	            new Thread() {
                            					@Override
                            					public void run() {
                            						if (callback != null) {
                            							callback.onTimeout();
                            						}
                            					}
                            				}.start();
								        }
								    }
								}
								// NAKs and send errors such as ack timeout (5), data timeout (14)
								// or format error (7) share retryCount. Together they allow three
								// resends after the first send, while wrong ACKs count separately
								// in receiveCount. Once autoConnect is set, this branch is skipped
								// and the reconnect budget below applies instead.
								if(retryCount < 3 && !autoConnect){
									BluetoothLogger.error("BluetoothCommManager", "timeout, resend data");
									int tempNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (tempNum-8));
									BluetoothLogger.error("BluetoothCommManager", "resend data framNumber="+FrameUtil.getSendFrameNumber());
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									ackTimer = new Timer();
									ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);
									sendFrame(deviceParams);
									FrameUtil.setSendFrameNumber((short) tempNum);

									retryCount ++;
								}else{
									if(!autoConnect)
									{
										retryCount = 0;
										resetExchangeState();
										BluetoothLogger.warn("BluetoothCommManager", "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");

										BluetoothLogger.warn("BluetoothCommManager", "send open 7");

										closeSignal.open();

	    							    // mainLock is released before reconnecting so other
	    							    // threads are not held up for the whole reconnect. It is
	    							    // retaken on both outcomes because every path in this case
	    							    // ends at the single unlock after the switch.
	    							    mainLock.unlock();

	    							    int ret;
	    							    // Holding dataTimeoutMonitor keeps this reconnect from
	    							    // overlapping the disconnect handler, which takes the same
	    							    // monitor.
	    							    synchronized (dataTimeoutMonitor) {
	    							    	closeForReconnect();
	    							    	ret=openDeviceForReconnect2(macAddress);
	    							    }
	    							    if(ret < 0){

	    							    	mainLock.lock();

	    							    	if(ackTimer != null){
	    							    		ackTimer.cancel();
	    							    		ackTimer = null;
	    							    	}
	    							    	if(connectTimer != null){
	    							    		connectTimer.cancel();
	    							    		connectTimer = null;
	    							    	}

	    							    	if(downloading){
												downloadState = DownloadState.DOWNLOAD_ERROR;
												downloadCondition.open();
												BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--10");

												new Thread() {
													@Override
													public void run() {
														if (downloadCallback != null) {
															downloadCallback.onDownloadError(-11);
														}
													}
												}.start();
											}else{
								                if(bondInProgress){
								        	        bondInProgress = false;
								                }

												new Thread() {
													@Override
													public void run() {
													    if (callback != null) {
													    	callback.onError(20, "Bluetooth channel disconnected");
													    }
													}
												}.start();
											}
	    							    }
	    							    else
	    							    {
											mainLock.lock();

											// The frame is resent only if the link came back.
											// autoConnect then routes the next failure to the
											// connectAttempts branch instead of the normal three
											// retries.
											if(connected)
											{
	    							    		setCurrentStep(3);

    								            BluetoothLogger.error("BluetoothCommManager", "reconnect successful--timeout, resend data");
	    							    		int tempNum = FrameUtil.getSendFrameNumber();
	    								        FrameUtil.setSendFrameNumber((short) (tempNum-8));
	    							    		BluetoothLogger.error("BluetoothCommManager", "reconnect successful--resend data framNumber="+FrameUtil.getSendFrameNumber());

	    							    		if(ackTimer != null){
	    							    			ackTimer.cancel();
	    							    			ackTimer = null;
	    							    		}

	    							    		ackTimer = new Timer();
	    							    		ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

	    							    		sendFrame(deviceParams);
	    							    		FrameUtil.setSendFrameNumber((short) tempNum);

	    							    		BluetoothLogger.warn("BluetoothCommManager", "set reconnected=true--1");
    								            autoConnect = true;
											}
	    							    }


									}
									else
									{
                                        // After a reconnect, one more resend is allowed and a
                                        // second failure gives up. The state drops to 0, and both
                                        // timers, the broadcast thread and the disconnect receiver
                                        // are released.
                                        if(connectAttempts >= 1){
                        	                connectAttempts = 0;
        	                                resetExchangeState();
        	                                BluetoothLogger.warn("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");

                        	                closeSignal.open();
  	                                        setCurrentStep(0);
	                                        autoConnect = false;
		                                    if(ackTimer != null){
	    							        ackTimer.cancel();
	    							        ackTimer = null;
	    							        }

	    							        if(connectTimer != null){
                            		           connectTimer.cancel();
								               connectTimer = null;
								            }

							    	if(connectBroadcastThread != null){
							    		connectBroadcastThread.quit();
									    connectBroadcastThread = null;
									}else{
										BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
									}

						    	    BluetoothLogger.warn("BluetoothCommManager", "ctrlThread()--ConnectStateReceiverRegistered="+connectReceiverRegistered);

							        if(connectReceiverRegistered){
								      try{
									    // unregisterReceiver throws IllegalArgumentException for a
									    // receiver that is not registered. The exception is caught
									    // so teardown continues, and the flag is cleared only when
									    // unregistering succeeds.
									    appContext.unregisterReceiver(aclDisconnectReceiver);
									    connectReceiverRegistered = false;
								      }catch(IllegalArgumentException ex){
                        			    BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--14--");
								      }catch(Exception ex){
                                         BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--60--");
							          }
							        }

	 	                            BluetoothLogger.error("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");
	                                if(downloading){
	    					            downloadState = DownloadState.DOWNLOAD_ERROR;
	    					            downloadCondition.open();
	    					            BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--11");

	    					            new Thread() {
						                      @Override
						                      public void run() {
							                  if (downloadCallback != null) {
										          downloadCallback.onDownloadError(-11);
									          }
								              }
							                }.start();
						            }else{
								        if(bondInProgress){
								        	bondInProgress = false;
								        }

								        new Thread() {
									      @Override
									      public void run() {
										      if (callback != null) {
											      callback.onError(20, "Bluetooth channel disconnected");
										      }
									       }
								        }.start();
						            }

	                                // closeResource runs without mainLock. The lock is taken again
	                                // so the unlock after the switch stays balanced.
	                                mainLock.unlock();
	                                closeResource();
	                                mainLock.lock();
                        }else{
                             BluetoothLogger.error("BluetoothCommManager", "reconnect successful--timeout, resend data");
                             int tempNum = FrameUtil.getSendFrameNumber();
                             FrameUtil.setSendFrameNumber((short) (tempNum-8));
                             BluetoothLogger.error("BluetoothCommManager", "reconnect successful--resend data framNumber="+FrameUtil.getSendFrameNumber());

                             if(ackTimer != null){
                            	 ackTimer.cancel();
                            	 ackTimer = null;
                             }

                             ackTimer = new Timer();
                             ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

                             sendFrame(deviceParams);
                             FrameUtil.setSendFrameNumber((short) tempNum);


                             connectAttempts ++;
                        }
									}
								}

								mainLock.unlock();

								break;
							case 4: // receiving
								// A format error while receiving may send a NAK, then returns
								// without leaving the receiving state or touching the timers.
								if(msg.arg1 == 7)
								{
		                			BluetoothLogger.warn("BluetoothCommManager", "STATE_RECVING--lrcError="+lrcError);
		                			if(lrcError){
			                			BluetoothLogger.warn("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
			                			CommFrame frame = new CommFrame((byte) 78, null);
			        					int tempNum = FrameUtil.getSendFrameNumber();
			        					FrameUtil.setSendFrameNumber((short) (frameNum+1));
			        					sendFrame(frame);
										FrameUtil.setSendFrameNumber((short) tempNum);

			                			lrcError = false;
		                			}
		                			mainLock.unlock();
				    				return;
								}

	    						resetExchangeState();

	    						if(ackTimer != null){
	    							ackTimer.cancel();
	    							ackTimer = null;
	    						}

	    						if(connectTimer != null){
	    							connectTimer.cancel();
	    							connectTimer = null;
	    						}
	    						mainLock.unlock();
	    						// A data timeout (14) while receiving ends the exchange. A
	    						// download gets DOWNLOAD_TIMEOUT, and master-slave mode calls
	    						// onTimeout only if bondInProgress was set.
	    						if(msg.arg1 == 14){
	    							BluetoothLogger.warn("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
	    							if(downloading){
	    								downloadState = DownloadState.DOWNLOAD_TIMEOUT;
	    								downloadCondition.open();
	    								BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--12");
		        				   }else{
		        					  BluetoothLogger.warn("BluetoothCommManager", "ctrlThead:timeout,commMode="+commMode+",isExchanging="+bondInProgress);
		        					  if(commMode == 0){
		        						  if(bondInProgress){
		        							   bondInProgress = false;
		        							   new Thread() {
		        								 @Override
		        								 public void run() {
		        									if (callback != null) {
		        										callback.onTimeout();
		        									}
		        								 }
		        							   }.start();
		        						   }
		        					  }
		        			     }
	    						 break;
	    					 }else{
	    						// Other errors while receiving end a download with -100. Otherwise
	    						// they are reported under their own code.
	    						if(downloading){
	    							downloadState = DownloadState.DOWNLOAD_ERROR;
	    							downloadCondition.open();
	    							BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--13");

	    							new Thread() {
	    								@Override
	    								public void run() {
	    									if (downloadCallback != null) {
	    										downloadCallback.onDownloadError(-100);
	    									}
	    								}
	    							}.start();
	    							break;
	    						}else{
			                        if(bondInProgress){
			        	                bondInProgress = false;
			                        }
	    							// code 5 (ack timeout) is not reported to the callback
	    							if(commError.getCode() == 5){
	    							}else{
						                new Thread() {
							               @Override
							               public void run() {
								                if (callback != null) {
									               callback.onError(commError.getCode(), commError.getMessage());
								                }
							               }
						                }.start();
	    							}
	    						}
	    					}

	    					break;
	    				// In the canceling state any error, including ack timeout (5), counts as a
	    				// failed cancel attempt.
	    				case 5: // canceling
	    					BluetoothLogger.error("BluetoothCommManager", "2--cancel failed!");
			    		    BluetoothLogger.error("BluetoothCommManager", "2--mCancelCount="+mCancelCount);
	    					mCancelCount++;


	    					if(mCancelCount > 2){
	    						resetExchangeState();
	    						if(ackTimer != null){
		    						ackTimer.cancel();
		    						ackTimer = null;
		    					}
	    						if(connectTimer != null){
		    						connectTimer.cancel();
		    						connectTimer = null;
		    					}

	    						mainLock.unlock();
	    						BluetoothLogger.error("BluetoothCommManager", "2--Cancel repeat>2, return failed");
	    						if(downloading){
		    						downloadState = DownloadState.DOWNLOAD_ERROR;
		    						downloadCondition.open();
		    						BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--14");

		    						new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-10);
											}
										}
									}.start();
	    						}
	    						else
	    						{
							      if(bondInProgress){
							     	  bondInProgress = false;
							      }

		    					    new Thread() {
						               @Override
						               public void run() {
							              if (callback != null) {
								               callback.onError(13, "Cancel failed.");
							              }
						               }
					                }.start();
	    						}
	    					}else{
	    						BluetoothLogger.error("BluetoothCommManager", "2--repeat send Cancel ");
	    						ackTimeout = 1000;
		    					CommFrame cancelFrame = new CommFrame((byte) 67, null);
		    					if(ackTimer != null){
		    						ackTimer.cancel();
		    						ackTimer = null;
		    					}

		    					ackTimer = new Timer();
		    					ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);
		    					sendFrame(cancelFrame);

		    					mainLock.unlock();
	    					}

	    					break;
    					case 6: // shutting down
    						BluetoothLogger.error("BluetoothCommManager", "shutdown failed!");
    						mCancelRetryCount++;


    					    // Like cancel, shutdown gives up on the third failure, but it still
    					    // opens cancelCondition so its waiter is not left blocked.
    					    if(mCancelRetryCount > 2){
    						    if(ackTimer != null){
    						  	ackTimer.cancel();
    							ackTimer = null;
    						    }
    						    if(connectTimer != null){
		    						connectTimer.cancel();
		    						connectTimer = null;
		    					}

	    					    mainLock.unlock();
	    					    cancelCondition.open();
	    					    if(downloading){
		    					   downloadState = DownloadState.DOWNLOAD_ERROR;
		    					   downloadCondition.open();
		    					   BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--15");
	    						}else{
							          if(bondInProgress){
							        	  bondInProgress = false;
							          }
	    				        }
    					    }else{
    						    ackTimeout = 1000;
		    				    CommFrame shutdownFrame = new CommFrame((byte) 83, null);
		    				    if(ackTimer != null){
		    					   ackTimer.cancel();
		    					   ackTimer = null;
		    				      }

		    					ackTimer = new Timer();
		    					ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);
		    					sendFrame(shutdownFrame);

		    					mainLock.unlock();
    					     }
    					    break;
    			    }

				}
			}
		};
		Looper.loop();
	}
}
	public static final int ERROR_CONNECT = 7;

	public static final int STATUS_TIMEOUT = -2;

	/**
	 * Owns one connected socket. run polls it for incoming data and forwards each chunk to
	 * callbackHandler, write sends on it, and cancel closes it.
	 */
	private class ExchangeThread extends Thread {
		private final InputStream inputStream;
		private final OutputStream outputStream;

		private BluetoothSocket socket;

		/**
		 * A null socket leaves both streams null. run then returns on its first pass through
		 * the socket check.
		 */
		public ExchangeThread(BluetoothSocket socket) {
			BluetoothLogger.warn("BluetoothCommManager","create ExchangeThread");
			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}catch(IOException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "temp sockets not created", e);
			}catch(NullPointerException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "ExchangeThread--socket=null,return now", e);
			}
			this.inputStream = tmpIn;
			this.outputStream = tmpOut;
		}

		/**
		 * Each pass takes stateLock and releases it before sleeping, so cancel can take the lock
		 * between polls. Every exit path must release the lock. The catch blocks tolerate
		 * IllegalMonitorStateException because the lock may not be held when the exception is
		 * thrown.
		 */
		public void run(){
			int readLen=0;
			int i=0,offset=0;
			byte[] packetBuffer = new byte[4096];

			try {
				while(!receiverReady){

					stateLock.lock();

					// A disabled adapter counts as a lost connection. The lock is released before
					// the loss is reported and the loop returns.
					if(defaultAdapter.isEnabled() == false) {
						BluetoothLogger.warn("BluetoothCommManager", "BluetoothAdapter is disabled");
						if(null != stateLock){
							try{
								stateLock.unlock();
							}catch(IllegalMonitorStateException ex){
								BluetoothLogger.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
							}
						}

						//the connection is lost, report it
						if(!receiverReady && null != eventHandler){
							Message msg = eventHandler.obtainMessage();
							// Code 20 is the event used for every dropped link: adapter off, read
							// failure and write failure.
							msg.arg1 = 20;
							msg.obj=null;
							msg.sendToTarget();
						}
						return;
					}

					if(null != socket) {

						// The loop only reads when data is already buffered, so it does not
						// normally block in read while it holds the lock.
						if(inputStream.available() != 0) {
							BluetoothLogger.warn("BluetoothCommManager", "begin read");
							// The flag is true only while read may block. cancel checks it to
							// close the socket directly instead of waiting for the lock this
							// thread holds.
							bondCompleted = true;  
							BluetoothLogger.warn("BluetoothCommManager", "begin read------22222");
							offset = 0;             

							for(i=0; i < packetBuffer.length; ++i){
								packetBuffer[i] = 0;
							}
							readLen = inputStream.read(packetBuffer);
							bondCompleted=false;                                               
							
							if(readLen > 0){

								// Only the bytes actually read are forwarded. A read of 37 bytes
								// sends a 37-byte array as message what=2 with arg1=37.
								byte[] recvArray = new byte[readLen];
								
								System.arraycopy(packetBuffer,0,recvArray,0, recvArray.length);
								BluetoothLogger.error("BluetoothCommManager","read thread readLen=" + readLen);
								
								if(null != callbackHandler){

									callbackHandler.obtainMessage(2,  readLen,-1, recvArray).sendToTarget();
								}
							}
						}
						stateLock.unlock();

						try {
							// The 10 ms pause happens outside the lock, which limits how fast the
							// loop polls.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}else {
						stateLock.unlock();
						return;
					}
				}
				BluetoothLogger.warn("BluetoothCommManager","user close device, so exit ExchangeThread");

			} catch (IOException e) {
				BluetoothLogger.error("BluetoothCommManager", "IOException in ExchangeThread run()");

				if(null != stateLock){
					try{
						stateLock.unlock();
					}catch(IllegalMonitorStateException ex){
						BluetoothLogger.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}

				//an exception broke the connection, report it
				if(!receiverReady){

					if(null != eventHandler){

						Message msg = eventHandler.obtainMessage();
						msg.arg1 = 20;
						msg.obj=null;
						msg.sendToTarget();

					}

				}
			}catch(NullPointerException e){
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
				if(null != stateLock){
					try{
						stateLock.unlock();
					}catch(IllegalMonitorStateException ex){
						BluetoothLogger.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
				if(null != stateLock){
					try{
						stateLock.unlock();
					}catch(IllegalMonitorStateException e){
						BluetoothLogger.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
		}

		public void write(byte[] buffer){
			try{
				outputStream.write(buffer);
			}catch(IOException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "Exception during write", e);
				// A write failure reports the same lost-connection event as the read side.
				if(null != eventHandler){
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
		}

		public void cancel(){
			try{
				BluetoothLogger.warn("BluetoothCommManager", "ExchangeThread--cancel()");
				if(bondCompleted){
					BluetoothLogger.warn("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag="+bondCompleted);
					if(null != socket){
						socket.close();
						socket = null;
					}
				}else{
					boolean locked=false;

					try {
						// Waits at most one second for the reader to release the lock. The socket
						// is closed whether or not the lock was obtained, and it is only unlocked
						// if it was taken.
						locked=stateLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLogger.warn("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
					if(null != socket){
						socket.close();
						socket = null;
					}

					if(locked){
						stateLock.unlock();
					}
				}
			}catch(IOException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "close() of connect socket failed", e);
			}
		}
	}

	/**
	 * Builds an RFCOMM socket to the device. The method used depends on the stored parameters,
	 * then any test override, then the platform level.
	 */
	private class SetupConnectionThread extends Thread{
		private BluetoothSocket socket;
		private final BluetoothDevice device;

		private int connectAttempts;
		private int triedMethod2;
		private int triedMethod3;
		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothDevice device2){
			BluetoothSocket tmp=null;
			device = device2;
			connectAttempts =0;
			this.triedMethod2=0;
			this.triedMethod3=0;
			
			// Parameters loaded from the file system take precedence. If loading fails, commParam
			// must be non-null.
			BluetoothCommParam defaultParam = loadCommParam(appContext);

			if(defaultParam ==null){
				BluetoothLogger.warn("BluetoothCommManager", "load par from FileSystem failed, load it from base table");
				rfCommMethod = commParam.XCP_getRfCommMethod();
				sleepTime = commParam.XCP_getSleepTime();
				needPair = commParam.XCP_getNeedPair();
				BluetoothLogger.warn("BluetoothCommManager", "phone model="+android.os.Build.MODEL+",RfCommMethod="+rfCommMethod+",sleepTime="+sleepTime+",needPair="+needPair);

			}else{
				BluetoothLogger.warn("BluetoothCommManager", "load par from FileSystem successful");
				rfCommMethod = defaultParam.XCP_getRfCommMethod();
				sleepTime = defaultParam.XCP_getSleepTime();
				needPair = defaultParam.XCP_getNeedPair();
				BluetoothLogger.warn("BluetoothCommManager", "phone model="+android.os.Build.MODEL+",RfCommMethod="+rfCommMethod+",sleepTime="+sleepTime+",needPair="+needPair);
			}
			
			// The test values override the loaded ones for this setup only.
			if(testMode){
				BluetoothLogger.warn("BluetoothCommManager", "isTestMode-user parameter:needPair="+testNeedPair+",rfCommMethod="+testRfCommMethod+",sleepTime="+testSleepTime);
				needPair = testNeedPair;
				rfCommMethod = testRfCommMethod;
				sleepTime = testSleepTime;
			}else{
				BluetoothLogger.warn("BluetoothCommManager", "is not in TestMode");
			}

			// Test mode is cleared after one use. The test fields are then overwritten with the
			// values now in effect, so they always hold the last effective settings.
			testMode=false;
			testNeedPair = needPair;
			testSleepTime = sleepTime;
			testRfCommMethod = rfCommMethod;
			BluetoothLogger.warn("BluetoothCommManager", "Build.VERSION.SDK_INT="+android.os.Build.VERSION.SDK_INT);

			// Below API 10 the insecure RFCOMM calls are unavailable, so the standard secure
			// socket (method 3) is forced.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
				BluetoothLogger.warn("BluetoothCommManager", "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
				rfCommMethod = 3;
			}

			try{
				if(rfCommMethod == 1) {
					BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=1,phone model="+android.os.Build.MODEL);
					// connectAttempts, triedMethod2 and triedMethod3 record which creation method
					// was already used.
					connectAttempts =1;
					tmp = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
				}
				else if(rfCommMethod == 2){
					BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=2,phone model="+android.os.Build.MODEL);
					triedMethod2=1;
					// Method 2 connects by fixed RFCOMM channel 6 rather than by SDP lookup of
					// SPP_UUID.
					tmp = BluetoothReflector.createInsecureSocketByChannel(device.getClass(), device, 6);
				}
				else if(rfCommMethod == 3){
					BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=3,phone model="+android.os.Build.MODEL);
					triedMethod3=1;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);   
				}
				else{
					// Any unrecognised method value falls back to 3, and rfCommMethod is rewritten
					// to match.
					BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod is default,phone model="+android.os.Build.MODEL);
					triedMethod3=1;
					rfCommMethod=3;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				}
				
				

			}catch(IOException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "create() failed", e);
			}catch(IllegalArgumentException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalArgumentException-", e);
				e.printStackTrace();
			}catch(NoSuchMethodException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "NoSuchMethodException-", e);
				e.printStackTrace();
			}catch(IllegalAccessException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalAccessException-", e);
				e.printStackTrace();
			}catch(InvocationTargetException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "InvocationTargetException-", e);
				e.printStackTrace();
			}

			// If socket creation threw, socket stays null here.
			this.socket=tmp;	
		}

		@SuppressLint("NewApi") public void run() {
			BluetoothLogger.warn("BluetoothCommManager", "BEGIN ConnectThread ");
			boolean connectFailed = true;

			// Fallback order is fixed. First the saved rfCommMethod is tried with the saved delay.
			// If the saved delay was 1 s, the same method is retried with a 3 s delay. Then method
			// 1 is tried (SDK 10 and later only), then method 3, then method 2. Each later stage
			// runs only while connectFailed is true and bondComplete is false. The
			// connectAttempts, triedMethod3 and triedMethod2 flags keep each method to one try per
			// thread.
			if(!breakRequested){


			if (socket != null) {
				// A saved delay of 1000 ms waits 1 s before the first connect. It waits 3 s
				// instead when needPair is 1 and the devices were not bonded last time. Any other
				// saved delay takes the 3 s branch further down.
				if(sleepTime == 1000){
					try {
						BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						if(broadcastStopped){
							BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--1");
						}else{
							if(needPair == 1){
								if (bondedLastTime) {//If those two device were paired before
									BluetoothLogger.warn("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);
								} else {//If those two device were't paired before
									BluetoothLogger.warn("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							}else{
								BluetoothLogger.warn("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
								Thread.sleep(1000);
							}
						}
						BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()");
						socket.connect();//连接建立之前的可能会阻塞。
						
				        connectFailed = false;
				        // When several tried flags are set, the first match wins: connectAttempts,
				        // then triedMethod2, then triedMethod3. Only the static testRfCommMethod
				        // changes here. The rfCommMethod that gets saved keeps its loaded value.
				        if(connectAttempts == 1){
							testRfCommMethod = 1;
				        }else if(triedMethod2 == 1){
				        	testRfCommMethod = 2;
				        }else if(triedMethod3 == 1){
				        	testRfCommMethod = 3;
				        }
				        sleepTime = 1000;
						// needPair is replaced only by a pairResult of 0. Any other pairResult,
						// including the initial -1, leaves the value loaded from the parameter
						// file.
						if(pairResult == 0){
							needPair= pairResult;
						}
				        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
						
				        if(saveCommParam(appContext,btCommPara)){
				        	
				        }else{
				        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
				        }
				        
					
					} catch (IOException e) {
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
						// A "Host is down" message ends the whole setup at once, with no further
						// methods tried. Other IOExceptions fall through to the next fallback
						// stage.
						if(e.getMessage().contains("Host is down")){
							setupThread = null;
							setupSucceeded = false;
							connectCondition.open();
							return;
						}
						
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--InterruptedException");
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
					}catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--NullPointerException");
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
					}

					if(setupFailed){
						BluetoothLogger.error("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
						++activeTasks;
						return;
					}
					
					if (connectFailed) {
						if(broadcastStopped){
							BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
						}else{
						 try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						// Abort requests are checked only after the 1 s pause and before a new
						// socket is made. So breakRequested, calibrateFlag or scanTimedOut take
						// effect between attempts, not during a blocking connect().
						if(breakRequested||calibrateFlag||scanTimedOut){
							BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--2");
							BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
							if(setupThread!=null){
								setupThread = null;
							}

							setupSucceeded = false;
							connectCondition.open();
							return;
						}

						// Retry after a failed 1 s attempt. A new socket is made with the same
						// rfCommMethod, where any value other than 2 or 3 counts as 1, and the
						// connect waits 3 s. On success 3000 is saved as the delay.
						try {//try creating a new socket
							if (rfCommMethod == 1) {//sleep 1s会失败的，所以用sleep3s
								BluetoothLogger.warn("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
								connectAttempts = 1;
								socket = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
							} else if (rfCommMethod == 2) {//sleep 1s会失败的，所以用sleep3s
								BluetoothLogger.warn("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
								triedMethod2 = 1;
								// Same fixed channel 6 as the method 2 fallback stage.
								socket = BluetoothReflector.createInsecureSocketByChannel(device.getClass(), device, 6);
							} else if (rfCommMethod == 3) {//sleep 1s会失败的，所以用sleep3s
								BluetoothLogger.warn("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
								triedMethod3 = 1;
								socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
							} else {//默认method1
								BluetoothLogger.warn("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod is default");
								connectAttempts = 1;
								socket = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
							}

							if (socket == null) {
								BluetoothLogger.error("BluetoothCommManager", "mmSocket == null--1--");
							} else {

								// Make a connection to the BluetoothSocket
								Thread.sleep(3000);// 3s 
								BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
								socket.connect();

								connectFailed = false;

						        // save rfCommMethod and testSendFrameSleepTime after connected
						        if(connectAttempts == 1){
									testRfCommMethod = 1;
						        }else if(triedMethod2 == 1){
						        	testRfCommMethod = 2;
						        }else if(triedMethod3 == 1){
						        	testRfCommMethod = 3;
						        }
						        sleepTime = 3000;
								
								if(pairResult == 0){
									needPair= pairResult;
								}
								
						        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
								
						        if(saveCommParam(appContext,btCommPara)){
						        	
						        }else{
						        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
						        }

							}
						} catch (IOException e) {
							BluetoothLogger.error("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
							if(e.getMessage().contains("Host is down")){
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}

						} catch (InterruptedException e1) {
							e1.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--1--InterruptedException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;

						} catch (IllegalArgumentException e) {
							e.printStackTrace();

							connectFailed = true;
						} catch (NoSuchMethodException e) {
							e.printStackTrace();

							connectFailed = true;
						} catch (IllegalAccessException e) {
							e.printStackTrace();

							connectFailed = true;
						} catch (InvocationTargetException e) {
							e.printStackTrace();

							connectFailed = true;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--2--NullPointerException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}
						}
						
					}

					
					
				}
				
				else if (connectFailed) {

					// Reached whenever sleepTime is not 1000. It makes one connect on the existing
					// socket after a 3 s wait, and a success saves 3000 as the delay.
					try {

						if (broadcastStopped) {
							BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--2");
						} else {
							Thread.sleep(3000);
						}
						BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
						socket.connect();
						
				        connectFailed = false;

				        // save rfCommMethod and testSendFrameSleepTime after connected
				        if(connectAttempts == 1){
							testRfCommMethod = 1;
				        }else if(triedMethod2 == 1){
				        	testRfCommMethod = 2;
				        }else if(triedMethod3 == 1){
				        	testRfCommMethod = 3;
				        }

				        sleepTime = 3000;

				        
						if(pairResult == 0){
							needPair= pairResult;
						}

				        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
						
				        if(saveCommParam(appContext,btCommPara)){
				        	
				        }else{
				        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
				        }
					
					} catch (IOException e) {
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
						if(e.getMessage().contains("Host is down")){
							setupThread = null;
							setupSucceeded = false;
							connectCondition.open();
							return;
						}
						
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--InterruptedException");
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
					}catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager", "connect failed--3--NullPointerException");
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
					}

					
				}
				
			} else {
				// With no initial socket no first attempt is made. connectFailed stays true, so
				// the fallback stages decide the result.
				BluetoothLogger.warn("BluetoothCommManager", "mmSocket=null--0--");
			}
			
		}else{
			BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--1");
			if(setupThread!=null){
				setupThread = null;
			}
			setupSucceeded = false;
			connectCondition.open();
			return;
		}
			

		// With setupFailed set, the thread returns without opening connectCondition and only
		// increments activeTasks. The same check repeats between every fallback stage.
		if(setupFailed){
			BluetoothLogger.error("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
			++activeTasks;
			return;
		}

		BluetoothLogger.warn("BluetoothCommManager", "phone model="+Build.MODEL);
		// The method 1 fallback needs SDK level 10 or later. On older levels the flow goes
		// straight to the method 3 stage.
		if(connectFailed && !bondComplete && Build.VERSION.SDK_INT >= 10){
			
			   try {
				   Thread.sleep(1000);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   if(breakRequested||calibrateFlag||scanTimedOut){
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--4");
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					connectCondition.open();
					
					return;
			   }
			   // On this one Build.MODEL value, broadcastStopped ends the setup here instead of
			   // letting further methods be tried.
			   if(Build.MODEL.equals("MX4")&&broadcastStopped){
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--4");
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					connectCondition.open();
					
					return;
			   }
			   
		       if(connectAttempts == 0){//try connecting using method1
					BluetoothLogger.warn("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
					try {
						socket = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
						connectAttempts = 1;

						try {
						if (socket == null) {
							BluetoothLogger.error("BluetoothCommManager", "mmSocket == null--2--");
						} else {
							if(broadcastStopped){
								BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--3");
							}else{
							   Thread.sleep(3000);
							}
							BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
							socket.connect();

							connectFailed = false;
							if(connectAttempts == 1){
								testRfCommMethod = 1;
					        }
					        rfCommMethod = 1;
							// commParam must be non-null here, or the NullPointerException handler
							// below marks this connected attempt as failed. The delay saved is
							// 3000 only when the stored value was 3000. Any other stored value is
							// saved as 1000, even though this attempt waited 3 s.
							if(commParam.XCP_getSleepTime()==3000){
								BluetoothLogger.warn("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
								sleepTime = 3000;
							}else{//1000 || others
								sleepTime = 1000;
							}
							
							if(pairResult == 0){
								needPair= pairResult;
							}
					        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
							
					        if(saveCommParam(appContext,btCommPara)){
					        	
					        }else{
					        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
					        }
							
						}
						} catch (IOException e) {
							BluetoothLogger.error("BluetoothCommManager", "connect failed--2--IOException--message=" + e.getMessage());
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
							if(e.getMessage().contains("Host is down")){
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--2--InterruptedException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--4--NullPointerException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}
					 

					} catch (IOException e) {
						e.printStackTrace();

						connectFailed = true;
					}catch (IllegalArgumentException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalArgumentException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}catch (NoSuchMethodException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "NoSuchMethodException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}catch (IllegalAccessException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalAccessException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}catch (InvocationTargetException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "InvocationTargetException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}
			   }
	     }

		if(setupFailed){
			BluetoothLogger.error("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
			++activeTasks;
			return;
		}

		if(connectFailed && !bondComplete){
			
			   try {
				   Thread.sleep(1000);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   if(breakRequested||calibrateFlag||scanTimedOut){
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--5");
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					
					connectCondition.open();
					return;
			   }
			   if(Build.MODEL.equals("MX4")&&broadcastStopped){
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--5");
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					
					connectCondition.open();
					return;
			   }
			   
		       if(triedMethod3 == 0){
					BluetoothLogger.warn("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");
					try {
						
						BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=3 ");

						socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
						triedMethod3 = 1;

						try {
						if (socket == null) {
							BluetoothLogger.error("BluetoothCommManager", "mmSocket == null--3--");
						} else {
							if(broadcastStopped){
								BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--4");
							}else{
							   Thread.sleep(3000);
							}
							BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
							socket.connect();

							connectFailed = false;
							if(triedMethod3 == 1){
								testRfCommMethod = 3;
					        }
					        rfCommMethod = 3;
							// Same precondition and delay rule as the method 1 fallback: commParam
							// must be non-null, and only a stored 3000 is saved as 3000.
							if(commParam.XCP_getSleepTime()==3000){
								BluetoothLogger.warn("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
								sleepTime = 3000;
							}else{//1000 || others
								sleepTime = 1000;
							}
							
							if(pairResult == 0){
								needPair= pairResult;
							}

					        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
							
					        if(saveCommParam(appContext,btCommPara)){
					        	
					        }else{
					        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
					        }
							
						}
						} catch (IOException e) {
							BluetoothLogger.error("BluetoothCommManager", "connect failed--4--IOException--message=" + e.getMessage());
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
							if(e.getMessage().contains("Host is down")){
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--1--InterruptedException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--6--NullPointerException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}
					 

					} catch (IOException e) {
						e.printStackTrace();

						connectFailed = true;
					}catch (IllegalArgumentException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalArgumentException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}
			   }
	     }

		if(setupFailed){
			BluetoothLogger.error("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
			++activeTasks;
			return;
		}

		if(connectFailed && !bondComplete){
			
			   try {
				   Thread.sleep(1000);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   if(breakRequested||calibrateFlag||scanTimedOut){
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--6");
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					
					connectCondition.open();
					return;
			   }
			   if(Build.MODEL.equals("MX4")&&broadcastStopped){
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--6");
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					
					connectCondition.open();
					return;
			   }
			   
		       if(triedMethod2 == 0){
					BluetoothLogger.warn("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");
					try {
						
						BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=2 ");
						 
						// Channel 6 is passed as a fixed number to the channel-based socket
						// creation. This path does not use SPP_UUID.
						socket = BluetoothReflector.createInsecureSocketByChannel(device.getClass(), device, 6);
						triedMethod2 = 1;

						try {
						if (socket == null) {
							BluetoothLogger.error("BluetoothCommManager", "mmSocket == null--4--");
						} else {
							if(broadcastStopped){
								BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--5");
							}else{
							   Thread.sleep(3000);
							}
							BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
							socket.connect();

							connectFailed = false;
							if(triedMethod2 == 1){
								testRfCommMethod = 2;
					        }
					        rfCommMethod = 2;
							// Same precondition and delay rule as the method 1 fallback: commParam
							// must be non-null, and only a stored 3000 is saved as 3000.
							if(commParam.XCP_getSleepTime()==3000){
								BluetoothLogger.warn("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
								sleepTime = 3000;
							}else{//1000 || others
								sleepTime = 1000;
							}
							
							if(pairResult == 0){
								needPair= pairResult;
							}

					        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
							
					        if(saveCommParam(appContext,btCommPara)){
					        	
					        }else{
					        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
					        }
							
						}
						} catch (IOException e) {
							BluetoothLogger.error("BluetoothCommManager", "connect failed--3--IOException--message=" + e.getMessage());
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
							if(e.getMessage().contains("Host is down")){
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--3--InterruptedException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--7--NullPointerException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}
					
					
					} catch (IOException e) {
						e.printStackTrace();

						connectFailed = true;
					}catch (IllegalArgumentException e0) {
						e0.printStackTrace();
						connectFailed = true;
					}catch (NoSuchMethodException e0) {
						e0.printStackTrace();
						connectFailed = true;
					}catch (IllegalAccessException e0) {
						e0.printStackTrace();
						connectFailed = true;
					}catch (InvocationTargetException e0) {
						e0.printStackTrace();
						connectFailed = true;
					}
			   }
	     }


			// connectFailed is still true here only when every allowed method failed, or
			// bondComplete stopped the fallbacks after a failed first attempt.
			if (connectFailed) {
				BluetoothLogger.error("BluetoothCommManager", "connect failed");
				setupThread = null;
				setupSucceeded = false;
				connectCondition.open();
				return;
			} else {
				BluetoothLogger.warn("BluetoothCommManager", "connect ok");

			}


		
		// Start the connected thread
		if(connectedThread != null){
			// Any previous exchange thread is cancelled and dropped first, so only one
			// ExchangeThread is held at a time.
			connectedThread.cancel();
			connectedThread = null;
		}
		
		connectedThread = new ExchangeThread(socket);
		connectedThread.start();

		try {
			// This 100 ms pause separates starting ExchangeThread from the first sendFrame call.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
        // The parameter frame is sent only when bondComplete is false. With bondComplete set, this
        // point is reached only after the first attempt connected.
        if(!bondComplete){
    		BluetoothLogger.warn("BluetoothCommManager", "send PARAMATER");
    		
    		List<Byte> parameter = new ArrayList<Byte>();
    		
            // Payload layout: rfCommMethod as one byte, then sleepTime as two big-endian bytes,
            // then the Build.MODEL bytes in the platform default charset. For example,
            // rfCommMethod 2 with sleepTime 3000 (0x0BB8) gives 0x02, 0x0B, 0xB8, and 1000
            // (0x03E8) gives 0x03, 0xE8. An unset rfCommMethod of -1 is sent as 0xFF.
            byte rfCommByte = (byte)rfCommMethod;
            byte sleepTimeHiByte = (byte)((sleepTime >> 8) & 0xff);
            byte sleepTimeLowByte = (byte)(sleepTime & 0xff);
        
    		String phoneModelString = Build.MODEL;
    		BluetoothLogger.warn("BluetoothCommManager", "phoneModel =" + phoneModelString + ",rfCommMethod = " + rfCommByte + ",sleepTemeHi="+ (sleepTimeHiByte & 0xff) + ",sleepTemeLow=" + (sleepTimeLowByte & 0xff));
    		
    		parameter.add(rfCommByte);
    		parameter.add(sleepTimeHiByte);
    		parameter.add(sleepTimeLowByte);
    		for(int i = 0; i < phoneModelString.getBytes().length; i++){
    			parameter.add(phoneModelString.getBytes()[i]);
    		}
    		CommFrame parameterFrame;
    		parameterFrame = new CommFrame((byte) 80, parameter);
    		sendFrame(parameterFrame);
        }
        
		// setupSucceeded is written before connectCondition.open() on every exit, so a caller
		// woken by the condition reads the outcome of this attempt. Keep that order.
		setupSucceeded = true;
		
		connectCondition.open();
		return;
	}


        public void cancel() {
            try {
                BluetoothLogger.warn("BluetoothCommManager", "SetupConnectionThread--cancel()");
                // When bondCompleted is set, the socket is closed straight away without taking
                // stateLock.
                if (bondCompleted) {
                    BluetoothLogger.warn("BluetoothCommManager", "SetupConnectionThread--cancel()--readBlockFlag=" + bondCompleted);
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                } else {
                    // Close the socket while holding the socket lock, if it can be taken within a second
                    boolean getSocketObjectLock = false;
                    try {
                        // This waits at most one second. On timeout or interrupt the flag stays
                        // false and the socket is still closed below, just without the lock.
                        getSocketObjectLock = stateLock.tryLock(1L, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothLogger.warn("BluetoothCommManager", "SetupConnectionThread--cancel()--get socketObjectLock");
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    // Only unlock if tryLock actually acquired the lock, since the close above
                    // runs either way.
                    if (getSocketObjectLock) {
                        stateLock.unlock();
                    }
                }
            } catch (IOException ex) {
                BluetoothLogger.errorWithException("BluetoothCommManager", "unable to close socket," + "socket during connection failure", ex);
            }
        }

	}
	public static final int RESULT_ZERO = 0;
	public static final int RESULT_TWO = 2;
	public static final int RESULT_MINUS_TWO = -2;
	public static final int RESULT_MINUS_THREE = -3;
	public static final int RESULT_MINUS_FOUR = -4;

	private enum ProgressState {
		NOTSTART,
		START,
		FINISHED
	}

	public interface ResultCallback {
		void onResult(int result);
	}
    public static final int MSG_DATA_RECEIVED = 2;
    public static final int STATUS_NG = -4;
    public static final int EVENT_FRAME_ERROR = 7;
    public static final int CHANNEL_NUMBER = 8;

    private class UnpackDataThread extends Thread {
        public void run() {
            // Looper.prepare must run before the Handler is created, so callbackHandler binds to
            // this thread's looper.
            Looper.prepare();
            callbackHandler = new Handler() {
                public void handleMessage(Message msg) {
                    BluetoothLogger.warn("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" + msg.arg1);
                    switch (msg.what) {
                        // The value 2 is MSG_DATA_RECEIVED. Any other message type is ignored.
                        case 2:
                            byte[] serialData = (byte[]) msg.obj;
                            BluetoothLogger.warn("BluetoothCommManager", "data len=" + serialData.length);
                            try {
                                unpackFrames(serialData, serialData.length);
                            } catch (FrameException e) {
                                BluetoothLogger.error("BluetoothCommManager", e.toString());
                                if (eventHandler != null) {
                                    Message message = eventHandler.obtainMessage();
                                    // The value 7 is EVENT_FRAME_ERROR. If eventHandler is null,
                                    // the frame error is only logged.
                                    message.arg1 = 7;
                                    message.obj = null;
                                    message.sendToTarget();
                                }
                            }
                            break;
                    }
                }
            };
            // Looper.loop blocks here, so this method keeps running as the dispatch loop until the
            // looper quits.
            Looper.loop();
        }
    }

   
}
