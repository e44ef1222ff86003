/*
 * Answers each reader request from state kept in memory, which the test run sets and reads.
 * Identity values, version strings and capabilities are fixed, and cryptography is done in
 * software, so these answers do not show what a physical reader would return.
 */
package com.landicorp.stubs;

import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in part: the mPOS card reader's command side, the CommandHandler that ReaderStandIn hands
 * each request to (reader.handler(new ReaderCommands())). A request is CLA INS P1 P2 [Lc data] Le
 * with BER-TLV data; the answer is the data followed by SW1 SW2, 90 00 on success. It keeps what it
 * is sent (keys, AIDs, public keys, terminal and user data, reversal, DOL lists, offline flows, M1
 * blocks, certificates) and answers later reads from it, computes what the reader computes (MAC,
 * PIN blocks and ciphers with the keys it was loaded with, random codes, cryptograms) and reports
 * the card the run puts into it (insert(Card)). Errors are answered with the reader's status words
 * (CE04 unsupported, CE05 bad parameter, CE06 bad data, CE08 timeout or no card, CE09 cancelled).
 *
 * What the run controls: insert(card) / remove(), typePin(pin) (null: the cardholder cancels),
 * pressKey(0x0d confirm, 0x1b cancel), typeText(text), battery(level 0..5), paper(state 0..6),
 * signature(bytes), offlineLimit(amount). What it shows: screen, printed, beeps, light, qrCode, and
 * the kept data in aids, publicKeys, masterKeys, workKeys, userData, flows.
 */
public class ReaderCommands implements CommandHandler {

	public static final int OK = 0x9000, UNSUPPORTED = 0xCE04, BAD_PARAM = 0xCE05, BAD_DATA = 0xCE06,
			NO_CARD = 0xCE08, CANCELLED = 0xCE09;

	static final Charset GBK = Charset.forName("GBK");
	static final Charset ASCII = Charset.forName("US-ASCII");

	/** A card the run puts into the reader. type: 1 magnetic stripe, 2 IC (contact), 4 contactless. */
	public static class Card {
		public final int type;
		public final String pan;
		public String track1, track2, track3, expiry = "301231", name = "TEST/CARD", psn = "001";
		public String aid = "A000000333010101";
		public byte[] atr = hex("3B6800000073C84013009000");
		public byte[] uid;
		final Map<Integer, byte[]> blocks = new LinkedHashMap<>();
		final Map<Integer, byte[]> sectorKeys = new LinkedHashMap<>();

		public Card(int type, String pan) {
			this.type = type;
			this.pan = pan;
			if (pan != null) {
				track2 = pan + "=" + expiry.substring(0, 4) + "2010000000000";
				track1 = "B" + pan + "^" + name + "^" + expiry.substring(0, 4) + "2010000000000";
				track3 = "99" + pan + "=1561560000000000000";
			}
		}

		/** A contactless M1 (Mifare) card: 16 sectors of 4 blocks, key FF..FF for each sector. */
		public static Card m1(String uidHex) {
			Card c = new Card(4, null);
			c.uid = hex(uidHex);
			return c;
		}

		public byte[] block(int n) {
			byte[] b = blocks.get(n);
			return b == null ? new byte[16] : b;
		}

		byte[] key(int sector) {
			byte[] k = sectorKeys.get(sector);
			return k == null ? hex("FFFFFFFFFFFF") : k;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private volatile Card card;
	/**
	 * The PIN defaults to "123456" and the key to 0x0d (confirm), so PIN and key prompts succeed
	 * at once without any cardholder input.
	 */
	private volatile String typedPin = "123456";
	private volatile byte key = 0x0d;
	private volatile String typedText = "";
	private volatile int battery = 4;
	private volatile int paper = 0;
	private volatile byte[] signature = new byte[0];
	private volatile long offlineLimit = 10000;
	/**
	 * The clock is read once from the host when the object is built and never advances. After a
	 * set command (device P1 03, P2 01) the stored text is returned unchanged on every later read.
	 */
	private String dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	private byte[] reversal;
	private byte[] aidVersion, pubKeyVersion;
	private Integer authSector;
	private Map<String, byte[]> trade = new Hashtable<>();
	private final Map<Byte, List<String>> dols = new Hashtable<>();
	private final Map<Byte, byte[]> certificates = new Hashtable<>();

	public final List<String> screen = new CopyOnWriteArrayList<>();
	public final List<String> printed = new CopyOnWriteArrayList<>();
	public volatile int beeps;
	public volatile boolean light;
	public volatile String qrCode;
	public final Map<String, byte[]> aids = new Hashtable<>();
	public final Map<String, byte[]> publicKeys = new Hashtable<>();
	public final Map<Integer, byte[]> masterKeys = new Hashtable<>();
	public final Map<Integer, byte[]> workKeys = new Hashtable<>();
	public final Map<String, byte[]> userData = new Hashtable<>();
	public final Map<String, byte[]> terminalData = new Hashtable<>();
	public final List<Map<String, byte[]>> flows = new CopyOnWriteArrayList<>();
	private int sessionKey = -1, trackKey = -1;

	public ReaderCommands insert(Card c) {
		card = c;
		authSector = null;
		return this;
	}

	public ReaderCommands remove() {
		card = null;
		return this;
	}

	public ReaderCommands typePin(String pin) {
		typedPin = pin;
		return this;
	}

	public ReaderCommands pressKey(int k) {
		key = (byte) k;
		return this;
	}

	public ReaderCommands typeText(String text) {
		typedText = text;
		return this;
	}

	public ReaderCommands battery(int level) {
		battery = level;
		return this;
	}

	public ReaderCommands paper(int state) {
		paper = state;
		return this;
	}

	public ReaderCommands signature(byte[] image) {
		signature = image;
		return this;
	}

	public ReaderCommands offlineLimit(long amount) {
		offlineLimit = amount;
		return this;
	}

	@Override
	public synchronized byte[] answer(byte[] request) {
		if (request.length < 5 || request[0] != (byte) 0xFF) {
			// the prebuilt frame that switches the reader into firmware update mode
			return sw(request.length > 0 && request[0] == (byte) 0xF6 ? OK : UNSUPPORTED);
		}
		int ins = request[1] & 0xFF, p1 = request[2] & 0xFF, p2 = request[3] & 0xFF;
		byte[] data = new byte[0];
		if (request.length > 5) {
			int lc = request[4] & 0xFF, start = 5;
			if (lc == 0) {
				lc = ((request[5] & 0xFF) << 8) | (request[6] & 0xFF);
				start = 7;
			}
			data = Arrays.copyOfRange(request, start, start + lc);
		}
		Hashtable<String, BERTLV> t = TlvUtils.parseTLV(data);
		try {
			switch (ins) {
			case 0x00:
				return device(p1, p2, data, t);
			case 0x01:
				return cardWait(p1, t);
			case 0x02:
				if (card == null || card.type == 1) {
					return sw(NO_CARD);
				}
				// The ATR is the Card's fixed default, and no power-up exchange takes place.
				return p1 == 1 ? ok(tlv("FF4F", card.atr)) : ok();
			case 0x03:
				return apdu(p1, t);
			case 0x04:
				if (p2 == 0 || p2 == 4) {
					screen.clear();
				}
				return ok();
			case 0x05:
				return display(p2, t);
			case 0x09:
				show(t);
				if (p1 == 2) {
					return typedText == null ? sw(CANCELLED) : ok(tlv("FF31", typedText.getBytes(ASCII)));
				}
				return ok(tlv("FF31", new byte[] { key }));
			case 0x0A:
				if (p1 == 0) {
					beeps++;
				} else if (p1 == 1) {
					light = data.length > 0 && data[0] == (byte) 0xF1;
				} else {
					return ok(tlv("FF54", new byte[] { (byte) battery }));
				}
				return ok();
			case 0x0B:
				return print(p1, t);
			case 0x0F:
				return reversal(p1, t);
			case 0x10:
				return m1(p1, t);
			case 0x11:
				return ok(tlv("FF35", signature));
			case 0x81:
				return emv(p1, p2, t);
			case 0x8A:
				return security(p1, p2, data, t);
			case 0x8B:
				return keyManagement(p1, data);
			case 0x8C:
				return certificate(p1, p2, t);
			case 0x8D:
				if (p1 == 1) {
					qrCode = new String(value(t, "FF36"));
				}
				return ok();
			default:
				return sw(UNSUPPORTED);
			}
		} catch (IllegalArgumentException e) {
			return sw(BAD_PARAM);
		} catch (Exception e) {
			return sw(BAD_DATA);
		}
	}

	private byte[] device(int p1, int p2, byte[] data, Hashtable<String, BERTLV> t) {
		switch (p1) {
		case 0x00:
			trade = new Hashtable<>();
			screen.clear();
			return ok();
		case 0x02:
			return ok(tlv("FF2F", capability()));
		case 0x03:
			if (p2 == 1) {
				dateTime = new String(data, ASCII);
				return ok();
			}
			return okRaw(dateTime.getBytes(ASCII));
		case 0x04:
			List<byte[]> info = new ArrayList<>();
			info.add(tlv("FF1C", new byte[] { 0x01 }));
			// The serial numbers, model and firmware versions are fixed strings, the same for
			// every instance.
			info.add(tlv("FF21", "M35000001".getBytes(ASCII)));
			info.add(tlv("FF22", "P35000001".getBytes(ASCII)));
			info.add(tlv("FF26", "U1.0.0".getBytes(ASCII)));
			info.add(tlv("FF27", "C1.0.0".getBytes(ASCII)));
			info.add(tlv("FF28", "B1.0.0".getBytes(ASCII)));
			info.add(tlv("FF1F", "M35".getBytes(ASCII)));
			// The level set with battery(0..5) is reported times 20, so level 4 reads as 20 times
			// 4, which is 80.
			info.add(tlv("FF30", new byte[] { (byte) (battery * 20) }));
			info.add(tlv("FF2F", capability()));
			if (aidVersion != null) {
				info.add(tlv("FF69", aidVersion));
			}
			if (pubKeyVersion != null) {
				info.add(tlv("FF6A", pubKeyVersion));
			}
			return ok(info.toArray(new byte[0][]));
		case 0x05:
			if (p2 == 0) {
				for (Map.Entry<String, BERTLV> e : t.entrySet()) {
					if (!"FF06".equals(e.getKey())) {
						(e.getKey().startsWith("9F") ? terminalData : userData).put(e.getKey(), e.getValue().getValueBytes());
					}
				}
				return ok();
			}
			// the request names the wanted tags one after another, without lengths
			List<byte[]> out = new ArrayList<>();
			for (String tag : tags(data, 0)) {
				if (userData.containsKey(tag)) {
					out.add(tlv(tag, userData.get(tag)));
				}
			}
			return ok(out.toArray(new byte[0][]));
		case 0x06:
			return ok();
		default:
			return sw(UNSUPPORTED);
		}
	}

	private byte[] cardWait(int p1, Hashtable<String, BERTLV> t) {
		Card c = card;
		if (p1 == 0) {
			return c != null && c.type == 2 ? ok() : sw(NO_CARD);
		}
		if (p1 == 2) {
			card = null;
			return ok();
		}
		show(t);
		int wanted = t.containsKey("FF4E") ? value(t, "FF4E")[0] : 7;
		if (c == null || (c.type & wanted) == 0) {
			return sw(NO_CARD);
		}
		return ok(tlv("FF4E", new byte[] { (byte) c.type }));
	}

	/** A tiny card application: SELECT answers its FCI, GET CHALLENGE eight random bytes. */
	private byte[] apdu(int p1, Hashtable<String, BERTLV> t) {
		Card c = card;
		if (c == null || c.type == 1) {
			return sw(NO_CARD);
		}
		if (p1 == 3) {
			return ok(tlv("FF4D", hex("9000")));
		}
		byte[] apdu = value(t, "FF4C");
		byte[] answer;
		if (apdu.length >= 4 && apdu[1] == (byte) 0xA4) {
			answer = cat(tlv("6F", cat(tlv("84", hex(c.aid)), tlv("A5", tlv("50", "TEST".getBytes(ASCII))))), hex("9000"));
		} else if (apdu.length >= 4 && apdu[1] == (byte) 0x84) {
			// Only SELECT (INS A4) and GET CHALLENGE (INS 84) are understood. Every other APDU
			// gets 6D00, the ISO 7816 status for an instruction that is not supported, whatever a
			// real card would do with it.
			answer = cat(randomBytes(8), hex("9000"));
		} else {
			answer = hex("6D00");
		}
		return ok(tlv("FF4D", answer));
	}

	private byte[] display(int p2, Hashtable<String, BERTLV> t) {
		if (value(t, "FF17").length > 0 && value(t, "FF17")[0] == 1) {
			screen.clear();
		}
		if (p2 == 0) {
			byte[] v = value(t, "FF13");
			screen.add(new String(v, 2, v.length - 2, GBK));
		} else {
			show(t);
		}
		return ok();
	}

	/** Adds the FF15 lines (line, alignment, length, text) to the screen. */
	private void show(Hashtable<String, BERTLV> t) {
		byte[] v = value(t, "FF15");
		for (int i = 0; i + 3 <= v.length; i += 3 + (v[i + 2] & 0xFF)) {
			screen.add(new String(v, i + 3, v[i + 2] & 0xFF, GBK));
		}
	}

	private byte[] print(int p1, Hashtable<String, BERTLV> t) {
		if (p1 == 1) {
			return ok(tlv("FF37", new byte[] { (byte) paper }));
		}
		if (paper != 0) {
			return sw(BAD_PARAM);
		}
		byte[] v = value(t, "FF12");
		for (int i = 0; i + 2 <= v.length; i += 2 + (v[i + 1] & 0xFF)) {
			printed.add(new String(v, i + 2, v[i + 1] & 0xFF, GBK));
		}
		return ok();
	}

	private byte[] reversal(int p1, Hashtable<String, BERTLV> t) {
		if (p1 == 1) {
			reversal = value(t, "FF5E");
		} else if (p1 == 2) {
			reversal = null;
		} else {
			return reversal == null ? sw(BAD_DATA) : ok(tlv("FF5E", reversal));
		}
		return ok();
	}

	private byte[] m1(int p1, Hashtable<String, BERTLV> t) throws Exception {
		Card c = card;
		if (c == null || c.uid == null) {
			return sw(NO_CARD);
		}
		switch (p1) {
		case 0x00:
			return ok(tlv("DF30", c.uid), tlv("DF31", hex("0004")), tlv("DF32", hex("08")));
		case 0x01:
			int sector = value(t, "FF35")[0] & 0xFF;
			if (!Arrays.equals(c.key(sector), value(t, "FF34"))) {
				authSector = null;
				return sw(BAD_PARAM);
			}
			authSector = sector;
			return ok();
		case 0x10:
		case 0x11:
			int block = value(t, "DF35")[0] & 0xFF;
			if (!Arrays.equals(c.key(block / 4), value(t, "DF34"))) {
				return sw(BAD_PARAM);
			}
			if (p1 == 0x10) {
				return ok(tlv("DF38", c.block(block)));
			}
			c.blocks.put(block, Arrays.copyOf(value(t, "DF38"), 16));
			return ok();
		case 0x07:
			authSector = null;
			return ok();
		default:
			int b = value(t, "DF37")[0] & 0xFF;
			if (authSector == null || authSector != b / 4) {
				return sw(BAD_PARAM);
			}
			if (p1 == 0x02) {
				return ok(tlv("DF38", c.block(b)));
			} else if (p1 == 0x03) {
				c.blocks.put(b, Arrays.copyOf(value(t, "DF38"), 16));
			} else if (p1 == 0x04 || p1 == 0x05) {
				// a value block holds a four-byte value, low byte first
				byte[] v = Arrays.copyOf(value(t, "DF39"), 4);
				long amount = le(v) * (p1 == 0x04 ? 1 : -1);
				byte[] blk = c.block(b).clone();
				long now = le(blk) + amount;
				for (int i = 0; i < 4; i++) {
					blk[i] = (byte) (now >> (8 * i));
				}
				c.blocks.put(b, blk);
			} else if (p1 == 0x06) {
				c.blocks.put(value(t, "DF4A")[0] & 0xFF, c.block(b).clone());
			} else {
				return sw(UNSUPPORTED);
			}
			return ok();
		}
	}

	private byte[] emv(int p1, int p2, Hashtable<String, BERTLV> t) throws Exception {
		Card c = card;
		switch (p1) {
		case 0x00:
			aids.put(hexOf(value(t, "9F06")), TlvUtils.makeTlvHex(new ArrayList<>(t.values())));
			return ok();
		case 0x01:
			aids.clear();
			return ok();
		case 0x09:
			return aids.remove(hexOf(value(t, "9F06"))) == null ? sw(BAD_PARAM) : ok();
		case 0x02:
			publicKeys.put(hexOf(value(t, "9F06")) + hexOf(value(t, "9F22")), TlvUtils.makeTlvHex(new ArrayList<>(t.values())));
			return ok();
		case 0x03:
			return publicKeys.remove(hexOf(value(t, "9F06")) + hexOf(value(t, "9F22"))) == null ? sw(BAD_PARAM) : ok();
		case 0x04:
			publicKeys.clear();
			return ok();
		case 0x05:
			for (Map.Entry<String, BERTLV> e : t.entrySet()) {
				terminalData.put(e.getKey(), e.getValue().getValueBytes());
			}
			return ok();
		case 0x07:
			dols.put(value(t, "FF55")[0], tags(value(t, "FF56"), 1));
			return ok();
		case 0x08:
			return okRaw(dolData(value(t, "FF55")[0]));
		case 0x0A:
			aidVersion = value(t, "FF69");
			return ok();
		case 0x0B:
			pubKeyVersion = value(t, "FF6A");
			return ok();
		case 0x10:
			boolean contact = c != null && c.type == 2 && (p2 & 0x01) == 0;
			boolean contactless = c != null && c.type == 4 && c.pan != null && (p2 & 0x02) == 0;
			if (!contact && !contactless) {
				return sw(NO_CARD);
			}
			trade = new Hashtable<>();
			for (Map.Entry<String, BERTLV> e : t.entrySet()) {
				trade.put(e.getKey(), e.getValue().getValueBytes());
			}
			trade.put("9F37", randomBytes(4));
			if (!aids.containsKey(c.aid)) {
				// FF71 FE is returned when the inserted card's aid has not been loaded with emv P1
				// 00. Cards are matched on the exact hex string only, not by partial AID
				// selection.
				return ok(tlv("FF71", hex("FE")));
			}
			return ok(tlv("FF71", hex("A0")), tlv("FF03", c.pan.getBytes(GBK)), tlv("57", c.track2.getBytes(GBK)),
					tlv("5F20", c.name.getBytes(GBK)), tlv("5F24", c.expiry.getBytes(GBK)),
					tlv("5F34", c.psn.getBytes(GBK)), tlv("FF40", trade.get("9F37")));
		case 0x11:
			return ok(tlv("FF71", hex("A0")));
		case 0x12:
			if (c == null || c.pan == null) {
				return sw(NO_CARD);
			}
			return ok(tlv("FF71", hex("A0")), tlv("FF6C", hex("01")), tlv("FF03", c.pan.getBytes(ASCII)),
					tlv("57", c.track2.getBytes(GBK)), tlv("5F24", c.expiry.getBytes(GBK)),
					tlv("5F34", c.psn.getBytes(GBK)));
		case 0x13:
			if (!t.containsKey("FF1B")) {
				return sw(BAD_DATA);
			}
			trade.put("9F26", cryptogram());
			return ok(tlv("FF71", hex("02")), tlv("FF56", cat(new byte[1], dolData((byte) 1))));
		case 0x14:
			boolean approved = Arrays.equals(value(t, "8A"), "00".getBytes(ASCII));
			trade.put("9F26", cryptogram());
			return ok(tlv("FF71", new byte[] { (byte) (approved ? 0 : 1) }), tlv("FF56", cat(new byte[1], dolData((byte) 2))));
		case 0x15:
			trade = new Hashtable<>();
			return ok();
		case 0x20:
			return qpboc(t);
		case 0x21:
			if (p2 < 1 || p2 > flows.size()) {
				return sw(BAD_PARAM);
			}
			Map<String, byte[]> f = flows.get(p2 - 1);
			return ok(tlv("FF74", cat(tlv("9A", f.get("9A")), tlv("9F21", f.get("9F21")), tlv("5F2A", f.get("5F2A")),
					tlv("9F26", f.get("9F26")))), tlv("FF03", f.get("FF03")), tlv("5F24", f.get("5F24")),
					tlv("9F02", f.get("9F02")), tlv("5F34", f.get("5F34")));
		case 0x22:
			if (p2 < 1 || p2 > flows.size()) {
				return sw(BAD_PARAM);
			}
			flows.remove(p2 - 1);
			return ok();
		case 0x23:
			// The count is written as decimal digits and then read as hex. For example, 12 flows
			// give "0012", which becomes the bytes 00 12.
			return ok(tlv("FF77", hex(String.format("%04d", flows.size()))));
		case 0x24:
			flows.clear();
			return ok();
		default:
			return sw(UNSUPPORTED);
		}
	}

	/** Contactless quick flow: offline approve up to the offline limit, unless online is asked for. */
	private byte[] qpboc(Hashtable<String, BERTLV> t) throws Exception {
		Card c = card;
		if (c == null || c.type != 4 || c.pan == null) {
			return sw(NO_CARD);
		}
		trade = new Hashtable<>();
		for (Map.Entry<String, BERTLV> e : t.entrySet()) {
			trade.put(e.getKey(), e.getValue().getValueBytes());
		}
		trade.put("9F37", randomBytes(4));
		trade.put("9F26", cryptogram());
		long amount = Long.parseLong(hexOf(value(t, "9F02")));
		boolean online = value(t, "FF18").length > 0 && value(t, "FF18")[0] != 0;
		// The only checks are the online flag (FF18) and the amount against offlineLimit, so none
		// of the other risk checks a contactless kernel makes are applied. For example, 9F02
		// 000000010000 reads as 10000, which is not above the default limit of 10000, so the
		// result is 00 and a flow is stored.
		byte result = (byte) (online || amount > offlineLimit ? 0x02 : 0x00);
		if (result == 0) {
			Map<String, byte[]> f = new Hashtable<>();
			f.put("FF03", c.pan.getBytes(ASCII));
			f.put("5F24", hex(c.expiry));
			f.put("5F34", c.psn.getBytes(ASCII));
			// The currency stored in the flow is always 0156, whatever the request carried.
			f.put("5F2A", hex("0156"));
			f.put("9F26", trade.get("9F26"));
			f.put("9F02", value(t, "9F02"));
			f.put("9A", value(t, "9A"));
			f.put("9F21", value(t, "9F21"));
			flows.add(f);
		}
		return ok(tlv("FF71", new byte[] { result }),
				tlv("FF56", cat(tlv("9F26", trade.get("9F26")), tlv("9F02", value(t, "9F02")), tlv("9F37", trade.get("9F37")))),
				tlv("FF03", c.pan.getBytes(ASCII)), tlv("57", c.track2.getBytes(ASCII)), tlv("5F34", c.psn.getBytes(ASCII)),
				tlv("5F24", c.expiry.getBytes(ASCII)));
	}

	private byte[] security(int p1, int p2, byte[] data, Hashtable<String, BERTLV> t) throws Exception {
		Card c = card;
		switch (p1) {
		case 0x01:
			// a key may be followed by its 4-byte check value (the key's encryption of zeros)
			byte[] loaded = Arrays.copyOfRange(data, 2, data.length - (data.length - 2) % 8);
			byte[] kcv = Arrays.copyOfRange(data, 2 + loaded.length, data.length);
			if (p2 == 0xEF) {
				if (kcv.length > 0 && !Arrays.equals(kcv, Arrays.copyOf(des(true, loaded, new byte[8]), 4))) {
					return sw(BAD_DATA);
				}
				masterKeys.put(data[0] & 0xFF, loaded);
				return ok(tlv("FF04", Arrays.copyOf(des(true, masterKeys.get(data[0] & 0xFF), new byte[8]), 4)));
			}
			byte[] master = masterKeys.get(data[0] & 0xFF);
			if (master == null) {
				return sw(BAD_PARAM);
			}
			// working keys come encrypted under the master key of the given index
			int id = data[1] & 0xFF;
			byte[] plain = des(false, master, loaded);
			if (kcv.length > 0 && !Arrays.equals(kcv, Arrays.copyOf(des(true, plain, new byte[8]), 4))) {
				return sw(BAD_DATA);
			}
			workKeys.put(id, plain);
			if (p2 == 0x01) {
				trackKey = id;
			} else if (p2 == 0x04) {
				sessionKey = id;
			}
			return ok();
		case 0x02:
			return ok(tlv("FF0E", mac(key(t), value(t, "FF72"))));
		case 0x03:
			if (typedPin == null) {
				return sw(CANCELLED);
			}
			byte[] block = pinBlock(key(t), typedPin, new String(value(t, "FF03"), ASCII));
			return ok(tlv("FF07", block), tlv("FF40", randomBytes(8)), tlv("FF78", String.valueOf(typedPin.length()).getBytes(ASCII)));
		case 0x04:
			if (c == null || c.type != 1) {
				return sw(NO_CARD);
			}
			if (p2 == 0) {
				return ok(tlv("FF0B", c.track1.getBytes(ASCII)), tlv("FF0C", c.track2.getBytes(ASCII)),
						tlv("FF0D", c.track3.getBytes(ASCII)));
			}
			byte[] k = key(t);
			return ok(tlv("5F24", c.expiry.substring(0, 4).getBytes(ASCII)), tlv("FF23", des(true, k, pad(c.track1.getBytes(ASCII)))),
					tlv("FF24", des(true, k, pad(c.track2.getBytes(ASCII)))), tlv("FF25", des(true, k, pad(c.track3.getBytes(ASCII)))),
					tlv("FF40", randomBytes(8)));
		case 0x05:
			if (c == null || c.pan == null) {
				return sw(NO_CARD);
			}
			return p2 == 0 ? ok(tlv("FF03", c.pan.getBytes(ASCII))) : ok(tlv("FF0F", des(true, key(t), pad(c.pan.getBytes(ASCII)))));
		case 0x07:
			byte[] tk = workKeys.get(trackKey);
			return ok(tlv("FF24", des(true, tk, pad(value(t, "FF40")))), tlv("FF25", des(true, tk, pad(value(t, "FF33")))));
		case 0x08:
			return ok(tlv("FF40", randomBytes(8)));
		case 0x09:
			return ok(tlv("FF07", pinBlock(key(t), new String(value(t, "FF07"), ASCII), new String(value(t, "FF03"), ASCII))));
		default:
			byte[] sk = workKeys.get(t.containsKey("FF7B") ? value(t, "FF7B")[0] & 0xFF : sessionKey);
			if (sk == null) {
				return sw(BAD_PARAM);
			}
			if (t.containsKey("FF10")) {
				// P2 00 encrypts, 01 decrypts with the session key
				return ok(tlv("FF10", des(p2 == 0, sk, p2 == 0 ? pad(value(t, "FF10")) : value(t, "FF10"))));
			}
			return ok(tlv("FF73", des(true, sk, pad(value(t, "FF72")))));
		}
	}

	private byte[] keyManagement(int p1, byte[] data) {
		switch (p1) {
		case 0x00:
			// This reports the first index in Hashtable iteration order, which need not be the
			// lowest or the most recently loaded index.
			return okRaw(new byte[] { masterKeys.isEmpty() ? (byte) 0xFF : masterKeys.keySet().iterator().next().byteValue() });
		case 0x01:
			return okRaw(randomBytes(8));
		case 0x03:
			return okRaw(cat("M35000001".getBytes(ASCII), randomBytes(8)));
		case 0x04:
			masterKeys.put(data[0] & 0xFF, Arrays.copyOfRange(data, 1, data.length));
			return ok();
		default:
			return ok();
		}
	}

	private byte[] certificate(int p1, int p2, Hashtable<String, BERTLV> t) throws Exception {
		if (p1 == 0) {
			byte type = value(t, "FF46")[0];
			if (t.containsKey("FF47")) {
				certificates.put(type, value(t, "FF47"));
				return ok();
			}
			return certificates.containsKey(type) ? ok(tlv("FF47", certificates.get(type))) : sw(BAD_PARAM);
		}
		if (p1 == 1) {
			if (typedPin == null) {
				return sw(CANCELLED);
			}
			byte[] k = workKeys.isEmpty() ? new byte[16] : workKeys.values().iterator().next();
			return ok(tlv("FF48", pinBlock(k, typedPin, null)), tlv("FF78", String.valueOf(typedPin.length()).getBytes(ASCII)));
		}
		if (p2 == 1) {
			return ok();
		}
		// A new 1024-bit RSA key pair is generated on each request, so the returned public key
		// differs from one call to the next.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return ok(tlv("FF78", g.generateKeyPair().getPublic().getEncoded()));
	}

	/** Values of the configured DOL (1 online, 2 response) from the trade, card and terminal data. */
	private byte[] dolData(byte type) {
		List<String> list = dols.get(type);
		if (list == null) {
			list = Arrays.asList("9F26", "9F02", "9F37", "9A", "9C", "5A");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String tag : list) {
			byte[] v = trade.containsKey(tag) ? trade.get(tag) : terminalData.get(tag);
			if (v == null && "5A".equals(tag) && card != null && card.pan != null) {
				v = hex(card.pan.length() % 2 == 0 ? card.pan : card.pan + "F");
			}
			if (v != null) {
				out.write(tlv(tag, v), 0, tlv(tag, v).length);
			}
		}
		return out.toByteArray();
	}

	/** The card's cryptogram over amount, date and unpredictable number (the card key is its PAN). */
	private byte[] cryptogram() throws Exception {
		// The card key is the PAN's ASCII bytes zero-padded to 16 bytes. An EMV card instead
		// computes its cryptogram with a secret key held on the card, so a host that knows the PAN
		// can reproduce these values.
		byte[] cardKey = Arrays.copyOf(card.pan.getBytes(ASCII), 16);
		return mac(cardKey, cat(value(trade, "9F02"), value(trade, "9A"), value(trade, "9F37")));
	}

	private byte[] key(Hashtable<String, BERTLV> t) {
		byte[] k = workKeys.get(value(t, "FF7B")[0] & 0xFF);
		if (k == null) {
			throw new IllegalArgumentException("no key");
		}
		return k;
	}

	/** ISO 9564 format 0: PIN field XOR PAN field (12 PAN digits before the check digit). */
	public static byte[] pinBlock(byte[] key, String pin, String pan) throws Exception {
		byte[] field = hex(String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFF".substring(0, 14 - pin.length()));
		if (pan != null && pan.length() > 12) {
			byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
			for (int i = 0; i < 8; i++) {
				field[i] ^= panField[i];
			}
		}
		return des(true, key, field);
	}

	/** ISO 9797-1 MAC algorithm 1 with triple DES: CBC over the zero-padded data, last block. */
	public static byte[] mac(byte[] key, byte[] data) throws Exception {
		byte[] chain = new byte[8];
		byte[] padded = pad(data);
		for (int i = 0; i < padded.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				chain[j] ^= padded[i + j];
			}
			chain = des(true, key, chain);
		}
		return chain;
	}

	/** Triple DES in ECB mode; a 16-byte key is K1 K2 K1, an 8-byte key single DES. */
	public static byte[] des(boolean encrypt, byte[] key, byte[] data) throws Exception {
		byte[] k = key.length == 8 ? cat(key, key, key) : key.length == 16 ? cat(key, Arrays.copyOf(key, 8)) : key;
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return cipher.doFinal(data);
	}

	static byte[] pad(byte[] data) {
		return Arrays.copyOf(data, (data.length + 7) / 8 * 8 == 0 ? 8 : (data.length + 7) / 8 * 8);
	}

	private static long le(byte[] v) {
		return (v[0] & 0xFFL) | (v[1] & 0xFFL) << 8 | (v[2] & 0xFFL) << 16 | (long) v[3] << 24;
	}

	private byte[] capability() {
		// The capability bytes 07 01 are fixed and do not depend on any loaded keys or settings.
		return new byte[] { 0x07, 0x01 };
	}

	/** Tags named one after another (BER tag rules), after skip leading bytes. */
	private static List<String> tags(byte[] data, int skip) {
		List<String> out = new ArrayList<>();
		int pos = skip;
		while (pos < data.length) {
			int start = pos;
			if ((data[pos++] & 0x1F) == 0x1F) {
				while (pos < data.length && (data[pos] & 0x80) != 0) {
					pos++;
				}
				pos++;
			}
			out.add(hexOf(Arrays.copyOfRange(data, start, Math.min(pos, data.length))));
		}
		return out;
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static byte[] value(Map<String, ?> t, String tag) {
		Object v = t.get(tag);
		if (v == null) {
			return new byte[0];
		}
		return v instanceof BERTLV ? ((BERTLV) v).getValueBytes() : (byte[]) v;
	}

	static byte[] tlv(String tag, byte[] value) {
		return new BERTLV(tag, value).toBERTLVByteArray();
	}

	private static byte[] ok(byte[]... tlvs) {
		return cat(cat(tlvs), hex("9000"));
	}

	private static byte[] okRaw(byte[] data) {
		return cat(data, hex("9000"));
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			if (p != null) {
				out.write(p, 0, p.length);
			}
		}
		return out.toByteArray();
	}

	public static byte[] hex(String s) {
		return ByteUtils.hex2byte(s);
	}

	public static String hexOf(byte[] b) {
		return ByteUtils.byte2hex(b);
	}
}
