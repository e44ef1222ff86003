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
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	private static Context appContext;
	private boolean setupSucceeded = false;
	/**
	 * Must be assigned before connectDevice runs. Every exit except the setupFailed returns calls
	 * open() on it.
	 */
	private ConditionVariable connectCondition = null;
	
	/**
	 * Every socket made here targets this service UUID, except the channel-based method 2.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private boolean setupFailed = false;
	private boolean bondedLastTime = false;
	/**
	 * -1 means unset. Values 1, 2 and 3 select the socket creation method, and on retry any other
	 * value is treated as method 1.
	 */
	private short rfCommMethod = -1;
	/**
	 * -1 until loaded. The connect code branches on 1000 and otherwise waits 3 s. Only 1000 or
	 * 3000 is ever saved.
	 */
	private short sleepTime = -1;
	/**
	 * Sent to saveCommParam with each successful connect. It changes only when pairResult is 0.
	 */
	private short needPair = -1;
	private short pairResult = -1;
	private SetupConnectionThread setupThread;
	private ExchangeThread connectedThread;
	private BluetoothCommParam commParam = null;
	public static final int RESULT_ZERO = 0;
	
	private boolean bondComplete = false;
	private boolean scanTimedOut = false;
	private boolean breakRequested = false;
	private boolean pairing = false;
	public static final int RESULT_TWO = 2;
	public static final int RESULT_MINUS_TWO = -2;
	public static final int RESULT_MINUS_THREE = -3;
	public static final int RESULT_MINUS_FOUR = -4;
	/**
	 * Static, so the method that last connected is shared by all instances.
	 */
	private static short testRfCommMethod = -1;
	/**
	 * Static. When set, it skips the pre-connect delays in every instance.
	 */
	private static boolean broadcastStopped = false;

	private static int activeTasks = 0;
	private boolean calibrateFlag = false;

	private enum ProgressState {
		NOTSTART,
		START,
		FINISHED
	}

	private enum DownloadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

	/**
	 * States in the order of the frame fields: start byte, type, two-byte number, two-byte length,
	 * data, LRC and end byte.
	 */
	private enum FrameParseState {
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

	public interface ResultCallback {
		void onResult(int result);
	}
	
///////////////////////Connect to Device//////////////////

	private class SetupConnectionThread extends Thread {
		private BluetoothSocket socket;
		private final BluetoothDevice device;
		private int connectAttempts;//0:method1未尝试过 1：尝试过method1
		private int triedMethod2 ;//0:method2没未尝试过 1：尝试过method2
		private int triedMethod3 ;//0:method3没未尝试过 1：尝试过method3

		@SuppressLint("NewApi") public void connectDevice() {
			BluetoothLogger.warn("BluetoothCommManager", "BEGIN ConnectThread ");
			boolean connectFailed = true;

			// Fallback order is fixed. First the saved rfCommMethod is tried with the saved delay.
			// If the saved delay was 1 s, the same method is retried with a 3 s delay. Then method
			// 1 is tried (SDK 10 and later only), then method 3, then method 2. Each later stage
			// runs only while connectFailed is true and bondComplete is false. The
			// connectAttempts, triedMethod3 and triedMethod2 flags keep each method to one try per
			// thread.
			if(!breakRequested){


			if (socket != null) {
				// A saved delay of 1000 ms waits 1 s before the first connect. It waits 3 s
				// instead when needPair is 1 and the devices were not bonded last time. Any other
				// saved delay takes the 3 s branch further down.
				if(sleepTime == 1000){
					try {
						BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
						if(broadcastStopped){
							BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--1");
						}else{
							if(needPair == 1){
								if (bondedLastTime) {//If those two device were paired before
									BluetoothLogger.warn("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
									Thread.sleep(1000);
								} else {//If those two device were't paired before
									BluetoothLogger.warn("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
									Thread.sleep(3000);
								}
							}else{
								BluetoothLogger.warn("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
								Thread.sleep(1000);
							}
						}
						BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()");
						socket.connect();//连接建立之前的可能会阻塞。
						
				        connectFailed = false;
				        // When several tried flags are set, the first match wins: connectAttempts,
				        // then triedMethod2, then triedMethod3. Only the static testRfCommMethod
				        // changes here. The rfCommMethod that gets saved keeps its loaded value.
				        if(connectAttempts == 1){
							testRfCommMethod = 1;
				        }else if(triedMethod2 == 1){
				        	testRfCommMethod = 2;
				        }else if(triedMethod3 == 1){
				        	testRfCommMethod = 3;
				        }
				        sleepTime = 1000;
						// needPair is replaced only by a pairResult of 0. Any other pairResult,
						// including the initial -1, leaves the value loaded from the parameter
						// file.
						if(pairResult == 0){
							needPair= pairResult;
						}
				        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
						
				        if(saveCommParam(appContext,btCommPara)){
				        	
				        }else{
				        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
				        }
				        
					
					} catch (IOException e) {
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
						// A "Host is down" message ends the whole setup at once, with no further
						// methods tried. Other IOExceptions fall through to the next fallback
						// stage.
						if(e.getMessage().contains("Host is down")){
							setupThread = null;
							setupSucceeded = false;
							connectCondition.open();
							return;
						}
						
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--InterruptedException");
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
					}catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--NullPointerException");
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
					}

					if(setupFailed){
						BluetoothLogger.error("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
						++activeTasks;
						return;
					}
					
					if (connectFailed) {
						if(broadcastStopped){
							BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
						}else{
						 try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						// Abort requests are checked only after the 1 s pause and before a new
						// socket is made. So breakRequested, calibrateFlag or scanTimedOut take
						// effect between attempts, not during a blocking connect().
						if(breakRequested||calibrateFlag||scanTimedOut){
							BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--2");
							BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
							if(setupThread!=null){
								setupThread = null;
							}

							setupSucceeded = false;
							connectCondition.open();
							return;
						}

						// Retry after a failed 1 s attempt. A new socket is made with the same
						// rfCommMethod, where any value other than 2 or 3 counts as 1, and the
						// connect waits 3 s. On success 3000 is saved as the delay.
						try {//try creating a new socket
							if (rfCommMethod == 1) {//sleep 1s会失败的，所以用sleep3s
								BluetoothLogger.warn("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
								connectAttempts = 1;
								socket = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
							} else if (rfCommMethod == 2) {//sleep 1s会失败的，所以用sleep3s
								BluetoothLogger.warn("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
								triedMethod2 = 1;
								// Same fixed channel 6 as the method 2 fallback stage.
								socket = BluetoothReflector.createInsecureSocketByChannel(device.getClass(), device, 6);
							} else if (rfCommMethod == 3) {//sleep 1s会失败的，所以用sleep3s
								BluetoothLogger.warn("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
								triedMethod3 = 1;
								socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
							} else {//默认method1
								BluetoothLogger.warn("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod is default");
								connectAttempts = 1;
								socket = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
							}

							if (socket == null) {
								BluetoothLogger.error("BluetoothCommManager", "mmSocket == null--1--");
							} else {

								// Make a connection to the BluetoothSocket
								Thread.sleep(3000);// 3s 
								BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
								socket.connect();

								connectFailed = false;

						        // save rfCommMethod and testSendFrameSleepTime after connected
						        if(connectAttempts == 1){
									testRfCommMethod = 1;
						        }else if(triedMethod2 == 1){
						        	testRfCommMethod = 2;
						        }else if(triedMethod3 == 1){
						        	testRfCommMethod = 3;
						        }
						        sleepTime = 3000;
								
								if(pairResult == 0){
									needPair= pairResult;
								}
								
						        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
								
						        if(saveCommParam(appContext,btCommPara)){
						        	
						        }else{
						        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
						        }

							}
						} catch (IOException e) {
							BluetoothLogger.error("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
							if(e.getMessage().contains("Host is down")){
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}

						} catch (InterruptedException e1) {
							e1.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--1--InterruptedException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;

						} catch (IllegalArgumentException e) {
							e.printStackTrace();

							connectFailed = true;
						} catch (NoSuchMethodException e) {
							e.printStackTrace();

							connectFailed = true;
						} catch (IllegalAccessException e) {
							e.printStackTrace();

							connectFailed = true;
						} catch (InvocationTargetException e) {
							e.printStackTrace();

							connectFailed = true;
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--2--NullPointerException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}
						}
						
					}

					
					
				}
				
				else if (connectFailed) {

					// Reached whenever sleepTime is not 1000. It makes one connect on the existing
					// socket after a 3 s wait, and a success saves 3000 as the delay.
					try {

						if (broadcastStopped) {
							BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--2");
						} else {
							Thread.sleep(3000);
						}
						BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
						socket.connect();
						
				        connectFailed = false;

				        // save rfCommMethod and testSendFrameSleepTime after connected
				        if(connectAttempts == 1){
							testRfCommMethod = 1;
				        }else if(triedMethod2 == 1){
				        	testRfCommMethod = 2;
				        }else if(triedMethod3 == 1){
				        	testRfCommMethod = 3;
				        }

				        sleepTime = 3000;

				        
						if(pairResult == 0){
							needPair= pairResult;
						}

				        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
						
				        if(saveCommParam(appContext,btCommPara)){
				        	
				        }else{
				        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
				        }
					
					} catch (IOException e) {
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--IOException--message=" + e.getMessage());
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
						if(e.getMessage().contains("Host is down")){
							setupThread = null;
							setupSucceeded = false;
							connectCondition.open();
							return;
						}
						
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager", "connect failed--1--InterruptedException");
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
					}catch (NullPointerException e) {
						e.printStackTrace();
						BluetoothLogger.error("BluetoothCommManager", "connect failed--3--NullPointerException");
						if(setupThread!=null){
							setupThread.cancel();
						}
						connectFailed = true;
					}

					
				}
				
			} else {
				// With no initial socket no first attempt is made. connectFailed stays true, so
				// the fallback stages decide the result.
				BluetoothLogger.warn("BluetoothCommManager", "mmSocket=null--0--");
			}
			
		}else{
			BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--1");
			if(setupThread!=null){
				setupThread = null;
			}
			setupSucceeded = false;
			connectCondition.open();
			return;
		}
			

		// With setupFailed set, the thread returns without opening connectCondition and only
		// increments activeTasks. The same check repeats between every fallback stage.
		if(setupFailed){
			BluetoothLogger.error("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
			++activeTasks;
			return;
		}

		BluetoothLogger.warn("BluetoothCommManager", "phone model="+Build.MODEL);
		// The method 1 fallback needs SDK level 10 or later. On older levels the flow goes
		// straight to the method 3 stage.
		if(connectFailed && !bondComplete && Build.VERSION.SDK_INT >= 10){
			
			   try {
				   Thread.sleep(1000);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   if(breakRequested||calibrateFlag||scanTimedOut){
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--4");
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					connectCondition.open();
					
					return;
			   }
			   // On this one Build.MODEL value, broadcastStopped ends the setup here instead of
			   // letting further methods be tried.
			   if(Build.MODEL.equals("MX4")&&broadcastStopped){
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--4");
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					connectCondition.open();
					
					return;
			   }
			   
		       if(connectAttempts == 0){//try connecting using method1
					BluetoothLogger.warn("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
					try {
						socket = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
						connectAttempts = 1;

						try {
						if (socket == null) {
							BluetoothLogger.error("BluetoothCommManager", "mmSocket == null--2--");
						} else {
							if(broadcastStopped){
								BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--3");
							}else{
							   Thread.sleep(3000);
							}
							BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
							socket.connect();

							connectFailed = false;
							if(connectAttempts == 1){
								testRfCommMethod = 1;
					        }
					        rfCommMethod = 1;
							// commParam must be non-null here, or the NullPointerException handler
							// below marks this connected attempt as failed. The delay saved is
							// 3000 only when the stored value was 3000. Any other stored value is
							// saved as 1000, even though this attempt waited 3 s.
							if(commParam.XCP_getSleepTime()==3000){
								BluetoothLogger.warn("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
								sleepTime = 3000;
							}else{//1000 || others
								sleepTime = 1000;
							}
							
							if(pairResult == 0){
								needPair= pairResult;
							}
					        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
							
					        if(saveCommParam(appContext,btCommPara)){
					        	
					        }else{
					        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
					        }
							
						}
						} catch (IOException e) {
							BluetoothLogger.error("BluetoothCommManager", "connect failed--2--IOException--message=" + e.getMessage());
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
							if(e.getMessage().contains("Host is down")){
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--2--InterruptedException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--4--NullPointerException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}
					 

					} catch (IOException e) {
						e.printStackTrace();

						connectFailed = true;
					}catch (IllegalArgumentException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalArgumentException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}catch (NoSuchMethodException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "NoSuchMethodException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}catch (IllegalAccessException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalAccessException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}catch (InvocationTargetException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "InvocationTargetException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}
			   }
	     }

		if(setupFailed){
			BluetoothLogger.error("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
			++activeTasks;
			return;
		}

		if(connectFailed && !bondComplete){
			
			   try {
				   Thread.sleep(1000);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   if(breakRequested||calibrateFlag||scanTimedOut){
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--5");
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					
					connectCondition.open();
					return;
			   }
			   if(Build.MODEL.equals("MX4")&&broadcastStopped){
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--5");
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					
					connectCondition.open();
					return;
			   }
			   
		       if(triedMethod3 == 0){
					BluetoothLogger.warn("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");
					try {
						
						BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=3 ");

						socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
						triedMethod3 = 1;

						try {
						if (socket == null) {
							BluetoothLogger.error("BluetoothCommManager", "mmSocket == null--3--");
						} else {
							if(broadcastStopped){
								BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--4");
							}else{
							   Thread.sleep(3000);
							}
							BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
							socket.connect();

							connectFailed = false;
							if(triedMethod3 == 1){
								testRfCommMethod = 3;
					        }
					        rfCommMethod = 3;
							// Same precondition and delay rule as the method 1 fallback: commParam
							// must be non-null, and only a stored 3000 is saved as 3000.
							if(commParam.XCP_getSleepTime()==3000){
								BluetoothLogger.warn("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
								sleepTime = 3000;
							}else{//1000 || others
								sleepTime = 1000;
							}
							
							if(pairResult == 0){
								needPair= pairResult;
							}

					        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
							
					        if(saveCommParam(appContext,btCommPara)){
					        	
					        }else{
					        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
					        }
							
						}
						} catch (IOException e) {
							BluetoothLogger.error("BluetoothCommManager", "connect failed--4--IOException--message=" + e.getMessage());
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
							if(e.getMessage().contains("Host is down")){
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--1--InterruptedException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--6--NullPointerException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}
					 

					} catch (IOException e) {
						e.printStackTrace();

						connectFailed = true;
					}catch (IllegalArgumentException e0) {
						BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalArgumentException-", e0);
						e0.printStackTrace();
						connectFailed = true;
					}
			   }
	     }

		if(setupFailed){
			BluetoothLogger.error("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
			++activeTasks;
			return;
		}

		if(connectFailed && !bondComplete){
			
			   try {
				   Thread.sleep(1000);
			   } catch (InterruptedException e) {
				   e.printStackTrace();
			   }
			   if(breakRequested||calibrateFlag||scanTimedOut){
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--6");
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					
					connectCondition.open();
					return;
			   }
			   if(Build.MODEL.equals("MX4")&&broadcastStopped){
					BluetoothLogger.error("BluetoothCommManager", "user BreakOpenProcess--6");
					BluetoothLogger.error("BluetoothCommManager", "isBreakOpenProcess="+ breakRequested + ",isCalibrating=" + calibrateFlag +",isOpenWithPara=" + scanTimedOut+ ",pairing=" + pairing);
					if(setupThread!=null){
						setupThread = null;
					}

					setupSucceeded = false;
					
					connectCondition.open();
					return;
			   }
			   
		       if(triedMethod2 == 0){
					BluetoothLogger.warn("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");
					try {
						
						BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=2 ");
						 
						// Channel 6 is passed as a fixed number to the channel-based socket
						// creation. This path does not use SPP_UUID.
						socket = BluetoothReflector.createInsecureSocketByChannel(device.getClass(), device, 6);
						triedMethod2 = 1;

						try {
						if (socket == null) {
							BluetoothLogger.error("BluetoothCommManager", "mmSocket == null--4--");
						} else {
							if(broadcastStopped){
								BluetoothLogger.warn("BluetoothCommManager", "user set no delay,so no delay--5");
							}else{
							   Thread.sleep(3000);
							}
							BluetoothLogger.warn("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
							socket.connect();

							connectFailed = false;
							if(triedMethod2 == 1){
								testRfCommMethod = 2;
					        }
					        rfCommMethod = 2;
							// Same precondition and delay rule as the method 1 fallback: commParam
							// must be non-null, and only a stored 3000 is saved as 3000.
							if(commParam.XCP_getSleepTime()==3000){
								BluetoothLogger.warn("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
								sleepTime = 3000;
							}else{//1000 || others
								sleepTime = 1000;
							}
							
							if(pairResult == 0){
								needPair= pairResult;
							}

					        BluetoothCommParam btCommPara = new BluetoothCommParam(rfCommMethod, sleepTime, needPair);
							
					        if(saveCommParam(appContext,btCommPara)){
					        	
					        }else{
					        	BluetoothLogger.error("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
					        }
							
						}
						} catch (IOException e) {
							BluetoothLogger.error("BluetoothCommManager", "connect failed--3--IOException--message=" + e.getMessage());
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
							if(e.getMessage().contains("Host is down")){
								setupThread = null;
								setupSucceeded = false;
								connectCondition.open();
								return;
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--3--InterruptedException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLogger.error("BluetoothCommManager", "connect failed--7--NullPointerException");
							if(setupThread!=null){
								setupThread.cancel();
							}
							connectFailed = true;
						}
					
					
					} catch (IOException e) {
						e.printStackTrace();

						connectFailed = true;
					}catch (IllegalArgumentException e0) {
						e0.printStackTrace();
						connectFailed = true;
					}catch (NoSuchMethodException e0) {
						e0.printStackTrace();
						connectFailed = true;
					}catch (IllegalAccessException e0) {
						e0.printStackTrace();
						connectFailed = true;
					}catch (InvocationTargetException e0) {
						e0.printStackTrace();
						connectFailed = true;
					}
			   }
	     }


			// connectFailed is still true here only when every allowed method failed, or
			// bondComplete stopped the fallbacks after a failed first attempt.
			if (connectFailed) {
				BluetoothLogger.error("BluetoothCommManager", "connect failed");
				setupThread = null;
				setupSucceeded = false;
				connectCondition.open();
				return;
			} else {
				BluetoothLogger.warn("BluetoothCommManager", "connect ok");

			}


		
		// Start the connected thread
		if(connectedThread != null){
			// Any previous exchange thread is cancelled and dropped first, so only one
			// ExchangeThread is held at a time.
			connectedThread.cancel();
			connectedThread = null;
		}
		
		connectedThread = new ExchangeThread(socket);
		connectedThread.start();

		try {
			// This 100 ms pause separates starting ExchangeThread from the first sendFrame call.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
        // The parameter frame is sent only when bondComplete is false. With bondComplete set, this
        // point is reached only after the first attempt connected.
        if(!bondComplete){
    		BluetoothLogger.warn("BluetoothCommManager", "send PARAMATER");
    		
    		List<Byte> parameter = new ArrayList<Byte>();
    		
            // Payload layout: rfCommMethod as one byte, then sleepTime as two big-endian bytes,
            // then the Build.MODEL bytes in the platform default charset. For example,
            // rfCommMethod 2 with sleepTime 3000 (0x0BB8) gives 0x02, 0x0B, 0xB8, and 1000
            // (0x03E8) gives 0x03, 0xE8. An unset rfCommMethod of -1 is sent as 0xFF.
            byte rfCommByte = (byte)rfCommMethod;
            byte sleepTimeHiByte = (byte)((sleepTime >> 8) & 0xff);
            byte sleepTimeLowByte = (byte)(sleepTime & 0xff);
        
    		String phoneModelString = Build.MODEL;
    		BluetoothLogger.warn("BluetoothCommManager", "phoneModel =" + phoneModelString + ",rfCommMethod = " + rfCommByte + ",sleepTemeHi="+ (sleepTimeHiByte & 0xff) + ",sleepTemeLow=" + (sleepTimeLowByte & 0xff));
    		
    		parameter.add(rfCommByte);
    		parameter.add(sleepTimeHiByte);
    		parameter.add(sleepTimeLowByte);
    		for(int i = 0; i < phoneModelString.getBytes().length; i++){
    			parameter.add(phoneModelString.getBytes()[i]);
    		}
    		CommFrame parameterFrame;
    		parameterFrame = new CommFrame((byte) 80, parameter);
    		sendFrame(parameterFrame);
        }
        
		// setupSucceeded is written before connectCondition.open() on every exit, so a caller
		// woken by the condition reads the outcome of this attempt. Keep that order.
		setupSucceeded = true;
		
		connectCondition.open();
		return;
	}

}
///////////////////////Connect to Device//////////////////	
	
	/**
	 * The Class ScanTimeoutTask.
	 * 
	 */
	private class ScanTimeoutTask extends TimerTask {
		/**
		 * Stops discovery when the scan time limit passes.
		 */
		public void handleTimeout() {
			BluetoothLogger.error("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery();
		}
	}

}
