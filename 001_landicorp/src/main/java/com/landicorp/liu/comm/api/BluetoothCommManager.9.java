package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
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
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bluetooth transport for CommunicationManagerBase. The app context, receiver registration flag
 * and current device are static, so they are shared by every instance.
 */
public class BluetoothCommManager extends CommunicationManagerBase {

	private enum ProcessState
	{
		NOTSTART,
		START,
		FINISHED
	}

	private static BluetoothCommManager instance;
	private BluetoothAdapter mBluetoothAdapter;
	private static Context appContext;
	private Lock openLock = null;
	private Lock dataLock = null;
	private boolean opened = false;
	private boolean scanning = false;
	private boolean setupSucceeded = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private CommunicationCallBack callback = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler bluetoothConnectHandler = null;
	private static boolean connectStateReceiverRegistered = false;
	private static boolean connectBroken = false;
	private boolean setupFailed = false;
	private boolean bondBefore = false;
	private boolean discoverComplete = false;
	// 0 means this phone can not pair from here
	private short pairSetting = -1;
	private short pairResult = -1;
	private SetupConnectionThread setupThread;
	private CtrlThread controlThread = null;
	private CallbackThread unpackDataThread = null;
	private ConditionVariable cancelWait = null;
	private String pinCode = "0000";
	private boolean needPair = false;
	private boolean broadcastReady = false;
	private static boolean closeNotified = false;
	// 1 = MODE_DUPLEX, 0 = MODE_MASTERSLAVE
	private int communicationMode = -1;
	private boolean responseReceived = false;
	private BluetoothDevice bluetoothDevice = null;
	private static BluetoothDevice currentDevice = null;
	private int bondCount = 0;
	private boolean scanTimedOut = false;
	private Timer scanTimeoutTimer = null;
	private ArrayList<Byte> rawDataBuffer = new ArrayList<>();
	private ArrayList<Byte> packetDataBuffer = new ArrayList<>();
	private Object bufferLock = new Object();
	private boolean userBreak = false;
	private boolean pairing = false;
	private static boolean connectTimeout = false;
	private boolean adapterEnabled = false;

	/**
	 * Opens the connection to the device with the given MAC and PIN. Returns 0 if already opened
	 * or on success, -1 for an illegal address, -2 for a failure, -3 for an unsupported mode or a
	 * connect that timed out. A second call while opened returns 0 without changes.
	 */
	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode,
	                                             CommunicationCallBack callback, CommunicationMode mode) {
		// openLock stays held for the whole open, including the pair and connect waits of up to 40
		// s and 60 s, so every return path below must unlock it first.
		openLock.lock();
		if (opened) {
			openLock.unlock();
			return 0;
		}
		BluetoothLogger.debug("BluetoothCommManager_raw", "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLogger.debug("BluetoothCommManager_raw", "mac=" + identifiers);
		if (mode == CommunicationMode.MODE_DUPLEX)
		{
			communicationMode = 1;
			BluetoothLogger.debug("BluetoothCommManager_raw", "opening device--CommunicationMode=MODE_DUPLEX");
		}
		else
		{
			if (mode != CommunicationMode.MODE_MASTERSLAVE)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "opening device--CommunicationMode error");
				openLock.unlock();
				return -3;
			}
			communicationMode = 0;
			BluetoothLogger.debug("BluetoothCommManager_raw", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		// Marking discovery complete before stopping it keeps DiscoveryHandler from firing
		// searchListener.discoverComplete() for this stop.
		discoverComplete = true;
		CommunicationManagerBase.stopSearchDevices();
		needPair = true;
		this.pinCode = pinCode;
		this.callback = callback;
		responseReceived = false;
		pairCondition = new ConditionVariable();
		bondCount = 0;
		userBreak = false;
		connectBroken = false;
		pairing = false;
		// Each open gets a fresh dataLock.
		dataLock = new ReentrantLock();
		closeNotified = false;
		setupFailed = false;
		pairResult = -1;
		scanTimedOut = false;
		if (scanTimeoutTimer != null)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--5");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		synchronized (bufferLock)
		{
			rawDataBuffer.clear();
			packetDataBuffer.clear();
		}
		// A malformed address fails with -1 before the adapter is touched. The format checked is
		// six colon-separated uppercase hex pairs.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "bluetooth device is not legal," + identifiers);
			openLock.unlock();
			return -1;
		}
		mBluetoothAdapter = mDefaultAdapter;
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(identifiers);
		bluetoothDevice = device;
		currentDevice = device;
		if (!mBluetoothAdapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
			HandlerThread openBTThread = new HandlerThread(
					"BluetoothOPThread");
			openBTThread.start();
			Handler handler = new Handler(openBTThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// The state receiver is registered before enable() so the adapter's state change
				// cannot arrive unobserved.
				appContext.registerReceiver(mAdapterStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--1-4-");
				openBTThread.quit();
				openLock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--11--");
				openBTThread.quit();
				openLock.unlock();
				return -2;
			}
			if (!mBluetoothAdapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(mAdapterStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLogger.debug("BluetoothCommManager_raw", "IllegalArgumentException");
				} catch (Exception e1) {
					BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--33--");
				}
				openBTThread.quit();
				openLock.unlock();
				return -2;
			} else {
				// Wait at most 10 s for the adapter to come up. close() re-arms the condition for
				// the next open.
				enableCondition.block(10000);
				enableCondition.close();
				try {
					appContext.unregisterReceiver(mAdapterStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLogger.debug("BluetoothCommManager_raw", "IllegalArgumentException");
				} catch (Exception e1) {
					BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--34--");
				}
				openBTThread.quit();
				// The adapter did not report enabled within the wait, so open fails with -2.
				if (!adapterEnabled) {
					openLock.unlock();
					return -2;
				}
			}
		}
		if (mBluetoothAdapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The maximum priority lets this receiver see the ordered pairing-request broadcast before
		// lower-priority receivers.
		intentFilter.setPriority(Integer.MAX_VALUE);
		try {
			appContext.registerReceiver(bluetoothPairingRequest, intentFilter,
					null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--2-4-");

			broadcastThread.quit();

			openLock.unlock();
			return -2;
		} catch (Exception e) 
		{
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--12--");

			broadcastThread.quit();

			openLock.unlock();
			return -2;
		}
		broadcastReady = false;
		BluetoothLogger.debug("BluetoothCommManager_raw", "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectStateReceiverRegistered);
		// The disconnect receiver is tracked by a static flag and registered at most once across
		// opens. It is unregistered first in case it is still registered. IllegalArgumentException
		// there only means it was not.
		if(!connectStateReceiverRegistered)
		{
			try
			{
				appContext.unregisterReceiver(mBluetoothDisConnectReceiver);
				connectStateReceiverRegistered = false;
			}
			catch(IllegalArgumentException e)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "Receiver not registered--9--");
			}
			catch(Exception e)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--35--");
			}
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			bluetoothConnectHandler = new Handler(broadcastThreadConnect.getLooper());

			IntentFilter connectIntentFilter = new IntentFilter();
			connectIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			connectIntentFilter.setPriority(Integer.MAX_VALUE);
			try
			{
				appContext.registerReceiver(mBluetoothDisConnectReceiver, connectIntentFilter, null, bluetoothConnectHandler);
			}
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--3-4-");

				// Registration failed after the pairing receiver was added, so that receiver and
				// both handler threads are torn down before returning -2.
				broadcastThread.quit();

				try 
				{
					appContext.unregisterReceiver(bluetoothPairingRequest);
				} 
				catch (IllegalArgumentException e1) 
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}
				catch(Exception e1)
				{
					BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();

				openLock.unlock();
				return -2;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--14--");

				broadcastThread.quit();

				try 
				{
					appContext.unregisterReceiver(bluetoothPairingRequest);
				} 
				catch (IllegalArgumentException e1) 
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				}
				catch(Exception e1)
				{
					BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--36--");
				}
				broadcastThreadConnect.quit();

				openLock.unlock();
				return -2;
			}

			connectStateReceiverRegistered = true;
		}

		setupSucceeded = false;

		setupThread = new SetupConnectionThread(device);
		BluetoothLogger.debug("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
		mBluetoothAdapter.cancelDiscovery();
		BluetoothLogger.debug("BluetoothCommManager_raw", "phone model=" + Build.MODEL);
		if(pairSetting == 0)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw", "par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start(); //try connect once
			setCurrentState(1);
		}
		else if(device.getBondState() == BluetoothDevice.BOND_NONE)//not bon yet
		{
			bondBefore = false;
			try 
			{
				if(!ClsUtils.createBond(device.getClass(), device))
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start(); //try connect once
					setCurrentState(1);
				}
				else
				{
					BluetoothLogger.debug("BluetoothCommManager_raw", "opendevice()--wait pair");
					boolean pairSignaled = pairCondition.block(40*1000);
					pairCondition.close();
					pairCondition = null;

					if(device.getBondState() == BluetoothDevice.BOND_BONDED)
					{
						setupThread.setDaemon(true);
						setupThread.start(); //try connect once
						setCurrentState(1);
					}
					else
					{
						BluetoothLogger.info("BluetoothCommManager_raw", "pairing="+pairing+",block ret="+pairSignaled+",creabBondCount="+bondCount);
						// Pairing never began and the 40 s wait ran out, so try one connect anyway
						// with pairResult set to 0.
						if(!pairing && (!pairSignaled))//pair not start or start timeout
						{
							pairResult = 0;
							setupThread.setDaemon(true);
							setupThread.start(); //try connect once
							setCurrentState(1);
						}
						else
						{
							// Pairing had started, or the wait was signalled after fewer than 6
							// bond attempts: treat it as a pair timeout or wrong PIN, tear
							// everything down and fail. Only a signalled wait with at least 6
							// attempts and no pairing goes on to a connect attempt.
							if(pairing || bondCount<6)
							{
								broadcastThread.quit();
								try 
								{
									appContext.unregisterReceiver(bluetoothPairingRequest);
								} 
								catch (IllegalArgumentException e1) 
								{
									BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
								}
								catch(Exception e1)
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--37--");
								}

								if(broadcastThreadConnect != null)
								{
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								}
								else
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "broadcastThreadConnect=null");
								}
								try
								{
									appContext.unregisterReceiver(mBluetoothDisConnectReceiver);
									connectStateReceiverRegistered = false;
								}
								catch(IllegalArgumentException e1)
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "Receiver not registered--133--");
								}
								catch(Exception e1)
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--38--");
								}
								setCurrentState(0);
								if(setupThread != null)
								{
									setupThread.cancel8();
									try 
									{
										setupThread.interrupt();
									} 
									catch (Exception e1) 
									{
										BluetoothLogger.debug("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e1);
									}
									setupThread = null;
								}
								try 
								{
									Thread.sleep(100);
								} catch (InterruptedException e1) 
								{
									e1.printStackTrace();
								}
								BluetoothLogger.error("BluetoothCommManager_raw", "opendevice--pair timeout or pinCode wrong");
								openLock.unlock();
								return -2;
							}
							pairResult = 0;
							setupThread.setDaemon(true);
							setupThread.start(); //try connect once
							setCurrentState(1);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "Exception e--ClsUtils.createBond fail.");
				if(setupThread != null)
				{
					setupThread.setDaemon(true);
					setupThread.start(); //try connect once
					setCurrentState(1);
				}
				else
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "mSetupConnectionThread=null--4--");
					broadcastThread.quit();
					try 
					{
						appContext.unregisterReceiver(bluetoothPairingRequest);
					} 
					catch (IllegalArgumentException e1) 
					{
						BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
					}
					catch(Exception e2)
					{
						BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--37--");
					}

					if(broadcastThreadConnect != null)
					{
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					}
					else
					{
						BluetoothLogger.debug("BluetoothCommManager_raw", "broadcastThreadConnect=null");
					}
					try
					{
						appContext.unregisterReceiver(mBluetoothDisConnectReceiver);
						connectStateReceiverRegistered = false;
					}
					catch(IllegalArgumentException e2)
					{
						BluetoothLogger.debug("BluetoothCommManager_raw", "Receiver not registered--133--");
					}
					catch(Exception e3)
					{
						BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--38--");
					}
					setCurrentState(0);
					if(setupThread != null)
					{
						setupThread.cancel8();
						try 
						{
							setupThread.interrupt();
						} 
						catch (Exception e3)
						{
							BluetoothLogger.debug("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e3);
						}
						setupThread = null;
					}
					try 
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e2) 
					{
						e2.printStackTrace();
					}
					BluetoothLogger.error("BluetoothCommManager_raw", "opendevice--mSetupConnectionThread=null,return -2");
					openLock.unlock();
					return -2;
				}
			}
		}
		else
		{
			// Already bonded, so no pairing wait is needed.
			bondBefore = true;
			BluetoothLogger.debug("BluetoothCommManager_raw", "bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start(); //try connect once
			setCurrentState(1);
		}

		// Wait up to 60 s for the setup thread to report. The elapsed time decides between -2 and
		// -3 on failure.
		long startTime = System.currentTimeMillis();
		connectCondition.block(60000);
		connectCondition.close();
		long usedTime = System.currentTimeMillis() - startTime;
		connectTimeout = false;

		// The pairing receiver is needed only until the connect attempt ends, so it is removed on
		// success and failure alike. The disconnect receiver stays registered after a success.
		broadcastThread.quit();
		try 
		{
			appContext.unregisterReceiver(bluetoothPairingRequest);
		} 
		catch (IllegalArgumentException e1) 
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
		}
		catch(Exception e)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--39--");
		}

		if(setupSucceeded)
		{
			// A user break is honoured even after a successful setup. Resources are released and
			// open fails with -2.
			if(userBreak)
			{
				BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth failed,beacuse user BreakOpenProcess--4");

				releaseResources();
				openLock.unlock();
				return -2;
			}
			BluetoothLogger.error("BluetoothCommManager_raw", "creat CtrlThread");
			controlThread = new CtrlThread();
			controlThread.start();
			BluetoothLogger.error("BluetoothCommManager_raw", "creat UnpackDataThread");
			// callbackHandler is assigned only inside CallbackThread.run, so it may still be null
			// right after start().
			unpackDataThread = new CallbackThread();
			unpackDataThread.start();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			opened = true;
			scanning = false;
			setCurrentState(2);
			BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth success");
			openLock.unlock();
			return 0;
		}
		else
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "mSetupConnectionSuccess="+setupSucceeded);

			if(broadcastThreadConnect != null)
			{
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}
			else
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "broadcastThreadConnect=null");
			}

			try
			{
				appContext.unregisterReceiver(mBluetoothDisConnectReceiver);
				connectStateReceiverRegistered = false;
			}
			catch(IllegalArgumentException e2)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "Receiver not registered--133--");
			}
			catch(Exception e3)
			{
				BluetoothLogger.debug("BluetoothCommManager_raw", "--unknown Exception catched--40--");
			}
			setupFailed = true;
			setCurrentState(0);

			// cancel8 runs on its own thread and open waits at most 10 s for it, so a blocking
			// cancel cannot hold openLock indefinitely.
			if(setupThread != null)
			{
				new Thread(){
					@Override
					public void run() 
					{
						setupThread.cancel8();
						cancelWait.open();
					}
				}.start();
				cancelWait.block(10000);
				cancelWait.close();

				try
				{
					setupThread.interrupt();
				}
				catch(Exception e3)
				{
					BluetoothLogger.debug("BluetoothCommManager_raw", "Exception-1-thread_temp.interrupt Exception:"+e3);
				}
				setupThread = null;
			}

			try 
			{
				Thread.sleep(100);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}

			BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth failed");
			openLock.unlock();
			// The connect wait gives up at 60000 ms, so a wait that ran past 59000 ms is reported
			// as a timeout (-3) rather than a plain failure (-2).
			if(usedTime > 59000)
			{
				return -3; //open device timed out
			}
			return -2; //Open device failed
		}
	}

	/**
	 * Posts message arg1=14 to ctrlHandler. The task takes timeoutLock and then openLock, so it
	 * waits until any open in progress has finished. Code that takes both must use the same order.
	 */
	private class ConnectTimeoutTask extends TimerTask 
	{
		@Override
		public void run() 
		{
			synchronized(timeoutLock)
			{
				openLock.lock();
				if(ctrlHandler != null)
				{
					Message msg = ctrlHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				openLock.unlock();
			}
		}
	}

	/**
	 * Stops the search when the scan timer fires.
	 */
	private class ScanTimeoutTask extends TimerTask{

		@Override
		public void run() 
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			stopSearch();
		}
	}

	/**
	 * Delivers received data to the user callback on its own looper thread. Only what=1 carrying a
	 * byte[] is handled. Data is dropped when no callback is set.
	 */
	private class CallbackThread extends Thread
	{
		@Override
		public void run() 
		{
			Looper.prepare();
			callbackHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) 
				{
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"+msg.what);
					switch(msg.what)
					{
					case 1:
						byte[] buffer = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len="+buffer.length);

						if(callback != null)
						{
							callback.onReceive(buffer);
						}
						break;
					default:break;
					}
				}
			};
			Looper.loop();
		}
	}

	private ConditionVariable enableCondition = null;
	private BluetoothAdapter mDefaultAdapter = null;
	/**
	 * Fetches the default adapter on the handler's looper and wakes the thread waiting on
	 * adapterLock. Messages other than what=1 are ignored.
	 */
	private class AdapterHandler extends Handler{

		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (adapterLock) {
				if(msg.what == 1){
					mDefaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}
	/**
	 * Reports discovery completion to searchListener at most once per search. The discoverComplete
	 * flag suppresses repeats.
	 */
	private class DiscoveryHandler extends Handler{
		@SuppressLint("HandlerLeak") public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if(msg.what == 1){
					if(searchListener != null){
						BluetoothLogger.debug("BluetoothCommManager_raw", "complete search because stopDiscovery or timeout");
						if(!discoverComplete){
							searchListener.discoverComplete();
							discoverComplete = true;
						}
					}
				}
			}
		}
	}
}
