package com.pellelix.bbm.lib;

import android.app.NotificationManager;
import android.app.Service;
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
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.pellelix.bbm.lib.widget.AlarmPreference;
import com.pellelix.bbm.rootcompanion.IBatteryStatsService;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Long-running service that keeps the latest battery stats in static fields for the whole process.
 * Without BATTERY_STATS it binds a separate companion helper to read them, and it registers
 * receivers for notification updates and screen-off snapshots.
 */
public class NotifyingService extends Service {
    public static HashMap<String, StatBean.KernelLockBean> KWSTAT_REF;

    public static final String TAG = NotifyingService.class.getName();


    /**
     * This is a flag to indicate whether or not NotifyingService is running
     */
    public static boolean IS_RUNNING = false;
    /**
     * getInstance returns null while this is unset.
     */
    private static NotifyingService MY_INSTANCE = null;

    /**
     * Tracks how battery stats are reached: directly (NORMAL), through the companion helper in its
     * various states, or locally only (HELPER_SERVICE_NONE).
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

    private static int IOE_READING_STATS = 0;

    public static boolean IS_KINDLE = Utilities.isKindleModel();
    public static boolean DEBUG = false;
    public static boolean DEBUG_PERF = true;

    private static final HashMap<Integer, Integer> SENSOR_HANDLE_TYPE_MAP = new HashMap<Integer, Integer>();
    /**
     * Evaluated when the class loads, so the application instance must already exist. The
     * notification ids below add fixed offsets to this hash, and int overflow simply wraps.
     */
    private static int BAT_NOTIFICATIONS = MyApplication.getInstance().getBaseContext().getPackageName().hashCode();

    /**
     * Notification ids are derived from the hash code of the application's package name.
     */
    /* --------------------------- BEGIN NOTIFICATION CONSTANTS ----------------------- */
    private static final int BAT_CHARGE_WARNINGS = BAT_NOTIFICATIONS + 1010;
    private static final int BAT_HOT_WARNINGS = BAT_NOTIFICATIONS + 1011;
    private static final int BAT_OVERVOLTAGE_WARNINGS = BAT_NOTIFICATIONS + 1012;
    private static final int BAT_DISCHARGE_WARNINGS = BAT_NOTIFICATIONS + 1013;

    /**
     * Offsets keep every id distinct. For example, a hash of 100 gives warning ids 1110–1113 and a
     * foreground id of 1120.
     */
    private static final int START_FOREGROUND_NOTIFICATION = BAT_NOTIFICATIONS + 1020;
    /* --------------------------- END NOTIFICATION CONSTANTS ----------------------- */
    public static final String NOT_CHANNEL_BAT_STATUS = MyApplication.getInstance().getBaseContext().getPackageName() + "_STATUS";
    /**
     * Channel ids are the package name plus a suffix, giving one status channel and one alarm
     * channel.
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
    public static StatTrackerBean STAT_TRACKER_HISTORY_ONLY = null;

    static ExtensionData LATEST_DASH_CLOCK_EXTENSION_DATA = null;

    /**
     * Formats with US separators, at most two decimals and no grouping. For example, 1234.567
     * prints as "1234.57" and 2.5 as "2.5".
     */
    private static final DecimalFormat DECIMAL_FORMAT_TWO_DIGIT = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

    static {
        DECIMAL_FORMAT_TWO_DIGIT.setMaximumFractionDigits(2);
        DECIMAL_FORMAT_TWO_DIGIT.setGroupingUsed(false);
    }

    /**
     * Cached handle to batteryinfo object
     */
    private Object mBatteryInfo_;

    /**
     * This is used to detect if our app has not been granted right access to the real battery stats
     */
    public boolean mFailedToObtainBatteryStatsDueToPermissionNotGrantedMarshmallow;

    private NotificationManager mNM;

    private Calendar mLastLogWrite = null;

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

    private String mNMIPackageName = null;


    private BatteryManager mBatteryManagerService = null;

    /**
     * The current icon theme
     */
    private String mIconTheme = "batt_theme3";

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

    private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryHotAlarms = new ArrayList<AlarmPreference.AlarmPreferenceSetting>();

    private AlarmPreference.AlarmPreferenceSetting mBatteryOverheatAlarm = null;

    private AlarmPreference.AlarmPreferenceSetting mBatteryOvervoltageAlarm = null;

    /**
     * Show temp in celsius or not
     */
    private boolean mShowTempCelcius = false;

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

    private boolean mShowNotification = true;

    private boolean mShowNotificationOnly = true;

    /**
     * Primary dark
     */
    private int mColorPrimaryDark = 0;

    private ContextThemeWrapper mContextThemeWrapper = null;

    private float mOneTenSP = 0;

    private float m5dp = 0;

    /**
     * Number of DeadObjectExceptions seen
     */
    private int mNumTimesDeadObjectException = 0;

    /**
     * Weak reference to the stats object
     */
    private WeakReference<Object> mStats_ = null;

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

    private boolean mShouldRegetStatsRefresh = false;


    private boolean mDoWeHaveBatteryStatsPermission = false;

    /**
     * This can be used either while charging to monitor charging  information or while discharging
     */
    private BatteryBroadcastReciever mBroadcastReceiver = null;

    /**
     * A receiver which monitors stats.
     */
    private MonitorStatsBroadcastReceiver mStatMonitorReceiver = null;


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
     * Connection to the companion helper. It updates mBatteryInfoServiceState on connect and
     * retries the bind on disconnect.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The helper interface is stored before the state is set, so a connected state always
            // has a service object behind it.
            mKitKatBatteryStatsService = IBatteryStatsService.Stub.asInterface(service);
            synchronized (mBatteryInfoServiceState) {
                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_CONNECTED;


                try {
                    // The state starts as HELPER_SERVICE_CONNECTED. It drops to
                    // HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION when the helper reports no
                    // permission, and also when the remote call itself fails.
                    if (!mKitKatBatteryStatsService.hasBatteryStatsPermission()) {
                        mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to check helper service permission state - here's why: " + e, e);
                    mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION;
                }

                // Drop any stat tracker now that the helper service is connected.
                if(STAT_TRACKER != null){
                    // Once the helper is connected, the stat monitor receiver and its phone state
                    // listener are removed and STAT_TRACKER is cleared. Exceptions from
                    // unregistering are ignored, so a receiver that was never registered does not
                    // stop the clear.
                    Log.d(TAG, "STAT_TRACKER is not null - this shouldn't happen, but we'll set it to null regardless...");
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

        public void onServiceDisconnected(ComponentName name) {
            // Try to bind again, giving up after 10 retries.
            mKitKatBatteryStatsService = null;
            // The interface is cleared before the state changes to disconnected.
            synchronized (mBatteryInfoServiceState) {
                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_DISCONNECTED;
            }

            int mNumConnTries = 0;
            Intent serviceIntent = new Intent("com.pellelix.bbm.rootcompanion.IBatteryStatsService");
            serviceIntent.setComponent(new ComponentName("com.pellelix.bbm.rootcompanion",
                    "com.pellelix.bbm.rootcompanion.BatteryStatsService"));
            // Retries the bind up to 11 times, sleeping about one second before each check. The
            // counter goes 0→10, and the loop breaks on the attempt where it reads 10, so a helper
            // that never comes back blocks this callback for roughly 11 seconds.
            while (!bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                Log.d(TAG, "Service reconnect failed - retry " + mNumConnTries);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                if (mNumConnTries == 10) {
                    Log.d(TAG, "Service reconnect failed - " + name);
                    // After the retries are used up, the state becomes HELPER_SERVICE_NOT_NEEDED
                    // rather than staying HELPER_SERVICE_DISCONNECTED.
                    mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NOT_NEEDED;
                    break;
                } else {
                    mNumConnTries++;
                }
            }
            // The bind time is recorded whether or not the rebind succeeded.
            mKitKatBatteryStatsServiceLastBindCall = SystemClock.uptimeMillis();
            Log.d(TAG, "Service disconnect DONE - " + name);
        }

    };

    private IExtension mDashClockExtensionService = null;
    /**
     * Dash clock extension service connection.
     */
    ServiceConnection mDashClockServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            mDashClockExtensionService = IExtension.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            mDashClockExtensionService = null;
        }

    };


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
                // battery intent without registering anything. This ensures there is an intent to
                // read below.
                LATEST_BATTERY_INTENT = NotifyingService.this.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
            // Don't write stats if charging, just delete current stats file if found
            if (LATEST_BATTERY_INTENT.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
                // EXTRA_PLUGGED is non-zero on any charger. While plugged, the screen-off snapshot
                // is deleted instead of refreshed.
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
            // Collects stats since unplugged; the snapshot is taken at screen-off time.
            final StatBean stats = getStats(BatteryStatsConstants.STATS_SINCE_UNPLUGGED, false);
            final long endStatCollectTime = SystemClock.elapsedRealtime();

            // Empty stats are neither written nor stored, so any earlier file and STAT_REF stay as
            // they were.
            if (!stats.isEmpty) {
                // Write to file
                stats.writeToFile(context, "stat_ref_screen_off.bin");
                // Store in static ref if applicable.
                SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(NotifyingService.this);
                // STAT_REF is replaced only when the stats-since setting is
                // "stats_since_screen_off". The default "stats_since_unplugged" leaves it
                // untouched.
                if ("stats_since_screen_off".equals(sharedSettings.getString("preferences_stats_since_title",
                        "stats_since_unplugged"))) {
                    NotifyingService.STAT_REF = stats;
                }
            }
            // Log time spent collecting stats.
            long timeSpent = SystemClock.elapsedRealtime() - startStatCollectTime;
            long timeSpentCollectingStats = SystemClock.elapsedRealtime() - endStatCollectTime;
            mTimeSpentHandlingScreenOffEvents += timeSpent;
            Log.d(TAG, "Time spent handling screen off event (this / write / total): " + timeSpent + "/" + timeSpentCollectingStats + "/" + mTimeSpentHandlingScreenOffEvents);
        }
    };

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

    private Class<?> mBatteryInfoClass = null;

    /**
     * Local binder that returns the running service instance to callers in the same process.
     */
    public class NotifyingServiceBinder extends Binder {

        public NotifyingService getService() {
            return NotifyingService.this;
        }
    }


    @Override
    public void onCreate() {
        // Debug logging follows the debuggable flag of the installed package.
        DEBUG = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // DEBUG_PERF stays true only when the app is debuggable.
        DEBUG_PERF = DEBUG_PERF & DEBUG;
        Log.d(TAG, "-> onCreate NotifyingService");
        ensureServiceStaysRunning();

        // doStart runs here only on API levels 9 and 10, above FROYO (8) and below HONEYCOMB (11).
        // mTimeDoStartGotCalled is set only in that case.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
                && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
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
            // Called before mForceLocalStats is read on the next line, which decides whether the
            // helper is bound at all.
            updateLatestPreferences();
            if (mForceLocalStats) {
                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
            } else {
                Intent serviceIntent = new Intent("com.pellelix.bbm.rootcompanion.IBatteryStatsService");
                serviceIntent.setComponent(new ComponentName("com.pellelix.bbm.rootcompanion",
                        "com.pellelix.bbm.rootcompanion.BatteryStatsService"));
                try {
                    // A failed bind is still unbound, with any exception from that ignored. The
                    // helper is then treated as not needed, so no further binding is tried from
                    // here.
                    if (!bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                        Log.d(TAG, "Binding to rootcompanion failed - this is not a problem..just means you don't have it installed.");
                        try {
                            unbindService(mServiceConnection);
                        } catch (Exception e) {
                            ;
                        }
                        mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NOT_NEEDED;
                    } else {
                        // Records when the bind call succeeded. The connection itself arrives
                        // later through mServiceConnection.
                        mKitKatBatteryStatsServiceLastBindCall = SystemClock.uptimeMillis();
                        synchronized (mBatteryInfoServiceState) {
                            // Only set the state if the connection callback hasn't set it already.
                            if (mBatteryInfoServiceState == EBatteryInfoServiceState.NOT_INITIALIZED) {
                                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_DISCONNECTED;
                            }
                        }
                    }
                } catch (SecurityException e) {
                    // A SecurityException means the bind was refused. The signature hash codes of
                    // both packages are logged so they can be compared. Any failure while doing
                    // that is ignored, and the state still ends as HELPER_SERVICE_NOT_NEEDED.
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
                    } catch (Exception ee2) {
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
            // Even with BATTERY_STATS granted, NORMAL is used only before Android P, or when
            // hidden API access is allowed.
            if (onlyAllowAPIOnlyInManifest) {
                mBatteryInfoServiceState = EBatteryInfoServiceState.HELPER_SERVICE_NONE;
            } else {
                mBatteryInfoServiceState = EBatteryInfoServiceState.NORMAL;
            }
        }

        // Bind the DashClock extension on 4.1 or higher.
        if (mDashClockExtensionService == null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // When the bind is refused, the connection is unbound straight away.
            if (!bindService(new Intent(this, MyDashClockExtension.class), mDashClockServiceConnection, Context.BIND_AUTO_CREATE)) {
                unbindService(mDashClockServiceConnection);
            }
        }

        if (mNM == null) {
            mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Runs after mNM is set, so the channels exist before any notification is posted.
        createNotificationChannels();

        /**
         * Register our notification update broadcast receiver
         */
        IntentFilter filterSideload = new IntentFilter();
        filterSideload.addCategory(Intent.CATEGORY_DEFAULT);
        filterSideload.addAction("com.pellelix.bbm.NotifyingService.ACTION_UPDATE_NOTIFICATION");
        // A broadcast with this action and the default category redraws the notification through
        // showNotification(null, false).
        registerReceiver(mShowNotificationBroadcastReceiver, filterSideload);


        /**
         * Register the screen off stat monitor
         */
        IntentFilter filterScreenOff = new IntentFilter();
        filterScreenOff.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen-off broadcasts reach only receivers registered at runtime, so this one is
        // registered here.
        registerReceiver(mMonitorScreenOffBroadcastReceiver, filterScreenOff);
    }


}
