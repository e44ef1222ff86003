/*
 * Drives a manual Bluetooth test screen in which each button hands its work to
 * BluetoothController, BluetoothTestServer or the BtSignalTest activity, and reports results in
 * the output box. Blocking work runs on new threads: enabling and disabling, pairing and
 * unpairing, the 50-round exchange and starting the server. Those threads never touch views
 * directly; they call appendLog, which wraps the text in a Message for the handler, and the
 * handler appends it on the main thread. deviceAddress is shared state: the status, pair, unpair
 * and communication handlers reload it from the address box before use. The server field is filled
 * by the server button only while it is null, and closing Bluetooth or destroying the screen stops
 * it.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.bluetooth.BluetoothController;
import com.landicorp.bluetooth.test.BtSignalTest;
import com.landicorp.bluetooth.test.BluetoothTestServer;
import com.landicorp.file.BluetoothHelper;
import com.landicorp.file.FileUtil;
import com.landicorp.logcat.Logger;

import java.util.Arrays;
import java.util.Map;

public class BluetoothActivity extends Activity {
    private static final String TAG = "landi_tag_AndComLib_bluetoothActivity";
    EditText outputView;
    EditText addressEdit;
    Button openButton;
    Button closeButton;
    Button statusButton;
    Button signalTestButton;
    Button pairButton;
    Button unpairButton;
    Button commTestButton;
    Button scanButton;
    Button stopScanButton;
    Button serverButton;
    /**
     * Stays null until the server button builds a server. The close button sets it back to null,
     * which lets the server button create a new one.
     */
    BluetoothTestServer server = null;
    /**
     * 蓝牙帮助类
     */
    BluetoothHelper helper;
    /**
     * 蓝牙管理类
     */
    BluetoothController bluetoothManager;
    /**
     * 保存蓝牙设备的地址
     */
    private String deviceAddress;
    /**
     * socket缓存，用于通信。
     */
    BluetoothSocket socket = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        bluetoothManager = new BluetoothController(this);
        helper = new BluetoothHelper(this);
        // Discovery starts as soon as the screen opens, before any scan button is pressed.
        bluetoothManager.startDiscovery();
        // initViews must run before setListeners, which reads addressEdit and attaches listeners
        // to the buttons; in the reverse order those fields would still be null.
        initViews();
        setListeners();
    }

    private void initViews() {
        outputView = (EditText) findViewById(R.id.bt_output);
        addressEdit = (EditText) findViewById(R.id.bt_address_edit);
        openButton = (Button) findViewById(R.id.bt_open_btn);
        closeButton = (Button) findViewById(R.id.bt_close_btn);
        statusButton = (Button) findViewById(R.id.bt_status_btn);
        signalTestButton = (Button) findViewById(R.id.bt_signal_test_btn);
        pairButton = (Button) findViewById(R.id.bt_pair_btn);
        commTestButton = (Button) findViewById(R.id.bt_comm_test_btn);
        scanButton = (Button) findViewById(R.id.bt_scan_btn);
        serverButton = (Button) findViewById(R.id.bt_server_btn);
        stopScanButton = (Button) findViewById(R.id.bt_stop_scan_btn);
        unpairButton = (Button) findViewById(R.id.bt_unpair_btn);
        // The hard-coded default is only the starting text of the box. Handlers that reload
        // deviceAddress use whatever the user has typed there by then.
        deviceAddress = "00:15:83:68:DB:C3"; // 默认设备的mac
        addressEdit.setText(deviceAddress);
    }

private void setListeners() {
    // Read once at setup. The status, pair, unpair and communication handlers read the box again
    // at click time, so later edits still reach them.
    deviceAddress = addressEdit.getText().toString();
    // 打开蓝牙按钮
    openButton.setOnClickListener(new View.OnClickListener() {

    @Override
        public void onClick(View arg0) {
        // enableAndWait is called with a wait flag of true, so it runs on a worker thread. Its
        // result is posted through appendLog rather than written to a view.
        new Thread(){
                @Override
                public void run() {
                    super.run();
                    appendLog("蓝牙打开中...");
                    boolean result = bluetoothManager.enableAndWait(true, true);
                    appendLog("蓝牙打开:"+result);
                }
            }.start();
        }
    });
    // 关闭蓝牙按钮
    closeButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    appendLog("蓝牙关闭中...");
                    boolean result = bluetoothManager.enableAndWait(false, true);
                    appendLog("蓝牙关闭:"+result);
                    // Dropping the reference lets the server button build a fresh server. The old
                    // instance is stopped first.
                    BluetoothTestServer oldServer = server;
                    if (oldServer != null) {
                        oldServer.setStopped(true);
                        oldServer.closeServer();
                    }
                    server = null;
                }
            }.start();
        }
    });
    // 查看蓝牙状态按钮
    statusButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Refreshed here so that isConnected checks the address currently in the box.
            deviceAddress = addressEdit.getText().toString();
            // Each state is queried twice, once for logcat and once for the output box. If the
            // state changes between the calls, the two outputs can differ.
            Logger.log(TAG, "蓝牙是否打开:"
                    + bluetoothManager.isEnabled());
            Logger.log(TAG, "蓝牙可被检测到超时时间:"
                    + bluetoothManager.getDiscoverableTimeout());
            Logger.log(TAG, "蓝牙正在搜索:"
                    + bluetoothManager.isDiscovering());
            Logger.log(TAG, "蓝牙和设备已经配对:"
                    + bluetoothManager.isConnected(deviceAddress));
            // setText clears the previous output, and the following lines append to it.
            outputView.setText("蓝牙是否打开:"
                    + bluetoothManager.isEnabled() + "\r\n");
            outputView.append("蓝牙可被检测到超时时间:"
                    + bluetoothManager.getDiscoverableTimeout() + "\r\n");
            outputView.append("蓝牙正在搜索:" + bluetoothManager.isDiscovering()
                    + "\r\n");
            outputView.append("蓝牙和设备已经配对:"
                    + bluetoothManager.isConnected(deviceAddress) + "\r\n");
            // These go through the handler, so they appear after the lines appended directly
            // above, once the click handler has returned.
            appendLog("Local Name:"+bluetoothManager.getLocalName());
            appendLog("Local Mac:"+bluetoothManager.getLocalAddress());
        }
    });
    // 信号测试按钮
    signalTestButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The text is shown just before BtSignalTest is started; the test itself runs in that
            // activity.
            outputView.setText("设置蓝牙可被搜索到。。。");
            Intent intent = new Intent();
            intent.setClass(BluetoothActivity.this, BtSignalTest.class);
            startActivity(intent);
        }
    });

    scanButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            outputView.setText("扫描蓝牙设备。。。\r\n");
            bluetoothManager.startDiscovery();
        }
    });


    stopScanButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            outputView.setText("关闭蓝牙扫描。。。\r\n");
            bluetoothManager.stopDiscovery();
            // Each device entry is a map keyed by EXTRA_NAME and EXTRA_MAC. A missing key yields
            // null from Map.get, which prints as "null".
            for (Map<String, String> device:bluetoothManager.getDeviceList()){
                appendLog("Name:" + device.get(BluetoothController.EXTRA_NAME)+" ; mac: "+device.get(BluetoothController.EXTRA_MAC));
            }
        }
    });

    // 配对按钮
    pairButton.setOnClickListener(new View.OnClickListener() {

        @Override
            public void onClick(View arg0) {
            deviceAddress = addressEdit.getText().toString();
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    appendLog("配对中...");
                    // deviceAddress is a field read at run time on this thread, so it holds the
                    // value loaded at click time unless another click changes it first.
                    boolean result = bluetoothManager.connect(deviceAddress, true);
                    appendLog("配对："+ result);
                }
            }.start();
        }
    });

    unpairButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deviceAddress = addressEdit.getText().toString();
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    appendLog("解配对中...");
                    boolean result = bluetoothManager.disconnect(deviceAddress, true);
                    appendLog("取消蓝牙配对："+ result);
                }
            }.start();
        }
    });
    // 通信测试按钮
    commTestButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            deviceAddress = addressEdit.getText().toString();
            outputView.setText("蓝牙通讯测试...\r\n");
            // The 50 connect, send and read rounds block, so they run off the UI thread.
            new Thread() {

                @Override
                public void run() {
                    super.run();
                    int count = 0;
                    testCommunication();
                }
            }.start();
        }
    });

    serverButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            new Thread(){
                public void run() {
                    super.run();
                    appendLog("开启蓝牙服务端");
                    // A server is created only when none exists, so repeated clicks while one is
                    // held only log the start message.
                    if (server == null) {
                        server = new BluetoothServer(BluetoothActivity.this);
                        // The stopped flag is cleared before runServer so that the server starts
                        // in the running state, even after an earlier stop.
                        server.setStopped(false);
                        server.runServer();
                    }
                }
            }.start();
        }
    });
}

    /**
     * 将信息追加到输出窗口
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The key must match the one appendLog uses when it packs the text into the Bundle.
            String log = msg.getData().getString(TAG);
            log = log + "\r\n";
            // The caret is moved to the end before appending so that the new line is added at the
            // bottom.
            outputView.setSelection(outputView.length());
            Logger.log(TAG,log);
            outputView.append(log);
            outputView.invalidate();
        }
    };

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestory");
        super.onDestroy();
        // The server is stopped and closed first; then discovery is stopped and the controller
        // released.
        if (server != null){
            server.setStopped(true);
            server.closeServer();
        }
        bluetoothManager.stopDiscovery();
        bluetoothManager.release();
    }

    /**
     *
     * @param msg 输出到Log中的信息
     */
    public void appendLog(String msg){
        // Safe to call from any thread: it only builds a Message, and the UI update happens in the
        // handler.
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(TAG, msg);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Routes the server's status text into the output box through appendLog.
     */
    class BluetoothServer extends BluetoothTestServer {

        public BluetoothServer(Context context) {
            super(context);
        }

        @Override
        public void showStatus(String msg) {
                BluetoothActivity.this.appendLog(msg);
        }
    }

    /**
     * 循环50次：蓝牙连接-->写入数据-->读取数据-->断开连接
     */
    private void testCommunication() {
        // Each round opens a socket for deviceAddress, sends 512 bytes of 0x01, reads back into
        // receiveDatas and closes the socket. A round counts as a success only if the buffer
        // matches 512 bytes of 0x01. A round fails on a null socket, a failed send or a mismatch.
        int count = 0, successCount = 0, failCount = 0;
        // The buffer is reused across rounds and cleared before each read. It is compared in full against
        // 512 bytes of 0x01.
        byte[] receiveDatas = new byte[512];
        for (int i = 0; i < 50; i++) {
            count++;
            socket = bluetoothManager.getSocket(deviceAddress);
            if (socket != null) {
                appendLog("重新连接蓝牙成功");
                appendLog("发送数据。。。");
                if (bluetoothManager.sendData(socket,
                        FileUtil.fillBytes(512, (byte) 0x01))) {
                    appendLog("数据发送成功，接收数据。。。");
                    // Without this reset, bytes left over from an earlier round could make a short
                    // read pass the check. Any position readSocket does not write stays 0 and
                    // cannot match 0x01.
                    Arrays.fill(receiveDatas, (byte) 0);
                    int len = bluetoothManager.readSocket(socket,
                            receiveDatas, receiveDatas.length, 10 * 1000);
                    boolean isRight = true;
                    if (!FileUtil.bytesEqual(FileUtil.fillBytes(512,
                            (byte) 0x01), receiveDatas)) {
                        isRight = false;
                    } else {
                        isRight = true;
                    }
                    if (isRight) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                    appendLog("读取数据长度：" + len);
                } else {
                    failCount++;
                }
                // The socket is closed whether or not the send succeeded, so each round starts
                // with a new connection.
                bluetoothManager.closeSocket(socket);
            } else {
                failCount++;
                appendLog("连接蓝牙失败");
            }
            // The running tally is logged after every round. For example, after three rounds with
            // one failed connect it shows "success = 2/3".
            appendLog("success = " + successCount + "/"
                    + (successCount + failCount));
        }
    }

    /**
     * 断开后重新连接，发送并读取一次数据
     */
    private void resetConnection() {
        // Closes the cached socket first and clears the field only if closeSocket returns true. It
        // then reconnects and does one send and read, logging the length without checking the
        // content.
        byte[] receiveDatas = new byte[512];
        if (socket != null) {
            if (bluetoothManager.closeSocket(socket)) {
                socket = null;
                appendLog("断开蓝牙成功");
            } else {
                appendLog("断开蓝牙失败");
            }
        }
        appendLog("重新连接蓝牙");
        socket = bluetoothManager.getSocket(deviceAddress);
        if (socket != null) {
            appendLog("重新连接蓝牙成功");
            appendLog("发送数据。。。");
            if (bluetoothManager.sendData(socket,
                    FileUtil.fillBytes(512, (byte) 0x01))) {
                appendLog("数据发送成功，接收数据。。。");
                int len = bluetoothManager.readSocket(socket,
                        receiveDatas, receiveDatas.length, 10 * 1000);
                appendLog("读取数据长度：" + len);
            }
            // The socket is closed here but the field keeps referring to it.
            bluetoothManager.closeSocket(socket);
        } else {
            appendLog("连接蓝牙失败");
        }
    }
}
