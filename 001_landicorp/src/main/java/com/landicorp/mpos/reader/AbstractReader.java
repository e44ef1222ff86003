/*
 * Drives a reader device through a communication manager by posting each open, close, exchange,
 * send, download and cancel request as a Message to one worker HandlerThread, whose ReaderHandler
 * runs the calls one at a time in arrival order. Open and close results reach their listeners on
 * the main looper through mainHandler. Device events from CommCallback, exchange failures and send
 * results each run on a fresh thread. initReader must run before any method that posts to
 * workerHandler. An open call chooses the communicationManager that later exchanges, downloads and
 * cancels use, and subclasses push BinaryMessage commands through sendCommand.
 */
package com.landicorp.mpos.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.landiMposAduioCheck.GetConfigAdapter;
import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.model.MPosContext;
import com.landicorp.mpos.reader.model.MPosResultCode;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;
import com.landicorp.storage.SdCardHelper;
import com.landicorp.system.SystemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply response handling through the abstract hooks below. Of the listener fields,
 * only openDeviceListener, closeDeviceListener and sendListener are invoked in this class; the
 * rest are left for subclasses to set and call.
 */
public abstract class AbstractReader {

	private static final String LOG_TAG = "AbstractReader";

	/**
	 * Null until openDevice or openDeviceWithMode fetches the per-channel instance; every handler
	 * case checks for null before use, and a later open with a non-null DeviceInfo replaces it.
	 */
	private CommunicationManagerBase communicationManager;

	/**
	 * Created by initReader and handed to exchangeData and to the duplex and audio opens, so that
	 * device events reach the abstract hooks of this reader.
	 */
	private CommCallback commCallback;

	private Context context;

	private HandlerThread workerThread = null;

	/**
	 * ReaderHandler bound to the worker looper; it is null before initReader and after release,
	 * and only cancelExchange and downloadFile skip posting when it is null.
	 */
	private Handler workerHandler = null;

	/**
	 * Main-looper handler, so open, close and audio-adapter results reach listeners on the UI
	 * thread whichever thread made the call.
	 */
	private Handler mainHandler = null;

	/**
	 * 20 * 1000 = 20000 ms, used by the one-argument sendCommand; it is static, so every reader
	 * instance shares it.
	 */
	private static int defaultTimeout = 20 * 1000;

	protected static final long DEFAULT_TIMESTAMP = 0;

	/**
	 * Reset to DEFAULT_TIMESTAMP (0) by every initReader; in this class it is only read and
	 * written through the accessors.
	 */
	protected long timestamp = DEFAULT_TIMESTAMP;

	protected long mCommandId;

	/**
	 * Overwritten by every open call; the handler reads the field inside the posted Runnable, so
	 * if a second open arrives before the first finishes, both results go to the newer listener.
	 */
	protected BasicReaderListeners.OpenDeviceListener openDeviceListener;

	/**
	 * destroyDevice stores a wrapper here that reports destroySucc and then releases the reader.
	 */
	protected BasicReaderListeners.CloseDeviceListener closeDeviceListener;

	protected BasicReaderListeners.ResetDeviceListener resetDeviceListener;

	/**
	 * Read by the SEND case on the worker and again on the thread it spawns, so replacing it
	 * during a send changes which listener gets that send's result.
	 */
	protected BasicReaderListeners.SendListener sendListener;

	protected BasicReaderListeners.GetDeviceCapabilityListener getDeviceCapabilityListener;

	protected BasicReaderListeners.GetDateTimeListener getDateTimeListener;

	protected BasicReaderListeners.SetDateTimeListener setDateTimeListener;

	protected BasicReaderListeners.GetDeviceInfoListener getDeviceInfoListener;

	protected BasicReaderListeners.SetTerminalInfoListener setTerminalInfoListener;

	protected BasicReaderListeners.TestCommunicationLinkListener testCommunicationLinkListener;

	protected BasicReaderListeners.CheckICCardOnListener checkICCardOnListener;

	protected BasicReaderListeners.WaitingCardListener waitingCardListener;

	protected BasicReaderListeners.WaitingCardUnplugListener waitingCardUnplugListener;

	protected BasicReaderListeners.PowerUpICCardListener powerUpICCardListener;

	protected BasicReaderListeners.PowerDownICCardListener powerDownICCardListener;

	protected BasicReaderListeners.SendAPDUListener sendAPDUListener;

	protected BasicReaderListeners.ClearScreenAndBackLightOffListener clearScreenAndBackLightOffListener;

	protected BasicReaderListeners.SetBackLightLevelListener setBackLightLevelListener;

	protected BasicReaderListeners.BackLightOffListener backLightOffListener;

	protected BasicReaderListeners.BackLightOnListener backLightOnListener;

	protected BasicReaderListeners.ClearScreenListener clearScreenListener;

	protected BasicReaderListeners.DisplayLinesListener displayLinesListener;

	protected BasicReaderListeners.BeepListener beepListener;

	protected BasicReaderListeners.LightOnListener lightOnListener;

	protected BasicReaderListeners.LightOffListener lightOffListener;

	protected BasicReaderListeners.GetDeviceElectricityListener getDeviceElectricityListener;

	protected BasicReaderListeners.GetPrintStateListener getPrintStateListener;

	protected BasicReaderListeners.PrintListener printListener;

	protected BasicReaderListeners.WriteReversalListener writeReversalListener;

	protected BasicReaderListeners.ReadReversalListener readReversalListener;

	protected BasicReaderListeners.ClearReversalListener clearReversalListener;

	protected BasicReaderListeners.AddAidListener addAidListener;

	protected BasicReaderListeners.SetPubKeyVersionListener setPubKeyVersionListener;

	protected BasicReaderListeners.SetAidVersionListener setAidVersionListener;

	protected BasicReaderListeners.ClearAidsListener clearAidsListener;

	protected BasicReaderListeners.DeleteAidListener deleteAidListener;

	protected BasicReaderListeners.RequestRSAPinListener requestRSAPinListener;

	protected BasicReaderListeners.LoadX509CrtListener loadX509CrtListener;

	protected BasicReaderListeners.ReadX509CrtListener readX509CrtListener;

	protected BasicReaderListeners.AddPubKeyListener addPubKeyListener;

	protected BasicReaderListeners.AddPubKeyCipherListener addPubKeyCipherListener;

	protected BasicReaderListeners.ClearPubKeysListener clearPubKeysListener;

	protected BasicReaderListeners.DeletePubKeyListener deletePubKeyListener;

	protected BasicReaderListeners.SetTLVListener setTLVListener;

	protected BasicReaderListeners.ConfigDolListener configDolListener;

	protected BasicReaderListeners.GetDolDataListener getDolDataListener;

	protected BasicReaderListeners.StartEmvTradeListener startEmvTradeListener;

	protected BasicReaderListeners.FinalSelectListener finalSelectListener;

	protected BasicReaderListeners.EMVProcessListener emvProcessListener;

	protected BasicReaderListeners.EMVContinueTradeListener emvContinueTradeListener;

	protected BasicReaderListeners.EMVCompleteListener emvCompleteListener;

	protected BasicReaderListeners.EMVStopListener emvStopListener;

	protected BasicReaderListeners.LoadPinKeyListener loadPinKeyListener;

	protected BasicReaderListeners.LoadMacKeyListener loadMacKeyListener;

	protected BasicReaderListeners.LoadTrackKeyListener loadTrackKeyListener;

	protected BasicReaderListeners.LoadSessionKeyListener loadSessionKeyListener;

	protected BasicReaderListeners.CalcMacListener calcMacListener;

	protected BasicReaderListeners.InputPinListener inputPinListener;

	protected BasicReaderListeners.InputPinLengthListener inputPinLengthListener;

	protected BasicReaderListeners.YJ_InputPinListener yjInputPinListener;

	protected BasicReaderListeners.GetTrackDataCipherListener getTrackDataCipherListener;

	protected BasicReaderListeners.GetTrackDataListener getTrackDataListener;

	protected BasicReaderListeners.GetTrackDataPlainListener getTrackDataPlainListener;

	protected BasicReaderListeners.GetPANCipherListener getPANCipherListener;

	protected BasicReaderListeners.GetPANListener getPANListener;

	protected BasicReaderListeners.QuerryKeyInfoListener querryKeyInfoListener;

	protected BasicReaderListeners.AcquireTerminalAuthenDataListener acquireTerminalAuthenDataListener;

	protected BasicReaderListeners.DispatchServerAuthenDataListener serverAuthenListener;

	protected BasicReaderListeners.AcquireKeyLoadRequestDataListener acquireKeyLoadRequestDataListener;

	protected BasicReaderListeners.UpdateMasterKeyListener updateMasterKeyListener;

	protected BasicReaderListeners.EnterFirmwareUpdateModeListener firmwareUpdateListener;

	protected BasicReaderListeners.GetDeviceKeyBoardListener keyBoardListener;

	protected BasicReaderListeners.SetUserDataListener userDataListener;

	protected BasicReaderListeners.GetUserDataListener userDataGetListener;

	protected BasicReaderListeners.GetTaximeterDataListener taximeterListener;

	protected BasicReaderListeners.LoadMasterKeyListener masterKeyListener;

	protected BasicReaderListeners.QpbocStartListener qpbocStartListener;

	protected BasicReaderListeners.ReadOfflineFlowListener readOfflineFlowListener;

	protected BasicReaderListeners.GetOfflineFlowNumListener offlineFlowNumListener;

	protected BasicReaderListeners.DeleteOfflineFlowListener deleteOfflineFlowListener;

	protected BasicReaderListeners.DeleteAllOfflineFlowListener deleteAllOfflineFlowListener;

	protected BasicReaderListeners.CancelTradeListener cancelTradeListener;

	protected BasicReaderListeners.CreateKeyPairListtener keyPairListener;

	protected BasicReaderListeners.GetCipherDataListener getCipherDataListener;

	protected BasicReaderListeners.PackAndEncDataListener packAndEncDataListener;

	protected BasicReaderListeners.WaitForInputDataListener inputDataListener;

	protected BasicReaderListeners.SendCommandListnener sendCommandListener;

	protected BasicReaderListeners.LoadQrCodePublicKeyListener qrPublicKeyListener;

	protected BasicReaderListeners.CreateQrCodeImageListener qrImageListener;

	protected BasicReaderListeners.GetSignImageListener signImageListener;

	protected BasicReaderListeners.GetSignatureDataListener signatureListener;

	protected BasicReaderListeners.GetRandomCodeListener randomCodeListener;

	protected BasicReaderListeners.EncryptPinDataListener encryptPinListener;

	protected BasicReaderListeners.ActiveM1CardListener activeM1Listener;

	protected BasicReaderListeners.AuthM1CardListener authM1Listener;

	protected BasicReaderListeners.ReadM1CardDataListener readM1Listener;

	protected BasicReaderListeners.WriteM1CardDataListener writeM1Listener;

	protected BasicReaderListeners.AddDataToM1CardListener addM1Listener;

	protected BasicReaderListeners.SubDataFromM1CardListener subM1Listener;

	protected BasicReaderListeners.CopyDataFromM1CardListener copyM1Listener;

	protected BasicReaderListeners.PowerOffW1CardListener powerOffW1Listener;

	protected BasicReaderListeners.SecureReadM1CardDataListener secureReadM1Listener;

	protected BasicReaderListeners.SecureWriteM1CardDataListener secureWriteM1Listener;

	protected BasicReaderListeners.EnctyprDataByMposListener encryptDataListener;

	protected BasicReaderListeners.DecryptDataByMposListener decryptDataListener;

	/**
	 * When true, the handler and CommCallback log hex dumps of sent and received bytes and log
	 * each error code.
	 */
	protected boolean debugEnabled =false;

	/**
	 * Kept so that stopAudioAdapter can stop the adapter started most recently.
	 */
	private GetConfigAdapter configAdapter;
	/**
	 * Created by initReader with the "audio" key; openAudioDevice uses it, so an audio open must
	 * come after initReader.
	 */
	private CommParamLoader<AudioCommParam> commParamLoader;
	/**
	 * Built by openAudioDevice when parameters load and passed to openDevice in the OPEN_AUDIO
	 * case; if loading returns null it keeps its earlier value, which may be null.
	 */
	private CommParameter commParameter;
	/**
	 * Classpath resource used when the file on external storage is absent, fails to load, or
	 * storage is not mounted.
	 */
	private static final String DEFAULT_COMM_PARAMS_PATH = "com/landicorp/robert/comm/setting/M15CommParams.xml";

	public AbstractReader() {
	}

	/**
	 * 初始化，这个方法不一定要放在主线程中调用
	 * 
	 * @param context
	 *            Android应用的上下文
	 * */
	public synchronized void initReader(Context context) {
		this.context = context;

		// Each call quits any previous worker looper, then starts a new worker thread and looper
		// and replaces the handlers.
		if (this.workerThread != null) {
			this.workerThread.quit();
		}
		this.workerThread = new HandlerThread("CommunicationWithDeviceThread");

		workerThread.start();
		// The callback and the handler are recreated together, so after a second initReader,
		// exchanges posted later use the new callback instance.
		commCallback = new CommCallback();
		workerHandler = new ReaderHandler(workerThread.getLooper());

		mainHandler = new Handler(Looper.getMainLooper());
		timestamp = DEFAULT_TIMESTAMP;

		Log.e(LOG_TAG,CommunicationManagerBase.getLibVersion());
		CommunicationManagerBase.getLogCtrl().setDebugLevel(0);

		// MPosContext holds the context statically, so the latest initReader call sets it for all
		// readers.
		MPosContext.setContext(context);
		this.commParamLoader = new CommParamLoader<AudioCommParam>("audio");

	}

	/**
	 * 释放资源
	 * */
	public synchronized void release() {
		// Looper.quit drops messages still queued, so requests posted before release but not yet
		// run never execute; the handlers are nulled, and initReader is needed before further use.
		workerThread.getLooper().quit();
		workerHandler = null;
		mainHandler = null;
		context = null;
	}

	/**
	 * 设置是否打印调试信息
	 * */
	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
		// The Bluetooth logger switch is static, so it affects every reader, not only this one.
		com.landicorp.bluetooth.comm.api.BluetoothLogger.setEnabled(debugEnabled);
	}

	/**
	 * 搜索可用的蓝牙设备
	 * */
	public synchronized void searchDevices(CommunicationManagerBase.DeviceSearchListener l,
			boolean isCombain, boolean isBluetooth, long timeoutMilis) {
		// Uses the context stored by initReader, so searching before initReader passes a null
		// context.
		CommunicationManagerBase.searchDevices(l, isCombain, isBluetooth,
				timeoutMilis, context);
	}

	/**
	 * 获取已经配对的蓝牙设备
	 * */
	public ArrayList<DeviceInfo> getBondedDevices2() {
		// Fetches the Bluetooth instance directly without storing it in communicationManager, so
		// listing bonded devices does not change which manager later messages use.
		CommunicationManagerBase cm = CommunicationManagerBase.getInstance(
				DeviceCommunicationChannel.BLUETOOTH, context);
		return cm.getBondedDevices();
	}

	/**
	 * 停止搜索可用的蓝牙设备
	 * */
	public synchronized void stopSearchDevices() {
		CommunicationManagerBase.stopSearchDevices();
	}

	/**
	 * 打断设备构建流程（连接打开动作）。
	 */
	public void breakOpenProcess() {
		// Runs on the caller's thread instead of being queued, so it can reach the manager while
		// an OPEN message is still running on the worker.
		if (communicationManager != null) {
			communicationManager.breakOpenProcess();
		}
	}

	/**
	 * 连接已知设备
	 * 
	 * @param di
	 *            需要连接的设备标识
	 * */
	public synchronized void openDevice(DeviceInfo di,
			BasicReaderListeners.OpenDeviceListener l) {
		// If di is null, communicationManager keeps its earlier value and msg.obj stays null, so
		// OPEN either opens the earlier manager with a null identifier or reports openFail if no
		// manager was ever set.
		this.openDeviceListener = l;
		Message msg = Message.obtain();
		msg.what = ReaderHandler.OPEN;
		if (di != null) {
			this.communicationManager = CommunicationManagerBase.getInstance(
					di.getDevChannel(), context);
			msg.obj = di.getIdentifier();
		}
		workerHandler.sendMessage(msg);
	}

	/**
	 * The mode only chooses the message code; for a mode other than MODE_MASTERSLAVE or
	 * MODE_DUPLEX, including null, msg.what stays at 0, which equals OPEN, so the open is treated
	 * as master-slave.
	 */
	public synchronized void openDeviceWithMode(CommunicationMode mode,
			DeviceInfo di, BasicReaderListeners.OpenDeviceListener l) {
		this.openDeviceListener = l;
		this.communicationManager = CommunicationManagerBase.getInstance(
				di.getDevChannel(), context);
		Log.e(LOG_TAG,"openDevice channel = " + di.getDevChannel());
		// An audio-jack channel ignores the mode argument and goes through openAudioDevice, whose
		// OPEN_AUDIO case always opens in MODE_DUPLEX.
		if(di.getDevChannel() == DeviceCommunicationChannel.AUDIOJACK){
			openAudioDevice(di,l);
			return;
		}
		/**
		 * 假如是常规情况下的设备连接延用Handler机制执行.
		 */
		Message msg = Message.obtain();
		if (CommunicationMode.MODE_MASTERSLAVE == mode) {
			msg.what = ReaderHandler.OPEN;
		} else if (CommunicationMode.MODE_DUPLEX == mode) {
			msg.what = ReaderHandler.OPEN_DUPLEX;
		}
		if (di != null) {
			msg.obj = di.getIdentifier();
		}
		workerHandler.sendMessage(msg);
	}

	/**
	 * 延用Handler执行
	 */
	private synchronized void openAudioDevice(DeviceInfo di,
			BasicReaderListeners.OpenDeviceListener l) {
		// Parameter loading runs synchronously on the caller's thread; only the open itself is
		// queued to the worker.
		this.openDeviceListener = l;
		
		// For a device model named A the path is the SD card path followed by TestApp/A/A.xml.
		String xmlPathString = new SdCardHelper().getSdCardPath()+"TestApp/"+SystemInfo.getModel()+"/"+SystemInfo.getModel()+".xml";
        boolean isSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // The file on external storage is tried only when storage is mounted; in either branch the
        // classpath default is the fallback.
        if(isSDCardExist){
            audioCommParam = commParamLoader.LoadFromFileSystem(xmlPathString);
            if(audioCommParam==null){
            	audioCommParam = commParamLoader.LoadFromResource(DEFAULT_COMM_PARAMS_PATH);
            }
        }
        else{
            Log.e(LOG_TAG, "no sdcard");
            audioCommParam = commParamLoader.LoadFromResource(DEFAULT_COMM_PARAMS_PATH);
        }
        
        
        // If neither source yields parameters, the earlier commParameter is left as it was and the
        // open still proceeds.
        if(audioCommParam!=null){
        	Log.e(LOG_TAG, "openAudioDevice audioCommParam != null");
            commParameter = new CommParameter(audioCommParam, CommParameter.CommParamType.TYPE_AUDIOJACK);
        }
        // The audio open message carries no identifier, so OPEN_AUDIO passes null as the
        // identifier to openDevice.
        Message msg = Message.obtain();
        msg.what = ReaderHandler.OPEN_AUDIO;
        workerHandler.sendMessage(msg);
	}
	private AudioCommParam audioCommParam;
	/**
	 * Uses the context passed here rather than the one stored by initReader, but posts results
	 * through mainHandler, so initReader must already have run.
	 */
	public synchronized void startAudioAdapter(Context context,boolean isSlave,
			final BasicReaderListeners.AudioAdapterListener l){
		// The three overrides forward each adapter event to the listener on the main looper; the
		// String-only a override reports progress, the int-and-String a override reports an error,
		// and b reports success.
		this.configAdapter = new GetConfigAdapter(context) {

			@Override
			public void a(final String s) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						l.onAudioAdapterProgress(s);
						
					}
				});
			}

			@Override
			public void a(final int i, final String s) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						l.onError(i, s);
						
					}
				});
			}

			@Override
			public void b(String s) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						l.onAduioAdapterSucc();
					}
				});
			}
		};
		// A newer call replaces configAdapter without stopping the older adapter, so
		// stopAudioAdapter can only reach the latest one.
		this.configAdapter.startAdapter(isSlave);
	}
	public synchronized void stopAudioAdapter(){
		if(this.configAdapter!=null){
			this.configAdapter.stopAdapter();
		}
	}
	/**
	 * Both methods synchronize on this instance and the lock is reentrant, so the OPEN message
	 * lands on the worker that initReader has just created.
	 */
	public synchronized void initAndOpenDevice(Context context, DeviceInfo di,
			BasicReaderListeners.OpenDeviceListener l) {
		this.initReader(context);

		this.openDevice(di, l);
	}

	/**
	 * Reports false before any open has selected a manager, whatever the device state.
	 */
	public boolean isConnected() {
		if (communicationManager == null)
			return false;
		else
			return communicationManager.isConnected();
	}

	/**
	 * 断开设备连接
	 * */
	public synchronized void closeDevice(
			BasicReaderListeners.CloseDeviceListener l) {
		// The CLOSE case reports closeSucc whether or not a manager exists, and does not look at
		// what closeDevice returns.
		this.closeDeviceListener = l;
		Message msg = Message.obtain();
		msg.what = ReaderHandler.CLOSE;
		workerHandler.sendMessage(msg);

	}

	/**
	 * 断开连接，并且释放所有资源，如果要重新连接设备，需要重新初始化实例
	 * */
	public synchronized void destroyDevice(
			final BasicReaderListeners.DestroyDeviceListener l) {
		// destroySucc runs on the main looper before release quits the worker, so anything the
		// listener posts to the reader in that callback is dropped.
		this.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
			@Override
			public void closeSucc() {
				l.destroySucc();
				release();
			}
		});
	}

	/**
	 * Queued like the other requests, so the cancel reaches the manager only after the messages
	 * ahead of it have run.
	 */
	public synchronized void cancelExchange() {
		Message m = Message.obtain();
		m.what = ReaderHandler.CANCEL;
		if (workerHandler != null)
			workerHandler.sendMessage(m);
	}
	/**
	 * 取消交易
	 * */
	public synchronized void cancelTrade(
			BasicReaderListeners.CancelTradeListener l) {
		// Only stores the listener; this class never invokes cancelTradeListener.
		this.cancelTradeListener = l;
		cancelExchange();
	}

	/**
	 * 发送数据
	 * 
	 * @param data
	 *            发送的数据
	 * @param l
	 *            发送结果回调函数
	 * */
	public void sendData(byte[] data, BasicReaderListeners.SendListener l) {
		// Bytes are boxed into a List<Byte> because exchangeData takes lists; arg1 = 1 is what the
		// SEND case passes as the second argument of exchangeData.
		List<Byte> datas = new ArrayList<Byte>();
		for (int i = 0; i < data.length; i++) {
			datas.add(data[i]);
		}
		// Stored before the message is posted, so the worker sees this listener when it reports
		// the result.
		this.sendListener = l;
		Message m = Message.obtain();
		m.what = ReaderHandler.SEND;
		m.obj = datas;
		m.arg1 = 1;
		workerHandler.sendMessage(m);
	}

	/**
	 * 下载文件
	 * 
	 * @param filePath
	 *            文件的绝对路径
	 * @param callback
	 *            下载文件回调函数
	 * 
	 * */
	public void downloadFile(String filePath, DownloadCallback callback) {
		// The callback travels in msg.obj and the path in a Bundle under "filepath", the key the
		// DOWNLOAD case reads back; nothing happens, and the callback is never called, if the
		// reader is not initialised or no manager is set.
		Message message = Message.obtain();
		message.what = ReaderHandler.DOWNLOAD;
		message.obj = callback;
		Bundle bundle = new Bundle();
		bundle.putString("filepath", filePath);
		message.setData(bundle);

		if (workerHandler != null) {
			workerHandler.sendMessage(message);
		}
	}

	/* root method for sending command */
	protected void sendCommand(BinaryMessage cmd) {
		// Any exception, including one thrown by toBytes, is reported as onError2 with code 22 on
		// the caller's thread, unlike the other error hooks, which run on new threads.
		try {
			sendCommand(cmd, defaultTimeout);
		} catch (Exception e) {
			e.printStackTrace();
			onError2(22, MPosResultCode.getDescription(22));
		}
	}

	/* root method for sending command */
	protected void sendCommand(BinaryMessage cmd, int timeout)
			throws Exception {
		sendData(cmd.toBytes(), timeout);
	}

	/* root method for communicate */
	protected void sendData(byte[] data, int timeout) {
		// Unlike the public sendData, this goes through EXCHANGE with commCallback, so replies and
		// timeouts arrive through onDataReceived, onTimeout2 and the other hooks.
		List<Byte> datas = new ArrayList<Byte>();
		for (int i = 0; i < data.length; i++) {
			datas.add(data[i]);
		}
		postMessage(datas, timeout);
	}

	/**
	 * Called on a new thread by CommCallback and by the EXCHANGE case, with code 16 when no
	 * manager is set and 18 when exchangeData returns non-zero; sendCommand calls it directly with
	 * 22.
	 */
	protected abstract void onError2(int errorCode, final String errorMessage);

	protected abstract void onProgress2(byte[] data);

	/**
	 * Each received buffer gets its own new thread, so two quick receives can run this hook
	 * concurrently in a subclass.
	 */
	protected abstract void onDataReceived(byte[] data);

	protected abstract void onSendOk();

	protected abstract void onTimeout2();

	protected abstract CommandFactory createParser();

	/**
	 * Handler cases read communicationManager when they run, so a manager set through this setter
	 * is used by messages already queued.
	 */
	protected CommunicationManagerBase getCommunicationManager() {
		return communicationManager;
	}

	protected void setCommunicationManager(
			CommunicationManagerBase communicationManager) {
		this.communicationManager = communicationManager;
	}

	protected CommCallback getCommCallback() {
		return commCallback;
	}

	protected void setCommCallback(CommCallback commCallback) {
		this.commCallback = commCallback;
	}

	public Context getContext() {
		return context;
	}

	protected void setContext(Context context) {
		this.context = context;
	}

	protected HandlerThread getWorkerThread() {
		return workerThread;
	}

	protected void setWorkerThread(HandlerThread workerThread) {
		this.workerThread = workerThread;
	}

	protected Handler getWorkerHandler() {
		return workerHandler;
	}

	protected void setWorkerHandler(Handler workerHandler) {
		this.workerHandler = workerHandler;
	}

	protected Handler getMainHandler() {
		return mainHandler;
	}

	protected void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}

	protected long getTimestamp() {
		return timestamp;
	}

	protected void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * arg1 carries the timeout in milliseconds, which EXCHANGE passes to exchangeData together
	 * with commCallback.
	 */
	private void postMessage(List<Byte> s, int timeout) {
		Message m = Message.obtain();
		m.what = ReaderHandler.EXCHANGE;
		m.obj = s;
		m.arg1 = timeout;
		workerHandler.sendMessage(m);

	}

	/**
	 * Every event is handed to a new thread, so the calling thread returns at once and the
	 * subclass hooks never run on it.
	 */
	private class CommCallback implements CommunicationCallBack {
		@Override
		public void onError(final int arg0, final String arg1) {
			if(AbstractReader.this.debugEnabled){
				Log.e("arg0==", arg0+"");
			}
			// For codes 20 and 21 a broadcast with action com.landicorp.bleBroadcast and extra
			// deviceState set to close is sent first, using the stored context; these codes are
			// still forwarded to onError2 afterwards.
			if(arg0==20 || arg0 ==21){
				Intent intent = new Intent();
				intent.setAction("com.landicorp.bleBroadcast");
				intent.putExtra("deviceState", "close");
				context.sendBroadcast(intent);
			}
			// Codes 12 and 13 are not forwarded to onError2; every other code is, each on its own
			// thread.
			if(arg0==12 || arg0 == 13){
				
			}else{
				new Thread() {
					@Override
					public void run() {
						super.run();
						onError2(arg0, arg1);
					}
				}.start();
			}
		}

		@Override
		public void onProgress(final byte[] arg0) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					onProgress2(arg0);
				}
			}.start();
		}

		@Override
		public void onReceive(final byte[] arg0) {
			// The hex dump covers the whole received buffer and is logged only when debugEnabled
			// is set.
			if (AbstractReader.this.debugEnabled)
				Log.d(LOG_TAG,"Recv Data from M35:"+StringUtil.bytesToHexString(arg0,arg0.length));
			new Thread() {
				@Override
				public void run() {
					super.run();
					onDataReceived(arg0);
				}
			}.start();
		}

		@Override
		public void onSendOK() {
			new Thread() {
				@Override
				public void run() {
					super.run();
					onSendOk();
				}
			}.start();
		}

		@Override
		public void onTimeout() {
			new Thread() {
				@Override
				public void run() {
					super.run();
					onTimeout2();
				}
			}.start();
		}
	}

	/**
	 * Overrides dispatchMessage rather than handleMessage, so Runnables posted to this handler and
	 * any Handler.Callback are bypassed; every message goes straight into the switch.
	 */
	private class ReaderHandler extends Handler {
		/**
		 * OPEN is 0, which is also the what value of a freshly obtained Message, so any message
		 * left unset falls into the OPEN case.
		 */
		public static final int OPEN = 0;

		public static final int CLOSE = 1;

		public static final int EXCHANGE = 2;

		public static final int DOWNLOAD = 3;

		public static final int CANCEL = 4;
		
		public static final int OPEN_DUPLEX = 5;
		
		public static final int SEND = 6;
		
		public static final int OPEN_AUDIO = 7;

		public ReaderHandler(Looper l) {
			super(l);
		}

		@Override
		public void dispatchMessage(Message msg) {
			Log.e(LOG_TAG,"msg.what = " + msg.what);
			switch (msg.what) {
			// This open registers no callback; a return value of 0 counts as success and any other
			// value as failure.
			case OPEN:
				if (communicationManager != null) {
					int result = communicationManager.openDevice((String) msg.obj);
					if (result == 0) {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									openDeviceListener.openSucc();
								}
							});
						}
					} else {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									openDeviceListener.openFail();
								}
							});
						}
					}
				}else{
					if (openDeviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openDeviceListener.openFail();
							}
						});
					}
				}
				break;
			case CLOSE:
				if (communicationManager != null) {
					communicationManager.closeDevice();
				}
				if (closeDeviceListener != null) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							closeDeviceListener.closeSucc();
						}
					});
				}
				break;
			case EXCHANGE:
				// Converted to byte[] only for logging; exchangeData still receives the original
				// list from msg.obj.
				byte[] arrays = com.landicorp.robert.comm.util.StringUtil.ByteList2byteArray((List<Byte>) msg.obj);
				if (debugEnabled){
					Log.d(LOG_TAG,"Send Data 2 M35:"+StringUtil.bytesToHexString(arrays,arrays.length));
				}
				if (communicationManager == null) {
					new Thread() {
						@Override
						public void run() {
							super.run();
							onError2(16, MPosResultCode.getDescription(16));
						}
					}.start();
				} else if (communicationManager != null) {
					int retCode = communicationManager.exchangeData(
							(List<Byte>) msg.obj, msg.arg1, commCallback);
					// A zero return reports nothing here, and the reply later comes through
					// commCallback; only a non-zero return raises error 18.
					if (retCode != 0) {
						new Thread() {
							@Override
							public void run() {
								super.run();
								onError2(18, MPosResultCode.getDescription(18));
							}
						}.start();
					}
				}
				break;
			case DOWNLOAD:
				// The path comes from the Bundle and the callback from msg.obj, both set by
				// downloadFile.
				String filepath = msg.getData().getString("filepath");
				if (communicationManager != null) {
					communicationManager.downLoad(filepath,
							(DownloadCallback) msg.obj);
				}
				break;

			case CANCEL:
				// Without a manager the cancel is silently ignored, and no listener is told.
				if (communicationManager != null) {
					communicationManager.cancelExchange();
				}
				break;
			case OPEN_DUPLEX:
				// Unlike OPEN, the duplex open registers commCallback at open time, so device
				// events can arrive without an outstanding exchange.
				if (communicationManager != null) {
					int ret = communicationManager.openDevice((String) msg.obj,
							commCallback, CommunicationMode.MODE_DUPLEX);
					if (ret == 0) {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									openDeviceListener.openSucc();
								}
							});
						}
					} else {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									openDeviceListener.openFail();
								}
							});
						}
					}
				}else{
					if (openDeviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openDeviceListener.openFail();
							}
						});
					}
				}
				break;
			case SEND:
				// As in EXCHANGE, the conversion is only for the debug dump; the list goes to
				// exchangeData unchanged.
				byte[] arrays1 = com.landicorp.robert.comm.util.StringUtil.ByteList2byteArray((List<Byte>) msg.obj);
				if (debugEnabled){
					Log.d(LOG_TAG,"Send Data 2 M35:"+StringUtil.bytesToHexString(arrays1,arrays1.length));
				}
				// Failures are reported only to sendListener, with code 16 here and 18 for a
				// non-zero return; a null sendListener means the result is dropped.
				if (communicationManager == null) {
					if(sendListener!=null){
						new Thread() {
							@Override
							public void run() {
								super.run();
								sendListener.sendFail(16);
							}
						}.start();
					}
				} else if (communicationManager != null) {
					// This call passes no callback, so a send produces no onDataReceived or
					// onSendOk events; its only result is the return code.
					int retCode = communicationManager.exchangeData(
							(List<Byte>) msg.obj, msg.arg1);
					if (retCode == 0) {
						if(sendListener!=null){
							new Thread() {
								@Override
								public void run() {
									super.run();
									sendListener.sendSucc();
								}
							}.start();
						}
					} else {
						if(sendListener!=null){
							new Thread() {
								@Override
								public void run() {
									super.run();
									sendListener.sendFail(18);
								}
							}.start();
						}
					}
				}
				break;
			case OPEN_AUDIO:
				int audioRet = -1 ;
				if (communicationManager == null) {
					if (openDeviceListener != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								openDeviceListener.openFail();
							}
						});
					}
				} else {
					// Passes the commParameter loaded by openAudioDevice and always opens in
					// MODE_DUPLEX with commCallback, whatever mode was asked for.
					audioRet = communicationManager.openDevice(
							(String) msg.obj, commParameter,
							commCallback, CommunicationMode.MODE_DUPLEX);
					if (audioRet == 0) {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									openDeviceListener.openSucc();
								}
							});
						}
					} else {
						if (openDeviceListener != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									openDeviceListener.openFail();
								}
							});
						}
					}
				}
				break;
			default:
				break;
			}
		}

	}
}
