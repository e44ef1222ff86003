package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of the cardholder verification handed back to the reader: the step (FF1B) and the way the
 * cardholder was verified (FF6C, coded as in the EMV processing answer).
 */
public class MPosCardHolderValidResult {

	private CardHolderValidationStep step;

	private MPosEMVProcessResult.CardHolderAuthentication way;

	public CardHolderValidationStep getStep() {
		return step;
	}

	public void setStep(CardHolderValidationStep step) {
		this.step = step;
	}

	public MPosEMVProcessResult.CardHolderAuthentication getWay() {
		return way;
	}

	public void setWay(MPosEMVProcessResult.CardHolderAuthentication way) {
		this.way = way;
	}

	public List<BERTLV> toTLVs() throws Exception {
		List<BERTLV> tlvs = new ArrayList<BERTLV>();
		if (step != null) {
			tlvs.add(new BERTLV("FF1B", new byte[] { (byte) step.ordinal() }));
		}
		if (way != null) {
			tlvs.add(new BERTLV("FF6C", new byte[] { wayCode() }));
		}
		return tlvs;
	}

	private byte wayCode() {
		switch (way) {
		case ONLINE_PIN_AUTH:
			return 0x01;
		case OFFLINE_PIN_AUTH:
			return 0x02;
		case CREDENTIAL_AUTH:
			return 0x05;
		case IC_FALL_BACK:
			return (byte) 0xFE;
		default:
			return 0x00;
		}
	}
}
