package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	
	
	private static Context appContext = null;
	private Lock mainLock = null;  //LOCK.
	private Lock stateLock = null;  //LOCK.
	private boolean connected = false;  //OPEN STATE.
	private static ConditionVariable aclDisconnectCondition = new ConditionVariable();
	private HandlerThread connectBroadcastThread = null;  //MONITOR & BROADCASTRECEIVER RUNNING THREAD. 
	private static boolean connectReceiverRegistered = false;
	private boolean lrcError = false;
	private boolean cancelRequested = false;
	private SetupConnectionThread setupThread;  //CONNECT THREAD RUNNING INSTANCE.
	private ExchangeThread connectedThread;  //COMMUNCATION THREAD RUNNING INSTANCE.
	private CtrlThread ctrlThread = null;  //EVENT PROCESS THREAD RUNNING INSTANCE. 
	private static Handler eventHandler = null;  //EVENT HANDLE THREAD HANDLER.
	private UnpackDataThread unpackThread = null;  //NOTIFY EVENT PROCESS THREAD RUNNING INSTANCE.
	private Handler callbackHandler = null;  //NOTIFY EVENT PROCESS THREAD HANDLER. 
	private ConditionVariable closeSignal = null;
	private boolean linkEstablished = false;
	private boolean autoConnect = false;
	private boolean receiverReady = false;

 	private static boolean closeRequested = false;
	private Timer ackTimer = null;  //ACK WAIT TIMEOUT TIMER.
	private Timer connectTimer = null;

	private int commMode = -1;
	private boolean bondInProgress = false;
	private boolean bondComplete = false;
	private static BluetoothDevice connectedDevice = null;  //CONNECTED DEVICE.

	private int retryCount = 0;  
	private Timer scanTimeoutTimer = null;  //SCAN TIMEOUT TIMER.

	private FrameField frameState = FrameField.STX;  //FRAME STATE FOR STATE MACHINE.
	private ArrayList<Byte> receiveBuffer = new ArrayList<Byte>();
	private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
	private CommPacket frameParser = null; 
	
	private byte frameLrc = 0;
	private Object bufferLock = new Object();
	private boolean downloadIdle = true; 
	
	private enum ConnectState {
		NOTSTART,
		START,
		FINISHED;
	}
	
	/**
	 * Constants follow the byte order on the wire. The parser steps through them in this order and
	 * returns to STX after ETX.
	 */
	private enum FrameField {
		/**
		 * 起始符
		 */
		STX,
		/**
		 * 帧类型
		 */
		FRAMETYPE,
		/**
		 * 帧编号
		 */
		FRAMENUMBER_HI,
		/**
		 * 帧编号
		 */
		FRAMENUMBER_LO,
		/**
		 * 数据长度
		 */
		FRAMELENGTH_HI,
		/**
		 * 数据长度
		 */
		FRAMELENGTH_LO,
		/**
		 * 数据域
		 */
		FRAMEDATA,
		/**
		 * 校验字节
		 */
		FRAMELRC,
		/**
		 * ETX
		 */
		FRAMEETX;
	}
	
	/**
	 * close inner
	 */
	private void closeInner() {
		BluetoothLogger.warn("BluetoothCommManager", "closeResourceInner");
		// closeRequested, eventHandler, aclDisconnectCondition, connectedDevice and
		// connectReceiverRegistered are static, so closing one instance resets them for every
		// instance. The flags are set before any handler, timer or thread is stopped.
		closeRequested = true;
		receiverReady = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		autoConnect = false;
		closeSignal.open();
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
		// 主动释放EH对象
		if (null != eventHandler) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (null != callbackHandler) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		
		if(null != setupThread){
			setupThread.cancel();			
			SetupConnectionThread thread_temp = setupThread;
			try{	
				thread_temp.interrupt();
			}catch(Exception ex){
				BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex);
			}
			setupThread = null;
		}
		if(null != connectedThread){
			connectedThread.cancel();
			connectedThread = null;
		}
		long tempTime1 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		// Waits at most 3 s. aclDisconnectReceiver is still registered during this wait. close()
		// afterwards re-arms the condition so the next close blocks again.
		aclDisconnectCondition.block(3000);
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		aclDisconnectCondition.close();
		if(null != connectBroadcastThread){
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		}
		else{
			BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
		}		
		BluetoothLogger.warn("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if (connectReceiverRegistered) {
   	    	try {
   	    		appContext.unregisterReceiver(aclDisconnectReceiver);
   	    		// The flag is cleared only when unregistering succeeds. After an exception it
   	    		// stays true, and the next close tries again.
   	    		connectReceiverRegistered = false;
   	    	} catch (IllegalArgumentException ex) {
   	    		BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--13--");
   	    	} catch (Exception ex){
   	    		BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--58--");//Catch Exception to prevent of App crash.
   	    	}
		}
		
		resetDevice();
		linkEstablished = false;
		// Opening downloadCondition releases any thread blocked on it, and that thread finds the
		// state already at DOWNLOAD_END.
		if (downloading) {
			BluetoothLogger.error("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadIdle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadCondition.open();
		}
		commMode = -1;
		bondInProgress = false;
		lastStatus = -1;
		bondComplete = false;
		connectedDevice = null;
		if(scanTimeoutTimer != null){
			BluetoothLogger.warn("BluetoothCommManager", "cancel mScanTimeoutTimer--9");			
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		long tempTime2 = System.currentTimeMillis();
		BluetoothLogger.warn("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2 - tempTime1));
		// Enforces a minimum close time. If everything since tempTime1 took under 2 s, another 1 s
		// is added. Example: 400 ms elapsed gives roughly 1.4 s in all.
		if(tempTime2 - tempTime1 < 2000){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		stateLock = null;
		BluetoothLogger.warn("BluetoothCommManager", "closeResourceInner done");
	}
	
	/**
	 * 为重新连接设备，释放资源
	 */
	private synchronized void closeForReconnect() {
		// The whole teardown runs under mainLock, and it returns at once when not connected.
		// Unlike closeInner, this method has no ACL wait and uses a fixed 500 ms pause instead. It
		// leaves closeRequested, connectTimer, scanTimeoutTimer, commMode, bondInProgress and the
		// download state as they are.
		mainLock.lock();
		if (!connected) {
			BluetoothLogger.warn("BluetoothCommManager", "closeResourceForReconnect--not open");
			mainLock.unlock();
			return;
		}
		BluetoothLogger.warn("BluetoothCommManager", "closeResourceForReconnect");
		receiverReady = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		autoConnect = false;
		closeSignal.open();
		if (ackTimer != null) {
			BluetoothLogger.warn("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
			ackTimer.cancel();
			ackTimer = null;
		}
		// 主动释放EH对象
		if (null != eventHandler) {
			eventHandler.removeMessages(0);
			eventHandler.getLooper().quit();
			eventHandler = null;
			ctrlThread = null;
		}
		if (null != callbackHandler) {
			callbackHandler.removeMessages(0);
			callbackHandler.getLooper().quit();
			callbackHandler = null;
			unpackThread = null;
		}
		
		if(null != setupThread){
			setupThread.cancel();			
			SetupConnectionThread thread_temp = setupThread;
			try{				
				thread_temp.interrupt();
			}catch(Exception ex){
				BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+ex);
			}
			setupThread = null;
		}
		if(null != connectedThread){
			connectedThread.cancel();
			connectedThread = null;
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		if(null != connectBroadcastThread){
			connectBroadcastThread.quit();
			connectBroadcastThread = null;
		}
		else{
			BluetoothLogger.warn("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		
		BluetoothLogger.warn("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
		if (connectReceiverRegistered) {
   	    	try {
   	    		appContext.unregisterReceiver(aclDisconnectReceiver);
   	    		connectReceiverRegistered = false;
   	    	} catch (IllegalArgumentException ex) {
   	    		BluetoothLogger.warn("BluetoothCommManager", "Receiver not registered--13--");
   	    	}  
   	    	catch (Exception ex){
   	    		BluetoothLogger.warn("BluetoothCommManager", "--unknown Exception catched--59--");//Catch Exception to prevent of App crash.
   	    	}
		}
		
		resetDevice();
		linkEstablished = false;
		lastStatus = -1;
		bondComplete = false;
		stateLock = null;
		connectedDevice = null;
		mainLock.unlock();
		BluetoothLogger.warn("BluetoothCommManager", "closeResourceForReconnect end");
	}		

	/**
	 * 配置数据持久化
	 */
	private boolean saveCommParam(Context context, BluetoothCommParam bcParam) {
		boolean ret = false;
		CommParamStore dbStore = new CommParamStore(bcParam);
		BluetoothLogger.warn("BluetoothCommManager", "save par to filesystem,BluetoothCommParam.rfCommMethod="+bcParam.XCP_getRfCommMethod()+",BluetoothCommParam.sleepTime="+bcParam.XCP_getSleepTime()+",BluetoothCommParam.needPair="+bcParam.XCP_getNeedPair());
		File file_directory = context.getFilesDir();
		File btComParFilePath = new File(file_directory.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(file_directory.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");
		// The directory and an empty file are created only when the directory is missing. If the
		// directory exists without the file, creating it is left to dbStore.save. Returns false if
		// createNewFile throws.
		if (!btComParFilePath.exists()) {
			btComParFilePath.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLogger.warn("BluetoothCommManager", "save--btComParFile.createNewFile() failure!---IOException");
				return ret;
			}
		}
		BluetoothLogger.warn("BluetoothCommManager", "save path = " + btComParFile.getAbsolutePath());
		if (dbStore.save(btComParFile.getAbsolutePath())) {
			BluetoothLogger.warn("BluetoothCommManager", "save path success!");
			ret = true;
		} else {
			BluetoothLogger.warn("BluetoothCommManager", "save path failure!");
			ret = false;
		}
		return ret;
	}

	/**
	 * 配置数据加载
	 */
	private BluetoothCommParam loadCommParam(Context context) {
		CommParamStore dbStore = new CommParamStore();
		File file_directory = context.getFilesDir();
		File btComParFilePath = new File(file_directory.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(file_directory.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");
		// Returns null both when the file is missing and when loading fails, so a caller cannot
		// tell the two apart.
		if (!btComParFile.exists()) {
			BluetoothLogger.warn("BluetoothCommManager", "load-- " + btComParFile.toString() + ",not exist ");
			return null;
		}
		BluetoothLogger.warn("BluetoothCommManager", "Load path = " + btComParFile.getAbsolutePath());
		if (dbStore.load(btComParFile.getAbsolutePath())) {
			BluetoothLogger.warn("BluetoothCommManager", "load path success!");
			BluetoothLogger.warn("BluetoothCommManager", "load--commparams = " + dbStore.getParam().toString());
			return dbStore.getParam();
		} else {
			BluetoothLogger.warn("BluetoothCommManager", "load--load path failure!");
			return null;
		}
	}
	/**
	 * 取数据帧,并进行数据解包处理
	 */

	public void unpackFrames(byte[] rawData, int rawSize) throws FrameException {
		// Parser state (frameState, frameLrc, sendBuffer, frameParser) outlives each call, so a
		// frame split across several reads resumes at the byte where the last call stopped.
		// frameParser must be non-null before the first call. A rawSize of 0 adds nothing and only
		// re-runs the parser on leftover bytes.
		int parseIndex = 0;
		synchronized(bufferLock){
			for (int i = 0; i < rawSize; i++) {
				receiveBuffer.add(rawData[i]);
			}
			BluetoothLogger.warn("BluetoothCommManager", "UnPackBluetoothFrame, rawDataList.size=" + receiveBuffer.size() + ",curUnpackState=" + frameState);
				
			// parseIndex stays 0, so bytes are always taken from the head. Because it is an int,
			// remove() deletes by position, not by value.
			while (receiveBuffer.size() != 0) {
				switch (frameState) {
				case STX:
					BluetoothLogger.warn("BluetoothCommManager", "STX");
					// Every throw leaves the bad byte at the head and the parser state unchanged,
					// so a later call meets the same byte again unless the caller resets them
					// first.
					if (receiveBuffer.get(parseIndex) != (byte) 0x02) {
						BluetoothLogger.warn("BluetoothCommManager", "STX is wrong!");
						FrameException ex = new FrameException("STX is wrong!");
						ex.setErrorCode(-1);
						throw ex;
					}
					frameParser.setStx(receiveBuffer.get(parseIndex));
					receiveBuffer.remove(parseIndex);
					frameState = FrameField.FRAMETYPE;
					break;
				case FRAMETYPE:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMETYPE");
					BluetoothLogger.warn("BluetoothCommManager", "FRAMETYPE=" + receiveBuffer.get(parseIndex));
					if (receiveBuffer.get(parseIndex) != 'P' && receiveBuffer.get(parseIndex) != 'S' &&
							receiveBuffer.get(parseIndex) != 'A' && receiveBuffer.get(parseIndex) != 'N' &&
							receiveBuffer.get(parseIndex) != 'M' && receiveBuffer.get(parseIndex) != 'D' &&
							receiveBuffer.get(parseIndex) != 'C') {
						
						BluetoothLogger.warn("BluetoothCommManager", "FrameType is wrong!");
						
						FrameException ex = new FrameException("FrameType is wrong!");
						ex.setErrorCode(-3);
						throw ex;
					} else {
						// The LRC is the XOR of the type, frame number, length and data bytes;
						// STX, the LRC byte and ETX are left out. Example: type 'P' (0x50), number
						// 0x00 0x01, length 0x00 0x01, data 0x30 gives 0x50^0x01^0x01^0x30 = 0x60.
						frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
						frameParser.setFrameType(receiveBuffer.get(parseIndex));
						receiveBuffer.remove(parseIndex);
						frameState = FrameField.FRAMENUMBER_HI;
					}
					break;
				case FRAMENUMBER_HI:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMENUMBER_HI,FRAMENUMBER_HI=" + (receiveBuffer.get(parseIndex) & 0xFF));
					frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
					downloadTimeoutCount &= 0;
					// The byte is sign-extended before the shift, and the 0xFF00 mask drops those
					// extra bits. Example: high byte 0x01 and low byte 0x02 give frame number 258.
					downloadTimeoutCount |= (receiveBuffer.get(parseIndex) << 8) & 0x0000FF00;
					receiveBuffer.remove(parseIndex);
					frameState = FrameField.FRAMENUMBER_LO;
					break;
				case FRAMENUMBER_LO:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMENUMBER_LO,FRAMENUMBER_LO=" + (receiveBuffer.get(parseIndex) & 0xFF));
					downloadTimeoutCount |=  (receiveBuffer.get(parseIndex) & 0xFF) ;
					BluetoothLogger.warn("BluetoothCommManager", "RcvFrameNumber=" + downloadTimeoutCount);
					frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
					receiveBuffer.remove(parseIndex);
					frameParser.setFrameNumber(downloadTimeoutCount);
					frameState = FrameField.FRAMELENGTH_HI;
					break;
				case FRAMELENGTH_HI:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMELENGTH_HI");
					frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
					downloadFrameNumber &= 0;
					// downloadFrameNumber is a short, so a high length byte of 0x80 or more makes
					// the value negative, and the range check below rejects it with code -2.
					downloadFrameNumber |= (receiveBuffer.get(parseIndex) << 8) & 0x0000FF00;
					receiveBuffer.remove(parseIndex);
					frameState = FrameField.FRAMELENGTH_LO;
					break;
				case FRAMELENGTH_LO:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMELENGTH_LO");
					downloadFrameNumber |= receiveBuffer.get(parseIndex) & 0xFF;
					BluetoothLogger.warn("BluetoothCommManager", "frameLength=" + downloadFrameNumber);
					if (downloadFrameNumber >=0 && downloadFrameNumber <= 65534) {
						frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
						receiveBuffer.remove(parseIndex);
						frameParser.setFrameLength(downloadFrameNumber);
						frameState = FrameField.FRAMEDATA;
					} else {
						BluetoothLogger.warn("BluetoothCommManager", "FrameLength is wrong!");
						FrameException ex = new FrameException("FrameLength is wrong!");
						ex.setErrorCode(-2);
						throw ex;
					}
					break;
				case FRAMEDATA:
					// With a length of 0 nothing is consumed here, and the next pass goes straight
					// to FRAMELRC. If the input runs out mid-data, the loop ends and the next call
					// carries on filling sendBuffer.
					if (sendBuffer.size() < frameParser.getFrameLength()) {
						frameLrc = (byte) (frameLrc ^ receiveBuffer.get(parseIndex));
						sendBuffer.add(receiveBuffer.get(parseIndex));
						receiveBuffer.remove(parseIndex);
					}
					if (sendBuffer.size() == frameParser.getFrameLength()) {
						BluetoothLogger.warn("BluetoothCommManager", "FRAMEDATA--read all data=" + sendBuffer.size());
						frameParser.setData(sendBuffer);
						frameState = FrameField.FRAMELRC;
					}
					break;
				case FRAMELRC:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMELRC");
					byte compareLRC = receiveBuffer.get(parseIndex);
					receiveBuffer.remove(parseIndex);
					BluetoothLogger.warn("BluetoothCommManager", " calcLRC:" + (frameLrc & 0xFF) + " compareLRC:" + (compareLRC & 0xFF));
					if (frameLrc != compareLRC) {
						FrameException ex = new FrameException("FrameLRC is wrong! calcLRC:" + (frameLrc & 0xFF) + " compareLRC:" + (compareLRC 
								&0xFF));
						mainLock.lock();
						lrcError = true;
						mainLock.unlock();
						ex.setErrorCode(-4);
						throw ex;
					} else {
						frameParser.setLrc(compareLRC);
						// frameLrc is reset only when the LRC matches. After a mismatch it keeps
						// the running value.
						frameLrc = 0;
						frameState = FrameField.FRAMEETX;
					}
					break;
				case FRAMEETX:
					BluetoothLogger.warn("BluetoothCommManager", "FRAMEETX");
					if (receiveBuffer.get(parseIndex) != (byte) 0x03) {
						BluetoothLogger.warn("BluetoothCommManager", "ETX is wrong!");
						FrameException ex = new FrameException("ETX is wrong!");
						ex.setErrorCode(-5);
						throw ex;
					} else {
						frameParser.setEtx(receiveBuffer.get(parseIndex));
						receiveBuffer.remove(parseIndex);
						BluetoothLogger.warn("BluetoothCommManager", "rawDataList size=" + receiveBuffer.size());
						
						// The data is copied because sendBuffer is cleared and reused for the next
						// frame right after this.
						ArrayList<Byte> arraylist = new ArrayList<Byte>();
						for(int ii=0; ii<sendBuffer.size(); ii++)
						{
							arraylist.add(sendBuffer.get(ii)); 
						}
						CommFrame fm = new CommFrame(frameParser.getFrameType(), arraylist);
						fm.setFrameNumber(frameParser.getFrameNumber());
						
						sendBuffer.clear();
						frameState = FrameField.STX;
						frameParser = new CommPacket();

						// mainLock is held across the null check and the post, because
						// closeForReconnect nulls eventHandler under the same lock. When
						// eventHandler is null, the finished frame is dropped.
						mainLock.lock();
						if(null != eventHandler){
							if (getCurrentStep() == 2) {
							 setCurrentStep(4);
							 cancelRequested = true;
							}
							
							BluetoothLogger.warn("BluetoothCommManager", "UnPackBluetoothFrame-send data handle event");							
							Message msg = eventHandler.obtainMessage();
							msg.arg1 = 0;
							msg.obj = fm;
							msg.sendToTarget();
						}
						mainLock.unlock();
					}
					break;
				default:
					break;

				}

			}
		}
	}

	@Override
	public void stopCalibrate() {
		BluetoothLogger.warn("BluetoothCommManager", "stopCalibrate()");
		// Only sets calibrateDone; nothing here waits for calibration to stop.
		calibrateDone = true;
	}

	private List<Byte> downloadBuffer = new ArrayList<Byte>();

	private ConditionVariable downloadCondition = null;

	private int downloadOffset = 0;

	private boolean downloading = false;

	private boolean downloadAborted = false;

	private DownloadState downloadState = DownloadState.DOWNLOAD_START;

	private short downloadFrameNumber = 0;

	private int downloadTimeoutCount = 0;

	private boolean calibrateDone = false;

	public static final int STATE_CONNECTED = 2;
	public static final int ERROR_ABORTED = -4;
	public static final int CMD_CONNECT = 11;
	private int lastStatus = -1;

	public static final int CHANNEL_COUNT = 8;

	
	public static final int CMD_DOWNLOAD_DATA = 51;
	public static final int ERROR_INVALID_ADDRESS = -1;
	public static final int ERROR_CODE_MINUS_2 = -2;
	

	private enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

}
