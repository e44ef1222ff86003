/*
 * Keeps the latest angles from the default orientation sensor. startListening registers once at
 * game rate. Each onSensorChanged callback replaces all three stored angles, and the getters read
 * them back. stopListening unregisters and resets the manager so a later start registers afresh.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import com.landicorp.logcat.Logger;

public class OrientationSensor implements SensorEventListener {
    private static final String TAG = "landi_tag_andcomlib_Orientation";
    /**
     * Serves as the "currently registered" flag: non-null from startListening until stopListening.
     */
    private SensorManager sensorManager = null;

    Context context;
    Sensor sensor = null;
    /**
     * In Android's orientation sensor these hold azimuth, pitch and roll in degrees; they stay 0
     * until the first event.
     */
    float orientationX;
    float orientationY;
    float orientationZ;

    public OrientationSensor(Context context){
        this.context = context;
    }

    public void startListening(){
        if(this.sensorManager == null){
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopListening(){
        if(this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
            this.sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only orientation events update the angles; any other sensor type is ignored.
        if(sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            this.orientationX = sensorEvent.values[0];
            this.orientationY = sensorEvent.values[1];
            this.orientationZ = sensorEvent.values[2];
            Logger.debug(TAG, "X:"+this.orientationX+" ; Y:"+this.orientationY+" ; Z:"+this.orientationZ);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public float getOrientationX(){
        // Returns the cached angle only, so before any event it is 0.
        return this.orientationX;
    }

    public float getOrientationY(){
        return this.orientationY;
    }

    public float getOrientationZ(){
        return this.orientationZ;
    }
}
