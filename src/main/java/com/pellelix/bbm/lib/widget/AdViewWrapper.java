package com.pellelix.bbm.lib.widget;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad banner of the free build. No ad library is part of this code, so no ad is
 * ever loaded or shown: loadAd hides the ad container so the screen keeps its full height, and
 * the lifecycle calls only track that container.
 */
public class AdViewWrapper {

    private FrameLayout mAdLayout = null;

    public AdViewWrapper() {
    }

    public void loadAd(FrameLayout adLayout, Activity activity) {
        mAdLayout = adLayout;
        if (mAdLayout != null) {
            mAdLayout.setVisibility(View.GONE);
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mAdLayout = null;
    }
}
