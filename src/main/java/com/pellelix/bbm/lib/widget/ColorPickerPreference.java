package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.pellelix.bbm.R;

/**
 * Preference row with a colour swatch. It stores nothing itself: the screen that owns it picks
 * and stores the colour from its click listener, and passes the colour to show to updateColor.
 */
public class ColorPickerPreference extends Preference {

    private int mColor = 0xff000000;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.color_picker_preference_widget);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View swatch = view.findViewById(R.id.idColorPickerSwatch);
        if (swatch != null)
            swatch.setBackgroundColor(mColor);
    }

    /**
     * Sets the colour the swatch shows, alpha included, without storing it.
     */
    public void updateColor(int color) {
        mColor = color;
        notifyChanged();
    }

    public int getColor() {
        return mColor;
    }
}
