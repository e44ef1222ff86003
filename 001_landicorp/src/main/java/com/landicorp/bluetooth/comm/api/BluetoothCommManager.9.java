/*
 * Declares a communication manager subclass that holds only state: an enum of frame fields, an
 * application context shared by every instance, a callback, a connection-state constant, a step
 * counter and an enum of connection phases.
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

	/**
	 * Fields run from start marker to end marker, with frame number and frame length each split
	 * into a high byte followed by a low byte.
	 */
	private enum FrameField {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	/**
	 * Static, so every instance sees the same context; it stays null until assigned.
	 */
	private static Context appContext = null;
	private CommunicationCallBack callback = null;
	public static final int STATE_CONNECTED2 = 2;
	private int currentStep = -1;

	/**
	 * Phases follow one order: not started, started, finished.
	 */
	private enum ConnectState {
		NOTSTART, START, FINISHED
	}
}
