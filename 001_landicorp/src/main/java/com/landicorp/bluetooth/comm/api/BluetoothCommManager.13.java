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
    
    private enum ConnectState {NOTSTART, START, FINISHED}    
    // For upgrades
    private int downloadMode = 0;
    private List<Byte> downloadBuffer = new ArrayList<Byte>();	
	
	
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
}
