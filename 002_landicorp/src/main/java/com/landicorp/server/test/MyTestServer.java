/*
 * A started service that logs and toasts each lifecycle callback and, on every start command,
 * launches a background thread that logs an increasing counter about once a second. All these
 * threads poll one shared volatile flag, which onDestroy sets to end them. onBind returns null, so
 * the service can only be started, not bound. Each start also sends a broadcast with the action
 * "debug" and returns START_STICKY.
 */
package com.landicorp.server.test;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.landicorp.logcat.Logger;

public class MyTestServer extends Service {

    public MyTestServer() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(LOG_TAG, "onBind");
        // Returning null gives a binding client no interface to call.
        return null;

    }

    private static final String LOG_TAG = "landi_tag_andcomlib_MyTestServer";

    @Override
    public void onCreate() {


        Logger.d(LOG_TAG, "onCreate");
        Toast.makeText(this, "onCreate", Toast.LENGTH_SHORT).show();

    }


    /**
     * Volatile, so a true written by onDestroy on the main thread is seen by every worker loop
     * without locking.
     */
    volatile boolean stopRequested = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(LOG_TAG, "onStartCommand");
        Toast.makeText(this, "onStartCommand", Toast.LENGTH_SHORT).show();

        // Every start command launches another thread. All of them share stopRequested, and each
        // start command clears it before launching its thread.
        stopRequested = false;
        new Thread() {
            public void run() {
                super.run();
                int count=0;
                while (!stopRequested) {

                    try {
                        // An interrupt is only logged and the loop goes on, so only stopRequested
                        // ends a worker.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Logger.log(LOG_TAG,"########"+(++count)+"#########");
                }
            }
        }.start();

        Intent sendIntent = new Intent("debug");
        sendBroadcast(sendIntent);
        // START_STICKY asks the system to recreate the service if its process is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG, "onDestroy");
        // Workers test the flag only after their sleep, so one in the middle of a sleep logs one
        // more count before it exits.
        stopRequested = true;
        Toast.makeText(this, "onDestroy", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.d(LOG_TAG, "onStart");
        Toast.makeText(this, "onStart", Toast.LENGTH_SHORT).show();

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(LOG_TAG, "onUnbind");
        return super.onUnbind(intent);
    }
}
