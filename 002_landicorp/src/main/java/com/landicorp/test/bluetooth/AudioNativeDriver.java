/*
 * Forwards each call one-to-one to the AudioJackManager that getInstance returns for the given
 * context, and passes its results back unchanged. The open variants differ only in which of
 * callback, parameter and mode they pass on.
 */
package com.landicorp.test.bluetooth;

import android.content.Context;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.AudioJackManager;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

import java.util.List;

/**
 * The audio-jack link under AudioNative and MpayAudio: each call goes to the SDK's AudioJackManager.
 */
public class AudioNativeDriver {
	private AudioJackManager manager;

	public AudioNativeDriver(Context context) {
		manager = AudioJackManager.getInstance(context);
	}

	public int open(String address) {
		return manager.openDevice(address);
	}

	public int openWithCallback(String address, CommunicationCallBack callBack) {
		return manager.openDevice(address, callBack);
	}

	public int openWithParameter(String address, CommParameter param) {
		return manager.openDevice(address, param);
	}

	public int openWithMode(String address, CommParameter param, CommunicationCallBack callBack,
			CommunicationManagerBase.CommunicationMode mode) {
		return manager.openDevice(address, param, callBack, mode);
	}

	public int cancelExchange() {
		return manager.cancelExchange();
	}

	public void closeResource() {
		manager.closeResource();
	}

	public void close() {
		manager.closeDevice();
	}

	/**
	 * The calibration outcome arrives through the callback; reset stops a calibration that is
	 * still running.
	 */
	public boolean calibrate(String address, CalibrateParamCallback callBack) {
		return manager.calibrateCommParameter(address, callBack);
	}

	// 结束校准
	public void reset() {
		manager.stopCalibrate();
	}

	/**
	 * The data goes out as a List of Byte objects; callers turn byte arrays into one with
	 * ByteUtils.toByteList.
	 */
	public int send(List<Byte> data, long timeout) {
		return manager.exchangeData(data, timeout);
	}

	public int sendWithCallback(List<Byte> data, long timeout, CommunicationCallBack callBack) {
		return manager.exchangeData(data, timeout, callBack);
	}
}
