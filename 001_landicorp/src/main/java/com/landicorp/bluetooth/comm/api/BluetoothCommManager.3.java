package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import com.landicorp.util.LogPrefix;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

// Manages Bluetooth device discovery, the bonded-device listing and the test settings.
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

    private static Context appContext;
    private boolean masterSlaveMode = false;//true, master; false, slave
    private Timer scanTimeoutTimer = null;
    private Set<BluetoothDevice> bondedDevices = null;

    public static final int STATE_CONNECTED2 = 2;
    public static final int ERROR_CANCELING = -3;
    public static final int ERROR_ABORTED = -4;

    /**
     * The test settings are static, so they apply to every instance in the process.
     */
    private static boolean testMode = false;
    private static short testRfCommMethod = -1;
    private static short testNeedPair = -1;
    private static short testSleepTime = -1;
    private static boolean broadcastStopped = false;

    private int currentStep;
    private CommunicationManagerBase.DeviceSearchListener searchListener = null;

    private Map<String, String> discoveredDevices = null;  //to store devices already discovered 
    private boolean connectSucceeded = false;
    private ConditionVariable enableCondition = null;

    private Context searchContext = null;
    private ConnectState searchState = ConnectState.NOTSTART;

    /**
     * This is static and public, so one callback is shared by every instance.
     */
    public static StatusListener passkeyCallback = null;
    private BluetoothAdapter defaultAdapter = null;
    private static boolean adapterReady = false;

    /**
     * Messages sent to this handler are processed on the main thread.
     */
    private DiscoverHandler mHandler = new DiscoverHandler(Looper.getMainLooper());

    public static final int DOWNLOAD_PARAMETER_INSECURE = 8;

    private enum ConnectState {
        NOTSTART, START, FINISHED
    }

    private enum DownloadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }

    // Parser positions within a received frame
    private enum FrameParseState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    public static interface StatusListener {
        void onStateChanged(int state);
    }

    /**
     * This runs stopDiscovery2 on the Timer thread once the scan timeout expires.
     */
    private class ScanTimeoutTask extends TimerTask {
        public void run() {
            BluetoothLogger.error(TAG_NAME, "ScanTimeoutTask--run()");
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
}
