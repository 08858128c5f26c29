/*
 * The test opens the Preferences screen and checks the stored XML defaults and the analytics
 * opt-out. It then picks orange_800 in the colour dialog and checks the stored theme string, the
 * result code and the reopened screen's resolved colorPrimary. For the icon theme it starts
 * NotifyingService, reads the battery status icon and picks batt_theme1 in the theme list. It then
 * restarts the service with the intent the screen started and checks that the icon changed.
 * DevicePackageManager is installed as a shadow for the whole class.
 */
package com.pellelix.bbm.lib.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import com.google.android.gms.analytics.GoogleAnalytics;
import org.robolectric.RuntimeEnvironment;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.NotifyingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app colour theme is picked and taken by the screen; the icon theme reaches the service's notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PreferencesTest.DevicePackageManager.class)
public class PreferencesTest {

    /** A device answers an empty provider list where Robolectric answers null. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class DevicePackageManager extends ShadowApplicationPackageManager {
        /**
         * Replaces the package manager's provider query so that callers get an empty list instead
         * of null.
         */
        @Implementation
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
            // A fresh list is returned on each call.
            return new ArrayList<>();
        }
    }

    @Test
    public void colourThemeIsTakenAndIconThemeReachesTheNotification() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Two sticky battery intents are sent; as they share an action, the second (level 61)
        // replaces the first as the sticky one.
        battery(c, 60);
        battery(c, 61);

        // Creating the screen stores its XML defaults, which the next assertion reads back.
        Preferences a = Robolectric.setupActivity(Preferences.class);
        // The screen stores its XML defaults; they must be the service's own (icon only: true from API 16).
        assertTrue(prefs.getBoolean("preferences_show_notification_only", false));
        // Unticking "send anonymous statistics" opts analytics out.
        CheckBoxPreference stats = (CheckBoxPreference) SettingsScreens.tap(SettingsScreens.fragment(a), "preferences_send_anon_stats");
        // The opt-out must be the inverse of the box's state after the tap, so this holds
        // whichever way the tap left the box.
        assertEquals(!stats.isChecked(), GoogleAnalytics.getInstance(c).getAppOptOut());
        SettingsScreens.tap(SettingsScreens.fragment(a), "preferences_app_theme");
        // The colour dialog lives in a support DialogFragment under the tag
        // "color_preferences_app_theme".
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("color_preferences_app_theme")).getDialog();
        List<View> swatches = new ArrayList<>();
        // Collects the swatch views in preorder; their position is then matched to the index in
        // primary_color_choice_keys.
        collect(d.getWindow().getDecorView(), R.id.color_view, swatches);
        // The index is -1 when the key is absent, and the get below then throws.
        int orange = Arrays.asList(c.getResources().getStringArray(R.array.primary_color_choice_keys)).indexOf("orange_800");
        ((View) swatches.get(orange).getParent()).performClick();
        // Lets the swatch selection settle before the dialog is drawn and confirmed.
        shadowOf(getMainLooper()).idle();
        SettingsScreens.png(d.getWindow().getDecorView(), "colour_dialog");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted: storing the choice and finishing the screen.
        shadowOf(getMainLooper()).idle();

        // The stored theme is a pipe-separated string whose middle field is the chosen colour key.
        assertTrue(prefs.getString("preferences_app_theme", "").startsWith("false|orange_800|"));
        assertTrue(a.isFinishing());
        // A result code of 200 is what the screen reports after a theme change.
        assertEquals(200, shadowOf(a).getResultCode());
        // A freshly opened screen must take the stored theme, so its colorPrimary resolves to the
        // orange colour resource.
        Preferences again = Robolectric.setupActivity(Preferences.class);
        TypedValue primary = new TypedValue();
        again.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // With resolveRefs true, the data field holds the resolved colour int.
        assertEquals(c.getResources().getColor(R.color.bbm_orange_800), primary.data);
        SettingsScreens.png(again.getWindow().getDecorView(), "preferences");

        // Icon theme: the service's notification icon follows the choice.
        SettingsScreens.startWorkManager(c);
        // The controller is kept so this service instance can be destroyed before the restart.
        ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class).create().startCommand(0, 1);
        // The icon is recorded before the change so that the final check can show it moved.
        int before = statusIcon(c);
        SettingsScreens.tap(SettingsScreens.fragment(again), "preferences_theme_title");
        AlertDialog list = null;
        // Polls up to 50 times at 100 ms, about 5 s, until the dialog and its list view exist.
        for (int i = 0; i < 50 && (list == null || list.getListView() == null); i++) { // the themes load in the background
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            list = ShadowAlertDialog.getLatestAlertDialog();
        }
        SettingsScreens.png(list.getWindow().getDecorView(), "icon_themes");
        // Only the rows currently laid out are children of the list.
        ListView rows = list.getListView();
        for (int i = 0; i < rows.getChildCount(); i++)
            if ("batt_theme1".equals(rows.getChildAt(i).getTag()))
                rows.getChildAt(i).performClick();
        assertEquals("batt_theme1", prefs.getString("preferences_theme_title", null));
        Intent restart = null;
        // The restart request is a started-service intent with RESTART_FROM_PREFERENCES_ICON set;
        // the last such intent wins.
        for (Intent i : shadowOf(again.getApplication()).getAllStartedServices())
            if (i.getBooleanExtra("RESTART_FROM_PREFERENCES_ICON", false)) restart = i;
        // The old service is destroyed first, and a new one is built from the restart intent with
        // start ID 2.
        service.destroy();
        Robolectric.buildService(NotifyingService.class, restart).create().startCommand(0, 2);
        int after = statusIcon(c);
        assertTrue(before != after);
        // The notification's small icon must be the material icon of batt_theme1.
        assertEquals(R.drawable.batt_theme1_material, after);
    }

    /**
     * Returns the small-icon resource of the first notification on NOT_CHANNEL_BAT_STATUS, and
     * fails with AssertionError when there is none.
     */
    private static int statusIcon(Context c) {
        for (Notification n : shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (NotifyingService.NOT_CHANNEL_BAT_STATUS.equals(n.getChannelId()))
                return n.getSmallIcon().getResId();
        throw new AssertionError("no battery notification");
    }

    /**
     * Same as the battery helper in the alarm test, but the level is a parameter while the
     * temperature stays at 30.0 °C.
     */
    private static void battery(Context c, int level) {
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD).putExtra(BatteryManager.EXTRA_PRESENT, true));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Walks the tree in preorder, starting with v itself, and appends every view with this ID, so
     * the order follows the layout.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), id, out);
    }
}
