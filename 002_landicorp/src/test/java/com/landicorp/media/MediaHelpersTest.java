/*
 * Tests the media helpers under Robolectric. AudioPlayer, VideoSurfaceView and VideoPlayer play
 * files registered with ShadowMediaPlayer, and AudioRecorder is checked through the state its
 * ShadowMediaRecorder records. HeadsetPlugMonitor receives headset-plug broadcasts, and the main
 * looper is idled after each broadcast so the monitor has seen it before it is read.
 */
package com.landicorp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaHelpersTest {

	@Test
	public void playsPausesAndStopsAudioAndVideo() {
		// Each path a player opens is registered with ShadowMediaPlayer first. MediaInfo(60000, 0)
		// gives a 60 s duration and no preparation delay. missing.mp3 is left unregistered, so
		// playFile on it returns false below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/mnt/sdcard/a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/mnt/sdcard/v.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioPlayer audio = new AudioPlayer();
		// a file the player cannot open is reported, not thrown
		assertFalse(audio.playFile("/mnt/sdcard/missing.mp3", false));
		assertTrue(audio.playFile("/mnt/sdcard/a.mp3", true));
		assertTrue(audio.isPlaying());
		audio.pause();
		assertFalse(audio.isPlaying());
		audio.resume();
		assertTrue(audio.isPlaying());
		// release ends playback as well, so isPlaying reports false afterwards with no separate
		// stop.
		audio.release();
		assertFalse(audio.isPlaying());

		// The video classes need an Activity context, which setup() builds and moves through its
		// lifecycle.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VideoSurfaceView surface = new VideoSurfaceView(activity);
		assertTrue(surface.play("/mnt/sdcard/v.mp4", false));
		assertTrue(surface.isPlaying());
		surface.stop();
		assertFalse(surface.isPlaying());

		VideoPlayer video = new VideoPlayer(activity);
		video.play("/mnt/sdcard/v.mp4");
		// VideoPlayer shows the video in its dialog field, read here directly. After stop() that
		// field is null.
		assertTrue(video.dialog.isShowing());
		video.stop();
		assertNull(video.dialog);
	}

	@Test
	public void recordsFromTheMicrophone() {
		AudioRecorder recorder = new AudioRecorder();
		recorder.startRecording("/mnt/sdcard/AudioRecorder/record_all.raw");
		// The shadow of the recorder field exposes the state, audio source and output path that
		// startRecording applied.
		ShadowMediaRecorder shadow = shadowOf(recorder.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(android.media.MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals("/mnt/sdcard/AudioRecorder/record_all.raw", shadow.getOutputPath());
		recorder.stopRecording();
		// stopRecording both releases the MediaRecorder and clears the recorder field.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		assertNull(recorder.recorder);
	}

	@Test
	public void headsetCountsOnlyWithAMicrophone() {
		Context context = RuntimeEnvironment.getApplication();
		HeadsetPlugMonitor monitor = new HeadsetPlugMonitor(context);
		// register comes before any broadcast. sendBroadcast only queues delivery, so the looper
		// is idled before each check.
		monitor.register();
		// plug(state, microphone): state 1 with microphone 1 counts as plugged, and state 1 with
		// microphone 0 does not.
		context.sendBroadcast(plug(1, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(monitor.isHeadsetPlugged());
		context.sendBroadcast(plug(1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(monitor.isHeadsetPlugged());
		// Two broadcasts are queued before one idle. The later unplug, state 0, decides the
		// result, so the monitor goes by the last event it receives.
		context.sendBroadcast(plug(1, 1));
		context.sendBroadcast(plug(0, 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(monitor.isHeadsetPlugged());
		monitor.unregister();
	}

	/**
	 * Builds an ACTION_HEADSET_PLUG intent carrying the integer extras state and microphone.
	 */
	private static Intent plug(int state, int microphone) {
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone);
	}
}
