/*
 * Declares a Bluetooth communication manager on top of CommunicationManagerBase that holds
 * connection and calibration state, with no methods shown here. It defines a listener for state
 * changes and a three-stage connection enum, and its calibration fields track one run: its
 * callback, the reported data and its progress against a total.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

/**
 * 蓝牙通讯总管理器<br>
 * 自动纠正蓝牙通讯参数：调用相关接口之后将开始自动检测蓝牙通讯参数，并回调当前可用的通讯参数
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase{
	private boolean connected = false;  //open方法一定要同步锁,this
    
    /**
     * Static, so all instances share these values; each starts at -1.
     */
    private static short testRfCommMethod = -1, testNeedPair = -1, testSleepTime = -1;
    
    public interface StatusListener
    {
    	/**
    	 * The state arrives as a plain int, not as a ConnectState value.
    	 */
    	void onStateChanged(int state);
    }

    

    private enum ConnectState{
    	NOTSTART,
    	START,
    	FINISHED
    }
	
	///////////////////////校准蓝牙参数所需的值
	private boolean calibrateFlag=false;//true表示正在校准，校准过程中不允许重复校准
	private boolean calibrateDone=false;//防止校准一直进行
	private CalibrateParamCallback calibrateCallback=null;//校准回调cb
	private String calibrateData=null;//校准回调的数据
	private double calibrateProgress=0;//校准回调的进度
	/**
	 * Both progress values start at 0 until a calibration run sets them.
	 */
	private double calibrateTotal=0;//校准回调的进度总量

}
