package com.pellelix.bbm.lib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.widget.AlarmPreference;
import com.pellelix.bbm.lib.widget.ColorPreference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class NotifyingService extends Service {
   final public static String        TAG                                   = NotifyingService.class.getName();
   public static boolean       IS_RUNNING                            = false;
   private int                 mBattStatsSinceWhich                  = BatteryStatsConstants.STATS_SINCE_UNPLUGGED;
   private NotificationManager mNM;
   public static boolean       SEND_ANON_STATS                       = true;
   public static boolean       IS_KINDLE                             = Utilities.isKindleModel();
   public EBatteryInfoServiceState           mBatteryInfoServiceState              = EBatteryInfoServiceState.NOT_INITIALIZED;
   public final static String NOT_CHANNEL_BAT_STATUS;
   public final static String NOT_CHANNEL_BAT_ALARM;
   private ContextThemeWrapper mContextThemeWrapper                 = null;
   private String              mIconTheme                            = "batt_theme3";
   private boolean             mIconThemeShowOverlay                 = false;
   private boolean             mIconThemeShowOverlayHideFullscreen   = false;
   private String              mOverlayService                       = null;
   private boolean             mUseCustomReferenceStats              = false;
   private boolean             mUseCustomReferenceStatsScreenOff     = false;
   private int                 mNumMinToCalculateTimeLeftPref        = 5;
   private boolean             mIncludeSensors                       = true;
   private boolean             mIncludeAudio                         = true;
   private String              mAlarmStringRaw                       = "";
   private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryChargingAlarms = new ArrayList<>();
   private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryDischargingAlarms = new ArrayList<>();
   private final ArrayList<AlarmPreference.AlarmPreferenceSetting> mBatteryHotAlarms = new ArrayList<>();
   private AlarmPreference.AlarmPreferenceSetting mBatteryOverheatAlarm = null;
   private AlarmPreference.AlarmPreferenceSetting mBatteryOvervoltageAlarm = null;
   private boolean             mShowTempCelcius                      = false;
   private boolean             mShowTimeLeftOnWidget                 = true;
   private boolean             mShowVoltageOnWidget                  = true;
   private boolean             mShowTempOnWidget                     = true;
   private boolean             mForegroundService                    = Utilities.isAndroidOorLater();
   private boolean             mShowChargingAnim                     = Build.VERSION.SDK_INT >= 15;
   private boolean             mForceLocalStats                      = false;
   private boolean             mLastUsedLocalStats                   = false;
   private boolean             mShowNotification                     = true;
   private boolean             mShowNotificationOnly                 = true;
   private int                 mColorPrimaryDark                     = 0;
   private long                mTimeDoStartGotCalled                 = 0L;
   private boolean             mDoWeHaveBatteryStatsPermission       = false;
   
   public enum EBatteryInfoServiceState {
      NORMAL, HELPER_SERVICE_CONNECTED, HELPER_SERVICE_DISCONNECTED, HELPER_SERVICE_NO_BATTERY_STATS_PERMISSION, HELPER_SERVICE_NOT_NEEDED, HELPER_SERVICE_NONE, NOT_INITIALIZED
   }  

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Log.d(TAG, "onStartCommand -> Intent: " + intent + " Flags: " + flags + " startId: " + startId + " RUNNING: "+ IS_RUNNING);

      if (SEND_ANON_STATS && intent != null && intent.getBooleanExtra("BBM_ALARM_RESTART", false)) {
         Log.d(TAG, "onStartCommand after BBM_ALARM_RESTART");
      }
      
      // The permission is checked again only when asked for. A grant moves the state to NORMAL,
      // and a missing grant leaves the state as it was.
      if (intent != null && intent.getBooleanExtra("BBM_PERMISSION_CHANGED", false)) {
         Log.d(TAG, "onStartCommand after BBM_PERMISSION_CHANGED");
         mDoWeHaveBatteryStatsPermission = getPackageManager().checkPermission(android.Manifest.permission.BATTERY_STATS, getPackageName()) == PackageManager.PERMISSION_GRANTED;
         if (mDoWeHaveBatteryStatsPermission) {
            mBatteryInfoServiceState = EBatteryInfoServiceState.NORMAL;
         }         
      }
      
      if (intent != null && intent.getBooleanExtra("BBM_ALARM_RESTART_TASK_REMOVED", false)) {
         Log.d(TAG, "onStartCommand after BBM_ALARM_RESTART_TASK_REMOVED");
         // A restart after the task was removed is dropped if the service survived, so doStart is
         // not run a second time.
         if (IS_RUNNING) {
            Log.d(TAG, "Service already running - return immediately...");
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
      
      if (intent != null && intent.getBooleanExtra("BBM_ALARM_RESTART_SERVICE_DIED", false)) {
         Log.d(TAG, "onStartCommand after BBM_ALARM_RESTART_SERVICE_DIED");
         if (IS_RUNNING) {
            Log.d(TAG, "Service already running - return immediately...");
            ensureServiceStaysRunning();
            return Service.START_STICKY;
         }
      }

      final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      long lastStartTime = sharedPrefs.getLong("SERVICE_LAST_START", 0);
      // elapsedRealtime counts from boot. After a reboot the stored value can be larger than now,
      // so the difference is negative and fails the window test below. On a first run the stored 0
      // makes the difference equal to the uptime.
      long curRightNowTime = SystemClock.elapsedRealtime();
      long timeSinceLastStart = curRightNowTime - lastStartTime;
      //save the time of the restart 
      sharedPrefs.edit().putLong("SERVICE_LAST_START", curRightNowTime).commit();
      
      int numberOfSeconds = 0;
      
      if (intent == null) {
         Log.d(TAG, "App is restarting - last restart time: " + timeSinceLastStart);
         
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (SEND_ANON_STATS) {
               Hashtable<String, Object> statsToSend = new Hashtable<String, Object>();
               statsToSend.put("FINGERPRINT", Build.FINGERPRINT);
            }            
         }
         
         // A restart by the system comes 60 to 150 seconds after the previous start. It is delayed
         // 61 s so the service is not killed again straight away. For example, a last start 90 s
         // ago gives a 61 s delay, and one 200 s ago gives none.
         if (timeSinceLastStart > 60000 && timeSinceLastStart < 150000) {
            Log.d(TAG, "Waiting for 61 seconds to give us a chance at not getting re-killed");
            numberOfSeconds = 61;            
         }
      }
      
      final long curTimeMillis = System.currentTimeMillis();
      // Repeated start requests within 1000 ms of the recorded start are ignored. A value of 0
      // means no start has been recorded yet.
      if (mTimeDoStartGotCalled == 0 || (curTimeMillis - mTimeDoStartGotCalled) > 1000) {
         try {

            if (intent != null && intent.getBooleanExtra("RESTART_FROM_PREFERENCES_PPP", false)) {
               resetPowerPerPercentCached();
            } else if (intent != null && intent.getBooleanExtra("RESTART_FROM_PREFERENCES_ICON", false)) {
               // mNM may still be null when doStart has not run yet.
               if (mNM == null) {
                  mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
               }
               // All notifications are removed, local and remote, so none shown with the old icon
               // settings remain.
               mNM.cancelAll();
               cancelRemoteNotification();
            }
            
            if (numberOfSeconds > 0) {
               final Intent intent1 = new Intent(this, NotifyingService.class);
               intent1.putExtra("BBM_ALARM_RESTART", true);
               final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 101, intent1, PendingIntent.FLAG_IMMUTABLE);
               AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
               long triggerAt = SystemClock.elapsedRealtime() + (numberOfSeconds * 1000);
               // ELAPSED_REALTIME does not wake the device, so the alarm may fire later than
               // triggerAt if the device is asleep.
               alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAt, pendingIntent);
               // The service stops now and comes back through the alarm, flagged
               // BBM_ALARM_RESTART, numberOfSeconds later (61 s = 61000 ms).
               stopSelf();
            } else {
               doStart();
            }
         } catch (Exception e) {
            Log.e(TAG, "Exception starting service: " + e, e);
         }
         
      }
      
      // The theme is applied even when the start above was skipped or failed.
      setTheme(Utilities.getTheme(this, new ColorPreference.ColorPreferenceValue(this, sharedPrefs.getString("preferences_app_theme", ""))));
      
      // START_STICKY makes the system recreate the service with a null intent, which is what leads
      // into the delayed-restart branch above.
      return Service.START_STICKY;
   }

   /**
    * Requires mNM to be set, because it is used without a null check. Preferences are reloaded
    * first so that the notification flag, the alarm string and the temperature unit are current.
    */
   public void createNotificationChannels() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

         updateLatestPreferences();

         NotificationChannel chan;
         if (mNM.getNotificationChannel(NOT_CHANNEL_BAT_STATUS) == null) {            
            final String notification_channel_title = getString(R.string.battery_status_notification_channel_title);
            final String notification_channel_desc = getString(R.string.battery_status_notification_channel_desc);
            // Importance is chosen only when the status channel is first created. An existing
            // channel keeps its importance.
            chan = new NotificationChannel(NOT_CHANNEL_BAT_STATUS, notification_channel_title, mShowNotification ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN);
            chan.setDescription(notification_channel_desc);
            mNM.createNotificationChannel(chan);
         }
         
         String notificationAlarmChannelDesc = getString(R.string.battery_alarm_notification_channel_desc);  
         int notificationAlarmImportance = NotificationManager.IMPORTANCE_HIGH;
         Uri notificationAlarmSound = null;

         NotificationChannel oldAlarmChannel = mNM.getNotificationChannel(NOT_CHANNEL_BAT_ALARM); 

         if (oldAlarmChannel != null) {
            // Old shared alarm channel exists: remove it, keeping its importance and sound for the per-alarm channels.
            mNM.deleteNotificationChannel(NOT_CHANNEL_BAT_ALARM);
            notificationAlarmImportance = oldAlarmChannel.getImportance();
            notificationAlarmSound = oldAlarmChannel.getSound();
         }
         
         Set<String> usedChannels = new HashSet<>();
         final ArrayList<AlarmPreference.AlarmPreferenceSetting> settings = AlarmPreference.getAlarmsFromPreferences(mAlarmStringRaw);
         
         for(AlarmPreference.AlarmPreferenceSetting setting : settings) {
            if (setting.isEnabled()) {
               // The channel ID is the alarm ID in hex, for example ID 255 gives "ff". Creating a
               // channel with an existing ID updates only its name and description.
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
                     // Values are stored in Celsius and converted for display, for example 45
                     // gives 32 + 45*9/5 = 113 °F. The cast drops any fraction.
                     int tempToDisplay = (int)(!mShowTempCelcius ? (32 + (double)setting.getConditionValue()*9/5) : setting.getConditionValue());                    
                     notification_channel_title = getString(R.string.battery_alarm_temp_gt_notification_channel_title, tempToDisplay + (mShowTempCelcius ? "°C" : "°F"));
                     break;

                  case OVERHEATED:
                     notification_channel_title = getString(R.string.battery_alarm_over_heated_notification_channel_title);
                     break;
                  case OVERVOLTAGE:
                  default:                  
                     notification_channel_title = getString(R.string.battery_alarm_over_voltage_notification_channel_title);
                     break;
               }
               
               chan = new NotificationChannel(channelID, notification_channel_title, notificationAlarmImportance);
               chan.setDescription(notificationAlarmChannelDesc);
               if (notificationAlarmSound != null) {
                  chan.setSound(notificationAlarmSound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build());
               }
               mNM.createNotificationChannel(chan);               
            }
         }
         
         List<NotificationChannel> notificationChannels = mNM.getNotificationChannels();
         for(NotificationChannel notificationChannel : notificationChannels) {
            // Every channel other than the status channel and the alarm channels just built is
            // deleted. Any new channel ID must be exempted here, or it will be removed.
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
      final Intent intent = new Intent(this, NotifyingService.class);
      intent.putExtra("BBM_ALARM_RESTART_TASK_REMOVED", true);
      // Each restart path uses its own request code (100 here, 101 and 102 elsewhere). Intent
      // matching ignores extras, so a shared code would make one path's alarm overwrite another's.
      final PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 100, intent, PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
      long triggerAt = SystemClock.elapsedRealtime() + 4000;
      alarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAt, pendingIntent);
      Log.d(TAG, "User has removed the binding task which will kill the service.  We'll restart ourselves in 4 seconds...");
      super.onTaskRemoved(rootIntent);
   }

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
         // A Handler built without a Looper uses the calling thread's looper, so this needs a
         // thread that has one, such as the main thread.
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
         // The first beat runs at once, which arms the 10-minute alarm right away.
         handler.sendEmptyMessageDelayed(0, 0);

      }
   }

   
   /**
    * Reloads every preference into fields and returns true if any tracked value changed. The
    * notification flags and mLastUsedLocalStats are not tracked.
    */
   public boolean updateLatestPreferences() {

      boolean restartNecessary = false;

      SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      
      boolean enableDebug = defaultSharedPrefs.getBoolean("preferences_enable_debug", false);
      if (enableDebug) {
         Log.initialize(Log.ELogType.WRITE_TO_FILE, 120, getApplicationContext());
      } else {
         Log.initialize(Log.ELogType.LOG_ONLY, 0, null);
      }
      
      String themeTitle = defaultSharedPrefs.getString("preferences_theme_title", "batt_theme3");
      restartNecessary |= themeTitle != mIconTheme;
      mIconTheme = themeTitle;
      
      boolean showOverlay = defaultSharedPrefs.getBoolean("preferences_overlay_icon", false);
      restartNecessary |= showOverlay != mIconThemeShowOverlay;
      mIconThemeShowOverlay = showOverlay;

      boolean showOverlayHideFullscreen = defaultSharedPrefs.getBoolean("preferences_overlay_icon_hide_fullscreen", false);
      restartNecessary |= showOverlayHideFullscreen != mIconThemeShowOverlayHideFullscreen;
      mIconThemeShowOverlayHideFullscreen = showOverlayHideFullscreen;

      String overlayService = defaultSharedPrefs.getString("preferences_overlay_service", null);
      restartNecessary |= overlayService != mOverlayService;
      mOverlayService = overlayService;
      
      boolean showChargingAnim = defaultSharedPrefs.getBoolean("preferences_show_charging_animation", mShowChargingAnim);
      // From Lollipop on, the charging animation is always off, whatever the preference says.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         showChargingAnim = false;
      }
      restartNecessary |= showChargingAnim != mShowChargingAnim;
      mShowChargingAnim = showChargingAnim;

      String statsSinceTitle = defaultSharedPrefs.getString("preferences_stats_since_title", "stats_since_unplugged");
      
      mUseCustomReferenceStats = "stats_since_custom_ref".equals(statsSinceTitle);
      // Screen-off also counts as a custom reference. Both custom modes, and any unknown title,
      // use STATS_SINCE_UNPLUGGED. Only "stats_since_full_charge" selects STATS_SINCE_CHARGED.
      mUseCustomReferenceStats |= (mUseCustomReferenceStatsScreenOff = "stats_since_screen_off".equals(statsSinceTitle));
      
      int battStatsSinceWhich = BatteryStatsConstants.STATS_SINCE_UNPLUGGED;
      if ("stats_since_full_charge".equals(statsSinceTitle)) {
         battStatsSinceWhich = BatteryStatsConstants.STATS_SINCE_CHARGED;
      }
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

      boolean alarmsAreEmpty = "".equals(mAlarmStringRaw);
      String alarmsString = defaultSharedPrefs.getString("preferences_alarm_set", "");

      restartNecessary |= alarmsString != mAlarmStringRaw;

      // Alarm lists are rebuilt when no alarm string was held before or the stored string differs
      // from the held one.
      boolean buildAlarms = alarmsAreEmpty;
      buildAlarms |= alarmsString != mAlarmStringRaw;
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
            switch (s.getConditionType()) {
               case CHARGING:
                  // Disabled alarms and alarms without an alert tone are left out. For OVERHEATED
                  // and OVERVOLTAGE only the last qualifying alarm is kept.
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

      boolean canShowNotificationOnlySupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
      if (canShowNotificationOnlySupport) {
         //user can override this value.
         mShowNotificationOnly = defaultSharedPrefs.getBoolean("preferences_show_notification_only", canShowNotificationOnlySupport);
      } else {
         mShowNotificationOnly = false;
      }

      boolean fgSvcDefault = true;
      // A theme name containing "/" turns off the foreground default, as does turning off both
      // notification options.
      fgSvcDefault &= !mIconTheme.contains("/");
      fgSvcDefault &= mShowNotification || mShowNotificationOnly;

      // Before Oreo the preference decides foreground mode. From Oreo on, mForegroundService keeps
      // its initial value and notification-only mode is forced.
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

      mLastUsedLocalStats = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preferences_last_used_local_stats", false);

      ColorPreference.ColorPreferenceValue themeAsInt = new ColorPreference.ColorPreferenceValue(this, PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""));
      mContextThemeWrapper = new ContextThemeWrapper(this, Utilities.getTheme(this, themeAsInt));

      final TypedValue value = new TypedValue();
      // The primary dark colour comes from the selected app theme, so a theme change that alters
      // it also reports a restart.
      mContextThemeWrapper.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
      int colorPrimaryDark = value.data;    
      restartNecessary |= mColorPrimaryDark != colorPrimaryDark;
      mColorPrimaryDark = colorPrimaryDark;

      return restartNecessary;
   }

}
