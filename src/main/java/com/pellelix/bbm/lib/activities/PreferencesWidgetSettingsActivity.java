/*
 * Hosts a preference fragment for widget appearance: the activity applies the stored app theme,
 * then puts the fragment in its content area. The fragment wires four checkboxes to restart the
 * notifying service. It also links three color pickers, an alpha seek bar and a preview seek bar
 * so that any change redraws a battery preview. Picked colors are saved under their own keys as
 * picked, while the displayed colors carry the alpha stored under preferences_widget_color_alpha.
 */
package com.pellelix.bbm.lib.activities;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.BatteryPreviewPreferece;
import com.pellelix.bbm.lib.widget.ColorPickerDialog;
import com.pellelix.bbm.lib.widget.ColorPickerPreference;
import com.pellelix.bbm.lib.widget.ColorPreference;
import com.pellelix.bbm.lib.widget.SeekBarPreference;

public class PreferencesWidgetSettingsActivity extends AppCompatActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so inflated views use it; the stored theme string
		// defaults to empty.
		setTheme(Utilities.getTheme(this, new ColorPreference.ColorPreferenceValue(this, PreferenceManager
				.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""))));
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		// The fragment manager is used here because the fragment is a framework
		// PreferenceFragment, not a support one.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesWidgetSettingsFragment()).commit();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Zero animations remove the transition when this activity leaves the foreground.
		overridePendingTransition(0, 0);
	}

	/**
	 * Static so the framework can recreate the fragment without an activity instance.
	 */
	public static class PreferencesWidgetSettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_theme_widget_settings_submenu);
			createPrefListenersThemeWidget();
		}

		/**
		 * Runs after addPreferencesFromResource, since every lookup needs the inflated screen; the
		 * color, alpha and preview preferences are used without null checks.
		 */
		protected void createPrefListenersThemeWidget() {

			Preference pref = null;
			// When both Utilities checks pass, the whole general category is removed from the
			// screen.
			if (Utilities.isKindleFireEdition() && Utilities.isKindleModel()) {
				getPreferenceScreen().removePreference(findPreference("preferences_widget_general_category"));
			}
			// Each of the four checkboxes only restarts the notifying service and returns true so
			// the new value is kept; a key that is not found is skipped.
			pref = (CheckBoxPreference) findPreference("preferences_widget_background_transparent");
			if (null != pref) {
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Utilities.restartNotifyingService(null, getActivity().getApplicationContext());
						return true;
					}
				});
			}

			pref = (CheckBoxPreference) findPreference("preferences_widget_show_timeleft");
			if (null != pref) {
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Utilities.restartNotifyingService(null, getActivity().getApplicationContext());
						return true;
					}
				});
			}
			pref = (CheckBoxPreference) findPreference("preferences_widget_show_temp");
			if (null != pref) {
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Utilities.restartNotifyingService(null, getActivity().getApplicationContext());
						return true;
					}
				});
			}
			pref = (CheckBoxPreference) findPreference("preferences_widget_show_voltage");
			if (null != pref) {
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Utilities.restartNotifyingService(null, getActivity().getApplicationContext());
						return true;
					}
				});
			}
			// The displayed colors are shared state: each listener below reads the others' current
			// getColor() to redraw the preview.
			final ColorPickerPreference startColor = (ColorPickerPreference) findPreference("preferences_widget_color_full");
			final ColorPickerPreference endColor = (ColorPickerPreference) findPreference("preferences_widget_color_empty");
			final ColorPickerPreference middleColor = (ColorPickerPreference) findPreference("preferences_widget_color_middle");
			final SeekBarPreference previewPref = (SeekBarPreference) findPreference("preferences_widget_color_preview");
			// Puts the stored alpha in the top byte with all color bits kept, e.g. alpha 128 gives
			// 0x80ffffff; a missing alpha (-1) gives a mask of all ones.
			final int transparencyMask = (startColor.getSharedPreferences().getInt("preferences_widget_color_alpha", -1) << 24) | 0x00ffffff;
			// The default is used when nothing is stored; masking applies the alpha, e.g.
			// 0xff8bc34a with mask 0x80ffffff shows as 0x808bc34a.
			final int originalColorStart = startColor.getSharedPreferences().getInt("preferences_widget_color_full", 0xff8bc34a);
			startColor.updateColor(originalColorStart & transparencyMask);
			startColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Re-read at click time, so the dialog gets both the last saved color and the
					// color read when the screen was built.
					final int originalColor = startColor.getSharedPreferences().getInt("preferences_widget_color_full", 0xff8bc34a);
					new ColorPickerDialog(preference.getContext(), new ColorPickerDialog.OnColorChangedListener() {
						public void colorChanged(String key, int color) {
							startColor.getSharedPreferences().edit().putInt(key, color).commit();
							// The picked color is stored as is (opaque, as the service's alpha mask
							// needs), then shown with its top byte swapped for the current alpha.
							startColor.updateColor((color & 0x00ffffff) + (startColor.getColor() & 0xff000000));
							updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());
						}
					}, "preferences_widget_color_full", originalColor, originalColorStart).show();
					return false;
				}
			});

			// Middle and end colors follow the same load, mask, pick and redraw steps as the full
			// color, with their own keys and defaults.
			final int originalColorMiddle = middleColor.getSharedPreferences().getInt("preferences_widget_color_middle", 0xffef6c00);
			middleColor.updateColor(originalColorMiddle & transparencyMask);
			middleColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					final int originalColor = middleColor.getSharedPreferences().getInt("preferences_widget_color_middle", 0xffef6c00);
					new ColorPickerDialog(preference.getContext(), new ColorPickerDialog.OnColorChangedListener() {
						public void colorChanged(String key, int color) {
							middleColor.getSharedPreferences().edit().putInt(key, color).commit();
							middleColor.updateColor((color & 0x00ffffff) + (middleColor.getColor() & 0xff000000));
							updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());
						}
					}, "preferences_widget_color_middle", originalColor, originalColorMiddle).show();
					return true;
				}
			});

			final int originalColorEnd = endColor.getSharedPreferences().getInt("preferences_widget_color_empty", 0xffe65100);
			endColor.updateColor(originalColorEnd & transparencyMask);
			endColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					final int originalColor = endColor.getSharedPreferences().getInt("preferences_widget_color_empty", 0xffe65100);
					new ColorPickerDialog(preference.getContext(), new ColorPickerDialog.OnColorChangedListener() {
						public void colorChanged(String key, int color) {
							endColor.getSharedPreferences().edit().putInt(key, color).commit();
							endColor.updateColor((color & 0x00ffffff) + (endColor.getColor() & 0xff000000));
							updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());
						}
					}, "preferences_widget_color_empty", originalColor, originalColorEnd).show();
					return true;
				}
			});

			final SeekBarPreference transPref = (SeekBarPreference) findPreference("preferences_widget_color_alpha");
			transPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Each displayed color is made opaque, then ANDed with the new alpha in the
					// top byte, e.g. 0x808bc34a with newValue 64 gives 0x408bc34a; stored colors
					// are not rewritten.
					startColor.updateColor((startColor.getColor() | 0xff000000) & ((((Integer) newValue).intValue() << 24) | 0x00ffffff));
					middleColor.updateColor((middleColor.getColor() | 0xff000000) & ((((Integer) newValue).intValue() << 24) | 0x00ffffff));
					endColor.updateColor((endColor.getColor() | 0xff000000) & ((((Integer) newValue).intValue() << 24) | 0x00ffffff));
					updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());
					return true;
				}
			});
			// Draws the preview once with the colors set above, before any listener fires.
			updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), previewPref.getProgress());
			previewPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Only the percent comes from the new value; the colors are the ones currently
					// displayed.
					updateBatteryWidgetPreview(startColor.getColor(), middleColor.getColor(), endColor.getColor(), ((Integer) newValue).intValue());
					return true;
				}
			});
		}

		/**
		 * Looks the preview preference up by key on each call, pushes the three colors and the
		 * percent into it, then asks it to redraw.
		 */
		private void updateBatteryWidgetPreview(int colorStart, int colorMiddle, int colorEnd, int seekbarValue) {
			BatteryPreviewPreferece previewViewPref = (BatteryPreviewPreferece) findPreference("preferences_widget_color_preview_view");
			previewViewPref.setStartColor(colorStart);
			previewViewPref.setMiddleColor(colorMiddle);
			previewViewPref.setEndColor(colorEnd);
			previewViewPref.setPercent(seekbarValue);
			previewViewPref.updateBatteryView();
		}
	}
}
