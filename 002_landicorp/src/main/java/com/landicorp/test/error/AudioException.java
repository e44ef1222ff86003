package com.landicorp.test.error;

/**
 * The last error a comm callback reported (onError code and message).
 */
public class AudioException extends Exception {
	public final int code;

	public AudioException(int code, String msg) {
		super(msg);
		this.code = code;
	}
}
