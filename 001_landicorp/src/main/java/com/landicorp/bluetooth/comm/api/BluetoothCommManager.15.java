/*
 * Declares a Bluetooth communication manager built on CommunicationManagerBase. It keeps a
 * listener, negative error codes that separate a missing acknowledgement from missing data, a
 * growable byte buffer, a three-stage connection state, and a timer task that runs the
 * acknowledgement timeout check when it fires.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.os.Message;
import com.landicorp.common.LogPrefix;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * API for operate on Bluetooth interface communication.
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    /**
     * Starts null until a listener is assigned.
     */
    private CommunicationCallBack callback = null;
    public static final int STATE_CONNECTED2 = 2;//connect


    //command need receive ack
    public static final int ERROR_ACK_TIMEOUT = -11;//no receive ack
    public static final int ERROR_DATA_TIMEOUT = -12; //receive ack,but no data
    public static final int DEVICE_STATUS_9 = 9;//receive data is error

    /**
     * Holds each byte as a boxed Byte, and the list has no fixed size limit.
     */
    private List<Byte> downloadBuffer = new ArrayList<Byte>();

    /**
     * Ordinal values 0, 1 and 2 follow the declaration order.
     */
    private enum ConnectState {
        NOTSTART, START, FINISHED
    }

    private class WaitAckTimeoutTask
            extends TimerTask {

        /**
         * A java.util.Timer runs this on its own background thread, so checkAckTimeout executes
         * off the thread that scheduled it.
         */
        public void run() {
            checkAckTimeout();
        }
    }


}
