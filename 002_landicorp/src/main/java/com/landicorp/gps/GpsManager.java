/*
 * Wraps the Android LocationManager for the GPS provider, caching the latest fix and satellite
 * status from two listener callbacks and exposing them through plain getters. The constructor
 * registers only the satellite-status listener. startGps adds location updates every second, and
 * stopGps removes both listeners. onLocationChanged overwrites the position, speed, time and
 * accuracy fields, and onGpsStatusChanged replaces the satellite list and counts on each
 * satellite-status event; until these callbacks run, the getters return 0 or null. enableGps
 * changes the system GPS setting separately from listening, and writes it only when it differs
 * from the requested state.
 */
package com.landicorp.gps;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import com.landicorp.device.DeviceUtil;
import com.landicorp.logcat.Logger;
import com.landicorp.service.ApnController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

@SuppressWarnings({"MissingPermission", "unused"})
public class GpsManager {
    private static final String TAG = "landi_tag_andcomlib_gps";
    // This is the minTime passed to requestLocationUpdates; with MIN_DISTANCE_M at 0, updates are
    // not held back by distance moved.
    private static final int LOCATION_UPDATE_INTERVAL_MS = 1000;
    private static final float MIN_DISTANCE_M = 0f;
    Context context;
    LocationManager locationManager = null;
    // Both counts are reset and recomputed only on a satellite-status event, so they always
    // describe the most recent one.
    int satellitesInFix = 0;
    int satelliteCount = 0;
    // Null until the first satellite-status event; GpsCommandHandler treats null as an empty list.
    Iterable<GpsSatellite> satellites = null;
    // These location fields are written only by onLocationChanged and stay 0 until its first call.
    float speed;//速度
    long time;//时间
    float bearing;//方向
    double altitude;//高度
    float accuracy;//精度
    double longitude;//经度
    double latitude;//纬度
    float elapsedRealtimeNanos;//从开机开始的纳秒数
    private GpsStatus gpsStatus;
    // One instance of each listener is kept so that removeUpdates and removeGpsStatusListener
    // unregister the same objects that were registered.
    GpsLocationListener locationListener = new GpsLocationListener();
    GpsStatusListener gpsStatusListener = new GpsStatusListener();

    /**
     * Instantiates a new Gps manager.
     *
     * @param context the context
     */
    public GpsManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Registering here lets satellite data arrive before startGps is called; startGps passes
        // the same listener again.
        locationManager.addGpsStatusListener(gpsStatusListener);
    }

    // Receives callbacks for the GPS provider requested in startGps.
    class GpsLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            Logger.info(TAG, "gps provider onLocationChanged Longitude:" + location.getLongitude());
            Logger.info(TAG, "gps provider onLocationChanged Latitude:" + location.getLatitude());
            // Each call overwrites every cached field from the one Location, so after it returns
            // all of them come from the same fix.
            accuracy = location.getAccuracy();
            altitude = location.getAltitude();
            bearing = location.getBearing();
            elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            speed = location.getSpeed();
            time = location.getTime();
            Logger.debug(TAG, "精度:" + accuracy + ";高度:" + altitude);
            Logger.debug(TAG, "方向:" + bearing + ";###:" + elapsedRealtimeNanos);
            Logger.debug(TAG, "纬度:" + latitude + "经度:" + longitude);
            Logger.debug(TAG, "速度:" + speed + "时间戳:" + formatTimestamp(time));
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.info(TAG, "onProviderDisabled provider:" + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.info(TAG, "onProviderEnabled provider:" + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.info(TAG, "onStatusChanged provider:" + provider + "status:" + String.valueOf(status));
            // The status value is only logged and changes no stored state.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    Logger.debug(TAG, "当前GPS状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Logger.debug(TAG, "当前GPS状态为暂停服务状态");
                    break;
                case LocationProvider.AVAILABLE:
                    Logger.debug(TAG, "当前GPS状态为可见状态");
                    break;
            }
        }

        /**
         * 将时间戳按年月日时分秒输出到日志
         *
         * @param timestamp 毫秒时间戳
         * @return 空字符串
         */
        public String formatTimestamp(long timestamp) {
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
            SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
            SimpleDateFormat houreFormat = new SimpleDateFormat("HH");
            SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
            SimpleDateFormat secondFormat = new SimpleDateFormat("ss");
            Date date = new Date(timestamp);
            // getDay logs the day of the week, with 0 for Sunday, while getYear and getMonth log
            // the year minus 1900 and a 0-based month.
            Logger.debug(TAG, "++++++++++++++++" + yearFormat.format(date) + ":" + monthFormat.format(date) + ":" + dayFormat.format(date) + ":" + houreFormat.format(date) + ":" + minuteFormat.format(date) + ":" + secondFormat.format(date));
            Logger.debug(TAG, "getYear:" + date.getYear());
            Logger.debug(TAG, "getMonth:" + date.getMonth());
            Logger.debug(TAG, "getDay:" + date.getDay());
            Logger.debug(TAG, "getHours:" + date.getHours());
            Logger.debug(TAG, "getMinutes:" + date.getMinutes());
            Logger.debug(TAG, "getSeconds:" + date.getSeconds());
            return "";
        }
    }

    // Receives GPS engine events; only GPS_EVENT_SATELLITE_STATUS changes state, and the other
    // events are just logged.
    class GpsStatusListener implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {
            // getGpsStatus(null) returns a new GpsStatus on each event, and satellites below keeps
            // the list from the latest satellite-status event.
            gpsStatus = locationManager.getGpsStatus(null);
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Logger.debug(TAG, "GPS status: GPS_EVENT_FIRST_FIX");
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    Logger.debug(TAG, "GPS status: GPS_EVENT_STARTED");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Logger.debug(TAG, "GPS status: GPS_EVENT_STOPPED");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    Logger.debug(TAG, "GPS status: GPS_EVENT_SATELLITE_STATUS");
                    satellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> iterator = satellites.iterator();
                    // The counters restart at 0 so that each event's totals replace the previous
                    // ones instead of adding to them.
                    satellitesInFix = 0;
                    satelliteCount = 0;
                    while (iterator.hasNext()) {
                        GpsSatellite gpsSatellite = iterator.next();
                        if (gpsSatellite.usedInFix()) {
                            satellitesInFix++;
                        }
                        satelliteCount++;
                        gpsSatellite.getAzimuth();
                        gpsSatellite.getElevation();
                        gpsSatellite.getPrn();
                        gpsSatellite.getSnr();
                        Logger.debug(TAG, "###getPrn" + gpsSatellite.getPrn() + ";getSnr:" + gpsSatellite.getSnr() + "######");
                    }
                    // Zero satellites in the fix is logged as loss of signal, even when satellites
                    // are still visible.
                    if (satellitesInFix == 0) {
                        Logger.debug(TAG, "失去信号");
                    }
                    Logger.debug(TAG, "卫星数：" + satelliteCount + " 已连接卫星数：" + satellitesInFix);
                    break;
            }

        }

    }

    public long getTime() {
        return time;
    }

    public float getSpeed() {
        return speed;
    }

    public float getElapsedRealtimeNanos() {
        return elapsedRealtimeNanos;
    }

    public float getBearing() {
        return bearing;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    /**
     * Gets satellites.
     *
     * @return the satellites
     */
    public Iterable<GpsSatellite> getSatellites() {
        // Returns the Iterable the status listener last stored, not a copy, or null before any
        // satellite-status event.
        return satellites;
    }

    /**
     * Gets snr.
     *
     * @param gpsSatellite the gps satellite
     * @return the snr
     */
    public float getSnr(GpsSatellite gpsSatellite) {
        return gpsSatellite.getSnr();
    }

    /**
     * Gets prn.
     *
     * @param gpsSatellite the gps satellite
     * @return the prn
     */
    public float getPrn(GpsSatellite gpsSatellite) {
        // The int PRN is widened to float.
        return gpsSatellite.getPrn();
    }


    /**
     * Gets satellite count.
     *
     * @return the satellite count
     */
    public int getSatelliteCount() {
        // Counts every satellite in the last satellite-status event, whether or not it was used in
        // the fix.
        return satelliteCount;
    }

    /**
     * Gets satellites in fix.
     *
     * @return the satellites in fix
     */
    public int getSatellitesInFix() {
        return satellitesInFix;
    }


    /**
     * 是否开GPS，true-开，false-关
     *
     * @return boolean boolean
     */
    public boolean isGpsEnabled() {
        // Reads the system secure setting for the GPS provider, not whether this class is
        // currently receiving updates.
        return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
    }

    /**
     * GPS开关与flag不同时按flag设置GPS开关
     *
     * @param flag true-开，false-关
     */
    public void enableGps(boolean flag) {
        // Nothing is written when the setting already matches flag. Otherwise
        // DeviceUtil.canSetLocationProvider() decides between writing the secure setting directly
        // and having ApnController make the change.
        if (isGpsEnabled() != flag) {
            if (DeviceUtil.canSetLocationProvider()) {
                setGpsProviderEnabled(flag);
            } else {
                ApnController.getInstance().setGpsEnabled(flag);
            }
        }
    }

    /**
     * 设置GPS打开/关闭
     *
     * @param open true-打开，false-关闭
     */
    private void setGpsProviderEnabled(boolean open) {
        // The setting is checked again here so that a direct call also writes only on a change.
        boolean gpsEnabled = isGpsEnabled();
        if (gpsEnabled != open) {
            String str = open ? "set Gps open" : "set Gps close";
            Logger.debug(TAG, str);
            Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER, open);
        }
    }


    /**
     * 要获取GPS数据首先需要启动GPS
     */
    public void startGps() {
        // Updates arrive at most once per LOCATION_UPDATE_INTERVAL_MS and have no distance
        // threshold.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL_MS, MIN_DISTANCE_M, locationListener);
        locationManager.addGpsStatusListener(gpsStatusListener);
    }

    /**
     * 停止接收GPS位置更新
     */
    public void stopGps() {
        Logger.debug(TAG, "stopGps");
        // Location updates and the status listener stop; startGps registers both again. All stored
        // values keep their last reading.
        locationManager.removeUpdates(locationListener);
        locationManager.removeGpsStatusListener(gpsStatusListener);
    }


    /**
     * 获取GPS经度<br/>
     * 要获取GPS经纬度首先需要启动GPS,使用{@link #GpsManager(Context)}只初始化类
     *
     * @return longitude 经度
     */
    public double getLongitude() {
        // Stays 0 until the first onLocationChanged after startGps, so a real coordinate of 0
        // cannot be told apart from no fix.
        return longitude;
    }

    /**
     * 获取GPS纬度<br/>
     * 要获取GPS经纬度首先需要启动GPS,使用{@link #GpsManager(Context)}只初始化类
     *
     * @return latitude 纬度
     */
    public double getLatitude() {
        // Like longitude, this is 0 until the first location update, and GpsCommandHandler reads
        // that 0 as an invalid position.
        return latitude;
    }


}
