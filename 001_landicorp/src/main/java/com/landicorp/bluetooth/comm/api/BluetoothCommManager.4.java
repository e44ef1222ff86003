/*
 * Declares a Bluetooth communication manager's state: context, connected device and receiver flag
 * shared statically, per-instance send and receive byte buffers, a frame-field enumeration and a
 * step-change callback interface.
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
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	/**
	 * Static, so this context and the two other static fields below are shared by every instance
	 * in the process.
	 */
	private static Context appContext;
	private HandlerThread connectBroadcastThread=null;//ACTION_ACL_DISCONNECTED 的 HandlerThread
	private static  boolean connectReceiverRegistered=false;
	private short needPair=-1;
	private static BluetoothDevice connectedDevice=null;
	/**
	 * Holds boxed Byte values and starts empty for each instance.
	 */
	private ArrayList<Byte> receiveBuffer=new ArrayList<>();
	private ArrayList<Byte> sendBuffer=new ArrayList<>();
	private Object bufferLock=new Object();

	/**
	 * Declaration order sets each constant's ordinal, with each high byte listed before its low
	 * byte.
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

	public interface StatusListener{
		void onStateChanged(int step);
	}
}
