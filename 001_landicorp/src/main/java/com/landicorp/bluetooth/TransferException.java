/*
 * Checked exception carrying an integer error code beside its message; the code is 0 until
 * setErrorCode is called.
 */
package com.landicorp.bluetooth;

public class TransferException extends Exception{

	private static final long serialVersionUID = -1972772397310692462L;
	private int errorCode;
	
	public TransferException() {
		super();
	}
	
	public TransferException(String message) {
		super(message);
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
