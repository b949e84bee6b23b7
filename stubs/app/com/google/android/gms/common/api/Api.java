// Stand-in for the Google Play services class com.google.android.gms.common.api.Api.
// Names an API that a GoogleApiClient is built with (here only AppIndex.API); it carries no options.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
