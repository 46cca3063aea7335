// Stand-in for Google Play services (Places): the real one needs the Google Play services app and Google's servers.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.os.Bundle;

/** The search screen: with no Places server to search, it finishes at once (RESULT_CANCELED). */
public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
