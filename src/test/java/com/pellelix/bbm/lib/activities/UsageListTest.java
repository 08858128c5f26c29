/*
 * Drives ProcSuckMonActivity, the app usage list, under Robolectric over the hour that
 * UsageStats.record() plays, reading each visible row as a name plus a value. Tests that need
 * settings write them before record() starts the service, then build the activity and mostly idle
 * a second before reading. viewBy() picks a choice in the action bar's navigation by its text. A
 * row click is checked through the intent it starts and the stats left in StatBeanSharer. tearDown
 * closes the activity and then the service.
 */
package com.pellelix.bbm.lib.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.pellelix.bbm.R;
import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.StatBean;
import com.pellelix.bbm.lib.StatBeanSharer;

import org.junit.After;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App usage list. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pellelix.bbm.lib")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsageListTest {
    private ServiceController<NotifyingService> mService;
    private ActivityController<ProcSuckMonActivity> mList;

    @After
    public void tearDown() {
        mList.pause().stop().destroy();
        mService.destroy();
    }

    /**
     * Selects the navigation item whose text equals choice in the procsuckmon_viewby_text_nogps
     * array, idles a second so the list can refill, and returns the visible rows. A choice that
     * matches no item selects nothing, so the rows of the current view come back.
     */
    private List<String> viewBy(String choice) throws Exception {
        ActionBar bar = mList.get().getSupportActionBar();
        for (int i = 0; i < bar.getNavigationItemCount(); i++) {
            if (choice.equals(mList.get().getResources().getTextArray(R.array.procsuckmon_viewby_text_nogps)[i].toString()))
                bar.setSelectedNavigationItem(i);
        }
        Start.idleFor(Duration.ofSeconds(1));
        return rows();
    }

    /**
     * Reads only the rows attached to the RecyclerView, in screen order. Each row is its procName
     * text, a space and its procPowerUtilized text, for example "Mail 20.9%".
     */
    private List<String> rows() {
        RecyclerView list = mList.get().findViewById(R.id.idAppList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.procName)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.procPowerUtilized)).getText());
        return rows;
    }

    private String header() {
        return ((TextView) mList.get().findViewById(R.id.procSuckMonHeader)).getText().toString();
    }

    @Test
    public void listsTheAppsByEachChoiceAndARowOpensItsDetails() throws Exception {
        mService = UsageStats.record();
        mList = Robolectric.buildActivity(ProcSuckMonActivity.class).setup();
        Start.idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("Mail 20.9%", "News 4.2%", "Music 2.1%"), rows());
        assertEquals("Apps used 27.1% of the battery", header());
        Start.drawToPng(mList.get(), "UsageListTest");
        // Mail has 600_000 ms of CPU, News 120_000 ms and Music 60_000 ms, listed largest first.
        assertEquals(Arrays.asList("Mail 10m 0s", "News 2m 0s", "Music 60s"), viewBy("CPU"));
        // News has 50_000_000 Wi-Fi plus 9_000_000 mobile bytes, which gives 59.00 MB. Music's
        // 5_000 bytes show as 5.00 KB, while Mail's 1_000 stay 1000 B.
        assertEquals(Arrays.asList("News 59.00 MB", "Music 5.00 KB", "Mail 1000 B"), viewBy("Data"));
        // News held no wakelock time (0 ms), so it has no row in this view.
        assertEquals(Arrays.asList("Music 15m 0s", "Mail 10s"), viewBy("Wakelocks"));

        ((RecyclerView) mList.get().findViewById(R.id.idAppList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 0 is Music because the Wakelocks view chosen last is still showing. The click
        // is expected to share LATEST_STATS itself through StatBeanSharer.
        Intent details = shadowOf(mList.get()).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(UsageStats.MUSIC, details.getIntExtra("uid", 0));
        assertTrue(details.getBooleanExtra("is_app_stat", false));
        assertSame(NotifyingService.LATEST_STATS, StatBeanSharer.getInstance().getStatBean());
    }

    /** Stats tracked locally: four choices, the last (kernel wakelocks, also without GPS) lists them by time held asleep. */
    @Test
    public void localStatsOfferFourChoicesAndTheLastListsKernelWakelocks() throws Exception {
        // Written before record(), so the service starts with locally tracked stats; the test
        // expects a fourth navigation choice.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preferences_force_local_stats2", true).commit();
        mService = UsageStats.record();
        // The sleep times are 90_000 ms and 120_000 ms, so radio-interface (2m 0s) is expected
        // first. It comes before this entry, which is labelled "Wakelocks held by apps" (1m 30s).
        NotifyingService.LATEST_STATS.kernelWakelocks.put("PowerManagerService.WakeLocks", lock("PowerManagerService.WakeLocks", 400_000, 90_000));
        NotifyingService.LATEST_STATS.kernelWakelocks.put("radio-interface", lock("radio-interface", 200_000, 120_000));
        mList = Robolectric.buildActivity(ProcSuckMonActivity.class).setup();
        Start.idleFor(Duration.ofSeconds(1));

        ActionBar bar = mList.get().getSupportActionBar();
        assertEquals(4, bar.getNavigationItemCount());
        bar.setSelectedNavigationItem(3);
        Start.idleFor(Duration.ofSeconds(1));

        assertEquals(mList.get().getString(R.string.procsuckmon_viewby_kernel_wakelocks), header());
        assertEquals(Arrays.asList("radio-interface 2m 0s", "Wakelocks held by apps 1m 30s"), rows());
        ((RecyclerView) mList.get().findViewById(R.id.idAppList)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Row 1 shows the relabelled entry, yet its intent carries the raw wakelock name.
        Intent details = shadowOf(mList.get()).getNextStartedActivity();
        assertTrue(details.getBooleanExtra("is_wakelock_stat", false));
        assertEquals("PowerManagerService.WakeLocks", details.getStringExtra("wakelock_name"));
    }

    /** With audio counted (the default), a custom profile's audio power is charged to Music, which played 15 minutes. */
    @Test
    public void audioIsChargedToTheAppThatPlayedIt() throws Exception {
        // Written before the service starts. With radio.scan at 0 and dsp.audio at 100, Music
        // rises from the first test's 2.1% to 15.2%, and Mail and News fall.
        RuntimeEnvironment.getApplication().getSharedPreferences("custom_power_profile_preferences", 0).edit()
                .putString("radio.scan", "0").putString("dsp.audio", "100").commit();
        mService = UsageStats.record();
        mList = Robolectric.buildActivity(ProcSuckMonActivity.class).setup();
        Start.idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Mail 18.1%", "Music 15.2%", "News 3.6%"), rows());
    }

    @Test
    public void aRowWithNoNameStillOpensItsDetails() throws Exception {
        mService = UsageStats.record();
        StatBean.AppStatBean unnamed = new StatBean.AppStatBean(); // a uid with no package and no process names
        unnamed.appUid = 10099;
        // Giving this uid the whole powerSince puts it first, so row 0 is this unnamed uid.
        unnamed.appPower = NotifyingService.LATEST_STATS.powerSince;
        NotifyingService.LATEST_STATS.appStats.put(10099, unnamed);
        mList = Robolectric.buildActivity(ProcSuckMonActivity.class).setup();
        Start.idleFor(Duration.ofSeconds(1));

        ((RecyclerView) mList.get().findViewById(R.id.idAppList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(10099, shadowOf(mList.get()).getNextStartedActivity().getIntExtra("uid", 0));
    }

    @Test
    public void theViewByTitleKeepsItsSizeWhenItsViewIsReused() throws Exception {
        mService = UsageStats.record();
        mList = Robolectric.buildActivity(ProcSuckMonActivity.class).setup();
        ProcSuckMonActivity.SortItemSelectorAdapter adapter = new ProcSuckMonActivity.SortItemSelectorAdapter(
                mList.get(), R.layout.action_bar_selector_doublerow, new CharSequence[]{"Power"});
        FrameLayout parent = new FrameLayout(mList.get());
        // The view from the first call is passed back as convertView, and its title text size must
        // come out the same within 0.01.
        View v = adapter.getView(0, null, parent);
        float size = ((TextView) v.findViewById(R.id.action_bar_title)).getTextSize();
        adapter.getView(0, v, parent);
        assertEquals(size, ((TextView) v.findViewById(R.id.action_bar_title)).getTextSize(), 0.01);
    }

    /**
     * Makes a kernel wakelock with a fixed count of 12, which UsageDetailsTest expects as
     * "Wakelocks: 12"; that test uses this helper too.
     */
    static StatBean.KernelLockBean lock(String name, long totalMs, long sleepMs) {
        return new StatBean.KernelLockBean(name, totalMs, sleepMs, 12);
    }
}
