/*
 * Runs a Bluetooth link's background work on Android Handler threads. One Handler fetches the
 * default BluetoothAdapter while holding adapterLock, then wakes a thread waiting on that lock. A
 * second Handler reports the end of a device search through the search listener. That message can
 * follow a stop request, and the Timer-driven scan timeout reaches the same path through
 * stopSearch. A looper thread of its own hands received byte arrays to the user callback, so
 * onReceive runs on that thread rather than the sender's.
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

public class BluetoothCommManager extends CommunicationManagerBase{

    /**
     * The three stages of an open attempt: not begun, in progress and done.
     */
    private enum OpenState {NOTSTART, START, FINISHED};

    private BluetoothAdapter bluetoothAdapter = null; //user's callback
    private HandlerThread broadcastThread = null;
    /**
     * Static, so one registration flag is shared by every instance in the process.
     */
    private static boolean connectReceiverRegistered = false;

    private class AdapterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // notify needs the monitor of adapterLock; without the synchronized block it throws
            // IllegalMonitorStateException.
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
            synchronized (discoverLock) {
                switch (msg.what) {
                    case 1:
                        if (searchListener != null) {
                            BluetoothLogger.warn("BluetoothCommManager_raw", "complete search because stopDiscovery or timeout");
                            // The flag lets discoverComplete fire once even if message 1 is posted
                            // twice. If a timeout and a stop request both post it, the first sets
                            // the flag and the second is skipped.
                            if (!discoveryComplete) {
                                searchListener.discoverComplete();
                                discoveryComplete = true;
                            }
                        }
                }
            }
        }
    }


    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
                // Runs on the Timer's own thread, not on any Handler thread.
                onScanTimeout();
        }

        public void onScanTimeout() {
            BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
            stopSearch();
        }
    }

    private SetupConnectionThread setupThread = null;

    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();

    private class CallbackThread extends Thread {

        public void run() {
            runCallbackLoop();
        }

        public void runCallbackLoop() {

            // prepare must come before the no-argument Handler below, which binds to the current
            // thread's looper. loop then blocks and dispatches messages until the looper quits.
            Looper.prepare();

            callbackHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    Log.d("BluetoothCommManager_raw",
                        "CallbackThread handleMessage msg.what=:" + msg.what);

                    switch (msg.what) {
                        case 1:
                            // Message 1 must carry a byte array in obj; any other object throws
                            // ClassCastException here.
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

    private BluetoothAdapter defaultAdapter = null;
}
