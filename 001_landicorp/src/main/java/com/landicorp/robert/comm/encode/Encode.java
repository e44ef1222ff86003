package com.landicorp.robert.comm.encode;

/**
 * 方波编码：每个字节按 11 位发送(起始位 0，8 个数据位低位在前，偶校验位，停止位 1)，
 * 位 1 为正电平，位 0 为负电平，静音为 0。数据后跟几个位时长的静音，接收方据此判断一段数据结束。
 */
public class Encode {
	public static final short AMPLITUDE = 16000;
	public static final int BITS_PER_BYTE = 11;
	/** 数据尾部静音的位数 */
	public static final int TAIL_BITS = 4;

	protected int mSampleRate;
	protected int mBaudRate;

	public Encode(int sampleRate, int baudRate) {
		mSampleRate = sampleRate;
		mBaudRate = baudRate;
	}

	/**
	 * 第 bit 位在采样序列中的起点(允许每位采样数不是整数)。
	 */
	protected int bitStart(int bit) {
		return (int) ((long) bit * mSampleRate / mBaudRate);
	}

	/**
	 * @return 编码 data 所需的采样数(含尾部静音)。
	 */
	public int LengthOfEncodeData(byte[] data) {
		return bitStart((data.length * BITS_PER_BYTE) + TAIL_BITS);
	}

	/**
	 * 把 data 的前 len 个字节编码到 out 的 pos 处。
	 * @return 编码结束后的位置。
	 */
	public int EncodeData(short[] out, int pos, byte[] data, int len) {
		int bit = 0;
		for (int i = 0; i < len; i++) {
			int value = data[i] & 0xFF;
			int parity = Integer.bitCount(value) & 1;
			int frame = (value << 1) | (parity << 9) | (1 << 10);
			for (int k = 0; k < BITS_PER_BYTE; k++, bit++) {
				short level = (((frame >> k) & 1) != 0) ? AMPLITUDE : (short) -AMPLITUDE;
				for (int s = bitStart(bit); s < bitStart(bit + 1); s++) {
					out[pos + s] = level;
				}
			}
		}
		return EncodeMuteStream(out, pos + bitStart(bit), bitStart(bit + TAIL_BITS) - bitStart(bit));
	}

	/**
	 * 在 out 的 pos 处写 length 个静音采样。
	 * @return 静音结束后的位置。
	 */
	public int EncodeMuteStream(short[] out, int pos, int length) {
		for (int i = pos; i < pos + length; i++) {
			out[i] = 0;
		}
		return pos + length;
	}
}
