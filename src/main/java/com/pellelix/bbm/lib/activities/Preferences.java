/*
 * Builds the app's settings screen. The activity first applies a theme taken from a stored color
 * value, then hosts a fragment that stacks three titled sections (theme, alarm, general) from XML
 * resources into one root screen and attaches change and click listeners. Listeners either restart
 * the notifying service at once or set mMustRestartService, which onDestroy acts on when the
 * service is running. Theme and language changes set mIsAppThemeChanged so that leaving returns
 * result 200. The fragment reads and writes activity fields by casting getActivity(), so it only
 * works when hosted by this activity.
 */
package com.pellelix.bbm.lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.MyApplication;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.ColorPreference;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Lint's NewApi check is turned off for the whole class, which covers calls such as the
 * notification channel APIs and the fragment's getContext; some of these sit behind runtime
 * version checks further down.
 */
@SuppressLint("NewApi")
public class Preferences extends AppCompatActivity {
    /**
     * Set by fragment listeners: the alarm screen click, the time-left title change and the
     * anon-stats change. It is read once, in onDestroy. It has package access so the nested
     * fragment can assign it through its activity cast.
     */
    boolean mMustRestartService=false;
    /**
     * Set by the app-theme and language listeners. While true, leaving by the back key or by the
     * up arrow sets result 200 for the activity that started this one.
     */
    private boolean mIsAppThemeChanged=false;
    /**
     * Parsed once in onCreate and read in two places: here, to choose the window theme, and by the
     * fragment, to seed the ColorPreference widget. It must be assigned before the fragment's
     * onCreate runs, which holds because the fragment transaction is committed after it.
     */
    private ColorPreference.ColorPreferenceValue mColorPref=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mColorPref=new ColorPreference.ColorPreferenceValue(this, PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""));
        // The theme has to be applied before super.onCreate so that the window and every view
        // created afterwards use it. Applying it later would leave the screen in the manifest
        // theme.
        setTheme(Utilities.getTheme(this, mColorPref));
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_preferences_button);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The activity has no layout of its own; the preference fragment fills the system content
        // container.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onBackPressed() {
        // Sets result 200 with an empty intent before the default back handling finishes the
        // activity, so the caller can tell that the theme or language changed.
        if (mIsAppThemeChanged)
            this.setResult(200, new Intent());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both conditions must hold: other menu items, or an unchanged theme, leave the result as
        // it is. All items still go on to the superclass.
        if (mIsAppThemeChanged )
            if( id == android.R.id.home)
                this.setResult(200, new Intent());

        return super.onOptionsItemSelected(item);    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, whatever changed, so the backup helper is notified even when
        // nothing was edited.
        Utilities.backupDataChanged(getApplicationContext());
        // The restart is skipped when NotifyingService.IS_RUNNING is false, so leaving this screen
        // never starts a service that was stopped.
        if (mMustRestartService && (NotifyingService.IS_RUNNING))
            Utilities.restartNotifyingService(null, getApplicationContext());
        super.onDestroy();
    }

    /**
     * Must be static so the framework can recreate it. It reaches the activity's state only by
     * casting getActivity() to Preferences.
     */
    public static class PrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The root screen is built in code, and each addPreferencesFromResource call then
            // appends the items of one XML file to it. Adding a category just before each file
            // puts its header above that file's rows. Every findPreference lookup below depends on
            // its file having been loaded first.
            PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(root);
            PreferenceCategory prefCat = new PreferenceCategory(getActivity());
            prefCat.setTitle(R.string.preferences_theme_category);
            root.addPreference(prefCat);

            addPreferencesFromResource(R.xml.preferences_theme);
            // Must follow the theme XML load, because it looks up keys from that file and removes
            // some of them from the root.
            createPrefListenersTheme(this);
            // Not null-checked, unlike the alarm launcher below, so this key has to exist in the
            // theme XML or the next line throws.
            Preference widgetScreen = findPreference("preferences_widget_color_screen_launcher");
            widgetScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent=new Intent().setClass(getActivity(), PreferencesWidgetSettingsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    return true;
                }
            });

            prefCat = new PreferenceCategory(getActivity());
            prefCat.setTitle(R.string.preferences_alarm_category);
            root.addPreference(prefCat);
            addPreferencesFromResource(R.xml.preferences_alarm);

            PreferenceScreen screen=(PreferenceScreen) findPreference("preferences_alarm_screen_launcher");
            if (screen != null)
                screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent=new Intent().setClass(getActivity(),PreferencesAlarmActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        ((Preferences)getActivity()).mMustRestartService=true;
                        return true;
                    }
                });

            prefCat = new PreferenceCategory(getActivity());
            prefCat.setTitle(R.string.preferences_general_category);
            root.addPreference(prefCat);
            addPreferencesFromResource(R.xml.preferences_general);

            findPreference("preferences_power_profiles_screen_launcher").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent=new Intent().setClass(getActivity(), PreferencesDevicePowerProfilesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    return true;
                }
            });

            // Runs last because it needs the rows from the general XML loaded just above.
            createPrefListenersGeneral(this);

        }
        /**
         * Called with the fragment itself as frag; frag is used only for getContext inside the
         * channel-settings click handler.
         */
        protected void createPrefListenersTheme(final PrefsFragment frag) {
            final String themeTitle= PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("preferences_theme_title", "nothing");
            // References are held before any removal, because findPreference no longer returns a
            // row once it has been taken off the screen, and the title listener needs these
            // objects to add them back.
            final Preference overlayIconPref = findPreference("preferences_overlay_icon");
            final Preference overlayIconConfigurePref = findPreference("preferences_overlay_icon_configure");
            ListPreference pref=(ListPreference) findPreference("preferences_theme_title");
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final Hashtable<String, String> map= new Hashtable<String, String>();
                    map.put("VALUE", newValue.toString());
                    Utilities.restartNotifyingService("RESTART_FROM_PREFERENCES_ICON", getActivity().getApplicationContext());
                    if (newValue.toString().startsWith("android.resource://"))
                    {
                        getPreferenceScreen().addPreference(overlayIconPref);
                        getPreferenceScreen().addPreference(overlayIconConfigurePref);
                    }
                    else
                    {
                        getPreferenceScreen().removePreference(overlayIconPref);
                        getPreferenceScreen().removePreference(overlayIconConfigurePref);
                    }
                    return true;
                }
            });
            final CheckBoxPreference notifOnlyPref = (CheckBoxPreference) findPreference("preferences_show_notification_only");
            final CheckBoxPreference showNotifTitlePref=(CheckBoxPreference)findPreference("preferences_show_notification_title");
            showNotifTitlePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    new Hashtable<String,String>().put("CHECKBOX_VALUE",newValue.toString());
                    Utilities.restartNotifyingService("RESTART_FROM_PREFERENCES_ICON", getActivity().getApplicationContext());
                    // The else belongs to the inner if. On API 16 and up, checking the title box
                    // hides "notification only" and unchecking shows it again. Below 16, nothing
                    // is toggled, and the row stays removed by the initial check below.
                    if (Build.VERSION.SDK_INT >= 16)
                        if ((Boolean) newValue)
                            getPreferenceScreen().removePreference(notifOnlyPref);
                        else
                            getPreferenceScreen().addPreference(notifOnlyPref);

                    return true;
                }
            });
            // Sets the starting visibility to match the listener's rule: hidden below API 16, or
            // while the title box is checked.
            if (Build.VERSION.SDK_INT < 16 || showNotifTitlePref.isChecked())
                getPreferenceScreen().removePreference(notifOnlyPref);

            notifOnlyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    new Hashtable<String,String>().put("CHECKBOX_VALUE",newValue.toString());
                    Utilities.restartNotifyingService("RESTART_FROM_PREFERENCES_ICON", getActivity().getApplicationContext());
                    return true;
                }
            });

            PreferenceScreen notifPref=(PreferenceScreen) findPreference("preferences_configure_notification");
            // When Utilities.isAndroidOorLater is true, the configure row opens the system
            // settings for the NotifyingService.NOT_CHANNEL_BAT_STATUS channel of this package,
            // and both title checkboxes are removed. Otherwise the configure row is removed and
            // the checkboxes stay under the rules above.
            if (Utilities.isAndroidOorLater()) {
                    if (notifPref!=null)
                        notifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                try {
                                    Intent intent=new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,frag.getContext().getPackageName())
                                            .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifyingService.NOT_CHANNEL_BAT_STATUS);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.adb_root_error_dlg_title), Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        });
                    getPreferenceScreen().removePreference(showNotifTitlePref);
                    getPreferenceScreen().removePreference(notifOnlyPref);
            }
            else
                getPreferenceScreen().removePreference(notifPref);

            CheckBoxPreference showChargingAnimPref=(CheckBoxPreference)findPreference("preferences_show_charging_animation");
            // There are three version bands. From API 21 on the row is removed; from 15 through 20
            // it stays, and each change restarts the service; below 15 it is removed. For example,
            // API 19 keeps the row with the listener and API 23 drops it.
            if (Build.VERSION.SDK_INT >= 21)
                getPreferenceScreen().removePreference(showChargingAnimPref);
            else if (Build.VERSION.SDK_INT >= 15)
                showChargingAnimPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        new Hashtable<String,String>().put("CHECKBOX_VALUE",newValue.toString());
                        Utilities.restartNotifyingService("RESTART_FROM_PREFERENCES_ICON", getActivity().getApplicationContext());
                        return true;
                    }
                });
            else
                getPreferenceScreen().removePreference(showChargingAnimPref);

            // The same object as overlayIconPref, found before the removal further down. Its
            // listener is attached even when the row starts hidden, so it works once the title
            // listener adds the row back.
            CheckBoxPreference overlayIconCheckBox=(CheckBoxPreference) findPreference("preferences_overlay_icon");
            if (overlayIconCheckBox!=null)
                overlayIconCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        //verify there is a valid overlay icon handler...
                        if (newValue==Boolean.TRUE)
                        {
                            List<ProviderInfo> providers;
                            try {
                                // A null process name asks for every content provider the package
                                // manager reports, and the uid argument is then not used. If the
                                // query itself throws, the empty list makes the scan below find
                                // nothing, so the dialog appears.
                                providers =
                                        getActivity().getPackageManager().queryContentProviders(null, 0, 0);
                            }
                            catch (Exception e) {
                                Log.e(NotifyingService.TAG, "Can't query ContentProviders", e);
                                providers = new ArrayList<ProviderInfo>();
                            }
                            //find icon providers - determine package name of any icon overlay provider...
                            String columns[]={"_ID", "DRAWABLE_URI", "NAME"};
                            boolean notFound=true;
                            // Only authorities under the app's icon-pack prefix are examined. The
                            // first row's DRAWABLE_URI must contain SUPPORT_OVERLAY. The first
                            // provider that qualifies has its package stored as
                            // preferences_overlay_service, and the loop stops there. A provider
                            // whose query fails, returns a null cursor or has no rows is logged or
                            // skipped, and the scan moves on.
                            for (ProviderInfo provIter : providers) {
                                if (!provIter.authority.startsWith("com.pellelix.bbm.iconpacks"))
                                    continue;
                                Uri contentURI=Uri.parse("content://" + provIter.authority);
                                try {
                                    Cursor c= getActivity().managedQuery(contentURI, columns, null, null, null);
                                    if (c.moveToFirst() && (c.getString(c.getColumnIndex("DRAWABLE_URI"))).contains("SUPPORT_OVERLAY")) {
                                        //if so, remember the package providing the overlay
                                        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences
                                                (getActivity()).edit();
                                        editor.putString("preferences_overlay_service", provIter.packageName);
                                        editor.commit();
                                        notFound=false;
                                        break;
                                    }
                                }
                                catch (Exception e) {
                                    Log.e(NotifyingService.TAG, "Error retrieving icon providers " + provIter.authority, e);
                                }
                            }
                            // With no qualifying provider the dialog explains why, and returning
                            // false rejects the change, so the box stays unchecked and the service
                            // is not restarted.
                            if (notFound)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
                                builder.setMessage(R.string.preferences_overlay_icon_notvalid_msg)
                                        .setCancelable(true)
                                        .setTitle(R.string.preferences_overlay_icon_notvalid_title)
                                        .setPositiveButton(
                                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int i)
                                                    {

                                                    }
                                                });
                                builder.create().show();
                                return false;
                            }
                        }
                        //always restart the service when the preference is changed
                        final Hashtable<String, String> map= new Hashtable<String, String>();
                        map.put("CHECKBOX_VALUE", newValue.toString());
                        // Unlike the other theme listeners, this one passes a null reason to the
                        // restart.
                        Utilities.restartNotifyingService(null, getActivity().getApplicationContext());
                        return true;
                    }
                });
            PreferenceScreen overlayIconConfigureScreen=(PreferenceScreen) findPreference("preferences_overlay_icon_configure");
            if (overlayIconConfigureScreen!=null)
                overlayIconConfigureScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // The stored value is a full activity class name, and its package is
                            // taken as everything before the last dot; for example
                            // com.pellelix.bbm.iconpack1.MainActivity gives
                            // com.pellelix.bbm.iconpack1. A value with no dot makes substring
                            // throw, which the catch below turns into a toast.
                            String title= PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString("preferences_theme_title_config_activity", "com.pellelix.bbm.iconpack1.MainActivity");
                            final Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setComponent(new ComponentName(title.substring(0,title.lastIndexOf('.')),title));
                            intent.putExtra("LAUNCH_CONFIG_DIALOG",true);
                            startActivity(intent);
                        }
                        catch(Exception e)
                        {
                            Toast.makeText(getActivity(), getResources().getString(R.string.preferences_overlay_icon_configure_invalid), Toast.LENGTH_LONG).show();                        }
                        return true;
                    }
                });
            // Sets the starting visibility of the overlay rows from the stored title, using the
            // same URI test as the title listener.
            if (!themeTitle.startsWith("android.resource://")) {
                getPreferenceScreen().removePreference(overlayIconPref);
                getPreferenceScreen().removePreference(overlayIconConfigurePref);
            }

            ColorPreference themePref = (ColorPreference) findPreference("preferences_app_theme");
            // Gives the widget the same parsed value the activity used for its theme, so the
            // swatch shown matches the current screen.
            themePref.setValue(((Preferences)getActivity()).mColorPref.toString());
            themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    new Hashtable<String,String>().put("CHECKBOX_VALUE",newValue.toString());
                    ((Preferences)getActivity()).mIsAppThemeChanged=true;


                    //post a message to finish this screen so it gets recreated with the new theme
                    new Handler() {
                        @Override
                        public void handleMessage(final Message msg) {
                            getActivity().setResult(200, new Intent());
                            getActivity().finish( );
                        }
                    }.sendEmptyMessage(0);

                    return true;
                }
            });
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 5 is handled, and only when Utilities.isAndroidOorLater is true
            // and isAndroidPorLater is false. If the battery channel's importance is above NONE
            // while the app's notifications are turned off, the app notification settings are
            // opened. If the importance is below LOW, which means NONE or MIN, the code only logs.
            if (requestCode == 5 && Utilities.isAndroidOorLater()&& !Utilities.isAndroidPorLater()) {
                final NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager!=null) {
                    NotificationChannel channel = notificationManager.getNotificationChannel(NotifyingService.NOT_CHANNEL_BAT_STATUS);
                    if (channel.getImportance() > NotificationManager.IMPORTANCE_NONE && !notificationManager.areNotificationsEnabled()) {
                        Log.d("FRED", "Notofications are disabled...enable them?");
                        startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName()));
                    }
                    else if (channel.getImportance() < NotificationManager.IMPORTANCE_LOW)
                    {
                        Log.d("FRED", "You may want to disable persistent battery not - run?");
                    }
                }
            }
            // The superclass is called for every request, whether or not the block above ran.
            super.onActivityResult(requestCode, resultCode, data);

        }
        /**
         * Called from onCreate with the fragment itself as frag.
         */
        protected void createPrefListenersGeneral(final PrefsFragment frag) {
            ListPreference pref=(ListPreference) findPreference("preferences_time_left_title");
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((Preferences)getActivity()).mMustRestartService=true;
                    final Hashtable<String, String> map= new Hashtable<String, String>();
                    map.put("VALUE",newValue.toString());
                    return true;
                }
            });

            final CheckBoxPreference sendAnonPref = (CheckBoxPreference) findPreference("preferences_send_anon_stats");
            final CheckBoxPreference showAdsPref = (CheckBoxPreference) findPreference("preferences_show_ads");
            // Both rows are removed on builds where Utilities.isFreeVersion is false or the store
            // check holds. Their listeners below are still attached, but they fire only on rows
            // that are shown.
            if (!Utilities.isFreeVersion(getActivity()) || Utilities.isAppFromNookStore())
            {
                frag.getPreferenceScreen().removePreference(showAdsPref);
                frag.getPreferenceScreen().removePreference(sendAnonPref);
            }
            sendAnonPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A missing key counts as grandfathered (default true), and in that case
                    // turning stats off never forces ads on.
                    final boolean grandfathered= PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean("anonStatsGrandfathered", true);
                    new Hashtable<String,String>().put("CHECKBOX_VALUE",newValue.toString());
                    // The static flag and the analytics opt-out change together as inverses. For
                    // example, unchecking gives false, so SEND_ANON_STATS is false and
                    // setAppOptOut(true). If the user is not grandfathered and the build is free,
                    // the ads box is then checked. setChecked saves that value without calling the
                    // ads listener.
                    NotifyingService.SEND_ANON_STATS=(Boolean) newValue;
                    GoogleAnalytics.getInstance(frag.getContext()).setAppOptOut(!NotifyingService.SEND_ANON_STATS);
                    ((Preferences)getActivity()).mMustRestartService=true;
                    if (!grandfathered && Utilities.isFreeVersion(preference.getContext()) && !NotifyingService.SEND_ANON_STATS && !Utilities.isAppFromNookStore())
                        showAdsPref.setChecked(true);
                    return true;
                }
            });
            showAdsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    //clear the web cache used for ads
                    (new WebView(preference.getContext())).clearCache(true);

                    final boolean grandfathered= PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean("anonStatsGrandfathered", true);
                    //they can send anon stats and not have ads.. no upsell needed then
                    if (!grandfathered)
                        if (!sendAnonPref.isChecked()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
                            builder.setMessage(R.string.preferences_send_anon_stats_buypro_msg)
                                    .setCancelable(false)
                                    .setTitle(R.string.preferences_send_anon_stats_buypro_title)
                                    .setPositiveButton(
                                            R.string.main_market_pro_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int i)
                                                {
                                                    new Hashtable<String,String>().put("VAL", "true");
                                                    //go buy the pro version
                                                    Intent goToMarket = Utilities.getMarketBaseIntent("com.pellelix.bbm.pro");
                                                    try {
                                                        startActivity(goToMarket);
                                                    } catch (ActivityNotFoundException exc) {
                                                        Toast.makeText(getActivity().getApplicationContext(), getText(R.string.main_market_nomarket_msg), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                            builder.setNegativeButton(R.string.main_market_pro_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new Hashtable<String,String>().put("VAL", "false");
                                }
                            });
                            builder.create().show();
                            return false;
                        }

                    new Hashtable<String,String>().put("CHECKBOX_VALUE", newValue.toString());
                    return true;
                }
            });
            final CheckBoxPreference forceLocalStatsPref=(CheckBoxPreference) findPreference("preferences_force_local_stats2");
            // As called from onCreate, frag is this fragment and the second branch runs; both
            // branches remove the same row from the root screen.
            if (frag==null)
                getPreferenceScreen().removePreference(forceLocalStatsPref);
            else
            frag.getPreferenceScreen().removePreference(forceLocalStatsPref);
            forceLocalStatsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    //restart the service and close this screen via a posted message
                    new Handler() {
                        @Override
                        public void handleMessage(final Message msg) {
                            Utilities.restartNotifyingService(null, getActivity().getApplicationContext());
                            getActivity().finish( );
                        }
                    }.sendEmptyMessage(0);

                    return true;
                }
            });
            ListPreference langPref=(ListPreference) findPreference("preferences_override_languages");
            // The visible entries are replaced by names built at runtime, so this array's order
            // and length have to match the list's entry values, index by index. Index 0 is written
            // without a check, so the array must not be empty.
            final String[] languageCodesArray = getResources().getStringArray(R.array.override_languages_key);
            final String languageDisplayNames[]= new String[languageCodesArray.length];

            languageDisplayNames[0]=getResources().getString(R.string.lang_default);
            for (int i=1; i< languageCodesArray.length; i++)//item 0 is 'Default'
            {
                // Each code is split on underscore into language and optional country, and each
                // name is shown in its own language. For example, pt_BR gives Locale("pt","BR")
                // and its own-language name, while de gives Locale("de","") and Deutsch.
                final String[] parts = languageCodesArray[i].split("_");
                final Locale loc = new Locale(parts[0], parts.length>1 ? parts[1] : "");
                final String displayName = loc.getDisplayName(loc);
                languageDisplayNames[i]=displayName;
            }
            langPref.setEntries( languageDisplayNames);

            langPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    new Hashtable<String,String>().put("VAL", newValue.toString());
                    ((Preferences)getActivity()).mIsAppThemeChanged=true;
                    final Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
                    Locale locale=null;
                    // Both "default" and an empty value restore the system locale and then pass
                    // null to MyApplication.setLocale. Any other value becomes the override and is
                    // passed on as that locale. For example, fr sets Locale("fr","") as the JVM
                    // default and as the base context's configuration, and hands it to the
                    // application. The flag set above makes leaving return result 200.
                    if ("default".equals(newValue.toString())) {
                        locale = Resources.getSystem().getConfiguration().locale;
                        config.locale = locale;
                        Locale.setDefault(locale);
                        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
                        locale=null;
                    }
                    else if (!"".equals(newValue.toString())) {
                        final String[] parts = newValue.toString().split("_");
                        locale = new Locale(parts[0], parts.length>1 ? parts[1] : "");
                        config.locale = locale;
                        Locale.setDefault(locale);
                        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
                    }
                    else
                    {
                        locale = Resources.getSystem().getConfiguration().locale;
                        config.locale = locale;
                        Locale.setDefault(locale);
                        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
                        locale=null;
                    }
                    MyApplication ma=MyApplication.getInstance();
                    // MyApplication.getInstance() can return null here; the locale is then applied
                    // only to this activity's base resources and the JVM default.
                    if (ma!=null)
                        ma.setLocale(locale);
                    return true;
                }
            });

            Preference batteryOptimizationPref=findPreference("preferences_disable_battery_optimization");
            PowerManager pm=(PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
            // The battery-optimization row is removed only when Utilities.isAndroidPorLater is
            // true, the power service exists and the app is already exempt. In every other case it
            // stays visible.
            if (Utilities.isAndroidPorLater() && pm!=null && pm.isIgnoringBatteryOptimizations(getActivity().getPackageName()))
                getPreferenceScreen().removePreference(batteryOptimizationPref);

        }
    }
}
