package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.util.LogPrefix;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	// ============================================================================
	// Fields
	// ============================================================================
	private static final String TAG = "BluetoothCommManager";
	/** Whether abroad version or not **/
	private boolean abroadVersion = false;
	/** Bluetooth Adapter */
	private BluetoothAdapter adapter = null;
	/** Bluetooth Device */
	private static BluetoothDevice connectedDevice = null;
	/** the application context */
	private static Context appContext;
	/** Main lock guarding all access to the mechanism of connect or disconnect */
	private Lock mainLock = null;
	/** State lock */
	private Lock stateLock = null;
	/** whether connected */
	private boolean connected = false;
	/** whether connecting in process */
	private boolean connecting = false;
	/** whether setup connection successfully */
	private boolean setupSucceeded = false;
	/** Condition variable for connection */
	private ConditionVariable connectCondition = null;
	/** the thread on which bluetooth broadcast received */
	private HandlerThread broadcastThread = null;
	/** Handler to deal with bluetooth broadcast receiver */
	private Handler broadcastHandler = null;
	/** the thread on which bluetoothconnectstatereceiver received */
	private HandlerThread connectBroadcastThread = null;
	/** Handler to deal with bluetoothconnectstatereceiver received */
	private Handler connectBroadcastHandler = null;
	/** whether connectStateReceiver has been registered */
	private static boolean connectReceiverRegistered = false;
	/** whether bluetooth devices has bonded or not */
	private static boolean bondCompleted = false;
	/** whether the setup connection thread failed */
	private boolean setupFailed = false;
	/** result of pairing attempt */
	private short pairResult = -1;
	/** flag for connection is close by yourself */
	private static boolean closeRequested = false;
	/** Thread to setup bluetooth connection */
	private SetupConnectionThread setupThread = null;
	/** Thread to control bluetooth i/o flow */
	private CtrlThread ctrlThread = null;
	/** Thread to read data from ctrlthread,unpack data and put it to receiveBuffer */
	private UnpackDataThread unpackThread = null;
	/** Condition variable for disconnection */
	private ConditionVariable disconnectCondition = null;
	/** Flag for connection receiver is ready */
	private boolean receiverReady = false;

	// --------------For Recv data operation-------------------- //
	// send frame data parameters
	/** the state machine to parse frame data */
	private FrameField frameState = FrameField.STX;
	/** Receiving buffer, used to receive or send data */
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	/** from comm packet */
	private CommPacket frameParser = null;
	/** to compute lrc */
	private byte frameLrc = 0;

	/**
	 * This guards the frame parsing state and receiveBuffer and sendBuffer, which are reset
	 * together.
	 */
	private Object bufferLock = new Object();
	// ------------end
	/** Step value reported once the connection is established */
	public static final int STATE_CONNECTED2 = 2;
	/**
	 * This is a step value alongside STATE_CONNECTED2.
	 */
	public static final int ERROR_ABORTED = -4;

	// --------------for download---------------- //
	private int lastStatus = -1;
	/** whether bluetooth was turned on */
	private boolean connectSucceeded = false;
	/** Conditon variable for bluetooth being enabled */
	private ConditionVariable enableCondition = null;

	/**
	 * Default Bluetooth adapter.
	 */
	private BluetoothAdapter defaultAdapter = null;
	/**
	 * Outgoing download data.
	 */
	private List<Byte> downloadBuffer = new ArrayList<Byte>();
	/**
	 * Cancel Download
	 */
	private boolean downloadCancelled;

	/**
	 * Identify which status the download is in.
	 */
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;

	// --------------end ---------------- //

	private ConditionVariable downloadCondition = null;

	/**
	 * This is set only once a download is admitted. Any later call that sees it true is rejected
	 * with -7.
	 */
	private boolean downloading = false;
	/** buffer for the device's download response */
	private byte[] receiveBuffer2 = new byte[512];

	/** Fields of a received frame, in the order they are parsed */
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
