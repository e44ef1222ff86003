/*
 * Declares a Bluetooth communication manager built on CommunicationManagerBase, holding
 * per-connection settings, static flags, a set of frame-parsing states, and a connection thread
 * that tracks which connect methods it has tried.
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
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	private ConditionVariable connectCondition = null;
	
	/**
	 * Standard Bluetooth Serial Port Profile UUID, which identifies an RFCOMM serial channel.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;
	/**
	 * Static, so one value is shared by every manager instance rather than kept per connection.
	 */
	private static short testRfCommMethod = -1;
	private static boolean broadcastStopped = false;

	/**
	 * Constants follow a frame's byte order: start marker, type, two-byte number, two-byte length,
	 * data, LRC check byte, end marker.
	 */
	private enum FrameParseState {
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
	
///////////////////////Connect to Device//////////////////

	private class SetupConnectionThread extends Thread {		private int connectAttempts;//0:method1未尝试过 1：尝试过method1
		private int triedMethod2 ;//0:method2没未尝试过 1：尝试过method2
		private int triedMethod3 ;//0:method3没未尝试过 1：尝试过method3

}

}
