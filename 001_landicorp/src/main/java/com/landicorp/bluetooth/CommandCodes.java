/*
 * Single-byte command codes, each an ASCII letter; ResponseFrame drops the data given with ACK or
 * NAK.
 */
package com.landicorp.bluetooth;

public class CommandCodes {
	public final static byte ACK     = 'A';
	public final static byte NAK     = 'N';
	public final static byte END     = 'D';
	public final static byte PAUSE   = 'P';
	public final static byte CONNECT = 'C';
	public final static byte START   = 'S';
	public final static byte MESSAGE = 'M';
}
