/*
 * Builds and parses one audio-link frame. The parsing constructor sets GetLastError to 0 for a
 * complete last frame, -10 for a frame with more to follow, and -4 for a frame that is too short,
 * lacks STX or has an unknown ETX. The sending constructor fills the same fields, and
 * getFrameBytes lays them out in that order. Parsing those bytes back therefore gives the same
 * type, number, length and data.
 */
package com.landicorp.robert.comm.link;

/**
 * 音频链路的一帧：
 * STX(0x02) | 类型(1) | 帧号(2,高位在前) | 数据长度(2,高位在前) | 数据 | ETX(1) | LRC(1)。
 * ETX 为 0x03 表示消息的末尾帧，0x17 表示后面还有帧。
 */
public class CommPackage {
    public static final byte STX = 0x02;
    public static final byte ETX_LAST = 0x03;
    public static final byte ETX_MORE = 0x17;
    /** 帧头(STX、类型、帧号、长度)与帧尾(ETX、LRC)的字节数 */
    public static final int FRAME_OVERHEAD = 8;

    private byte[] mData = null;
    private byte mType = 0;
    private short mNumber = 0;
    private int mLength = 0;
    private byte mETX = ETX_LAST;
    private byte mLRC = 0;
    /** 0: 完整的末尾帧；-10: 未完的帧；-4: 帧格式错误 */
    private int mLastError = 0;

    /**
     * 解析收到的一帧。
     * @param frame 帧字节。
     */
    public CommPackage(byte[] frame) {
        if (frame == null || frame.length < FRAME_OVERHEAD || frame[0] != STX) {
            mLastError = -4;
            return;
        }
        mType = frame[1];
        // Example: bytes 00 05 give frame number 5. Length bytes 01 00 give 256 data bytes, so the
        // frame must then be at least 264 bytes long.
        mNumber = (short) (((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF));
        mLength = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
        // Bytes beyond 8 + length are ignored.
        if (frame.length < FRAME_OVERHEAD + mLength) {
            mLastError = -4;
            return;
        }
        mData = new byte[mLength];
        System.arraycopy(frame, 6, mData, 0, mLength);
        mETX = frame[6 + mLength];
        mLRC = frame[7 + mLength];
        mLastError = (mETX == ETX_LAST) ? 0 : (mETX == ETX_MORE) ? -10 : -4;
    }

    /**
     * 组一帧待发送的数据。末尾帧先带上单帧校验码，多帧消息由 PackageTool 改写。
     * @param data 数据，可为 null。
     * @param type 帧类型。
     * @param number 帧号。
     * @param last 是否末尾帧。
     */
    public CommPackage(byte[] data, byte type, short number, boolean last) {
        mData = data;
        mType = type;
        mNumber = number;
        mLength = (data == null) ? 0 : data.length;
        mETX = last ? ETX_LAST : ETX_MORE;
        mLastError = last ? 0 : -10;
        if (last) {
            // XOR of the type, both bytes of the frame number and of the length, and the data; STX
            // and ETX are left out. Example: type 0x44, number 1, no data gives 0x44 ^ 0x01 =
            // 0x45.
            mLRC = (byte) (type ^ (number >> 8) ^ number ^ (mLength >> 8) ^ mLength
                    ^ ((data == null) ? 0 : CalcLRC(data, 0, data.length)));
        }
    }

    /**
     * 异或校验。
     */
    public static byte CalcLRC(byte[] data, int offset, int length) {
        byte lrc = 0;
        for (int i = offset; i < offset + length; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }

    /**
     * @return 整帧字节，供编码放音。
     */
    public byte[] getFrameBytes() {
        byte[] frame = new byte[FRAME_OVERHEAD + mLength];
        frame[0] = STX;
        frame[1] = mType;
        frame[2] = (byte) (mNumber >> 8);
        frame[3] = (byte) mNumber;
        frame[4] = (byte) (mLength >> 8);
        frame[5] = (byte) mLength;
        // With no data, mData may be null, so the copy is skipped. The frame is then 8 bytes, with
        // ETX at index 6 and LRC at index 7.
        if (mLength > 0) {
            System.arraycopy(mData, 0, frame, 6, mLength);
        }
        frame[6 + mLength] = mETX;
        frame[7 + mLength] = mLRC;
        return frame;
    }

    /**
     * Returns the stored array itself. It is null for a frame sent without data, or for one parsed
     * as -4 before its data was read.
     */
    public byte[] getFrameData() {
        return mData;
    }

    public int getFrameLength() {
        return mLength;
    }

    public short getFrameNumber() {
        return mNumber;
    }

    public byte getFrameType() {
        return mType;
    }

    public byte getETX() {
        return mETX;
    }

    public byte getFrameLRC() {
        return mLRC;
    }

    public void setFrameLRC(byte lrc) {
        mLRC = lrc;
    }

    public int GetLastError() {
        return mLastError;
    }
}
