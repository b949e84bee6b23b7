// Stand-in for the Google Play services interface com.google.android.gms.appindexing.AppIndexApi.
// Marks the start and end of a user's view of a page. The app ignores the results, so the
// stand-in's methods return nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {

    void start(GoogleApiClient client, Action action);

    void end(GoogleApiClient client, Action action);
}
