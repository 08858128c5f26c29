package com.pellelix.bbm.lib;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Service that keeps running battery averages in the default SharedPreferences as comma-separated
 * strings, appends a history file and can report the averages to analytics.
 */
public class NotifyingService extends Service {
    public static final String TAG = NotifyingService.class.getName();
    public static boolean SEND_ANON_STATS = true;
    private static final DecimalFormat DECIMAL_FORMAT_TWO_DIGIT;
    private int mBattDischargeLevelStart = 0;
    private int mBattDischargeLevelCurr = 0;
    /**
     * -1 means not loaded from preferences yet; getPowerPerPercent sets it to 0 before parsing, so
     * a failed parse does not trigger a reload on every call.
     */
    private double mHistoricalPowerPerPercent = -1;
    private long mHistoricalPowerPerPercentNumberOfPercentages = 0;
    private boolean mSwitchedPowerSource = false;
    private boolean mShouldRegetStatsRefresh = false;

    /**
     * Makes the next getPowerPerPercent call reload its value from preferences.
     */
    protected void resetPowerPerPercentCached() {
        mHistoricalPowerPerPercent = -1;
        mHistoricalPowerPerPercentNumberOfPercentages = 0;
    }

    private double getPowerPerPercent(double powerNetted) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // On a power-source switch, the "_active" value becomes the stored value, unless it is the
        // "0" default.
        if (mSwitchedPowerSource) {
            String activeValue = prefs.getString("preferences_power_per_percent_active", "0");
            if (!"0".equals(activeValue)) {
                prefs.edit().putString("preferences_power_per_percent", activeValue).commit();
            }
        }
        // Reloads when nothing is cached, or after a power-source switch while power is being
        // consumed.
        if (mHistoricalPowerPerPercent == -1 || mSwitchedPowerSource && powerNetted < 0) {
            mHistoricalPowerPerPercent = 0;
            String temp = prefs.getString("preferences_power_per_percent", "0");
            String[] temp0vals = temp.split(",");
            // Stored as "value,count". The default "0" splits to one field and takes the reset
            // branch.
            if (temp0vals.length > 1) {
                try {
                    mHistoricalPowerPerPercent = Double.parseDouble(temp0vals[0]);
                    mHistoricalPowerPerPercentNumberOfPercentages = Long.parseLong(temp0vals[1]);
                } catch (NumberFormatException ignored) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    String activeValue = prefs.getString("preferences_power_per_percent_active", "0");
                    if (!"0".equals(activeValue)) {
                        editor.putString("preferences_power_per_percent", activeValue);
                    } else {
                        editor.putString("preferences_power_per_percent", "");
                    }
                    editor.commit();
                }
            } else {
                final SharedPreferences.Editor editor = prefs.edit();
                String activeValue = prefs.getString("preferences_power_per_percent_active", "0");
                if (!"0".equals(activeValue)) {
                    editor.putString("preferences_power_per_percent", activeValue);
                } else {
                    editor.putString("preferences_power_per_percent", "");
                }
                editor.commit();
            }
        }
        long numberOfPercentages = mBattDischargeLevelStart - mBattDischargeLevelCurr;
        // Only updates with positive netted power and a drop of at least 3 percent. Otherwise the
        // cached value is returned, which may be 0.
        if (powerNetted > 0 && numberOfPercentages >= 3) {
            double newPowerPerPercent = 0;
            // When the stored average is 0 or less, 1 is used as its weight base. This only counts
            // when a stored percentage count is present.
            double powerPerPercentDouble = mHistoricalPowerPerPercent > 0 ? mHistoricalPowerPerPercent : 1;
            numberOfPercentages += mHistoricalPowerPerPercentNumberOfPercentages;
            // Weighted running average. Stored 2.5 over 10 percentages, then a drop from 80 to 76
            // with 14 netted: (2.5*10 + 14) / 14 = 2.79, written as "2.79,14".
            newPowerPerPercent = (powerPerPercentDouble * mHistoricalPowerPerPercentNumberOfPercentages + powerNetted) / numberOfPercentages;
            String newPowerPerPercentString = DECIMAL_FORMAT_TWO_DIGIT.format(newPowerPerPercent) + "," + String.valueOf(numberOfPercentages);
            prefs
                    .edit()
                    .putString("preferences_power_per_percent_active", newPowerPerPercentString)
                    .commit();
            Utilities.backupDataChanged(getApplicationContext());
            return newPowerPerPercent;
        } else {
            return mHistoricalPowerPerPercent;
        }
    }

    private void copyAveragesFromTempToPerm() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long wroteTempLast = prefs.getLong("preferences_averages_temp_last_written", -1);
        if (wroteTempLast > 0) {
            final SharedPreferences.Editor editor = prefs.edit();
            // Copies only these three keys. Light-doze values are not moved here.
            editor.putString("preferences_time_per_percent", prefs.getString("preferences_time_per_percent" + "_TEMP", "0"));
            editor.putString("preferences_doze_time", prefs.getString("preferences_doze_time" + "_TEMP", "0"));
            editor.putString("preferences_screen_on_time", prefs.getString("preferences_screen_on_time" + "_TEMP", "0"));

            editor.putLong("preferences_averages_temp_last_written", -1);
            editor.commit();
        }
    }

    private void setTimePerPercent(long timePerPercent, long timePerPercentIU, long numberOfPercentages, long durationOnDuringDischarge, long dozeDurationDuringDischarge, long dozeLightDurationDuringDischarge, boolean locationTemp) {
        Log.d(TAG, "Setting time per percent: " + timePerPercent + ":" + timePerPercentIU + ":" + numberOfPercentages + ":" + durationOnDuringDischarge + ":" + locationTemp);
        String suffix = locationTemp ? "_TEMP" : "";
        // Too little data to update the averages; still move any temporary averages over
        if (numberOfPercentages < 6 || timePerPercent < 30*60*1000) {
            if (!locationTemp) {
                copyAveragesFromTempToPerm();
            }
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Averages are always built from the permanent keys, even when writing to the _TEMP keys.
        // A temporary set is therefore the permanent totals plus this one span, never a sum of
        // earlier temporary sets.
        String tpp = prefs.getString("preferences_time_per_percent", "0");
        String[] tppvals = tpp.split(",");

        long awakePercentages = 0;
        double awakePercentageMins = 0;
        double awakeIU = 0;
        // Accepts two or three fields. A two-field value leaves awakeIU at 0. Any other field
        // count resets the average and restarts "preferences_averages_since".
        if (tppvals.length > 1 && tppvals.length < 4) {
            try {
                awakePercentageMins = Double.parseDouble(tppvals[0]);
                awakePercentages = Long.parseLong(tppvals[1]);
                if (tppvals.length > 2) {
                    awakeIU = Double.parseDouble(tppvals[2]);
                }
            } catch (NumberFormatException ignored) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preferences_time_per_percent", "0");
                editor.putLong("preferences_averages_since", System.currentTimeMillis());
                editor.commit();
            }
        } else {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("preferences_time_per_percent", "0");
            editor.putLong("preferences_averages_since", System.currentTimeMillis());
            editor.commit();
        }

        long oldScreenOnTime = 0;
        long newScreenOnTimeNumTimes = 0;
        long newScreenOnTimeBiggest = 0;
        tpp = prefs.getString("preferences_screen_on_time", "0");
        tppvals = tpp.split(",");
        // Stored as "totalSeconds,percentCount,largestSeconds". Any other field count leaves all
        // three at 0.
        if (tppvals.length == 3) {
            try {
                newScreenOnTimeBiggest = 0;
                oldScreenOnTime = Long.parseLong(tppvals[0]);
                newScreenOnTimeNumTimes = Long.parseLong(tppvals[1]);
                newScreenOnTimeBiggest = Long.parseLong(tppvals[2]);
            } catch (NumberFormatException ignored) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("preferences_screen_on_time", "");
                editor.putLong("preferences_averages_since", System.currentTimeMillis());
                editor.commit();
            }
        }
        long oldDozeTime = 0;
        long newDozeTimeNumTimes = 0;
        long newDozeTimeBiggest = 0;
        // Doze time is tracked only on Android M or later and light doze only on N or later. The
        // same checks guard the writes below.
        if (Utilities.isAndroidMorLater()) {
            tpp = prefs.getString("preferences_doze_time", "0");
            tppvals = tpp.split(",");
            if (tppvals.length == 3) {
                try {
                    newDozeTimeBiggest = 0;
                    oldDozeTime = Long.parseLong(tppvals[0]);
                    newDozeTimeNumTimes = Long.parseLong(tppvals[1]);
                    newDozeTimeBiggest = Long.parseLong(tppvals[2]);
                } catch (NumberFormatException ignored) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("preferences_doze_time", "");
                    editor.putLong("preferences_averages_since", System.currentTimeMillis());
                    editor.commit();
                }
            }
        }
        long oldDozeLightTime = 0;
        long newDozeLightTimeNumTimes = 0;
        long newDozeLightTimeBiggest = 0;
        if (Utilities.isAndroidNorLater()) {
            tpp = prefs.getString("preferences_doze_time_light", "0");
            tppvals = tpp.split(",");
            if (tppvals.length == 3) {
                try {
                    newDozeLightTimeBiggest = 0;
                    oldDozeLightTime = Long.parseLong(tppvals[0]);
                    newDozeLightTimeNumTimes = Long.parseLong(tppvals[1]);
                    newDozeLightTimeBiggest = Long.parseLong(tppvals[2]);
                } catch (NumberFormatException ignored) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("preferences_doze_time_light", "");
                    editor.putLong("preferences_averages_since", System.currentTimeMillis());
                    editor.commit();
                }
            }
        }

        // timePerPercent is used as the total milliseconds for the whole span, not a per-percent
        // value. With stored "12.5,40" and 6 new percentages over 5,400,000 ms (90 min): (12.5*40
        // + 90) / 46 = 12.83, stored as "12.83,46,<IU>".
        double newTimePerPercentAwake = (awakePercentageMins * awakePercentages + ((double) timePerPercent / 1000. / 60.)) / (double) (awakePercentages + numberOfPercentages);
        double newTimePerPercentAwakeIU = (awakeIU * awakePercentages + ((double) timePerPercentIU / 1000. / 60.)) / (double) (awakePercentages + numberOfPercentages);

        final SharedPreferences.Editor editor = prefs.edit();
        String storeString = DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwake) + "," + String.valueOf(awakePercentages + numberOfPercentages) + "," + DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwakeIU);
        Log.d(TAG, "PREFERENCE_TIME_PP " + storeString);
        editor.putString("preferences_time_per_percent" + suffix, storeString);
        // Durations arrive in milliseconds and are kept in whole seconds.
        long newScreenOnTime = durationOnDuringDischarge / 1000;
        oldScreenOnTime += newScreenOnTime;
        newScreenOnTimeNumTimes += numberOfPercentages;
        if (newScreenOnTime > newScreenOnTimeBiggest) {
            newScreenOnTimeBiggest = newScreenOnTime;
        }
        storeString = oldScreenOnTime + "," + newScreenOnTimeNumTimes + "," + newScreenOnTimeBiggest;
        Log.d(TAG, "PREFERENCE_SCREEN_ON_TIME " + storeString);
        editor.putString("preferences_screen_on_time" + suffix, storeString);

        if (Utilities.isAndroidMorLater()) {
            long newDozeTime = dozeDurationDuringDischarge / 1000;
            oldDozeTime += newDozeTime;
            newDozeTimeNumTimes += numberOfPercentages;
            if (newDozeTime > newDozeTimeBiggest) {
                newDozeTimeBiggest = newDozeTime;
            }
            storeString = oldDozeTime + "," + newDozeTimeNumTimes + "," + newDozeTimeBiggest;
            Log.d(TAG, "PREFERENCE_DOZE_TIME " + storeString);
            editor.putString("preferences_doze_time" + suffix, storeString);
        }

        if (Utilities.isAndroidNorLater()) {
            long newDozeLightTime = dozeLightDurationDuringDischarge / 1000;
            oldDozeLightTime += newDozeLightTime;
            newDozeLightTimeNumTimes += numberOfPercentages;
            if (newDozeLightTime > newDozeLightTimeBiggest) {
                newDozeLightTimeBiggest = newDozeLightTime;
            }
            storeString = oldDozeLightTime + "," + newDozeLightTimeNumTimes + "," + newDozeLightTimeBiggest;
            Log.d(TAG, "PREFERENCE_DOZE_TIME_LIGHT " + storeString);
            editor.putString("preferences_doze_time_light" + suffix, storeString);
        }

        if (locationTemp) {
            // The marker is timePerPercent, which is at least 30 minutes here, so
            // copyAveragesFromTempToPerm's "> 0" check always sees a pending temporary set.
            editor.putLong("preferences_averages_temp_last_written", timePerPercent);
        }

        editor.commit();
        Utilities.backupDataChanged(getApplicationContext());

        // Analytics are sent only for permanent updates.
        if (SEND_ANON_STATS && !locationTemp) {
            String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("appUniqueId3", "");
            final String VALUE_STRING = Build.MANUFACTURER + "::" +
                    Build.MODEL + "::" +
                    Build.VERSION.RELEASE + "::" +
                    userId + "::" +
                    (awakePercentages + numberOfPercentages) + "::" +
                    DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwake) + "::" +
                    DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwakeIU);
            final String key = "VAL";
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put(key, VALUE_STRING);

            Tracker ga = ((MyApplication) this.getApplication()).getDefaultTracker();
            ga.setScreenName("service/setTimePerPercent");
            ga.send(new HitBuilders.ScreenViewBuilder().build());
            ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_PP").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue((long) newTimePerPercentAwake * 60 * 100).build());
            ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_PPIU").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue((long) newTimePerPercentAwakeIU * 60 * 100).build());
            // numberOfPercentages is at least 6 here and has been added to this divisor.
            ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_SON").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue(oldScreenOnTime / newScreenOnTimeNumTimes).build());
            ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_SONMAX").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue(newScreenOnTimeBiggest).build());
            if (Utilities.isAndroidMorLater()) {
                ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_DOZE").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue(oldDozeTime / newDozeTimeNumTimes).build());
                ga.send(new HitBuilders.EventBuilder().setCategory("NTIME_DOZEMAX").setAction(Build.MANUFACTURER + ":" + Build.MODEL).setValue(newDozeTimeBiggest).build());
            }
        }
        if (!locationTemp) {
            StringBuilder historyLine = new StringBuilder();
            // Line format:
            // time,totalPercentages,timePerPercent,timePerPercentIU:screenCount,screenTotalSeconds,screenLargestSeconds.
            historyLine.append(System.currentTimeMillis()).append(",").append((awakePercentages + numberOfPercentages)).append(",").append(DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwake)).append(",").append(DECIMAL_FORMAT_TWO_DIGIT.format(newTimePerPercentAwakeIU)).append(":").append(newScreenOnTimeNumTimes).append(",").append(oldScreenOnTime).append(",").append(newScreenOnTimeBiggest);
            FileOutputStream fos = null;
            try {
                fos = openFileOutput("tpp_history.txt", Context.MODE_APPEND);
                fos.write(historyLine.toString().getBytes());
                fos.write("\n".getBytes());
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Can't write to file...", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "Writing to log...IOE..", e);
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
            File histFile = getFileStreamPath("tpp_history.txt");
            if (histFile.exists()) {
                // History too large: keep only the tail, starting at the next line boundary
                if (histFile.length() > 128 * 2048) {
                    FileInputStream fis = null;
                    byte[] buffer = new byte[64 * 2048];
                    int bytesRead = 0;
                    try {
                        fis = openFileInput("tpp_history.txt");
                        // After skipping, bytes are read up to the next newline so the kept part
                        // starts on a whole line.
                        fis.skip(histFile.length() - 64 * 2048);
                        int skipResult = 0;
                        do {
                            skipResult = fis.read();
                        } while (skipResult != -1 && '\n' != skipResult);
                        // A single read may return fewer bytes than the buffer holds. Only
                        // bytesRead bytes are written back.
                        bytesRead = fis.read(buffer);
                    } catch (Exception e) {
                        Log.e(TAG, "Writing to log...EXC..", e);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    try {
                        // MODE_PRIVATE truncates the file. If reading failed, bytesRead is 0 or
                        // -1, Math.max writes nothing and the history is left empty.
                        fos = openFileOutput("tpp_history.txt", Context.MODE_PRIVATE);
                        fos.write(buffer, 0, Math.max(bytesRead, 0));
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Can't write to file...", e);
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.e(TAG, "Writing to log...IOE..", e);
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
        // Runs after the permanent values are committed. If a temporary set is pending, its
        // time-per-percent, doze and screen-on strings replace the permanent ones and the marker
        // goes back to -1.
        if (!locationTemp) {
            copyAveragesFromTempToPerm();
        }
    }

    public void setShouldRegetStatsRefresh(boolean shouldRegetStatsRefresh) {
        mShouldRegetStatsRefresh = shouldRegetStatsRefresh;
    }
}
