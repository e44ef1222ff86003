/*
 * Wraps a BluetoothEmvUtils link in the BluetoothNativeBase API and turns its callbacks into
 * blocking send and receive results. getInstance keeps one instance. The static mode decides
 * whether this object is registered as the callback when opening (mode 1) or handed over with each
 * exchange (other modes). send clears both queues, starts the exchange and waits for onSendOK,
 * onTimeout or onError; receive afterwards waits for onReceive, onProgress, onTimeout or onError.
 * Adapter setup, bonding and device search are passed to BluetoothEmvUtils and their results
 * returned unchanged.
 */
package com.landicorp.test.bluetooth;

import android.content.Context;
import android.util.Log;

import com.landicorp.codec.HexUtil;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.test.common.AudioMessage;
import com.landicorp.test.common.ByteUtils;
import com.landicorp.test.error.AudioException;
import com.landicorp.util.ThreadUtil;

import java.util.ArrayDeque;
import java.util.List;

public class BluetoothEmvComm extends BluetoothNativeBase implements CommunicationCallBack {
    private final static String TAG = "landi_tag_mpaylib_BluetoothEmv";
    private static BluetoothEmvComm instance = null;
    /**
     * Created in the constructor; each method here that contacts the device or adapter does so
     * through it.
     */
    BluetoothEmvUtils utils;
    Context context;
    /**
     * Bytes from the latest onProgress or onReceive; cleared when a send starts and returned by
     * getLastData.
     */
    private byte[] responseData = null;
    /**
     * Filled by onError and cleared when a send starts.
     */
    private AudioException error = null;

    /**
     * Used only to log how long after the send each callback arrived.
     */
    long sendStartTime;

    private BluetoothEmvComm(Context ctx, int mode) {
        context = ctx;
        Log.i(TAG, "BluetoothEmv 构造函数");
        utils = new BluetoothEmvUtils(context);
        this.mode = mode;
    }

    /**
     * Shared by all instances and overwritten by every getInstance call after the first; 1 means
     * callback at open, anything else means callback per exchange.
     */
    static int mode = 0;

    public static void setMode5(int mode0) {
        mode = mode0;
    }

    /**
     * Only the first call creates the object and fixes its Context; later calls just change mode.
     */
    public static BluetoothEmvComm getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new BluetoothEmvComm(context, mode);
        } else {
            setMode5(mode);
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


    /**
     * Each of these setup calls is bracketed in BluetoothEmvUtils by a discovery start and stop.
     */
    @Override
    public boolean configureBluetooth(boolean encryptOpen, boolean force) {
        return utils.configureBluetooth(encryptOpen, force);
    }

    @Override
    public boolean isDeviceAvailable(String mac) {
        return utils.checkDevice(mac);
    }

    @Override
    public boolean setDeviceOption(String mac, boolean blindbonding) {
        // blindbonding becomes the isForceBond flag of configureDevice.
        return utils.configureDevice(mac, blindbonding);
    }

    @Override
    public boolean applyDeviceOption(String mac, boolean isEncword) {
        // Ends in BluetoothController.disconnect through checkDeviceOption, with isEncword passed
        // as isForceBond.
        return utils.checkDeviceOption(mac, isEncword);
    }

    @Override
    public boolean isBluetoothEnabled() {
        return utils.isBluetoothEnable();
    }

    /**
     * This form searches for both audio and Bluetooth devices; results reach the listener
     * directly.
     */
    public int searchDevices(CommunicationManagerBase.DeviceSearchListener listener, long timeout, Context ctx) {
        return utils.searchDevices(listener, timeout, ctx);
    }

    public int searchDevices(CommunicationManagerBase.DeviceSearchListener listener, boolean searchAudioDevice, boolean searchBtDevice, long timeout, Context ctx) {
        return utils.searchDevices(listener, searchAudioDevice, searchBtDevice, timeout, ctx);
    }

    @Override
    public boolean searchBluetooth(Context ctx, long timeout, String mac) {
        // Waits until mac is seen, the search completes or timeout + 3000 ms pass, and reports
        // whether mac was seen.
        return utils.searchBluetooth2(ctx, timeout, mac);
    }

    /**
     * Returns 0 without contacting the device; executeCommand and openDeviceWithObject below do
     * the same.
     */
    @Override
    public int sendAsync(List<Byte> list, long timeout) {
        return 0;
    }

    @Override
    public int executeCommand(String mac, Object parameter, Object callback, Object mode) {
        return 0;
    }

    @Override
    public int openDevice(String mac) {

        if (mode == 1) {
            return instance.openDeviceWithCallback(mac);
        } else {
            return utils.openDevice3(mac);
        }
    }

    @Override
    public int openDeviceWithObject(String mac, Object p) {
        return 0;
    }

    @Override
    public int openDeviceWithPin(String mac, String pin) {

        if (mode == 1) {
            return instance.openDeviceWithPin2(mac, pin);
        } else {
            Log.i(TAG, "call back == null");
            return utils.openDeviceWithSetPin(mac, pin, null);
        }
    }

    private int openDeviceWithCallback(String mac) {
        return utils.openDevice2(mac, this);
    }

    private int openDeviceWithPin2(String mac, String pin) {
        return utils.openDeviceWithSetPin(mac, pin, this);
    }

    @Override
    public int cancelExchange() {
        return utils.cancelExchange2();
    }

    @Override
    public void closeResource() {
        utils.closeResource3();
    }

    /**
     * Same call as closeResource.
     */
    public void closeResource2() {
        utils.closeResource3();
    }

    @Override

    public void closeDevice() {
        utils.closeDevice3();
    }

    @Override
    public int send(List<Byte> list, long timeout) {
        return send(list, timeout, mode);
    }

    /**
     * Does nothing on this link.
     */
    @Override
    public void reset() {

    }

    /**
     * Mode 1 relies on the callback registered at open; other modes pass this object with
     * exchangeData4.
     */
    private int sendData(List<Byte> list, long timeout, int mode) {
        int ret = 1;

        if (mode == 1) {
            ret = utils.exchangeData5(list, timeout);
        } else {
            ret = utils.exchangeData4(list, timeout, this);
        }
        return ret;
    }

    /**
     * Polls every 5 ms and returns null once t + 3000 ms have passed: t = 1000 gives up after
     * about 4000 ms. The lock is held only for the poll so that callbacks can add meanwhile.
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
     * Same loop on receiveResults; an onProgress entry (state 4) queued before the final reply is
     * returned first.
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
     * Null gives 5, the expected state gives 0, and any other state passes through: 2 from
     * onTimeout, 3 from onError, 4 from onProgress.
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
     * sending is raised before the exchange starts so that a timeout or error arriving meanwhile
     * completes this wait. Clearing both queues drops results left from a previous exchange.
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
        // Cleared so that getLastData and getLastError describe only this exchange.
        responseData = null;
        error = null;

        ret = sendData(list, timeout, mode);


        // A failed start returns its code at once with no wait.
        if(ret == 0){

            long bt = System.currentTimeMillis();
            AudioMessage msg = waitSendResult(timeout);
            // -15 is queued by onSendOK
            ret = resolveResult(msg, -15);

            long et = System.currentTimeMillis();
            Log.i(TAG, "send ret:" + ret + ";send cost time:" + (et - st) + " ;block time:" + (et - bt));
        }

        // Later timeouts and errors go to receiveResults.
        sending = false;

        return ret;
    }


    @Override
    public int sendBytes(byte[] data, long timeout) {
        // Converts the array with ByteUtils and sends with the static mode.
        return send(ByteUtils.toByteList(data), timeout, mode);
    }

    @Override
    public int receive(long timeout) {
        Log.i(TAG, "receive...");
        // Does not clear receiveResults first, so a reply that came during send is picked up here.
        AudioMessage msg = waitReceiveResult(timeout);
        // -16 is queued by onReceive
        int ret = resolveResult(msg, -16);
        Log.i(TAG, "receive ret:" + ret);
        return ret;
    }

    @Override
    public int getRfCommMethodNum() {
        // Same static BluetoothCommManager query, logged by BluetoothEmvUtils.
        return utils.getRfCommMethodNum2();
    }

    @Override
    public boolean verifyDevice(String mac, Object p) {
        // Device verification is not done on this link; always false.
        return false;
    }


    /**
     * True only while send is running; it chooses the queue for timeouts and errors.
     */
    boolean sending = false;
    /**
     * Each deque is locked on itself: callbacks add, the wait loops poll and send clears.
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
            // Each chunk overwrites responseData, so getLastData may hold a partial reply.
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

        Log.i(TAG, "exchange~onTimeout cost time:" + (System.currentTimeMillis() - sendStartTime));
        // The elapsed time is logged before routing; during send the 2 entry ends waitSendResult,
        // otherwise it ends receive.
        if(sending){
            synchronized (sendResults) {

                sendResults.add(new AudioMessage(2, null));
            }
        }else{
            synchronized (receiveResults) {
                receiveResults.add(new AudioMessage(2, null));
            }
        }


    }

    @Override
    public void onError(int i, String s) {
        Log.i(TAG, "onError.i = " + i + " ; s = " + s);
        Log.i(TAG, "exchange~onError cost time:" + (System.currentTimeMillis() - sendStartTime));
        if(sending){
            synchronized(sendResults) {

                // error is stored before the 3 entry under the same lock, so the woken caller can
                // read it through getLastError.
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
