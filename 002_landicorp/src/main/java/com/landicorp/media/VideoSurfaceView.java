/*
 * Plays a video file with a MediaPlayer drawing onto this SurfaceView's holder. play() creates the
 * player if needed and restarts it on the new file; stop() releases it and sets it to null, so the
 * next play() creates a fresh one. The surface callbacks are empty, so playback is not tied to the
 * surface lifecycle.
 */
package com.landicorp.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landicorp.logcat.Logger;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG="landi_tag_andcomlib_Video";

	Context context;
	private MediaPlayer player;
	private SurfaceHolder holder;

	public VideoSurfaceView(Context context) {
		super(context);
		this.context=context;
		holder = getHolder();
		// Push buffers were required for MediaPlayer output on old Android versions; newer
		// versions ignore setType.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
		holder.addCallback(this);
	}

	public boolean play(String fileName, boolean isLoop) {
		if (player == null) {
			player = new MediaPlayer();
		}
		boolean result = startPlayback(fileName, isLoop);
		return result;
	}
	
	public void stop() {
		if(player!=null){
			if (player.isPlaying()) {
				Logger.debug(TAG, "##########stop Video############");
				player.stop();
			}else{
				Logger.debug(TAG, "##########video is no playing############");
			}
			Logger.debug(TAG, "##########release video############");
			player.release();
			player = null;
		}else{
			Logger.debug(TAG, "#############no mediaPlayer#########################");
		}
	}

	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
	
	public boolean isPlaying(){
		boolean result=false;
		if(player!=null){
			result= player.isPlaying();
		}
		return result;
	}

	private boolean startPlayback(String fileName, boolean isLoop) {
		boolean result = false;
		// reset() returns a reused player to idle, which setDataSource requires.
		player.reset();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setDisplay(holder);
		try {
			player.setDataSource(fileName);
			player.prepare();
			player.start();
			// Looping is set after start(); a failure at any step returns false and leaves the
			// player for the next play() to reset.
			player.setLooping(isLoop);
			Logger.debug(TAG, "##########startVideo success#########");
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "##########startVideo error#########");
			result = false;
		}
		return result;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
