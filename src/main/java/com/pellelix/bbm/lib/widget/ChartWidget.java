/*
 * Builds an AChartEngine time chart of battery history: battery and charge percent on the left
 * axis, a dashed prediction line out to an estimated completion time, and a selectable second set
 * of series (device state rows, temperature, phone signal, rate of change, or CPU load and speed).
 * The constructor reads device features, the always-on doze setting and preferences, and packs the
 * state rows' y-values so rows for absent features leave no gaps. The first getChartView call runs
 * fillInHistoryLists once, turning each history item into a MyDataPlot that plotMe appends to the
 * full lists and plotMeSparse to the sparse lists. updateChart then rebuilds renderers and series
 * from those lists. Radio buttons and tabs go through setSecondSeriesAndRefresh, which keeps the
 * current x range and rebuilds the same dataset and renderer in place.
 */
package com.pellelix.bbm.lib.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.NotifyingService.BatteryStatsConstants;
import com.pellelix.bbm.lib.ProcessCpuTracker;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBean.HistoryItem;
import com.pellelix.bbm.lib.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartWidget {
    private Activity mParentActivity = null;
    private GraphicalView mChartView = null;
    private View mParentView = null;

    private boolean mIsSmallVersion = false;

    /**
     * Gap marker shared by every list and MyDataPlot field; the code tests for it with ==, so a
     * missing point must carry exactly this value.
     */
    private static double NULL_VAL = Double.MAX_VALUE;
    private SecondSeries mSecondSeries = SecondSeries.TEMP;
    /**
     * Width of the initial zoom window that setChartSettings opens before the end of the real
     * data.
     */
    private static long ONE_DAY_MS = 24 * 60 * 60 * 1000;

    /**
     * Dataset and renderer are built once and refilled on every updateChart; the renderer has two
     * scales, 0 for battery percent on the left and 1 for the second series on the right.
     */
    XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(2);
    /**
     * May be null, in which case fillInHistoryLists returns at once and every list stays empty.
     */
    ArrayList<StatBean.HistoryItem> mHistItems = null;

    /**
     * A duration in milliseconds; fillInHistoryLists spreads the prediction points over it, and
     * any value of zero or less turns the prediction off.
     */
    private long mEstimatedTimeComplete = 0;
    /**
     * Set from the last processed item; it picks which prediction series is drawn and whether the
     * prediction climbs to 100 or falls to 0.
     */
    private boolean mIsCharging = false;

    /**
     * These flags gate the wifi, in-call and GPS rows; the constructor clears them from package
     * features, telephony support and the awake-data rule.
     */
    boolean mHasWifi = true;
    boolean mHasPhone = true;
    boolean mHasGPS = true;
    boolean mShowTempCelcius = false;
    boolean mUseDarkTheme = false;
    boolean mShowAwake = true;
    boolean mShowScreenDoze = false;

    /**
     * The MIN_VALUE and MAX_VALUE defaults mean "not yet chosen"; setChartSettings replaces them
     * with a computed initial window, and setSecondSeriesAndRefresh overwrites them with the live
     * range.
     */
    double mXAxisMinRemembered = Double.MIN_VALUE;
    double mXAxisMaxRemembered = Double.MAX_VALUE;

    /**
     * Y-values of the state rows on scale 1, one unit apart from idle at the bottom to GPS at the
     * top; the constructor lowers the upper ones when a row below them is hidden.
     */
    private double IDLE_VAL = 11001;
    private double AWAKE_VAL = IDLE_VAL + 1;
    private double SCREEN_DOZE_VAL = AWAKE_VAL + 1;
    private double SCREEN_ON_VAL = SCREEN_DOZE_VAL + 1;
    private double WIFI_ON_VAL = SCREEN_ON_VAL + 1;
    private double IN_CALL_VAL = WIFI_ON_VAL + 1;
    private double GPS_ON_VAL = IN_CALL_VAL + 1;
    /**
     * Signal strength is drawn at this value plus its bin, far above the state rows, so both can
     * share scale 1 with different axis ranges.
     */
    private double BASE_SIGNAL_STRENGTH_VAL = 100000;

    /**
     * Full time axis: plotMe appends to it, so it also holds awake-change points, state changes
     * and the extra copy points that the sparse list skips.
     */
    ArrayList<Double> dateList = new ArrayList<Double>();

    /**
     * Sparse time axis: only points that pass the doPlotMe test, plus the final and prediction
     * points, are appended here via plotMeSparse.
     */
    ArrayList<Double> dateListSparse = new ArrayList<Double>();

    /**
     * normalizeBatteryList rewrites its lists in place, so these flags make sure each pair of
     * lists is interpolated only once across refreshes.
     */
    boolean pctBatteryListNormalized = false;
    boolean pctBatteryListSparseNormalized = false;

    /**
     * Each list below is kept the same length as its time list, because addXYSeries reads y-values
     * by the time list's index.
     */
    ArrayList<Double> pctChargeList = new ArrayList<Double>();
    ArrayList<Double> pctBatteryList = new ArrayList<Double>();
    ArrayList<Double> pctBatteryFutureList = new ArrayList<Double>();

    ArrayList<Double> pctChargeListSparse = new ArrayList<Double>();
    ArrayList<Double> pctBatteryListSparse = new ArrayList<Double>();
    ArrayList<Double> pctBatteryFutureListSparse = new ArrayList<Double>();

    ArrayList<Double> screenList = new ArrayList<Double>();
    ArrayList<Double> screenDozeList = new ArrayList<Double>();
    ArrayList<Double> wifiList = new ArrayList<Double>();
    ArrayList<Double> gpsList = new ArrayList<Double>();
    ArrayList<Double> inCallList = new ArrayList<Double>();

    ArrayList<Double> awakeList = new ArrayList<Double>();
    ArrayList<Double> idleList = new ArrayList<Double>();
    ArrayList<Double> idleLightList = new ArrayList<Double>();

    /**
     * Sparse temperature values plus the range used for the second axis; 0 in minTemp stands for
     * "not set yet".
     */
    ArrayList<Double> tempListSparse = new ArrayList<Double>();
    double minTemp = 0;
    double maxTemp = 0;

    ArrayList<Double> signalStrengthListSparse = new ArrayList<Double>();
    /**
     * Bin of the previous item, compared in fillInHistoryLists to tell a new signal value from a
     * repeated one.
     */
    double previousSignal = NULL_VAL;
    double maxSignal = 0;

    /**
     * Rate of change in percent per hour; the range starts at 0, so the axis always includes zero.
     */
    ArrayList<Double> rateOfChangeListSparse = new ArrayList<Double>();
    double minRateOfChange = 0;
    double maxRateOfChange = 0;

    /**
     * Averaged CPU speed after dividing by one million; 0 in minCpuMHzAvg means "not set yet".
     */
    ArrayList<Double> cpuMHzAvgListSparse = new ArrayList<Double>();
    double minCpuMHzAvg = 0;
    double maxCpuMHzAvg = 0;

    /**
     * CPU busy percentage per point; the range ignores zero and unknown values.
     */
    ArrayList<Double> cpuPctListSparse = new ArrayList<Double>();
    double minCpuPct = 0;
    double maxCpuPct = 0;

    /**
     * Filled with NULL_VAL at the same pace as the time lists and passed in place of a series that
     * must draw nothing.
     */
    ArrayList<Double> nullList = new ArrayList<Double>();
    ArrayList<Double> nullListSparse = new ArrayList<Double>();

    /**
     * Time of the first discharging point at 95% or more right after charging; setChartSettings
     * uses it to narrow the initial zoom.
     */
    private long mTimeWhenLastFullDischargeStarted = 0;
    /**
     * The two most recent points passed to plotMe, read to extend a state row one point further or
     * to split a row that switches back on.
     */
    private MyDataPlot plotMinus1 = null;
    private MyDataPlot plotMinus2 = null;

    /**
     * One chart point; NULL_VAL marks a missing number, the *Plot flags mark states that are on,
     * and the *Extend flags are set by plotMe to keep a row drawn one point longer.
     */
    private class MyDataPlot implements Cloneable{
        long time = 0;
        double pctBattery = NULL_VAL;
        double pctBatteryFuture = NULL_VAL; // Only for 'future', prediction data
        double pctCharge = NULL_VAL;
        boolean screenPlot = false;
        boolean screenPlotExtend = false;

        boolean screenDozePlot = false;
        boolean screenDozePlotExtend = false;

        boolean wifiPlot = false;
        boolean wifiPlotExtend = false;

        boolean gpsPlot = false;
        boolean gpsPlotExtend = false;
        boolean inCallPlot = false;
        boolean inCallPlotExtend = false;

        boolean awakePlot = false;
        boolean awakePlotExtend = false;

        boolean deviceIdleLightPlot = false;
        boolean deviceIdleLightPlotExtend = false;
        boolean deviceIdlePlot = false;
        boolean deviceIdlePlotExtend = false;

        double temp = NULL_VAL;
        double signalStrength = NULL_VAL;
        double rateOfChange = NULL_VAL;
        double cpuMHzAvg = NULL_VAL;
        double cpuPct = NULL_VAL;

        @Override
        protected MyDataPlot clone() {
            try {
                return (MyDataPlot) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        @Override
        @SuppressLint("SimpleDateFormat")
        public String toString(){
            // Used only for debug output; "hh" is the 12-hour clock, so morning and evening times
            // print alike.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss.SS");
            return "[time="+sdf.format(new Date(time))+
                    ",pctBattery="+pctBattery+
                    ",pctBatteryFuture="+pctBatteryFuture+
                    ",pctCharge="+pctCharge+
                    ",screenPlot="+screenPlot+
                    ",screenDozePlot="+screenDozePlot+
                    ",wifiPlot="+wifiPlot+
                    ",gpsPlot="+gpsPlot+
                    ",inCallPlot="+inCallPlot+
                    ",awakePlot="+awakePlot+
                    ",deviceIdlePlot="+deviceIdlePlot+
                    ",deviceIdleLightPlot="+deviceIdleLightPlot+
                    ",temp="+temp+
                    ",signalStrength="+ signalStrength +
                    ",rateOfChange="+ rateOfChange +
                    ",cpuMHzAvg="+ cpuMHzAvg +
                    ",cpuPct="+ cpuPct +"]";
        }

        /**
         * Compares only the on-flags of the state rows other than awake; battery, temperature,
         * signal, CPU values and the Extend flags are ignored.
         */
        public boolean equalsOtherPlotsExceptAwake(MyDataPlot otherPlot){
            boolean sameFlag = true;

            sameFlag &= this.screenPlot == otherPlot.screenPlot;
            sameFlag &= this.screenDozePlot == otherPlot.screenDozePlot;
            sameFlag &= this.wifiPlot == otherPlot.wifiPlot;
            sameFlag &= this.gpsPlot == otherPlot.gpsPlot;
            sameFlag &= this.inCallPlot == otherPlot.inCallPlot;
            sameFlag &= this.deviceIdlePlot == otherPlot.deviceIdlePlot;
            sameFlag &= this.deviceIdleLightPlot == otherPlot.deviceIdleLightPlot;

            return sameFlag;
        }
    }

    /**
     * Which data fills the second set of series: OTHER draws the state rows from the full lists,
     * the rest draw from the sparse lists.
     */
    private enum SecondSeries{
        RADIO,
        TEMP,
        OTHER,
        RATE,
        CPU}

    /**
     * setButtonBinders runs first and may check the temperature button; that fires the listener,
     * but setSecondSeriesAndRefresh only records the choice while no chart view exists.
     */
    public ChartWidget(Activity activity, View parentView, ArrayList<StatBean.HistoryItem> histItems, long estimatedCompleteTime){
        mParentActivity = activity;
        mParentView = parentView;
        mHistItems = histItems;
        mEstimatedTimeComplete = estimatedCompleteTime;
        setButtonBinders();

        PackageManager pm = mParentActivity.getPackageManager();
        if(!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)){
            mHasWifi = false;
        }
        // Check if the device has phone capability
        if(!Utilities.deviceHasTelephonyCapability(mParentActivity)) {
            mHasPhone = false;
            mParentView.findViewById(R.id.idIncludeRadioButton).setVisibility(View.GONE);
        }

        if(!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)){
            mHasGPS = false;
        }

        boolean isAboveM = Utilities.isAndroidMorLater();
        // Reads the secure setting with 0 as the fallback, so the doze row is shown only when the
        // setting is exactly 1 and the history is built-in.
        mShowScreenDoze = Settings.Secure.getInt(activity.getContentResolver(), "doze_always_on", 0) == 1;

        // An empty or null history keeps the defaults, so the awake row stays on.
        if(mHistItems!= null && mHistItems.size() > 0){
            // Only built-in history items carry awake (and doze) data
            if(mHistItems.get(0).mIsBuiltInHistoryItem){
                mShowAwake = true;
                mShowScreenDoze = mShowScreenDoze && true;
            } else {
                mShowAwake = false; // we don't have the awake/doze data
                mShowScreenDoze = false;
            }
        }

        // Without awake data on O+ there is no GPS row either
        if(!mShowAwake && Utilities.isAndroidOorLater()){
            mHasGPS = false;
        }

        // Move the rows above each missing one down to close the gap
        if(!mHasPhone)
            GPS_ON_VAL--;

        // Without wifi, the in-call and GPS rows each drop one slot to fill the wifi row's place.
        if(!mHasWifi){
            GPS_ON_VAL--;
            IN_CALL_VAL--;
        }

        // Each hidden row lowers every row above it by one, so the decrements add up; with doze
        // hidden, screen moves from 11004 to 11003.
        if(mShowScreenDoze == false){
            GPS_ON_VAL--;
            IN_CALL_VAL--;
            WIFI_ON_VAL--;
            SCREEN_ON_VAL--;
        }

        if(mShowAwake == false){
            GPS_ON_VAL--;
            IN_CALL_VAL--;
            WIFI_ON_VAL--;
            SCREEN_ON_VAL--;
            SCREEN_DOZE_VAL--;
        }

        // Before M every row above idle drops once more, which puts AWAKE_VAL on IDLE_VAL so the
        // awake row takes the lowest slot.
        if(!isAboveM){
            GPS_ON_VAL--;
            IN_CALL_VAL--;
            WIFI_ON_VAL--;
            SCREEN_ON_VAL--;
            SCREEN_DOZE_VAL--;
            AWAKE_VAL--;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        // False, the default, means temperatures are converted to Fahrenheit in fillInHistoryLists
        // and titled accordingly.
        mShowTempCelcius = sharedPreferences.getBoolean("preferences_temperature", false);

        ColorPreference.ColorPreferenceValue colorValues =  new ColorPreference.ColorPreferenceValue(activity,
                PreferenceManager.getDefaultSharedPreferences(activity).getString("preferences_app_theme", ""));
        // Only the fill colours in updateChart depend on this flag.
        mUseDarkTheme = colorValues.isDarkAppTheme();
    }

    public int getNumHistoryItems(){
        return mHistItems!=null ? mHistItems.size() : 0;
    }

    /**
     * Appends to every list and widens the min/max fields, so it must run only once per widget;
     * getChartView calls it only while no chart view exists.
     */
    private void fillInHistoryLists(){
        if (mHistItems == null)
            return; // no history: the lists stay empty
        if (mHistItems.size() > 0) {
            boolean bundleSupportsAwake = mHistItems.get(0).mIsBuiltInHistoryItem;
        }

        // Current speeds per bucket; an item's CPU counters are used only when they have exactly
        // this many buckets, and the speeds weight the average.
        ProcessCpuTracker.CpuSpeedTime[] tmpCpuSpeedTimesCurrent = ProcessCpuTracker.getCpuSpeedTimesCurrent();
        for(int i = 0; i< tmpCpuSpeedTimesCurrent.length; i++){
            tmpCpuSpeedTimesCurrent[i].getSpeed();
        }

        // Loop state: the previous item and plot, the starts of the rate window and of the CPU
        // window (-1 means none), and the last time a point entered the full lists.
        MyDataPlot previousPlot = null;
        HistoryItem previousItem = null;
        // Starting at -1 makes the first item's percentages compare as changed unless its level is
        // itself -1.
        double previousPctCharge = -1;
        double previousPct = -1;
        int beginDischargeIndex = -1;
        int cpuBeginIndex = -1;
        long lastCpuUpdateTime = 0;
        long lastPlotMeTime = 0;
        boolean lastAwakePlot = false;

        for(int i=0; i < mHistItems.size(); i++) {
            HistoryItem item = mHistItems.get(i);
            if (item == null)
                continue;

            // An item with level 0 or with both state words zero counts as extra data: its battery
            // percent is blanked and it resets the rate and CPU windows.
            boolean hasZeroBatteryLevel = (item.batteryLevel == 0);
            boolean hasNullStateData = (item.states == 0 && item.states2 == 0);
            boolean isExtraData = hasZeroBatteryLevel || hasNullStateData;
            // Items that carry only CPU counters are merged into a new item built from the
            // previous one; isExtraData was already taken from the raw item before this swap.
            boolean isCpuInfoOnly = (item.states & HistoryItem.STATE_CPU_INFO_ONLY_FLAG)==HistoryItem.STATE_CPU_INFO_ONLY_FLAG;
            if (isCpuInfoOnly){
                if(previousItem != null) {
                    //  use the previous item's data but the new time and CPU state values
                    HistoryItem cpuItem = new HistoryItem(previousItem);
                    cpuItem.time = item.time;
                    cpuItem.cpuSpeedTimesCs = item.cpuSpeedTimesCs;
                    cpuItem.cpuTimeRunningCs = item.cpuTimeRunningCs;
                    cpuItem.cpuTimeIdleCs = item.cpuTimeIdleCs;
                    cpuItem.states |= HistoryItem.STATE_CPU_INFO_ONLY_FLAG;
                    item = cpuItem;
                } else {
                    continue; // no previous item to take the data from
                }
            }
            // Keeps x-values strictly increasing for the chart; for example, a previous time of
            // 5000 and an item time of 5000 gives 5001, set on a new item built from this one.
            if(previousItem != null && previousItem.time >= item.time) {
                // Keep the times strictly increasing
                item = new HistoryItem(item);
                item.time = previousItem.time + 1;
            }

            MyDataPlot plot = new MyDataPlot();
            plot.time = item.time;
            // Plug type 0 means discharging; the battery value is kept in both cases, but the
            // charge value exists only while plugged in.
            final boolean isDischarging = item.batteryPlugType == 0;
            plot.pctBattery = (isExtraData ? NULL_VAL : item.batteryLevel);
            plot.pctCharge = (isDischarging ? NULL_VAL : item.batteryLevel);

            final int states = item.states;

            // The doze and GPS flags are forced off when that row is hidden, so plotMe never draws
            // them.
            plot.screenPlot = 0!=(states & HistoryItem.STATE_SCREEN_ON_FLAG);
            plot.screenDozePlot = mShowScreenDoze && 0!=(states & HistoryItem.STATE_SCREEN_DOZE_FLAG);
            plot.gpsPlot = mHasGPS == true && 0!=(states & HistoryItem.STATE_GPS_ON_FLAG);

            // From API 21 wifi is read from the supplicant-state field of states2; any state other
            // than the six listed counts as on.
            if(Build.VERSION.SDK_INT >= 21){
                // Not all supplicant states mean wifi is on
                int wifiState2 = (item.states2 & HistoryItem.STATE2_WIFI_SUPPL_STATE_MASK)>> HistoryItem.STATE2_WIFI_SUPPL_STATE_SHIFT;
                plot.wifiPlot = mHasWifi && (wifiState2 != BatteryStatsConstants.WIFI_SUPPL_STATE_DISCONNECTED &&
                        wifiState2 != BatteryStatsConstants.WIFI_SUPPL_STATE_DORMANT && wifiState2 != BatteryStatsConstants.WIFI_SUPPL_STATE_INACTIVE
                    && wifiState2 != BatteryStatsConstants.WIFI_SUPPL_STATE_INTERFACE_DISABLED && wifiState2 != BatteryStatsConstants.WIFI_SUPPL_STATE_INVALID
                        && wifiState2 != BatteryStatsConstants.WIFI_SUPPL_STATE_UNINITIALIZED);
            } else {
                plot.wifiPlot = mHasWifi && 0!=(states & HistoryItem.STATE_WIFI_ON_FLAG);
            }

            // From M the in-call flag sits in states2, earlier in states.
            if(mHasPhone == true){
                plot.inCallPlot = (mHasPhone &&
                        0!= ( (Utilities.isAndroidMorLater() ? item.states2 : item.states) & HistoryItem.STATE_PHONE_IN_CALL_FLAG));
            }

            // Awake means a wake lock is held or the screen is on, or a call is in progress.
            plot.awakePlot = 0 != (item.states & (HistoryItem.STATE_WAKE_LOCK_FLAG | HistoryItem.STATE_SCREEN_ON_FLAG)) ||
                    plot.inCallPlot;

            // From N the idle field holds a mode: 1 is light idle and 2 or more is deep idle,
            // tested as >= 1.999 because the value is a double. Before N a single flag gives deep
            // idle only.
            if(Utilities.isAndroidNorLater()){
                double deviceIdleMode = (item.states2 & HistoryItem.STATE2_DEVICE_IDLE_MASK) >> HistoryItem.STATE2_DEVICE_IDLE_SHIFT;
                plot.deviceIdlePlot = deviceIdleMode >= 1.999;
                plot.deviceIdleLightPlot = deviceIdleMode == 1;
            } else {
                plot.deviceIdlePlot = (item.states2 & HistoryItem.STATE2_DEVICE_IDLE_FLAG) != 0;
            }

            // Temperature
            double tempPct = (double)item.batteryTemperature / 10;
            final double MIN_TEMP_CUTOFF = -20;
            final double MAX_TEMP_CUTOFF = 100;
            if(tempPct < MIN_TEMP_CUTOFF) tempPct = MIN_TEMP_CUTOFF;
            if(tempPct > MAX_TEMP_CUTOFF) tempPct = MAX_TEMP_CUTOFF;

            if(!mShowTempCelcius){
                // Zero is kept as zero rather than 32 °F, because zero marks a missing reading and
                // turns into NULL_VAL below.
                tempPct = (tempPct==0)?0:tempPct/5*9+32;
            }

            // minTemp uses 0 as "unset" and ignores zero readings; maxTemp starts at 0, so it only
            // ever rises above zero.
            minTemp = minTemp == 0 ? tempPct : minTemp;
            minTemp = minTemp >= tempPct &&  tempPct != 0 ? tempPct : minTemp;
            maxTemp = maxTemp >= tempPct ? maxTemp : tempPct;

            plot.temp = tempPct==0 ? NULL_VAL : tempPct;

            // Signal bin from the state word; a phone state of 3 or more or extra data blanks it.
            double strengthBin = ((states & HistoryItem.STATE_SIGNAL_STRENGTH_MASK) >> HistoryItem.STATE_SIGNAL_STRENGTH_SHIFT);
            maxSignal = maxSignal >= strengthBin ? maxSignal : strengthBin;
            strengthBin = strengthBin >= 0 ? strengthBin : NULL_VAL;
            int phoneState = ((states & HistoryItem.STATE_PHONE_STATE_MASK) >> HistoryItem.STATE_PHONE_STATE_SHIFT);
            strengthBin = ((phoneState >= 3) || isExtraData) ? NULL_VAL : strengthBin;

            // A new bin of 3 is plotted at 100003; a repeated NULL_VAL also stays NULL_VAL in the
            // else branch, because 100000 is far below the spacing of doubles near
            // Double.MAX_VALUE.
            if(previousSignal != strengthBin){
                // filter invalid values
                if(strengthBin == -1 || strengthBin == NULL_VAL){
                    plot.signalStrength = NULL_VAL;
                } else {
                    plot.signalStrength = BASE_SIGNAL_STRENGTH_VAL + strengthBin;
                }
                previousSignal = strengthBin;
            }  else {
                plot.signalStrength = BASE_SIGNAL_STRENGTH_VAL + strengthBin;
                previousSignal = strengthBin;
            }

            /* The rate of change is computed against the start of a sliding window, kept in 'beginDischargeIndex'.
               The window restarts whenever the plug type changes and is dropped on extra data. */
            if(beginDischargeIndex == -1 || item.batteryPlugType != (previousItem != null ? previousItem.batteryPlugType : item.batteryPlugType)){
                beginDischargeIndex = i;
            } else if(isExtraData){
                beginDischargeIndex = -1;
            }
            HistoryItem beginHistItem = null;
            double pctDiff = 0;
            long timeDiff = 0;
            // Example: with items every 5 minutes, at the item 30 minutes in the start walks
            // forward to the item 15 minutes in, giving the difference over the last 15 minutes.
            if(beginDischargeIndex >= 0 && (beginHistItem = mHistItems.get(beginDischargeIndex)) != null){
                // Move the window start forward until it is no more than 15 minutes older than this item
                final long MILLISECONDS_IN_15_MINUTES = 15*60*1000;
                while(beginDischargeIndex < i && Math.abs(beginHistItem.time - item.time) > MILLISECONDS_IN_15_MINUTES){
                    HistoryItem nextHistItem = mHistItems.get(++beginDischargeIndex);
                    if(nextHistItem == null){
                        break;
                    }
                    beginHistItem = nextHistItem;
                }
                pctDiff = item.batteryLevel - beginHistItem.batteryLevel;
                timeDiff = item.time - beginHistItem.time;
            }

            long TWO_MINUTES_TOLERANCE = 1000*60*2;
            long TEN_MINUTES_TOLERANCE = 1000*60*10;
            // Percent per hour: a drop from 80 to 77 over 15 minutes gives -3 / 0.25 = -12. It is
            // 0 under 2 minutes, under 10 minutes with a change below 2 points, at 100%, or when
            // there is no window (timeDiff 0).
            double rateOfChange = ((timeDiff < TEN_MINUTES_TOLERANCE && Math.abs(pctDiff)<2 ) || timeDiff < TWO_MINUTES_TOLERANCE || item.batteryLevel == 100)
                    ? 0
                    : (pctDiff) / (((float)(timeDiff)/1000)/(60*60.0)) ;
            // A level of 0 blanks the rate; otherwise it is clamped to ±100 and widens the axis
            // range, which starts at 0.
            if (item.batteryLevel == 0) {
                rateOfChange = NULL_VAL;
            } else {
                final double MAX_RATE_OF_CHANGE_ERROR = 100;
                final double MIN_RATE_OF_CHANGE_ERROR = -100;
                rateOfChange = rateOfChange > MAX_RATE_OF_CHANGE_ERROR ? MAX_RATE_OF_CHANGE_ERROR : rateOfChange;
                rateOfChange = rateOfChange < MIN_RATE_OF_CHANGE_ERROR ? MIN_RATE_OF_CHANGE_ERROR : rateOfChange;
                maxRateOfChange = maxRateOfChange >= rateOfChange ? maxRateOfChange : rateOfChange;
                minRateOfChange = minRateOfChange <= rateOfChange ? minRateOfChange : rateOfChange;
            }
            plot.rateOfChange = rateOfChange;

            // Points whose battery values did not change are only plotted if they are the last one, extra data,
            // or less than 30 minutes old.
            final double THIRTY_MINUTES_TOLERANCE = 1000 * 60 * 30;
            // A point enters the sparse lists when a percentage changed, it is the last item, it
            // is extra data, or it is under 30 minutes old.
            boolean isBattPercentChanged = plot.pctBattery != previousPct || plot.pctCharge != previousPctCharge ? true : false;
            boolean doPlotMe = isBattPercentChanged ||
                    i == mHistItems.size() - 1 ||
                    isExtraData == true ||
                    (System.currentTimeMillis() - plot.time) < THIRTY_MINUTES_TOLERANCE
                    ? true :
                    false;

            // Also plot when the CPU values have not been updated for more than 5 minutes
            int curCpuSpeedTimesCount = item.cpuSpeedTimesCs.length;
            // lastCpuUpdateTime starts at 0, so the first item with CPU counters always passes
            // this test.
            boolean doPlotMeDueToNoCpuUpdate = (curCpuSpeedTimesCount > 0 && ((plot.time - lastCpuUpdateTime) > 1000 * 60 * 5)) ? true : false;
            doPlotMe |= doPlotMeDueToNoCpuUpdate;

            // Check if the CPU data is available to do a CPU estimate...
            boolean cpuCurrentFlag = false;
            // CPU values are computed only for plotted items, comparing them against the item at
            // cpuBeginIndex; the first plotted item with CPU counters just becomes that start.
            if(doPlotMe == true){
                if(cpuBeginIndex == -1 && curCpuSpeedTimesCount > 0){
                    // Remember the item the CPU values are compared against
                    cpuBeginIndex = i;
                } else if(isExtraData){
                    cpuBeginIndex = -1;
                } else if(cpuBeginIndex > -1 && mHistItems.get(cpuBeginIndex) != null){
                    HistoryItem beginItem = mHistItems.get(cpuBeginIndex);
                    // The bucket counts of this item, the start item and the current speed table
                    // must agree, or the CPU values stay carried over from the previous plot.
                    if(item.cpuSpeedTimesCs.length == tmpCpuSpeedTimesCurrent.length && beginItem != null && item.cpuSpeedTimesCs.length == beginItem.cpuSpeedTimesCs.length){
                        int[] cpuDiff = new int[item.cpuSpeedTimesCs.length];
                        long curCPUTicksSum = 0;
                        for(int cpuIndex = 0; cpuIndex < item.cpuSpeedTimesCs.length; cpuIndex++){
                            cpuDiff[cpuIndex] = item.cpuSpeedTimesCs[cpuIndex] - beginItem.cpuSpeedTimesCs[cpuIndex];
                            curCPUTicksSum += cpuDiff[cpuIndex];
                        }
                        if(curCPUTicksSum > 0){
                            long avgCpuSpeedCurrent = 0;
                            long uptimeDiffMS = item.time - beginItem.time;
                            // Counters are in centiseconds, so x10 gives milliseconds; divided by
                            // the elapsed time, each bucket gives its share of time. With 60,000
                            // ms elapsed and 3000 cs in each of two buckets, the result is half of
                            // each speed summed.
                            for(int cpuSpeedCount = 0; cpuSpeedCount < cpuDiff.length; cpuSpeedCount++){
                                // Time-weighted sum of the CPU speeds (times are in centiseconds)
                                avgCpuSpeedCurrent = (long)(avgCpuSpeedCurrent + ((double)(cpuDiff[cpuSpeedCount]*10))/uptimeDiffMS*tmpCpuSpeedTimesCurrent[cpuSpeedCount].getSpeed());
                            }
                            // Divided by one million for plotting; a result of 0 is drawn as a gap
                            // and kept out of the range.
                            double avgCpuMHz =avgCpuSpeedCurrent/1000000f;
                            tmpCpuSpeedTimesCurrent[tmpCpuSpeedTimesCurrent.length - 1].getSpeed();
                            plot.cpuMHzAvg = avgCpuMHz == 0 ? NULL_VAL : avgCpuMHz;
                            if(avgCpuMHz != 0) {
                                minCpuMHzAvg = minCpuMHzAvg == 0 ? avgCpuMHz : Math.min(minCpuMHzAvg, avgCpuMHz);
                                maxCpuMHzAvg = Math.max(maxCpuMHzAvg, avgCpuMHz);
                            }

                            // Do CPU percent estimation here as well
                            lastCpuUpdateTime = item.time;
                            // Busy share of the elapsed ticks: running +300 and idle +700 gives
                            // total 1000 and (1000-700)/1000*100 = 30%.
                            int totalCpuTicks = item.cpuTimeRunningCs + item.cpuTimeIdleCs - ( beginItem.cpuTimeRunningCs + beginItem.cpuTimeIdleCs);
                            int totalIdleTicks = item.cpuTimeIdleCs - (beginItem.cpuTimeIdleCs);
                            plot.cpuPct = ((double)(totalCpuTicks - totalIdleTicks))/totalCpuTicks*100;
                            // Idle time going backwards means bad data
                            if(item.cpuTimeIdleCs < beginItem.cpuTimeIdleCs ){
                                Log.d(ChartWidget.class.getSimpleName(), "ALERT!!! CpuTimeIdle is bad - using the previous last known good value. ITEM: "+item +" PREV_ITEM: "+beginItem);
                                // Fix it up with the last good values
                                plot.cpuPct = NULL_VAL;
                                item.cpuTimeRunningCs = beginItem.cpuTimeRunningCs;
                                item.cpuTimeIdleCs = beginItem.cpuTimeIdleCs;
                            } else if(plot.cpuPct > 0) {
                                minCpuPct = (minCpuPct != 0 ? Math.min(minCpuPct, plot.cpuPct) : plot.cpuPct);
                                maxCpuPct = Math.max(maxCpuPct, plot.cpuPct);
                            }
                            cpuCurrentFlag = true;
                            // The next CPU difference is measured from this item.
                            cpuBeginIndex = i; // Update beginning time range
                        }
                    }
                }
            }

            // Without new CPU values, carry over the previous plot's values
            if(cpuCurrentFlag == false && previousPlot != null){
                // Extra data blanks the CPU values instead of carrying them, which leaves a gap in
                // the CPU lines.
                plot.cpuMHzAvg = (isExtraData ? NULL_VAL : previousPlot.cpuMHzAvg);
                plot.cpuPct = (isExtraData ? NULL_VAL : previousPlot.cpuPct);
            }

            // Plotted points go to both the full and the sparse lists; skipped ones may still
            // reach the full lists below.
            if(doPlotMe && plot != null) {
                // When the charge value changes, close the previous step with the previous plot
                if(previousPlot != null && plot.pctCharge != previousPctCharge){
                    if((dateList.size()) > 0 && dateList.get(dateList.size()-1) != previousPlot.time ){
                        plotMe(previousPlot);
                    }
                    if((dateListSparse.size()) > 0 && dateListSparse.get(dateListSparse.size()-1) != previousPlot.time ){
                        plotMeSparse(previousPlot);
                    }
                }

                // Same when the current plot has no battery values at all
                if(previousPlot != null &&
                        ((plot.pctBattery == NULL_VAL && plot.pctCharge == NULL_VAL)
                                ? true
                                : false)){
                    if((dateList.size()) > 0 && dateList.get(dateList.size()-1) != previousPlot.time ){
                        plotMe(previousPlot);
                    }
                    if((dateListSparse.size()) > 0 && dateListSparse.get(dateListSparse.size()-1) != previousPlot.time ){
                        plotMeSparse(previousPlot);
                    }
                };
                // Plot the current plot
                plotMeSparse(plot);
                plotMe(plot);

                lastPlotMeTime = plot.time;
                lastAwakePlot = plot.awakePlot;

            } else if(previousPlot != null && previousPlot.equalsOtherPlotsExceptAwake(plot)){
                // Only the awake state may differ: plot it when it changed and at least 10 seconds have passed
                if(lastAwakePlot != plot.awakePlot && (plot.time - lastPlotMeTime) >= 10*1000){
                    plotMe(plot);
                    lastPlotMeTime = plot.time;
                    lastAwakePlot = plot.awakePlot;
                }
            } else {
                // Add this plot and update 'lastPlotMeTime'.
                plotMe(plot);
                lastPlotMeTime = plot.time;
                lastAwakePlot = plot.awakePlot;
            }

            // Remember when a discharge started right after charging to 95% or more
            if(previousItem != null && plot.pctCharge == NULL_VAL  && plot.pctBattery >= 95 && previousPctCharge != NULL_VAL){
                mTimeWhenLastFullDischargeStarted = plot.time;
            }

            previousItem = item;

            previousPlot = plot;
            previousPct = plot.pctBattery;
            previousPctCharge = plot.pctCharge;

            // Ends up as the state of the last item, which is what the prediction and series
            // choice use.
            mIsCharging = previousPctCharge != NULL_VAL;
        }

        /**
         * Always plot the last values again at 'now'.
         */
        if(previousPlot != null) {
            // The last plot is moved to now plus 1 ms, or to 1 ms after itself if that is later,
            // so every line reaches the present.
            if (previousPlot.time < System.currentTimeMillis()) {
                previousPlot.time = System.currentTimeMillis() + 1;
            } else {
                previousPlot.time = previousPlot.time + 1;
            }
            plotMe(previousPlot);
            plotMeSparse(previousPlot);
        }

        /** Add the prediction points up to the estimated completion time.
         */
        if( previousPlot != null && mEstimatedTimeComplete > 0 ) {
            // Only pctBatteryFuture is set, so battery, charge and state rows are gaps across the
            // prediction.
            MyDataPlot futurePlot = new MyDataPlot();
            long lastTime = previousPlot.time;
            futurePlot.time = lastTime + 1;
            futurePlot.pctBatteryFuture = previousPlot.pctBattery;

            // A prediction needs a valid battery % to start from
            if(futurePlot.pctBatteryFuture != NULL_VAL){
                plotMe(futurePlot);
                plotMeSparse(futurePlot);

                // One point per percent until full (charging) or empty (discharging)
                double loops = mIsCharging ? (100 - futurePlot.pctBatteryFuture) : futurePlot.pctBatteryFuture;
                double timeStepPerLoop = mEstimatedTimeComplete / loops ;
                for(int i = 0; i < loops; i++ ){
                    // time is a long, so each compound addition drops the fraction of the step.
                    futurePlot.time += timeStepPerLoop;
                    futurePlot.pctBatteryFuture += (mIsCharging ? 1 : -1); // If we're not charging then we're going down NOT up.
                    plotMe(futurePlot);
                    plotMeSparse(futurePlot);
                }
            }
        }

        Log.d(ChartWidget.class.getSimpleName(), "Data Points Sparse: "+dateListSparse.size() + ": Data Points Total: "+dateList.size() + ": History List Size: "+mHistItems.size());
    }

    /** Plots the current plot. When a state is on again after being off for one point, an extra point
     *  carrying the T-1 states is added first.
     *
     * @param currentPlot
     */
    private void plotMe(MyDataPlot currentPlot){
        // Line series join consecutive non-gap points, so a state that was on at the previous
        // point and off now gets its Extend flag to draw the row up to this point.
        boolean aPlotIsBeingExtended = false;
        // A state that was on at T-1 and is off now is extended up to this point
        if(plotMinus1 != null) {
            currentPlot.gpsPlotExtend = currentPlot.gpsPlot ? false : plotMinus1.gpsPlot;
            currentPlot.screenPlotExtend = currentPlot.screenPlot ? false : plotMinus1.screenPlot;
            currentPlot.screenDozePlotExtend = currentPlot.screenDozePlot ? false : plotMinus1.screenDozePlot;
            currentPlot.wifiPlotExtend = currentPlot.wifiPlot ? false : plotMinus1.wifiPlot;
            currentPlot.inCallPlotExtend = currentPlot.inCallPlot ? false : plotMinus1.inCallPlot;
            currentPlot.awakePlotExtend = currentPlot.awakePlot ? false : plotMinus1.awakePlot;
            currentPlot.deviceIdlePlotExtend = currentPlot.deviceIdlePlot ? false : plotMinus1.deviceIdlePlot;
            currentPlot.deviceIdleLightPlotExtend =  currentPlot.deviceIdleLightPlot ? false : plotMinus1.deviceIdleLightPlot;
        }

        // Copy of the previous point with its Extend flags as stored, used as the extra point when
        // a row switches back on.
        MyDataPlot copyPlot = (plotMinus1 != null) ? plotMinus1.clone() : new MyDataPlot();
        long periodDismissed = 0;

        /** A state that was on at T-2, off at T-1 and is on again now clears the extension of that state
         *  and of every state checked after it in the copy of T-1.
         * */
        if(plotMinus1 != null && plotMinus2 != null){
            // Flags are checked in the order GPS, screen, doze, wifi, in-call, awake, idle, light
            // idle; once one row switches back on, the copy's Extend flags for it and all later
            // rows are cleared, but earlier rows keep theirs.
            boolean gpsplot = false;
            if (plotMinus1.gpsPlot == false && plotMinus2.gpsPlot == true && currentPlot.gpsPlot == true) gpsplot = true;
            aPlotIsBeingExtended |= gpsplot;
            copyPlot.gpsPlotExtend &= !aPlotIsBeingExtended;

            boolean screenPlot = false;
            if (plotMinus1.screenPlot == false && plotMinus2.screenPlot == true && currentPlot.screenPlot == true) screenPlot = true;
            aPlotIsBeingExtended |= screenPlot;
            copyPlot.screenPlotExtend &= !aPlotIsBeingExtended;

            boolean screenDozePlot = false;
            if (plotMinus1.screenDozePlot == false && plotMinus2.screenDozePlot == true && currentPlot.screenDozePlot == true) screenDozePlot = true;
            aPlotIsBeingExtended |= screenDozePlot;
            copyPlot.screenDozePlotExtend &= !aPlotIsBeingExtended;

            boolean wifiPlot = false;
            if (plotMinus1.wifiPlot == false && plotMinus2.wifiPlot == true && currentPlot.wifiPlot == true) wifiPlot = true;
            aPlotIsBeingExtended |= wifiPlot;
            copyPlot.wifiPlotExtend &= !aPlotIsBeingExtended;

            boolean inCallPlot = false;
            if (plotMinus1.inCallPlot == false && plotMinus2.inCallPlot == true && currentPlot.inCallPlot == true) inCallPlot = true;
            aPlotIsBeingExtended |= inCallPlot;
            copyPlot.inCallPlotExtend &= !aPlotIsBeingExtended;

            boolean awakePlot = false;
            if (plotMinus1.awakePlot == false && plotMinus2.awakePlot == true && currentPlot.awakePlot == true) awakePlot = true;
            aPlotIsBeingExtended |= awakePlot;
            copyPlot.awakePlotExtend &= !aPlotIsBeingExtended;

            boolean deviceIdlePlot = false;
            if (plotMinus1.deviceIdlePlot == false && plotMinus2.deviceIdlePlot == true && currentPlot.deviceIdlePlot == true) deviceIdlePlot = true;
            aPlotIsBeingExtended |= deviceIdlePlot;
            copyPlot.deviceIdlePlotExtend &= !aPlotIsBeingExtended;

            boolean deviceIdleLightPlot = false;
            if (plotMinus1.deviceIdleLightPlot == false && plotMinus2.deviceIdleLightPlot == true && currentPlot.deviceIdleLightPlot == true) deviceIdleLightPlot = true;
            aPlotIsBeingExtended |= deviceIdleLightPlot;
            copyPlot.deviceIdleLightPlotExtend &= !aPlotIsBeingExtended;

        }

        // Gap to the previous point minus 1 ms: a previous point at 1000 and this one at 1500
        // gives 499, so the copy lands at 1499.
        periodDismissed = currentPlot.time - (plotMinus1 != null ? plotMinus1.time : 0) - 1;

        // Without the copy at 1499, the previous point (drawn via its Extend flag) and this point
        // would be joined across the off period; plotMinus2 becomes the copy so the next call
        // compares against it.
        if(aPlotIsBeingExtended == true && periodDismissed > 0){
            /** Add the T-1 states again 1 ms before the current plot. **/
            copyPlot.time += periodDismissed;
            plotMeHelper(copyPlot);
            plotMinus2 = copyPlot;
            plotMinus1 = currentPlot;
        } else {
            plotMinus2 = plotMinus1;
            plotMinus1 = currentPlot;
        }

        plotMeHelper(currentPlot);
    }

    /**
     * Appends one entry to every full list, keeping them the same length as dateList; each row is
     * drawn at its fixed y-value or as a gap.
     */
    private void plotMeHelper(MyDataPlot plot){
        dateList.add((double)plot.time);
        pctBatteryList.add(plot.pctBattery);
        pctBatteryFutureList.add(plot.pctBatteryFuture);
        pctChargeList.add(plot.pctCharge);

        // Each state row is drawn at its own value while the state is on or extended, otherwise it is empty
        screenList.add(plot.screenPlot || plot.screenPlotExtend ? SCREEN_ON_VAL : NULL_VAL);
        screenDozeList.add(plot.screenDozePlot || plot.screenDozePlotExtend ? SCREEN_DOZE_VAL : NULL_VAL);
        wifiList.add(plot.wifiPlot || plot.wifiPlotExtend ? WIFI_ON_VAL : NULL_VAL);
        gpsList.add((plot.gpsPlot || plot.gpsPlotExtend ? GPS_ON_VAL : NULL_VAL));
        inCallList.add(plot.inCallPlot || plot.inCallPlotExtend ? IN_CALL_VAL : NULL_VAL);

        awakeList.add(plot.awakePlot || plot.awakePlotExtend ? AWAKE_VAL : NULL_VAL);
        idleList.add(plot.deviceIdlePlot || plot.deviceIdlePlotExtend ? IDLE_VAL : NULL_VAL);
        // Light and deep idle share IDLE_VAL and are told apart only by their separate series and
        // colours.
        idleLightList.add(plot.deviceIdleLightPlot || plot.deviceIdleLightPlotExtend ? IDLE_VAL : NULL_VAL);

        nullList.add(NULL_VAL);
    }
    /**
     * Sparse counterpart of plotMeSparse's full-list twin: battery, prediction, charge and the
     * non-state series only, one entry per list.
     */
    private void plotMeSparse(MyDataPlot plot){
        dateListSparse.add((double)plot.time);
        pctBatteryListSparse.add(plot.pctBattery);
        pctBatteryFutureListSparse.add(plot.pctBatteryFuture);
        pctChargeListSparse.add(plot.pctCharge);
        tempListSparse.add(plot.temp);
        signalStrengthListSparse.add(plot.signalStrength);
        rateOfChangeListSparse.add(plot.rateOfChange);
        cpuMHzAvgListSparse.add(plot.cpuMHzAvg);
        cpuPctListSparse.add(plot.cpuPct);

        nullListSparse.add(NULL_VAL);
    }
    /**
     * Before the chart view exists this only records the choice; afterwards it keeps the
     * renderer's current x range so the rebuilt chart shows the same span.
     */
    public void setSecondSeriesAndRefresh(SecondSeries secondSeries){
        mSecondSeries = secondSeries;
        if(mChartView != null) {
            if (mRenderer != null) {
                // Remember the visible range so the refreshed chart keeps it
                if (mRenderer.getXAxisMax() != NULL_VAL) {
                    mXAxisMaxRemembered = mRenderer.getXAxisMax();
                }

                if (mRenderer.getXAxisMin() != NULL_VAL) {
                    mXAxisMinRemembered = mRenderer.getXAxisMin();
                }
            }

            updateChart();
            mChartView.repaint();
        }
    }

    /**
     * Checking the temperature button here fires the listener, which only sets mSecondSeries
     * because the chart view does not exist yet.
     */
    private void setButtonBinders() {
        // Switch the chart's second series with the radio buttons
        RadioGroup rg = (RadioGroup) mParentView.findViewById(R.id.idChartButtonGroup);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonId) {
                if (radioButtonId == R.id.idIncludeOtherButton) {
                    setSecondSeriesAndRefresh(SecondSeries.OTHER);
                } else if (radioButtonId == R.id.idIncludeTempButton) {
                    setSecondSeriesAndRefresh(SecondSeries.TEMP);
                } else if (radioButtonId == R.id.idIncludeRadioButton) {
                    setSecondSeriesAndRefresh(SecondSeries.RADIO);
                } else if (radioButtonId == R.id.idIncludeRateButton) {
                    setSecondSeriesAndRefresh(SecondSeries.RATE);
                } else if (radioButtonId == R.id.idIncludeCPUButton) {
                    setSecondSeriesAndRefresh(SecondSeries.CPU);
                }
            }
        });
        // The TEMP series is the default if no radio button is checked
        int checkedRadioButtonId = rg.getCheckedRadioButtonId();
        // The temperature series is used when no button is checked or when its button is.
        if (checkedRadioButtonId == -1 || checkedRadioButtonId == R.id.idIncludeTempButton) {
            if (checkedRadioButtonId == -1) {
                rg.check(R.id.idIncludeTempButton);
            }
            mSecondSeries = SecondSeries.TEMP;
        } else if (checkedRadioButtonId == R.id.idIncludeRadioButton) {
            mSecondSeries = SecondSeries.RADIO;
        } else if (checkedRadioButtonId == R.id.idIncludeOtherButton) {
            mSecondSeries = SecondSeries.OTHER;
        } else if (checkedRadioButtonId == R.id.idIncludeRateButton) {
            mSecondSeries = SecondSeries.RATE;
        } else if (checkedRadioButtonId == R.id.idIncludeCPUButton) {
            mSecondSeries = SecondSeries.CPU;
        }
    }

    /**
     * The two layouts order their tabs differently, so the position is mapped by the variant last
     * passed to getChartView.
     */
    public void onTabSelected(int pos){
        if(mIsSmallVersion){
            onTabSelectedSmall(pos);
        } else {
            onTabSelectedNormal(pos);
        }
    }

    public void onTabSelectedNormal(int pos){
        if(pos == 0) {
            setSecondSeriesAndRefresh(SecondSeries.OTHER);
        } else if(pos == 1){
            setSecondSeriesAndRefresh(SecondSeries.TEMP);
        } else if(pos == 2) {
            setSecondSeriesAndRefresh(SecondSeries.RADIO);
        } else if(pos == 3){
            setSecondSeriesAndRefresh(SecondSeries.RATE);
        } else if(pos == 4){
            setSecondSeriesAndRefresh(SecondSeries.CPU);
        }
    }

    public void onTabSelectedSmall(int pos){
        //  NOTE: The order here is TEMP, RADIO, RATE, OTHER, CPU
        if(pos == 0) {
            setSecondSeriesAndRefresh(SecondSeries.TEMP);
        } else if(pos == 1){
            setSecondSeriesAndRefresh(SecondSeries.RADIO);
        } else if(pos == 2) {
            setSecondSeriesAndRefresh(SecondSeries.RATE);
        } else if(pos == 3){
            setSecondSeriesAndRefresh(SecondSeries.OTHER);
        } else if(pos == 4){
            setSecondSeriesAndRefresh(SecondSeries.CPU);
        }
    }

    /**
     * Uses the normal, non-small variant.
     */
    public GraphicalView getChartView() {
        return getChartView(false);
    }

    /**
     * Returns the cached view unless the size variant changed. A variant change builds a new view
     * from the lists filled on the first call.
     */
    public GraphicalView getChartView(boolean isSmallVersion) {
        if(mChartView!=null && isSmallVersion ==mIsSmallVersion)
            return mChartView;
        mIsSmallVersion = isSmallVersion;

        // The lists are filled only on the first call; a later variant change reuses them and only
        // rebuilds the renderer and series.
        if(mChartView == null)
            fillInHistoryLists();
        updateChart();

        mChartView = ChartFactory.getTimeChartView(mParentActivity, mDataset, mRenderer, mParentActivity.getResources().getString(R.string.chart_timeformat), 0.3f);

        // Padding on the right side of the chart
        mChartView.setPadding(0, 0, 5, 0);

        return mChartView;
    }

    /**
     * Interpolates linearly across each run of equal values, from the first point of the run to
     * the next different value. For example 50, 50, 50, 47 becomes 50, 49, 48, 47. A NULL_VAL
     * breaks the chain on both sides.
     */
    private void normalizeBatteryList(ArrayList<Double> listBattery, ArrayList<Double> listCharge){
        double val = NULL_VAL;
        double valTemp = NULL_VAL;
        int posLastVal = 0;
        for(int i = 0; i< listBattery.size(); i++){
            valTemp = listBattery.get(i);
            if(valTemp == NULL_VAL || val == NULL_VAL){
                val = valTemp;
                posLastVal = i;
                continue;
            } else if (valTemp == val){
                continue;
            }

            // Interpolate linearly from the last value to this one

            int totalDelta = i - posLastVal;
            for(int j=posLastVal+1; j <= i; j++){
                double valDelta = Math.abs(val-valTemp);

                if(val > valTemp){
                    listBattery.set(j, val - (valDelta/totalDelta * (j - posLastVal)));
                } else{
                    listBattery.set(j, val + (valDelta/totalDelta * (j - posLastVal)));
                }

                // Charge points that have a value follow the interpolated battery value, so both
                // lines coincide while charging.
                if(listCharge.get(j) != NULL_VAL){
                    listCharge.set(j, listBattery.get(j));
                }
            }
            val = valTemp;
            posLastVal = i;
        }
    }

    /**
     * Builds one renderer per colour for the current mode (12 for OTHER, 6 for CPU, 5 otherwise),
     * then series 0 to 3 for battery, charge and the two predictions, then the mode's extra series
     * from index 4.
     */
    private void updateChart() {
        int[] colors;
        PointStyle[] styles;

        int orangeColor = Utilities.isAndroidNorLater() ? -0x399600 : -0x7800;

        if(mSecondSeries==SecondSeries.OTHER) {
            colors = mUseDarkTheme==true ?
                    new int[]{-0xCC4A1B, -0x4924B7, -0xCC4A1B, -0x4924B7,
                            -0x7800, orangeColor, -0x7800,-0x7800,
                            -0x7800,-0x7800, -0x7800, -0x7800}
                            : new int[]{-0xCC4A1B, -0x4924B7, -0xCC4A1B, -0x4924B7,
                            -0x7800, orangeColor, -0x7800,-0x7800,
                            -0x7800, -0x7800,-0x7800,-0x7800};
            styles = new PointStyle[]{   PointStyle.POINT,
                    PointStyle.POINT,
                    PointStyle.POINT,
                    PointStyle.POINT,

                    PointStyle.SQUARE,
                    PointStyle.SQUARE,
                    PointStyle.SQUARE,
                    PointStyle.SQUARE,
                    PointStyle.SQUARE,
                    PointStyle.SQUARE,
                    PointStyle.SQUARE,
                    PointStyle.SQUARE
            };
        } else if (mSecondSeries==SecondSeries.CPU) {
            colors = mUseDarkTheme==true ? new int[]{-0xCC4A1B, -0x4924B7, -0xCC4A1B, -0x4924B7,
                            -0xFF33FD, -0x7800 }
                            : new int[]{-0xCC4A1B, -0x4924B7, -0xCC4A1B, -0x4924B7,
                    -0xFF33FD, -0x7800 };
            styles = new PointStyle[]{   PointStyle.POINT,
                    PointStyle.POINT,
                    PointStyle.POINT,
                    PointStyle.POINT,
                    PointStyle.SQUARE,
                    PointStyle.SQUARE};
        } else {
            colors = mUseDarkTheme==true ?
                    new int[]{-0xCC4A1B, -0x4924B7, -0xCC4A1B, -0x4924B7, -0x7800 }
                    : new int[]{-0xCC4A1B, -0x4924B7, -0xCC4A1B, -0x4924B7, -0x7800 };
            styles = new PointStyle[]{   PointStyle.POINT,
                    PointStyle.POINT,
                    PointStyle.POINT,
                    PointStyle.POINT,
                    PointStyle.SQUARE};
        }

        // setRenderer removes all renderers first, so the fills added below do not pile up across
        // refreshes.
        setRenderer(mRenderer, colors, styles);

        XYSeriesRenderer.FillOutsideLine batteryFill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        batteryFill.setColor(mUseDarkTheme ? 0x110099CC : 0x1133B5E5);
        batteryFill.setColorStop(mUseDarkTheme ? 0xAA0099CC : 0xAA33B5E5);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(0)).addFillOutsideLine(batteryFill);
        // One fill is shared by both prediction series; only one of them holds values at a time.
        XYSeriesRenderer.FillOutsideLine predictionFill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        predictionFill.setColor(mUseDarkTheme ? 0x110099CC : 0x1133B5E5);
        predictionFill.setColorStop(mUseDarkTheme ? 0x440099CC : 0x2233B5E5);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(2)).addFillOutsideLine(predictionFill);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(3)).addFillOutsideLine(predictionFill);

        // The end of the real data and the time span shown in the title
        long xMax;
        // Span shown in the title: from the first point to the end of real data, in milliseconds.
        long mostSubstantialDischargeStart = 0;
        if(mEstimatedTimeComplete > 0){
            // Find the last point without prediction data
            xMax = -1;
            // With a prediction, walks back to the last point without prediction data; index 0 is
            // never checked, and if none is found the third point from the end is used.
            for(int i=pctBatteryFutureList.size()-1; i >0; i--){
                if(pctBatteryFutureList.get(i) != NULL_VAL )
                    continue;

                xMax = dateList.get(i).longValue();
                break;
            }
            if(xMax == -1){
                xMax = (long)(dateList.size() > 2 ? dateList.get(dateList.size()-3) : 0);
            }

            if(xMax != 0 && dateList.size() > 0)
                mostSubstantialDischargeStart = (long)(xMax - dateList.get(0));
        } else {
            // Without a prediction the end is the last point, but only when there are more than
            // two points; otherwise the title span stays 0.
            xMax = (long)(dateList.size() > 2 ? dateList.get(dateList.size()-1) : 0);
            if(xMax != 0 && dateList.size() > 0)
                mostSubstantialDischargeStart = (long)(xMax - dateList.get(0));
        }

        // createTimeString receives the span in seconds.
        String chartTitle = String.format(mParentActivity.getResources().getString(R.string.chart_batt_history),
                        Utilities.createTimeString(mostSubstantialDischargeStart / 1000, mParentActivity.getApplicationContext(), true));

        TypedValue typedValue = new TypedValue();
        // The theme attribute resolves to a colour resource used for both the axes and the labels.
        mParentActivity.getTheme().resolveAttribute(R.attr.bbm_primary_text_color, typedValue, true);
        int axisLabelColor = ContextCompat.getColor(mParentActivity, typedValue.resourceId);

        double left = dateList.size()>0 ? dateList.get(0) : 0;
        double right = dateList.size()>0 ? dateList.get(dateList.size()-1) : 0;
        // The last full discharge start and the end of real data feed the initial zoom in
        // setChartSettings.
        setChartSettings(mRenderer, chartTitle, "", mParentActivity.getResources().getString(R.string.chart_batt_percent),
                left, mTimeWhenLastFullDischargeStarted, right, xMax, 0, 100,
                axisLabelColor, axisLabelColor);

        // The state rows need every point, so OTHER draws battery and charge from the full lists;
        // all other modes use the sparse lists.
        if(mSecondSeries == SecondSeries.OTHER){
            if(pctBatteryListNormalized==false){
                normalizeBatteryList(pctBatteryList, pctChargeList);
                pctBatteryListNormalized=true;
            }
            // Battery %
            addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_batt_percent), dateList, pctBatteryList, 0, 0);
        } else {
            if(pctBatteryListSparseNormalized==false){
                normalizeBatteryList(pctBatteryListSparse, pctChargeListSparse);
                pctBatteryListSparseNormalized=true;
            }
            // Battery %
            addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_batt_percent), dateListSparse, pctBatteryListSparse, 0, 0);
        }

        // Charge %
        if(mSecondSeries == SecondSeries.OTHER){
            addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_charging), dateList, pctChargeList, 0, 1);
        } else {
            addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_charging), dateListSparse, pctChargeListSparse, 0, 1);
        }

        // Prediction while discharging
        if(mSecondSeries == SecondSeries.OTHER){
            // Series 2 holds the discharging prediction and series 3 the charging one; the other
            // gets the all-gap list, so only one dashed line appears. Their titles are not shown
            // because legend items are hidden by default.
            addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_charging), dateList, (mIsCharging) ? nullList : pctBatteryFutureList, 0, 2);
        } else {
            addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_charging), dateListSparse, (mIsCharging) ? nullListSparse : pctBatteryFutureListSparse, 0, 2);
        }

        // Prediction while charging
        if(mSecondSeries == SecondSeries.OTHER){
            addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_charging), dateList, (mIsCharging) ? pctBatteryFutureList : nullList, 0, 3);
        } else {
            addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_charging), dateListSparse, (mIsCharging) ? pctBatteryFutureListSparse : nullListSparse, 0, 3);
        }

        float WIDTH_LINE_THIN = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mParentActivity.getResources().getDisplayMetrics());
        float WIDTH_LINE_NORMAL = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mParentActivity.getResources().getDisplayMetrics());
        float WIDTH_LINE_FAT = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mParentActivity.getResources().getDisplayMetrics());
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(0)).setLineWidth(WIDTH_LINE_NORMAL);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(1)).setLineWidth(WIDTH_LINE_NORMAL);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(2)).setLineWidth(WIDTH_LINE_THIN);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(3)).setLineWidth(WIDTH_LINE_THIN);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(2)).setStroke(BasicStroke.DASHED);
        ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(3)).setStroke(BasicStroke.DASHED);
        mRenderer.setYLabelsVerticalPadding(WIDTH_LINE_NORMAL);

        PointStyle defaultPointStyle = PointStyle.POINT;

        // Index where the mode's own series begin; the loop at the end restyles these.
        int startOfOtherSeries = 4;
        switch(mSecondSeries){
            // Series 4 to 11 are the state rows; rows for absent features get the all-gap list.
            // The axis runs from IDLE_VAL-1 to IDLE_VAL+10, 11000 to 11011, and the fat lines make
            // each row look like a bar.
            case OTHER:
                // Series index 4 to 11 are the state rows
                addXYSeries(mDataset, "", dateList, idleLightList, 1, 4);
                addXYSeries(mDataset, "", dateList, idleList, 1, 5);
                addXYSeries(mDataset, "", dateList, awakeList, 1, 6);
                addXYSeries(mDataset, "", dateList, screenDozeList, 1, 7);
                addXYSeries(mDataset, "", dateList, screenList, 1, 8);
                addXYSeries(mDataset, "", dateList, mHasWifi ? wifiList : nullList, 1, 9);
                addXYSeries(mDataset, "", dateList, mHasPhone ? inCallList : nullList, 1, 10);
                addXYSeries(mDataset, "", dateList, mHasGPS ? gpsList : nullList, 1, 11);
                setSecondYAxis(mRenderer, "", IDLE_VAL - 1, IDLE_VAL + 10);
                for(int seriesIndex = 4; seriesIndex <= 11; seriesIndex++){
                    ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(seriesIndex)).setLineWidth(WIDTH_LINE_FAT);
                }
                break;
            // Series beyond index 4 left from the OTHER or CPU modes are removed so they do not
            // stay on the chart.
            case RADIO:
                // Series index is 4
                addXYSeries(mDataset, mParentActivity.getResources().getString(R.string.chart_signal), dateListSparse, signalStrengthListSparse, 1, 4);
                while(mDataset.getSeriesCount() > 5){
                    mDataset.removeSeries(5);
                }
                // The axis spans the base value up to the base plus the number of bins.
                setSecondYAxis(mRenderer, mParentActivity.getResources().getString(R.string.chart_signal), BASE_SIGNAL_STRENGTH_VAL, BASE_SIGNAL_STRENGTH_VAL + NotifyingService.BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setLineWidth(WIDTH_LINE_NORMAL);
                break;
            // The axis gets 10 degrees of room on each side: a range of 25 to 40 shows 15 to 50.
            case TEMP:
                // Series index is 4
                String seriesTitle = !mShowTempCelcius ? mParentActivity.getResources().getString(R.string.chart_tempf) : mParentActivity.getResources().getString(R.string.chart_tempc);
                addXYSeries(mDataset,seriesTitle, dateListSparse, tempListSparse, 1, 4);
                while(mDataset.getSeriesCount() > 5){
                    mDataset.removeSeries(5);
                }
                setSecondYAxis(mRenderer, seriesTitle, minTemp-10, maxTemp+10);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setLineWidth(WIDTH_LINE_NORMAL);
                break;
            case RATE:
                // Series index is 4
                String rateTitle = mParentActivity.getResources().getString(R.string.chart_rateofchange);
                addXYSeries(mDataset, rateTitle, dateListSparse, rateOfChangeListSparse, 1, 4);
                while(mDataset.getSeriesCount() > 5){
                    mDataset.removeSeries(5);
                }
                // Two points per hour of room on each side; the range always includes 0.
                setSecondYAxis(mRenderer, rateTitle, minRateOfChange-2, maxRateOfChange+2);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setLineWidth(WIDTH_LINE_NORMAL);
                break;
            // CPU load goes on scale 0 and shares the 0-100 battery axis; the speed goes on scale
            // 1 with a floor of 0 and 0.1 of room on each side.
            case CPU:
                // Series index is 4 and 5 to show CPU utilization and CPU avg speed
                String cpuUtilTitle = mParentActivity.getResources().getString(R.string.chart_cpu_util);
                mRenderer.setYTitle(cpuUtilTitle);
                addXYSeries(mDataset, cpuUtilTitle, dateListSparse, cpuPctListSparse, 0, 4);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setLineWidth(WIDTH_LINE_NORMAL);
                String cpuMHzAvgTitle = mParentActivity.getResources().getString(R.string.chart_cpu_mhz);
                addXYSeries(mDataset, cpuMHzAvgTitle, dateListSparse, cpuMHzAvgListSparse, 1, 5);
                setSecondYAxis(mRenderer, cpuMHzAvgTitle, Math.max(0, minCpuMHzAvg-.1), maxCpuMHzAvg+.1);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(5)).setLineWidth(WIDTH_LINE_NORMAL);
                // Show legend items for both CPU series
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(5)).setShowLegendItem(true);
                ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(4)).setShowLegendItem(true);
                // Make room in the margin for the legend
                int[] margins = mRenderer.getMargins();
                margins[2] += mRenderer.getLegendTextSize();
                margins[2] += mIsSmallVersion ? 0  : WIDTH_LINE_FAT;
                mRenderer.setMargins(margins);

                // Remove any series left over from other modes
                while(mDataset.getSeriesCount() > 6){
                    mDataset.removeSeries(6);
                }
                break;
            default:
                while(mDataset.getSeriesCount() > 4){
                    mDataset.removeSeries(4);
                }
                break;
        }

        // The secondary series use plain, unfilled points
        for(int i=startOfOtherSeries; i < mRenderer.getSeriesRendererCount(); i++){
            ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(i)).setPointStyle(defaultPointStyle);
            ((XYSeriesRenderer)mRenderer.getSeriesRendererAt(i)).setFillPoints(false);
        }
    }

    /**
     * Sets titles, colours, label counts, horizontal-only pan and zoom, the initial visible range,
     * and the text labels of scale 1.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
                                    double beginTime, long beginChargeCycle, double currentTime, double finalEstimateTime, double yMin, double yMax, int axesColor, int labelsColor) {
        //
        // Set the chart and axis titles
        //
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);

        //
        // Set range of data displayed
        //
        renderer.setXAxisMin(beginTime);
        renderer.setXAxisMax(currentTime);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);

        //
        // Set the left-hand y scale colors
        //
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
        for (int scaleNumber = 0; scaleNumber < renderer.getScalesCount(); scaleNumber++) {
            renderer.setYLabelsColor(scaleNumber, labelsColor);
        }
        renderer.setXLabelsColor(labelsColor);

        //
        // label size
        //
        renderer.setXLabels(5);
        renderer.setYLabels(mIsSmallVersion == true ? 5 : 10);
        renderer.setShowGrid(false);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.CENTER);

        //
        // We always enable zooming...
        //
        renderer.setZoomButtonsVisible(true);
        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(true, false);

        //
        // Initial zoom: one day before the end of the data
        //
        if(mXAxisMinRemembered == Double.MIN_VALUE ){
            mXAxisMinRemembered = finalEstimateTime - ONE_DAY_MS;
            // Never start before the first data point
            final long TEN_MINUTES = 10 * 60 * 1000;
            mXAxisMinRemembered = mXAxisMinRemembered > beginTime ? mXAxisMinRemembered : beginTime;
            // Otherwise start 10 minutes before the last full discharge began
            mXAxisMinRemembered = mXAxisMinRemembered > beginChargeCycle ? mXAxisMinRemembered : beginChargeCycle - TEN_MINUTES;
        }
        // The view extends one hour past the end of real data, leaving room for the start of the
        // prediction.
        if(mXAxisMaxRemembered==Double.MAX_VALUE){
            mXAxisMaxRemembered = finalEstimateTime + 60*60*1000;
        }
        // Remembered values are kept across refreshes, so a range taken by
        // setSecondSeriesAndRefresh survives the rebuild.
        renderer.setRange(new double[]{mXAxisMinRemembered, mXAxisMaxRemembered, yMin, yMax});

        // Labels on the second y axis for the state rows and the signal levels

        double NO_SERIES_VAL = IDLE_VAL - 1;

        // Text labels on scale 1 for each state row; a row for an absent feature gets an empty
        // label.
        renderer.addYTextLabel(NO_SERIES_VAL, "", 1);

        renderer.addYTextLabel(IDLE_VAL, mParentActivity.getResources().getString(R.string.chart_idle), 1);

        renderer.addYTextLabel(AWAKE_VAL, mParentActivity.getResources().getString(R.string.chart_active), 1);
        renderer.addYTextLabel(SCREEN_DOZE_VAL, mParentActivity.getResources().getString(R.string.chart_screen_doze), 1);
        renderer.addYTextLabel(SCREEN_ON_VAL, mParentActivity.getResources().getString(R.string.chart_screen), 1);
        renderer.addYTextLabel(WIFI_ON_VAL, mHasWifi ? mParentActivity.getResources().getString(R.string.chart_wifi) : "", 1);
        renderer.addYTextLabel(IN_CALL_VAL, mHasPhone ? mParentActivity.getResources().getString(R.string.chart_incall) : "", 1);
        renderer.addYTextLabel(GPS_ON_VAL,  mHasGPS ? mParentActivity.getResources().getString(R.string.chart_gps) : "", 1);
        // Blank labels fill the positions above the GPS row up to the top of the OTHER axis.
        renderer.addYTextLabel(GPS_ON_VAL + 1, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL + 2, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL + 3, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL + 4, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL + 5, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL + 6, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL + 7, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL + 8, "", 1);
        renderer.addYTextLabel(GPS_ON_VAL + 9, "", 1);

        // Signal params
        renderer.addYTextLabel(10000, "", 1);
        renderer.addYTextLabel(10000.5, mParentActivity.getResources().getString(R.string.chart_unknown), 1);
        renderer.addYTextLabel(10001, mParentActivity.getResources().getString(R.string.chart_dim), 1);
        renderer.addYTextLabel(10001.5, "", 1);
        renderer.addYTextLabel(10002, mParentActivity.getResources().getString(R.string.chart_med), 1);
        renderer.addYTextLabel(10002.5, "", 1);
        renderer.addYTextLabel(10003, mParentActivity.getResources().getString(R.string.chart_high), 1);
        renderer.addYTextLabel(10003.5, "", 1);
        renderer.addYTextLabel(10004, mParentActivity.getResources().getString(R.string.chart_max), 1);
        renderer.addYTextLabel(10004.5, "", 1);
        renderer.addYTextLabel(10005, "", 1);

        // Phone signal
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL, mParentActivity.getResources().getString(R.string.chart_low), 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + 0.5, "", 1);
        int REAL_BINS_SIGNAL = (BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS - 1) / 2;
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + REAL_BINS_SIGNAL, mParentActivity.getResources().getString(R.string.chart_med), 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + REAL_BINS_SIGNAL + 0.5, "", 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS - 1, mParentActivity.getResources().getString(R.string.chart_high), 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS - 0.5, "", 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS, "", 1);
        renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS + 0.5, "", 1);
        for(int i = 1; i < BatteryStatsConstants.NUM_SIGNAL_STRENGTH_BINS-1; i++){
            if(i == REAL_BINS_SIGNAL)
                continue;

            renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + i, "", 1);
            renderer.addYTextLabel(BASE_SIGNAL_STRENGTH_VAL + i + 0.5, "", 1);
        }
    }

    /**
     * Sets the right-hand axis (scale 1); its x range is copied from scale 0, so it must run after
     * setChartSettings has set that range.
     */
    protected void setSecondYAxis(XYMultipleSeriesRenderer renderer, String title, double min, double max){
        renderer.setYTitle(title, 1);
        renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        renderer.setYLabelsAlign(Paint.Align.CENTER, 1);
        // Passing the current x range keeps both scales aligned on time.
        renderer.setRange(new double[]{renderer.getXAxisMin(), renderer.getXAxisMax(), min, max}, 1);

    }

    /**
     * Replaces all series renderers with one per colour; the count must cover every series index
     * updateChart uses, up to 11 in OTHER mode.
     */
    protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {

        int SMALL_TEXT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, mParentActivity.getResources().getDisplayMetrics());
        int MEDIUM_TEXT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mParentActivity.getResources().getDisplayMetrics());
        int HEADER_TEXT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, mParentActivity.getResources().getDisplayMetrics());
        int LEGEND_TEXT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, mParentActivity.getResources().getDisplayMetrics());
        int TOP_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mParentActivity.getResources().getDisplayMetrics());
        int AVAILABLE_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mParentActivity.getResources().getDisplayMetrics());
        int SIDE_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, mParentActivity.getResources().getDisplayMetrics());
        int BOTTOM_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mParentActivity.getResources().getDisplayMetrics());
        float POINT_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, mParentActivity.getResources().getDisplayMetrics());
        float WIDTH_LINE_NORMAL = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mParentActivity.getResources().getDisplayMetrics());

        renderer.setAxisTitleTextSize(mIsSmallVersion ? SMALL_TEXT : HEADER_TEXT);
        renderer.setChartTitleTextSize(HEADER_TEXT);
        renderer.setLabelsTextSize(mIsSmallVersion ? SMALL_TEXT : LEGEND_TEXT);
        renderer.setLegendTextSize(mIsSmallVersion ? SMALL_TEXT : LEGEND_TEXT);

        // The small variant also gets fixed zoom button sizes.
        if(mIsSmallVersion){
            renderer.setZoomButtonWidth(31.5f);
            renderer.setZoomButtonHeight(30);
        }

        renderer.setPointSize(POINT_SIZE);
        renderer.setMargins(new int[]{TOP_MARGIN, BOTTOM_MARGIN, SIDE_MARGIN * -1, SIDE_MARGIN});
        renderer.setMarginsColor(0x00FFFFFF);
        renderer.setBarSpacing(-0.1);

        renderer.setFitLegend(true);
        renderer.setShowLegend(true);

        int length = colors.length;
        renderer.removeAllRenderers();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            r.setLineWidth(WIDTH_LINE_NORMAL);
            // Legend items are hidden by default
            r.setShowLegendItem(false);
            renderer.addSeriesRenderer(r);
        }
    }

    /**
     * Adds a new series to the dataset, replacing the series at the index if there is one
     */
    public void addXYSeries(XYMultipleSeriesDataset dataset, String title, List<Double> xValues, List<Double> yValues,
                             int scaleNumber, int index) {
        XYSeries series = new XYSeries(title, scaleNumber);

        final int size = xValues.size();
        for (int k = 0; k < size; k++) {
            series.add(xValues.get(k), yValues.get(k));
        }

        // Replace the series at the index if it exists, otherwise add it at the end
        if(dataset.getSeriesCount() > index){
            dataset.removeSeries(index);
            dataset.addSeries(index, series);
        } else {
            dataset.addSeries(series);
        }
    }
}
