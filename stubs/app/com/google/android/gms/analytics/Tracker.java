// Stand-in for the Google Play services class com.google.android.gms.analytics.Tracker.
// Keeps its tracking id and the screen name set on it; send() takes a hit built by HitBuilders and
// drops it, since there is no Analytics service here.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (params == null) {
            throw new NullPointerException("params must not be null");
        }
        // Not sent: there is nowhere to send it.
    }

    @Override
    public String toString() {
        return "Tracker{" + trackingId + ", screen=" + screenName + "}";
    }
}
