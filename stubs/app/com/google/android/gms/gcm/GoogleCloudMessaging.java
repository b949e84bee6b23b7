// Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging.
// There is no GCM server here: the app only takes the instance, one per process, and registers
// nothing with it.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
