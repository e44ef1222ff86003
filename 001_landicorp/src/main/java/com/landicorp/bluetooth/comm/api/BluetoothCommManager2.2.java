package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager2 extends CommunicationManagerBase {

	private static String version = "btNoACK_1.1.4.0804";
	
	private enum ConnectState {
		NOTSTART, START, FINISHED
	};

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

	private static BluetoothCommManager2 instance = null;
	private Lock connectLock = null;
	private boolean connected2 = false;
	private boolean closing = false;

	private static Context appContext = null;
	private ConditionVariable connectCondition = null;
	private ConditionVariable pairCondition = null;

	private ConditionVariable readCondition = null;

	private static boolean connectReceiverRegistered = false;
	private ConditionVariable cancelCondition = null;

	private BluetoothCommParam commParam = null;

	private String pinCode = "0000";
	private boolean needSetPin = false;
	private boolean authenticated = false;

	private BluetoothDevice remoteDevice = null;
	private static BluetoothDevice lastRemoteDevice = null; 
	private int bondCount = 0;
	private int bondState = 0;

	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private byte checksum = 0;

	private boolean userAborted = false;
	private boolean pairing = false;

	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_DISCOVERY_FAILED = -13;
	private static boolean testMode = false;
	private static short connectedMethod = -1;
	private static short defaultParamBaud = -1;
	private static short testSleepTime = -1;
	private static boolean waitingForBond = false;
	private static int apiLevel = 0;

	private int frameNum2;

	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	private BluetoothAdapter defaultAdapter = null;
	private AdapterHandler adapterInitHandler = new AdapterHandler(Looper.getMainLooper());
	private Object handlerLock = new Object();
	private static boolean closeNoWaitAclDisconnectBroadcast = false;

	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			stopDiscovery3();
		}

	}

	private class DiscoveryCompleteHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public DiscoveryCompleteHandler(Looper mainLooper) {
			super(mainLooper);

		}

		@Override
		public void handleMessage(Message msg) {

			synchronized (discoveryLock) {
				if (msg.what == 1 && searchListener != null) {
					BluetoothLogger.warn("BluetoothCommManager_noAck","complete search because stopDiscovery or timeout");

					// report completion to the listener only once
					if (!openInProgress) {
						searchListener.discoverComplete();
						openInProgress = true;
					}
				}
			}
		}
	}
	
	private BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothLogger.error("BluetoothCommManager_noAck", "receive PairingRequest Broadcast:"
					+ intent.getAction());

			// the device extra may be null
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			if(device==null){
				BluetoothLogger.warn("BluetoothCommManager_noAck", "device is null");
				return;
			}
			
			BluetoothLogger.error("BluetoothCommManager_noAck", "BluetoothDevice="+device);
			BluetoothLogger.error("BluetoothCommManager_noAck", "btDeviceCmp="+BluetoothCommManager2.lastRemoteDevice);
			if (!lastRemoteDevice.equals(device)) {
				BluetoothLogger.error("BluetoothCommManager_noAck", "BluetoothDevice is not equal last,exit");
				return;
			}
			BluetoothLogger.warn("BluetoothCommManager_noAck", "BluetoothDevice equal last,coutinue...");

			
			if (intent.getAction().equals(
					"android.bluetooth.device.action.PAIRING_REQUEST")) {
				BluetoothLogger.warn("BluetoothCommManager_noAck", "PairingRequest");
				pairing = true;

				int type = intent.getIntExtra(
						"android.bluetooth.device.extra.PAIRING_VARIANT",
						Integer.MIN_VALUE);
				
				BluetoothLogger.warn("BluetoothCommManager_noAck", "Pair type=" + type);

				try {
					if (needSetPin) {
						
						String pin = pinCode;

						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"needSetpin=true--user ready setpin");

						if (type == 0) {
							if (!BluetoothReflector.setPinCode(device
									.getClass(), device, pin)) {
								BluetoothLogger.error("BluetoothCommManager_noAck",
										"setPin fail");
							}
						} else if (type == 1) {
							if (!BluetoothReflector.setPasskey(device.getClass(),
									device, pin)) {
								BluetoothLogger.error("BluetoothCommManager_noAck",
										"setPasskey fail");
							}
						} else if (type == 2) {
							if (!BluetoothReflector.confirmPairing(device
									.getClass(), device, true)) {
								BluetoothLogger
										.error("BluetoothCommManager_noAck",
												"setPairingConfirmation fail");
							}
						} else if (type == 3) {
							if (!BluetoothReflector.confirmPairing(device
									.getClass(), device, true)) {
								BluetoothLogger
										.error("BluetoothCommManager_noAck",
												"setPairingConfirmation fail");
							}
						} else if (type == 4) {
							// nothing to do for this pairing variant
						} else if (type == 5) {
							if (!BluetoothReflector.setOutOfBandData(device
									.getClass(), device, pin)) {
								BluetoothLogger
										.error("BluetoothCommManager_noAck",
												"setRemoteOutOfBandData fail");
							}
						} else {
							BluetoothLogger.error("BluetoothCommManager_noAck",
									"Incorrect pairing type received");
						}
					} else {
						
						if (authenticated) {
							int len = device.getName().length();
							String pin = device.getName().substring(len - 4);

							BluetoothLogger.warn("BluetoothCommManager_noAck",
									"defaultNeedSetpin=true--ready setpin");

							if (type == 0) {
								if (!BluetoothReflector.setPinCode(device
										.getClass(), device, pin)) {
									BluetoothLogger.error(
											"BluetoothCommManager_noAck",
											"setPin fail");
								}
							} else if (type == 1) {
								if (!BluetoothReflector.setPasskey(device
										.getClass(), device, pin)) {
									BluetoothLogger.error(
											"BluetoothCommManager_noAck",
											"setPasskey fail");
								}
							} else if (type == 2) {
								if (!BluetoothReflector
										.confirmPairing(device.getClass(),
												device, true)) {
									BluetoothLogger
											.error("BluetoothCommManager_noAck",
													"setPairingConfirmation fail");
								}
							} else if (type == 3) {
								if (!BluetoothReflector
										.confirmPairing(device.getClass(),
												device, true)) {
									BluetoothLogger
											.error("BluetoothCommManager_noAck",
													"setPairingConfirmation fail");
								}
							} else if (type == 4) {
								// nothing to do for this pairing variant
							} else if (type == 5) {
								if (!BluetoothReflector.setOutOfBandData(device
										.getClass(), device, pin)) {
									BluetoothLogger
											.error("BluetoothCommManager_noAck",
													"setRemoteOutOfBandData fail");
								}
							} else {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"Incorrect pairing type received");
							}

						} else {
							BluetoothLogger.warn("BluetoothCommManager_noAck",
									"defaultNeedSetpin=false--not setpin");
						}
					}
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"PAIRING failed");
					e.printStackTrace();
				}
			} else if (intent.getAction().equals(
					"android.bluetooth.device.action.BOND_STATE_CHANGED")) {

				BluetoothLogger
						.warn("BluetoothCommManager_noAck",
								"ACTION_BOND_STATE_CHANGED--device.getBondState()="
										+ device.getBondState());

				switch (device.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"BOND_NONE--no bonded");
					bondState = BluetoothDevice.BOND_NONE;
					if (userAborted) {
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"BOND_NONE--no bonded--isBreakOpenProcess="
										+ userAborted);
						if (pairCondition != null) {
							pairCondition.open();
							BluetoothLogger
									.warn("BluetoothCommManager_noAck",
											"BOND_NONE--mSetupBondCondition.open");
						}
					} else {
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"BOND_NONE--no bonded--isBreakOpenProcess="
										+ userAborted);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"BOND_NONE--no bonded--pairing=" + pairing);
						if (!pairing) {
							BluetoothLogger.warn("BluetoothCommManager_noAck",
									"BOND_NONE--no bonded--creatBondCount="
											+ bondCount);
							if (bondCount < 6) {
								try {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"BOND_NONE--no bonded--createBond again...");
									bondCount = bondCount + 1;
									if (!BluetoothReflector.createBond(remoteDevice.getClass(), remoteDevice)) {
										BluetoothLogger
												.error("BluetoothCommManager_noAck",
														"ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
									}
								} catch (Exception e) {
									e.printStackTrace();
									BluetoothLogger
											.error("BluetoothCommManager_noAck",
													"BOND_NONE--no bonded--ClsUtils.createBond Exception e");
								}
							} else {
								if (pairCondition != null) {
									pairCondition.open();
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"BOND_NONE--mSetupBondCondition.open");
								}
							}
						} else {
							BluetoothLogger
									.warn("BluetoothCommManager_noAck",
											"BOND_NONE--no bonded--pairing, no createBond again");
							if (pairCondition != null) {
								pairCondition.open();
								BluetoothLogger
										.warn("BluetoothCommManager_noAck",
												"BOND_NONE--mSetupBondCondition.open");
							}
						}

					}
					break;
				case BluetoothDevice.BOND_BONDING:
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"BOND_BONDING--is bonding......");
					bondState = BluetoothDevice.BOND_BONDING;
					break;
				case BluetoothDevice.BOND_BONDED:
					BluetoothLogger.warn("BluetoothCommManager_noAck",
							"BOND_BONDED--finish bonding");
					bondState = BluetoothDevice.BOND_BONDED;
					if (pairCondition != null) {
						pairCondition.open();
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"BOND_BONDED--mSetupBondCondition.open");
					}
					break;
				default:
					break;
				}
			}
		}
	};

	private short frameLength = 0;
	private int frameNumber = 0;
	private CalibrateParamCallback calibrateCallback = null;
	private String calibrateDeviceName = null;
	private double calibrateProgressDone = 0;
	private double calibrateProgressTotal = 0;
	private BluetoothCommParam calibrateParam = null;
	private boolean calibrating = false;
	private boolean calibrateStopped = false;
	private static int[] frameStateTable;
	
	private BluetoothCommManager2(Context context) {
		Log.w("BluetoothCommManager_noAck", "BluetoothManager version="
				+ version);
		appContext = context;

		connectLock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		connectCondition = new ConditionVariable();
		cancelCondition = new ConditionVariable();
		readCondition = new ConditionVariable();
		bluetoothEnabled = false;
		connected2 = false;
		closing = false;
		frameState = FrameState.STX;
		frameBuffer.clear();
		sendBuffer.clear();
		checksum = 0x00;

		commParam = (BluetoothCommParam) new ParamLoader<>(
				"bluetooth")
				.load("com/landicorp/liu/comm/api/BluetoothCommParams.xml");
		BluetoothLogger.warn(
				"BluetoothCommManager_noAck",
				"phone model=" + Build.MODEL
						+ ",rfCommMethod="
						+ commParam.XCP_getRfCommMethod() + ",SleepTime="
						+ commParam.XCP_getSleepTime() + ",needPair="
						+ commParam.XCP_getNeedPair());
		
		try {
			int num = new Random(256).nextInt();
			byte frNum = (byte)(num % 256);
			BluetoothLogger.warn("BluetoothCommManager_noAck", "creator fun--framNum ="+frNum);
			FrameUtil.initialize(2048,(short)frNum,(short)0,(byte)1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// the adapter is obtained on the main thread; from other threads the main-thread handler does it
		if (Looper.myLooper() == Looper.getMainLooper()) {
			defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			synchronized (handlerLock) {
				Message msg = adapterInitHandler.obtainMessage(1);
				msg.sendToTarget();
				try {
					handlerLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void initialize(Context context) {
		appContext = context;
	}

	private Context getContext() {
		return appContext;
	}
	
	public static String getLibraryVersion() {
		return version;
	}
	
	public static synchronized BluetoothCommManager2 getInstance3(Context context) {
		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"getInstance(Context ctx) begin!" + "Context=" + context);
		Log.w("BluetoothCommManager_noAck", "BluetoothManager version=" + version);
		if (instance == null) {
			BluetoothLogger.warn(
					"BluetoothCommManager_noAck",
					"mBtCommManager == null, creat a new mBtCommManager!");
			instance = new BluetoothCommManager2(context);
		} else {

			if (context != instance.getContext()) {
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"context is not equal last, refresh it!");

				BluetoothLogger
						.warn("BluetoothCommManager_noAck",
								"getInstance()--ConnectStateReceiverRegistered="
										+ connectReceiverRegistered);

				// the receiver registered on the previous context is removed before switching
				if (connectReceiverRegistered) {
					if (aclReceiver != null) {
					BluetoothLogger.warn("BluetoothCommManager_noAck","unregister bluetoothConnectStateRequest Receiver");
					try {
						appContext.unregisterReceiver(aclReceiver);
						connectReceiverRegistered = false;
					} catch (IllegalArgumentException e) {
						BluetoothLogger.warn("BluetoothCommManager_noAck", "Receiver not registered--1--");
					} catch (Exception e) {
						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"--unknown Exception catched--1--");
					}
					}
				}

				instance.initialize(context);
			}

		}

		return instance;
	}
	
	public static BluetoothCommManager2 getDefault() {
		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"getInstance() begin!");
		Log.w("BluetoothCommManager_noAck", "BluetoothManager version=" + version);
		if (instance == null) {
			return null;
		} else {
			return instance;
		}
	}
	
	public static short getHeaderLength() {
		return connectedMethod;
	}

	public static short getFooterLength() {
		return defaultParamBaud;
	}

	public static short getChecksumLength() {
		return testSleepTime;
	}

	public static void setDebugLevel(int level) {
		apiLevel = level;
	}

	public static int getLastError() {
		return apiLevel;
	}

	public static boolean isDebugEnabled() {
		return testMode;
	}

	/**
	 * This method is used to set bluetooth parameters,
	 */
	public static void configure(boolean testMode, short para) {
		
		BluetoothLogger.warn("BluetoothCommManager_noAck",
				"setTestBluetoothParameter:testMode=" + testMode + ",para="
						+ para);

		BluetoothCommManager2.testMode = testMode;

		if (BluetoothCommManager2.testMode) {
			switch (para) {
			case 1:
				defaultParamBaud = 0;
				connectedMethod = 3;
				testSleepTime = 3000;
				break;
			case 2:
				defaultParamBaud = 0;
				connectedMethod = 3;
				testSleepTime = 1000;
				break;
			case 3:
				defaultParamBaud = 1;
				connectedMethod = 3;
				testSleepTime = 3000;
				break;
			case 4:
				defaultParamBaud = 1;
				connectedMethod = 3;
				testSleepTime = 1000;
				break;
			case 5:
				defaultParamBaud = 0;
				connectedMethod = 1;
				testSleepTime = 3000;
				break;
			case 6:
				defaultParamBaud = 0;
				connectedMethod = 1;
				testSleepTime = 1000;
				break;
			case 7:
				defaultParamBaud = 1;
				connectedMethod = 1;
				testSleepTime = 3000;
				break;
			case 8:
				defaultParamBaud = 1;
				connectedMethod = 1;
				testSleepTime = 1000;
				break;
			case 9:
				defaultParamBaud = 0;
				connectedMethod = 2;
				testSleepTime = 3000;
				break;
			case 10:
				defaultParamBaud = 0;
				connectedMethod = 2;
				testSleepTime = 1000;
				break;
			case 11:
				defaultParamBaud = 1;
				connectedMethod = 2;
				testSleepTime = 3000;
				break;
			case 12:
				defaultParamBaud = 1;
				connectedMethod = 2;
				testSleepTime = 1000;
				break;
			case 13:// no delay
				BluetoothCommManager2.testMode = false;
				waitingForBond = true;
				BluetoothLogger.warn("BluetoothCommManager_noAck",
						"setTestBluetoothParameter--user set no delay");
				break;
			default:
				BluetoothCommManager2.testMode = false;
				break;
			}

			BluetoothLogger
					.warn("BluetoothCommManager_noAck", "user set btParameter:needPair="
							+ defaultParamBaud + ",RfCommMethodNum="
							+ connectedMethod + ",SleepTime=" + testSleepTime);
		}
	}
	
	public static void setCloseNoWaitAclDisconnect(boolean closeNoWaitAclDisconnect){
		BluetoothLogger
		.warn("BluetoothCommManager_noAck", "setCloseNoWaitAclDisconnectBroadcast--enable=" + closeNoWaitAclDisconnect);
		
		closeNoWaitAclDisconnectBroadcast = closeNoWaitAclDisconnect;
	}
	
	private int getFrameNum(){
		return frameNum2;
	}
	
	private void setConnectState(int connState){
		frameNum2 = connState;
	}

}
