package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	
	
	private static Context appContext = null;
	private Lock mainLock = null;  //LOCK.
	private Lock stateLock = null;  //LOCK.
	private boolean connected = false;  //OPEN STATE.
	private static ConditionVariable aclDisconnectCondition = new ConditionVariable();
	private HandlerThread connectBroadcastThread = null;  //MONITOR & BROADCASTRECEIVER RUNNING THREAD. 
	private SetupConnectionThread setupThread;  //CONNECT THREAD RUNNING INSTANCE.
	private ExchangeThread connectedThread;  //COMMUNCATION THREAD RUNNING INSTANCE.
	private CtrlThread ctrlThread = null;  //EVENT PROCESS THREAD RUNNING INSTANCE. 
	private static Handler eventHandler = null;  //EVENT HANDLE THREAD HANDLER.
	private UnpackDataThread unpackThread = null;  //NOTIFY EVENT PROCESS THREAD RUNNING INSTANCE.
	private Handler callbackHandler = null;  //NOTIFY EVENT PROCESS THREAD HANDLER. 
	private Timer ackTimer = null;  //ACK WAIT TIMEOUT TIMER.
	private static BluetoothDevice connectedDevice = null;  //CONNECTED DEVICE.
	private Timer scanTimeoutTimer = null;  //SCAN TIMEOUT TIMER.

	private FrameField frameState = FrameField.STX;  //FRAME STATE FOR STATE MACHINE.
	
	private enum ConnectState {
		NOTSTART,
		START,
		FINISHED;
	}
	
	/**
	 * Constants follow the byte order on the wire. The parser steps through them in this order and
	 * returns to STX after ETX.
	 */
	private enum FrameField {
		/**
		 * 起始符
		 */
		STX,
		/**
		 * 帧类型
		 */
		FRAMETYPE,
		/**
		 * 帧编号
		 */
		FRAMENUMBER_HI,
		/**
		 * 帧编号
		 */
		FRAMENUMBER_LO,
		/**
		 * 数据长度
		 */
		FRAMELENGTH_HI,
		/**
		 * 数据长度
		 */
		FRAMELENGTH_LO,
		/**
		 * 数据域
		 */
		FRAMEDATA,
		/**
		 * 校验字节
		 */
		FRAMELRC,
		/**
		 * ETX
		 */
		FRAMEETX;
	}

	private List<Byte> downloadBuffer = new ArrayList<Byte>();

	public static final int STATE_CONNECTED = 2;
	public static final int ERROR_CODE_MINUS_2 = -2;

}
