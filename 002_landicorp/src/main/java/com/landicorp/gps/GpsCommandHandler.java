/*
 * Turns numeric command codes into actions on a GpsManager: restarting GPS, switching it on or
 * off, and building a snapshot of position, time and satellites. handleCommand is the single entry
 * point. It dispatches to private helpers and returns 0 for success, 1 for failure, or 139 for
 * codes it recognizes but does not carry out. collectGpsInfo reads the values GpsManager last
 * cached from its listeners and converts them into the nested GpsInfo, DmsCoordinate, TimeOfDay,
 * DateStamp and SatelliteInfo holders.
 */
package com.landicorp.gps;

import android.content.Context;
import android.location.GpsSatellite;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class GpsCommandHandler {

    public static final int COMMAND_RESTART = 1;
    public static final int COMMAND_2 = 2;
    public static final int COMMAND_3 = 3;
    public static final int COMMAND_GET_INFO = 7;
    public static final int COMMAND_OPEN_GPS = 8;
    public static final int COMMAND_CLOSE_GPS = 9;
    public static final int COMMAND_10 = 10;
    public static final int COMMAND_11 = 11;
    public static final int COMMAND_32 = 32;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_UNSUPPORTED = 139;
    Context context;
    GpsManager gpsManager;

    public GpsCommandHandler(Context context) {
        this.context = context;
        // Constructing GpsManager registers its satellite-status listener with the system
        // LocationManager, so each handler instance adds one such listener.
        gpsManager = new GpsManager(context);
    }

    public int handleCommand(int command, Object obj) {
        // Codes with no case, such as 4 or 12, skip the whole switch and return RESULT_FAILURE.
        int result = RESULT_FAILURE;
        switch (command) {
            case COMMAND_RESTART:
                restartGps();
                result = RESULT_SUCCESS;
                break;
            case COMMAND_2:
                result = RESULT_UNSUPPORTED;
                break;
            case COMMAND_3:
                result = RESULT_UNSUPPORTED;
                break;
            case COMMAND_GET_INFO:
                collectGpsInfo();
                result = RESULT_SUCCESS;
                break;
            case COMMAND_OPEN_GPS:
                openGps();
                result = RESULT_SUCCESS;
                break;
            case COMMAND_CLOSE_GPS:
                closeGps();
                result = RESULT_SUCCESS;
                break;
            case COMMAND_10:
                result = RESULT_UNSUPPORTED;
                break;
            case COMMAND_11:
                result = RESULT_UNSUPPORTED;
                break;
            case COMMAND_32:
                result = RESULT_UNSUPPORTED;
                break;
        }
        return result;
    }

    private boolean restartGps() {
        // enableGps only writes when the setting differs from the request, so switching off first
        // forces an off-then-on cycle even when GPS is already on.
        closeGps();
        openGps();
        return true;
    }

    private boolean openGps() {
        gpsManager.enableGps(true);
        return true;
    }

    private boolean closeGps() {
        gpsManager.enableGps(false);
        return true;
    }

    /**
     * Before the first satellite-status event getSatellites returns null, which counts as no
     * satellites.
     */
    private GpsInfo collectGpsInfo() {
        GpsInfo gpsInfo = new GpsInfo();
        // Satellites come from the last satellite-status event GpsManager saw, while the position
        // fields below come from the last location fix, so the two can describe different moments.
        Iterable<GpsSatellite> status = gpsManager.getSatellites();
        Iterator<GpsSatellite> iterator = status == null ? Collections.<GpsSatellite>emptyIterator() : status.iterator();
        SatelliteInfo[] satellites;
        // The array starts with room for 20 entries and doubles when full, so a 21st satellite
        // copies it to 40 slots; slots past the count stay null.
        satellites = new SatelliteInfo[20];
        GpsSatellite gpsSatellite;
        int i = 0;
        int usedSatelliteCount = 0;
        while (iterator.hasNext()) {
            SatelliteInfo satelliteInfo = new SatelliteInfo();
            gpsSatellite = iterator.next();
            // Only satellites that took part in the current position solution raise
            // usedSatelliteCount, while every satellite is stored.
            boolean usedInFix = gpsSatellite.usedInFix();
            if (usedInFix) {
                usedSatelliteCount++;
            }
            int prn = gpsSatellite.getPrn();
            satelliteInfo.prn = prn;
            float snr = gpsSatellite.getSnr();
            satelliteInfo.snr = snr;
            if (i == satellites.length) {
                satellites = Arrays.copyOf(satellites, i * 2);
            }
            satellites[i] = satelliteInfo;
            i++;
        }
        // i ends as the number of satellites actually stored, which can be smaller than
        // satellites.length.
        gpsInfo.satelliteCount = i;
        gpsInfo.usedSatelliteCount = usedSatelliteCount;
        gpsInfo.speed = gpsManager.getSpeed();
        // Altitude is narrowed from double to float here.
        gpsInfo.altitude = (float) gpsManager.getAltitude();
        gpsInfo.latitude = toDmsCoordinate(gpsManager.getLatitude());
        gpsInfo.longitude = toDmsCoordinate(gpsManager.getLongitude());
        // getTime is 0 until the first location update, so time and date then describe the epoch
        // start in the default time zone.
        gpsInfo.time = toTimeOfDay(gpsManager.getTime());
        gpsInfo.date = toDateStamp(gpsManager.getTime());
        gpsInfo.satellites = satellites;
        // 'A' when both coordinates are set, otherwise 'B'
        if (gpsManager.getLatitude() != 0.0 && gpsManager.getLongitude() != 0.0) {
            gpsInfo.validity = 'A';
        } else {
            gpsInfo.validity = 'B';
        }
        return gpsInfo;
    }

    // Splits decimal degrees into degrees, minutes and seconds
    private DmsCoordinate toDmsCoordinate(double d) {
        DmsCoordinate dmsCoordinate = new DmsCoordinate();
        // Casting truncates toward zero. For example, 31.2575 gives degrees 31; 0.2575*60=15.45
        // gives minutes 15; and 0.45*60 gives about 27.0 seconds. A negative input such as -12.5
        // gives -12 degrees, -30 minutes and 0 seconds.
        dmsCoordinate.degrees = (int) d;
        dmsCoordinate.minutes = (int) ((d - dmsCoordinate.degrees) * 60.0);
        dmsCoordinate.seconds = (float) (((d - dmsCoordinate.degrees) * 60.0 - dmsCoordinate.minutes) * 60.0);
        return dmsCoordinate;
    }

    private TimeOfDay toTimeOfDay(long timestamp) {
        TimeOfDay timeOfDay = new TimeOfDay();
        Date date = new Date(timestamp);
        // Date's getHours, getMinutes and getSeconds read the timestamp in the default time zone.
        timeOfDay.hours = date.getHours();
        timeOfDay.minutes = date.getMinutes();
        timeOfDay.seconds = date.getSeconds();

        return timeOfDay;
    }

    private DateStamp toDateStamp(long timestamp) {
        DateStamp dateStamp = new DateStamp();
        Date date = new Date(timestamp);
        // Date.getYear gives the year minus 1900 and getMonth counts from 0, so these fields hold
        // those offsets rather than calendar numbers.
        dateStamp.year = date.getYear();
        dateStamp.month = date.getMonth();
        dateStamp.day = date.getDate();
        return dateStamp;
    }

    class DateStamp {
        int year;
        int month;
        int day;
    }

    class TimeOfDay {
        int hours;
        int minutes;
        int seconds;
    }

    class DmsCoordinate {
        int degrees;
        int minutes;
        float seconds;
    }

    class GpsInfo {
        char validity;
        float speed;
        float altitude;
        DmsCoordinate latitude;
        DmsCoordinate longitude;
        TimeOfDay time;
        DateStamp date;
        int satelliteCount;
        int usedSatelliteCount;
        /**
         * Holds satelliteCount filled entries followed by null slots.
         */
        SatelliteInfo[] satellites;
        char unusedStatusA;
        char unusedStatusB;
        char unusedStatusC;
        float unusedFloat;
    }

    class SatelliteInfo {
        int prn;
        float snr;
    }

}
