package com.pellelix.bbm.lib;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.pellelix.bbm.Start;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the system's battery intent, a started service, fresh statics. */
final class ServiceTestSupport {

    static final int STATUS_NOTIFICATION = "com.pellelix.bbm".hashCode();

    static Intent battery(int level, int plugged) {
        return Start.batteryIntent(level, plugged, 300, 3900);
    }

    /** A new process, as the start's host makes it. */
    static void newProcess() {
        try {
            Start.newProcess();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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
