/*
 * Plays audio files through one MediaPlayer. release() stops, frees and nulls it, playFile() then
 * creates a new one, and the other methods do nothing until then.
 */
package com.landicorp.media;

import android.media.MediaPlayer;

import com.landicorp.logcat.Logger;

public class AudioPlayer {
	private static final String TAG="landi_tag_andcomlib_AudioMedia";

	MediaPlayer player = new MediaPlayer();

	public boolean isPlaying(){
		boolean result=false;
		if(player!=null){
			result= player.isPlaying();
		}
		return result;
	}

	public boolean playFile(String fileName,boolean isLoop){
		Logger.debug(TAG, "playFile:"+fileName+" ; isLoop:"+isLoop);
		if(player==null){
			player = new MediaPlayer();
		}
		
		boolean result = true;
		try {
			// reset() lets a new file replace one already playing; any failure in these steps is
			// printed and returns false.
			player.reset();
			player.setDataSource(fileName);
			player.prepare();
			player.setLooping(isLoop);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public void release(){
		if(player!=null){
			player.stop();
			player.release();
			player=null;
		}
	}

	public void pause(){
		if(player!=null && player.isPlaying()){
			player.pause();
		}
	}

	public void resume(){
		if(player!=null && player.isPlaying()==false){
			player.start();
		}
	}
}
