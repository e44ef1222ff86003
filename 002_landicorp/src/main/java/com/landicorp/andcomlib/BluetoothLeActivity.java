/*
 * Runs a Bluetooth LE test screen: tapping a row of the list calls the BluetoothLeBase method
 * matching the row's position, and results go to logcat or the output box. Calls that connect,
 * disconnect or enable and wait run on new threads, while scanning, notification and write calls
 * run on the click thread. logMessage writes to logcat and posts the text to LogHandler, which
 * runs on the main looper and appends it, clearing the box every 100 messages. The state receiver
 * is registered in onCreate and unregistered in onDestroy after disconnecting.
 */
package com.landicorp.andcomlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.bluetooth.BluetoothLeBase;
import com.landicorp.file.FileUtil;
import com.landicorp.logcat.Logger;
import com.landicorp.logcat.TestLogger;
import com.landicorp.testframe.AndComLibBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLeActivity extends AndComLibBaseActivity {
    private static final String TAG = "landi_tag_andcomlib_BluetoothLeActivity";
    /**
     * Set as message.what by logMessage.
     */
    private static final int MESSAGE_LOG = 1;
    ListView listView;
    /**
     * log上位机信息窗口。
     */
    EditText outputView;
    /**
     * Counts messages handled since the last clear. LogHandler resets it every 100 messages.
     */
    int logCount = 0;
    Handler handler;
    BluetoothLeBase bluetoothLe;
    BluetoothGatt gatt = null;
    List<BluetoothGattService> services;
    /**
     * Default device address passed to connect.
     */
    String deviceAddress = "8C:DE:52:3C:6D:8B";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_le_activity_layout);
        initViews();
        setListeners();
        // myLooper here returns the main thread's looper, so LogHandler appends to outputView on
        // the UI thread.
        Looper looper = Looper.myLooper();
        handler = new LogHandler(looper);
        // onValueChanged is left empty, so notification data is ignored on this screen.
        bluetoothLe = new BluetoothLeBase(this) {
            @Override
            public void onValueChanged(byte[] data) {

            }

        };
        // Paired with unregisterStateReceiver in onDestroy.
        bluetoothLe.registerStateReceiver();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.blue_le_list);
        // The order of getMenuItems fixes the switch indices below. For example, "write" is index
        // 10 and the second "connect" is index 11.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, getMenuItems()));
        outputView = (EditText) findViewById(R.id.operation_output);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the tapped row's position in getMenuItems. A position with no matching case
                // does nothing.
                switch (i) {
                    case 0:
                        // 打开蓝牙适配器
                        new Thread() {
                            public void run() {
                                super.run();
                                logMessage("打开蓝牙："
                                        + bluetoothLe.enableAndWait(true, true), false);
                            }
                        }.start();
                        break;
                    case 1:
                        // 关闭蓝牙
                        new Thread() {
                            public void run() {
                                super.run();
                                logMessage("关闭蓝牙："
                                        + bluetoothLe.enableAndWait(false, true), false);
                            }
                        }.start();
                        break;
                    case 2: {
                        // 扫描
                        boolean result = bluetoothLe.startScan();
                        logMessage("扫描：" + result, false);
                    }
                    break;
                    case 3: {
                        // 取消扫描
                        bluetoothLe.stopScan();
                        logMessage("取消扫描", false);
                    }
                    break;
                    case 4: {
                        logMessage("connectGatt", false);
                    }
                    break;

                    case 6: {
                        logMessage("disConnect", false);
                    }
                    break;
                    case 7: {
                        logMessage("closeGatt", false);
                    }
                    break;
                    case 9: {
                        // 开启通知
                        Logger.log(TAG, "enable:" + bluetoothLe.enableNotification());
                    }
                    break;
                    case 10: {
                        // 写入数据
                        Logger.log(TAG, "write:" + bluetoothLe.write(FileUtil.fillBytes(20, (byte) 0x01), true));
                    }
                    break;
                    case 11: {
                        // 连接设备
                        new Thread() {
                            public void run() {
                                super.run();
                                // connect can block, so it runs on this worker thread. Only
                                // success or failure is reported.
                                if (bluetoothLe.connect(deviceAddress, true, true)) {
                                    logMessage("连接成功", false);
                                } else {
                                    logMessage("连接失败", false);
                                }

                            }
                        }.start();
                    }
                    break;
                    case 12: {
                        // 断开设备连接
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                bluetoothLe.disconnect(true);
                                logMessage("disConnectDevice:", false);
                            }
                        }.start();
                    }
                }
            }
        });
    }

    private List<String> getMenuItems() {
        List<String> list = new ArrayList<String>();
        list.add("蓝牙打开");
        list.add("蓝牙关闭");
        list.add("蓝牙扫描");
        list.add("取消扫描");
        list.add("connectGatt");
        list.add("connect");
        list.add("disconnect");
        list.add("closeGatt");
        list.add("disCoverService");
        list.add("getServices");
        list.add("write");
        list.add("connect");
        list.add("disconnect");

        return list;
    }

    /**
     * 将日志追加到输出窗口，每100条清空一次
     */
    class LogHandler extends Handler{
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // With the count starting at 0, messages 1 to 99 accumulate. Message 100 clears the
            // box, is shown alone and resets the count, so the box never holds more than 100
            // lines.
            logCount++;
            if (logCount % 100 == 0) {
                logCount = 0;
                outputView.setText("");
            }
            super.handleMessage(msg);
            // The key must match the one logMessage writes. The isWriteFile flag in the same
            // Bundle is not read here.
            String log = msg.getData().getString(TAG);
            log = log + "\r\n";
            outputView.append(log);
            // 重画界面
            outputView.invalidate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects before unregistering the state receiver.
        bluetoothLe.disconnect(true);
        bluetoothLe.unregisterStateReceiver();

    }

    /**
     *
     * @param msg 输出的信息
     * @param isPrint 是否同时写入测试日志
     */
    public void logMessage(String msg, boolean isPrint) {
        // Only when isPrint is true is the text also sent to TestLogger; every call in this class
        // passes false.
        if (isPrint) {
            TestLogger.log(TAG, msg);
        }
        Logger.log(TAG, msg);
        Message message = new Message();
        message.what = MESSAGE_LOG;
        Bundle bundle = new Bundle();
        bundle.putString(TAG, msg);
        bundle.putBoolean("isWriteFile", isPrint);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
