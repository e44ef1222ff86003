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

    /**
     * Fired by scanTimeoutTimer to end a scan that has run too long. Each open cancels the timer
     * before it can fire.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
            stopDiscovery3();
        }
    }

    private class AdapterHandler extends Handler {
        public AdapterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler's looper. The caller waiting for the adapter must wait on
            // handlerLock, which is notified only after defaultAdapter is assigned.
            synchronized (handlerLock) {
                switch (msg.what) {
                case 1:
                    // fetch the adapter on this looper and wake up the waiting caller
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    handlerLock.notify();
                    break;
                }
            }
        }

    }

    /**
     * Its ordinals are what setConnectState receives, so the order of constants must stay
     * NOTSTART, START, FINISHED.
     */
    private enum ConnectState {
        NOTSTART, START, FINISHED
    }

    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }


    private BluetoothAdapter adapter;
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
     * Static, because the receiver is registered on the shared appContext and outlives a single
     * manager instance.
     */
    private static boolean connectReceiverRegistered = false;
    private static boolean aclReset = false;
    private boolean setupFailed = false;


    private boolean bondedLastTime = false;
    private boolean lrcError = false;


    private boolean openInProgress = false;
    private boolean aborted = false;

    /**
     * Only the value 0 changes behaviour; it makes open skip bonding.
     */
    private short needPair = -1;

    private short bondResult = -1;

    private ConnectThread setupThread;
    private ControlThread ctrlThread = null;
    private UnpackThread unpackThread = null;
    private ConditionVariable cancelCondition = null;

    /**
     * The default PIN is overwritten by every openDeviceWithSetpin call.
     */
    private String pinCode = "0000";
    private boolean needSetPin = false;
    private String deviceAddress = null;


    private boolean stopRequested = false;
    private int retryCount = 0;
    private boolean bluetoothPairReceiverOn = false;
    private static boolean bondRequested2 = false;

    private int commMode = -1;

    private boolean bondRequested = false;
    private BluetoothDevice remoteDevice = null;
    private static BluetoothDevice lastRemoteDevice = null;
    private int bondCount = 0;
    private int bondState = 0;
    private boolean aborted2 = false;

    private Timer scanTimeoutTimer = null;
    /**
     * Reset to STX under frameLock at the start of every open.
     */
    private FrameState frameState = FrameState.STX;
    private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
    private CommPacket frameParser = null;
    private byte checksum = 0x00;
    private Object frameLock = new Object();


    private boolean userAborted = false;


    private boolean pairing = false;

    /**
     * Returned by open when a failed connect used up more than 59 s of its 60 s wait.
     */
    public static final int ERROR_TIMEOUT = -3;
    public static final int ERROR_INTERNAL = -12;

    private static boolean waitingForBond = false;
    private int lastErrorCode = -1;
    private boolean bluetoothEnabled = false;
    private ConditionVariable enableCondition = null;
    private BluetoothAdapter defaultAdapter = null;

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
                                setupThread.cancel6();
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
                        setupThread.cancel6();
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

}
