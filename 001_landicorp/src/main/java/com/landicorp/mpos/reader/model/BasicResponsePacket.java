package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.BinaryMessage;

/**
 * A reader answer: the data (BER-TLV in most answers, possibly none), then the status words SW1
 * SW2. 90 00 means success; any other status word is the device's error code.
 */
public class BasicResponsePacket extends BinaryMessage {

	private byte[] data;

	private byte sw1;

	private byte sw2;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte getSw1() {
		return sw1;
	}

	public byte getSw2() {
		return sw2;
	}

	public void setSw(int sw) {
		this.sw1 = (byte) (sw >> 8);
		this.sw2 = (byte) sw;
	}

	@Override
	public byte[] toBytes() {
		int length = data == null ? 0 : data.length;
		byte[] out = new byte[length + 2];
		if (length > 0) {
			System.arraycopy(data, 0, out, 0, length);
		}
		out[length] = sw1;
		out[length + 1] = sw2;
		return out;
	}

	/** An answer shorter than the two status words is kept as status 00 00, an error. */
	@Override
	public BinaryMessage fromBytes(byte[] input) {
		data = null;
		sw1 = 0;
		sw2 = 0;
		if (input == null || input.length < 2) {
			return this;
		}
		if (input.length > 2) {
			data = new byte[input.length - 2];
			System.arraycopy(input, 0, data, 0, data.length);
		}
		sw1 = input[input.length - 2];
		sw2 = input[input.length - 1];
		return this;
	}
}
