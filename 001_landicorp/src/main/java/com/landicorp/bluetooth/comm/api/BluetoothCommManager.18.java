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
	
	
	private int commMode = -1;
	
    private boolean breakRequested = false;
    public static final int STATE_CONNECTED2 = 2;
    
    private static short testRfCommMethod = -1, testNeedPair = -1, testSleepTime = -1;
    
    public interface StatusListener
    {
    	void onStateChanged(int state);
    }

    

    private enum ConnectState{
    	NOTSTART,
    	START,
    	FINISHED
    }

    private BluetoothAdapter defaultAdapter = null;


    private boolean downloadCancelled = false;
    private boolean clearDeviceBuffer = false;
    private enum DownloadState{
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}
    
    private enum FrameField{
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
    

	@Override
	public boolean calibrateCommParameter(String identifier,
			CalibrateParamCallback cb) {
        BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter begin!!");
        // The callback is stored before any checks because every reporting thread reads
        // calibrateCallback. With a null cb nothing is reported, but the return value and
        // calibrateFlag still change.
        calibrateCallback=cb;
        // Completion codes: -1 null identifier, -2 already calibrating, -4 stopped, -3 every set
        // failed, 0 success with the working CommParameter.
        if(identifier==null)
        {//判断所给参数是否合法
            if(cb!=null){
                BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--identifiers==null");
                calibrateData="identifiers==null";
                final String information=calibrateData;
                new Thread(){
                    @Override
                    public void run(){
                        calibrateCallback.onInformation(information);
                        calibrateCallback.onComplete(-1, null);
                    }
                }.start();
            }
            calibrateFlag=false;
            return false;
        }
        else if(calibrateFlag==true)
        {//校准过程中不允许重复校准
            if(cb!=null)
            {
                BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--is Calibrating now, can't calibrate again!");
                calibrateData="is Calibrating now, can't calibrate again!";
                final String information=calibrateData;
                new Thread(){
                    @Override
                    public void run(){
                        calibrateCallback.onInformation(information);
                        calibrateCallback.onComplete(-2, null);
                    }
                }.start();
            }
            // calibrateFlag is left set here because it belongs to the calibration that is already
            // running.
            return false;
        }
        else//真正进入校准过程
        {
            calibrateFlag=true;
            calibrateDone=false;
            int nameCounter=-100;
            double b=0,c=0;
            // The total is 0+1+...+12 = 78. After attempt k the progress is 0+1+...+k, so attempt
            // 3 reports 6*100/78, about 7.7%, and attempt 12 would reach 100%.
            for(int n=0;n<=12;n++)
            {//先累加出进度的总量
                c+=n;
            }
            for(int paramIndex=0;paramIndex<=12;paramIndex++)
            {//尝试所有的参数
                    // The stop request is checked only at the start of each attempt, so an attempt
                    // already under way runs to the end before the stop takes effect.
                    if(calibrateDone==true)
                    {//校准过程中允许被打断
                        BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--exit beacuse stopCalibrate()");
                        if(cb!=null)
                        {
                            calibrateData="stopCalibrate successful";
                            final String information=calibrateData;
                            new Thread(){
                                @Override
                                public void run(){
                                    calibrateCallback.onInformation(information);
                                    calibrateCallback.onComplete(-4, null);
                                }
                            }.start();
                        }
                        calibrateFlag=false;
                        return false;
                    }
                    //先尝试默认配置文件
                    currentCommParam=new BluetoothCommParam((short) (0+paramIndex));
                    BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--try use PARAMETER_NUMBER_"
                            +currentCommParam.getBluetoothParamNumber());
                    b+=paramIndex;
                    if(cb!=null)
                    {
                        if(paramIndex==0)
                        {
                            calibrateData="try use PARAMETER_NUMBER_DEFAULT to open";
                        }
                        else
                        {
                            calibrateData="try use PARAMETER_NUMBER_"
                                    +currentCommParam.getBluetoothParamNumber()+" to open";
                        }
                        calibrateProgress=b;
                        calibrateTotal=c;
                        final String information=calibrateData;
                        // The message is copied into a final local so this thread keeps it even if
                        // calibrateData changes. The progress fields, though, are read when the
                        // thread runs, not when it is started.
                        new Thread(){
                            @Override
                            public void run(){
                                calibrateCallback.onInformation(information);
                                calibrateCallback.onProgress(calibrateProgress*100/calibrateTotal);
                            }
                        }.start();
                    }
                    // Any earlier connection is closed before the bond is removed and the device
                    // reopened.
                    closeResource();

                    //保证在下一步open之前所有的蓝牙连接都已经断开
                    BluetoothDevice closeCD = defaultAdapter.getRemoteDevice(identifier);
                    if (closeCD.getBondState() == BluetoothDevice.BOND_BONDED) {
                        boolean result = false;
                        try{
                            result = BluetoothReflector.removeBond(closeCD.getClass(),closeCD);
                            if(!result) {
                                BluetoothLogger.warn("BluetoothCommManager","cancel pair failed");
                            }
                            else{
                                BluetoothLogger.warn("BluetoothCommManager","cancel pair Success");
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            BluetoothLogger.warn("BluetoothCommManager","cancel pair Exception");
                        }
                    }else{

                        BluetoothLogger.warn("BluetoothCommManager","not paired");
                    }
                    try {
                        // This gives the stack time to drop the bond and the closed link before
                        // the next open. An interrupt is only logged and the attempt goes on.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    // A nonzero result from tryOpenDevice3 means this set failed, and the next
                    // number is tried.
                    if(tryOpenDevice3(identifier, currentCommParam)!=0)
                    {//如果失败则也要提示出来
                        BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--PARAMETER_NUMBER_"
                                +currentCommParam.getBluetoothParamNumber()+" is failed");
                        if(cb!=null)
                        {
                            if(paramIndex==0)
                            {
                                calibrateData="PARAMETER_NUMBER_DEFAULT is failed";
                            }
                            else
                            {
                                calibrateData="PARAMETER_NUMBER_"
                                        +currentCommParam.getBluetoothParamNumber()+" is failed";
                            }
                            final String information=calibrateData;
                            new Thread(){
                                @Override
                                public void run(){
                                    calibrateCallback.onInformation(information);
                                }
                            }.start();
                        }
                        continue;
                    }//end if fail
                    else
                    {//如果成功也要提示并结束校准
                        BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--PARAMETER_NUMBER_"
                                +currentCommParam.getBluetoothParamNumber()+" is ok");
                        //open成功之后要主动断开
                        closeResource();
                        if(cb!=null)
                        {
                            if(paramIndex==0)
                            {
                                // On success with the default set, the reported parameter is
                                // rebuilt from testRfCommMethod, testSleepTime and testNeedPair,
                                // not from parameter number 0.
                                currentCommParam=new BluetoothCommParam(testRfCommMethod, testSleepTime, testNeedPair);
                                calibrateData="PARAMETER_NUMBER_DEFAULT is ok";
                            }
                            else
                            {
                                calibrateData="PARAMETER_NUMBER_"
                                        +currentCommParam.getBluetoothParamNumber()+" is ok";
                            }
                            final String information=calibrateData;
                            new Thread(){
                                @Override
                                public void run(){
                                    calibrateCallback.onInformation(information);
                                    calibrateCallback.onProgress(100);
                                    CommParameter cp = new CommParameter(
                                            currentCommParam,
                                            CommParameter.CommParamType.TYPE_BLUETOOTH);
                                    calibrateCallback.onComplete(0,cp);
                                }
                            }.start();
                        }
                        else
                        {
                            BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--cpcb=null,return directly");
                        }
                        // The flag is cleared on every exit path of the calibration so that a
                        // later call can start again.
                        calibrateFlag=false;
                        return true;
                    }//end if success
            }//end for paramIndex

            //走到这里说明所有的可能都试过了，但是没有成功
            BluetoothLogger.warn("BluetoothCommManager","calibrateCommParameter--sorry...all para is failed,");
            if(cb!=null)
            {
                calibrateData="all PARAMETER_NUMBER failed";
                final String information=calibrateData;
                new Thread(){
                    @Override
                    public void run(){
                        calibrateCallback.onInformation(information);
                        calibrateCallback.onComplete(-3, null);
                    }
                }.start();
            }
            calibrateFlag=false;
            return false;
        }//end else
	}

	@Override
	public boolean isConnected() {
		if(connected) return true;
		else return false;
	}

	@Override
	public void breakOpenProcess() {
		BluetoothLogger.warn("BluetoothCommManager", "breakOpenProcess");
		// This only sets a flag; the open routines must check it to stop.
		breakRequested = true;
	}

	@Override
	public int openDevice(String identifier, CommParameter commParamter) {
		BluetoothLogger.warn("BluetoothCommManager", "openDevice(identifier, param) begin!");
		return tryOpenDevice3(identifier, commParamter.getBluetoothCommParam());
	}

	@Override
	public int openDevice(String identifier, CommParameter commParam,
			CommunicationCallBack callBack, CommunicationMode mode) {
		BluetoothLogger.warn("BluetoothCommManager", "openDevice(identifier,param, cb, mode) begin!");
		return tryOpenDevice2(identifier, commParam.getBluetoothCommParam(), callBack, mode);
	}

	@Override
	public void cancelDownload() {
		BluetoothLogger.warn("BluetoothCommManager", "downloadSuspend,set bDownloadSuspend = true");
		// This only sets a flag; the download routine must check it to stop.
		downloadCancelled = true;
	}

	@Override
	public void newDownload(String downloadFile, DownloadCallback cb) {
		BluetoothLogger.warn("BluetoothCommManager", "newDownload,set bDownloadClear = true");
		// The flag is true only while downLoad runs and is reset when it returns.
		clearDeviceBuffer = true;
		downLoad(downloadFile,cb);
		clearDeviceBuffer = false;
	}
	
	@Override
	public int getCommunicationMode()
	{
		BluetoothLogger.warn("BluetoothCommManager", "getCommunicationMode--commMode="+commMode);
		return commMode;
	}

	
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel()
	{
		return DeviceCommunicationChannel.BLUETOOTH;
	}
	
	///////////////////////校准蓝牙参数所需的值
	private boolean calibrateFlag=false;//true表示正在校准，校准过程中不允许重复校准
	private boolean calibrateDone=false;//防止校准一直进行
	private CalibrateParamCallback calibrateCallback=null;//校准回调cb
	private String calibrateData=null;//校准回调的数据
	private double calibrateProgress=0;//校准回调的进度
	private double calibrateTotal=0;//校准回调的进度总量
	private BluetoothCommParam currentCommParam=null;

}
