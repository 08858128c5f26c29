/*
 * Shows and edits the user's list of alarms, each stored as a setting under the
 * "preferences_alarm_set" preference and shown as an AlarmPreference row. The activity applies the
 * saved theme, hosts PreferencesAlarmFragment, and on API 23 up to (but excluding) Oreo asks for
 * storage read permission. The fragment builds one row per stored alarm and adds new ones from the
 * options menu. A long click toggles a row's selection and starts the shared
 * InternalActionModeCallback, which disables row widgets and deletes selected alarms. Notification
 * channels are re-created after adding an alarm and when the activity is destroyed.
 */
package com.pellelix.bbm.lib.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.AlarmPreference;
import com.pellelix.bbm.lib.widget.ColorPreference;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PreferencesAlarmActivity extends AppCompatActivity {

    protected InternalActionModeCallback mActionModeCallback = new InternalActionModeCallback();
    protected ActionMode mActionMode = null;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate so the views and action bar created there
        // use it; an empty stored value is passed to ColorPreferenceValue when no theme was saved.
        setTheme(Utilities.getTheme(this, new ColorPreference.ColorPreferenceValue(this,
                PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""))));

        super.onCreate(savedInstanceState);
		
        // Add back arrow in Action Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Replacing the android.R.id.content root makes the fragment the whole screen, and replace
        // rather than add keeps a single fragment there.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new PreferencesAlarmFragment()).commit();

        /**
         * Ask for read_external_storage permission on Marshmallow up to (but excluding) Oreo.
         */
        if ((Build.VERSION.SDK_INT >= 23) && !Utilities.isAndroidOorLater()) {
            // The prompt is only shown while the permission is not yet granted, so once it is
            // granted, opening the screen again asks nothing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }

    }


    /**
     * Builds the alarm list from shared preferences and wires the long-click selection to the host
     * activity's action mode.
     */
    public static class PreferencesAlarmFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_alarm_submenu);
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = super.onCreateView(inflater, container, savedInstanceState);

            if (v != null) {

                // The cast requires the host to be PreferencesAlarmActivity, because the listener
                // below reads and writes its mActionMode and mActionModeCallback.
                final PreferencesAlarmActivity prefActivity = (PreferencesAlarmActivity) getActivity();

                SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();

                // Each stored alarm setting becomes its own AlarmPreference appended after the
                // rows from the XML resource; with no stored value the empty default is parsed.
                for (AlarmPreference.AlarmPreferenceSetting setting
                        : AlarmPreference.getAlarmsFromPreferences(prefs.getString("preferences_alarm_set", ""))) {
                    AlarmPreference p = new AlarmPreference(getActivity());
                    p.setSetting(setting);
                    getPreferenceScreen().addPreference(p);
                }

                // Context menu for the preferences
                final ListView listView = (ListView) v.findViewById(android.R.id.list);

                listView.setLongClickable(true);

                // The callback must know this fragment before any action mode starts, because
                // every callback method reads its preference screen.
                prefActivity.mActionModeCallback.setPreferenceFragment(this);

                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View clickedView, int position, long id) {

                        // Each long click flips the row's selected state, so a second long click
                        // on the same row deselects it.
                        clickedView.setSelected(!clickedView.isSelected());

                        /**
                         * On Lollipop and later, highlight a selected item with the theme's
                         * highlight color and restore the list's ripple selector otherwise.
                         */
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (clickedView.isSelected()) {
                                TypedValue a = new TypedValue();
                                clickedView.getContext().getTheme()
                                        .resolveAttribute(R.attr.colorControlHighlight, a, true);
                                clickedView.setBackgroundResource(a.resourceId);
                            } else
                                clickedView.setBackground((RippleDrawable) listView.getSelector());
                        }
                        boolean hasSelected = false;

                        // Only child views currently laid out in the list are checked; hasSelected
                        // ends true if at least one of them is selected.
                        for (int i = 0; i < parent.getChildCount(); i++) {
                            hasSelected |= parent.getChildAt(i).isSelected();
                        }

                        // With an action mode already running, deselecting the last selected row
                        // (hasSelected false) ends it; otherwise the running mode is kept and no
                        // second one is started.
                        if (prefActivity.mActionMode != null) {
                            if (!hasSelected)
                                prefActivity.mActionMode.finish();

                            return true;

                        }

                        // Reached only when no action mode is running; the returned mode is kept
                        // so later long clicks and onDestroyActionMode can see it.
                        prefActivity.mActionMode = prefActivity.startSupportActionMode(prefActivity.mActionModeCallback);
                        return true;
                    }
                });
            }
            return v;
        }

        @Override
        public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.pref_menu, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();

            // Creates and stores a new alarm row on the screen through
            // AlarmPreference.createPreference.
            if (id == R.id.idMenuAddAlarm) {
                (new AlarmPreference(getActivity())).createPreference(getPreferenceScreen());

                // Add alarm channel in case this is the first alarm created in this setting.
                if (NotifyingService.getInstance() != null)
                    NotifyingService.getInstance().createNotificationChannels();

                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {

            PreferenceScreen pf = getPreferenceScreen();

            if (pf != null) {
                // The add item is made visible only when the root screen's key is
                // "preferences_alarm_subscreen"; for any other key its visibility is left as the
                // menu resource defines it.
                if ("preferences_alarm_subscreen".equals(pf.getKey())) {
                    menu.findItem(R.id.idMenuAddAlarm).setVisible(true);
                }
            }
        }
    }


    /**
     * Inner (non-static) class, so onDestroyActionMode can clear the outer activity's mActionMode.
     */
    private class InternalActionModeCallback implements ActionMode.Callback {

        /**
         * Null until setPreferenceFragment is called; each callback method dereferences it.
         */
        private PreferenceFragment prefsFragment = null;

        public void setPreferenceFragment(PreferenceFragment f) {
            prefsFragment = f;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.pref_menu_context, menu);

            PreferenceScreen prefScreen = prefsFragment.getPreferenceScreen();

            // Disable the preference widgets while an action mode is running.
            for (int i = 0; i < prefScreen.getPreferenceCount(); i++) {
                ((AlarmPreference) prefScreen.getPreference(i)).setEnableWidgets(false);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Here you can perform updates to the CAB due to an invalidate() request
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

            int id = item.getItemId();

            if (id == R.id.idMenuRemoveAlarm) {

                PreferenceScreen prefScreen = prefsFragment.getPreferenceScreen();

                // Selected rows are gathered first and removed afterwards, because removing while
                // indexing the screen would shift later indices and skip rows.
                List<AlarmPreference> selectedPreferences = new ArrayList<>();

                for (int i = 0; i < prefScreen.getPreferenceCount(); i++) {
                    AlarmPreference p = (AlarmPreference) prefScreen.getPreference(i);
                    if (p.isSelected())
                        selectedPreferences.add(p);
                }

                for (AlarmPreference p : selectedPreferences) {
                    // Deletes the stored alarm before the row leaves the screen.
                    p.deletePreference();
                    prefScreen.removePreference(p);
                }

                actionMode.finish();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

            PreferenceScreen prefScreen = prefsFragment.getPreferenceScreen();

            // Turns widgets back on and clears every selection so the next long click starts from
            // an empty selection.
            for (int i = 0; i < prefScreen.getPreferenceCount(); i++) {
                AlarmPreference p = (AlarmPreference) prefScreen.getPreference(i);
                p.setEnableWidgets(true);
                p.setSelected(false);
            }

            // Resetting to null lets the next long click start a new action mode.
            mActionMode = null;

        }
    }


    @Override
    public void onPause(){
        super.onPause();
        // Passing 0 for both animations suppresses the transition when this screen is paused.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {

        // No service instance means there are no channels to refresh here, so the call is skipped.
        NotifyingService ns = NotifyingService.getInstance();
        if (ns != null) {
            // re-add alarm channel(s) in case we deleted some
            ns.createNotificationChannels();
        }

        super.onDestroy();
    }
}
