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

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
  private Lock mainLock = null; // 主锁

  private boolean connected = false;//标识连接状态
  private boolean connecting = false;//标识连接中
  private ConditionVariable connectCondition = null; // 连接线程完成信号
  private ConditionVariable pairCondition = null; // 配对完成信号
  private ConditionVariable cancelCondition = null; // 等待取消完成信号
  private static BluetoothCommManager instance = null; // 实例对象
  private static Context appContext = null; // 应用的Context

  /**
   * This flag is static like appContext, so it describes the receiver registered on the current
   * appContext.
   */
  private static boolean connectReceiverRegistered = false; //连接广播注册标识
  private ConditionVariable disconnectCondition = null;// 断线事件信号量

  private BluetoothCommParam commParam = null;

  private ConditionVariable closeSignal = null;//关闭端口信号量
  /**
   * This is used only when connected3 is true. Otherwise the PIN comes from the device name.
   */
  private String pinCode = "0000";//默认Pin

  //配对请求时是否设置用户指定的Pin
  private boolean connected3 = false;

  //配对请求时是否用设备名后四位作为Pin
  private boolean bonding = false;
  //createBond()使用的设备
  private BluetoothDevice remoteDevice = null;
  /**
   * This is static because the receiver reads it on every broadcast. When it is null, all pairing
   * and bond broadcasts are ignored.
   */
  private static BluetoothDevice connectedDevice = null;//当前连接的蓝牙设备对象

  /**
   * This caps createBond retries on BOND_NONE at six.
   */
  private int createBondCount = 0;
  private int retryCount2 = 0;

  private FrameField frameState = FrameField.STX;
  private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
  private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
  private byte frameLrc = 0x00;

  /** 是否收到中断请求标识 */
  private boolean breakRequested = false;
  /**
   * This is set by the first pairing request for the target device. It decides whether BOND_NONE
   * retries createBond.
   */
  private boolean pairing = false;//表示是否配对中
  private static String VERSION = "1.5.25.0402";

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
  };

  private enum FrameField {
    STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
  }

  private class WaitAckTimeoutTask extends TimerTask {
    @Override
    public void run() {
      // This runs on the timer thread. Holding mainLock makes the step check and the event post
      // one step relative to other holders of the lock. The event with arg1 = 5 is sent only in
      // steps 3 and 5 and only when eventHandler is set.
      mainLock.lock();
      BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + getCurrentStep());
      if ((getCurrentStep() == 3 || getCurrentStep() == 5) && eventHandler != null) {
        BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
        Message message = eventHandler.obtainMessage();
        message.arg1 = 5;
        message.obj = null;
        message.sendToTarget();
      }
      mainLock.unlock();
    }
  }

  public static final int STATE_CONNECTED2 = 2;

  public static final int ERROR_ACK_TIMEOUT = -11;//ACK帧超时


  /**
   * These are static, so all instances share them. -1 means no frame has been numbered yet.
   */
  private static short sendFrameNumber = -1; //发送帧号，-1为初始值
  private static short receiveFrameNumber = -1; //接收帧号，-1为初始值
  private static short ackFrameNumber = -1; //ACK帧号，-1为初始值


  private ConditionVariable enableCondition = null;

  /**
   * setDeviceState and getDeviceState write and read this static value with no locking.
   */
  private static int activeTasks = 0;

  private boolean connectSucceeded = false;//connect时连接是否成功

  /**
   * Both fields are static, so one listener serves every instance. It is called on a fresh thread
   * for each key.
   */
  public static StatusListener passkeyCallback = null;
  public static int passkey = 0;

  // BluetoothAdapter access
  private BluetoothAdapter defaultAdapter = null;
  private AdapterHandler adapterHandler = new AdapterHandler(Looper.getMainLooper());
  private Object adapterLock = new Object();

  @SuppressLint("DefaultLocale")
  private BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
    @SuppressLint("DefaultLocale")
    @Override
    public void onReceive(Context context, Intent intent) {

      BluetoothLogger.error("BluetoothCommManager","receive PairingRequest Broadcast:"+intent.getAction());

      BluetoothDevice device =
          intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      int pairType;

      if(device==null){
        BluetoothLogger.warn("BluetoothCommManager", "device is null");
        return;
      }
      BluetoothLogger.error("BluetoothCommManager", "BluetoothDevice=" + device);
      BluetoothLogger.error("BluetoothCommManager", "btDeviceCmp=" + connectedDevice);
      // The receiver acts only while a connect target is set and only for broadcasts about that
      // exact device. This check runs before the action is examined, so it applies to both pairing
      // requests and bond-state changes.
      if(BluetoothCommManager.connectedDevice==null)
      {
        BluetoothLogger.error("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
        return;
      }else if(!connectedDevice.equals(device)){
        BluetoothLogger.error("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
        return;
      }else{
        BluetoothLogger.warn("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
      }

      if (intent.getAction().equals(
          "android.bluetooth.device.action.PAIRING_REQUEST")) {

        BluetoothLogger.warn("BluetoothCommManager", "PairingRequest");
        // Once any pairing request arrives, a later BOND_NONE releases pairCondition instead of
        // calling createBond again.
        pairing = true;

        pairType =
            intent.getIntExtra(
                "android.bluetooth.device.extra.PAIRING_VARIANT",
                Integer.MIN_VALUE);
        BluetoothLogger.warn("BluetoothCommManager", "Pair type=" + pairType);

        // Types 2 and 4 carry a numeric key. EXTRA_PASSKEY is read first and PAIRING_KEY is the
        // fallback. Integer.MIN_VALUE marks "absent", and in that case the callback is not
        // invoked.
        if(pairType==2||pairType==4)
        {
          int passkey =
              intent.getIntExtra(
                  "android.bluetooth.device.extra.PASSKEY",
                  Integer.MIN_VALUE);
          if(passkey==Integer.MIN_VALUE){
            BluetoothLogger.warn("BluetoothCommManager", "android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
            passkey =
                intent.getIntExtra(
                    "android.bluetooth.device.extra.PAIRING_KEY",
                    Integer.MIN_VALUE);
            if(passkey==Integer.MIN_VALUE){
              BluetoothLogger.warn("BluetoothCommManager", "android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
            }
            else{
              // The key is zero-padded to six digits for the log only, e.g. 1234 logs as "001234".
              // The callback still receives the int.
              String strPasskey = String.format("%06d", passkey);
              BluetoothLogger.warn("BluetoothCommManager", "strPasskey="+strPasskey);
              if(passkeyCallback!=null) {
                BluetoothCommManager.passkey=passkey;
                // The callback runs on its own thread so onReceive is not held up by listener
                // code. The key is stored in the static field before start(), and the thread reads
                // it from there.
                new Thread(){
                  public void run(){
                    passkeyCallback.onStateChanged(BluetoothCommManager.passkey);
                  }
                }.start();
              }else{
                BluetoothLogger.warn("BluetoothCommManager", "passkeyCb=null");
              }
            }
          }
          else{
            String strPasskey = String.format("%06d", passkey);
            BluetoothLogger.warn("BluetoothCommManager", "strPasskey="+strPasskey);
            if(passkeyCallback!=null) {
              BluetoothCommManager.passkey=passkey;
              new Thread(){
                public void run(){
                  passkeyCallback.onStateChanged(BluetoothCommManager.passkey);
                }
              }.start();
            }else{
              BluetoothLogger.warn("BluetoothCommManager", "passkeyCb=null");
            }
          }
        }

        // Every reflective reply below and the name substring share one catch. Any failure is
        // logged, and the pairing flag set above stays true.
        try {
          // connected3 answers the request with the user-set pinCode. Otherwise bonding answers
          // with the name-derived PIN, and with neither flag set the request is left unanswered.
          // Types 2 and 3 are confirmed without any key, and type 4 gets no reply.
          if(connected3==true)
          {
            String needSetpin = pinCode;
            BluetoothLogger.warn("BluetoothCommManager", "needSetpin=true--user ready setpin");
            if(pairType==0){
              boolean success =
                  BluetoothReflector.setPinCode(device.getClass(), device, needSetpin);
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setPin fail");
              }
            }
            else if(pairType==1){
              boolean success =
                  BluetoothReflector.setPasskey(device.getClass(), device, needSetpin);
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setPasskey fail");
              }
            }
            else if(pairType==2){
              boolean success =
                  BluetoothReflector.confirmPairing(device.getClass(), device, true);//一键配对
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setPairingConfirmation fail");
              }
            }
            else if(pairType==3){
              boolean success =
                  BluetoothReflector.confirmPairing(device.getClass(), device, true);//一键配对
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setPairingConfirmation fail");
              }
            }
            else if(pairType==4){
              // 该类型无需回应
            }
            else if(pairType==5){
              //需要setRemoteOutOfBandData
              boolean success =
                  BluetoothReflector.setOutOfBandData(device.getClass(), device, needSetpin);
              if(!success){
                BluetoothLogger.error("BluetoothCommManager", "setRemoteOutOfBandData fail");
              }
            }
            else{
              BluetoothLogger.error("BluetoothCommManager", "Incorrect pairing type received");
            }
          }else{
            if(bonding==true)
            {
              // The PIN is the last four characters of the device name, e.g. "POS1234" gives
              // "1234". A name shorter than four characters, or a null name, throws here, and the
              // catch below turns that into the single "PAIRING failed" log.
              String needSetpin=device.getName().substring(device.getName().length()-4);
              BluetoothLogger.warn("BluetoothCommManager", "defaultNeedSetpin=true--ready setpin");
              if(pairType==0){
                boolean success =
                    BluetoothReflector.setPinCode(device.getClass(), device, needSetpin);
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setPin fail");
                }
              }
              else if(pairType==1){
                boolean success =
                    BluetoothReflector.setPasskey(device.getClass(), device, needSetpin);
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setPasskey fail");
                }
              }
              else if(pairType==2){
                boolean success =
                    BluetoothReflector.confirmPairing(device.getClass(), device, true);//一键配对
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setPairingConfirmation fail");
                }
              }
              else if(pairType==3){
                boolean success =
                    BluetoothReflector.confirmPairing(device.getClass(), device, true);
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setPairingConfirmation fail");
                }
              }
              else if(pairType==4){
                // 该类型无需回应
              }
              else if(pairType==5){
                //需要setRemoteOutOfBandData
                boolean success =
                    BluetoothReflector.setOutOfBandData(device.getClass(), device, needSetpin);
                if(!success){
                  BluetoothLogger.error("BluetoothCommManager", "setRemoteOutOfBandData fail");
                }
              }
              else{
                BluetoothLogger.error("BluetoothCommManager", "Incorrect pairing type received");
              }
            }
            else{
              BluetoothLogger.warn("BluetoothCommManager", "defaultNeedSetpin=false--not setpin");
            }
          }

        } catch (Exception e) {
          BluetoothLogger.warn("BluetoothCommManager", "PAIRING failed");
          e.printStackTrace();
        }

      } else if (intent.getAction().equals(
          "android.bluetooth.device.action.BOND_STATE_CHANGED")) {
        BluetoothLogger.warn("BluetoothCommManager", "ACTION_BOND_STATE_CHANGED--device.getBondState()="
            + device.getBondState());

        switch (device.getBondState()) {
          case BluetoothDevice.BOND_BONDING:
            BluetoothLogger.warn("BluetoothCommManager", "BOND_BONDING--is bonding......");
            // retryCount2 records the latest bond state reported by the broadcast, not a count.
            retryCount2=BluetoothDevice.BOND_BONDING;
            break;
          case BluetoothDevice.BOND_BONDED:
            BluetoothLogger.warn("BluetoothCommManager", "BOND_BONDED--finish bonding");
            retryCount2=BluetoothDevice.BOND_BONDED;
            // pairCondition is not created in the constructor, so every open() here is guarded
            // against null.
            if (pairCondition != null) {
              pairCondition.open();// 开启配对信号
              BluetoothLogger.warn("BluetoothCommManager", "BOND_BONDED--mSetupBondCondition.open");
            }
            break;
          case BluetoothDevice.BOND_NONE:
            BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded");
            retryCount2=BluetoothDevice.BOND_NONE;
            // On BOND_NONE, pairCondition is released at once if a break was requested. Otherwise
            // the handler waits one second, then retries createBond while no pairing request has
            // been seen. It allows six retries (createBondCount 0 to 5) and then releases the
            // waiter. The sleep blocks onReceive for that second.
            if(breakRequested==true)
            {
              //是否取消连接
              BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess="+breakRequested);
              if (pairCondition != null) {
                pairCondition.open();// 开启配对信号
                BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
              }
            }
            else{
              BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess="+breakRequested);

              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }

              BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--pairing="+
                  pairing);
              if(!pairing){
                BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--creatBondCount="+
                    createBondCount);
                if(createBondCount<6){
                  try {
                    BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--createBond again...");
                    createBondCount++;
                    boolean success =
                        BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice);
                    if (!success) {
                      BluetoothLogger.error("BluetoothCommManager",
                          "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLogger.error("BluetoothCommManager", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                  }}
                else{
                  if (pairCondition != null) {
                    pairCondition.open();// 开启配对信号
                    BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                  }
                }
              }
              else
              {
                BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--no bonded--pairing, no createBond again");
                if (pairCondition != null) {
                  pairCondition.open();// 开启配对信号
                  BluetoothLogger.warn("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                }
              }
            }
            break;
        }
      }
    }
  };

  private BluetoothCommManager(Context context){
    // The constructor is private. Instances come only from getInstance2, which keeps one per
    // process.
    Log.w("BluetoothCommManager", "BluetoothManager version=" + VERSION);
    appContext = context;
    mainLock = new ReentrantLock();
    enableCondition = new ConditionVariable();
    connectCondition = new ConditionVariable(); // 创建连接锁
    disconnectCondition = new ConditionVariable();// 断开连接标志
    cancelCondition = new ConditionVariable(); // 创建等待取消完成锁
    connectSucceeded = false;
    connected = false;
    connecting = false;
    frameState = FrameField.STX;
    receiveBuffer.clear();
    sendBuffer.clear();
    frameLrc = 0x00;

    // The parameters are loaded once per instance. A later getInstance2 call with a new context
    // does not reload them.
    commParam = new ParamLoader<BluetoothCommParam>("bluetooth")
        .load("com/landicorp/liu/comm/api/BluetoothCommParams.xml");

    BluetoothLogger.warn("BluetoothCommManager", "phone model=" + Build.MODEL
            + ",rfCommMethod=" + commParam.XCP_getRfCommMethod() + ",SleepTime="
            + commParam.XCP_getSleepTime() + ",needPair=" + commParam.XCP_getNeedPair());

    closeSignal = new ConditionVariable();
    try {
      // The seed is fixed, so every construction in every process draws the same first value.
      // nextInt() % 256 lies in -255..255 and the byte cast wraps it, e.g. 200 becomes -56. The
      // short cast then sign-extends it.
      Random rand = new Random(256);
      byte framNum = (byte) (rand.nextInt() % 256);
      BluetoothLogger.warn("BluetoothCommManager", "creator fun--framNum =" + framNum);
      FrameUtil.initialize(2048,
          (short) framNum, (short) 0, (byte) (1));
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    } else {
      // 在主线程获取BluetoothAdapter，等待其完成
      synchronized (adapterLock) {
        adapterHandler.obtainMessage(1).sendToTarget();
        try {
          adapterLock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }
  /**
   * 修改context
   * 
   * @param context
   */
  private void updateContext(Context context) {
    appContext = context;
  }

  private Context getContext() {
    return appContext;
  }

  /**
   * 获取版本
   * 
   */
  public static String getVersion() {
    return VERSION;
  }

  /**
   * 获取BluetoothManager实例
   * 
   */
  public synchronized static BluetoothCommManager getInstance2(Context context) {
    BluetoothLogger.warn("BluetoothCommManager", "getInstance(Context ctx) begin!" + "Context="
        + context);
    Log.w("BluetoothCommManager", "BluetoothManager version=" + VERSION);
    // The method is synchronized on the class, so two first calls cannot build two instances.
    if (instance == null) {
      BluetoothLogger.warn("BluetoothCommManager",
          "mBtCommManager == null, creat a new mBtCommManager!");
      instance = new BluetoothCommManager(context);
    } else if (context != instance.getContext()) // 如果不是同一个Context，则修改Context
    {
      BluetoothLogger.warn("BluetoothCommManager", "context is not equal last, refresh it!");
      BluetoothLogger.warn("BluetoothCommManager", "getInstance()--ConnectStateReceiverRegistered="
          + connectReceiverRegistered);
      // aclDisconnectReceiver must be unregistered from the context it was registered on. It is
      // therefore removed before appContext is replaced, and the flag is cleared only when that
      // succeeds.
      if (connectReceiverRegistered && aclDisconnectReceiver != null) {
        BluetoothLogger.warn("BluetoothCommManager", "unregister bluetoothConnectStateRequest Receiver");
        try {
          appContext.unregisterReceiver(aclDisconnectReceiver);
          connectReceiverRegistered = false;
        } catch (IllegalArgumentException e) {
          BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--1--");
        } catch (Exception ecp) {
          BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--1--");
        }
      }
      // Only the context is swapped here. The existing instance keeps its locks, frame state and
      // loaded parameters.
      instance.updateContext(context);
    }
    return instance;
  }

  /**
   * 获取BluetoothManager实例
   * 
   */
  public static BluetoothCommManager peekInstance() {
    BluetoothLogger.warn("BluetoothCommManager", "getInstance() begin!");
    Log.w("BluetoothCommManager", "BluetoothManager version=" + VERSION);
    if (instance == null) {
      return null;
    }else{
      return instance;
    }
  }

  public static short getSendFrameNumber() {
    return sendFrameNumber;
  }

  public static short getReceiveFrameNumber() {
    return receiveFrameNumber;
  }

  public static short getAckFrameNumber() {
    return ackFrameNumber;
  }

  public static void setDeviceState(int device_status) {
    activeTasks = device_status;
  }

  public static int getDeviceState() {
    return activeTasks;
  }

  public static final int DEVICE_STATUS_0 = 0;
  public static final int DEVICE_STATUS_1 = 1;
  public static final int DEVICE_STATUS_2 = 2;
  public static final int DEVICE_STATUS_3 = 3;
  public static final int DEVICE_STATUS_4 = 4;
  public static final int DEVICE_STATUS_5 = 5;
  public static final int DEVICE_STATUS_6 = 6;
  public static final int DEVICE_STATUS_7 = 7;


  public static final int CHANNEL_COUNT = 8;
  public static final int DEVICE_STATUS_9 = 9;

  public static final int CMD_DOWNLOAD_START = 50;
  public static final int CMD_DOWNLOAD_DATA = 51;

  public static final int ERROR_INVALID_ADDRESS = -1;
  public final static int ERROR_CODE_MINUS_2 = -2;
  public final static int ERROR_CODE_MINUS_3 = -3;
  public final static int ERROR_CODE_MINUS_4 = -4;
  public final static int ERROR_CODE_MINUS_5 = -5;
  public final static int ERROR_CODE_MINUS_6 = -6;
  public final static int ERROR_CODE_MINUS_7 = -7;
  public final static int ERROR_CODE_MINUS_8 = -8;
  public final static int ERROR_CODE_MINUS_9 = -9;
  public final static int ERROR_CODE_MINUS_10 = -10;
  public final static int ERROR_CODE_MINUS_11 = -11;
  public final static int ERROR_CODE_MINUS_12 = -12;
  public final static int ERROR_CODE_MINUS_13 = -13;
  public final static int ERROR_CODE_MINUS_14 = -14;
  public final static int ERROR_CODE_MINUS_15 = -15;
  public final static int ERROR_CODE_MINUS_16 = -16;
  public final static int ERROR_CODE_MINUS_17 = -17;
  public final static int ERROR_CODE_MINUS_18 = -18;
  public static final int ERROR_CODE_MINUS_100 = -100;


  private final int LARGE_BUFFER_SIZE = 4096;
  private final int SMALL_BUFFER_SIZE = 1024;
  private final int DOWNLOAD_MODE_0 = 0;
  private final int DOWNLOAD_MODE_1 = 1;
  private int downloadMode = DOWNLOAD_MODE_0;
  private List<Byte> downloadBuffer = new ArrayList<>();
  private ConditionVariable downloadCondition = null;
  private byte[] receiveBuffer2 = new byte[512];
  private int downloadOffset = 0;

  private boolean downloading = false;
  private boolean downloadAborted = false;
  private DownloadCallback downloadCallback = null;
  private DownloadCallback pendingCallback = null;
  private int totalFrameCount = 0;
  private int downloadTotal = 0;
  private boolean downloadStarted = false;
  private int currentFrame = 0;
  private int downloadReceived = 0;

  private boolean downloadCancelled = false;
  private boolean clearDeviceBuffer = false;
  private byte[] endFrame = new byte[]{0x60, 0x55, 0x55, 0x55, 0x55};
  private DownloadState downloadState = DownloadState.DOWNLOAD_START;
  private short downloadFrameNumber = 0;
  private int downloadTimeoutCount = 0;

  private CalibrateParamCallback calibrateCallback = null;
  private String calibrateData = null;
  private double calibrateProgress = 0.0;
  private double calibrateTotal = 0.0;
  private BluetoothCommParam currentCommParam = null;
  private boolean calibrateFlag = false;
  private boolean calibrateDone = false;

  private enum DownloadState {
    DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
  }

  private static int[] crcTable;
  private static int[] crcTableReverse;

}
