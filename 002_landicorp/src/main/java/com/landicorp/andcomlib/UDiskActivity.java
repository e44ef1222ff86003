/*
 * Watches USB OTG storage and U-disk storage through two managers, whose receivers are registered
 * in onCreate and unregistered in onDestroy. The check button reads each manager's mount state and
 * mount path, and appends four lines to the log through a Handler.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.usb.UdiskManager;
import com.landicorp.usb.UsbOtgManager;

public class UDiskActivity extends Activity {
    private static final String TAG = "landi_tag_andcomlib_UDiskActivity";
    Button checkButton;
    EditText logView;
    UdiskManager udiskManager;
    UsbOtgManager otgManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.uDiskLayout);
        otgManager = new UsbOtgManager(this);
        udiskManager = new UdiskManager(this);
        // Registration happens before any click, so the managers can track mount events. Each
        // registration is paired with an unregisterReceiver call in onDestroy.
        otgManager.registerReceiver();
        udiskManager.registerReceiver();
        findViews();
    }

    private void findViews() {
        checkButton = (Button) findViewById(ResourceIds.IdRes.uDiskCheckButton);
        logView = (EditText) findViewById(ResourceIds.IdRes.uDiskLogView);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time, and the four lines appear in the order of these
                // calls.
                appendLog("is OTG mount: " + otgManager.isMounted());
                appendLog("is Udisk mount: " + udiskManager.isMounted());
                appendLog("this OTG path : " + otgManager.getMountedPath());
                appendLog("this UDisk path : " + udiskManager.getMountedPath());
            }
        });
    }

    /**
     * Posts the text under TAG, the key handleMessage reads. Nothing goes to Logcat here, so the
     * text only reaches the screen through the handler.
     */
    public void appendLog(String msg) {
        Message message = new Message();
        Bundle data = new Bundle();
        data.putString(TAG, msg);
        message.setData(data);
        handler.sendMessage(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are released here, after super.onDestroy, matching the two registrations
        // in onCreate.
        otgManager.unregisterReceiver();
        udiskManager.unregisterReceiver();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            Bundle data = msg.getData();
            String outString = data.getString(TAG);

            // Each entry becomes its own line, and append keeps the earlier entries.
            outString += "\r\n";
            logView.append(outString);
            logView.invalidate();
        }
    };

}
