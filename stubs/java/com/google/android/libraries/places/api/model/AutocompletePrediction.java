// Stand-in for Google Places' com.google.android.libraries.places.api.model.AutocompletePrediction, which
// the registry can't serve in the version the code needs. A prediction here is the text the user typed:
// its full text is that text, and its place id is the text too (fetchPlace turns it into a Place).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {

    private final String text;

    public AutocompletePrediction(String text) {
        this.text = text;
    }

    public String getPlaceId() {
        return text;
    }

    // The whole text matches what was typed, so a given style covers all of it.
    public SpannableString getFullText(CharacterStyle matchStyle) {
        SpannableString spannable = new SpannableString(text);
        if (matchStyle != null && !text.isEmpty()) {
            spannable.setSpan(CharacterStyle.wrap(matchStyle), 0, text.length(), 0);
        }
        return spannable;
    }

}
