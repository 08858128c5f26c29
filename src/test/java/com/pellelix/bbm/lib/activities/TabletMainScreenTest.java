package com.pellelix.bbm.lib.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.pellelix.bbm.R;
import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tablet main screen: a large screen and the paid build whose licence was accepted shows
 * main_tablet with the drain-type tables and the chart card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land", instrumentedPackages = "com.pellelix.bbm.lib")
public class TabletMainScreenTest {

    /**
     * The paid build: the code tells it from the free one by the package name. The free/paid
     * decision is made (and kept) for the paid package, as it is in the paid app's process.
     */
    static void paidBuild(Application app) {
        Utilities.isFreeVersion(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.pellelix.bbm.pro";
            }
        });
    }

    @Test
    public void largePaidScreenShowsTheDrainTablesAndTheChart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.newProcess();
        paidBuild(app);
        // Stored by the licence callback's allow() on an earlier start
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LICENSE_VALID", true).commit();
        Start.sendBattery(Start.batteryIntent(95, 0, 300, 4150));
        ServiceController<NotifyingService> service = Start.startService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        for (int level = 94; level >= 80; level -= 2) {
            if (level == 86) {
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            }
            Start.sendBattery(Start.batteryIntent(level, 0, 300 + (95 - level), 4150 - 10 * (95 - level)));
            Start.idleFor(Duration.ofMinutes(10));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Start.deliverStartedServices(service);
        Start.idleFor(Duration.ofSeconds(2));
        Activity activity = controller.get();

        assertNotNull(activity.findViewById(R.id.idDrainTypeApps));
        assertNull(activity.findViewById(R.id.TableLayoutMain));
        ProgressBar awakeBar = activity.findViewById(R.id.idDrainTypeAwake).findViewById(R.id.idPercentBar);
        assertTrue(awakeBar.getProgress() > 0);
        LinearLayout chartLayout = activity.findViewById(R.id.idChartLayout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view_chart).getVisibility());
        assertTrue(chartLayout.getChildAt(0) instanceof GraphicalView);
        // No licence check ran, so no licence dialog
        assertNull(ShadowDialog.getLatestDialog());

        // The series chooser redraws the chart with another second series
        Start.drawToPng(activity, "TabletMainScreenTest");
        Bitmap temperature = Start.draw(activity);
        ((RadioGroup) activity.findViewById(R.id.idChartButtonGroup)).check(R.id.idIncludeOtherButton);
        Start.drawToPng(activity, "TabletMainScreenTest-other");
        assertFalse(temperature.sameAs(Start.draw(activity)));

        // A refresh that draws the chart again, as when the service binding reconnects, leaves
        // one chart layout listener, not one more
        int listeners = layoutListeners(chartLayout.getViewTreeObserver());
        ((MainActivity) activity).refreshView(false);
        assertEquals(listeners, layoutListeners(chartLayout.getViewTreeObserver()));

        controller.pause().stop().destroy();
        service.destroy();
    }

    private static int layoutListeners(ViewTreeObserver vto) {
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(vto, "mOnGlobalLayoutListeners"), "size");
    }
}
