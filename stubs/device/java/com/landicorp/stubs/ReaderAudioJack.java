package com.landicorp.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in part: the mPOS card reader stand-in (ReaderStandIn) plugged into the headset jack. The
 * reader cannot be had here; this plain stand-in hears what the SDK plays (ReaderAudioTrackShadow
 * hands it every AudioTrack write), decodes it with the SDK's own SquareDecode and PackageTool, and
 * answers through what the SDK records (an AudioRecord source), encoded with the SDK's own Encode:
 * 'P' (the link parameters) is answered with the same parameters, and the receive baud rate in them
 * is used from then on; 'D' goes to the reader's CommandHandler and its answer comes back as 'D';
 * 'C' and 'S' are answered with an empty 'C' and 'S'.
 *
 * API (tests, inside Robolectric):
 *   ReaderAudioJack jack = ReaderAudioJack.plug(reader)   the headset is on and ACTION_HEADSET_PLUG
 *                                                         (state 1) is sent
 *   jack.unplug()                                         the headset is off and ACTION_HEADSET_PLUG
 *                                                         (state 0) is sent
 *   jack.frames(type)                                     how many messages of that type it got
 *
 * Sound runs SPEED times faster than real time: a write or read of n samples takes n / rate / SPEED s.
 */
public class ReaderAudioJack {

	public static final int SPEED = 16;

	private static volatile ReaderAudioJack current;
	/**
	 * As on a phone, only the recording that started last hears the jack; one that is left running
	 * (a calibration's controller is never closed) records silence.
	 */
	private static final Set<AudioRecord> recordings = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	private static volatile AudioRecord hearing;

	private final ReaderStandIn reader;
	private SquareDecode decode;
	private int decodeRate;
	private final PackageTool unpack = new PackageTool();
	private final PackageTool pack = new PackageTool();
	private final int[] counts = new int[128];
	private short recvBaud = new AudioCommParam().XCP_getRecvBaud();
	private volatile int recordRate = new AudioCommParam().XCP_getRecordSampleFrequency();
	private final ArrayDeque<short[]> toSdk = new ArrayDeque<>();
	private int toSdkPos;

	private ReaderAudioJack(ReaderStandIn reader) {
		this.reader = reader;
	}

	public static ReaderAudioJack plug(ReaderStandIn reader) {
		ReaderAudioJack jack = new ReaderAudioJack(reader);
		current = jack;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
				ReaderAudioJack now = current;
				if (recordings.add(record)) {
					hearing = record;
				}
				if (record != hearing) {
					Arrays.fill(buffer, offset, offset + size, (short) 0);
				} else if (now != null) {
					now.recordRate = record.getSampleRate();
					now.speak(buffer, offset, size);
				}
				pace(size, record.getSampleRate());
				return size;
			}
		});
		jack.headset(1);
		return jack;
	}

	public void unplug() {
		current = null;
		headset(0);
	}

	public synchronized int frames(char type) {
		return counts[type];
	}

	/** Called by ReaderAudioTrackShadow with what the SDK played. */
	static void heard(short[] samples, int sampleRate) {
		ReaderAudioJack jack = current;
		if (jack != null) {
			jack.decode(samples, sampleRate);
		}
	}

	/** Blocks as long as the samples take to play or record. */
	static void pace(int samples, int sampleRate) {
		LockSupport.parkNanos(samples * 1_000_000_000L / sampleRate / SPEED);
	}

	private void headset(int state) {
		Context context = RuntimeEnvironment.getApplication();
		// The platform call; Robolectric's ShadowAudioManager keeps the state isWiredHeadsetOn() reports.
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(state == 1);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", state).putExtra("name", "h2w").putExtra("microphone", 1));
	}

	private synchronized void decode(short[] samples, int sampleRate) {
		if (decode == null || decodeRate != sampleRate) {
			AudioCommParam param = new AudioCommParam();
			param.XCP_setRecordSampleFrequency(sampleRate);
			param.XCP_setRecvBaud(param.XCP_getSendBaud());
			decode = new SquareDecode();
			decode.InitDecoder(new CSetting(param, null));
			decodeRate = sampleRate;
		}
		decode.DecodeDataStream(samples);
		byte[] frame;
		while ((frame = decode.GetDecodeResult()) != null) {
			if (unpack.AddPack(frame) == 0 && unpack.IsUnPack()) {
				byte type = unpack.GetPackByIndex(unpack.GetPackCount() - 1).getFrameType();
				answer(type, unpack.UnPackData());
			}
		}
	}

	private void answer(byte type, byte[] data) {
		counts[type & 0x7F]++;
		switch (type) {
		case 'P':
			recvBaud = (short) (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
			pack.SetPackSize(((data[6] & 0xFF) << 8) | (data[7] & 0xFF));
			send(type, data);
			break;
		case 'D':
			byte[] answer = reader.answer(data);
			if (answer != null) {
				send(type, answer);
			}
			break;
		case 'C':
		case 'S':
			send(type, null);
			break;
		default:
			break;
		}
	}

	private void send(byte type, byte[] data) {
		Encode encode = new Encode(recordRate, recvBaud);
		int count = pack.PackData(type, data);
		if (data == null) {
			pack.SetPackNum((short) (pack.GetPackNum() + 1));
		}
		for (int i = 0; i < count; i++) {
			byte[] frame = pack.GetPackByIndex(i).getFrameBytes();
			int lead = recordRate / 20;
			short[] wave = new short[lead + encode.LengthOfEncodeData(frame)];
			encode.EncodeData(wave, encode.EncodeMuteStream(wave, 0, lead), frame, frame.length);
			synchronized (toSdk) {
				toSdk.add(wave);
			}
		}
	}

	/** Fills the SDK's record buffer with the answers waiting, then silence. */
	private void speak(short[] buffer, int offset, int size) {
		synchronized (toSdk) {
			int i = 0;
			while (i < size) {
				short[] wave = toSdk.peek();
				if (wave == null) {
					buffer[offset + i++] = 0;
					continue;
				}
				int n = Math.min(size - i, wave.length - toSdkPos);
				System.arraycopy(wave, toSdkPos, buffer, offset + i, n);
				i += n;
				toSdkPos += n;
				if (toSdkPos == wave.length) {
					toSdk.poll();
					toSdkPos = 0;
				}
			}
		}
	}
}
