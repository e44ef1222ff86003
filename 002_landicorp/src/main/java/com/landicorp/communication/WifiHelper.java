/*
 * Drives Android's WifiManager and ConnectivityManager to switch Wi-Fi on and off, build and save
 * network configurations, and report connection state and signal. The main path is connect: it
 * drops a current connection and waits for DISCONNECTED through waitForState, removes saved
 * entries with the same SSID, builds an open, WPA-PSK or WEP configuration, then adds, enables and
 * saves it. waitForState and setWifiEnabled poll with sleeps and can block the calling thread for
 * up to two minutes. The static waiting flag is shared by all instances so cancelWait can end a
 * wait from another thread, and startScan fills the lists the two scan getters return.
 */
package com.landicorp.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.landicorp.logcat.Logger;
import com.landicorp.util.ThreadUtil;

import java.util.List;

/**
 * an helper to set Wifi and query Wifi
 */
public class WifiHelper {
    /**
     * Volatile so a cancelWait from another thread is seen by a running waitForState loop; each
     * wait sets it true again on entry, so a cancel issued before the wait starts has no effect.
     */
    private static volatile boolean waiting = false;
    private static final String TAG = "landi_tag_andcomlib_Wifi";
    private static final int TIMEOUT_MS = 2 * 60 * 1000;
    WifiManager wifiManager;
    Context context;

    /**
     * Snapshots taken only by startScan; both stay null until it has run.
     */
    private List<WifiConfiguration> configurations;
    private List<ScanResult> scanResults;

    public WifiHelper(Context context) {
        this.context = context;
        wifiManager = getWifiManager();
    }

    public static void cancelWait() {
        waiting = false;
    }

    private WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A interface for judging whether the Wifi is running
     */
    public int getWifiState() {
        int i = wifiManager.getWifiState();
        Logger.log(TAG, "getWifiState : " + i);
        return i;
    }

    public boolean isWifiAvailable(Context ctx) {
		/*Handle likely null Context */
        if (ctx != null) {
            ConnectivityManager connectivity =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null)
                return wifiInfo.isAvailable();
        }
        return false;
    }

    public NetworkInfo.State getWifiConnectState() {
        ConnectivityManager MConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo MNetworkInfo = MConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State mState = MNetworkInfo.getState();
        Logger.log(TAG, "getWifiConnectState : " + mState);
        return mState;
    }

    public String getSSID2() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getSSID();
    }

    /**
     * wait for wifi reach next state
     */
    public boolean waitForState(NetworkInfo.State nextState) {
        // Polls every 100 ms: true as soon as the state matches, false once TIMEOUT_MS (120000 ms)
        // passes or cancelWait clears the flag.
        long startTime = System.currentTimeMillis();
        waiting = true;
        boolean ret = false;
        Logger.log(TAG, "judge wifi state " + nextState);
        while (true) {
            if (System.currentTimeMillis() - startTime > TIMEOUT_MS)
                break;
            if (!waiting) break;
            if (getWifiConnectState() == nextState) {
                ret = true;
                break;
            }
            ThreadUtil.sleep(100);
        }
        return ret;
    }

    /**
     * Enable or disable the State of Wifi
     *
     * @param enable ,true to enable and false to disable
     * @return boolean
     */
    public boolean setWifiEnabled(boolean enable) {

        boolean b = true;

        // The system call is made only when the current state differs from the request; if it
        // already matches, b stays true and the poll below succeeds on its first check.
        if (wifiManager.isWifiEnabled() == !enable) {
            b = wifiManager.setWifiEnabled(enable);
        }

        // Polls every 500 ms for WIFI_STATE_ENABLED or WIFI_STATE_DISABLED, so ENABLING and
        // DISABLING keep it looping; a refused request skips the poll and returns false.
        if (b) {
            long startTime = System.currentTimeMillis();
            b = false;
            while (true) {
                if (System.currentTimeMillis() - startTime >= TIMEOUT_MS)
                    break;
                int mState = wifiManager.getWifiState();
                if (enable) {
                    if (mState == WifiManager.WIFI_STATE_ENABLED) {
                        b = true;
                        break;
                    } else {
                        ThreadUtil.sleep(500);
                    }
                } else {
                    if (mState == WifiManager.WIFI_STATE_DISABLED) {
                        b = true;
                        break;
                    } else {
                        ThreadUtil.sleep(500);
                    }
                }
            }
        }
        Logger.log(TAG, "set wifi " + (enable ? "Enable:" : "Disable:") + b);
        return b;
    }

    /**
     * If enable return true,and disable return false
     */
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    private boolean addAndEnableNetwork(WifiConfiguration conf) {
        boolean b = false;
        // connect passes null when a password comes with a security type other than 1 or 2; that
        // returns false without touching the system.
        if (conf != null) {
            int netId = wifiManager.addNetwork(conf);
            Logger.log(TAG, "addNetwork return netId = " + netId);
            // enableNetwork with disableOthers true leaves the new entry the only enabled one; the
            // id is then written back into conf so updateNetwork targets that entry, and
            // saveConfiguration persists the list. Only enableNetwork's result is returned.
            b = wifiManager.enableNetwork(netId, true);
            conf.networkId = netId;
            wifiManager.updateNetwork(conf);
            Logger.log(TAG, "enableNetwork = " + b);
            wifiManager.saveConfiguration();
        }
        return b;
    }


    public boolean connectToScanResult(ScanResult scanResult, String pwd) {
        String ssid = scanResult.SSID;
        // EAP maps to 3 and open to 0; with a non-empty pwd neither builds a configuration, so
        // connect returns false.
        int security = getSecurityType(scanResult);
        return connect(ssid, pwd, security);
    }

    /**
     * Connect to AccessPoint after disconnecting the current Network
     * and removing saved networks with the same SSID
     *
     * @param pwd empty means open ,otherwise security 1 is wep and 2 is wpa.
     */
    public boolean connect(String ssid, String pwd, int security) {
        Logger.log(TAG, "wifiConnect SSID:" + ssid + "; password:***" + "; security:" + security);

        // If disconnect itself returns false the method carries on without waiting; only a
        // disconnect that never reaches DISCONNECTED within two minutes aborts.
        if (getWifiConnectState() == NetworkInfo.State.CONNECTED) {
            if (wifiManager.disconnect()) {
                if (!waitForState(NetworkInfo.State.DISCONNECTED)) {
                    return false;
                }

            }
        }

        // Clearing entries with this SSID leaves only the configuration added below for it; a
        // failed removal aborts.
        if (!removeNetworksBySsid(ssid))
            return false;

        WifiConfiguration conf = null;
        // An empty pwd always builds an open configuration whatever security says.
        if (pwd.equals("")) {
            conf = buildOpenConfiguration(ssid);
        } else {
            switch (security) {
                case 2: {
                    conf = buildWpaConfiguration(ssid, pwd);
                }
                break;
                case 1: {
                    conf = buildWepConfiguration(ssid, pwd);
                }
                break;
            }
        }
        return addAndEnableNetwork(conf);
    }

    /**
     * Set the Wep password
     */
    private WifiConfiguration buildWepConfiguration(String ssid, String pwd) {
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration reads quoted strings as literal text and unquoted ones as hex, so
        // quoting the SSID and key here makes the password an ASCII key.
        conf.SSID = "\"" + ssid + "\"";
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        conf.wepKeys[0] = "\"" + pwd + "\"";
        return conf;
    }

    /**
     * Set Wpa and the password
     */
    private WifiConfiguration buildWpaConfiguration(String ssid, String pwd) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        conf.preSharedKey = "\"" + pwd + "\"";
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return conf;
    }

    /**
     * Build a configuration for an open network
     */
    private WifiConfiguration buildOpenConfiguration(String ssid) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return conf;
    }

    public boolean removeNetwork(int netId) {
        Logger.log(TAG, "removeNetwork " + netId);
        boolean b = wifiManager.removeNetwork(netId);
        //Persists the configured networks.
        wifiManager.saveConfiguration();
        return b;
    }

    public boolean removeCurrentNetwork() {
        boolean b = removeNetwork(getCurrentNetworkId());
        Logger.log(TAG, "removeCurrentNetwork " + b);
        return b;
    }

    public boolean disableNetwork(int netId) {
        // The result of disableNetwork is only logged; the return value says whether disconnect
        // succeeded.
        Logger.log(TAG, "disableNetwork :" + wifiManager.disableNetwork(netId));
        boolean b = wifiManager.disconnect();
        Logger.log(TAG, "disconnectWifi:" + b);
        return b;
    }

    /**
     * The network id of the current connection.
     */
    public int getCurrentNetworkId() {
        int i = wifiManager.getConnectionInfo().getNetworkId();
        return i;
    }

    public boolean disableCurrentNetwork() {
        boolean b = true;
        if (getWifiConnectState() == NetworkInfo.State.CONNECTED) {
            b = disableNetwork(getCurrentNetworkId());
        }
        return b;
    }

    public boolean startScan() {
        // startScan only requests a scan that finishes later, so the lists cached here are
        // whatever the system holds at call time, usually results of an earlier scan.
        boolean b = wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        configurations = wifiManager.getConfiguredNetworks();
        return b;
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return configurations;
    }

    public int getSecurityType(ScanResult scanResult) {
        int secType = 0;
        // Checks run WEP, then PSK, then EAP, so [WPA2-PSK-CCMP][ESS] gives 2, [WPA2-EAP-CCMP]
        // gives 3, and capabilities with none of these give 0, the open case.
        if (scanResult.capabilities.contains("WEP")) {
            secType = 1;
        } else if (scanResult.capabilities.contains("PSK")) {
            secType = 2;
        } else if (scanResult.capabilities.contains("EAP")) {
            //current wifi don't support
            secType = 3;
        }
        Logger.log(TAG, "ScanResult SSID " + scanResult.SSID + "security " + secType);
        return secType;
    }

    public int getRssi2() {
        WifiInfo mWifi = wifiManager.getConnectionInfo();
        return mWifi.getRssi();
    }

    public int getSignalLevel() {
        WifiInfo info = wifiManager.getConnectionInfo();
        int numLevels = 5;
        // Five buckets give a result from 0 to 4, with 4 the strongest.
        int l = WifiManager.calculateSignalLevel(info.getRssi(), numLevels);
        Logger.log(TAG, "Lev = " + l);
        return l;
    }

    public boolean removeNetworksBySsid(String ssid) {
        boolean b = true;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Saved SSIDs are held in quoted form, so the plain ssid is quoted before the exact
        // equality check.
        String SSID = "\"" + ssid + "\"";
        if (configuredNetworks == null)
            return b;
        // Stops at the first failed removal, leaving later matches saved; a null list from the
        // system counts as nothing to remove and returns true.
        for (WifiConfiguration tmp : configuredNetworks) {
            if (tmp.SSID.equals(SSID)) {
                b = removeNetwork(tmp.networkId);
                if (!b)
                    break;
            }
        }
        return b;
    }

    public boolean removeAllNetworks() {
        boolean b = true;
        List<WifiConfiguration> savedConfig = wifiManager.getConfiguredNetworks();
        if (savedConfig == null)
            return b;
        for (WifiConfiguration net : savedConfig) {
            b = removeNetwork(net.networkId);
            if (!b)
                break;
        }
        return b;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public void logConfiguredNetworks() {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null)
            return;
        for (int i = 0; i < configuredNetworks.size(); i++) {
            Logger.log(TAG, "netId:" + configuredNetworks.get(i).networkId);
            Logger.log(TAG, configuredNetworks.get(i).SSID);
        }
    }
}
