/*
 * Records how long device components stay on by turning timers in the shared
 * NotifyingService.STAT_TRACKER on and off as system broadcasts and telephony callbacks arrive.
 * Most entry points first get the battery level and charging state and load the tracker from disk
 * if it is still null. They look for that state first in NotifyingService.LATEST_STATS, then in
 * the service's latest battery intent, then in the sticky ACTION_BATTERY_CHANGED intent. A timer
 * is toggled only when the reported state differs from the timer's current activity, and only then
 * is the tracker written to disk. Call, radio, data and signal changes come through an inner
 * PhoneStateListener that callers register and unregister through this receiver. During a call it
 * also watches the proximity sensor so that a covered screen counts as off.
 */
package com.pellelix.bbm.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.pellelix.bbm.lib.StatTrackerBean.EStatTimerType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class is triggered by the Android OS when various system events occur.
 * It monitors screen, bluetooth, wifi, gps, device idle and phone state changes.
 */
public class MonitorStatsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = MonitorStatsBroadcastReceiver.class.getSimpleName();
    /**
     * Battery intent cached across the helper methods of one receiver instance; isOnBattery,
     * getBatteryLevel and getBatteryTemperature each read or replace it, so the order they run in
     * decides which intent each one sees.
     */
    private Intent battIntent = null;
    /**
     * Set true when READ_PHONE_STATE is granted and also when the device has no TelephonyManager
     * or no telephony feature, so false means only that a register call found the permission
     * missing or none has run yet.
     */
    private boolean mHaveReadPhoneStatePermission = false;
    /**
     * Created lazily and reused, so listen(..., LISTEN_NONE) during unregistering targets the same
     * object that was registered.
     */
    private MonitorStatsPhoneStateListener mPhoneStateListener = null;
    /**
     * Fetched on the first idle-mode broadcast and kept for later ones.
     */
    PowerManager mPowerManagerService = null;

    /**
     * On Android N or later the static initializer replaces this with the value read from
     * PowerManager; if that read fails, or on older releases, onReceive compares actions against
     * this literal.
     */
    protected static String ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED"; // default value in case we don't get it loaded correctly...
    /**
     * Stays null before Android N or when the lookup fails.
     */
    private static Method METHOD_IS_LIGHT_IDLE = null;

    static {
        // Both lookups are skipped on older releases, leaving the defaults above in place.
        if (Utilities.isAndroidNorLater()) {

            // The field isn't public, so read it via reflection
            try {
                Class clazz = PowerManager.class;
                Field field = clazz.getDeclaredField("ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED");
                // Any failure here, whether the field is absent or unreadable, is caught below and
                // leaves the default action string in place.
                ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED = (String) field.get(null); // It's a static so pass null for the instance
            } catch (Exception e) {
                Log.d(TAG, "Error loading static flags...no big deal, but should get fixed", e);
            }

            try {
                // getMethod only finds public methods; a NoSuchMethodException leaves
                // METHOD_IS_LIGHT_IDLE null, and the light-idle branch of onReceive then can never
                // record an on state.
                METHOD_IS_LIGHT_IDLE = PowerManager.class.getMethod("isLightDeviceIdleMode");
            } catch (NoSuchMethodException nsme) {
                Log.d(TAG, "Error loading isLIghtDeviceIdleMode method...no big deal, but means we can't track it...", nsme);
            }
        }
    }

    /**
     * Synchronized so that concurrent callers cannot build two listeners; the listener keeps the
     * application context of whichever context arrives first.
     */
    private synchronized MonitorStatsPhoneStateListener getPhoneStateListener(Context context) {
        if (mPhoneStateListener == null) {
            mPhoneStateListener = new MonitorStatsPhoneStateListener(context);
        }
        return mPhoneStateListener;
    }

    /**
     * Subscribes the shared listener to signal strength, data connection, service state and call
     * state changes, each handled by one override in the inner listener.
     */
    synchronized public void registerPhoneStateListener(Context context) {
        registerPhoneStateListener(context, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_CALL_STATE
        );
    }

    /**
     * Passing LISTEN_NONE stops all telephony callbacks for the listener, and unregisterMe then
     * drops a proximity listener that a call in progress may have left registered. Calling this
     * before any register still creates the listener.
     */
    synchronized public void unregisterPhoneStateListener(Context context) {
        registerPhoneStateListener(context, PhoneStateListener.LISTEN_NONE);
        getPhoneStateListener(context).unregisterMe();
    }

    /**
     * Calls TelephonyManager.listen only when the device has telephony and READ_PHONE_STATE is
     * granted; without the permission nothing is registered, a warning is logged and the flag
     * keeps its previous value.
     */
    synchronized private void registerPhoneStateListener(Context context, final int events) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && Utilities.deviceHasTelephonyCapability(context)) {
            if (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED) {
                mHaveReadPhoneStatePermission = true;
                tm.listen(getPhoneStateListener(context), events);
            } else {
                Log.w(TAG, "No READ_PHONE_STATE permission - you likely need to update your app as you're not using the KitKat based version...");
            }
        } else {
            // Just means device is not a phone...
            mHaveReadPhoneStatePermission = true;
        }
    }

    /**
     * Reads NotifyingService.STAT_TRACKER from disk if it isn't already in memory.
     */
    private void setupStatTracker(Context context, int currBatLevel, boolean onBattery) {
        // Only the first caller after the tracker is cleared pays for the disk read; the battery
        // arguments are used only for that read, so later calls ignore them.
        if (NotifyingService.STAT_TRACKER == null) {
            NotifyingService.STAT_TRACKER = StatTrackerBean.readFromDisk(context, currBatLevel, onBattery);
        }
    }

    /**
     * Meaningful after registerPhoneStateListener has run; before that it reads false.
     */
    public boolean hasReadPhoneStatePermission() {
        return mHaveReadPhoneStatePermission;
    }

    /**
     * Every broadcast first gathers battery state and makes sure the tracker exists, so
     * STAT_TRACKER is non-null in all branches below. An action that matches no branch changes
     * nothing and writes nothing.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        boolean batteryChanged = false; // only write out if something has changed

        // isOnBattery runs before getBatteryLevel, so when LATEST_STATS is null it may fill
        // battIntent with the sticky intent, which getBatteryLevel then replaces with
        // NotifyingService.LATEST_BATTERY_INTENT, possibly null.
        boolean onBattery = isOnBattery(context);
        int currBatLevel = getBatteryLevel(context);
        int currTemperature = getBatteryTemperature(context);


        setupStatTracker(context, currBatLevel, !onBattery);

        String action = intent.getAction();
        //noinspection SimplifiableIfStatement
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // Screen on and off only toggle the SCREEN timer when it disagrees with the event, so
            // a repeated broadcast neither restarts the timer nor causes a write.
            if (!NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.SCREEN).isActive()) {
                NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.SCREEN, currBatLevel);
                batteryChanged = true;
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            if (NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.SCREEN).isActive()) {
                NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.SCREEN, currBatLevel);
                batteryChanged = true;
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // ERROR is the default for a missing extra and, like the transitional TURNING_ON and
            // TURNING_OFF states, matches no case and leaves the timer alone.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    if (NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.BLUETOOTH).isActive()) {
                        NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.BLUETOOTH, currBatLevel);
                        batteryChanged = true;
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (!NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.BLUETOOTH).isActive()) {
                        NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.BLUETOOTH, currBatLevel);
                        batteryChanged = true;
                    }
                    break;
            }
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Connection is tracked separately from adapter power; CONNECTING and DISCONNECTING
            // match no case, so the BLUETOOTH_CONNECTED timer moves only on the final states.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_DISCONNECTED:
                    if (NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.BLUETOOTH_CONNECTED).isActive()) {
                        NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.BLUETOOTH_CONNECTED, currBatLevel);
                        batteryChanged = true;
                    }
                    break;
                case BluetoothAdapter.STATE_CONNECTED:
                    if (!NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.BLUETOOTH_CONNECTED).isActive()) {
                        NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.BLUETOOTH_CONNECTED, currBatLevel);
                        batteryChanged = true;
                    }
                    break;
            }
        }
        else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // ENABLING, DISABLING and UNKNOWN fall through the switch without touching the WIFI
            // timer.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch (state) {
                case WifiManager.WIFI_STATE_ENABLED:
                    if (!NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.WIFI).isActive()) {
                        NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.WIFI, currBatLevel);
                        batteryChanged = true;
                    }
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    if (NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.WIFI).isActive()) {
                        NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.WIFI, currBatLevel);
                        batteryChanged = true;
                    }
                    break;
            }
        }
        else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // Only network info of wifi type is considered; a missing extra or another network
            // type is ignored.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    switch (networkInfo.getState()) {
                        case CONNECTED:
                        case CONNECTING:
                            // Consider the time we're connected OR trying to connect as connected
                            if (!NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.WIFI_CONNECTED).isActive()) {
                                NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.WIFI_CONNECTED, currBatLevel);
                                batteryChanged = true;
                            }
                            break;
                        case DISCONNECTED:
                        case UNKNOWN:
                        // Every state other than CONNECTED and CONNECTING, including SUSPENDED and
                        // DISCONNECTING, stops an active WIFI_CONNECTED timer.
                        default:
                            if (NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.WIFI_CONNECTED).isActive()) {
                                NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.WIFI_CONNECTED, currBatLevel);
                                batteryChanged = true;
                            }
                            break;
                    }
                }
            }
        } else if ("android.location.GPS_ENABLED_CHANGE".equals(action)) {
            // A missing extra defaults to false and is treated as GPS being disabled.
            boolean enabled = intent.getBooleanExtra("enabled", false);
            // The condition holds exactly when the reported state differs from the timer:
            // enabled=true with an inactive timer starts it, while enabled=true with an active
            // timer does nothing.
            if ((enabled && !NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.GPS).isActive()) ||
                    (!enabled && NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.GPS).isActive())) {
                if (enabled) {
                    NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.GPS, currBatLevel);
                    batteryChanged = true;
                } else {
                    NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.GPS, currBatLevel);
                    batteryChanged = true;
                }
            }
        } else if (Utilities.isAndroidMorLater() &&
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
            // The current idle flag is read from PowerManager rather than from the intent and
            // compared with the DEVICE_IDLE timer; equal values mean nothing changed.
            if (mPowerManagerService == null) {
                mPowerManagerService = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }
            boolean deviceIsInIdleMode = mPowerManagerService.isDeviceIdleMode();
            if (deviceIsInIdleMode != NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.DEVICE_IDLE).isActive()) {
                if (deviceIsInIdleMode) {
                    NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.DEVICE_IDLE, currBatLevel);
                    batteryChanged = true;
                } else {
                    NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.DEVICE_IDLE, currBatLevel);
                    batteryChanged = true;
                }
            }
        } else if (Utilities.isAndroidNorLater() && ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
            if (mPowerManagerService == null) {
                mPowerManagerService = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }

            // Defaults to false, so a failed reflective call, including one on a null
            // METHOD_IS_LIGHT_IDLE, counts as not in light idle and stops an active
            // DEVICE_IDLE_LIGHT timer.
            boolean deviceInLightIdleMode = false;
            try {
                deviceInLightIdleMode = (Boolean) METHOD_IS_LIGHT_IDLE.invoke(mPowerManagerService /*object*/);
            } catch (Exception e) {
                Log.e(TAG, "Error calling isLightDeviceIdleMode", e);
            }
            if (deviceInLightIdleMode != NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.DEVICE_IDLE_LIGHT).isActive()) {
                if (deviceInLightIdleMode) {
                    NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.DEVICE_IDLE_LIGHT, currBatLevel);
                    batteryChanged = true;
                } else {
                    NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.DEVICE_IDLE_LIGHT, currBatLevel);
                    batteryChanged = true;
                }
            }
        }

        // At most one history record and one disk write per broadcast; the temperature is the one
        // read at the start of onReceive.
        if (batteryChanged) {
            NotifyingService.STAT_TRACKER.addHistoryRecord(currBatLevel, currTemperature);
            NotifyingService.STAT_TRACKER.writeToDisk(context, currBatLevel);
        }
    }

    /**
     * Returns the battery level as a %age (0 to 100)
     *
     * @return
     */
    private int getBatteryLevel(Context context) {
        // If set, then return this to prevent hitting anything below
        if (NotifyingService.LATEST_STATS != null) {
            // The cast truncates any fraction, and this early return leaves battIntent untouched.
            return (int) NotifyingService.LATEST_STATS.currBatLevel;
        }

        // battIntent is reassigned here even when the service intent is null, discarding any
        // sticky intent cached earlier. The final percentage is level * 100 / scale: level 45 with
        // scale 50 gives 4500 / 50 = 90. A missing level gives 0, and a missing scale defaults to
        // 100, so the level is then taken as already being a percentage.
        battIntent = NotifyingService.LATEST_BATTERY_INTENT;
        if (battIntent == null) {
            // A positive value from this utility is returned directly and leaves battIntent null;
            // zero or a negative value falls through to the sticky intent.
            int lastBattPercent = Utilities.getMotorolaPercentDrain();
            if (lastBattPercent > 0) {
                return lastBattPercent;
            }
            // Fall back to the sticky battery intent
            battIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        // As a %, level / scale
        return (int) ((battIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0) / (double) battIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Returns true if the device is not plugged in.
     *
     * @return if on battery or not
     */
    private boolean isOnBattery(Context context) {
        // Otherwise a plugged value of 0 means on battery, so a missing EXTRA_PLUGGED also reads
        // as on battery.
        if (NotifyingService.LATEST_STATS != null) {
            return NotifyingService.LATEST_STATS.onBattery;
        }

        // Fetches the sticky intent only when none is cached, so it may reuse an intent left by an
        // earlier call on this instance.
        if (battIntent == null) {
            //noinspection ConstantConditions
            battIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        return battIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
    }

    /**
     * Returns the battery intent's EXTRA_TEMPERATURE value as reported, or 0 when the extra is
     * absent.
     */
    private int getBatteryTemperature(Context context) {
        // When an intent is already cached it is swapped for
        // NotifyingService.LATEST_BATTERY_INTENT, which may be null; a null result then falls back
        // to the sticky ACTION_BATTERY_CHANGED intent.
        if (battIntent != null) {
            battIntent = NotifyingService.LATEST_BATTERY_INTENT;
        }

        if (battIntent == null) {
            // Fallback code as per getBatteryLevel
            //noinspection ConstantConditions
            battIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        int batteryTemperatureCentigrade = battIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        return batteryTemperatureCentigrade;
    }

    /**
     * This class tracks call, service and data connection state changes
     * (non static class so we have access to the outer functions above to log / write our stats)
     */
    private class MonitorStatsPhoneStateListener extends PhoneStateListener {
        /**
         * Application context, so the listener does not keep the short-lived context of the
         * broadcast that created it.
         */
        private Context mContext = null;
        SensorManager sensorManager = null;
        /**
         * Null on devices without a proximity sensor, in which case the proximity monitor is never
         * registered.
         */
        Sensor proximitySensor = null;
        /**
         * One monitor instance is used for both register and unregister, so SensorManager can
         * match the two calls.
         */
        private ProximityMonitor mProximityMonitor = new ProximityMonitor();
        private AudioManager mAudioManager = null;

        public MonitorStatsPhoneStateListener(Context context) {
            mContext = context.getApplicationContext();
            sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);       
        }

        /**
         * Stops listening to the proximity sensor.
         */
        void unregisterMe() {
            // The monitor can only have been registered when the sensor exists, so a missing
            // sensor leaves nothing to undo.
            if (proximitySensor != null) {
                sensorManager.unregisterListener(mProximityMonitor);
            }
        }

        /**
         * OFFHOOK and RINGING both count as the phone being in use and start the PHONE timer once;
         * IDLE stops it. The proximity monitor is attached when the timer starts and detached when
         * it stops, so it runs only while a call is being timed.
         */
        @Override
        @SuppressLint("NewApi")
        public void onCallStateChanged(int state, final String incomingNumber) {
            boolean needToWrite = false;
            // Same preparation as onReceive, using the outer receiver's helpers and its shared
            // battIntent cache.
            boolean onBattery = MonitorStatsBroadcastReceiver.this.isOnBattery(mContext);
            int currBatLevel = getBatteryLevel(mContext);
            setupStatTracker(mContext, currBatLevel, !onBattery);

            boolean active = NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.PHONE).isActive();
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!active) {
                        NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.PHONE, currBatLevel);
                        needToWrite = true;
                        // Register the proximity detector now we have a call (save battery by only doing it on active phone calls)
                        if (proximitySensor != null && mAudioManager != null) {
                            if (!mAudioManager.isWiredHeadsetOn()) {
                                // Asks for a sample about every half second and lets the sensor
                                // batch reports for up to one second.
                                sensorManager.registerListener(mProximityMonitor, proximitySensor, 500000 /*sampling period in microseconds*/, 1000000 /*maxReportLatencyUs*/);
                            } else {
                               Log.d(TAG, "Not registering proximity detector as we have a wired headset!");
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (active) {
                        NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.PHONE, currBatLevel);
                        needToWrite = true;
                        // Do not monitor proximity anymore...
                        if (proximitySensor != null) {
                            sensorManager.unregisterListener(mProximityMonitor);
                        }
                    }
                    break;
            }

            if (needToWrite) {
                // The temperature is read only when a write is needed, after getBatteryLevel has
                // updated battIntent.
                NotifyingService.STAT_TRACKER.addHistoryRecord(currBatLevel, getBatteryTemperature(mContext));
                NotifyingService.STAT_TRACKER.writeToDisk(mContext, currBatLevel);
            }
        }

        /**
         * Tracks whether the phone radio is on (in service, out of service or emergency only) or powered off.
         */
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            boolean needToWrite = false;
            boolean onBattery = MonitorStatsBroadcastReceiver.this.isOnBattery(mContext);
            int currBatLevel = getBatteryLevel(mContext);
            setupStatTracker(mContext, currBatLevel, !onBattery);

            boolean active = NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.PHONE_RADIO).isActive();
            // Any state other than POWER_OFF means the radio is powered, even without service, so
            // all three start PHONE_RADIO; values not listed are ignored.
            switch (serviceState.getState()) {
                case ServiceState.STATE_EMERGENCY_ONLY:
                case ServiceState.STATE_IN_SERVICE:
                case ServiceState.STATE_OUT_OF_SERVICE:
                    if (!active) {
                        NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.PHONE_RADIO, currBatLevel);
                        needToWrite = true;
                    }
                    break;
                case ServiceState.STATE_POWER_OFF:
                    if (active) {
                        NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.PHONE_RADIO, currBatLevel);
                        needToWrite = true;
                    }
                    break;
            }
            if (needToWrite) {
                NotifyingService.STAT_TRACKER.addHistoryRecord(currBatLevel, getBatteryTemperature(mContext));
                NotifyingService.STAT_TRACKER.writeToDisk(mContext, currBatLevel);
            }
        }

        /**
         * CONNECTED and CONNECTING start PHONE_RADIO_DATA, SUSPENDED and DISCONNECTED stop it, and
         * any other value leaves it as it is.
         */
        @Override
        public void onDataConnectionStateChanged(int state /* See TelephonyManager for the list of values */) {
            boolean needToWrite = false;
            boolean onBattery = MonitorStatsBroadcastReceiver.this.isOnBattery(mContext);

            int currBatLevel = getBatteryLevel(mContext);
            setupStatTracker(mContext, currBatLevel, !onBattery);

            boolean active = NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.PHONE_RADIO_DATA).isActive();
            switch (state) {
                case TelephonyManager.DATA_CONNECTED:
                case TelephonyManager.DATA_CONNECTING:
                    if (!active) {
                        NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.PHONE_RADIO_DATA, currBatLevel);
                        needToWrite = true;
                    }
                    break;
                case TelephonyManager.DATA_SUSPENDED:  // Treat suspended the same as disconnected
                case TelephonyManager.DATA_DISCONNECTED:
                    if (active) {
                        NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.PHONE_RADIO_DATA, currBatLevel);
                        needToWrite = true;
                    }
                    break;

            }
            if (needToWrite) {
                NotifyingService.STAT_TRACKER.addHistoryRecord(currBatLevel, getBatteryTemperature(mContext));
                NotifyingService.STAT_TRACKER.writeToDisk(mContext, currBatLevel);
            }
        }

        /**
         * Signal changes go to the tracker only when it is already loaded; this callback neither
         * loads the tracker nor writes it to disk.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (NotifyingService.STAT_TRACKER != null) {
                NotifyingService.STAT_TRACKER.noteSignalStrength(signalStrength);
            }
        }


        /**
         * While a call is in progress, counts the screen as off whenever something covers the
         * proximity sensor, toggling the same SCREEN timer that the screen broadcasts use.
         */
        private class ProximityMonitor implements SensorEventListener {

            /**
             * Computed from the sensor carried by the first event and reused for the rest of this
             * monitor's life.
             */
            private float threshold = -1; // -1 is unset initial value
            private PowerManager powerManager = null;

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Use the sensor's maximum range, capped at 5
                if (threshold < 0) {
                    // A sensor with a maximum range of 8 gets a threshold of 5, while a sensor
                    // reporting a range of 1 keeps 1.
                    threshold = Math.min(event.sensor.getMaximumRange(), 5.0f);
                }
                if (powerManager == null) {
                    powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                }
                // If the screen is off, don't do anything
                if (powerManager != null && !powerManager.isScreenOn()) {
                    // When the screen is already off, proximity readings are ignored so they
                    // cannot turn the SCREEN timer back on.
                    return;
                }

                boolean issueChange = false;
                // Negative readings count as far. With a threshold of 5, readings of 0 or 3 are
                // near but 5 is far, since the upper bound is exclusive.
                boolean objectIsNear = event.values[0] >= 0 && event.values[0] < threshold;
                if (objectIsNear) {
                    // Object in front of the sensor - treat the screen as off
                    if (NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.SCREEN).isActive()) {
                        issueChange = true;
                        NotifyingService.STAT_TRACKER.noteTimerOff(EStatTimerType.SCREEN, getBatteryLevel(mContext));
                    }
                } else {
                    // Nothing in front of the sensor - treat the screen as on
                    if (!NotifyingService.STAT_TRACKER.getTimer(EStatTimerType.SCREEN).isActive()) {
                        issueChange = true;
                        NotifyingService.STAT_TRACKER.noteTimerOn(EStatTimerType.SCREEN, getBatteryLevel(mContext));
                    }
                }
                // Unlike the other handlers, this path adds no history record; it only writes to
                // disk.
                if (issueChange) {
                    NotifyingService.STAT_TRACKER.writeToDisk(mContext, getBatteryLevel(mContext));
                }

                // Stop listening once a wired headset is plugged in
                if (mAudioManager != null && sensorManager != null && mAudioManager.isWiredHeadsetOn()) {
                    Log.d(TAG, "Unregistering proximity detector as we have a wired headset!");
                    // A headset plugged in mid-call detaches the monitor after this event is
                    // handled, and it is not attached again until the PHONE timer next starts.
                    sensorManager.unregisterListener(ProximityMonitor.this);
                }
            }

            /**
             * Accuracy changes are not used.
             */
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }


    }
}
