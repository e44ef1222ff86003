/*
 * Receives media-button broadcasts and logs the name of the key pressed. The instance from
 * getInstance keeps a Context and its AudioManager, and uses them to register this class's
 * component as the media-button event receiver. The public no-argument constructor leaves both
 * null, so registerListener and unregisterListener need the getInstance instance. onReceive reads
 * the KeyEvent from the intent and writes one log line naming the recognised key.
 */
package com.landicorp.robert.comm.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
	private static String DEBUG_TAG = "MediaButtonReceiver";
	private AudioManager mAudioManager = null;
	private Context mContext = null;
	private ComponentName mMediaButtonCN = null;
	/**
	 * Lazily created singleton; only the Context from the first getInstance call is kept, and
	 * later contexts are ignored.
	 */
	private static MediaButtonReceiver mediaButtonReceiver;
	private OnMediaButtonPressListener listener;

	public static interface OnMediaButtonPressListener {
		public void onMediaButtonPressed(KeyEvent event);
	}

	public static final MediaButtonReceiver getInstance(Context context) {
		if (mediaButtonReceiver == null) {
			mediaButtonReceiver = new MediaButtonReceiver(context);
		}
		return mediaButtonReceiver;
	}

	public MediaButtonReceiver() {
	}

	private MediaButtonReceiver(Context context) {
		this.mContext = context;
		mAudioManager = (AudioManager) this.mContext
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void registerListener(OnMediaButtonPressListener listener) {
		// Names this class in the caller's package, so the audio service sends media-button events
		// to a MediaButtonReceiver of this package.
		mMediaButtonCN = new ComponentName(mContext.getPackageName(), this
				.getClass().getName());
		if (mMediaButtonCN == null)
			return;
		mAudioManager.registerMediaButtonEventReceiver(mMediaButtonCN);
		this.listener = listener;
	}

	/**
	 * Passes the component stored by registerListener, so it expects registerListener to have run
	 * first.
	 */
	public void unregisterListener() {
		mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonCN);
		mMediaButtonCN = null;
		this.listener = null;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		// The intent must carry EXTRA_KEY_EVENT, because the log line dereferences kevent before
		// the action is checked.
		KeyEvent kevent = (KeyEvent) intent
				.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		Log.i(DEBUG_TAG, "Action ---->" + action + "  KeyEvent----->"
				+ kevent.toString());

		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			int keyCode = kevent.getKeyCode();
			int keyAction = kevent.getAction();
			long eventTime = kevent.getEventTime();
			
			StringBuilder sb = new StringBuilder();
			// The key codes are distinct, so at most one branch appends; a key not listed here
			// leaves the builder empty and an empty line is logged.
			if (KeyEvent.KEYCODE_MEDIA_NEXT == keyCode) {

				sb.append("KEYCODE_MEDIA_NEXT");
			}
			if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {

				sb.append("KEYCODE_MEDIA_PLAY_PAUSE");
			}
			if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {

				sb.append("KEYCODE_HEADSETHOOK");
			}
			if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) {

				sb.append("KEYCODE_MEDIA_PREVIOUS");
			}
			if (KeyEvent.KEYCODE_MEDIA_STOP == keyCode) {

				sb.append("KEYCODE_MEDIA_STOP");
			}

			Log.i(DEBUG_TAG, sb.toString());
		}

	}
}
