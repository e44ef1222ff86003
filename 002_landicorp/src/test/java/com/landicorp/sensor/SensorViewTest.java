/*
 * Drives SensorView with accelerometer and magnetic-field events sent through Robolectric's sensor
 * manager shadow. Both sensors are added before the sensor screen is opened from menu position 9,
 * and that screen's first content child is the view. Once the view is registered as a listener,
 * each event fills its readout fields and moves the ball. The ball is checked against its start
 * position and then against the view's edge, and finally the view must unregister when its surface
 * is destroyed.
 */
package com.landicorp.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;

import com.landicorp.andcomlib.SensorActivity;
import com.landicorp.test.MenuScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorViewTest {

	@Test
	public void sensorEventsMoveTheBallAndFillTheReadouts() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// ShadowSensor.newInstance makes a Sensor of the given type, and adding it to the shadow
		// lets the sensor manager return it as the default for that type.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowSensors.addSensor(accelerometer);
		shadowSensors.addSensor(magnetic);

		Activity screen = MenuScreens.open(9, SensorActivity.class);
		SensorView view = (SensorView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// what the view does once its surface exists (Robolectric's surface has no canvas to draw on)
		view.registerAllSensors();
		float startX = view.ballX;
		float startY = view.ballY;
		// The shadow calls the listeners directly, so the fields can be asserted right after each
		// send.
		shadowSensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {3f, -1f, 9.8f}).build());
		shadowSensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(magnetic, new float[] {20f, 5f, -40f}).build());
		assertEquals(3f, view.accelX, 0f);
		// Worked numbers: ballX moves by minus twice the x reading (3 gives -6), and ballY by
		// twice the y reading (-1 gives -2).
		assertEquals(startX - 6, view.ballX, 0f);
		assertEquals(startY - 2, view.ballY, 0f);
		// The magnetic z of -40 is stored unchanged in magneticZ.
		assertEquals(-40f, view.magneticZ, 0f);

		// a hard push keeps the ball inside the view
		shadowSensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {-1000f, 0f, 0f}).build());
		// An x of -1000 would move ballX by +2000, past the right edge, so it is held at viewWidth
		// minus ballRadius.
		assertEquals(view.viewWidth - view.ballRadius, view.ballX, 0f);

		view.surfaceDestroyed(view.getHolder());
		// Destroying the surface must remove the view as a listener, with no sensor left calling
		// it.
		assertFalse(shadowSensors.hasListener(view));
	}
}
