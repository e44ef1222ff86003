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

public class BluetoothCommManager extends CommunicationManagerBase {

	private enum OpenState {
		NOTSTART, START, FINISHED
	}

	private static BluetoothCommManager instance;

	private BluetoothAdapter defaultAdapter = null;
	
	private BluetoothAdapter bluetoothAdapter;

	private static Context appContext2;

	private Lock openLock = null;
	private Lock stateLock = null;

	private boolean opened = false;

	private boolean scanning = false;

	private boolean setupSucceeded = false;

	private ConditionVariable connectCondition = null;
	
	private ConditionVariable pairCondition=null;
	
	private CommunicationCallBack callback = null;

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	
	private HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;

	/**
	 * These are static, so they are shared by every instance and outlive a single open.
	 */
	private static boolean connectReceiverRegistered = false;
	private static boolean bondReady = false;
	private boolean setupFailed=false;
	private boolean bondedBefore=false;
	private boolean discoveryComplete=false;
	
	/**
	 * -1 is the default here, and 0 makes openDeviceWithSetpin skip bonding.
	 */
	private short needPair=-1;
	private short pairResult=-1;
	
	private SetupConnectionThread mSetupConnectionThread;
	private CtrlThread mCtrlThread = null;
	private CallbackThread mCallbackThread = null;
	
	private ConditionVariable cancelWait=null;
	private String pinCode="0000";
	private boolean needSetpin=false;
	
	private boolean broadcastReady = false;
	private static boolean abortFlag = false;
	private int commMode = -1;
	private boolean aborted = false;
	private BluetoothDevice remoteDevice=null;
	private static BluetoothDevice currentDevice=null;
	private int bondAttempts = 0;
	private boolean scanTimedOut = false;
	private Timer scanTimeoutTimer = null;
	
	/**
	 * Both buffers are guarded by bufferLock.
	 */
	private ArrayList<Byte> mRecBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> mSendBuffer = new ArrayList<Byte>();
	private Object bufferLock = new Object();
	private boolean userBreak=false;

	private boolean pairing=false;
	
	private static boolean connectTimedOut=false; 

	private boolean adapterEnabled = false;
	private ConditionVariable enableCondition = null;

	// fetches the default adapter on request and wakes the waiter
	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The notify happens under adapterLock, so a waiter must wait on adapterLock to see
			// defaultAdapter set. Messages other than 1 are ignored.
			synchronized (adapterLock) {
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}

	// reports the end of a device search to the listener once
	private class DiscoverHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public DiscoverHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if (msg.what == 1 && searchListener != null) {
					BluetoothLogger.debug("BluetoothCommManager_raw","complete search because stopDiscovery or timeout");
					// discoveryComplete ensures the listener hears discoverComplete at most once
					// per search. Nothing is reported while searchListener is null.
					if (!discoveryComplete) {
						searchListener.discoverComplete();
						discoveryComplete = true;
					}
				}
			}
		}
	}

	// posts instruction 14 to the control thread
	private class CtrlCommandTask extends TimerTask {
		@Override
		public void run() {
			// Lock order is timeoutLock then openLock. If ctrlHandler is null, instruction 14 is
			// dropped.
			synchronized (timeoutLock) {
				openLock.lock();
				if (ctrlHandler != null) {
					Message message = ctrlHandler.obtainMessage();
					message.arg1 = 14;
					message.obj = null;
					message.sendToTarget();
				}
				openLock.unlock();
			}
		}
	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw","ScanTimeoutTask--run()");
			// When the scan timer fires, the running search is stopped.
			stopSearch();
		}
	}

	// delivers received data to the callback on its own looper
	private class CallbackThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw","CallbackThread handleMessage msg.what=:" + msg.what);
					switch (msg.what) {
					case 1: {
						byte[] data = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw","Callback data len=" + data.length);
						// Received data is dropped when no callback is set. Only message 1 carries
						// data.
						if (callback != null) {
							callback.onReceive(data);
						}
						break;
					}
					default:
						break;
					}
				}
			};
			Looper.loop();
		}
	}

	@Override
	public synchronized int openDeviceWithSetpin(String idefine, String setPinCode, CommunicationCallBack call) {
		// openLock stays held for the whole open, up to about 10 + 40 + 60 s, and every return
		// path releases it. CtrlCommandTask blocks on it meanwhile.
		openLock.lock();
		if (opened) {
			openLock.unlock();
			return 0;
		}
		BluetoothLogger.debug("BluetoothCommManager_raw","openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLogger.debug("BluetoothCommManager_raw","mac="+idefine);
		BluetoothLogger.debug("BluetoothCommManager_raw", "commMode = MODE_DUPLEX");
		// Setting this first stops DiscoverHandler from reporting discoverComplete to the listener
		// once an open has begun.
		discoveryComplete=true;
		CommunicationManagerBase.stopSearchDevices();
		needSetpin=true;//这个是带setpin的
		pinCode=setPinCode;
		callback = call;
		commMode = 1; // duplex mode
		aborted = false;
		pairCondition=new ConditionVariable();
		bondAttempts=0;
		userBreak=false;
		bondReady = false;
		pairing=false;
		// A fresh stateLock is created on every open.
		stateLock = new ReentrantLock();
		abortFlag = false;
		setupFailed=false;
		pairResult=-1;
		scanTimedOut = false;
		// A pending ScanTimeoutTask would call stopSearch() in the middle of the open, so the
		// timer is cancelled here.
		if(scanTimeoutTimer!=null)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw","cancel mScanTimeoutTimer--4");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		
		synchronized (bufferLock) {
			mRecBuffer.clear();
			mSendBuffer.clear();
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address, so the address
		// is checked first and the method returns -1.
		if (!android.bluetooth.BluetoothAdapter.checkBluetoothAddress(idefine)) {
			BluetoothLogger.error("BluetoothCommManager_raw","bluetooth device is not legal," + idefine);
			openLock.unlock();
			return -1;
		}
		
		// This relies on defaultAdapter having been filled in by AdapterHandler beforehand.
		bluetoothAdapter = defaultAdapter;
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(idefine);
		remoteDevice = device;
		currentDevice = device;

		if (!bluetoothAdapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager_raw","Bluetooth is not open,opening now!");
			HandlerThread broadcastThreadAdapter = new HandlerThread(
					"BluetoothOPThread");
			broadcastThreadAdapter.start();
			Handler broadcastHandlerAdapter = new Handler(
					broadcastThreadAdapter.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			try {
				IntentFilter filter2 = new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED);
				// The state receiver is registered before enable() so the state-change broadcast
				// cannot arrive before anyone is listening.
				appContext2.registerReceiver(mAdapterStateReceiver, filter2,
						null, broadcastHandlerAdapter);
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
				
				BluetoothLogger.error("BluetoothCommManager_raw","IllegalStateException--1-3-");
				broadcastThreadAdapter.quit();					
				openLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--9--");					
				broadcastThreadAdapter.quit();					
				openLock.unlock();
				return -2;
			}
			if (!bluetoothAdapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_raw","Bluetooth is opening failed !");
				try {
					appContext2.unregisterReceiver(mAdapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.debug("BluetoothCommManager_raw","IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--25--");
				}
				broadcastThreadAdapter.quit();					
				openLock.unlock();
				return -2;

			}

			enableCondition.block(10 * 1000);
			enableCondition.close();
			
			try {
				appContext2.unregisterReceiver(mAdapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.debug("BluetoothCommManager_raw","IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--26--");
			}

			broadcastThreadAdapter.quit();

			// The outcome rests on adapterEnabled, not on block(), since block() returns false on
			// a timeout and true when opened.
			if (!adapterEnabled) {

				openLock.unlock();
				return -2;
			}

		}

		// An active discovery competes with the connection attempt, so it is cancelled before
		// pairing starts.
		if (bluetoothAdapter.isDiscovering())
		{
			BluetoothLogger.error("BluetoothCommManager_raw","is discovering, cancelDisCovery");
			 bluetoothAdapter.cancelDiscovery();
		}

		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Top priority puts this receiver ahead of lower-priority receivers of the ordered
		// pairing-request broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			appContext2.registerReceiver(mPairingReceiver, filter, null,
					broadcastHandler);
		} catch (java.lang.IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw","IllegalStateException--2-3-");
			broadcastThread.quit();
			openLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			openLock.unlock();
			return -2;
		}
		
		broadcastReady = false;
		BluetoothLogger.debug("BluetoothCommManager_raw","opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		// The registration flag is static and survives across opens. Unregistering first clears
		// any leftover registration, and IllegalArgumentException here only means there was none.
		if (!connectReceiverRegistered) {
			
			try {
				appContext2.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered=false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.debug("BluetoothCommManager_raw","Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--27--");
			}

			connectBroadcastThread = new HandlerThread(
			"landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();				
			connectBroadcastHandler = new Handler(
					connectBroadcastThread.getLooper());
			final IntentFilter filterDisconnect = new IntentFilter();
			filterDisconnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterDisconnect.setPriority(Integer.MAX_VALUE);
			try {
				appContext2.registerReceiver(mDisconnectReceiver,
						filterDisconnect, null, connectBroadcastHandler);
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw","IllegalStateException--3-3-");
				broadcastThread.quit();
				try {
					appContext2.unregisterReceiver(mPairingReceiver);
				} catch (IllegalArgumentException e5) {
					BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e5) {
					BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				openLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw","registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();

				try {
					appContext2.unregisterReceiver(mPairingReceiver);
				} catch (IllegalArgumentException e6) {
					BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e6) {
					BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				openLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}
		setupSucceeded = false;
		mSetupConnectionThread = new SetupConnectionThread(device);	
		BluetoothLogger.debug("BluetoothCommManager_raw","opendevice()--cancelDiscovery");
		bluetoothAdapter.cancelDiscovery();
		BluetoothLogger.debug("BluetoothCommManager_raw","phone model=" + Build.MODEL);
		// needPair == 0 skips bonding entirely and connects straight away.
		if(needPair==0)
		{
			BluetoothLogger.debug("BluetoothCommManager_raw","par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setCurrentState(1);
		}
		else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			
			bondedBefore=false;
			try {
				// If createBond returns false, the connection is still attempted without waiting
				// for pairing.
				if (false == BluetoothReflector.createBond(
						device.getClass(), device)) {
					BluetoothLogger.error("BluetoothCommManager_raw","ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setCurrentState(1);
				} else {
					boolean block=false;
					// 检测配对

					BluetoothLogger.debug("BluetoothCommManager_raw","opendevice()--wait pair");
					// Waits up to 40 s for the pairing outcome. block is false only on a timeout.
					block=pairCondition.block(40 * 1000);
					pairCondition.close();
					
					pairCondition=null;
					// The real bond state decides success, not whether the wait timed out, because
					// the bond can complete without the condition being opened.
					if(device.getBondState() == BluetoothDevice.BOND_BONDED)
					{
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setCurrentState(1);
					}
					else{
						BluetoothLogger.info("BluetoothCommManager_raw","pairing="+pairing+",block ret="+block+",creabBondCount="+bondAttempts);									
						// Failure is a pairing still marked in progress, or the condition opened
						// while fewer than 6 bond attempts were made. A plain 40 s timeout, or 6
						// or more attempts, falls through to connecting anyway.
						if((pairing)||(bondAttempts<6&&block))
						{
							broadcastThread.quit();
							
							try {
								appContext2.unregisterReceiver(mPairingReceiver);
							} catch (IllegalArgumentException e1) {
								BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
							} catch (Exception e1) {
								BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--29--");
							}
							
							if (connectBroadcastThread != null) { 
								connectBroadcastThread.quit(); 
								connectBroadcastThread = null; 
							} else { 
								BluetoothLogger.debug("BluetoothCommManager_raw","broadcastThreadConnect=null");
							}
							
							try {
								appContext2.unregisterReceiver(mDisconnectReceiver);
								connectReceiverRegistered = false;
							} catch (IllegalArgumentException e1) {
								BluetoothLogger.debug("BluetoothCommManager_raw","Receiver not registered--133--");
							} catch (Exception e1) {
								BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--30--");
							}
							
							// Within this method, state 1 is set when the setup thread starts, 2
							// on success, and 0 on every failure.
							setCurrentState(0);
							
							if(mSetupConnectionThread!=null){
								mSetupConnectionThread.cancel8();
								Thread thread_temp=mSetupConnectionThread; 
								try
								{  
									thread_temp.interrupt(); 
								}catch(Exception ex)
								{ 
									BluetoothLogger.debug("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+ex); 
								}
								mSetupConnectionThread=null;
							}
							
							try{ Thread.sleep(100); }
							catch (InterruptedException e2) 
							{  
								e2.printStackTrace(); 
							}
							
							BluetoothLogger.error("BluetoothCommManager_raw","opendevice--pair timeout or pinCode wrong");
							openLock.unlock();  
							return -2;
						}
						else//block时间超时
						{	
							pairResult=0;//有些手机模式，配对返回超时，但实际上配对成功
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setCurrentState(1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw","Exception e--ClsUtils.createBond fail.");
				
				// Cleanup runs here only if the setup thread was already discarded inside the try.
				// Otherwise the connection is still attempted.
				if(mSetupConnectionThread==null)
				{								
					BluetoothLogger.error("BluetoothCommManager_raw","mSetupConnectionThread=null--3--");												
					
					broadcastThread.quit();
					try {
						appContext2.unregisterReceiver(mPairingReceiver);
					} catch (IllegalArgumentException e1) {
						BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					} catch (Exception e1) {
						BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--29--");
					}
					
					if (connectBroadcastThread != null) { 
						connectBroadcastThread.quit(); 
						connectBroadcastThread = null; 
					} else { 
						BluetoothLogger.debug("BluetoothCommManager_raw","broadcastThreadConnect=null");
					}
					
					try {
						appContext2.unregisterReceiver(mDisconnectReceiver);
						connectReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLogger.debug("BluetoothCommManager_raw","Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--30--");
					}
					
					setCurrentState(0);
					
					if(mSetupConnectionThread!=null){
						mSetupConnectionThread.cancel8();
						Thread thread_temp=mSetupConnectionThread; 
						try
						{  
							thread_temp.interrupt(); 
						}catch(Exception ex)
						{ 
							BluetoothLogger.debug("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+ex); 
						}
						mSetupConnectionThread=null;
					}
					
					try{ Thread.sleep(100); }
					catch (InterruptedException e2) 
					{  
						e2.printStackTrace(); 
					}
					
					BluetoothLogger.error("BluetoothCommManager_raw","opendevice--mSetupConnectionThread=null,return -2");
					openLock.unlock();  
					return -2;
				}
				else
				{
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setCurrentState(1);
				}
			}
		} else {
			bondedBefore=true;
			
			BluetoothLogger.debug("BluetoothCommManager_raw","bonded last time, connect directly");

			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setCurrentState(1);
		}
		long startTimestamp=System.currentTimeMillis();
		// Waits up to 60 s for the setup thread's result. setupSucceeded, not the return value of
		// block(), decides the outcome.
		connectCondition.block(60 * 1000);// 60秒来连接
		connectCondition.close();
		long distanceTimestamp=System.currentTimeMillis()-startTimestamp;
		connectTimedOut = false;
		// The pairing receiver is dropped whatever the outcome. On success the disconnect receiver
		// stays registered.
		broadcastThread.quit();
		try {
			appContext2.unregisterReceiver(mPairingReceiver);
		} catch (IllegalArgumentException e1) {
			BluetoothLogger.error("BluetoothCommManager_raw","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e) {
			BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--31--");
		}

		if (setupSucceeded) {//这里是连接成功
			// A user break during the wait aborts the open even when the link came up.
			if(userBreak){
				BluetoothLogger.error("BluetoothCommManager_raw","connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				releaseResources();
				openLock.unlock();  
				return -2;
			}
			else{
				
				BluetoothLogger.error("BluetoothCommManager_raw","creat CtrlThread");
				mCtrlThread = new CtrlThread();
				mCtrlThread.start();
				
				BluetoothLogger.error("BluetoothCommManager_raw","creat UnpackDataThread");
				mCallbackThread = new CallbackThread();
				mCallbackThread.start();
				
				// This gives CallbackThread time to run Looper.prepare() and assign
				// callbackHandler before opened becomes true; until then callbackHandler has no
				// new value.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				opened = true;
				scanning = false;
				setCurrentState(2);				
				BluetoothLogger.error("BluetoothCommManager_raw","connecting bluetooth success");	
				
				openLock.unlock();				
				return 0;
			}
		} else {
			
			BluetoothLogger.error("BluetoothCommManager_raw","mSetupConnectionSuccess="+setupSucceeded);
			if (connectBroadcastThread != null) { 
				connectBroadcastThread.quit(); 
				connectBroadcastThread = null; 
			} else { 
				BluetoothLogger.debug("BluetoothCommManager_raw","broadcastThreadConnect=null");
			}
			
			try {
				appContext2.unregisterReceiver(mDisconnectReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e1) {
				BluetoothLogger.debug("BluetoothCommManager_raw","Receiver not registered--133--");
			} catch (Exception e1) {
				BluetoothLogger.debug("BluetoothCommManager_raw","--unknown Exception catched--32--");
			}
			
			setupFailed=true;
			setCurrentState(0);

			if (mSetupConnectionThread != null) {
				// cancel on a helper thread so a hanging cancel cannot block longer than the wait below
				new Thread() {
					@Override
					public void run() {
						mSetupConnectionThread.cancel8();
						cancelWait.open();
					}
				}.start();
				cancelWait.block(10 * 1000);
				cancelWait.close();
				// The thread is interrupted even if cancel8() is still hanging after the 10 s
				// wait.
				Thread thread_temp=mSetupConnectionThread; 
				try { 
					thread_temp.interrupt();
				}catch(Exception e) {
					BluetoothLogger.debug("BluetoothCommManager_raw","Exception-1-thread_temp.interrupt Exception:"+e);
				}
				mSetupConnectionThread=null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e2) {

				e2.printStackTrace();
			}
			BluetoothLogger.error("BluetoothCommManager_raw","connecting bluetooth failed");	

			openLock.unlock();
			// A wait that ran past 59 s means nothing opened connectCondition within its 60 s, so
			// the caller gets -3 for a timeout. An earlier wake-up gets -2: setup reported failure
			// after 12 s, for example, returns -2.
			if(distanceTimestamp>59*1000)
				return -3;
			else
				return -2;
		}
	}
}
