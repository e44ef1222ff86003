/*
 * Turns headset plug broadcasts into one boolean "detected" state and tells a single listener only
 * when that state changes. A lazily created instance is returned by getInstance. onReceive reads
 * the "state" and "microphone" extras and passes the result to setDetected, which compares it with
 * the stored value and notifies.
 */
package com.landicorp.robert.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	private final static String DEBUG_TAG = "HeadsetPlugReceiver";
	private static  HeadsetPlugReceiver headsetPlugReceiver;
	private OnHeadsetDetechedChangeListener listener;
	/**
	 * Public, so assigning it directly changes the state without notifying the listener.
	 */
	public boolean detected = false;
	
	public static final HeadsetPlugReceiver getInstance(){
		if(headsetPlugReceiver == null){
			headsetPlugReceiver = new HeadsetPlugReceiver();
		}
		return headsetPlugReceiver;
	}
	private HeadsetPlugReceiver(){
		
	}
	
	public interface OnHeadsetDetechedChangeListener {
		/**
		 * 当音频口的音频插头插入或拔出时由本函数回调通知用户
		 * 
		 * @param isDetecded
		 *            true为插入，false为拔出
		 */
		public void onHeadsetDetechedChanged(boolean isDetecded);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing extra reads as -1, which falls to the last branch and means not detected.
		int microphone = intent.getIntExtra("microphone", -1);
		int state = intent.getIntExtra("state", -1);
		Log.d(DEBUG_TAG, "STATE:" + state + " microphone:" + microphone);
		// Detection needs both state 1 and microphone 1; a plugged headset with microphone 0
		// counts as not detected.
		if (state == 1 && microphone == 1) {
			Log.d(DEBUG_TAG, "Plug!");
			this.setDetected(true);
		} else if (state == 0 && microphone == 1) {
			Log.d(DEBUG_TAG, "UnPlug!");
			this.setDetected(false);
		} else {
			Log.d(DEBUG_TAG, "Not Mic!");
			this.setDetected(false);
		}

	}
	
	public void setListener(OnHeadsetDetechedChangeListener headsetDetechedChangeListener){
		// Resets the state to false without a callback, so if a headset is already in, the next
		// plug broadcast still fires onHeadsetDetechedChanged(true).
		detected=false;
		this.listener = headsetDetechedChangeListener;
		Log.i(DEBUG_TAG, "set headsetDetechedChangeListener");
	}
	
	
	public void setDetected(boolean detected) {
		Log.i(DEBUG_TAG, "HeadsetPlugReceiver status change,"+"detected:"+detected+"  ,this.detected:"+this.detected);
		// Repeated values are ignored, so two plug broadcasts in a row notify only once.
		if(this.detected!=detected){
			this.detected = detected;
			if(listener != null){
				Log.i(DEBUG_TAG, "HeadsetPlugReceiver onHeadsetDetectedChangeListener");
				listener.onHeadsetDetechedChanged(detected);
			}
		}
	}
	public boolean isDetected() {
		return detected;
	}
}
