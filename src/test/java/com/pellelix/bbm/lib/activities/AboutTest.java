/*
 * Tests the About screen with the real service running on a 70% battery. The test checks the
 * version text, the empty translator table and the hidden license notice, then saves a PNG. A long
 * press on the image, confirmed with OK, must set the debug flag, delete the old log and stop and
 * restart the service. The restarted service then writes lines tagged with its TAG to logcat.txt.
 * Finally, with IS_LICENSE_VALID false, a new About screen shows the notice.
 */
package com.pellelix.bbm.lib.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pellelix.bbm.R;
import com.pellelix.bbm.Start;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pellelix.bbm.lib")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {

    @Test
    public void showsVersionAndTranslatorsAndALongPressTurnsOnTheDebugLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.newProcess();
        Start.sendBattery(Start.batteryIntent(70, 0, 300, 4000));
        ServiceController<NotifyingService> service = Start.startService();
        File logcat = new File(app.getFilesDir(), "logcat.txt");
        // Seeds the log with old content, so its deletion after the long press can be checked.
        Files.write(logcat.toPath(), "old log".getBytes());
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = controller.get();

        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.idAboutVersion)).getText().toString());
        TableLayout translators = about.findViewById(R.id.idAboutTranslationsTable);
        // The language list offers no translation, so no translator is listed.
        assertEquals(0, translators.getChildCount());
        assertEquals(View.GONE, about.findViewById(R.id.idAboutLicenseInvalid).getVisibility());
        Start.drawToPng(about, "AboutTest");

        // Long press, OK: the flag set, the old log gone, the service restarted
        while (shadowOf(app).getNextStartedService() != null) ;
        about.findViewById(R.id.aboutImageView).performLongClick();
        // The long press opens a confirmation dialog, and only its positive button turns the debug
        // log on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preferences_enable_debug", false));
        assertFalse(logcat.exists());
        // The restart shows up as one stop followed by one start of NotifyingService.
        assertEquals(NotifyingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(NotifyingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The activity and the first service are torn down before a fresh service is started with
        // debug on.
        controller.pause().stop().destroy();
        service.destroy();

        // The restarted service logs to filesDir/logcat.txt
        service = Start.startService();
        // A new battery reading gives the restarted service something to log.
        Start.sendBattery(Start.batteryIntent(69, 0, 300, 3990));
        assertTrue(logcat.exists());
        String log = new String(Files.readAllBytes(logcat.toPath()));
        assertTrue(log, log.contains(NotifyingService.TAG));
        service.destroy();

        // Set after the first screen was built, so only the new activity sees the invalid license.
        Utilities.IS_LICENSE_VALID = false;
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.idAboutLicenseInvalid).getVisibility());
    }
}
