package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.BasicReader;

import java.io.UnsupportedEncodingException;

/**
 * One line of the reader's screen: line number, alignment, text length, then the text in
 * BasicReader's charset.
 */
public class MPosScreenLine {

	public enum AlignPosition {
		LEFT, MID, RIGHT
	}

	private final int line;

	private final AlignPosition align;

	private final String text;

	public MPosScreenLine(int line, AlignPosition align, String text) {
		this.line = line;
		this.align = align;
		this.text = text;
	}

	public byte[] toBytesArray() throws UnsupportedEncodingException {
		byte[] bytes = text.getBytes(BasicReader.getCharset());
		byte[] out = new byte[3 + bytes.length];
		out[0] = (byte) line;
		out[1] = (byte) align.ordinal();
		out[2] = (byte) bytes.length;
		System.arraycopy(bytes, 0, out, 3, bytes.length);
		return out;
	}
}
