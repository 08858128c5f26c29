/*
 * Tests the DashClock extension from the host's side. The test builds the extension, registers its
 * binder for bindService and initializes it through IExtension with a host stub that stores each
 * published ExtensionData. It then starts the service at 64%, advances the clock 30 minutes and
 * delivers 63%. Finally it waits until the 63% icon is published and checks the visibility, the
 * rate in the title and the used amount in the body.
 */
package com.pellelix.bbm.lib;

import static com.pellelix.bbm.lib.ServiceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.pellelix.bbm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Extension side: DashClock connects, and each battery update the service makes is published. */
@RunWith(RobolectricTestRunner.class)
public class DashClockExtensionTest {

    @Test
    public void extensionPublishesTheServicesBatteryData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        // The bind intent carries both the extension action and the component, as DashClock's own
        // bind would.
        Intent bind = new Intent(DashClockExtension.ACTION_EXTENSION).setComponent(new ComponentName(app, MyDashClockExtension.class));
        IBinder extension = Robolectric.buildService(MyDashClockExtension.class, bind).create().get().onBind(bind);
        // Any bindService to the extension's component inside the app now receives this same
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), extension);
        // Holds the latest published data, written from the host stub and read by the await
        // condition.
        final ExtensionData[] published = {null};
        // DashClock's side of the connection.
        IExtension.Stub.asInterface(extension).onInitialize(new IExtensionHost.Stub() {
            @Override public void publishUpdate(ExtensionData data) { published[0] = data; }
            @Override public void addWatchContentUris(String[] uris) { }
            @Override public void setUpdateWhenScreenOn(boolean b) { }
            @Override public void removeAllWatchContentUris() { }
        }, false);
        // Initialization through the binder must set the extension's static flag before the
        // service publishes anything.
        assertTrue(MyDashClockExtension.IS_INITIALIZED);

        NotifyingService service = startService(app, battery(64, 0)).get();
        // Spaces the two readings 30 minutes apart: 1% over half an hour gives the 2.0% per hour
        // in the title.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        deliver(service, battery(63, 0));

        // The update for 64% may be published first; the one for 63% follows.
        await("63% published", () -> published[0] != null && published[0].icon() == R.drawable.batt_theme3_63);
        assertTrue(published[0].visible());
        // 1% in 30 minutes: the discharge rate is negative.
        assertEquals("On battery: -2.0% per hour", published[0].expandedTitle());
        // 64% at the start, 63% now.
        assertTrue(published[0].expandedBody(), published[0].expandedBody().startsWith("1% used"));
    }
}
