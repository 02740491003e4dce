// Stand-in for Google Places' com.google.android.libraries.places.widget.model.AutocompleteActivityMode,
// which the registry can't serve: how the autocomplete screen is shown (the stand-in screen looks the same
// in both).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN, OVERLAY
}
