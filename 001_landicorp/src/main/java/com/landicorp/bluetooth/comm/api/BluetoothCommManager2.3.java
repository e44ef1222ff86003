/*
 * Holds a Bluetooth communication manager's scan state: a timer for the scan timeout, a device
 * search listener, a three-value connection state, and a timer task that ends discovery when the
 * timeout fires.
 */
package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothCommManager2 extends CommunicationManagerBase {
	private Timer scanTimeoutTimer = null;// 扫描超时处理Timer对象
	private DeviceSearchListener searchListener = null;

	/**
	 * Marks a connection attempt as not started, started or finished.
	 */
	private enum ConnectState{
	    NOTSTART,
	    START,
	    FINISHED}

	/**
	 * java.util.Timer runs this on its own background thread, so stopDiscovery3 is called off the
	 * main looper.
	 */
	private class ScanTimeoutTask extends TimerTask{
		@Override 
		public void run(){
		    BluetoothLogger.e("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			stopDiscovery3();
		}
	}
}
