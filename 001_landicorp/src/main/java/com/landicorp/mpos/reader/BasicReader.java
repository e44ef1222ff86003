/*
 * Drives a card-reader device over a request and reply link. Each public request method stores its
 * listener and a command id in shared fields, builds a frame with commandBuilder and sends it.
 * Replies come in through onDataReceived, which parses the frame and hands it to handleResponse.
 * That method turns the two status bytes into a code and sends anything other than 0x9000 to
 * handleError; otherwise it picks the branch for mCommandId and decodes BER-TLV tags into listener
 * callbacks. handleError, onError2 and onTimeout2 route failures through the same id, so only one
 * command can be pending: a new request replaces the id, and the next reply is read as its answer.
 */
package com.landicorp.mpos.reader;

import android.util.Log;

import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.model.BasicResponsePacket;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.M1CardAuthModel;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCandidateAID;
import com.landicorp.mpos.reader.model.MPosCapability;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeleteAIDParameter;
import com.landicorp.mpos.reader.model.MPosDeletePublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosKeyBoardData;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosResultCode;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTerminalInfo;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.MposTrackData;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

/**
 * Extends AbstractReader, from which it inherits mCommandId, debugEnabled, the listener fields and
 * the sendCommand, sendData and downloadFile calls used here. Every request method follows one
 * pattern: store the listener, store the command id, then build and send. Replies and errors come
 * back through the superclass callbacks overridden near the end of the class. Most request methods
 * are synchronized, so the three steps of one call cannot interleave with another synchronized
 * call on the same instance. Nothing here blocks while a reply is outstanding.
 */
public class BasicReader extends AbstractReader {

	// ----------------------
	private static final String LOG_TAG = "BasicReader";

	/**
	 * Holds the object that getInstance creates and returns. The field is public and can be
	 * assigned directly, and getInstance returns whatever non-null value it finds here.
	 */
	public static BasicReader instance;

	/**
	 * SDK version text, returned unchanged by getVersion.
	 */
	private static final String VERSION = "1.1.7";

	// ----------------------
	private static String charset = "GBK";

	private static byte deviceInfoFlag;

	/**
	 * Command ids are only routing keys within this class. handleResponse and handleError compare
	 * mCommandId against them in an if/else chain and the first equal branch wins, so each id must
	 * differ from every other id tested there. These two are negative and are never sent as frames
	 * by this class.
	 */
	private final static long ENCRYPT_DATA_COMMAND = -7731712L;
	private final static long DECRYPT_DATA_COMMAND = -7731711L;

	// ----------------------
	public final static long RESET_DEVICE_COMMAND = 1095216660480L;
	/**
	 * Further ids in the same scheme. The values reach the device only through commandBuilder,
	 * never directly from this class, so renumbering one changes routing here and nothing in the
	 * frames built.
	 */
	public final static long GET_DEVICE_CAPABILITY_COMMAND = 1095216791552L;
	public final static long GET_DATETIME_COMMAND = 1095216857088L;
	public final static long SET_DATETIME_COMMAND = 1095216857344L;
	public final static long GET_DEVICE_INFO_COMMAND = 1095216922624L;
	public final static long SET_TERMINAL_INFO_COMMAND = 1095216922625L;
	public final static long TEST_LINK_COMMAND = 1095217053696L;
	// -------------
	public final static long CHECK_IC_CARD_ON_COMMAND = 1095233437696L;
	public final static long WAIT_CARD_COMMAND = 1095233503232L;
	public final static long WAIT_CARD_UNPLUG_COMMAND = 1095233568768L;
	public final static long POWER_UP_IC_CARD_COMMAND = 1095250280448L;
	public final static long POWER_DOWN_IC_CARD_COMMAND = 1095250214912L;
	public final static long SEND_APDU_COMMAND = 1095267057664L;
	public final static long SEND_APDU_ALT_COMMAND = 1095267123200L;
	public final static long CLOSE_SECURE_CHANNEL_COMMAND = 1095267188736L;
	// --------------------
	public final static long CLEAR_SCREEN_BACKLIGHT_OFF_COMMAND = 1095283769344L;
	public final static long SET_BACKLIGHT_LEVEL_COMMAND = 1095283769600L;
	public final static long BACKLIGHT_OFF_COMMAND = 1095283769856L;
	public final static long BACKLIGHT_ON_COMMAND = 1095283770112L;
	public final static long CLEAR_SCREEN_COMMAND = 1095283770368L;
	public final static long DISPLAY_LINES_COMMAND = 1095300546560L;
	/** display lines */
	public final static long DISPLAY_LINES_LIST_COMMAND = 1095300547072L;

	// --------------------
	public final static long GET_DEVICE_KEYBOARD_COMMAND = 1095367655424L;
	// -------------------
	public final static long SET_USER_DATA_COMMAND = 1095216988160L;
	public final static long GET_USER_DATA_COMMAND = 1095216988416L;
	// --------------------
	public final static long BEEP_COMMAND = 1095384432640L;
	public final static long LIGHT_ON_COMMAND = 1095384498176L;
	public final static long LIGHT_OFF_COMMAND = 1095384498177L;
	public final static long GET_DEVICE_ELECTRICITY_COMMAND = 1095384563712L;
	// --------------------
	public final static long PRINT_RESERVED_1_COMMAND = 1095401209856L;
	public final static long GET_PRINT_STATE_COMMAND = 1095401275392L;
	public final static long PRINT_RESERVED_2_COMMAND = 1095401340928L;
	public final static long PRINT_COMMAND = 1095401406464L;
	public final static long PRINT_RESERVED_3_COMMAND = 1095401472000L;
	// --------------------
	public final static long WRITE_REVERSAL_COMMAND = 1095468384256L;
	public final static long READ_REVERSAL_COMMAND = 1095468318720L;
	public final static long CLEAR_REVERSAL_COMMAND = 1095468449792L;
	// --------------------
	public final static long SET_AID_VERSION_COMMAND = 1097381576704L;
	public final static long ADD_AID_COMMAND = 1097380921344L;
	public final static long CLEAR_AIDS_COMMAND = 1097380986880L;
	public final static long DELETE_AID_COMMAND = 1097381511168L;
	public final static long SET_PUB_KEY_VERSION_COMMAND = 1097381642240L;
	public final static long ADD_PUB_KEY_COMMAND = 1097381052416L;
	public final static long DELETE_PUB_KEY_COMMAND = 1097381117952L;
	public final static long CLEAR_PUB_KEYS_COMMAND = 1097381183488L;
	public final static long SET_TLV_COMMAND = 1097381249024L;
	public final static long DOL_RESERVED_COMMAND = 1097381314560L;
	public final static long CONFIG_DOL_COMMAND = 1097381380096L;
	public final static long GET_DOL_DATA_COMMAND = 1097381445632L;
	// --------------------
	public final static long START_EMV_TRADE_COMMAND = 1097381969920L;
	public final static long FINAL_SELECT_COMMAND = 1097382035456L;
	public final static long EMV_PROCESS_COMMAND = 1097382100992L;
	public final static long EMV_CONTINUE_TRADE_COMMAND = 1097382166528L;
	public final static long EMV_COMPLETE_COMMAND = 1097382232064L;
	public final static long EMV_STOP_COMMAND = 1097382297600L;
	// --------------------
	public final static long GET_SIGN_IMAGE_COMMAND = 4279304192L;
	// --------------------
	public final static long LOAD_TRACK_KEY_COMMAND = 1097531982080L;
	public final static long LOAD_PIN_KEY_COMMAND = 1097531982336L;
	public final static long LOAD_MAC_KEY_COMMAND = 1097531982592L;
	public final static long LOAD_SESSION_KEY_COMMAND = 1097531982593L;
	public final static long CALC_MAC_COMMAND = 1097532047360L;
	public final static long INPUT_PIN_COMMAND = 1097532112896L;
	public final static long GET_TRACK_DATA_COMMAND = 1097532178688L;
	public final static long GET_TRACK_DATA_CIPHER_COMMAND = 1097532375040L;
	public final static long GET_TRACK_DATA_PLAIN_COMMAND = 1097532178432L;
	public final static long GET_PAN_CIPHER_COMMAND = 1097532244224L;
	public final static long GET_PAN_COMMAND = 1097532243968L;
	// --------------------
	public final static long LOAD_X509_CRT_COMMAND = 1097565470720L;
	public final static long READ_X509_CRT_COMMAND = 1097565470976L;
	public final static long REQUEST_RSA_PIN_COMMAND = 1097565536256L;
	/** querry key info */
	public final static long QUERRY_KEY_INFO_COMMAND = 1097548693504L;
	/** acquire terminal authen data */
	public final static long ACQUIRE_TERMINAL_AUTHEN_DATA_COMMAND = 1097548759040L;
	/** dispatch server authen data */
	public final static long DISPATCH_SERVER_AUTHEN_DATA_COMMAND = 1097548824576L;
	/** acquire key load request data */
	public final static long ACQUIRE_KEY_LOAD_REQUEST_DATA_COMMAND = 1097548890112L;

	public final static long UPDATE_MASTER_KEY_COMMAND = 1097548955648L;
	public final static long LOAD_MASTER_KEY_COMMAND = 1097532043008L;

	//-----------------------
	public final static long START_QPBOC_COMMAND = 1097383018496L;
	public final static long READ_OFFLINE_FLOW_COMMAND = 1097383084032L;
	public final static long GET_OFFLINE_FLOW_NUM_COMMAND = 1097383215104L;
	public final static long DELETE_ALL_OFFLINE_FLOW_COMMAND = 1097383280640L;
	public final static long DELETE_OFFLINE_FLOW_COMMAND = 1097383149568L;

	// --------------------
	public final static long SEND_COMMAND_NO_TIMEOUT = -1L;

	/** 进入固件更新模式 */
	public final static long ENTER_UPDATE_MODE_COMMAND = -255L;

	public final static long RESERVED_COMMAND_1 = 1090938470400L;
	public final static long RESERVED_COMMAND_2 = 1090921693184L;
	public final static long CREATE_KEY_PAIR_COMMAND = 280976794058752L;
	public final static long UPDATE_MASTER_KEY_2_COMMAND = 280976794124288L;
	public final static long RESERVED_COMMAND_3 = 280929666859008L;
	/** 获取密文数据 */
	public final static long GET_CIPHER_DATA_COMMAND = 280968271233024L;
	public final static long WAIT_FOR_INPUT_DATA_COMMAND = 280414153342976L;
	public final static long LOAD_QR_CODE_PUBLIC_KEY_COMMAND = 4287430656L;
	public final static long CREATE_QR_CODE_IMAGE_COMMAND = 4287430912L;
	//-----------------------------------
	protected final static long GET_SIGNATURE_COMMAND = 1095501873152L;

	/**
	 * Protected ids follow the same routing rule as the public ones and are matched by both
	 * dispatch methods.
	 */
	protected final static long GET_RANDOM_CODE_COMMAND = 1097532440576L;
	protected final static long ENCRYPT_PIN_COMMAND = 1097532506112L;
	protected final static long PACK_AND_ENC_DATA_COMMAND = 1097532964864L;
	// ---------------------------------
	protected final static long ACTIVE_M1_COMMAND = 1095485095936L;
	protected final static long AUTH_M1_COMMAND = 1095485161472L;
	protected final static long READ_M1_COMMAND = 1095485227008L;
	protected final static long WRITE_M1_COMMAND = 1095485292544L;
	protected final static long ADD_DATA_TO_M1_COMMAND = 1095485358080L;
	protected final static long SUB_DATA_FROM_M1_COMMAND = 1095485423616L;
	protected final static long COPY_DATA_FROM_M1_COMMAND = 1095485489152L;
	protected final static long POWER_OFF_W1_COMMAND = 1095485554688L;
	protected final static long SECURE_READ_M1_COMMAND = 1095486144512L;
	protected final static long SECURE_WRITE_M1_COMMAND = 1095486210048L;

	/**
	 * Delegates to the superclass. The inherited debugEnabled flag gates the Log calls in
	 * handleResponse, handleError and onSendOk.
	 */
	@Override
	public void setDebugEnabled(boolean enabled) {
		super.setDebugEnabled(enabled);
	}

	/**
	 * @return SDK version
	 */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * @param code charset name
	 */
	public static void setCharset(String code) {
		// Only stored. Within this class the value is read back solely by getCharset. The response
		// decoding below uses fixed encodings instead: US-ASCII, GB2312, gbk, or the platform
		// default where no charset is named.
		charset = code;
	}

	public static String getCharset() {
		return charset;
	}

	// ----------------------
	public static synchronized BasicReader getInstance() {
		// Lazily creates the shared object. After the first successful construction, every later
		// call returns that same object without building another.
		if (instance != null)
			return instance;
		try {
			instance = new BasicReader();
		} catch (Exception e) {
			// If the constructor throws, the field stays null and null is returned, so callers
			// must check the result; the next call simply tries again.
			instance = null;
		}
		return instance;
	}

	// ---------------------------------
	public CommandFactory commandBuilder = createParser();

	/**
	 * The listener and id are stored before sending so that an immediate error, or a fast reply,
	 * already routes to this command's branch. An exception from building or sending is only
	 * printed here, with no callback from this method. The success reply carries no payload that
	 * is read; it calls onResetDeviceSucc.
	 */
	public synchronized void resetDevice(BasicReaderListeners.ResetDeviceListener listener) {
		resetDeviceListener = listener;
		mCommandId = RESET_DEVICE_COMMAND;
		try {
			sendCommand(commandBuilder.buildResetDevice());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply payload goes to parseCapability, which needs tag FF2F and builds an MPosCapability
	 * from its value bytes.
	 */
	public synchronized void getDeviceCapability(BasicReaderListeners.GetDeviceCapabilityListener listener) {
		getDeviceCapabilityListener = listener;
		mCommandId = GET_DEVICE_CAPABILITY_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetDeviceCapability());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same timeout goes into the frame and into sendCommand. The reply's FF31 tag, first byte,
	 * decides between confirm, cancel and timeout in handleResponse.
	 */
	public synchronized void getDeviceKeyBoard(String text, List<String> keys,
			BasicReaderListeners.GetDeviceKeyBoardListener listener, int timeout) {
		keyBoardListener = listener;
		mCommandId = GET_DEVICE_KEYBOARD_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetDeviceKeyBoard(text, keys, timeout), timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Differs only in calling buildGetDeviceKeyBoardEx. It uses the same id, the same listener
	 * field and the same reply branch as getDeviceKeyBoard.
	 */
	public synchronized void getDeviceKeyBoardEx(String text, List<String> keys,
			BasicReaderListeners.GetDeviceKeyBoardListener listener, int timeout) {
		keyBoardListener = listener;
		mCommandId = GET_DEVICE_KEYBOARD_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetDeviceKeyBoardEx(text, keys, timeout), timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply carries no data that is read; a 0x9000 status calls onSetUserDataSucc.
	 */
	public synchronized void setUserData(UserData data, BasicReaderListeners.SetUserDataListener listener,
			int timeout) {
		userDataListener = listener;
		mCommandId = SET_USER_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildSetUserData(data, timeout), timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * type selects what the frame asks for. The reply branch is shared with getTaximeterData, and
	 * this listener receives the batch number followed by the trace number as one string.
	 */
	public synchronized void getUserData(int type, BasicReaderListeners.GetUserDataListener listener, int timeout) {
		userDataGetListener = listener;
		mCommandId = GET_USER_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetUserData(type, timeout), timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses fixed type 99 under the same GET_USER_DATA_COMMAND id. The reply therefore goes through
	 * the user-data branch, which gives taximeterListener a full UserData that includes the DF01
	 * value bytes.
	 */
	public synchronized void getTaximeterData(BasicReaderListeners.GetTaximeterDataListener listener, int timeout) {
		taximeterListener = listener;
		mCommandId = GET_USER_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetUserData(99, timeout), timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same body as getTaximeterData: same type 99, id and listener field.
	 */
	public synchronized void getTaximeterDataEx(BasicReaderListeners.GetTaximeterDataListener listener, int timeout) {
		taximeterListener = listener;
		mCommandId = GET_USER_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetUserData(99, timeout), timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply payload is turned into the date-time string as US-ASCII text without further
	 * parsing.
	 */
	public synchronized void getDateTime(BasicReaderListeners.GetDateTimeListener listener) {
		getDateTimeListener = listener;
		mCommandId = GET_DATETIME_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetDateTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * dateTime is passed to the builder as given; this class does no format check on it.
	 */
	public synchronized void setDateTime(String dateTime, BasicReaderListeners.SetDateTimeListener listener) {
		setDateTimeListener = listener;
		mCommandId = SET_DATETIME_COMMAND;
		try {
			sendCommand(commandBuilder.buildSetDateTime(dateTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * flag is kept in a static field, and the request itself is built without arguments. The reply
	 * is decoded by parseDeviceInfo.
	 */
	public synchronized void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener, byte flag) {
		getDeviceInfoListener = listener;
		deviceInfoFlag = flag;
		mCommandId = GET_DEVICE_INFO_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetDeviceInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void setTerminalInfo(MPosTerminalInfo info,
			BasicReaderListeners.SetTerminalInfoListener listener) {
		setTerminalInfoListener = listener;
		mCommandId = SET_TERMINAL_INFO_COMMAND;
		try {
			sendCommand(commandBuilder.buildSetTerminalInfo(info));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The success reply carries no payload; any non-0x9000 status or timeout reaches the
	 * listener's onError.
	 */
	public synchronized void testCommunicationLink(BasicReaderListeners.TestCommunicationLinkListener listener) {
		testCommunicationLinkListener = listener;
		mCommandId = TEST_LINK_COMMAND;
		try {
			sendCommand(commandBuilder.buildTestCommunicationLink());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Card presence is reported only as a boolean. A 0x9000 reply gives true, while every path
	 * through handleError for this id gives onCheckICCardOnSucc(false) instead of onError.
	 */
	public synchronized void checkICCardOn(BasicReaderListeners.CheckICCardOnListener listener) {
		checkICCardOnListener = listener;
		mCommandId = CHECK_IC_CARD_ON_COMMAND;
		try {
			sendCommand(commandBuilder.buildCheckICCardOn());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The timeout argument goes only into the frame. The send itself uses a fixed 60000 wait.
	 * While this id is pending, progress frames from the device reach onProgress2, which passes
	 * messages to this listener.
	 */
	public synchronized void waitingCard(BasicReaderListeners.WaitCardType type, String amount, String message,
			int timeout, BasicReaderListeners.WaitingCardListener listener) {
		waitingCardListener = listener;
		mCommandId = WAIT_CARD_COMMAND;
		try {
			sendCommand(commandBuilder.buildWaitingCard(type, amount, message, timeout), 60000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the shorter overload, with two extra message lines in the frame, and the same fixed
	 * 60000 send wait.
	 */
	public synchronized void waitingCard(BasicReaderListeners.WaitCardType type, String amount, String message,
			String message2, String message3, int timeout, BasicReaderListeners.WaitingCardListener listener) {
		waitingCardListener = listener;
		mCommandId = WAIT_CARD_COMMAND;
		try {
			sendCommand(commandBuilder.buildWaitingCard(type, amount, message, message2, message3, timeout), 60000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike waitingCard, the send uses sendCommand's default wait, and timeout is only written
	 * into the frame.
	 */
	public synchronized void waitingCardUnplug(int timeout, BasicReaderListeners.WaitingCardUnplugListener listener) {
		waitingCardUnplugListener = listener;
		mCommandId = WAIT_CARD_UNPLUG_COMMAND;
		try {
			sendCommand(commandBuilder.buildWaitingCardUnplug(timeout));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success the reply's FF4F value is passed on as a hex string. If the reply has no payload,
	 * the string stays empty.
	 */
	public synchronized void powerUpICCard(byte slot, BasicReaderListeners.PowerUpICCardListener listener) {
		powerUpICCardListener = listener;
		mCommandId = POWER_UP_IC_CARD_COMMAND;
		try {
			sendCommand(commandBuilder.buildPowerUpICCard(slot));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void powerDownICCard(byte slot, BasicReaderListeners.PowerDownICCardListener listener) {
		powerDownICCardListener = listener;
		mCommandId = POWER_DOWN_IC_CARD_COMMAND;
		try {
			sendCommand(commandBuilder.buildPowerDownICCard(slot));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply's FF4D value bytes are passed on raw. A reply with no payload is turned into error
	 * 19.
	 */
	public synchronized void sendAPDU(byte slot, byte[] apdu, BasicReaderListeners.SendAPDUListener listener) {
		sendAPDUListener = listener;
		mCommandId = SEND_APDU_COMMAND;
		try {
			sendCommand(commandBuilder.buildSendAPDU(slot, apdu));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares sendAPDUListener with sendAPDU. Success also arrives as onSendAPDUSucc with the FF4D
	 * bytes, and errors reach the same listener.
	 */
	public synchronized void closeSecureChannel(byte slot, BasicReaderListeners.SendAPDUListener listener) {
		sendAPDUListener = listener;
		mCommandId = CLOSE_SECURE_CHANNEL_COMMAND;
		try {
			sendCommand(commandBuilder.buildCloseSecureChannel(slot));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearScreenAndBackLightOff(
			BasicReaderListeners.ClearScreenAndBackLightOffListener listener) {
		clearScreenAndBackLightOffListener = listener;
		mCommandId = CLEAR_SCREEN_BACKLIGHT_OFF_COMMAND;
		try {
			sendCommand(commandBuilder.buildClearScreenAndBackLightOff());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * level is passed through to the builder unchanged; no range check is made here.
	 */
	public synchronized void setBackLightLevel(byte level, BasicReaderListeners.SetBackLightLevelListener listener) {
		setBackLightLevelListener = listener;
		mCommandId = SET_BACKLIGHT_LEVEL_COMMAND;
		try {
			sendCommand(commandBuilder.buildSetBackLightLevel(level));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void backLightOff(BasicReaderListeners.BackLightOffListener listener) {
		backLightOffListener = listener;
		mCommandId = BACKLIGHT_OFF_COMMAND;
		try {
			sendCommand(commandBuilder.buildBackLightOff());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void backLightOn(BasicReaderListeners.BackLightOnListener listener) {
		backLightOnListener = listener;
		mCommandId = BACKLIGHT_ON_COMMAND;
		try {
			sendCommand(commandBuilder.buildBackLightOn());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearScreen(BasicReaderListeners.ClearScreenListener listener) {
		clearScreenListener = listener;
		mCommandId = CLEAR_SCREEN_COMMAND;
		try {
			sendCommand(commandBuilder.buildClearScreen());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This overload uses DISPLAY_LINES_COMMAND, and timeout is written only into the frame. The
	 * list overload below also passes timeout to sendCommand. Both ids end at the same listener
	 * callbacks.
	 */
	public synchronized void displayLines(int row, int column, String text, boolean reverse, int timeout,
			BasicReaderListeners.DisplayLinesListener listener) {
		displayLinesListener = listener;
		mCommandId = DISPLAY_LINES_COMMAND;
		try {
			sendCommand(commandBuilder.buildDisplayLines(row, column, text, reverse, timeout));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses its own id DISPLAY_LINES_LIST_COMMAND. timeout controls both the frame and the send
	 * wait.
	 */
	public synchronized void displayLines(ArrayList<MPosScreenLine> lines, boolean clear, int timeout,
			BasicReaderListeners.DisplayLinesListener listener) {
		displayLinesListener = listener;
		mCommandId = DISPLAY_LINES_LIST_COMMAND;
		try {
			sendCommand(commandBuilder.buildDisplayLines(lines, clear, timeout), timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * duration is passed to the builder unchanged; the success reply carries no payload.
	 */
	public synchronized void beep(int duration, BasicReaderListeners.BeepListener listener) {
		beepListener = listener;
		mCommandId = BEEP_COMMAND;
		try {
			sendCommand(commandBuilder.buildBeep(duration));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * lightOn and lightOff build the same frame type, with argument 1 and 0 respectively, but each
	 * keeps its own id and listener field.
	 */
	public synchronized void lightOn(BasicReaderListeners.LightOnListener listener) {
		lightOnListener = listener;
		mCommandId = LIGHT_ON_COMMAND;
		try {
			sendCommand(commandBuilder.buildLight(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void lightOff(BasicReaderListeners.LightOffListener listener) {
		lightOffListener = listener;
		mCommandId = LIGHT_OFF_COMMAND;
		try {
			sendCommand(commandBuilder.buildLight(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply's FF54 tag becomes one of the DeviceElectricity values in handleResponse.
	 */
	public synchronized void getDeviceElectricity(BasicReaderListeners.GetDeviceElectricityListener listener) {
		getDeviceElectricityListener = listener;
		mCommandId = GET_DEVICE_ELECTRICITY_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetDeviceElectricity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike most request methods, a build or send exception calls handleError(4095). Because
	 * mCommandId was already set, that error reaches getPrintStateListener.onError.
	 */
	public synchronized void getPrintState(BasicReaderListeners.GetPrintStateListener listener) {
		getPrintStateListener = listener;
		mCommandId = GET_PRINT_STATE_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetPrintState());
		} catch (Exception e) {
			handleError(4095);
			e.printStackTrace();
		}
	}

	/**
	 * count and lines go to the builder, and timeout is used only as the send wait. A failure here
	 * also calls handleError(4095), which routes to printListener.
	 */
	public synchronized void print(int count, ArrayList<MPosPrintLine> lines, int timeout,
			BasicReaderListeners.PrintListener listener) {
		printListener = listener;
		mCommandId = PRINT_COMMAND;
		try {
			sendCommand(commandBuilder.buildPrint(count, lines), timeout);
		} catch (Exception e) {
			handleError(4095);
			e.printStackTrace();
		}
	}

	/**
	 * Same body as print, with the same id, frame and error handling.
	 */
	public synchronized void printEx(int count, ArrayList<MPosPrintLine> lines, int timeout,
			BasicReaderListeners.PrintListener listener) {
		printListener = listener;
		mCommandId = PRINT_COMMAND;
		try {
			sendCommand(commandBuilder.buildPrint(count, lines), timeout);
		} catch (Exception e) {
			handleError(4095);
			e.printStackTrace();
		}
	}

	/**
	 * index selects the certificate slot in the frame; the success reply has no payload.
	 */
	public synchronized void loadX509Crt(byte index, byte[] crt, BasicReaderListeners.LoadX509CrtListener listener) {
		loadX509CrtListener = listener;
		mCommandId = LOAD_X509_CRT_COMMAND;
		try {
			sendCommand(commandBuilder.buildLoadX509Crt(index, crt));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply's FF47 value bytes are passed to onReadX509CrtSucc.
	 */
	public synchronized void readX509Crt(byte index, BasicReaderListeners.ReadX509CrtListener listener) {
		readX509CrtListener = listener;
		mCommandId = READ_X509_CRT_COMMAND;
		try {
			sendCommand(commandBuilder.buildReadX509Crt(index));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The frame is built from index only. The reply must contain both FF48 and FF78, which
	 * handleResponse decodes into data and a length.
	 */
	public synchronized void requestRSAPin(byte index, String text,
			BasicReaderListeners.RequestRSAPinListener listener) {
		requestRSAPinListener = listener;
		mCommandId = REQUEST_RSA_PIN_COMMAND;
		try {
			sendCommand(commandBuilder.buildRequestRSAPin(index));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes mode and both texts to the builder. It shares the id and reply handling with the
	 * shorter overload.
	 */
	public synchronized void requestRSAPin(byte index, byte mode, String text, String text2,
			BasicReaderListeners.RequestRSAPinListener listener) {
		requestRSAPinListener = listener;
		mCommandId = REQUEST_RSA_PIN_COMMAND;
		try {
			sendCommand(commandBuilder.buildRequestRSAPin(index, mode, text, text2));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply goes to parseReversal, which needs tag FF5E.
	 */
	public synchronized void readReversal(BasicReaderListeners.ReadReversalListener listener) {
		readReversalListener = listener;
		mCommandId = READ_REVERSAL_COMMAND;
		try {
			sendCommand(commandBuilder.buildReadReversal());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void writeReversal(byte[] reversal, BasicReaderListeners.WriteReversalListener listener) {
		writeReversalListener = listener;
		mCommandId = WRITE_REVERSAL_COMMAND;
		try {
			sendCommand(commandBuilder.buildWriteReversal(reversal));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearReversal(BasicReaderListeners.ClearReversalListener listener) {
		clearReversalListener = listener;
		mCommandId = CLEAR_REVERSAL_COMMAND;
		try {
			sendCommand(commandBuilder.buildClearReversal());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both addAid overloads use one id and one listener field. This one builds from an MPosAID
	 * object, the other from raw bytes.
	 */
	public synchronized void addAid(MPosAID aid, BasicReaderListeners.AddAidListener listener) {
		addAidListener = listener;
		mCommandId = ADD_AID_COMMAND;
		try {
			sendCommand(commandBuilder.buildAddAid(aid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * version is passed through unchanged. The success reply carries no payload.
	 */
	public synchronized void setAidVersion(byte[] version, BasicReaderListeners.SetAidVersionListener listener) {
		setAidVersionListener = listener;
		mCommandId = SET_AID_VERSION_COMMAND;
		try {
			sendCommand(commandBuilder.buildSetAidVersion(version));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void setPubKeyVersion(byte[] version,
			BasicReaderListeners.SetPubKeyVersionListener listener) {
		setPubKeyVersionListener = listener;
		mCommandId = SET_PUB_KEY_VERSION_COMMAND;
		try {
			sendCommand(commandBuilder.buildSetPubKeyVersion(version));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void addAid(byte[] aid, BasicReaderListeners.AddAidListener listener) {
		addAidListener = listener;
		mCommandId = ADD_AID_COMMAND;
		try {
			sendCommand(commandBuilder.buildAddAid(aid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void clearAids(BasicReaderListeners.ClearAidsListener listener) {
		clearAidsListener = listener;
		mCommandId = CLEAR_AIDS_COMMAND;
		try {
			sendCommand(commandBuilder.buildClearAids());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteAid(MPosDeleteAIDParameter parameter,
			BasicReaderListeners.DeleteAidListener listener) {
		deleteAidListener = listener;
		mCommandId = DELETE_AID_COMMAND;
		try {
			sendCommand(commandBuilder.buildDeleteAid(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void addPubKey(MPosAddPublicKeyParameter parameter,
			BasicReaderListeners.AddPubKeyListener listener) {
		addPubKeyListener = listener;
		mCommandId = ADD_PUB_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildAddPubKey(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends raw key bytes. It shares the id and frame builder with addPubKeyCipher but stores a
	 * different listener field.
	 */
	public synchronized void addPubKey(byte[] pubKey, BasicReaderListeners.AddPubKeyListener listener) {
		addPubKeyListener = listener;
		mCommandId = ADD_PUB_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildAddPubKey(pubKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same id and frame as addPubKey(byte[]). The reply branch tests addPubKeyListener first, so
	 * this listener receives the FF36 value, or null, only while that other field is null.
	 */
	public synchronized void addPubKeyCipher(byte[] pubKey, BasicReaderListeners.AddPubKeyCipherListener listener) {
		addPubKeyCipherListener = listener;
		mCommandId = ADD_PUB_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildAddPubKey(pubKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void deletePubKey(MPosDeletePublicKeyParameter parameter,
			BasicReaderListeners.DeletePubKeyListener listener) {
		deletePubKeyListener = listener;
		mCommandId = DELETE_PUB_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildDeletePubKey(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * type is passed through to the builder, and the success reply carries no payload.
	 */
	public synchronized void clearPubKeys(byte type, BasicReaderListeners.ClearPubKeysListener listener) {
		clearPubKeysListener = listener;
		mCommandId = CLEAR_PUB_KEYS_COMMAND;
		try {
			sendCommand(commandBuilder.buildClearPubKeys(type));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The TLV list is handed to the builder as given.
	 */
	public synchronized void setTLV(List<BERTLV> tlvList, BasicReaderListeners.SetTLVListener listener) {
		setTLVListener = listener;
		mCommandId = SET_TLV_COMMAND;
		try {
			sendCommand(commandBuilder.buildSetTLV(tlvList));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * type and tags go to the builder. A later getDolData with the same type reads the data back.
	 */
	public synchronized void configDol(DOLType type, List<String> tags,
			BasicReaderListeners.ConfigDolListener listener) {
		configDolListener = listener;
		mCommandId = CONFIG_DOL_COMMAND;
		try {
			sendCommand(commandBuilder.buildConfigDol(type, tags));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply payload is handed to the listener as raw bytes without TLV parsing.
	 */
	public synchronized void getDolData(DOLType type, BasicReaderListeners.GetDolDataListener listener) {
		getDolDataListener = listener;
		mCommandId = GET_DOL_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetDolData(type));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The send wait is fixed at 60000. The reply branch reads FF71 and, for 0xa0, the card fields.
	 */
	public synchronized void startEmvTrade(MPosEMVStartParameter parameter,
			BasicReaderListeners.StartEmvTradeListener listener) {
		startEmvTradeListener = listener;
		mCommandId = START_EMV_TRADE_COMMAND;
		try {
			sendCommand(commandBuilder.buildStartEmvTrade(parameter), 60000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply branch maps FF71 0xa0 to SELECT_COMPLETE or SELECT_MANUAL depending on how many
	 * tags came back.
	 */
	public synchronized void finalSelect(MPosCandidateAID aid, BasicReaderListeners.FinalSelectListener listener) {
		finalSelectListener = listener;
		mCommandId = FINAL_SELECT_COMMAND;
		try {
			sendCommand(commandBuilder.buildFinalSelect(aid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply branch reads FF71 and, for 0xa0, reads FF6C and the card tags into an
	 * MPosEMVProcessResult.
	 */
	public synchronized void emvProcess(List<BERTLV> tlvList, BasicReaderListeners.EMVProcessListener listener) {
		emvProcessListener = listener;
		mCommandId = EMV_PROCESS_COMMAND;
		try {
			sendCommand(commandBuilder.buildEmvProcess(tlvList));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply branch maps FF71 0x00, 0x01 and 0x02 to APPROVE, DENIAL and ONLINE_REQUEST,
	 * splitting off the FF56 data for the two cases that carry it.
	 */
	public synchronized void emvContinueTrade(MPosCardHolderValidResult result,
			BasicReaderListeners.EMVContinueTradeListener listener) {
		emvContinueTradeListener = listener;
		mCommandId = EMV_CONTINUE_TRADE_COMMAND;
		try {
			sendCommand(commandBuilder.buildEmvContinueTrade(result));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply branch maps FF71 0x00 and 0x01 to AC_APPROVE and AC_DENIAL with FF56 data, and any
	 * other single byte to IC_TRADE_FAILED.
	 */
	public synchronized void emvComplete(MPosPBOCOnlineData data, BasicReaderListeners.EMVCompleteListener listener) {
		emvCompleteListener = listener;
		mCommandId = EMV_COMPLETE_COMMAND;
		try {
			sendCommand(commandBuilder.buildEmvComplete(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The success reply carries no payload; onEMVStopSucc runs only if the listener is set.
	 */
	public synchronized void emvStop(BasicReaderListeners.EMVStopListener listener) {
		emvStopListener = listener;
		mCommandId = EMV_STOP_COMMAND;
		try {
			sendCommand(commandBuilder.buildEmvStop());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply branch needs a one-byte FF71 and gathers FF56, FF03, 57, 5F34 and 5F24 into
	 * onQpbocStartSucc.
	 */
	public synchronized void startQpboc(MPosQPBOCStartTradeParameter parameter,
			BasicReaderListeners.QpbocStartListener listener) {
		qpbocStartListener = listener;
		mCommandId = START_QPBOC_COMMAND;
		try {
			sendCommand(commandBuilder.buildStartQpboc(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The four offline-flow methods share buildOfflineFlow and differ in the first byte: 33 reads
	 * the record at index, 34 deletes it, 35 asks for the count and 36 deletes all. Count and
	 * delete-all pass index 0.
	 */
	public synchronized void readOfflineFlow(int index, BasicReaderListeners.ReadOfflineFlowListener listener) {
		readOfflineFlowListener = listener;
		mCommandId = READ_OFFLINE_FLOW_COMMAND;
		try {
			sendCommand(commandBuilder.buildOfflineFlow((byte) 33, index));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sub-command 35 with index 0. The reply's FF77 value is read as decimal digits in hex form.
	 */
	public synchronized void getOfflineFlowNum(BasicReaderListeners.GetOfflineFlowNumListener listener) {
		offlineFlowNumListener = listener;
		mCommandId = GET_OFFLINE_FLOW_NUM_COMMAND;
		try {
			sendCommand(commandBuilder.buildOfflineFlow((byte) 35, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteOfflineFlow(int index, BasicReaderListeners.DeleteOfflineFlowListener listener) {
		deleteOfflineFlowListener = listener;
		mCommandId = DELETE_OFFLINE_FLOW_COMMAND;
		try {
			sendCommand(commandBuilder.buildOfflineFlow((byte) 34, index));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteAllOfflineFlow(BasicReaderListeners.DeleteAllOfflineFlowListener listener) {
		deleteAllOfflineFlowListener = listener;
		mCommandId = DELETE_ALL_OFFLINE_FLOW_COMMAND;
		try {
			sendCommand(commandBuilder.buildOfflineFlow((byte) 36, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All four key-loading methods take a LoadKeyParameter and differ only in builder, id and
	 * listener field. Each success reply carries no payload.
	 */
	public synchronized void loadTrackKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadTrackKeyListener listener) {
		loadTrackKeyListener = listener;
		mCommandId = LOAD_TRACK_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildLoadTrackKey(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void loadPinKey(LoadKeyParameter parameter, BasicReaderListeners.LoadPinKeyListener listener) {
		loadPinKeyListener = listener;
		mCommandId = LOAD_PIN_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildLoadPinKey(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void loadMacKey(LoadKeyParameter parameter, BasicReaderListeners.LoadMacKeyListener listener) {
		loadMacKeyListener = listener;
		mCommandId = LOAD_MAC_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildLoadMacKey(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void loadSessionKey(LoadKeyParameter parameter,
			BasicReaderListeners.LoadSessionKeyListener listener) {
		loadSessionKeyListener = listener;
		mCommandId = LOAD_SESSION_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildLoadSessionKey(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply's FF0E value bytes are passed to onCalcMacSucc. A missing tag or payload gives
	 * error 19.
	 */
	public synchronized void calcMac(MPocCalculateMacDataIn dataIn, BasicReaderListeners.CalcMacListener listener) {
		calcMacListener = listener;
		mCommandId = CALC_MAC_COMMAND;
		try {
			sendCommand(commandBuilder.buildCalcMac(dataIn));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The three inputPin overloads build the same frame with the same id and a 90000 send wait.
	 * They differ in which listener field they set, and the reply branch checks those fields in a
	 * fixed order.
	 */
	public synchronized void inputPin(MPosInputPinDataIn dataIn, BasicReaderListeners.InputPinListener listener) {
		inputPinListener = listener;
		mCommandId = INPUT_PIN_COMMAND;
		try {
			sendCommand(commandBuilder.buildInputPin(dataIn), 90000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listener for PIN data plus length. It is reached only if inputPinListener is null and the
	 * reply has FF78.
	 */
	public synchronized void inputPin(MPosInputPinDataIn dataIn,
			BasicReaderListeners.InputPinLengthListener listener) {
		inputPinLengthListener = listener;
		mCommandId = INPUT_PIN_COMMAND;
		try {
			sendCommand(commandBuilder.buildInputPin(dataIn), 90000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listener for PIN data plus the FF40 value. It is reached only if inputPinListener is null
	 * and the reply has FF40.
	 */
	public synchronized void inputPin(MPosInputPinDataIn dataIn, BasicReaderListeners.YJ_InputPinListener listener) {
		yjInputPinListener = listener;
		mCommandId = INPUT_PIN_COMMAND;
		try {
			sendCommand(commandBuilder.buildInputPin(dataIn), 90000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses GET_TRACK_DATA_COMMAND, the same id as getTrackData, so the reply goes to
	 * parseTrackData. That method gives the result to getTrackDataListener instead whenever that
	 * field is set.
	 */
	public synchronized void getTrackDataCipher(MPosTrackParameter parameter,
			BasicReaderListeners.GetTrackDataCipherListener listener) {
		getTrackDataCipherListener = listener;
		mCommandId = GET_TRACK_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetTrackData(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is parsed by parseTrackData into an MposTrackData that holds hex track strings,
	 * the expiry date and the FF40 value.
	 */
	public synchronized void getTrackData(MPosTrackParameter parameter,
			BasicReaderListeners.GetTrackDataListener listener) {
		getTrackDataListener = listener;
		mCommandId = GET_TRACK_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetTrackData(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds from two strings under its own id GET_TRACK_DATA_CIPHER_COMMAND, whose replies are
	 * parsed by the same parseTrackData.
	 */
	public synchronized void getTrackDataCipher(String param, String param2,
			BasicReaderListeners.GetTrackDataCipherListener listener) {
		getTrackDataCipherListener = listener;
		mCommandId = GET_TRACK_DATA_CIPHER_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetTrackDataCipher(param, param2));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply must carry FF0B, FF0C and FF0D; parseTrackDataPlain decodes all three as US-ASCII.
	 */
	public synchronized void getTrackDataPlain(MPosTrackParameter parameter,
			BasicReaderListeners.GetTrackDataPlainListener listener) {
		getTrackDataPlainListener = listener;
		mCommandId = GET_TRACK_DATA_PLAIN_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetTrackDataPlain(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply's FF03 value is decoded as US-ASCII text by parsePan.
	 */
	public synchronized void getPAN(PANParameter parameter, BasicReaderListeners.GetPANListener listener) {
		getPANListener = listener;
		mCommandId = GET_PAN_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetPAN(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply's FF0F value is turned into a hex string by parsePanCipher.
	 */
	public synchronized void getPANCipher(PANParameter parameter, BasicReaderListeners.GetPANCipherListener listener) {
		getPANCipherListener = listener;
		mCommandId = GET_PAN_CIPHER_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetPANCipher(parameter));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is judged by its first payload byte only: 0xFF means no master key, any other
	 * value is passed on as the key information.
	 */
	public synchronized void querryKeyInfo(BasicReaderListeners.QuerryKeyInfoListener listener) {
		querryKeyInfoListener = listener;
		mCommandId = QUERRY_KEY_INFO_COMMAND;
		try {
			sendCommand(commandBuilder.buildQuerryKeyInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply payload is passed on unparsed.
	 */
	public synchronized void acquireTerminalAuthenData(
			BasicReaderListeners.AcquireTerminalAuthenDataListener listener) {
		acquireTerminalAuthenDataListener = listener;
		mCommandId = ACQUIRE_TERMINAL_AUTHEN_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildAcquireTerminalAuthenData());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * text, type and the length limits go into the frame. The reply's FF31 value comes back as
	 * US-ASCII text, or an empty string if the tag is absent.
	 */
	public synchronized void waitForInputData(String text, byte type, byte minLength, byte maxLength, int timeout,
			BasicReaderListeners.WaitForInputDataListener listener) {
		inputDataListener = listener;
		mCommandId = WAIT_FOR_INPUT_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildWaitForInputData(text, type, minLength, maxLength, timeout));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * data is passed through unchanged. The success reply has no payload.
	 */
	public synchronized void dispatchServerAuthenData(byte[] data,
			BasicReaderListeners.DispatchServerAuthenDataListener listener) {
		serverAuthenListener = listener;
		mCommandId = DISPATCH_SERVER_AUTHEN_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildDispatchServerAuthenData(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply payload is passed on unparsed.
	 */
	public synchronized void acquireKeyLoadRequestData(
			BasicReaderListeners.AcquireKeyLoadRequestDataListener listener) {
		acquireKeyLoadRequestDataListener = listener;
		mCommandId = ACQUIRE_KEY_LOAD_REQUEST_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildAcquireKeyLoadRequestData());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shares updateMasterKeyListener with the four-argument overload, but uses
	 * UPDATE_MASTER_KEY_COMMAND rather than UPDATE_MASTER_KEY_2_COMMAND.
	 */
	public synchronized void updateMasterKey(byte[] data, BasicReaderListeners.UpdateMasterKeyListener listener) {
		updateMasterKeyListener = listener;
		mCommandId = UPDATE_MASTER_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildUpdateMasterKey(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * index is a boxed Byte passed to the builder as is. A success reply with no payload produces
	 * no callback at all.
	 */
	public synchronized void loadMasterKey(Byte index, byte[] data,
			BasicReaderListeners.LoadMasterKeyListener listener) {
		masterKeyListener = listener;
		mCommandId = LOAD_MASTER_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildLoadMasterKey(index, data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not synchronized, and it bypasses commandBuilder. A fixed 12-byte frame is sent with
	 * sendData and a 20000 wait, under the ENTER_UPDATE_MODE_COMMAND routing id.
	 */
	public void enterFirmwareUpdateMode(BasicReaderListeners.EnterFirmwareUpdateModeListener listener) {
		firmwareUpdateListener = listener;
		mCommandId = ENTER_UPDATE_MODE_COMMAND;
		byte[] command = new byte[12];
		command[0] = -10;
		command[1] = 0;
		command[2] = 7;
		command[3] = 83;
		command[4] = 68;
		command[5] = -35;
		command[6] = 90;
		command[7] = -91;
		command[8] = 0;
		command[9] = -1;
		command[10] = -54;
		command[11] = 3;
		sendData(command, 20000);
	}

	/**
	 * Passes the path and callback to the superclass download. mCommandId and the listener fields
	 * are left unchanged.
	 */
	public void updateFirmware(String path, DownloadCallback callback) {
		super.downloadFile(path, callback);
	}

	/**
	 * The reply's FF78 value is passed to the listener as a hex string.
	 */
	public synchronized void createKeyPair(BasicReaderListeners.CreateKeyPairListtener listener) {
		keyPairListener = listener;
		mCommandId = CREATE_KEY_PAIR_COMMAND;
		try {
			sendCommand(commandBuilder.buildCreateKeyPair());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * publicKey is passed through unchanged, and the success reply carries no payload.
	 */
	public synchronized void loadQrCodePublicKey(byte[] publicKey,
			BasicReaderListeners.LoadQrCodePublicKeyListener listener) {
		qrPublicKeyListener = listener;
		mCommandId = LOAD_QR_CODE_PUBLIC_KEY_COMMAND;
		try {
			sendCommand(commandBuilder.buildLoadQrCodePublicKey(publicKey));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * content and type go to the builder. Success is signalled without any image data in this
	 * callback.
	 */
	public synchronized void createQrCodeImage(String content, byte type,
			BasicReaderListeners.CreateQrCodeImageListener listener) {
		qrImageListener = listener;
		mCommandId = CREATE_QR_CODE_IMAGE_COMMAND;
		try {
			sendCommand(commandBuilder.buildCreateQrCodeImage(content, type));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses UPDATE_MASTER_KEY_2_COMMAND, but the same updateMasterKeyListener field as the
	 * byte-array overload, so either success calls onUpdateMasterKeySucc.
	 */
	public synchronized void updateMasterKey(Byte index, String key, String checkValue,
			BasicReaderListeners.UpdateMasterKeyListener listener) {
		updateMasterKeyListener = listener;
		mCommandId = UPDATE_MASTER_KEY_2_COMMAND;
		try {
			sendCommand(commandBuilder.buildUpdateMasterKey(index, key, checkValue));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The builder takes the arguments in a different order from this method: algorithm, mode,
	 * keyIndex, data. The reply's FF73 value bytes go to onGetCipherData; if the tag is absent
	 * there is no callback.
	 */
	public synchronized void getCipherData(byte keyIndex, byte[] data, byte mode, byte algorithm,
			BasicReaderListeners.GetCipherDataListener listener) {
		getCipherDataListener = listener;
		mCommandId = GET_CIPHER_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetCipherData(algorithm, mode, keyIndex, data));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same id and reply handling as the five-argument overload, built from two byte arrays.
	 */
	public synchronized void getCipherData(byte[] data, byte[] data2,
			BasicReaderListeners.GetCipherDataListener listener) {
		getCipherDataListener = listener;
		mCommandId = GET_CIPHER_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetCipherData(data, data2));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The five data arrays and mode go to the builder. The reply's FF73 value bytes go to
	 * onPackAndEncData.
	 */
	public synchronized void packAndEncData(byte mode, byte[] data1, byte[] data2, byte[] data3, byte[] data4,
			byte[] data5, BasicReaderListeners.PackAndEncDataListener listener) {
		packAndEncDataListener = listener;
		mCommandId = PACK_AND_ENC_DATA_COMMAND;
		try {
			sendCommand(commandBuilder.buildPackAndEncData(mode, data1, data2, data3, data4, data5));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply's FF35 value bytes are passed to onGetSignImageSucc.
	 */
	public synchronized void getSignImage(byte[] data, byte type, BasicReaderListeners.GetSignImageListener listener) {
		signImageListener = listener;
		mCommandId = GET_SIGN_IMAGE_COMMAND;
		try {
			sendCommand(commandBuilder.buildGetSignImage(data, type));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends caller-built bytes as they are, through super.sendData without commandBuilder. The
	 * reply payload comes back as a hex string of the whole data field, not parsed as TLV; a reply
	 * with no payload gives no callback. This method is not synchronized.
	 */
	public void sendCommand(byte[] data, int timeout, BasicReaderListeners.SendCommandListnener listener) {
		mCommandId = SEND_COMMAND_NO_TIMEOUT;
		sendCommandListener = listener;
		super.sendData(data, timeout);
	}

	/**
	 * timeoutSeconds is written into the frame and also scaled by 1000 for the send wait; 30
	 * becomes 30000. The reply's FF35 value goes through parseSignatureData.
	 */
	public synchronized void getSignatureData(int timeoutSeconds, byte[] data,
			BasicReaderListeners.GetSignatureDataListener listener) {
		mCommandId = GET_SIGNATURE_COMMAND;
		signatureListener = listener;
		try {
			sendCommand(commandBuilder.buildGetSignatureData(timeoutSeconds, data), timeoutSeconds * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both getRandomCode overloads use a 6000 send wait. Success gives the FF40 value as hex, or
	 * an empty string if the tag is missing.
	 */
	public synchronized void getRandomCode(BasicReaderListeners.GetRandomCodeListener listener) {
		mCommandId = GET_RANDOM_CODE_COMMAND;
		randomCodeListener = listener;
		try {
			sendCommand(commandBuilder.buildGetRandomCode(), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void getRandomCode(byte[] data, BasicReaderListeners.GetRandomCodeListener listener) {
		mCommandId = GET_RANDOM_CODE_COMMAND;
		randomCodeListener = listener;
		try {
			sendCommand(commandBuilder.buildGetRandomCode(data), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not synchronized. The reply's FF07 value comes back as a hex string, empty if the tag is
	 * absent.
	 */
	public void encryptPin(EncryptPinData data, BasicReaderListeners.EncryptPinDataListener listener) {
		mCommandId = ENCRYPT_PIN_COMMAND;
		encryptPinListener = listener;
		try {
			sendCommand(commandBuilder.buildEncryptPin(data), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The M1 card methods below all use a 6000 send wait. Activation returns the DF30, DF31 and
	 * DF32 values as hex strings, each empty when missing.
	 */
	public synchronized void activeM1Card(BasicReaderListeners.ActiveM1CardListener listener) {
		mCommandId = ACTIVE_M1_COMMAND;
		activeM1Listener = listener;
		try {
			sendCommand(commandBuilder.buildActiveM1Card(), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * model is passed to the builder whole. The success reply carries no payload.
	 */
	public synchronized void authM1Card(M1CardAuthModel model, BasicReaderListeners.AuthM1CardListener listener) {
		mCommandId = AUTH_M1_COMMAND;
		authM1Listener = listener;
		try {
			sendCommand(commandBuilder.buildAuthM1Card(model), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * block selects the block in the frame. The reply's DF38 value comes back as a hex string, or
	 * an empty string if absent.
	 */
	public synchronized void readM1CardData(int block, BasicReaderListeners.ReadM1CardDataListener listener) {
		mCommandId = READ_M1_COMMAND;
		readM1Listener = listener;
		try {
			sendCommand(commandBuilder.buildReadM1CardData(block), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write, add, subtract and copy all report success with no payload. Only the builder call and
	 * the id differ between them.
	 */
	public synchronized void writeM1CardData(int block, byte[] data,
			BasicReaderListeners.WriteM1CardDataListener listener) {
		mCommandId = WRITE_M1_COMMAND;
		writeM1Listener = listener;
		try {
			sendCommand(commandBuilder.buildWriteM1CardData(block, data), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void addDataToM1Card(int block, byte[] data,
			BasicReaderListeners.AddDataToM1CardListener listener) {
		mCommandId = ADD_DATA_TO_M1_COMMAND;
		addM1Listener = listener;
		try {
			sendCommand(commandBuilder.buildAddDataToM1Card(block, data), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void subDataFromM1Card(int block, byte[] data,
			BasicReaderListeners.SubDataFromM1CardListener listener) {
		mCommandId = SUB_DATA_FROM_M1_COMMAND;
		subM1Listener = listener;
		try {
			sendCommand(commandBuilder.buildSubDataFromM1Card(block, data), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void copyDataFromM1Card(int sourceBlock, int targetBlock,
			BasicReaderListeners.CopyDataFromM1CardListener listener) {
		mCommandId = COPY_DATA_FROM_M1_COMMAND;
		copyM1Listener = listener;
		try {
			sendCommand(commandBuilder.buildCopyDataFromM1Card(sourceBlock, targetBlock), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void powerOffW1Card(BasicReaderListeners.PowerOffW1CardListener listener) {
		mCommandId = POWER_OFF_W1_COMMAND;
		powerOffW1Listener = listener;
		try {
			sendCommand(commandBuilder.buildPowerOffW1Card(), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike readM1CardData, the DF38 value is returned as raw bytes, and null if absent.
	 */
	public synchronized void secureReadM1CardData(String key, int block, byte keyType,
			BasicReaderListeners.SecureReadM1CardDataListener listener) {
		mCommandId = SECURE_READ_M1_COMMAND;
		secureReadM1Listener = listener;
		try {
			sendCommand(commandBuilder.buildSecureReadM1CardData(key, block, keyType), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * key, block, keyType and data go to the builder. The success reply carries no payload.
	 */
	public synchronized void secureWriteM1CardData(String key, int block, byte keyType, String data,
			BasicReaderListeners.SecureWriteM1CardDataListener listener) {
		mCommandId = SECURE_WRITE_M1_COMMAND;
		secureWriteM1Listener = listener;
		try {
			sendCommand(commandBuilder.buildSecureWriteM1CardData(key, block, keyType, data), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listener is the first parameter here. The reply's FF10 value bytes, or null, go to
	 * onEncryptDataByMposSucc.
	 */
	public synchronized void encryptDataByMpos(BasicReaderListeners.EnctyprDataByMposListener listener, byte[] data) {
		mCommandId = ENCRYPT_DATA_COMMAND;
		encryptDataListener = listener;
		try {
			sendCommand(commandBuilder.buildEncryptData(data), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same shape as encryptDataByMpos: FF10 bytes or null go to onDecryptDataByMposSucc.
	 */
	public synchronized void decryptDataByMpos(BasicReaderListeners.DecryptDataByMposListener listener, byte[] data) {
		mCommandId = DECRYPT_DATA_COMMAND;
		decryptDataListener = listener;
		try {
			sendCommand(commandBuilder.buildDecryptData(data), 6000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//-------------------------
	@Override
	public CommandFactory createParser() {
		// Called by the commandBuilder field initializer. It therefore runs during construction,
		// before the constructor body.
		return new CommandFactory();
	}

	// dispatches a response with status 0x9000 to the listener of the pending command
	public void handleResponse(BasicResponsePacket basicResponsePacket) {
		if (debugEnabled) {
			Log.e(LOG_TAG, "SW1:" + Integer.toHexString(0xff & basicResponsePacket.getSw1())
					+ " SW2:" + Integer.toHexString(0xff & basicResponsePacket.getSw2()));
		}
		// Each status byte is masked to 0..255 before combining, so sign does not leak in. For sw1
		// = (byte) 0x90, the byte holds -112; masking gives 144, and 144 * 256 + 0 = 36864, which
		// is 0x9000.
		int code = (0xff & basicResponsePacket.getSw1()) * 256 + (0xff & basicResponsePacket.getSw2());
		if (code != 0x9000) {
			// The full status code is passed on as the error code. A listener therefore sees the
			// device's own status value, described by MPosResultCode.
			handleError(code);
			return;
		}
		if (debugEnabled) {
			Log.e(LOG_TAG, "mCommandId=" + mCommandId);
		}
		// Ordered if/else on the pending id. Only the first matching branch runs, and a reply for
		// an id with no branch is dropped without any callback.
		if (mCommandId == RESET_DEVICE_COMMAND) {
			if (resetDeviceListener != null) {
				resetDeviceListener.onResetDeviceSucc();
			}
		} else if (mCommandId == GET_DEVICE_CAPABILITY_COMMAND) {
			parseCapability(basicResponsePacket.getData());
		} else if (mCommandId == GET_DATETIME_COMMAND) {

			if (getDateTimeListener != null) {
				try {
					// The payload is taken as US-ASCII text. The checked encoding exception is
					// reported to the same listener as error 19.
					String rspData = new String(basicResponsePacket.getData(),
							"US-ASCII");
					getDateTimeListener.onGetDateTimeSucc(rspData);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					getDateTimeListener.onError(19,
							MPosResultCode.getDescription(19));
				}
			}

		} else if (mCommandId == SET_DATETIME_COMMAND) {
			if (setDateTimeListener != null) {
				setDateTimeListener.onSetDateTimeSucc();
			}
		} else if (mCommandId == GET_DEVICE_INFO_COMMAND) {
			if (getDeviceInfoListener != null) {
				MPosDeviceInfo info = parseDeviceInfo(basicResponsePacket.getData());
				getDeviceInfoListener.onGetDeviceInfoSucc(info);
			}
		} else if (mCommandId == SET_TERMINAL_INFO_COMMAND) {
			if (setTerminalInfoListener != null) {
				setTerminalInfoListener.onSetTerminalInfoSucc();
			}
		} else if (mCommandId == TEST_LINK_COMMAND) {
			if (testCommunicationLinkListener != null) {
				testCommunicationLinkListener.onTestCommunicationLinkSucc();
			}
		} else if (mCommandId == CHECK_IC_CARD_ON_COMMAND) {//check ic card on
			if (checkICCardOnListener != null) {
				checkICCardOnListener.onCheckICCardOnSucc(true);
			}
		} else if (mCommandId == WAIT_CARD_COMMAND) {
			if (waitingCardListener == null) {
				return;
			}

			// A reply with no payload goes to handleError(19). The id is unchanged, so that lands
			// in waitingCardListener.onError.
			if (basicResponsePacket.getData() != null) {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF4E");
				if (tlv != null) {
					// FF4E must be exactly one byte long. Any other length is reported as error 19
					// directly to the listener.
					if (tlv.getLength() != 1) {
						waitingCardListener.onError(
								19,
								MPosResultCode
										.getDescription(19));
						return;
					}
					byte data = tlv.getValueBytes()[0];
					// 0x02 maps to IC_CARD, 0x01 to MAGNETIC_CARD and 0x04 to RF_CARD. Any other
					// byte, such as 0x03, is error 19.
					if (data == 0x02)
						waitingCardListener
								.onWaitingCardSucc(BasicReaderListeners.CardType.IC_CARD);
					else if (data == 0x01)
						waitingCardListener
								.onWaitingCardSucc(BasicReaderListeners.CardType.MAGNETIC_CARD);
					else if (data == 0x04)
						waitingCardListener.onWaitingCardSucc(BasicReaderListeners.CardType.RF_CARD);
					else {
						waitingCardListener.onError(
								19,
								MPosResultCode
										.getDescription(19));
						return;
					}
				} else {
					// FF4E absent from an otherwise valid payload is also error 19.
					waitingCardListener.onError(
							19,
							MPosResultCode
									.getDescription(19));
				}
			} else {
				handleError(19);
			}
		} else if (mCommandId == WAIT_CARD_UNPLUG_COMMAND) {
			if (waitingCardUnplugListener != null) {
				waitingCardUnplugListener.onWaitingCardUnplugSucc();
			}
		} else if (mCommandId == POWER_UP_IC_CARD_COMMAND) {
			if (powerUpICCardListener != null) {
				// Stays empty if the reply has no payload.
				String info = "";
				if (basicResponsePacket.getData() != null) {
					Hashtable m = TlvUtils.parseTLV(basicResponsePacket
							.getData());

					BERTLV tlv = (BERTLV) m.get("FF4F");
					// The FF4F value bytes become a hex string.
					info = ByteUtils.byte2hex(tlv.getValueBytes());
				}
				powerUpICCardListener.onPowerUpICCardSucc(info);
			}
		} else if (mCommandId == POWER_DOWN_IC_CARD_COMMAND) {
			if (powerDownICCardListener != null) {
				powerDownICCardListener.onPowerDownICCardSucc();
			}
		} else if (mCommandId == SEND_APDU_COMMAND) {
			if (sendAPDUListener != null) {
				// A reply with no payload becomes error 19 instead of an empty APDU result.
				if (basicResponsePacket.getData() == null) {
					handleError(19);
					return;
				}
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF4D");

				// The FF4D value bytes are handed over as they are.
				sendAPDUListener.onSendAPDUSucc(tlv.getValueBytes());
			}
		} else if (mCommandId == CLOSE_SECURE_CHANNEL_COMMAND) {
			if (sendAPDUListener != null) {
				if (basicResponsePacket.getData() == null) {
					handleError(19);
					return;
				}
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF4D");

				sendAPDUListener.onSendAPDUSucc(tlv.getValueBytes());
			}
		} else if (mCommandId == CLEAR_SCREEN_BACKLIGHT_OFF_COMMAND) {
			if (clearScreenAndBackLightOffListener != null) {
				clearScreenAndBackLightOffListener
						.onClearScreenAndBackLightOffSucc();
			}
		} else if (mCommandId == SET_BACKLIGHT_LEVEL_COMMAND) {
			if (setBackLightLevelListener != null) {
				setBackLightLevelListener.onSetBackLightLevelSucc();
			}
		} else if (mCommandId == BACKLIGHT_OFF_COMMAND) {
			if (backLightOffListener != null) {
				backLightOffListener.onBackLightOffSucc();
			}
		} else if (mCommandId == BACKLIGHT_ON_COMMAND) {
			if (backLightOnListener != null) {
				backLightOnListener.onBackLightOnSucc();
			}
		} else if (mCommandId == CLEAR_SCREEN_COMMAND) {
			if (clearScreenListener != null) {
				clearScreenListener.onClearScreenSucc();
			}
		} else if (mCommandId == DISPLAY_LINES_COMMAND) {

			// Both display-lines ids share displayLinesListener, so the caller cannot tell the two
			// overloads apart in the callback.
			if (displayLinesListener != null) {
				displayLinesListener.onDisplayLinesSucc();
			}
		} else if (mCommandId == DISPLAY_LINES_LIST_COMMAND) {

			if (displayLinesListener != null) {
				displayLinesListener.onDisplayLinesSucc();
			}
		} else if (mCommandId == BEEP_COMMAND) {

			if (beepListener != null) {
				beepListener.onBeepSucc();
			}
		} else if (mCommandId == GET_DEVICE_KEYBOARD_COMMAND) {
			if (keyBoardListener != null) {
				byte[] data = basicResponsePacket.getData();

				MPosKeyBoardData pojo = new MPosKeyBoardData();
				if (data == null) {
					handleError(19);
					return;
				}
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF31");
				// Only the first FF31 byte is read. 0x0d sets input confirm, 0x1b sets input
				// cancel, and any other value, such as 0x00, sets the timeout flag.
				if (tlv.getValueBytes()[0] == 0x0d) {
					pojo.setInputConfirm(true);
				} else if (tlv.getValueBytes()[0] == 0x1b) {
					pojo.setInputCancle(true);
				} else {
					pojo.setTimeOut(true);
				}
				keyBoardListener.onGetDeviceKeyBoardSucc(pojo);
			}
		} else if (mCommandId == SET_USER_DATA_COMMAND) {
			if (userDataListener != null) {
				userDataListener.onSetUserDataSucc();
			}
		} else if (mCommandId == GET_USER_DATA_COMMAND) {
			// These defaults stay empty when a tag is missing, so a partial reply still yields a
			// UserData with blanks.
			byte[] data = basicResponsePacket.getData();
			String rst = "";
			String traceNo = "";
			String batchNo = "";
			String merchantName = "";
			String merchantNo = "";
			byte[] taximeterData = null;
			String terminalNo = "";
			try {
				if (data != null) {
					Hashtable m = TlvUtils.parseTLV(basicResponsePacket
							.getData());

					BERTLV tlv = (BERTLV) m.get("FF02");
					BERTLV batchtlv = (BERTLV) m.get("FF2D");
					BERTLV merTlv = (BERTLV) m.get("FF52");
					BERTLV merNoTlv = (BERTLV) m.get("FF51");
					BERTLV terTlv = (BERTLV) m.get("FF53");
					BERTLV meterTvl = (BERTLV) m.get("DF01");
					// rst starts as the trace number and is replaced by batch followed by trace
					// when FF2D is present. For example FF2D "000001" and FF02 "000123" give
					// "000001000123", and FF2D alone gives "000001".
					if (tlv != null) {
						traceNo = new String(tlv.getValueBytes(), "US-ASCII");
						rst = traceNo;
					}
					if (batchtlv != null) {
						batchNo = new String(batchtlv.getValueBytes(),
								"US-ASCII");
						rst = batchNo + traceNo;
					}
					if (merTlv != null) {
						// The merchant name is decoded as GB2312; the number fields are decoded as
						// US-ASCII.
						merchantName = new String(merTlv.getValueBytes(), "GB2312");
					}
					if (merNoTlv != null) {
						merchantNo = new String(merNoTlv.getValueBytes(),
								"US-ASCII");
					}
					if (terTlv != null) {
						terminalNo = new String(terTlv.getValueBytes(),
								"US-ASCII");
					}
					if (meterTvl != null) {
						taximeterData = meterTvl.getValueBytes();
					}
					if (meterTvl != null) {
						taximeterData = meterTvl.getValueBytes();
					}
					// Collects every decoded field, including the raw DF01 bytes, for the
					// taximeter listener.
					UserData userData = new UserData();
					userData.setBatchNo(batchNo);
					userData.setTraceNo(traceNo);
					userData.setMerchantNo(merchantNo);
					userData.setMerchantName(merchantName);
					userData.setTaximeterData(taximeterData);
					userData.setTerminalNo(terminalNo);

					// If both listeners are set, the taximeter callback runs first and then
					// onGetUserDataSucc. The enclosing catch ignores any exception, so a throw in
					// either step produces no error callback.
					if (taximeterListener != null) {
						taximeterListener.onGetTaximeterDataSucc(userData);
					}

					userDataGetListener.onGetUserDataSucc(rst);
				} else {
					// A reply with no payload is routed through handleError, which tries
					// userDataGetListener before taximeterListener.
					handleError(19);
				}
			} catch (Exception e) {
			}

		} else if (mCommandId == LIGHT_ON_COMMAND) {

			if (lightOnListener != null) {
				lightOnListener.onLightOnSucc();
			}
		} else if (mCommandId == LIGHT_OFF_COMMAND) {
			if (lightOffListener != null) {
				lightOffListener.onLightOffSucc();
			}
		} else if (mCommandId == GET_DEVICE_ELECTRICITY_COMMAND) {
			byte[] data = basicResponsePacket.getData();
			// BAD_BATTERY is the default, so a level byte outside 0x00 to 0x05 is reported as
			// BAD_BATTERY. After a missing or malformed FF54, handleError runs and no success
			// callback follows.
			BasicReaderListeners.DeviceElectricity electricity = BasicReaderListeners.DeviceElectricity.BAD_BATTERY;
			if (data != null) {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF54");
				if (tlv == null || tlv.getValueBytes() == null
						|| tlv.getValueBytes().length != 1) {
					handleError(19);
					return;
				} else {
					byte dd = tlv.getValueBytes()[0];
					if (dd == 0x00) {
						electricity = BasicReaderListeners.DeviceElectricity.BAD_BATTERY;
					} else if (dd == 0x01) {
						electricity = BasicReaderListeners.DeviceElectricity.NEED_CHARGE;
					} else if (dd == 0x02) {
						electricity = BasicReaderListeners.DeviceElectricity.LOW_BATTERY;
					} else if (dd == 0x03) {
						electricity = BasicReaderListeners.DeviceElectricity.NORMAL_BATTERY;
					} else if (dd == 0x04) {
						electricity = BasicReaderListeners.DeviceElectricity.HIGH_BATTERY;
					} else if (dd == 0x05) {
						electricity = BasicReaderListeners.DeviceElectricity.FULL_BATTERY;
					}
				}

			} else {
				handleError(19);
				return;
			}
			if (getDeviceElectricityListener != null) {
				getDeviceElectricityListener.onGetDeviceElectricitySucc(electricity);
			}
		} else if (mCommandId == PRINT_RESERVED_1_COMMAND) {
		} else if (mCommandId == GET_PRINT_STATE_COMMAND) {
			byte[] data = basicResponsePacket.getData();
			// PRINT_NORMAL is the default for any state byte outside 0 to 6. Unlike the battery
			// branch, the success callback below also runs after handleError for a missing or
			// malformed FF37.
			BasicReaderListeners.PrintState printState = BasicReaderListeners.PrintState.PRINT_NORMAL;
			if (data != null) {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF37");
				if (tlv == null || tlv.getValueBytes() == null
						|| tlv.getValueBytes().length != 1) {
					handleError(19);
				} else {
					byte dd = tlv.getValueBytes()[0];
					if (dd == (byte) 0) {
						printState = BasicReaderListeners.PrintState.PRINT_NORMAL;
					} else if (dd == (byte) 1) {
						printState = BasicReaderListeners.PrintState.OUT_OF_PAPER;
					} else if (dd == (byte) 2) {
						printState = BasicReaderListeners.PrintState.PRINT_BUSY;
					} else if (dd == (byte) 3) {
						printState = BasicReaderListeners.PrintState.NOT_RESPONSE;
					} else if (dd == (byte) 4) {
						printState = BasicReaderListeners.PrintState.PRINT_ERROR;
					} else if (dd == (byte) 5) {
						printState = BasicReaderListeners.PrintState.LOW_BATTERY;
					} else if (dd == (byte) 6) {
						printState = BasicReaderListeners.PrintState.NO_BATTERY;
					}
				}
			} else {
				handleError(19);
			}
			if (getPrintStateListener != null) {
				getPrintStateListener.onGetPrintStateSucc(printState);
			}
		} else if (mCommandId == PRINT_RESERVED_2_COMMAND) {
		} else if (mCommandId == PRINT_COMMAND) {

			if (printListener != null) {
				printListener.onPrintSucc();
			}
		} else if (mCommandId == PRINT_RESERVED_3_COMMAND) {
		} else if (mCommandId == WRITE_REVERSAL_COMMAND) {

			if (writeReversalListener != null) {
				writeReversalListener.onWriteReversalSucc();
			}
		} else if (mCommandId == READ_REVERSAL_COMMAND) {

			// parseReversal does its own null check on readReversalListener and needs tag FF5E.
			parseReversal(basicResponsePacket.getData());
		} else if (mCommandId == CLEAR_REVERSAL_COMMAND) {

			if (clearReversalListener != null) {
				clearReversalListener.onClearReversalSucc();
			}
		} else if (mCommandId == ADD_AID_COMMAND) {

			if (addAidListener != null) {
				addAidListener.onAddAidSucc();
			}
		} else if (mCommandId == SET_AID_VERSION_COMMAND) {

			if (setAidVersionListener != null) {
				setAidVersionListener.onSetAidVersionSucc();
			}
		} else if (mCommandId == SET_PUB_KEY_VERSION_COMMAND) {

			if (setPubKeyVersionListener != null) {
				setPubKeyVersionListener.onSetPubKeyVersionSucc();
			}
		} else if (mCommandId == CLEAR_AIDS_COMMAND) {
			if (clearAidsListener != null) {
				clearAidsListener.onClearAidsSucc();
			}
		} else if (mCommandId == DELETE_AID_COMMAND) {
			if (deleteAidListener != null) {
				deleteAidListener.onDeleteAidSucc();
			}
		} else if (mCommandId == ADD_PUB_KEY_COMMAND) {
			// The plain listener takes precedence; the cipher listener is used only while
			// addPubKeyListener is null.
			if (addPubKeyListener != null) {
				addPubKeyListener.onAddPubKeySucc();
			} else if (addPubKeyCipherListener != null) {
				// The cipher variant returns the FF36 value bytes, or null if the reply has no
				// such tag.
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
				BERTLV tlv = (BERTLV) m.get("FF36");
				addPubKeyCipherListener.onAddPubKeyCipherSucc((tlv != null ? tlv.getValueBytes()
						: null));
			}
		} else if (mCommandId == DELETE_PUB_KEY_COMMAND) {
			if (deletePubKeyListener != null) {
				deletePubKeyListener.onDeletePubKeySucc();
			}
		} else if (mCommandId == CLEAR_PUB_KEYS_COMMAND) {
			if (clearPubKeysListener != null) {
				clearPubKeysListener.onClearPubKeysSucc();
			}
		} else if (mCommandId == SET_TLV_COMMAND) {
			if (setTLVListener != null) {
				setTLVListener.onSetTLVSucc();
			}
		} else if (mCommandId == CONFIG_DOL_COMMAND) {
			if (configDolListener != null) {
				configDolListener.onConfigDolSucc();
			}
		} else if (mCommandId == GET_DOL_DATA_COMMAND) {
			if (getDolDataListener != null) {
				// The reply payload is passed on whole, with no TLV parsing.
				getDolDataListener.onGetDolDataSucc(basicResponsePacket.getData());
			}
		} else if (mCommandId == DELETE_OFFLINE_FLOW_COMMAND) {
			// Success for both delete commands carries no payload that is read.
			deleteOfflineFlowListener.onDeleteOfflineFlow();
		} else if (mCommandId == DELETE_ALL_OFFLINE_FLOW_COMMAND) {
			deleteAllOfflineFlowListener.onDeleteAllOfflineFlow();
		} else if (mCommandId == GET_OFFLINE_FLOW_NUM_COMMAND) {
			if (basicResponsePacket.getData() == null) {
				handleError(19);
			} else {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket
						.getData());
				// The FF77 value bytes are written as hex digits and then read as a decimal
				// number. Bytes 0x00 0x12 give "0012", which is parsed as 12.
				if (m != null && m.get("FF77") != null) {
					String num = ByteUtils.byte2hex(((BERTLV) m.get("FF77"))
							.getValueBytes());
					offlineFlowNumListener.onGetOfflineFlowNum(Integer.parseInt(num));
				} else {
					handleError(19);
				}
			}
		} else if (mCommandId == START_QPBOC_COMMAND) {
			// Without a listener the reply is ignored entirely, even a malformed one.
			if (qpbocStartListener == null) {
				return;
			}

			if (basicResponsePacket.getData() == null) {
				handleError(19);
			} else {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket
						.getData());

				// The result byte, the data and the card fields are all taken from one flat TLV
				// map.
				BERTLV authResult = (BERTLV) m.get("FF71");
				BERTLV data = (BERTLV) m.get("FF56");
				BERTLV track2Tlv = (BERTLV) m.get("FF03");
				BERTLV track2CipherTlv = (BERTLV) m.get("57");
				BERTLV psn = (BERTLV) m.get("5F34");
				BERTLV cardExpireData = (BERTLV) m.get("5F24");
				// FF71 must be exactly one byte. 0x00 is an offline approve, 0x01 an offline
				// refuse, 0x02 a switch to online, 0xfd TURN_PAYOFF and 0xff FAILURE. Any other
				// value calls handleError(19) and no success callback follows.
				if (authResult != null && authResult.getValueBytes() != null
						&& authResult.getValueBytes().length == 1) {
					BasicReaderListeners.QpbocStartTrade qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.FAILURE;
					if (authResult.getValueBytes()[0] == (byte) 0x00) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.OFFLINE_APPROVE;
					} else if (authResult.getValueBytes()[0] == (byte) 0x01) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.OFFLINE_REFUSE;
					} else if (authResult.getValueBytes()[0] == (byte) 0x02) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.TURN_ONLINE;
					} else if (authResult.getValueBytes()[0] == (byte) 0xfd) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.TURN_PAYOFF;
					} else if (authResult.getValueBytes()[0] == (byte) 0xff) {
						qpbocStartTrade = BasicReaderListeners.QpbocStartTrade.FAILURE;
					} else if (authResult.getValueBytes()[0] == (byte) 0xff) {
						handleError(21);
					} else {
						handleError(19);
						return;
					}
					// Defaults for any card tag that is absent; the PAN serial starts as "000"
					// rather than empty.
					String dataStr = "";
					String track2 = "";
					String track2ciper = "";
					String psnStr = "000";
					String expireDataStr = "";
					if (data != null && data.getValueBytes() != null) {
						// FF56 is returned as a hex string. FF03, 57, 5F34 and 5F24 are decoded as
						// text in the platform default charset.
						dataStr = ByteUtils.byte2hex(data.getValueBytes());
					}
					if (track2Tlv != null && track2Tlv.getValueBytes() != null) {
						track2 = new String(track2Tlv.getValueBytes());
					}
					if (track2CipherTlv != null
							&& track2CipherTlv.getValueBytes() != null) {
						track2ciper = new String(track2CipherTlv.getValueBytes());
					}
					if (psn != null && psn.getValueBytes() != null) {
						psnStr = new String(psn.getValueBytes());
					}
					if (cardExpireData != null
							&& cardExpireData.getValueBytes() != null) {
						expireDataStr = new String(
								cardExpireData.getValueBytes());
					}
					qpbocStartListener.onQpbocStartSucc(qpbocStartTrade,
							dataStr, track2, track2ciper, psnStr, expireDataStr);
				} else {
					handleError(19);
				}
			}
		} else if (mCommandId == READ_OFFLINE_FLOW_COMMAND) {
			if (basicResponsePacket.getData() == null) {
				handleError(19);
			} else {
				String track2 = "";
				String moneyCodeStr = "";
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
				if (m != null) {
					// Top-level tags of the stored record; FF74 holds a nested TLV block with the
					// record's own fields.
					BERTLV flowTlv = (BERTLV) m.get("FF74");
					BERTLV panTlv = (BERTLV) m.get("FF03");
					BERTLV cardExpireTlv = (BERTLV) m.get("5F24");
					BERTLV amountTlv = (BERTLV) m.get("9F02");
					BERTLV psnTlv = (BERTLV) m.get("5F34");
					BERTLV userDataTlv = (BERTLV) m.get("DF03");
					MPosQpbocReadFlowResult readFlowResult = new MPosQpbocReadFlowResult();

					if (flowTlv != null && flowTlv.getValueBytes() != null) {
						// The payload is parsed a second time and FF74's value is parsed as TLV
						// again, so 9A, 9F21 and 5F2A are read from inside the record.
						Hashtable subHashtable = TlvUtils.parseTLV(basicResponsePacket
								.getData());
						readFlowResult.setFlowData(flowTlv.getValueBytes());
						Hashtable flowHashtable = TlvUtils.parseTLV(((BERTLV) subHashtable
								.get("FF74"))
								.getValueBytes());
						String postDateStr = "";
						String postTimeStr = "";
						// The post date and time are passed on as hex strings of the raw bytes;
						// each stays empty if its tag is missing.
						if (flowHashtable.containsKey("9A") && flowHashtable.get("9A") != null &&
								((BERTLV)flowHashtable.get("9A")).getValueBytes() != null) {
							postDateStr = ByteUtils.byte2hex(((BERTLV)flowHashtable.get("9A")).getValueBytes());
						}
						if (flowHashtable.containsKey("9F21") && flowHashtable.get("9F21") != null &&
								((BERTLV)flowHashtable.get("9F21")).getValueBytes() != null) {
							postTimeStr = ByteUtils.byte2hex(((BERTLV)flowHashtable.get("9F21")).getValueBytes());
						}
						if (flowHashtable.containsKey("5F24") && 
								((BERTLV)flowHashtable.get("5F24")).getValueBytes() != null) {
							ByteUtils.byte2hex(((BERTLV)flowHashtable.get("5F24")).getValueBytes());
						}
						if (flowHashtable.containsKey("5F2A") && 
								((BERTLV)flowHashtable.get("5F2A")).getValueBytes() != null) {
							// The currency code, tag 5F2A inside FF74, is also kept as hex.
							moneyCodeStr = ByteUtils.byte2hex(((BERTLV)flowHashtable.get("5F2A")).getValueBytes());
						}
						readFlowResult.setPostDate(postDateStr);
						readFlowResult.setPostTime(postTimeStr);
						readFlowResult.setMoneyCode(moneyCodeStr);
					}
					if (panTlv != null && panTlv.getValueBytes() != null) {
						// The PAN and serial are decoded in the platform default charset; the
						// amount and expiry are kept as hex.
						readFlowResult.setPan(new String(panTlv.getValueBytes()));
					}
					if (amountTlv != null && amountTlv.getValueBytes() != null) {
						readFlowResult.setAmount(ByteUtils.byte2hex(amountTlv.getValueBytes()));
					}
					if (cardExpireTlv != null && cardExpireTlv.getValueBytes() != null) {
						readFlowResult.setCardExpireDate(ByteUtils.byte2hex(cardExpireTlv.getValueBytes()));
					}
					if (psnTlv != null && psnTlv.getValueBytes() != null) {
						readFlowResult.setPanSerial(new String(psnTlv.getValueBytes()));
					}
					if (userDataTlv != null && userDataTlv.getValueBytes() != null) {
						readFlowResult.setUserData(userDataTlv.getValueBytes());
					}
					// Called whenever the map was built, even if none of the tags were present, in
					// which case the result holds only defaults.
					readOfflineFlowListener.onReadOfflineFlowSucc(readFlowResult);
				} else {
					handleError(19);
				}
			}
		} else if (mCommandId == START_EMV_TRADE_COMMAND) {
			// With no listener the reply is ignored.
			if (startEmvTradeListener == null) {
				return;
			}
			MPosSelectApplicationResult result = new MPosSelectApplicationResult();
			if (basicResponsePacket.getData() == null) {
				handleError(19);
			} else {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF71");
				if (tlv != null && tlv.getValueBytes() != null
						&& tlv.getValueBytes().length == 1) {
					// 0xa0 means selection finished. Both size branches set SELECT_COMPLETE with
					// no AID list, and the card fields below are read from the same map.
					if (tlv.getValueBytes()[0] == (byte) 0xa0) {
						if (m.keySet().size() == 1) {
							result
									.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
							result.setAids(null);
						} else {
							result
									.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
							result.setAids(null);
						}
						// pan
						BERTLV panTlv = (BERTLV) m.get("FF03");
						if (panTlv != null && panTlv.getValueBytes() != null) {
							try {
								// The card fields here are decoded as gbk text. A decoding failure
								// just leaves that field unset, because each catch is empty.
								result.setPan(new String(panTlv.getValueBytes(),
										"gbk"));
							} catch (Exception e) {
							}
						}
						// track2
						BERTLV trackTlv = (BERTLV) m.get("57");
						if (trackTlv != null && trackTlv.getValueBytes() != null) {
							try {
								// Track 2 is stored twice, as hex of the raw bytes and as gbk
								// text.
								String szTracke2CipherText = ByteUtils
										.byte2hex(trackTlv.getValueBytes());
								result.setTrack2(new String(trackTlv
										.getValueBytes(), "gbk"));
								result.setTracke2Cipher(szTracke2CipherText);
							} catch (Exception e) {
							}
						}
						// cardholder name
						BERTLV holderTlv = (BERTLV) m.get("5F20");
						if (holderTlv != null
								&& holderTlv.getValueBytes() != null) {
							try {
								result.setCardHolderName(new String(holderTlv
										.getValueBytes(), "gbk"));
							} catch (Exception e) {
							}
						}
						// expire date
						BERTLV dateTvl = (BERTLV) m.get("5F24");
						if (dateTvl != null && dateTvl.getValueBytes() != null) {
							try {
								// Only the first four characters are kept: "251231" becomes
								// "2512". A value shorter than four characters makes substring
								// throw, and the empty catch leaves the expiry unset.
								String date = new String(dateTvl
										.getValueBytes(), "gbk");
								if (date != null) {
									date = date.substring(0, 4);
								}
								result.setExpireDate(date);
							} catch (Exception e) {
							}
						}
						// serial number
						BERTLV serialTlv = (BERTLV) m.get("5F34");
						if (serialTlv != null
								&& serialTlv.getValueBytes() != null) {
							try {
								result.setPanSerial(new String(serialTlv
										.getValueBytes(), "gbk"));
							} catch (Exception e) {
							}
						}
						// random code
						BERTLV randomTlv = (BERTLV) m.get("FF40");
						if (randomTlv != null
								&& randomTlv.getValueBytes() != null) {
							try {
								// The FF40 value is kept as a hex string of all its bytes.
								result.setRandomCode(StringUtil
										.bytesToHexString(randomTlv
												.getValueBytes(), randomTlv
												.getValueBytes().length));
							} catch (Exception e) {
							}
						}
						startEmvTradeListener
								.onStartEmvTradeSucc(result);
					} else if (tlv.getValueBytes()[0] == (byte) 0xfe) {
						// 0xfe reports IC_CARD_FALLBACK through the success callback, not as an
						// error.
						result
								.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
						result.setAids(null);
						startEmvTradeListener
								.onStartEmvTradeSucc(result);
					} else if (tlv.getValueBytes()[0] == (byte) 0xff) {
						// 0xff is reported as error 21; any other byte, such as 0x10, as error 19.
						handleError(21);
					} else {
						handleError(19);
					}
				} else {
					handleError(19);
				}
			}
		} else if (mCommandId == FINAL_SELECT_COMMAND) {
			if (finalSelectListener == null) {
				return;
			}

			MPosSelectApplicationResult result = new MPosSelectApplicationResult();
			if (basicResponsePacket.getData() == null) {
				handleError(19);
			} else {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF71");
				if (tlv != null && tlv.getValueBytes() != null
						&& tlv.getValueBytes().length == 1) {
					if (tlv.getValueBytes()[0] == (byte) 0xa0) {
						// FF71 alone in the map means the device finished selecting; any extra tag
						// switches the result to SELECT_MANUAL.
						if (m.keySet().size() == 1) {
							result
									.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE);
							result.setAids(null);
						} else {
							result
									.setResult(MPosSelectApplicationResult.SelectApplication.SELECT_MANUAL);
							result.setAids(null);
						}
						finalSelectListener
								.onFinalSelectSucc(result);
					} else if (tlv.getValueBytes()[0] == (byte) 0xfe) {
						result
								.setResult(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK);
						result.setAids(null);
						finalSelectListener
								.onFinalSelectSucc(result);
					} else if (tlv.getValueBytes()[0] == (byte) 0xff) {
						handleError(21);
					} else {
						handleError(19);
					}
				} else {
					handleError(19);
				}
			}

		} else if (mCommandId == EMV_PROCESS_COMMAND) {
			if (emvProcessListener == null) {
				return;
			}

			MPosEMVProcessResult result = new MPosEMVProcessResult();
			if (basicResponsePacket.getData() == null) {
				handleError(19);
			} else {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF71");
				if (tlv != null && tlv.getValueBytes() != null
						&& tlv.getValueBytes().length == 1) {
					if (tlv.getValueBytes()[0] == (byte) 0xa0) {
						byte[] rspData = basicResponsePacket.getData();
						MPosEMVProcessResult.CardHolderAuthentication cardHolderAuthentication = null;
						String pan = null;
						if (rspData != null) {
							// FF6C selects the cardholder method: 0x00 without online PIN, 0x01
							// online PIN, 0x02 offline PIN, 0x05 credential. A bad or missing FF6C
							// calls handleError(19) but does not return, so the success callback
							// below can still follow with a null method.
							BERTLV bertlv = (BERTLV) m.get("FF6C");
							if (bertlv == null || bertlv.getValueBytes() == null
									|| bertlv.getValueBytes().length != 1) {
								handleError(19);
							} else {
								byte dd = bertlv.getValueBytes()[0];
								if (dd == 0x00) {
									cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.WITHOUT_ONLINE_PIN;
								} else if (dd == 0x01) {
									cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH;
								} else if (dd == 0x02) {
									cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.OFFLINE_PIN_AUTH;
								} else if (dd == 0x05) {
									cardHolderAuthentication = MPosEMVProcessResult.CardHolderAuthentication.CREDENTIAL_AUTH;
								} else {
									handleError(19);
								}
							}

							// pan
							BERTLV panTlv = (BERTLV) m.get("FF03");

							// track2
							BERTLV trackTlv = (BERTLV) m.get("57");
							if (trackTlv != null && trackTlv.getValueBytes() != null) {
								try {
									String szTracke2CipherText = ByteUtils
											.byte2hex(trackTlv.getValueBytes());
									result.setTrack2(new String(trackTlv
											.getValueBytes(), "gbk"));
									result.setTracke2Cipher(szTracke2CipherText);
								} catch (Exception e) {
								}
							}
							// cardholder name
							BERTLV holderTlv = (BERTLV) m.get("5F20");
							if (holderTlv != null
									&& holderTlv.getValueBytes() != null) {
								try {
									result.setCardHolderName(new String(holderTlv
											.getValueBytes(), "gbk"));
								} catch (Exception e) {
								}
							}
							// expire date
							BERTLV dateTvl = (BERTLV) m.get("5F24");
							if (dateTvl != null && dateTvl.getValueBytes() != null) {
								try {
									String date = new String(dateTvl
											.getValueBytes(), "gbk");
									if (date != null) {
										date = date.substring(0, 4);
									}
									result.setExpireData(date);
								} catch (Exception e) {
								}
							}
							// serial number
							BERTLV serialTlv = (BERTLV) m.get("5F34");
							if (serialTlv != null
									&& serialTlv.getValueBytes() != null) {
								try {
									result.setPanSerial(new String(serialTlv
											.getValueBytes(), "gbk"));
								} catch (Exception e) {
								}
							}

							// The PAN tag FF03 is the one field whose absence stops the branch
							// before the success callback.
							if (panTlv == null) {
								handleError(19);
								return;
							}

							try {
								// The PAN is decoded as US-ASCII, unlike the gbk card fields
								// above.
								pan = new String(panTlv.getValueBytes(), "US-ASCII");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								handleError(19);
							}
							BERTLV randomTlv = (BERTLV) m.get("FF40");
							if (randomTlv != null
									&& randomTlv.getValueBytes() != null) {
								try {
									result.setRandomCode(StringUtil
											.bytesToHexString(randomTlv
													.getValueBytes(), randomTlv
													.getValueBytes().length));
								} catch (Exception e) {
								}
							}
							result.setAuthentication(cardHolderAuthentication);
							result.setPan(pan);
							emvProcessListener.onEMVProcessSucc(result);
						} else {
							handleError(19);
						}
					} else if (tlv.getValueBytes()[0] == (byte) 0xfe) {
						// Fallback is reported as an authentication value on an otherwise empty
						// result.
						result
								.setAuthentication(MPosEMVProcessResult.CardHolderAuthentication.IC_FALL_BACK);
						emvProcessListener.onEMVProcessSucc(result);
					} else if (tlv.getValueBytes()[0] == (byte) 0xff) {
						handleError(21);
					} else {
						handleError(19);
					}
				} else {
					handleError(19);
				}
			}

		} else if (mCommandId == EMV_CONTINUE_TRADE_COMMAND) {
			if (emvContinueTradeListener == null) {
				return;
			}
			MPosEMVContinueTradeResult result = new MPosEMVContinueTradeResult();
			if (basicResponsePacket.getData() == null) {
				handleError(19);
			} else {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF71");
				if (tlv != null && tlv.getValueBytes() != null
						&& tlv.getValueBytes().length == 1) {
					if (tlv.getValueBytes()[0] == (byte) 0x0) {
						MPosEMVContinueTradeResult.EMVContinueTradeOption option = MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE;
						BERTLV bertlv = (BERTLV) m.get("FF56");
						if (bertlv == null || bertlv.getValueBytes() == null) {
							handleError(19);
						} else {
							// The first byte of FF56's value is dropped to form dol, while
							// dolWithTag keeps everything. A value of 01 AA BB gives dol AA BB.
							byte[] dol = new byte[bertlv.getValueBytes().length - 1];
							System.arraycopy(bertlv.getValueBytes(), 1, dol, 0,
									bertlv.getValueBytes().length - 1);
							result.setOption(option);
							result.setDolWithTag(bertlv.getValueBytes());
							result.setDol(dol);
							emvContinueTradeListener
									.onEMVContinueTradeSucc(result);
						}
					} else if (tlv.getValueBytes()[0] == (byte) 0x01) {
						// A denial carries no DOL data.
						result
								.setOption(MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL);
						emvContinueTradeListener
								.onEMVContinueTradeSucc(result);
					} else if (tlv.getValueBytes()[0] == (byte) 0x02) {
						MPosEMVContinueTradeResult.EMVContinueTradeOption option = MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST;
						BERTLV bertlv = (BERTLV) m.get("FF56");
						if (bertlv == null || bertlv.getValueBytes() == null) {
							handleError(19);
						} else {
							byte[] dol = new byte[bertlv.getValueBytes().length - 1];
							System.arraycopy(bertlv.getValueBytes(), 1, dol, 0,
									bertlv.getValueBytes().length - 1);
							result.setOption(option);
							result.setDol(dol);
							result.setDolWithTag(bertlv.getValueBytes());
							emvContinueTradeListener
									.onEMVContinueTradeSucc(result);
						}
					} else if (tlv.getValueBytes()[0] == (byte) 0xa0) {
						// 0xa0 is not a valid answer here and is reported as error 19.
						handleError(19);
					} else if (tlv.getValueBytes()[0] == (byte) 0xff) {
						handleError(21);
					} else {
						handleError(19);
					}
				} else {
					handleError(19);
				}
			}

		} else if (mCommandId == EMV_COMPLETE_COMMAND) {
			if (emvCompleteListener == null) {
				return;
			}
			MPosEMVCompleteResult result = new MPosEMVCompleteResult();
			if (basicResponsePacket.getData() == null) {
				handleError(19);
			} else {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV tlv = (BERTLV) m.get("FF71");
				if (tlv != null && tlv.getValueBytes() != null
						&& tlv.getValueBytes().length == 1) {
					if (tlv.getValueBytes()[0] == (byte) 0x00) {

						MPosEMVCompleteResult.AC ac = MPosEMVCompleteResult.AC.AC_APPROVE;
						BERTLV bertlv = (BERTLV) m.get("FF56");
						if (bertlv == null || bertlv.getValueBytes() == null) {
							handleError(19);
						} else {
							// Same split as in continue-trade: the DOL without its first byte and
							// the full value both reach the result.
							byte[] dol = new byte[bertlv.getValueBytes().length - 1];
							System.arraycopy(bertlv.getValueBytes(), 1, dol, 0,
									bertlv.getValueBytes().length - 1);
							result.setAc(ac);
							result.setResponDOL(dol);
							result.setResponDOLWithTag(bertlv.getValueBytes());
							emvCompleteListener.onEMVCompleteSucc(result);
						}
					} else if (tlv.getValueBytes()[0] == (byte) 0x01) {
						MPosEMVCompleteResult.AC ac = MPosEMVCompleteResult.AC.AC_DENIAL;
						BERTLV bertlv = (BERTLV) m.get("FF56");
						if (bertlv == null || bertlv.getValueBytes() == null) {
							handleError(19);
						} else {
							byte[] dol = new byte[bertlv.getValueBytes().length - 1];
							System.arraycopy(bertlv.getValueBytes(), 1, dol, 0,
									bertlv.getValueBytes().length - 1);
							result.setAc(ac);
							result.setResponDOL(dol);
							result.setResponDOLWithTag(bertlv.getValueBytes());
							emvCompleteListener.onEMVCompleteSucc(result);
						}
					} else {
						// Any other single byte, for example 0x02, reports IC_TRADE_FAILED through
						// the success callback with no DOL.
						result
								.setAc(MPosEMVCompleteResult.AC.IC_TRADE_FAILED);
						emvCompleteListener.onEMVCompleteSucc(result);
					}
				} else {
					handleError(19);
				}
			}

		} else if (mCommandId == EMV_STOP_COMMAND) {
			if (emvStopListener == null) {
				return;
			}
			emvStopListener.onEMVStopSucc();

		} else if (mCommandId == LOAD_TRACK_KEY_COMMAND) {
			if (loadTrackKeyListener != null) {
				loadTrackKeyListener.onLoadTrackKeySucc();
			}
		} else if (mCommandId == LOAD_PIN_KEY_COMMAND) {
			if (this.loadPinKeyListener != null) {
				this.loadPinKeyListener.onLoadPinKeySucc();
			}
		} else if (mCommandId == LOAD_MAC_KEY_COMMAND) {
			if (loadMacKeyListener != null) {
				loadMacKeyListener.onLoadMacKeySucc();
			}
		} else if (mCommandId == LOAD_SESSION_KEY_COMMAND) {
			if (loadSessionKeyListener != null) {
				loadSessionKeyListener.onLoadSessionKeySucc();
			}
		} else if (mCommandId == CALC_MAC_COMMAND) {
			if (calcMacListener == null) {
				return;
			}
			byte[] data = basicResponsePacket.getData();
			if (data == null) {
				handleError(19);
			} else {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket
						.getData());

				// FF0E holds the MAC bytes; a missing tag is error 19.
				BERTLV tlv = (BERTLV) m.get("FF0E");
				if (tlv != null) {
					calcMacListener.onCalcMacSucc(tlv.getValueBytes());
				} else {
					handleError(19);
				}
			}
		} else if (mCommandId == INPUT_PIN_COMMAND) {
			// The branch runs if any of the three PIN listener fields is set.
			if (inputPinListener != null || yjInputPinListener != null
					|| inputPinLengthListener != null) {
				if (basicResponsePacket.getData() == null) {
					handleError(19);
				} else {
					Hashtable m = TlvUtils.parseTLV(basicResponsePacket
							.getData());

					BERTLV tlv = (BERTLV) m.get("FF07");

					BERTLV tlv_ext = (BERTLV) m.get("FF40");
					
					BERTLV tlv_length = (BERTLV) m.get("FF78");
					// The listeners are tried in a fixed order: inputPinListener with FF07 alone,
					// then yjInputPinListener if FF40 is present, then inputPinLengthListener if
					// FF78 is present. If none qualifies, no callback runs.
					if (tlv != null) {
						if (inputPinListener != null) {
							inputPinListener.onInputPinSucc(tlv.getValueBytes());
						} else if (tlv_ext != null
								&& yjInputPinListener != null) {
							yjInputPinListener.onInputPinSucc(tlv
									.getValueBytes(), tlv_ext.getValueBytes());
						} else if(tlv_length != null && inputPinLengthListener != null){
							// FF78 holds ASCII digits. Bytes '0','6' give "06", which is parsed as
							// 6.
							String ss = new String(tlv_length.getValueBytes());
							inputPinLengthListener.onInputPinSucc(tlv.getValueBytes(), Integer.parseInt(ss));
						}
					} else {
						handleError(19);
					}
				}
			}
		} else if (mCommandId == GET_TRACK_DATA_COMMAND) {
			// Both track ids use parseTrackData, which decides between the plain and cipher
			// listeners by which field is set.
			parseTrackData(basicResponsePacket.getData());
		} else if (mCommandId == GET_TRACK_DATA_CIPHER_COMMAND) {
			parseTrackData(basicResponsePacket.getData());
		} else if (mCommandId == GET_TRACK_DATA_PLAIN_COMMAND) {
			parseTrackDataPlain(basicResponsePacket.getData());
		} else if (mCommandId == GET_PAN_CIPHER_COMMAND) {
			parsePanCipher(basicResponsePacket.getData());
		} else if (mCommandId == GET_PAN_COMMAND) {
			parsePan(basicResponsePacket.getData());
		} else if (mCommandId == GET_TRACK_DATA_PLAIN_COMMAND) {
			parseTrackDataPlain(basicResponsePacket.getData());
		}

		else if (mCommandId == LOAD_X509_CRT_COMMAND) {
			if (loadX509CrtListener != null) {
				loadX509CrtListener.onLoadX509CrtSucc();
			}
		} else if (mCommandId == READ_X509_CRT_COMMAND) {
			// FF47 holds the certificate bytes.
			Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

			BERTLV tlv = (BERTLV) m
					.get("FF47");
			if (readX509CrtListener != null) {
				readX509CrtListener.onReadX509CrtSucc(tlv.getValueBytes());
			}
		} else if (mCommandId == REQUEST_RSA_PIN_COMMAND) {
			Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
			BERTLV tlv = (BERTLV) m.get("FF48");
			BERTLV tlvLen = (BERTLV) m.get("FF78");
			if (tlv == null || tlvLen == null) {
				handleError(19);
				return;
			}
			if (requestRSAPinListener != null) {
				// The length is one ASCII digit: the first FF78 byte minus '0', so 0x36 gives 6.
				requestRSAPinListener.onRequestRSAPinSucc(tlv.getValueBytes(), tlvLen.getValueBytes()[0] - '0');
			}
		} else if (mCommandId == QUERRY_KEY_INFO_COMMAND) {
			if (querryKeyInfoListener == null) {
				return;
			}
			if (basicResponsePacket.getData() != null && basicResponsePacket.getData().length > 0) {
				// Only the first payload byte is checked. 0xFF means no master key; any other
				// byte, such as 0x01, is passed along as HAS_MATERKEY with that byte.
				if ((byte) 0xFF != (basicResponsePacket.getData()[0])) {
					querryKeyInfoListener
							.onQuerryKeyInfoSucc(BasicReaderListeners.QuerryMasterKeyResult.HAS_MATERKEY,
									basicResponsePacket.getData()[0]);
				} else {
					querryKeyInfoListener
							.onQuerryKeyInfoSucc(BasicReaderListeners.QuerryMasterKeyResult.NO_MASTERKEY,
									null);
				}
			} else {
				handleError(19);
			}
		} else if (mCommandId == ACQUIRE_TERMINAL_AUTHEN_DATA_COMMAND) {
			if (acquireTerminalAuthenDataListener != null) {
				acquireTerminalAuthenDataListener
						.onAcquireTerminalAuthenDataSucc(basicResponsePacket.getData());
			}
		} else if (mCommandId == DISPATCH_SERVER_AUTHEN_DATA_COMMAND) {
			if (serverAuthenListener != null) {
				serverAuthenListener.onDispatchServerAuthenDataSucc();
			}
		} else if (mCommandId == ACQUIRE_KEY_LOAD_REQUEST_DATA_COMMAND) {
			if (acquireKeyLoadRequestDataListener != null) {
				acquireKeyLoadRequestDataListener
						.onAcquireKeyLoadRequestDataSucc(basicResponsePacket.getData());
			}
		} else if (mCommandId == UPDATE_MASTER_KEY_COMMAND) {
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onUpdateMasterKeySucc();
			}
		} else if (mCommandId == UPDATE_MASTER_KEY_2_COMMAND) {
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onUpdateMasterKeySucc();
			}
		} else if (mCommandId == LOAD_MASTER_KEY_COMMAND) {
			if (masterKeyListener == null) {
				return;
			}
			// A success reply without payload returns here with no callback to masterKeyListener.
			if (basicResponsePacket.getData() == null)
				return;
			TlvUtils.parseTLV(basicResponsePacket.getData());
			masterKeyListener.onLoadMasterKeySucc();
		}  else if (mCommandId == ENTER_UPDATE_MODE_COMMAND) {

			if (firmwareUpdateListener != null) {
				firmwareUpdateListener.onEnterFirmwareUpdateModeSucc();
			}
		} else if (mCommandId == CREATE_KEY_PAIR_COMMAND) {
			if (basicResponsePacket.getData() != null) {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket
						.getData());

				// FF78 carries the key-pair output, returned as a hex string.
				BERTLV tlv = (BERTLV) m.get("FF78");
				String hexStr = ByteUtils
						.byte2hex(tlv.getValueBytes());
				keyPairListener.onCreateKeyPairListtener(hexStr);
			}

		} else if (mCommandId == GET_CIPHER_DATA_COMMAND) {
			if (basicResponsePacket.getData() != null) {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket
						.getData());
				// Without FF73, or without a payload, the listener gets no callback of either
				// kind.
				BERTLV cipherTlv = (BERTLV) m.get("FF73");
				if(cipherTlv != null){
					getCipherDataListener.onGetCipherData(cipherTlv.getValueBytes());
				}
			}
		} else if (mCommandId == PACK_AND_ENC_DATA_COMMAND) {
			if (basicResponsePacket.getData() != null) {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				BERTLV cipherTlv = (BERTLV) m.get("FF73");
				if(cipherTlv != null){
					packAndEncDataListener.onPackAndEncData(cipherTlv.getValueBytes());
				}
			}
		} else if (mCommandId == WAIT_FOR_INPUT_DATA_COMMAND) {
			if (basicResponsePacket.getData() != null) {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
				BERTLV tempTlv = (BERTLV) m.get("FF31");
				// Stays empty when FF31 is missing, so the caller receives "" rather than an
				// error.
				String result="";
				if(tempTlv != null){
					try {
						result = new String(tempTlv.getValueBytes(), "US-ASCII");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				inputDataListener.onWaitForInputDataSucc(result);
			}
		} else if (mCommandId == LOAD_QR_CODE_PUBLIC_KEY_COMMAND) {
			if (qrPublicKeyListener != null) {
				qrPublicKeyListener.onLoadQrCodePublicKeySucc();
			}
		} else if (mCommandId == CREATE_QR_CODE_IMAGE_COMMAND) {
			if (qrImageListener != null) {
				qrImageListener.onCreateQrCodeImageSucc();
			}
		} else if (mCommandId == GET_SIGN_IMAGE_COMMAND) {
			if (basicResponsePacket.getData() != null) {
				Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());

				// FF35 holds the image bytes, passed on raw.
				BERTLV tempTlv = (BERTLV) m.get("FF35");
				signImageListener.onGetSignImageSucc(tempTlv.getValueBytes());
			}
		} else if (mCommandId == SEND_COMMAND_NO_TIMEOUT) {
			if (basicResponsePacket.getData() != null) {
				// The whole data field is returned as hex, with no tag parsing, since the frame
				// was built by the caller.
				sendCommandListener.onSendCommandSucc(ByteUtils.byte2hex(basicResponsePacket.getData()));
			}
		} else if (mCommandId == GET_SIGNATURE_COMMAND) {
			parseSignatureData(basicResponsePacket.getData());
		} else if (mCommandId == GET_RANDOM_CODE_COMMAND) {
			if (randomCodeListener != null) {
				if (basicResponsePacket.getData() != null) {
					Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
					String rst = "";
					// Success with an empty string when FF40 is missing.
					if (m != null && m.containsKey("FF40")) {
						rst = ByteUtils.byte2hex(((BERTLV) m.get("FF40")).getValueBytes());
					}
					randomCodeListener.onGetRandomCodeSucc(rst);
				} else {
					// A reply with no payload is reported as code 19 with a fixed message string,
					// rather than the MPosResultCode description.
					randomCodeListener.onError(19, "tlv\u89e3\u6790\u9519\u8bef");
				}
			}
		} else if (mCommandId == ENCRYPT_PIN_COMMAND) {
			if (encryptPinListener != null) {
				if (basicResponsePacket.getData() != null) {
					String rst = "";
					Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
					// FF07 holds the encrypted PIN and is returned as hex, or "" if absent.
					if (m != null && m.containsKey("FF07")) {
						rst = ByteUtils.byte2hex(((BERTLV) m.get("FF07")).getValueBytes());
					}
					encryptPinListener.onEncryptPinSucc(rst);
				} else {
					encryptPinListener.onError(19, "tlv\u89e3\u6790\u9519\u8bef");
				}
			}
		} else if (mCommandId == ACTIVE_M1_COMMAND) {
			if (activeM1Listener != null) {
				String cardNo = "";
				String atr = "";
				String sak = "";
				if (basicResponsePacket.getData() != null) {
					Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
					// Each of the three M1 fields is hex and independent; any that are missing
					// stay empty.
					if (m != null && m.containsKey("DF30")) {
						cardNo = ByteUtils.byte2hex(((BERTLV) m.get("DF30")).getValueBytes());
					}
					if (m != null && m.containsKey("DF31")) {
						atr = ByteUtils.byte2hex(((BERTLV) m.get("DF31")).getValueBytes());
					}
					if (m != null && m.containsKey("DF32")) {
						sak = ByteUtils.byte2hex(((BERTLV) m.get("DF32")).getValueBytes());
					}
				}
				activeM1Listener.onActiveM1CardSucc(cardNo, atr, sak);
			}
		} else if (mCommandId == AUTH_M1_COMMAND) {
			if (authM1Listener != null) {
				authM1Listener.onAuthM1CardSucc();
			}
		} else if (mCommandId == READ_M1_COMMAND) {
			if (readM1Listener != null) {
				String resultData = "";
				if (basicResponsePacket.getData() != null) {
					Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
					if (m != null && m.containsKey("DF38")) {
						// The block contents from DF38 are returned as hex text.
						resultData = ByteUtils.byte2hex(((BERTLV) m.get("DF38")).getValueBytes());
					}
				}
				readM1Listener.onReadM1CardDataSucc(resultData);
			}
		} else if (mCommandId == WRITE_M1_COMMAND) {
			if (writeM1Listener != null) {
				writeM1Listener.onWriteM1CardDataSucc();
			}
		} else if (mCommandId == ADD_DATA_TO_M1_COMMAND) {
			if (addM1Listener != null) {
				addM1Listener.onAddDataToM1CardSucc();
			}
		} else if (mCommandId == SUB_DATA_FROM_M1_COMMAND) {
			if (subM1Listener != null) {
				subM1Listener.onSubDataFromM1CardSucc();
			}
		} else if (mCommandId == COPY_DATA_FROM_M1_COMMAND) {
			if (copyM1Listener != null) {
				copyM1Listener.onCopyDataFromM1CardSucc();
			}
		} else if (mCommandId == POWER_OFF_W1_COMMAND) {
			if (powerOffW1Listener != null) {
				powerOffW1Listener.onPowerOffW1CardSucc();
			}
		} else if (mCommandId == SECURE_READ_M1_COMMAND) {
			if (secureReadM1Listener != null) {
				byte[] resultData = null;
				if (basicResponsePacket.getData() != null) {
					Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
					if (m != null && m.containsKey("DF38")) {
						// The same DF38 tag, returned here as raw bytes or null.
						resultData = ((BERTLV) m.get("DF38")).getValueBytes();
					}
				}
				secureReadM1Listener.onSecureReadM1CardDataSucc(resultData);
			}
		} else if (mCommandId == SECURE_WRITE_M1_COMMAND) {
			secureWriteM1Listener.onSecureWriteM1CardDataSucc();
		} else if (mCommandId == ENCRYPT_DATA_COMMAND) {
			if (encryptDataListener != null) {
				byte[] resultData = null;
				if (basicResponsePacket.getData() != null) {
					Hashtable m = TlvUtils
							.parseTLV(basicResponsePacket.getData());
					if (m != null
							&& m.containsKey("FF10")) {
						// FF10 carries the result bytes for both encrypt and decrypt; a missing
						// tag passes null to the success callback.
						resultData = ((BERTLV) m.get("FF10"))
								.getValueBytes();
					}
				}
				encryptDataListener.onEncryptDataByMposSucc(resultData);
			}
		} else if (mCommandId == DECRYPT_DATA_COMMAND) {
			byte[] data = null;
			if (decryptDataListener != null) {
				if (basicResponsePacket.getData() != null) {
					Hashtable m = TlvUtils.parseTLV(basicResponsePacket.getData());
					if (m != null && m.containsKey("FF10")) {
						data = ((BERTLV) m.get("FF10")).getValueBytes();
					}
				}
				decryptDataListener.onDecryptDataByMposSucc(data);
			}
		}
	}

	@Override
	public void onDataReceived(byte[] data) {
		// A frame shorter than two bytes cannot hold the status pair, so it is reported as error
		// 19 before parsing.
		if (data.length < 2) {
			handleError(19);
			return;
		}
		BasicResponsePacket basicResponsePacket = commandBuilder
				.parseResponse(data);
		// parseResponse returning null is also treated as error 19. Only a parsed packet reaches
		// handleResponse.
		if (basicResponsePacket == null) {
			handleError(19);
			return;
		}
		handleResponse(basicResponsePacket);
	}

	public void handleError(int errorCode) {
		if (debugEnabled) {
			Log.e(LOG_TAG, "error mCommandId=" + mCommandId + "error code = " + errorCode);
		}
		// The description comes from MPosResultCode, so every error callback below gets the same
		// code and text pair.
		String des = MPosResultCode.getDescription(errorCode);
		// Tested before the pending id. When a cancel listener is set and the code is 36369, the
		// cancel success callback runs instead, whatever command is pending, and that command's
		// listener hears nothing.
		if (cancelTradeListener != null
				&& errorCode == 36369) {
			cancelTradeListener.onCancelTradeSucc();
		} else if (mCommandId == RESET_DEVICE_COMMAND) {
			if (resetDeviceListener != null) {
				resetDeviceListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_DEVICE_CAPABILITY_COMMAND) {
			if (getDeviceCapabilityListener != null) {
				getDeviceCapabilityListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_DATETIME_COMMAND) {
			if (getDateTimeListener != null) {
				getDateTimeListener.onError(errorCode, des);
			}
		} else if (mCommandId == SET_DATETIME_COMMAND) {
			if (setDateTimeListener != null) {
				setDateTimeListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_DEVICE_INFO_COMMAND) {
			if (getDeviceInfoListener != null) {
				getDeviceInfoListener.onError(errorCode, des);
			}
		} else if (mCommandId == SET_TERMINAL_INFO_COMMAND) {
			if (setTerminalInfoListener != null) {
				setTerminalInfoListener.onError(errorCode, des);
			}
		} else if (mCommandId == TEST_LINK_COMMAND) {
			if (testCommunicationLinkListener != null) {
				testCommunicationLinkListener.onError(errorCode, des);
			}
		} else if (mCommandId == CHECK_IC_CARD_ON_COMMAND) {
			if (checkICCardOnListener != null) {
				// Errors are turned into a false presence result, so onError is not used for this
				// command.
				checkICCardOnListener.onCheckICCardOnSucc(false);
			}
		} else if (mCommandId == WAIT_CARD_COMMAND) {
			if (waitingCardListener != null) {
				waitingCardListener.onError(errorCode, des);
			}
		} else if (mCommandId == WAIT_CARD_UNPLUG_COMMAND) {
			if (waitingCardUnplugListener != null) {
				waitingCardUnplugListener.onError(errorCode, des);
			}
		} else if (mCommandId == POWER_UP_IC_CARD_COMMAND) {
			if (powerUpICCardListener != null) {
				powerUpICCardListener.onError(errorCode, des);
			}
		} else if (mCommandId == POWER_DOWN_IC_CARD_COMMAND) {
			if (powerDownICCardListener != null) {
				powerDownICCardListener.onError(errorCode, des);
			}
		} else if (mCommandId == SEND_APDU_COMMAND) {
			if (sendAPDUListener != null) {
				sendAPDUListener.onError(errorCode, des);
			}
		} else if (mCommandId == CLOSE_SECURE_CHANNEL_COMMAND) {
			if (sendAPDUListener != null) {
				sendAPDUListener.onError(errorCode, des);
			}
		} else if (mCommandId == CLEAR_SCREEN_BACKLIGHT_OFF_COMMAND) {
			if (clearScreenAndBackLightOffListener != null) {
				clearScreenAndBackLightOffListener
						.onError(errorCode, des);
			}
		} else if (mCommandId == SET_BACKLIGHT_LEVEL_COMMAND) {
			if (setBackLightLevelListener != null) {
				setBackLightLevelListener.onError(errorCode, des);
			}
		} else if (mCommandId == BACKLIGHT_OFF_COMMAND) {
			if (backLightOffListener != null) {
				backLightOffListener.onError(errorCode, des);
			}
		} else if (mCommandId == BACKLIGHT_ON_COMMAND) {
			if (backLightOnListener != null) {
				backLightOnListener.onError(errorCode, des);
			}
		} else if (mCommandId == CLEAR_SCREEN_COMMAND) {
			if (clearScreenListener != null) {
				clearScreenListener.onError(errorCode, des);
			}
		} else if (mCommandId == DISPLAY_LINES_COMMAND) {
			if (displayLinesListener != null) {
				displayLinesListener.onError(errorCode, des);
			}
		} else if (mCommandId == DISPLAY_LINES_LIST_COMMAND) {
			if (displayLinesListener != null) {
				displayLinesListener.onError(errorCode, des);
			}
		} else if (mCommandId == BEEP_COMMAND) {
			if (beepListener != null) {
				beepListener.onError(errorCode, des);
			}
		} else if (mCommandId == LIGHT_ON_COMMAND) {
			if (lightOnListener != null) {
				lightOnListener.onError(errorCode, des);
			}
		} else if (mCommandId == LIGHT_OFF_COMMAND) {
			if (lightOffListener != null) {
				lightOffListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_DEVICE_ELECTRICITY_COMMAND) {
			if (getDeviceElectricityListener != null) {
				getDeviceElectricityListener.onError(errorCode, des);
			}
		} else if (mCommandId == PRINT_RESERVED_1_COMMAND) {
		} else if (mCommandId == LOAD_X509_CRT_COMMAND) {
			if (loadX509CrtListener != null) {
				loadX509CrtListener.onError(errorCode, des);
			}
		} else if (mCommandId == REQUEST_RSA_PIN_COMMAND) {
			if (requestRSAPinListener != null) {
				requestRSAPinListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_PRINT_STATE_COMMAND) {
			if (getPrintStateListener != null) {
				getPrintStateListener.onError(errorCode, des);
			}
		} else if (mCommandId == PRINT_RESERVED_2_COMMAND) {
		} else if (mCommandId == PRINT_COMMAND) {
			if (printListener != null) {
				printListener.onError(errorCode, des);
			}
		} else if (mCommandId == PRINT_RESERVED_3_COMMAND) {
		} else if (mCommandId == WRITE_REVERSAL_COMMAND) {
			if (writeReversalListener != null) {
				writeReversalListener.onError(errorCode, des);
			}
		} else if (mCommandId == READ_REVERSAL_COMMAND) {
			if (readReversalListener != null) {
				readReversalListener.onError(errorCode, des);
			}
		} else if (mCommandId == CLEAR_REVERSAL_COMMAND) {
			if (clearReversalListener != null) {
				clearReversalListener.onError(errorCode, des);
			}
		} else if (mCommandId == ADD_AID_COMMAND) {
			if (addAidListener != null) {
				addAidListener.onError(errorCode, des);
			}
		} else if (mCommandId == SET_AID_VERSION_COMMAND) {
			if (setAidVersionListener != null) {
				setAidVersionListener.onError(errorCode, des);
			}
		} else if (mCommandId == SET_PUB_KEY_VERSION_COMMAND) {
			if (setPubKeyVersionListener != null) {
				setPubKeyVersionListener.onError(errorCode, des);
			}
		} else if (mCommandId == CLEAR_AIDS_COMMAND) {
			if (clearAidsListener != null) {
				clearAidsListener.onError(errorCode, des);
			}
		} else if (mCommandId == DELETE_AID_COMMAND) {
			if (deleteAidListener != null) {
				deleteAidListener.onError(errorCode, des);
			}
		} else if (mCommandId == ADD_PUB_KEY_COMMAND) {
			
			// Mirrors the success branch: the plain listener is tried first, then the cipher one.
			if (addPubKeyListener != null) {
				addPubKeyListener.onError(errorCode, des);
			} else if (addPubKeyCipherListener != null) {
				addPubKeyCipherListener.onError(errorCode, des);
			}
		} else if (mCommandId == DELETE_PUB_KEY_COMMAND) {
			if (deletePubKeyListener != null) {
				deletePubKeyListener.onError(errorCode, des);
			}
		} else if (mCommandId == CLEAR_PUB_KEYS_COMMAND) {
			if (clearPubKeysListener != null) {
				clearPubKeysListener.onError(errorCode, des);
			}
		} else if (mCommandId == SET_TLV_COMMAND) {
			if (setTLVListener != null) {
				setTLVListener.onError(errorCode, des);
			}
		} else if (mCommandId == CONFIG_DOL_COMMAND) {
			if (configDolListener != null) {
				configDolListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_DOL_DATA_COMMAND) {
			if (getDolDataListener != null) {
				getDolDataListener.onError(errorCode, des);
			}
		} else if (mCommandId == START_EMV_TRADE_COMMAND) {
			if (startEmvTradeListener != null) {
				startEmvTradeListener.onError(errorCode, des);
			}
		} else if (mCommandId == FINAL_SELECT_COMMAND) {
			if (finalSelectListener != null) {
				finalSelectListener.onError(errorCode, des);
			}
		} else if (mCommandId == EMV_PROCESS_COMMAND) {
			if (emvProcessListener != null) {
				emvProcessListener.onError(errorCode, des);
			}
		} else if (mCommandId == EMV_CONTINUE_TRADE_COMMAND) {
			if (emvContinueTradeListener != null) {
				emvContinueTradeListener.onError(errorCode, des);
			}
		} else if (mCommandId == EMV_COMPLETE_COMMAND) {
			if (emvCompleteListener != null) {
				emvCompleteListener.onError(errorCode, des);
			}
		} else if (mCommandId == EMV_STOP_COMMAND) {
			if (emvStopListener != null) {
				emvStopListener.onError(errorCode, des);
			}
		} else if (mCommandId == LOAD_TRACK_KEY_COMMAND) {
			if (loadTrackKeyListener != null) {
				loadTrackKeyListener.onError(errorCode, des);
			}
		} else if (mCommandId == LOAD_PIN_KEY_COMMAND) {
			if (this.loadPinKeyListener != null) {
				loadPinKeyListener.onError(errorCode, des);
			}
		} else if (mCommandId == LOAD_MAC_KEY_COMMAND) {
			if (loadMacKeyListener != null) {
				loadMacKeyListener.onError(errorCode, des);
			}
		} else if (mCommandId == LOAD_SESSION_KEY_COMMAND) {
			if (loadSessionKeyListener != null) {
				loadSessionKeyListener.onError(errorCode, des);
			}
		} else if (mCommandId == CALC_MAC_COMMAND) {
			if (calcMacListener != null) {
				calcMacListener.onError(errorCode, des);
			}
		} else if (mCommandId == INPUT_PIN_COMMAND) {
			// Only inputPinListener is told about errors; the length and FF40 variants are not
			// part of this branch.
			if (inputPinListener != null) {
				inputPinListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_TRACK_DATA_COMMAND) {
			// Errors for GET_TRACK_DATA_COMMAND go to the cipher listener, even when the request
			// came from getTrackData.
			if (getTrackDataCipherListener != null) {
				getTrackDataCipherListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_TRACK_DATA_PLAIN_COMMAND) {
			if (getTrackDataPlainListener != null) {
				getTrackDataPlainListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_PAN_CIPHER_COMMAND) {
			if (getPANCipherListener != null) {
				getPANCipherListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_PAN_COMMAND) {
			if (getPANListener != null) {
				getPANListener.onError(errorCode, des);
			}
		} else if (mCommandId == QUERRY_KEY_INFO_COMMAND) {
			if (querryKeyInfoListener != null) {
				querryKeyInfoListener.onError(errorCode, des);
			}
		} else if (mCommandId == ACQUIRE_TERMINAL_AUTHEN_DATA_COMMAND) {
			if (acquireTerminalAuthenDataListener != null) {
				acquireTerminalAuthenDataListener.onError(errorCode, des);
			}
		} else if (mCommandId == DISPATCH_SERVER_AUTHEN_DATA_COMMAND) {
			if (serverAuthenListener != null) {
				serverAuthenListener.onError(errorCode, des);
			}
		} else if (mCommandId == ACQUIRE_KEY_LOAD_REQUEST_DATA_COMMAND) {
			if (acquireKeyLoadRequestDataListener != null) {
				acquireKeyLoadRequestDataListener.onError(errorCode, des);
			}
		} else if (mCommandId == UPDATE_MASTER_KEY_COMMAND) {
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onError(errorCode, des);
			}
		} else if (mCommandId == LOAD_MASTER_KEY_COMMAND) {
			if (masterKeyListener != null) {
				masterKeyListener.onError(errorCode, des);
			}
		} else if (mCommandId == ENTER_UPDATE_MODE_COMMAND) {
			if (firmwareUpdateListener != null) {
				firmwareUpdateListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_DEVICE_KEYBOARD_COMMAND) {
			if (keyBoardListener != null) {
				keyBoardListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_DEVICE_KEYBOARD_COMMAND) {
			if (keyBoardListener != null) {
				keyBoardListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_USER_DATA_COMMAND) {
			// userDataGetListener is preferred, so the taximeter listener hears an error only
			// while that field is null.
			if (userDataGetListener != null) {
				userDataGetListener.onError(errorCode, des);
			} else if (taximeterListener != null) {
				taximeterListener.onError(errorCode, des);
			}
		} else if (mCommandId == SET_USER_DATA_COMMAND) {
			if (userDataListener != null) {
				userDataListener.onError(errorCode, des);
			}
		} else if (mCommandId == START_QPBOC_COMMAND) {
			if (qpbocStartListener != null) {
				qpbocStartListener.onError(errorCode, des);
			}
		} else if (mCommandId == READ_OFFLINE_FLOW_COMMAND) {
			if (readOfflineFlowListener != null) {
				readOfflineFlowListener.onError(errorCode, des);
			}
		} else if (mCommandId == DELETE_OFFLINE_FLOW_COMMAND) {
			if (deleteOfflineFlowListener != null) {
				deleteOfflineFlowListener.onError(errorCode, des);
			}
		} else if (mCommandId == DELETE_ALL_OFFLINE_FLOW_COMMAND) {
			if (deleteAllOfflineFlowListener != null) {
				deleteAllOfflineFlowListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_OFFLINE_FLOW_NUM_COMMAND) {
			if (offlineFlowNumListener != null) {
				offlineFlowNumListener.onError(errorCode, des);
			}
		} else if (mCommandId == CREATE_KEY_PAIR_COMMAND) {
			if (keyPairListener != null) {
				keyPairListener.onError(errorCode, des);
			}
		} else if (mCommandId == UPDATE_MASTER_KEY_2_COMMAND) {
			if (updateMasterKeyListener != null) {
				updateMasterKeyListener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_CIPHER_DATA_COMMAND) {
			if (getCipherDataListener != null) {
				getCipherDataListener.onError(errorCode, des);
			}
		} else if (mCommandId == WAIT_FOR_INPUT_DATA_COMMAND) {
			if(inputDataListener != null){
				inputDataListener.onError(errorCode, des);
			}
		} else if (mCommandId == SEND_COMMAND_NO_TIMEOUT) {
			if (sendCommandListener != null) {
				sendCommandListener.onError(errorCode, des);
			}
		} else if (mCommandId == LOAD_QR_CODE_PUBLIC_KEY_COMMAND) {
			if (qrPublicKeyListener != null) {
				qrPublicKeyListener.onError(errorCode, des);
			}
		} else if (mCommandId == CREATE_QR_CODE_IMAGE_COMMAND) {
			if (qrImageListener != null) {
				qrImageListener.onError(errorCode, des);
			}
		}
		else if (mCommandId == GET_SIGN_IMAGE_COMMAND) {
			if (signImageListener != null) {
				signImageListener.onError(errorCode, des);
			}
		}
		else if (mCommandId == GET_SIGNATURE_COMMAND) {
			if (signatureListener != null) {
				signatureListener.onError(errorCode, des);
			}
		}
		else if (mCommandId == GET_RANDOM_CODE_COMMAND) {
			if (randomCodeListener != null) {
				randomCodeListener.onError(errorCode, des);
			}
		}
		else if (mCommandId == ENCRYPT_PIN_COMMAND) {
			if (encryptPinListener != null) {
				encryptPinListener.onError(errorCode, des);
			}
		}
		else if (mCommandId == ACTIVE_M1_COMMAND) {
			if (activeM1Listener != null) {
				activeM1Listener.onError(errorCode, des);
			}
		}
		else if (mCommandId == AUTH_M1_COMMAND) {
			if (authM1Listener != null) {
				authM1Listener.onError(errorCode, des);
			}
		}
		else if (mCommandId == READ_M1_COMMAND) {
			if (readM1Listener != null) {
				readM1Listener.onError(errorCode, des);
			}
		}
		else if (mCommandId == WRITE_M1_COMMAND) {
			if (writeM1Listener != null) {
				writeM1Listener.onError(errorCode, des);
			}
		}
		else if (mCommandId == ADD_DATA_TO_M1_COMMAND) {
			if (addM1Listener != null) {
				addM1Listener.onError(errorCode, des);
			}
		}
		else if (mCommandId == SUB_DATA_FROM_M1_COMMAND) {
			if (subM1Listener != null) {
				subM1Listener.onError(errorCode, des);
			}
		}
		else if (mCommandId == COPY_DATA_FROM_M1_COMMAND) {
			if (copyM1Listener != null) {
				copyM1Listener.onError(errorCode, des);
			}
		}
		else if (mCommandId == POWER_OFF_W1_COMMAND) {
			if (powerOffW1Listener != null) {
				powerOffW1Listener.onError(errorCode, des);
			}
		} else if (mCommandId == GET_TRACK_DATA_CIPHER_COMMAND) {
			if (getTrackDataCipherListener != null) {
				getTrackDataCipherListener.onError(errorCode, des);
			}
		}else if(mCommandId == READ_X509_CRT_COMMAND){
			if(readX509CrtListener != null){
				readX509CrtListener.onError(errorCode, des);
			}
			
		} else if (mCommandId == SECURE_READ_M1_COMMAND) {
			if (secureReadM1Listener != null) {
				secureReadM1Listener.onError(errorCode, des);
			}
		} else if (mCommandId == DECRYPT_DATA_COMMAND) {
			decryptDataListener.onError(errorCode, des);
		}
		else if (mCommandId == SECURE_WRITE_M1_COMMAND) {

			secureWriteM1Listener.onError(errorCode, des);
		} else if (mCommandId == ENCRYPT_DATA_COMMAND) {

			encryptDataListener.onError(errorCode, des);
		}
	}

	@Override
	public void onError2(int error, String msg) {
		// msg is dropped; handleError rebuilds the text from MPosResultCode for the given code.
		int errorCode = error;
		handleError(errorCode);
	}

	@Override
	public void onProgress2(byte[] data) {
		// Progress frames are handled only while waitingCard is pending; for any other id they are
		// ignored.
		if (mCommandId == WAIT_CARD_COMMAND) {
			// The lookup table is rebuilt on every progress frame and keyed by uppercase hex
			// codes.
			Dictionary<String, String> china = new Hashtable<String, String>();
			china.put("CE01", "\u8bf7\u5237\u5361");
			china.put("CE02", "\u8bf7\u786e\u8ba4\u5361\u53f7");
			china.put("CE03", "\u8bf7\u8f93\u5165\u5bc6\u7801");
			china.put("CE04", "\u4e0d\u652f\u6301\u7684\u6307\u4ee4");
			china.put("CE05", "\u975e\u6cd5\u53c2\u6570");
			china.put("CE06", "Data\u57df\u5185\u5bb9\u6709\u8bef");
			china.put("CE07", "Le\u4e0d\u4e3a0");
			china.put("CE08", "\u7528\u6237\u64cd\u4f5c\u8d85\u65f6");
			china.put("CE09", "\u7528\u6237\u53d6\u6d88\u64cd\u4f5c");
			china.put("CE0A", "\u8bf7\u91cd\u5237");
			china.put("CE10", "\u8bf7\u63d2\u5361");
			china.put("CE11", "\u8bf7\u5237\u5361\u6216\u63d2\u5165IC\u5361");
			china.put("CE12", "\u8bf7\u63d2\u5165IC\u5361");
			china.put("CE13",
					"\u8bf7\u5237\u5361\u6216\u63d2\u5165IC\u5361,\u8bbe\u5907\u7535\u91cf\u4f4e,\u8bf7\u53ca\u65f6\u5145\u7535!");
			// The whole payload becomes the key: bytes CE 0A give "CE0A". A code not in the table
			// passes null to onProgressMsg.
			waitingCardListener.onProgressMsg(china.get(StringUtil.bytesToHexString(data, data.length).toUpperCase()));
		}
	}

	@Override
	public void onSendOk() {
		if (debugEnabled) {
			Log.d(LOG_TAG, "Send ok");
		}
	}

	@Override
	public void onTimeout2() {
		// A timeout is reported to the pending command's listener as error code 3.
		handleError(3);
	}

	// parse response
	/**
	 * 解析能力
	 * @param data
	 */
	private void parseCapability(byte[] data) {
		// With no listener, the payload is not parsed at all.
		if (getDeviceCapabilityListener == null) {
			return;
		}
		Hashtable m = TlvUtils.parseTLV(data);

		BERTLV tlv = (BERTLV) m.get("FF2F"
				.toUpperCase());
		if (tlv == null) {
			handleError(19);
			return;
		}
		// FF2F must be present; its value bytes are handed whole to MPosCapability.
		MPosCapability capability = new MPosCapability(tlv
				.getValueBytes());
		getDeviceCapabilityListener.onGetDeviceCapabilitySucc(capability);
	}

	private void parseReversal(byte[] data) {
		if (readReversalListener == null) {
			return;
		}
		Hashtable m = TlvUtils.parseTLV(data);

		// BER-TLV data,TAG=FF5Eh
		BERTLV tlv = (BERTLV) m.get("FF5E"
				.toUpperCase());
		// A missing FF5E is error 19; otherwise its value bytes go straight to the listener.
		if (tlv == null) {
			handleError(19);
			return;
		}
		readReversalListener.onReadReversalSucc(tlv.getValueBytes());
	}

	private MPosDeviceInfo parseDeviceInfo(byte[] data) {
		// Every field is optional: a tag that is absent leaves the matching field of the new
		// object unset. Text tags are decoded as US-ASCII.
		MPosDeviceInfo info = new MPosDeviceInfo();
		Hashtable m = TlvUtils.parseTLV(data);

		BERTLV tlv = (BERTLV) m.get("FF1C".toUpperCase());
		if (tlv != null && tlv.getValueBytes() != null
				&& tlv.getValueBytes().length == 1) {
			// The manufacturer code is taken only when FF1C is exactly one byte.
			info.manufacturerCode = tlv.getValueBytes()[0];
		}

		BERTLV snTlv = (BERTLV) m.get("FF21"
				.toUpperCase());
		if (snTlv != null) {
			try {
				info.deviceSN = new String(snTlv.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV psnTlv = (BERTLV) m.get("FF22"
				.toUpperCase());
		if (psnTlv != null) {
			try {
				info.pinpadSN = new String(psnTlv.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		BERTLV psvTlv = (BERTLV) m.get("FF26"
				.toUpperCase());
		if (psvTlv != null) {
			try {
				if (psvTlv.getValueBytes() != null)
					info.userSoftVer = new String(psvTlv.getValueBytes(),
							"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		BERTLV cvTlv = (BERTLV) m.get("FF27"
				.toUpperCase());
		if (cvTlv != null) {
			try {
				info.ctrlSoftVer = new String(cvTlv.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV bvTlv = (BERTLV) m.get("FF28"
				.toUpperCase());
		if (bvTlv != null) {
			try {
				info.bootSoftVer = new String(bvTlv.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV fsTlv = (BERTLV) m.get("FF2A"
				.toUpperCase());
		if (fsTlv != null) {
			try {
				info.filesysSoftVer = new String(fsTlv.getValueBytes(),
						"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV sncTlv = (BERTLV) m.get("FF53"
				.toUpperCase());
		if (sncTlv != null) {
			try {
				// FF53 is kept as hex here, while the user-data branch decodes the same tag number
				// as US-ASCII.
				info.terminalSn = ByteUtils.byte2hex(sncTlv.getValueBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		BERTLV clientSnTlv = (BERTLV) m.get("FF76"
				.toUpperCase());
		if (clientSnTlv != null) {
			try {
				info.clientSN = new String(clientSnTlv.getValueBytes(),
						"US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV hvTlv = (BERTLV) m.get("FF29"
				.toUpperCase());
		if (hvTlv != null) {
			try {
				info.hardwareVer = new String(hvTlv.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		BERTLV hTlv = (BERTLV) m.get("FF1E".toUpperCase());
		if (hTlv != null) {
			try {
				info.hardwareSN = new String(hTlv.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// emv param version
		BERTLV emvParamVersionTlv = (BERTLV) m.get("FF69");
		if (emvParamVersionTlv != null) {
			info.emvParamVersion = emvParamVersionTlv.getValueBytes();
		}

		// ksn
		BERTLV ksnTlv = (BERTLV) m.get("DF01");
		// DF37 is looked up in addition to DF01; when both exist, the DF37 value overwrites the
		// DF01 one in ksn.
		BERTLV dukptKsnTlv = null;
		if(m.containsKey("DF37")){
			dukptKsnTlv = (BERTLV) m.get("DF37");
		}

		if (ksnTlv != null) {
			info.ksn = ByteUtils.byte2hex(ksnTlv.getValueBytes());
		}

		if (dukptKsnTlv != null) {
			info.ksn = ByteUtils.byte2hex(dukptKsnTlv.getValueBytes());
		}

		// pk versioin
		BERTLV pkTlv = (BERTLV) m.get("FF6A");
		if (pkTlv != null) {
			info.publicKeyVersion = pkTlv.getValueBytes();
		}

		// mPosCapability
		BERTLV capabilityTlv = (BERTLV) m.get("FF2F"
				.toUpperCase());
		if (capabilityTlv != null && capabilityTlv.getValueBytes() != null
				&& capabilityTlv.getValueBytes().length > 0) {
			info.capability = new MPosCapability(capabilityTlv
					.getValueBytes());
		}

		// electricity percent
		BERTLV electricityTlv = (BERTLV) m.get("FF30"
				.toUpperCase());
		if (electricityTlv != null && electricityTlv.getValueBytes() != null
				&& electricityTlv.getValueBytes().length > 0) {
			// Only the first byte is used, as a decimal string: 0x50 gives "80".
			info.electPercent = String.valueOf(electricityTlv.getValueBytes()[0]);
		}

		// product model
		BERTLV productModelTlv = (BERTLV) m.get("FF1F"
				.toUpperCase());
		if (productModelTlv != null) {
			try {
				info.productModel = new String(productModelTlv
						.getValueBytes(), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return info;
	}

	private BasicReaderListeners.CardType parseCardType(byte[] data) {
		BasicReaderListeners.CardType cardType = null;
		int dataLength = 0;
		if (data != null) {
			dataLength = data.length;
		}
		if (data[0] == 0x00) {
			cardType = BasicReaderListeners.CardType.IC_CARD;
		} else if (data[0] == (byte) 0xff) {
			cardType = BasicReaderListeners.CardType.MAGNETIC_CARD;
		}
		return cardType;
	}

	private BasicReaderListeners.DeviceElectricity parseDeviceElectricity(byte[] data) {

		if (data == null || data.length < 1) {

		}
		BasicReaderListeners.DeviceElectricity type = null;
		if (data[0] == 0x00) {
			type = BasicReaderListeners.DeviceElectricity.BAD_BATTERY;
		} else if (data[1] == 0x01) {
			type = BasicReaderListeners.DeviceElectricity.NEED_CHARGE;
		} else if (data[2] == 0x02) {
			type = BasicReaderListeners.DeviceElectricity.LOW_BATTERY;
		} else if (data[3] == 0x03) {
			type = BasicReaderListeners.DeviceElectricity.NORMAL_BATTERY;
		} else if (data[4] == 0x04) {
			type = BasicReaderListeners.DeviceElectricity.HIGH_BATTERY;
		} else if (data[5] == 0x05) {
			type = BasicReaderListeners.DeviceElectricity.FULL_BATTERY;
		}

		return type;
	}

	/**
	 * All three tags FF0B, FF0C and FF0D must be present; the first missing one ends the parse
	 * with error 19 and no success callback.
	 */
	private void parseTrackDataPlain(byte[] data) {
		if (getTrackDataPlainListener == null) {
			return;
		}
		String track1 = null;
		String track2 = null;
		String track3 = null;

		Hashtable m = TlvUtils.parseTLV(data);

		try {
			BERTLV tlv1 = (BERTLV) m.get("FF0B"
					.toUpperCase());
			if (tlv1 == null) {
				handleError(19);
				return;
			}
			track1 = new String(tlv1.getValueBytes(), "US-ASCII");
			BERTLV tlv2 = (BERTLV) m.get("FF0C"
					.toUpperCase());
			if (tlv2 == null) {
				handleError(19);
				return;
			}
			track2 = new String(tlv2.getValueBytes(), "US-ASCII");
			BERTLV tlv3 = (BERTLV) m.get("FF0D"
					.toUpperCase());
			if (tlv3 == null) {
				handleError(19);
				return;
			}

			track3 = new String(tlv3.getValueBytes(), "US-ASCII");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			handleError(19);
			return;
		}
		getTrackDataPlainListener.onGetTrackDataPlainSucc(track1, track2, track3);

	}

	private void parseTrackData(byte[] data) {
		
		// The parse runs if either track listener is set, and at the end the plain MposTrackData
		// listener is preferred.
		if (getTrackDataCipherListener == null  && getTrackDataListener == null) {
			return;
		}
		String track1 = null;
		String track2 = null;
		String track3 = null;
		String expireDate = null;
		String unpredictableNumber = null;

		Hashtable m = TlvUtils.parseTLV(data);

		try {
			BERTLV tlve = (BERTLV) m.get("5F24".toUpperCase());
			if(tlve != null){
				// The expiry is decoded as US-ASCII; the track values below are turned into hex
				// strings.
				expireDate = new String(tlve.getValueBytes(), "US-ASCII");
			}
			BERTLV tlv1 = (BERTLV) m.get("FF23".toUpperCase());
			if (tlv1!= null) {
				track1 =  StringUtil.bytesToHexString(tlv1.getValueBytes(), tlv1.getValueBytes().length);
			}
			BERTLV tlv2 = (BERTLV) m.get("FF24".toUpperCase());
			if (tlv2 != null) {
				track2 = StringUtil.bytesToHexString(tlv2.getValueBytes(), tlv2.getValueBytes().length);
			}
			BERTLV tlv3 = (BERTLV) m.get("FF25"
					.toUpperCase());
			if (tlv3 != null) {
				track3 = StringUtil.bytesToHexString(tlv3.getValueBytes(), tlv3.getValueBytes().length);
			}
			BERTLV tlv4 = (BERTLV) m.get("DF01");
			if (tlv4 != null) {
				// DF01, when present, replaces the FF23 track 1 value with its own hex.
				track1 = ByteUtils.byte2hex(tlv4.getValueBytes());
			}
			BERTLV tlv5 = (BERTLV) m.get("FF08"
					.toUpperCase());
			if (tlv5 != null) {
				// FF08, when present, replaces track 2 and sets track 3 to an empty string.
				track2 = StringUtil.bytesToHexString(tlv5.getValueBytes(), tlv5.getValueBytes().length);
				track3 = "";
			}
			
			BERTLV tlv6 = (BERTLV) m.get("FF40"
					.toUpperCase());
			if (tlv6 != null) {
				unpredictableNumber = StringUtil.bytesToHexString(tlv6.getValueBytes(), tlv6.getValueBytes().length);
			}
			// At least one of track 2 or track 3 must have been found; track 1 alone is error 19.
			if(track2 == null && track3 == null){
				handleError(19);
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
			handleError(19);
			return;
		}
		// The same decoded values go either into an MposTrackData or into the four-argument cipher
		// callback.
		if (getTrackDataListener != null) {
			MposTrackData pp = new MposTrackData();
			pp.setCardExpireData(expireDate);
			pp.setTrack1(track1);
			pp.setTrack2(track2);
			pp.setTrack3(track3);
			pp.setTrackRandom(unpredictableNumber);
			getTrackDataListener.onGetTrackDataSucc(pp);
		} else {
			getTrackDataCipherListener.onGetTrackDataCipherSucc(track1,track2,track3,expireDate);
		}

	}
	private void parsePanCipher(byte[] data) {
		if (getPANCipherListener == null) {
			return;
		}		
		String panCipher = null;

		Hashtable m = TlvUtils.parseTLV(data);

		BERTLV tlv1 = (BERTLV) m.get("FF0F"
				.toUpperCase());
		// FF0F is required, and its value is returned as a hex string.
		if (tlv1 == null) {
			handleError(19);
			return;
		}
		panCipher = StringUtil.bytesToHexString(tlv1.getValueBytes(), tlv1.getValueBytes().length);
		
		getPANCipherListener.onGetPANCipherSucc(panCipher);

	}
	private void parsePan(byte[] data) {
		if (getPANListener == null) {
			return;
		}		
		String pan = null;

		Hashtable m = TlvUtils.parseTLV(data);

		BERTLV tlv1 = (BERTLV) m.get("FF03"
				.toUpperCase());
		if (tlv1 == null) {
			handleError(19);
			return;
		}
		// FF03 is decoded as US-ASCII text. An encoding failure is reported as error 19 instead of
		// a PAN.
		try {
			pan = new String(tlv1.getValueBytes(), "US-ASCII");
			getPANListener.onGetPANSucc(pan);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			handleError(19);
			return;
		}

	}
	private void parseSignatureData(byte[] data) {
		Hashtable m = TlvUtils.parseTLV(data);

		BERTLV signatureBertlv = (BERTLV) m.get("FF35".toUpperCase());
		if (signatureBertlv == null) {
			handleError(19);
			return;
		}
		// An empty FF35 value is reported as an empty string; otherwise the bytes are passed as
		// hex.
		if (signatureBertlv.getValueBytes().length == 0) {
			signatureListener.onGetSignatureData("");
		}
		else {
			String data2hex = StringUtil.bytesToHexString(
					signatureBertlv.getValueBytes(), signatureBertlv.getValueBytes().length);
			signatureListener.onGetSignatureData(data2hex);
		}
	}
}
