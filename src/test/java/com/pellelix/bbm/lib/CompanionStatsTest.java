/*
 * Covers the path the service takes when BATTERY_STATS is denied. When the root companion's
 * component can be bound, the service asks it for its permission and fills LATEST_STATS from the
 * battery intent. When the companion dies and cannot be bound again, the disconnect callback
 * returns quickly and the state later settles on HELPER_SERVICE_NOT_NEEDED. When the companion was
 * never bindable, the service falls back to a local STAT_TRACKER. A last test checks that
 * LATEST_STATS survives a Parcel round trip.
 */
package com.pellelix.bbm.lib;

import static com.pellelix.bbm.lib.ServiceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Parcel;

import com.pellelix.bbm.Start;
import com.pellelix.bbm.rootcompanion.IBatteryStatsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Without BATTERY_STATS the service binds the root companion when it is installed, else keeps local stats. */
@RunWith(RobolectricTestRunner.class)
public class CompanionStatsTest {
    /**
     * Robolectric hands the registered stub only to a bindService for exactly this component, so
     * the package and class must match what the service binds.
     */
    private static final ComponentName COMPANION = new ComponentName("com.pellelix.bbm.rootcompanion", "com.pellelix.bbm.rootcompanion.BatteryStatsService");
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        // Without the permission the service cannot read stats itself and has to go through the
        // companion or track locally.
        denyBatteryStats(app);
    }

    @Test
    public void installedCompanionIsBoundAndAskedForItsPermission() {
        // A one-element array, so the anonymous stub can record the call while the test reads the
        // result.
        final boolean[] asked = {false};
        shadowOf(app).setComponentNameAndServiceForBindService(COMPANION, new IBatteryStatsService.Stub() {
            @Override public boolean hasBatteryStatsPermission() { asked[0] = true; return true; }
            @Override public byte[] getStatistics() { return new byte[0]; }
        });

        startService(app, battery(47, 0));

        assertTrue(asked[0]);
        assertNotNull(NotifyingService.LATEST_STATS);
        assertEquals(47, NotifyingService.LATEST_STATS.currBatLevel);
    }

    @Test
    public void companionThatDiesAndCannotBeBoundAgainIsRetriedWithoutBlocking() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(COMPANION, new IBatteryStatsService.Stub() {
            @Override public boolean hasBatteryStatsPermission() { return true; }
            @Override public byte[] getStatistics() { return new byte[0]; }
        });
        NotifyingService service = startService(app, battery(47, 0)).get();
        // From here on, every bind to the companion fails, as if it had been removed.
        shadowOf(app).declareComponentUnbindable(COMPANION); // e.g. uninstalled

        long start = System.nanoTime();
        // Called directly, as the system would; the call has to return within two seconds, so any
        // rebinding must not wait on the calling thread.
        service.mServiceConnection.onServiceDisconnected(COMPANION);
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        // Advances the clock past the retry delay, so the scheduled rebind attempts run and fail
        // before the state is checked.
        Start.idleFor(Duration.ofSeconds(11));
        assertEquals(NotifyingService.EBatteryInfoServiceState.HELPER_SERVICE_NOT_NEEDED, service.mBatteryInfoServiceState);
    }

    @Test
    public void withoutCompanionTheServiceTracksStatsLocally() {
        // The bind fails at once, which sends the service down its local tracking path.
        shadowOf(app).declareComponentUnbindable(COMPANION);

        NotifyingService service = startService(app, battery(47, 0)).get();

        assertEquals(NotifyingService.EBatteryInfoServiceState.HELPER_SERVICE_NONE, service.mBatteryInfoServiceState);
        assertNotNull(NotifyingService.STAT_TRACKER);
        assertFalse(NotifyingService.LATEST_STATS.isEmpty);
    }

    @Test
    public void statsPutInAParcelAreReadBackByThePlatform() {
        shadowOf(app).declareComponentUnbindable(COMPANION);
        startService(app, battery(47, 0));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(NotifyingService.LATEST_STATS, 0);
        // Rewinds to the start so the read sees what was just written.
        parcel.setDataPosition(0);

        // The level 47 survives only if StatBean writes and reads its fields in a matching order.
        assertEquals(47, parcel.readParcelable(StatBean.class.getClassLoader(), StatBean.class).currBatLevel);
    }
}
