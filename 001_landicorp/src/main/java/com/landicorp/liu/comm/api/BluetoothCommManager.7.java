/*
 * Bluetooth communication work is moved onto handlers, timers and a looper thread, all acting on
 * state held by the enclosing manager. AdapterHandler fetches the default adapter and wakes a
 * thread waiting on adapterLock. DiscoveryHandler reports search completion to the listener.
 * ConnectTimeoutTask posts a message to the control handler. ScanTimeoutTask stops the search.
 * CallbackThread runs a looper whose handler forwards received byte arrays to the registered
 * callback.
 */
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
    private BluetoothAdapter bluetoothAdapter = null; // 设备是否打开,在设置好之前，设备的状态尚没有切换到open
    private boolean scanning = false;
    private static Context appContext2;// 蓝牙连接阻塞标志
    private ConditionVariable pairCondition = null;// 蓝牙配对阻塞状态
    /**
     * Receives the byte arrays passed on by CallbackThread's handler; while it is null, received
     * data is dropped.
     */
    private CommunicationCallBack callback = null;// 连接广播发送线程
    private Handler connectBroadcastHandler = null;// 连接广播发送handler
    private static boolean connectReceiverRegistered = false;// 设备连接和断开广播是否注册
    private static boolean bondReady = false;// 设备是否连接失败
    private boolean bondedBefore = false; // 是否为重复连接。
    private static final String TAG = "BluetoothCommManager_raw";// 设备扫描是否完成
    private short needPair = -1;// 控制指令线程
    private CallbackThread unpackThread = null;// 数据解包线程
    private ConditionVariable cancelWait = null;// 设备对象(desc)
    private static BluetoothDevice currentDevice = null;// 设备对象(desc)
    private int bondAttempts = 0;// 尝试配对次数
    private boolean scanTimedOut = false;

    /**
     * Written only inside AdapterHandler while holding adapterLock, so a thread woken from that
     * lock reads the assigned adapter.
     */
    private BluetoothAdapter defaultAdapter = null;

    private class AdapterHandler extends Handler {

        public void handleMessage(Message msg) {
            // notify must be called while holding the monitor, or it throws
            // IllegalMonitorStateException; holding it also orders the write before the wake-up.
            synchronized (adapterLock) {
                if (msg.what == 1) {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLock.notify();
                }
            }
        }
    }

    private class DiscoveryHandler extends Handler {

        public void handleMessage(Message msg) {

            synchronized (discoverLock) {

                if (msg.what == 1) {
                    if (searchListener != null) {
                        BluetoothLogger
                                .warn(TAG,
                                        "complete search because stopDiscovery or timeout");
                        // The flag lets the listener hear completion once, even when both
                        // stopDiscovery and a timeout post message 1.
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
            synchronized (timeoutLock) {
                // The locks are taken in order, timeoutLock then openLock. The message is
                // therefore posted only while no other holder of openLock is partway through its
                // work.
                openLock.lock();
                // Nothing is posted when ctrlHandler is null, so a timeout at that point is
                // silently ignored.
                if (BluetoothCommManager.ctrlHandler != null) {

                    Message msg = BluetoothCommManager.ctrlHandler
                            .obtainMessage();
                    // arg1 carries code 14 with no payload, and the control handler dispatches on
                    // this code.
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
            // Runs on the Timer's own thread rather than the main thread, so stopSearch is called
            // from a background thread.
            stopSearch();
        }
    }

    private class CallbackThread extends Thread {

        @Override
        public void run() {
            runCallbackLoop();
        }

        /**
         * 开启接受数据的线程
         */
        public void runCallbackLoop() {
            // prepare must come first, because a Handler built with no argument binds to the
            // current thread's looper. loop() then blocks this thread, delivering messages until
            // the looper quits.
            Looper.prepare();
            callbackHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    handleCallbackMessage(msg);
                }

                public void handleCallbackMessage(android.os.Message msg) {
                    Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
                    // Only what == 1 is acted on, and other message codes are logged and ignored.
                    switch (msg.what) {
                        case 1:
                            // obj must be a byte[] here, or the cast throws ClassCastException on
                            // this thread.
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

}
