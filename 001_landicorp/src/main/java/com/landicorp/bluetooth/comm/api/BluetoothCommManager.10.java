/*
 * Holds the state of a Bluetooth communication manager built on CommunicationManagerBase: a lock,
 * a connected flag with a condition variable, a callback, handler threads for broadcasts, byte
 * buffers for receiving and sending, and a frame-field position that begins at STX.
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

/**
 * Only silences the lint warning about locale-dependent string formatting and changes no
 * behaviour.
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    /**
     * Static, so every instance shares this one context.
     */
    private static Context appContext;

    // <锁>
    private Lock mainLock = null;

    // <状态变量>
    private boolean connected = false;//连接上，所有就绪

    // <条件及其等待结果>
    private ConditionVariable connectCondition = null;
    private CommunicationCallBack callback = null;

    // 把广播放在一个独立的线程中
    private HandlerThread broadcastThread = null;

    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;
    private short needPair = -1;
    private FrameField frameState = FrameField.STX;
    /**
     * Boxed Byte lists grow as needed, and each element is stored as a Byte object.
     */
    private ArrayList<Byte> receiveBuffer = new ArrayList<>();
    private ArrayList<Byte> sendBuffer = new ArrayList<>();
    public static final int ERROR_INVALID_ADDRESS = -1;

    private enum ConnectState {
        NOTSTART, START, FINISHED
    }

    /**
     * The frame number and frame length each have a high and a low constant, with the high one
     * listed first.
     */
    private enum FrameField {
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
}
