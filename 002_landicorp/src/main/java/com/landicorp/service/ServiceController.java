/*
 * Binds to a service that exposes AndComLibAidl and forwards calls to it. bind must run first, and
 * the proxy is usable only after BoundServiceConnection receives it. Each forwarding method checks
 * isServiceReady before touching connection.aidl. A service that isn't ready, or a
 * RemoteException, gives false from the boolean methods and does nothing, without error, in the
 * void ones.
 */
package com.landicorp.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.landicorp.device.DeviceUtil;
import com.landicorp.logcat.Logger;

import java.util.List;

public class ServiceController {
	private static final String TAG = "landi_tag_andcomlib_ServiceDo";
	/**
	 * Holds the first instance; later getInstance calls return it and ignore their context
	 * argument.
	 */
	private static ServiceController instance = null;
	Context context;
	BoundServiceConnection connection;
	/**
	 * Set only after bindService is called, so unbind does nothing when bind found no service.
	 */
	private boolean bound = false;
	private static final int TIMEOUT = 30000;

	private ServiceController(Context context){
		this.context = context;
		connection = new BoundServiceConnection(context);
	}

	public static ServiceController getInstance(Context context) {
        if(instance==null){
        	instance = new ServiceController(context);
        }
        return instance;
    }

    /**
     * Binds by action, when an installed service answers it. The proxy arrives later through the
     * connection callbacks, not before this returns.
     */
    public void bind() {
    	Logger.log(TAG, "bindService..."); //$NON-NLS-1$
    	Intent intent = new Intent();
    	intent.setAction("com.landicorp.aidl.AndComLibAidl");
    	// Android binds only explicit intents: the package of the app that exports the action.
    	List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
    	if (services.isEmpty()) {
    		Logger.log(TAG, "no service answers com.landicorp.aidl.AndComLibAidl, not bound"); //$NON-NLS-1$
    		return;
    	}
    	// When several services answer, the first result from queryIntentServices is chosen.
    	intent.setPackage(services.get(0).serviceInfo.packageName);
    	context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    	// bound is set whatever bindService returns.
    	bound = true;
    }

    public void unbind() {
    	if(connection != null && bound){
    		Logger.log(TAG, "unBindService..."); //$NON-NLS-1$
    		// Cleared before unbindService, so a second unbind call does nothing.
    		bound = false;
    		context.unbindService(connection);
    	}
    }

    private boolean isServiceReady(){
    	return DeviceUtil.isServiceConnected();
    }

    /**
     * Returns false without calling init when the service is not ready; a RemoteException is
     * printed and also gives false.
     */
    public boolean initAidl(){
    	try {
			if (!isServiceReady()) {
				return false;
			}
	    	connection.aidl.init();
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
    }

	public boolean enableBluetooth(boolean enable){
		boolean result = false;
		try {
			if (isServiceReady()) {
		    	result = connection.aidl.enableBluetooth(enable);
			}
		} catch (RemoteException e) {
			result = false;
			e.printStackTrace();
		}
	 	return result;
	 }

	 public boolean enableBluetoothAndWait(boolean enable){
		boolean result = false;
		try {
			if (isServiceReady()) {
		    	result = connection.aidl.enableBluetoothAndWait(enable);
			}
		} catch (RemoteException e) {
			result = false;
			e.printStackTrace();
		}
	 	return result;
	 }

	 /**
	  * True here means only that the remote call returned without a RemoteException; the call's
	  * outcome is not checked.
	  */
	 public boolean setBluetoothEnabled(boolean enable){
		try {
			if (!isServiceReady()) {
				return false;
			}
			connection.aidl.setBluetoothEnabled(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	 }

	 public void setParams(int pos, int param) {
		try {
			if (isServiceReady()) {
				connection.aidl.setParams(pos, param);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}


	public boolean writeData(String address, byte[] value){
		return false;
	}


	 public boolean connectDevice(final String address) {
		boolean result = false;
		try {
			if (isServiceReady()) {
				result = connection.aidl.connectDevice(address);
			}
		} catch (RemoteException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	 }

	 public void disconnectDevice(final String address) {
        try {
			if (isServiceReady()) {
				connection.aidl.disconnectDevice(address);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	 }

	 /**
	  * False means the service was not ready, a RemoteException occurred, or the remote side
	  * returned false.
	  */
	 public boolean removeDevice(String address) {
		boolean result = false;
		try {
			if (isServiceReady()) {
				result = connection.aidl.removeDevice(address);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	 }

	 public void setDiscoverable(boolean enable) {
         try {
        	if (isServiceReady()) {
				connection.aidl.setDiscoverable(enable);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	 }

	  public void startScan(){
            try {
            	if (isServiceReady()) {
					connection.aidl.startScan();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	  }
	  public void stopScan(){
			try {
				if (isServiceReady()) {
					connection.aidl.stopScan();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	  }

}
