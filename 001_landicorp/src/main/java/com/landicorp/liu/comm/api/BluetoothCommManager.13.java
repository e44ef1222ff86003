/*
 * Manages Bluetooth communication on top of CommunicationManagerBase, using several handler
 * threads. Fetching the default adapter runs as message 1 on a Handler, which then wakes any
 * thread waiting on adapterLock. Discovery ends through message 1 on a second Handler, which tells
 * the search listener once under discoverLock. A timer task stops the search when its time runs
 * out, and a dedicated looper thread hands received byte arrays to the communication callback.
 */
package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager extends CommunicationManagerBase {

    private static enum OpenState
    {
        NOTSTART,START,FINISHED
    }
    /**
     * Static, so the one shared manager reference outlives any single caller.
     */
    private static BluetoothCommManager instance;
    /**
     * Stays null until the adapter handler processes message 1.
     */
    private BluetoothAdapter defaultAdapter = null;

    private class AdapterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            handleAdapterMessage(msg);
        }

        public void handleAdapterMessage(Message msg) {
            // Assigning and notifying while holding adapterLock lets a thread waiting on that lock
            // see the new adapter when woken; calling notify without owning the monitor would
            // throw IllegalMonitorStateException.
            synchronized (adapterLock) {
                if (msg.what == 1) {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLock.notify();
                }
            }
        }
    }

    private class DiscoverHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            handleDiscoverMessage(msg);
        }

        public void handleDiscoverMessage(Message msg) {
            synchronized (discoverLock) {
                if (msg.what == 1 && searchListener != null) {
                    BluetoothLogger.warn("BluetoothCommManager_raw","complete search because stopDiscovery or timeout");
                    // The discoveryComplete flag makes discoverComplete fire at most once, even if
                    // both a stop request and a timeout post message 1.
                    if (!discoveryComplete) {
                        searchListener.discoverComplete();
                        discoveryComplete = true;
                    }
                }
            }
        }
    }

    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error("BluetoothCommManager_raw","ScanTimeoutTask--run()");
            // Runs on the Timer's own thread, not on a looper thread.
            stopSearch();
        }
    }

    private class CallbackThread extends Thread implements Runnable {

        @Override
        public void run() {
            startLooper();
        }

        public void startLooper() {

            // Must come before the Handler is built, because a no-argument Handler binds to the
            // current thread's Looper and fails if none exists.
            Looper.prepare();
            callbackHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    handleCallbackMessage(msg);
                }

                public void handleCallbackMessage(Message msg) {
                    Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"+ msg.what);
                    switch (msg.what) {
                        case 1:
                            // Message 1 carries the received bytes in obj; other what values are
                            // logged and ignored.
                            byte[] recvData = (byte[]) msg.obj;
                            Log.d("BluetoothCommManager_raw", "Callback data len=" + recvData.length);
                            if (callback != null) {
                                callback.onReceive(recvData);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // Blocks this thread, dispatching callback messages until the looper quits.
            Looper.loop();
        }
    }
}
