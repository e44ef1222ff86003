package com.landicorp.robert.comm.api;

/**
 * Results of one exchange on a channel, in the order a channel reports them: the data is sent
 * (onSendOK), parts of the answer may arrive (onProgress), then the whole answer (onReceive), or
 * onError / onTimeout instead.
 */
public interface CommunicationCallBack {
	public void onSendOK();

	public void onReceive(byte[] data);

	public void onProgress(byte[] data);

	public void onError(int code, String msg);

	public void onTimeout();
}
