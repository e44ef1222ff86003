package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

// Bluetooth implementation of the communication manager.
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase  {
	private Lock stateLock = null;

	private static final UUID SPP_UUID= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private static boolean bondCompleted=false;
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair= -1;
	private static Handler eventHandler = null;
	private Handler callbackHandler=null;
	private BluetoothCommParam commParam=null;
	
	private boolean receiverReady = false; //when set to true, the ExchangeThread read loop exits
	public static final int STATUS_OK = 0;
	public static final int ERROR_CONNECT = 7;
	private int retryCount2=0;
	public static final int STATE_CONNECTED2 = 2;

	public static final int STATUS_TIMEOUT = -2;

	public static final int ERROR_CANCELING = -3;

	public static final int ERROR_ABORTED = -4;
	private static boolean testMode = false;
	private static short testRfCommMethod = -1;
	private static short testNeedPair= -1;
	private static short testSleepTime = -1;
	private BluetoothAdapter defaultAdapter = null;

	private enum ConnectState {
		NOTSTART,
		START,
		FINISHED;
	}

	private enum DownloadState{
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	};

	private static Context appContext = null;

	/**
	 * Owns one connected socket. readLoop polls it for incoming data and forwards each chunk to
	 * callbackHandler, write sends on it, and cancel3 closes it.
	 */
	private class ExchangeThread extends Thread {
		private final InputStream inputStream;
		private final OutputStream outputStream;

		private BluetoothSocket socket;

		/**
		 * A null socket leaves both streams null. readLoop then returns on its first pass through
		 * the socket check.
		 */
		public ExchangeThread(BluetoothSocket socket) {
			BluetoothLogger.warn("BluetoothCommManager","create ExchangeThread");
			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}catch(IOException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "temp sockets not created", e);
			}catch(NullPointerException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "ExchangeThread--socket=null,return now", e);
			}
			this.inputStream = tmpIn;
			this.outputStream = tmpOut;
		}

		/**
		 * Each pass takes stateLock and releases it before sleeping, so cancel3 can take the lock
		 * between polls. Every exit path must release the lock. The catch blocks tolerate
		 * IllegalMonitorStateException because the lock may not be held when the exception is
		 * thrown.
		 */
		public void readLoop(){
			int readLen=0;
			int i=0,offset=0;
			byte[] packetBuffer = new byte[4096];

			try {
				while(!receiverReady){

					stateLock.lock();

					// A disabled adapter counts as a lost connection. The lock is released before
					// the loss is reported and the loop returns.
					if(defaultAdapter.isEnabled() == false) {
						BluetoothLogger.warn("BluetoothCommManager", "BluetoothAdapter is disabled");
						if(null != stateLock){
							try{
								stateLock.unlock();
							}catch(IllegalMonitorStateException ex){
								BluetoothLogger.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
							}
						}

						//the connection is lost, report it
						if(!receiverReady && null != eventHandler){
							Message msg = eventHandler.obtainMessage();
							// Code 20 is the event used for every dropped link: adapter off, read
							// failure and write failure.
							msg.arg1 = 20;
							msg.obj=null;
							msg.sendToTarget();
						}
						return;
					}

					if(null != socket) {

						// The loop only reads when data is already buffered, so it does not
						// normally block in read while it holds the lock.
						if(inputStream.available() != 0) {
							BluetoothLogger.warn("BluetoothCommManager", "begin read");
							// The flag is true only while read may block. cancel3 checks it to
							// close the socket directly instead of waiting for the lock this
							// thread holds.
							bondCompleted = true;  
							BluetoothLogger.warn("BluetoothCommManager", "begin read------22222");
							offset = 0;             

							for(i=0; i < packetBuffer.length; ++i){
								packetBuffer[i] = 0;
							}
							readLen = inputStream.read(packetBuffer);
							bondCompleted=false;                                               
							
							if(readLen > 0){

								// Only the bytes actually read are forwarded. A read of 37 bytes
								// sends a 37-byte array as message what=2 with arg1=37.
								byte[] recvArray = new byte[readLen];
								
								System.arraycopy(packetBuffer,0,recvArray,0, recvArray.length);
								BluetoothLogger.error("BluetoothCommManager","read thread readLen=" + readLen);
								
								if(null != callbackHandler){

									callbackHandler.obtainMessage(2,  readLen,-1, recvArray).sendToTarget();
								}
							}
						}
						stateLock.unlock();

						try {
							// The 10 ms pause happens outside the lock, which limits how fast the
							// loop polls.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}else {
						stateLock.unlock();
						return;
					}
				}
				BluetoothLogger.warn("BluetoothCommManager","user close device, so exit ExchangeThread");

			} catch (IOException e) {
				BluetoothLogger.error("BluetoothCommManager", "IOException in ExchangeThread run()");

				if(null != stateLock){
					try{
						stateLock.unlock();
					}catch(IllegalMonitorStateException ex){
						BluetoothLogger.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}

				//an exception broke the connection, report it
				if(!receiverReady){

					if(null != eventHandler){

						Message msg = eventHandler.obtainMessage();
						msg.arg1 = 20;
						msg.obj=null;
						msg.sendToTarget();

					}

				}
			}catch(NullPointerException e){
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
				if(null != stateLock){
					try{
						stateLock.unlock();
					}catch(IllegalMonitorStateException ex){
						BluetoothLogger.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
				if(null != stateLock){
					try{
						stateLock.unlock();
					}catch(IllegalMonitorStateException e){
						BluetoothLogger.error("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
		}

		public void write(byte[] buffer){
			try{
				outputStream.write(buffer);
			}catch(IOException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "Exception during write", e);
				// A write failure reports the same lost-connection event as the read side.
				if(null != eventHandler){
					Message msg = eventHandler.obtainMessage();
					msg.arg1 = 20;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
		}

		public void cancel3(){
			try{
				BluetoothLogger.warn("BluetoothCommManager", "ExchangeThread--cancel()");
				if(bondCompleted){
					BluetoothLogger.warn("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag="+bondCompleted);
					if(null != socket){
						socket.close();
						socket = null;
					}
				}else{
					boolean locked=false;

					try {
						// Waits at most one second for the reader to release the lock. The socket
						// is closed whether or not the lock was obtained, and it is only unlocked
						// if it was taken.
						locked=stateLock.tryLock(1, TimeUnit.SECONDS);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLogger.warn("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
					if(null != socket){
						socket.close();
						socket = null;
					}

					if(locked){
						stateLock.unlock();
					}
				}
			}catch(IOException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "close() of connect socket failed", e);
			}
		}
	}

	private enum FrameField {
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

	public interface StatusListener{

		public void onStateChanged(int newState);
	}


	private class ScanTimeoutTask extends TimerTask{
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery2();
		}
	}

	/**
	 * Builds an RFCOMM socket to the device. The method used depends on the stored parameters,
	 * then any test override, then the platform level.
	 */
	private class SetupConnectionThread extends Thread{
		private BluetoothSocket socket;
		private final BluetoothDevice device;

		private int connectAttempts;
		private int triedMethod2;
		private int triedMethod3;
		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothDevice device2){
			BluetoothSocket tmp=null;
			device = device2;
			connectAttempts =0;
			this.triedMethod2=0;
			this.triedMethod3=0;
			
			// Parameters loaded from the file system take precedence. If loading fails, commParam
			// must be non-null.
			BluetoothCommParam defaultParam = loadCommParam(appContext);

			if(defaultParam ==null){
				BluetoothLogger.warn("BluetoothCommManager", "load par from FileSystem failed, load it from base table");
				rfCommMethod = commParam.XCP_getRfCommMethod();
				sleepTime = commParam.XCP_getSleepTime();
				needPair = commParam.XCP_getNeedPair();
				BluetoothLogger.warn("BluetoothCommManager", "phone model="+android.os.Build.MODEL+",RfCommMethod="+rfCommMethod+",sleepTime="+sleepTime+",needPair="+needPair);

			}else{
				BluetoothLogger.warn("BluetoothCommManager", "load par from FileSystem successful");
				rfCommMethod = defaultParam.XCP_getRfCommMethod();
				sleepTime = defaultParam.XCP_getSleepTime();
				needPair = defaultParam.XCP_getNeedPair();
				BluetoothLogger.warn("BluetoothCommManager", "phone model="+android.os.Build.MODEL+",RfCommMethod="+rfCommMethod+",sleepTime="+sleepTime+",needPair="+needPair);
			}
			
			// The test values override the loaded ones for this setup only.
			if(testMode){
				BluetoothLogger.warn("BluetoothCommManager", "isTestMode-user parameter:needPair="+testNeedPair+",rfCommMethod="+testRfCommMethod+",sleepTime="+testSleepTime);
				needPair = testNeedPair;
				rfCommMethod = testRfCommMethod;
				sleepTime = testSleepTime;
			}else{
				BluetoothLogger.warn("BluetoothCommManager", "is not in TestMode");
			}

			// Test mode is cleared after one use. The test fields are then overwritten with the
			// values now in effect, so they always hold the last effective settings.
			testMode=false;
			testNeedPair = needPair;
			testSleepTime = sleepTime;
			testRfCommMethod = rfCommMethod;
			BluetoothLogger.warn("BluetoothCommManager", "Build.VERSION.SDK_INT="+android.os.Build.VERSION.SDK_INT);

			// Below API 10 the insecure RFCOMM calls are unavailable, so the standard secure
			// socket (method 3) is forced.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
				BluetoothLogger.warn("BluetoothCommManager", "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
				rfCommMethod = 3;
			}

			try{
				if(rfCommMethod == 1) {
					BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=1,phone model="+android.os.Build.MODEL);
					// connectAttempts, triedMethod2 and triedMethod3 record which creation method
					// was already used.
					connectAttempts =1;
					tmp = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
				}
				else if(rfCommMethod == 2){
					BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=2,phone model="+android.os.Build.MODEL);
					triedMethod2=1;
					// Method 2 connects by fixed RFCOMM channel 6 rather than by SDP lookup of
					// SPP_UUID.
					tmp = BluetoothReflector.createInsecureSocketByChannel(device.getClass(), device, 6);
				}
				else if(rfCommMethod == 3){
					BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod=3,phone model="+android.os.Build.MODEL);
					triedMethod3=1;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);   
				}
				else{
					// Any unrecognised method value falls back to 3, and rfCommMethod is rewritten
					// to match.
					BluetoothLogger.warn("BluetoothCommManager", "RfCommMethod is default,phone model="+android.os.Build.MODEL);
					triedMethod3=1;
					rfCommMethod=3;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				}
				
				

			}catch(IOException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "create() failed", e);
			}catch(IllegalArgumentException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalArgumentException-", e);
				e.printStackTrace();
			}catch(NoSuchMethodException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "NoSuchMethodException-", e);
				e.printStackTrace();
			}catch(IllegalAccessException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "IllegalAccessException-", e);
				e.printStackTrace();
			}catch(InvocationTargetException e){
				BluetoothLogger.errorWithException("BluetoothCommManager", "InvocationTargetException-", e);
				e.printStackTrace();
			}

			// If socket creation threw, socket stays null here.
			this.socket=tmp;	
		}

	}

}
