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

public class BluetoothCommManager extends CommunicationManagerBase {

    private enum OpenState {
        NOTSTART,
        START,
        FINISHED
    }

    private static BluetoothCommManager instance = null;
    private Lock openLock = null;
    private Lock stateLock = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private boolean opened = false; // 设备是否打开,在设置好之前，设备的状态尚没有切换到open
    private boolean scanning = false;
    private static Context appContext2;
    private boolean setupSucceeded = false;
    private ConditionVariable connectCondition = null;// 蓝牙连接阻塞标志
    private ConditionVariable pairCondition = null;// 蓝牙配对阻塞状态
    private CommunicationCallBack callback = null;
    private SetupConnectionThread setupThread;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread connectBroadcastThread = null;// 连接广播发送线程
    private Handler connectBroadcastHandler = null;// 连接广播发送handler
    private static boolean connectReceiverRegistered = false;// 设备连接和断开广播是否注册
    private static boolean bondReady = false;
    private boolean setupFailed = false;// 设备是否连接失败
    private boolean bondedBefore = false; // 是否为重复连接。
    private static final String TAG = "BluetoothCommManager_raw";
    private boolean discoveryComplete = false;// 设备扫描是否完成
    /**
     * -1 until set elsewhere; only 0 changes behaviour in openDevice.
     */
    private short needPair = -1;

    private short pairResult = -1;

    private CtrlThread ctrlThread = null;// 控制指令线程
    private CallbackThread unpackThread = null;// 数据解包线程
    private ConditionVariable cancelWait = null;

    private boolean broadcastReady = false;
    private static boolean abortFlag = false;
    private int commMode = -1;

    private boolean aborted = false;

    private BluetoothDevice remoteDevice = null;// 设备对象(desc)
    private static BluetoothDevice currentDevice = null;// 设备对象(desc)
    private int bondAttempts = 0;// 尝试配对次数
    private boolean scanTimedOut = false;
    private Timer scanTimeoutTimer = null;
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
    private Object bufferLock = new Object();
    private boolean userBreak = false;
    private boolean pairing = false;
    private static boolean connectTimedOut = false;
    private boolean adapterEnabled = false;
    private ConditionVariable enableCondition = null;

    private BluetoothAdapter defaultAdapter = null;

    private class AdapterHandler extends Handler {

        public AdapterHandler(Looper looper) {
            super(looper);

        }

        /**
         * Only what == 1 is handled: it fetches the default adapter on this looper and wakes one
         * thread waiting on adapterLock. Other messages are ignored.
         */
        public void handleMessage(Message msg) {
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
         * The discoveryComplete guard makes discoverComplete fire at most once per search, whether
         * stopped or timed out.
         */
        public void handleMessage(Message msg) {

            synchronized (discoverLock) {

                if (msg.what == 1) {
                    if (searchListener != null) {
                        BluetoothLogger
                                .warn(TAG,
                                        "complete search because stopDiscovery or timeout");
                        if (!discoveryComplete) {

                            searchListener.discoverComplete();

                            discoveryComplete = true;
                        }
                    }
                }
            }
        }

    }

    private class ConnectTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Posts arg1 == 14 (not what) to ctrlHandler. Nothing is sent when ctrlHandler is
            // null.
            synchronized (timeoutLock) {
                openLock.lock();
                if (BluetoothCommManager.ctrlHandler != null) {

                    Message msg = BluetoothCommManager.ctrlHandler
                            .obtainMessage();
                    msg.arg1 = 14;
                    msg.obj = null;
                    msg.sendToTarget();

                }
                openLock.unlock();
            }
        }

    }

    // on scan timeout, stop the search.
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error(TAG, "ScanTimeoutTask--" + "run()");
            // Runs on the Timer thread, not on a looper thread.
            stopSearch();
        }
    }

    private class CallbackThread extends Thread {

        /**
         * 开启接受数据的线程
         */
        public void runCallbackLoop() {
            // The looper must be prepared on this thread before the Handler is created.
            // Looper.loop() then blocks until the looper quits.
            Looper.prepare();
            callbackHandler = new Handler() {
                public void handleCallbackMessage(android.os.Message msg) {
                    Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
                    switch (msg.what) {
                        case 1:
                            // Message what == 1 carries the received bytes, which are passed to
                            // the callback only when one is set.
                            byte[] readBuff = (byte[]) msg.obj;
                            Log.d("BluetoothCommManager_raw", "Callback data len=" + readBuff.length);
                            if (callback != null)
                                callback.onReceive(readBuff);
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * Returns 0 on success or when already open, -1 for an invalid address, and -2 when enabling,
     * receiver registration, pairing or connecting fails. Returns -3 when the connect wait took
     * over 59 s. Every return path releases openLock first. The caller can block for about 10 s
     * (enable), 40 s (pair), 60 s (connect) and 10 s (cancel).
     */
    @Override
    public synchronized int openDevice(String identifiers,
                                       final CommunicationCallBack callback) {
        // ConnectTimeoutTask takes this same lock, so its message to ctrlHandler cannot be posted
        // until this method has returned.
        openLock.lock();

        // A repeated open while connected returns 0 and keeps the earlier callback; the one passed
        // here is ignored.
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

        this.callback = callback;
        commMode = 1;

        aborted = false;
        // A fresh condition for each open; it is set to null after the pair wait.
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
        // Cancels a pending scan timeout so ScanTimeoutTask cannot call stopSearch while
        // connecting.
        if (scanTimeoutTimer != null) {
            BluetoothLogger.warn(TAG, "cancel mScanTimeoutTimer--3");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        // Cleared under bufferLock so bytes from an earlier session are never delivered.
        synchronized (bufferLock) {
            receiveBuffer.clear();
            sendBuffer.clear();
        }

        // The address must be in the colon-separated form with uppercase hex digits, such as
        // "00:11:22:AA:BB:CC"; lowercase fails and returns -1 before the adapter is touched.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {// 检测地址是否合法
            BluetoothLogger.error(TAG,
                    "bluetooth device is not legal," + identifiers);
            openLock.unlock();
            return -1;
        }

        // Precondition: defaultAdapter must already have been set by AdapterHandler; this method
        // never fetches it itself.
        bluetoothAdapter = defaultAdapter;

        final BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(identifiers);
        remoteDevice = device;
        currentDevice = device;

        if (!bluetoothAdapter.isEnabled()) {
            BluetoothLogger.error(TAG,
                    "Bluetooth is not open,opening now!");

            // The state receiver runs on its own looper because the calling thread will be blocked
            // in enableCondition.block and could not deliver the broadcast itself.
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
            boolean enableBT = bluetoothAdapter.enable();

            // enable() returning false means the request did not start, so the receiver and thread
            // are removed and -2 is returned.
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

            // Waits at most 10 s. Success is read from adapterEnabled, not from block's return
            // value. close() re-arms the condition for the next open.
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

        // Discovery is stopped before connecting because an active scan slows down connection
        // setup.
        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLogger.error(TAG,
                    "is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }

        broadcastThread = new HandlerThread(
                "landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Highest priority so, for ordered broadcasts, this receiver runs before other registered
        // receivers.
        filter.setPriority(Integer.MAX_VALUE);

        try {
            // Callbacks run on broadcastThread, not on the thread blocked in this method.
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

        // The flag is static and shared across instances. Unregistering first clears any stale
        // registration; IllegalArgumentException here only means none existed.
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
                // Undo the pairing receiver and the threads started so far before returning.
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
        setupThread = new SetupConnectionThread(device);

        BluetoothLogger.warn(TAG, "opendevice()--cancelDiscovery");
        bluetoothAdapter.cancelDiscovery();

        BluetoothLogger.warn(TAG, "phone model=" + Build.MODEL);

        // needPair 0 skips bonding entirely. Any other value, including the initial -1, goes
        // through the bond-state check.
        if (needPair == 0) {
            BluetoothLogger.warn(TAG,
                    "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            setCurrentState(1);

        } else {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedBefore = false;

                try {
                    // Bonding is started by reflection. A false result means it did not start, and
                    // a direct connect is tried anyway.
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
                        // Waits up to 40 s. The condition is dropped afterwards so nothing can
                        // open it outside this wait.
                        boolean retPairCondition = pairCondition
                                .block(40 * 1000L);
                        pairCondition.close();
                        pairCondition = null;

                        // The device's bond state decides the outcome, whatever block returned.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setCurrentState(1);
                        } else {
                            BluetoothLogger.debug(TAG, "pairing="
                                    + pairing + ",block ret="
                                    + retPairCondition + ",creabBondCount="
                                    + bondAttempts);
                            // Failure rule: if a pairing request was seen (pairing is true), open
                            // fails. If the wait was opened and fewer than 6 bond attempts were
                            // counted, open also fails. If the wait was opened after 6 or more
                            // attempts, or it timed out with no pairing seen, connecting still
                            // goes ahead with pairResult set to 0.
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

                                    // The setup thread has not been started on this path. It is
                                    // cancelled and dropped so the next open builds a new one.
                                    if (setupThread != null) {
                                        setupThread.cancel8();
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
                            setupThread.cancel8();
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
                // Any state other than BOND_NONE lands here, so a device still in BOND_BONDING is
                // connected to directly as well.
                bondedBefore = true;
                BluetoothLogger.warn(TAG,
                        "bonded last time, connect directly");
                setupThread.setDaemon(true);
                setupThread.start();
                setCurrentState(1);
            }
        }

        long t1 = System.currentTimeMillis();
        // Waits at most 60 s. The outcome is taken from setupSucceeded, not from block's result.
        // The measured duration picks the return code at the end.
        connectCondition.block(60000L);// wait until connection established
        connectCondition.close();
        long t2 = System.currentTimeMillis();
        connectTimedOut = false;
        long duration = t2 - t1;

        // The pairing receiver is removed once the connect wait ends, whatever the outcome. The
        // disconnect receiver stays registered only on success.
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
            // A user break is checked even after a successful connect; resources are released and
            // -2 is returned.
            if (userBreak) {
                BluetoothLogger
                        .error(TAG,
                                "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
                releaseResources();
                openLock.unlock();
                return -2;
            }

            BluetoothLogger.error(TAG, "creat CtrlThread");
            // The control and callback threads exist only for an established connection.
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

            // From here on, openDevice returns 0 immediately until opened is cleared.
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

        // Marks this open as failed before the setup thread is torn down.
        setupFailed = true;

        setCurrentState(0);

        if (setupThread != null) {
            // cancel8 runs on a separate thread and the caller waits at most 10 s for it, so a
            // cancel that hangs cannot hold the open call longer than that.
            Thread thread5 = new Thread() {
                public void run() {
                    setupThread.cancel8();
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
        // A wait that ran to its 60 s limit returns -3, so the caller can tell a timeout from an
        // early failure. For example, a wait of 60000 ms gives -3 and a failure after 20000 ms
        // gives -2.
        if (duration > 59 * 1000L) {
            return -3;
        } else {
            return -2;
        }

    }

}
