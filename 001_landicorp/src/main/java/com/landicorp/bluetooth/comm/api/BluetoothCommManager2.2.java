/*
 * Communication manager built on CommunicationManagerBase that keeps one static instance and
 * application context, gathers frame bytes in a growable list alongside a frame counter, and
 * defines a timer task that logs an error and calls stopDiscovery3.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager2 extends CommunicationManagerBase {

	/**
	 * Static, so one value is shared across the whole process; starts null.
	 */
	private static BluetoothCommManager2 instance = null;

	private static Context appContext = null;
	/**
	 * Stores boxed Byte objects rather than primitives.
	 */
	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();

	private class ScanTimeoutTask extends TimerTask {

		/**
		 * When scheduled on a java.util.Timer, this runs on that timer's thread, not a looper
		 * thread.
		 */
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			stopDiscovery3();
		}

	}
	/**
	 * Starts at zero.
	 */
	private int frameNumber = 0;

}
