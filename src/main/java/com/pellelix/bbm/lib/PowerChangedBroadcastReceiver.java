/*
 * Records a snapshot each time external power is connected or disconnected: the time and battery
 * level go into shared preferences, and the shared stat tracker is told. On unplug, current kernel
 * wakelock stats are saved as the reference for the new session. The receiver does this itself
 * only while NotifyingService is not running. handlePowerChangeEvent is public and static so other
 * code can call it with its own battery intent and service.
 */
package com.pellelix.bbm.lib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.pellelix.bbm.rootcompanion.IBatteryStatsService;

import java.util.HashMap;

public class PowerChangedBroadcastReceiver
    extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("PowerChangedBroadcastReceiver", "Power connection changed - do we need to handle? " + !NotifyingService.IS_RUNNING + " : " + intent.toString());
    if (!NotifyingService.IS_RUNNING) {
      IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // registerReceiver with a null receiver only returns the sticky battery-changed intent and
      // registers nothing.
      Intent batteryStatus = context.getApplicationContext().registerReceiver(null, battFilter);
      // Only ACTION_POWER_CONNECTED counts as plugged; every other action is handled as an unplug.
      // No stats service is passed here.
      handlePowerChangeEvent(context, batteryStatus, Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()), null);
    }
  }

  public static void handlePowerChangeEvent(Context context, Intent batteryStatus, boolean isPowerPlugged, IBatteryStatsService fullService) {
    // A negative result means that source is unavailable, and the level is then computed from the
    // extras. For example, level 45 with scale 50 gives 90. The default scale of 100 keeps a
    // missing extra from dividing by zero.
    int nLevel = Utilities.getMotorolaPercentDrain();
    if (nLevel < 0)
      nLevel = (int) (batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0 / (double) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
    int plugged = isPowerPlugged ? 1 : 0;

    boolean isCharging = plugged == 1;

    // A level of 90% or more is treated as full.
    boolean isFull = nLevel >= 90;
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    // elapsedRealtime counts from boot, so this value cannot be compared across a reboot.
    edit.putLong("setting_last_plug_time", SystemClock.elapsedRealtime());
    edit.putInt("setting_last_plug_level", nLevel);

    if (plugged != 1)
      edit.putInt("setting_last_unplug_level", nLevel);

    // commit writes synchronously, so the values are stored before the stats work below runs.
    edit.commit();

    if (!isCharging) {
      // Duplicate any stats from this unplugged session to kernel stats...
      HashMap<String, StatBean.KernelLockBean> ref = KernelWakelockUtilities.readKernelWakelockStats(fullService);

      // Falls back to the service's since-charged stats only if the kernel read came back empty, a
      // service instance exists and BATTERY_STATS is granted.
      if (ref.isEmpty() &&
          NotifyingService.getInstance() != null &&
          context.getPackageManager().checkPermission(
              Manifest.permission.BATTERY_STATS,
              context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
        ref = NotifyingService.getInstance().getStats(NotifyingService.BatteryStatsConstants.STATS_SINCE_CHARGED, false).kernelWakelocks;
      }

      // Replaces the shared reference so later readers compare against the stats from this unplug.
      NotifyingService.KWSTAT_REF = ref;
      KernelWakelockUtilities.writeStatsToFile(context, KernelWakelockUtilities.EWakelockSince.KERNEL_WAKELOCK_LAST_UNPLUGGED, ref);

      // The same map also becomes the full-charge reference when unplugging at 90% or more.
      if (isFull) {
        KernelWakelockUtilities.writeStatsToFile(context, KernelWakelockUtilities.EWakelockSince.KERNEL_WAKELOCK_LAST_FULL_CHARGE, ref);
      }
      if (NotifyingService.STAT_TRACKER != null) {
        NotifyingService.STAT_TRACKER.noteUnPlug(nLevel);
      }
    } else {
      if (NotifyingService.STAT_TRACKER != null) {
        NotifyingService.STAT_TRACKER.notePlugIn(nLevel);
      }
    }
    // Written on both plug and unplug, after the tracker has noted the event.
    if (NotifyingService.STAT_TRACKER != null) {
      NotifyingService.STAT_TRACKER.writeToDisk(context, nLevel);
    }
  }

}
