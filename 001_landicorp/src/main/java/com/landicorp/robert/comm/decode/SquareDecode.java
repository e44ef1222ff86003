package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The implement of Decode.
 * The received data is square data.
 */
public class SquareDecode extends Decode {
	protected int mFirst = 1 ;
	protected int mSamplePerBit = 0;
	
	protected native_WaveData mNativeWaveData = null;
	protected byte[] mCmdBuffer = new byte[10240];
	/**
	 * mCmdLength starts at 0 and is set by the native decoder. The buffer holds up to 10240 bits.
	 */
	protected native_Command mNativeCommand = new native_Command(mCmdBuffer,mCmdBuffer.length);
	protected List<Byte> frame = new ArrayList<Byte>();
	protected Queue<byte[]> mDecodeResult = new LinkedList<byte[]>();

	//================================================================
	
	public static final int SUCCESS = 0;		// the result of Bit2Frame is success.
	public static final int BIT_LENGTH_ERROR = -6;
	public static final int BIT_INVAILEDCHAR_ERROR = -7;
	public static final int BIT_STX_ERROR = -8;
	public static final int BIT_LRC_ERROR = -9;
	public static final int BIT_ETX_ERROR = -10;
	public static final int BIT_INVALID_DATA = -11;

	//================================================================
	protected static final int TRANS_SUCCESS = 0;
	protected static final int TRANS_ERROR_NOT_OVER = -1; 
	protected static final int TRANS_ERROR_ALREADY_OVER = -2;
	protected static final int TRANS_ERROR_HAS_NOISE = -3;
	protected static final int TRANS_ERROR_MALLOC_MEMORY = -4;
	protected static final int TRANS_ERROR_WAVDATA_EXCEED = -5;	
	protected static final int TRANS_ERROR_PARAMS_INVALID = -6;

	/**
	 * native_WaveData is the mirror of native data 'WaveData'
	 * To add or delete memeber variable or method in C struct, please synchronize native_WaveData with the struct.
	 */
	public class native_WaveData
	{
		public short[] mWaveData;
		public int mDataLength;
		public int mDataPos;
		
		public native_WaveData(short[] wavedata, int datalen, int datapos)
		{
			super();
			mWaveData = wavedata;
			mDataLength = datalen;
			mDataPos = datapos;
		}
	}
	
	/**
	 * native_Command is the mirror of native data Command.
	 * To add or delete memeber variable or method in C struct, please synchronize native_Command with the struct.
	 */
	public class native_Command
	{
		public byte[] mCommand;
		public int mCmdLength;
		
		public native_Command(byte[] command, int length)
		{
			super();
			mCommand = command;
			mCmdLength = 0;
		}
	}
	//================================================================
	// load the native decoding library.
	static
	{
		try {
			// If loading fails, only the trace is printed. The first Wave2Cmd call then throws
			// UnsatisfiedLinkError.
			System.loadLibrary("landimposaudio");
		}catch(UnsatisfiedLinkError e){
			e.printStackTrace();
		}
	}

	//================================================================
	@Override
	public synchronized void InitDecoder(CSetting param) {
		mFirst = 1;
		// Integer division. For example, 44100 Hz at 4410 baud gives 10 samples per bit.
		mSamplePerBit = param.getRecordSampleRate()/param.getRecordBaudRate();
		frame.clear();
		mDecodeResult.clear();
	}

	@Override
	public synchronized int DecodeDataStream(short[] wavedata){
		native_WaveData waveData = new native_WaveData(wavedata,wavedata.length,0);
		// Results not yet polled from the previous call are discarded.
		mDecodeResult.clear();
		// The loop ends only once the native decoder advances mDataPos to the end. These mirror
		// classes are accessed by native code, so their field names and types must match it.
		while(waveData.mDataPos < waveData.mDataLength){
			int ret = Wave2Cmd(waveData, mFirst, mNativeCommand);
			// mFirst is 1 only on the first call after InitDecoder(), including across later
			// DecodeDataStream() calls.
			mFirst = 0;
			switch(ret){
				case TRANS_SUCCESS:{
					int d2f = 0;
					d2f = Bit2Frame(mNativeCommand.mCommand, mNativeCommand.mCmdLength, frame);
					if(SUCCESS == d2f)
					{
						byte []result= new byte[frame.size()];
						int frameindex=0;
						for (Byte frame_value: frame) {
							result[frameindex++]=frame_value;
						}
						mDecodeResult.offer(result);
					}
					// Cleared even on failure, so bytes from a rejected command never reach the
					// next one.
					frame.clear();
				}
					break;
				case TRANS_ERROR_NOT_OVER:{
					/**
					 * not handle "Not over".
					 */
				}break;
				case TRANS_ERROR_ALREADY_OVER:{
					/**
					 * not handle "Already over".
					 */
				}break;
				// Noise and unrecognised codes are skipped, and decoding continues.
				default:{
					/**
					 * Other results (such as noise) are ignored, fatal errors are thrown.
					 */
					if(ret == TRANS_ERROR_MALLOC_MEMORY){
						throw  new OutOfMemoryError("SquareDecode : TRANS_ERROR_MALLOC_MEMORY.");
						
					}else if(ret == TRANS_ERROR_WAVDATA_EXCEED){
						throw  new IllegalArgumentException("SquareDecode : TRANS_ERROR_WAVDATA_EXCEED.");
						
					}else if(ret ==TRANS_ERROR_PARAMS_INVALID){
						throw  new IllegalArgumentException("SquareDecode : TRANS_ERROR_PARAMS_INVALID.");							
					}
				}
			}
		}
        return mDecodeResult.size();
	}
	
	@Override
	public synchronized byte[] GetDecodeResult() {
		return mDecodeResult.poll();
	}

	//================================================================
	public static int Bit2Frame(byte[] bit, int bitlen, List<Byte> frame) {
		int ret = SUCCESS;
		// each frame has 0 start bit, 1 stop bit and 1 check bit
		byte result = 0;
		// 11-bit frame layout: bit 0 is the start bit (0), bits 1-8 are data with the LSB first,
		// bit 9 is the check bit, and bit 10 is the stop bit (1).
		byte[] simpleframe = new byte[11];
		int lrc = 0;
		int i, j;
		// Trailing bits that do not fill a frame are dropped. For example, 25 bits become 22,
		// which is two frames.
		if ((bitlen % 11) != 0) {
			bitlen = bitlen - bitlen % 11;
		}
		if (bitlen == 0 || bitlen % 11 != 0) {
			// Fewer than 11 bits gives BIT_LENGTH_ERROR.
			return BIT_LENGTH_ERROR;
		}
		j = 0;
		i = 0;
		// Stops at the first bad frame. Bytes of the frames accepted before it stay in the frame
		// list.
		while (j < bitlen && ret == SUCCESS) {
			System.arraycopy(bit, j, simpleframe, 0, 11);
			for (i = 0; i < simpleframe.length; i++) {
				if (i == 0 && simpleframe[i] != 0x00) {
					ret = BIT_STX_ERROR;
					break;
				}
				if (i == 9) {
					if ((lrc % 2 == 0 && simpleframe[i] != 0x00)
							|| (lrc % 2 == 1 && simpleframe[i] != 0x01)) {
						ret = BIT_LRC_ERROR;
						break;
					}
					continue;
				}
				if (i == 10 && simpleframe[i] != 0x01) {
					ret = BIT_ETX_ERROR;
					break;
				}
				// For i == 10 the shift is 1 << 9, which lies outside the byte, so the stop bit
				// leaves result unchanged.
				if (i != 0 && simpleframe[i] == 0x01) {
					lrc++;
					// collect the data bit
					result |= (0x01 << (i - 1));
				}
			}
			if (SUCCESS == ret) {
				// this is a vaild data.
				frame.add(Byte.valueOf(result));
				// to clear up
				result = 0;
				lrc = 0;
				j += 11;
			}
		}
		// an error within the first 50 bits is reported as BIT_INVALID_DATA
		if (j < 50 && ret != SUCCESS) {
			ret = BIT_INVALID_DATA;
		}

		return ret;
	}

	private native int Wave2Cmd(native_WaveData srcWaveData, int firstDecode, native_Command dstCommand);
	
}
