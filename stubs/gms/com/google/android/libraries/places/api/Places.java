// Stand-in for Google Play services (Places): the real one needs the Google Play services app and Google's servers.
package com.google.android.libraries.places.api;

import android.content.Context;

/** Nothing to set up: there is no Places server here. */
public final class Places {
    private Places() {}

    public static void initialize(Context context, String apiKey) {}

    public static void createClient(Context context) {}
}
