/*
 * Holds a response code with optional data, a length and a ready flag; the constructor drops any
 * data given with an ACK or NAK code.
 */
package com.landicorp.bluetooth;

import java.util.List;

public class ResponseFrame {
	private byte code;
	private List<Byte> data;
	private boolean ready;
	private int length;

	public ResponseFrame(byte code, List<Byte> data) {
		this.code = code;
		if ((code != CommandCodes.ACK) && (code != CommandCodes.NAK))
			this.data = data;
		else 
			this.data = null;
	}

	/**
	 * Defaults to ACK with no data, ready false and length 0.
	 */
	public ResponseFrame() {
		code = CommandCodes.ACK;
		data = null;
	}
	
	public byte getCode() {
		return code;
	}
	
	public void setCode(byte code) {
		this.code = code;
	}
	
	/**
	 * Stores the data whatever the code, unlike the two-argument constructor.
	 */
	public void setData(List<Byte> data) {
		this.data = data;
	}

	public List<Byte> getData() {
		return data;
	}
	
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
}
