package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bluetooth channel manager that lists paired devices, runs timed discovery and turns the adapter
 * on when needed. Its public entry points synchronize on the instance.
 */
public class BluetoothCommManager2 extends CommunicationManagerBase {

	private static Context appContext;
	private boolean openInProgress = false;
	private Timer scanTimeoutTimer = null;// 扫描超时处理Timer对象
	private Set<BluetoothDevice> bondedDevices = null;

	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_NOT_READY = -11;
	private DeviceSearchListener searchListener = null;
	private Map<String, String> discoveredDevices = null;
	private boolean bluetoothEnabled = false;
	private ConditionVariable enableCondition = null;
	private Context searchContext = null;
	private ConnectState searchState = ConnectState.NOTSTART;
	private BluetoothAdapter defaultAdapter = null;
	/**
	 * Bound to the main looper, so the message sent by stopDiscovery3 is handled on the main
	 * thread.
	 */
	private DiscoveryCompleteHandler discoveryTimeoutHandler = new DiscoveryCompleteHandler(Looper.getMainLooper());

	private enum ConnectState{
	    NOTSTART,
	    START,
	    FINISHED}

	private class ScanTimeoutTask extends TimerTask{
		@Override 
		public void run(){
		    BluetoothLogger.e("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
			stopDiscovery3();
		}
	}

	private class AckTimeoutTask extends TimerTask{
		@Override public void run(){
			// Locks are taken as timerSyncLock then connectLock, so other code holding both must
			// use the same order.
			synchronized(timerSyncLock){
				connectLock.lock();
				// No message goes out when callbackHandler is null. Otherwise it carries arg1 = 14
				// and no object.
				if(callbackHandler != null){
					Message msg = callbackHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				connectLock.unlock();
			}
		}
	}

	/**
	 * Turns the adapter on first if it is off. Returns null when appContext is missing, Bluetooth
	 * cannot be enabled, or the system returns no set. An empty list means no paired devices.
	 */
	@Override public synchronized ArrayList<DeviceInfo> getBondedDevices(){
		BluetoothLogger.d("BluetoothCommManager_noAck", "getBondedDevices() begin!");
		
		if(appContext==null){
			BluetoothLogger.d("BluetoothCommManager_noAck", "ctx==null");
			return null;
		}
		
		if(!defaultAdapter.isEnabled()){
			BluetoothLogger.e("BluetoothCommManager_noAck", "Bluetooth is not open,opening now!");
	
			HandlerThread worker = new HandlerThread("getBondedDevices-BluetoothOPThread");
			worker.start();
			// The state receiver is delivered on this worker's looper, so it can run while the
			// calling thread is blocked on enableCondition.
			Handler handler = new Handler(worker.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Registered before enable() so the state-change broadcast cannot arrive before anyone
			// is listening.
			try {
				appContext.registerReceiver(
						adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"),null, handler);

			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.e("BluetoothCommManager_noAck", "getBondedDevices-IllegalStateException--4-1-");
				worker.quit();
				return null;
			} catch (Exception e){
				BluetoothLogger.e("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--1--");
				worker.quit();
				return null;
			}				
			// On failure the receiver and the worker thread are released before returning, as on
			// every exit from this block.
			if (!defaultAdapter.enable()) {
				BluetoothLogger.e("BluetoothCommManager_noAck", "Bluetooth is opening failed !");
				try{
					appContext.unregisterReceiver(adapterStateReceiver);		
				}catch (IllegalArgumentException e9){
					BluetoothLogger.d("BluetoothCommManager_noAck", "IllegalArgumentException");
				}catch (Exception ex){
					BluetoothLogger.d("BluetoothCommManager_noAck", "--unknown Exception catched--3--");
				}				
				worker.quit();
				return null;
			}				
			// Waits up to 10000 ms for the adapter-state receiver. close() then re-arms the
			// condition so the next enable waits again. The result comes from bluetoothEnabled
			// below, not from whether the wait timed out.
			enableCondition.block(10000);
			enableCondition.close();
			worker.quit();
			try{
				appContext.unregisterReceiver(adapterStateReceiver);						
			}catch (IllegalArgumentException ex){
				BluetoothLogger.d("BluetoothCommManager_noAck", "IllegalArgumentException");
			}catch (Exception e){
				BluetoothLogger.d("BluetoothCommManager_noAck", "--unknown Exception catched--4--");
			}					
			if (!bluetoothEnabled)return null;

		}

		ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
		Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
		if(pairedDevices==null){
			BluetoothLogger.d("BluetoothCommManager_noAck", "system method getBondedDevices() return is null");
			return null;
		}else{
			for(BluetoothDevice bd:pairedDevices){
				String name = bd.getName();
				String address = bd.getAddress();
				BluetoothLogger.d("BluetoothCommManager_noAck", "bondedDevice:name="+name+",address="+address);
				DeviceInfo di = new DeviceInfo();
				di.setName(name);
				// The device address serves as the identifier.
				di.setIdentifier(address);
				di.setBtPairedStatus(true);
				di.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
				deviceList.add(di);
			}
		}
		return deviceList;
	}
	
	/**
	 * Returns 0 when discovery started and -4 for a null context or listener. Returns -1 without
	 * an adapter and -2 when Bluetooth cannot be enabled. Returns ERROR_TIMEOUT when a receiver
	 * cannot be registered or startDiscovery fails.
	 */
	public synchronized int searchDevices2(DeviceSearchListener listener, long timeoutMillis, Context context) {
		Log.d("BluetoothCommManager_noAck", "startDiscovery() begin");
    	if(context==null||listener==null){
    		Log.e("BluetoothCommManager_noAck", "startDiscovery--ctx==null||dsl==null");
    		return -4;
    	}
		
    	// A search left running is torn down against the old searchContext before that field is
    	// replaced below.
    	if(searchState != ConnectState.NOTSTART){
    		searchState = ConnectState.NOTSTART;
    		if(searchContext == null)
    			BluetoothLogger.e("BluetoothCommManager_noAck", "startDiscovery()-1-sSearchDeviceContext==null");
    		else
    		try{
    			searchContext.unregisterReceiver(deviceFoundReceiver);

    		}
    		catch(IllegalArgumentException ex){
    			BluetoothLogger.d("BluetoothCommManager_noAck", "Receiver not registered--2--");
    		}
    		catch (Exception ex){
    	    	BluetoothLogger.d("BluetoothCommManager_noAck", "--unknown Exception catched--2--");
    	    }
    	}
    	
    	// Per-search state is replaced even when the method returns -1 just after.
    	searchContext = context;
    	searchListener = listener;
    	discoveredDevices = new HashMap<String, String>();
    	openInProgress = false;
    	
		if(defaultAdapter==null){
			return -1;
		}

		bondedDevices=defaultAdapter.getBondedDevices();
		if(bondedDevices != null){
			for(BluetoothDevice bd:bondedDevices){
				BluetoothLogger.d("BluetoothCommManager_noAck", 
						"bondedDevice:name="+bd.getName()+",address="+bd.getAddress());
			}
		}

		if(!defaultAdapter.isEnabled()){
			BluetoothLogger.e("BluetoothCommManager_noAck", "Bluetooth is not open,opening now!");
	
			HandlerThread worker = new HandlerThread("BluetoothOPThread");
			worker.start();
			Handler handler = new Handler(worker.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				searchContext.registerReceiver(
						adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"),null, handler);

			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLogger.e("BluetoothCommManager_noAck", "startDiscovery-IllegalStateException--4-1-");
				worker.quit();
				return ERROR_TIMEOUT;
			} catch (Exception e){
				BluetoothLogger.e("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--1--");
				worker.quit();
				return ERROR_TIMEOUT;
			}				
			if (!defaultAdapter.enable()) {
				BluetoothLogger.e("BluetoothCommManager_noAck", "Bluetooth is opening failed !");
				try{
					searchContext.unregisterReceiver(adapterStateReceiver);		
				}catch (IllegalArgumentException ex){
					BluetoothLogger.d("BluetoothCommManager_noAck", "IllegalArgumentException");
				}catch (Exception e){
					BluetoothLogger.d("BluetoothCommManager_noAck", "--unknown Exception catched--3--");
				}				
				worker.quit();
				return -2;
			}				
			enableCondition.block(10000);
			enableCondition.close();
			worker.quit();
			try{
				searchContext.unregisterReceiver(adapterStateReceiver);						
			}catch (IllegalArgumentException ex){
				BluetoothLogger.d("BluetoothCommManager_noAck", "IllegalArgumentException");
			}catch (Exception e){
				BluetoothLogger.d("BluetoothCommManager_noAck", "--unknown Exception catched--4--");
			}					
			if (!bluetoothEnabled)return -2;

		}
		
		if (defaultAdapter.isDiscovering()) {
    		BluetoothLogger.e("BluetoothCommManager_noAck", "startDiscovery()--is discovering, cancelDisCovery");
    		defaultAdapter.cancelDiscovery();
    	}

		// Clears any earlier registration. One unregisterReceiver call drops every filter added
		// for this receiver, so the three registrations below never stack.
		try{
			searchContext.unregisterReceiver(deviceFoundReceiver);			
		}catch (IllegalArgumentException ex){
			BluetoothLogger.d("BluetoothCommManager_noAck", "Receiver not registered--3--");
		}catch (Exception e){
	    	BluetoothLogger.d("BluetoothCommManager_noAck", "--unknown Exception catched--5--");
	    }
		try {
	    	searchContext.registerReceiver(
	    			deviceFoundReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
	    	searchContext.registerReceiver(
	    			deviceFoundReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_STARTED"));
	    	searchContext.registerReceiver(
	    			deviceFoundReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
	    	
	    } catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLogger.e("BluetoothCommManager_noAck", "startDiscovery-IllegalStateException--4-2-");
			return ERROR_TIMEOUT;
		} catch (Exception e){
			BluetoothLogger.e("BluetoothCommManager_noAck", "registerReceiver-unknow Exception catched--2--");
			return ERROR_TIMEOUT;
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		BluetoothLogger.d("BluetoothCommManager_noAck", "Scanning timeout="+timeoutMillis);
		// Timeout is floored at 2000 ms. For example, 500 becomes 2000 while 5000 stays 5000.
		if(timeoutMillis < 2000) timeoutMillis = 2000;
		// Only one ScanTimeoutTask may be pending, so the previous timer is cancelled first.
		if(scanTimeoutTimer != null){
			BluetoothLogger.d("BluetoothCommManager_noAck", "cancel mScanTimeoutTimer--1");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		scanTimeoutTimer = new Timer();
		// The timer is armed before startDiscovery and stays armed on the failure path below, so
		// stopDiscovery3 still runs when it fires.
		scanTimeoutTimer.schedule(new ScanTimeoutTask(), timeoutMillis);

		if(!defaultAdapter.startDiscovery()){
			BluetoothLogger.e("BluetoothCommManager_noAck", "mBluetoothAdapter.startDiscovery() failed");
			if(searchContext == null)
				BluetoothLogger.e("BluetoothCommManager_noAck", "startDiscovery()-2-sSearchDeviceContext==null");
			else
			try{
				searchContext.unregisterReceiver(deviceFoundReceiver);
			}catch(IllegalArgumentException ex){
				BluetoothLogger.d("BluetoothCommManager_noAck", "Receiver not registered--4--");
			}catch (Exception ex){
		    	BluetoothLogger.d("BluetoothCommManager_noAck", "--unknown Exception catched--6--");
		    }
			return ERROR_TIMEOUT;
		}
		return 0;
	}

	/**
	 * Runs on the caller's thread or on the Timer thread via ScanTimeoutTask. It is synchronized
	 * so it cannot interleave with searchDevices2. Receiver cleanup happens only when searchState
	 * is not NOTSTART.
	 */
	public synchronized void stopDiscovery3(){

		BluetoothLogger.d("BluetoothCommManager_noAck", "stopDiscovery()--begin--");
		BluetoothLogger.d("BluetoothCommManager_noAck", "sSearchState="+searchState);
		
    	if(searchState != ConnectState.NOTSTART){
    		if (defaultAdapter != null && defaultAdapter.isDiscovering()) {

    			BluetoothLogger.e("BluetoothCommManager_noAck", "stopDiscovery()--is discovering, cancelDisCovery");
    			defaultAdapter.cancelDiscovery();
    		}
    		searchState = ConnectState.NOTSTART;
    		if(searchContext == null)
    			BluetoothLogger.e("BluetoothCommManager_noAck", "stopDiscovery()--sSearchDeviceContext==null");
    		else
    		try{
    			searchContext.unregisterReceiver(deviceFoundReceiver);
    		}
    		catch(IllegalArgumentException ex){
    			BluetoothLogger.d("BluetoothCommManager_noAck", "Receiver not registered--5--");
    		}
    		catch (Exception ex){
    	    	BluetoothLogger.d("BluetoothCommManager_noAck", "--unknown Exception catched--7--");
    	    }
    	}
        
        // Posted on every call, whether or not a search was active, and handled on the main
        // looper.
        discoveryTimeoutHandler.obtainMessage(1).sendToTarget();

	}
}
