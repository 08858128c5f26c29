/*
 * Tests GraphViewActivity in its history mode and its discharge mode, against a NotifyingService
 * that UsageStats.record has already fed. History tests hand the service's history items to the
 * StatBeanSharer singleton before building the activity. They then read the pager adapter's
 * private chart widget by reflection, checking which second series a tab shows and that x values
 * rise. Discharge tests check the battery log text, the loaded chart URL and the menu jump to
 * history. Each test assigns mCharts, which tearDown shuts down before it destroys the service.
 */
package com.pellelix.bbm.lib.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pellelix.bbm.R;
import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBeanSharer;
import com.pellelix.bbm.lib.widget.ChartWidget;
import com.pellelix.bbm.lib.widget.CustomViewPager;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History charts, discharge curve. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pellelix.bbm.lib")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest {
    /**
     * Created in setUp by UsageStats.record and destroyed last in tearDown, after the activity.
     */
    private ServiceController<NotifyingService> mService;
    /**
     * Every test has to assign it, since tearDown calls pause on it with no null check.
     */
    private ActivityController<GraphViewActivity> mCharts;

    @Before
    public void setUp() throws Exception {
        mService = UsageStats.record();
    }

    @After
    public void tearDown() {
        mCharts.pause().stop().destroy();
        mService.destroy();
    }

    private static void swipe(ViewGroup view, float fromX, float toX) {
        // All events share one down time: ten moves come 10 ms apart, and the up comes at 120 ms,
        // all at y 300. From 600 to 20, each move steps 58 px left, so the first move is at x 542.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void historyTabsSwitchTheChartPages() throws Exception {
        // The history goes into StatBeanSharer before the activity is built, since the intent
        // carries only the BAT_HISTORY flag.
        StatBeanSharer.getInstance().setHistoryItems(mService.get().getAllHistoryItems());
        mCharts = Robolectric.buildActivity(GraphViewActivity.class, new Intent().putExtra("BAT_HISTORY", true)).setup();
        GraphViewActivity charts = mCharts.get();
        // The sliding tab layout keeps its tab views inside a single child strip, so child 0 is
        // the row of tab text views read below.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) charts.findViewById(R.id.sliding_tabs)).getChildAt(0);
        CustomViewPager pager = charts.findViewById(R.id.idGraphPager);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++)
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        assertEquals(List.of("Other", "Temp", "Radio", "Rate", "CPU"), titles);
        assertEquals("Charts", charts.getSupportActionBar().getTitle());

        tabs.getChildAt(3).performClick();
        Start.idleFor(Duration.ofSeconds(1));
        assertEquals(3, pager.getCurrentItem());
        // The adapter keeps one chart widget in mChartWidget, and its mSecondSeries field tells
        // which series the chosen tab adds: RATE for tab 3 and TEMP for tab 1.
        assertEquals("RATE", ReflectionHelpers.getField(ReflectionHelpers.getField(pager.getAdapter(), "mChartWidget"), "mSecondSeries").toString());
        assertTrue(tabs.getChildAt(3).isSelected());
        // Swiping does not page; only the tabs do
        swipe(pager, 600, 20);
        Start.idleFor(Duration.ofSeconds(1));
        // After the 580 px drag to the left, the pager is still on page 3.
        assertEquals(3, pager.getCurrentItem());
        Start.drawToPng(charts, "ChartsTest-history");

        tabs.getChildAt(1).performClick();
        Start.idleFor(Duration.ofSeconds(1));
        assertEquals("TEMP", ReflectionHelpers.getField(ReflectionHelpers.getField(pager.getAdapter(), "mChartWidget"), "mSecondSeries").toString());
    }

    @Test
    public void historyChartAskedForInTheSmallSizeDrawsEachPointOnce() throws Exception {
        StatBeanSharer.getInstance().setHistoryItems(mService.get().getAllHistoryItems());
        mCharts = Robolectric.buildActivity(GraphViewActivity.class, new Intent().putExtra("BAT_HISTORY", true)).setup();
        ChartWidget chart = ReflectionHelpers.getField(((CustomViewPager) mCharts.get().findViewById(R.id.idGraphPager)).getAdapter(), "mChartWidget");
        // Asks for the small-size chart. The loop then requires each x value of series 0 to be
        // strictly greater than the one before, so a point drawn twice or out of order fails with
        // its index in the message.
        chart.getChartView(true);
        XYSeries battery = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(chart, "mDataset")).getSeriesAt(0);
        for (int k = 1; k < battery.getItemCount(); k++)
            assertTrue(k + " of " + battery.getItemCount(), battery.getX(k) > battery.getX(k - 1));
    }

    @Test
    public void chartWithNoHistoryListIsDrawnEmpty() throws Exception {
        mCharts = Robolectric.buildActivity(GraphViewActivity.class, new Intent().putExtra("BAT_HISTORY", false)).setup();
        GraphViewActivity charts = mCharts.get();
        // The widget gets null in the history argument; it must still report zero items and build
        // a chart view.
        ChartWidget chart = new ChartWidget(charts, charts.getLayoutInflater().inflate(R.layout.graph_view2_pager, null), null, 0);
        assertEquals(0, chart.getNumHistoryItems());
        assertNotNull(chart.getChartView());
    }

    @Test
    public void dischargeViewListsTheBatteryLogNewestFirstAndTheMenuSwitchesToHistory() throws Exception {
        mCharts = Robolectric.buildActivity(GraphViewActivity.class, new Intent().putExtra("BAT_HISTORY", false)).setup();
        GraphViewActivity charts = mCharts.get();

        // BATTERY_LOG is copied before it is reversed, so the service's static list keeps its
        // order. The details text lists the entries newest first, one per line, with a trailing
        // newline.
        List<String> log = new ArrayList<>(NotifyingService.BATTERY_LOG);
        assertTrue(log.size() >= 4);
        Collections.reverse(log);
        assertEquals(String.join("\n", log) + "\n", ((TextView) charts.findViewById(R.id.BatteryDetails)).getText().toString());
        String chartUrl = shadowOf((WebView) charts.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertTrue(chartUrl, chartUrl.startsWith("http://chart.apis.google.com/chart?"));
        Start.drawToPng(charts, "ChartsTest-discharge");

        // The history menu item is handled (returns true), starts GraphViewActivity again with
        // BAT_HISTORY set, and finishes the discharge screen.
        assertTrue(charts.onOptionsItemSelected(new RoboMenuItem(R.id.menuBatteryHistory)));
        Intent history = shadowOf(charts).getNextStartedActivity();
        assertEquals(GraphViewActivity.class.getName(), history.getComponent().getClassName());
        assertTrue(history.getBooleanExtra("BAT_HISTORY", false));
        assertTrue(charts.isFinishing());
    }
}
