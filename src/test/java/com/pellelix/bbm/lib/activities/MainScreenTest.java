/*
 * Runs the free build's MainActivity against a started NotifyingService, checking the main screen
 * as battery events, screen broadcasts and simulated time pass. setUp starts a fresh process
 * through Start, sends a 90% battery state and starts the service. It then builds the activity and
 * delivers the service starts queued during setup; tearDown stops the activity before the service.
 * Expected texts are built from the same resources and Utilities.createTimeString. Averages are
 * preloaded in shared preferences, and row taps must start detail activities with the shared stat
 * bean set.
 */
package com.pellelix.bbm.lib.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.pellelix.bbm.R;
import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.CustomRowDivider;
import com.pellelix.bbm.lib.widget.CustomRowDividerTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main screen (free build, `main` layout) and rows opening their details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pellelix.bbm.lib")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    private ServiceController<NotifyingService> mService;
    private ActivityController<MainActivity> mController;
    /**
     * Held as a plain Activity; refreshView needs a cast to MainActivity.
     */
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        Start.newProcess();
        // Sent before the service starts, so its first reading is this one. The assertions show
        // the argument order as level, plug type, temperature in tenths of a degree Celsius and
        // millivolts: 300 is shown as 86°F and 4010 as 4.01V.
        Start.sendBattery(Start.batteryIntent(90, 0, 300, 4100));
        mService = Start.startService();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // Service starts sent while the activity was set up wait in Robolectric's queue;
        // delivering them runs them before the screen is read.
        Start.deliverStartedServices(mService);
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mService.destroy();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Every expected time goes through this one call with the same flags, so it matches the
     * screen's own formatting.
     */
    private String time(long seconds) {
        return Utilities.createTimeString(seconds, mActivity, true, false);
    }

    @Test
    public void showsTheServiceFiguresAndFollowsBatteryEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("90%", text(R.id.idPercentChargedText));
        assertEquals("86°F", text(R.id.idTempTextWhenNoCurrent));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Start.sendBattery(Start.batteryIntent(89, 0, 305, 4080));
        // Thirty minutes with the screen on, between the 89% and 85% events, give a screen time of
        // 30 minutes. The usage text then reports 5 points, 90 down to 85, over that time.
        Start.idleFor(Duration.ofMinutes(30));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Start.sendBattery(Start.batteryIntent(85, 0, 310, 4010));
        Start.idleFor(Duration.ofSeconds(2));

        assertEquals("85%", text(R.id.idPercentChargedText));
        assertEquals("88°F", text(R.id.idTempTextWhenNoCurrent));
        assertEquals("4.01V", text(R.id.idCurrentText));
        assertEquals(mActivity.getString(R.string.main_time_left_label), text(R.id.timeLeftLabel));
        assertEquals(time(30 * 60), text(R.id.timeScreen));
        assertEquals(mActivity.getString(R.string.main_usage_text, 5, time(30 * 60)), text(R.id.batteryUsageText));
        assertTrue(text(R.id.powerIdle).endsWith("%"));
        // The half hour of screen costs most of the power (the host's own profile is all zeros, so the custom one is used)
        assertTrue(text(R.id.powerScreen), Integer.parseInt(text(R.id.powerScreen).replace("%", "")) > 50);
        assertEquals(View.GONE, mActivity.findViewById(R.id.idAvgBatteryLifeRow).getVisibility());
        Start.drawToPng(mActivity, "MainScreenTest");

        // A stretch on battery, paused and resumed once, then plugged in: the header turns to the time to full
        for (int level = 84; level >= 70; level--) {
            Start.sendBattery(Start.batteryIntent(level, 0, 310, 4000));
            Start.idleFor(Duration.ofMinutes(6));
        }
        assertEquals("6h 39m", text(R.id.timeLeftText));
        // Pausing and resuming in the middle checks that the screen still follows battery events
        // after a resume.
        mController.pause().resume();
        // Thirteen AC readings from 70% to 82%, 2 minutes apart, turn the label to time to full.
        // The expected 36 minutes equals 18 percent left at 2 minutes each.
        for (int level = 70; level <= 82; level++) {
            Start.sendBattery(Start.batteryIntent(level, BatteryManager.BATTERY_PLUGGED_AC, 310, 4200));
            Start.idleFor(Duration.ofMinutes(2));
        }
        assertEquals("82%", text(R.id.idPercentChargedText));
        assertEquals(mActivity.getString(R.string.main_time_to_full_label), text(R.id.timeLeftLabel));
        assertEquals(time(36 * 60), text(R.id.timeLeftText));
        // Drawn at the phone size beside the estimate, the label shows whole: all its lines fit its height.
        Start.drawToPng(mActivity, "MainScreenTest-charging");
        TextView label = mActivity.findViewById(R.id.timeLeftLabel);
        // The text layout's height must fit inside the view's height less its top and bottom
        // padding, or a line would be cut off.
        assertTrue(label.getLayout().getHeight() <= label.getHeight() - label.getTotalPaddingTop() - label.getTotalPaddingBottom());

        // Stats since screen off: the service keeps its screen-off snapshot in STAT_REF
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("preferences_stats_since_title", "stats_since_screen_off").commit();
        // With STAT_REF equal to the latest stats, the reference point is now, so the since label
        // shows a zero time. STAT_REF is static and outlives the test, which is why it is set back
        // to null.
        NotifyingService.STAT_REF = NotifyingService.LATEST_STATS;
        ((MainActivity) mActivity).refreshView(true);
        assertEquals(mActivity.getString(R.string.main_stats_since_screen_off, time(0)), text(R.id.idStatsSinceLabel));
        NotifyingService.STAT_REF = null;
    }

    @Test
    public void storedAveragesShowTheirRows() throws Exception {
        // The expected texts fit per-percent figures scaled to 100 percent. 1.5 minutes gives 150
        // minutes of battery life, and 60000 ms per charge percent gives 6000 s. A screen-on
        // figure of 1800 s over 20 gives 9000 s, and the last value, 900, is shown as is.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString("preferences_time_per_percent", "1.5,20,1.2")
                .putString("preferences_screen_on_time", "1800,20,900")
                .putLong("preferences_time_per_charge_percent_ac", 60000)
                .putLong("preferences_averages_since", 1000L)
                .commit();
        // The preferences are written after setup, so a minute of idle time passes before the rows
        // are read.
        Start.idleFor(Duration.ofMinutes(1));
        assertEquals(mActivity.getString(R.string.main_avg_battery_life_text, time(150 * 60)), text(R.id.idAvgBatteryLife));
        assertEquals(mActivity.getString(R.string.main_avg_charge_ac, time(6000)), text(R.id.idAvgChargeTime));
        assertEquals(mActivity.getString(R.string.main_avg_screen_on_text, time(9000), time(900)), text(R.id.idAvgScreenOnTime));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.TableRowAveragesSinceFooter).getVisibility());
    }

    @Test
    public void rowsOpenTheirDetails() {
        mActivity.findViewById(R.id.TableRowAppUsage).performClick();
        assertEquals(ProcSuckMonActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        int[] rows = {R.id.TableRowScreenOn, R.id.TableRowPhoneRadio, R.id.TableRowWifiActive, R.id.TableRowHeldAwake};
        String[] kinds = {"is_screen_stat", "is_radio_stat", "is_wifi_stat", "is_held_awake_stat"};
        for (int i = 0; i < rows.length; i++) {
            // Clearing the shared bean before each tap shows that the click itself puts a bean
            // there.
            StatBeanSharer.getInstance().setStatBean(null);
            mActivity.findViewById(rows[i]).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AppDetailActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(kinds[i], started.getBooleanExtra(kinds[i], false));
            assertTrue(started.getBooleanExtra("stat_bean", false));
            assertNotNull(StatBeanSharer.getInstance().getStatBean());
        }
        // After the loop, the shared bean is the service's LATEST_STATS object itself, checked by
        // identity.
        assertSame(NotifyingService.LATEST_STATS, StatBeanSharer.getInstance().getStatBean());
    }

    @Test
    public void dividersMadeInCodeWithOnlyAContextHaveNoBackgroundToTint() {
        // Built with only a context and no attribute set, neither divider type gets a background.
        assertNull(new CustomRowDivider(mActivity).getBackground());
        assertNull(new CustomRowDividerTextView(mActivity).getBackground());
    }
}
