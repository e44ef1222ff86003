package com.landicorp.stubs;

import android.media.AudioTrack;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in part (Robolectric side of the reader's headset jack, ReaderAudioJack): 16-bit samples the
 * SDK writes to an AudioTrack reach the plugged-in reader, and the write takes as long as they play.
 */
@Implements(AudioTrack.class)
public class ReaderAudioTrackShadow extends ShadowAudioTrack {

	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
			boolean isBlocking) {
		ReaderAudioJack.heard(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts),
				track.getSampleRate());
		ReaderAudioJack.pace(sizeInShorts, track.getSampleRate());
		return sizeInShorts;
	}
}
