/*
 * Checks that the language override preference wins over the device locale. On a German device the
 * preference is set to English and onCreate is run again. English must be in the configuration
 * after start, and must still be in the configuration and the JVM default locale after a simulated
 * change back to German.
 */
package com.pellelix.bbm.lib;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** The app applies preferences_override_languages when it starts and after a configuration change. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * Captured when the test object is created, because the app changes the JVM default locale and
     * later tests must not inherit English.
     */
    private final Locale systemDefault = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(systemDefault);
    }

    /** English chosen on a German device. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void overrideLanguageIsAppliedAtStartAndKeptOnConfigurationChange() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Written before onCreate below, since the application was already created by the runner
        // before the preference existed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_override_languages", "en").commit();

        app.onCreate();
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);

        // Copies the current configuration and sets German, as a system locale change would.
        Configuration system = new Configuration(app.getResources().getConfiguration());
        system.locale = Locale.GERMANY;
        // Applies German to the base context first, so onConfigurationChanged has to put English
        // back itself.
        app.getBaseContext().getResources().updateConfiguration(system, null);
        app.onConfigurationChanged(system);
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);
        assertEquals(Locale.ENGLISH, Locale.getDefault());
    }
}
