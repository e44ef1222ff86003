/*
 * Extends the base audio communication controller so that headset plug and unplug broadcasts, and
 * the loss of audio focus, suspend or resume the play and decode threads. init starts a dedicated
 * HandlerThread and registers the receiver on its looper, so broadcasts are handled there and not
 * on the main thread. release unregisters the receiver, quits that looper and gives up audio focus
 * before the base release runs. Send requests audio focus before every transfer, and a granted
 * request also resumes the threads. The receiver and the focus listener lock the controller
 * instance, which is the same monitor the synchronized Send holds, so a suspend or resume cannot
 * run while a Send is inside.
 */
package com.landicorp.robert.comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.landicorp.robert.comm.setting.AudioCommParam;

/**
 * 目标：适用于sdk level >= 8的audiocomm控制器。
 * 主要增加了：插拔设备的判断，以及音频焦点的管理，以免第三方获取音频焦点后导致的通信失败。
 */
public class CCommControllerEx extends CCommController {
	/**
	 * 用于监听安卓设备的插拔动作的rx以及其启动线程和handler。
	 */
	private HeadsetPlugReceiver mHeadsetReceiver = null;
	private Handler mHeadsetHandler = null;
	/**
	 * Its looper carries every broadcast delivered to mHeadsetReceiver. It is created in init and
	 * quit in release.
	 */
	private HandlerThread mHeadsetThread = null;
	
	/**
	 * 获取当前设备的os版本号
	 */
	protected int mPlatformSdkVer = Build.VERSION.SDK_INT;

	/**
	 * 当前持有的AudioFocus监听器，未持有时为null
	 */
	private Object mAudioFocus = null;
	
    /**
     * Every log line from this class goes to this file through Logger. Its leading 'I' makes
     * Logger send it to logcat at info level.
     */
    private static final String LOG_FILENAME = "I-CCommControllerEx.txt";

	//================================================================
	/**
	 * A BroadcastReceiver to detect the DEVICE plug/unplug status.
	 */
	protected class HeadsetPlugReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// Headset intents that lack any of these three extras are ignored entirely.
				if(intent.hasExtra("state") && intent.hasExtra("name") && intent.hasExtra("microphone")){
					synchronized(CCommControllerEx.this){
						// A state of 1 counts as plugged; any other value takes the unplug branch.
						if (intent.getIntExtra("state", 0) == 1) {
							if(mHaveOpened){
								if(mListenHandler != null)
									mListenHandler.obtainMessage(7).sendToTarget();
								ResumeCommunication();// resume communication after headset is plugged.
							}
				        	Logger.shareInstance().writeLog(LOG_FILENAME,"device plugged.");
						}else{
							// On unplug the listener is notified and the threads are suspended
							// only while the controller is open.
							if(mHaveOpened){
								if(mListenHandler != null){
									mHandoutNotifyQueue.increase(new HandoutNotify(3, -1, -1, null));
									mListenHandler.obtainMessage(6, -10, 0, "No device detected.").sendToTarget();
									mListenHandler.obtainMessage(8).sendToTarget();
								}
								// Queued outgoing data is dropped before suspending, so it is not
								// played when the device is plugged in again.
								flushForSend();// all pending data to send is no use now. 
								SuspendCommunication();				
							}
				        	Logger.shareInstance().writeLog(LOG_FILENAME,"device unplugged.");
						}
					}	
				}
			}else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
				// The receiver is registered at the highest priority, so it runs first and stops
				// media-button broadcasts from reaching lower-priority receivers.
				abortBroadcast();
				Logger.shareInstance().writeLog(LOG_FILENAME,"media button.abortBroadcase.");
			}
		}
	}
	
	//================================================================
	private boolean requestAudioFocus(){
		// audio focus is only available from API level 8.
		if(mPlatformSdkVer < 8)
			return true;
		// Each call replaces the previous listener, so at most one listener is registered with
		// AudioManager.
		if(mAudioFocus != null)
			mAudioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)mAudioFocus);
		
		mAudioFocus = new AudioManager.OnAudioFocusChangeListener(){
			@Override
			public void onAudioFocusChange(int focusChange) {
				// Only loss events are handled; a regain does nothing here, and the threads
				// restart at the next Send's request.
				switch(focusChange){
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					synchronized(CCommControllerEx.this){
						Logger.shareInstance().writeLog(LOG_FILENAME,"AudioFocus Loss.");
						if(mHaveOpened){
							if(mListenHandler != null){
								mListenHandler.obtainMessage(6, -9, 0, "Can't keep holding the AudioFocus.").sendToTarget();
							}
							flushForSend();// all pending data to send is no use now.
							SuspendCommunication();
							
							// Here `this` is the listener itself. mAudioFocus still refers to it
							// afterwards, so the next request abandons it again before creating a
							// new one.
							if(mAudioManager != null)
								mAudioManager.abandonAudioFocus(this);
						}
					}
					
					break;
				}
			}
		};
		
		int ret = mAudioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener)mAudioFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// A return of 1 is AudioManager.AUDIOFOCUS_REQUEST_GRANTED; any other result makes Send
		// return -9.
		boolean success = (1 == ret) ? true : false;
		if(success){
			// This restarts threads that an unplug or a focus loss may have suspended.
			ResumeCommunication();
		}
		return success;
	}
	
	private void abandonAudioFocus(){
		if(mPlatformSdkVer < 8)
			return ;
		// Clearing the field lets a later requestAudioFocus start without abandoning a stale
		// listener.
		if(mAudioFocus != null){
			mAudioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)mAudioFocus);		 
			mAudioFocus = null;
		}
	}
	
	//================================================================
	/**
	 * 监听系统的拔插事件，以及ACTION_MEDIA_BUTTON
	 * 
	 * @param context
	 * @param handler 处理广播的handler
	 * @return 注册成功的receiver，失败时返回null
	 */
	private HeadsetPlugReceiver registerHeadsetPlugReceiver(Context context, Handler handler){
		HeadsetPlugReceiver headsetReceiver = null;

		try {
			headsetReceiver = new CCommControllerEx.HeadsetPlugReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
			intentFilter.setPriority(Integer.MAX_VALUE);
			// Passing the handler makes onReceive run on the headset thread.
			context.registerReceiver(headsetReceiver, intentFilter, null, handler);
		} catch (Exception e) {
			// A null return makes release skip the receiver and thread teardown.
			headsetReceiver = null;
			e.printStackTrace();
		}
		return headsetReceiver;
	}

	private void unresisterHeadsetPlugReceiver(Context context, HeadsetPlugReceiver headsetReceiver){
		try {
			context.unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mute first, then suspend, then reset, so that no partial waveform keeps playing.
	 */
	private void SuspendCommunication(){	
		if(mPlayThread != null){
			mPlayThread.SetSoftMute();
			mPlayThread.SuspendPlay();
			mPlayThread.Reset();
		}
		if(mDecodeThread != null){
			mDecodeThread.SuspendDecode();
			mDecodeThread.Reset();
		}
	}
	
	/**
	 * Reset runs before power and play resume, so that no output left over from the suspend is
	 * replayed.
	 */
	private void ResumeCommunication(){
		if(mPlayThread != null){
			mPlayThread.Reset();
			mPlayThread.SetSoftPower();
			mPlayThread.ResumePlay();
		}
		if(mDecodeThread != null){
			mDecodeThread.ResumeDecode();
		}
	}

	//================================================================
	@Override
	protected int init(AudioCommParam param, Context context,
			ICommControllerListener listener) {
		int ret;
		ret =  super.init(param, context, listener);
		// The headset thread and receiver are set up only when the base init returns 0.
		if(ret == 0){
			// threads
			mHeadsetThread = new HandlerThread("Robert.CCommControllerEx.HeadsetThread");
			mHeadsetThread.start();			
			mHeadsetHandler = new Handler(mHeadsetThread.getLooper());

			mHeadsetReceiver = registerHeadsetPlugReceiver(context, mHeadsetHandler);
		}
		return ret;
	}

	@Override
	protected void release() {
		// The headset thread is stopped only when a receiver was registered.
		if(mHeadsetReceiver != null){
			unresisterHeadsetPlugReceiver(mContext, mHeadsetReceiver);
			// threads
			if(mHeadsetThread != null){
				mHeadsetThread.getLooper().quit();
				try {
					// This waits at most 10 seconds for the looper thread to exit.
					mHeadsetThread.join(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mHeadsetHandler = null;
			mHeadsetThread = null;
			
			mHeadsetReceiver = null;
		}
		// Focus is released whether or not a receiver existed.
		abandonAudioFocus();
		
		super.release();
	}

	@Override
	public synchronized int Send(byte command, byte[] TxData){
		// -7 is returned when the controller is not open, and -9 when focus is refused.
		if(!mHaveOpened)
			return -7;
		
		if(!requestAudioFocus())
			return -9;
		
		return super.Send(command, TxData);
	}
}
