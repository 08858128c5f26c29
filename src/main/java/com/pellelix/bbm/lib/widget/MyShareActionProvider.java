/*
 * Extends the AppCompat share provider with an activity count and a history-size setter; nothing
 * in the class changes the count, so it stays 0.
 */
package com.pellelix.bbm.lib.widget;

import android.content.Context;

import androidx.appcompat.widget.ShareActionProvider;

public class MyShareActionProvider extends ShareActionProvider {

    /**
     * Private and written nowhere in this class, so getActivityCount always returns 0.
     */
    private int mNumActivities = 0;

    public MyShareActionProvider(Context context)
    {
        super(context);
    }

    public int getActivityCount()
    {
        return mNumActivities;
    }

    // Intentionally does nothing
    public void setHistorySize(int historySize)
    {
    }
}
