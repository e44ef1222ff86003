package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.content.Context;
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

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

	private static Context appContext;
	private Lock mainLock = null;
	private boolean connected = false;
	private boolean isExchanging = false;
	private boolean setupSucceeded = false;
	private ConditionVariable connectCondition = null;
	private ConditionVariable cancelCondition = null;
	private int mCancelCount = 0;
	private int mCancelRetryCount = 0;
	/**
	 * Delay in milliseconds for each WaitAckTimeoutTask. Cancel and shutdown retries set it back
	 * to 1000.
	 */
	private long ackTimeout = 1000L;
	private CommunicationCallBack callback = null;
	private HandlerThread connectBroadcastThread = null;
	private static boolean connectReceiverRegistered = false;
	private boolean lrcError = false;
	private boolean cancelRequested = false;
	private SetupConnectionThread setupThread;
	private ExchangeThread connectedThread;
	private CtrlThread ctrlThread = null;

	private static Handler eventHandler = null;
	private UnpackDataThread unpackThread = null;
	private Handler callbackHandler = null;

	private int retryCount = 0;
	private int receiveCount = 0;
	private ConditionVariable closeSignal = null;
	private CommFrame deviceParams = null;
	/**
	 * 75536 is above 65535, the largest 16-bit frame number the ACK checks wrap at. The first
	 * frame received therefore never equals lastRecvFrameNum and is never dropped as a duplicate.
	 */
	private int recvFrameNum = 75536;
	private int lastRecvFrameNum = 75536;
	private String macAddress = null;
	private boolean autoConnect = false;
	private int connectAttempts = 0;
	/**
	 * One timer per frame awaiting an ACK. Before a new one is scheduled the old one is cancelled,
	 * so a stale timeout cannot fire.
	 */
	private Timer ackTimer = null;
	private Timer connectTimer = null;
	private long lastActivityTime = 0;
	private int commMode = -1;
	private boolean bondInProgress = false;
	private int retryCount2 = 0;

	/**
	 * Parser states in frame byte order: STX, type, two bytes of frame number, two bytes of
	 * length, data, LRC and ETX. A format error resets it to STX.
	 */
	private enum FrameField{STX,FRAMETYPE,FRAMENUMBER_HI,FRAMENUMBER_LO,FRAMELENGTH_HI,FRAMELENGTH_LO,FRAMEDATA,FRAMELRC,FRAMEETX};
	private FrameField frameState = FrameField.STX;

	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private CommPacket frameParser = null;

	private byte frameLrc = 0x00;
	private Object bufferLock = new Object();
	private Object dataTimeoutMonitor = new Object();

	public static final int STATE_CONNECTED2 =2;
	public static final int ERROR_CANCELING = -3;
	public static final int ERROR_ACK_TIMEOUT = -11;
	private int lastStatus = -1;
	public static final int DEVICE_STATUS_0=0;
	public static final int CHANNEL_COUNT = 8;
	public static final int CMD_DOWNLOAD_START = 0x32;
	public static final int ERROR_CODE_MINUS_2 = -2;


	private ConditionVariable downloadCondition = null;
	private byte[] receiveBuffer2 = new byte[512];
	private int downloadOffset = 0;
	private boolean downloading = false;
	private boolean downloadAborted = false;
	private DownloadCallback downloadCallback = null;
	private enum DownloadState {DOWNLOAD_START,DOWNLOAD_END,DOWNLOAD_SEND_OK,DOWNLOAD_RECEIVE,DOWNLOAD_TIMEOUT,DOWNLOAD_ERROR};
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	private enum ConnectState {NOTSTART,START,FINISHED};

	/**
	 * Runs on a Timer thread and stops discovery when the scan's time limit expires.
	 */
	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery2();
		}

	}

	/**
	 * Runs on the Timer thread when no ACK arrives in time and posts error 5 to the event loop.
	 * mainLock keeps the state test and the post from interleaving with handleMessage.
	 * eventHandler is checked because a disconnect clears it.
	 */
	private class WaitAckTimeoutTask extends TimerTask {

		@Override
		public void run() {
			mainLock.lock();
			BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + getCurrentStep());
			// only while sending (3) or canceling (5)
			if(getCurrentStep() == 3 || getCurrentStep() == 5){
				if(eventHandler != null){
					BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");

					Message msg = eventHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			mainLock.unlock();
		}

	}

	/**
	 * Owns the looper that serializes every event: received frames, ACK timeouts and disconnects.
	 * eventHandler is static, so WaitAckTimeoutTask posts to the handler of the most recent
	 * CtrlThread.
	 */
	private class CtrlThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			eventHandler = new Handler() {

				// msg.arg1: 0 = frame received, 20 = channel disconnected, other values are error codes.
				// Frame codes: 65 ACK, 78 NAK, 68 data, 77 message, 80 parameter, 67 cancel, 83 shutdown.
				@Override
				public void handleMessage(Message msg) {
					BluetoothLogger.error("BluetoothCommManager", "CtrlThread handleMessage result:" + msg.arg1);
					// Every message is handled under mainLock. Each path must release it exactly
					// once, and the unlocks are spread across the branches, some before conditions
					// are opened or callbacks started.
					mainLock.lock();
					BluetoothLogger.error("BluetoothCommManager", "CtrlThread  lock 1");
					if (msg.arg1 == 0) {
						CommFrame recvCommData = (CommFrame) msg.obj;
						if(recvCommData == null){
							BluetoothLogger.error("BluetoothCommManager", "recvCommData==null");
						}
						BluetoothLogger.error("BluetoothCommManager", "Device state:"+ getCurrentStep());
						switch (getCurrentStep()) {
						case 0:

							mainLock.unlock();
							break;
						case 1:
							mainLock.unlock();
							break;
						case 2:
							mainLock.unlock();
							break;
						case 3: // sending
							// In duplex mode the device may send data while our frame waits for
							// its ACK. That data is ACKed and delivered without leaving the
							// sending state.
							if(commMode==1 && recvCommData.getCode() == 68){
								BluetoothLogger.warn("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive data");
								recvFrameNum=recvCommData.getSequence();
								BluetoothLogger.warn("BluetoothCommManager", "recvData framNum="+recvFrameNum);
								final byte[] payload = new byte[recvCommData.getPayload().size()];

								for(int i=0;i<recvCommData.getPayload().size();i++)
								{
									payload[i]=recvCommData.getPayload().get(i);
								}

								// An ACK must carry the received frame number plus one. The shared
								// send counter is swapped to that value only around sendFrame,
								// then restored so the data-frame sequence is unchanged.
								CommFrame ackFrame = new CommFrame((byte) 65, null);
								int tempNum = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (recvFrameNum+1));
								sendFrame(ackFrame);
								FrameUtil.setSendFrameNumber((short) tempNum);

								// The ACK goes out before the duplicate test, so a device that
								// lost our earlier ACK stops resending. The repeated payload
								// itself is dropped.
								if(recvFrameNum==lastRecvFrameNum)
								{
									BluetoothLogger.warn("BluetoothCommManager", "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
								}
								else
								{
									lastRecvFrameNum=recvFrameNum;
									// Callbacks run on a fresh thread so user code never runs on
									// this looper thread or under mainLock. The payload is copied
									// into a final array first so the anonymous class can use it.
									new Thread() {
										@Override
										public void run() {
											if (callback != null) {
												callback.onReceive(payload);
											}
										}
									}.start();
								}



								mainLock.unlock();
								break;
							}
							// A matching ACK ends the send: counters are cleared, the state moves
							// to receiving (4) to await the reply, and closeSignal is opened.
							if (recvCommData.getCode() == 65) {
								BluetoothLogger.warn("BluetoothCommManager",
										"received ACK:FrameNum="+recvCommData.getSequence()+",last send data framNUM="+(FrameUtil.getSendFrameNumber()-8));
								boolean frameNumCheck=false;
								if(FrameUtil.getSendFrameNumber()>=0 && FrameUtil.getSendFrameNumber()<=7)
								{
									// The send counter already points 8 past the last data frame
									// sent, so a counter of 0..7 means that frame's number wrapped
									// below zero, and adding 0x10000 restores it. For example, a
									// counter of 3 gives a last frame of 0xFFFB and an expected
									// ACK of 0xFFFC.
									int lastFrameNum=0x10000+FrameUtil.getSendFrameNumber()-8;
									// The device numbers its ACK as the data frame number plus
									// one. After a last frame of 0xFFFF (counter 7), that ACK
									// therefore arrives as 0, not 0x10000.
									if(recvCommData.getSequence()==0 && lastFrameNum==0xffff)
									{
										frameNumCheck=true;
									}
									else
									{
										if(recvCommData.getSequence()==(lastFrameNum+1))
										{
											frameNumCheck=true;
										}
									}
								}
								else
								{
									// Without a wrap, a counter of 20 means the last data frame
									// was 12, and only an ACK numbered 13 passes.
									int lastFrameNum=FrameUtil.getSendFrameNumber()-8;
									if(recvCommData.getSequence()==(lastFrameNum+1))
									{
										frameNumCheck=true;
									}
								}


								if (frameNumCheck) {
									retryCount = 0;
									receiveCount = 0;
									isExchanging = false;
									setCurrentStep(4);

									BluetoothLogger.warn("BluetoothCommManager", "time of from send to received ack ="+(System.currentTimeMillis()-lastActivityTime) );

									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									BluetoothLogger.warn("BluetoothCommManager", "send open 2");

									closeSignal.open();
									autoConnect = false;

									retryCount = 0;
									connectAttempts = 0;

									// During a download the ACK only records DOWNLOAD_SEND_OK.
									// downloadCondition is opened here only when downloadAborted
									// is set.
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_SEND_OK;
										if(downloadAborted){
											downloadCondition.open();
											BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--0");
										}
									}else{
										new Thread() {
											@Override
											public void run() {
												if (callback != null) {
													callback.onSendOK();
												}
											}
										}.start();
									}



								} else {
									// Wrong ACK numbers allow three resends. After that the send
									// fails with error 8, or -8 during a download.
									if(receiveCount < 3){
										BluetoothLogger.error("BluetoothCommManager", "received wrong ACK, resend data");
										int tempNum = FrameUtil.getSendFrameNumber();
										FrameUtil.setSendFrameNumber((short) (tempNum-8));
										BluetoothLogger.error("BluetoothCommManager", "resend data framNumber="+FrameUtil.getSendFrameNumber());
										if(ackTimer != null){
											ackTimer.cancel();
											ackTimer = null;
										}

										ackTimer = new Timer();
										ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

										sendFrame(deviceParams);
										FrameUtil.setSendFrameNumber((short) tempNum);
										receiveCount ++;
									}
									else
									{
										receiveCount = 0;
										resetExchangeState();
										BluetoothLogger.warn("BluetoothCommManager", "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");

										BluetoothLogger.warn("BluetoothCommManager", "send open 9");
										closeSignal.open();

										if(ackTimer != null){
											ackTimer.cancel();
											ackTimer = null;
										}
										if(downloading){
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--1");

											new Thread() {
												@Override
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(-8);
													}
												}
											}.start();
										}else{
									    	if(bondInProgress){
									    		 bondInProgress = false;
									    	}
											new Thread() {
												@Override
												public void run() {
													if (callback != null) {
														callback.onError(8,
																"Sending StateUnknown Error, call closeResource and open device again.");
													}
												}
											}.start();
										}


									}
								}
							} else if (recvCommData.getCode() == 78) {
								if(retryCount < 3){
									BluetoothLogger.error("BluetoothCommManager", "received NAK, resend data");
									int tempNum = FrameUtil.getSendFrameNumber();
									// Stepping the counter back 8 makes the resent frame carry its
									// original number. The saved value is restored afterwards so
									// the ACK still expected stays the same.
									FrameUtil.setSendFrameNumber((short) (tempNum-8));
									BluetoothLogger.error("BluetoothCommManager", "resend data framNumber="+FrameUtil.getSendFrameNumber());
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									ackTimer = new Timer();
									ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

									sendFrame(deviceParams);

									FrameUtil.setSendFrameNumber((short) tempNum);
									retryCount ++;
								}
								else
								{
									retryCount = 0;
									resetExchangeState();
									BluetoothLogger.warn("BluetoothCommManager", "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
									BluetoothLogger.warn("BluetoothCommManager", "send open 3");

									closeSignal.open();

									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}
									if (connectTimer != null) {
										connectTimer.cancel();
										connectTimer = null;
									}
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--2");

										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-8);
												}
											}
										}.start();
									}else{
										if(bondInProgress){
											bondInProgress = false;
									    }

										new Thread() {
											@Override
											public void run() {
												if (callback != null) {
													callback.onError(8,
															"Sending StateUnknown Error, call closeResource and open device again.");
												}
											}
										}.start();
									}
								}
							}else if (recvCommData.getCode() == 68 || recvCommData.getCode() == 77){
								BluetoothLogger.warn("BluetoothCommManager", "received data or message in sending state");
								// A repeat of the last data frame arriving while sending means our
								// ACK was lost, so it is ACKed again. Other data and message
								// frames are ignored in this state.
								if(recvCommData.getCode() == 68&& lastRecvFrameNum==recvCommData.getSequence())
								{
									CommFrame ackFrame = null;
									int tempNum = 0;
									ackFrame = new CommFrame((byte) 65, null);

									tempNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (recvFrameNum+1));
									sendFrame(ackFrame);
									FrameUtil.setSendFrameNumber((short) tempNum);
								}
							}else if (recvCommData.getCode() == 80) {
								BluetoothLogger.warn("BluetoothCommManager", "receive paramater fram in sending state,abandon");
							}else {
								BluetoothLogger.warn("BluetoothCommManager", "unknoe commond,abandon...");
							}
							mainLock.unlock();
							break;
						case 4: // receiving
							if(recvCommData == null)
								BluetoothLogger.warn("BluetoothCommManager", "recvCommData==null in ctrl thread");

							if(recvCommData.getPayload() == null){
								BluetoothLogger.warn("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
							}

							BluetoothLogger.warn("BluetoothCommManager", "SUCCESS STATE_RECVING");
							recvFrameNum = recvCommData.getSequence();
							BluetoothLogger.warn("BluetoothCommManager", "SUCCESS STATE_RECVING,FrameNum= "+recvFrameNum);
							// ACK, NAK and parameter frames are not expected while receiving and
							// are dropped. A pending cancel request sends the state back to
							// connected (2).
							if (recvCommData.getCode() == 65 ||
									recvCommData.getCode() == 78 ||
									recvCommData.getCode() == 80
									) {
								BluetoothLogger.warn("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
								if(cancelRequested){
									BluetoothLogger.warn("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
									cancelRequested = false;
									setCurrentStep(2);
								}
								mainLock.unlock();
							}
							else if (recvCommData.getCode() == 68) {
								if(cancelRequested){
									BluetoothLogger.warn("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
									cancelRequested = false;
								}

								final byte[] payload = new byte[recvCommData.getPayload().size()];
								// receiveBuffer2 starts at 512 bytes and is replaced by a larger
								// array when a download frame exceeds it. It never shrinks.
								if(downloading && payload.length > receiveBuffer2.length){
									receiveBuffer2 = new byte[payload.length];
								}
								for(int i=0;i<recvCommData.getPayload().size();i++)
								{
									payload[i]=recvCommData.getPayload().get(i);
									if(downloading){
										receiveBuffer2[ i ] = recvCommData.getPayload().get(i);
									}
								}

								CommFrame ackFrame = new CommFrame((byte) 65, null);
								int tempNum = FrameUtil.getSendFrameNumber();
								FrameUtil.setSendFrameNumber((short) (recvFrameNum+1));
								sendFrame(ackFrame);
								FrameUtil.setSendFrameNumber((short) tempNum);
								if(recvFrameNum==lastRecvFrameNum)
								{
									BluetoothLogger.warn("BluetoothCommManager", "received same fram,but we have received it last time,abandon it now");
									resetExchangeState();
									mainLock.unlock();
								}
								else
								{
									lastRecvFrameNum=recvFrameNum;

									resetExchangeState();

									if(connectTimer != null){
										connectTimer.cancel();
										connectTimer = null;
									}

									mainLock.unlock();

									BluetoothLogger.warn("BluetoothCommManager", "downloadFlag="+downloading+",commMode="+commMode);
									if(downloading){
                               		    // downloadOffset is the length of the last received frame,
                               		    // for example 300 for a 300-byte payload.
                               		    downloadOffset = payload.length;
                               		    downloadState = DownloadState.DOWNLOAD_RECEIVE;
                               		    downloadCondition.open();
                               		    BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--3");
                                    }else{
                                    	if(commMode == 0){
                                    		BluetoothLogger.warn("BluetoothCommManager", "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="+bondInProgress);
											// In master-slave mode a reply reaches onReceive only
											// while bondInProgress is set. The flag is cleared
											// first, so one request yields at most one delivered
											// reply.
											if(bondInProgress){
												bondInProgress = false;
												new Thread() {
						    					@Override
						    					public void run() {
						    						if (callback != null) {
						    							callback.onReceive(payload);

						    						}
						    					}
						    				}.start();
											}

									  }else if(commMode == 1){
										BluetoothLogger.warn("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
					    				new Thread() {
					    					@Override
					    					public void run() {
					    						if (callback != null) {
					    							callback.onReceive(payload);
					    						}
					    					}
					    				}.start();
									  }
									}
								}
							} else if (recvCommData.getCode() == 77) {
								if(cancelRequested){
									BluetoothLogger.warn("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
									cancelRequested = false;
								}

								// Message frames are reported through onProgress, with no ACK sent
								// and no exit from the receiving state. During a download they end
								// it with error -9.
								final byte[] payload = new byte[recvCommData.getPayload().size()];
								for(int i=0;i<recvCommData.getPayload().size();i++)
								{
									payload[i]=recvCommData.getPayload().get(i);
								}

								if(downloading){
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}
									if (connectTimer != null) {
										connectTimer.cancel();
										connectTimer = null;
									}

									resetExchangeState();
									mainLock.unlock();
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--333");

									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-9);
											}
										}
									}.start();
									return;
								}

								mainLock.unlock();
								if(commMode == 0){
									if(bondInProgress){
										new Thread() {
									    	@Override
									    	public void run() {
									    		if (callback != null) {
									    			callback.onProgress(payload);
									    		}
									    	}
									    }.start();
								   }
								}else if(commMode == 1){
									new Thread() {
										@Override
										public void run() {
										    if (callback != null) {
									    	  callback.onProgress(payload);
										    }
									  }
									}.start();

								}
							} else {
								// Any other frame code while receiving ends the exchange with
								// error 11, or -9 during a download.
								if(cancelRequested){
									BluetoothLogger.warn("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
									cancelRequested = false;
								}

								if(ackTimer != null){
									ackTimer.cancel();
									ackTimer = null;
								}

								if(connectTimer != null){
									connectTimer.cancel();
									connectTimer = null;
								}

								resetExchangeState();


								mainLock.unlock();

								if(downloading){
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--4");
									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-9);
											}
										}
									}.start();
								}else{
									if(bondInProgress){
									    bondInProgress = false;
								    }
								    new Thread() {
									    @Override
									    public void run() {
										    if (callback != null) {
											    callback.onError(11,
												    "Recving StateExchage state error,prompt send command again.");
										     }
									    }
								    }.start();
								 }
							}
							break;
						case 5: // canceling
							// Only a cancel frame (67) from the device confirms the cancel.
							// Anything else counts as a failed attempt.
							if (recvCommData.getCode() == 67) {
								BluetoothLogger.error("BluetoothCommManager", "cancel success!");

								resetExchangeState();

								if(ackTimer != null){
									ackTimer.cancel();
									ackTimer = null;
								}

								mainLock.unlock();
								if(downloading){
									downloadState = DownloadState.DOWNLOAD_ERROR;
									downloadCondition.open();
									BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--5");

									new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-10);
											}
										}
									}.start();
								}else{
									new Thread() {
										@Override
										public void run() {
											if (callback != null) {
												callback.onError(12, "Cancel success.");
											}
										}
									}.start();
								}

							} else {
								BluetoothLogger.error("BluetoothCommManager", "1--cancell failed!");
								BluetoothLogger.error("BluetoothCommManager", "1--mCancelCount="+mCancelCount);
								// The count is raised before the test. The first two failures
								// resend the cancel frame and the third gives up with error 13, or
								// -10 during a download.
								mCancelCount++;

								if(mCancelCount > 2){
									resetExchangeState();
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									mainLock.unlock();
									BluetoothLogger.error("BluetoothCommManager", "1--Cancel repeat>2, return failed");
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--6");

										new Thread() {
											@Override
											public void run() {
												if (downloadCallback != null) {
													downloadCallback.onDownloadError(-10);
												}
											}
										}.start();
									}else{
									    new Thread() {
										   @Override
										   public void run() {
											if (callback != null) {
												callback.onError(13, "Cancel failed.");
											}
										   }
									    }.start();
									}
								}
								else
								{
									BluetoothLogger.error("BluetoothCommManager", "1--repeat send Cancel ");
									// Each retry resets ackTimeout to 1000 ms, whatever value the
									// last data send used.
									ackTimeout = 1000;
									CommFrame cancelFrame = new CommFrame((byte) 67, null);
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									ackTimer = new Timer();
									ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

									sendFrame(cancelFrame);
									mainLock.unlock();
								}
							}
							break;
						case 6: // shutting down
							// Only a shutdown frame (83) confirms the shutdown. Anything else is
							// retried twice before giving up.
							if (recvCommData.getCode() == 83) {
								BluetoothLogger.error("BluetoothCommManager", "shutdown success!");
								if(ackTimer != null){
									ackTimer.cancel();
									ackTimer = null;
								}

								mainLock.unlock();
								// cancelCondition is opened on success and on the final failure,
								// so the waiting thread is released either way.
								cancelCondition.open();
							} else {
								BluetoothLogger.error("BluetoothCommManager", "shutdown failed!");
								mCancelRetryCount++;

								if(mCancelRetryCount > 2){
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									mainLock.unlock();
									cancelCondition.open();
								}
								else
								{
									ackTimeout = 1000;
									CommFrame shutdownFrame = new CommFrame((byte) 83, null);
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									ackTimer = new Timer();
									ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

									sendFrame(shutdownFrame);
									mainLock.unlock();
								}
							}
							// This runs after every shutdown branch, including retries.
							if(downloading){
								downloadState = DownloadState.DOWNLOAD_ERROR;
								downloadCondition.open();
								BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--7");
							}
							break;
						}
					} else if (msg.arg1 == 20) {
						BluetoothLogger.error("BluetoothCommManager", "ctrl thread--disconnect,deviceState="+getCurrentStep());

						// The reconnect path after a send timeout holds this monitor too, so a
						// disconnect cannot tear down the link while that path is reopening it.
						// Every case below releases mainLock itself, so reconnecting and the
						// callbacks after the switch run without it.
						synchronized (dataTimeoutMonitor) {

							switch (getCurrentStep()) {
							case 0:
								lastStatus = 0;
								mainLock.unlock();
								break;
							// A drop while connecting clears setupSucceeded and opens
							// connectCondition, so the thread waiting on setup wakes and sees
							// failure.
							case 1:
								setupSucceeded = false;
								mainLock.unlock();
							    connectCondition.open();
							    lastStatus = 1;
							    break;
							case 2:
								if (!connected) {
									BluetoothLogger.error("BluetoothCommManager", "already closed device");
									mainLock.unlock();
								} else {
									if (setupThread != null) {
										setupThread.cancel4();
										setupThread = null;
									}
									if (connectedThread != null) {
										connectedThread.cancel3();
										connectedThread = null;
									}
									eventHandler = null;
									ctrlThread = null;
									if (callbackHandler != null) {
										callbackHandler.removeMessages(0);
										callbackHandler.getLooper().quit();
										callbackHandler = null;
										unpackThread = null;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									// Inside this handler, getLooper is the handler's own looper.
									// Quitting it lets Looper.loop in CtrlThread return once this
									// message finishes, ending the thread. eventHandler is nulled
									// first so timeout tasks stop posting to it.
									getLooper().quit();
									lastStatus = 2;
									mainLock.unlock();
									}
								break;
							case 3:
								if (!connected) {
									BluetoothLogger.error("BluetoothCommManager", "already closed device");
									mainLock.unlock();
								} else {
									if (setupThread != null) {
										setupThread.cancel4();
										setupThread = null;
									}
									if (connectedThread != null) {
										connectedThread.cancel3();
										connectedThread = null;
									}
									eventHandler = null;
									ctrlThread = null;
									if (callbackHandler != null) {
										callbackHandler.removeMessages(0);
										callbackHandler.getLooper().quit();
										callbackHandler = null;
										unpackThread = null;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									BluetoothLogger.warn("BluetoothCommManager", "send open 7");
									closeSignal.open();
									getLooper().quit();
									mainLock.unlock();

									lastStatus = 3;
								}
								break;
							case 4:
								if (!connected) {
									BluetoothLogger.error("BluetoothCommManager", "already closed device");
									mainLock.unlock();
								} else {
									if (setupThread != null) {
										setupThread.cancel4();
										setupThread = null;
									}
									if (connectedThread != null) {
										connectedThread.cancel3();
										connectedThread = null;
									}
									eventHandler = null;
									ctrlThread = null;
									if (callbackHandler != null) {
										callbackHandler.removeMessages(0);
										callbackHandler.getLooper().quit();
										callbackHandler = null;
										unpackThread = null;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									getLooper().quit();
									mainLock.unlock();
									lastStatus = 4;
								}
								break;
							case 5:
								if (!connected) {
									BluetoothLogger.error("BluetoothCommManager", "already closed device");
									mainLock.unlock();
								} else {
									if (setupThread != null) {
										setupThread.cancel4();
										setupThread = null;
									}
									if (connectedThread != null) {
										connectedThread.cancel3();
										connectedThread = null;
									}
									eventHandler = null;
									ctrlThread = null;
									if (callbackHandler != null) {
										callbackHandler.removeMessages(0);
										callbackHandler.getLooper().quit();
										callbackHandler = null;
										unpackThread = null;
									}
									if (ackTimer != null) {
										ackTimer.cancel();
										ackTimer = null;
									}
									getLooper().quit();
									mainLock.unlock();
									lastStatus = 5;
								}
								break;
							case 6:
								if (ackTimer != null) {
									ackTimer.cancel();
									ackTimer = null;
								}
								mainLock.unlock();
								cancelCondition.open();
								lastStatus = 6;
								break;
							}

							// lastStatus holds the state the link dropped in, and decides whether
							// a reconnect is tried.
							if (commMode == 0)
							{
								BluetoothLogger.warn("BluetoothCommManager", "MODE_MASTERSLAVE--mDeviceState_temp ="+ lastStatus);
								// reconnect only when the link dropped while sending or receiving
								if(lastStatus == 3 || lastStatus == 4)
								{
									// After a reconnect, the old state is restored. Only a drop
									// while sending resends deviceParams under its original
									// number, and autoConnect marks the single reconnect as used.
									int mDeviceState_temp = lastStatus;
									closeForReconnect();
									int ret = openDeviceForReconnect2(macAddress);

									if(ret >= 0){
										BluetoothLogger.warn("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--not send data again--");
										BluetoothLogger.warn("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState="+mDeviceState_temp);
										setCurrentStep(mDeviceState_temp);

										if(mDeviceState_temp == 3){
											if(deviceParams == null){
												BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
											}else{
												try{
													deviceParams.getSequence();
													setCurrentStep(3);
													BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
													int tempNum = FrameUtil.getSendFrameNumber();
													FrameUtil.setSendFrameNumber((short) (tempNum-8));
													BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--resend data framNumber="+FrameUtil.getSendFrameNumber());
													if(ackTimer != null){
														ackTimer.cancel();
														ackTimer = null;
													}

													ackTimer = new Timer();
													ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

													sendFrame(deviceParams);
													FrameUtil.setSendFrameNumber((short) tempNum);
													autoConnect = true;
												}catch(NullPointerException ex){
													BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
												}
											}
										}
							    	}
									else
									{
										if(ackTimer != null){
											ackTimer.cancel();
											ackTimer = null;
										}
										if(connectTimer != null){
											connectTimer.cancel();
											connectTimer = null;
										}

								        if(downloading){
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLogger.warn("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");
											new Thread() {
												@Override
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(-11);
													}
												}
											}.start();

									    }else if(commMode == 0){
									    	if(bondInProgress){
									        	bondInProgress = false;
									        }

									    	new Thread() {
										      @Override
										      public void run() {
										    	  BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
											      if (callback != null) {
												  callback.onError(20, "Bluetooth channel disconnected");
											      }
										      }
									    	}.start();
									    }else if(commMode == 1){
									    	new Thread() {
										      @Override
										      public void run() {
										    	  BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
											      if (callback != null) {
												  callback.onError(20, "Bluetooth channel disconnected");
											      }
										      }
									    	}.start();
									    }
								    }
								}
								else
								{
									if(commMode == 0){
										if(bondInProgress){
											bondInProgress = false;
										}

										new Thread() {
											@Override
											public void run() {
												BluetoothLogger.error("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (callback != null) {
													callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}else if(commMode == 1){
										new Thread() {
											@Override
											public void run() {
												BluetoothLogger.error("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
												if (callback != null) {
													callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}

									// With no reconnect attempt, the error 20 callback is started
									// before closeResource.
									closeResource();
								}

							}
							else if (commMode == 1)
							{
								BluetoothLogger.warn("BluetoothCommManager", "MODE_DUPLEX--mDeviceState_temp=" + lastStatus);
								// Duplex mode reconnects only for a drop while sending. A drop in
								// any other state reports error 20 and closes resources.
								if(lastStatus == 3){

									int mDeviceState_temp = lastStatus;
									closeForReconnect();
									int ret = openDeviceForReconnect2(macAddress);

									if(ret >= 0){
										BluetoothLogger.warn("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--not send data again--");
										BluetoothLogger.warn("BluetoothCommManager", "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="+mDeviceState_temp);
										setCurrentStep(mDeviceState_temp);

										if(mDeviceState_temp == 3){
											if(deviceParams == null){
												BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--1");
											}else{
												try{
													deviceParams.getSequence();
													setCurrentStep(3);
													BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--timeout, resend data");
													int tempNum = FrameUtil.getSendFrameNumber();
													FrameUtil.setSendFrameNumber((short) (tempNum-8));
													BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--resend data framNumber="+FrameUtil.getSendFrameNumber());
													if(ackTimer != null){
														ackTimer.cancel();
														ackTimer = null;
													}

													ackTimer = new Timer();
													ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

													sendFrame(deviceParams);
													FrameUtil.setSendFrameNumber((short) tempNum);
													autoConnect = true;
												}catch(NullPointerException ex){
													BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--2");
												}
											}
										}
								    }
									else
									{
										if(ackTimer != null){
											ackTimer.cancel();
											ackTimer = null;
										}
										if(connectTimer != null){
											connectTimer.cancel();
											connectTimer = null;
										}

										if(downloading){
											downloadState = DownloadState.DOWNLOAD_ERROR;
											downloadCondition.open();
											BluetoothLogger.warn("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
											new Thread() {
												@Override
												public void run() {
													if (downloadCallback != null) {
														downloadCallback.onDownloadError(-11);
													}
												}
											}.start();
										}else if(commMode == 0){
											if(bondInProgress){
												bondInProgress = false;
											}
											new Thread() {
												@Override
												public void run() {
													BluetoothLogger.error("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(20, "Bluetooth channel disconnected");
													}
												}
											}.start();
										}else if(commMode == 1){
											new Thread() {
												@Override
												public void run() {
													BluetoothLogger.error("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
													if (callback != null) {
														callback.onError(20, "Bluetooth channel disconnected");
													}
												}
											}.start();
										}
									}
							    }
								else
								{

									if(commMode == 0){
										if(bondInProgress){
											bondInProgress = false;
										}

										new Thread() {
											@Override
											public void run() {
												BluetoothLogger.error("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if (callback != null) {
													callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}else if(commMode == 1){
										new Thread() {
											@Override
											public void run() {
												BluetoothLogger.error("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX--disconnect--");
												if (callback != null) {
													callback.onError(20, "Bluetooth channel disconnected");
												}
											}
										}.start();
									}

									closeResource();

								}
							}
						}
					} else {
						// The message's arg1 becomes both the code and subcode of the error
						// reported to the callback.
						final CommError commError = new CommError(8, "Unknown Error, call closeResource and open device again.");
						commError.setCode(msg.arg1);
						commError.setSubCode(msg.arg1);
						int frameNum = 0;

						// 7: frame format error, restart frame parsing
						if(msg.arg1 == 7){
							BluetoothLogger.error("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,code="+msg.arg1);

							// mainLock is released before bufferLock is taken, so this thread
							// never holds both. It is retaken after the parser reset because the
							// switch below expects it held.
							mainLock.unlock();

							synchronized (bufferLock) {
								frameState = FrameField.STX;
								receiveBuffer.clear();
								sendBuffer.clear();
								// The discarded frame's address is kept as frameNum so a NAK for
								// an LRC error can be numbered frameNum+1, like an ACK.
								frameNum = frameParser.getAddress();

								BluetoothLogger.error("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,frameNum ="+frameNum);
								frameParser = new CommPacket();
								frameLrc = 0x00;
							}

							mainLock.lock();

						}

						BluetoothLogger.warn("BluetoothCommManager", "DeviceState="+getCurrentStep());
						switch(getCurrentStep()){
							case 0:

								mainLock.unlock();
								break;
							case 1:
								mainLock.unlock();
								break;
							case 2: // connected
								// In the connected state, a format error sends a NAK only when
								// lrcError is set. Other errors just stop the ACK timer and,
								// during a download, mark it failed.
								if (msg.arg1 == 7) {
									BluetoothLogger.warn("BluetoothCommManager", "STATE_CONNECTED--lrcError="+lrcError);
									if(lrcError){
										BluetoothLogger.warn("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
										CommFrame frame = new CommFrame((byte) 78, null);
										int tempNum = FrameUtil.getSendFrameNumber();
										FrameUtil.setSendFrameNumber((short) (frameNum+1));
										sendFrame(frame);

										FrameUtil.setSendFrameNumber((short) tempNum);
										lrcError = false;
									}
									mainLock.unlock();
								}else {
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									mainLock.unlock();
									if(downloading){
										downloadState = DownloadState.DOWNLOAD_ERROR;
										downloadCondition.open();
										BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--9");
									}
								}
								break;
							case 3: // sending
								// 14: waiting for data timed out
								if(msg.arg1 == 14)
								{
									BluetoothLogger.warn("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
								    // onTimeout is reported only in master-slave mode with
								    // bondInProgress set. The frame is still resent by the retry
								    // logic below.
								    if(!downloading&&commMode == 0){
								        if(bondInProgress){
									        bondInProgress = false;
                               	            new Thread() {
                            					@Override
                            					public void run() {
                            						if (callback != null) {
                            							callback.onTimeout();
                            						}
                            					}
                            				}.start();
								        }
								    }
								}
								// NAKs and send errors such as ack timeout (5), data timeout (14)
								// or format error (7) share retryCount. Together they allow three
								// resends after the first send, while wrong ACKs count separately
								// in receiveCount. Once autoConnect is set, this branch is skipped
								// and the reconnect budget below applies instead.
								if(retryCount < 3 && !autoConnect){
									BluetoothLogger.error("BluetoothCommManager", "timeout, resend data");
									int tempNum = FrameUtil.getSendFrameNumber();
									FrameUtil.setSendFrameNumber((short) (tempNum-8));
									BluetoothLogger.error("BluetoothCommManager", "resend data framNumber="+FrameUtil.getSendFrameNumber());
									if(ackTimer != null){
										ackTimer.cancel();
										ackTimer = null;
									}

									ackTimer = new Timer();
									ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);
									sendFrame(deviceParams);
									FrameUtil.setSendFrameNumber((short) tempNum);

									retryCount ++;
								}else{
									if(!autoConnect)
									{
										retryCount = 0;
										resetExchangeState();
										BluetoothLogger.warn("BluetoothCommManager", "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");

										BluetoothLogger.warn("BluetoothCommManager", "send open 7");

										closeSignal.open();

	    							    // mainLock is released before reconnecting so other
	    							    // threads are not held up for the whole reconnect. It is
	    							    // retaken on both outcomes because every path in this case
	    							    // ends at the single unlock after the switch.
	    							    mainLock.unlock();

	    							    int ret;
	    							    // Holding dataTimeoutMonitor keeps this reconnect from
	    							    // overlapping the disconnect handler, which takes the same
	    							    // monitor.
	    							    synchronized (dataTimeoutMonitor) {
	    							    	closeForReconnect();
	    							    	ret=openDeviceForReconnect2(macAddress);
	    							    }
	    							    if(ret < 0){

	    							    	mainLock.lock();

	    							    	if(ackTimer != null){
	    							    		ackTimer.cancel();
	    							    		ackTimer = null;
	    							    	}
	    							    	if(connectTimer != null){
	    							    		connectTimer.cancel();
	    							    		connectTimer = null;
	    							    	}

	    							    	if(downloading){
												downloadState = DownloadState.DOWNLOAD_ERROR;
												downloadCondition.open();
												BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--10");

												new Thread() {
													@Override
													public void run() {
														if (downloadCallback != null) {
															downloadCallback.onDownloadError(-11);
														}
													}
												}.start();
											}else{
								                if(bondInProgress){
								        	        bondInProgress = false;
								                }

												new Thread() {
													@Override
													public void run() {
													    if (callback != null) {
													    	callback.onError(20, "Bluetooth channel disconnected");
													    }
													}
												}.start();
											}
	    							    }
	    							    else
	    							    {
											mainLock.lock();

											// The frame is resent only if the link came back.
											// autoConnect then routes the next failure to the
											// connectAttempts branch instead of the normal three
											// retries.
											if(connected)
											{
	    							    		setCurrentStep(3);

    								            BluetoothLogger.error("BluetoothCommManager", "reconnect successful--timeout, resend data");
	    							    		int tempNum = FrameUtil.getSendFrameNumber();
	    								        FrameUtil.setSendFrameNumber((short) (tempNum-8));
	    							    		BluetoothLogger.error("BluetoothCommManager", "reconnect successful--resend data framNumber="+FrameUtil.getSendFrameNumber());

	    							    		if(ackTimer != null){
	    							    			ackTimer.cancel();
	    							    			ackTimer = null;
	    							    		}

	    							    		ackTimer = new Timer();
	    							    		ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

	    							    		sendFrame(deviceParams);
	    							    		FrameUtil.setSendFrameNumber((short) tempNum);

	    							    		BluetoothLogger.warn("BluetoothCommManager", "set reconnected=true--1");
    								            autoConnect = true;
											}
	    							    }


									}
									else
									{
                                        // After a reconnect, one more resend is allowed and a
                                        // second failure gives up. The state drops to 0, and both
                                        // timers, the broadcast thread and the disconnect receiver
                                        // are released.
                                        if(connectAttempts >= 1){
                        	                connectAttempts = 0;
        	                                resetExchangeState();
        	                                BluetoothLogger.warn("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");

                        	                closeSignal.open();
  	                                        setCurrentStep(0);
	                                        autoConnect = false;
		                                    if(ackTimer != null){
	    							        ackTimer.cancel();
	    							        ackTimer = null;
	    							        }

	    							        if(connectTimer != null){
                            		           connectTimer.cancel();
								               connectTimer = null;
								            }

							    	if(connectBroadcastThread != null){
							    		connectBroadcastThread.quit();
									    connectBroadcastThread = null;
									}else{
										BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
									}

						    	    BluetoothLogger.warn("BluetoothCommManager", "ctrlThread()--ConnectStateReceiverRegistered="+connectReceiverRegistered);

							        if(connectReceiverRegistered){
								      try{
									    // unregisterReceiver throws IllegalArgumentException for a
									    // receiver that is not registered. The exception is caught
									    // so teardown continues, and the flag is cleared only when
									    // unregistering succeeds.
									    appContext.unregisterReceiver(aclDisconnectReceiver);
									    connectReceiverRegistered = false;
								      }catch(IllegalArgumentException ex){
                        			    BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--14--");
								      }catch(Exception ex){
                                         BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--60--");
							          }
							        }

	 	                            BluetoothLogger.error("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");
	                                if(downloading){
	    					            downloadState = DownloadState.DOWNLOAD_ERROR;
	    					            downloadCondition.open();
	    					            BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--11");

	    					            new Thread() {
						                      @Override
						                      public void run() {
							                  if (downloadCallback != null) {
										          downloadCallback.onDownloadError(-11);
									          }
								              }
							                }.start();
						            }else{
								        if(bondInProgress){
								        	bondInProgress = false;
								        }

								        new Thread() {
									      @Override
									      public void run() {
										      if (callback != null) {
											      callback.onError(20, "Bluetooth channel disconnected");
										      }
									       }
								        }.start();
						            }

	                                // closeResource runs without mainLock. The lock is taken again
	                                // so the unlock after the switch stays balanced.
	                                mainLock.unlock();
	                                closeResource();
	                                mainLock.lock();
                        }else{
                             BluetoothLogger.error("BluetoothCommManager", "reconnect successful--timeout, resend data");
                             int tempNum = FrameUtil.getSendFrameNumber();
                             FrameUtil.setSendFrameNumber((short) (tempNum-8));
                             BluetoothLogger.error("BluetoothCommManager", "reconnect successful--resend data framNumber="+FrameUtil.getSendFrameNumber());

                             if(ackTimer != null){
                            	 ackTimer.cancel();
                            	 ackTimer = null;
                             }

                             ackTimer = new Timer();
                             ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);

                             sendFrame(deviceParams);
                             FrameUtil.setSendFrameNumber((short) tempNum);


                             connectAttempts ++;
                        }
									}
								}

								mainLock.unlock();

								break;
							case 4: // receiving
								// A format error while receiving may send a NAK, then returns
								// without leaving the receiving state or touching the timers.
								if(msg.arg1 == 7)
								{
		                			BluetoothLogger.warn("BluetoothCommManager", "STATE_RECVING--lrcError="+lrcError);
		                			if(lrcError){
			                			BluetoothLogger.warn("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
			                			CommFrame frame = new CommFrame((byte) 78, null);
			        					int tempNum = FrameUtil.getSendFrameNumber();
			        					FrameUtil.setSendFrameNumber((short) (frameNum+1));
			        					sendFrame(frame);
										FrameUtil.setSendFrameNumber((short) tempNum);

			                			lrcError = false;
		                			}
		                			mainLock.unlock();
				    				return;
								}

	    						resetExchangeState();

	    						if(ackTimer != null){
	    							ackTimer.cancel();
	    							ackTimer = null;
	    						}

	    						if(connectTimer != null){
	    							connectTimer.cancel();
	    							connectTimer = null;
	    						}
	    						mainLock.unlock();
	    						// A data timeout (14) while receiving ends the exchange. A
	    						// download gets DOWNLOAD_TIMEOUT, and master-slave mode calls
	    						// onTimeout only if bondInProgress was set.
	    						if(msg.arg1 == 14){
	    							BluetoothLogger.warn("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
	    							if(downloading){
	    								downloadState = DownloadState.DOWNLOAD_TIMEOUT;
	    								downloadCondition.open();
	    								BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--12");
		        				   }else{
		        					  BluetoothLogger.warn("BluetoothCommManager", "ctrlThead:timeout,commMode="+commMode+",isExchanging="+bondInProgress);
		        					  if(commMode == 0){
		        						  if(bondInProgress){
		        							   bondInProgress = false;
		        							   new Thread() {
		        								 @Override
		        								 public void run() {
		        									if (callback != null) {
		        										callback.onTimeout();
		        									}
		        								 }
		        							   }.start();
		        						   }
		        					  }
		        			     }
	    						 break;
	    					 }else{
	    						// Other errors while receiving end a download with -100. Otherwise
	    						// they are reported under their own code.
	    						if(downloading){
	    							downloadState = DownloadState.DOWNLOAD_ERROR;
	    							downloadCondition.open();
	    							BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--13");

	    							new Thread() {
	    								@Override
	    								public void run() {
	    									if (downloadCallback != null) {
	    										downloadCallback.onDownloadError(-100);
	    									}
	    								}
	    							}.start();
	    							break;
	    						}else{
			                        if(bondInProgress){
			        	                bondInProgress = false;
			                        }
	    							// code 5 (ack timeout) is not reported to the callback
	    							if(commError.getCode() == 5){
	    							}else{
						                new Thread() {
							               @Override
							               public void run() {
								                if (callback != null) {
									               callback.onError(commError.getCode(), commError.getMessage());
								                }
							               }
						                }.start();
	    							}
	    						}
	    					}

	    					break;
	    				// In the canceling state any error, including ack timeout (5), counts as a
	    				// failed cancel attempt.
	    				case 5: // canceling
	    					BluetoothLogger.error("BluetoothCommManager", "2--cancel failed!");
			    		    BluetoothLogger.error("BluetoothCommManager", "2--mCancelCount="+mCancelCount);
	    					mCancelCount++;


	    					if(mCancelCount > 2){
	    						resetExchangeState();
	    						if(ackTimer != null){
		    						ackTimer.cancel();
		    						ackTimer = null;
		    					}
	    						if(connectTimer != null){
		    						connectTimer.cancel();
		    						connectTimer = null;
		    					}

	    						mainLock.unlock();
	    						BluetoothLogger.error("BluetoothCommManager", "2--Cancel repeat>2, return failed");
	    						if(downloading){
		    						downloadState = DownloadState.DOWNLOAD_ERROR;
		    						downloadCondition.open();
		    						BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--14");

		    						new Thread() {
										@Override
										public void run() {
											if (downloadCallback != null) {
												downloadCallback.onDownloadError(-10);
											}
										}
									}.start();
	    						}
	    						else
	    						{
							      if(bondInProgress){
							     	  bondInProgress = false;
							      }

		    					    new Thread() {
						               @Override
						               public void run() {
							              if (callback != null) {
								               callback.onError(13, "Cancel failed.");
							              }
						               }
					                }.start();
	    						}
	    					}else{
	    						BluetoothLogger.error("BluetoothCommManager", "2--repeat send Cancel ");
	    						ackTimeout = 1000;
		    					CommFrame cancelFrame = new CommFrame((byte) 67, null);
		    					if(ackTimer != null){
		    						ackTimer.cancel();
		    						ackTimer = null;
		    					}

		    					ackTimer = new Timer();
		    					ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);
		    					sendFrame(cancelFrame);

		    					mainLock.unlock();
	    					}

	    					break;
    					case 6: // shutting down
    						BluetoothLogger.error("BluetoothCommManager", "shutdown failed!");
    						mCancelRetryCount++;


    					    // Like cancel, shutdown gives up on the third failure, but it still
    					    // opens cancelCondition so its waiter is not left blocked.
    					    if(mCancelRetryCount > 2){
    						    if(ackTimer != null){
    						  	ackTimer.cancel();
    							ackTimer = null;
    						    }
    						    if(connectTimer != null){
		    						connectTimer.cancel();
		    						connectTimer = null;
		    					}

	    					    mainLock.unlock();
	    					    cancelCondition.open();
	    					    if(downloading){
		    					   downloadState = DownloadState.DOWNLOAD_ERROR;
		    					   downloadCondition.open();
		    					   BluetoothLogger.warn("BluetoothCommManager", "mDownLoadCondition open--15");
	    						}else{
							          if(bondInProgress){
							        	  bondInProgress = false;
							          }
	    				        }
    					    }else{
    						    ackTimeout = 1000;
		    				    CommFrame shutdownFrame = new CommFrame((byte) 83, null);
		    				    if(ackTimer != null){
		    					   ackTimer.cancel();
		    					   ackTimer = null;
		    				      }

		    					ackTimer = new Timer();
		    					ackTimer.schedule(new WaitAckTimeoutTask(), ackTimeout);
		    					sendFrame(shutdownFrame);

		    					mainLock.unlock();
    					     }
    					    break;
    			    }

				}
			}
		};
		Looper.loop();
	}
}

}
