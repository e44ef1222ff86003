/*
 * Holds state for a Bluetooth communication manager built on CommunicationManagerBase: an adapter
 * field, a static callback handler shared by every instance, and two timer tasks. An ack timeout
 * posts a message to that handler, and a scan timeout logs an error and stops discovery.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/*
 * Bluetooth communication manager: connection timeout and scan timeout tasks,
 * the data exchange and connect threads, and the RFCOMM socket setup.
 */
public class BluetoothCommManager2 extends CommunicationManagerBase {

    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

    private short rfCommMethod = -1;
    /**
     * Static, so one handler serves all instances; it stays null until assigned.
     */
    private static Handler callbackHandler = null;

    // parameters supplied by the user for a test connect
    private static boolean testMode = false;

        private class AckTimeoutTask extends TimerTask {
            public void run() {
                synchronized (timerSyncLock) {
                    // The monitor is taken before connectLock, so other code that holds both
                    // should take them in this same order.
                    connectLock.lock();
                    // With no handler set, the timeout only takes and releases the locks.
                    if (callbackHandler != null) {
                        Message msg = callbackHandler.obtainMessage();
                        // The receiving handler gets arg1 14 with a null obj.
                        msg.arg1 = 14;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                    connectLock.unlock();
                }
            }
        }

        private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private class ScanTimeoutTask extends TimerTask
    {
        public void run()
        {
            BluetoothLogger.error("BluetoothCommManager_noAck","ScanTimeoutTask--run()");
            stopDiscovery3();
        }
    }

    private BluetoothAdapter  defaultAdapter = null;

    /**
     * Three states in declaration order, from not started through finished.
     */
    private enum ConnectState{
        NOTSTART,
        START,
        FINISHED
    }
}
