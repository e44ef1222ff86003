/*
 * Bluetooth communication manager built on CommunicationManagerBase, with static context, bonding,
 * adapter and disconnect-wait state shared by every instance, enums for transfer progress and
 * frame-field states, and a timer task that calls stopDiscovery when it fires.
 */
package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager2 extends CommunicationManagerBase 
{

	private static Context appContext = null;

	/**
	 * Static, so a single condition is shared across all instances of this class.
	 */
	private static ConditionVariable aclDisconnectCondition = new ConditionVariable();

	private long ackTimeout = 1000L;

	private static boolean bondRequested = false;
	

	private static boolean adapterReady = false;

	private enum ProgressState
	{
		NOTSTART, START, FINISHED
	}

	private enum FrameState
	{
		/**
		 * Frame fields in the order listed, from the STX marker to ETX, with each two-byte number
		 * split into high and low parts.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX,
	}
	
	/**
	 * When scheduled on a java.util.Timer, run executes on the timer's own thread, so
	 * stopDiscovery is called from there rather than from the scheduling thread.
	 */
	private class ScanTimeoutTask extends TimerTask{
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			stopDiscovery();
		}

	}

}
