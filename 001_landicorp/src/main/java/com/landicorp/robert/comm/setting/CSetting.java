/*
 * Takes a one-time snapshot of rates, volume and the play-result Handler from AudioCommParam at
 * construction, so later changes to the param are not seen. It also builds the play-side Encode
 * from the play sample rate and the send baud rate.
 */
package com.landicorp.robert.comm.setting;

import android.os.Handler;

import com.landicorp.robert.comm.encode.Encode;

/**
 * 放音/录音线程与编解码器使用的设置，取自 AudioCommParam。
 */
public class CSetting {
	/** 放音缓冲区为最小缓冲区的倍数 */
	public static final int PLAY_BUF_RATE = 2;

	private int mPlaySampleRate;
	private int mPlayBaudRate;
	private int mRecordSampleRate;
	private int mRecordBaudRate;
	private float mPlayVolume;
	private Encode mEncode;
	private Handler mRoutineHandler;

	/**
	 * @param param 通讯参数。
	 * @param routineHandler 放音线程回报放音结果的 Handler，可为 null。
	 */
	public CSetting(AudioCommParam param, Handler routineHandler) {
		// The Integer rates are unboxed here, so a null rate throws NullPointerException.
		mPlaySampleRate = param.XCP_getPlaySampleFrequency();
		mPlayBaudRate = param.XCP_getSendBaud();
		mRecordSampleRate = param.XCP_getRecordSampleFrequency();
		// The record side uses recvBaud and the play side uses sendBaud, so the two directions can
		// run at different speeds.
		mRecordBaudRate = param.XCP_getRecvBaud();
		mPlayVolume = param.XCP_getSendVolume();
		mEncode = new Encode(mPlaySampleRate, mPlayBaudRate);
		mRoutineHandler = routineHandler;
	}

	public int getPlaySampleRate() {
		return mPlaySampleRate;
	}

	public int getPlayBaudRate() {
		return mPlayBaudRate;
	}

	/**
	 * Returns the same constant for every instance, regardless of the param.
	 */
	public int getPlayBufRate() {
		return PLAY_BUF_RATE;
	}

	public int getRecordSampleRate() {
		return mRecordSampleRate;
	}

	public int getRecordBaudRate() {
		return mRecordBaudRate;
	}

	public float getPlayVolume() {
		return mPlayVolume;
	}

	public Encode getEncode() {
		return mEncode;
	}

	public Handler getRoutineHandler() {
		return mRoutineHandler;
	}
}
