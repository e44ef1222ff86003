package com.landicorp.android.mpos.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.android.mpos.newReader.LandiReaderTest;

import com.landicorp.mpos.reader.BasicReaderListeners.*;
import com.landicorp.mpos.reader.model.M1CardAuthModel;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.stubs.ReaderAudioJack;
import com.landicorp.stubs.ReaderCommands;
import com.landicorp.stubs.ReaderStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LandiMPos (J30, J37-J43 through the façade) against the reader stand-in over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class LandiMPosTest {

	/**
	 * The same application context serves getInstance, the shared preferences checked after a
	 * search, and both audio adapter runs.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * One recorder feeds every listener of a test, so callbacks from different listeners are taken
	 * from a single queue in arrival order.
	 */
	private final Calls calls = new Calls();
	private final ReaderCommands commands = new ReaderCommands();
	private ReaderStandIn reader;
	private LandiMPos mpos;

	@Before
	public void setUp() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ReaderStandIn.clear(); // readers other tests left
		reader = ReaderStandIn.put("00:11:22:33:44:55", "M35-0001").handler(commands);
		mpos = LandiMPos.getInstance(context);
		DeviceInfo device = new DeviceInfo();
		device.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
		device.setName("M35-0001");
		device.setIdentifier(reader.address());
		mpos.openDevice(device, calls.record(OpenDeviceListener.class));
		// Waiting for openSucc here means no test body has to open the device itself.
		calls.next("openSucc");
	}

	@After
	public void tearDown() throws Exception {
		// The connected check is needed because searchOpenDeviceInfoAndClose closes the device
		// itself and ends with a failed open.
		if (mpos.isConnected()) {
			mpos.closeDevice(calls.record(CloseDeviceListener.class));
			calls.next("closeSucc");
		}
		ReaderStandIn.clear();
		// mBasicSimpleReader is static, so it is reset by reflection; getInstance in the next
		// setUp finds it null.
		Field instance = LandiMPos.class.getDeclaredField("mBasicSimpleReader");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * MASTER is loaded in plain; WORK only travels encrypted under MASTER, so the MACs and PIN
	 * blocks computed from WORK match only if the reader decrypted it.
	 */
	private static final byte[] MASTER = ReaderCommands.hex("00112233445566778899AABBCCDDEEFF");
	private static final byte[] WORK = ReaderCommands.hex("0123456789ABCDEFFEDCBA9876543210");

	@Test
	public void searchOpenDeviceInfoAndClose() throws Exception {
		mpos.startSearchDev(calls.record(DeviceSearchListener.class), false, true, 2000);
		Object[] found = calls.next("discoverOneDevice");
		assertEquals("00:11:22:33:44:55", ((DeviceInfo) found[1]).getIdentifier());
		mpos.stopSearchDev();
		calls.next("discoverComplete");
		// The device opened in setUp is still connected after the search has started and stopped.
		assertTrue(mpos.isConnected());
		SharedPreferences saved = context.getSharedPreferences("com.landicorp.com", 0);
		// Connecting stores the reader's address under MacAddress in the "com.landicorp.com"
		// preferences.
		assertEquals("00:11:22:33:44:55", saved.getString("MacAddress", null));
		mpos.getDeviceInfo(calls.record(GetDeviceInfoListener.class));
		MPosDeviceInfo info = (MPosDeviceInfo) calls.next("onGetDeviceInfoSucc")[1];
		assertEquals("M35-0001", info.macName);
		assertEquals("M35000001", info.deviceSN);
		mpos.closeDevice(calls.record(CloseDeviceListener.class));
		calls.next("closeSucc");
		// After close, no MacName entry is left, and the failed open below does not add one
		// either.
		assertFalse(saved.contains("MacName"));
		DeviceInfo absent = new DeviceInfo();
		absent.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
		absent.setName("M35-0009");
		absent.setIdentifier("00-11-22"); // not an address
		mpos.openDevice(absent, calls.record(OpenDeviceListener.class));
		calls.next("openFail");
		assertFalse(saved.contains("MacName"));
	}

	@Test
	public void keysMacAndPin() throws Exception {
		// The same listener is used for the rejected load and the later successful one; both
		// report into the shared queue.
		LoadMacKeyListener macKey = calls.record(LoadMacKeyListener.class);
		mpos.loadMacKey((byte) 0, ReaderCommands.des(true, MASTER, WORK), macKey);
		calls.next("onError " + ReaderCommands.BAD_PARAM); // no master key yet
		mpos.loadMasterKey((byte) 0, MASTER, calls.record(LoadMasterKeyListener.class));
		calls.next("onLoadMasterKeySucc");
		mpos.loadMacKey((byte) 0, ReaderCommands.des(true, MASTER, WORK), macKey);
		calls.next("onLoadMacKeySucc");
		// One input is a single 8-byte block; the other is 28 hex digits, 14 bytes, so it also
		// checks that the reader's padding agrees with ReaderCommands.mac.
		for (String data : new String[] { "0102030405060708", "48656C6C6F2C207265616465722E" }) {
			mpos.calculateMac(ReaderCommands.hex(data), calls.record(CalcMacListener.class));
			assertArrayEquals(ReaderCommands.mac(WORK, ReaderCommands.hex(data)), (byte[]) calls.next("onCalcMacSucc")[1]);
		}
		mpos.loadPinKey((byte) 0, ReaderCommands.des(true, MASTER, WORK), calls.record(LoadPinKeyListener.class));
		calls.next("onLoadPinKeySucc");
		InputPinParameter pin = new InputPinParameter();
		pin.setCardNO("6222020000000000018");
		pin.setTimeout(30);
		mpos.inputPin(pin, calls.record(InputPinListener.class));
		assertArrayEquals(ReaderCommands.pinBlock(WORK, "123456", pin.getCardNO()), (byte[]) calls.next("onInputPinSucc")[1]);
		assertEquals("000000000000", pin.getAmount());
		commands.typePin(null);
		mpos.inputPin(pin, calls.record(InputPinListener.class));
		calls.next("onError " + ReaderCommands.CANCELLED);
	}

	@Test
	public void waitingCardTracksAndPan() throws Exception {
		// With no card inserted, the wait ends at once with NO_CARD instead of waiting out the 30
		// seconds.
		mpos.waitingCard(WaitCardType.MAGNETIC_CARD, "", "请刷卡", 30, calls.record(WaitingCardListener.class));
		calls.next("onError " + ReaderCommands.NO_CARD);
		// Card's first argument picks its kind: 1 is reported as a magnetic card here, 2 is used
		// for PBOC and 4 for qPBOC.
		ReaderCommands.Card card = new ReaderCommands.Card(1, "6222020000000000018");
		commands.insert(card);
		mpos.waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD, "", "请刷卡", 30, calls.record(WaitingCardListener.class));
		assertEquals(CardType.MAGNETIC_CARD, calls.next("onWaitingCardSucc")[1]);
		mpos.getTrackDataPlain(calls.record(GetTrackDataPlainListener.class));
		Object[] tracks = calls.next("onGetTrackDataPlainSucc");
		// Index 0 of a recorded call is the method name, so tracks[2] and tracks[3] are its second
		// and third arguments.
		assertEquals(card.track2, tracks[2]);
		assertEquals(card.track3, tracks[3]);
		mpos.getPANPlain(calls.record(GetPANListener.class));
		assertEquals(card.pan, calls.next("onGetPANSucc")[1]);
	}

	@Test
	public void pbocStartOnlineDataProcessAndStop() throws Exception {
		mpos.addAid(new String[] { "9F0608A0000003330101019F09020020" }, calls.record(AddAidListener.class));
		calls.next("onAddAidSucc");
		// The AID sent inside the 9F06 element is stored under its own value, which is what
		// clearAids-style checks look for.
		assertTrue(commands.aids.containsKey("A000000333010101"));
		mpos.loadMasterKey((byte) 0, MASTER, calls.record(LoadMasterKeyListener.class));
		calls.next("onLoadMasterKeySucc");
		mpos.loadPinKey((byte) 0, ReaderCommands.des(true, MASTER, WORK), calls.record(LoadPinKeyListener.class));
		calls.next("onLoadPinKeySucc");
		commands.insert(new ReaderCommands.Card(2, "6222020000000000018"));
		// The inserted IC card serves both rounds; answer "00" must yield APPROVE and "05" DENIAL,
		// and PBOCStop ends each trade before the next starts.
		for (String answer : new String[] { "00", "05" }) {
			StartPBOCParam param = new StartPBOCParam();
			param.setAuthorizedAmount("000000001500");
			param.setOtherAmount("000000000000");
			param.setDate("261216");
			param.setTime("120000");
			mpos.startPBOC(param, calls.record(EMVProcessListener.class), calls.record(PBOCStartListener.class));
			calls.next("onEMVProcessSucc");
			StartPBOCResult started = (StartPBOCResult) calls.next("onPBOCStartSuccess")[1];
			assertEquals(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST, started.getOption());
			assertArrayEquals(ReaderCommands.pinBlock(WORK, "123456", "6222020000000000018"), started.getPwdData());
			PBOCOnlineData online = new PBOCOnlineData();
			online.setAuthRespCode(answer.getBytes());
			mpos.onlineDataProcess(online, calls.record(PBOCOnlineDataProcessListener.class));
			OnlineDataProcessResult result = (OnlineDataProcessResult) calls.next("onPBOCOnlineDataProcess")[1];
			assertEquals(answer.equals("00") ? OnlineDataProcessResult.OnlineDataProcessOption.APPROVE
					: OnlineDataProcessResult.OnlineDataProcessOption.DENIAL, result.getOnlineDataProcessOption());
			mpos.PBOCStop(calls.record(PBOCStopListener.class));
			calls.next("onPBOCStopSuccess");
		}
	}

	@Test
	public void qpbocAndOfflineFlows() throws Exception {
		commands.insert(new ReaderCommands.Card(4, "6222020000000000018"));
		// The smaller amount is approved offline and the larger one turns online; only the offline
		// trade becomes a flow, so the count below is 1.
		for (String amount : new String[] { "000000000100", "000000100000" }) {
			MPosQPBOCStartTradeParameter trade = new MPosQPBOCStartTradeParameter();
			trade.setTradeAmount(amount);
			trade.setOtherAmount("000000000000");
			trade.setDate("261216");
			trade.setTime("120000");
			mpos.qpbocStartTrade(trade, calls.record(QpbocStartListener.class));
			Object[] started = calls.next("onQpbocStartSucc");
			// started[1] is the trade option and started[3] the card number.
			assertEquals(amount.equals("000000000100") ? QpbocStartTrade.OFFLINE_APPROVE : QpbocStartTrade.TURN_ONLINE, started[1]);
			assertEquals("6222020000000000018", started[3]);
		}
		mpos.getOfflineFlowNum(calls.record(GetOfflineFlowNumListener.class));
		assertEquals(1, calls.next("onGetOfflineFlowNum")[1]);
		mpos.readAOfflineFlow(1, calls.record(ReadOfflineFlowListener.class));
		assertEquals("6222020000000000018", ((MPosQpbocReadFlowResult) calls.next("onReadOfflineFlowSucc")[1]).getPan());
		// Asking for flow 2 when only one exists yields BAD_PARAM.
		mpos.readAOfflineFlow(2, calls.record(ReadOfflineFlowListener.class));
		calls.next("onError " + ReaderCommands.BAD_PARAM);
		mpos.deleteAllOffilineFlow(calls.record(DeleteAllOfflineFlowListener.class));
		calls.next("onDeleteAllOfflineFlow");
		assertTrue(commands.flows.isEmpty());
	}

	@Test
	public void m1Card() throws Exception {
		// The M1 card's UID comes back unchanged from activeM1Card.
		commands.insert(ReaderCommands.Card.m1("A1B2C3D4"));
		mpos.activeM1Card(calls.record(ActiveM1CardListener.class));
		assertEquals("A1B2C3D4", calls.next("onActiveM1CardSucc")[1]);
		M1CardAuthModel auth = new M1CardAuthModel();
		auth.setSectorNo(1);
		auth.setCyptType(CryptType.CRYPT_A);
		auth.setCardCrypt("000000000000");
		mpos.authM1Card(auth, calls.record(AuthM1CardListener.class));
		// The first key is rejected with BAD_PARAM; the second authenticates the sector.
		calls.next("onError " + ReaderCommands.BAD_PARAM);
		auth.setCardCrypt("FFFFFFFFFFFF");
		mpos.authM1Card(auth, calls.record(AuthM1CardListener.class));
		calls.next("onAuthM1CardSucc");
		// Block 4 gets a 12-byte value; adding 05000000 and subtracting 02000000 gives 0x0A + 5 -
		// 2 = 0x0D, read back little-endian as 0D000000.
		mpos.writeDataToM1Card(4, ReaderCommands.hex("0A000000F5FFFFFF0A000000"), calls.record(WriteM1CardDataListener.class));
		calls.next("onWriteM1CardDataSucc");
		mpos.addDataToM1Card(4, ReaderCommands.hex("05000000"), calls.record(AddDataToM1CardListener.class));
		calls.next("onAddDataToM1CardSucc");
		mpos.subDataFromM1Card(4, ReaderCommands.hex("02000000"), calls.record(SubDataFromM1CardListener.class));
		calls.next("onSubDataFromM1CardSucc");
		mpos.readDataFormM1Card(4, calls.record(ReadM1CardDataListener.class));
		assertTrue(((String) calls.next("onReadM1CardDataSucc")[1]).toUpperCase().startsWith("0D000000"));
		mpos.powerDownM1Card(calls.record(PowerOffW1CardListener.class));
		calls.next("onPowerOffW1CardSucc");
	}

	@Test
	public void displayLinesAndPrintSlip() throws Exception {
		mpos.displayLines(1, 0, "欢迎使用", true, 10, calls.record(DisplayLinesListener.class));
		calls.next("onDisplayLinesSucc");
		assertTrue(commands.screen.contains("欢迎使用"));
		ArrayList<MPosPrintLine> slip = new ArrayList<>();
		slip.add(new MPosPrintLine(MPosScreenLine.AlignPosition.MID, "签购单"));
		slip.add(new MPosPrintLine(MPosScreenLine.AlignPosition.LEFT, "金额: 15.00"));
		mpos.printSlip(1, slip, 30000, calls.record(PrintListener.class));
		calls.next("onPrintSucc");
		// Each print line's text is recorded in order, while the alignment is not checked.
		assertEquals(Arrays.asList("签购单", "金额: 15.00"), commands.printed);
		commands.paper(3);
		// The same slip fails after paper(3).
		mpos.printSlip(1, slip, 30000, calls.record(PrintListener.class));
		calls.next("onError " + ReaderCommands.BAD_PARAM); // out of paper
	}

	@Test
	public void rsaKeyFlagInChineseReadsBackWhole() throws Exception {
		// putRSAKey and getCurKeyFlag block until the reader answers, so they run through
		// blocking, which keeps the main looper going; the two Chinese characters must come back
		// whole.
		assertTrue(LandiReaderTest.blocking(() -> mpos.putRSAKey("密钥", "C0FFEE")));
		assertEquals("密钥", LandiReaderTest.blocking(() -> mpos.getCurKeyFlag()));
	}

	@Test
	public void audioAdapterCalibratesTheJackAndStops() throws Exception {
		ReaderAudioJack.plug(reader);
		mpos.audioAdapter(context, calls.record(AudioAdapterListener.class));
		calls.next("onAudioAdapterProgress");
		mpos.stopAudioAdapter();
		Object[] call;
		// Progress callbacks can come any number of times, so they are skipped until a different
		// callback arrives.
		do {
			call = calls.next(null);
		} while (call[0].equals("onAudioAdapterProgress"));
		assertEquals(Arrays.asList("onError", -2), Arrays.asList(call).subList(0, 2)); // the stopped run says so
		// A run left to finish ends with onAduioAdapterSucc after its progress reports.
		mpos.audioAdapter(context, calls.record(AudioAdapterListener.class));
		do {
			call = calls.next(null);
		} while (call[0].equals("onAudioAdapterProgress"));
		assertEquals("onAduioAdapterSucc", call[0]);
	}
}
