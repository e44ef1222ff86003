/*
 * Drives the audio-jack communication manager against a simulated reader. It covers open, data
 * exchange, cancel and close, headset plug events, and calibration, including stopping a
 * calibration and restarting one from its completion callback. Every exchange callback becomes a
 * string on one blocking queue, and next() waits up to ten seconds for each, so tests assert the
 * order of events. setUp creates a reader and fetches the manager. tearDown closes the manager and
 * resets its static instance, so each test gets a new one.
 */
package com.landicorp.robert.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.stubs.ReaderAudioJack;
import com.landicorp.stubs.ReaderStandIn;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J34: the audio-jack channel and its calibration, with the reader stand-in on the headset jack. */
@RunWith(RobolectricTestRunner.class)
public class AudioJackManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Events are kept as text such as "sent" or "error <code>", so tests compare them with
	 * assertEquals.
	 */
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
	private ReaderStandIn reader;
	private CommunicationManagerBase manager;

	private final CommunicationCallBack callback = new CommunicationCallBack() {
		@Override
		public void onReceive(byte[] data) {
			events.add("receive " + new String(data));
		}

		@Override
		public void onSendOK() {
			events.add("sent");
		}

		@Override
		public void onProgress(byte[] data) {
			events.add("progress");
		}

		@Override
		public void onError(int code, String message) {
			events.add("error " + code);
		}

		@Override
		public void onTimeout() {
			events.add("timeout");
		}
	};

	@Before
	public void setUp() {
		// The reader is created but not plugged in: tests call ReaderAudioJack.plug themselves,
		// and the refusal test relies on the jack staying empty.
		reader = ReaderStandIn.put("00:11:22:33:44:AA", "M15");
		manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, context);
	}

	@After
	public void tearDown() throws Exception {
		manager.closeResource();
		// The manager is a process-wide singleton holding the test's application context.
		Field instance = AudioJackManager.class.getDeclaredField("mManagerInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Returns null when nothing arrives within ten seconds, which then fails the assertEquals that
	 * follows.
	 */
	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void exchangesCancelsAndCloses() throws Exception {
		reader.handler(request -> ("answer to " + new String(request)).getBytes());
		ReaderAudioJack jack = ReaderAudioJack.plug(reader);

		assertEquals(AudioJackManager.ERROR_AUDIOJACK_SUCCESS, manager.openDevice(null, callback));
		assertTrue(manager.isConnected());
		for (String request : new String[] {"first", "second"}) {
			List<Byte> bytes = new ArrayList<>();
			for (byte b : request.getBytes()) {
				bytes.add(b);
			}
			// exchangeData returns 0 at once. The send confirmation and then the reader's reply
			// arrive afterwards as callbacks, in that order.
			assertEquals(0, manager.exchangeData(bytes, 5000));
			assertEquals("sent", next());
			assertEquals("receive answer to " + request, next());
		}
		assertEquals(2, reader.requests().size());

		// Cancelling with no exchange pending still returns 0, and the cancel is reported through
		// onError with the cancel-success code.
		assertEquals(0, manager.cancelExchange());
		assertEquals("error " + AudioJackManager.ERROR_AUDIOJACK_CANCEL_SUCCESS, next());

		manager.closeDevice();
		// Closing sends exactly one 'S' frame to the reader.
		assertEquals(1, jack.frames('S'));
		assertFalse(manager.isConnected());
	}

	@Test
	public void headsetPlugAndUnplugAreReported() throws Exception {
		LinkedBlockingQueue<Boolean> plugs = new LinkedBlockingQueue<>();
		HeadsetPlugReceiver receiver = HeadsetPlugReceiver.getInstance();
		receiver.setListener(plugs::add);
		context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		ReaderAudioJack jack = ReaderAudioJack.plug(reader);
		// The plug broadcast is delivered through the main looper, which has to be idled before
		// the listener sees it.
		ShadowLooper.idleMainLooper();
		assertEquals(Boolean.TRUE, plugs.poll());
		assertEquals(AudioJackManager.ERROR_AUDIOJACK_SUCCESS, manager.openDevice(null, callback));

		jack.unplug();
		ShadowLooper.idleMainLooper();
		assertEquals(Boolean.FALSE, plugs.poll());
		// Unplugging an open device also reaches the exchange callback as a no-device error and
		// drops the connection.
		assertEquals("error " + AudioJackManager.ERROR_AUDIOJACK_NODEVICEDETECT, next());
		assertFalse(manager.isConnected());
	}

	@Test
	public void calibrationReportsProgressAndCompletesWithParameters() throws Exception {
		ReaderAudioJack.plug(reader);
		LinkedBlockingQueue<CommParameter> result = new LinkedBlockingQueue<>();
		List<Double> progress = new ArrayList<>();
		assertTrue(manager.calibrateCommParameter(null, new CalibrateParamCallback() {
			@Override
			public void onProgress(double value) {
				progress.add(value);
			}

			@Override
			public void onInformation(String information) {
			}

			@Override
			public void onComplete(int code, CommParameter parameter) {
				if (code == 0) {
					result.add(parameter);
				}
			}
		}));
		// Calibration runs in the background and its result comes through onComplete; only runs
		// with code 0 are collected.
		CommParameter parameter = result.poll(60, TimeUnit.SECONDS);
		assertNotNull(parameter);
		assertEquals(512, parameter.getAudioCommParam().XCP_getFrameLength());
		assertEquals(44100, (int) parameter.getAudioCommParam().XCP_getPlaySampleFrequency());
		assertTrue(progress.size() > 2);
		// The last progress value must be exactly 1.0, and at least three values must have been
		// reported.
		assertEquals(1.0, progress.get(progress.size() - 1), 0.0);
	}

	@Test
	public void stopCalibrateEndsTheCalibration() throws Exception {
		ReaderAudioJack jack = ReaderAudioJack.plug(reader);
		LinkedBlockingQueue<Integer> done = new LinkedBlockingQueue<>();
		CalibrateParamCallback calibration = new CalibrateParamCallback() {
			@Override
			public void onProgress(double value) {
				events.add("calibrating");
			}

			@Override
			public void onInformation(String information) {
			}

			@Override
			public void onComplete(int code, CommParameter parameter) {
				done.add(code);
			}
		};
		assertTrue(manager.calibrateCommParameter(null, calibration));
		assertEquals("calibrating", next());
		manager.stopCalibrate();
		assertEquals(Integer.valueOf(-2), done.poll(10, TimeUnit.SECONDS)); // the stopped run still completes
		// Over a further second after the stop, the count of 'D' frames reaching the jack must not
		// change, so no calibration signal is still being played.
		Thread.sleep(500);
		int heard = jack.frames('D');
		Thread.sleep(1000);
		assertEquals(heard, jack.frames('D'));
		assertFalse(done.contains(0));
		// A new calibration must be accepted after the stopped one; it is stopped again so it does
		// not run past the test.
		assertTrue(manager.calibrateCommParameter(null, calibration));
		manager.stopCalibrate();
	}

	@Test
	public void calibrationRestartedOnCompletionRunsToTheEnd() throws Exception {
		ReaderAudioJack.plug(reader);
		Field adapterField = AudioJackManager.class.getDeclaredField("mAudioCommAdapter");
		adapterField.setAccessible(true);
		Object adapter = adapterField.get(manager);
		// The adapter's worker thread is read by reflection so that the callback can wait for it
		// to end.
		Field threadField = AudioCommAdapter.class.getDeclaredField("mCommAdaptThread");
		threadField.setAccessible(true);
		LinkedBlockingQueue<Integer> done = new LinkedBlockingQueue<>();
		assertTrue(manager.calibrateCommParameter(null, new CalibrateParamCallback() {
			int runs;

			@Override
			public void onProgress(double value) {
			}

			@Override
			public void onInformation(String information) {
			}

			@Override
			public void onComplete(int code, CommParameter parameter) {
				done.add(code);
				if (++runs == 1) {
					try {
						// Once the run's thread has ended, its release message waits behind this call.
						((Thread) threadField.get(adapter)).join();
					} catch (Exception e) {
						throw new AssertionError(e);
					}
					// Restarting from inside onComplete must return true, so the queue is expected
					// to hold 0, then 1, then the second run's 0.
					done.add(manager.calibrateCommParameter(null, this) ? 1 : -1);
				}
			}
		}));
		assertEquals(Integer.valueOf(0), done.poll(60, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(1), done.poll(60, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(0), done.poll(60, TimeUnit.SECONDS));
	}

	@Test
	public void refusesWithoutReaderOrOpenDevice() throws Exception {
		// With no reader plugged in, open fails with no-device-detected and the later calls are
		// refused. No callback may fire within half a second.
		assertEquals(AudioJackManager.ERROR_AUDIOJACK_NO_DEVICE_DETECTED, manager.openDevice(null, callback));
		List<Byte> request = new ArrayList<>();
		request.add((byte) 1);
		assertEquals(AudioJackManager.ERROR_AUDIOJACK_DEVICE_NOT_OPEN, manager.exchangeData(request, 5000));
		assertFalse(manager.calibrateCommParameter(null, null));
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}
}
