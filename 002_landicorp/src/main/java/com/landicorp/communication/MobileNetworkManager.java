package com.landicorp.communication;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.landicorp.logcat.Logger;

/**
 * an helper to query the SIM and the serving cell, and to turn mobile data on or off
 */
public class MobileNetworkManager {
    private static final String TAG = "landi_tag_andcomlib_MobileNetwork";
    TelephonyManager telephonyManager;

    public MobileNetworkManager(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getSimSerial() {
        return telephonyManager.getSimSerialNumber();
    }

    /**
     * Location area code of the serving GSM cell, -1 when unknown.
     */
    public int getLac() {
        GsmCellLocation location = getCellLocation();
        return location == null ? -1 : location.getLac();
    }

    /**
     * Cell id of the serving GSM cell, -1 when unknown.
     */
    public int getCid2() {
        GsmCellLocation location = getCellLocation();
        return location == null ? -1 : location.getCid();
    }

    private GsmCellLocation getCellLocation() {
        if (telephonyManager.getCellLocation() instanceof GsmCellLocation) {
            return (GsmCellLocation) telephonyManager.getCellLocation();
        }
        return null;
    }

    /**
     * MCC followed by MNC, for example "46000".
     */
    public String getOperatorCode() {
        return telephonyManager.getNetworkOperator();
    }

    /**
     * @return true when mobile data is now in the requested setting
     */
    public boolean setMobileEnabled(boolean enable) {
        telephonyManager.setDataEnabled(enable);
        boolean b = telephonyManager.isDataEnabled() == enable;
        Logger.log(TAG, "set mobile data " + (enable ? "Enable:" : "Disable:") + b);
        return b;
    }

    /**
     * TelephonyManager.DATA_DISCONNECTED (0), DATA_CONNECTING (1), DATA_CONNECTED (2) or DATA_SUSPENDED (3).
     */
    public int getDataState() {
        return telephonyManager.getDataState();
    }
}
