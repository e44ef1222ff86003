package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager extends CommunicationManagerBase
{    
	private enum OpenState
	{
		NOTSTART, START, FINISHED
	};

	private static BluetoothCommManager instance = null;
	private Context appContext = null;
	private static boolean testMode=false; // for BLE test

	private BluetoothAdapter defaultAdapter = null;

	private boolean discoveryComplete = false; // discovery is complete,to
												// prevent calling
												// "discoverComplete"
												// more than one times
	private Set<BluetoothDevice> bondedDevices=null;
	private DeviceSearchListener searchListener = null;
	// found device names mapped to their addresses
	private Map<String, String> extraParams = null;
	private OpenState searchState = OpenState.NOTSTART;

	private DiscoveryHandler discoverCompleteHandler = new DiscoveryHandler(
			Looper.getMainLooper());
	/**
	 * Runs on the Timer's own thread. stopSearch is synchronized, so the timeout waits for any
	 * startSearch in progress.
	 */
	private class ScanTimeoutTask extends TimerTask {

		@Override
		public void run() {
			onScanTimeout();
		}

		public void onScanTimeout() {
			BluetoothLogger.error("BluetoothCommManager_raw", "ScanTimeoutTask--run()");
			stopSearch();
		}
	}

	private Timer scanTimeoutTimer = null;

	private class AdapterHandler extends Handler
	{
		public AdapterHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// notify() requires holding adapterLock's monitor. Waiters on that lock are woken once
			// defaultAdapter is set.
			synchronized (adapterLock)
			{
				switch (msg.what)
				{
				case 1:
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Starts Bluetooth discovery and reports each newly named device to dsl. Returns 0 once
	 * discovery starts, -4 for a null ctx or dsl, -1 without an adapter, -2 when the adapter
	 * cannot be switched on, and -3 when a receiver cannot be registered or discovery fails to
	 * start.
	 */
	public synchronized int startSearch(DeviceSearchListener dsl,
			long searchTime, Context ctx)
	{
		Log.d("BluetoothCommManager_raw", "startDiscovery() begin");
		
		if(ctx==null||dsl==null)
		{
			Log.e("BluetoothCommManager_raw", "startDiscovery--ctx==null||dsl==null");
			return -4;
		}
				
		// A search still marked active is reset here. Its receiver is unregistered through the old
		// context before appContext is replaced below; the new context would not find it.
		if (this.searchState != OpenState.NOTSTART) {
			this.searchState = OpenState.NOTSTART;
			if(this.appContext == null){
				BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery()-"
						+ "1-sSearchDeviceContext==null");
			} else {
				try {
					this.appContext.unregisterReceiver(deviceReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--2--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--2--");
				}
			}
		}
		
		this.appContext = ctx;
		
		this.searchListener = dsl;
		this.extraParams = new HashMap<String, String>();
		this.discoveryComplete = false;

		// Listener, name map and completion flag are already replaced at this point, so even this
		// failure discards the previous search's state.
		if (defaultAdapter == null)
		{
			return -1;
		}
		
		bondedDevices = defaultAdapter.getBondedDevices();
		for (BluetoothDevice device : bondedDevices)
		{
			BluetoothLogger.warn("BluetoothCommManager_raw", "bondedDevice:name=" + device.getName()
					+ ",address=" + device.getAddress());
		}


		if (!defaultAdapter.isEnabled())
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is not open,opening now!");
			HandlerThread handlerThread = new HandlerThread(
					"BluetoothOPThread");
			handlerThread.start();
			// The state receiver is delivered on this separate thread, so it can run while the
			// calling thread waits in enableCondition.block below.
			Handler handler = new Handler(handlerThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {					
				this.appContext.registerReceiver(
						mAdapterStateReceiver, new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED),
								null, handler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery-IllegalStateException--4-1-");

				// Every exit from this block quits the handler thread, so it does not outlive the
				// enable attempt.
				handlerThread.quit();

				return -3;
			} catch (Exception e) {
				BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--1--");				
				handlerThread.quit();
				return -3;
			}

			boolean adapterOP=defaultAdapter.enable();
			
			if (!adapterOP)
			{
				BluetoothLogger.error("BluetoothCommManager_raw", "Bluetooth is opening failed !");
				try {
					this.appContext.unregisterReceiver(mAdapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--3--");
				}

				handlerThread.quit();

				return -2;
			}

			// wait up to 10 seconds for the adapter to report STATE_ON
			enableCondition.block(10 * 1000);
			// Once opened, a ConditionVariable stays open; close() makes the next block() wait
			// again instead of returning at once.
			enableCondition.close();

			handlerThread.quit();

			try {
				this.appContext.unregisterReceiver(mAdapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--4--");
			}

			// If adapterEnabled is false after the wait, the search ends with -2, whether the wait
			// ended by a signal or by the 10 second limit.
			if (!adapterEnabled)
			{
				return -2;
			}
		}	

		if (defaultAdapter.isDiscovering())
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery()--is discovering, "
						+ "cancelDisCovery");
			defaultAdapter.cancelDiscovery();
		}

		// Unregistering first keeps the receiver from being registered twice. An
		// IllegalArgumentException here only means it was not registered, and is just logged.
		try {
			this.appContext.unregisterReceiver(deviceReceiver);
		} catch (IllegalArgumentException e) {
			 BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--3--");
		} catch (Exception e) {
			BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--5--");
		}
		
		
		try {
			// One receiver is registered under three filters; a single unregisterReceiver call
			// removes all of them.
			this.appContext.registerReceiver(deviceReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			this.appContext.registerReceiver(deviceReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			this.appContext.registerReceiver(deviceReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED));		
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery-IllegalStateException--4-2-");	
			return -3;
		} catch (Exception e) {
			 BluetoothLogger.error("BluetoothCommManager_raw", "registerReceiver-unknow Exception catched--2--");
			 return -3;
		}

		try
		{
			Thread.sleep(100);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		BluetoothLogger.warn("BluetoothCommManager_raw", "Scanning timeout=" + searchTime);

		// A search time below 2000 ms is raised to 2000 ms. For example, 500 becomes 2000 and
		// 12000 stays 12000.
		if (searchTime < 2000)
		{
			searchTime = 2000;
		}
		

		// Only one timeout timer is kept. Cancelling the earlier one stops its timeout from
		// cutting short this new search.
		if (scanTimeoutTimer != null)
		{
			BluetoothLogger.warn("BluetoothCommManager_raw", "cancel mScanTimeoutTimer--1");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}

		scanTimeoutTimer = new Timer();
		ScanTimeoutTask stt = new ScanTimeoutTask();
		scanTimeoutTimer.schedule(stt, searchTime);

		if (!defaultAdapter.startDiscovery())
		{
			BluetoothLogger.error("BluetoothCommManager_raw", "mBluetoothAdapter.startDiscovery() failed");
			
			if(this.appContext == null){
				BluetoothLogger.error("BluetoothCommManager_raw", "startDiscovery()-2-sSearchDeviceContext==null");
			} else {
				try {
					this.appContext.unregisterReceiver(deviceReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--4--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--6--");
				}
			}

			return -3;
		}

		return 0;
	}

	private final BroadcastReceiver deviceReceiver = new BroadcastReceiver()
	{
	
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// searchState becomes START only when ACTION_DISCOVERY_STARTED arrives, so FOUND and
			// FINISHED broadcasts received before it are ignored.
			if (searchState==OpenState.START
					&& BluetoothDevice.ACTION_FOUND.equals(action))
			{
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothLogger.warn("BluetoothCommManager_raw", "find Device:" + device.getName()
						+ ",address:" + device.getAddress());

				// BluetoothDevice.getType() exists only from API 18, so on older levels every
				// device takes the path below.
				if (Build.VERSION.SDK_INT >= 18) 
				{
					BluetoothLogger.warn("BluetoothCommManager_raw", " api level>=18,level=:"
							+ Build.VERSION.SDK_INT);
					
					int deviceType = device.getType();
	                BluetoothLogger.warn("BluetoothCommManager_raw", " device type:"
							+ deviceType);
					
					// LE-only devices are skipped unless testMode is set.
					if (deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN
							|| deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC
							|| deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) // unknown, classic or dual-mode
					{
						// Found devices are de-duplicated by name, not address. Two devices with
						// the same name give one report, and since HashMap accepts a null key,
						// only the first nameless device is reported.
						if (!extraParams.containsKey(device.getName())) 
						{
							if (searchListener != null)
							{
								DeviceInfo info = new DeviceInfo();
								info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
								info.setName(device.getName());
								info.setIdentifier(device.getAddress());
								
								// With no bonded set, the paired status is left unset.
								if(bondedDevices!=null)
								{
								
									if(bondedDevices.contains(device))
									{
										info.setBtPairedStatus(true);
										BluetoothLogger.debug("BluetoothCommManager_raw", "this device paired");
									}
									
									else
									{
										info.setBtPairedStatus(false);											
										BluetoothLogger.debug("BluetoothCommManager_raw", "this device not paired");
									}
								}
								else
								{
									BluetoothLogger.debug("BluetoothCommManager_raw", "bondedDevices=null");
								}
								
								
								searchListener.discoverOneDevice(info);
								extraParams.put(device.getName(),
										device.getAddress());
							}
						}
						else
						{
							BluetoothLogger.error("BluetoothCommManager_raw", "Repeat find Device:"
									+ device.getName());
						}
					}
					else 
					{
						BluetoothLogger.warn("BluetoothCommManager_raw", "isTestMode="+testMode);
						if (testMode) // for BLE4.0_test
						{
							// LE-only devices are reported with "-LE-4.0" behind the device name
							String dName = ""+ "";
							
							// Java string concatenation turns a null name into "null", so a
							// nameless LE device is reported as "null-LE-4.0", and "POS" becomes
							// "POS-LE-4.0". The suffix also keeps LE keys apart from classic names
							// in extraParams.
							dName =dName+ device.getName();

							{
								dName =dName+"-LE-4.0";
								BluetoothLogger.warn("BluetoothCommManager_raw", "find Device:" + dName
										+ ",address:" + device.getAddress());

								if (!extraParams.containsKey(dName)) 
								{
									if (searchListener != null)
									{
										DeviceInfo info = new DeviceInfo();
										info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
										info.setName(dName);
										info.setIdentifier(device.getAddress());
										
										if(bondedDevices!=null)
										{
										
											if(bondedDevices.contains(device))
											{
												info.setBtPairedStatus(true);
												BluetoothLogger.debug("BluetoothCommManager_raw", "this device paired");
											}
											
											else
											{
												info.setBtPairedStatus(false);											
												BluetoothLogger.debug("BluetoothCommManager_raw", "this device not paired");
											}
										}
										else
										{
											BluetoothLogger.debug("BluetoothCommManager_raw", "bondedDevices=null");
										}
										
										searchListener.discoverOneDevice(info);
										extraParams.put(dName,
												device.getAddress());
									}
								}
								else
								{
									BluetoothLogger.error("BluetoothCommManager_raw", "Repeat find Device:"
											+ dName);
								}
							}
							
						}
					}
				}
				else{
					BluetoothLogger.warn("BluetoothCommManager_raw", " api level<18,level=:"
							+ Build.VERSION.SDK_INT);
					if (!extraParams.containsKey(device.getName())) {
						if (searchListener != null) {
							DeviceInfo info = new DeviceInfo();
							info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
							info.setName(device.getName());
							info.setIdentifier(device.getAddress());

							if (bondedDevices != null) {

								if (bondedDevices.contains(device)) {
									info.setBtPairedStatus(true);
									BluetoothLogger.debug("BluetoothCommManager_raw",
											"this device paired");
								}

								else {
									info.setBtPairedStatus(false);
									BluetoothLogger.debug("BluetoothCommManager_raw",
											"this device not paired");
								}
							} else {
								BluetoothLogger.debug("BluetoothCommManager_raw",
										"bondedDevices=null");
							}

							searchListener.discoverOneDevice(info);
							extraParams.put(device.getName(),
									device.getAddress());
						}
					} else {
						BluetoothLogger.error("BluetoothCommManager_raw",
								"Repeat find Device:" + device.getName());
					}
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action))
			{
				BluetoothLogger.error("BluetoothCommManager_raw", "start search!");
				searchState = OpenState.START;
			}
			else if (searchState==OpenState.START
					&& BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action))
			{
				BluetoothLogger.error("BluetoothCommManager_raw", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
				searchState = OpenState.NOTSTART;
				// discoveryComplete limits discoverComplete to one call per search; startSearch
				// resets it.
				if (searchListener != null && !discoveryComplete)
				{
					BluetoothLogger.error("BluetoothCommManager_raw", "complete search!");
					searchListener.discoverComplete();
					discoveryComplete = true;
				}

				if(appContext == null){
					 BluetoothLogger.error("BluetoothCommManager_raw", "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				} else {
				
				try {
					// The receiver unregisters itself when discovery ends, so a later
					// timeout-driven stopSearch finds NOTSTART and skips the unregister.
					appContext.unregisterReceiver(deviceReceiver);
				} catch (IllegalArgumentException e) {
					 BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--6--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--8--");
				}
				}
			}
		}
	};

	public synchronized void stopSearch()
	{
		BluetoothLogger.warn("BluetoothCommManager_raw", "stopDiscovery()--begin--");

		BluetoothLogger.warn("BluetoothCommManager_raw", "sSearchState="+searchState);
		if (this.searchState != OpenState.NOTSTART) {
			
			if (defaultAdapter != null && defaultAdapter.isDiscovering()) {
				BluetoothLogger.error("BluetoothCommManager_raw", "stopDiscovery()--is discovering," +
						" cancelDisCovery");
				defaultAdapter.cancelDiscovery();
			}
			
			this.searchState = OpenState.NOTSTART;
			if(this.appContext == null){
				BluetoothLogger.error("BluetoothCommManager_raw", "stopDiscovery()--sSearchDeviceContext==null");
			} else {
				try {
					this.appContext.unregisterReceiver(deviceReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "Receiver not registered--5--");
				} catch (Exception e) {
					BluetoothLogger.warn("BluetoothCommManager_raw", "--unknown Exception catched--7--");
				}
			}
		}

		// Posted on every call, whether or not a search was active, including calls from the
		// timeout task.
		discoverCompleteHandler.obtainMessage(1).sendToTarget();
	}
	
	
	private class CallbackThread extends Thread
	{
		@Override
		public void run()
		{
			this.runCallbackLoop();
		}

		/**
		 * Looper.prepare must come before the Handler is created, since the no-argument Handler
		 * binds to this thread's looper. loop() then blocks this thread while it dispatches
		 * messages.
		 */
		public void runCallbackLoop()
		{
			Looper.prepare();
			callbackHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"
							+ msg.what);
					switch (msg.what)
					{
					case 1:
						// Message 1 must carry a non-null byte[] in obj, and the callback runs on
						// this thread.
						byte[] buffer = (byte[]) msg.obj;
						Log.d("BluetoothCommManager_raw", "Callback data len=" + buffer.length);
						if (callback != null)
						{
							callback.onReceive(buffer);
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

	private Lock openLock = null;
	private ConditionVariable enableCondition = null;
	private boolean adapterEnabled = false;

}
