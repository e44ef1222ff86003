package com.landicorp.mpos.reader.model;

/** The reader's capability bytes (FF2F) as it reports them. */
public class MPosCapability {

	private final byte[] capability;

	public MPosCapability(byte[] capability) {
		this.capability = capability;
	}
}
