/*
 * Declares a Bluetooth communication manager on top of CommunicationManagerBase, with
 * frame-parsing states, a scan timeout task and a handler that looks up the default adapter. The
 * handler stores the adapter and wakes whichever thread waits on handlerLock.
 */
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
    private static boolean connectReceiverRegistered = false;
    private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
    public static final int ERROR_TIMEOUT = -3;


    private enum ConnectState {NOTSTART, START, FINISHED}

    /**
     * Frame fields in reading order: start byte, type, number and length as high then low byte,
     * data, LRC check byte, end byte.
     */
    private enum FrameState {STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX}

    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
            // Runs on the Timer's own thread, not on a looper.
            stopScan();
        }
    }

    private class AdapterHandler extends Handler {
        public AdapterHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Calling notify requires holding handlerLock. Only message code 1 stores the adapter
            // and wakes a waiter.
            synchronized (handlerLock) {
                if (msg.what == 1) {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    handlerLock.notify();
                }
            }
        }
    }
}
