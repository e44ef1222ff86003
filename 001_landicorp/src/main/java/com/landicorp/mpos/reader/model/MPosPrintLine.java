/*
 * Turns one text line into the bytes of a print command. There is one header byte for alignment
 * and one for length, then the encoded text.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.BasicReader;

import java.io.UnsupportedEncodingException;

/** One printed line: alignment, text length, then the text in BasicReader's charset. */
public class MPosPrintLine {

	private final MPosScreenLine.AlignPosition align;

	private final String text;

	public MPosPrintLine(MPosScreenLine.AlignPosition align, String text) {
		this.align = align;
		this.text = text;
	}

	/**
	 * Suppose align is MID and the text is "AB" in a charset that codes it as two bytes. The
	 * output is {01, 02, 'A', 'B'}, where LEFT, MID and RIGHT map to 0, 1 and 2 by ordinal.
	 */
	public byte[] toByteArray() throws UnsupportedEncodingException {
		byte[] bytes = text.getBytes(BasicReader.getCharset());
		byte[] out = new byte[2 + bytes.length];
		out[0] = (byte) align.ordinal();
		// The count is of encoded bytes, not characters, and one byte can hold at most 255.
		out[1] = (byte) bytes.length;
		System.arraycopy(bytes, 0, out, 2, bytes.length);
		return out;
	}
}
