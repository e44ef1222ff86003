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

/**
 * Bluetooth link manager on top of CommunicationManagerBase. Broadcast receivers run on their own
 * HandlerThreads, so broadcasts are handled while the opening thread blocks on ConditionVariables.
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    private BluetoothAdapter adapter;
    /**
     * Static and shared by every instance. It is dereferenced without a check when receivers are
     * registered, so it must be set before openDevice.
     */
    private static Context appContext;

    // <锁>
    private Lock mainLock = null;
    private Lock stateLock = null;

    // <状态变量>
    private boolean connected = false;//连接上，所有就绪
    private boolean connecting = false;
    private boolean setupSucceeded = false;

    // <条件及其等待结果>
    private ConditionVariable connectCondition = null;
    private ConditionVariable pairCondition = null;
    private CommunicationCallBack callback = null;

    // 把广播放在一个独立的线程中
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;

    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;

    /**
     * These static flags are shared by all instances, not kept per connection.
     */
    private static boolean connectreceiverregistered = false;
    private static boolean mBoolean_Pair_complete = false;
    private boolean setupFailed = false;
    private boolean hasBonded = false;
    private boolean bluetoothpair_result = false;
    private boolean opening = false;
    private boolean mBoolean_pairResult = false;
    /**
     * With the value -1, only 0 changes the pairing path in openDevice.
     */
    private short needPair = -1;
    private short pairState = -1;
    private SetupConnectionThread setupThread;
    private CtrlThread ctrlThread = null;
    private UnpackDataThread unpackThread = null;
    private ConditionVariable disconnectCondition = null;

    private int count = 0;
    private String identifiers = null;
    private boolean autoReconnect = false;
    private int retryCount = 0;
    private boolean pairingReceiverGot = false;
    private static boolean closed = false;
    private int commType = -1;
    private boolean receiver_got = false;
    private BluetoothDevice hiddendevice = null;
    private static BluetoothDevice theChangedHiddenDevice = null;
    private int createBondCount = 0;
    private int autocount = 0;
    private boolean find_device = false;
    private Timer mScanTimeoutTimer = null;
    /**
     * Receive framing state, receiveBuffer, sendBuffer, frameParser and lrc are reset together
     * under bufferLock.
     */
    private FrameField frameState = FrameField.STX;
    private ArrayList<Byte> receiveBuffer = new ArrayList<>();
    private ArrayList<Byte> sendBuffer = new ArrayList<>();
    private CommPacket frameParser = null;
    private byte lrc = 0;
    private Object bufferLock = new Object();
    // 从无到有，从有到无，都是在openDevice
    private boolean BreakOpenProcess = false;
    private boolean pairing = false;
    /**
     * Matches setCurrentStep(2), which openDevice calls once the link is up.
     */
    public static final int STEP_CONNECTED = 2;
    public static final int ERROR_OPERATION_FAILED = -4;
    private static boolean bondCompleted = false;
    private int state = -1;
    private boolean adapterEnabled = false;
    private ConditionVariable enableCondition = null;
    private BluetoothAdapter defaultAdapter = null;
    /**
     * Matches the -1 that openDevice returns for a malformed address.
     */
    public static final int ERROR_INVALID_ADDRESS = -1;

    private enum ConnectState {
        NOTSTART, START, FINISHED
    }

    private enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

    /**
     * Order of the fields in one frame. The two-byte number and length come high byte first, and
     * the LRC byte precedes ETX.
     */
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
            commType = 1;

            BluetoothLogger.warn("BluetoothCommManager",
                    "opening device--CommunicationMode=MODE_DUPLEX");
        } else if (mode == CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE) {
            commType = 0;
            BluetoothLogger.warn("BluetoothCommManager",
                    "opening device--CommunicationMode=MODE_MASTERSLAVE");
        } else {
            // An unknown mode, null included, returns -3 before any connection state is reset.
            BluetoothLogger.warn("BluetoothCommManager",
                    "opening device--CommunicationMode error");
            mainLock.unlock();
            return -3;
        }

        // Per-attempt state is reset before the address is checked. Even a call with an invalid
        // address discards the earlier buffers, parser and pairing flags.
        opening = true;
        CommunicationManagerBase.stopSearchDevices();
        this.identifiers = identifiers;
        this.callback = callback;
        autoReconnect = false;
        count = 0;
        retryCount = 0;
        state = -1;
        receiver_got = false;
        pairCondition = new ConditionVariable();
        createBondCount = 0;
        BreakOpenProcess = false;
        mBoolean_Pair_complete = false;
        pairing = false;
        stateLock = new ReentrantLock();

        closed = false;
        setupFailed = false;
        bluetoothpair_result = false;
        mBoolean_pairResult = false;
        autocount = 0;
        pairState = -1;
        find_device = false;
        if (mScanTimeoutTimer != null) {
            BluetoothLogger.warn("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // The frame state, both buffers, the parser and lrc are reset together under bufferLock. A
        // reader holding the lock never sees half of the reset.
        synchronized (bufferLock) {
            frameState = FrameField.STX;
            receiveBuffer.clear();
            sendBuffer.clear();
            frameParser = new CommPacket();
            lrc = 0;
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
        hiddendevice = remoteDevice;
        // The static copy is visible to every instance and is replaced by each openDevice that
        // passes the address check.
        theChangedHiddenDevice = remoteDevice;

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
                // Waits at most 10 s. Whether Bluetooth came up is judged only by adapterEnabled,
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

                if (!adapterEnabled) {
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
        pairingReceiverGot = false;
        BluetoothLogger
                .warn("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
                        + connectreceiverregistered);
        // 注册监听ACL断开的广播
        if (!connectreceiverregistered) {
            try {
                appContext.unregisterReceiver(BTMAClBR);
                connectreceiverregistered = false;
            } catch (IllegalArgumentException e2) {
                BluetoothLogger.warn(
                        "BluetoothCommManager",
                        "Receiver not registered--8--");
            } catch (Exception e) {
                BluetoothLogger.warn("BluetoothCommManager",
                        "--unknown Exception catched--43--");
            }
            broadcastThreadConnect = new HandlerThread(
                    "landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(
                    broadcastThreadConnect.getLooper());
            IntentFilter aclDisconectedIntent = new IntentFilter();
            aclDisconectedIntent
                    .addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            aclDisconectedIntent.setPriority(Integer.MAX_VALUE);

            try {
                appContext.registerReceiver(BTMAClBR,
                        aclDisconectedIntent, null, broadcastHandlerConnect);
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
                broadcastThreadConnect.quit();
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
                broadcastThreadConnect.quit();
                mainLock.unlock();
                return -2;
            }

            connectreceiverregistered = true;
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
                hasBonded = false;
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
                        // signal, the connection is tried anyway with pairState 0. If pairing is
                        // under way or createBondCount is below 6, everything is torn down and -2
                        // is returned. Otherwise the connection is tried with pairState 0.
                        if (!pairing && !pairResult) {
                            pairState = 0;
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
                            if (broadcastThreadConnect != null) {
                                broadcastThreadConnect.quit();
                                broadcastThreadConnect = null;
                            } else {
                                BluetoothLogger
                                        .warn("BluetoothCommManager",
                                                "broadcastThreadConnect=null");
                            }
                            try {
                                appContext
                                        .unregisterReceiver(BTMAClBR);
                                connectreceiverregistered = false;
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
                                setupThread.cancelSetup();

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
                            pairState = 0;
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
                    if (broadcastThreadConnect != null) {
                        broadcastThreadConnect.quit();
                        broadcastThreadConnect = null;
                    } else {
                        BluetoothLogger
                                .warn("BluetoothCommManager",
                                        "broadcastThreadConnect=null");
                    }
                    try {
                        appContext.unregisterReceiver(BTMAClBR);
                        connectreceiverregistered = false;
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

                        setupThread.cancelSetup();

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
            hasBonded = true;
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
            // BreakOpenProcess can be set while this thread waits. Even an established link is
            // then closed through closeInner and reported as -2.
            if (!BreakOpenProcess) {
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
            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLogger.warn("BluetoothCommManager",
                        "broadcastThreadConnect=null");
            }
            try {
                appContext.unregisterReceiver(BTMAClBR);
                connectreceiverregistered = false;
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
                        setupThread.cancelSetup();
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
}
