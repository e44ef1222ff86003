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
public class BluetoothCommManager extends CommunicationManagerBase{
	private Lock mainLock = null;
	private Lock stateLock = null;
	private BluetoothAdapter adapter;
	private SetupConnectionThread setupThread;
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
	/**
	 * These static fields are shared by every instance in the process.
	 */
	private static boolean connectReceiverRegistered = false;
	private static Context appContext;
	private static boolean bondCompleted = false;
	private boolean setupFailed = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean masterSlaveMode = false;
	private boolean cancelRequested = false;
	private CtrlThread ctrlThread = null;
	private UnpackDataThread unpackThread = null;
	private ConditionVariable disconnectCondition = null;
	private int retryCount = 0;
	private String pinCode = "0000";
	private boolean connected3 = false;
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
	private short pairResult = -1;
	private boolean scanTimedOut = false;
	private Timer scanTimeoutTimer = null;
	private static final String TAG = "BluetoothCommManager";

	private enum ConnectState
	{
		NOTSTART,
		START,
		FINISHED
	}

	private enum DownloadState
	{
		DOWNLOAD_START,//下载开始
		DOWNLOAD_END,//下载完成
		DOWNLOAD_SEND_OK,//发送完成
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR;//下载失败
	}

	/**
	 * Parser states in frame order: STX, frame type, 16-bit frame number (high byte first), 16-bit
	 * length (high byte first), data, LRC, then ETX.
	 */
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

	private ConditionVariable enableCondition = null;

	private short needPair = -1;

	private FrameField frameState = FrameField.STX;
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private CommPacket frameParser = null;
	private byte frameLrc = 0;
	private Object bufferLock = new Object();
	private boolean breakRequested = false;
	private boolean pairing = false;

	public static final int STATE_CONNECTED2 = 2;
	public static final int ERROR_ABORTED = -4;
    
	private static boolean broadcastStopped = false;

	private int currentStep = -1;
	private boolean connectSucceeded = false;
	private ConditionVariable enableConditionPlaceholder;
	private BluetoothAdapter defaultAdapter = null;
	public static final int FAILED = -1;

	public interface StatusListener
	{
		/** 状态改变时的回调接口 <br/>
		 * @param state 改变之后的状态 */
		public void onStateChanged(int state);
	};

	/**
	 * Opens the link to the device whose MAC is given. It returns 0 on success or when already
	 * connected, -1 for an invalid address, -2 for failure, and -3 for a failure reported after
	 * waiting more than 59 s. mainLock is held for the whole call, and every return path unlocks
	 * it first.
	 */
	@Override
	public synchronized  int openDeviceWithSetpin(String identifies,String pinCode,CommunicationCallBack cb)
	{
		mainLock.lock();
		
		// A second open on a live link returns 0 without touching any state.
		if (connected)
		{
			mainLock.unlock();
			return 0;
		}
		BluetoothLogger.debug(TAG, "openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLogger.debug(TAG,  "mac="+identifies);
		BluetoothLogger.debug(TAG, "commMode = MODE_DUPLEX");
		
		masterSlaveMode = true;
		
		// Discovery and searching are stopped before connecting.
		stopSearchDevices();
		
		connected3 = true;
		this.pinCode = pinCode;
		macAddress = identifies;
		this.callback = cb;
		autoConnect = false;
		retryCount = 0;
		connectAttempts = 0;
		commMode = 1;
		currentStep = -1;
		bondComplete = false;
		pairCondition = new ConditionVariable();
		createBondCount = 0;
		breakRequested = false;
		bondCompleted = false;
		pairing = false;
		stateLock = new ReentrantLock();
		closeRequested = false;
		setupFailed = false;
		lrcError = false;
		cancelRequested = false;
		retryCount2 = 0;
		pairResult = -1;
		scanTimedOut = false;
		// A scan timeout left over from a previous search must not fire during this open.
		if(scanTimeoutTimer != null)
		{
			BluetoothLogger.debug(TAG, "cancel mScanTimeoutTimer--4");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// The frame parser restarts at STX with empty buffers and zero LRC, all under the lock
		// that guards these buffers.
		synchronized (bufferLock)
		{
			frameState = FrameField.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frameParser = new CommPacket();
			frameLrc = 0;
		}
		// The address is checked only after all per-call state is reset, so even a rejected
		// address leaves the counters and buffers cleared. This is the only path that returns -1.
		if (BluetoothAdapter.checkBluetoothAddress(identifies) == false)
		{
			BluetoothLogger.error(TAG, "bluetooth device is not legal,"+identifies);
			mainLock.unlock();
			return -1;
		}
		
		adapter = defaultAdapter;
		remoteDevice = adapter.getRemoteDevice(identifies);
		connectedDevice = remoteDevice;

		// With the adapter off, the state receiver is registered before enable() so no state
		// change is missed. The wait is capped at 10 s, and success is judged by connectSucceeded,
		// not by the wait.
		if (!adapter.isEnabled())
		{
			BluetoothLogger.error(TAG, "Bluetooth is not open,opening now!");
			HandlerThread opthandlerthread = new HandlerThread("BluetoothOPThread");
			opthandlerthread.start();
			Handler opthandler = new Handler(opthandlerthread.getLooper());
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, opthandler);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "IllegalStateException--1-3-");
				opthandlerthread.quit();
				mainLock.unlock();
				return -2;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "registerReceiver-unknow Exception catched--9--");
				opthandlerthread.quit();
				mainLock.unlock();
				return -2;
			}

			if (!adapter.enable())
			{
				BluetoothLogger.error(TAG, "Bluetooth is opening failed !");
				try
				{
					appContext.unregisterReceiver(stateReceiver);
				}
				catch (IllegalArgumentException e)
				{
					BluetoothLogger.debug(TAG, "IllegalArgumentException");
				}
				catch (Exception e)
				{
					BluetoothLogger.debug(TAG, "--unknown Exception catched--25--");
				}
				opthandlerthread.quit();
				mainLock.unlock();
				return -2;
			}

			enableCondition.block(10 * 1000);
			enableCondition.close();

			try
			{
				appContext.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException e)
			{
				BluetoothLogger.debug(TAG, "IllegalArgumentException");
			}
			catch (Exception e)
			{
				BluetoothLogger.debug(TAG, "--unknown Exception catched--26--");
			}
			opthandlerthread.quit();

			if (!connectSucceeded)
			{

				mainLock.unlock();
				return -2;
			}
		}
		// Discovery is cancelled while still discovering and again before the setup thread starts.
		if(adapter.isDiscovering())
		{
			BluetoothLogger.error(TAG, "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());		
		IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        intentfilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // Maximum priority lets this receiver see pairing requests ahead of other receivers of the
        // same broadcasts.
        intentfilter.setPriority(Integer.MAX_VALUE);
          
		try
		{
			appContext.registerReceiver(pairingReceiver, intentfilter, null, broadcastHandler);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			BluetoothLogger.error(TAG, "IllegalStateException--2-3-");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			BluetoothLogger.error(TAG, "registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}
		receiverReady = false;
		BluetoothLogger.debug(TAG, "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		// The disconnect receiver is tracked by a static flag and registered once per process. A
		// leftover registration is removed first, and IllegalArgumentException just means none
		// existed.
		if (!connectReceiverRegistered)
		{
			try
			{
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered = false;
			}
			catch (IllegalArgumentException e)
			{
				BluetoothLogger.debug(TAG, "Receiver not registered--9--");
			}
			catch (Exception e)
			{
				BluetoothLogger.debug(TAG, "--unknown Exception catched--27--");
			}
			connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
			IntentFilter aclFilter = new IntentFilter();
			aclFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			aclFilter.setPriority(Integer.MAX_VALUE);
			try
			{
				appContext.registerReceiver(aclDisconnectReceiver, aclFilter, null, connectBroadcastHandler);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "IllegalStateException--3-3-");
				// A failed registration undoes everything registered so far: the pairing receiver
				// and both handler threads.
				broadcastThread.quit();
				try
				{
					appContext.unregisterReceiver(pairingReceiver);
				}
				catch (IllegalArgumentException e2)
				{
					BluetoothLogger.error(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				}
				catch (Exception e2)
				{
					BluetoothLogger.debug(TAG, "--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				try
				{
					appContext.unregisterReceiver(pairingReceiver);
				}
				catch (IllegalArgumentException e2)
				{
					BluetoothLogger.error(TAG, "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				}
				catch (Exception e2)
				{
					BluetoothLogger.debug(TAG, "--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}
		setupSucceeded = false;
		this.setupThread = new SetupConnectionThread(remoteDevice);
		BluetoothLogger.debug(TAG, "opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLogger.debug(TAG, "phone model="+Build.MODEL);
		// needPair 0 skips bonding and starts the connection directly.
		if(needPair == 0)
		{
			BluetoothLogger.debug(TAG, "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		}
		else if(remoteDevice.getBondState() == BluetoothDevice.BOND_NONE)
		{
			bondedLastTime = false;
			try
			{
				boolean ret = false;
				ret = BluetoothReflector.createBond(remoteDevice.getClass(),remoteDevice);
				if(ret == false)
				{
					BluetoothLogger.error(TAG, "ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				}
				else
				{
					BluetoothLogger.debug(TAG, "opendevice()--wait pair");
					// Waits up to 40 s for pairing. The condition is then discarded, so the next
					// call needs the fresh one created at the top of this method.
					boolean block_ret = pairCondition.block(40000);
					pairCondition.close();
					pairCondition = null;
					if(remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED)
					{
						setupThread.setDaemon(true);
						setupThread.start();
						setCurrentStep(1);
					}
					else
					{
						BluetoothLogger.info(TAG, "pairing="+pairing+",block ret="+block_ret+",creabBondCount="+createBondCount);
						// block_ret is true only if the condition was opened before 40 s ran out.
						// Give up when pairing is still flagged, or when the wait ended early with
						// createBondCount below 6. Otherwise fall through and try the connection
						// anyway with pairResult 0.
						if(pairing || block_ret)
						{
							if (pairing || createBondCount < 6)
							{
								// Full teardown before -2: both receivers and threads are released
								// and the setup thread is cancelled, so the next open starts from
								// nothing registered.
								broadcastThread.quit();
								try
								{
									appContext.unregisterReceiver(pairingReceiver);
								}
								catch (IllegalArgumentException e)
								{
									BluetoothLogger.error(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
								}
								catch (Exception e)
								{
									BluetoothLogger.debug(TAG, "--unknown Exception catched--29--");
								}
								if (connectBroadcastThread != null)
								{
									connectBroadcastThread.quit();
									connectBroadcastThread = null;
								}
								else
									BluetoothLogger.debug(TAG, "broadcastThreadConnect=null");
								try
								{
									BluetoothCommManager.appContext.unregisterReceiver(aclDisconnectReceiver);
									BluetoothCommManager.connectReceiverRegistered = false;
								}
								catch (IllegalArgumentException e)
								{
									BluetoothLogger.debug(TAG, "Receiver not registered--133--");
								}
								catch (Exception e)
								{
									BluetoothLogger.debug(TAG, "--unknown Exception catched--30--");
								}
								setCurrentStep(0);
								if (setupThread != null)
								{
									setupThread.cancel4();
									SetupConnectionThread thread_temp = setupThread;
									try
									{
										thread_temp.interrupt();
									}
									catch (Exception e2)
									{
										BluetoothLogger.debug(TAG, "Exception-1-thread_temp.interrupt Exception:" + e2);
									}
									setupThread = null;
								}
								try
								{
									Thread.sleep(100L);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								BluetoothLogger.error(TAG, "opendevice--pair timeout or pinCode wrong");
								mainLock.unlock();
								return -2;
							}
							else
							{
								pairResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setCurrentStep(1);
							}
							
						}
						else
						{
							pairResult = 0;
							setupThread.setDaemon(true);
							setupThread.start();
							setCurrentStep(1);
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error(TAG, "Exception e--ClsUtils.createBond fail.");
				if(setupThread != null)
				{
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				}
				else
				{
					BluetoothLogger.error(TAG, "mSetupConnectionThread=null--3--");
					broadcastThread.quit();
					try
					{
						appContext.unregisterReceiver(pairingReceiver);
					}
					catch (IllegalArgumentException e2)
					{
						BluetoothLogger.error(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					}
					catch (Exception e2)
					{
						BluetoothLogger.debug(TAG, "--unknown Exception catched--29--");
					}
					if (connectBroadcastThread != null)
					{
						connectBroadcastThread.quit();
						connectBroadcastThread = null;
					}
					else
						BluetoothLogger.debug(TAG, "broadcastThreadConnect=null");
					try
					{
						BluetoothCommManager.appContext.unregisterReceiver(aclDisconnectReceiver);
						BluetoothCommManager.connectReceiverRegistered = false;
					}
					catch (IllegalArgumentException e2)
					{
						BluetoothLogger.debug(TAG, "Receiver not registered--133--");
					}
					catch (Exception e2)
					{
						BluetoothLogger.debug(TAG, "--unknown Exception catched--30--");
					}
					setCurrentStep(0);
					if (setupThread != null)
					{
						setupThread.cancel4();
						SetupConnectionThread thread_temp = setupThread;
						try
						{
							thread_temp.interrupt();
						}
						catch (Exception e3)
						{
							BluetoothLogger.debug(TAG, "Exception-1-thread_temp.interrupt Exception:" + e3);
						}
						setupThread = null;
					}
					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e3)
					{
						e3.printStackTrace();
					}
					BluetoothLogger.error(TAG, "opendevice--mSetupConnectionThread=null,return -2");
					mainLock.unlock();
					return -2;
				}
			}
		}
		else
		{
			bondedLastTime = true;
			BluetoothLogger.debug(TAG, "bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		}
		long start_time = System.currentTimeMillis();
		// Waits at most 60 s for the setup thread to report. The elapsed time decides between -2
		// and -3 on failure.
		connectCondition.block(1000 * 60);
		
		connectCondition.close();
		long end_time = System.currentTimeMillis();
		long blockTime = end_time - start_time;
		
		// The pairing receiver is needed only during setup, so it is removed on both the success
		// and failure paths.
		broadcastStopped = false;
		broadcastThread.quit();
		try
		{
			appContext.unregisterReceiver(pairingReceiver);
		}
		catch (IllegalArgumentException e)
		{
			BluetoothLogger.error(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		}
		catch (Exception e)
		{
			BluetoothLogger.debug(TAG, "--unknown Exception catched--31--");
		}
		
		
		//open success, build controlthread and unpackthread ,then return
		if (setupSucceeded)
		{
			// A break requested during the wait wins over a successful setup. The link is closed
			// and -2 returned.
			if(breakRequested == true)
			{
				BluetoothLogger.error(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeInner();
				mainLock.unlock();
				return -2;
			}
			BluetoothLogger.error(TAG, "creat CtrlThread");
			// Both worker threads are started before connected is set, so connected true implies
			// they exist.
			ctrlThread = new CtrlThread();
			ctrlThread.start();
			
			BluetoothLogger.error(TAG, "creat UnpackDataThread");
			unpackThread = new UnpackDataThread();
			unpackThread.start();
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			connected = true;
			connecting = false;
			setCurrentStep(2);
			// On success the setup thread reference is dropped, because only the failure path
			// below cancels it.
			this.setupThread = null;
			
			BluetoothLogger.error(TAG, "connecting bluetooth success");
			mainLock.unlock();
			return 0;
		}
		//open failed
		BluetoothLogger.error(TAG, "mSetupConnectionSuccess=" + setupSucceeded);
		// The disconnect receiver is kept only while connected, so it is removed when the open
		// fails.
		if (connectBroadcastThread != null)
		{
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		}
		else
		{
			BluetoothLogger.debug(TAG, "broadcastThreadConnect=null");
		}

		try
		{
			appContext.unregisterReceiver(aclDisconnectReceiver);
			connectReceiverRegistered = false;
		}
		catch (IllegalArgumentException e)
		{
			BluetoothLogger.debug(TAG, "Receiver not registered--133--");
		}
		catch (Exception e)
		{
			BluetoothLogger.debug(TAG, "--unknown Exception catched--32--");
		}

		// setupFailed is set before the step drops to 0 and the setup thread is cancelled.
		setupFailed = true;
		setCurrentStep(0);
		if (setupThread != null)
		{
			// cancel the setup thread in the background, waiting at most 10 seconds for it
			new Thread()
			{
				@Override
				public void run()
				{
					setupThread.cancel4();
					disconnectCondition.open();
				}
			}.start();
			disconnectCondition.block(10 * 1000);
			disconnectCondition.close();
			SetupConnectionThread thread_temp = setupThread;
			try
			{
				thread_temp.interrupt();
			}
			catch (Exception e)
			{
				BluetoothLogger.debug(TAG, "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			setupThread = null;
		}
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
		BluetoothLogger.error(TAG, "connecting bluetooth failed");
		mainLock.unlock();
		// connectCondition.block waits at most 60000 ms, so anything past 59000 ms is counted as a
		// timeout. For example, waiting 60002 ms gives -3, while a failure signalled after 4500 ms
		// gives -2.
		if(blockTime > 59000L)
		{
			return -3; // 打开蓝牙超时
		}
		else
		{
			return -2; // 打开蓝牙失败
		}
	}


}
