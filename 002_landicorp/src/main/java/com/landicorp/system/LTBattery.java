/*
 * Caches the latest battery readings from ACTION_BATTERY_CHANGED broadcasts. registerReceiver
 * attaches an inner receiver whose onReceive writes straight into this object's fields, and the
 * getters return those fields. Until a broadcast arrives after registration, every reading is 0.
 * ACTION_BATTERY_CHANGED is a sticky broadcast, so the last value is normally delivered soon after
 * registering. Both registration methods check the receiver field, so calling either one twice
 * does nothing the second time.
 */
package com.landicorp.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.landicorp.logcat.Logger;

public class LTBattery {

    private static final String LOG_TAG = "landi_tag_" + "andcomlib" + "_"
            + "LTBattery";
    Context context;
    int level;
    int scale;
    String statusText;
    int status;
    String healthText;
    int health;
    int voltage;
    int temperature;
    /**
     * Non-null exactly while registered. This guards against registering twice and against
     * unregistering a receiver the context does not know, which throws IllegalArgumentException.
     */
    BatteryReceiver receiver = null;

    public LTBattery(Context context) {
        this.context = context;

    }

    public void registerReceiver() {
        if (receiver == null) {

            receiver = new BatteryReceiver();
            IntentFilter batteryFilter = new IntentFilter();
            // Priority only changes the order among receivers of an ordered broadcast.
            batteryFilter.setPriority(1000);
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(receiver, batteryFilter);
        }

    }

    public void unregisterReceiver() {

        if (receiver != null) {

            context.unregisterReceiver(receiver);
            receiver = null;
        }


    }


    public int getLevel() {

        return level;


    }


    public int getVoltage() {

        return voltage;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Whole-number percent. level is multiplied before dividing, so only the final result is
     * truncated: level 3 and scale 4 give 300 / 4 = 75, while level 2 and scale 3 give 66. A scale
     * of 0, as before any broadcast, returns 0 instead of dividing by zero.
     */
    public int getBatteryPercent() {
        if (scale == 0) {
            return 0;
        }
        return level * 100 / scale;
    }


    /**
     * A non-static inner class, so onReceive updates the enclosing instance's fields directly.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {


                level = intent.getIntExtra("level", 0);
                voltage = intent.getIntExtra("voltage", 0);
                temperature = intent.getIntExtra("temperature", 0);
                // The default scale of 100 makes level read directly as a percentage when the
                // extra is missing.
                scale = intent.getIntExtra("scale", 100);
                status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // A status code outside these five cases leaves statusText at its previous value,
                // which is null before the first match.
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        statusText = "未知道状态";
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        statusText = "充电状态";
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        statusText = "放电状态";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        statusText = "未充电";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        statusText = "充满电";
                        break;
                }
                health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
                // As with status, a health code not listed here, such as cold or unspecified
                // failure, keeps the previous healthText.
                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        healthText = "未知错误";
                        break;

                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthText = "状态良好";
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthText = "电池没有电";
                        break;

                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthText = "电池过热";
                        break;

                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthText = "电池电压过高";
                        break;

                }

                Logger.log(LOG_TAG, "batteryN:" + level);
                Logger.log(LOG_TAG, "batteryV:" + voltage);
                Logger.log(LOG_TAG, "batteryT:" + temperature);
                Logger.log(LOG_TAG, "batteryS:" + scale);
                // The log computes its own percentage from the raw fields rather than calling
                // getBatteryPercent.
                Logger.log(LOG_TAG, "电池电量百分比:" + (100 * level / scale) + "%");
                Logger.log(LOG_TAG, "电池状态：" + statusText);
                Logger.log(LOG_TAG, "电池健康状态：" + healthText);


            }

        }
    }

}
