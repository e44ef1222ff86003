package com.landicorp.testframe;

import android.app.Activity;

/**
 * Base of the library's test screens (BluetoothLeActivity, GpsTestActivity).
 */
public abstract class AndComLibBaseActivity extends Activity {
}
