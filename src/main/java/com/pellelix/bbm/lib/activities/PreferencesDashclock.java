/*
 * Shows the DashClock display options, giving each option a summary built from fixed example
 * numbers rather than live readings. The activity adds a back arrow that finishes it and attaches
 * PrefsFragment once creation is complete.
 */
package com.pellelix.bbm.lib.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Utilities;

public class PreferencesDashclock extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Add back arrow in Action Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment is attached in onPostCreate, after onCreate has set up the action bar.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar back arrow simply finishes this activity.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Loads the DashClock options and overwrites each summary with a preview string.
     */
    public static class PrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_dashclock);

            // The example values go through the same time formatter and string resources as real
            // output, so the preview follows the device locale.
            findPreference("pref_dashclock_show_used_amount").setSummary(
                    getString(R.string.main_usage_label2,
                    5, Utilities.createTimeString(3758.0, getActivity(), true, false)));

            findPreference("pref_dashclock_show_remaining_time").setSummary(
                    getString(R.string.dashclock_to_empty,
                            Utilities.createTimeString(4000.0, getActivity(), true, false)));

            findPreference("pref_dashclock_show_active_standby").setSummary(
                    getString(R.string.dashclock_active_standby,
                            Utilities.createTimeString(4000.0, getActivity(), true, false),
                            Utilities.createTimeString(15 * 60.0, getActivity(), true, false)));

            // Temperature, voltage and current are hard-coded text joined with two spaces, not
            // formatted through resources.
            findPreference("pref_dashclock_show_temp_voltage_current").setSummary(
                    String.format("%d°F",
                            98) +
                            "  " + "3.342" + " V" + "  " + "525 mA");

            findPreference("pref_dashclock_show_screen_on_time").setSummary(
                    getString(R.string.appdetail_screenon)
                    + " " + Utilities.createTimeString(75 * 60.0, getActivity(), true, false));
        }

    }
}
