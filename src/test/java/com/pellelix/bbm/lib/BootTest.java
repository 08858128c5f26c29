/*
 * Robolectric tests of the boot path. Each test starts from a fresh process, a sticky battery
 * broadcast at 81% unplugged and three empty reference files, then sends BOOT_COMPLETED and idles
 * the main looper so the receiver has finished before anything is asserted. The first test takes
 * BATTERY_STATS away and checks that the references are deleted, the plug level is stored, the
 * stats-since choice is reset and the service is started. The second keeps the permission and
 * turns the startup preference off, then checks that the kernel reference survives and that
 * nothing is started.
 */
package com.pellelix.bbm.lib;

import static com.pellelix.bbm.lib.ServiceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** BOOT_COMPLETED resets the references, records the boot level and starts the service. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resets the statics before the preferences are read, so no state from another test leaks
        // into this one.
        newProcess();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The boot receiver reads the level from this sticky intent, and 81 is the value later
        // expected in setting_last_plug_level.
        app.sendStickyBroadcast(battery(81, 0));
        // Empty files are enough, because the tests only check whether each file still exists
        // after boot.
        for (String f : new String[]{"kwstat_ref_lastunplugged", "kwstat_ref_lastfullcharge", "stat_ref_cache.bin"}) {
            app.openFileOutput(f, 0).close();
        }
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootDropsStaleReferencesRecordsLevelAndStartsService() throws Exception {
        denyBatteryStats(app);
        // Set to screen-off so the assertion below can show that boot switches it back to
        // stats_since_unplugged.
        prefs.edit().putString("preferences_stats_since_title", "stats_since_screen_off").commit();
        boot();

        assertFalse(new File(app.getFilesDir(), "kwstat_ref_lastunplugged").exists());
        assertFalse(new File(app.getFilesDir(), "stat_ref_cache.bin").exists());
        assertEquals(81, prefs.getInt("setting_last_plug_level", -1));
        assertEquals("stats_since_unplugged", prefs.getString("preferences_stats_since_title", null));
        assertEquals(NotifyingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withBatteryStatsKernelReferencesSurviveAndDisabledStartupStartsNothing() {
        // With startup off, boot must not start the service, so the queue of started services
        // stays empty.
        prefs.edit().putBoolean("preferences_startup_service_title", false).commit();
        boot();

        // The permission is not denied here, so boot keeps the kernel wakelock reference.
        assertTrue(new File(app.getFilesDir(), "kwstat_ref_lastunplugged").exists());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
