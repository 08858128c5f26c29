package com.pellelix.bbm.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.IBinder;
import android.os.MemoryFile;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.os.health.TimerStat;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.activities.MainActivity;
import com.pellelix.bbm.lib.widget.AlarmPreference;
import com.pellelix.bbm.lib.widget.ColorPreference;
import com.pellelix.bbm.rootcompanion.IBatteryStatsService;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Much of what this service produces is published through public static fields such as
 * LATEST_STATS, LATEST_BATTERY_INTENT, BATTERY_LOG, STAT_REF and STAT_TRACKER. These live for the
 * whole process, so they can outlast any one service instance, and a new instance starts with
 * whatever an earlier one left in them.
 */
public class NotifyingService extends Service {
    public static HashMap<String, StatBean.KernelLockBean> KWSTAT_REF;

    public static final String TAG = NotifyingService.class.getName();


    /**
     * This is a flag to indicate whether or not NotifyingService is running
     */
    public static boolean IS_RUNNING = false;
    /**
     * Set only in doStart, and only after the battery info service lookup has succeeded, so
     * getInstance returns null until then and also if doStart returned early.
     */
    private static NotifyingService MY_INSTANCE = null;

    /**
     * States of the source for raw battery stats. NORMAL and HELPER_SERVICE_NOT_NEEDED make
     * getStatsRaw read the system battery stats service directly; HELPER_SERVICE_CONNECTED reads
     * through the rootcompanion binder; HELPER_SERVICE_DISCONNECTED only retries the bind.
     * HELPER_SERVICE_NONE and HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION make getStats fall back
     * to the app's own StatTrackerBean tracking. NOT_INITIALIZED is the value until onCreate
     * decides; while it holds, getStatsRaw returns null and getStats returns an empty bean.
     */
    public enum EBatteryInfoServiceState {
        NORMAL,
        HELPER_SERVICE_CONNECTED,
        HELPER_SERVICE_DISCONNECTED,
        HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION,
        HELPER_SERVICE_NOT_NEEDED,
        HELPER_SERVICE_NONE,
        NOT_INITIALIZED
    }

    /**
     * Returns the elapsedRealtime stamp taken at the very start of the last getStats call, whether
     * or not that call produced stats, or 0 if getStats has not run in this instance.
     */
    public long getLastTimeGetStatsWasCalled() {
        return mLastTimeGetStatsWasCalled;
    }

    public static NotifyingService getInstance() {
        return MY_INSTANCE;
    }

    /**
     * The latest battery intent.
     */
    public static Intent LATEST_BATTERY_INTENT = null;

    /**
     * Battery log entries.
     */
    public static List<String> BATTERY_LOG = new ArrayList<String>();

    /**
     * Whether or not anonymous stats are sent.
     */
    public static boolean SEND_ANON_STATS = true;

    /**
     * Counts IOExceptions seen while reading the stats stream in getStatsRaw. Once it reaches 5,
     * getStatsRaw stops trying getStatisticsStream and calls getStatistics instead. Being static,
     * the count carries over to later service instances in the same process.
     */
    private static int IOE_READING_STATS = 0;

    /**
     * Evaluated once when the class loads; updateLatestPreferences uses it to switch sensor power
     * off unless the user changed that setting.
     */
    public static boolean IS_KINDLE = Utilities.isKindleModel();
    /**
     * Recomputed in onCreate from the FLAG_DEBUGGABLE bit of the application info, so the initial
     * false only holds until the first service starts.
     */
    public static boolean DEBUG = false;
    /**
     * Starts true, but onCreate ANDs it with DEBUG, so the timing logs in getStats and
     * getPowerSinceKitKat only appear in debuggable builds.
     */
    public static boolean DEBUG_PERF = true;

    /**
     * Maps a sensor handle to its Sensor type. It is filled once per process from SensorManager,
     * calling the hidden Sensor.getHandle by reflection, plus one manual entry -10000 → -10000
     * that the pricing code treats as GPS. A handle missing from the map is looked up as type -1,
     * which matches no pricing branch and so adds no power.
     */
    private static final HashMap<Integer, Integer> SENSOR_HANDLE_TYPE_MAP = new HashMap<Integer, Integer>();
    /**
     * Base notification id, also used as the id of the status notification and, above API 17, of
     * the foreground notification. The static initialiser calls MyApplication.getInstance(), so
     * the application object has to exist before this class is first loaded.
     */
    private static int BAT_NOTIFICATIONS = MyApplication.getInstance().getBaseContext().getPackageName().hashCode();

    /**
     * Notification ids are derived from the hash code of the application's package name.
     */
    /* --------------------------- BEGIN NOTIFICATION CONSTANTS ----------------------- */
    private static final int BAT_CHARGE_WARNINGS = BAT_NOTIFICATIONS + 1010;
    /**
     * Each alarm kind has its own id so that notify and cancel for one never touch another;
     * showNotification cancels the hot and overvoltage ids whenever their condition no longer
     * holds, and cancels the charge or discharge id when the power source switches.
     */
    private static final int BAT_HOT_WARNINGS = BAT_NOTIFICATIONS + 1011;
    private static final int BAT_OVERVOLTAGE_WARNINGS = BAT_NOTIFICATIONS + 1012;
    private static final int BAT_DISCHARGE_WARNINGS = BAT_NOTIFICATIONS + 1013;

    /**
     * Foreground notification id used only on API 17 and below; later versions pass
     * BAT_NOTIFICATIONS to startForeground, so there the foreground notification and the status
     * notification share one slot and each notify updates it.
     */
    private static final int START_FOREGROUND_NOTIFICATION = BAT_NOTIFICATIONS + 1020;
    /* --------------------------- END NOTIFICATION CONSTANTS ----------------------- */
    public static final String NOT_CHANNEL_BAT_STATUS = MyApplication.getInstance().getBaseContext().getPackageName() + "_STATUS";
    /**
     * The status channel id and this alarm channel id are both built from the package name.
     * createNotificationChannels deletes any channel with this alarm id, copies its importance and
     * sound into the per-alarm channels it builds, and those per-alarm channels use the alarm id
     * in hex instead.
     */
    public static final String NOT_CHANNEL_BAT_ALARM = MyApplication.getInstance().getBaseContext().getPackageName() + "_ALARM";

    /**
     * The default system battery icon, -1 when not set.
     */
    public static int DEFAULT_SYSTEM_BATTERY_ICON = -1;

    /**
     * This is the latest collected stats.  It's a static variable available to every class in our process
     * without having to pass stats around.
     */
    public static StatBean LATEST_STATS = null;
    /**
     * The latest unplugged reference stats.
     * <p/>
     * NULL to start.
     */
    public static StatBean LATEST_STATS_UNPLUGGED_REF = null;
    /**
     * The reference stats.
     */
    public static StatBean STAT_REF = null;
    /**
     * This is a counter to indicate the number of detected corrupt events from the raw battery stats.
     */
    public static long RAW_STATS_CORRUPT = 0;

    /**
     * Exception that caused the raw stats corruption if it exists.
     */
    public static Exception RAW_STATS_CORRUPT_EXCEPTION = null;
    /**
     * Static stat tracker
     */
    public static StatTrackerBean STAT_TRACKER = null;
    /**
     * History-only tracker read from the "history_stats" file. getAllHistoryItems merges entries
     * from the system history into it and saves it, and showNotification adds CPU-info-only
     * records to it when the full history is not pulled.
     */
    public static StatTrackerBean STAT_TRACKER_HISTORY_ONLY = null;

    /**
     * Package-visible; showNotification replaces it each time it rebuilds the DashClock content,
     * just before calling onUpdate on the bound extension.
     */
    static ExtensionData LATEST_DASH_CLOCK_EXTENSION_DATA = null;

    /**
     * Locale.US makes the decimal separator a dot. The strings it produces are stored in
     * comma-separated preference values that getPowerPerPercent and setTimePerPercent split on
     * commas and read with Double.parseDouble, which a comma decimal separator would break.
     */
    private static final DecimalFormat DECIMAL_FORMAT_TWO_DIGIT = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

    static {
        // At most two fraction digits and no grouping separator, e.g. 12.3456 formats as "12.35"
        // and 1234.5 stays "1234.5" rather than "1,234.5".
        DECIMAL_FORMAT_TWO_DIGIT.setMaximumFractionDigits(2);
        DECIMAL_FORMAT_TWO_DIGIT.setGroupingUsed(false);
    }

    /**
     * Cached handle to batteryinfo object
     */
    private Object mBatteryInfo;

    /**
     * This is used to detect if our app has not been granted right access to the real battery stats
     */
    public boolean mFailedToObtainBatteryStatsDueToPermissionNotGrantedMarshmallow;

    /**
     * Filled lazily in onCreate, onStartCommand and doStart; onDestroy treats a null value as a
     * sign the service was stopped before onCreate got this far.
     */
    private NotificationManager mNM;

    /**
     * Time of the last battery log write. showNotification writes the log again when this is null,
     * when the power source switched, or when more than 30 seconds have passed; doStart and
     * onDestroy also reset it.
     */
    private Calendar mLastLogWrite = null;

    /**
     * Serialises showNotification, so two calls never interleave their reads and writes of
     * LATEST_BATTERY_INTENT, BATTERY_LOG, mSwitchedPowerSource and the notifications. Other
     * methods that touch these fields do not take it.
     */
    private final ReentrantLock mNotificationLock = new ReentrantLock();

    /**
     * Used to cache the state of our access to the batteryinfoservice
     */
    public NotifyingService.EBatteryInfoServiceState mBatteryInfoServiceState = EBatteryInfoServiceState.NOT_INITIALIZED;

    /**
     * Set when the phone stats could not be obtained because a permission was not granted
     */
    public boolean mFailedToObtainPhoneStatsDueToPermissionNotGranted = false;

    /**
     * Keeps track of the time when the charger was plugged in.
     */
    private long mTimeChargeStarted = 0;

    /**
     * The level when the charge started.
     */
    private int mLevelChargeStarted = 0;

    /**
     * Authority of an external icon package that currently shows the notification for this app
     * through a SHOW_NOTIFICATION broadcast; null while the notification is shown locally or not
     * at all. cancelRemoteNotification sends CANCEL_NOTIFICATION to it.
     */
    private String mNMIPackageName = null;


    /**
     * Fetched on API 21 and later the first time a current reading is needed, then passed to
     * BatteryCurrentUtilities.getCurrentInMA by getPowerSince, getPowerSinceKitKat and
     * showNotification.
     */
    private BatteryManager mBatteryManagerService = null;

    /**
     * The current icon theme
     */
    private String mIconTheme = "batt_theme3";

    /**
     * Which BatteryStats period getStats() uses by default: STATS_SINCE_CHARGED only when the user
     * picked stats since full charge, otherwise STATS_SINCE_UNPLUGGED, including for the custom
     * and screen-off reference choices.
     */
    private int mBattStatsSinceWhich = BatteryStatsConstants.STATS_SINCE_UNPLUGGED;

    /**
     * Whether or not to show the overlay
     */
    private boolean mIconThemeShowOverlay = false;
    /**
     * Whether or not to use hide the overlay when a full screen activity is active.
     */
    private boolean mIconThemeShowOverlayHideFullscreen = false;

    /**
     * Fully qualified service handler (NULL if not enabled)
     */
    private String mOverlayService = null;

    /**
     * True for both the custom reference and the screen-off reference choice; the next field tells
     * the two apart when showNotification loads STAT_REF from "stat_ref_screen_off.bin" or
     * "stat_ref_cache.bin".
     */
    private boolean mUseCustomReferenceStats = false;
    private boolean mUseCustomReferenceStatsScreenOff = false;

    /**
     * Number of minutes used to calculate the time left.
     */
    private int mNumMinToCalculateTimeLeftPref = 5;

    /**
     * Whether or not to include sensors in the battery calculation or not
     */
    private boolean mIncludeSensors = true;

    /**
     * Whether or not to include audio in the battery calculation.
     */
    private boolean mIncludeAudio = true;

    /**
     * The unparsed raw alarm string, used to detect changes
     */
    private String mAlarmStringRaw = "";
    /**
     * Battery charging alarms
     */
    private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryChargingAlarms = new ArrayList<AlarmPreference.AlarmPreferenceSetting>();

    /**
     * Battery Discharging alarms
     */
    private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryDischargingAlarms = new ArrayList<AlarmPreference.AlarmPreferenceSetting>();

    /**
     * Enabled temperature alarms with a tone; showNotification fires the one with the highest
     * threshold that the current temperature exceeds.
     */
    private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryHotAlarms = new ArrayList<AlarmPreference.AlarmPreferenceSetting>();

    /**
     * At most one overheat alarm is kept; if several are enabled, the last one parsed wins. It
     * fires when the battery intent reports BATTERY_HEALTH_OVERHEAT and then takes the place of
     * any temperature alarm.
     */
    private AlarmPreference.AlarmPreferenceSetting mBatteryOverheatAlarm = null;

    /**
     * Last enabled overvoltage alarm with a tone; it fires while the battery intent reports
     * BATTERY_HEALTH_OVER_VOLTAGE.
     */
    private AlarmPreference.AlarmPreferenceSetting mBatteryOvervoltageAlarm = null;

    /**
     * Show temp in celsius or not
     */
    private boolean mShowTempCelcius = false;

    /**
     * Widget display flags read from preferences; a change in any of them makes
     * updateLatestPreferences return true.
     */
    private boolean mShowTimeLeftOnWidget = true;

    private boolean mShowVoltageOnWidget = true;

    /**
     * Used to indicate whether to show temp or not.
     */
    private boolean mShowTempOnWidget = true;

    /**
     * Whether or not to run as a foreground service
     */
    private boolean mForegroundService = Utilities.isAndroidOorLater();

    /**
     * Whether or not to show the charging animation.
     */
    private boolean mShowChargingAnim = android.os.Build.VERSION.SDK_INT < 15 ? false : true;

    /**
     * Boolean indicating whether to force local stats or not
     */
    private boolean mForceLocalStats = false;
    /**
     * Whether or not local stats were used last time.
     */
    private boolean mLastUsedLocalStats = false;

    /**
     * Mirrors preferences_show_notification_title. Besides driving the foreground default, it sets
     * the status channel importance (LOW when true, MIN when false), but only when that channel is
     * first created.
     */
    private boolean mShowNotification = true;

    /**
     * Forced false below API 16 and forced true from Android O on by updateLatestPreferences; in
     * between the user preference decides.
     */
    private boolean mShowNotificationOnly = true;

    /**
     * Primary dark
     */
    private int mColorPrimaryDark = 0;

    /**
     * Themed context rebuilt on each updateLatestPreferences call; used to resolve
     * colorPrimaryDark and to draw the round widget bitmap.
     */
    private ContextThemeWrapper mContextThemeWrapper = null;

    /**
     * 110 sp and 5 dp converted to pixels, computed on first use during the round widget update; 0
     * means not yet computed.
     */
    private float mOneTenSP = 0;

    private float m5dp = 0;

    /**
     * Number of DeadObjectExceptions seen
     */
    private int mNumTimesDeadObjectException = 0;

    /**
     * Weak reference to the stats object
     */
    private WeakReference<Object> mStats = null;

    /**
     * The reference start time for the stats collection.
     */
    private long mRawStatsCollectionRealtime = 0;

    /**
     * Power usage of this app, -1 when unknown.
     */
    private double mMyAppPowerUsage = -1;
    /**
     * Cached stat references keyed by time
     */
    protected SortedMap<Long, StatBean> mStatRefTime = Collections.synchronizedSortedMap(new TreeMap<Long, StatBean>());

    /**
     * Battery level at start of calculation
     */
    private int mBattDischargeLevelStart = 0;
    /**
     * Current battery level
     */
    private int mBattDischargeLevelCurr = 0;

    /**
     * History based power per percent, -1 when unknown
     */
    private double mHistoricalPowerPerPercent = -1;
    /**
     * Used to weight reporting against history
     */
    private long mHistoricalPowerPerPercentNumberOfPercentages = 0;

    /**
     * Whether or not the power source has switched from a state of charge to discharge or not
     */
    private boolean mSwitchedPowerSource = false;

    /**
     * Set on devices which don't give usable CPU speed step metrics.
     */
    private boolean mDoesThisDeviceSuckAtGivingCpuSpeedStepMetrics = false;
    /**
     * Time when doStart was called.
     */
    private long mTimeDoStartGotCalled = 0;
    private long mLastTimeGetStatsWasCalled = 0;

    /**
     * Whether or not we are still calculating the time left.
     */
    private boolean mIsStillCalculatingTimeLeft = false;

    /**
     * Set through setShouldRegetStatsRefresh; while true, a showNotification call with
     * checkChanges set fetches fresh stats instead of reusing LATEST_STATS. Nothing in this class
     * clears it.
     */
    private boolean mShouldRegetStatsRefresh = false;


    /**
     * Whether BATTERY_STATS is granted, checked in onCreate and again when onStartCommand receives
     * BBM_PERMISSION_CHANGED. Without it onCreate tries the rootcompanion helper; from Android P
     * it is also required for the direct stats read and for the HealthStats path in
     * getPowerSinceKitKat.
     */
    private boolean mDoWeHaveBatteryStatsPermission = false;

    /**
     * This can be used either while charging to monitor charging  information or while discharging
     */
    private BatteryBroadcastReciever mBroadcastReceiver = null;

    /**
     * A receiver which monitors stats.
     */
    private MonitorStatsBroadcastReceiver mStatMonitorReceiver = null;


    /**
     * Caches, per icon URI string, whether the icon's drawable changes when its level is raised by
     * 100 (charging frames) or by 200 (large frames), so an icon package's resources are probed
     * only once per URI; a failed probe is cached as false.
     */
    HashMap<String, Boolean> mSupportsChargingIcon = new HashMap<String, Boolean>();
    HashMap<String, Boolean> mSupportsLargeAssetIcon = new HashMap<String, Boolean>();

    /**
     * The first getStats call after we've read the preferences.
     */
    private boolean mFirstGetStatsCall = true;


    /**
     * A reference to the service binding to the KitKat and Higher battery Stats service.
     */
    private IBatteryStatsService mKitKatBatteryStatsService = null;

    /**
     * This is the last time we bind to call the battery service call.
     */
    private long mKitKatBatteryStatsServiceLastBindCall = 0;
    /**
     * Connection to the rootcompanion helper service, which can read battery stats for this app
     * when it lacks BATTERY_STATS itself.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {

        // Wraps the binder and marks the helper as connected, then downgrades the state to
        // HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION if the helper says it lacks the permission or
        // the check throws. In that state getStats falls back to local tracking.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mKitKatBatteryStatsService = IBatteryStatsService.Stub.asInterface(service);
            synchronized (mBatteryInfoServiceState) {
                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_CONNECTED;


                try {
                    if (!mKitKatBatteryStatsService.hasBatteryStatsPermission()) {
                        mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to check helper service permission state - here's why: " + e, e);
                    mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION;
                }

                // Drop any stat tracker now that the helper service is connected.
                if(STAT_TRACKER != null){
                    Log.d(TAG, "STAT_TRACKER is not null - this shouldn't happen, but we'll set it to null regardless...");
                    // The local monitor receiver is unregistered together with its phone state
                    // listener; exceptions are swallowed so that a receiver already gone cannot
                    // stop STAT_TRACKER from being cleared. mStatMonitorReceiver itself keeps its
                    // value.
                    if (mStatMonitorReceiver != null) {
                        try {
                            unregisterReceiver(mStatMonitorReceiver);
                            mStatMonitorReceiver.unregisterPhoneStateListener(NotifyingService.this);
                        } catch (Exception e) {
                        }
                    }
                    STAT_TRACKER = null;
                }
            }
        }

        // Drops the helper binder, marks it disconnected so getStatsRaw stops using it, and
        // schedules rebind attempts on the main looper.
        public void onServiceDisconnected(ComponentName name) {
            // Try to bind again, giving up after 10 retries.
            mKitKatBatteryStatsService = null;
            synchronized (mBatteryInfoServiceState) {
                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_DISCONNECTED;
            }

            // The helper's action and component are fixed strings; onCreate and getStatsRaw build
            // the same intent.
            Intent serviceIntent = new Intent("com.pellelix.bbm.rootcompanion.IBatteryStatsService");
            serviceIntent.setComponent(new ComponentName("com.pellelix.bbm.rootcompanion",
                    "com.pellelix.bbm.rootcompanion.BatteryStatsService"));
            // The retries are posted to the main looper about a second apart, so this callback
            // never sleeps.
            final Handler retryHandler = new Handler(Looper.getMainLooper());
            // The anonymous Runnable owns its attempt counter, so every disconnect starts a fresh
            // series of retries independent of earlier ones.
            retryHandler.post(new Runnable() {
                int mNumConnTries = 0;

                public void run() {
                    // Retries the bind up to 11 times. The counter goes 0→10, and the retries stop
                    // on the attempt where it reads 10, roughly 10 seconds after the first.
                    if (!bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                        Log.d(TAG, "Service reconnect failed - retry " + mNumConnTries);
                        // After the last failed attempt the helper is marked
                        // HELPER_SERVICE_NOT_NEEDED, which makes getStatsRaw read the system stats
                        // service directly from then on.
                        if (mNumConnTries == 10) {
                            Log.d(TAG, "Service reconnect failed - " + name);
                            mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NOT_NEEDED;
                        } else {
                            mNumConnTries++;
                            retryHandler.postDelayed(this, 1000);
                            return;
                        }
                    }
                    // Reached after a successful bind or after giving up; the stamp makes
                    // getStatsRaw wait at least 2 seconds before its own rebind attempt.
                    mKitKatBatteryStatsServiceLastBindCall = SystemClock.uptimeMillis();
                    Log.d(TAG, "Service disconnect DONE - " + name);
                }
            });
        }

    };

    private IExtension mDashClockExtensionService = null;
    /**
     * Dash clock extension service connection.
     */
    ServiceConnection mDashClockServiceConnection = new ServiceConnection() {

        // showNotification only pushes DashClock data while this binder is set; onDestroy unbinds
        // only when it is set.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDashClockExtensionService = IExtension.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            mDashClockExtensionService = null;
        }

    };


    /**
     * Redraws with a freshly read battery intent and checkChanges false, so the full update runs
     * even when nothing has changed.
     */
    private final BroadcastReceiver mShowNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            showNotification(null, false);
        }
    };

    /**
     * The time we spend handling screen off events
     */
    private long mTimeSpentHandlingScreenOffEvents = 0;
    /**
     * This recievier just monitors for screen off events and writes the stats to disk.
     */
    private final BroadcastReceiver mMonitorScreenOffBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Get my real latest battery intent
            if (LATEST_BATTERY_INTENT == null) {
                // Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky
                // battery intent without subscribing, so this works before doStart has stored one.
                LATEST_BATTERY_INTENT = NotifyingService.this.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
            // Don't write stats if charging, just delete current stats file if found
            if (LATEST_BATTERY_INTENT.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
                // While plugged in, the screen-off reference file is deleted instead of written,
                // so no reference taken during charging is kept.
                NotifyingService.this.deleteFile("stat_ref_screen_off.bin");
            } else {
                getStatsAndWriteToDisk(context);
            }
        }

        /**
         * Write stats to disk
         */
        private void getStatsAndWriteToDisk(Context context) {
            // get stats.
            final long startStatCollectTime = SystemClock.elapsedRealtime();
            // Takes unplugged-period stats without updating LATEST_STATS, so a screen-off snapshot
            // does not change what the notification shows.
            final StatBean stats = getStats(BatteryStatsConstants.STATS_SINCE_UNPLUGGED, false);
            final long endStatCollectTime = SystemClock.elapsedRealtime();

            // An empty result, meaning no stats could be read, is neither saved nor used as a
            // reference.
            if (!stats.isEmpty) {
                // Write to file
                stats.writeToFile(context, "stat_ref_screen_off.bin");
                // Store in static ref if applicable.
                SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(NotifyingService.this);
                // Only when the user chose stats since screen off does the snapshot also become
                // the live reference in STAT_REF; otherwise it is only saved to file.
                if ("stats_since_screen_off".equals(sharedSettings.getString("preferences_stats_since_title",
                        "stats_since_unplugged"))) {
                    NotifyingService.STAT_REF = stats;
                }
            }
            // Log time spent collecting stats.
            long timeSpent = SystemClock.elapsedRealtime() - startStatCollectTime;
            // Measured from the end of collection, this second figure is the time spent writing
            // the file and updating STAT_REF; timeSpent covers collection plus writing, and only
            // timeSpent is added to the running total.
            long timeSpentCollectingStats = SystemClock.elapsedRealtime() - endStatCollectTime;
            mTimeSpentHandlingScreenOffEvents += timeSpent;
            Log.d(TAG, "Time spent handling screen off event (this / write / total): " + timeSpent + "/" + timeSpentCollectingStats + "/" + mTimeSpentHandlingScreenOffEvents);
        }
    };

    /**
     * Hidden platform classes resolved once by name in getBatteryinfoService and then reused on
     * every later lookup.
     */
    private Class<?> mIBatteryStatsStubClass = null;
    private Class<?> mServiceManagerClass = null;

    /**
     * Binder handed out to clients.
     */
    private final IBinder mBinder = new NotifyingServiceBinder();

    /**
     * Hash containing classname ref and then a hash of method names to methods
     */
    Hashtable<Class<?>, Hashtable<String, Method>> mClassMethodCache = new Hashtable<Class<?>, Hashtable<String, Method>>();

    /**
     * BatteryStatsImpl creator class ref
     */
    private Class<?> mBatteryStatsImplCreatorClass = null;

    /**
     * The IBatteryStats interface class, resolved lazily in getStatsRaw so getStatistics and
     * getStatisticsStream can be looked up on it.
     */
    private Class<?> mBatteryInfoClass = null;

    /**
     * Local binder; a bound client calls getService to reach this instance directly, which
     * requires the client to run in the same process.
     */
    public class NotifyingServiceBinder extends Binder {

        public NotifyingService getService() {
            return NotifyingService.this;
        }
    }


    /**
     * Decides where battery stats will come from and sets up the long-lived parts: the restart
     * watchdog, the helper or DashClock bindings, notification channels and two broadcast
     * receivers. With BATTERY_STATS granted the state becomes NORMAL, or HELPER_SERVICE_NONE from
     * Android P when hidden API access is not allowed; without it the helper is bound unless local
     * stats are forced. doStart normally runs from onStartCommand; only API 9 and 10 call it here.
     */
    @Override
    public void onCreate() {
        DEBUG = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Performance logging needs both flags, so DEBUG_PERF keeps its initial true only in
        // debuggable builds.
        DEBUG_PERF = DEBUG_PERF & DEBUG;
        Log.d(TAG, "-> onCreate NotifyingService");
        ensureServiceStaysRunning();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
                && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            // On API 9 and 10 doStart runs immediately; recording the time makes onStartCommand
            // skip its own doStart if it arrives within the next second.
            doStart();
            mTimeDoStartGotCalled = System.currentTimeMillis();
        }
        /**
         * If you have the BATTERY_STATS permission your app will not try to connect to the service.
         */
        mDoWeHaveBatteryStatsPermission = getPackageManager().checkPermission(android.Manifest.permission.BATTERY_STATS,
                getPackageName()) == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "-> onCreate NotifyingService battery stats permission? " + mDoWeHaveBatteryStatsPermission);


        /**
         * See if if we need to bind  our service.
         */
        if (!mDoWeHaveBatteryStatsPermission) {
            // Preferences are loaded first because mForceLocalStats decides whether binding to the
            // helper is attempted at all.
            updateLatestPreferences();
            if (mForceLocalStats) {
                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
            } else {
                Intent serviceIntent = new Intent("com.pellelix.bbm.rootcompanion.IBatteryStatsService");
                serviceIntent.setComponent(new ComponentName("com.pellelix.bbm.rootcompanion",
                        "com.pellelix.bbm.rootcompanion.BatteryStatsService"));
                try {
                    // A false return means the helper is not installed or cannot be bound. The
                    // connection is unbound anyway, ignoring errors, and HELPER_SERVICE_NOT_NEEDED
                    // makes getStatsRaw read the system service directly.
                    if (!bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                        Log.d(TAG, "Binding to rootcompanion failed - this is not a problem..just means you don't have it installed.");
                        try {
                            unbindService(mServiceConnection);
                        } catch (Exception e) {
                            ;
                        }
                        mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NOT_NEEDED;
                    } else {
                        mKitKatBatteryStatsServiceLastBindCall = SystemClock.uptimeMillis();
                        synchronized (mBatteryInfoServiceState) {
                            // Only set the state if the connection callback hasn't set it already.
                            if (mBatteryInfoServiceState == EBatteryInfoServiceState.NOT_INITIALIZED) {
                                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_DISCONNECTED;
                            }
                        }
                    }
                } catch (SecurityException e) {
                    // A SecurityException means the helper exists but refused the bind. The
                    // signature hash codes of both packages are logged for diagnosis, and the
                    // direct read is used instead.
                    Log.d(TAG, "Binding to rootcompanion failed - this is a problem - the signature of the root companion and gsam don't match.", e);
                    try {
                        Signature[] sigsGsam = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                        for (Signature sig : sigsGsam) {
                            Log.d(TAG, "My App signature hashcode : " + sig.hashCode());
                        }
                        Signature[] sigsRC = getPackageManager().getPackageInfo(
                                "com.pellelix.bbm.rootcompanion", PackageManager.GET_SIGNATURES).signatures;
                        for (Signature sig : sigsRC) {
                            Log.d(TAG, "Root Companion app signature hashcode : " + sig.hashCode());
                        }
                        unbindService(mServiceConnection);
                    } catch (Exception ignored) {
                        ;
                    }
                    mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NOT_NEEDED;
                }
            }
        } else {
            /**
             * On Android P and later, access to hidden APIs may not be allowed.
             */
            boolean onlyAllowAPIOnlyInManifest = Utilities.isAndroidPorLater() && !Utilities.isAllowHiddenAPI(getContentResolver());
            // Without hidden API access only APIs the platform exposes can be used, so the local
            // tracking path is chosen by setting HELPER_SERVICE_NONE.
            if (onlyAllowAPIOnlyInManifest) {
                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
            } else {
                mBatteryInfoServiceState = EBatteryInfoServiceState.NORMAL;
            }
        }

        // Bind the DashClock extension on 4.1 or higher.
        if (mDashClockExtensionService == null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // A failed bind is unbound right away so the connection object does not stay
            // registered with the system.
            if (!bindService(new Intent(this, MyDashClockExtension.class), mDashClockServiceConnection, Context.BIND_AUTO_CREATE)) {
                unbindService(mDashClockServiceConnection);
            }
        }

        if (mNM == null) {
            mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Needs mNM, set just above; it also reloads preferences so the per-alarm channels match
        // the current alarm settings.
        createNotificationChannels();

        /**
         * Register our notification update broadcast receiver
         */
        IntentFilter filterSideload = new IntentFilter();
        filterSideload.addCategory(Intent.CATEGORY_DEFAULT);
        filterSideload.addAction("com.pellelix.bbm.NotifyingService.ACTION_UPDATE_NOTIFICATION");
        // A broadcast with this action and the default category redraws the notification through
        // showNotification(null, false). Its action is not a system broadcast, so from Android 13
        // on the receiver has to say it takes broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mShowNotificationBroadcastReceiver, filterSideload, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mShowNotificationBroadcastReceiver, filterSideload);
        }


        /**
         * Register the screen off stat monitor
         */
        IntentFilter filterScreenOff = new IntentFilter();
        filterScreenOff.addAction(Intent.ACTION_SCREEN_OFF);
        // Every screen-off event makes mMonitorScreenOffBroadcastReceiver take and save a fresh
        // reference snapshot, which the screen-off reference choice uses.
        registerReceiver(mMonitorScreenOffBroadcastReceiver, filterScreenOff);
    }



   /**
    * Handles the restart extras, limits doStart to once per second after onCreate's call, and may
    * postpone the real start with a 61-second alarm. It always returns START_STICKY, so the system
    * recreates a killed service and then delivers a null intent, which this method treats as a
    * restart.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Log.d(TAG, "onStartCommand -> Intent: " + intent + " Flags: " + flags + " startId: " + startId + " RUNNING: "+ IS_RUNNING);

      // Only logged; a start from the delayed-start alarm then continues like any other start.
      if (SEND_ANON_STATS && intent != null && intent.getBooleanExtra("BBM_ALARM_RESTART", false)) {
         Log.d(TAG, "onStartCommand after BBM_ALARM_RESTART");
      }
      
      // Re-checks BATTERY_STATS after a permission change; when it is now granted the direct read
      // is used from the next getStats call. A revoked permission leaves the state as it was.
      if (intent != null && intent.getBooleanExtra("BBM_PERMISSION_CHANGED", false)) {
         Log.d(TAG, "onStartCommand after BBM_PERMISSION_CHANGED");
         mDoWeHaveBatteryStatsPermission = getPackageManager().checkPermission(android.Manifest.permission.BATTERY_STATS, getPackageName()) == PackageManager.PERMISSION_GRANTED;
         if (mDoWeHaveBatteryStatsPermission) {
            mBatteryInfoServiceState = EBatteryInfoServiceState.NORMAL;
         }         
      }
      
      // Restarts scheduled by onTaskRemoved do nothing when the service is still running.
      if (intent != null && intent.getBooleanExtra("BBM_ALARM_RESTART_TASK_REMOVED", false)) {
         Log.d(TAG, "onStartCommand after BBM_ALARM_RESTART_TASK_REMOVED");
         if (IS_RUNNING) {
            Log.d(TAG, "Service already running - return immediately...");
            return Service.START_STICKY;
         }
      }
      
      // Restarts from the ensureServiceStaysRunning alarm arm the watchdog again and return when
      // the service is still alive.
      if (intent != null && intent.getBooleanExtra("BBM_ALARM_RESTART_SERVICE_DIED", false)) {
         Log.d(TAG, "onStartCommand after BBM_ALARM_RESTART_SERVICE_DIED");
         if (IS_RUNNING) {
            Log.d(TAG, "Service already running - return immediately...");
            ensureServiceStaysRunning();
            return Service.START_STICKY;
         }
      }
      
      if (intent != null && intent.getBooleanExtra("BBM_ALARM_RESTART_SERVICE_DIED", false)) {
         Log.d(TAG, "onStartCommand after BBM_ALARM_RESTART_SERVICE_DIED");
         if (IS_RUNNING) {
            Log.d(TAG, "Service already running - return immediately...");
            ensureServiceStaysRunning();
            return Service.START_STICKY;
         }
      }

      final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      // SERVICE_LAST_START holds the elapsedRealtime of the previous start. A value stored before
      // a reboot is larger than the current clock and gives a negative difference, which never
      // triggers the wait below.
      long lastStartTime = sharedPrefs.getLong("SERVICE_LAST_START", 0);
      long curRightNowTime = SystemClock.elapsedRealtime();
      long timeSinceLastStart = curRightNowTime - lastStartTime;
      //save the time of the restart 
      sharedPrefs.edit().putLong("SERVICE_LAST_START", curRightNowTime).commit();
      
      int numberOfSeconds = 0;
      
      // A null intent means the system recreated the sticky service after the process was killed.
      if (intent == null) {
         Log.d(TAG, "App is restarting - last restart time: " + timeSinceLastStart);
         
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (SEND_ANON_STATS) {
               Hashtable<String, Object> statsToSend = new Hashtable<String, Object>();
               statsToSend.put("FINGERPRINT", Build.FINGERPRINT);
            }            
         }
         
         // When the previous start was between 60 and 150 seconds ago, the start is postponed by
         // 61 seconds. E.g. starts at t=0 and t=90 s give timeSinceLastStart 90,000 ms, so
         // numberOfSeconds becomes 61; a start at t=200 s gives 200,000 and no wait.
         if (timeSinceLastStart > 60000 && timeSinceLastStart < 150000) {
            Log.d(TAG, "Waiting for 61 seconds to give us a chance at not getting re-killed");
            numberOfSeconds = 61;            
         }
      }
      
      final long curTimeMillis = System.currentTimeMillis();
      // Skips doStart within one second of the one onCreate ran; mTimeDoStartGotCalled stays 0
      // unless onCreate called doStart, so on most API levels this check always passes.
      if (mTimeDoStartGotCalled == 0 || (curTimeMillis - mTimeDoStartGotCalled) > 1000) {
         try {

            // RESTART_FROM_PREFERENCES_PPP drops the cached power per percent so it is reloaded
            // from preferences; RESTART_FROM_PREFERENCES_ICON clears every notification of this
            // app and any shown through an icon package or the overlay service, before doStart
            // draws again.
            if (intent != null && intent.getBooleanExtra("RESTART_FROM_PREFERENCES_PPP", false)) {
               resetPowerPerPercentCached();
            } else if (intent != null && intent.getBooleanExtra("RESTART_FROM_PREFERENCES_ICON", false)) {
               if (mNM == null) {
                  mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
               }
               mNM.cancelAll();
               cancelRemoteNotification();
            }
            
            // The postponed start: an ELAPSED_REALTIME alarm, which does not wake the device,
            // restarts the service with BBM_ALARM_RESTART, and stopSelf ends this instance
            // meanwhile. Request code 101 keeps this PendingIntent apart from the 100 and 102 used
            // for the other restart alarms.
            if (numberOfSeconds > 0) {
               final Intent restartIntent = new Intent(this, NotifyingService.class);
               restartIntent.putExtra("BBM_ALARM_RESTART", true);
               final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 101, restartIntent, PendingIntent.FLAG_IMMUTABLE);
               AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
               long triggerAt = SystemClock.elapsedRealtime() + (numberOfSeconds * 1000);
               alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAt, pendingIntent);
               stopSelf();
            } else {
               doStart();
            }
         } catch (Exception e) {
            Log.e(TAG, "Exception starting service: " + e, e);
         }
         
      }
      
      // The theme is applied from preferences_app_theme on every start, including when doStart was
      // skipped or postponed.
      setTheme(Utilities.getTheme(this, new ColorPreference.ColorPreferenceValue(this, sharedPrefs.getString("preferences_app_theme", ""))));
      
      return Service.START_STICKY;
   }

   /**
    * On Android O and later, makes sure the status channel exists and builds one channel per
    * enabled alarm, keyed by the alarm id in hex, then deletes every channel that is neither the
    * status channel nor one of those. mNM has to be set before the call.
    */
   public void createNotificationChannels() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

         // mShowNotification, mShowTempCelcius and mAlarmStringRaw have to be current before the
         // channels are built, since they pick the status importance, the temperature unit in
         // titles and the alarm list.
         updateLatestPreferences();

         NotificationChannel chan;
         // Created only when missing, so the LOW or MIN importance applies at first creation and a
         // later change of the notification preference does not alter an existing channel.
         if (mNM.getNotificationChannel(NOT_CHANNEL_BAT_STATUS) == null) {            
            final String notification_channel_title = getString(R.string.battery_status_notification_channel_title);
            final String notification_channel_desc = getString(R.string.battery_status_notification_channel_desc);
            chan = new NotificationChannel(NOT_CHANNEL_BAT_STATUS, notification_channel_title, mShowNotification ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN);
            chan.setDescription(notification_channel_desc);
            mNM.createNotificationChannel(chan);
         }
         
         String notificationAlarmChannelDesc = getString(R.string.battery_alarm_notification_channel_desc);  
         // Default importance for new alarm channels; replaced by the importance of the shared
         // alarm channel when one is found below.
         int notificationAlarmImportance = NotificationManager.IMPORTANCE_HIGH;
         Uri notificationAlarmSound = null;

         NotificationChannel oldAlarmChannel = mNM.getNotificationChannel(NOT_CHANNEL_BAT_ALARM); 

         if (oldAlarmChannel != null) {
            // Old shared alarm channel exists: remove it, keeping its importance and sound for the per-alarm channels.
            mNM.deleteNotificationChannel(NOT_CHANNEL_BAT_ALARM);
            notificationAlarmImportance = oldAlarmChannel.getImportance();
            notificationAlarmSound = oldAlarmChannel.getSound();
         }
         
         // Ids of the channels that must survive the cleanup loop at the end.
         Set<String> usedChannels = new HashSet<>();
         final ArrayList<AlarmPreference.AlarmPreferenceSetting> settings = AlarmPreference.getAlarmsFromPreferences(mAlarmStringRaw);
         
         for(AlarmPreference.AlarmPreferenceSetting setting : settings) {
            if (setting.isEnabled()) {
               // Hex of the alarm id, e.g. id 255 gives channel "ff"; showNotification passes the
               // same string to createAlarmNotificationObject so each alarm posts to its own
               // channel.
               final String channelID = Long.toHexString(setting.getID());
               usedChannels.add(channelID);
               final String notification_channel_title; 
               
               switch (setting.getConditionType()) {
                  case CHARGING:
                     notification_channel_title = getString(R.string.battery_alarm_level_gt_notification_channel_title, (int)setting.getConditionValue());
                     break;

                  case DISCHARGING:
                     notification_channel_title = getString(R.string.battery_alarm_level_lt_notification_channel_title, (int)setting.getConditionValue());
                     break;

                  case TEMPERATURE:                  
                     // The threshold is stored in Celsius and converted for Fahrenheit display,
                     // e.g. 45 gives 32 + 45×9/5 = 113, then truncated to int for the title.
                     int tempToDisplay = (int)(!mShowTempCelcius ? (32 + setting.getConditionValue()*9/5) : setting.getConditionValue());                    
                     notification_channel_title = getString(R.string.battery_alarm_temp_gt_notification_channel_title, tempToDisplay + (mShowTempCelcius ? "°C" : "°F"));
                     break;

                  case OVERHEATED:
                     notification_channel_title = getString(R.string.battery_alarm_over_heated_notification_channel_title);
                     break;
                  // OVERVOLTAGE and any other type share the over-voltage title.
                  case OVERVOLTAGE:
                  default:                  
                     notification_channel_title = getString(R.string.battery_alarm_over_voltage_notification_channel_title);
                     break;
               }
               
               chan = new NotificationChannel(channelID, notification_channel_title, notificationAlarmImportance);
               chan.setDescription(notificationAlarmChannelDesc);
               // The shared channel's sound carries over with alarm usage; otherwise the new
               // channel keeps the platform default sound.
               if (notificationAlarmSound != null) {
                  chan.setSound(notificationAlarmSound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build());
               }
               mNM.createNotificationChannel(chan);               
            }
         }
         
         // Deletes every channel except the status channel and the ones just built, so alarms that
         // were disabled or removed lose their channels on the next call.
         List<NotificationChannel> notificationChannels = mNM.getNotificationChannels();
         for(NotificationChannel notificationChannel : notificationChannels) {
            if (!NOT_CHANNEL_BAT_STATUS.equals(notificationChannel.getId()) && !usedChannels.contains(notificationChannel.getId())) {
               // no longer used alarm channel
               mNM.deleteNotificationChannel(notificationChannel.getId());
            }
         }
      
      }
   }

   // Schedules a restart of the service 4 seconds after the task is removed.
   @Override
   @SuppressLint("NewApi")
   public void onTaskRemoved(Intent rootIntent) {
      // Request code 100 and the BBM_ALARM_RESTART_TASK_REMOVED extra let onStartCommand return
      // early if the service survived the task removal.
      final Intent intent = new Intent(this, NotifyingService.class);
      intent.putExtra("BBM_ALARM_RESTART_TASK_REMOVED", true);
      final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 100, intent, PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
      // ELAPSED_REALTIME does not wake the device, so if it sleeps the restart waits until it
      // wakes.
      long triggerAt = SystemClock.elapsedRealtime() + 4000;
      alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAt, pendingIntent);
      Log.d(TAG, "User has removed the binding task which will kill the service.  We'll restart ourselves in 4 seconds...");
      super.onTaskRemoved(rootIntent);
   }

   /**
    * Arms a restart watchdog. From Android N it hands this to NotifyingServiceWorker. On KitKat up
    * to M a handler runs every 2 minutes and each time pushes a 10-minute restart alarm further
    * out, replacing the previous one since the PendingIntent is the same; the alarm therefore only
    * fires after the handler has stopped running for 10 minutes. Below KitKat nothing is
    * scheduled.
    */
   private void ensureServiceStaysRunning() {

      if (Utilities.isAndroidNorLater()) {
         NotifyingServiceWorker.startWorker(getApplicationContext());
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         /**
          * If service get killed, it will be restarted again in 10 minutes.
          */
         final AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
         final Intent intent = new Intent(this, NotifyingService.class);
         intent.putExtra("BBM_ALARM_RESTART_SERVICE_DIED", true);
         // Handler() binds to the calling thread's looper; onCreate and onStartCommand run on the
         // main thread, so the heartbeat runs there too.
         @SuppressLint ("HandlerLeak") final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
               final long repeatInterval = 600000;
               final long triggerTime = SystemClock.elapsedRealtime() + repeatInterval;
               //intent to be schedule by the alarm manage
               final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 102, intent, PendingIntent.FLAG_IMMUTABLE);
               alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerTime, pendingIntent);
               //do heart beating.
               sendEmptyMessageDelayed(0, repeatInterval - 480000);
            }
         };
         // The first heartbeat runs at once, arming the first alarm; each later one comes 600,000
         // − 480,000 = 120,000 ms after the previous.
         handler.sendEmptyMessageDelayed(0, 0);

      }
   }

   
   /**
    * Copies preferences into fields and returns true when any setting that affects the output
    * differs from the field's previous value, comparing before overwriting each field. It also
    * resets logging, rebuilds the alarm lists when the raw alarm string changed or was empty, and
    * recreates the themed context. The first call compares against field defaults, so it may
    * return true even when the user changed nothing.
    */
   public boolean updateLatestPreferences() {

      boolean restartNecessary = false;

      SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      
      boolean enableDebug = defaultSharedPrefs.getBoolean("preferences_enable_debug", false);
      if (enableDebug) {
         // Debug mode switches Log to file output; otherwise Log is reset to plain log output with
         // no file.
         Log.initialize(Log.ELogType.WRITE_TO_FILE, 120, getApplicationContext());
      } else {
         Log.initialize(Log.ELogType.LOG_ONLY, 0, null);
      }
      
      String themeTitle = defaultSharedPrefs.getString("preferences_theme_title", "batt_theme3");
      // Every comparison ORs into restartNecessary, so once any setting differs the result stays
      // true.
      restartNecessary |= !themeTitle.equals(mIconTheme);
      mIconTheme = themeTitle;
      
      boolean showOverlay = defaultSharedPrefs.getBoolean("preferences_overlay_icon", false);
      restartNecessary |= showOverlay != mIconThemeShowOverlay;
      mIconThemeShowOverlay = showOverlay;

      boolean showOverlayHideFullscreen = defaultSharedPrefs.getBoolean("preferences_overlay_icon_hide_fullscreen", false);
      restartNecessary |= showOverlayHideFullscreen != mIconThemeShowOverlayHideFullscreen;
      mIconThemeShowOverlayHideFullscreen = showOverlayHideFullscreen;

      String overlayService = defaultSharedPrefs.getString("preferences_overlay_service", null);
      restartNecessary |= !Objects.equals(overlayService, mOverlayService);
      mOverlayService = overlayService;
      
      boolean showChargingAnim = defaultSharedPrefs.getBoolean("preferences_show_charging_animation", mShowChargingAnim);
      // From Lollipop on the charging animation is always off, whatever the preference holds.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         showChargingAnim = false;
      }
      restartNecessary |= showChargingAnim != mShowChargingAnim;
      mShowChargingAnim = showChargingAnim;

      String statsSinceTitle = defaultSharedPrefs.getString("preferences_stats_since_title", "stats_since_unplugged");
      
      mUseCustomReferenceStats = "stats_since_custom_ref".equals(statsSinceTitle);
      // The assignment inside the expression records the screen-off variant while both custom
      // choices set mUseCustomReferenceStats. E.g. "stats_since_screen_off" gives custom true and
      // screen-off true; "stats_since_custom_ref" gives custom true and screen-off false.
      mUseCustomReferenceStats |= (mUseCustomReferenceStatsScreenOff = "stats_since_screen_off".equals(statsSinceTitle));
      
      int battStatsSinceWhich = BatteryStatsConstants.STATS_SINCE_UNPLUGGED;
      if ("stats_since_full_charge".equals(statsSinceTitle)) {
         battStatsSinceWhich = BatteryStatsConstants.STATS_SINCE_CHARGED;
      }
      // Any custom reference uses the unplugged period.
      if (mUseCustomReferenceStats) {
         battStatsSinceWhich = BatteryStatsConstants.STATS_SINCE_UNPLUGGED;
      }

      restartNecessary |= battStatsSinceWhich != mBattStatsSinceWhich;
      mBattStatsSinceWhich = battStatsSinceWhich;

      boolean useClud = defaultSharedPrefs.getBoolean("preferences_send_anon_stats", true);
      //anonymous stats are only sent from the free version
      if (!Utilities.isFreeVersion(this)) {
         useClud = false;
      }

      restartNecessary |= useClud != SEND_ANON_STATS;
      SEND_ANON_STATS = useClud;
      
      boolean includeSensors = defaultSharedPrefs.getBoolean("preferences_power_profiles_include_sensors", false);      
      boolean includeSensorsUserModified = defaultSharedPrefs.getBoolean("includeSensorsUserModified", false); 
      //on Kindle and Nook, sensors are switched off unless the user changed this setting
      if ((IS_KINDLE || Utilities.isNookModel()) && includeSensors && !includeSensorsUserModified) {
         // The forced off value is written back so later reads of this preference also see false,
         // until the user changes it and includeSensorsUserModified becomes true.
         defaultSharedPrefs.edit().putBoolean("preferences_power_profiles_include_sensors", false).commit();
         includeSensors = false;
      }
      
      restartNecessary |= includeSensors != mIncludeSensors;
      mIncludeSensors = includeSensors;

      boolean includeAudio = defaultSharedPrefs.getBoolean("preferences_power_profiles_include_audio", true);

      restartNecessary |= includeAudio != mIncludeAudio;
      mIncludeAudio = includeAudio;

      int timeLeftPrefValue = Utilities.getPreferencesTimeLeftScale(getApplicationContext());

      restartNecessary |= timeLeftPrefValue != mNumMinToCalculateTimeLeftPref;
      mNumMinToCalculateTimeLeftPref = timeLeftPrefValue;

      // An empty cached string forces a rebuild even when the stored value is also empty, so the
      // first call always builds the alarm lists.
      boolean alarmsAreEmpty = "".equals(mAlarmStringRaw);
      String alarmsString = defaultSharedPrefs.getString("preferences_alarm_set", "");

      restartNecessary |= !alarmsString.equals(mAlarmStringRaw);

      boolean buildAlarms = alarmsAreEmpty;
      buildAlarms |= !alarmsString.equals(mAlarmStringRaw);
      mAlarmStringRaw = alarmsString; 

      if (buildAlarms) {
         Log.d(TAG, "Building alarm data...");
         mBatteryChargingAlarms.clear();
         mBatteryDischargingAlarms.clear();
         mBatteryHotAlarms.clear();
         mBatteryOverheatAlarm = null;
         mBatteryOvervoltageAlarm = null;

         final ArrayList<AlarmPreference.AlarmPreferenceSetting> parsedAlarms = AlarmPreference.getAlarmsFromPreferences(mAlarmStringRaw);
         for (AlarmPreference.AlarmPreferenceSetting s : parsedAlarms) {
            if (!Utilities.isAndroidOorLater()) {
               s.getAlertTone();
            }
            // Only enabled alarms with a tone are kept. Charging, discharging and temperature
            // alarms collect into lists, while overheat and overvoltage keep only the last
            // matching setting.
            switch (s.getConditionType()) {
               case CHARGING:
                  if (s.isEnabled() && s.getAlertTone() != null) {
                     mBatteryChargingAlarms.add(s);
                  }
                  break;

               case DISCHARGING:
                  if (s.isEnabled() && s.getAlertTone() != null) {
                     mBatteryDischargingAlarms.add(s);
                  }
                  break;

               case TEMPERATURE:
                  if (s.isEnabled() && s.getAlertTone() != null) {
                     mBatteryHotAlarms.add(s);
                  }
                  break;

               case OVERHEATED:
                  if (s.isEnabled() && s.getAlertTone() != null) {
                     mBatteryOverheatAlarm = s;
                  }
                  break;

               case OVERVOLTAGE:
                  if (s.isEnabled() && s.getAlertTone() != null) {
                     mBatteryOvervoltageAlarm = s;
                  }

               default:
                  break;
            }
         }
      }

      // The Celsius choice also changes alarm channel titles and notification temperature text, so
      // it counts as a change.
      boolean showTempCelcius = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preferences_temperature", false);
      restartNecessary |= showTempCelcius != mShowTempCelcius;
      mShowTempCelcius = showTempCelcius;

      boolean showTimeLeft = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preferences_widget_show_timeleft", true);
      restartNecessary |= showTimeLeft != mShowTimeLeftOnWidget;
      mShowTimeLeftOnWidget = showTimeLeft;

      boolean showTemp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preferences_widget_show_temp", true);
      restartNecessary |= showTemp != mShowTempOnWidget;
      mShowTempOnWidget = showTemp;

      boolean showVoltage = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preferences_widget_show_voltage", true);
      restartNecessary |= showVoltage != mShowVoltageOnWidget;
      mShowVoltageOnWidget = showVoltage;

      mShowNotification = defaultSharedPrefs.getBoolean("preferences_show_notification_title", true);

      // Notification-only mode needs API 16; where it is supported the user preference defaults to
      // on.
      boolean canShowNotificationOnlySupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
      if (canShowNotificationOnlySupport) {
         //user can override this value.
         mShowNotificationOnly = defaultSharedPrefs.getBoolean("preferences_show_notification_only", canShowNotificationOnlySupport);
      } else {
         mShowNotificationOnly = false;
      }

      // Foreground default: true unless the icon theme name contains "/" or no notification of
      // either kind is to be shown.
      boolean fgSvcDefault = true;
      fgSvcDefault &= !mIconTheme.contains("/");
      fgSvcDefault &= mShowNotification || mShowNotificationOnly;

      // Below O the user picks foreground mode with that default; from O mForegroundService keeps
      // its initial true and notification-only mode is forced on.
      if (!Utilities.isAndroidOorLater()) {
         boolean foregroundService = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preferences_start_foreground", fgSvcDefault);
         restartNecessary |= foregroundService != mForegroundService;
         mForegroundService = foregroundService;
      } else {
         //oreo forces this to be true
         mShowNotificationOnly = true;         
      }

      boolean forceLocalStats = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preferences_force_local_stats2", false);
      restartNecessary |= forceLocalStats != mForceLocalStats;
      mForceLocalStats = forceLocalStats;

      // Read without change tracking; getStats compares it with the source it actually uses and
      // clears cached data when the two differ.
      mLastUsedLocalStats = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preferences_last_used_local_stats", false);

      ColorPreference.ColorPreferenceValue themeAsInt = new ColorPreference.ColorPreferenceValue(this, PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""));
      mContextThemeWrapper = new ContextThemeWrapper(this, Utilities.getTheme(this, themeAsInt));

      final TypedValue value = new TypedValue();
      // colorPrimaryDark of the chosen app theme colours the status notification and is sent to
      // icon packages; a change counts as a change.
      mContextThemeWrapper.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
      int colorPrimaryDark = value.data;    
      restartNecessary |= mColorPrimaryDark != colorPrimaryDark;
      mColorPrimaryDark = colorPrimaryDark;

      return restartNecessary;
   }

   /**
    * Returns the IBatteryStats proxy got by reflection: ServiceManager.getService with
    * "batteryinfo" before KitKat or "batterystats" from KitKat on, passed through
    * IBatteryStats.Stub.asInterface. The proxy is cached in mBatteryInfo; on any failure null is
    * returned and nothing is cached, so the next call tries again. getStatsRaw clears the cache
    * after a DeadObjectException to force a fresh lookup.
    */
   private Object getBatteryinfoService()
   {
      if (mBatteryInfo != null) return mBatteryInfo;
      String serviceName = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "batteryinfo" : "batterystats";

      try
      {
         if (mIBatteryStatsStubClass == null)
         {
            mIBatteryStatsStubClass = Class.forName("com.android.internal.app.IBatteryStats$Stub");
         }
         if (mServiceManagerClass == null)
         {
            mServiceManagerClass = Class.forName("android.os.ServiceManager");
         }
         // asInterface and getService are both static, hence the null receiver passed to invoke.
         Method method, asInterface = getMethod(mIBatteryStatsStubClass, "asInterface", IBinder.class);
         method = getMethod(mServiceManagerClass, "getService", String.class);
         mBatteryInfo = asInterface.invoke(null, method.invoke(null, serviceName));
      }
      catch (Exception tr)
      {
         Log.e(TAG, "Exception retrieving battery info service: " + tr);
         return null;
      }
      return mBatteryInfo;
   }


   // Looks up a public method by name, caching the result per class.
   private Method getMethod(Class<?> clazz, String methodName, Class... paramArgs) throws NoSuchMethodException
   {
      // The cache is keyed by class and then by method name only, not by parameter types, so on
      // one class only one overload of a given name can be fetched through it; the first lookup
      // decides which.
      Hashtable<String, Method> innerMap = mClassMethodCache.get(clazz);

      if (innerMap == null)
      {
         innerMap = new Hashtable<String, Method>(45);
         mClassMethodCache.put(clazz, innerMap);


      }
      Method result = innerMap.get(methodName);
      if (result == null)
      {
         // Class.getMethod finds only public methods, inherited ones included; a
         // NoSuchMethodException goes to the caller and nothing is cached for that name.
         result = clazz.getMethod(methodName, paramArgs);
         innerMap.put(methodName, result);
      }

      return result;
   }

   /**
    * Starts monitoring: checks the battery info service, reloads preferences, registers the
    * battery-changed receiver once, records the latest battery intent, marks the service running,
    * loads the battery log and enters or leaves foreground mode before drawing the notification.
    * When the battery info service cannot be reached it returns early, without registering
    * anything or setting IS_RUNNING or MY_INSTANCE.
    */
   @SuppressLint("NewApi")
   public void doStart()
   {
      if (getBatteryinfoService() == null)
      {
         Log.e(TAG, "Error retrieving battery info service");
         return;
      }
      Intent intent;
      IntentFilter intentFilter;
      updateLatestPreferences();
      mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      // The receiver is registered only once per instance; later calls only fetch the sticky
      // intent. registerReceiver returns the current sticky battery intent in both cases.
      if (mBroadcastReceiver == null)
      {
         mBroadcastReceiver = new BatteryBroadcastReciever();
         final IntentFilter theFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
         intent = registerReceiver(mBroadcastReceiver, theFilter);
         LATEST_BATTERY_INTENT = intent;
      }
      else
      {
         intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
         intent = registerReceiver(null, intentFilter);
      }

      // BBM_DATE stamps when this intent was captured; showNotification reads it for the date
      // column of the battery log line.
      intent.putExtra("BBM_DATE", System.currentTimeMillis());
      // A positive getMotorolaPercentDrain value replaces the level with scale 100, so level/scale
      // reads directly as that percent.
      int level = Utilities.getMotorolaPercentDrain();
      if (level > 0)
      {
         intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
         intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
      }
      LATEST_BATTERY_INTENT = intent;
      IS_RUNNING = true;
      MY_INSTANCE = this;
      // Stats are refreshed here only when LATEST_STATS already exists; otherwise showNotification
      // fetches them when it needs them.
      if (LATEST_STATS != null)
      {
         getStats();
      }

      // The saved battery log is loaded only when the in-memory log is empty, and mLastLogWrite
      // then counts as just written.
      if (BATTERY_LOG.size() < 1)
      {
         BATTERY_LOG = Utilities.readBatteryLogFromFile(NotifyingService.this);
         mLastLogWrite = Calendar.getInstance();
      }

      // A blank notification exists only so startForeground has one; on API 18 and later it shares
      // the id BAT_NOTIFICATIONS with the status notification, so showNotification's notify
      // replaces its content.
      if (mForegroundService)
      {
         // Build an empty notification to run the service in the foreground
         Notification notification;


         NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
         builder.setContentTitle("");
         builder.setContentText("");
         builder.setChannelId(NOT_CHANNEL_BAT_STATUS);

         int id = Utilities.isAndroidNorLater() ? R.drawable.icon : 0;
         builder.setSmallIcon(id);


         PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
         builder.setContentIntent(pendingIntent);

         // Priority is set only below O, where channels do not exist; from O the status channel's
         // importance applies. On N, MIN is used only when notification-only mode is on and the
         // title notification is off; below N it is always MIN.
         if (!Utilities.isAndroidOorLater())
         {
            // Priority values increase from -2 (least priority) to +2 "(most priority)"
            if (Utilities.isAndroidNorLater())
            {
               builder.setPriority(mShowNotificationOnly && !mShowNotification ? Notification.PRIORITY_MIN : Notification.PRIORITY_LOW);
            }
            else
            {
               builder.setPriority(Notification.PRIORITY_MIN);
            }
         }

         notification = builder.build();

         // On N only, not O and later, the service first leaves foreground state and removes its
         // notification before startForeground posts the new one.
         if (Utilities.isAndroidNorLater() && !Utilities.isAndroidOorLater())
         {
            this.stopForeground(true);
         }

         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
         {
            startForeground(BAT_NOTIFICATIONS, notification);
         }
         else
         {
            startForeground(START_FOREGROUND_NOTIFICATION, notification);
         }
      }
      else
      {
         // With foreground mode off, a previous foreground state is dropped along with its
         // notification.
         this.stopForeground(true);
      }
      // checkChanges false forces the full refresh, whatever changed or did not.
      showNotification(LATEST_BATTERY_INTENT, false);
   }


   /**
    * Asks the icon package and the overlay service, when set, to remove what they show for this
    * app by broadcasting "<name>.CANCEL_NOTIFICATION" with this package as ORIGINATING_PACKAGE. It
    * leaves mNMIPackageName as it is; callers clear it where needed.
    */
   private void cancelRemoteNotification()
   {
      if (mNMIPackageName != null)
      {
         Intent sIntent = new Intent(mNMIPackageName + ".CANCEL_NOTIFICATION");
         sIntent.putExtra("ORIGINATING_PACKAGE", this.getPackageName());
         sendBroadcast(sIntent);
      }

      if (mOverlayService != null)
      {
         Intent sIntent = new Intent(mOverlayService + ".CANCEL_NOTIFICATION");
         sIntent.putExtra("ORIGINATING_PACKAGE", this.getPackageName());
         sendBroadcast(sIntent);
      }

   }

   /**
    * Cancels the status notification and any remote one, unregisters the receivers, unbinds the
    * services it holds, marks the service stopped and saves the battery log. Each unregister is
    * wrapped because unregisterReceiver throws IllegalArgumentException for a receiver that was
    * never registered.
    */
   @Override
   public void onDestroy()
   {
      if (mNM == null)
      {
         Log.d(TAG, "Destroying service early - we must be calling stopSelf()");
      }
      else
      {
         mNM.cancel(BAT_NOTIFICATIONS);
         cancelRemoteNotification();
      }

      if (mBroadcastReceiver != null)
      {
         try
         {
            unregisterReceiver(mBroadcastReceiver);
         }
         catch (Exception e)
         {
            // Doesn't matter
         }
         mBroadcastReceiver = null;
      }

      if (mStatMonitorReceiver != null)
      {
         try
         {
            unregisterReceiver(mStatMonitorReceiver);
            mStatMonitorReceiver.unregisterPhoneStateListener(this);
         }
         catch (Exception e)
         {
            // Doesn't matter
         }
         mStatMonitorReceiver = null;
      }


      if (mShowNotificationBroadcastReceiver != null)
      {
         try
         {
            unregisterReceiver(mShowNotificationBroadcastReceiver);

         }
         catch (Exception e)
         {
            // Doesn't matter
         }

      }

      if (mMonitorScreenOffBroadcastReceiver != null)
      {
         try
         {
            unregisterReceiver(mMonitorScreenOffBroadcastReceiver);

         }
         catch (Exception e)
         {
            // Doesn't matter
         }
      }

      if (mKitKatBatteryStatsService != null)
      {
         try
         {
            unbindService(mServiceConnection);
         }
         catch (Exception e)
         {

         }
         mKitKatBatteryStatsService = null;
      }

      if (mDashClockExtensionService != null)
      {
         try
         {
            unbindService(mDashClockServiceConnection);
         }
         catch (Exception e)
         {

         }
         mDashClockExtensionService = null;
      }

      IS_RUNNING = false;

      // Saving depends on mNM being set, so a service that never finished onCreate leaves the
      // saved log as it was.
      if (mNM != null)
      {
         if (BATTERY_LOG.size() > 1)
         {
            // i.e. not zero or 1
            Utilities.writeBatteryLogToFile(this, BATTERY_LOG);
            mLastLogWrite = Calendar.getInstance();
         }
      }
   }


   @Override
   public IBinder onBind(Intent intent)
   {
      // Every bind gets the same local binder; onUnbind below adds nothing to the default.
      return mBinder;
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      return super.onUnbind(intent);
   }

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

        // Turns the raw BatteryStatsImpl into a StatBean: reads times, levels and per-component
        // durations through cached reflective calls, prices each with the device power profile
        // from BatteryAveragePowerStats, and sums the results into powerSince. Most timers come
        // back in microseconds and are divided by 1000 to milliseconds; power figures divide
        // milliseconds by 1000, giving profile value × seconds. Errors in the ungarded calls
        // propagate to getStats.
        StatBean result = new StatBean();

        // Set Calculation Values
        final long realtime = rawRealtime * 1000;
        // Inputs are milliseconds and BatteryStatsImpl takes microseconds, hence ×1000; e.g. 5,000
        // ms becomes 5,000,000 µs.
        final long uptime = rawUptime * 1000;

        // Power profile values; the same instance serves every component below.
        final BatteryAveragePowerStats bat = BatteryAveragePowerStats.getInstance(false, getApplicationContext());

        final Class<?> stats_class = Class.forName("com.android.internal.os.BatteryStatsImpl");

        // Base times
        long realtimeSince = (Long) getMethod(stats_class, "computeRealtime", new Class[]{long.class, int.class}).invoke(stats, realtime, statsType);
        long uptimeSince = (Long) getMethod(stats_class, "computeUptime", new Class[]{long.class, int.class}).invoke(stats, uptime, statsType);
        // Battery realtime is the time spent on battery within the chosen period and is the time
        // base passed to all per-component timers below.
        long batRealtime = (Long) getMethod(stats_class, "computeBatteryRealtime", new Class[]{long.class, int.class}).invoke(stats, realtime, statsType);
        result.batRealtimeSinceMs = batRealtime / 1000;
        result.onBattery = (Boolean) getMethod(stats_class, "getIsOnBattery").invoke(stats);
        long batUptime = (Long) getMethod(stats_class, "computeBatteryUptime", new Class[]{long.class, int.class}).invoke(stats, uptime, statsType);

        // Get Starting, Current Levels
        result.batStartLevel = mBattDischargeLevelStart = (Integer) getMethod(stats_class, "getDischargeStartLevel").invoke(stats);
        mBattDischargeLevelCurr = (Integer) getMethod(stats_class, "getDischargeCurrentLevel").invoke(stats);

        // Motorola reports its own drain percentage
        int percentDrained = Utilities.getMotorolaPercentDrain();
        if (percentDrained > 0) {

            // On battery the getMotorolaPercentDrain value replaces the current level; while
            // charging, a start level below the current level is raised to it, so start − current
            // is never negative.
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
            // Uses the larger of the platform's high discharge amount since charge and the local
            // drop start − current. E.g. start 80, current 62 and a platform value of 15 give 18.
            // If the method is missing or fails, the start level is used instead.
            long batLevelSinceCharged = (Integer) getMethod(stats_class, "getHighDischargeAmountSinceCharge").invoke(stats);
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
        // Phone-call time priced at the radio talk value; /1000 turns milliseconds into seconds.
        result.phoneOnPower = result.phoneOnMs * bat.getRadioTalk() / 1000f;

        result.powerSince += result.phoneOnPower;
        Log.d(TAG, "Phone On Time: " + result.phoneOnMs / 1000L + ", Power: " + result.phoneOnPower + ":" + result.powerSince);

        // Radio data uptime is read only on KitKat and earlier; a failure leaves the field at its
        // default.
        if (android.os.Build.VERSION.SDK_INT <= 19) {

            try {
                result.phoneRadioDataOnMs = (Long) getMethod(stats_class, "getRadioDataUptime").invoke(stats) / 1000L;
            } catch (Exception ignored) {

            }
        } // KitKat and earlier


        /** Screen Time and Power
         *   ..............................................................................**/

        result.screenOnMs = (Long) getMethod(stats_class, "getScreenOnTime", long.class, int.class).invoke(stats, batRealtime, statsType) / 1000L;
        // Base screen power is screen-on time × the screen-on value; the brightness-bin products
        // are added below and the sum divided by 1000 once after the loop.
        result.screenOnPower = result.screenOnMs * bat.getScreenOn();

        final double screenMaxPower = bat.getScreenFull();

        // Screen power per brightness bin
        final Method getScreenTimeUID = getMethod(stats_class, "getScreenBrightnessTime", new Class[]{int.class, long.class, int.class});
        for (int k = 0; k < BatteryStatsConstants.NUM_SCREEN_BRIGHTNESS_BINS; k++) {
            // Bin k of N gets (k + 0.5)/N of full-screen power, the midpoint of its range. With 5
            // bins, bin 0 gets 10% and bin 4 gets 90% of getScreenFull().
            final double brightnessAdjustment = ((float) k + 0.5);
            final double binDiv = (double) BatteryStatsConstants.NUM_SCREEN_BRIGHTNESS_BINS;
            final long screenOnTimeUid = (Long) getScreenTimeUID.invoke(stats, k, batRealtime, statsType) / 1000L;
            result.screenOnBrightnessMs[k] = screenOnTimeUid;
            double percentageBrightness = brightnessAdjustment * screenMaxPower / binDiv;

            double powerForBin = percentageBrightness * screenOnTimeUid;
            // The per-bin figure is stored already divided by 1000, while the running total keeps
            // the raw product until after the loop.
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
                // From Android Q, or for any period other than unplugged, the since-charge
                // variants are used; only pre-Q unplugged stats use the plain methods.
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
        result.dischargeScreenOn = discAmountScreenOn;
        result.dischargeScreenOff = discAmountScreenOff;


        // O_MR1 DATA  ..............................................................................
        if (Utilities.isAndroidOMR1orLater()) {
            // Screen doze time and discharge exist from Android O MR1. Unlike the discharge
            // amounts above, exceptions here propagate out of getPowerSince, and getStats then
            // returns an empty StatBean.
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
            // Each signal strength bin is priced with its own radio-on value. On devices without
            // telephony this whole block is skipped and the radio fields keep their defaults.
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
            result.phoneRadioScanningPower = bat.getRadioScan() * (result.phoneRadioScanningMs / 1000L);
        } // Only if telephony capability


        // Added outside the telephony check; without telephony the scanning power is still at its
        // default.
        result.powerSince += result.phoneRadioScanningPower;
        Log.d(TAG, "Radio Scanning: " + (result.phoneRadioScanningMs / 1000L) + ", Power: " + result.phoneRadioScanningPower + ":" + result.powerSince);


        /** Held Awake Calcs
         *   ..............................................................................**/
        result.heldAwakeTimeMs = ((batUptime - (result.screenOnMs * 1000L)) / 1000L);
        if (result.heldAwakeTimeMs < 0) {
            result.heldAwakeTimeMs = 0;
        }

        // Priced at CPU idle plus CPU awake per second; the part already charged to app wakelocks
        // is taken back after the app loop.
        result.heldAwakeTimePower = result.heldAwakeTimeMs / 1000L * (bat.getCpuIdle() + bat.getCpuAwake());
        result.powerSince += result.heldAwakeTimePower;
        Log.d(TAG, "Held Awake Time: " + (result.heldAwakeTimeMs / 1000L) + ", Power: " + result.heldAwakeTimePower + ":" + result.powerSince);


        /** DOZE Impact on Phone
         *   ..............................................................................*/
        if (Utilities.isAndroidMorLater()) {

            try {
                // From N, deep and light idle are read separately through methods taking a mode
                // argument; on M the single-mode methods are used. Any failure here loses only the
                // doze data.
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

            // From M, Bluetooth power comes from controller activity only when the platform
            // reports it; otherwise Bluetooth adds nothing.
            boolean includesBTData = (Boolean) getMethod(stats_class, "hasBluetoothActivityReporting").invoke(stats);

            if (includesBTData) {

                // Get Bluetooth Data
                long btRxTime = 0;
                long btTxTime = 0;
                long btIdleTime = 0;
                double btPower = 0;

                if (Utilities.isAndroidNorLater()) {

                    // From N the controller activity is an object of counters; the transmit
                    // counters form an array that is summed, and a null counter counts as zero.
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

                    btIdleTime = idleActivity == null ? 0 : (Long) getBluetoothCount.invoke(idleActivity, statsType);
                    if (txActivity != null) {
                        for (Object tx : txActivity) {
                            btTxTime += tx == null ? 0 : (Long) getBluetoothCount.invoke(tx, statsType);
                        }
                    }

                    btRxTime = rxActivity == null ? 0 : (Long) getBluetoothCount.invoke(rxActivity, statsType);
                    // The controller's own power counter, divided by 1000. When it is zero, power
                    // is estimated from idle, receive and transmit times and their profile values
                    // instead.
                    btPower = powerActivity == null ? 0 : (Long) getBluetoothCount.invoke(powerActivity, statsType) / 1000L;
                } else {

                    final Method getBluetoothControllerActivity = getMethod(stats_class, "getBluetoothControllerActivity", new Class[]{int.class, int.class});
                    btIdleTime = (Long) getBluetoothControllerActivity.invoke(stats, BatteryStatsConstants.CONTROLLER_IDLE_TIME, statsType);
                    btTxTime = (Long) getBluetoothControllerActivity.invoke(stats, BatteryStatsConstants.CONTROLLER_TX_TIME, statsType);
                    btRxTime = (Long) getBluetoothControllerActivity.invoke(stats, BatteryStatsConstants.CONTROLLER_RX_TIME, statsType);
                    btPower = (Long) getBluetoothControllerActivity.invoke(stats, BatteryStatsConstants.CONTROLLER_POWER_DRAIN, statsType) / 1000L;
                }

                // Idle time longer than the whole battery period is treated as invalid and every
                // Bluetooth figure is zeroed, so the estimate below also gives zero.
                if (btIdleTime > result.batRealtimeSinceMs) {
                    Log.e(TAG, "Bluetooth time is WAY to high - it can't be right so zapping idle time..." + btIdleTime + ":" + btTxTime + ":" + btRxTime);
                    btRxTime = btTxTime = btIdleTime = 0;
                    btPower = 0;
                }

                if (btPower == 0) {
                    btPower = (btIdleTime * bat.getBluetoothIdle() +
                            btRxTime * bat.getBluetoothRx() + btTxTime * bat.getBluetoothTx()) / 1000L;
                }

                result.bluetoothOnMs = btRxTime + btTxTime + btIdleTime;
                // The double power is truncated to long when stored.
                result.bluetoothOnPower = (long) (result.bluetoothOnPower + btPower);

                result.powerSince += result.bluetoothOnPower;

            } // Bluetooth Data Avail

        } else { // Old API's methods

            // Before M, the on time is priced with the Bluetooth-on value and the ping count with
            // the at-command value.
            result.bluetoothOnMs = (Long) getMethod(stats_class, "getBluetoothOnTime", long.class, int.class).invoke(stats, batRealtime, statsType) / 1000L;
            result.bluetoothOnPower = (long) (result.bluetoothOnPower + bat.getBluetoothOn() * result.bluetoothOnMs / 1000.0);

            Log.d(TAG, "Bluetooth Time: " + result.bluetoothOnMs / 1000L + ", Power: " + result.bluetoothOnPower);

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
            // Before KitKat only TCP byte totals exist; wifi bytes are total minus mobile, left at
            // their default when the total is smaller.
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
            if (totalRx >= result.mobileBytesReceived) {
                result.wifiBytesReceived = totalRx - result.mobileBytesReceived;
            }
            if (totalTx >= result.mobileBytesSent) {
                result.wifiBytesSent = totalTx - result.mobileBytesSent;
            }
        }

        else {

            String statsMethodName;
            // KitKat uses getNetworkActivityCount and later versions getNetworkActivityBytes; the
            // NETWORK_* indexes come from BatteryStatsConstants, which reads the matching platform
            // constants.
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

        if (android.os.Build.VERSION.SDK_INT >= 21 && mBatteryManagerService == null) {
            mBatteryManagerService = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        }


        // The helper binder is passed only while the helper is connected; otherwise null is passed
        // and only BatteryManager is available to the reading.
        result.currentInMA = BatteryCurrentUtilities.getCurrentInMA(mBatteryManagerService, mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_CONNECTED ? mKitKatBatteryStatsService : null);


        /**
         * GET KERNEL WAKELOCKS
         * .................................................................................
         */

        result.kernelWakelocks.clear();

        long kernelReadTime = SystemClock.elapsedRealtime();
        // Before N, kernel wakelocks come from KernelWakelockUtilities for the matching period;
        // from N, or when that gives nothing, they are read from the stats object below.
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

                // Each timer is read for the since-charged period whatever statsType is; for the
                // unplugged period, KernelWakelockUtilities.getStatsLastUnplugged then receives
                // these totals, otherwise they are stored as they are.
                for (Map.Entry<String, Object> entry : mKernelWakelockStats.entrySet()) {
                    final Object timer = entry.getValue();
                    final long lockTimeMs = ((Long) isRunLock.invoke(timer, batRealtime, BatteryStatsConstants.STATS_SINCE_CHARGED)) / 1000;
                    final int lockCount = (Integer) getActiveLock.invoke(timer, BatteryStatsConstants.STATS_SINCE_CHARGED);

                    String nameKernel = entry.getKey();
                    // Null names become the "unknown" string with a counter suffix from the second
                    // one on, e.g. unknown, unknown1, unknown2, so they do not overwrite each
                    // other in the map.
                    if (nameKernel == null) {
                        nameKernel = getString(R.string.main_health_unknown);
                        if (counter > 0) {
                            nameKernel += counter;
                        }
                        counter++;
                    }

                    // Remove Quotes
                    if (nameKernel.startsWith("\"") && nameKernel.endsWith("\"") && nameKernel.length() > 1) {
                        // Strips one pair of surrounding quotes, e.g. "abc" in quotes becomes abc.
                        // A lone quote is too short to strip and is dropped by the next check.
                        nameKernel = nameKernel.substring(1, nameKernel.length() - 1);
                    }

                    // Skip a lone quote
                    if (!"\"".equals(nameKernel)) {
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
        // CPU power table per cluster and speed step. With clusters on API 23 and later each
        // cluster has its own step count from the profile; otherwise cluster 0 uses the step count
        // from the stats object. cpuSpeeds is scratch space reused for every UID.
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
        // Average battery cost per byte of traffic, computed once and given to every app below.
        result.averageCostPerByte = averageCost;
        Log.d(TAG, "Avg Cost Per Byte:: " + averageCost);


        /**
         * PRELOAD THE SENSOR TYPE TO SENSOR HANDLE MAP
         * ..................................................................................
         */
        if (SENSOR_HANDLE_TYPE_MAP.isEmpty()) {
            // Built once per process; getHandle is hidden, so it is made accessible and called by
            // reflection.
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
        // One entry per UID; each pass of the loop below builds one AppStatBean.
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

        // Time at each CPU speed: per process before M; from M per UID, with an extra cluster
        // argument when the profile uses clusters.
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

        // Before M, wakeups, audio and video are read directly as counts and times; from M they
        // are map, timer or counter objects read with the shared Timer and Counter methods.
        Method getWakeups = null;
        Method getAudio = null;
        Method getVideo = null;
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
        // Same as statsType; wakeup alarm counters are read for the chosen period.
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

        // getWifiRunningTime from API 9, getWifiTurnedOnTime before.
        final Method getWifiRunning = getMethod(BSUid, android.os.Build.VERSION.SDK_INT >= 9 ? "getWifiRunningTime" : "getWifiTurnedOnTime", new Class[]
                {long.class, int.class});

        Method getCpuActiveTime = null;

        final Method getSensorsAPI = getMethod(BSUid, "getSensorStats");

        final Method getHandle = getMethod(BSSenSor, "getHandle");
        final Method getSensor = getMethod(BSSenSor, "getSensorTime");

        // From P, per-UID cluster times and active CPU time feed the CPU power model used below.
        Method getCpuClusterPower = null;
        if (Utilities.isAndroidPorLater()){

            getCpuClusterPower = getMethod(BSUid, "getCpuClusterTimes");
            getCpuActiveTime = getMethod(BSUid, "getCpuActiveTime");

        }
        // Totals over all UIDs: app wakelock time and app wifi running time are subtracted from
        // the global held-awake and wifi figures after the loop so they are not counted twice.
        long totalKernelWakelockTime = 0;
        double totalPower = 0;
        StatBean.AppStatBean systemAppStats = null;
        boolean getAudioOnlyOneRan = false;
        long totalWiFiRunning = 0;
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
            // From M, process times are summed per UID and priced once; before M each process is
            // priced on its own.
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
                // Only UIDs with CPU time get CPU power.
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
                    // Reads the time at each speed. A negative value marks the data as unusable,
                    // and the UID's CPU time is then priced at that cluster's middle step. The
                    // break leaves only the inner loop, so later clusters are still read.
                    for (int c = 0; c < numCpuClusters; c++) {
                        for (int speed = 0; speed < numSpdsteps[c]; speed++) {
                            if (bat.usesCpuClusters()) {
                                cpuSpeeds[c][speed] = (Long) getTimeAtCpuSpeed.invoke(uid, c, speed, statsType);
                            } else {
                                cpuSpeeds[c][speed] = (Long) getTimeAtCpuSpeed.invoke(uid, speed, statsType);
                            }

                            if (cpuSpeeds[c][speed] < 0) {
                                // We have the negative, try and have something good come out of it
                                clustersFail = true;
                                // Middle step: with 8 steps it is index 4, with 5 steps index 2.
                                appPower = totalTime * corePowers[c][numSpdsteps[c] / 2];
                                break;
                            } else {
                                allCpuClusterTimesMs += cpuSpeeds[c][speed];
                            }
                        }
                    }
                    // All-zero speed times are also unusable; the middle step of cluster 0 is used
                    // then.
                    if (!clustersFail && allCpuClusterTimesMs == 0) {
                        appPower = totalTime * corePowers[0][numSpdsteps[0] / 2];
                        clustersFail = true;
                    }

                    if (!clustersFail) {

                        // Android P and later: per speed power without base and cluster power, plus active time and cluster times
                        if (Utilities.isAndroidPorLater()) {

                            // From P: each step's value minus the active base and the cluster
                            // value, clamped at zero, times seconds at that step; then active CPU
                            // time × active base; then each cluster's time × its cluster value.
                            // E.g. a step rated 100 with base 10 and cluster 20 adds 70 per second
                            // spent at it.
                            for (int c = 0; c < numCpuClusters; c++) {
                                for (int speed = 0; speed < numSpdsteps[c]; speed++){

                                    double cpuPower = corePowers[c][speed] - bat.getCpuActiveBase() - bat.getCpuClusterPower(c);
                                    if (cpuPower < 0) {
                                        cpuPower = 0;
                                    }
                                    appPower += cpuPower * (cpuSpeeds[c][speed] / 1000.0);
                                }
                            }

                            appPower += accumulatedTimeActivelySpentOnCPU * bat.getCpuActiveBase();

                            // Clusters - we can have devices where it's null
                            if (cpuClusterPowerUsage != null &&  cpuClusterPowerUsage.length == numCpuClusters){
                                // Cluster times are used only when their count matches the
                                // profile; a mismatch is logged and skipped, and a null array is
                                // skipped without a log.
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
                                // Before P, the UID's total CPU time is split across steps in
                                // proportion to the time at each step. E.g. 1,000 ms total with
                                // 25% of speed time at a step rated 200 adds 0.25 × 1000 × 200 =
                                // 50,000 before the later /1000.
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

                // Foreground time can exceed the summed user and system time, so the total is
                // raised to at least the foreground figure.
                if (app.cpuUsageMs < app.cpuUsageForegroundMs) {
                    app.cpuUsageMs = app.cpuUsageForegroundMs;
                }
                if (app.cpuUsageForegroundMs > 0) {
                    // Foreground share of CPU power: foreground time over total time, times CPU
                    // power.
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
                    // Before M, process times are multiplied by 10 before use, e.g. 250 becomes
                    // 2,500; total time is then raised to at least the foreground time.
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

                        // Once set by a negative or all-zero read, this flag stays set for the
                        // life of the instance, and every later process is priced at the middle
                        // step without reading speeds.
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
                            // Foreground share of this process's CPU power, accumulated across
                            // processes of the UID.
                            app.appPowerCpuForeground += ((double) foregroundTime / (totalTime > 0 ? totalTime : 1))
                                    * powerOfAllSpeeds;
                        }
                    }

                } // For Each Process
            } // Kitkat and below

            // Process Uid Power Data


            app.appPower = app.appPower / 1000L;
            // Both CPU figures were accumulated as milliseconds × profile value and are divided by
            // 1000 to seconds × profile value, matching the other components.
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
                // Only partial wakelocks are counted; a wakelock with neither time nor count is
                // left out of the list but still adds zero to the totals.
                if (wakeSrc != null) {

                    totalPartWake += (Long) getTimerPartial.invoke(wakeSrc, batRealtime,
                            statsType) / 1000L;

                    countPartWake += (Integer) getTimerPartialCount.invoke(wakeSrc, statsType);
                }

                //  Do we continue tracking?
                if (countPartWake > 0 || totalPartWake > 0) {
                    app.wakelockStats.add(new StatBean.AppStatBean.WakelockStatBean(ent2.getKey(), totalPartWake, countPartWake));
                }


                app.partialWakeLockMs += totalPartWake;
                totalPartWakeCount += countPartWake;

            } // for each wakelock

            totalKernelWakelockTime += app.partialWakeLockMs;
            app.partialWakeLockCount = totalPartWakeCount;

            // Partial wakelock time is priced at CPU idle per second.
            app.appPower += app.partialWakeLockMs * bat.getCpuIdle() / 1000f;

            // Alarm Stuff

            @SuppressWarnings("unchecked")
            Map<String, ?> alarms = (Map<String, ?>) getPkgAlarms.invoke(uid);
            int wakeupAlarms = 0;
            for (Map.Entry<String, ?> ent3 : alarms.entrySet()) {
                Object pkg = ent3.getValue();

                // Before M each package reports one wakeup count; from M each package has a map of
                // alarm counters, which are summed.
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

                // An audio time within 100 seconds of the whole battery period is ignored and
                // logged only for the first such UID. E.g. 3,600,000 ms on battery and 3,550,000
                // ms of audio differ by 50,000, so no audio power is added.
                if (!getAudioOnlyOneRan) {
                    Log.d(TAG, "AudioOn for app: " + u + " is too high - bug in Lollipop - ignoring..." +
                            (result.batRealtimeSinceMs - app.audioOnMs));
                    getAudioOnlyOneRan = true;
                }
            } else if (mIncludeAudio) {
                // Audio power is added only when the user includes audio; video power below is
                // always added.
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
                // Per-app traffic. Any Exception or Error is logged and the byte fields keep their
                // defaults, and averageCostPerByte is then also left unset for that app.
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

            // Per-app wifi running time, priced at the wifi-on value and summed for subtraction
            // from the global wifi time later.
            app.wifiOnMs += wifiRunningTimeMs;

            totalWiFiRunning += app.wifiOnMs;

            app.appPower += app.wifiOnMs * bat.getWifiOn() / 1000f;

            // Sensors
            int sensorCount = 0;
            Map<?, ?> sensors = null;
            SparseArray<?> sensorsAPI21Plus = null;
            // API 21 and later return a SparseArray keyed by handle; earlier versions return a Map
            // whose values are read by position.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                sensorsAPI21Plus = (SparseArray<?>) getSensorsAPI.invoke(uid);
                sensorCount = sensorsAPI21Plus.size();
            } else {
                sensors = (Map<?, ?>) getSensorsAPI.invoke(uid);
                sensorCount = sensors.size();
            }
            if (sensorCount > 0) {

                for (int ise = 0; ise < sensorCount; ise++) {
                    Object s = null;
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        s = sensorsAPI21Plus.valueAt(ise);
                    } else {
                        // The map's values are copied to an array on every pass to reach the i-th
                        // entry.
                        Object[] a = sensors.values().toArray();
                        s = a[ise];
                    }
                    int sensorHandle = (Integer) getHandle.invoke(s);
                    Object timerObj = getSensor.invoke(s);

                    long sensorTime = (Long) getTimerPartial.invoke(timerObj, new Object[]{
                            batRealtime, statsType
                    }) / 1000L;
                    int count = (Integer) getTimerPartialCount.invoke(timerObj, statsType);

                    Integer sensorType = SENSOR_HANDLE_TYPE_MAP.get(sensorHandle);
                    if (sensorType == null) {
                        sensorType = -1;
                    }

                    double sensorPower = 0;
                    // Type -1, an unknown handle, matches neither case and the default branch
                    // rejects it, so such sensors add no power.
                    switch (sensorType) {

                        case Sensor.TYPE_ACCELEROMETER: {
                            // Accelerometer time is stored in full, but only the part up to
                            // screen-on time is priced.
                            if (app.sensors.length > sensorType) {
                                sensorPower = bat.getSensor(sensorType);
                                app.sensors[sensorType] = sensorTime;
                                app.sensorsCount[sensorType] = count;

                                // Power time is capped at screen-on time
                                sensorTime = sensorTime > result.screenOnMs ? result.screenOnMs : sensorTime;
                            }

                            break;
                        } // accelerometer


                        case -10000: { // GPS, added manually to the handle map
                            sensorPower = bat.getGpsOn();
                            app.sensorGpsMs = sensorTime;
                            break;
                        }

                        default:

                            if (sensorType >= 0 && app.sensors.length > sensorType) {
                                sensorPower = bat.getSensor(sensorType);
                                app.sensors[sensorType] = sensorTime;
                                app.sensorsCount[sensorType] = count;
                            }
                            break;

                    } // switch

                    // Calculate Power for Sensors
                    if (mIncludeSensors) {
                        // sensorTime is in milliseconds, so /1000 gives seconds × profile value;
                        // GPS time is priced the same way.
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
            // Only UIDs with positive power are kept in appStats; every UID is still added to
            // totalPower.
            if (app.getAppPower() > 0) {
                result.appStats.put(u, app);
            }

            totalPower += app.getAppPower();

            // UID 0 receives the held-awake time not covered by app wakelocks below.
            if (u == 0) {
                systemAppStats = app;
            } // System UID
        }

        // Kernel wakelocks
        if (systemAppStats != null) {

            // Awake time not covered by app wakelocks is added to UID 0 as wakelock time only,
            // after its power was computed. E.g. 2,400,000 ms awake and 1,500,000 ms in app
            // wakelocks add 900,000 ms.
            long netWakelocksTime = result.heldAwakeTimeMs - totalKernelWakelockTime;
            if (netWakelocksTime > 0) {
                systemAppStats.partialWakeLockMs += netWakelocksTime;
            }
        }

        // Take the wakelock time already counted for apps out of the held awake power
        double justCalcPwr = bat.getCpuIdle() * (totalKernelWakelockTime / 1000L);

        // CPU-idle power of app wakelocks is taken out of held-awake power, floored at zero;
        // powerSince loses the same amount only when the reduced held-awake power is still larger.
        // E.g. 5,000 and 2,000 leave 3,000, and since 2,000 < 3,000, powerSince drops by 2,000.
        if (justCalcPwr >= result.heldAwakeTimePower) {
            result.heldAwakeTimePower = 0;
        } else {
            result.heldAwakeTimePower = result.heldAwakeTimePower - justCalcPwr;
        }
        double nestedCalc = justCalcPwr >= result.heldAwakeTimePower ? 0 : justCalcPwr;
        result.powerSince -= nestedCalc;


        result.appUsagePower = totalPower;
        // App power enters powerSince once here as a total; the per-app figures were never added
        // individually.
        result.powerSince += totalPower;

        // Wifi power total
        long wifiRunningTimeMs = (Long) getMethod(stats_class, "getWifiOnTime", new Class[]{
                long.class, int.class
        }).invoke(stats, batRealtime, statsType) / 1000L;

        try {
            // Global wifi running time: getWifiRunningTime when the class has it, otherwise
            // getGlobalWifiRunningTime; if neither exists wifi time is set to 0.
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

        // App wifi time is subtracted so only wifi time not charged to any app is priced here.
        result.wifiOnMs -= (totalWiFiRunning);
        if (result.wifiOnMs < 0) {
            result.wifiOnMs = 0;
        } // if wifi on < 0, report 0 to the user and not a negative number Math.abs won't work because there are checks for >= etc.

        result.wifiOnPower += bat.getWifiOn() * (result.wifiOnMs / 1000L);
        result.powerSince += result.wifiOnPower;

        Log.d(TAG, "Wifi On: " + wifiRunningTimeMs / 1000L + ", Wifi Running: " + result.wifiOnMs / 1000L + ", Power: " + result.wifiOnPower + ":" + result.powerSince);
        Log.d(TAG, "App Power: " + result.appUsagePower + ":" + result.powerSince);

        Log.d(TAG, "Total Power: " + (result.powerSince));


        // My app power usage
        Log.d(TAG, "My App Power %: " + (mMyAppPowerUsage / result.powerSince * 100f));

        return result;
    }

    /**
     * Builds a StatBean without the platform stats object, from the app's own STAT_TRACKER timers
     * and counters plus the current battery intent. App data comes from SystemHealthManager
     * snapshots on Android P when BATTERY_STATS is granted and local stats are not forced;
     * otherwise from STAT_TRACKER's per-app trackers. STAT_TRACKER and LATEST_BATTERY_INTENT have
     * to be non-null; getStats creates STAT_TRACKER before calling.
     */
    private StatBean getPowerSinceKitKat(long realtime, long uptime, int which) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        long startTime = SystemClock.elapsedRealtime();
        StatBean statBean = new StatBean();
        Integer rootUid = 0;
        statBean.isBasedOnAndroidStats = false;
        StatTrackerBean.EStatsSince since = which == BatteryStatsConstants.STATS_SINCE_CHARGED
                ? StatTrackerBean.EStatsSince.FULL_CHARGE : StatTrackerBean.EStatsSince.UNPLUGGED;
        BatteryAveragePowerStats averagePowerStats = BatteryAveragePowerStats.getInstance(false, getApplicationContext());
        statBean.batRealtimeSinceMs = STAT_TRACKER.getBatteryRealtime(since);
        statBean.onBattery = LATEST_BATTERY_INTENT.getIntExtra("plugged", 0) == 0;
        // The start level comes from the setting_last_unplug_level preference, 0 when it was never
        // stored.
        this.mBattDischargeLevelStart = PreferenceManager.getDefaultSharedPreferences(this).getInt("setting_last_unplug_level", 0);
        int motorolaPercentDrain = Utilities.getMotorolaPercentDrain();
        double level = LATEST_BATTERY_INTENT.getIntExtra("level", 0);
        double scale = LATEST_BATTERY_INTENT.getIntExtra("scale", 100);
        // Percent from the intent, e.g. level 45 of scale 50 gives 90.
        int levelPercent = (int) ((level * 100.0d) / scale);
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
        // On battery the current level is the live percent unless getMotorolaPercentDrain
        // overrides it, and a missing start level takes that value. While charging, the current
        // level is the tracker's level at plug time, capped at the start level, so start − current
        // is never negative.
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
        // Since-charge drop is the tracker's base plus, on battery, this discharge's drop; e.g.
        // base 30, start 90 and current 70 give 50.
        statBean.batLevelSinceCharged = STAT_TRACKER.getBattLevelBaseSinceCharge();
        if (statBean.onBattery) {
            statBean.batLevelSinceCharged += statBean.batStartLevel - statBean.batLevel;
        }
        Log.d(TAG, "=================================================");
        if (this.mDoWeHaveBatteryStatsPermission) {
            Log.d(TAG, "Monitoring Type (Enhanced App Stats - HealthStats): " + this.mBatteryInfoServiceState);
        } else {
            Log.d(TAG, "Monitoring Type (Local Stats): " + this.mBatteryInfoServiceState);
        }
        Log.d(TAG, "Realtime: " + (realtime / 1000));
        Log.d(TAG, "Uptime: " + (uptime / 1000));
        Log.d(TAG, "BatteryRealtime: " + (statBean.batRealtimeSinceMs / 1000));
        Log.d(TAG, "BatteryUptime: " + (STAT_TRACKER.getBatteryUptime(since) / 1000));
        Log.d(TAG, "Battery Unplugged Start Level: " + this.mBattDischargeLevelStart);
        Log.d(TAG, "Battery Level(current): " + this.mBattDischargeLevelCurr);
        statBean.phoneOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.PHONE).getTotalTime(since);
        statBean.phoneOnPower = (statBean.phoneOnMs * averagePowerStats.getRadioTalk()) / 1000.0d;
        statBean.powerSince += statBean.phoneOnPower;
        Log.d(TAG, "Phone On Time: " + (statBean.phoneOnMs / 1000) + ", Power: " + statBean.phoneOnPower + ":" + statBean.powerSince);
        statBean.phoneRadioDataOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.PHONE_RADIO_DATA).getTotalTime(since);
        statBean.screenOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.SCREEN).getTotalTime(since);
        statBean.screenOnPower = (statBean.screenOnMs * averagePowerStats.getScreenOn()) / 1000.0d;
        // Screen brightness is assumed to average half of full brightness
        double screenFull = averagePowerStats.getScreenFull() / 2.0d;
        // Screen power is on time × (screen-on value + half of full brightness), over 1000. E.g.
        // 600,000 ms with values 50 and 300 gives 30,000 + 90,000 = 120,000.
        statBean.screenOnPower = statBean.screenOnPower + ((statBean.screenOnMs * screenFull) / 1000.0d);
        statBean.powerSince += statBean.screenOnPower;
        Log.d(TAG, "Screen On Time: " + (statBean.screenOnMs / 1000) + ", Power: " + statBean.screenOnPower + ":" + statBean.powerSince);
        int batteryDrainWhileActive = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.SCREEN).getBatteryDrainWhileActive(since);
        statBean.dischargeScreenOn = batteryDrainWhileActive;
        // Screen-off discharge is the total drop minus the screen-on drop: since charge for the
        // full-charge period, start − current otherwise.
        if (since == StatTrackerBean.EStatsSince.FULL_CHARGE) {
            statBean.dischargeScreenOff = ((int) statBean.batLevelSinceCharged) - batteryDrainWhileActive;
        } else {
            statBean.dischargeScreenOff = (int) (statBean.batStartLevel - this.mBattDischargeLevelCurr - batteryDrainWhileActive);
        }
        // Without per-bin data all radio-on time goes into the middle signal bin and is priced at
        // its value; with 5 bins that is bin 2.
        int midSignalBin = BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS / 2;
        statBean.phoneRadioOnMs[midSignalBin] = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.PHONE_RADIO).getTotalTime(since);
        statBean.phoneRadioOnPower[midSignalBin] = (averagePowerStats.getRadioOn(midSignalBin) * statBean.phoneRadioOnMs[midSignalBin]) / 1000.0d;
        statBean.powerSince += statBean.phoneRadioOnPower[midSignalBin];
        statBean.heldAwakeTimeMs = STAT_TRACKER.getBatteryUptime(since) - statBean.screenOnMs;
        if (statBean.heldAwakeTimeMs < 0) {
            statBean.heldAwakeTimeMs = 0L;
        }
        statBean.heldAwakeTimePower = (averagePowerStats.getCpuIdle() + averagePowerStats.getCpuAwake()) * (statBean.heldAwakeTimeMs / 1000L);
        statBean.powerSince += statBean.heldAwakeTimePower;
        Log.d(TAG, "Held Awake Time: " + (statBean.heldAwakeTimeMs / 1000) + ", Power: " + statBean.heldAwakeTimePower + ":" + statBean.powerSince);
        if (Utilities.isAndroidMorLater()) {
            statBean.dozeTimeMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE).getTotalTime(since);
            statBean.dozeCount = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE).getCount(since);
            Log.d(TAG, "Doze time: " + (statBean.dozeTimeMs / 1000) + ", Count: " + statBean.dozeCount);
        }
        if (Utilities.isAndroidNorLater()) {
            statBean.dozeTimeLightMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE_LIGHT).getTotalTime(since);
            statBean.dozeCountLight = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE_LIGHT).getCount(since);
            Log.d(TAG, "Doze (light) time: " + (statBean.dozeTimeLightMs / 1000) + ", Count: " + statBean.dozeCountLight);
        }
        // Falls back to the single Bluetooth-on and active profile values when the idle or receive
        // values are zero.
        double bluetoothIdle = averagePowerStats.getBluetoothIdle() > 0.0d ? averagePowerStats.getBluetoothIdle() : averagePowerStats.getBluetoothOn();
        double bluetoothActive = averagePowerStats.getBluetoothRx() > 0.0d ? averagePowerStats.getBluetoothRx() + averagePowerStats.getBluetoothTx() : averagePowerStats.getBluetoothActive();
        statBean.bluetoothOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.BLUETOOTH).getTotalTime(since);
        statBean.bluetoothOnPower = (long) (statBean.bluetoothOnPower + ((bluetoothIdle * statBean.bluetoothOnMs) / 1000.0d));
        statBean.bluetoothPingMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.BLUETOOTH_CONNECTED).getTotalTime(since);
        // Connected time longer than on time is treated as invalid and zeroed before pricing.
        if (statBean.bluetoothPingMs > statBean.bluetoothOnMs) {
            statBean.bluetoothPingMs = 0L;
            Log.e(TAG, "Bluetooth active time > on time...something wrong.  Ignoring... " + statBean.bluetoothPingMs + " : " + statBean.bluetoothOnMs);
        }
        statBean.bluetoothPingPower = statBean.bluetoothPingPower + ((bluetoothActive * statBean.bluetoothPingMs) / 1000.0d);
        Log.d(TAG, "Bluetooth Time: " + (statBean.bluetoothOnMs / 1000) + ", Power: " + statBean.bluetoothOnPower);
        statBean.powerSince = statBean.powerSince + (statBean.bluetoothOnPower + statBean.bluetoothPingPower);
        Log.d(TAG, "Bluetooth Ping Count: " + (statBean.bluetoothPingMs / 1000) + ", Power: " + statBean.bluetoothPingPower + ":" + statBean.powerSince);
        statBean.mobileBytesReceived = STAT_TRACKER.getMobileBytesReceived(since);
        if (statBean.mobileBytesReceived < 0) {
            Log.d(TAG, "Mobile bytes received was < 0 - setting to zero: " + statBean.mobileBytesReceived);
            statBean.mobileBytesReceived = 0L;
        }
        statBean.mobileBytesSent = STAT_TRACKER.getMobileBytesSent(since);
        if (statBean.mobileBytesSent < 0) {
            Log.d(TAG, "Mobile bytes sent was < 0 - setting to zero: " + statBean.mobileBytesSent);
            statBean.mobileBytesSent = 0L;
        }
        // Wifi bytes are total minus mobile, each clamped at zero.
        statBean.wifiBytesReceived = STAT_TRACKER.getTotalBytesReceived(since) - statBean.mobileBytesReceived;
        statBean.wifiBytesSent = STAT_TRACKER.getTotalBytesSent(since) - statBean.mobileBytesSent;
        if (statBean.wifiBytesReceived < 0) {
            Log.d(TAG, "ERROR:  Wifi total is less than mobile...something bad happened...");
            statBean.wifiBytesReceived = 0L;
        }
        if (statBean.wifiBytesSent < 0) {
            statBean.wifiBytesSent = 0L;
        }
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
        Log.d(TAG, "Kernel Waklocks took " + (SystemClock.elapsedRealtime() - kernelWakelockStart) + " ms to collect...");
        double averageCostPerByte = getAverageDataCostKitKat(since, statBean.mobileBytesReceived + statBean.mobileBytesSent, statBean.wifiBytesReceived + statBean.wifiBytesSent);
        statBean.averageCostPerByte = averageCostPerByte;
        Log.d(TAG, "Avg Cost Per Byte: " + averageCostPerByte);
        statBean.isBasedOnAndroidStatsForApps = false;
        double cpuActiveAverage = averagePowerStats.getCpuActiveAverage();
        long appWakelockTimeMs = 0L;
        long appWifiOnMs = 0L;
        // Only with BATTERY_STATS on P and later, and without forced local stats, does app data
        // come from HealthStats; any exception there keeps the apps collected so far and is
        // logged.
        if (Utilities.isAndroidPorLater() && this.mDoWeHaveBatteryStatsPermission && !this.mForceLocalStats) {
            statBean.isBasedOnAndroidStatsForApps = true;
            try {
                SystemHealthManager systemHealthManager = (SystemHealthManager) getSystemService("systemhealth");
                List<ApplicationInfo> installedApplications = getPackageManager().getInstalledApplications(0);
                HashSet<Integer> uidSet = new HashSet<>();
                // Snapshots are taken for every installed app's UID plus UID 0; the set removes
                // duplicates when apps share a UID.
                for (int appIndex = 0; appIndex < installedApplications.size(); appIndex++) {
                    uidSet.add(installedApplications.get(appIndex).uid);
                }
                uidSet.add(rootUid);
                // uids and the snapshot array line up by index.
                int[] uids = uidSet.stream().mapToInt(value -> value).toArray();
                // Same handle map as in getPowerSince; type -1 passed to getSensorList is
                // Sensor.TYPE_ALL.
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
                    // For the unplugged period the same UID's entry from
                    // LATEST_STATS_UNPLUGGED_REF is passed so gatherAppHealthStats can subtract
                    // it, but only when that reference itself came from HealthStats.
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
                    } else if (this.mIncludeAudio) {
                        appStatBean.appPower = appStatBean.appPower + (averagePowerStats.getAudio() * appStatBean.audioOnMs) / 1000.0d;
                    }
                    if (sdkInt >= 21 && Math.abs(statBean.batRealtimeSinceMs - appStatBean.videoOnMs) < 100000) {
                        if (!videoBugLogged) {
                            Log.d(TAG, "VideoOn for app: " + uid + " is too high - bug - ignoring..." + (statBean.batRealtimeSinceMs - appStatBean.videoOnMs));
                            videoBugLogged = true;
                        }
                    } else if (this.mIncludeAudio) {
                        // Video power here also follows mIncludeAudio, and uses the same
                        // 100-second check as audio.
                        appStatBean.appPower = appStatBean.appPower + (averagePowerStats.getVideo() * appStatBean.videoOnMs) / 1000.0d;
                    }
                    appWifiOnMs += appStatBean.wifiOnMs;
                    if (myUid == appStatBean.appUid) {
                        this.mMyAppPowerUsage = appStatBean.getAppPower();
                        Log.d(TAG, "MyApp CPU: " + appStatBean.cpuUsageMs);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "SystemHealthManager not working...", e);
            }
        } else {
            // Local path: on battery the tracker refreshes its CPU and network counters and saves
            // itself with the current level before its per-app values are read.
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
                if (appStatBean.appProcNames.isEmpty()) {
                    appStatBean.appProcNames.addAll(appStatTracker.mProcessNames);
                }
                appStatBean.cpuUsageMs = appStatTracker.getCpuTime(since);
                appStatBean.averageCostPerByte = averageCostPerByte;
                // Negative per-app byte counts are clamped to zero.
                appStatBean.bytesReceived = Math.max(appStatTracker.getTotalBytesReceived(since), 0L);
                appStatBean.bytesSent = Math.max(appStatTracker.getTotalBytesSent(since), 0L);
                if (myUid == appStatBean.appUid) {
                    this.mMyAppPowerUsage = appStatBean.getAppPower();
                    Log.d(TAG, "MyApp CPU: " + appStatBean.cpuUsageMs);
                }
            }
        }
        double totalAppPower = 0.0d;
        for (StatBean.AppStatBean appStatBean : statBean.appStats.values()) {
            // On either path CPU power is CPU milliseconds × the average active CPU value / 1000;
            // foreground power uses foreground milliseconds the same way.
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
            long unattributedAwakeMs = statBean.heldAwakeTimeMs - appWakelockTimeMs;
            if (unattributedAwakeMs > 0) {
                rootAppStatBean.partialWakeLockMs += unattributedAwakeMs;
            }
        }
        // As in getPowerSince, CPU-idle power of app wakelocks is taken out of held-awake power,
        // floored at zero; powerSince loses that amount only when some held-awake power is left.
        double cpuIdlePower = averagePowerStats.getCpuIdle() * (appWakelockTimeMs / 1000L);
        if (cpuIdlePower >= statBean.heldAwakeTimePower) {
            statBean.heldAwakeTimePower = 0.0d;
        } else {
            statBean.heldAwakeTimePower -= cpuIdlePower;
        }
        statBean.powerSince -= statBean.heldAwakeTimePower > 0.0d ? cpuIdlePower : 0.0d;
        statBean.appUsagePower = totalAppPower;
        statBean.powerSince = statBean.powerSince + totalAppPower;
        // Wifi time not charged to apps, clamped at zero and priced at the wifi-on value per
        // second.
        statBean.wifiOnMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.WIFI).getTotalTime(since);
        statBean.wifiOnMs -= appWifiOnMs;
        if (statBean.wifiOnMs < 0) {
            statBean.wifiOnMs = 0L;
        }
        statBean.wifiOnPower = statBean.wifiOnPower + averagePowerStats.getWifiOn() * (statBean.wifiOnMs / 1000L);
        statBean.powerSince += statBean.wifiOnPower;
        Log.d(TAG, "Wifi Running: " + (statBean.wifiOnMs / 1000) + ", Power: " + statBean.wifiOnPower + ":" + statBean.powerSince);
        Log.d(TAG, "App Power: " + statBean.appUsagePower + ":" + statBean.powerSince);
        Log.d(TAG, "Total Power: " + statBean.powerSince);
        Log.d(TAG, "My App Power %: " + ((this.mMyAppPowerUsage / statBean.powerSince) * 100.0d));
        if (DEBUG_PERF) {
            Log.d(TAG, "Retrieving PowerSinceKitKat took: " + (SystemClock.elapsedRealtime() - startTime));
        }
        return statBean;
    }

    /**
     * Fills one AppStatBean from a HealthStats snapshot and adds wakelock, sensor and GPS power to
     * it; the caller adds audio, video and CPU power. When prevAppStatBean is given, each figure
     * has the reference's value subtracted, so the result covers only the time since that
     * reference. The numeric keys are HealthStats ids passed as they stand.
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
            // Foreground time is summed over all process entries, then reduced by the reference's
            // value.
            for (HealthStats healthStats1 : processStats.values()) {
                appStatBean.cpuUsageForegroundMs += Utilities.getHealthStatMeasurement(healthStats1, 30006);
            }
            if (prevAppStatBean != null) {
                appStatBean.cpuUsageForegroundMs -= prevAppStatBean.cpuUsageForegroundMs;
            }
        }
        // CPU
        appStatBean.cpuUsageMs = Utilities.getHealthStatMeasurement(appStats, 10062);
        // CPU time is the sum of two measurements, minus the reference's CPU time.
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
                // Entries with neither time nor count are not listed but still add zero to the
                // totals. A listed entry's time and count are reduced by the reference entry with
                // the same name, found by a linear search.
                if (wlTimerNum > 0 || wlTimerTime > 0) {
                    //If prevAppStatBean wakelock exists, adjust for it
                    if (prevAppStatBean != null) {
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
                wakelockTimeMs += wlTimerTime;
                wakelockCount += wlTimerNum;
            }
        }
        appStatBean.partialWakeLockMs = wakelockTimeMs;
        appStatBean.partialWakeLockCount = wakelockCount;
        // Net wakelock time priced at CPU idle per second.
        appStatBean.appPower += (appStatBean.partialWakeLockMs * powerStats.getCpuIdle() / 1000);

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
        // Wakeups are summed across the measurement maps of all entries, then reduced by the
        // reference's count.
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
        // Each byte counter is reduced by the reference's matching field; the totals are then
        // mobile plus wifi.
        appStatBean.mobileBytesReceived = bytes - ((prevAppStatBean != null) ? prevAppStatBean.mobileBytesReceived : 0);
        bytes = Utilities.getHealthStatMeasurement(appStats, 10050);  //Wi-Fi
        appStatBean.wifiBytesReceived = bytes - ((prevAppStatBean != null) ? prevAppStatBean.wifiBytesReceived : 0);
        bytes = Utilities.getHealthStatMeasurement(appStats, 10049);  //Mobile
        appStatBean.mobileBytesSent = bytes - ((prevAppStatBean != null) ? prevAppStatBean.mobileBytesSent : 0);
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
                    // Timer keys are sensor handles as strings; a non-numeric key is logged and
                    // skipped.
                    Integer sensorHandle = Integer.parseInt(key);
                    Integer sensorType = SENSOR_HANDLE_TYPE_MAP.get(sensorHandle);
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

                        // Type 1 is Sensor.TYPE_ACCELEROMETER; as in getPowerSince, its time is
                        // stored in full but priced only up to screen-on time.
                        case 1:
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
                            if (sensorType >= 0 && appStatBean.sensors.length > sensorType) {
                                sensorPower = powerStats.getSensor(sensorType);
                                appStatBean.sensors[sensorType] = sensorTime;
                                appStatBean.sensorsCount[sensorType] = sensorGetCount;
                            }
                            break;
                    }

                    // Adjust sensorTime by previous run
                    if (prevAppStatBean != null && sensorType >= 0 && sensorType < prevAppStatBean.sensors.length) {
                        // With a reference, the stored time and count become deltas and the priced
                        // time is limited to the delta. E.g. 500,000 ms now and 200,000 ms in the
                        // reference store 300,000 and price at most 300,000.
                        appStatBean.sensors[sensorType] -= prevAppStatBean.sensors[sensorType];
                        sensorTime = Math.min(sensorTime, (long) appStatBean.sensors[sensorType]);
                    }

                    // Adjust sensor count by previous run
                    if (prevAppStatBean != null && sensorType >= 0 && sensorType < prevAppStatBean.sensors.length) {
                        appStatBean.sensorsCount[sensorType] -= prevAppStatBean.sensorsCount[sensorType];
                    }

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
        // GPS time from its own timer, minus the reference, priced at the GPS-on value per second.
        appStatBean.sensorGpsMs = timerGpsOn;
        appStatBean.sensorGpsMs -= (prevAppStatBean != null) ? prevAppStatBean.sensorGpsMs : 0;

        appStatBean.appPower += (powerStats.getGpsOn() * appStatBean.sensorGpsMs / 1000);
    }

    /**
     * Calculate Average Data Cost using phone specific and general assumptions
     */
    private double getAverageDataCost(Object mapBattStats, int which, long realTime, long mobileBytes, long wifiBytes) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        // Estimates battery cost per byte: mobile cost is the radio-active value over measured
        // throughput, wifi cost uses a fixed 312,500 bytes per second, and the two are averaged
        // weighted by bytes. Returns 0 when there was no traffic.
        BatteryAveragePowerStats powerStats = BatteryAveragePowerStats.getInstance(false, getApplicationContext());

        double activeWifiSecs = powerStats.getWifiActive() / 3600.0;
        double activeRadioSecs = powerStats.getRadioActive() / 3600.0;

        long timeRxTxActiveSec;
        // Radio active time from getMobileRadioActiveTime after KitKat, getRadioDataUptime before;
        // the reflected value is divided by 1000.
        if (Build.VERSION.SDK_INT > 19) {// code requiring API-20
            final Method getMobileRadioActiveTime = getMethod(Class.forName("com.android.internal.os.BatteryStatsImpl"), "getMobileRadioActiveTime", long.class, int.class);
            timeRxTxActiveSec = (Long) (getMobileRadioActiveTime.invoke(mapBattStats, realTime, which)) / 1000;
        } else {
            final Method getRadioDataUptimeMs = getMethod(Class.forName("com.android.internal.os.BatteryStatsImpl"), "getRadioDataUptime");
            timeRxTxActiveSec = (Long) (getRadioDataUptimeMs.invoke(mapBattStats)) / 1000;
        }

        Log.d(TAG, "Radio Data Uptime (sec): " + timeRxTxActiveSec);

        final long bps;
        // Bits per second from mobile bytes over active time, with 700,000 when the time is zero.
        // E.g. 1,000,000 bytes over 10,000 give 1,000,000 × 8 × 1000 / 10,000 = 800,000.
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
        // Byte-weighted average, e.g. mobile cost 2 on 100 bytes and wifi cost 1 on 300 bytes give
        // (200 + 300)/400 = 1.25.
        if (totalBytes != 0)
            return (avgMobileCostPerByte * mobileBytes + avgWifiCostPerByte * wifiBytes) / totalBytes;
        else
            return 0;
    }

    /**
     * Calculate Average Data Cost using phone specific and general assumptions
     */
    private double getAverageDataCostKitKat(StatTrackerBean.EStatsSince statsSince, long mobileBytes, long wifiBytes) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        // Same weighting as getAverageDataCost, with the data time taken from STAT_TRACKER's
        // PHONE_RADIO_DATA timer.
        BatteryAveragePowerStats powerStats = BatteryAveragePowerStats.getInstance(false, getApplicationContext());

        double activeWifiSecs = powerStats.getWifiActive() / 3600.0;
        double activeRadioSecs = powerStats.getRadioActive() / 3600.0;

        final long dataCallUptimeMs;
        dataCallUptimeMs = STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.PHONE_RADIO_DATA).getTotalTime(statsSince);

        final long bps;
        if (dataCallUptimeMs != 0)
            bps = (mobileBytes * 8 * 1000) / dataCallUptimeMs;
        else
            bps = 700000;   //700kbps

        Log.d(TAG, "Radio Data Uptime & Bps (sec): " + dataCallUptimeMs + " / " + bps);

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

	/**
	 * Updates the battery notification, the widgets, the DashClock data and the battery alarms
	 * from the latest battery intent.
	 */
	@SuppressLint("NewApi")
	public void showNotification(Intent intent,boolean checkChanges) {
		
		// The lock is released in finally, so an exception anywhere in the update still lets the
		// next call in.
		mNotificationLock.lock();
		try{
			if (intent==null){
				// Null means to read the current sticky battery intent.
				intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
			
			final Intent oldIntent = LATEST_BATTERY_INTENT;
			// The new intent becomes LATEST_BATTERY_INTENT before anything else, and comparisons
			// below use oldIntent. With no previous intent the call only records it and returns,
			// so the very first call draws nothing.
			LATEST_BATTERY_INTENT = intent;


			if (oldIntent==null){
				return;
			}
			
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			Bundle localIntentExtras = intent.getExtras();
			Bundle oldIntentExtras = oldIntent.getExtras();
			final int level = localIntentExtras.getInt(BatteryManager.EXTRA_LEVEL);
			final int scale = localIntentExtras.getInt(BatteryManager.EXTRA_SCALE);
			// Percent from level/scale, e.g. 37 of 50 gives 74; the previous percent is computed
			// with the new scale.
			final int percentBatteryRemaining = (int) (level * 100.0 / scale); 
			final int prevPercent = (int) (oldIntentExtras.getInt(BatteryManager.EXTRA_LEVEL) * 100.0 / scale);
			int bVoltage = localIntentExtras.getInt(BatteryManager.EXTRA_VOLTAGE);
			boolean volEmpty = false;
			// A voltage under 1000 is taken as volts and scaled to millivolts, e.g. 4 becomes
			// 4000; volEmpty marks this so a value from file can replace it later.
			if (bVoltage<1000){
				volEmpty = true;
				bVoltage*=1000;
			}
			final int bTemp = localIntentExtras.getInt(BatteryManager.EXTRA_TEMPERATURE);
			// EXTRA_TEMPERATURE is in tenths of a degree Celsius, e.g. 315 gives 31.5.
			final double bTempCelcius = bTemp/10.0;
			final int bStatus = localIntentExtras.getInt(BatteryManager.EXTRA_STATUS);
			final int bHealth = localIntentExtras.getInt(BatteryManager.EXTRA_HEALTH);
			oldIntentExtras.getInt(BatteryManager.EXTRA_STATUS);
			
			
			DEFAULT_SYSTEM_BATTERY_ICON = localIntentExtras.getInt(BatteryManager.EXTRA_ICON_SMALL);
			Utilities.getBatteryIconUri(getApplicationContext(),"batt_theme3",percentBatteryRemaining);

			int bPlugged = localIntentExtras.getInt(BatteryManager.EXTRA_PLUGGED,0);
			boolean onPower = !(bPlugged==0);
			// True when the plugged state differs between old and new intent; getPowerPerPercent,
			// reached through fillInStatsEstimates, also reads it during this call.
			mSwitchedPowerSource = (bPlugged==0) != (oldIntentExtras.getInt(BatteryManager.EXTRA_PLUGGED)==0);

			Log.d(TAG,"===:"+percentBatteryRemaining+":"+bVoltage+":"+bTempCelcius+":"+bPlugged);
			
			if (mSwitchedPowerSource){
				//cancel the alarm notification of the previous power state
				mNM.cancel(onPower? BAT_DISCHARGE_WARNINGS : BAT_CHARGE_WARNINGS);
			}
			
			if (mSwitchedPowerSource){
				// From P, unplugging also saves a since-charged snapshot as the unplugged
				// reference that getStats later diffs unplugged figures against.
				PowerChangedBroadcastReceiver.handlePowerChangeEvent(getApplicationContext(),LATEST_BATTERY_INTENT,onPower,mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_CONNECTED ?  mKitKatBatteryStatsService : null);
				if (Utilities.isAndroidPorLater() && !onPower){
					Log.d(TAG,"Getting unplugged reference stats");				
					StatBean unpluggedStats = getStats(BatteryStatsConstants.STATS_SINCE_CHARGED,false,true);
					if (!unpluggedStats.isEmpty){
						unpluggedStats.writeToFile(getApplicationContext(),"stat_ref_since_unplugged.bin");
						LATEST_STATS_UNPLUGGED_REF = unpluggedStats;
					}else{
						Log.e(TAG,"Yikes - we didn't get any stats for unplugged reference - that is bad!!!!");
					}				
				}
			}

			// From P, a missing in-memory reference is loaded from file, and if the file is
			// missing or unreadable a new snapshot is taken and saved.
			if (Utilities.isAndroidPorLater() && LATEST_STATS_UNPLUGGED_REF==null){
				LATEST_STATS_UNPLUGGED_REF = StatBean.readFromFile(getApplicationContext(), "stat_ref_since_unplugged.bin");
				if (LATEST_STATS_UNPLUGGED_REF==null){
					Log.e(TAG,"Unable to read unplugged stats from file - is it empty?  Or corrupt?  Saving a new one...");
					StatBean unpluggedStats = getStats(BatteryStatsConstants.STATS_SINCE_CHARGED,false,true);
					if (!unpluggedStats.isEmpty){
						unpluggedStats.writeToFile(getApplicationContext(),"stat_ref_since_unplugged.bin");
						LATEST_STATS_UNPLUGGED_REF = unpluggedStats;
					}else{
						Log.e(TAG,"Yikes - we didn't get any stats for unplugged reference - that is bad!!!!");
					}									
				}
			}
			//report 100% once the battery says it is full
			int tPercentBatteryRemaining = percentBatteryRemaining;
			// Only above 90%, so a FULL status at a lower level does not show 100.
			if (percentBatteryRemaining>90 && bStatus==BatteryManager.BATTERY_STATUS_FULL){
				tPercentBatteryRemaining=100;
			}
			final int reportedPercentBatteryRemaining = tPercentBatteryRemaining; 
			
			// check temperature alarms - both when discharging and charging
			AlarmPreference.AlarmPreferenceSetting hotAlarm = null;
			// Picks the temperature alarm with the highest threshold below the current
			// temperature. E.g. thresholds 40 and 45 at 46.2 °C choose 45; at 42 °C they choose
			// 40.
			for (AlarmPreference.AlarmPreferenceSetting a : mBatteryHotAlarms){
				if ((bTempCelcius > a.getConditionValue()) && (hotAlarm==null || a.getConditionValue()>hotAlarm.getConditionValue())){
					hotAlarm=a;
				}
			}
			// Overheat health takes the place of any temperature alarm.
			if (mBatteryOverheatAlarm!=null && bHealth== BatteryManager.BATTERY_HEALTH_OVERHEAT){
				hotAlarm=mBatteryOverheatAlarm;
			}
			boolean fired = false;


			// The hot notification is posted on every update while the condition holds and
			// cancelled as soon as it does not; setOnlyAlertOnce keeps repeats silent while it
			// stays shown.
			if (hotAlarm!=null){
				int resid = mShowTempCelcius? R.string.notification_batthot_c : R.string.notification_batthot_f; 
				// Fahrenheit = C × 9/5 + 32, e.g. 45 °C gives 113 °F.
				double showtemp = mShowTempCelcius ? bTempCelcius : (bTempCelcius*9.0/5.0)+32.0;
				String text = String.format(getResources().getString(resid), Float.valueOf((float)showtemp));
				Notification notification = createAlarmNotificationObject(R.drawable.ic_warning, Uri.parse(hotAlarm.getAlertTone()), text,getString(R.string.app_name),Long.toHexString(hotAlarm.getID()));
				mNM.notify(BAT_HOT_WARNINGS, notification);            
				fired = true;
			}else{
				mNM.cancel(BAT_HOT_WARNINGS); //remove it if condition isn't valid
			}

			if (mBatteryOvervoltageAlarm!=null && bHealth== BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE){
				// Shown in volts, e.g. 4350 mV gives 4.35.
				String text = String.format(getResources().getString(R.string.notification_battovervoltage), Float.valueOf((float)(bVoltage/1000.0)));
				Notification notification = createAlarmNotificationObject(R.drawable.ic_warning, Uri.parse(mBatteryOvervoltageAlarm.getAlertTone()), text,getString(R.string.app_name),Long.toHexString(mBatteryOvervoltageAlarm.getID()));
				mNM.notify(BAT_OVERVOLTAGE_WARNINGS, notification);            
			}else{
				mNM.cancel(BAT_OVERVOLTAGE_WARNINGS); //remove it if condition isn't valid
			}

			
			// for non-forced updates (checkChanges is true) return if nothing relevant changed
			if (!((mIsStillCalculatingTimeLeft && bPlugged==0) || !checkChanges ||  mSwitchedPowerSource || percentBatteryRemaining != prevPercent || LATEST_STATS == null || fired || (mNumMinToCalculateTimeLeftPref!=0 && SystemClock.elapsedRealtime()-LATEST_STATS.createTimeMs >= mNumMinToCalculateTimeLeftPref * 60000))){return;}
			
			// Reaching here means a full update: checkChanges was false, the power source
			// switched, the percent changed, a temperature alarm fired, no stats exist yet, time
			// left is still unknown on battery, or LATEST_STATS is older than the time-left
			// window. E.g. with a 5-minute window, an update with the same percent 6 minutes after
			// the last stats passes.
			if (volEmpty){
				//the intent reported the voltage in volts - prefer the value from the file if there is one
				int voltage = Utilities.getBatteryVoltageFromFile();
				if (voltage>0){
					bVoltage = voltage;
				}
			}
			
			
			// Drops the oldest entry once more than 200 are held, before one more line is added.
			if (BATTERY_LOG.size() > 200) {
				BATTERY_LOG.remove(0);
			}
			
			// get stats - only refreshed here when missing or when a forced refresh is due
			StatBean stats;
			// Stats are fetched here only when missing or empty, or when a checked update sees a
			// power switch or a requested refresh; the branches below decide the rest.
			if (LATEST_STATS==null || LATEST_STATS.isEmpty || (checkChanges && mSwitchedPowerSource)  || (checkChanges && mShouldRegetStatsRefresh) ){
				stats = getStats();
			}else{
				stats = null;
			}

			// STAT_TRACKER exists only on the local path; there each checked update adds a history
			// point, with temperature in tenths, and saves the tracker.
			if (STAT_TRACKER!=null && checkChanges){
				STAT_TRACKER.addHistoryRecord(percentBatteryRemaining, (int)(bTempCelcius*10.0));
				STAT_TRACKER.writeToDisk(this, level);
			}
			
			// With system stats, a checked update while charging at 90% or more pulls the system
			// history; otherwise a CPU-info-only point goes to the history-only tracker when it
			// exists.
			if (!mLastUsedLocalStats && checkChanges && onPower && reportedPercentBatteryRemaining>=90){
				if (stats==null){
					stats = getStats();
				}
				getAllHistoryItems();
			}else if (STAT_TRACKER_HISTORY_ONLY!=null){
				STAT_TRACKER_HISTORY_ONLY.addHistoryRecord(reportedPercentBatteryRemaining, (int)(bTempCelcius*10.0),true).states |= StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG;
			}
			
			
			
			// Unplugging ends a custom reference: the title reverts to the choice saved before it,
			// unplugged when that was neither unplugged nor full charge, and both reference files
			// are deleted.
			if (mUseCustomReferenceStats && !onPower && mSwitchedPowerSource){
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				final String pref = sp.getString("preferences_stats_since_before_custom", "stats_since_unplugged");
				String title = !"stats_since_unplugged".equals(pref) && !"stats_since_full_charge".equals(pref) ? "stats_since_unplugged" : pref; 
				sp.edit().putString("preferences_stats_since_title", title).commit();
				mUseCustomReferenceStats = false;
				deleteFile("stat_ref_cache.bin");
				deleteFile("stat_ref_screen_off.bin");
			}else if (mUseCustomReferenceStats && STAT_REF==null){
				// While a custom reference is active, STAT_REF is loaded once from the file
				// matching the screen-off choice.
				STAT_REF = StatBean.readFromFile(this,mUseCustomReferenceStatsScreenOff?"stat_ref_screen_off.bin":"stat_ref_cache.bin");
			}else if (!onPower && mSwitchedPowerSource){
				deleteFile("stat_ref_cache.bin");
				deleteFile("stat_ref_screen_off.bin");
			}
			
			// Without a custom reference STAT_REF is always cleared.
			if (!mUseCustomReferenceStats){
				STAT_REF = null;
			}

			// On battery, stats are fetched on every full update unless already fetched above;
			// while charging, only after the time-left window has passed, otherwise LATEST_STATS
			// is reused with fresh estimates.
			if (!onPower){
				if (stats==null){
					stats = getStats();
				}
			}else if (mNumMinToCalculateTimeLeftPref > 0 && SystemClock.elapsedRealtime()-LATEST_STATS.createTimeMs >= mNumMinToCalculateTimeLeftPref * 60000){
				if (stats==null){
					stats = getStats();
				}
			}else{
				stats = LATEST_STATS;
				fillInStatsEstimates(stats);
			}

			boolean phoneRadioOn = false;
			// phoneRadioOn is true when any signal bin in LATEST_STATS recorded radio time.
			if (Utilities.deviceHasTelephonyCapability(this)){
				for (long radioOnMs : LATEST_STATS.phoneRadioOnMs){
					if (radioOnMs > 0){
						phoneRadioOn = true;
						break;
					}
				}
			}
			
			//the active-standby estimate is only used on battery when the phone radio wasn't on
			final long timeLeftMs = LATEST_STATS.onBattery && !phoneRadioOn ? stats.estTimeLeftActiveMs : stats.estTimeLeftMs;

			// An unknown battery status shows the "unknown" icon set whatever the theme.
			Uri batteryIcon = bStatus==BatteryManager.BATTERY_STATUS_UNKNOWN ? Utilities.getBatteryIconUri(getApplicationContext(), "unknown", reportedPercentBatteryRemaining) : Utilities.getBatteryIconUri(getApplicationContext(), mIconTheme, reportedPercentBatteryRemaining);

			String headText = onPower ? getText(R.string.battery_status_title_charging).toString()	: getText(R.string.battery_status_title).toString();

			if (onPower && reportedPercentBatteryRemaining>=100){
				headText = getText(R.string.battery_status_title_full).toString();
			}
			
			double tempC = bTempCelcius;
			
			// Fahrenheit conversion; a reading of exactly 0 °C is left at 0.
			if (!mShowTempCelcius){
				tempC = (tempC == 0 ? 0 : (tempC/5.*9.) + 32.);
			}
			
			// Rounded to whole degrees, e.g. 31.6 gives 32.
			double tempC2 = Math.round(tempC);

			String display = null;

			if (!mShowTempCelcius){
				display = String.format("%d\u00b0F", (int)tempC2);
			}else{
				display = String.format("%d\u00b0C", (int)tempC2);
			}

			// The head text resource is a format taking the percent and the temperature string.
			headText = String.format(headText, String.valueOf(reportedPercentBatteryRemaining), display);
				
			String detailText;
			long hours = -1;
			long minutes = -1;
			// Cleared here and set again below when time left is unknown; while set on battery it
			// makes the next checked update run in full.
			mIsStillCalculatingTimeLeft = false;
			String timeLeftLabel;
			if (!onPower) {
				if (timeLeftMs <= 0) {
					mIsStillCalculatingTimeLeft = true;
					detailText = getText(R.string.battery_status_time_left_unknown).toString();
					timeLeftLabel = "\u2026";
				} else {
					// Hours and minutes, e.g. 9,000,000 ms gives 2 h 30 min.
					hours = timeLeftMs / 3600000;
					minutes = (timeLeftMs % 3600000) / 60000;
					long pHours = 0;
					long pMinutes = 0;
					if (stats.estTimeLeftRollingMs>0){
						pHours = stats.estTimeLeftRollingMs / 3600000;
						pMinutes = (stats.estTimeLeftRollingMs % 3600000) / 60000;
					}
					
					// With a rolling window and estimate, the text also shows the rolling estimate
					// and how many minutes of data it covers, clamped to 1 through the window.
					// E.g. a 5-minute window with 3.4 minutes of data shows 3.
					String temp =  mNumMinToCalculateTimeLeftPref > 0 && stats.estTimeLeftRollingMs > 0 ? 
							String.format(getText(R.string.battery_status_time_left).toString(),
									hours, minutes, pHours, pMinutes,Math.min(Math.max(Math.round(LATEST_STATS.estTimeLeftRollingCalcTimeMs / 60000.0), 1), mNumMinToCalculateTimeLeftPref)) : String.format(getText(R.string.battery_status_time_left_no_running).toString(),
											hours, minutes);
					detailText = temp;
					timeLeftLabel = Utilities.createTimeString(timeLeftMs / 1000,this,true,false);
				}
			} else {
				if (timeLeftMs <= 0) {
					// Charging with no estimate shows 0 h 0 min to full at 100%, otherwise an
					// unknown marker, and marks time left as still calculating.
					if (reportedPercentBatteryRemaining==100){
						detailText = String.format(getText(R.string.battery_status_time_to_full).toString(),0, 0);
						timeLeftLabel = getText(R.string.main_full).toString();
					}else{
						mIsStillCalculatingTimeLeft = true;
						detailText = getText(R.string.battery_status_time_to_full_unknown).toString();
						timeLeftLabel = "\u2026";
					}
				} else {
					hours = timeLeftMs / 3600000;
					minutes = (timeLeftMs % 3600000) / 60000;
					detailText = String.format(getText(R.string.battery_status_time_to_full).toString(), hours, minutes);
					timeLeftLabel = Utilities.createTimeString(timeLeftMs / 1000,this,true,false);
				}
			}

			String timePerPercentPref = preferences.getString("preferences_time_per_percent", "0");
			// Runs on battery and when charging starts. Charging start, or battery with the
			// preference at "0", writes the permanent averages; battery with any other preference
			// value writes the temporary set.
			boolean showTimePerPercent =  (mSwitchedPowerSource && onPower) || ("0".equals(timePerPercentPref) && !onPower);
			
			if (!onPower || showTimePerPercent){
				final long uHeldAwake = LATEST_STATS.batRealtimeSinceUnpluggedMs;
				// Awake time is held awake plus screen on, and the drop is start minus current
				// level; doze time prefers the figure including maintenance when it is positive.
				final long uWake = LATEST_STATS.heldAwakeTimeUnpluggedMs + LATEST_STATS.screenOnUnpluggedMs;
				final long percentDrop = LATEST_STATS.batStartLevel-LATEST_STATS.batLevel;
				long dozeUnpluggedMs = LATEST_STATS.dozeTimeIncludingMaintenanceUnpluggedMs > 0 ? LATEST_STATS.dozeTimeIncludingMaintenanceUnpluggedMs : LATEST_STATS.dozeTimeUnpluggedMs;
				long dozeUnpluggedLightMs = LATEST_STATS.dozeTimeLightIncludingMaintenanceUnpluggedMs > 0 ? LATEST_STATS.dozeTimeLightIncludingMaintenanceUnpluggedMs : LATEST_STATS.dozeTimeLightUnpluggedMs;
				this.setTimePerPercent(uHeldAwake,uWake,percentDrop,LATEST_STATS.screenOnUnpluggedMs,dozeUnpluggedMs,dozeUnpluggedLightMs,!showTimePerPercent);
			}
			
			if (Build.VERSION.SDK_INT >= 21 && mBatteryManagerService==null){
				mBatteryManagerService = (BatteryManager)getSystemService(Context.BATTERY_SERVICE);
			}
							
			// On battery the current comes from the stats; while charging it is read live.
			long currentInMA = !onPower ? stats.currentInMA : BatteryCurrentUtilities.getCurrentInMA(mBatteryManagerService, mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_CONNECTED ?  mKitKatBatteryStatsService : null);
			
			double showVoltage = bVoltage;		

			long time = localIntentExtras.getLong("BBM_DATE");
			// Log line: date, millivolts, percent, power since unplugged, state, hours:minutes
			// left, milliamps. A current of Long.MIN_VALUE is written as 0.
			StringBuilder sb = new StringBuilder()
					.append(DateFormat.format(Utilities.DATE_FORMAT, time)).append(",")
					.append(bVoltage).append(",")
					.append(reportedPercentBatteryRemaining).append(",")
					.append(DECIMAL_FORMAT_TWO_DIGIT.format(stats.powerSinceUnplugged)).append(",")
					.append(onPower?"Charging":"Battery").append(",")
					.append(hours).append(":").append(minutes).append(",")
					.append(currentInMA <= Long.MIN_VALUE ? 0 : currentInMA);
			
			
			// An unchanged percent without a power switch replaces the last line instead of adding
			// one, so the log gains a line per percent step.
			if (mSwitchedPowerSource==false && prevPercent==reportedPercentBatteryRemaining && BATTERY_LOG.size()>0) {
				BATTERY_LOG.remove(BATTERY_LOG.size()-1);
			}			
			BATTERY_LOG.add(sb.toString());
						
			boolean showNotificationTitle = preferences.getBoolean("preferences_show_notification_title", true);

			// The same notification-only rules as updateLatestPreferences, read again from
			// preferences here.
			boolean showNotificationOnly = Build.VERSION.SDK_INT >= 16;

			if (showNotificationOnly){
				showNotificationOnly = preferences.getBoolean("preferences_show_notification_only",showNotificationOnly);
			}
			
			if (Utilities.isAndroidOorLater()){
				showNotificationOnly = true;
			}
			
			// Nothing to show anywhere: cancel local and remote notifications and forget the icon
			// package.
			if (!(showNotificationOnly || showNotificationTitle || mIconThemeShowOverlay)){
				mNM.cancel(BAT_NOTIFICATIONS);
				cancelRemoteNotification();
				mNMIPackageName = null;
				
			}else{
			
				// local notification
				
				boolean notificationShownLocally = false;
				
				// The notification is shown locally when the icon comes from this package, that is
				// when the URI authority is this package name.
				if ((showNotificationOnly || showNotificationTitle) && batteryIcon.getAuthority().equals(this.getPackageName())){
					Notification notificationObject = createNotificationObject(batteryIcon,headText, detailText,reportedPercentBatteryRemaining,!onPower);
					// Notification-only without the title notification gets minimum priority.
					if (!showNotificationTitle && showNotificationOnly && Build.VERSION.SDK_INT >= 16){
						notificationObject.priority = Notification.PRIORITY_MIN;
					}
					mNM.notify(BAT_NOTIFICATIONS, notificationObject);
					if (!mIconThemeShowOverlay){ //if we are supposed to be showing our overlay icon, don't clear it
						 cancelRemoteNotification();
					}
					notificationShownLocally = true;
				}
				
				if (!mIconThemeShowOverlay && mOverlayService!=null){
					//the overlay icon is not wanted - cancel it
					Intent data = new Intent(mOverlayService+".CANCEL_NOTIFICATION");
					data.putExtra("ORIGINATING_PACKAGE", getPackageName());
					sendBroadcast(data);
				}

				// mNMIPackageName is cleared whenever no icon package is showing the notification.
				if (notificationShownLocally && !mIconThemeShowOverlay){
					mNMIPackageName = null;
				}else if (!showNotificationOnly && !showNotificationTitle && !mIconThemeShowOverlay){
					mNMIPackageName = null;
				}else{					
					// For an icon from another package: our own notification is cancelled, a
					// different previous icon package is told to cancel, and the icon's package is
					// sent SHOW_NOTIFICATION with all texts and flags.
					if (!(notificationShownLocally) && !(batteryIcon.getAuthority().equals(this.getPackageName()) )){
						mNM.cancel(BAT_NOTIFICATIONS);
					}
					if (!(notificationShownLocally) && mNMIPackageName!=null && !batteryIcon.getAuthority().equals(mNMIPackageName)){
						cancelRemoteNotification();				
					}
					if (!(notificationShownLocally)){
						// Records the icon's package as the remote shower, or null when the icon
						// is from this package.
						mNMIPackageName = getPackageName().equals(batteryIcon.getAuthority()) ? null : batteryIcon.getAuthority();
						Intent data = new Intent(mNMIPackageName +".SHOW_NOTIFICATION");
						data.putExtra("ICON_TO_SHOW", batteryIcon.toString());
						data.putExtra("HEAD_TEXT",headText);
						data.putExtra("DETAIL_TEXT", detailText);
						data.putExtra("ICON_LEVEL", reportedPercentBatteryRemaining);
						data.putExtra("IS_CHARGING", onPower && mShowChargingAnim);
						data.putExtra("CREATE_TIME", LATEST_STATS.createTimeMs);
						data.putExtra("ORIGINATING_PACKAGE", getPackageName());
						data.putExtra("PENDING_INTENT_CLASS", MainActivity.class.getName());
						data.putExtra("SHOW_OVERLAY_ICON", mIconThemeShowOverlay);
						data.putExtra("HIDE_OVERLAY_WHEN_FULLSCREEN", mIconThemeShowOverlayHideFullscreen);
						data.putExtra("SHOW_NOTIFICATION", showNotificationTitle);
						data.putExtra("SHOW_NOTIFICATION_ONLY", showNotificationOnly);
						data.putExtra("NOTIFICATION_BACKGROUND_COLOR", mColorPrimaryDark);
						
						// The broadcast is sent only if some receiver resolves it; otherwise the
						// default theme icon is shown locally and the remote state is cleared.
						if (this.getPackageManager().queryBroadcastReceivers(data, 0).size()>0){
							sendBroadcast(data);
						}else if ( showNotificationTitle || showNotificationOnly){ //no receiver in the icon package - fall back to the default icons
							Log.e(TAG, "Unable to load icons from package - Using Default Icons: "+mNMIPackageName);
							batteryIcon = Utilities.getBatteryIconUri(getApplicationContext(), "batt_theme3", reportedPercentBatteryRemaining);
							Notification notificationObject = createNotificationObject(batteryIcon,headText, detailText,reportedPercentBatteryRemaining,!onPower);
							
							if (!Utilities.isAndroidOorLater() && !showNotificationTitle && showNotificationOnly && Build.VERSION.SDK_INT >= 16){
								notificationObject.priority = Notification.PRIORITY_MIN;
							}
							mNM.notify(BAT_NOTIFICATIONS, notificationObject);
							cancelRemoteNotification();
							mNMIPackageName = null;
						}

					}
										
					// The overlay service gets the icon with empty texts and both notification
					// flags off, unless the icon already comes from the overlay service itself.
					if (mIconThemeShowOverlay && !(batteryIcon.getAuthority().equals(mOverlayService))){
						Intent data = new Intent(mOverlayService+".SHOW_NOTIFICATION");
						data.putExtra("ICON_TO_SHOW", batteryIcon.toString());
						data.putExtra("HEAD_TEXT","");
						data.putExtra("DETAIL_TEXT", "");
						data.putExtra("ICON_LEVEL", reportedPercentBatteryRemaining);
						data.putExtra("IS_CHARGING", onPower && mShowChargingAnim);
						data.putExtra("CREATE_TIME", LATEST_STATS.createTimeMs);
						data.putExtra("ORIGINATING_PACKAGE", getPackageName());
						data.putExtra("PENDING_INTENT_CLASS", MainActivity.class.getName());
						data.putExtra("SHOW_OVERLAY_ICON", mIconThemeShowOverlay);
						data.putExtra("HIDE_OVERLAY_WHEN_FULLSCREEN", mIconThemeShowOverlayHideFullscreen);
						data.putExtra("SHOW_NOTIFICATION", false);
						data.putExtra("SHOW_NOTIFICATION_ONLY", false);
						sendBroadcast(data);
					}
				}
			}
						
			boolean bgTransparent = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preferences_widget_background_transparent", true);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);

			// The small widget is updated only when instances exist.
			if (manager.getAppWidgetIds( new ComponentName(this,	AppWidgetProvider.class)).length>0){
				RemoteViews updateViews = new RemoteViews(this.getPackageName(),R.layout.app_widget);
				updateViews.setTextViewText(R.id.idWidgetText, timeLeftLabel);

				Drawable widgetIcon = null;
				
				// On API 21 and later, an icon from another package is loaded as a drawable from
				// that package's resources, its last URI path segment parsed as the resource id,
				// and later drawn into a bitmap; otherwise the URI is set directly.
				if (Build.VERSION.SDK_INT>=21 && !batteryIcon.getAuthority().equals(this.getPackageName())){
					Resources iconPackResources = this.getPackageManager().getResourcesForApplication(batteryIcon.getAuthority());
					String iconName = batteryIcon.getPath();
					iconName = iconName.substring(iconName.lastIndexOf('/')+1);						 
					widgetIcon = iconPackResources.getDrawable(Integer.parseInt(iconName));
				}else{
				updateViews.setImageViewUri(R.id.idWidgetIcon, batteryIcon);
				}
				
				boolean supportsChargingIcon = false;
				
				// Probes once per icon URI whether level + 100 changes the drawable, meaning
				// charging frames exist; the result is cached, with failures cached as false.
				if (onPower && mShowChargingAnim){
					Boolean cachedSupport = this.mSupportsChargingIcon.get(batteryIcon.toString());
					if (cachedSupport==null){
						cachedSupport = false;
						try {
							Resources iconPackResources = this.getPackageManager().getResourcesForApplication(batteryIcon.getAuthority());
							String iconName = batteryIcon.getPath();
							iconName = iconName.substring(iconName.lastIndexOf('/')+1);
							Drawable tmpIcon = iconPackResources.getDrawable(Integer.parseInt(iconName));
							if (tmpIcon!=null){
								// Drawable.setLevel returns true when the new level changed the
								// drawable.
								final boolean changed = tmpIcon.setLevel(reportedPercentBatteryRemaining+100);
								if (changed && tmpIcon.getCurrent()!=null){
									cachedSupport = true;
								}
							}								
						} catch (Exception e) {
							Log.e(TAG,"Malformed Notification Icon URI");
						}finally{
							this.mSupportsChargingIcon.put(batteryIcon.toString(), cachedSupport);
						}
					}
					// Charging frames are not used at 0%.
					if (reportedPercentBatteryRemaining!=0 && cachedSupport){
						supportsChargingIcon = true; 	
					}
				}
				
				Boolean cachedSupport = this.mSupportsLargeAssetIcon.get(batteryIcon.toString());
				if (cachedSupport==null){
					cachedSupport = false;
					try {
						Resources iconPackResources = this.getPackageManager().getResourcesForApplication(batteryIcon.getAuthority());
						String iconName = batteryIcon.getPath();
						iconName = iconName.substring(iconName.lastIndexOf('/')+1);
						Drawable tmpIcon = iconPackResources.getDrawable(Integer.parseInt(iconName));
						if (tmpIcon!=null){
							final boolean changed = tmpIcon.setLevel(reportedPercentBatteryRemaining+200);
							if (changed && tmpIcon.getCurrent()!=null){
								cachedSupport = true;
							}
						}								
					} catch (Exception e) {
						Log.e(TAG,"Malformed Notification Icon URI");
					}finally{
						this.mSupportsLargeAssetIcon.put(batteryIcon.toString(), cachedSupport);
					}
				}
				
				
				// Level is +100 for charging frames, else +200 when large frames exist, else the
				// plain percent; e.g. 57% while charging with support gives 157.
				int iconLevel = supportsChargingIcon? reportedPercentBatteryRemaining+100:cachedSupport?reportedPercentBatteryRemaining+200:reportedPercentBatteryRemaining;
				
				if (widgetIcon==null){
					updateViews.setInt(R.id.idWidgetIcon, "setImageLevel", iconLevel);
				}else{
					widgetIcon.setLevel(iconLevel);
					Drawable widgetIconCurrent = widgetIcon.getCurrent();						
					// The current frame is drawn at its intrinsic size into a bitmap for the
					// RemoteViews.
					Bitmap b = Bitmap.createBitmap(widgetIconCurrent.getIntrinsicWidth(), widgetIconCurrent.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);
					widgetIconCurrent.setBounds(0, 0, c.getWidth(), c.getHeight());
					widgetIconCurrent.draw(c);
					updateViews.setImageViewBitmap(R.id.idWidgetIcon, b);
				}					
				PendingIntent myCPendingIntent = PendingIntent.getActivity(this, 0,new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
				updateViews.setOnClickPendingIntent(R.id.idAppWidgetLayout, myCPendingIntent);
				if (bgTransparent){
					updateViews.setInt(R.id.idAppWidgetLayout, "setBackgroundColor", Color.TRANSPARENT); //this won't work in older launchers
				}else{
					updateViews.setInt(R.id.idAppWidgetLayout, "setBackgroundResource", R.drawable.dark_button); //this won't work in older launchers
				}					
				updateViews.setViewVisibility(R.id.idWidgetText, mShowTimeLeftOnWidget ? View.VISIBLE : View.INVISIBLE);					
				manager.updateAppWidget(new ComponentName(this, AppWidgetProvider.class), updateViews);
			}
			// 300 dp in pixels, the fallback widget size.
			final float defaultMinSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)300,getResources().getDisplayMetrics());

			if (manager.getAppWidgetIds( new ComponentName(this,AppWidgetProviderBig.class)).length>0){
				RemoteViews bigUpdateViews = new RemoteViews(this.getPackageName(),R.layout.app_widget_big);
				
				if (onPower){ //charging
					bigUpdateViews.setTextViewText(R.id.timeLeftLabel,getText(R.string.main_timetofull2));
				}else{
					bigUpdateViews.setTextViewText(R.id.timeLeftLabel,getText(R.string.main_timeleft2));
				}

				bigUpdateViews.setTextViewText(R.id.timeLeftText,timeLeftLabel);

				bigUpdateViews.setViewVisibility(R.id.timeLeftLabel, mShowTimeLeftOnWidget ? View.VISIBLE : View.GONE);
				bigUpdateViews.setViewVisibility(R.id.timeLeftText, mShowTimeLeftOnWidget ? View.VISIBLE : View.GONE);

				bigUpdateViews.setViewVisibility(R.id.idTempText, mShowTempOnWidget ? View.VISIBLE : View.GONE);
				bigUpdateViews.setViewVisibility(R.id.idVoltageText, mShowVoltageOnWidget ? View.VISIBLE : View.GONE);

			
				bigUpdateViews.setTextViewText(R.id.idPercentChargedText, String.format("%d%%", reportedPercentBatteryRemaining));

				int rid;
				// Plug type icon: AC, USB, wireless, else battery.
				rid = bPlugged == BatteryManager.BATTERY_PLUGGED_AC ? R.drawable.plug_type_ac :	bPlugged == BatteryManager.BATTERY_PLUGGED_USB ? R.drawable.plug_type_usb :	bPlugged == BatteryStatsConstants.BATTERY_PLUGGED_WIRELESS ? R.drawable.plug_type_wireless :	R.drawable.plug_type_batt;

				bigUpdateViews.setImageViewResource(R.id.idPercentChargedImage, rid);
				bigUpdateViews.setTextViewText(R.id.idTempText, display);
				bigUpdateViews.setTextViewText(R.id.idVoltageText, String.format("%.3f V", showVoltage / 1000.));
				
				// Current is shown only when it is non-zero and valid.
				if (stats.currentInMA!=0 && BatteryCurrentUtilities.isBatteryCurrentValid(stats.currentInMA)){
					bigUpdateViews.setViewVisibility(R.id.idCurrentText, View.VISIBLE);
					bigUpdateViews.setTextViewText(R.id.idCurrentText,Long.toString(stats.currentInMA)+" mA");
				}else{
					bigUpdateViews.setViewVisibility(R.id.idCurrentText, View.GONE);
				}
				
				Drawable[] layers = new Drawable[3];
				layers[0] = getResources().getDrawable(R.drawable.battery_widget_base_inner_vertical);
				layers[1] = getResources().getDrawable(R.drawable.battery_widget_color_vertical).mutate();
				layers[2] = getResources().getDrawable(R.drawable.battery_widget_base_vertical);
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				// Bar colours and alpha come from preferences; the defaults are packed ARGB ints.
				int colorFull = sp.getInt("preferences_widget_color_full", -7617718);
				int colorMiddle = sp.getInt("preferences_widget_color_middle",-1086464);
				int colorEmpty = sp.getInt("preferences_widget_color_empty",-1683200);
				int alpha = sp.getInt("preferences_widget_color_alpha",-1);
				// The alpha byte is shifted into the top 8 bits and the RGB bits set to 1, forming
				// a mask. The default -1 gives 0xFFFFFFFF, fully opaque; alpha 128 gives
				// 0x80FFFFFF.
				alpha = alpha << 24;
				alpha |= 0xFFFFFF;
				// Gradient from full to middle above 50%, from middle to empty at or below; e.g.
				// 80% calls generateGradientColor(full, middle, 50, 20). The alpha mask is then
				// applied.
				final int dynamicBarColor = (reportedPercentBatteryRemaining > 50 ? Utilities.generateGradientColor(colorFull,colorMiddle,50,100-reportedPercentBatteryRemaining) : Utilities.generateGradientColor(colorMiddle,colorEmpty,50,50-reportedPercentBatteryRemaining)) & alpha ;
				
				layers[1].setColorFilter(dynamicBarColor, PorterDuff.Mode.SRC_IN);
					 
				
	            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this, AppWidgetProviderBig.class));	            
	            for (int appWidgetId : appWidgetIds) {	            	
	                int widthInDP = 300;
	                int heightInDP = layers[0].getIntrinsicHeight();
	            	// From API 16 the widget's min width and max height in dp are converted to
	            	// pixels; zero values, or values at or beyond the screen size, fall back to
	            	// 300 dp and the base layer's intrinsic height.
	            	if (Build.VERSION.SDK_INT >= 16) {
	            		Bundle appWidgetOption = manager.getAppWidgetOptions(appWidgetId);
	            		widthInDP = appWidgetOption.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	            		widthInDP = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,widthInDP,getResources().getDisplayMetrics());
	            		heightInDP=appWidgetOption.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
	            		heightInDP=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,heightInDP,getResources().getDisplayMetrics());	                
		                if (widthInDP >= getResources().getDisplayMetrics().widthPixels ){
		                	widthInDP = (int)defaultMinSize;
		                }
		                if (heightInDP >= getResources().getDisplayMetrics().heightPixels){
		                	heightInDP = layers[0].getIntrinsicHeight();
		                }
		                if (widthInDP == 0){
		                	widthInDP = (int)defaultMinSize;
		                }
		                if (heightInDP == 0){
		                	heightInDP = layers[0].getIntrinsicHeight();
		                }
	            	}
	                LayerDrawable mLayerDrawable = null;
	                mLayerDrawable = new LayerDrawable(layers);
	                // The colour layer is inset from the top by the empty fraction; e.g. 75% of a
	                // 400 px bar insets 100 px.
	                mLayerDrawable.setLayerInset(1, 0,(int)(heightInDP * (1-(reportedPercentBatteryRemaining/100.0f))), 1, 1);
	                Bitmap b = Bitmap.createBitmap(widthInDP, heightInDP, Bitmap.Config.ARGB_8888);
	                mLayerDrawable.setBounds(0,0,widthInDP,heightInDP);
	                mLayerDrawable.draw(new Canvas(b));
	                
	                bigUpdateViews.setImageViewBitmap(R.id.idBatteryImage, b);		                	   
	                
	                
	                bigUpdateViews.setInt(R.id.idHeaderLayout, "setBackgroundColor", android.R.color.transparent); //this won't work in older launchers
	                if(bgTransparent){
	                	bigUpdateViews.setInt(R.id.idBatteryImage, "setBackgroundColor", android.R.color.transparent); //this won't work in older launchers
	                }else{
	                	bigUpdateViews.setInt(R.id.idBatteryImage, "setBackgroundResource", R.drawable.background_black); //this won't work in older launchers		                	
	                }
                    PendingIntent myPendingIntent = PendingIntent.getActivity(this, 0,new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    bigUpdateViews.setOnClickPendingIntent(R.id.idHeaderLayout, myPendingIntent);
                    
                    	// Each instance is updated on its own, so one failing widget does not stop
                    	// the others.
                    	try {
                            manager.updateAppWidget(appWidgetId, bigUpdateViews);
                        } catch (Exception e){
                          Log.e(TAG, "Error updating widget: " + e.getMessage(), e);
                        }
	            } 
				

			}

			// The round widget needs API 16 for widget options.
			if (manager.getAppWidgetIds( new ComponentName(this,AppWidgetProviderBigCircle.class)).length>0 && Build.VERSION.SDK_INT >= 16){
				RemoteViews circleUpdateViews = new RemoteViews(this.getPackageName(),R.layout.app_widget_big_circle);

				circleUpdateViews.setTextViewText(R.id.idPercentChargedText, String.format("%d%%", reportedPercentBatteryRemaining));

				int rid = R.drawable.plug_type_batt;
				if (bPlugged == BatteryManager.BATTERY_PLUGGED_AC){
					rid = R.drawable.plug_type_ac;
				}else if (bPlugged == BatteryManager.BATTERY_PLUGGED_USB){
					rid =  R.drawable.plug_type_usb;
				}else if (bPlugged == BatteryStatsConstants.BATTERY_PLUGGED_WIRELESS){
					rid =  R.drawable.plug_type_wireless;
				}

				
				circleUpdateViews.setTextViewText(R.id.idTempText, display);
				circleUpdateViews.setViewVisibility(R.id.idTempText, mShowTempOnWidget ? View.VISIBLE : View.GONE);
				
				
				circleUpdateViews.setTextViewText(R.id.idVoltageText, String.format("%.2fV", showVoltage / 1000.));
				circleUpdateViews.setViewVisibility(R.id.idVoltageText, mShowVoltageOnWidget ? View.VISIBLE : View.GONE);
				
				// The current replaces the time-left text only when time left is hidden and the
				// current is valid.
				if (!mShowTimeLeftOnWidget && stats.currentInMA!=0 && BatteryCurrentUtilities.isBatteryCurrentValid(stats.currentInMA)){
					circleUpdateViews.setViewVisibility(R.id.idCurrentText, View.VISIBLE);
					circleUpdateViews.setTextViewText(R.id.idCurrentText,Long.toString(stats.currentInMA)+" mA");
				}else{
					circleUpdateViews.setTextViewText(R.id.idCurrentText, timeLeftLabel);
				}
				
	            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this, AppWidgetProviderBigCircle.class));	            
	            for (int appWidgetId : appWidgetIds) {	
					circleUpdateViews.setViewVisibility(R.id.idMainLayout, View.VISIBLE);
		            Bundle appWidgetOption = manager.getAppWidgetOptions(appWidgetId);
	            	
	            	// Sizes in pixels; a size at or beyond the screen, or a zero width, falls back
	            	// to 300 dp.
	            	float newWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,appWidgetOption.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),getResources().getDisplayMetrics());
		            float newHeight=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,appWidgetOption.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),getResources().getDisplayMetrics());	                
	                if (newWidth >= getResources().getDisplayMetrics().widthPixels ){
	                	newWidth = defaultMinSize;
	                }
	                if (newHeight >= getResources().getDisplayMetrics().heightPixels){
	                	newHeight = defaultMinSize;
	                }
	                if (newWidth == 0){
	                	Log.d(TAG,"Width of widget is zero - defaulting.  This shouldn't happen though...");
	                	newWidth = defaultMinSize;
	                	newHeight = defaultMinSize;
	                }

	                if (mOneTenSP==0){
		                mOneTenSP	 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,110,getResources().getDisplayMetrics());	                
	                }
	                
	                if (m5dp==0){
		                m5dp	 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());		                
	                }
	                
	                // Below 110 sp in either dimension the compact layout hides temperature,
	                // voltage and current and puts the plug icon below the percent; otherwise the
	                // icon sits at the end.
	                if (newWidth < mOneTenSP || newHeight < mOneTenSP){
	                	circleUpdateViews.setViewVisibility(R.id.idTempVoltageWrapper, View.GONE);
						circleUpdateViews.setViewVisibility(R.id.idCurrentText, View.GONE);
	                	circleUpdateViews.setTextViewCompoundDrawablesRelative(R.id.idPercentChargedText, 0, 0, 0, rid);
						circleUpdateViews.setInt(R.id.idPercentChargedText, "setCompoundDrawablePadding", 0);
	                }else{
	                	circleUpdateViews.setViewVisibility(R.id.idTempVoltageWrapper, View.VISIBLE);
						circleUpdateViews.setViewVisibility(R.id.idCurrentText, View.VISIBLE);
	                	circleUpdateViews.setTextViewCompoundDrawablesRelative(R.id.idPercentChargedText, 0, 0, rid, 0);
	                	circleUpdateViews.setInt(R.id.idPercentChargedText, "setCompoundDrawablePadding", (int)m5dp);
	                }
	                
	                float docHeight = (Math.min(newWidth, newHeight));
	                // Padding scales with the smaller side: 1/15 of it, ×1.5 for the header. E.g.
	                // 300 px gives 20 px base and 30 px header padding.
	                float basePadding = docHeight/15.f;
	                
	                
	                
	                circleUpdateViews.setViewPadding(R.id.idHeaderLayout, (int)(basePadding*1.5), (int)(basePadding*1.5), (int)(basePadding*1.5), (int)(basePadding*1.5));

	                Bitmap b = Utilities.createRoundBatteryWidget(mContextThemeWrapper,Math.min(newWidth, newHeight),basePadding,reportedPercentBatteryRemaining);

	                circleUpdateViews.setImageViewBitmap(R.id.idCircleImage, b);		                
                    PendingIntent myPendingIntent = PendingIntent.getActivity(this, 0,new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    circleUpdateViews.setOnClickPendingIntent(R.id.idHeaderLayout, myPendingIntent);
					
                	try {                
			            manager.updateAppWidget(appWidgetId, circleUpdateViews);
			        } catch (Exception e){
			          Log.e(TAG, "Error updating widget: " + e.getMessage(), e);
			        }
	            } 					
			}
			
			// DashClock data is built only when the extension is initialised and bound.
			if (MyDashClockExtension.IS_INITIALIZED && mDashClockExtensionService!=null){ 

				String rateOfChangeStatusView;
				String rateOfChangeBoxView;
				// Right after unplugging, the usage figures are zeroed so the card starts fresh.
				boolean showPluggedInAndOut = !onPower && mSwitchedPowerSource;
				
				float percentPerHour = 0;

				final long percentUsed = showPluggedInAndOut ? 0 : stats.batStartLevel - stats.batLevel; 

				final long awakePower = showPluggedInAndOut ? 0 : stats.screenOnUnpluggedMs+stats.heldAwakeTimeUnpluggedMs;
				final long sleepPower = showPluggedInAndOut ? 0 : Math.max(stats.batRealtimeSinceUnpluggedMs-awakePower,0);
				
				
				if (!onPower) {
					if (percentUsed!=0 && stats.batRealtimeSinceUnpluggedMs!=0){
						// Discharge rate in percent per hour, made negative. E.g. 10% over
						// 7,200,000 ms gives −5.
						percentPerHour = percentUsed /  (stats.batRealtimeSinceUnpluggedMs/1000.f/3600.f)  *  -1;
					}
				}else{					
					// Charge rate from the level and time recorded at plug; zero at 100%, before
					// the start time is known, or without a gain. E.g. 20% in 3,600,000 ms gives
					// 20 per hour.
					final long diff = stats.currBatLevel-mLevelChargeStarted;
					final long diffTime = stats.currBatLevel < 100 && mTimeChargeStarted>0 ? SystemClock.elapsedRealtime() - mTimeChargeStarted : 0;
					
					if (diffTime==0 || diff<=0){
						percentPerHour=0;
					}else{
						percentPerHour = diff / (diffTime/1000/3600.f);
					}
				}
				
				final double activeUsageTime = (showPluggedInAndOut ? 0 : stats.batRealtimeSinceUnpluggedMs)/1000;
				
				String activeTime = Utilities.createTimeString(activeUsageTime, this, true, false);
				String awakeTime = Utilities.createTimeString(awakePower/1000, this, true, false);
				String sleepTime = Utilities.createTimeString(sleepPower/1000, this, true, false);
					
				
				if (onPower && reportedPercentBatteryRemaining>=100){
					rateOfChangeStatusView = getString(R.string.dashclock_delta_per_hour_short_full); 
					rateOfChangeBoxView = rateOfChangeStatusView;
				}else if (onPower){
					rateOfChangeStatusView = getString(R.string.dashclock_delta_per_hour_short,percentPerHour);
					rateOfChangeBoxView = getString(R.string.dashclock_delta_per_hour_charging,percentPerHour);
				}else{
					rateOfChangeStatusView = getString(R.string.dashclock_delta_per_hour_short,percentPerHour);
					rateOfChangeBoxView = getString(R.string.dashclock_delta_per_hour_discharging,percentPerHour);					
				}
				
				boolean noSelections = false;
				
				StringBuilder sbBox = new StringBuilder();
				
				if (preferences.getBoolean("pref_dashclock_show_used_amount", true)){
					sbBox.append(getString(R.string.main_usage_label2,percentUsed,activeTime));
				}else{
					noSelections = true;
				}
				
				// Each enabled section goes on its own line; noSelections tracks whether a newline
				// is needed before the next one.
				if (preferences.getBoolean("pref_dashclock_show_remaining_time", true) && timeLeftMs>0){
					if (!noSelections){
						sbBox.append("\n");
					}
					noSelections = false;
					
					String d = Utilities.createTimeString(timeLeftMs / 1000,this,true,false);
    				if (onPower){
    					sbBox.append(getString(R.string.dashclock_to_full, d));
    				}else{
    					sbBox.append(getString(R.string.dashclock_to_empty, d));
    				}						
				}
				
				
				if (preferences.getBoolean("pref_dashclock_show_active_standby", true)){
					if (!noSelections){
						sbBox.append("\n");
					}
					noSelections = false;
					sbBox.append(getString(R.string.dashclock_active_standby, awakeTime, sleepTime));
				}

				if (preferences.getBoolean("pref_dashclock_show_temp_voltage_current", true)){
					if (!noSelections){
						sbBox.append("\n");
					}
					noSelections = false;
					StringBuilder sbTemperature = new StringBuilder(display);
					double showVoltage3 = bVoltage/1000.0;
					
					String bVoltageString = String.format("%.3f V", showVoltage3);
					
					sbTemperature.append("  ").append(bVoltageString);
					
					long currentInMA2 = stats.currentInMA;
					
					if (currentInMA2!=0 && BatteryCurrentUtilities.isBatteryCurrentValid(currentInMA2)){
						sbTemperature.append("  ").append(Long.toString(currentInMA2)).append(" mA");
					}
					
					sbBox.append(sbTemperature);
				}
				
				if (preferences.getBoolean("pref_dashclock_show_screen_on_time", true)){
					if (!noSelections){
						sbBox.append("\n");
					}
					String d = getString(R.string.appdetail_screenon);
					sbBox.append(d).append(" ").append(Utilities.createTimeString((int)(stats.screenOnMs/1000), this, true, false));
				}		
				final int iconRid = MyDashClockExtension.getIconForPercent(reportedPercentBatteryRemaining);
				
				
	            LATEST_DASH_CLOCK_EXTENSION_DATA = new ExtensionData().visible(true)
	                    .icon(iconRid )
	                    .status(rateOfChangeStatusView)
	                    .expandedTitle(rateOfChangeBoxView)
	                    .expandedBody(sbBox.toString())
	                    .clickIntent(new Intent(Intent.ACTION_MAIN)
	                            .setComponent(new ComponentName(this, MainActivity.class)));
				mDashClockExtensionService.onUpdate(4);
			}
			
			
			AlarmPreference.AlarmPreferenceSetting alarm = null;
			if (onPower){
				// A charging alarm fires when the percent crosses its threshold upward in this
				// update; the highest crossed threshold wins. E.g. 79 to 81 with alarms at 80 and
				// 70 picks 80.
				for (AlarmPreference.AlarmPreferenceSetting a : mBatteryChargingAlarms){
					boolean showChargeAlarm = (percentBatteryRemaining > a.getConditionValue() && prevPercent <= a.getConditionValue());
					if (showChargeAlarm && percentBatteryRemaining!=prevPercent && (alarm==null || a.getConditionValue()>alarm.getConditionValue())){
						alarm = a;
					}
				}
			}
			if (onPower && alarm!=null){
				String text = reportedPercentBatteryRemaining>=100 ? String.format(getResources().getString(R.string.notification_chargecomplete)) : String.format(getResources().getString(R.string.notification_battcharging), String.valueOf(reportedPercentBatteryRemaining));					
				Notification notification = createAlarmNotificationObject(R.drawable.ic_alarm, Uri.parse(alarm.getAlertTone()), text,getString(R.string.app_name),Long.toHexString(alarm.getID()));
				mNM.notify(BAT_CHARGE_WARNINGS, notification);            
			}

			AlarmPreference.AlarmPreferenceSetting batalarm = null;
			if (!onPower){
				// A discharge alarm fires on a downward crossing; the lowest crossed threshold
				// wins. E.g. 21 to 19 with alarms at 20 and 15 picks 20.
				for (AlarmPreference.AlarmPreferenceSetting a : mBatteryDischargingAlarms){
					boolean showBatAlarm = (percentBatteryRemaining < a.getConditionValue() && prevPercent >= a.getConditionValue());
					if (showBatAlarm && percentBatteryRemaining!=prevPercent && (batalarm==null || a.getConditionValue()<batalarm.getConditionValue())){
						batalarm = a;
					}
				}
			}
			if (batalarm!=null){
				String text = String.format(getResources().getString(R.string.notification_battlow), String.valueOf(reportedPercentBatteryRemaining));
				Notification notification = createAlarmNotificationObject(R.drawable.ic_alarm, Uri.parse(batalarm.getAlertTone()), text,getString(R.string.app_name),Long.toHexString(batalarm.getID()));
				mNM.notify(BAT_DISCHARGE_WARNINGS, notification);
			}
			

			// The log is written on a power switch, on the first write, or when more than 30
			// seconds have passed since the last.
			if (mSwitchedPowerSource || mLastLogWrite==null || (Calendar.getInstance().getTimeInMillis()-mLastLogWrite.getTimeInMillis())>30000) {
				Utilities.writeBatteryLogToFile(this, BATTERY_LOG);
				mLastLogWrite = Calendar.getInstance();
			}
		} catch (Exception e) {  
			// Any exception ends this update after logging it.
			Log.e(TAG, "Exception during showNotification", e);
            if (SEND_ANON_STATS){
                e.toString();
                StackTraceElement [] elements = e.getStackTrace(); 
                if (elements != null && elements.length > 0){
                	elements[0].getLineNumber();
                }
            }
        }finally{
			mNotificationLock.unlock();
        }
		
	}

    /**
     * Called by AlarmIntentService on the bound service: refreshes the stats, then the
     * notification, widgets and battery alarms from the current battery intent.
     */
    public void handleAlarmEvent() {
        // LATEST_STATS is refreshed first, then the forced showNotification redraws everything
        // from it.
        getStats();
        showNotification(null, false);
    }

    /**
     * Computes time-left estimates into theStats. On battery it divides the estimated remaining
     * charge (current percent × power per percent) by the average drain over the whole unplugged
     * period, over a recent rolling window, and over awake time only. While charging it projects
     * time to full from the observed charge rate, or from a saved per-charger time per percent.
     * The whole body runs under the service's monitor.
     */
    private void fillInStatsEstimates(StatBean theStats) {
        synchronized (NotifyingService.this) {
            Intent batteryChangedIntent = NotifyingService.LATEST_BATTERY_INTENT;
            if (batteryChangedIntent == null) {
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
            currBatLevel = (int) ((100.0 * currBatLevel) / (double) batScale);
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Track when and at which level charging started
            if (!theStats.onBattery && mTimeChargeStarted == 0) {
                // Plug time and level are kept in preferences so an estimate survives restarts; a
                // value equal to now or to the current level means nothing was stored, and it is
                // written then.
                long now = SystemClock.elapsedRealtime();
                mTimeChargeStarted = defaultSharedPreferences.getLong("setting_last_plug_time", now);
                if (mTimeChargeStarted == now) {
                    defaultSharedPreferences.edit().putLong("setting_last_plug_time", now).commit();
                }
                mLevelChargeStarted = defaultSharedPreferences.getInt("setting_last_plug_level", (int) currBatLevel);
                if (mLevelChargeStarted == currBatLevel) {
                    defaultSharedPreferences.edit().putInt("setting_last_plug_level", (int) currBatLevel).commit();
                }
            } else if (theStats.onBattery) {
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
            if (theStats.onBattery && mNumMinToCalculateTimeLeftPref > 0 && mStatRefTime.size() > 0) {
                // The rolling reference point lies 1.25 windows back, e.g. 5 minutes gives 375,000
                // ms.
                long referenceTime = SystemClock.elapsedRealtime() - (mNumMinToCalculateTimeLeftPref * 75000);
                SortedMap<Long, StatBean> sm = null;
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
                    long timeBetweenComparisonCreate = theStats.createTimeMs - timeBetweenComparison;
                    Log.d(TAG, "Stat compared to time diff: " + timeBetweenComparisonCreate / 1000);
                    powerSinceUnpluggedRolling = powerSinceUnplugged - sbComparer.powerSinceUnplugged;
                    batRealtimeSinceUnpluggedMsRolling = batRealtimeSinceUnpluggedMs - sbComparer.batRealtimeSinceUnpluggedMs;
                    rollingCalcInterval = timeBetweenComparisonCreate;
                }

            }

            if (theStats.onBattery) {
                // Remaining charge in power units: percent × power per percent.
                double estimatedPerc = currBatLevel * getPowerPerPercent(powerSinceUnplugged);
                long estimatedTimeLeft = -1;
                long estimatedTimeLeftStu = -1;
                long baseRadioTalktTime = -1;
                if (batRealtimeSinceUnpluggedMs > 0) {
                    // The rates are power per millisecond, so dividing remaining charge by them
                    // gives milliseconds. E.g. 100 units over 3,600,000 ms with 50% left at 20 per
                    // percent: 1,000 / (100/3,600,000) = 36,000,000 ms.
                    double percentPerHour = powerSinceUnplugged / (double) batRealtimeSinceUnpluggedMs;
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
                theStats.currBatLevel = currBatLevel;
                theStats.estTimeLeftMs = estimatedTimeLeft;
                theStats.estTimeLeftRollingMs = estTimeLeftRolling;
                theStats.estTimeLeftRollingCalcTimeMs = rollingCalcInterval;
                theStats.estTimeLeftActiveMs = estimatedTimeLeftStu;
                theStats.estTimeLeftTalkMs = baseRadioTalktTime;

            } else {
                long estTimeLeftTemp = -1;
                int chargePlug = extras.getInt(BatteryManager.EXTRA_PLUGGED);
                if (chargePlug == 0) {
                    // default to USB assumption
                    chargePlug = BatteryManager.BATTERY_PLUGGED_USB;
                }

                int batteryStatus = extras.getInt(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Full counts only above 90% with FULL status; a level of 100 also means zero time
                // left.
                boolean isFull = currBatLevel > 90 && batteryStatus == BatteryManager.BATTERY_STATUS_FULL;

                if (isFull | (currBatLevel >= 100)) {
                    estTimeLeftTemp = 0;
                } else if (mTimeChargeStarted != 0) {
                    long timeSinceStartedCharge = SystemClock.elapsedRealtime() - mTimeChargeStarted;
                    // Needs more than 5 minutes of charging and more than 5 percent gained; then
                    // time per percent × remaining percent. E.g. 1,800,000 ms for 10% at 60% gives
                    // 180,000 × 40 = 7,200,000 ms. The per-percent time is saved for the charger
                    // type.
                    if (timeSinceStartedCharge > 300000) {
                        long numChargePercent = currBatLevel - mLevelChargeStarted;
                        if (numChargePercent > 5) {
                            estTimeLeftTemp = ((timeSinceStartedCharge / numChargePercent) * (100 - currBatLevel));
                            long timePerPercent = timeSinceStartedCharge / numChargePercent;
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
                    if (timePerPercent > 0) {
                        estTimeLeftTemp = timePerPercent * (100 - currBatLevel);
                    }
                }

                // Talk time while charging uses power per percent with no new data, passing -1.
                double estimatedPerc = currBatLevel * getPowerPerPercent(-1.0);
                BatteryAveragePowerStats baps = BatteryAveragePowerStats.getInstance(false, getApplicationContext());
                long baseRadioTalktTime = -1;
                if (baps.getRadioTalk() > 0.0d) {
                    baseRadioTalktTime = (long) ((estimatedPerc) / (baps.getRadioTalk() / 1000.0));
                }
                theStats.currBatLevel = currBatLevel;
                theStats.estTimeLeftMs = estTimeLeftTemp;
                theStats.estTimeLeftRollingMs = -1;
                theStats.estTimeLeftRollingCalcTimeMs = rollingCalcInterval;
                theStats.estTimeLeftActiveMs = -1;
                theStats.estTimeLeftTalkMs = baseRadioTalktTime;
            }
        }
    }

    /**
     * Builds an auto-cancelling alarm notification on the alarm's channel. The parameters map as
     * follows: largeicon goes to setSmallIcon, smallicon to setSound, contentText to the title and
     * ticker, contentTitle to the body text.
     */
    private Notification createAlarmNotificationObject(int largeicon, Uri smallicon, String contentText, String contentTitle, String channel_id) {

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
     * Builds the ongoing status notification. From API 20 it hands off to
     * createNotificationObjectL; older versions parse the icon resource id from the URI's last
     * path segment, falling back to batt_theme3, and set the icon level on the content view.
     */
    private Notification createNotificationObject(Uri iconuri, String mainTitleStr, String msgStr, int percent, boolean onBattery) {
        if (Build.VERSION.SDK_INT > 19) {
            return createNotificationObjectL(iconuri, mainTitleStr, msgStr, percent, onBattery);
        }
        int smallIconId = R.drawable.batt_theme3;
        try {
            String uriString = iconuri.getPath();
            int lastSlash = uriString.lastIndexOf('/');
            uriString = uriString.substring(lastSlash + 1);
            smallIconId = Integer.parseInt(uriString);
        } catch (Exception ex) {
            Log.e(TAG, "Malformed Notification Icon URI");
        }
        Notification notification = null;
        // Small and normal screens get a zero timestamp.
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
        notificationBuilder.setOngoing(true);

        notificationBuilder.setTicker(null);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setChannelId(NOT_CHANNEL_BAT_STATUS);
        notification = notificationBuilder.build();
        // Set the level on the system icon view of the content view
        int id = Resources.getSystem().getIdentifier("icon", "id", "android");
        // The platform's "icon" view id is looked up to set its image level.
        notification.contentView.setInt(id, "setImageLevel", percent);
        return notification;
    }

    /**
     * Builds the status notification on API 20 and later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification createNotificationObjectL(Uri iconuri, String mainTitleStr, String msgStr, int percent, boolean onBattery) {
        // A non-numeric last path segment falls back to batt_theme3.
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
        // The builder gets the plain percent as icon level; percentHack is applied only to the
        // content view below API 25.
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
            if (Build.VERSION.SDK_INT == 24) {
                // On API 24 the notification is rebuilt with an explicitly created content view
                // before the level is set on it.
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
     * Returns the platform BatteryStatsImpl, unparcelled from bytes read either from the system
     * stats service by reflection or from the helper, or null when no source works. Failures move
     * mBatteryInfoServiceState toward HELPER_SERVICE_NONE so getStats falls back to local
     * tracking. With forceNew false, the object in mStats is returned while it is still reachable.
     */
    private Object getStatsRaw(boolean forceNew) {
        // Forced local stats or state NONE end here, setting NONE and returning null.
        if (!mForceLocalStats && mBatteryInfoServiceState != EBatteryInfoServiceState.HELPER_SERVICE_NONE) {
            Object input = null;

            // read battery stats
            if (this.mStats != null) {
                // The weak reference allows reuse of the parsed stats without keeping them alive.
                input = this.mStats.get();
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
                        // From API 20 the stream API is tried first, with a boolean argument from
                        // S; after five IO failures only getStatistics is used.
                        if (Build.VERSION.SDK_INT > 19 && IOE_READING_STATS < 5) {
                            if (Utilities.isAndroidSorLater()) {
                                parcelFileDescriptor = (ParcelFileDescriptor) (getMethod(mBatteryInfoClass, "getStatisticsStream", boolean.class)).invoke(getBatteryinfoService(), Boolean.TRUE);
                            } else {
                                parcelFileDescriptor = (ParcelFileDescriptor) (getMethod(mBatteryInfoClass, "getStatisticsStream", (Class[]) null)).invoke(getBatteryinfoService(), (Object[]) null);
                            }
                            if (parcelFileDescriptor != null) {
                                try (FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor)) {
                                    // The stream's size comes from the hidden MemoryFile.getSize
                                    // on its descriptor; readFully enlarges the buffer if more
                                    // data is available.
                                    dataBytes = readFully(fis, ((Integer) (getMethod(MemoryFile.class, "getSize", FileDescriptor.class)).invoke(null, parcelFileDescriptor.getFileDescriptor())).intValue());
                                } catch (IOException ioex) {
                                    Log.d(TAG, "Error reading stats - we'll try the old way...", ioex);
                                    IOE_READING_STATS++;
                                    dataBytes = (byte[]) (getMethod(mBatteryInfoClass, "getStatistics", (Class[]) null)).invoke(getBatteryinfoService(), (Object[]) null);
                                }
                            }
                        } else {
                            if (IOE_READING_STATS >= 5) {
                                Log.d(TAG, "Using old stat read method due to too many IOEs with readStream - is this an S10?");
                            }
                            dataBytes = (byte[]) (getMethod(mBatteryInfoClass, "getStatistics", (Class[]) null)).invoke(getBatteryinfoService(), (Object[]) null);
                        }
                    } catch (InvocationTargetException itex) {
                        // SecurityException switches to local tracking. DeadObjectException drops
                        // the cached service and looks it up again, up to five times, then
                        // switches to local tracking and resets the count. Anything else switches
                        // to local tracking.
                        if (itex.getTargetException() instanceof java.lang.SecurityException) {
                            Log.d(TAG, "Error calling getStatistics - we don't appear to have authority, so we'll track it ourselves...", itex.getTargetException());
                            this.mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
                        } else {
                            if (itex.getTargetException() instanceof DeadObjectException) {
                                Log.d(TAG, "BatteryStats service appears to have died.");
                                // Pre-increment, so the sixth DeadObjectException switches to
                                // local tracking; the count persists across calls until then.
                                if (++mNumTimesDeadObjectException > 5) {
                                    Log.d(TAG, "Error calling getStatistics - the service is dead, so we'll track it ourselves...", itex.getTargetException());
                                    this.mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
                                    mNumTimesDeadObjectException = 0;
                                } else {
                                    mBatteryInfo = null;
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
                        // A successful bind changes the state later through onServiceConnected;
                        // this call still returns null.
                        if (bindService(i, mServiceConnection, BIND_AUTO_CREATE)) {
                            mKitKatBatteryStatsServiceLastBindCall = SystemClock.uptimeMillis();
                        }
                    }
                    return null;
                } else {
                    return null;
                }
                // No bytes means no stats this time; the state stays as it is.
                if (dataBytes == null) {
                    return null;
                }
                final Parcel parcel = Parcel.obtain();
                try {
                    // Time of this read; getAllHistoryItems adds it to the history base time to
                    // place entries on the wall clock.
                    mRawStatsCollectionRealtime = SystemClock.elapsedRealtime();
                    parcel.unmarshall(dataBytes, 0, dataBytes.length);
                    parcel.setDataPosition(0);
                    if (mBatteryStatsImplCreatorClass == null) {
                        // The CREATOR field's declared type gives the creator class;
                        // createFromParcel is looked up on it and invoked on the CREATOR instance.
                        mBatteryStatsImplCreatorClass = Class.forName("com.android.internal.os.BatteryStatsImpl").getField("CREATOR").getType();
                    }

                    Object n = (getMethod(mBatteryStatsImplCreatorClass, "createFromParcel", Parcel.class)).invoke(Class.forName("com.android.internal.os.BatteryStatsImpl").getField("CREATOR").get(null), parcel);
                    this.mStats = new WeakReference<>(n);
                    input = n;
                    // A good parse clears the corruption marker; a failed one records the time of
                    // the first failure in a row and the latest exception.
                    RAW_STATS_CORRUPT = 0; // reset it
                } catch (Exception ex) {
                    Log.e(TAG, "Error unparcelling stats - here's why: " + ex.getMessage(), ex);
                    Log.e(TAG, "Raw stats are corrupt - this is hopefully temporary...we'll wait a while...");
                    if (RAW_STATS_CORRUPT == 0) {
                        RAW_STATS_CORRUPT = SystemClock.elapsedRealtime();
                    }
                    RAW_STATS_CORRUPT_EXCEPTION = ex;
                    return null;
                } finally {
                    // The parcel returns to the pool whether or not parsing worked.
                    parcel.recycle();
                }
            }
            return input;
        } else {
            // Downgrade
            mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
            return null;
        }

    }

    /**
     * Reads the stream to its end into a buffer of the given starting size; when available()
     * reports more than fits, the buffer is enlarged to hold it. The whole buffer is returned, so
     * a starting size larger than the data leaves zero bytes at the end.
     */
    protected static byte[] readFully(FileInputStream stream, int buffSize) throws IOException {
        byte[] buffer = new byte[buffSize];
        int bufSize = 0;

        for (int readin; (readin = stream.read(buffer, bufSize, buffer.length - bufSize)) > 0; ) {
            bufSize += readin;
            int available = stream.available();
            // E.g. a 4,096-byte buffer with 4,000 read and 500 available becomes 4,500 bytes with
            // the 4,000 copied.
            if (available > (buffer.length - bufSize)) {
                byte[] temp = new byte[available + bufSize];
                System.arraycopy(buffer, 0, temp, 0, bufSize);
                buffer = temp;
            }
        }

        return buffer;
    }

    /**
     * Uses the user's chosen period and updates LATEST_STATS.
     */
    public StatBean getStats() {
        return getStats(mBattStatsSinceWhich, true, false);
    }

    public StatBean getStats(int currBattStatsCap, boolean shouldUpdateLatestStats) {
        return getStats(currBattStatsCap, shouldUpdateLatestStats, false);
    }

    /**
     * Reads raw stats; if present builds the bean with getPowerSince, otherwise uses local
     * tracking when the state is NONE or NO_PERMISSION. Then fills the since-unplugged fields,
     * trims the rolling reference map, computes estimates and records the bean. It always returns
     * a bean, an empty one marked isEmpty when nothing worked. isBootStatCall skips the unplugged
     * diffing and is used when taking the reference itself.
     */
    public StatBean getStats(int currBattStatsCap, boolean shouldUpdateLatestStats, boolean isBootStatCall) {
        long currentTime = SystemClock.elapsedRealtime();
        mLastTimeGetStatsWasCalled = currentTime;
        // Always forces a fresh read of the raw stats.
        Object batteryStatsRaw = getStatsRaw(true);

        long etime = 0;
        if (DEBUG_PERF) {
            etime = SystemClock.elapsedRealtime();
            Log.d(TAG, "Raw Stats Took: " + (etime - currentTime));
        }
        // From Q the stored unplugged reference is loaded if missing, since unplugged figures are
        // derived from it.
        if (isBootStatCall == false && Utilities.isAndroidQorLater() && LATEST_STATS_UNPLUGGED_REF == null) {
            LATEST_STATS_UNPLUGGED_REF = StatBean.readFromFile(this, "stat_ref_since_unplugged.bin");
        }

        StatBean stats = null; // By default will be null;
        try {
            if (batteryStatsRaw != null) {
                // Switching between system and local stats clears the cached averages and files
                // built from the other source.
                if (mLastUsedLocalStats == true) {
                    mLastUsedLocalStats = false;
                    cleanupAfterChangingStatSource();
                }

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
                    // From Q the unplugged period is computed as the difference from the reference
                    // snapshot taken at unplug.
                    stats = StatBean.diffBean(stats, LATEST_STATS_UNPLUGGED_REF);
                }

                if (DEBUG_PERF) {
                    etime = SystemClock.elapsedRealtime();
                    Log.d(TAG, "getPowerSince Took: " + (etime - realtime));
                }

                // For the since-charged period, the unplugged fields come from a second
                // computation, or from the diff with the reference on Q and later; boot calls
                // leave them at StatBean defaults. For the unplugged period they copy the main
                // figures.
                if (currBattStatsCap == BatteryStatsConstants.STATS_SINCE_CHARGED) {
                    StatBean statsUnplugged = null;

                    if (isBootStatCall == false) {
                        if (Utilities.isAndroidQorLater()) {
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
                    stats.screenDozeUnpluggedMs = statsUnplugged.screenDozeMs;

                    stats.dozeTimeUnpluggedMs = statsUnplugged.dozeTimeMs;
                    stats.dozeTimeLightUnpluggedMs = statsUnplugged.dozeTimeLightMs;

                    stats.dozeTimeIncludingMaintenanceUnpluggedMs = statsUnplugged.dozeTimeIncludingMaintenanceMs;
                    stats.dozeTimeLightIncludingMaintenanceUnpluggedMs = statsUnplugged.dozeTimeLightIncludingMaintenanceMs;

                } else {
                    stats.batRealtimeSinceUnpluggedMs = stats.batRealtimeSinceMs;
                    stats.powerSinceUnplugged = stats.powerSince;
                    stats.heldAwakeTimeUnpluggedMs = stats.heldAwakeTimeMs;
                    stats.screenOnUnpluggedMs = stats.screenOnMs;
                    stats.screenDozeUnpluggedMs = stats.screenDozeMs;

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

                // The local tracker is read from disk on first use, with the current percent and
                // charging state.
                if (STAT_TRACKER == null) {
                    boolean isCharging = LATEST_BATTERY_INTENT.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                    int currBattLevel = LATEST_BATTERY_INTENT.getIntExtra("level", 0);
                    int maxBattLevel = LATEST_BATTERY_INTENT.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int realPercentageLeft = (int) ((currBattLevel * 100.0) / maxBattLevel);

                    STAT_TRACKER = StatTrackerBean.readFromDisk(getApplicationContext(), realPercentageLeft, isCharging);
                }

                // The local monitor receiver is registered once and listens for screen, Bluetooth,
                // wifi, GPS and idle broadcasts.
                if (mStatMonitorReceiver == null) {
                    mStatMonitorReceiver = new MonitorStatsBroadcastReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                    intentFilter.addAction(Intent.ACTION_SCREEN_ON);

                    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

                    // Wifi actions are added only when ACCESS_WIFI_STATE is granted.
                    if (getPackageManager().checkPermission(Manifest.permission.ACCESS_WIFI_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    } else {
                        Log.w(TAG, "No WIFI_STATE_CHANGED_ACTION permission - you likely need to update your app as you're not using the KitKat based version...");
                    }
                    intentFilter.addAction("android.location.GPS_ENABLED_CHANGE");

                    if (Utilities.isAndroidMorLater()) {
                        intentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
                    }

                    if (Utilities.isAndroidNorLater()) {
                        intentFilter.addAction(MonitorStatsBroadcastReceiver.ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED);
                    }

                    // GPS_ENABLED_CHANGE is not a system-only (protected) broadcast, so from Android
                    // 13 on the receiver has to say it takes broadcasts from other apps.
                    if (Build.VERSION.SDK_INT >= 33) {
                        registerReceiver(mStatMonitorReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                    } else {
                        registerReceiver(mStatMonitorReceiver, intentFilter);
                    }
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
                // Same filling of the unplugged fields as above, always by a second local
                // computation for the full-charge period.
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
                if (lastTimeTempWritten > 0 && (lastTimeTempWritten > stats.batRealtimeSinceUnpluggedMs || stats.onBattery == false)) {
                    copyAveragesFromTempToPerm();
                }
            }

            if (stats.onBattery == true) {
                if (mStatRefTime.isEmpty() == false && mStatRefTime.lastKey() > SystemClock.elapsedRealtime()) {
                    //Keys newer than the current realtime can't be right - so do an entire reset.
                    mStatRefTime.clear();
                } else {
                    // get rid of records that are older than 2 hours
                    long twoHoursAgo = SystemClock.elapsedRealtime() - (1000 * 60 * 60 * 2);
                    // Keeps only the last two hours of rolling references on battery; charging
                    // clears them all.
                    if (mStatRefTime.size() > 0 && mStatRefTime.firstKey() < twoHoursAgo) {
                        // tailMap keeps keys at or after the cutoff; they are copied into a new
                        // map so the older entries are released.
                        mStatRefTime = Collections.synchronizedSortedMap(new TreeMap<Long, StatBean>(mStatRefTime.tailMap(twoHoursAgo)));
                    }
                }
            } else {
                mStatRefTime.clear();
            }

            currentTime = SystemClock.elapsedRealtime();
            // Estimates are computed before this bean joins the map, so it is never compared with
            // itself.
            fillInStatsEstimates(stats);
            if (DEBUG_PERF) {
                etime = SystemClock.elapsedRealtime();
                Log.d(TAG, "fillInStatsEstimate Took: " + (etime - currentTime));
            }

            if (stats.onBattery == true) {
                // Keyed by elapsedRealtime at insertion.
                mStatRefTime.put(SystemClock.elapsedRealtime(), stats);
            }
        } else {
            // An empty bean marked isEmpty lets callers skip it.
            stats = new StatBean();
            stats.isEmpty = true;
            Log.e(TAG, "ERROR:  StatBean is null...why?" + mBatteryInfoServiceState);
        }

        if (shouldUpdateLatestStats == true) {
            LATEST_STATS = stats;
        }

        return stats;
    }

    /**
     * Records the source now in use, clears the stored power per percent and its cached value,
     * drops both trackers and deletes the stats and reference files, so nothing from the other
     * source is mixed in.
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
     * Returns battery history sorted: from the system history merged into
     * STAT_TRACKER_HISTORY_ONLY when system stats are in use, else from STAT_TRACKER. New system
     * entries are those with a raw time after the last non-CPU-only item already stored; if that
     * item's time is no longer found, the history is taken as reset and every entry is added
     * again.
     */
    public ArrayList<StatBean.HistoryItem> getAllHistoryItems() {
        ArrayList<StatBean.HistoryItem> historyItems = new ArrayList<>();

        // A cached stats object is accepted here.
        Object batteryStatsRaw = getStatsRaw(false);
        if (batteryStatsRaw == null && STAT_TRACKER == null) {
            // This really means we had errors...
            Log.d(TAG, "ERROR: Unable to get battery stats - something bad is going on...");
            return historyItems;
        }

        long startTime = System.currentTimeMillis();

        if ((mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_NONE || mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION) == false) {
            //Make sure we have stats to read and iterate through
            if (STAT_TRACKER_HISTORY_ONLY == null) {
                STAT_TRACKER_HISTORY_ONLY = StatTrackerBean.readFromDisk(this, 0, false, "history_stats", true);
            }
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
                // Walks back past CPU-info-only items to the last real one; with none, the marker
                // keeps its default origTime.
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
                    // Base time plus the time of the raw read; an entry's wall-clock time is now −
                    // (base − raw), so an entry 60,000 ms before the base gets now − 60,000.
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
                    if (Build.VERSION.SDK_INT >= 21) {
                        historyItemState2Field = HistoryItemClass.getDeclaredField("states2");
                        historyItemState2Field.setAccessible(true);
                    }

                    // An empty stored history counts as having found the marker.
                    if (historyItems.size() == 0) {
                        foundLastProcessedRecord = true;
                    }

                    Method getNextHistoryLocked = getMethod(BatteryStatsImpl, "getNextHistoryLocked", HistoryItem);
                    while ((boolean) getNextHistoryLocked.invoke(batteryStatsRaw, historyItemObj) == true) {
                        long rawHistoryEntryTime = historyItemTimeField.getLong(historyItemObj);
                        long currentHistoryEntryTime = now - (historyBaseTime - rawHistoryEntryTime);

                        // Have we already processed this record yet?
                        if (rawHistoryEntryTime > markerHistoryItem.origTime) {
                            // One platform HistoryItem object is reused by the iteration, so its
                            // fields are copied into a new item per entry.
                            addHistoryItem = new StatBean.HistoryItem();

                            addHistoryItem.origTime = rawHistoryEntryTime; // Raw time of the stats entry
                            addHistoryItem.time = currentHistoryEntryTime; // Wall clock time of the stats entry
                            addHistoryItem.batteryLevel = historyItemBatLevelField.getByte(historyItemObj);
                            addHistoryItem.batteryPlugType = historyItemPlugTypeField.getByte(historyItemObj);

                            if (Build.VERSION.SDK_INT <= 19) {
                                // Up to API 19 temperature is a char, read and cast to short;
                                // later it is a short.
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

                    // After anything was added, CPU info is attached to the last added item, old
                    // records are purged with a limit of 4000, and the history is reloaded and
                    // saved.
                    if (addHistoryItem != null) {
                        StatTrackerBean.addCpuInfoForHistoryItem(addHistoryItem);

                        STAT_TRACKER_HISTORY_ONLY.purgeOldHistoryRecords(4000);

                        historyItems = STAT_TRACKER_HISTORY_ONLY.getHistoryItems();

                        STAT_TRACKER_HISTORY_ONLY.writeToDisk(this, mBattDischargeLevelCurr, "history_stats");
                    }
                }
            } catch (NoSuchMethodException ex) {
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
                // Sorted by the items' natural order; an IllegalArgumentException from an
                // inconsistent comparison yields an empty list.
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
     * Makes getPowerPerPercent reload the stored value on its next call.
     */
    protected void resetPowerPerPercentCached() {
        mHistoricalPowerPerPercent = -1;
        mHistoricalPowerPerPercentNumberOfPercentages = 0;
    }

    /**
     * Returns the running average of power per percent of battery. Two preference strings of the
     * form "value,count" hold it: preferences_power_per_percent, loaded into the cache, and
     * preferences_power_per_percent_active, updated while discharging. On a power-source switch
     * the active value is copied over the stored one. A new average is computed when at least 3
     * percent were used in this discharge and powerNetted is positive.
     */
    private double getPowerPerPercent(double powerNetted) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (mSwitchedPowerSource) {
            String activeValue = prefs.getString("preferences_power_per_percent_active", "0");
            if (!"0".equals(activeValue)) {
                prefs.edit().putString("preferences_power_per_percent", activeValue).commit();
            }
        }
        // Reloads when nothing is cached, or on a switch when called with negative powerNetted, as
        // the charging branch of fillInStatsEstimates does. Malformed or short strings reset the
        // stored value to the active one or to empty.
        if (mHistoricalPowerPerPercent == -1 || mSwitchedPowerSource && powerNetted < 0) {
            mHistoricalPowerPerPercent = 0;
            String temp = prefs.getString("preferences_power_per_percent", "0");
            String[] temp0vals = temp.split(",");
            if (temp0vals.length > 1) {
                try {
                    mHistoricalPowerPerPercent = Double.parseDouble(temp0vals[0]);
                    mHistoricalPowerPerPercentNumberOfPercentages = Long.parseLong(temp0vals[1]);
                } catch (NumberFormatException ignored) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    String activeValue = prefs.getString("preferences_power_per_percent_active", "0");
                    if (!"0".equals(activeValue)) {
                        editor.putString("preferences_power_per_percent", activeValue);
                    } else {
                        editor.putString("preferences_power_per_percent", "");
                    }
                    editor.commit();
                }
            } else {
                final SharedPreferences.Editor editor = prefs.edit();
                String activeValue = prefs.getString("preferences_power_per_percent_active", "0");
                if (!"0".equals(activeValue)) {
                    editor.putString("preferences_power_per_percent", activeValue);
                } else {
                    editor.putString("preferences_power_per_percent", "");
                }
                editor.commit();
            }
        }
        long numberOfPercentages = mBattDischargeLevelStart - mBattDischargeLevelCurr;
        if (powerNetted > 0 && numberOfPercentages >= 3) {
            double newPowerPerPercent = 0;
            double powerPerPercentDouble = mHistoricalPowerPerPercent > 0 ? mHistoricalPowerPerPercent : 1;
            numberOfPercentages += mHistoricalPowerPerPercentNumberOfPercentages;
            // Weighted average of the stored value and this discharge. E.g. stored 20 over 50
            // percent plus 600 over 10 percent gives (20 × 50 + 600)/60 = 26.67, saved as
            // "26.67,60".
            newPowerPerPercent = (powerPerPercentDouble * mHistoricalPowerPerPercentNumberOfPercentages + powerNetted) / numberOfPercentages;
            String newPowerPerPercentString = DECIMAL_FORMAT_TWO_DIGIT.format(newPowerPerPercent) + "," + String.valueOf(numberOfPercentages);
            prefs
                    .edit()
                    .putString("preferences_power_per_percent_active", newPowerPerPercentString)
                    .commit();
            Utilities.backupDataChanged(getApplicationContext());
            return newPowerPerPercent;
        } else {
            // Without enough data the cached value is returned, which is 0 when nothing valid is
            // stored.
            return mHistoricalPowerPerPercent;
        }
    }

    /**
     * Moves the four _TEMP averages into the permanent keys and clears the marker, only when a
     * temporary set was written (marker above 0). Missing temporary values become "0".
     */
    private void copyAveragesFromTempToPerm() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long wroteTempLast = prefs.getLong("preferences_averages_temp_last_written", -1);
        if (wroteTempLast > 0) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("preferences_time_per_percent", prefs.getString("preferences_time_per_percent" + "_TEMP", "0"));
            editor.putString("preferences_doze_time", prefs.getString("preferences_doze_time" + "_TEMP", "0"));
            editor.putString("preferences_doze_time_light", prefs.getString("preferences_doze_time_light" + "_TEMP", "0"));
            editor.putString("preferences_screen_on_time", prefs.getString("preferences_screen_on_time" + "_TEMP", "0"));

            editor.putLong("preferences_averages_temp_last_written", -1);
            editor.commit();
        }
    }

    /**
     * Updates running averages from one discharge: minutes per percent (two figures), and
     * screen-on, doze and light-doze seconds, each stored as a comma-separated string.
     * locationTemp writes the _TEMP keys and sets the marker; otherwise the permanent keys are
     * written, analytics may be sent and a line is appended to tpp_history.txt.
     */
    private void setTimePerPercent(long timePerPercent, long timePerPercentIU, long numberOfPercentages, long durationOnDuringDischarge, long dozeDurationDuringDischarge, long dozeLightDurationDuringDischarge, boolean locationTemp) {
        Log.d(TAG, "Setting time per percent: " + timePerPercent + ":" + timePerPercentIU + ":" + numberOfPercentages + ":" + durationOnDuringDischarge + ":" + locationTemp);
        String suffix = locationTemp ? "_TEMP" : "";
        // Too little data to update the averages; still move any temporary averages over
        if (numberOfPercentages < 6 || timePerPercent < 30*60*1000) {
            if (!locationTemp) {
                copyAveragesFromTempToPerm();
            }
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String tpp = prefs.getString("preferences_time_per_percent", "0");
        String[] tppvals = tpp.split(",");

        long awakePercentages = 0;
        double awakePercentageMins = 0;
        double awakeIU = 0;
        // Two or three fields are accepted: value, count and an optional second value; anything
        // else resets the stored string and the averages-since date.
        if (tppvals.length > 1 && tppvals.length < 4) {
            try {
                awakePercentageMins = Double.parseDouble(tppvals[0]);
                awakePercentages = Long.parseLong(tppvals[1]);
                if (tppvals.length > 2) {
                    awakeIU = Double.parseDouble(tppvals[2]);
                }
            } catch (NumberFormatException ignored) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preferences_time_per_percent", "0");
                editor.putLong("preferences_averages_since", System.currentTimeMillis());
                editor.commit();
            }
        } else {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("preferences_time_per_percent", "0");
            editor.putLong("preferences_averages_since", System.currentTimeMillis());
            editor.commit();
        }

        long oldScreenOnTime = 0;
        long newScreenOnTimeNumTimes = 0;
        long newScreenOnTimeBiggest = 0;
        tpp = prefs.getString("preferences_screen_on_time", "0");
        tppvals = tpp.split(",");
        if (tppvals.length == 3) {
            try {
                newScreenOnTimeBiggest = 0;
                oldScreenOnTime = Long.parseLong(tppvals[0]);
                newScreenOnTimeNumTimes = Long.parseLong(tppvals[1]);
                newScreenOnTimeBiggest = Long.parseLong(tppvals[2]);
            } catch (NumberFormatException ignored) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preferences_screen_on_time", "");
                editor.putLong("preferences_averages_since", System.currentTimeMillis());
                editor.commit();
            }
        }
        long oldDozeTime = 0;
        long newDozeTimeNumTimes = 0;
        long newDozeTimeBiggest = 0;
        if (Utilities.isAndroidMorLater()) {
            tpp = prefs.getString("preferences_doze_time", "0");
            tppvals = tpp.split(",");
            if (tppvals.length == 3) {
                try {
                    newDozeTimeBiggest = 0;
                    oldDozeTime = Long.parseLong(tppvals[0]);
                    newDozeTimeNumTimes = Long.parseLong(tppvals[1]);
                    newDozeTimeBiggest = Long.parseLong(tppvals[2]);
                } catch (NumberFormatException ignored) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("preferences_doze_time", "");
                    editor.putLong("preferences_averages_since", System.currentTimeMillis());
                    editor.commit();
                }
            }
        }
        long oldDozeLightTime = 0;
        long newDozeLightTimeNumTimes = 0;
        long newDozeLightTimeBiggest = 0;
        if (Utilities.isAndroidNorLater()) {
            tpp = prefs.getString("preferences_doze_time_light", "0");
            tppvals = tpp.split(",");
            if (tppvals.length == 3) {
                try {
                    newDozeLightTimeBiggest = 0;
                    oldDozeLightTime = Long.parseLong(tppvals[0]);
                    newDozeLightTimeNumTimes = Long.parseLong(tppvals[1]);
                    newDozeLightTimeBiggest = Long.parseLong(tppvals[2]);
                } catch (NumberFormatException ignored) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("preferences_doze_time_light", "");
                    editor.putLong("preferences_averages_since", System.currentTimeMillis());
                    editor.commit();
                }
            }
        }

        // Weighted: (old minutes × old count + new minutes) / total count. E.g. 10 minutes over
        // 40% and a new 7,200,000 ms over 10% give (400 + 120)/50 = 10.4.
        double newTimePerPercentAwake = (awakePercentageMins * awakePercentages + ((double) timePerPercent / 1000. / 60.)) / (double) (awakePercentages + numberOfPercentages);
        double newTimePerPercentAwakeIU = (awakeIU * awakePercentages + ((double) timePerPercentIU / 1000. / 60.)) / (double) (awakePercentages + numberOfPercentages);

        final SharedPreferences.Editor editor = prefs.edit();
        String storeString = DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwake) + "," + String.valueOf(awakePercentages + numberOfPercentages) + "," + DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwakeIU);
        Log.d(TAG, "PREFERENCE_TIME_PP " + storeString);
        editor.putString("preferences_time_per_percent" + suffix, storeString);
        // Screen-on is stored as total seconds, total percent count and largest single value; doze
        // uses the same shape.
        long newScreenOnTime = durationOnDuringDischarge / 1000;
        oldScreenOnTime += newScreenOnTime;
        newScreenOnTimeNumTimes += numberOfPercentages;
        if (newScreenOnTime > newScreenOnTimeBiggest) {
            newScreenOnTimeBiggest = newScreenOnTime;
        }
        storeString = oldScreenOnTime + "," + newScreenOnTimeNumTimes + "," + newScreenOnTimeBiggest;
        Log.d(TAG, "PREFERENCE_SCREEN_ON_TIME " + storeString);
        editor.putString("preferences_screen_on_time" + suffix, storeString);

        if (Utilities.isAndroidMorLater()) {
            long newDozeTime = dozeDurationDuringDischarge / 1000;
            oldDozeTime += newDozeTime;
            newDozeTimeNumTimes += numberOfPercentages;
            if (newDozeTime > newDozeTimeBiggest) {
                newDozeTimeBiggest = newDozeTime;
            }
            storeString = oldDozeTime + "," + newDozeTimeNumTimes + "," + newDozeTimeBiggest;
            Log.d(TAG, "PREFERENCE_DOZE_TIME " + storeString);
            editor.putString("preferences_doze_time" + suffix, storeString);
        }

        if (Utilities.isAndroidNorLater()) {
            long newDozeLightTime = dozeLightDurationDuringDischarge / 1000;
            oldDozeLightTime += newDozeLightTime;
            newDozeLightTimeNumTimes += numberOfPercentages;
            if (newDozeLightTime > newDozeLightTimeBiggest) {
                newDozeLightTimeBiggest = newDozeLightTime;
            }
            storeString = oldDozeLightTime + "," + newDozeLightTimeNumTimes + "," + newDozeLightTimeBiggest;
            Log.d(TAG, "PREFERENCE_DOZE_TIME_LIGHT " + storeString);
            editor.putString("preferences_doze_time_light" + suffix, storeString);
        }

        if (locationTemp) {
            editor.putLong("preferences_averages_temp_last_written", timePerPercent);
        } else {
            // The permanent values already hold this span, so a pending temporary set is dropped.
            editor.putLong("preferences_averages_temp_last_written", -1);
        }

        editor.commit();
        Utilities.backupDataChanged(getApplicationContext());

        // Analytics go out only when anonymous stats are on and for permanent updates; averages
        // are scaled ×6000 to longs, e.g. 10.4 gives 62,400.
        if (SEND_ANON_STATS && !locationTemp) {
            String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("appUniqueId3", "");
            final String VALUE_STRING = Build.MANUFACTURER + "::" +
                    Build.MODEL + "::" +
                    Build.VERSION.RELEASE + "::" +
                    userId + "::" +
                    (awakePercentages + numberOfPercentages) + "::" +
                    DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwake) + "::" +
                    DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwakeIU);
            final String key = "VAL";
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put(key, VALUE_STRING);

            Tracker ga = ((MyApplication) this.getApplication()).getDefaultTracker();
            ga.setScreenName("service/setTimePerPercent");
            ga.send(new HitBuilders.ScreenViewBuilder().build());
            ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_PP").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue((long) (newTimePerPercentAwake * 60 * 100)).build());
            ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_PPIU").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue((long) (newTimePerPercentAwakeIU * 60 * 100)).build());
            // Average screen-on seconds per percent; the count is at least 6 here, so the division
            // is safe from zero.
            ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_SON").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue(oldScreenOnTime / newScreenOnTimeNumTimes).build());
            ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_SONMAX").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue(newScreenOnTimeBiggest).build());
            if (Utilities.isAndroidMorLater()) {
                ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_DOZE").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue(oldDozeTime / newDozeTimeNumTimes).build());
                ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_DOZEMAX").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue(newDozeTimeBiggest).build());
            }
        }
        if (!locationTemp) {
            StringBuilder historyLine = new StringBuilder();
            // Line: time, total percent count, the two averages, then count, total and largest
            // screen-on seconds.
            historyLine.append(System.currentTimeMillis()).append(",").append((awakePercentages + numberOfPercentages)).append(",").append(DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwake)).append(",").append(DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwakeIU)).append(":").append(newScreenOnTimeNumTimes).append(",").append(oldScreenOnTime).append(",").append(newScreenOnTimeBiggest);
            FileOutputStream fos = null;
            try {
                fos = openFileOutput("tpp_history.txt", Context.MODE_APPEND);
                fos.write(historyLine.toString().getBytes());
                fos.write("\n".getBytes());
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Can't write to file...", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "Writing to log...IOE..", e);
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
            File histFile = getFileStreamPath("tpp_history.txt");
            if (histFile.exists()) {
                // History too large: keep only the tail, starting at the next line boundary
                if (histFile.length() > 128 * 2048) {
                    // Above 256 KiB the file is cut to at most its last 128 KiB, starting after
                    // the first newline in that tail.
                    FileInputStream fis = null;
                    byte[] buffer = new byte[64 * 2048];
                    int bytesRead = 0;
                    try {
                        fis = openFileInput("tpp_history.txt");
                        fis.skip(histFile.length() - 64 * 2048);
                        int skipResult = 0;
                        do {
                            skipResult = fis.read();
                        } while (skipResult != -1 && '\n' != skipResult);
                        // A single read may return fewer bytes than remain; only those are written
                        // back.
                        bytesRead = fis.read(buffer);
                    } catch (Exception e) {
                        Log.e(TAG, "Writing to log...EXC..", e);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    try {
                        fos = openFileOutput("tpp_history.txt", Context.MODE_PRIVATE);
                        fos.write(buffer, 0, Math.max(bytesRead, 0));
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Can't write to file...", e);
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.e(TAG, "Writing to log...IOE..", e);
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
        // Runs after the permanent values are committed, which cleared the temporary marker, so
        // nothing is copied over them.
        if (!locationTemp) {
            copyAveragesFromTempToPerm();
        }
    }

    public void setShouldRegetStatsRefresh(boolean shouldRegetStatsRefresh) {
        mShouldRegetStatsRefresh = shouldRegetStatsRefresh;
    }

    // Helpful constants from BatteryStats class.
    public static class BatteryStatsConstants {
        /**
         * Each field starts with a fallback that the static block below overwrites with the
         * BatteryStats constant of the same name when it exists.
         */
        public static int WAKE_TYPE_PARTIAL = 0;
        public static int WAKE_TYPE_FULL = 1;
        public static int WAKE_TYPE_WINDOW = 2;
        public static int SENSOR = 3;
        public static int WIFI_RUNNING = 4;
        public static int FULL_WIFI_LOCK = 5;
        public static int SCAN_WIFI_LOCK = 6;
        public static int WIFI_MULTICAST_ENABLED = 7;
        public static int VIDEO_TURNED_ON = 8;
        public static int VIBRATOR_ON = 9;
        public static int FOREGROUND_ACTIVITY = 10;
        public static int WIFI_BATCHED_SCAN = 11;
        public static int PROCESS_STATE = 12;
        public static int SYNC = 13;
        public static int JOB = 14;
        public static int AUDIO_TURNED_ON = 15;
        public static int FLASHLIGHT_TURNED_ON = 16;
        public static int CAMERA_TURNED_ON = 17;
        public static int WAKE_TYPE_DRAW = 18;
        public static int BLUETOOTH_SCAN_ON = 19;

        /**
         * The only final constant here; it is never looked up.
         */
        public static final int BATTERY_PLUGGED_WIRELESS = 4;
        public static int NETWORK_MOBILE_RX_BYTES = 0;
        public static int NETWORK_MOBILE_TX_BYTES = 1;
        public static int NETWORK_WIFI_RX_BYTES = 2;
        public static int NETWORK_WIFI_TX_BYTES = 3;
        public static int CONTROLLER_IDLE_TIME = 0;
        public static int CONTROLLER_RX_TIME = 1;
        public static int CONTROLLER_TX_TIME = 2;
        public static int CONTROLLER_POWER_DRAIN = 3;
        public static int NUM_CONTROLLER_ACTIVITY_TYPES = CONTROLLER_POWER_DRAIN + 1;
        public static int DEVICE_IDLE_MODE_DEEP = 2;
        public static int DEVICE_IDLE_MODE_LIGHT = 1;
        public static int DEVICE_IDLE_MODE_OFF = 0;

        // Defaults used when the platform does not provide these constants.
        public static int AGGREGATED_WAKE_TYPE_PARTIAL = 20;
        public static int BLUETOOTH_UNOPTIMIZED_SCAN_ON = 21;
        public static int FOREGROUND_SERVICE = 22;
        public static int WIFI_SUPPL_STATE_INVALID = 0;
        public static int WIFI_SUPPL_STATE_DISCONNECTED = 1;
        public static int WIFI_SUPPL_STATE_INTERFACE_DISABLED = 2;
        public static int WIFI_SUPPL_STATE_INACTIVE = 3;
        public static int WIFI_SUPPL_STATE_SCANNING = 4;
        public static int WIFI_SUPPL_STATE_AUTHENTICATING = 5;
        public static int WIFI_SUPPL_STATE_ASSOCIATING = 6;
        public static int WIFI_SUPPL_STATE_ASSOCIATED = 7;
        public static int WIFI_SUPPL_STATE_FOUR_WAY_HANDSHAKE = 8;
        public static int WIFI_SUPPL_STATE_GROUP_HANDSHAKE = 9;
        public static int WIFI_SUPPL_STATE_COMPLETED = 10;
        public static int WIFI_SUPPL_STATE_DORMANT = 11;
        public static int WIFI_SUPPL_STATE_UNINITIALIZED = 12;

        public static int NUM_SCREEN_BRIGHTNESS_BINS = 5;
        public static int NUM_DATA_CONNECTION_TYPES = 5;
        public static int NUM_GPS_SIGNAL_QUALITY_LEVELS = 2;
        public static int NUM_SIGNAL_STRENGTH_BINS = 5;
        /**
         * Period selectors passed as the "which" argument to BatteryStatsImpl methods.
         */
        public static int STATS_SINCE_CHARGED = 0;
        public static int STATS_CURRENT = 1;
        public static int STATS_SINCE_UNPLUGGED = 2;

        static {
            try {
                // Collects every public BatteryStats field by name; an exception here keeps the
                // fallback for every constant not yet assigned.
                Class<?> batteryStatsClass = Class.forName("android.os.BatteryStats");
                Class<?> signalStrengthClass = Class.forName("android.telephony.SignalStrength");

                Field[] constantValues = batteryStatsClass.getFields();

                Map<String, Field> fieldMap =
                        new HashMap<String, Field>(constantValues.length);

                for (Field field : constantValues) {
                    fieldMap.put(field.getName(), field);
                }

                // I hope this stays pretty stable in BatteryStats.
                WAKE_TYPE_PARTIAL = getIntValue(fieldMap.get("WAKE_TYPE_PARTIAL"),
                        WAKE_TYPE_PARTIAL);
                WAKE_TYPE_FULL = getIntValue(fieldMap.get("WAKE_TYPE_FULL"),
                        WAKE_TYPE_FULL);
                WAKE_TYPE_WINDOW = getIntValue(fieldMap.get("WAKE_TYPE_WINDOW"),
                        WAKE_TYPE_WINDOW);
                SENSOR = getIntValue(fieldMap.get("SENSOR"),
                        SENSOR);
                WIFI_RUNNING = getIntValue(fieldMap.get("WIFI_RUNNING"),
                        WIFI_RUNNING);
                FULL_WIFI_LOCK = getIntValue(fieldMap.get("FULL_WIFI_LOCK"),
                        FULL_WIFI_LOCK);

                // The scan lock constant has a different name depending on the API level.
                if (Build.VERSION.SDK_INT > 16) {
                    SCAN_WIFI_LOCK = getIntValue(fieldMap.get("WIFI_SCAN"),
                            SCAN_WIFI_LOCK);
                } else {
                    SCAN_WIFI_LOCK = getIntValue(fieldMap.get("SCAN_WIFI_LOCK"),
                            SCAN_WIFI_LOCK);
                }
                WIFI_MULTICAST_ENABLED = getIntValue(fieldMap.get("WIFI_MULTICAST_ENABLED"),
                        WIFI_MULTICAST_ENABLED);
                VIDEO_TURNED_ON = getIntValue(fieldMap.get("VIDEO_TURNED_ON"),
                        VIDEO_TURNED_ON);
                VIBRATOR_ON = getIntValue(fieldMap.get("VIBRATOR_ON"),
                        VIBRATOR_ON);
                FOREGROUND_ACTIVITY = getIntValue(fieldMap.get("FOREGROUND_ACTIVITY"),
                        FOREGROUND_ACTIVITY);
                WIFI_BATCHED_SCAN = getIntValue(fieldMap.get("WIFI_BATCHED_SCAN"),
                        WIFI_BATCHED_SCAN);
                PROCESS_STATE = getIntValue(fieldMap.get("PROCESS_STATE"), PROCESS_STATE);

                SYNC = getIntValue(fieldMap.get("SYNC"), SYNC);
                JOB = getIntValue(fieldMap.get("JOB"), JOB);
                AUDIO_TURNED_ON = getIntValue(fieldMap.get("AUDIO_TURNED_ON"), AUDIO_TURNED_ON);
                FLASHLIGHT_TURNED_ON = getIntValue(
                        fieldMap.get("FLASHLIGHT_TURNED_ON"), FLASHLIGHT_TURNED_ON);
                CAMERA_TURNED_ON = getIntValue(fieldMap.get("CAMERA_TURNED_ON"), CAMERA_TURNED_ON);
                WAKE_TYPE_DRAW = getIntValue(fieldMap.get("WAKE_TYPE_DRAW"), WAKE_TYPE_DRAW);
                BLUETOOTH_SCAN_ON = getIntValue(fieldMap.get("BLUETOOTH_SCAN_ON"),
                        BLUETOOTH_SCAN_ON);

                AGGREGATED_WAKE_TYPE_PARTIAL = getIntValue(
                        fieldMap.get("AGGREGATED_WAKE_TYPE_PARTIAL"),
                        AGGREGATED_WAKE_TYPE_PARTIAL);
                BLUETOOTH_UNOPTIMIZED_SCAN_ON = getIntValue(
                        fieldMap.get("BLUETOOTH_UNOPTIMIZED_SCAN_ON"),
                        BLUETOOTH_UNOPTIMIZED_SCAN_ON);
                FOREGROUND_SERVICE = getIntValue(
                        fieldMap.get("FOREGROUND_SERVICE"),
                        FOREGROUND_SERVICE);
                STATS_SINCE_CHARGED = getIntValue(
                        fieldMap.get("STATS_SINCE_CHARGED"),
                        STATS_SINCE_CHARGED);
                STATS_CURRENT = getIntValue(fieldMap.get("STATS_CURRENT"),
                        STATS_CURRENT);
                STATS_SINCE_UNPLUGGED = getIntValue(fieldMap.get("STATS_SINCE_UNPLUGGED"),
                        STATS_SINCE_UNPLUGGED);

                NUM_SCREEN_BRIGHTNESS_BINS = getIntValue(
                        fieldMap.get("NUM_SCREEN_BRIGHTNESS_BINS"),
                        NUM_SCREEN_BRIGHTNESS_BINS);
                NUM_DATA_CONNECTION_TYPES = getIntValue(
                        fieldMap.get("NUM_DATA_CONNECTION_TYPES"),
                        NUM_DATA_CONNECTION_TYPES);

                // From API 14 on, the bin count is read from telephony.SignalStrength.
                if (Build.VERSION.SDK_INT < 14) {
                    NUM_SIGNAL_STRENGTH_BINS = getIntValue(
                            fieldMap.get("NUM_SIGNAL_STRENGTH_BINS"),
                            NUM_SIGNAL_STRENGTH_BINS);
                } else {
                    Field signalBinsField = signalStrengthClass.getDeclaredField(
                            "NUM_SIGNAL_STRENGTH_BINS");
                    NUM_SIGNAL_STRENGTH_BINS = getIntValue(signalBinsField,
                            NUM_SIGNAL_STRENGTH_BINS);
                }

                // KitKat uses the *_BYTES names, later versions the *_DATA names; before KitKat
                // the fallbacks stay.
                if (Build.VERSION.SDK_INT == 19) {
                    NETWORK_MOBILE_RX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_MOBILE_RX_BYTES"),
                            NETWORK_MOBILE_RX_BYTES);
                    NETWORK_MOBILE_TX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_MOBILE_TX_BYTES"),
                            NETWORK_MOBILE_TX_BYTES);
                    NETWORK_WIFI_RX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_WIFI_RX_BYTES"),
                            NETWORK_WIFI_RX_BYTES);
                    NETWORK_WIFI_TX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_WIFI_TX_BYTES"),
                            NETWORK_WIFI_TX_BYTES);
                } else if (Build.VERSION.SDK_INT > 19) {
                    NETWORK_MOBILE_RX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_MOBILE_RX_DATA"),
                            NETWORK_MOBILE_RX_BYTES);
                    NETWORK_MOBILE_TX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_MOBILE_TX_DATA"),
                            NETWORK_MOBILE_TX_BYTES);
                    NETWORK_WIFI_RX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_WIFI_RX_DATA"),
                            NETWORK_WIFI_RX_BYTES);
                    NETWORK_WIFI_TX_BYTES = getIntValue(
                            fieldMap.get("NETWORK_WIFI_TX_DATA"),
                            NETWORK_WIFI_TX_BYTES);
                    WIFI_SUPPL_STATE_INVALID = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_INVALID"),
                            WIFI_SUPPL_STATE_INVALID);
                    WIFI_SUPPL_STATE_DISCONNECTED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_DISCONNECTED"),
                            WIFI_SUPPL_STATE_DISCONNECTED);
                    WIFI_SUPPL_STATE_INTERFACE_DISABLED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_INTERFACE_DISABLED"),
                            WIFI_SUPPL_STATE_INTERFACE_DISABLED);
                    WIFI_SUPPL_STATE_INACTIVE = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_INACTIVE"),
                            WIFI_SUPPL_STATE_INACTIVE);
                    WIFI_SUPPL_STATE_SCANNING = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_SCANNING"),
                            WIFI_SUPPL_STATE_SCANNING);
                    WIFI_SUPPL_STATE_AUTHENTICATING = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_AUTHENTICATING"),
                            WIFI_SUPPL_STATE_AUTHENTICATING);
                    WIFI_SUPPL_STATE_ASSOCIATING = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_ASSOCIATING"),
                            WIFI_SUPPL_STATE_ASSOCIATING);
                    WIFI_SUPPL_STATE_ASSOCIATED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_ASSOCIATED"),
                            WIFI_SUPPL_STATE_ASSOCIATED);
                    WIFI_SUPPL_STATE_FOUR_WAY_HANDSHAKE = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_FOUR_WAY_HANDSHAKE"),
                            WIFI_SUPPL_STATE_FOUR_WAY_HANDSHAKE);
                    WIFI_SUPPL_STATE_GROUP_HANDSHAKE = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_GROUP_HANDSHAKE"),
                            WIFI_SUPPL_STATE_GROUP_HANDSHAKE);
                    WIFI_SUPPL_STATE_COMPLETED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_COMPLETED"),
                            WIFI_SUPPL_STATE_COMPLETED);
                    WIFI_SUPPL_STATE_DORMANT = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_DORMANT"),
                            WIFI_SUPPL_STATE_DORMANT);
                    WIFI_SUPPL_STATE_UNINITIALIZED = getIntValue(
                            fieldMap.get("WIFI_SUPPL_STATE_UNINITIALIZED"),
                            WIFI_SUPPL_STATE_UNINITIALIZED);
                }

                // Controller constants are read only on M; N and later use the counter objects in
                // getPowerSince instead.
                if (Utilities.isAndroidMorLater() && !Utilities.isAndroidNorLater()) {
                    CONTROLLER_IDLE_TIME = getIntValue(
                            fieldMap.get("CONTROLLER_IDLE_TIME"), CONTROLLER_IDLE_TIME);
                    CONTROLLER_RX_TIME = getIntValue(
                            fieldMap.get("CONTROLLER_RX_TIME"), CONTROLLER_RX_TIME);
                    CONTROLLER_TX_TIME = getIntValue(
                            fieldMap.get("CONTROLLER_TX_TIME"), CONTROLLER_TX_TIME);
                    CONTROLLER_POWER_DRAIN = getIntValue(
                            fieldMap.get("CONTROLLER_POWER_DRAIN"), CONTROLLER_POWER_DRAIN);
                    NUM_CONTROLLER_ACTIVITY_TYPES = getIntValue(
                            fieldMap.get("NUM_CONTROLLER_ACTIVITY_TYPES"),
                            NUM_CONTROLLER_ACTIVITY_TYPES);
                }

                // Idle mode constants are read from N on.
                if (Utilities.isAndroidNorLater()) {
                    DEVICE_IDLE_MODE_DEEP = getIntValue(
                            fieldMap.get("DEVICE_IDLE_MODE_DEEP"), DEVICE_IDLE_MODE_DEEP);
                    DEVICE_IDLE_MODE_LIGHT = getIntValue(
                            fieldMap.get("DEVICE_IDLE_MODE_LIGHT"), DEVICE_IDLE_MODE_LIGHT);
                    DEVICE_IDLE_MODE_OFF = getIntValue(
                            fieldMap.get("DEVICE_IDLE_MODE_OFF"), DEVICE_IDLE_MODE_OFF);
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception retrieving static constants - " +
                                "resorting to default values...",
                        e);
            }

        }

        /**
         * Reads a static int field, returning the default when the field is null or cannot be
         * read.
         */
        private static int getIntValue(Field field, int defaultValue) {
            if (field != null) {
                try {
                    defaultValue = field.getInt(null);
                } catch (Exception e) {
                    Log.e(TAG, "Exception retreiving static constant for " +
                                    field.getName() + ".  Using default...",
                            e);
                }
            }

            return defaultValue;
        }
    }

}
