/*
 * Holds the state of a Bluetooth communication manager: a download command buffer with its offset,
 * a condition variable for download sync, a 512-byte receive buffer, a fixed end frame and
 * frame-parser states.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.util.LogPrefix;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale") 


public class BluetoothCommManager extends CommunicationManagerBase {
	private List<Byte> downloadBuffer = new ArrayList<Byte>(); // 下载蓝牙指令缓冲区
	private ConditionVariable downloadCondition = null; // 下载同步
	private byte[] receiveBuffer = new byte[512];
	private int downloadOffset = 0;// 需要重置
	private byte[] endFrame = { 0x60, 0x55, 0x55, 0x55, 0x55 };

	/**
	 * Parser states follow the frame layout in order: start byte, type, frame number high then low
	 * byte, length high then low byte, data, LRC check byte, end byte.
	 */
	private enum FrameParseState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
}
