/*
 * Drives a messaging test screen with two buttons. One sends a text message directly from the
 * click handler through MmsSender. The other starts a worker thread that sends a multimedia
 * message with a fixed image file URL and logs the result. Text reaches logView only through the
 * Handler, which runs on the thread that created the activity. MessageRefreshThread posts to that
 * Handler once a second.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.apn.MmsSender;

public class MmsTestActivity extends Activity {
    private static final String TAG = "landi_tag_gpsTestActivity";
    MmsSender mmsSender;
    Button sendSmsButton;
    Button sendMmsButton;
    TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.mmsTestLayout);
        // MmsSender is built with the activity as its context before the listeners are attached,
        // so both click handlers can use it.
        mmsSender = new MmsSender(this);
        findViews();
        setClickListeners();
    }

    private void findViews() {
        logView = (TextView) findViewById(ResourceIds.IdRes.mmsLogView);
        sendSmsButton = (Button) findViewById(ResourceIds.IdRes.mmsSendSmsButton);
        sendMmsButton = (Button) findViewById(ResourceIds.IdRes.mmsSendMmsButton);
    }

    private void setClickListeners() {
        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "sendSMS");
                // Runs on the UI thread, with a fixed recipient and body.
                mmsSender.sendSms("10086", "hello");
            }
        });

        sendMmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendMms is called on its own thread rather than inside onClick, so the send
                // stays off the UI thread. Its return value is only written to Logcat.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        String url = "file://mnt/sdcard//readCharacteristicNotification.jpg";
                        Log.i(TAG, "sendMMS:" + mmsSender.sendMms("13900000000", url, "彩信测试"));
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread constructing the activity, which
     * is the main thread, so handleMessage may touch logView.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle data = msg.getData();
            String outString = data.getString(TAG);

            // If the Bundle has no TAG entry, outString is null and the concatenation yields
            // "null\r\n". setText replaces the text rather than appending, so only the newest
            // message is shown.
            outString += "\r\n";
            logView.setText(outString);
            logView.invalidate();
        }
    };

    class MessageRefreshThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                Bundle data = new Bundle();
                // Each tick posts an empty string, which the handler shows as a single blank line.
                String s = "";
                data.putString(TAG, s);
                message.setData(data);
                handler.sendMessage(message);
            }
        }
    }

}
