/*
 * A vertical LinearLayout that animates its children onto the screen after its first layout. After
 * that layout it slides them up one after another, each visible child starting 100 ms after the
 * previous one. No listener is added when the shared preference preferences_disable_animation is
 * true, so nothing is animated then.
 */
package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.pellelix.bbm.R;

public class CardLayout extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    boolean disableAnimation = false;
    public CardLayout(Context context) {
        super(context);
        // Read before initLayoutObserver, which uses it to decide whether to register the
        // listener.
        disableAnimation = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferences_disable_animation", false);
        initLayoutObserver();
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In layout-editor preview mode, the preference is not read and the flag stays false.
        if (!isInEditMode())
            disableAnimation =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferences_disable_animation", false);
        // Must run after disableAnimation is read, as in the one-argument constructor.
        initLayoutObserver();
    }

    private void initLayoutObserver() {
        setOrientation(VERTICAL);
        if (!disableAnimation)
            getViewTreeObserver().addOnGlobalLayoutListener(this);
    }


    @Override
    public void onGlobalLayout() {
        // Removed first, so later layout passes do not run the animation again.
        getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // Children are laid out, now animate the visible ones in one after another
        int screen_height = getContext().getResources().getDisplayMetrics().heightPixels;
        long offset = 0;
        int num_childs = getChildCount();

        for (int i = 0; i < num_childs; i++) {
            View child = getChildAt(i);
            int[] lout = new int[2];
            child.getLocationOnScreen(lout);

            // Children are checked in order, so the loop stops at the first child whose top is
            // below the screen height, and no later child is animated.
            if (lout[1] > screen_height) // Below view point
                break;

            // GONE children get no animation and do not add to the delay.
            if (child.getVisibility() != View.GONE) { // Live Only

                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
                animation.setStartOffset(offset);
                child.startAnimation(animation);
                // Delay in milliseconds: the third non-GONE child starts at 200 ms.
                offset += 100;

            }
        }
    }
}
