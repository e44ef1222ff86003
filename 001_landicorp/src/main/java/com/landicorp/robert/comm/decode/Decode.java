package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 解码器：把录到的波形解成帧字节。
 */
public abstract class Decode {
	/**
	 * 按设置初始化，丢弃未解完的数据。
	 */
	public abstract void InitDecoder(CSetting param);

	/**
	 * 解一段波形。
	 * @return 解出的帧数，用 GetDecodeResult 逐个取出。
	 */
	public abstract int DecodeDataStream(short[] wavedata);

	/**
	 * @return 下一个解出的帧，没有时为 null。
	 */
	public abstract byte[] GetDecodeResult();
}
