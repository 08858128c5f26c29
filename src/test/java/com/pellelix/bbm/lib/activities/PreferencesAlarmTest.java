/*
 * A Robolectric test drives the alarm screen through its menu, its list rows and a number-picker
 * dialog. It then parses the stored alarm list back out of the default shared preferences and
 * checks that NotifyingService posts a notification on a channel named after the kept alarm. Two
 * alarms are added, the first is set to a temperature of 41 and the second is removed through the
 * action mode. The battery helper then raises the reported temperature past 41 before an update
 * broadcast makes the service read it.
 */
package com.pellelix.bbm.lib.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.widget.AlarmPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Alarms added, edited and removed on the alarm screen, then raised by the service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesAlarmTest {

    @Test
    public void editedAlarmIsStoredAndTheServiceRaisesIt() throws Exception {
        // setupActivity takes the activity through create, start and resume, so the fragment's
        // list view exists before the menu is clicked.
        PreferencesAlarmActivity a = Robolectric.setupActivity(PreferencesAlarmActivity.class);
        PreferenceFragment f = SettingsScreens.fragment(a);
        // Two alarms are added so that one can be removed while the other stays; the assertion
        // below checks that both rows exist.
        shadowOf(a).clickMenuItem(R.id.idMenuAddAlarm);
        shadowOf(a).clickMenuItem(R.id.idMenuAddAlarm);
        // Runs the work the menu clicks queued on the main looper; without this the list may not
        // yet hold its rows.
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());

        View first = list.getChildAt(0);
        ((Spinner) first.findViewById(R.id.idConditionSpinner)).setSelection(AlarmPreference.ConditionType.TEMPERATURE.ordinal());
        // Lets anything the selection change posted run before the value field is tapped.
        shadowOf(getMainLooper()).idle();
        TextView value = (TextView) first.findViewById(R.id.idConditionValue);
        value.performClick();
        // The tap on the value field opens a dialog, which is fetched as the most recent
        // AlertDialog Robolectric has seen.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // find returns the first NumberPicker met in a depth-first walk of the dialog; with none
        // it returns null and this line throws.
        find(d.getWindow().getDecorView(), NumberPicker.class).setValue(41);
        // The positive button commits 41, which the assertions below expect to be stored as 41.0
        // and shown as "41 °C".
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        View second = list.getChildAt(1);
        second.findViewById(R.id.idRingtoneImage).performClick(); // stands for a long press on its row
        // mActionMode is only set by the click above; the remove item acts on the row picked by
        // that click.
        a.mActionMode.getMenu().performIdentifierAction(R.id.idMenuRemoveAlarm, 0);
        shadowOf(getMainLooper()).idle();
        // Writes the screen to target/screens/alarms.png.
        SettingsScreens.png(a.getWindow().getDecorView(), "alarms");

        // The stored alarm list is a single string under preferences_alarm_set; the empty default
        // stands in when the key is absent.
        List<AlarmPreference.AlarmPreferenceSetting> stored = AlarmPreference.getAlarmsFromPreferences(
                PreferenceManager.getDefaultSharedPreferences(a).getString("preferences_alarm_set", ""));
        // One preference on screen and one stored alarm show that the removal reached both the UI
        // and storage.
        assertEquals(1, f.getPreferenceScreen().getPreferenceCount());
        assertEquals(1, stored.size());
        assertEquals(AlarmPreference.ConditionType.TEMPERATURE, stored.get(0).getConditionType());
        assertEquals(41.0, stored.get(0).getConditionValue(), 0);
        assertEquals("41 °C", value.getText().toString());

        // The service, fed a battery hotter than the alarm, raises it on the alarm's own channel.
        SettingsScreens.startWorkManager(a);
        // 300 tenths of a degree is 30.0 °C, below the alarm's 41.
        battery(a, 300);
        Robolectric.buildService(NotifyingService.class).create().startCommand(0, 1);
        // 455 tenths is 45.5 °C, above the alarm's 41.
        battery(a, 455);
        // The battery receiver only acts on the service's own context, which Robolectric does not
        // hand it; the update broadcast (as DashClock sends) makes the service read the battery.
        a.sendBroadcast(new Intent("com.pellelix.bbm.NotifyingService.ACTION_UPDATE_NOTIFICATION"));
        // Delivers the update broadcast and whatever it posts before the notifications are read.
        shadowOf(getMainLooper()).idle();
        // The expected channel ID is the alarm's ID in lowercase hex; for example, an ID of 255
        // gives "ff".
        String channel = Long.toHexString(stored.get(0).getID());
        boolean raised = false;
        for (Notification n : shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            raised |= channel.equals(n.getChannelId());
        assertTrue(raised);
    }

    /**
     * The intent is sent sticky so that any later registration for battery changes receives it;
     * the other values are fixed (level 60 of 100, 3900 mV, discharging, good health).
     */
    private static void battery(Context c, int tenthsCelsius) {
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 60)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD).putExtra(BatteryManager.EXTRA_PRESENT, true));
        // Runs the receivers of the broadcast before the caller goes on.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Walks depth-first in preorder, starting with v itself, and returns the first view of the
     * type, or null when the subtree has none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
