/*
 * Static helpers shared across the app: device and OS-version detection, store links, battery
 * readings from sysfs files, time, byte and color formatting, theme lookup, a cached battery log
 * file and health-stat accessors. Most detection methods pair an answer field with a *_CHECKED
 * flag, so the first call computes the answer and later calls return the cached value for the life
 * of the process. The store-link helpers branch on isAppFromNookStore and isAppFromAmazon, so
 * those two answers decide which URI form comes back. Several methods write static state owned by
 * NotifyingService or write the default SharedPreferences. Only the two log-file methods are
 * synchronized; the other caches have no locking.
 */
package com.pellelix.bbm.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.health.HealthStats;
import android.os.health.TimerStat;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ViewConfiguration;

import androidx.core.view.ViewConfigurationCompat;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.widget.ColorPreference;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class Utilities {

	/**
	 * Public and mutable: isFreeVersion reads this on every call outside its cache, so setting it
	 * to false makes the app report free behaviour even after the cached check.
	 */
	public static boolean IS_LICENSE_VALID = true;
	// Checked once when the class is loaded
	static {
		isAppFromAmazon();
	}

	private static boolean IS_APP_FROM_AMAZON = false;
	private static boolean IS_KINDLE_FIRE_EDITION = false;
	private static boolean IS_APP_FROM_NOOK_STORE = false;
	/**
	 * Each *_CHECKED flag guards the field above it; while it is false, the matching method
	 * recomputes and overwrites the answer.
	 */
	private static boolean IS_APP_FROM_AMAZON_CHECKED = false;
	private static boolean IS_APP_FROM_NOOK_CHECKED = false;
	private static boolean IS_KINDLE_MODEL = false;
	private static boolean IS_KINDLE_MODEL_CHECKED = false;
	private static boolean IS_NOOK_MODEL = false;
	private static boolean IS_NOOK_MODEL_CHECKED = false;
	private static boolean IS_HD_NOOK_MODEL = false;
	private static boolean IS_HD_NOOK_MODEL_CHECKED = false;
	public static boolean IS_NOOK_TRIAL_EXPIRED = false;
	private static boolean IS_TELEPHONY_SUPPORTED = false;
	private static boolean IS_TELEPHONY_SUPPORTED_CHECKED = false;
	private static boolean SHOW_OVERFLOW_ICON = false;
	static boolean SHOW_OVERFLOW_ICON_CHECKED = false;

	/**
	 * Gates the timing log in getBatteryVoltageFromFile; the exception log there is written
	 * whatever its value.
	 */
	public static boolean DEBUG = true;
	/**
	 * Pattern "#0.#" gives at least one integer digit and at most one fraction digit, e.g. 2.46
	 * formats as "2.5" and 3.0 as "3"; createTimeString uses it for its decimal hour and minute
	 * strings.
	 */
	private final static java.text.DecimalFormat DEC_FORMATTER = new java.text.DecimalFormat("#0.#");

	/**
	 * Stays null until a voltage file is found; null together with BATT_FILE_CHECKED set means no
	 * candidate exists, and the reader then returns -1 without touching the file system.
	 */
	private static String BATT_VOLTAGE_FILE_PATH = null;

	private static boolean BATT_FILE_CHECKED = false;
	private static boolean IS_MOTO_HACK_NEEDED = false;
	private static boolean IS_MOTO_HACK_CHECKED = false;
	private static boolean IS_LARGE_SCREEN = false;
	private static boolean IS_LARGE_SCREEN_CHECKED = false;
	private static boolean IS_FREE_VERSION = false;
	public static boolean IS_FREE_VERSION_CHECKED = false;
    /**
     * Clears only the flag, so the old answer is kept until the next deviceHasTelephonyCapability
     * call reads the preferences again.
     */
    public static void resetTelephonySupportCheck() {
        IS_TELEPHONY_SUPPORTED_CHECKED = false;
    }

    /**
     * Picks the hour letter by API level; readBatteryLogFromFile uses the pattern to timestamp its
     * restart marker lines.
     */
    static final String DATE_FORMAT =
                (android.os.Build.VERSION.SDK_INT >= 18) ? "M/d H:mm:ss" : "M/d k:mm:ss";

	/**
	 * The check assigns false to both this answer and IS_KINDLE_FIRE_EDITION, and no other shown
	 * code assigns them, so this returns false on every call.
	 */
	public static boolean isAppFromAmazon() {
		if (!IS_APP_FROM_AMAZON_CHECKED) {
			IS_APP_FROM_AMAZON = false;
			IS_KINDLE_FIRE_EDITION = false;
			IS_APP_FROM_AMAZON_CHECKED = true;
		}
		return IS_APP_FROM_AMAZON;
	}

	/**
	 * As with isAppFromAmazon, the only value assigned is false, so every store helper below skips
	 * its isAppFromNookStore branch.
	 */
	public static boolean isAppFromNookStore() {
		if (!IS_APP_FROM_NOOK_CHECKED) {
			IS_APP_FROM_NOOK_STORE = false;
			IS_APP_FROM_NOOK_CHECKED = true;
		}
		return IS_APP_FROM_NOOK_STORE;
	}

	/**
	 * Calls isAppFromNookStore only so that its cache gets filled, then returns false on every
	 * call, which keeps the store branch of isFreeVersion false.
	 */
	public static boolean isNookTrial() {
        isAppFromNookStore();
		return false;
	}

	public static boolean isNookModel() {
		if (!IS_NOOK_MODEL_CHECKED) {
			// PRODUCT is null-checked before the case-sensitive substring test; when the test
			// fails, isHDNookModel decides, and that method caches its own answer separately.
			IS_NOOK_MODEL = ((android.os.Build.PRODUCT != null) && android.os.Build.PRODUCT.contains("NOOK")) ||
                    isHDNookModel();
			IS_NOOK_MODEL_CHECKED = true;
		}
		return IS_NOOK_MODEL;
	}

	public static boolean isHDNookModel() {
		if (!IS_HD_NOOK_MODEL_CHECKED) {
            // One model string must match exactly, the other as a substring, so longer model names
            // that contain the second string also count.
            IS_HD_NOOK_MODEL = android.os.Build.MODEL.equals("BNTV600") || android.os.Build.MODEL.contains("BNTV400");
            if (!IS_HD_NOOK_MODEL) {
                // Fall back to the product name
                IS_HD_NOOK_MODEL = android.os.Build.PRODUCT.endsWith("wifiopenbnn");
            }
            IS_HD_NOOK_MODEL_CHECKED = true;
        }
		return IS_HD_NOOK_MODEL;
	}

	/**
	 * The answer is only ever assigned inside isAppFromAmazon, so the check runs first; it then
	 * returns false in every case.
	 */
	public static boolean isKindleFireEdition() {
		if (!IS_APP_FROM_AMAZON_CHECKED) {
			isAppFromAmazon();
		}
		return IS_KINDLE_FIRE_EDITION;
	}

	public static boolean isKindleModel() {
		if (!IS_KINDLE_MODEL_CHECKED) {
			// A case-sensitive substring test on MANUFACTURER, guarded against null and cached for
			// the process.
			IS_KINDLE_MODEL = android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.contains("Amazon");
			IS_KINDLE_MODEL_CHECKED = true;
		}
		return IS_KINDLE_MODEL;
	}

    public static boolean isNewKindleModel() {
        // True for every device that isKindleModel accepts, except one exact MODEL string; this
        // answer is not cached.
        return isKindleModel() && !android.os.Build.MODEL.equals("Kindle Fire");
    }


	private static String getMarketBaseURI() {
		return isAppFromAmazon()
				? "http://www.amazon.com/gp/mas/dl/android?p="
				: "market://details?id=";
	}

	public static Intent getMarketBaseIntent(String packageName) {
		if (!isAppFromNookStore()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getMarketBaseURI() + packageName));
			return intent;
		} else {
			Intent nookIntent = new Intent("com.bn.sdk.shop.details");
			if ("com.pellelix.bsd".equals(packageName)) {
                nookIntent.putExtra("product_details_ean", "2940043908605");
            } else {
                nookIntent.putExtra("product_details_ean", "2940043908599");
            }
			return nookIntent;
		}
	}

	/**
	 * Branch order is isAppFromNookStore, then isAppFromAmazon, then the market search; the
	 * package name is appended unescaped as the query text.
	 */
	public static String getMarketSearchURI(String packageName) {
		if (isAppFromNookStore()) {
			return "http://www.barnesandnoble.com/s/" + packageName + "?store=nookstore";
		} else if (isAppFromAmazon()) {
			return "http://www.amazon.com/gp/mas/dl/android?s=" + packageName;
		} else {
			return "market://search?q=" + packageName;
		}
	}

	/**
	 * packageName only appears in the middle branch; the other two branches return fixed publisher
	 * search strings.
	 */
	public static String getMarketShowAllApps(String packageName) {
		if (isAppFromNookStore()) {
			return "http://www.barnesandnoble.com/c/Sample Publisher";
		} else if (isAppFromAmazon()) {
			return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName + "&showAll=1";
		} else {
			return "market://search?q=pub:Sample Publisher";
		}
	}

	/*
	 * Convenience method that reads the battery voltage from a file.
	 */
	public static int getBatteryVoltageFromFile() {
		// Start time used only in the DEBUG timing log below.
		long m_CurrentTime = System.currentTimeMillis();

		String filePath = BATT_VOLTAGE_FILE_PATH;
		if (filePath == null) {
			// A cached failure: probing has already run and found nothing, so -1 comes back at
			// once.
			if (BATT_FILE_CHECKED) {
				return -1;
			} else {
				// Candidates are probed in this order, and the first that exists is cached. The
				// checked flag is set even when neither exists, so the probe runs at most once per
				// process.
				if (new File("/sys/class/power_supply/battery/batt_vol").exists()) {
					filePath = BATT_VOLTAGE_FILE_PATH = "/sys/class/power_supply/battery/batt_vol";
				} else if (new File("/sys/class/power_supply/battery/voltage_now").exists()) {
					filePath = BATT_VOLTAGE_FILE_PATH = "/sys/class/power_supply/battery/voltage_now";
				}
				BATT_FILE_CHECKED = true;
				if (filePath == null) {
					return -1;
				}
			}
		}
		try {
			// Only the first line is read; an empty file yields null, which parseInt rejects with
			// NumberFormatException, so the catch below returns -1.
			BufferedReader buffer = new BufferedReader(new FileReader(filePath));
			String sVoltage = buffer.readLine();
			buffer.close();
			int voltage;

            voltage = Integer.parseInt(sVoltage);

			// A zero reading counts as no reading.
			if (voltage == 0) {
				return -1;
			}
			// Scales readings by magnitude: 4200000 becomes 4200, 4 becomes 4000, and 4200 stays
			// unchanged because anything from 1000 to 10000 is left as it is.
			if (voltage > 10000) {
				voltage = voltage / 1000;
			} else if (voltage < 1000) {
				voltage = voltage * 1000;
			}

            if (DEBUG) Log.d(NotifyingService.TAG, "Voltage retrieved from: "
                    + filePath + ": " + voltage + " in: " + (System
                    .currentTimeMillis() - m_CurrentTime));

			return voltage;
		} catch (Exception e) {
			Log.d(NotifyingService.TAG, "Exception reading: " + filePath, e);
		}

		// Reached only after an exception while reading or parsing.
		return -1;
	}

	/*
	 * Reads the battery percentage from the Motorola charge counter file, if the
	 * device has one. Returns -1 if it is unavailable.
	 */
	public static int getMotorolaPercentDrain() {
		// File existence is probed once and cached; on devices without the file, every later call
		// returns -1 without any I/O.
		if (!IS_MOTO_HACK_CHECKED) {
			IS_MOTO_HACK_NEEDED = new File("/sys/devices/platform/cpcap_battery/power_supply/battery/charge_counter").exists();
			IS_MOTO_HACK_CHECKED = true;
		}
		if (!IS_MOTO_HACK_NEEDED) {
			return -1;
		}
		FileInputStream fileInput = null;
		BufferedInputStream bufferedInput = null;
		DataInputStream dataInput = null;
		try {
			fileInput = new FileInputStream("/sys/devices/platform/cpcap_battery/power_supply/battery/charge_counter");
			bufferedInput = new BufferedInputStream(fileInput, 512);
			dataInput = new DataInputStream(bufferedInput);
			// A null line or non-numeric text throws NumberFormatException, which the catch turns
			// into -1; parsed values are then clamped, e.g. 105 becomes 100 and -3 becomes 0.
			int percent = Integer.valueOf(dataInput.readLine());
			if (percent < 0) {
				percent = 0;
			}
			if (percent > 100) {
				percent = 100;
			}
			return percent;
		} catch (Exception e) {
			Log.d(NotifyingService.TAG, "Unable to read MOTOROLA COUNTER file: " + e);
			return -1;
		} finally {
			// Streams are closed from outermost to innermost after the return value has been
			// chosen, and close failures are ignored, so they never change the result.
			try {
				if (dataInput != null) {
					dataInput.close();
				}
				if (bufferedInput != null) {
					bufferedInput.close();
				}
				if (fileInput != null) {
					fileInput.close();
				}
			} catch (IOException e) {
			}
		}
	}


	/**
	 * Builds a new TreeSet and leaves the map unchanged. The comparator compares e2 against e1, so
	 * the largest values come first. Ties return -1 rather than 0, so equal values are never
	 * merged: {a=3, b=5, c=3} yields b=5 followed by both entries with value 3, in an order set by
	 * insertion. A null value throws NullPointerException when compareTo is called.
	 */
	public static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
		SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(
				new Comparator<Map.Entry<K, V>>() {
					@Override
					public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
						int res = e2.getValue().compareTo(e1.getValue());
						return res != 0 ? res : -1;
					}
				}
		);
		sortedEntries.addAll(map.entrySet());
		return sortedEntries;
	}

    /**
     * singleLevel and twoLevels are both false: full multi-unit strings with integer parts.
     */
    public static String createTimeString(double seconds, Context context) {
        return createTimeString(seconds, context, false, false);
    }

    /**
     * The flag is passed as twoLevels while singleLevel stays false, so days and hours still use
     * their full formats; the flag only changes the minutes and seconds output.
     */
    public static String createTimeString(double seconds, Context context, Boolean shortVersion) {
        return createTimeString(seconds, context, false, shortVersion);
    }

	/**
	 * The Boolean flags are unboxed at the if tests, so null throws NullPointerException. The
	 * thresholds use strict >, so exactly 3600 seconds never reaches the hours step and is
	 * formatted as 60 minutes; exactly 60 seconds is formatted in the seconds branch.
	 */
	public static String createTimeString(double seconds, Context context, Boolean singleLevel, Boolean
            twoLevels) {
		StringBuilder sb = new StringBuilder();

		int days = 0;
		double secsRemaining = seconds;
		// Whole days are split off first, and the remainder feeds the hours step, e.g. 95400 s
		// gives 1 day and 9000 s remaining.
		if (seconds > (24 * 3600)) {
			days = (int) (seconds / (24 * 3600));
			secsRemaining = seconds - (days * (24.0 * 3600));
		}
        // Despite its name, this holds the remaining hours with one decimal, e.g. 9000 s gives
        // "2.5"; it is filled only when twoLevels is set and stays "0" otherwise.
        String shortVersionDays = "0";
		int hours = 0;
		if (secsRemaining > 3600) {
			double hoursAccurate = secsRemaining / 3600;
            if (twoLevels) {
                shortVersionDays = DEC_FORMATTER.format(hoursAccurate);
            }
			hours = (int) hoursAccurate;
			secsRemaining -= (hours * 3600.0);
		}
		int minutes = 0;
        // Holds the remaining minutes with one decimal; both the hours-level and minutes-level
        // decimal formats read it.
        String shortVersionHours = "0";
		if (secsRemaining > 60) {
			double minutesAccurate = secsRemaining / 60;
			if (twoLevels) {
                shortVersionHours = DEC_FORMATTER.format(minutesAccurate);
            }
			minutes = (int) minutesAccurate;
			secsRemaining -= (minutes * 60.0);
		}
		// Only the largest non-zero unit picks the format. Continuing the 95400 s example (1 day,
		// 2 h, 30 min): the full format gets (1, 2, 30), and the decimal two-level format gets (1,
		// "2.5").
		if (days > 0) {
			if (!singleLevel)
				sb.append(context.getString(R.string.appdetail_days, days, hours, minutes));
            else if (twoLevels) {
                sb.append(context.getString(R.string.appdetail_days_twolevels_decimal, days, shortVersionDays));
            } else {
                sb.append(context.getString(R.string.appdetail_days_twolevels, days, hours));
            }
		} else if (hours > 0) {
			if (!singleLevel)
				sb.append(context.getString(R.string.appdetail_hours, hours, minutes, (int) secsRemaining));
			else if (twoLevels) {
                sb.append(context.getString(R.string.appdetail_hours_twolevels_decimal, hours, shortVersionHours));
            } else {
                sb.append(context.getString(R.string.appdetail_hours_twolevels, hours, minutes));
            }
		} else if (minutes > 0) {
			// singleLevel is not consulted at the minutes level; only twoLevels picks between the
			// decimal and the minutes-plus-seconds format.
			if (twoLevels) {
                sb.append(context.getString(R.string.appdetail_minutes_decimal, shortVersionHours));
            } else {
                sb.append(context.getString(R.string.appdetail_minutes, minutes, (int) secsRemaining));
            }
		} else { // seconds
			if (twoLevels) {
                // Rewrites the text "01d" in the resource format to "01.1f" so the fractional
                // double secsRemaining can be printed with one decimal; the regex has no
                // metacharacters, so the match is literal.
                sb.append(String.format(context.getString(R.string.appdetail_seconds).replaceAll("01d",
                        "01.1f"), secsRemaining));
            } else {
                sb.append(context.getString(R.string.appdetail_seconds, (int) secsRemaining));
            }
		}
		return sb.toString();
	}

	public static String createByteString(Context context, long totalBytes) {
		StringBuilder sb = new StringBuilder();
		// Uses decimal units. 1536000 bytes: (int)(1536000/1000) = 1536, then /1000 gives 1.536
		// MB. The (int) cast narrows the long, so totals above about 2.1e12 bytes wrap.
		if (totalBytes > 1000000) { // MB
			double xBytes = (int) (totalBytes / 1000);
			xBytes = xBytes / 1000;
			sb.append(String.format(context.getString(R.string.appdetail_mb), (float) xBytes));
		} else if (totalBytes > 1024) {
			double xBytes = (int) (totalBytes / 10);
			xBytes = xBytes / 100;
			sb.append(String.format(context.getString(R.string.appdetail_kb), (float) xBytes));
		} else { // bytes
			sb.append(String.format(context.getString(R.string.appdetail_bytes), (int) totalBytes));
		}
		return sb.toString();
	}

	/**
	 * Maps the stored list value to a scale; the stats-since choice maps to 0. A missing
	 * preference and any unrecognised string both return 5, the same value as the default key.
	 */
	public static int getPreferencesTimeLeftScale(Context context) {
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String timeScalePrefValue = appSharedPrefs.getString("preferences_time_left_title", "time_left_calc_5");
		if ("time_left_calc_stats_since".equals(timeScalePrefValue)) {
			return 0;
		} else if ("time_left_calc_5".equals(timeScalePrefValue)) {
			return 5;
		} else if ("time_left_calc_15".equals(timeScalePrefValue)) {
			return 15;
		} else if ("time_left_calc_30".equals(timeScalePrefValue)) {
			return 30;
		} else if ("time_left_calc_60".equals(timeScalePrefValue)) {
			return 60;
		}
		return 5;
	}

	public static boolean isFreeVersion(Context context) {
		// The store/package part is cached on the first call, but IS_LICENSE_VALID is read fresh
		// each time. IS_FREE_VERSION_CHECKED is public, so other code can force a recheck.
		if (!IS_FREE_VERSION_CHECKED) {
			if (isAppFromNookStore()) {
				IS_FREE_VERSION = isNookTrial() && IS_NOOK_TRIAL_EXPIRED;
			} else {
				// Only an exact match with this one package name counts as free; any other package
				// name, suffixed variants included, is treated as paid.
				IS_FREE_VERSION = context.getPackageName().equals("com.pellelix.bbm");
			}
			IS_FREE_VERSION_CHECKED = true;
		}
		return IS_FREE_VERSION || !IS_LICENSE_VALID;

	}

	public static boolean isLargeScreen(Context context) {
		if (!IS_LARGE_SCREEN_CHECKED) {
			// Masks out the size bits of screenLayout; SCREENLAYOUT_SIZE_XLARGE is numerically
			// above LARGE, so both count. The first Context's configuration is cached, so later
			// configuration changes are not reflected.
			IS_LARGE_SCREEN = (context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
			IS_LARGE_SCREEN_CHECKED = true;
		}
		return IS_LARGE_SCREEN;
	}

	public static boolean isLargeScreenAndPaid(Context context) {
		return !isFreeVersion(context) && isLargeScreen(context);
	}

	/**
	 * The authority must be a package name. One path segment is read as a numeric id (the form
	 * getBatteryIconUri produces); two segments are type then name, e.g. "drawable/icon" becomes
	 * getIdentifier("icon", "drawable", pkg). Any other segment count returns null.
	 */
	public static Drawable getDrawableFromURI(Context context, Uri uriDrawable) {
		Drawable drawable;
		Resources appResources;
		try {
			appResources = context.getPackageManager().getResourcesForApplication(uriDrawable.getAuthority());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(NotifyingService.TAG, "Unable to obtain resources from uri " + uriDrawable.getAuthority(), e);
			return null;
		}
		int resourceId;

		List<String> uriPath = uriDrawable.getPathSegments();
		if (uriPath.size() == 1) {
			// Parsing happens outside both try blocks, so a single non-numeric segment throws
			// NumberFormatException out of this method.
			resourceId = Integer.parseInt(uriPath.get(0));
		} else if (uriPath.size() == 2) {
			resourceId = appResources.getIdentifier(uriPath.get(1), uriPath.get(0), uriDrawable.getAuthority());
		} else {
			Log.d(NotifyingService.TAG, "Invalid URI " + uriDrawable.toString());
			return null;
		}
		try {
			// getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
			// Resources.NotFoundException, which the Exception catch turns into null.
			drawable = appResources.getDrawable(resourceId);
		} catch (Exception e) {
			Log.e(NotifyingService.TAG, "Drawable not found...", e);
			return null;
		} catch (OutOfMemoryError oome) {
			Log.e(NotifyingService.TAG, "Out of memory loading drawable...", oome);
			return null;
		}
		return drawable;
	}

	public static Uri getBatteryIconUri(Context context, String batterTheme, int currentBatteryPercent) {
		// Starts at batt_theme2, and that stays the result only when the default-system branch
		// cannot load its icon.
		int drawableUri = R.drawable.batt_theme2;
		if ("batt_theme1".equals(batterTheme)) {
			if (Build.VERSION.SDK_INT >= 21) {
				drawableUri = R.drawable.batt_theme1_material;
			} else {
				drawableUri = R.drawable.batt_theme1;
			}
		} else if ("batt_theme2".equals(batterTheme)) {
			if (Build.VERSION.SDK_INT >= 21) {
				drawableUri = R.drawable.batt_theme2_material;
			} else {
				drawableUri = R.drawable.batt_theme2;

			}
		} else if ("batt_theme3".equals(batterTheme)) {
			if (Build.VERSION.SDK_INT >= 21) {
				// The API 21+ variant has one drawable per percent; values below 10 are
				// zero-padded, e.g. 7% looks up "pkg:drawable/batt_theme3_07". The type and
				// package arguments are null because the name string already carries both.
				String uri = context.getPackageName() + ":drawable/batt_theme3_";
				if (currentBatteryPercent < 10) {
					uri += "0";
				}
				drawableUri = context.getResources().getIdentifier(uri + Integer.toString(currentBatteryPercent), null, null);
			} else {
				drawableUri = R.drawable.batt_theme3;
			}
		} else if ("batt_theme4".equals(batterTheme)) {
			if (Build.VERSION.SDK_INT >= 21) {
				drawableUri = R.drawable.batt_theme4_material;
			} else {
				drawableUri = R.drawable.batt_theme4;
			}
		} else if ("batt_theme_ics".equals(batterTheme)) {
			String uri = context.getPackageName() + ":drawable/batt_ics";
			drawableUri = context.getResources().getIdentifier(uri + Integer.toString(currentBatteryPercent), null, null);
		} else if ("batt_theme_plain".equals(batterTheme)) {
			// Padded to three digits: 7 becomes battery_plain007, 45 becomes battery_plain045 and
			// 100 becomes battery_plain100.
			String uri = context.getPackageName() + ":drawable/battery_plain";
			if (currentBatteryPercent < 10) {
				uri += "00";
			} else if (currentBatteryPercent < 100) {
				uri += "0";
			}
			drawableUri = context.getResources().getIdentifier(uri + Integer.toString(currentBatteryPercent), null, null);
		} else if ("batt_theme_plainnum".equals(batterTheme)) {
			String uri = context.getPackageName() + ":drawable/battery_plainnum_";
			drawableUri = context.getResources().getIdentifier(uri + Integer.toString(currentBatteryPercent), null, null);
		} else if ("batt_theme_default".equals(batterTheme)) {
			// A negative value means the system icon id has not been resolved yet. Once resolved,
			// it is stored in NotifyingService and reused by later calls.
			if (NotifyingService.DEFAULT_SYSTEM_BATTERY_ICON < 0) {
				// Get the system battery icon from the sticky battery intent
				IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// With a null receiver, registerReceiver returns the last sticky
				// ACTION_BATTERY_CHANGED intent without registering anything.
				Intent batteryLevelIntent = context.registerReceiver(null, batteryLevelFilter);
				// If its a Motorola, we need to hack then call it again:
				int hackedLevel = getMotorolaPercentDrain();
				if (hackedLevel > 0) {
					batteryLevelIntent.putExtra(BatteryManager.EXTRA_LEVEL, hackedLevel);
					batteryLevelIntent.putExtra(BatteryManager.EXTRA_SCALE, 100);
				}
				NotifyingService.DEFAULT_SYSTEM_BATTERY_ICON = batteryLevelIntent.getExtras().getInt(BatteryManager.EXTRA_ICON_SMALL);
			}
			try {
				// The drawable is loaded only as a probe; if it throws NotFoundException,
				// drawableUri keeps its batt_theme2 value.
				context.getResources().getDrawable(NotifyingService.DEFAULT_SYSTEM_BATTERY_ICON);
				drawableUri = NotifyingService.DEFAULT_SYSTEM_BATTERY_ICON;
			} catch (Resources.NotFoundException nnfe) {
				Log.e(NotifyingService.TAG, "Default battery icon not found!  Using theme2...");
			}
		} else if ("unknown".equals(batterTheme)) {
			drawableUri = R.drawable.batt_theme1_black_unknown;
		} else if ("batt_theme_getmore".equals(batterTheme)) {
			// A zero id falls through to the final Uri.parse, so this theme string is returned as
			// a URI itself.
			drawableUri = 0;
		} else {
			// Any theme name not listed above is treated as a URI string and parsed as it is.
			return Uri.parse(batterTheme); // this has got to be a URI value
		}

		// getIdentifier returns 0 when a per-percent name does not exist, so a missing drawable
		// also falls back to parsing the theme string.
		if (drawableUri > 0) {
			return Uri.parse("android.resource://" + context.getPackageName() + "/" + drawableUri);
		}

		return Uri.parse(batterTheme);
	}

	/*
	 * This is a convenience method that uses preferences to determine if the
	 * phone supports telephony, falling back to detection if no preference is set.
	 */
	public static boolean deviceHasTelephonyCapability(Context context) {
		if (!IS_TELEPHONY_SUPPORTED_CHECKED) {
			SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// If there is no preference for if we need to support telephony,
			// then we will do our best to detect if we need to or not
			if (appSharedPrefs.getBoolean("preferences_contains_telephony_support_set", false)) {
				IS_TELEPHONY_SUPPORTED =
                        appSharedPrefs.getBoolean("preferences_contains_telephony_support", true);
			} else {
				IS_TELEPHONY_SUPPORTED = deviceHasTelephonyCapabilityNoPreferenceCheck(context);
			}
			IS_TELEPHONY_SUPPORTED_CHECKED = true;
		}
		return IS_TELEPHONY_SUPPORTED;
	}

	/*
	 * This is a convenience method that tries to determine some models where
	 * telephony IS NOT supported.
	 */
	public static boolean deviceHasTelephonyCapabilityNoPreferenceCheck(Context context) {
		// The answer stays local, so the detection leaves the cached choice alone.
		boolean supported;
		// isNookModel is cached, so repeated calls here only repeat the feature query and the
		// model tests.
		if (isNookModel()) {
			supported = false;
		} else {
			supported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}
		// Model overrides run after detection: SGH-I497 is forced on and GT-P6210 is forced off,
		// whatever the feature flag says.
		if (!supported) {
			supported = android.os.Build.MODEL.contains("SGH-I497");
		} else {
			supported = !android.os.Build.MODEL.contains("GT-P6210");
		}

		return supported;
	}


	/*
	 * This is a convenience method that tries to determine if the device has
	 * bluetooth capabilities
	 */
	public static boolean deviceHasBluetoothCapability(Context context) {

		// Not cached: each call queries PackageManager unless isNookModel already answered false.
		if (isNookModel()) {
			return false;
		}

		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			return true;
		} else {
			return false;
		}
	}

	public static Date getInstallTime(PackageManager pm, String packageName) {
		// Both lookups always run before the choice is made; the package manager's first-install
		// time wins, the APK file time is the fallback, and null means both failed.
		Date dateFromPm = installTimeFromPackageManager(pm, packageName);
		Date apkUpdateTime = apkUpdateTime(pm, packageName);
		return firstNonNull(dateFromPm, apkUpdateTime);
	}
	private static Date apkUpdateTime(PackageManager pm, String packageName) {
		try {
			// sourceDir is the installed APK path; a missing file or unknown package gives null.
			ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
			File apkFile = new File(applicationInfo.sourceDir);
			if (apkFile.exists()) {
				return new Date(apkFile.lastModified());
			}
		} catch (PackageManager.NameNotFoundException e) {}
		return null;
	}
	private static Date installTimeFromPackageManager(PackageManager pm, String packageName) {
		try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // The field is read by reflection; any failure in the caught list gives null, which
            // leaves the APK time as the answer.
            long installTimeMs = PackageInfo.class.getField("firstInstallTime").getLong(info);
            return new Date(installTimeMs);
        } catch (PackageManager.NameNotFoundException
                | IllegalAccessException
                | NoSuchFieldException
                | IllegalArgumentException
                | SecurityException e) {
        }
        return null;
	}
	/**
	 * Returns the first non-null argument in argument order, or null when there are no arguments
	 * or all are null.
	 */
	private static Date firstNonNull(Date... dates) {
		for (Date date : dates) {
			if (date != null) {
				return date;
			}
		}
		return null;
	}

    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Interpolates each RGB channel linearly from start to end, at step i of maxEntries; i equal
     * to maxEntries lands on end. Alpha comes only from start. maxEntries must be non-zero, since
     * dividing by 0f yields infinities that the int conversion clamps.
     */
    public static int generateGradientColor(int start, int end, int maxEntries, int i) {
        // The arithmetic shift sign-extends, so alpha 0xFF gives -1; shifting -1 left by 24 at the
        // end restores 0xFF000000.
        int a = start >> 24;
        int r, g, b;
        start &= 0x00FFFFFF;
        end &= 0x00FFFFFF;

        /*BLUE*/
        b = start &0x000000FF;
        int t = end &0x000000FF;
        int dif = Math.abs(b-t);
        if (b > t) {
            // Compound assignment narrows the float result by truncating toward zero. Start
            // 0xFF0000FF, end 0xFFFF0000, maxEntries 4, i 2: blue becomes (int)(255 - 127.5) = 127
            // and red becomes 127, giving 0xFF7F007F.
            b -= (dif/(float)maxEntries)*i;
        } else if (t > b) {
            b += (dif/(float)maxEntries)*i;
        }
        /*GREEN*/
        g = (start & 0x0000FF00)>>8;
        t = (end & 0x0000FF00)>>8;
        dif = Math.abs(g-t);
        if (g > t) {
            g -= (dif/(float)maxEntries)*i;
        } else  if (t > g) {
            g += (dif/(float)maxEntries)*i;
        }
        /*RED*/
        r = (start & 0x00FF0000)>>16;
        t = (end & 0x00FF0000)>>16;
        dif = Math.abs(r-t);
        if (r > t) {
            r -= (dif/(float)maxEntries)*i;
        } else  if (t > r) {
            r += (dif/(float)maxEntries)*i;
        }

        int color = (a<<24) + (r<<16) + (g<<8) + b;

        return color;
    }

	public static void clearAveragePreferencevalues(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Some keys are stored as strings and others as longs; readers must use the matching
		// getter, since SharedPreferences throws ClassCastException on a type mismatch.
		editor.putString("preferences_time_per_percent", "0");
		editor.putString("preferences_screen_on_time", "0");
		editor.putString("preferences_doze_time", "0");
		editor.putLong("preferences_time_per_charge_percent_usb", 0);
		editor.putLong("preferences_time_per_charge_percent_ac", 0);
		editor.putLong("preferences_time_per_charge_percent_wireless", 0);
		// Records when averaging restarted; commit() writes synchronously, so the reset is
		// persisted before the method returns.
		editor.putLong("preferences_averages_since", System.currentTimeMillis());
		editor.commit();
	}

    /*
    Pass null to eventType for a normal update; otherwise pass a valid event type
     */
	public static void restartNotifyingService(String eventType, Context context) {
        // A setting changed, so lets re-update the notification with the settings that the user wants
        Log.d(NotifyingService.TAG, "Restarting service after preference change");
        // eventType becomes the key of a true boolean extra, so the service can tell which event
        // triggered the restart.
        Intent startIntent = new Intent(context, NotifyingService.class);
        if (eventType != null) {
            startIntent.putExtra(eventType, true);
        }
		// Cleared before the stop/start pair, so the new service instance cannot reuse the
		// previous snapshot.
		NotifyingService.LATEST_STATS = null; // we always want a fresh start here to make sure we dont' cache values
        context.stopService(startIntent);
        // Since API 26, startForegroundService requires the started service to call
        // startForeground soon after, a platform rule for this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(startIntent);
        else context.startService(startIntent);
	}

    public static long convertElapsedRealtimeToCurrentTime(long elapsedRuntime) {
        // Shifts by the age of the event: wall time 1,000,000 ms, elapsedRealtime 50,000 and an
        // event at 40,000 give 1,000,000 - 10,000 = 990,000. The result assumes the wall clock was
        // not changed since the event.
        return System.currentTimeMillis() - (android.os.SystemClock.elapsedRealtime() - elapsedRuntime);
    }

    /**
     * Shares the Utilities.class lock with writeBatteryLogToFile, so a read-append-rewrite is not
     * interleaved with other writes made through these two methods.
     */
    public synchronized static List<String> readBatteryLogFromFile(Context context) {
		BufferedReader fInput = null;
		List<String> logLines = new ArrayList<String>();
		try {
			fInput = new BufferedReader(new InputStreamReader(context.openFileInput("cached_log.txt")));
			String line;
			while ((line = fInput.readLine()) != null) {
				logLines.add(line);
			}
            // Two identical marker lines (timestamp, zero fields and "Restarted") are added only
            // after a complete read. Each successful call therefore grows the file by two lines,
            // while a missing file leaves the list empty.
            StringBuilder blankNotice = new StringBuilder();
            blankNotice.append(DateFormat.format(DATE_FORMAT, System.currentTimeMillis()));
            blankNotice.append(",0,0,0,Restarted,0:0,0");
            logLines.add(blankNotice.toString());
            logLines.add(blankNotice.toString());
        } catch (FileNotFoundException e) {
			} catch (IOException e) {
		} finally {
			try {
				if (fInput != null) {
					fInput.close();
				}
			} catch (IOException e) {
			}
		}
		// Runs on every path: a missing file is created empty, and lines read before an
		// IOException are written back without the markers.
		writeBatteryLogToFile(context, logLines);
		return logLines;
	}

	public synchronized static void writeBatteryLogToFile(Context context, List<String> logLines) {
		FileOutputStream fOutput = null;
		try {
			// MODE_PRIVATE truncates any existing file, so the list fully replaces its contents. A
			// failure partway through leaves a partial file, and the error is only logged.
			fOutput = context.openFileOutput("cached_log.txt", Context.MODE_PRIVATE);
			for (String line : logLines) {
				// getBytes uses the platform default charset, and each line is terminated with
				// "\n".
				fOutput.write(line.getBytes());
				fOutput.write("\n".getBytes());
			}
		} catch (FileNotFoundException e) {
			Log.e(NotifyingService.TAG, "Can't write to file...", e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(NotifyingService.TAG, "Writing to log...IOE..", e);
			e.printStackTrace();
		} finally {
			try {
				if (fOutput != null) {
					fOutput.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public static boolean showsOverflowMenuButton(Context context) {
		if (!SHOW_OVERFLOW_ICON_CHECKED) {
			// From KitKat on the answer is true whatever the hardware; on older versions it is
			// true only when there is no permanent menu key, and either way it is cached for the
			// process.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				SHOW_OVERFLOW_ICON = true;
			} else {
				SHOW_OVERFLOW_ICON = !ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(context));
			}
			SHOW_OVERFLOW_ICON_CHECKED = true;
		}
		return SHOW_OVERFLOW_ICON;
	}




	/**
	 * A one-entry cache keyed by the preference's toString(); the Context is not part of the key.
	 */
	private static String s_LastCheckedValue = null;
	private static int s_LastCheckedTheme = R.style.bbmLightTheme;

	public static int getTheme(Context context, ColorPreference.ColorPreferenceValue colorPreferenceValue) {
		String prefVal = colorPreferenceValue.toString();
		if (prefVal.equals(s_LastCheckedValue)) {
			return s_LastCheckedTheme;
		} else {
			// The key is updated before the lookup; every path below then assigns
			// s_LastCheckedTheme, so the key and theme stay paired.
			s_LastCheckedValue = prefVal;
		}
		String prefColorVal = colorPreferenceValue.getColorPrimaryKey();
		// The key array and both theme arrays must be parallel: the index where the color key
		// matches picks the theme at the same index. An index with no resource gives the fallback
		// passed to getResourceId.
		String[] prefColorChoices = context.getResources().getStringArray(R.array.primary_color_choice_keys);

		if (colorPreferenceValue.isDarkAppTheme()) {
			TypedArray darkThemeArray = context.getResources().obtainTypedArray(R.array.primary_color_choice_themes_dark);
			for (int i = 0; i < prefColorChoices.length; i++) {
				if (prefColorChoices[i].equals(prefColorVal)) {
					s_LastCheckedTheme = darkThemeArray.getResourceId(i, R.style.bbmDarkTheme);
					darkThemeArray.recycle();
					return s_LastCheckedTheme;
				}
			}
			darkThemeArray.recycle(); // return the default if nothing is found
			s_LastCheckedTheme = R.style.bbmDarkTheme;
			return R.style.bbmDarkTheme;
		} else {
			TypedArray themeArray = context.getResources().obtainTypedArray(R.array.primary_color_choice_themes_light);
			for (int i = 0; i < prefColorChoices.length; i++) {
				if (prefColorChoices[i].equals(prefColorVal)) {
					s_LastCheckedTheme = themeArray.getResourceId(i, R.style.bbmLightTheme);
					themeArray.recycle();
					return s_LastCheckedTheme;
				}
			}
			themeArray.recycle(); // return the default if nothing is found
			s_LastCheckedTheme = R.style.bbmLightTheme;
			return R.style.bbmLightTheme;
		}
	}

	public static Bitmap createRoundBatteryWidget(Context context, float dimension, float bevelWidth, int currentPecent) {
		// The bitmap is square with side dimension; the ring's rect is inset by half the stroke
		// width so the stroke stays inside the bitmap.
		float centerX = dimension / 2;
		float centerY = centerX;
		float offset = bevelWidth / 2;
		Bitmap output = Bitmap.createBitmap((int)dimension, (int)dimension, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

		TypedValue bgAlphaWithColor = new TypedValue(); // Used for using alpha by default
		context.getTheme().resolveAttribute(R.attr.bbm_batt_background_alpha, bgAlphaWithColor, true);

		int colorDepleted = bgAlphaWithColor.data;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(centerX, centerY, (centerX - bevelWidth)+1, paint);
		// The background attribute's data is ANDed with the primary color, so it works as a bit
		// mask over the white disk drawn first.
		paint.setColor(bgAlphaWithColor.data & typedValue.data);
		canvas.drawCircle(centerX, centerY, (centerX - bevelWidth)+1, paint);
		paint.setColor(typedValue.data);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeWidth(bevelWidth);
		// Integer math: 75% gives degrees 90 and offDegrees 0, so the charged arc sweeps 270
		// degrees from 0 and the depleted arc sweeps 90 degrees from 270. At 25%, the charged arc
		// sweeps 90 degrees from 180. In each case the charged arc ends at the top of the circle.
		int degrees = 360 - ((360 * currentPecent) / 100);

		int offDegrees = degrees - 90;
		RectF rectF = new RectF(offset, offset, dimension - offset, dimension - offset);
		paint.setColor(typedValue.data);
		canvas.drawArc(rectF, offDegrees, (360 - offDegrees) - 90, false, paint);
		paint.setColor(0xFFFFFFFF & colorDepleted); // angles run clockwise from 3 o'clock
		canvas.drawArc(rectF, 270f, 360 - ((360 - offDegrees) - 90), false, paint);

		paint.setColor(typedValue.data);
		paint.setStrokeWidth(bevelWidth / 4);
		// A quarter-width stroke traces a full circle near the bitmap edge, outside the progress
		// ring.
		rectF = new RectF(offset/4, offset/4, dimension - (offset/4), dimension- (offset/4));
		canvas.drawArc(rectF, 0f, 360, false, paint);

		return output;

	}

    private static boolean M_OR_LATER_CHECKED = false;
    private static boolean M_OR_LATER = false;
    /**
     * Each version check below follows the same pattern: compare SDK_INT once and cache the answer
     * for the process.
     */
    public static boolean isAndroidMorLater() {
        if (!M_OR_LATER_CHECKED) {
            M_OR_LATER = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
            M_OR_LATER_CHECKED = true;
        }
        return M_OR_LATER;
    }

    private static boolean N_OR_LATER_CHECKED = false;
    private static boolean N_OR_LATER = false;
    public static boolean isAndroidNorLater() {
        if (!N_OR_LATER_CHECKED) {
            // Also counts a device reporting SDK level M with codename "N" as N or later.
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M && "N".equals(android
                    .os.Build.VERSION.CODENAME)) {
                N_OR_LATER = true;
            } else {
                N_OR_LATER = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
            }
            N_OR_LATER_CHECKED = true;
        }
        return N_OR_LATER;
    }

    private static boolean O_OR_LATER_CHECKED = false;
    private static boolean O_OR_LATER = false;
    public static boolean isAndroidOorLater() {
        if (!O_OR_LATER_CHECKED) {
            O_OR_LATER = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            O_OR_LATER_CHECKED = true;
        }
        return O_OR_LATER;
    }

    private static boolean OMR1_OR_LATER_CHECKED = false;
    private static boolean OMR1_OR_LATER = false;
    public static boolean isAndroidOMR1orLater() {
        if (!OMR1_OR_LATER_CHECKED) {
            OMR1_OR_LATER = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
            OMR1_OR_LATER_CHECKED = true;
        }
        return OMR1_OR_LATER;
    }

    private static boolean P_OR_LATER_CHECKED = false;
    private static boolean P_OR_LATER = false;
    public static boolean isAndroidPorLater() {
        if (!P_OR_LATER_CHECKED) {
            P_OR_LATER = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            P_OR_LATER_CHECKED = true;
        }
        return P_OR_LATER;
    }

    private static boolean Q_OR_LATER_CHECKED = false;
    private static boolean Q_OR_LATER = false;
    public static boolean isAndroidQorLater() {
        if (!Q_OR_LATER_CHECKED) {
            Q_OR_LATER = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            Q_OR_LATER_CHECKED = true;
        }
        return Q_OR_LATER;
    }

    private static boolean S_OR_LATER_CHECKED = false;
    private static boolean S_OR_LATER = false;
    public static boolean isAndroidSorLater() {
        if (!S_OR_LATER_CHECKED) {
            // Uses the numeric level 31 rather than a named VERSION_CODES constant.
            S_OR_LATER = android.os.Build.VERSION.SDK_INT >= 31;
            S_OR_LATER_CHECKED = true;
        }
        return S_OR_LATER;
    }

    public static boolean isAllowHiddenAPI(ContentResolver cr) {
        // Before P, the answer is true. On Q and later, and on P, a different global setting is
        // read; if it is absent, it defaults to 2 (named ENABLED locally), giving false, and any
        // other stored value gives true.
        boolean isEnabled = !Utilities.isAndroidPorLater();
        if (Utilities.isAndroidQorLater()) {
            String setting = "hidden_api_policy";
            int ENABLED = 2;
            isEnabled =  !(Settings.Global.getInt(cr, setting, ENABLED) == ENABLED);
        } else if (Utilities.isAndroidPorLater()) {
            String setting = "hidden_api_policy_p_apps";
            int ENABLED = 2;
            isEnabled =  !(Settings.Global.getInt(cr, setting, ENABLED) == ENABLED);
        }
        return isEnabled;
    }

    // Stores the Nexus 6P's power profile as the custom power profile, unless that was already done
    public static boolean createAndUseCustomPowerProfile(Context context) {
        // The boolean flag in the default preferences makes this a one-time step: the first call
        // writes the profile and returns true, and later calls return false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("preferences_power_profiles_use_stock",false)) {
            Log.e(NotifyingService.TAG, "The device power profile for this phone is BAD - it is all " +
                    "zero's, so we'll use a custom one for the Nexus 6P instead.");
            // The profile lives in its own preferences file, separate from the default one. All
            // values are strings; cpu.active separates groups with "|" and steps within a group
            // with commas.
            SharedPreferences power_prefs = context.getSharedPreferences("custom_power_profile_preferences", 0);
            SharedPreferences.Editor editor = power_prefs.edit();
            editor.putString("screen.full", "79.09");
            editor.putString("radio.active", "233610.61");
            editor.putString("wifi.scan", "129.9");
            editor.putString("radio.talk", "64.89");
            editor.putString("wifi.on", "1.98");
            editor.putString("sensors", "");
            editor.putString("bluetooth.on", "0.16");
            editor.putString("wifi.active", "352979.63");
            editor.putString("cpu.idle", "0.14");
            editor.putString("screen.on", "169.43");
            editor.putString("cpu.active", "202.17,211.34,224.22,238.72,251.89,263.07,276.33,314.4,328.12," +
                    "369.63,391.05|354.95,387.15,442.86,510.2,582.65,631.99,812.02,858.84,943.23,992.45," +
                    "1086.32");
            editor.putString("cpu.awake", "9.49");
            editor.putString("radio.on", "17.52,5.9,6.45,6.77,6.73");
            editor.putString("bluetooth.at", "0");
            editor.putString("radio.scan", "19.14");
            editor.putString("bluetooth.active", "25.2");
            editor.putString("battery.capacity", "3450");
            editor.putString("gps.on", "5.66");
            editor.apply();
            // Both editors use apply(), so the writes finish asynchronously after this returns.
            prefs.edit().putBoolean("preferences_power_profiles_use_stock", true).apply();
            return true; // true means we changed a real value
        }
        return false;
    }

    /**
     * A missing measurement reads as 0, so callers cannot tell it apart from a recorded zero.
     */
    public static long getHealthStatMeasurement(HealthStats healthStats, int measurement) {
        if (healthStats.hasMeasurement(measurement)) {
            return healthStats.getMeasurement(measurement);

        } else {
            return 0L;
        }
    }
    public static Map<String, Long> getHealthStatMeasurements(HealthStats healthStats, int measurement) {
        if (healthStats.hasMeasurements(measurement)) {
            return healthStats.getMeasurements(measurement);

        } else {
            // When the key is absent, a new empty HashMap is returned, so callers never receive
            // null.
            return new HashMap<String, Long>();
        }
    }
    public static TimerStat getHealthStatTimer(HealthStats healthStats, int timer) {
        if (healthStats.hasTimer(timer)) {
            return healthStats.getTimer(timer);

        } else {
            // A missing timer becomes a new TimerStat with its count and time set to 0.
            return new TimerStat();
        }
    }

    public static void backupDataChanged(Context context) {
        // Only tells the backup service that data changed so that a backup gets scheduled; no data
        // is written here.
        new android.app.backup.BackupManager(context).dataChanged();
    }
}
