package com.landicorp.test.common;

import java.util.ArrayList;
import java.util.List;

public class ByteUtils {

	/**
	 * The bytes as the comm SDK's List&lt;Byte&gt;; null gives an empty list.
	 */
	public static List<Byte> toByteList(byte[] data) {
		List<Byte> list = new ArrayList<Byte>();
		if (data != null) {
			for (byte b : data) {
				list.add(b);
			}
		}
		return list;
	}
}
