/*
 * Bluetooth communication manager built on CommunicationManagerBase, holding a callback, a
 * connection-receiver flag and connected device that are static and so shared by every instance, a
 * step counter, and enums naming connection stages, download stages and the fields of a frame.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase{
	private CommunicationCallBack callback = null;
	private static boolean connectReceiverRegistered = false;
	/**
	 * Null until a device is stored; being static, one value serves all managers.
	 */
	private static BluetoothDevice connectedDevice = null;

	private enum ConnectState
	{
		NOTSTART,
		START,
		FINISHED
	}

	private enum DownloadState
	{
		DOWNLOAD_START,//下载开始
		DOWNLOAD_END,//下载完成
		DOWNLOAD_SEND_OK,//发送完成
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR;//下载失败
	}

	/**
	 * Frame number and frame length each have a high and a low field, listed between the type and
	 * the data.
	 */
	private enum FrameField
	{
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

	/**
	 * Starts at -1, before any step has been set.
	 */
	private int currentStep = -1;

	public interface StatusListener
	{
		/** 状态改变时的回调接口 <br/>
		 * @param state 改变之后的状态 */
		public void onStateChanged(int state);
	}

}
