/*
 * Mutable bundle of audio-link settings with the defaults listed below. clone gives a shallow
 * copy, which is enough because every field is a primitive or an immutable Integer.
 * CCommController clones the object passed to Open, and CSetting reads the rates, baud rates and
 * volume from that copy when a session starts. Changes made after that point do not reach a
 * running session.
 */
package com.landicorp.robert.comm.setting;

/**
 * 音频通讯参数设置结构体
 * 默认值即适配（AudioCommAdapter）的第一组参数：44100Hz，3675波特，音量1.0，电压1000，MIC音源，帧长512
 */
public class AudioCommParam implements Cloneable {

	//波形
	private int wave = 0;

	//发送波特率
	private short sendBaud = 3675;

	//发送音量
	private float sendVolume = 1.0f;

	//接收波特率
	private short recvBaud = 3675;

	//电压
	private short voltage = 1000;

	//录音音源（MediaRecorder.AudioSource，1为MIC）
	private int audioSource = 1;

	//帧长度
	private short frameLength = 512;

	//放音采样率
	private Integer playSampleFrequency = 44100;

	//录音采样率
	private Integer recordSampleFrequency = 44100;

	@Override
	public String toString() {
		// Begins with Object's class name and hash, followed by every field.
		return super.toString() + " { wave = " + wave + "," + "sendBaud = " + sendBaud + ","
				+ "sendVolume = " + sendVolume + "," + "recvBaud = " + recvBaud + ","
				+ "voltage = " + voltage + "," + "audioSource = " + audioSource + ","
				+ "frameLength = " + frameLength + ","
				+ "playSampleFrequency = " + playSampleFrequency + ","
				+ "recordSampleFrequency = " + recordSampleFrequency + " } ";
	}

	@Override
	public AudioCommParam clone() {
		
		try {
			
			// Copies each field value; the Integer fields end up shared, which is harmless because
			// Integer cannot change.
			return (AudioCommParam) super.clone();
			
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so Object.clone does not throw here.
			return null;
		}
	}

	public int XCP_getWave() {
		return wave;
	}

	public void XCP_setWave(int wave) {
		this.wave = wave;
	}

	public short XCP_getSendBaud() {
		return sendBaud;
	}

	/**
	 * Becomes the play baud rate in CSetting and the Encode that uses it. With the play rate at
	 * 44100 Hz, each bit takes 44100 / 3675 = 12 samples.
	 */
	public void XCP_setSendBaud(short sendBaud) {
		this.sendBaud = sendBaud;
	}

	public float XCP_getSendVolume() {
		return sendVolume;
	}

	public void XCP_setSendVolume(float sendVolume) {
		this.sendVolume = sendVolume;
	}

	public short XCP_getRecvBaud() {
		return recvBaud;
	}

	public void XCP_setRecvBaud(short recvBaud) {
		this.recvBaud = recvBaud;
	}

	public short XCP_getVoltage() {
		return voltage;
	}

	public void XCP_setVoltage(short voltage) {
		this.voltage = voltage;
	}

	public int XCP_getAudioSource() {
		return audioSource;
	}

	/**
	 * Passed unchanged as the AudioRecord source when the decode thread is set up.
	 */
	public void XCP_setAudioSource(int audioSource) {
		this.audioSource = audioSource;
	}

	public short XCP_getFrameLength() {
		return frameLength;
	}

	/**
	 * Used as PackageTool's frame length on Open and sent high byte first in the parameter frame.
	 * Example: 512 goes out as 02 00.
	 */
	public void XCP_setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

	public Integer XCP_getPlaySampleFrequency() {
		return playSampleFrequency;
	}

	public void XCP_setPlaySampleFrequency(Integer playSampleFrequency) {
		this.playSampleFrequency = playSampleFrequency;
	}

	public Integer XCP_getRecordSampleFrequency() {
		return recordSampleFrequency;
	}

	public void XCP_setRecordSampleFrequency(Integer recordSampleFrequency) {
		this.recordSampleFrequency = recordSampleFrequency;
	}
}
