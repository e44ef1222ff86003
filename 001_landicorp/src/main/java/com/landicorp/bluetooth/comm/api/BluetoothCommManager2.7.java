package com.landicorp.bluetooth.comm.api;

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
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager2 extends CommunicationManagerBase {
    private static Context appContext;
    private Lock connectLock = null;
    private Lock dataLock = null;
    private boolean connected2 = false;
    private boolean closing = false;
    private boolean setupSucceeded = false;
    private ConditionVariable connectCondition = null;
    private ConditionVariable pairCondition = null;
    private CommunicationCallBack callback = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    private HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;
    /**
     * Static, so the ACL receiver registration is shared by all instances.
     */
    private static boolean connectReceiverRegistered = false;
    private static boolean connectStarted = false;
    private boolean setupFailed = false;

    private boolean bondedLastTime = false;
    private boolean lrcError = false;
    private boolean openInProgress = false;
    private boolean aborted = false;
    private short needPair = -1;
    private short bondResult = -1;
    private ConnectThread setupThread;
    private ControlThread ctrlThread = null;
    private UnpackThread unpackThread = null;
    private ConditionVariable cancelCondition = null;

    private String deviceAddress = null;
    private boolean stopRequested = false;
    private int retryCount = 0;
    private boolean bluetoothPairReceiverOn = false;
    private static boolean bondRequested2 = false;
    private int commMode = -1;
    private boolean bondRequested = false;
    private BluetoothDevice remoteDevice = null;
    private static BluetoothDevice lastRemoteDevice = null;
    private BluetoothAdapter adapter;
    private int bondCount = 0;
    private int bondState = 0;
    private boolean aborted2 = false;
    private Timer scanTimeoutTimer = null;
    private FrameState frameState = FrameState.STX;
    /**
     * frameBuffer, sendBuffer, frameParser, checksum and frameState are reset together under
     * frameLock.
     */
    private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
    private CommPacket frameParser = null;
    private byte checksum = 0;
    private Object frameLock = new Object();
    private boolean userAborted = false;
    private boolean pairing = false;
    /**
     * Returned by openDevice when the connect wait used up nearly its whole 60 s.
     */
    public static final int ERROR_TIMEOUT = -3;
    public static final int ERROR_INTERNAL = -12;


    private static boolean waitingForBond = false;
    private int lastErrorCode = -1;


    private enum ConnectState {NOTSTART, START, FINISHED}

    ;

    private enum FrameState {STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX}

    ;

    private boolean bluetoothEnabled = false;
    private ConditionVariable enableCondition = null;
    private BluetoothAdapter defaultAdapter = null;

    /**
     * Runs on the Timer thread when a scan outlives its timer, and stops the scan.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
            stopScan();
        }
    }

    /**
     * Fetches the default adapter on the given looper. Message 1 stores it and wakes one thread
     * waiting on handlerLock.
     */
    private class AdapterHandler extends Handler {
        public AdapterHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The adapter is assigned and notify is called under the same monitor that the waiter
            // holds, so the wake-up cannot be missed.
            synchronized (handlerLock) {
                if (msg.what == 1) {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    handlerLock.notify();
                }
            }
        }
    }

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
                    if (!ClsUtils.createBond(device.getClass(), device)) {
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
                                        setupThread.cancel6();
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
                            setupThread.cancel6();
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
                // cancel6 runs on its own thread so that openDevice waits at most 10 s for it,
                // even if cancelling the setup thread blocks longer.
                new Thread() {
                    public void run() {
                        setupThread.cancel6();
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
}
