package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/*
 * Bluetooth communication manager: connection timeout and scan timeout tasks,
 * the data exchange and connect threads, and the RFCOMM socket setup.
 */
public class BluetoothCommManager2 extends CommunicationManagerBase {

    private static Context appContext;

    /**
     * This string matches the extra key of the platform's pairing request broadcast.
     */
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

    public static final int ERROR_MINUS_1 = -1;
    public static final int ERROR_MINUS_3 = -3;
    public static final int ERROR_MINUS_4 = -4;
    public static final int ERROR_MINUS_11 = -11;

    /**
     * A value of -1 means not yet resolved. The ConnectThread constructor fills these fields on
     * every connect.
     */
    private short rfCommMethod = -1;
    private short sleepTime = -1;
    private short needPair = -1;
    /**
     * This handler is static, so every instance posts to the handler that was set last.
     */
    private static Handler callbackHandler = null;
    private Handler unpackHandler = null;
    private BluetoothCommParam commParam = null;
    private boolean bluetoothPairReceiverOn = false;
    private BluetoothDownloader downloader = null;
    private boolean downloading = false;

    // parameters supplied by the user for a test connect
    private static boolean testMode = false;
    private static short connectedMethod = -1;
    private static short defaultParamBaud = -1;
    private static short testSleepTime = -1;
    private boolean auxiliaryFlag = false;

        private boolean readTimeoutTimerReceiverOn = false;

        private class AckTimeoutTask extends TimerTask {
            public void run() {
                // Locks are taken as timerSyncLock, then connectLock. Code elsewhere that nests
                // them must use the same order.
                synchronized (timerSyncLock) {
                    connectLock.lock();
                    if (callbackHandler != null) {
                        Message msg = callbackHandler.obtainMessage();
                        // Message 14 signals the ack timeout to the callback handler.
                        msg.arg1 = 14;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                    connectLock.unlock();
                }
            }
        }


         /**
          * Thread for an outgoing connection with a device.
          */
         private class ConnectThread extends Thread {
         private BluetoothSocket socket;
         private final BluetoothDevice device;
         private int method1Used,method2Used,method3Used;

         @SuppressLint("NewApi")
         public ConnectThread(BluetoothDevice device) {
             BluetoothSocket tmp = null;
             this.device = device;

             method1Used = 0;
             method2Used = 0;
             method3Used = 0;
             BluetoothCommParam onlineParam;
             // When no stored parameters load, commParam is read instead, so commParam must
             // already be set before a connect.
             onlineParam = loadCommParam(appContext);
             if(onlineParam==null)
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","load par from FileSystem failed, load it from base table");
                 rfCommMethod = commParam.XCP_getRfCommMethod();
                 sleepTime = commParam.XCP_getSleepTime();
                 needPair = commParam.XCP_getNeedPair();
                 BluetoothLogger.debug("BluetoothCommManager_noAck","phone model="+Build.MODEL+",RfCommMethod="+rfCommMethod+
                         ",sleepTime="+sleepTime+",needPair="+needPair);
             }
             else
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","load par from FileSystem successful");
                 rfCommMethod = onlineParam.XCP_getRfCommMethod();
                 sleepTime = onlineParam.XCP_getSleepTime();
                 needPair = onlineParam.XCP_getNeedPair();
                 BluetoothLogger.debug("BluetoothCommManager_noAck","phone model="+Build.MODEL+",RfCommMethod="+rfCommMethod+
                         ",sleepTime="+sleepTime+",needPair="+needPair);
             }

             if(testMode)
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","isTestMode-user parameter:"+"needPair="+defaultParamBaud+",rfCommMethod="+
                         connectedMethod+",sleepTime="+testSleepTime);
                 needPair = defaultParamBaud;
                 rfCommMethod = connectedMethod;
                 sleepTime = testSleepTime;
             }
             else
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","is not in TestMode");
             }

             // Test mode is one-shot. The user values apply to this connect only, and the statics
             // are then overwritten with whatever was resolved. Note that defaultParamBaud carries
             // the needPair value, not a baud rate.
             testMode = false;  //get out of TestMode
             defaultParamBaud = needPair;  //needPair to be used in next connect
             testSleepTime = sleepTime;    //sleepTime to be used in next connect
             connectedMethod = rfCommMethod;

             BluetoothLogger.debug("BluetoothCommManager_noAck","Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
             // This override runs after the statics are saved, so connectedMethod keeps the
             // configured method and not the forced 3.
             if(Build.VERSION.SDK_INT<10)
             {
                 BluetoothLogger.debug("BluetoothCommManager_noAck","Build.VERSION.SDK_INT<10,use RfCommMethod 3");
                 rfCommMethod = 3;
             }

             // Get a BluetoothSocket for a connection with the
             // given BluetoothDevice
             try {
                 // Method 1 is an insecure socket by SPP UUID, 2 is an insecure socket on fixed
                 // channel 6, and 3 is the standard secure socket by service record. Any other
                 // value falls back to 3, and rfCommMethod is rewritten to 3.
                 if(rfCommMethod == 1)
                 {
                     BluetoothLogger.debug("BluetoothCommManager_noAck","RfCommMethod="+rfCommMethod+",phone model="+Build.MODEL);
                     method1Used = 1;
                     tmp = BluetoothReflector.createInsecureSocket(device.getClass(), device, SPP_UUID);
                 }
                 else if(rfCommMethod == 2)
                 {
                     BluetoothLogger.debug("BluetoothCommManager_noAck","RfCommMethod="+rfCommMethod+",phone model="+Build.MODEL);
                     method2Used = 1;
                     tmp = BluetoothReflector.createInsecureSocketByChannel(device.getClass(), device, 6);
                 }
                 else if(rfCommMethod == 3)
                 {
                     BluetoothLogger.debug("BluetoothCommManager_noAck","RfCommMethod="+rfCommMethod+",phone model="+Build.MODEL);
                     method3Used = 1;
                     tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                 }
                 else
                 {
                     BluetoothLogger.debug("BluetoothCommManager_noAck","RfCommMethod is default,phone model="+Build.MODEL);
                     method3Used = 1;
                     rfCommMethod = 3;
                     tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                 }
             } catch (IOException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","create() failed", e);
             }catch (IllegalArgumentException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","IllegalArgumentException-", e);
                 e.printStackTrace();
             } catch (NoSuchMethodException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","NoSuchMethodException-", e);
                 e.printStackTrace();
             } catch (IllegalAccessException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","IllegalAccessException-", e);
                 e.printStackTrace();
             } catch (InvocationTargetException e) {
                 BluetoothLogger.errorWithException("BluetoothCommManager_noAck","InvocationTargetException-", e);
                 e.printStackTrace();
             }
             // Every creation failure is only logged, so socket is null here after any exception.
             // The constructor itself never throws for these cases.
             socket = tmp;
         }

     }

        /**
         * This is the well-known Bluetooth Serial Port Profile UUID.
         */
        private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        private static boolean readBlockFlag = false;
        private Lock dataLock = null;


        private class ConnectedThread extends Thread {

        private BluetoothSocket  socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        public ConnectedThread(BluetoothSocket socket) {
            BluetoothLogger.debug("BluetoothCommManager_noAck","create ExchangeThread");

            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the input and output streams, using temp objects
            // because member streams are final
            try {
                // If this throws, both streams stay null, and run() then ends through its
                // NullPointerException branch without any callback.
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                BluetoothLogger.errorWithException("BluetoothCommManager_noAck", "temp sockets not created", e);
            }
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

            public void run() {
                byte[] buffer = new byte[4096];

                int readLen=0;
                int readPos=0;

                int i=0;
                try {
                    // The loop runs until bluetoothPairReceiverOn becomes true, which is the
                    // normal user-close exit.
                    while (!bluetoothPairReceiverOn){
                        dataLock.lock();
                        if( !defaultAdapter.isEnabled()){
                            BluetoothLogger.debug("BluetoothCommManager_noAck","BluetoothAdapter is disabled");
                            if (dataLock != null) {
                                try {
                                    // The lock is released before posting so that the callback
                                    // never runs while the poll lock is held.
                                    dataLock.unlock();
                                } catch (IllegalMonitorStateException e) {
                                    BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                                }
                            }
                            // Message 20 is suppressed when the loop was ended by a user close.
                            if(!bluetoothPairReceiverOn){
                                if (callbackHandler != null) {
                                    Message msg = callbackHandler.obtainMessage();
                                    msg.arg1 = 20;
                                    msg.obj = null;
                                    msg.sendToTarget();
                                }
                            }
                            return;
                        }
                        if(this.socket==null) {
                            dataLock.unlock();
                            return;
                        }
                        // This polls available() so that read() is only entered once bytes are
                        // waiting. Each iteration takes and releases dataLock.
                        if( inputStream.available() != 0){
                            BluetoothLogger.debug("BluetoothCommManager_noAck","begin read");
                            // This is a static flag. It tells cancel() that a read is in progress
                            // and that the lock must not be awaited.
                            readBlockFlag = true;
                            BluetoothLogger.debug("BluetoothCommManager_noAck","begin read------22222");

                            readPos = 0;
                            for(i=0;i<buffer.length;i++)
                            {
                                buffer[i] = 0;
                            }

                            readLen = inputStream.read(buffer);
                            readBlockFlag = false;
                            if( readLen > 0){
                                // The bytes are copied out because buffer is reused on the next
                                // read. The receiver gets exactly readLen bytes, as message 2 with
                                // arg1 = readLen.
                                byte abyCmdBuff2[] = new byte[readLen];
                                System.arraycopy(buffer, 0, abyCmdBuff2, 0, readLen);
                                BluetoothLogger.error("BluetoothCommManager_noAck", "read thread readLen=" + readLen);

                                // send to unpackthread..
                               if(downloading){
                                   if(downloader != null){
                                       if(downloader.unpackHandler != null){
                                           downloader.unpackHandler.obtainMessage(2, readLen , -1, abyCmdBuff2).sendToTarget();
                                       }
                                   }
                               }else{
                                   if(unpackHandler != null){
                                       unpackHandler.obtainMessage(2, readLen , -1, abyCmdBuff2).sendToTarget();
                                   }
                               }
                            }
                        }
                        dataLock.unlock();

                    }
                    BluetoothLogger.debug("BluetoothCommManager_noAck", "user close device, so exit ExchangeThread");
                } catch (IOException e) {
                    BluetoothLogger.error("BluetoothCommManager_noAck", "IOException in ExchangeThread run()");

                    // Each exit path releases dataLock itself, because the unlock at the end of
                    // the loop body is skipped by the exception. If dataLock is null, the first
                    // lock() throws a NullPointerException and the thread ends through that
                    // branch.
                    if (dataLock != null) {
                        try {
                            dataLock.unlock();
                        } catch (IllegalMonitorStateException e1) {
                            BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }
                    }
                    if(!bluetoothPairReceiverOn){
                        if (callbackHandler != null) {
                            Message msg = callbackHandler.obtainMessage();
                            msg.arg1 = 20;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                    }

                } catch (NullPointerException ne){
                    ne.printStackTrace();
                    BluetoothLogger.error("BluetoothCommManager_noAck", "NullPointerException in ExchangeThread run()");
                    if (dataLock != null) {
                        try {
                            dataLock.unlock();
                        } catch (IllegalMonitorStateException e1) {
                            BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLogger.error("BluetoothCommManager_noAck", "unknown Exception in ExchangeThread run()");
                    if (dataLock != null) {
                        try {
                            dataLock.unlock();
                        } catch (IllegalMonitorStateException e1) {
                            BluetoothLogger.error("BluetoothCommManager_noAck", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }
                    }
                }
            }

            /* Sends data to the remote device */
            public void writeData(byte[] buffer) {
                try {
                    outputStream.write(buffer);
                } catch (IOException e) {
                    BluetoothLogger.errorWithException("BluetoothCommManager_noAck","Exception during write", e);
                    // Unlike the read loop, a write failure posts message 20 even after a user
                    // close.
                    if (callbackHandler != null) {
                        Message msg = callbackHandler.obtainMessage();
                        msg.arg1 = 20;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                }
            }

            /* Closes the connection socket */
            public void cancel() {
                long startTime,endTime;
                try {
                    BluetoothLogger.debug("BluetoothCommManager_noAck" , "ExchangeThread--cancel()");
                    // While a read is in progress the reader holds dataLock, so waiting for it
                    // could stall. Closing the socket directly is what makes the blocked read
                    // return.
                    if(readBlockFlag){
                        BluetoothLogger.debug("BluetoothCommManager_noAck" , "ExchangeThread--cancel()--readBlockFlag="+readBlockFlag);
                        if(this.socket != null){
                            this.socket.close();
                            this.socket = null;
                        }
                    }else{
                        boolean getDataLock = false;
                        try {
                            startTime = System.currentTimeMillis();
                            BluetoothLogger.debug("BluetoothCommManager_noAck" , "time0="+startTime);
                            // This waits up to 1 s for the poll loop to release the lock, so the
                            // socket is not closed in the middle of an iteration. After the
                            // timeout, or an interrupt, the socket is closed anyway and the lock
                            // is not released.
                            getDataLock = dataLock.tryLock(1, TimeUnit.SECONDS);
                            endTime = System.currentTimeMillis();
                            BluetoothLogger.debug("BluetoothCommManager_noAck" , "time1="+endTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        BluetoothLogger.debug("BluetoothCommManager_noAck" , "ExchangeThread--cancel()--get socketObjectLock");
                        if(this.socket != null){
                            this.socket.close();
                            this.socket = null;
                        }
                        if( getDataLock ){
                            dataLock.unlock();
                        }
                    }

                } catch (IOException e) {
                    BluetoothLogger.errorWithException("BluetoothCommManager_noAck", "close() of connect socket failed", e);
                }
            }
        }

    // fields of a received frame, in order
    private enum FrameParseState {
        STX,
        FRAMETYPE,
        /**
         * Frame number and frame length are two bytes each, with the high byte first.
         */
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }

    private class ScanTimeoutTask extends TimerTask
    {
        /**
         * This runs on the Timer thread when the scan time expires.
         */
        public void run()
        {
            BluetoothLogger.error("BluetoothCommManager_noAck","ScanTimeoutTask--run()");
            stopDiscovery3();
        }
    }

    private BluetoothAdapter  defaultAdapter = null;

    private enum ConnectState{
        NOTSTART,
        START,
        FINISHED
    }
}
