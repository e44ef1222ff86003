package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.util.LogPrefix;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends upgrade files to the device over Bluetooth, framing each file through downloadData and
 * closing the batch with a fixed end frame.
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	static final String tag = "BluetoothCommManager";

    private enum FrameField {
    	STX,				// Start frame identifier
    	FRAMETYPE,			// Frame type field
        FRAMENUMBER_HI,     // Frame sequence number (high byte first)
        FRAMENUMBER_LO,     // Frame sequence number (low byte second)
        FRAMELENGTH_HI,		// Frame length
        FRAMELENGTH_LO,
        FRAMEDATA,          // Frame data
        FRAMELRC,			// Frame LRC
        FRAMEETX			// End frame identifier
    }
    
    private enum ConnectState {NOTSTART, START, FINISHED};
    
    private boolean connected = false;
    private int retryCount2 = 0;
    private boolean downloadIdle = true;

    public static final int STATE_CONNECTED2 = 2;
    
    // For upgrades
    private int downloadMode = 0;
    private List<Byte> downloadBuffer = new ArrayList<Byte>();	
	private ConditionVariable downloadCondition = null;
	
	private byte[] receiveBuffer2 = new byte[512];
	private int downloadOffset = 0;

	private boolean downloading = false;
	private boolean downloadAborted = false;
	private DownloadCallback downloadCallback = null;
	private DownloadCallback pendingCallback = null;
	private int totalFrameCount = 0;
	private int downloadTotal = 0;
	private boolean downloadStarted = false;
	
	
	private enum DownloadState {
		DOWNLOAD_START,
    	DOWNLOAD_END,
    	DOWNLOAD_SEND_OK,
    	DOWNLOAD_RECEIVE,
    	DOWNLOAD_TIMEOUT,
    	DOWNLOAD_ERROR,
	}
	
	/**
	 * End frame sent after every file has gone through. Its first byte is 0x60 and the other four
	 * are 0x55.
	 */
	private byte[] endFrame = {0x60, 0x55, 0x55, 0x55, 0x55};
	private DownloadState downloadState = DownloadState.DOWNLOAD_START;
	
	private static final int FILE_TYPE_CTRL = 0;
    private static final int FILE_TYPE_USER = 1;
    private static final int FILE_TYPE_PARA = 2;
    private static final int FILE_TYPE_FORM = 3;
    private static final int FILE_TYPE_FONT = 4;
    private static final int FILE_TYPE_USCFG = 5;
    private static final int FILE_TYPE_DBCFG = 6;
    private static final int FILE_TYPE_PROMPT = 7;
    private static final int FILE_TYPE_BTFW = 8;
    private static final int FILE_TYPE_GM = 9;
    /**
     * Used for a whole file whose 16-byte tag matches none of the known names. It is sent as a
     * single file instead of being rejected.
     */
    private static final int FILE_TYPE_NO_SUPPORT = 51;	// To support upgrading other files besides our specified files
    
	/**
	 * Checks one uns table entry. len must be at least 16 because the first 16 bytes of each
	 * sub-file are read as its type tag. Comparing len with total - offset, not offset + len with
	 * total, keeps a large offset from overflowing. Example: total 1000, offset 900, len 100
	 * passes; len 101 fails.
	 */
	private static boolean isUnsEntryInRange(int total, int offset, int len) {
		return offset >= 0 && len >= 16 && len <= total - offset;
	}

	/**
	 * Resets the download state and reports -13 from a new thread. It returns before anything is
	 * sent, so it is safe to call before the 0x70 header goes out.
	 */
	private void abortInvalidUns() {
		downloadBuffer.clear();
		downloading = false;
		downloadAborted = false;
		downloadOffset = 0;
		downloadIdle = true;
		downloadState = DownloadState.DOWNLOAD_END;
		new Thread(){
			public void run() {
				if (downloadCallback != null)
					downloadCallback.onDownloadError(-13);
			}
		}.start();
	}

	/**
	 * Sends rawFileData as either a uns bundle or one plain file. Order: a 0x70 header with CRC,
	 * wait for the reply, each file through downloadData, then the end frame with its own wait.
	 * Every exit path clears the buffer and sets downloading false, downloadIdle true and
	 * downloadState DOWNLOAD_END.
	 */
	private void downloadBytes(final byte[] rawFileData, final DownloadCallback cb) {
		// Kept apart from downloadCallback because the not-open branch never assigns
		// downloadCallback. Its error thread reads pendingCallback instead.
		pendingCallback = cb;
		if (connected == false) {		// Communication passage is not open, log an error and return
			BluetoothLogger.error(tag, LogPrefix.get() + " Device is not open");
			downloadBuffer.clear();
			downloading = false;
			downloadAborted = false;
			downloadOffset = 0;
			downloadState = DownloadState.DOWNLOAD_END;
			downloadIdle = true;
			
			new Thread(){
				public void run() {
					if (pendingCallback != null)
						pendingCallback.onDownloadError(-6);
				}
			}.start();
		} else {
			downloadCallback = cb;
			downloading = true;
			downloadState = DownloadState.DOWNLOAD_START;
			downloadIdle = false;
			downloadAborted = false;
			downloadOffset = 0;
			
			// Clear the receive buffer first
			for (int i = 0; i < this.receiveBuffer2.length; i++) {
				this.receiveBuffer2[i] = 0;
			}
			
			int fileType = -1;
			
			int i, j, k, h;
			int fileOffSet;
			int fileLen;
			int fileNum;
			int singleFileTotalFrame;
			int subFileType;
			
			final int byteCount = rawFileData.length;
			
			/*--------------------obtain information of uns file--------------------*/
			byte[] ctrlDataTemp;
			String as = "UTF-8";
			String ctrlData;
			
			byte uns_CRC16_hi = 0;
			byte uns_CRC16_low = 0;
			byte cac_uns_CRC16_hi = 0;
			byte cac_uns_CRC16_low = 0;		
			short cac_uns_CRC16 = 0;
		
			// In mode 0 the first 16 bytes are a type tag, so rawFileData needs at least 16 bytes
			// here. In mode 1, or any other mode, there is no tag and the data takes the
			// plain-file path below.
			if (downloadMode == 0) {
				/**Read uns description information*/
				ctrlDataTemp =  new byte[16];
				for (int k1 = 0; k1 < 16; k1++) {
					ctrlDataTemp[k1] = rawFileData[k1];
				}
				try {
					ctrlData = new String(ctrlDataTemp, new String(as));
					BluetoothLogger.warn(tag, LogPrefix.get() + "fileTypeString=" + ctrlData);
					// Tags are tested with contains in this order and the first match wins. A tag
					// holding both "PAR" and "LANDI-UNS" is treated as PARA, and "GM" only counts
					// when no longer name matched.
					if (ctrlData.contains("CTRL")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is CTRL file");
						fileType = FILE_TYPE_CTRL;
					} else if (ctrlData.contains("USER")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is USER file");
						fileType = FILE_TYPE_USER;
					} else if (ctrlData.contains("PAR")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is PARA file");
						fileType = FILE_TYPE_PARA;
					} else if (ctrlData.contains("LANDI-UNS")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is UNS file");
						fileType = FILE_TYPE_FORM;
					}else if (ctrlData.contains("FONT")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is FONT file");
						fileType = FILE_TYPE_FONT;
					}else if (ctrlData.contains("USCFG")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is USCFG file");
						fileType = FILE_TYPE_USCFG;
					}else if (ctrlData.contains("DBCFG")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is DBCFG file");
						fileType = FILE_TYPE_DBCFG;
					}else if (ctrlData.contains("PMPT")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is PROMPT file");
						fileType = FILE_TYPE_PROMPT;
					}else if (ctrlData.contains("BTFW")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is BTFW file");
						fileType = FILE_TYPE_BTFW;
					}else if (ctrlData.contains("GM")) {
						BluetoothLogger.warn(tag, LogPrefix.get() + "file is GM file");
						fileType = FILE_TYPE_GM;
					} else {
						BluetoothLogger.error(tag, LogPrefix.get() + "no surport type, set type=NO_SUPPORT, then download it to mPOS directly");
						fileType = FILE_TYPE_NO_SUPPORT;
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLogger.error(tag, LogPrefix.get() + "download:UnsupportedEncodingException");
				}
			} else if (downloadMode == 1) {
				fileType = 50;
			}
				
			i = 0;
			int data_CRC16_hi = 0;
			int data_CRC16_low = 0;
			short data_CRC16 = 0;
			
			if (fileType == FILE_TYPE_FORM) {
				this.downloadStarted = true;
				// Bytes 16..19 hold the bundle CRC and the file count, so fewer than 20 bytes
				// cannot be parsed.
				if (byteCount < 20) {
					BluetoothLogger.error(tag, LogPrefix.get() + "uns header too short, size=" + byteCount);
					abortInvalidUns();
					return;
				}
				uns_CRC16_low = rawFileData[16];
				uns_CRC16_hi = rawFileData[17];
				// File count, low byte first. The mask undoes sign extension: bytes 0x03,0x01 give
				// 3 + 256 = 259.
				fileNum = (((int) rawFileData[18]) & 0xFF) + ((256 * (int) rawFileData[19]) & 0xFF00);
				BluetoothLogger.warn(tag, LogPrefix.get() + "rawFileData[16]="+rawFileData[16] + ",rawFileData[17]="+rawFileData[17]  + ",rawFileData[18]="+rawFileData[18]  + ",rawFileData[19]="+rawFileData[19]);
				BluetoothLogger.warn(tag, LogPrefix.get() + "((int)rawFileData[18])&0xff="+ (((int) rawFileData[18]) & 0xFF));
				BluetoothLogger.warn(tag, LogPrefix.get() + "fileNum="+ fileNum);
				// The file table starts at byte 128, with 32 bytes per entry. Example: fileNum 2
				// needs at least 192 bytes. Even at the largest count, 65535, the product cannot
				// overflow.
				if (128 + fileNum * 32 > byteCount) {
					BluetoothLogger.error(tag, LogPrefix.get() + "uns file table out of range, fileNum=" + fileNum + ",size=" + byteCount);
					abortInvalidUns();
					return;
				}

			
				/**计算校验uns_CRC16*/
				BluetoothLogger.warn(tag, LogPrefix.get() + "uns_CRC16_hi="+uns_CRC16_hi + ",uns_CRC16_low="+uns_CRC16_low);
				
				// The CRC covers the file count, the table and all file data, but not the 16-byte
				// tag or the two stored CRC bytes at 16 and 17.
				byte[] cal_uns_CRC =  new byte[byteCount-18];
				for (k = 18; k < rawFileData.length; k++) {	// CRC covers everything after the first 18 bytes
					cal_uns_CRC[k-18] = rawFileData[k];
				}
				Crc16Calculator crc16Cal=new Crc16Calculator();
				cac_uns_CRC16 = (short) crc16Cal.crc16(cal_uns_CRC);
				
				cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
				cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
				BluetoothLogger.warn(tag, LogPrefix.get() + "cac_uns_CRC16_hi="+ (cac_uns_CRC16_hi&0xff)  + ",cac_uns_CRC16_low="+(cac_uns_CRC16_low&0xff) + ",cac_uns_CRC16="+ (cac_uns_CRC16&0xFFFF));	
				
				// The stored CRC is low byte first, at 16, then high byte at 17. Both halves must
				// match.
				if ((cac_uns_CRC16_low != uns_CRC16_low) || (cac_uns_CRC16_hi != uns_CRC16_hi)) { 
					BluetoothLogger.error(tag, LogPrefix.get() + "uns CRC wrong");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					this.downloadState = DownloadState.DOWNLOAD_END;
					new Thread(){
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-13);
						}
					}.start();
					return;
				}
				
				// This first pass checks every entry and counts frames before anything is sent. A
				// bad entry therefore aborts without leaving a partial upgrade on the device.
				totalFrameCount = 0;
				k = 0;
				downloadTotal = 0;
				for (k = 0; k < fileNum; k++) {
					// Offset and length are 32-bit little-endian values at entry bytes 0..3 and
					// 4..7. Example: 00 10 00 00 gives 4096. If the top byte is 0x80 or higher the
					// value is negative, and isUnsEntryInRange rejects it.
					fileOffSet=(256*256*256*(int)rawFileData[131+k*32] & 0xFF000000)+
							 (256*256*(int)rawFileData[130+k*32] & 0xFF0000)+
							 (256*(int)rawFileData[129+k*32] & 0xFF00) + ((int)rawFileData[128+k*32] & 0xFF);
					fileLen=(256*256*256*(int)rawFileData[135+k*32] & 0xFF000000)+
							 (256*256*(int)rawFileData[134+k*32] & 0xFF0000)+
							 (256*(int)rawFileData[133+k*32] & 0xFF00) + ((int)rawFileData[132+k*32] & 0xFF);
					BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);
					if (!isUnsEntryInRange(byteCount, fileOffSet, fileLen)) {
						BluetoothLogger.error(tag, LogPrefix.get() + "k="+k+",uns file entry out of range");
						abortInvalidUns();
						return;
					}
					ctrlDataTemp = new byte[16];//文件类型
					//获取文件类型
					for (h = 0; h < 16; h++) {
						ctrlDataTemp[h] = rawFileData[h + fileOffSet];
					}
					subFileType =  -1;
					try {
						ctrlData = new String(ctrlDataTemp, new String(as));
						BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",fileTypeString=" + ctrlData);
						if (ctrlData.contains("CTRL")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is CTRL file");
							subFileType = FILE_TYPE_CTRL;
						} else if (ctrlData.contains("USER")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is USER file");
							subFileType = FILE_TYPE_USER;
						} else if (ctrlData.contains("PAR")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is PARA file");
							subFileType = FILE_TYPE_PARA;
							// The range check above used the full length. Only the frame count
							// uses the 8192 cap.
							if (fileLen > 8192) {
								BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",PARA file--fileLen="+fileLen);
							}
						}else if (ctrlData.contains("FONT")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is FONT file");
							subFileType = FILE_TYPE_FONT;
						} else if (ctrlData.contains("USCFG")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is USCFG file");
							subFileType = FILE_TYPE_USCFG;
						} else if (ctrlData.contains("DBCFG")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is DBCFG file");
							subFileType = FILE_TYPE_DBCFG;
						} else if (ctrlData.contains("PMPT")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is PROMPT file");
							subFileType = FILE_TYPE_PROMPT;
						}else if (ctrlData.contains("BTFW")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is BTFW file");
							subFileType = FILE_TYPE_BTFW;
						}else if (ctrlData.contains("GM")) {
							BluetoothLogger.warn(tag, LogPrefix.get() + "k="+k+",file is GM file");
							subFileType = FILE_TYPE_GM;
						} else {
							// An unknown sub-file tag inside a bundle is an error (-2), unlike an
							// unknown whole-file tag, which is sent anyway.
							BluetoothLogger.error(tag, LogPrefix.get() + "k="+k+",no surport type--0");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadIdle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							new Thread(){
								public void run() {
									if (downloadCallback != null)
										downloadCallback.onDownloadError(-2);
								}
							}.start();							
							return;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLogger.error(tag, LogPrefix.get() + "i="+i+",UnsupportedEncodingException--11");
					}
							
					// Frames are 4 KB, rounded up. Example: fileLen 10000 gives (10000 + 4095) /
					// 4096 = 3.
					singleFileTotalFrame = (fileLen + (4 * 1024) - 1) / (4 * 1024);
					totalFrameCount += singleFileTotalFrame;
					BluetoothLogger.warn(tag, LogPrefix.get() +  "k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);
				}
				BluetoothLogger.warn(tag, LogPrefix.get() +  "AllFileTotalFrame="+totalFrameCount);
					

				/**下载uns8 处理*/
				downloadBuffer.clear();
				downloadBuffer.add((byte) 0x70);
				downloadBuffer.add((Byte) uns_CRC16_hi);
				downloadBuffer.add((Byte) uns_CRC16_low);
				// Set before the exchange and cleared on every exit path below.
				downloadAborted = true;
				downloadIdle = false;
				// The bundle header is 0x70, then the stored CRC high byte, then the low byte.
				// This is the reverse of their order in the file.
				int downloadSendResult = exchangeData3(downloadBuffer, 1000L);
				
				if(downloadSendResult<0){
					BluetoothLogger.warn(tag, LogPrefix.get() +  "downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadIdle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					new Thread(){
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-3);
						}
					}.start();
					return;
				}
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition block");
				// downloadState is changed outside this method while it waits. block returns after
				// 10 s even without a signal, so the state check below is what tells a reply from
				// a timeout. close re-arms the condition for the next wait.
				downloadCondition.block(10000);					// wait at most 10 seconds
				downloadCondition.close();
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition close");
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownloadState="+downloadState);
				
				// The timeout and error branches return without calling the callback.
				if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
					switch(downloadState)
					{
						case DOWNLOAD_TIMEOUT:
							BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_TIMEOUT");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadState = DownloadState.DOWNLOAD_END;
							downloadIdle = true;
							return;
						case DOWNLOAD_ERROR:
							BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_ERROR");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadState = DownloadState.DOWNLOAD_END;
							downloadIdle = true;
							return;
						default:
							BluetoothLogger.error(tag, LogPrefix.get() +  "default--DOWNLOAD_ERROR");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadState = DownloadState.DOWNLOAD_END;
							downloadIdle = true;
							return;
					}
				}
				
				i = 0;
				// The table is parsed and checked again here because this loop does the sending. i
				// counts files whose downloadData returned 0.
				while (i < fileNum) {
					fileOffSet=(256*256*256*(int)rawFileData[131+i*32] & 0xFF000000)+
							 (256*256*(int)rawFileData[130+i*32] & 0xFF0000)+
							 (256*(int)rawFileData[129+i*32] & 0xFF00) + ((int)rawFileData[128+i*32] & 0xFF);
					fileLen=(256*256*256*(int)rawFileData[135+i*32] & 0xFF000000)+
							 (256*256*(int)rawFileData[134+i*32] & 0xFF0000)+
							 (256*(int)rawFileData[133+i*32] & 0xFF00) + ((int)rawFileData[132+i*32] & 0xFF);
					BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);
					if (!isUnsEntryInRange(byteCount, fileOffSet, fileLen)) {
						BluetoothLogger.error(tag, LogPrefix.get() + "i="+i+",uns file entry out of range");
						abortInvalidUns();
						return;
					}
					// The full entry is copied before any PARA cap, so the 16-byte tag read below
					// always falls inside it.
					byte[] rawFileData2 = new byte[fileLen];
					for (j = fileOffSet; j < fileOffSet + fileLen; j++) {
						rawFileData2[j - fileOffSet] = rawFileData[j];
					}
						
					ctrlDataTemp = new byte[16];//文件类
					//获取文件类
					for (h = 0; h < 16; h++) {
						ctrlDataTemp[h] = rawFileData2[h];
					}
					subFileType =  -1;
					try {
						ctrlData = new String(ctrlDataTemp, new String(as));
						BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",fileTypeString=" + ctrlData);
						if (ctrlData.contains("CTRL")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is CTRL file");
							subFileType = FILE_TYPE_CTRL;
						} else if (ctrlData.contains("USER")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is USER file");
							subFileType = FILE_TYPE_USER;
						} else if (ctrlData.contains("PAR")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is PARA file");
							subFileType = FILE_TYPE_PARA;
							if (fileLen > 8192) {
								BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",PARA file--fileLen="+fileLen+",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",PARA file--fileLen="+fileLen);
							}
						}else if (ctrlData.contains("FONT")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is FONT file");
							subFileType = FILE_TYPE_FONT;
						} else if (ctrlData.contains("USCFG")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is USCFG file");
							subFileType = FILE_TYPE_USCFG;
						} else if (ctrlData.contains("DBCFG")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is DBCFG file");
							subFileType = FILE_TYPE_DBCFG;
						} else if (ctrlData.contains("PMPT")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is PROMPT file");
							subFileType = FILE_TYPE_PROMPT;
						}else if (ctrlData.contains("BTFW")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is BTFW file");
							subFileType = FILE_TYPE_BTFW;
						}else if (ctrlData.contains("GM")) {
							BluetoothLogger.warn(tag, LogPrefix.get() +  "i="+i+",file is GM file");
							subFileType = FILE_TYPE_GM;
						} else {
							BluetoothLogger.error(tag, LogPrefix.get() +  "i="+i+",no surport type--0");
							downloadBuffer.clear();
							downloading = false;
							downloadAborted = false;
							downloadOffset = 0;
							downloadState = DownloadState.DOWNLOAD_END;
							downloadIdle = true;
							new Thread() {
								public void run() {
									if (downloadCallback != null)
										downloadCallback.onDownloadError(-2);
								}
							}.start();
							
							return;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLogger.error(tag, LogPrefix.get() + "i="+i+",UnsupportedEncodingException--11");
					}
						
						/**数据下载，参数文件仅下载前8KB数据*/
					if (subFileType == FILE_TYPE_PARA) {
						byte[] parserData = new byte[fileLen];
						for (k = 0; k < fileLen; k++) {
							parserData[k] = rawFileData2[k];
						}
						if (downloadData(parserData, subFileType, fileLen) != 0) {
							// The first failing file stops the loop. i then stays below fileNum,
							// so the end frame is never sent.
							break;
						}	
					} else {
						if (downloadData(rawFileData2, subFileType, fileLen) != 0) {
							break;
						}
					}
					// Counts frames of completed files using the capped length, so a large PARA
					// file adds 2.
					downloadTotal += (fileLen + (4 * 1024) - 1) / (4 * 1024); 
					i++;
				}
			} else {
				BluetoothLogger.warn(tag, LogPrefix.get() +  " not uns file");
				Crc16Calculator crc16Cal=new Crc16Calculator();
				// A plain file's CRC covers every byte, tag included. It is sent high byte first.
				data_CRC16 = (short) crc16Cal.crc16(rawFileData);
				
				data_CRC16_low = (int) (data_CRC16 & 0xFF);
				data_CRC16_hi = (int) ((data_CRC16 >> 8) & 0xFF);
				BluetoothLogger.warn(tag, LogPrefix.get() +  "0x70+crc-- data_CRC16 = "+  (data_CRC16 & 0xFFFF)+ ",data_CRC16_hi="+ (data_CRC16_hi & 0xFF)+  ",data_CRC16_low="+(data_CRC16_low&0xff));
				

				/**下载uns8 处理*/
				downloadBuffer.clear();
				downloadBuffer.add((byte) 0x70);
				downloadBuffer.add((Byte) ((byte) data_CRC16_hi));
				downloadBuffer.add((Byte) ((byte) data_CRC16_low));
				downloadAborted = true;
				downloadIdle = false;
				int downloadSendResult = this.exchangeData3(downloadBuffer, 1000L);
				if(downloadSendResult<0){
					BluetoothLogger.warn(tag, LogPrefix.get() +  "downloadSendData failed-");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadState = DownloadState.DOWNLOAD_END;
					downloadIdle = true;
					new Thread(){
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-3);
						}
					}.start();
					return;
				}
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition block");
				downloadCondition.block(10000);					// wait at most 10 seconds
				downloadCondition.close();
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition close");
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownloadState="+downloadState);
				if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
					switch(downloadState)
					{
					case DOWNLOAD_TIMEOUT:
						BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					case DOWNLOAD_ERROR:
						BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					default:
						BluetoothLogger.error(tag, LogPrefix.get() +  "default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					}
				}
				
				// A plain file counts as one file, so success below means i reaches 1.
				fileNum = 1;
				i = 0;
				downloadTotal = 0;
				this.downloadStarted = false;
				if (fileType == FILE_TYPE_PARA) {
					// A PARA file over 8192 bytes is cut to its first 8192 (2 frames). Smaller
					// ones are sent whole.
					if (byteCount > 8192) {
						BluetoothLogger.warn(tag, LogPrefix.get() +  "PARA file--size="+byteCount+",set it to 8192");
						fileLen = 8192;
					} else {
						fileLen = byteCount;
						BluetoothLogger.warn(tag, LogPrefix.get() +  "PARA file--fileLen="+fileLen);
					}
					
					totalFrameCount = (fileLen + (4 * 1024) - 1) / (4 * 1024);
					BluetoothLogger.warn(tag, LogPrefix.get() +  "AllFileTotalFrame="+totalFrameCount);
					byte[] parserData = new byte[fileLen];
					for (k = 0; k < fileLen; k++) {			// Only download data for PARA profiles 8 kbytes
						parserData[k] = rawFileData[k];
					}
					if (downloadData(parserData, fileType, fileLen) == 0) {
						i++;
					}
				} else {
					fileLen = byteCount;
					totalFrameCount = (fileLen + (4 * 1024) - 1) / (4 * 1024);
					BluetoothLogger.warn(tag, LogPrefix.get() + "AllFileTotalFrame="+totalFrameCount);
					if (downloadData(rawFileData, fileType, fileLen) == 0) {
						i++;
					}
				}
			}
			BluetoothLogger.warn(tag, LogPrefix.get() +  "fileNum="+fileNum+",i="+i);
			// The end frame is sent only when every file went through. It gets the same 10 s wait
			// and state check as the header.
			if (i == fileNum) {
				
				downloadBuffer.clear();
				for (j = 0; j < this.endFrame.length; j++) {
					downloadBuffer.add((Byte) ((byte) this.endFrame[j]));
				}
				downloadAborted = true;
				downloadIdle = false;
				
				int downloadSendResult = exchangeData3(downloadBuffer, 1000L);
				if(downloadSendResult<0){
					BluetoothLogger.warn(tag, LogPrefix.get() +  "downloadSendData failed");
					downloadBuffer.clear();
					downloading = false;
					downloadAborted = false;
					downloadOffset = 0;
					downloadState = DownloadState.DOWNLOAD_END;
					downloadIdle = true;
					new Thread(){
						public void run() {
							if (downloadCallback != null)
								downloadCallback.onDownloadError(-100);
						}
					}.start();
					return;
				}
				
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition block");
				downloadCondition.block(10000);					// wait at most 10 seconds
				downloadCondition.close();
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownLoadCondition close");
				BluetoothLogger.warn(tag, LogPrefix.get() +  "mDownloadState="+downloadState);
				if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
					switch(downloadState)
					{
					case DOWNLOAD_TIMEOUT:
						BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_TIMEOUT");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					case DOWNLOAD_ERROR:
						BluetoothLogger.error(tag, LogPrefix.get() +  "DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					default:
						BluetoothLogger.error(tag, LogPrefix.get() +  "default--DOWNLOAD_ERROR");
						downloadBuffer.clear();
						downloading = false;
						downloadAborted = false;
						downloadOffset = 0;
						downloadState = DownloadState.DOWNLOAD_END;
						downloadIdle = true;
						return;
					}
				}

				BluetoothLogger.warn(tag, LogPrefix.get() + "Download successful");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadState = DownloadState.DOWNLOAD_END;
				downloadIdle = true;
				// The callback runs on its own thread and may still be running after closeResource
				// below has closed the channel.
				new Thread(){
					public void run() {
						if (downloadCallback != null)
							downloadCallback.onDownloadComplete();
					}
				}.start();
				
				// Now close the communication channel
				closeResource();
			} else {
				// Reached when downloadData failed for a file. No callback is made on this path.
				BluetoothLogger.warn(tag, LogPrefix.get() +  "Download failed--" + i + " files downloaded");
				downloadBuffer.clear();
				downloading = false;
				downloadAborted = false;
				downloadOffset = 0;
				downloadState = DownloadState.DOWNLOAD_END;
				downloadIdle = true;
				return;
			}					
		}
	}
}
