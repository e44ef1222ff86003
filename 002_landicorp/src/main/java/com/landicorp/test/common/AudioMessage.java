package com.landicorp.test.common;

/**
 * One event of the comm callbacks, queued for the waiting send/receive: state -15 sent,
 * -16 received, 2 timeout, 3 error, 4 progress; data is the received bytes or null.
 */
public class AudioMessage {
	public int state;
	public byte[] data;

	public AudioMessage(int state, byte[] data) {
		this.state = state;
		this.data = data;
	}
}
