package com.pellelix.bbm.lib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.activities.MainActivity;
import com.pellelix.bbm.lib.widget.AlarmPreference;
import com.pellelix.bbm.rootcompanion.IBatteryStatsService;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This service keeps the latest battery intent, stats and log in static fields. It rebuilds the
 * notification, widgets, DashClock data and alarms from them.
 */
public class NotifyingService extends Service{
	public static final String TAG = NotifyingService.class.getName();
	public static Intent LATEST_BATTERY_INTENT = null;
	public static List<String> BATTERY_LOG = new ArrayList<String>();
	private Calendar mLastLogWrite=null;
	public static  boolean SEND_ANON_STATS = true;
	private NotificationManager mNM;
	private final ReentrantLock mNotificationLock = new ReentrantLock();
	public static StatBean LATEST_STATS;
	public static StatBean LATEST_STATS_UNPLUGGED_REF;
	public static StatTrackerBean STAT_TRACKER;

	public static StatTrackerBean STAT_TRACKER_HISTORY_ONLY;
	public static StatBean STAT_REF;
	private static int BAT_NOTIFICATIONS;
	private static final int BAT_CHARGE_WARNINGS;
	private static final int BAT_HOT_WARNINGS;
	private static final int BAT_OVERVOLTAGE_WARNINGS;
	private static final int BAT_DISCHARGE_WARNINGS;
    public static int DEFAULT_SYSTEM_BATTERY_ICON;

	public static enum EBatteryInfoServiceState{
		NORMAL,
		HELPER_SERVICE_CONNECTED,
		HELPER_SERVICE_DISCONNECTED,
		HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION,
		HELPER_SERVICE_NOT_NEEDED,
		HELPER_SERVICE_NONE,
		NOT_INITIALIZED
	}
	
	public EBatteryInfoServiceState mBatteryInfoServiceState = EBatteryInfoServiceState.NOT_INITIALIZED; 
	private long mTimeChargeStarted=0;
	private int mLevelChargeStarted=0;
	private String mNMIPackageName = null;
	private BatteryManager mBatteryManagerService = null;
	private String mIconTheme = "batt_theme3";
	private boolean mIconThemeShowOverlay = false;
	private boolean mIconThemeShowOverlayHideFullscreen = false;
	private String mOverlayService = null;
	private boolean mUseCustomReferenceStats= false;
	private boolean mUseCustomReferenceStatsScreenOff= false;
	private int mNumMinToCalculateTimeLeftPref = 5;
	private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryChargingAlarms = new ArrayList<AlarmPreference.AlarmPreferenceSetting>(); 
	private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryDischargingAlarms = new ArrayList<AlarmPreference.AlarmPreferenceSetting>(); 
	private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryHotAlarms = new ArrayList<AlarmPreference.AlarmPreferenceSetting>(); 
	private AlarmPreference.AlarmPreferenceSetting mBatteryOverheatAlarm = null;
	private AlarmPreference.AlarmPreferenceSetting mBatteryOvervoltageAlarm = null;
	private boolean mShowTempCelcius = false;
	private boolean mShowTimeLeftOnWidget = true;
	private boolean mShowVoltageOnWidget = true;
	private boolean mShowTempOnWidget = true;
	private boolean mShowChargingAnim = Build.VERSION.SDK_INT >= 15;
	private boolean mLastUsedLocalStats = false;
	private int mColorPrimaryDark = 0;
	private ContextThemeWrapper mContextThemeWrapper = null;
	private float mOneTenSP = 0;
	private float m5dp = 0;
	private boolean mSwitchedPowerSource = false;
	private boolean mIsStillCalculatingTimeLeft = false;
	private boolean mShouldRegetStatsRefresh = false;
	HashMap<String,Boolean> mSupportsChargingIcon = new HashMap<String,Boolean>();
	HashMap<String,Boolean> mSupportsLargeAssetIcon = new HashMap<String,Boolean>();	
	private IBatteryStatsService mKitKatBatteryStatsService = null;
	private IExtension mDashClockExtensionService = null;
	static ExtensionData LATEST_DASH_CLOCK_EXTENSION_DATA;
	private static final DecimalFormat DECIMAL_FORMAT_TWO_DIGIT;

	/**
	 * Updates the battery notification, the widgets, the DashClock data and the battery alarms
	 * from the latest battery intent.
	 */
	@SuppressLint("NewApi")
	public void showNotification(Intent intent,boolean checkChanges) {
		
		// Only one update runs at a time. The lock is released in the finally block, so it is
		// freed on the early returns and when an exception is caught.
		mNotificationLock.lock();
		try{
			if (intent==null){
				intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
			
			// The previous intent is kept so the level and plug state can be compared. The very
			// first call only records the intent and returns, so nothing is shown until a second
			// battery intent arrives.
			final Intent oldIntent = LATEST_BATTERY_INTENT;
			LATEST_BATTERY_INTENT = intent;


			if (oldIntent==null){
				return;
			}
			
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			Bundle localIntentExtras = intent.getExtras();
			Bundle oldIntentExtras = oldIntent.getExtras();
			final int level = localIntentExtras.getInt(BatteryManager.EXTRA_LEVEL);
			final int scale = localIntentExtras.getInt(BatteryManager.EXTRA_SCALE);
			// Level is scaled to a whole percent and truncated, so level 45 of scale 50 gives 90.
			// The previous percent uses the current scale.
			final int percentBatteryRemaining = (int) ((double) level / scale * 100.0); 
			final int prevPercent = (int) ((double) oldIntentExtras.getInt(BatteryManager.EXTRA_LEVEL) / scale * 100.0);
			int bVoltage = localIntentExtras.getInt(BatteryManager.EXTRA_VOLTAGE);
			boolean volEmpty = false;
			// A reading below 1000 is taken to be in volts and scaled to millivolts, so 4 becomes
			// 4000. Further down, a positive value read from the voltage file replaces it.
			if (bVoltage<1000){
				volEmpty = true;
				bVoltage*=1000;
			}
			final int bTemp = localIntentExtras.getInt(BatteryManager.EXTRA_TEMPERATURE);
			// Temperature is reported in tenths of a degree, so 315 means 31.5 °C.
			final double bTempCelcius = bTemp/10.0;
			final int bStatus = localIntentExtras.getInt(BatteryManager.EXTRA_STATUS);
			final int bHealth = localIntentExtras.getInt(BatteryManager.EXTRA_HEALTH);
			oldIntentExtras.getInt(BatteryManager.EXTRA_STATUS);
			
			
			DEFAULT_SYSTEM_BATTERY_ICON = localIntentExtras.getInt(BatteryManager.EXTRA_ICON_SMALL);
			Utilities.getBatteryIconUri(getApplicationContext(),"batt_theme3",percentBatteryRemaining);

			int bPlugged = localIntentExtras.getInt(BatteryManager.EXTRA_PLUGGED,0);
			boolean onPower = !(bPlugged==0);
			// This is true only when the state flips between unplugged and plugged. A change from
			// AC to USB keeps both values nonzero, so it does not count as a switch.
			mSwitchedPowerSource = (bPlugged==0) != (oldIntentExtras.getInt(BatteryManager.EXTRA_PLUGGED)==0);

			Log.d(TAG,"===:"+percentBatteryRemaining+":"+bVoltage+":"+bTempCelcius+":"+bPlugged);
			
			// Once the plug state changes, the warning for the state just left no longer applies.
			if (mSwitchedPowerSource){
				//cancel the alarm notification of the previous power state
				mNM.cancel(onPower? BAT_DISCHARGE_WARNINGS : BAT_CHARGE_WARNINGS);
			}
			
			if (mSwitchedPowerSource){
				PowerChangedBroadcastReceiver.handlePowerChangeEvent(getApplicationContext(),LATEST_BATTERY_INTENT,onPower,mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_CONNECTED ?  mKitKatBatteryStatsService : null);
				// From Android P on, the since-charged stats taken at unplug are used as the
				// unplugged reference. They are saved to a file so they survive the process being
				// restarted.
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

			// If the reference is missing from memory, it is read from the file. If that fails, a
			// fresh snapshot is taken, so the reference always starts at some point later than the
			// real unplug.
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
			// FULL status is only trusted above 90%, so a FULL report at a lower level is not
			// shown as 100.
			if (percentBatteryRemaining>90 && bStatus==BatteryManager.BATTERY_STATUS_FULL){
				tPercentBatteryRemaining=100;
			}
			final int percentBatteryRemaining2 = tPercentBatteryRemaining; 
			
			// check temperature alarms - both when discharging and charging
			AlarmPreference.AlarmPreferenceSetting hotAlarm = null;
			// This picks the highest temperature threshold that has been exceeded. At 46 °C with
			// thresholds 40 and 45, the 45 alarm is used. An overheat health report then overrides
			// it with the overheat alarm.
			for (AlarmPreference.AlarmPreferenceSetting a : mBatteryHotAlarms){
				if ((bTempCelcius > a.getConditionValue()) && (hotAlarm==null || a.getConditionValue()>hotAlarm.getConditionValue())){
					hotAlarm=a;
				}
			}
			if (mBatteryOverheatAlarm!=null && bHealth== BatteryManager.BATTERY_HEALTH_OVERHEAT){
				hotAlarm=mBatteryOverheatAlarm;
			}
			boolean fired = false;


			// The hot warning is re-posted on every call while the condition holds. It is
			// cancelled as soon as the condition clears. In Fahrenheit, 40 °C shows as 104.
			if (hotAlarm!=null){
				int resid = mShowTempCelcius? R.string.notification_batthot_c : R.string.notification_batthot_f; 
				double showtemp = mShowTempCelcius ? bTempCelcius : (bTempCelcius*9.0/5.0)+32.0;
				String text = String.format(getResources().getString(resid), Float.valueOf((float)showtemp));
				Notification notification = createAlarmNotificationObject(R.drawable.ic_warning, Uri.parse(hotAlarm.getAlertTone()), text,getString(R.string.app_name),Long.toHexString(hotAlarm.getID()));
				mNM.notify(BAT_HOT_WARNINGS, notification);            
				fired = true;
			}else{
				mNM.cancel(BAT_HOT_WARNINGS); //remove it if condition isn't valid
			}

			if (mBatteryOvervoltageAlarm!=null && bHealth== BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE){
				String text = String.format(getResources().getString(R.string.notification_battovervoltage), Float.valueOf((float)(bVoltage/1000)));
				Notification notification = createAlarmNotificationObject(R.drawable.ic_warning, Uri.parse(mBatteryOvervoltageAlarm.getAlertTone()), text,getString(R.string.app_name),Long.toHexString(mBatteryOvervoltageAlarm.getID()));
				mNM.notify(BAT_OVERVOLTAGE_WARNINGS, notification);            
			}else{
				mNM.cancel(BAT_OVERVOLTAGE_WARNINGS); //remove it if condition isn't valid
			}

			
			// for non-forced updates (checkChanges is true) return if nothing relevant changed
			if (!((mIsStillCalculatingTimeLeft && bPlugged==0) || !checkChanges ||  mSwitchedPowerSource || percentBatteryRemaining != prevPercent || LATEST_STATS == null || fired || (mNumMinToCalculateTimeLeftPref!=0 && SystemClock.elapsedRealtime()-LATEST_STATS.createTimeMs >= mNumMinToCalculateTimeLeftPref * 60000))){return;}
			
			if (volEmpty){
				//the intent reported the voltage in volts - prefer the value from the file if there is one
				int voltage = Utilities.getBatteryVoltageFromFile();
				if (voltage>0){
					bVoltage = voltage;
				}
			}
			
			
			// The oldest entry is dropped before adding, which keeps the log at about 201 entries.
			if (BATTERY_LOG.size() > 200) {
				BATTERY_LOG.remove(0);
			}
			
			// get stats - only refreshed here when missing or when a forced refresh is due
			StatBean stats;
			if (LATEST_STATS==null || LATEST_STATS.isEmpty || (checkChanges && mSwitchedPowerSource)  || (checkChanges && mShouldRegetStatsRefresh) ){
				stats = getStats();
			}else{
				stats = null;
			}

			if (STAT_TRACKER!=null && checkChanges){
				// Temperature is stored in tenths of a degree, so 31.5 °C becomes 315.
				STAT_TRACKER.addHistoryRecord(percentBatteryRemaining, (int)(bTempCelcius*10.0));
				STAT_TRACKER.writeToDisk(this, level);
			}
			
			// When charging near full, the full history is fetched unless local stats were used
			// last time. Otherwise the point goes to the history-only tracker and is flagged as
			// CPU info only.
			if (!mLastUsedLocalStats && checkChanges && onPower && percentBatteryRemaining2>=90){
				if (stats==null){
					stats = getStats();
				}
				getAllHistoryItems();
			}else if (STAT_TRACKER_HISTORY_ONLY!=null){
				STAT_TRACKER_HISTORY_ONLY.addHistoryRecord(percentBatteryRemaining2, (int)(bTempCelcius*10.0),true).states |= StatBean.HistoryItem.STATE_CPU_INFO_ONLY_FLAG;
			}
			
			
			
			// On unplug, a custom reference is dropped and its files are deleted. The title falls
			// back to "since unplugged" unless the earlier choice was one of the two standard
			// ones.
			if (mUseCustomReferenceStats && !onPower && mSwitchedPowerSource){
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				final String pref = sp.getString("preferences_stats_since_before_custom", "stats_since_unplugged");
				String title = !"stats_since_unplugged".equals(pref) && !"stats_since_full_charge".equals(pref) ? "stats_since_unplugged" : pref; 
				sp.edit().putString("preferences_stats_since_title", title).commit();
				mUseCustomReferenceStats = false;
				deleteFile("stat_ref_cache.bin");
				deleteFile("stat_ref_screen_off.bin");
			}else if (mUseCustomReferenceStats && STAT_REF==null){
				STAT_REF = StatBean.readFromFile(this,mUseCustomReferenceStatsScreenOff?"stat_ref_screen_off.bin":"stat_ref_cache.bin");
			}else if (!onPower && mSwitchedPowerSource){
				deleteFile("stat_ref_cache.bin");
				deleteFile("stat_ref_screen_off.bin");
			}
			
			if (!mUseCustomReferenceStats){
				STAT_REF = null;
			}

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

			Uri batteryIcon = bStatus==BatteryManager.BATTERY_STATUS_UNKNOWN ? Utilities.getBatteryIconUri(getApplicationContext(), "unknown", percentBatteryRemaining2) : Utilities.getBatteryIconUri(getApplicationContext(), mIconTheme, percentBatteryRemaining2);

			String headText = onPower ? getText(R.string.battery_status_title_charging).toString()	: getText(R.string.battery_status_title).toString();

			if (onPower && percentBatteryRemaining2>=100){
				headText = getText(R.string.battery_status_title_full).toString();
			}
			
			double tempC = bTempCelcius;
			
			if (!mShowTempCelcius){
				// A reading of exactly 0 °C stays 0 instead of becoming 32 °F.
				tempC = (tempC == 0 ? 0 : (tempC/5.*9.) + 32.);
			}
			
			// The temperature is rounded to whole degrees, so 31.5 shows as 32.
			double tempC2 = Math.round(tempC);

			String display = null;

			if (!mShowTempCelcius){
				display = String.format("%d\u00b0F", (int)tempC2);
			}else{
				display = String.format("%d\u00b0C", (int)tempC2);
			}

			headText = String.format(headText, String.valueOf(percentBatteryRemaining2), display);
				
			String detailText;
			long hours = -1;
			long minutes = -1;
			mIsStillCalculatingTimeLeft = false;
			String timeLeftLabel;
			if (!onPower) {
				// No estimate yet means "still calculating". On battery this flag forces the next
				// update through the early-return check.
				if (timeLeftMs <= 0) {
					mIsStillCalculatingTimeLeft = true;
					detailText = getText(R.string.battery_status_time_left_unknown).toString();
					timeLeftLabel = "\u2026";
				} else {
					// For example, 5400000 ms is 1 h 30 min.
					hours = timeLeftMs / 3600000;
					minutes = (timeLeftMs % 3600000) / 60000;
					long pHours = 0;
					long pMinutes = 0;
					if (stats.estTimeLeftRollingMs>0){
						pHours = stats.estTimeLeftRollingMs / 3600000;
						pMinutes = (stats.estTimeLeftRollingMs % 3600000) / 60000;
					}
					
					// The last value is the rolling-window length in minutes, clamped to between 1
					// and the preference. A calculation time of 90000 ms rounds to 2, giving
					// min(2, 5) = 2.
					String temp =  mNumMinToCalculateTimeLeftPref > 0 && stats.estTimeLeftRollingMs > 0 ? 
							String.format(getText(R.string.battery_status_time_left).toString(),
									hours, minutes, pHours, pMinutes,Math.min(Math.max(Math.round(LATEST_STATS.estTimeLeftRollingCalcTimeMs / 60000.0), 1), mNumMinToCalculateTimeLeftPref)) : String.format(getText(R.string.battery_status_time_left_no_running).toString(),
											hours, minutes);
					detailText = temp;
					timeLeftLabel = Utilities.createTimeString(timeLeftMs / 1000,this,true,false);
				}
			} else {
				if (timeLeftMs <= 0) {
					// When charging at 100% with no estimate, the display shows full with 0:0
					// rather than "unknown".
					if (percentBatteryRemaining2==100){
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
			// Time per percent is shown right after plugging in, or on battery when the preference
			// is "0".
			boolean showTimePerPercent =  (mSwitchedPowerSource && onPower) || ("0".equals(timePerPercentPref) && !onPower);
			
			if (!onPower || showTimePerPercent){
				final long uHeldAwake = LATEST_STATS.batRealtimeSinceUnpluggedMs;
				final long uWake = LATEST_STATS.heldAwakeTimeUnpluggedMs + LATEST_STATS.screenOnUnpluggedMs;
				final long percentDrop = LATEST_STATS.batStartLevel-LATEST_STATS.batLevel;
				// The doze totals that include maintenance windows are preferred when they are
				// positive.
				long dozeUnpluggedMs = LATEST_STATS.dozeTimeIncludingMaintenanceUnpluggedMs > 0 ? LATEST_STATS.dozeTimeIncludingMaintenanceUnpluggedMs : LATEST_STATS.dozeTimeUnpluggedMs;
				long dozeUnpluggedLightMs = LATEST_STATS.dozeTimeLightIncludingMaintenanceUnpluggedMs > 0 ? LATEST_STATS.dozeTimeLightIncludingMaintenanceUnpluggedMs : LATEST_STATS.dozeTimeLightUnpluggedMs;
				this.setTimePerPercent(uHeldAwake,uWake,percentDrop,LATEST_STATS.screenOnUnpluggedMs,dozeUnpluggedMs,dozeUnpluggedLightMs,!showTimePerPercent);
			}
			
			if (Build.VERSION.SDK_INT >= 21 && mBatteryManagerService==null){
				mBatteryManagerService = (BatteryManager)getSystemService(Context.BATTERY_SERVICE);
			}
							
			// On battery, the current comes from the stats snapshot. On power, it is read live.
			long currentInMA = !onPower ? stats.currentInMA : BatteryCurrentUtilities.getCurrentInMA(mBatteryManagerService, mBatteryInfoServiceState == EBatteryInfoServiceState.HELPER_SERVICE_CONNECTED ?  mKitKatBatteryStatsService : null);
			
			double showVoltage = bVoltage;		

			// The date comes from the custom BBM_DATE extra. A missing extra reads as 0.
			long time = localIntentExtras.getLong("BBM_DATE");
			StringBuilder sb = new StringBuilder()
					.append(DateFormat.format(Utilities.DATE_FORMAT, time)).append(",")
					.append(bVoltage).append(",")
					.append(percentBatteryRemaining2).append(",")
					.append(DECIMAL_FORMAT_TWO_DIGIT.format(stats.powerSinceUnplugged)).append(",")
					.append(onPower?"Charging":"Battery").append(",")
					.append(hours).append(":").append(minutes).append(",")
					.append(currentInMA <= Long.MIN_VALUE ? 0 : currentInMA);
			
			
			// When the percent is unchanged and the power source did not switch, the last entry is
			// replaced instead of appended. This keeps about one entry per percent step.
			if (mSwitchedPowerSource==false && prevPercent==percentBatteryRemaining2 && BATTERY_LOG.size()>0) {
				BATTERY_LOG.remove(BATTERY_LOG.size()-1);
			}			
			BATTERY_LOG.add(sb.toString());
						
			boolean showNotificationTitle = preferences.getBoolean("preferences_show_notification_title", true);

			boolean showNotificationOnly = Build.VERSION.SDK_INT >= 16;

			if (showNotificationOnly){
				showNotificationOnly = preferences.getBoolean("preferences_show_notification_only",showNotificationOnly);
			}
			
			// From Android O on, the notification is always shown, whatever the preference says.
			if (Utilities.isAndroidOorLater()){
				showNotificationOnly = true;
			}
			
			if (!(showNotificationOnly || showNotificationTitle || mIconThemeShowOverlay)){
				mNM.cancel(BAT_NOTIFICATIONS);
				cancelRemoteNotification();
				mNMIPackageName = null;
				
			}else{
			
				// local notification
				
				boolean notificationShownLocally = false;
				
				// Only icons whose URI authority is this package can be posted here. Icons from
				// another package go through that package's broadcast below.
				if ((showNotificationOnly || showNotificationTitle) && batteryIcon.getAuthority().equals(this.getPackageName())){
					Notification notificationObject = createNotificationObject(batteryIcon,headText, detailText,percentBatteryRemaining2,!onPower);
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

				if (notificationShownLocally && !mIconThemeShowOverlay){
					mNMIPackageName = null;
				}else if (!showNotificationOnly && !showNotificationTitle && !mIconThemeShowOverlay){
					mNMIPackageName = null;
				}else{					
					if (!(notificationShownLocally) && !(batteryIcon.getAuthority().equals(this.getPackageName()) )){
						mNM.cancel(BAT_NOTIFICATIONS);
					}
					if (!(notificationShownLocally) && mNMIPackageName!=null && !batteryIcon.getAuthority().equals(mNMIPackageName)){
						cancelRemoteNotification();				
					}
					if (!(notificationShownLocally)){
						// This records which package now shows the notification, so it can be
						// cancelled when the icon source changes.
						mNMIPackageName = getPackageName().equals(batteryIcon.getAuthority()) ? null : batteryIcon.getAuthority();
						Intent data = new Intent(mNMIPackageName +".SHOW_NOTIFICATION");
						data.putExtra("ICON_TO_SHOW", batteryIcon.toString());
						data.putExtra("HEAD_TEXT",headText);
						data.putExtra("DETAIL_TEXT", detailText);
						data.putExtra("ICON_LEVEL", percentBatteryRemaining2);
						data.putExtra("IS_CHARGING", onPower && mShowChargingAnim);
						data.putExtra("CREATE_TIME", LATEST_STATS.createTimeMs);
						data.putExtra("ORIGINATING_PACKAGE", getPackageName());
						data.putExtra("PENDING_INTENT_CLASS", MainActivity.class.getName());
						data.putExtra("SHOW_OVERLAY_ICON", mIconThemeShowOverlay);
						data.putExtra("HIDE_OVERLAY_WHEN_FULLSCREEN", mIconThemeShowOverlayHideFullscreen);
						data.putExtra("SHOW_NOTIFICATION", showNotificationTitle);
						data.putExtra("SHOW_NOTIFICATION_ONLY", showNotificationOnly);
						data.putExtra("NOTIFICATION_BACKGROUND_COLOR", mColorPrimaryDark);
						
						// The broadcast is sent only if the icon package has a matching receiver.
						// Otherwise the default theme is posted locally so a notification still
						// appears.
						if (this.getPackageManager().queryBroadcastReceivers(data, 0).size()>0){
							sendBroadcast(data);
						}else if ( showNotificationTitle || showNotificationOnly){ //no receiver in the icon package - fall back to the default icons
							Log.e(TAG, "Unable to load icons from package - Using Default Icons: "+mNMIPackageName);
							batteryIcon = Utilities.getBatteryIconUri(getApplicationContext(), "batt_theme3", percentBatteryRemaining2);
							Notification notificationObject = createNotificationObject(batteryIcon,headText, detailText,percentBatteryRemaining2,!onPower);
							
							if (!Utilities.isAndroidOorLater() && !showNotificationTitle && showNotificationOnly && Build.VERSION.SDK_INT >= 16){
								notificationObject.priority = Notification.PRIORITY_MIN;
							}
							mNM.notify(BAT_NOTIFICATIONS, notificationObject);
							cancelRemoteNotification();
							mNMIPackageName = null;
						}

					}
										
					// The overlay receives only the icon, with empty texts and both notification
					// flags set to false.
					if (mIconThemeShowOverlay && !(batteryIcon.getAuthority().equals(mOverlayService))){
						Intent data = new Intent(mOverlayService+".SHOW_NOTIFICATION");
						data.putExtra("ICON_TO_SHOW", batteryIcon.toString());
						data.putExtra("HEAD_TEXT","");
						data.putExtra("DETAIL_TEXT", "");
						data.putExtra("ICON_LEVEL", percentBatteryRemaining2);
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

			if (manager.getAppWidgetIds( new ComponentName(this,	AppWidgetProvider.class)).length>0){
				RemoteViews updateViews = new RemoteViews(this.getPackageName(),R.layout.app_widget);
				updateViews.setTextViewText(R.id.idWidgetText, timeLeftLabel);

				Drawable widgetIcon = null;
				
				// The last path segment of the icon URI must be a numeric resource id. Unlike the
				// probes below, a failed lookup or parseInt here has no local catch and ends the
				// whole update in the outer catch.
				if (Build.VERSION.SDK_INT>=21 && !batteryIcon.getAuthority().equals(this.getPackageName())){
					Resources iconPackResources = this.getPackageManager().getResourcesForApplication(batteryIcon.getAuthority());
					String iconName = batteryIcon.getPath();
					iconName = iconName.substring(iconName.lastIndexOf('/')+1);						 
					widgetIcon = iconPackResources.getDrawable(Integer.parseInt(iconName));
				}else{
				updateViews.setImageViewUri(R.id.idWidgetIcon, batteryIcon);
				}
				
				boolean supportsChargingIcon = false;
				
				// Support for a charging variant is probed once per icon URI by setting level+100
				// and seeing whether the drawable changes. The finally block caches the result
				// even when loading throws, so a failing icon is stored as unsupported and never
				// probed again.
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
								final boolean changed = tmpIcon.setLevel(percentBatteryRemaining2+100);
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
					// At 0% the charging variant is never used, even when the icon supports it.
					if (percentBatteryRemaining2!=0 && cachedSupport){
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
							final boolean changed = tmpIcon.setLevel(percentBatteryRemaining2+200);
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
				
				
				// Icon levels use three bands. The plain level is 0 to 100, the charging variant
				// adds 100 and the large variant adds 200, so 57% becomes 157 or 257. Charging
				// wins over large.
				int iconLevel = supportsChargingIcon? percentBatteryRemaining2+100:cachedSupport?percentBatteryRemaining2+200:percentBatteryRemaining2;
				
				if (widgetIcon==null){
					updateViews.setInt(R.id.idWidgetIcon, "setImageLevel", iconLevel);
				}else{
					widgetIcon.setLevel(iconLevel);
					Drawable widgetIconCurrent = widgetIcon.getCurrent();						
					Bitmap b = Bitmap.createBitmap(widgetIconCurrent.getIntrinsicWidth(), widgetIconCurrent.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);
					widgetIconCurrent.setBounds(0, 0, c.getWidth(), c.getHeight());
					widgetIconCurrent.draw(c);
					updateViews.setImageViewBitmap(R.id.idWidgetIcon, b);
				}					
				PendingIntent myCPendingIntent = PendingIntent.getActivity(this, 0,new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
				updateViews.setOnClickPendingIntent(R.id.idAppWidgetLayout, myCPendingIntent);
				if (bgTransparent){
					updateViews.setInt(R.id.idAppWidgetLayout, "setBackgroundColor", android.R.color.transparent); //this won't work in older launchers
				}else{
					updateViews.setInt(R.id.idAppWidgetLayout, "setBackgroundResource", R.drawable.dark_button); //this won't work in older launchers
				}					
				updateViews.setViewVisibility(R.id.idWidgetText, mShowTimeLeftOnWidget ? View.VISIBLE : View.INVISIBLE);					
				manager.updateAppWidget(new ComponentName(this, AppWidgetProvider.class), updateViews);
			}
			// This is 300dp in pixels, the fallback widget size.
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

			
				bigUpdateViews.setTextViewText(R.id.idPercentChargedText, String.format("%d%%", percentBatteryRemaining2));

				int rid;
				// Any plug value not matched, including 0, gets the battery icon.
				rid = bPlugged == BatteryManager.BATTERY_PLUGGED_AC ? R.drawable.plug_type_ac :	bPlugged == BatteryManager.BATTERY_PLUGGED_USB ? R.drawable.plug_type_usb :	bPlugged == BatteryStatsConstants.BATTERY_PLUGGED_WIRELESS ? R.drawable.plug_type_wireless :	R.drawable.plug_type_batt;

				bigUpdateViews.setImageViewResource(R.id.idPercentChargedImage, rid);
				bigUpdateViews.setTextViewText(R.id.idTempText, display);
				bigUpdateViews.setTextViewText(R.id.idVoltageText, String.format("%.3f V", showVoltage / 1000.));
				
				if (stats.currentInMA!=0 && BatteryCurrentUtilities.isBatteryCurrentValid(stats.currentInMA)){
					bigUpdateViews.setViewVisibility(R.id.idCurrentText, View.VISIBLE);
					bigUpdateViews.setTextViewText(R.id.idCurrentText,Long.toString(stats.currentInMA)+" mA");
				}else{
					bigUpdateViews.setViewVisibility(R.id.idCurrentText, View.GONE);
				}
				
				Drawable[] layers = new Drawable[3];
				layers[0] = getResources().getDrawable(R.drawable.battery_widget_base_inner_vertical);
				layers[1] = getResources().getDrawable(R.drawable.battery_widget_color_vertical);
				layers[2] = getResources().getDrawable(R.drawable.battery_widget_base_vertical);
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				int colorFull = sp.getInt("preferences_widget_color_full", -7617718);
				int colorMiddle = sp.getInt("preferences_widget_color_middle",-1086464);
				int colorEmpty = sp.getInt("preferences_widget_color_empty",-1683200);
				int alpha = sp.getInt("preferences_widget_color_alpha",-1);
				alpha = alpha << 24;
				alpha |= 0xFFFFFF;
				// The alpha preference goes into the top byte, and the low 24 bits stay all ones.
				// The AND therefore keeps the gradient's RGB and only lowers its alpha. The
				// default -1 leaves the color unchanged, and 128 gives the mask 0x80FFFFFF. Above
				// 50% the color runs from full toward middle over 50 steps, so 80% is step 20. At
				// or below 50% it runs from middle toward empty, so 20% is step 30.
				final int dynamicBarColor = (percentBatteryRemaining2 > 50 ? Utilities.generateGradientColor(colorFull,colorMiddle,50,100-percentBatteryRemaining2) : Utilities.generateGradientColor(colorMiddle,colorEmpty,50,50-percentBatteryRemaining2)) & alpha ;
				
				layers[1].setColorFilter(dynamicBarColor, PorterDuff.Mode.SRC_IN);
					 
				
	            int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this, AppWidgetProviderBig.class));	            
	            for (int appWidgetId : appWidgetIds) {	            	
	                int widthInDP = 300;
	                int heightInDP = layers[0].getIntrinsicHeight();
	            	if (Build.VERSION.SDK_INT >= 16) {
	            		Bundle appWidgetOption = manager.getAppWidgetOptions(appWidgetId);
	            		// Despite the names, these sizes end up in pixels. A size that fills or
	            		// exceeds the screen, or is zero, falls back to 300dp for width or the
	            		// base drawable's own height.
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
	                // The color layer is inset from the top by the empty share of the height. With
	                // a height of 200 at 75%, the inset is 50, so the bar fills the bottom 150.
	                mLayerDrawable.setLayerInset(1, 0,(int)(heightInDP * (1-(percentBatteryRemaining2/100.0f))), 1, 1);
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
                    
                    	// A failure on one widget is logged and the loop moves on, so the other
                    	// widgets are still updated.
                    	try {
                            manager.updateAppWidget(appWidgetId, bigUpdateViews);
                        } catch (Exception e){
                          Log.e(TAG, "Error updating widget: " + e.getMessage(), e);
                        }
	            } 
				

			}

			// getAppWidgetOptions exists from API 16, so the circle widget is only drawn from then
			// on.
			if (manager.getAppWidgetIds( new ComponentName(this,AppWidgetProviderBigCircle.class)).length>0 && Build.VERSION.SDK_INT >= 16){
				RemoteViews circleUpdateViews = new RemoteViews(this.getPackageName(),R.layout.app_widget_big_circle);

				circleUpdateViews.setTextViewText(R.id.idPercentChargedText, String.format("%d%%", percentBatteryRemaining2));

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
	            	
	            	float newWidth = (float)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,appWidgetOption.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),getResources().getDisplayMetrics()));
		            float newHeight=(float)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,appWidgetOption.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),getResources().getDisplayMetrics()));	                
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

	                // Zero means not yet computed. These values are measured once and then reused.
	                if (mOneTenSP==0){
		                mOneTenSP	 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,110,getResources().getDisplayMetrics());	                
	                }
	                
	                if (m5dp==0){
		                m5dp	 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics());		                
	                }
	                
	                // Below 110sp in either dimension, temperature, voltage and current are
	                // hidden. The plug icon also moves below the percent.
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
	                
	                // Padding scales with the smaller side. At 300 px the base is 20 and the
	                // header padding is 30.
	                float docHeight = (Math.min(newWidth, newHeight));
	                float basePadding = docHeight/15.f;
	                
	                
	                
	                circleUpdateViews.setViewPadding(R.id.idHeaderLayout, (int)(basePadding*1.5), (int)(basePadding*1.5), (int)(basePadding*1.5), (int)(basePadding*1.5));

	                Bitmap b = Utilities.createRoundBatteryWidget(mContextThemeWrapper,Math.min(newWidth, newHeight),basePadding,percentBatteryRemaining2);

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
			
			if (MyDashClockExtension.IS_INITIALIZED && mDashClockExtensionService!=null){ 

				String rateOfChangeStatusView;
				String rateOfChangeBoxView;
				boolean showPluggedInAndOut = !onPower && mSwitchedPowerSource;
				
				float percentPerHour = 0;

				// Right after unplugging, the since-unplugged figures are shown as zero.
				final long percentUsed = showPluggedInAndOut ? 0 : stats.batStartLevel - stats.batLevel; 

				final long awakePower = showPluggedInAndOut ? 0 : stats.screenOnUnpluggedMs+stats.heldAwakeTimeUnpluggedMs;
				// Sleep time is total time minus awake time, never below zero.
				final long sleepPower = showPluggedInAndOut ? 0 : Math.max(stats.batRealtimeSinceUnpluggedMs-awakePower,0);
				
				
				if (!onPower) {
					if (percentUsed!=0 && stats.batRealtimeSinceUnpluggedMs!=0){
						// The discharge rate is negative. For example, 10% used over 2 h gives -5
						// per hour.
						percentPerHour = percentUsed /  (stats.batRealtimeSinceUnpluggedMs/1000.f/3600.f)  *  -1;
					}
				}else{					
					final long diff = stats.currBatLevel-mLevelChargeStarted;
					// The charge rate is 0 at 100%, when the charge start time is unknown, or when
					// the level has not risen.
					final long diffTime = stats.currBatLevel < 100 && mTimeChargeStarted>0 ? SystemClock.elapsedRealtime() - mTimeChargeStarted : 0;
					
					if (diffTime==0 || diff<=0){
						percentPerHour=0;
					}else{
						// For example, 20% gained over 1800000 ms (0.5 h) gives 40% per hour.
						percentPerHour = diff / (diffTime/1000/3600.f);
					}
				}
				
				final double activeUsageTime = (showPluggedInAndOut ? 0 : stats.batRealtimeSinceUnpluggedMs)/1000;
				
				String activeTime = Utilities.createTimeString(activeUsageTime, this, true, false);
				String awakeTime = Utilities.createTimeString(awakePower/1000, this, true, false);
				String sleepTime = Utilities.createTimeString(sleepPower/1000, this, true, false);
					
				
				if (onPower && percentBatteryRemaining2>=100){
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
				
				// A line break goes before each section except the first one added.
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
					double showBVoltage = bVoltage;
					double showVoltage3 = showBVoltage/1000.0;
					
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
				final int iconRid = MyDashClockExtension.getIconForPercent(percentBatteryRemaining2);
				
				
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
				for (AlarmPreference.AlarmPreferenceSetting a : mBatteryChargingAlarms){
					// A charge alarm fires when the level crosses its threshold going up, so prev
					// <= threshold < current. If several are crossed in one step, the highest
					// wins: going from 79 to 91 with thresholds 80 and 90 picks 90. The crossing
					// uses the raw percent, while the text uses the value shown as 100 when full.
					boolean showChargeAlarm = (percentBatteryRemaining > a.getConditionValue() && prevPercent <= a.getConditionValue());
					if (showChargeAlarm && percentBatteryRemaining!=prevPercent && (alarm==null || a.getConditionValue()>alarm.getConditionValue())){
						alarm = a;
					}
				}
			}
			if (onPower && alarm!=null){
				String text = percentBatteryRemaining2>=100 ? String.format(getResources().getString(R.string.notification_chargecomplete)) : String.format(getResources().getString(R.string.notification_battcharging), String.valueOf(percentBatteryRemaining2));					
				Notification notification = createAlarmNotificationObject(R.drawable.ic_alarm, Uri.parse(alarm.getAlertTone()), text,getString(R.string.app_name),Long.toHexString(alarm.getID()));
				mNM.notify(BAT_CHARGE_WARNINGS, notification);            
			}

			AlarmPreference.AlarmPreferenceSetting batalarm = null;
			if (!onPower){
				for (AlarmPreference.AlarmPreferenceSetting a : mBatteryDischargingAlarms){
					// A discharge alarm fires on a downward crossing, so prev >= threshold >
					// current. The lowest crossed threshold wins.
					boolean showBatAlarm = (percentBatteryRemaining < a.getConditionValue() && prevPercent >= a.getConditionValue());
					if (showBatAlarm && percentBatteryRemaining!=prevPercent && (batalarm==null || a.getConditionValue()<batalarm.getConditionValue())){
						batalarm = a;
					}
				}
			}
			if (batalarm!=null){
				String text = String.format(getResources().getString(R.string.notification_battlow), String.valueOf(percentBatteryRemaining2));
				Notification notification = createAlarmNotificationObject(R.drawable.ic_alarm, Uri.parse(batalarm.getAlertTone()), text,getString(R.string.app_name),Long.toHexString(batalarm.getID()));
				mNM.notify(BAT_DISCHARGE_WARNINGS, notification);
			}
			

			// The log file is written on a power switch, on the first pass, and otherwise at most
			// every 30 s.
			if (mSwitchedPowerSource || mLastLogWrite==null || (Calendar.getInstance().getTimeInMillis()-mLastLogWrite.getTimeInMillis())>30000) {
				Utilities.writeBatteryLogToFile(this, BATTERY_LOG);
				mLastLogWrite = Calendar.getInstance();
			}
		} catch (Exception e) {  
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

}
