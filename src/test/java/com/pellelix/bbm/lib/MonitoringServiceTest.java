/*
 * Tests the monitoring service through the shared helpers. They cover the foreground notification
 * and LATEST_STATS after a start, the time to full from two charging readings, and the battery log
 * and history persisting across a new process. They also cover the screen timer following
 * screen-off and screen-on broadcasts, the Wi-Fi connected timer with Bluetooth removed, and a
 * DEVICE_IDLE timer read back as stopped from a file that looks written before a reboot.
 */
package com.pellelix.bbm.lib;

import static com.pellelix.bbm.lib.ServiceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Monitoring service and battery change. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @Test
    public void startedServiceShowsLevelAndTimeLeftInForegroundAndFillsLatestStats() {
        NotifyingService service = startService(app, battery(58, 0)).get();

        // The foreground notification id is the package name's hash code from ServiceTestSupport.
        assertEquals(STATUS_NOTIFICATION, shadowOf(service).getLastForegroundNotificationId());
        Notification n = statusNotification(app);
        assertTrue(title(n), title(n).contains("58%"));
        // With only one reading there is no rate yet, so no time left can be shown.
        assertEquals("Calculating time left…", String.valueOf(n.extras.get(Notification.EXTRA_TEXT)));
        assertNotNull(NotifyingService.LATEST_STATS);
        assertFalse(NotifyingService.LATEST_STATS.isEmpty);
        assertTrue(NotifyingService.IS_RUNNING);
    }

    @Test
    public void chargingShowsTimeToFullFromTheChargeRate() throws Exception {
        NotifyingService service = startService(app, battery(40, BatteryManager.BATTERY_PLUGGED_AC)).get();
        // Advances the clock 20 minutes between the 40% and 50% readings.
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        deliver(service, battery(50, BatteryManager.BATTERY_PLUGGED_AC));
        // 10% in 20 min: 2 min a percent, 50% to go.
        assertEquals("1 h 40 min to full", String.valueOf(statusNotification(app).extras.get(Notification.EXTRA_TEXT)));
    }

    @Test
    public void batteryLogAndHistoryAreWrittenAndReadBackAfterRestart() throws Exception {
        ServiceController<NotifyingService> controller = startService(app, battery(64, 0));
        deliver(controller.get(), battery(63, 0));
        deliver(controller.get(), battery(62, 0));
        // The log is copied, because the new process below replaces the static list.
        List<String> log = new ArrayList<>(NotifyingService.BATTERY_LOG);
        int history = NotifyingService.STAT_TRACKER.getHistoryItems().size();
        // Three readings, 64, 63 and 62, give two history items.
        assertEquals(2, history);

        controller.destroy();
        // Clears the statics, so anything present after the restart was read back from disk.
        newProcess();
        startService(app, battery(62, 0));

        // Compared as a prefix, because the restarted service may append more lines.
        assertEquals(log, NotifyingService.BATTERY_LOG.subList(0, log.size()));
        assertEquals(history, NotifyingService.STAT_TRACKER.getHistoryItems().size());
    }

    @Test
    public void screenOffAndOnRunTheLocalScreenTimer() {
        startService(app, battery(50, 0));
        // Its filter holds a non-system broadcast (GPS_ENABLED_CHANGE): at targetSdk 34 Android 14
        // refuses to register it without an export flag.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof MonitorStatsBroadcastReceiver) assertTrue((w.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED)) != 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // Screen-off must stop the local screen timer, and screen-on below starts it again.
        assertFalse(NotifyingService.STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.SCREEN).isActive());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(NotifyingService.STAT_TRACKER.getTimer(StatTrackerBean.EStatTimerType.SCREEN).isActive());
    }

    @Test
    public void withoutBluetoothAndWithWifiNotAssociatedNoConnectedTimeIsCounted() {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.BLUETOOTH_SERVICE);
        StatTrackerBean tracker = StatTrackerBean.readFromDisk(app, 50, false);
        assertFalse(tracker.getTimer(StatTrackerBean.EStatTimerType.WIFI_CONNECTED).isActive());
    }

    @Test
    public void aFileFromBeforeARebootHasTheDeviceIdleTimerStopped() throws Exception {
        // Builds the stale state: DEVICE_IDLE running and one history record, so the file has
        // content.
        StatTrackerBean old = StatTrackerBean.readFromDisk(app, 50, false);
        old.noteTimerOn(StatTrackerBean.EStatTimerType.DEVICE_IDLE, 50);
        old.addHistoryRecord(new StatBean.HistoryItem());
        // A write realtime larger than any current elapsed realtime is what a file from before a
        // reboot looks like, since that clock restarts at boot.
        ReflectionHelpers.setField(old, "mLastWriteTimeRealtime", Long.MAX_VALUE);
        Parcel p = Parcel.obtain();
        old.writeToParcel(p, 0);
        // Stores the marshalled parcel as latest_stats, where the next readFromDisk picks it up.
        try (FileOutputStream out = app.openFileOutput("latest_stats", 0)) {
            out.write(p.marshall());
        }
        assertFalse(StatTrackerBean.readFromDisk(app, 50, false).getTimer(StatTrackerBean.EStatTimerType.DEVICE_IDLE).isActive());
    }
}
