package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.adapter.CommParameter;

/**
 * Progress and result of calibrateCommParameter. onComplete gets 0 and the parameters found on
 * success, an error code otherwise.
 */
public interface CalibrateParamCallback {
	public void onProgress(double progress);

	public void onInformation(String information);

	public void onComplete(int errorCode, CommParameter params);
}
