package com.pellelix.bbm.lib;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.preference.PreferenceManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NotifyingService extends Service {
    private static final HashMap<Integer, Integer> SENSOR_HANDLE_TYPE_MAP = new HashMap<>();
    public static final String TAG = NotifyingService.class.getName();
    public static boolean DEBUG_PERF = true;
    public static StatTrackerBean STAT_TRACKER;
    public static Intent LATEST_BATTERY_INTENT = null;
    public static StatBean LATEST_STATS_UNPLUGGED_REF;

    public EBatteryInfoServiceState mBatteryInfoServiceState = EBatteryInfoServiceState.NOT_INITIALIZED;
    private BatteryManager mBatteryManagerService = null;
    private boolean mIncludeAudio = true;
    private boolean mForceLocalStats = false;
    private double mMyAppPowerUsage = -1.0d;
    private int mBattDischargeLevelStart = 0;
    private int mBattDischargeLevelCurr = 0;
    private boolean mDoWeHaveBatteryStatsPermission = false;

    /**
     * Builds a StatBean for the since-full-charge or since-unplugged window from STAT_TRACKER
     * timers and average-power rates. It also updates mBattDischargeLevelStart,
     * mBattDischargeLevelCurr and mMyAppPowerUsage. STAT_TRACKER and LATEST_BATTERY_INTENT must be
     * set before the call. Each power term is a rate times a time in seconds, summed into
     * powerSince.
     */
    private StatBean getPowerSinceKitKat(long realtime, long uptime, int which) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        long startTime = SystemClock.elapsedRealtime();
        String str = TAG;
        StatBean statBean = new StatBean();
        Integer rootUid = 0;
        statBean.isBasedOnAndroidStats = false;
        StatTrackerBean.EStatsSince since = which == BatteryStatsConstants.STATS_SINCE_CHARGED
                ? StatTrackerBean.EStatsSince.FULL_CHARGE : StatTrackerBean.EStatsSince.UNPLUGGED;
        BatteryAveragePowerStats averagePowerStats = BatteryAveragePowerStats.getInstance(false, getApplicationContext());
        statBean.batRealtimeSinceMs = STAT_TRACKER.getBatteryRealtime(since);
        statBean.onBattery = LATEST_BATTERY_INTENT.getIntExtra("plugged", 0) == 0;
        // Reloaded on every call. A stored 0 means unknown and is replaced below by the current
        // level.
        this.mBattDischargeLevelStart = PreferenceManager.getDefaultSharedPreferences(this).getInt("setting_last_unplug_level", 0);
        int motorolaPercentDrain = Utilities.getMotorolaPercentDrain();
        double level = LATEST_BATTERY_INTENT.getIntExtra("level", 0);
        double scale = LATEST_BATTERY_INTENT.getIntExtra("scale", 100);
        // The doubles avoid integer division and the cast truncates. For example, level 45 of
        // scale 50 gives 90. A missing scale extra counts as 100.
        int levelPercent = (int) ((level / scale) * 100.0d);
        // A positive value from getMotorolaPercentDrain replaces the intent percentage on battery.
        // While plugged, start is raised to at least the last current level.
        if (motorolaPercentDrain > 0) {
            if (statBean.onBattery) {
                this.mBattDischargeLevelCurr = motorolaPercentDrain;
            }
            if (!statBean.onBattery) {
                if (this.mBattDischargeLevelStart < this.mBattDischargeLevelCurr) {
                    this.mBattDischargeLevelStart = this.mBattDischargeLevelCurr;
                }
            }
        }
        if (statBean.onBattery) {
            if (motorolaPercentDrain <= 0) {
                motorolaPercentDrain = levelPercent;
            }
            this.mBattDischargeLevelCurr = motorolaPercentDrain;
            if (this.mBattDischargeLevelStart == 0) {
                this.mBattDischargeLevelStart = motorolaPercentDrain;
            }
        } else {
            this.mBattDischargeLevelCurr = STAT_TRACKER.getBattLevelAtPlug();
            if (this.mBattDischargeLevelStart == 0) {
                this.mBattDischargeLevelStart = this.mBattDischargeLevelCurr;
            }
            if (this.mBattDischargeLevelCurr > this.mBattDischargeLevelStart) {
                this.mBattDischargeLevelCurr = this.mBattDischargeLevelStart;
            }
        }
        statBean.batLevel = this.mBattDischargeLevelCurr;
        statBean.batStartLevel = this.mBattDischargeLevelStart;
        statBean.batLevelSinceCharged = STAT_TRACKER.getBattLevelBaseSinceCharge();
        // On battery this session's drain is added to the earlier base. For example, base 12,
        // start 90 and level 70 give 32.
        if (statBean.onBattery) {
            statBean.batLevelSinceCharged += statBean.batStartLevel - statBean.batLevel;
        }
        Log.d(str, "=================================================");
        if (this.mDoWeHaveBatteryStatsPermission) {
            Log.d(str, "Monitoring Type (Enhanced App Stats - HealthStats): " + this.mBatteryInfoServiceState);
        } else {
            Log.d(str, "Monitoring Type (Local Stats): " + this.mBatteryInfoServiceState);
        }
        Log.d(str, "Realtime: " + (realtime / 1000));
        Log.d(str, "Uptime: " + (uptime / 1000));
        Log.d(str, "BatteryRealtime: " + (statBean.batRealtimeSinceMs / 1000));
        Log.d(str, "BatteryUptime: " + (STAT_TRACKER.getBatteryUptime(since) / 1000));
        Log.d(str, "Battery Unplugged Start Level: " + this.mBattDischargeLevelStart);
        Log.d(str, "Battery Level(current): " + this.mBattDischargeLevelCurr);
        statBean.phoneOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.PHONE).getTotalTime(since);
        statBean.phoneOnPower = (statBean.phoneOnMs * averagePowerStats.getRadioTalk()) / 1000.0d;
        statBean.powerSince += statBean.phoneOnPower;
        Log.d(str, "Phone On Time: " + (statBean.phoneOnMs / 1000) + ", Power: " + statBean.phoneOnPower + ":" + statBean.powerSince);
        statBean.phoneRadioDataOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.PHONE_RADIO_DATA).getTotalTime(since);
        statBean.screenOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.SCREEN).getTotalTime(since);
        statBean.screenOnPower = (statBean.screenOnMs * averagePowerStats.getScreenOn()) / 1000.0d;
        // Screen brightness is assumed to average half of full brightness
        double screenFull = averagePowerStats.getScreenFull() / 2.0d;
        // For example, 60000 ms with screenOn 100 and screenFull 200 gives 60 * (100 + 100) =
        // 12000.
        statBean.screenOnPower = statBean.screenOnPower + ((statBean.screenOnMs * screenFull) / 1000.0d);
        statBean.powerSince += statBean.screenOnPower;
        Log.d(str, "Screen On Time: " + (statBean.screenOnMs / 1000) + ", Power: " + statBean.screenOnPower + ":" + statBean.powerSince);
        int batteryDrainWhileActive = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.SCREEN).getBatteryDrainWhileActive(since);
        statBean.dischargeScreenOn = batteryDrainWhileActive;
        // Screen-off discharge is total discharge minus the screen-on drain. It is not clamped, so
        // it goes negative when the screen-on drain is larger.
        if (since == StatTrackerBean.EStatsSince.FULL_CHARGE) {
            statBean.dischargeScreenOff = ((int) statBean.batLevelSinceCharged) - batteryDrainWhileActive;
        } else {
            statBean.dischargeScreenOff = (int) (statBean.batStartLevel - this.mBattDischargeLevelCurr - batteryDrainWhileActive);
        }
        // Radio time is not split by signal strength here, so all of it is booked and priced in
        // the middle bin.
        int midSignalBin = BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS / 2;
        statBean.phoneRadioOnMs[midSignalBin] = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.PHONE_RADIO).getTotalTime(since);
        statBean.phoneRadioOnPower[midSignalBin] = (averagePowerStats.getRadioOn(midSignalBin) * statBean.phoneRadioOnMs[midSignalBin]) / 1000.0d;
        statBean.powerSince += statBean.phoneRadioOnPower[midSignalBin];
        // Clamped to 0 in case screen-on time exceeds battery uptime.
        statBean.heldAwakeTimeMs = STAT_TRACKER.getBatteryUptime(since) - statBean.screenOnMs;
        if (statBean.heldAwakeTimeMs < 0) {
            statBean.heldAwakeTimeMs = 0L;
        }
        // ms / 1000L is integer division, so only whole seconds count: 1999 ms is charged as 1 s.
        statBean.heldAwakeTimePower = (averagePowerStats.getCpuIdle() + averagePowerStats.getCpuAwake()) * (statBean.heldAwakeTimeMs / 1000L);
        statBean.powerSince += statBean.heldAwakeTimePower;
        Log.d(str, "Held Awake Time: " + (statBean.heldAwakeTimeMs / 1000) + ", Power: " + statBean.heldAwakeTimePower + ":" + statBean.powerSince);
        if (Utilities.isAndroidMorLater()) {
            statBean.dozeTimeMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE).getTotalTime(since);
            statBean.dozeCount = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE).getCount(since);
            Log.d(str, "Doze time: " + (statBean.dozeTimeMs / 1000) + ", Count: " + statBean.dozeCount);
        }
        if (Utilities.isAndroidNorLater()) {
            statBean.dozeTimeLightMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE_LIGHT).getTotalTime(since);
            statBean.dozeCountLight = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE_LIGHT).getCount(since);
            Log.d(str, "Doze (light) time: " + (statBean.dozeTimeLightMs / 1000) + ", Count: " + statBean.dozeCountLight);
        }
        // Idle and rx/tx rates are used when positive; otherwise the bluetoothOn and
        // bluetoothActive rates apply.
        double bluetoothIdle = averagePowerStats.getBluetoothIdle() > 0.0d ? averagePowerStats.getBluetoothIdle() : averagePowerStats.getBluetoothOn();
        double bluetoothActive = averagePowerStats.getBluetoothRx() > 0.0d ? averagePowerStats.getBluetoothRx() + averagePowerStats.getBluetoothTx() : averagePowerStats.getBluetoothActive();
        statBean.bluetoothOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.BLUETOOTH).getTotalTime(since);
        statBean.bluetoothOnPower = (long) (statBean.bluetoothOnPower + ((bluetoothIdle * statBean.bluetoothOnMs) / 1000.0d));
        statBean.bluetoothPingMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.BLUETOOTH_CONNECTED).getTotalTime(since);
        // Connected time longer than on time is treated as inconsistent and dropped to 0.
        if (statBean.bluetoothPingMs > statBean.bluetoothOnMs) {
            statBean.bluetoothPingMs = 0L;
            Log.e(str, "Bluetooth active time > on time...something wrong.  Ignoring... " + statBean.bluetoothPingMs + " : " + statBean.bluetoothOnMs);
        }
        statBean.bluetoothPingPower = statBean.bluetoothPingPower + ((bluetoothActive * statBean.bluetoothPingMs) / 1000.0d);
        Log.d(str, "Bluetooth Time: " + (statBean.bluetoothOnMs / 1000) + ", Power: " + statBean.bluetoothOnPower);
        statBean.powerSince = statBean.powerSince + (statBean.bluetoothOnPower + statBean.bluetoothPingPower);
        Log.d(str, "Bluetooth Ping Count: " + (statBean.bluetoothPingMs / 1000) + ", Power: " + statBean.bluetoothPingPower + ":" + statBean.powerSince);
        statBean.mobileBytesReceived = STAT_TRACKER.getMobileBytesReceived(since);
        if (statBean.mobileBytesReceived < 0) {
            Log.d(str, "Mobile bytes received was < 0 - setting to zero: " + statBean.mobileBytesReceived);
            statBean.mobileBytesReceived = 0L;
        }
        statBean.mobileBytesSent = STAT_TRACKER.getMobileBytesSent(since);
        if (statBean.mobileBytesSent < 0) {
            Log.d(str, "Mobile bytes sent was < 0 - setting to zero: " + statBean.mobileBytesSent);
            statBean.mobileBytesSent = 0L;
        }
        // Wifi bytes are total minus mobile, so mobile is clamped first, and negative results also
        // become 0.
        statBean.wifiBytesReceived = STAT_TRACKER.getTotalBytesReceived(since) - statBean.mobileBytesReceived;
        statBean.wifiBytesSent = STAT_TRACKER.getTotalBytesSent(since) - statBean.mobileBytesSent;
        if (statBean.wifiBytesReceived < 0) {
            Log.d(str, "ERROR:  Wifi total is less than mobile...something bad happened...");
            statBean.wifiBytesReceived = 0L;
        }
        if (statBean.wifiBytesSent < 0) {
            statBean.wifiBytesSent = 0L;
        }
        // The service is fetched once and cached. Below API 21 null is passed on.
        if (Build.VERSION.SDK_INT >= 21 && this.mBatteryManagerService == null) {
            this.mBatteryManagerService = (BatteryManager) getSystemService("batterymanager");
        }
        statBean.currentInMA = BatteryCurrentUtilities.getCurrentInMA(this.mBatteryManagerService, null);
        statBean.kernelWakelocks.clear();
        long kernelWakelockStart = SystemClock.elapsedRealtime();
        if (which == BatteryStatsConstants.STATS_SINCE_CHARGED) {
            statBean.kernelWakelocks.putAll(KernelWakelockUtilities.getStatsLastFullCharge(getApplicationContext()));
        } else {
            statBean.kernelWakelocks.putAll(KernelWakelockUtilities.getStatsLastUnplugged(getApplicationContext()));
        }
        Log.d(str, "Kernel Waklocks took " + (SystemClock.elapsedRealtime() - kernelWakelockStart) + " ms to collect...");
        double averageCostPerByte = getAverageDataCostKitKat(since, statBean.mobileBytesReceived + statBean.mobileBytesSent, statBean.wifiBytesReceived + statBean.wifiBytesSent);
        statBean.averageCostPerByte = averageCostPerByte;
        Log.d(str, "Avg Cost Per Byte: " + averageCostPerByte);
        statBean.isBasedOnAndroidStatsForApps = false;
        double cpuActiveAverage = averagePowerStats.getCpuActiveAverage();
        long appWakelockTimeMs = 0L;
        long appWifiOnMs = 0L;
        // The HealthStats path needs isAndroidPorLater, the battery-stats permission and
        // mForceLocalStats off. Otherwise per-app data comes from STAT_TRACKER.
        if (Utilities.isAndroidPorLater() && this.mDoWeHaveBatteryStatsPermission && !this.mForceLocalStats) {
            statBean.isBasedOnAndroidStatsForApps = true;
            // Any exception here, including from reflection, is only logged.
            // isBasedOnAndroidStatsForApps stays true, with whatever app entries were filled
            // before the failure.
            try {
                SystemHealthManager systemHealthManager = (SystemHealthManager) getSystemService("systemhealth");
                List<ApplicationInfo> installedApplications = getPackageManager().getInstalledApplications(0);
                HashSet<Integer> uidSet = new HashSet<>();
                for (int appIndex = 0; appIndex < installedApplications.size(); appIndex++) {
                    uidSet.add(installedApplications.get(appIndex).uid);
                }
                // uid 0 is always snapshotted so unattributed awake time can be charged to it
                // below.
                uidSet.add(rootUid);
                // The array order pairs uids[index] with uidSnapshots[index], since
                // takeUidSnapshots returns one HealthStats per uid in the order given.
                int[] uids = uidSet.stream().mapToInt(value -> value).toArray();
                // Built once per process and never rebuilt. The handle is read by reflection
                // because getHandle is not public. The -10000 handle is added mapping to itself.
                if (SENSOR_HANDLE_TYPE_MAP.isEmpty()) {
                    List<Sensor> sensorList = ((SensorManager) getApplicationContext().getSystemService("sensor")).getSensorList(-1);
                    Method declaredMethod = Sensor.class.getDeclaredMethod("getHandle", new Class[0]);
                    for (Sensor sensor : sensorList) {
                        SENSOR_HANDLE_TYPE_MAP.put((Integer) declaredMethod.invoke(sensor, new Object[0]), Integer.valueOf(sensor.getType()));
                    }
                    SENSOR_HANDLE_TYPE_MAP.put(-10000, -10000);
                }
                HealthStats[] uidSnapshots = systemHealthManager.takeUidSnapshots(uids);
                int myUid = android.os.Process.myUid();
                boolean audioBugLogged = false;
                boolean videoBugLogged = false;
                for (int index = 0; index < uidSnapshots.length; index++) {
                    int uid = uids[index];
                    StatBean.AppStatBean appStatBean = statBean.appStats.get(uid);
                    if (appStatBean == null) {
                        appStatBean = new StatBean.AppStatBean();
                        appStatBean.appUid = uid;
                        statBean.appStats.put(uid, appStatBean);
                    }
                    StatBean lastUnpluggedStats = LATEST_STATS_UNPLUGGED_REF;
                    // The app's last unplugged entry is passed in only for the unplugged window,
                    // and only when that snapshot also came from HealthStats, so the two sources
                    // are never mixed.
                    StatBean.AppStatBean lastUnpluggedAppStats = (since.equals(StatTrackerBean.EStatsSince.UNPLUGGED) && lastUnpluggedStats != null && lastUnpluggedStats.isBasedOnAndroidStatsForApps) ? lastUnpluggedStats.appStats.get(uid) : null;
                    gatherAppHealthStats(uidSnapshots[index], appStatBean, averagePowerStats, statBean, lastUnpluggedAppStats);
                    appStatBean.averageCostPerByte = averageCostPerByte;
                    for (StatBean.AppStatBean.WakelockStatBean wakelockStatBean : appStatBean.wakelockStats) {
                        appWakelockTimeMs += wakelockStatBean.wakelockTime;
                    }
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Audio/video times spanning nearly the whole battery period are treated as bogus
                    if (sdkInt >= 21 && Math.abs(statBean.batRealtimeSinceMs - appStatBean.audioOnMs) < 100000) {
                        if (!audioBugLogged) {
                            Log.d(TAG, "AudioOn for app: " + uid + " is too high - bug - ignoring..." + (statBean.batRealtimeSinceMs - appStatBean.audioOnMs));
                            audioBugLogged = true;
                        }
                    } else if (!this.mIncludeAudio) {
                        appStatBean.appPower = appStatBean.appPower + (averagePowerStats.getAudio() * appStatBean.audioOnMs) / 1000.0d;
                    }
                    if (sdkInt >= 21 && Math.abs(statBean.batRealtimeSinceMs - appStatBean.videoOnMs) < 100000) {
                        if (!videoBugLogged) {
                            Log.d(TAG, "VideoOn for app: " + uid + " is too high - bug - ignoring..." + (statBean.batRealtimeSinceMs - appStatBean.videoOnMs));
                            videoBugLogged = true;
                        }
                    } else if (!this.mIncludeAudio) {
                        appStatBean.appPower = appStatBean.appPower + (averagePowerStats.getVideo() * appStatBean.videoOnMs) / 1000.0d;
                    }
                    appWifiOnMs += appStatBean.wifiOnMs;
                    // Captured before the loop below adds the CPU term, so in both paths
                    // mMyAppPowerUsage excludes cpuUsageMs times cpuActiveAverage.
                    if (myUid == appStatBean.appUid) {
                        this.mMyAppPowerUsage = appStatBean.getAppPower();
                        Log.d(TAG, "MyApp CPU: " + appStatBean.cpuUsageMs);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "SystemHealthManager not working...", e);
            }
        } else {
            // Only on battery are CPU and network counters refreshed and written with the current
            // level. While plugged, the last stored values are used.
            if (statBean.onBattery) {
                STAT_TRACKER.refreshCpuStats();
                STAT_TRACKER.refreshNetworkStats();
                STAT_TRACKER.writeToDisk(this, this.mBattDischargeLevelCurr);
            }
            int myUid = android.os.Process.myUid();
            for (StatTrackerBean.AppStatTracker appStatTracker : STAT_TRACKER.getAppStatTrackers()) {
                StatBean.AppStatBean appStatBean = statBean.appStats.get(appStatTracker.getUid());
                if (appStatBean == null) {
                    appStatBean = new StatBean.AppStatBean();
                    appStatBean.appUid = appStatTracker.getUid();
                    statBean.appStats.put(appStatBean.appUid, appStatBean);
                }
                // Process names are copied only into an empty entry, so they are not duplicated.
                if (appStatBean.appProcNames.isEmpty()) {
                    appStatBean.appProcNames.addAll(appStatTracker.mProcessNames);
                }
                appStatBean.cpuUsageMs = appStatTracker.getCpuTime(since);
                appStatBean.averageCostPerByte = averageCostPerByte;
                appStatBean.bytesReceived = Math.max(appStatTracker.getTotalBytesReceived(since), 0L);
                appStatBean.bytesSent = Math.max(appStatTracker.getTotalBytesSent(since), 0L);
                if (myUid == appStatBean.appUid) {
                    this.mMyAppPowerUsage = appStatBean.getAppPower();
                    Log.d(TAG, "MyApp CPU: " + appStatBean.cpuUsageMs);
                }
            }
        }
        double totalAppPower = 0.0d;
        // cpuUsageMs is raised to the foreground value only after appPower has used the old value,
        // so the raise does not change appPower.
        for (StatBean.AppStatBean appStatBean : statBean.appStats.values()) {
            appStatBean.appPower += (appStatBean.cpuUsageMs * cpuActiveAverage) / 1000.0d;
            if (appStatBean.cpuUsageMs < appStatBean.cpuUsageForegroundMs) {
                appStatBean.cpuUsageMs = appStatBean.cpuUsageForegroundMs;
            }
            if (appStatBean.cpuUsageForegroundMs > 0.0d) {
                appStatBean.appPowerCpuForeground = (appStatBean.cpuUsageForegroundMs * cpuActiveAverage) / 1000.0d;
            }
            totalAppPower += appStatBean.getAppPower();
        }
        // Awake time not covered by app wakelocks is charged to uid 0
        StatBean.AppStatBean rootAppStatBean = statBean.appStats.get(rootUid);
        if (rootAppStatBean != null) {
            // For example, 600 s held awake with 450 s of app wakelocks adds 150 s to uid 0. This
            // applies only when uid 0 has an entry.
            long unattributedAwakeMs = statBean.heldAwakeTimeMs - appWakelockTimeMs;
            if (unattributedAwakeMs > 0) {
                rootAppStatBean.partialWakeLockMs += unattributedAwakeMs;
            }
        }
        // The idle CPU share of app wakelock time is taken out of held-awake power, which floors
        // at 0.
        double cpuIdlePower = averagePowerStats.getCpuIdle() * (appWakelockTimeMs / 1000L);
        if (cpuIdlePower >= statBean.heldAwakeTimePower) {
            statBean.heldAwakeTimePower = 0.0d;
        } else {
            statBean.heldAwakeTimePower -= cpuIdlePower;
        }
        statBean.powerSince -= cpuIdlePower < statBean.heldAwakeTimePower ? cpuIdlePower : 0.0d;
        statBean.appUsagePower = totalAppPower;
        statBean.powerSince = statBean.powerSince + totalAppPower;
        // App wifi time is subtracted so only unattributed wifi-on time is charged, floored at 0.
        statBean.wifiOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.WIFI).getTotalTime(since);
        statBean.wifiOnMs -= appWifiOnMs;
        if (statBean.wifiOnMs < 0) {
            statBean.wifiOnMs = 0L;
        }
        statBean.wifiOnPower = statBean.wifiOnPower + averagePowerStats.getWifiOn() * (statBean.wifiOnMs / 1000L);
        statBean.powerSince += statBean.wifiOnPower;
        Log.d(str, "Wifi Running: " + (statBean.wifiOnMs / 1000) + ", Power: " + statBean.wifiOnMs + ":" + statBean.powerSince);
        Log.d(str, "App Power: " + statBean.appUsagePower + ":" + statBean.powerSince);
        Log.d(str, "Total Power: " + statBean.powerSince);
        // mMyAppPowerUsage stays -1 when no entry for this uid was seen. A powerSince of 0 makes
        // this log Infinity or NaN.
        Log.d(str, "My App Power %: " + ((this.mMyAppPowerUsage / statBean.powerSince) * 100.0d));
        if (DEBUG_PERF) {
            Log.d(str, "Retrieving PowerSinceKitKat took: " + (SystemClock.elapsedRealtime() - startTime));
        }
        return statBean;
    }
}
