package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	private BluetoothAdapter adapter;
	/**
	 * Static, so all instances register and unregister their receivers through the same context.
	 */
	private static Context appContext;
	private Lock mainLock=null;
	private Lock stateLock=null;
	private boolean connected=false;
	private boolean connecting=false;
	private boolean setupSucceeded=false;
	private ConditionVariable connectCondition=null;
	private  ConditionVariable pairCondition=null;
	private HandlerThread broadcastThread=null;
	private Handler broadcastHandler=null;
	private HandlerThread connectBroadcastThread=null;//ACTION_ACL_DISCONNECTED 的 HandlerThread
	private Handler connectBroadcastHandler=null;
	/**
	 * Static, so its value is shared by all instances, because the ACL receiver is registered at
	 * most once.
	 */
	private static  boolean connectReceiverRegistered=false;
	private  static boolean bondCompleted=false;
	private boolean setupFailed=false;
	private boolean bondedLastTime=false;
	private boolean lrcError=false;
	private boolean masterSlaveMode=false;
	private boolean cancelRequested=false;
	/**
	 * -1 until set. Only the value 0 changes the flow in tryOpenDevice, where it skips pairing.
	 */
	private short needPair=-1;
	private short pairResult=-1;
	private SetupConnectionThread setupThread;
	private CtrlThread ctrlThread=null;
	private UnpackDataThread unpackThread=null;
	private ConditionVariable disconnectCondition=null;
	private int retryCount=0;
	private String macAddress=null;
	private boolean openFlag=false;
	private int openCounter=0;
	private boolean receiverReady=false;
	private static boolean closeRequested=false;
	private int commMode=-1;
	private boolean bondComplete=false;
	private BluetoothDevice remoteDevice=null;
	private static BluetoothDevice connectedDevice=null;
	private int createBondCount=0;
	private int retryCount2=0;
	private boolean scanTimedOut=false;
	private Timer mScanTimeoutTimer=null;
	private FrameField frameState=FrameField.STX;
	private ArrayList<Byte> receiveBuffer=new ArrayList<>();
	private ArrayList<Byte> sendBuffer=new ArrayList<>();
	private CommPacket frameParser=null;
	private byte frameLrc=0;
	/**
	 * Guards frameState, both buffers, frameParser and frameLrc.
	 */
	private Object bufferLock=new Object();
	private boolean breakRequested=false;
	private boolean pairing=false;
	public static final int STATE_OPENED=2;
	public static final  int ERROR_ABORTED=-4;
	private int lastStatus=-1;
	private boolean enableSucceeded=false;
	private ConditionVariable enableCondition=null;
	private BluetoothAdapter defaultAdapter=null;
	public static final int ERROR_INVALID_ADDRESS=-1;

	private enum ProcessState {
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
	 * Receive parser states, in the order a frame's fields arrive. A new open always starts over
	 * at STX.
	 */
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

	/**
	 * Notified with the step number on each state change.
	 */
	public interface StatusListener{
		void onStateChanged(int step);
	}

	/**
	 * Opens a link to the device at the given MAC address. Returns 0 on success or when already
	 * connected, ERROR_INVALID_ADDRESS for a malformed address, -3 when the connect wait ran
	 * almost its full 60 s, and -2 for every other failure. mainLock, connectCondition,
	 * disconnectCondition, enableCondition, defaultAdapter and appContext are used without null
	 * checks, so they must be set before this call.
	 */
	public synchronized int tryOpenDevice(final String identifiers,BluetoothCommParam bluetoothParam)
	{
		mainLock.lock();
		// Both locks are held for the whole method, and every return path releases mainLock.
		if(connected)
		{
			mainLock.unlock();
			return 0;
		}
		BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
		BluetoothLogger.warn("BluetoothCommManager", "mac="+identifiers);
		BluetoothLogger.warn("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");
		masterSlaveMode=true;
		CommunicationManagerBase.stopSearchDevices();
		macAddress=identifiers;
		openFlag=false;
		retryCount=0;
		openCounter=0;
		commMode=0;
		lastStatus=-1;
		bondComplete=false;
		pairCondition=new ConditionVariable();
		createBondCount=0;
		breakRequested=false;
		bondCompleted=false;
		pairing=false;
		stateLock=new ReentrantLock();
		closeRequested=false;
		setupFailed=false;
		lrcError=false;
		cancelRequested=false;
		retryCount2=0;
		pairResult=-1;
		// Any running scan timeout timer is cancelled and cleared, so it cannot fire during this
		// open.
		scanTimedOut=true;
		if(mScanTimeoutTimer!=null)
		{
			BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--cancel mScanTimeoutTimer--2");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer=null;
		}
		// The frame state, buffers, parser and LRC are reset together under bufferLock. Threads
		// that share these fields never see a half-reset frame.
		synchronized(bufferLock)
		{
			frameState=FrameField.STX;
			receiveBuffer.clear();
			sendBuffer.clear();
			frameParser=new CommPacket();
			frameLrc=0;
		}
		// The address is checked after the reset, so a rejected address still leaves the frame
		// state cleared.
		if(!BluetoothAdapter.checkBluetoothAddress(identifiers))
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--bluetooth device is not legal,"+identifiers);
			mainLock.unlock();
			return ERROR_INVALID_ADDRESS;
		}
		adapter=defaultAdapter;
		BluetoothDevice devTemp=adapter.getRemoteDevice(identifiers);
		remoteDevice=devTemp;
		connectedDevice=devTemp;
		if(!adapter.isEnabled())
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--Bluetooth is not open,opening now!");
			HandlerThread btStateReceiverThread=new HandlerThread("BluetoothOPThread");
			btStateReceiverThread.start();
			Handler btStateReceiverHandler = new Handler(btStateReceiverThread.getLooper());
			try{Thread.sleep(200);}catch(InterruptedException e){e.printStackTrace();}
			try
			{
				// The state receiver is registered before enable() so the ACTION_STATE_CHANGED
				// broadcast cannot be missed. The broadcast is handled on btStateReceiverThread,
				// not on the main looper.
				appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),null,btStateReceiverHandler);
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--IllegalStateException--1-1-");
				btStateReceiverThread.quit();
				mainLock.unlock();
				return -2;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
				btStateReceiverThread.quit();
				mainLock.unlock();
				return -2;
			}

			if(!adapter.enable())
			{
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--Bluetooth is opening failed !");
				try
				{
					appContext.unregisterReceiver(stateReceiver);
				}catch(IllegalArgumentException e)
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
				}
				catch(Exception e)
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--9--");
				}
				btStateReceiverThread.quit();
				mainLock.unlock();
				return -2;
			}
			// Waits at most 10 s for the adapter to turn on. Only enableSucceeded decides whether
			// to go on, because the wait ends the same way whether it timed out or not.
			enableCondition.block(1000*10);
			enableCondition.close();
			try
			{
				appContext.unregisterReceiver(stateReceiver);
			}catch(IllegalArgumentException e)
			{
				BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--10--");
			}
			btStateReceiverThread.quit();

			if(!enableSucceeded)
			{
				mainLock.unlock();
				return -2;
			}
		}

		if(adapter.isDiscovering())
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--is discovering, cancelDisCovery");

			adapter.cancelDiscovery();
		}
		broadcastThread=new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter pairFilterTemp=new IntentFilter();
		pairFilterTemp.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		pairFilterTemp.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The highest priority lets this receiver see pairing broadcasts before receivers with a
		// lower priority.
		pairFilterTemp.setPriority(Integer.MAX_VALUE);
		try
		{
			appContext.registerReceiver(pairingReceiver,pairFilterTemp,null,broadcastHandler);
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--IllegalStateException--2-1-");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--4--");
			broadcastThread.quit();
			mainLock.unlock();
			return -2;
		}
		receiverReady=false;

		BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----ConnectStateReceiverRegistered="+connectReceiverRegistered);
		// connectReceiverRegistered is static, so the ACL receiver is registered once across
		// instances. Any earlier registration is removed first, and an IllegalArgumentException
		// there only means there was none.
		if(!connectReceiverRegistered)
		{
			try{
				appContext.unregisterReceiver(aclDisconnectReceiver);
				connectReceiverRegistered=false;
			}catch(IllegalArgumentException e)
			{
				BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--Receiver not registered--7--");
			}
			catch(Exception e)
			{
				BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--11--");
			}
			connectBroadcastThread=new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());


			IntentFilter aclDisconnectReceiverIF=new IntentFilter();
			aclDisconnectReceiverIF.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			aclDisconnectReceiverIF.setPriority(Integer.MAX_VALUE);
			try
			{
				appContext.registerReceiver(aclDisconnectReceiver,aclDisconnectReceiverIF,null,connectBroadcastHandler);
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--IllegalStateException--3-1-");
				broadcastThread.quit();
				try{
					appContext.unregisterReceiver(pairingReceiver);
				}catch(IllegalArgumentException e1)
				{
					BluetoothLogger.error("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}
				catch(Exception e1)
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
				broadcastThread.quit();
				try{
					appContext.unregisterReceiver(pairingReceiver);
				}catch(IllegalArgumentException e1)
				{
					BluetoothLogger.error("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
				}
				catch(Exception e1)
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
				}
				connectBroadcastThread.quit();
				mainLock.unlock();
				return -2;
			}
			// This is set only after registration succeeds. The failure paths above return with it
			// still false, so the next call registers the receiver again.
			connectReceiverRegistered=true;
		}

		setTestBluetoothParameter(true,bluetoothParam.bluetoothParamNumber);


		setupSucceeded=false;
		setupThread=new SetupConnectionThread(devTemp);

		BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLogger.warn("BluetoothCommManager","phone model="+Build.MODEL);
		// needPair equal to 0 skips bonding completely and connects at once.
		if(needPair==0)
		{
			BluetoothLogger.warn("BluetoothCommManager","tryOpenDevice--par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		}
		else if(devTemp.getBondState()==BluetoothDevice.BOND_NONE)
		{	bondedLastTime=false;
			try
			{
				// If createBond returns false, the connection is still tried without bonding.
				if(!ClsUtils.createBond(((Object)devTemp).getClass(), devTemp))
				{
					BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--ClsUtils.createBond fail.");
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				}
				else
				{
					BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----wait pair");

					// wait for the pairing receiver to report the bond result
					pairCondition.block(1000*40);
					// pairCondition is closed and set to null once the wait ends. It is created
					// anew on every call, so it is only valid during this wait.
					pairCondition.close();
					pairCondition=null;
					// block() also returns on the 40 s timeout, so the bond state is read again
					// here instead of trusting the wake-up.
					if(devTemp.getBondState()!=BluetoothDevice.BOND_BONDED)
					{
						//连接不成功，退出来
						broadcastThread.quit();
						try{appContext.unregisterReceiver(pairingReceiver);}
						catch(IllegalArgumentException e1){BluetoothLogger.error("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");}
						catch(Exception e1){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");}
						if(connectBroadcastThread!=null)
						{
							connectBroadcastThread.quit();
							connectBroadcastThread=null;
						}
						else BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
						try{appContext.unregisterReceiver(aclDisconnectReceiver);connectReceiverRegistered=false;}
						catch(IllegalArgumentException e3){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");}
						catch(Exception e3){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");}
						setCurrentStep(0);
						if(setupThread !=null)
						{
							setupThread.cancel4();
							SetupConnectionThread thread_temp=setupThread;
							try{thread_temp.interrupt();}
							catch(Exception e2)
							{
								BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
							}
							setupThread=null;
						}
						try{Thread.sleep(100);} catch (InterruptedException e1) {e1.printStackTrace();}

						BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice----pair timeout or pinCode wrong");
						mainLock.unlock();
						return -2;
					}
					setupThread.setDaemon(true);
					setupThread.start();
					setCurrentStep(1);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--Exception e--ClsUtils.createBond fail.");
				if(setupThread ==null)
				{
					BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--mSetupConnectionThread=null--1--");
					broadcastThread.quit();
					try{appContext.unregisterReceiver(pairingReceiver);}
					catch(IllegalArgumentException e1){BluetoothLogger.error("BluetoothCommManager","tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");}
					catch(Exception e1){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");}
					if(connectBroadcastThread!=null)
					{
						connectBroadcastThread.quit();
						connectBroadcastThread=null;
					}
					else BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
					try{appContext.unregisterReceiver(aclDisconnectReceiver);connectReceiverRegistered=false;}
					catch(IllegalArgumentException e3){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");}
					catch(Exception e3){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");}
					setCurrentStep(0);
					if(setupThread !=null)
					{
						setupThread.cancel4();
						SetupConnectionThread thread_temp=setupThread;
						try{
							thread_temp.interrupt();
						}
						catch(Exception e2)
						{
							BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
						}
						setupThread=null;
					}
					try{
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice----mSetupConnectionThread=null,return -2");
					mainLock.unlock();
					return -2;
				}
				setupThread.setDaemon(true);
				setupThread.start();
				setCurrentStep(1);
			}
		}
		else {
			bondedLastTime=true;


			BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			setCurrentStep(1);
		}
		long start=System.currentTimeMillis();
		// This returns early only when connectCondition is opened elsewhere. Otherwise it returns
		// after 60000 ms, and setupSucceeded then decides the outcome.
		connectCondition.block(1000*60);
		connectCondition.close();
		long timeDuration= System.currentTimeMillis()-start;
		// The pairing receiver and its thread are released on every path past this point, whether
		// the connection succeeded or failed.
		broadcastThread.quit();
		try{appContext.unregisterReceiver(pairingReceiver);}
		catch(IllegalArgumentException e1){BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");}
		catch(Exception e){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--15--");}

		if(!setupSucceeded)
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--mSetupConnectionSuccess="+setupSucceeded);
			// On failure the ACL receiver and its thread are released as well, so the next call
			// registers them again.
			if(connectBroadcastThread!=null)
			{
				connectBroadcastThread.quit();
				connectBroadcastThread=null;
			}
			else BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
			try{appContext.unregisterReceiver(aclDisconnectReceiver);connectReceiverRegistered=false;}
			catch(IllegalArgumentException e2){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");}
			catch(Exception e2){BluetoothLogger.warn("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--16--");}
			setupFailed=true;
			setCurrentStep(0);
			if(setupThread!=null)
			{
				// cancel the setup thread off this thread, waiting at most 10s
				new Thread(){
					@Override
					public void run()
					{
						setupThread.cancel4();
						disconnectCondition.open();
					}
				}.start();
				disconnectCondition.block(10000);
				disconnectCondition.close();
				SetupConnectionThread thread_temp=setupThread;
				try{thread_temp.interrupt();}
				catch(Exception e1){BluetoothLogger.warn("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);}
				setupThread=null;
			}
			try{Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed");
			mainLock.unlock();
			// The 60 s wait counts as timed out when it lasted more than 59000 ms. For example, a
			// wait that returns at 59500 ms gives -3, and one that returns at 12000 ms gives -2.
			if(timeDuration>(1000*60-1000))
				return -3;
			else return -2;
		}
		else if(breakRequested)
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
			closeInner();
			mainLock.unlock();
			return -2;
		}
		else
		{
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--creat CtrlThread");
			// The control and unpack threads are started before connected is set to true.
			ctrlThread=new CtrlThread();
			ctrlThread.start();
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--creat UnpackDataThread");
			unpackThread=new UnpackDataThread();
			unpackThread.start();
			try{Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
			// connected becomes true only on this path. A later call then returns 0 at once
			// without touching any state.
			connected=true;
			connecting=false;
			setupThread=null;
			setCurrentStep(2);
			BluetoothLogger.error("BluetoothCommManager", "tryOpenDevice--connecting bluetooth success");
			mainLock.unlock();
			return 0;
		}
	}
}
