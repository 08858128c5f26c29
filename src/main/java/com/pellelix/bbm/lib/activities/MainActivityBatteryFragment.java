/*
 * Shows the battery summary screen from a Properties snapshot of string values. refreshView fills
 * the time-left, temperature, voltage, current and talk-time fields, choosing which rows are
 * visible from the optional keys. It then hands the level and plug state to refreshIconCommon,
 * which draws the percent text, plug icon, round battery bitmap and reveal animation. If
 * refreshView runs before onCreateView, the snapshot is parked in mProps and replayed by onResume.
 */
package com.pellelix.bbm.lib.activities;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;

import java.util.Properties;

public class MainActivityBatteryFragment extends Fragment {

	/**
	 * Null until onCreateView inflates the layout; refreshView uses this to detect that it was
	 * called too early.
	 */
	View mView = null;
	/**
	 * Set only when refreshView arrives before the view exists; it is never cleared, so each later
	 * resume repaints with this same snapshot.
	 */
	Properties mProps = null;
	/**
	 * Starts at construction time, so no reveal animation plays during the first 3 seconds of the
	 * fragment's life.
	 */
	private long mLastAnimStart = SystemClock.uptimeMillis();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.main_battery_fragment, container, false);

		// Do the things that are based on device having Telephony (as an USB-only Tablet might not)
		if (!Utilities.deviceHasTelephonyCapability(getActivity())){
			mView.findViewById(R.id.TableRowTalkTime).setVisibility(View.GONE);
		}

		return mView;
	}


	@Override
	public void onResume() {
		// Replays a snapshot that was delivered before the view was inflated.
		if (mProps != null) 
			refreshView(mProps);

		super.onResume();
		//requestLayout, so we get the new width/height of the parent layout container
		
		mView.requestLayout();
	}


	@Override
	public void onPause() {
		super.onPause();
	}	

	/**
	 * BAT_TEMP, BAT_VOLTAGE, BAT_LEVEL_TO_SHOW and PLUGGED_VALUE must be present and numeric, or
	 * the parse calls throw. TIME_LEFT_ROLLING_LABEL and BATT_CURRENT are optional and switch
	 * layout rows.
	 */
	protected void refreshView(Properties props) {
		if (mView == null){
			mProps = props;
			return;
		}

		// A fragment can be detached between being given data and drawing it; the preferences and
		// theme lookups below need the activity.
		final Activity act = getActivity();
		
		//Not attached to an activity... don't do anything
		if (act == null)
			return;

		((TextView) mView.findViewById(R.id.timeLeftLabel)).setText(props.getProperty("TIME_LEFT_LABEL"));
		((TextView) mView.findViewById(R.id.timeLeftText)).setText(props.getProperty("TIME_LEFT_TEXT"));

		final TextView tempView = (TextView)mView.findViewById(R.id.idTempText);
		final boolean isCelsius = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("preferences_temperature", false);
		double temp = Double.parseDouble(props.getProperty("BAT_TEMP"));
		// Converts Celsius to Fahrenheit, for example 30 → 30/5*9+32 = 86; a reading of exactly 0
		// is kept as 0 rather than becoming 32.
		if (!isCelsius)
			temp = (temp == 0) ? 0 : (temp / 5.0 * 9.0 + 32.0);
		// Rounds before the int cast below, so 36.6 shows as 37 rather than 36.
		temp = Math.round(temp);
		final String tempStr =  isCelsius ? ((int)temp + "°C") : ((int)temp + "°F");
		tempView.setText(tempStr);

		final TextView rollingTextView = (TextView) mView.findViewById(R.id.timeLeftRollingText);
		final TextView rollingLabelView = (TextView)mView.findViewById(R.id.timeLeftRollingLabel);

		final String rollingLabelStr = props.getProperty("TIME_LEFT_ROLLING_LABEL");

		if (rollingLabelStr != null){
			
			mView.findViewById(R.id.TableRowTimeLeftRolling).setVisibility(View.VISIBLE);
			
			rollingLabelView.setText(rollingLabelStr);
			rollingTextView.setText(props.getProperty("TIME_LEFT_ROLLING_TEXT"));

		} else {
			mView.findViewById(R.id.TableRowTimeLeftRolling).setVisibility(View.GONE);
		}

		final TextView voltageView = (TextView)mView.findViewById(R.id.idVoltageText);
		// Divides the millivolt value by 1000 and keeps two decimals, for example 4123 → "4.12V";
		// the decimal separator follows the default locale.
		final String voltageStr = String.format("%1$.2f", Double.parseDouble(props.getProperty("BAT_VOLTAGE"))/1000.0) + "V";
		voltageView.setText(voltageStr);
		
		// BATT_CURRENT is an optional property
		final TextView batCurrent = (TextView)mView.findViewById(R.id.idCurrentText);
		final String currentStr =  props.getProperty("BATT_CURRENT");
		
		// Without a current reading, the temperature/voltage pair is hidden; the temperature moves
		// to its own view, and the current slot shows the voltage instead.
		if (currentStr == null) {
			mView.findViewById(R.id.idTempVoltageWrapper).setVisibility(View.GONE);
			
			final TextView tempTextWhenNoCurrent = (TextView)mView.findViewById(R.id.idTempTextWhenNoCurrent);
			tempTextWhenNoCurrent.setVisibility(View.VISIBLE);
			tempTextWhenNoCurrent.setText(tempStr);
			
			batCurrent.setVisibility(View.VISIBLE);
			batCurrent.setText(voltageStr);
		} else {
			mView.findViewById(R.id.idTempVoltageWrapper).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.idTempTextWhenNoCurrent).setVisibility(View.GONE);
		
			batCurrent.setVisibility(View.VISIBLE);
			batCurrent.setText(currentStr);
		}

		((TextView) mView.findViewById(R.id.timeLeftTalkLabel)).setText(props.getProperty("TIME_LEFT_TALK_LABEL"));
		((TextView) mView.findViewById(R.id.timeLeftTalkText)).setText(props.getProperty("TIME_LEFT_TALK_TEXT"));

		refreshIconCommon(Integer.parseInt(props.getProperty("BAT_LEVEL_TO_SHOW")), Integer.parseInt(props.getProperty("PLUGGED_VALUE")));
	}


	@SuppressWarnings("deprecation")
	private void refreshIconCommon(int levelVal, int pluggedVal){
		final TextView percentView = (TextView)mView.findViewById(R.id.idPercentChargedText);

		// Three-digit levels get a smaller text size so they fit; others keep the layout's 22sp.
		percentView.setTextSize(levelVal >= 100 ? 17 : 22);

		// Produces text such as "85%"; %% is the literal percent sign.
		percentView.setText(String.format("%d%%", levelVal));

		// AC is the fallback, so any unknown plug value other than the wireless constant also gets
		// the AC icon.
		int plugType = R.drawable.plug_type_ac;
		switch (pluggedVal) {
			case BatteryManager.BATTERY_PLUGGED_AC:
				plugType = R.drawable.plug_type_ac;
				break;
			case BatteryManager.BATTERY_PLUGGED_USB:
				plugType = R.drawable.plug_type_usb;
				break;
			// Zero means no charger, so the battery icon is shown.
			case 0:
				plugType = R.drawable.plug_type_batt;
				break;
			default:
				if (pluggedVal == NotifyingService.BatteryStatsConstants.BATTERY_PLUGGED_WIRELESS)
					plugType = R.drawable.plug_type_wireless;
				break;
		}
		
		// Relative placement puts the icon at the end side, which is the left in right-to-left
		// layouts; older APIs lack that call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			percentView.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, plugType, 0);
		} else{
			percentView.setCompoundDrawablesWithIntrinsicBounds(0,0, plugType, 0);
		}
		
				
		final ImageView circleImage = (ImageView)mView.findViewById(R.id.idCircleImage);
		final View mainLayout = mView.findViewById(R.id.idMainLayout);
		
		//Pre-Lollipop (21) has no elevation, so drop the margins
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();
			layoutParams.setMargins(0, 0, 0, 0);
		}
		
		// Width is 0 until the first layout pass, hence the 110sp fallback. The ring stroke is a
		// fifteenth of the size, for example 300px → 20px.
		float imgSize = mainLayout.getWidth();
		
		//If the mainLayout has no width yet, set some default dimensions
		if (imgSize == 0F)
			imgSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 110, getResources().getDisplayMetrics());
		
		float paintWidth = imgSize / 15F;
		circleImage.setImageBitmap(Utilities.createRoundBatteryWidget(getActivity(), imgSize, paintWidth, levelVal));
	
		//Update the mainLayout background themed color
		TypedValue typedValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
		// SRC_ATOP tints only the drawn pixels of the background with the theme's primary color.
		mainLayout.getBackground().setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			long curTime = SystemClock.uptimeMillis();
			
			// Plays at most once per 3 seconds and only once laid out, because the reveal needs
			// real bounds. It grows from the image centre to a radius of max(width, height) over
			// 1000ms.
			if ((curTime - mLastAnimStart > 3000) && mainLayout.getWidth() > 0){
				mLastAnimStart = curTime;
				Animator rAnim = ViewAnimationUtils.createCircularReveal(circleImage, (circleImage.getLeft() + circleImage.getRight()) / 2,
						(circleImage.getTop() + circleImage.getBottom()) / 2, 0, (float)Math.max(circleImage.getWidth(), circleImage.getHeight()));
		
				rAnim.setDuration(1000);
				rAnim.start();
			}
		}
	}

}
