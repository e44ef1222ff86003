package com.landicorp.bluetooth.comm.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯业务层传输数据包结构
 */
public class CommPacket {

	/**
	 * 初始化数据包结构
	 */
	public CommPacket() {
		// extra is not reset here. It keeps its field initializer, null, and a null body or extra
		// adds no bytes.
		headerFlag = 0;
		trailer = 0;
		address = 0;
		dataLength = 0;
		command = 0;
		checksum = 0;
		body = null;
	}

	/**
	 * @return the command
	 */
	public byte getCommand() {
		return command;
	}

	/**
	 * @param commandType
	 *            the command to set
	 */
	public void setCommand(byte commandType) {
		this.command = commandType;
	}

	/**
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(int address) {
		this.address = address;
	}

	/**
	 * @return the dataLength
	 */
	public short getDataLength() {
		return dataLength;
	}

	/**
	 * @param dataLength
	 *            the dataLength to set
	 */
	public void setDataLength(short dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * @return the trailer
	 */
	public byte getTrailer() {
		return trailer;
	}

	/**
	 * @param trailer
	 *            the trailer to set
	 */
	public void setTrailer(byte trailer) {
		this.trailer = trailer;
	}

	/**
	 * @return the headerFlag
	 */
	public byte getHeaderFlag() {
		return headerFlag;
	}

	/**
	 * @param headerFlag
	 *            the headerFlag to set
	 */
	public void setHeaderFlag(byte headerFlag) {
		this.headerFlag = headerFlag;
	}

	/**
	 * @return the checksum
	 */
	public byte getChecksum() {
		return checksum;
	}

	/**
	 * @param checksum
	 *            the checksum to set
	 */
	public void setChecksum(byte checksum) {
		this.checksum = checksum;
	}

	/**
	 * @return the extra
	 */
	public List<Byte> getExtra() {
		return extra;
	}

	/**
	 * @param extra
	 *            the extra to set
	 */
	public void setExtra(List<Byte> extra) {
		this.extra = extra;
	}

	/**
	 * @return the body
	 */
	public List<Byte> getBody() {
		return body;
	}

	/**
	 * @param body
	 *            the body to set
	 */
	public void setBody(List<Byte> body) {
		this.body = body;
	}

	/**
	 * Layout: header, command, address (2 bytes, high first), dataLength (2 bytes, high first),
	 * body, checksum, trailer, extra. Example: a 3-byte body and no extra give 3 + 8 = 11 bytes.
	 */
	public byte[] toBytes() {
		int length = 0; // 长度:头+指令+地址+长度+BODY+校验+尾+EXTRA

		if (this.extra != null) {
			length += extra.size();
		}
		if (this.body != null) {
			length += body.size();
		}
		length = length + 8; // 头 + 指令 + 地址(2) + 长度(2) + 校验 + 尾
		byte[] bytes = new byte[length];
		int activeI = 0;
		bytes[activeI++] = headerFlag;
		bytes[activeI++] = command;
		// Only the low 16 bits of address are written. Higher bits are dropped.
		bytes[activeI++] = (byte) (address >> 8 & 0xFF);
		bytes[activeI++] = (byte) (address & 0xFF);

		// dataLength and checksum are written as stored and are never derived from body here.
		// Callers must set both.
		bytes[activeI++] = (byte) (dataLength >> 8 & 0xFF);
		bytes[activeI++] = (byte) (dataLength & 0xFF);
		if (this.body != null) {
			for (int i = 0; i < body.size(); i++, activeI++) {
				bytes[activeI] = (body.get(i)).byteValue();
			}
		}
		bytes[activeI++] = checksum;
		bytes[activeI++] = trailer;
		if(this.extra!=null){
			for (int i = 0; i < extra.size(); i++, activeI++) {
				bytes[activeI] = (extra.get(i)).byteValue();
			}
		}
		return bytes;
	}

	/**
	 * Must produce the same byte order as toBytes. Change both together when the frame format
	 * changes.
	 */
	public List<Byte> toByteList() {
		int length = 0; // 长度:头+指令+地址+长度+BODY+校验+尾+EXTRA

		if (this.extra != null) {
			length += extra.size();
		}
		if (this.body != null) {
			length += body.size();
		}
		
		length += 8;// 头 + 指令 + 地址(2) + 长度(2) + 校验 + 尾
		
		List<Byte>  bytes =new ArrayList<Byte>(length);
		bytes.add(headerFlag);
		bytes.add(command);
		
		bytes.add((byte) (address >> 8 & 0xFF));
		bytes.add((byte) (address & 0xFF));

		bytes.add((byte) (dataLength >> 8 & 0xFF));
		bytes.add((byte) (dataLength & 0xFF));
		if(this.body != null){
			bytes.addAll(body);
		}
		bytes.add(checksum);
		bytes.add(trailer);
		
		if(this.extra != null){
			bytes.addAll(extra);
		}
		
		return bytes;
	}

	private byte headerFlag = 0;

	private byte trailer = 0;

	private int address = 0;

	private short dataLength = 0; // 数据长度

	private byte command = 0;

	private byte checksum = 0;

	private List<Byte> body = null;

	private List<Byte> extra = null;

}
