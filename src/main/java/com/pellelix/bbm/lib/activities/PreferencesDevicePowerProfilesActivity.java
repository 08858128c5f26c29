/*
 * Lets the user adjust the battery measurement settings: including sensors, telephony support,
 * starting in the foreground, and resetting the stored power-per-percent and time-per-percent
 * averages and the chart history. The activity applies the saved theme and hosts
 * PreferencesDevicePowerProfilesFragment, whose onCreate wires a listener to each preference. Most
 * listeners write to the default shared preferences, refresh the matching summary from the helper
 * methods at the end, and restart NotifyingService so it picks up the change. Destructive actions
 * ask for confirmation in an AlertDialog first.
 */
package com.pellelix.bbm.lib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.ColorPreference;

import java.util.Hashtable;

public class PreferencesDevicePowerProfilesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so the views created there use it.
        setTheme(Utilities.getTheme(this, new ColorPreference.ColorPreferenceValue(this,
                PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""))));

        super.onCreate(savedInstanceState);
		
        // Add back arrow in Action Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new PreferencesDevicePowerProfilesFragment()).commit();
    }


    /**
     * Preferences come from R.xml.preferences_general_device_power_profiles_submenu; the listeners
     * in onCreate assume each looked-up key exists there, apart from the edit screen, which is
     * checked for null.
     */
    public static class PreferencesDevicePowerProfilesFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_general_device_power_profiles_submenu);

            PreferenceScreen prefScreen = (PreferenceScreen) findPreference("preferences_power_profiles_edit");

            if (prefScreen != null) {
                prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The edit entry opens AdvancedViewActivity with no transition animation
                        // instead of a nested preference page.
                        Intent i = new Intent().setClass(getActivity(), AdvancedViewActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(i);
                        return true;
                    }
                
                });

            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            final CheckBoxPreference includeSensorsPreference = (CheckBoxPreference) findPreference("preferences_power_profiles_include_sensors");
            includeSensorsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
               @Override
               public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                   // The preference and newValue are final so the dialog's OK handler, which runs
                   // later, can still use them.
                   final CheckBoxPreference preferenceRef = (CheckBoxPreference) preference;

                   AlertDialog.Builder saveDialog = new AlertDialog.Builder(preference.getContext());
                   saveDialog.setMessage(R.string.preferences_power_profiles_include_sensors_dlg_msg)
                           .setCancelable(true)
                           .setTitle(R.string.preferences_power_profiles_include_sensors_dlg_title)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Holds only the new value under "VAL".
                                   Hashtable<String,String> data = new Hashtable<String, String>();
                                   data.put("VAL", newValue.toString());
                                   SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                   // The checkbox is ticked or cleared here, only after OK,
                                   // because the change listener itself returns false.
                                   preferenceRef.setChecked((Boolean) newValue);
                                   p.edit().putBoolean("includeSensorsUserModified", true).commit();
                                   // Storing an empty string clears the saved power-per-percent
                                   // average; the summary helper then fails to parse it and shows
                                   // 0 average and 0 samples.
                                   p.edit().putString("preferences_power_per_percent", "").commit();
                                   findPreference("preferences_power_per_percent").setSummary(getSummaryStringForPowerPerPercent());
                                   // Restarts the service with the power-per-percent reason
                                   // whether or not it is currently running.
                                   Utilities.restartNotifyingService("RESTART_FROM_PREFERENCES_PPP", getActivity().getApplicationContext());

                               }
                           }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.cancel();
                       }
                   });

                   AlertDialog dlg = saveDialog.create();
                   dlg.show();
                   // Returning false rejects the immediate change, so cancelling the dialog leaves
                   // the checkbox as it was.
                   return false;
               }
            });


            CheckBoxPreference prefStartForeground = (CheckBoxPreference) findPreference("preferences_start_foreground");

            // On Oreo and later the foreground option is removed from the screen entirely; earlier
            // versions keep it and restart a running service when it changes.
            if (Utilities.isAndroidOorLater()) {
                getPreferenceScreen().removePreference(prefStartForeground);
            }
            else {
                prefStartForeground.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (NotifyingService.IS_RUNNING) {
                        Utilities.restartNotifyingService(null, getActivity().getApplicationContext());
                    }
                    return true;
                    }
                });
            }

            final CheckBoxPreference prefContainsTelephony = (CheckBoxPreference) findPreference("preferences_contains_telephony_support");
            prefContainsTelephony.setSummary(getSummaryStringForContainsTelephony());

            // Until the user has changed the telephony option, the checkbox follows what the
            // device reports, so its checked state is redone on each opening.
            if (!prefs.getBoolean("preferences_contains_telephony_support_set", false)) {
                prefContainsTelephony.setChecked(Utilities.deviceHasTelephonyCapabilityNoPreferenceCheck
                        (getActivity().getApplicationContext()));
            }

            prefContainsTelephony.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    SharedPreferences.Editor editor
                            = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();

                    // Reset the calibration parameters.
                    editor.putString("preferences_power_per_percent", "0");
                    // Setting this flag stops the device-detected value above from overriding the
                    // user's choice on later openings.
                    editor.putBoolean("preferences_contains_telephony_support_set", true);
                    editor.commit();
                    
                    // The summary is refreshed right away so it shows the reset value without
                    // reopening the screen.
                    findPreference("preferences_power_per_percent").setSummary(getSummaryStringForPowerPerPercent());
                    
                    // Clears the telephony support check in Utilities so it is made again with the
                    // new setting.
                    Utilities.resetTelephonySupportCheck();
                    
                    if (NotifyingService.IS_RUNNING) {
                        Utilities.restartNotifyingService("RESTART_FROM_PREFERENCES_PPP", getActivity().getApplicationContext());
                    }

                    return true;
                }
            });

            Preference prefPowerPerPercentRefreshButton = findPreference("preferences_power_per_percent");

            // The power-per-percent entry acts as a reset button; its summary shows the current
            // stored average and sample count.
            prefPowerPerPercentRefreshButton.setSummary(getSummaryStringForPowerPerPercent());
            
            prefPowerPerPercentRefreshButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder saveDialog = new AlertDialog.Builder(preference.getContext());
                    saveDialog.setMessage(R.string.preferences_clear_chart_history_alert)
                            .setCancelable(false).setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    SharedPreferences.Editor editor
                                            = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();

                                    // Reset the calibration parameters.
                                    editor.putString("preferences_power_per_percent", "0");
                                    // Both the general and the active power-per-percent averages
                                    // are reset to "0", which the summary helper reads as 0
                                    // average and 0 samples.
                                    editor.putString("preferences_power_per_percent_active", "0");
                                    editor.commit();
                                    getPreferenceScreen().findPreference("preferences_power_per_percent").setSummary(getSummaryStringForPowerPerPercent());

                                    if (NotifyingService.IS_RUNNING) {
                                        Utilities.restartNotifyingService("RESTART_FROM_PREFERENCES_PPP", getActivity().getApplicationContext());
                                    }

                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertdialog = saveDialog.create();
                    alertdialog.show();

                return true;
                }
            });

            Preference prefTimePerPercentButton = findPreference("preferences_time_per_percent");
            {
                prefTimePerPercentButton.setSummary(getSummaryStringForTimePerPercent());

                prefTimePerPercentButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        AlertDialog.Builder saveDialog = new AlertDialog.Builder(preference.getContext());
                        saveDialog.setMessage(R.string.preferences_clear_chart_history_alert)
                                .setCancelable(false).setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        // Clears the stored averages through Utilities, then
                                        // refreshes the summary so it shows the unknown text when
                                        // the average is no longer above zero.
                                        Utilities.clearAveragePreferencevalues(getActivity().getApplicationContext());
                                        getPreferenceScreen().findPreference("preferences_time_per_percent").setSummary(getSummaryStringForTimePerPercent());
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertdialog = saveDialog.create();
                        alertdialog.show();

                        return false;
                    }
                });
            }

            Preference prefClearHistoryButton = findPreference("preferences_clear_chart_history");
            {
                prefClearHistoryButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        AlertDialog.Builder saveDialog = new AlertDialog.Builder(preference.getContext());
                        saveDialog.setMessage(R.string.preferences_clear_chart_history_alert)
                                .setCancelable(false).setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        // Removes the cached log file from the app's private files
                                        // and empties the in-memory BATTERY_LOG, so both the saved
                                        // and the live chart history are cleared.
                                        getActivity().deleteFile("cached_log.txt");
                                        NotifyingService.BATTERY_LOG.clear();
                                        Toast.makeText(getActivity().getApplicationContext(), R.string.preferences_clear_chart_history_toast, Toast.LENGTH_LONG).show();

                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertdialog = saveDialog.create();
                        alertdialog.show();

                        return false;
                    }
                });
            }
        }

        /**
         * Reads the stored value as "average,samples" and formats both into the reset summary,
         * e.g. "2.5,40" gives average 2.5 and 40 samples.
         */
        private String getSummaryStringForPowerPerPercent() {
            double averagePowerConsumption = 0;
            long numberOfSamples = 0;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            String encodedValues = prefs.getString("preferences_power_per_percent", "0");

            try {
                // Any parse failure or a missing second field is swallowed; fields parsed before
                // the failure are kept, so "2.5" gives average 2.5 with 0 samples and the default
                // "0" gives 0 and 0.
                String[] values = encodedValues.split(",");
                if (values.length > 0) {
                    averagePowerConsumption = Double.parseDouble(values[0]);
                    numberOfSamples = Long.parseLong(values[1]);
                }
            } catch (Exception e) {

            }

            return String.format(getText(R.string.preferences_power_per_percent_reset_summary).toString(), averagePowerConsumption, numberOfSamples);
        }

        /**
         * Parses "average,samples" from "preferences_time_per_percent" the same way, but keeps the
         * raw average text for the summary and turns the average into a time string.
         */
        private String getSummaryStringForTimePerPercent() {

            double averageTimePerPercent = 0;
            long numberOfSamples = 0;
            String timePerPercentString = "";

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            String encodedValues = prefs.getString("preferences_time_per_percent", "0");

            try {
                String[] values = encodedValues.split(",");
                if (values.length > 0) {
                    timePerPercentString = values[0];
                    averageTimePerPercent = Double.parseDouble(timePerPercentString);
                    numberOfSamples = Long.parseLong(values[1]);
                }
            } catch (Exception e) {
            }

            // The average is multiplied by 100 and by 60; for example 1.5 gives 9000.0, which is
            // cast to int before formatting.
            double time = averageTimePerPercent * 100 * 60;

            String timeString;

            // An average of zero or less, including when parsing failed, shows the unknown text
            // instead of a time.
            if (averageTimePerPercent > 0)
                timeString = Utilities.createTimeString((int) time, getActivity().getApplicationContext());
            else
                timeString = getText(R.string.preferences_time_per_percent_unkown).toString();

            return String.format(getText(R.string.preferences_time_per_percent_summary).toString(), timeString, timePerPercentString, numberOfSamples);
        }

        /**
         * Reports the detected telephony capability as yes or no, ignoring the user's saved
         * choice, so the summary shows what the device itself reports.
         */
        private String getSummaryStringForContainsTelephony() {

            boolean deviceContainsTelephony = Utilities.deviceHasTelephonyCapabilityNoPreferenceCheck(getActivity());

            return String.format(getText(R.string.preferences_contains_telephony_support_sum).toString(),
                    getText((deviceContainsTelephony) ? R.string.yes :
                            R.string.no).toString());
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Passing 0 for both animations suppresses the transition when this screen is paused.
        overridePendingTransition(0, 0);
    }
}
