package com.landicorp.android.mpos.newReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.landicorp.android.mpos.reader.Calls;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.BasicReaderListeners.CardType;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.stubs.ReaderCommands;
import com.landicorp.stubs.ReaderStandIn;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J44: LandiReader against the reader stand-in over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class LandiReaderTest {

	private static final byte[] MASTER = ReaderCommands.hex("00112233445566778899AABBCCDDEEFF");
	private static final byte[] WORK = ReaderCommands.hex("0123456789ABCDEFFEDCBA9876543210");
	private static final String PAN = "6222020000000000018";

	private final Calls calls = new Calls();
	private final ReaderCommands commands = new ReaderCommands();
	private ReaderStandIn reader;
	private LandiReader landi;

	/** Runs one of LandiReader's blocking calls off the main thread, whose looper runs meanwhile. */
	public static <T> T blocking(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		for (int i = 0; i < 1000 && !task.isDone(); i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		return task.get(1, TimeUnit.SECONDS);
	}

	/** A key's check value: the first 4 bytes of its encryption of zeros. */
	private static byte[] kcv(byte[] key) throws Exception {
		return Arrays.copyOf(ReaderCommands.des(true, key, new byte[8]), 4);
	}

	@Before
	public void setUp() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ReaderStandIn.clear(); // readers other tests left
		reader = ReaderStandIn.put("00:11:22:33:44:77", "M35-0002").handler(commands);
		landi = LandiReader.getInstance(RuntimeEnvironment.getApplication());
	}

	private void connect() throws Exception {
		landi.connectDeviceWithBluetooth(reader.address(), calls.record(PublicInterface.ConnectDeviceListener.class));
		calls.next("connectSuccess");
	}

	@After
	public void tearDown() throws Exception {
		landi.closeDevice();
		// the close runs on the reader's worker thread; a second one reports when the first is done
		BasicReader.getInstance().closeDevice(calls.record(BasicReaderListeners.CloseDeviceListener.class));
		calls.next("closeSucc");
		ReaderStandIn.clear();
		Field instance = LandiReader.class.getDeclaredField("mBasicSimpleReader");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private void loadKeys() throws Exception {
		assertTrue(blocking(() -> landi.loadKey(PublicInterface.KeyType.MASTER_KEY, MASTER, kcv(MASTER))));
		assertTrue(blocking(() -> landi.loadKey(PublicInterface.KeyType.PIN_KEY, ReaderCommands.des(true, MASTER, WORK), kcv(WORK))));
	}

	/** The README's example: search, connect over Bluetooth, device info, read a card, close. */
	@Test
	public void searchConnectDeviceInfoReadCardAndClose() throws Exception {
		landi.searchBluetoothDev(5000, calls.record(CommunicationManagerBase.DeviceSearchListener.class));
		String address = ((DeviceInfo) calls.next("discoverOneDevice")[1]).getIdentifier();
		landi.stopSearchDev();
		calls.next("discoverComplete");
		landi.connectDeviceWithBluetooth(address, calls.record(PublicInterface.ConnectDeviceListener.class));
		calls.next("connectSuccess");
		MposDeviceInfo info = landi.getDeviceInfo();
		assertEquals("M35000001", info.getLandiSn());
		assertEquals("M35", info.getDevTyoe());
		assertEquals(address, info.getBtMac());
		assertEquals(80, info.getBatteryPercent());
		commands.insert(new ReaderCommands.Card(1, PAN));
		landi.readCard(1500, 30, "", false, false, calls.record(PublicInterface.ReadCardListener.class));
		assertEquals(PAN, ((MposCardInfo) calls.next("readCardSuccess")[1]).getAccount());
		reader.dropLink();
		calls.next("deviceDisconnect");
		landi.closeDevice();
		BasicReader.getInstance().closeDevice(calls.record(BasicReaderListeners.CloseDeviceListener.class));
		calls.next("closeSucc");
		assertFalse(landi.isConnect());
	}

	@Test
	public void loadKeyCalMacEncClearPinAndClearTables() throws Exception {
		connect();
		assertFalse(landi.loadKey(PublicInterface.KeyType.MASTER_KEY, new byte[12], new byte[4])); // no such key length
		assertFalse(blocking(() -> landi.loadKey(PublicInterface.KeyType.MASTER_KEY, MASTER, new byte[4]))); // wrong check value
		loadKeys();
		assertArrayEquals(ReaderCommands.pinBlock(WORK, "1234", PAN),
				ReaderCommands.hex(blocking(() -> landi.encClearPin("1234", PAN))));
		assertTrue(blocking(() -> landi.loadKey(PublicInterface.KeyType.MAC_KEY, ReaderCommands.des(true, MASTER, WORK), kcv(WORK))));
		for (String data : new String[] { "0102030405060708", "48656C6C6F2C207265616465722E" }) {
			assertArrayEquals(ReaderCommands.mac(WORK, ReaderCommands.hex(data)), blocking(() -> landi.calMac(ReaderCommands.hex(data))));
		}
		commands.aids.put("A000000333010101", new byte[0]);
		assertTrue(blocking(() -> landi.clearAids()));
		assertTrue(commands.aids.isEmpty());
		assertTrue(blocking(() -> landi.clearPuks()));
	}

	@Test
	public void readMagneticCardWithPinAndCardNo() throws Exception {
		connect();
		loadKeys();
		PublicInterface.ReadCardListener listener = calls.record(PublicInterface.ReadCardListener.class);
		landi.readCard(1500, 30, "", false, true, listener);
		calls.next("failReadCard"); // no card
		ReaderCommands.Card card = new ReaderCommands.Card(1, PAN);
		commands.insert(card);
		landi.readCard(1500, 30, "", false, true, listener);
		calls.next("notifyInputPin");
		MposCardInfo info = (MposCardInfo) calls.next("readCardSuccess")[1];
		assertEquals(PAN, info.getAccount());
		assertEquals(card.track2, info.getTrack2Data());
		assertEquals("3012", info.getCardExpDate());
		assertEquals(CardType.MAGNETIC_CARD, info.getCardType());
		assertArrayEquals(ReaderCommands.pinBlock(WORK, "123456", PAN), info.getEncrypPin());
		landi.getCardNo(30, "", listener);
		assertEquals(PAN, ((MposCardInfo) calls.next("readCardSuccess")[1]).getAccount());
		commands.typePin(null);
		landi.inputPin(1500, 30, PAN, listener);
		calls.next("failReadPin");
	}

	@Test
	public void readIcCardAndSecondIssuance() throws Exception {
		connect();
		loadKeys();
		commands.aids.put("A000000333010101", new byte[0]);
		commands.insert(new ReaderCommands.Card(2, PAN));
		PublicInterface.ReadCardListener listener = calls.record(PublicInterface.ReadCardListener.class);
		for (String answer : new String[] { "00", "05" }) {
			landi.readCard(1500, 30, "", true, false, listener);
			MposCardInfo info = (MposCardInfo) calls.next("readCardSuccess")[1];
			assertEquals(PAN, info.getAccount());
			assertEquals(CardType.IC_CARD, info.getCardType());
			landi.emvSecondIssuance(answer, "");
			calls.next(answer.equals("00") ? "emvSecondIssuanceSuccess" : "emvSecondIssuanceFail");
			// the façade stops the EMV trade after reporting (FF 81 15); the next trade waits for it
			for (int i = 0; i < 300 && reader.requests().get(reader.requests().size() - 1)[2] != 0x15; i++) {
				Thread.sleep(10);
			}
			Thread.sleep(200);
		}
		landi.emvSecondIssuance("0", "");
		assertNull(calls.next("emvSecondIssuanceFail")[1]);
	}

	@Test
	public void cancelTradeEndsAWaitForTheCard() throws Exception {
		connect();
		// a reader that waits for a card instead of answering that there is none
		reader.handler(request -> request[1] == 0x01 && request[2] == 0x01 ? null : commands.answer(request));
		PublicInterface.ReadCardListener listener = calls.record(PublicInterface.ReadCardListener.class);
		landi.readCard(1500, 30, "", false, false, listener);
		Thread.sleep(200);
		landi.cancelTrade();
		// the link's cancel frame: STX 'C'
		for (int i = 0; i < 300 && !new String(reader.received(), "ISO-8859-1").contains("\u0002C"); i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertTrue(calls.isEmpty());
		reader.handler(commands);
		commands.insert(new ReaderCommands.Card(1, PAN));
		landi.getCardNo(30, "", listener);
		assertEquals(PAN, ((MposCardInfo) calls.next("readCardSuccess")[1]).getAccount());
	}
}
