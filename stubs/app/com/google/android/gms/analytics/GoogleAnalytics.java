// Stand-in for the Google Play services class com.google.android.gms.analytics.GoogleAnalytics.
// One instance per process, keeping the app-level opt-out flag and handing out Trackers for a
// tracking id. Nothing is ever sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    @Override
    public String toString() {
        return "GoogleAnalytics{appOptOut=" + appOptOut + "}";
    }
}
