/*
 * Holds one protocol frame: a command code byte, an optional byte payload, a sequence number and a
 * completion flag, with plain accessors.
 */
package com.landicorp.bluetooth.comm.api;

import java.util.List;

public class CommFrame {

	public CommFrame(byte username,List<Byte> cmd){
		this.code = username;
		// Codes 0x41 ('A') and 'N' never keep a payload; any cmd given with them is dropped and
		// payload is null.
		if(username!=0x41&&username!='N'){
			this.payload= cmd;
		}else{
			payload=null;
		}
		
	}

	public CommFrame() {
		code = 0x41;
		payload = null;
	}

	// 指令码，'A' 与 'N' 不带数据
	private byte code;

	private List<Byte> payload = null;

	private int sequence;

	private boolean complete;

	public byte getCode() {
		return code;
	}

	public void setCode(byte code) {
		this.code = code;
	}

	public void setPayload(List<Byte> payload) {
		this.payload = payload;
	}

	public List<Byte> getPayload() {
		return payload;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

}
