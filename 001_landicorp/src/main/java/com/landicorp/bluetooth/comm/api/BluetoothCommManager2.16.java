package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Opens a Bluetooth serial (SPP) link by trying several RFCOMM socket creation methods in turn,
 * with pauses between them. The method, delay and pairing flag that worked are saved through
 * saveCommParam so a later open can start with them.
 */
public class BluetoothCommManager2 extends CommunicationManagerBase {
	private static final String TAG = "BluetoothCommManager_noAck";
	
	/**
	 * This is the standard Serial Port Profile service UUID. The UUID-based socket methods below
	 * all depend on it.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private ConnectThread setupThread;
	private ConnectedThread connectedThread;

	/**
	 * The thread that waits on this is released by open() when setup ends. Every path writes
	 * setupSucceeded before calling open(), so the waiter reads the final result.
	 */
	private ConditionVariable connectCondition = null;
	private boolean setupFailed = false;
	
	public static final int ERR_UNKNOWN = -1;
	public static final int ERROR_TIMEOUT = -3;

	private boolean setupSucceeded = false;

	private static Context appContext;

	private boolean bondRequested = false;

	private BluetoothSocket mmSocket;
	// set while opening with parameters
	private boolean aborted2 = false;

	// setup socket process breaked by user
	private boolean userAborted = false;
	
	private boolean pairing = false;

	public static final int ERR_CONNECT = -4;

	private boolean calibrating = false;
	
	private static int apiLevel = 0;

	/**
	 * Static, so the value lasts across instances. 1, 2 and 3 name the socket creation method that
	 * last connected, with the same numbering as rfCommMethod.
	 */
	private static short connectedMethod = -1; 
	private static boolean waitingForBond = false; 

	private boolean bondedLastTime = false; 
	/**
	 * -1 means no saved value. sleepTime is only ever set to 1000 or 3000, and any other value, -1
	 * included, takes the 3 s path in run6.
	 */
	private short rfCommMethod = -1; 
	private short sleepTime = -1; 
	private short needPair = -1; 
	private short bondResult = -1; 
	private BluetoothCommParam commParam = null; 

	private enum ConnectState {
		NOTSTART, START, FINISHED
	}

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

	private class ScanTimeoutTask extends TimerTask {
		public void onScanTimeout() {
			BluetoothLogger.error(TAG,"ScanTimeoutTask--run()");
			stopDiscovery3();
		}
		
	}
	
	private class ConnectThread extends Thread {
		private BluetoothSocket socket;
		private final BluetoothDevice device;

		/**
		 * Each flag goes to 1 once its creation method has been tried. The later fallback stages
		 * skip a method whose flag is already set, so no method is tried twice in one run.
		 */
		private int method1Used;
		private int method2Used;
		private int method3Used;

		public ConnectThread(BluetoothDevice device)
				throws IOException, IllegalArgumentException,
				NoSuchMethodException, IllegalAccessException,
				InvocationTargetException {
			this.socket = null;
			this.device = device;

			this.method1Used = 0;
			this.method2Used = 0;
			this.method3Used = 0;

		}

		/**
		 * Attempts run in order: the saved method, one retry with a 3 s delay, then fallbacks with
		 * method 1, method 3 and method 2. Each step runs only if the previous one failed, and the
		 * whole sequence stops early on abort, "Host is down" or setupFailed.
		 */
		@SuppressLint("NewApi")
		public void run6() {
			BluetoothLogger.warn(TAG, "BEGIN ConnectThread ");
			boolean connected = false;

			
			// An abort requested before any attempt still has to release the waiter, or the opener
			// would block until its own timeout.
			if (userAborted) {
				BluetoothLogger.error(TAG, "user BreakOpenProcess--1");
				if (setupThread != null) {
					setupThread = null;
				}
				setupSucceeded = false;
				connectCondition.open();
				return;
			}
			

			// This first block runs only when a socket already exists at this point. Otherwise
			// control falls through to the fallback stages.
			if (null != socket) {
				// A saved delay of 1000 first tries after about 1 s and, on failure, retries once
				// after 3 s. Any other saved delay goes straight to a single 3 s attempt.
				if (sleepTime == 1000) {
					try {
						BluetoothLogger
								.warn(TAG,
										"BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						// if user set para ,then no delay
						if (waitingForBond) {
							BluetoothLogger.warn(TAG,
									"user set no delay,so no delay--1");
						} else {
							// Example: needPair 1 with no bond last time waits 3000 ms, and every
							// other case waits 1000 ms. When waitingForBond is set, no wait
							// happens at all.
							if (needPair == 1) {
								if (bondedLastTime) {
									BluetoothLogger
											.warn(TAG,
													"par file indicate need pair,bonded Last Time,so sleep 1s");

									Thread.sleep(1000);

								} else {
									// sleep 3s if not bond last time
									BluetoothLogger
											.warn(TAG,
													"par file indicate need pair,not bonded Last Time,so sleep 3s");

									Thread.sleep(3000);
								}
							} else {
								// sleep 1s default
								BluetoothLogger.warn(TAG,
										"par file indicate need not pair,so sleep 1s");

								Thread.sleep(1000);

							}

						}

						BluetoothLogger.warn(TAG,
								"BEGIN mmSocket.connect()");
						socket.connect();
						connected = true;

						// The flags are checked in the order 1, 2, 3, so if more than one is set,
						// the lowest-numbered method is the one recorded.
						if (method1Used == 1) {
							connectedMethod = 1;
						} else if (method2Used == 1) {
							connectedMethod = 2;
						} else if (method3Used == 1) {
							connectedMethod = 3;
						}

						// new param is sleep 1s
						sleepTime = 1000;
		
						// A bond result of 0 overwrites needPair before saving, so the next open
						// is not told to pair.
						if (bondResult == 0) {
							needPair = bondResult;
						}
				
						// save new param
						BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
						if( !saveCommParam(appContext, param) ){
							BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
						}

					} catch (IOException e1) {
						BluetoothLogger
								.error(TAG,
										"connect failed--1--IOException--message="
												+ e1.getMessage());
						if (null != setupThread) {
							setupThread.cancel6();
						}
						connected = false;

						// "Host is down" ends the whole sequence at once, because no other method
						// is expected to reach the device.
						if (e1.getMessage().contains("Host is down")) {
							// if host is down, no need to try
							setupThread = null;
							setupSucceeded = false;
							connectCondition.open();
							return;
						}
					} catch (InterruptedException ex) {
						ex.printStackTrace();

						BluetoothLogger
								.error(TAG,
										"connect failed--1--InterruptedException");
						if (null != setupThread) {
							setupThread.cancel6();
						}
						connected = false;
					} catch (NullPointerException ex) {
						ex.printStackTrace();

						BluetoothLogger
								.error(TAG,
										"connect failed--1--NullPointerException");
						if (null != setupThread) {
							setupThread.cancel6();
						}
						connected = false;
					}

					// A setupFailed return increments apiLevel and, unlike the other exits,
					// neither calls connectCondition.open() nor changes setupSucceeded.
					if (setupFailed == true) {
						BluetoothLogger
								.error(TAG,
										"openFailedReturned,setup thread now return--1");
						apiLevel++;
						return;
					}

					// no success even try method before with 1s delay
					if (connected == false) {
						// try sleep 3s and than connect again
						if (waitingForBond) {
							BluetoothLogger
									.warn(TAG,
											"user set no delay,so no try delay 3s--1");
						} else {
							// The 1 s pause comes before the abort check, so a user abort or a
							// calibration that starts during the failed attempt is still seen
							// here.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
							if (userAborted || calibrating || aborted2
									|| pairing) {
								BluetoothLogger.error(TAG,
										"user BreakOpenProcess--2");
								BluetoothLogger.error(TAG, "isBreakOpenProcess="
										+ userAborted + ",isCalibrating="
										+ calibrating + ",isOpenWithPara="
										+ aborted2 + ",pairing=" + pairing);

								if (setupThread != null) {
									setupThread = null;
								}
								setupSucceeded = false;
								connectCondition.open();

								return;
							}
							try {
								// The retry rebuilds the socket with the saved method. Method 2
								// always uses RFCOMM channel 6, while methods 1 and 3 look the
								// service up by SPP_UUID.
								if (rfCommMethod == 1) {
									BluetoothLogger
											.warn(TAG,
													"sleep 1s failed,try sleep 3s--RfCommMethod=1");

									method1Used = 1;

									this.socket = BluetoothReflector
											.createInsecureSocket(
													device.getClass(), device,
													SPP_UUID);

								} else if (rfCommMethod == 2) {
									BluetoothLogger
											.warn(TAG,
													"sleep 1s failed,try sleep 3s--RfCommMethod=2");
									method2Used = 1;
									this.socket = BluetoothReflector
											.createInsecureSocketByChannel(
													device.getClass(), device, 6);
							
								} else if (rfCommMethod == 3) {
									// method3
									BluetoothLogger
											.warn(TAG,
													"sleep 1s failed,try sleep 3s--RfCommMethod=3");
									method3Used = 1;
									this.socket = device
											.createRfcommSocketToServiceRecord(SPP_UUID);
							
								} else {
									// not set param,defalt method1
									BluetoothLogger
											.warn(TAG,
													"sleep 1s failed,try sleep 3s--RfCommMethod is default");
									method1Used = 1;
									this.socket = BluetoothReflector
											.createInsecureSocket(
													device.getClass(), device,
													SPP_UUID);
							
								}					

								if (this.socket == null) {
									BluetoothLogger
											.error(TAG, "mmSocket == null--1--");
								} else {
									// The retry waits 3 s before connecting, which is why success
									// on this path saves sleepTime 3000.
									Thread.sleep(3000);

									BluetoothLogger
											.warn(TAG,
													"BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
									this.socket.connect();

									connected = true;
							
									if (method1Used == 1) {
										connectedMethod = 1;
									} else if (method2Used == 1) {
										connectedMethod = 2;
									} else if (method3Used == 1) {
										connectedMethod = 3;
									}

									// new param is sleep 3s
									sleepTime = 3000;
									if (bondResult == 0) {
										needPair = bondResult;
									}

									// save new param
									BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
									if( !saveCommParam(appContext, param) ){
										BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
									}

								}
							} catch (IOException e1) {
								BluetoothLogger
										.error(TAG,
												"connect failed--1--IOException--message="
														+ e1.getMessage());
								if (null != setupThread) {
									setupThread.cancel6();
								}
								connected = false;

								if (e1.getMessage().contains("Host is down")) {
									// if host is down, no need to try
									setupThread = null;
									setupSucceeded = false;
									connectCondition.open();
									return;
								}
							} catch (InterruptedException ex) {
								ex.printStackTrace();

								BluetoothLogger
										.error(TAG,
												"connect failed--1--InterruptedException");
								if (null != setupThread) {
									setupThread.cancel6();
								}
								connected = false;
							} catch (IllegalArgumentException ex) {
								ex.printStackTrace();
								connected = false;
							} catch (NoSuchMethodException ex) {
								ex.printStackTrace();

								connected = false;
							} catch (IllegalAccessException ex) {
								ex.printStackTrace();

								connected = false;
							} catch (InvocationTargetException ex) {
								ex.printStackTrace();

								connected = false;
							} catch (NullPointerException ex) {
								ex.printStackTrace();

								BluetoothLogger
										.error(TAG,
												"connect failed--2--NullPointerException");
								if (null != setupThread) {
									setupThread.cancel6();
								}
								connected = false;
							}
						}
					}					
				} else {
					
					// This path is taken for any saved delay other than 1000. It makes a single
					// attempt, and waitingForBond skips the 3 s wait.
					if (connected == false) {
						try {
							// if user set para ,then no delay
							if (waitingForBond) {
								BluetoothLogger.warn(TAG,
										"user set no delay,so no delay--2");
							} else {
								Thread.sleep(3000);
							}

						
							BluetoothLogger
									.warn(TAG,
											"BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
							this.socket.connect();
							connected = true;

							// new param is sleep 3s
							sleepTime = 3000;
							
							if (method1Used == 1) {
								connectedMethod = 1;
							} else if (method2Used == 1) {
								connectedMethod = 2;
							} else if (method3Used == 1) {
								connectedMethod = 3;
							}

							if (bondResult == 0) {
								needPair = bondResult;
							}

							// save new param
							BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
							if( !saveCommParam(appContext, param) ){
								BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
							}

						} catch (IOException e1) {
							BluetoothLogger
									.error(TAG,
											"connect failed--1--IOException--message="
													+ e1.getMessage());
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;

							if (e1.getMessage().contains("Host is down")) {
								// if host is down, no need to try
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--1--InterruptedException");
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;
						} catch (NullPointerException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--3--NullPointerException");
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;
						}
					}
				}
			} else {

				if (connected == false) {
					BluetoothLogger.warn(TAG, "mmSocket=null--0--");
				}

			}

			// After the first block, setupFailed is checked again before each fallback stage, so a
			// failed open stops further attempts.
			if (setupFailed == true) {
				BluetoothLogger
						.error(TAG,
								"openFailedReturned,setup thread now return--2");

				apiLevel++;
				return;
			}

			BluetoothLogger.warn(TAG, "phone model=" + Build.MODEL);
			// Fallbacks run only while no bond has been requested. This first one also requires
			// SDK level 10 or higher.
			if (connected == false && !bondRequested
					&& android.os.Build.VERSION.SDK_INT >= 10) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				// On the MX4 model, waitingForBond also stops the fallbacks, in addition to the
				// usual abort flags.
				if (userAborted
						|| calibrating
						|| aborted2
						|| pairing
						|| (Build.MODEL.equals("MX4") && waitingForBond)) {
					BluetoothLogger.error(TAG, "user BreakOpenProcess--4");
					BluetoothLogger.error(TAG, "isBreakOpenProcess="
							+ userAborted + ",isCalibrating=" + calibrating
							+ ",isOpenWithPara=" + aborted2 + ",pairing="
							+ pairing);

					if (setupThread != null) {
						setupThread = null;
					}
					setupSucceeded = false;
					connectCondition.open();

					return;
				}
				// Method 1 is skipped if it was already used as the saved method or in the retry.
				if (method1Used == 0) {
					BluetoothLogger.warn(TAG,
							"try connect--RfCommMethod=1--sleep 3s ");

					// method1
					try {

						this.socket = BluetoothReflector.createInsecureSocket(
								device.getClass(), device, SPP_UUID);
						method1Used = 1;
						try {
							if (this.socket == null) {
								BluetoothLogger.error(TAG, "mmSocket == null--2--");
							} else {
								// if user set para ,then no delay
								if (waitingForBond) {
									BluetoothLogger
											.warn(TAG,
													"user set no delay,so no delay--3");
								} else {
									Thread.sleep(3000);
								}
								BluetoothLogger.warn(TAG,
										"BEGIN mmSocket.connect()---1 ");
								this.socket.connect();
								connected = true;

								if (method1Used == 1) {
									connectedMethod = 1;

								} 
								rfCommMethod = 1;
								// A fallback success keeps a 3 s delay only if the stored
								// parameters already said 3000. Otherwise it saves 1000, even
								// though this attempt waited 3 s.
								if (commParam.XCP_getSleepTime() == 3000) {
									BluetoothLogger
											.warn(TAG,
													"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}
								
								if (bondResult == 0) {
									needPair = bondResult;
								}

								// save new param
								BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
								if( !saveCommParam(appContext, param) ){
									BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}

							}
						} catch (IOException e1) {
							BluetoothLogger
									.error(TAG,
											"connect failed--2--IOException--message="
													+ e1.getMessage());
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;

							if (e1.getMessage().contains("Host is down")) {
								// if host is down, no need to try
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--2--InterruptedException");
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;
						} catch (NullPointerException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--4--NullPointerException");
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;
						}

					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					} catch (IllegalArgumentException ex) {
						BluetoothLogger.errorWithException(TAG,
								"IllegalArgumentException-", ex);
						ex.printStackTrace();
						connected = false;
					} catch (NoSuchMethodException ex) {
						BluetoothLogger.errorWithException(TAG,
								"NoSuchMethodException-", ex);
						ex.printStackTrace();
						connected = false;
					} catch (IllegalAccessException ex) {
						BluetoothLogger.errorWithException(TAG,
								"IllegalAccessException-", ex);
						ex.printStackTrace();
						connected = false;
					} catch (InvocationTargetException ex) {
						BluetoothLogger.errorWithException(TAG,
								"InvocationTargetException-", ex);
						ex.printStackTrace();
						connected = false;
					}
				}

			}

			if (setupFailed == true) {
				BluetoothLogger
						.error(TAG,
								"openFailedReturned,setup thread now return--3");
				apiLevel++;
				return;
			}
			// no success even try method1 with 1s delay
			if (connected == false && !bondRequested) {
				// method1 failed,then try method3
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				if (userAborted
						|| calibrating
						|| aborted2
						|| pairing
						|| (Build.MODEL.equals("MX4") && waitingForBond)) {
					BluetoothLogger.error(TAG,
							"isBreakOpenProcess=" + userAborted
									+ ",isCalibrating=" + calibrating
									+ ",isOpenWithPara=" + aborted2
									+ ",pairing=" + pairing);

					BluetoothLogger.error(TAG, "user BreakOpenProcess--5");
					if (setupThread != null) {
						setupThread = null;
					}
					setupSucceeded = false;
					connectCondition.open();

					return;
				}
				// Method 3 uses the platform's createRfcommSocketToServiceRecord with SPP_UUID.
				// Unlike the other methods, it does not go through BluetoothReflector.
				if (method3Used == 0) {
					BluetoothLogger.warn(TAG,
							"try connect--RfCommMethod=3--sleep 3s ");
					try {
						BluetoothLogger.warn(TAG, "RfCommMethod=3 ");

						this.socket = device
								.createRfcommSocketToServiceRecord(SPP_UUID);

						method3Used = 1;
						try {
							if (this.socket == null) {
								BluetoothLogger.error(TAG, "mmSocket == null--3--");
							} else {
								// if user set para ,then no delay
								if (waitingForBond) {
									BluetoothLogger
											.warn(TAG,
													"user set no delay,so no delay--4");
								} else {
									Thread.sleep(3000);
								}
								BluetoothLogger.warn(TAG,
										"BEGIN mmSocket.connect()---3 ");
								this.socket.connect();
								connected = true;

								if (method3Used == 1) {
									connectedMethod = 3;
								} 
								rfCommMethod = 3;

								if (commParam.XCP_getSleepTime() == 3000) {
									BluetoothLogger
											.warn(TAG,
													"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}

								if (bondResult == 0) {
									needPair = bondResult;
								}

								// save new param
								BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
								if( !saveCommParam(appContext, param) ){
									BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}

							}
						} catch (IOException e1) {
							BluetoothLogger
									.error(TAG,
											"connect failed--4--IOException--message="
													+ e1.getMessage());
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;

							if (e1.getMessage().contains("Host is down")) {
								// if host is down, no need to try
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--1--InterruptedException");
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;
						} catch (NullPointerException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--6--NullPointerException");
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;
						}

					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					} catch (IllegalArgumentException ex) {
						BluetoothLogger.errorWithException(TAG,
								"IllegalArgumentException-", ex);
						ex.printStackTrace();
						connected = false;
					}
				}
			}

			if (setupFailed == true) {
				BluetoothLogger
						.error(TAG,
								"openFailedReturned,setup thread now return--4");

				apiLevel++;
				return;
			}
			// no success even try method3 with 1s delay
			if (connected == false && !bondRequested) {
				// method3 failed,then try method2
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				if (userAborted
						|| calibrating
						|| aborted2
						|| pairing
						|| (Build.MODEL.equals("MX4") && waitingForBond)) {
					BluetoothLogger.error(TAG, "user BreakOpenProcess--6");
					BluetoothLogger.error(TAG,
							"isBreakOpenProcess=" + userAborted
									+ ",isCalibrating=" + calibrating
									+ ",isOpenWithPara=" + aborted2
									+ ",pairing=" + pairing);

					if (setupThread != null) {
						setupThread = null;
					}
					setupSucceeded = false;
					connectCondition.open();

					return;
				}
				// method2
				if (method2Used == 0) {
					BluetoothLogger.warn(TAG,
							"try connect--RfCommMethod=2--sleep 3s ");
					try {
						BluetoothLogger.warn(TAG, "RfCommMethod=2 ");

						this.socket = BluetoothReflector
								.createInsecureSocketByChannel(
										device.getClass(), device, 6);

						method2Used = 1;
						try {
							if (this.socket == null) {
								BluetoothLogger.error(TAG, "mmSocket == null--4--");
							} else {
								// if user set para ,then no delay
								if (waitingForBond) {
									BluetoothLogger
											.warn(TAG,
													"user set no delay,so no delay--5");
								} else {
									Thread.sleep(3000);
								}

								BluetoothLogger.warn(TAG,
										"BEGIN mmSocket.connect()---2 ");
								this.socket.connect();
								connected = true;

								if (method2Used == 1) {
									connectedMethod = 2;

								}

								// A method 2 success saves parameters only when bondResult is 0,
								// and in that case it saves rfCommMethod as 1 with needPair 0.
								if (bondResult == 0) {
									needPair = bondResult;
									rfCommMethod = 1;

									if (commParam.XCP_getSleepTime() == 3000) {
										BluetoothLogger
												.warn(TAG,
														"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---3 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}

									// save new param
									BluetoothCommParam param = new BluetoothCommParam(rfCommMethod,sleepTime, needPair );
									if( !saveCommParam(appContext, param) ){
										BluetoothLogger.error(TAG, "saveBluetoothCommParameterToFileSystem() failed");
									}

								}

							}
						} catch (IOException e1) {
							BluetoothLogger
									.error(TAG,
											"connect failed--3--IOException--message="
													+ e1.getMessage());
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;

							if (e1.getMessage().contains("Host is down")) {
								// if host is down, no need to try
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--3--InterruptedException");
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;
						} catch (NullPointerException ex) {
							ex.printStackTrace();

							BluetoothLogger
									.error(TAG,
											"connect failed--7--NullPointerException");
							if (null != setupThread) {
								setupThread.cancel6();
							}
							connected = false;
						}

					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
						connected = false;
					} catch (NoSuchMethodException ex) {
						ex.printStackTrace();
						connected = false;
					} catch (IllegalAccessException ex) {
						ex.printStackTrace();
						connected = false;
					} catch (InvocationTargetException ex) {
						ex.printStackTrace();
						connected = false;
					}
				}
			}

			// Every failure that reaches this point releases the waiter with setupSucceeded false.
			if (connected == false) {

				BluetoothLogger.error(TAG, "connect failed");
				setupThread = null;
				setupSucceeded = false;
				connectCondition.open();
				return;
			}

			BluetoothLogger.warn(TAG, "connect ok");

			// mmSocket is set only after a successful connect(), so it never holds a socket that
			// failed to connect in this run.
			mmSocket = socket;

			setupThread = null;
			// Any earlier ConnectedThread is cancelled and dropped before the new one starts, so
			// only one reader owns a socket at a time.
			if (connectedThread != null) {
				connectedThread.cancel5();

				connectedThread = null;
			}
			connectedThread = new ConnectedThread(socket);
			connectedThread.start();

			// The waiter is released only after the reader thread has started and 100 ms have
			// passed. setupSucceeded is set before open() so the waiter sees true.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			setupSucceeded = true;
			connectCondition.open();
		}
	}
}
