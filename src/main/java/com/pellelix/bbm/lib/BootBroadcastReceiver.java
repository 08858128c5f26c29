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

/**
 * Runs at boot: it resets stale stats reference files, records the boot battery level, and
 * restarts the service if needed.
 */
public class BootBroadcastReceiver  extends BroadcastReceiver {

	@Override public void onReceive(final Context context, Intent theIntent) 
	{
		final String tag = "BootBroadcastReceiver";
		Log.d(tag,"Starting service after boot: " + NotifyingService.IS_RUNNING + " :"+theIntent);

		// On boot, if we're before N, or on N and later without the BATTERY_STATS permission, delete our stats files
    	if(theIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && (
		   (Utilities.isAndroidNorLater() && context.getPackageManager().checkPermission(Manifest.permission.BATTERY_STATS, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
		   || !Utilities.isAndroidNorLater()
		  ))
    	{
    		// These reference files are kept across reboot only on N and later with BATTERY_STATS
    		// granted.
    		context.deleteFile("kwstat_ref_lastfullcharge");
    		context.deleteFile("kwstat_ref_lastunplugged");
    	}

		//Check if startup-at-boot is enabled
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean runOnStartup = mPrefs.getBoolean("preferences_startup_service_title", true);

		//If stats are since a custom reference point or since screen off, fall back to the setting used before:
		//since unplugged or since full charge, otherwise since unplugged
		String theStatsRefType = mPrefs.getString("preferences_stats_since_title", "stats_since_unplugged");
        // Custom and screen-off references do not survive a reboot, so the setting reverts to the
        // choice made before, or to since-unplugged.
        if("stats_since_custom_ref".equals(theStatsRefType) || "stats_since_screen_off".equals(theStatsRefType)) {
        	String theSinceBeforeCustom = mPrefs.getString("preferences_stats_since_before_custom", "stats_since_unplugged");
        	if( "stats_since_unplugged".equals(theSinceBeforeCustom) || "stats_since_full_charge".equals(theSinceBeforeCustom))
        	{
        		//We're already an appropriate value
        		//don't do anything
        	}
        	else
        	{
        		//Change to stats since last unplug
            	theSinceBeforeCustom = "stats_since_unplugged";
        	}	
        	mPrefs.edit().putString("preferences_stats_since_title",theSinceBeforeCustom).commit(); 
        	// Clearing the cached reference forces it to be rebuilt from the new setting.
        	NotifyingService.STAT_REF = null; 
        }
        //cache is always invalid on reboot
    	context.deleteFile("stat_ref_cache.bin");
    	context.deleteFile("stat_ref_screen_off.bin");
        
        //On Android Q and later, refresh the since-unplugged reference after boot
        if(Utilities.isAndroidQorLater() && theIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
        	//Gather a new unplugged reference only if our service is running
        	if(NotifyingService.IS_RUNNING && NotifyingService.getInstance() != null)
        	{
        		Log.d(NotifyingService.TAG, "System rebooted - gathering new unplugged reference");
        		
				// The stats are requested from a live service instance, so this reference is only
				// taken while the service runs.
				StatBean theStatsObject = NotifyingService.getInstance().getStats(NotifyingService.BatteryStatsConstants.STATS_SINCE_CHARGED,false,true);
				
				// An empty result is not written, so a bad snapshot never replaces the stored
				// reference.
				if(!theStatsObject.isEmpty)
				{
					theStatsObject.writeToFile(MyApplication.getInstance().getApplicationContext(),"stat_ref_since_unplugged.bin");
					NotifyingService.LATEST_STATS_UNPLUGGED_REF = theStatsObject;
				}
				else
				{
					Log.e(NotifyingService.TAG,"Yikes - we didn't get any stats for unplugged reference - that is bad!!!!  From bootbroadcast");
				}

        	}
        	else
        	{
            	// Without a running service, no fresh reference can be gathered, so the stale file
            	// is removed instead.
            	context.deleteFile("stat_ref_since_unplugged.bin");
        	}
        }

		if(theIntent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			//Record the battery level at boot as the last plug point
			Intent receiver = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			// A negative value means no Motorola reading, so the percentage is computed from the
			// sticky battery intent, e.g. level 45 with scale 50 gives 90.
			int thePreviousPercent = Utilities.getMotorolaPercentDrain();
			if(thePreviousPercent < 0)
			{
				//Normal Case
				int level = receiver.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			    int scale = receiver.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			    thePreviousPercent = (int) ((level * 100.0) / (double) scale);
			}
			SharedPreferences.Editor edit = mPrefs.edit(); 
			// Elapsed realtime restarts at boot, so the plug time is stored as "now since boot".
			edit.putLong("setting_last_plug_time",SystemClock.elapsedRealtime());
			edit.putInt("setting_last_plug_level",thePreviousPercent);
			edit.commit();
		}
		
		// The service also restarts after boot when it was already running, even if start-on-boot
		// is turned off.
		if (runOnStartup || NotifyingService.IS_RUNNING) {
			Intent serviceIntent = new Intent(context, NotifyingService.class);
			if(Utilities.isAndroidOorLater())
			{
				context.startForegroundService(serviceIntent);
			}
			else
			{
				context.startService(serviceIntent);
			}
		}
	}
}
