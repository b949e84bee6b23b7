// Stand-in for the Google Play services class com.google.android.gms.appindexing.Action.
// A plain value naming what the user views (type, title, web URL and app URI); App Indexing is not
// available here, so nothing reads it beyond toString().
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String type;
    private final String name;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        if (type == null || name == null) {
            throw new NullPointerException("type and name must not be null");
        }
        return new Action(type, name, webUrl, appUri);
    }

    @Override
    public String toString() {
        return "Action{" + type + ", " + name + ", " + webUrl + ", " + appUri + "}";
    }
}
