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

/**
 * Manager for a master-slave Bluetooth link. openDevice resets the per-connection state,
 * optionally turns the adapter on, pairs if needed, then waits for SetupConnectionThread to report
 * the result.
 */
@SuppressLint("DefaultLocale") public class BluetoothCommManager extends CommunicationManagerBase {

	private static Context appContext = null;
	private BluetoothAdapter adapter = null;
	private Lock mainLock = null; // used to lock main

	private boolean connected = false; // whether open connect() successfully
	private boolean connecting = false; // whehter in the process of connecting
	private boolean setupSucceeded = false; // whether SetupConnectionThread
	// succeed connecting
	private ConditionVariable connectCondition = null; // used to make

	// connect() blocked
	private ConditionVariable pairCondition = null; // used to wait until

	// the pair is finished

	// 监听蓝牙配对的广播线程
	private HandlerThread broadcastThread = null;// listen pairing and bond

	// state thread
	private Handler broadcastHandler = null;
	// 是否为串对串模式
	private boolean masterSlaveMode = false;
	/**
	 * Only the value 0 is tested here. It skips createBond and connects straight away; any other
	 * value goes through the bond-state check.
	 */
	private short needPair = -1;// 0:不执行配对
	// thread that elicit the SetupConnectionThread
	private SetupConnectionThread setupThread;
	// 为了等待连接线程安全退出
	private ConditionVariable disconnectCondition = null;
	private String macAddress = null; // mac address of the device
	private boolean autoConnect = false; // whehter support auto-reconnect
	private int createBondCount = 0;// 执行配对的次数
	/**
	 * scantimeout的定时器
	 */
	private Timer mScanTimeoutTimer = null;

	// 通信包相关处理
	private enum FrameField {
		/**
		 * The receive state machine walks these in order, one per expected byte group, so each
		 * frame is STX, type, number, length, data, LRC, ETX.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	} // 等待接收 STX, 帧类型，帧序号高，帧序号低，帧长度高，帧长度低，帧数据，LRC, ETX

	private FrameField frameState = FrameField.STX; // 读取帧时的状态标识
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>(); // 接收缓冲区
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>(); // 发送缓冲区
	private CommPacket frameParser = null; // 接收到的帧解析配置
	private byte frameLrc = 0x00; // 读取帧时的lrc校验
	private Object bufferLock = new Object(); // 缓冲队列锁标志
	private boolean pairing = false; // whether in the process of bond/pair

	// 蓝牙 连接相关状态
	public static final int STATE_CONNECTED2 = 0x02;
	// 错误类型
	// 操作被打断
	public static final int ERROR_ABORTED = -4;
	// 输入的蓝牙地址不合法
	public static final int ERROR_INVALID_ADDRESS = -1;

	/**
	 * A single callback that receives the new status code.
	 */
	public interface StatusListener {
		void onStateChanged(int status);
	}
	

}
