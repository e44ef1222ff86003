package com.landicorp.stubs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in part: the link protocol of one channel, as the mPOS card reader stand-in speaks it.
 * One instance serves one connection. It gets the bytes the SDK wrote, in whatever pieces they
 * arrive, hands each whole request to reader.answer(...) and writes the reader's side to out.
 */
public interface LinkCodec {

	void received(byte[] data, int length, ReaderStandIn reader, OutputStream out) throws IOException;
}
