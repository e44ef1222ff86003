/*
 * Pairs an integer error code with a message and defines the known codes and their texts. The
 * constructor stores both as given; setMessageFromCode replaces only the message, picking the text
 * for a code and falling back to the unknown-error text.
 */
package com.landicorp.bluetooth;

public class ErrorInfo {
	public static final int SUCCESS = 0;

	/**
	 * The two parse codes are protected, so only this package and subclasses can use them, yet
	 * setMessageFromCode still maps them to their texts.
	 */
	protected static final int PARSE_NOT_FINISHED = 1;
	protected static final String PARSE_NOT_FINISHED_MESSAGE = "Parse the wave data isn't over!";

	protected static final int PARSE_ALREADY_FINISHED = 2;
	protected static final String PARSE_ALREADY_FINISHED_MESSAGE = "Parse the wave data is already over!";

	public static final int DECODE_FAILED = 3;
	public static final String DECODE_FAILED_MESSAGE = "Failed to decode audio waveform, prompt send command again.";

	public static final int OUT_OF_MEMORY = 4;
	public static final String OUT_OF_MEMORY_MESSAGE = "Not enough memory, call closeAudioResource and open device again.";

	public static final int TIMEOUT = 5;
	public static final String TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

	public static final int BYTE_FORMAT_ERROR = 6;
	public static final String BYTE_FORMAT_ERROR_MESSAGE = "Byte format error, prompt send command again.";

	public static final int FRAME_FORMAT_ERROR = 7;
	public static final String FRAME_FORMAT_ERROR_MESSAGE = "Frame format error, prompt send command again.";

	public static final int UNKNOWN_ERROR = 8;
	public static final String UNKNOWN_ERROR_MESSAGE = "Unknown Error, call closeResource and open device again.";

	public static final int AUDIO_TRACK_WRITE_ERROR = 9;
	public static final String AUDIO_TRACK_WRITE_ERROR_MESSAGE = "AudioTrack write data error, you must call openDevice again.";

	public static final int AUDIO_RECORD_READ_ERROR = 10;
	public static final String AUDIO_RECORD_READ_ERROR_MESSAGE = "AudioRecord read data error, you must call openDevice again.";

	public static final int EXCHANGE_STATE_ERROR = 11;
	public static final String EXCHANGE_STATE_ERROR_MESSAGE = "Exchage state error,prompt send command again.";

	public static final int CANCEL_SUCCESS = 12;
	public static final String CANCEL_SUCCESS_MESSAGE = "Cancel success.";

	public static final int CANCEL_FAILED = 13;
	public static final String CANCEL_FAILED_MESSAGE = "Cancel failed.";
	
	/**
	 * DEVICE_TIMEOUT shares the TIMEOUT text but is a separate code, and setMessageFromCode has no
	 * case for it.
	 */
	public static final int DEVICE_TIMEOUT = 14;
	public static final String DEVICE_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";
	
	/**
	 * Codes 17, 18 and 20 have no case in setMessageFromCode, so they get the unknown-error text;
	 * only DISCONNECTED has a message constant.
	 */
	public static final int DISCONNECTED = 17;
	public static final int ERROR_18 = 18;
	public static final int ERROR_20 = 20;
	public static final String DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";
	
	private int code;
	private int subCode;
	private String message;

	/**
	 * The subCode stays 0 until setSubCode is called.
	 */
	public ErrorInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setSubCode(int subCode) {
		this.subCode = subCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Picks the text from the argument, not from this object's code field, and leaves the code
	 * unchanged, so call setCode too to keep them in step; for example setMessageFromCode(6) sets
	 * the byte-format text.
	 */
	public void setMessageFromCode(int code) {
		switch (code) {
		case PARSE_NOT_FINISHED:
			setMessage(PARSE_NOT_FINISHED_MESSAGE);
			break;
		case PARSE_ALREADY_FINISHED:
			setMessage(PARSE_ALREADY_FINISHED_MESSAGE);
			break;
		case DECODE_FAILED:
			setMessage(DECODE_FAILED_MESSAGE);
			break;
		case OUT_OF_MEMORY:
			setMessage(OUT_OF_MEMORY_MESSAGE);
			break;
		case TIMEOUT:
			setMessage(TIMEOUT_MESSAGE);
			break;
		case BYTE_FORMAT_ERROR:
			setMessage(BYTE_FORMAT_ERROR_MESSAGE);
			break;
		case FRAME_FORMAT_ERROR:
			setMessage(FRAME_FORMAT_ERROR_MESSAGE);
			break;
		case AUDIO_TRACK_WRITE_ERROR:
			setMessage(AUDIO_TRACK_WRITE_ERROR_MESSAGE);
			break;
		case AUDIO_RECORD_READ_ERROR:
			setMessage(AUDIO_RECORD_READ_ERROR_MESSAGE);
			break;
		case EXCHANGE_STATE_ERROR:
			setMessage(EXCHANGE_STATE_ERROR_MESSAGE);
			break;
		// The default also catches SUCCESS, CANCEL_SUCCESS, CANCEL_FAILED and DEVICE_TIMEOUT, so
		// passing 12 yields the unknown-error text, not the cancel-success text.
		default:
			setMessage(UNKNOWN_ERROR_MESSAGE);
			break;
		}
	}

}
