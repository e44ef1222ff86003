/*
 * Declares a Bluetooth communication manager built on CommunicationManagerBase, holding connection
 * flags and a connect thread that records its target device and resets its socket and three
 * counters when created.
 */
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
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothCommManager2 extends CommunicationManagerBase {
	
	/**
	 * Standard Bluetooth Serial Port Profile service UUID, which identifies an RFCOMM serial
	 * channel.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private ConditionVariable connectCondition = null;
	// set while opening with parameters
	private boolean aborted2 = false;

	// setup socket process breaked by user
	private boolean userAborted = false;

	/**
	 * Static, so one value is shared by every instance; -1 means no value has been recorded yet.
	 */
	private static short connectedMethod = -1; 
	private short rfCommMethod = -1; 
	
	private class ConnectThread extends Thread {

		private int method1Used;
		private int method2Used;
		private int method3Used;

		public ConnectThread(BluetoothDevice device)
				throws IOException, IllegalArgumentException,
				NoSuchMethodException, IllegalAccessException,
				InvocationTargetException {
			this.socket = null;
			this.device = device;

			this.method1Used = 0;
			this.method2Used = 0;
			this.method3Used = 0;

		}
	}
}
