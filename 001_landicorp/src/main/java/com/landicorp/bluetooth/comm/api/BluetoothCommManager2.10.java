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
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager2 extends CommunicationManagerBase {

	private static final String TAG = "BluetoothCommManager_noAck";

	private BluetoothAdapter adapter;
	
	private CommunicationCallBack callback = null;
	
	
	private enum ConnectState {
		NOTSTART, START, FINISHED
	};

	private ControlThread	ctrlThread = null;
	private UnpackThread	unpackThread = null;
	
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	
	private HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;
		
	private boolean bluetoothPairReceiverOn = false;
	/**
	 * Static, so it is shared by all instances; openDevice clears it at the start of each open.
	 */
	private static boolean bondRequested2 = false;
	
	private static Context appContext;
	
	/**
	 * Static, so the ACL disconnect receiver is tracked per process, not per instance.
	 */
	private static boolean connectReceiverRegistered = false;
	
	private static boolean connectAllowed = false;
	private Lock connectLock = null;
    
    private int commMode = -1; // 0 master-slave, 1 duplex

	private BluetoothDevice remoteDevice = null;
    /**
     * Static; it holds the device of the most recent openDevice call that passed the address
     * check.
     */
    private static BluetoothDevice lastRemoteDevice = null;
	private ConnectThread setupThread;
	private boolean connected2 = false;
	private boolean closing = false;
	private Lock dataLock = null;
	
	private boolean setupSucceeded = false;
	private boolean setupFailed = false;
	private boolean lrcError = false;
	private boolean openInProgress = false;
	private short needPair = -1;
	private short bondResult = -1;
	private String deviceAddress = null;
	
	private Timer scanTimeoutTimer = null;

	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private FrameState frameState = FrameState.STX;
	
	/**
	 * Receive parser states in enum order. Each frame starts at STX.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	
	private Object frameLock = new Object();
	private byte checksum = 0;
	private CommPacket frameParser = null;
	
	private boolean userAborted = false;
	private boolean stopRequested = false;
	private int retryCount = 0;
	private boolean bondedLastTime = false;
	
	private boolean pairing = false;
	private boolean aborted = false;
	private boolean aborted2 = false;
	private boolean bondRequested = false;
	private int bondCount = 0;
	private int bondState = 0;
	
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;
	private ConditionVariable cancelCondition = null;
	
	/**
	 * When the timer fires, discovery is stopped through stopDiscovery3.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error(TAG, "ScanTimeoutTask--run()");
			stopDiscovery3();
		}
	};

	/**
	 * Returns 0 on success or when already connected, -1 for an invalid address, -3 for an unknown
	 * mode or a connect wait longer than 59 s, and -2 for every other failure. Every return path
	 * releases connectLock first.
	 */
	@Override
	public synchronized int openDevice(
			final String devicePath,
			final CommunicationCallBack aCallback,
			CommunicationMode aData) {
		connectLock.lock();
		
		// An open connection is left as it is; no state is reset and no receiver is registered.
		if(connected2) {
			connectLock.unlock();
			return 0;
		}
		
		BluetoothLogger.warn(TAG, "openDevice(identifiers,cb,mode)");
		BluetoothLogger.warn(TAG, "mac="+devicePath);
		if(aData==CommunicationMode.MODE_DUPLEX) {
			commMode = 1;
			BluetoothLogger.warn(TAG,"opening device--CommunicationMode=MODE_DUPLEX");
		}
		else if(aData==CommunicationMode.MODE_MASTERSLAVE) {
			commMode = 0;
			BluetoothLogger.warn(TAG,"opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		else {
			BluetoothLogger.warn(TAG,"opening device--CommunicationMode error");
			connectLock.unlock();
			return -3;
		}
		
		openInProgress = true;
		
		// 停止搜索设备
		CommunicationManagerBase.stopSearchDevices();
		
		deviceAddress = devicePath;
		callback = aCallback;
		stopRequested = false;
		retryCount = 0;
		this.lastErrorCode = -1;
		bondRequested = false;
		pairCondition = new ConditionVariable();
		bondCount = 0;
		userAborted = false;
		connectAllowed = false;
		pairing = false;
		dataLock = new ReentrantLock();
		bondRequested2 = false;
		setupFailed = false;
		lrcError = false;
		aborted = false;
		bondState = 0;
		bondResult = -1;
		aborted2 = false;
		
		if(scanTimeoutTimer != null) {
			BluetoothLogger.warn(TAG,"cancel mScanTimeoutTimer--6");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		
		// Receive framing is reset together under frameLock so that the next frame is parsed from
		// STX with an empty buffer and zero checksum.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			frameBuffer.clear();
			sendBuffer.clear();
			frameParser = new CommPacket();
			checksum = 0;
		}

		// The address is checked only after the fields above are reset, so an invalid address
		// still clears the previous session's state.
		if (!BluetoothAdapter.checkBluetoothAddress(devicePath)) {
			BluetoothLogger.error(TAG, "bluetooth device is not legal,"+devicePath);
			connectLock.unlock();
			return -1;
		}

		adapter = defaultAdapter;
		final BluetoothDevice remoteDevice = adapter
				.getRemoteDevice(devicePath);
		
		this.remoteDevice = remoteDevice;
		lastRemoteDevice = remoteDevice;
		
		// Bluetooth is enabled with the state receiver on its own HandlerThread. That thread is
		// quit on every exit from this block.
		boolean needEnable = !adapter.isEnabled();
		if (needEnable) {
			BluetoothLogger.error(TAG, "Bluetooth is not open,opening now!");

			final HandlerThread BluetoothOPThread = new HandlerThread("BluetoothOPThread");
			BluetoothOPThread.start();
			final Handler BluetoothOpHandler = new Handler(BluetoothOPThread.getLooper());
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				appContext.registerReceiver(adapterStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null, BluetoothOpHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG, "IllegalStateException--1-5-");
				BluetoothOPThread.quit();
				connectLock.unlock();
				return -2; // 返回错误,说明打开蓝牙失败
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG,
						"registerReceiver-unknow Exception catched--15--");
				BluetoothOPThread.quit();
				connectLock.unlock();
				return -2; // 返回错误,说明打开蓝牙失败
			}

			if (!adapter.enable()) {
				BluetoothLogger.error(TAG, "Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn(TAG,
							"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn(TAG,
							"--unknown Exception catched--41--");
				}

				BluetoothOPThread.quit();
				connectLock.unlock();
				return -2; // 返回错误,说明打开蓝牙失败
			}
			// Waits at most 10 s for the enable. A timeout is not an error by itself; the result
			// is read from bluetoothEnabled below.
			enableCondition.block(10 * 1000);
			enableCondition.close();

			try {
				appContext.unregisterReceiver(adapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn(TAG,
						"IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn(TAG,
						"--unknown Exception catched--42--");
			}
			BluetoothOPThread.quit();

			if (!bluetoothEnabled) {
				connectLock.unlock();
				return -2; // 返回错误,说明打开蓝牙失败
			}
		}		
		
		if (adapter.isDiscovering()) {
			BluetoothLogger.error(TAG, "is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		
		final IntentFilter bluetoothPairingRequest = new IntentFilter();
		bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The pairing filter gets the highest priority, so this receiver is ordered first for
		// pairing requests.
		bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);
		
		try {
			appContext.registerReceiver(pairingReceiver,
					bluetoothPairingRequest, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error(TAG,
					"IllegalStateException--2-5-");
			broadcastThread.quit();
			connectLock.unlock();
			return -2; //说明打开蓝牙失败
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error(TAG,
					"registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			connectLock.unlock();
			return -2; //说明打开蓝牙失败
		}
		
		bluetoothPairReceiverOn = false;

		BluetoothLogger.warn(TAG,
				"opendevice()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		// 若未启动连接状态广播接收线程,
		if (!connectReceiverRegistered)
		{
        	// The flag is static and says no ACL receiver is registered. Any stale registration is
        	// removed before registering again; IllegalArgumentException here only means there was
        	// none.
        	try {
    			appContext.unregisterReceiver(aclReceiver);
    			connectReceiverRegistered = false;
    		} catch (IllegalArgumentException e) {
    			BluetoothLogger.warn(TAG,
    					"Receiver not registered--8--");
    		} catch (Exception e) {
    			BluetoothLogger.warn(TAG,
    						"--unknown Exception catched--43--");
    		}
        	
			connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

			IntentFilter intent = new IntentFilter();
			intent.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			intent.setPriority(Integer.MAX_VALUE);
			
			try {
				appContext.registerReceiver(aclReceiver, intent, null,
						connectBroadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG, "IllegalStateException--3-5-");
				broadcastThread.quit();
		        try {
		        	appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error(TAG,
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				} catch (Exception e2) {
					BluetoothLogger.warn(TAG,
							"--unknown Exception catched--44--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2; //说明打开蓝牙失败
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error(TAG,
						"registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();
				try {
		        	appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger.error(TAG,
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				} catch (Exception e2) {
					BluetoothLogger.warn(TAG,
							"--unknown Exception catched--44--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2; //说明打开蓝牙失败
			}
			connectReceiverRegistered = true;
		}
		
		setupSucceeded = false;
		setupThread = new ConnectThread(remoteDevice);
		
		BluetoothLogger.warn(TAG,
				"opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLogger.warn(TAG,
				"phone model=" + android.os.Build.MODEL);
		
		// With needPair equal to 0, bonding is skipped and the connection is attempted directly.
		if(needPair == 0) {
			BluetoothLogger.warn(TAG,
					"par file indicate this phone can not pair here."); 
			setupThread.setDaemon(true);
			setupThread.start();
			setConnectState(1);
		}
		else {
			// createBond is requested only for BOND_NONE. Devices already bonding or bonded
			// connect directly.
			if(remoteDevice.getBondState()==BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				boolean bondRet = false;
				try {
					bondRet = BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice);
					if(!bondRet){
						BluetoothLogger.error(TAG,
								"ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						setConnectState(1);
					}
					else {
						BluetoothLogger.warn(TAG,
								"opendevice()--wait pair");
						// Waits up to 40000 ms for the pairing outcome. The result is judged by
						// the bond state afterwards, not by block_ret.
						boolean block_ret = pairCondition.block(40000);
						pairCondition.close();
						pairCondition = null;
						
						if(remoteDevice.getBondState()==BluetoothDevice.BOND_BONDED) {
							setupThread.setDaemon(true);
							setupThread.start();
							setConnectState(1);
						}
						else {
							BluetoothLogger.debug(TAG,
									"pairing="+pairing+",block ret="+block_ret+",creabBondCount="+bondCount);
							boolean forceIgnoreFail = false;
							// If no pairing was seen and the wait timed out, or no pairing was
							// seen after 6 or more bond attempts, the connection is tried anyway
							// with bondResult 0. Otherwise pairing counts as failed and everything
							// registered so far is torn down.
							if(!pairing&&!block_ret) {
								forceIgnoreFail = true;
							}
							else {
								forceIgnoreFail = false;
							}
							if(forceIgnoreFail || (!pairing && bondCount>=6)) {
								bondResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setConnectState(1);
							}
							else {
								broadcastThread.quit();
				    			try {
				    				appContext.unregisterReceiver(pairingReceiver);
								} catch (IllegalArgumentException e2) {
									BluetoothLogger.error(TAG,
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
								} catch (Exception e2) {
									BluetoothLogger.warn(TAG,
											"--unknown Exception catched--45--");
								}
				    			
				    			if (connectBroadcastThread != null) {
									connectBroadcastThread.quit();
									connectBroadcastThread = null;
								} else {
									BluetoothLogger.warn(TAG,
											"broadcastThreadConnect=null");
								}
	            				
	            				try {
	            					appContext.unregisterReceiver(aclReceiver);
	            					connectReceiverRegistered = false;
	            				} catch (IllegalArgumentException e5) {
	            					BluetoothLogger.warn(TAG,
	            							"Receiver not registered--133--");
	        					} catch (Exception e5) {
	        						BluetoothLogger.warn(TAG,
	        								"--unknown Exception catched--46--");
	        					}  	
	            				
				    			setConnectState(0);
				    			if(setupThread!=null) {
				    				((ConnectThread)setupThread).cancel6();
									final Thread thread_temp = (Thread) setupThread;
									try {
										thread_temp.interrupt();
									} catch (Exception e4) {
										BluetoothLogger.warn(TAG,
												"Exception-1-thread_temp.interrupt Exception:"+e4);
									}
									setupThread = null;
								}
				    			try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
			        			
			        			BluetoothLogger.error(TAG,
			        					"opendevice--pair timeout or pinCode wrong");
			        			connectLock.unlock();
			        			return -2; //说明配对失败
							}
							
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error(TAG,
							"Exception e--ClsUtils.createBond fail.");
					if(setupThread == null) {
	        			BluetoothLogger.error(TAG,
	        					"mSetupConnectionThread=null--5--");
	        			broadcastThread.quit();
		    			try {
		    				appContext.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException e2) {
							BluetoothLogger.error(TAG,
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						} catch (Exception e2) {
							BluetoothLogger.warn(TAG,
									"--unknown Exception catched--45--");
						}
		    			
		    			if (connectBroadcastThread != null) {
							connectBroadcastThread.quit();
							connectBroadcastThread = null;
						} else {
							BluetoothLogger.warn(TAG,
									"broadcastThreadConnect=null");
						}
        				
        				try {
        					appContext.unregisterReceiver(aclReceiver);
        					connectReceiverRegistered = false;
        				} catch (IllegalArgumentException e5) {
        					BluetoothLogger.warn(TAG,
        							"Receiver not registered--133--");
    					} catch (Exception e5) {
    						BluetoothLogger.warn(TAG,
    								"--unknown Exception catched--46--");
    					} 
	        			setConnectState(0);
	        			if(setupThread!=null) {
	        				((ConnectThread)setupThread).cancel6();
							final Thread thread_temp = (Thread) setupThread;
							try {
								thread_temp.interrupt();
							} catch (Exception e4) {
								BluetoothLogger.warn(TAG,
										"Exception-1-thread_temp.interrupt Exception:"+e4);
							}
							setupThread = null;
						}
	        			try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
	        			BluetoothLogger.error(TAG,
	        					"opendevice--mSetupConnectionThread=null,return -2");
						connectLock.unlock();
	        			return -2; //说明打开蓝牙失败
	        		}
					// If createBond throws, the connection is still attempted without a bond.
					setupThread.setDaemon(true);
					setupThread.start();
					setConnectState(1);
					
				}
			}
			else {
				bondedLastTime = true;
				BluetoothLogger.warn(TAG,
						"bonded last time, connect directly");
				
				setupThread.setDaemon(true);
				setupThread.start();
				setConnectState(1);
			}
		}
		
		// The wait is timed so that a failure after the full 60 s wait can be reported as -3
		// instead of -2. For example, 60000 ms elapsed is more than 59000 and gives -3.
		long pairStartTime = System.currentTimeMillis();
		
		connectCondition.block(1000*60);
		connectCondition.close();
		
		long pairEndTime = System.currentTimeMillis();
		long pairTime = pairEndTime - pairStartTime;
		
		waitingForBond = false;
		
		// The pairing receiver is removed on both outcomes. The ACL receiver stays registered only
		// on success.
		broadcastThread.quit();
		try {
			appContext.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e2) {
			BluetoothLogger.error(TAG,
					"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		} catch (Exception e2) {
			BluetoothLogger.warn(TAG,
					"--unknown Exception catched--47--");
		}
		
		if(setupSucceeded) {
			// Setup can succeed while the user has aborted. In that case the link is torn down and
			// -2 is returned.
			if(userAborted)
			{
				BluetoothLogger.error(TAG,"connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				abortConnect();
				
				connectLock.unlock();
				return -2;//说明连接蓝牙失败
			}
			
			BluetoothLogger.error(TAG, "creat CtrlThread");
			ctrlThread = new ControlThread();
			ctrlThread.start();
			
			BluetoothLogger.error(TAG, "creat UnpackDataThread");
			unpackThread = new UnpackThread();
			unpackThread.start();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// connected2 is set only after the control and unpack threads have started, so the
			// early return at the top never skips them.
			connected2 = true;
			closing = false;
			
			setConnectState(2);
			BluetoothLogger.error(TAG,
					"connecting bluetooth success");
			
			connectLock.unlock();
			return 0; //说明连接蓝牙成功
		}
		else {
			BluetoothLogger.error(TAG,
					"mSetupConnectionSuccess="+setupSucceeded);
			
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLogger.warn(TAG,
						"broadcastThreadConnect=null");
			}
			
			try {
				appContext.unregisterReceiver(aclReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn(TAG,
						"Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLogger.warn(TAG,
						"--unknown Exception catched--48--");
			}
			
			setupFailed = true;
			
			setConnectState(0);
			
			// cancel6 runs on a helper thread and is waited on for at most 10 s, so a cancel that
			// never returns cannot hold connectLock indefinitely.
			if(setupThread!=null) {
				// cancel on a helper thread and wait at most 10 seconds for it
				Thread releaseThread = new Thread() {
					@Override
					public void run() {
						setupThread.cancel6();
						cancelCondition.open();
					}
				};
				releaseThread.start();
				cancelCondition.block(10*1000);
				cancelCondition.close();
				final Thread thread_temp = (Thread) setupThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e4) {
					BluetoothLogger.warn(TAG,
							"Exception-1-thread_temp.interrupt Exception:"+e4);
				}
				setupThread = null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLogger.error(TAG,
					"connecting bluetooth failed");
			connectLock.unlock();
			// connectLock is already released here, so both returns below leave it unlocked.
			if(pairTime>59000) {
				return -3; //请求连接/配对过了1分钟
			}
			else {
				return -2; //说明连接蓝牙失败
			}
		}
	}
	
	
	private BluetoothAdapter defaultAdapter = null;
	private ConditionVariable enableCondition = null;
	private boolean bluetoothEnabled = false;
	
	
	private class AdapterHandler extends Handler{

		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 1 reads the default adapter on this handler's looper. It then wakes a thread
			// waiting on handlerLock, which must wait while holding the same lock.
			synchronized (handlerLock) {
				// 1: initialise the default adapter
				if(msg.what == 1){
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					handlerLock.notify();
				}
			}
		}
	}
	
	private static boolean waitingForBond = false;
	/**
	 * openDevice returns this value both for an unknown mode and for a connect wait that ran past
	 * 59 s.
	 */
	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_INTERNAL = -12;
	private int lastErrorCode = -1;


}
