/*
 * Bluetooth communication manager built on CommunicationManagerBase, holding the serial-port
 * service UUID, connection-progress states, a shared context, a state listener type and a timer
 * task that ends scanning on timeout.
 */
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
	/**
	 * Standard Bluetooth Serial Port Profile service UUID.
	 */
	private static final UUID SPP_UUID= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private boolean receiverReady = false; //when set to true, the ExchangeThread read loop exits

	private enum ConnectState {
		NOTSTART,
		START,
		FINISHED;
	}

	/**
	 * Static, so every manager instance shares one context; null until assigned.
	 */
	private static Context appContext = null;

	public interface StatusListener{

		public void onStateChanged(int newState);
	}


	/**
	 * Inner class, so each task is bound to the manager that schedules it and calls that manager's
	 * stopDiscovery2 from the timer thread.
	 */
	private class ScanTimeoutTask extends TimerTask{
		@Override
		public void run() {
			BluetoothLogger.error("BluetoothCommManager", "ScanTimeoutTask--run()");
			stopDiscovery2();
		}
	}

}
