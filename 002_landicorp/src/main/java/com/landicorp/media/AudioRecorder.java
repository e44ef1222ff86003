package com.landicorp.media;

import android.media.MediaRecorder;

import com.landicorp.logcat.Logger;

import java.io.IOException;

public class AudioRecorder {
	private final String TAG="landi_tag_andcomlib_recorder";

	MediaRecorder recorder =null;

	public void startRecording(String fileName){
		Logger.debug(TAG, "startRecorder...");
		prepareRecorder(fileName);
		recorder.start();
	}

	private void prepareRecorder(String fileName){
		if (recorder == null) {
			recorder = new MediaRecorder();
		}
		// MediaRecorder requires this order: source, then output format, then encoder and output
		// file.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		recorder.setOutputFile(fileName);
		try {
			recorder.prepare();
		} catch (IOException e) {
			// A prepare failure is printed, the recorder is released and the caller gets an
			// exception instead of a start() on an unprepared recorder.
			e.printStackTrace();
			recorder.release();
			recorder = null;
			throw new IllegalStateException(e);
		}
	}

	public void stopRecording(){
		if(recorder!=null){
			Logger.debug(TAG, "stopRecorder...");
			try {
				recorder.stop();
			} finally {
				recorder.release();
				// A released recorder cannot be reused, so it is cleared and the next start builds a
				// new one.
				recorder=null;
			}
		}
	}
}
