/*
 * Shows a full-screen SensorView sized from SystemInfo's screen width and height. A refresh thread
 * can poll four sensor wrappers once a second. It passes the readings as one string under the TAG
 * key to a Handler, which writes the string into logView.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.landicorp.sensor.AccelerometerSensor;
import com.landicorp.sensor.MagneticSensor;
import com.landicorp.sensor.OrientationSensor;
import com.landicorp.sensor.ProximitySensor;
import com.landicorp.sensor.SensorView;
import com.landicorp.system.SystemInfo;

public class SensorActivity extends Activity {
    private static final String TAG = "landi_tag_andcomlib_SensorActivity";
    boolean running;
    AccelerometerSensor accelerometer;
    MagneticSensor magnetometer;
    ProximitySensor proximitySensor;
    OrientationSensor orientationSensor;
    TextView logView;
    SensorView sensorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width and height are read with this activity as context before the view becomes the
        // content view.
        sensorView = new SensorView(this, SystemInfo.getScreenWidth(this), SystemInfo.getScreenHeight(this));
        setContentView(sensorView);
    }


    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle data = msg.getData();
            String outString = data.getString(TAG);

            // setText replaces the previous reading, so logView holds only the newest one.
            outString += "\r\n";
            logView.setText(outString);
            logView.invalidate();
        }
    };

    class SensorRefreshThread extends Thread {
        @Override
        public void run() {
            // running is checked once per pass, so the loop ends about one sleep after the flag
            // turns false. An interrupt is only printed, and the loop carries on.
            while (running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                Bundle data = new Bundle();
                String s = "";
                // Only the X component of acceleration, magnetic field and orientation is
                // reported, plus the proximity value. Each line except the last ends with ";\r\n".
                s += "Accelerometer" + accelerometer.getAccelX() + ";\r\n";
                s += " magnetic：" + magnetometer.getMagneticX() + ";\r\n";
                s += " proximity " + proximitySensor.getProximityValue() + ";\r\n";
                s += " orientation " + orientationSensor.getOrientationX();
                data.putString(TAG, s);
                message.setData(data);
                handler.sendMessage(message);
            }
        }
    }
}
