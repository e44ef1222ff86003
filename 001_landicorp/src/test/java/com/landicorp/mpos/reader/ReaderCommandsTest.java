/*
 * Robolectric tests that drive BasicReader through one command at a time over an emulated
 * BLUETOOTH_RAW link to a ReaderCommands handler, which holds the device-side state: keys, cards,
 * screen, printer, user data and offline flows. Each call gets a listener built by Reply as a
 * dynamic proxy. Reply blocks the test thread, moving the main looper forward, until the first
 * real callback arrives. values() then demands a success callback and error() demands onError.
 * Tests arrange the device first (insert, battery, typePin, paper, signature) and read its public
 * fields afterwards. open() and close() give every test a freshly bonded and opened reader and
 * remove it from ReaderStandIn when the test ends.
 */
package com.landicorp.mpos.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.landicorp.mpos.reader.BasicReaderListeners.*;
import com.landicorp.mpos.reader.model.CardHolderValidationStep;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.M1CardAuthModel;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosQpbocReadFlowResult;
import com.landicorp.mpos.reader.model.MPosScreenLine;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.stubs.RawCodec;
import com.landicorp.stubs.ReaderCommands;
import com.landicorp.stubs.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The reader commands (J37-J43) through BasicReader over a Bluetooth channel (BLUETOOTH_RAW),
 * answered by the reader stand-in's command side.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCommandsTest {

	/**
	 * Shared by every test in the class and raised once per open(), so the first test uses
	 * 00:11:22:33:44:01, the third ...:03, and so on.
	 */
	private static int readers;
	/**
	 * Loaded as the master key by loadMasterKey. key() enciphers WORK under it, so a device that
	 * deciphers correctly stores WORK, which the tests then use to decipher its answers.
	 */
	private static final byte[] MASTER = ByteUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] WORK = ByteUtils.hex2byte("11111111111111112222222222222222");

	/**
	 * The device side for this test. Its fields, such as screen, workKeys and printed, are read
	 * after calls to prove what reached it.
	 */
	private final ReaderCommands device = new ReaderCommands();
	private BasicReader reader;

	@Before
	public void open() {
		// a reader of its own for each test, so nothing of an earlier link is met again
		String address = String.format("00:11:22:33:44:%02X", ++readers);
		// The shadow adapter must report Bluetooth enabled before the device is bonded and opened.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Registers the address with its name, the raw codec and the ReaderCommands handler, then
		// bonds the device before the SDK looks for it.
		ReaderStandIn.put(address, "M35-0001").codec(RawCodec::new).handler(device).device().createBond();
		// Runs whatever the bonding posted to the main looper, so it has been handled before the
		// reader starts.
		shadowOf(Looper.getMainLooper()).idle();
		reader = new BasicReader();
		reader.initReader(RuntimeEnvironment.getApplication());
		DeviceInfo info = new DeviceInfo();
		info.setName("M35-0001");
		info.setIdentifier(address);
		info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH_RAW);
		Reply r = new Reply();
		reader.openDevice(info, r.as(OpenDeviceListener.class));
		// method() only waits and returns the callback name, so openFail shows up here as a
		// mismatch rather than as a missing answer.
		assertEquals("openSucc", r.method());
	}

	@After
	public void close() {
		Reply r = new Reply();
		// values() waits for closeSucc, so the link is down before the registry is cleared; an
		// onError here fails the teardown.
		reader.closeDevice(r.as(CloseDeviceListener.class));
		r.values();
		ReaderStandIn.clear();
	}

	/** J37: device info, date and time, battery, user data stored and read back. */
	@Test
	public void deviceInfoDateBatteryAndUserData() {
		Reply r = new Reply();
		// values()[0] is the first argument of the success callback, here the parsed device info.
		reader.getDeviceInfo(r.as(GetDeviceInfoListener.class), (byte) 0);
		MPosDeviceInfo info = (MPosDeviceInfo) r.values()[0];
		assertEquals("M35000001", info.deviceSN);
		assertEquals("M35", info.productModel);

		// The same 14-digit string must come back unchanged from getDateTime.
		reader.setDateTime("20261216093000", (r = new Reply()).as(SetDateTimeListener.class));
		r.values();
		reader.getDateTime((r = new Reply()).as(GetDateTimeListener.class));
		assertEquals("20261216093000", r.values()[0]);

		// The level set on the device decides the enum: 2 gives LOW_BATTERY and 5 gives
		// FULL_BATTERY.
		device.battery(2);
		reader.getDeviceElectricity((r = new Reply()).as(GetDeviceElectricityListener.class));
		assertEquals(DeviceElectricity.LOW_BATTERY, r.values()[0]);
		device.battery(5);
		reader.getDeviceElectricity((r = new Reply()).as(GetDeviceElectricityListener.class));
		assertEquals(DeviceElectricity.FULL_BATTERY, r.values()[0]);

		// nothing stored yet: the reader answers without data, which reaches onError as 19
		reader.getUserData(0, (r = new Reply()).as(GetUserDataListener.class), 5000);
		assertEquals(19, r.error());

		UserData data = new UserData();
		data.setBatchNo("000001");
		data.setTraceNo("000123");
		// Non-ASCII text checks that multi-byte characters survive the store and read-back through
		// getTaximeterData.
		data.setMerchantName("\u6d4b\u8bd5\u5546\u6237");
		data.setMerchantNo("123456789012345");
		reader.setUserData(data, (r = new Reply()).as(SetUserDataListener.class), 5000);
		r.values();
		reader.getUserData(0, (r = new Reply()).as(GetUserDataListener.class), 5000);
		// The answer to getUserData is the batch number followed by the trace number: "000001" +
		// "000123".
		assertEquals("000001000123", r.values()[0]);
		reader.getTaximeterData((r = new Reply()).as(GetTaximeterDataListener.class), 5000);
		UserData back = (UserData) r.values()[0];
		assertEquals("\u6d4b\u8bd5\u5546\u6237", back.getMerchantName());
		assertEquals("123456789012345", back.getMerchantNo());
	}

	/** J38: master and working keys loaded and queried, certificates stored and read back. */
	@Test
	public void keysAndCertificates() {
		Reply r = new Reply();
		reader.querryKeyInfo(r.as(QuerryKeyInfoListener.class));
		// Before any master key is loaded, the query answers NO_MASTERKEY.
		assertEquals(QuerryMasterKeyResult.NO_MASTERKEY, r.values()[0]);
		loadMasterKey(2);
		reader.querryKeyInfo((r = new Reply()).as(QuerryKeyInfoListener.class));
		// assertArrayEquals covers every callback argument: after loading index 2, the callback
		// carries exactly the state and the index as a byte.
		assertArrayEquals(new Object[] { QuerryMasterKeyResult.HAS_MATERKEY, (byte) 2 }, r.values());

		// Slot 5 under master key 2. The device must hold clear WORK in slot 5, which shows it
		// deciphered the key with MASTER.
		reader.loadPinKey(key(2, 5), (r = new Reply()).as(LoadPinKeyListener.class));
		r.values();
		assertArrayEquals(WORK, device.workKeys.get(5));
		// a working key under a master key that was never loaded
		reader.loadMacKey(key(7, 6), (r = new Reply()).as(LoadMacKeyListener.class));
		assertEquals(ReaderCommands.BAD_PARAM, r.error());

		byte[] crt = "-----BEGIN CERTIFICATE-----".getBytes();
		// A certificate stored in slot 1 must come back byte for byte. Slot 2 was never written
		// and answers BAD_PARAM.
		reader.loadX509Crt((byte) 1, crt, (r = new Reply()).as(LoadX509CrtListener.class));
		r.values();
		reader.readX509Crt((byte) 1, (r = new Reply()).as(ReadX509CrtListener.class));
		assertArrayEquals(crt, (byte[]) r.values()[0]);
		reader.readX509Crt((byte) 2, (r = new Reply()).as(ReadX509CrtListener.class));
		assertEquals(ReaderCommands.BAD_PARAM, r.error());
	}

	/** J39: waiting for a card, its tracks and PAN, plain and enciphered. */
	@Test
	public void cardTracksAndPan() throws Exception {
		// A card built with kind 1 is reported as MAGNETIC_CARD by waitingCard.
		ReaderCommands.Card card = new ReaderCommands.Card(1, "6225880112345678");
		device.insert(card);
		Reply r = new Reply();
		reader.waitingCard(WaitCardType.MAGNETIC_IC_CARD, "000000000100", "Swipe", 30, r.as(WaitingCardListener.class));
		assertEquals(CardType.MAGNETIC_CARD, r.values()[0]);
		// The prompt passed to waitingCard becomes the first screen line.
		assertEquals("Swipe", device.screen.get(0));
		// an IC card is asked for while a magnetic card is there
		reader.waitingCard(WaitCardType.IC_CARD, "000000000100", null, 30, (r = new Reply()).as(WaitingCardListener.class));
		assertEquals(ReaderCommands.NO_CARD, r.error());

		// A default track parameter is enough for the plain read. Argument index 1 of the answer
		// is track 2.
		reader.getTrackDataPlain(new com.landicorp.mpos.reader.model.MPosTrackParameter(),
				(r = new Reply()).as(GetTrackDataPlainListener.class));
		assertEquals(card.track2, r.values()[1]);
		loadMasterKey(1);
		// Track key slot 3 under master key 1, the slot the cipher read names below.
		reader.loadTrackKey(key(1, 3), (r = new Reply()).as(LoadTrackKeyListener.class));
		r.values();
		com.landicorp.mpos.reader.model.MPosTrackParameter tracks = new com.landicorp.mpos.reader.model.MPosTrackParameter();
		tracks.setTrackKeyIndex((byte) 3);
		reader.getTrackDataCipher(tracks, (r = new Reply()).as(GetTrackDataCipherListener.class));
		// The track comes back as hex ciphered under WORK. trim() drops the trailing characters at
		// or below space that pad the block.
		byte[] track2 = ReaderCommands.des(false, WORK, ByteUtils.hex2byte((String) r.values()[1]));
		assertEquals(card.track2, new String(track2).trim());
		assertEquals("3012", r.values()[3]);

		PANParameter pan = new PANParameter();
		// One parameter serves both PAN calls. The cipher deciphers under WORK to the 16 ASCII
		// digits of the PAN.
		pan.setDataKeyIndex((byte) 3);
		reader.getPAN(pan, (r = new Reply()).as(GetPANListener.class));
		assertEquals("6225880112345678", r.values()[0]);
		reader.getPANCipher(pan, (r = new Reply()).as(GetPANCipherListener.class));
		assertArrayEquals(Arrays.copyOf("6225880112345678".getBytes(), 16),
				ReaderCommands.des(false, WORK, ByteUtils.hex2byte((String) r.values()[0])));
	}

	/** J39: PIN entry, MAC and data encryption with the loaded keys, random codes. */
	@Test
	public void pinMacAndCrypto() throws Exception {
		// Three working keys, each WORK, go into slots 4, 6 and 8 under master key 1. The PIN, MAC
		// and data calls below pick them by slot.
		loadMasterKey(1);
		Reply r = new Reply();
		reader.loadPinKey(key(1, 4), r.as(LoadPinKeyListener.class));
		r.values();
		reader.loadMacKey(key(1, 6), (r = new Reply()).as(LoadMacKeyListener.class));
		r.values();
		reader.loadSessionKey(key(1, 8), (r = new Reply()).as(LoadSessionKeyListener.class));
		r.values();

		MPosInputPinDataIn pin = new MPosInputPinDataIn();
		pin.setPinKeyIndex((byte) 4);
		pin.setTimeout((byte) 30);
		pin.setAmount(ByteUtils.hex2byte("000000000100"));
		pin.setCardNO("6225880112345678");
		// typePin sets what the device returns for the next inputPin. Passing null makes that
		// entry end as CANCELLED.
		device.typePin("1234");
		reader.inputPin(pin, (r = new Reply()).as(InputPinListener.class));
		// format 0: 04 1234 FF.. XOR 0000 588011234567
		byte[] clear = ReaderCommands.des(false, WORK, (byte[]) r.values()[0]);
		assertEquals("04126C7FEEDCBA98", ByteUtils.byte2hex(clear));
		device.typePin(null);
		reader.inputPin(pin, (r = new Reply()).as(InputPinListener.class));
		assertEquals(ReaderCommands.CANCELLED, r.error());

		MPocCalculateMacDataIn mac = new MPocCalculateMacDataIn();
		mac.setMacKeyIndex((byte) 6);
		mac.setMacDataIn("0200 000000000100".getBytes());
		reader.calcMac(mac, (r = new Reply()).as(CalcMacListener.class));
		// The MAC must equal ReaderCommands.mac over the same bytes under WORK. Slot 9 holds no
		// key, so the next call fails with BAD_PARAM.
		assertArrayEquals(ReaderCommands.mac(WORK, "0200 000000000100".getBytes()), (byte[]) r.values()[0]);
		mac.setMacKeyIndex((byte) 9);
		reader.calcMac(mac, (r = new Reply()).as(CalcMacListener.class));
		assertEquals(ReaderCommands.BAD_PARAM, r.error());

		// data enciphered under the working key of the index given, and none for a key not loaded
		reader.getCipherData((byte) 6, "secret!!".getBytes(), (byte) 0x06, (byte) 0x00, (r = new Reply()).as(GetCipherDataListener.class));
		assertArrayEquals(ReaderCommands.des(true, WORK, "secret!!".getBytes()), (byte[]) r.values()[0]);
		reader.getCipherData((byte) 9, "secret!!".getBytes(), (byte) 0x06, (byte) 0x00, (r = new Reply()).as(GetCipherDataListener.class));
		assertEquals(ReaderCommands.BAD_PARAM, r.error());

		// Encrypting and then decrypting with the reader's own key must restore the 8 input bytes.
		reader.encryptDataByMpos((r = new Reply()).as(EnctyprDataByMposListener.class), "secret!!".getBytes());
		byte[] cipher = (byte[]) r.values()[0];
		reader.decryptDataByMpos((r = new Reply()).as(DecryptDataByMposListener.class), cipher);
		assertArrayEquals("secret!!".getBytes(), (byte[]) r.values()[0]);

		// Two calls in a row must each give 16 characters and must differ.
		reader.getRandomCode((r = new Reply()).as(GetRandomCodeListener.class));
		String first = (String) r.values()[0];
		reader.getRandomCode((r = new Reply()).as(GetRandomCodeListener.class));
		assertEquals(16, first.length());
		assertNotEquals(first, r.values()[0]);
	}

	/** J40: IC card power up and down, APDUs answered by the card. */
	@Test
	public void icPowerAndApdu() {
		Reply r = new Reply();
		// With no card inserted, power-up fails with NO_CARD.
		reader.powerUpICCard((byte) 0, r.as(PowerUpICCardListener.class));
		assertEquals(ReaderCommands.NO_CARD, r.error());

		// A card built with kind 2 answers power-up with its ATR, reported as hex.
		ReaderCommands.Card card = new ReaderCommands.Card(2, "6225880112345678");
		device.insert(card);
		reader.powerUpICCard((byte) 0, (r = new Reply()).as(PowerUpICCardListener.class));
		assertEquals(ByteUtils.byte2hex(card.atr), r.values()[0]);
		reader.sendAPDU((byte) 0, ByteUtils.hex2byte("00A404000E315041592E5359532E444446303100"),
				(r = new Reply()).as(SendAPDUListener.class));
		String select = ByteUtils.byte2hex((byte[]) r.values()[0]);
		// The card's answer to the select must contain its AID and end with status 9000.
		assertTrue(select, select.contains(card.aid) && select.endsWith("9000"));
		reader.sendAPDU((byte) 0, ByteUtils.hex2byte("0084000008"), (r = new Reply()).as(SendAPDUListener.class));
		// Only the length is checked: the answer holds 10 bytes.
		assertEquals(10, ((byte[]) r.values()[0]).length);
		reader.powerDownICCard((byte) 0, (r = new Reply()).as(PowerDownICCardListener.class));
		r.values();
	}

	/** J41: AIDs and public keys, then the EMV flow from start to completion, approved and declined. */
	@Test
	public void emvParametersAndFlow() {
		MPosAID aid = new MPosAID();
		aid.setAid(ByteUtils.hex2byte("A000000333010101"));
		Reply r = new Reply();
		// AIDs are stored keyed by their hex. Public keys are keyed by RID and index: "A000000333"
		// + "80" gives "A00000033380".
		reader.addAid(aid, r.as(AddAidListener.class));
		r.values();
		MPosAddPublicKeyParameter key = new MPosAddPublicKeyParameter();
		key.setRid(ByteUtils.hex2byte("A000000333"));
		key.setIndex((byte) 0x80);
		key.setModulus(new byte[128]);
		key.setExponent(new byte[] { 3 });
		reader.addPubKey(key, (r = new Reply()).as(AddPubKeyListener.class));
		r.values();
		assertTrue(device.aids.containsKey("A000000333010101"));
		assertTrue(device.publicKeys.containsKey("A00000033380"));

		device.insert(new ReaderCommands.Card(2, "6225880112345678"));
		// The same card runs two full trades in a row, and the outcome follows what emvComplete
		// receives.
		assertEquals(MPosEMVCompleteResult.AC.AC_APPROVE, emvTrade("000000000100", "00"));
		assertEquals(MPosEMVCompleteResult.AC.AC_DENIAL, emvTrade("000000020000", "05"));
		// Ends the EMV flow before the AID list is cleared.
		reader.emvStop((r = new Reply()).as(EMVStopListener.class));
		r.values();

		reader.clearAids((r = new Reply()).as(ClearAidsListener.class));
		r.values();
		// With no AIDs loaded, the trade starts but reports IC_CARD_FALLBACK through the success
		// callback, not through onError.
		reader.startEmvTrade(start("000000000100"), (r = new Reply()).as(StartEmvTradeListener.class));
		assertEquals(MPosSelectApplicationResult.SelectApplication.IC_CARD_FALLBACK,
				((MPosSelectApplicationResult) r.values()[0]).getResult());
		device.remove();
		// Once the card is removed, the same start fails with NO_CARD.
		reader.startEmvTrade(start("000000000100"), (r = new Reply()).as(StartEmvTradeListener.class));
		assertEquals(ReaderCommands.NO_CARD, r.error());
	}

	/** J41: contactless quick trades, offline below the limit, and the offline flows kept for them. */
	@Test
	public void qpbocAndOfflineFlows() {
		// A card built with kind 4 is used for the contactless trades. Argument index 2 of the
		// start answer carries the PAN.
		device.insert(new ReaderCommands.Card(4, "6225880112345678"));
		Reply r = new Reply();
		reader.startQpboc(qpboc("000000000500"), r.as(QpbocStartListener.class));
		assertEquals(QpbocStartTrade.OFFLINE_APPROVE, r.values()[0]);
		assertEquals("6225880112345678", r.values()[2]);
		// The larger amount is not approved offline and answers TURN_ONLINE.
		reader.startQpboc(qpboc("000000020000"), (r = new Reply()).as(QpbocStartListener.class));
		assertEquals(QpbocStartTrade.TURN_ONLINE, r.values()[0]);

		reader.getOfflineFlowNum((r = new Reply()).as(GetOfflineFlowNumListener.class));
		// Only one of the two trades left a flow.
		assertEquals(1, r.values()[0]);
		// Flows are numbered from 1. The stored amount and date are the ones qpboc() passed in.
		reader.readOfflineFlow(1, (r = new Reply()).as(ReadOfflineFlowListener.class));
		MPosQpbocReadFlowResult flow = (MPosQpbocReadFlowResult) r.values()[0];
		assertEquals("000000000500", flow.getAmount());
		assertEquals("0156", flow.getMoneyCode());
		assertEquals("261216", flow.getPostDate());
		// After deletion the same number reads back as BAD_PARAM.
		reader.deleteOfflineFlow(1, (r = new Reply()).as(DeleteOfflineFlowListener.class));
		r.values();
		reader.readOfflineFlow(1, (r = new Reply()).as(ReadOfflineFlowListener.class));
		assertEquals(ReaderCommands.BAD_PARAM, r.error());
	}

	/** J42: M1 card: activate, authenticate, blocks and values, secure read and write. */
	@Test
	public void m1Card() {
		// Card.m1 builds a card from its UID, and activeM1Card returns that UID.
		device.insert(ReaderCommands.Card.m1("04A1B2C3"));
		Reply r = new Reply();
		reader.activeM1Card(r.as(ActiveM1CardListener.class));
		assertEquals("04A1B2C3", r.values()[0]);
		// A wrong key for sector 1 fails with BAD_PARAM. The second key authenticates sector 1,
		// which covers blocks 4 to 7.
		reader.authM1Card(auth("000000000000", 1), (r = new Reply()).as(AuthM1CardListener.class));
		assertEquals(ReaderCommands.BAD_PARAM, r.error());
		reader.authM1Card(auth("FFFFFFFFFFFF", 1), (r = new Reply()).as(AuthM1CardListener.class));
		r.values();

		byte[] block = ByteUtils.hex2byte("00112233445566778899AABBCCDDEEFF");
		reader.writeM1CardData(4, block, (r = new Reply()).as(WriteM1CardDataListener.class));
		r.values();
		reader.readM1CardData(4, (r = new Reply()).as(ReadM1CardDataListener.class));
		assertEquals("00112233445566778899AABBCCDDEEFF", r.values()[0]);
		// Block 5 is treated as a value: +100 then -30 gives 70 = 0x46. Copied to block 6, it
		// reads back as "46000000…", with the low byte first.
		reader.addDataToM1Card(5, new byte[] { 100, 0, 0, 0 }, (r = new Reply()).as(AddDataToM1CardListener.class));
		r.values();
		reader.subDataFromM1Card(5, new byte[] { 30, 0, 0, 0 }, (r = new Reply()).as(SubDataFromM1CardListener.class));
		r.values();
		reader.copyDataFromM1Card(5, 6, (r = new Reply()).as(CopyDataFromM1CardListener.class));
		r.values();
		reader.readM1CardData(6, (r = new Reply()).as(ReadM1CardDataListener.class));
		assertTrue(((String) r.values()[0]).startsWith("46000000"));
		// block 8 lies in sector 2, which was not authenticated
		reader.readM1CardData(8, (r = new Reply()).as(ReadM1CardDataListener.class));
		assertEquals(ReaderCommands.BAD_PARAM, r.error());

		// The secure calls carry their own key, so block 9 in sector 2 works without authMask.
		// "0102" comes back padded with zeros to 16 bytes.
		reader.secureWriteM1CardData("FFFFFFFFFFFF", 9, (byte) 0, "0102", (r = new Reply()).as(SecureWriteM1CardDataListener.class));
		r.values();
		reader.secureReadM1CardData("FFFFFFFFFFFF", 9, (byte) 0, (r = new Reply()).as(SecureReadM1CardDataListener.class));
		assertArrayEquals(Arrays.copyOf(new byte[] { 1, 2 }, 16), (byte[]) r.values()[0]);
		reader.powerOffW1Card((r = new Reply()).as(PowerOffW1CardListener.class));
		r.values();
	}

	/** J43: screen, printer, beeper, light, QR code and signature. */
	@Test
	public void displayPrintBeepLightQrAndSignature() {
		Reply r = new Reply();
		// Both displayLines overloads append to device.screen in call order.
		reader.displayLines(0, 0, "\u8bf7\u5237\u5361", true, 30, r.as(DisplayLinesListener.class));
		r.values();
		ArrayList<MPosScreenLine> lines = new ArrayList<MPosScreenLine>();
		lines.add(new MPosScreenLine(2, MPosScreenLine.AlignPosition.MID, "Amount 1.00"));
		reader.displayLines(lines, false, 30, (r = new Reply()).as(DisplayLinesListener.class));
		r.values();
		assertEquals(Arrays.asList("\u8bf7\u5237\u5361", "Amount 1.00"), device.screen);

		ArrayList<MPosPrintLine> slip = new ArrayList<MPosPrintLine>();
		slip.add(new MPosPrintLine(MPosScreenLine.AlignPosition.MID, "SALE"));
		slip.add(new MPosPrintLine(MPosScreenLine.AlignPosition.LEFT, "\u91d1\u989d 1.00"));
		// Print lines reach the device in order. After paper(1), the state reads OUT_OF_PAPER and
		// the same print fails with BAD_PARAM.
		reader.print(1, slip, 30000, (r = new Reply()).as(PrintListener.class));
		r.values();
		assertEquals(Arrays.asList("SALE", "\u91d1\u989d 1.00"), device.printed);
		device.paper(1);
		reader.getPrintState((r = new Reply()).as(GetPrintStateListener.class));
		assertEquals(PrintState.OUT_OF_PAPER, r.values()[0]);
		reader.print(1, slip, 30000, (r = new Reply()).as(PrintListener.class));
		assertEquals(ReaderCommands.BAD_PARAM, r.error());

		reader.beep(200, (r = new Reply()).as(BeepListener.class));
		r.values();
		reader.lightOn((r = new Reply()).as(LightOnListener.class));
		r.values();
		assertTrue(device.light);
		reader.lightOff((r = new Reply()).as(LightOffListener.class));
		r.values();
		assertFalse(device.light);
		// Exactly one beep was counted for the single beep call.
		assertEquals(1, device.beeps);

		// The QR text reaches the device unchanged.
		reader.createQrCodeImage("https://pay.example/q/1", (byte) 30, (r = new Reply()).as(CreateQrCodeImageListener.class));
		r.values();
		assertEquals("https://pay.example/q/1", device.qrCode);
		// The stored signature bytes come back raw from getSignImage and as hex from
		// getSignatureData: 0x42 0x4D 0x01 gives "424D01".
		device.signature(new byte[] { 0x42, 0x4D, 1 });
		reader.getSignImage(new byte[] { 1 }, (byte) 0, (r = new Reply()).as(GetSignImageListener.class));
		assertArrayEquals(new byte[] { 0x42, 0x4D, 1 }, (byte[]) r.values()[0]);
		reader.getSignatureData(30, new byte[] { 1 }, (r = new Reply()).as(GetSignatureDataListener.class));
		assertEquals("424D01", r.values()[0]);
	}

	/**
	 * Runs start, process, continue and complete in turn, each waiting for its callback before the
	 * next step. The amount must appear in the online DOL right after "9F0206", and the AC from
	 * completion is returned.
	 */
	private MPosEMVCompleteResult.AC emvTrade(String amount, String answerCode) {
		Reply r = new Reply();
		reader.startEmvTrade(start(amount), r.as(StartEmvTradeListener.class));
		MPosSelectApplicationResult selected = (MPosSelectApplicationResult) r.values()[0];
		assertEquals("6225880112345678", selected.getPan());
		// emvProcess is called with a null parameter.
		reader.emvProcess(null, (r = new Reply()).as(EMVProcessListener.class));
		MPosEMVProcessResult processed = (MPosEMVProcessResult) r.values()[0];
		assertEquals(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH, processed.getAuthentication());
		MPosCardHolderValidResult valid = new MPosCardHolderValidResult();
		valid.setStep(CardHolderValidationStep.COMPLETE);
		// The validation result echoes the authentication the process step reported.
		valid.setWay(processed.getAuthentication());
		reader.emvContinueTrade(valid, (r = new Reply()).as(EMVContinueTradeListener.class));
		MPosEMVContinueTradeResult online = (MPosEMVContinueTradeResult) r.values()[0];
		assertEquals(MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST, online.getOption());
		assertTrue(ByteUtils.byte2hex(online.getDol()).contains("9F0206" + amount));
		MPosPBOCOnlineData answer = new MPosPBOCOnlineData();
		// The answer code is sent as its ASCII bytes.
		answer.setAuthorizationRespCode(answerCode.getBytes());
		reader.emvComplete(answer, (r = new Reply()).as(EMVCompleteListener.class));
		return ((MPosEMVCompleteResult) r.values()[0]).getAc();
	}

	/**
	 * The date and time are fixed, so stored flows can be checked against them.
	 */
	private static MPosEMVStartParameter start(String amount) {
		MPosEMVStartParameter p = new MPosEMVStartParameter();
		p.setAuthorizedAmount(amount);
		p.setOtherAmount("000000000000");
		p.setDate("261216");
		p.setTime("093000");
		return p;
	}

	private static MPosQPBOCStartTradeParameter qpboc(String amount) {
		MPosQPBOCStartTradeParameter p = new MPosQPBOCStartTradeParameter();
		p.setTradeAmount(amount);
		p.setOtherAmount("000000000000");
		p.setDate("261216");
		p.setTime("093000");
		return p;
	}

	/**
	 * Uses CRYPT_A for the given key string and sector.
	 */
	private static M1CardAuthModel auth(String key, int sector) {
		M1CardAuthModel m = new M1CardAuthModel();
		m.setCardCrypt(key);
		m.setSectorNo(sector);
		m.setCyptType(CryptType.CRYPT_A);
		return m;
	}

	/**
	 * values() makes any onError from loading the master key fail the calling test.
	 */
	private void loadMasterKey(int index) {
		Reply r = new Reply();
		reader.loadMasterKey((byte) index, MASTER, r.as(LoadMasterKeyListener.class));
		r.values();
	}

	/** WORK encrypted under MASTER, to be loaded as key ID id under master key index. */
	private static LoadKeyParameter key(int index, int id) {
		LoadKeyParameter p = new LoadKeyParameter();
		p.setMasterKeyIndex((byte) index);
		p.setKeyID((byte) id);
		// des throws a checked exception. Wrapping it in AssertionError keeps the helpers free of
		// throws clauses.
		try {
			p.setKey(ReaderCommands.des(true, MASTER, WORK));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return p;
	}

	/** Any listener: onError keeps the code, any other callback but progress keeps its arguments. */
	static class Reply implements InvocationHandler {
		/**
		 * Opens on the first counted callback, and only that callback is recorded.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written by whichever thread delivers the callback, then read by the test thread once the
		 * latch has opened.
		 */
		private volatile String method;
		private volatile Object[] values;
		private volatile Integer error;

		<T> T as(Class<T> type) {
			// The proxy implements only the given listener, so every callback lands in invoke.
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) {
			if (m.getDeclaringClass() == Object.class) {
				// equals, hashCode and toString are answered here (identity, 0 and "Reply"), so
				// such calls never count as the answer.
				return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : "Reply";
			}
			// Progress messages and any callback after the first are ignored, so a late second
			// callback cannot overwrite the recorded answer.
			if (m.getName().equals("onProgressMsg") || done.getCount() == 0) {
				return null;
			}
			if (m.getName().equals("onError")) {
				error = (Integer) args[0];
			} else {
				// A callback with no arguments is kept as an empty array, so values() stays
				// non-null. error() then fails because values is set.
				values = args == null ? new Object[0] : args;
			}
			// The name is stored before countDown, so it is in place when the waiting test thread
			// wakes.
			method = m.getName();
			done.countDown();
			return null;
		}

		private void await() {
			long end = System.currentTimeMillis() + 15000;
			try {
				// the platform clock keeps pace with the wall clock, so the SDK's timed waits run out
				long last = System.currentTimeMillis();
				// Every 10 ms of waiting, the main looper is moved forward by the wall time that
				// passed; if 12 ms passed, idleFor runs the tasks due within those 12 ms.
				while (!done.await(10, TimeUnit.MILLISECONDS)) {
					long now = System.currentTimeMillis();
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
					last = now;
					// Fails with "no answer" once 15 seconds have passed without a callback.
					assertTrue("no answer", now < end);
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}

		String method() {
			await();
			return method;
		}

		Object[] values() {
			await();
			// An onError fails here, with the code in the message.
			assertNull("error " + error, error);
			return values;
		}

		int error() {
			await();
			// A success callback fails here. Otherwise the stored code is returned.
			assertNull(values);
			return error;
		}
	}
}
