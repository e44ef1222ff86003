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
    private Lock mainLock;
    private Lock stateLock;
    private boolean connected;
    private boolean connecting = false;
    private boolean setupSucceeded = false;
    private ConditionVariable connectCondition = null;
    private ConditionVariable pairCondition = null;
    private CommunicationCallBack callback = null;
    private HandlerThread broadcastThread;
    private HandlerThread connectBroadcastThread;
    private Handler broadcastHandler;
    private Handler connectBroadcastHandler;
    /**
     * Static, so it is shared by all instances in the process.
     */
    private static boolean connectReceiverRegistered = false;
    private BluetoothAdapter adapter;
    private SetupConnectionThread setupThread;
    private static Context appContext;

    /**
     * Ordinals are passed to setCurrentStep, so NOTSTART is 0, START 1 and FINISHED 2. Reordering
     * the constants changes the reported step values.
     */
    private enum ConnectState {NOTSTART, START, FINISHED};
    private enum DownloadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    };

    public interface StatusListener {
        void onStatus(int status);
    }

    private static boolean STATE_ACTIVE = false;
    private boolean cancelRequested = false;
    private boolean mBondRequest = false;
    private boolean mLrcError = false;
    private boolean mMasterSlaveMode = false;
    private boolean sending = false;
    private short needPair = -1;
    private short pairResult = -1;

    private CtrlThread ctrlThread= null;
    private UnpackDataThread unpackThread = null;
    private ConditionVariable disconnectCondition = null;
    private int retryCount = 0;
    private String macAddress = null;
    private boolean autoConnect = false;
    private int connectAttempts = 0;
    private boolean mReceiverRight = false;
    private static boolean mCloseRequest = false;
    private int commMode = -1;
    private boolean bondComplete = false;
    private BluetoothDevice remoteDevice = null;
    private static BluetoothDevice connectedDevice = null;
    private int createBondCount = 0;
    private int retryCount2 = 0;
    private boolean scanTimedOut = false;
    private Timer scanTimeoutTimer = null;
    /**
     * The fields of a received frame, in order. frameState starts at STX and is put back there on
     * each open.
     */
    private enum FrameField {STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI,
        FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    };
    private FrameField frameState = FrameField.STX;
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
    private CommPacket frameParser = null;
    private byte frameLrc = 0;
    private Object bufferLock = new Object();
    private boolean breakRequested = false;
    private boolean pairing = false;
    public static final int STATE_CONNECTED2 = 2;
    public static final int ERROR_ABORTED = -4;
    public static final int ERROR_INVALID_ADDRESS = -1;
    private int lastStatus = -1;
    private boolean connectSucceeded = false;
    private ConditionVariable enableCondition = null;
    private BluetoothAdapter defaultAdapter = null;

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
        mMasterSlaveMode = true;
        stopSearchDevices();

        // Per-attempt state is reset before the address is checked, so even a rejected address
        // clears it.
        macAddress = ID;//remember device's address
        callback = cb;
        autoConnect = false;
        retryCount = 0;
        connectAttempts = 0;
        lastStatus = -1;
        bondComplete = false;
        pairCondition = new ConditionVariable();
        createBondCount = 0;
        breakRequested = false;
        STATE_ACTIVE = false;
        pairing = false;

        stateLock = new ReentrantLock();
        mCloseRequest = false;
        cancelRequested = false;

        mLrcError = false;
        sending = false;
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
        mReceiverRight = false;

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
            mBondRequest = false;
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
                                    setupThread.cancel4();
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
                        setupThread.cancel4();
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
            mBondRequest = true;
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
                // cancel4 runs on its own thread so that a hang inside it delays this call by at
                // most the 10 s wait below. The setup thread is interrupted after that either way.
                new Thread(){
                    @Override
                    public void run() {
                        setupThread.cancel4();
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
}
