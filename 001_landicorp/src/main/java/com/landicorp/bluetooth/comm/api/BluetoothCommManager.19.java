/*
 * Bluetooth communication manager built on CommunicationManagerBase, holding frame-parsing and
 * acknowledgement-wait state. Two TimerTasks run on a Timer's background thread: one ends device
 * discovery when a scan runs too long, the other reports a missed acknowledgement to eventHandler.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.content.Context;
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

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	private long ackTimeout = 1000L;
	private CommunicationCallBack callback = null;
	private int recvFrameNum = 75536;
	private Timer ackTimer = null;

	/**
	 * Frame fields in the order they are listed, from STX through data and LRC to ETX.
	 */
	private enum FrameField{STX,FRAMETYPE,FRAMENUMBER_HI,FRAMENUMBER_LO,FRAMELENGTH_HI,FRAMELENGTH_LO,FRAMEDATA,FRAMELRC,FRAMEETX}
	private byte frameLrc = 0x00;
	public static final int CMD_DOWNLOAD_START = 0x32;
	public static final int ERROR_CODE_MINUS_2 = -2;
	private enum ConnectState {NOTSTART,START,FINISHED}
	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager", "ScanTimeoutTask--run()");
			// Called from the Timer thread, not the thread that started the scan.
			stopDiscovery2();
		}

	}

	private class WaitAckTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Holding mainLock keeps the step from changing between the check below and posting
			// the event.
			mainLock.lock();
			BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + getCurrentStep());
			// only while sending (3) or canceling (5)
			if(getCurrentStep() == 3 || getCurrentStep() == 5){
				if(eventHandler != null){
					BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");

					// The message carries only code 5 in arg1 and no payload, so eventHandler must
					// act on the code alone.
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			mainLock.unlock();
		}

	}

}
