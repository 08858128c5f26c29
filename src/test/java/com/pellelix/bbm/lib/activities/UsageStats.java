/*
 * Builds the fixture that the usage tests share. It sets up a fresh process with telephony and
 * three installed apps, then feeds an hour of battery readings and screen events through
 * NotifyingService, then gives per-uid health stats to the apps. record() keeps this order: the
 * apps and the 90% reading come before the service starts, and the radio goes in service after it.
 * Each battery reading is sent before the idle period that follows it. The health stats are added
 * only after the hour, before the final 80% reading.
 */
package com.pellelix.bbm.lib.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.os.health.TimerStat;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;

import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * An hour on battery recorded by the service of a phone, 90% to 80%: the screen on for the first
 * half, the radio in service, and three installed apps that Android's health stats charge in that hour
 * (Mail most CPU, Music a long wakelock and audio, News most data).
 */
final class UsageStats {
    /**
     * Package uids given to install() and use(); the tests pass them as the uid extra and look
     * them up in appStats.
     */
    static final int MAIL = 10051, MUSIC = 10052, NEWS = 10053;

    static ServiceController<NotifyingService> record() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.newProcess();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Utilities.resetTelephonySupportCheck();
        install("com.example.mail", "Mail", MAIL);
        install("com.example.music", "Music", MUSIC);
        install("com.example.news", "News", NEWS);
        Start.sendBattery(Start.batteryIntent(90, 0, 300, 4100));
        ServiceController<NotifyingService> service = Start.startService();
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Start.sendBattery(Start.batteryIntent(89, 0, 305, 4080));
        Start.idleFor(Duration.ofMinutes(30));
        // The screen goes off before the 85% reading is sent, so the details test expects the drop
        // to 85 in screen-off time: 1% on (90 to 89) and 9% off (89 to 80).
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Start.sendBattery(Start.batteryIntent(85, 0, 310, 4010));
        Start.idleFor(Duration.ofMinutes(30));
        // Gives Mail 600_000 ms CPU, a 10_000 ms wakelock and 1_000 Wi-Fi bytes, Music a 900_000
        // ms wakelock and 900_000 ms audio, and News 50_000_000 plus 9_000_000 bytes. These become
        // the list's 10m 0s, 15m 0s and 59.00 MB.
        use(MAIL, "com.example.mail", 600_000, 10_000, 1_000, 0, 0);
        use(MUSIC, "com.example.music", 60_000, 900_000, 5_000, 0, 900_000);
        use(NEWS, "com.example.news", 120_000, 0, 50_000_000, 9_000_000, 0);
        Start.sendBattery(Start.batteryIntent(80, 0, 312, 3950));
        Start.idleFor(Duration.ofSeconds(5));
        return service;
    }

    /**
     * Registers the package with the shadow package manager under uid, with a fixed label that the
     * tests expect as the row name, and the default app icon.
     */
    private static void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The app's health stats since boot: CPU, one wakelock, Wi-Fi and mobile bytes received, audio. */
    private static void use(int uid, String pkg, long cpuMs, long wakelockMs, long wifiRxBytes, long mobileRxBytes, long audioMs) throws Exception {
        // The builder is loaded by class name, and every call goes through ReflectionHelpers.
        // ClassParameter names each argument's exact type: an int key with a long value, a
        // TimerStat or an ArrayMap.
        Object b = ReflectionHelpers.callStaticMethod(Class.forName("org.robolectric.shadows.HealthStatsBuilder"), "newBuilder");
        ReflectionHelpers.callInstanceMethod(b, "addMeasurement", ClassParameter.from(int.class, 10062), ClassParameter.from(long.class, cpuMs));
        ReflectionHelpers.callInstanceMethod(b, "addMeasurement", ClassParameter.from(int.class, 10050), ClassParameter.from(long.class, wifiRxBytes));
        ReflectionHelpers.callInstanceMethod(b, "addMeasurement", ClassParameter.from(int.class, 10048), ClassParameter.from(long.class, mobileRxBytes));
        // Audio is one timer with count 1; Mail and News pass 0 ms.
        ReflectionHelpers.callInstanceMethod(b, "addTimerStat", ClassParameter.from(int.class, 10032), ClassParameter.from(TimerStat.class, new TimerStat(1, audioMs)));
        ArrayMap<String, TimerStat> wakelocks = new ArrayMap<>();
        // One wakelock named pkg plus ":sync" with count 3, which the details test expects as
        // "(3)" before com.example.mail:sync.
        wakelocks.put(pkg + ":sync", new TimerStat(3, wakelockMs));
        ReflectionHelpers.callInstanceMethod(b, "addTimers", ClassParameter.from(int.class, 10006), ClassParameter.from(ArrayMap.class, wakelocks));
        HealthStats stats = ReflectionHelpers.callInstanceMethod(b, "build");
        shadowOf((SystemHealthManager) RuntimeEnvironment.getApplication().getSystemService(Context.SYSTEM_HEALTH_SERVICE)).addHealthStatsForUid(uid, stats);
    }

    private UsageStats() {
    }
}
