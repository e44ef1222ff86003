package com.landicorp.mpos.reader.model;

/** A request that cannot be built; the code is one of MPosResultCode's. */
public class MPosException extends Exception {

	public MPosException(int code) {
		super(MPosResultCode.getDescription(code));
	}
}
