/*
 * Drives the ADB wizard activity under Robolectric page by page. open writes the global
 * ADB_ENABLED setting before building the activity. Small helpers then reach the pager, the view
 * of the page shown now, its title and its main button. Tests step through pages, reading titles,
 * toasts, the result code and the started service. Permission state is set by rewriting the
 * package's requested-permission entries. The root path is waited on by polling the latest alert
 * dialog while the main looper is idled. Screenshots of the decor view are written as PNG files
 * under target/screens.
 */
package com.pellelix.bbm.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.NotifyingService;

import eu.chainfire.libsuperuser.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/** The ADB wizard pages, the grant check with result 600, and the root path through Shell. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdbConnectWizardTest {

    private AdbConnectWizard open(int adbEnabled) {
        // ADB_ENABLED has to be written before setup, because the wizard's page count follows it:
        // 0 gives five pages and 1 gives four, as the first two tests assert.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, adbEnabled);
        ActivityController<AdbConnectWizard> c = Robolectric.buildActivity(AdbConnectWizard.class).setup();
        return c.get();
    }

    private static ViewPager pager(AdbConnectWizard a) {
        return a.findViewById(R.id.pager);
    }

    /** The view of the page now shown. */
    private static View page(AdbConnectWizard a) {
        ViewPager p = pager(a);
        // On a FragmentStatePagerAdapter, instantiateItem hands back the fragment it already holds
        // for that position when there is one, so this reaches the live page view rather than
        // building a new page.
        return ((Fragment) ((FragmentStatePagerAdapter) p.getAdapter()).instantiateItem(p, p.getCurrentItem())).getView();
    }

    private static void click(AdbConnectWizard a) {
        page(a).findViewById(R.id.idButton).performClick();
        // A second of idle main-looper time lets the pager scroll and any posted work finish
        // before the next check reads the current item or a toast.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static String title(AdbConnectWizard a) {
        return ((TextView) page(a).findViewById(R.id.idTitle)).getText().toString();
    }

    private static void png(View v, String name) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already be measured; a zero
        // width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The boolean from mkdirs is ignored, so an existing folder is fine; a folder that cannot
        // be made shows up as the exception from FileOutputStream.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Robolectric counts every permission the app requests as granted, so "not granted" is a renamed entry. */
    private static void setBatteryStatsGranted(AdbConnectWizard a, boolean granted) {
        String[] requested = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).requestedPermissions;
        for (int i = 0; i < requested.length; i++) {
            // endsWith matches both the real name and the renamed "not." entry, so calls can
            // alternate freely: false turns the entry into "not." plus the permission name, and
            // true restores the plain name.
            if (requested[i].endsWith("BATTERY_STATS")) {
                requested[i] = (granted ? "" : "not.") + Manifest.permission.BATTERY_STATS;
            }
        }
    }

    @Test
    public void pagesThroughToGrantAndFinishesWith600() throws Exception {
        // With ADB off, the USB debugging page is part of the wizard, so there are five pages and
        // the debugging check sits at index 2.
        AdbConnectWizard a = open(0);
        assertEquals(5, pager(a).getAdapter().getCount());
        assertEquals(a.getString(R.string.menu_enable_more_stats), title(a));
        png(a.getWindow().getDecorView(), "adb_wizard_0");
        click(a);
        assertEquals(1, pager(a).getCurrentItem());
        // Back on page 1 steps the pager back to page 0 instead of leaving the activity.
        a.onBackPressed();
        assertEquals(0, pager(a).getCurrentItem());
        click(a);
        click(a);
        assertEquals(a.getString(R.string.adb_developer_title), title(a));
        png(a.getWindow().getDecorView(), "adb_wizard_2");
        click(a); // USB debugging still off: the page stays
        assertEquals(2, pager(a).getCurrentItem());
        assertEquals(a.getString(R.string.adb_developer_error_not_enabled), ShadowToast.getTextOfLatestToast());
        // Turning ADB on in the same settings table is what lets the next click pass page 2 and
        // advance.
        Settings.Global.putInt(a.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        click(a);
        png(a.getWindow().getDecorView(), "adb_wizard_3");
        click(a);
        assertEquals(a.getString(R.string.adb_grant_title), title(a));
        assertTrue(((TextView) page(a).findViewById(R.id.idIntroText2)).getText().toString()
                .contains("pm grant " + a.getPackageName() + " android.permission.BATTERY_STATS"));
        png(a.getWindow().getDecorView(), "adb_wizard_4");

        // With the entry renamed, the grant check fails, so the activity stays open and shows the
        // not-granted toast.
        setBatteryStatsGranted(a, false);
        click(a);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.adb_grant_error_not_granted), ShadowToast.getTextOfLatestToast());
        setBatteryStatsGranted(a, true);
        while (shadowOf(a.getApplication()).getNextStartedService() != null) { } // earlier starts
        click(a);
        assertTrue(a.isFinishing());
        assertEquals(600, shadowOf(a).getResultCode());
        // The queue was drained just before the final click, so this is the NotifyingService start
        // caused by the successful grant, carrying BBM_PERMISSION_CHANGED set to true.
        Intent restart = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(NotifyingService.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("BBM_PERMISSION_CHANGED", false));
    }

    @Test
    public void debuggingPageIsLeftOutWhenAdbIsOn() {
        AdbConnectWizard a = open(1);
        // With ADB already on, the debugging page is left out, so two clicks land on the connect
        // page rather than the debugging page.
        assertEquals(4, pager(a).getAdapter().getCount());
        click(a);
        click(a);
        assertEquals(a.getString(R.string.adb_connect_title), title(a));
    }

    /** Taps the root button and waits for the dialog that follows the progress dialog. */
    private static AlertDialog rootAnswer(AdbConnectWizard a) throws Exception {
        // BATTERY_STATS is marked not granted before the tap; both root tests then check that the
        // activity does not finish.
        setBatteryStatsGranted(a, false);
        page(a).findViewById(R.id.idButton2).performClick();
        AlertDialog d = null;
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds, because the answer arrives
        // later. Each pass idles the main looper so posted dialogs are shown, and the loop stops
        // once the latest dialog is no longer a ProgressDialog. If nothing replaces it in time,
        // the result is the progress dialog or null.
        for (int i = 0; i < 300 && (d == null || d instanceof ProgressDialog); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            d = ShadowAlertDialog.getLatestAlertDialog();
        }
        return d;
    }

    @Test
    public void rootPathShowsWhatTheShellAnswered() throws Exception {
        AdbConnectWizard a = open(0);
        AlertDialog d = rootAnswer(a);
        png(d.getWindow().getDecorView(), "adb_wizard_root");
        String message = shadowOf(d).getMessage().toString();
        // Without a root shell the dialog says so; with one it shows what "pm grant" printed,
        // here the shell's complaint that there is no pm.
        assertTrue(message, Shell.SU.available() ? message.contains("pm") : message.equals(a.getString(R.string.adb_root_error_no_rights)));
        assertFalse(a.isFinishing());
    }

    /** su answers as root, but the shell for "pm grant" does not start: Shell.run gives null. */
    @Implements(Shell.class)
    public static class ShellRefusedAtGrant {
        @Implementation
        protected static List<String> run(String shell, String[] commands, String[] environment, boolean wantSTDERR) {
            // Only commands[0] is looked at: a list starting with "id" gets the root uid line, and
            // any other list gets null.
            return commands[0].equals("id") ? Collections.singletonList("uid=0(root)") : null;
        }
    }

    /**
     * instrumentedPackages lets Robolectric instrument the libsuperuser classes, so the shadow can
     * replace the static Shell.run; a null answer from the grant shell then shows the fixed text
     * "Unknown Error".
     */
    @Test
    @Config(shadows = ShellRefusedAtGrant.class, instrumentedPackages = "eu.chainfire.libsuperuser")
    public void rootPathReportsAShellThatGaveNoAnswer() throws Exception {
        AdbConnectWizard a = open(0);
        assertEquals("Unknown Error", shadowOf(rootAnswer(a)).getMessage().toString());
        assertFalse(a.isFinishing());
    }
}
