/*
 * Turns reader operations into request packets and turns raw reply bytes back into a response
 * object. Each build method makes a new BasicRequestPacket and sets CLA to 0xFF in every case,
 * plus an INS byte, P1, P2, Le and a data field, then returns it as a BinaryMessage. The data is
 * absent, the caller's bytes as given, one BERTLV serialized alone with toBERTLVByteArray, or a
 * list of BERTLV entries handed to TlvUtils.makeTlvHex in the order the method adds them. Methods
 * that share an INS byte form families that P1 and P2 tell apart. The class holds no fields, so no
 * call depends on an earlier one, and parseResponse covers the reply side.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.BasicRequestPacket;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.M1CardAuthModel;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCandidateAID;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeleteAIDParameter;
import com.landicorp.mpos.reader.model.MPosDeletePublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosException;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.mpos.reader.model.MPosTerminalInfo;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CommandFactory {

    /**
     * Starts the INS 0x00 family, where P1 picks the command: 0x00 here, 0x02 capability, 0x03
     * date and time (P2 0x00 reads, 0x01 sets), 0x04 device info, 0x05 tag data and user data,
     * 0x06 link test. The members of this family that only have a header set data to null and Le
     * to 0.
     */
    public BinaryMessage buildResetDevice() throws Exception {
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte) 0x00);
        request.setP2((byte) 0x00);
        request.setData(null);
        request.setLe((byte) 0);

        return request;
    }

    /**
     * Differs from buildResetDevice only in P1, 0x02 instead of 0x00. It sends no data.
     */
    public BinaryMessage buildGetDeviceCapability() throws Exception{
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte) 0x02);
        request.setP2((byte) 0x00);
        request.setData(null);
        request.setLe((byte) 0);
        return request;
    }

    /**
     * Uses P1 0x03 with P2 0x00. buildSetDateTime keeps the same P1 and switches P2 to 0x01.
     */
    public BinaryMessage buildGetDateTime() throws Exception{
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte) 0x03);
        request.setP2((byte) 0x00);
        request.setData(null);
        request.setLe((byte) 0);
        return request;
    }

    public BinaryMessage buildSetDateTime(String serialNo) throws Exception{
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        // This matches buildGetDateTime except for P2, which is 0x01 here, and a data field holding the
        // serial.
        request.setP1((byte) 0x03);
        request.setP2((byte) 0x01);
        // The no-argument getBytes() uses the platform default charset, unlike the named charsets
        // in buildSetUserData. A null serialNo throws NullPointerException here, before any packet
        // is returned.
        request.setData(serialNo.getBytes());
        request.setLe((byte) 0);
        return request;
    }

    /**
     * Header-only request with P1 0x04 in the INS 0x00 family. The data field is null.
     */
    public BinaryMessage buildGetDeviceInfo() throws Exception{
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte) 0x04);
        request.setP2((byte) 0x00);
        request.setData(null);
        request.setLe((byte) 0);
        return request;
    }

    /**
     * The whole payload comes from info.toTLVs(), so which tags are sent and their order are
     * decided by MPosTerminalInfo, not here.
     */
    public BinaryMessage buildSetTerminalInfo(MPosTerminalInfo info) throws Exception{
        byte[] data=null;
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte)0x05);
        request.setP2((byte)0x00);
        // buildSetTerminalInfo, setTlvData and buildSetUserData share the header FF 00 05 00. Only their TLV
        // payloads differ.
        data = TlvUtils.makeTlvHex(info.toTLVs());
        request.setData(data);
        request.setLe((byte) 0);
        return request;
    }

    /**
     * Header-only, P1 0x06. It is the last P1 value used by the INS 0x00 family here.
     */
    public BinaryMessage buildTestCommunicationLink() throws Exception{
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte) 0x06);
        request.setP2((byte) 0x00);
        request.setData(null);
        request.setLe((byte) 0);
        return request;
    }

    /**
     * Opens the INS 0x01 family, where P1 0x00 is this check, 0x01 the three card-wait builders,
     * and 0x02 buildWaitingCardUnplug. This check sends no data.
     */
    public BinaryMessage buildCheckICCardOn() throws Exception{
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x01);
        request.setP1((byte)0x00);
        request.setP2((byte)0x00);
        request.setData(null);
        request.setLe((byte) 0);
        return request;
    }

    /**
     * Wraps one caller-chosen tag and value in a single-entry list. The tag is the hex text BERTLV
     * takes, such as "FF2D". The header is the same as buildSetTerminalInfo and buildSetUserData,
     * so the reader sees the same command with a one-entry payload.
     */
    public BinaryMessage setTlvData(String tag,byte[]content){
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte)0x05);
        request.setP2((byte)0x00);
        request.setLe((byte)0);

        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV member = new BERTLV(tag, content);
        tlvs.add(member);
        byte[] data = TlvUtils.makeTlvHex(tlvs);
        request.setData(data);

        return request;
    }

    /**
     * Unlike setTlvData, the caller supplies the payload already encoded, as hex text that
     * StringUtil.hexStringToBytes turns into the data field with no TLV wrapping added. P2 is 0x01
     * here, the value buildGetUserData also uses under P1 0x05.
     */
    public BinaryMessage setTlvHex(String hex){
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte)0x05);
        request.setP2((byte)0x01);
        request.setLe((byte)0);
        request.setData(StringUtil.hexStringToBytes(hex));
        return request;
    }

    /**
     * Puts FF06 first, holding the low byte of type (type 258 gives 0x02). Each non-null UserData
     * field then adds one entry in the fixed order FF2D, FF02, FF52, FF51, DF01, FF53. Null fields
     * are skipped, so a UserData with every field null sends FF06 alone.
     */
    public BinaryMessage buildSetUserData(UserData userData,int type)throws Exception{
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte)0x05);
        request.setP2((byte)0x00);
        request.setLe((byte)0);

        List<BERTLV> tlvs = new ArrayList<>();
        byte[] infoFields = new byte[1];
        infoFields[0]=(byte)(type & 0xFF);
        BERTLV member=new BERTLV("FF06",infoFields);
        tlvs.add(member);

        if(null!=userData.getBatchNo()){
                // The batch, trace, merchant and terminal numbers go out as US-ASCII, while FF52
                // encodes the merchant name in GB2312. getBytes with a charset name throws
                // UnsupportedEncodingException if the runtime lacks that charset, and the throws
                // clause passes it on.
                member = new BERTLV("FF2D", userData.getBatchNo().getBytes("US-ASCII"));
                tlvs.add(member);
        }
        if(null!=userData.getTraceNo()){
                member = new BERTLV("FF02", userData.getTraceNo().getBytes("US-ASCII"));
                tlvs.add(member);
        }
        if(null!=userData.getMerchantName()){
                member = new BERTLV("FF52", userData.getMerchantName().getBytes("GB2312"));
                tlvs.add(member);
        }
        if(null!=userData.getMerchantNo()){
                member = new BERTLV("FF51", userData.getMerchantNo().getBytes("US-ASCII"));
                tlvs.add(member);
        }
        if(null!=userData.getTaximeterData()){
                // Taximeter data is already a byte array and goes into DF01 without any charset
                // step.
                member = new BERTLV("DF01", userData.getTaximeterData());
                tlvs.add(member);
        }
        if(null!=userData.getTerminalNo()){
                member = new BERTLV("FF53", userData.getTerminalNo().getBytes("US-ASCII"));
                tlvs.add(member);
        }

        byte[] data = TlvUtils.makeTlvHex(tlvs);
        request.setData(data);
        return request;
    }

    public BinaryMessage buildGetUserData(int infoType,int p1)throws Exception{
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte) 0x00);
        request.setP1((byte)0x05);
        // P2 0x01 sets this request apart from buildSetUserData, which uses P2 0x00 under the same
        // INS 0x00 and P1 0x05.
        request.setP2((byte)0x01);
        request.setLe((byte)0);

        List<BERTLV> tlvs = new ArrayList<>();
        byte[] infoFields = new byte[1];
        infoFields[0]=(byte)(p1 & 0xFF);
        BERTLV member=new BERTLV("FF06",infoFields);
        tlvs.add(member);

        if(0==infoType){
            // This command's data is a bare run of tag names joined without lengths, not encoded
            // TLV entries. Type 0 names FF2D and FF02, type 1 names FF51, and type 99 names the
            // six optional tags that buildSetUserData can send. Any other infoType leaves the data
            // field unset.
            byte[] data = StringUtil.hexStringToBytes("FF2DFF02");
            request.setData(data);
        }else if(1==infoType){
            byte[] data = StringUtil.hexStringToBytes("FF51");
            request.setData(data);
        }else if(99==infoType){
            byte[] data = StringUtil.hexStringToBytes("FF2DFF02DF01FF52FF51FF53");
            request.setData(data);
        }

        return request;
    }

    public BinaryMessage buildGetDeviceKeyBoardEx(String title,List<String> lines,int timeOutSecond) throws MPosException {
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte)0x09);
        request.setP1((byte)0x01);
        request.setP2((byte)0x00);
        request.setLe((byte)0);

        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV member;
        byte[] timeOut = new byte[1];
        // Only the low 8 bits of the timeout are kept. For example, 300 seconds becomes 0x2C (44),
        // and 256 becomes 0x00.
        timeOut[0] = (byte)(timeOutSecond & 0xFF);
        member = new BERTLV("FF06", timeOut);
        tlvs.add(member);

        byte[] infoFields = new byte[1];
        infoFields[0]=(byte)0x01;
        // The FF17 entry is held in member rather than added now, so it can follow the optional
        // FF15 and always sit last in the list.
        member=new BERTLV("FF17",infoFields);

        List<MPosScreenLine> displayLines = new ArrayList<>();
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                // Line numbers are i+1 because the screen lines count from 1. The list index still
                // starts at 0.
                displayLines.add(new MPosScreenLine(i+1, MPosScreenLine.AlignPosition.LEFT, lines.get(i)));
            }

            ByteArrayOutputStream hexStream = new ByteArrayOutputStream();
            for (MPosScreenLine line : displayLines) {
                try {
                    hexStream.write(line.toBytesArray());
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new MPosException(1);
                }
            }

            tlvs.add(new BERTLV("FF15", hexStream.toByteArray()));
        }
        tlvs.add(member);
        byte[] data = TlvUtils.makeTlvHex(tlvs);
        request.setData(data);
        return request;
    }

    /**
     * This builds the same payload as buildGetDeviceKeyBoardEx. Only P1 differs: 0x00 here, 0x01 there.
     */
    public BinaryMessage buildGetDeviceKeyBoard(String title,List<String> lines,int timeOutSecond) throws MPosException {
        BasicRequestPacket request = new BasicRequestPacket();
        request.setCla((byte) 0xff);
        request.setIns((byte)0x09);
        request.setP1((byte)0x00);
        request.setP2((byte)0x00);
        request.setLe((byte)0);

        List<BERTLV> tlvs = new ArrayList<>();
        BERTLV member;
        byte[] timeOut = new byte[1];
        timeOut[0] = (byte)(timeOutSecond & 0xFF);
        member = new BERTLV("FF06", timeOut);
        tlvs.add(member);

        byte[] infoFields = new byte[1];
        infoFields[0]=(byte)0x01;
        // This entry is added after FF15, as in buildGetDeviceKeyBoardEx.
        member=new BERTLV("FF17",infoFields);

        List<MPosScreenLine> displayLines = new ArrayList<>();
        // A null lines list skips FF15 entirely, so the payload is just FF06 followed by FF17.
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                displayLines.add(new MPosScreenLine(i+1, MPosScreenLine.AlignPosition.LEFT, lines.get(i)));
            }

            ByteArrayOutputStream hexStream = new ByteArrayOutputStream();
            for (MPosScreenLine line : displayLines) {
                try {
                    hexStream.write(line.toBytesArray());
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new MPosException(1);
                }
            }

            tlvs.add(new BERTLV("FF15", hexStream.toByteArray()));
        }
        tlvs.add(member);
        byte[] data = TlvUtils.makeTlvHex(tlvs);
        request.setData(data);
        return request;
    }

    /**
     * 等待刷卡
     * @param cardTypeFlag 刷卡类型
     * @param supportApplications 支持的卡应用
     * @param timeoutSecond 超时时间
     * @return message
     * @throws Exception
     */
    public BinaryMessage buildWaitingCard(BasicReaderListeners.WaitCardType cardTypeFlag,String supportApplications,String tiping,int timeoutSecond)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte)0xFF);
        binaryMesage.setIns((byte)0x01);
        binaryMesage.setP1((byte)0x01);
        binaryMesage.setP2((byte)0x00);

        // Entries are added in the order FF06, 9F02, optional FF15 and optional FF4E. Timeout and
        // supported applications are always present.
        List<BERTLV> bertlvList = new ArrayList<>();
        //超时时间
        byte[] timeout = new byte[1];
        // One byte only, so a timeout of 300 seconds goes out as 0x2C (44).
        timeout[0] = (byte) (timeoutSecond & 0xff);
        BERTLV bertlv = new BERTLV("FF06", timeout);
        bertlvList.add(bertlv);
        //支持的卡应用
        bertlv = new BERTLV("9F02", StringUtil.hexStringToBytes(supportApplications));
        bertlvList.add(bertlv);
        // A null tiping adds no screen entry. Otherwise the text becomes one centred line numbered
        // 1 under FF15. Unlike the keyboard builders, an IOException from the stream is not
        // wrapped here and leaves through the throws clause.
        if (tiping != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            MPosScreenLine screenLine = new
                    MPosScreenLine
                    (1, MPosScreenLine.AlignPosition.MID, tiping);
            buffer.write(screenLine.toBytesArray());
            bertlvList.add(new BERTLV("FF15", buffer.toByteArray()));
        }

        byte[] data = new byte[1];
        // The 0xFF start value is never sent, because every branch that adds FF4E overwrites it
        // first. The mapping is MAGNETIC_CARD 1, IC_CARD 2, MAGNETIC_IC_CARD 3, RF_CARD 4,
        // MAGNETIC_IC_CARD_RFCARD 7. The combined codes equal the bitwise OR of the single ones:
        // 1|2 = 3 and 1|2|4 = 7. Any other cardTypeFlag, including null, adds no FF4E entry.
        data[0] = (byte) 0xff;

        MPosScreenLine screenLine = null;
        if (cardTypeFlag == BasicReaderListeners.WaitCardType.MAGNETIC_CARD) {
            data[0] = 1;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.IC_CARD) {
            data[0] = 2;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD) {
            data[0] = 3;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.RF_CARD) {
            data[0] = 4;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD) {
            data[0] = 7;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        }

        // data is reused here to hold the encoded list. The one-byte card-type buffer is no longer
        // needed at this point.
        data = TlvUtils.makeTlvHex(bertlvList);
        binaryMesage.setData(data);
        //将Le字节置为0
        binaryMesage.setLe((byte) 0x00);

        return binaryMesage;

    }



    /**
     * This is buildWaitingCard plus two fixed text entries. The tip and card-type rules are the same.
     */
    public BinaryMessage buildWaitingCard(BasicReaderListeners.WaitCardType cardTypeFlag,String line1,String line2,String supportApplications,String tipping,int timeoutSecond)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte)0xFF);
        binaryMesage.setIns((byte)0x01);
        binaryMesage.setP1((byte)0x01);
        binaryMesage.setP2((byte)0x00);

        List<BERTLV> bertlvList = new ArrayList<>();
        //超时时间
        byte[] timeout = new byte[1];
        timeout[0] = (byte) (timeoutSecond & 0xff);
        BERTLV bertlv = new BERTLV("FF06", timeout);
        bertlvList.add(bertlv);
        //支持的卡应用
        bertlv = new BERTLV("9F02", StringUtil.hexStringToBytes(supportApplications));
        bertlvList.add(bertlv);
        // Both lines are encoded in GB2312 and added as FF33 then FF02, after 9F02 and before the
        // optional tip. A null line1 or line2 throws NullPointerException at this point.
        byte[] infoTitle=line1.getBytes("GB2312");
        byte[] infoFirstLineContent=line2.getBytes("GB2312");
        //描述
        bertlv = new BERTLV("FF33", infoTitle);
        bertlvList.add(bertlv);
        bertlv = new BERTLV("FF02", infoFirstLineContent);
        bertlvList.add(bertlv);

        if (tipping != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            MPosScreenLine screenLine = new
                    MPosScreenLine
                    (1, MPosScreenLine.AlignPosition.MID, tipping);
            buffer.write(screenLine.toBytesArray());
            bertlvList.add(new BERTLV("FF15", buffer.toByteArray()));
        }


        byte[] data = new byte[1];
        data[0] = (byte) 0xff;

        MPosScreenLine screenLine = null;
        if (cardTypeFlag == BasicReaderListeners.WaitCardType.MAGNETIC_CARD) {
            data[0] = 1;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.IC_CARD) {
            data[0] = 2;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD) {
            data[0] = 3;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.RF_CARD) {
            data[0] = 4;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD) {
            data[0] = 7;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        }

        data = TlvUtils.makeTlvHex(bertlvList);
        binaryMesage.setData(data);
        //将Le字节置为0
        binaryMesage.setLe((byte) 0x00);

        return binaryMesage;

    }



    /**
     * 等待刷卡
     * @param cardTypeFlag 刷卡类型
     * @param supportApplications 支持的卡应用
     * @param timeoutSecond 超时时间
     * @return message
     * @throws Exception
     */
    public BinaryMessage waitForCardSimple(BasicReaderListeners.WaitCardType cardTypeFlag,String supportApplications,int timeoutSecond)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte)0xFF);
        binaryMesage.setIns((byte)0x01);
        binaryMesage.setP1((byte)0x01);
        binaryMesage.setP2((byte)0x00);

        // Same header and card-type mapping as buildWaitingCard, but with no screen text. The
        // payload is FF06 and 9F02, plus FF4E when cardTypeFlag is one of the five recognised
        // types.
        List<BERTLV> bertlvList = new ArrayList<>();
        //超时时间
        byte[] timeout = new byte[1];
        timeout[0] = (byte) (timeoutSecond & 0xff);
        BERTLV bertlv = new BERTLV("FF06", timeout);
        bertlvList.add(bertlv);
        //支持的卡应用
        bertlv = new BERTLV("9F02", StringUtil.hexStringToBytes(supportApplications));
        bertlvList.add(bertlv);

        byte[] data = new byte[1];
        data[0] = (byte) 0xff;

        MPosScreenLine screenLine = null;
        if (cardTypeFlag == BasicReaderListeners.WaitCardType.MAGNETIC_CARD) {
            data[0] = 1;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.IC_CARD) {
            data[0] = 2;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD) {
            data[0] = 3;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.RF_CARD) {
            data[0] = 4;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        } else if (cardTypeFlag == BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD) {
            data[0] = 7;
            bertlv = new BERTLV("FF4E", data);
            bertlvList.add(bertlv);
        }

        data = TlvUtils.makeTlvHex(bertlvList);
        binaryMesage.setData(data);
        //将Le字节置为0
        binaryMesage.setLe((byte) 0x00);

        return binaryMesage;

    }

    /**
     * P1 0x02 in the INS 0x01 family. The single FF06 entry is serialized on its own with
     * toBERTLVByteArray rather than through makeTlvHex and a list.
     */
    public BinaryMessage buildWaitingCardUnplug(int timeoutSeccond)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte)0xFF);
        binaryMesage.setIns((byte)0x01);
        binaryMesage.setP1((byte)0x02);
        binaryMesage.setP2((byte)0x00);
        BERTLV bertlv;
        byte[] data = new byte[2];
        // Two bytes, low byte first, the reverse of buildBeep. For example, 300 seconds gives 2C
        // 01, and values above 65535 lose their higher bits.
        data[0] = (byte) (timeoutSeccond & 0xFF);
        data[1] = (byte)((timeoutSeccond >> 8) & 0xFF);
        bertlv = new BERTLV("FF06", data);
        binaryMesage.setData(bertlv.toBERTLVByteArray());
        binaryMesage.setLe((byte)0x00);
        return binaryMesage;
    }

    /**
     * In INS 0x02, P1 0x01 powers the card up and buildPowerDownICCard uses P1 0x00. P2 carries
     * cardIndex unchanged in both, and neither sends data.
     */
    public BinaryMessage buildPowerUpICCard(byte cardIndex) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x02);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2(cardIndex);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildPowerDownICCard(byte cardIndex) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x02);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2(cardIndex);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * In INS 0x03, P1 0x01 here and P1 0x03 in buildCloseSecureChannel. channelId goes in P2, and
     * the keyId bytes form a single FF4C entry serialized alone.
     */
    public BinaryMessage buildSendAPDU(byte channelId, byte[] keyId) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x03);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2(channelId);
        BERTLV bertlv = new BERTLV("FF4C", keyId);
        binaryMesage.setData(bertlv.toBERTLVByteArray());
        return binaryMesage;
    }

    /**
     * Header-only. channelId in P2 is the only argument the reader receives.
     */
    public BinaryMessage buildCloseSecureChannel(byte channelId) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x03);
        binaryMesage.setP1((byte) 0x03);
        binaryMesage.setP2(channelId);
        binaryMesage.setData(null);
        return binaryMesage;
    }

    /**
     * INS 0x04 with P1 0x00. P2 picks the action: 0x00 here, 0x01 set backlight level, 0x02
     * backlight off, 0x03 backlight on, 0x04 clear screen. Only the level command sends data.
     */
    public BinaryMessage buildClearScreenAndBackLightOff() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x04);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildSetBackLightLevel(byte index) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x04);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x01);
        // The level index is the whole data field, one raw byte with no TLV tag or length.
        binaryMesage.setData(new byte[]{index});
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildBackLightOff() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x04);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x02);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildBackLightOn() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x04);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x03);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildClearScreen() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x04);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x04);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Packs the coordinates and text into FF13, then FF17 (0x01 when isClearScreen, else 0x00) and
     * FF16, and sends them with INS 0x05 and P2 0x00. The list-based overload uses P2 0x02 and
     * puts its text in FF15 instead of FF13.
     */
    public BinaryMessage buildDisplayLines(int x, int y, String displayText, boolean isClearScreen, int displayTimeout) throws Exception {
        List<BERTLV> bertlvs = new ArrayList<>();
        byte[] data = null;
        BERTLV bertlv = null;

        try {
            // Data layout: x, y, then the text encoded in BasicReader's charset. Each coordinate
            // keeps one byte, so x = 300 becomes 44.
            data = new byte[2 + displayText.getBytes(BasicReader.getCharset()).length];
            data[0] = (byte) x;
            data[1] = (byte) y;
            // The text is encoded again for each use: once to size data and twice inside the
            // arraycopy call. All of them use BasicReader.getCharset().
            System.arraycopy(displayText.getBytes(BasicReader.getCharset()), 0, data, 2, displayText.getBytes(BasicReader.getCharset()).length);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name is printed and then rethrown as MPosException(1), so
            // callers see the same error type as for stream failures.
            e.printStackTrace();
            throw new MPosException(1);
        }

        bertlv = new BERTLV("FF13", data);
        bertlvs.add(bertlv);

        data = new byte[1];
        if (isClearScreen) {
            data[0] = 0x01;
        } else {
            data[0] = 0x00;
        }
        bertlv = new BERTLV("FF17", data);
        bertlvs.add(bertlv);

        data = new byte[1];
        // The cast keeps the low 8 bits, so a displayTimeout of 300 becomes 0x2C and 256 becomes
        // 0x00.
        data[0] = (byte) displayTimeout;
        bertlv = new BERTLV("FF16", data);
        bertlvs.add(bertlv);

        data = TlvUtils.makeTlvHex(bertlvs);

        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x05);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);

        return binaryMesage;
    }

    public BinaryMessage buildDisplayLines(ArrayList<MPosScreenLine> lines, boolean isClearScreen, int displayTimeout) throws Exception {
        List<BERTLV> bertlvs = new ArrayList<>();
        BERTLV bertlv;
        byte[] data;

        ByteArrayOutputStream hexStream = new ByteArrayOutputStream();
        // Each line's own byte form is joined in list order into one FF15 value. An empty list
        // gives FF15 with no content, and a null list throws NullPointerException at the loop.
        for (MPosScreenLine line : lines) {
            try {
                hexStream.write(line.toBytesArray());
            } catch (IOException e) {
                e.printStackTrace();
                throw new MPosException(1);
            }
        }

        bertlv = new BERTLV("FF15", hexStream.toByteArray());
        bertlvs.add(bertlv);


        // Same FF17 clear flag and FF16 timeout byte as the coordinate overload. Only the text
        // entry and P2 differ between the two.
        data = new byte[1];
        if (isClearScreen) {
            data[0] = 0x01;
        } else {
            data[0] = 0x00;
        }
        bertlv = new BERTLV("FF17", data);
        bertlvs.add(bertlv);

        data = new byte[1];
        data[0] = (byte) displayTimeout;
        bertlv = new BERTLV("FF16", data);
        bertlvs.add(bertlv);

        data = TlvUtils.makeTlvHex(bertlvs);

        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x05);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x02);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);

        return binaryMesage;
    }

    /**
     * INS 0x0A family: P1 0x00 is this beep, 0x01 buildLight, 0x02 buildGetDeviceElectricity. The
     * beep takes two data bytes, the light takes one and the query takes none.
     */
    public BinaryMessage buildBeep(int secondTimeout) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x0A);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        byte[] data = new byte[2];
        // Unlike buildWaitingCardUnplug, this timeout is written high byte first. For example, 300 seconds
        // becomes 01 2C.
        data[0] = (byte) (secondTimeout / 256);
        // The two bytes come from division and remainder, which only round-trip for 0 to 65535.
        // For example, 70000 gives 0x11 and 0x70, because 70000 / 256 = 273 wraps to 0x11.
        data[1] = (byte) (secondTimeout % 256);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildLight(int beepOption) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x0A);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x00);
        byte[] data = new byte[1];
        // beepOption 1 sends 0xF1 and 0 sends 0x01. Any other value leaves the new array's byte at
        // its default 0x00, and that zero is sent.
        if (beepOption == 1) {
            data[0] = (byte) 0xF1;
        } else if (beepOption == 0) {
            data[0] = (byte) 0x01;
        }
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildGetDeviceElectricity() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x0A);
        binaryMesage.setP1((byte) 0x02);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * INS 0x0B family: P1 0x01 here reads print state and buildPrint uses P1 0x03. Only the print
     * command carries data.
     */
    public BinaryMessage buildGetPrintState() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x0B);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildPrint(int timeout, ArrayList<MPosPrintLine> lines) throws Exception {
        List<BERTLV> bertlvs = new ArrayList<>();
        BERTLV bertlv;
        byte[] data;

        data = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Every MPosPrintLine's bytes are joined in list order into one FF12 value. A failing
        // write is printed and rethrown as MPosException(1).
        for (MPosPrintLine line : lines) {
            try {
                byteArrayOutputStream.write(line.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
                throw new MPosException(1);
            }
        }
        data = byteArrayOutputStream.toByteArray();
        bertlv = new BERTLV("FF12", data);
        bertlvs.add(bertlv);

        data = new byte[1];
        // FF11 follows FF12 and holds only the low byte of timeout, so 300 goes out as 0x2C.
        data[0] = (byte) timeout;
        bertlv = new BERTLV("FF11", data);
        bertlvs.add(bertlv);
        data = TlvUtils.makeTlvHex(bertlvs);

        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x0B);
        binaryMesage.setP1((byte) 0x03);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * INS 0x8C family. P1 0x00 with P2 0x00 is this load and P2 0x01 the read. P1 0x01 covers both
     * buildRequestRSAPin forms. P1 0x02 covers buildCreateKeyPair and the three-argument
     * buildUpdateMasterKey. Here keyType goes under FF46 and the exponent bytes under FF47 as
     * given.
     */
    public BinaryMessage buildLoadX509Crt(byte keyType, byte[] public_exposant) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8C);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> bertlvs = new ArrayList<>();
        byte[] data = null;
        BERTLV bertlv = null;

        data = new byte[1];
        data[0] = keyType;
        bertlv = new BERTLV("FF46", data);
        bertlvs.add(bertlv);

        bertlv = new BERTLV("FF47", public_exposant);
        bertlvs.add(bertlv);

        data = TlvUtils.makeTlvHex(bertlvs);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;

    }

    /**
     * Uses the same FF46 tag as the load, here holding mode and nothing else.
     */
    public BinaryMessage buildReadX509Crt(byte mode) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8C);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x01);
        List<BERTLV> bertlvs = new ArrayList<>();
        byte[] data = null;
        BERTLV bertlv = null;

        data = new byte[1];
        data[0] = mode;
        bertlv = new BERTLV("FF46", data);
        bertlvs.add(bertlv);

        data = TlvUtils.makeTlvHex(bertlvs);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * The one-argument form puts enable under FF46 with P2 fixed at 0x00. The four-argument
     * overload moves a key id into P2 instead.
     */
    public BinaryMessage buildRequestRSAPin(byte enable) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8C);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> bertlvs = new ArrayList<>();
        byte[] data = null;
        BERTLV bertlv = null;

        data = new byte[1];
        data[0] = enable;
        bertlv = new BERTLV("FF46", data);
        bertlvs.add(bertlv);

        data = TlvUtils.makeTlvHex(bertlvs);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * keyId becomes P2 and is not repeated in the data. After FF46, FF03 holds the ksn string as
     * GBK bytes and FF04 the key decoded from hex by ByteUtils.hex2byte, in that order.
     */
    public BinaryMessage buildRequestRSAPin(byte keyId, byte keyType, String key, String ksn) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8C);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2(keyId);
        List<BERTLV> bertlvs = new ArrayList<>();
        byte[] data = null;
        BERTLV bertlv = null;

        data = new byte[1];
        data[0] = keyType;
        bertlv = new BERTLV("FF46", data);
        bertlvs.add(bertlv);

        bertlv = new BERTLV("FF03", ksn.getBytes("GBK"));
        bertlvs.add(bertlv);

        bertlv = new BERTLV("FF04", ByteUtils.hex2byte(key));
        bertlvs.add(bertlv);

        data = TlvUtils.makeTlvHex(bertlvs);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * INS 0x0F family: P1 0x00 here, 0x01 buildWriteReversal, 0x02 buildClearReversal. Only the
     * write carries data.
     */
    public BinaryMessage buildReadReversal() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x0F);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildWriteReversal(byte[] displayText) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x0F);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> bertlvs = new ArrayList<>();
        byte[] data = null;
        BERTLV bertlv = null;

        // The caller's bytes become the value of a single FF5E entry, the only entry in the list.
        bertlv = new BERTLV("FF5E", displayText);
        bertlvs.add(bertlv);

        data = TlvUtils.makeTlvHex(bertlvs);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildClearReversal() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x0F);
        binaryMesage.setP1((byte) 0x02);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * INS 0x81 family, with P1 chosen per command. 0x00 add AID, 0x01 clear AIDs, 0x02 add public
     * key, 0x03 delete public key, 0x04 clear public keys, 0x05 set TLV, 0x07 configure DOL, 0x08
     * get DOL, 0x09 remove AID, 0x0A AID version, 0x0B public key version. 0x10 to 0x15 are the
     * EMV trade steps and 0x20 starts qPBOC, while buildOfflineFlow lets the caller pick P1. This
     * form encodes aid.toTLVs(), and the byte[] overload sends pre-encoded data under the same
     * header.
     */
    public BinaryMessage buildAddAid(MPosAID aid) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(TlvUtils.makeTlvHex(aid.toTLVs()));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * m1Value becomes one FF69 entry under P1 0x0A. buildSetPubKeyVersion does the same with FF6A
     * and P1 0x0B.
     */
    public BinaryMessage buildSetAidVersion(byte[] m1Value) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x0A);
        binaryMesage.setP2((byte) 0x00);
        BERTLV member = new BERTLV("FF69", m1Value);
        binaryMesage.setData(member.toBERTLVByteArray());
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildAddAid(byte[] data) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        // The bytes go out unchanged, so any TLV encoding is the caller's job. The header matches
        // buildAddAid.
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Header-only with P1 0x01. No AID selector is sent, so the request names no particular entry.
     */
    public BinaryMessage buildClearAids() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Only the AID bytes from the model are sent, under 9F06. buildDeleteAid builds an identical
     * packet from an MPosDeleteAIDParameter instead.
     */
    public BinaryMessage removeAid(MPosAID aid) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x09);
        binaryMesage.setP2((byte) 0x00);
        BERTLV bertlv = new BERTLV("9F06", aid.getAid());
        binaryMesage.setData(bertlv.toBERTLVByteArray());
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildDeleteAid(MPosDeleteAIDParameter parameter)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x09);
        binaryMesage.setP2((byte) 0x00);
        BERTLV bertlv = new BERTLV("9F06", parameter.getAid());
        binaryMesage.setData(bertlv.toBERTLVByteArray());
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * The key's tags and their order come entirely from publicKeyInfo.toTLVs(). The byte[]
     * overload lets the caller send an encoding made elsewhere under the same P1 0x02.
     */
    public BinaryMessage buildAddPubKey(MPosAddPublicKeyParameter publicKeyInfo) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x02);
        binaryMesage.setP2((byte) 0x00);

        List<BERTLV> bertlvs = publicKeyInfo.toTLVs();

        binaryMesage.setData(TlvUtils.makeTlvHex(bertlvs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildSetPubKeyVersion(byte[] data) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x0B);
        binaryMesage.setP2((byte) 0x00);
        BERTLV bertlv = new BERTLV("FF6A", data);
        binaryMesage.setData(bertlv.toBERTLVByteArray());
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildAddPubKey(byte[] data) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x02);
        binaryMesage.setP2((byte) 0x00);

        // The bytes go out unchanged, so any TLV encoding is the caller's job. The header matches
        // buildAddPubKey.
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * P1 0x03. Which key is removed is described entirely by parameter.toTLVs().
     */
    public BinaryMessage buildDeletePubKey(MPosDeletePublicKeyParameter parameter)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x03);
        binaryMesage.setP2((byte) 0x00);

        binaryMesage.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * flag is the one-byte value of a single FF57 entry, serialized alone rather than through a
     * list.
     */
    public BinaryMessage buildClearPubKeys(byte flag
    ) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x04);
        binaryMesage.setP2((byte) 0x00);
        BERTLV bertlv = new BERTLV("FF57", new byte[]{flag});
        binaryMesage.setData(bertlv.toBERTLVByteArray());
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * The caller's list goes straight to makeTlvHex under P1 0x05, with no entries added or
     * reordered here.
     */
    public BinaryMessage buildSetTLV(List<BERTLV> tlvs) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x05);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(TlvUtils.makeTlvHex(tlvs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * FF55 carries type.value(), and FF56 carries a count byte followed by the hex-decoded
     * concatenation of dols. The count is the number of list elements, not bytes: dols
     * ["9F0206","5F2A02"] gives the FF56 value 02 9F 02 06 5F 2A 02.
     */
    public BinaryMessage buildConfigDol(DOLType type,List<String> dols)throws Exception{
        StringBuilder builder=new StringBuilder();
        for (int i=0;i<dols.size();i++){
            builder.append(dols.get(i));
        }
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x07);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> tlvs=new ArrayList<>();
        BERTLV bertlv=new BERTLV("FF55",new byte[]{type.value()});
        tlvs.add(bertlv);

        byte[] length=new byte[1];
        // Only the low byte of the list size is kept, so a list of 256 elements would report a
        // count of 0.
        length[0]=(byte) (dols.size() & 0xFF);

        byte[] value=StringUtil.hexStringToBytes(builder.toString());

        byte[] dolData =new byte[length.length+value.length];
        System.arraycopy(length,0,dolData,0,length.length);
        System.arraycopy(value,0,dolData,length.length,value.length);
        bertlv =new BERTLV("FF56",dolData);
        tlvs.add(bertlv);

        binaryMesage.setData(TlvUtils.makeTlvHex(tlvs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Sends only the FF55 type selector that buildConfigDol also puts first.
     */
    public BinaryMessage buildGetDolData(DOLType type)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x08);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> tlvs=new ArrayList<>();

        BERTLV bertlv=new BERTLV("FF55",new byte[]{type.value()});
        tlvs.add(bertlv);
        binaryMesage.setData(TlvUtils.makeTlvHex(tlvs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildStartEmvTrade(MPosEMVStartParameter parameter) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x10);
        // P2 is a bit mask built from three flags: forbid magnetic card 0x04, contactless 0x02,
        // contact 0x01. Forbidding magnetic and contact cards gives 0x05, and no flags gives 0x00.
        byte p2 = 0;
        if (parameter.isForbidMagicCard()) {
            p2 |= 0x04;
        }
        if (parameter.isForbidContactlessCard()) {
            p2 |= 0x02;
        }
        if (parameter.isForbidContactCard()) {
            p2 |= 0x01;
        }
        binaryMesage.setP2(p2);
        List<BERTLV> bertlvs = parameter.toTLVs();
        binaryMesage.setData(TlvUtils.makeTlvHex(bertlvs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * P1 0x11. The chosen candidate is described by identify.toTLVs().
     */
    public BinaryMessage buildFinalSelect(MPosCandidateAID identify) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x11);
        binaryMesage.setP2((byte) 0x00);

        List<BERTLV> list = identify.toTLVs();

        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildEmvProcess(List<BERTLV> list) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x12);
        binaryMesage.setP2((byte) 0x00);
        // The request carries no data. P1 0x12 alone selects this step.
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * P1 0x13. The cardholder verification outcome travels as validResult.toTLVs().
     */
    public BinaryMessage buildEmvContinueTrade(MPosCardHolderValidResult validResult) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x13);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> bertlvs = validResult.toTLVs();

        binaryMesage.setData(TlvUtils.makeTlvHex(bertlvs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildEmvComplete(MPosPBOCOnlineData onlineData) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x14);
        // P2 is 0x01 here. The other EMV trade builders in this family leave P2 at 0x00.
        binaryMesage.setP2((byte) 0x01);
        List<BERTLV> bertlvs = onlineData.toTLVs();

        binaryMesage.setData(TlvUtils.makeTlvHex(bertlvs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Header-only: data is never assigned in this method, only CLA, INS, P1, P2 and Le.
     */
    public BinaryMessage buildEmvStop() throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x15);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildStartQpboc(MPosQPBOCStartTradeParameter parameter) throws Exception {
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1((byte) 0x20);
        binaryMesage.setP2((byte) 0x00);

        List<BERTLV> bertlvs = parameter.toTLVs();

        binaryMesage.setData(TlvUtils.makeTlvHex(bertlvs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Both selector bytes come from the caller. input is cut to its low 8 bits, so 257 gives P2
     * 0x01.
     */
    public BinaryMessage buildOfflineFlow(byte p1,int input)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x81);
        binaryMesage.setP1(p1);
        binaryMesage.setP2((byte) input);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte)0x00);
        return binaryMesage;
    }

    /**
     * INS 0x8A family. P1 0x01 loads keys, and P2 picks which one: 0x01 track, 0x02 PIN, 0x03 MAC,
     * 0x04 session, 0xEF master. The data is masterKeyIndex, then keyID, then the key bytes, so a
     * 16-byte key gives 18 bytes.
     */
    public BinaryMessage buildLoadTrackKey(LoadKeyParameter parameter) throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x01);
        // The index and ID getters return boxed values, so they are null-checked along with the
        // key. Any null, or a null parameter, throws IllegalArgumentException before any array is
        // made.
        if (parameter == null || parameter.getMasterKeyIndex() == null || parameter.getKeyID() == null || parameter.getKey() == null) {
            throw new IllegalArgumentException();
        }
        byte[] data = new byte[parameter.getKey().length + 2];
        int i = 0;
        data[i++] = parameter.getMasterKeyIndex();
        data[i++] = parameter.getKeyID();
        System.arraycopy(parameter.getKey(), 0, data, i, parameter.getKey().length);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildLoadSessionKey(LoadKeyParameter parameter) throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x04);
        if (parameter == null || parameter.getMasterKeyIndex() == null || parameter.getKeyID() == null || parameter.getKey() == null) {
            throw new IllegalArgumentException();
        }
        // This uses the same checks and layout as buildLoadTrackKey. Only P2 (0x04 here, 0x01 there)
        // tells the two commands apart.
        byte[] data = new byte[parameter.getKey().length + 2];
        int i = 0;
        data[i++] = parameter.getMasterKeyIndex();
        data[i++] = parameter.getKeyID();
        System.arraycopy(parameter.getKey(), 0, data, i, parameter.getKey().length);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildLoadPinKey(LoadKeyParameter parameter) throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x02);
        if (parameter == null || parameter.getMasterKeyIndex() == null || parameter.getKeyID() == null || parameter.getKey() == null) {
            throw new IllegalArgumentException();
        }
        // This uses the same checks and layout as buildLoadTrackKey, with P2 0x02.
        byte[] data = new byte[parameter.getKey().length + 2];
        int i = 0;
        data[i++] = parameter.getMasterKeyIndex();
        data[i++] = parameter.getKeyID();
        System.arraycopy(parameter.getKey(), 0, data, i, parameter.getKey().length);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildLoadMacKey(LoadKeyParameter parameter) throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x03);
        if (parameter == null || parameter.getMasterKeyIndex() == null || parameter.getKeyID() == null || parameter.getKey() == null) {
            throw new IllegalArgumentException();
        }
        // This uses the same checks and layout as buildLoadTrackKey, with P2 0x03.
        byte[] data = new byte[parameter.getKey().length + 2];
        int i = 0;
        data[i++] = parameter.getMasterKeyIndex();
        data[i++] = parameter.getKeyID();
        System.arraycopy(parameter.getKey(), 0, data, i, parameter.getKey().length);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Other INS 0x8A P1 values: 0x03 PIN entry and cancel, 0x04 track data, 0x05 PAN, 0x06 cipher,
     * encrypt and decrypt, 0x07 track cipher, 0x08 random code, 0x09 PIN encryption, 0x10 pack and
     * encrypt. This P1 0x02 request sends in.toTLVs() as the whole data field.
     */
    public BinaryMessage buildCalcMac(MPocCalculateMacDataIn in)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x02);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(TlvUtils.makeTlvHex(in.toTLVs()));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * P1 0x03 with P2 0x00. Prompt and key details all come from in.toTLVs().
     */
    public BinaryMessage buildInputPin(MPosInputPinDataIn in)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x03);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(TlvUtils.makeTlvHex(in.toTLVs()));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }


    /**
     * Shares P1 0x03 with buildInputPin. P2 0x01 and an empty data field set it apart.
     */
    public BinaryMessage cancelPin()throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x03);
        binaryMesage.setP2((byte) 0x01);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * P1 0x04 with P2 0x01. The plain variant below differs only in P2.
     */
    public BinaryMessage buildGetTrackData(MPosTrackParameter parameter)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x04);
        binaryMesage.setP2((byte) 0x01);
        binaryMesage.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Both tracks are hex text decoded by ByteUtils.hex2byte. Track 2 goes under FF40 first, then
     * track 3 under FF33.
     */
    public BinaryMessage buildGetTrackDataCipher(String track2Data,String track3Data)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x07);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> tlvs=new ArrayList<>();
        tlvs.add(new BERTLV("FF40",ByteUtils.hex2byte(track2Data)));
        tlvs.add(new BERTLV("FF33",ByteUtils.hex2byte(track3Data)));
        binaryMesage.setData(TlvUtils.makeTlvHex(tlvs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildGetTrackDataPlain(MPosTrackParameter parameter)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x04);
        binaryMesage.setP2((byte) 0x00);
        // This is the same as buildGetTrackData except that P2 is 0x00 here and 0x01 there.
        binaryMesage.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * P1 0x05. The PAN request content comes from parameter.toTLVs().
     */
    public BinaryMessage buildGetPAN(PANParameter parameter) throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x05);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildGetPANCipher(PANParameter parameter)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x05);
        binaryMesage.setP2((byte) 0x01);
        // This is the same as buildGetPAN except that P2 is 0x01 here and 0x00 there.
        binaryMesage.setData(TlvUtils.makeTlvHex(parameter.toTLVs()));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * INS 0x8B family, with P1 0x00 to 0x04 in the order of these five methods. Three of them send
     * no data. buildDispatchServerAuthenData and the byte[] buildUpdateMasterKey set the caller's
     * array as the data field.
     */
    public BinaryMessage buildQuerryKeyInfo() throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8B);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildAcquireTerminalAuthenData() throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8B);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * No TLV wrapping: the data bytes must already be in the form the reader expects.
     */
    public BinaryMessage buildDispatchServerAuthenData(byte[] data)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8B);
        binaryMesage.setP1((byte) 0x02);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildAcquireKeyLoadRequestData() throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8B);
        binaryMesage.setP1((byte) 0x03);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Same pass-through shape as buildDispatchServerAuthenData, under P1 0x04.
     */
    public BinaryMessage buildUpdateMasterKey(byte[] data) throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8B);
        binaryMesage.setP1((byte) 0x04);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Uses the key-loading header P1 0x01 with P2 0xEF. The final data is keyId, a fixed 0x00,
     * then the caller's bytes, so 16 input bytes give 18. A null keyId throws NullPointerException
     * when it is unboxed.
     */
    public BinaryMessage buildLoadMasterKey(Byte keyId, byte[] data)throws Exception{
        BasicRequestPacket binaryMesage = new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0xEF);
        binaryMesage.setData(data);
        binaryMesage.setLe((byte) 0x00);
        int i = 0;
        // data1 replaces the data set a few lines above, so the packet returned carries the
        // prefixed form.
        byte[] data1 = new byte[data.length + 2];
        data1[i++] = keyId;
        data1[i++] = 0;
        System.arraycopy(data, 0, data1, i, data.length);
        binaryMesage.setData(data1);
        return binaryMesage;
    }

    /**
     * Header-only, P1 0x02 with P2 0x00 in INS 0x8C. P2 0x01 under the same P1 is the
     * three-argument buildUpdateMasterKey.
     */
    public BinaryMessage buildCreateKeyPair() throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8C);
        binaryMesage.setP1((byte) 0x02);
        binaryMesage.setP2((byte)0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildUpdateMasterKey(Byte keyId,String vendorNo,String serialNo) throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8C);
        binaryMesage.setP1((byte)0x02);
        binaryMesage.setP2((byte) 0x01);
        List<BERTLV> rs=new ArrayList<>();
        BERTLV bertlv=new BERTLV("FF75", ByteUtils.hex2byte(serialNo));
        BERTLV pk_index=new BERTLV("FF79", ByteUtils.hex2byte(vendorNo));
        BERTLV pk_version=new BERTLV("FF41",new byte[]{keyId});
        // Entries are added as FF79 (vendorNo), FF75 (serialNo), FF41 (keyId), not in the order
        // they are created. Both strings are hex text decoded by ByteUtils.hex2byte, and a null
        // keyId throws NullPointerException when it is unboxed into FF41.
        rs.add(pk_index);
        rs.add(bertlv);
        rs.add(pk_version);
        binaryMesage.setData(TlvUtils.makeTlvHex(rs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildGetCipherData(byte mode,byte p1,byte keyIndex,byte[] data)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        // The caller chooses P1 within INS 0x8A. The list order is FF72 (data), FF45 (mode), FF7B
        // (keyIndex), which differs from the order the entries are created.
        binaryMesage.setP1(p1);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> rs=new ArrayList<>();
        BERTLV bertlv=new BERTLV("FF7B", new byte[]{keyIndex});
        BERTLV authType=new BERTLV("FF45", new byte[]{mode});
        BERTLV m1data=new BERTLV("FF72",data);
        rs.add(m1data);
        rs.add(authType);
        rs.add(bertlv);
        binaryMesage.setData(TlvUtils.makeTlvHex(rs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Fixed P1 0x06, shared with buildEncryptData. pinBlock under FF72 comes first, then pan under
     * FF40.
     */
    public BinaryMessage buildGetCipherData(byte[] pan,byte[] pinBlock)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x06);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> rs=new ArrayList<>();
        BERTLV bertlv=new BERTLV("FF72",pinBlock);
        BERTLV authType=new BERTLV("FF40",pan);
        rs.add(bertlv);
        rs.add(authType);
        binaryMesage.setData(TlvUtils.makeTlvHex(rs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildPackAndEncData(byte cryptogramType,byte[] cryptogram,byte[] PKIceil,byte[] expDate,byte[] effectDate,byte[] exp)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x10);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> rs=new ArrayList<>();
        BERTLV bertlv=new BERTLV("FF45",new byte[]{cryptogramType});
        BERTLV pinBlock=new BERTLV("FF72",cryptogram);
        BERTLV pka=new BERTLV("FF24",PKIceil);
        BERTLV pkaExp=new BERTLV("FF25",expDate);
        BERTLV pkaExt=new BERTLV("FF07",exp);
        BERTLV pkaEffect=new BERTLV("5F24",effectDate);
        // The list order is FF72 (cryptogram), FF45 (cryptogramType), FF24 (PKIceil), FF25
        // (expDate), FF07 (exp), 5F24 (effectDate). When editing, go by each constructor's tag and
        // argument, not by the local variable names.
        rs.add(pinBlock);
        rs.add(bertlv);
        rs.add(pka);
        rs.add(pkaExp);
        rs.add(pkaExt);
        rs.add(pkaEffect);
        binaryMesage.setData(TlvUtils.makeTlvHex(rs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * INS 0x09 with P1 0x02, next to the keyboard builders' P1 0x00 and 0x01. The p1 argument
     * lands in P2. An IOException from the stream leaves through the throws clause.
     */
    public BinaryMessage buildWaitForInputData(String msg,byte p1,byte beep,byte ms,int timeout)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x09);
        binaryMesage.setP1((byte) 0x02);
        binaryMesage.setP2(p1);
        List<BERTLV> rs=new ArrayList<>();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MPosScreenLine screenLine = new
                MPosScreenLine
                (1, MPosScreenLine.AlignPosition.MID, msg);
        bos.write(screenLine.toBytesArray());
        BERTLV bertlv=new BERTLV("FF15",bos.toByteArray());
        BERTLV beepFlag=new BERTLV("FF17",new byte[]{beep});
        // List order is FF15 (one centred line numbered 1), FF17 (beep), FF06 (the timeout's low
        // byte, so 300 gives 0x2C), then FF32 (ms).
        BERTLV hold=new BERTLV("FF06",new byte[]{(byte) (timeout & 0xff)});
        BERTLV delay=new BERTLV("FF32",new byte[]{ms});
        rs.add(bertlv);
        rs.add(beepFlag);
        rs.add(hold);
        rs.add(delay);
        binaryMesage.setData(TlvUtils.makeTlvHex(rs));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * INS 0x8D family. P1 0x00 sends data as one FF78 entry serialized alone, and P1 0x01 is
     * buildCreateQrCodeImage.
     */
    public BinaryMessage buildLoadQrCodePublicKey(byte[] data)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8D);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        binaryMesage.setData(new BERTLV("FF78",data).toBERTLVByteArray());
        return binaryMesage;
    }

    public BinaryMessage buildCreateQrCodeImage(String msg,byte hold)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8D);
        binaryMesage.setP1((byte) 0x01);
        binaryMesage.setP2((byte) 0x00);
        // msg is encoded with the platform default charset. hold is one byte under FF06, after
        // FF36.
        BERTLV bertlv=new BERTLV("FF36",msg.getBytes());
        BERTLV holdScreen=new BERTLV("FF06",new byte[]{hold});
        List<BERTLV> rs=new ArrayList<>();
        rs.add(bertlv);
        rs.add(holdScreen);
        binaryMesage.setData(TlvUtils.makeTlvHex(rs));
        return binaryMesage;
    }

    public BinaryMessage buildGetSignImage(byte[] data,byte keyId)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x11);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> list=new ArrayList<>();
        // FF06 carries the low byte of keyId, and FF34 carries the data. The header matches
        // buildGetSignatureData.
        BERTLV key_seq=new BERTLV("FF06",new byte[]{(byte) (keyId& 0xff)});
        BERTLV key_data=new BERTLV("FF34",data);
        list.add(key_seq);
        list.add(key_data);
        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Makes a new BasicResponsePacket on each call and lets its fromBytes read buffer. The factory
     * keeps nothing, so one reply never carries into the next parse.
     */
    public BasicResponsePacket parseResponse(byte[] buffer){
        BasicResponsePacket basicResponsePacket = new BasicResponsePacket();
        basicResponsePacket.fromBytes(buffer);
        return basicResponsePacket;
    }

    /**
     * FF06 takes pkIndex's low byte, so 260 gives 0x04. FF34 is always present: the caller's data,
     * or when data is null, the bytes decoded from the hex string "00". Same header as
     * buildGetSignImage.
     */
    public BinaryMessage buildGetSignatureData(int pkIndex,byte[] data)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x11);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        List<BERTLV> list=new ArrayList<>();
        BERTLV key_seq=new BERTLV("FF06",new byte[]{(byte) (pkIndex& 0xff)});
        list.add(key_seq);
        if (data!=null){
            BERTLV key_data=new BERTLV("FF34",data);
            list.add(key_data);
        }else{
            BERTLV key_data=new BERTLV("FF34", ByteUtils.hexString2ByteArray("00"));
            list.add(key_data);
        }
        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        return binaryMesage;
    }

    /**
     * Both random-code forms share INS 0x8A, P1 0x08 and P2 0x00. This one sends no data.
     */
    public BinaryMessage buildGetRandomCode() throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x08);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildGetRandomCode(byte[] pinData) throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x08);
        // This uses the same header as buildGetRandomCode. The only difference is the FF40 entry holding
        // pinData.
        binaryMesage.setData(new BERTLV("FF40",pinData).toBERTLVByteArray());
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    /**
     * pinData.toTLVs() becomes the whole data field under P1 0x09.
     */
    public BinaryMessage buildEncryptPin(EncryptPinData pinData) throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x09);
        binaryMesage.setData(TlvUtils.makeTlvHex(pinData.toTLVs()));
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    /**
     * INS 0x10 family, where P1 picks the step: 0x00 activate, 0x01 authenticate, 0x02 read, 0x03
     * write, 0x04 add, 0x05 subtract, 0x06 copy, 0x07 power off, 0x10 secure read, 0x11 secure
     * write. P2 is 0x00 in all of them, and this one sends no data.
     */
    public BinaryMessage buildActiveM1Card() throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x00);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildAuthM1Card(M1CardAuthModel model)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x01);
        List<BERTLV> list=new ArrayList<>();
        // FF34 holds the hex-decoded card crypt, and FF35 the sector number's low byte.
        BERTLV serial=new BERTLV("FF34",ByteUtils.hex2byte(model.getCardCrypt()));
        list.add(serial);
        BERTLV sn=new BERTLV("FF35",new byte[]{(byte) (model.getSectorNo()&0xff)});
        list.add(sn);
        byte[] kt= new byte[1];
        com.landicorp.robert.comm.util.StringUtil.hexStr2Bytes("00");
        // FF36 is 0x00 when getCyptType() equals CRYPT_A and 0x01 for any other value. compareTo
        // on an enum is zero only for the same constant, and a null type throws
        // NullPointerException.
        if (model.getCyptType().compareTo(BasicReaderListeners.CryptType.CRYPT_A)==0){
            kt[0]=0x00;
            list.add(new BERTLV("FF36",kt));
        }else{
            kt[0]=0x01;
            list.add(new BERTLV("FF36",kt));
        }

        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildReadM1CardData(int sectorNO) throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x02);
        // The sector number's low byte is the only data, as a lone DF37 entry, so sector 260
        // becomes 0x04.
        binaryMesage.setData(new BERTLV("DF37",new byte[]{(byte) (sectorNO&0xff)}).toBERTLVByteArray());
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildWriteM1CardData(int sectorNo,byte[] data)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x03);
        List<BERTLV> list=new ArrayList<>();
        // DF37 (sector) comes first, then DF38 holding the block data as given.
        BERTLV sn=new BERTLV("DF37", new byte[]{(byte) (sectorNo & 0xff)});
        BERTLV sector=new BERTLV("DF38",data);
        list.add(sn);
        list.add(sector);
        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildAddDataToM1Card(int sectorNO,byte[] data)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x04);
        List<BERTLV> list=new ArrayList<>();
        // buildAddDataToM1Card and buildSubDataFromM1Card both put their data under DF39. Only P1 (0x04 or 0x05) tells
        // them apart.
        BERTLV sn=new BERTLV("DF37", new byte[]{(byte) (sectorNO & 0xff)});
        BERTLV sector=new BERTLV("DF39",data);
        list.add(sn);
        list.add(sector);
        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildSubDataFromM1Card(int sectorNo,byte[] data)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x05);
        List<BERTLV> list=new ArrayList<>();
        // Same layout as buildAddDataToM1Card: sector under DF37, then the data under DF39.
        BERTLV sn=new BERTLV("DF37", new byte[]{(byte) (sectorNo & 0xff)});
        BERTLV sector=new BERTLV("DF39",data);
        list.add(sn);
        list.add(sector);
        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildCopyDataFromM1Card(int sectorNo,int counter)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x06);
        List<BERTLV> list=new ArrayList<>();
        BERTLV sn=new BERTLV("DF37", new byte[]{(byte) (sectorNo & 0xff)});
        // DF37 sector then DF4A counter, each cut to one byte.
        BERTLV sector=new BERTLV("DF4A",new byte[]{(byte) (counter&0xff)});
        list.add(sn);
        list.add(sector);
        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    /**
     * P1 0x07, header-only, with no sector selector.
     */
    public BinaryMessage buildPowerOffW1Card() throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x07);
        binaryMesage.setData(null);
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    };

    public BinaryMessage buildSecureReadM1CardData(String counter,int secNo,byte cryptType)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x10);
        List<BERTLV> list=new ArrayList<>();
        // counter is hex text decoded by ByteUtils.hex2byte, and secNo keeps its low byte.
        BERTLV sn=new BERTLV("DF34",ByteUtils.hex2byte(counter));
        BERTLV sectorNo=new BERTLV("DF35",new byte[]{(byte) (secNo&0xff)});
        BERTLV bertlv=new BERTLV("DF36",new byte[]{cryptType});
        // List order is DF35, DF36, DF34, so the counter goes last even though it is created
        // first.
        list.add(sectorNo);
        list.add(bertlv);
        list.add(sn);
        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildSecureWriteM1CardData(String counter,int secNo,byte cryptType,String sectorCrypt)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x10);
        binaryMesage.setP1((byte) 0x11);
        List<BERTLV> list=new ArrayList<>();
        BERTLV sn=new BERTLV("DF34",ByteUtils.hex2byte(counter));
        BERTLV sectorCrpt=new BERTLV("DF38",ByteUtils.hex2byte(sectorCrypt));
        BERTLV sectorNo=new BERTLV("DF35",new byte[]{(byte) (secNo&0xff)});
        BERTLV bertlv=new BERTLV("DF36",new byte[]{cryptType});
        // This is the same as buildSecureReadM1CardData with a fourth entry added last: DF38, the hex-decoded
        // sector crypt.
        list.add(sectorNo);
        list.add(bertlv);
        list.add(sn);
        list.add(sectorCrpt);
        binaryMesage.setData(TlvUtils.makeTlvHex(list));
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildEncryptData(byte[] count)throws Exception{
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x06);
        // This uses the same INS, P1 and P2 as buildGetCipherData. Only the data differs: one FF10 entry
        // here, FF72 and FF40 there.
        binaryMesage.setData(new BERTLV("FF10",count).toBERTLVByteArray());
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x00);
        return binaryMesage;
    }

    public BinaryMessage buildDecryptData(byte[] data) throws Exception {
        BasicRequestPacket binaryMesage=new BasicRequestPacket();
        binaryMesage.setCla((byte) 0xFF);
        binaryMesage.setIns((byte) 0x8A);
        binaryMesage.setP1((byte) 0x06);
        // This matches buildEncryptData except for P2, which is 0x01 here and 0x00 there.
        binaryMesage.setData(new BERTLV("FF10",data).toBERTLVByteArray());
        binaryMesage.setLe((byte) 0x00);
        binaryMesage.setP2((byte) 0x01);
        return binaryMesage;
    }
}
