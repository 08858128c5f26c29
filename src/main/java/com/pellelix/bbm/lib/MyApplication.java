/*
 * Keeps a static reference to the application, applies a language override chosen in the default
 * shared preferences at startup, and re-applies it on every configuration change. The locale field
 * is the shared state: onCreate sets it, setLocale can replace it, and onConfigurationChanged
 * reads it. A null locale means no override, and it is reset to null whenever applying one fails.
 * On ICS devices whose manufacturer string contains "LGE", startup also uses reflection to force
 * an overflow menu button. getDefaultTracker builds one analytics Tracker on first use and returns
 * that same instance afterwards.
 */
package com.pellelix.bbm.lib;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pellelix.bbm.R;

import java.lang.reflect.Field;
import java.util.Locale;

public class MyApplication extends MultiDexApplication {

    /**
     * It's not best practice to hold a reference to a context but since this class is an
     * Application object, that means it's created at start of the app and will finish only when
     * the app is closed, thus it can't leak
     */
    private static MyApplication singleton;

    /**
     * Null means the system locale is used and onConfigurationChanged adds nothing to the normal
     * handling.
     */
    private Locale locale = null;

    /**
     * Returns null until onCreate has assigned the field, so callers that run before application
     * start get nothing.
     */
    public static MyApplication getInstance() {
        return singleton;
    }

    /**
     * Only stores the value; resources are not updated until the next onConfigurationChanged.
     * Passing null stops the override from being re-applied.
     */
    public void setLocale(Locale l) {
        locale = l;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The incoming configuration carries the system locale, so the chosen locale is set as the
        // JVM default before the superclass runs and is written back into the resources
        // afterwards.
        if (null != locale) {
            Locale.setDefault(locale);
        }

        super.onConfigurationChanged(newConfig);

        if (null != locale) {
            try {
                // The base context's Configuration object is changed in place and then pushed back
                // with updateConfiguration, so later resource lookups use the chosen locale.
                Configuration config = getBaseContext().getResources().getConfiguration();
                config.locale = locale;
                // setLayoutDirection only exists from API 17, and this guard keeps older devices
                // from calling it.
                if (Build.VERSION.SDK_INT >= 17) {
                    config.setLayoutDirection(locale);
                }
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } catch (Exception e) {
                // If we are here, locale is not valid anymore - best to
                // reset it to avoid spurious exceptions
                Log.e(NotifyingService.TAG, "Failed to set locale...", e);
                locale = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance already works for anything called later in onCreate.
        singleton = this;
        String override = PreferenceManager.getDefaultSharedPreferences(
                this).getString("preferences_override_languages", "default");

        // A preference such as "pt_BR" splits into ["pt","BR"] and gives Locale("pt","BR"). "fr"
        // gives Locale("fr",""). An empty string still yields one token, so tokens[0] always
        // exists.
        String[] tokens = override.split("_");
        locale = new Locale(tokens[0], tokens.length > 1 ? tokens[1] : "");

        // this is important - if the user did not choose a different locale,
        // restore the default one
        boolean same = Resources.getSystem().getConfiguration().locale.getLanguage().equals(locale.getLanguage());
        // The override counts as a no-op only if both language and country match the system
        // locale. With system en_US and preference "en", the countries "" and "US" differ, so the
        // override is applied.
        same &= Resources.getSystem().getConfiguration().locale.getCountry().equals(locale.getCountry());

        if ("default".equals(override) || "".equals(override) || same) {
            locale = null;
        } else {
            try {

                // These are the same steps as in onConfigurationChanged, so the chosen locale is
                // in effect from the start and not only after the first configuration change.
                Locale.setDefault(locale);
                Configuration config = getBaseContext().getResources().getConfiguration();
                config.locale = locale;
                if (Build.VERSION.SDK_INT >= 17) {
                    config.setLayoutDirection(locale);
                }
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            } catch (Exception e) {
                Log.e(NotifyingService.TAG, "Failed to set locale...", e);
                locale = null;
            }
        }

        // Reflection runs only when all three conditions hold: the overflow button is not already
        // shown, the API level is 14–15, and the manufacturer contains "LGE".
        if (!Utilities.showsOverflowMenuButton ( this ) ) {

            if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                 Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) )
            {
                if (Build.MANUFACTURER.contains("LGE")) // force the overflow menu button on ICS phones from LGE
                {
                    try {
                        ViewConfiguration config = ViewConfiguration.get(this);
                        // Setting the private static sHasPermanentMenuKey to false makes the
                        // framework treat the device as having no hardware menu key.
                        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                        if (menuKeyField != null) {
                            menuKeyField.setAccessible(true);
                            menuKeyField.setBoolean(config, false);
                        }
                    Utilities.SHOW_OVERFLOW_ICON_CHECKED = false;
                    Log.d(NotifyingService.TAG, "Overriding overflow menu button setting..." + Utilities.showsOverflowMenuButton( this));
                    } catch (Exception e) {
                        // A failure is only printed and startup continues with the device default.
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Synchronized so that concurrent first callers cannot build two trackers.
     */
    public synchronized Tracker getDefaultTracker() {

        if (mTracker == null) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String uid = settings.getString("appUniqueId3", "");
            boolean shouldSendStats = settings.getBoolean("preferences_send_anon_stats", true);
            // Opt-out is forced on whenever isFreeVersion returns false. Otherwise it is the
            // inverse of the send-stats preference, which defaults to true, so reporting is on.
            analytics.setAppOptOut(!Utilities.isFreeVersion(this) ? true : !shouldSendStats);

            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.enableAutoActivityTracking(true);

            analytics.enableAutoActivityReports(this);
            mTracker.enableExceptionReporting(true);
            // Custom dimensions 1–3 carry manufacturer, model and the stored id, which is an empty
            // string if it was never saved.
            mTracker.set("&cd1", Build.MANUFACTURER);
            mTracker.set("&cd2", Build.MODEL);
            mTracker.set("&cd3", uid);
        }
        return mTracker;
    }

    private Tracker mTracker;

}
