package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager2 extends CommunicationManagerBase {

	public static final int ERROR_TIMEOUT = -3;

	public static final int ERROR_INTERNAL = -12;

	private enum ConnectState {
		NOTSTART, START, FINISHED
	};

	// main thread and control thread synchronized flag
	private Lock connectLock = null;
	private boolean closing = false;
	private boolean reading = false;
	private ConditionVariable readCondition = null;
	private int cancelCount = 0;
	private int errorCount = 0;
	private long ackTimeout = 1000;

	private CommunicationCallBack callback = null;

	private boolean lrcError = false;
	private boolean aborted = false;

	private static Handler callbackHandler = null;
	private BluetoothAdapter adapter;

	private int frameNum = 75536;
	private int lastFrameNum = 75536;

	private Timer ackTimer = null;

	private int commMode = -1;
	private boolean sending = false;

	private DownloadCallback downloadCallback = null;

	private boolean downloading = false;

	// frame parsing state, guarded by frameLock
	private FrameState frameState = FrameState.STX;
	private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private CommPacket frameParser = null;
	private byte checksum = 0;
	private Object frameLock = new Object();

	private boolean bluetoothEnabled = false;

	private class ControlThread extends Thread {
		@Override
		public void run() {
			// A Looper must exist on this thread before a Handler can be built on it.
			Looper.prepare();
			// The handler is created inside run(), so it stays null until this thread has started,
			// and it handles every message on this thread's looper.
			callbackHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BluetoothLogger.error("BluetoothCommManager_noAck",
							"CtrlThread handleMessage result:" + msg.arg1);
					// Every message takes connectLock here, and each branch below must release it
					// exactly once before returning. Callbacks are started on new threads only
					// after the unlock, so user code never runs on this looper or under the lock.
					connectLock.lock();
					BluetoothLogger.error("BluetoothCommManager_noAck",
							"CtrlThread  lock 1");
					if (msg.arg1 == 0) {
						// read data success
						final CommFrame cFrame = (CommFrame) msg.obj;
						if (cFrame == null) {
							BluetoothLogger.error("BluetoothCommManager_noAck",
									"recvCommData==null");
						}
						BluetoothLogger.error("BluetoothCommManager_noAck",
								"Device state:" + getDeviceState());
						switch (getDeviceState()) {
						case 0:

							connectLock.unlock();
							break;
						case 1:

							connectLock.unlock();
							break;
						case 2:

							connectLock.unlock();
							break;
						case 3:

							connectLock.unlock();
							break;
						case 4: // receiving
							if (cFrame == null) {
								BluetoothLogger.warn(
										"BluetoothCommManager_noAck",
										"recvCommData==null in ctrl thread");
							}
							if (cFrame.getPayload() == null) {
								BluetoothLogger
										.warn("BluetoothCommManager_noAck",
												"recvCommData.getData()==null in ctrl thread");
							}
							BluetoothLogger.warn("BluetoothCommManager_noAck",
									"SUCCESS STATE_RECVING");
							frameNum = cFrame.getSequence();
							BluetoothLogger
									.warn("BluetoothCommManager_noAck",
											"SUCCESS STATE_RECVING,FrameNum= "
													+ frameNum);
							// In the receiving state, 'A', 'N' and 'P' frames are dropped. 'D'
							// carries data, 'M' carries progress, and any other code ends the
							// exchange with error 11.
							if (cFrame.getCode() != ((byte) 'A')
									&& cFrame.getCode() != ((byte) 'N')
									&& cFrame.getCode() != ((byte) 'P')) {

								if (cFrame.getCode() == ((byte) 'D')) {
									if (aborted) {
										BluetoothLogger
												.warn("BluetoothCommManager_noAck",
														"lastStateIsConnected=true,set it false--2");
										aborted = false;
									}
									// The payload is copied into a final array before the lock is
									// released, because the callback thread reads it later.
									final byte[] data = new byte[cFrame
											.getPayload().size()];
									for (int i = 0; i < cFrame
											.getPayload().size(); i++) {
										data[i] = cFrame.getPayload()
												.get(i);
									}
									// This records the sequence number of the last data frame
									// handed over.
									lastFrameNum = frameNum;

									resetFrameState();

									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}

									connectLock.unlock();

									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"downloadFlag="
															+ downloading
															+ ",commMode="
															+ commMode);
									// received data goes to the normal
									// callback only when not downloading
									if (!downloading) {
										if (commMode == 0) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="
																	+ sending);
											// In master-slave mode a data frame is delivered only
											// while an exchange is pending. Clearing the flag
											// means a second response is not delivered. When
											// commMode is neither 0 nor 1, nothing is delivered.
											if (sending) {
												sending = false;
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onReceive(data);
													}
												}.start();
											}

										} else if (commMode == 1) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"CtrlThead:commMode=MODE_DUPLEX");
											// In duplex mode every data frame is delivered, with
											// no pending exchange required.
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onReceive(data);
												}
											}.start();
										}
									}
								} else {
									if (cFrame.getCode() == ((byte) 'M')) {
										if (aborted) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"lastStateIsConnected=true,set it false--3");
											aborted = false;
										}
										final byte[] data = new byte[cFrame
												.getPayload().size()];
										for (int i = 0; i < cFrame
												.getPayload().size(); i++) {
											data[i] = cFrame
													.getPayload()
													.get(i);
										}
										// A progress frame leaves sending, the frame state and the
										// ack timer as they are, so the exchange keeps waiting for
										// its data frame.
										if (!downloading) {
											connectLock.unlock();
											if (commMode == 0) {
												if (sending) {
													new Thread() {
														public void run() {
															if (callback != null)
																callback.onProgress(data);

														}
													}.start();
												}

											} else if (commMode == 1) {
												new Thread() {
													public void run() {
														if (callback != null)
															callback.onProgress(data);
													}
												}.start();
											}

										}
									} else {
										if (aborted) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"lastStateIsConnected=true,set it false--4");
											aborted = false;
										}
										if (ackTimer != null) {
											ackTimer.cancel();
											ackTimer = null;
										}
										resetFrameState();
										connectLock.unlock();
										// errors go to the normal callback
										// only when not downloading
										if (!downloading) {
											if (sending) {
												sending = false;
											}
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onError(
																11,
																"Recving StateExchage state error,prompt send command again.");
												}
											}.start();
										}
									}
								}
							} else {
								BluetoothLogger
										.warn("BluetoothCommManager_noAck",
												"COMMAND/NAK/PARAMATER ABANDON");
								if (aborted) {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"lastStateIsConnected=true,set it false--1");
									aborted = false;
									// The state returns to connected only when the aborted flag
									// was set.
									setConnectState(2);
								}
								connectLock.unlock();
							}
							break;
						case 5: // cancelling
							if (cFrame.getCode() == ((byte) 'C')) {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"cancel success!");
								resetFrameState();
								connectLock.unlock();
								if (!downloading) {
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(
														12,
														"Cancel success.");
										}
									}.start();
								}
							} else {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"cancell failed!");

								if (cFrame.getCode() == ((byte) 'D')) {
									final byte[] data = new byte[cFrame
											.getPayload().size()];
									for (int i = 0; i < cFrame.getPayload()
											.size(); i++) {
										data[i] = cFrame.getPayload().get(i);
									}
									frameNum = cFrame.getSequence();
									lastFrameNum = frameNum;
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"downloadFlag="
															+ downloading
															+ ",commMode="
															+ commMode);

									if (!downloading) {
										if (commMode == 0) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"CtrlThead:commMode=MODE_MASTERSLAVE");
										} else if (commMode == 1) {
											BluetoothLogger
													.warn("BluetoothCommManager_noAck",
															"CtrlThead:commMode=MODE_DUPLEX");
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onReceive(data);
												}
											}.start();
										}
									}

								}
								// The cancel is resent on counts 1 and 2. The third failure gives
								// up and reports error 13. The counter is not reset on this path.
								cancelCount++;
								if (cancelCount > 2) {
									resetFrameState();
									connectLock.unlock();
									if (!downloading) {
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(
															13,
															"Cancel failed.");
											}
										}.start();
									}
								} else {
									// retry the cancel command
									ackTimeout = 1000;
									CommFrame cmdFrame = new CommFrame(
											(byte) 'C', null);
									sendCommData(cmdFrame);
									connectLock.unlock();
								}
							}
							break;
						case 6: // shutting down
							if (cFrame.getCode() == ((byte) 'S')) {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"shutdown success!");
								connectLock.unlock();
								// Opening the condition releases every thread blocked on it, and
								// it stays open until it is closed.
								readCondition.open();
							} else {
								BluetoothLogger.error(
										"BluetoothCommManager_noAck",
										"shutdown failed!");
								// Shutdown follows the same pattern as cancel: two resends, then
								// the third failure releases the waiters anyway.
								errorCount++;
								if (errorCount > 2) {
									connectLock.unlock();
									readCondition.open();
								} else {
									ackTimeout = 1000;
									CommFrame shutdownFrame = new CommFrame(
											(byte) 'S', null);
									sendCommData(shutdownFrame);
									connectLock.unlock();
								}
							}
							break;
						default:
							break;
						}
					} else if (msg.arg1 == 20) {
						// channel disconnected
						BluetoothLogger
								.error("BluetoothCommManager_noAck",
										"ctrl thread--disconnect,deviceState="
												+ getDeviceState());
						connectLock.unlock();
						// During a download, a disconnect goes only to downloadCallback with -11.
						// Otherwise it goes to callback with 20.
						if (downloading) {
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"ctrl thread--disconnect,is download");
							new Thread() {
								public void run() {
									if (downloadCallback != null) {
										downloadCallback.onDownloadError(-11);
									}
								}
							}.start();
						} else {
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"ctrl thread--disconnect,is not download");
							new Thread() {
								public void run() {
									if (callback != null)
										callback.onError(
												20,
												"Bluetooth channel disconnected");
								}
							}.start();
						}
						// Resources are closed only after the lock is released and the disconnect
						// callback has been started.
						closeResource();
					} else {
						// other error
						final CommError commError = new CommError(
								8,
								"Unknown Error, call closeResource and open device again.");
						// The code from msg.arg1 replaces the default 8 before the message is
						// derived from it.
						commError.setErrorCode(msg.arg1);
						commError.setMessageByCode(msg.arg1);
						if (msg.arg1 == 7) {
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"ctrlThead--FRAMEFORMAT ERROR,code="
											+ msg.arg1);
							// The frame-format error drops connectLock before taking frameLock and
							// reacquires it afterwards, so this path never holds both locks at
							// once. The switch below still runs under connectLock.
							connectLock.unlock();
							synchronized (frameLock) {
								// clear the state to refind frame stx
								frameState = FrameState.STX;
								frameBuffer.clear();
								sendBuffer.clear();
								// This local shadows the frameNum field and is only logged; the
								// field keeps its value.
								int frameNum = frameParser
										.getAddress();
								BluetoothLogger
												.error(
														"BluetoothCommManager_noAck",
														"ctrlThead--FRAMEFORMAT ERROR,frameNum ="
																+ frameNum);
								// A fresh parser, an STX state and a zero checksum discard any
								// partial frame, so parsing restarts at the next start byte.
								frameParser = new CommPacket();
								checksum = 0;
							}
							connectLock.lock();
						}

						BluetoothLogger.warn("BluetoothCommManager_noAck",
								"DeviceState=" + getDeviceState());
						switch (getDeviceState()) {
						case 0:

							connectLock.unlock();
							break;
						case 1:

							connectLock.unlock();
							break;
						case 2: // connected
							if (msg.arg1 == 7) {
								BluetoothLogger.warn(
										"BluetoothCommManager_noAck",
										"STATE_CONNECTED--lrcError=" + lrcError);
								// An LRC error is only logged and cleared here; no frame is sent.
								if (lrcError) {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"STATE_CONNECTED--LRC ERROR,send NAK");
									lrcError = false;
								}
							}

							connectLock.unlock();
							break;
						case 3: // sending
							// Code 14 in the sending state reports a timeout only in master-slave
							// mode with a pending exchange. Duplex mode stays silent.
							if (msg.arg1 == 14) {
								BluetoothLogger.warn(
										"BluetoothCommManager_noAck",
										"wait data timeout--state=STATE_SENDING");

								if (!downloading) {
									if (commMode == 0
											&& sending) {
										sending = false;
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onTimeout();
											}
										}.start();
									}
								}

							}
							connectLock.unlock();
							break;
						case 4: // receiving
							if (msg.arg1 == 7) {
								BluetoothLogger.warn(
										"BluetoothCommManager_noAck",
										"STATE_RECVING--lrcError=" + lrcError);

								if (lrcError) {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"STATE_RECVING--LRC ERROR,send NAK");
									lrcError = false;
								}
								connectLock.unlock();
							} else {
								// Any error other than a frame-format error abandons the current
								// receive: it resets the frame state and stops the ack timer.
								resetFrameState();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								connectLock.unlock();
								if (msg.arg1 == 14) {
									BluetoothLogger
											.warn("BluetoothCommManager_noAck",
													"wait data timeout--state=STATE_RECVING");
									if (!downloading) {
										BluetoothLogger
												.warn("BluetoothCommManager_noAck",
														"ctrlThead:timeout,commMode="
																+ commMode
																+ ",isExchanging="
																+ sending);
										if (commMode == 0
												&& sending) {
											sending = false;
											new Thread() {
												public void run() {
													if (callback != null)
														callback.onTimeout();
												}
											}.start();
										}
									}
								} // other error
								else {
									if (!downloading) {
										if (sending) {
											sending = false;
										}
										new Thread() {
											public void run() {
												if (callback != null)
													callback.onError(
															commError.getErrorCode(),
															commError.getErrorMessage());
											}
										}.start();
									}
								}
							}
							break;
						case 5: // cancelling
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"cancel failed!");
							cancelCount++;
							if (cancelCount > 2) {
								resetFrameState();
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								connectLock.unlock();
								if (!downloading) {
									if (sending) {
										sending = false;
									}
									new Thread() {
										public void run() {
											if (callback != null)
												callback.onError(
														13,
														"Cancel failed.");
										}
									}.start();
								}
							} else {
								ackTimeout = 1000;
								CommFrame cmdFrame = new CommFrame((byte) 'C',
										null);
								sendCommData(cmdFrame);
								connectLock.unlock();
							}
							break;
						case 6: // shutting down
							BluetoothLogger.error(
									"BluetoothCommManager_noAck",
									"shutdown failed!");
							errorCount++;
							if (errorCount > 2) {
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								connectLock.unlock();
								readCondition.open();
								// After three shutdown failures, the pending exchange is dropped
								// without any callback.
								if (!downloading && sending) {
									sending = false;
								}
							} else {
								ackTimeout = 1000;
								CommFrame shutdownFrame = new CommFrame(
										(byte) 'S', null);
								sendCommData(shutdownFrame);
								connectLock.unlock();
							}
							break;
						default:
							break;
						}

					}

				}
			};
			Looper.loop();
		}
	}

	/**
	 * Runs on the looper it is given. Message 1 fetches the default adapter and then wakes one
	 * thread waiting on handlerLock. The monitor must be held to call notify().
	 */
	private class AdapterHandler extends Handler {

		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (handlerLock) {
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();

					handlerLock.notify();
				}
			}
		}

	}

	/**
	 * Runs on the Timer's thread, not on the control thread.
	 */
	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager_noAck",
					"ScanTimeoutTask--run()");
			stopDiscovery3();
		}
	}

	@Override
	public int getCommunicationMode() {
		// This is always 0, independent of the commMode field.
		return 0;
	}

	@Override
	public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK;
	}

	/**
	 * These are the fields of one frame in wire order, with the sequence number and length each
	 * split into high and low bytes. Parsing returns to STX to resynchronise.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
}
