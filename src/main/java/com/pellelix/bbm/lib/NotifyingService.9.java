package com.pellelix.bbm.lib;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class NotifyingService extends Service {
    public final static String TAG = NotifyingService.class.getName();

    public static Intent LATEST_BATTERY_INTENT = null;

    public static boolean DEBUG_PERF = true;

    public static enum EBatteryInfoServiceState {
        NORMAL,
        HELPER_SERVICE_CONNECTED,
        HELPER_SERVICE_DISCONNECTED,
        HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION,
        HELPER_SERVICE_NOT_NEEDED,
        HELPER_SERVICE_NONE,
        NOT_INITIALIZED,
    }

    /**
     * Only HELPER_SERVICE_NONE and HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION route getStats to
     * the local path when raw stats are null.
     */
    public EBatteryInfoServiceState mBatteryInfoServiceState = EBatteryInfoServiceState.NOT_INITIALIZED;
    public boolean mFailedToObtainPhoneStatsDueToPermissionNotGranted = false;

    private int mBattStatsSinceWhich = BatteryStatsConstants.STATS_SINCE_UNPLUGGED;
    private boolean mLastUsedLocalStats = false;

    public static StatBean LATEST_STATS;
    public static StatBean LATEST_STATS_UNPLUGGED_REF; //Used on Q and later as the reference for the stats since unplugged
    public static StatTrackerBean STAT_TRACKER;
    public static StatTrackerBean STAT_TRACKER_HISTORY_ONLY;

    private long mRawStatsCollectionRealtime = 0;

    //Stats taken while on battery, keyed (and sorted) by elapsed realtime.
    protected SortedMap<Long, StatBean> mStatRefTime = Collections.synchronizedSortedMap(new TreeMap<Long, StatBean>());

    private int mBattDischargeLevelCurr = 0;

    /**
     * Historical power used per percent of battery, -1 when not known.
     */
    private double mHistoricalPowerPerPercent = -1;
    private long mLastTimeGetStatsWasCalled = 0;

    private MonitorStatsBroadcastReceiver mStatMonitorReceiver = null;

    /**
     * Reads until read() returns 0 or less. The buffer grows only when available() reports more
     * than the free space, so once it is full and available() is 0 the loop ends. The returned
     * array can be longer than the bytes read, and any unfilled tail stays zero. For example,
     * buffSize 8, 8 bytes read and available 5 gives a new 13-byte array.
     */
    protected static byte[] readFully(FileInputStream stream, int buffSize) throws IOException {
        byte[] buffer = new byte[buffSize];
        int bufSize = 0;

        for (int readin; (readin = stream.read(buffer, bufSize, buffer.length - bufSize)) > 0; ) {
            bufSize += readin;
            int available = stream.available();
            if (available > (buffer.length - bufSize)) {
                byte[] temp = new byte[available + bufSize];
                System.arraycopy(buffer, 0, temp, 0, bufSize);
                buffer = temp;
            }
        }

        return buffer;
    }

    public StatBean getStats() {
        return getStats(mBattStatsSinceWhich, true, false);
    }

    public StatBean getStats(int currBattStatsCap, boolean shouldUpdateLatestStats) {
        return getStats(currBattStatsCap, shouldUpdateLatestStats, false);
    }

    public StatBean getStats(int currBattStatsCap, boolean shouldUpdateLatestStats, boolean isBootStatCall) {
        long currentTime = SystemClock.elapsedRealtime();
        mLastTimeGetStatsWasCalled = currentTime;
        Object batteryStatsRaw = getStatsRaw(true);

        long etime = 0;
        if (DEBUG_PERF) {
            etime = SystemClock.elapsedRealtime();
            Log.d(TAG, "Raw Stats Took: " + (etime - currentTime));
        }
        // The reference is loaded from disk once per process and only outside boot calls. It is
        // reloaded after cleanup deletes the file and the field is cleared elsewhere.
        if (isBootStatCall == false && Utilities.isAndroidQorLater() && LATEST_STATS_UNPLUGGED_REF == null) {
            LATEST_STATS_UNPLUGGED_REF = StatBean.readFromFile(this, "stat_ref_since_unplugged.bin");
        }

        StatBean stats = null; // By default will be null;
        try {
            if (batteryStatsRaw != null) {
                // Switching between raw and local stats triggers one cleanup per change, since
                // derived data from the two sources is not mixed.
                if (mLastUsedLocalStats == true) {
                    mLastUsedLocalStats = false;
                    cleanupAfterChangingStatSource();
                }

                // One realtime/uptime snapshot feeds both the since-charged and since-unplugged
                // reads, so the two results cover the same end point.
                long startRealtime = SystemClock.elapsedRealtime();
                long uptime = SystemClock.uptimeMillis();
                long realtime = SystemClock.elapsedRealtime();

                stats = getPowerSince(batteryStatsRaw, startRealtime, uptime, currBattStatsCap);
                /*
                 * On Android Q and later the stats since unplugged are taken relative to the stored reference.
                 * */
                if (isBootStatCall == false
                        && currBattStatsCap == BatteryStatsConstants.STATS_SINCE_UNPLUGGED
                        && Utilities.isAndroidQorLater()) {
                    // On Q and later the unplugged figures are the raw values minus the stored
                    // reference. Boot calls skip the diff.
                    stats = StatBean.diffBean(stats, LATEST_STATS_UNPLUGGED_REF);
                }

                if (DEBUG_PERF) {
                    etime = SystemClock.elapsedRealtime();
                    Log.d(TAG, "getPowerSince Took: " + (etime - realtime));
                }

                if (currBattStatsCap == BatteryStatsConstants.STATS_SINCE_CHARGED) {
                    StatBean statsUnplugged = null;

                    if (isBootStatCall == false) {
                        if (Utilities.isAndroidQorLater()) {
                            // Here stats holds since-charged values, and the reference diff turns
                            // them into since-unplugged values.
                            statsUnplugged = StatBean.diffBean(stats, LATEST_STATS_UNPLUGGED_REF);
                        } else {
                            statsUnplugged = getPowerSince(batteryStatsRaw, startRealtime, uptime, BatteryStatsConstants.STATS_SINCE_UNPLUGGED);
                        }
                    } else { //Boot stat calls leave the unplugged values empty
                        statsUnplugged = new StatBean();
                    }

                    stats.batRealtimeSinceUnpluggedMs = statsUnplugged.batRealtimeSinceMs;
                    stats.powerSinceUnplugged = statsUnplugged.powerSince;
                    stats.heldAwakeTimeUnpluggedMs = statsUnplugged.heldAwakeTimeMs;
                    stats.screenOnUnpluggedMs = statsUnplugged.screenOnMs;
                    stats.screenDozeUnpluggedMs = statsUnplugged.screenDozeUnpluggedMs;

                    stats.dozeTimeUnpluggedMs = statsUnplugged.dozeTimeMs;
                    stats.dozeTimeLightUnpluggedMs = statsUnplugged.dozeTimeLightMs;

                    stats.dozeTimeIncludingMaintenanceUnpluggedMs = statsUnplugged.dozeTimeIncludingMaintenanceMs;
                    stats.dozeTimeLightIncludingMaintenanceUnpluggedMs = statsUnplugged.dozeTimeLightIncludingMaintenanceMs;

                } else {
                    stats.batRealtimeSinceUnpluggedMs = stats.batRealtimeSinceMs;
                    stats.powerSinceUnplugged = stats.powerSince;
                    stats.heldAwakeTimeUnpluggedMs = stats.heldAwakeTimeMs;
                    stats.screenOnUnpluggedMs = stats.screenOnMs;
                    stats.screenDozeUnpluggedMs = stats.screenDozeUnpluggedMs;

                    stats.dozeTimeUnpluggedMs = stats.dozeTimeMs;
                    stats.dozeTimeLightUnpluggedMs = stats.dozeTimeLightMs;
                    stats.dozeTimeIncludingMaintenanceUnpluggedMs = stats.dozeTimeIncludingMaintenanceMs;
                    stats.dozeTimeLightIncludingMaintenanceUnpluggedMs = stats.dozeTimeLightIncludingMaintenanceMs;

                }

                if (STAT_TRACKER_HISTORY_ONLY == null) {
                    STAT_TRACKER_HISTORY_ONLY = StatTrackerBean.readFromDisk(this, 0, false, "history_stats", true);
                }
            } else if (mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_NONE || mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION) {

                if (mLastUsedLocalStats == false) {
                    mLastUsedLocalStats = true;
                    cleanupAfterChangingStatSource();
                }

                if (STAT_TRACKER == null) {
                    // LATEST_BATTERY_INTENT must be set before the local path first runs. A null
                    // here throws, the catch below leaves stats null, and an empty bean is
                    // returned.
                    boolean isCharging = LATEST_BATTERY_INTENT.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                    int currBattLevel = LATEST_BATTERY_INTENT.getIntExtra("level", 0);
                    int maxBattLevel = LATEST_BATTERY_INTENT.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // Level is scaled to a percentage. For example, level 150 and scale 200 give
                    // 75. A missing scale defaults to 100 and a missing level to 0.
                    int realPercentageLeft = (int) (((double) currBattLevel / maxBattLevel) * 100);

                    STAT_TRACKER = StatTrackerBean.readFromDisk(getApplicationContext(), realPercentageLeft, isCharging);
                }

                // The receiver and phone listener are registered only once per service instance.
                if (mStatMonitorReceiver == null) {
                    mStatMonitorReceiver = new MonitorStatsBroadcastReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                    intentFilter.addAction(Intent.ACTION_SCREEN_ON);

                    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

                    // Wi-Fi actions are only added when ACCESS_WIFI_STATE is granted.
                    if (getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    } else {
                        Log.w(TAG, "No WIFI_STATE_CHANGED_ACTION permission - you likely need to update your app as you're not using the KitKat based version...");
                    }
                    intentFilter.addAction("android.location.GPS_ENABLED_CHANGE");

                    // Device idle broadcasts are only requested on the versions that send them.
                    if (Utilities.isAndroidMorLater()) {
                        intentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
                    }

                    if (Utilities.isAndroidNorLater()) {
                        intentFilter.addAction(MonitorStatsBroadcastReceiver.ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED);
                    }

                    registerReceiver(mStatMonitorReceiver, intentFilter);
                    mStatMonitorReceiver.registerPhoneStateListener(this);

                    if (mStatMonitorReceiver.hasReadPhoneStatePermission() == false) {
                        mFailedToObtainPhoneStatsDueToPermissionNotGranted = true;
                    } else {
                        mFailedToObtainPhoneStatsDueToPermissionNotGranted = false;
                    }
                }

                long startRealtime = SystemClock.elapsedRealtime();
                long uptime = SystemClock.uptimeMillis();

                stats = getPowerSinceKitKat(startRealtime, uptime, currBattStatsCap);
                if (currBattStatsCap == BatteryStatsConstants.STATS_SINCE_CHARGED) {
                    StatBean statsUnplugged = getPowerSinceKitKat(startRealtime, uptime, BatteryStatsConstants.STATS_SINCE_UNPLUGGED);
                    stats.batRealtimeSinceUnpluggedMs = statsUnplugged.batRealtimeSinceMs;
                    stats.powerSinceUnplugged = statsUnplugged.powerSince;
                    stats.heldAwakeTimeUnpluggedMs = statsUnplugged.heldAwakeTimeMs;
                    stats.screenOnUnpluggedMs = statsUnplugged.screenOnMs;
                    stats.dozeTimeUnpluggedMs = statsUnplugged.dozeTimeMs;
                    stats.dozeTimeLightUnpluggedMs = statsUnplugged.dozeTimeLightMs;
                    stats.dozeTimeIncludingMaintenanceUnpluggedMs = statsUnplugged.dozeTimeIncludingMaintenanceMs;
                    stats.dozeTimeLightIncludingMaintenanceUnpluggedMs = statsUnplugged.dozeTimeLightIncludingMaintenanceMs;
                } else {
                    stats.batRealtimeSinceUnpluggedMs = stats.batRealtimeSinceMs;
                    stats.powerSinceUnplugged = stats.powerSince;
                    stats.heldAwakeTimeUnpluggedMs = stats.heldAwakeTimeMs;
                    stats.screenOnUnpluggedMs = stats.screenOnMs;
                    stats.dozeTimeUnpluggedMs = stats.dozeTimeMs;
                    stats.dozeTimeLightUnpluggedMs = stats.dozeTimeLightMs;
                    stats.dozeTimeIncludingMaintenanceUnpluggedMs = stats.dozeTimeIncludingMaintenanceMs;
                    stats.dozeTimeLightIncludingMaintenanceUnpluggedMs = stats.dozeTimeLightIncludingMaintenanceMs;

                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "ERROR: ", ex);
        }

        if (stats != null) {
            // On the first call, move the temporary averages over to the permanent ones when they are newer
            // than the time since unplugged or when we're not on battery.
            if (mFirstGetStatsCall == true) {
                mFirstGetStatsCall = false;
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                long lastTimeTempWritten = SP.getLong("preferences_averages_temp_last_written", -1);
                // A value of -1 means the temp averages were never written. Otherwise they are
                // copied when written later than the unplugged realtime or when not on battery.
                if (lastTimeTempWritten > 0 && (lastTimeTempWritten > stats.batRealtimeSinceUnpluggedMs || stats.onBattery == false)) {
                    copyAveragesFromTempToPerm();
                }
            }

            if (stats.onBattery == true) {
                // A key later than the current realtime cannot come from this boot, so the whole
                // reference set is dropped.
                if (mStatRefTime.isEmpty() == false && mStatRefTime.lastKey() > SystemClock.elapsedRealtime()) {
                    //Keys newer than the current realtime can't be right - so do an entire reset.
                    mStatRefTime.clear();
                } else {
                    // get rid of records that are older than 2 hours
                    long twoHoursAgo = SystemClock.elapsedRealtime() - (1000 * 60 * 60 * 2);
                    if (mStatRefTime.size() > 0 && mStatRefTime.firstKey() < twoHoursAgo) {
                        // tailMap keeps keys at or after the cutoff. Later puts into this view
                        // must not be below the cutoff, which holds because elapsedRealtime never
                        // goes backwards.
                        mStatRefTime = mStatRefTime.tailMap(twoHoursAgo);
                    }
                }
            } else {
                mStatRefTime.clear();
            }

            currentTime = SystemClock.elapsedRealtime();
            // Estimates are filled before the current bean is added to the reference map, so they
            // only use earlier references.
            fillInStatsEstimates(stats);
            if (DEBUG_PERF) {
                etime = SystemClock.elapsedRealtime();
                Log.d(TAG, "fillInStatsEstimate Took: " + (etime - currentTime));
            }

            if (stats.onBattery == true) {
                // Only on-battery beans are kept as references. Any off-battery call clears them
                // above.
                mStatRefTime.put(SystemClock.elapsedRealtime(), stats);
            }
        } else {
            // Callers never receive null. A failed read yields a bean with isEmpty set.
            stats = new StatBean();
            stats.isEmpty = true;
            Log.e(TAG, "ERROR:  StatBean is null...why?" + mBatteryInfoServiceState);
        }

        // LATEST_STATS is replaced only when the caller asks, so side queries with another cap do
        // not overwrite it.
        if (shouldUpdateLatestStats == true) {
            LATEST_STATS = stats;
        }

        return stats;
    }

    /**
     * Resets everything derived from the previous stat source. The -1 power per percent marks it
     * as unknown until recalculated. The files are deleted before the preferences are committed.
     */
    private void cleanupAfterChangingStatSource() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("preferences_last_used_local_stats", mLastUsedLocalStats);

        //Clear the stored power per percent so it gets recalculated from the current source.
        editor.putString("preferences_power_per_percent", "");
        mHistoricalPowerPerPercent = -1;

        //Flush all the in memory calculation mechanisms.
        STAT_TRACKER = null;
        STAT_TRACKER_HISTORY_ONLY = null;

        deleteFile("latest_stats");
        deleteFile("history_stats");
        deleteFile("stat_ref_cache.bin");
        deleteFile("stat_ref_screen_off.bin");
        deleteFile("stat_ref_since_unplugged.bin");

        editor.commit();
    }

    /**
     * Returns history from the system stats or, on the local path, from STAT_TRACKER. When neither
     * source is available it returns an empty list.
     */
    public ArrayList<StatBean.HistoryItem> getAllHistoryItems() {
        ArrayList<StatBean.HistoryItem> historyItems = new ArrayList<>();

        Object batteryStatsRaw = getStatsRaw(false);
        if (batteryStatsRaw == null && STAT_TRACKER == null) {
            // This really means we had errors...
            Log.d(TAG, "ERROR: Unable to get battery stats - something bad is going on...");
            return historyItems;
        }

        long startTime = System.currentTimeMillis();

        // Every state other than the two local-stat states reads the system history.
        if ((mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_NONE || mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION) == false) {
            //Make sure we have stats to read and iterate through
            if (STAT_TRACKER_HISTORY_ONLY != null) {
                historyItems = STAT_TRACKER_HISTORY_ONLY.getHistoryItems();
            } else {
                historyItems = null;
            }

            if (historyItems == null) {
                historyItems = new ArrayList<StatBean.HistoryItem>();
            }

            StatBean.HistoryItem markerHistoryItem = new StatBean.HistoryItem();
            //Get the last real historyItem we have processed, skipping items that only hold CPU info.
            if (historyItems.size() > 0) {
                for (int x = historyItems.size() - 1; x >= 0; --x) {
                    StatBean.HistoryItem tempHistoryItem = historyItems.get(x);
                    if ((tempHistoryItem.states & StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG) != StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG) {
                        markerHistoryItem = tempHistoryItem;
                        break;
                    }
                }
            }


            // True when the last processed record is still in the history (or there was nothing processed yet)
            boolean foundLastProcessedRecord = false;
            StatBean.HistoryItem addHistoryItem = null;
            try {
                Class BatteryStatsImpl = Class.forName("com.android.internal.os.BatteryStatsImpl");
                Class HistoryItem = Class.forName("android.os.BatteryStats$HistoryItem");

                boolean isThereHistory = (boolean) getMethod(BatteryStatsImpl, "startIteratingHistoryLocked").invoke(batteryStatsRaw);
                if (isThereHistory == true) {
                    Class<?> HistoryItemClass = Class.forName("android.os.BatteryStats$HistoryItem");
                    Object historyItemObj = HistoryItemClass.newInstance();

                    Method getHistoryBaseTime = getMethod(BatteryStatsImpl, "getHistoryBaseTime");
                    // The base time is shifted by the realtime recorded when the raw stats were
                    // collected, so the offsets below are measured against that moment.
                    long historyBaseTime = (Long) getHistoryBaseTime.invoke(batteryStatsRaw) + mRawStatsCollectionRealtime;

                    long now = System.currentTimeMillis();
                    Field historyItemTimeField = HistoryItemClass.getDeclaredField("time");
                    historyItemTimeField.setAccessible(true);

                    Field historyItemCmdField = HistoryItemClass.getDeclaredField("cmd");
                    historyItemCmdField.setAccessible(true);

                    Field historyItemBatLevelField = HistoryItemClass.getDeclaredField("batteryLevel");
                    historyItemBatLevelField.setAccessible(true);

                    Field historyItemPlugTypeField = HistoryItemClass.getDeclaredField("batteryPlugType");
                    historyItemPlugTypeField.setAccessible(true);

                    Field historyItemBatTempField = HistoryItemClass.getDeclaredField("batteryTemperature");
                    historyItemBatTempField.setAccessible(true);

                    Field historyItemStatesField = HistoryItemClass.getDeclaredField("states");
                    historyItemStatesField.setAccessible(true);

                    Field historyItemState2Field = null;
                    // states2 is only read on SDK 21 and later. The field stays null otherwise,
                    // and every read below is guarded by the same check.
                    if (Build.VERSION.SDK_INT >= 21) {
                        historyItemState2Field = HistoryItemClass.getDeclaredField("states2");
                        historyItemState2Field.setAccessible(true);
                    }

                    if (historyItems.size() == 0) {
                        foundLastProcessedRecord = true;
                    }

                    Method getNextHistoryLocked = getMethod(BatteryStatsImpl, "getNextHistoryLocked", HistoryItem);
                    while ((boolean) getNextHistoryLocked.invoke(batteryStatsRaw, historyItemObj) == true) {
                        long rawHistoryEntryTime = historyItemTimeField.getLong(historyItemObj);
                        // Raw history times count from the same origin as the history base time,
                        // so the entry lies (historyBaseTime - raw) ms before now. For example,
                        // now = 1,000,000, historyBaseTime = 50,000 and raw = 40,000 give
                        // 1,000,000 - 10,000 = 990,000.
                        long currentHistoryEntryTime = now - (historyBaseTime - rawHistoryEntryTime);

                        // Have we already processed this record yet?
                        if (rawHistoryEntryTime > markerHistoryItem.origTime) {
                            addHistoryItem = new StatBean.HistoryItem();

                            addHistoryItem.origTime = rawHistoryEntryTime; // Raw time of the stats entry
                            addHistoryItem.time = currentHistoryEntryTime; // Wall clock time of the stats entry
                            addHistoryItem.batteryLevel = historyItemBatLevelField.getByte(historyItemObj);
                            addHistoryItem.batteryPlugType = historyItemPlugTypeField.getByte(historyItemObj);

                            // Up to SDK 19 the temperature field is a char. It is masked to 16
                            // bits and narrowed to short to match the later short field.
                            if (Build.VERSION.SDK_INT <= 19) {
                                addHistoryItem.batteryTemperature = (short) (historyItemBatTempField.getChar(historyItemObj) & 0xffff);
                            } else {
                                addHistoryItem.batteryTemperature = historyItemBatTempField.getShort(historyItemObj);
                            }

                            addHistoryItem.states = historyItemStatesField.getInt(historyItemObj);
                            if (Build.VERSION.SDK_INT >= 21) {
                                addHistoryItem.states2 = historyItemState2Field.getInt(historyItemObj);
                            }

                            STAT_TRACKER_HISTORY_ONLY.addHistoryRecord(addHistoryItem);
                        } else if (rawHistoryEntryTime == markerHistoryItem.origTime) {
                            foundLastProcessedRecord = true;
                        }
                    }

                    // The second pass has no time filter and re-adds every entry currently in the
                    // system history.
                    if (foundLastProcessedRecord == false) {
                        //if we think history stats have reset - then iterate through all of them again...
                        Log.d(TAG, "History stats were reset - we'll pull all the new stats in...");

                        isThereHistory = (boolean) getMethod(BatteryStatsImpl, "startIteratingHistoryLocked").invoke(batteryStatsRaw);
                        if (isThereHistory == true) {
                            while ((boolean) getMethod(BatteryStatsImpl, "getNextHistoryLocked", HistoryItem).invoke(batteryStatsRaw, historyItemObj) == true) {
                                long rawHistoryTime = historyItemTimeField.getLong(historyItemObj);
                                addHistoryItem = new StatBean.HistoryItem();

                                addHistoryItem.origTime = rawHistoryTime; // Raw time of the stats entry

                                addHistoryItem.time = now - (historyBaseTime - rawHistoryTime); // Wall clock time of the stats entry
                                addHistoryItem.batteryLevel = historyItemBatLevelField.getByte(historyItemObj);
                                addHistoryItem.batteryPlugType = historyItemPlugTypeField.getByte(historyItemObj);

                                if (Build.VERSION.SDK_INT <= 19) {
                                    addHistoryItem.batteryTemperature = (short) (historyItemBatTempField.getChar(historyItemObj) & 0xffff);
                                } else {
                                    addHistoryItem.batteryTemperature = historyItemBatTempField.getShort(historyItemObj);
                                }
                                addHistoryItem.states = historyItemStatesField.getInt(historyItemObj);
                                if (Build.VERSION.SDK_INT >= 21) {
                                    addHistoryItem.states2 = historyItemState2Field.getInt(historyItemObj);
                                }
                                STAT_TRACKER_HISTORY_ONLY.addHistoryRecord(addHistoryItem);
                            }
                        }
                    }

                    // Nothing is attached, purged or written unless at least one record was added.
                    // CPU info goes onto the last added item, and the store is capped at 4000
                    // records before being re-read and saved.
                    if (addHistoryItem != null) {
                        StatTrackerBean.addCpuInfoForHistoryItem(addHistoryItem);

                        STAT_TRACKER_HISTORY_ONLY.purgeOldHistoryRecords(4000);

                        historyItems = STAT_TRACKER_HISTORY_ONLY.getHistoryItems();

                        STAT_TRACKER_HISTORY_ONLY.writeToDisk(this, mBattDischargeLevelCurr, "history_stats");
                    }
                }
            } catch (NoSuchMethodException ex) {
                // A missing history method is logged only at debug level, and whatever was already
                // loaded is returned.
                Log.d(TAG, "No support for battery history - likely 2.1", ex);
            } catch (Exception ex) {
                Log.e(TAG, "ERROR: Unable to get battery stats - something bad is going on...", ex);
            }

            // Flag the first item as coming from the built-in history
            if (historyItems.size() > 0) {
                historyItems.get(0).mIsBuiltInHistoryItem = true;
            }
        } else { //Users without "helper" app, meaning the user doesn't have battery stat permission enabled
            if (STAT_TRACKER != null) {
                historyItems = STAT_TRACKER.getHistoryItems();
            }
        }

        if (historyItems != null && historyItems.size() > 0) {
            try {
                // Sorting uses HistoryItem's natural order. A NullPointerException keeps the
                // unsorted list, and an IllegalArgumentException returns an empty list.
                Collections.sort(historyItems);
            } catch (NullPointerException ex) {
                Log.e(TAG, "Null Pointer sorting - ignoring, but this shouldn't happen...", ex);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "Failed sorting - we'll return an empty list as this is really bad...", ex);
                historyItems = new ArrayList<StatBean.HistoryItem>();
            }

        }

        //Log how long retrieving the history took.
        long etime = System.currentTimeMillis();
        Log.d(TAG, "History Retrieved in ms: " + (etime - startTime));
        return historyItems;
    }

    /**
     * Ensures the temp-to-permanent averages check in getStats runs once per service instance.
     */
    private boolean mFirstGetStatsCall = true;

}
