package com.pellelix.bbm.lib;

import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.util.SparseArray;
import com.pellelix.bbm.R;
import com.pellelix.bbm.rootcompanion.IBatteryStatsService;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Service that reads BatteryStatsImpl counters through reflection and turns them into a StatBean
 * of times and power estimates.
 */
@SuppressWarnings({"deprecation"})
public class NotifyingService extends Service {


    public static final String TAG = NotifyingService.class.getName();

    // Sensor handle to sensor type
    private static final HashMap<Integer, Integer> SENSOR_HANDLE_TYPE_MAP = new HashMap<>();

    // Type of Monitoring Possible
    public enum EBatteryInfoServiceState {
        NORMAL,
        HELPER_SERVICE_CONNECTED,
        HELPER_SERVICE_DISCONNECTED,
        HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION,
        HELPER_SERVICE_NOT_NEEDED,
        HELPER_SERVICE_NONE,
        NOT_INITIALIZED
    }

    // Only HELPER_SERVICE_CONNECTED lets the helper service be used for the current reading.
    public EBatteryInfoServiceState mBatteryInfoServiceState = EBatteryInfoServiceState.NOT_INITIALIZED;

    private BatteryManager mBatteryManagerService = null;

    // Whether sensor time is counted in app power
    private boolean mIncludeSensors = true;

    private boolean mIncludeAudio = true;

    // Power used by this app
    private double mMyAppPowerUsage = -1f;

    // Battery Start, Current Level
    private int mBattDischargeLevelStart = 0;
    private int mBattDischargeLevelCurr = 0;

    // Set to true once the device returns no usable cpu speed step metrics
    private boolean mDoesThisDeviceSuckAtGivingCpuSpeedStepMetrics = false;

    // Helper service, used for the current reading while it is connected
    private IBatteryStatsService mKitKatBatteryStatsService = null;

    /**
     * Get Power Info Since X Stat Type (Unplugged, etc)
     *
     * @param stats          - BatteryStatsImpl instance
     * @param rawRealtime    - Real Time
     * @param rawUptime      - Up Time
     * @param statsType      - Since Unplugged, Charged
     * @return statBean - All Stats Filled
     */
    private StatBean getPowerSince(Object stats, long rawRealtime, long rawUptime, int statsType) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException,
            NoSuchMethodException, ClassNotFoundException {

        // Reflection failures outside the try blocks propagate out of this method through its
        // throws clause. Only the discharge amounts, KitKat data uptime, doze, kernel wakelocks,
        // per-app network bytes and global wifi running time are guarded.
        StatBean result = new StatBean();

        // Set Calculation Values
        final long realtime = rawRealtime * 1000;
        final long uptime = rawUptime * 1000;

        final BatteryAveragePowerStats bat = BatteryAveragePowerStats.getInstance(false, getApplicationContext());

        // Class.forName throws ClassNotFoundException when the class is not present on the device.
        final Class<?> stats_class = Class.forName("com.android.internal.os.BatteryStatsImpl");

        // Base times
        long realtimeSince = (Long) getMethod(stats_class, "computeRealtime", new Class[]{long.class, int.class}).invoke(stats, realtime, statsType);
        long uptimeSince = (Long) getMethod(stats_class, "computeUptime", new Class[]{long.class, int.class}).invoke(stats, uptime, statsType);
        long batRealtime = (Long) getMethod(stats_class, "computeBatteryRealtime", new Class[]{long.class, int.class}).invoke(stats, realtime, statsType);
        result.batRealtimeSinceMs = batRealtime / 1000;
        result.onBattery = (Boolean) getMethod(stats_class, "getIsOnBattery").invoke(stats);
        long batUptime = (Long) getMethod(stats_class, "computeBatteryUptime", new Class[]{long.class, int.class}).invoke(stats, uptime, statsType);

        // Get Starting, Current Levels
        result.batStartLevel = mBattDischargeLevelStart = (Integer) getMethod(stats_class, "getDischargeStartLevel").invoke(stats);
        mBattDischargeLevelCurr = (Integer) getMethod(stats_class, "getDischargeCurrentLevel").invoke(stats);

        // Motorola reports its own drain percentage
        int percentDrained = Utilities.getMotorolaPercentDrain();
        // Only a positive vendor figure overrides the framework levels; 0 or a negative value
        // keeps them. While plugged in, the start level is raised to the current level so that
        // start minus current never goes negative. For example, start 40 with current 55 gives
        // start 55.
        if (percentDrained > 0) {

            if (result.onBattery) {
                mBattDischargeLevelCurr = percentDrained;
            }

            if (!result.onBattery && mBattDischargeLevelStart < mBattDischargeLevelCurr) {
                mBattDischargeLevelStart = mBattDischargeLevelCurr;
                result.batStartLevel = mBattDischargeLevelStart;
            }
        }

        result.batLevel = mBattDischargeLevelCurr;

        // Calculate Most Battery  Drained
        try {
            long batLevelSinceCharged = (Integer) getMethod(stats_class, "getHighDischargeAmountSinceCharge").invoke(stats);
            // This keeps the larger of the framework's high discharge amount and start minus
            // current. For example, a framework value of 12 with start 90 and current 75 gives 15.
            // If the getter fails, the start level itself is used.
            if (batLevelSinceCharged >= result.batStartLevel - result.batLevel) {
                result.batLevelSinceCharged = batLevelSinceCharged;
            } else {
                result.batLevelSinceCharged = result.batStartLevel - result.batLevel;
            }
        } catch (Exception e) {
            result.batLevelSinceCharged = result.batStartLevel;
        }

        Log.d(TAG, "=================================================");
        Log.d(TAG, "Monitoring Type: " + mBatteryInfoServiceState);
        Log.d(TAG, "Battery Realtime: " + result.batRealtimeSinceMs / 1000L);
        Log.d(TAG, "Battery Uptime: " + (batUptime / 1000) / 1000L);
        Log.d(TAG, "Realtime: " + realtimeSince / 1000L / 1000L);
        Log.d(TAG, "Uptime: " + uptimeSince / 1000L / 1000L);
        Log.d(TAG, "Battery Unplugged Start Level: " + mBattDischargeLevelStart);
        Log.d(TAG, "Battery Level(current): " + mBattDischargeLevelCurr);


        /** Phone Time and Power
         *   ..............................................................................**/
        result.phoneOnMs = (Long) getMethod(stats_class, "getPhoneOnTime", long.class, int.class).invoke(stats, batRealtime, statsType) / 1000L;
        // Time in ms times the power-profile value, divided by 1000, gives power-seconds, the unit
        // every term added to powerSince uses. For example, 60,000 ms at 200 gives 12,000.
        result.phoneOnPower = result.phoneOnMs * bat.getRadioTalk() / 1000f;

        result.powerSince += result.phoneOnPower;
        Log.d(TAG, "Phone On Time: " + result.phoneOnMs / 1000L + ", Power: " + result.phoneOnPower + ":" + result.powerSince);

        if (android.os.Build.VERSION.SDK_INT <= 19) {

            try {
                // Read only up to KitKat; a failure leaves the field at its default.
                result.phoneRadioDataOnMs = (Long) getMethod(stats_class, "getRadioDataUptime").invoke(stats) / 1000L;
            } catch (Exception ignored) {

            }
        } // KitKat and earlier


        /** Screen Time and Power
         *   ..............................................................................**/

        result.screenOnMs = (Long) getMethod(stats_class, "getScreenOnTime", long.class, int.class).invoke(stats, batRealtime, statsType) / 1000L;
        result.screenOnPower = result.screenOnMs * bat.getScreenOn();

        final double screenMaxPower = bat.getScreenFull();

        // Screen power per brightness bin
        final Method getScreenTimeUID = getMethod(stats_class, "getScreenBrightnessTime", new Class[]{int.class, long.class, int.class});
        for (int k = 0; k < BatteryStatsConstants.NUM_SCREEN_BRIGHTNESS_BINS; k++) {
            // Each brightness bin is charged at its midpoint share of full-screen power, (k + 0.5)
            // / bins. With 5 bins, bin 0 is charged at 10% and bin 4 at 90%.
            final double brightnessAdjustment = ((float) k + (float) 0.5);
            final double binDiv = (double) BatteryStatsConstants.NUM_SCREEN_BRIGHTNESS_BINS;
            final long screenOnTimeUid = (Long) getScreenTimeUID.invoke(stats, k, batRealtime, statsType) / 1000L;
            result.screenOnBrightnessMs[k] = screenOnTimeUid;
            double percentageBrightness = (double) (brightnessAdjustment * screenMaxPower / binDiv);

            double powerForBin = percentageBrightness * screenOnTimeUid;
            // The per-bin value is stored already divided by 1000. The running total stays in ms
            // units and is divided once after the loop, together with the base screen-on term.
            result.screenOnPowerBrightnessMs[k] = powerForBin / 1000f;

            // Accumulate Total
            result.screenOnPower += powerForBin;
        } // Calculate Screen Power

        // Save
        result.screenOnPower = result.screenOnPower / 1000f;

        // Total Power
        result.powerSince += result.screenOnPower;
        Log.d(TAG, "Screen On Time: " + result.screenOnMs / 1000L + ", Power: " + result.screenOnPower + ":" + result.powerSince);

        // DISCHARGE DATA ..............................................................................

        int discAmountScreenOn = -1;
        int discAmountScreenOff = -1;

        if (android.os.Build.VERSION.SDK_INT >= 10) {
            try {
                // On Q or later, or for any stats type other than since-unplugged, the
                // since-charge discharge getters are used; otherwise the plain ones are. Doze
                // discharge below follows the same rule.
                if (Utilities.isAndroidQorLater() || statsType != BatteryStatsConstants.STATS_SINCE_UNPLUGGED) {

                    discAmountScreenOn = (Integer) getMethod(stats_class, "getDischargeAmountScreenOnSinceCharge").invoke(stats, new Object[]{});
                    discAmountScreenOff = (Integer) getMethod(stats_class, "getDischargeAmountScreenOffSinceCharge").invoke(stats, new Object[]{});
                } else {
                    discAmountScreenOn = (Integer) getMethod(stats_class, "getDischargeAmountScreenOn").invoke(stats, new Object[]{});
                    discAmountScreenOff = (Integer) getMethod(stats_class, "getDischargeAmountScreenOff").invoke(stats, new Object[]{});
                }

            } catch (Exception techDifs) {
                // Values that could not be read stay at -1
            }
        }
        // A value stays -1 when the SDK is below 10 or the getter failed.
        result.dischargeScreenOn = discAmountScreenOn;
        result.dischargeScreenOff = discAmountScreenOff;


        // O_MR1 DATA  ..............................................................................
        if (Utilities.isAndroidOMR1orLater()) {
            // This call is not inside a try, so on O_MR1 or later a missing getter aborts the
            // whole method.
            result.screenDozeMs = (Long) getMethod(stats_class, "getScreenDozeTime", long.class, int.class).invoke(stats, batRealtime, statsType) / 1000L;

            // DISCHARGE DATA ..............................................................................
            if (Utilities.isAndroidQorLater() || statsType != BatteryStatsConstants.STATS_SINCE_UNPLUGGED) {
                result.dischargeScreenDoze = (Integer) getMethod(stats_class, "getDischargeAmountScreenDozeSinceCharge").invoke(stats, new Object[]{});
            } else {
                result.dischargeScreenDoze = (Integer) getMethod(stats_class, "getDischargeAmountScreenDoze").invoke(stats, new Object[]{});
            }
        } // O_MR1 Addition


        /** RADIO On and Scan Time and Power
         *   ..............................................................................**/
        if (Utilities.deviceHasTelephonyCapability(getApplicationContext())) {
            // Without telephony, the radio bins and scanning fields keep their initial values.
            // Scanning power is still added to powerSince below.
            final int NUM_SIGNAL_STRENGTH_BINS = BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS;
            // Radio On
            final Method getPhoneSignalStrTime = getMethod(stats_class, "getPhoneSignalStrengthTime", new Class[]{
                    int.class, long.class, int.class
            });
            for (int k = 0; k < NUM_SIGNAL_STRENGTH_BINS; k++) {
                result.phoneRadioOnMs[k] = (Long) getPhoneSignalStrTime.invoke(stats, k, batRealtime, statsType) / 1000L;
                result.phoneRadioOnPower[k] += result.phoneRadioOnMs[k] * bat.getRadioOn(k) / 1000f;

                result.powerSince += result.phoneRadioOnPower[k];
                Log.d(TAG, "Radio Power: " + k + ":" + result.phoneRadioOnMs[k] / 1000L + ", Power: " + result.phoneRadioOnPower[k]);
            }

            // Scanning Time
            result.phoneRadioScanningMs = (Long) getMethod(stats_class, "getPhoneSignalScanningTime", long.class, int.class
            ).invoke(stats, batRealtime, statsType) / 1000L;
            // Scanning time is truncated to whole seconds before it is multiplied, so 59,999 ms
            // counts as 59 s.
            result.phoneRadioScanningPower = bat.getRadioScan() * (result.phoneRadioScanningMs / 1000L);
        } // Only if telephony capability


        result.powerSince += result.phoneRadioScanningPower;
        Log.d(TAG, "Radio Scanning: " + (result.phoneRadioScanningMs / 1000L) + ", Power: " + result.phoneRadioScanningPower + ":" + result.powerSince);


        /** Held Awake Calcs
         *   ..............................................................................**/
        result.heldAwakeTimeMs = ((batUptime - (result.screenOnMs * 1000L)) / 1000L);
        // Held-awake time is battery uptime minus screen-on time, both in microseconds. It is
        // clamped when screen time exceeds uptime; for example, 3,000 s of uptime against 3,200 s
        // of screen time reports 0 rather than -200 s.
        if (result.heldAwakeTimeMs < 0) {
            result.heldAwakeTimeMs = 0;
        }

        // Whole seconds of held-awake time are charged at CPU idle plus CPU awake.
        result.heldAwakeTimePower = result.heldAwakeTimeMs / 1000L * (bat.getCpuIdle() + bat.getCpuAwake());
        result.powerSince += result.heldAwakeTimePower;
        Log.d(TAG, "Held Awake Time: " + (result.heldAwakeTimeMs / 1000L) + ", Power: " + result.heldAwakeTimePower + ":" + result.powerSince);


        /** DOZE Impact on Phone
         *   ..............................................................................*/
        if (Utilities.isAndroidMorLater()) {

            try {
                // N and later split doze into deep and light modes. On M only the deep fields are
                // filled and the light fields keep their initial values.
                if (Utilities.isAndroidNorLater()) {

                    final Method getDeviceDozeModeTime = getMethod(stats_class, "getDeviceIdleModeTime", new Class[]{int.class, long.class, int.class});
                    final Method getDeviceDozeModeCount = getMethod(stats_class, "getDeviceIdleModeCount", new Class[]{int.class, int.class});
                    final Method getDeviceDozeModeTimeMaint = getMethod(stats_class, "getDeviceIdlingTime", new Class[]{int.class, long.class, int.class});
                    final Method getDeviceDozeModeCountMaint = getMethod(stats_class, "getDeviceIdlingCount", new Class[]{int.class, int.class});


                    result.dozeTimeMs = (Long) getDeviceDozeModeTime.invoke(stats, BatteryStatsConstants.DEVICE_IDLE_MODE_DEEP, batRealtime, statsType) / 1000L;
                    result.dozeTimeLightMs = (Long) getDeviceDozeModeTime.invoke(stats, BatteryStatsConstants.DEVICE_IDLE_MODE_LIGHT, batRealtime, statsType) / 1000L;
                    result.dozeCount = (Integer) getDeviceDozeModeCount.invoke(stats, BatteryStatsConstants.DEVICE_IDLE_MODE_DEEP, statsType);
                    result.dozeCountLight = (Integer) getDeviceDozeModeCount.invoke(stats, BatteryStatsConstants.DEVICE_IDLE_MODE_LIGHT, statsType);

                    result.dozeTimeIncludingMaintenanceMs = (Long) getDeviceDozeModeTimeMaint.invoke(stats, BatteryStatsConstants.DEVICE_IDLE_MODE_DEEP, batRealtime, statsType) / 1000L;
                    result.dozeTimeLightIncludingMaintenanceMs = (Long) getDeviceDozeModeTimeMaint.invoke(stats, BatteryStatsConstants.DEVICE_IDLE_MODE_LIGHT, batRealtime, statsType) / 1000L;
                    result.dozeCountIncludingMaintenance = (Integer) getDeviceDozeModeCountMaint.invoke(stats, BatteryStatsConstants.DEVICE_IDLE_MODE_DEEP, statsType);
                    result.dozeCountLightIncludingMaintenance = (Integer) getDeviceDozeModeCountMaint.invoke(stats, BatteryStatsConstants.DEVICE_IDLE_MODE_LIGHT, statsType);


                } else {

                    final Method getDeviceDozeModeTime = getMethod(stats_class, "getDeviceIdleModeEnabledTime", new Class[]{long.class, int.class});
                    final Method getDeviceDozeModeCount = getMethod(stats_class, "getDeviceIdleModeEnabledCount", new Class[]{int.class});
                    final Method getDeviceDozeModeTimeMaint = getMethod(stats_class, "getDeviceIdlingTime", new Class[]{long.class, int.class});
                    final Method getDeviceDozeModeCountMaint = getMethod(stats_class, "getDeviceIdlingCount", new Class[]{int.class});

                    result.dozeTimeMs = (Long) getDeviceDozeModeTime.invoke(stats, batRealtime, statsType) / 1000L;
                    result.dozeCount = (Integer) getDeviceDozeModeCount.invoke(stats, statsType);
                    result.dozeTimeIncludingMaintenanceMs = (Long) getDeviceDozeModeTimeMaint.invoke(stats, batRealtime, statsType) / 1000L;
                    result.dozeCountIncludingMaintenance = (Integer) getDeviceDozeModeCountMaint.invoke(stats, statsType);
                }

                Log.d(TAG, "Doze time: " + (result.dozeTimeMs / 1000L) + ", Count: " + result.dozeCount + " Doze time (inc. maint): " + (result.dozeTimeIncludingMaintenanceMs / 1000L) + ", Count: " + result.dozeCountIncludingMaintenance);
                if (Utilities.isAndroidNorLater()) {
                    Log.d(TAG, "Doze time light: " + (result.dozeTimeLightMs / 1000L) + ", Count: " + result.dozeCountLight + " Doze time light (inc. maint): " + (result.dozeTimeLightIncludingMaintenanceMs / 1000L) + ", Count: " + result.dozeCountLightIncludingMaintenance);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error retrieving doze info - this shouldn't happen...", ex);
            }
        } // Doze Stats

        /** Bluetooth Power
         *   ..............................................................................**/
        if (Utilities.isAndroidMorLater()) {

            // Bluetooth figures are used from M on only when the framework reports controller
            // activity; otherwise the Bluetooth fields keep their initial values.
            boolean includesBTData = (Boolean) getMethod(stats_class, "hasBluetoothActivityReporting").invoke(stats);

            if (includesBTData) {

                // Get Bluetooth Data
                long btRxTime = 0;
                long btTxTime = 0;
                long btIdleTime = 0;
                double btPower = 0;

                if (Utilities.isAndroidNorLater()) {

                    final Class<?> btCntrl = Class.forName("android.os.BatteryStats$ControllerActivityCounter");
                    final Class<?> longCounterClass = Class.forName("android.os.BatteryStats$LongCounter");

                    final Method getBluetoothControllerActivity = getMethod(stats_class, "getBluetoothControllerActivity");
                    final Method getBluetoothControllerActivityIdle = getMethod(btCntrl, "getIdleTimeCounter");
                    final Method getBluetoothControllerActivityIdlePower = getMethod(btCntrl, "getPowerCounter");
                    final Method getBluetoothControllerActivityRx = getMethod(btCntrl, "getRxTimeCounter");
                    final Method getBluetoothControllerActivityTx = getMethod(btCntrl, "getTxTimeCounters");
                    final Method getBluetoothCount = getMethod(longCounterClass, "getCountLocked", int.class);

                    final Object btControllerActivity = getBluetoothControllerActivity.invoke(stats);
                    final Object idleActivity = getBluetoothControllerActivityIdle.invoke(btControllerActivity);
                    final Object powerActivity = getBluetoothControllerActivityIdlePower.invoke(btControllerActivity);
                    final Object rxActivity = getBluetoothControllerActivityRx.invoke(btControllerActivity);
                    final Object[] txActivity = (Object[]) getBluetoothControllerActivityTx.invoke(btControllerActivity);

                    // A null counter counts as 0. Transmit time is the sum over every tx counter
                    // in the array.
                    btIdleTime = idleActivity == null ? 0 : (Long) getBluetoothCount.invoke(idleActivity, statsType);
                    if (txActivity != null) {
                        for (Object tx : txActivity) {
                            btTxTime += tx == null ? 0 : (Long) getBluetoothCount.invoke(tx, statsType);
                        }
                    }

                    btRxTime = rxActivity == null ? 0 : (Long) getBluetoothCount.invoke(rxActivity, statsType);
                    btPower = powerActivity == null ? 0 : (Long) getBluetoothCount.invoke(powerActivity, statsType) / 1000L;
                } else {

                    final Method getBluetoothControllerActivity = getMethod(stats_class, "getBluetoothControllerActivity", new Class[]{int.class, int.class});
                    btIdleTime = (Long) getBluetoothControllerActivity.invoke(stats, BatteryStatsConstants.CONTROLLER_IDLE_TIME, statsType);
                    btTxTime = (Long) getBluetoothControllerActivity.invoke(stats, BatteryStatsConstants.CONTROLLER_TX_TIME, statsType);
                    btRxTime = (Long) getBluetoothControllerActivity.invoke(stats, BatteryStatsConstants.CONTROLLER_RX_TIME, statsType);
                    btPower = (Long) getBluetoothControllerActivity.invoke(stats, BatteryStatsConstants.CONTROLLER_POWER_DRAIN, statsType) / 1000L;
                }

                // Idle time longer than battery realtime is rejected: all four values are zeroed,
                // so the estimate below also yields 0.
                if (btIdleTime > result.batRealtimeSinceMs) {
                    Log.e(TAG, "Bluetooth time is WAY to high - it can't be right so zapping idle time..." + btIdleTime + ":" + btTxTime + ":" + btRxTime);
                    btRxTime = btTxTime = btIdleTime = 0;
                    btPower = 0;
                }

                // A zero power counter is replaced by an estimate from time times the
                // power-profile value, divided by 1000.
                if (btPower == 0) {
                    btPower = (btIdleTime * bat.getBluetoothIdle() +
                            btRxTime * bat.getBluetoothRx() + btTxTime * bat.getBluetoothTx()) / 1000L;
                }

                result.bluetoothOnMs = btRxTime + btTxTime + btIdleTime;
                // The cast to long drops any fractional power.
                result.bluetoothOnPower = (long) (result.bluetoothOnPower + btPower);

                result.powerSince += result.bluetoothOnPower;

            } // Bluetooth Data Avail

        } else { // Old API's methods

            result.bluetoothOnMs = (Long) getMethod(stats_class, "getBluetoothOnTime", long.class, int.class).invoke(stats, batRealtime, statsType) / 1000L;
            result.bluetoothOnPower = (long) (result.bluetoothOnPower + bat.getBluetoothOn() * result.bluetoothOnMs / 1000.0);

            Log.d(TAG, "Bluetooth Time: " + result.bluetoothOnMs / 1000L + ", Power: " + result.bluetoothOnPower);

            // The ping count is kept in bluetoothPingMs. Integer division by 1000 means counts
            // below 1000 add no ping power.
            result.bluetoothPingMs = (Integer) getMethod(stats_class, "getBluetoothPingCount").invoke(stats);
            result.bluetoothPingPower += bat.getBluetoothAt() * (result.bluetoothPingMs / 1000L);
            result.powerSince += (result.bluetoothPingPower + result.bluetoothOnPower);

            Log.d(TAG, "Bluetooth Ping Count: " + result.bluetoothPingMs + ", Power: " + result.bluetoothPingPower + ":" + result.powerSince);

        } // System BT Calcs

        /**
         * Network Data
         * ..............................................................................
         */
        if (android.os.Build.VERSION.SDK_INT < 19) {
            result.mobileBytesReceived = (Long) getMethod(stats_class, "getMobileTcpBytesReceived", new Class[]{
                    int.class
            }).invoke(stats, statsType);
            result.mobileBytesSent = (Long) getMethod(stats_class, "getMobileTcpBytesSent", new Class[]{
                    int.class
            }).invoke(stats, statsType);
            long totalRx = (Long) getMethod(stats_class, "getTotalTcpBytesReceived", new Class[]{
                    int.class
            }).invoke(stats, statsType);
            long totalTx = (Long) getMethod(stats_class, "getTotalTcpBytesSent", new Class[]{
                    int.class
            }).invoke(stats, statsType);
            // Wifi bytes are total minus mobile, set only when total is not smaller. For example,
            // 10 MB total with 4 MB mobile gives 6 MB. Otherwise the wifi fields keep their
            // initial values.
            if (totalRx >= result.mobileBytesReceived) {
                result.wifiBytesReceived = totalRx - result.mobileBytesReceived;
            }
            if (totalTx >= result.mobileBytesSent) {
                result.wifiBytesSent = totalTx - result.mobileBytesSent;
            }
        }

        else {

            String statsMethodName;
            // API 19 uses the count getter; later levels use the bytes getter. The per-uid getter
            // is chosen the same way.
            if (android.os.Build.VERSION.SDK_INT > 19) {
                statsMethodName = "getNetworkActivityBytes";
            } else {
                statsMethodName = "getNetworkActivityCount";
            }
            result.mobileBytesReceived = (Long) getMethod(stats_class, statsMethodName, new Class[]{
                    int.class, int.class
            }).invoke(stats, BatteryStatsConstants.NETWORK_MOBILE_RX_BYTES, statsType);
            result.mobileBytesSent = (Long) getMethod(stats_class, statsMethodName, new Class[]{
                    int.class, int.class
            }).invoke(stats, BatteryStatsConstants.NETWORK_MOBILE_TX_BYTES, statsType);
            result.wifiBytesReceived = (Long) getMethod(stats_class, statsMethodName, new Class[]{
                    int.class, int.class
            }).invoke(stats, BatteryStatsConstants.NETWORK_WIFI_RX_BYTES, statsType);
            result.wifiBytesSent = (Long) getMethod(stats_class, statsMethodName, new Class[]{
                    int.class, int.class
            }).invoke(stats, BatteryStatsConstants.NETWORK_WIFI_TX_BYTES, statsType);
        }

        // BatteryManager is fetched once, from API 21 on. Below that it stays null when passed on.
        if (android.os.Build.VERSION.SDK_INT >= 21 && mBatteryManagerService == null) {
            mBatteryManagerService = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        }


        // The helper service is passed only while it is connected; in every other state null goes
        // in its place.
        result.currentInMA = BatteryCurrentUtilities.getCurrentInMA(mBatteryManagerService, mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_CONNECTED ? mKitKatBatteryStatsService : null);


        /**
         * GET KERNEL WAKELOCKS
         * .................................................................................
         */

        result.kernelWakelocks.clear();

        long kernelReadTime = SystemClock.elapsedRealtime();
        // Before N, kernel wakelocks come from KernelWakelockUtilities. From N on, or when that
        // returns nothing, they are read from the framework below, and a failure there only logs
        // and leaves the map empty.
        if (!Utilities.isAndroidNorLater()) {

            // Time Span?
            if (statsType == BatteryStatsConstants.STATS_SINCE_CHARGED) {
                result.kernelWakelocks.putAll(KernelWakelockUtilities.getStatsLastFullCharge(getApplicationContext()));
            } else {
                result.kernelWakelocks.putAll(KernelWakelockUtilities.getStatsLastUnplugged(getApplicationContext()));
            }
        } // Only Marshmallow and below

        if (result.kernelWakelocks.isEmpty()) {

            final HashMap<String, StatBean.KernelLockBean> localKernelLocks = new HashMap<String, StatBean.KernelLockBean>();

            try {

                @SuppressWarnings("unchecked")
                final Map<String, Object> mKernelWakelockStats = (Map<String, Object>) getMethod(stats_class, "getKernelWakelockStats", (Class<?>[]) null).invoke(stats);
                int counter = 0;
                final Class<?> sTimer = Class.forName("android.os.BatteryStats$Timer");
                final Method isRunLock = getMethod(sTimer, "getTotalTimeLocked", new Class[]{long.class, int.class});
                final Method getActiveLock = getMethod(sTimer, "getCountLocked", new Class[]{int.class});

                for (Map.Entry<String, Object> entry : mKernelWakelockStats.entrySet()) {
                    final Object timer = entry.getValue();
                    // Kernel wakelock totals are always read since charged, whatever statsType
                    // asks for. The since-unplugged view is produced afterwards by
                    // KernelWakelockUtilities from this since-charged map.
                    final long lockTimeMs = ((Long) isRunLock.invoke(timer, batRealtime, BatteryStatsConstants.STATS_SINCE_CHARGED)) / 1000;
                    final int lockCount = (Integer) getActiveLock.invoke(timer, BatteryStatsConstants.STATS_SINCE_CHARGED);

                    String nameKernel = entry.getKey();
                    // Null keys get the unknown label plus a counter so they do not collide: the
                    // first gets the label alone, then label1, label2 and so on.
                    if (nameKernel == null) {
                        nameKernel = getString(R.string.main_health_unknown);
                        if (counter > 0) {
                            nameKernel += counter;
                        }
                        counter++;
                    }

                    // Remove Quotes
                    if (nameKernel.startsWith("\"") && nameKernel.endsWith("\"") && nameKernel.length() > 1) {
                        // One surrounding pair of quotes is stripped. A lone quote has length 1,
                        // is left as is and is skipped below.
                        nameKernel = nameKernel.substring(1, nameKernel.length() - 1);
                    }

                    // Skip a lone quote
                    if (!"\"".equals(nameKernel)) {
                        // A later entry with the same name replaces the earlier one.
                        localKernelLocks.put(nameKernel, new StatBean.KernelLockBean(nameKernel, lockTimeMs, 0, lockCount));
                    }
                }

                if (statsType == BatteryStatsConstants.STATS_SINCE_UNPLUGGED) {
                    result.kernelWakelocks.putAll(KernelWakelockUtilities.getStatsLastUnplugged(getApplicationContext(), localKernelLocks));
                } else {
                    result.kernelWakelocks.putAll(localKernelLocks);
                }

            } catch (Exception errorGettingKernels) {
                Log.e(TAG, "Error getting kernel wakelock stats - shouldn't fail, but...:" + errorGettingKernels.getMessage(), errorGettingKernels);
            }
        }

        Log.d(TAG, "Kernel Waklocks took " + (SystemClock.elapsedRealtime() - kernelReadTime) + " ms to collect...");

        SensorManager sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);


        /** CPU INFO
         *   ..............................................................................*/
        int numCpuClusters = bat.getNumCpuClusters();
        // The arrays are sized from the power profile. Without cluster support only index 0 is
        // filled; the other rows stay null with 0 steps, so the step loops never touch them.
        int[] numSpdsteps = new int[numCpuClusters];
        double[][] corePowers = new double[bat.getNumCpuClusters()][];
        long[][] cpuSpeeds = new long[bat.getNumCpuClusters()][];
        if (android.os.Build.VERSION.SDK_INT >= 23 && bat.usesCpuClusters()) {

            for (int i = 0; i < bat.getNumCpuClusters(); i++) {
                numSpdsteps[i] = bat.getNumSpeedStepsInCpuCluster(i);
                corePowers[i] = new double[numSpdsteps[i]];
                cpuSpeeds[i] = new long[numSpdsteps[i]];
                for (int speed = 0; speed < numSpdsteps[i]; speed++) {
                    corePowers[i][speed] = bat.getCpuActive(i, speed);
                }
            }

        } // CPU clusters
        else {

            // Without clusters, the step count comes from the framework rather than the power
            // profile.
            numSpdsteps[0] = (Integer) getMethod(stats_class, "getCpuSpeedSteps").invoke(stats);
            corePowers[0] = new double[numSpdsteps[0]];
            cpuSpeeds[0] = new long[numSpdsteps[0]];
            for (int speed = 0; speed < numSpdsteps[0]; speed++) {
                corePowers[0][speed] = bat.getCpuActive(0, speed);
            }

        }


        /** AVERAGE DATA COST
         * .................................................................................**/
        double averageCost = getAverageDataCost(stats, statsType, batRealtime, result.mobileBytesReceived + result.mobileBytesSent, result.wifiBytesReceived + result.wifiBytesSent);
        result.averageCostPerByte = averageCost;
        Log.d(TAG, "Avg Cost Per Byte:: " + averageCost);


        /**
         * PRELOAD THE SENSOR TYPE TO SENSOR HANDLE MAP
         * ..................................................................................
         */
        if (SENSOR_HANDLE_TYPE_MAP.isEmpty()) {
            // The static map is built once per process, on the first call. getHandle is not
            // public, so it is opened through setAccessible.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            @SuppressWarnings("JavaReflectionMemberAccess")
            Method getHandle_method = Sensor.class.getDeclaredMethod("getHandle");
            getHandle_method.setAccessible(true);
            for (Sensor s : sensors) {
                Integer handle_int = (Integer) getHandle_method.invoke(s);
                SENSOR_HANDLE_TYPE_MAP.put(handle_int, s.getType());
            }
            // GPS has no sensor type, so it gets a manual handle/type entry
            SENSOR_HANDLE_TYPE_MAP.put(-10000, -10000);
        }

        /**
         * UID STATS STUFF:
         * .................................................................................
         */

        @SuppressWarnings("unchecked")
        SparseArray<Object> uidStats = (SparseArray<Object>) getMethod(stats_class, "getUidStats").invoke(stats);
        final int NU = uidStats.size();
        final int myUid = android.os.Process.myUid();


        /**
         * UID STATISTICS PULLED
         * ...........................................................................
         */
        final Class<?> BSUid = Class.forName("android.os.BatteryStats$Uid");

        final Class<?> BSProc = Class.forName("android.os.BatteryStats$Uid$Proc");
        final Class<?> BSWake = Class.forName("android.os.BatteryStats$Uid$Wakelock");
        final Class<?> BSTimer = Class.forName("android.os.BatteryStats$Timer");
        final Class<?> BSPkg = Class.forName("android.os.BatteryStats$Uid$Pkg");
        final Class<?> BSSenSor = Class.forName("android.os.BatteryStats$Uid$Sensor");
        final Class<?> BSCounter = Class.forName("android.os.BatteryStats$Counter");


        final Method getUid = getMethod(BSUid, "getUid");

        final Method getProcessStats = getMethod(BSUid, "getProcessStats");
        final Method getForegroundTime = getMethod(BSProc, "getForegroundTime", new Class[]{
                int.class
        });
        final Method getUserTime = getMethod(BSProc, "getUserTime", new Class[]{
                int.class
        });
        final Method getSystemTime = getMethod(BSProc, "getSystemTime", new Class[]{
                int.class
        });

        // Before M, step times are read per process with (step, type). From M on they are read per
        // uid, with a cluster index added when the profile uses clusters.
        Method getTimeAtCpuSpeed = null;
        if (!Utilities.isAndroidMorLater()) {
            getTimeAtCpuSpeed = getMethod(BSProc, "getTimeAtCpuSpeedStep", new Class[]{
                    int.class, int.class
            });
        } else {
            if (bat.usesCpuClusters()) {
                getTimeAtCpuSpeed = getMethod(BSUid, "getTimeAtCpuSpeed", new Class[]{int.class, int.class, int.class});
            } else {
                getTimeAtCpuSpeed = getMethod(BSUid, "getTimeAtCpuSpeed", new Class[]{int.class, int.class});
            }

        }

        final Method getWakeSources = getMethod(BSUid, "getWakelockStats");

        final Method getWakeTime = getMethod(BSWake, "getWakeTime", new Class[]{
                int.class
        });
        final Method getTimerPartial = getMethod(BSTimer, "getTotalTimeLocked", new Class[]{
                long.class, int.class
        });

        final Method getTimerPartialCount = getMethod(BSTimer, "getCountLocked", new Class[]{
                int.class
        });

        final Method getPkgAlarms = getMethod(BSUid, "getPackageStats");

        Method getWakeups = null;
        Method getAudio = null;
        Method getVideo = null;
        // Before M these getters return counts and times directly. From M on they return maps of
        // counters and timers, read through getCountLocked and getTotalTimeLocked.
        if (!Utilities.isAndroidMorLater()) {
            getWakeups = getMethod(BSPkg, "getWakeups", new Class[]{
                    int.class
            });
            getAudio = getMethod(BSUid, "getAudioTurnedOnTime", new Class[]{
                    long.class, int.class
            });
            getVideo = getMethod(BSUid, "getVideoTurnedOnTime", new Class[]{
                    long.class, int.class
            });
        } else {
            getWakeups = getMethod(BSPkg, "getWakeupAlarmStats");
            getAudio = getMethod(BSUid, "getAudioTurnedOnTimer");
            getVideo = getMethod(BSUid, "getVideoTurnedOnTimer");
        }

        final Method getAlarmCount = getMethod(BSCounter, "getCountLocked", new Class[]{
                int.class
        });
        final int alarmCountType = statsType;

        Method getTcpBytesRx = null;
        Method getTcpBytesTX = null;
        Method getNetworkActivity = null;



        if (android.os.Build.VERSION.SDK_INT < 19) {
            getTcpBytesRx = getMethod(BSUid, "getTcpBytesReceived", new Class[]{
                    int.class
            });
            getTcpBytesTX = getMethod(BSUid, "getTcpBytesSent", new Class[]{
                    int.class
            });
        } else {
            getNetworkActivity = getMethod(BSUid, android.os.Build.VERSION.SDK_INT> 19 ? "getNetworkActivityBytes" : "getNetworkActivityCount", new Class[]{
                    int.class, int.class
            });
        }

        final Method getWifiRunning = getMethod(BSUid, android.os.Build.VERSION.SDK_INT >= 9 ? "getWifiRunningTime" : "getWifiTurnedOnTime", new Class[]
                {long.class, int.class});

        Method getCpuActiveTime = null;

        final Method getSensorsAPI = getMethod(BSUid, "getSensorStats");

        final Method getHandle = getMethod(BSSenSor, "getHandle");
        final Method getSensor = getMethod(BSSenSor, "getSensorTime");

        Method getCpuClusterPower = null;
        // Cluster times and CPU active time are read only from P on. Both getters stay null
        // earlier and are only invoked under the same check.
        if (Utilities.isAndroidPorLater()){

            getCpuClusterPower = getMethod(BSUid, "getCpuClusterTimes");
            getCpuActiveTime = getMethod(BSUid, "getCpuActiveTime");

        }
        long totalKernelWakelockTime = 0;
        double totalPower = 0;
        StatBean.AppStatBean systemAppStats = null;
        boolean getAudioOnlyOneRan = false;
        long totalWiFiRunning = 0;
        // One AppStatBean is built per uid entry, in the order the SparseArray holds them.
        for (int iu = 0; iu < NU; iu++) {

            StatBean.AppStatBean app = new StatBean.AppStatBean();

            Object uid = uidStats.valueAt(iu);
            int u = (Integer) getUid.invoke(uid);


            // CPU Power
            long userTimeMsAll = 0;
            long systemTimeMsAll = 0;
            long foregroundTimeMsAll = 0;
            @SuppressWarnings("unchecked")
            Map<String, ?> procStats = (Map<String, ?>)getProcessStats.invoke(uid);
            if (Utilities.isAndroidMorLater()) {

                if (procStats.size() > 0) {

                    for (Map.Entry<String, ?> proc : procStats.entrySet()) {
                        Object procUid = proc.getValue();
                        app.appProcNames.add(proc.getKey());

                        long userTime = (Long) getUserTime.invoke(procUid, new Object[]{
                                statsType
                        });
                        long systemTime = (Long) getSystemTime.invoke(procUid, new Object[]{
                                statsType
                        });
                        long foregroundTime = (Long) getForegroundTime.invoke(procUid, new Object[]{
                                statsType
                        });
                        userTimeMsAll += userTime;
                        systemTimeMsAll += systemTime;
                        foregroundTimeMsAll += foregroundTime;

                    }
                }

                app.cpuUsageForegroundMs = foregroundTimeMsAll;

                long totalTime = userTimeMsAll + systemTimeMsAll;

                app.cpuUsageMs = totalTime;

                // CPU power
                double appPower = 0;
                if (totalTime > 0) {

                    long[] cpuClusterPowerUsage = new long[numCpuClusters];
                    long accumulatedTimeActivelySpentOnCPU = 0;
                    if (Utilities.isAndroidPorLater()) {

                        System.currentTimeMillis();
                        cpuClusterPowerUsage = (long[]) getCpuClusterPower.invoke(uid);

                        accumulatedTimeActivelySpentOnCPU = (Long) getCpuActiveTime.invoke(uid);
                    }

                    long allCpuClusterTimesMs = 0;
                    boolean clustersFail = false;
                    for (int c = 0; c < numCpuClusters; c++) {
                        for (int speed = 0; speed < numSpdsteps[c]; speed++) {
                            if (bat.usesCpuClusters()) {
                                cpuSpeeds[c][speed] = (Long) getTimeAtCpuSpeed.invoke(uid, c, speed, statsType);
                            } else {
                                cpuSpeeds[c][speed] = (Long) getTimeAtCpuSpeed.invoke(uid, speed, statsType);
                            }

                            // A negative step time falls back to total CPU time times the middle
                            // speed step's power of this cluster; with 8 steps that is index 4.
                            // The break leaves only this cluster's step loop. Later clusters are
                            // still read, and a later negative value replaces appPower again.
                            if (cpuSpeeds[c][speed] < 0) {
                                // We have the negative, try and have something good come out of it
                                clustersFail = true;
                                appPower = totalTime * corePowers[c][numSpdsteps[c] / 2];
                                break;
                            } else {
                                allCpuClusterTimesMs += cpuSpeeds[c][speed];
                            }
                        }
                    }
                    // If every step reads 0, the estimate uses cluster 0's middle step instead.
                    // This keeps the ratio split below from dividing by zero.
                    if (!clustersFail && allCpuClusterTimesMs == 0) {
                        appPower = totalTime * corePowers[0][numSpdsteps[0] / 2];
                        clustersFail = true;
                    }

                    if (!clustersFail) {

                        // Android P and later: per speed power without base and cluster power, plus active time and cluster times
                        if (Utilities.isAndroidPorLater()) {

                            for (int c = 0; c < numCpuClusters; c++) {
                                for (int speed = 0; speed < numSpdsteps[c]; speed++){

                                    // From P on, the base and cluster cost are taken out of each
                                    // step's power, floored at 0, and charged per second at that
                                    // step. For example, step 300 minus base 50 minus cluster 100
                                    // gives 150.
                                    double cpuPower = corePowers[c][speed] - bat.getCpuActiveBase() - bat.getCpuClusterPower(c);
                                    if (cpuPower < 0) {
                                        cpuPower = 0;
                                    }
                                    appPower += cpuPower * (cpuSpeeds[c][speed] / 1000.0);
                                }
                            }

                            // The base cost is charged once over the uid's total CPU active time,
                            // not per step.
                            appPower += accumulatedTimeActivelySpentOnCPU * bat.getCpuActiveBase();

                            // Clusters - we can have devices where it's null
                            if (cpuClusterPowerUsage != null &&  cpuClusterPowerUsage.length == numCpuClusters){
                                // Cluster times are used only when their count matches the power
                                // profile. A mismatch is logged and skipped; a null array is
                                // skipped silently.
                                for (int cluster = 0; cluster < cpuClusterPowerUsage.length; cluster++) {
                                    // Cluster run time in ms
                                    appPower += cpuClusterPowerUsage[cluster] * bat.getCpuClusterPower(cluster);
                                }
                            } // Clusters NOT null
                            else if (cpuClusterPowerUsage != null){
                               Log.e(TAG, "UID " + u + " CPU cluster # mismatch: Power Profile # " +numCpuClusters + " actual # " +
                                cpuClusterPowerUsage.length);
                            }
                        }
                        else {
                        // How much power we're allocating for this core?
                        for (int c = 0; c < numCpuClusters; c++) {
                            for (int speed = 0; speed < numSpdsteps[c]; speed++) {
                                // Before P, total CPU time is split across steps by each step's
                                // share. For example, 1,000 ms total with 25% at a step of power
                                // 200 adds 50,000.
                                double ratio = (allCpuClusterTimesMs == 0) ? 1
                                        : (double) cpuSpeeds[c][speed] / allCpuClusterTimesMs;

                                appPower += ratio * totalTime * corePowers[c][speed];
                            }
                        }
                        } // OLD CPU Handling
                    }
                }

                //App Power Calcs
                app.appPower += appPower;

                // Total time is raised to at least foreground time, so the foreground share below
                // never exceeds the whole.
                if (app.cpuUsageMs < app.cpuUsageForegroundMs) {
                    app.cpuUsageMs = app.cpuUsageForegroundMs;
                }
                if (app.cpuUsageForegroundMs > 0) {
                    app.appPowerCpuForeground = app.cpuUsageForegroundMs / app.cpuUsageMs * appPower;
                }

            } else if (procStats.size() > 0) {
                //Kitkat and below

                for (Map.Entry<String, ?> proc : procStats.entrySet()) {

                    Object procUid = proc.getValue();

                    app.appProcNames.add(proc.getKey());

                    long userTime = (Long) getUserTime.invoke(procUid, new Object[]{
                            statsType
                    });
                    long systemTime = (Long) getSystemTime.invoke(procUid, new Object[]{
                            statsType
                    });
                    // Foreground time is scaled by 10, the same as user plus system time below, so
                    // the two stay comparable.
                    long foregroundTime = ((Long) getForegroundTime.invoke(procUid, new Object[]{
                            statsType
                    })) * 10;

                    app.cpuUsageForegroundMs += foregroundTime;

                    long totalTime = (userTime + systemTime) * 10;
                    if (totalTime < foregroundTime) {
                        totalTime = foregroundTime;
                    }

                    app.cpuUsageMs += totalTime;

                    int totalTimeAtSpeeds = 0;

                    // How much power we're allocating for this core?
                    double powerOfAllSpeeds = 0;
                    if (totalTime > 0) {

                        // The flag is an instance field. Once one process reports a negative or
                        // all-zero step breakdown, every later process, uid and call on this
                        // service skips the per-step reads and uses the middle-step estimate.
                        if (!mDoesThisDeviceSuckAtGivingCpuSpeedStepMetrics) {
                            for (int step = 0; step < numSpdsteps[0]; step++) {
                                cpuSpeeds[0][step] = (Long) getTimeAtCpuSpeed.invoke(procUid, new Object[]{
                                        step, statsType
                                });
                                if (cpuSpeeds[0][step] < 0) {
                                    mDoesThisDeviceSuckAtGivingCpuSpeedStepMetrics = true;
                                    double justEstimatePower = totalTime * corePowers[0][numSpdsteps[0] / 2];
                                    app.appPower += justEstimatePower;

                                    powerOfAllSpeeds = justEstimatePower;
                                    break;
                                } else {
                                    totalTimeAtSpeeds += cpuSpeeds[0][step];
                                }
                            }
                            if (!mDoesThisDeviceSuckAtGivingCpuSpeedStepMetrics && totalTimeAtSpeeds == 0) {
                                mDoesThisDeviceSuckAtGivingCpuSpeedStepMetrics = true;
                                double justEstimatePower = totalTime * corePowers[0][numSpdsteps[0] / 2];
                                app.appPower += justEstimatePower;

                                powerOfAllSpeeds = justEstimatePower;
                            }

                            if (!mDoesThisDeviceSuckAtGivingCpuSpeedStepMetrics) {
                                for (int step = 0; step < numSpdsteps[0]; step++) {
                                    double ratio = (totalTimeAtSpeeds == 0) ? 1
                                            : (double) cpuSpeeds[0][step] / totalTimeAtSpeeds;
                                    powerOfAllSpeeds += ratio * totalTime * corePowers[0][step];
                                }
                                app.appPower += powerOfAllSpeeds;
                            }
                        } // CPU Speed Step Metrics OK


                        else {
                            double justEstimatePower = totalTime * corePowers[0][numSpdsteps[0] / 2];
                            app.appPower += justEstimatePower;

                            powerOfAllSpeeds += justEstimatePower;
                        } // Just Estimate It

                        if (foregroundTime > 0) {
                            // The foreground share of this process's CPU power is its foreground
                            // time over its total time; the divisor is never 0.
                            app.appPowerCpuForeground += ((double) foregroundTime / (totalTime > 0 ? totalTime : 1))
                                    * powerOfAllSpeeds;
                        }
                    }

                } // For Each Process
            } // Kitkat and below

            // Process Uid Power Data


            app.appPower = app.appPower / 1000L;
            // CPU power is divided by 1000 here. Every term added afterwards does its own division
            // by 1000.
            app.appPowerCpuForeground = app.appPowerCpuForeground / 1000L;

            // Wake Lock Stuff
            @SuppressWarnings("unchecked")
            final Map<String, Object> wakelockStats = (Map<String, Object>) getWakeSources.invoke(uid);
            app.partialWakeLockMs = 0;

            int totalPartWakeCount = 0;

            for (Map.Entry<String, Object> ent2 : wakelockStats.entrySet()) {
                Object wake = ent2.getValue();

                long totalPartWake = 0;
                int countPartWake = 0;

                // Partial Wake
                Object wakeSrc = getWakeTime.invoke(wake, BatteryStatsConstants.WAKE_TYPE_PARTIAL);
                // A wakelock with no partial timer adds nothing.
                if (wakeSrc != null) {

                    totalPartWake += (Long) getTimerPartial.invoke(wakeSrc, batRealtime,
                            statsType) / 1000L;

                    countPartWake += (Integer) getTimerPartialCount.invoke(wakeSrc, statsType);
                }

                //  Do we continue tracking?
                if (countPartWake > 0 || totalPartWake > 0) {
                    // Only wakelocks with a nonzero count or time are listed, but all are summed.
                    app.wakelockStats.add(new StatBean.AppStatBean.WakelockStatBean(ent2.getKey(), totalPartWake, countPartWake));
                }


                app.partialWakeLockMs += totalPartWake;
                totalPartWakeCount += countPartWake;

            } // for each wakelock

            // This sums every uid's partial wakelock time, for the held-awake adjustment after the
            // loop.
            totalKernelWakelockTime += app.partialWakeLockMs;
            app.partialWakeLockCount = totalPartWakeCount;

            // Partial wakelock time is charged at the CPU idle rate.
            app.appPower += app.partialWakeLockMs * bat.getCpuIdle() / 1000f;

            // Alarm Stuff

            @SuppressWarnings("unchecked")
            Map<String, ?> alarms = (Map<String, ?>) getPkgAlarms.invoke(uid);
            int wakeupAlarms = 0;
            for (Map.Entry<String, ?> ent3 : alarms.entrySet()) {
                Object pkg = ent3.getValue();

                if (!Utilities.isAndroidMorLater()) {
                    wakeupAlarms += (Integer) getWakeups.invoke(pkg, statsType);
                } else {

                    @SuppressWarnings("unchecked")
                    Map<String, ?> wakeAlarmStats = (Map<String, ?>) getWakeups.invoke(pkg);

                    for (Map.Entry<String, ?> ent4 : wakeAlarmStats.entrySet()) {
                        Object wakeAlarms = ent4.getValue();
                        wakeupAlarms += (Integer) getAlarmCount.invoke(wakeAlarms, alarmCountType);
                    }
                }

            }
            app.numWakeups = wakeupAlarms;

            // Audio Stuff

            if (!Utilities.isAndroidMorLater()) {

                app.audioOnMs = (Long) getAudio.invoke(uid, batRealtime, statsType) / 1000L;
            } else {
                Object audioTimerObj = getAudio.invoke(uid);
                if (audioTimerObj != null) {
                    app.audioOnMs += (Long) getTimerPartial.invoke(audioTimerObj, batRealtime,
                            statsType) / 1000L;
                }

            }

            // Audio time is unreliable from Lollipop on
            if (android.os.Build.VERSION.SDK_INT >= 21 && Math.abs(result.batRealtimeSinceMs - app.audioOnMs) < 100000) {

                // Audio time within 100,000 ms of battery realtime is treated as not real and is
                // not charged. For example, 3,600,000 ms realtime against 3,550,000 ms audio is a
                // 50,000 ms gap and is ignored. The log line is written once per call, not once
                // per app.
                if (!getAudioOnlyOneRan) {
                    Log.d(TAG, "AudioOn for app: " + u + " is too high - bug in Lollipop - ignoring..." +
                            (result.batRealtimeSinceMs - app.audioOnMs));
                    getAudioOnlyOneRan = true;
                }
            } else if (!mIncludeAudio) {
                app.appPower += bat.getAudio() * app.audioOnMs / 1000.0;
            }

            if (!Utilities.isAndroidMorLater()) {

                app.videoOnMs = (Long) getVideo.invoke(uid, batRealtime, statsType) / 1000L;
            } else {
                Object videoTimerObj = getVideo.invoke(uid);
                if (videoTimerObj != null) {
                    app.videoOnMs += (Long) getTimerPartial.invoke(videoTimerObj, batRealtime,
                            statsType) / 1000L;
                }
            }
            app.appPower += bat.getVideo() * app.videoOnMs / 1000.0;




            // Network Stuff

            try {
                // A failure here, including an Error, is only logged. The byte fields keep their
                // defaults and averageCostPerByte is not set for this app.
                if (android.os.Build.VERSION.SDK_INT >= 19) {

                    app.mobileBytesReceived = (Long) getNetworkActivity.invoke(uid, new Object[]{
                            BatteryStatsConstants.NETWORK_MOBILE_RX_BYTES, statsType
                    });
                    app.mobileBytesSent = (Long) getNetworkActivity.invoke(uid, new Object[]{
                            BatteryStatsConstants.NETWORK_MOBILE_TX_BYTES, statsType
                    });
                    app.wifiBytesReceived = (Long) getNetworkActivity.invoke(uid, new Object[]{
                            BatteryStatsConstants.NETWORK_WIFI_RX_BYTES, statsType
                    });
                    app.wifiBytesSent = (Long) getNetworkActivity.invoke(uid, new Object[]{
                            BatteryStatsConstants.NETWORK_WIFI_TX_BYTES, statsType
                    });
                    app.bytesReceived = app.mobileBytesReceived + app.wifiBytesReceived;
                    app.bytesSent = app.mobileBytesSent + app.wifiBytesSent;
                } else {

                    app.bytesReceived = (Long) getTcpBytesRx.invoke(uid, new Object[]{
                            statsType
                    });
                    app.bytesSent = (Long) getTcpBytesTX.invoke(uid, new Object[]{
                            statsType
                    });
                }
                app.averageCostPerByte = averageCost;
            } catch (Error err) {
                Log.e(TAG, "Unable to read network statistics - Error", err);
            } catch (Exception e) {
                Log.e(TAG, "Unable to read network statistics", e);
            }

            // WiFi
            long wifiRunningTimeMs = (Long) getWifiRunning.invoke(uid, batRealtime, statsType) / 1000L;

            app.wifiOnMs += wifiRunningTimeMs;

            // Per-app wifi time is summed so it can be taken out of the global figure after the
            // loop.
            totalWiFiRunning += app.wifiOnMs;

            app.appPower += app.wifiOnMs * bat.getWifiOn() / 1000f;

            // Sensors
            int sensorCount = 0;
            Map<?, ?> sensors = null;
            SparseArray<?> sensorsAPI21Plus = null;
            // From API 21 sensor stats come as a SparseArray; earlier they come as a Map.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                sensorsAPI21Plus = (SparseArray<?>) getSensorsAPI.invoke(uid);
                sensorCount = sensorsAPI21Plus.size();
            } else {
                sensors = (Map<?, ?>) getSensorsAPI.invoke(uid);
                sensorCount = sensors.size();
            }
            final SparseArray<?> sensorsAPI21Plusf = sensorsAPI21Plus;
            final Map<?, ?> sensorsf = sensors;
            if (sensorCount > 0) {

                for (int ise = 0; ise < sensorCount; ise++) {
                    Object s = null;
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        s = sensorsAPI21Plusf.valueAt(ise);
                    } else {
                        Object[] a = sensorsf.values().toArray();
                        s = a[ise];
                    }
                    int sensorHandle = (Integer) getHandle.invoke(s);
                    Object timerObj = getSensor.invoke(s);

                    long sensorTime = (Long) getTimerPartial.invoke(timerObj, new Object[]{
                            batRealtime, statsType
                    }) / 1000L;
                    int count = (Integer) getTimerPartialCount.invoke(timerObj, statsType);

                    // Handles missing from the static map become -1. The default branch then
                    // neither records nor charges them, because it requires a non-negative type.
                    Integer sensorType = ((Integer) SENSOR_HANDLE_TYPE_MAP.get(sensorHandle));
                    if (sensorType == null) {
                        sensorType = -1;
                    }

                    double sensorPower = 0;
                    switch (sensorType) {

                        case Sensor.TYPE_ACCELEROMETER: {
                            // The accelerometer's full time is recorded for display, but the time
                            // used for power is capped at screen-on time. For example, 600,000 ms
                            // of sensor time with 200,000 ms of screen-on time is charged as
                            // 200,000 ms.
                            if (app.sensors.length > sensorType) {
                                sensorPower = bat.getSensor(sensorType);
                                app.sensors[sensorType] = sensorTime;
                                app.sensorsCount[sensorType] = count;

                                // Power time is capped at screen-on time
                                sensorTime = sensorTime > result.screenOnMs ? result.screenOnMs : sensorTime;
                            }

                            break;
                        } // accelerometer


                        // The GPS entry has no real sensor type; it matches the manual entry added
                        // to the handle map.
                        case -10000: { // GPS, added manually to the handle map
                            sensorPower = bat.getGpsOn();
                            app.sensorGpsMs = sensorTime;
                            break;
                        }

                        default:

                            // Only non-negative types that fit the app's sensor arrays are
                            // recorded and charged.
                            if (sensorType >= 0 && app.sensors.length > sensorType) {
                                sensorPower = bat.getSensor(sensorType);
                                app.sensors[sensorType] = sensorTime;
                                app.sensorsCount[sensorType] = count;
                            }
                            break;

                    } // switch

                    // Calculate Power for Sensors
                    if (mIncludeSensors) {
                        app.appPower += sensorPower * sensorTime / 1000f;
                    }
                } // for each sensor

            }

            // My App Usage
            if (myUid == u) {

                // My app power usage
                mMyAppPowerUsage = app.getAppPower();
                Log.d(TAG, "MyApp CPU (Foreground : Background): " + app.cpuUsageForegroundMs + " : " + (app.cpuUsageMs - app.cpuUsageForegroundMs));
            } // My App Usage

            app.appUid = u;
            // Only uids with positive power are stored, but every uid's power goes into the total.
            if (app.getAppPower() > 0) {
                result.appStats.put(u, app);
            }

            totalPower += app.getAppPower();

            // uid 0 is kept so it can receive the leftover kernel wakelock time after the loop.
            if (u == 0) {
                systemAppStats = app;
            } // System UID
        }

        // Kernel wakelocks
        if (systemAppStats != null) {

            // Whatever held-awake time is not covered by app partial wakelocks is credited to uid
            // 0's wakelock time. This happens after uid 0's power was already computed and
            // totalled, so it changes only the reported time, not any power figure. For example,
            // 5,000 ms held awake with 3,200 ms of app wakelocks adds 1,800 ms to uid 0.
            long netWakelocksTime = result.heldAwakeTimeMs - totalKernelWakelockTime;
            if (netWakelocksTime > 0) {
                systemAppStats.partialWakeLockMs += netWakelocksTime;
            }
        }

        // Take the wakelock time already counted for apps out of the held awake power
        double justCalcPwr = bat.getCpuIdle() * (totalKernelWakelockTime / 1000L);

        // App wakelock time was already charged to the apps at the CPU idle rate, so the same
        // amount is taken out of held-awake power, floored at 0. For example, 5,000 held-awake
        // power minus 3,000 leaves 2,000; 3,000 minus 5,000 becomes 0.
        if (justCalcPwr >= result.heldAwakeTimePower) {
            result.heldAwakeTimePower = 0;
        } else {
            result.heldAwakeTimePower = result.heldAwakeTimePower - justCalcPwr;
        }
        double nestedCalc = justCalcPwr >= result.heldAwakeTimePower ? 0 : justCalcPwr;
        result.powerSince -= nestedCalc;


        result.appUsagePower = totalPower;
        result.powerSince += totalPower;

        // Wifi power total
        long wifiRunningTimeMs = (Long) getMethod(stats_class, "getWifiOnTime", new Class[]{
                long.class, int.class
        }).invoke(stats, batRealtime, statsType) / 1000L;

        // getMethod on the class itself throws NoSuchMethodException, which moves on to the global
        // getter. When both are missing, wifi on time is 0.
        try {
            long totalWIfiRunningVal = (Long) stats_class.getMethod("getWifiRunningTime", new Class[]{long.class, int.class}).invoke(stats, batRealtime, statsType) / 1000L;
            result.wifiOnMs += totalWIfiRunningVal;
        } catch (NoSuchMethodException e) {
            try {

                long totalWIfiRunningVal = (Long) getMethod(stats_class, "getGlobalWifiRunningTime", new Class[]{
                        long.class, int.class
                }).invoke(stats, batRealtime, statsType) / 1000L;
                result.wifiOnMs += totalWIfiRunningVal;

            } catch (NoSuchMethodException exep) {
                Log.e(TAG, "ERROR:  Can't get Wifi use globally...");
                result.wifiOnMs = 0;
            }

        }

        // Wifi time already charged to apps is subtracted, floored at 0. For example, 1,000 s
        // global against 1,200 s of app time reports 0.
        result.wifiOnMs -= (totalWiFiRunning);
        if (result.wifiOnMs < 0) {
            result.wifiOnMs = 0;
        } // if wifi on < 0, report 0 to the user and not a negative number Math.abs won't work because there are checks for >= etc.

        // Whole seconds of remaining wifi time are charged at the wifi-on rate.
        result.wifiOnPower += bat.getWifiOn() * (result.wifiOnMs / 1000L);
        result.powerSince += result.wifiOnPower;

        Log.d(TAG, "Wifi On: " + wifiRunningTimeMs / 1000L + ", Wifi Running: " + result.wifiOnMs / 1000L + ", Power: " + result.wifiOnPower + ":" + result.powerSince);
        Log.d(TAG, "App Power: " + result.appUsagePower + ":" + result.powerSince);

        Log.d(TAG, "Total Power: " + (result.powerSince));


        // My app power usage
        Log.d(TAG, "My App Power %: " + (mMyAppPowerUsage / result.powerSince * 100f));

        return result;
    }
}
