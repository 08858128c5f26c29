/*
 * Lists battery consumers ranked by a chosen metric, either per-app figures or kernel wakelocks,
 * in a RecyclerView whose metric is picked from an action-bar list navigation. onCreate binds to
 * NotifyingService, and the connection callback loads the stats, builds the sort selector and
 * status line, then calls updateList. onNavigationItemSelected maps the selector position to an
 * AppStatCompareTo value, or to null for kernel wakelocks, and rebuilds the list only when that
 * value changes. updateList turns the stats into row maps keyed ICON, NAME, UID, POWER_PERCENT and
 * RAW_VALUE, which MyAdapter binds. Uid labels and icons come from the PackageManager through a
 * static soft-referenced cache, and the chosen sort index survives a pause in a static field.
 */
package com.pellelix.bbm.lib.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.BatteryAveragePowerStats;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.AdViewWrapper;
import com.pellelix.bbm.lib.widget.ColorPreference;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Vector;

public class ProcSuckMonActivity extends AppCompatActivity implements ActionBar.OnNavigationListener
{
    /**
     * Uid-to-detail cache shared by every instance of the activity. The soft reference lets the
     * collector drop the whole map under memory pressure; getAndCacheUidDetail then starts a new
     * empty map and fills it again.
     */
    static private SoftReference<HashMap<Integer, UidToDetail>> msUidCache = null;
    /**
     * Formatted "since" status line. It is static so that onResume can put it back on the selector
     * adapter.
     */
    static private String mStatusText = null;
    /**
     * Navigation index saved in onPause and applied once by the service connection. A value of -1
     * means nothing is saved, and the POWER metric is then selected by default.
     */
    static private int SELECTED_NAV_ON_PAUSE = -1;
    /**
     * Keys of the name/value map built in the row click handler.
     */
    private static final String PROC_DETAIL_FOR = "APP_DETAIL_FOR";
    private static final String PROC_DETAIL_FOR_VAL = "APP_DETAIL_FOR_VAL";
    /**
     * Metric used to sort and label the rows. Null selects the kernel-wakelock view, and
     * updateList, onBindViewHolder and the click handler all branch on that null.
     */
    private  StatBean.AppStatCompareTo mViewByValue = StatBean.AppStatCompareTo.POWER;
    private SortItemSelectorAdapter mSortAdapter = null;
    private StatBean mStats = null;
    private boolean mUseDarkTheme = false;
    private boolean mIsRightToLeft =false;
    /**
     * Set in onCreate from the GPS system feature. It picks the selector text array and moves the
     * kernel-wakelock position in onNavigationItemSelected.
     */
    private boolean mIncludeGPS=true;
    private final AdViewWrapper mAdView = new AdViewWrapper();
    private NotifyingService mNotifyingService = null;


    /**
     * mStats stays null until this callback runs, so every updateList call made before it returns
     * at once. The callback is where the selector, the title and the first real list are built.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder bndr) {
            mNotifyingService = ((NotifyingService.NotifyingServiceBinder) bndr).getService();

            //use the most up-to-date stats if available, otherwise ask the service
            if (NotifyingService.LATEST_STATS!=null)
                mStats = NotifyingService.LATEST_STATS;
            else
                mStats = mNotifyingService.getStats();
            // With a reference snapshot present, the shown values become the difference between
            // the current stats and that snapshot, so the list counts from the custom reference
            // point.
            if (NotifyingService.STAT_REF!=null){
                mStats=StatBean.diffBean(mStats,NotifyingService.STAT_REF);
            }

            // registerReceiver with a null receiver only returns the current sticky battery intent
            // and registers nothing. When the drain helper reports a positive percent, that
            // intent's level is replaced by it on a scale of 100.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int percentDrain = Utilities.getMotorolaPercentDrain();
            if (percentDrain>0){
                batteryIntent.putExtra(BatteryManager.EXTRA_LEVEL, percentDrain);
                batteryIntent.putExtra(BatteryManager.EXTRA_SCALE, 100);
            }

            // Time span the stats cover, in milliseconds. It is turned into seconds for the status
            // line below.
            long sinceTime = mStats.batRealtimeSinceMs;
            //get ref. time
            boolean plugged = false;
            final String stats_since = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("preferences_stats_since_title", "stats_since_unplugged");
            // plugged is true only for the screen-off setting. The full-charge setting and every
            // other value leave it false.
            if (!"stats_since_full_charge".equals(stats_since))
                plugged = "stats_since_screen_off".equals(stats_since);

            // Title precedence: screen-off first, then a custom reference snapshot, then full
            // charge, else unplugged. For example, full charge with STAT_REF set shows the custom
            // title.
            int titleId = R.string.stats_since_unplugged;
            if (plugged)
                titleId = R.string.stats_since_screen_off;
            else if (NotifyingService.STAT_REF!=null)
                titleId = R.string.stats_since_custom;
            else if ("stats_since_full_charge".equals(stats_since)){
                titleId = R.string.stats_since_charged;
            }
            final ActionBar actionBar = getSupportActionBar();
            // The kitkat array overrides the no-GPS array whenever the stats are not based on
            // Android's per-app stats, even on a device without GPS.
            int selector = R.array.procsuckmon_viewby_text;
            if (!mIncludeGPS)
                selector= R.array.procsuckmon_viewby_text_nogps;
            if (!mStats.isBasedOnAndroidStatsForApps)
                selector = R.array.procsuckmon_viewby_text_kitkat;

            CharSequence[] texts = getResources().getTextArray(selector);
            // With no kernel wakelocks the last entry is dropped. This relies on the
            // kernel-wakelock item being last in each of the three arrays.
            if (mStats.kernelWakelocks.isEmpty())
                texts = Arrays.copyOf(texts,texts.length-1);
            // A dark overlay on the action bar's themed context styles the selector text.
            ContextThemeWrapper context = new ContextThemeWrapper(getSupportActionBar().getThemedContext(),
                    R.style.ThemeOverlay_AppCompat_Dark);
            mSortAdapter = new SortItemSelectorAdapter(context, R.layout.action_bar_selector_doublerow, texts);
            mSortAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(mSortAdapter, ProcSuckMonActivity.this);
            // The saved index is consumed and reset to -1, so it is applied only once.
            if (SELECTED_NAV_ON_PAUSE >=0) {
                getSupportActionBar().setSelectedNavigationItem(SELECTED_NAV_ON_PAUSE);
                SELECTED_NAV_ON_PAUSE = -1;
            } else {
                //default sort
                actionBar.setSelectedNavigationItem(StatBean.AppStatCompareTo.POWER.ordinal());
            }

            actionBar.setDisplayShowTitleEnabled(false);

            //format status text
            mStatusText =  String.format(getText(R.string.process_suck_mon_title_suffix).toString(),
                    Utilities.createTimeString((int) (sinceTime / 1000), getApplicationContext(),false), getText(titleId).toString());

            //format title
            setTitle(String.format(getText(R.string.process_suck_mon_title_prefix).toString(),mSortAdapter.getItem(0)));
            mSortAdapter.setStatusText(mStatusText);
            // mStats is set by now, so this call builds the first list.
            updateList();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mNotifyingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is read from preferences and applied before super.onCreate and setContentView,
        // so the layout inflates with it.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        ColorPreference.ColorPreferenceValue appThemeColor = new ColorPreference.ColorPreferenceValue(this,sp.getString("preferences_app_theme", ""));

        mUseDarkTheme=appThemeColor.isDarkAppTheme();
        setTheme(Utilities.getTheme(this,appThemeColor));

        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The index field is static, so a fresh launch clears any value left by an earlier
        // instance. A recreation that has saved state keeps it.
        if (savedInstanceState==null)
            SELECTED_NAV_ON_PAUSE=-1;
        Intent intent = new Intent(this, NotifyingService.class);
        // Binding is asynchronous. The list is filled later, in onServiceConnected.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.process_suck_mon);
        PackageManager pkm = getPackageManager();
        mIncludeGPS = pkm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        // Layout direction is only available from API 17. On older versions left-to-right is
        // assumed, and MyAdapter uses this flag to pick the arrow drawable.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mIsRightToLeft=  (getResources().getConfiguration().getLayoutDirection()== View.LAYOUT_DIRECTION_RTL);
        } else
            mIsRightToLeft=false;



        mAdView.loadAd((FrameLayout)findViewById(R.id.idAdLayout),this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.idAppList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        TextView procSuckMonHeader = (TextView)findViewById(R.id.procSuckMonHeader);

        // Without stats the header is cleared. Otherwise updateList is called, but it returns at
        // once while mStats is still null, since only the service connection sets it.
        if (NotifyingService.LATEST_STATS==null || NotifyingService.LATEST_STATS.appStats.size()<1)
        {
            procSuckMonHeader.setText("");
            return;
        }

        updateList();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Rebuilds the rows from mStats for the current metric, or for kernel wakelocks when
     * mViewByValue is null. It then installs a new MyAdapter and swaps the list and the empty
     * view.
     */
    private void updateList()
    {
        if (mStats ==null)
            return;

        final TextView procSuckMonHeader = (TextView)findViewById(R.id.procSuckMonHeader);
        final List<Map<String,?>> data = new Vector<Map<String,?>>();

        // Sum of the raw values of the rows, used as the denominator of each row's progress bar.
        double totalPowerValue=0f;

        if (mViewByValue != null) {

            final double since_drain = mStats.powerSince;
            double totalAppPower=0d;

            // Sets the compare value that the sort below uses on each app bean. The loop stops at
            // the first bean that already has the value, on the basis that all beans are switched
            // together.
            for (StatBean.AppStatBean rawStat : mStats.appStats.values()) {
                if (rawStat.compareToValue != mViewByValue) {
                    rawStat.compareToValue = mViewByValue;
                } else {
                    break;
                }
            }

            SortedSet<Map.Entry<Integer, StatBean.AppStatBean>> entries = Utilities.entriesSortedByValues(mStats.appStats);

            for (Map.Entry<Integer, StatBean.AppStatBean> app : entries)
            {
                // Uid -1 and apps with no positive power are skipped in every metric, including
                // the time and byte metrics.
                if (app.getKey()==-1 || (app.getValue()).getAppPower()<=0)
                    continue;
                // The percent is the share of powerSince. For example, 12.5 out of 250 gives 5%.
                double percent = ((app.getValue()).getAppPower()) / since_drain * 100d;//raw percent
                // The header total sums the power of every listed app, whatever metric is
                // selected.
                totalAppPower+=(app.getValue().getAppPower());
                UidToDetail uidToDetail = getAndCacheUidDetail(app.getKey(),getApplicationContext());

                // The name is written into the cached detail object, so the fallback persists in
                // the cache. Uids below 10000 are wrapped in the system label string around the
                // first process name.
                if (uidToDetail.name==null){
                    String name = "";
                    if ((app.getValue()).appProcNames.size()>0)
                        name = app.getValue().appProcNames.get(0);
                    if (uidToDetail.uid<10000)
                        name= getApplicationContext().getString(R.string.process_suck_mon_android_system,name);
                    uidToDetail.name=name;
                }

                if (uidToDetail.icon == 0)
                    uidToDetail.icon = R.drawable.ic_power_system;

                String statText ="";
                boolean addNode = true;
                double rawValue = 0d;
                // Each case computes rawValue, the shown text and whether the row is kept. The
                // time cases floor to whole seconds: 1999 ms gives 1 s, while 999 ms gives 0 and
                // hides the row.
                switch (mViewByValue) {
                    case POWER:
                        percent = ((app.getValue()).getAppPower()) / since_drain * 100d;//raw percent
                        rawValue = percent;
                        statText=String.format("%1$.1f%%", percent);
                        addNode=(percent!=0d);
                        break;
                    case CPU:
                        rawValue = (int) Math.floor((app.getValue()).cpuUsageMs / 1000d);
                        addNode=(rawValue!=0f);
                        statText=Utilities.createTimeString(rawValue,getApplicationContext());
                        break;
                    case CPU_MINUS_FOREGROUND:
                        rawValue = (int)Math.floor(((app.getValue()).cpuUsageMs - app.getValue().cpuUsageForegroundMs) / 1000d);
                        addNode=(rawValue!=0f);
                        statText=Utilities.createTimeString(rawValue,getApplicationContext());
                        break;
                    case WAKE_LOCK:
                        rawValue = (int) Math.floor((app.getValue()).partialWakeLockMs / 1000d);
                        addNode=(rawValue!=0f);
                        statText=Utilities.createTimeString(rawValue,getApplicationContext());
                        break;
                    case WIFI_ON:
                        rawValue = (int) Math.floor((app.getValue()).wifiOnMs / 1000L);
                        addNode=(rawValue!=0f);
                        statText=Utilities.createTimeString(rawValue,getApplicationContext());
                        break;
                    case GPS:
                        rawValue = (int)Math.floor((app.getValue()).sensorGpsMs/1000.0);
                        addNode=(rawValue!=0D);
                        statText=Utilities.createTimeString(rawValue,getApplicationContext());
                        break;
                    case POWER_MINUS_CPU_FOREGROUND:
                        percent = (app.getValue().getAppPower()-app.getValue().appPowerCpuForeground) / since_drain * 100d;//raw percent
                        rawValue = percent;
                        statText=String.format("%1$.1f%%", percent);
                        addNode=(percent!=0d);
                        break;
                    case OTHER_SENSORS:
                        rawValue = (int)Math.floor((app.getValue()).totalOtherSensorsUsed()/1000.0);
                        addNode=(rawValue!=0D);
                        statText=Utilities.createTimeString(rawValue,getApplicationContext());
                        break;
                    case TOTAL_BYTES:
                        // Received and sent bytes are summed. The result is kept as a double for
                        // the bar and cast back to long for the byte text.
                        rawValue= (long)(app.getValue().bytesReceived + app.getValue().bytesSent);
                        addNode=(rawValue!=0D);
                        statText=Utilities.createByteString(this, (long) rawValue);
                        break;
                    case NUM_WAKEUPS:
                        rawValue = app.getValue().numWakeups;
                        addNode=(rawValue!=0D);
                        statText=Integer.toString(app.getValue().numWakeups);
                        break;
                }
                // In every case a row is hidden only when its rawValue is zero, so the total
                // matches the sum over the shown rows.
                totalPowerValue+=rawValue;
                if (!addNode)
                    continue;
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("ICON", uidToDetail);            //consumer icon

                String procName = uidToDetail.name;

                // A blank or null name falls back to the package that supplies the icon.
                item.put("NAME",( procName==null||procName.trim().equals("")?uidToDetail.packageName:uidToDetail.name)); //consumer name
                // The uid is stored as a string and parsed back to int in onBindViewHolder.
                item.put("UID",String.valueOf(uidToDetail.uid));   //parm
                item.put("POWER_PERCENT",statText);
                item.put("RAW_VALUE",rawValue);
                data.add(item);
            }
            // The header shows total app power as a percent of powerSince.
            procSuckMonHeader.setText(String.format(getText(R.string.process_suck_mon_header).toString(), (totalAppPower/ since_drain * 100d)));
        } else { //render kernel wakelocks
            // Every wakelock row shares one detail object whose icon comes from the theme's idle
            // attribute.
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.bbm_ic_settings_phone_idle,tv, true);
            UidToDetail kernelWakelock = new UidToDetail();
            kernelWakelock.icon=tv.resourceId;
            // The static compare selector must be set before sorting. Entries sort by sleep time
            // first; if the top entry's sleep time is zero, they are sorted again by total time
            // and total times are shown.
            StatBean.sKernelLockCompareToValue= StatBean.KernelLockCompareTo.SLEEP_TIME_LOCKED;
            SortedSet<Map.Entry<String, StatBean.KernelLockBean>> sorted =Utilities.entriesSortedByValues(mStats.kernelWakelocks);

            boolean useTotalTime=false;
            if ((!sorted.isEmpty()) && sorted.first().getValue().m_wakelockSleepTime==0){
                useTotalTime=true;
                StatBean.sKernelLockCompareToValue= StatBean.KernelLockCompareTo.TOTAL_TIME_LOCKED;
                sorted = Utilities.entriesSortedByValues(mStats.kernelWakelocks);
            }


            for (Map.Entry<String, StatBean.KernelLockBean> wakelock : sorted) {
                String lockName = wakelock.getKey();
                // Both of these lock names are shown with the user-apps label.
                if ("PowerManagerService".equals(lockName) || "PowerManagerService.WakeLocks".equals(lockName))
                    lockName = getResources().getString(R.string.procsuckmon_wakelock_user_apps);
                StatBean.KernelLockBean stat =wakelock.getValue();

                long lockTimeMs =  useTotalTime?stat.m_wakelockTotalTime:stat.m_wakelockSleepTime;

                if (lockTimeMs <=0)
                    continue;

                Map<String, Object> item= new HashMap<String, Object>();
                item.put("ICON", kernelWakelock);            //consumer icon

                item.put("NAME",lockName);  //consumer name
                // For wakelock rows, UID holds the wakelock name, which the click handler sends as
                // wakelock_name.
                item.put("UID",stat.m_wakelockName);   //parm
                // Integer division drops the milliseconds. For example, 61500 ms gives 61 s.
                double lockTimeSecs = (int)Math.floor(lockTimeMs /1000L);//lock time in seconds
                item.put("POWER_PERCENT",Utilities.createTimeString(lockTimeSecs,getApplicationContext()));
                item.put("RAW_VALUE",new Double(lockTimeSecs));
                data.add(item);
                totalPowerValue+=lockTimeSecs;
            }
            procSuckMonHeader.setText(R.string.procsuckmon_viewby_kernel_wakelocks);
        }

        // A new adapter is installed on every rebuild, carrying the total its bars are scaled
        // against.
        final MyAdapter adapter = new MyAdapter(data,totalPowerValue);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.idAppList);
        recyclerView.setAdapter(adapter);
        // The empty view and the list are shown alternately, depending on whether any row was
        // built.
        findViewById(android.R.id.empty).setVisibility(data.isEmpty()?View.VISIBLE:View.GONE);
        recyclerView.setVisibility(data.isEmpty()?View.GONE:View.VISIBLE);

    }
    @Override
    protected void onDestroy()
    {
        // The ad is destroyed before super.onDestroy, and the service is unbound after it.
        mAdView.destroy();
        super.onDestroy();
        unbindService(mServiceConnection);
    }

    /**
     * Resolves a uid to its name, icon and package labels, returning the cached entry when there
     * is one. Without packages, uid 0 and -2 get fixed labels and other uids get getNameForUid.
     * One package uses its label. With several packages, the first shared-user label found is
     * used; otherwise name stays null and updateList fills it. The icon comes from the last
     * package with one, overridden by the shared-user package's icon.
     */
    static protected UidToDetail getAndCacheUidDetail(int uid, Context context){
        HashMap<Integer,UidToDetail> sHashToUid = msUidCache!=null?msUidCache.get():null;
        if (sHashToUid==null)
            sHashToUid= new HashMap<Integer, UidToDetail>();

        if (sHashToUid.containsKey(uid)){
            return sHashToUid.get(uid);
        }
        String name=null;
        PackageManager pkm = context.getPackageManager();

        String[] packages=null;
        // Map from packages to apps
        try {
            // A SecurityException is treated as a uid with no packages.
            packages = pkm.getPackagesForUid(uid);
        } catch (SecurityException se) {
            packages = null;
        }

        String baseIconPackage = null;
        int icon=0;
        HashMap<String,String> packageMap=new HashMap<String, String>();

        if (packages == null) {
            if (uid == 0) {
                name= context.getResources().getString(R.string.process_kernel_label);
            } else if (uid == -2) {
                name = context.getResources().getString(R.string.procsuckmon_unacounted_cpu_label);
            } else {
                name = pkm.getNameForUid(uid);
            }
        } else {

            // The copy keeps the package names in packages while appNames is turned into labels.
            String[] appNames = new String[packages.length];
            System.arraycopy(packages, 0, appNames, 0, packages.length);
            // Convert package names to user-facing labels where possible
            for (int k = 0; k < appNames.length; k++) {
                try {
                    ApplicationInfo ai = pkm.getApplicationInfo(appNames[k], 0);
                    CharSequence label = ai.loadLabel(pkm);
                    if (label != null) {
                        appNames[k] = label.toString();
                    }
                    // Only packages whose lookup succeeds get a map entry. A failed lookup leaves
                    // the package name in appNames[k].
                    packageMap.put(packages[k],appNames[k]);
                    if (ai.icon!=0) {
                        icon = ai.icon;
                        baseIconPackage= packages[k];
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            // A single package uses its label, or its package name when the lookup failed.
            if (appNames.length == 1) {
                name= appNames[0];
            } else {
                // Look for an official name for this UID.
                for (String pkgName : packages) {
                    try {
                        PackageInfo pi = pkm.getPackageInfo(pkgName, 0);
                        if (pi.sharedUserLabel != 0) {
                            CharSequence nm = pkm.getText(pkgName,
                            pi.sharedUserLabel, pi.applicationInfo);
                            if (nm != null) {
                                name = nm.toString();
                                if (pi.applicationInfo.icon!=0) {
                                    icon = pi.applicationInfo.icon;
                                    baseIconPackage= pkgName;
                                }
                                break;
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
        }

        UidToDetail detail = new UidToDetail();
        detail.uid=uid;
        detail.name=name;
        detail.icon=icon;
        detail.packageName=baseIconPackage;
        detail.packageNames=packageMap;
        sHashToUid.put(uid,detail);

        // A new soft reference wraps the same map each time, so the map stays reachable as long as
        // the field holds it.
        msUidCache= new SoftReference<HashMap<Integer, UidToDetail>>(sHashToUid);

        return detail;

    }

    /**
     * Adapter for the action-bar selector. Its collapsed view shows "title prefix + item" above
     * the shared status line; the dropdown layout is set separately by the caller.
     */
    static class SortItemSelectorAdapter extends ArrayAdapter<CharSequence>
    {
        private CharSequence mStatusText="";
        public SortItemSelectorAdapter(Context ctx, int resource,
                                       CharSequence[] text) {
            super(ctx, resource, android.R.id.text1, text);
        }
        /**
         * Every collapsed view shows this text. It is set after construction, once the stats have
         * been formatted.
         */
        public void setStatusText(CharSequence statusText){
            mStatusText=statusText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The shrink below is applied only to newly inflated views; applying it to recycled
            // ones would shrink the text again on each reuse.
            final boolean inflated = convertView == null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.action_bar_selector_doublerow,
                        parent, false);
            }
            final String title=parent.getResources().getString(R.string.process_suck_mon_title_prefix,getItem(position));
            final TextView statusTextView = (TextView) convertView.findViewById(android.R.id.text1);
            final TextView titleTextView = (TextView) convertView.findViewById(R.id.action_bar_title);
            titleTextView.setText(title);
            statusTextView.setText(mStatusText);
            final Resources resources = getContext().getResources();
            // Text size is reduced to 90% once, on a newly inflated view, and turned from pixels back
            // to density units for setTextSize. For example, 32 px at 320 dpi gives 14.4.
            if (inflated)
                titleTextView.setTextSize((titleTextView.getTextSize()*0.9f)/(resources.getDisplayMetrics().densityDpi/160.0f));
            return convertView;
        }

    }
    /**
     * Per-uid name, icon and package labels, shared between the static cache and the rows.
     * drawableIcon is resolved once and reused.
     */
    static class UidToDetail{
        int uid;
        String name;
        int icon;
        String packageName; //name of package for which icons are defined
        HashMap<String,String> packageNames=new HashMap<String,String>();  //app names indexed by package name
        Drawable drawableIcon=null;

        /**
         * The drawable is resolved once and kept. Package icons are loaded through the owning
         * package, and the default activity icon is the fallback. When newCopy is true, a new
         * drawable copy is set instead of the shared one.
         */
        void loadIcon(ImageView imageView, boolean newCopy){

            if (drawableIcon==null && imageView!=null){
                Context context=imageView.getContext();
                if (icon!=0){
                    Drawable dr = null;
                    if (packageName!=null)
                        dr= context.getPackageManager().getDrawable(packageName, icon, null);
                    else
                        dr= context.getResources().getDrawable(icon);
                    if (dr!=null)
                        drawableIcon=dr;
                }

                if (drawableIcon==null){
                    drawableIcon=context.getPackageManager().getDefaultActivityIcon();
                }
             }
            // newDrawable gives an independent instance whose state changes do not affect other
            // users. The adapter passes false, so its rows share one drawable.
            if (newCopy)
                imageView.setImageDrawable(drawableIcon.getConstantState().newDrawable());
            else
                imageView.setImageDrawable(drawableIcon);
        }
    }
    /**
     * Maps the selector position to a metric and reloads the list only when the metric changes. It
     * always returns true.
     */
    public boolean onNavigationItemSelected(int position, long itemId) {
        boolean reloadList=false;
        Context applicationContext = getApplicationContext();
        BatteryAveragePowerStats.getInstance(false, applicationContext);
        //convert if version is not ready for PROC STATS


        if (!mStats.isBasedOnAndroidStatsForApps){
            // Without Android's per-app stats the list shows fewer entries, so the position is
            // mapped onto the enum ordinal it stands for: 0 to 0, 1 to 2, 2 to 4, 3 to 9 (the
            // kernel-wakelock spot, 8 without GPS). Any
            // other position passes through unchanged. This mapping must track the order of the
            // kitkat text array.
            switch (position) {
                case 0:
                    position = 0;
                    break;
                case 1:
                    position = 2;
                    break;
                case 2:
                    position = 4;
                    break;
                case 3:
                    position = mIncludeGPS ? 9 : 8;
                    break;
            }
        }

        // Positions are compared with enum ordinals, so the selector arrays must follow enum
        // order. GPS matches only when GPS is present. Kernel wakelocks sit at the GPS ordinal
        // plus one with GPS, and at the GPS ordinal without it.
        if (position == StatBean.AppStatCompareTo.POWER.ordinal()) {
            if (mViewByValue!= StatBean.AppStatCompareTo.POWER)
                reloadList=true;
            mViewByValue = StatBean.AppStatCompareTo.POWER;
        } else if (position == StatBean.AppStatCompareTo.POWER_MINUS_CPU_FOREGROUND.ordinal()){
            if (mViewByValue!= StatBean.AppStatCompareTo.POWER_MINUS_CPU_FOREGROUND)
                reloadList=true;
            mViewByValue = StatBean.AppStatCompareTo.POWER_MINUS_CPU_FOREGROUND;
        } else if (position == StatBean.AppStatCompareTo.CPU.ordinal()) {
            if (mViewByValue!= StatBean.AppStatCompareTo.CPU)
                reloadList=true;
            mViewByValue = StatBean.AppStatCompareTo.CPU;
        } else if (position == StatBean.AppStatCompareTo.CPU_MINUS_FOREGROUND.ordinal()){
            if (mViewByValue!= StatBean.AppStatCompareTo.CPU_MINUS_FOREGROUND)
                reloadList=true;
            mViewByValue = StatBean.AppStatCompareTo.CPU_MINUS_FOREGROUND;
        } else if (position == StatBean.AppStatCompareTo.OTHER_SENSORS.ordinal()){
            if (mViewByValue!= StatBean.AppStatCompareTo.OTHER_SENSORS)
                reloadList=true;
            mViewByValue = StatBean.AppStatCompareTo.OTHER_SENSORS;
        } else if (position == StatBean.AppStatCompareTo.TOTAL_BYTES.ordinal()){
            if (mViewByValue!= StatBean.AppStatCompareTo.TOTAL_BYTES)
                reloadList=true;
            mViewByValue = StatBean.AppStatCompareTo.TOTAL_BYTES;
        } else if (position == StatBean.AppStatCompareTo.WAKE_LOCK.ordinal()) {
            if (mViewByValue!= StatBean.AppStatCompareTo.WAKE_LOCK)
                reloadList=true;
            mViewByValue = StatBean.AppStatCompareTo.WAKE_LOCK;
        } else if (position == StatBean.AppStatCompareTo.NUM_WAKEUPS.ordinal()) {
            if (mViewByValue!= StatBean.AppStatCompareTo.NUM_WAKEUPS)
                reloadList=true;
            mViewByValue = StatBean.AppStatCompareTo.NUM_WAKEUPS;
        } else if ( mIncludeGPS &&  position == StatBean.AppStatCompareTo.GPS.ordinal())
        {
            if (mViewByValue!= StatBean.AppStatCompareTo.GPS)
                reloadList=true;
            mViewByValue = StatBean.AppStatCompareTo.GPS;
        } else  if (( mIncludeGPS &&  position == StatBean.AppStatCompareTo.GPS.ordinal()+1) ||
                    (!mIncludeGPS && position == StatBean.AppStatCompareTo.GPS.ordinal())){
            // Kernel wakelocks are shown when mViewByValue is null.
            if (mViewByValue!=null)
                reloadList=true;
            mViewByValue=null;  //kernel wake lock
        }
        if (reloadList)
            updateList();
        return true;
    }

    /**
     * Binds the row maps built by updateList. Each row's progress bar shows its raw value as a
     * share of mTotalRawValue.
     */
    public  class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private final List<Map<String, ?>> mDataset;
        private double mTotalRawValue=0;
        public  class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View v) {
                super(v);
            }
        }
        public MyAdapter(List<Map<String, ?>> dataset,double totalRawValue){
            mDataset=dataset;
            mTotalRawValue=totalRawValue;
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.process_suck_mon_row, parent, false);
            // The arrow drawable follows the dark or light theme and points left in right-to-left
            // layouts.
            int bgId = mUseDarkTheme?R.drawable.arrow_right_dark:R.drawable.arrow_right_light;
            if (mIsRightToLeft)
                bgId =  mUseDarkTheme?R.drawable.arrow_left_dark:R.drawable.arrow_left_light;
            v.findViewById(R.id.idInternalTable).setBackgroundResource(bgId);
            return new ViewHolder(v);
        }
         @Override
         public void onBindViewHolder(ViewHolder holder, int position) {
             Map<String, ?> data = mDataset.get(position);
             int procUid=0;
             final String appName = (String) data.get("NAME");
             final String powerUtilized = (String) data.get("POWER_PERCENT");
             final String kernelWakelockID;
             // The meaning of UID depends on the activity's current metric. This holds because
             // updateList rebuilds the rows whenever that metric changes.
             if (ProcSuckMonActivity.this.mViewByValue != null){
                 procUid = Integer.parseInt((String) data.get("UID"));
                 kernelWakelockID=null;
             } else {
                 procUid=0;
                 kernelWakelockID=(String) data.get("UID");
             }

             final int procUidFinal = procUid;

             // The stats go to StatBeanSharer before AppDetailActivity starts. The extras carry
             // either the uid or the wakelock name, depending on the view.
             holder.itemView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     Intent intent = new Intent().setClass(ProcSuckMonActivity.this, AppDetailActivity.class);
                     // An empty StatBean is shared when no stats have been loaded.
                     final StatBean statBeanToPost = (mStats!=null?mStats:new StatBean());
                     StatBeanSharer.getInstance().setStatBean(statBeanToPost);
                     if (ProcSuckMonActivity.this.mViewByValue !=null){
                         intent.putExtra("uid", procUidFinal);
                         intent.putExtra("is_app_stat", Boolean.TRUE);
                     } else{
                         intent.putExtra("is_wakelock_stat", Boolean.TRUE);
                         intent.putExtra("wakelock_name", kernelWakelockID);
                     }

                     HashMap<String, String> map = new HashMap<String, String>();
                     map.put(PROC_DETAIL_FOR, appName);
                     map.put(PROC_DETAIL_FOR_VAL, powerUtilized);
                     startActivity(intent);
                 }
             });
             UidToDetail uidToDetail = (UidToDetail) data.get("ICON");
             uidToDetail.loadIcon((ImageView) holder.itemView.findViewById(R.id.procIcon),false);

             ((TextView) holder.itemView.findViewById(R.id.procName)).setText(appName);
             ((TextView) holder.itemView.findViewById(R.id.procPowerUtilized)).setText(powerUtilized);
             // The bar shows the row's share of the total. For example, a raw value of 30 out of a
             // total of 120 gives 25.
             double percent = ((Double) data.get("RAW_VALUE"))/mTotalRawValue * 100.0d;

             ((ProgressBar)holder.itemView.findViewById(R.id.idPercentBar)).setProgress((int)percent);
         }

         @Override
         public int getItemCount() {
             return mDataset.size();
         }
     }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
        // The static status text is put back on the selector adapter when one exists.
        if (mSortAdapter!=null && mStatusText!=null)
            mSortAdapter.setStatusText(mStatusText);
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
        // The selected index is stored statically so that a recreated activity with saved state
        // can restore it in onServiceConnected.
        SELECTED_NAV_ON_PAUSE = getSupportActionBar().getSelectedNavigationIndex();
    }

}
