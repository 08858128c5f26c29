/*
 * A settings-list row that edits one battery alarm and stores it, along with the other alarms, as
 * one delimited string under the shared preference "preferences_alarm_set". onCreateView builds
 * the row and its selection background. onBindView then calls updateView, which fills the enable
 * switch, condition spinner, threshold text and tone text from mSetting. updateView also attaches
 * listeners that change mSetting and call persistMe. persistMe reads the stored list, replaces or
 * removes the entry whose id matches mSetting, and writes the whole string back.
 * AlarmPreferenceSetting converts one alarm to and from its "::" form, and the static helpers join
 * and split entries on ";;".
 */
package com.pellelix.bbm.lib.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Log;
import com.pellelix.bbm.lib.NotifyingService;
import com.pellelix.bbm.lib.Utilities;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class AlarmPreference extends Preference {
    /**
     * Ordinals are written into the stored string and used as spinner positions, so this order
     * must match the entries of R.array.preference_alarm_condition; reordering changes what stored
     * alarms mean.
     */
    public enum ConditionType {
        CHARGING,
        DISCHARGING,
        TEMPERATURE,
        OVERHEATED,
        OVERVOLTAGE
    }
    /**
     * Null until onCreateView runs; updateView, isSelected, setSelected and setEnableWidgets do
     * nothing useful while it is null.
     */
    View mTheView = null;
    AlarmPreferenceSetting mSetting = new AlarmPreferenceSetting();
    /**
     * Stored thresholds are always Celsius; this flag only changes how temperatures are shown and
     * the picker bounds. It is read from "preferences_temperature" (default true) in onCreateView.
     */
    boolean mIsCelcius = false;
    
    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_alarm_row);
    }
    public AlarmPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_alarm_row);
    }
    public AlarmPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_alarm_row);
    }
    
    @SuppressLint("NewApi")
	@Override
    protected View onCreateView(ViewGroup parent) {
        mTheView = super.onCreateView(parent);
        // Before Lollipop the ListView's default selector is reused and given a selected state; if
        // that selector is not a StateListDrawable, the cast throws and the row keeps its plain
        // background.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                StateListDrawable ld = (StateListDrawable) (new ListView(getContext()).getSelector());
                // Forcing the focused, enabled, not-pressed state makes getCurrent return the
                // focused look, which is then registered for state_selected so setSelected(true)
                // highlights the row.
                ld.setState(new int[]{android.R.attr.state_window_focused, android.R.attr.state_focused, android.R.attr.state_enabled, -android.R.attr.state_pressed});
                ld.addState(new int[]{android.R.attr.state_selected}, ld.getCurrent());
                mTheView.setBackgroundDrawable(ld);
            } else {
                RippleDrawable rd = (RippleDrawable) (new ListView(getContext()).getSelector());
                mTheView.setBackground(rd);
            }
        } catch (ClassCastException cce) {
            Log.d(NotifyingService.TAG,"List Selector is not a StateListDrawable...", cce);
        }
        mIsCelcius = getSharedPreferences().getBoolean("preferences_temperature", true);
        // On API 14+ the ToggleButton is hidden and a Switch takes over its id and layout params.
        // The old button's id is set to -1 first so later lookups of idEnableButton reach the
        // Switch. Both are CompoundButtons, which is the type updateView casts to.
        if (Build.VERSION.SDK_INT >= 14) {
			ToggleButton tb = (ToggleButton) mTheView.findViewById(R.id.idEnableButton);
			tb.setVisibility(View.GONE);
			tb.setId(-1);
			Switch sw = new Switch(getContext());
			sw.setLayoutParams((LinearLayout.LayoutParams)tb.getLayoutParams());
			sw.setId(R.id.idEnableButton);
			((LinearLayout)tb.getParent()).addView(sw);
        }
        return mTheView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Every bind reruns updateView, which attaches fresh listeners to the reused views.
        updateView();
    }

    /**
     * One alarm, serialized as ordinal::value::tone::showNotification::enabled::id. For example,
     * the defaults give "1::25.0::null::true::true::" followed by the id. A null tone is written
     * as the text "null" by string concatenation and read back as null.
     */
    public static class AlarmPreferenceSetting {
        public AlarmPreferenceSetting() {}
        /**
         * Throws if a part is missing, a number does not parse, or the ordinal is outside
         * ConditionType. getAlarmsFromPreferences catches these and skips the entry.
         */
        public AlarmPreferenceSetting(String s) {
            String[] parts = s.split("::");
            mConditionType = ConditionType.values()[Integer.parseInt(parts[0])];
            mConditionValue = Double.parseDouble(parts[1]);
            mAlertTone = "null".equals(parts[2])? null : parts[2];
            mShowNotification = Boolean.parseBoolean(parts[3]);
            mEnabled = Boolean.parseBoolean(parts[4]);
            mId = Long.parseLong(parts[5]);
        }
        public String toString() {
            return String.valueOf(mConditionType.ordinal()) + "::" +
            String.valueOf(mConditionValue) + "::" + mAlertTone + "::" +
            String.valueOf(mShowNotification) + "::" + 
            String.valueOf(mEnabled) + "::" +
            String.valueOf(mId);
        }
        public ConditionType getConditionType() {
            return mConditionType;
        }
        public void setConditionType(ConditionType conditionType) {
            mConditionType = conditionType;
        }
        public double getConditionValue() {
            return mConditionValue;
        }
        public void setConditionValue(double conditionValue) {
            mConditionValue = conditionValue;
        }
        public String getAlertTone() {
            // On Android O and later a missing tone is reported as "" rather than null; on older
            // versions the field is returned as is.
            return mAlertTone == null && Utilities.isAndroidOorLater() ? "" : mAlertTone;
        }
        public void setAlertTone(String alertTone) {
            mAlertTone = alertTone;
        }
        public boolean isEnabled() {
            return mEnabled;
        }
        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }
        public long getID() {
        	return mId;
        }
        /**
         * A new setting is an enabled discharging alarm at 25 %. The random mId identifies the
         * alarm in persistMe, and on Android O and later its hex form is the notification channel
         * id.
         */
        ConditionType mConditionType = ConditionType.DISCHARGING;
        double mConditionValue = 25.0;
        String mAlertTone = null;
        boolean mShowNotification = true;
        boolean mEnabled = true;
        long mId = (new Random()).nextLong();
    }
    public void updateView() {
        if (mTheView == null) return;
        
        CompoundButton cb = (CompoundButton)mTheView.findViewById(R.id.idEnableButton);
        cb.setChecked(mSetting.mEnabled);
        // Toggling writes the new state into mSetting and rewrites the stored list at once.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSetting.mEnabled = isChecked;
                persistMe(false);
            }
        });
        final TextView condValue = (TextView)mTheView.findViewById(R.id.idConditionValue); 
        String value = null;
        // Percent types show the truncated value. TEMPERATURE converts to Fahrenheit when needed:
        // 37.0 becomes 98.6, then 98 °F. OVERHEATED and OVERVOLTAGE hide the field and fall
        // through to default, leaving value null.
        switch(mSetting.mConditionType) {
        	case CHARGING: 
        	case DISCHARGING: {
        		value = String.valueOf((int)mSetting.mConditionValue) + " %";
        		condValue.setVisibility(View.VISIBLE);
        	} break;
        	case TEMPERATURE: {
        		double v = (int) (mIsCelcius ? mSetting.mConditionValue : (mSetting.mConditionValue * 9.0 / 5.0 + 32.0)); 
        		value = String.valueOf((int)v) + (mIsCelcius ? " °C" : " °F");
        		condValue.setVisibility(View.VISIBLE);
        	} break;
        	case OVERHEATED:
        	case OVERVOLTAGE:
        		condValue.setVisibility(View.INVISIBLE);
        	default:
        		value = null;
        }
        condValue.setText(String.valueOf(value));
        condValue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
                final View npView;
                // The dialog starts in display units, truncated to an int; 37 °C stored opens as
                // 98 in Fahrenheit mode.
                int value = (int)(
                		mSetting.mConditionType == ConditionType.TEMPERATURE ?
                		(mIsCelcius ? mSetting.mConditionValue : (mSetting.mConditionValue * 9.0 / 5.0 + 32.0)) :
                		mSetting.mConditionValue
                );
                // Bounds are 15–93 °C or 60–200 °F for temperature and 2–99 for percent. Below API
                // 14 a numeric EditText is used, which has no bounds of its own.
                if (Build.VERSION.SDK_INT >= 14) {
                	NumberPicker npPicker = new NumberPicker(getContext());
                	npView = npPicker;
                	if (mSetting.mConditionType == ConditionType.TEMPERATURE) {
                		npPicker.setMaxValue(mIsCelcius ? 93 : 200);
                    	npPicker.setMinValue(mIsCelcius ? 15 : 60);
                	}
                	else { //Percent
                		npPicker.setMaxValue(99);
                    	npPicker.setMinValue(2);
                	}
                	npPicker.setValue(value);
            	}
            	else {
                	EditText etPicker = new EditText(getContext());
                	npView = etPicker;
                	etPicker.setText(String.valueOf(value));
                	etPicker.setInputType(InputType.TYPE_CLASS_NUMBER);
            	}
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                int title = mSetting.mConditionType == ConditionType.TEMPERATURE ? 
                		R.string.preferences_alarm_select_temperature 
                		: R.string.preferences_alarm_select_percent;
                b.setTitle(title).setView(npView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// The same SDK test that built npView picks the cast, so it always
                    	// matches. The value is then clamped to the picker bounds, which matters
                    	// for the unbounded EditText.
                    	int v = Build.VERSION.SDK_INT >= 14 ? ((NumberPicker)npView).getValue() : Integer.parseInt(((EditText)npView).getText().toString());
                    	if (mSetting.mConditionType == ConditionType.TEMPERATURE) {
                    		if (v > (mIsCelcius ? 93 : 200)) v = mIsCelcius ? 93 : 200; 
                    		else if (v < (mIsCelcius ? 15 : 60)) v = mIsCelcius ? 15 : 60; 
                    	} else {
                    		if (v > 99) v = 99; 
                    		else if (v < 2) v = 2; 
                    	}
                    	// Fahrenheit input is converted back to Celsius before storing: 100 °F
                    	// gives (100 - 32) * 5 / 9 = 37.78. The label shows the entered value for
                    	// Fahrenheit and the truncated Celsius value otherwise.
                    	double convertedValue = v;
                    	if (mSetting.mConditionType == ConditionType.TEMPERATURE && !mIsCelcius) {
                    		convertedValue = (v - 32.0) * 5.0 / 9.0;
                    	}
                        mSetting.mConditionValue = convertedValue;
                        persistMe(false);
                        String valueString = mSetting.mConditionType == ConditionType.TEMPERATURE ? 
                        		String.valueOf(mIsCelcius ? (int)convertedValue + " °C" : v + " °F") 
                        		: String.valueOf((int)mSetting.mConditionValue) + " %";
                    	condValue.setText(valueString);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
             
                    }
                }).create().show();
			}
        });
        
        // On Android O and later the tone is managed per notification channel, so only a prompt is
        // shown; older versions resolve and display the tone title.
        final TextView toneView = (TextView)mTheView.findViewById(R.id.idToneText); 
        //Redirecting Alarm notification settings changes should go to Android's notification settings page for this channel (Android 8.0+) or an actual RingtoneManager for older devices
        if (Utilities.isAndroidOorLater()) {
        	toneView.setText(R.string.preferences_alarm_select_tone);
        }
        else {
	        Uri uri = null;
	        try {
	        	uri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
	        } catch (RuntimeException re) {
	            Log.d(NotifyingService.TAG,"Security exception reading default ringtone - is it on your SD Card?", re);
	        }
	        // A null tone is replaced in memory by the default notification URI, or by "" if that
	        // cannot be read; the change is not persisted here.
	        if (mSetting.mAlertTone == null) mSetting.mAlertTone = uri == null? "" : uri.toString();
	        uri = Uri.parse(mSetting.mAlertTone);
	        
	        // If the stored tone resolves to no ringtone, the default notification tone is tried
	        // and adopted. If neither works, an unknown-name label is shown.
	        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
	        if (ringtone != null) {
	        	toneView.setText(ringtone.getTitle(getContext()));
	        }
	        else {
	            try {
	                uri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
	            } catch (RuntimeException re) {
	                Log.d(NotifyingService.TAG,"Security exception reading default ringtone - is it on your SD Card?", re);
	            }
	            if (uri != null) {
	            	if (RingtoneManager.getRingtone(getContext(), uri) != null) {
	            		toneView.setText(RingtoneManager.getRingtone(getContext(), uri).getTitle(getContext()));
	            		mSetting.mAlertTone = uri.toString();
	            	}
	            	else
	            		toneView.setText(android.R.string.unknownName);
	            }
	            else
	            	toneView.setText(android.R.string.unknownName);
	        }
        }
        toneView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (Utilities.isAndroidOorLater()) {
					try {
		    			// Opens the system settings page for the channel whose id is mId in hex;
		    			// for example, an id of 255 gives "ff". Any failure to start it shows a
		    			// toast instead.
		    			Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
		    				.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
		    				
		    				//Set this as the notification channel ID
		    				.putExtra(Settings.EXTRA_CHANNEL_ID, Long.toHexString(mSetting.mId));
		    			getContext().startActivity(intent);
    				}
    				catch(Exception e) {
						Toast.makeText(getContext(), getContext().getResources().getString(R.string.adb_root_error_dlg_title), Toast.LENGTH_LONG).show();
    				}
				}
				else {
					// This branch runs before Android O: a single-choice list is built over the
					// notification-tone cursor.
					final RingtoneManager rm = new RingtoneManager(getContext());
					rm.setType(RingtoneManager.TYPE_NOTIFICATION);
					rm.setStopPreviousRingtone(true);
					Cursor cr = rm.getCursor();
					// Preselects the stored tone, or the default notification tone when the stored
					// one is not in the cursor; -1 leaves nothing checked.
					int pos = mSetting.mAlertTone != null? rm.getRingtonePosition(Uri.parse(mSetting.mAlertTone)) : -1;
					if (pos == -1) {
		                Uri defUri = null;
			            try {
			            	defUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
			            	pos = rm.getRingtonePosition(defUri);
			            } catch (RuntimeException re) {
			                Log.d(NotifyingService.TAG,"Security exception reading default ringtone - is it on your SD Card?", re);
			            }
					}
					AlertDialog.Builder b = new AlertDialog.Builder(getContext());
					b.setTitle(R.string.preferences_alarm_select_tone);
					// The dialog can only close through OK or Cancel, and both stop playback and
					// close the cursor.
					b.setCancelable(false);
					// A tap kept from an earlier dialog is no choice in this one.
					mSelectedRingtoneDontUse = -1;
	                // Each tap previews the tone, and setStopPreviousRingtone stops the previous
	                // preview. The tapped index is also remembered as a fallback for OK.
	                b.setSingleChoiceItems(cr, pos, cr.getColumnName(RingtoneManager.TITLE_COLUMN_INDEX), new DialogInterface.OnClickListener() {
	
	                    public void onClick(DialogInterface dialog, int which) {
	                        Ringtone ringtone = rm.getRingtone(which);
	                        if (ringtone != null) ringtone.play();
	                        mSelectedRingtoneDontUse = which;
	                    }
	
	                });
	
	                b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        rm.stopPreviousRingtone();
	                        // Uses the list's checked position, or the last tapped index when none
	                        // is reported. The tone is persisted only if its URI differs from the
	                        // stored one and it resolves to a ringtone.
	                        int whichRingtone = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
	                        if (whichRingtone == -1) whichRingtone = mSelectedRingtoneDontUse;
	    	                Uri uri = rm.getRingtoneUri(whichRingtone);
	                        if (uri != null && !uri.toString().equals(mSetting.mAlertTone)) {
	                            mSetting.mAlertTone = uri.toString(); 
	                            Ringtone ringtone = rm.getRingtone(whichRingtone);
	                            if (ringtone != null) {
	                            	toneView.setText(ringtone.getTitle(getContext()));
	                            	persistMe(false);
	                            }
	                        }
	                        cr.close();
	                    }
	                });
	
	                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        rm.stopPreviousRingtone();
	                        cr.close();
	                    }
	                });    	
	                b.create().show();
				}
			}
        });
        
        View ringtoneImageView = mTheView.findViewById(R.id.idRingtoneImage);
       	// Tapping the tone icon is turned into a long press on the row's RelativeLayout.
       	ringtoneImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((RelativeLayout)arg0.getParent()).performLongClick();
			}
       	});
        
       	Spinner spinner = (Spinner)mTheView.findViewById(R.id.idConditionSpinner);
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
    	        getContext(), R.array.preference_alarm_condition, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);
    	// The spinner position is the ConditionType ordinal; passing false selects without
    	// animation.
    	spinner.setSelection(mSetting.mConditionType.ordinal(),false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View arg1, int pos, long arg3) {
				// Acts only on a real change, so a selection callback that repeats the current
				// type does not reset the stored threshold.
				if (ConditionType.values()[pos] != mSetting.mConditionType) { 
					mSetting.mConditionType = ConditionType.values()[pos];
		        	String value; 
	        		final TextView condValue = (TextView)mTheView.findViewById(R.id.idConditionValue); 
					switch (mSetting.mConditionType) {
			        	case CHARGING: 	
			        	case DISCHARGING: {
			        		// Each type gets a default threshold: charging 99 %, discharging 25 %,
			        		// temperature 37 °C (shown as 98 °F in Fahrenheit mode).
			        		mSetting.mConditionValue = mSetting.mConditionType == ConditionType.CHARGING ? 99 : 25;
			        		value = String.valueOf((int)mSetting.mConditionValue) + " %";
			        		condValue.setVisibility(View.VISIBLE);
			        	} break;
			        	case TEMPERATURE: {
			        		mSetting.mConditionValue = 37;
			        		value = mIsCelcius ? String.valueOf(mSetting.mConditionValue) + " °C" :  
			        			String.valueOf((int)(mSetting.mConditionValue * 9.0 / 5.0 + 32.0)) + " °F"; 
			        		condValue.setVisibility(View.VISIBLE);
			        	} break;
			        	case OVERHEATED:
			        	case OVERVOLTAGE:
			        		condValue.setVisibility(View.INVISIBLE);
			        	default:
			        		value = null;
					}
			        condValue.setText(String.valueOf(value));
				    // For OVERHEATED and OVERVOLTAGE the previous threshold stays in mSetting and
				    // is stored with the new type.
				    persistMe(false);
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) { }
        });    
    }
    
    public boolean isSelected() {
        // Reports false before the view exists.
        return mTheView != null? mTheView.isSelected() : false;
    }
    public void setSelected(boolean selected) {
        if (mTheView != null) {
			mTheView.setSelected(selected);
			// From Lollipop on, selection is shown by swapping the background between a fresh
			// ripple selector and the theme's colorControlHighlight resource. Earlier versions
			// rely on the selected state added in onCreateView.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (!selected) {
	                RippleDrawable rd = (RippleDrawable) (new ListView(getContext()).getSelector());
	                mTheView.setBackground(rd);
				} else {
					TypedValue value = new TypedValue();
					mTheView.getContext().getTheme().resolveAttribute(R.attr.colorControlHighlight, value, true);
					mTheView.setBackgroundResource(value.resourceId);
				}
			}
        }
    }
    /**
     * Enables or disables the four interactive controls together; nothing happens before the view
     * is created.
     */
    public void setEnableWidgets(boolean enabled) {
        if (mTheView != null) {
            mTheView.findViewById(R.id.idEnableButton).setEnabled(enabled);
            mTheView.findViewById(R.id.idConditionSpinner).setEnabled(enabled);
            mTheView.findViewById(R.id.idConditionValue).setEnabled(enabled);
            mTheView.findViewById(R.id.idToneText).setEnabled(enabled);
        }
    }

    /**
     * Index last tapped in the tone dialog; it is reset each time the dialog opens.
     */
    private int mSelectedRingtoneDontUse = -1;
    
    /**
     * Removes the entry with this id from the stored string; the row itself is not removed from
     * any screen here.
     */
    public void deletePreference() {
        persistMe(true);
    }
    /**
     * Adding to the screen and persisting together means a new alarm (one with an unknown id) is
     * appended to the stored list.
     */
    public void createPreference(PreferenceScreen screen) {
        screen.addPreference(this);
        persistMe(false);
    }

    /**
     * Replaces the edited setting without refreshing the row; the new values appear on the next
     * bind or updateView call.
     */
    public void setSetting(AlarmPreferenceSetting setting) {
        mSetting = setting;
    }

    /**
     * Rebuilds the list in its stored order: entries with another id are kept, entries with this
     * id are swapped for mSetting or dropped on delete. For example, [A, B, C] with mSetting's id
     * equal to B's gives [A, mSetting, C], or [A, C] on delete.
     */
    private void persistMe(boolean shouldDelete) {
    	ArrayList<AlarmPreferenceSetting> existingAlarms = getAlarmsFromPreferences(getSharedPreferences().getString("preferences_alarm_set", ""));
    	ArrayList<AlarmPreferenceSetting> newAlarms = new ArrayList<AlarmPreferenceSetting>();
    	boolean replaced = false;
    	for (AlarmPreferenceSetting setting : existingAlarms) { 
    		if (setting.mId == mSetting.mId) {
    			if (!shouldDelete) { 
    				newAlarms.add(mSetting);
    				replaced = true;
    			}
    		} else {
    			newAlarms.add(setting);
    		}
    	}
    	// An id not found in the list is appended at the end unless deleting. commit writes
    	// synchronously.
    	if (!shouldDelete && !replaced) newAlarms.add(mSetting);
    	String newPreferenceString = getAlarmPreferenceFromAlarms(newAlarms);
    	getSharedPreferences().edit().putString("preferences_alarm_set", newPreferenceString).commit();
    }
    
    public static ArrayList<AlarmPreferenceSetting> getAlarmsFromPreferences(String s) {
    	ArrayList<AlarmPreferenceSetting> ret = new ArrayList<AlarmPreferenceSetting>();
    	// An empty stored string splits to one empty entry, which fails to parse, is logged and
    	// skipped, giving an empty list. Any other malformed entry is likewise dropped without
    	// stopping the rest.
    	for (String entry : s.split(";;"))  {
    		try { 
    			AlarmPreferenceSetting setting = new AlarmPreferenceSetting(entry); 
    			ret.add(setting);
    		} catch (Exception e) { Log.e(NotifyingService.TAG,"Unable to parse an alarm setting..", e); }
    	}
    	return ret;
    }
    /**
     * Joins entries with ";;" and no trailing separator, so an empty list yields "".
     */
    public static String getAlarmPreferenceFromAlarms(ArrayList<AlarmPreferenceSetting> settings) {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < settings.size(); i++) {
    		sb.append(settings.get(i));
    		if (i < settings.size() - 1) sb.append(";;");
    	}
    	return sb.toString();
    }
}
