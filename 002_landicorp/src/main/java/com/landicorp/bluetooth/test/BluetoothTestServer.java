/*
 * Runs a Bluetooth server-side test that either echoes each received chunk back to the connected
 * device or sends a fixed test frame ten times. Both runServer and sendTestPacket get the
 * listening socket from the BluetoothController and also store it in serverSocket so that
 * closeServer can close it and release the controller. Progress lines are written by casting the
 * context to BluetoothActivity and calling appendLog, so the context passed in must be that
 * activity. Subclasses supply showStatus. runServer keeps accepting clients until the stopped flag
 * is set, acceptSocket returns null, or closing a client socket fails.
 */
package com.landicorp.bluetooth.test;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.landicorp.andcomlib.BluetoothActivity;
import com.landicorp.bluetooth.BluetoothController;
import com.landicorp.file.FileUtil;
import com.landicorp.codec.HexUtil;
import com.landicorp.logcat.Logger;
import com.landicorp.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public abstract class BluetoothTestServer {

    Context context;
    BluetoothController bluetoothHelper;

    BluetoothServerSocket serverSocket = null;
    private static final String TAG = "acme_tag_andcomlib_bluetoothTestServer";

    /**
     * Read only at the top of the accept loop in runServer, so setting it does not interrupt a
     * blocking accept or an active connection.
     */
    private boolean stopped = false;

    public boolean getStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public BluetoothTestServer(final Context context) {
        this.context = context;
        this.bluetoothHelper = new BluetoothController(context);
    }

    public abstract void showStatus(String msg);

    /**
     * Closes the listening socket recorded by runServer or sendTestPacket, if one is still held,
     * then releases the controller.
     */
    public void closeServer() {
        if (this.serverSocket != null) {
            boolean tmpClose = bluetoothHelper.closeServerSocket(serverSocket);
            Logger.info(TAG, "close server : " + tmpClose);
            this.serverSocket = null;
        }
        bluetoothHelper.release();
    }

    public void runServer() {
        boolean closeSocketResult = false;
        // Reused for every read; each chunk is copied out at its real length before being echoed.
        byte[] buf = new byte[1024];
        int len = 0;

        // Stored in the field as well, so closeServer can close it while this method is blocked.
        BluetoothServerSocket serverSocket = this.serverSocket = bluetoothHelper.getServerSocket();
        if (serverSocket == null) {
            return;
        }
        while (!stopped) {
            ((BluetoothActivity) context).appendLog("开始蓝牙侦听...");
            final BluetoothSocket bluetoothSocket = bluetoothHelper.acceptSocket(serverSocket);
            if (bluetoothSocket == null) {
                // A null from acceptSocket ends serving; the listening socket is still closed
                // after the loop.
                break;
            }
            ((BluetoothActivity) context).appendLog("有设备接入");

            //通过socket打开IO流
            InputStream inputStream = null;
            try {
                inputStream = bluetoothSocket.getInputStream();
                while (true) {
                    try {
                        // read blocks until data arrives; any exception here is treated as the
                        // peer disconnecting and ends this connection.
                        len = inputStream.read(buf);
                    } catch (Exception e) {
                        ((BluetoothActivity) context).appendLog("对方主动断开");
                        e.printStackTrace();
                        break;
                    }
                    // A value of -1 marks end of stream, so the inner loop ends and the client
                    // socket is closed.
                    if (len == -1) {
                        break;
                    } else {
                        //发送请求数据包
                        ((BluetoothActivity) context)
                                .appendLog("接收到长度为 " + len + " 长度数据");
                        // Example: a 10-byte read copies buf[0..9] into a 10-byte array, so
                        // leftover bytes from a longer earlier read are never sent.
                        byte[] tmpBuf = new byte[len];
                        System.arraycopy(buf, 0, tmpBuf, 0, len);
                        Logger.info(TAG,
                                "receive length:" + len + ";buf = "
                                        + Arrays.toString(tmpBuf));
                        boolean sendResult = bluetoothHelper.sendData(bluetoothSocket,
                                tmpBuf);
                        Logger.info(TAG, "sendMsg:" + sendResult);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            //关闭请求socket
            closeSocketResult = bluetoothHelper.closeSocket(bluetoothSocket);
            // A failed close stops the whole server instead of accepting another client.
            if (!closeSocketResult) {
                break;
            }
        }

        bluetoothHelper.closeServerSocket(serverSocket);
    }

    /**
     * Waits for one client, pauses five seconds, sends the same frame ten times two seconds apart,
     * waits five more seconds, then closes both sockets.
     */
    public void sendTestPacket() {
        BluetoothServerSocket serverSocket = this.serverSocket = bluetoothHelper.getServerSocket();
        if (serverSocket == null) {
            return;
        }
        ((BluetoothActivity) context).appendLog("开始蓝牙侦听...");
        final BluetoothSocket bluetoothSocket = bluetoothHelper.acceptSocket(serverSocket);
        if (bluetoothSocket == null) {
            bluetoothHelper.closeServerSocket(serverSocket);
            return;
        }
        ((BluetoothActivity) context).appendLog("有设备接入");

        ThreadUtil.sleep(5 * 1000);
        // Frame layout: 6 header bytes, 4096 payload bytes from index 6, a checksum byte at index
        // 4102 and a trailer byte at index 4103, giving 6 + 4096 + 2 = 4104.
        byte[] data = new byte[4104];
        data[0] = 0x02;
        data[1] = 'D';
        data[2] = 0;
        data[3] = 1;
        data[4] = 0;
        data[5] = 0;
        System.arraycopy(FileUtil.fillBytes(4 * 1024, 1), 0, data, 6, 4 * 1024);
        byte[] checkedData = new byte[4102];
        // Copies data[1] through data[4102], so the checksum covers header bytes 1 to 5, the
        // payload and the checksum slot, which is still zero at this point.
        System.arraycopy(data, 1, checkedData, 0, checkedData.length);
        data[data.length - 2] = FileUtil.checksum(checkedData);
        data[data.length - 1] = 0x03;
        Logger.info(TAG, HexUtil.toHexString(data));

        if (bluetoothSocket != null) {
            for (int i = 0; i < 10; i++) {
                bluetoothHelper.sendData(bluetoothSocket, data);
                ThreadUtil.sleep(2000);
            }
        }


        ThreadUtil.sleep(5 * 1000);

        bluetoothHelper.closeSocket(bluetoothSocket);
        bluetoothHelper.closeServerSocket(serverSocket);
    }
}
