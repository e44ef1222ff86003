/*
 * Wraps the system vibrator to start a vibration that repeats until it is cancelled.
 */
package com.landicorp.sensor;

import android.app.Service;
import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {
    Context context;
    Vibrator vibrator;

    /**
     * The pattern gives 0 ms off, then 1000 ms on. Repeat index 0 loops it continuously until
     * cancelVibration is called.
     */
    long[] vibratePattern = { 0, 1000 };

    public VibratorHelper(Context context){
        this.context = context;
        this.vibrator = (Vibrator) this.context.getSystemService(Service.VIBRATOR_SERVICE);
    }

    public void vibrate(){
        this.vibrator.vibrate(this.vibratePattern, 0);
    }

    public void cancelVibration(){
        this.vibrator.cancel();
    }
}
