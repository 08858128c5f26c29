/*
 * Tracks battery-related usage between plug events, across full charges and across reboots. Eleven
 * Timer objects time the phone radios, screen, Wi-Fi, Bluetooth, GPS and idle modes, TrafficStats
 * supplies device byte counts, and one AppStatTracker per UID holds per-PID CPU time and app
 * traffic. notePlugIn and noteUnPlug snapshot the counters. The static IS_PLUGGED_IN flag, shared
 * by all instances, freezes the getters at the plug snapshot so charging time is left out. The
 * bean is saved as a versioned Parcel in a private file; readFromDisk restores it, detects a
 * reboot, carries totals forward and resyncs timers with system state.
 */
package com.pellelix.bbm.lib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SignalStrength;

import com.pellelix.bbm.lib.StatBean.HistoryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main POJO that keeps track of our battery stats for our app.  This class is parcable and persisted
 * to disk.  Since the Android activity lifecycle and receiver lifecycle will
 * cause this class to be rebuilt multiple times - we do our best to account for those circumstances.
 *
 *
 * Bottom line is that this class does a lot of work behind the scenes - keeping track of timers for the
 * various resources our app is interested in (phone radio, wifi, screen, etc) as well as helping us
 * stay on a boot life-cycle (ie: data should be tracked from boot to boot).
 *
 * It tracks data not only for our "global" stats but also for each App we observe
 * (CPU time and network traffic).
 *
 * It is exceedingly important that this class be performant.
 *
 */
public class StatTrackerBean implements Parcelable
{

    private static final String TAG = StatTrackerBean.class.getSimpleName();
    /**
     * Format version written by writeToParcel. The reading constructor accepts any version from 1
     * up to this value and skips fields that older versions lacked, so any field appended to the
     * parcel layout needs a higher value here and a matching version check on the read side.
     */
    private static int MAGIC_NUMBER = 13;
    /**
     * Version of the parcel currently being read. It is static because the nested Timer and
     * AppStatTracker readers consult it while the outer constructor runs, so it has to be set
     * before any nested object is read. Between reads it keeps the last version seen.
     */
    private static int msThisMagicNumber = MAGIC_NUMBER; //Will be set properly on reads
    /**
     * Plug state shared by every instance and by the AppStatTracker getters. It is saved in the
     * parcel and restored from it, so reading any bean also changes the state seen by beans
     * already in memory. While true, the time and byte getters return values frozen at the moment
     * of plugging.
     */
    private static boolean IS_PLUGGED_IN = false;
    /**
     * Elapsed realtime of the last disk write. Elapsed realtime restarts from zero at boot, so
     * readFromDisk treats a stored value greater than the current clock as a file written before
     * the last reboot.
     */
    private long mLastWriteTimeRealtime = SystemClock.elapsedRealtime();
    /**
     * One timer per tracked resource. They are written and read in the same fixed sequence as
     * declared here, and reordering either side breaks every stored file.
     */
    private Timer mPhoneTimer = new Timer(EStatTimerType.PHONE);
    private Timer mPhoneRadioTimer = new Timer(EStatTimerType.PHONE_RADIO);
    private Timer mPhoneRadioDataTimer = new Timer(EStatTimerType.PHONE_RADIO_DATA);
    private Timer mScreenTimer = new Timer(EStatTimerType.SCREEN);
    private Timer mWifiTimer = new Timer(EStatTimerType.WIFI);
    private Timer mWifiConnectedTimer = new Timer(EStatTimerType.WIFI_CONNECTED);
    private Timer mBluetoothTimer = new Timer(EStatTimerType.BLUETOOTH);
    private Timer mBluetoothConnectedTimer = new Timer(EStatTimerType.BLUETOOTH_CONNECTED);
    private Timer mGPSTimer = new Timer(EStatTimerType.GPS);
    private Timer mDeviceIdleTimer = new Timer(EStatTimerType.DEVICE_IDLE);
    private Timer mDeviceIdleLightTimer = new Timer(EStatTimerType.DEVICE_IDLE_LIGHT);
    /**
     * Battery percent lost over earlier unplugged stretches since the last full charge. notePlugIn
     * adds each drop: unplugged at 80 and plugged at 60 adds 20. An unplug above 90 percent resets
     * it to 0.
     */
    private int mBattLevelBaseSinceCharge = 0;
    private int mBattLevelAtUnplug = 0;
    private int mBattLevelAtPlug = 0;
    /**
     * Latest battery level recorded by plug events and writeToDisk. After a reboot, readFromDisk
     * uses it to stop timers with the level from the old boot.
     */
    public int mBattLevelCurrent = 0;
    /**
     * Realtime and uptime spent plugged in since the last full charge. They are summed on each
     * unplug at or below 90 percent and subtracted by the since-full-charge getters.
     */
    private long mRealtimeDuringPlug = 0;
    private long mUptimeDuringPlug = 0;
    /**
     * Snapshots of elapsed realtime and uptime at full charge, unplug and plug. The readings taken
     * at construction are used until the first plug event replaces them.
     */
    private long mRealtimeAtFullCharge = SystemClock.elapsedRealtime();
    private long mRealtimeAtUnplug = SystemClock.elapsedRealtime();
    private long mRealtimeAtPlug = SystemClock.elapsedRealtime();
    /**
     * Last value read by a getter while unplugged. While plugged, the getters leave it unchanged.
     * readFromDisk uses the stored value as the stop time for timers after a reboot.
     */
    private long mRealtimeCurrent = SystemClock.elapsedRealtime();
    /**
     * Since-full-charge total carried over from before the last reboot. When it is above 0, the
     * getters skip the full-charge snapshot, which belongs to the old boot's counters, and add
     * this total instead.
     */
    private long mRealtimeAtReboot = 0;
    private long mUptimeAtFullCharge = SystemClock.uptimeMillis();
    private long mUptimeAtUnplug = SystemClock.uptimeMillis();
    private long mUptimeAtPlug = SystemClock.uptimeMillis();
    private long mUptimeCurrent = SystemClock.uptimeMillis();
    private long mUptimeAtReboot = 0;
    /**
     * Byte counts follow the same scheme as the times. DuringPlug accumulates traffic while
     * charging, the At fields snapshot TrafficStats counters at each event, Current caches the
     * last unplugged read, and AtReboot carries totals across a restart.
     */
    private long mMobileBytesSentDuringPlug = 0;
    private long mTotalBytesSentDuringPlug = 0;
    private long mMobileBytesReceivedDuringPlug = 0;
    private long mTotalBytesReceivedDuringPlug = 0;
    /**
     * Counters are read from TrafficStats when the bean is built, so a fresh bean measures traffic
     * from its creation. The plug and full-charge snapshots below start as copies of these same
     * readings.
     */
    private long mMobileBytesSentAtUnplug = TrafficStats.getMobileTxBytes();
    private long mTotalBytesSentAtUnplug = TrafficStats.getTotalTxBytes();
    private long mMobileBytesReceivedAtUnplug = TrafficStats.getMobileRxBytes();
    private long mTotalBytesReceivedAtUnplug = TrafficStats.getTotalRxBytes();
    private long mMobileBytesSentAtPlug = mMobileBytesSentAtUnplug;
    private long mTotalBytesSentAtPlug = mTotalBytesSentAtUnplug;
    private long mMobileBytesReceivedAtPlug = mMobileBytesReceivedAtUnplug;
    private long mTotalBytesReceivedAtPlug = mTotalBytesReceivedAtUnplug;
    private long mMobileBytesSentAtFullCharge = mMobileBytesSentAtUnplug;
    private long mTotalBytesSentAtFullCharge = mTotalBytesSentAtUnplug;
    private long mMobileBytesReceivedAtFullCharge = mMobileBytesReceivedAtUnplug;
    private long mTotalBytesReceivedAtFullCharge = mTotalBytesReceivedAtUnplug;
    private long mMobileBytesSentCurrent = 0;
    private long mTotalBytesSentCurrent =0;
    private long mMobileBytesReceivedCurrent =0 ;
    private long mTotalBytesReceivedCurrent = 0;
    private long mMobileBytesSentAtReboot = 0;
    private long mTotalBytesSentAtReboot = 0;
    private long mMobileBytesReceivedAtReboot = 0;
    private long mTotalBytesReceivedAtReboot = 0;
    /**
     * Trackers keyed by UID. A concurrent map is used because getAppStatTrackers hands out its
     * live values view while the refresh methods add entries. UID -2 collects system CPU time when
     * per-process data is unavailable.
     */
    private ConcurrentHashMap<Integer, AppStatTracker> mAppUsage = new ConcurrentHashMap<>();
    /**
     * History records kept in time order. The adding and purging methods hold the bean's monitor,
     * and getHistoryItems hands out a copy of the list.
     */
    private ArrayList<HistoryItem> mHistItems = new ArrayList<>();
    /**
     * Elapsed realtime of the last defunct-PID cleanup. Starting at 0 means the first cleanup runs
     * once elapsed realtime since boot passes thirty minutes.
     */
    private long mLastPIDCleanedTime;
    /**
     * Latest signal strength from noteSignalStrength. It is null until the first update, and while
     * it is null, history records get signal level 0.
     */
    private SignalStrength mCurrSignalStrength;
    /**
     * Reflective handle to SignalStrength.getLevel. It is looked up on the first history record
     * that needs it, cached, and left null if the lookup fails.
     */
    private Method GET_SIGNAL_LEVEL_METHOD;
    /**
     * Cache of PID to UID lookups, so each running process is resolved once. The thirty-minute
     * cleanup drops entries for PIDs no longer running. The cache is not written to the parcel.
     */
    private HashMap<Integer, Integer> mPidToUidMap;
    /**
     * Uptime at which a delayed write was scheduled. 0 means no write is pending. The private
     * writeToDisk resets it to 0 when the write runs.
     */
    private long lastWriteToDiskTimeInternal;

    /**
     * Builds a bean whose counters all come from the field initializers, so it measures from now.
     * Used when no file exists or a stored one cannot be used.
     */
    private StatTrackerBean()
    {
        mLastPIDCleanedTime = 0;
        mCurrSignalStrength = null;
        GET_SIGNAL_LEVEL_METHOD = null;
        mPidToUidMap = new HashMap<>();
        lastWriteToDiskTimeInternal=0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, skipping any field added after
     * the stored version. A version 10 file, for example, has the device idle timer (added after
     * 8) and timer counts (after 9). It has no light idle, Bluetooth connected or Wi-Fi connected
     * timer, so those keep their fresh initial values.
     */
    public StatTrackerBean(Parcel in) throws InstantiationException
    {
        mLastPIDCleanedTime = 0;
        mCurrSignalStrength = null;
        GET_SIGNAL_LEVEL_METHOD = null;
        mPidToUidMap = new HashMap<>();
        lastWriteToDiskTimeInternal=0;

        // Stored in the static field before any nested reader runs, because the Timer and
        // AppStatTracker constructors read the version from it.
        msThisMagicNumber = in.readInt();
        // Rejects 0, negatives and versions newer than this code knows. CREATOR turns the
        // exception into a fresh bean.
        if ((msThisMagicNumber < 1) || (msThisMagicNumber > MAGIC_NUMBER))
        {
            throw new InstantiationException("Parcel magic number doesn't match..." + msThisMagicNumber + ":" + MAGIC_NUMBER);
        }

        // Version 1 files have no write time. The field then keeps the elapsed realtime from
        // construction, which is never ahead of the clock, so it never signals a reboot.
        if (msThisMagicNumber > 1)
        {
            mLastWriteTimeRealtime = in.readLong();
        }

        mPhoneTimer = Timer.CREATOR.createFromParcel(in);
        mPhoneRadioTimer = Timer.CREATOR.createFromParcel(in);
        mPhoneRadioDataTimer = Timer.CREATOR.createFromParcel(in);
        mScreenTimer = Timer.CREATOR.createFromParcel(in);
        mWifiTimer = Timer.CREATOR.createFromParcel(in);

        if (msThisMagicNumber > 12)
        {
            mWifiConnectedTimer = Timer.CREATOR.createFromParcel(in);
        }

        mBluetoothTimer = Timer.CREATOR.createFromParcel(in);
        if (msThisMagicNumber > 11)
        {
            mBluetoothConnectedTimer = Timer.CREATOR.createFromParcel(in);
        }

        mGPSTimer = Timer.CREATOR.createFromParcel(in);
        if (msThisMagicNumber > 8)
        {
            mDeviceIdleTimer = Timer.CREATOR.createFromParcel(in);
        }

        if (msThisMagicNumber > 10)
        {
            mDeviceIdleLightTimer = Timer.CREATOR.createFromParcel(in);
        }

        mBattLevelBaseSinceCharge = in.readInt();
        mBattLevelAtUnplug = in.readInt();
        mBattLevelAtPlug = in.readInt();
        if (msThisMagicNumber > 5) // This is a hack for upgrading from a version that didn't have the mBattLevelCurrent
        {
            mBattLevelCurrent = in.readInt();
        }
        mRealtimeDuringPlug = in.readLong();
        mUptimeDuringPlug = in.readLong();
        mRealtimeAtFullCharge = in.readLong();
        mRealtimeAtUnplug = in.readLong();
        mRealtimeAtPlug = in.readLong();
        // Before version 5 there were no Current or AtReboot snapshots. The Current times then
        // keep their construction-time readings, and the AtReboot times stay 0.
        if (msThisMagicNumber > 4)
        {
            mRealtimeCurrent = in.readLong();
            mRealtimeAtReboot = in.readLong();
        }
        mUptimeAtFullCharge = in.readLong();
        mUptimeAtUnplug = in.readLong();
        mUptimeAtPlug = in.readLong();
        if (msThisMagicNumber > 4)
        {
            mUptimeCurrent = in.readLong();
            mUptimeAtReboot = in.readLong();
        }

        // Replaces the shared plug flag with the state at write time. readFromDisk relies on this
        // value to decide which plug transition to replay.
        IS_PLUGGED_IN = in.readByte() != 0;
        mMobileBytesSentDuringPlug = in.readLong();
        mTotalBytesSentDuringPlug = in.readLong();
        mMobileBytesReceivedDuringPlug = in.readLong();
        mTotalBytesReceivedDuringPlug = in.readLong();
        mMobileBytesSentAtUnplug = in.readLong();
        mTotalBytesSentAtUnplug = in.readLong();
        mMobileBytesReceivedAtUnplug = in.readLong();
        mTotalBytesReceivedAtUnplug = in.readLong();
        mMobileBytesSentAtPlug = in.readLong();
        mTotalBytesSentAtPlug = in.readLong();
        mMobileBytesReceivedAtPlug = in.readLong();
        mTotalBytesReceivedAtPlug = in.readLong();
        mMobileBytesSentAtFullCharge = in.readLong();
        mTotalBytesSentAtFullCharge = in.readLong();
        mMobileBytesReceivedAtFullCharge = in.readLong();
        mTotalBytesReceivedAtFullCharge = in.readLong();

        // Version 5 added the Current and AtReboot byte fields. Older files leave them at 0.
        if (msThisMagicNumber > 4)
        {
            mMobileBytesSentCurrent = in.readLong();
            mTotalBytesSentCurrent = in.readLong();
            mMobileBytesReceivedCurrent = in.readLong();
            mTotalBytesReceivedCurrent = in.readLong();

            mMobileBytesSentAtReboot = in.readLong();
            mTotalBytesSentAtReboot = in.readLong();
            mMobileBytesReceivedAtReboot = in.readLong();
            mTotalBytesReceivedAtReboot = in.readLong();
        }
        // Entry count followed by UID and tracker pairs, matching the loop in writeToParcel.
        int size = in.readInt();
        mAppUsage = new ConcurrentHashMap<>(size);
        for (int i = 0; i < size; i++)
        {
            mAppUsage.put(in.readInt(), AppStatTracker.CREATOR.createFromParcel(in));
        }
        mHistItems = new ArrayList<>();

        // The HistoryItem layout flags are static, so they are set from the file version before
        // the typed list is read.
        if (msThisMagicNumber > 2)
        {
            HistoryItem.INCLUDES_ORIG_STAT_TIME = true;
        }

        if (msThisMagicNumber > 6)
        {
            HistoryItem.INCLUDES_STATE2_2 = true;
        }

        if (msThisMagicNumber > 7)
        {
            HistoryItem.INCLUDES_CPU_DATA = true;
        }

        // Must stay last, because writeToParcel writes the history list after the app trackers.
        in.readTypedList(mHistItems, HistoryItem.CREATOR);
    }

    public int getBattLevelBaseSinceCharge()
    {
        return mBattLevelBaseSinceCharge;
    }

    public int getBattLevelAtPlug()
    {
        return mBattLevelAtPlug;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the full current layout, always tagged with MAGIC_NUMBER. The order of these writes
     * is the contract the reading constructor follows.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(MAGIC_NUMBER);
        dest.writeLong(mLastWriteTimeRealtime);
        mPhoneTimer.writeToParcel(dest, flags);
        mPhoneRadioTimer.writeToParcel(dest, flags);
        mPhoneRadioDataTimer.writeToParcel(dest, flags);
        mScreenTimer.writeToParcel(dest, flags);
        mWifiTimer.writeToParcel(dest, flags);
        mWifiConnectedTimer.writeToParcel(dest, flags);
        mBluetoothTimer.writeToParcel(dest, flags);
        mBluetoothConnectedTimer.writeToParcel(dest, flags);
        mGPSTimer.writeToParcel(dest, flags);
        mDeviceIdleTimer.writeToParcel(dest, flags);
        mDeviceIdleLightTimer.writeToParcel(dest, flags);
        dest.writeInt(mBattLevelBaseSinceCharge);
        dest.writeInt(mBattLevelAtUnplug);
        dest.writeInt(mBattLevelAtPlug);
        dest.writeInt(mBattLevelCurrent);
        dest.writeLong(mRealtimeDuringPlug);
        dest.writeLong(mUptimeDuringPlug);
        dest.writeLong(mRealtimeAtFullCharge);
        dest.writeLong(mRealtimeAtUnplug);
        dest.writeLong(mRealtimeAtPlug);
        dest.writeLong(mRealtimeCurrent);
        dest.writeLong(mRealtimeAtReboot);
        dest.writeLong(mUptimeAtFullCharge);
        dest.writeLong(mUptimeAtUnplug);
        dest.writeLong(mUptimeAtPlug);
        dest.writeLong(mUptimeCurrent);
        dest.writeLong(mUptimeAtReboot);
        // The static plug flag is saved with each bean, so the file records the plug state at
        // write time.
        dest.writeByte((byte) (IS_PLUGGED_IN ? 1 : 0));
        dest.writeLong(mMobileBytesSentDuringPlug);
        dest.writeLong(mTotalBytesSentDuringPlug);
        dest.writeLong(mMobileBytesReceivedDuringPlug);
        dest.writeLong(mTotalBytesReceivedDuringPlug);
        dest.writeLong(mMobileBytesSentAtUnplug);
        dest.writeLong(mTotalBytesSentAtUnplug);
        dest.writeLong(mMobileBytesReceivedAtUnplug);
        dest.writeLong(mTotalBytesReceivedAtUnplug);
        dest.writeLong(mMobileBytesSentAtPlug);
        dest.writeLong(mTotalBytesSentAtPlug);
        dest.writeLong(mMobileBytesReceivedAtPlug);
        dest.writeLong(mTotalBytesReceivedAtPlug);
        dest.writeLong(mMobileBytesSentAtFullCharge);
        dest.writeLong(mTotalBytesSentAtFullCharge);
        dest.writeLong(mMobileBytesReceivedAtFullCharge);
        dest.writeLong(mTotalBytesReceivedAtFullCharge);
        dest.writeLong(mMobileBytesSentCurrent);
        dest.writeLong(mTotalBytesSentCurrent);
        dest.writeLong(mMobileBytesReceivedCurrent);
        dest.writeLong(mTotalBytesReceivedCurrent);
        dest.writeLong(mMobileBytesSentAtReboot);
        dest.writeLong(mTotalBytesSentAtReboot);
        dest.writeLong(mMobileBytesReceivedAtReboot);
        dest.writeLong(mTotalBytesReceivedAtReboot);
        // The concurrent map's iteration order is not fixed. That does not matter here, because
        // each entry carries its own UID key.
        dest.writeInt(mAppUsage.size());
        for (Map.Entry<Integer, StatTrackerBean.AppStatTracker> entry : mAppUsage.entrySet())
        {
            dest.writeInt(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }

        // The history list is written with the newest item layout, so the flags must be set before
        // writeTypedList.
        HistoryItem.INCLUDES_ORIG_STAT_TIME = true;
        HistoryItem.INCLUDES_STATE2_2 = true;
        HistoryItem.INCLUDES_CPU_DATA = true;
        dest.writeTypedList(mHistItems);
    }

    /**
     * Only a version mismatch falls back to an empty bean. Other exceptions thrown while reading
     * reach the caller; readFromDisk catches them.
     */
    public static final Parcelable.Creator<StatTrackerBean> CREATOR = new Parcelable.Creator<StatTrackerBean>()
    {
        public StatTrackerBean createFromParcel(Parcel in)
        {
            StatTrackerBean bean;
            try
            {
                bean = new StatTrackerBean(in);
            }
            catch (InstantiationException e)
            {
                Log.e(TAG, "Error instantiating stat tracker from parcel: " + e.getMessage(), e);
                bean = new StatTrackerBean();
            }
            return bean;
        }

        public StatTrackerBean[] newArray(int size)
        {
            return new StatTrackerBean[size];
        }
    };


    /**
     * While unplugged, the current time is refreshed and cached; while plugged, the time at plug
     * is used, so charging time is never counted. Example: unplugged at 7,000 ms and now 10,000
     * gives 3,000 for UNPLUGGED. With full charge at 1,000, 2,000 spent plugged and no reboot,
     * FULL_CHARGE is 10,000 - 1,000 - 2,000 = 7,000.
     */
    public long getBatteryRealtime(EStatsSince since)
    {
        mRealtimeCurrent = IS_PLUGGED_IN ? mRealtimeCurrent : SystemClock.elapsedRealtime();
        long currTime = IS_PLUGGED_IN ? mRealtimeAtPlug : mRealtimeCurrent;
        // After a reboot the full-charge snapshot belongs to the old boot, so it is replaced by
        // the carried total. With AtReboot 7,000, now 4,000 and nothing plugged since, the result
        // is 4,000 - 0 - 0 + 7,000 = 11,000.
        return (since == EStatsSince.UNPLUGGED) ? (currTime - mRealtimeAtUnplug) : currTime - (mRealtimeAtReboot > 0 ? 0 : mRealtimeAtFullCharge) - mRealtimeDuringPlug + mRealtimeAtReboot;
    }

    /**
     * Same arithmetic as getBatteryRealtime, but on the uptime clock, which does not advance while
     * the device is in deep sleep.
     */
    public long getBatteryUptime(EStatsSince since)
    {
        mUptimeCurrent = IS_PLUGGED_IN ? mUptimeCurrent : SystemClock.uptimeMillis();
        long currTime = IS_PLUGGED_IN ? mUptimeAtPlug : mUptimeCurrent;
        return (since == EStatsSince.UNPLUGGED) ? (currTime - mUptimeAtUnplug) : currTime - (mUptimeAtReboot > 0 ? 0 : mUptimeAtFullCharge) - mUptimeDuringPlug + mUptimeAtReboot;
    }

    /**
     * The byte getters repeat the realtime formula on TrafficStats counters. While unplugged, each
     * caches the live reading in its Current field so the value is persisted and usable after a
     * reboot.
     */
    public long getMobileBytesReceived(EStatsSince since)
    {
        mMobileBytesReceivedCurrent = IS_PLUGGED_IN ? mMobileBytesReceivedCurrent : TrafficStats.getMobileRxBytes();
        long currTime = IS_PLUGGED_IN ? mMobileBytesReceivedAtPlug : mMobileBytesReceivedCurrent;
        return (since == EStatsSince.UNPLUGGED) ? (currTime - mMobileBytesReceivedAtUnplug) : currTime - (mMobileBytesReceivedAtReboot > 0 ? 0 : mMobileBytesReceivedAtFullCharge) - mMobileBytesReceivedDuringPlug + mMobileBytesReceivedAtReboot;
    }

    public long getMobileBytesSent(EStatsSince since)
    {
        mMobileBytesSentCurrent = IS_PLUGGED_IN ? mMobileBytesSentCurrent : TrafficStats.getMobileTxBytes();
        long currTime = IS_PLUGGED_IN ? mMobileBytesSentAtPlug : mMobileBytesSentCurrent;
        return (since == EStatsSince.UNPLUGGED) ? (currTime - mMobileBytesSentAtUnplug) : currTime - (mMobileBytesSentAtReboot > 0 ? 0 : mMobileBytesSentAtFullCharge) - mMobileBytesSentDuringPlug + mMobileBytesSentAtReboot;
    }

    /**
     * Total counters cover all interfaces, so Wi-Fi traffic is included alongside mobile traffic.
     */
    public long getTotalBytesReceived(EStatsSince since)
    {
        mTotalBytesReceivedCurrent = IS_PLUGGED_IN ? mTotalBytesReceivedCurrent : TrafficStats.getTotalRxBytes();
        long currTime = IS_PLUGGED_IN ? mTotalBytesReceivedAtPlug : mTotalBytesReceivedCurrent;
        return (since == EStatsSince.UNPLUGGED) ? (currTime - mTotalBytesReceivedAtUnplug) : currTime - (mTotalBytesReceivedAtReboot > 0 ? 0 : mTotalBytesReceivedAtFullCharge) - mTotalBytesReceivedDuringPlug + mTotalBytesReceivedAtReboot;

    }

    public long getTotalBytesSent(EStatsSince since)
    {
        mTotalBytesSentCurrent = IS_PLUGGED_IN ? mTotalBytesSentCurrent : TrafficStats.getTotalTxBytes();
        long currTime = IS_PLUGGED_IN ? mTotalBytesSentAtPlug : mTotalBytesSentCurrent;
        return (since == EStatsSince.UNPLUGGED) ? (currTime - mTotalBytesSentAtUnplug) : currTime - (mTotalBytesSentAtReboot > 0 ? 0 : mTotalBytesSentAtFullCharge) - mTotalBytesSentDuringPlug + mTotalBytesSentAtReboot;
    }

    /**
     * Starts the matching timer. Only PHONE and SCREEN receive the battery level. The others start
     * at level 0, which makes their stop skip drain accounting, since that needs both levels above
     * 0. UNKNOWN matches no case and does nothing.
     */
    public void noteTimerOn(EStatTimerType timerType, int batteryLevel)
    {
        switch (timerType)
        {
            case PHONE:
                mPhoneTimer.startTime(batteryLevel);
                break;
            case PHONE_RADIO:
                mPhoneRadioTimer.startTime();
                break;
            case PHONE_RADIO_DATA:
                mPhoneRadioDataTimer.startTime();
                break;
            case SCREEN:
                mScreenTimer.startTime(batteryLevel);
                break;
            case WIFI:
                mWifiTimer.startTime();
                break;
            case WIFI_CONNECTED:
                mWifiConnectedTimer.startTime();
                break;
            case BLUETOOTH:
                mBluetoothTimer.startTime();
                break;
            case BLUETOOTH_CONNECTED:
                mBluetoothConnectedTimer.startTime();
                break;
            case GPS:
                mGPSTimer.startTime();
                break;
            case DEVICE_IDLE:
                mDeviceIdleTimer.startTime();
                break;
            case DEVICE_IDLE_LIGHT:
                mDeviceIdleLightTimer.startTime();
                break;

        }
    }

    /**
     * Timers are told first so they can close their unplugged intervals. Then the snapshots are
     * taken and the shared flag is set, which freezes every getter at these snapshot values until
     * the next unplug.
     */
    public void notePlugIn(int batteryLevel)
    {
        mPhoneTimer.notePlugIn(batteryLevel);
        mPhoneRadioTimer.notePlugIn(batteryLevel);
        mPhoneRadioDataTimer.notePlugIn(batteryLevel);
        mScreenTimer.notePlugIn(batteryLevel);
        mWifiTimer.notePlugIn(batteryLevel);
        mWifiConnectedTimer.notePlugIn(batteryLevel);
        mBluetoothTimer.notePlugIn(batteryLevel);
        mBluetoothConnectedTimer.notePlugIn(batteryLevel);
        mGPSTimer.notePlugIn(batteryLevel);
        mDeviceIdleTimer.notePlugIn(batteryLevel);
        mDeviceIdleLightTimer.notePlugIn(batteryLevel);

        // Adds the drop over the stretch just ended. A level higher than at unplug adds nothing.
        if (batteryLevel < mBattLevelAtUnplug)
        {
            mBattLevelBaseSinceCharge += (mBattLevelAtUnplug - batteryLevel);
        }
        mBattLevelAtPlug = batteryLevel;
        mBattLevelCurrent = batteryLevel;
        mRealtimeAtPlug = SystemClock.elapsedRealtime();
        mUptimeAtPlug = SystemClock.uptimeMillis();

        mMobileBytesReceivedAtPlug = TrafficStats.getMobileRxBytes();
        mTotalBytesReceivedAtPlug = TrafficStats.getTotalRxBytes();
        mMobileBytesSentAtPlug = TrafficStats.getMobileTxBytes();
        mTotalBytesSentAtPlug = TrafficStats.getTotalTxBytes();
        // Set before the per-app loop, whose trackers copy their Current values. The refresh
        // methods stop updating those values while the flag is true.
        IS_PLUGGED_IN = true;

        for (AppStatTracker tracker : mAppUsage.values())
        {
            tracker.notePlugIn(batteryLevel);
        }
    }

    /**
     * Ends a charging stretch. Timers roll their totals and snapshots are taken. Then the level
     * decides between a full-charge reset above 90 percent and adding the stretch to the
     * DuringPlug sums. Finally CPU and network data are refreshed, and each app tracker takes its
     * unplug snapshot from those fresh readings.
     */
    public void noteUnPlug(int batteryLevel)
    {
        mPhoneTimer.noteUnPlug(batteryLevel);
        mPhoneRadioTimer.noteUnPlug(batteryLevel);
        mPhoneRadioDataTimer.noteUnPlug(batteryLevel);
        mScreenTimer.noteUnPlug(batteryLevel);
        mWifiTimer.noteUnPlug(batteryLevel);
        mWifiConnectedTimer.noteUnPlug(batteryLevel);
        mBluetoothTimer.noteUnPlug(batteryLevel);
        mBluetoothConnectedTimer.noteUnPlug(batteryLevel);
        mGPSTimer.noteUnPlug(batteryLevel);
        mDeviceIdleTimer.noteUnPlug(batteryLevel);
        mDeviceIdleLightTimer.noteUnPlug(batteryLevel);

        mBattLevelAtUnplug = batteryLevel;
        mBattLevelCurrent = batteryLevel;
        mRealtimeAtUnplug = SystemClock.elapsedRealtime();
        mUptimeAtUnplug = SystemClock.uptimeMillis();

        mMobileBytesReceivedAtUnplug = TrafficStats.getMobileRxBytes();
        mTotalBytesReceivedAtUnplug = TrafficStats.getTotalRxBytes();
        mMobileBytesSentAtUnplug = TrafficStats.getMobileTxBytes();
        mTotalBytesSentAtUnplug = TrafficStats.getTotalTxBytes();
        // Cleared before refreshCpuStats and refreshNetworkStats run, because both return
        // immediately while the flag is true.
        IS_PLUGGED_IN = false;

        // Above 90 percent counts as a full charge. History is trimmed, the baselines move to now,
        // and all plugged and reboot carry-overs are dropped, so since-full-charge values restart
        // at 0.
        if (batteryLevel > 90)
        {
            synchronized (this)
            {
                // Trims history to about 750 recent records, plus everything the purge keeps since
                // the last full-charge unplug.
                purgeOldHistoryRecords(750);
            }

            /**
             * Likely a full charge.  We will reset our base info.
             */
            mRealtimeAtFullCharge = SystemClock.elapsedRealtime();
            mRealtimeDuringPlug = 0;
            mRealtimeAtReboot = 0;
            mUptimeAtFullCharge = SystemClock.uptimeMillis();
            mUptimeDuringPlug = 0;
            mUptimeAtReboot = 0;
            mBattLevelBaseSinceCharge = 0;
            mMobileBytesReceivedDuringPlug = 0;
            mMobileBytesSentDuringPlug = 0;
            mTotalBytesReceivedDuringPlug = 0;
            mTotalBytesSentDuringPlug = 0;
            mMobileBytesReceivedAtFullCharge = TrafficStats.getMobileRxBytes();
            mMobileBytesSentAtFullCharge = TrafficStats.getMobileTxBytes();
            mTotalBytesReceivedAtFullCharge = TrafficStats.getTotalRxBytes();
            mTotalBytesSentAtFullCharge = TrafficStats.getTotalTxBytes();
            mMobileBytesReceivedAtReboot = 0;
            mMobileBytesSentAtReboot = 0;
            mTotalBytesReceivedAtReboot = 0;
            mTotalBytesSentAtReboot = 0;
        }
        else
        {
            // Adds the stretch just ended: plugged at 50,000 ms and unplugged at 80,000 ms adds
            // 30,000 to the plugged realtime. The byte counters accumulate the same way.
            mRealtimeDuringPlug += (mRealtimeAtUnplug - mRealtimeAtPlug);
            mUptimeDuringPlug += (mUptimeAtUnplug - mUptimeAtPlug);
            mMobileBytesReceivedDuringPlug += (mMobileBytesReceivedAtUnplug - mMobileBytesReceivedAtPlug);
            mMobileBytesSentDuringPlug += (mMobileBytesSentAtUnplug - mMobileBytesSentAtPlug);
            mTotalBytesReceivedDuringPlug += (mTotalBytesReceivedAtUnplug - mTotalBytesReceivedAtPlug);
            mTotalBytesSentDuringPlug += (mTotalBytesSentAtUnplug - mTotalBytesSentAtPlug);

        }

        // Must follow the flag change above, since both refreshes do nothing while plugged. The
        // per-app loop below then snapshots the values they just read.
        refreshCpuStats();

        refreshNetworkStats();

        // Each app tracker repeats the same full-charge or plugged-time bookkeeping on its own
        // counters.
        for (AppStatTracker tracker : mAppUsage.values())
        {
            tracker.noteUnplug(batteryLevel);
        }

    }

    /**
     * @param timerType    -Type of timer to be turned off
     * @param batteryLevel -Level of the battery as read from the system
     * @return The amount of elapsed time between the start call for this timer and the stop for this timer (approximately)
     */
    public long noteTimerOff(EStatTimerType timerType, int batteryLevel)
    {
        return noteTimerOff(timerType, batteryLevel, 0);
    }

    /**
     * @param timerType    -Type of timer to be turned off
     * @param batteryLevel -Level of the battery as read from the system
     * @param realtime     -OPTIONAL - realtime to use as the stop time (0 or less means now)
     * @return The amount of elapsed time between the start call for this timer and the stop for this timer (approximately)
     */
    public long noteTimerOff(EStatTimerType timerType, int batteryLevel, long realtime)
    {
        // Only PHONE and SCREEN pass the battery level. The other timers stop with level 0 and so
        // never record drain. UNKNOWN returns 0.
        long amountOfElapsedTime = 0;
        switch (timerType)
        {
            case PHONE:
                amountOfElapsedTime = mPhoneTimer.stopTime(batteryLevel, realtime);
                break;
            case PHONE_RADIO:
                amountOfElapsedTime = mPhoneRadioTimer.stopTime(0, realtime);
                break;
            case PHONE_RADIO_DATA:
                amountOfElapsedTime = mPhoneRadioDataTimer.stopTime(0, realtime);
                break;
            case SCREEN:
                amountOfElapsedTime = mScreenTimer.stopTime(batteryLevel, realtime);
                break;
            case WIFI:
                amountOfElapsedTime = mWifiTimer.stopTime(0, realtime);
                break;
            case WIFI_CONNECTED:
                amountOfElapsedTime = mWifiConnectedTimer.stopTime(0, realtime);
                break;
            case BLUETOOTH:
                amountOfElapsedTime = mBluetoothTimer.stopTime(0, realtime);
                break;
            case BLUETOOTH_CONNECTED:
                amountOfElapsedTime = mBluetoothConnectedTimer.stopTime(0, realtime);
                break;
            case GPS:
                amountOfElapsedTime = mGPSTimer.stopTime(0, realtime);
                break;
            case DEVICE_IDLE:
                amountOfElapsedTime = mDeviceIdleTimer.stopTime(0, realtime);
                break;
            case DEVICE_IDLE_LIGHT:
                amountOfElapsedTime = mDeviceIdleLightTimer.stopTime(0, realtime);
                break;
        }

        return amountOfElapsedTime;
    }


    /**
     * Maps a type to its timer. UNKNOWN returns null, so callers passing it must handle null.
     */
    public Timer getTimer(EStatTimerType type)
    {
        Timer theTimer = null;
        switch (type)
        {
            case PHONE:
                theTimer = mPhoneTimer;
                break;
            case PHONE_RADIO:
                theTimer = mPhoneRadioTimer;
                break;
            case PHONE_RADIO_DATA:
                theTimer = mPhoneRadioDataTimer;
                break;
            case SCREEN:
                theTimer = mScreenTimer;
                break;
            case WIFI:
                theTimer = mWifiTimer;
                break;
            case WIFI_CONNECTED:
                theTimer = mWifiConnectedTimer;
                break;
            case BLUETOOTH:
                theTimer = mBluetoothTimer;
                break;
            case BLUETOOTH_CONNECTED:
                theTimer = mBluetoothConnectedTimer;
                break;
            case GPS:
                theTimer = mGPSTimer;
                break;
            case DEVICE_IDLE:
                theTimer = mDeviceIdleTimer;
                break;
            case DEVICE_IDLE_LIGHT:
                theTimer = mDeviceIdleLightTimer;
                break;
        }

        return theTimer;
    }


    /**
     * Keeps only the latest value; the next history record reads it.
     */
    protected void noteSignalStrength(SignalStrength ss)
    {
        mCurrSignalStrength = ss;
    }

    /**
     * Synchronized on the bean, like the other history mutators, so appends and purges do not
     * interleave.
     */
    protected synchronized HistoryItem addHistoryRecord(int batteryLevel, int batteryTemp)
    {
        return addHistoryRecord(batteryLevel, batteryTemp, false);
    }

    /**
     * Builds a record stamped with wall-clock time and drops any existing records newer than that
     * time. Unless the caller flags the readings as likely bogus, it fills in battery and resource
     * states. It then attaches CPU data and appends the record.
     */
    protected synchronized HistoryItem addHistoryRecord(int batteryLevel, int batteryTemp, boolean likelyBogusResults)
    {
        HistoryItem item = new HistoryItem(false);
        item.time = System.currentTimeMillis();

        HistoryItem lastItem = null;
        if (mHistItems.size() > 0)
        {
            lastItem = mHistItems.get(mHistItems.size() - 1);
        }

        // Wall-clock time went backwards. Records are kept in time order, so everything from the
        // first record newer than the new time is removed. With times 100, 200, 300 and a new time
        // of 250, the cut starts at index 2, and the list becomes 100, 200, then 250.
        if ((lastItem != null) && (item.time < lastItem.time))
        {
            //We enter this block if the system time argument in this call is earlier than the last added item in the history records...

            //Generally, this is caused by the system clock being changed forwards and then backwards.

            long timeLastItemLastEntryWasRecorded = item.time;
            /**
             * Find the items after this entry so we can remove them.
             */
            int listRemoveIndex = 0;
            for (int i = 0; i < mHistItems.size(); i++)
            {
                HistoryItem itemLoop = mHistItems.get(i);
                if ((itemLoop != null) && (timeLastItemLastEntryWasRecorded < itemLoop.time))
                {
                    listRemoveIndex = i;
                    break;
                }
            }

            // The loop finds an index here because the last record is newer than the new time. The
            // default of 0 would clear the whole list.
            mHistItems.subList(listRemoveIndex, mHistItems.size()).clear();
        }

        item.batteryLevel = (byte) batteryLevel;
        item.batteryTemperature = (short) batteryTemp;

        // Likely bogus readings still get level, temperature and CPU data, but no state bits or
        // signal level.
        if (!likelyBogusResults)
        {
            item.batteryPlugType = (byte) (mBluetoothTimer.isPluggedIn ? BatteryManager.BATTERY_PLUGGED_AC : 0);
            // On Android M and later the in-call bit goes into states2; on earlier versions it
            // goes into states.
            if (Utilities.isAndroidMorLater())
            {
                item.states2 |= (mPhoneTimer.isActive() ? HistoryItem.STATE2_PHONE_IN_CALL_FLAG : 0);
            }
            else
            {
                item.states |= (mPhoneTimer.isActive() ? HistoryItem.STATE_PHONE_IN_CALL_FLAG : 0);
            }
            item.states |= (mScreenTimer.isActive() ? HistoryItem.STATE_SCREEN_ON_FLAG : 0);
            item.states2 |= (mWifiTimer.isActive() ? HistoryItem.STATE2_WIFI_ON_FLAG : 0);
            // Wi-Fi connected is encoded as the associated supplicant value shifted into its
            // field, not as a single flag.
            item.states2 |= (mWifiConnectedTimer.isActive() ? (NotifyingService.BatteryStatsConstants.WIFI_SUPPL_STATE_ASSOCIATED << HistoryItem.STATE2_WIFI_SUPPL_STATE_SHIFT) : 0);

            item.states |= (mGPSTimer.isActive() ? HistoryItem.STATE_GPS_ON_FLAG : 0);
            item.states2 |= (mDeviceIdleTimer.isActive() ? HistoryItem.STATE2_DEVICE_IDLE_FLAG : 0);
            item.states2 |= (mDeviceIdleLightTimer.isActive() ? (1 << HistoryItem.STATE2_DEVICE_IDLE_SHIFT) : 0);

            item.states |= HistoryItem.STATE_UNUSED_FLAG; //DEBUG STUFF

            // The reflective lookup happens once and is cached. If it fails the field stays null,
            // so the invoke below throws, the exception is caught, and the signal level stays 0.
            if(GET_SIGNAL_LEVEL_METHOD == null)
            {
                try
                {
                    GET_SIGNAL_LEVEL_METHOD = SignalStrength.class.getMethod("getLevel");
                } catch (NoSuchMethodException e)
                {
                    Log.e(TAG, "Can't obtain signal level method - yikes!!!", e);
                }
            }
            int signalStrength = 0;
            if (mCurrSignalStrength != null)
            {

                try
                {
                    // Invoked by reflection on the stored SignalStrength. Any failure is logged
                    // and leaves the level at 0.
                    signalStrength = (Integer) GET_SIGNAL_LEVEL_METHOD.invoke(mCurrSignalStrength);
                } catch (Exception e)
                {
                    Log.e(TAG, "Can't obtain signal level - yikes!!!", e);
                }
            }
            // Clears the signal bits, then places the level at the signal shift.
            item.states &= ~HistoryItem.STATE_SIGNAL_STRENGTH_MASK;
            item.states |= signalStrength << HistoryItem.STATE_SIGNAL_STRENGTH_SHIFT;

        }
        // CPU data is attached to every record, whether or not the readings were flagged as bogus.
        addCpuInfoForHistoryItem(item);
        mHistItems.add(item);
        return item;
    }

    /**
     * Copies the current per-speed CPU times and the system running and idle times into the
     * record, narrowing each to int. A null record returns right away.
     */
    protected static void addCpuInfoForHistoryItem(HistoryItem item)
    {
        long startTime = System.currentTimeMillis();
        if (item == null)
        {
            return;
        }

        ProcessCpuTracker.CpuSpeedTime[] times = ProcessCpuTracker.getCpuSpeedTimesCurrent();
        item.cpuSpeedTimesCs = new int[times.length];
        for (int i = 0; i < times.length; i++)
        {
            item.cpuSpeedTimesCs[i] = (int) times[i].getTime();
        }
        ProcessCpuTracker.Stat stat = ProcessCpuTracker.getSystemCpuTimeCurrent();

        item.cpuTimeRunningCs = (int) stat.cpuTime;
        item.cpuTimeIdleCs = (int) stat.idleTime;

        if (NotifyingService.DEBUG_PERF)
        {
            Log.d(TAG, "Get latest CPU stats took: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Appends a prebuilt record with the same rollback trim as the other overload. Here the trim
     * compares against the current wall-clock time, not against the record's own time.
     */
    protected synchronized void addHistoryRecord(HistoryItem newHistoryRecord)
    {
        long time = System.currentTimeMillis();

        HistoryItem lastItem = null;
        if (mHistItems.size() > 0)
        {
            lastItem = mHistItems.get(mHistItems.size() - 1);
        }

        if ((lastItem != null) && (time < lastItem.time))
        {
            //We enter this block if the system time argument in this call is earlier than the last added item in the history records...

            //Generally, this is caused by the system clock being changed forwards and then backwards.

            long timeLastItemLastEntryWasRecorded = time;
            /**
             * Find the items after this entry so we can remove them.
             */
            int listRemoveIndex = 0;
            for (int i = 0; i < mHistItems.size(); i++)
            {
                HistoryItem itemLoop = mHistItems.get(i);
                if ((itemLoop != null) && (timeLastItemLastEntryWasRecorded < itemLoop.time))
                {
                    listRemoveIndex = i;
                    break;
                }
            }

            mHistItems.subList(listRemoveIndex, mHistItems.size()).clear();
        }

        // The record is appended even if its own time is earlier than the last record left in the
        // list.
        mHistItems.add(newHistoryRecord);
    }


    /**
     * Returns null when the UID has no tracker yet. Callers create and put one themselves.
     */
    public AppStatTracker getAppStatTracker(int uid)
    {
        return mAppUsage.get(new Integer(uid));
    }

    /**
     * Live view of the concurrent map's values. It reflects later additions and can be iterated
     * while trackers are being added.
     */
    public Collection<AppStatTracker> getAppStatTrackers()
    {
        return mAppUsage.values();
    }

    /**
     * Returns a copy of the list, so callers can iterate while records are added. The items
     * themselves are shared, and a later purge may strip their state fields.
     */
    public ArrayList<HistoryItem> getHistoryItems()
    {
        return new ArrayList<>(mHistItems);
    }

    /**
     * While unplugged, reads the CPU time of every running PID and stores it per UID, keyed by
     * PID, so the per-app snapshots can later be subtracted. While plugged it returns at once, and
     * the Current values stay frozen.
     */
    public synchronized void refreshCpuStats()
    {
        if (!StatTrackerBean.IS_PLUGGED_IN)
        {
            long startTimeMili = System.currentTimeMillis();
            int[] allPids = ProcessCpuTracker.getPids();


            // Lists of three or fewer entries go to the fallback branch. The threshold counts
            // every entry, negative ones included.
            if(allPids.length > 3) //If the count is 3 or less we assume the process list is bogus data
            {
                for (int pid : allPids)
                {
                    if (pid < 0)
                    {
                        continue;
                    }

                    // Checks the cached UID first. A failed lookup gives a negative UID, which is
                    // not cached, so that PID is looked up again on the next refresh.
                    Integer uid = mPidToUidMap.get(pid);

                    if (uid == null)
                    {
                        uid = ProcessCpuTracker.getUidForPid(pid);
                        if (uid >= 0)
                        {
                            mPidToUidMap.put(pid, uid);
                        }
                    }

                    if (uid >= 0)
                    {
                        ProcessCpuTracker.Stat stat = ProcessCpuTracker.getCpuTimeForPid(pid);
                        // Scaled by 10, the same factor the fallback branch uses to turn
                        // hundredths of a second into milliseconds. PIDs with no CPU time are
                        // skipped and get no tracker.
                        long cpuTime = stat.cpuTime * 10;
                        if (cpuTime < 1)
                        {
                            continue;
                        }
                        AppStatTracker appStat = getAppStatTracker(uid);
                        if (appStat == null)
                        {
                            appStat = new AppStatTracker(uid);
                            mAppUsage.put(uid, appStat);
                        }

                        // Each process name is listed once. The list is not written to the parcel,
                        // so it starts empty after a reload.
                        if (appStat.mProcessNames.contains(stat.procName) == false)
                        {
                            appStat.mProcessNames.add(stat.procName);
                        }
                        // Overwrites the PID's cumulative reading. Per-app totals come from
                        // summing these values across PIDs.
                        appStat.setCpuTimeCurrent(pid, cpuTime);
                    }
                }

            }
            else
            {
                //No usable per-process data - on Android N or later record the aggregated system CPU time under UID -2
                if(Utilities.isAndroidNorLater())
                {
                    long miliseconds = ProcessCpuTracker.getSystemCpuTimeCurrent().cpuTime * 10; //jiffies are 1/100ths of seconds;
                    if (miliseconds > 0) //protection against empty data
                    {
                        // UID -2 is a reserved tracker, also keyed by PID -2. The PID cleanup
                        // skips it because its UID is negative.
                        AppStatTracker appStat = getAppStatTracker(-2);
                        if (appStat == null)
                        {
                            appStat = new AppStatTracker(-2);
                            mAppUsage.put(-2, appStat);
                        }
                        appStat.setCpuTimeCurrent(-2, miliseconds);
                    }
                }
            }
            if (NotifyingService.DEBUG_PERF)
            {
                Log.d(TAG, "Obtained CPU stats in: " + (System.currentTimeMillis() - startTimeMili) + " And there were X processes: " + allPids.length);
            }

            // Called on every refresh, but does work at most once every thirty minutes.
            cleanUpDefunctPidEntries(allPids);

        }
    }

    /**
     * While unplugged, copies each UID's foreground and background byte counters into its
     * tracker's Current fields, creating trackers for new UIDs. Negative UIDs are skipped.
     */
    public synchronized void refreshNetworkStats()
    {
        if (!StatTrackerBean.IS_PLUGGED_IN)
        {
            long startTimeMili = System.currentTimeMillis();
            HashMap<Integer, TrafficStatUtilities.TrafficStats> stats = TrafficStatUtilities.getTrafficStatsForAllUids();
            int uid;
            for (Integer i : stats.keySet())
            {
                uid = i;
                if (uid < 0)
                {
                    continue;
                }
                TrafficStatUtilities.TrafficStats appStats;
                AppStatTracker appStat = getAppStatTracker(uid);
                if (appStat == null)
                {
                    appStat = new AppStatTracker(uid);
                    mAppUsage.put(uid, appStat);
                }
                appStats = stats.get(uid);
                if (appStats != null)
                {
                    appStat.mReceivedBytesBackgroundCurrent = appStats.rxBytesBackground;
                    appStat.mReceivedBytesForegroundCurrent = appStats.rxBytesForeground;
                    appStat.mSentBytesBackgroundCurrent = appStats.txBytesBackground;
                    appStat.mSentBytesForegroundCurrent = appStats.txBytesForeground;
                }

            }

            if (NotifyingService.DEBUG_PERF)
            {
                Log.d(TAG, "Obtained Network stats in: " + (System.currentTimeMillis() - startTimeMili) + " And there were X processes: " + stats.size());
            }
        }
    }

    /**
     * At most once every thirty minutes, removes PIDs that are no longer running from each
     * tracker's five CPU maps and from the PID cache. The PID array is sorted in place first,
     * because Arrays.binarySearch needs sorted input.
     */
    private void cleanUpDefunctPidEntries(int[] allPids)
    {
        long currentTime = SystemClock.elapsedRealtime();
        if ((currentTime - mLastPIDCleanedTime) > 1000 * 60 * 30) //Once every thirty minutes or so we clean this up
        {

            /**
             * Clean out PIDs from the trackers' hashmaps that are not running now.
             */
            Arrays.sort(allPids);
            for (AppStatTracker tracker : getAppStatTrackers())
            {
                // Trackers with a negative UID, such as the -2 system entry, keep their PID keys.
                if (tracker.getUid() >= 0) // Don't clean up if this is a special tracker entry
                {
                    cleanUpDefunctPidEntries(tracker.mCpuTimeCurrent, allPids);
                    cleanUpDefunctPidEntries(tracker.mCpuTimeDuringPlug, allPids);
                    cleanUpDefunctPidEntries(tracker.mCpuTimeAtFullCharge, allPids);
                    cleanUpDefunctPidEntries(tracker.mCpuTimeAtPlug, allPids);
                    cleanUpDefunctPidEntries(tracker.mCpuTimeAtUnplug, allPids);
                }
            }
            mLastPIDCleanedTime = SystemClock.elapsedRealtime();

            // The PID cache is rebuilt into a new map rather than edited while it is being
            // iterated.
            HashMap<Integer, Integer> newMap = new HashMap<>(mPidToUidMap.size());
            for (Map.Entry<Integer, Integer> entry : mPidToUidMap.entrySet())
            {
                if (Arrays.binarySearch(allPids, entry.getKey()) >= 0) //If >= 0, we found the pid as a currently running process.
                {
                    newMap.put(entry.getKey(), entry.getValue());
                }
            }
            mPidToUidMap = newMap;
            if (NotifyingService.DEBUG_PERF)
            {
                Log.d(TAG, "Cleaning stat tracker bean of defunct PIDs took: " + (SystemClock.elapsedRealtime() - currentTime));
            }
        }
    }

    /**
     * Removes keys that are negative or no longer running and folds their total into key -1. The
     * existing -1 entry is negative too, so it is removed and re-added with the new sum. With only
     * PID 200 running, {-1: 500, 100: 300, 200: 700} becomes {200: 700, -1: 800}, and the map
     * total is unchanged. A removed total of 0 leaves no -1 key.
     */
    private void cleanUpDefunctPidEntries(HashMap<Integer, Long> theHashMap, int[] allPids)
    {

        ArrayList<Integer> pidsToRemove = new ArrayList<>();//PIDs in this hashmap that are not running now.

        for (Map.Entry<Integer, Long> entry : theHashMap.entrySet())
        {
            if ((entry.getKey() < 0) || (Arrays.binarySearch(allPids, entry.getKey()) < 0))
            {
                pidsToRemove.add(entry.getKey());
            }
        }

        long aggregateCpuTime = 0;
        for (Integer key : pidsToRemove)
        {
            aggregateCpuTime += theHashMap.remove(key);
        }
        if (aggregateCpuTime > 0) // Defunct PIDs are aggregated under key -1
        {
            theHashMap.put(-1, aggregateCpuTime);
        }
    }


    /**
     * Writes to the default stats file.
     */
    public void writeToDisk(Context appContext, int batteryLevel)
    {
        writeToDisk(appContext, batteryLevel, "latest_stats");
    }

    /**
     * @param filename - need not be unique - will overwrite anything if it exists
     */
    public void writeToDisk(final Context appContext, int batteryLevel, String filename)
    {
        // Records the level first, so the written file holds it even when the write is delayed.
        mBattLevelCurrent = batteryLevel;
        final String finalFileName = filename;
        // On a thread with a Looper, writes are coalesced. The first call schedules one write five
        // seconds later, and later calls do nothing until it runs. The pending write serializes
        // the bean as it is then, including their changes. Without a Looper, the write happens at
        // once on the calling thread.
        if (Looper.myLooper() != null)
        {
            // The Handler binds to the calling thread's Looper, so the delayed write runs on this
            // thread.
            Handler myHandler = new Handler()
            {
                public void handleMessage (Message msg)
                {
                    writeToDisk(appContext, finalFileName, "history_stats");
                }
            };

            long minumumElapsedTimeBetweenWritingFiles = 5000;
            long delayCurrentMinusLast = SystemClock.uptimeMillis() - lastWriteToDiskTimeInternal;
            // With no write pending the field is 0, so the difference is the whole uptime. The
            // delay goes negative and is replaced by 5,000, which schedules a write. A call 2,000
            // ms later gives 3,000, which is not 5,000, so nothing new is scheduled.
            long delayUntilWrite = minumumElapsedTimeBetweenWritingFiles - delayCurrentMinusLast;
            delayUntilWrite = delayUntilWrite >= 0 ? Math.min(delayUntilWrite, minumumElapsedTimeBetweenWritingFiles) : minumumElapsedTimeBetweenWritingFiles; //To protect against a crazy system change
            if(delayUntilWrite == minumumElapsedTimeBetweenWritingFiles) // We're outside the X seconds between write files, just record current time now so we don't write another time for another five seconds
            {
                lastWriteToDiskTimeInternal = SystemClock.uptimeMillis();
                // Stamped before scheduling, so calls during the next five seconds see that a
                // write is pending.
                myHandler.sendEmptyMessageDelayed(0, minumumElapsedTimeBetweenWritingFiles);
            }
        }
        else
        {
            writeToDisk(appContext, finalFileName, "history_stats");
        }
    }

    /**
     * Serializes the bean into a Parcel, marshals it to bytes and replaces the named private file.
     * Any exception or error deletes the file so a half-written one is not read back.
     */
    private void writeToDisk(Context appContext, String filename, String historyFileName)
    {
        synchronized (this)
        {
            synchronized (this) // This may be too heavy handed...this is a performance concern
            {
                // Clearing the pending marker lets the next public writeToDisk call schedule a new
                // write. readFromDisk later compares the realtime stamp with the clock to detect a
                // reboot.
                lastWriteToDiskTimeInternal = 0;
                mLastWriteTimeRealtime = SystemClock.elapsedRealtime();
            }
            long startTime = System.currentTimeMillis();

            Parcel p = null;
            byte[] bytes;

            FileOutputStream fos = null;
            try
            {
                /**
                 * Step 1 - Write ourselves into a parcel
                 */
                p = Parcel.obtain();
                // writeToParcel also sets the static HistoryItem layout flags to the newest
                // format.
                writeToParcel(p, 0);

                /**
                 * Step 2 - Get our raw bytes
                 */

                bytes = p.marshall();
                p.recycle();

                /**
                 * Step 3 - Write out our raw bytes to a file.
                 */
                fos = appContext.openFileOutput(filename, Context.MODE_PRIVATE);
                // MODE_PRIVATE truncates an existing file, so this replaces the previous stats.
                fos.write(bytes);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception writing StatTracker to a file...", e);
                // Removes the possibly partial file, so the next read finds none and starts a
                // fresh bean.
                appContext.deleteFile(filename);
            }
            catch (Error e)
            {
                Log.e(TAG, "Error writing StatTracker to a file...", e);
                appContext.deleteFile(filename);
            }
            finally
            {
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    { //Ho-hum
                    }
                }
            }

            if (NotifyingService.DEBUG_PERF)
            {
                Log.d(TAG, "writeToDisk <- Took (ms):" + (System.currentTimeMillis() - startTime));
            }
        }
    }

    /**
     * Static synchronized, so two loads cannot run at once. Instance methods lock the bean, not
     * the class.
     */
    public synchronized static StatTrackerBean readFromDisk(Context appContext, int batteryLevel, boolean plugged)
    {
        return readFromDisk(appContext, batteryLevel, plugged, "latest_stats", false);
    }

    /**
     * Loads the bean and repairs it after a reboot or for a missing file. It then replays the plug
     * state, syncs timers with the live screen, Bluetooth and Wi-Fi state, and writes the bean
     * back when anything changed. With readOnly set, the replay and syncing are skipped and more
     * history is kept.
     */
    @SuppressLint("NewApi")
    /**
     * @param filename - the filename of the file to be read from (not the directory where it is stored)
     * @return the bean read from disk, or a freshly created one if the file was missing or unusable
     */
    synchronized static StatTrackerBean readFromDisk(Context appContext, int battLevelCurrent, final boolean plugged, final String filename, final boolean readOnly)
    {
        // Starts at 32 KB and doubles as needed. A 40,000-byte file fills the first 32,768 bytes,
        // the buffer grows to 65,536, and the remaining 7,232 bytes follow before read returns -1.
        byte[] buffer = new byte[32768];
        StatTrackerBean theBean = null;

        FileInputStream fis = null;
        Parcel parcel = Parcel.obtain();

        long startTime = System.currentTimeMillis();

        File f = new File(appContext.getFilesDir(), filename);
        boolean needToMassageData = false;
        // A missing or unreadable file skips straight to building a fresh bean.
        if (f.canRead())
        {
            /**
             * Step 1 - Always try to read from the file - since it HAS to exist for anything to work smoothly this "shortcut" is OK.
             */
            try
            {
                fis = new FileInputStream(f);
                long pos = 0;
                int numRead = 0;
                // pos never exceeds the buffer length, because the buffer is doubled as soon as it
                // fills.
                while ((numRead = fis.read(buffer, (int) pos, buffer.length - (int) pos)) != -1)
                {
                    pos += numRead;
                    if (pos >= buffer.length)
                    {
                        byte[] old = buffer;
                        buffer = Arrays.copyOf(old, buffer.length * 2);
                    }
                }

                /**
                 * Step 2 - Build the bean from the parcel
                 */
                parcel.unmarshall(buffer, 0, (int) pos);
                // Rewinds before reading, because unmarshall leaves the position at the end of the
                // data.
                parcel.setDataPosition(0);
                // Any exception while reading, including a version mismatch from the constructor,
                // leaves the bean null and leads to a fresh one below.
                theBean = new StatTrackerBean(parcel);
            }
            catch (FileNotFoundException fnf)
            {
                Log.d(TAG, "Stat File not found - normal on initial startup...");
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exception reading StatTracker from a file...", e);
            }
            catch (Error e)
            {
                Log.e(TAG, "Error reading StatTracker from a file - recreating...", e);
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    { //ho-hum
                    }
                }

            }
        }
        // Recycled on every path; the reading constructor has already copied what it needs.
        parcel.recycle();

        if (theBean != null)
        {

            // Sorting and dropping records older than thirty days happen on every load, not only
            // after a reboot.
            theBean.sortHistoryRecords();
            /**
             * TRUE when we are loading an old file - from a previous boot.
             */

            if (theBean.mLastWriteTimeRealtime > SystemClock.elapsedRealtime())
            {
                Log.d(TAG, "StatTracker is reading an old file - one before the current reboot.  We're cleaning up history...");
                // Read-only callers keep up to 4,000 records and other callers 750 before the
                // reboot bookkeeping below.
                int purgeCount = 750;
                if (readOnly)
                {
                    purgeCount = 4000;
                }
                try
                {
                    theBean.purgeOldHistoryRecords(purgeCount); //keep more entries when only reading old stat files

                    /**
                     * Will clear out our current times while keeping track of current values.
                     */

                    if (!readOnly) //add a "build a new history item + 1 ms from last history item"
                    {
                        // Adds a level-0 marker just after the last record so the boot gap shows
                        // in the history. An empty list makes get throw, and the catch below then
                        // starts a fresh bean.
                        HistoryItem lastItem = theBean.mHistItems.get(theBean.mHistItems.size() - 1);
                        HistoryItem lessOneMSItem = new HistoryItem(lastItem.mIsBuiltInHistoryItem);
                        lessOneMSItem.time = lastItem.time + 1;
                        lessOneMSItem.batteryLevel = 0;
                        theBean.addHistoryRecord(lessOneMSItem);
                    }


                    /**
                     * Step 1: lop off all the "since unplugged" stuff.  This includes timers, byte counts, app timers, etc.
                     */
                    theBean.noteTimerOff(EStatTimerType.BLUETOOTH, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.BLUETOOTH_CONNECTED, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.GPS, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.PHONE, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.PHONE_RADIO, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.PHONE_RADIO_DATA, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.SCREEN, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.WIFI, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.WIFI_CONNECTED, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.DEVICE_IDLE, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);
                    theBean.noteTimerOff(EStatTimerType.DEVICE_IDLE_LIGHT, theBean.mBattLevelCurrent, theBean.mRealtimeCurrent);


                    // Folds the old boot's since-full-charge total into AtReboot and zeroes every
                    // snapshot. IS_PLUGGED_IN here is the state restored from the file. Example:
                    // Current 10,000, full charge 1,000, plugged 2,000 and AtReboot 0 give 7,000,
                    // which the getters add to the new boot's values.
                    long realtimeAtReboot = IS_PLUGGED_IN ? theBean.mRealtimeAtPlug : theBean.mRealtimeCurrent;
                    realtimeAtReboot = realtimeAtReboot - theBean.mRealtimeAtFullCharge - theBean.mRealtimeDuringPlug + theBean.mRealtimeAtReboot;
                    theBean.mRealtimeAtReboot = realtimeAtReboot;
                    theBean.mRealtimeAtUnplug = 0;
                    theBean.mRealtimeAtPlug = 0;
                    theBean.mRealtimeAtFullCharge = 0;
                    theBean.mRealtimeDuringPlug = 0;
                    theBean.mRealtimeCurrent = 0;


                    // Uptime and the four byte counters follow the same fold-and-zero pattern.
                    long uptime = IS_PLUGGED_IN ? theBean.mUptimeAtPlug : theBean.mUptimeCurrent;
                    uptime = uptime - theBean.mUptimeAtFullCharge - theBean.mUptimeDuringPlug + theBean.mUptimeAtReboot;
                    theBean.mUptimeAtReboot = uptime;
                    theBean.mUptimeAtUnplug = 0;
                    theBean.mUptimeAtPlug = 0;
                    theBean.mUptimeAtFullCharge = 0;
                    theBean.mUptimeDuringPlug = 0;
                    theBean.mUptimeCurrent = 0;


                    long mobileBytesReceived = IS_PLUGGED_IN ? theBean.mMobileBytesReceivedAtPlug : theBean.mMobileBytesReceivedCurrent;
                    mobileBytesReceived = mobileBytesReceived - theBean.mMobileBytesReceivedAtFullCharge - theBean.mMobileBytesReceivedDuringPlug + theBean.mMobileBytesReceivedAtReboot;
                    theBean.mMobileBytesReceivedAtReboot = mobileBytesReceived;
                    theBean.mMobileBytesReceivedAtUnplug = 0;
                    theBean.mMobileBytesReceivedAtPlug = 0;
                    theBean.mMobileBytesReceivedAtFullCharge = 0;
                    theBean.mMobileBytesReceivedDuringPlug = 0;
                    theBean.mMobileBytesReceivedCurrent = 0;


                    long mobileBytesSent = IS_PLUGGED_IN ? theBean.mMobileBytesSentAtPlug : theBean.mMobileBytesSentCurrent;
                    mobileBytesSent = mobileBytesSent - theBean.mMobileBytesSentAtFullCharge - theBean.mMobileBytesSentDuringPlug + theBean.mMobileBytesSentAtReboot;
                    theBean.mMobileBytesSentAtReboot = mobileBytesSent;
                    theBean.mMobileBytesSentAtUnplug = 0;
                    theBean.mMobileBytesSentAtPlug = 0;
                    theBean.mMobileBytesSentAtFullCharge = 0;
                    theBean.mMobileBytesSentDuringPlug = 0;
                    theBean.mMobileBytesSentCurrent = 0;

                    long totalBytesReceived = IS_PLUGGED_IN ? theBean.mTotalBytesReceivedAtPlug : theBean.mTotalBytesReceivedCurrent;
                    totalBytesReceived = totalBytesReceived - theBean.mTotalBytesReceivedAtFullCharge - theBean.mTotalBytesReceivedDuringPlug + theBean.mTotalBytesReceivedAtReboot;
                    theBean.mTotalBytesReceivedAtReboot = totalBytesReceived;
                    theBean.mTotalBytesReceivedAtUnplug = 0;
                    theBean.mTotalBytesReceivedAtPlug = 0;
                    theBean.mTotalBytesReceivedAtFullCharge = 0;
                    theBean.mTotalBytesReceivedDuringPlug = 0;
                    theBean.mTotalBytesReceivedCurrent = 0;

                    long totalBytesSent = IS_PLUGGED_IN ? theBean.mTotalBytesSentAtPlug : theBean.mTotalBytesSentCurrent;
                    totalBytesSent = totalBytesSent - theBean.mTotalBytesSentAtFullCharge - theBean.mTotalBytesSentDuringPlug + theBean.mTotalBytesSentAtReboot;
                    theBean.mTotalBytesSentAtReboot = totalBytesSent;
                    theBean.mTotalBytesSentAtUnplug = 0;
                    theBean.mTotalBytesSentAtPlug = 0;
                    theBean.mTotalBytesSentAtFullCharge = 0;
                    theBean.mTotalBytesSentDuringPlug = 0;
                    theBean.mTotalBytesSentCurrent = 0;


                    // Each app tracker folds its CPU sum and its four byte counters the same way.
                    // Its PID maps are emptied because PIDs are reassigned after a reboot.
                    for (AppStatTracker tracker : theBean.mAppUsage.values())
                    {
                        long theCpuTime = IS_PLUGGED_IN ? tracker.computeHashValueSum(tracker.mCpuTimeAtPlug) : tracker.computeHashValueSum(tracker.mCpuTimeCurrent);
                        theCpuTime = theCpuTime - tracker.computeHashValueSum(tracker.mCpuTimeAtFullCharge) - tracker.computeHashValueSum(tracker.mCpuTimeDuringPlug) + tracker.mCpuTimeAtReboot;
                        tracker.mCpuTimeAtReboot = theCpuTime;
                        tracker.mCpuTimeCurrent.clear();
                        tracker.mCpuTimeDuringPlug.clear();
                        tracker.mCpuTimeAtFullCharge.clear();
                        tracker.mCpuTimeAtPlug.clear();
                        tracker.mCpuTimeAtUnplug.clear();

                        long sentBytesForeground = IS_PLUGGED_IN ? tracker.mSentBytesForegroundAtPlug : tracker.mSentBytesForegroundCurrent;
                        sentBytesForeground = sentBytesForeground - tracker.mSentBytesForegroundAtFullCharge - tracker.mSentBytesForegroundDuringPlug + tracker.mSentBytesForegroundAtReboot;
                        tracker.mSentBytesForegroundAtReboot = sentBytesForeground;
                        tracker.mSentBytesForegroundAtUnplug = 0;
                        tracker.mSentBytesForegroundAtPlug = 0;
                        tracker.mSentBytesForegroundAtFullCharge = 0;
                        tracker.mSentBytesForegroundDuringPlug = 0;
                        tracker.mSentBytesForegroundCurrent = 0;

                        long sentBytesBackground = IS_PLUGGED_IN ? tracker.mSentBytesBackgroundAtPlug : tracker.mSentBytesBackgroundCurrent;
                        sentBytesBackground = sentBytesBackground - tracker.mSentBytesBackgroundAtFullCharge - tracker.mSentBytesBackgroundDuringPlug + tracker.mSentBytesBackgroundAtReboot;
                        tracker.mSentBytesBackgroundAtReboot = sentBytesBackground;
                        tracker.mSentBytesBackgroundAtUnplug = 0;
                        tracker.mSentBytesBackgroundAtPlug = 0;
                        tracker.mSentBytesBackgroundAtFullCharge = 0;
                        tracker.mSentBytesBackgroundDuringPlug = 0;
                        tracker.mSentBytesBackgroundCurrent = 0;


                        long receivedBytesForeground = IS_PLUGGED_IN ? tracker.mReceivedBytesForegroundAtPlug : tracker.mReceivedBytesForegroundCurrent;
                        receivedBytesForeground = receivedBytesForeground - tracker.mReceivedBytesForegroundAtFullCharge - tracker.mReceivedBytesForegroundDuringPlug + tracker.mReceivedBytesForegroundAtReboot;
                        tracker.mReceivedBytesForegroundAtReboot = receivedBytesForeground;
                        tracker.mReceivedBytesForegroundAtUnplug = 0;
                        tracker.mReceivedBytesForegroundAtPlug = 0;
                        tracker.mReceivedBytesForegroundAtFullCharge = 0;
                        tracker.mReceivedBytesForegroundDuringPlug = 0;
                        tracker.mReceivedBytesForegroundCurrent = 0;

                        long receivedBytesBackground = IS_PLUGGED_IN ? tracker.mReceivedBytesBackgroundAtPlug : tracker.mReceivedBytesBackgroundCurrent;
                        receivedBytesBackground = receivedBytesBackground - tracker.mReceivedBytesBackgroundAtFullCharge - tracker.mReceivedBytesBackgroundDuringPlug + tracker.mReceivedBytesBackgroundAtReboot;
                        tracker.mReceivedBytesBackgroundAtReboot = receivedBytesBackground;
                        tracker.mReceivedBytesBackgroundAtUnplug = 0;
                        tracker.mReceivedBytesBackgroundAtPlug = 0;
                        tracker.mReceivedBytesBackgroundAtFullCharge = 0;
                        tracker.mReceivedBytesBackgroundDuringPlug = 0;
                        tracker.mReceivedBytesBackgroundCurrent = 0;


                    }
                    // Marks the bean as changed, so it is treated like a fresh start below and
                    // written back.
                    needToMassageData = true;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception purging old history items - likely a corrupt file...we'll recreate", e);
                    theBean = null;
                }
                catch (Error e)
                {
                    Log.e(TAG, "Error purging old history items - likely a corrupt file...we'll recreate", e);
                    theBean = null;
                }
            }
        }

        // Reached for a missing or broken file and after a reboot repair. It resets the stored
        // plug and unplug levels and the plug time in preferences, then replays the plug state.
        if (theBean == null || needToMassageData)
        {
            if (theBean == null)
            {
                theBean = new StatTrackerBean();
            }

            /**
             * We consider this file junk (or from before a reboot) and reset our plug state.
             *
             * CAREFUL - changing the order of these statements can break our time keeping - a reboot can take longer than the screen on, etc time...
             */
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("setting_last_unplug_level", battLevelCurrent);
            editor.putInt("setting_last_plug_level", battLevelCurrent);
            editor.putLong("setting_last_plug_time", SystemClock.elapsedRealtime());
            // commit writes synchronously, so the preferences are stored before the replay below.
            editor.commit();

            if (!readOnly)
            {
                // Runs the transition opposite to the restored flag first, then the one matching
                // what the caller reports. The pair takes new snapshots from the live counters
                // after the repair zeroed them. With the flag restored as plugged, noteUnPlug
                // captures unplug values, and the next call sets the reported state.
                if (IS_PLUGGED_IN)
                {
                    theBean.noteUnPlug(theBean.mBattLevelCurrent);
                }
                else
                {
                    theBean.notePlugIn(theBean.mBattLevelCurrent);
                }

                if (plugged)
                {
                    theBean.notePlugIn(battLevelCurrent);
                }
                else
                {
                    theBean.noteUnPlug(battLevelCurrent);
                }
            }

            needToMassageData = true;

        }

        // A transition reported by the caller that differs from the flag is applied with the
        // caller's level.
        if (!readOnly)
        {
            if (IS_PLUGGED_IN != plugged)
            {
                // Set our plugged in state and fire all the stuff we should know when this changes.
                if (plugged)
                {
                    theBean.notePlugIn(battLevelCurrent);
                }
                else
                {
                    theBean.noteUnPlug(battLevelCurrent);
                }
            }

            /**
             * Step 4 - Sync our timers - these represent service data that isn't particularly synchronized with the go/stop requests that we get
             */
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);

            // Screen on with an idle timer starts it, and screen off with a running timer stops
            // it. Each change marks the bean for writing. Bluetooth and Wi-Fi below follow the
            // same pattern.
            if (pm != null && pm.isScreenOn())
            {
                if (!theBean.mScreenTimer.isActive())
                {
                    theBean.mScreenTimer.startTime(battLevelCurrent);
                    needToMassageData = true;
                }
            }
            else
            {
                if (theBean.mScreenTimer.isActive())
                {
                    theBean.mScreenTimer.stopTime(battLevelCurrent);
                    needToMassageData = true;
                }
            }
            BluetoothAdapter ba ;
			// BluetoothManager.getAdapter exists only from API 18, so API 17 and below use the
			// static default adapter.
			if(Build.VERSION.SDK_INT <= 17) {
            	ba = BluetoothAdapter.getDefaultAdapter();
            } else {
            	BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            	// getSystemService may return null on devices without Bluetooth, which then have no
            	// adapter.
            	ba = bm != null ? bm.getAdapter() : null;
            }
            if (ba != null && ba.getState() == BluetoothAdapter.STATE_ON)
            {
                if (!theBean.mBluetoothTimer.isActive()) // Bluetooth is on and our timer isn't running, so start
                {
                    theBean.mBluetoothTimer.startTime(battLevelCurrent);
                    needToMassageData = true;
                }
            }
            else
            {
                if (theBean.mBluetoothTimer.isActive())
                {
                    theBean.mBluetoothTimer.stopTime(battLevelCurrent);
                    needToMassageData = true;
                }
            }

            if(ba != null && ba.getState() == BluetoothAdapter.STATE_ON )
            {
                // Starts the connected timer when Bluetooth is on and any listed profile reports
                // connected. startTime leaves an already running timer unchanged. When no listed
                // profile is connected, the timer stops.
                if ((!theBean.mBluetoothConnectedTimer.isActive() && ba.getProfileConnectionState(BluetoothProfile.A2DP) ==  BluetoothProfile.STATE_CONNECTED)
                        || ba.getProfileConnectionState(BluetoothProfile.GATT) ==  BluetoothProfile.STATE_CONNECTED
                        || ba.getProfileConnectionState(BluetoothProfile.GATT_SERVER) ==  BluetoothProfile.STATE_CONNECTED)
                {
                    Log.d(NotifyingService.TAG, "Bluetooth connected...so start up.");
                    theBean.mBluetoothConnectedTimer.startTime(battLevelCurrent);
                    needToMassageData = true;
                }
                else if(ba.getProfileConnectionState(BluetoothProfile.HEADSET) ==  BluetoothProfile.STATE_CONNECTED
                        || ba.getProfileConnectionState(BluetoothProfile.HEARING_AID) ==  BluetoothProfile.STATE_CONNECTED
                        || ba.getProfileConnectionState(BluetoothProfile.HID_DEVICE) ==  BluetoothProfile.STATE_CONNECTED
                        || ba.getProfileConnectionState(BluetoothProfile.SAP) ==  BluetoothProfile.STATE_CONNECTED)
                {
                    Log.d(NotifyingService.TAG, "Bluetooth connected...so start up.");
                    theBean.mBluetoothConnectedTimer.startTime(battLevelCurrent);
                    needToMassageData = true;
                }
                else if (theBean.mBluetoothConnectedTimer.isActive()) // Bluetooth is on but none of these profiles is connected, so stop
                {
                    theBean.mBluetoothConnectedTimer.stopTime(battLevelCurrent);
                    needToMassageData = true;
                }
            }
            else if (theBean.mBluetoothConnectedTimer.isActive())
            {
                theBean.mBluetoothConnectedTimer.stopTime(battLevelCurrent);
                needToMassageData = true;
            }

            WifiManager wm = null;
            // WifiManager is fetched only when ACCESS_WIFI_STATE is granted. Without the
            // permission, both Wi-Fi timers are stopped as if Wi-Fi were off.
            if (appContext.getPackageManager().checkPermission("android.permission.ACCESS_WIFI_STATE", appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED)
            {
                wm = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }

            if (wm != null && WifiManager.WIFI_STATE_ENABLED == wm.getWifiState())
            {
                if (!theBean.mWifiTimer.isActive())
                {
                    theBean.mWifiTimer.startTime(battLevelCurrent);
                    needToMassageData = true;
                }
            }
            else
            {
                if (theBean.mWifiTimer.isActive())
                {
                    theBean.mWifiTimer.stopTime(battLevelCurrent);
                    needToMassageData = true;
                }
            }


            // getConnectionInfo is not null whenever Wi-Fi is reachable, so the supplicant state
            // tells whether Wi-Fi is associated.
            if (wm != null && wm.getConnectionInfo() != null && wm.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED)
            {
                if (!theBean.mWifiConnectedTimer.isActive())
                {
                    theBean.mWifiConnectedTimer.startTime(battLevelCurrent);
                    needToMassageData = true;
                }
            }
            else
            {
                if (theBean.mWifiConnectedTimer.isActive())
                {
                    theBean.mWifiConnectedTimer.stopTime(battLevelCurrent);
                    needToMassageData = true;
                }
            }
        }



        // Writes back to the file that was read, through the delayed path when called on a Looper
        // thread.
        if (needToMassageData)
        {
            /**
             * Step 5 - Maybe write out our changes.
             */
            theBean.writeToDisk(appContext, battLevelCurrent, filename);
        }
        if (NotifyingService.DEBUG_PERF)
        {
            Log.d(TAG, "readFromDisk <- Took (ms):" + (System.currentTimeMillis() - startTime));
        }
        return theBean;
    }

    /**
     * Sorts history by the items' natural order. If that fails, it removes nulls and retries, and
     * clears the list if the retry fails too. It then removes records more than thirty days older
     * than the current wall-clock time.
     */
    private void sortHistoryRecords()
    {
        if (mHistItems != null)
        {
            try
            {
                Collections.sort(mHistItems);
            }
            catch (Exception e)
            { // The list is likely corrupted (e.g. null entries), let's clean it up
                try
                {
                    mHistItems.removeAll(Collections.singleton(null));
                    Collections.sort(mHistItems);
                }
                catch (Exception e2)
                {
                    Log.e(TAG, "History item list is corrupted - clearing it out...", e2);
                    mHistItems.clear();
                }
            }

            /**
             * Remove bad records ones we find them.
             */
            long currentTime = System.currentTimeMillis();
            // The long literal keeps the product in long range: thirty days is 2,592,000,000 ms,
            // above Integer.MAX_VALUE of 2,147,483,647.
            long monthInMS = 1000L * 60 * 60 * 24 * 30;
            Iterator<HistoryItem> iter = mHistItems.iterator();
            while (iter.hasNext())
            {
                HistoryItem item = iter.next();
                if (item.time < (currentTime - monthInMS))
                {
                    Log.w(TAG, "We found a bad history item - clearing it out as it is too old - " + item.time);
                    iter.remove();
                }
            }
        }
    }

    /**
     * De-duplicates consecutive records. If more than the limit remain, it keeps the newest
     * records intact and thins the older ones, keeping at most 750 stripped records that show only
     * battery level changes. The limit grows to cover every record since the last unplug from a
     * full charge.
     */
    synchronized void purgeOldHistoryRecords(int roughMaxEntries)
    {
        ArrayList<HistoryItem> deDupedHistItems = new ArrayList<>(mHistItems.size());

        HistoryItem origLastHistItem = null;
        int deDupedLastPlugIndex = 0;
        int deDupedIndex = 0;
        for (HistoryItem item : mHistItems)
        {
            // The first record is always kept. A later one is kept when same reports a difference
            // from the record just before it in the original list.
            if (origLastHistItem == null)
            {
                deDupedHistItems.add(item);
                deDupedIndex++;
            }
            else
            {
                if (!item.same(origLastHistItem))
                {
                    deDupedHistItems.add(item);
                    deDupedIndex++;

                    // A plugged record above 90 percent followed by an unplugged one marks the
                    // latest full-charge unplug. The stored index is the kept count at that point,
                    // so the records after it number deDupedIndex minus this value.
                    if (origLastHistItem.batteryLevel > 90 && origLastHistItem.batteryPlugType != 0 && item.batteryPlugType == 0)
                    {
                        deDupedLastPlugIndex = deDupedIndex;
                    }
                }
            }

            origLastHistItem = item;
        }
        Log.d(TAG, "purgeOldHistoryRecords - de-duped original (" + mHistItems.size() + ") to " + deDupedHistItems.size());
        // Example: with 2,000 kept records and the last full-charge unplug at count 1,500, 500
        // records follow it, so a limit of 750 stays 750. Had the unplug been at count 1,000, the
        // limit would grow to 1,000.
        roughMaxEntries = Math.max(roughMaxEntries, (deDupedIndex - deDupedLastPlugIndex));
        mHistItems = deDupedHistItems;

        if (deDupedHistItems.size() > roughMaxEntries)
        {
            ArrayList<HistoryItem> oldHistItems = mHistItems;
            ArrayList<HistoryItem> newHistItems = new ArrayList<>(oldHistItems.size() - roughMaxEntries);
            HistoryItem itemPrev = null;
            // The older part is the first size-minus-limit records. With 2,000 records and a limit
            // of 750, the first 1,250 are stripped of states and CPU data, and only those whose
            // level differs from the last kept one remain. The items are changed in place, so
            // copies from getHistoryItems see the change.
            for (int i = 0; i < (oldHistItems.size() - roughMaxEntries); i++)
            {
                HistoryItem itemLoop = oldHistItems.get(i);
                itemLoop.states = HistoryItem.STATE_UNUSED_FLAG;
                itemLoop.states2 = 0;
                itemLoop.cpuSpeedTimesCs = new int[0];
                itemLoop.cpuTimeIdleCs = 0;
                itemLoop.cpuTimeRunningCs = 0;

                if (itemPrev == null)
                {
                    newHistItems.add(itemLoop);
                    itemPrev = itemLoop;
                }
                else
                {
                    if (itemLoop.batteryLevel != itemPrev.batteryLevel)
                    {
                        newHistItems.add(itemLoop);
                        itemPrev = itemLoop;
                    }
                }
            }
            Log.d(TAG, "purgeOldHistoryRecords - trimmed (removing state)  (" + mHistItems.size() + ") to " + (newHistItems.size() + roughMaxEntries));

            /**
             * Now get rid of old entries that are just begging to be destroyed...
             */
            int preferredNumberOfOldEntries = 750;
            // Of the thinned older records, only the newest 750 are kept.
            if (newHistItems.size() > preferredNumberOfOldEntries)
            {
                Log.d(TAG, "purgeOldHistoryRecords - completely removed first " + (newHistItems.size() - preferredNumberOfOldEntries));
                newHistItems.subList(0, newHistItems.size() - preferredNumberOfOldEntries).clear();
            }

            // The newest records, as many as the limit, are appended unchanged, giving at most 750
            // plus the limit.
            newHistItems.addAll(mHistItems.subList(mHistItems.size() - roughMaxEntries, mHistItems.size()));
            mHistItems = newHistItems;
            Log.d(TAG, "purgeOldHistoryRecords - ended up with " + mHistItems.size());

        }
    }


    /**
     * Compares every declared field, static and instance, through reflection and requires all of
     * them to be equal. A field whose comparison throws counts as unequal. Timers and the trackers
     * in the map are compared through their own equals methods below.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean isEqual = true;
        StatTrackerBean otherBean = (StatTrackerBean) o;
        Field[] fields = StatTrackerBean.class.getDeclaredFields();
        for (Field field : fields)
        {
            boolean isEqualField = false;
            try
            {
                Object firstObject = field.get(this);
                Object secondObject = field.get(otherBean);
                isEqualField = firstObject == null ? secondObject == null : field.get(this).equals(field.get(otherBean));
            }
            catch (Exception e)
            {
                isEqualField = false;
            }
            isEqual &= isEqualField;
        }

        return isEqual;
    }

    /**
     * Accumulates on-time for one resource while unplugged, with separate unplugged and
     * since-full-charge totals, counts and battery drain. While plugged it only tracks whether the
     * resource is on, so charging time is never counted. notePlugIn and noteUnPlug move running
     * intervals across the plug boundary.
     */
    public static class Timer implements Parcelable
    {
        private EStatTimerType timerType;
        private boolean isActive = false;
        /**
         * Elapsed realtime when the current unplugged interval began. 0 means no interval is being
         * timed, even if the timer is active.
         */
        private long startTime = 0;
        private long totalTime = 0;
        /**
         * Unplugged totals cover the stretch since the last unplug. noteUnPlug moves them into the
         * full-charge totals.
         */
        private long totalTimeUnplugged = 0;
        private int startBatLevel = 0;
        private int totalBatLevelWhileActive = 0;
        private int totalBatLevelWhileActiveUnplugged = 0;
        private boolean isPluggedIn = false;
        private int totalCount = 0;
        private int totalCountUnplugged = 0;

        /**
         * Field order must match writeToParcel. The count fields exist only from version 10 and
         * stay 0 for older files. The type is stored by ordinal, so EStatTimerType constants
         * cannot move without breaking stored files.
         */
        public Timer(Parcel parcel)
        {
            isActive = (parcel.readByte() != 0);
            startTime = parcel.readLong();
            totalTime = parcel.readLong();
            totalTimeUnplugged = parcel.readLong();
            startBatLevel = parcel.readInt();
            totalBatLevelWhileActive = parcel.readInt();
            totalBatLevelWhileActiveUnplugged = parcel.readInt();
            isPluggedIn = (parcel.readByte() != 0);
            int ordinal = parcel.readInt();
            timerType = EStatTimerType.values()[ordinal];

            if (msThisMagicNumber > 9)
            {
                totalCount = parcel.readInt();
                totalCountUnplugged = parcel.readInt();
            }
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeByte((byte) (isActive ? 1 : 0));
            dest.writeLong(startTime);
            dest.writeLong(totalTime);
            dest.writeLong(totalTimeUnplugged);
            dest.writeInt(startBatLevel);
            dest.writeInt(totalBatLevelWhileActive);
            dest.writeInt(totalBatLevelWhileActiveUnplugged);
            dest.writeByte((byte) (isPluggedIn ? 1 : 0));
            dest.writeInt(timerType.ordinal());
            dest.writeInt(totalCount);
            dest.writeInt(totalCountUnplugged);
        }

        static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>()
        {
            public Timer createFromParcel(Parcel in)
            {
                return new Timer(in);
            }

            public Timer[] newArray(int size)
            {
                return new Timer[size];
            }
        };

        private Timer(EStatTimerType statTimerType)
        {
            timerType = statTimerType;
        }

        private void startTime()
        {
            startTime(0);
        }

        /**
         * While plugged, only the active flag is set; startTime stays 0, so no time accrues. While
         * unplugged, an already active timer keeps its original start.
         */
        private void startTime(int battLevel)
        {
            if (isPluggedIn)
            {
                isActive = true;
                return;
            }

            if (isActive == false)
            {
                isActive = true;
                startTime = SystemClock.elapsedRealtime();
                startBatLevel = battLevel;
            }
        }

        private long stopTime(int batLevel)
        {
            return stopTime(batLevel, 0);
        }

        /**
         * Ends an unplugged interval and returns its length. It adds the battery drop when both
         * levels are known and the level fell. The finally block clears the start time and level
         * on every path, including the plugged and inactive early returns. A realtime of 0 or less
         * means now; a positive value lets readFromDisk close intervals at a time from the old
         * boot.
         */
        private long stopTime(int batLevel, long realtime)
        {
            long elapsedTime = 0;
            try
            {
                if (isPluggedIn)
                {
                    isActive = false;
                    return elapsedTime;
                }

                if (isActive == false)
                {
                    return elapsedTime;
                }

                isActive = false;
                // Started at 80 and stopped at 72 adds 8. A level of 0 at either end, as passed
                // for most timer types, skips this.
                if (batLevel > 0 && startBatLevel > 0)
                {
                    if (batLevel < startBatLevel)
                    {
                        int batDiff = startBatLevel - batLevel;
                        totalBatLevelWhileActiveUnplugged += batDiff;
                    }
                }

                realtime = realtime <= 0 ? SystemClock.elapsedRealtime() : realtime;
                elapsedTime = realtime - startTime;
                totalTimeUnplugged += elapsedTime;
                totalCountUnplugged++;
            }
            finally
            {
                startTime = 0;
                startBatLevel = 0;
            }
            return elapsedTime;
        }

        /**
         * Example: 60,000 ms unplugged, 200,000 ms from earlier stretches and an interval running
         * for 5,000 ms give 65,000 for UNPLUGGED and 265,000 for FULL_CHARGE.
         */
        public long getTotalTime(EStatsSince since)
        {
            long newTime = totalTimeUnplugged;
            if (since == EStatsSince.FULL_CHARGE)
            {
                newTime += totalTime;
            }

            if (isActive && startTime > 0) //Only count the running period when a start time is set
            {
                newTime += (SystemClock.elapsedRealtime() - startTime);
            }
            return newTime;
        }

        /**
         * Drain is in battery percent points. FULL_CHARGE adds the drain from earlier unplugged
         * stretches.
         */
        public int getBatteryDrainWhileActive(EStatsSince since)
        {
            int battUsage = totalBatLevelWhileActiveUnplugged;
            switch (since)
            {
                case UNPLUGGED:
                    break;
                case FULL_CHARGE:
                    battUsage += totalBatLevelWhileActive;
                    break;
            }
            return battUsage;
        }

        public boolean isActive()
        {
            return isActive;
        }

        /**
         * A running interval counts as one more use while unplugged; while plugged it is not
         * counted.
         */
        public int getCount(EStatsSince since)
        {
            int count = totalCountUnplugged;
            if (since == EStatsSince.FULL_CHARGE)
            {
                count += totalCount;
            }

            if (isActive)
            {
                if (!isPluggedIn)
                {
                    count++;
                }
            }

            return count;
        }

        /**
         * Closes the running interval at the plug moment: its time, its drop and one use are
         * added. stopTime then sees isPluggedIn already set and only clears the start time, and
         * startTime marks the timer active again without timing it. The flag is set first so that
         * both calls take their plugged branches.
         */
        void notePlugIn(int batLevel)
        {
            isPluggedIn = true;
            /**
             * Now accumulate the time from this previous cycle since unplugged
             */
            if (isActive)
            {
                if (batLevel > 0 && startBatLevel > 0)
                {
                    // Drain is added only when the level fell, as in stopTime.
                    if (batLevel < startBatLevel)
                    {
                        int batDiff = startBatLevel - batLevel;
                        totalBatLevelWhileActiveUnplugged += batDiff;
                    }
                }

                long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                totalTimeUnplugged += elapsedTime;
                totalCountUnplugged++;
            }

            if (isActive)
            {
                stopTime(batLevel);
                startTime(batLevel);
            }
        }

        /**
         * Starts a new unplugged stretch. An interval still open from plugging has no start time,
         * so stopTime only clears it. The unplugged totals then move into the full-charge totals,
         * and the timer restarts with a real start time. Above 90 percent, the full-charge totals
         * are then cleared.
         */
        void noteUnPlug(int batLevel)
        {
            boolean wasActive = isActive;
            if (wasActive)
            {
                stopTime(batLevel);
            }

            isPluggedIn = false;

            totalTime += totalTimeUnplugged;
            totalCount += totalCountUnplugged;
            totalBatLevelWhileActive += totalBatLevelWhileActiveUnplugged;

            totalTimeUnplugged = 0;
            totalCountUnplugged = 0;
            totalBatLevelWhileActiveUnplugged = 0;

            if (wasActive)
            {
                startTime(batLevel);
            }

            if (batLevel > 90)
            {
                totalTime = 0;
                totalCount = 0;
                totalBatLevelWhileActive = 0;
            }
        }

        /**
         * Builds a debug string. The totals come from the getters, so they include any running
         * interval.
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(timerType.toString()).append(": ");
            sb.append(isActive ? "active:" : "inactive:");
            sb.append("startBattery=").append(startBatLevel);
            sb.append(":pluggedIn=").append(isPluggedIn);
            sb.append(":totalTimeUnplugged=").append(getTotalTime(EStatsSince.UNPLUGGED));
            sb.append(":totalTimeFullCharge=").append(getTotalTime(EStatsSince.FULL_CHARGE));
            sb.append(":totalBattWhileActiveUnplugged=").append(getBatteryDrainWhileActive(EStatsSince.UNPLUGGED));
            sb.append(":totalBattWhileActiveFullCharge=").append(getBatteryDrainWhileActive(EStatsSince.FULL_CHARGE));
            sb.append(":sinceStartTime=").append(Long.toString(SystemClock.elapsedRealtime() - startTime));
            sb.append(":totalCount=").append(totalCount);
            sb.append(":totalCountUnplugged=").append(totalCountUnplugged);
            sb.append("]");
            return sb.toString();
        }

        /**
         * Uses non-short-circuit &, so every field is compared.
         */
        @Override
        public boolean equals(Object o)
        {
            Timer otherTimer = (Timer) o;
            return ((isActive == otherTimer.isActive)
                        & (isPluggedIn == otherTimer.isPluggedIn)
                        & (startBatLevel == otherTimer.startBatLevel)
                        & (startTime == otherTimer.startTime)
                        & (timerType.equals(otherTimer.timerType))
                        & (totalBatLevelWhileActive == otherTimer.totalBatLevelWhileActive)
                        & (totalBatLevelWhileActiveUnplugged == otherTimer.totalBatLevelWhileActiveUnplugged)
                        & (totalTime == otherTimer.totalTime)
                        & (totalTimeUnplugged == otherTimer.totalTimeUnplugged)
                        & (totalCount == otherTimer.totalCount)
                        & (totalCountUnplugged == otherTimer.totalCountUnplugged));
        }
    }

    /**
     * Per-UID usage. CPU time is kept as PID-keyed maps of cumulative readings, alongside
     * foreground and background byte counters. Each has the same Current, At-event, DuringPlug and
     * AtReboot snapshots as the outer bean. Totals are computed by summing the maps and
     * subtracting the snapshots.
     */
    public static class AppStatTracker implements Parcelable
    {
        private int mUid;
        public ArrayList<String> mProcessNames;

        /**
         * Each map is keyed by PID. The cleanup folds readings of exited PIDs into key -1, and the
         * system-wide fallback uses key -2.
         */
        private HashMap<Integer, Long> mCpuTimeDuringPlug;
        private HashMap<Integer, Long> mCpuTimeAtUnplug;
        private HashMap<Integer, Long> mCpuTimeAtPlug;
        private HashMap<Integer, Long> mCpuTimeAtFullCharge;
        private HashMap<Integer, Long> mCpuTimeCurrent;
        /**
         * CPU total carried from before the last reboot. getCpuTime adds it in place of the
         * full-charge map.
         */
        long mCpuTimeAtReboot;

        long mSentBytesForegroundDuringPlug;
        long mSentBytesBackgroundDuringPlug;
        long mSentBytesForegroundAtUnplug;
        long mSentBytesBackgroundAtUnplug;
        long mSentBytesForegroundAtPlug;
        long mSentBytesBackgroundAtPlug;
        long mSentBytesForegroundAtFullCharge;
        long mSentBytesBackgroundAtFullCharge;
        long mSentBytesForegroundCurrent;
        long mSentBytesBackgroundCurrent;
        long mSentBytesForegroundAtReboot;
        long mSentBytesBackgroundAtReboot;

        long mReceivedBytesForegroundDuringPlug;
        long mReceivedBytesBackgroundDuringPlug;
        long mReceivedBytesForegroundAtUnplug;
        long mReceivedBytesBackgroundAtUnplug;
        long mReceivedBytesForegroundAtPlug;
        long mReceivedBytesBackgroundAtPlug;
        long mReceivedBytesForegroundAtFullCharge;
        long mReceivedBytesBackgroundAtFullCharge;
        long mReceivedBytesForegroundCurrent;
        long mReceivedBytesBackgroundCurrent;
        long mReceivedBytesForegroundAtReboot;
        long mReceivedBytesBackgroundAtReboot;

        public AppStatTracker(int uid)
        {
            mProcessNames = new ArrayList<>();
            mCpuTimeDuringPlug = new HashMap<>();
            mCpuTimeAtUnplug = new HashMap<>();
            mCpuTimeAtPlug = new HashMap<>();
            mCpuTimeAtFullCharge = new HashMap<>();
            mCpuTimeCurrent = new HashMap<>();
            mCpuTimeAtReboot = 0;

            mSentBytesForegroundDuringPlug = 0;
            mSentBytesBackgroundDuringPlug = 0;
            mSentBytesForegroundAtUnplug = 0;
            mSentBytesBackgroundAtUnplug = 0;
            mSentBytesForegroundAtPlug = 0;
            mSentBytesBackgroundAtPlug = 0;
            mSentBytesForegroundAtFullCharge = 0;
            mSentBytesBackgroundAtFullCharge = 0;
            mSentBytesForegroundCurrent = 0;
            mSentBytesBackgroundCurrent = 0;
            mSentBytesForegroundAtReboot = 0;
            mSentBytesBackgroundAtReboot = 0;

            mReceivedBytesForegroundDuringPlug = 0;
            mReceivedBytesBackgroundDuringPlug = 0;
            mReceivedBytesForegroundAtUnplug = 0;
            mReceivedBytesBackgroundAtUnplug = 0;
            mReceivedBytesForegroundAtPlug = 0;
            mReceivedBytesBackgroundAtPlug = 0;
            mReceivedBytesForegroundAtFullCharge = 0;
            mReceivedBytesBackgroundAtFullCharge = 0;
            mReceivedBytesForegroundCurrent = 0;
            mReceivedBytesBackgroundCurrent = 0;
            mReceivedBytesForegroundAtReboot = 0;
            mReceivedBytesBackgroundAtReboot = 0;


            mUid = uid;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Writes the UID, then the five CPU maps as a count followed by pairs, then the longs.
         * Process names are not written.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(mUid);

            dest.writeInt(mCpuTimeDuringPlug.size());
            for (Map.Entry<Integer, Long> entry : mCpuTimeDuringPlug.entrySet())
            {
                dest.writeInt(entry.getKey());
                dest.writeLong(entry.getValue());
            }

            dest.writeInt(mCpuTimeAtUnplug.size());
            for (Map.Entry<Integer, Long> entry : mCpuTimeAtUnplug.entrySet())
            {
                dest.writeInt(entry.getKey());
                dest.writeLong(entry.getValue());
            }

            dest.writeInt(mCpuTimeAtPlug.size());
            for (Map.Entry<Integer, Long> entry : mCpuTimeAtPlug.entrySet())
            {
                dest.writeInt(entry.getKey());
                dest.writeLong(entry.getValue());
            }

            dest.writeInt(mCpuTimeAtFullCharge.size());
            for (Map.Entry<Integer, Long> entry : mCpuTimeAtFullCharge.entrySet())
            {
                dest.writeInt(entry.getKey());
                dest.writeLong(entry.getValue());
            }

            dest.writeInt(mCpuTimeCurrent.size());
            for (Map.Entry<Integer, Long> entry : mCpuTimeCurrent.entrySet())
            {
                dest.writeInt(entry.getKey());
                dest.writeLong(entry.getValue());
            }


            dest.writeLong(mCpuTimeAtReboot);

            dest.writeLong(mSentBytesForegroundDuringPlug);
            dest.writeLong(mSentBytesBackgroundDuringPlug);
            dest.writeLong(mSentBytesForegroundAtUnplug);
            dest.writeLong(mSentBytesBackgroundAtUnplug);
            dest.writeLong(mSentBytesForegroundAtPlug);
            dest.writeLong(mSentBytesBackgroundAtPlug);
            dest.writeLong(mSentBytesForegroundAtFullCharge);
            dest.writeLong(mSentBytesBackgroundAtFullCharge);
            dest.writeLong(mSentBytesForegroundCurrent);
            dest.writeLong(mSentBytesBackgroundCurrent);
            dest.writeLong(mSentBytesForegroundAtReboot);
            dest.writeLong(mSentBytesBackgroundAtReboot);

            dest.writeLong(mReceivedBytesForegroundDuringPlug);
            dest.writeLong(mReceivedBytesBackgroundDuringPlug);
            dest.writeLong(mReceivedBytesForegroundAtUnplug);
            dest.writeLong(mReceivedBytesBackgroundAtUnplug);
            dest.writeLong(mReceivedBytesForegroundAtPlug);
            dest.writeLong(mReceivedBytesBackgroundAtPlug);
            dest.writeLong(mReceivedBytesForegroundAtFullCharge);
            dest.writeLong(mReceivedBytesBackgroundAtFullCharge);
            dest.writeLong(mReceivedBytesForegroundCurrent);
            dest.writeLong(mReceivedBytesBackgroundCurrent);
            dest.writeLong(mReceivedBytesForegroundAtReboot);
            dest.writeLong(mReceivedBytesBackgroundAtReboot);
        }

        /**
         * Reads the layout for the given version. Before 4, only foreground byte fields exist;
         * before 5, there are no AtReboot values and no CPU reboot total. Fields not present keep
         * the zero defaults set first.
         */
        public AppStatTracker(Parcel parcel, final int magicNumber)
        {
            mProcessNames = new ArrayList<>();
            mCpuTimeDuringPlug = new HashMap<>();
            mCpuTimeAtUnplug = new HashMap<>();
            mCpuTimeAtPlug = new HashMap<>();
            mCpuTimeAtFullCharge = new HashMap<>();
            mCpuTimeCurrent = new HashMap<>();
            mCpuTimeAtReboot = 0;

            mSentBytesForegroundDuringPlug = 0;
            mSentBytesBackgroundDuringPlug = 0;
            mSentBytesForegroundAtUnplug = 0;
            mSentBytesBackgroundAtUnplug = 0;
            mSentBytesForegroundAtPlug = 0;
            mSentBytesBackgroundAtPlug = 0;
            mSentBytesForegroundAtFullCharge = 0;
            mSentBytesBackgroundAtFullCharge = 0;
            mSentBytesForegroundCurrent = 0;
            mSentBytesBackgroundCurrent = 0;
            mSentBytesForegroundAtReboot = 0;
            mSentBytesBackgroundAtReboot = 0;

            mReceivedBytesForegroundDuringPlug = 0;
            mReceivedBytesBackgroundDuringPlug = 0;
            mReceivedBytesForegroundAtUnplug = 0;
            mReceivedBytesBackgroundAtUnplug = 0;
            mReceivedBytesForegroundAtPlug = 0;
            mReceivedBytesBackgroundAtPlug = 0;
            mReceivedBytesForegroundAtFullCharge = 0;
            mReceivedBytesBackgroundAtFullCharge = 0;
            mReceivedBytesForegroundCurrent = 0;
            mReceivedBytesBackgroundCurrent = 0;
            mReceivedBytesForegroundAtReboot = 0;
            mReceivedBytesBackgroundAtReboot = 0;

            mUid = parcel.readInt();

            // Each map is rebuilt from a count followed by PID and value pairs, in writeToParcel
            // order.
            int numEntries = parcel.readInt();
            mCpuTimeDuringPlug = new HashMap<>(numEntries);
            for (int i = 0; i < numEntries; i++)
            {
                int key = parcel.readInt();
                Long value = parcel.readLong();
                mCpuTimeDuringPlug.put(key, value);
            }

            numEntries = parcel.readInt();
            mCpuTimeAtUnplug = new HashMap<>(numEntries);
            for (int i = 0; i < numEntries; i++)
            {
                int key = parcel.readInt();
                Long value = parcel.readLong();
                mCpuTimeAtUnplug.put(key, value);
            }

            numEntries = parcel.readInt();
            mCpuTimeAtPlug = new HashMap<>(numEntries);
            for (int i = 0; i < numEntries; i++)
            {
                int key = parcel.readInt();
                Long value = parcel.readLong();
                mCpuTimeAtPlug.put(key, value);
            }

            numEntries = parcel.readInt();
            mCpuTimeAtFullCharge = new HashMap<>(numEntries);
            for (int i = 0; i < numEntries; i++)
            {
                int key = parcel.readInt();
                Long value = parcel.readLong();
                mCpuTimeAtFullCharge.put(key, value);
            }

            numEntries = parcel.readInt();
            mCpuTimeCurrent = new HashMap<>(numEntries);
            for (int i = 0; i < numEntries; i++)
            {
                int key = parcel.readInt();
                Long value = parcel.readLong();
                mCpuTimeCurrent.put(key, value);
            }

            if (magicNumber > 4)
            {
                mCpuTimeAtReboot = parcel.readLong();
            }

            // Before version 4 there were no background or Current byte fields.
            if (magicNumber < 4)
            {

                mSentBytesForegroundDuringPlug = parcel.readLong();
                mSentBytesForegroundAtUnplug = parcel.readLong();
                mSentBytesForegroundAtPlug = parcel.readLong();
                mSentBytesForegroundAtFullCharge = parcel.readLong();

                mReceivedBytesForegroundDuringPlug = parcel.readLong();
                mReceivedBytesForegroundAtUnplug = parcel.readLong();
                mReceivedBytesForegroundAtPlug = parcel.readLong();
                mReceivedBytesForegroundAtFullCharge = parcel.readLong();
            }
            else
            {
                mSentBytesForegroundDuringPlug = parcel.readLong();
                mSentBytesBackgroundDuringPlug = parcel.readLong();
                mSentBytesForegroundAtUnplug = parcel.readLong();
                mSentBytesBackgroundAtUnplug = parcel.readLong();
                mSentBytesForegroundAtPlug = parcel.readLong();
                mSentBytesBackgroundAtPlug = parcel.readLong();
                mSentBytesForegroundAtFullCharge = parcel.readLong();
                mSentBytesBackgroundAtFullCharge = parcel.readLong();
                mSentBytesForegroundCurrent = parcel.readLong();
                mSentBytesBackgroundCurrent = parcel.readLong();

                if (magicNumber > 4)
                {

                    mSentBytesForegroundAtReboot = parcel.readLong();
                    mSentBytesBackgroundAtReboot = parcel.readLong();

                }

                mReceivedBytesForegroundDuringPlug = parcel.readLong();
                mReceivedBytesBackgroundDuringPlug = parcel.readLong();
                mReceivedBytesForegroundAtUnplug = parcel.readLong();
                mReceivedBytesBackgroundAtUnplug = parcel.readLong();
                mReceivedBytesForegroundAtPlug = parcel.readLong();
                mReceivedBytesBackgroundAtPlug = parcel.readLong();
                mReceivedBytesForegroundAtFullCharge = parcel.readLong();
                mReceivedBytesBackgroundAtFullCharge = parcel.readLong();
                mReceivedBytesForegroundCurrent = parcel.readLong();
                mReceivedBytesBackgroundCurrent = parcel.readLong();

                if (magicNumber > 4)
                {
                    mReceivedBytesForegroundAtReboot = parcel.readLong();
                    mReceivedBytesBackgroundAtReboot = parcel.readLong();
                }

            }
        }

        /**
         * Passes the static version set by the outer bean's reader, so a stand-alone read uses the
         * last version seen.
         */
        static final Parcelable.Creator<AppStatTracker> CREATOR = new Parcelable.Creator<AppStatTracker>()
        {
            public AppStatTracker createFromParcel(Parcel in)
            {
                return new AppStatTracker(in, msThisMagicNumber);
            }

            public AppStatTracker[] newArray(int size)
            {
                return new AppStatTracker[size];
            }
        };

        public int getUid()
        {
            return mUid;
        }

        /**
         * While plugged, the snapshot from plugging is used, so charging traffic is excluded. Once
         * a reboot has happened, FULL_CHARGE uses the AtReboot total in place of the full-charge
         * snapshot. Example: current 9,000 and an unplug snapshot of 6,000 give 3,000 for
         * UNPLUGGED.
         */
        public long getTotalBytesReceivedForeground(EStatsSince since)
        {
            long currentBytes = StatTrackerBean.IS_PLUGGED_IN ? mReceivedBytesForegroundAtPlug : mReceivedBytesForegroundCurrent;
            if (since == EStatsSince.UNPLUGGED)
            {
                return (currentBytes - mReceivedBytesForegroundAtUnplug);
            }
            else
            {
                return currentBytes - (mReceivedBytesForegroundAtReboot > 0 ? 0 : mReceivedBytesForegroundAtFullCharge) - mReceivedBytesForegroundDuringPlug + mReceivedBytesForegroundAtReboot;
            }
        }

        public long getTotalBytesReceivedBackground(EStatsSince since)
        {
            long currentBytes = StatTrackerBean.IS_PLUGGED_IN ? mReceivedBytesBackgroundAtPlug : mReceivedBytesBackgroundCurrent;
            if (since == EStatsSince.UNPLUGGED)
            {
                return (currentBytes - mReceivedBytesBackgroundAtUnplug);
            }
            else
            {
                return currentBytes - (mReceivedBytesBackgroundAtReboot > 0 ? 0 : mReceivedBytesBackgroundAtFullCharge) - mReceivedBytesBackgroundDuringPlug + mReceivedBytesBackgroundAtReboot;
            }
        }

        /**
         * Sum of the foreground and background results for the same period.
         */
        public long getTotalBytesReceived(EStatsSince since)
        {
            return getTotalBytesReceivedForeground(since) + getTotalBytesReceivedBackground(since);
        }

        public long getTotalBytesSentForeground(EStatsSince since)
        {
            long currentBytes = StatTrackerBean.IS_PLUGGED_IN ? mSentBytesForegroundAtPlug : mSentBytesForegroundCurrent;
            if (since == EStatsSince.UNPLUGGED)
            {
                return (currentBytes - mSentBytesForegroundAtUnplug);
            }
            else
            {
                return currentBytes - (mSentBytesForegroundAtReboot > 0 ? 0 : mSentBytesForegroundAtFullCharge) - mSentBytesForegroundDuringPlug + mSentBytesForegroundAtReboot;
            }
        }

        public long getTotalBytesSentBackground(EStatsSince since)
        {
            long currentBytes = StatTrackerBean.IS_PLUGGED_IN ? mSentBytesBackgroundAtPlug : mSentBytesBackgroundCurrent;
            if (since == EStatsSince.UNPLUGGED)
            {
                return (currentBytes - mSentBytesBackgroundAtUnplug);
            }
            else
            {
                return currentBytes - (mSentBytesBackgroundAtReboot > 0 ? 0 : mSentBytesBackgroundAtFullCharge) - mSentBytesBackgroundDuringPlug + mSentBytesBackgroundAtReboot;
            }
        }

        public long getTotalBytesSent(EStatsSince since)
        {
            return getTotalBytesSentForeground(since) + getTotalBytesSentBackground(since);
        }

        /**
         * Sums the PID map into a single cumulative value and subtracts the summed snapshots.
         * Example: current {10: 500, 11: 300} with an unplug snapshot of {10: 200} gives 800 - 200
         * = 600 for UNPLUGGED.
         */
        public long getCpuTime(EStatsSince since)
        {
            long currTime = computeHashValueSum(StatTrackerBean.IS_PLUGGED_IN ? mCpuTimeAtPlug : mCpuTimeCurrent);
            long totalTime;

            if (since == EStatsSince.UNPLUGGED)
            {
                totalTime = currTime - computeHashValueSum(mCpuTimeAtUnplug);
            }
            else
            {
                totalTime = currTime - (mCpuTimeAtReboot > 0 ? 0 : computeHashValueSum(mCpuTimeAtFullCharge)) - computeHashValueSum(mCpuTimeDuringPlug) + mCpuTimeAtReboot;
            }
            return totalTime;
        }

        private long computeHashValueSum(HashMap<Integer, Long> theMap)
        {
            long aggregate = 0;

            for (Long value : theMap.values())
            {
                aggregate += value;
            }

            return aggregate;
        }

        /**
         * Adds values key by key into a copy of the first map. Keys found only in the second map
         * are added as they are.
         */
        private HashMap<Integer, Long> sumHashMaps(HashMap<Integer, Long> one, HashMap<Integer, Long> two)
        {
            HashMap<Integer, Long> map = new HashMap<>(one);

            for (Map.Entry<Integer, Long> entry : two.entrySet())
            {
                Long currVal = map.get(entry.getKey());
                if (currVal == null)
                {
                    currVal = new Long(0);
                }

                long newValue = entry.getValue() + currVal;

                map.put(entry.getKey(), newValue);
            }

            return map;
        }

        /**
         * Copies the first map and replaces each key of the second with the absolute difference,
         * so a key found only in the second yields its own value. Example: {10: 500, 11: 300}
         * minus {10: 200, 12: 100} gives {10: 300, 11: 300, 12: 100}.
         */
        private HashMap<Integer, Long> subtractHashMaps(HashMap<Integer, Long> one, HashMap<Integer, Long> two)
        {
            HashMap<Integer, Long> map = new HashMap<>(one);
            for (Map.Entry<Integer, Long> entry : two.entrySet())
            {
                Long currVal = map.get(entry.getKey());
                if (currVal == null)
                {
                    currVal = new Long(0);
                }

                long newValue = currVal - entry.getValue();
                newValue = Math.abs(newValue);
                map.put(entry.getKey(), newValue);
            }

            return map;
        }

        /**
         * Stores the latest cumulative reading for the PID, replacing the earlier one.
         */
        public void setCpuTimeCurrent(int pid, long cpuTime)
        {
            mCpuTimeCurrent.put(pid, cpuTime);
        }

        /**
         * Snapshots the Current values at plugging. The map is copied, so later refreshes do not
         * change the snapshot.
         */
        public void notePlugIn(int batteryLevel)
        {
            mSentBytesBackgroundAtPlug = mSentBytesBackgroundCurrent;
            mSentBytesForegroundAtPlug = mSentBytesForegroundCurrent;
            mReceivedBytesBackgroundAtPlug = mReceivedBytesBackgroundCurrent;
            mReceivedBytesForegroundAtPlug = mReceivedBytesForegroundCurrent;
            mCpuTimeAtPlug = new HashMap<>(mCpuTimeCurrent);
        }

        /**
         * Snapshots at unplugging, then either resets to a full-charge baseline above 90 percent
         * or adds the plugged stretch to the DuringPlug values. The CPU difference goes through
         * subtractHashMaps, so it is taken per PID and is never negative.
         */
        public void noteUnplug(int batteryLevel)
        {
            mSentBytesBackgroundAtUnplug = mSentBytesBackgroundCurrent;
            mSentBytesForegroundAtUnplug = mSentBytesForegroundCurrent;
            mReceivedBytesBackgroundAtUnplug = mReceivedBytesBackgroundCurrent;
            mReceivedBytesForegroundAtUnplug = mReceivedBytesForegroundCurrent;
            mCpuTimeAtUnplug = new HashMap<>(mCpuTimeCurrent);

            if (batteryLevel > 90)
            {
                mSentBytesBackgroundDuringPlug = 0;
                mSentBytesForegroundDuringPlug = 0;
                mReceivedBytesBackgroundDuringPlug = 0;
                mReceivedBytesForegroundDuringPlug = 0;
                mCpuTimeDuringPlug.clear();


                mSentBytesBackgroundAtFullCharge = mSentBytesBackgroundCurrent;
                mSentBytesForegroundAtFullCharge = mSentBytesForegroundCurrent;
                mReceivedBytesBackgroundAtFullCharge = mReceivedBytesBackgroundCurrent;
                mReceivedBytesForegroundAtFullCharge = mReceivedBytesForegroundCurrent;
                mCpuTimeAtFullCharge = new HashMap<>(mCpuTimeCurrent);
                mCpuTimeAtReboot = 0;

                mSentBytesBackgroundAtReboot = 0;
                mSentBytesForegroundAtReboot = 0;
                mReceivedBytesBackgroundAtReboot = 0;
                mReceivedBytesForegroundAtReboot = 0;

            }
            else
            {
                mSentBytesBackgroundDuringPlug += (mSentBytesBackgroundAtUnplug - mSentBytesBackgroundAtPlug);
                mSentBytesForegroundDuringPlug += (mSentBytesForegroundAtUnplug - mSentBytesForegroundAtPlug);
                mReceivedBytesBackgroundDuringPlug += (mReceivedBytesBackgroundAtUnplug - mReceivedBytesBackgroundAtPlug);
                mReceivedBytesForegroundDuringPlug += (mReceivedBytesForegroundAtUnplug - mReceivedBytesForegroundAtPlug);
                mCpuTimeDuringPlug = sumHashMaps(mCpuTimeDuringPlug, subtractHashMaps(mCpuTimeAtUnplug, mCpuTimeAtPlug));
            }
        }

        @Override
        public String toString()
        {

            return "[AppStatTracker" + ":\n" +
                        "\tmUid=" + mUid + "\n" +
                        "\tmProcessNames=" + mProcessNames + "\n" +
                        "\tmCpuTimeDuringPlug=" + mCpuTimeDuringPlug + "\n" +
                        "\tmCpuTimeAtUnplug=" + mCpuTimeAtUnplug + "\n" +
                        "\tmCpuTimeAtPlug=" + mCpuTimeAtPlug + "\n" +
                        "\tmCpuTimeAtFullCharge=" + mCpuTimeAtFullCharge + "\n" +
                        "\tmCpuTimeCurrent=" + mCpuTimeCurrent + "\n" +
                        "\tmCpuTimeAtReboot=" + mCpuTimeAtReboot + "\n" +

                        "\tmSentBytesBackgroundCurrent=" + mSentBytesBackgroundCurrent + "\n" +
                        "\tmSentBytesForegroundCurrent=" + mSentBytesForegroundCurrent + "\n" +
                        "\tmSentBytesBackgroundDuringPlug=" + mSentBytesBackgroundDuringPlug + "\n" +
                        "\tmSentBytesForegroundDuringPlug=" + mSentBytesForegroundDuringPlug + "\n" +
                        "\tmSentBytesBackgroundAtUnplug=" + mSentBytesBackgroundAtUnplug + "\n" +
                        "\tmSentBytesForegroundAtUnplug=" + mSentBytesForegroundAtUnplug + "\n" +
                        "\tmSentBytesBackgroundAtPlug=" + mSentBytesBackgroundAtPlug + "\n" +
                        "\tmSentBytesForegroundAtPlug=" + mSentBytesForegroundAtPlug + "\n" +
                        "\tmSentBytesBackgroundAtFullCharge=" + mSentBytesBackgroundAtFullCharge + "\n" +
                        "\tmSentBytesForegroundAtFullCharge=" + mSentBytesForegroundAtFullCharge + "\n" +
                        "\tmSentBytesBackgroundAtReboot=" + mSentBytesBackgroundAtReboot + "\n" +
                        "\tmSentBytesForegroundAtReboote=" + mSentBytesForegroundAtReboot + "\n" +
                        "\tmReceivedBytesBackgroundCurrent=" + mReceivedBytesBackgroundCurrent + "\n" +
                        "\tmReceivedBytesForegroundCurrent=" + mReceivedBytesForegroundCurrent + "\n" +
                        "\tmReceivedBytesBackgroundDuringPlug=" + mReceivedBytesBackgroundDuringPlug + "\n" +
                        "\tmReceivedBytesForegroundDuringPlug=" + mReceivedBytesForegroundDuringPlug + "\n" +
                        "\tmReceivedBytesBackgroundAtUnplug=" + mReceivedBytesBackgroundAtUnplug + "\n" +
                        "\tmReceivedBytesForegroundAtUnplug=" + mReceivedBytesForegroundAtUnplug + "\n" +
                        "\tmReceivedBytesBackgroundAtPlug=" + mReceivedBytesBackgroundAtPlug + "\n" +
                        "\tmReceivedBytesForegroundAtPlug=" + mReceivedBytesForegroundAtPlug + "\n" +
                        "\tmReceivedBytesBackgroundAtFullCharge=" + mReceivedBytesBackgroundAtFullCharge + "\n" +
                        "\tmReceivedBytesForegroundAtFullCharge=" + mReceivedBytesForegroundAtFullCharge + "\n" +
                        "\tmReceivedBytesBackgroundAtReboot=" + mReceivedBytesBackgroundAtReboot + "\n" +
                        "\tmReceivedBytesForegroundAtReboot=" + mReceivedBytesForegroundAtReboot + "]";
        }

        /**
         * Compares every field with non-short-circuit &, the process name lists included.
         */
        @Override
        public boolean equals(Object o)
        {
            AppStatTracker otherAppStat = (AppStatTracker) o;

            return ((mCpuTimeAtFullCharge.equals(otherAppStat.mCpuTimeAtFullCharge)) &
                        (mCpuTimeAtPlug.equals(otherAppStat.mCpuTimeAtPlug)) &
                        (mCpuTimeAtUnplug.equals(otherAppStat.mCpuTimeAtUnplug)) &
                        (mCpuTimeCurrent.equals(otherAppStat.mCpuTimeCurrent)) &
                        (mCpuTimeDuringPlug.equals(otherAppStat.mCpuTimeDuringPlug)) &
                        (mCpuTimeAtReboot == otherAppStat.mCpuTimeAtReboot) &
                        (mProcessNames.equals(otherAppStat.mProcessNames)) &
                        (mReceivedBytesBackgroundCurrent == otherAppStat.mReceivedBytesBackgroundCurrent) &
                        (mReceivedBytesForegroundCurrent == otherAppStat.mReceivedBytesForegroundCurrent) &
                        (mReceivedBytesBackgroundAtFullCharge == otherAppStat.mReceivedBytesBackgroundAtFullCharge) &
                        (mReceivedBytesForegroundAtFullCharge == otherAppStat.mReceivedBytesForegroundAtFullCharge) &
                        (mReceivedBytesBackgroundAtPlug == otherAppStat.mReceivedBytesBackgroundAtPlug) &
                        (mReceivedBytesForegroundAtPlug == otherAppStat.mReceivedBytesForegroundAtPlug) &
                        (mReceivedBytesBackgroundAtUnplug == otherAppStat.mReceivedBytesBackgroundAtUnplug) &
                        (mReceivedBytesForegroundAtUnplug == otherAppStat.mReceivedBytesForegroundAtUnplug) &
                        (mReceivedBytesBackgroundDuringPlug == otherAppStat.mReceivedBytesBackgroundDuringPlug) &
                        (mReceivedBytesForegroundDuringPlug == otherAppStat.mReceivedBytesForegroundDuringPlug) &
                        (mReceivedBytesBackgroundAtReboot == otherAppStat.mReceivedBytesBackgroundAtReboot) &
                        (mReceivedBytesForegroundAtReboot == otherAppStat.mReceivedBytesForegroundAtReboot) &
                        (mSentBytesBackgroundCurrent == otherAppStat.mSentBytesBackgroundCurrent) &
                        (mSentBytesForegroundCurrent == otherAppStat.mSentBytesForegroundCurrent) &
                        (mSentBytesBackgroundAtFullCharge == otherAppStat.mSentBytesBackgroundAtFullCharge) &
                        (mSentBytesForegroundAtFullCharge == otherAppStat.mSentBytesForegroundAtFullCharge) &
                        (mSentBytesBackgroundAtPlug == otherAppStat.mSentBytesBackgroundAtPlug) &
                        (mSentBytesForegroundAtPlug == otherAppStat.mSentBytesForegroundAtPlug) &
                        (mSentBytesBackgroundAtUnplug == otherAppStat.mSentBytesBackgroundAtUnplug) &
                        (mSentBytesForegroundAtUnplug == otherAppStat.mSentBytesForegroundAtUnplug) &
                        (mSentBytesBackgroundDuringPlug == otherAppStat.mSentBytesBackgroundDuringPlug) &
                        (mSentBytesForegroundDuringPlug == otherAppStat.mSentBytesForegroundDuringPlug) &
                        (mSentBytesBackgroundAtReboot == otherAppStat.mSentBytesBackgroundAtReboot) &
                        (mSentBytesForegroundAtReboot == otherAppStat.mSentBytesForegroundAtReboot) &
                        (mUid == otherAppStat.mUid));
        }
    }

    /**
     * Selects the period the getters report. UNPLUGGED means since the last unplug. FULL_CHARGE
     * means since the last unplug above 90 percent, with plugged time excluded and totals from
     * before a reboot added.
     */
    public enum EStatsSince
    {
        UNPLUGGED,
        FULL_CHARGE;
    }

    /**
     * Timers persist their type by ordinal, so existing constants must keep their positions.
     */
    public enum EStatTimerType
    {
        PHONE,
        PHONE_RADIO,
        PHONE_RADIO_DATA,
        SCREEN,
        WIFI,
        WIFI_CONNECTED,
        BLUETOOTH,
        BLUETOOTH_CONNECTED,
        GPS,
        DEVICE_IDLE,
        DEVICE_IDLE_LIGHT,
        UNKNOWN;

        /**
         * Returns a fixed label for each type. UNKNOWN, and any constant without a case, gets the
         * label UNKNOWN.
         */
        public String toString()
        {
            String retVal = "UNKNOWN";
            switch (this)
            {
                case PHONE:
                    retVal = "PHONE";
                    break;
                case PHONE_RADIO:
                    retVal = "PHONE_RADIO";
                    break;
                case PHONE_RADIO_DATA:
                    retVal = "PHONE_RADIO_DATA";
                    break;
                case SCREEN:
                    retVal = "SCREEN";
                    break;
                case WIFI:
                    retVal = "WIFI";
                    break;
                case WIFI_CONNECTED:
                    retVal = "WIFI_CONNECTED:";
                    break;
                case BLUETOOTH:
                    retVal = "BLUETOOTH";
                    break;
                case BLUETOOTH_CONNECTED:
                    retVal = "BLUETOOTH_CONNECTED";
                    break;
                case GPS:
                    retVal = "GPS";
                    break;
                case DEVICE_IDLE:
                    retVal = "DEVICE_IDLE";
                    break;
                case DEVICE_IDLE_LIGHT:
                    retVal = "DEVICE_IDLE_LIGHT";
                    break;
            }

            return retVal;
        }
    }
}
