/*
 * Shows a detail screen for one battery statistic, picked by boolean intent extras: one app's uid,
 * one kernel wakelock, Wi-Fi, the phone radio, the screen, or time held awake. onCreate takes a
 * StatBean snapshot and a history list out of the StatBeanSharer singleton and clears it. It then
 * sets the icon, name, action-bar title and subtitle, and calls createEditFields. That method
 * fills the main table and shows, hides or relabels the wakelock, package and process cards for
 * the chosen kind, building most rows through the createBlankRow overloads. onPause parks the
 * snapshot back in the sharer unless the activity is finishing, and onResume takes it again when
 * this instance holds none.
 */
package com.pellelix.bbm.lib.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.BatteryAveragePowerStats;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.AdViewWrapper;
import com.pellelix.bbm.lib.widget.ColorPreference;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds one snapshot for the life of the screen. The six flags below pick which branch of onCreate
 * and createEditFields runs, and in each if-else chain the first flag that is true wins.
 */
public class AppDetailActivity extends AppCompatActivity {

    /**
     * Snapshot handed over through StatBeanSharer. onCreate finishes the activity when it is null,
     * and every branch of createEditFields reads its totals.
     */
    private StatBean mStatBean = null;
    /**
     * Each flag is read from the intent extras with a default of false. The header chain in
     * onCreate tests app, Wi-Fi, wakelock, radio, screen, then held awake, while createEditFields
     * tests app, Wi-Fi or radio, screen, wakelock, then held awake.
     */
    private boolean mIsAppStat = false;
    private boolean mIsWakelockStat = false;
    private boolean mIsWifiStat = false;
    private boolean mIsRadioStat = false;
    private boolean mIsScreenStat = false;
    private boolean mIsHeldAwakeStat = false;
    /**
     * Entry of mStatBean.appStats for the uid extra. It is set only when mIsAppStat is true and
     * read only inside the app branches.
     */
    private StatBean.AppStatBean mAppStatBean = null;
    /**
     * Display data for the uid, taken from ProcSuckMonActivity's cache: name, icon, main package,
     * and a map from package name to localized name. onCreate may fill in its name, and
     * onClickDetailsButton uses its packages.
     */
    private ProcSuckMonActivity.UidToDetail mUidToDetail = null;
    /**
     * Kernel wakelock looked up by the wakelock_name extra; set only when mIsWakelockStat is true.
     */
    private StatBean.KernelLockBean mWakelockBean = null;
    private final StatBean.KernelLockBean mWakelockBeanRef = null;
    /**
     * History records from the sharer. Only the held-awake branch walks them, to find where the
     * period starts and to add up battery drops.
     */
    private ArrayList<StatBean.HistoryItem> mHistoryItems = null;
    /**
     * Placeholder until onCreate converts 8 dp to pixels for the current density. createBlankRow
     * uses it as the end padding of each label cell.
     */
    private int mEightDp = 8;
    /**
     * Its loadAd, pause, resume and destroy calls follow onCreate, onPause, onResume and
     * onDestroy.
     */
    private final AdViewWrapper mAdView = new AdViewWrapper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView. That way the
        // inflated layout and the later resolveAttribute lookups of the bbm_ic_settings attributes
        // both use it.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final ColorPreference.ColorPreferenceValue value = new ColorPreference.ColorPreferenceValue(this, sharedPref.getString("preferences_app_theme", ""));
        setTheme(Utilities.getTheme(this, value));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Example: at a density of 2.0 the 8 dp value becomes 16 pixels; the int cast drops any
        // fraction.
        mEightDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        // The sharer is a one-shot hand-off: both values are read and then cleared, so a screen
        // opened later cannot pick up this snapshot. onPause puts them back while the activity is
        // only paused.
        mStatBean = StatBeanSharer.getInstance().getStatBean();
        mHistoryItems = StatBeanSharer.getInstance().getHistoryItems();
        StatBeanSharer.getInstance().clearBeans();
        // Each flag defaults to false when its extra is absent. getExtras must return a bundle
        // here, because it is dereferenced before the snapshot check.
        mIsAppStat = getIntent().getExtras().getBoolean("is_app_stat", false);
        mIsWakelockStat = getIntent().getExtras().getBoolean("is_wakelock_stat", false);
        mIsWifiStat = getIntent().getExtras().getBoolean("is_wifi_stat", false);
        mIsRadioStat = getIntent().getExtras().getBoolean("is_radio_stat", false);
        mIsScreenStat = getIntent().getExtras().getBoolean("is_screen_stat", false);
        mIsHeldAwakeStat = getIntent().getExtras().getBoolean("is_held_awake_stat", false);

        // Without a snapshot nothing can be shown, so the activity closes before touching any
        // view.
        if (mStatBean == null) {
            finish();
            return;
        }

        if (mIsAppStat) {
            // The uid extra is boxed to look up appStats, and the detail object comes from a cache
            // keyed by uid.
            final int uid = getIntent().getExtras().getInt("uid");
            mAppStatBean = mStatBean.appStats.get(new Integer(uid));
            mUidToDetail = ProcSuckMonActivity.getAndCacheUidDetail(uid, this);

            // Fall back on the first process name if the uid could not be mapped to a name.
            if (mUidToDetail.name == null && mAppStatBean.appProcNames.size() > 0)
                mUidToDetail.name = mAppStatBean.appProcNames.get(0);

            // The manage button stays visible only for app stats with a non-empty package name
            // when isAppFromNookStore is false; every other case hides it here. createEditFields
            // later shows it again, with new text, for Wi-Fi, screen and wakelock stats.
            if (!Utilities.isAppFromNookStore()) {
                if (mUidToDetail.packageName == null || mUidToDetail.packageName.length() == 0) {
                    // Without a package the app can't be managed using the app manager intent.
                    findViewById(R.id.idManageButton).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.idManageButton).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.idManageButton).setVisibility(View.GONE);
        }
        if (mIsWakelockStat) {
            final String wakelockName = getIntent().getExtras().getString("wakelock_name");
            // Keyed by wakelock name; the header and the table below read this bean's fields.
            mWakelockBean = mStatBean.kernelWakelocks.get(wakelockName);
        }

        final FrameLayout fl = (FrameLayout) findViewById(R.id.idAdLayout);
        // The ad is loaded into the layout's ad frame before the rest of the screen is filled.
        mAdView.loadAd(fl, this);

        final ImageView iv = (ImageView) findViewById(R.id.uidIcon);
        final TextView tv = (TextView) findViewById(R.id.procName);
        // Reused by each non-app branch to resolve a theme attribute into the drawable resource id
        // for the icon.
        final TypedValue tvObj = new TypedValue();
        String actionBarTitle = null;
        if (mIsAppStat) {
            mUidToDetail.loadIcon(iv, true);
            tv.setText(mUidToDetail.name);
            actionBarTitle = getText(R.string.process_suck_mon_title_prefix_app).toString();
        } else if (mIsWifiStat) {
            getTheme().resolveAttribute(R.attr.bbm_ic_settings_wifi, tvObj, true);
            iv.setImageDrawable(getResources().getDrawable(tvObj.resourceId));
            tv.setText(getResources().getText(R.string.main_wifi_active_label));
            actionBarTitle = getText(R.string.process_suck_mon_title_prefix_wifi).toString();
        } else if (mIsWakelockStat) {
            getTheme().resolveAttribute(R.attr.bbm_ic_settings_phone_idle, tvObj, true);
            iv.setImageDrawable(getResources().getDrawable(tvObj.resourceId));

            // Both framework wakelock names are shown under one label for user apps; any other
            // name is shown as it is.
            final String wlp = mWakelockBean.m_wakelockName;
            if (("PowerManagerService".equals(wlp) || "PowerManagerService.WakeLocks".equals(wlp))) {
                tv.setText(getResources().getString(R.string.procsuckmon_wakelock_user_apps));
            } else
                tv.setText(wlp);

            actionBarTitle = getText(R.string.process_suck_mon_title_prefix_wakelock).toString();
        } else if (mIsRadioStat) {
            getTheme().resolveAttribute(R.attr.bbm_ic_settings_cell_standby, tvObj, true);
            iv.setImageDrawable(getResources().getDrawable(tvObj.resourceId));
            tv.setText(getResources().getText(R.string.main_phone_radio_on_label));
            actionBarTitle = getText(R.string.process_suck_mon_title_prefix_radio).toString();
        } else if (mIsScreenStat) {
            getTheme().resolveAttribute(R.attr.bbm_ic_settings_screen, tvObj, true);
            iv.setImageDrawable(getResources().getDrawable(tvObj.resourceId));
            tv.setText(getResources().getText(R.string.main_screen_on_label));
            actionBarTitle = getText(R.string.process_suck_mon_title_prefix_screen).toString();
        } else if (mIsHeldAwakeStat) {
            getTheme().resolveAttribute(R.attr.bbm_ic_settings_phone_idle, tvObj, true);
            iv.setImageDrawable(getResources().getDrawable(tvObj.resourceId));
            tv.setText(getResources().getText(R.string.appdetail_heldawake_title));
            actionBarTitle = getText(R.string.appdetail_heldawake_title).toString();
        }

        // Length of the stats period in ms. It feeds the subtitle here and, in createEditFields,
        // the doze and sleep percentages.
        final long since = mStatBean.batRealtimeSinceMs;
        // At most one of the three booleans can be true, because each later test requires the
        // earlier ones to be false. With no stored value the preference reads as
        // stats_since_unplugged.
        final String statsSinceTitle = sharedPref.getString("preferences_stats_since_title", "stats_since_unplugged");
        final boolean unplugged = "stats_since_unplugged".equals(statsSinceTitle);
        final boolean full_charge = !unplugged && "stats_since_full_charge".equals(statsSinceTitle);
        final boolean screen_off = !unplugged && !full_charge && "stats_since_screen_off".equals(statsSinceTitle);
        // The label is chosen in priority order: screen off first, then a custom reference when
        // NotifyingService.STAT_REF is set, then full charge, and otherwise unplugged. Example:
        // unplugged with STAT_REF set yields stats_since_custom.
        int resStatsSince = R.string.stats_since_unplugged;
        if (screen_off)
            resStatsSince = R.string.stats_since_screen_off;
        else if (NotifyingService.STAT_REF != null)
            resStatsSince = R.string.stats_since_custom;
        else if (full_charge) {
            resStatsSince = R.string.stats_since_charged;
        }
        // since is in ms and is divided before the cast to int. Example: 7,200,000 ms becomes 7200 s.
        String sinceText = String.format(getText(R.string.process_suck_mon_title_suffix).toString(),
                Utilities.createTimeString((int) (since / 1000), this, Boolean.FALSE),
                getText(resStatsSince).toString());
        // The title comes from the branch above; the subtitle joins the period length with the
        // chosen label.
        ActionBar ab = getSupportActionBar();
        ab.setTitle(actionBarTitle);
        ab.setSubtitle(sinceText);
        // Runs last because the table needs mAppStatBean, mUidToDetail and mWakelockBean, which
        // are set above.
        createEditFields();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Up navigation returns app details to ProcSuckMonActivity and every other kind to
        // MainActivity.
        if (mIsAppStat)
            return new Intent().setClass(this, ProcSuckMonActivity.class);
        else
            return new Intent().setClass(this, MainActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad resumes after super.onResume and pauses before super.onPause.
        mAdView.resume();

        // Refills the snapshot from the sharer only when this instance holds none, and clears the
        // slot again. An existing snapshot is kept as it is.
        if (mStatBean == null) {
            mStatBean = StatBeanSharer.getInstance().getStatBean();
            mHistoryItems = StatBeanSharer.getInstance().getHistoryItems();
            StatBeanSharer.getInstance().clearBeans();
        }
    }

    @Override
    protected void onPause() {
        mAdView.pause();

        super.onPause();
        // Parks the beans back in the shared slot while paused, unless the screen is finishing.
        // onResume takes them again if this instance holds none.
        if (!isFinishing()) {
            StatBeanSharer.getInstance().setStatBean(mStatBean);
            StatBeanSharer.getInstance().setHistoryItems(mHistoryItems);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The ad view is released before the activity's own teardown.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Empties the shared slot before leaving so nothing parked there stays behind. The onPause
        // that follows sees isFinishing and parks nothing.
        StatBeanSharer.getInstance().clearBeans();
        super.onBackPressed();
    }

    /**
     * Reads the text back out of the views rather than the beans, so the export matches what the
     * screen shows, including labels that createEditFields relabeled. Visibility is not checked,
     * so a hidden card's label and table are still read.
     */
    private String buildExportStringForEditFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("<H1>").append(getText(R.string.detail_menu_export_subject)).append("</H1>\n\n");
        sb.append("<H2>").append(getStringFromTextObject(R.id.procName)).append("</H2>");
        // The current date and time, in the default locale's format, follow the name heading
        // without a tag.
        sb.append(DateFormat.getDateTimeInstance().format(new Date())).append("\n");
        sb.append("<H3>").append(getStringFromTextObject(R.id.appUsageDetailLabel)).append("</H3>\n");
        sb.append(getStringFromTableObject(R.id.appDetailTable)).append("<P>\n\n");
        sb.append("<H3>").append(getStringFromTextObject(R.id.appDetailWakelocksLabel)).append("</H3>\n");
        sb.append(getStringFromTableObject(R.id.appDetailWakelocksTable)).append("<P>\n\n");
        sb.append("<H3>").append(getStringFromTextObject(R.id.appDetailIncludedPackagesLabel)).append("</H3>\n");
        sb.append(getStringFromTableObject(R.id.appDetailPackages)).append("<P>\n\n");
        sb.append("<H3>").append(getStringFromTextObject(R.id.appDetailIncludedProcessesLabel)).append("</H3>\n");
        sb.append(getStringFromTableObject(R.id.appDetailProcesses)).append("<P>\n\n");
        return sb.toString();
    }

    /**
     * Any failure, such as a missing view or a view that is not a TextView, is logged and yields
     * an empty string, so one section cannot stop the export.
     */
    private String getStringFromTextObject(int id) {
        try {
            TextView tv = (TextView) findViewById(id);
            return tv.getText().toString();
        } catch (Exception e) {
            Log.e(NotifyingService.TAG, "Failed", e);
            return "";
        }
    }

    /**
     * Each row's cells are joined with no separator and ended with a BR tag; example: cells
     * 'Wakelocks:' and '12' give 'Wakelocks:12<BR>'. A child that is not a TableRow throws
     * ClassCastException; the Wi-Fi, screen and uid -2 paths each add such a TextView to the
     * packages table. The exception is logged and only the rows read before it are returned.
     */
    private String getStringFromTableObject(int id) {
        StringBuilder sb = new StringBuilder();
        try {
            TableLayout tableLayout = (TableLayout) findViewById(id);
            for (int x = 0; x < tableLayout.getChildCount(); x++) {
                TableRow row = (TableRow) tableLayout.getChildAt(x);
                for (int y = 0; y < row.getChildCount(); y++)
                    sb.append(((TextView) row.getChildAt(y)).getText().toString());
                sb.append("<BR>\n");
            }
        } catch (Exception e) {
            Log.e(NotifyingService.TAG, "Failed", e);
        }
        return sb.toString();
    }

    /**
     * Rebuilds the main table and the side cards for whichever flag is set. Each branch picks its
     * rows, decides which of the wakelock, package and process cards stay visible, and decides
     * whether the manage button shows.
     */
    private void createEditFields() {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.appDetailTable);
        // Clearing first makes the table hold only the rows built in this call.
        tableLayout.removeAllViews();

        final DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        df.setMaximumFractionDigits(2);
        // Length of the longest label added so far in the app branch. The sensor loop uses it to
        // shorten long sensor names, so only rows added before that loop count.
        int maxNumChars = 0;
        if (mIsAppStat) {
            TextView t;
            TextView v;
            TableRow dynamicRow;

            // One double holds each metric in turn. Time rows divide ms by 1000 and cast to whole
            // seconds, so 65,400 ms shows as 65 s.
            double value = 0;
            // Each metric row is added only when its value is positive, so a zero metric leaves no
            // row at all.
            if (mAppStatBean.cpuUsageMs > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_cpu));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                value = mAppStatBean.cpuUsageMs;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (value / 1000), this));
            }

            // Background time is total CPU minus foreground CPU, shown only when the stats come
            // from Android's own app stats. Example: 90,000 ms total and 30,000 ms foreground give
            // 60,000 ms, shown as 60 s.
            if (mAppStatBean.cpuUsageMs > 0 && mStatBean.isBasedOnAndroidStatsForApps) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_cpu_backgroundonly));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                value = mAppStatBean.cpuUsageMs - mAppStatBean.cpuUsageForegroundMs;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (value / 1000), this));
            }

            if (mAppStatBean.partialWakeLockMs > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_keepawake));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                value = mAppStatBean.partialWakeLockMs;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (value / 1000), this));
            }

            if (mAppStatBean.partialWakeLockCount > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_wakelocks));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                // The count passes through the double and back through an int cast before display.
                value = mAppStatBean.partialWakeLockCount;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Integer.toString((int) value));
            }

            if (mAppStatBean.numWakeups > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_numwakes));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                final int numWakeups = mAppStatBean.numWakeups;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Integer.toString(numWakeups));
            }

            if (mAppStatBean.wifiOnMs > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_wifion));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                value = mAppStatBean.wifiOnMs;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (value / 1000), this));
            }

            if (mAppStatBean.bytesSent > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_bytessent));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                // Byte counts are cast to long and formatted by Utilities.createByteString.
                value = mAppStatBean.bytesSent;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createByteString(this, (long) value));
            }

            if (mAppStatBean.bytesReceived > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_bytesrec));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                value = mAppStatBean.bytesReceived;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createByteString(this, (long) value));
            }

            if (mAppStatBean.audioOnMs > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_audio));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                value = mAppStatBean.audioOnMs;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (value / 1000), this));
            }

            if (mAppStatBean.videoOnMs > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_video));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                value = mAppStatBean.videoOnMs;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (value / 1000), this));
            }

            if (mAppStatBean.sensorGpsMs > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_gps));
                maxNumChars = Math.max(maxNumChars, t.getText().length());

                value = mAppStatBean.sensorGpsMs;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (value / 1000), this));
            }

            // Sensor usage is indexed by sensor type
            final SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // Index 0 is skipped, and each later index is passed as a sensor type to
            // SensorManager. When the device has no default sensor of that type, the first sensor
            // in its list is used. If there is none, no row is added even though usage was
            // recorded.
            for (int num = 1; num < mAppStatBean.sensors.length; num++) {
                if (mAppStatBean.sensors[num] > 0) {
                    Sensor sensor = sm.getDefaultSensor(num);
                    if (sensor == null) {
                        List<Sensor> l = sm.getSensorList(num);
                        sensor = l != null && !l.isEmpty() ? l.get(0) : null;
                    }
                    if (sensor != null) {
                        dynamicRow = createBlankRow();
                        t = (TextView) dynamicRow.getChildAt(0);
                        String name = sensor.getName();
                        name += ":";

                        // label (name) can be really long so ellipsize here
                        if (name.length() > maxNumChars) {
                            // Keeps maxNumChars/2 characters from each end around an ellipsis.
                            // Example: maxNumChars 10 and 'Accelerometer Sensor:' (21 characters)
                            // give a length of 5 and 'Accel…nsor:'. With maxNumChars 0, only the
                            // ellipsis remains.
                            int length = maxNumChars / 2;
                            StringBuilder sb = new StringBuilder();
                            sb.append(name.substring(0, length));
                            sb.append("\u2026");
                            sb.append(name.substring(name.length() - length));
                            name = sb.toString();
                        }
                        t.setText(name);

                        value = mAppStatBean.sensors[num];
                        v = (TextView) dynamicRow.getChildAt(1);
                        String timeText = Utilities.createTimeString((int) (value / 1000), this);
                        // The value cell shows the time followed by the use count in parentheses,
                        // taken from the same index of sensorsCount.
                        v.setText(String.format("%s (%s)", timeText, mAppStatBean.sensorsCount[num]));

                        tableLayout.addView(dynamicRow);
                    }
                }
            }

            // A uid of -2 gets no uid row; the same value later switches the packages card to the
            // unacounted CPU text.
            if (mAppStatBean.appUid != -2) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_appuid));

                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(String.valueOf(mAppStatBean.appUid));
            }

            // Add wakelocks
            ArrayList<StatBean.AppStatBean.WakelockStatBean> wakelockStats = mAppStatBean.wakelockStats;
            // The list is sorted in place using WakelockStatBean's own ordering, so the bean's
            // list order changes too. Each row puts the time in the label cell, then the count in
            // parentheses and the name, both start-aligned.
            if (wakelockStats != null && wakelockStats.size() > 0) {
                TableLayout wakelocksTable = (TableLayout) findViewById(R.id.appDetailWakelocksTable);
                wakelocksTable.removeAllViews();
                Collections.sort(mAppStatBean.wakelockStats);
                for (StatBean.AppStatBean.WakelockStatBean wakelockStat : mAppStatBean.wakelockStats) {
                    TableRow wakelockRow = createBlankRow(2);
                    long wakelockTime = wakelockStat.wakelockTime;
                    TextView time = (TextView) wakelockRow.getChildAt(0);
                    // The time is passed as fractional seconds with the Boolean.TRUE flag; for
                    // example, 1,500 ms becomes 1.5.
                    time.setText(Utilities.createTimeString(((double) wakelockTime) / 1000.0, this, Boolean.TRUE));
                    TextView count = (TextView) wakelockRow.getChildAt(1);
                    count.setText("(" + wakelockStat.wakelockNum + ")");
                    count.setGravity(Gravity.START);
                    TextView name = (TextView) wakelockRow.getChildAt(2);
                    name.setText(wakelockStat.wakelockName);
                    name.setGravity(Gravity.START);
                    wakelocksTable.addView(wakelockRow);
                }
            } else findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);

            // Add packages
            boolean added = false;
            // Adds one row per entry of packageNames, showing the localized name when there is one
            // and the package name otherwise. added records whether any row was made.
            TableLayout tl = (TableLayout) findViewById(R.id.appDetailPackages);
            tl.removeAllViews();
            if (mUidToDetail != null) {
                for (Map.Entry<String, String> entry : mUidToDetail.packageNames.entrySet()) {
                    String packName = entry.getKey();
                    String l10Name = entry.getValue();
                    if (l10Name != null) packName = l10Name;
                    TableRow pacTr = new TableRow(this);
                    TextView pacTv = new TextView(this, null, R.style.bbmQuiteSmallText);
                    pacTv.setTextAppearance(this, R.style.bbmQuiteSmallText);
                    pacTv.setText(packName);
                    pacTr.addView(pacTv);
                    pacTv.setGravity(Gravity.CENTER_VERTICAL);
                    tl.addView(pacTr);
                    added = true;
                }
            }

            // An empty package list hides the card, except for uid -2, which reuses the card
            // below.
            if (!added && mAppStatBean.appUid != -2) {
                findViewById(R.id.card_view_packages).setVisibility(View.GONE);
            }

            // For uid -2 the card is forced visible, its table is cleared again and its heading is
            // relabeled. The body is HTML, and LinkMovementMethod makes its links respond to taps.
            if (mAppStatBean.appUid == -2) {
                findViewById(R.id.card_view_packages).setVisibility(View.VISIBLE);
                TableLayout packagesTable = (TableLayout) findViewById(R.id.appDetailPackages);
                packagesTable.removeAllViews();
                TextView pt = (TextView) findViewById(R.id.appDetailIncludedPackagesLabel);
                pt.setText(R.string.procsuckmon_unacounted_cpu_title);
                TextView pacTv = new TextView(this, null, R.style.bbmQuiteSmallText);
                pacTv.setTextAppearance(this, R.style.bbmQuiteSmallText);
                pacTv.setText(Html.fromHtml(getString(R.string.procsuckmon_unacounted_cpu_text)));
                pacTv.setMovementMethod(LinkMovementMethod.getInstance());
                packagesTable.addView(pacTv);
            }

            // Add process names
            if (mAppStatBean.appProcNames.size() > 0) {
                // Each process name gets one plain row; with no names, the processes card is
                // hidden.
                TableLayout processesTable = (TableLayout) findViewById(R.id.appDetailProcesses);
                processesTable.removeAllViews();
                for (String appProcName : mAppStatBean.appProcNames) {
                    TableRow procTr = new TableRow(this);
                    TextView procTv = new TextView(this, null, R.style.bbmQuiteSmallText);
                    procTv.setTextAppearance(this, R.style.bbmQuiteSmallText);
                    procTv.setText(appProcName);
                    procTr.addView(procTv);
                    procTv.setGravity(Gravity.CENTER_VERTICAL);
                    processesTable.addView(procTr);
                }
            } else {
                findViewById(R.id.card_view_processes).setVisibility(View.GONE);
            }
        } else if (mIsWifiStat || mIsRadioStat) {
            // Wi-Fi and radio share this branch. The wakelock card is hidden, and the rows for
            // bytes sent, bytes received and app versus system totals are common to both.
            findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);

            TextView t;
            TextView v;
            TableRow dynamicRow;

            // Compares the average radio-on power for signal levels 1 and 3 from
            // BatteryAveragePowerStats. isIndent can turn on the per-level power column only when
            // the two differ.
            BatteryAveragePowerStats bavgPwr = BatteryAveragePowerStats.getInstance(false, this);
            final boolean hasSignalStrengthData = bavgPwr.getRadioOn(1) != bavgPwr.getRadioOn(3);
            boolean isIndent = false;

            if (mIsWifiStat) {
                // Wi-Fi shows only its active time before the shared byte rows.
                double wifiOnTime = 0;

                // Wifi active time
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_wifiactive));
                wifiOnTime = mStatBean.wifiOnMs;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (wifiOnTime / 1000), this));
            } else if (mIsRadioStat) {
                double phoneRadioOnMs = 0;
                // The per-signal-level times are summed into the total radio-on time.
                for (long ms : mStatBean.phoneRadioOnMs)
                    phoneRadioOnMs += ms;
                final double phoneRadioScanningMs = mStatBean.phoneRadioScanningMs;
                final double phoneRadioDataOnMs = mStatBean.phoneRadioDataOnMs;
                final double phoneRadioDataOnPower = mStatBean.phoneRadioDataOnPower;

                // isIndent turns on a third column for each level's power share. It also makes
                // each single-value row span two columns, so those rows line up with the
                // three-column signal table.
                isIndent = hasSignalStrengthData && phoneRadioOnMs > 0 && mStatBean.isBasedOnAndroidStats;

                // createBlankRow(1, {2}) gives a label cell and one value cell spanning two
                // columns; with isIndent false the span is 1.
                dynamicRow = createBlankRow(1, new int[]{isIndent ? 2 : 1});
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_phoneon));
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (phoneRadioOnMs / 1000), this));

                if (phoneRadioScanningMs > 0) {
                    dynamicRow = createBlankRow(1, new int[]{isIndent ? 2 : 1});
                    tableLayout.addView(dynamicRow);
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_scanning));
                    v = (TextView) dynamicRow.getChildAt(1);
                    v.setText(Utilities.createTimeString((int) (phoneRadioScanningMs / 1000), this));
                }

                if (phoneRadioDataOnMs > 0) {
                    dynamicRow = createBlankRow(1, new int[]{isIndent ? 2 : 1});
                    tableLayout.addView(dynamicRow);
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_data_enabled));
                    v = (TextView) dynamicRow.getChildAt(1);
                    v.setText(Utilities.createTimeString((int) (phoneRadioDataOnMs / 1000), this));
                }

                // Total radio power
                double phoneRadioOnTotalPower = mStatBean.phoneRadioDataOnPower + mStatBean.phoneRadioScanningPower;
                // Total radio power adds the data power, the scanning power and every per-level
                // power. It is the denominator for both the data share and each level's power
                // share.
                for (double pwr : mStatBean.phoneRadioOnPower)
                    phoneRadioOnTotalPower += pwr;

                if (phoneRadioDataOnPower > 0) {
                    dynamicRow = createBlankRow(1, new int[]{isIndent ? 2 : 1});
                    tableLayout.addView(dynamicRow);
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_pwr_sysdata));
                    v = (TextView) dynamicRow.getChildAt(1);
                    // Data power as a whole percent of the total; for example, 20 of 80 gives 25%.
                    v.setText(String.format("%1$.0f%%", (phoneRadioDataOnPower / phoneRadioOnTotalPower) * 100));
                }

                // Signal strength, if we have that data
                if (phoneRadioOnMs > 0 && mStatBean.isBasedOnAndroidStats) {
                    // Header row; with isIndent on, the two extra cells are titled time share and
                    // power share.
                    dynamicRow = createBlankRow(isIndent ? 2 : 1);
                    tableLayout.addView(dynamicRow);
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_signal_stregth));
                    if (isIndent) {
                        t = (TextView) dynamicRow.getChildAt(1);
                        t.setText(getResources().getString(R.string.appdetail_pct_time));
                        t = (TextView) dynamicRow.getChildAt(2);
                        t.setText(getResources().getString(R.string.appdetail_pct_power));
                    }

                    //Signal strengths
                    final int midSignal = (NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS - 1) / 2;
                    // Bin 0 gets the low label, the middle bin the med label, the last bin the
                    // high label, and the others just 'x:'. With 5 bins the middle is (5 - 1) / 2
                    // = 2, so bins 1 and 3 show '1:' and '3:'.
                    for (int x = 0; x < NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS; x++) {
                        dynamicRow = createBlankRow(isIndent ? 2 : 1);
                        tableLayout.addView(dynamicRow);
                        if (x == 0) {
                            t = (TextView) dynamicRow.getChildAt(0);
                            t.setText(getResources().getString(R.string.appdetail_low));
                        } else if (x == midSignal) {
                            t = (TextView) dynamicRow.getChildAt(0);
                            t.setText(String.format(getResources().getString(R.string.appdetail_med), x));
                        } else if (x == NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS - 1) {
                            t = (TextView) dynamicRow.getChildAt(0);
                            t.setText(String.format(getResources().getString(R.string.appdetail_high), x));
                        } else {
                            t = (TextView) dynamicRow.getChildAt(0);
                            t.setText(x + ":");
                        }
                        t.setGravity(Gravity.END);

                        long rs = mStatBean.phoneRadioOnMs[x];
                        t = (TextView) dynamicRow.getChildAt(1);
                        // Share of radio-on time spent in this bin; for example, 30 min out of 120
                        // min shows 25%.
                        t.setText(String.format("%1$.0f%%", (((double) rs) / phoneRadioOnMs) * 100));


                        if (isIndent) {
                            double rp = mStatBean.phoneRadioOnPower[x];
                            t = (TextView) dynamicRow.getChildAt(2);
                            // The power share uses the same total as the data row above.
                            t.setText(String.format("%1$.0f%%", (rp / phoneRadioOnTotalPower) * 100));
                        }
                    }
                }

                // An empty row adds space after the radio rows.
                dynamicRow = createBlankRow(1, new int[]{isIndent ? 2 : 1});
                tableLayout.addView(dynamicRow);
            }

            // The sent row is built first and added only if its condition holds.
            if (mIsRadioStat)
                dynamicRow = createBlankRow(1, new int[]{isIndent ? 2 : 1});
            else
                dynamicRow = createBlankRow();

            double total = 0;

            // On devices with telephony, the Wi-Fi and mobile byte counts are shown as 'wifi /
            // mobile', and the row appears when either is zero or more. Without telephony, one
            // combined count is shown. Both paths add what they show to total.
            if (Utilities.deviceHasTelephonyCapability(this)) {
                double wifiBytesSent = mStatBean.wifiBytesSent;
                double mobileBytesSent = mStatBean.mobileBytesSent;
                if (wifiBytesSent >= 0 || mobileBytesSent >= 0) {
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_sent_wifimobile));
                    v = (TextView) dynamicRow.getChildAt(1);
                    String wifi = Utilities.createByteString(this, (long) wifiBytesSent);
                    String mobile = Utilities.createByteString(this, (long) mobileBytesSent);
                    v.setText(wifi + " / " + mobile);
                    total += wifiBytesSent + mobileBytesSent;

                    tableLayout.addView(dynamicRow);
                }
            } else {
                double sent = mStatBean.wifiBytesSent + mStatBean.mobileBytesSent;
                if (sent >= 0) {
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_sent));
                    v = (TextView) dynamicRow.getChildAt(1);
                    v.setText(Utilities.createByteString(this, (long) sent));
                    total += sent;

                    tableLayout.addView(dynamicRow);
                }
            }

            if (mIsRadioStat)
                dynamicRow = createBlankRow(1, new int[]{isIndent ? 2 : 1});
            else dynamicRow = createBlankRow();

            if (Utilities.deviceHasTelephonyCapability(this)) {
                double wifiBytesReceived = mStatBean.wifiBytesReceived;
                double mobileBytesReceived = mStatBean.mobileBytesReceived;
                if (wifiBytesReceived >= 0 || mobileBytesReceived >= 0) {
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_received_wifimobile));
                    v = (TextView) dynamicRow.getChildAt(1);
                    String wifi = Utilities.createByteString(this, (long) wifiBytesReceived);
                    String mobile = Utilities.createByteString(this, (long) mobileBytesReceived);
                    v.setText(wifi + " / " + mobile);

                    total += wifiBytesReceived + mobileBytesReceived;

                    tableLayout.addView(dynamicRow);
                }
            } else {
                double received = mStatBean.wifiBytesReceived + mStatBean.mobileBytesReceived;
                if (received >= 0) {
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_received));
                    v = (TextView) dynamicRow.getChildAt(1);
                    v.setText(Utilities.createByteString(this, (long) received));
                    total += received;
                    tableLayout.addView(dynamicRow);
                }
            }

            if (mIsRadioStat)
                dynamicRow = createBlankRow(1, new int[]{isIndent ? 2 : 1});
            else dynamicRow = createBlankRow();
            t = (TextView) dynamicRow.getChildAt(0);
            t.setText(getResources().getString(R.string.appdetail_total_appssystem));

            // App traffic is every app's sent plus received bytes, and the rest of total is shown
            // as system traffic, clamped at zero. Example: a total of 10 MB with 8 MB for apps
            // gives a system share of 2 MB; if apps exceed the total, system shows 0.
            long totalForApps = 0;
            for (StatBean.AppStatBean appStat : mStatBean.appStats.values()) {
                totalForApps += appStat.bytesSent;
                totalForApps += appStat.bytesReceived;
            }

            double systemBytes = total - totalForApps;
            v = (TextView) dynamicRow.getChildAt(1);
            v.setText(Utilities.createByteString(this, totalForApps) + " / " +
                    Utilities.createByteString(this, (long) (systemBytes > 0 ? systemBytes : 0)));

            tableLayout.addView(dynamicRow);

            // Wi-Fi reuses the packages card for a hint on Wi-Fi power and shows the manage button
            // with new text; radio hides the card.
            if (mIsWifiStat) {
                TableLayout tl = (TableLayout) findViewById(R.id.appDetailPackages);
                tl.removeAllViews();
                TextView pt = (TextView) findViewById(R.id.appDetailIncludedPackagesLabel);
                pt.setText(R.string.appdetail_details_adjustpower);
                TextView pacTv = new TextView(this, null, R.style.bbmQuiteSmallText);
                pacTv.setTextAppearance(this, R.style.bbmQuiteSmallText);
                pacTv.setText(R.string.appdetail_details_adjust_wifi);
                tl.addView(pacTv);
                // Button
                Button b = (Button) findViewById(R.id.idManageButton);
                b.setVisibility(View.VISIBLE);
                b.setText(R.string.appdetail_details_adjust_wifi_button);
            } else {
                findViewById(R.id.card_view_packages).setVisibility(View.GONE);
            }
            findViewById(R.id.card_view_processes).setVisibility(View.GONE);
        } else if (mIsScreenStat) {
            // Screen stats show an on-time row, an optional doze row, a discharge row and a
            // brightness table. The packages card is then reused for a hint.
            findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);

            TextView t;
            TextView v;
            TableRow dynamicRow;

            dynamicRow = createBlankRow();
            tableLayout.addView(dynamicRow);
            t = (TextView) dynamicRow.getChildAt(0);
            t.setText(getResources().getString(R.string.appdetail_screenon));
            double screenOnMs = mStatBean.screenOnMs;
            v = (TextView) dynamicRow.getChildAt(1);
            v.setText(Utilities.createTimeString((int) (screenOnMs / 1000), this));

            // The doze share is taken of the time the screen was not on. Example: a 10 h period
            // with 2 h of screen on leaves 8 h, so 4 h of doze shows 50%.
            if (mStatBean.screenDozeMs > 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_screendoze));
                String str = Utilities.createTimeString((int) (mStatBean.screenDozeMs / 1000), this);
                long sleepMs = mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(String.format("%1$s (%2$d%%)", new Object[]{str, (long) ((mStatBean.screenDozeMs / (double) sleepMs) * 100)}));
            }

            // The row appears when either value is zero or more, and each is shown as a whole
            // percent.
            int chargedWhileScreenOn = mStatBean.dischargeScreenOn;
            int usedWhileScreenOff = mStatBean.dischargeScreenOff;
            if (chargedWhileScreenOn >= 0 || usedWhileScreenOff >= 0) {
                dynamicRow = createBlankRow();
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_discharge_whileonoff));
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(String.format("%1$d%% / %2$d%%",
                        new Object[]{chargedWhileScreenOn, usedWhileScreenOff}));
            }

            // Needs a positive on-time so the time shares below have a denominator. The header
            // cells are bold and start-aligned.
            if (screenOnMs > 0 && mStatBean.isBasedOnAndroidStats) {
                dynamicRow = createBlankRow(2);
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_screen_brightness));
                t = (TextView) dynamicRow.getChildAt(1);
                t.setText(getResources().getString(R.string.appdetail_pct_time));
                t.setGravity(Gravity.START);
                t.setTypeface(null, Typeface.BOLD);
                t = (TextView) dynamicRow.getChildAt(2);
                t.setText(getResources().getString(R.string.appdetail_pct_power_nospace));
                t.setGravity(Gravity.START);
                t.setTypeface(null, Typeface.BOLD);

                // Total power across all brightness levels.
                double pwrTotal = 0;
                // pwrTotal sums every entry of screenOnPowerBrightnessMs and is the denominator
                // for each level's power share. The five rows below read indexes 0 to 4 of both
                // arrays, so each array needs at least five entries.
                for (double pwr : mStatBean.screenOnPowerBrightnessMs)
                    pwrTotal += pwr;

                dynamicRow = createBlankRow(2);
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_dark));
                t.setGravity(Gravity.END);
                long brt = mStatBean.screenOnBrightnessMs[0];
                t = (TextView) dynamicRow.getChildAt(1);
                // Example: 30 min at this level out of 120 min of screen on shows 25%.
                t.setText(String.format("%1$.0f%%", (((double) brt) / screenOnMs) * 100));
                double pwr = mStatBean.screenOnPowerBrightnessMs[0];
                t = (TextView) dynamicRow.getChildAt(2);
                t.setText(String.format("%1$.0f%%", (pwr / pwrTotal) * 100));

                dynamicRow = createBlankRow(2);
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_dim));
                t.setGravity(Gravity.END);
                brt = mStatBean.screenOnBrightnessMs[1];
                t = (TextView) dynamicRow.getChildAt(1);
                t.setText(String.format("%1$.0f%%", (((double) brt) / screenOnMs) * 100));
                pwr = mStatBean.screenOnPowerBrightnessMs[1];
                t = (TextView) dynamicRow.getChildAt(2);
                t.setText(String.format("%1$.0f%%", (pwr / pwrTotal) * 100));

                dynamicRow = createBlankRow(2);
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_medium));
                t.setGravity(Gravity.END);
                brt = mStatBean.screenOnBrightnessMs[2];
                t = (TextView) dynamicRow.getChildAt(1);
                t.setText(String.format("%1$.0f%%", (((double) brt) / screenOnMs) * 100));
                pwr = mStatBean.screenOnPowerBrightnessMs[2];
                t = (TextView) dynamicRow.getChildAt(2);
                t.setText(String.format("%1$.0f%%", (pwr / pwrTotal) * 100));

                dynamicRow = createBlankRow(2);
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_light));
                t.setGravity(Gravity.END);
                brt = mStatBean.screenOnBrightnessMs[3];
                t = (TextView) dynamicRow.getChildAt(1);
                t.setText(String.format("%1$.0f%%", (((double) brt) / screenOnMs) * 100));
                pwr = mStatBean.screenOnPowerBrightnessMs[3];
                t = (TextView) dynamicRow.getChildAt(2);
                t.setText(String.format("%1$.0f%%", (pwr / pwrTotal) * 100));

                dynamicRow = createBlankRow(2);
                tableLayout.addView(dynamicRow);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_bright));
                t.setGravity(Gravity.END);
                brt = mStatBean.screenOnBrightnessMs[4];
                t = (TextView) dynamicRow.getChildAt(1);
                t.setText(String.format("%1$.0f%%", (((double) brt) / screenOnMs) * 100));
                pwr = mStatBean.screenOnPowerBrightnessMs[4];
                t = (TextView) dynamicRow.getChildAt(2);
                t.setText(String.format("%1$.0f%%", (pwr / pwrTotal) * 100));
            }

            // A blank spacer row ends the table. The packages card then becomes a hint about
            // screen power, and the manage button opens display settings.
            tableLayout.addView(createBlankRow());
            TableLayout tl = (TableLayout) findViewById(R.id.appDetailPackages);
            tl.removeAllViews();
            TextView pt = (TextView) findViewById(R.id.appDetailIncludedPackagesLabel);
            pt.setText(R.string.appdetail_details_adjustpower);
            TextView pacTv = new TextView(this, null, R.style.bbmQuiteSmallText);
            pacTv.setTextAppearance(this, R.style.bbmQuiteSmallText);
            pacTv.setText(R.string.appdetail_details_adjust_screen);
            tl.addView(pacTv);
            // Button
            Button b = (Button) findViewById(R.id.idManageButton);
            b.setVisibility(View.VISIBLE);
            b.setText(R.string.appdetail_details_adjust_screen_button);

            findViewById(R.id.card_view_processes).setVisibility(View.GONE);
        } else if (mIsWakelockStat) {
            // Wakelock stats show up to three rows, for sleep time, count and total time, each
            // only when positive. The manage button is relabeled, and all three cards are hidden.
            findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);

            TextView t;
            TextView v;
            TableRow dynamicRow;
            double value = 0;

            // A row is made before each test and is left unused when the value is not positive.
            dynamicRow = createBlankRow();
            if (mWakelockBean.m_wakelockSleepTime > 0) {
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_keepawake));
                value = mWakelockBeanRef == null ?
                        mWakelockBean.m_wakelockSleepTime :
                        mWakelockBean.m_wakelockSleepTime - mWakelockBeanRef.m_wakelockSleepTime;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (value / 1000), this));
                tableLayout.addView(dynamicRow);
            }

            dynamicRow = createBlankRow();
            if (mWakelockBean.m_wakelockCount > 0) {
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_wakelocks));
                value = mWakelockBeanRef == null ?
                        mWakelockBean.m_wakelockCount :
                        mWakelockBean.m_wakelockCount - mWakelockBeanRef.m_wakelockCount;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Integer.toString((int) value));
                tableLayout.addView(dynamicRow);
            }

            dynamicRow = createBlankRow();
            if (mWakelockBean.m_wakelockTotalTime > 0) {
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_totaltime));
                value = mWakelockBeanRef == null ?
                        mWakelockBean.m_wakelockTotalTime :
                        mWakelockBean.m_wakelockTotalTime - mWakelockBeanRef.m_wakelockTotalTime;
                v = (TextView) dynamicRow.getChildAt(1);
                v.setText(Utilities.createTimeString((int) (value / 1000), this));
                tableLayout.addView(dynamicRow);
            }

            // Button
            Button b = (Button) findViewById(R.id.idManageButton);
            b.setVisibility(View.VISIBLE);
            b.setText(R.string.appdetail_details_button_wakelocks);

            findViewById(R.id.card_view_processes).setVisibility(View.GONE);
            findViewById(R.id.card_view_packages).setVisibility(View.GONE);
        } else if (mIsHeldAwakeStat) {
            // Held-awake stats show the held-awake time, the deep sleep time and its share, a doze
            // table on Android M and later, and averages read from preferences.
            findViewById(R.id.card_view_wakelocks).setVisibility(View.GONE);

            TextView t;
            TextView v;
            TableRow dynamicRow;
            // From Android N on, the table gets separate light and deep doze columns, so columns 1
            // and 2 stretch and single-value rows span both.
            boolean nor = Utilities.isAndroidNorLater();
            if (nor) {
                tableLayout.setColumnStretchable(1, true);
                tableLayout.setColumnStretchable(2, true);
            }
            dynamicRow = createBlankRow(1, new int[]{nor ? 2 : 1});
            tableLayout.addView(dynamicRow);
            t = (TextView) dynamicRow.getChildAt(0);
            t.setText(getResources().getString(R.string.main_idle_label));
            double heldAwakeMs = mStatBean.heldAwakeTimeMs;
            v = (TextView) dynamicRow.getChildAt(1);
            v.setText(Utilities.createTimeString((int) (heldAwakeMs / 1000), this));

            // Stays this fresh item if the backward walk assigns nothing; the forward pass starts
            // from its time.
            StatBean.HistoryItem prevHistoryItem = new StatBean.HistoryItem(false);

            // Walk back through the history to find where the unplugged stats period starts
            long totalTime = 0;
            long startedItem = 0;
            boolean beganUnplugged = false;
            // Walks from newest to oldest. The first unplugged record sets startedItem, each
            // further unplugged one adds its gap to startedItem, and a plugged record moves
            // startedItem without adding anything. Example: unplugged records at 1000, 800 and 500
            // give a totalTime of 200, then 500.
            for (int num = mHistoryItems.size() - 1; num >= 0; num--) {
                StatBean.HistoryItem hi = mHistoryItems.get(num);
                final boolean unplugged = hi.batteryPlugType == 0;

                if (unplugged) {
                    if (startedItem == 0) {
                        startedItem = hi.time;
                    } else {
                        long prevStartedItem = startedItem;
                        startedItem = hi.time;
                        totalTime += (prevStartedItem - startedItem);
                    }
                } else {
                    startedItem = hi.time;
                }

                // check if the unplugged time is within 5 seconds of the stats period
                final boolean within5Sec = (totalTime + 5000) >= mStatBean.batRealtimeSinceMs;
                // check if this is above 90% of battery
                final boolean gt90Percent = hi.batteryLevel > 90;
                // Stops when the gathered unplugged time covers the period. It also stops on a
                // plugged record just older than an unplugged one, if the total is within 5 s of
                // the period or the level is above 90. Example: a period of 3,600,000 ms and a
                // total of 3,596,000 ms count as within 5 s.
                if (totalTime >= mStatBean.batRealtimeSinceMs || ((!unplugged && beganUnplugged) && (within5Sec || gt90Percent))) {
                    break;
                }
                // prevHistoryItem ends as the oldest unplugged record passed before the stop. The
                // break comes first, so the stopping record itself is never chosen.
                if (unplugged)
                    prevHistoryItem = hi;

                // Remembers this record's state so the next, older record can tell that it follows
                // an unplugged one.
                beganUnplugged = unplugged;
            }

            Log.d(NotifyingService.TAG, "Starting history at: " + new Date(prevHistoryItem.time));

            int screenOffDischarge = 0;
            int sleepLightDischarge = 0;
            int sleepDeepDischarge = 0;

            StatBean.HistoryItem lastRecord = null;
            // Forward pass from the start record. A drop counts only when the current record is
            // unplugged, not CPU-only, and differs in level from the last non-CPU-only record.
            // delta is the earlier level minus this one: 57 then 55 gives 2, and a rise gives a
            // negative delta.
            for (StatBean.HistoryItem record : mHistoryItems) {
                if (record.time < prevHistoryItem.time) // Ignore until we get to start date
                    continue;
                final boolean isPlugged = record.batteryPlugType != 0;
                final boolean cpuInfoOnly = (record.states & StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG) == StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG;

                if (lastRecord != null && !cpuInfoOnly && !isPlugged && record.batteryLevel != lastRecord.batteryLevel) {
                    final int delta = lastRecord.batteryLevel - record.batteryLevel;
                    // Screen-off drops go into screenOffDischarge whatever the idle state, so the
                    // light and deep amounts are parts of it.
                    boolean screenOff = (record.states & StatBean.HistoryItem.STATE_SCREEN_ON_FLAG) == 0;
                    if (screenOff) {
                        screenOffDischarge += delta;
                    }
                    // From Android N on, the device idle state is read from states2 with the mask
                    // and shift: 2 or more counts as deep, 1 as light, and 0 as neither. Before N,
                    // a single idle flag counts as deep.
                    if (Utilities.isAndroidNorLater()) {
                        int devIdleState = (int) ((record.states2 & StatBean.HistoryItem.STATE2_DEVICE_IDLE_MASK) >> StatBean.HistoryItem.STATE2_DEVICE_IDLE_SHIFT);
                        if (devIdleState >= 2) {
                            sleepDeepDischarge += delta;
                        } else if (devIdleState == 1) {
                            sleepLightDischarge += delta;
                        }
                    } else {
                        boolean hasSleepFlag = (record.states2 & StatBean.HistoryItem.STATE2_DEVICE_IDLE_FLAG) != 0;
                        if (hasSleepFlag) {
                            sleepDeepDischarge += delta;
                        }
                    }
                }

                // CPU-only records are never kept as the comparison point, so the next drop is
                // measured against the last full record.
                if (cpuInfoOnly) continue;
                lastRecord = record;
            }

            dynamicRow = createBlankRow(1, new int[]{nor ? 2 : 1});
            t = (TextView) dynamicRow.getChildAt(0);
            t.setText(getResources().getString(R.string.appdetail_deep_sleep_label));
            // Sleep is the period minus screen-on and held-awake time, clamped at zero. Example:
            // 10 h minus 2 h minus 1 h gives 7 h, shown with 70%.
            long sleepMs = Math.max(0, mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs - mStatBean.heldAwakeTimeMs);
            String str = Utilities.createTimeString((int) (sleepMs / 1000), this);

            v = (TextView) dynamicRow.getChildAt(1);
            v.setText(String.format("%s (%.0f%%)", str, ((sleepMs / (double) mStatBean.batRealtimeSinceMs) * 100)));

            tableLayout.addView(dynamicRow);
            // A blank spacer row goes before the doze table.
            tableLayout.addView(createBlankRow(1, new int[]{nor ? 2 : 1}));

            // Doze data needs Android M or later. On N and later, column 1 holds light doze and
            // column 2 deep doze; before N only column 1 is used, headed by the idle chart label.
            if (Utilities.isAndroidMorLater()) {
                dynamicRow = createBlankRow(nor ? 2 : 1);
                tableLayout.addView(dynamicRow);

                t = (TextView) dynamicRow.getChildAt(1);
                t.setText(getResources().getString(nor ? R.string.appdetail_light_doze_header : R.string.chart_idle));
                t.setGravity(Gravity.START);
                t.setTypeface(null, Typeface.BOLD);

                if (nor) {
                    t.setGravity(Gravity.CENTER_HORIZONTAL);
                    t = (TextView) dynamicRow.getChildAt(2);
                    t.setText(getResources().getString(R.string.appdetail_deep_doze_header));
                    t.setGravity(Gravity.CENTER_HORIZONTAL);
                    t.setTypeface(null, Typeface.BOLD);
                }

                dynamicRow = createBlankRow(nor ? 2 : 1);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_avg_doze_label));
                t.setGravity(Gravity.END);

                // dozeTimeMs goes in the deep column on N and later, or in the single column
                // before N.
                String dozeTimeText = Utilities.createTimeString((int) (mStatBean.dozeTimeMs / 1000), this);
                t = (TextView) dynamicRow.getChildAt(nor ? 2 : 1);
                t.setText(dozeTimeText);

                if (nor) {
                    dozeTimeText = Utilities.createTimeString((int) (mStatBean.dozeTimeLightMs / 1000), this);
                    t = (TextView) dynamicRow.getChildAt(1);
                    t.setText(dozeTimeText);
                    t.setGravity(Gravity.CENTER_HORIZONTAL);
                    t = (TextView) dynamicRow.getChildAt(2);
                    t.setGravity(Gravity.CENTER_HORIZONTAL);
                }

                tableLayout.addView(dynamicRow);

                // Doze shares are taken of screen-off time. The test above makes that time
                // positive, and Math.max(1, ...) also keeps the divisor from reaching zero.
                // Example: 3 h of doze in 8 h of screen off gives 37.5, shown as 38% because %.0f
                // rounds half up.
                if ((mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs) > 0) {
                    dynamicRow = createBlankRow(nor ? 2 : 1);
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_screen_off_label));
                    t.setGravity(Gravity.END);
                    double dozePct = ((double) mStatBean.dozeTimeMs) / ((double) Math.max(1, (mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs)));
                    dozePct *= 100;
                    str = String.format("%.0f%%", dozePct);
                    t = (TextView) dynamicRow.getChildAt(nor ? 2 : 1);
                    t.setText(str);

                    if (nor) {
                        double dozeLightPct = ((double) mStatBean.dozeTimeLightMs) / ((double) Math.max(1, (mStatBean.batRealtimeSinceMs - mStatBean.screenOnMs)));
                        dozeLightPct *= 100;
                        str = String.format("%.0f%%", dozeLightPct);
                        t = (TextView) dynamicRow.getChildAt(1);
                        t.setText(str);
                        t.setGravity(Gravity.CENTER_HORIZONTAL);
                        t = (TextView) dynamicRow.getChildAt(2);
                        t.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    tableLayout.addView(dynamicRow);
                }

                if (mStatBean.dozeCount > 0) {
                    dynamicRow = createBlankRow(nor ? 2 : 1);
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_doze_num_label));
                    t.setGravity(Gravity.END);
                    // Shows the count including maintenance when it is positive, otherwise
                    // dozeCount, and uses dozeCount minus the including count as the second value.
                    // Example: a dozeCount of 12 with 9 including maintenance passes 9 and 3 to
                    // the appdetail_doze_count_value string.
                    int count = mStatBean.dozeCountIncludingMaintenance > 0 ?
                            mStatBean.dozeCountIncludingMaintenance : mStatBean.dozeCount;
                    int countMaintenance = mStatBean.dozeCount - mStatBean.dozeCountIncludingMaintenance;
                    str = getResources().getString(R.string.appdetail_doze_count_value, count, countMaintenance);
                    t = (TextView) dynamicRow.getChildAt(nor ? 2 : 1);
                    t.setText(str);

                    if (nor) {
                        count = mStatBean.dozeCountLightIncludingMaintenance > 0 ?
                                mStatBean.dozeCountLightIncludingMaintenance : mStatBean.dozeCountLight;
                        countMaintenance = mStatBean.dozeCountLight - mStatBean.dozeCountLightIncludingMaintenance;
                        str = getResources().getString(R.string.appdetail_doze_count_value, count, countMaintenance);
                        t = (TextView) dynamicRow.getChildAt(1);
                        t.setText(str);
                        t.setGravity(Gravity.CENTER_HORIZONTAL);
                        t = (TextView) dynamicRow.getChildAt(2);
                        t.setGravity(Gravity.CENTER_HORIZONTAL);
                    }

                    tableLayout.addView(dynamicRow);
                }
                if (mStatBean.dozeTimeIncludingMaintenanceMs > 0) {
                    dynamicRow = createBlankRow(nor ? 2 : 1);
                    t = (TextView) dynamicRow.getChildAt(0);
                    t.setText(getResources().getString(R.string.appdetail_doze_maint_label));
                    t.setGravity(Gravity.END);
                    // Maintenance time is the time including maintenance minus the doze time; for
                    // example, 5 h minus 4 h shows 1 h.
                    long maintMs = mStatBean.dozeTimeIncludingMaintenanceMs - mStatBean.dozeTimeMs;
                    str = Utilities.createTimeString((int) (maintMs / 1000), this);
                    t = (TextView) dynamicRow.getChildAt(nor ? 2 : 1);
                    t.setText(str);

                    if (nor) {
                        maintMs = mStatBean.dozeTimeLightIncludingMaintenanceMs - mStatBean.dozeTimeLightMs;
                        str = Utilities.createTimeString((int) (maintMs / 1000), this);
                        t = (TextView) dynamicRow.getChildAt(1);
                        t.setText(str);
                        t.setGravity(Gravity.CENTER_HORIZONTAL);
                        t = (TextView) dynamicRow.getChildAt(2);
                        t.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    tableLayout.addView(dynamicRow);
                }

                // Battery discharge
                dynamicRow = createBlankRow(nor ? 2 : 1);
                t = (TextView) dynamicRow.getChildAt(0);
                t.setText(getResources().getString(R.string.appdetail_discharge_screen_off_label));
                t.setGravity(Gravity.END);

                // Each doze column shows its own discharge next to the whole screen-off discharge
                // from the history pass, as in '3% / 9%'.
                str = String.format("%d%% / %d%%", new Object[]{sleepDeepDischarge, screenOffDischarge});
                t = (TextView) dynamicRow.getChildAt(nor ? 2 : 1);
                t.setText(str);

                if (nor) {
                    str = String.format("%d%% / %d%%", new Object[]{sleepLightDischarge, screenOffDischarge});
                    t = (TextView) dynamicRow.getChildAt(1);
                    t.setText(str);
                    t.setGravity(Gravity.CENTER_HORIZONTAL);
                    t = (TextView) dynamicRow.getChildAt(2);
                    t.setGravity(Gravity.CENTER_HORIZONTAL);
                }

                tableLayout.addView(dynamicRow);

            }

            // The packages card becomes an averages card, visible only on Android M and later.
            findViewById(R.id.card_view_packages).setVisibility(Utilities.isAndroidMorLater() ? View.VISIBLE : View.GONE);

            TextView pt = (TextView) findViewById(R.id.appDetailIncludedPackagesLabel);
            pt.setText(R.string.averages_header);
            TableLayout tl = (TableLayout) findViewById(R.id.appDetailPackages);
            tl.removeAllViews();

            if (Utilities.isAndroidMorLater()) {
                // Before N there is one row, for the doze average. On N and later, row 0 uses the
                // light preference and row 1 the deep one.
                for (int num = 0; num < (nor ? 2 : 1); num++) {
                    TableRow tr;
                    String pref = (nor && num == 0) ? "preferences_doze_time_light" : "preferences_doze_time";
                    int resStr = R.string.appdetail_avg_doze_label;
                    if (nor)
                        resStr = (num == 0) ? R.string.appdetail_avg_doze_light_label : R.string.appdetail_avg_doze_deep_label;
                    tr = createBlankRow();
                    final Context context = getApplicationContext();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    // The stored value holds three comma-separated numbers. The default "0" splits
                    // into one part, so the calculating text is shown instead.
                    String stats = sharedPref.getString(pref, "0");
                    String rollingString = getText(R.string.main_avg_screenon_text).toString();

                    String[] parts = stats.split(",");
                    if (parts.length == 3) {
                        try {
                            long _totalTime = Long.parseLong(parts[0]);
                            long _totalBattery = Long.parseLong(parts[1]);
                            long _totalScreenOn = Long.parseLong(parts[2]);

                            // Time per 100 units of battery is total time divided by total
                            // battery, times 100; for example, '36000,12,500' gives 300,000. A
                            // part that is not a number leaves the template text unformatted.
                            double avgPerHundred = ((double) _totalTime / _totalBattery) * 100;
                            rollingString = String.format(rollingString,
                                    Utilities.createTimeString(avgPerHundred, this, Boolean.TRUE, Boolean.FALSE),
                                    Utilities.createTimeString(_totalScreenOn, this, Boolean.TRUE, Boolean.FALSE));
                        } catch (NumberFormatException e) {
                        }
                    } else {
                        rollingString = getText(R.string.main_calculating).toString();
                    }
                    t = (TextView) tr.getChildAt(0);
                    t.setText(getResources().getString(resStr));
                    t = (TextView) tr.getChildAt(1);
                    t.setText(rollingString);
                    tl.addView(tr);
                }
            }
            findViewById(R.id.card_view_processes).setVisibility(View.GONE);
        }
    }

    /**
     * A label cell plus one value cell with span 1.
     */
    private TableRow createBlankRow() {
        return createBlankRow(1, new int[]{1});
    }

    /**
     * A label cell plus numCols value cells, each spanning one column; createBlankRow(2) gives
     * three cells.
     */
    private TableRow createBlankRow(int numCols) {
        int[] vals = new int[numCols];
        Arrays.fill(vals, 1);
        return createBlankRow(numCols, vals);
    }

    /**
     * spans needs at least numColsAfterLabel entries. The label cell is bold and vertically
     * centered, with mEightDp of end padding; SDK 17 and later use relative padding so
     * right-to-left layouts pad the end side.
     */
    private TableRow createBlankRow(int numColsAfterLabel, int[] spans) {
        TableRow tr = new TableRow(this);
        TextView t = new TextView(this, null, R.style.bbmQuiteSmallText);
        t.setTextAppearance(this, R.style.bbmQuiteSmallText);
        if (Build.VERSION.SDK_INT >= 17)
            t.setPaddingRelative(0, 0, mEightDp, 0);
        else
            t.setPadding(0, 0, mEightDp, 0);

        tr.addView(t);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTypeface(null, Typeface.BOLD);
        for (int x = 0; x < numColsAfterLabel; x++) {
            t = new TextView(this, null, R.style.bbmQuiteSmallText);
            t.setTextAppearance(this, R.style.bbmQuiteSmallText);
            tr.addView(t);

            // The cast works only after addView, because the TableRow supplies
            // TableRow.LayoutParams when the view is added. The params are set back so the span
            // takes effect.
            TableRow.LayoutParams lp = (TableRow.LayoutParams) t.getLayoutParams();
            lp.span = spans[x];
            // Rows with two or more value cells end-align them with 10 px of end padding;
            // single-value rows keep the default gravity.
            if (numColsAfterLabel > 1) {
                if (Build.VERSION.SDK_INT >= 17) {
                    t.setGravity(Gravity.END);
                    t.setPaddingRelative(0, 0, 10, 0);
                } else {
                    t.setGravity(Gravity.END);
                    t.setPadding(0, 0, 10, 0);
                }
            }
            t.setLayoutParams(lp);
        }
        return tr;
    }

    /**
     * Handles the manage button, following the same flags as the screen. A missing settings screen
     * shows a toast, while a failed package intent is only logged by launchManageIntent.
     */
    public void onClickDetailsButton(View view) {
        if (mIsScreenStat) {
            // Opens display settings by default; when isAppFromNookStore is true, the
            // android.settings.QUICK action is used instead.
            Intent i = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
            // Support Nook intents as well.
            if (Utilities.isAppFromNookStore())
                i = new Intent("android.settings.QUICK");
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this,
                        getText(R.string.appdetail_details_adjust_screen_failedintent),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (mIsWifiStat) {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Support Nook intents as well.
            if (Utilities.isAppFromNookStore())
                i = new Intent("android.settings.QUICK");
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this,
                        getText(R.string.appdetail_details_adjust_wifi_failedintent),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (mIsWakelockStat) {
            // Opens a Google search for the wakelock name followed by 'wakelock'.
            final String url = "http://www.google.com/search?q=" + mWakelockBean.m_wakelockName + " wakelock";
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        } else if (mUidToDetail != null && mUidToDetail.packageName != null &&
                mUidToDetail.packageNames != null && mUidToDetail.packageNames.size() > 1) {
            // With more than one package, a single-choice dialog lists the display names. The pick
            // is mapped back to the first package key whose display name matches, falling back to
            // packageName.
            final String[] keys = mUidToDetail.packageNames.values().toArray(new String[0]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.appdetail_select_package);
            builder.setSingleChoiceItems(keys, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Fetch key
                    String key = null;
                    for (Map.Entry<String, String> entry : mUidToDetail.packageNames.entrySet()) {
                        String packName = entry.getValue();
                        if (packName.equals(keys[which])) {
                            key = entry.getKey();
                            break;
                        }
                    }
                    if (key == null) key = mUidToDetail.packageName;
                    launchManageIntent(key);
                    dialog.dismiss();
                }

            });
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (mUidToDetail != null && mUidToDetail.packageName != null) {
            // A single package opens its settings page directly.
            launchManageIntent(mUidToDetail.packageName);
        }
    }

    /**
     * SDK 9 and later use the app details settings action with a package: URI. Older versions
     * start the settings app's details screen by class name, with the package in two extras. A
     * missing activity is logged and nothing else happens.
     */
    private void launchManageIntent(String packageKey) {
        try {
            if (Build.VERSION.SDK_INT >= 9) {
                final Uri uri = Uri.parse("package:" + packageKey);
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", packageKey);
                intent.putExtra("pkg", packageKey);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Log.e(NotifyingService.TAG, "Unable to launch activity - perhaps it was uninstalled...", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Export sends the HTML from buildExportStringForEditFields through a share chooser, after
        // Html.fromHtml turns it into styled text.
        if (item.getItemId() == R.id.menuExport) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.detail_menu_export_subject));
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(buildExportStringForEditFields()));
            startActivity(Intent.createChooser(intent, getText(R.string.detail_menu_export_dlg_title)));
            return true;
        }

        // Other items, including home, return false so AppCompatActivity can still handle them;
        // home then navigates up to the target from getSupportParentActivityIntent.
        return false;
    }
}
