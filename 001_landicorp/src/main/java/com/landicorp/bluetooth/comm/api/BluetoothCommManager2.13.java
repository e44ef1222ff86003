/*
 * Bluetooth communication manager built on CommunicationManagerBase that holds frame-receive state
 * and calibration progress, and stops discovery when a scan times out. It also uses a handler that
 * fetches the default adapter and wakes a waiting thread.
 */
package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.bluetooth.LogUtil2;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager2 extends CommunicationManagerBase {
    private static Handler callbackHandler = null;
    private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
    private Object frameLock = new Object();
    private int frameNumber = 0;
    private double calibrateProgressDone = 0.0D;
    private double calibrateProgressTotal = 0.0D;

    /**
     * Parser states in frame order: start byte, type, frame number and length each sent high byte
     * first, data, LRC check byte, end byte.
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
     * Runs when a scan lasts too long; logs an error, then stops discovery on the enclosing
     * manager.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
            BluetoothCommManager2.this.stopDiscovery3();
        }
    }

    // Fetches the default adapter on message 1 and wakes the thread waiting on handlerLock.
    private class AdapterHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            // Holding handlerLock is required for notify(), which otherwise throws
            // IllegalMonitorStateException.
            synchronized (BluetoothCommManager2.this.handlerLock) {
                // Any other message code is ignored and wakes no waiter.
                if (message.what == 1) {
                    BluetoothCommManager2.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothCommManager2.this.handlerLock.notify();
                }
            }
        }
    }
}
