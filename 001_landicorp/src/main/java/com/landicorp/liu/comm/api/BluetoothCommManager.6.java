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
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Bluetooth communication manager: device-open sequence with bonding, broadcast receiver and
// helper thread handling.
public class BluetoothCommManager extends CommunicationManagerBase {

	private enum OpenState {
		NOTSTART, START, FINISHED
	};

	private static BluetoothCommManager instance;

	private BluetoothAdapter bluetoothAdapter;

	private static Context appContext2;

	private Lock openLock = null;

	private Lock stateLock = null;
	private boolean opened = false;

	private boolean scanning = false;

	private boolean setupSucceeded = false;

	private ConditionVariable connectCondition = null;

	private ConditionVariable pairCondition = null;

	private HandlerThread broadcastThread = null;

	private Handler broadcastHandler = null;

	private HandlerThread connectBroadcastThread = null;

	private Handler connectBroadcastHandler = null;

	private static boolean connectReceiverRegistered = false;

	private static boolean bondReady = false;

	private boolean setupFailed = false;

	private boolean bondedBefore = false;

	private boolean discoveryComplete = false;

	private short needPair = -1;

	private short pairResult = -1;

	private SetupConnectionThread setupThread;

	private CtrlThread ctrlThread = null;

	private CallbackThread unpackThread = null;

	private ConditionVariable cancelWait = null;

	private boolean broadcastReady = false;

	private static boolean abortFlag = false;

	private int commMode = -1;

	private boolean aborted = false;

	private BluetoothDevice remoteDevice = null;

	private static BluetoothDevice currentDevice = null;
	private int bondAttempts = 0;

	private boolean scanTimedOut = false;
	private Timer mScanTimeoutTimer = null;

	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private Object bufferLock = new Object();

	private boolean userBreak = false;

	boolean pairing = false;

	private static boolean connectTimedOut = false;

	private boolean adapterEnabled = false;
	private ConditionVariable enableCondition = null;

	private BluetoothAdapter defaultAdapter = null;

	private class AdapterHandler extends Handler {

		public AdapterHandler(Looper looper) {
			super(looper);

		}

		@Override
		public void handleMessage(Message msg) {
			// Handling what == 1 fetches the default adapter on this looper and wakes one thread
			// waiting on adapterLock.
			synchronized (adapterLock) {
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}

		}

	}

	private class DiscoveryHandler extends Handler {
		@SuppressLint("HandlerLeak") public DiscoveryHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (discoverLock) {
				if (msg.what == 1) {
					if (searchListener != null) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"complete search because stopDiscovery or timeout");

						if (!discoveryComplete) {
							searchListener.discoverComplete();
							discoveryComplete = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Takes timeoutLock before openLock. Because openDevice holds openLock through its connect
	 * wait, this task stalls until an open in progress has returned. Keep this lock order
	 * everywhere to avoid deadlock.
	 */
	private class ConnectTimeoutTask extends TimerTask {
		@Override
		public void run() {
			synchronized (timeoutLock) {
				openLock.lock();
				if (ctrlHandler != null) {
					Message msg = ctrlHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				openLock.unlock();
			}
		}
	}

	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			stopSearch();

		}
	}

	/**
	 * Runs its own looper so that receive callbacks never run on the caller's thread. Message what
	 * == 1 must carry a non-null byte[] in obj, because its length is read before callback is
	 * checked.
	 */
	private class CallbackThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			callbackHandler= new Handler() { @Override
                public void handleMessage(Message msg) {
				Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
						+ msg.what);
				switch (msg.what) {
				case 1:
					byte[] data = (byte[]) msg.obj;
					Log.d("BluetoothCommManager_raw", "Callback data len=" + data.length);
					if (callback != null) {
						callback.onReceive(data);
					}
					break;
				default:
					break;
				}
			}
			};
			Looper.loop();
		}
	}

	/**
	 * Returns 0 when already open or when the link comes up, -1 for a malformed address, -2 for
	 * any setup, pairing or receiver failure, and -3 when the connect wait ran out. openLock stays
	 * held for the whole call, including the waits of up to 10, 40 and 60 seconds, so every return
	 * path must unlock it first.
	 */
	@Override
	public synchronized int openDevice(String identifiers) {


		openLock.lock();
		if (opened) {

			openLock.unlock();
			return 0;
		}

		BluetoothLogger.warn("BluetoothCommManager_raw", "openDevice(String identifiers)");
		BluetoothLogger.warn("BluetoothCommManager_raw", "mac="+identifiers);
		BluetoothLogger.warn("BluetoothCommManager_raw", "commMode = MODE_MASTERSLAVE");
		// Marking discovery complete before stopping the search keeps DiscoveryHandler from firing
		// discoverComplete() again for this open.
		discoveryComplete = true;
		stopSearchDevices();

		commMode = 0;
		aborted = false;

		// pairCondition and stateLock are recreated on every open, so state from an earlier
		// attempt cannot leak into this one.
		pairCondition = new ConditionVariable();

		bondAttempts = 0;

		userBreak = false;

		bondReady = false;
		pairing = false;

		stateLock = new ReentrantLock();

		abortFlag = false;
		setupFailed = false;
		pairResult = -1;
		scanTimedOut = false;

		// A pending scan timeout would otherwise call stopSearch() in the middle of the open.
		if (mScanTimeoutTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		synchronized (bufferLock) {
			receiveBuffer.clear();
			sendBuffer.clear();
		}

		// Android accepts only the upper-case colon form here, such as "00:11:22:AA:BB:CC". A
		// lower-case hex address is rejected and -1 is returned.
		if (BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			// defaultAdapter must already have been filled in by AdapterHandler, otherwise
			// getRemoteDevice below throws NullPointerException.
			bluetoothAdapter = defaultAdapter;

			remoteDevice = bluetoothAdapter.getRemoteDevice(identifiers);
			currentDevice = remoteDevice;

			if (!bluetoothAdapter.isEnabled()) {

				BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
				HandlerThread adapterThread = new HandlerThread(
						"BluetoothOPThread");
				adapterThread.start();
				Handler adapterHandler = new Handler(
						adapterThread.getLooper());

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					appContext2.registerReceiver(mAdapterStateReceiver,
							new IntentFilter(
									BluetoothAdapter.ACTION_STATE_CHANGED),
                            null, adapterHandler);
				} catch (IllegalStateException e) {

					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--1-1-");
					adapterThread.quit();

					openLock.unlock();
					return -2;
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_raw",
							"registerReceiver-unknow Exception catched--3--");
					adapterThread.quit();

					openLock.unlock();
					return -2;
				}
				if (bluetoothAdapter.enable()) {
					// Waits up to 10 seconds for the state receiver. Success is judged by
					// adapterEnabled afterwards, not by the wait itself.
					enableCondition.block(10 * 1000);
					enableCondition.close();

					try {
						appContext2.unregisterReceiver(mAdapterStateReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
					} catch (Exception e) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"--unknown Exception catched--10--");
					}

					adapterThread.quit();
					if (!adapterEnabled) {

						openLock.unlock();
						return -2;
					}
				} else {// 蓝牙开启失败
					BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is opening failed !");
					try {
						appContext2.unregisterReceiver(mAdapterStateReceiver);

					} catch (IllegalArgumentException e) {
						BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
					} catch (Exception e) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"--unknown Exception catched--9--");
					}

					adapterThread.quit();

					openLock.unlock();
					return -2;
				}
			}

			// Discovery is cancelled before connecting, and cancelDiscovery() is called once more
			// just before the setup thread starts.
			if (bluetoothAdapter.isDiscovering()) {
				BluetoothLogger.error("BluetoothCommManager_raw", "is discovering, cancelDisCovery");
				bluetoothAdapter.cancelDiscovery();
			}

			broadcastThread = new HandlerThread(
					"landirobertbluetoothmangerbroadcastthread");
			broadcastThread.start();
			broadcastHandler = new Handler(broadcastThread.getLooper());

			IntentFilter pairFilter = new IntentFilter();
			pairFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			pairFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			// Maximum priority lets this receiver see pairing and bond intents before
			// lower-priority receivers.
			pairFilter.setPriority(Integer.MAX_VALUE);

			try {
				appContext2.registerReceiver(mPairingReceiver, pairFilter, null,
                        broadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--2-1-");
				broadcastThread.quit();

				openLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw",
						"registerReceiver-unknow Exception catched--4--");
				broadcastThread.quit();

				openLock.unlock();
				return -2;
			}

			broadcastReady = false;

			BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--ConnectStateReceiverRegistered="
					+ connectReceiverRegistered);
			// connectReceiverRegistered is static and so spans instances. When it is false, a
			// stale registration is first removed, and IllegalArgumentException there only means
			// nothing was registered.
			if (!connectReceiverRegistered) {

				try {
					appContext2.unregisterReceiver(mDisconnectReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--7--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"--unknown Exception catched--11--");
				}

				connectBroadcastThread = new HandlerThread(
						"landibluetoothmangerbroadcastthreadconnect");
				connectBroadcastThread.start();
				connectBroadcastHandler = new Handler(
						connectBroadcastThread.getLooper());

				IntentFilter connectFilter = new IntentFilter();

				connectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				connectFilter.setPriority(Integer.MAX_VALUE);

				try {

					appContext2.registerReceiver(mDisconnectReceiver, connectFilter,
							null, connectBroadcastHandler);

				} catch (IllegalStateException e) {

					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_raw", "IllegalStateException--3-1-");
					// The pairing receiver is already registered at this point, so it is
					// unregistered here and both helper threads are stopped.
					broadcastThread.quit();

					try {
						appContext2.unregisterReceiver(mPairingReceiver);

					} catch (IllegalArgumentException ex) {
						BluetoothLogger
								.error("BluetoothCommManager_raw",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
					} catch (Exception ex) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"--unknown Exception catched--12--");
					}

					connectBroadcastThread.quit();

					openLock.unlock();
					return -2;
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLogger.error("BluetoothCommManager_raw",
							"registerReceiver-unknow Exception catched--5--");
					broadcastThread.quit();

					try {
						appContext2.unregisterReceiver(mPairingReceiver);

					} catch (IllegalArgumentException ex) {
						BluetoothLogger
								.error("BluetoothCommManager_raw",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
					} catch (Exception ex) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"--unknown Exception catched--12--");
					}

					connectBroadcastThread.quit();

					openLock.unlock();
					return -2;
				}
				connectReceiverRegistered = true;
			}

			setupSucceeded = false;
			setupThread = new SetupConnectionThread(remoteDevice);

			BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--cancelDiscovery");
			bluetoothAdapter.cancelDiscovery();

			BluetoothLogger.warn("BluetoothCommManager_raw", "phone model="+ Build.MODEL);
			// A needPair value of 0 skips bonding entirely and connects straight away.
			if (needPair == 0) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"par file indicate this phone can not pair here.");
				setupThread.setDaemon(true);
				setupThread.start();
				setCurrentState(1);
			} else {
				if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
					bondedBefore = false;
					try {
						// If createBond returns false, the connection is still attempted without
						// pairing.
						if(!BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice)){
							BluetoothLogger.error("BluetoothCommManager_raw", "ClsUtils.createBond fail.");
							setupThread.setDaemon(true);
							setupThread.start();
							setCurrentState(1);

						}else{
							BluetoothLogger.warn("BluetoothCommManager_raw", "opendevice()--wait pair");
							// block() returns true only if the condition was opened within 40
							// seconds and false on timeout. The condition is nulled straight
							// after, so a fresh one is needed per open.
							boolean ret= pairCondition.block(40 * 1000);

							pairCondition.close();
							pairCondition = null;
							if(remoteDevice.getBondState()==BluetoothDevice.BOND_BONDED){
								setupThread.setDaemon(true);
								setupThread.start();
								setCurrentState(1);
							}else {
								BluetoothLogger.debug("BluetoothCommManager_raw", "pairing="+pairing+",block ret="
										+ ret + ",creabBondCount="+bondAttempts);
								// still pairing, or signalled before the retry limit: treat as pairing failure
								if (pairing || (ret && bondAttempts < 6)) {

									broadcastThread.quit();
									try {
										appContext2.unregisterReceiver(mPairingReceiver);

									} catch (IllegalArgumentException e) {
										BluetoothLogger
												.error("BluetoothCommManager_raw",
														"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
									} catch (Exception e) {
										BluetoothLogger.warn("BluetoothCommManager_raw",
												"--unknown Exception catched--13--");
									}

									if (connectBroadcastThread != null) {
										connectBroadcastThread.quit();
										connectBroadcastThread = null;
									} else {
										BluetoothLogger.warn("BluetoothCommManager_raw",
												"broadcastThreadConnect=null");
									}

									try {
										appContext2.unregisterReceiver(mDisconnectReceiver);
										connectReceiverRegistered = false;
									} catch (IllegalArgumentException e) {
										BluetoothLogger.warn("BluetoothCommManager_raw",
												"Receiver not registered--133--");
									} catch (Exception e) {
										BluetoothLogger.warn("BluetoothCommManager_raw",
												"--unknown Exception catched--14--");
									}

									setCurrentState(0);

									if (setupThread != null) {
										setupThread.cancel8();
										SetupConnectionThread threadTemp = setupThread;
										try {
											threadTemp.interrupt();
										} catch (Exception e) {
											BluetoothLogger.warn("BluetoothCommManager_raw",
													"Exception-1-thread_temp.interrupt Exception:"
															+ e);
										}
										setupThread = null;
									}
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									BluetoothLogger.error("BluetoothCommManager_raw",
											"opendevice--pair timeout or pinCode wrong");

									openLock.unlock();

									return -2;
								} else {

									pairResult = 0;

									setupThread.setDaemon(true);
									setupThread.start();
									setCurrentState(1);
								}

							}
						}
					} catch (Exception e) {
						// Any exception from the bond path still leads to a connection attempt,
						// provided setupThread exists.
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager_raw",
								"Exception e--ClsUtils.createBond fail.");
						if(setupThread==null){
							BluetoothLogger.error("BluetoothCommManager_raw",
									"mSetupConnectionThread=null--1--");
							broadcastThread.quit();

							try {
								appContext2.unregisterReceiver(mPairingReceiver);

							} catch (IllegalArgumentException ex) {
								BluetoothLogger
										.error("BluetoothCommManager_raw",
												"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
							} catch (Exception ex) {
								BluetoothLogger.warn("BluetoothCommManager_raw",
										"--unknown Exception catched--13--");
							}

							if (connectBroadcastThread != null) {
								connectBroadcastThread.quit();
								connectBroadcastThread = null;
							} else {
								BluetoothLogger.warn("BluetoothCommManager_raw",
										"broadcastThreadConnect=null");
							}
							try {
								appContext2.unregisterReceiver(mDisconnectReceiver);
								connectReceiverRegistered = false;
							} catch (IllegalArgumentException ex) {
								BluetoothLogger.warn("BluetoothCommManager_raw",
										"Receiver not registered--133--");
							} catch (Exception ex) {
								BluetoothLogger.warn("BluetoothCommManager_raw",
										"--unknown Exception catched--14--");
							}

							setCurrentState(0);

							if (setupThread != null) {
								setupThread.cancel8();
								SetupConnectionThread threadTemp = setupThread;
								try {
									threadTemp.interrupt();
								} catch (Exception ex) {
									BluetoothLogger.warn("BluetoothCommManager_raw",
											"Exception-1-thread_temp.interrupt Exception:"
													+ ex);
								}
								setupThread = null;
							}

							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}


							BluetoothLogger.error("BluetoothCommManager_raw",
									"opendevice--mSetupConnectionThread=null,return -2");

							openLock.unlock();

							return -2;
						}
						setupThread.setDaemon(true);
						setupThread.start();
						setCurrentState(1);
					}

				} else {
					// A device that is already bonded, or in the middle of bonding, connects
					// without a new pairing step.
					bondedBefore = true;
					BluetoothLogger.warn("BluetoothCommManager_raw", "bonded last time, connect directly");
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentState(1);
				}
			}


			long now = System.currentTimeMillis();
			// The result comes from the span, not from block(). For example, a wake-up at 3,000 ms
			// gives span 3,000 and -2 on failure, while running the full 60,000 ms exceeds 59,000
			// and gives -3.
			connectCondition.block(60 * 1000);
			connectCondition.close();
			long span = System.currentTimeMillis() - now;
			connectTimedOut = false;

			// The pairing receiver is needed only while the open is in progress, so it is removed
			// on both success and failure.
			broadcastThread.quit();
			try {
				appContext2.unregisterReceiver(mPairingReceiver);

			} catch (IllegalArgumentException e) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw",
						"--unknown Exception catched--15--");
			}

			if (setupSucceeded) {
				// A user break is honoured even after a successful setup. Resources are released
				// and -2 is returned.
				if (userBreak) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"connecting bluetooth failed,beacuse user BreakOpenProcess--1");
					releaseResources();
					openLock.unlock();
					return -2;

				}

				BluetoothLogger.error("BluetoothCommManager_raw", "creat CtrlThread");
				// Control and callback threads are started only after a successful setup. On
				// failure neither exists.
				ctrlThread = new CtrlThread();
				ctrlThread.start();

					BluetoothLogger.error("BluetoothCommManager_raw", "creat UnpackDataThread");
					unpackThread=new CallbackThread();
					unpackThread.start();
				try {
					// Gives CallbackThread a moment to prepare its looper and assign
					// callbackHandler. Until then, callbackHandler may still hold its earlier
					// value.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Set only after both worker threads start. Later calls then return 0 at once
				// without reopening.
				opened = true;
				scanning = false;
				setCurrentState(2);
				BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth success");

				openLock.unlock();

				return 0;
			} else {
				// connect failed
				BluetoothLogger.error("BluetoothCommManager_raw", "mSetupConnectionSuccess="+ setupSucceeded);

				if (connectBroadcastThread != null) {
					connectBroadcastThread.quit();
					connectBroadcastThread = null;
				} else {
					BluetoothLogger.warn("BluetoothCommManager_raw", "broadcastThreadConnect=null");
				}

				try {
					appContext2.unregisterReceiver(mDisconnectReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--133--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw",
							"--unknown Exception catched--16--");
				}

				// setupFailed and state 0 are set before the setup thread is cancelled.
				setupFailed = true;
				setCurrentState(0);

				if (setupThread != null) {

					// cancel8() runs on its own thread so that a cancel which never returns holds
					// this method for at most the 10-second cancelWait.
					new Thread() {
						@Override
						public void run() {
							setupThread.cancel8();
							cancelWait.open();
						}
					}.start();
					cancelWait.block(10 * 1000);
					cancelWait.close();

					SetupConnectionThread threadTemp = setupThread;
					try {
						threadTemp.interrupt();
					} catch (Exception e) {
						BluetoothLogger.warn("BluetoothCommManager_raw",
								"Exception-1-thread_temp.interrupt Exception:" + e);
					}

					setupThread = null;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BluetoothLogger.error("BluetoothCommManager_raw", "connecting bluetooth failed");

				openLock.unlock();
				if (span > (59 * 1000)) {
					return -3;
				} else {
					return -2;
				}
			}

		} else {
			BluetoothLogger.error("BluetoothCommManager_raw",
					"bluetooth device is not legal,"+identifiers);

			openLock.unlock();
			return -1;
		}

	}

}
