/*
 * Registers a HeadsetPlugReceiver for ACTION_HEADSET_PLUG on the given context and reads the
 * receiver's last recorded state; register() must come before isHeadsetPlugged() for the value to
 * reflect any broadcast.
 */
package com.landicorp.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.logcat.Logger;

/**插拔耳机广播侦听
 * 1.广播action:Intent.ACTION_HEADSET_PLUG
 * 2.intent.getIntExtra("state", -1)==1-Plug
 * 3.intent.getIntExtra("state", -1)==0-UnPlug
 * 4.intent.getIntExtra("microphone", -1)==1-Mic
 */
public class HeadsetPlugMonitor {
	private static final String TAG="landi_tag_andcomlib_HeadsetPlug";

	Context context;

	IntentFilter filter;//广播过滤器
	HeadsetPlugReceiver receiver;//广播

	public HeadsetPlugMonitor(Context context){
		this.context=context;
		this.filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);//侦听耳机插入事件
		receiver=new HeadsetPlugReceiver();
	}

	public void register(){
		Logger.debug(TAG, "registerHeadsetPlug");
		// That broadcast is sticky, so registering delivers the current headset state at once.
		context.registerReceiver(this.receiver, this.filter);
	}

	public void unregister(){
		Logger.debug(TAG, "unRegisterHeadsetPlug");
		// Calling this without a prior register() makes Android throw IllegalArgumentException.
		context.unregisterReceiver(receiver);
	}

	public boolean isHeadsetPlugged(){
		return receiver.isPlugged();
	}
}
