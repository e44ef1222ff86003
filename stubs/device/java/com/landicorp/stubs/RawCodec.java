package com.landicorp.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in part: the reader's side of the BLUETOOTH_RAW channel link (com.landicorp.liu.comm.api
 * BluetoothCommManager): raw bytes, no framing. What arrives in one piece is one request, and the
 * answer goes back as it is. The test screens' echoing peer uses it too.
 */
public class RawCodec implements LinkCodec {

	@Override
	public void received(byte[] data, int length, ReaderStandIn reader, OutputStream out) throws IOException {
		byte[] answer = reader.answer(Arrays.copyOf(data, length));
		if (answer != null) {
			out.write(answer);
			out.flush();
		}
	}
}
