/*
 * Logs a debug line when the backup agent is created, then runs the library agent's setup.
 */
package com.pellelix.bbm;

import android.util.Log;

import com.pellelix.bbm.lib.NotifyingService;

public class MyBackupAgentHelper extends com.pellelix.bbm.lib.MyBackupAgentHelper {
  @Override
  public void onCreate() {
    Log.d(NotifyingService.class.getName(), "OnCreate ORIGINAL BackupAgentHelper");
    super.onCreate();
  }
}
