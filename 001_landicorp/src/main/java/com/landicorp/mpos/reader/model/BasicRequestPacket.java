package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.BinaryMessage;

/**
 * A reader command: CLA INS P1 P2, then Lc and the data when there is data, then Le. Lc is one
 * byte up to 255 data bytes, and 00 followed by two length bytes (high first) above that.
 */
public class BasicRequestPacket extends BinaryMessage {

	private byte cla;

	private byte ins;

	private byte p1;

	private byte p2;

	private byte[] data;

	private byte le;

	public byte getCla() {
		return cla;
	}

	public void setCla(byte cla) {
		this.cla = cla;
	}

	public byte getIns() {
		return ins;
	}

	public void setIns(byte ins) {
		this.ins = ins;
	}

	public byte getP1() {
		return p1;
	}

	public void setP1(byte p1) {
		this.p1 = p1;
	}

	public byte getP2() {
		return p2;
	}

	public void setP2(byte p2) {
		this.p2 = p2;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setLe(byte le) {
		this.le = le;
	}

	@Override
	public byte[] toBytes() {
		int length = data == null ? 0 : data.length;
		int lc = length == 0 ? 0 : (length > 255 ? 3 : 1);
		byte[] out = new byte[5 + lc + length];
		out[0] = cla;
		out[1] = ins;
		out[2] = p1;
		out[3] = p2;
		if (lc == 1) {
			out[4] = (byte) length;
		} else if (lc == 3) {
			out[5] = (byte) (length >> 8);
			out[6] = (byte) length;
		}
		if (length > 0) {
			System.arraycopy(data, 0, out, 4 + lc, length);
		}
		out[out.length - 1] = le;
		return out;
	}

	@Override
	public BinaryMessage fromBytes(byte[] input) {
		cla = input[0];
		ins = input[1];
		p1 = input[2];
		p2 = input[3];
		data = null;
		if (input.length > 5) {
			int length = input[4] & 0xFF;
			int start = 5;
			if (length == 0) {
				length = ((input[5] & 0xFF) << 8) | (input[6] & 0xFF);
				start = 7;
			}
			data = new byte[length];
			System.arraycopy(input, start, data, 0, length);
		}
		le = input[input.length - 1];
		return this;
	}
}
