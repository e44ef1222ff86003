package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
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
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Manages opening a Bluetooth device: pairing, connection setup, broadcast receivers
// and the helper handlers, timers and threads it uses.
public class BluetoothCommManager extends CommunicationManagerBase {
    /**
     * Progress of an open attempt: not started, in progress, or finished.
     */
    private enum OpenState {
        NOTSTART, START, FINISHED
    }

    private static BluetoothCommManager instance;
    private BluetoothAdapter bluetoothAdapter;//藍牙適配器
    /**
     * 應用程式上下文物件
     */
    private static Context appContext2;//应用程序上下文对象
    private Lock openLock = null;
    private Lock stateLock = null;
    private boolean opened = false;
    private boolean scanning = false;
    private boolean setupSucceeded = false;
    private ConditionVariable connectCondition = null;
    private ConditionVariable pairCondition = null;
    /**
     * 回調物件
     */
    private CommunicationCallBack callback = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;
    /**
     * 連接廣播Receiver是否被註冊
     */
    private static boolean connectReceiverRegistered = false;
    private static boolean bondReady = false;
    private boolean setupFailed = false;
    private boolean bondedBefore = false;// if bonded before ,connect directly;
    // else bonding first.
    private boolean discoveryComplete = false;
    /**
     * 0 means connect without bonding first; any other value, including the initial -1, takes the
     * bonding path in openDevice.
     */
    private short needPair = -1;// 0: no need pair; others: need.
    private short pairResult = -1;
    private SetupConnectionThread setupThread;
    private CtrlThread ctrlThread = null;
    private CallbackThread unpackThread = null;
    private ConditionVariable cancelWait = null;
    private boolean broadcastReady = false;
    private static boolean abortFlag = false;
    /**
     * 連接模式
     */
    private int commMode = -1; // 0:master/slave; 1:duplex.
    private boolean aborted = false;
    private BluetoothDevice remoteDevice = null;
    /**
     * 當前藍牙連接的裝置
     */
    private static BluetoothDevice currentDevice = null;
    /**
     * 總共向系統發送配對訊息的次數
     */
    private int bondAttempts = 0;

    private boolean scanTimedOut = false;
    /**
     * 掃描逾時計時器
     */
    private Timer scanTimeoutTimer = null;
    /**
     * 檔儲存接收資料用的緩衝區
     */
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    /**
     * 檔儲存發送資料用的緩衝區
     */
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
    /**
     * 緩衝區對象
     */
    private Object bufferLock = new Object();
    /**
     * 使用者中斷配對
     */
    private boolean userBreak = false;
    /**
     * 配對中
     */
    private boolean pairing = false;
    /**
     * 连接超时
     */
    private static boolean connectTimedOut = false;
    private boolean adapterEnabled = false;
    private ConditionVariable enableCondition = null;

    private BluetoothAdapter defaultAdapter = null;

    private class AdapterHandler extends Handler {

        public AdapterHandler(Looper looper) {
            super(looper);
        }

        /**
         * Fetches the default adapter on this handler's looper thread, then wakes one thread
         * waiting on adapterLock. Both happen under that lock, so the waiter cannot miss the
         * notify.
         */
        public void handleAdapterMessage(Message msg) {
            synchronized (adapterLock) {
                if (msg.what == 1) {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLock.notify();
                }
            }
        }
    }

    private class DiscoveryHandler extends Handler {

        @SuppressLint("HandlerLeak")
        public DiscoveryHandler(Looper looper) {
            super(looper);
        }

        /**
         * what == 1 means the search stopped or timed out. The discoveryComplete check makes
         * discoverComplete fire only once per search, and openDevice sets the flag to true so no
         * late message reports a search it has cancelled.
         */
        public void handleDiscoveryMessage(Message msg) {
            synchronized (discoverLock) {
                if (msg.what == 1) {// 停止搜索或者超时
                    if (searchListener != null) {
                        BluetoothLogger.warn("BluetoothCommManager_raw", "complete search because stopDiscovery or timeout");
                        if (discoveryComplete == false) {
                            searchListener.discoverComplete();
                            discoveryComplete = true;
                        }
                    }
                }
            }
        }
    }

    private class ConnectTimeoutTask extends TimerTask {

        /**
         * Takes timeoutLock and then openLock. openDevice holds openLock for the whole open, so
         * this waits until any open in progress has returned. The message goes out only if
         * ctrlHandler exists.
         */
        public void notifyTimeout() {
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

        @Override
        public void run() {
        }

    }

    private class ScanTimeoutTask extends TimerTask {// 搜索逾时任务

        /**
         * Ends the search through stopSearch when the scan time runs out.
         */
        public void onScanTimeout() {// 搜索逾时事件
            BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
            stopSearch();
        }

        @Override
        public void run() {
        }

    }

    private class CallbackThread extends Thread {

        public void runCallbackLoop() {
            // prepare must run before the Handler is built: the no-argument Handler constructor
            // binds to the current thread's looper. loop then blocks this thread until the looper
            // quits.
            Looper.prepare();
            callbackHandler = new Handler() {

                public void handleCallbackMessage(Message msg) {
                    Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);

                    switch (msg.what) {
                        // what == 1 carries the received bytes in msg.obj as a byte[]. They reach
                        // the callback only if one is set, and all other codes are ignored.
                        case 1:
                            byte[] msgData = (byte[]) msg.obj;
                            Log.d("BluetoothCommManager_raw", "Callback data len=" + msgData.length);
                            if (callback != null) {
                                callback.onReceive(msgData);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            Looper.loop();
        }

    }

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
        // openLock is held for the whole method. Every return below unlocks it first, so any new
        // early return must unlock as well. If the device is already open, the call returns 0 and
        // changes nothing.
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
            // An unsupported mode is rejected with -3 before any state is touched.
            return -3;
        }
        // Marks discovery as done before stopping it, so the discovery handler does not report a
        // completion for a search this open has cancelled.
        discoveryComplete = true;
        CommunicationManagerBase.stopSearchDevices();
        this.callback = callback;
        aborted = false;
        ConditionVariable cv = new ConditionVariable();
        // A fresh condition and lock are made on every open, so nothing signalled during an
        // earlier attempt carries over.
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
        // Checked before getRemoteDevice, which throws IllegalArgumentException on a malformed
        // address. An invalid MAC returns -1.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLogger.error("BluetoothCommManager_raw", "bluetooth device is not legal," + identifiers);
            openLock.unlock();
            return -1;
        }

        bluetoothAdapter = this.defaultAdapter;
        remoteDevice = bluetoothAdapter.getRemoteDevice(identifiers);
        currentDevice = remoteDevice;
        if (bluetoothAdapter.isEnabled() == false) { // 蓝牙没有打开
            BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
            // The state-change receiver runs on its own handler thread and is registered before
            // enable() is called, so the state broadcast sent by enable() is not missed.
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
            // Waits at most 10 s for the adapter to come on. close() re-arms the condition for the
            // next open. Success is judged by adapterEnabled, not by whether block timed out.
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

        // A running discovery is cancelled before connecting, since Android discovery slows down
        // connection setup.
        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLogger.error("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }

        broadcastThread = new HandlerThread(
                "landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Maximum priority so this receiver gets ordered pairing broadcasts before other
        // receivers.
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
        // Any stale registration is removed first; if none exists, IllegalArgumentException is
        // caught and only logged.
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
                // If the disconnect receiver fails to register, the pairing receiver and both
                // handler threads are released before returning -2.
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
        setupThread = new SetupConnectionThread(remoteDevice);
        BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
        bluetoothAdapter.cancelDiscovery();
        // if the model of phone can not bond, create a Bluetooth
        // connection directly.
        BluetoothLogger.warn("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
        // No bonding at all: the setup thread starts straight away and the state is set to 1.
        if (needPair == 0) {
            BluetoothLogger.warn("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setCurrentState(1);
        } else if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            // 没有配对
            bondedBefore = false;

            try {
                // If createBond returns false, or the catch below is reached, the code still tries
                // a direct connection instead of failing.
                if (BluetoothReflector.createBond(remoteDevice.getClass(),
                        remoteDevice)
                        == false) {

                    BluetoothLogger.error("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();

                    setCurrentState(1);
                } else {// createBond return successfully.
                    BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--wait pair");
                    // Waits up to 40 s for the pairing outcome. block returns false on timeout.
                    // Waking up does not mean pairing succeeded, so the bond state is read again
                    // below.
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
                        // Failure when pairing is still flagged, or when the wait was signalled
                        // with fewer than 6 bond attempts. A timeout with no pairing in progress,
                        // or 6 or more attempts, counts as success: for example result false and
                        // pairing false goes on to connect with pairResult = 0.
                        if (pairing || (result && bondAttempts < 6)) { // pair timeout or pinCode wrong.
                            // Teardown order: pairing receiver and its thread, then disconnect
                            // receiver and its thread, then state 0, then the setup thread is
                            // cancelled and interrupted, then -2 is returned.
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
                                setupThread.cancel8();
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
                // setupThread was created before the bonding branch, so normally the else path
                // here is not taken.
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
                        setupThread.cancel8();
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
        // Waits up to 60 s for connection setup. The outcome is read afterwards from
        // setupSucceeded, and the elapsed time decides the return code on failure.
        connectCondition.block(60000);
        connectCondition.close();
        long endTime = System.currentTimeMillis();
        long expendMillis = endTime - begintime;
        if (connectTimedOut) {
            connectTimedOut = false;
        }
        // The pairing receiver is dropped on both outcomes. The disconnect receiver stays
        // registered only when the connection succeeds.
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
            // A user break overrides a successful setup: resources are released and -2 is
            // returned.
            if (userBreak) {// 用户强制中断连接
                BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                releaseResources();
                openLock.unlock();
                return -2;
            }
            BluetoothLogger.error("BluetoothCommManager_raw", "creat CtrlThread");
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
            // opened is set only after the control and callback threads have been started, so a
            // later openDevice returns 0 only for a fully set-up connection.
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

            setupFailed = true;
            setCurrentState(0);

            // Cancellation runs on a separate thread and the wait for it is capped at 10 s, so a
            // cancel that hangs cannot hold openLock forever.
            if (setupThread != null) {
                Thread temp = new Thread() {
                    public void abortSetup() {
                        setupThread.cancel8();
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
            // Close to the full 60 s wait means a timeout and returns -3; a quicker failure
            // returns -2. For example, 60 012 ms returns -3 and 3 000 ms returns -2.
            if (expendMillis > 59000) {
                return -3;
            } else {
                return -2;
            }
        }
    }

}
