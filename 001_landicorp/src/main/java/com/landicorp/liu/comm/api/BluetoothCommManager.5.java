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

public class BluetoothCommManager extends CommunicationManagerBase{

    private enum OpenState {NOTSTART, START, FINISHED};

    private static Context appContext2 = null;
    private static BluetoothCommManager instance = null;

    private BluetoothAdapter bluetoothAdapter = null;
    private Lock openLock = null;
    private Lock stateLock = null;
    private boolean opened = false;
    private boolean scanning = false;
    private boolean setupSucceeded = false;
    private CommunicationCallBack callback = null; //user's callback
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;
    /**
     * Static because receiver registration outlives a single instance. It is only cleared when
     * unregisterReceiver succeeds.
     */
    private static boolean connectReceiverRegistered = false;

    private class AdapterHandler extends Handler {

        public AdapterHandler(Looper looper) {

            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler's looper thread. Waiters on adapterLock are woken once
            // defaultAdapter has been filled in, so a waiter must hold adapterLock and re-check
            // defaultAdapter after waking.
            synchronized (adapterLock) {
                switch (msg.what) {
                    case 1:
                        defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        adapterLock.notify();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class DiscoveryHandler extends Handler {

        @SuppressLint("HandlerLeak") public DiscoveryHandler(Looper looper) {
            super(looper);
        }

        @Override public void handleMessage(Message msg) {
            // discoveryComplete makes sure discoverComplete is reported at most once until the
            // flag is cleared again.
            synchronized (discoverLock) {
                switch (msg.what) {
                    case 1:
                        if (searchListener != null) {
                            BluetoothLogger.warn("BluetoothCommManager_raw", "complete search because stopDiscovery or timeout");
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
                    notifyTimeout();
        }

        /**
         * tryOpenDevice4 holds openLock for its whole run, which can take over a minute. A timeout
         * that fires during an open therefore waits here until the open returns. Locks are taken
         * in the order timeoutLock, then openLock.
         */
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
    private static boolean bondReady = false;
    private boolean setupFailed = false;

    private boolean bondedBefore = false;
    private boolean discoveryComplete = false;


    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
                onScanTimeout();
        }

        /**
         * A scan timeout ends the search the same way an explicit stop does.
         */
        public void onScanTimeout() {
            BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
            stopSearch();
        }
    }
   

    private short needPair = -1;
    private short pairResult = -1;

    private SetupConnectionThread setupThread = null;
    private CtrlThread ctrlThread = null;
    private CallbackThread unpackThread = null;
    private ConditionVariable cancelWait = null;

    private boolean broadcastReady = false;
    private static boolean abortFlag = false;

    private Object bufferLock = new Object();

    /**
     * Guarded by bufferLock.
     */
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();

    private static BluetoothDevice currentDevice = null;

    private class CallbackThread extends Thread {

        public void run() {
            runCallbackLoop();
        }

        public void runCallbackLoop() {

            Looper.prepare();

            // callbackHandler is bound to this thread's looper. Messages with what 1 carry a byte
            // array that is handed to the user callback on this thread, not on the sender's.
            callbackHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    Log.d("BluetoothCommManager_raw",
                        "CallbackThread handleMessage msg.what=:" + msg.what);

                    switch (msg.what) {
                        case 1:
                            byte[] data = (byte[]) msg.obj;
                            Log.d("BluetoothCommManager_raw", "Callback data len=" + data.length);
                            if (callback != null) {
                                callback.onReceive(data);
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

    private boolean scanTimedOut = false;
    private Timer scanTimeoutTimer = null;

    private int bondAttempts = 0;
    private int commMode = -1;
    private boolean aborted = false;
    private BluetoothDevice remoteDevice = null;

    private boolean userBreak = false;
    private boolean pairing = false;

    /**
     * Opens the link to the device at address and returns 0 when it is already open or the
     * connection was set up, -1 for an invalid address, -3 for an unknown mode or a connect wait
     * of more than 59 s, and -2 for every other failure. openLock is held for the whole call, so
     * every return path unlocks it first.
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

        // Marking discovery complete before stopping the search keeps DiscoveryHandler from
        // reporting discoverComplete again during the open.
        discoveryComplete = true;
        CommunicationManagerBase.stopSearchDevices();

        callback = cb;

        aborted = false;
        pairCondition = new ConditionVariable();

        bondAttempts = 0;

        userBreak = false;

        bondReady = false;
        pairing = false;
        // A fresh lock and pair condition are made on each open, so state left over from an
        // earlier attempt is not reused.
        stateLock = new ReentrantLock();

        abortFlag = false;
        setupFailed = false;

        pairResult = -1;

        // Cancels any pending scan timeout so ScanTimeoutTask cannot call stopSearch while the
        // open is running.
        scanTimedOut = true;
        if (scanTimeoutTimer != null) {
            BluetoothLogger.warn("BluetoothCommManager_raw",
                "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        // Both buffers are guarded by bufferLock and are emptied so no data from an earlier
        // session leaks into this one.
        synchronized (bufferLock) {
            receiveBuffer.clear();
            sendBuffer.clear();
        }

        // Android accepts only upper-case, colon-separated addresses such as "00:11:22:AA:BB:CC".
        // A lower-case address is rejected with -1.
        if (BluetoothAdapter.checkBluetoothAddress(mac)) {
            // Uses the adapter that AdapterHandler stored in defaultAdapter.
            bluetoothAdapter = defaultAdapter;
            remoteDevice = bluetoothAdapter.getRemoteDevice(mac);
            currentDevice = remoteDevice;

        } else {
            BluetoothLogger.error("BluetoothCommManager_raw",
                "tryOpenDevice with callback--bluetooth device is not legal," + mac);
            openLock.unlock();
            return -1;
        }

        if (!bluetoothAdapter.isEnabled()) {
            BluetoothLogger.error("BluetoothCommManager_raw",
                "tryOpenDevice with callback--Bluetooth is not open,opening now!");

            // The state-change receiver runs on its own looper thread. This thread blocks on
            // enableCondition and could not deliver the broadcast itself.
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

            // enable() returning false means the request was refused outright. The receiver is
            // then removed at once and no wait is made.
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

            // Waits at most 10 s for the adapter to come up. Success is judged by adapterEnabled
            // rather than by block's return value.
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

        // An ongoing discovery is cancelled before connecting, because discovery slows down
        // connection setup on Android.
        if (bluetoothAdapter.isDiscovering()) {
            BluetoothLogger.error("BluetoothCommManager_raw",
                "tryOpenDevice with callback--is discovering, cancelDisCovery");
            bluetoothAdapter.cancelDiscovery();
        }
        {
            broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
            broadcastThread.start();
            broadcastHandler = new Handler(broadcastThread.getLooper());

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // 2147483647 is Integer.MAX_VALUE, the highest priority, so this receiver is among the
            // first to get ordered pairing broadcasts.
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
            // The flag is static and shared by all instances. Any earlier registration is removed
            // first. IllegalArgumentException only means it was not registered and is ignored.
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
                    // The pairing receiver registered just before is undone here, so a failed open
                    // leaves no receiver behind.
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



            // The parameters are copied into a new BluetoothCommParam before use, so later changes
            // to bcp do not affect this open.
            BluetoothCommParam param = new BluetoothCommParam(bcp.XCP_getRfCommMethod(),
                bcp.XCP_getSleepTime(), bcp.XCP_getNeedPair());
            setTestParameter(true, param.bluetoothParamNumber);



            setupSucceeded = false;

            setupThread = new SetupConnectionThread(remoteDevice);
            BluetoothLogger.warn("BluetoothCommManager_raw",
                "tryOpenDevice with callback----cancelDiscovery");
            bluetoothAdapter.cancelDiscovery();
            BluetoothLogger.warn("BluetoothCommManager_raw",
                "phone model=" + Build.MODEL);

            // When needPair is 0, no bonding is attempted and the connection thread starts at
            // once.
            if (needPair == 0) {
                BluetoothLogger.warn("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--par file indicate this phone can not pair here.");

                setupThread.setDaemon(true);
                setupThread.start();

                setCurrentState(1);
            } else {
                if ((remoteDevice.getBondState()) == BluetoothDevice.BOND_NONE) {
                    bondedBefore = false;
                    try {
                        boolean ret = true;
                        ret = ClsUtils.createBond(remoteDevice.getClass(), remoteDevice);
                        // A refused createBond does not end the open. The connection is tried
                        // without bonding.
                        if (!ret) {
                            BluetoothLogger.error("BluetoothCommManager_raw",
                                "tryOpenDevice with callback--ClsUtils.createBond fail.");

                            setupThread.setDaemon(true);
                            setupThread.start();

                            setCurrentState(1);
                        } else {
                            BluetoothLogger.warn("BluetoothCommManager_raw",
                                "tryOpenDevice with callback--wait pair");
                            // ret is true if pairCondition was opened before the 40 s timeout and
                            // false on timeout. The condition is nulled afterwards, so it can only
                            // be signalled during this wait.
                            ret = pairCondition.block(40000L);
                            pairCondition.close();
                            pairCondition = null;
                            // Bonded within the wait means a normal connect. If not bonded, the
                            // connect is still tried when no pairing is in progress and either the
                            // 40 s wait timed out or createBond was attempted at least 6 times.
                            // pairResult is then set to 0. Any other case is treated as pair
                            // timeout or wrong PIN and aborts with -2.
                            if ((remoteDevice.getBondState()) == BluetoothDevice.BOND_BONDED) {
                                setupThread.setDaemon(true);
                                setupThread.start();

                                setCurrentState(1);
                            } else {
                                BluetoothLogger.debug("BluetoothCommManager_raw",
                                    "pairing=" + pairing
                                        + ",block ret=" + ret + ",creabBondCount=" + bondAttempts);

                                if (!pairing && !ret) {
                                    pairResult = 0;
                                    setupThread.setDaemon(true);
                                    setupThread.start();

                                    setCurrentState(1);
                                } else {
                                    if (!pairing && (bondAttempts >= 6)) {
                                        pairResult = 0;
                                        setupThread.setDaemon(true);
                                        setupThread.start();

                                        setCurrentState(1);
                                    } else {

                                        // Abort path: stops the pairing broadcast thread,
                                        // unregisters both receivers and resets the state to 0.
                                        // The setup thread was never started on this path, so it
                                        // is only cancelled and dropped.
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
                                            setupThread.cancel8();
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
                                setupThread.cancel8();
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
                    // Any bond state other than BOND_NONE, including BOND_BONDING, skips
                    // createBond and connects directly.
                    bondedBefore = true;
                    BluetoothLogger.warn("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--bonded last time, connect directly");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setCurrentState(1);
                }
            }

            long start = System.currentTimeMillis();

            // Waits at most 60 s for the connection result. The outcome is read from
            // setupSucceeded, not from block's return value. close() re-arms the condition for the
            // next open.
            connectCondition.block(60000L);
            connectCondition.close();
            long in = System.currentTimeMillis() - start;

            // The pairing receiver is only needed while bonding and connecting, so it is removed
            // whatever the outcome.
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
                // A user break during setup wins even over a successful connection. Resources are
                // released and -2 is returned.
                if (userBreak) {
                    BluetoothLogger.error("BluetoothCommManager_raw",
                        "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");

                    releaseResources();
                    openLock.unlock();
                    return -2;
                }

                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--creat CtrlThread");
                ctrlThread = new CtrlThread();
                ctrlThread.start();

                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--creat UnpackDataThread");
                unpackThread = new CallbackThread();
                unpackThread.start();

                // Gives the new threads a moment before opened is set. callbackHandler is only
                // assigned inside CallbackThread once its looper is prepared.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // opened is only set on this success path. It is what makes a later call return 0
                // at once.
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
                setupFailed = true;

                setCurrentState(0);

                // cancel8 runs on a helper thread so this call waits at most 10 s for it. If
                // cancel8 is still running when the wait ends, the setup thread is interrupted
                // anyway.
                if (setupThread != null) {
                    // cancel the setup thread in the background, waiting at most 10 s for it
                    Thread thread_movement = new Thread() {
                        @Override
                        public void run() {
                            abortSetup();
                        }

                        public void abortSetup() {
                            setupThread.cancel8();
                            cancelWait.open();
                        }
                    };
                    thread_movement.start();

                    // cancelWait is opened by the helper thread once cancel8 returns. close()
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
                    // Short pause after tearing down the setup thread before returning the
                    // failure.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BluetoothLogger.error("BluetoothCommManager_raw",
                    "tryOpenDevice with callback--connecting bluetooth failed");
                openLock.unlock();

                // Elapsed time tells a full timeout from an early failure. A wait that runs the
                // full 60 000 ms returns -3, while a setup that fails after 5 000 ms returns -2.
                if (in > 59000L) {
                    return -3;
                } else {
                    return -2;
                }
            }
        }
    }

    private boolean adapterEnabled = false;
    private ConditionVariable enableCondition = null;

    private BluetoothAdapter defaultAdapter = null;

private ConditionVariable connectCondition = null;

private ConditionVariable pairCondition = null;
}
