/*
 * Reads and writes the system screen-brightness settings and separately tracks the ambient light
 * level. The settings methods go through the context's content resolver to the system settings
 * store, while setWindowBrightness changes only the current activity window. The light reading
 * follows the same register-once lifecycle as the other sensor wrappers: startListening registers
 * with the light sensor, onSensorChanged stores the value, and stopListening unregisters and
 * clears the manager.
 */
package com.landicorp.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import com.landicorp.logcat.Logger;

public class BrightnessSensor implements SensorEventListener {
    private final String TAG = "landi_tag_andcomlib_Brightness";
    Context context;
    private float lightValue = 0;
    SensorManager sensorManager;
    Sensor lightSensor;

    public BrightnessSensor(Context context){
        this.context = context;
    }

    // whether the system brightness mode is automatic.
    public boolean isAutoBrightness() {
        // Stays false when the mode setting cannot be found, so a missing setting reads as manual
        // mode.
        boolean automicBrightness = false;
        try {
            automicBrightness = Settings.System.getInt(this.context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "isAutoBrightness:" + automicBrightness);
        return automicBrightness;
    }


    // get system brightness.
    public int getScreenBrightness() {
        // Returned unchanged when the setting is missing, so -1 tells a failed read apart from a
        // real level.
        int nowBrightnessValue = -1;
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(
                    this.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "getScreenBrightness:" + nowBrightnessValue);
        return nowBrightnessValue;
    }

    // set window brightness.
    public void setWindowBrightness(int brightness) {
        // Precondition: the context given to the constructor must be an Activity, or this cast
        // throws ClassCastException.
        Window mWindow = ((Activity) this.context).getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // Scales a 0..255 level into the window's 0..1 range; for example 255 gives 1.0 and 128
        // gives about 0.502. The input is not clamped.
        float f = brightness * (1.0f / 255);
        lp.screenBrightness = f;
        mWindow.setAttributes(lp);
    }

    // set system brightness mode (automatic or manual)
    public void setAutoBrightness(boolean automic) {
        // Reads the current mode first and writes only when it differs, so a request that matches
        // the current mode changes nothing.
        if (isAutoBrightness() != automic) {
            if (automic) {
                Settings.System.putInt(this.context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                Settings.System.putInt(this.context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        }
    }

    public void setScreenBrightness(int brightness) {
        // Stores the raw value without clamping, then notifies observers registered on this
        // setting's URI so they see the change.
        Uri uri = Settings.System
                .getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(this.context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, brightness);
        this.context.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if(sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
            // values[0] is the ambient light level in lux; the field keeps 0 until the first light
            // event.
            this.lightValue = sensorEvent.values[0];
            Logger.debug(TAG, "lightSensorValue:"+this.lightValue);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public float getLightValue(){
        return this.lightValue;
    }

    public void startListening(){
        // The null check ensures only one registration while listening; stopListening resets it.
        if(this.sensorManager == null){
            this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            this.lightSensor = this.sensorManager
                    .getDefaultSensor(Sensor.TYPE_LIGHT);
            this.sensorManager.registerListener(this,
                    this.lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopListening(){
        if(this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
            // Clearing the manager lets a later startListening fetch the service and register
            // again.
            this.sensorManager = null;
        }
    }
}
