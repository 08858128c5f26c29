/*
 * Reads the platform power profile by reflection into one shared instance, replaces values that
 * fail its plausibility checks, and serves per-component average currents to callers. getInstance
 * fills mThisDeviceBattStats from PowerProfile and then calls
 * fillInCustomPowerStatsFromPreferences, which builds mCustomDeviceBattStats from its own
 * preferences file and copies the CPU tables from the device stats, so the device stats must be
 * read first. On each call, getInstance sets the stat type from the default preferences. Through
 * getStats, that type decides which Stats object every getter and toString read. The profile is
 * read again only when refresh is true or no read has happened yet.
 */
package com.pellelix.bbm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds three Stats objects. Only the device and custom ones are filled in this class;
 * mOtherDeviceBattStats keeps the defaults from the Stats constructor.
 */
public class BatteryAveragePowerStats {
    /**
     * Built at class load from the cpu0 scaling frequency list. On any failure it falls back to
     * twenty placeholder labels, so its size is never zero.
     */
    public static final ArrayList<String> CPU_LEVELS_MHZ = getAvailableScalingFrequencies();
    /**
     * Must stay declared after CPU_LEVELS_MHZ, because static initializers run in textual order.
     * It sizes the single-cluster cpu.active table in getInstance.
     */
    public static final int NUM_CPU_LEVELS = CPU_LEVELS_MHZ.size();
    /**
     * Set after the first read attempt, even one that failed part way. After that, calls without
     * refresh return whatever was filled and do not retry.
     */
    private static boolean msRetrieved = false;

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static BatteryAveragePowerStats mBattStats = new BatteryAveragePowerStats();
    private Stats mThisDeviceBattStats = new Stats();
    private Stats mCustomDeviceBattStats = new Stats();
    private Stats mOtherDeviceBattStats = new Stats();
    /**
     * Overwritten on every getInstance call from the stock-profile preference before any cached
     * return.
     */
    private StatType mStatType = StatType.MFG_DEFAULT;

    /**
     * Cache for getCpuActiveAverage, where 0 means not yet computed. setStatType clears it when
     * the source changes.
     */
    private double mCpuActiveAverage = 0.0;

    private BatteryAveragePowerStats() {
    }

    /**
     * When the boolean preference preferences_power_profiles_use_stock is true, the CUSTOM stats
     * are selected; otherwise MFG_DEFAULT is. Then each profile key is read through reflection
     * into mThisDeviceBattStats, and values that fail the checks below are replaced. The value
     * before a replacement is kept in the matching Orig field for toString.
     */
    public static BatteryAveragePowerStats getInstance(boolean refresh, Context context) {
        //Set Default
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("preferences_power_profiles_use_stock", false)) {
            mBattStats.setStatType(StatType.CUSTOM);
        } else {
            mBattStats.setStatType(StatType.MFG_DEFAULT);
        }

        // The stat type above has already been applied, and it may have reset the CPU average
        // cache, even when the cached instance is returned here.
        if (msRetrieved && !refresh) {
            return mBattStats;
        }

        // Every reflection failure in this block is caught below and only printed. Fields assigned
        // before the failure keep their new values, and later fields keep what they held before.
        try {
            Object obj = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(context);
            // Two overloads are used: one takes a profile key alone, and one takes a key plus a
            // level index for keys that hold arrays.
            Method getAveragePowerMethod = Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class);

            Method getAveragePowerLevelMethod =
                    Class.forName("com.android.internal.os.PowerProfile")
                            .getMethod("getAveragePower", String.class, int.class);
            // Stays null unless the cluster lookup succeeds. Null selects the single-cluster path
            // when cpu.active is read further down.
            Method getAveragePowerForCpuMethod = null;
            // The cluster lookup is wrapped so a missing method leaves the default single cluster
            // and no per-CPU method. An exception from the later calls still reaches the outer
            // catch.
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    // When isAndroidPorLater() is true, per-cluster steps are read with the
                    // key-plus-index overload under keys cpu.core_power.clusterN; otherwise
                    // getAveragePowerForCpu(cluster, step) is used.
                    if (Utilities.isAndroidPorLater()) {
                        getAveragePowerForCpuMethod = Class.forName("com.android.internal.os.PowerProfile")
                                .getMethod("getAveragePower", String.class, int.class);
                    } else {
                        getAveragePowerForCpuMethod = Class.forName("com.android.internal.os.PowerProfile")
                                .getMethod("getAveragePowerForCpu", int.class, int.class);
                    }
                    //Cluster things only appear in API 23 or later
                    mBattStats.mThisDeviceBattStats.mNumCpuClusters = (Integer) Class.forName("com.android.internal.os.PowerProfile")
                            .getMethod("getNumCpuClusters").invoke(obj);

                    // One step count per cluster. Those counts later size each row of mCpuActive.
                    mBattStats.mThisDeviceBattStats.mNumSpeedStepsInCpuCluster =
                            new int[mBattStats.mThisDeviceBattStats.mNumCpuClusters];

                    Method getNumSpeedStepsInCpuClusterMethod =
                            Class.forName("com.android.internal.os.PowerProfile")
                                    .getMethod("getNumSpeedStepsInCpuCluster", int.class);
                    for (int cluster = 0; cluster < mBattStats.mThisDeviceBattStats.mNumCpuClusters; cluster++) {
                        mBattStats.mThisDeviceBattStats.mNumSpeedStepsInCpuCluster[cluster] =
                                (Integer) getNumSpeedStepsInCpuClusterMethod.invoke(obj, cluster);
                    }

                    // Set only after every cluster's step count has been read, so a failure part
                    // way leaves it false.
                    mBattStats.mThisDeviceBattStats.mUsesCpuClusters = true;
                } catch (NoSuchMethodException nsme) {
                    //Continue - then we'll just have single cluster
                    getAveragePowerForCpuMethod = null;
                }

            }

            // Below this level the modem fields are never read: mModemTx stays the empty array
            // from the constructor, and mModemRx stays 0.
            if (Build.VERSION.SDK_INT > 24) {
                mBattStats.mThisDeviceBattStats.mModemIdle = (Double) getAveragePowerMethod.invoke(obj, "modem.controller.idle");
                mBattStats.mThisDeviceBattStats.mModemRx = (Double) getAveragePowerMethod.invoke(obj, "modem.controller.rx");
                // One transmit value per signal-strength bin. getModemTx clamps any level past the
                // last bin to the last bin.
                mBattStats.mThisDeviceBattStats.mModemTx = new double[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
                for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
                    mBattStats.mThisDeviceBattStats.mModemTx[i] = (Double) getAveragePowerLevelMethod.invoke(obj, "modem.controller.tx", i);
                }
            }

            mBattStats.mThisDeviceBattStats.mRadioTalk = (Double) getAveragePowerMethod.invoke(obj, "radio.talk");
            mBattStats.mThisDeviceBattStats.mRadioActive = (Double) getAveragePowerMethod.invoke(obj, "radio.active");

            // Records that the radio values were rescaled here. Only then does the wifi ratio
            // check further down apply.
            boolean hasChangedPowerUnits = false;
            // A zero radio.talk is replaced. For example, with radio.active 50, radio.talk becomes
            // 50 and radio.active becomes 180000.
            if (mBattStats.mThisDeviceBattStats.mRadioTalk == 0.0) {
                mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
                mBattStats.mThisDeviceBattStats.mRadioTalkOrig = mBattStats.mThisDeviceBattStats.mRadioTalk;
                mBattStats.mThisDeviceBattStats.mRadioActiveOrig = mBattStats.mThisDeviceBattStats.mRadioActive;
                if (mBattStats.mThisDeviceBattStats.mRadioActive != 0.0) {
                    //use radio.active as radio.talk
                    mBattStats.mThisDeviceBattStats.mRadioTalk = mBattStats.mThisDeviceBattStats.mRadioActive;
                    mBattStats.mThisDeviceBattStats.mRadioActive = 3600 * mBattStats.mThisDeviceBattStats.mRadioActive; //Make it into mAh.
                } else {
                    //just use modem.controller.rx/tx as radio.active & radio.talk
                    mBattStats.mThisDeviceBattStats.mRadioActive = mBattStats.mThisDeviceBattStats.mModemRx;
                    // With no radio.active, the modem values are averaged. For example, rx 100 and
                    // tx {200, 300} give (100+200+300)/3 = 200.
                    for (int i = 0; i < mBattStats.mThisDeviceBattStats.mModemTx.length; i++) {
                        mBattStats.mThisDeviceBattStats.mRadioActive += mBattStats.mThisDeviceBattStats.mModemTx[i];
                    }
                    // The +1 counts modem.controller.rx. With an empty mModemTx and mModemRx of 0,
                    // the result is 0/1 = 0 and radio.talk also becomes 0.
                    mBattStats.mThisDeviceBattStats.mRadioActive /= (mBattStats.mThisDeviceBattStats.mModemTx.length + 1);
                    // Continuing the example, radio.talk = 200 / 9.5 ≈ 21.05.
                    mBattStats.mThisDeviceBattStats.mRadioTalk = mBattStats.mThisDeviceBattStats.mRadioActive / 9.5;
                }
                hasChangedPowerUnits = true;
            } else if (mBattStats.mThisDeviceBattStats.mRadioActive < 3600 * mBattStats.mThisDeviceBattStats.mRadioTalk / 2) {
                mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
                mBattStats.mThisDeviceBattStats.mRadioActiveOrig = mBattStats.mThisDeviceBattStats.mRadioActive;
                mBattStats.mThisDeviceBattStats.mRadioActive = 3600 * mBattStats.mThisDeviceBattStats.mRadioActive; //Make it into mAh.
            }

            // Becomes true if any radio.on bin read from the profile is non-zero; only then are
            // the read values kept as they are.
            boolean radioOnNonZeroFlag = false;
            mBattStats.mThisDeviceBattStats.mRadioOn = new double[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
            for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
                mBattStats.mThisDeviceBattStats.mRadioOn[i] = (Double) getAveragePowerLevelMethod.invoke(obj, "radio.on", i);
                radioOnNonZeroFlag = radioOnNonZeroFlag || (mBattStats.mThisDeviceBattStats.mRadioOn[i] != 0.0);
            }

            //Now we'll derive something for radio.on if we can.
            if (!radioOnNonZeroFlag && Build.VERSION.SDK_INT >= 24) {
                //No values available - derive them from modem.controller.idle
                double pxlRadioIdle = (Double) getAveragePowerMethod.invoke(obj, "modem.controller.idle");
                // Derived from modem.controller.idle. For example, idle 512 gives bin 0 =
                // 512×25/180 ≈ 71.1, and every later bin max(1, 512/256) = 2. Later bins are never
                // below 1.
                mBattStats.mThisDeviceBattStats.mRadioOn[0] = ((pxlRadioIdle * 25.0) / 180.0);
                for (int i = 1; i < mBattStats.mThisDeviceBattStats.mRadioOn.length; i++) {
                    mBattStats.mThisDeviceBattStats.mRadioOn[i] = Math.max(1, pxlRadioIdle / 256.0);
                }
            }

            mBattStats.mThisDeviceBattStats.mRadioScan = (Double) getAveragePowerMethod.invoke(obj, "radio.scanning");
            mBattStats.mThisDeviceBattStats.mScreenFull = (Double) getAveragePowerMethod.invoke(obj, "screen.full");
            mBattStats.mThisDeviceBattStats.mScreenOn = (Double) getAveragePowerMethod.invoke(obj, "screen.on");
            mBattStats.mThisDeviceBattStats.mWifiActive = (Double) getAveragePowerMethod.invoke(obj, "wifi.active");
            mBattStats.mThisDeviceBattStats.mWifiScan = (Double) getAveragePowerMethod.invoke(obj, "wifi.scan");
            mBattStats.mThisDeviceBattStats.mWifiOn = (Double) getAveragePowerMethod.invoke(obj, "wifi.on");

            // When both wifi values are zero, the controller keys are used instead. mWifiActive
            // becomes the mean of rx and tx; for example, rx 100 and tx 200 give 150.
            if (Build.VERSION.SDK_INT > 24
                    && mBattStats.mThisDeviceBattStats.mWifiActive == 0.0
                    && mBattStats.mThisDeviceBattStats.mWifiOn == 0.0) {
                //No wifi values given - use the wifi.controller values instead
                mBattStats.mThisDeviceBattStats.mWifiOn = (Double) getAveragePowerMethod.invoke(obj, "wifi.controller.idle");
                mBattStats.mThisDeviceBattStats.mWifiActive = (Double) getAveragePowerMethod.invoke(obj, "wifi.controller.rx");
                mBattStats.mThisDeviceBattStats.mWifiActive += (Double) getAveragePowerMethod.invoke(obj, "wifi.controller.tx");
                mBattStats.mThisDeviceBattStats.mWifiActive /= 2.0;
            }

            // Continuing the radio example, 180000 / 150 = 1200 > 10, so wifi.active becomes
            // 540000. A zero wifi.active with a positive radio.active gives an infinite ratio, so
            // the multiply runs, and the value stays 0.
            if (hasChangedPowerUnits && mBattStats.mThisDeviceBattStats.mRadioActive /
                    mBattStats.mThisDeviceBattStats.mWifiActive > 10) {
                //intuition - the radio shouldn't use more than 10x wifi.
                mBattStats.mThisDeviceBattStats.mWifiActiveOrig = mBattStats.mThisDeviceBattStats.mWifiActive;
                mBattStats.mThisDeviceBattStats.mWifiActive *= 3600; //Make it into mAh.
                mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
            }
            // For example, with screen.full 300 and wifi.on 40, 400 > 300, so wifi.on becomes
            // 300/40 = 7.5. If screen.full is 0, any positive wifi.on is replaced by 0.
            if (mBattStats.mThisDeviceBattStats.mWifiOn * 10.0 > mBattStats.mThisDeviceBattStats.mScreenFull) {
                //intuition - wifi shouldn't use more than 10% of the screen
                mBattStats.mThisDeviceBattStats.mWifiOnOrig = mBattStats.mThisDeviceBattStats.mWifiOn;
                mBattStats.mThisDeviceBattStats.mWifiOn = mBattStats.mThisDeviceBattStats.mScreenFull / 40.0;
                mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
            }

            mBattStats.mThisDeviceBattStats.mCpuIdle = (Double) getAveragePowerMethod.invoke(obj, "cpu.idle");
            // Same field, but from a different profile key chosen by API level.
            if (Build.VERSION.SDK_INT < 28) {
                mBattStats.mThisDeviceBattStats.mCpuAwake = (Double) getAveragePowerMethod.invoke(obj, "cpu.awake");
            } else {
                //in API 28, this becomes "cpu.suspend"
                mBattStats.mThisDeviceBattStats.mCpuAwake = (Double) getAveragePowerMethod.invoke(obj, "cpu.suspend");
            }

            // Single-cluster table. Its width comes from the sysfs frequency count (or the 20
            // fallback), not from the profile.
            if (getAveragePowerForCpuMethod == null) {
                mBattStats.mThisDeviceBattStats.mCpuActive = new double[1][NUM_CPU_LEVELS];
                for (int i = 0; i < NUM_CPU_LEVELS; i++) {
                    mBattStats.mThisDeviceBattStats.mCpuActive[0][i] = (Double) getAveragePowerLevelMethod.invoke(obj, "cpu.active", i);
                }
            } else {
                // These values only exist on this path. On earlier levels, mCpuClusterPower stays
                // the empty array from the constructor.
                if (Utilities.isAndroidPorLater()) {
                    mBattStats.mThisDeviceBattStats.mCpuActiveBase = (Double) getAveragePowerMethod.invoke(obj, "cpu.active");
                    mBattStats.mThisDeviceBattStats.mCpuClusterPower = new double[mBattStats.mThisDeviceBattStats.mNumCpuClusters];
                }
                // Sized by mNumCpuClusters, which the cluster lookup above has read.
                mBattStats.mThisDeviceBattStats.mCpuActive = new double[mBattStats.mThisDeviceBattStats.mNumCpuClusters][];
                for (int cluster = 0; cluster < mBattStats.mThisDeviceBattStats.mNumCpuClusters; cluster++) {
                    double clusterBasePower = 0;
                    if (Utilities.isAndroidPorLater()) {
                        //Base power of the cluster is added to each of its speed steps
                        mBattStats.mThisDeviceBattStats.mCpuClusterPower[cluster] = (Double) getAveragePowerMethod.invoke(obj, "cpu.cluster_power.cluster" + cluster);
                        // For example, idle 5, suspend 3, active base 20 and cluster power 10 give
                        // a base of 38. A core_power step of 50 is then stored as 88.
                        clusterBasePower = mBattStats.mThisDeviceBattStats.mCpuIdle + mBattStats.mThisDeviceBattStats.mCpuAwake +
                                mBattStats.mThisDeviceBattStats.mCpuActiveBase + mBattStats.mThisDeviceBattStats.mCpuClusterPower[cluster];
                    }

                    // Row length comes from the step counts read in the cluster lookup, so rows
                    // can differ in length between clusters.
                    mBattStats.mThisDeviceBattStats.mCpuActive[cluster] = new double[mBattStats.mThisDeviceBattStats.mNumSpeedStepsInCpuCluster[cluster]];
                    for (int i = 0; i < mBattStats.mThisDeviceBattStats.mCpuActive[cluster].length; i++) {
                        if (Utilities.isAndroidPorLater()) {
                            mBattStats.mThisDeviceBattStats.mCpuActive[cluster][i] = clusterBasePower + (Double) getAveragePowerLevelMethod.invoke(obj, "cpu.core_power.cluster" + cluster, i);
                        } else {
                            mBattStats.mThisDeviceBattStats.mCpuActive[cluster][i] = (Double) getAveragePowerForCpuMethod.invoke(obj, cluster, i);
                        }
                    }
                }
            }

            mBattStats.mThisDeviceBattStats.mBluetoothAt = (Double) getAveragePowerMethod.invoke(obj, "bluetooth.at");
            mBattStats.mThisDeviceBattStats.mBluetoothActive = (Double) getAveragePowerMethod.invoke(obj, "bluetooth.active");
            mBattStats.mThisDeviceBattStats.mBluetoothOn = (Double) getAveragePowerMethod.invoke(obj, "bluetooth.on");
            // For example, with screen.full 300 and bluetooth.on 4, 400 > 300, so bluetooth.on
            // becomes 300/500 = 0.6.
            if (mBattStats.mThisDeviceBattStats.mBluetoothOn * 100.0 > mBattStats.mThisDeviceBattStats.mScreenFull) {
                //intuition - bluetooth shouldn't use more than 1% of the screen
                mBattStats.mThisDeviceBattStats.mBluetoothOnOrig = mBattStats.mThisDeviceBattStats.mBluetoothOn;
                mBattStats.mThisDeviceBattStats.mBluetoothOn = mBattStats.mThisDeviceBattStats.mScreenFull / 500.0;
                mBattStats.mThisDeviceBattStats.mAdjustedSomeVal = true;
            }

            // At or below this level, the controller fields stay 0.
            if (Build.VERSION.SDK_INT > 21) {
                mBattStats.mThisDeviceBattStats.mBluetoothIdle = (Double) getAveragePowerMethod.invoke(obj, "bluetooth.controller.idle");
                mBattStats.mThisDeviceBattStats.mBluetoothRx = (Double) getAveragePowerMethod.invoke(obj, "bluetooth.controller.rx");
                mBattStats.mThisDeviceBattStats.mBluetoothTx = (Double) getAveragePowerMethod.invoke(obj, "bluetooth.controller.tx");
            }

            if (Build.VERSION.SDK_INT < 28) {
                mBattStats.mThisDeviceBattStats.mAudio = (Double) getAveragePowerMethod.invoke(obj, "dsp.audio");
                mBattStats.mThisDeviceBattStats.mVideo = (Double) getAveragePowerMethod.invoke(obj, "dsp.video");
            } else {
                //in API 28, this becomes "audio" and "video" instead
                mBattStats.mThisDeviceBattStats.mAudio = (Double) getAveragePowerMethod.invoke(obj, "audio");
                mBattStats.mThisDeviceBattStats.mVideo = (Double) getAveragePowerMethod.invoke(obj, "video");
            }
            mBattStats.mThisDeviceBattStats.mGpsOn = (Double) getAveragePowerMethod.invoke(obj, "gps.on");
            // When gps.on is zero, it becomes the mean of the quality-level values; for example,
            // two levels of 10 and 30 give 20.
            if (mBattStats.mThisDeviceBattStats.mGpsOn == 0 && Build.VERSION.SDK_INT >= 28) {
                //gps.on is not given - average the signal quality based values instead
                for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_GPS_SIGNAL_QUALITY_LEVELS; i++) {
                    mBattStats.mThisDeviceBattStats.mGpsOn += (Double) getAveragePowerLevelMethod.invoke(obj, "gps.signalqualitybased", i);
                }
                mBattStats.mThisDeviceBattStats.mGpsOn /= NotifyingService.BatteryStatsConstants.NUM_GPS_SIGNAL_QUALITY_LEVELS;
            }
            // The only value here that getBatteryCapacity reports in mAh rather than mA.
            mBattStats.mThisDeviceBattStats.mBatteryCapacity = (Double) getAveragePowerMethod.invoke(obj, "battery.capacity");

            //Now sensors
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // The loop starts at 1, so index 0 is never filled. Each index equals an Android
            // sensor type, and types the device lacks stay 0. With 35 slots, types 1 to 34 are
            // covered.
            for (int i = 1; i < mBattStats.mThisDeviceBattStats.mSensor.length; i++) {
                Sensor sensor = sensorManager.getDefaultSensor(i);
                if (sensor != null) {
                    mBattStats.mThisDeviceBattStats.mSensor[i] = sensor.getPower();
                }
            }


            //Use custom preferences as the custom device stats
            mBattStats.fillInCustomPowerStatsFromPreferences(context);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Set whether or not the block above completed.
        msRetrieved = true;

        // With no cpu.awake and no screen.on the platform profile is treated as empty. Once
        // createAndUseCustomPowerProfile has stored the custom profile, the method recurses with a
        // refresh so that profile is read in (a cached return would keep the zeros); it returns
        // true only once, so this recurses once.
        if ((mBattStats.mThisDeviceBattStats.mCpuAwake == 0) && (mBattStats.mThisDeviceBattStats.mScreenOn == 0) 
            && Utilities.createAndUseCustomPowerProfile(context)) {
            //User is running on some device that doesn't expose power profile values!
            //So retry with the custom power profile
            return getInstance(true, context);
        } else {
            return mBattStats;
        }
    }

    /**
     * Values are parsed with the default-locale NumberFormat, and most keys default to "0". A
     * ParseException stops parsing at that key: earlier fields keep their parsed values, and later
     * ones keep whatever the object held before.
     */
    private void fillInCustomPowerStatsFromPreferences(Context context) throws NumberFormatException {
        SharedPreferences prefs = context.getSharedPreferences("custom_power_profile_preferences", Context.MODE_PRIVATE);
        // radio.scan acts as the marker for whether a custom profile has been saved at all.
        if (prefs.getString("radio.scan", "nothing_here").equals("nothing_here")) {
            //Nothing has been given, so use This Device's BatteryAveragePowerStats as the custom stats
            mCustomDeviceBattStats = mThisDeviceBattStats;
            return;
        }
        // A custom profile saved after the stats were shared gets its own object again; filled in
        // place, the shared one would lose the device values copied from it below.
        if (mCustomDeviceBattStats == mThisDeviceBattStats) mCustomDeviceBattStats = new Stats();

        //So non-CPU cluster devices can read this too
        try {
            //Don't need to assign the Method - just see if it blows up
            //We can avoid needing to check API version that way
            Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getNumCpuClusters");
            // Reached only if PowerProfile has getNumCpuClusters. These assignments share the
            // device arrays by reference, and mCpuClusterPower is later replaced by a copy.
            mCustomDeviceBattStats.mUsesCpuClusters = true;
            mCustomDeviceBattStats.mNumCpuClusters = mBattStats.mThisDeviceBattStats.mNumCpuClusters;
            mCustomDeviceBattStats.mNumSpeedStepsInCpuCluster = mBattStats.mThisDeviceBattStats.mNumSpeedStepsInCpuCluster;
            mCustomDeviceBattStats.mCpuClusterPower = mBattStats.mThisDeviceBattStats.mCpuClusterPower;
        } catch (Exception e) {
        }


        // Parsing follows the device locale, so the saved strings must use its decimal separator.
        NumberFormat nf = NumberFormat.getInstance();
        try {
            //Radio Talk & Active -- if radio.talk is not given, derive it from radio.active the same way as getInstance does
            mCustomDeviceBattStats.mRadioTalk = nf.parse(prefs.getString("radio.talk", "-500")).doubleValue();
            mCustomDeviceBattStats.mRadioActive = nf.parse(prefs.getString("radio.active", "0")).doubleValue();
            boolean hasChangedPowerUnits = false;
            // For example, with radio.active 50 and no radio.talk saved, talk becomes 50 and
            // active becomes 180000.
            if (mCustomDeviceBattStats.mRadioTalk == -500) {
                mCustomDeviceBattStats.mRadioTalk = mCustomDeviceBattStats.mRadioActive;
                mCustomDeviceBattStats.mRadioActive = 3600 * mCustomDeviceBattStats.mRadioActive; //Make it into mAh.
                hasChangedPowerUnits = true;
            }

            // A comma list, one value per bin. For example, "10,20" fills 10, 20, then 20 for
            // every later bin; the default "0" makes all bins 0.
            String[] radioOnVals = prefs.getString("radio.on", "0").split(",");

            mCustomDeviceBattStats.mRadioOn = new double[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
            for (int i = 0; i < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; i++) {
                if (radioOnVals.length > i) {
                    mCustomDeviceBattStats.mRadioOn[i] = nf.parse(radioOnVals[i]).doubleValue();
                } else {
                    //Assume last value given.
                    mCustomDeviceBattStats.mRadioOn[i] = nf.parse(radioOnVals[radioOnVals.length - 1]).doubleValue();
                }
            }

            mCustomDeviceBattStats.mRadioScan = nf.parse(prefs.getString("radio.scan", "0")).doubleValue();
            mCustomDeviceBattStats.mScreenFull = nf.parse(prefs.getString("screen.full", "0")).doubleValue();
            mCustomDeviceBattStats.mScreenOn = nf.parse(prefs.getString("screen.on", "0")).doubleValue();
            mCustomDeviceBattStats.mWifiActive = nf.parse(prefs.getString("wifi.active", "0")).doubleValue();

            // Applied only when radio.talk was derived above, using the same factor of 10 as
            // getInstance.
            if (hasChangedPowerUnits && mCustomDeviceBattStats.mRadioActive / mCustomDeviceBattStats.mWifiActive > 10) {
                //intuition - the radio shouldn't use more than 10x wifi.
                //const for this is same in getInstance
                mCustomDeviceBattStats.mWifiActive *= 3600; //Make it into mAh.
            }

            mCustomDeviceBattStats.mWifiScan = nf.parse(prefs.getString("wifi.scan", "0")).doubleValue();
            mCustomDeviceBattStats.mWifiOn = nf.parse(prefs.getString("wifi.on", "0")).doubleValue();

            mCustomDeviceBattStats.mCpuIdle = nf.parse(prefs.getString("cpu.idle", "0")).doubleValue();
            mCustomDeviceBattStats.mCpuAwake = nf.parse(prefs.getString("cpu.awake", "0")).doubleValue();

            mCustomDeviceBattStats.mCpuActiveBase = nf.parse(prefs.getString("cpu.activeBase", "0")).doubleValue();

            // Copies the device table row by row, so steps not given keep device values and the
            // device arrays stay unchanged.
            mCustomDeviceBattStats.mCpuActive = new double[mThisDeviceBattStats.mCpuActive.length][];
            for (int i = 0; i < mCustomDeviceBattStats.mCpuActive.length; i++) {
                //This assumes that mThisDeviceBattStats was populated BEFORE calling this routine
                mCustomDeviceBattStats.mCpuActive[i] = Arrays.copyOf(mThisDeviceBattStats.mCpuActive[i], mThisDeviceBattStats.mCpuActive[i].length);
            }

            // Format: clusters are separated by "|" and steps by ",". For example, "10,20|30" with
            // two three-step clusters sets 0:0=10, 0:1=20 and 1:0=30, and leaves the rest as
            // copied. The default "0" sets step 0:0 to 0.
            String[] cpuActiveSeparateClusters = prefs.getString("cpu.active", "0").split("\\|");
            for (int cluster = 0; cluster < cpuActiveSeparateClusters.length; cluster++) {
                if (cluster >= mCustomDeviceBattStats.mCpuActive.length) {
                    //If there are more clusters saved than we have, we won't error
                    break;
                }
                String[] cpuActiveVals = cpuActiveSeparateClusters[cluster].split(",");
                for (int i = 0; i < mCustomDeviceBattStats.mCpuActive[cluster].length; i++) {
                    //Values not given keep the copied ones
                    if (cpuActiveVals.length > i) {
                        mCustomDeviceBattStats.mCpuActive[cluster][i] = nf.parse(cpuActiveVals[i]).doubleValue();
                    }
                }
            }

            mCustomDeviceBattStats.mCpuClusterPower = new double[mThisDeviceBattStats.mCpuClusterPower.length];
            // Copy of the device cluster powers, so clusters not given keep device values.
            mCustomDeviceBattStats.mCpuClusterPower = Arrays.copyOf(mThisDeviceBattStats.mCpuClusterPower, mThisDeviceBattStats.mCpuClusterPower.length);
            // A "|"-separated list indexed by cluster. The default "0" zeroes cluster 0 whenever
            // the array is non-empty.
            String[] clusterPowerVals = prefs.getString("cpu.cluster", "0").split("\\|");
            for (int i = 0; i < clusterPowerVals.length; i++) {
                if (i >= mCustomDeviceBattStats.mCpuClusterPower.length) {
                    //If there are more clusters saved than we have - we won't error
                    break;
                }
                mCustomDeviceBattStats.mCpuClusterPower[i] = nf.parse(clusterPowerVals[i]).doubleValue();
            }

            mCustomDeviceBattStats.mBluetoothAt = nf.parse(prefs.getString("bluetooth.at", "0")).doubleValue();
            mCustomDeviceBattStats.mBluetoothActive = nf.parse(prefs.getString("bluetooth.active", "0")).doubleValue();
            mCustomDeviceBattStats.mBluetoothOn = nf.parse(prefs.getString("bluetooth.on", "0")).doubleValue();

            mCustomDeviceBattStats.mBluetoothIdle = nf.parse(prefs.getString("bluetooth.controller.idle", "0")).doubleValue();
            mCustomDeviceBattStats.mBluetoothRx = nf.parse(prefs.getString("bluetooth.controller.rx", "0")).doubleValue();
            mCustomDeviceBattStats.mBluetoothTx = nf.parse(prefs.getString("bluetooth.controller.tx", "0")).doubleValue();

            mCustomDeviceBattStats.mModemIdle = nf.parse(prefs.getString("modem.controller.idle", "0")).doubleValue();
            mCustomDeviceBattStats.mModemRx = nf.parse(prefs.getString("modem.controller.rx", "0")).doubleValue();

            // Unlike radio.on, the array length follows the saved list. The default "0" gives a
            // single zero entry.
            String[] modemTxVals = prefs.getString("modem.controller.tx", "0").split(",");
            mCustomDeviceBattStats.mModemTx = new double[modemTxVals.length];

            for (int i = 0; i < modemTxVals.length; i++) {
                mCustomDeviceBattStats.mModemTx[i] = nf.parse(modemTxVals[i]).doubleValue();
            }

            // These keys are the same at every API level, unlike the device read.
            mCustomDeviceBattStats.mAudio = nf.parse(prefs.getString("dsp.audio", "0")).doubleValue();
            mCustomDeviceBattStats.mVideo = nf.parse(prefs.getString("dsp.video", "0")).doubleValue();

            mCustomDeviceBattStats.mGpsOn = nf.parse(prefs.getString("gps.on", "0")).doubleValue();

            mCustomDeviceBattStats.mBatteryCapacity = nf.parse(prefs.getString("battery.capacity", "0")).doubleValue();

            if (prefs.contains("sensors")) {
                //Fill in mSensor
                String[] sensorSaveValues = prefs.getString("sensors", "").split(",");
                //Sensor type 0 is not saved, so saved value i goes into mSensor[i+1]
                for (int i = 0; i < sensorSaveValues.length; i++) {
                    // Saved value i lands in mSensor[i+1]. Values beyond the array's last slot are
                    // dropped.
                    if (i + 1 >= mCustomDeviceBattStats.mSensor.length) {
                        //if there are MORE saved values than we can handle, then only
                        //process the beginning values we have space for.
                        break;
                    }
                    mCustomDeviceBattStats.mSensor[i + 1] = nf.parse(sensorSaveValues[i]).doubleValue();
                }
            }

            //Convert the per-sensor preferences to mSensor and save them as "sensors"
            if (prefs.contains("sensor.accelerometer")) {
                // Each index is an Android Sensor.TYPE constant. These values overwrite any that
                // were loaded from "sensors" just above.
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_ACCELEROMETER] = nf.parse(prefs.getString("sensor.accelerometer", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_MAGNETIC_FIELD] = nf.parse(prefs.getString("sensor.magneticfield", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_ORIENTATION] = nf.parse(prefs.getString("sensor.orientation", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_GYROSCOPE] = nf.parse(prefs.getString("sensor.gyroscope", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_LIGHT] = nf.parse(prefs.getString("sensor.light", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_PRESSURE] = nf.parse(prefs.getString("sensor.pressure", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_AMBIENT_TEMPERATURE] = nf.parse(prefs.getString("sensor.temperature", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_PROXIMITY] = nf.parse(prefs.getString("sensor.proximity", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_GRAVITY] = nf.parse(prefs.getString("sensor.gravity", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_LINEAR_ACCELERATION] = nf.parse(prefs.getString("sensor.linearacceleration", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_ROTATION_VECTOR] = nf.parse(prefs.getString("sensor.rotationalvector", "0")).doubleValue();
                mCustomDeviceBattStats.mSensor[Sensor.TYPE_RELATIVE_HUMIDITY] = nf.parse(prefs.getString("sensor.relativehumidity", "0")).doubleValue();

                //Remove the marker so this conversion only happens once
                prefs.edit().remove("sensor.accelerometer").apply();

                // Builds the replacement "sensors" list in the same format that the loop above
                // reads back.
                StringBuilder sensorSaveValues = new StringBuilder();
                // Writes entries 1 through length-2, which is 1 to 33 for the 35-slot array, with
                // commas between them and none at the end.
                for (int i = 1; i < mCustomDeviceBattStats.mSensor.length - 1; i++) {
                    sensorSaveValues.append(mCustomDeviceBattStats.mSensor[i]);
                    if (i < mCustomDeviceBattStats.mSensor.length - 2) {
                        sensorSaveValues.append(",");
                    }
                }
                // apply() writes asynchronously. The parsed values are already in
                // mCustomDeviceBattStats for this run.
                prefs.edit().putString("sensors", sensorSaveValues.toString()).apply();
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
    }

    /**
     * SPECIFIC_DEVICE falls through to mOtherDeviceBattStats, which holds only constructor
     * defaults.
     */
    private Stats getStats() {
        if (mStatType == StatType.MFG_DEFAULT) {
            return mThisDeviceBattStats;
        } else if (mStatType == StatType.CUSTOM) {
            return mCustomDeviceBattStats;
        } else {
            return mOtherDeviceBattStats;
        }
    }

    public void setStatType(StatType statType) {
        // The cache is kept when the type is unchanged, so the repeated setStatType calls from
        // getInstance do not discard it.
        if (statType != mStatType) mCpuActiveAverage = 0; // computed again for the new stats
        this.mStatType = statType;
    }

    public StatType getStatType() {
        return this.mStatType;
    }

    public double getRadioActive() {
        //mA
        return getStats().mRadioActive;
    }

    public double getRadioTalk() {
        //mA
        return getStats().mRadioTalk;
    }

    /**
     * Clamps the level: a negative level or an empty array gives 0, and a level past the end gives
     * the last bin. For example, with five bins, level 7 returns bin 4.
     */
    public double getRadioOn(int signalStrengthLevel) {
        if (signalStrengthLevel < 0) {
            return 0.0; //Just in case we're given a negative level
        } else if (signalStrengthLevel < getStats().mRadioOn.length) {
            return getStats().mRadioOn[signalStrengthLevel];
        } else if (getStats().mRadioOn.length == 0) {
            return 0.0;
        } else {
            //if invalid value passed in (>= mRadioOn.length), use the last level
            return getStats().mRadioOn[getStats().mRadioOn.length - 1];
        }
    }

    public double getRadioScan() {
        //mA
        return getStats().mRadioScan;
    }

    public double getScreenFull() {
        //mA
        return getStats().mScreenFull;
    }

    public double getScreenOn() {
        //mA
        return getStats().mScreenOn;
    }

    public double getWifiScan() {
        //mA
        return getStats().mWifiScan;
    }

    public double getWifiOn() {
        //mA
        return getStats().mWifiOn;
    }

    public double getWifiActive() {
        //mA
        return getStats().mWifiActive;
    }

    public double getCpuIdle() {
        //mA
        return getStats().mCpuIdle;
    }

    public double getCpuAwake() {
        //mA
        return getStats().mCpuAwake;
    }

    /**
     * A speed step past the end of the cluster's row returns the last step; for example, with
     * three steps, speedStep 5 returns step 2. An empty row returns 0.
     */
    public double getCpuActive(int cluster, int speedStep) {
        //mA
        if (speedStep < 0 || cluster < 0 || cluster > getStats().mNumCpuClusters) {
            return 0.0; //Sometimes values have been given as -1 - prevent error.
        } else if (speedStep < getStats().mCpuActive[cluster].length) {
            return getStats().mCpuActive[cluster][speedStep];
        } else if (getStats().mCpuActive[cluster].length == 0) {
            return 0.0;
        } else {
            //if invalid value passed in (>= mCpuActive.length), use the last speed step
            return getStats().mCpuActive[cluster][getStats().mCpuActive[cluster].length - 1];
        }
    }

    /**
     * Cached on first call and reset when the stat type changes. An all-zero result, or one with
     * no speed steps, is recomputed each call.
     */
    public double getCpuActiveAverage() {
        //mA
        if (mCpuActiveAverage == 0) {
            //Has not been computed yet
            int count = 0;
            // Every step of every cluster counts equally. For example, rows {10, 20} and {30} give
            // 60/3 = 20.
            for (int cluster = 0; cluster < getStats().mCpuActive.length; cluster++) {
                for (double cpuActive : getStats().mCpuActive[cluster]) {
                    mCpuActiveAverage += cpuActive;
                    count++;
                }
            }
            // With no speed steps count is 0 and the average stays 0.
            if (count > 0) mCpuActiveAverage /= count;
        }
        return mCpuActiveAverage;
    }

    /**
     * Indexes the array directly. It is the empty constructor array unless the cluster power
     * values were read.
     */
    public double getCpuClusterPower(int cluster) {
        return getStats().mCpuClusterPower[cluster];
    }

    public double getCpuActiveBase() {
        //mA
        return getStats().mCpuActiveBase;
    }

    public double getBluetoothActive() {
        //mA
        return getStats().mBluetoothActive;
    }

    public double getBluetoothOn() {
        //mA
        return getStats().mBluetoothOn;
    }

    public double getBluetoothAt() {
        //mA
        return getStats().mBluetoothAt;
    }

    public double getBluetoothIdle() {
        //mA
        return getStats().mBluetoothIdle;
    }

    public double getBluetoothRx() {
        //mA
        return getStats().mBluetoothRx;
    }

    public double getBluetoothTx() {
        //mA
        return getStats().mBluetoothTx;
    }

    public double getModemIdle() {
        //mA
        return getStats().mModemIdle;
    }

    public double getModemRx() {
        //mA
        return getStats().mModemRx;
    }

    /**
     * Uses the same clamping as getRadioOn. The device array is empty at API 24 and below, so
     * every level gives 0 there.
     */
    public double getModemTx(int powerLevel) {
        //mA
        if (powerLevel < 0) {
            return 0; //Just in case we're given a negative level
        } else if (powerLevel < getStats().mModemTx.length) {
            return getStats().mModemTx[powerLevel];
        } else if (getStats().mModemTx.length == 0) {
            return 0;
        } else {
            //if invalid value passed in (>= mModemTx.length), use the last level
            return getStats().mModemTx[getStats().mModemTx.length - 1];
        }
    }

    public int getNumCpuClusters() {
        return getStats().mNumCpuClusters;
    }

    /**
     * Gives 0 for an out-of-range cluster, including when no step counts were read and the array
     * is empty.
     */
    public int getNumSpeedStepsInCpuCluster(int cluster) {
        if (cluster < 0 || cluster >= getStats().mNumSpeedStepsInCpuCluster.length) {
            return 0;
        }
        return getStats().mNumSpeedStepsInCpuCluster[cluster];
    }

    /**
     * True for the device stats only after a complete cluster lookup, and for the custom stats
     * when getNumCpuClusters exists.
     */
    public boolean usesCpuClusters() {
        return getStats().mUsesCpuClusters;
    }

    public double getAudio() {
        //mA
        return getStats().mAudio;
    }

    public double getVideo() {
        //mA
        return getStats().mVideo;
    }

    public double getGpsOn() {
        //mA
        return getStats().mGpsOn;
    }

    public double getBatteryCapacity() {
        //mAh
        return getStats().mBatteryCapacity;
    }

    //mA
    public double getSensor(int sensorType) {
        //mSensor is indexed by the sensor type
        if (sensorType < 0 || sensorType >= getStats().mSensor.length) {
            return 0;
        } else {
            return getStats().mSensor[sensorType];
        }
    }

    /**
     * Subtracts one because slot 0 is never filled, so the 35-slot array reports 34.
     */
    public int getNumSensors() {
        return getStats().mSensor.length - 1;
    }

    @Override
    public String toString() {
        // Prints the stats that getStats currently selects. Orig fields stay 0 when no value was
        // replaced.
        StringBuilder sb = new StringBuilder("[[Average Battery Power Stats]\n");

        sb.append("   radio.talk: ").append(getStats().mRadioTalk).append("\n")
                .append("   radio.talkOrig: ").append(getStats().mRadioTalkOrig).append("\n")
                .append("   radio.active: ").append(getStats().mRadioActive).append("\n")
                .append("   radio.activeOrig: ").append(getStats().mRadioActiveOrig).append("\n");
        for (int i = 0; i < getStats().mRadioOn.length; i++) {
            sb.append("   radio.on ").append(i).append(": ").append(getStats().mRadioOn[i]).append("\n");
        }
        sb.append("   radio.scan: ").append(getStats().mRadioScan).append("\n")
                .append("   screen.full: ").append(getStats().mScreenFull).append("\n")
                .append("   screen.on: ").append(getStats().mScreenOn).append("\n")
                .append("   wifi.scan: ").append(getStats().mWifiScan).append("\n")
                .append("   wifi.on: ").append(getStats().mWifiOn).append("\n")
                .append("   wifi.onOrig: ").append(getStats().mWifiOnOrig).append("\n")
                .append("   wifi.active: ").append(getStats().mWifiActive).append("\n")
                .append("   wifi.activeOrig: ").append(getStats().mWifiActiveOrig).append("\n");
        // Bounded by mNumCpuClusters. In the single-cluster case that is the default 1, which
        // matches the one row of mCpuActive.
        for (int clusterNum = 0; clusterNum < getStats().mNumCpuClusters; clusterNum++) {
            for (int i = 0; i < getStats().mCpuActive[clusterNum].length; i++) {
                sb.append("   cpu.active ").append(clusterNum).append(":").append(i).append(": ").append(getStats().mCpuActive[clusterNum][i]).append("\n");
            }
        }
        sb.append("   cpu.activeBase: ").append(getStats().mCpuActiveBase).append("\n")
                .append("   cpu.idle: ").append(getStats().mCpuIdle).append("\n")
                .append("   cpu.awake: ").append(getStats().mCpuAwake).append("\n");
        if (getStats().mCpuClusterPower != null) {
            for (int clusterNum = 0; clusterNum < getStats().mCpuClusterPower.length; clusterNum++) {
                sb.append("   cpu.cluster ").append(clusterNum).append(": ").append(getStats().mCpuClusterPower[clusterNum]).append("\n");
            }
        }

        sb.append("   bluetooth.active: ").append(getStats().mBluetoothActive).append("\n")
                .append("   bluetooth.on: ").append(getStats().mBluetoothOn).append("\n")
                .append("   bluetooth.onOrig: ").append(getStats().mBluetoothOnOrig).append("\n")
                .append("   bluetooth.at: ").append(getStats().mBluetoothAt).append("\n")
                .append("   bluetooth.controller.idle: ").append(getStats().mBluetoothIdle).append("\n")
                .append("   bluetooth.controller.rx: ").append(getStats().mBluetoothRx).append("\n")
                .append("   bluetooth.controller.tx: ").append(getStats().mBluetoothTx).append("\n")

                .append("   modem.controller.idle: ").append(getStats().mModemIdle).append("\n")
                .append("   modem.controller.rx: ").append(getStats().mModemRx).append("\n");
        for (double modemTx : getStats().mModemTx) {
            sb.append("   modem.controller.tx: ").append(modemTx).append("\n");
        }

        sb.append("   audio: ").append(getStats().mAudio).append("\n")
                .append("   video: ").append(getStats().mVideo).append("\n")
                .append("   gps.on: ").append(getStats().mGpsOn).append("\n")
                .append("   battery.capacity: ").append(getStats().mBatteryCapacity).append("\n")
                .append("   sensors: ").append(Arrays.toString(getStats().mSensor)).append("\n");

        return sb.toString();
    }

    /**
     * Reads only the first line of the cpu0 file: space-separated kHz values turned into whole-MHz
     * labels. For example, "300000 1800000" gives "300 MHz" and "1800 MHz".
     */
    private static ArrayList<String> getAvailableScalingFrequencies() {
        ArrayList<String> cpuFrequencyLabels = new ArrayList<>();
        try {
            String cpuPath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";
            // The reader is closed in the finally block, even when readLine throws.
            BufferedReader rdr = new BufferedReader(new FileReader(cpuPath), 512);
            String line;
            try {
                line = rdr.readLine();
            } finally {
                rdr.close();
            }
            // A missing line or a non-numeric token throws here, which leads to the catch below.
            String[] frequencies = line.split(" ");
            for (String freq : frequencies) {
                cpuFrequencyLabels.add(Integer.valueOf(freq) / 1000 + " MHz");
            }
        } catch (Exception e) {
            // Labels "0" to "19" stand in when the frequency list cannot be read.
            for (int i = 0; i < 20; i++) {
                //We need this, so don't have list size == 0.
                cpuFrequencyLabels.add(String.valueOf(i));
            }
            Log.d(NotifyingService.TAG, "IO Exception when trying to get scaling frequencies - defaulting to 20");
        }
        return cpuFrequencyLabels;
    }

    /**
     * Selects which Stats object getStats returns.
     */
    public enum StatType {
        MFG_DEFAULT, CUSTOM, SPECIFIC_DEVICE //Don't have support for this currently
    }

    /**
     * One complete set of profile values for a single source. Array fields start as empty arrays,
     * not null, so getters and toString can loop over them.
     */
    private class Stats {
        //Use doubles because PowerProfile.getAveragePower returns a double
        private double mRadioTalk;
        /**
         * The Orig fields keep a profile value from before getInstance replaced it. In this class
         * they are only printed by toString.
         */
        private double mRadioTalkOrig;
        private double mRadioActive;
        private double mRadioActiveOrig;
        private double[] mRadioOn;
        private double mRadioScan;
        private double mScreenFull;
        private double mScreenOn;
        private double mWifiOn;
        private double mWifiOnOrig;
        private double mWifiActive;
        private double mWifiActiveOrig;
        private double mWifiScan;
        private double mCpuIdle;
        private double mCpuAwake;

        /**
         * Indexed [cluster][speed step]; rows can differ in length.
         */
        private double[][] mCpuActive;
        private double mCpuActiveBase;
        private boolean mUsesCpuClusters;
        private int mNumCpuClusters;
        private int[] mNumSpeedStepsInCpuCluster;

        private double[] mCpuClusterPower;
        private double mBluetoothOn;
        private double mBluetoothOnOrig;
        private double mBluetoothAt;
        private double mBluetoothActive;
        private double mBluetoothIdle;
        private double mBluetoothRx;
        private double mBluetoothTx;
        private double mModemIdle;
        private double mModemRx;
        private double[] mModemTx;
        private double mAudio;
        private double mVideo;
        private double mGpsOn;
        private double mBatteryCapacity;

        private double[] mSensor;

        /**
         * Set by getInstance whenever a radio, wifi or bluetooth value is replaced.
         */
        private boolean mAdjustedSomeVal;

        /**
         * Defaults give one cluster with an empty step row, empty arrays elsewhere, and 35 sensor
         * slots indexed by sensor type.
         */
        private Stats() {
            mRadioOn = new double[0];
            mCpuActive = new double[1][0];
            mCpuActiveBase = 0;
            mModemTx = new double[0];
            mNumCpuClusters = 1;
            mNumSpeedStepsInCpuCluster = new int[0];
            mCpuClusterPower = new double[0];
            mUsesCpuClusters = false;
            mSensor = new double[35];
        }
    }
}
