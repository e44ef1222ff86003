package com.landicorp.mpos.reader;

/**
 * Command that can be serialized to bytes. sendCommand sends whatever toBytes returns.
 */
public abstract class BinaryMessage {
	public abstract byte[] toBytes() throws Exception;

	public abstract BinaryMessage fromBytes(byte[] input);
}
