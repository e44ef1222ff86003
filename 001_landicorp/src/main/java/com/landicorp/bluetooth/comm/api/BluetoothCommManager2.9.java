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

// Bluetooth communication manager. openDeviceWithSetpin enables Bluetooth if needed, registers the receivers,
// pairs or reuses the bond, and sets up the connection.
public class BluetoothCommManager2 extends CommunicationManagerBase {

	
	/**
	 * Connection progress states; nothing shown here reads or writes this enum.
	 */
	private static enum ConnectState {
		NOTSTART, START, FINISHED
	}
	
	/**
	 * Receive-side parser states, in the order the fields of a frame arrive: start byte, type,
	 * two-byte frame number, two-byte length, data, LRC, end byte. Each new open resets parsing to
	 * STX.
	 */
	private static enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/**
	 * Runs on the Timer's own thread, not the caller's, and stops discovery once the scan time
	 * limit passes.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			BluetoothCommManager2.this.stopDiscovery();
		}
	}

	// Fetches the default adapter on this handler's thread and wakes up the waiter on handlerLock.
	private class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			// The handlerLock monitor must be held here, because notify() without it throws
			// IllegalMonitorStateException.
			synchronized (BluetoothCommManager2.this.handlerLock) {
				if (message.what == 1) {
					BluetoothCommManager2.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothCommManager2.this.handlerLock.notify();
				}
			}
		}
	}

	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_INTERNAL = -12;
	
	
	private Lock connectLock = null;
	private Lock dataLock = null;
	private boolean connected2 = false;
	private boolean closing = false;
	private boolean setupSucceeded = false;
	private ConditionVariable connectCondition = null;
	
	private ConditionVariable pairCondition = null;
	/**
	 * This field is static, so every instance shares one context. It must be set before opening,
	 * since every receiver registration goes through it.
	 */
	private static Context appContext = null;
	private BluetoothAdapter adapter;
	private CommunicationCallBack callback = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;

	private HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;
	private static boolean connectReceiverRegistered = false;
	private static boolean connectionFlag = false;

	private boolean setupFailed = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean openInProgress = false;
	private boolean aborted = false;
	/**
	 * The default of -1 means pairing is attempted. Only 0 skips bonding and connects directly.
	 */
	private short needPair = (short) -1;
	private short bondResult = (short) -1;
	private ConnectThread setupThread;
	private ControlThread ctrlThread = null;
	private UnpackThread unpackThread = null;
	private ConditionVariable cancelCondition = null;
	private String pinCode = "0000";
	private boolean needSetPin = false;
	private String deviceAddress = null;
	private boolean stopRequested = false;
	private int retryCount = 0;
	private boolean bluetoothPairReceiverOn = false;
	private static boolean bondRequested2 = false;
	private int commMode = -1;
	private boolean bondRequested = false;
	private BluetoothDevice remoteDevice = null;
	private static BluetoothDevice lastRemoteDevice = null;
	private int bondCount = 0;
	private int bondState = 0;
	private boolean aborted2 = false;
	private Timer scanTimeoutTimer = null;
	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> frameBuffer = new ArrayList<>();
	private ArrayList<Byte> sendBuffer = new ArrayList<>();
	private CommPacket frameParser = null;
	private byte checksum = 0;
	private Object frameLock = new Object();
	private boolean userAborted = false;
	private boolean pairing = false;
	private static boolean waitingForBond = false;
	private int lastErrorCode = -1;
	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	private BluetoothAdapter defaultAdapter = null;
	
	
	
	
	@Override
	public synchronized int openDeviceWithSetpin(String scannedDeviceIdentifier, String setPinCode,CommunicationCallBack communicationCallBack, CommunicationMode commMode) {
		
		connectLock.lock();
		// An existing connection is kept as is: the new pin, callback and mode are ignored.
		if (connected2) {
			connectLock.unlock();
			return 0;
		}

		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
		BluetoothLogger
				.warn("BluetoothCommManager_noAck",
						new StringBuilder().append("mac=")
								.append(scannedDeviceIdentifier).toString());

		if (commMode == CommunicationMode.MODE_DUPLEX) {
			this.commMode = 1;
			BluetoothLogger
					.warn("BluetoothCommManager_noAck",
							"opening device--CommunicationMode=MODE_DUPLEX");
		} else if (commMode == CommunicationMode.MODE_MASTERSLAVE) {
			this.commMode = 0;
			BluetoothLogger
					.warn("BluetoothCommManager_noAck",
							"opening device--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLogger.warn("BluetoothCommManager_noAck",
					"opening device--CommunicationMode error");
			connectLock.unlock();

			return -3;
		}

		// Per-attempt state is reset before the address check, so a rejected address still clears
		// the previous attempt's flags.
		openInProgress = true;
		stopSearchDevices();
				
		needSetPin = true;
		pinCode = setPinCode;
		deviceAddress = scannedDeviceIdentifier;
		callback = communicationCallBack;
		stopRequested = false;
		retryCount = 0;
		lastErrorCode = -1;
		bondRequested = false;
		pairCondition = new ConditionVariable();
		bondCount = 0;
		userAborted = false;
		// connectionFlag and bondRequested2 are static, so this reset also affects other
		// instances.
		connectionFlag = false;
		pairing = false;
		dataLock = new ReentrantLock();
		bondRequested2 = false;
		setupFailed = false;
		lrcError = false;
		aborted = false;
		bondState = 0;
		bondResult = -1;
		aborted2 = false;

		if (scanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_noAck",
					"cancel mScanTimeoutTimer--5");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		// The frame parser is reset under frameLock, so a reader holding that lock never sees a
		// half-cleared buffer.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			frameBuffer.clear();
			sendBuffer.clear();

			frameParser = new CommPacket();

			checksum = 0;
		}

		// getRemoteDevice throws IllegalArgumentException on a malformed address, so the address
		// is validated first.
		if (!BluetoothAdapter.checkBluetoothAddress(scannedDeviceIdentifier)) {
			BluetoothLogger.error(
					"BluetoothCommManager_noAck",
					new StringBuilder().append("bluetooth device is not legal,").append(scannedDeviceIdentifier)
							.toString());

			connectLock.unlock();

			return -1;
		}
		
		// defaultAdapter is only filled in by AdapterHandler on message 1, so that fetch must have
		// happened before this call.
		adapter = defaultAdapter;
		BluetoothDevice remoteDevice = adapter.getRemoteDevice(scannedDeviceIdentifier);

		this.remoteDevice = remoteDevice;
		lastRemoteDevice = remoteDevice;
		if (!adapter.isEnabled()) {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"Bluetooth is not open,opening now!");
			// The state receiver gets its own looper thread. Otherwise its broadcasts could not be
			// delivered while this thread blocks on enableCondition.
			HandlerThread bluetoothOpThread = new HandlerThread(
					"BluetoothOPThread");
			bluetoothOpThread.start();
			Handler btOpHandler = new Handler(bluetoothOpThread.getLooper());

			try {
				Thread.sleep(200L);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}

			try {
				appContext.registerReceiver(adapterStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, btOpHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"IllegalStateException--1-4-");

				bluetoothOpThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"registerReceiver-unknow Exception catched--11--");

				bluetoothOpThread.quit();
			
				connectLock.unlock();
				return -2;
			}

			// The receiver is registered before enable() so the STATE_CHANGED broadcast cannot be
			// missed.
			if (!adapter.enable()) {
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"Bluetooth is opening failed !");
				try {
					appContext.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"--unknown Exception catched--33--");
				}
				bluetoothOpThread.quit();

				connectLock.unlock();
				return -2;
			}
			// Waits up to 10 s for the state receiver to open the condition. The outcome is read
			// from bluetoothEnabled, not from the block result. close() re-arms the condition for
			// the next open.
			enableCondition.block(10000L);
			enableCondition.close();

			try {
				appContext.unregisterReceiver(adapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"--unknown Exception catched--34--");
			}
			bluetoothOpThread.quit();

			if (bluetoothEnabled == false) {
				connectLock.unlock();
				return -2;
			}
		}
		// An ongoing discovery slows down a connection, so it is cancelled before connecting.
		if (adapter.isDiscovering()) {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // PAIRING_REQUEST is an ordered broadcast, so the highest priority lets this receiver see
        // it before other receivers do.
        filter.setPriority(Integer.MAX_VALUE);

		try {
			appContext.registerReceiver(pairingReceiver,
					filter, null, broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"IllegalStateException--2-4-");

			broadcastThread.quit();
			connectLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"registerReceiver-unknow Exception catched--12--");

			broadcastThread.quit();
			
			connectLock.unlock();
			return -2;
		}
		bluetoothPairReceiverOn = false;

		BluetoothLogger.warn(
				"BluetoothCommManager_noAck",
				new StringBuilder().append(
						"opendeviceWithsetpin()--ConnectStateReceiverRegistered=").append(connectReceiverRegistered).toString());
		// The flag is static, so the ACL receiver is shared across instances. Any stale
		// registration is dropped first; IllegalArgumentException only means it was not
		// registered.
		if (!connectReceiverRegistered) {
			try {
				appContext.unregisterReceiver(aclReceiver);

				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"--unknown Exception catched--35--");
			}
			connectBroadcastThread = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(
					connectBroadcastThread.getLooper());
			IntentFilter aclFilter = new IntentFilter();
			aclFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			aclFilter.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(aclReceiver,
						aclFilter, null,
						connectBroadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"IllegalStateException--3-4-");
				// Registering the ACL receiver failed, so the pairing receiver registered just
				// above is undone before returning.
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger
							.error("BluetoothCommManager_noAck",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e2) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"--unknown Exception catched--36--");
				}

				connectBroadcastThread.quit();
			
				connectLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"registerReceiver-unknow Exception catched--14--");
				broadcastThread.quit();
				try {
					appContext.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e2) {
					BluetoothLogger
							.error("BluetoothCommManager_noAck",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
				} catch (Exception e2) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"--unknown Exception catched--36--");
				}

				connectBroadcastThread.quit();
			
				connectLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}

		setupSucceeded = false;
		setupThread = new ConnectThread(remoteDevice);

		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();

		BluetoothLogger.warn("BluetoothCommManager_noAck",
				new StringBuilder().append("phone model=").append(Build.MODEL).toString());
		if (needPair == 0) {
			BluetoothLogger.warn("BluetoothCommManager_noAck",
					"par file indicate this phone can not pair here.");

			setupThread.setDaemon(true);
			setupThread.start();
			
			setConnectState(1);
		} else {
			// 10 is BOND_NONE, meaning no bond exists yet. Any other state is treated as already
			// bonded and connects directly.
			if (remoteDevice.getBondState() == 10) {
				bondedLastTime = false;
				try {
					boolean retValue = BluetoothReflector.createBond(
							remoteDevice.getClass(), remoteDevice);
					// A refused createBond still goes on to attempt the connection.
					if (!retValue) {
						BluetoothLogger.error("BluetoothCommManager_noAck",
								"ClsUtils.createBond fail.");
						setupThread.setDaemon(true);
						setupThread.start();
						
						setConnectState(1);
					} else {
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"opendevice()--wait pair");
						// Waits up to 40 s for the pairing condition. ret is true if it was opened
						// and false on timeout. The condition is dropped afterwards.
						boolean ret = pairCondition.block(40000L);
						pairCondition.close();
						pairCondition = null;

						// 12 is BOND_BONDED.
						if (remoteDevice.getBondState() == 12) {
							setupThread.setDaemon(true);
							setupThread.start();
							
							setConnectState(1);
						} else {
							
							BluetoothLogger.debug("BluetoothCommManager_noAck", "pairing=" + pairing+",block ret="+ret+",creabBondCount="+bondCount);
							
							// Gives up if the pairing flag is set, or if the condition opened with
							// fewer than 6 bond attempts. A timeout, or 6 or more attempts,
							// instead falls through and connects with bondResult set to 0.
							if (pairing == true || (ret == true && bondCount < 6)) {
								
									broadcastThread.quit();
									try {
										appContext.unregisterReceiver(pairingReceiver);
									} catch (IllegalArgumentException e2) {
										BluetoothLogger
												.error("BluetoothCommManager_noAck",
														"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
									} catch (Exception e2) {
										BluetoothLogger
												.warn("BluetoothCommManager_noAck",
														"--unknown Exception catched--37--");
									}

									if (connectBroadcastThread != null) {
										connectBroadcastThread.quit();
										connectBroadcastThread = null;
									} else {
										BluetoothLogger.warn("BluetoothCommManager_noAck",
												"broadcastThreadConnect=null");
									}
									try {
										appContext.unregisterReceiver(aclReceiver);

										connectReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										BluetoothLogger.warn("BluetoothCommManager_noAck",
												"Receiver not registered--133--");
									} catch (Exception e) {
										BluetoothLogger.warn("BluetoothCommManager_noAck",
												"--unknown Exception catched--38--");
									}

									// Teardown order: quit the pairing thread, unregister the
									// pairing receiver, quit the ACL thread, unregister the ACL
									// receiver, set state 0, cancel the setup thread. It then
									// sleeps 100 ms before returning -2.
									setConnectState(0);
									if (setupThread != null) {
										setupThread.cancel();
										Thread thread_temp=setupThread;
										try {
											thread_temp.interrupt();
										} catch (Exception e) {
											BluetoothLogger.warn("BluetoothCommManager_noAck",
													"Exception-1-thread_temp.interrupt Exception:"+e);
										}
										setupThread = null;
									}
									try {
										Thread.sleep(100);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
									BluetoothLogger.error("BluetoothCommManager_noAck",
											"opendevice--pair timeout or pinCode wrong");

									connectLock.unlock();
									return -2;
								
							}
							
							else{
								
								bondResult = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								setConnectState(1);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_noAck",
							"Exception e--ClsUtils.createBond fail.");
					if (setupThread == null) {
						BluetoothLogger.error("BluetoothCommManager_noAck",
								"mSetupConnectionThread=null--4--");

						
							broadcastThread.quit();
							try {
								appContext.unregisterReceiver(pairingReceiver);
							} catch (IllegalArgumentException e3) {
								BluetoothLogger.error("BluetoothCommManager_noAck",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
							} catch (Exception e3) {
								BluetoothLogger.warn("BluetoothCommManager_noAck",
										"--unknown Exception catched--37--");
							}

							if (connectBroadcastThread != null) {
								connectBroadcastThread.quit();
								connectBroadcastThread = null;
							} else {
								BluetoothLogger.warn("BluetoothCommManager_noAck",
										"broadcastThreadConnect=null");
							}
							try {
								appContext.unregisterReceiver(aclReceiver);

								connectReceiverRegistered = false;
							} catch (IllegalArgumentException e3) {
								BluetoothLogger.warn("BluetoothCommManager_noAck",
										"Receiver not registered--133--");
							} catch (Exception e3) {
								BluetoothLogger.warn("BluetoothCommManager_noAck",
										"--unknown Exception catched--38--");
							}

							setConnectState(0);
							if (setupThread != null) {
								setupThread.cancel();
								Thread thread_temp=setupThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e2) {
									BluetoothLogger.warn("BluetoothCommManager_noAck",
											"Exception-1-thread_temp.interrupt Exception:"+e2);
								}
								setupThread = null;
							}
							
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							BluetoothLogger.error("BluetoothCommManager_noAck",
									"opendevice--mSetupConnectionThread=null,return -2");
							connectLock.unlock();
							return -2;
					
					}
					// An exception from createBond still goes on to attempt the connection.
					setupThread.setDaemon(true);
					setupThread.start();
					
					setConnectState(1);
				}
			} else {
				bondedLastTime = true;
				
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"bonded last time, connect directly");
				setupThread.setDaemon(true);
				setupThread.start();
				
				setConnectState(1);
			}
		}

		// Waits up to 60 s for the setup thread to report. The elapsed time is kept so a timeout
		// can be told apart from an early failure.
		long start = System.currentTimeMillis();
		connectCondition.block(60000L);

		connectCondition.close();
		long end = System.currentTimeMillis();
		long connectTime = end - start;
		// The pairing receiver is removed on both success and failure, once the wait is over.
		waitingForBond = false;

	
			broadcastThread.quit();
			try {
				appContext.unregisterReceiver(pairingReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.error("BluetoothCommManager_noAck",
						"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"--unknown Exception catched--39--");
			}
		

		// On failure, the ACL receiver is released as well, and setupFailed marks the attempt.
		if (!setupSucceeded) {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					new StringBuilder().append("mSetupConnectionSuccess=").append(setupSucceeded)
							.toString());

			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"broadcastThreadConnect=null");
			}
			try {
				appContext.unregisterReceiver(aclReceiver);

				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"--unknown Exception catched--40--");
			}
			setupFailed = true;

			setConnectState(0);
			if (setupThread != null) {
				// cancel() runs on a separate thread, so a blocking cancel holds up this caller
				// for at most 10 s. After that wait the setup thread is interrupted either way.
				Thread scanThread = new Thread() {
					
					@Override
					public void run() {
						setupThread.cancel();
						cancelCondition.open();
					}
				};
				scanThread.start();
				cancelCondition.block(10000L);
				cancelCondition.close();
				Thread thread_temp=setupThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"Exception-1-thread_temp.interrupt Exception:"+e);
				}
				setupThread = null;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			BluetoothLogger.error("BluetoothCommManager_noAck",
					"connecting bluetooth failed");
			connectLock.unlock();

			// A wait that ran to the 60000 ms limit gives -3. A failure reported after, say, 5000
			// ms gives -2.
			if (connectTime > 59000L) {
				return -3;
			}
			return -2;
		}

		// The connection was set up, but the user broke off the open. abortConnect tears it down
		// and the call returns -2.
		if (userAborted) {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"connecting bluetooth failed,beacuse user BreakOpenProcess--4");
			abortConnect();
			connectLock.unlock();

			return -2;
		}

		BluetoothLogger.error("BluetoothCommManager_noAck",
				"creat CtrlThread");

		// The control and unpack threads start before connected2 is set, and there is a 100 ms
		// pause before success is reported.
		ctrlThread = new ControlThread();
		ctrlThread.start();
		
		

		BluetoothLogger.error("BluetoothCommManager_noAck",
				"creat UnpackDataThread");
		unpackThread = new UnpackThread();
		unpackThread.start();

		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// connected2 is set last, so a later call only short-circuits to 0 after the worker
		// threads are running.
		connected2 = true;
		closing = false;
		setConnectState(2);
		BluetoothLogger.error("BluetoothCommManager_noAck",
				"connecting bluetooth success");
		connectLock.unlock();

		return 0;
	
	}
}
