/*
 * Holds one snapshot of battery-usage counters for a device: totals for the phone radio, screen,
 * doze, Wi-Fi, Bluetooth and wake time, plus per-app records keyed by an int and
 * per-kernel-wakelock records keyed by name. Snapshots travel through Android Parcels, where the
 * constructor must read fields in exactly the order writeToParcel writes them. A leading version
 * int lets the reader skip fields that an older writer did not emit. diffBean subtracts an earlier
 * snapshot from a later one, re-pricing network byte cost at the later snapshot's
 * averageCostPerByte so both sides use one rate. HistoryItem is a separate record of packed state
 * bits whose masks a static block resolves once, by reflection or from hard-coded fallbacks, and
 * readFromFile/writeToFile keep a marshalled Parcel in the app's files directory.
 */
package com.pellelix.bbm.lib;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * This is a container object for the various components consumed on a device.
 * (GPS, Screen, App #1, App #2, etc...)
 */

public class StatBean implements Serializable, Parcelable {
    /**
     * Taken from SystemClock.elapsedRealtime(), so it is milliseconds since boot rather than
     * wall-clock time; toString converts it through Utilities for display, and diffBean gives the
     * difference the later snapshot's value.
     */
    public long createTimeMs = SystemClock.elapsedRealtime();
    // If isBasedOnAndroidStats is true, ignore bluetoothConnectedPower & bluetoothConnectedMs
    // and instead use bluetoothPingPower + bluetoothPingMs
    public boolean isBasedOnAndroidStats = true;
    /**
     * The parcel constructor reads this flag only when the stored version is above 5; beans read
     * from older data keep the default true.
     */
    public boolean isBasedOnAndroidStatsForApps = true;

    public boolean isEmpty = false;

    /**
     * getPowerSince treats this total as already containing appUsagePower and the Wi-Fi and mobile
     * data costs priced at this bean's averageCostPerByte, and swaps those parts out when asked
     * for another rate.
     */
    public double powerSince = 0.0;
    public double powerSinceUnplugged = 0.0;
    public long batRealtimeSinceMs = 0;
    public long batRealtimeSinceUnpluggedMs = 0;

    public long phoneOnMs = 0;
    public double phoneOnPower = 0.0;
    /**
     * Sized by a shared bin constant. Parcel.readLongArray fills this existing array and throws on
     * a length mismatch, so the stored bin count must equal the current constant or the whole read
     * fails.
     */
    public long[] phoneRadioOnMs = new long[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
    public double[] phoneRadioOnPower = new double[NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS];
    public long phoneRadioScanningMs = 0;
    public double phoneRadioScanningPower = 0;

    public long screenOnMs = 0;
    public long screenOnUnpluggedMs = 0;
    public long screenDozeMs = 0;
    public long screenDozeUnpluggedMs = 0;
    /**
     * Same bin-count rule as phoneRadioOnMs; screenOnPowerBrightnessMs below is indexed in
     * parallel with it in diffBean and toString.
     */
    public long[] screenOnBrightnessMs = new long[NotifyingService.BatteryStatsConstants.NUM_SCREEN_BRIGHTNESS_BINS];
    public double screenOnPower = 0.0;
    public double[] screenOnPowerBrightnessMs = new double[NotifyingService.BatteryStatsConstants.NUM_SCREEN_BRIGHTNESS_BINS];

    public int dischargeScreenOn = 0;
    public int dischargeScreenOff = 0;
    public int dischargeScreenDoze = 0;

    public long dozeTimeLightMs = 0;
    public long dozeTimeLightUnpluggedMs = 0;
    public int dozeCountLight = 0;
    public long dozeTimeLightIncludingMaintenanceMs = 0;
    public long dozeTimeLightIncludingMaintenanceUnpluggedMs = 0;
    public int dozeCountLightIncludingMaintenance = 0;

    public long dozeTimeMs = 0;
    public long dozeTimeUnpluggedMs = 0;
    public int dozeCount = 0;
    public long dozeTimeIncludingMaintenanceMs = 0;
    public long dozeTimeIncludingMaintenanceUnpluggedMs = 0;
    public int dozeCountIncludingMaintenance = 0;

    public long wifiOnMs = 0;
    public double wifiOnPower = 0;
    public long wifiBytesSent = 0;
    public long wifiBytesReceived = 0;
    public long mobileBytesSent = 0;
    public long mobileBytesReceived = 0;
    public long nonAppBytes = 0;

    public long phoneRadioDataOnMs = 0;
    public double phoneRadioDataOnPower = 0;

    public long heldAwakeTimeMs = 0;
    public long heldAwakeTimeUnpluggedMs = 0;
    public double heldAwakeTimePower = 0;

    public long bluetoothOnMs = 0;
    public long bluetoothOnPower = 0;
    public long bluetoothPingMs = 0;
    public double bluetoothPingPower = 0;

    public double appUsagePower = 0.0;
    public double appUsagePowerCpuForeground = 0.0;

    /**
     * Keyed by an int written before each AppStatBean in the parcel; diffBean pairs the records of
     * two snapshots by this key.
     */
    public HashMap<Integer, AppStatBean> appStats = new HashMap<Integer, StatBean.AppStatBean>();
    /**
     * Keyed by wakelock name; diffBean pairs the records of two snapshots by this name.
     */
    public HashMap<String, KernelLockBean> kernelWakelocks = new HashMap<String, StatBean.KernelLockBean>();

    /**
     * Rate that turns byte counts into power: nonAppBytes in getWifiOnPowerWithData and
     * getPhoneRadioDataOnPower, and per-app bytes in getAppUsagePower.
     */
    public double averageCostPerByte = 0.0;

    public boolean onBattery = false;
    public long batLevel = 0;
    public long batStartLevel = 0;
    public long currBatLevel = 0;
    public long batLevelSinceCharged = 0;
    public long estTimeLeftMs = 0;
    public long estTimeLeftRollingMs = 0;
    public long estTimeLeftRollingCalcTimeMs = 0;
    public long estTimeLeftActiveMs = 0;
    public long estTimeLeftTalkMs = 0;

    /**
     * Starts at Long.MIN_VALUE rather than 0, so a reading of zero can be told apart from a field
     * that was never assigned; it is parcelled and copied through diffBean unchanged.
     */
    public long currentInMA = Long.MIN_VALUE;

    /**
     * Cache for getAppUsagePower. These two fields are not parcelled, so a bean read back starts
     * with the -1 markers and recomputes on its first call.
     */
    private double lastCalculatedAvgCostPerByte = -1;
    /**
     * A negative value counts as "not cached", so a negative sum is recomputed on every call; the
     * cache is keyed only on the rate, so appStats edits after a call are not seen until the rate
     * changes.
     */
    private double lastCalculatedAppUsagePower = -1;

    // ////////////////////////////////////////////
    // Parcel Creation Section
    // ////////////////////////////////////////////

    private static int MAGIC_NUMBER = 6; // This number should be increased whenever you add/delete variables to the parcel.

    /**
     * Unlike a plain constructor call, a version the constructor refuses is logged here and
     * replaced by a default-valued bean, so callers going through CREATOR get an empty bean
     * instead of an exception.
     */
    public static final Parcelable.Creator<StatBean> CREATOR = new Parcelable.Creator<StatBean>() {
            public StatBean createFromParcel(Parcel src) {
                try {
                    return new StatBean(src);
                } catch (InstantiationException ex) {
                    Log.e(StatBean.class.getSimpleName(), "Error instantiating StatBean from parcel: " + ex.getMessage(), ex);
                    return new StatBean(); //I'd rather return an empty bean than just throw up an exception...
                }
            }

            public StatBean[] newArray(int size) {
                return new StatBean[size];
            }
        };

    /**
     * Default-valued bean; diffBean starts from one and the CREATOR falls back to one.
     */
    public StatBean() {
    }

    /**
     * The first int is the writer's version. Numbers above MAGIC_NUMBER are refused; lower ones
     * skip the fields added later. Example: version 3 reads the dozeTimeMs group (>1) and the
     * unplugged doze times (>2) but not the light-doze group (>3), screen doze (>4) or
     * isBasedOnAndroidStatsForApps (>5), which keep their defaults.
     */
    public StatBean(Parcel src) throws InstantiationException {
        int magic_number_recv = src.readInt();
        if (magic_number_recv > MAGIC_NUMBER) {
            throw new InstantiationException("Parcel magic number doesn't match..." + magic_number_recv + ":" + MAGIC_NUMBER);
        }

        createTimeMs = src.readLong();
        isBasedOnAndroidStats = src.readByte() != 0;
        // Gated reads must sit at the same position as the matching write, even though
        // writeToParcel emits every field unconditionally.
        if (magic_number_recv > 5) {
            isBasedOnAndroidStatsForApps = src.readByte() != 0;
        }
        isEmpty = src.readByte() != 0;
        powerSince = src.readDouble();
        powerSinceUnplugged = src.readDouble();
        batRealtimeSinceMs = src.readLong();
        batRealtimeSinceUnpluggedMs = src.readLong();
        phoneOnMs = src.readLong();
        phoneOnPower = src.readDouble();
        src.readLongArray(phoneRadioOnMs);
        src.readDoubleArray(phoneRadioOnPower);
        phoneRadioScanningMs = src.readLong();
        phoneRadioScanningPower = src.readDouble();
        screenOnMs = src.readLong();
        screenOnUnpluggedMs = src.readLong();
        src.readLongArray(screenOnBrightnessMs);
        screenOnPower = src.readDouble();
        src.readDoubleArray(screenOnPowerBrightnessMs);
        dischargeScreenOn = src.readInt();
        dischargeScreenOff = src.readInt();
        // Screen doze fields follow the two discharge ints in the stream for every version that
        // has them.
        if (magic_number_recv > 4) {
            // Added screen doze
            screenDozeMs = src.readLong();
            screenDozeUnpluggedMs = src.readLong();
            dischargeScreenDoze = src.readInt();
        }
        // The gate blocks are ordered by stream position, not by version: the version-4 light-doze
        // group comes before the version-2 and version-3 doze groups because writeToParcel writes
        // it first.
        if (magic_number_recv > 3) {
            dozeTimeLightMs = src.readLong();
            dozeCountLight = src.readInt();
            dozeTimeLightIncludingMaintenanceMs = src.readLong();
            dozeCountLightIncludingMaintenance = src.readInt();
            dozeTimeLightUnpluggedMs = src.readLong();
            dozeTimeLightIncludingMaintenanceUnpluggedMs = src.readLong();
        }
        // Full doze times and counts, present from version 2.
        if (magic_number_recv > 1) {
            dozeTimeMs = src.readLong();
            dozeCount = src.readInt();
            dozeTimeIncludingMaintenanceMs = src.readLong();
            dozeCountIncludingMaintenance = src.readInt();
        }
        // Unplugged full-doze times, present from version 3, written right after the version-2
        // group.
        if (magic_number_recv > 2) {
            dozeTimeUnpluggedMs = src.readLong();
            dozeTimeIncludingMaintenanceUnpluggedMs = src.readLong();
        }
        wifiOnMs = src.readLong();
        wifiOnPower = src.readDouble();
        wifiBytesSent = src.readLong();
        wifiBytesReceived = src.readLong();
        mobileBytesSent = src.readLong();
        mobileBytesReceived = src.readLong();
        nonAppBytes = src.readLong();
        phoneRadioDataOnMs = src.readLong();
        phoneRadioDataOnPower = src.readDouble();
        heldAwakeTimeMs = src.readLong();
        heldAwakeTimeUnpluggedMs = src.readLong();
        heldAwakeTimePower = src.readDouble();
        bluetoothOnMs = src.readLong();
        bluetoothOnPower = src.readLong();
        bluetoothPingMs = src.readLong();
        bluetoothPingPower = src.readDouble();
        appUsagePower = src.readDouble();
        appUsagePowerCpuForeground = src.readDouble();

        // Map section: a count, then that many key/bean pairs; each AppStatBean carries its own
        // version int inside the stream.
        int k = src.readInt();
        this.appStats = new HashMap<Integer, AppStatBean>(k);
        for (int i = 0; i < k; ++i) {
            int key = src.readInt();
            this.appStats.put(key, AppStatBean.CREATOR.createFromParcel(src));
        }

        // Same layout for kernel wakelocks, with a string key and no version int inside each
        // record.
        k = src.readInt();
        this.kernelWakelocks = new HashMap<String, KernelLockBean>(k);
        for (int i = 0; i < k; ++i) {
            String key = src.readString();
            this.kernelWakelocks.put(key, KernelLockBean.CREATOR.createFromParcel(src));
        }

        this.averageCostPerByte = src.readDouble();
        this.onBattery = src.readByte() != 0;

        this.batLevel = src.readLong();
        this.batStartLevel = src.readLong();
        this.currBatLevel = src.readLong();
        this.batLevelSinceCharged = src.readLong();
        this.estTimeLeftMs = src.readLong();
        this.estTimeLeftRollingMs = src.readLong();
        this.estTimeLeftRollingCalcTimeMs = src.readLong();
        this.estTimeLeftActiveMs = src.readLong();
        this.estTimeLeftTalkMs = src.readLong();

        // Last field in the stream; any new field goes after it, matched by a write after the last
        // write in writeToParcel.
        this.currentInMA = src.readLong();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field under the current MAGIC_NUMBER, in the order the constructor reads them.
     * A new field needs a write here and a read at the same position in the constructor, guarded
     * by the new number so older data still loads.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Always write out using the latest magic number
        dest.writeInt(MAGIC_NUMBER);

        dest.writeLong(createTimeMs);
        dest.writeByte(this.isBasedOnAndroidStats ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isBasedOnAndroidStatsForApps ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isEmpty ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.powerSince);
        dest.writeDouble(this.powerSinceUnplugged);
        dest.writeLong(this.batRealtimeSinceMs);
        dest.writeLong(this.batRealtimeSinceUnpluggedMs);
        dest.writeLong(this.phoneOnMs);
        dest.writeDouble(this.phoneOnPower);
        // writeLongArray stores the length before the values; readLongArray on the other side
        // checks it against the field's current length.
        dest.writeLongArray(this.phoneRadioOnMs);
        dest.writeDoubleArray(this.phoneRadioOnPower);
        dest.writeLong(this.phoneRadioScanningMs);
        dest.writeDouble(this.phoneRadioScanningPower);
        dest.writeLong(this.screenOnMs);
        dest.writeLong(this.screenOnUnpluggedMs);
        dest.writeLongArray(this.screenOnBrightnessMs);
        dest.writeDouble(this.screenOnPower);
        dest.writeDoubleArray(this.screenOnPowerBrightnessMs);
        dest.writeInt(this.dischargeScreenOn);
        dest.writeInt(this.dischargeScreenOff);
        dest.writeLong(this.screenDozeMs);
        dest.writeLong(this.screenDozeUnpluggedMs);
        dest.writeInt(this.dischargeScreenDoze);
        dest.writeLong(this.dozeTimeLightMs);
        dest.writeInt(this.dozeCountLight);
        dest.writeLong(this.dozeTimeLightIncludingMaintenanceMs);
        dest.writeInt(this.dozeCountLightIncludingMaintenance);
        dest.writeLong(this.dozeTimeLightUnpluggedMs);
        dest.writeLong(this.dozeTimeLightIncludingMaintenanceUnpluggedMs);
        dest.writeLong(this.dozeTimeMs);
        dest.writeInt(this.dozeCount);
        dest.writeLong(this.dozeTimeIncludingMaintenanceMs);
        dest.writeInt(this.dozeCountIncludingMaintenance);
        dest.writeLong(this.dozeTimeUnpluggedMs);
        dest.writeLong(this.dozeTimeIncludingMaintenanceUnpluggedMs);
        dest.writeLong(this.wifiOnMs);
        dest.writeDouble(this.wifiOnPower);
        dest.writeLong(this.wifiBytesSent);
        dest.writeLong(this.wifiBytesReceived);
        dest.writeLong(this.mobileBytesSent);
        dest.writeLong(this.mobileBytesReceived);
        dest.writeLong(this.nonAppBytes);
        dest.writeLong(this.phoneRadioDataOnMs);
        dest.writeDouble(this.phoneRadioDataOnPower);
        dest.writeLong(this.heldAwakeTimeMs);
        dest.writeLong(this.heldAwakeTimeUnpluggedMs);
        dest.writeDouble(this.heldAwakeTimePower);
        dest.writeLong(this.bluetoothOnMs);
        dest.writeLong(this.bluetoothOnPower);
        dest.writeLong(this.bluetoothPingMs);
        dest.writeDouble(this.bluetoothPingPower);
        dest.writeDouble(this.appUsagePower);
        dest.writeDouble(this.appUsagePowerCpuForeground);
        // HashMap iteration order is unspecified, but the reader rebuilds the map by key, so the
        // order of pairs in the stream does not matter.
        dest.writeInt(this.appStats.size());
        for (Map.Entry<Integer, AppStatBean> p : this.appStats.entrySet()) {
            dest.writeInt(p.getKey());
            p.getValue().writeToParcel(dest, flags);
        }
        dest.writeInt(this.kernelWakelocks.size());
        for (Map.Entry<String, KernelLockBean> p : this.kernelWakelocks.entrySet()) {
            dest.writeString(p.getKey());
            p.getValue().writeToParcel(dest, flags);
        }
        dest.writeDouble(this.averageCostPerByte);
        dest.writeByte(this.onBattery ? (byte) 1 : (byte) 0);

        dest.writeLong(this.batLevel);
        dest.writeLong(this.batStartLevel);
        dest.writeLong(this.currBatLevel);
        dest.writeLong(this.batLevelSinceCharged);
        dest.writeLong(this.estTimeLeftMs);
        dest.writeLong(this.estTimeLeftRollingMs);
        dest.writeLong(this.estTimeLeftRollingCalcTimeMs);
        dest.writeLong(this.estTimeLeftActiveMs);
        dest.writeLong(this.estTimeLeftTalkMs);

        dest.writeLong(this.currentInMA);
    }

    /**
     * Returns later-minus-earlier counters. A null prev returns now itself, not a copy. Cumulative
     * counters are subtracted; battery levels, estimates, currentInMA, flags and the rate are
     * copied from now. Network data costs on both sides are priced at now.averageCostPerByte.
     */
    public static StatBean diffBean(StatBean now, StatBean prev) {
        if (prev == null) {
            return now;
        }
        StatBean diff = new StatBean();

        // prev is re-priced at now's rate before subtracting; now is used as stored because it
        // already uses that rate. When both rates are equal getPowerSince returns prev.powerSince
        // directly.
        diff.powerSince = now.powerSince - (prev.getPowerSince(now.averageCostPerByte));
        diff.powerSinceUnplugged = now.powerSinceUnplugged - prev.powerSinceUnplugged;
        diff.batRealtimeSinceMs = now.batRealtimeSinceMs - prev.batRealtimeSinceMs;
        diff.batRealtimeSinceUnpluggedMs = now.batRealtimeSinceUnpluggedMs - prev.batRealtimeSinceUnpluggedMs;
        diff.phoneOnMs = now.phoneOnMs - prev.phoneOnMs;
        diff.phoneOnPower = now.phoneOnPower - prev.phoneOnPower;
        // The loop bound is diff's array length, taken from the bin constant; bins beyond prev's
        // length stay 0. now's array is indexed without a check, so it must be at least that long.
        for (int i = 0; i < diff.phoneRadioOnMs.length; i++) {
            if (prev.phoneRadioOnMs.length > i) {
                diff.phoneRadioOnMs[i] = now.phoneRadioOnMs[i] - prev.phoneRadioOnMs[i];
            }
        }
        for (int i = 0; i < diff.phoneRadioOnPower.length; i++) {
            if (prev.phoneRadioOnPower.length > i) {
                diff.phoneRadioOnPower[i] = now.phoneRadioOnPower[i] - prev.phoneRadioOnPower[i];
            }
        }
        diff.phoneRadioScanningMs = now.phoneRadioScanningMs - prev.phoneRadioScanningMs;
        diff.phoneRadioScanningPower = now.phoneRadioScanningPower - prev.phoneRadioScanningPower;
        diff.screenOnMs = now.screenOnMs - prev.screenOnMs;
        diff.screenOnUnpluggedMs = now.screenOnUnpluggedMs - prev.screenOnUnpluggedMs;
        diff.screenDozeMs = now.screenDozeMs - prev.screenDozeMs;
        diff.screenDozeUnpluggedMs = now.screenDozeUnpluggedMs - prev.screenDozeUnpluggedMs;
        // Same bin handling as the radio arrays, applied to the screen brightness bins.
        for (int i = 0; i < diff.screenOnBrightnessMs.length; i++) {
            if (prev.screenOnBrightnessMs.length > i) {
                diff.screenOnBrightnessMs[i] = now.screenOnBrightnessMs[i] - prev.screenOnBrightnessMs[i];
            }
        }
        diff.screenOnPower = now.screenOnPower - prev.screenOnPower;
        for (int i = 0; i < diff.screenOnPowerBrightnessMs.length; i++) {
            if (prev.screenOnPowerBrightnessMs.length > i) {
                diff.screenOnPowerBrightnessMs[i] = now.screenOnPowerBrightnessMs[i] - prev.screenOnPowerBrightnessMs[i];
            }
        }
        diff.dischargeScreenOn = now.dischargeScreenOn - prev.dischargeScreenOn;
        diff.dischargeScreenOff = now.dischargeScreenOff - prev.dischargeScreenOff;
        diff.dischargeScreenDoze = now.dischargeScreenDoze - prev.dischargeScreenDoze;
        diff.dozeTimeLightMs = now.dozeTimeLightMs - prev.dozeTimeLightMs;
        diff.dozeTimeLightUnpluggedMs = now.dozeTimeLightUnpluggedMs - prev.dozeTimeLightUnpluggedMs;
        diff.dozeCountLight = now.dozeCountLight - prev.dozeCountLight;
        diff.dozeTimeLightIncludingMaintenanceMs = now.dozeTimeLightIncludingMaintenanceMs - prev.dozeTimeLightIncludingMaintenanceMs;
        diff.dozeTimeLightIncludingMaintenanceUnpluggedMs = now.dozeTimeLightIncludingMaintenanceUnpluggedMs - prev.dozeTimeLightIncludingMaintenanceUnpluggedMs;
        diff.dozeCountLightIncludingMaintenance = now.dozeCountLightIncludingMaintenance - prev.dozeCountLightIncludingMaintenance;
        diff.dozeTimeMs = now.dozeTimeMs - prev.dozeTimeMs;
        diff.dozeTimeUnpluggedMs = now.dozeTimeUnpluggedMs - prev.dozeTimeUnpluggedMs;
        diff.dozeCount = now.dozeCount - prev.dozeCount;
        diff.dozeTimeIncludingMaintenanceMs = now.dozeTimeIncludingMaintenanceMs - prev.dozeTimeIncludingMaintenanceMs;
        diff.dozeTimeIncludingMaintenanceUnpluggedMs = now.dozeTimeIncludingMaintenanceUnpluggedMs - prev.dozeTimeIncludingMaintenanceUnpluggedMs;
        diff.dozeCountIncludingMaintenance = now.dozeCountIncludingMaintenance - prev.dozeCountIncludingMaintenance;
        diff.wifiOnMs = now.wifiOnMs - prev.wifiOnMs;
        // Both sides include their share of nonAppBytes priced at now's rate, so diff.wifiOnPower
        // holds Wi-Fi power plus data cost, not just the raw wifiOnPower field.
        diff.wifiOnPower = now.getWifiOnPowerWithData(now.averageCostPerByte) - prev.getWifiOnPowerWithData(now.averageCostPerByte);
        diff.wifiBytesSent = now.wifiBytesSent - prev.wifiBytesSent;
        diff.wifiBytesReceived = now.wifiBytesReceived - prev.wifiBytesReceived;
        diff.mobileBytesSent = now.mobileBytesSent - prev.mobileBytesSent;
        diff.mobileBytesReceived = now.mobileBytesReceived - prev.mobileBytesReceived;
        diff.phoneRadioDataOnMs = now.phoneRadioDataOnMs - prev.phoneRadioDataOnMs;
        // now's stored field minus prev's mobile data cost recomputed by getPhoneRadioDataOnPower
        // at now's rate.
        diff.phoneRadioDataOnPower = now.phoneRadioDataOnPower - prev.getPhoneRadioDataOnPower(now.averageCostPerByte);

        diff.heldAwakeTimeMs = now.heldAwakeTimeMs - prev.heldAwakeTimeMs;
        diff.heldAwakeTimeUnpluggedMs = now.heldAwakeTimeUnpluggedMs - prev.heldAwakeTimeUnpluggedMs;
        diff.heldAwakeTimePower = now.heldAwakeTimePower - prev.heldAwakeTimePower;

        diff.bluetoothOnMs = now.bluetoothOnMs - prev.bluetoothOnMs;
        diff.bluetoothOnPower = now.bluetoothOnPower - prev.bluetoothOnPower;
        diff.bluetoothPingMs = now.bluetoothPingMs - prev.bluetoothPingMs;
        diff.bluetoothPingPower = now.bluetoothPingPower - prev.bluetoothPingPower;
        // prev's app power is the cached getAppUsagePower sum at now's rate, and calling it moves
        // prev's cache to that rate.
        diff.appUsagePower = now.appUsagePower - prev.getAppUsagePower(now.averageCostPerByte);
        diff.appUsagePowerCpuForeground = now.appUsagePowerCpuForeground - prev.appUsagePowerCpuForeground;

        // Non-cumulative values come from now alone, so the difference reads as "state at the
        // later snapshot".
        diff.createTimeMs = now.createTimeMs;
        diff.isBasedOnAndroidStats = now.isBasedOnAndroidStats;
        diff.isBasedOnAndroidStatsForApps = now.isBasedOnAndroidStatsForApps;
        diff.isEmpty = now.isEmpty;
        diff.averageCostPerByte = now.averageCostPerByte;
        diff.onBattery = now.onBattery;
        diff.batLevel = now.batLevel;
        diff.batStartLevel = now.batStartLevel;
        diff.currBatLevel = now.currBatLevel;
        diff.batLevelSinceCharged = now.batLevelSinceCharged;
        diff.estTimeLeftMs = now.estTimeLeftMs;
        diff.estTimeLeftRollingMs = now.estTimeLeftRollingMs;
        diff.estTimeLeftRollingCalcTimeMs = now.estTimeLeftRollingCalcTimeMs;
        diff.estTimeLeftActiveMs = now.estTimeLeftActiveMs;
        diff.estTimeLeftTalkMs = now.estTimeLeftTalkMs;

        diff.currentInMA = now.currentInMA;

        // Apps only in now are kept as the same instance, not copied; apps only in prev are
        // dropped.
        for (Integer key : now.appStats.keySet()) {
            AppStatBean prevAppStatBean = prev.appStats.get(key);
            if (prevAppStatBean != null) {
                diff.appStats.put(key, now.appStats.get(key).diffBean(prevAppStatBean));
            } else {
                diff.appStats.put(key, now.appStats.get(key));
            }
        }

        for (String key : now.kernelWakelocks.keySet()) {
            // A null prev map falls back to now's entries as they stand.
            if (prev.kernelWakelocks != null) {
                KernelLockBean prevKernelLockBean = prev.kernelWakelocks.get(key);
                if (prevKernelLockBean != null) {
                    diff.kernelWakelocks.put(key, now.kernelWakelocks.get(key).diffBean(prevKernelLockBean));
                } else {
                    diff.kernelWakelocks.put(key, now.kernelWakelocks.get(key));
                }
            } else {
                diff.kernelWakelocks.put(key, now.kernelWakelocks.get(key));
            }
        }

        return diff;
    }

    /**
     * Sums each app's getAppPower at the given rate. Example: apps with appPower 2.0 and 3.0 and
     * 1000 and 500 bytes at rate 0.001 give (2+1) + (3+0.5) = 6.5. The sum is cached until the
     * rate changes.
     */
    public double getAppUsagePower(double averageCostPerByte) {
        // Return previously calculated value if possible = otherwise calculate it.
        if (this.lastCalculatedAvgCostPerByte != averageCostPerByte || this.lastCalculatedAppUsagePower < 0) {
            double appUsagePowerDouble = 0;
            for (AppStatBean appBean : this.appStats.values()) {
                appUsagePowerDouble += appBean.getAppPower(averageCostPerByte);
            }
            this.lastCalculatedAppUsagePower = appUsagePowerDouble;
            this.lastCalculatedAvgCostPerByte = averageCostPerByte;
        }
        return this.lastCalculatedAppUsagePower;
    }

    /**
     * Exact double equality with the stored rate returns powerSince untouched. Otherwise the
     * stored appUsagePower and old-rate data costs are swapped for new-rate ones. Example: 50 - 10
     * + 12 - 1 + 2 - 0.5 + 1 = 53.5, with app power 10→12, Wi-Fi data 1→2 and mobile data 0.5→1.
     */
    public double getPowerSince(double newAvgCostPerByte) {
        if (newAvgCostPerByte == this.averageCostPerByte) {
            return this.powerSince;
        }

        double prevWifiWithDataCost = getWifiOnPowerWithData(this.averageCostPerByte);
        double nowWifiWithDataCost = getWifiOnPowerWithData(newAvgCostPerByte);
        double prevMobileWithDataCost = getPhoneRadioDataOnPower(this.averageCostPerByte);
        double nowMobileWithDataCost = getPhoneRadioDataOnPower(newAvgCostPerByte);

        return this.powerSince - this.appUsagePower + getAppUsagePower(newAvgCostPerByte) - prevWifiWithDataCost + nowWifiWithDataCost - prevMobileWithDataCost + nowMobileWithDataCost;
    }

    /**
     * Splits nonAppBytes between Wi-Fi and mobile by each side's share of all counted bytes and
     * adds the Wi-Fi share's cost. Example: 300 Wi-Fi and 100 mobile bytes, nonAppBytes 1000, rate
     * 0.01 give wifiOnPower + 1000 × 0.75 × 0.01 = wifiOnPower + 7.5.
     */
    public double getWifiOnPowerWithData(double averageCostPerByte) {
        double totalBytes = this.wifiBytesReceived + this.wifiBytesSent + this.mobileBytesReceived + this.mobileBytesSent;
        // With no counted bytes there is nothing to split by; this check also keeps the share from
        // dividing by zero.
        if (totalBytes > 0) {
            return this.wifiOnPower + ((double) this.nonAppBytes * ((double) (this.wifiBytesReceived + this.wifiBytesSent) / totalBytes)) * averageCostPerByte;
        } else {
            return this.wifiOnPower;
        }
    }

    /**
     * The mobile counterpart of the split above, with no base power added: the same example gives
     * 1000 × 0.25 × 0.01 = 2.5, so the two shares together cost nonAppBytes × rate.
     */
    public double getPhoneRadioDataOnPower(double averageCostPerByte) {
        double totalBytes = this.wifiBytesReceived + this.wifiBytesSent + this.mobileBytesReceived + this.mobileBytesSent;
        if (totalBytes > 0) {
            return (this.nonAppBytes * ((double) (this.mobileBytesReceived + this.mobileBytesSent) / totalBytes)) * averageCostPerByte;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StatBean[\n");
        sb.append("\tcreateTimeMs: ");
        sb.append(createTimeMs);
        sb.append("\n");
        sb.append("\tcreateTimeInCurrentTimeMs: ");
        sb.append(Utilities.convertElapsedRealtimeToCurrentTime(createTimeMs));
        sb.append("\n");
        sb.append("\tisBasedOnAndroidStats: ");
        sb.append(isBasedOnAndroidStats);
        sb.append("\n");
        sb.append("\tisBasedOnAndroidStatsForApps: ");
        sb.append(isBasedOnAndroidStatsForApps);
        sb.append("\n");
        sb.append("\tpowerSince: ");
        sb.append(powerSince);
        sb.append("\n");
        sb.append("\tpowerSinceUnplugged: ");
        sb.append(powerSinceUnplugged);
        sb.append("\n");
        sb.append("\tbatRealtimeSinceMs: ");
        sb.append(batRealtimeSinceMs);
        sb.append("\n");
        sb.append("\tbatRealtimeSinceUnpluggedMs: ");
        sb.append(batRealtimeSinceUnpluggedMs);
        sb.append("\n");
        sb.append("\tphoneOnMs: ");
        sb.append(phoneOnMs);
        sb.append("\n");
        sb.append("\tphoneOnPower: ");
        sb.append(phoneOnPower);
        sb.append("\n");
        sb.append("\tphoneRadioOnMs[]: ");
        sb.append("{");
        for (long l : phoneRadioOnMs) {
            sb.append(String.valueOf(l));
            sb.append(", ");
        }
        sb.append("}");
        sb.append("\n");
        sb.append("\tphoneRadioOnPower[]: ");
        sb.append("{");
        for (double d : phoneRadioOnPower) {
            sb.append(String.valueOf(d));
            sb.append(", ");
        }
        sb.append("}");
        sb.append("\n");
        sb.append("\tphoneRadioScanningMs: ");
        sb.append(phoneRadioScanningMs);
        sb.append("\n");
        sb.append("\tphoneRadioScanningPower: ");
        sb.append(phoneRadioScanningPower);
        sb.append("\n");
        sb.append("\tscreenOnMs: ");
        sb.append(screenOnMs);
        sb.append("\n");
        sb.append("\tscreenOnUnpluggedMs: ");
        sb.append(screenOnUnpluggedMs);
        sb.append("\n");
        sb.append("\tscreenDozeMs: ");
        sb.append(screenDozeMs);
        sb.append("\n");
        sb.append("\tscreenDozeUnpluggedMs: ");
        sb.append(screenDozeUnpluggedMs);
        sb.append("\n");
        sb.append("\tscreenOnBrightnessMs: ");
        sb.append("{");
        for (long l : screenOnBrightnessMs) {
            // Each long is converted to double before printing, so values show with a trailing
            // ".0".
            sb.append(String.valueOf((double) l));
            sb.append(", ");
        }
        sb.append("}");
        sb.append("\n");
        sb.append("\tscreenOnPower: ");
        sb.append(screenOnPower);
        sb.append("\n");
        sb.append("\tscreenOnPowerBrightnessMs: ");
        sb.append("{");
        for (double d : screenOnPowerBrightnessMs) {
            sb.append(String.valueOf(d));
            sb.append(", ");
        }
        sb.append("}");
        sb.append("\n");
        sb.append("\tdishargeScreenOn: ");
        sb.append(dischargeScreenOn);
        sb.append("\n");
        sb.append("\tdishargeScreenOff: ");
        sb.append(dischargeScreenOff);
        sb.append("\n");
        sb.append("\tdischargeScreenDoze: ");
        sb.append(dischargeScreenDoze);
        sb.append("\n");
        sb.append("\tdozeTimeLightMs: ");
        sb.append(dozeTimeLightMs);
        sb.append("\n");
        sb.append("\tdozeTimeLightUnpluggedMs: ");
        sb.append(dozeTimeLightUnpluggedMs);
        sb.append("\n");
        sb.append("\tdozeCountLight: ");
        sb.append(dozeCountLight);
        sb.append("\n");
        sb.append("\tdozeTimeLightIncludingMaintenanceMs: ");
        sb.append(dozeTimeLightIncludingMaintenanceMs);
        sb.append("\n");
        sb.append("\tdozeTimeLightIncludingMaintenanceUnpluggedMs: ");
        sb.append(dozeTimeLightIncludingMaintenanceUnpluggedMs);
        sb.append("\n");
        sb.append("\tdozeCountLightIncludingMaintenance: ");
        sb.append(dozeCountLightIncludingMaintenance);
        sb.append("\n");
        sb.append("\tdozeTimeMs: ");
        sb.append(dozeTimeMs);
        sb.append("\n");
        sb.append("\tdozeTimeUnpluggedMs: ");
        sb.append(dozeTimeUnpluggedMs);
        sb.append("\n");
        sb.append("\tdozeCount: ");
        sb.append(dozeCount);
        sb.append("\n");
        sb.append("\tdozeTimeIncludingMaintenanceMs: ");
        sb.append(dozeTimeIncludingMaintenanceMs);
        sb.append("\n");
        sb.append("\tdozeTimeIncludingMaintenanceUnpluggedMs: ");
        sb.append(dozeTimeIncludingMaintenanceUnpluggedMs);
        sb.append("\n");
        sb.append("\tdozeCountIncludingMaintenance: ");
        sb.append(dozeCountIncludingMaintenance);
        sb.append("\n");
        sb.append("\twifiOnMs: ");
        sb.append(wifiOnMs);
        sb.append("\n");
        sb.append("\twifiOnPower: ");
        sb.append(wifiOnPower);
        sb.append("\n");
        sb.append("\twifiBytesSent: ");
        sb.append(wifiBytesSent);
        sb.append("\n");
        sb.append("\twifiBytesReceived: ");
        sb.append(wifiBytesReceived);
        sb.append("\n");
        sb.append("\tmobileBytesSent: ");
        sb.append(mobileBytesSent);
        sb.append("\n");
        sb.append("\tmobileBytesReceived: ");
        sb.append(mobileBytesReceived);
        sb.append("\n");
        sb.append("\tphoneRadioDataOnMs: ");
        sb.append(phoneRadioDataOnMs);
        sb.append("\n");
        sb.append("\tphoneRadioDataOnPower: ");
        sb.append(phoneRadioDataOnPower);
        sb.append("\n");
        sb.append("\theldAwakeTimeMs: ");
        sb.append(heldAwakeTimeMs);
        sb.append("\n");
        sb.append("\theldAwakeTimeUnpluggedMs: ");
        sb.append(heldAwakeTimeUnpluggedMs);
        sb.append("\n");
        sb.append("\theldAwakeTimePower: ");
        sb.append(heldAwakeTimePower);
        sb.append("\n");
        sb.append("\tbluetoothOnMs: ");
        sb.append(bluetoothOnMs);
        sb.append("\n");
        sb.append("\tbluetoothOnPower: ");
        sb.append(bluetoothOnPower);
        sb.append("\n");
        // The same two fields are labelled as "Connected" when isBasedOnAndroidStats is false,
        // following the field-use rule stated at the top of the class.
        if (!isBasedOnAndroidStats) {
            sb.append("\tbluetoothConnectedMs: ");
            sb.append(bluetoothPingMs);
            sb.append("\n");
            sb.append("\tbluetoothConnectedPower: ");
            sb.append(bluetoothPingPower);
            sb.append("\n");
        } else {
            sb.append("\tbluetoothPingMs: ");
            sb.append(bluetoothPingMs);
            sb.append("\n");
            sb.append("\tbluetoothPingPower: ");
            sb.append(bluetoothPingPower);
            sb.append("\n");
        }
        sb.append("\taverageCostPerByte: ");
        sb.append(averageCostPerByte);
        sb.append("\n");
        sb.append("\tonBattery: ");
        sb.append(onBattery);
        sb.append("\n");
        sb.append("\tbatLevel: ");
        sb.append(batLevel);
        sb.append("\n");
        sb.append("\tbatStartLevel: ");
        sb.append(batStartLevel);
        sb.append("\n");
        sb.append("\tcurrBatLevel: ");
        sb.append(currBatLevel);
        sb.append("\n");
        sb.append("\tbatLevelSinceCharged: ");
        sb.append(batLevelSinceCharged);
        sb.append("\n");
        sb.append("\testTimeLeftMs: ");
        sb.append(estTimeLeftMs);
        sb.append("\n");
        sb.append("\testTimeLeftRollingMs: ");
        sb.append(estTimeLeftRollingMs);
        sb.append("\n");
        sb.append("\testTimeLeftRollingCalcTimeMs: ");
        sb.append(estTimeLeftRollingCalcTimeMs);
        sb.append("\n");
        sb.append("\testTimeLeftActiveMs: ");
        sb.append(estTimeLeftActiveMs);
        sb.append("\n");
        sb.append("\testTimeLeftTalkMs: ");
        sb.append(estTimeLeftTalkMs);
        sb.append("\n");
        sb.append("\tcurrentInMA: ");
        sb.append(currentInMA);
        sb.append("\n");
        sb.append("\tappUsagePower: ");
        sb.append(appUsagePower);
        sb.append("\n");
        sb.append("\tappUsagePowerCpuForeground: ");
        sb.append(appUsagePowerCpuForeground);
        sb.append("\n");
        sb.append("\tappStats: ");
        sb.append("[\n");
        // AppStatBean.toString ends with its own newline, so none is added here, unlike the kernel
        // wakelock loop below.
        for (AppStatBean appStat : appStats.values()) {
            sb.append("\t\t");
            sb.append(String.valueOf(appStat));
        }
        sb.append("\t]\n");
        sb.append("\tkernelWakelocks: ");
        sb.append("[\n");
        for (KernelLockBean kernelLockBean : kernelWakelocks.values()) {
            sb.append("\t\t");
            sb.append(String.valueOf(kernelLockBean));
            sb.append("\n");
        }
        sb.append("\t]\n");
        return sb.toString();
    }

    // ////////////////////////////////////////////
    // Utility Object Methods
    // ////////////////////////////////////////////

    public static class AppStatBean implements Comparable<AppStatBean>, Serializable, Parcelable {
        /**
         * Chooses the key compareTo sorts by; it is set per instance and copied into the result by
         * diffBean.
         */
        public AppStatCompareTo compareToValue = AppStatCompareTo.POWER;

        /**
         * Rate used by getAppPower() with no argument, so sorting by POWER prices each app at its
         * own stored rate.
         */
        public double averageCostPerByte = 0.0;

        public int appUid = 0;
        public ArrayList<String> appProcNames = new ArrayList<String>();
        public double cpuUsageMs = 0.0;
        public double cpuUsageForegroundMs = 0.0;
        public double partialWakeLockMs = 0.0;
        public double partialWakeLockCount = 0.0;
        public int numWakeups = 0;
        public long wifiOnMs = 0;
        public double bytesSent = 0.0;
        public double bytesReceived = 0.0;
        public double wifiBytesSent = 0.0;
        public double wifiBytesReceived = 0.0;
        public double mobileBytesSent = 0.0;
        public double mobileBytesReceived = 0.0;
        public long audioOnMs = 0;
        public long videoOnMs = 0;
        public double sensorGpsMs = 0.0;
        /**
         * Default length 35 for both arrays; version-2 parcels store each array's length, so beans
         * read back keep the writer's lengths.
         */
        public double[] sensors = new double[35];
        public int[] sensorsCount = new int[35];
        public double appPower = 0.0;
        public double appPowerCpuForeground = 0.0; // This is a portion of appPower

        public ArrayList<WakelockStatBean> wakelockStats = new ArrayList<WakelockStatBean>();

        // ////////////////////////////////////////////
        // Parcel Creation Section
        // ////////////////////////////////////////////

        public AppStatBean() {
        }

        /**
         * Accepts versions up to 2. Version 1 has a fixed sensor layout and no sensorsCount, which
         * then keeps its default zeros. Any version other than 1, including 0, is read with the
         * length-prefixed layout.
         */
        public AppStatBean(Parcel src) throws InstantiationException {
            int magic_number_recv = src.readInt();
            if (magic_number_recv > 2) {
                throw new InstantiationException("Parcel magic number doesn't match..." + magic_number_recv + ":2");
            }

            this.averageCostPerByte = src.readDouble();

            appUid = src.readInt();
            int appProcNamesLen = src.readInt();
            appProcNames = new ArrayList<String>(appProcNamesLen);
            for (int i = 0; i < appProcNamesLen; i++) {
                appProcNames.add(src.readString());
            }
            cpuUsageMs = src.readDouble();
            cpuUsageForegroundMs = src.readDouble();
            partialWakeLockMs = src.readDouble();
            partialWakeLockCount = src.readDouble();
            numWakeups = src.readInt();
            wifiOnMs = src.readLong();
            bytesSent = src.readDouble();
            bytesReceived = src.readDouble();
            wifiBytesSent = src.readDouble();
            wifiBytesReceived = src.readDouble();
            mobileBytesSent = src.readDouble();
            mobileBytesReceived = src.readDouble();
            audioOnMs = src.readLong();
            videoOnMs = src.readLong();
            sensorGpsMs = src.readDouble();

            // Version 1 stored a fixed set of sensor values; later versions store both arrays with their lengths
            if (magic_number_recv != 1) {
                // writeDoubleArray and writeIntArray store an int length before the elements,
                // which these loops read back by hand into arrays of that length.
                sensors = new double[src.readInt()];
                for (int i = 0; i < sensors.length; i++) {
                    sensors[i] = src.readDouble();
                }
                sensorsCount = new int[src.readInt()];
                for (int i = 0; i < sensorsCount.length; i++) {
                    sensorsCount[i] = src.readInt();
                }
            } else {
                // The twelve stored values go into a 14-slot array: slots 0 and 7 stay zero, and
                // the seventh stored value lands in slot 13, not slot 7.
                sensors = new double[14];
                sensors[1] = src.readDouble();
                sensors[2] = src.readDouble();
                sensors[3] = src.readDouble();
                sensors[4] = src.readDouble();
                sensors[5] = src.readDouble();
                sensors[6] = src.readDouble();
                sensors[13] = src.readDouble();
                sensors[8] = src.readDouble();
                sensors[9] = src.readDouble();
                sensors[10] = src.readDouble();
                sensors[11] = src.readDouble();
                sensors[12] = src.readDouble();
            }

            appPower = src.readDouble();
            appPowerCpuForeground = src.readDouble();

            // Wakelock list: a count, then records read back purely by position, with no version
            // int.
            int k = src.readInt();
            this.wakelockStats = new ArrayList<WakelockStatBean>(k);
            for (int i = 0; i < k; ++i) {
                this.wakelockStats.add(WakelockStatBean.CREATOR.createFromParcel(src));
            }
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The literal 2 here and the limit of 2 in the constructor must change together.
         */
        public void writeToParcel(Parcel dest, int flags) {
            // Always write out using the latest magic number
            dest.writeInt(2);
            dest.writeDouble(this.averageCostPerByte);
            dest.writeInt(appUid);
            dest.writeInt(appProcNames.size());
            for (int i = 0; i < appProcNames.size(); i++) {
                dest.writeString(appProcNames.get(i));
            }
            dest.writeDouble(cpuUsageMs);
            dest.writeDouble(cpuUsageForegroundMs);
            dest.writeDouble(partialWakeLockMs);
            dest.writeDouble(partialWakeLockCount);
            dest.writeInt(numWakeups);
            dest.writeLong(wifiOnMs);
            dest.writeDouble(bytesSent);
            dest.writeDouble(bytesReceived);
            dest.writeDouble(wifiBytesSent);
            dest.writeDouble(wifiBytesReceived);
            dest.writeDouble(mobileBytesSent);
            dest.writeDouble(mobileBytesReceived);
            dest.writeLong(audioOnMs);
            dest.writeLong(videoOnMs);
            dest.writeDouble(sensorGpsMs);
            dest.writeDoubleArray(sensors);
            dest.writeIntArray(sensorsCount);
            dest.writeDouble(appPower);
            dest.writeDouble(appPowerCpuForeground);
            dest.writeInt(this.wakelockStats.size());
            for (int i = 0; i < this.wakelockStats.size(); i++) {
                this.wakelockStats.get(i).writeToParcel(dest, flags);
            }
        }

        /**
         * Same fallback as StatBean.CREATOR: a refused version yields a default bean, and the rest
         * of that record stays unread in the parcel.
         */
        static final Parcelable.Creator<AppStatBean> CREATOR = new Parcelable.Creator<AppStatBean>() {
            public AppStatBean createFromParcel(Parcel src) {
                try {
                    return new AppStatBean(src);
                } catch (InstantiationException ex) {
                    Log.e(AppStatBean.class.getSimpleName(), "Error instantiating AppStatBean from parcel: " + ex.getMessage(), ex);
                    return new AppStatBean(); //I'd rather return an empty bean than just throw up an exception...
                }
            }

            public AppStatBean[] newArray(int size) {
                return new AppStatBean[size];
            }
        };

        /**
         * Sums every slot of sensors; an empty array gives 0. Used as the OTHER_SENSORS sort key.
         */
        public double totalOtherSensorsUsed() {
            double retVal = 0.0;
            for (double d : this.sensors) {
                retVal += d;
            }
            return retVal;
        }

        /**
         * One named wakelock with its time and count. It has no version number, so its three
         * fields are read back purely by position.
         */
        public static class WakelockStatBean implements Comparable<WakelockStatBean>, Cloneable, Serializable, Parcelable {
            public String wakelockName = null;
            public long wakelockTime = 0;
            public int wakelockNum = 0;

            public WakelockStatBean(Parcel src) {
                // It goes in the same order as the variables listed above
                this.wakelockName = src.readString();
                this.wakelockTime = src.readLong();
                this.wakelockNum = src.readInt();
            }

            public WakelockStatBean(String name, long time, int num) {
                this.wakelockName = name;
                this.wakelockTime = time;
                this.wakelockNum = num;
            }

            public int describeContents() {
                return 0;
            }

            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.wakelockName);
                dest.writeLong(this.wakelockTime);
                dest.writeInt(this.wakelockNum);
            }

            static final Parcelable.Creator<WakelockStatBean> CREATOR = new Parcelable.Creator<WakelockStatBean>() {
                public WakelockStatBean createFromParcel(Parcel src) {
                    return new WakelockStatBean(src);
                }

                public WakelockStatBean[] newArray(int size) {
                    return new WakelockStatBean[size];
                }
            };

            @Override
            public int compareTo(WakelockStatBean anotherStatBean) {
                // The arguments are swapped, so larger times sort first: times 5 and 9 sort as 9,
                // 5.
                return Long.compare(anotherStatBean.wakelockTime, this.wakelockTime);
            }

            /**
             * Object.clone makes a shallow field copy, and all three fields are a String or
             * primitives. diffBean relies on this to subtract counts on the copy without changing
             * now's list.
             */
            @Override
            public Object clone() {
                try {
                    return super.clone();
                } catch (CloneNotSupportedException e) {
                    Log.e(NotifyingService.TAG, "Oops - clone isn't supported - WTF", e);
                }
                return null;
            }

            public String toString() {
                return "Wakelock Name: " + this.wakelockName + " : Number " + this.wakelockNum + " : Time " + this.wakelockTime;
            }
        }

        /**
         * Ascending order by the key this instance selects; only this object's compareToValue is
         * consulted. Int and long keys are widened to double for Double.compare. Every enum
         * constant has a case, so the trailing return only satisfies the compiler.
         */
        @Override
        public int compareTo(AppStatBean anotherStatBean) {
            switch (this.compareToValue) {
                case CPU:
                    return Double.compare(this.cpuUsageMs, anotherStatBean.cpuUsageMs);
                case CPU_MINUS_FOREGROUND:
                    return Double.compare(this.cpuUsageMs - this.cpuUsageForegroundMs, anotherStatBean.cpuUsageMs
                            - anotherStatBean.cpuUsageForegroundMs);
                case WAKE_LOCK:
                    return Double.compare(this.partialWakeLockMs, anotherStatBean.partialWakeLockMs);
                case WIFI_ON:
                    return Double.compare(this.wifiOnMs, anotherStatBean.wifiOnMs);
                case TOTAL_BYTES:
                    return Double.compare(this.bytesSent + this.bytesReceived, anotherStatBean.bytesSent + anotherStatBean.bytesReceived);
                case GPS:
                    return Double.compare(this.sensorGpsMs, anotherStatBean.sensorGpsMs);
                case POWER:
                    // getAppPower() prices each bean's bytes at its own averageCostPerByte, so two
                    // beans with different rates are compared on different price bases.
                    return Double.compare(this.getAppPower(), anotherStatBean.getAppPower());
                case POWER_MINUS_CPU_FOREGROUND:
                    return Double.compare(
                            this.getAppPower() - this.appPowerCpuForeground, anotherStatBean.getAppPower() - anotherStatBean.appPowerCpuForeground);
                case OTHER_SENSORS:
                    return Double.compare(this.totalOtherSensorsUsed(), anotherStatBean.totalOtherSensorsUsed());
                case NUM_WAKEUPS:
                    return Double.compare(this.numWakeups, anotherStatBean.numWakeups);
            }
            return 0;
        }

        public double getAppPower() {
            return getAppPower(this.averageCostPerByte);
        }

        /**
         * Power plus byte cost. Example: appPower 2.0 with 1000 received and 500 sent bytes at
         * 0.002 gives 2.0 + 3.0 = 5.0. Private, but reachable from StatBean.getAppUsagePower
         * because nested members share access.
         */
        private double getAppPower(double averageCostPerByte) {
            return this.appPower + (((this.bytesReceived + this.bytesSent) * averageCostPerByte));
        }

        /**
         * this is the later record and prev the earlier one. Counters are subtracted, and the CPU
         * figures are adjusted so total CPU is not below foreground CPU. Wakelocks are paired by
         * name, and identity fields (uid, names, rate, sort key) come from this.
         */
        public AppStatBean diffBean(AppStatBean prev) {
            AppStatBean diff = new AppStatBean();

            diff.cpuUsageMs = this.cpuUsageMs - prev.cpuUsageMs;
            diff.cpuUsageForegroundMs = this.cpuUsageForegroundMs - prev.cpuUsageForegroundMs;
            boolean bCpuUsageBelowForeground = false;
            double correctRatio = 1.0;
            // If total CPU grew less than foreground CPU, the total is raised to the foreground
            // figure and foreground power is later scaled by the same ratio. Example: total 80,
            // foreground 100 gives ratio 0.8 and cpuUsageMs 100, and a foreground power difference
            // of 5 becomes 4.
            if (diff.cpuUsageMs < diff.cpuUsageForegroundMs) {
                bCpuUsageBelowForeground = true;
                correctRatio = diff.cpuUsageMs / diff.cpuUsageForegroundMs;
                diff.cpuUsageMs = diff.cpuUsageForegroundMs;
            }
            diff.partialWakeLockMs = this.partialWakeLockMs - prev.partialWakeLockMs;
            diff.partialWakeLockCount = this.partialWakeLockCount - prev.partialWakeLockCount;
            diff.numWakeups = this.numWakeups - prev.numWakeups;
            diff.wifiOnMs = this.wifiOnMs - prev.wifiOnMs;
            diff.bytesSent = this.bytesSent - prev.bytesSent;
            diff.bytesReceived = this.bytesReceived - prev.bytesReceived;
            diff.wifiBytesReceived = this.wifiBytesReceived - prev.wifiBytesReceived;
            diff.wifiBytesSent = this.wifiBytesSent - prev.wifiBytesSent;
            diff.mobileBytesReceived = this.mobileBytesReceived - prev.mobileBytesReceived;
            diff.mobileBytesSent = this.mobileBytesSent - prev.mobileBytesSent;
            diff.audioOnMs = this.audioOnMs - prev.audioOnMs;
            diff.videoOnMs = this.videoOnMs - prev.videoOnMs;
            diff.sensorGpsMs = this.sensorGpsMs - prev.sensorGpsMs;
            // The result keeps this array's length; only slots both arrays have are subtracted,
            // and extra slots keep this bean's values.
            int numSensors = Math.min(this.sensors.length, prev.sensors.length);
            diff.sensors = Arrays.copyOf(this.sensors, this.sensors.length);
            for (int i = 0; i < numSensors; i++) {
                diff.sensors[i] = diff.sensors[i] - prev.sensors[i];
            }
            // Same prefix rule for the sensor count array.
            int numSensorsCount = Math.min(this.sensorsCount.length, prev.sensorsCount.length);
            diff.sensorsCount = Arrays.copyOf(this.sensorsCount, this.sensorsCount.length);
            for (int i = 0; i < numSensorsCount; i++) {
                diff.sensorsCount[i] = diff.sensorsCount[i] - prev.sensorsCount[i];
            }
            diff.appPower = this.appPower - prev.appPower;
            diff.appPowerCpuForeground = this.appPowerCpuForeground - prev.appPowerCpuForeground;
            if (bCpuUsageBelowForeground) {
                diff.appPowerCpuForeground = diff.appPowerCpuForeground * correctRatio;
            }
            // appPowerCpuForeground is a portion of appPower, so after scaling it is capped at the
            // total.
            if (diff.appPowerCpuForeground > diff.appPower) {
                diff.appPowerCpuForeground = diff.appPower;
            }

            // Each current wakelock is matched to the first earlier one with an equal name by
            // linear search; wakelocks present only in prev are dropped.
            diff.wakelockStats = new ArrayList<WakelockStatBean>();
            for (WakelockStatBean wlNow : this.wakelockStats) {
                WakelockStatBean wlDiff = (WakelockStatBean) wlNow.clone();
                if (prev.wakelockStats != null) {
                    for (WakelockStatBean wlPrev : prev.wakelockStats) {
                        if (wlNow.wakelockName.equals(wlPrev.wakelockName)) {
                            wlDiff.wakelockNum -= wlPrev.wakelockNum;
                            wlDiff.wakelockTime -= wlPrev.wakelockTime;
                            break;
                        }
                    }
                }

                // Only wakelocks whose count or time went up are kept; unchanged ones are left out
                // of the difference.
                if (wlDiff.wakelockNum > 0 || wlDiff.wakelockTime > 0) {
                    diff.wakelockStats.add(wlDiff);
                }
            }

            diff.compareToValue = this.compareToValue;

            diff.averageCostPerByte = this.averageCostPerByte;

            diff.appUid = this.appUid;
            // ArrayList.clone copies the list but shares the String elements, so the diff's name
            // list can be changed without touching this bean's list.
            diff.appProcNames = (ArrayList<String>) this.appProcNames.clone();

            return diff;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("AppStatBean[\n");
            sb.append("\t\t\tappUid: ");
            sb.append(appUid);
            sb.append("\n");
            sb.append("\t\t\tappProcNames: ");
            for (String appProcName : appProcNames) {
                sb.append(appProcName);
                sb.append(",");
            }
            sb.append("\n");
            sb.append("\t\t\tcompareToValue: ");
            sb.append(compareToValue);
            sb.append("\n");
            sb.append("\t\t\tcpuUsageMs: ");
            sb.append(cpuUsageMs);
            sb.append("\n");
            sb.append("\t\t\tcpuUsageForegroundMs: ");
            sb.append(cpuUsageForegroundMs);
            sb.append("\n");
            sb.append("\t\t\tpartialWakeLockMs: ");
            sb.append(partialWakeLockMs);
            sb.append("\n");
            sb.append("\t\t\tpartialWakeLockCount: ");
            sb.append(partialWakeLockCount);
            sb.append("\n");
            sb.append("\t\t\tnumWakeups: ");
            sb.append(numWakeups);
            sb.append("\n");
            sb.append("\t\t\twifiOnMs: ");
            sb.append(wifiOnMs);
            sb.append("\n");
            sb.append("\t\t\tbytesSent: ");
            sb.append(bytesSent);
            sb.append("\n");
            sb.append("\t\t\tbytesReceived: ");
            sb.append(bytesReceived);
            sb.append("\n");
            sb.append("\t\t\twifiBytesReceived: ");
            sb.append(wifiBytesReceived);
            sb.append("\n");
            sb.append("\t\t\twifiBytesSent: ");
            sb.append(wifiBytesSent);
            sb.append("\n");
            sb.append("\t\t\tmobileBytesReceived: ");
            sb.append(mobileBytesReceived);
            sb.append("\n");
            sb.append("\t\t\tmobileBytesSent: ");
            sb.append(mobileBytesSent);
            sb.append("\n");
            sb.append("\t\t\taudioOnMs: ");
            sb.append(audioOnMs);
            sb.append("\n");
            sb.append("\t\t\tvideoOnMs: ");
            sb.append(videoOnMs);
            sb.append("\n");
            sb.append("\t\t\tsensorGpsMs: ");
            sb.append(sensorGpsMs);
            sb.append("\n");
            sb.append("\t\t\tsensors: ");
            sb.append(Arrays.toString(sensors));
            sb.append("\n");
            sb.append("\t\t\tsensorsCount: ");
            sb.append(Arrays.toString(sensorsCount));
            sb.append("\n");
            sb.append("\t\t\taverageCostPerByte: ");
            sb.append(averageCostPerByte);
            sb.append("\n");
            sb.append("\t\t\tappPower: ");
            sb.append(appPower);
            sb.append("\n");
            sb.append("\t\t\tappPowerCpuForeground: ");
            sb.append(appPowerCpuForeground);
            sb.append("\n");
            sb.append("\t\t\twakelockStats: [\n");
            for (WakelockStatBean wakelockStatBean : wakelockStats) {
                sb.append("\t\t\t\t");
                sb.append(wakelockStatBean);
                sb.append("\n");
            }
            sb.append("\t\t\t]\n");

            return sb.toString();
        }
    }

    /**
     * One kernel wakelock's name, total time, sleep time and count; sort order comes from the
     * shared static selector, not from a per-instance field.
     */
    public static class KernelLockBean implements Comparable<KernelLockBean>, Serializable, Parcelable {
        public String m_wakelockName = null;
        public long m_wakelockTotalTime = 0;
        public long m_wakelockSleepTime = 0;
        public int m_wakelockCount = 0;

        // ////////////////////////////////////////////
        // Parcel Creation Section
        // ////////////////////////////////////////////

        public KernelLockBean(Parcel src) {
            // It goes in the same order as the variables listed above
            m_wakelockName = src.readString();
            m_wakelockTotalTime = src.readLong();
            m_wakelockSleepTime = src.readLong();
            m_wakelockCount = src.readInt();
        }

        public KernelLockBean(String wakelockName, long wakelockTotalTime, long wakelockSleepTime, int wakelockCount) {
            m_wakelockCount = wakelockCount;
            m_wakelockName = wakelockName;
            m_wakelockTotalTime = wakelockTotalTime;
            m_wakelockSleepTime = wakelockSleepTime;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.m_wakelockName);
            dest.writeLong(this.m_wakelockTotalTime);
            dest.writeLong(this.m_wakelockSleepTime);
            dest.writeInt(this.m_wakelockCount);
        }

        static final Parcelable.Creator<KernelLockBean> CREATOR = new Parcelable.Creator<KernelLockBean>() {
            public KernelLockBean createFromParcel(Parcel src) {
                return new KernelLockBean(src);
            }

            public KernelLockBean[] newArray(int size) {
                return new KernelLockBean[size];
            }
        };

        @Override
        public int compareTo(KernelLockBean anotherStatBean) {
            // sKernelLockCompareToValue is one static value shared by every instance and thread,
            // so a sort uses whatever it holds at that moment; order is ascending.
            switch (sKernelLockCompareToValue) {
                case TOTAL_TIME_LOCKED:
                    return Double.compare(this.m_wakelockTotalTime, anotherStatBean.m_wakelockTotalTime);
                case SLEEP_TIME_LOCKED:
                    return Double.compare(this.m_wakelockSleepTime, anotherStatBean.m_wakelockSleepTime);
                case LOCK_COUNT:
                    return Double.compare(this.m_wakelockCount, anotherStatBean.m_wakelockCount);
            }
            return 0;
        }

        /**
         * Name from this, counters as this minus prev; negative results are passed through.
         */
        public KernelLockBean diffBean(KernelLockBean prev) {
            return new KernelLockBean(this.m_wakelockName,
                    this.m_wakelockTotalTime - prev.m_wakelockTotalTime,
                    this.m_wakelockSleepTime - prev.m_wakelockSleepTime,
                    this.m_wakelockCount - prev.m_wakelockCount);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("KernelLockBean[");
            sb.append("Name: ");
            sb.append(m_wakelockName);
            sb.append(", TotalTime: ");
            sb.append(m_wakelockTotalTime);
            sb.append(", SleepTime: ");
            sb.append(m_wakelockSleepTime);
            sb.append(", Count: ");
            sb.append(m_wakelockCount);
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * One history point: wall-clock time, battery level, plug type and temperature, two state
     * bitfields and optional CPU timing. Ordered by time, and same() compares only the masked
     * state bits and battery fields.
     */
    public static final class HistoryItem implements Serializable, Parcelable, Comparable<HistoryItem> {
        /**
         * Used only by toString, formatting times in the device's default time zone.
         */
        private static final SimpleDateFormat HIST_ITEM_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

        /**
         * These three switches add optional fields to the parcel form. The static block sets all
         * of them to false, so that form holds only time, the packed battery int and states.
         */
        static boolean INCLUDES_ORIG_STAT_TIME; // #1
        static boolean INCLUDES_STATE2_2; // #2
        static boolean INCLUDES_CPU_DATA; // #3

        // Masks used by same() to decide whether two items carry the same information
        private static int SAME_STATE_MASK;
        /**
         * Chosen per SDK level at the end of the static block; it is 0 below SDK 21, so same()
         * ignores states2 there.
         */
        private static int SAME_STATE2_MASK;

        /**
         * The static block does not reassign these two. STATE_CPU_INFO_ONLY_FLAG is part of
         * SAME_STATE_MASK at every SDK level.
         */
        public static int STATE_CPU_INFO_ONLY_FLAG = 1<<14;
        public static int STATE_UNUSED_FLAG = 1<<15;
        /**
         * No initializer: every path through the static block, reflective or fallback, assigns
         * these three.
         */
        public static int STATE_SCREEN_ON_FLAG;
        public static int STATE_GPS_ON_FLAG;
        public static int STATE_WAKE_LOCK_FLAG;
        public static int STATE_SCREEN_DOZE_FLAG = 1<<18;
        public static int STATE_WIFI_ON_FLAG = 1<<17;
        public static int STATE_WIFI_RUNNING_FLAG = 1<<26;
        public static int STATE_PHONE_IN_CALL_FLAG = 1<<18;
        // These use a mask/shift
        public static int STATE_SIGNAL_STRENGTH_MASK = 0xf << 4;
        public static int STATE_SIGNAL_STRENGTH_SHIFT = 4;
        public static int STATE_PHONE_STATE_MASK = 0xf << 8;
        public static int STATE_PHONE_STATE_SHIFT = 8;
        public static int STATE_DATA_CONNECTION_SHIFT = 12;

        // More extra states
        public static int STATE2_WIFI_SUPPL_STATE_SHIFT = 0;
        public static int STATE2_WIFI_SUPPL_STATE_MASK = 0xf;
        public static int STATE2_WIFI_SIGNAL_STRENGTH_SHIFT = 4;
        public static int STATE2_VIDEO_ON_FLAG = 1<<30;
        public static int STATE2_WIFI_RUNNING_FLAG = 1<<29;
        public static int STATE2_WIFI_ON_FLAG = 1<<28;
        public static int STATE2_PHONE_IN_CALL_FLAG = 1<<24;
        public static int STATE2_BLUETOOTH_ON_FLAG = 1<<23;
        public static int STATE2_DEVICE_IDLE_SHIFT = 25;
        /**
         * Static fields initialise in textual order, so this mask is built from the shift value 25
         * declared just above.
         */
        public static int STATE2_DEVICE_IDLE_MASK = 0x3 << STATE2_DEVICE_IDLE_SHIFT;
        public static int STATE2_DEVICE_IDLE_FLAG = 1<<26;

        static {
            // Unless Utilities.isAndroidPorLater() holds, the flags are read by reflection from
            // android.os.BatteryStats$HistoryItem. Any missing field throws, and the hard-coded
            // table below is used instead. Values assigned before the failure stay unless that
            // fallback branch overwrites them.
            boolean successfullyDoneDynamicStuff = false;

            if (!Utilities.isAndroidPorLater()) {
                try {
                    // Read the flags from the platform class; unused fields are still looked up so that a
                    // missing one sends us to the hard-coded values below.
                    Class<?> cls = Class.forName("android.os.BatteryStats$HistoryItem");
                    // The value read here is discarded; the lookup only checks that the field
                    // exists, so a missing one forces the fallback.
                    cls.getDeclaredField("STATE_BATTERY_PLUGGED_FLAG").getInt(null);
                    STATE_SCREEN_ON_FLAG = cls.getDeclaredField("STATE_SCREEN_ON_FLAG").getInt(null);
                    STATE_GPS_ON_FLAG = cls.getDeclaredField("STATE_GPS_ON_FLAG").getInt(null);
                    cls.getDeclaredField("STATE_PHONE_SCANNING_FLAG").getInt(null);
                    cls.getDeclaredField("STATE_WIFI_FULL_LOCK_FLAG").getInt(null);
                    // Which field name is checked depends on the SDK level, 17 and later versus
                    // earlier.
                    if (Build.VERSION.SDK_INT >= 17) {
                        cls.getDeclaredField("STATE_WIFI_SCAN_FLAG").getInt(null);
                    } else {
                        cls.getDeclaredField("STATE_WIFI_SCAN_LOCK_FLAG").getInt(null);
                    }
                    cls.getDeclaredField("STATE_WIFI_MULTICAST_ON_FLAG").getInt(null);
                    cls.getDeclaredField("STATE_AUDIO_ON_FLAG").getInt(null);
                    STATE_WAKE_LOCK_FLAG = cls.getDeclaredField("STATE_WAKE_LOCK_FLAG").getInt(null);
                    cls.getDeclaredField("STATE_SENSOR_ON_FLAG").getInt(null);
                    cls.getDeclaredField("STATE_BRIGHTNESS_MASK").getInt(null);
                    cls.getDeclaredField("STATE_BRIGHTNESS_SHIFT").getInt(null);
                    // From SDK 21 the signal-strength mask and shift are read under the names with
                    // "PHONE_" in them.
                    if (Build.VERSION.SDK_INT >= 21) {
                        STATE_SIGNAL_STRENGTH_MASK = cls.getDeclaredField("STATE_PHONE_SIGNAL_STRENGTH_MASK").getInt(null);
                        STATE_SIGNAL_STRENGTH_SHIFT = cls.getDeclaredField("STATE_PHONE_SIGNAL_STRENGTH_SHIFT").getInt(null);
                    } else {
                        STATE_SIGNAL_STRENGTH_MASK = cls.getDeclaredField("STATE_SIGNAL_STRENGTH_MASK").getInt(null);
                        STATE_SIGNAL_STRENGTH_SHIFT = cls.getDeclaredField("STATE_SIGNAL_STRENGTH_SHIFT").getInt(null);
                    }
                    STATE_PHONE_STATE_MASK = cls.getDeclaredField("STATE_PHONE_STATE_MASK").getInt(null);
                    STATE_PHONE_STATE_SHIFT = cls.getDeclaredField("STATE_PHONE_STATE_SHIFT").getInt(null);
                    cls.getDeclaredField("STATE_DATA_CONNECTION_MASK").getInt(null);
                    STATE_DATA_CONNECTION_SHIFT = cls.getDeclaredField("STATE_DATA_CONNECTION_SHIFT").getInt(null);

                    // Below SDK 21 the Wi-Fi flags belong to states. From 21 they are STATE2 flags
                    // and the STATE_WIFI_* fields are aliased to them, so those bits must be
                    // tested against states2.
                    if (Build.VERSION.SDK_INT < 21) {
                        STATE_WIFI_ON_FLAG = cls.getDeclaredField("STATE_WIFI_ON_FLAG").getInt(null);
                        STATE_WIFI_RUNNING_FLAG = cls.getDeclaredField("STATE_WIFI_RUNNING_FLAG").getInt(null);
                        cls.getDeclaredField("STATE_VIDEO_ON_FLAG").getInt(null);

                    } else {
                        cls.getDeclaredField("STATE_CPU_RUNNING_FLAG").getInt(null);
                        cls.getDeclaredField("STATE_MOBILE_RADIO_ACTIVE_FLAG").getInt(null);
                        // Leave the original state here, but add in state 2 flags
                        STATE2_WIFI_SUPPL_STATE_SHIFT = cls.getDeclaredField("STATE2_WIFI_SUPPL_STATE_SHIFT").getInt(null);
                        STATE2_WIFI_SUPPL_STATE_MASK = cls.getDeclaredField("STATE2_WIFI_SUPPL_STATE_MASK").getInt(null);
                        STATE2_WIFI_SIGNAL_STRENGTH_SHIFT = cls.getDeclaredField("STATE2_WIFI_SIGNAL_STRENGTH_SHIFT").getInt(null);
                        cls.getDeclaredField("STATE2_WIFI_SIGNAL_STRENGTH_MASK").getInt(null);
                        STATE2_VIDEO_ON_FLAG = cls.getDeclaredField("STATE2_VIDEO_ON_FLAG").getInt(null);
                        STATE2_WIFI_RUNNING_FLAG = cls.getDeclaredField("STATE2_WIFI_RUNNING_FLAG").getInt(null);
                        STATE2_WIFI_ON_FLAG = cls.getDeclaredField("STATE2_WIFI_ON_FLAG").getInt(null);
                        cls.getDeclaredField("STATE2_FLASHLIGHT_FLAG").getInt(null);
                        STATE_WIFI_ON_FLAG = STATE2_WIFI_ON_FLAG;
                        STATE_WIFI_RUNNING_FLAG = STATE2_WIFI_RUNNING_FLAG;
                    }

                    // When Utilities.isAndroidMorLater() is false, the in-call flag is read from
                    // states. Otherwise it comes from states2 and STATE_PHONE_IN_CALL_FLAG is
                    // aliased to the STATE2 value.
                    if (!Utilities.isAndroidMorLater()) {
                        STATE_PHONE_IN_CALL_FLAG = cls.getDeclaredField("STATE_PHONE_IN_CALL_FLAG").getInt(null);

                        cls.getDeclaredField("STATE_BLUETOOTH_ON_FLAG").getInt(null);

                        // This field is only checked on SDK 21 itself.
                        if (Build.VERSION.SDK_INT == 21) {
                            cls.getDeclaredField("STATE2_LOW_POWER_FLAG").getInt(null);
                        }
                    } else {
                        cls.getDeclaredField("STATE_WIFI_RADIO_ACTIVE_FLAG").getInt(null);

                        cls.getDeclaredField("STATE2_POWER_SAVE_FLAG").getInt(null);
                        cls.getDeclaredField("STATE2_CHARGING_FLAG").getInt(null);

                        STATE2_PHONE_IN_CALL_FLAG = cls.getDeclaredField("STATE2_PHONE_IN_CALL_FLAG").getInt(null);

                        STATE2_BLUETOOTH_ON_FLAG = cls.getDeclaredField("STATE2_BLUETOOTH_ON_FLAG").getInt(null);
                        cls.getDeclaredField("STATE2_CAMERA_FLAG").getInt(null);
                        STATE_PHONE_IN_CALL_FLAG = STATE2_PHONE_IN_CALL_FLAG;
                        if (Utilities.isAndroidNorLater()) {
                            // With shift 25 and mask 0x3 << 25 (bits 25 and 26), the flag derived
                            // below works out to 1 << 26, the upper bit of the field.
                            STATE2_DEVICE_IDLE_SHIFT = cls.getDeclaredField("STATE2_DEVICE_IDLE_SHIFT").getInt(null);
                            STATE2_DEVICE_IDLE_MASK = cls.getDeclaredField("STATE2_DEVICE_IDLE_MASK").getInt(null);
                            // The flag is the idle mask without its lowest bit
                            STATE2_DEVICE_IDLE_FLAG = STATE2_DEVICE_IDLE_MASK & ~(0x01 << STATE2_DEVICE_IDLE_SHIFT);
                            cls.getDeclaredField("STATE2_BLUETOOTH_SCAN_FLAG").getInt(null);
                        } else {
                            // Before Utilities.isAndroidNorLater() the platform has a single flag,
                            // so it serves as both mask and flag.
                            STATE2_DEVICE_IDLE_MASK = STATE2_DEVICE_IDLE_FLAG = cls.getDeclaredField("STATE2_DEVICE_IDLE_FLAG").getInt(null);
                        }
                    }
                    if (Utilities.isAndroidOMR1orLater()) {
                        STATE_SCREEN_DOZE_FLAG = cls.getDeclaredField("STATE_SCREEN_DOZE_FLAG").getInt(null);
                    }
                    // Set only after every lookup in this block has succeeded.
                    successfullyDoneDynamicStuff = true;
                } catch (Exception e) {
                    // Logged only when NotifyingService.DEBUG is set; otherwise the switch to
                    // hard-coded values happens without any log.
                    if (NotifyingService.DEBUG) {
                        Log.d("StatBean", "Error loading static flags...no big deal, but should get fixed", e);
                    }
                }
            }
            // Fall back to hard-coded flag values
            if (!successfullyDoneDynamicStuff) {
                // Fallback tables. M and later share one layout, and N and later move the idle,
                // in-call and Bluetooth bits of states2.
                if (Utilities.isAndroidMorLater()) {
                    STATE_SIGNAL_STRENGTH_MASK = 0x7 << 3;
                    STATE_SIGNAL_STRENGTH_SHIFT = 3;
                    STATE_PHONE_STATE_MASK = 0x7 << 6;
                    STATE_PHONE_STATE_SHIFT = 6;
                    STATE_DATA_CONNECTION_SHIFT = 9;
                    STATE_WAKE_LOCK_FLAG = 1<<30;
                    STATE_GPS_ON_FLAG = 1<<29;
                    STATE_SCREEN_DOZE_FLAG = (1<<18);
                    STATE_SCREEN_ON_FLAG = (1<<20);
                    STATE2_WIFI_SUPPL_STATE_SHIFT = 0;
                    STATE2_WIFI_SUPPL_STATE_MASK = 0xf;
                    STATE2_WIFI_SIGNAL_STRENGTH_SHIFT = 4;
                    STATE2_VIDEO_ON_FLAG = 1<<30;
                    STATE2_WIFI_RUNNING_FLAG = 1<<29;
                    STATE2_WIFI_ON_FLAG = 1<<28;

                    if (Utilities.isAndroidNorLater()) {
                        // Shifts bind tighter than &, so this is (0x03 << 25) & ~(0x01 << 25) = 1
                        // << 26, the same result the reflective path derives.
                        STATE2_DEVICE_IDLE_FLAG = 0x03 << 25 & ~(0x01 << 25);
                        STATE2_DEVICE_IDLE_SHIFT = 25;
                        STATE2_DEVICE_IDLE_MASK = 0x03 << 25;
                        STATE2_PHONE_IN_CALL_FLAG = 1<<23;
                        STATE2_BLUETOOTH_ON_FLAG = 1<<22;
                    } else {
                        STATE2_DEVICE_IDLE_FLAG = 1<<26;
                        STATE2_PHONE_IN_CALL_FLAG = 1<<24;
                        STATE2_BLUETOOTH_ON_FLAG = 1<<23;
                    }
                    // As in the reflective path, these STATE_ names point at states2 bits from
                    // here on.
                    STATE_PHONE_IN_CALL_FLAG = STATE2_PHONE_IN_CALL_FLAG;
                    STATE_WIFI_ON_FLAG = STATE2_WIFI_ON_FLAG;
                    STATE_WIFI_RUNNING_FLAG = STATE2_WIFI_RUNNING_FLAG;
                } else {
                    // Pre-M fallback split into SDK 21–22, 14–20 and below 14; below 14 only the
                    // six basic flags are set, and the masks keep their field defaults.
                    int sdkVersion = Build.VERSION.SDK_INT;
                    if (sdkVersion >= 21) {
                        STATE_SIGNAL_STRENGTH_MASK = 0x7 << 3;
                        STATE_SIGNAL_STRENGTH_SHIFT = 3;
                        STATE_PHONE_STATE_MASK = 0x7 << 6;
                        STATE_PHONE_STATE_SHIFT = 6;
                        STATE_DATA_CONNECTION_SHIFT = 9;
                        STATE_WAKE_LOCK_FLAG = 1<<30;
                        STATE_GPS_ON_FLAG = 1<<29;
                        STATE_SCREEN_ON_FLAG = 1<<20;
                        STATE_PHONE_IN_CALL_FLAG = 1<<18;
                        STATE2_WIFI_SUPPL_STATE_SHIFT = 0;
                        STATE2_WIFI_SUPPL_STATE_MASK = 0xf;
                        STATE2_WIFI_SIGNAL_STRENGTH_SHIFT = 4;
                        STATE2_VIDEO_ON_FLAG = 1<<30;
                        STATE2_WIFI_RUNNING_FLAG = 1<<29;
                        STATE2_WIFI_ON_FLAG = 1<<28;
                        STATE_WIFI_ON_FLAG = STATE2_WIFI_ON_FLAG;
                        STATE_WIFI_RUNNING_FLAG = STATE2_WIFI_RUNNING_FLAG;
                    } else if (sdkVersion >= 14) {
                        STATE_WAKE_LOCK_FLAG = 1<<30;
                        STATE_GPS_ON_FLAG = 1<<28;
                        STATE_WIFI_RUNNING_FLAG = 1<<26;
                        STATE_SCREEN_ON_FLAG = 1<<20;
                        STATE_PHONE_IN_CALL_FLAG = 1<<18;
                        STATE_WIFI_ON_FLAG = 1<<17;
                    } else {
                        STATE_WAKE_LOCK_FLAG = 1<<17;
                        STATE_GPS_ON_FLAG = 1<<28;
                        STATE_WIFI_RUNNING_FLAG = 1<<24;
                        STATE_SCREEN_ON_FLAG = 1<<29;
                        STATE_PHONE_IN_CALL_FLAG = 1<<27;
                        STATE_WIFI_ON_FLAG = 1<<25;
                    }
                }
            }

            // Assigned after the flag lookup; any change here alters the parcel layout for both
            // reader and writer in the same process.
            INCLUDES_ORIG_STAT_TIME = false;
            INCLUDES_STATE2_2 = false;
            INCLUDES_CPU_DATA = false;

            // Below 21 Wi-Fi running is compared in states. At 21 it moves to states2, and above
            // 21 the in-call and device-idle bits join it there.
            if (Build.VERSION.SDK_INT < 21) {
                SAME_STATE_MASK = STATE_SCREEN_ON_FLAG | STATE_WIFI_RUNNING_FLAG | STATE_GPS_ON_FLAG | STATE_PHONE_IN_CALL_FLAG | STATE_WAKE_LOCK_FLAG
                        | STATE_SIGNAL_STRENGTH_MASK
                        | STATE_PHONE_STATE_MASK
                        | STATE_CPU_INFO_ONLY_FLAG;
                SAME_STATE2_MASK = 0;
            } else if (Build.VERSION.SDK_INT == 21) {
                SAME_STATE_MASK = STATE_SCREEN_ON_FLAG | STATE_GPS_ON_FLAG | STATE_PHONE_IN_CALL_FLAG | STATE_WAKE_LOCK_FLAG
                        | STATE_SIGNAL_STRENGTH_MASK
                        | STATE_PHONE_STATE_MASK
                        | STATE_CPU_INFO_ONLY_FLAG;
                SAME_STATE2_MASK = STATE2_WIFI_RUNNING_FLAG;
            } else {
                SAME_STATE_MASK = STATE_SCREEN_ON_FLAG | STATE_GPS_ON_FLAG | STATE_WAKE_LOCK_FLAG
                        | STATE_SIGNAL_STRENGTH_MASK
                        | STATE_PHONE_STATE_MASK
                        | STATE_CPU_INFO_ONLY_FLAG;
                SAME_STATE2_MASK = STATE2_WIFI_RUNNING_FLAG | STATE2_PHONE_IN_CALL_FLAG | STATE2_DEVICE_IDLE_FLAG;
            }
        }

        /**
         * true from the no-argument constructor, false from the parcel constructor, and the given
         * value from the boolean constructor. The copy constructor does not copy it, so copies
         * start false.
         */
        public boolean mIsBuiltInHistoryItem = false;
        public long origTime = 0;
        /**
         * Wall-clock milliseconds at construction unless overwritten; compareTo, equals and
         * toString all use it.
         */
        public long time = System.currentTimeMillis();

        public byte batteryLevel;
        /**
         * The charge plug type.
         */
        public byte batteryPlugType;

        public short batteryTemperature;
        /**
         * Tested with the STATE_* masks above; states2 is tested with the STATE2_* masks,
         * including the aliased Wi-Fi and in-call flags from SDK 21 on.
         */
        public int states;

        public int states2;

        public HistoryItem(boolean b) {
            mIsBuiltInHistoryItem = b;
        }

        // This is a copy constructor
        public HistoryItem(HistoryItem hi) {
            // The CPU speed array below is copied into a new array, so changing the copy's array
            // leaves the original alone; origTime and the other scalars are plain copies.
            origTime = hi.origTime;

            time = hi.time;
            batteryLevel = hi.batteryLevel;
            batteryPlugType = hi.batteryPlugType;
            batteryTemperature = hi.batteryTemperature;
            states = hi.states;
            states2 = hi.states2;
            cpuSpeedTimesCs = Arrays.copyOf(hi.cpuSpeedTimesCs, hi.cpuSpeedTimesCs.length);
            cpuTimeRunningCs = hi.cpuTimeRunningCs;
            cpuTimeIdleCs = hi.cpuTimeIdleCs;
        }

        public HistoryItem() {
            mIsBuiltInHistoryItem = true;
        }

        /**
         * Reads in the same order writeToParcel writes, with the optional fields governed by the
         * same static switches, so both sides must run with the same switch values.
         */
        public HistoryItem(Parcel src) {
            if (INCLUDES_ORIG_STAT_TIME) { // #1
                origTime = src.readLong();
            }
            this.time = src.readLong();

            // Level, plug type and temperature are packed into one int
            int bat = src.readInt();
            // Unpacks the int built in writeToParcel. Example: 0x012C0164 gives level 0x64 = 100,
            // plug type 0x01 and temperature 0x012C = 300.
            batteryLevel = (byte) (bat & 0xFF);
            batteryPlugType = (byte) ((bat >> 8) & 0xFF);
            batteryTemperature = (short) ((bat >> 16) & 0xFFFF);

            this.states = src.readInt();

            if (INCLUDES_STATE2_2) { // #2
                this.states2 = src.readInt();
            }
            if (INCLUDES_CPU_DATA) { // #3
                int len = src.readInt();
                this.cpuSpeedTimesCs = new int[len];
                for (int i = 0; i < this.cpuSpeedTimesCs.length; i++) {
                    this.cpuSpeedTimesCs[i] = src.readInt();
                }
                // Running and idle times are stored only when the speed array is non-empty,
                // matching the writer.
                if (len > 0) {
                    this.cpuTimeRunningCs = src.readInt();
                    this.cpuTimeIdleCs = src.readInt();
                }
            }
            mIsBuiltInHistoryItem = false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (INCLUDES_ORIG_STAT_TIME) { // #1
                dest.writeLong(origTime);
            }
            dest.writeLong(time);

            // Masking each part keeps sign extension from spilling into the neighbouring fields.
            // Example: temperature -5 becomes 0xFFFB0000 after the shift and mask, and the
            // reader's (bat >> 16) & 0xFFFF cast to short gives -5 again.
            int bat = (((int) batteryLevel) & 0xff)
                    | ((((int) batteryPlugType) << 8) & 0xff00)
                    | ((((int) batteryTemperature) << 16) & 0xffff0000);
            dest.writeInt(bat);

            dest.writeInt(states);

            if (INCLUDES_STATE2_2) { // #2
                dest.writeInt(states2);
            }
            if (INCLUDES_CPU_DATA) { // #3
                dest.writeInt(cpuSpeedTimesCs.length);
                for (int i : cpuSpeedTimesCs) {
                    dest.writeInt(i);
                }
                if (cpuSpeedTimesCs.length > 0) {
                    dest.writeInt(cpuTimeRunningCs);
                    dest.writeInt(cpuTimeIdleCs);
                }
            }
        }

        static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
            public HistoryItem createFromParcel(Parcel src) {
                return new HistoryItem(src);
            }

            public HistoryItem[] newArray(int size) {
                return new HistoryItem[size];
            }
        };

        /**
         * Returns "true" if the item has the same battery level, plug type, temperature and masked states.
         */
        public boolean same(HistoryItem initialItem) {
            // Time, origTime, the CPU data and any state bits outside the two masks are ignored;
            // the masks depend on the SDK level chosen in the static block.
            if (this.batteryLevel != initialItem.batteryLevel
                    || this.batteryPlugType != initialItem.batteryPlugType
                    || this.batteryTemperature != initialItem.batteryTemperature) {
                return false;
            }

            if ((this.states & SAME_STATE_MASK) != (initialItem.states & SAME_STATE_MASK)) {
                return false;
            }
            if ((this.states2 & SAME_STATE2_MASK) != (initialItem.states2 & SAME_STATE2_MASK)) {
                return false;
            }

            return true;
        }

        @Override
        public int compareTo(HistoryItem another) {
            // Compares rather than subtracts the longs, so a large gap cannot overflow or be
            // narrowed to a wrong sign.
            return this.time < another.time ? -1 : (this.time == another.time ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            // Non-short-circuit & evaluates every term. origTime is not part of the comparison,
            // but mIsBuiltInHistoryItem and time are.
            if (o == null) return false;
            HistoryItem lhs = (HistoryItem) o;
            return this.batteryLevel == lhs.batteryLevel
                    & this.batteryPlugType == lhs.batteryPlugType
                    & this.batteryTemperature == lhs.batteryTemperature
                    & this.mIsBuiltInHistoryItem == lhs.mIsBuiltInHistoryItem
                    & this.states == lhs.states
                    & this.states2 == lhs.states2
                    & this.time == lhs.time
                    & Arrays.equals(this.cpuSpeedTimesCs, lhs.cpuSpeedTimesCs)
                    & this.cpuTimeRunningCs == lhs.cpuTimeRunningCs
                    & this.cpuTimeIdleCs == lhs.cpuTimeIdleCs;
        }

        @Override
        public String toString() {
            // One-line form with the formatted time first, followed by every field including the
            // CPU data.
            StringBuffer buff = new StringBuffer("HistoryItem[");
            buff.append(HIST_ITEM_DATE_FORMAT.format(new Date(this.time)));
            buff.append(" - ");
            buff.append("time=");
            buff.append(this.time);
            buff.append(",");
            buff.append("origTime=");
            buff.append(this.origTime);
            buff.append(",");
            buff.append("batteryLevel=");
            buff.append(this.batteryLevel);
            buff.append(",");
            buff.append("batteryPlugType=");
            buff.append(this.batteryPlugType);
            buff.append(",");
            buff.append("batteryTemperature=");
            buff.append(this.batteryTemperature);
            buff.append(",");
            buff.append("mIsBuiltInHistoryItem=");
            buff.append(this.mIsBuiltInHistoryItem);
            buff.append(",");
            buff.append("states=");
            buff.append(this.states);
            buff.append(",");
            buff.append("states2=");
            buff.append(this.states2);
            buff.append(",");
            buff.append("cpuSpeedTimesCs=");
            buff.append(Arrays.toString(this.cpuSpeedTimesCs));
            buff.append(",");
            buff.append("cpuTimeRunningCs=");
            buff.append(this.cpuTimeRunningCs);
            buff.append(",");
            buff.append("cpuTimeIdleCs=");
            buff.append(this.cpuTimeIdleCs);
            buff.append("]");
            return buff.toString();
        }

        /**
         * Defaults to an empty array, so writing with CPU data enabled stores length 0 and no
         * running or idle values.
         */
        public int[] cpuSpeedTimesCs = new int[]{};
        public int cpuTimeRunningCs = 0;
        public int cpuTimeIdleCs = 0;
    }

    /**
     * Values for the static sKernelLockCompareToValue selector used by KernelLockBean.compareTo.
     */
    public static enum KernelLockCompareTo {
        TOTAL_TIME_LOCKED,
        SLEEP_TIME_LOCKED,
        LOCK_COUNT
    }

    /**
     * Values for each AppStatBean's compareToValue, covered case by case in AppStatBean.compareTo.
     */
    public static enum AppStatCompareTo {
        POWER,
        POWER_MINUS_CPU_FOREGROUND,
        CPU,
        CPU_MINUS_FOREGROUND,
        TOTAL_BYTES,
        OTHER_SENSORS,
        WAKE_LOCK,
        NUM_WAKEUPS,
        GPS,
        WIFI_ON
    }

    // Set this before you do a sort to use the desired sort type
    public static KernelLockCompareTo sKernelLockCompareToValue = KernelLockCompareTo.SLEEP_TIME_LOCKED;

    /**
     * Returns null if the file is missing, unreadable or fails to parse. The constructor is called
     * directly, not through CREATOR, so a refused version or a bin-length mismatch ends up in the
     * catch blocks and also yields null.
     */
    public static StatBean readFromFile(Context context, String fileName) {
        StatBean ref = null;
        // Starts at 32 KiB and doubles whenever full. Example: a 40,000-byte file fills 32,768
        // bytes, the buffer grows to 65,536, the remaining 7,232 bytes arrive, and the next read
        // returns -1.
        byte[] b = new byte[1024 * 32];
        Parcel parcel = Parcel.obtain();
        long debugElapsedTime = SystemClock.elapsedRealtime();
        File statRefFile = new File(context.getFilesDir(), fileName);
        if (statRefFile.canRead()) {
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(statRefFile);
                int r = 0; //reading offset (total read so far)
                int n = 0; //bytes read by the last call
                // b.length - r stays positive because the buffer doubles as soon as it is full, so
                // read never gets a zero-length request and the loop ends only on -1.
                while ((n = inStream.read(b, r, b.length - r)) != -1) {
                    r += n;
                    if (r >= b.length) //check for full buffer
                        b = Arrays.copyOf(b, b.length * 2); //double old on full
                }
                // Only the first r bytes hold file data; the rest of the buffer is unused space.
                parcel.unmarshall(b, 0, r); // Copy the Array data into the parcel
                // unmarshall leaves the data position at the end of the parcel; without rewinding,
                // the constructor would start reading past the data.
                parcel.setDataPosition(0); // This is extremely important!
                ref = new StatBean(parcel);
            } catch (FileNotFoundException ex) { //This should normally happen at device startup
                Log.d(NotifyingService.TAG, "Stat File not found - normal on initial startup...");
            } catch (Exception e) {
                Log.e(NotifyingService.TAG, "Exception reading StatBean from a file...", e);
            } catch (Error e) {
                Log.e(NotifyingService.TAG, "Error reading StatBean from a file - recreating...", e);
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Reached on every path, including failed reads and a file that was never opened, so the
        // obtained parcel is always handed back.
        parcel.recycle();
        Log.d(NotifyingService.TAG, "Reading stat ref took: " + (SystemClock.elapsedRealtime() - debugElapsedTime));
        return ref;
    }

    /**
     * Marshals this bean's parcel form into bytes and writes them as the whole file. On any
     * Exception or Error the file is deleted, so a later readFromFile returns null instead of
     * parsing a partial write.
     */
    public void writeToFile(Context context, String fileName) {
        FileOutputStream outStream = null;
        long debugElapsedTime = SystemClock.elapsedRealtime();
        try {
            Parcel parcel = Parcel.obtain(); // Obtain an empty Parcel object
            this.writeToParcel(parcel, 0); // Get this bean into the Parcel for storage
            byte[] b = parcel.marshall(); // Fill the Array and return
            // The bytes are already copied out by marshall, so the parcel can be recycled before
            // the file is opened.
            parcel.recycle();
            // MODE_PRIVATE replaces any existing content of the file rather than appending to it.
            outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outStream.write(b);
        } catch (Exception e) {
            // Old content is probably gone, so delete the file
            Log.e(NotifyingService.TAG, "Exception writing StatBean to a file...", e);
            context.deleteFile(fileName);
        } catch (Error e) {
            Log.e(NotifyingService.TAG, "Error writing StatBean to a file...", e);
            context.deleteFile(fileName);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        Log.d(NotifyingService.TAG, "Time spent handling screen off event: " + (SystemClock.elapsedRealtime() - debugElapsedTime));
    }
}
