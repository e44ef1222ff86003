package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager extends CommunicationManagerBase {

    private static enum OpenState
    {
        NOTSTART,START,FINISHED
    }
    private static BluetoothCommManager instance;
    private Lock openLock = null;
    private Lock stateLock = null;


    private CommunicationCallBack callback = null;

    private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
    private HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;
    private static boolean bondReady = false;
    private static Handler ctrlHandler = null;
    private Handler callbackHandler = null;
    private boolean broadcastReady = false;
    private Timer discoveryTimer = null;
    private int commMode = -1;
    private boolean isExchanging = false;

    private BluetoothDownloader downloader = null;
    private DownloadCallback downloadCallback = null;
    private boolean downloading = false;
    private BluetoothAdapter defaultAdapter = null;

    private class AdapterHandler extends Handler {
        public AdapterHandler(Looper looper) {
            super(looper);
        }

        public void handleAdapterMessage(Message msg) {
            synchronized (adapterLock) {
                if (msg.what == 1) {
                    // The adapter is fetched on this handler's looper thread. notify() wakes the
                    // thread waiting on adapterLock, which then sees defaultAdapter set.
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    adapterLock.notify();
                }
            }
        }
    }

    private class DiscoverHandler extends Handler {
        @SuppressLint("HandlerLeak")
        public DiscoverHandler(Looper looper) {
            super(looper);
        }

        public void handleDiscoverMessage(Message msg) {
            synchronized (discoverLock) {
                if (msg.what == 1 && searchListener != null) {
                    BluetoothLogger.warn("BluetoothCommManager_raw","complete search because stopDiscovery or timeout");
                    // discoveryComplete makes discoverComplete() fire at most once, whether
                    // stopDiscovery or the timeout gets here first. discoverLock keeps the check
                    // and the set together.
                    if (!discoveryComplete) {
                        searchListener.discoverComplete();
                        discoveryComplete = true;
                    }
                }
            }
        }
    }

    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error("BluetoothCommManager_raw","ScanTimeoutTask--run()");
            // When the scan timer expires, the search is stopped the same way as an explicit stop.
            stopSearch();
        }
    }

    private class SetupConnectionThread extends Thread {
        private BluetoothSocket socket;

        public void cancel() {
            try {
                BluetoothLogger.warn("BluetoothCommManager_raw","SetupConnectionThread--cancel()");
                if(bondReady){
                    BluetoothLogger.warn("BluetoothCommManager_raw","SetupConnectionThread--cancel()--readBlockFlag="+bondReady);
                    if(null!=socket) {
                        socket.close();
                        socket = null;
                    }
                }else{
                    boolean locked = false;
                    try {
                        // Waits at most one second for the receive loop to release stateLock. The
                        // socket is closed even if the lock was not obtained, so cancel() never
                        // hangs on a stuck loop.
                        locked = stateLock.tryLock(1,TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothLogger.warn("BluetoothCommManager_raw","SetupConnectionThread--cancel()--get socketObjectLock");
                    if(null!=socket) {
                        socket.close();
                        socket = null;
                    }
                    // Unlocks only when tryLock succeeded, so a timed-out wait never releases a
                    // lock this thread does not own.
                    if(locked){
                        stateLock.unlock();
                    }
                }
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_raw","unable to close socket,socket during connection failure",e);
            }
        }
    }

    private class ExchangeThread extends Thread {
        private BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ExchangeThread(BluetoothSocket bluetoothSocket) {
            BluetoothLogger.warn("BluetoothCommManager_raw","create ExchangeThread");
            socket = bluetoothSocket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = bluetoothSocket.getInputStream();
                tmpOut = bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_raw","temp sockets not created",e);

            }

            // Either stream stays null if getting it failed. A later use of that stream then
            // throws NullPointerException, which the receive loop catches without posting a
            // disconnect.
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void receiveLoop() {
            byte[] buffer = new byte[4096];
            try {
                // The loop runs until broadcastReady is set. Each pass takes stateLock and
                // releases it before the next pass, so cancel() can get in between passes.
                while (!broadcastReady) {
                    stateLock.lock();
                    boolean enable =defaultAdapter.isEnabled();
                    if(!enable){
                        BluetoothLogger.warn("BluetoothCommManager_raw","BluetoothAdapter is disabled");
                        // The lock is released before the disconnect message is posted. The catch
                        // covers an unlock by a thread that does not hold the lock.
                        if(stateLock!=null) {
                            try{
                                stateLock.unlock();
                            }
                            catch(java.lang.IllegalMonitorStateException e){
                                BluetoothLogger.error("BluetoothCommManager_raw","IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");

                            }
                        }
                        // A disabled adapter after broadcastReady is set is treated as a normal
                        // close, so no disconnect is reported.
                        if(broadcastReady) return;
                        if(ctrlHandler!=null){
                            Message msg = ctrlHandler.obtainMessage();
                            // On ctrlHandler, arg1 20 means the channel is lost, arg1 0 means
                            // received data, and any other value is an error code.
                            msg.arg1 = 20;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                        return;
                    }
                    if (socket == null) {
                        stateLock.unlock();
                        return;
                    }
                    // Reads only when bytes are already waiting, so the thread does not normally
                    // block while holding stateLock. The loop keeps polling instead.
                    if (inputStream.available() != 0) {
                        BluetoothLogger.warn("BluetoothCommManager_raw","begin read");
                        // bondReady stays true only while the read below may block. cancel()
                        // checks it and then closes the socket without waiting for stateLock,
                        // which this thread holds during the read. Closing the socket ends the
                        // blocked read.
                        bondReady = true;
                        BluetoothLogger.warn("BluetoothCommManager_raw","begin read------22222");
                        int readLen = 0;
                        for (int i = 0; i < buffer.length; i++)
                            buffer[i] = 0;
                        // read returns at most 4096 bytes per call. A longer reply arrives as
                        // several messages.
                        readLen = inputStream.read(buffer);
                        bondReady = false;
                        if (readLen > 0) {
                            // Copies only the bytes actually read. For example, readLen 37 gives a
                            // 37-byte array, and the rest of the 4096-byte buffer is dropped.
                            byte[] recvCommData =new byte[readLen];
                            System.arraycopy(buffer, 0, recvCommData, 0, readLen);


                            BluetoothLogger.error("BluetoothCommManager_raw","read thread readLen="+readLen);
                            // While downloading, all received data goes to the downloader's
                            // unpackHandler as message 2 with arg1 = readLen. It never reaches
                            // ctrlHandler.
                            if (downloading) {
                                if(downloader!=null && downloader.unpackHandler!=null) {
                                    downloader.unpackHandler.obtainMessage(2, readLen, -1, recvCommData).sendToTarget();
                                }
                            } else {
                                // openLock makes the state check, the state change and the message
                                // post one step relative to the ctrl handler, which takes the same
                                // lock.
                                openLock.lock();
                                if (ctrlHandler != null) {
                                    // data arriving while sending switches the state to receiving
                                    if (getCurrentState() == 2) {
                                        setCurrentState(4);
                                    }
                                    Message msg = ctrlHandler.obtainMessage();
                                    msg.arg1 = 0;
                                    msg.obj = recvCommData;
                                    msg.sendToTarget();
                                }
                                openLock.unlock();
                            }
                        }
                    }
                    stateLock.unlock();
                }
                BluetoothLogger.warn("BluetoothCommManager_raw","user close device, so exit ExchangeThread");
            } catch (IOException e) {

                BluetoothLogger.error("BluetoothCommManager_raw","IOException in ExchangeThread run()");
                // The exception may come after this thread has already released stateLock, so a
                // failed unlock is caught instead of propagated.
                if(stateLock!=null) {
                    try {
                        stateLock.unlock();
                    }
                    catch(java.lang.IllegalMonitorStateException e1){
                        BluetoothLogger.error("BluetoothCommManager_raw","IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }

                // An I/O failure is reported as a disconnect (20) only while the connection is
                // still meant to be open.
                if(!broadcastReady && ctrlHandler!=null){
                    Message msg = ctrlHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }catch(NullPointerException e2) {
                e2.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw","NullPointerException in ExchangeThread run()");
                if(stateLock!=null) {
                    try {
                        stateLock.unlock();
                    }
                    catch(java.lang.IllegalMonitorStateException e){

                        BluetoothLogger.error("BluetoothCommManager_raw","IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }
            }catch(Exception e3) {
                e3.printStackTrace();
                BluetoothLogger.error("BluetoothCommManager_raw","unknown Exception in ExchangeThread run()");
                if(stateLock!=null) {
                    try {
                        stateLock.unlock();
                    }
                    catch(java.lang.IllegalMonitorStateException e){
                        BluetoothLogger.error("BluetoothCommManager_raw","IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }
            }
        }

        /* Sends data to the remote device */
        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_raw","Exception during write",e);
                if(ctrlHandler!=null){
                    Message msg = ctrlHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }
        }

        /* Closes the socket of the connection. */
        public void cancel() {
            try {
                BluetoothLogger.warn("BluetoothCommManager_raw","ExchangeThread--cancel()");
                if(bondReady){
                    BluetoothLogger.warn("BluetoothCommManager_raw","ExchangeThread--cancel()--readBlockFlag="+bondReady);
                    if(null!=socket) {
                        socket.close();
                        socket = null;
                    }
                }else{
                    boolean locked = false;
                    try {
                        // Same bounded wait as in SetupConnectionThread: at most one second for
                        // stateLock, then the socket is closed whether or not the lock was
                        // obtained.
                        locked = stateLock.tryLock(1,TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BluetoothLogger.warn("BluetoothCommManager_raw","ExchangeThread--cancel()--get socketObjectLock");
                    if(null!=socket) {
                        socket.close();
                        socket = null;
                    }
                    if(locked){
                        stateLock.unlock();
                    }
                }
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_raw","close() of connect socket failed",e);
            }
        }
    }

    private class CallbackThread extends Thread implements Runnable {

        public void startLooper() {

            // Looper.prepare() must run before the Handler is created, because the no-argument
            // Handler binds to the current thread's looper. Until this runs, callbackHandler is
            // null, which is why senders check for null.
            Looper.prepare();
            callbackHandler = new Handler() {

                public void handleCallbackMessage(Message msg) {
                    Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:"+ msg.what);
                    switch (msg.what) {
                        case 1:
                            byte[] recvData = (byte[]) msg.obj;
                            Log.d("BluetoothCommManager_raw", "Callback data len=" + recvData.length);
                            if (callback != null) {
                                callback.onReceive(recvData);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // Blocks this thread until the looper quits.
            Looper.loop();
        }
    }

    private class CtrlThread extends Thread {

        public void startLooper() {
            Looper.prepare();
            // ctrlHandler is static, so it is shared by every instance. It stays null until this
            // thread reaches this point, and all senders check for null first.
            ctrlHandler = new Handler() {

                public void handleCtrlMessage(Message msg) {
                    BluetoothLogger.error("BluetoothCommManager_raw", "CtrlThread handleMessage result:" + msg.arg1);
                    // openLock is taken once on entry. Each branch below must release it exactly
                    // once before returning.
                    openLock.lock();
                    BluetoothLogger.error("BluetoothCommManager_raw", "CtrlThread  lock 1");
                    // arg1 0 carries received data in msg.obj. It is delivered only in state 4
                    // (receiving). In every other listed state it is dropped.
                    if (msg.arg1 == 0) {
                        byte[] recvCommData = (byte[]) msg.obj;
                        if (recvCommData == null) {
                            BluetoothLogger.error("BluetoothCommManager_raw", "recvCommData==null");
                        }
                        BluetoothLogger.error("BluetoothCommManager_raw", "Device state:" + getCurrentState());
                        switch (getCurrentState()) {
                            case 0:
                                openLock.unlock();
                                break;
                            case 1:
                                openLock.unlock();
                                break;
                            case 2:
                                openLock.unlock();
                                break;
                            case 3:
                                openLock.unlock();
                                break;
                            case 4: {
                                if (recvCommData == null) {
                                    BluetoothLogger.warn("BluetoothCommManager_raw", "recvCommData==null in ctrl thread");
                                }
                                Log.d("BluetoothCommManager_raw", "SUCCESS STATE_RECVING");
                                // Copies the data before resetExchangeState() runs, and the copy
                                // is what goes to callbackHandler as message 1 with arg1 = length.
                                byte[] data = new byte[recvCommData.length];
                                for (int i = 0; i < recvCommData.length; i++) {
                                    data[i] = recvCommData[i];
                                }
                                resetExchangeState();
                                // A completed reply cancels the pending timer and clears it, so it
                                // cannot fire for this exchange.
                                if (discoveryTimer != null) {
                                    discoveryTimer.cancel();
                                    discoveryTimer = null;
                                }
                                if (callbackHandler != null) {
                                    callbackHandler.obtainMessage(1, recvCommData.length, -1, data).sendToTarget();
                                }
                                openLock.unlock();
                                break;
                            }
                            case 5:
                                openLock.unlock();
                                break;
                            case 6:
                                openLock.unlock();
                                break;
                            default:
                                break;
                        }
                    } else if (msg.arg1 == 20) {
                        Log.e("BluetoothCommManager_raw", "ctrl thread--disconnect");
                        // openLock is released before closeResource() runs.
                        openLock.unlock();
                        if (downloading) {
                            BluetoothLogger.error("BluetoothCommManager_raw", "ctrl thread--disconnect,is download");
                            new Thread() {
                                public void notifyDownloadError() {
                                    if (downloadCallback != null) {
                                        downloadCallback.onDownloadError(-11);
                                    }
                                }
                            }.start();
                        } else {
                            BluetoothLogger.error("BluetoothCommManager_raw", "ctrl thread--disconnect,is not download");
                            new Thread() {
                                public void notifyDisconnect() {
                                    if (callback != null) {
                                        callback.onError(20, "Bluetooth channel disconnected");
                                    }
                                }
                            }.start();
                        }
                        closeResource();
                    } else {
                        // Code 8 is only the starting value. Both the code and the message are
                        // replaced from msg.arg1.
                        final CommError error = new CommError(8, "Unknown Error, call closeResource and open device again.");
                        error.setErrorCode(msg.arg1);
                        error.setMessageByCode(msg.arg1);
                        Log.w("BluetoothCommManager_raw", "DeviceState=" + getCurrentState());
                        switch (getCurrentState()) {
                            case 0:
                                openLock.unlock();
                                break;
                            case 1:
                                openLock.unlock();
                                break;
                            case 2:
                                openLock.unlock();
                                break;
                            case 3:
                                // Code 14 is the wait-for-data timeout.
                                if (msg.arg1 == 14) {
                                    Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_SENDING");
                                    // onTimeout is raised only in commMode 0 during an exchange.
                                    // Clearing isExchanging first means a second timeout for the
                                    // same exchange raises nothing.
                                    if (commMode == 0 && isExchanging) {
                                        isExchanging = false;
                                        new Thread() {
                                            public void notifyTimeout() {
                                                if (callback != null) {
                                                    callback.onTimeout();
                                                }
                                            }
                                        }.start();
                                    }
                                }
                                openLock.unlock();
                                break;
                            case 4:
                                // In state 4 any error ends the exchange. State and timer are
                                // reset and openLock is released before the timeout or error
                                // branch runs.
                                resetExchangeState();
                                if (discoveryTimer != null) {
                                    discoveryTimer.cancel();
                                    discoveryTimer = null;
                                }
                                openLock.unlock();
                                if (msg.arg1 == 14) {
                                    Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_RECVING");
                                    Log.d("BluetoothCommManager_raw", "ctrlThead:timeout,commMode=" + commMode + ",isExchanging=" + isExchanging);
                                    if (commMode == 0 && isExchanging) {
                                        isExchanging = false;
                                        new Thread() {
                                            public void notifyTimeout() {
                                                if (callback != null) {
                                                    callback.onTimeout();
                                                }
                                            }
                                        }.start();
                                    }
                                    break;
                                }
                                // A non-timeout error also ends the current exchange before the
                                // error is reported.
                                if (isExchanging) {
                                    isExchanging = false;
                                }
                                new Thread() {
                                    public void notifyError() {
                                        if (callback != null) {
                                            callback.onError(error.getErrorCode(), error.getErrorMessage());
                                        }
                                    }
                                }.start();
                                break;
                            case 5: {
                                Log.e("BluetoothCommManager_raw", "cancel failed!");
                                openLock.unlock();
                                break;
                            }
                            case 6: {
                                Log.e("BluetoothCommManager_raw", "shutdown failed!");
                                openLock.unlock();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            };
            // Blocks this thread until the looper quits.
            Looper.loop();
        }
    }

    @Override
    public void stopCalibrate() {
        BluetoothLogger.warn("BluetoothCommManager_raw","stopCalibrate()");
        // Only sets the flag. A running calibration has to check calibrateStopped for the stop to
        // take effect.
        calibrateStopped = true;
    }

    private CalibrateParamCallback calibrateCallback = null;
    private String calibrateInfo = null;
    private double calibrateParamA = 0;
    private double calibrateParamB = 0;
    private BluetoothCommParam calibrateCommParam = null;
    private boolean calibrating = false;
    private boolean calibrateStopped = false;
}
