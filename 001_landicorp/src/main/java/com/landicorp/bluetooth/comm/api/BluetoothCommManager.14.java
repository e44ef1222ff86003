/*
 * Declares a communication manager holding a connection state code, a download mode and an
 * initially empty byte buffer.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")

public class BluetoothCommManager extends CommunicationManagerBase {
	/**
	 * Starts at 0, not STATE_CONNECTED, so a new instance is not marked connected.
	 */
	private int state = 0;
	public static final int STATE_CONNECTED = 2;
	private int downloadMode = 0;
	private List<Byte> downloadBuffer = new ArrayList<Byte>();

}
