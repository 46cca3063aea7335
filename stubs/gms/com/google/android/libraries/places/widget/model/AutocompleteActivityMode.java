// Stand-in for Google Play services (Places): the real one needs the Google Play services app and Google's servers.
package com.google.android.libraries.places.widget.model;

/**
 * Only FULLSCREEN here; the Places SDK enum also has OVERLAY.
 */
public enum AutocompleteActivityMode { FULLSCREEN }
