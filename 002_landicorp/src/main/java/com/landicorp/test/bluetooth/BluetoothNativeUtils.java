/*
 * Wraps two helpers for one Bluetooth link: BluetoothCommManager opens, exchanges data with and
 * closes the connected device, and BluetoothController handles the phone's adapter (enabling,
 * connecting, disconnecting, discovery). Most methods pass their arguments straight through and
 * log the result, some with elapsed time. searchBluetooth adds a blocking lookup: it starts a
 * device search, and the inner SearchListener wakes the waiting thread through a ConditionVariable
 * when the wanted address appears or the search finishes. The timing and search fields hold state
 * for only the current open or search.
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
 * 类描述：蓝牙
 */
public class BluetoothNativeUtils {

    private final static String TAG = "landi_tag_mpaylib_BluetoothNativeUtils";
    Context context;
    BluetoothCommManager manager;//蓝牙管理类

    /**
     * Used only to log how long each open takes.
     */
    long startTime, endTime;
    /**
     * Opened by SearchListener and waited on by searchBluetooth; closed after each wait so the
     * next search blocks again.
     */
    ConditionVariable done = new ConditionVariable();
    BluetoothController bluetooth;
    /**
     * Result and target of the current searchBluetooth call, set by the caller and read or set by
     * SearchListener.
     */
    boolean deviceFound = false;
    String targetMac = "";


    public BluetoothNativeUtils(Context context) {
        this.context = context;
        manager = BluetoothCommManager.getInstance(context);
        bluetooth = new BluetoothController(context);
    }


    /////////////////////////////////--API---///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //获取Lib版本
    public String getLibVersion() {
        Log.i(TAG, "getLibVersion()...");
        String mVersion = BluetoothCommManager.getVersion();
        Log.i(TAG, "getLibVersion() = " + mVersion);
        return mVersion;
    }


    /**
     * 蓝牙连接
     */
    public int openDeviceWithCallback(String deviceName, CommunicationCallBack callback) {
        // The callback passed here receives the library's events for this connection;
        // BluetoothNative passes itself so its event queues fill.
        int ret;
        Log.i(TAG, "openDevice(" + deviceName + ",callback)...");
        startTime = System.currentTimeMillis();
        ret = manager.openDevice(deviceName, callback);
        endTime = System.currentTimeMillis();
        Log.i(TAG, "openDevice(" + deviceName + ",callback) end.ret:" + ret + " ; coast time:" + (endTime - startTime));

        return ret;

    }

    public int openDevice(String deviceName) {
        int ret;
        Log.i(TAG, "openDevice(" + deviceName + ")...");
        startTime = System.currentTimeMillis();
        ret = manager.openDevice(deviceName);
        endTime = System.currentTimeMillis();
        Log.i(TAG, "openDevice(" + deviceName + ") end.ret:" + ret + " ; coast time:" + (endTime - startTime));
        return ret;
    }



    /**
     * 配对  加密
     */
    public int openDeviceWithSetpin(String address, String pin,
                                    CommunicationCallBack callBack) {
        int ret;
        // the PIN itself is masked in the log output
        Log.i(TAG, "openDeviceWithSetpin(" + address + "," + "****"
                + ",callback)...");
        startTime = System.currentTimeMillis();
        ret = manager
                .openDeviceWithSetpin(address, pin, callBack);
        endTime = System.currentTimeMillis();
        Log.i(TAG, "openDeviceWithSetpin(" + address + "," + "****"
                + ",callback) end.ret:" + ret + " ; coast time:" + (endTime - startTime));
        return ret;
    }

    public int cancelExchange() {
        Log.i(TAG, "cancelExchange()...");
        int ret = manager.cancelExchange();
        Log.i(TAG, "cancelExchange() end.ret:" + ret);
        return ret;
    }

    public void closeResource() {
        Log.i(TAG, "closeResource()...");
        manager.closeResource();
        Log.i(TAG, "closeResource() end");
    }

    /**
     * 关闭设备
     */
    public void closeDevice() {
        Log.i(TAG, "closeDevice()...");
        manager.closeDevice();
        Log.i(TAG, "closeDevice() end");
    }

    /**
     * 与服务交互方法1
     */
    public int exchangeDataWithCallback(List<Byte> sendDatas, long timeout,
                                        CommunicationCallBack callBack) {
        Log.i(TAG, "exchangeData(cmd length:" + sendDatas.size() + " ," + timeout + ",callback)...");
        // BluetoothNative treats a return of 0 as a started exchange and then waits for the
        // callback's events for the outcome.
        int o = manager.exchangeData(sendDatas, timeout, callBack);
        Log.i(TAG, "exchangeData(cmd length:" + sendDatas.size() + " ," + timeout + ",callback) end.ret:" + o);
        return o;
    }

    /**
     * 与服务交互方法2
     */
    public int exchangeData(List<Byte> sendDatas, long timeout) {

        Log.i(TAG, "exchangeData(cmd length:" + sendDatas.size() + " ," + timeout + ")...");
        int o = manager.exchangeData(sendDatas, timeout);
        Log.i(TAG, "exchangeData(cmd length:" + sendDatas.size() + " ," + timeout + ") end.ret:" + o);
        return o;
    }

    /**
     * 与服务交互方法3
     */
    public int exchangeBytesWithCallback(byte[] sendData, long timeoutMilis,
                                         CommunicationCallBack callBack) {
        // Converts the array to a List<Byte> with ByteUtils and delegates, so logging and the
        // return value match the list form.
        return exchangeDataWithCallback(ByteUtils.toByteList(sendData),
                timeoutMilis, callBack);
    }

    /**
     * 与服务交互方法3
     */
    public int exchangeBytes(byte[] sendData, long timeoutMilis) {
        return exchangeData(ByteUtils.toByteList(sendData), timeoutMilis);
    }


    /**
     * 获取RfCommMethod数量
     */
    public int getRfCommMethodNum() {
        Log.i(TAG, "getRfCommMethodNum()...");
        // The library returns a short, widened to int by the return.
        short ret = BluetoothCommManager.getTestRfCommMethod();
        Log.i(TAG, "getRfCommMethodNum() end.ret:" + ret);
        return ret;
    }

    private int getLibStatus() {
        return BluetoothCommManager.getLibStatus();
    }


    /**
     * Discovery is started before and stopped after the enable call, whatever that call returns,
     * and only enableAndWait's result is returned.
     */
    public boolean configureBluetooth(boolean open, boolean strictly) {
        bluetooth.startDiscovery();
        boolean result = bluetooth.enableAndWait(open, strictly);
        bluetooth.stopDiscovery();
        return result;
    }

    public boolean isDeviceAvailable(String deviceName) {
        return bluetooth.isConnected(deviceName);
    }

    /**
     * Connects the named device through the controller, passing the available flag, inside the
     * same discovery bracket.
     */
    public boolean setDeviceOption(String deviceName, boolean available) {
        bluetooth.startDiscovery();
        boolean result = bluetooth.connect(deviceName,
                available);
        bluetooth.stopDiscovery();
        return result;
    }

    /**
     * Disconnects the named device, passing the available flag, inside a discovery bracket like
     * setDeviceOption's.
     */
    public boolean applyDeviceOption(String deviceName, boolean available) {
        bluetooth.startDiscovery();
        boolean result = bluetooth
                .disconnect(deviceName, available);
        bluetooth.stopDiscovery();
        return result;
    }

    public boolean isBluetoothEnabled() {
        boolean ret = bluetooth.isEnabled();
        Log.i(TAG, "isBluetoothEnable:" + ret);
        return ret;
    }

    public int searchDevices(CommunicationManagerBase.DeviceSearchListener listener, long timeout,
                             Context context) {
        // Reports both classic and BLE devices; searchDevicesWithOptions lets the caller choose.
        return CommunicationManagerBase.searchDevices(
                listener, true, true, timeout, context);
    }

    public int searchDevicesWithOptions(CommunicationManagerBase.DeviceSearchListener listener,
                                        boolean printClassicDevice, boolean printBleDevice, long timeout,
                                        Context context) {
        return CommunicationManagerBase.searchDevices(
                listener, printClassicDevice, printBleDevice, timeout, context);
    }


    /**
     * targetMac and deviceFound are reset first so that a result from an earlier call cannot carry
     * over. The method waits only when the search starts (return 0), for up to timeout plus 3000
     * ms, e.g. timeout 10000 waits at most 13000 ms. If the search does not start, false is
     * returned at once.
     */
    public boolean searchBluetooth(Context context, long timeout, String address) {
        targetMac = address;
        deviceFound = false;
        if (searchDevices(new SearchListener(), timeout, context) == 0) {
            done.block(timeout + 3000);
            // Closing resets the condition; otherwise a later search would return from block
            // immediately.
            done.close();
        }
        Log.i(TAG, "searchBluetooth(" + timeout + " , " + address + " ) = "
                + deviceFound);
        return deviceFound;
    }
    class SearchListener implements CommunicationManagerBase.DeviceSearchListener {
        /**
         * Sets deviceFound before opening done, so the caller reads true once woken.
         */
        public void discoverOneDevice(DeviceInfo reader) {
            Log.i(TAG, "discoverOneDevice name:" + reader.getName() + " mac:" + reader.getIdentifier());
            // Identifiers are compared with String.equals, so the address must match exactly,
            // including letter case.
            if (reader.getIdentifier().equals(
                    targetMac)) {
                deviceFound = true;
                done.open();
            }
        }

        public void discoverComplete() {
            Log.i(TAG, "discoverComplete");
            // If a match already opened the condition, nothing is left to do; otherwise completion
            // wakes the caller, which then returns false.
            if (deviceFound == false) {
                done.open();
            }
        }
    }
}
