/*
 * Checks, without opening any screen, two stored string forms. One is a list of alarms written to
 * a single string and read back. The other is the colour and theme value, parsed from its
 * '|'-separated text and mapped to a style by Utilities.getTheme.
 */
package com.pellelix.bbm.lib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The stored forms the settings screens and the service share. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void alarmsSurviveTheStoredStringAndBrokenEntriesAreDropped() {
        AlarmPreference.AlarmPreferenceSetting hot = new AlarmPreference.AlarmPreferenceSetting();
        hot.setConditionType(AlarmPreference.ConditionType.TEMPERATURE);
        hot.setConditionValue(41.5);
        AlarmPreference.AlarmPreferenceSetting low = new AlarmPreference.AlarmPreferenceSetting();
        low.setAlertTone("content://media/internal/audio/media/7");
        low.setEnabled(false);
        String stored = AlarmPreference.getAlarmPreferenceFromAlarms(new ArrayList<>(Arrays.asList(hot, low)));

        // Text that forms no alarm is appended. The expected size of 2 means it is dropped, and
        // the two written alarms come back in order, compared through toString().
        ArrayList<AlarmPreference.AlarmPreferenceSetting> back = AlarmPreference.getAlarmsFromPreferences(stored + ";;9::x");
        assertEquals(2, back.size());
        assertEquals(hot.toString(), back.get(0).toString());
        assertNull(back.get(0).mAlertTone); // written as the text "null", read back as no tone
        assertEquals(low.toString(), back.get(1).toString());
        // An empty stored string is expected to give an empty list.
        assertTrue(AlarmPreference.getAlarmsFromPreferences("").isEmpty());
    }

    @Test
    public void appThemeValueFallsBackToTheFirstColourAndPicksItsTheme() {
        Context c = RuntimeEnvironment.getApplication();
        // An unknown colour key and no third field: the key falls back to the first entry of
        // primary_color_choice_keys.
        ColorPreference.ColorPreferenceValue unknown = new ColorPreference.ColorPreferenceValue(c, "true|no_such_colour");
        assertEquals(c.getResources().getStringArray(R.array.primary_color_choice_keys)[0], unknown.getColorPrimaryKey());
        assertTrue(unknown.isDarkAppTheme());
        assertTrue(unknown.isSplitActionBar()); // not stored: on by default on a phone
        assertEquals(R.style.bbmDarkTheme_blue_700, Utilities.getTheme(c, unknown));

        ColorPreference.ColorPreferenceValue orange = new ColorPreference.ColorPreferenceValue(c, "false|orange_800|false");
        // A value with all three fields comes back from toString() unchanged.
        assertEquals("false|orange_800|false", orange.toString());
        assertEquals(R.style.bbmLightTheme_orange_800, Utilities.getTheme(c, orange));
    }
}
