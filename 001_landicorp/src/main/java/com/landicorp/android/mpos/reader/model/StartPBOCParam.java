package com.landicorp.android.mpos.reader.model;

import com.landicorp.mpos.reader.model.MPosEMVStartParameter;

/**
 * Start of a PBOC trade (LandiMPos.startPBOC): the EMV start parameters, where force-online stays null (the
 * reader's default) until it is set.
 */
public class StartPBOCParam extends MPosEMVStartParameter {

	private Boolean forceOnline;

	public Boolean getForceOnline() {
		return forceOnline;
	}

	@Override
	public void setForceOnline(boolean forceOnline) {
		super.setForceOnline(forceOnline);
		this.forceOnline = forceOnline;
	}
}
