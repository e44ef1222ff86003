package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;

public class PollThread extends CommunicationManagerBase {

	/**
	 * Owns a Looper thread so receive callbacks run off the socket thread, one message at a time
	 * in arrival order.
	 */
	private class CallbackThread extends Thread {
		@Override
		public void run() {
			// Looper.prepare() must come before the Handler is built: the no-argument Handler
			// binds to this thread's Looper and fails without one.
			Looper.prepare();

			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					switch (msg.what) {
					// what 1 carries the received bytes in obj. All other codes are ignored, and
					// data is dropped when no callback is set.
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

			// Blocks here dispatching messages until the Looper is quit. callbackHandler is null
			// until this thread has reached the line above.
			Looper.loop();
		}
	}

	/**
	 * One connection attempt for one device. The method flags live per instance, so each new
	 * thread retries every method.
	 */
	private class SetupConnectionThread extends Thread {
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		// set to 1 once the matching RFCOMM socket creation method has been tried
		private int method1Used = 0;
		private int method2Used = 0;
		private int method3Used = 0;

		/**
		 * Runs the whole connect sequence once. It first tries the socket it already holds, using
		 * the stored delay. If that fails it tries method 1 (insecure socket by SPP_UUID), then
		 * method 3 (secure service record), then method 2 (insecure socket on channel 6), each
		 * only if not already tried. Every exit except the setupFailed ones sets setupSucceeded
		 * and then opens connectCondition.
		 */
		@SuppressLint("NewApi")
		@Override
		public void run() {
			BluetoothLogger.debug("BluetoothCommManager_raw", "BEGIN ConnectThread ");

			BluetoothSocket tmp = null;
			boolean connectSuccessful = false;

			// A break requested before the thread starts returns before any socket is created.
			if (userBreak) {
				BluetoothLogger.error("BluetoothCommManager_raw", "user BreakOpenProcess--1");
				if (setupThread != null)
					setupThread = null;

				setupSucceeded = false;
				connectCondition.open();
				return;
			}

			// mmSocket has no data
			if (socket == null) {
				BluetoothLogger.debug("BluetoothCommManager_raw", "mmSocket=null--0--");
			} else {// mmSocket has data

				// sleep time==1000ms
				if (sleepTime == 1000) {
					try {
						BluetoothLogger
								.debug("BluetoothCommManager_raw",
										"BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");

						// When connectTimedOut is set, every pre-connect delay and the extra retry
						// below are skipped.
						if (connectTimedOut) {
							BluetoothLogger.debug("BluetoothCommManager_raw",
									"user set no delay,so no delay--1");
						} else {// no user set
							if (needPair == 1) {// needPair=1
								if (bondedBefore) {// bonded ok before
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);

								} else {
									// not bonded ok before
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							} else {// needPair=0
								BluetoothLogger
										.debug("BluetoothCommManager_raw",
												"par file indicate need not pair,so sleep 1s");
								Thread.sleep(1000);
							}
						}

						BluetoothLogger
								.debug("BluetoothCommManager_raw", "BEGIN mmSocket.connect()");
						socket.connect();
						connectSuccessful = true;
						// testRfCommMethod records the first method flag set, checked in the order
						// 1, 2, 3. If no flag is set it keeps its previous value.
						if (method1Used == 1) {
							testRfCommMethod = 1;
						} else if (method2Used == 1) {
							testRfCommMethod = 2;

						} else if (method3Used == 1) {
							testRfCommMethod = 3;

						}

						// Save sleep time and needPair
						sleepTime = 1000;

						// needPair is overwritten only when pairResult is 0. Otherwise the saved
						// needPair keeps its loaded value.
						if (pairResult == 0) {
							needPair = pairResult;
						}
						BluetoothCommParam param = new BluetoothCommParam(
								rfCommMethod, sleepTime, needPair);
						// A failed save is only logged. The connection still counts as successful.
						boolean result = saveParam(appContext2, param);
						if (!result) {
							BluetoothLogger
									.error("BluetoothCommManager_raw",
											"saveBluetoothCommParameterToFileSystem() failed");

						}

					} catch (IOException e) {
						BluetoothLogger.error(
								"BluetoothCommManager_raw",
								"connect failed--1--IOException--message="
										+ e.getMessage());
						if (setupThread != null)
							setupThread.cancelConnect();

						connectSuccessful = false;

						// A "Host is down" failure ends the whole sequence at once and skips the
						// remaining fallbacks. Other IO failures fall through to the next stage.
						if (e.getMessage().contains("Host is down")) {
							setupThread = null;
							setupSucceeded = false;

							connectCondition.open();

							return;
						}

					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager_raw",
								"connect failed--1--InterruptedException");
						if (setupThread != null)
							setupThread.cancelConnect();

						connectSuccessful = false;
					} catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager_raw",
								"connect failed--1--NullPointerException");
						if (setupThread != null)
							setupThread.cancelConnect();

						connectSuccessful = false;
					}

					// The setupFailed exits return without opening connectCondition or clearing
					// setupThread. They only count the return in openFailedCount. This check
					// recurs between each stage, so a stage that is already running finishes
					// before it is seen.
					if (setupFailed) {
						BluetoothLogger.error("BluetoothCommManager_raw",
								"openFailedReturned,setup thread now return--1");

						openFailedCount++;
						return;
					}

					// Second chance on the 1000 path: wait 1 s, re-check the break flags, build a
					// fresh socket with rfCommMethod, wait 3 s and connect. On success the saved
					// sleepTime becomes 3000, so the next open starts with the 3 s path.
					if (connectSuccessful == false) {

						if (connectTimedOut) {
							BluetoothLogger.debug("BluetoothCommManager_raw",
									"user set no delay,so no try delay 3s--1");
						} else {// no user set delay

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Break flags are re-checked after each 1 s pause, so a break,
							// calibration, open-with-parameters or pairing request stops the
							// sequence before the next socket is built.
							if (userBreak == true || calibrating == true
									|| openWithPara == true || pairing == true) {
								BluetoothLogger
										.error("BluetoothCommManager_raw", "user BreakOpenProcess--2");

								BluetoothLogger
										.error("BluetoothCommManager_raw",
												"isBreakOpenProcess="
														+ userBreak
														+ ",isCalibrating="
														+ calibrating
														+ ",isOpenWithPara="
														+ openWithPara + ",pairing="
														+ pairing);

								if (setupThread != null)
									setupThread = null;

								setupSucceeded = false;
								connectCondition.open();
								return;
							}
							try {
								if (rfCommMethod == 1) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"sleep 1s failed,try sleep 3s--RfCommMethod=1");
									// Marking the method as used here makes the later fallback for
									// the same method skip itself.
									method1Used = 1;
									tmp = BluetoothReflector
											.createInsecureSocket(
													device.getClass(), device,
													SPP_UUID);

								} else if (rfCommMethod == 2) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"sleep 1s failed,try sleep 3s--RfCommMethod=2");
									method2Used = 1;
									tmp = BluetoothReflector
											.createInsecureSocketByChannel(
													device.getClass(), device,
													6);

								} else if (rfCommMethod == 3) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"sleep 1s failed,try sleep 3s--RfCommMethod=3");
									method3Used = 1;
									tmp = device
											.createRfcommSocketToServiceRecord(SPP_UUID);

								} else {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"sleep 1s failed,try sleep 3s--RfCommMethod is default");
									method1Used = 1;
									tmp = BluetoothReflector
											.createInsecureSocket(
													device.getClass(), device,
													SPP_UUID);
								}

								socket = tmp;

								if (socket == null) {
									BluetoothLogger.error("BluetoothCommManager_raw",
											"mmSocket == null--1--");
								} else {

									Thread.sleep(3000);
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
									socket.connect();
									connectSuccessful = true;

									if (method1Used == 1) {
										testRfCommMethod = 1;

									} else if (method2Used == 1) {
										testRfCommMethod = 2;

									} else if (method3Used == 1) {
										testRfCommMethod = 3;

									}
									// Save sleep time and needPair
									sleepTime = 3000;

									if (pairResult == 0) {
										needPair = pairResult;
									}

									BluetoothCommParam param = new BluetoothCommParam(
											rfCommMethod, sleepTime, needPair);
									boolean result = saveParam(appContext2,
											param);
									if (!result) {
										BluetoothLogger
												.error("BluetoothCommManager_raw",
														"saveBluetoothCommParameterToFileSystem() failed");

									}

								}

							} catch (IOException e) {
								BluetoothLogger.error(
										"BluetoothCommManager_raw",
										"connect failed--1--IOException--message="
												+ e.getMessage());
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;

								if (e.getMessage().contains("Host is down")) {
									setupThread = null;
									setupSucceeded = false;

									connectCondition.open();

									return;
								}

							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw",
										"connect failed--1--InterruptedException");
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								connectSuccessful = false;

							} catch (NoSuchMethodException e) {
								e.printStackTrace();
								connectSuccessful = false;

							} catch (IllegalAccessException e) {
								e.printStackTrace();
								connectSuccessful = false;

							} catch (InvocationTargetException e) {
								e.printStackTrace();
								connectSuccessful = false;

							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw",
										"connect failed--2--NullPointerException");
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;
							}
						}
					}

				} else {// sleep time is not 1000ms

					if (connectSuccessful == false) {
						try {
							if (connectTimedOut) {
								BluetoothLogger.debug("BluetoothCommManager_raw",
										"user set no delay,so no delay--2");
							} else {// no user set delay
								Thread.sleep(3000);
							}

							BluetoothLogger
									.debug("BluetoothCommManager_raw",
											"BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");

							socket.connect();
							connectSuccessful = true;
							if (method1Used == 1) {
								testRfCommMethod = 1;
							} else if (method2Used == 1) {
								testRfCommMethod = 2;

							} else if (method3Used == 1) {
								testRfCommMethod = 3;

							}

							// Save sleep time and needPair
							sleepTime = 3000;

							if (pairResult == 0) {
								needPair = pairResult;
							}
							BluetoothCommParam param = new BluetoothCommParam(
									rfCommMethod, sleepTime, needPair);
							boolean result = saveParam(appContext2, param);
							if (!result) {
								BluetoothLogger
										.error("BluetoothCommManager_raw",
												"saveBluetoothCommParameterToFileSystem() failed");

							}
						} catch (IOException e) {
							BluetoothLogger.error(
									"BluetoothCommManager_raw",
									"connect failed--1--IOException--message="
											+ e.getMessage());
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;

							if (e.getMessage().contains("Host is down")) {
								setupThread = null;
								setupSucceeded = false;

								connectCondition.open();

								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--1--InterruptedException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--3--NullPointerException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						}
					}

				}
			}

			if (setupFailed) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"openFailedReturned,setup thread now return--2");

				openFailedCount++;
				return;
			}

			String phoneModel = Build.MODEL;
			BluetoothLogger.debug("BluetoothCommManager_raw", "phone model=" + phoneModel);
			// Fallbacks run only while no connection has succeeded and aborted is false. The
			// method 1 fallback also requires API level 10 or higher.
			if (connectSuccessful == false && aborted == false) {

				// try other methods, sleep 3s
				if (Build.VERSION.SDK_INT >= 10) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// On model "MX4" with connectTimedOut set, the fallbacks are abandoned just
					// like a user break.
					if (userBreak == true
							|| calibrating == true
							|| openWithPara == true
							|| pairing == true
							|| (phoneModel.equals("MX4") == true && connectTimedOut == true)) {
						BluetoothLogger.error("BluetoothCommManager_raw", "user BreakOpenProcess--4");
						BluetoothLogger
								.error("BluetoothCommManager_raw",
										"isBreakOpenProcess=" + userBreak
												+ ",isCalibrating="
												+ calibrating
												+ ",isOpenWithPara="
												+ openWithPara + ",pairing="
												+ pairing);
						if (setupThread != null)
							setupThread = null;

						setupSucceeded = false;
						connectCondition.open();
						return;
					}

					if (method1Used == 0) {

						BluetoothLogger
								.debug("BluetoothCommManager_raw",
										"try connect--RfCommMethod=1--sleep 3s ");

						try {
							tmp = BluetoothReflector.createInsecureSocket(
									device.getClass(), device, SPP_UUID);
							method1Used = 1;

							socket = tmp;

							try {
								if (socket == null) {
									BluetoothLogger.error("BluetoothCommManager_raw",
											"mmSocket == null--2--");
								} else {
									if (connectTimedOut) {
										BluetoothLogger
												.debug("BluetoothCommManager_raw",
														"user set no delay,so no delay--3");
									} else {// no user set delay
										Thread.sleep(3000);
									}

									BluetoothLogger.debug("BluetoothCommManager_raw",
											"BEGIN mmSocket.connect()---1 ");
									socket.connect();
									connectSuccessful = true;

									if (method1Used == 1) {
										testRfCommMethod = 1;
									}

									// After a fallback succeeds, the winning method is stored, and
									// the saved sleep time is 3000 only if the loaded parameters
									// already said 3000, otherwise 1000.
									rfCommMethod = 1;
									if (commParam.XCP_getSleepTime() == 3000) {
										BluetoothLogger
												.debug("BluetoothCommManager_raw",
														"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}

									if (pairResult == 0) {
										needPair = pairResult;
									}

									BluetoothCommParam param = new BluetoothCommParam(
											rfCommMethod, sleepTime, needPair);
									boolean result = saveParam(appContext2,
											param);
									if (!result) {
										BluetoothLogger
												.error("BluetoothCommManager_raw",
														"saveBluetoothCommParameterToFileSystem() failed");

									}
								}
							} catch (IOException e) {
								BluetoothLogger.error(
										"BluetoothCommManager_raw",
										"connect failed--2--IOException--message="
												+ e.getMessage());

								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;

								if (e.getMessage().contains("Host is down")) {
									setupThread = null;
									setupSucceeded = false;

									connectCondition.open();

									return;
								}

							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw",
										"connect failed--2--InterruptedException");
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;
							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLogger.error("BluetoothCommManager_raw",
										"connect failed--4--NullPointerException");
								if (setupThread != null)
									setupThread.cancelConnect();

								connectSuccessful = false;
							}
						} catch (IOException e1) {
							e1.printStackTrace();
							connectSuccessful = false;
						} catch (IllegalArgumentException e) {
							BluetoothLogger.errorWithException("BluetoothCommManager_raw",
									"IllegalArgumentException-", e);
							e.printStackTrace();
							connectSuccessful = false;
						} catch (NoSuchMethodException e) {
							BluetoothLogger.errorWithException("BluetoothCommManager_raw",
									"NoSuchMethodException-", e);
							e.printStackTrace();
							connectSuccessful = false;

						} catch (IllegalAccessException e) {
							BluetoothLogger.errorWithException("BluetoothCommManager_raw",
									"IllegalAccessException-", e);
							e.printStackTrace();
							connectSuccessful = false;

						} catch (InvocationTargetException e) {
							BluetoothLogger.errorWithException("BluetoothCommManager_raw",
									"InvocationTargetException-", e);
							e.printStackTrace();
							connectSuccessful = false;

						}
					}
				}
			}

			if (setupFailed) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"openFailedReturned,setup thread now return--3");

				openFailedCount++;
				return;
			}

			if (connectSuccessful == false && aborted == false) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (userBreak == true || calibrating == true
						|| openWithPara == true || pairing == true
						|| (phoneModel.equals("MX4") == true && connectTimedOut == true)) {
					BluetoothLogger.error("BluetoothCommManager_raw",
							"isBreakOpenProcess=" + userBreak
									+ ",isCalibrating=" + calibrating
									+ ",isOpenWithPara=" + openWithPara + ",pairing="
									+ pairing);
					BluetoothLogger.error("BluetoothCommManager_raw", "user BreakOpenProcess--5");
					if (setupThread != null)
						setupThread = null;

					setupSucceeded = false;
					connectCondition.open();
					return;
				}

				if (method3Used == 0) {

					BluetoothLogger
							.debug("BluetoothCommManager_raw",
									"try connect--RfCommMethod=3--sleep 3s ");

					try {
						BluetoothLogger.debug("BluetoothCommManager_raw", "RfCommMethod=3 ");
						tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
						method3Used = 1;

						socket = tmp;

						try {
							if (socket == null) {
								BluetoothLogger.error("BluetoothCommManager_raw",
										"mmSocket == null--3--");
							} else {

								if (connectTimedOut) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"user set no delay,so no delay--4");
								} else {// no user set delay
									Thread.sleep(3000);
								}

								BluetoothLogger.debug("BluetoothCommManager_raw",
										"BEGIN mmSocket.connect()---3 ");
								socket.connect();
								connectSuccessful = true;

								if (method3Used == 1) {
									testRfCommMethod = 3;
								}

								rfCommMethod = 3;
								if (commParam.XCP_getSleepTime() == 3000) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									sleepTime = 3000;
								} else {
									sleepTime = 1000;
								}

								if (pairResult == 0) {
									needPair = pairResult;
								}
								BluetoothCommParam param = new BluetoothCommParam(
										rfCommMethod, sleepTime, needPair);
								boolean result = saveParam(appContext2,
										param);
								if (!result) {
									BluetoothLogger
											.error("BluetoothCommManager_raw",
													"saveBluetoothCommParameterToFileSystem() failed");

								}
							}
						} catch (IOException e) {
							BluetoothLogger.error(
									"BluetoothCommManager_raw",
									"connect failed--4--IOException--message="
											+ e.getMessage());
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;

							if (e.getMessage().contains("Host is down")) {
								setupThread = null;
								setupSucceeded = false;

								connectCondition.open();

								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--1--InterruptedException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--6--NullPointerException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						connectSuccessful = false;
					} catch (IllegalArgumentException e) {
						BluetoothLogger.errorWithException("BluetoothCommManager_raw",
								"IllegalArgumentException-", e);
						e.printStackTrace();
						connectSuccessful = false;
					}
				}
			}

			if (setupFailed) {
				BluetoothLogger.error("BluetoothCommManager_raw",
						"openFailedReturned,setup thread now return--4");

				openFailedCount++;
				return;
			}

			if (connectSuccessful == false && aborted == false) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (userBreak == true || calibrating == true
						|| openWithPara == true || pairing == true
						|| (phoneModel.equals("MX4") == true && connectTimedOut == true)) {
					BluetoothLogger.error("BluetoothCommManager_raw", "user BreakOpenProcess--6");
					BluetoothLogger
							.error("BluetoothCommManager_raw",
									"isBreakOpenProcess=" + userBreak
											+ ",isCalibrating=" + calibrating
											+ ",isOpenWithPara=" + openWithPara
											+ ",pairing=" + pairing);
					if (setupThread != null)
						setupThread = null;

					setupSucceeded = false;
					connectCondition.open();
					return;
				}

				if (method2Used == 0) {

					BluetoothLogger
							.debug("BluetoothCommManager_raw",
									"try connect--RfCommMethod=2--sleep 3s ");

					try {
						BluetoothLogger.debug("BluetoothCommManager_raw", "RfCommMethod=2 ");
						tmp = BluetoothReflector.createInsecureSocketByChannel(
								device.getClass(), device, 6);
						method2Used = 1;

						socket = tmp;

						try {
							if (socket == null) {
								BluetoothLogger.error("BluetoothCommManager_raw",
										"mmSocket == null--4--");
							} else {
								if (connectTimedOut) {
									BluetoothLogger
											.debug("BluetoothCommManager_raw",
													"user set no delay,so no delay--5");
								} else {// no user set delay
									Thread.sleep(3000);
								}

								BluetoothLogger.debug("BluetoothCommManager_raw",
										"BEGIN mmSocket.connect()---2 ");
								socket.connect();
								connectSuccessful = true;
								if (method2Used == 1) {
									testRfCommMethod = 2;
								}

								// For method 2, parameters are updated and saved only when
								// pairResult is 0. A connection that succeeds otherwise is used
								// but not persisted.
								if (pairResult == 0) {
									needPair = pairResult;
									rfCommMethod = 1;

									if (commParam.XCP_getSleepTime() == 3000) {
										BluetoothLogger
												.debug("BluetoothCommManager_raw",
														"para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---3 ");
										sleepTime = 3000;
									} else {
										sleepTime = 1000;
									}

									BluetoothCommParam param = new BluetoothCommParam(
											rfCommMethod, sleepTime, needPair);
									boolean result = saveParam(appContext2,
											param);
									if (!result) {
										BluetoothLogger
												.error("BluetoothCommManager_raw",
														"saveBluetoothCommParameterToFileSystem() failed");
									}
								}
							}
						} catch (IOException e) {
							BluetoothLogger.error(
									"BluetoothCommManager_raw",
									"connect failed--3--IOException--message="
											+ e.getMessage());
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;

							if (e.getMessage().contains("Host is down")) {
								setupThread = null;
								setupSucceeded = false;

								connectCondition.open();

								return;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--3--InterruptedException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager_raw",
									"connect failed--7--NullPointerException");
							if (setupThread != null)
								setupThread.cancelConnect();

							connectSuccessful = false;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						connectSuccessful = false;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						connectSuccessful = false;

					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						connectSuccessful = false;

					} catch (IllegalAccessException e) {
						e.printStackTrace();
						connectSuccessful = false;

					} catch (InvocationTargetException e) {
						e.printStackTrace();
						connectSuccessful = false;

					}
				}
			}

			// Reached after every stage has either failed or been skipped. A failed open still
			// clears setupThread and wakes the waiter.
			if (connectSuccessful == false) {
				BluetoothLogger.error("BluetoothCommManager_raw", "connect failed");

				setupThread = null;
				setupSucceeded = false;

				connectCondition.open();

				return;
			} else {
				BluetoothLogger.debug("BluetoothCommManager_raw", "connect ok");

				// connectedSocket is published before setupSucceeded, so it is set by the time the
				// waiter sees success.
				connectedSocket = socket;

				setupThread = null;

				// Cancels any earlier exchange thread before starting one on the new socket, so
				// only one ExchangeThread is left holding a reference here. The 50 ms sleep after
				// start() delays the success signal by that long.
				if (callbackTask != null) {
					callbackTask.cancel();
					callbackTask = null;
				}

				callbackTask = new ExchangeThread(socket);

				callbackTask.start();

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// setupSucceeded must be written before connectCondition.open(), because a thread
				// blocked on the condition reads it right after waking.
				setupSucceeded = true;

				connectCondition.open();
			}
		}

	}

	/**
	 * Timer callback that posts a control message with arg1 14 and no payload to ctrlHandler. It
	 * does nothing if ctrlHandler is null.
	 */
	private class BondTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Takes timeoutLock, then openLock. Code that holds both must take them in the same
			// order, or the two can deadlock.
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

	/**
	 * Runs on the timer's thread, not the main thread, and ends an ongoing search.
	 */
	private class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");

			stopSearch();
		}
	}

	private enum OpenState {
		NOTSTART, START, FINISHED
	};

	private static String libVersion = "btRaw_1.1.4.0804";
	private static PollThread instance;
	private BluetoothAdapter bluetoothAdapter;
	private static Context appContext2 = null;

	private boolean setupSucceeded = false;
	private ConditionVariable connectCondition = null;

	/**
	 * Standard Serial Port Profile UUID, used for methods 1 and 3.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private boolean setupFailed = false;

	private boolean bondedBefore = false;
	/**
	 * -1 means not loaded. For example, sleepTime -1 is not 1000, so the first attempt uses the 3
	 * s path.
	 */
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;
	/**
	 * Only the value 0 is ever copied into needPair.
	 */
	private short pairResult = -1;

	private SetupConnectionThread setupThread;
	private ExchangeThread callbackTask;

	private BluetoothCommParam commParam = null;

	private boolean aborted = false;
	private boolean openWithPara = false;
	private boolean userBreak = false;
	private boolean pairing = false;
	private BluetoothSocket connectedSocket;

	// RFCOMM method that last connected successfully
	private static short testRfCommMethod = -1;

	/**
	 * Static flag. When true, it skips all pre-connect delays, and on "MX4" it also stops the
	 * fallbacks.
	 */
	private static boolean connectTimedOut = false;
	/**
	 * Counts setup threads that stopped on setupFailed. Each thread adds at most one.
	 */
	private static int openFailedCount = 0;

	private boolean calibrating = false;
}
