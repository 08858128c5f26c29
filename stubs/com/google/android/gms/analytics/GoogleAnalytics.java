/*
 * Stand-in for Google Play services analytics (com.google.android.gms.analytics), which no
 * package registry serves. Only the members the app calls. It sends nothing: it keeps the
 * opt-out flag and hands out trackers that collect hits locally and drop them.
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private boolean mAppOptOut = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    /** The configuration resource id is kept; no resource is read, as nothing is sent. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Activity reports would go to the server; the stand-in has none, so this does nothing. */
    public void enableAutoActivityReports(Application application) {
    }
}
