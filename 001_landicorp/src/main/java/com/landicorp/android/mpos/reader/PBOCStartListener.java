package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.StartPBOCResult;

/**
 * Result of LandiMPos.startPBOC and continuePBOC: the trade outcome with the PIN block and the IC card data.
 */
public interface PBOCStartListener {
	void onPBOCStartSuccess(StartPBOCResult result);

	void onError(int errorCode, String message);
}
