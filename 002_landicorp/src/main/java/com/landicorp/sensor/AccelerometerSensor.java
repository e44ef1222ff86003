/*
 * Tracks the latest three-axis reading from the device's default accelerometer. startListening
 * fetches the sensor service and registers this object at game rate. The framework then calls
 * onSensorChanged, which overwrites the stored axes that the getters return. stopListening
 * unregisters and clears the manager, so a later startListening registers again.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import com.landicorp.logcat.Logger;

public class AccelerometerSensor implements SensorEventListener {
    private static final String TAG = "landi_tag_andcomlib_Accelerometer";
    /**
     * Non-null exactly while registered, so it also guards against registering twice when
     * startListening is called repeatedly.
     */
    private SensorManager sensorManager = null;

    Context context;
    Sensor sensor = null;
    /**
     * Last received axis values, in m/s² as Android reports them; all read 0 until the first event
     * arrives.
     */
    float accelX;
    float accelY;
    float accelZ;

    public AccelerometerSensor(Context context){
        this.context = context;
    }

    public void startListening(){
        if(this.sensorManager == null){
            this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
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
        // The type check keeps an event from another sensor type from overwriting the stored axes.
        if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            this.accelX = sensorEvent.values[0];
            this.accelY = sensorEvent.values[1];
            this.accelZ = sensorEvent.values[2];
            Logger.debug(TAG, "X:"+this.accelX+" ; Y:"+this.accelY+" ; Z:"+this.accelZ);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public float getAccelX(){
        // Returns the cached value only, so a call before startListening or between events just
        // repeats the last reading.
        return this.accelX;
    }

    public float getAccelY(){
        return this.accelY;
    }

    public float getAccelZ(){
        return this.accelZ;
    }
}
