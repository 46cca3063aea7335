// Stand-in for Google Play services (ConnectionResult): the real one needs the Google Play services app and Google's servers.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
