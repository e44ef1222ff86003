/*
 * Defines the link contract that each transport implements, plus a static factory that picks one
 * singleton implementation by a type code. The factory remembers the type so that later mode
 * changes reach the same class. create must run before setMode, which dispatches on the stored
 * type and does nothing while it is still 0. Also reports library versions, probing whether an
 * optional audio jack library class can be loaded.
 */
package com.landicorp.test.bluetooth;

import android.content.Context;

import com.landicorp.test.error.AudioException;

import java.util.List;

public abstract class BluetoothNativeBase {
	/**
	 * Type codes used by create and setMode; MODE_1 and MODE_2 are passed through to the chosen
	 * implementation.
	 */
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;

	/**
	 * Holds the last implementation returned by create; an unknown type leaves it unchanged, so
	 * create then returns the previous one or null.
	 */
	private static BluetoothNativeBase current = null;

	public static BluetoothNativeBase create(Context context, int type, int mode) {
		if (type == TYPE_1) {
			current = MpayAudio.getInstance(context, mode);
		}
		if (type == TYPE_2) {
			current = BluetoothEmvComm.getInstance(context, mode);
		}
		if (type == TYPE_3) {
			current = AudioNative.getInstance(context,mode);
		}
		if (type == TYPE_4) {
			current = BluetoothNative.getInstance(context, mode);
		}
		if (type == TYPE_5) {
			current = AudioRp150Comm.getInstance(context,mode);
		}

		// The type is stored even when it matched none of the five codes, in which case a later
		// setMode changes nothing.
		BluetoothNativeBase.type = type;
		return current;
	}

	private static int type = 0;

	/**
	 * Each implementation keeps its mode in static state, so this works without holding the
	 * instance; for type 4 it sets the BluetoothNative mode used by the next open or send.
	 */
	public static void setMode(int mode) {
		if (type == TYPE_1) {
			MpayAudio.setMode(mode);
		}
		if (type == TYPE_2) {
			BluetoothEmvComm.setMode5(mode);
		}
		if (type == TYPE_3) {
			AudioNative.setMode(mode);
		}
		if (type == TYPE_4) {
			BluetoothNative.updateMode(mode);
		}
		if (type == TYPE_5) {
			AudioRp150Comm.setMode4(mode);
		}

	}

	/**
	 * Builds a tab-separated list of label:version pairs; when the optional class can be loaded, a
	 * fourth RP150AudioJackManager entry is appended.
	 */
	public static String getLibVersions() {
		String version="";
		if(BluetoothNativeBase.isAudioJackAvailable()){
			version = "CommunicationManagerBase:"
					+ com.landicorp.robert.comm.api.CommunicationManagerBase
					.getLibVersion() + "\t" + "BluetoothManager:"
					+ com.landicorp.liu.comm.api.BluetoothCommManager.getVersion() + "\t" + "AudioJackManager:"
					+ com.landicorp.robert.comm.api.AudioJackManager.getLibVersion() + "\t" + "RP150AudioJackManager:"
					+ com.landicorp.robert.comm.api.AudioJackManager.getLibVersion();
		}else{
			version = "CommunicationManagerBase:"
					+ com.landicorp.robert.comm.api.CommunicationManagerBase
					.getLibVersion() + "\t" + "BluetoothManager:"
					+ com.landicorp.liu.comm.api.BluetoothCommManager.getVersion() + "\t" + "AudioJackManager:"
					+ com.landicorp.robert.comm.api.AudioJackManager.getLibVersion();
		}
		return version;
	}



	/**
	 * Class.forName also initializes the class when it is found; when it is missing, the stack
	 * trace is printed and false is returned, so callers never see the exception.
	 */
	public static boolean isAudioJackAvailable() {
		boolean isAvailable = true;
		try {
			Class.forName("com.landicorp.rp150x.comm.api.AudioJackManager");
		} catch (ClassNotFoundException e) {
			isAvailable = false;
			e.printStackTrace();
		}
		return isAvailable;
	}



	public abstract AudioException getLastError();

	public abstract byte[] getLastData();

	public abstract int openDevice(String deviceName);

	public abstract int openDeviceWithObject(String deviceName, Object callback);

	public abstract int openDeviceWithPin(String address, String pin);

	public abstract int cancelExchange();

	public abstract void closeResource();

	public abstract void closeDevice();

	public abstract int send(List<Byte> data, long timeout);

	public abstract int sendBytes(byte[] data, long timeout);

	public abstract int receive(long timeout);

	public abstract int getRfCommMethodNum();

	public abstract boolean verifyDevice(String deviceName,Object deviceInfo);

	public abstract void reset();

	public abstract boolean configureBluetooth(boolean open, boolean strictly);

	public abstract boolean isDeviceAvailable(String deviceName);

	public abstract boolean setDeviceOption(String deviceName, boolean ava);

	public abstract boolean applyDeviceOption(String deviceName, boolean ava);

	public abstract boolean isBluetoothEnabled();

	public abstract boolean searchBluetooth(Context context, long timeout, String address);

	public abstract int sendAsync(List<Byte> data, long timeout);

	public abstract int executeCommand(String commandId, Object param1, Object param2, Object callback);

	public abstract int getLibStatus();
	public  abstract int getLibState();


}
