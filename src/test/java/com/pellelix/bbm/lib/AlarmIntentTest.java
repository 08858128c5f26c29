/*
 * Checks both outcomes of AlarmIntentService started as an alarm would start it: with
 * NotifyingService bindable, the running service's stats are refreshed; with it unbindable, the
 * alarm service stops itself. Each test first resets the process state with newProcess.
 */
package com.pellelix.bbm.lib;

import static com.pellelix.bbm.lib.ServiceTestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alarm intent service binds the running service and has it handle the alarm event. */
@RunWith(RobolectricTestRunner.class)
public class AlarmIntentTest {

    @Test
    public void alarmIntentRefreshesTheBoundServicesStats() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        NotifyingService service = startService(app, battery(55, 0)).get();
        // Registering this binder makes a bindService for NotifyingService reach this running
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotifyingService.class), service.onBind(new Intent()));
        // Clearing the stats here means a non-null value later can only come from the alarm's
        // work, not from the service start.
        NotifyingService.LATEST_STATS = null;

        Robolectric.buildService(AlarmIntentService.class, new Intent(app, AlarmIntentService.class)).create().startCommand(0, 1);

        // The stats are polled for, not asserted at once after startCommand.
        await("stats refreshed", () -> NotifyingService.LATEST_STATS != null);
        assertNotNull(NotifyingService.LATEST_STATS);
    }

    @Test
    public void alarmIntentEndsWhenTheServiceCannotBeBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        // Binding to NotifyingService now fails, so only the alarm service's own handling can end
        // it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, NotifyingService.class));

        AlarmIntentService alarm = Robolectric.buildService(AlarmIntentService.class, new Intent(app, AlarmIntentService.class)).create().startCommand(0, 1).get();

        await("intent handled", () -> shadowOf(alarm).isStoppedBySelf());
    }
}
