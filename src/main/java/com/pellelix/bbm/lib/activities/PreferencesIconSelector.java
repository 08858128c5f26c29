/*
 * Shows a list preference whose choices are its declared entries plus battery icon themes read
 * from installed content providers, each row drawn with thumbnail previews. A click first shows a
 * progress dialog and builds the adapter on a background task, which keeps that dialog up for at
 * least a second before the normal list dialog opens. Once the adapter is built, it is reused when
 * the dialog builder is prepared. Each row carries its raw value as a tag. Tapping a row writes
 * the value straight to the default shared preferences through the shared editor, then dismisses
 * the dialog. A special getmore row opens a market search instead.
 */
package com.pellelix.bbm.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PreferencesIconSelector extends ListPreference {

	/**
	 * Shown by onClick and dismissed by the background task; a new one is created on each click.
	 */
	ProgressDialog mPd = null;

	SimpleAdapter mAdapter = null;

	List<String> mRawValues = null;
	
	Context mContext = null;

	SharedPreferences prefs = null;

	/**
	 * Taken once in the constructor and shared by the provider scan (overlay package) and the row
	 * click handler; each write is followed by commit.
	 */
	SharedPreferences.Editor editor;

	
	public PreferencesIconSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mRawValues = new ArrayList<String>();
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = prefs.edit();
	}

	/**
	 * Replaces the default click: the list dialog opens only from MyBackgroundTask.onPostExecute,
	 * after buildAdapter has run off the main thread, so provider queries and drawable loading do
	 * not block the UI.
	 */
	protected void onClick() {
		mPd = ProgressDialog.show(mContext, mContext.getText(R.string.preferences_theme_progress_title), mContext.getText(R.string.preferences_theme_progress_msg), true, false);
		new MyBackgroundTask().execute((Void) null);
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		// Builds here only if the background task has not already produced an adapter.
		if (null == mAdapter) {
			buildAdapter();
		}
		builder.setAdapter(mAdapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	/**
	 * Fills parallel lists of names, row values, icon keys and two thumbnail lists, where index i
	 * in each describes the same row, starting with the declared entries and appending rows from
	 * every provider whose authority begins with the iconpacks prefix.
	 */
	protected void buildAdapter() {

		List<CharSequence> entries = Arrays.asList(getEntries());
		List<CharSequence> entryValues = Arrays.asList(getEntryValues());
		List<CharSequence> finalList = new ArrayList<CharSequence>(entries);
		List<CharSequence> rowValues = new ArrayList<CharSequence>(entryValues);
		// Declared entries use their own value as icon key, so the icon list starts as a copy of
		// the values.
		List<CharSequence> icons = new ArrayList<CharSequence>(rowValues);

		List<ProviderInfo> providers = null;
		try {
			// Any failure leaves an empty provider list, so only the declared entries are shown.
			providers = mContext.getPackageManager().queryContentProviders(null, 0, 0);
		} catch (Exception e) {
			Log.e(NotifyingService.TAG, "Can't query ContentProviders", e);
			providers = new ArrayList<ProviderInfo>();
		}

		Cursor cursor = null;
		final String[] columns = new String[] { "_ID", "DRAWABLE_URI", "NAME" };
		final String[] columnsIcon = new String[] { "_ID", "DRAWABLE_URI", "NAME", "ICON_TO_SHOW" };
		for (ProviderInfo info : providers) {
			if (info.authority.startsWith("com.pellelix.bbm.iconpacks")) {
				Uri uri = Uri.parse("content://" + info.authority);
				// One specific authority is asked for the extra ICON_TO_SHOW column; if that query
				// throws, the retry drops the column and DRAWABLE_URI serves as the icon key.
				boolean useNewColumn = "com.pellelix.bbm.iconpacks.com.pellelix.bbm.iconpack1".equals(info.authority);
				try {
					try {
						cursor = ((Activity) mContext).managedQuery(uri, useNewColumn ? columnsIcon : columns, null, null, null);
					} catch (Exception e) {
						cursor = ((Activity) mContext).managedQuery(uri, columns, null, null, null);
						useNewColumn = false;
					}
					// An empty cursor adds nothing; only the first row's DRAWABLE_URI is checked
					// for SUPPORT_OVERLAY, and a match saves that provider's package as the
					// overlay service.
					if (cursor.moveToFirst()) {
						final int columnIndexUri = cursor.getColumnIndex("DRAWABLE_URI");
						final int columnIndexName = cursor.getColumnIndex("NAME");
						final int columnIndexIcon = useNewColumn ? cursor.getColumnIndex("ICON_TO_SHOW") : columnIndexUri;
						if (cursor.getString(columnIndexUri).contains("SUPPORT_OVERLAY")) {
							editor.putString("preferences_overlay_service", info.packageName);
							editor.commit();
						}
						do {
							finalList.add(cursor.getString(columnIndexName));
							rowValues.add(cursor.getString(columnIndexUri));
							icons.add(cursor.getString(columnIndexIcon));
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					// A failure for one provider is logged and the scan moves on to the next one.
					Log.e(NotifyingService.TAG, "Error retrieving icons for authority: " + info.authority, e);
				}
			}
		}

		// Names and values must align one to one, the same rule ListPreference itself keeps; a
		// mismatch aborts the build.
		if (finalList.size() != rowValues.size()) {
			throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
		}

		// Add images
		final List<Drawable> mThumbsLarge = new ArrayList<Drawable>();
		final List<Drawable> mThumbsSmall = new ArrayList<Drawable>();
		// Every thumbnail is taken at drawable level 74; the large one tries 274 first.
		final int level = 74;
		final Drawable defaultDrawable = mContext.getResources().getDrawable(R.drawable.transparent_16_16);
		for (CharSequence c : icons) {
			// Values may carry a :SUPPORT_OVERLAY suffix and only the part before it is resolved,
			// e.g. "x:SUPPORT_OVERLAY" becomes "x".
			String current = c.toString().split(":SUPPORT_OVERLAY")[0];
			// The getmore row gets the transparent placeholder in both slots so each thumbnail
			// index still matches its row.
			if ("batt_theme_getmore".equals(current)) {
				mThumbsLarge.add(defaultDrawable);
				mThumbsSmall.add(defaultDrawable);
				continue;
			}
			Uri uri = Utilities.getBatteryIconUri(mContext, current, level);
			if (null == uri || null == uri.getAuthority()) {
				mThumbsLarge.add(defaultDrawable);
				mThumbsSmall.add(defaultDrawable);
			} else {
				Drawable iconDrawable = Utilities.getDrawableFromURI(mContext, uri);
				if (null == iconDrawable) {
					mThumbsLarge.add(defaultDrawable);
					mThumbsSmall.add(defaultDrawable);
					continue;
				}
				iconDrawable.setLevel(level);
				// Try the level 200 above first for the large icon, then fall
				// back to the plain level; the small icon uses the plain level.
				if (iconDrawable.setLevel(level + 200) && null != iconDrawable.getCurrent()) {
					// New drawables are made from the current child's constant state, so the
					// thumbnails are separate objects from iconDrawable, whose level is changed
					// again right after.
					mThumbsLarge.add(iconDrawable.getCurrent().getConstantState().newDrawable());
					iconDrawable.setLevel(level);
					mThumbsSmall.add(iconDrawable.getCurrent().getConstantState().newDrawable());
				} else {
					if (iconDrawable.setLevel(level) || (null != iconDrawable.getCurrent())) {
						mThumbsLarge.add(iconDrawable.getCurrent().getConstantState().newDrawable());
						mThumbsSmall.add(defaultDrawable);
					} else {
						mThumbsLarge.add(defaultDrawable);
						mThumbsSmall.add(defaultDrawable);
					}
				}
			}
		}

		// One circle tinted with the theme's colorPrimaryDark is shared as background by every row
		// except getmore.
		final Drawable mCircleDrawable = mContext.getResources().getDrawable(R.drawable.notification_circle_shape);
		TypedValue typedValue = new TypedValue();
		mContext.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
		mCircleDrawable.setColorFilter(mContext.getResources().getColor(typedValue.resourceId), PorterDuff.Mode.SRC_ATOP);
		List<Map<String, Object>> fillMaps = new Vector<Map<String, Object>>();
		for (int i = 0; i < finalList.size(); i++) {
			final Map<String, Object> row = new HashMap<String, Object>();
			// ROW and VALUE both hold the raw value: ROW goes to the table row as its click tag,
			// VALUE to the radio button.
			row.put("ROW", rowValues.get(i));
			row.put("ICON_LARGE", mThumbsLarge.get(i));
			row.put("ICON_SMALL", mThumbsSmall.get(i));
			row.put("NAME", finalList.get(i));
			row.put("VALUE", rowValues.get(i));
			row.put("ICON_BACKGROUND", ("batt_theme_getmore".equals(rowValues.get(i))) ? defaultDrawable : mCircleDrawable);
			fillMaps.add(row);
		}

		// Keys map in order to the view ids; SimpleAdapter hands each value to the binder below
		// with its toString as textRepresentation.
		mAdapter = new SimpleAdapter(mContext, fillMaps, R.layout.custom_list_preferences_row, 
				new String[] { "ROW", "ICON_LARGE", "ICON_SMALL", "NAME", "VALUE", "ICON_BACKGROUND" },
				new int[] { R.id.custom_list_view_row_table_row, R.id.custom_list_view_row_icon, R.id.custom_list_view_row_right_icon, R.id.custom_list_view_row_text_view, R.id.custom_list_view_row_radio_button, R.id.custom_list_view_row_icon_background });
		// Read once per build, so the selection marks reflect the value at build time.
		final String curPrefValue = prefs.getString(getKey(), "");

		// Dispatches by view type; ImageView, TableRow and RadioButton are tested before TextView
		// because RadioButton is itself a TextView.
		final SimpleAdapter.ViewBinder mViewBinder = new SimpleAdapter.ViewBinder() {
			Hashtable<Long, Boolean> myCache = new Hashtable<Long, Boolean>();

			public boolean setViewValue(View view, Object data, final String textRepresentation) {
				final String pureValue = textRepresentation.split(":SUPPORT_OVERLAY")[0];
				if (view instanceof ImageView) {
					((ImageView) view).setImageDrawable((Drawable) data);
					return true;
				} else if (view instanceof TableRow) {
					view.setTag(textRepresentation);
					// Selection compares without the overlay suffix, e.g. a stored "x" matches a
					// row value "x:SUPPORT_OVERLAY".
					view.setSelected(curPrefValue.equals(pureValue));
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if ("batt_theme_getmore".equals((String) v.getTag())) {
								AlertDialog.Builder b = new AlertDialog.Builder(mContext);
								b.setTitle(R.string.preferences_theme_getmore_title);
								b.setMessage(R.string.preferences_theme_getmore_msg);
								b.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent source = new Intent(Intent.ACTION_VIEW);
										source.setData(Uri.parse(Utilities.getMarketSearchURI("BadassBatteryMonitorTheme GSam")));
										try {
											mContext.startActivity(source);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(mContext, mContext.getText(R.string.main_market_nomarket_msg), Toast.LENGTH_LONG).show();
										}
									}
								});
								b.show();
							} else {
								// For a tag "a:CFG:b:SUPPORT_OVERLAY" the key gets "a:CFG:b" and
								// the key plus _config_activity gets "b:SUPPORT_OVERLAY".
								final String pureValue = ((String) v.getTag()).split(":SUPPORT_OVERLAY")[0];
								editor.putString(getKey(), pureValue);
								final String[] strWithStrConfig = ((String) v.getTag()).split(":CFG:"); 
								if (strWithStrConfig.length > 1) {
									editor.putString(getKey() + "_config_activity", strWithStrConfig[1]);									
								}
								editor.commit();
								// The listener gets the full tag with its suffixes, after the
								// value is already committed.
								callChangeListener(v.getTag());
							}
							// Both branches close the list dialog; the getmore prompt is a
							// separate dialog.
							final Dialog dialog = getDialog();
							if (null != dialog) {
								dialog.dismiss();
							}
						}
					});
					return true;
				} else if (view instanceof RadioButton) {
					// INVISIBLE rather than GONE, so the getmore row keeps the button's space and
					// lines up with the others.
					if ("batt_theme_getmore".equals(textRepresentation)) {
						view.setVisibility(View.INVISIBLE);
					} else {
						view.setVisibility(View.VISIBLE);
						RadioButton rb = ((RadioButton) view);
						rb.setChecked(curPrefValue.equals(pureValue));
						// Not clickable, so taps reach the row's own click listener.
						rb.setClickable(false);
					}
					return true;
				} else if (view instanceof TextView) {
					((TextView) view).setText((String) data);
					return true;
				}
				// False lets SimpleAdapter apply its default binding.
				return false;
			}
		};

		mAdapter.setViewBinder(mViewBinder);
	}

	/**
	 * Builds the adapter off the UI thread, then opens the list dialog on the UI thread.
	 */
	private class MyBackgroundTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			// Runs ListPreference's own click handling, which the overridden onClick skipped.
			PreferencesIconSelector.super.onClick();
		}

		@Override
		protected Void doInBackground(Void... params) {
			final long start = SystemClock.elapsedRealtime();
			try {
				buildAdapter();
			} finally {
				// The dialog is kept up for at least
				// one second, e.g. 300 ms of work sleeps 700 ms.
				long elapsedMs = SystemClock.elapsedRealtime() - start;
				if (elapsedMs < 1000) {
					try {
						Thread.sleep(1000 - elapsedMs);
					} catch (InterruptedException e) {
				}
				}
				// In finally, so the progress dialog closes even when buildAdapter throws.
				mPd.dismiss();
			}
			return null;
		}
	}
}
