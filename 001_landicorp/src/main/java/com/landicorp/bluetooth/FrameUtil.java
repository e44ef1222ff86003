/*
 * Frames messages for a Bluetooth link and checks frames coming back. A frame is STX, a type
 * letter, a 16-bit frame number, a 16-bit data length, the data, an XOR checksum (LRC) and ETX, or
 * ETB for a non-final piece. packFrames and packBluetoothFrame build outgoing frames. unpackFrame
 * checks a received byte list, and readBluetoothMsg with receiveFrame pull one frame off an
 * InputStream. All state is static and shared by every caller: block size, the send and receive
 * counters, protocol version, padding, the queue of ETB pieces and the first-frame flag. configure
 * sets it, and unpackFrame and the packers advance the counters. toBitSet, bitsToFrames and
 * binaryStringToBytes convert bytes to and from 11-bit serial characters.
 */
package com.landicorp.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Bluetooth通信传输层的打包拆包类
 */
public class FrameUtil {
    
    /**
     * Tag for most LogUtil2 calls here; some calls use "LRC", "FRAMEUTIL" or "WAV2CMD" instead.
     */
    public static final String FRAME_UTIL_TAG = "FRAMEUTIL";
    /** 常用结果代码 */
    public static final int RESULT_OK = 0;

    /**
     * Bytes in a frame besides the data: STX, type, two frame-number bytes, two length bytes, LRC
     * and ETX, so a frame with 10 data bytes is 18 bytes long. Version 1 packing also adds this
     * value to the send counter for each new message.
     */
    public static final short HEADER_OVERHEAD = 8;

    /**
     * Negative codes are returned by unpackFrame, and receiveFrame puts them on TransferException
     * as its error code.
     */
    public static final int ERR_STX = -1;
	public static final int ERR_LENGTH = -2;
	public static final int ERR_TYPE = -3;
	public static final int ERR_LRC = -4;
	public static final int ERR_ETX = -5;
    //MESSAGE类型帧的错误，可忽略
	public static final int ERR_IGNORED = -11;
    //数据帧帧号错误	
	public static final int ERR_FRAME_NUMBER = -12;
	//协议版本不支持
	public static final int ERR_PROTOCOL = -13;
	public static final int ERR_UNKNOWN = -14;
    /**
     * unpackFrame returns this when a version 1 ETB piece has passed its own checksum and been
     * queued; the message is not complete yet.
     */
    public static final int RESULT_PARTIAL = 1;
    /**
     * One serial character: a start bit of 0, eight data bits with the lowest first, an
     * even-parity bit and a stop bit of 1.
     */
    public static final int BIT_FRAME_BITS = 11;
	public static final int RESULT_RESEND = 12;

    /**
     * Returned by bitsToFrames and binaryStringToBytes when the input size, a character, a start
     * bit, a parity bit or a stop bit is bad.
     */
    public static final int ERR_BIT_SIZE = -6;
    public static final int ERR_BIT_CHAR = -7;
    public static final int ERR_BIT_START = -8;
    public static final int ERR_BIT_PARITY = -9;
    public static final int ERR_BIT_STOP = -10;
    /**
     * Has the same value as ERR_IGNORED, so a returned -11 compares equal to both.
     */
    public static final int ERR_IGNORED_NAK = -11;

    /**
     * Largest payload per piece when packFrames splits a version 1 message; set through configure
     * or setDataBlockSize.
     */
    private static int dataBlockSize = 0;
    /**
     * Kept in 0..0xFFFF by its setter. The packers advance it by 8 per message, and unpackFrame
     * moves it on when it accepts an 'A' or 'P' frame.
     */
    private static int sendFrameNumber = 0;
    /**
     * Number that the next version 1 'D' frame must carry, held in 0..0xFFFF. unpackFrame sets it
     * to one past each accepted 'D' frame.
     */
    private static int recvFrameNumber = 0;

    /**
     * 0 selects the single-frame layout with a fixed frame number, and 1 selects numbered, split
     * frames. With any other value packFrames returns null and unpackFrame returns ERR_PROTOCOL.
     */
    private static byte protocolVersion = 0;

    /** 帧起始字符 */
    private static final byte STX = 0x02;
    /** 帧结束字符的第一种格式 */
    private static final byte ETX = 0x03;
    /** 帧结束字符的第二种格式 */
    private static final byte ETB = 0x17;

    /**
     * After configure, holds ten bytes of value 5, which packFrames hands to setExtra on every
     * frame it builds.
     */
    private static final List<Byte> paddingBytes = new ArrayList<Byte>();

    /**
     * FIFO of version 1 ETB pieces accepted by unpackFrame, joined in arrival order when the ETX
     * piece arrives. It is cleared when an ETX frame is delivered, and by version 0 packFrames for
     * every type except 'A' and 'N'.
     */
    private static Queue<ProtocolMessage> frameQueue = new LinkedList<ProtocolMessage>();

	/**
	 * While true, unpackFrame accepts a 'D' frame whatever its number. It is set false once a 'D'
	 * frame is accepted and set true again by resetFrameState.
	 */
	private static boolean firstFrame = true;
	/**
	 * Number of the first accepted 'D' frame. packFrames declares a local variable of the same
	 * name, which hides this field inside that method.
	 */
	private static int firstFrameNumber = 0;
    /**
     * 初始化参数
     */
    public static void configure(int dataBlockSize, short sendFrameNumber, short recvFrameNumber, byte protocolVersion) {
        // Call before packing: it sets the block size that splits version 1 data, both counters
        // and the layout version, and it fills the padding.
        FrameUtil.setDataBlockSize(dataBlockSize);
        FrameUtil.setSendFrameNumber(sendFrameNumber);
        FrameUtil.setRecvFrameNumber(recvFrameNumber);
        FrameUtil.setProtocolVersion(protocolVersion);

        // Clearing first means repeated calls leave exactly ten padding bytes rather than adding
        // ten more each time.
        paddingBytes.clear();

        // 默认情况下填充10个字节
        for(int i = 0; i < 10; i++) {
            paddingBytes.add((byte)5);
        }
    }

    public static void setProtocolVersion (byte aProtocolVersion) {
        protocolVersion = aProtocolVersion;
    }

    public static byte getProtocolVersion () {
        return protocolVersion;
    }

    /** 设置数据区的长度 */
    public static void setDataBlockSize(int aDataBlockSize){
        dataBlockSize = aDataBlockSize;
    }

    /** 获取数据区的长度 */
    public static int getDataBlockSize() {
        return dataBlockSize;
    }

    public static int getSendFrameNumber(){
        return sendFrameNumber;
    }

    public static void setSendFrameNumber(short aSendFrameNumber){
        // The mask turns a negative short into its unsigned value, so (short)0x8000, which is
        // -32768, is stored as 32768.
        sendFrameNumber = aSendFrameNumber & 0xFFFF;
    }

    public static int getRecvFrameNumber(){
        return recvFrameNumber;
    }

    private static void setRecvFrameNumber(short aRecvFrameNumber) {
        // Private, so only configure and unpackFrame change the expected receive number.
        recvFrameNumber = aRecvFrameNumber & 0xFFFF;
    }

    public static void resetFrameState () {
		// Lets the next version 1 'D' frame be accepted at any number; that frame's number plus
		// one then becomes the expected receive number.
		firstFrame = true;
		firstFrameNumber = 0;
	}

    public static boolean isFirstFrame () {
    	// True from class load or resetFrameState until unpackFrame accepts a 'D' frame.
    	return firstFrame;
	}

    /**
	 * 打包数据帧
	 */
	public static List<ProtocolMessage> packFrames(ResponseFrame commFrame) {
		// Returns one frame in version 0 and one or more in version 1, where all but the last end
		// in ETB. It returns null for a version other than 0 or 1, for a version 1 type outside D,
		// S, C, A, N and P, and for a version 0 S, C, A or N frame that carries data.
		byte commFrameLRC = 0;
	    short remainderLen = 0;
	    int currIndex = 0;
	    byte commFrameType = 0;
	    List<ProtocolMessage> frames = new ArrayList<ProtocolMessage>();

    	// Version 0 puts the whole message in one frame, always numbered 0x5A5A, and leaves the
    	// shared counters unchanged.
    	if (getProtocolVersion() == (byte)0){
    		LogUtil2.verbose("FrameUtil", "old protocol");
    		commFrameLRC = (byte) 0;
    	    remainderLen = 0;
    	    currIndex = 0;
    	    // 旧协议使用固定帧号
    	    int oldFrameNumber = 0x5A5A;
    	    commFrameType = commFrame.getCode();

    	    if(commFrameType == 'D') {// 打包数据帧
    	    	if(commFrame.getData() != null)
    	    		remainderLen = (short) commFrame.getData().size();
    	        LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame Data Lenght=" + remainderLen);
    	    } else if (commFrameType == 'S') { // 打包关闭设备帧
    	    	remainderLen = 0;
    	    	LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame ShutDown");
    	    	// S, C, A and N frames have no data area, so a frame of these types that carries
    	    	// data is refused with null.
    	    	if(commFrame.getData() != null){
    	    		//无数据的帧类型，不应有数据区
    	    		LogUtil2.error(FRAME_UTIL_TAG, "Data and type not match");
    	    		return null;
    	    	}
    	    } else if (commFrameType == 'C') { // 打包取消操作帧
    	    	remainderLen = 0;
    	    	LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame Cancel");
    	    	if(commFrame.getData() != null){
    	    		//无数据的帧类型，不应有数据区
    	    		LogUtil2.error(FRAME_UTIL_TAG, "Data and type not match");
    	    		return null;
    	    	}
    	    } else if (commFrameType == 'A' || commFrameType == 'N'){
    	    	remainderLen = 0;
    	    	LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame Command");
    	    	if(commFrame.getData() != null){
    	    		//无数据的帧类型，不应有数据区
    	    		LogUtil2.error(FRAME_UTIL_TAG, "Data and type not match");
    	    		return null;
    	    	}
    	    } else if (commFrameType == 'P'){
    	    	if(commFrame.getData() != null)
    	    		remainderLen = (short) commFrame.getData().size();
    	        LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame Paramater Length=" + remainderLen);
    	    }
    	    // 组成数据帧
    		if(commFrameType != 'A' && commFrameType != 'N'){
    			// Packing anything but an acknowledgement drops any half-received ETB pieces,
    			// while sending 'A' or 'N' in the middle of a split message keeps them.
    			LogUtil2.error("LRC", "Clear Frame Queue");
	    		frameQueue.clear();
    		}
    		ProtocolMessage frame = new ProtocolMessage();
    		frame.setHeader(STX);
    		frame.setType(commFrameType);
    		// The LRC XORs the type, both frame-number bytes, both length bytes and each data
    		// byte. For an empty 'A', 0x41 ^ 0x5A ^ 0x5A ^ 0 ^ 0 gives 0x41.
    		commFrameLRC ^= commFrameType;
    		// The frame number goes in through setLength and the data length through setSequence;
    		// unpackFrame and receiveFrame read them back the same way.
    		frame.setLength(oldFrameNumber);
    		commFrameLRC ^= (byte)(((oldFrameNumber) >> 8) & 0xFF);
    		commFrameLRC ^= (byte)((oldFrameNumber) & 0xFF);
    		frame.setSequence(remainderLen);
    		commFrameLRC ^= (byte)((remainderLen >> 8) & 0xFF);
    		commFrameLRC ^= (byte)(remainderLen & 0xFF);
    		frame.setPayload(commFrame.getData());
    		if(commFrame.getData() != null){
    			for(int index = 0; index < commFrame.getData().size(); index++){
    				commFrameLRC ^= commFrame.getData().get(index);
    			}
    		}
    		frame.setChecksum(commFrameLRC);
    		frame.setTrailer(ETX);
    		// Version 1 frames also get this padding, while packBluetoothFrame passes null.
    		frame.setExtra(paddingBytes);
    		frames.add(frame);
    	} else if (getProtocolVersion() == (byte)1){
    		LogUtil2.verbose("FrameUtil", "new protocol");
    		ProtocolMessage frame = null;
    	    commFrameLRC = (byte) 0;
    	    remainderLen = 0;
    	    currIndex = 0;
    	    commFrameType = commFrame.getCode();
    	    
    	    // The send counter moves on by 8 before the type is looked at, wrapping at 16 bits.
    	    // From 0x0010 the message is numbered 0x0018; from 0xFFFC, (short)0x10004 gives
    	    // 0x0004.
    	    int currFrameNum = (short) (HEADER_OVERHEAD + getSendFrameNumber());
			// Kept so the final whole-message checksum can use the number of the first piece after
			// currFrameNum has been increased per piece.
			int firstFrameNumber = currFrameNum;
    	    setSendFrameNumber((short) currFrameNum);
    	    LogUtil2.error("LRC", "firstFrameNum = " + firstFrameNumber);

    	    if(commFrameType == 'D') {// 打包数据帧
				if(commFrame.getData() != null)
					remainderLen = (short) commFrame.getData().size();
				LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame DATA Length=" + remainderLen);
			} else if (commFrameType == 'S') { // 打包关闭设备帧
				remainderLen = 0;

				LogUtil2.info("LRC", "++ sendFrameNum(S) = " + sendFrameNumber);
				LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame ShutDown");
			} else if (commFrameType == 'C') { // 打包取消操作帧
				remainderLen = 0;
				LogUtil2.info("LRC", "++ sendFrameNum(C) = " + sendFrameNumber);
				LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame Cancel");
			} else if (commFrameType == 'A' || commFrameType == 'N') {
				// Acknowledgements carry the expected receive number rather than a send number,
				// but the send counter has already moved on by 8 above.
				LogUtil2.error("LRC", "=============ACK/NAK=============");
				remainderLen = 0;
				// 应答帧使用接收帧号
				currFrameNum = (short) getRecvFrameNumber();
				firstFrameNumber = currFrameNum;

				LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame Command");
			} else if (commFrameType == 'P') {
				if(commFrame.getData() != null)
					remainderLen = (short) commFrame.getData().size();
				LogUtil2.debug(FRAME_UTIL_TAG, "PackFrame Paramater Lenght=" + remainderLen);
			} else {
				// An unknown type returns null after the send counter has already been advanced.
				return null;
			}

			// Data is cut into pieces of at most dataBlockSize bytes. With a block size of 100 and
			// 250 bytes, the pieces are 100, 100 and 50 and remainder goes 150, 50, 0.
			int remainder = remainderLen;
			LogUtil2.debug(FRAME_UTIL_TAG, "before pack data remainderLen:" + remainder);
			List<Byte> data = null;
			do {
				if(remainder > 0){
					if(remainder - getDataBlockSize() >= 0){
						// subList gives views backed by the caller's data list, so each piece's
						// payload reads from commFrame's list.
						data = commFrame.getData().subList(currIndex, currIndex + getDataBlockSize());
						currIndex += data.size();
					}else{
						data = (commFrame.getData().subList(currIndex, (currIndex + remainder)));
						currIndex += data.size();
					}
					remainder -= data.size();
	        	} else {
	        		// With no data, the do-while still runs once and yields a single frame with a
	        		// null payload and length 0.
	        		data = null;
	        	}
				LogUtil2.debug(FRAME_UTIL_TAG, "remainder data length:" + remainder);

	        	// 申请并填充数据帧
        	    frame = new ProtocolMessage();
        	    frame.setHeader(STX);
				frame.setType(commFrameType);
				// Pieces of one message get consecutive numbers n, n+1, n+2. The shared counter
				// was advanced only once, by 8, above.
				frame.setLength((int)currFrameNum); //设置队列帧号
				currFrameNum += 1; //队列帧号自增
				if (data == null){  //设置数据长度
					frame.setSequence((short)0);
				}
				else{
					frame.setSequence(((short)(data.size())));
				}
				frame.setPayload(data);
				// Every piece starts as ETB; only the last is switched to ETX after the loop.
				frame.setTrailer(ETB);
				frame.setExtra(paddingBytes);
				
				// 子帧LRC
				byte subFrameLRC = 0;
				LogUtil2.debug("LRC", "======SUB LRC=====");
	    		// Each piece's own LRC covers its type, its number, its length and its bytes. The
	    		// receiver checks this LRC on ETB pieces.
	    		subFrameLRC ^= frame.getType();
	    		LogUtil2.debug("LRC","LRC ^ Type:" + commFrameType + " LRC =" + subFrameLRC);
				subFrameLRC ^= (byte)((frame.getLength() >> 8) & 0xFF);
				LogUtil2.debug("LRC","LRC ^ Num:" + (byte)((frame.getLength() >> 8) & 0xFF) + " LRC =" + subFrameLRC);
				subFrameLRC ^= (byte)(frame.getLength() & 0xFF);
				LogUtil2.debug("LRC","LRC ^ Num:" + (byte)(frame.getLength() & 0xFF) + " LRC =" + subFrameLRC);
				subFrameLRC ^= (byte)((frame.getSequence() >> 8) & 0xFF);
				LogUtil2.debug("LRC","LRC ^ Type:" + (byte)((frame.getSequence() >> 8) & 0xFF) + " LRC =" + subFrameLRC);
				subFrameLRC ^= (byte)(frame.getSequence() & 0xFF);
				LogUtil2.debug("LRC","LRC ^ Type:" + (byte)(frame.getSequence() & 0xFF) + " LRC =" + subFrameLRC);
	    		
	    		if(frame.getPayload() != null){
					LogUtil2.verbose(FRAME_UTIL_TAG, "commFrame:byteSize = [" + frame.getPayload().size() +"]");
					for(int index = 0; index < frame.getPayload().size(); index++){
	    				
	    				subFrameLRC ^= (byte)frame.getPayload().get(index);
					}                         
				}
				
				LogUtil2.debug("LRC", "LRC = " + subFrameLRC);
				frame.setChecksum(subFrameLRC); //LRC校验和异或位

				LogUtil2.error(FRAME_UTIL_TAG, "send framNumber:" + sendFrameNumber + " except receive framNumber:" + (byte)(sendFrameNumber + 1));
	    		frames.add(frame);
			} while(remainder > 0);
			// Only the last piece gets ETX, which tells unpackFrame to join the queued pieces.
			frames.get(frames.size() - 1).setTrailer(ETX);

			LogUtil2.debug("LRC", "======LRC=====");
			// The last piece's checksum is replaced by one over the whole message: type, the first
			// piece's number, total length and all data. For a single piece this is the same value
			// as its own LRC.
			commFrameLRC ^= commFrameType;
			LogUtil2.debug("LRC","LRC ^ " + commFrameType + " LRC =" + commFrameLRC);
			commFrameLRC ^= (byte)((firstFrameNumber >> 8) & 0xFF);
			LogUtil2.debug("LRC","LRC ^ framNumber:" + (byte)((firstFrameNumber >> 8) & 0xFF) + " LRC =" + commFrameLRC);
			commFrameLRC ^= (byte)(firstFrameNumber & 0xFF);
			LogUtil2.debug("LRC","LRC ^ framNumber:" + (byte)(firstFrameNumber & 0xFF) + " LRC =" + commFrameLRC);
			commFrameLRC ^= (byte)((remainderLen >> 8) & 0xFF);
			LogUtil2.debug("LRC","LRC ^ len:" + (byte)((remainderLen >> 8) & 0xFF) + " LRC =" + commFrameLRC);
			commFrameLRC ^= (byte)(remainderLen & 0xFF);
			LogUtil2.debug("LRC","LRC ^len:" + (byte)(remainderLen & 0xFF) + " LRC =" + commFrameLRC);

			// remainderLen is 0 whenever data is null, so the data list is only read when it
			// exists.
			for(int index = 0; index < remainderLen; index++){
				commFrameLRC ^= (byte)commFrame.getData().get(index);
			}
			LogUtil2.debug("LRC", "LRC = " + commFrameLRC);
			frames.get(frames.size() - 1).setChecksum(commFrameLRC);
    	} else {
    		return null;
    	}
	    return frames;
	}

    /**
     * 逆打包数据
     *
     * @param receivedData    接收到的数据
     * @param commFrame     结果，解包后得到的数据帧
     * @return the error code
     */
    public static int unpackFrame(List<Byte> receivedData, ResponseFrame commFrame) {
        // Checks one received frame and writes its type and data into commFrame. It returns
        // RESULT_OK, RESULT_PARTIAL, 11 or a negative error code. Version 1 also advances the
        // shared counters and the ETB queue, so calls must follow the arrival order of frames.
        int pos = 0;

        /** 帧类型 */
        byte frameType = 0;
        /** 帧号 */
        int subFrameNumber = 0;

        byte LRC = 0;

        int length = 0;
        List<Byte> commFrameData = null;

        // Version 0 checks every field and the LRC, but does not compare the frame number with
        // either counter.
        if (getProtocolVersion() == (byte) 0) {
            if(receivedData.size() < 2){
                return ERR_LENGTH;
            }

            // Bytes are consumed in order through pos: STX at 0, type at 1, number at 2 and 3,
            // length at 4 and 5, then the data.
            if (STX != receivedData.get(pos++))
                return ERR_STX;

            frameType = receivedData.get(pos++);
            // Only these seven type letters are accepted; the type is the first byte in the LRC.
            if('A' == frameType || 'D' == frameType
                || 'P' == frameType || 'C' == frameType
                || 'S' == frameType || 'M' == frameType
                || 'N' == frameType){
                LRC ^= frameType;
            }else{
                return ERR_TYPE;
            }

            // Fewer than eight bytes cannot hold a frame with an empty data area. Errors on an 'M'
            // frame come back as ERR_IGNORED instead.
            if(receivedData.size() < 8){
                if(frameType == 'M'){
                    return ERR_IGNORED;
                }
                return ERR_LENGTH;
            }

            // The number's bytes are added into the LRC, but the number itself is not used in
            // version 0.
            LRC ^= receivedData.get(pos);
            subFrameNumber = (short) (receivedData.get(pos++) << 8);
            LRC ^= receivedData.get(pos);
            subFrameNumber |= receivedData.get(pos++) & 0xFF;

            LRC ^= receivedData.get(pos);
            length = (short) (receivedData.get(pos++) << 8);

            LRC ^= receivedData.get(pos);
            length |= receivedData.get(pos++) & 0xFF;
            LogUtil2.debug(FRAME_UTIL_TAG, "length" + length);
            //ACK和CANCEL状态不包含长度
            if((frameType == 'A') || (frameType == 'C') || (frameType == 'S') || (frameType == 'N')){
                // Acknowledgement and control frames must declare length 0. Only their first eight
                // bytes are read, so any extra bytes after them are not looked at.
                if(length != 0){
                    if(frameType == 'M'){
                        LogUtil2.error(FRAME_UTIL_TAG, "type is MESSAGE,ignore the error");
                        return ERR_IGNORED;
                    }else{
                        return ERR_LENGTH;
                    }

                }
            }else{
                // For D, P and M the declared length must match the list exactly. A 10-byte
                // payload needs an 18-byte list, so stray bytes after ETX are rejected.
                if(length != receivedData.size() - HEADER_OVERHEAD){
                    if(frameType == 'M'){
                        LogUtil2.error(FRAME_UTIL_TAG, "type is MESSAGE,ignore the error");
                        return ERR_IGNORED;
                    }else{
                        LogUtil2.debug(FRAME_UTIL_TAG, "PACKLIST SIZE=" + receivedData.size() + "Length=" + length);
                        return ERR_LENGTH;
                    }
                }
            }

            commFrameData = new ArrayList<Byte>();
            // The data starts at offset 6 and runs for length bytes, each one added into the LRC
            // as it is copied.
            while(pos < length + 6){
                LRC ^= receivedData.get(pos);
                commFrameData.add(receivedData.get(pos));
                pos++;
            }

            // pos now points at the LRC byte, and the byte after it must be ETX.
            if(LRC != receivedData.get(pos++)){
                if(frameType == 'M'){
                    LogUtil2.error(FRAME_UTIL_TAG, "type is MESSAGE,ignore the error");
                    return ERR_IGNORED;
                }else{
                    return ERR_LRC;
                }
            }

            if (ETX != receivedData.get(pos++)){
                if(frameType == 'M'){
                    LogUtil2.error(FRAME_UTIL_TAG, "type is MESSAGE,ignore the error");
                    return ERR_IGNORED;
                }else{
                    return ERR_ETX;
                }
            }

            // D, P and M pass their data on, while C, S, A and N pass null data.
            if (frameType == 'D') {// 接收到数据帧
                LogUtil2.debug(FRAME_UTIL_TAG, "Receive Data");
                commFrame.setCode(frameType);
                commFrame.setData(commFrameData);
            }  else if (frameType == 'C') { // 接收到取消消息帧
                LogUtil2.debug(FRAME_UTIL_TAG, "Receive Cancel");
                commFrame.setCode(frameType);
                commFrame.setData(null);
            } else if (frameType == 'S') { // 接收到终端关闭消息帧
                LogUtil2.debug(FRAME_UTIL_TAG, "Receive ShutDown");
                commFrame.setCode(frameType);
                commFrame.setData(null);
            } else if (frameType == 'A' || frameType == 'N') {
                LogUtil2.debug(FRAME_UTIL_TAG, "Receive Command or NAK");
                commFrame.setCode(frameType);
                commFrame.setData(null);
            } else if (frameType == 'P') {
                LogUtil2.debug(FRAME_UTIL_TAG, "Receive Paramater");
                commFrame.setCode(frameType);
                commFrame.setData(commFrameData);
            } else if (frameType == 'M') {
                LogUtil2.debug(FRAME_UTIL_TAG, "Receive Message");
                commFrame.setCode(frameType);
                commFrame.setData(commFrameData);
            } else {
                commFrame.setCode(frameType);
                commFrame.setData(commFrameData);
            }
            return RESULT_OK;
        } else if (getProtocolVersion() == (byte) 1){
            //位1：接受后更新发送帧号；位2：接受后更新接收帧号
            int setRecvFrameNum = 0;
            // Numbers to apply only once the frame's checksum has passed; setRecvFrameNum says
            // which of the two get written.
            short newSendFrameNumber = 0;
            short newRecvFrameNumber = 0;
            boolean bAccept = false; //是否接受该帧
            boolean bResendMsg = false; //是否为重发的帧

            // Holds the parsed fields so the ETB and ETX checks and the queue can work on them.
            ProtocolMessage frame = new ProtocolMessage();
            if (receivedData.size() < 2) {
                LogUtil2.error("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
                return ERR_LENGTH;
            }

            if (STX != receivedData.get(pos++)) {
                LogUtil2.error("WAV2CMD", "Unpack FRAME_STX_ERROR");
                return ERR_STX;
            }
            frame.setHeader(STX);

            frameType = receivedData.get(pos++);
            if ('A' != frameType && 'D' != frameType
                    && 'P' != frameType && 'C' != frameType
                    && 'S' != frameType && 'M' != frameType
                    && 'N' != frameType) {
                LogUtil2.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
                return ERR_TYPE;
            }
            frame.setType(frameType);

            // Below eight bytes there is no room for the number, length, LRC and trailer.
            if (receivedData.size() < 8) {
                if (frameType == 'M') {
                    LogUtil2.error("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
                    return ERR_IGNORED;
                }
                LogUtil2.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
                return ERR_LENGTH;
            }

            // Masking keeps the number in 0..0xFFFF even when its high byte is 0x80 or more.
            subFrameNumber = (receivedData.get(pos++) << 8) & 0xFF00;
            subFrameNumber |= receivedData.get(pos++) & 0xFF;
            LogUtil2.error(FRAME_UTIL_TAG, "current FrameNumber:" + subFrameNumber + " expect FrameNumber:" + getRecvFrameNumber());

            // An 'A' is accepted when its number is one past the send counter, counted in 16 bits.
            // With the counter at 0x0018, an ACK numbered 0x0019 is accepted; with the counter at
            // 0xFFFF, 0x0000 gives (short)(0 - 65535) = 1 and is also accepted.
            if(frameType == 'A'){
                if ((short)(subFrameNumber - getSendFrameNumber()) == 1) { //发送帧是否正确回复
                    bAccept = true;
                    setRecvFrameNum = 1;
                    newSendFrameNumber = (short) subFrameNumber;
                }else if((short)(getSendFrameNumber() - subFrameNumber) == 0) { //重复发送的应答
                    // An 'A' equal to the send counter repeats an ACK already applied, so it is
                    // only flagged as a resend.
                    bResendMsg = true;
                    LogUtil2.error(FRAME_UTIL_TAG, "接收重发应答\ufffd?..接收到的 frame = " + subFrameNumber
                            + " 保存的sendframe = " + getSendFrameNumber());
                }else{
                    LogUtil2.error(FRAME_UTIL_TAG, "接收错误应答\ufffd?..接收到的 frame = " + subFrameNumber
                            + " 保存的sendframe = " + getSendFrameNumber());
                }
            }else if(frameType == 'D'){
                // The first 'D' frame after a reset fixes the sequence: with number 0x0030, the
                // next expected number becomes 0x0031.
                if(isFirstFrame()){
                    setRecvFrameNum = 2;
                    newRecvFrameNumber = (short) (subFrameNumber + 1);
                    bAccept = true;
                }else {
                    // Later 'D' frames must equal the expected number exactly. One less means the
                    // peer repeated the previous frame, and any other number leaves both flags
                    // false.
                    if ((short) (subFrameNumber -  getRecvFrameNumber()) == 0) //接收是按顺序接收
                    {
                        bAccept = true;
                        setRecvFrameNum = 2;
                        newRecvFrameNumber = (short) (subFrameNumber + 1);
                    } else if ((short) (getRecvFrameNumber() - subFrameNumber) == 1) {
                        //接收到上一包的重发
                        LogUtil2.error(FRAME_UTIL_TAG, "接收DATA重发\ufffd?..接收到的 frame = " + subFrameNumber
                                + " 保存的recvframe = " + getRecvFrameNumber());
                        bResendMsg = true;
                    } else {
                        LogUtil2.error(FRAME_UTIL_TAG, "接收DATA帧错\ufffd?..接收到的 frame = " + subFrameNumber
                                + " 保存的recvframe = " + getRecvFrameNumber());
                    }
                }
            }else if(frameType == 'P'){
                // 'P' is accepted at any number and moves the send counter on by one.
                bAccept = true;
                setRecvFrameNum = 1;
                newSendFrameNumber = (short) (getSendFrameNumber() + 1);
            }else{
                // C, S, M and N frames are accepted without a number check and change neither
                // counter.
                bAccept = true;
                LogUtil2.error(FRAME_UTIL_TAG, "接收其他类型不判\ufffd?..接收frame = " + subFrameNumber
                        + " 保存recvframe = " + getRecvFrameNumber() + " 保存sendframe = " + getSendFrameNumber());
            }

            // Stored through setLength, matching how packFrames writes the number.
            frame.setLength(subFrameNumber);

            // The (short) cast makes a high byte of 0x80 or more give a negative length, which
            // then fails the checks below.
            length = (short) (receivedData.get(pos++) << 8);
            length |= receivedData.get(pos++) & 0xFF;
            LogUtil2.debug(FRAME_UTIL_TAG, "length" + length);
            //ACK包不包含长度
            if((frameType == 'A') || (frameType == 'C') || (frameType == 'S') || (frameType == 'N')){
                if(length != 0){
                    if(frameType == 'M'){
                        return ERR_IGNORED;
                    }else{
                        return ERR_LENGTH;
                    }
                }
            }else{
                // The same exact-size rule as in version 0, so the trailer is always the last byte
                // of the list.
                if(length != receivedData.size() - HEADER_OVERHEAD){
                    LogUtil2.debug(FRAME_UTIL_TAG, "PACKLIST SIZE=" + receivedData.size() + "Length=" + length);
                    if(frameType == 'M'){
                        return ERR_IGNORED;
                    }else {
                        return ERR_LENGTH;
                    }
                }
            }
            frame.setSequence((short) length);

            commFrameData = new ArrayList<Byte>();
            // No LRC is summed here, because ETB and ETX frames are checked against different sums
            // below.
            while(pos < length + 6){ //长度需要+6
                commFrameData.add(receivedData.get(pos));
                pos++;
            }

            frame.setPayload(commFrameData); //接收到的数据内容

            byte lrcCurrent = receivedData.get(pos++); //先保存当前传输中返回的LRC
            frame.setChecksum(lrcCurrent);  //接收到的校验和异或位

            // Either trailer is accepted; which one it is decides between the piece check and the
            // whole-message check.
            if (ETB != receivedData.get(pos) && ETX != receivedData.get(pos)) {
                if (frameType == 'M') {
                    return ERR_IGNORED;
                } else {
                    return ERR_ETX;
                }
            }

            frame.setTrailer(receivedData.get(pos)); //接收到的帧尾

            LogUtil2.debug("LRC", "^^^^^^^recv data^^^^^^");
            // 检查帧LRC
            if (ETB == receivedData.get(pos)) { //ETB
				// An ETB piece is checked against its own LRC, just as packFrames computed it per
				// piece.
				LogUtil2.debug(FRAME_UTIL_TAG, "Recv Frame ETB");
                byte calcLRC = 0;

                List<Byte> actualData = null;

                actualData = frame.getPayload();

                // XOR of the type, both number bytes, both length bytes and every payload byte.
                calcLRC ^= frame.getType();
                calcLRC ^= (byte)((frame.getLength() >> 8) & 0xFF);
                calcLRC ^= (byte)(frame.getLength() & 0xFF);
                calcLRC ^= (byte)((frame.getSequence() >> 8)& 0xFF);
                calcLRC ^= (byte)(frame.getSequence() & 0xFF);
                for (int i = 0; i < actualData.size(); i++) {
                    calcLRC ^= actualData.get(i);
                }

                if (calcLRC != frame.getChecksum()) { //只验证本子帧的LRC
                    LogUtil2.error("LRC", "ETB LRC WRONG " + frame.getType() + " LRC="+calcLRC+":"+ frame.getChecksum());
                    return ERR_LRC;
                }

                LogUtil2.debug("LRC", "ETB LRC OK" + frame.getType() + " LRC="+calcLRC);

                // Marks commFrame as holding only part of a message.
                commFrame.setReady(false); //数据未接收完成
                if(bAccept){
                    LogUtil2.error("LRC", "ETB Add queue");
                    // Queued pieces are joined when the ETX frame arrives.
                    frameQueue.offer(frame);
                    commFrame.setCode(frame.getType());
                    commFrame.setData(frame.getPayload());
                    commFrame.setLength(frame.getLength());

                    LogUtil2.error(FRAME_UTIL_TAG, "ETB 正确");

                    // Counters move on per piece, so for pieces 0x0020 and 0x0021 the expected
                    // receive number goes to 0x0021 and then 0x0022 before the ETX piece 0x0022
                    // arrives.
                    if ((setRecvFrameNum & 1) == 1) {
                        setSendFrameNumber(newSendFrameNumber);
                        LogUtil2.error(FRAME_UTIL_TAG, "发\ufffd?帧号更新 = " + sendFrameNumber);
                    }

                    if ((setRecvFrameNum & 2) == 2) {
                        setRecvFrameNumber(newRecvFrameNumber);
                        LogUtil2.error(FRAME_UTIL_TAG, "接收帧号更新 = " + recvFrameNumber);
                    }

                    // The first accepted 'D' piece ends the any-number window opened by
                    // resetFrameState.
                    if('D' == frameType && isFirstFrame()){
                        firstFrame = false;
                        firstFrameNumber = (short) subFrameNumber;
                        LogUtil2.error(FRAME_UTIL_TAG, "重置首帧  = " + firstFrameNumber);
                    }

                    // commFrame now holds just this piece's data and number.
                    return RESULT_PARTIAL;
                }else if(bResendMsg){
                    //重发的帧，只需再次应答
                    return 11;
                }else{
                    // A piece with a good checksum but an unexpected number is neither queued nor
                    // applied.
                    LogUtil2.error(FRAME_UTIL_TAG, "FrameNumber is Wrong");
                    return ERR_FRAME_NUMBER;
                }
            }
            else { //ETX
                // An ETX frame ends a message, whether it was split or sent whole.
                LogUtil2.debug(FRAME_UTIL_TAG, "Recv Frame ETX");

                commFrame.setReady(true);  //数据接收完成
                if(bAccept) {
                    // Joins the queued pieces and this frame into one data list, then checks the
                    // whole-message LRC that packFrames put on the last piece.
                    List<Byte> commFrameDataList = new ArrayList<Byte>();

                    boolean bFirst = true;
                    LRC = 0;
                    //遍历获取缓存在队列中的旧包数据，并返回给上层
                    LogUtil2.error("LRC", "ETB num = " + frameQueue.size());
                    // The queue is read oldest first, so data is appended in arrival order.
                    for (ProtocolMessage eleFrame : frameQueue) {

                        //检验 数据帧的type和未校验帧的type一致性
                        if (null != eleFrame.getPayload()) {
                            // Queued pieces of another type are left out of both the data and the
                            // header part of the LRC.
                            if (eleFrame.getType() != frame.getType()) {
                                LogUtil2.error("LRC", "发现不同TYPE \ufffd?" + frame.getType() + " frameType = " + eleFrame.getType());
                                continue;
                            } else {
                                commFrameDataList.addAll(eleFrame.getPayload());
                            }
                        }


                        // The header part of the LRC uses the type and number of the oldest
                        // matching piece, which packFrames also used as the first frame number.
                        if (bFirst) {
                            bFirst = false;
                            LRC ^= eleFrame.getType();
                            LRC ^= (byte)((eleFrame.getLength() >> 8) & 0xFF);
                            LRC ^= (byte)(eleFrame.getLength() & 0xFF);
                        }

                    }
                    if(frame.getPayload() != null){
                        commFrameDataList.addAll(frame.getPayload());//存入数据缓存
                    }

                    // With nothing queued, the message is just this frame and its own header is
                    // used.
                    if (bFirst) {
                        LRC ^= frame.getType();
                        LRC ^= (byte)((frame.getLength() >> 8) & 0xFF);
                        LRC ^= (byte)(frame.getLength() & 0xFF);
                    }

                    //计算完整包的LRC校验和
                    LRC ^= (byte)((commFrameDataList.size() >> 8) & 0xFF);
                    // Total length then all bytes. For pieces 0x0020 (100 bytes), 0x0021 (100) and
                    // ETX 0x0022 (50), the LRC takes 'D', 0x00, 0x20, 0x00, 0xFA and then the 250
                    // bytes.
                    LRC ^= (byte)(commFrameDataList.size() & 0xFF);
                    LogUtil2.error(FRAME_UTIL_TAG, "All Frame Size" + commFrameDataList.size());
                    for (int i = 0; i < commFrameDataList.size(); i++) {
                        LRC ^= commFrameDataList.get(i);
                    }

                    LogUtil2.debug(FRAME_UTIL_TAG, "clacLRC:" + LRC + " compareLRC:" + lrcCurrent);

                    // Only on a match is the queue emptied and are the counters advanced.
                    if(LRC == lrcCurrent){
                        LogUtil2.error("LRC", "Clear Frame Queue");
                        LogUtil2.error(FRAME_UTIL_TAG, "ETX 正确");
                        // Emptied so the next message starts a new join.
                        frameQueue.clear();

                        commFrame.setCode(frame.getType());
                        commFrame.setData(commFrameDataList);

                        // Counters are written only after the whole message has passed, unlike the
                        // ETB path, which writes them per piece.
                        if ((setRecvFrameNum & 1) == 1) {
                            setSendFrameNumber(newSendFrameNumber);
                            LogUtil2.error(FRAME_UTIL_TAG, "发\ufffd?帧号更新 = " + sendFrameNumber);
                        }
                        if ((setRecvFrameNum & 2) == 2) {
                            setRecvFrameNumber(newRecvFrameNumber);
                            LogUtil2.error(FRAME_UTIL_TAG, "接收帧号更新 = " + recvFrameNumber);
                        }

                        if('D' == frameType && firstFrame){ // 首帧变了
                            firstFrame = false;
                            firstFrameNumber = (short) subFrameNumber;
                            LogUtil2.error(FRAME_UTIL_TAG, "重置首帧  = " + firstFrameNumber);
                        }

                        LogUtil2.debug("LRC", "ETX LRC OK " + frame.getType() + " LRC = " + LRC);
                        return RESULT_OK;
                    }else{
                        // On a mismatch the queue stays as it was.
                        LogUtil2.error("LRC", "ETX LRC WRONG " + frame.getType());
                        if(frameType == 'M'){
                            return ERR_IGNORED;
                        }else {
                            return ERR_LRC;
                        }
                    }
                }else{
                    // For an ETX frame with an unexpected number, only the frame's own checksum is
                    // checked and any queued pieces are not joined.
                    LogUtil2.error(FRAME_UTIL_TAG, "FrameNumber is Wrong");

                    byte calcLRC = 0;
                    List<Byte> actualData = null;

                    // The same single-frame sum as the ETB check.
                    calcLRC ^= frame.getType();
                    calcLRC ^= (byte)((frame.getLength() >> 8) & 0xFF);
                    calcLRC ^= (byte)(frame.getLength() & 0xFF);
                    calcLRC ^= (byte)((frame.getSequence() >> 8) & 0xFF);
                    calcLRC ^= (byte)(frame.getSequence() & 0xFF);

                    actualData = frame.getPayload();

                    if(null != actualData){
                        for(int i = 0; i < actualData.size(); i++){
                            calcLRC ^= (byte)actualData.get(i);
                        }
                    }
                    //帧号错误但校验和正确时，仍然交给上层
                    if(calcLRC == lrcCurrent)
                    {
                        // 11 tells the caller the frame is a repeat; otherwise this frame's data
                        // is delivered as RESULT_OK.
                        int iRet;
                        if(bResendMsg){ //重发的帧，只需再次应答
                            iRet = 11;
                        }else{
                            LogUtil2.error(FRAME_UTIL_TAG, "ETX 帧号错误，仍然SUCCESS");
                            // setRecvFrameNum stays 0 whenever bAccept is false, and firstFrame is
                            // already false for any rejected 'D', so these updates leave the state
                            // as it was.
                            if ((setRecvFrameNum & 1) == 1) {
                                setSendFrameNumber(newSendFrameNumber);
                                LogUtil2.error(FRAME_UTIL_TAG, "发\ufffd?帧号更新 = " + sendFrameNumber);
                            }
                            if ((setRecvFrameNum & 2) == 2) {
                                setRecvFrameNumber(newRecvFrameNumber);
                                LogUtil2.error(FRAME_UTIL_TAG, "接收帧号更新 = " + recvFrameNumber);
                            }

                            if('D' == frameType && firstFrame){ //首帧变了
                                firstFrame = false;
                                firstFrameNumber = (short) subFrameNumber;
                                LogUtil2.error(FRAME_UTIL_TAG, "重置首帧  = " + firstFrameNumber);
                            }
                            iRet = RESULT_OK;
                        }

                        LogUtil2.debug("LRC", " - ETX LRC OK " + frame.getType() + " LRC = " + calcLRC);

                        LogUtil2.error("LRC", "Clear Frame Queue");
                        // Any queued pieces are dropped, because this frame's data is delivered
                        // alone.
                        frameQueue.clear();

                        commFrame.setCode(frame.getType());
                        commFrame.setData(frame.getPayload());
                        commFrame.setLength(frame.getLength());

                        return iRet;
                    }else{
                        LogUtil2.error("LRC", " - ETX LRC FAIL " + frame.getType());
                        if(frameType == 'M'){
                            return ERR_IGNORED;
                        }else {
                            return ERR_LRC;
                        }
                    }

                }
            }

        }else{ //协议版本不匹配
            // Any version other than 0 or 1 is rejected before anything is read.
            return ERR_PROTOCOL;
        }


    }

	/**
	 * 打包蓝牙数据帧，不同于串口的打包数据帧，它只是打包数据帧(启停帧由连接的底层自行处理)
	 */
	public static ProtocolMessage packBluetoothFrame(ResponseFrame commFrame) {

		// Builds one frame with no splitting and no padding, numbered with the current send
		// counter, then advances that counter by 8. It returns null for a type outside D, S, C, A,
		// N and P.
		byte commFrameLRC = 0;
	    short remainderLen = 0;
	    int currIndex = 0;
	    byte commFrameType = 0;
	    
	    commFrameLRC = (byte) 0;
	    remainderLen = 0;
	    currIndex = 0;
	    commFrameType = commFrame.getCode();
		
		LogUtil2.debug("FRAMEUTIL", "PackBluetoothFrame--commFrameType=" + commFrameType);
	    
	    // Only D and P take their length from the data; the other types count as length 0 in the
	    // checksum.
	    if(commFrameType == 'D') {// 打包数据帧
	    	if(commFrame.getData() != null)
	    		remainderLen = (short) commFrame.getData().size();
	        LogUtil2.debug("FRAMEUTIL", "PackFrame DATA Length=" + remainderLen);
	    } else if (commFrameType == 'S') { // 打包关闭设备帧
	    	remainderLen = 0;
	    	LogUtil2.debug("FRAMEUTIL", "PackFrame ShutDown");
	    } else if (commFrameType == 'C') { // 打包取消操作帧
	    	remainderLen = 0;
	    	LogUtil2.debug("FRAMEUTIL", "PackFrame Cancel");
	    } else if (commFrameType == 'A') { 
	    	remainderLen = 0;
	    	LogUtil2.debug("FRAMEUTIL", "PackFrame Command"); 
	    } else if (commFrameType == 'N') { 
	    	remainderLen = 0;
	    	LogUtil2.debug("FRAMEUTIL", "PackFrame NAK"); 
	    } else if (commFrameType == 'P'){
	    	if(commFrame.getData() != null)
	    		remainderLen = (short) commFrame.getData().size();
	        LogUtil2.debug("FRAMEUTIL", "PackFrame Paramater Lenght=" + remainderLen);
	    } else { 
	    	return null;
	    }
	    
	    // 组成数据帧
	    commFrameLRC ^= commFrameType;
		// The checksum uses the counter's value before it is advanced below, the same value that
		// goes into the frame.
		commFrameLRC ^= (byte)((getSendFrameNumber() >> 8) & 0xFF);
		commFrameLRC ^= (byte)(getSendFrameNumber() & 0xFF);
		commFrameLRC ^= (byte)((remainderLen >> 8) & 0xFF);
		commFrameLRC ^= (byte)(remainderLen & 0xFF);
		if(commFrame.getData() != null){
			for(int index = 0; index < remainderLen; index++){
				commFrameLRC ^= commFrame.getData().get(index);
			}
		}
		ProtocolMessage frame = new ProtocolMessage();
		frame.setHeader(STX);
		frame.setType(commFrameType);
		// The frame carries the pre-increment counter, so successive calls number frames 8 apart.
		frame.setLength(getSendFrameNumber());
		// The length field is the data size whenever data is present.
		if(commFrame.getData() != null)
			frame.setSequence((short)commFrame.getData().size());
		else
			frame.setSequence((short)0);
		frame.setPayload(commFrame.getData());
		frame.setChecksum(commFrameLRC);
		frame.setTrailer(ETX);
		// Null extra, unlike the padding that packFrames attaches.
		frame.setExtra(null);
		int sendFrameNumber_this = getSendFrameNumber();
		LogUtil2.debug("FRAMEUTIL","sendFrameNumber_this=" + (sendFrameNumber_this & 0xFFFF));
		// Wraps at 16 bits: from 0xFFFC the next number is (short)0x10004, which gives 4.
		sendFrameNumber_this += 8;
		LogUtil2.debug("FRAMEUTIL","sendFrameNumber_next=" + (sendFrameNumber_this & 0xFFFF));
		if(sendFrameNumber_this == 0)
			setSendFrameNumber((short)0);
		else
			setSendFrameNumber((short)sendFrameNumber_this);//自动加8
	    return frame;
	}
    
	/**
	 * 以一定的时间等待，将蓝牙收到的数据读进缓冲区里
	 * 
	 * @param input
	 *            BT InputStream
	 * @param buf
	 *            the buffer to receive data
	 * @param limitedLength
	 *            the maximum length to read
	 * @param timeout
	 *            timeout in milliseconds
	 * @return <p>the total length received, the frame data is stored in the parameter buf</p>
	 */
	public static int readBluetoothMsg(InputStream input, byte[] buf, int limitedLength, int timeout) {
		// Reads one frame into buf with STX at offset 0 and returns the number of bytes taken. It
		// returns 0 for a first read shorter than six bytes, for an out-of-range length, or when
		// nothing arrives before the timeout. It polls available() every 10 ms.
		int frameLength = 0;
		int bufferLength = 0;
		long startTime = System.currentTimeMillis();

		int headerLen = 0;//包头长度，返回数据
		// Sized to the caller's limit, so a whole frame can land in the first read.
		byte[] framHeadBuf = new byte[limitedLength];//用来存储读取下来的包头
		boolean mHasMoreFrame = false;//是否有更多帧
		boolean isFirstRequest = false;
		LogUtil2.info("FRAMEUTIL","bluetoothReadMsg read...");
		try {
			// begin to read data from bluetooth.
			while ((System.currentTimeMillis() - startTime < timeout) && bufferLength < limitedLength) {
				
				// Nothing is read until available() reports bytes, so read does not block while
				// the timeout is pending.
				int recv_length = input.available();
				if (recv_length != 0) {
					/**
					 * 第一次读取的包头会跟来的数据一起读过来，所以直接读取头，读出header内容，判断一包数据完整性
					 */
					if (!isFirstRequest) {
						// The first read must bring at least the six header bytes, because the
						// length is taken from them straight away.
						headerLen = input.read(framHeadBuf);
						/*帧头第4、5字节为帧长度*/
						if(headerLen < 6){
							LogUtil2.info("FRAMEUTIL","head length is less than 6");
							return 0;
						}
						
						// Length bytes at offsets 4 and 5. A high byte of 0x80 or more gives a
						// negative short, which is rejected below.
						frameLength = (short) ((framHeadBuf[4] << 8) | (framHeadBuf[5] & 0xFF));
						LogUtil2.info("FRAMEUTIL","framHeadBuf--recv len=" + headerLen+ ",frameLength=" + frameLength);
						// Rejected lengths return 0, and receiveFrame then keeps polling until its
						// own timeout.
						if (frameLength < 0 || frameLength + 8 > buf.length) {
							LogUtil2.info("FRAMEUTIL","frame length out of range");
							return 0;
						}
						// The six header bytes go to the front of buf whatever else was read.
						System.arraycopy(framHeadBuf, 0, buf, 0, 6);
						// Here limitedLength becomes the count of bytes after the six-byte
						// header: the data, the LRC and ETX, so a 300-byte frame expects 302 more.
						limitedLength = frameLength + 2;	//剩余长度：数据区+LRC+ETX
						
						// Exactly six bytes leaves mHasMoreFrame false, so later bytes go in at
						// offset 6.
						if (headerLen > 6) {
							// When one read holds the whole frame, only frameLength + 8 bytes are
							// copied, but the full read count is returned.
							if (headerLen >= frameLength + 8) {
								LogUtil2.info("FRAMEUTIL","all frame in one read");
								System.arraycopy(framHeadBuf, 0, buf, 0, frameLength + 8);
								return headerLen;
							}
							LogUtil2.info("FRAMEUTIL","the readed data len less than frameLength+8,continue read...");
							mHasMoreFrame = true;
							// Body bytes already in the first read are not read again.
							limitedLength -= headerLen - 6;
							System.arraycopy(framHeadBuf, 0, buf, 0, headerLen);
						}
					}
				} else {
					// Waits 10 ms before checking available() again.
					Thread.sleep(10);
				}
				
				/**
				 * 非第一次读取，直接读剩余的数据。
				 */
				if(!isFirstRequest && recv_length != 0){
					// Set once, so the header branch runs only on the first read that brings
					// bytes.
					isFirstRequest = true;
					recv_length = input.available();
				}
				
				// read
				
				if (recv_length != 0) {
					
					// Checks recv_length range.
					
					int copyOffset = mHasMoreFrame ? bufferLength + headerLen : bufferLength + 6;
					// Later bytes go after everything already copied: after headerLen bytes if the
					// first read ran past the header, otherwise after the six header bytes.
					int spaceLeft = buf.length - copyOffset;
					if (spaceLeft <= 0) {
						break;
					}
					
					byte[] rawData;
					// Reads no more than the bytes still owed, so bytes of a following frame stay
					// in the stream.
					if (recv_length < 0 || (bufferLength + recv_length) > limitedLength) {
						rawData = new byte[limitedLength - bufferLength];
					} else {
						rawData = new byte[recv_length];
					}
					// Also capped to the room left in buf.
					if (rawData.length > spaceLeft) {
						rawData = new byte[spaceLeft];
					}
					
					// With a 300-byte frame and a first read of 100 bytes, 208 bytes are still
					// owed, and the total returned is 208 + 100 = 308.
					int nBytesReceived = input.read(rawData);
					LogUtil2.info("FRAMEUTIL","input.read() success,len=" + nBytesReceived);
					
					// A read of zero bytes just starts the next loop pass.
					if (nBytesReceived == 0) {
						continue;
					}
					
					// Copies to our buffer.
					if (mHasMoreFrame) {
						//header已经在上面读取，需要偏移headerLen拷贝
						
						System.arraycopy(rawData, 0, buf, bufferLength + headerLen, nBytesReceived);
					} else {
						System.arraycopy(rawData, 0, buf, bufferLength + 6,  nBytesReceived);
					}
					// The loop stops once bufferLength reaches the bytes owed or the time runs
					// out, so a timeout can return a partial frame.
					bufferLength += nBytesReceived;
					
				} else {
					Thread.sleep(10);
				}
			}
		} catch (IOException e) {
			// Setting headerLen to 0 makes the return value exactly -1.
			e.printStackTrace();
			bufferLength = -1;
			headerLen = 0;
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			bufferLength = -1;
			headerLen = 0;
		}
		
		LogUtil2.info("FRAMEUTIL","receive length:" + bufferLength + headerLen);
		// The return value counts the first read plus every later read, or is -1 when reading
		// fails or is interrupted.
		return bufferLength + headerLen;
	}

    /**
     * 接收帧
     *
     * @param inputStream 蓝牙输入流
     * @param timeout timeout in milliseconds
     * @throws TimeoutException
     */
    public static ResponseFrame receiveFrame(InputStream inputStream, long timeout) throws TransferException, TimeoutException, IOException {// 接收一帧

        // Parses a single non-split frame byte by byte with a state machine and returns its type,
        // data and number. A bad field throws TransferException with a matching error code. No
        // counters or queue are touched, and an ETB trailer fails the ETX check.
        List<Byte> array = new ArrayList<Byte>(); //数据区

		short mFrameLength = 0;
        // The state, LRC and data list live outside the read loop, so a frame cut short by one
        // read continues on the next pass.
        FrameState frameState = FrameState.STX;

        ProtocolMessage frame = new ProtocolMessage();

        int idx = 0;
        byte lrcCalc = 0;
        short subFrameNumber = 0;

        // The time limit covers the whole call, but each read is given the full timeout, so the
        // call can run past it.
        long current = System.currentTimeMillis();
        while (true) {
            if (System.currentTimeMillis() - current > timeout) {
                LogUtil2.debug(FRAME_UTIL_TAG, "Timeout");
                throw new TimeoutException("Unpack frame timeout");
            }

			// Room for the largest 16-bit length plus the eight overhead bytes.
			byte[] bytes = new byte[65535 + HEADER_OVERHEAD];  //最大接受长度

			// A return of 0 skips parsing, and the outer loop reads again until the time limit.
			int headLength = readBluetoothMsg(inputStream, bytes, bytes.length, (int)timeout);
			// Only -1 comes back from a failed or interrupted read; the thread's interrupt flag
			// tells which case it was.
			if (headLength < 0) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedIOException("Receive frame interrupted");
				}
				throw new IOException("Bluetooth read failed");
			}

            // Each read fills bytes from offset 0, so parsing starts at its front.
            idx = 0;
            LogUtil2.debug(FRAME_UTIL_TAG, "receive data");

            // Parses up to the count that readBluetoothMsg returned; bytes after ETX are dropped
            // when the frame is returned.
            while(headLength > 0) {
                switch (frameState) {
                    case STX:
                        LogUtil2.debug(FRAME_UTIL_TAG, "STX");
                        // STX is checked but not added into the LRC, matching the packers.
                        if (bytes[idx] == STX) {
                            frame.setHeader(bytes[idx]);
                            frameState = FrameState.FRAMETYPE;
                        } else {
                            TransferException e = new TransferException("STX is wrong!");
                            e.setErrorCode(ERR_STX);
                            throw e;
                        }
                        break;
                    case FRAMETYPE:
                        LogUtil2.debug(FRAME_UTIL_TAG, "FRAMETYPE");
                        // Same seven type letters as unpackFrame.
                        if (bytes[idx] != 'P' && bytes[idx] != 'S' && bytes[idx] != 'A' && bytes[idx] != 'N'
                                && bytes[idx] != 'M' && bytes[idx] != 'D' && bytes[idx] != 'C') {
                            TransferException e = new TransferException("FrameType is wrong!");
                            e.setErrorCode(ERR_TYPE);
                            throw e;
                        } else {
                            LogUtil2.debug(FRAME_UTIL_TAG, "FRAMETYPE=" + bytes[idx]);
                            lrcCalc ^= bytes[idx];

                            frame.setType(bytes[idx]);
                            frameState = FrameState.FRAMENUMBER_HI;
                        }
                        break;
                    case FRAMENUMBER_HI:
                        LogUtil2.debug(FRAME_UTIL_TAG, "FRAMENUMBER_HI");
                        lrcCalc ^= bytes[idx];
                        // The (short) cast keeps the low 16 bits of the sign-extended byte, and
                        // the low byte is ORed in on the next step.
                        subFrameNumber = (short) (bytes[idx] << 8);
                        frameState = FrameState.FRAMENUMBER_LO;
                        break;
                    case FRAMENUMBER_LO:
                        LogUtil2.debug(FRAME_UTIL_TAG, "FRAMENUMBER_LO");
                        subFrameNumber |= bytes[idx] & 0xff;

                        // The frame number is 16 bits unsigned, 0..0xFFFF like the send counter;
                        // one with its top bit set reads as a negative short, hence & 0xffff.
                        LogUtil2.debug(FRAME_UTIL_TAG, "RcvFrameNumber=" + (subFrameNumber & 0xffff));
                        lrcCalc ^= bytes[idx];
                        frame.setLength(subFrameNumber & 0xffff);
                        frameState = FrameState.FRAMELENGTH_HI;
                        break;
                    case FRAMELENGTH_HI:
                        LogUtil2.debug(FRAME_UTIL_TAG, "FRAMELENGTH_HI");
                        lrcCalc ^= bytes[idx];
                        // A high byte of 0x80 or more gives a negative length, which is rejected
                        // on the next byte.
                        mFrameLength = (short)(bytes[idx] << 8);
                        frameState = FrameState.FRAMELENGTH_LO;
                        break;
                    case FRAMELENGTH_LO:
                        LogUtil2.debug(FRAME_UTIL_TAG, "FRAMELENGTH_LO");
                        mFrameLength |= bytes[idx] & 0xff;
                        // This path takes at most 2048 data bytes.
                        if (mFrameLength < 0 || mFrameLength > 2048) {
                            TransferException e = new TransferException("FrameLength is wrong!");
                            e.setErrorCode(ERR_LENGTH);
                            throw e;
                        } else {
                            LogUtil2.debug(FRAME_UTIL_TAG, "frameLength=" + mFrameLength);
                            lrcCalc ^= bytes[idx];
                            frame.setSequence(mFrameLength);
                            frameState = FrameState.FRAMEDATA;
                        }
                        break;
                    case FRAMEDATA: {
                        // Each data byte is added into the LRC as it is stored.
                        if (array.size() < mFrameLength) {
                            lrcCalc ^= bytes[idx];
                            array.add(bytes[idx]);
                        }
                        // Becomes true on the byte that completes the data, so the next byte is
                        // the LRC.
                        if (array.size() == mFrameLength) {
                            LogUtil2.debug(FRAME_UTIL_TAG, "FRAMEDATA");
                            frame.setPayload(array);
                            frameState = FrameState.FRAMELRC;
                        }
                    }
                    break;

                    case FRAMELRC:
                        LogUtil2.debug(FRAME_UTIL_TAG, "FRAMELRC");
                        // The running LRC covers type, number, length and data, so it must equal
                        // this byte.
                        byte lrc = bytes[idx];

                        LogUtil2.error(FRAME_UTIL_TAG, "offset:" + idx);
                        if (lrcCalc != lrc) {
                            TransferException e = new TransferException("FrameLRC is wrong! " + "calcLRC:" + lrcCalc + " compareLRC:" + lrc);
                            e.setErrorCode(ERR_LRC);
                            throw e;
                        } else {
                            frame.setChecksum(lrc);
                            frameState = FrameState.FRAMEETX;
                        }
                        break;

                    case FRAMEETX:
                        LogUtil2.debug(FRAME_UTIL_TAG, "FRAMEETX");
                        // Only ETX ends a frame here.
                        if (bytes[idx] != ETX) {
                            TransferException e = new TransferException("ETX is wrong!");
                            e.setErrorCode(ERR_ETX);
                            throw e;
                        } else {
                            frame.setTrailer(bytes[idx]);

                            // The frame number travels on in the result's length field, as
                            // unpackFrame does.
                            ResponseFrame retFrame = new ResponseFrame(frame.getType(), frame.getPayload());
                            retFrame.setLength(frame.getLength());
                            return retFrame;
                        }
                }

                //长度为零时没有数据区，当前字节直接作为LRC处理
                if (frameState == FrameState.FRAMELRC && mFrameLength == 0) {
                    continue;
                }
                // Moves on to the next byte; the zero-length case above skips this so the same
                // byte is read again as the LRC.
                idx++;
                headLength--;
            }
        }
    }

    public static BitSet toBitSet(List<Byte> frames) {
	// Builds 11 bits per byte, so byte k takes bit indexes 11k to 11k+10; an empty list gives an
	// empty BitSet.
	BitSet bitSet = new BitSet();

	Byte frame = new Byte((byte) 0);
	int parity = 0;

	byte mask = 0x01;

	int no = 0;

	int bitNo = 0;
	int frameNo = 0;

	for (frameNo = 0; frameNo < frames.size(); frameNo++)  {
			frame = frames.get(frameNo);

			/* 起始位 */
			bitSet.set(no, false);

			/* 字节 0x00-0xFF */
			for (bitNo = 0; bitNo < 8; bitNo++) {

				no++;

				// Data bits go lowest first. 0x03 gives 1,1,0,0,0,0,0,0 at offsets 1 to 8.
				if ((frame & (mask << bitNo)) != 0) {
					bitSet.set(no, true);
					++parity;
				} else {
					bitSet.set(no, false);
				}
			}

			/* 校验位(垂直校验)*/

			no++;

			// Even parity: the bit is 1 when the count of one bits is odd, so 0x03 with two ones
			// gets 0 and the full character reads 0 11000000 0 1.
			if (parity % 2 == 0) {
				bitSet.set(no, false);
			} else {
				bitSet.set(no, true);
			}

			parity = 0;

			/* 停止位 */
			no++;

			// The stop bit is set, and no then points at the next byte's start bit.
			bitSet.set(no++, true);
		}

		return bitSet;
	}

	public static int bitsToFrames(int[] bits, int size, List<Byte> frames) {
		// Decodes groups of 11 ints, each 0 or 1, into bytes appended to frames. Bytes decoded
		// before an error stay in the list. It returns 0 on success or a bit error code.
		byte frame = 0;
		int parity = 0;

		int totalBitSize = 0;
		int frameNo = 0;
		int bits_check[] = new int[11];

		//去掉末尾不足一帧的位
		totalBitSize = size - size % BIT_FRAME_BITS;

		// Trailing bits short of a full character are dropped: a size of 25 leaves 22 bits, two
		// bytes. Any size under 11 gives ERR_BIT_SIZE.
		if (totalBitSize <= 0 || totalBitSize % BIT_FRAME_BITS != 0) {
			return ERR_BIT_SIZE;
		}

		int error = 0;

		// frameNo is a bit offset that steps by 11 per decoded byte.
		while (frameNo < totalBitSize) {
			// Copies one character at a time so each can be checked on its own.
			System.arraycopy(bits, frameNo, bits_check, 0, BIT_FRAME_BITS);
			for (int i = 0; i < bits_check.length; i++) {
				if (i == 0) {
					// A start bit other than 0 ends decoding.
					if (bits_check[i] != 0) {
						error = ERR_BIT_START;
						break;
					}
				} else if (i == BIT_FRAME_BITS - 2) {
					// By offset 9 all eight data bits have been counted, so the parity bit must be
					// 1 exactly when that count is odd.
					if ((parity % 2 == 0 && bits_check[i] != 0) || (parity % 2 == 1 && bits_check[i] != 1)) {
						error = ERR_BIT_PARITY;
						break;
					}
				} else if (i == BIT_FRAME_BITS - 1) {
					if (bits_check[i] != 1) {
						error = ERR_BIT_STOP;
						break;
					}
				} else {
					// Only a value of exactly 1 sets a bit; any other value counts as 0.
					if (bits_check[i] == 1) {
						parity++;
						/* 小端存储，低位字节在低位，高位字节在高位 */
						frame |= 0x01 << (i - 1);
					}
				}
			}

			if (error != 0) break;

			// The byte is kept only once all eleven bits have passed.
			frames.add(frame);
			frame = 0;
			parity = 0;
			frameNo += BIT_FRAME_BITS;
		}

		if (error != 0) LogUtil2.error(FRAME_UTIL_TAG, "BIT2FRAME FAILED:" + error + " " + frameNo);
		// An error found at a bit offset below 50, that is in the first five characters, comes
		// back as ERR_IGNORED rather than the specific code.
		if (error != 0 && frameNo < 50) {
			error = ERR_IGNORED;
		}

		return error;
	}

	public static int binaryStringToBytes(String binaryString, List<Byte> buffer) {
		// The same decoding as bitsToFrames for a text of '0' and '1'. A bad character fails
		// before any byte is added, while a format error returns its code at once and leaves the
		// bytes already decoded in buffer.
		BitSet bitSet = new BitSet();

		byte frame = 0;
		int parity = 0;

		int frameNo = 0;

		//如果整个串的位长度不是BIT_FRAME_BITS的整数倍，去掉后面的位
		if (binaryString.length() % BIT_FRAME_BITS != 0) {
			// Drops trailing characters short of a full character, so 25 characters become 22.
			binaryString = binaryString.substring(0, binaryString.length() - binaryString.length() % BIT_FRAME_BITS);
		}

		if (binaryString.length() == 0 || binaryString.length() % BIT_FRAME_BITS != 0) {
			return ERR_BIT_SIZE;
		}

		//校验并设置正确的1和0，有些端口发过来的不一定正确
		for (int j = 0; j < binaryString.length(); j++) {
			// Every character is checked before decoding starts, so any other character returns
			// ERR_BIT_CHAR with buffer unchanged.
			if (binaryString.charAt(j) == '1') {
				bitSet.set(j, true);
			} else if (binaryString.charAt(j) == '0') {
				bitSet.set(j, false);
			} else {
				return ERR_BIT_CHAR;
			}
		}

		/* 检查格式是否正确：起始位、校验位、停止位*/
		while (frameNo < binaryString.length()) {
			/* 起始位等于1时，格式错误 */
			BitSet tmpBS = bitSet.get(frameNo, frameNo + BIT_FRAME_BITS);

			for (int j = 0; j < BIT_FRAME_BITS; j++) {
				if (j == 0) {
					// tmpBS is re-indexed from 0, so offset 0 is this character's start bit.
					if (tmpBS.get(j)) {
						return ERR_BIT_START;
					}
				} else if (j == BIT_FRAME_BITS - 2) {
					// Same even-parity rule as bitsToFrames: the bit at offset 9 must be 1 when an
					// odd number of data bits are set.
					if ((parity % 2 == 0 && tmpBS.get(j)) || (parity % 2 == 1 && !tmpBS.get(j))) {
						return ERR_BIT_PARITY;
					}
				} else if (j == BIT_FRAME_BITS - 1) {
					if (!tmpBS.get(j)) {
						return ERR_BIT_STOP;
					}
				} else {
					if (tmpBS.get(j)) {
						parity++;
						frame |= 0x01 << (j - 1);
					}
				}
			}

			// Appended only after all eleven bits of the character have passed.
			buffer.add(frame);

			frame = 0;
			parity = 0;
			tmpBS.clear();

			frameNo += BIT_FRAME_BITS;
		}

		// Unlike bitsToFrames, no error is turned into ERR_IGNORED here.
		return RESULT_OK;
	}

  /**
   * receiveFrame steps through these states in this order, one per frame field.
   */
  private static enum FrameState {
      STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
  }
}
