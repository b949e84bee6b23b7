// Stand-in for the Google Play services class com.google.android.gms.common.api.GoogleApiClient.
// There is no Play services process to bind to: the client keeps the APIs it was built with and
// whether connect() or disconnect() was called last. The app builds it with no connection callbacks
// or failure listener added, so, as with the real client, nothing is called back on connect(); the
// two listener interfaces, which the activity implements, declare no callbacks here.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("Context must not be null");
            }
        }

        public Builder addApi(Api api) {
            if (api == null) {
                throw new NullPointerException("Api must not be null");
            }
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalArgumentException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(apis);
        }
    }

    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(List<Api> apis) {
        this.apis = List.copyOf(apis);
    }

    /**
     * Marks the client connected at once; the real client returns immediately and connects in the
     * background.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    @Override
    public String toString() {
        return "GoogleApiClient" + apis + (connected ? " connected" : " disconnected");
    }
}
