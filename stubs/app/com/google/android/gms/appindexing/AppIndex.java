// Stand-in for the Google Play services class com.google.android.gms.appindexing.AppIndex.
// Holds the API name a GoogleApiClient is built with and an AppIndexApi whose start and end check
// their arguments and do nothing else: there is no App Indexing service here to report views to.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
            check(client, action);
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
            check(client, action);
        }

        private void check(GoogleApiClient client, Action action) {
            if (client == null || action == null) {
                throw new NullPointerException("client and action must not be null");
            }
        }
    };

    private AppIndex() {
    }
}
