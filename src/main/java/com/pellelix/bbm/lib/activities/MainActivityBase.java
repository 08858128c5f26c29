/*
 * onCreate starts NotifyingService and binds to it. The connection callback stores the service and
 * draws the first full refresh, chart included. While the screen is resumed, mRefreshRunnable runs
 * each second. It compares the service's static LATEST_STATS and LATEST_BATTERY_INTENT by
 * reference with what refreshViewCommon last recorded, and calls the subclass's refreshView when
 * either has changed or the view is stale. refreshViewCommon reads those statics and STAT_REF,
 * plus the default shared preferences, and returns a Properties map of display strings. That map
 * is null when no service is bound or no stats or battery intent exist yet.
 */
package com.pellelix.bbm.lib.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.BatteryCurrentUtilities;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.AdViewWrapper;

import java.util.Date;
import java.util.Properties;

/**
 * Shared part of the main screen: starts and binds NotifyingService, puts the battery header
 * fragment in place, and turns the service's latest stats, the latest battery intent and the
 * stored averages into the display strings that refreshView shows.
 */
public abstract class MainActivityBase extends AppCompatActivity {

    /**
     * Checked every second while the screen is resumed; the screen is refreshed when the service
     * has new figures, and at least once a minute so the times keep counting.
     */
    private static final long REFRESH_CHECK_MS = 1000;
    /**
     * Even if the service publishes nothing new, the times are redrawn after one minute so the
     * counters keep moving.
     */
    private static final long REFRESH_MAX_AGE_MS = 60 * 1000;

    /**
     * The field is static, so all instances of the screen share it.
     */
    static boolean mUseDarkTheme = false;
    boolean mUseSplitActionBar = false;
    Tracker mTracker = null;
    /**
     * Wall-clock time of the last refreshView, set by the subclass.
     */
    long mLastStatRefreshTime = 0;
    /**
     * The activity's resume, pause and destroy calls are forwarded to it.
     */
    final AdViewWrapper mAdView = new AdViewWrapper();
    /**
     * It is null before the connection and after a disconnect or onDestroy; refreshViewCommon
     * returns null while it is null.
     */
    NotifyingService mNotifyingService = null;

    /**
     * These hold the references last read from NotifyingService's statics. The runnable compares
     * them with ==, so a new object from the service counts as a change even if its values are
     * equal.
     */
    private StatBean mShownStats = null;
    private Intent mShownBatteryIntent = null;
    private final Handler mRefreshHandler = new Handler();

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The first clause prevents refreshing while unbound. Any one of the three other
            // conditions is enough to redraw.
            if (mNotifyingService != null && (NotifyingService.LATEST_STATS != mShownStats
                    || NotifyingService.LATEST_BATTERY_INTENT != mShownBatteryIntent
                    || System.currentTimeMillis() - mLastStatRefreshTime >= REFRESH_MAX_AGE_MS)) {
                refreshView(true);
            }
            // The runnable reposts itself, so the loop only stops through removeCallbacks in
            // onPause or onDestroy.
            mRefreshHandler.postDelayed(this, REFRESH_CHECK_MS);
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder bndr) {
            // The cast relies on the service returning its own NotifyingServiceBinder, which means
            // the service runs in the same process.
            mNotifyingService = ((NotifyingService.NotifyingServiceBinder) bndr).getService();
            // The first refresh after binding also builds the chart.
            refreshView(false);
        }

        public void onServiceDisconnected(ComponentName className) {
            // After this, the runnable skips refreshing until a new connection sets the field
            // again.
            mNotifyingService = null;
        }
    };

    /**
     * skipChart is true for the refreshes from onResume and the runnable, and false only for the
     * one right after binding.
     */
    protected abstract void refreshView(boolean skipChart);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started as the widget provider starts it, so it keeps running after this screen is gone
        Intent serviceIntent = new Intent(this, NotifyingService.class);
        try {
            // Android O and later need startForegroundService to start the service. Any exception
            // from either call is only logged, and binding still goes ahead.
            if (Utilities.isAndroidOorLater()) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.d(NotifyingService.TAG, "Main screen start service failed!", e);
        }
        // BIND_AUTO_CREATE creates the service for the binding even if starting it failed above.
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called right after setContentView of either layout.
     */
    protected void onCreateCommon() {
        // A recreated activity gets its fragment back from the fragment manager.
        if (getSupportFragmentManager().findFragmentById(R.id.idHeaderPager) == null) {
            // commitNow runs the transaction at once, so the fragment is attached before
            // onCreateCommon returns.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.idHeaderPager, new MainActivityBatteryFragment())
                    .commitNow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
        // Refreshing right away avoids showing stale values for the first second. If the service
        // isn't bound yet, refreshViewCommon yields null.
        refreshView(true);
        // Each onPause removes the posted runnable, so every resume starts exactly one loop.
        mRefreshHandler.postDelayed(mRefreshRunnable, REFRESH_CHECK_MS);
    }

    @Override
    protected void onPause() {
        // The loop is stopped before pausing, so no refresh runs while the screen is in the
        // background.
        mRefreshHandler.removeCallbacks(mRefreshRunnable);
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mRefreshHandler.removeCallbacks(mRefreshRunnable);
        mAdView.destroy();
        // This pairs with bindService in onCreate. The field is cleared because
        // onServiceDisconnected is not called for an unbind.
        unbindService(mServiceConnection);
        mNotifyingService = null;
        super.onDestroy();
    }

    /**
     * The display values of one refresh, or null while no service is bound. Times and
     * percentages of the drain rows cover the period since the stats reference when one is set.
     */
    protected Properties refreshViewCommon() {
        if (mNotifyingService == null) {
            return null;
        }
        // When the service has not yet published a snapshot, its stats are asked for directly.
        final StatBean latestStats = NotifyingService.LATEST_STATS != null ? NotifyingService.LATEST_STATS : mNotifyingService.getStats();
        Intent batteryIntent = NotifyingService.LATEST_BATTERY_INTENT;
        // The static field is recorded, not the fallback. While LATEST_STATS stays null, the
        // runnable keeps seeing no change, and the first published snapshot triggers a refresh.
        mShownStats = NotifyingService.LATEST_STATS;
        mShownBatteryIntent = batteryIntent;
        if (batteryIntent == null) {
            // A null receiver only returns the current sticky battery broadcast without
            // registering anything. mShownBatteryIntent stays null, so the service's first intent
            // still counts as new.
            batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        if (latestStats == null || batteryIntent == null) {
            return null;
        }
        // The drain, usage and since values use this difference; the header values below use the
        // raw latestStats.
        final StatBean stats = NotifyingService.STAT_REF != null ? StatBean.diffBean(latestStats, NotifyingService.STAT_REF) : latestStats;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Properties vals = new Properties();

        //
        // Battery header
        //
        final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // For example, level 45 with scale 50 gives 90. A scale of 0 or less gives 0 instead of
        // dividing by zero.
        int percent = scale > 0 ? (int) (level * 100.0 / scale) : 0;
        // FULL is only trusted above 90%, as the notification does
        if (percent > 90 && batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_FULL) {
            percent = 100;
        }
        final int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Any non-zero EXTRA_PLUGGED value means a power source is attached.
        final boolean onPower = plugged != 0;
        vals.setProperty("BAT_LEVEL_TO_SHOW", String.valueOf(percent));
        vals.setProperty("PLUGGED_VALUE", String.valueOf(plugged));
        // Tenths of a degree Celsius; the fragment converts to Fahrenheit when asked
        vals.setProperty("BAT_TEMP", String.valueOf(batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0));
        int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        // Below 1000 the value is in volts; the voltage file is preferred then, as in the service
        if (voltage < 1000) {
            int fileVoltage = Utilities.getBatteryVoltageFromFile();
            // For example, a reported 4 with no usable file becomes 4000.
            voltage = fileVoltage > 0 ? fileVoltage : voltage * 1000;
        }
        vals.setProperty("BAT_VOLTAGE", String.valueOf(voltage));
        // On battery, the service's measured current is used. While plugged in, the current is
        // read live from BatteryManager.
        final long currentInMA = !onPower ? latestStats.currentInMA
                : BatteryCurrentUtilities.getCurrentInMA((BatteryManager) getSystemService(Context.BATTERY_SERVICE), null);
        // The BATT_CURRENT key is only set for a valid reading, so the layout can tell that it is
        // absent.
        if (BatteryCurrentUtilities.isBatteryCurrentValid(currentInMA)) {
            vals.setProperty("BATT_CURRENT", getString(R.string.main_current_text, currentInMA));
        }

        // On devices without telephony the flag stays false. Otherwise any entry above 0 counts as
        // the radio having been on.
        boolean phoneRadioOn = false;
        if (Utilities.deviceHasTelephonyCapability(this)) {
            for (long radioOnMs : latestStats.phoneRadioOnMs) {
                if (radioOnMs > 0) {
                    phoneRadioOn = true;
                    break;
                }
            }
        }
        // The active-standby estimate is only used on battery when the phone radio wasn't on
        final long timeLeftMs = latestStats.onBattery && !phoneRadioOn ? latestStats.estTimeLeftActiveMs : latestStats.estTimeLeftMs;
        vals.setProperty("TIME_LEFT_LABEL", getString(onPower ? R.string.main_time_to_full_label : R.string.main_time_left_label));
        // The text is a positive estimate, "full" when plugged in at 100%, or an ellipsis while no
        // estimate exists.
        if (timeLeftMs > 0) {
            vals.setProperty("TIME_LEFT_TEXT", Utilities.createTimeString(timeLeftMs / 1000, this, true, false));
        } else if (onPower && percent >= 100) {
            vals.setProperty("TIME_LEFT_TEXT", getString(R.string.main_full_text));
        } else {
            vals.setProperty("TIME_LEFT_TEXT", "\u2026");
        }
        final int rollingMinutesPref = Utilities.getPreferencesTimeLeftScale(this);
        if (!onPower && rollingMinutesPref > 0 && latestStats.estTimeLeftRollingMs > 0) {
            // The label's minutes are the calculation window rounded and clamped to the range 1 to
            // the preference. For example, 14.6 minutes with a preference of 10 gives 10, and 20
            // seconds rounds to 0 and becomes 1.
            long rollingMinutes = Math.min(Math.max(Math.round(latestStats.estTimeLeftRollingCalcTimeMs / 60000.0), 1), rollingMinutesPref);
            vals.setProperty("TIME_LEFT_ROLLING_LABEL", getString(R.string.main_time_left_rolling_label, rollingMinutes));
            vals.setProperty("TIME_LEFT_ROLLING_TEXT", Utilities.createTimeString(latestStats.estTimeLeftRollingMs / 1000, this, true, false));
        }
        vals.setProperty("TIME_LEFT_TALK_LABEL", getString(R.string.main_time_left_talk_label));
        vals.setProperty("TIME_LEFT_TALK_TEXT", latestStats.estTimeLeftTalkMs > 0
                ? Utilities.createTimeString(latestStats.estTimeLeftTalkMs / 1000, this, true, false) : "\u2026");

        //
        // Usage since the stats start
        //
        final long percentUsed = Math.max(stats.batStartLevel - stats.batLevel, 0);
        final long awakeMs = stats.screenOnMs + stats.heldAwakeTimeMs;
        // Standby is the part of the period that was neither screen-on nor held awake, clamped at
        // 0.
        final long standbyMs = Math.max(stats.batRealtimeSinceMs - awakeMs, 0);
        vals.setProperty("BATT_USAGE_TEXT", getString(R.string.main_usage_text, percentUsed,
                Utilities.createTimeString(stats.batRealtimeSinceMs / 1000, this, true, false)));
        vals.setProperty("BATT_USAGE_ACTIVE", getString(R.string.main_usage_active_text,
                Utilities.createTimeString(awakeMs / 1000, this, true, false)));
        vals.setProperty("BATT_USAGE_ACTIVE_STANDBY", getString(R.string.main_usage_active_standby_text,
                Utilities.createTimeString(awakeMs / 1000, this, true, false),
                Utilities.createTimeString(standbyMs / 1000, this, true, false)));

        //
        // Drain rows: time and share of the power used
        //
        final double totalPower = stats.getPowerSince(stats.averageCostPerByte);
        long radioMs = 0;
        // The radio row sums scanning power, data power and every entry of the per-entry on-time
        // and on-power arrays.
        double radioPower = stats.phoneRadioScanningPower + stats.phoneRadioDataOnPower;
        for (int i = 0; i < stats.phoneRadioOnMs.length; i++) {
            radioMs += stats.phoneRadioOnMs[i];
            radioPower += stats.phoneRadioOnPower[i];
        }
        setDrainValues(vals, "PHONE", stats.phoneOnMs, stats.phoneOnPower, totalPower);
        setDrainValues(vals, "SCREEN", stats.screenOnMs, stats.screenOnPower, totalPower);
        setDrainValues(vals, "RADIO", radioMs, radioPower, totalPower);
        setDrainValues(vals, "WIFI", stats.wifiOnMs, stats.getWifiOnPowerWithData(stats.averageCostPerByte), totalPower);
        setDrainValues(vals, "IDLE", stats.heldAwakeTimeMs, stats.heldAwakeTimePower, totalPower);
        setDrainValues(vals, "BLUETOOTH", stats.bluetoothOnMs, stats.bluetoothOnPower + stats.bluetoothPingPower, totalPower);
        if (stats.bluetoothOnMs > 0) {
            vals.setProperty("TIME_BLUETOOTH_NON_ZERO", "true");
        }
        // The app share uses the same total and cost per byte as the other rows.
        final double appPct = percentOf(stats.getAppUsagePower(stats.averageCostPerByte), totalPower);
        vals.setProperty("POWER_APP", String.format("%.0f%%", appPct));
        vals.setProperty("POWER_APP_VAL", String.valueOf(appPct));

        final String statsSince = prefs.getString("preferences_stats_since_title", "stats_since_unplugged");
        // Any preference value not matched below, including the default, keeps the unplugged
        // label.
        int statsSinceRes = R.string.main_stats_since_unplugged;
        // Since screen off, STAT_REF holds the service's screen-off snapshot: that label comes first
        if (NotifyingService.STAT_REF != null && !"stats_since_screen_off".equals(statsSince)) {
            // A set STAT_REF means the figures are measured from that reference, so the custom
            // label is used instead of the preference's label.
            statsSinceRes = R.string.main_stats_since_custom;
        } else if ("stats_since_full_charge".equals(statsSince)) {
            statsSinceRes = R.string.main_stats_since_charged;
        } else if ("stats_since_screen_off".equals(statsSince)) {
            statsSinceRes = R.string.main_stats_since_screen_off;
        }
        vals.setProperty("STATS_SINCE_TEXT", getString(statsSinceRes, Utilities.createTimeString(stats.batRealtimeSinceMs / 1000, this, true, false)));

        //
        // Averages, each only once the service has stored one
        //
        boolean hasAverages = false;
        // The preference is split on commas. The first field is read as minutes per percent, and a
        // second field must be present. For example, 0.9 gives 0.9*100*60 = 5400 seconds of
        // battery life. The default "0" has one field, so nothing is shown.
        String[] timePerPercent = prefs.getString("preferences_time_per_percent", "0").split(",");
        try {
            double minutesPerPercent = Double.parseDouble(timePerPercent[0]);
            if (timePerPercent.length > 1 && minutesPerPercent > 0) {
                vals.setProperty("SHARE_LABEL_TEXT", getString(R.string.main_avg_battery_life_text,
                        Utilities.createTimeString(minutesPerPercent * 100 * 60, this, true, false)));
                hasAverages = true;
            }
        } catch (NumberFormatException ignored) {
        }
        StringBuilder chargeTimes = new StringBuilder();
        final String[] chargeKeys = {"preferences_time_per_charge_percent_ac", "preferences_time_per_charge_percent_usb", "preferences_time_per_charge_percent_wireless"};
        final int[] chargeLabels = {R.string.main_avg_charge_ac, R.string.main_avg_charge_usb, R.string.main_avg_charge_wireless};
        for (int i = 0; i < chargeKeys.length; i++) {
            // Each charge type stores milliseconds per percent. For example, 54000 gives
            // 54000*100/1000 = 5400 seconds for a full charge. Types with 0 are left out of the
            // joined text.
            long msPerPercent = prefs.getLong(chargeKeys[i], 0);
            if (msPerPercent > 0) {
                if (chargeTimes.length() > 0) {
                    chargeTimes.append(", ");
                }
                chargeTimes.append(getString(chargeLabels[i], Utilities.createTimeString(msPerPercent * 100 / 1000.0, this, true, false)));
            }
        }
        if (chargeTimes.length() > 0) {
            vals.setProperty("AVG_CHARGE_TIME", chargeTimes.toString());
            hasAverages = true;
        }
        // Stored as "totalSeconds,percentCount,largestSeconds"
        String[] screenOnTime = prefs.getString("preferences_screen_on_time", "0").split(",");
        // All three fields are needed. For example, 1800 total seconds over 5 percent gives 360
        // seconds per percent, or 36000 seconds per 100%. The third field is shown unchanged.
        if (screenOnTime.length == 3) {
            try {
                long totalSeconds = Long.parseLong(screenOnTime[0]);
                long percentCount = Long.parseLong(screenOnTime[1]);
                if (percentCount > 0) {
                    vals.setProperty("AVG_SCREEN_ON_TIME", getString(R.string.main_avg_screen_on_text,
                            Utilities.createTimeString((double) totalSeconds / percentCount * 100, this, true, false),
                            Utilities.createTimeString(Long.parseLong(screenOnTime[2]), this, true, false)));
                    hasAverages = true;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        final long averagesSince = prefs.getLong("preferences_averages_since", 0);
        // The start date of the averages is only shown when at least one average was shown.
        if (hasAverages && averagesSince > 0) {
            vals.setProperty("AVERAGES_SINCE_TEXT", getString(R.string.main_averages_since_text,
                    DateFormat.getDateFormat(this).format(new Date(averagesSince))));
        }
        return vals;
    }

    /**
     * TIME_x, POWER_x and POWER_x_VAL of one drain row.
     */
    private void setDrainValues(Properties vals, String key, long timeMs, double power, double totalPower) {
        // For example, power 30 of a total of 120 gives 25.0, which is stored as "25%" and "25.0".
        final double pct = percentOf(power, totalPower);
        vals.setProperty("TIME_" + key, Utilities.createTimeString(timeMs / 1000, this, true, false));
        vals.setProperty("POWER_" + key, String.format("%.0f%%", pct));
        vals.setProperty("POWER_" + key + "_VAL", String.valueOf(pct));
    }

    private static double percentOf(double power, double totalPower) {
        // A negative power counts as 0. A total of 0 or less gives 0 instead of dividing by zero.
        return totalPower > 0 ? Math.max(power, 0) / totalPower * 100 : 0;
    }
}
