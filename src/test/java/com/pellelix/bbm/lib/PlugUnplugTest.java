/*
 * Tests the power connect and disconnect receivers while the service is down. A helper makes each
 * event sticky with its level, sends the action and idles the looper. Unplugging at 95% writes
 * both kernel wakelock reference files, stores the unplug level and sets KWSTAT_REF; plugging in
 * at 60% then records the plug level and the screen drain on the tracker. Unplugging at 70% writes
 * only the unplugged reference. The last test checks subtraction against a stored reference.
 */
package com.pellelix.bbm.lib;

import static com.pellelix.bbm.lib.ServiceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;

/** Power (dis)connected, with the service down, records plug levels and the kernel wakelock references. */
@RunWith(RobolectricTestRunner.class)
public class PlugUnplugTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The battery intent is made sticky before the power action, because the receiver reads the
     * level from it.
     */
    private void power(String action, int level, int plugged) {
        app.sendStickyBroadcast(battery(level, plugged));
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unplugAtFullWritesBothReferencesAndPlugInRecordsTheTracker() {
        // A tracker is put in place first, so that plugging in has one to record the level and
        // drain on.
        NotifyingService.STAT_TRACKER = StatTrackerBean.readFromDisk(app, 95, true);
        power(Intent.ACTION_POWER_DISCONNECTED, 95, 0);

        assertEquals(95, prefs.getInt("setting_last_unplug_level", -1));
        assertNotNull(NotifyingService.KWSTAT_REF);
        assertTrue(new File(app.getFilesDir(), "kwstat_ref_lastunplugged").exists());
        assertTrue(new File(app.getFilesDir(), "kwstat_ref_lastfullcharge").exists());

        // Plugging in must leave the unplug level at 95 while it stores 60.
        power(Intent.ACTION_POWER_CONNECTED, 60, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(60, prefs.getInt("setting_last_plug_level", -1));
        assertEquals(95, prefs.getInt("setting_last_unplug_level", -1));
        assertEquals(60, NotifyingService.STAT_TRACKER.getBattLevelAtPlug());
        // The screen was on from 95% to 60%.
        assertEquals(35, NotifyingService.STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.SCREEN).getBatteryDrainWhileActive(StatTrackerBean.EStatsSince.UNPLUGGED));
    }

    @Test
    public void unplugBelowNinetyLeavesTheFullChargeReference() {
        // 70% is below the full-charge threshold, so only the unplugged reference is written.
        power(Intent.ACTION_POWER_DISCONNECTED, 70, 0);
        assertTrue(new File(app.getFilesDir(), "kwstat_ref_lastunplugged").exists());
        assertFalse(new File(app.getFilesDir(), "kwstat_ref_lastfullcharge").exists());
    }

    @Test
    public void kernelWakelocksSinceUnplugAreCountsLessTheReference() {
        HashMap<String, StatBean.KernelLockBean> ref = new HashMap<>();
        ref.put("radio", new StatBean.KernelLockBean("radio", 1000, 400, 3));
        // Stores the reference as the last-unplugged file that getStatsLastUnplugged reads back.
        KernelWakelockUtilities.writeStatsToFile(app, KernelWakelockUtilities.EWakelockSince.KERNEL_WAKELOCK_LAST_UNPLUGGED, ref);
        HashMap<String, StatBean.KernelLockBean> now = new HashMap<>();
        now.put("radio", new StatBean.KernelLockBean("radio", 5000, 900, 10));
        now.put("alarm", new StatBean.KernelLockBean("alarm", 200, 0, 1));

        // Subtracts the reference from the current counts, matched by name: for radio
        // 5000−1000=4000, 900−400=500 and 10−3=7.
        HashMap<String, StatBean.KernelLockBean> since = KernelWakelockUtilities.getStatsLastUnplugged(app, now);

        assertEquals(4000, since.get("radio").m_wakelockTotalTime);
        assertEquals(500, since.get("radio").m_wakelockSleepTime);
        assertEquals(7, since.get("radio").m_wakelockCount);
        assertEquals(200, since.get("alarm").m_wakelockTotalTime); // not in the reference: whole
    }
}
