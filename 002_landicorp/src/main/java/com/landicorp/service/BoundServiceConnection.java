/*
 * Receives the result of the bind that ServiceController makes: it turns the binder into an
 * AndComLibAidl proxy in the public aidl field and reports the link through
 * ApnController.setConnected. aidl is null until the service connects and null again after a
 * disconnect, so readers must expect null.
 */
package com.landicorp.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.landicorp.aidl.AndComLibAidl;
import com.landicorp.logcat.Logger;

public class BoundServiceConnection implements ServiceConnection {
	private static final String TAG = "landi_tag_andcomlib_serviceConnect";
	public AndComLibAidl aidl = null;
	Context			context;

    public BoundServiceConnection(Context context){
    	this.context = context;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
    	Logger.log(TAG, "onServiceConnected");//$NON-NLS-1$
    	aidl = AndComLibAidl.Stub.asInterface(service);
    	ApnController.setConnected(true);
    }

    public void onServiceDisconnected(ComponentName name) {
    	Logger.log(TAG, "onServiceDisconnected"); //$NON-NLS-1$
    	aidl = null;
    	ApnController.setConnected(false);
    }
}
