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
	private BluetoothAdapter adapter;

	// Android中的通用Context，可用于获取关于应用环境信息的全局信息，通过调用getApplicationContext或getContext方法。
	// 利用上下文环境，可启动新的activity，broadcast，intent和接收intent 广播，也可访问编译进应用的文件。
	private static Context appContext;

	/**
	 * Held by open() for its whole duration, including the blocking waits for enable, pairing and
	 * connect.
	 */
	private Lock connectLock = null;// 连接的锁

	private Lock dataLock = null;
	
	private boolean connected2 = false;//是否已连接上
	private boolean closing = false;//是否在关闭连接中.
	private boolean setupSucceeded = false;

	private ConditionVariable connectCondition = null;
	// Condition: The pair has result.
	private ConditionVariable pairCondition = null;
	
	//接收连接广播的线程
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;

	/**
	 * These statics are shared across all instances of the manager.
	 */
	private static boolean connectReceiverRegistered = false;//是否注册接收广播
	private static boolean stopFlag = false;

	private boolean setupFailed = false;
	
	//配对变量定义
	private boolean bondedLastTime = false;//was bonded when last call tryOpen().
	private boolean lrcError = false;
	private boolean openInProgress = false;
	private boolean aborted = false;
	/**
	 * -1 means unset. Only 0 changes how open() behaves.
	 */
	private short needPair = -1;
	private short bondResult = -1;

	private ConnectThread setupThread;//连接线程进行连接动作
	private ControlThread ctrlThread = null;
	private UnpackThread unpackThread = null;//解析数据线程
	private ConditionVariable cancelCondition = null;

	private String deviceAddress = null;//蓝牙设备的MAC地址
	private boolean stopRequested = false;
	private int retryCount = 0;
	private boolean bluetoothPairReceiverOn = false;
	private static boolean bondRequested2 = false;
	
	private int commMode = -1;//通信模式
	// 连接模式
	private static final int MODE_MASTERSLAVE = 0;

	private boolean bondRequested = false;//true,if has request bluetooth to start pairing in this tryOpen().
	private BluetoothDevice remoteDevice = null; //current device bluetoothmanager try to connect with
	private static BluetoothDevice lastRemoteDevice=null;
	private int bondCount = 0;
	private int bondState = 0;//蓝牙配对状态值标记
	private boolean openRequested = false;
	private Timer scanTimeoutTimer = null;

	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> frameBuffer = new ArrayList<>();
	private ArrayList<Byte> sendBuffer = new ArrayList<>();
	private CommPacket frameParser = null;
	private byte checksum = 0;
	private Object frameLock = new Object();

	private boolean userAborted = false;
	private boolean aborted2 = false;

	/**
	 * Returned by open() only when the connect wait ran past 59000 ms.
	 */
	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_INTERNAL = -12;

	private int lastErrorCode = -1;

	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	private BluetoothAdapter defaultAdapter = null;

	private enum ProcessState {
		NOTSTART,
		START,
		FINISHED
	}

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
		public AdapterHandler(Looper looper) {
			super(looper);
		}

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
	
	/**
	 * Opens a link to the device at mac. It returns 0 if already connected, -1 if the address is
	 * malformed, -3 (ERROR_TIMEOUT) if the connect wait ran out, and -2 for every other failure.
	 * connectLock is held for the whole call, so each return path must unlock it first.
	 */
	public synchronized int open(String mac, BluetoothCommParam bluetoothParam) {
		connectLock.lock();
		if(true == connected2){
			connectLock.unlock();
			return 0;
		}
		
		CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");		
		CommLog.d("BluetoothCommManager_noAck", "mac="+mac);
		CommLog.d("BluetoothCommManager_noAck", "commMode = " + "MODE_MASTERSLAVE");

		openInProgress = true;
		stopSearchDevices();

		this.deviceAddress = mac;
		this.stopRequested = false;
		this.retryCount = 0;
	
		commMode = MODE_MASTERSLAVE;
		lastErrorCode = -1;
		this.bondRequested = false;
		pairCondition = new ConditionVariable();
		this.bondCount = 0;
		this.userAborted = false;
		stopFlag = false;
		this.aborted2 = false;
		// A fresh dataLock is created on every open.
		this.dataLock = new ReentrantLock();
		bondRequested2 = false;
		this.setupFailed = false;
		this.lrcError = false;
		this.aborted = false;
		this.bondState = 0;
		bondResult = -1;
		this.openRequested = true;

		// A pending scan timeout is cancelled so that stopDiscovery3() is not triggered partway
		// through this open.
		if (scanTimeoutTimer != null) {
			CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--cancel mScanTimeoutTimer--2");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// The parser state is reset under frameLock so a reader holding the same lock never sees a
		// half-reset frame.
		synchronized (frameLock) {
			this.frameState = FrameState.STX;
			this.frameBuffer.clear();
			this.sendBuffer.clear();
			this.frameParser = new CommPacket();
			this.checksum = 0;
		}

		// For a malformed address, -1 is returned before any receiver or thread is set up.
		if (BluetoothAdapter.checkBluetoothAddress(this.deviceAddress)) {
			// This relies on defaultAdapter, which AdapterHandler fills in.
			this.adapter = this.defaultAdapter;

			remoteDevice = adapter.getRemoteDevice(this.deviceAddress);
			this.lastRemoteDevice=remoteDevice;

			if (!this.adapter.isEnabled()) {
				CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--"+"Bluetooth is not open,opening now!");

				HandlerThread enableThread = new HandlerThread("BluetoothOPThread");
				enableThread.start();

				Handler handler = new Handler(enableThread.getLooper());
				try {
					Thread.sleep(200);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}

				// The state receiver is registered before enable(), so the STATE_CHANGED broadcast
				// cannot be missed. The handler delivers it on enableThread.
				try {
					appContext.registerReceiver(adapterStateReceiver,
							new IntentFilter(
									BluetoothAdapter.ACTION_STATE_CHANGED),
							null, handler);
				} catch (IllegalStateException e2) {
					e2.printStackTrace();
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--IllegalStateException--1-1-");
					enableThread.quit();
					connectLock.unlock();
					return -2;
				} catch (Exception e2) {
					e2.printStackTrace();
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
					enableThread.quit();
					connectLock.unlock();
					return -2;
				}

				if (!adapter.enable()) {
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--"+"Bluetooth is opening failed !");

					try {
						appContext.unregisterReceiver(adapterStateReceiver);
					} catch (IllegalArgumentException e) {
						CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--IllegalArgumentException");
					} catch (Exception e) {
						CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--9--");
					}

					enableThread.quit();
					connectLock.unlock();
					return -2;
				}

				// This waits at most 10 s. The outcome is decided by bluetoothEnabled, not by
				// whether the wait timed out. close() re-arms the condition for the next call.
				enableCondition.block(10000);
				enableCondition.close();

				try {
					appContext.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--IllegalArgumentException");
				} catch (Exception e) {
					CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--10--");
				}

				enableThread.quit();

				// A failed enable and a timed-out enable both return -2.
				if (!bluetoothEnabled) {
					connectLock.unlock();
					return -2;
				}
			}

			// An ongoing discovery is stopped because it slows down connection setup.
			if (adapter.isDiscovering()) {
				CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--"+"is discovering, cancelDisCovery");
				adapter.cancelDiscovery();
			}

			broadcastThread = new HandlerThread(
					"acmebluetoothmangerbroadcastthread");
			broadcastThread.start();

			broadcastHandler = new Handler(broadcastThread.getLooper());

			IntentFilter  localIntentFilter = new IntentFilter();//匹配设置的广播索引值
			localIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
			localIntentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
			// 2147483647 is Integer.MAX_VALUE, the highest priority for ordered broadcasts.
			localIntentFilter.setPriority(2147483647);
			try {
				appContext.registerReceiver(pairingReceiver, localIntentFilter, null,
						broadcastHandler);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--IllegalStateException--2-1-");
				broadcastThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--registerReceiver-unknow Exception catched--4--");
				broadcastThread.quit();
				connectLock.unlock();
				return -2;
			}
			
			bluetoothPairReceiverOn = false;
			
			CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----ConnectStateReceiverRegistered="+connectReceiverRegistered);
			
			// aclReceiver and connectReceiverRegistered are static, so this registration is shared
			// by all instances and done only once. The unregister first clears any leftover
			// registration. IllegalArgumentException is expected when there is none.
			if(!connectReceiverRegistered){//连接断开注册的广播是否注册
				try {
					appContext.unregisterReceiver(aclReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--Receiver not registered--7--");
				} catch (Exception e) {
					CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--11--");
				}
				
				connectBroadcastThread = new HandlerThread("acmebluetoothmangerbroadcastthreadconnect");
				connectBroadcastThread.start();

				connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
				
				IntentFilter connectIntentFilter = new IntentFilter();
				connectIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				connectIntentFilter.setPriority(Integer.MAX_VALUE);
				
				try {
					appContext.registerReceiver(aclReceiver, connectIntentFilter, null,
							connectBroadcastHandler);
				} catch (IllegalStateException e2) {
					e2.printStackTrace();
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--IllegalStateException--3-1-");
					broadcastThread.quit();
					
					//关闭上次的对码广播线程
					try {
						appContext.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e) {
						CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
					} catch (Exception e) {
						CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--12--");
					}

					//关闭上次的广播连接断开线程
					connectBroadcastThread.quit();
					connectLock.unlock();
					return -2;
				} catch (Exception e2) {
					e2.printStackTrace();
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
					broadcastThread.quit();
					
					//关闭上次的对码广播
					try {
						appContext.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e) {
						CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
					} catch (Exception e) {
						CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--12--");
					}

					//关闭上次的连接断开的广播
					connectBroadcastThread.quit();
					
					connectLock.unlock();
					return -2;
				}
				
				connectReceiverRegistered = true;
			}
			
			// 配置参数
			configure(true, bluetoothParam.bluetoothParamNumber);
			
			setupSucceeded = false;//连接成功的标记

			// The thread is created once here but started only inside the pairing branches below.
			this.setupThread = new ConnectThread(this.remoteDevice);
			
			//取消掉搜索的动作
			CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----cancelDiscovery");
			adapter.cancelDiscovery();
			
			// 查看手机的型号
			CommLog.d("BluetoothCommManager_noAck", "phone model="+Build.MODEL); // 手机型号
			
			// needPair starts at -1, and only 0 skips pairing altogether.
			if(needPair==0){
				CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--par file indicate this phone can not pair here.");
				setupThread.setDaemon(true);
				setupThread.start();
				setConnectState(1);
			}
			else if(remoteDevice.getBondState() == 10)
			{
				//未配对,先发起配对
				bondedLastTime = false;
				try {
					// A false return does not abort the open. The connect thread is started
					// without waiting for pairing.
					if(!ClsUtils.createBond(remoteDevice.getClass(),remoteDevice)){
						CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						setConnectState(1);
					}
					else{//wait for pair result
						CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----wait pair");
						
						//blocking until the pair has a result, at most 40s.
						pairCondition.block(40000);
						
						pairCondition.close();
						// pairCondition is nulled here, and the next open() recreates it.
						pairCondition = null;
					 
						if(remoteDevice.getBondState() == 12)
						{
							setupThread.setDaemon(true);
							setupThread.start();
							setConnectState(1);
						}
						else{//配对超时.没有成功 或者 密码是错的
							//释放资源
							broadcastThread.quit();
							try {
								appContext.unregisterReceiver(pairingReceiver);
							} catch (IllegalArgumentException e) {
								CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
							} catch (Exception e) {
								CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--13--");
							}
							
							//关闭广播连接断开线程
							if(connectBroadcastThread != null){
								connectBroadcastThread.quit();
								connectBroadcastThread = null;
							}
							else{
								CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--broadcastThreadConnect=null");
							}
							
							try {
								appContext.unregisterReceiver(aclReceiver);
								connectReceiverRegistered = false;
							} catch (IllegalArgumentException e) {
								CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--Receiver not registered--133--");
							} catch (Exception e) {
								CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--14--");
							}
							
							setConnectState(0);
							
							// On this path setupThread was built but never started, so it is only
							// cancelled and interrupted.
							if (setupThread != null) {
								setupThread.cancel6();
							
								Thread thread_temp = setupThread;
								setupThread = null;
								
								try {
									 thread_temp.interrupt();
								} catch (Exception e) {
									CommLog.d("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:"+e);
								}
							}
							
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							
							CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice----pair timeout or pinCode wrong");
							
							connectLock.unlock();

							return -2;
						}
					}
				} catch (Exception localException) {
					localException.printStackTrace();
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--Exception e--ClsUtils.createBond fail.");
					if (setupThread == null) {
						CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--mSetupConnectionThread=null--1--");
						//释放资源
						broadcastThread.quit();
						try {
							appContext.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException e) {
							CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
						} catch (Exception e) {
							CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--13--");
						}
						
						if(connectBroadcastThread != null){
							connectBroadcastThread.quit();
							connectBroadcastThread = null;
						}
						else{
							CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--broadcastThreadConnect=null");
						}
						
						try {
							appContext.unregisterReceiver(aclReceiver);
							connectReceiverRegistered = false;
						} catch (IllegalArgumentException e) {
							CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--Receiver not registered--133--");
						} catch (Exception e) {
							CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--14--");
						}
						
						setConnectState(0);
						
						if (setupThread != null) {
							setupThread.cancel6();
						
							Thread thread_temp = setupThread;
							setupThread = null;
							
							try {
								 thread_temp.interrupt();
							} catch (Exception e) {
								CommLog.d("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:"+e);
							}
						}
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						
						CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice----mSetupConnectionThread=null,return -2");
						
						connectLock.unlock();

						return -2;
					}
					// When createBond throws, a connection is still attempted, just as when it
					// returns false.
					setupThread.setDaemon(true);
					setupThread.start();
					setConnectState(1);
				}
			}
			else{
				//已配对,连接
				bondedLastTime = true;
				
				CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				
				setConnectState(1);
			}
			
			//一直阻塞到连接建立
			long start_time_long = System.currentTimeMillis();
			// This waits up to 60 s for the connect attempt to open connectCondition. The elapsed
			// time is measured to tell a timeout from a failure.
			connectCondition.block(60000);
			connectCondition.close();
			long difference_time_long = (System.currentTimeMillis() - start_time_long);
			
			//释放资源
			broadcastThread.quit();
			try {
				appContext.unregisterReceiver(pairingReceiver);
			} catch (IllegalArgumentException e) {
				CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
			} catch (Exception e) {
				CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--15--");
			}
			
			if (this.setupSucceeded) {//连接成功
				// The user may abort during the wait. A connection that succeeded anyway is then
				// torn down via abortConnect().
				if (this.userAborted) {
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
					abortConnect();
					connectLock.unlock();
					return -2;
				}
				else{
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--creat CtrlThread");
					ctrlThread = new ControlThread();
					ctrlThread.start();
					
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--creat UnpackDataThread");
					unpackThread = new UnpackThread();
					unpackThread.start();
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					// connected2 is set only after both worker threads are started, so the early
					// return at the top never reports a half-built connection.
					connected2 = true;
		
					closing = false;
					setConnectState(2);
					
					CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--connecting bluetooth success");
					connectLock.unlock();
					return 0;
				}

			} else {//连接失败
				CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--mSetupConnectionSuccess="+setupSucceeded);
				
				//关闭连接状态广播
				if(connectBroadcastThread != null){
					connectBroadcastThread.quit();
					connectBroadcastThread = null;
				}
				else{
					CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--broadcastThreadConnect=null");
				}
				
				try {
					appContext.unregisterReceiver(aclReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice--Receiver not registered--133--");
				} catch (Exception e) {
					CommLog.d("BluetoothCommManager_noAck", "tryOpenDevice----unknown Exception catched--16--");
				}
				
				this.setupFailed = true;

				setConnectState(0);
				if (setupThread != null) {
					
					// cancel6() runs on its own thread so that a cancel that hangs costs open() at
					// most the 10 s wait on cancelCondition. The interrupt follows either way.
					Thread thread = new Thread() {
						@Override
						public void run() {
							setupThread.cancel6();
							cancelCondition.open();
						}
					};
					thread.start();

					cancelCondition.block(10000);
					cancelCondition.close();
					
					Thread thread_temp = setupThread;
					setupThread = null;
					
					try {
						 thread_temp.interrupt();
					} catch (Exception e) {
						CommLog.d("BluetoothCommManager_noAck", "Exception-1-thread_temp.interrupt Exception:"+e);
					}
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--connecting bluetooth failed");
				
				connectLock.unlock();

				// The connect wait is capped at 60000 ms, so more than 59000 ms elapsed means it
				// ran out. For example, 60012 ms returns -3, while a failure reported after 3500
				// ms returns -2.
				if(difference_time_long > 59000)
					return ERROR_TIMEOUT;
				else 
					return -2;
				
			}
		} else {
			CommLog.e("BluetoothCommManager_noAck", "tryOpenDevice--bluetooth device is not legal,"+this.deviceAddress);

			connectLock.unlock();

			return -1;
		}
	}

}
