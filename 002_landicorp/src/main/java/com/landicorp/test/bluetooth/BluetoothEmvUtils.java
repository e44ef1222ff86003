/*
 * Delegates Bluetooth link, adapter and search calls, writing each call's arguments and return
 * code to the log. Link calls use the manager from BluetoothCommManager.getInstance, adapter and
 * bonding calls use a BluetoothController made per instance, and searches use the static
 * CommunicationManagerBase search. searchBluetooth2 turns that asynchronous search into a blocking
 * check. It records the target address, starts a search with DeviceDiscoveryListener and waits on
 * searchLock until the listener opens it or the wait expires.
 */
package com.landicorp.test.bluetooth;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import com.landicorp.bluetooth.BluetoothController;
import com.landicorp.liu.comm.api.BluetoothCommManager;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.test.common.ByteUtils;

import java.util.List;

/**
 * Logging wrapper. BluetoothCommManager handles the link: open, exchange and close.
 * BluetoothController handles adapter and device configuration. startTime and endTime are shared
 * by the open methods, so concurrent opens overwrite each other's timing.
 */
public class BluetoothEmvUtils {

    private static final String TAG = "landi_tag_mpaylib_BluetoothEmvUtils";
    /**
     * Target mac of the running searchBluetooth2, compared by DeviceDiscoveryListener.
     */
    String address = "";
    /**
     * Result of the latest search: reset at each search start and set true by the listener on a
     * match.
     */
    boolean found = false;
    /**
     * Starts closed; the listener opens it on a match or on completion without one, and it is
     * closed again after each wait so the next search blocks.
     */
    ConditionVariable searchLock = new ConditionVariable();
    BluetoothCommManager manager;
    long startTime, endTime;
    Context context;
    BluetoothController helper;

    public BluetoothEmvUtils(Context context) {
        this.context = context;
        manager = BluetoothCommManager.getInstance(context);
        helper = new BluetoothController(context);
    }

    public String getLibVersion2() {
        Log.i(TAG, "getLibVersion()...");
        String ret = manager.getVersion();
        Log.i(TAG, "getLibVersion() = " + ret);
        return ret;
    }

    public int openDevice2(String mac, CommunicationCallBack callback) {
        Log.i(TAG, "openDevice(" + mac + ",callback)...");
        startTime = System.currentTimeMillis();
        int ret = manager.openDevice(mac, callback);
        endTime = System.currentTimeMillis();
        Log.i(TAG, "openDevice(" + mac + ",callback) end.ret:" + ret  + " ; coast time:" + (endTime - startTime));
        return ret;
    }

    public int openDevice3(String mac) {
        Log.i(TAG, "openDevice(" + mac + ")...");
        startTime = System.currentTimeMillis();
        int ret = manager.openDevice(mac);
        endTime = System.currentTimeMillis();
        Log.i(TAG, "openDevice(" + mac + ") end.ret:" + ret + " ; coast time:" + (endTime - startTime));
        return ret;
    }

    public int openDeviceWithSetPin(String mac, String pin, CommunicationCallBack callback) {
        // The pin is shown as *** so that it is not written to the log.
        Log.i(TAG, "openDeviceWithSetpin(" + mac + ",***,callback)...");
        startTime = System.currentTimeMillis();
        int ret = manager.openDeviceWithSetpin(mac, pin, callback);
        endTime = System.currentTimeMillis();
        Log.i(TAG, "openDeviceWithSetpin(" + mac + ",***,callback) end.ret:" + ret + " ; coast time:" + (endTime - startTime));
        return ret;
    }

    public int cancelExchange2() {
        Log.i(TAG, "cancelExchange()...");
        int ret = manager.cancelExchange();
        Log.i(TAG, "cancelExchange() end.ret:" + ret);
        return ret;
    }

    public void closeResource3() {
        Log.i(TAG, "closeResource()...");
        manager.closeResource();
        Log.i(TAG, "closeResource() end");
    }

    public void closeDevice3(){
        Log.i(TAG, "closeDevice()...");
        manager.closeDevice();
        Log.i(TAG, "closeDevice() end");
    }

    public int exchangeData4(List<Byte> data, long timeout, CommunicationCallBack callback) {
        // data.size() makes a null list throw NullPointerException before the manager is called.
        Log.i(TAG, "exchangeData(cmd length:" + data.size() + " ," + timeout + ",callback)...");
        int ret = manager.exchangeData(data, timeout, callback);
        Log.i(TAG, "exchangeData(cmd length:" + data.size() + " ," + timeout + ",callback) end.ret:" + ret);
        return ret;
    }

    public int exchangeData5(List<Byte> data, long timeout) {
        Log.i(TAG, "exchangeData(cmd length:" + data.size() + " ," + timeout + ")...");
        int ret = manager.exchangeData(data, timeout);
        Log.i(TAG, "exchangeData(cmd length:" + data.size() + " ," + timeout + ") end.ret:" + ret);
        return ret;
    }

    /**
     * The byte-array forms convert with ByteUtils and reuse the logging list versions.
     */
    public int exchangeData2(byte[] data, long timeout, CommunicationCallBack callback) {

        return exchangeData4(ByteUtils.toByteList(data), timeout, callback);
    }

    public int exchangeData3(byte[] data, long timeout) {

        return exchangeData5(ByteUtils.toByteList(data), timeout);
    }

    public int getRfCommMethodNum2() {
        Log.i(TAG, "getRfCommMethodNum()...");
        int ret = BluetoothCommManager.getTestRfCommMethod();
        Log.i(TAG, "getRfCommMethodNum() end.ret:" + ret);
        return ret;
    }

    /**
     * Discovery is started before enableAndWait and stopped once it returns, whatever the result.
     */
    public boolean configureBluetooth(final boolean encryptOpen, final boolean force) {
        helper.startDiscovery();
        boolean ret = helper.enableAndWait(encryptOpen, force);
        helper.stopDiscovery();
        return ret;
    }

    public boolean checkDevice(String identifier) {
        boolean ret = helper.isConnected(identifier);
        return ret;
    }

    /**
     * The connect call is bracketed by discovery start and stop, with isForceBond passed through.
     */
    public boolean configureDevice(final String identifier, final boolean isForceBond) {

        helper.startDiscovery();
        boolean ret = helper.connect(identifier, isForceBond);
        helper.stopDiscovery();
        return ret;
    }

    /**
     * Calls helper.disconnect between discovery start and stop, passing isForceBond through.
     */
    public boolean checkDeviceOption(String identifier, boolean isForceBond) {
        helper.startDiscovery();
        boolean ret = helper.disconnect(identifier, isForceBond);
        helper.stopDiscovery();
        return ret;
    }

    public boolean isBluetoothEnable() {

        boolean enable = helper.isEnabled();
        Log.i(TAG, "isBluetoothEnable:" + enable);
        return enable;
    }

    /**
     * Searches for both audio and Bluetooth devices.
     */
    public int searchDevices(CommunicationManagerBase.DeviceSearchListener listener, long timeout, Context ctx) {
        int ret = CommunicationManagerBase.searchDevices(listener, true, true, timeout, ctx);
        return ret;
    }

    public int searchDevices(CommunicationManagerBase.DeviceSearchListener listener, boolean searchAudioDevice, boolean searchBtDevice, long timeout, Context ctx){
        int ret = CommunicationManagerBase.searchDevices(listener, searchAudioDevice, searchBtDevice,  timeout, ctx);
        return ret;
    }

    /**
     * If the search fails to start (ret != 0), there is no wait and found stays false. Otherwise
     * block returns when the listener opens searchLock, or after timeout + 3000 ms: a timeout of
     * 10000 waits at most 13000 ms.
     */
    public boolean searchBluetooth2(Context ctx, long timeout, String mac) {
        address = mac;
        found = false;
        int ret = searchDevices(new DeviceDiscoveryListener(), timeout, ctx);
        if (ret == 0) {
            searchLock.block(timeout + 3000);
            searchLock.close();
        }

        Log.i(TAG, "searchBluetooth(" + timeout + " , " + mac + " ) = " + found);
        return found;
    }

    /**
     * A match opens the lock at once, and discoverComplete opens it only when nothing matched, so
     * whenever the listener wakes searchBluetooth2, found already holds the answer.
     */
    class DeviceDiscoveryListener implements CommunicationManagerBase.DeviceSearchListener {

        @Override
        public void discoverOneDevice(DeviceInfo info) {
            Log.i(TAG, "discoverOneDevice name:" + info.getName() + " mac:" + info.getIdentifier());
            // An exact, case-sensitive comparison; a null identifier throws NullPointerException.
            if (info.getIdentifier().equals(address)) {
                found = true;
                searchLock.open();
            }
        }

        @Override
        public void discoverComplete() {
            Log.i(TAG, "discoverComplete");
            if (!found) {
                searchLock.open();
            }
        }
    }

}
