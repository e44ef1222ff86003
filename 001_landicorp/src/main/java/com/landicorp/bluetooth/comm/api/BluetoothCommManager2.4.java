package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Holds a group of the state fields, two nested enums, the scan timeout task, the adapter message
// handler and the open routine that pairs with and connects to a Bluetooth device.
// Members used here but declared elsewhere in this class:
//   private Object handlerLock
//   private final BroadcastReceiver adapterStateReceiver
//   private static BroadcastReceiver aclReceiver
//   private BroadcastReceiver pairingReceiver
//   private void setConnectState(int state)
//   public synchronized void stopDiscovery3()
//   public static void configure(boolean testMode, short testSleepTime)
//   private void abortConnect()
//   private class ControlThread extends Thread
//   private class ConnectThread extends Thread
//   private class UnpackThread extends Thread
public class BluetoothCommManager2 extends CommunicationManagerBase {

	// Android中的通用Context，可用于获取关于应用环境信息的全局信息，通过调用getApplicationContext或getContext方法。
	// 利用上下文环境，可启动新的activity，broadcast，intent和接收intent 广播，也可访问编译进应用的文件。
	private static Context appContext;

	/**
	 * Held by open() for its whole duration, including the blocking waits for enable, pairing and
	 * connect.
	 */
	private Lock connectLock = null;// 连接的锁
	
	private boolean connected2 = false;//是否已连接上
	private boolean closing = false;//是否在关闭连接中.
	// Condition: The pair has result.
	private ConditionVariable pairCondition = null;
	
	//接收连接广播的线程
	private HandlerThread broadcastThread = null;

	/**
	 * These statics are shared across all instances of the manager.
	 */
	private static boolean connectReceiverRegistered = false;//是否注册接收广播
	
	//配对变量定义
	private boolean bondedLastTime = false;//was bonded when last call tryOpen().
	/**
	 * -1 means unset. Only 0 changes how open() behaves.
	 */
	private short needPair = -1;

	private ConnectThread setupThread;//连接线程进行连接动作
	private UnpackThread unpackThread = null;//解析数据线程

	private String deviceAddress = null;//蓝牙设备的MAC地址
	
	private int commMode = -1;//通信模式

	private boolean bondRequested = false;//true,if has request bluetooth to start pairing in this tryOpen().
	private BluetoothDevice remoteDevice = null; //current device bluetoothmanager try to connect with
	private static BluetoothDevice lastRemoteDevice=null;
	private int bondState = 0;//蓝牙配对状态值标记
	private ArrayList<Byte> sendBuffer = new ArrayList<>();

	/**
	 * Returned by open() only when the connect wait ran past 59000 ms.
	 */
	public static final int ERROR_TIMEOUT = -3;

	// 数据帧的解析状态
	private enum FrameState {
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

	/**
	 * Runs on the Timer thread when a scan outlasts its limit, and stops the discovery.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			CommLog.e("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			BluetoothCommManager2.this.stopDiscovery3();
		}
	}

	// Fetches the default adapter on request and wakes up whoever waits on handlerLock.
	private class AdapterHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			synchronized (BluetoothCommManager2.this.handlerLock) {
				// Only message 1 is handled. The adapter is fetched on this handler's looper
				// thread, and notify() wakes one waiter on handlerLock.
				if (message.what == 1) {
					BluetoothCommManager2.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothCommManager2.this.handlerLock.notify();
				}
			}
		}
	}

}
