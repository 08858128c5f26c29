package com.pellelix.bbm.lib;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class NotifyingServiceWorker extends Worker {

  public NotifyingServiceWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  public static void startWorker(Context context) {
    // Create a Constraints object that defines when the task should run
    Constraints constraints = new Constraints.Builder()
        .build();

    // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
    PeriodicWorkRequest myWorkRequest = new PeriodicWorkRequest.Builder(NotifyingServiceWorker.class, 15, TimeUnit.MINUTES)
          .setConstraints(constraints)
          .addTag("NotifyingServiceRestart")
          .build();
        // REPLACE means each call swaps out the pending request, so repeated starts never stack up
        // duplicate workers.
        WorkManager.getInstance(context)
          .enqueueUniquePeriodicWork("NotifyingServiceRestart",
            ExistingPeriodicWorkPolicy.REPLACE, myWorkRequest);
  }

  public static void stopWorker(Context context) {
    WorkManager.getInstance(context).cancelAllWorkByTag("NotifyingServiceRestart");
  }

  // The method where the background work is done
  @Override
  public Result doWork() {

    // Read user PREFERENCE - in case the user chose to not start the service on boot
    boolean startOnBoot = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("preferences_startup_service_title", true);
    // The service is restarted only when it is not running and the user has left start-on-boot
    // enabled.
    if (!NotifyingService.IS_RUNNING && startOnBoot) {
      Utilities.restartNotifyingService("RESTART_FROM_WORKER", getApplicationContext());
    }

    // If the user doesn't want the service started at boot, cancel this worker
    if (!startOnBoot) {
      Log.d(NotifyingService.TAG, "User asked to not start on boot - so we'll disable the auto-restart worker");
      // The worker cancels itself, so no periodic restarts happen until startWorker is called
      // again.
      NotifyingServiceWorker.stopWorker(getApplicationContext());
    }

    // Always report success
    return Result.success();
  }
}
