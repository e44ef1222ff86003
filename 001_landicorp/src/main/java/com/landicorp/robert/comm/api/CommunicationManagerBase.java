/*
 * Abstract base for device links over the audio jack or Bluetooth, with the open, exchange, close
 * and download operations left to subclasses. Two static factories map a channel value to a
 * concrete manager. The overload that takes a Context calls each manager's Context-taking factory,
 * and the other calls its Context-free accessor. Static searchDevices reports an audio device from
 * headset state and hands Bluetooth discovery to BluetoothCommManager, keeping the listener and
 * context in static fields. printer() is a standalone send over a fresh RFCOMM socket, with
 * retries.
 */
package com.landicorp.robert.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.landicorp.bluetooth.comm.api.BluetoothCommManager;
import com.landicorp.bluetooth.comm.api.BluetoothCommManager2;
import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.control.ICommDebug;
import com.landicorp.robert.comm.control.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

abstract public class CommunicationManagerBase {

	private final static String DEBUG_TAG = "CommunicationManagerBase";
	/**
	 * Logged by getInstance(channel, ctx) and returned by getLibVersion.
	 */
	private final static String libVersion = "V2.3.13.0402";
	/**
	 * Shared by all subclasses and overwritten by each searchDevices call that passes its null
	 * checks.
	 */
	private static DeviceSearchListener sDeviceSearchListener = null;
	private static Context sSearchDeviceContext = null;
	public interface DeviceSearchListener {
		public void discoverOneDevice(DeviceInfo daInfo);

		public void discoverComplete();
	}

	public enum DeviceCommunicationChannel {
		AUDIOJACK, BLUETOOTH,BLUETOOTH_WITH_PROTOCOL_NO_ACK,BLUETOOTH_RAW
	};

	public enum CommunicationMode {
		MODE_MASTERSLAVE, MODE_DUPLEX
	};

	/**
	 * Each channel goes to a different manager; for example BLUETOOTH_RAW goes to the manager in
	 * the liu package. A channel that matches none of the four checks returns null.
	 */
	public static CommunicationManagerBase getInstance(
			DeviceCommunicationChannel devChannel, Context ctx) {

		Log.i(DEBUG_TAG, "landi android SDK version=" + libVersion);

		if (devChannel == DeviceCommunicationChannel.AUDIOJACK) {
			return AudioJackManager.getInstance(ctx);
		}

		if (devChannel == DeviceCommunicationChannel.BLUETOOTH) {
			return BluetoothCommManager.getInstance2(ctx);
		}

		if (devChannel == DeviceCommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK) {
			return BluetoothCommManager2.getInstance3(ctx);
		}
		
		if (devChannel == DeviceCommunicationChannel.BLUETOOTH_RAW) {
			return com.landicorp.liu.comm.api.BluetoothCommManager.getInstance(ctx);
		}
		return null;
	}

	/**
	 * Same channel mapping as the Context overload, but through each manager's accessor that takes
	 * no Context.
	 */
	public static CommunicationManagerBase getInstance(
			DeviceCommunicationChannel devChannel) {
		if (devChannel == DeviceCommunicationChannel.AUDIOJACK) {
			return AudioJackManager.getInstance();
		}

		if (devChannel == DeviceCommunicationChannel.BLUETOOTH) {
			return BluetoothCommManager.peekInstance();
		}

		if (devChannel == DeviceCommunicationChannel.BLUETOOTH_WITH_PROTOCOL_NO_ACK) {
			return BluetoothCommManager2.getDefault();
		}
		
		if (devChannel == DeviceCommunicationChannel.BLUETOOTH_RAW) {
			return com.landicorp.liu.comm.api.BluetoothCommManager.getExistingInstance();
		}
		return null;
	}

	public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();

	public abstract int getCommunicationMode();

	public abstract ArrayList<DeviceInfo> getBondedDevices();

	public abstract int openDevice(String devName,
			CommunicationCallBack mCallBack, CommunicationMode mode);

	public abstract int openDevice(String devName,
			CommunicationCallBack mCallBack);

	public abstract int openDevice(String devName);

	public abstract int openDeviceWithSetpin(String devName, String setPin,
			CommunicationCallBack mCallBack, CommunicationMode mode);

	public abstract int openDeviceWithSetpin(String devName, String setPin,
			CommunicationCallBack mCallBack);

	/**
	 * 打开蓝牙通信
	 * 
	 * @param devName
	 * @param mBluetoothcp
	 * @param mCallBack
	 * @param mode
	 * @return
	 */

	public abstract int openDevice(String devName,
			CommParameter mBluetoothcp, CommunicationCallBack mCallBack,
			CommunicationMode mode);

	public abstract int openDevice(String devName, CommParameter mBluetoothcp);

	/**
	 * 校准音频的曲线
	 * 
	 * @param paramName
	 * @param mCallBack
	 * @return
	 */
	public abstract boolean calibrateCommParameter(String paramName,
			CalibrateParamCallback mCallBack);
	public abstract void stopCalibrate();

	public abstract int exchangeData(List<Byte> dataToSend,long timeOutInMs,CommunicationCallBack mCallBack);
	/**
	 * 传入用来交换数据的数据list,以及超时时间，单位毫秒
	 * 
	 * @param dataToSend
	 * @param timeOutInMs
	 * @return
	 */
	public abstract int exchangeData(List<Byte> dataToSend, long timeOutInMs);

	public abstract int cancelExchange();

	public abstract void closeDevice();

	public abstract void closeResource();
	public abstract boolean isConnected();

	public abstract void downLoad(String ufPath, DownloadCallback mCallback);
	public abstract void newDownload(String ufPath,DownloadCallback mCallback);
	public abstract void downLoad(String ufPath, DownloadCallback mCallback,
			String devName);

	public abstract void cancelDownload();

	public abstract void breakOpenProcess();

	/**
	 * Returns -4 when ctx or dsl is null, passes through any nonzero code from startDiscovery2,
	 * and otherwise returns 0. The audio device is reported at once with a null name and
	 * identifier. When Bluetooth search is requested, dsl goes to startDiscovery2 and this method
	 * does not call discoverComplete itself.
	 */
	public static synchronized int searchDevices(DeviceSearchListener dsl,
			boolean searchAudioDevice, boolean searchBluetoothDevice,
			long searchPeriod, Context ctx) {
		Log.w(DEBUG_TAG, "searchDevices...");
		if (ctx == null || dsl == null) {
			Log.e(DEBUG_TAG, "searchDevices--ctx==null||dsl==null");
			return -4;
		}
		// Stored before the audio check so the static listener is already in place when
		// discoverOneDevice fires.
		sSearchDeviceContext=ctx;
		sDeviceSearchListener=dsl;
		
		if (searchAudioDevice) {
			Log.e(DEBUG_TAG, "search audioDevices...");
			AudioManager audioManager = (AudioManager) sSearchDeviceContext
					.getSystemService(Context.AUDIO_SERVICE);
			Log.e(DEBUG_TAG, "isWiredHeadsetOn:" + audioManager.isWiredHeadsetOn());

			// A wired headset being on is the only test, so any plugged headset is reported as an
			// audio-jack device.
			if (audioManager.isWiredHeadsetOn()) {
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
				deviceInfo.setName(null);
				deviceInfo.setIdentifier(null);
				sDeviceSearchListener.discoverOneDevice(deviceInfo);
			}
		}

		if (searchBluetoothDevice) {
			Log.e(DEBUG_TAG, "search bluetoothDevices...");

			BluetoothCommManager bm = BluetoothCommManager
					.getInstance2(ctx);
			int result;
			if ((result = bm.startDiscovery2(dsl, searchPeriod, ctx)) != 0) {
				return result;
			}
		}else{
			// Reached whenever Bluetooth search is off, including when both flags are false, in
			// which case completion is reported with no devices found.
			sDeviceSearchListener.discoverComplete();
		}
		return 0;
	}

	/**
	 * Only Bluetooth discovery can be stopped here, since the audio check finishes inside
	 * searchDevices. With no existing manager it logs and returns.
	 */
	public static synchronized void stopSearchDevices() {
		BluetoothCommManager bm = BluetoothCommManager
				.peekInstance();
		if (bm == null) {
			Log.e(DEBUG_TAG,
					"stopSearchDevices--bm==null,you not start search before stopSearch");
			return;
		}
		bm.stopDiscovery2();
	}

	/**
	 * 获取SDK的版本号
	 * 
	 * @return
	 */
	public static String getLibVersion() {
		return libVersion;
	}

	/**
	 * 获取log控制对象
	 * 
	 * @return
	 */
	public static ICommDebug getLogCtrl() {
		return Logger.shareInstance();
	}

	/**
	 * 后台打印方法 提供的方法为 [打印数据]
	 * [回车]
	 * 
	 * @param btAddress
	 *            要打印的设备的蓝牙地址
	 * @param data
	 *            要打印的内容，会自动在后面加入换行，不需要使用者手动添加换行
	 * @return 错误返回负数;0为没有错误
	 */

	public int printer(String btAddress, byte[] data) {
		if (!BluetoothAdapter.checkBluetoothAddress(btAddress)) {
			Log.e(DEBUG_TAG, "bluetooth device is not legal," + btAddress);

			return -1;
		}

		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			if (!BluetoothAdapter.getDefaultAdapter().enable()) {
				return -2;
			}
		}

		BluetoothDevice mRemoteDevice = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(btAddress);
		BluetoothSocket mBluetoothSocket = null;
		// The standard Serial Port Profile UUID.
		final UUID SPP_UUID = UUID
				.fromString("00001101-0000-1000-8000-00805F9B34FB");
		// Up to 3 attempts, each failure followed by a 2000 ms wait, so a full failure takes at
		// least 6 s plus the connect time.
		final int NuberOfRetry = 3;
		final int RetryInternalInMS = 2000;
		for (int i = 0; i < NuberOfRetry; i++) {
			try {
				// Discovery is cancelled before each connect because an active discovery slows
				// Bluetooth connections.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				mBluetoothSocket = mRemoteDevice
						.createRfcommSocketToServiceRecord(SPP_UUID);
				mBluetoothSocket.connect();
				// Appends one newline byte, so 5 data bytes become a 6-byte array whose last byte
				// is '\n'.
				byte[] dataAll = new byte[data.length + 1];
				System.arraycopy(data, 0, dataAll, 0, data.length);
				dataAll[dataAll.length - 1] = '\n';
				mBluetoothSocket.getOutputStream().write(dataAll);
				mBluetoothSocket.getOutputStream().flush();
				try {
					// Keeps the connection open for 2000 ms after the flush before closing the
					// socket.
					Thread.sleep(RetryInternalInMS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mBluetoothSocket.close();
				return 0;
			} catch (IOException e) {

				Log.e(DEBUG_TAG, "Error" + e.toString() + "\n" + "REPEAT");
				if (mBluetoothSocket != null) {
					try {
						mBluetoothSocket.close();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
					mBluetoothSocket = null;
				}
				try {
					Thread.sleep(RetryInternalInMS);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}

			}
		}
		return -1;

	}
}
