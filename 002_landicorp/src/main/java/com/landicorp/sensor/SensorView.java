/*
 * Draws a live sensor dashboard on a SurfaceView. It shows a yellow background, a compass dial in
 * the top-right corner, a ball moved by tilt, and text rows of every reading. When the surface is
 * created, it draws one frame, registers this view for the accelerometer, orientation, magnetic,
 * light and proximity sensors, and starts a render thread. onSensorChanged, called on the sensor
 * thread, updates the shared fields. The render loop draws them about every 50 ms. Destroying the
 * surface stops the loop and unregisters the sensors.
 */
package com.landicorp.sensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SensorView extends SurfaceView
        implements SensorEventListener, SurfaceHolder.Callback, Runnable {
 
	
	final int originX = 0;
	final int originY = 0;
	
	int viewWidth = 0;
	int viewHeight = 0;
	
	/**
	 * Derived in the constructor from the size passed in, not from the measured view size.
	 */
	int ballRadius = 0;
	int dialRadius = 0;
	
	Paint bluePaint = null;
	Paint redPaint = null;
	Paint greenPaint = null;
	Paint grayPaint = null;
	Paint yellowPaint = null;
	
	SurfaceHolder holder = null;
	/**
	 * Shared between surfaceCreated and the render thread; the thread sets and uses it only inside
	 * the holder lock.
	 */
	Canvas canvas = null;
	   
    public static final int FRAME_DELAY = 50;         
    /**
     * Volatile so that stopRendering on another thread is seen by the render loop at its next
     * check.
     */
    volatile boolean running = false;
    private volatile Thread renderThread = null;
         
    // ---------------------------------------------------  
    // components for handling sensors  
    // ---------------------------------------------------  
    SensorManager sensorManager = null;
    Sensor accelerometer = null;
    Sensor orientationSensor = null;
    Sensor magneticSensor = null;
    Sensor lightSensor = null;
    Sensor proximitySensor = null;

	float ballX = 0;
	float ballY = 0;
    float accelX = 0, accelY = 0, accelZ = 0;
    float orientationX = 0, orientationY = 0, orientationZ = 0;
    float magneticX = 0, magneticY = 0, magneticZ = 0;
    float lightValue = 0, proximityValue = 0;
         
    public SensorView(Context context, int width, int height) {
		super(context);
		
		viewWidth = width;
		viewHeight = height;
		
		// Example: a 720x1280 view gives ballRadius 24 and dialRadius 240, using the shorter side,
		// and starts the ball at (360, 640). Integer division truncates before the value is stored
		// as a float.
		ballRadius = viewWidth / 30;	
		if (viewWidth > viewHeight) {
			dialRadius = viewHeight / 3;
		} else  {
			dialRadius = viewWidth / 3;
		}		
		ballX = viewWidth / 2;
		ballY = viewHeight / 2;
		
        setFocusable(true);  
        setFocusableInTouchMode(true);  
        
        // a surface holder to manage canvas  
        holder = getHolder();  
        holder.addCallback(this);    
        
       	bluePaint = new Paint();
    	bluePaint.setColor(Color.BLUE);
    	
    	yellowPaint = new Paint();
    	yellowPaint.setColor(Color.YELLOW);
    	
    	grayPaint = new Paint();
    	grayPaint.setColor(Color.GRAY);
    	
    	greenPaint = new Paint();
    	greenPaint.setColor(Color.GREEN);
    	
    	redPaint = new Paint();
    	redPaint.setColor(Color.RED);
             
        // get a reference to the system sensor service  
        sensorManager = (SensorManager) context  
            .getSystemService(Context.SENSOR_SERVICE);  
	}
    
    // show picture  
	private void drawFrame() {  		
		canvas.drawRect(originX, originY, viewWidth, viewHeight, yellowPaint);
		// The dial is centred at (viewWidth - dialRadius, dialRadius), so it touches the top and
		// right edges.
		canvas.drawCircle(viewWidth - dialRadius, dialRadius, dialRadius, grayPaint);
		canvas.save();
		// Rotating by the negative azimuth turns the green needle (centre to top, length
		// dialRadius) against the device heading.
		canvas.rotate(-orientationX, viewWidth - dialRadius, dialRadius);
		canvas.drawLine(viewWidth - dialRadius, dialRadius, viewWidth - dialRadius, originY, greenPaint);
		// Rotations compose, so the red needle's total turn is -orientationX - magneticX + 180
		// degrees. For example, azimuth 30 and magneticX 20 give 130.
		canvas.rotate(-magneticX + 180F, viewWidth - dialRadius, dialRadius);
		canvas.drawLine(viewWidth - dialRadius, dialRadius, viewWidth - dialRadius, originY, redPaint);
		// Restores the unrotated canvas so that the ball and the text are drawn upright.
		canvas.restore();
		canvas.drawCircle(ballX, ballY, ballRadius, bluePaint);

		// Text rows are 20 px apart, starting at y = 20, with one row per reading.
		canvas.drawText("AccelerometerX:" + accelX, originX, originY + 20, bluePaint);
		canvas.drawText("AccelerometerY:" + accelY, originX, originY + 40, bluePaint);
		canvas.drawText("AccelerometerZ:" + accelZ, originX, originY + 60, bluePaint);
		canvas.drawText("OrientationX:" + orientationX, originX, originY + 80, greenPaint);
		canvas.drawText("OrientationY:" + orientationY, originX, originY + 100, greenPaint);
		canvas.drawText("OrientationZ:" + orientationZ, originX, originY + 120, greenPaint);
		canvas.drawText("MagneticX:" + magneticX, originX, originY + 140, redPaint);
		canvas.drawText("MagneticY:" + magneticY, originX, originY + 160, redPaint);
		canvas.drawText("MagneticZ:" + magneticZ, originX, originY + 180, redPaint);
		canvas.drawText("Proximity:" + proximityValue, originX, originY + 200, bluePaint);
		canvas.drawText("Light::" + lightValue, originX, originY + 220, greenPaint);
	}
    
	// sensor Accuracy Changed    
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Dispatches on sensor type because one listener is registered for all five sensors. This runs
	 * on the sensor callback thread while the render thread reads the same fields.
	 */
	public void onSensorChanged(SensorEvent event) {
		
		// Accelerometer
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// get sensor hardware received data  
			accelX = event.values[0];
			accelY = event.values[1];
			accelZ = event.values[2];	
			// Tilt moves the ball by twice the acceleration per event. For example, accelX 3.0
			// moves it 6 px left and accelY 2.0 moves it 4 px down.
			ballX -= accelX* 2; 
			ballY += accelY * 2; 
	         	
			// The clamp keeps the whole ball on screen. With radius 24 on a 720-wide view, x stays
			// within [24, 696].
			if (ballX < ballRadius) { 
				ballX = ballRadius; 
			} else if (ballX > viewWidth - ballRadius) { 
				ballX = viewWidth - ballRadius; 
			}
			if (ballY < ballRadius) { 
				ballY = ballRadius; 
			} else if (ballY > viewHeight - ballRadius) { 
				ballY = viewHeight - ballRadius; 
			}  
		}

		// Orientation
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			orientationX = event.values[0];
			orientationY = event.values[1];
			orientationZ = event.values[2];
		}
		
		// Magnetic  
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticX = event.values[0];
			magneticY = event.values[1];
			magneticZ = event.values[2];
		}
		
		// Proximity
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			proximityValue = event.values[0];
		}

		// Light
		if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			lightValue = event.values[0];
		}
	}

    // the thread processing the image animation   
    public void run() {  
    	// The thread identity check lets a replaced render thread exit even if running is true
    	// again.
    	while (running && Thread.currentThread() == renderThread) {
            // save current time for loop timing   
            long started = System.currentTimeMillis();
    		// Locks on the holder so that drawing does not overlap other code that synchronizes on
    		// it.
    		synchronized (holder) {  		
    			// draw graphic to the canvas   
                canvas = holder.lockCanvas(); 
                // lockCanvas can return null when the surface is not ready; that frame is then
                // skipped.
                if (canvas != null) {   
                    drawFrame();   
                    // unlock the canvas AFTER sending graphics to the   
                    // surface   
                    holder.unlockCanvasAndPost(canvas);    
                }   
    		}
    		
            // calculate how long did the cycle take   
            int deltaTime = (int) (System.currentTimeMillis() - started);   
   
            // wait until the frame delay has passed since the cycle started  
            while (deltaTime <= FRAME_DELAY) {   
            	// Spins with yield until more than FRAME_DELAY ms have passed since the frame
            	// began, which caps drawing at about 20 frames per second.
            	deltaTime = (int) (System.currentTimeMillis() - started);
                // do nothing for a while   
                Thread.yield();   
            }
    	}
	}
  
    // ---------------------------------------------------  
	// SurfaceHolder.Callback interface  
	// ---------------------------------------------------  
    public void surfaceCreated(SurfaceHolder holder) {   
        // initial graphics and canvas setup   
        canvas = this.holder.lockCanvas();   
        // Draws one frame immediately, so the surface shows content before the render thread's
        // first pass.
        drawFrame();   
        this.holder.unlockCanvasAndPost(canvas);   
        // register sensor   
        registerAllSensors();
        // Sensors are registered before the thread starts, so the loop runs on fresh values once
        // they arrive.
        startRendering();
    }   
   
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {   
    }   
   
    public void surfaceDestroyed(SurfaceHolder holder) {   
    	// Stops the loop first, so no more frames are drawn on a surface that is going away.
    	stopRendering();  	
        // unregister sensor   
        unregisterSensors();    
    }   
      
    public void startRendering() {   
        // Guards against starting a second loop while one is already active.
        if (!running) {
            // start the animation thread   
            running = true;   
            // The running guard prevents a second render thread while one is running; an older
            // thread still looping exits at its next check.
            renderThread = new Thread(this);
            renderThread.start();
        }
    }   
   
    public void stopRendering() {   
        // The thread sees this at its next loop check and exits after finishing the current frame.
        running = false;   
        
        // Also detaches this view from every sensor, so readings stop updating once rendering
        // stops.
        if(sensorManager != null) 
        	sensorManager.unregisterListener(this);
    }
  
   
    // ---------------------------------------------------  
	// sensor stuff  
	// ---------------------------------------------------  
    private void registerAccelerometer() {   
        // All registrations use game rate and this view as the single listener; onSensorChanged
        // separates the events by type.
        accelerometer = sensorManager.getDefaultSensor(
        		Sensor.TYPE_ACCELEROMETER);
   
        // register for sensor updates   
        sensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_GAME);   		
    }
 
    private void registerOrientation() {   		
        orientationSensor = sensorManager.getDefaultSensor(
        		Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(this, orientationSensor,
        		SensorManager.SENSOR_DELAY_GAME);
    }
    
    private void registerMagnetic() {    	
        magneticSensor = sensorManager.getDefaultSensor(
        		Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(this,  magneticSensor, 
        		SensorManager.SENSOR_DELAY_GAME);     	
    }

    private void registerLight() {
        lightSensor = sensorManager.getDefaultSensor(
        		Sensor.TYPE_LIGHT);
        sensorManager.registerListener(this, lightSensor, 
        		SensorManager.SENSOR_DELAY_GAME);
    }
    
    private void registerProximity() {
    	proximitySensor = sensorManager.getDefaultSensor(
        		Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, 
        		SensorManager.SENSOR_DELAY_GAME);
    } 

    /**
     * Registers the five sensor types in turn; a device without one of them gets a null default
     * sensor for that type.
     */
    public void registerAllSensors() {    
        registerAccelerometer();
        registerOrientation();
        registerMagnetic();
        registerMagnetic();
        registerLight();
        registerProximity();
    }
    
    public void unregisterSensors() {   
        // Removing this listener without naming a sensor detaches it from every sensor it was
        // registered for.
        sensorManager.unregisterListener(this); 
    }

}
