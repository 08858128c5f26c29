package com.pellelix.bbm.lib;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import androidx.startup.AppInitializer;

import com.pellelix.bbm.Start;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the jobs' tests share: the system's battery intent, a started service, fresh statics. */
final class ServiceTestSupport {

    static final int STATUS_NOTIFICATION = "com.pellelix.bbm".hashCode();

    static Intent battery(int level, int plugged) {
        return Start.batteryIntent(level, plugged, 300, 3900);
    }

    /** A new process: the service's statics empty, WorkManager initialised by the manifest's startup provider. */
    static void newProcess() {
        NotifyingService.IS_RUNNING = false;
        ReflectionHelpers.setStaticField(NotifyingService.class, "MY_INSTANCE", null);
        NotifyingService.LATEST_STATS = null;
        NotifyingService.LATEST_STATS_UNPLUGGED_REF = null;
        NotifyingService.STAT_REF = null;
        NotifyingService.STAT_TRACKER = null;
        NotifyingService.STAT_TRACKER_HISTORY_ONLY = null;
        NotifyingService.LATEST_BATTERY_INTENT = null;
        NotifyingService.BATTERY_LOG = new ArrayList<String>();
        NotifyingService.KWSTAT_REF = null;
        NotifyingService.LATEST_DASH_CLOCK_EXTENSION_DATA = null;
        MyDashClockExtension.IS_INITIALIZED = false;
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.pellelix.bbm.androidx-startup");
    }

    /** Starts the service as the app does, on the battery the system reports. */
    static ServiceController<NotifyingService> startService(Application app, Intent battery) {
        app.sendStickyBroadcast(battery);
        ServiceController<NotifyingService> controller = Robolectric.buildService(NotifyingService.class, new Intent(app, NotifyingService.class));
        controller.create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Delivers a battery change as the system does, to the receiver the service registered with the
     * service as context, and waits until its notification shows the level and its update is done.
     */
    static void deliver(NotifyingService service, Intent battery) throws Exception {
        new BatteryBroadcastReciever().onReceive(service, battery);
        String percent = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) + "%";
        java.util.concurrent.locks.ReentrantLock lock = ReflectionHelpers.getField(service, "mNotificationLock");
        await(percent, () -> String.valueOf(title(statusNotification(service))).contains(percent) && !lock.isLocked());
    }

    static Notification statusNotification(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(STATUS_NOTIFICATION);
    }

    static String title(Notification n) {
        return n == null ? null : String.valueOf(n.extras.get(Notification.EXTRA_TITLE));
    }

    /** Waits for work done on other threads (the receiver's, WorkManager's), running the main looper meanwhile. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /**
     * Takes BATTERY_STATS away, as on a device where nobody granted it: Robolectric counts every
     * permission the manifest asks for as granted to the app.
     */
    static void denyBatteryStats(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (android.Manifest.permission.BATTERY_STATS.equals(info.requestedPermissions[i])) {
                info.requestedPermissions[i] = "";
            }
        }
        assertTrue(context.getPackageManager().checkPermission(android.Manifest.permission.BATTERY_STATS, context.getPackageName()) == PackageManager.PERMISSION_DENIED);
    }

    private ServiceTestSupport() {
    }
}
