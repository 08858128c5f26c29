/*
 * Builds the app's main battery-usage screen and refreshes it with drain figures. onCreate first
 * moves an older boolean theme preference into the string form and applies the chosen theme before
 * super.onCreate. For paid builds whose cached flag is not set, it starts a license check, and for
 * the trial build it counts down a four-day trial. It then inflates either a tablet layout or a
 * small layout and records the choice in mCreatedTablet, which refreshView later uses to pick the
 * matching refresh method. Both refresh methods fill the drain rows from the Properties that
 * refreshViewCommon returns. Tapping a row places the latest StatBean, diffed against
 * NotifyingService.STAT_REF when one exists, into the StatBeanSharer singleton before opening a
 * detail activity.
 */
package com.pellelix.bbm.lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.MyApplication;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.ChartWidget;
import com.pellelix.bbm.lib.widget.ColorPreference;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Relies on MainActivityBase for onCreateCommon, refreshViewCommon, mNotifyingService, mAdView,
 * mUseDarkTheme and mLastStatRefreshTime, and supplies the two layout variants, the license
 * callback and its dialog.
 */
public class MainActivity extends MainActivityBase {
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Set in onCreate before either layout is inflated; refreshView reads it to call
     * refreshViewTablet or refreshViewSmall, so the refresh always matches the inflated layout.
     */
    private boolean mCreatedTablet = false;
    /**
     * Created only when a license check is started, together with mChecker.
     */
    private LicenseCheckerCallback mLicenseCheckerCallback;
    /**
     * Stays null unless onCreate started a license check; onDestroy releases it only when it is
     * non-null.
     */
    private LicenseChecker mChecker;
    /**
     * Built in onCreate on the activity's thread, so the invalid-license dialog is shown there
     * whatever thread dontAllow runs on; it is null whenever no check was started.
     */
    private Handler mLicenseDialogHandler = null;
    /**
     * Set only by onCreateTablet, on devices without telephony whose latest stats still record
     * phone radio time. When it is true, the chart's time-left estimate uses estTimeLeftMs rather
     * than estTimeLeftActiveMs.
     */
    private boolean mContainsOrUsedPhone = false;
    /**
     * The chart's layout listener added by the last refresh that drew the chart; the next such
     * refresh removes it before adding its own.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mChartLayoutListener = null;

    //
    // onCreate
    //
    @SuppressLint("NewApi")
    public void onCreateTablet(Bundle savedInstanceState) {
        // The tablet layout must be inflated first, because every findViewById below looks up
        // views from it.
        setContentView(R.layout.main_tablet);
        onCreateCommon();
        // Static theme flag that onCreate set from the colour preference before calling this
        // method.
        boolean isAppThemeDark = MainActivityBase.mUseDarkTheme;
        boolean isRTL = false;
        // Configuration.getLayoutDirection exists only from API 17; older devices keep isRTL false
        // and always get right-pointing arrows.
        if (Build.VERSION.SDK_INT >= 17) {
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                isRTL = true;
            }
        }
        // Built once and captured by the click listener, so every tap reuses the same intent.
        final Intent launchProcSuckerIntent = new Intent().setClass(this, ProcSuckMonActivity.class);
        // Each drain row is a TableLayout holding the same child ids, so idMoreInfoImage and
        // similar ids are looked up inside the row, not across the whole activity.
        TableLayout appUsageTableLayout = (TableLayout) findViewById(R.id.idDrainTypeApps);
        appUsageTableLayout.setClickable(true);
        ImageView appIcon = (ImageView) appUsageTableLayout.findViewById(R.id.idMoreInfoImage);
        appIcon.setVisibility(View.VISIBLE);
        // Both hold the dark-theme drawables; only the held-awake row reads them, and they resolve
        // to the same images the other rows name directly.
        int leftArrowRId = R.drawable.arrow_left_dark;
        int rightArrowRId = R.drawable.arrow_right_dark;
        // The arrow points toward the end of the reading direction: left in RTL layouts and right
        // otherwise, in the dark or light variant to match the theme.
        if (isRTL) {
            appIcon.setImageResource(isAppThemeDark ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
        } else {
            appIcon.setImageResource(isAppThemeDark ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
        }
        appUsageTableLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 400 marks the return from ProcSuckMonActivity in onActivityResult.
                startActivityForResult(launchProcSuckerIntent, 400);
            }
        });
        TableLayout screenUsageTableLayout = (TableLayout) findViewById(R.id.idDrainTypeScreen);
        screenUsageTableLayout.setClickable(true);
        ImageView screnIcon = (ImageView) screenUsageTableLayout.findViewById(R.id.idMoreInfoImage);
        screnIcon.setVisibility(View.VISIBLE);
        if (isRTL) {
            screnIcon.setImageResource(isAppThemeDark ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
        } else {
            screnIcon.setImageResource(isAppThemeDark ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
        }
        screenUsageTableLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens AppDetailActivity in screen mode. The bean travels through StatBeanSharer,
                // not the intent, and the extras carry only Boolean flags.
                Intent launchIntent = new Intent().setClass(getApplicationContext(), AppDetailActivity.class);
                // Falls back to an empty StatBean when the service has published no stats yet, so
                // the detail screen always receives a bean.
                StatBean statBean = NotifyingService.LATEST_STATS != null ? NotifyingService.LATEST_STATS : new StatBean();
                if (NotifyingService.STAT_REF != null) {
                    // With a reference snapshot present, the shown bean becomes StatBean.diffBean
                    // of the latest stats and that reference, not the raw latest stats.
                    statBean = StatBean.diffBean(statBean, NotifyingService.STAT_REF);
                }
                // The receiver fetches this bean from the singleton when it sees the "stat_bean"
                // extra, so the bean must be stored before startActivity.
                StatBeanSharer.getInstance().setStatBean(statBean);
                launchIntent.putExtra("stat_bean", Boolean.TRUE);
                // Tells AppDetailActivity which drain category to present; this row is the only
                // one that sends is_screen_stat.
                launchIntent.putExtra("is_screen_stat", Boolean.TRUE);
                startActivity(launchIntent);
            }
        });
        TableLayout phoneRadioTableLayout = (TableLayout) findViewById(R.id.idDrainTypeRadio);
        phoneRadioTableLayout.setClickable(true);
        ImageView radioIcon = (ImageView) phoneRadioTableLayout.findViewById(R.id.idMoreInfoImage);
        radioIcon.setVisibility(View.VISIBLE);
        if (isRTL) {
            radioIcon.setImageResource(isAppThemeDark ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
        } else {
            radioIcon.setImageResource(isAppThemeDark ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
        }
        phoneRadioTableLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent launchIntent = new Intent().setClass(getApplicationContext(), AppDetailActivity.class);
                // Same bean selection and diff as the screen row; only the category flag differs.
                StatBean statBean = NotifyingService.LATEST_STATS != null ? NotifyingService.LATEST_STATS : new StatBean();
                if (NotifyingService.STAT_REF != null) {
                    statBean = StatBean.diffBean(statBean, NotifyingService.STAT_REF);
                }
                StatBeanSharer.getInstance().setStatBean(statBean);
                launchIntent.putExtra("stat_bean", Boolean.TRUE);
                // Selects the phone-radio view in AppDetailActivity.
                launchIntent.putExtra("is_radio_stat", Boolean.TRUE);
                startActivity(launchIntent);
            }
        });
        TableLayout wifiTableLayout = (TableLayout) findViewById(R.id.idDrainTypeWifi);
        wifiTableLayout.setClickable(true);
        ImageView wifiIcon = (ImageView) wifiTableLayout.findViewById(R.id.idMoreInfoImage);
        wifiIcon.setVisibility(View.VISIBLE);
        if (isRTL) {
            wifiIcon.setImageResource(isAppThemeDark ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
        } else {
            wifiIcon.setImageResource(isAppThemeDark ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
        }
        wifiTableLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent launchIntent = new Intent().setClass(getApplicationContext(), AppDetailActivity.class);
                StatBean statBean = NotifyingService.LATEST_STATS != null ? NotifyingService.LATEST_STATS : new StatBean();
                if (NotifyingService.STAT_REF != null) {
                    statBean = StatBean.diffBean(statBean, NotifyingService.STAT_REF);
                }
                StatBeanSharer.getInstance().setStatBean(statBean);
                launchIntent.putExtra("stat_bean", Boolean.TRUE);
                // Selects the Wi-Fi view in AppDetailActivity.
                launchIntent.putExtra("is_wifi_stat", Boolean.TRUE);
                startActivity(launchIntent);
            }
        });

        TableLayout androidSysTableLayout = (TableLayout) findViewById(R.id.idDrainTypeAwake);
        androidSysTableLayout.setClickable(true);
        ImageView holdAwakeImageView = (ImageView) androidSysTableLayout.findViewById(R.id.idMoreInfoImage);
        holdAwakeImageView.setVisibility(View.VISIBLE);
        if (isRTL) {
            holdAwakeImageView.setImageResource(isAppThemeDark ? leftArrowRId : R.drawable.arrow_left_light);
        } else {
            holdAwakeImageView.setImageResource(isAppThemeDark ? rightArrowRId : R.drawable.arrow_right_light);
        }
        androidSysTableLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent launchIntent = new Intent().setClass(getApplicationContext(), AppDetailActivity.class);
                // Only the held-awake row also shares history items. It uses an empty list when
                // the service is not bound, so setHistoryItems never receives null from here.
                ArrayList historyItems = mNotifyingService != null ? mNotifyingService.getAllHistoryItems() : new ArrayList();
                StatBean statBean = NotifyingService.LATEST_STATS != null ? NotifyingService.LATEST_STATS : new StatBean();
                if (NotifyingService.STAT_REF != null) {
                    statBean = StatBean.diffBean(statBean, NotifyingService.STAT_REF);
                }
                StatBeanSharer.getInstance().setStatBean(statBean);
                // Both values must be in the sharer before startActivity, because the
                // "history_items" flag tells the detail screen to read the list from there.
                StatBeanSharer.getInstance().setHistoryItems(historyItems);
                launchIntent.putExtra("stat_bean", Boolean.TRUE);
                launchIntent.putExtra("history_items", Boolean.TRUE);
                launchIntent.putExtra("is_held_awake_stat", Boolean.TRUE);
                startActivity(launchIntent);
            }
        });
        // Rows for hardware the device lacks are hidden once at creation; refreshViewTablet only
        // ever hides the Bluetooth row again, it never shows it.
        if (!Utilities.deviceHasBluetoothCapability(this)) {
            findViewById(R.id.idDrainTypeBluetooth).setVisibility(View.GONE);
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            findViewById(R.id.idDrainTypeWifi).setVisibility(View.GONE);
        }

        // Without telephony the radio and phone rows are hidden, but stats may still show radio
        // time, for example phoneRadioOnMs of {0, 1200, 0}. The loop then stops at 1200 and sets
        // mContainsOrUsedPhone. If LATEST_STATS is null, the flag stays false.
        if (!Utilities.deviceHasTelephonyCapability(this)) {
            findViewById(R.id.idDrainTypeRadio).setVisibility(View.GONE);
            findViewById(R.id.idDrainTypePhone).setVisibility(View.GONE);
            if (NotifyingService.LATEST_STATS != null) {
                long[] phoneRadioMs = NotifyingService.LATEST_STATS.phoneRadioOnMs;
                for (long ms : phoneRadioMs) {
                    if (ms > 0) {
                        mContainsOrUsedPhone = true;
                        break;
                    }
                }
            }
        }
    }

    //
    // refreshView
    //

    protected void refreshViewTablet(boolean skipChart) {
        // Returns the display strings keyed by names such as TIME_PHONE and POWER_PHONE_VAL. A
        // null or empty result leaves every view showing its previous values.
        Properties vals = refreshViewCommon();
        if (vals == null || vals.size() == 0) {
            return;
        }

        // The header fragment is optional here: if it cannot be found, the error is only logged
        // and the drain rows are still filled.
        MainActivityBatteryFragment batteryFragment = (MainActivityBatteryFragment) getSupportFragmentManager().findFragmentById(R.id.idHeaderPager);
        if (batteryFragment == null) {
            Log.e(NotifyingService.TAG, "Error obtaining battery fragment - something really bad is happening...");
        } else {
            batteryFragment.refreshView(vals);
        }
        ((TextView) findViewById(R.id.batteryUsageText)).setText(vals.getProperty("BATT_USAGE_TEXT"));
        ((TextView) findViewById(R.id.batteryUsageActiveStandby)).setText(vals.getProperty("BATT_USAGE_ACTIVE_STANDBY"));
        // One TypedValue is reused for every themed icon lookup. Resolving with resolveRefs true
        // gives a resourceId that follows the current light or dark theme.
        TypedValue resIdTV = new TypedValue();
        TableLayout phoneTL = (TableLayout) findViewById(R.id.idDrainTypePhone);
        ImageView phoneIconIV = (ImageView) phoneTL.findViewById(R.id.idDrainTypeIcon);
        getTheme().resolveAttribute(R.attr.bbm_ic_settings_voice_calls, resIdTV, true);
        phoneIconIV.setImageResource(resIdTV.resourceId);
        TextView phoneDrainTypeTV = (TextView) phoneTL.findViewById(R.id.idDrainTypeLabel);
        phoneDrainTypeTV.setText(R.string.main_phone_on_label);
        TextView phoneTimeText = (TextView) phoneTL.findViewById(R.id.idTimeSpentlabel);
        phoneTimeText.setText(vals.getProperty("TIME_PHONE"));
        TextView phonePercentText = (TextView) phoneTL.findViewById(R.id.idPercentLabel);
        phonePercentText.setText(vals.getProperty("POWER_PHONE"));
        ProgressBar phonePercentPB = (ProgressBar) phoneTL.findViewById(R.id.idPercentBar);
        // A missing key makes parseDouble throw, and so does malformed text; either way it is
        // caught, the value stays 0.0 and the bar shows empty. The int cast truncates, so "12.9"
        // shows as progress 12.
        double phoneVal = 0.0;
        try {
            phoneVal = Double.parseDouble(vals.getProperty("POWER_PHONE_VAL"));
        } catch (Exception e) {
            //DoNoting
        }
        phonePercentPB.setProgress((int) phoneVal);
        //Strike through the phone drain stats if app was not allowed the permission
        if (mNotifyingService.mFailedToObtainPhoneStatsDueToPermissionNotGranted) {
            // OR-ing the flag keeps the existing paint flags and only adds strike-through.
            phoneDrainTypeTV.setPaintFlags(phoneDrainTypeTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            phoneTimeText.setPaintFlags(phoneTimeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            phonePercentText.setPaintFlags(phonePercentText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        TableLayout screenTL = (TableLayout) findViewById(R.id.idDrainTypeScreen);
        ImageView screenIconIV = (ImageView) screenTL.findViewById(R.id.idDrainTypeIcon);
        getTheme().resolveAttribute(R.attr.bbm_ic_settings_screen, resIdTV, true);
        screenIconIV.setImageResource(resIdTV.resourceId);
        TextView screenDrainTypeTV = (TextView) screenTL.findViewById(R.id.idDrainTypeLabel);
        screenDrainTypeTV.setText(R.string.main_screen_on_label);
        ((TextView) screenTL.findViewById(R.id.idTimeSpentlabel)).setText(vals.getProperty("TIME_SCREEN"));
        ((TextView) screenTL.findViewById(R.id.idPercentLabel)).setText(vals.getProperty("POWER_SCREEN"));
        ProgressBar screenPercentPB = (ProgressBar) screenTL.findViewById(R.id.idPercentBar);
        // Parsed the same way as the phone value: absent or unparsable text leaves the bar at 0.
        double screenVal = 0.0;
        try {
            screenVal = Double.parseDouble(vals.getProperty("POWER_SCREEN_VAL"));
        } catch (Exception e) {
            //DoNoting
        }
        screenPercentPB.setProgress((int) screenVal);
        TableLayout radioTL = (TableLayout) findViewById(R.id.idDrainTypeRadio);
        ImageView radioIconIV = (ImageView) radioTL.findViewById(R.id.idDrainTypeIcon);
        getTheme().resolveAttribute(R.attr.bbm_ic_settings_cell_standby, resIdTV, true);
        radioIconIV.setImageResource(resIdTV.resourceId);
        TextView cellOnDrainTypeTV = (TextView) radioTL.findViewById(R.id.idDrainTypeLabel);
        cellOnDrainTypeTV.setText(R.string.main_phone_radio_on_label);
        ((TextView) radioTL.findViewById(R.id.idTimeSpentlabel)).setText(vals.getProperty("TIME_RADIO"));
        ((TextView) radioTL.findViewById(R.id.idPercentLabel)).setText(vals.getProperty("POWER_RADIO"));
        ProgressBar radioPercentPB = (ProgressBar) radioTL.findViewById(R.id.idPercentBar);
        // Radio percentage bar value; defaults to 0 on a missing or bad property.
        double radioVal = 0.0;
        try {
            radioVal = Double.parseDouble(vals.getProperty("POWER_RADIO_VAL"));
        } catch (Exception e) {
            //DoNoting
        }
        radioPercentPB.setProgress((int) radioVal);

        TableLayout wifiTL = (TableLayout) findViewById(R.id.idDrainTypeWifi);
        ImageView wifiIconIV = (ImageView) wifiTL.findViewById(R.id.idDrainTypeIcon);
        getTheme().resolveAttribute(R.attr.bbm_ic_settings_wifi, resIdTV, true);
        wifiIconIV.setImageResource(resIdTV.resourceId);
        TextView wifiActiveTypeTV = (TextView) wifiTL.findViewById(R.id.idDrainTypeLabel);
        wifiActiveTypeTV.setText(R.string.main_wifi_active_label);
        ((TextView) wifiTL.findViewById(R.id.idTimeSpentlabel)).setText(vals.getProperty("TIME_WIFI"));
        ((TextView) wifiTL.findViewById(R.id.idPercentLabel)).setText(vals.getProperty("POWER_WIFI"));
        ProgressBar wifiPercentPB = (ProgressBar) wifiTL.findViewById(R.id.idPercentBar);
        // Wi-Fi percentage bar value; defaults to 0 on a missing or bad property.
        double wifiVal = 0.0;
        try {
            wifiVal = Double.parseDouble(vals.getProperty("POWER_WIFI_VAL"));
        } catch (Exception e) {
            //DoNoting
        }
        wifiPercentPB.setProgress((int) wifiVal);

        TableLayout awakeTL = (TableLayout) findViewById(R.id.idDrainTypeAwake);
        ImageView awakeIconIV = (ImageView) awakeTL.findViewById(R.id.idDrainTypeIcon);
        getTheme().resolveAttribute(R.attr.bbm_ic_settings_phone_idle, resIdTV, true);
        awakeIconIV.setImageResource(resIdTV.resourceId);
        TextView awakeTypeTV = (TextView) awakeTL.findViewById(R.id.idDrainTypeLabel);
        awakeTypeTV.setText(R.string.main_idle_label);
        ((TextView) awakeTL.findViewById(R.id.idTimeSpentlabel)).setText(vals.getProperty("TIME_IDLE"));
        ((TextView) awakeTL.findViewById(R.id.idPercentLabel)).setText(vals.getProperty("POWER_IDLE"));
        ProgressBar awakePercentPB = (ProgressBar) awakeTL.findViewById(R.id.idPercentBar);
        // Held-awake (idle) percentage bar value; defaults to 0 on a missing or bad property.
        double awakeVal = 0.0;
        try {
            awakeVal = Double.parseDouble(vals.getProperty("POWER_IDLE_VAL"));
        } catch (Exception e) {
            //DoNoting
        }
        awakePercentPB.setProgress((int) awakeVal);
        TableLayout bluetoothTL = (TableLayout) findViewById(R.id.idDrainTypeBluetooth);
        ImageView bluetoothIconIV = (ImageView) bluetoothTL.findViewById(R.id.idDrainTypeIcon);
        getTheme().resolveAttribute(R.attr.bbm_ic_settings_bluetooth, resIdTV, true);
        bluetoothIconIV.setImageResource(resIdTV.resourceId);
        TextView bluetoothTypeTV = (TextView) bluetoothTL.findViewById(R.id.idDrainTypeLabel);
        bluetoothTypeTV.setText(R.string.main_bluetooth_label);
        ((TextView) bluetoothTL.findViewById(R.id.idTimeSpentlabel)).setText(vals.getProperty("TIME_BLUETOOTH"));
        ((TextView) bluetoothTL.findViewById(R.id.idPercentLabel)).setText(vals.getProperty("POWER_BLUETOOTH"));
        ProgressBar bluetoothPercentPB = (ProgressBar) bluetoothTL.findViewById(R.id.idPercentBar);
        // Bluetooth percentage bar value; defaults to 0 on a missing or bad property.
        double btVal = 0.0;
        try {
            btVal = Double.parseDouble(vals.getProperty("POWER_BLUETOOTH_VAL"));
        } catch (Exception e) {
            //DoNoting
        }
        bluetoothPercentPB.setProgress((int) btVal);
        // If we don't have drain stats by Bluetooth, hide the BT row.
        if (NotifyingService.STAT_TRACKER == null && android.os.Build.VERSION.SDK_INT >= 17) {
            // Only hides; nothing here makes the row visible again once it is gone.
            findViewById(R.id.idDrainTypeBluetooth).setVisibility(View.GONE);
        }
        TableLayout appUsageTL = (TableLayout) findViewById(R.id.idDrainTypeApps);
        ImageView appUsageIconIV = (ImageView) appUsageTL.findViewById(R.id.idDrainTypeIcon);
        getTheme().resolveAttribute(R.attr.bbm_ic_settings_sucker, resIdTV, true);
        appUsageIconIV.setImageResource(resIdTV.resourceId);
        TextView appUsageTypeTV = (TextView) appUsageTL.findViewById(R.id.idDrainTypeLabel);
        appUsageTypeTV.setText(R.string.main_app_usage_label);
        // INVISIBLE rather than GONE keeps the empty time cell's space, so the percentage column
        // lines up with the other rows.
        appUsageTL.findViewById(R.id.idTimeSpentlabel).setVisibility(View.INVISIBLE);
        ((TextView) appUsageTL.findViewById(R.id.idPercentLabel)).setText(vals.getProperty("POWER_APP"));
        ProgressBar appUsagePercentPB = (ProgressBar) appUsageTL.findViewById(R.id.idPercentBar);
        double appVal = 0.0;
        try {
            appVal = Double.parseDouble(vals.getProperty("POWER_APP_VAL"));
        } catch (Exception e) {
            //DoNoting
        }
        appUsagePercentPB.setProgress((int) appVal);

        ((TextView) findViewById(R.id.idStatsSinceLabel)).setText(vals.getProperty("STATS_SINCE_TEXT"));
        TextView shareLabelTV = (TextView) findViewById(R.id.idAvgBatteryLife);

        // Each optional summary row is shown only when refreshViewCommon supplied its key, and is
        // set to GONE otherwise, so stale text from an earlier refresh never stays visible.
        String shareLabelText = vals.getProperty("SHARE_LABEL_TEXT");
        if (shareLabelText != null) {
            findViewById(R.id.idAvgBatteryLifeRow).setVisibility(View.VISIBLE);
            shareLabelTV.setText(shareLabelText);
        } else {
            findViewById(R.id.idAvgBatteryLifeRow).setVisibility(View.GONE);
        }
        String chargeTimeLabel = vals.getProperty("AVG_CHARGE_TIME");

        if (chargeTimeLabel != null) {
            findViewById(R.id.idAvgChargeTimeRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.idAvgChargeTime)).setText(chargeTimeLabel);
        } else {
            findViewById(R.id.idAvgChargeTimeRow).setVisibility(View.GONE);
        }
        String screenOnTimeLabel = vals.getProperty("AVG_SCREEN_ON_TIME");

        if (screenOnTimeLabel != null) {
            findViewById(R.id.idAvgScreenOnTimeRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.idAvgScreenOnTime)).setText(screenOnTimeLabel);
        } else {
            findViewById(R.id.idAvgScreenOnTimeRow).setVisibility(View.GONE);
        }
        // The footer naming the averaging period follows the same present-or-gone rule as the
        // averages rows above it.
        String averagesSinceText = vals.getProperty("AVERAGES_SINCE_TEXT");
        if (averagesSinceText != null) {
            findViewById(R.id.TableRowAveragesSinceFooter).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.idAveragesSinceLabel)).setText(averagesSinceText);
        } else {
            findViewById(R.id.TableRowAveragesSinceFooter).setVisibility(View.GONE);
        }

        //
        // Chart
        //
        if (!skipChart) {
            // The chart is built lazily in a global layout listener, because the container's real
            // height is known only after layout.
            final LinearLayout chartLayout = (LinearLayout) findViewById(R.id.idChartLayout);
            ViewTreeObserver vto = chartLayout.getViewTreeObserver();
            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Despite the name, this is in pixels: 101 dp converted with the display density. At
            // density 2.0 it becomes 202 px, which is compared with getHeight, also in pixels.
            final float minChartSizeInDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 101, metrics);
            // Removing the previous refresh's listener keeps repeated refreshes from stacking
            // listeners that each build their own chart.
            if (mChartLayoutListener != null)
                vto.removeOnGlobalLayoutListener(mChartLayoutListener);
            // Assigning inside the call keeps mChartLayoutListener pointing at the listener just
            // added, ready for the next refresh to remove.
            vto.addOnGlobalLayoutListener(mChartLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                // Per-listener cache: layout passes after the chart is built skip rebuilding, and
                // each non-skipped refresh installs a fresh listener that starts with no chart.
                ChartWidget chart = null;

                @Override
                public void onGlobalLayout() {
                    // Without the service there are no history items to chart; a later layout pass
                    // tries again.
                    if (mNotifyingService == null) {
                        return;  //<-- To handle case where this is called before we have setup background
                    }
                    // Containers at least 101 dp tall show the chart; shorter ones hide the whole
                    // card.
                    if (chartLayout.getHeight() >= minChartSizeInDp) {
                        if (chart == null) {
                            //Show chart
                            Log.d(NotifyingService.TAG, "Showing Chart with Height: " + chartLayout.getHeight() + ":" + minChartSizeInDp);
                            // No stats gives 0. On battery with no recorded phone use, the
                            // active-use estimate is chosen; otherwise, for example while
                            // charging, estTimeLeftMs is used.
                            long estTimeLeftMs = NotifyingService.LATEST_STATS != null ? (NotifyingService.LATEST_STATS.onBattery && !mContainsOrUsedPhone) ? NotifyingService.LATEST_STATS.estTimeLeftActiveMs : NotifyingService.LATEST_STATS.estTimeLeftMs : 0;
                            // CardView is a FrameLayout, so the wider type is enough for the
                            // visibility calls below.
                            FrameLayout cardView = (CardView) findViewById(R.id.card_view_chart);
                            chart = new ChartWidget(MainActivity.this, cardView, mNotifyingService.getAllHistoryItems(), estTimeLeftMs);
                            // With no history items, the card is left as it is and nothing is
                            // added to the chart layout.
                            if (chart.getNumHistoryItems() > 0) {
                                cardView.setVisibility(View.VISIBLE);
                                for (int i = 0; i < cardView.getChildCount(); i++) {
                                    cardView.getChildAt(i).setVisibility(View.VISIBLE);
                                }
                                // Clears any chart view left from an earlier refresh before the
                                // new one is added at full size.
                                chartLayout.removeAllViewsInLayout();
                                chartLayout.addView(chart.getChartView(true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                        }
                    } else {
                        //Hide chart
                        Log.d(NotifyingService.TAG, "Hiding Chart w/ Height: " + chartLayout.getHeight() + ":" + minChartSizeInDp);
                        // Hiding sets the card to GONE, clears its background and makes each child
                        // INVISIBLE; the branch above restores the card and children when a chart
                        // is shown.
                        FrameLayout cardView = (CardView) findViewById(R.id.card_view_chart);
                        cardView.setVisibility(View.GONE);
                        cardView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        for (int i = 0; i < cardView.getChildCount(); i++) {
                            cardView.getChildAt(i).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }

    }

    ///
    /// MainActivity onCreate
    ///

    @SuppressLint("NewApi")
    public void onCreateSmall(Bundle savedInstanceState) {
        // The small layout is inflated before any lookups; unlike the tablet variant, it also
        // hosts the ad container loaded below.
        setContentView(R.layout.main);
        onCreateCommon();
        boolean isAppThemeDark = MainActivityBase.mUseDarkTheme;
        boolean isRTL = false;
        if (Build.VERSION.SDK_INT >= 17) {
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                isRTL = true;
            }
        }
        // The ad is loaded only in the small layout, into idAdLayout.
        mAdView.loadAd((FrameLayout) findViewById(R.id.idAdLayout), this);

        final Intent launchProcSuckerIntent = new Intent().setClass(this, ProcSuckMonActivity.class);

        // Here the rows are TableRows in one table. Marking a tapped row selected gives feedback,
        // and refreshViewSmall clears the selection later.
        TableRow trAppUsage = (android.widget.TableRow) findViewById(R.id.TableRowAppUsage);
        trAppUsage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setSelected(true);
                startActivityForResult(launchProcSuckerIntent, 400);
            }
        });
        // The arrow mirrors in RTL and follows the theme, as in the tablet layout.
        ImageView appIconIV = (ImageView) findViewById(R.id.idAppRowArrow);
        int leftArrowRId = R.drawable.arrow_left_dark;
        int rightArrowRId = R.drawable.arrow_right_dark;
        if (isRTL) {
            appIconIV.setImageResource(isAppThemeDark ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
        } else {
            appIconIV.setImageResource(isAppThemeDark ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
        }
        TableRow trScreenOn = (android.widget.TableRow) findViewById(R.id.TableRowScreenOn);
        trScreenOn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Screen row: same StatBean selection, diff and sharer handoff as the tablet
                // screen row.
                v.setSelected(true);
                Intent launchIntent = new Intent().setClass(getApplicationContext(), AppDetailActivity.class);
                StatBean statBean = NotifyingService.LATEST_STATS != null ? NotifyingService.LATEST_STATS : new StatBean();
                if (NotifyingService.STAT_REF != null) {
                    statBean = StatBean.diffBean(statBean, NotifyingService.STAT_REF);
                }
                StatBeanSharer.getInstance().setStatBean(statBean);
                launchIntent.putExtra("stat_bean", Boolean.TRUE);
                launchIntent.putExtra("is_screen_stat", Boolean.TRUE);
                startActivity(launchIntent);
            }
        });
        ImageView screenIconIV = (ImageView) findViewById(R.id.idScreenArrow);
        if (isRTL) {
            screenIconIV.setImageResource(isAppThemeDark ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
        } else {
            screenIconIV.setImageResource(isAppThemeDark ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
        }
        TableRow trPhoneRadio = (android.widget.TableRow) findViewById(R.id.TableRowPhoneRadio);
        trPhoneRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Phone-radio row: same handoff as the tablet, flagged is_radio_stat.
                v.setSelected(true);
                Intent launchIntent = new Intent().setClass(getApplicationContext(), AppDetailActivity.class);
                StatBean statBean = NotifyingService.LATEST_STATS != null ? NotifyingService.LATEST_STATS : new StatBean();
                if (NotifyingService.STAT_REF != null) {
                    statBean = StatBean.diffBean(statBean, NotifyingService.STAT_REF);
                }
                StatBeanSharer.getInstance().setStatBean(statBean);
                launchIntent.putExtra("stat_bean", Boolean.TRUE);
                launchIntent.putExtra("is_radio_stat", Boolean.TRUE);
                startActivity(launchIntent);
            }
        });
        ImageView phoneRadioIconIV = (ImageView) findViewById(R.id.idPhoneRadioArrow);
        if (isRTL) {
            phoneRadioIconIV.setImageResource(isAppThemeDark ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
        } else {
            phoneRadioIconIV.setImageResource(isAppThemeDark ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
        }
        TableRow trWifiActive = (android.widget.TableRow) findViewById(R.id.TableRowWifiActive);
        trWifiActive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Wi-Fi row: same handoff as the tablet, flagged is_wifi_stat.
                v.setSelected(true);
                Intent launchIntent = new Intent().setClass(getApplicationContext(), AppDetailActivity.class);
                StatBean statBean = NotifyingService.LATEST_STATS != null ? NotifyingService.LATEST_STATS : new StatBean();
                if (NotifyingService.STAT_REF != null) {
                    statBean = StatBean.diffBean(statBean, NotifyingService.STAT_REF);
                }
                StatBeanSharer.getInstance().setStatBean(statBean);
                launchIntent.putExtra("stat_bean", Boolean.TRUE);
                launchIntent.putExtra("is_wifi_stat", Boolean.TRUE);
                startActivity(launchIntent);
            }
        });
        ImageView wifiActiveIconIV = (ImageView) findViewById(R.id.idWifiActiveArrow);
        if (isRTL) {
            wifiActiveIconIV.setImageResource(isAppThemeDark ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
        } else {
            wifiActiveIconIV.setImageResource(isAppThemeDark ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
        }
        TableRow trHeldAwake = (android.widget.TableRow) findViewById(R.id.TableRowHeldAwake);
        trHeldAwake.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setSelected(true);
                Intent launchIntent = new Intent().setClass(getApplicationContext(), AppDetailActivity.class);
                // Held-awake row also shares history items, or an empty list when the service is
                // not bound.
                ArrayList historyItems = mNotifyingService != null ? mNotifyingService.getAllHistoryItems() : new ArrayList();
                StatBean statBean = NotifyingService.LATEST_STATS != null ? NotifyingService.LATEST_STATS : new StatBean();
                if (NotifyingService.STAT_REF != null) {
                    statBean = StatBean.diffBean(statBean, NotifyingService.STAT_REF);
                }
                StatBeanSharer.getInstance().setStatBean(statBean);
                StatBeanSharer.getInstance().setHistoryItems(historyItems);
                launchIntent.putExtra("stat_bean", Boolean.TRUE);
                launchIntent.putExtra("history_items", Boolean.TRUE);
                launchIntent.putExtra("is_held_awake_stat", Boolean.TRUE);
                startActivity(launchIntent);
            }
        });
        ImageView idleIconIV = (ImageView) findViewById(R.id.idHeldAwakeArrow);
        if (isRTL) {
            // The dark-theme arrows come from the local ids, which name the same drawables as the
            // literals used for the other rows.
            idleIconIV.setImageResource(isAppThemeDark ? leftArrowRId : R.drawable.arrow_left_light);
        } else {
            idleIconIV.setImageResource(isAppThemeDark ? rightArrowRId : R.drawable.arrow_right_light);
        }

        // Hardware rows for Bluetooth and Wi-Fi are hidden at creation, but refreshViewSmall
        // decides the Bluetooth row's visibility again on every refresh.
        if (!Utilities.deviceHasBluetoothCapability(this)) {
            findViewById(R.id.TableRowBluetooth).setVisibility(View.GONE);
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            findViewById(R.id.TableRowWifiActive).setVisibility(View.GONE);
        }

        //Devices without telephony capability: hide the phone radio and phone rows
        if (!Utilities.deviceHasTelephonyCapability(this)) {
            // Unlike onCreateTablet, this never scans phoneRadioOnMs, so mContainsOrUsedPhone is
            // not set on this path.
            findViewById(R.id.TableRowPhoneRadio).setVisibility(View.GONE);
            findViewById(R.id.TableRowPhone).setVisibility(View.GONE);
        }
    }

    protected void refreshViewSmall() {
        // Same data source as the tablet refresh; null or empty results leave the screen
        // unchanged.
        Properties vals = refreshViewCommon();
        if (vals == null || vals.size() == 0) {
            return;
        }

        // A missing header fragment is only logged; the rest of the screen is still filled.
        MainActivityBatteryFragment batteryFragment = (MainActivityBatteryFragment) getSupportFragmentManager().findFragmentById(R.id.idHeaderPager);
        if (batteryFragment != null) {
            batteryFragment.refreshView(vals);
        } else {
            Log.e(NotifyingService.TAG, "Battery Fragment is NULL!  This should never happen!");
        }
        ((TextView) findViewById(R.id.batteryUsageText)).setText(vals.getProperty("BATT_USAGE_TEXT"));
        ((TextView) findViewById(R.id.batteryUsageActive)).setText(vals.getProperty("BATT_USAGE_ACTIVE"));
        TextView timePhone = (TextView) findViewById(R.id.timePhone);
        timePhone.setText(vals.getProperty("TIME_PHONE"));
        TextView powerPhone = ((TextView) findViewById(R.id.powerPhone));
        powerPhone.setText(vals.getProperty("POWER_PHONE"));
        // Strike-through is applied to the label, time and percentage, keeping each view's
        // existing paint flags.
        if (mNotifyingService.mFailedToObtainPhoneStatsDueToPermissionNotGranted) {
            TextView labelPhone = (TextView) findViewById(R.id.labelPhone);
            labelPhone.setPaintFlags(labelPhone.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            timePhone.setPaintFlags(timePhone.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            powerPhone.setPaintFlags(powerPhone.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        ((TextView) findViewById(R.id.timeScreen)).setText(vals.getProperty("TIME_SCREEN"));
        ((TextView) findViewById(R.id.powerScreen)).setText(vals.getProperty("POWER_SCREEN"));
        ((TextView) findViewById(R.id.timeRadio)).setText(vals.getProperty("TIME_RADIO"));
        ((TextView) findViewById(R.id.powerRadio)).setText(vals.getProperty("POWER_RADIO"));
        ((TextView) findViewById(R.id.timeWifi)).setText(vals.getProperty("TIME_WIFI"));
        ((TextView) findViewById(R.id.powerWifi)).setText(vals.getProperty("POWER_WIFI"));
        ((TextView) findViewById(R.id.timeIdle)).setText(vals.getProperty("TIME_IDLE"));
        ((TextView) findViewById(R.id.powerIdle)).setText(vals.getProperty("POWER_IDLE"));
        ((TextView) findViewById(R.id.timeBluetooth)).setText(vals.getProperty("TIME_BLUETOOTH"));
        ((TextView) findViewById(R.id.powerBluetooth)).setText(vals.getProperty("POWER_BLUETOOTH"));
        // If we don't have drain stats by Bluetooth and we have not detected non-zero BT usage, hide the BT row.
        if (NotifyingService.STAT_TRACKER == null && android.os.Build.VERSION.SDK_INT >= 17 && vals.getProperty("TIME_BLUETOOTH_NON_ZERO") == null) {
            // Hidden only when there is no STAT_TRACKER, the API level is 17 or higher, and
            // refreshViewCommon did not flag non-zero Bluetooth time. In every other case the row
            // is made visible again.
            findViewById(R.id.TableRowBluetooth).setVisibility(View.GONE);
        } else {
            findViewById(R.id.TableRowBluetooth).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.powerApp)).setText(vals.getProperty("POWER_APP"));
        ((TextView) findViewById(R.id.idStatsSinceLabel)).setText(vals.getProperty("STATS_SINCE_TEXT"));
        TextView shareLabelTV = (TextView) findViewById(R.id.idAvgBatteryLife);

        String shareLabelText = vals.getProperty("SHARE_LABEL_TEXT");
        // Optional summary rows are shown only when their key is present, and set to GONE
        // otherwise.
        if (shareLabelText != null) {
            findViewById(R.id.idAvgBatteryLifeRow).setVisibility(View.VISIBLE);
            shareLabelTV.setText(shareLabelText);
        } else {
            findViewById(R.id.idAvgBatteryLifeRow).setVisibility(View.GONE);
        }
        String chargeTimeLabel = vals.getProperty("AVG_CHARGE_TIME");

        if (chargeTimeLabel != null) {
            findViewById(R.id.idAvgChargeTimeRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.idAvgChargeTime)).setText(chargeTimeLabel);
        } else {
            findViewById(R.id.idAvgChargeTimeRow).setVisibility(View.GONE);
        }
        String screenOnTimeLabel = vals.getProperty("AVG_SCREEN_ON_TIME");

        if (screenOnTimeLabel != null) {
            findViewById(R.id.idAvgScreenOnTimeRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.idAvgScreenOnTime)).setText(screenOnTimeLabel);
        } else {
            findViewById(R.id.idAvgScreenOnTimeRow).setVisibility(View.GONE);
        }
        String averagesSinceText = vals.getProperty("AVERAGES_SINCE_TEXT");
        if (averagesSinceText != null) {
            findViewById(R.id.TableRowAveragesSinceFooter).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.idAveragesSinceLabel)).setText(averagesSinceText);
        } else {
            findViewById(R.id.TableRowAveragesSinceFooter).setVisibility(View.GONE);
        }

        // Clears the selection that a row click set, starting at child index 2, so the first two
        // children are never touched. With 10 children, rows 2 to 9 are cleared.
        TableLayout table = (TableLayout) findViewById(R.id.TableLayoutMain);
        int rows = table.getChildCount();
        for (int i = 2; i < rows; i++) {
            View row = table.getChildAt(i);
            row.setSelected(false);
        }
    }

    @Override
    protected void refreshView(boolean skipChart) {
        // The refresh time is recorded before drawing, even when refreshViewCommon then yields
        // nothing to show.
        mLastStatRefreshTime = System.currentTimeMillis();
        // The flag was fixed in onCreate, so this always matches the layout that was inflated.
        if (mCreatedTablet) {
            refreshViewTablet(skipChart);
        } else {
            refreshViewSmall();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //First check if the app has existing user theme stored in the deprecated 'boolean' way
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Migrates the older boolean theme key: its value goes into a ColorPreferenceValue, which
        // is stored as a string, and the old key is removed, so the migration runs only once.
        if (mPrefs.contains("preferences_app_theme_dark")) {
            boolean darkAppTheme = mPrefs.getBoolean("preferences_app_theme_dark", false);
            //Save it in the non-deprecated 'String' way
            ColorPreference.ColorPreferenceValue colorPreferenceValue = new ColorPreference.ColorPreferenceValue(this, "");
            // The value starts from an empty string, and only the dark-theme part is carried over
            // from the old key.
            colorPreferenceValue.setDarkAppTheme(darkAppTheme);
            //Commit the new pref
            mPrefs.edit().putString("preferences_app_theme", colorPreferenceValue.toString()).commit();
            //remove deprecated property from shared prefs
            mPrefs.edit().remove("preferences_app_theme_dark").commit();
        }
        // Reads the stored string, or "" when none exists, and derives the dark-theme and
        // split-action-bar flags that the layout code later reads.
        ColorPreference.ColorPreferenceValue colorPreferenceValue = new ColorPreference.ColorPreferenceValue(this, mPrefs.getString("preferences_app_theme", ""));
        mUseDarkTheme = colorPreferenceValue.isDarkAppTheme();
        mUseSplitActionBar = colorPreferenceValue.isSplitActionBar();
        // The theme must be set before super.onCreate and before any layout is inflated, so views
        // pick it up; the application is given the same theme.
        setTheme(Utilities.getTheme(this, colorPreferenceValue));
        getApplication().setTheme(Utilities.getTheme(this, colorPreferenceValue));
        // Fetched before super.onCreate so it is ready for the base class.
        mTracker = ((MyApplication) getApplication()).getDefaultTracker();

        // Runs after the theme is set and before the license check and layout inflation.
        super.onCreate(savedInstanceState);

        // License check not required if app is obtained from some markets where payment is taken care of by the market
        boolean isPayToDownloadAndroidApplication = !Utilities.isAppFromAmazon() && !Utilities.isAppFromNookStore() && !Utilities.isFreeVersion(getApplicationContext());
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (isPayToDownloadAndroidApplication) {
            // Once a check has succeeded, allow caches LICENSE_VALID as true and later launches
            // start no check.
            boolean isLicenseValid = sharedPref.getBoolean("LICENSE_VALID", false);
            if (!isLicenseValid) {
                // Runs on the activity's thread. It shows dialog 0 and records
                // INVALID_LICENSE_DIALOG_SHOWN, which dontAllow checks so the dialog appears only
                // once.
                mLicenseDialogHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        showDialog(0);
                        sharedPref.edit().putBoolean("INVALID_LICENSE_DIALOG_SHOWN", true).commit();
                    }
                };
                mLicenseCheckerCallback = new MyLicenseCheckerCallback();
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // Construct the LicenseChecker with a Policy.
                mChecker = new LicenseChecker(
                        getApplicationContext(), new ServerManagedPolicy(getApplicationContext(),
                        new AESObfuscator(MainActivity.SALT, getPackageName(), deviceId)),
                        "YOUR_BASE64_PUBLIC_KEY"
                );
                // The check runs asynchronously; its result arrives in MyLicenseCheckerCallback
                // after onCreate has returned.
                mChecker.checkAccess(mLicenseCheckerCallback);
            }
        }
        if (Utilities.isNookTrial()) {
            // A stored value of 0 means the trial has not started; the first launch records the
            // current time.
            long trialStartedOn = mPrefs.getLong("nook_trial_started", 0);
            //Track the number of times the app gets started to avoid displaying the trial expired message each time its started
            long trialStartCounter = mPrefs.getLong("nook_trial_start_counter", 0);
            // Incremented on every launch but saved only after the trial expires, so counting
            // starts at 1 on the first expired launch.
            trialStartCounter++;

            if (trialStartedOn == 0) {
                //Store now for later use
                mPrefs.edit().putLong("nook_trial_started", System.currentTimeMillis()).commit();
            } else {
                // Four days in milliseconds: 4 × 24 × 60 × 60 × 1000 = 345,600,000.
                long maxDurationInMillis = 4 * 24 * 60 * 60 * 1000L;
                if ((System.currentTimeMillis() - trialStartedOn) > maxDurationInMillis) {
                    // Marks the trial as expired and resets the cached free-version check, so the
                    // next free-version query is evaluated again.
                    Utilities.IS_NOOK_TRIAL_EXPIRED = true;
                    Utilities.IS_FREE_VERSION_CHECKED = false;
                    mPrefs.edit().putLong("nook_trial_start_counter", trialStartCounter).commit();
                    // Shows the upgrade prompt on expired launches 1, 6, 11 and so on, so every
                    // fifth launch after expiry, starting with the first.
                    if (trialStartCounter % 5 == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.nook_gopro_msg)
                                .setCancelable(false)
                                .setTitle(R.string.nook_gopro_title)
                                .setPositiveButton(R.string.nook_gopro_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Opens the market listing for this package; with no
                                        // market app installed, a toast explains instead of
                                        // crashing.
                                        Intent marketIntent = Utilities.getMarketBaseIntent(getPackageName());
                                        try {
                                            startActivity(marketIntent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(getApplicationContext(), getText(R.string.main_market_nomarket_msg), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.nook_gopro_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //DO NOTHING
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
        // Only large screens on paid builds get the tablet layout; all others get the small
        // layout.
        if (Utilities.isLargeScreenAndPaid(getApplicationContext())) {
            mCreatedTablet = true;
            onCreateTablet(savedInstanceState);
        } else {
            mCreatedTablet = false;
            onCreateSmall(savedInstanceState);
        }
    }


    @Override
    protected void onDestroy() {
        // Releases the checker's connection when a check was started; mChecker is null otherwise.
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id yields the same invalid-license dialog; the handler requests it with id
        // 0.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.main_invalid_license_msg)
                .setCancelable(false)
                .setTitle(R.string.main_invalid_license_title)
                .setPositiveButton(R.string.main_invalid_license_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Hashtable<String, String> contentsHT = new Hashtable<String, String>();
                        contentsHT.put("VAL", "true");
                        Intent marketIntent = Utilities.getMarketBaseIntent(getPackageName());
                        try {
                            // Sends the user to the market listing, or shows a toast when no
                            // activity can handle the intent.
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), getText(R.string.main_market_nomarket_msg), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.main_invalid_license_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Hashtable<String, String> contentsHT = new Hashtable<String, String>();
                        contentsHT.put("VAL", "false");
                    }
                });
        AlertDialog alert = builder.create();
        return alert;
    }

    /**
     * Receives the asynchronous LicenseChecker result and updates preferences and statics from it.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int reason) {
            Log.d(NotifyingService.TAG, "App is licensed... " + reason);
            // Caching LICENSE_VALID makes onCreate skip the check on every later launch.
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("LICENSE_VALID", true).commit();
        }

        public void dontAllow(int reason) {
            // Only NOT_LICENSED is acted on; any other refusal reason is just logged, and the next
            // launch checks again.
            if (reason == Policy.NOT_LICENSED) {
                // Only act on an unlicensed app once the grace period since install has passed
                if ((System.currentTimeMillis() - Utilities.getInstallTime(getPackageManager(), getPackageName()).getTime()) > 86400000L) {
                    // Exceeds the 24 hour grace period
                    Log.d(NotifyingService.TAG, "App is not licensed...out of grace period.." + reason);
                    // Updates the static license flag and forces the anonymous-stats preference to
                    // true.
                    Utilities.IS_LICENSE_VALID = false;
                    // Force-enable sending anonymous stats
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                            .edit().putBoolean("preferences_send_anon_stats", true).commit();
                    // Show dialog only if it hasn't been shown before.
                    if (!PreferenceManager.getDefaultSharedPreferences(MainActivity.this).contains("INVALID_LICENSE_DIALOG_SHOWN")) {
                        // Skips showing a dialog from an activity that is already finishing.
                        if (MainActivity.this.isFinishing()) {
                            return;
                        }
                        // Posting to the handler moves showDialog onto the activity's thread.
                        mLicenseDialogHandler.sendEmptyMessage(0);
                    }
                } else {
                    Log.d(NotifyingService.TAG, "App is not licensed...still in grace period.." + reason);

                }
            } else {
                Log.d(NotifyingService.TAG, "License check failed - " + reason);
            }
        }

        public void applicationError(int errorCode) {
            // Errors are only logged. LICENSE_VALID stays unset, so the next launch runs the check
            // again.
            Log.e(NotifyingService.TAG, "License Server Failed " + errorCode);
        }
    }

    //
    // END :: MyLicenseCheckerCallback
    //
}
