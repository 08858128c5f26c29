/*
 * Shows a battery-level preview in a preference row. The row view comes from onCreateView or
 * onBindView, and updateBatteryView finds the preview image in it. A pre-draw listener then builds
 * the picture once the image has a height. It stacks three drawables, tints the middle fill layer,
 * and insets the fill from the top so its height matches the percent. The setters only store
 * values, so a new percent or colour appears on the next bind or the next updateBatteryView call.
 */
package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pellelix.bbm.R;
import com.pellelix.bbm.lib.Utilities;

public class BatteryPreviewPreferece extends Preference {

    /**
     * Drives both the colour blend and the fill inset; setPercent stores it without any range
     * check.
     */
    int mPercent = 50;
    /**
     * ARGB colours, each with alpha 0xB0: start is blended in above 50 percent, end at 50 and
     * below, and middle in both halves.
     */
    int mStartColor = 0xB000FF00, mMiddleColor = 0xB0FFFF00, mEndColor = 0xB0FF0000;
    /**
     * Null until the first create or bind, and updateBatteryView returns early while it is null.
     */
    View mTheView = null;

    public BatteryPreviewPreferece(Context context) {
        super(context);
    }

    public BatteryPreviewPreferece(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryPreviewPreferece(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        mTheView = super.onCreateView(parent);
        updateBatteryView();
        return mTheView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Replaces the view kept from onCreateView, so the lookup for the preview image runs on
        // the row that is actually being bound.
        mTheView = view;
        updateBatteryView();
    }

    public void setStartColor(int mStartColor) {
        this.mStartColor = mStartColor;
    }

    public int getEndColor() {
        return mEndColor;
    }

    public void setEndColor(int mEndColor) {
        this.mEndColor = mEndColor;
    }

    public int getStartColor() {
        return mStartColor;
    }

    public int getMiddleColor() {
        return mMiddleColor;
    }

    public void setMiddleColor(int mMiddleColor) {
        this.mMiddleColor = mMiddleColor;
    }

    public int getPercent() {
        return mPercent;
    }

    /**
     * Only stores the value; call updateBatteryView or rebind the row to redraw.
     */
    public void setPercent(int percent) {
        mPercent = percent;
    }

    /**
     * Does nothing until onCreateView or onBindView has stored the row view; each call registers a
     * new pre-draw listener, so a rebind rebuilds the drawing from the current percent and colours.
     */
    public void updateBatteryView() {

        if (mTheView == null) return;

        final View img = mTheView.findViewById(R.id.idBatteryPreview);
        ViewTreeObserver vto;
        vto = img.getViewTreeObserver();
        vto.addOnPreDrawListener
                (new ViewTreeObserver.OnPreDrawListener() {
                    boolean gotHeight = false;

                    public boolean onPreDraw() {
                        // The view's height is only known once it has been laid out, so the work
                        // waits for the first pre-draw and then removes the listener.
                        if (gotHeight) // Only build the preview once
                            return true;
                        gotHeight = true;
                        img.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Drawable area only: an image 220 px tall with 10 px padding top and
                        // bottom gives 200.
                        int preview_height = img.getHeight() - (img.getPaddingTop() + img.getPaddingBottom());
                        // Order is bottom to top: inner base, coloured fill, outer frame; only the
                        // fill is mutated, so its colour filter does not reach other users of that
                        // resource.
                        Drawable[] layers = {mTheView.getResources().getDrawable(R.drawable.battery_widget_base_inner_vertical),
                                mTheView.getResources().getDrawable(R.drawable.battery_widget_color_vertical).mutate(),
                                mTheView.getResources().getDrawable(R.drawable.battery_widget_base_vertical)};
                        int stop_color;
                        // The last two arguments are 50 and the distance into the chosen half: 80
                        // percent passes 20 between start and middle, 30 percent passes 20 between
                        // middle and end, and exactly 50 takes the second branch with 0.
                        if (getPercent() > 50)
                            stop_color = Utilities.generateGradientColor(getStartColor(), getMiddleColor(), 50, 100 - getPercent());
                        else
                            stop_color = Utilities.generateGradientColor(getMiddleColor(), getEndColor(), 50, 50 - getPercent());

                        // SRC_IN keeps the fill's shape and alpha but replaces its colour with
                        // stop_color.
                        layers[1].setColorFilter(stop_color, PorterDuff.Mode.SRC_IN);

                        LayerDrawable layerDrawable = new LayerDrawable(layers);
                        // Top inset hides the empty part: height 200 at 75 percent gives (int)(200
                        // * 0.25) = 50 px, so the fill covers the lower 150 px; right and bottom
                        // are inset by 1 px.
                        layerDrawable.setLayerInset(1, 0,
                                (int) (preview_height * (1 - getPercent() / 100.0f)), // Percent is Y Order
                                1, 1);

                        img.setBackgroundDrawable(layerDrawable);
                        return true;
                    }
                });
    }
}
