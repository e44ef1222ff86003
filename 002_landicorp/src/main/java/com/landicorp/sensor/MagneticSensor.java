/*
 * Tracks the latest three-axis reading from the device's default magnetic-field sensor.
 * startListening registers this object once at game rate. onSensorChanged overwrites the stored
 * axes, which the getters return. stopListening unregisters and clears the manager, so listening
 * can be restarted.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import com.landicorp.logcat.Logger;

public class MagneticSensor implements SensorEventListener {
    private static final String TAG = "landi_tag_andcomlib_Magnetic";
    /**
     * Non-null only while registered; both startListening and stopListening test it to avoid
     * double registration or double removal.
     */
    private SensorManager sensorManager = null;

    Context context;
    Sensor sensor = null;
    /**
     * Field strength per axis in microtesla, as Android reports it; 0 until the first event.
     */
    float magneticX;
    float magneticY;
    float magneticZ;

    public MagneticSensor(Context context){
        this.context = context;
    }

    public void startListening(){
        if(this.sensorManager == null){
            this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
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
        // Filters by type so that only magnetic-field events update the stored axes.
        if(sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            this.magneticX = sensorEvent.values[0];
            this.magneticY = sensorEvent.values[1];
            this.magneticZ = sensorEvent.values[2];
            Logger.debug(TAG, "X:"+this.magneticX+" ; Y:"+this.magneticY+" ; Z:"+this.magneticZ);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public float getMagneticX(){
        // Returns the cached value, not a fresh sensor read.
        return this.magneticX;
    }

    public float getMagneticY(){
        return this.magneticY;
    }

    public float getMagneticZ(){
        return this.magneticZ;
    }
}
