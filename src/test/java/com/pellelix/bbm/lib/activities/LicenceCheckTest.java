/*
 * Checks MainActivity's licence flow across simulated process restarts. newProcess resets state
 * through Start and can switch to the paid build. It sends a 70% battery broadcast and starts the
 * service on its first call only. installedAgo moves the package's first install time back by the
 * given milliseconds. start runs MainActivity through setup, idles the main looper and tears the
 * activity down. Each test then reads the latest dialog, Utilities.IS_LICENSE_VALID and the
 * INVALID_LICENSE_DIALOG_SHOWN preference.
 */
package com.pellelix.bbm.lib.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pellelix.bbm.R;
import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Licence check: the licence server stand-in refuses; the paid build then shows the
 * invalid-licence dialog once the 24 h grace period since install is over, and only once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pellelix.bbm.lib")
public class LicenceCheckTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private Application mApp;
    private ServiceController<NotifyingService> mService;

    /** A new process of the free or the paid build, its service running. */
    private void newProcess(boolean paid) throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Start.newProcess();
        if (paid) {
            TabletMainScreenTest.paidBuild(mApp);
        }
        Start.sendBattery(Start.batteryIntent(70, 0, 300, 4000));
        // Only the first call starts the service, so a second newProcess in the same test reuses
        // it, and tearDown destroys a single instance.
        if (mService == null) {
            mService = Start.startService();
        }
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    private void installedAgo(long ms) throws PackageManager.NameNotFoundException {
        PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        // Set relative to the wall clock, so 2 * DAY_MS puts the install two days back and DAY_MS
        // / 2 twelve hours back.
        info.firstInstallTime = System.currentTimeMillis() - ms;
    }

    private void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs work posted during setup, so any dialog exists before the controller takes
        // the activity down.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedPaidBuildShowsTheInvalidLicenceDialogOnce() throws Exception {
        newProcess(true);
        installedAgo(2 * DAY_MS);
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.main_invalid_license_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(Utilities.IS_LICENSE_VALID);
        // The shown flag lands in the default shared preferences, beside the dialog itself.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("INVALID_LICENSE_DIALOG_SHOWN", false));

        // A later start of the same install: the check refuses again, no second dialog
        ShadowDialog.reset();
        newProcess(true);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(Utilities.IS_LICENSE_VALID);
    }

    @Test
    public void withinGracePeriodTheRefusalIsOnlyLogged() throws Exception {
        newProcess(true);
        installedAgo(DAY_MS / 2);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        // Inside the grace period, the refusal leaves IS_LICENSE_VALID true and no dialog.
        assertTrue(Utilities.IS_LICENSE_VALID);
    }

    @Test
    public void freeBuildSkipsTheCheck() throws Exception {
        newProcess(false);
        installedAgo(2 * DAY_MS);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Utilities.IS_LICENSE_VALID);
        // contains is checked rather than the value, so this proves the free build never wrote the
        // flag at all.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).contains("INVALID_LICENSE_DIALOG_SHOWN"));
    }
}
