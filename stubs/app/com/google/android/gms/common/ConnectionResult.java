// Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult.
// Here it is only the parameter type of GoogleApiClient.OnConnectionFailedListener; the stand-in
// client never fails to connect, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
}
