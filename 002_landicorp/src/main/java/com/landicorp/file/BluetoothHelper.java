package com.landicorp.file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A key/value store kept in the app's shared preferences (FtpTestActivity keeps its server
 * settings here), despite the name.
 */
public class BluetoothHelper {
    private static final String PREFS_NAME = "andcomlib_settings";
    SharedPreferences preferences;

    public BluetoothHelper(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
