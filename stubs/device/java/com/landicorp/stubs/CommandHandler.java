package com.landicorp.stubs;

/**
 * Stand-in part: what the mPOS card reader stand-in (ReaderStandIn) does with one request payload
 * that reached it over the link. Returns the answer payload, or null to give no answer.
 */
public interface CommandHandler {

	/** The default: the request itself comes back as the answer. */
	CommandHandler ECHO = request -> request;

	byte[] answer(byte[] request);
}
