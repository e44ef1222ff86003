/*
 * Success carries nothing; failure gives a code and a message.
 */
package com.landicorp.android.mpos.reader;

/**
 * Result of LandiMPos.PBOCStop.
 */
public interface PBOCStopListener {
	void onPBOCStopSuccess();

	void onError(int errorCode, String message);
}
