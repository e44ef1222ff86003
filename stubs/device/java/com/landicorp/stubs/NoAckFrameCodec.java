package com.landicorp.stubs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in part: the reader's side of the BLUETOOTH_WITH_PROTOCOL_NO_ACK channel link
 * (com.landicorp.bluetooth.comm.api BluetoothCommManager2). Frames as AckFrameCodec's, but no frame
 * is acknowledged: a data frame's payload goes to the command handler and the answer comes back as
 * a data frame with the reader's own number (stepping by 8); a cancel or shutdown frame is confirmed
 * with the same type; anything else gets no answer.
 */
public class NoAckFrameCodec extends AckFrameCodec {

	private int number = 0x0100;

	@Override
	void frameIn(byte type, int num, byte[] payload, ReaderStandIn reader, OutputStream out) throws IOException {
		if (type == 'D') {
			byte[] answer = reader.answer(payload);
			if (answer != null) {
				out.write(frame((byte) 'D', number, answer));
				number = (number + 8) & 0xFFFF;
			}
		} else if (type == 'C' || type == 'S') {
			out.write(frame(type, num + 1, new byte[0]));
		}
		out.flush();
	}
}
