/*
 * Stand-in for Google Play services analytics' Tracker. It keeps the parameters set on it and
 * the number of hits given to send(), and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mParams = new HashMap<String, String>();
    private boolean mAutoActivityTracking = false;
    private boolean mExceptionReporting = false;
    private int mHitsDropped = 0;

    Tracker() {
    }

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        mExceptionReporting = enabled;
    }

    public void set(String key, String value) {
        mParams.put(key, value);
    }

    public void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    /** Nothing is sent: the hit is counted and dropped. */
    public void send(Map<String, String> hit) {
        mHitsDropped++;
    }
}
