package com.pellelix.bbm;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.pellelix.bbm.lib.BatteryAveragePowerStats;
import com.pellelix.bbm.lib.MyDashClockExtension;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as its host would and writes a PNG of the screen.
 * <p>
 * Arguments: [activity class, default: the manifest's LAUNCHER activity] [resource qualifiers,
 * e.g. xlarge-land]. The host brings up NotifyingService (created, started and bound as the
 * system does for the screen that starts and binds it), delivers battery broadcasts to the app's
 * receivers, launches the activity, lets the service record an hour on battery, and draws the
 * window with native graphics to target/start-&lt;Activity&gt;.png, whose path it prints.
 * -Dstart.log=true prints the app's log.
 * <p>
 * Also the host for the main screen tests (its static methods). Not named *Test, so the test
 * command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.pellelix.bbm.lib")
public class Start {

    public static void main(String[] args) {
        if (args.length > 0 && args[0].length() > 0) {
            System.setProperty("start.activity", args[0]);
        }
        if (args.length > 1) {
            System.setProperty("start.qualifiers", args[1]);
        }
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(Start.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("start.qualifiers");
        if (qualifiers != null && qualifiers.length() > 0) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Application app = RuntimeEnvironment.getApplication();
        String activityName = System.getProperty("start.activity");
        if (activityName == null) {
            activityName = launcherActivity(app);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(activityName);

        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        newProcess();
        // Unplugged at 90%; an hour later 80%, with the screen on for the first half
        sendBattery(batteryIntent(90, 0, 300, 4100));
        ServiceController<NotifyingService> service = startService();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).setup();
        deliverStartedServices(service);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        sendBattery(batteryIntent(89, 0, 305, 4080));
        idleFor(Duration.ofMinutes(30));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        sendBattery(batteryIntent(85, 0, 310, 4010));
        idleFor(Duration.ofMinutes(30));
        sendBattery(batteryIntent(80, 0, 312, 3950));
        idleFor(Duration.ofSeconds(5));

        File png = drawToPng(controller.get(), "start-" + activityClass.getSimpleName());
        System.out.println("Screen written to " + png.getAbsolutePath());
        controller.pause().stop().destroy();
        service.destroy();
    }

    /** The activity the manifest declares for MAIN / LAUNCHER. */
    public static String launcherActivity(Application app) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> infos = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (infos.isEmpty()) {
            throw new IllegalStateException("The manifest declares no LAUNCHER activity");
        }
        return infos.get(0).activityInfo.name;
    }

    /**
     * A new app process on a device whose clock shows the real time: the static caches of the
     * app's classes start empty (Robolectric keeps one class loader for many tests) and the
     * manifest's content providers are installed (WorkManager's start-up provider among them),
     * as the system does when it starts the process. With the app's package instrumented (see
     * the Config), the app's System.currentTimeMillis follows this clock as the time passes.
     */
    public static void newProcess() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Utilities.IS_FREE_VERSION_CHECKED = false;
        Utilities.IS_LICENSE_VALID = true;
        Field largeScreenChecked = Utilities.class.getDeclaredField("IS_LARGE_SCREEN_CHECKED");
        largeScreenChecked.setAccessible(true);
        largeScreenChecked.setBoolean(null, false);
        ReflectionHelpers.setStaticField(BatteryAveragePowerStats.class, "msRetrieved", false);
        ReflectionHelpers.setStaticField(BatteryAveragePowerStats.class, "mBattStats", ReflectionHelpers.callConstructor(BatteryAveragePowerStats.class));
        NotifyingService.LATEST_STATS = null;
        NotifyingService.LATEST_STATS_UNPLUGGED_REF = null;
        NotifyingService.LATEST_BATTERY_INTENT = null;
        NotifyingService.STAT_REF = null;
        NotifyingService.STAT_TRACKER = null;
        NotifyingService.STAT_TRACKER_HISTORY_ONLY = null;
        NotifyingService.BATTERY_LOG.clear();
        NotifyingService.IS_RUNNING = false;
        ReflectionHelpers.setStaticField(NotifyingService.class, "MY_INSTANCE", null);
        NotifyingService.KWSTAT_REF = null;
        ReflectionHelpers.setStaticField(NotifyingService.class, "LATEST_DASH_CLOCK_EXTENSION_DATA", null);
        MyDashClockExtension.IS_INITIALIZED = false;
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        installProviders();
    }

    @SuppressWarnings("unchecked")
    private static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        }
    }

    /**
     * Creates and starts NotifyingService and hands its binder to every bindService for it, as
     * the system does once a screen starts and binds it.
     */
    public static ServiceController<NotifyingService> startService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, NotifyingService.class);
        Set<Thread> before = threads();
        ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class, intent).create().startCommand(0, 1);
        IBinder binder = service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotifyingService.class), binder);
        settle(before);
        return service;
    }

    /** Passes the start requests the app made (startService, startForegroundService) to the service. */
    public static void deliverStartedServices(ServiceController<NotifyingService> service) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        int startId = 2;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (NotifyingService.class.getName().equals(started.getComponent().getClassName())) {
                Set<Thread> before = threads();
                service.withIntent(started).startCommand(0, startId++);
                settle(before);
            }
        }
    }

    /** An ACTION_BATTERY_CHANGED as the system sends it; plugged 0 is on battery. */
    public static Intent batteryIntent(int level, int plugged, int tenthsCelsius, int millivolts) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING
                        : level >= 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts);
    }

    /**
     * Sends a sticky battery broadcast and waits until the receivers' work is done. Android hands
     * a receiver that a service registered the service itself as its context; Robolectric hands
     * it the service's base context, which BatteryBroadcastReciever refuses. So the host also
     * delivers the intent to the receivers the running service registered for it, with the
     * service as their context, as Android does.
     */
    public static void sendBattery(Intent batteryIntent) throws InterruptedException {
        Set<Thread> before = threads();
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(batteryIntent);
        NotifyingService service = NotifyingService.getInstance();
        if (service != null) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                if (wrapper.getContext() == service.getBaseContext() && wrapper.getIntentFilter().matchAction(batteryIntent.getAction())) {
                    wrapper.getBroadcastReceiver().onReceive(service, new Intent(batteryIntent));
                }
            }
        }
        settle(before);
    }

    /** Lets time pass on the main looper and the clock. */
    public static void idleFor(Duration duration) throws InterruptedException {
        Set<Thread> before = threads();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle(before);
    }

    /**
     * Runs the main looper and waits for the plain threads started since before (the receivers
     * hand their work to such threads), until all is quiet.
     */
    private static void settle(Set<Thread> before) throws InterruptedException {
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean waited = false;
            for (Thread thread : threads()) {
                if (!before.contains(thread) && thread.isAlive() && thread.getName().startsWith("Thread-")) {
                    thread.join(20000);
                    waited = true;
                }
            }
            if (!waited) {
                return;
            }
        }
    }

    private static Set<Thread> threads() {
        return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    }

    /** Draws the activity's window as it is on screen. */
    public static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's window into target/NAME.png. */
    public static File drawToPng(Activity activity, String name) throws Exception {
        File dir = new File("target");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return png;
    }
}
