/*
 * Declares a Bluetooth communication manager built on CommunicationManagerBase that holds a role
 * flag, a shared test flag, a discovered-device map, a shared status callback and the
 * connect-state type.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import com.landicorp.util.LogPrefix;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

// Manages Bluetooth device discovery, the bonded-device listing and the test settings.
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    private boolean masterSlaveMode = false;//true, master; false, slave

    /**
     * Static, so every instance shares one flag.
     */
    private static boolean testMode = false;

    /**
     * Stays null until assigned, so readers must check for null first.
     */
    private Map<String, String> discoveredDevices = null;  //to store devices already discovered 

    /**
     * Public and static: any code may set this one shared listener; null means none.
     */
    public static StatusListener passkeyCallback = null;

    /**
     * Declared in progress order, from not started to finished.
     */
    private enum ConnectState {
        NOTSTART, START, FINISHED
    }

    /**
     * Status values arrive as plain ints.
     */
    public static interface StatusListener {
        void onStateChanged(int state);
    }
}
