/*
 * Covers the device power-profile settings screen and AdvancedViewActivity, where the custom
 * profile is edited. The first test seeds averages, a battery log file and the static BATTERY_LOG,
 * then taps preferences through SettingsScreens and confirms each dialog with yes. It opens the
 * editor from the intent the screen started and reads saved values back through
 * BatteryAveragePowerStats. The second test adds a light sensor so a sensor row appears, fills
 * several fields and checks each saved value and a reopen. field finds rows by label prefix and
 * throws AssertionError when none matches.
 */
package com.pellelix.bbm.lib.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.BatteryAveragePowerStats;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

/** Power profile screen resets, chart history, and the custom profile saved in AdvancedViewActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class PowerProfilesTest {

    @Test
    public void resetsClearHistoryAndTheSavedCustomProfileIsUsed() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // The custom profile is the one in use, as on a device whose own profile is all zeros.
        prefs.edit().putString("preferences_time_per_percent", "1.5,40").putString("preferences_screen_on_time", "7,3")
                .putBoolean("preferences_power_profiles_use_stock", true).commit();
        // The same line goes both to the cached log file and to the static list, so the clear step
        // below can be seen emptying both.
        Utilities.writeBatteryLogToFile(c, Collections.singletonList("12:00,50,0,0,Unplugged,0:0,0"));
        NotifyingService.BATTERY_LOG.add("12:00,50,0,0,Unplugged,0:0,0");

        PreferencesDevicePowerProfilesActivity a = Robolectric.setupActivity(PreferencesDevicePowerProfilesActivity.class);
        PreferenceFragment f = SettingsScreens.fragment(a);
        SettingsScreens.png(a.getWindow().getDecorView(), "power_profiles");

        // The user's telephony choice holds when the screen is opened again.
        CheckBoxPreference phone = (CheckBoxPreference) SettingsScreens.tap(f, "preferences_contains_telephony_support");
        // Whatever state the tap leaves, the capability check must agree with the checkbox, and
        // still agree after a second instance of the screen is set up.
        assertEquals(phone.isChecked(), Utilities.deviceHasTelephonyCapability(c));
        Robolectric.setupActivity(PreferencesDevicePowerProfilesActivity.class);
        assertEquals(phone.isChecked(), Utilities.deviceHasTelephonyCapability(c));

        Preference averages = SettingsScreens.tap(f, "preferences_time_per_percent");
        // The reset asks for confirmation; yes presses the positive button and idles the looper,
        // so the reset runs before the checks.
        yes();
        assertEquals("0", prefs.getString("preferences_time_per_percent", null));
        assertEquals("0", prefs.getString("preferences_screen_on_time", null));
        // Both averages now read "0", so the summary is rebuilt from the unknown text, "0" and 0L.
        assertEquals(String.format(c.getString(R.string.preferences_time_per_percent_summary),
                c.getString(R.string.preferences_time_per_percent_unkown), "0", 0L), averages.getSummary());

        SettingsScreens.tap(f, "preferences_clear_chart_history");
        yes();
        // Clearing the chart history deletes cached_log.txt from app storage and also empties the
        // static list.
        assertFalse(c.getFileStreamPath("cached_log.txt").exists());
        assertTrue(NotifyingService.BATTERY_LOG.isEmpty());

        SettingsScreens.tap(f, "preferences_power_profiles_edit");
        // The edit preference only starts an intent, so the editor is built here from that intent.
        // The looper is then idled so posted work finishes before fields are looked up.
        AdvancedViewActivity edit = Robolectric.buildActivity(AdvancedViewActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        // The label prefix includes " (", so only the row named exactly screen.on matches, not a
        // longer name that begins with it.
        field(edit, "screen.on (").setText("123");
        field(edit, "wifi.on (").setText("45.5");
        SettingsScreens.png(edit.getWindow().getDecorView(), "advanced_view");
        edit.findViewById(R.id.save_button).performClick();

        assertTrue(edit.isFinishing());
        BatteryAveragePowerStats stats = BatteryAveragePowerStats.getInstance(false, c);
        // Compared with a 1e-9 tolerance because the values come back as doubles.
        assertEquals(123, stats.getScreenOn(), 1e-9);
        assertEquals(45.5, stats.getWifiOn(), 1e-9);
    }

    @Test
    public void everyEditedFieldIsSavedAndReadBack() {
        Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("preferences_power_profiles_use_stock", true).commit();
        // A light sensor named "Light" gives the editor a sensor row labelled with that name,
        // which field finds below.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setName("Light");
        shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        AdvancedViewActivity edit = Robolectric.setupActivity(AdvancedViewActivity.class);
        field(edit, "bluetooth.controller.idle (").setText("2.5");
        field(edit, "modem.controller.idle (").setText("4");
        field(edit, "modem.controller.tx - 1 (").setText("7");
        field(edit, "audio (").setText("30");
        field(edit, "cpu.cluster - 0 (").setText("12");
        field(edit, "Light (").setText("1,234.5"); // as the screen shows such a value
        edit.findViewById(R.id.save_button).performClick();

        BatteryAveragePowerStats stats = BatteryAveragePowerStats.getInstance(false, c);
        assertEquals(2.5, stats.getBluetoothIdle(), 1e-9);
        assertEquals(7, stats.getModemTx(1), 1e-9);
        assertEquals(30, stats.getAudio(), 1e-9);
        assertEquals(12, stats.getCpuClusterPower(0), 1e-9);
        // The grouping comma is accepted on save: "1,234.5" comes back as 1234.5.
        assertEquals(1234.5, stats.getSensor(Sensor.TYPE_LIGHT), 1e-9);
        // Opened again, the modem idle row shows its own value, not Bluetooth's.
        assertEquals("4", field(Robolectric.setupActivity(AdvancedViewActivity.class), "modem.controller.idle (").getText().toString());
    }

    private static void yes() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Acts on the most recent alert dialog only; if no dialog was ever shown, d is null and
        // this line throws.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static EditText field(AdvancedViewActivity a, String label) {
        TableLayout table = (TableLayout) a.findViewById(R.id.edit_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Each row's first child is the label and its second the edit box; the first row whose
            // label starts with the text wins.
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith(label))
                return (EditText) row.getChildAt(1);
        }
        throw new AssertionError("no row " + label);
    }
}
