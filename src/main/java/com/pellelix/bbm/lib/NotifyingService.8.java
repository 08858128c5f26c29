package com.pellelix.bbm.lib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.activities.MainActivity;
import com.pellelix.bbm.rootcompanion.IBatteryStatsService;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A Service that estimates battery time left and builds the battery status notification. It reads
 * system battery stats directly, through a helper service, or not at all, depending on
 * mBatteryInfoServiceState.
 */
public class NotifyingService extends Service {
    public static final String TAG = NotifyingService.class.getName();

    public enum EBatteryInfoServiceState {
        NORMAL,
        HELPER_SERVICE_CONNECTED,
        HELPER_SERVICE_DISCONNECTED,
        HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION,
        HELPER_SERVICE_NOT_NEEDED,
        HELPER_SERVICE_NONE,
        NOT_INITIALIZED
    }

    ;

    /**
     * When this is null, fillInStatsEstimates reads the sticky ACTION_BATTERY_CHANGED broadcast
     * instead.
     */
    public static Intent LATEST_BATTERY_INTENT = null;
    public static final String NOT_CHANNEL_BAT_STATUS;

    /**
     * Holds the elapsedRealtime of the first unparcel failure in the current run of failures, or 0
     * after a successful parse.
     */
    public static long RAW_STATS_CORRUPT;
    public static Exception RAW_STATS_CORRUPT_EXCEPTION;

    private static int IOE_READING_STATS;

    private Object mBatteryInfo_;
    public EBatteryInfoServiceState mBatteryInfoServiceState = EBatteryInfoServiceState.NOT_INITIALIZED;
    private long mTimeChargeStarted = 0;
    private int mLevelChargeStarted = 0;
    private int mNumMinToCalculateTimeLeftPref = 5;
    private boolean mShowChargingAnim = Build.VERSION.SDK_INT >= 15;
    private boolean mForceLocalStats = false;
    private int mColorPrimaryDark = 0;
    private int mNumTimesDeadObjectException = 0;
    // Set when getStatsRaw succeeds
    private WeakReference<Object> mStats_ = null; // BatteryStatsImpl
    private long mRawStatsCollectionRealtime = 0;
    /**
     * Samples keyed by elapsedRealtime, oldest first. They are the reference points for the
     * rolling estimate.
     */
    protected SortedMap<Long, StatBean> mStatRefTime = Collections.synchronizedSortedMap(new TreeMap<>());
    private boolean mDoWeHaveBatteryStatsPermission = false;
    private IBatteryStatsService mKitKatBatteryStatsService = null;

    private long mKitKatBatteryStatsServiceLastBindCall = 0;
    private Class<?> mBatteryStatsImplCreatorClass = null;
    private Class<?> mBatteryInfoClass = null;

    /**
     * Fills currBatLevel and the time-left estimates of theStats in milliseconds, using -1 where
     * no estimate can be made. Runs under the service's monitor.
     */
    private void fillInStatsEstimates(StatBean theStats) {
        synchronized (NotifyingService.this) {
            Intent batteryChangedIntent = NotifyingService.LATEST_BATTERY_INTENT;
            if (batteryChangedIntent == null) {
                // Without a cached intent, the current sticky battery broadcast is read. A
                // positive value from Utilities.getMotorolaPercentDrain then replaces the level,
                // with scale 100 so the normalisation below leaves it unchanged.
                batteryChangedIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int newbatr = Utilities.getMotorolaPercentDrain();
                if (newbatr > 0) {
                    batteryChangedIntent.putExtra(BatteryManager.EXTRA_LEVEL, newbatr);
                    batteryChangedIntent.putExtra(BatteryManager.EXTRA_SCALE, 100);
                }
            }
            Bundle extras = batteryChangedIntent.getExtras();
            long currBatLevel = extras.getInt(BatteryManager.EXTRA_LEVEL);
            long batScale = extras.getInt(BatteryManager.EXTRA_SCALE);
            // Normalises the level to a percent. For example, level 150 at scale 300 gives 50.
            currBatLevel = (int) (100 * ((double) currBatLevel / (double) batScale));
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Track when and at which level charging started
            if (!theStats.onBattery && mTimeChargeStarted == 0) {
                long now = SystemClock.elapsedRealtime();
                // A stored plug time takes precedence. If none is stored, the default "now" comes
                // back and is persisted, so the start survives a restart of this service. The
                // value is on the elapsedRealtime clock.
                mTimeChargeStarted = defaultSharedPreferences.getLong("setting_last_plug_time", now);
                if (mTimeChargeStarted == now) {
                    defaultSharedPreferences.edit().putLong("setting_last_plug_time", now).commit();
                }
                // The level works the same way: a stored level takes precedence, otherwise the
                // current level becomes the start level.
                mLevelChargeStarted = defaultSharedPreferences.getInt("setting_last_plug_level", (int) currBatLevel);
                if (mLevelChargeStarted == currBatLevel) {
                    defaultSharedPreferences.edit().putInt("setting_last_plug_level", (int) currBatLevel).commit();
                }
            } else if (theStats.onBattery) {
                // Unplugging clears only the in-memory values; the stored preferences stay as they
                // are.
                mTimeChargeStarted = 0;
                mLevelChargeStarted = 0;
            }
            long estTimeLeftRolling = -1;
            long rollingCalcInterval = 0;
            double powerSinceUnplugged = theStats.powerSinceUnplugged;
            long batRealtimeSinceUnpluggedMs = theStats.batRealtimeSinceUnpluggedMs;
            long stuMs = theStats.screenOnUnpluggedMs + theStats.heldAwakeTimeUnpluggedMs;
            double powerSinceUnpluggedRolling = powerSinceUnplugged;
            long batRealtimeSinceUnpluggedMsRolling = batRealtimeSinceUnpluggedMs;
            // With no samples, or while charging, the rolling figures equal the totals since
            // unplug and the interval stays 0.
            if (theStats.onBattery && mNumMinToCalculateTimeLeftPref > 0 && mStatRefTime.size() > 0) {
                // The window is mNumMinToCalculateTimeLeftPref × 75000 ms. The default of 5 gives
                // 375000 ms, which is 6.25 minutes before now.
                long referenceTime = SystemClock.elapsedRealtime() - (mNumMinToCalculateTimeLeftPref * 75000);
                SortedMap<Long, StatBean> sm = null;
                // The map is clipped only when its oldest sample is older than the window; tailMap
                // keeps keys at or after referenceTime.
                if (mStatRefTime.size() > 0 && mStatRefTime.firstKey() < referenceTime) {
                    sm = mStatRefTime.tailMap(referenceTime);
                }
                StatBean sbComparer = null;
                long timeBetweenComparison = 0;
                // sm can be empty, then there is nothing to compare against.
                // if older data points exist, we compare against the first one inside the window.
                // if none are older, we use the first data point.
                if (sm != null && sm.size() > 0) {
                    sbComparer = sm.get(sm.firstKey());
                    timeBetweenComparison = sm.firstKey();
                } else if (sm == null) {
                    // Not clipped, get first data point
                    sbComparer = mStatRefTime.get(mStatRefTime.firstKey());
                    timeBetweenComparison = mStatRefTime.firstKey();
                }
                if (sbComparer != null) {
                    // Keys are compared with elapsedRealtime above and subtracted from
                    // createTimeMs here, so both must use that clock.
                    long timeBetweenComparisonCreate = theStats.createTimeMs - timeBetweenComparison;
                    Log.d(TAG, "Stat compared to time diff: " + timeBetweenComparisonCreate / 1000);
                    powerSinceUnpluggedRolling = powerSinceUnplugged - sbComparer.powerSinceUnplugged;
                    batRealtimeSinceUnpluggedMsRolling = batRealtimeSinceUnpluggedMs - sbComparer.batRealtimeSinceUnpluggedMs;
                    rollingCalcInterval = timeBetweenComparisonCreate;
                }

            }

            if (theStats.onBattery) {
                double estimatedPerc = currBatLevel * getPowerPerPercent(powerSinceUnplugged);
                long estimatedTimeLeft = -1;
                long estimatedTimeLeftStu = -1;
                long baseRadioTalktTime = -1;
                if (batRealtimeSinceUnpluggedMs > 0) {
                    // This is powerSinceUnplugged per millisecond of unplugged realtime, so
                    // dividing the estimated remaining amount by it yields milliseconds.
                    double percentPerHour = powerSinceUnplugged / (double) batRealtimeSinceUnpluggedMs;
                    // A zero denominator gives NaN or infinity rather than an exception. NaN fails
                    // the > 0 checks below and leaves that estimate at -1.
                    double percentPerHourRolling = powerSinceUnpluggedRolling / (double) batRealtimeSinceUnpluggedMsRolling;
                    double percentPerHourStu = powerSinceUnplugged / (double) stuMs;
                    if (percentPerHour > 0) {
                        estimatedTimeLeft = (long) (estimatedPerc / percentPerHour);
                    }
                    if (percentPerHourRolling > 0) {
                        estTimeLeftRolling = (long) (estimatedPerc / percentPerHourRolling);
                    }
                    if (percentPerHourStu > 0) {
                        estimatedTimeLeftStu = (long) (estimatedPerc / percentPerHourStu);
                    }
                    BatteryAveragePowerStats baps = BatteryAveragePowerStats.getInstance(false, getApplicationContext());
                    if (baps.getRadioTalk() > 0.0d) {
                        // remaining charge divided by the average talk drain
                        baseRadioTalktTime = (long) (estimatedPerc / (baps.getRadioTalk() / 1000.0));
                    }
                }
                // A value of -1 in any estimate field means no estimate.
                theStats.currBatLevel = currBatLevel;
                theStats.estTimeLeftMs = estimatedTimeLeft;
                theStats.estTimeLeftRollingMs = estTimeLeftRolling;
                theStats.estTimeLeftRollingCalcTimeMs = rollingCalcInterval;
                theStats.estTimeLeftActiveMs = estimatedTimeLeftStu;
                theStats.estTimeLeftTalkMs = baseRadioTalktTime;

            } else {
                long estTimeLeftTemp = -1;
                int chargePlug = extras.getInt(BatteryManager.EXTRA_PLUGGED);
                // A zero plug type while charging is treated as USB, so the stored USB rate
                // applies.
                if (chargePlug == 0) {
                    // default to USB assumption
                    chargePlug = BatteryManager.BATTERY_PLUGGED_USB;
                }

                int batteryStatus = extras.getInt(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // BATTERY_STATUS_FULL counts only above 90 percent; reaching 100 percent always
                // counts as full.
                boolean isFull = currBatLevel > 90 && batteryStatus == BatteryManager.BATTERY_STATUS_FULL;

                if (isFull | (currBatLevel >= 100)) {
                    estTimeLeftTemp = 0;
                } else if (mTimeChargeStarted != 0) {
                    long timeSinceStartedCharge = SystemClock.elapsedRealtime() - mTimeChargeStarted;
                    // An estimate needs more than 5 minutes (300000 ms) and more than 5 percent
                    // gained since charging began. Example: 1200000 ms from 40 to 50 percent gives
                    // 120000 ms per percent, times 50 remaining = 6000000 ms. The integer division
                    // truncates the per-percent time first.
                    if (timeSinceStartedCharge > 300000) {
                        long numChargePercent = currBatLevel - mLevelChargeStarted;
                        if (numChargePercent > 5) {
                            estTimeLeftTemp = ((timeSinceStartedCharge / numChargePercent) * (100 - currBatLevel));
                            long timePerPercent = timeSinceStartedCharge / numChargePercent;
                            // The measured rate is stored per charger type for use in later
                            // charges. Other plug types store nothing.
                            if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
                                SharedPreferences.Editor setEditor = defaultSharedPreferences.edit();
                                setEditor.putLong("preferences_time_per_charge_percent_usb", timePerPercent);
                                setEditor.commit();
                            } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
                                SharedPreferences.Editor setEditor = defaultSharedPreferences.edit();
                                setEditor.putLong("preferences_time_per_charge_percent_ac", timePerPercent);
                                setEditor.commit();
                            } else if (chargePlug == BatteryStatsConstants.BATTERY_PLUGGED_WIRELESS) {
                                SharedPreferences.Editor setEditor = defaultSharedPreferences.edit();
                                setEditor.putLong("preferences_time_per_charge_percent_wireless", timePerPercent);
                                setEditor.commit();
                            }
                        }
                    }
                }

                if (estTimeLeftTemp == -1) {
                    // Didn't compute an estimate on anything - store nothing, but try to pull out previous values
                    // based on charge method (to estimate on how long charging will take)
                    long timePerPercent = 0;
                    if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
                        timePerPercent = defaultSharedPreferences.getLong("preferences_time_per_charge_percent_usb", 0);
                    } else if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
                        timePerPercent = defaultSharedPreferences.getLong("preferences_time_per_charge_percent_ac", 0);
                    } else if (chargePlug == BatteryStatsConstants.BATTERY_PLUGGED_WIRELESS) {
                        timePerPercent = defaultSharedPreferences.getLong("preferences_time_per_charge_percent_wireless", 0);
                    }
                    // A stored rate of 0 means none was ever measured, and the estimate stays -1.
                    if (timePerPercent > 0) {
                        estTimeLeftTemp = timePerPercent * (100 - currBatLevel);
                    }
                }

                // While charging, no measured drain is passed, only -1.0.
                double estimatedPerc = currBatLevel * getPowerPerPercent(-1.0);
                BatteryAveragePowerStats baps = BatteryAveragePowerStats.getInstance(false, getApplicationContext());
                long baseRadioTalktTime = -1;
                if (baps.getRadioTalk() > 0.0d) {
                    baseRadioTalktTime = (long) ((estimatedPerc) / (baps.getRadioTalk() / 1000.0));
                }
                theStats.currBatLevel = currBatLevel;
                theStats.estTimeLeftMs = estTimeLeftTemp;
                theStats.estTimeLeftRollingMs = -1;
                // Always 0 here, since the rolling calculation runs only on battery.
                theStats.estTimeLeftRollingCalcTimeMs = rollingCalcInterval;
                theStats.estTimeLeftActiveMs = -1;
                theStats.estTimeLeftTalkMs = baseRadioTalktTime;
            }
        }
    }

    /**
     * The int argument becomes the small icon and the Uri the sound. contentText is shown as the
     * title and ticker, and contentTitle as the body text.
     */
    private Notification createAlarmNotificationObject(int largeicon, Uri smallicon, String contentText, String contentTitle, String channel_id) {

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification here shares one
        // PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag that newer releases require.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(getApplicationContext())
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setChannelId(channel_id)
                .setSound(smallicon, Notification.STREAM_DEFAULT)
                .setContentTitle(contentText)
                .setContentText(contentTitle)
                .setTicker(contentText)
                .setSmallIcon(largeicon)
                .setContentIntent(contentIntent)
                .build();

    }

    /**
     * API 19 and below build the notification here; later releases go to
     * createNotificationObjectL.
     */
    private Notification createNotificationObject(Uri iconuri, String mainTitleStr, String msgStr, int percent, boolean onBattery) {
        if (Build.VERSION.SDK_INT > 19) {
            return createNotificationObjectL(iconuri, mainTitleStr, msgStr, percent, onBattery);
        }
        int smallIconId = R.drawable.batt_theme3;
        try {
            // The icon resource ID is the last path segment parsed as a number, so a path ending
            // "/12345" gives 12345. A null URI or a non-numeric segment keeps batt_theme3.
            String uriString = iconuri.getPath();
            int lastSlash = uriString.lastIndexOf('/');
            uriString = uriString.substring(lastSlash + 1);
            smallIconId = Integer.parseInt(uriString);
        } catch (Exception ex) {
            Log.e(TAG, "Malformed Notification Icon URI");
        }
        Notification notification = null;
        // Small and normal screens get a "when" of 0.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            notification = new Notification(smallIconId, mainTitleStr, 0);
        } else {
            notification = new Notification(smallIconId, mainTitleStr, System.currentTimeMillis());
        }
        // While charging, offset the icon level by 100
        if (!onBattery && percent != 0 && mShowChargingAnim) {
            percent += 100;
        }
        Intent notificationIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());

        notificationBuilder.setSmallIcon(smallIconId, percent);
        notificationBuilder.setContentTitle(mainTitleStr);
        notificationBuilder.setContentText(msgStr);
        // An ongoing notification can't be swiped away.
        notificationBuilder.setOngoing(true);

        // With no ticker, each update doesn't flash text in the status bar.
        notificationBuilder.setTicker(null);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setChannelId(NOT_CHANNEL_BAT_STATUS);
        notification = notificationBuilder.build();
        // Set the level on the system icon view of the content view
        int id = Resources.getSystem().getIdentifier("icon", "id", "android");
        notification.contentView.setInt(id, "setImageLevel", percent);
        return notification;
    }

    /**
     * Builds the status notification on API 20 and later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification createNotificationObjectL(Uri iconuri, String mainTitleStr, String msgStr, int percent, boolean onBattery) {
        int smallIconId = R.drawable.batt_theme3;
        try {
            String uriString = iconuri.getPath();
            int lastSlash = uriString.lastIndexOf('/');
            uriString = uriString.substring(lastSlash + 1);
            smallIconId = Integer.parseInt(uriString);
        } catch (Exception ex) {
            Log.e(TAG, "Malformed Notification Icon URI");
        }

        // Before N, offset the icon level by 100 while charging, or by 200 for non-material icons
        int percentHack = percent;
        // While charging, the +100 offset takes precedence over the +200 one. From N on, neither
        // applies and percentHack equals percent.
        if (!onBattery && percent != 0 && mShowChargingAnim && !Utilities.isAndroidNorLater()) { // start N and newer don't require this hack
            percentHack += 100;
        } else if (smallIconId != R.drawable.batt_theme3_material && !Utilities.isAndroidNorLater()) {
            percentHack += 200;
        }

        Notification notification = null;
        Intent notificationIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        // The builder gets the plain percent; percentHack only reaches the content view below API
        // 25.
        notificationBuilder.setSmallIcon(smallIconId, percent);
        notificationBuilder.setContentTitle(mainTitleStr);
        notificationBuilder.setContentText(msgStr);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setTicker(null);
        notificationBuilder.setChannelId(NOT_CHANNEL_BAT_STATUS);
        notificationBuilder.setContentIntent(contentIntent);
        // Small screens before N get no timestamp
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE && !Utilities.isAndroidNorLater()) {
            notificationBuilder.setWhen(0);
        } else {
            notificationBuilder.setWhen(System.currentTimeMillis());
        }
        notificationBuilder.setColor(mColorPrimaryDark);
        notification = notificationBuilder.build();
        // Before API 25, set the icon and its level on the content view directly
        if (Build.VERSION.SDK_INT < 25) {
            // On API 24 the built notification's contentView is not filled in. So the builder is
            // recovered and its generated view is set as a custom one, which gives the next lines
            // a contentView to modify.
            if (Build.VERSION.SDK_INT == 24) {
                Notification.Builder recoveredBuilder = Notification.Builder.recoverBuilder(getApplicationContext(), notification);
                recoveredBuilder.setCustomContentView(recoveredBuilder.createContentView());
                notification = recoveredBuilder.build();
            }

            int id = Resources.getSystem().getIdentifier("icon", "id", "android");
            notification.contentView.setImageViewResource(id, smallIconId);
            notification.contentView.setInt(id, "setImageLevel", percentHack);
        }
        return notification;
    }

    /**
     * Returns the parsed BatteryStatsImpl, cached unless forceNew, or null when no stats can be
     * had. Failures may move mBatteryInfoServiceState to HELPER_SERVICE_NONE, after which this
     * keeps returning null.
     */
    private Object getStatsRaw(boolean forceNew) {
        if (!mForceLocalStats && mBatteryInfoServiceState != EBatteryInfoServiceState.HELPER_SERVICE_NONE) {
            Object input = null;

            // read battery stats
            if (this.mStats_ != null) {
                // The stats are held weakly, so they can be collected between calls and are then
                // parsed again.
                input = this.mStats_.get();
            }

            if (input == null || forceNew) {
                // From P on, the hidden stats API needs the permission and hidden API access
                if (Utilities.isAndroidPorLater() && (!mDoWeHaveBatteryStatsPermission || !Utilities.isAllowHiddenAPI(getContentResolver()))) {
                    this.mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
                    return null;
                }

                byte[] dataBytes = null;
                ParcelFileDescriptor parcelFileDescriptor = null;
                if (this.mBatteryInfoServiceState == EBatteryInfoServiceState.NORMAL || this.mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_NOT_NEEDED) {
                    try {
                        if (mBatteryInfoClass == null) {
                            mBatteryInfoClass = Class.forName("com.android.internal.app.IBatteryStats");
                        }
                        // IOE_READING_STATS is static. After five stream read failures, every
                        // instance in this process uses the byte-array getStatistics call.
                        if (Build.VERSION.SDK_INT > 19 && IOE_READING_STATS < 5) {
                            if (Utilities.isAndroidSorLater()) {
                                // From S on, getStatisticsStream takes a boolean argument; earlier
                                // releases take none.
                                parcelFileDescriptor = (ParcelFileDescriptor) (getMethod(mBatteryInfoClass, "getStatisticsStream", boolean.class)).invoke(getBatteryinfoService(), Boolean.TRUE);
                            } else {
                                parcelFileDescriptor = (ParcelFileDescriptor) (getMethod(mBatteryInfoClass, "getStatisticsStream", (Class[]) null)).invoke(getBatteryinfoService(), (Object[]) null);
                            }
                            if (parcelFileDescriptor != null) {
                                try (FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor)) {
                                    // The length comes from MemoryFile.getSize on the descriptor,
                                    // and exactly that many bytes are read.
                                    byte[] buffer = readFully(fis, ((Integer) (getMethod(MemoryFile.class, "getSize", FileDescriptor.class)).invoke(null, parcelFileDescriptor.getFileDescriptor())).intValue());
                                    dataBytes = buffer;
                                } catch (IOException ioex) {
                                    Log.d(TAG, "Error reading stats - we'll try the old way...", ioex);
                                    IOE_READING_STATS++;
                                    byte[] buffer = (byte[]) (getMethod(mBatteryInfoClass, "getStatistics", (Class[]) null)).invoke(getBatteryinfoService(), (Object[]) null);
                                    dataBytes = buffer;
                                }
                            }
                        } else {
                            if (IOE_READING_STATS >= 5) {
                                Log.d(TAG, "Using old stat read method due to too many IOEs with readStream - is this an S10?");
                            }
                            byte[] buffer = (byte[]) (getMethod(mBatteryInfoClass, "getStatistics", (Class[]) null)).invoke(getBatteryinfoService(), (Object[]) null);
                            dataBytes = buffer;
                        }
                    } catch (InvocationTargetException itex) {
                        if (itex.getTargetException() instanceof java.lang.SecurityException) {
                            Log.d(TAG, "Error calling getStatistics - we don't appear to have authority, so we'll track it ourselves...", itex.getTargetException());
                            // After a SecurityException the state becomes HELPER_SERVICE_NONE, and
                            // nothing in this method leaves that state.
                            this.mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
                        } else {
                            if (itex.getTargetException() instanceof DeadObjectException) {
                                Log.d(TAG, "BatteryStats service appears to have died.");
                                // The counter is incremented before the test. The first five
                                // dead-binder failures each drop the cached binder and fetch a new
                                // one; the sixth switches to local tracking and resets the count.
                                if (++mNumTimesDeadObjectException > 5) {
                                    Log.d(TAG, "Error calling getStatistics - the service is dead, so we'll track it ourselves...", itex.getTargetException());
                                    this.mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
                                    mNumTimesDeadObjectException = 0;
                                } else {
                                    mBatteryInfo_ = null;
                                    getBatteryinfoService();
                                }
                            } else {
                                Log.e(TAG, "Error calling getStatistics - here's why: " + itex.getTargetException().getMessage(), itex.getTargetException());
                                Log.e(TAG, "We'll track things ourselves - sucks, but...");
                                this.mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
                            }
                        }
                        return null;
                    } catch (Exception ex) {
                        Log.e(TAG, "Error calling getStatistics - here's why: " + ex.getMessage(), ex);
                        return null;
                    }
                } else if (this.mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_CONNECTED) {
                    try {
                        dataBytes = this.mKitKatBatteryStatsService.getStatistics();
                    } catch (RemoteException rex) {
                        Log.e(TAG, "Error calling getStatistics from helper - here's why: " + rex.getMessage(), rex);
                        return null;
                    }
                } else if (this.mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_DISCONNECTED) {
                    // wait before trying to bind again
                    if (this.mKitKatBatteryStatsServiceLastBindCall < (SystemClock.uptimeMillis() - 2000)) { // 2 sec
                        Log.d(TAG, "Attempting to reconnect to battery stats service...");
                        Intent i = new Intent("com.pellelix.bbm.rootcompanion.IBatteryStatsService");
                        i.setComponent(new ComponentName("com.pellelix.bbm.rootcompanion", "com.pellelix.bbm.rootcompanion.BatteryStatsService"));
                        // The time is recorded only when bindService returns true, so a refused
                        // bind is retried on the next call. uptimeMillis does not advance during
                        // deep sleep.
                        if (bindService(i, mServiceConnection, BIND_AUTO_CREATE)) {
                            mKitKatBatteryStatsServiceLastBindCall = SystemClock.uptimeMillis();
                        }
                    }
                    return null;
                } else {
                    // NOT_INITIALIZED and HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION end here with
                    // no stats.
                    return null;
                }
                try {
                    mRawStatsCollectionRealtime = SystemClock.elapsedRealtime();
                    final Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(dataBytes, 0, dataBytes.length);
                    // unmarshall leaves the data position at the end, so it must be rewound before
                    // createFromParcel reads.
                    parcel.setDataPosition(0);
                    if (mBatteryStatsImplCreatorClass == null) {
                        mBatteryStatsImplCreatorClass = Class.forName("com.android.internal.os.BatteryStatsImpl").getField("CREATOR").getType();
                    }

                    // Only the CREATOR's type is cached; the CREATOR itself is read from
                    // BatteryStatsImpl on every parse.
                    Object n = (getMethod(mBatteryStatsImplCreatorClass, "createFromParcel", Parcel.class)).invoke(Class.forName("com.android.internal.os.BatteryStatsImpl").getField("CREATOR").get(null), parcel);
                    parcel.recycle();
                    this.mStats_ = new WeakReference<>(n);
                    input = n;
                    RAW_STATS_CORRUPT = 0; // reset it
                } catch (Exception ex) {
                    Log.e(TAG, "Error unparcelling stats - here's why: " + ex.getMessage(), ex);
                    Log.e(TAG, "Raw stats are corrupt - this is hopefully temporary...we'll wait a while...");
                    // Only the first failure time is kept, so the value shows how long corrupt
                    // stats have persisted.
                    if (RAW_STATS_CORRUPT == 0) {
                        RAW_STATS_CORRUPT = SystemClock.elapsedRealtime();
                    }
                    RAW_STATS_CORRUPT_EXCEPTION = ex;
                    return null;
                }
            }
            return input;
        } else {
            // Downgrade
            mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
            return null;
        }

    }

}
