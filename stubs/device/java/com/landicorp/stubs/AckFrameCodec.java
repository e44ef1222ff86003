package com.landicorp.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in part: the reader's side of the BLUETOOTH channel link (com.landicorp.bluetooth.comm.api
 * BluetoothCommManager). A frame is STX 0x02, type, number (2 bytes, high first), length (2 bytes,
 * high first), data, LRC (XOR of type, number, length and data), ETX 0x03. Types: 'D' data,
 * 'A' ACK, 'N' NAK, 'C' cancel, 'S' shutdown, 'P' link parameters, 'M' message.
 * A data frame numbered n is ACKed with number n+1, its payload goes to the command handler and the
 * answer comes back as a data frame with the reader's own number (stepping by 8, carried on from one
 * connection to the next as the reader's counter is; the SDK drops a frame numbered as the last one
 * it took). A bad LRC is
 * answered with a NAK, a cancel or shutdown frame is confirmed with the same type, a NAK makes the
 * reader send its last answer again.
 */
public class AckFrameCodec implements LinkCodec {

	static final byte STX = 0x02, ETX = 0x03;

	private byte[] pending = new byte[0];
	private static int number = 0x0100;
	private byte[] lastAnswer;

	@Override
	public void received(byte[] data, int length, ReaderStandIn reader, OutputStream out) throws IOException {
		byte[] all = Arrays.copyOf(pending, pending.length + length);
		System.arraycopy(data, 0, all, pending.length, length);
		int pos = 0;
		while (pos < all.length) {
			if (all[pos] != STX) {
				pos++;
				continue;
			}
			if (all.length - pos < 6) {
				break;
			}
			int len = ((all[pos + 4] & 0xFF) << 8) | (all[pos + 5] & 0xFF);
			if (all.length - pos < 8 + len) {
				break;
			}
			byte type = all[pos + 1];
			int num = ((all[pos + 2] & 0xFF) << 8) | (all[pos + 3] & 0xFF);
			byte[] payload = Arrays.copyOfRange(all, pos + 6, pos + 6 + len);
			boolean good = lrc(all, pos + 1, 5 + len) == all[pos + 6 + len] && all[pos + 7 + len] == ETX;
			pos += 8 + len;
			if (!good) {
				out.write(frame((byte) 'N', num + 1, new byte[0]));
			} else {
				frameIn(type, num, payload, reader, out);
			}
		}
		pending = Arrays.copyOfRange(all, pos, all.length);
	}

	void frameIn(byte type, int num, byte[] payload, ReaderStandIn reader, OutputStream out) throws IOException {
		switch (type) {
		case 'D':
			out.write(frame((byte) 'A', num + 1, new byte[0]));
			byte[] answer = reader.answer(payload);
			if (answer != null) {
				lastAnswer = frame((byte) 'D', number, answer);
				number = (number + 8) & 0xFFFF;
				out.write(lastAnswer);
			}
			break;
		case 'C':
		case 'S':
			out.write(frame(type, num + 1, new byte[0]));
			break;
		case 'N':
			if (lastAnswer != null) {
				out.write(lastAnswer);
			}
			break;
		default: // 'A' for our answer, 'P' link parameters: nothing to send back
			break;
		}
		out.flush();
	}

	/** One frame of this link: the bytes the SDK's FrameUtil.packBluetoothFrame makes. */
	public static byte[] frame(byte type, int number, byte[] data) {
		byte[] f = new byte[data.length + 8];
		f[0] = STX;
		f[1] = type;
		f[2] = (byte) (number >> 8);
		f[3] = (byte) number;
		f[4] = (byte) (data.length >> 8);
		f[5] = (byte) data.length;
		System.arraycopy(data, 0, f, 6, data.length);
		f[6 + data.length] = lrc(f, 1, 5 + data.length);
		f[7 + data.length] = ETX;
		return f;
	}

	static byte lrc(byte[] b, int from, int count) {
		byte lrc = 0;
		for (int i = from; i < from + count; i++) {
			lrc ^= b[i];
		}
		return lrc;
	}
}
