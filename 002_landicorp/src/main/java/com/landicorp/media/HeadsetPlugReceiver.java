/*
 * Records, from each ACTION_HEADSET_PLUG broadcast, whether a headset with a microphone is plugged
 * in, in one boolean read by isPlugged().
 */
package com.landicorp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landicorp.logcat.Logger;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG="landi_tag_andcomlib_HeadsetPlugReceiver";
    /**
     * False until the first broadcast arrives.
     */
    private boolean plugged=false;
    @Override
    public void onReceive(Context context, Intent intent) {
            int hasMicrophone = intent.getIntExtra("microphone", -1);//获取有无麦克风的状态
            int state=intent.getIntExtra("state", -1);
            Logger.info(TAG, "STATE:"+state+" microphone:"+hasMicrophone);
            // Only state 1 with microphone 1 sets true: headphones without a microphone (state 1,
            // microphone 0) or missing extras (-1) give false.
            if (state == 1 && hasMicrophone==1) {
                Logger.info(TAG, "Plug!");
                setPlugged(true);
            } else if( state == 0 && hasMicrophone==1 ){
                Logger.info(TAG, "UnPlug!");
                setPlugged(false);
            }else{
                Logger.info(TAG, "Not Mic!");
                setPlugged(false);
            }
    }
    private void setPlugged(boolean plugged){
        this.plugged=plugged;
    }
    public boolean isPlugged() {
        return plugged;
    }
}
