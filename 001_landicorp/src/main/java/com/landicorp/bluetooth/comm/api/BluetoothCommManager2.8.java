/*
 * Manages Bluetooth communication on top of CommunicationManagerBase. A timer task stops device
 * discovery when a scan runs too long, and a handler fetches the default adapter on its own
 * looper, then wakes a caller waiting on handlerLock. Enums and buffer fields hold the connection
 * state and the state of a byte-by-byte frame parser.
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

    /**
     * Runs on a Timer thread, so the scan is stopped from outside the thread that started it.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
            stopDiscovery3();
        }
    }

    private class AdapterHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            synchronized (handlerLock) {
                switch (msg.what) {
                case 1:
                    // fetch the adapter on this looper and wake up the waiting caller
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Must be called while holding handlerLock, or notify throws
                    // IllegalMonitorStateException; it wakes one waiting thread.
                    handlerLock.notify();
                    break;
                }
            }
        }

    }

    private enum ConnectState {
        NOTSTART, START, FINISHED
    }

    private enum FrameState {
        /**
         * Parser steps in order: start byte, type, two-byte number and two-byte length (each high
         * byte first), data, LRC byte, end byte.
         */
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    private static boolean connectReceiverRegistered = false;

    private short needPair = -1;

    private String pinCode = "0000";
    private FrameState frameState = FrameState.STX;
    private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
    private byte checksum = 0x00;

    public static final int ERROR_TIMEOUT = -3;

}
