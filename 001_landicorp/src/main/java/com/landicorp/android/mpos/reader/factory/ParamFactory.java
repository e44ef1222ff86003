package com.landicorp.android.mpos.reader.factory;

import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.TlvUtils;

import java.util.Hashtable;

/**
 * Builds the reader's parameter objects from the TLV data a host hands out. A field whose tag the data lacks
 * takes the 4-byte default given first (floor limit of an AID, expiry date of a public key).
 */
public class ParamFactory {

	public static MPosAID createAid(byte[] floorLimit, byte[] data) {
		Hashtable<String, BERTLV> tlvs = TlvUtils.parseTLV(data);
		MPosAID aid = new MPosAID();
		aid.setAid(value(tlvs, "9F06", null));
		aid.setAppVersion(value(tlvs, "9F09", null));
		aid.setFloorLimit(value(tlvs, "9F1B", floorLimit));
		return aid;
	}

	public static MPosAddPublicKeyParameter createPublicKeyParameter(byte[] expireDate, byte[] data) {
		Hashtable<String, BERTLV> tlvs = TlvUtils.parseTLV(data);
		MPosAddPublicKeyParameter key = new MPosAddPublicKeyParameter();
		key.setRid(value(tlvs, "9F06", null));
		byte[] index = value(tlvs, "9F22", new byte[1]);
		key.setIndex(index[0]);
		key.setModulus(value(tlvs, "DF02", null));
		key.setCheckSum(value(tlvs, "DF03", null));
		key.setExponent(value(tlvs, "DF04", null));
		key.setExpireDate(value(tlvs, "DF05", expireDate));
		return key;
	}

	public static MPosInputPinDataIn createInputPinDataIn(byte manufacturerCode, byte pinKeyIndex, byte timeout,
			byte[] amount, String cardNO) {
		MPosInputPinDataIn dataIn = new MPosInputPinDataIn();
		dataIn.setManufacturerCode(manufacturerCode);
		dataIn.setPinKeyIndex(pinKeyIndex);
		dataIn.setTimeout(timeout);
		dataIn.setAmount(amount);
		dataIn.setCardNO(cardNO);
		return dataIn;
	}

	private static byte[] value(Hashtable<String, BERTLV> tlvs, String tag, byte[] absent) {
		BERTLV tlv = tlvs.get(tag);
		return tlv == null ? absent : tlv.getValueBytes();
	}
}
