/*
 * Holds state for a Bluetooth manager built on CommunicationManagerBase: two locks, a connected
 * flag, a callback, two handler threads with handlers, static fields shared by every instance, and
 * enums for connection stage and frame fields.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    private Lock mainLock;
    private Lock stateLock;
    private boolean connected;
    private CommunicationCallBack callback = null;
    private HandlerThread broadcastThread;
    private HandlerThread connectBroadcastThread;
    private Handler broadcastHandler;
    private Handler connectBroadcastHandler;
    /**
     * Static, so one flag is shared by all instances.
     */
    private static boolean connectReceiverRegistered = false;

    /**
     * Three connection stages; the device field is static, so all instances see one device.
     */
    private enum ConnectState {NOTSTART, START, FINISHED}    private static BluetoothDevice connectedDevice = null;
    /**
     * Frame fields in order; number and length each give their high part before the low part.
     */
    private enum FrameField {STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI,
        FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }}
