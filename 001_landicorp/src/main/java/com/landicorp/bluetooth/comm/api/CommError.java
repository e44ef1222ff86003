package com.landicorp.bluetooth.comm.api;

/**
 * An error of the Bluetooth link as a manager hands it to CommunicationCallBack.onError: a code, a
 * sub-code and a message.
 */
public class CommError {

	private int code;

	private int subCode;

	private String message;

	public CommError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setSubCode(int subCode) {
		this.subCode = subCode;
	}

	public String getMessage() {
		return message;
	}
}
