package com.pellelix.bbm.lib;

import android.app.Service;
import android.os.Build;
import android.os.health.HealthStats;
import android.os.health.TimerStat;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NotifyingService extends Service {
    public final static String TAG = NotifyingService.class.getName();

    /**
     * Map of sensor handles to Sensor types used during parsing of HealthStats.
     */
    private static final HashMap<Integer, Integer> SENSOR_HANDLE_TYPE_MAP = new HashMap<>();

    public static StatTrackerBean STAT_TRACKER;

    private boolean mIncludeSensors = true;

    /**
     * Fills appStatBean from cumulative HealthStats counters. When prevAppStatBean is non-null,
     * each counter becomes the change since that earlier snapshot. When it is null, the values are
     * the raw totals. appPower is only ever added to, never reset, so the caller controls its
     * starting value.
     */
    private void gatherAppHealthStats(HealthStats appStats, StatBean.AppStatBean appStatBean,
                                      BatteryAveragePowerStats powerStats, StatBean stat, StatBean.AppStatBean prevAppStatBean) {

        /*----------------------------
         * Gather ProcessStats
         ------------------------------*/
        if (appStats.hasStats(10014)) {
            Map<String, HealthStats> processStats = appStats.getStats(10014);
            // Process names
            Set<String> keySet = processStats.keySet();
            appStatBean.appProcNames.addAll(keySet);
            for (HealthStats healthStats1 : processStats.values()) {
                // Adds every process's value onto the bean's current field, so the field is
                // expected to start at zero before this call.
                appStatBean.cpuUsageForegroundMs += Utilities.getHealthStatMeasurement(healthStats1, 30006);
            }
            if (prevAppStatBean != null) {
                // The previous value is subtracted once, after all processes have been summed.
                appStatBean.cpuUsageForegroundMs -= prevAppStatBean.cpuUsageForegroundMs;
            }
        }
        // CPU
        appStatBean.cpuUsageMs = Utilities.getHealthStatMeasurement(appStats, 10062);
        appStatBean.cpuUsageMs += Utilities.getHealthStatMeasurement(appStats, 10063);
        if (prevAppStatBean != null) {
            appStatBean.cpuUsageMs -= prevAppStatBean.cpuUsageMs;
        }

        /*--------------------------
         * Gather WAKELOCKS
         ----------------------------*/
        int wakelockCount = 0;
        double wakelockTimeMs = 0;
        if (appStats.hasTimers(10006)) {
            Map<String, TimerStat> wakelocks = appStats.getTimers(10006);
            for (String wakelockName : wakelocks.keySet()) {
                TimerStat wakelockStat = wakelocks.get(wakelockName);

                long wlTimerTime = wakelockStat.getTime();
                int wlTimerNum = wakelockStat.getCount();
                // A wakelock with zero time and zero count is not recorded. Its zeros still flow
                // into the totals below, which leaves them unchanged.
                if (wlTimerNum > 0 || wlTimerTime > 0) {
                    //If prevAppStatBean wakelock exists, adjust for it
                    if (prevAppStatBean != null) {
                        // Matches by name and uses only the first match. A wakelock missing from
                        // the previous run keeps its full cumulative value.
                        for (StatBean.AppStatBean.WakelockStatBean prevWakelockStatBean : prevAppStatBean.wakelockStats) {
                            if (wakelockName.equals(prevWakelockStatBean.wakelockName)) {
                                wlTimerTime -= prevWakelockStatBean.wakelockTime;
                                wlTimerNum -= prevWakelockStatBean.wakelockNum;
                                break;
                            }
                        }
                    }

                    appStatBean.wakelockStats.add(new StatBean.AppStatBean.WakelockStatBean(wakelockName, wlTimerTime, wlTimerNum));  //Adjusted values
                }
                // The totals take the adjusted numbers, so they are deltas whenever a previous
                // entry matched.
                wakelockTimeMs += wlTimerTime;
                wakelockCount += wlTimerNum;
            }
        }
        appStatBean.partialWakeLockMs = wakelockTimeMs;
        appStatBean.partialWakeLockCount = wakelockCount;
        // Charged at the CPU idle rate per second of wakelock. For example, 2000 ms at a rate of
        // 10 gives 2000 * 10 / 1000 = 20.
        appStatBean.appPower += ((double) appStatBean.partialWakeLockMs * powerStats.getCpuIdle() / 1000);

        // WAKEUPS
        if (appStats.hasStats(10015)) {
            Map<String, HealthStats> wakeups = appStats.getStats(10015);
            for (HealthStats stats : wakeups.values()) {
                Map<String, Long> measurements = Utilities.getHealthStatMeasurements(stats, 40002);
                for (Long l : measurements.values()) {
                    appStatBean.numWakeups += l;
                }
            }
        }
        // The wakeup total is summed over every wakeup entry before the previous total is removed.
        appStatBean.numWakeups -= (prevAppStatBean != null) ? prevAppStatBean.numWakeups : 0;

        // AUDIO TIMER
        long timerAudioTime = Utilities.getHealthStatTimer(appStats, 10032).getTime();
        appStatBean.audioOnMs = timerAudioTime;
        appStatBean.audioOnMs -= (prevAppStatBean != null) ? prevAppStatBean.audioOnMs : 0;

        // VIDEO TIMER
        long timerVideoTime = Utilities.getHealthStatTimer(appStats, 10033).getTime();
        appStatBean.videoOnMs = timerVideoTime;
        appStatBean.videoOnMs -= (prevAppStatBean != null) ? prevAppStatBean.videoOnMs : 0;

        // BYTES
        double bytes;
        bytes = Utilities.getHealthStatMeasurement(appStats, 10048);  //Mobile
        appStatBean.bytesReceived = bytes - ((prevAppStatBean != null) ? prevAppStatBean.bytesReceived : 0);
        bytes = Utilities.getHealthStatMeasurement(appStats, 10050);  //Wi-Fi
        appStatBean.wifiBytesReceived = bytes - ((prevAppStatBean != null) ? prevAppStatBean.wifiBytesReceived : 0);
        bytes = Utilities.getHealthStatMeasurement(appStats, 10049);  //Mobile
        appStatBean.bytesSent = bytes - ((prevAppStatBean != null) ? prevAppStatBean.bytesSent : 0);
        bytes = Utilities.getHealthStatMeasurement(appStats, 10051);  //Wi-Fi
        appStatBean.wifiBytesSent = bytes - ((prevAppStatBean != null) ? prevAppStatBean.wifiBytesSent : 0);

        appStatBean.bytesReceived = appStatBean.mobileBytesReceived + appStatBean.wifiBytesReceived;
        appStatBean.bytesSent = appStatBean.mobileBytesSent + appStatBean.wifiBytesSent;

        // WIFI TIMER
        long timerWifiTime = Utilities.getHealthStatMeasurement(appStats, 10028);
        appStatBean.wifiOnMs = timerWifiTime;
        appStatBean.wifiOnMs -= (prevAppStatBean != null) ? prevAppStatBean.wifiOnMs : 0;

        /*
         * SENSORS
         */
        if (appStats.hasTimers(10012)) {
            Map<String, TimerStat> sensorTimers = appStats.getTimers(10012);
            for (String key : sensorTimers.keySet()) {
                try {
                    double sensorPower = 0;
                    // Timer keys are parsed as decimal sensor handles. A key that does not parse
                    // is logged and skipped by the catch below, and the remaining sensors are
                    // still processed.
                    Integer sensorHandle = Integer.parseInt(key);
                    Integer sensorType = SENSOR_HANDLE_TYPE_MAP.get(sensorHandle);
                    // An unmapped handle becomes -1. The default branch and both adjustments
                    // ignore negative types, so such a sensor stores nothing and adds no power.
                    if (sensorType == null) {
                        sensorType = -1;
                    }

                    TimerStat sensorTimer = sensorTimers.get(key);
                    long sensorTime = sensorTimer.getTime();
                    int sensorGetCount = sensorTimer.getCount();

                    switch (sensorType) {
                        case -10000:
                            // GPS handle, accounted for separately below
                            break;

                        case 1:
                            // The stored time is written before the cap below, so only the time
                            // used for power is limited to screenOnMs.
                            if (appStatBean.sensors.length > sensorType) {
                                sensorPower = powerStats.getSensor(sensorType);
                                appStatBean.sensors[sensorType] = sensorTime;
                                appStatBean.sensorsCount[sensorType] = sensorGetCount;
                                // Power is only counted while the screen was on
                                if (sensorTime > stat.screenOnMs) {
                                    sensorTime = stat.screenOnMs;
                                }
                            }
                            break;

                        default:
                            // The bounds check keeps handle types beyond the bean's sensor arrays
                            // from being indexed.
                            if (sensorType >= 0 && appStatBean.sensors.length > sensorType) {
                                sensorPower = powerStats.getSensor(sensorType);
                                appStatBean.sensors[sensorType] = sensorTime;
                                appStatBean.sensorsCount[sensorType] = sensorGetCount;
                            }
                            break;
                    }

                    // Adjust sensorTime by previous run
                    if (prevAppStatBean != null && sensorType >= 0 && sensorType < prevAppStatBean.sensors.length) {
                        // The subtraction is applied after the raw timer value has been stored for
                        // this run.
                        appStatBean.sensors[sensorType] -= prevAppStatBean.sensors[sensorType];
                    }

                    // Adjust sensor count by previous run
                    if (prevAppStatBean != null && sensorType >= 0 && sensorType < prevAppStatBean.sensors.length) {
                        appStatBean.sensorsCount[sensorType] -= prevAppStatBean.sensorsCount[sensorType];
                    }

                    // With sensors excluded, the sensor times and counts are still recorded, but
                    // no power is added.
                    if (mIncludeSensors) {
                        appStatBean.appPower += (sensorPower * sensorTime / 1000);
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Error converting sensor...skipping " + key);
                }
            }
        }

        /*--------------------------------------------------
         * GPS - use the GPS timer, not the sensor GPS handle
         -----------------------------------------------------*/
        double timerGpsOn = Utilities.getHealthStatTimer(appStats, 10011).getTime();
        appStatBean.sensorGpsMs = timerGpsOn;
        appStatBean.sensorGpsMs -= (prevAppStatBean != null) ? prevAppStatBean.sensorGpsMs : 0;

        // GPS power uses the adjusted GPS time. For example, 30000 ms at a rate of 4 adds 120.
        appStatBean.appPower += (powerStats.getGpsOn() * appStatBean.sensorGpsMs / 1000);
    }

    /**
     * Calculate Average Data Cost using phone specific and general assumptions
     */
    private double getAverageDataCost(Object mapBattStats, int which, long realTime, long mobileBytes, long wifiBytes) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        BatteryAveragePowerStats powerStats = BatteryAveragePowerStats.getInstance(false, getApplicationContext());

        // The power figures are divided by 3600. For example, 7200 becomes 2.0.
        double activeWifiSecs = powerStats.getWifiActive() / 3600.0;
        double activeRadioSecs = powerStats.getRadioActive() / 3600.0;

        long timeRxTxActiveSec;
        // Above SDK 19 the two-argument getMobileRadioActiveTime is looked up. Older levels use
        // getRadioDataUptime with no arguments. Both results are divided by 1000.
        if (Build.VERSION.SDK_INT > 19) {// code requiring API-20
            final Method getMobileRadioActiveTime = getMethod(Class.forName("com.android.internal.os.BatteryStatsImpl"), "getMobileRadioActiveTime", long.class, int.class);
            timeRxTxActiveSec = (Long) (getMobileRadioActiveTime.invoke(mapBattStats, realTime, which)) / 1000;
        } else {
            final Method getRadioDataUptimeMs = getMethod(Class.forName("com.android.internal.os.BatteryStatsImpl"), "getRadioDataUptime");
            timeRxTxActiveSec = (Long) (getRadioDataUptimeMs.invoke(mapBattStats)) / 1000;
        }

        Log.d(TAG, "Radio Data Uptime (sec): " + timeRxTxActiveSec);

        final long bps;
        // For example, 1000 bytes with a time of 10 gives 1000 * 8 * 1000 / 10 = 800000. A zero
        // time falls back to 700000, which avoids division by zero.
        if (timeRxTxActiveSec != 0)
            bps = (mobileBytes * 8 * 1000) / timeRxTxActiveSec;
        else
            bps = 700000;   //700kbps

        //*---------------------------------------------------------
        final double avgMobileCostPerByte = (bps > 0) ? activeRadioSecs / (bps / 8) : 0;
        //Wi-Fi converted to bytes / 8bits_per_byte * 2.5Mbps_per_sec
        final double avgWifiCostPerByte = activeWifiSecs / (312500);
        //*---------------------------------------------------------

        long totalBytes = wifiBytes + mobileBytes;
        // Weighted average of the two costs. For example, 1000 mobile and 3000 Wi-Fi bytes give
        // (1000m + 3000w) / 4000. No bytes returns 0.
        if (totalBytes != 0)
            return (avgMobileCostPerByte * mobileBytes + avgWifiCostPerByte * wifiBytes) / totalBytes;
        else
            return 0;
    }

    /**
     * Calculate Average Data Cost using phone specific and general assumptions
     */
    private double getAverageDataCostKitKat(StatTrackerBean.EStatsSince statsSince, long mobileBytes, long wifiBytes) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        BatteryAveragePowerStats powerStats = BatteryAveragePowerStats.getInstance(false, getApplicationContext());

        double activeWifiSecs = powerStats.getWifiActive() / 3600.0;
        double activeRadioSecs = powerStats.getRadioActive() / 3600.0;

        final long dataCallUptimeMs;
        // STAT_TRACKER is static and must be assigned before this call.
        dataCallUptimeMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.PHONE_RADIO_DATA).getTotalTime(statsSince);
        long dataCallUptimeSec = dataCallUptimeMs;

        final long bps;
        if (dataCallUptimeSec != 0)
            bps = (mobileBytes * 8 * 1000) / dataCallUptimeSec;
        else
            bps = 700000;   //700kbps

        Log.d(TAG, "Radio Data Uptime & Bps (sec): " + dataCallUptimeSec + " / " + bps);

        //*---------------------------------------------------------
        // Mobile cost is based on a fixed 700kbps (87500 bytes per second)
        final double avgMobileCostPerByte = activeRadioSecs / 87500.0;
        //Wi-Fi converted to bytes / 8bits_per_byte * 2.5Mbps_per_sec
        final double avgWifiCostPerByte = activeWifiSecs / (312500);
        //*---------------------------------------------------------

        long totalBytes = wifiBytes + mobileBytes;
        if (totalBytes != 0)
            return (avgMobileCostPerByte * mobileBytes + avgWifiCostPerByte * wifiBytes) / totalBytes;
        else
            return 0;
    }
}
