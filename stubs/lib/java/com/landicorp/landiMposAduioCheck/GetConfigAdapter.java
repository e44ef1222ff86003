package com.landicorp.landiMposAduioCheck;

import android.content.Context;

import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommAdapter;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;

/**
 * Stand-in for GetConfigAdapter of the closed audio-check library (com.landicorp.landiMposAduioCheck),
 * which cannot be had. It calibrates the audio-jack link with the SDK's own AudioCommAdapter and
 * reports through the library's callbacks: a(progress), a(code, message) on failure, b(result) on success.
 */
public abstract class GetConfigAdapter implements CommAdapter.ICommAdapterListener<AudioCommParam> {
	private AudioCommAdapter mAdapter;

	public GetConfigAdapter(Context context) {
		mAdapter = new AudioCommAdapter(new CCommControllerEx(), context);
		mAdapter.registerAdapterListener(this);
	}

	/**
	 * @param isSlave the reader's mode; AudioCommAdapter tries the same parameters in both.
	 */
	public void startAdapter(boolean isSlave) {
		if (!mAdapter.startAdapt()) {
			a(-1, "Adapter is already running.");
		}
	}

	public void stopAdapter() {
		mAdapter.stopAdapt();
	}

	/** Progress, in percent. */
	public abstract void a(String progress);

	/** Failure: AudioCommAdapter's result code and a message. */
	public abstract void a(int code, String message);

	/** Success: the parameters found. */
	public abstract void b(String result);

	@Override
	public void onProgress(double progress) {
		a(String.valueOf((int) (progress * 100)));
	}

	@Override
	public void onInformation(String information, AudioCommParam param) {
	}

	@Override
	public void onComplete(int result, AudioCommParam param) {
		if (result == 0) {
			b(param.toString());
		} else {
			a(result, "Audio adapter failed.");
		}
	}
}
