/*
 * Builds an About screen: it applies the saved app theme, shows the app version, turns HTML text
 * into clickable links, and adds one table row per translation language with its translator
 * credit. A long press on the about image offers to flip the debug-logging preference. On
 * confirmation it deletes the logcat file in app storage, then stops and restarts NotifyingService
 * so the service picks up the new setting. createBlankRow builds the table rows using mEightDp,
 * which onCreate computes before the table loop runs.
 */
package com.pellelix.bbm.lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;
import com.pellelix.bbm.lib.widget.ColorPreference;

import java.io.File;
import java.util.Locale;

@SuppressLint("NewApi")
public class AboutActivity extends AppCompatActivity {

	/**
	 * Holds 8 density-independent pixels converted to pixels. The default of 8 is replaced in
	 * onCreate, and createBlankRow reads it as the name column's right padding.
	 */
	private int mEightDp = 8;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate and setContentView, or the inflated views
		// would not use it.
		setTheme(Utilities.getTheme(this, new ColorPreference.ColorPreferenceValue(this, PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_app_theme", ""))));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// For example, at a display density of 2.0 this gives 16 pixels; the int cast drops any
		// fraction.
		mEightDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics());

		// Fallback text shown in the version line if the package lookup below throws.
		String version = getResources().getString(
				R.string.preferences_time_per_percent_unkown);
		getResources()
				.getString(R.string.preferences_time_per_percent_unkown);

		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			getApplicationInfo().loadLabel(getPackageManager()).toString();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Construct the version string
		((TextView) findViewById(R.id.idAboutVersion)).setText(String.format(
				getString(R.string.about_version), version));

		TextView icons = ((TextView) findViewById(R.id.idAboutIcons));
		// The layout's own text is read back and parsed as HTML so its anchor tags become spans,
		// which LinkMovementMethod then makes tappable.
		icons.setText(Html.fromHtml(icons.getText().toString()));
		icons.setMovementMethod(LinkMovementMethod.getInstance());

		TextView link = ((TextView) findViewById(R.id.idAboutWebLink));
		link.setText(Html
				.fromHtml("<a href=\"http://appblog.example\">appblog.example</a>"));
		link.setMovementMethod(LinkMovementMethod.getInstance());

		TableLayout translatorTable = ((TableLayout) findViewById(R.id.idAboutTranslationsTable));

		// Clears any rows defined in the layout so the table holds only the generated rows.
		translatorTable.removeAllViews();

		String[] languages = getResources().getStringArray(
				R.array.override_languages_key);

		// Starts at index 2, so the first two entries of the language array never get a row.
		for (int i = 2; i < languages.length; i++) {

			TableRow tr = createBlankRow();
			// Entries are a language code with an optional region, for example "pt_BR", which
			// becomes Locale("pt", "BR") and is shown by its display name in the device locale;
			// "de" gets an empty country.
			String[] parts = languages[i].split("_");
			Locale locale = new Locale(parts[0], parts.length > 1 ? parts[1]
					: "");

			((TextView) tr.getChildAt(0)).setText(locale.getDisplayName());

			// Looks up a string named translator_ plus the raw code, such as translator_pt_BR;
			// getIdentifier returns 0 when none exists, which falls to the anonymous credit.
			int resourceId = getResources().getIdentifier(
					"translator_" + languages[i], "string", getPackageName());

			if (resourceId > 0) {
				try {
					((TextView) tr.getChildAt(1)).setText(Html
							.fromHtml(getResources().getString(resourceId)));

					((TextView) tr.getChildAt(1)).setMovementMethod(LinkMovementMethod
							.getInstance());
				} catch (Exception e) {
					((TextView) tr.getChildAt(1))
							.setText(R.string.translator_anonymous);
				}
			} else {
				((TextView) tr.getChildAt(1)).setText(R.string.translator_anonymous);
			}

			translatorTable.addView(tr);

		}

		if (!Utilities.IS_LICENSE_VALID) {
			TextView invalidLicense = ((TextView) findViewById(R.id.idAboutLicenseInvalid));
			invalidLicense.setText(R.string.about_invalidlicense);
			invalidLicense.setVisibility(View.VISIBLE);
		}
		
		//Toggle debug logging on long press
		View logView = findViewById(R.id.aboutImageView);
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		logView.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View view) {
            	// Read at press time rather than when the listener is created, so each press
            	// reflects the currently stored value.
            	boolean currentDebug = pref.getBoolean("preferences_enable_debug", false);
            	//Build confirmation dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
		
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//First set the flag
						pref.edit().putBoolean("preferences_enable_debug", !currentDebug).commit();
						
						
						//Delete existing file
						File logcatFile = new File(getFilesDir(), "logcat.txt");
						// Removes the old log so the next logging session starts from a fresh
						// file; a missing or read-only file is left alone.
						if (logcatFile.exists() && logcatFile.canWrite()) {
							logcatFile.delete();
						}
						
						//Restart the service to turn the logging on/off
						Log.d(NotifyingService.TAG, "Restarting service after changing debug enablement " + !currentDebug);
						Intent intent = new Intent(getApplicationContext(), NotifyingService.class);
						// Stopping and then starting makes the service read the new flag. On
						// Android O and later a background start is refused, so the foreground
						// variant is used there.
						stopService(intent);

						if(Utilities.isAndroidOorLater())
							startForegroundService(intent);
						else
							startService(intent);
							
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					// nothing to do
					}
				});
				
				
				// The prompt depends on the current state, while the positive button always stores
				// the opposite value.
				if(currentDebug)
					builder.setMessage("Disable additional debug?");
				else
					builder.setMessage("Enable additional debug?  Only do this on direction of Acme Software support");
				
				builder.show();
	            // Returning false marks the long press as not consumed.
	            return false;
            }
        });

	}

	/**
	 * Creates a blank row with 2 columns added to it, the second spanning one
	 * column.
	 * 
	 * @return TableRow
	 */
	private TableRow createBlankRow() {
		// Gives one value column spanning one cell; right alignment is skipped because it applies
		// only to rows with more than one extra column.
		return createBlankRow(1, new int[] { 1 });
	}

	/**
	 * Creates a blank row with a first column followed by a customizable
	 * number of additional columns.
	 * 
	 * @param numOfAdditionalColumns
	 *            Number of additional columns that will be created after the
	 *            first
	 * @param layoutSpans
	 *            Layout span of each additional column
	 * 
	 * @return TableRow
	 */
	private TableRow createBlankRow(int numOfAdditionalColumns, int[] layoutSpans) {

		TableRow tr = new TableRow(this);
		tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvName = new TextView(this, null, 0, R.style.bbmStandardText_Bold);
		tvName.setPadding(0, 0, mEightDp, 0);
		tr.addView(tvName);
		tvName.setGravity(Gravity.CENTER_VERTICAL);
		// The params are read after addView, because adding the view to the TableRow is what
		// supplies the TableRow.LayoutParams this cast expects.
		TableRow.LayoutParams lParams = (TableRow.LayoutParams) tvName.getLayoutParams();
		lParams.width = TableRow.LayoutParams.MATCH_PARENT;
		lParams.height = TableRow.LayoutParams.WRAP_CONTENT;
		tvName.setLayoutParams(lParams);

		for (int i = 0; i < numOfAdditionalColumns; i++) {

			TextView tvSecond = new TextView(this, null, 0, R.style.bbmStandardText);
			tr.addView(tvSecond);
			lParams = (TableRow.LayoutParams) tvSecond.getLayoutParams();
			lParams.width = TableRow.LayoutParams.MATCH_PARENT;
			lParams.height = TableRow.LayoutParams.WRAP_CONTENT;
			// layoutSpans needs at least numOfAdditionalColumns entries, or this throws
			// ArrayIndexOutOfBoundsException.
			lParams.span = layoutSpans[i];
			tvSecond.setLayoutParams(lParams);

			// Right alignment and the 10-pixel padding (raw pixels, not dp) apply only to rows
			// with two or more value columns.
			if (numOfAdditionalColumns > 1) {
				tvSecond.setGravity(Gravity.RIGHT);
				tvSecond.setPadding(0, 0, 10, 0);
			}
		}
		return tr;

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
