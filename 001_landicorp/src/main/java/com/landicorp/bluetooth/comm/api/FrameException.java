package com.landicorp.bluetooth.comm.api;

import com.landicorp.bluetooth.TransferException;

/**
 * What this package's FrameUtil throws on a bad frame; the same exception as the TransferException
 * of com.landicorp.bluetooth.FrameUtil.
 */
public class FrameException extends TransferException {

	private static final long serialVersionUID = 4087391856215624395L;

	public FrameException(String message) {
		super(message);
	}
}
