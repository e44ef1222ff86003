/*
 * Builds and parses the packets of a serial-style link: STX, a type letter, a 16-bit number, a
 * 16-bit big-endian payload length, the payload, an XOR checksum (LRC) and an ETX or ETB trailer.
 * It can also spread bytes into 11-bit groups with start, parity and stop bits, and turn them
 * back. All state is static and shared by every caller: protocol 0 sends one packet per message
 * with a fixed address, while protocol 1 numbers packets, splits payloads into initParam-sized ETB
 * packets ending in ETX, and tracks send and receive numbers. initialize should run before
 * packing, since it sets the chunk size, counters and fill bytes. In protocol 1, unpackFrame
 * gathers ETB packets in frameQueue until an ETX packet completes the message; receiveFrame reads
 * whole packets from a stream through readBluetoothMsg and checks them byte by byte.
 */
package com.landicorp.bluetooth.comm.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Frame utilities
 */
public class FrameUtil {

    public static final String TAG = "FRAMEUTIL";

    /**
     * Eight bytes surround each payload (STX, type, two number bytes, two length bytes, LRC,
     * trailer), which is why unpackFrame compares the length field with size - 8. In code, this
     * constant is only used as the step packFrames adds to the send frame number before a
     * protocol-1 message.
     */
    public static final short FRAME_OVERHEAD = 8;

    /**
     * No error
     */
    public static final int RESULT_OK = 0;
    /**
     * Negative results of unpackFrame, one per header check, tested in the order STX, length,
     * type, LRC, trailer. ERR_IGNORED has the value -11, the same as ERR_BIT_SKIP, so the two
     * cannot be told apart by value alone.
     */
    public static final int ERR_STX = -1;
    public static final int ERR_LENGTH = -2;
    public static final int ERR_TYPE = -3;
    public static final int ERR_LRC = -4;
    public static final int ERR_ETX = -5;
    public static final int ERR_IGNORED = -11;

    /**
     * Returned by protocol 1 when an ETB packet's number is neither the expected one nor a repeat.
     */
    public static final int ERR_FRAME_NUMBER = -12;
    /**
     * Returned by unpackFrame when protocol is neither 0 nor 1, so nothing was parsed.
     */
    public static final int ERR_MODE = -13;
    public static final int ERR_BAD_STATE = -14;

    /**
     * Also used as a bit flag inside unpackFrame, meaning the send number should advance once the
     * packet passes its LRC. A good ETB fragment returns RESULT_OK + 1, which equals this value.
     */
    public static final int RESULT_QUEUED = 1;

    /**
     * RESULT_DUPLICATE is 11 and is only ever returned whole. RESULT_RESERVED is 12 (binary 1100)
     * and, like RESULT_QUEUED (binary 0001), is OR-ed into the result as a flag, meaning the
     * receive number should advance. Because their bits don't overlap, each mask test sees only
     * its own flag.
     */
    public static final int RESULT_DUPLICATE = RESULT_QUEUED + 10;
    public static final int RESULT_RESERVED = RESULT_QUEUED + 11;

    /**
     * bit data length error
     */
    public static final int ERR_BIT_LENGTH = -6;
    /**
     * Decoding failed
     */
    public static final int ERR_BIT_CHAR = -7;
    /**
     * start bit error
     */
    public static final int ERR_BIT_START = -8;
    /**
     * parity verify failure
     */
    public static final int ERR_BIT_PARITY = -9;
    /**
     * stop bit error
     */
    public static final int ERR_BIT_STOP = -10;
    /**
     * skip this frame
     */
    public static final int ERR_BIT_SKIP = -11;

    /**
     * Largest payload slice per packet when packFrames splits a protocol-1 message; it must be
     * positive for a non-empty payload.
     */
    private static int initParam = 0;
    /**
     * Both counters are kept as unsigned 16-bit values, 0 to 65535, by the & 0xffff in their
     * setters.
     */
    private static int sendFrameNumber = 0;
    private static int recvFrameNumber = 0;
    /**
     * Selects the packet format: 0 and 1 are handled; any other value makes packFrames return null
     * and unpackFrame return ERR_MODE.
     */
    private static byte protocol = 0;


    private static final byte STX = (byte) 0x02;
    private static final byte ETX = (byte) 0x03;
    /**
     * Marks a protocol-1 packet that is followed by more packets of the same message; the last
     * packet carries ETX.
     */
    private static final byte ETB = (byte) 0x17;
    /**
     * Ten 0x05 bytes after initialize, empty before it; packFrames hands this same list to every
     * packet it builds.
     */
    private static final List<Byte> fillBytes = new ArrayList<Byte>();

    /**
     * Protocol-1 ETB fragments accepted by unpackFrame, in arrival order, kept until an ETX packet
     * with a good message LRC (or a good single-packet LRC) clears them. packFrames in protocol 0
     * also clears them for any type other than A and N.
     */
    private static Queue<CommPacket> frameQueue = new LinkedList<CommPacket>();

    /**
     * While true, unpackFrame accepts a D packet with any number; the first accepted D packet
     * clears it, and after that D numbers must match recvFrameNumber.
     */
    private static boolean firstFrame = true;

    /**
     * Frame number of the first accepted D packet, set back to 0 by reset.
     */
    private static int firstFrameNum = 0;

    /**
     * The short frame numbers are stored unsigned, so passing (short) -1 gives 65535. fillBytes is
     * cleared before refilling, so repeated calls still leave exactly ten bytes.
     */
    public static void initialize(int initParam, short sendFrameNumber, short recvFrameNumber, byte protocol) {
        FrameUtil.setInitParam(initParam);
        setSendFrameNumber(sendFrameNumber);
        setRecvFrameNumber(recvFrameNumber);
        setProtocol(protocol);
        fillBytes.clear();
        for (int i = 0; i < 10; i++) {
            fillBytes.add((byte) 0x05);
        }
    }

    public static void setProtocol(byte protocol) {
        FrameUtil.protocol = protocol;
    }

    public static byte getProtocol() {
        return protocol;
    }

    public static void setInitParam(int initParam) {
        FrameUtil.initParam = initParam;
    }

    public static int getInitParam() {
        return initParam;
    }
    public static int getSendFrameNumber() {
        return sendFrameNumber;
    }
    public static void setSendFrameNumber(short sendFrameNumber) {
        // Masking keeps the counter in 0..65535; for example (short) 0x8000, which is -32768, is
        // stored as 32768.
        FrameUtil.sendFrameNumber = sendFrameNumber & 0xffff;
    }

    public static int getRecvFrameNumber() {
        return recvFrameNumber;
    }
    /**
     * Only initialize and unpackFrame change the receive number.
     */
    private static void setRecvFrameNumber(short recvFrameNumber) {
        FrameUtil.recvFrameNumber = recvFrameNumber & 0xffff;
    }

    /**
     * Only the first-frame tracking is restored; counters, protocol and frameQueue keep their
     * values.
     */
    public static void reset() {
        firstFrame = true;
        firstFrameNum = 0;
    }

    public static boolean isFirstFrame() {
        return firstFrame;
    }

    /**
     * 拼帧
     */
    public static List<CommPacket> packFrames(CommFrame commFrame) {
        // Turns one CommFrame into the packets to send, or returns null for a type/payload
        // mismatch in protocol 0, an unknown type in protocol 1, or an unknown protocol. In
        // protocol 1 the send counter moves forward as a side effect.
        CommPacket commPacket;
        List<CommPacket> commPacketList = new ArrayList<CommPacket>();
        // Protocol 0 builds one packet at the fixed address 0x5A5A; S, C, A and N must carry no
        // payload, while D and P take its size as the length.
        if (getProtocol() == 0) {
            BluetoothLogger.warn("FrameUtil", "old protocol");
            byte commFrameType = commFrame.getCode();
            short commPacketDataLength = 0;
            byte lrc = 0x00;
            // Its two bytes are both 0x5A, so XOR-ing them into the LRC cancels out and the
            // address adds nothing to the checksum.
            int address = 0x5A5A;
            if (commFrameType == 'D') {
                if (null != commFrame.getPayload()) {
                    commPacketDataLength = (short) commFrame.getPayload().size();
                }
                BluetoothLogger.warn(TAG, "PackFrame Data Lenght=" + commPacketDataLength);
            } else if (commFrameType == 'S') {
                BluetoothLogger.warn(TAG, "PackFrame ShutDown");
                if (null != commFrame.getPayload()) {
                    BluetoothLogger.error(TAG, "Data and type not match");
                    return null;
                }
            } else if (commFrameType == 'C') {
                BluetoothLogger.warn(TAG, "PackFrame Cancel");
                if (null != commFrame.getPayload()) {
                    BluetoothLogger.error(TAG, "Data and type not match");
                    return null;
                }
            } else if (commFrameType == 'A' || commFrameType == 'N') {
                BluetoothLogger.warn(TAG, "PackFrame Command");
                if (null != commFrame.getPayload()) {
                    BluetoothLogger.error(TAG, "Data and type not match");
                    return null;
                }
            } else if (commFrameType == 'P') {
                if (null != commFrame.getPayload()) {
                    commPacketDataLength = (short) commFrame.getPayload().size();
                }
                BluetoothLogger.warn(TAG, "PackFrame Paramater Length=" + commPacketDataLength);
            }
            // Any packet other than ACK or NAK starts a new exchange, so fragments held from
            // earlier receives are dropped; packing an A or N leaves them in place.
            if (commFrameType != 'A' && commFrameType != 'N') {
                // Drop the queued ETB frames
                BluetoothLogger.error("LRC", "Clear Frame Queue");
                frameQueue.clear();
            }
            commPacket = new CommPacket();
            commPacket.setHeaderFlag(STX);
            commPacket.setCommand(commFrameType);
            // The LRC is the XOR of type, address high and low, length high and low, and every
            // payload byte; STX and the trailer are left out. Example: 'D' (0x44) with the one
            // byte 0x01 gives 0x44 ^ 0 ^ 0x00 ^ 0x01 ^ 0x01 = 0x44.
            lrc ^= commFrameType;
            commPacket.setAddress(address);
            lrc ^= ((address >> 8) & 0xff);
            lrc ^= (address & 0xff);
            commPacket.setDataLength(commPacketDataLength);
            lrc ^= ((commPacketDataLength >> 8) & 0xff);
            lrc ^= (commPacketDataLength & 0xff);
            commPacket.setBody(commFrame.getPayload());
            if (null != commFrame.getPayload()) {
                for (int i = 0; i < commFrame.getPayload().size(); i++) {
                    lrc ^= commFrame.getPayload().get(i);
                }
            }
            commPacket.setChecksum(lrc);
            commPacket.setTrailer(ETX);
            commPacket.setExtra(fillBytes);
            commPacketList.add(commPacket);
        } else if (getProtocol() == 1){
            BluetoothLogger.warn("FrameUtil","new protocol");
            byte commFrameType = commFrame.getCode();
            short commPacketDataLength = 0;
            byte lrc = 0x00;
            // The counter advances by 8 before anything else, even for types that later return
            // null, and the new value is stored back. The short cast and the setter wrap it: 65530
            // + 8 gives 2. A value such as 32768 becomes -32768 in framNumber, but its high and
            // low bytes, 0x80 and 0x00, are the same either way.
            int framNumber = (short) (getSendFrameNumber() + FRAME_OVERHEAD);
            // This local hides the static field of the same name; it keeps the first packet's
            // number for the whole-message LRC at the end.
            int firstFrameNum = framNumber;
            setSendFrameNumber((short) framNumber);
            int commPacketLength = 0;
            int remainderLen = 0;
            BluetoothLogger.error("LRC", "firstFrameNum = " + firstFrameNum);
            List<Byte> sendData = null;
            if (commFrameType == 'D') {
                if (null != commFrame.getPayload()) {
                    commPacketDataLength = (short) commFrame.getPayload().size();
                }
                BluetoothLogger.warn(TAG, "PackFrame DATA Length=" + commPacketDataLength);
            } else if (commFrameType == 'S') {
                commPacketDataLength = 0;
                BluetoothLogger.warn("LRC", "++ sendFrameNum(S) = "+getSendFrameNumber());
                BluetoothLogger.warn(TAG, "PackFrame ShutDown");
            } else if (commFrameType == 'C') {
                commPacketDataLength = 0;
                BluetoothLogger.warn("LRC", "++ sendFrameNum(C) = "+getSendFrameNumber());
                BluetoothLogger.warn(TAG, "PackFrame Cancel");
            } else if (commFrameType == 'A' || commFrameType == 'N') {
                BluetoothLogger.error("LRC", "=============ACK/NAK=============");
                commPacketDataLength = 0;
                // ACK and NAK carry the receive number rather than a send number, although the
                // send counter was already advanced above.
                framNumber = (short) getRecvFrameNumber();
                firstFrameNum = framNumber;
                BluetoothLogger.warn(TAG, "PackFrame Command");
            } else if (commFrameType == 'P') {
                if (null != commFrame.getPayload()) {
                    commPacketDataLength = (short) commFrame.getPayload().size();
                }
                BluetoothLogger.warn(TAG, "PackFrame Paramater Lenght=" + commPacketDataLength);
            } else {
                return null;
            }

            // Bytes still to place; the loop below takes them from the payload in order.
            remainderLen = commPacketDataLength;// 除头尾CHECKSUM,剩下的payload长度
            int offset = 0;
            BluetoothLogger.warn(TAG, "before pack data remainderLen:" + remainderLen);
            // do-while, so an empty payload still yields one packet with length 0 and a null body.
            // Example: 10 bytes with initParam 4 give slices of 4, 4 and 2 in packets numbered n,
            // n+1 and n+2.
            do {
                //初始化单元长度为initParam
                if (remainderLen > 0) {
                    if ((remainderLen - getInitParam()) >= 0) {//size >= initParam
                        // subList gives a view backed by the payload, not a copy, so each packet's
                        // body refers to the caller's list.
                        sendData = commFrame.getPayload().subList(offset, offset + getInitParam());
                        offset += sendData.size();
                    } else {//size < initParam
                        sendData = commFrame.getPayload().subList(offset, offset + remainderLen);
                        offset += sendData.size();
                    }
                    remainderLen -= sendData.size();
                } else {
                    sendData = null;
                }
                BluetoothLogger.warn(TAG, "remainder data length:" + remainderLen);

                commPacket = new CommPacket();
                commPacket.setHeaderFlag(STX);
                commPacket.setCommand(commFrameType);
                commPacket.setAddress(framNumber);
                framNumber += 1;
                if (null != sendData) {
                    commPacketLength = sendData.size();
                    commPacket.setDataLength((short) commPacketLength);
                } else {
                    commPacketLength = 0;
                    commPacket.setDataLength((short) commPacketLength);
                }
                commPacket.setBody(sendData);
                // Every packet starts as ETB; after the loop, the last one is switched to ETX.
                commPacket.setTrailer(ETB);
                commPacket.setExtra(fillBytes);
                //计算LRC
                lrc = 0x00;
                BluetoothLogger.warn("LRC", "======SUB LRC=====");
                lrc ^= commPacket.getCommand();
                BluetoothLogger.warn("LRC", "LRC ^ Type:"+commFrameType + " LRC ="+lrc);
                lrc ^= ((commPacket.getAddress() >> 8) & 0xff);
                BluetoothLogger.warn("LRC", "LRC ^ Num:"+(byte) ((commPacket.getAddress() >> 8) & 0xff)+ " LRC ="+lrc);
                lrc ^= (commPacket.getAddress() & 0xff);
                BluetoothLogger.warn("LRC", "LRC ^ Num:"+(byte) ((commPacket.getAddress() ) & 0xff)+ " LRC ="+lrc);
                lrc ^= ((commPacket.getDataLength() >> 8) & 0xff);
                BluetoothLogger.warn("LRC", "LRC ^ Type:"+(byte) ((commPacket.getDataLength() >> 8) & 0xff)+ " LRC ="+lrc);
                lrc ^= (commPacket.getDataLength() & 0xff);
                BluetoothLogger.warn("LRC", "LRC ^ Type:"+(byte) ((commPacket.getDataLength() ) & 0xff)+ " LRC ="+lrc);
                if (null != commPacket.getBody()) {
                    BluetoothLogger.warn(TAG, "commFrame:byteSize = [" + commPacket.getBody().size() + "]");
                    for (int i = 0; i < commPacket.getBody().size(); i++) {
                        lrc ^= commPacket.getBody().get(i);
                    }
                }
                BluetoothLogger.warn("LRC", "LRC = "+lrc);
                commPacket.setChecksum(lrc);
                BluetoothLogger.error(TAG, "send framNumber:" + getSendFrameNumber() + " except receive framNumber:" + (byte) (getSendFrameNumber() + 1));
                commPacketList.add(commPacket);
            } while (remainderLen > 0);
            // The last packet's ETX trailer and its checksum replace the per-packet values set in
            // the loop.
            int lastCommPacket = commPacketList.size() - 1;
            (commPacketList.get(lastCommPacket)).setTrailer(ETX);

            //计算LRC
            lrc = 0x00;
            BluetoothLogger.warn("LRC", "======LRC=====");
            lrc ^= commFrameType;
            BluetoothLogger.warn("LRC", "LRC ^ "+commFrameType + " LRC ="+lrc);
            lrc ^= ((firstFrameNum >> 8) & 0xff);
            BluetoothLogger.warn("LRC", "LRC ^ framNumber:"+(byte) ((firstFrameNum >> 8) & 0xff)+ " LRC ="+lrc);
            lrc ^= (firstFrameNum & 0xff);
            BluetoothLogger.warn("LRC", "LRC ^ framNumber:"+(byte) ((firstFrameNum ) & 0xff)+ " LRC ="+lrc);
            lrc ^= ((commPacketDataLength >> 8) & 0xff);
            BluetoothLogger.warn("LRC", "LRC ^ len:"+(byte) ((commPacketDataLength >> 8) & 0xff)+ " LRC ="+lrc);
            lrc ^= (commPacketDataLength & 0xff);
            BluetoothLogger.warn("LRC", "LRC ^len:"+(byte) ((commPacketDataLength ) & 0xff)+ " LRC ="+lrc);
            if (commPacketDataLength > 0) {
                for (int i = 0; i < commPacketDataLength; i++) {
                    lrc ^= commFrame.getPayload().get(i);
                }
            }
            BluetoothLogger.warn("LRC", "LRC = "+lrc);
            (commPacketList.get(lastCommPacket)).setChecksum(lrc);
            return commPacketList;
        } else {
            return null;
        }
        // Reached only from the protocol-0 branch, which has no return of its own.
        return commPacketList;
    }

    /**
     * Parses one received packet held in packList and fills commFrame on success. Protocol 0
     * checks each field and copies type and payload. Protocol 1 also checks frame numbers against
     * the shared counters, queues ETB fragments, and joins them when the ETX packet arrives.
     * Counters change only after a packet's LRC passes.
     */
    public static int unpackFrame(List<Byte> packList, CommFrame commFrame) {
        // In protocol 1, result collects the RESULT_QUEUED and RESULT_RESERVED flags before it is
        // replaced by the value returned.
        int result = 0;
        boolean trueFrameNumber = false;
        boolean duplicateFrame = false;
        int sendNextFrame = 0;
        int recvNextFrame = 0;
        CommPacket commPacket = null;
        if (getProtocol() == 0) {
            byte frameTail = 0;
            int position = 0;
            byte lrc = 0;
            int address = 0;
            int commPacketDataLength = 0;
            short checksum = 0;
            List<Byte> data = null;
            // At least STX and type must be present before either is read.
            if (packList.size() < 2) {
                result = ERR_LENGTH;
                return result;
            }
            byte frameType = 0;

            // read stx
            if (STX != packList.get(position++)) {
                result = ERR_STX;
                return result;
            }

            // read command
            frameType = packList.get(position++);
            // Accepted types are A, D, P, C, S, M and N; M (message) packets turn most later
            // errors into ERR_IGNORED.
            if ('A' != frameType && 'D' != frameType
                    && 'P' != frameType && 'C' != frameType
                    && 'S' != frameType && 'M' != frameType
                    && 'N' != frameType) {
                result = ERR_TYPE;
                return result;
            }
            lrc ^= frameType;

            /*
             * Check if packet is too short
             */
            if (packList.size() < 8) {
                if (frameType == 'M') {
                    // Just ignore it
                    return ERR_IGNORED;
                }

                result = ERR_LENGTH;
                return result;
            }

            // read address
            lrc ^= (packList.get(position) );
            address = ((packList.get(position) & 0xff));
            position++;
            lrc ^= (packList.get(position));
            address <<= 8;
            address |= (packList.get(position) & 0xff);
            position++;

            // read data length
            lrc ^= (packList.get(position));
            // The high byte is shifted as a signed byte, so 0x80 gives -32768 and a negative
            // length, which can never equal size - 8. Bytes 0x00 0x0A give 10.
            commPacketDataLength = (short) (packList.get(position) << 8);
            position++;

            lrc ^= (packList.get(position));
            commPacketDataLength |= (packList.get(position) & 0xff);
            position++;

            BluetoothLogger.warn(TAG, "length" + commPacketDataLength);

            //check length data
            if ('A' == frameType || 'C' == frameType
                    || 'S' == frameType || 'N' == frameType) {
                if (commPacketDataLength != 0) {
                    if (frameType != 'M') {
                        result = ERR_LENGTH;
                        return result;
                    } else {
                        BluetoothLogger.error(TAG, "type is MESSAGE,ignore the error");
                        return ERR_IGNORED;
                    }

                }
            } else {
                // The length must account for every byte between the header and the two closing
                // bytes. A length of 3 needs exactly 11 bytes, with nothing after the trailer.
                if (commPacketDataLength != (packList.size() - 8)) {
                    if (frameType != 'M') {
                        BluetoothLogger.warn(TAG, "PACKLIST SIZE=" + packList.size() + "Length=" + commPacketDataLength);
                        result = ERR_LENGTH;
                        return result;
                    } else {
                        BluetoothLogger.error(TAG, "type is MESSAGE,ignore the error");
                        return ERR_IGNORED;
                    }
                }
            }
            //copy data
            data = new ArrayList<Byte>();
            // The payload sits at positions 6 to length + 5, so the loop leaves position on the
            // LRC. With a length of 3 that is index 9, and the ETX is at index 10.
            for (; position < commPacketDataLength + 6; position++) {
                lrc ^= (packList.get(position));
                data.add(packList.get(position));
            }
            // read lrc
            checksum = packList.get(position++);
            if (lrc != checksum) {
                if (frameType != 'M') {
                    result = ERR_LRC;
                    return result;
                } else {
                    BluetoothLogger.error(TAG, "type is MESSAGE,ignore the error");
                    return ERR_IGNORED;
                }
            }

            // read etx
            frameTail = packList.get(position++);
            // Protocol 0 accepts only ETX here; an ETB trailer is an error.
            if (ETX != frameTail) {
                if (frameType != 'M') {
                    result = ERR_ETX;
                    return result;
                } else {
                    BluetoothLogger.error(TAG, "type is MESSAGE,ignore the error");
                    return ERR_IGNORED;
                }

            }

            // Transfer data to commFrame
            if (frameType == 'D') {
                BluetoothLogger.warn(TAG, "Receive Data");
                commFrame.setCode(frameType);
                commFrame.setPayload(data);
            } else if (frameType == 'C') {
                BluetoothLogger.warn(TAG, "Receive Cancel");
                commFrame.setCode(frameType);
                commFrame.setPayload(null);
            } else if (frameType == 'S') {
                BluetoothLogger.warn(TAG, "Receive ShutDown");
                commFrame.setCode(frameType);
                commFrame.setPayload(null);
            } else if (frameType == 'A' || frameType == 'N') {
                BluetoothLogger.warn(TAG, "Receive Command or NAK");
                commFrame.setCode(frameType);
                commFrame.setPayload(null);
            } else if (frameType == 'P') {
                BluetoothLogger.warn(TAG, "Receive Paramater");
                commFrame.setCode(frameType);
                commFrame.setPayload(data);
            } else if (frameType == 'M') {
                BluetoothLogger.warn(TAG, "Receive Message");
                commFrame.setCode(frameType);
                commFrame.setPayload(data);
            } else {
                commFrame.setCode(frameType);
                commFrame.setPayload(data);
            }
            return RESULT_OK;
        } else if (getProtocol() == 1) {
            int position = 0;
            byte lrc = 0;
            int commPacketDataLength = 0;
            commPacket = new CommPacket();
            if (packList.size() < 2) {
                result = ERR_LENGTH;
                BluetoothLogger.error("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
                return result;
            }
            // read stx
            if (STX != packList.get(position++)) {
                result = ERR_STX;
                BluetoothLogger.error("WAV2CMD", "Unpack FRAME_STX_ERROR");
                return result;
            }
            commPacket.setHeaderFlag(STX);

            // read command
            byte type = packList.get(position++);
            if ('A' != type && 'D' != type
                    && 'P' != type && 'C' != type
                    && 'S' != type && 'M' != type
                    && 'N' != type) {
                result = ERR_TYPE;
                BluetoothLogger.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
                return result;
            }
            commPacket.setCommand(type );

            /*
             * Check if packet is too short
             */
            if (packList.size() < 8) {
                // The order of checks differs from protocol 0, but the outcome is the same.
                if (type != 'M') {
                    result = ERR_LENGTH;
                    BluetoothLogger.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
                    return result;
                } else  {
                    // Just ignore it
                    BluetoothLogger.error("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
                    return ERR_IGNORED;
                }
            }

            // read address
            int framNumber = (packList.get(position++) << 8 & 0xff00);
            framNumber |= (packList.get(position++) & 0xff);
            BluetoothLogger.error(TAG,"current FrameNumber:"+framNumber + " expect FrameNumber:" +getRecvFrameNumber());
            // An ACK is accepted only when its number is the send number plus 1 modulo 65536,
            // found through the short difference. Send 65535 with received 0 gives (short) -65535
            // = 1. When the two are equal, the ACK is taken as a repeat of one already handled.
            if ('A' == type) {
                short offsetFramNum =(short) (framNumber - getSendFrameNumber());
                if(offsetFramNum == 1) {
                    trueFrameNumber = true;
                    result |= RESULT_QUEUED;
                    sendNextFrame = framNumber;
                }else{
                    trueFrameNumber = false;
                    short offsetSendFramNum = (short) (getSendFrameNumber() - framNumber);
                    if(offsetSendFramNum == 0 ){
                        duplicateFrame = true;
                        BluetoothLogger.error(TAG,"接收重发应答帧..."+"接收到的 frame = "+framNumber + " 保存的sendframe = " + getSendFrameNumber());
                    }else{
                        duplicateFrame = false;
                        BluetoothLogger.error(TAG,"接收错误应答帧..."+"接收到的 frame = "+framNumber + " 保存的sendframe = " + getSendFrameNumber());
                    }
                }
            } else if ('D' == type) {
                // Once the first D packet has been taken, a D packet must carry exactly
                // recvFrameNumber. One less than that is the packet just accepted, so it counts as
                // a repeat. Success expects framNumber + 1 next, and 65535 + 1 wraps to 0 through
                // the short cast in the setter.
                if (firstFrame) {
                    trueFrameNumber = true;
                    result |= RESULT_RESERVED;
                    recvNextFrame = framNumber + 1;
                }else {
                    short offsetFramNum =(short) (framNumber - getRecvFrameNumber());
                    if(offsetFramNum == 0) {
                        trueFrameNumber = true;
                        result |= RESULT_RESERVED;
                        recvNextFrame = framNumber + 1;
                    }else{
                        trueFrameNumber = false;
                        short offsetRecvFramNum = (short)(getRecvFrameNumber() - framNumber);
                        if(offsetRecvFramNum == 1 ){
                            duplicateFrame = true;
                            BluetoothLogger.error(TAG,"接收DATA重发帧..."+"接收到的 frame = "+framNumber + " 保存的recvframe = " + getRecvFrameNumber());
                        }else{
                            duplicateFrame = false;
                            BluetoothLogger.error(TAG,"接收DATA帧错误..."+"接收到的 frame = "+framNumber + " 保存的recvframe = " + getRecvFrameNumber());
                        }
                    }
                }

            }else if('P' == type){
                trueFrameNumber = true;
                result |= RESULT_QUEUED;
                sendNextFrame = getSendFrameNumber()+1;
            }else {
                trueFrameNumber = true;
                BluetoothLogger.error(TAG,"接收其他类型不判断..."+"接收frame = "+framNumber + " 保存recvframe = " + getRecvFrameNumber() + " 保存sendframe = " + getSendFrameNumber());
            }
            commPacket.setAddress(framNumber);

            // read data length
            commPacketDataLength = (packList.get(position++) << 8);
            commPacketDataLength |= (packList.get(position++) & 0xff);
            BluetoothLogger.warn(TAG, "length" + commPacketDataLength);

            // Same rule as protocol 0: these four types never carry data, and the M test inside is
            // never true here.
            if ('A' == type || 'C' == type
                    || 'S' == type || 'N' == type) {
                if (commPacketDataLength != 0) {
                    if (type != 'M') {
                        result = ERR_LENGTH;
                        return result;
                    } else {
                        return ERR_IGNORED;
                    }
                }
            } else {
                if (commPacketDataLength != (packList.size() - 8)) {
                    BluetoothLogger.warn(TAG, "PACKLIST SIZE=" + packList.size() + "Length=" + commPacketDataLength);
                    if (type != 'M') {
                        result = ERR_LENGTH;
                        return result;
                    } else {
                        return ERR_IGNORED;
                    }
                }
            }
            commPacket.setDataLength((short) commPacketDataLength);

            //copy data
            List<Byte> data = new ArrayList<Byte>();
            // Data is copied without XOR-ing it in, because which LRC applies depends on the
            // trailer read below.
            for (; position < commPacketDataLength + 6; position++) {
                data.add(packList.get(position));
            }
            commPacket.setBody(data);

            // read lrc
            byte checksum = 0;
            checksum = packList.get(position++);
            commPacket.setChecksum(checksum);

            // read etb/etx
            if ((ETB != packList.get(position)) && (ETX != packList.get(position))) {
                if (type != 'M') {
                    result = ERR_ETX;
                    return result;
                } else {
                    return ERR_IGNORED;
                }
            }
            commPacket.setTrailer(packList.get(position));

            //do unpack operation
            BluetoothLogger.warn("LRC", "^^^^^^^recv data^^^^^^");
            // An ETB packet is checked with its own LRC, as packFrames computes it for each slice.
            // A bad LRC returns before any number handling, so nothing is queued or counted.
            if (ETB == packList.get(position)) {
                BluetoothLogger.warn(TAG, "Recv Frame ETB");
                lrc = 0x00;
                data = commPacket.getBody();
                lrc ^= commPacket.getCommand();
                lrc ^= ((commPacket.getAddress() >> 8) & 0xff);
                lrc ^= (commPacket.getAddress() & 0xff);
                lrc ^= ((commPacket.getDataLength() >> 8) & 0xff);
                lrc ^= (commPacket.getDataLength() & 0xff);
                for(int i =0;i<data.size();i++){
                     lrc ^= data.get(i);
                }
                if(lrc != commPacket.getChecksum() ){
                    BluetoothLogger.error("LRC", "ETB LRC WRONG " + commPacket.getCommand() + " LRC=" + lrc + ":" + commPacket.getChecksum());
                    result = ERR_LRC;
                    return result;
                }
                BluetoothLogger.warn("LRC", "ETB LRC OK" + commPacket.getCommand() + " LRC=" + lrc);
                // complete is set to false before the number check, so even duplicate and
                // wrong-number returns leave commFrame marked incomplete.
                commFrame.setComplete(false);
                // Only an accepted fragment is queued and copied into commFrame as a partial
                // result; repeats and wrong numbers are dropped without touching the queue.
                if(trueFrameNumber){
                    BluetoothLogger.error("LRC", "ETB Add queue");
                    frameQueue.offer(commPacket);
                    commFrame.setCode(commPacket.getCommand());
                    commFrame.setPayload(commPacket.getBody());
                    commFrame.setSequence(commPacket.getAddress());
                    BluetoothLogger.error(TAG, "ETB 正确");
                    // RESULT_QUEUED is set by A or P packets and RESULT_RESERVED by D packets.
                    // Since 1 & 12 is 0, an A or P result never passes the second test.
                    if((result  & RESULT_QUEUED) == RESULT_QUEUED){
                        setSendFrameNumber((short)sendNextFrame);
                        BluetoothLogger.error(TAG,"发送帧号更新 = "+getSendFrameNumber());
                    }
                    if((result &  RESULT_RESERVED) == RESULT_RESERVED){
                        setRecvFrameNumber((short)recvNextFrame);
                        BluetoothLogger.error(TAG,"接收帧号更新 = "+getRecvFrameNumber());
                    }
                    // The first accepted D packet ends the any-number phase, so later D packets
                    // must match recvFrameNumber.
                    if(((type == 'D')) && (firstFrame)) {
                        firstFrame = false;
                        firstFrameNum = (short)framNumber;
                        BluetoothLogger.error(TAG, "重置首帧  = "+firstFrameNum);
                    }
                    result = RESULT_OK +1;
                    return result;
                }else if(duplicateFrame){
                    result = RESULT_DUPLICATE;
                    return result;
                }else {
                    BluetoothLogger.error(TAG, "FrameNumber is Wrong");
                    result = ERR_FRAME_NUMBER;
                    return result;
                }

            } else {
                // complete is set to true before any check, so every ETX outcome, including
                // errors, leaves commFrame marked complete.
                BluetoothLogger.warn(TAG, "Recv Frame ETX");
                commFrame.setComplete(true);

                // The sender put the whole-message LRC in this last packet, so it is recomputed
                // over the queued fragments plus this one. Example: a D message in packets n (4
                // bytes, ETB) and n+1 (2 bytes, ETX) gives 'D' ^ hi(n) ^ lo(n) ^ 0x00 ^ 0x06 ^ all
                // six bytes, matching packFrames.
                if (trueFrameNumber) {
                    data = new ArrayList<Byte>();
                    boolean firstFrameType = true;
                    lrc = 0;
                    byte compareLRC = commPacket.getChecksum();
                    BluetoothLogger.error("LRC", "ETB num = " + frameQueue.size());
                    int frameType = 0;
                    Iterator<CommPacket> frameIterator = frameQueue.iterator();
                    while (frameIterator.hasNext()) {
                        CommPacket loopPacket = (CommPacket) frameIterator.next();
                        //避免出现body为空的帧
                        if (loopPacket.getBody() != null) {
                            //将相同类型的帧放入同一个COMMFRAME里面
                            if (loopPacket.getCommand() == commPacket.getCommand()) {
                                data.addAll(loopPacket.getBody());
                            } else {
                                BluetoothLogger.error("LRC", "发现不同TYPE ： " + commPacket.getCommand()+" frameType = "+loopPacket.getCommand());
                                continue;
                            }

                        }

                        // Type and number come from the first matching queued fragment, which is
                        // the message's first packet.
                        if (firstFrameType) {
                            firstFrameType = false;
                            frameType = loopPacket.getCommand();
                            lrc ^= frameType;
                            lrc ^= ((loopPacket.getAddress() >> 8) & 0xff);
                            lrc ^= (loopPacket.getAddress() & 0xff);
                        }
                    }
                    // This packet's body goes after all queued bodies, keeping the payload in send
                    // order.
                    if (null != commPacket.getBody())
                        data.addAll(commPacket.getBody());


                    // With no matching fragment queued, the message is this one packet, so its own
                    // type and number are used.
                    if (firstFrameType) {
                        firstFrameType = false;
                        frameType = commPacket.getCommand();
                        lrc ^= frameType;
                        lrc ^= ((commPacket.getAddress() >> 8) & 0xff);
                        lrc ^= (commPacket.getAddress() & 0xff);
                    }


                    // The length in the LRC is the joined size, not this packet's length field.
                    lrc ^= ((data.size() >> 8) & 0xff);
                    lrc ^= (data.size() & 0xff);
                    BluetoothLogger.error(TAG, "All Frame Size" + data.size());
                    commPacketDataLength = data.size();
                    for (int i = 0; i < commPacketDataLength; i++) {
                        lrc ^= data.get(i);
                    }
                    byte clacLRC = lrc;
                    BluetoothLogger.warn(TAG, "clacLRC:" + clacLRC + " compareLRC:" + compareLRC);

                    // On a match the queue is emptied, and the joined payload becomes commFrame's
                    // payload, replacing any partial payload set by earlier ETB calls.
                    if (clacLRC == compareLRC) {
                        BluetoothLogger.error("LRC", "Clear Frame Queue");
                        BluetoothLogger.error(TAG, "ETX 正确");
                        frameQueue.clear();
                        commFrame.setCode(commPacket.getCommand());
                        commFrame.setPayload(data);
                        if((result  & RESULT_QUEUED) == RESULT_QUEUED){
                            setSendFrameNumber((short)sendNextFrame);
                            BluetoothLogger.error(TAG,"发送帧号更新 = "+getSendFrameNumber());
                        }
                        if((result &  RESULT_RESERVED) == RESULT_RESERVED){
                            setRecvFrameNumber((short)recvNextFrame);
                            BluetoothLogger.error(TAG,"接收帧号更新 = "+getRecvFrameNumber());
                        }
                        if(((type == 'D')) && (firstFrame)) {
                            firstFrame = false;
                            firstFrameNum = (short)framNumber;
                            BluetoothLogger.error(TAG, "重置首帧  = "+firstFrameNum);
                        }
                        result = RESULT_OK;
                        BluetoothLogger.warn("LRC", "ETX LRC OK " + commPacket.getCommand() + " LRC = " + clacLRC);
                        return result;
                    } else {
                        BluetoothLogger.error("LRC", "ETX LRC WRONG " + commPacket.getCommand());
                        if (type != 'M') {
                            result = ERR_LRC;
                            return result;
                        } else {
                            return ERR_IGNORED;
                        }
                    }
                } else {
                    BluetoothLogger.error(TAG, "FrameNumber is Wrong");
                    data = commPacket.getBody();
                    lrc = 0x00;
                    lrc ^= commPacket.getCommand();
                    lrc ^= ((commPacket.getAddress() >> 8) & 0xff);
                    lrc ^= (commPacket.getAddress() & 0xff);
                    lrc ^= ((commPacket.getDataLength() >> 8) & 0xff);
                    lrc ^= (commPacket.getDataLength() & 0xff);
                    if (null != commPacket.getBody()) {
                        for (int i = 0; i < commPacket.getBody().size(); i++) {
                            lrc ^= commPacket.getBody().get(i);
                        }
                    }

                    // With a good LRC the packet is still delivered with its own payload and
                    // sequence, and the queue is cleared. The caller tells a repeat from a fresh
                    // packet by RESULT_DUPLICATE against RESULT_OK.
                    if (lrc == checksum) {
                        result = duplicateFrame?RESULT_DUPLICATE:RESULT_OK;
                        if(!duplicateFrame) {
                            BluetoothLogger.error(TAG, "ETX 帧号错误，仍然SUCCESS");
                            if((result  & RESULT_QUEUED) == RESULT_QUEUED){
                                setSendFrameNumber((short)sendNextFrame);
                                BluetoothLogger.error(TAG,"发送帧号更新 = "+getSendFrameNumber());
                            }
                            if((result &  RESULT_RESERVED) == RESULT_RESERVED){
                                setRecvFrameNumber((short)recvNextFrame);
                                BluetoothLogger.error(TAG,"接收帧号更新 = "+getRecvFrameNumber());
                            }
                            if(((type == 'D')) && (firstFrame)) {
                                firstFrame = false;
                                firstFrameNum = (short)framNumber;
                                BluetoothLogger.error(TAG, "重置首帧  = "+firstFrameNum);
                            }
                        }
                        BluetoothLogger.warn("LRC", " - ETX LRC OK " + commPacket.getCommand() + " LRC = " + lrc);
                        //若帧号错误 但是正确 则清理帧队列
                        BluetoothLogger.error("LRC", "Clear Frame Queue");
                        frameQueue.clear();
                        commFrame.setCode(commPacket.getCommand());
                        commFrame.setPayload(commPacket.getBody());
                        commFrame.setSequence(commPacket.getAddress());
                        return result;
                    } else {
                        BluetoothLogger.error("LRC", " - ETX LRC FAIL " + commPacket.getCommand());
                        if (type != 'M') {
                            result = ERR_LRC;
                            return result;
                        } else {
                            return ERR_IGNORED;
                        }
                    }
                }
            }
        }
        // Reached only when protocol is neither 0 nor 1.
        return ERR_MODE;
    }

    /**
     * 拼蓝牙帧
     */
    public static CommPacket packBluetoothFrame(CommFrame commFrame) {
        // Builds one ETX packet from commFrame using the current send number, with no fill bytes,
        // and then advances the counter by 8 for the next call. Unknown types return null without
        // touching the counter. Only D and P take a length from the payload; S, C, A and N use 0
        // in the LRC.
        CommPacket commPacket = null;
        byte commFrameType = commFrame.getCode();
        short commPacketDataLength = 0;
        byte lrc = 0x00;

        BluetoothLogger.warn(TAG, "PackBluetoothFrame--commFrameType=" + commFrameType);
        if (commFrameType == 'D') {
            if (null != commFrame.getPayload()) {
                commPacketDataLength = (short) commFrame.getPayload().size();
            }
            BluetoothLogger.warn(TAG, "PackFrame DATA Length=" + commPacketDataLength);
        } else if (commFrameType == 'S') {
            BluetoothLogger.warn(TAG, "PackFrame ShutDown");
        } else if (commFrameType == 'C') {
            BluetoothLogger.warn(TAG, "PackFrame Cancel");
        } else if (commFrameType == 'A') {
            BluetoothLogger.warn(TAG, "PackFrame Command");
        } else if (commFrameType == 'N') {
            BluetoothLogger.warn(TAG, "PackFrame NAK");
        } else if (commFrameType == 'P') {
            if (null != commFrame.getPayload()) {
                commPacketDataLength = (short) commFrame.getPayload().size();
            }
            BluetoothLogger.warn(TAG, "PackFrame Paramater Lenght=" + commPacketDataLength);
        } else {
            return null;
        }

        // The LRC follows the same rule as packFrames: type, number high and low, length high and
        // low, then payload bytes up to the length.
        lrc ^= commFrameType;
        lrc ^= ((getSendFrameNumber() >> 8) & 0xff);
        lrc ^= (getSendFrameNumber()   & 0xff);
        lrc ^= ((commPacketDataLength >> 8) & 0xff);
        lrc ^= (commPacketDataLength & 0xff);
        if (null != commFrame.getPayload())
            for (int i = 0; i < commPacketDataLength; i++) {
                lrc ^= commFrame.getPayload().get(i);
            }

        commPacket = new CommPacket();
        commPacket.setHeaderFlag(STX);
        commPacket.setCommand(commFrameType);
        commPacket.setAddress(getSendFrameNumber());
        if (null != commFrame.getPayload()) {
            commPacket.setDataLength((short) commFrame.getPayload().size());
        } else {
            commPacket.setDataLength((short) 0);
        }
        commPacket.setBody(commFrame.getPayload());
        commPacket.setChecksum((byte) lrc);
        commPacket.setTrailer(ETX);
        commPacket.setExtra(null);

        // The next number wraps through the short cast: 65528 + 8 gives 0, and 32760 + 8 gives
        // -32768, which the setter stores as 32768.
        short sendFrameNumber_this = (short) getSendFrameNumber();
        BluetoothLogger.warn(TAG,"sendFrameNumber_this="+(sendFrameNumber_this & 0xffff));
        short sendFrameNumber_next = (short) (sendFrameNumber_this + 8);
        BluetoothLogger.warn(TAG,"sendFrameNumber_next="+(sendFrameNumber_next & 0xffff));
        if( sendFrameNumber_next == 0){
            setSendFrameNumber((short)0);
        }else{
            setSendFrameNumber(sendFrameNumber_next);
        }

        return commPacket;
    }

    /**
     * Reads one frame from the input stream into data, waiting at most maxTimeOut milliseconds.
     *
     * @return the number of bytes read, or -1 when reading fails or is interrupted
     */
    public static int readBluetoothMsg(InputStream inputStream, byte[] data, int sizeToRead, int maxTimeOut) {
        // Reads gather at least the 6-byte header first, whose bytes 4 and 5 give the
        // payload length big-endian. The whole frame is that length plus 8 and must fit in data,
        // otherwise 0 is returned. The result is header bytes read plus body bytes read, which can
        // fall short of a full frame on timeout.
        int ret = 0;
        // Elapsed time is measured from here, so maxTimeOut bounds the whole read, not each wait.
        long startTime = System.currentTimeMillis();
        // Sized to the caller's limit, so the first read can take in the header and, if already
        // waiting, the rest of the frame.
        byte[] framHeadBuf = new byte[sizeToRead];
        int len = 0;
        int frameLength = 0;
        boolean hasReadHead = false;
        // Set when the first read went past the 6-byte header; later body bytes then follow those
        // extra bytes rather than byte 6.
        boolean needClone = false;

        BluetoothLogger.warn(TAG, "bluetoothReadMsg read...");
        try {
            // Ends on timeout, or once ret reaches sizeToRead, which after the header means all
            // remaining frame bytes are in.
            while (System.currentTimeMillis() - startTime < maxTimeOut && ret < sizeToRead) {
                int avaliable = inputStream.available();
                if (avaliable == 0) {
                    Thread.sleep(10L);
                } else {
                    if (hasReadHead == false) {
                        // Appends after the header bytes already held, so a header split across
                        // reads is joined in framHeadBuf.
                        int headRead = inputStream.read(framHeadBuf, len, framHeadBuf.length - len);
                        // End of stream gives 0, the same result as a frame that does not fit.
                        if (headRead < 0) {
                            return 0;
                        }
                        len += headRead;
                            /*
                            * 判断接收的数据长度是否小于6
                            * */
                        if (len < 6) {
                            BluetoothLogger.warn(TAG, "head length is less than 6");
                            continue;
                        }

                        // Big-endian payload length, for example bytes 0x00 0x0A give 10.
                        frameLength = ((framHeadBuf[4] & 0xff) << 8) | (framHeadBuf[5] & 0xff);
                        BluetoothLogger.warn(TAG, "framHeadBuf--" + "recv len=" + len + ",frameLength=" + frameLength);
                        if (frameLength + 8 > data.length) {
                            BluetoothLogger.warn(TAG, "frame length exceeds buffer size");
                            return 0;
                        }
                        // From here sizeToRead counts what follows the 6-byte header, that is
                        // payload, LRC and trailer; a length of 10 leaves 12 bytes. Body bytes
                        // already read are taken off below.
                        sizeToRead = frameLength + 2;

                        // Only the header is copied now; any further bytes from this read are
                        // handled below.
                        System.arraycopy(framHeadBuf, 0, data, 0, 6);
                        /*
                        * 判断接收的数据长度是否大于6--full frame
                        * */
                        if (len > 6) {
                            // Example: a length of 10 needs 18 bytes; if 18 or more arrived in one
                            // read, the first 18 go to data and len is returned. Any bytes beyond
                            // 18 are counted in len but not copied.
                            if (len >= frameLength + 8)
                            {
                                BluetoothLogger.warn(TAG,"all frame in one read");
                                System.arraycopy(framHeadBuf, 0, data, 0, frameLength+8);
                                return len;
                            }else {
                                BluetoothLogger.warn(TAG,"the readed data len less than frameLength+8,continue read...");
                                needClone = true;
                                // sizeToRead becomes what is still missing: for a length of 10 and
                                // 9 bytes read, 18 - 9 = 9.
                                sizeToRead = frameLength + 8 - len;
                                System.arraycopy(framHeadBuf, 0, data, 0, len);
                            }
                        }
                    }

                }
                // Runs once, after the header is complete; a short header restarts the loop
                // through the continue above, so this point is not reached until len is at least
                // 6. available is read again so the body pass below sees bytes that arrived
                // meanwhile.
                if (avaliable != 0 && !hasReadHead) {
                    avaliable = inputStream.available();
                    hasReadHead = true;
                }


                if (avaliable != 0) {
                    int bytesToRead = -1;
                    byte[] buf = null;

                    // Body bytes go after everything already in data: after len bytes if the
                    // header read ran past the header, otherwise after byte 6.
                    int dataOffset = needClone ? ret + len : ret + 6;

                    // Asks for no more than is still missing, so bytes of a following frame stay
                    // in the stream.
                    if (avaliable < 0 || (ret + avaliable) > sizeToRead) {
                        bytesToRead = sizeToRead - ret;
                    } else {
                        bytesToRead = avaliable;
                    }
                    // Never writes past the end of data, whatever the stream reports.
                    if (bytesToRead > data.length - dataOffset) {
                        bytesToRead = data.length - dataOffset;
                    }
                    if (bytesToRead <= 0) {
                        break;
                    }
                    buf = new byte[bytesToRead];

                    // The read may return fewer bytes than asked, so ret counts only what actually
                    // arrived.
                    bytesToRead = inputStream.read(buf);
                    BluetoothLogger.warn(TAG,"input.read() success,len="+bytesToRead);
                    if (bytesToRead > 0) {
                        if(needClone){
                            System.arraycopy(buf, 0, data, ret + len, bytesToRead);
                        }else {
                            System.arraycopy(buf, 0, data, ret + 6, bytesToRead);
                        }
                        ret += bytesToRead;
                    }

                } else {
                    Thread.sleep(10L);
                }
            }

        } catch (IOException e) {
            // A stream error or an interrupt sets ret to -1 and len to 0, so the final return
            // gives -1. The interrupt flag is set again so callers still see it.
            e.printStackTrace();
            ret = -1;
            len = 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            ret = -1;
            len = 0;
        }

        BluetoothLogger.warn(TAG,"receive length:" +ret +len);
        // A header cut short by the timeout was never copied to data, so it counts for nothing.
        return len < 6 ? ret : ret + len;
    }

    /**
     * Reads bytes through readBluetoothMsg and walks them through a state machine, one field per
     * state, until a packet's ETX. It throws FrameException with the matching error code at the
     * first bad field, and TimeoutException if no full packet arrives in time. state, data and the
     * LRC persist across reads, so a packet split over several reads continues where it stopped.
     * Bytes after the ETX in the same buffer are dropped.
     */
    public static CommFrame receiveFrame(InputStream inputStream, long timeoutmillisecond)
            throws FrameException, TimeoutException, IOException {
        CommPacket commPacket = null;
        int position = 0;
        List<Byte> data;
        byte frameTail = 0;
        byte clacLRC = 0;
        byte compareLRC = 0;
        // Holds the frame number first and is then reused for the payload length, which FRAMEDATA
        // compares against.
        short temp = 0; // Save 2 byte header
        FrameState state = FrameState.STX;

        commPacket = new CommPacket();
        data = new ArrayList<Byte>();
        position = 0;
        clacLRC = 0;
        compareLRC = 0;
        state = FrameState.STX;
        long startTime = System.currentTimeMillis();

        while (System.currentTimeMillis() - startTime <= timeoutmillisecond) {
            // 65543 is the largest 16-bit length, 65535, plus the 8 bytes around the payload, so
            // any frame readBluetoothMsg accepts fits.
            byte[] buf = new byte[65543];
            // Each call is given the whole timeout rather than what remains, and a result of 0
            // (nothing or an oversized frame) just leads to another pass.
            int len = readBluetoothMsg(inputStream, buf, buf.length, (int) timeoutmillisecond);
            if (len < 0) {
                throw new IOException("Bluetooth read failed");
            }
            BluetoothLogger.warn(TAG, "receive data");
            position = 0;
            while (len > 0) {
                switch (state) {
                    case STX:
                        BluetoothLogger.warn(TAG, "STX");
                        // STX starts the packet but is not part of the LRC.
                        if (buf[position] != STX) {
                            // Error
                            FrameException exception = new FrameException("STX is wrong!");
                            exception.setErrorCode(ERR_STX);
                            throw exception;
                        }
                        commPacket.setHeaderFlag((byte) buf[position]);
                        state = FrameState.FRAMETYPE;
                        break;
                    case FRAMETYPE:
                        BluetoothLogger.warn(TAG, "FRAMETYPE");
                        if (buf[position] != 'P' && buf[position] != 'S'
                                && buf[position] != 'A' && buf[position] != 'N'
                                && buf[position] != 'M' && buf[position] != 'D'
                                && buf[position] != 'C') {
                            // Error
                            FrameException exception = new FrameException("FrameType is wrong!");
                            exception.setErrorCode(ERR_TYPE);
                            throw exception;
                        }
                        BluetoothLogger.warn(TAG, "FRAMETYPE=" + buf[position]);
                        clacLRC ^= buf[position];
                        commPacket.setCommand((byte) buf[position]);
                        state = FrameState.FRAMENUMBER_HI;
                        break;
                    case FRAMENUMBER_HI:
                        BluetoothLogger.warn(TAG, "FRAMENUMBER_HI");
                        clacLRC ^= buf[position];
                        temp = (short) (buf[position] << 8);
                        state = FrameState.FRAMENUMBER_LO;
                        break;
                    case FRAMENUMBER_LO:
                        BluetoothLogger.warn(TAG, "FRAMENUMBER_LO");
                        temp |= (buf[position] & 0xff);
                        // The number is 16 bits unsigned, 0 to 65535, like the counters it follows;
                        // temp is a short, so it is read back through & 0xffff.
                        BluetoothLogger.warn(TAG, "RcvFrameNumber=" + (temp & 0xffff));
                        clacLRC ^= buf[position];
                        commPacket.setAddress(temp & 0xffff);
                        state = FrameState.FRAMELENGTH_HI;
                        break;
                    case FRAMELENGTH_HI:
                        BluetoothLogger.warn(TAG, "FRAMELENGTH_HI");
                        clacLRC ^= buf[position];
                        // The high byte is signed, so 0x80 or above makes temp negative and the
                        // check below rejects it.
                        temp = (short) (buf[position] << 8);
                        state = FrameState.FRAMELENGTH_LO;
                        break;
                    case FRAMELENGTH_LO:
                        BluetoothLogger.warn(TAG, "FRAMELENGTH_LO");
                        temp |= (buf[position] & 0xff);
                        // Lengths range from 0 to 2048: bytes 0x08 0x00 pass, while 0x08 0x01
                        // (2049) is rejected.
                        if (temp < 0 || temp > 2048) {
                            // Error
                            FrameException exception = new FrameException("FrameLength is wrong!");
                            exception.setErrorCode(ERR_LENGTH);
                            throw exception;
                        }
                        BluetoothLogger.warn(TAG, "frameLength=" + temp);
                        clacLRC ^= buf[position];
                        commPacket.setDataLength(temp);
                        state = FrameState.FRAMEDATA;
                        break;
                    case FRAMEDATA:
                        // One payload byte is taken per pass until temp bytes are held. With temp
                        // 0, the second test is true at once and the byte in hand is not added.
                        if (data.size() < temp) {
                            clacLRC ^= buf[position];
                            data.add(buf[position]);
                        }
                        if (data.size() == temp) {
                            BluetoothLogger.warn(TAG, "FRAMEDATA");
                            commPacket.setBody(data);
                            state = FrameState.FRAMELRC;
                        }
                        break;
                    case FRAMELRC:
                        BluetoothLogger.warn(TAG, "FRAMELRC");
                        compareLRC = buf[position];
                        BluetoothLogger.error("FRAMEUTIL","offset:"+position);
                        // The LRC covers type, number, length and payload, the same bytes
                        // packFrames XORs.
                        if (clacLRC != compareLRC) {
                            // Error
                            FrameException exception =
                                    new FrameException("FrameLRC is wrong! calcLRC:" + clacLRC + " compareLRC:"
                                            + compareLRC);
                            exception.setErrorCode(ERR_LRC);
                            throw exception;
                        }
                        commPacket.setChecksum((byte) compareLRC);
                        state = FrameState.FRAMEETX;
                        break;
                    case FRAMEETX:
                        BluetoothLogger.warn(TAG, "FRAMEETX");
                        frameTail = (byte) buf[position];
                        if (frameTail != ETX) {
                            // Error
                            FrameException exception = new FrameException("ETX is wrong!");
                            exception.setErrorCode(ERR_ETX);
                            throw exception;
                        }
                        commPacket.setTrailer((byte) frameTail);
                        // A new CommFrame is built from the packet, with the received number as
                        // its sequence.
                        CommFrame commFrame = new CommFrame(commPacket.getCommand(), commPacket.getBody());
                        commFrame.setSequence(commPacket.getAddress());
                        return commFrame;
                    default:
                        break;
                }
                // An empty frame goes from FRAMEDATA to FRAMELRC without consuming a byte
                if (state != FrameState.FRAMELRC || temp != 0) {
                    position += 1;
                    len -= 1;
                }
            }
        }

        // No proper frame found
        BluetoothLogger.warn(TAG, "Timeout");
        throw new TimeoutException("Unpack frame timeout");
    }

    /**
     * States in the order of a packet's fields; receiveFrame moves through them one byte at a
     * time.
     */
    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX,
    }

    /**
     * bytes to Bitset
     * 将字节头尾添加起始位和结束位
     *
     * @param bytes format like 0x01 0x02, etc.
     * @return return a bitset which contains data like 1 0 1 0 1
     */
    public static BitSet bytesToBits(List<Byte> bytes) {
        // Each byte becomes 11 bits starting at index 11 * i: a 0 start bit, 8 data bits from
        // least significant up, an even-parity bit, and a 1 stop bit. Because the last bit is
        // always set, length() of the result is 11 per byte, and an empty list gives an empty
        // BitSet.
        BitSet bitset = new BitSet();
        Byte b = (byte) 0;
        byte mask = (byte) 0;
        int index = 0;
        int count = 0;

        for (int i = 0; i < bytes.size(); i++) {
            b = (byte) (bytes.get(i).byteValue() & 0xFF);
            // set start bit
            bitset.set(index, false);
            ++index;

            for (byte j = 0; j < 8; j++) {
                // For j = 7 the mask is (byte) 0x80, which is -128; both sides widen with the same
                // sign, so the AND is still nonzero exactly when bit 7 is set.
                mask = (byte) ((byte) 0x01 << j);
                if ((mask & b) != (byte) 0) {
                    bitset.set(index, true);
                    ++count;
                    ++index;
                } else {
                    bitset.set(index, false);
                    ++index;
                }
            }

            //set parity bit
            if (count % 2 == 0) {
                bitset.set(index, false);
            } else {
                bitset.set(index, true);
            }
            count = 0;
            ++index;

            //set stop bit
            bitset.set(index, true);
            ++index;
        }

        return bitset;
    }

    /**
     * Convert bit data to frame
     */
    public static int bitsToFrame(int[] bitsData, int length, List<Byte> data) {
        // Decodes 11-int groups back to bytes, the inverse of bytesToBits. It appends each good
        // byte to data and stops at the first bad group; bytes decoded before that stay in data.
        // bitsData must hold at least length entries, or arraycopy throws.
        byte b = (byte) 0;
        int count = 0;
        int index = 0;
        int calcLen = length;
        int[] bits = new int[11];

        // A partial trailing group is dropped: a length of 25 becomes 22, which is two bytes.
        if (length % 11 != 0) {
            calcLen = length - ((length % 11));
        }

        if (calcLen == 0 || (calcLen % 11 != 0)) {
            return ERR_BIT_LENGTH;
        }

        int ret = 0;
        while (index < calcLen) {
            // One byte contains 11 bits data, cut it down
            System.arraycopy(bitsData, index, bits, 0, 11);
            for (int i = 0; i < bits.length; i++) {
                // Only an exact 1 counts as a data one; any other value at the start bit is an
                // error.
                if (i == 0 && bits[i] != 0) {
                    // Start bit is not zero, error!
                    ret = ERR_BIT_START;
                    break;
                }
                // The parity bit is checked against the ones counted in bits 1 to 8 and is not
                // itself counted.
                if (i == 9) {
                    if ((count % 2 == 0 && bits[i] != 0) || (count % 2 == 1 && bits[i] != 1)) {
                        ret = ERR_BIT_PARITY;
                        break;
                    }
                } else if (i == 10 && bits[i] != 1) {
                    // Stop bit error
                    ret = ERR_BIT_STOP;
                    break;
                } else if (bits[i] == 1) {
                    count++;
                    // Bit i of the group is data bit i - 1, least significant first.
                    b |= (1 << (i - 1));
                }
            }
            if (ret != 0) {
                break;
            }

            //add 1 byte to List
            data.add((byte) b);
            b = 0;
            count = 0;
            index += 11;
        }

        if (ret != 0) {
            BluetoothLogger.error("FRAMEUTIL", "BIT2FRAME FAILED:" + ret + " " + index);
        }
        // When cannot find proper string, skip it
        if (ret != 0 && index < 50) {
            ret = ERR_BIT_SKIP;
        }

        return ret;
    }

    /**
     * Convert string like 10011000101010 to a byte array
     */
    public static int bitStringToBytes(String data, List<Byte> result) {
        // Same decoding as bitsToFrame, but from a string of '0' and '1'. It returns the first
        // error's own code directly, without the skip mapping; bytes decoded before the error stay
        // in result.
        byte b = 0;
        // 帧格式 start + 8 bit data + 1 bit parity + 1 bit stop
        int size = 11;
        BitSet bitset = new BitSet();
        int index = 0;
        int count = 0;

        // A partial trailing group is cut off: 25 characters become 22, which is two bytes.
        if ((data.length() % size) != 0) {
            // Truncated
            data = data.substring(0, data.length() - (data.length() % size));
        }

        if (data.length() == 0 || (data.length() % size != 0)) {
            return ERR_BIT_LENGTH;
        }

        // Every character is checked before any decoding, so a bad character anywhere returns
        // ERR_BIT_CHAR with nothing added to result.
        for (index = 0; index < data.length(); index++) {
            if (data.charAt(index) == '1') {
                bitset.set(index, true);
            } else if (data.charAt(index) == '0') {
                bitset.set(index, false);
            } else {
                return ERR_BIT_CHAR;
            }
        }

        index = 0;

        while (index < data.length()) {
            // get(from, to) returns a new BitSet of this group's 11 bits, re-indexed from 0.
            BitSet frameBits = bitset.get(index, index + size);
            for (int i = 0; i < size; i++) {
                if (i == 0 && frameBits.get(i) != false) {
                    // start bit is not zero
                    return ERR_BIT_START;
                }
                // Same parity rule as bitsToFrame: the count of ones in bits 1 to 8 must match the
                // parity bit's value in oddness.
                if (i == 9) {
                    if ((count % 2 == 0 && frameBits.get(i) != false) || (count % 2 == 1 && frameBits.get(i) == false)) {
                        return ERR_BIT_PARITY;
                    }
                } else if (i == 10 && frameBits.get(i) != true) {
                    return ERR_BIT_STOP;
                } else if (frameBits.get(i) == true) {
                    count++;
                    b |= (1 << (i - 1));
                }
            }

            //add 1 byte to List
            result.add((byte) b);
            b = 0;
            count = 0;
            index += size;
            frameBits.clear();
        }

        return RESULT_OK;
    }
}
