package com.pellelix.bbm.lib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.pellelix.bbm.R;
import com.pellelix.bbm.rootcompanion.IBatteryStatsService;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class NotifyingService extends Service
{
   public static final String TAG = NotifyingService.class.getName();
   public static boolean IS_RUNNING = false;
   private static NotifyingService MY_INSTANCE = null;
   public static Intent LATEST_BATTERY_INTENT = null;
   public static List<String> BATTERY_LOG = new ArrayList<String>();
   private static int BAT_NOTIFICATIONS;

   private static final int START_FOREGROUND_NOTIFICATION;
   public static final String NOT_CHANNEL_BAT_STATUS;
   public static StatBean LATEST_STATS;

   private Object mBatteryInfo_;
   private NotificationManager mNM;
   private Calendar mLastLogWrite = null;
   private String mNMIPackageName = null;
   private String mOverlayService = null;
   private boolean mForegroundService = Utilities.isAndroidOorLater();
   private boolean mShowNotification = true;
   private boolean mShowNotificationOnly = true;

   // Listeners, Loggers and Services
   private BatteryBroadcastReciever mBroadcastReceiver = null;
   private MonitorStatsBroadcastReceiver mStatMonitorReceiver = null;
   private IBatteryStatsService mKitKatBatteryStatsService = null;
   private IExtension mDashClockExtensionService = null;

   private final BroadcastReceiver mShowNotificationBroadcastReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         NotifyingService.this.showNotification(null, false);
      }
   };

   // Reflection objects, variables and methods for older versions of Android.
   private Class<?> mIBatteryStatsStubClass = null;
   private Class<?> mServiceManagerClass = null;

   private final IBinder mBinder = new NotifyingServiceBinder();

   Hashtable<Class<?>, Hashtable<String, Method>> mClassMethodCache = new Hashtable<Class<?>, Hashtable<String, Method>>();



   /**
    * Resolves the hidden battery-stats binder through reflection and caches it. On failure it
    * returns null and leaves the cache empty, so the next call tries again.
    */
   private Object getBatteryinfoService()
   {
      if (mBatteryInfo_ != null) return mBatteryInfo_;
      // The system registers this service as "batteryinfo" before KitKat and as "batterystats"
      // from KitKat on.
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
         Method method, asInterface = getMethod(mIBatteryStatsStubClass, "asInterface", IBinder.class);
         method = getMethod(mServiceManagerClass, "getService", String.class);
         // ServiceManager.getService returns the raw IBinder, and Stub.asInterface wraps it in the
         // callable interface.
         mBatteryInfo_ = asInterface.invoke(null, method.invoke(null, serviceName));
      }
      catch (Exception tr)
      {
         Log.e(TAG, "Exception retrieving battery info service: " + tr);
         return null;
      }
      return mBatteryInfo_;
   }


   // Looks up a public method by name, caching the result per class.
   private Method getMethod(Class<?> clazz, String methodName, Class... paramArgs) throws NoSuchMethodException
   {
      Hashtable<String, Method> innerMap = mClassMethodCache.get(clazz);

      if (innerMap == null)
      {
         innerMap = new Hashtable<String, Method>(45);
         mClassMethodCache.put(clazz, innerMap);


      }
      Method result = innerMap.get(methodName);
      if (result == null)
      {
         result = clazz.getMethod(methodName, paramArgs);
         innerMap.put(methodName, result);
      }

      return result;
   }

   @SuppressLint("NewApi")
   public void doStart()
   {
      // If the lookup fails, the method returns before mNM, IS_RUNNING or MY_INSTANCE are set.
      // onDestroy then skips cancelling notifications and writing the log.
      if (getBatteryinfoService() == null)
      {
         Log.e(TAG, "Error retrieving battery info service");
         return;
      }
      Intent intent;
      IntentFilter intentFilter;
      updateLatestPreferences();
      mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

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
         // A null receiver only reads the current sticky battery broadcast. It does not register
         // anything, so the existing receiver is not registered a second time.
         intent = registerReceiver(null, intentFilter);
      }

      intent.putExtra("BBM_DATE", System.currentTimeMillis());
      int level = Utilities.getMotorolaPercentDrain();
      // A positive vendor reading replaces the level and sets the scale to 100, so level/scale
      // becomes a plain percentage.
      if (level > 0)
      {
         intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
         intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
      }
      LATEST_BATTERY_INTENT = intent;
      IS_RUNNING = true;
      MY_INSTANCE = this;
      if (LATEST_STATS != null)
      {
         getStats();
      }

      // The log is loaded from the file only while the in-memory list is empty, so entries
      // gathered since the last load are kept.
      if (BATTERY_LOG.size() < 1)
      {
         BATTERY_LOG = Utilities.readBatteryLogFromFile(NotifyingService.this);
         mLastLogWrite = Calendar.getInstance();
      }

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


         // Android 12 and later reject a PendingIntent that does not state whether it is mutable.
         PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
         builder.setContentIntent(pendingIntent);

         // From Android O on, the channel decides how prominent the notification is, so a priority
         // is set only on earlier releases.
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

         if (Utilities.isAndroidNorLater() && !Utilities.isAndroidOorLater())
         {
            this.stopForeground(true);
         }

         // On these releases the foreground notification uses BAT_NOTIFICATIONS. A later
         // notification posted with that same id replaces this empty one, and onDestroy cancels
         // that id.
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
         this.stopForeground(true);
      }
      showNotification(LATEST_BATTERY_INTENT, false);
   }


   private void cancelRemoteNotification()
   {
      if (mNMIPackageName != null)
      {
         // The broadcast carries our package name so the receiving package can tell which app
         // asked for the cancel.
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
            // unregisterReceiver throws if the receiver is not registered. That can happen when
            // the service stops before doStart finishes, so the exception is ignored.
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

      // The log is saved only if doStart got past the service lookup. An early stop therefore
      // never writes an unloaded or empty in-memory log over the saved file.
      if (mNM != null)
      {
         if (BATTERY_LOG.size() > 2)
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
      return mBinder;
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      return super.onUnbind(intent);
   }


}
