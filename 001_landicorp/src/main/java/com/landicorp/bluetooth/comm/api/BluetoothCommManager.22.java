/*
 * Part of a Bluetooth communication manager built on CommunicationManagerBase, shown here through
 * its timer tasks and message handlers. The timeout tasks post events to eventHandler while
 * holding mainLock. AdapterHandler fetches the default Bluetooth adapter on its own looper thread
 * and wakes a thread waiting on adapterLock. DiscoverHandler reports discovery completion to
 * searchListener.
 */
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
    private static boolean bondCompleted = false;

    private enum ConnectState {NOTSTART, START, FINISHED}

    /**
     * Runs when an acknowledgement wait expires. It posts arg1 5 only when the current step is 3
     * or 5, so a timeout that fires after the step has moved on is logged but not reported.
     */
    private class WaitAckTimeoutTask extends TimerTask {
        public void run() {
            mainLock.lock();

            BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState="
                    + getCurrentStep());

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

    /**
     * Runs when a data wait expires. It takes dataTimeoutMonitor before mainLock, so posting arg1
     * 14 is serialized with other code that synchronizes on that monitor.
     */
    private class WaitDataTimeoutTask extends TimerTask {
        public void run() {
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

    /**
     * On message what 1, reads the default adapter on this handler's thread, then notifies one
     * thread waiting on adapterLock so it can read defaultAdapter.
     */
    private class AdapterHandler extends Handler {
        public void handleMessage(Message msg) {
            synchronized (adapterLock) {
                if (msg.what == 1) {
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLock.notify();
                }
            }
        }
    }

    private class DiscoverHandler extends Handler {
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
                            // Once this is set, later stopDiscovery or timeout messages skip the
                            // callback until the flag is cleared elsewhere.
                            masterSlaveMode = true;
                        }
                    }
                }
            }
        }
    }
}
