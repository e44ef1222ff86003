package com.landicorp.android.mpos.reader;

/**
 * Progress and errors of LandiMPos.doTrade.
 */
public interface LandiTradeListener {
	void onProgressMsg(String message);

	void onError(int errorCode, String message);
}
