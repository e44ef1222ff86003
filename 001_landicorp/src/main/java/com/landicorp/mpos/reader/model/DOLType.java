package com.landicorp.mpos.reader.model;

/** The two data object lists the reader can be configured with. */
public enum DOLType {
	ONLINE_DOL((byte) 0x01), RESPONSE_DOL((byte) 0x02);

	private final byte value;

	DOLType(byte value) {
		this.value = value;
	}

	public byte value() {
		return value;
	}
}
