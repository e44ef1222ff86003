/*
 * Holds the state for opening a Bluetooth link, including pairing flags, connect mode, timers and
 * byte buffers, and defines the helpers that act on it from other threads. AdapterHandler fetches
 * the default adapter and wakes whoever waits on adapterLock. DiscoveryHandler reports the end of
 * discovery to searchListener. The timer tasks react to timeouts: the connect timeout posts a
 * message to ctrlHandler, and the scan timeout calls stopSearch. CallbackThread runs its own
 * Looper and passes received byte arrays to the registered callback.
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

// Manages opening a Bluetooth device: pairing, connection setup, broadcast receivers
// and the helper handlers, timers and threads it uses.
public class BluetoothCommManager extends CommunicationManagerBase {
    private enum OpenState {
        NOTSTART, START, FINISHED
    }

    private static BluetoothCommManager instance;//藍牙適配器
    /**
     * 應用程式上下文物件
     */
    private static Context appContext2;//应用程序上下文对象
    /**
     * ConnectTimeoutTask holds this lock while it posts its message, so the post cannot overlap
     * other code that holds openLock.
     */
    private Lock openLock = new ReentrantLock();
    /**
     * 回調物件
     */
    private CommunicationCallBack callback = null;
    /**
     * 連接廣播Receiver是否被註冊
     */
    private static boolean connectReceiverRegistered = false;// if bonded before ,connect directly;
    // else bonding first.
    private boolean discoveryComplete = false;
    private short needPair = -1;// 0: no need pair; others: need.
    private short pairResult = -1;
    /**
     * 連接模式
     */
    private int commMode = -1; // 0:master/slave; 1:duplex.
    private boolean aborted = false;
    /**
     * 當前藍牙連接的裝置
     */
    private static BluetoothDevice currentDevice = null;
    /**
     * 總共向系統發送配對訊息的次數
     */
    private int bondAttempts = 0;
    /**
     * 掃描逾時計時器
     */
    private Timer scanTimeoutTimer = null;
    /**
     * 檔儲存接收資料用的緩衝區
     */
    private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
    /**
     * 檔儲存發送資料用的緩衝區
     */
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
    /**
     * 緩衝區對象
     */
    private Object bufferLock = new Object();
    /**
     * 使用者中斷配對
     */
    private boolean userBreak = false;
    /**
     * 配對中
     */
    private boolean pairing = false;
    /**
     * 连接超时
     */
    private static boolean connectTimedOut = false;

    /**
     * Stays null until AdapterHandler gets a message whose what is 1 and fills it in on the
     * handler's thread.
     */
    private BluetoothAdapter defaultAdapter = null;

    private class AdapterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // The field is assigned under adapterLock before notify, so a thread waiting on
            // adapterLock sees the adapter when it wakes; messages with any other what value do
            // nothing.
            synchronized (adapterLock) {
                if (msg.what == 1) {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLock.notify();
                }
            }
        }
    }

    private class DiscoveryHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            synchronized (discoverLock) {
                if (msg.what == 1) {// 停止搜索或者超时
                    if (searchListener != null) {
                        BluetoothLogger.warn("BluetoothCommManager_raw", "complete search because stopDiscovery or timeout");
                        // Both stopDiscovery and the timeout can post what 1, but the flag lets
                        // discoverComplete fire only once until the flag is cleared; with no
                        // searchListener the flag is left unchanged.
                        if (discoveryComplete == false) {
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

        public void notifyTimeout() {
            synchronized (timeoutLock) {
                // Takes timeoutLock and then openLock; the message has arg1 set to 14 and a null
                // obj, and nothing is sent when ctrlHandler is null.
                openLock.lock();
                if (ctrlHandler != null) {
                    Message message = ctrlHandler.obtainMessage();
                    message.arg1 = 14;
                    message.obj = null;
                    message.sendToTarget();
                }
                openLock.unlock();
            }
        }

    }

    private class ScanTimeoutTask extends TimerTask {// 搜索逾时任务

        @Override
        public void run() {// 搜索逾时事件
            BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
            // Runs on the Timer's thread, not on a Looper thread.
            stopSearch();
        }

    }

    private class CallbackThread extends Thread {

        @Override
        public void run() {
            // The Looper must be prepared before the Handler is built so callbackHandler is bound
            // to this thread; callbackHandler stays null until this thread has run that far.
            Looper.prepare();
            callbackHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);

                    switch (msg.what) {
                        case 1:
                            // For what 1 the obj must be a byte array; other what values are
                            // dropped, and data is discarded when no callback is set.
                            byte[] msgData = (byte[]) msg.obj;
                            Log.d("BluetoothCommManager_raw", "Callback data len=" + msgData.length);
                            if (callback != null) {
                                callback.onReceive(msgData);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // Blocks here handling messages, so run only returns once this Looper quits.
            Looper.loop();
        }

    }

}
