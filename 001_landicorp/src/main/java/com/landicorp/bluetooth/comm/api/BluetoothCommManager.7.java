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

/**
 * Bluetooth link manager: pairs if needed, runs a setup thread, then starts the control and unpack
 * threads.
 */
@SuppressLint({"DefaultLocale"})
public class BluetoothCommManager
  extends CommunicationManagerBase
{
  private BluetoothAdapter adapter;
  private static Context appContext;
  private Lock mainLock = null;
  private Lock stateLock = null;
  // True only after a successful openDevice; while set, openDevice returns 0 at once.
  private boolean connected = false;
  private boolean connecting = false;
  private boolean setupSucceeded = false;
  private ConditionVariable connectCondition = null;
  private ConditionVariable pairCondition = null;
  private CommunicationCallBack callback = null;
  private HandlerThread broadcastThread = null;
  private Handler broadcastHandler = null;
  private HandlerThread connectBroadcastThread = null;
  private Handler connectBroadcastHandler = null;
  // Static, like the receiver it tracks, so it is shared by all instances.
  private static boolean connectReceiverRegistered = false;
  private static boolean bondCompleted = false;
  private boolean setupFailed = false;
  private boolean bondedLastTime = false;
  private boolean lrcError = false;
  private boolean masterSlaveMode = false;
  private boolean cancelRequested = false;
  // 0 makes openDevice skip bonding and go straight to setup; -1 is the initial value.
  private short needPair = -1;
  // Reset to -1 on each open; set to 0 when setup proceeds without a confirmed bond.
  private short pairResult = -1;
  private SetupConnectionThread setupThread;
  private CtrlThread ctrlThread = null;
  private UnpackDataThread unpackThread = null;
  private ConditionVariable disconnectCondition = null;
  private int retryCount = 0;
  private String macAddress = null;
  private boolean autoConnect = false;
  private int connectAttempts = 0;
  private boolean receiverReady = false;
  private static boolean closeRequested = false;
  private int commMode = -1;
  private boolean bondComplete = false;
  private BluetoothDevice remoteDevice = null;
  private static BluetoothDevice connectedDevice = null;
  private int createBondCount = 0;
  private int retryCount2 = 0;
  private boolean scanTimedOut = false;
  private Timer scanTimeoutTimer = null;
  private FrameField frameState = FrameField.STX;
  private ArrayList<Byte> receiveBuffer = new ArrayList();
  private ArrayList<Byte> sendBuffer = new ArrayList();
  private CommPacket frameParser = null;
  private byte frameLrc = 0;
  private Object bufferLock = new Object();
  private boolean breakRequested = false;
  private boolean pairing = false;
  public static final int STATE_CONNECTED2 = 2;
  public static final int ERROR_ABORTED = -4;
  private static boolean broadcastStopped = false;
  private int lastStatus = -1;
  private boolean connectSucceeded = false;
  private ConditionVariable enableCondition = null;
  private BluetoothAdapter defaultAdapter = null;
  public static final int ERROR_FAIL = -1;

  private enum ProcessState
  {
    NOTSTART,
    START,
    FINISHED
  }

  private enum DownloadState
  {
    DOWNLOAD_START,
    DOWNLOAD_END,
    DOWNLOAD_SEND_OK,
    DOWNLOAD_RECEIVE,
    DOWNLOAD_TIMEOUT,
    DOWNLOAD_ERROR
  }

  // Receive parser states in declaration order; frame number and length each take a high and a low
  // byte. openDevice resets the parser to STX.
  private enum FrameField
  {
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

  public interface StatusListener
  {
    void onStatus(int status);
  }
  
  // Opens a link to the device at the given Bluetooth address: enables the adapter if needed,
  // bonds when not yet bonded, then waits for the setup thread. Returns 0 when connected or
  // already connected, -1 for an invalid address, -3 when the connect wait ran past 59 s and -2
  // for any other failure. mainLock, defaultAdapter, connectCondition, enableCondition,
  // disconnectCondition and appContext must already be set.
  @Override
  public synchronized int openDevice(String identifiers, CommunicationCallBack callback)
  {
    // Every return below unlocks mainLock first; a new exit path that skips the unlock leaves the
    // lock held.
    this.mainLock.lock();
    if (this.connected)
    {
      this.mainLock.unlock();
      return 0;
    }
    BluetoothLogger.debug("BluetoothCommManager", "openDevice(identifiers,cb)");
    BluetoothLogger.debug("BluetoothCommManager", "mac=" + identifiers);
    BluetoothLogger.debug("BluetoothCommManager", "commMode = MODE_DUPLEX");
    this.masterSlaveMode = true;
    CommunicationManagerBase.stopSearchDevices();

    this.macAddress = identifiers;
    this.callback = callback;
    this.autoConnect = false;
    this.retryCount = 0;
    this.connectAttempts = 0;
    this.commMode = 1;
    
    // Per-attempt state is reset so flags from an earlier attempt do not carry into this one.
    this.lastStatus = -1;    
    this.bondComplete = false;
    this.pairCondition = new ConditionVariable();
    this.createBondCount = 0;
    this.breakRequested = false;
    bondCompleted = false;
    this.pairing = false;
    this.stateLock = new ReentrantLock();
    closeRequested = false;
    this.setupFailed = false;
    this.lrcError = false;
    this.cancelRequested = false;
    this.retryCount2 = 0;
    this.pairResult = -1;
    this.scanTimedOut = false;
    // Cancelling the old timer keeps its pending tasks from running during this attempt.
    if (this.scanTimeoutTimer != null)
    {
      BluetoothLogger.debug("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
      this.scanTimeoutTimer.cancel();
      this.scanTimeoutTimer = null;
    }
    // Parser state and both buffers are reset together under bufferLock; the parser restarts at
    // STX with LRC 0.
    synchronized (this.bufferLock)
    {
      this.frameState = FrameField.STX;
      this.receiveBuffer.clear();
      this.sendBuffer.clear();
      this.frameParser = new CommPacket();
      this.frameLrc = 0;
    }
    // An invalid address returns -1 before any receiver or thread is created.
    if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
    {
      BluetoothLogger.error("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
      this.mainLock.unlock();
      return -1;
    }
    this.adapter = this.defaultAdapter;
    BluetoothDevice bdt = this.adapter.getRemoteDevice(identifiers);
    this.remoteDevice = bdt;
    connectedDevice = bdt;
    // Bluetooth is off: enable it and wait for the state change on a dedicated HandlerThread.
    if (!this.adapter.isEnabled())
    {
      BluetoothLogger.error("BluetoothCommManager", "Bluetooth is not open,opening now!");

      HandlerThread stateReceiverThread = new HandlerThread("BluetoothOPThread");
      stateReceiverThread.start();
      Handler hd = new Handler(stateReceiverThread.getLooper());
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException e3)
      {
        e3.printStackTrace();
      }
      try
      {
        // The state receiver is registered before enable() so the STATE_CHANGED broadcast it
        // causes cannot arrive unheard.
        appContext.registerReceiver(this.stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, hd);
      }
      catch (IllegalStateException e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--1-2-");
        stateReceiverThread.quit();
        this.mainLock.unlock();
        return -2;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "registerReceiver-unknow Exception catched--6--");
        stateReceiverThread.quit();
        this.mainLock.unlock();
        return -2;
      }
      // enable() returning false means the request was refused; the receiver is removed and -2
      // returned.
      if (this.adapter.enable())
      {
        // Waits at most 10 s; close() resets the condition so a later block waits again instead of
        // passing straight through.
        this.enableCondition.block(10000L);
        this.enableCondition.close();
        try
        {
          appContext.unregisterReceiver(this.stateReceiver);
        }
        catch (IllegalArgumentException iae)
        {
          BluetoothLogger.debug("BluetoothCommManager", "IllegalArgumentException");
        }
        catch (Exception e)
        {
          BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--18--");
        }
        stateReceiverThread.quit();
        // Continues only when connectSucceeded is true after the wait; otherwise -2.
        if (!this.connectSucceeded)
        {
          this.mainLock.unlock();
          return -2;
        }
      }
      else
      {
        BluetoothLogger.error("BluetoothCommManager", "Bluetooth is opening failed !");
        try
        {
          appContext.unregisterReceiver(this.stateReceiver);
        }
        catch (IllegalArgumentException iae)
        {
          BluetoothLogger.debug("BluetoothCommManager", "IllegalArgumentException");
        }
        catch (Exception e)
        {
          BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--17--");
        }
        stateReceiverThread.quit();
        this.mainLock.unlock();
        return -2;
      }
    }
    // Discovery is cancelled because an active scan slows down connecting.
    if (this.adapter.isDiscovering())
    {
      BluetoothLogger.error("BluetoothCommManager", "is discovering, cancelDisCovery");
      this.adapter.cancelDiscovery();
    }
    this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
    this.broadcastThread.start();
    this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

    IntentFilter bluetoothPairingRequest = new IntentFilter();
    bluetoothPairingRequest.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    bluetoothPairingRequest.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
    // 2147483647 is Integer.MAX_VALUE, the highest priority, so this receiver gets ordered pairing
    // broadcasts before lower-priority ones.
    bluetoothPairingRequest.setPriority(2147483647);
    try
    {
      appContext.registerReceiver(this.pairingReceiver, bluetoothPairingRequest, null, this.broadcastHandler);
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
      BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--2-2-");
      this.broadcastThread.quit();
      this.mainLock.unlock();
      return -2;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      BluetoothLogger.error("BluetoothCommManager", "registerReceiver-unknow Exception catched--7--");
      this.broadcastThread.quit();
      this.mainLock.unlock();
      return -2;
    }
    this.receiverReady = false;
    
     BluetoothLogger.debug("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
    // The ACL_DISCONNECTED receiver and its flag are static, so one registration serves all
    // instances. The unregister clears any stale registration first; IllegalArgumentException
    // there just means nothing was registered.
    if (!connectReceiverRegistered)
    {
      try
      {
        appContext.unregisterReceiver(aclDisconnectReceiver);
        connectReceiverRegistered = false;
      }
      catch (IllegalArgumentException iae)
      {
        BluetoothLogger.debug("BluetoothCommManager", "Receiver not registered--8--");
      }
      catch (Exception e)
      {
        BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--19--");
      }
      this.connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
      this.connectBroadcastThread.start();
      this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());

      IntentFilter deviceConnectStateAbnormal = new IntentFilter();
      deviceConnectStateAbnormal.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
      deviceConnectStateAbnormal.setPriority(2147483647);
      try
      {
        appContext.registerReceiver(aclDisconnectReceiver, deviceConnectStateAbnormal, null, this.connectBroadcastHandler);
      }
      catch (IllegalStateException e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "IllegalStateException--3-2-");
        // Undoes the pairing receiver and both threads started so far before returning -2.
        this.broadcastThread.quit();
        try
        {
          appContext.unregisterReceiver(this.pairingReceiver);
        }
        catch (IllegalArgumentException iae)
        {
          BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
        }
        catch (Exception e3)
        {
          BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--20--");
        }
        this.connectBroadcastThread.quit();
        this.mainLock.unlock();
        return -2;
      }
      catch (Exception e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "registerReceiver-unknow Exception catched--8--");
        this.broadcastThread.quit();
        try
        {
          appContext.unregisterReceiver(this.pairingReceiver);
        }
        catch (IllegalArgumentException iae)
        {
          BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
        }
        catch (Exception e3)
        {
          BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--20--");
        }
        this.connectBroadcastThread.quit();
        this.mainLock.unlock();
        return -2;
      }
      connectReceiverRegistered = true;
    }
    this.setupSucceeded = false;
    this.setupThread = new SetupConnectionThread(bdt);
    BluetoothLogger.debug("BluetoothCommManager", "opendevice()--cancelDiscovery");
    this.adapter.cancelDiscovery();
    BluetoothLogger.debug("BluetoothCommManager", "phone model=" + Build.MODEL);
    // needPair 0 skips bonding entirely.
    if (this.needPair == 0)
    {
      BluetoothLogger.debug("BluetoothCommManager", "par file indicate this phone can not pair here.");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      setCurrentStep(1);
    }
    else if (bdt.getBondState() == BluetoothDevice.BOND_NONE)
    {
      this.bondedLastTime = false;
      try
      {
        boolean bondStarted = BluetoothReflector.createBond(((Object) bdt).getClass(), bdt);
        if (!bondStarted)
        {
          BluetoothLogger.error("BluetoothCommManager", "ClsUtils.createBond fail.");
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          setCurrentStep(1);
        }
        else
        {
          BluetoothLogger.debug("BluetoothCommManager", "opendevice()--wait pair");
          // Waits up to 40 s for the bond; pairCondition is dropped afterwards and recreated on
          // the next open.
          boolean ret = this.pairCondition.block(40000L);
          this.pairCondition.close();
          this.pairCondition = null;
          if (bdt.getBondState() == BluetoothDevice.BOND_BONDED)
          {
            this.setupThread.setDaemon(true);
            this.setupThread.start();
            setCurrentStep(1);
          }
          else
          {
            BluetoothLogger.info("BluetoothCommManager", "pairing=" + this.pairing + ",block ret=" + ret + ",creabBondCount=" + this.createBondCount);
            // Not bonded, not pairing and the wait timed out: setup is tried anyway with
            // pairResult 0.
            if ((!this.pairing) && (!ret))
            {
              this.pairResult = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              setCurrentStep(1);
            }
            else
            {
              // Reached when still pairing or when the wait was opened. Pairing in progress, or
              // fewer than 6 createBond calls, abandons the attempt with -2; 6 or more falls
              // through and tries setup with pairResult 0.
              if ((this.pairing) || (this.createBondCount < 6))
              {
                this.broadcastThread.quit();
                try
                {
                  appContext.unregisterReceiver(this.pairingReceiver);
                }
                catch (IllegalArgumentException iae)
                {
                  BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                }
                catch (Exception e)
                {
                  BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--21--");
                }
                if (this.connectBroadcastThread != null)
                {
                  this.connectBroadcastThread.quit();
                  this.connectBroadcastThread = null;
                }
                else
                {
                  BluetoothLogger.debug("BluetoothCommManager", "broadcastThreadConnect=null");
                }
                try
                {
                  appContext.unregisterReceiver(aclDisconnectReceiver);
                  connectReceiverRegistered = false;
                }
                catch (IllegalArgumentException iae)
                {
                  BluetoothLogger.debug("BluetoothCommManager", "Receiver not registered--133--");
                }
                catch (Exception e)
                {
                  BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--22--");
                }
                setCurrentStep(0);
                if (this.setupThread != null)
                {
                  // The setup thread is cancelled before it is interrupted, and only then dropped.
                  this.setupThread.cancel4();
                  SetupConnectionThread thread_temp = this.setupThread;
                  try
                  {
                    thread_temp.interrupt();
                  }
                  catch (Exception e)
                  {
                    BluetoothLogger.debug("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
                  }
                  this.setupThread = null;
                }
                try
                {
                  Thread.sleep(100L);
                }
                catch (InterruptedException e2)
                {
                  e2.printStackTrace();
                }
                BluetoothLogger.error("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                this.mainLock.unlock();
                return -2;
              }
              this.pairResult = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              setCurrentStep(1);
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        BluetoothLogger.error("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
        if (this.setupThread != null)
        {
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          setCurrentStep(1);
        }
        else
        {
          BluetoothLogger.error("BluetoothCommManager", "mSetupConnectionThread=null--2--");
          this.broadcastThread.quit();
          try
          {
            appContext.unregisterReceiver(this.pairingReceiver);
          }
          catch (IllegalArgumentException iae)
          {
            BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
          }
          catch (Exception e4)
          {
            BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--21--");
          }
          if (this.connectBroadcastThread != null)
          {
            this.connectBroadcastThread.quit();
            this.connectBroadcastThread = null;
          }
          else
          {
            BluetoothLogger.debug("BluetoothCommManager", "broadcastThreadConnect=null");
          }
          try
          {
            appContext.unregisterReceiver(aclDisconnectReceiver);
            connectReceiverRegistered = false;
          }
          catch (IllegalArgumentException iae)
          {
            BluetoothLogger.debug("BluetoothCommManager", "Receiver not registered--133--");
          }
          catch (Exception e4)
          {
            BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--22--");
          }
          setCurrentStep(0);
          if (this.setupThread != null)
          {
            this.setupThread.cancel4();
            SetupConnectionThread thread_temp = this.setupThread;
            try
            {
              thread_temp.interrupt();
            }
            catch (Exception e4)
            {
              BluetoothLogger.debug("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e4);
            }
            this.setupThread = null;
          }
          try
          {
            Thread.sleep(100L);
          }
          catch (InterruptedException e3)
          {
            e3.printStackTrace();
          }
          BluetoothLogger.error("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
          this.mainLock.unlock();
          return -2;
        }
      }
    }
    else
    {
      // Already bonded: connect directly without pairing.
      this.bondedLastTime = true;
      BluetoothLogger.debug("BluetoothCommManager", "bonded last time, connect directly");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      setCurrentStep(1);
    }
    // b1 and b2 time the connect wait. The wait is capped at 60000 ms, so an elapsed 60002 ms
    // exceeds 59000 and returns -3, while a failure after 5000 ms returns -2.
    long b1 = System.currentTimeMillis();
    // The result depends on setupSucceeded, not on whether this wait timed out.
    this.connectCondition.block(60000L);
    this.connectCondition.close();
    long b2 = System.currentTimeMillis();
    broadcastStopped = false;
    // The pairing receiver and its thread are dropped in both outcomes; the ACL receiver stays
    // registered only on success.
    this.broadcastThread.quit();
    try
    {
      appContext.unregisterReceiver(this.pairingReceiver);
    }
    catch (IllegalArgumentException iae)
    {
      BluetoothLogger.error("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
    }
    catch (Exception e)
    {
      BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--23--");
    }
    if (this.setupSucceeded)
    {
      // A break request made during setup wins even after setup succeeded.
      if (this.breakRequested)
      {
        BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
        closeInner();
        this.mainLock.unlock();
        return -2;
      }
      BluetoothLogger.error("BluetoothCommManager", "creat CtrlThread");
      this.ctrlThread = new CtrlThread();
      this.ctrlThread.start();
      
        BluetoothLogger.error("BluetoothCommManager", "creat UnpackDataThread");
        this.unpackThread = new UnpackDataThread();
        this.unpackThread.start();

      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      // connected is set only after both worker threads are started, so a repeat openDevice sees
      // it only once they run.
      this.connected = true;
      this.connecting = false;
      // Steps as used here: 1 while connecting, 2 connected, 0 after failure.
      setCurrentStep(2);
      this.setupThread = null;
      BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth success");
      this.mainLock.unlock();
      return 0;
    }else{
    BluetoothLogger.error("BluetoothCommManager", "mSetupConnectionSuccess=" + this.setupSucceeded);
    if (this.connectBroadcastThread != null)
    {
      this.connectBroadcastThread.quit();
      this.connectBroadcastThread = null;
    }
    else
    {
      BluetoothLogger.debug("BluetoothCommManager", "broadcastThreadConnect=null");
    }
    try
    {
      appContext.unregisterReceiver(aclDisconnectReceiver);
      connectReceiverRegistered = false;
    }
    catch (IllegalArgumentException iae)
    {
      BluetoothLogger.debug("BluetoothCommManager", "Receiver not registered--133--");
    }
    catch (Exception e)
    {
      BluetoothLogger.debug("BluetoothCommManager", "--unknown Exception catched--24--");
    }
    // setupFailed records the failed attempt before the setup thread is cancelled.
    this.setupFailed = true;
    setCurrentStep(0);
    // Waits at most 10 s on disconnectCondition before interrupting the setup thread.
    if (this.setupThread != null)
    {
      new Thread()
      {
        public void cancelSetup()
        {
          BluetoothCommManager.this.setupThread.cancel4();
          BluetoothCommManager.this.disconnectCondition.open();
        }
      }.start();
      this.disconnectCondition.block(10000L);
      this.disconnectCondition.close();
      SetupConnectionThread thread_temp = this.setupThread;
      try
      {
        thread_temp.interrupt();
      }
      catch (Exception e)
      {
        BluetoothLogger.debug("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
      }
      this.setupThread = null;
    }
    try
    {
      Thread.sleep(100L);
    }
    catch (InterruptedException e3)
    {
      e3.printStackTrace();
    }
    BluetoothLogger.error("BluetoothCommManager", "connecting bluetooth failed");
    this.mainLock.unlock();
    // mainLock is already released here; only the return code depends on the elapsed time.
    if (b2 - b1 > 59000L) {
      return -3;
    }
    return -2;
  }
  }
}
