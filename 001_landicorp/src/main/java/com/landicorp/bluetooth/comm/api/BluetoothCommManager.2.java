/*
 * Holds the connection state for a Bluetooth communication manager built on
 * CommunicationManagerBase. Boolean flags track whether the manager is connected, connecting,
 * pairing or bonding, and whether a break was requested. ConditionVariable fields act as signals
 * that one thread can wait on for connect, pair, cancel, disconnect and close events. The
 * instance, application context, connected device and passkey listener are static, so the whole
 * process shares them.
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
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Silences the Android lint warning about string formatting or case conversion that depends on the
 * default locale.
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
  /**
   * Starts null, so it must be assigned before any thread locks it.
   */
  private Lock mainLock = null; // 主锁

  private boolean connected = false;//标识连接状态
  private boolean connecting = false;//标识连接中
  /**
   * These signals start null, so each must be created before any thread blocks on it or opens it.
   */
  private ConditionVariable connectCondition = null; // 连接线程完成信号
  private ConditionVariable pairCondition = null; // 配对完成信号
  private ConditionVariable cancelCondition = null; // 等待取消完成信号
  private static BluetoothCommManager instance = null; // 实例对象
  private static Context appContext = null; // 应用的Context

  private static boolean connectReceiverRegistered = false; //连接广播注册标识
  private ConditionVariable disconnectCondition = null;// 断线事件信号量

  private ConditionVariable closeSignal = null;//关闭端口信号量
  private String pinCode = "0000";//默认Pin

  //配对请求时是否设置用户指定的Pin
  private boolean connected3 = false;

  //配对请求时是否用设备名后四位作为Pin
  private boolean bonding = false;
  //createBond()使用的设备
  private BluetoothDevice remoteDevice = null;
  /**
   * Static, so every instance shares the current device instead of each object holding its own.
   */
  private static BluetoothDevice connectedDevice = null;//当前连接的蓝牙设备对象

  private int createBondCount = 0;
  private byte frameLrc = 0x00;

  /** 是否收到中断请求标识 */
  private boolean breakRequested = false;
  private boolean pairing = false;//表示是否配对中

  /**
   * 蓝牙通讯获得passkey的callback
   * 
   */
  public interface StatusListener {
    /**
     * 收到passkey
     * 
     * @param passkey
     */
    public void onStateChanged(int passkey);
  }


  /**
   * 连接阶段枚举
   * 
   */
  private enum ConnectState {
    /** 未开始 */
    NOTSTART,
    /** 开始 */
    START,
    /** 结束 */
    FINISHED
  }
  /**
   * Public so callers can compare a returned status against it.
   */
  public static final int ERROR_ACK_TIMEOUT = -11;//ACK帧超时

  private static int activeTasks = 0;

  private boolean connectSucceeded = false;//connect时连接是否成功

  /**
   * Public and static, so one listener serves the whole process and any caller may replace it; it
   * stays null until set.
   */
  public static StatusListener passkeyCallback = null;

  // BluetoothAdapter access
  private BluetoothAdapter defaultAdapter = null;

}
