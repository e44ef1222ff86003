/*
 * Adapts an AudioJackManager link to the BluetoothNativeBase API and turns its asynchronous
 * callbacks into blocking send and receive calls. getInstance keeps one instance. The static mode
 * decides whether this object is registered as the callback when the device is opened (mode 1) or
 * passed along with each exchange (any other mode). send clears both result queues, starts the
 * exchange and waits for onSendOK, onTimeout or onError to queue a message. receive then waits for
 * onReceive, onProgress, onTimeout or onError. The sending flag tells onTimeout and onError which
 * queue to feed, so receive is meant to be called after send has returned.
 */
package com.landicorp.test.bluetooth;

import android.content.Context;
import android.util.Log;

import com.landicorp.codec.HexUtil;
import com.landicorp.liu.comm.api.BluetoothCommManager;
import com.landicorp.robert.comm.api.AudioJackManager;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.test.common.AudioMessage;
import com.landicorp.test.common.ByteUtils;
import com.landicorp.test.error.AudioException;
import com.landicorp.util.ThreadUtil;

import java.util.ArrayDeque;
import java.util.List;

public class AudioRp150Comm extends BluetoothNativeBase implements CommunicationCallBack {
    private final static String TAG = "landi_tag_mpaylib_AudioRp150";
    private static AudioRp150Comm instance = null;
    /**
     * Link manager fetched once in the constructor; most device calls below go through it.
     */
    AudioJackManager utils;
    Context context;
    /**
     * Holds the bytes of the latest onProgress or onReceive, is cleared at the start of each send,
     * and is returned by getLastData.
     */
    private byte[] responseData = null;
    /**
     * Set by onError and cleared at the start of each send, so getLastError reports the latest
     * failure since the current send began.
     */
    private AudioException error = null;

    /**
     * Start time of the latest send, used only for the elapsed times written to the log by the
     * callbacks.
     */
    long sendStartTime;

    /**
     * Private, so instances come only from getInstance; the assignment to mode writes the static
     * field shared by all instances.
     */
    private AudioRp150Comm(Context ctx, int mode) {
        context = ctx;
        Log.i(TAG, "AudioRp150 构造函数");
        utils = AudioJackManager.getInstance(context);
        this.mode = mode;
    }

    /**
     * Static, so it is shared by every instance and changed by each getInstance call after the
     * first. 1 selects the callback-at-open path; any other value selects the
     * callback-per-exchange path.
     */
    static int mode = 0;

    public static void setMode4(int mode0) {
        mode = mode0;
    }

    /**
     * Creates the instance on the first call; later calls keep the first Context and only update
     * mode.
     */
    public static AudioRp150Comm getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new AudioRp150Comm(context, mode);
        } else {
            setMode4(mode);
        }
        return instance;
    }



    @Override
    public AudioException getLastError() {
        return error;
    }

    @Override
    public int getLibStatus() {
        return 0;
    }

    @Override
    public int getLibState() {
        return 0;
    }

    @Override
    public byte[] getLastData() {
        return responseData;
    }




    @Override
    public int openDevice(String mac) {

        if (mode == 1) {
            return instance.openDeviceWithCallback(mac);
        } else {
            return utils.openDevice(mac);
        }
    }

    @Override
    public int openDeviceWithObject(String mac, Object p) {

        // A p that is not a CommParameter throws ClassCastException here; a null p is passed on as
        // null.
        return openDevice(mac, (CommParameter)p);
    }

    @Override
    public int openDeviceWithPin(String mac, String pin) {

        // Returns 0 without opening anything.
        return 0;
    }

    /**
     * Mode 1 opens in duplex mode with this object as callback; otherwise only the parameter is
     * passed on.
     */
    public int openDevice(String mac, CommParameter parameter) {

        if (mode == 1) {
            return instance.openDeviceWithMode(mac, parameter, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
        } else {
            return utils.openDevice(mac, parameter);
        }
    }

    private int openDeviceWithMode(String mac, CommParameter parameter, CommunicationManagerBase.CommunicationMode mode) {
        return utils.openDevice(mac, parameter, this, mode);

    }

    private int openDeviceWithCallback(String mac) {
        return utils.openDevice(mac, this);
    }

    @Override
    public int cancelExchange() {
        return utils.cancelExchange();
    }

    @Override
    public void closeResource() {
        utils.closeResource();
    }

    /**
     * Same call as closeResource, not closeDevice.
     */
    public void closeDevice2() {
        utils.closeResource();
    }

    @Override
    public void closeDevice() {
        utils.closeDevice();
    }

    @Override
    public int send(List<Byte> list, long timeout) {
        return send(list, timeout, mode);
    }

    /**
     * Calibration results go to the given calibrateParamCallback, not to this object's result
     * queues.
     */
    private boolean calibrateParam(String mac, final CalibrateParamCallback calibrateParamCallback) {
        return utils.calibrateCommParameter(mac,calibrateParamCallback);

    }

    @Override
    public void reset() {
        // Stops a calibration started by verifyDevice; the exchange queues are left as they are.
        utils.stopCalibrate();
    }

    /**
     * The adapter and search methods from here to searchBluetooth do nothing on this link and
     * return false.
     */
    @Override
    public boolean configureBluetooth(boolean encryptOpen, boolean force) {
        return false;
    }

    @Override
    public boolean isDeviceAvailable(String mac) {
        return false;
    }

    @Override
    public boolean setDeviceOption(String mac, boolean blindbonding) {
        return false;
    }

    @Override
    public boolean applyDeviceOption(String mac, boolean  isEncword) {
        return false;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return false;
    }

    @Override
    public boolean searchBluetooth(Context ctx, long timeout, String mac) {
        return false;
    }

    @Override
    public int sendAsync(List<Byte> list, long timeout) {
        // Starts an exchange and returns its start code without waiting for a callback or touching
        // the result queues.
        return utils.exchangeData(list, timeout );
    }

    @Override
    public int executeCommand(String mac, Object parameter, Object callback, Object mode) {
        // Each argument is cast to its library type, and a wrong type throws ClassCastException;
        // cb, not this object, is the callback handed to openDevice.
        CommParameter p = (CommParameter) parameter;
        CommunicationCallBack cb =(CommunicationCallBack)callback;
        CommunicationManagerBase.CommunicationMode sendingMode = (CommunicationManagerBase.CommunicationMode) mode;
        return utils.openDevice(mac,p,cb,sendingMode);
    }

    /**
     * Mode 1 relies on the callback registered when the device was opened; other modes pass this
     * object with the exchange.
     */
    private int sendData(List<Byte> list, long timeout, int mode) {
        int ret = 1;

        if (mode == 1) {
            ret = utils.exchangeData(list, timeout);
        } else {
            ret = utils.exchangeData(list, timeout, this);
        }
        return ret;
    }

    /**
     * Polls sendResults every 5 ms and gives up with null once t + 3000 ms have passed: t = 2000
     * returns null after about 5000 ms. The lock is held only for each poll, so callbacks can add
     * entries in between.
     */
    private AudioMessage waitSendResult(long t) {
        long st = System.currentTimeMillis();
        while (true) {
            synchronized (sendResults) {
                AudioMessage m0 = sendResults.poll();
                if (m0 != null) {
                    return m0;
                }
            }

            ThreadUtil.sleep(5);
            long et = System.currentTimeMillis();
            if (et - st >= t + 3000) {
                return null;
            }
        }
    }
    /**
     * Same loop over receiveResults. It returns the first message queued, which may be an
     * onProgress entry (state 4) rather than the final reply.
     */
    private AudioMessage waitReceiveResult(long t) {
        long st = System.currentTimeMillis();
        while (true) {
            synchronized (receiveResults) {
                AudioMessage m0 = receiveResults.poll();
                if (m0 != null) {
                    return m0;
                }
            }

            ThreadUtil.sleep(5);
            long et = System.currentTimeMillis();
            if (et - st >= t + 3000) {
                return null;
            }
        }
    }
    /**
     * Maps a queued message to a return code. The expected state gives 0, and any other state is
     * returned as is: 2 from onTimeout, 3 from onError, 4 from onProgress. For example, receive
     * getting an onError entry returns 3, with the details in getLastError.
     */
    private int resolveResult(AudioMessage msg, int expectType) {
        int ret = 0;
        if (msg == null) {
            // nothing arrived within the wait time
            ret = 5;
        } else {
            if (msg.state == expectType) {
                ret = 0;
            }
            else {
                ret = msg.state;
            }
        }

        return ret;
    }

    /**
     * sending is set first, so a timeout or error raised during this call lands in sendResults.
     * Both queues are cleared so that leftovers from an earlier exchange cannot complete this one.
     */
    public int send(List<Byte> list, long timeout, int mode) {
        Log.i(TAG, "send...");
        sending = true;

        int ret = 0;
        long st = System.currentTimeMillis();
        sendStartTime = st;

        synchronized (sendResults) {
            sendResults.clear();
        }
        synchronized (receiveResults) {
            receiveResults.clear();
        }
        // Reset before the exchange so that getLastData and getLastError reflect only this
        // exchange.
        responseData = null;
        error = null;

        ret = sendData(list, timeout, mode);


        // A nonzero start code is returned directly without waiting; sending is still cleared
        // below.
        if(ret == 0){

            long bt = System.currentTimeMillis();
            AudioMessage msg = waitSendResult(timeout);
            // -15 is queued by onSendOK
            ret = resolveResult(msg, -15);

            long et = System.currentTimeMillis();
            Log.i(TAG, "send ret:" + ret + ";send cost time:" + (et - st) + " ;block time:" + (et - bt));
        }

        // From here on, timeouts and errors are queued for receive instead.
        sending = false;

        return ret;
    }


    @Override
    public int sendBytes(byte[] data, long timeout) {
        // Converts the array with ByteUtils and uses the current static mode.
        return send(ByteUtils.toByteList(data), timeout, mode);
    }

    @Override
    public int receive(long timeout) {
        Log.i(TAG, "receive...");
        // receiveResults is not cleared here, so a reply that arrived while send was still waiting
        // is returned by this call.
        AudioMessage msg = waitReceiveResult(timeout);
        // -16 is queued by onReceive
        int ret = resolveResult(msg, -16);
        Log.i(TAG, "receive ret:" + ret);
        return ret;
    }

    @Override
    public int getRfCommMethodNum() {
        // Static query of BluetoothCommManager; it does not depend on this link or on mode.
        return BluetoothCommManager.getTestRfCommMethod();
    }

    @Override
    public boolean verifyDevice(String mac, Object p) {
        // A p that is not a CalibrateParamCallback throws ClassCastException.
        return calibrateParam(mac, (CalibrateParamCallback) p);
    }


    /**
     * True only while send runs; onTimeout and onError read it to choose a queue.
     */
    boolean sending = false;
    /**
     * Each deque is guarded by its own monitor: callbacks add, the wait loops poll and send
     * clears.
     */
    private final ArrayDeque<AudioMessage> sendResults = new ArrayDeque();
    private final ArrayDeque<AudioMessage> receiveResults = new ArrayDeque();

    @Override
    public void onSendOK() {

        Log.i(TAG, "onSendOK");
        //这里是发送成功

        synchronized (sendResults) {
            sendResults.add(new AudioMessage(-15, null));
        }
    }

    @Override
    public void onProgress(byte[] bytes) {
        Log.i(TAG, "onProgress:" + HexUtil.toHexString(bytes));
        synchronized (receiveResults) {
            // Every partial chunk replaces responseData, so getLastData can return a chunk rather
            // than a whole reply.
            responseData = bytes;
            receiveResults.add(new AudioMessage(4, bytes));
        }

    }

    @Override
    public void onReceive(byte[] bytes) {
        Log.i(TAG, "exchange~onReceive cost time:" + (System.currentTimeMillis() - sendStartTime));
        // A null array throws NullPointerException at bytes.length before anything is queued.
        Log.i(TAG, "onReceive length:" + bytes.length + " ;data:" + HexUtil.toHexString(bytes));
        synchronized (receiveResults) {
            responseData = bytes;
            receiveResults.add(new AudioMessage(-16, bytes));
        }
    }

    @Override
    public void onTimeout() {
        Log.i(TAG, "onTimeout");
        //这里是超时回调

        if(sending){
            synchronized (sendResults) {

                Log.i(TAG, "send:" + "exchange~onTimeout cost time:" + (System.currentTimeMillis() - sendStartTime));
                sendResults.add(new AudioMessage(2, null));
            }
        }else{
            synchronized (receiveResults) {
                Log.i(TAG, "receive:" + "exchange~onTimeout cost time:" + (System.currentTimeMillis() - sendStartTime));
                receiveResults.add(new AudioMessage(2, null));
            }
        }


    }

    @Override
    public void onError(int i, String s) {
        Log.i(TAG, "onError.i = " + i + " ; s = " + s);
        if(sending){
            synchronized(sendResults) {

                // error is set before the entry is queued under the same lock, so a caller woken
                // by state 3 already finds it in getLastError.
                error = new AudioException(i, s);
                sendResults.add(new AudioMessage(3, null));

            }
        }else{
            synchronized(receiveResults) {

                error = new AudioException(i, s);
                receiveResults.add(new AudioMessage(3, null));

            }
        }


    }


}
