package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    private Lock mainLock = null;
    private Lock stateLock = null;
    /**
     * These fields are static, so every instance shares them.
     */
    private static boolean bondCompleted = false;
    private boolean masterSlaveMode = false;
    private static Handler eventHandler = null;
    private Handler callbackHandler = null;
    public static final int STATUS_OK = 0;
    private Object dataTimeoutMonitor = new Object();
    public static final int MSG_DATA_RECEIVED = 2;
    public static final int STATUS_NG = -4;
    public static final int ERROR_ACK_TIMEOUT = -11;
    public static final int ERROR_DATA_TIMEOUT = -12;
    public static final int ERROR_SOCKET = -13;
    public static final int ERROR_SEND = -14;
    public static final int CMD_CONNECT = 11;
    private CommunicationManagerBase.DeviceSearchListener searchListener = null;
    private BluetoothAdapter defaultAdapter = null;
    private Object adapterLock = new Object();
    private Object discoverLock = new Object();
    public static final int EVENT_FRAME_ERROR = 7;
    public static final int CHANNEL_NUMBER = 8;

    private enum ConnectState {NOTSTART, START, FINISHED}

    private enum FrameField {STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX}

    private class SetupConnectionThread extends Thread {
        private BluetoothSocket socket;
        private int connectAttempts;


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

    private class UnpackDataThread extends Thread {
        public void startUnpackLoop() {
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

    private class WaitAckTimeoutTask extends TimerTask {
        public void run() {
            // The step is read and the event sent while holding mainLock.
            mainLock.lock();

            BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState="
                    + getCurrentStep());

            // The timeout is reported only while the current step is 3 or 5. A timer firing in any
            // other step does nothing.
            if ((getCurrentStep() == 3)
                    || (getCurrentStep() == 5)) {
                if (eventHandler != null) {
                    BluetoothLogger.warn("BluetoothCommManager",
                            "WaitAckTimeoutTask-send ack timeout error handle event");
                    Message message = eventHandler.obtainMessage();
                    message.arg1 = 5;
                    message.obj = null;
                    message.sendToTarget();
                }
            }
            mainLock.unlock();
        }
    }

    private class WaitDataTimeoutTask extends TimerTask {
        public void run() {
            // The lock order is dataTimeoutMonitor first, then mainLock. Code that takes both must
            // use the same order or it can deadlock.
            synchronized (dataTimeoutMonitor) {
                mainLock.lock();
                if (eventHandler != null) {
                    BluetoothLogger.warn("BluetoothCommManager",
                            "WaitDataTimeoutTask-send data timeout error handle event");
                    Message message = eventHandler.obtainMessage();
                    message.arg1 = 14;
                    message.obj = null;
                    message.sendToTarget();
                }
                mainLock.unlock();
            }
        }
    }

    private class AdapterHandler extends Handler {
        public AdapterHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            synchronized (adapterLock) {
                if (msg.what == 1) {
                    // The adapter is fetched on this handler's looper thread, then notify wakes
                    // one thread waiting on adapterLock.
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLock.notify();
                }
            }
        }
    }

    private class DiscoverHandler extends Handler {
        @SuppressLint("HandlerLeak")
        public DiscoverHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            synchronized (discoverLock) {
                if (msg.what == 1) {
                    if (searchListener != null) {
                        BluetoothLogger
                                .warn("BluetoothCommManager",
                                        "complete search because stopDiscovery or timeout");
                        // Report discovery completion only once
                        if(!masterSlaveMode){
                            searchListener.discoverComplete();
                            // Once set, later completion messages are ignored while the flag stays
                            // true.
                            masterSlaveMode = true;
                        }
                    }
                }
            }
        }
    }
}
