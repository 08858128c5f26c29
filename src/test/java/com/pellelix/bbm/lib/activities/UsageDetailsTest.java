/*
 * Opens AppDetailActivity under Robolectric for each kind of detail over the hour that
 * UsageStats.record() plays through NotifyingService. It checks the screen's title, tables, manage
 * button intent and HTML export. open() hands the stats over through the StatBeanSharer singleton
 * and keeps each controller, so tearDown can close every screen before it destroys the service.
 * Several tests change NotifyingService.LATEST_STATS in place, so a change made before one open()
 * is still seen by each later open() in the same test.
 */
package com.pellelix.bbm.lib.activities;

import android.content.Intent;
import android.hardware.Sensor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pellelix.bbm.R;
import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Usage details, export. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pellelix.bbm.lib")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsageDetailsTest {
    private ServiceController<NotifyingService> mService;
    /**
     * A test may open several screens, and all of them are kept here for tearDown.
     */
    private final List<ActivityController<AppDetailActivity>> mOpened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mService = UsageStats.record();
    }

    @After
    public void tearDown() {
        for (ActivityController<AppDetailActivity> c : mOpened)
            c.pause().stop().destroy();
        mService.destroy();
    }

    /** Opens the details as the list and the main screen do: the stats through StatBeanSharer, the kind in the extras. */
    private AppDetailActivity open(String kind, StatBean stats) {
        StatBeanSharer.getInstance().setStatBean(stats);
        // The uid (Mail) and the wakelock name are the same for every kind; only the boolean extra
        // named by kind varies.
        Intent intent = new Intent().putExtra(kind, true).putExtra("uid", UsageStats.MAIL).putExtra("wakelock_name", "radio-interface");
        // History items are shared only for the held-awake kind.
        if (kind.equals("is_held_awake_stat"))
            StatBeanSharer.getInstance().setHistoryItems(mService.get().getAllHistoryItems());
        ActivityController<AppDetailActivity> c = Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
        mOpened.add(c);
        return c.get();
    }

    /**
     * Flattens a TableLayout into one line per child. In a TableRow the first cell is followed by
     * a space and each later cell by '|', so cells "CPU:" and "10m 0s" give "CPU: 10m 0s|", and a
     * one-cell row "Mail" gives "Mail " with its trailing space. A child that is not a TableRow
     * gives an empty line, and each cell must be a TextView or the cast throws.
     */
    private static String table(AppDetailActivity a, int id) {
        StringBuilder sb = new StringBuilder();
        TableLayout table = a.findViewById(id);
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            for (int j = 0; row instanceof TableRow && j < ((TableRow) row).getChildCount(); j++)
                sb.append(((TextView) ((TableRow) row).getChildAt(j)).getText()).append(j == 0 ? " " : "|");
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Fails unless the manage button is visible, then clicks it and returns the intent that the
     * click started, as recorded by the activity's shadow.
     */
    private static Intent manage(AppDetailActivity a) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.idManageButton).getVisibility());
        a.findViewById(R.id.idManageButton).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void eachKindShowsItsTablesAndTheManageButtonOpensItsSettings() throws Exception {
        StatBean stats = NotifyingService.LATEST_STATS;
        AppDetailActivity app = open("is_app_stat", stats);
        assertEquals("App usage", app.getSupportActionBar().getTitle());
        assertEquals("Mail", ((TextView) app.findViewById(R.id.procName)).getText().toString());
        // Each assertTrue passes the flattened table as its message, so a failure prints it.
        // Mail's 600_000 ms of CPU shows as 10m 0s, its 10_000 ms wakelock as "Kept awake: 10s",
        // and that wakelock's count of 3 as "Wakelocks: 3".
        assertTrue(table(app, R.id.appDetailTable), table(app, R.id.appDetailTable).startsWith("CPU: 10m 0s|\nCPU (background): 10m 0s|\nKept awake: 10s|\nWakelocks: 3|\n"));
        assertTrue(table(app, R.id.appDetailWakelocksTable), table(app, R.id.appDetailWakelocksTable).contains("(3)|com.example.mail:sync|"));
        assertEquals("Mail \n", table(app, R.id.appDetailPackages));
        Start.drawToPng(app, "UsageDetailsTest-app");
        Intent intent = manage(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.example.mail", intent.getDataString());

        AppDetailActivity screen = open("is_screen_stat", stats);
        assertEquals("Screen usage", screen.getSupportActionBar().getTitle());
        // "Screen on 30m 0s" is the first half hour. The 1% / 9% split follows from record()
        // sending 85% after the screen went off: 90 to 89 is screen on, and 89 to 80 is screen
        // off.
        assertTrue(table(screen, R.id.appDetailTable), table(screen, R.id.appDetailTable).startsWith("Screen on 30m 0s|\nDischarge screen on / off: 1% / 9%|"));
        Start.drawToPng(screen, "UsageDetailsTest-screen");
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, manage(screen).getAction());

        AppDetailActivity wifi = open("is_wifi_stat", stats);
        assertTrue(table(wifi, R.id.appDetailTable), table(wifi, R.id.appDetailTable).startsWith("Wi-Fi active: "));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, manage(wifi).getAction());

        AppDetailActivity radio = open("is_radio_stat", stats);
        assertTrue(table(radio, R.id.appDetailTable), table(radio, R.id.appDetailTable).startsWith("Radio on: 60m 0s|\n"));
        Start.drawToPng(radio, "UsageDetailsTest-radio");
        assertEquals(View.GONE, radio.findViewById(R.id.idManageButton).getVisibility());
        stats.isBasedOnAndroidStats = true; // as Android's own stats: the signal-strength shares too
        // The flag stays set on LATEST_STATS for the wakelock and held-awake screens opened below.
        radio = open("is_radio_stat", stats);
        assertTrue(table(radio, R.id.appDetailTable), table(radio, R.id.appDetailTable).contains("0 (low): 0%|0%|\n1: 0%|0%|\n2 (medium): 100%|100%|"));

        // lock(name, 200_000, 120_000) gives the expected "Total time: 3m 20s" (200 s), "Kept
        // awake: 2m 0s" and "Wakelocks: 12". The name matches the wakelock_name that every open()
        // sends.
        stats.kernelWakelocks.put("radio-interface", UsageListTest.lock("radio-interface", 200_000, 120_000));
        AppDetailActivity wakelock = open("is_wakelock_stat", stats);
        assertEquals("Kept awake: 2m 0s|\nWakelocks: 12|\nTotal time: 3m 20s|\n", table(wakelock, R.id.appDetailTable));
        intent = manage(wakelock);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().contains("radio-interface"));

        AppDetailActivity awake = open("is_held_awake_stat", stats);
        assertEquals("Held awake", awake.getSupportActionBar().getTitle());
        assertTrue(table(awake, R.id.appDetailTable), table(awake, R.id.appDetailTable).contains("Deep sleep: "));
        Start.drawToPng(awake, "UsageDetailsTest-heldawake");
    }

    @Test
    public void exportSharesTheShownDetailsAsHtmlThroughAChooser() {
        AppDetailActivity app = open("is_app_stat", NotifyingService.LATEST_STATS);
        assertTrue(app.onOptionsItemSelected(new RoboMenuItem(R.id.menuExport)));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        CharSequence text = send.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(text instanceof Spanned);
        // table() adds a space after the label, but the exported text is expected with "CPU:" and
        // "10m 0s" joined.
        assertTrue(text.toString(), text.toString().contains("Mail") && text.toString().contains("CPU:10m 0s"));
    }

    @Test
    public void sensorUseOfATypeTheDeviceLacksGetsNoRow() {
        StatBean stats = NotifyingService.LATEST_STATS;
        // No sensor is added here, so pressure is a type the device lacks; its 60_000 ms must
        // still leave the CPU row first.
        stats.appStats.get(UsageStats.MAIL).sensors[Sensor.TYPE_PRESSURE] = 60_000;
        AppDetailActivity app = open("is_app_stat", stats);
        assertTrue(table(app, R.id.appDetailTable), table(app, R.id.appDetailTable).startsWith("CPU: 10m 0s|"));
    }

    @Test
    public void trafficOverTwoGigabytesShowsWhole() {
        StatBean stats = NotifyingService.LATEST_STATS;
        // 3_000_000_000 exceeds Integer.MAX_VALUE (2_147_483_647). The expected 3000.00 MB is the
        // whole amount at 1_000_000 bytes per MB, not a wrapped value.
        stats.wifiBytesSent = 3_000_000_000L;
        AppDetailActivity wifi = open("is_wifi_stat", stats);
        assertTrue(table(wifi, R.id.appDetailTable), table(wifi, R.id.appDetailTable).contains("Sent (Wi-Fi / mobile): 3000.00 MB / "));
    }

    @Test
    public void dozeAverageKeepsTheFractionOfAPercent() {
        // 100 s of light doze over 3 percent: 3333 s per 100%
        PreferenceManager.getDefaultSharedPreferences(mService.get()).edit().putString("preferences_doze_time_light", "100,3,10").commit();
        AppDetailActivity awake = open("is_held_awake_stat", NotifyingService.LATEST_STATS);
        // 3333.3 s is 55m 33s. Dividing 100 by 3 as whole numbers first would give 3300 s, shown
        // as 55m 0s.
        assertTrue(table(awake, R.id.appDetailPackages), table(awake, R.id.appDetailPackages).contains("Light doze: 55m 33s per 100%"));
    }
}
