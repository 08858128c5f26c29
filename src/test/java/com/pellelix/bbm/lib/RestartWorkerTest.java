/*
 * Tests the periodic restart worker with the real WorkManager. startWorker enqueues unique work
 * named NotifyingServiceRestart, and await polls for results from WorkManager's threads. With
 * startup on, the worker starts the service with a RESTART_FROM_WORKER extra and the work goes
 * back to ENQUEUED for its next period. With startup off, the work ends CANCELLED and nothing is
 * started.
 */
package com.pellelix.bbm.lib;

import static com.pellelix.bbm.lib.ServiceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The periodic worker, run by WorkManager, restarts the stopped service or cancels itself. */
@RunWith(RobolectricTestRunner.class)
public class RestartWorkerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    /**
     * Returns the state of the first work item under the unique name, or null if none is enqueued.
     */
    private WorkInfo.State workState() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("NotifyingServiceRestart").get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    @Test
    public void workerRestartsTheStoppedService() throws Exception {
        NotifyingServiceWorker.startWorker(app);
        await("service restart", () -> {
            // Peeks without removing, so the same intent is still there for the assertion after
            // the wait.
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && started.getBooleanExtra("RESTART_FROM_WORKER", false);
        });
        assertEquals(NotifyingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Periodic work returns to ENQUEUED after each run and is not left finished.
        await("next period", () -> workState() == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void workerCancelsItselfWhenStartupIsOff() throws Exception {
        // Turning startup off must make the worker cancel itself instead of starting the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_startup_service_title", false).commit();
        NotifyingServiceWorker.startWorker(app);
        await("cancelled", () -> workState() == WorkInfo.State.CANCELLED);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
