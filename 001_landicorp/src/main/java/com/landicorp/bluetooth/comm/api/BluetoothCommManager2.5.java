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
	private BluetoothAdapter adapter;
	private static Context appContext;
	private Lock connectLock = null;
	private Lock dataLock = null;
	private boolean connected = false;
	private boolean closing = false;
	private boolean setupSucceeded = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private CommunicationCallBack callback = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;
	private static boolean connectReceiverRegistered = false;
	private static boolean receiverRegistered = false;
	private boolean setupFailed = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean openInProgress = false;
	private boolean abortRequested = false;
	private short needPair = -1;
	private short bondResult = -1;
	private SetupConnectionThread setupThread;
	private ControlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
	private ConditionVariable cancelCondition = null;
	private String deviceAddress = null;
	private boolean stopRequested = false;
	private int retryCount = 0;
	private boolean bluetoothPairReceiverOn = false;
	private static boolean globalBondRequested = false;
	private int commMode = -1;
	private boolean bondRequested = false;
	private BluetoothDevice remoteDevice = null;
	private static BluetoothDevice lastRemoteDevice = null;
	private int bondCount = 0;
	private int bondState = 0;
	private boolean connectPending = false;
	private Timer scanTimeoutTimer = null;
	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> frameBuffer = new ArrayList<>();
	private ArrayList<Byte> sendBuffer = new ArrayList<>();
	private CommPacket frameParser = null;
	private byte checksum = 0;
	private Object frameLock = new Object();
	private boolean userAborted = false;
	private boolean pairing = false;
	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_GENERAL = -12;
	private int lastErrorCode = -1;
	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	private BluetoothAdapter defaultAdapter = null;

	/**
	 * Constants are passed to setConnectState by ordinal, so their order fixes the values NOTSTART
	 * 0, START 1, FINISHED 2. Reordering them changes those values.
	 */
	private enum ConnectState {
		NOTSTART,
		START,
		FINISHED
	}

	/**
	 * Parser states in the order the bytes of one frame arrive: STX, frame type, a two-byte frame
	 * number with the high byte first, a two-byte length with the high byte first, the data, the
	 * LRC byte, then ETX.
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
	 * When the scan timer fires, the running device scan is stopped.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			BluetoothCommManager2.this.stopScan();
		}
	}

	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// Message 1 loads the default adapter into defaultAdapter and wakes one thread waiting
			// on adapterLock. Other message codes are ignored.
			synchronized (BluetoothCommManager2.this.adapterLock) {
				if (message.what == 1) {
					BluetoothCommManager2.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothCommManager2.this.adapterLock.notify();
				}
			}
		}
	}

    /**
     * Returns 0 when already connected or once connected, -1 for an address that fails the check,
     * ERROR_TIMEOUT when an unsupported mode is given or the final wait ran its full time, and -2
     * for every other failure. The method is synchronized and also holds connectLock; there is no
     * finally block, so every return path has to call connectLock.unlock() itself.
     */
    public synchronized int tryOpenDevice2(String identifiers, BluetoothCommParam bluetoothParam,CommunicationCallBack cb,CommunicationMode openMode) {
        connectLock.lock();
        if (connected) {
            connectLock.unlock();
            return 0;
        }

        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
        BluetoothLogger.warn("BluetoothCommManager_noAck", "mac=" + identifiers);
        if (openMode == CommunicationMode.MODE_DUPLEX) {
            commMode = 1;
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
        }
        else if (openMode == CommunicationMode.MODE_MASTERSLAVE) {
            commMode = 0;
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
        }
        else {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--CommunicationMode error");
            connectLock.unlock();
            return ERROR_TIMEOUT;
        }
        // Per-attempt state is cleared before any check that can return. An early return still
        // leaves the flags reset, for example on a bad address or a failure to turn Bluetooth on.
        openInProgress = true;
        CommunicationManagerBase.stopSearchDevices();
        this.deviceAddress = identifiers;
        callback = cb;
        stopRequested = false;
        retryCount = 0;
        lastErrorCode = -1;
        bondRequested = false;
        pairCondition = new ConditionVariable();
        bondCount = 0;
        userAborted = false;
        receiverRegistered = false;
        pairing = false;
        dataLock = new ReentrantLock();
        globalBondRequested = false;
        setupFailed = false;

        lrcError = false;
        abortRequested = false;
        bondState = 0;
        this.bondResult = -1;
        this.connectPending = true;
        // A pending scan timeout from an earlier search is cancelled so it cannot fire stopScan
        // during this connect.
        if (scanTimeoutTimer != null){
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            scanTimeoutTimer.cancel();

            scanTimeoutTimer = null;
        }

        // Parser and buffers are reset under frameLock so the per-frame state starts at STX with
        // an empty buffer and a zero checksum for this connection.
        synchronized (frameLock){
            frameState = FrameState.STX;
            frameBuffer.clear();
            sendBuffer.clear();
            frameParser = new CommPacket();
            checksum = 0;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--bluetooth device is not legal," + identifiers);
            connectLock.unlock();
            return -1;
        }
        // defaultAdapter must already be set at this point; this method never fetches the adapter
        // itself.
        adapter = defaultAdapter;
        BluetoothDevice device = adapter.getRemoteDevice(identifiers);
        remoteDevice = device;
        lastRemoteDevice = device;
        if (!adapter.isEnabled()) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--Bluetooth is not open,opening now!");
            final HandlerThread opThread = new HandlerThread("BluetoothOPThread");
            opThread.start();
            final Handler opHandler = new Handler(opThread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The state receiver is registered before enable() so the state-change broadcast it
            // waits for cannot be missed. It is delivered on opThread.
            try{
                appContext.registerReceiver(adapterStateReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),null,opHandler);
            } catch (IllegalStateException isex) {
                isex.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalStateException--1-5-");
                opThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception ex) {
                ex.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                opThread.quit();
                connectLock.unlock();
                return -2;
            }

            if (!adapter.enable()) {
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--Bluetooth is opening failed !");
                try {
                    appContext.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException e4){
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalArgumentException");
                } catch (Exception e5){
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--41--");
                }
                opThread.quit();
                connectLock.unlock();
                return -2;
            }
            // wait for the adapter state receiver to report that Bluetooth is on
            enableCondition.block(10000);
            enableCondition.close();
            try {
                appContext.unregisterReceiver(adapterStateReceiver);
            } catch (IllegalArgumentException e){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalArgumentException");
            } catch (Exception e){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--42--");
            }
            opThread.quit();
            // block(10000) also returns on timeout, so this flag, not the wait, tells whether
            // Bluetooth actually came on.
            if (!bluetoothEnabled) {
                connectLock.unlock();
                return -2;
            }
        }

        // An active discovery is cancelled before connecting because discovery is known to slow
        // RFCOMM setup. It is cancelled again just before the setup thread starts.
        if (adapter.isDiscovering()) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }

        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter bluetoothPairingRequest = new IntentFilter();
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // Highest priority so this receiver is ahead of others for the ordered pairing broadcast.
        bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);
        try {
            appContext.registerReceiver(pairingReceiver, bluetoothPairingRequest, null, broadcastHandler);
        } catch (IllegalStateException isex) {
            isex.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalStateException--2-5-");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        } catch (Exception ex) {
            ex.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }
        this.bluetoothPairReceiverOn = false;
        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
        // connectReceiverRegistered is static, so the ACL receiver is set up once across instances
        // until a failure path clears the flag. Unregistering first clears any stale registration;
        // IllegalArgumentException here just means none existed.
        if (!connectReceiverRegistered) {
            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e3){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--Receiver not registered--8--");
            } catch (Exception e5){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--43--");
            }
            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
            IntentFilter bluetoothaclState = new IntentFilter();
            bluetoothaclState.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            bluetoothaclState.setPriority(Integer.MAX_VALUE);
            try {
                appContext.registerReceiver(aclReceiver, bluetoothaclState, null, connectBroadcastHandler);
            } catch (IllegalStateException isex) {
                isex.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--IllegalStateException--3-5-");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e5){
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception ex) {
                ex.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
                broadcastThread.quit();
                try {
                    appContext.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                } catch (Exception e5){
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--44--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }
        BluetoothLogger.warn("BluetoothCommManager_noAck", "user indicate para:RfCommMethod=" + bluetoothParam.XCP_getRfCommMethod() + ",SleepTime=" + bluetoothParam.XCP_getSleepTime() + ",NeedPair="+bluetoothParam.XCP_getNeedPair());

        BluetoothCommManager2.configure(true, new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(), bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair()).bluetoothParamNumber);
        setupSucceeded = false;
        setupThread = new SetupConnectionThread(device);
        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback----cancelDiscovery");
        adapter.cancelDiscovery();
        BluetoothLogger.warn("BluetoothCommManager_noAck", "phone model=" + Build.MODEL);
        // With needPair 0 no bond is attempted and setup starts at once.
        if (needPair == 0) {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--par file indicate this phone can not pair here.");
            // setDaemon must be called before start(); calling it afterwards throws
            // IllegalThreadStateException.
            setupThread.setDaemon(true);
            setupThread.start();
            setConnectState(ConnectState.START.ordinal());
        } else if (device.getBondState() == 10) { // BOND_NONE
            bondedLastTime = false;
            try {
                // A false result skips pairing and starts setup directly. An exception does the
                // same unless setupThread is null.
                if (BluetoothReflector.createBond(device.getClass(), device)) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--wait pair");
                    // Waits up to 40 s for the pairing receiver to open pairCondition. opened is
                    // false on timeout.
                    boolean opened = pairCondition.block(40000);
                    pairCondition.close();
                    pairCondition = null;
                    if (device.getBondState() == 12) { // BOND_BONDED
                        setupThread.setDaemon(true);
                        setupThread.start();
                        setConnectState(ConnectState.START.ordinal());
                    } else {
                        BluetoothLogger.debug("BluetoothCommManager_noAck", "pairing=" +pairing+",block ret=" + opened+",creabBondCount=" +bondCount);
                        // The pairing wait ran its full 40 s and no pairing request arrived. The
                        // bond attempt is dropped and setup starts anyway with bondResult 0.
                        if ((!this.pairing) && (!opened)) {
                            bondResult = 0;
                            this.setupThread.setDaemon(true);
                            this.setupThread.start();
                            setConnectState(ConnectState.START.ordinal());
                        }
                        else {
                            // Abort when a pairing request was seen but did not end in a bond, or
                            // when fewer than 6 bond events were counted. Otherwise, which needs
                            // no pairing flag, an early wake-up and bondCount of 6 or more, setup
                            // still starts with bondResult 0.
                            if ((this.pairing) || (this.bondCount < 6)) {
                                this.broadcastThread.quit();
                                try {
                                    BluetoothCommManager2.appContext.unregisterReceiver(this.pairingReceiver);
                                } catch (IllegalArgumentException e2) {
                                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                                } catch (Exception e4) {
                                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--45--");
                                }
                                if (this.connectBroadcastThread != null) {
                                    this.connectBroadcastThread.quit();
                                    this.connectBroadcastThread = null;
                                }
                                else {
                                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--broadcastThreadConnect=null");
                                }
                                try {
                                    BluetoothCommManager2.appContext.unregisterReceiver(this.aclReceiver);
                                    connectReceiverRegistered = false;
                                } catch (IllegalArgumentException e34) {
                                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--Receiver not registered--133--");
                                } catch (Exception e4) {
                                    BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--46--");
                                }
                                setConnectState(ConnectState.NOTSTART.ordinal());
                                if (this.setupThread == null) {
                                }
                                else {
                                    this.setupThread.cancel();
                                    final SetupConnectionThread thread_temp = this.setupThread;
                                    try {
                                        thread_temp.interrupt();
                                    } catch (Exception e4) {
                                        BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e4);
                                    }
                                    this.setupThread = null;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e5) {
                                    e5.printStackTrace();
                                }
                                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--pair timeout or pinCode wrong");
                                connectLock.unlock();
                                return -2;
                            }
                            bondResult = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            setConnectState(ConnectState.START.ordinal());
                        }
                    }
                } else {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    setConnectState(ConnectState.START.ordinal());
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
                if(setupThread == null){
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
                    broadcastThread.quit();
                    try {
                        appContext.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e2) {
                        BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                    }catch (Exception e5){
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--45--");
                    }

                    if(connectBroadcastThread != null){
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    } else {
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--broadcastThreadConnect=null");
                    }

                    try {
                        appContext.unregisterReceiver(aclReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException e3){
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--Receiver not registered--133--");
                    } catch (Exception e5){
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--46--");
                    }

                    setConnectState(ConnectState.NOTSTART.ordinal());
                    if (setupThread == null) {
                    }
                    else {
                        setupThread.cancel();
                        final SetupConnectionThread thread_temp = this.setupThread;
                        try {
                            thread_temp.interrupt();
                        }
                        catch (Exception e8) {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e8);
                        }
                        this.setupThread = null;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e6) {
                        e6.printStackTrace();
                    }
                    BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
                    connectLock.unlock();
                    return -2;
                }
                setupThread.setDaemon(true);
                setupThread.start();
                setConnectState(ConnectState.START.ordinal());
            }
        } else {
            bondedLastTime = true;
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            setConnectState(ConnectState.START.ordinal());
        }

        long t1 = System.currentTimeMillis();

        // A timed-out block() returns just like an opened one, so setupSucceeded, not the wait,
        // decides the result.
        connectCondition.block(60000);
        connectCondition.close();
        long t2 = System.currentTimeMillis();
        long t3 = t2 -t1;

        // On both outcomes the pairing receiver is removed here. On success the ACL_DISCONNECTED
        // receiver stays registered to watch for link loss; only the failure path removes it.
        broadcastThread.quit();
        try {
            BluetoothCommManager2.appContext.unregisterReceiver(this.pairingReceiver);
        } catch (IllegalArgumentException e4) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
        } catch (Exception e7) {
            BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--47--");
        }
        if (setupSucceeded) {
            // A user abort during setup wins over a successful setup: the link is torn down and -2
            // is returned.
            if (userAborted) {
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                abortConnect();
                connectLock.unlock();
                return -2;
            } else {
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--creat CtrlThread");
                // Control and unpack threads are started before connected is set, so they are
                // running by the time callers see the connection as open.
                ctrlThread = new ControlThread();
                ctrlThread.start();
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--creat UnpackDataThread");
                unpackThread = new UnpackThread();
                unpackThread.start();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                connected = true;
                closing = false;
                setConnectState(ConnectState.FINISHED.ordinal());
                BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--connecting bluetooth success");
                connectLock.unlock();
                return 0;
            }
        } else {
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--mSetupConnectionSuccess=" + setupSucceeded);
            if(connectBroadcastThread != null){
                connectBroadcastThread.quit();
                connectBroadcastThread = null;
            } else {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--broadcastThreadConnect=null");
            }

            try {
                appContext.unregisterReceiver(aclReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e4){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--Receiver not registered--133--");
            }catch (Exception e5){
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tryOpenDevice with callback--unknown Exception catched--48--");
            }
            // setupFailed is set before the setup thread is cancelled.
            setupFailed=true;
            setConnectState(ConnectState.NOTSTART.ordinal());
            if (setupThread == null) {
            }
            else {
                // cancel the setup thread from a helper thread so a blocking cancel cannot hang this call
                new Thread() {

                    @Override
                    public void run() {
                        setupThread.cancel();
                        cancelCondition.open();
                    }
                }.start();
                cancelCondition.block(10000);
                cancelCondition.close();
                final SetupConnectionThread thread_temp = this.setupThread;
                try {
                    thread_temp.interrupt();
                }
                catch (Exception e7) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:" + e7);
                }
                this.setupThread = null;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e6) {
                e6.printStackTrace();
            }
            BluetoothLogger.error("BluetoothCommManager_noAck", "tryOpenDevice with callback--connecting bluetooth failed");
            connectLock.unlock();
            // The connect wait is capped at 60000 ms, so more than 59000 ms elapsed means it timed
            // out rather than being opened early. Example: 60003 ms gives ERROR_TIMEOUT (-3),
            // 12000 ms gives -2.
            if(t3 > 59000){
                return ERROR_TIMEOUT;
            } else {
                return -2;
            }
        }
	}

}
