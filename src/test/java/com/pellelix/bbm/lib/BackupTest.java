/*
 * Two backup checks: one reads which preference files the agent's helper is set up with, the other
 * checks that closing the settings screen after a setting changed notifies the backup manager.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.preference.PreferenceManager;

import com.pellelix.bbm.lib.activities.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

/**
 * The agent the backup manager creates backs up the app's settings file and the custom power
 * profile. (Robolectric does not run the native file backup, so the helper's file list is read.)
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Test
    public void agentBacksUpTheSettingsAndPowerProfilePreferenceFiles() {
        Application app = RuntimeEnvironment.getApplication();
        com.pellelix.bbm.MyBackupAgentHelper agent = Robolectric.buildBackupAgent(com.pellelix.bbm.MyBackupAgentHelper.class).create().get();

        // The dispatcher keeps its helpers in a map by the name they were added under, and the
        // preference helper is read under "prefs".
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        // The preference file names the helper was built with, in the order it was given them.
        String[] files = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");

        // Compared as lists, so the order counts too: the power profile file first, then the
        // default settings file.
        assertEquals(Arrays.asList("custom_power_profile_preferences", PreferenceManager.getDefaultSharedPreferencesName(app)), Arrays.asList(files));
    }

    @Test
    public void leavingTheSettingsScreenAfterAChangeAsksForABackup() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Preferences> screen = Robolectric.buildActivity(Preferences.class).setup();
        // commit writes at once, so the change exists before the screen goes away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_show_ads", true).commit();
        screen.get().finish();
        screen.pause().stop().destroy();
        // The shadow records whether dataChanged was called on a BackupManager for this app.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
    }
}
