/*
 * Keeps the latest reading of the device's default proximity sensor. startListening registers this
 * object once at game rate. onSensorChanged stores the distance that getProximityValue returns.
 * stopListening unregisters and clears the manager so the cycle can be repeated. Registration,
 * unregistration and accuracy changes are logged.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import com.landicorp.logcat.Logger;

public class ProximitySensor implements SensorEventListener {
    private static final String TAG = "landi_tag_andcomlib_Proximity";

    /**
     * Distance in centimetres as reported by values[0]; many sensors only report a near value and
     * a far value. Reads 0 before the first event.
     */
    float proximityValue;
    float proximityRange;

    Context context;
    private SensorManager sensorManager = null;
    Sensor proximitySensor = null;

    public ProximitySensor(Context context){
        this.context = context;
    }

    public void startListening(){
        // Registers only when not already listening; repeated calls are no-ops.
        if(this.sensorManager == null){
            Logger.debug(TAG, "registerProximity...");
            this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            this.sensorManager.registerListener(this, this.proximitySensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopListening(){
        // Does nothing when not listening, so calling stop twice is harmless.
        if(this.sensorManager != null) {
            Logger.debug(TAG, "unregisterProximity...");
            this.sensorManager.unregisterListener(this);
            this.sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if(sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            this.proximityValue = sensorEvent.values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Only logs the new accuracy level; readings are kept regardless of accuracy.
        Logger.debug(TAG, "onAccuracyChanged... acc:"+i);
    }

    public float getProximityValue(){
        return this.proximityValue;
    }
}
