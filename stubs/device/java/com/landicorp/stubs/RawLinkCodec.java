package com.landicorp.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in part: a plain serial link with no framing, for peers that are not the card reader (the
 * test screens' echoing peer). Every piece of bytes that arrives is one request; the reader's
 * answer (the same bytes with the default CommandHandler.ECHO) goes straight back.
 */
public class RawLinkCodec implements LinkCodec {

	@Override
	public void received(byte[] data, int length, ReaderStandIn reader, OutputStream out) throws IOException {
		byte[] answer = reader.answer(Arrays.copyOf(data, length));
		if (answer != null) {
			out.write(answer);
			out.flush();
		}
	}
}
