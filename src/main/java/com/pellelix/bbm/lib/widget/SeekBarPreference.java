package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.pellelix.bbm.R;

/**
 * Preference row with a seek bar running from 0 to the XML's android:max. The position is stored
 * as an int under the key, and each move is offered to the change listener as an Integer first.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private final int mMax;
    private int mProgress;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.max });
        mMax = a.getInt(0, 100);
        a.recycle();
        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.idSeekBar);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mMax);
        seekBar.setProgress(mProgress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        mProgress = restorePersistedValue ? getPersistedInt(mProgress) : (Integer) defaultValue;
        if (!restorePersistedValue)
            persistInt(mProgress);
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser)
            return;
        // A listener that refuses the value puts the bar back where it was.
        if (callChangeListener(progress)) {
            mProgress = progress;
            persistInt(progress);
        } else {
            seekBar.setProgress(mProgress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
