/*
 * The test plays the DashClock host against MyDashClockExtension through its IExtension binder,
 * with a host stub that keeps the last published ExtensionData in mPublished. A sticky battery
 * broadcast with 3900 mV makes "3.900 V" appear in the expanded body. The body is fetched once
 * before and once after the temperature/voltage/current box is unticked on PreferencesDashclock.
 * Each fetch goes through bodyAfterSettingsChange, which requests an update and polls until
 * something is published.
 */
package com.pellelix.bbm.lib.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.CheckBoxPreference;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.pellelix.bbm.lib.MyDashClockExtension;
import com.pellelix.bbm.lib.NotifyingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** An item unticked on the DashClock settings screen leaves the extension's body. The test plays DashClock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesDashclockTest {

    /**
     * The field is volatile because the host stub writes it on the extension's thread while the
     * test thread reads it in the polling loop.
     */
    private volatile ExtensionData mPublished;

    @Test
    public void untickedItemLeavesTheExtensionBody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is sent sticky and before the services start so that their registrations
        // can read it; its voltage of 3900 shows up below as "3.900 V".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 60)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // onBind on the created service hands out the extension's binder directly, without a real
        // bind.
        IBinder binder = Robolectric.buildService(MyDashClockExtension.class).create().get().onBind(new Intent());
        // The binder lives in the same process, so asInterface returns the local object and the
        // calls below are plain method calls.
        IExtension extension = IExtension.Stub.asInterface(binder);
        extension.onInitialize(new IExtensionHost.Stub() {
            // This is the only host callback with an effect; it stores what the extension
            // publishes for the polling loop.
            public void publishUpdate(ExtensionData data) { mPublished = data; }
            public void addWatchContentUris(String[] uris) {}
            public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {}
            public void removeAllWatchContentUris() {}
        }, false);
        // Any bindService call for the extension's component is answered with this same binder, so
        // the app code and the test reach one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyDashClockExtension.class), binder);
        SettingsScreens.startWorkManager(app);
        Robolectric.buildService(NotifyingService.class).create().startCommand(0, 1);
        String before = bodyAfterSettingsChange(extension);
        // The body is passed as the message so that a failure shows it.
        assertTrue(before, before.contains("3.900 V"));

        PreferencesDashclock a = Robolectric.setupActivity(PreferencesDashclock.class);
        shadowOf(getMainLooper()).idle();
        // The tap flips the box, and it must end up unchecked.
        CheckBoxPreference item = (CheckBoxPreference) SettingsScreens.tap(SettingsScreens.fragment(a), "pref_dashclock_show_temp_voltage_current");
        assertFalse(item.isChecked());
        PreferencesDashclock reopened = Robolectric.setupActivity(PreferencesDashclock.class); // pictured without the box's animation
        shadowOf(getMainLooper()).idle();
        SettingsScreens.png(reopened.getWindow().getDecorView(), "dashclock");

        String after = bodyAfterSettingsChange(extension);
        assertFalse(after, after.contains("3.900 V"));
        // Exactly one line is gone; for example, a five-line body before means four lines after.
        assertEquals(after, before.split("\n").length - 1, after.split("\n").length); // the other items stay
    }

    /** As DashClock does on coming back from the settings screen; the extension answers on its own thread. */
    private String bodyAfterSettingsChange(IExtension extension) throws Exception {
        // Clearing the field makes the loop wait for a publish that answers this request, not an
        // earlier one.
        mPublished = null;
        extension.onUpdate(DashClockExtension.UPDATE_REASON_SETTINGS_CHANGED);
        String body = null;
        // Up to 100 rounds of 30 ms, about 3 s in all; each round idles the main looper so that
        // work the extension posts can run.
        for (int i = 0; i < 100 && (body == null || mPublished == null); i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idle();
            body = mPublished == null ? null : mPublished.expandedBody();
        }
        // Fails when nothing was published within the polling window.
        assertNotNull(body);
        return body;
    }
}
