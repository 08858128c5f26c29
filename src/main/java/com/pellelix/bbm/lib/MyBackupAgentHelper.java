/*
 * Registers one backup helper so Android's backup service saves and restores two SharedPreferences
 * files under a single key.
 */
package com.pellelix.bbm.lib;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

public class MyBackupAgentHelper extends BackupAgentHelper {
  // The name of the SharedPreferences file
  private static final String CUSTOM_PROFILE_PREFERENCES = "custom_power_profile_preferences";
  private static final String DEFAULT_SHARED_PREFERENCES = "_preferences";

  private static final String PREFS_BACKUP_KEY = "prefs";

  @Override
  public void onCreate() {
    Log.d(NotifyingService.class.getName(), "OnCreate LIB BackupAgentHelper");
    // Builds the default preferences file name, so package a.b yields a.b_preferences.
    final String appPreferences = getPackageName() + DEFAULT_SHARED_PREFERENCES;
    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
            MyBackupAgentHelper.this,
            CUSTOM_PROFILE_PREFERENCES,
            appPreferences);
    // Restore matches saved data to helpers by this key, so it must stay the same as when backups
    // were made.
    addHelper(PREFS_BACKUP_KEY, helper);
  }
}
